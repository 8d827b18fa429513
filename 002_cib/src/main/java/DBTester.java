/*
 * Loads a database file into a JiBDB, dumps its contents to standard output, then saves it to a
 * second file, exiting with status 1 if loading or saving throws.
 */
import java.io.PrintWriter;

class DBTester { 

    public DBTester(String inFile, String outFile) { 
        JiBDB test = new JiBDB();

        try {
            test.LoadDB(inFile);
        } catch (JiBDBException e) {
            e.toString();
            System.exit(1);
        }

        PrintWriter out = new PrintWriter(System.out);
        test.DumpDB(out);
        out.flush();

        try {
            test.SaveDB(outFile);
        } catch (JiBDBException e) {
            e.toString();
            System.exit(1);
        }
    }

    /**
     * Exactly two arguments are required: the input file, then the output file.
     */
    public static void main(String [] args) {
        if (args.length != 2) {
            System.out.println("USAGE: DBTester <infile> <outfile>");
            System.exit(1);
        }

        new DBTester(args[0], args[1]);

        System.exit(0);
    }
}
