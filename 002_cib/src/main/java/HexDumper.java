import java.io.FileInputStream;

import sun.security.util.HexDumpEncoder;

/**
 * sun.security.util.HexDumpEncoder is a JDK-internal class, not part of the public Java API:
 * it is compiled and run with --add-exports java.base/sun.security.util=ALL-UNNAMED.
 */
public class HexDumper {

    public HexDumper () {
    }

    /**
     * For each name given, dump the file identified by that name.
     *
     * @param argv the names of the files to dump
     */
    public static void main (String argv[]) 
    {
        // Every name gets its own attempt. A failure is printed and the loop moves on to the next
        // file.
        for (int i = 0; i < argv.length; ++i) {
            HexDumper dumper = new HexDumper();
            dumper.dumpFile(argv[i]);
        }
    }

    /**
     * Dump the file indicated by fileName.
     * Prints any exception to System.err. 
     *
     * @param fileName the name of the file to dump
     */
    public void dumpFile (String fileName)
    {
        try (FileInputStream file = new FileInputStream(fileName)) {
            // print to System.out the bytes in file as HEX.
            HexDumpEncoder enc = new HexDumpEncoder();
            enc.encodeBuffer(file, System.out);
        } catch (Exception e) {
            System.err.println(e);
        }

    }
}
