import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.jdt.core.compiler.batch.BatchCompiler;

/**
 * The tools' input, made the way a user makes it: the API class tree of 001_lorvozo, the example
 * applet's classes, applets compiled with ECJ against the API tree, and the tools started as
 * programs.
 */
final class Fixtures {

    static final String API = System.getProperty("api.tree");
    static final String EXAMPLE = System.getProperty("example.classes");

    private Fixtures() {
    }

    /**
     * Starts a tool's main in a new JVM, working in dir; returns what it printed.
     */
    static String run(File dir, String tool, String... args) throws Exception {
        List<String> command = new ArrayList<>(Arrays.asList(
            new File(System.getProperty("java.home"), "bin/java").getPath(),
            "--add-exports", "java.base/sun.security.util=ALL-UNNAMED",
            "-Djava.awt.headless=true", "-cp", System.getProperty("java.class.path"), tool));
        command.addAll(Arrays.asList(args));
        Process process = new ProcessBuilder(command).directory(dir).redirectErrorStream(true).start();
        try (InputStream in = process.getInputStream()) {
            String output = new String(in.readAllBytes());
            process.waitFor();
            return output;
        }
    }

    /**
     * BuildJiBDB's JiBDB of the API tree, as dir/api.jibdb.
     */
    static File apiDB(File dir, String version) throws Exception {
        run(dir, "BuildJiBDB", API, "api.jibdb", version);
        return new File(dir, "api.jibdb");
    }

    /**
     * Compiles one card class with ECJ (-source 1.3 -target 1.1, the API tree as boot class
     * path) into dir/classes; returns that folder.
     */
    static File compile(File dir, String className, String source) throws IOException {
        File src = new File(dir, "src/" + className + ".java");
        File classes = new File(dir, "classes");
        src.getParentFile().mkdirs();
        Files.writeString(src.toPath(), source);
        StringWriter log = new StringWriter();
        boolean ok = BatchCompiler.compile(new String[] { "-source", "1.3", "-target", "1.1", "-nowarn",
            "-bootclasspath", API, "-d", classes.getPath(), src.getPath() },
            new PrintWriter(log), new PrintWriter(log), null);
        if (!ok)
            throw new IllegalStateException(log.toString());
        return classes;
    }

    static byte[] read(File f) throws IOException {
        return Files.readAllBytes(f.toPath());
    }

    static int u2(byte[] b, int pos) {
        return ((b[pos] & 0xFF) << 8) | (b[pos + 1] & 0xFF);
    }

    /**
     * The bytes of the DB lines ("DB 009H, 048H, ...") of an A51 file.
     */
    static byte[] dbBytes(String a51) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (String line : a51.split("\n")) {
            if (line.startsWith("DB ")) {
                for (String value : line.substring(3).split(","))
                    bytes.write(Integer.parseInt(value.trim().replace("H", ""), 16));
            }
        }
        return bytes.toByteArray();
    }
}
