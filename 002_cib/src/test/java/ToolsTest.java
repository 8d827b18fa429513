/*
 * Builds the API database and the example image once, in a temporary directory shared by the
 * class, then runs each host tool as its own JVM through Fixtures.run and checks the files it
 * writes or the text it prints. The database api.jibdb feeds DBTester, BuildJiBlet and
 * BuildJiBZip. The image example.jib is the input of BinToHex, ToA51 and HexDumper, and the
 * reference their output is compared with, so buildExample must run before any test.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * One test per host tool, each started as its README says, on the API tree and the example
 * applet.
 */
class ToolsTest {

    @TempDir
    static File dir;
    static File db;
    static File image;
    static String buildLog;

    @BeforeAll
    static void buildExample() throws Exception {
        db = Fixtures.apiDB(dir, "0100");
        // -j and -b add new.jibdb and debug.db; -v puts the tables and the disassembly into
        // buildLog, which the image test searches.
        buildLog = Fixtures.run(dir, "BuildJiBlet", "-f", Fixtures.EXAMPLE, "-o", "example.jib",
            "-d", "api.jibdb", "-j", "new.jibdb", "-b", "debug.db", "-v");
        image = new File(dir, "example.jib");
    }

    @Test
    void buildJiBDBListsTheApiWithAValidHash() throws Exception {
        String text = Files.readString(db.toPath());
        assertTrue(text.startsWith("JiB ROM API Name Database Version:0100"));
        assertTrue(text.contains("javacard/framework/Applet"));
        assertTrue(text.contains("java/lang/RuntimeException"));
        assertTrue(text.contains("doDESCryptNative:([B[B[BB)S"));
        JiBDB loaded = new JiBDB();
        loaded.LoadDB(db.getPath());  // throws on a bad hash
        assertEquals("0100", loaded.GetVersion());
    }

    @Test
    void dbTesterSavesTheSameDatabase() throws Exception {
        String out = Fixtures.run(dir, "DBTester", "api.jibdb", "again.jibdb");
        assertTrue(out.contains("javacard/framework/APDU"));
        // Byte equality shows that loading the database and saving it again gives back the file
        // BuildJiBDB wrote.
        assertArrayEquals(Fixtures.read(db), Fixtures.read(new File(dir, "again.jibdb")));
    }

    @Test
    void buildJiBletWritesTheImageAndItsDatabases() throws Exception {
        byte[] jib = Fixtures.read(image);
        // The first u2 counts the bytes after the 4-byte prefix and the 12 header bytes, which is
        // why the length must be 4 + 12 + count.
        int count = Fixtures.u2(jib, 0);
        assertEquals(0, Fixtures.u2(jib, 2), "unsigned images carry no signature");
        assertEquals(4 + 12 + count, jib.length, "version and entry points are the only header bytes");
        assertTrue(buildLog.contains("Header bytes written: 12"));
        assertEquals(0x0100, Fixtures.u2(jib, 4));
        assertEquals(2, jib[16], "one class");
        int classStart = 19;
        // Classes start at 19, after the header and the byte at 16; the u2 at classStart gives the
        // size of what sits between the tag and the pool.
        assertEquals(0x80, Fixtures.u2(jib, classStart + 2), "the entry class comes first, with the applet tag");
        int pool = classStart + 2 + Fixtures.u2(jib, classStart);
        // install(APDU): new ExampleApplet, invokespecial <init>, return
        int install = pool + Fixtures.u2(jib, 8);
        assertEquals(1, Fixtures.u2(jib, install), "argument count");
        // The code length is 7: new (3 bytes), invokespecial (3) and return (1). Or-ing the byte
        // at +6 shifted left by 24 with the u2 at +8 only gives 7 if that byte is 0.
        assertEquals(7, (jib[install + 6] << 24) | Fixtures.u2(jib, install + 8));
        // Code begins at +10, so return sits at +16, after the two 3-byte instructions.
        assertEquals(0xBB, jib[install + 10] & 0xFF);
        assertEquals(0xB1, jib[install + 16] & 0xFF);
        int process = pool + Fixtures.u2(jib, 6);
        assertEquals(1, Fixtures.u2(jib, process));
        assertEquals(0x2A, jib[process + 10] & 0xFF, "process starts with aload_0");

        assertTrue(buildLog.contains("Modified byte codes"), "-v shows the tables");
        assertTrue(buildLog.contains("public static void install(javacard.framework.APDU)"), "-v shows the disassembly");
        assertTrue(Files.readString(new File(dir, "new.jibdb").toPath()).contains("example/ExampleApplet"));
        String debug = Files.readString(new File(dir, "debug.db").toPath());
        assertTrue(debug.contains("ExampleApplet.java"));
        // The pattern needs the install descriptor, a word, LineNumbers, and then an entry for pc
        // 0.
        assertTrue(debug.matches("(?s).*install:\\(Ljavacard/framework/APDU;\\)V:\\w+\\s+LineNumbers\\s+0:\\d+.*"),
            "the debug DB holds the line numbers");
    }

    @Test
    void buildJiBROMWritesTheApiAsDBLines() throws Exception {
        String out = Fixtures.run(dir, "BuildJiBROM", "-f", Fixtures.API, "-d", "rom.jibdb", "-i", "0100", "-x");
        assertTrue(out.contains("Number of Classes: 45"), out);
        String bytes = Files.readString(new File(dir, "apibytes.inc").toPath());
        assertTrue(bytes.contains(";APDU:"));
        assertTrue(Fixtures.dbBytes(bytes).length > 5000);
        assertTrue(Files.readString(new File(dir, "apiequ.inc").toPath()).contains("APDU_CLASSNUM equ"));
        assertTrue(Fixtures.dbBytes(Files.readString(new File(dir, "apioffs.inc").toPath())).length > 0);
        assertTrue(Files.readString(new File(dir, "natoffs.inc").toPath()).contains("DW Native_doDESCrypt"));
    }

    @Test
    void buildJiBZipHoldsOneImagePerVersion() throws Exception {
        // Lines alternate between a version and a database path; both versions use api.jibdb, so
        // each entry must equal example.jib.
        Files.writeString(new File(dir, "names.txt").toPath(), "0100\napi.jibdb\n0101\napi.jibdb\n");
        Fixtures.run(dir, "BuildJiBZip", "-f", Fixtures.EXAMPLE, "-o", "ex", "-n", "names.txt");
        int entries = 0;
        try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(new File(dir, "ex.zip").toPath()))) {
            // entries goes up in the loop's update, so after the loop it holds the number of
            // entries read.
            for (ZipEntry e = zip.getNextEntry(); e != null; e = zip.getNextEntry(), entries++) {
                assertEquals(entries == 0 ? "0100/ex.jib" : "0101/ex.jib", e.getName());
                assertArrayEquals(Fixtures.read(image), zip.readAllBytes());
            }
        }
        assertEquals(2, entries);

        // The second version names a database that does not exist.
        Files.writeString(new File(dir, "names.txt").toPath(), "0100\napi.jibdb\n0102\nmissing.jibdb\n");
        String out = Fixtures.run(dir, "BuildJiBZip", "-f", Fixtures.EXAMPLE, "-o", "broken", "-n", "names.txt");
        assertTrue(out.contains("Error building the image for version 0102"), out);
        // One failing version leaves no archive behind, not even a partial one.
        assertTrue(!new File(dir, "broken.zip").exists());
    }

    @Test
    void binToHexWritesIntelHexRecords() throws Exception {
        Fixtures.run(dir, "BinToHex", "-input", "example.jib", "-output", "example");
        String[] records = Files.readString(new File(dir, "example.hex").toPath()).trim().split("\\s+");
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        for (String record : records) {
            assertEquals(':', record.charAt(0));
            // In a record the bytes after ':' sum to 0 mod 256; for example, :00000001FF gives 1 +
            // 0xFF = 0x100.
            int sum = 0;
            for (int i = 1; i < record.length(); i += 2)
                sum += Integer.parseInt(record.substring(i, i + 2), 16);
            assertEquals(0, sum & 0xFF, "checksum of " + record);
            // Characters 7–8 hold the type; 00 marks data, characters 3–6 the address, and data
            // runs from 9 up to the checksum byte.
            if (record.substring(7, 9).equals("00")) {
                // The addresses must be contiguous from 0, so the data records rebuild the image
                // with no gaps.
                assertEquals(data.size(), Integer.parseInt(record.substring(3, 7), 16), "address");
                for (int i = 9; i < record.length() - 2; i += 2)
                    data.write(Integer.parseInt(record.substring(i, i + 2), 16));
            }
        }
        // The end-of-file record must come last.
        assertEquals(":00000001FF", records[records.length - 1]);
        assertArrayEquals(Fixtures.read(image), data.toByteArray());
    }

    @Test
    void toA51WritesEightBytesALine() throws Exception {
        Fixtures.run(dir, "ToA51", "example.jib", "example.a51");
        String a51 = Files.readString(new File(dir, "example.a51").toPath());
        assertArrayEquals(Fixtures.read(image), Fixtures.dbBytes(a51));
        // These six bytes are the count, the zero signature length and version 0100 that the image
        // test reads from the header.
        assertTrue(a51.contains("DB 009H, 048H, 000H, 000H, 001H, 000H"));
        for (String line : a51.split("\n"))
            assertTrue(!line.startsWith("DB ") || line.split(",").length <= 8, line);
    }

    @Test
    void disassemblerListsTheClass() throws Exception {
        String out = Fixtures.run(dir, "Disassembler", Fixtures.EXAMPLE + "/example/ExampleApplet.class");
        assertTrue(out.contains("class example/ExampleApplet extends javacard.framework.Applet"));
        assertTrue(out.contains("  public static void install(javacard.framework.APDU) {"));
        // The pcs 0, 3 and 6 follow from new and invokespecial each taking 3 bytes.
        assertTrue(out.matches("(?s).*install.*0: new #\\d+\\s+3: invokespecial #\\d+\\s+6: return.*"), out);
        assertTrue(out.contains("Line Number Table"));
        assertTrue(out.contains("We are stopped"));

        // Long, double and float constants take wide or float pool entries, which the example
        // applet does not exercise.
        File classes = Fixtures.compile(dir, "t/Constants", "package t;\n"
            + "public class Constants {\n"
            + "  static final long L = 0x123456789ABCDEF0L;\n"
            + "  static final double D = -1.5e300;\n"
            + "  static final float F = 1.0000001f;\n"
            + "}\n");
        out = Fixtures.run(dir, "Disassembler", classes.getPath() + "/t/Constants.class");
        // The expected text uses Java's own conversion of each constant, so the disassembler must
        // print the same digits.
        assertTrue(out.contains("long               " + 0x123456789ABCDEF0L), out);
        assertTrue(out.contains("double             " + -1.5e300), out);
        assertTrue(out.contains("float              " + 1.0000001f), out);
    }

    @Test
    void hexDumperShowsOffsetBytesAndText() throws Exception {
        String out = Fixtures.run(dir, "HexDumper", "example.jib");
        assertTrue(out.startsWith("0000: 09 48 00 00 01 00 02 "), out);
        // One line per 16 bytes, rounded up: a 33-byte image gives (33 + 15) / 16 = 3 lines.
        assertEquals((Fixtures.read(image).length + 15) / 16, out.trim().split("\n").length);
    }
}
