/*
 * Builds one JiB image per firmware version and packs all of them into a single zip archive. main
 * reads the command-line options through GetOpt, passes them to the setters, and then calls
 * doBuild. doBuild calls loadFirmwareNames to fill the parallel arrays FirmwareVersions and
 * JiBDBFileNames. It then builds one image per version with a BuildJiBlet configured from this
 * object's options, and hands the images to WriteJiBArchive. Index i in both arrays and in the
 * image buffer array refers to the same version.
 */
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.LineNumberReader;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The class that writes a zip file containing one JiB image per firmware
 * version.
 *
 * @version 0.1
 */

public class BuildJiBZip {

   /**
    * Filled by loadFirmwareNames; entry i pairs with JiBDBFileNames[i] and is also used as that
    * image's directory name inside the archive.
    */
   String FirmwareVersions[];
   String JiBDBFileNames[];
      
   static final String BuildJiBZipVersion = "0.1";
   static final String BuildJiBZipDate = "October 2, 1998";
   static final String BuildJiBZipCopyright = "Copyright (C) 1996, 97, 98 Example Widgets Inc.";

   /**
    * These options are set from main through the setters and copied into every BuildJiBlet that
    * doBuild creates.
    */
   private boolean DebugMessages = false, InfoMessages = false, SignedApplet = false;
   private String MeSigningROMID = null, OneWirePort = null, OneWirePortType = null;
   
  /**
   * Writes each image to "<dirName>/<archiveFilename>.jib" inside
   * "<archiveFilename>.zip".
   */
   public void WriteJiBArchive(byte [][] jibImages, 
                               String [] dirNames, String archiveFilename) throws BuildJiBZipException {
   
      FileOutputStream fos;
      FilterOutputStream dos;
      ZipOutputStream zos;

      // Each image needs a directory name, so mismatched lengths are rejected before any file is
      // created.
      if (jibImages.length != dirNames.length)
         throw new BuildJiBZipException();
      
      try {
      
         // The zip stream sits on a data stream over the file; an archiveFilename of "out"
         // produces out.zip.
         fos = new FileOutputStream(archiveFilename + ".zip");
         dos = new DataOutputStream(fos);
         zos = new ZipOutputStream(dos);
         System.out.println("Creating " + archiveFilename + ".zip");

         for (int i = 0; i < jibImages.length; i++) {
            // For example, dirNames[i] "1.10" and archiveFilename "out" give the entry
            // "1.10/out.jib", so every version has the same file name in its own directory.
            String filename = dirNames[i] + "/" + archiveFilename + ".jib";
            System.out.print("Writing: " + filename);
            System.out.println(", " + jibImages[i].length + " bytes.");
            // An entry must be opened before its bytes are written and closed before the next
            // putNextEntry.
            zos.putNextEntry(new ZipEntry(filename));
            zos.write(jibImages[i], 0, jibImages[i].length);
            zos.closeEntry();
         }
         
         // Closing the zip stream writes the archive's central directory, and the zip is not
         // readable without it.
         zos.close();
         dos.close();
         fos.close();

      } catch (IOException ioe) { ioe.printStackTrace();
                                   System.out.println("AAAHHHH");
                                   // The I/O failure becomes an exception with no message, so its
                                   // reason is the default unknown-exception text.
                                   throw new BuildJiBZipException(); }
   }
  

  /**
   * Builds one image per firmware version listed in the names file and
   * writes them all into a single archive.
   */
   public void doBuild(String [] filenames, String archiveFilename,
                       String namesFile) throws BuildJiBZipException
   {
      byte [][] buffers;
      new BuildJiBlet();
      
      loadFirmwareNames(namesFile);
      
      // One slot per version, filled in the same order as FirmwareVersions.
      buffers = new byte[FirmwareVersions.length][];
      
      for (int i = 0; i < FirmwareVersions.length; i++) {
         try {
            // Each version gets a new builder, so no builder state is shared between versions.
            BuildJiBlet builder = new BuildJiBlet();
            builder.setDebugMessages(DebugMessages);
            builder.setInfoMessages(InfoMessages);
            builder.setSignedApplet(SignedApplet);
            if (MeSigningROMID != null) builder.setMeSigningROMID(MeSigningROMID);
            if (OneWirePort != null) builder.setOneWirePort(OneWirePort);
            // Disassembly printing is always turned on here, whatever options were given.
            builder.printDisassembly = true;
            
            // Every version is built from the same input files; only the database file differs,
            // and every build writes to the same debug output file name.
            buffers[i] = builder.doBuildImage(filenames, JiBDBFileNames[i], 
                                              "BuildJiBZip.debugout");
         } catch (Exception e) { e.printStackTrace();
                                 // Any failure stops the whole run before WriteJiBArchive, so no
                                 // archive is written.
                                 throw new BuildJiBZipException("Error building the image for version " +
                                                                FirmwareVersions[i]); }
      }
      
      WriteJiBArchive(buffers, FirmwareVersions, archiveFilename);
   }
   
   
  /**
   * loadFirmwareNames - reads pairs of lines: a firmware version followed by
   * its JiB database file name.
   */
   public void loadFirmwareNames(String filename) throws BuildJiBZipException {
      String line;
      FileReader fileReader;
      LineNumberReader lineReader;
      Vector versions = new Vector();
      Vector jibdb_names = new Vector(); 
      
      try {
         fileReader = new FileReader(filename);
      } catch (FileNotFoundException fnfe) {
         throw new BuildJiBZipException("Error: File not found: " + filename);
      }
      
      lineReader = new LineNumberReader(fileReader);
   
      try {
         // Lines are read two at a time, a version and then its database file; a file of 4 lines
         // yields 2 pairs, while an odd third line with no partner throws.
         while ((line = lineReader.readLine()) != null) {
            String tmp;
            
            // At this point getLineNumber counts the lines read so far, so the message points just
            // past the unpaired version line.
            if ((tmp = lineReader.readLine()) == null)
               throw new BuildJiBZipException("Error loading names file: " + filename + ", line" +
                                              lineReader.getLineNumber());
            
            versions.addElement(line);
            jibdb_names.addElement(tmp);
         }
            
      } catch (IOException ioe) {
                throw new BuildJiBZipException("Error loading names file: " + filename + ", line" +
                                               lineReader.getLineNumber());
      }
      
      // The fields are replaced only after the whole file has been read without error.
      FirmwareVersions = new String[versions.size()];
      JiBDBFileNames = new String[jibdb_names.size()];
      
      for (int i = 0; i < versions.size(); i++) {
          FirmwareVersions[i] = (String) versions.elementAt(i);
          JiBDBFileNames[i] = (String) jibdb_names.elementAt(i);
      }
   }

   
  /**
   * main() - parses the command line options and runs the build.
   */
   static public void main(String argv[]) {
      int c;
      String arg;
      Vector inputFiles = new Vector();
      String outputFilename = null, namesFile = null; 
      BuildJiBZip zip = new BuildJiBZip();

      System.out.println("BuildJiBZip (BA)");
      System.out.println("Version " + BuildJiBZipVersion + " on or around " + 
                          BuildJiBZipDate);
      System.out.println(BuildJiBZipCopyright);
   
      // Letters followed by a colon take an argument; s and v are plain flags.
      GetOpt go = new GetOpt(argv, "f:o:c:d:svr:p:t:n:");
   
      while ((c = go.getopt()) != -1) { 
         switch (c) {
            case 'o':
               outputFilename = go.optArgGet();
               break;
            case 'f':
               arg = go.optArgGet();
               if (arg != null) 
                  inputFiles.addElement(arg);
               else
                  System.out.println("Null filename ignored");
               break;          
            case 's':
               zip.setSignedApplet(true);
               break;
            case 'r':
               zip.setMeSigningROMID(go.optArgGet());
               break;
            case 'p':
               zip.setOneWirePort(go.optArgGet());
               break;
            case 't':
               zip.setOneWirePortType(go.optArgGet());
               break;
            case 'v':
               zip.setDebugMessages(true);
               break;
            case 'd':
               break;
            case 'n':
               namesFile = go.optArgGet();
               break;
            default:
         }
      }
   
      // The input files, output name and names file are all required; without any one of them the
      // usage text is printed and the program exits.
      if (inputFiles.size() == 0 || outputFilename == null || namesFile == null) {
         System.out.println("USAGE: BuildJiBlet -f <classfile/directory> -o <outfile> -n <namefile>");
         System.out.println("Other options");
         System.out.println("-v (verbose output)");
         System.out.println("-c <JavaCard Revision>");
         System.out.println("-s (sign the applet)");
         System.out.println("-r <romid> (for me signing)");
         System.out.println("-p <port>");
         System.out.println("-t <port type>");
         System.exit(0);
      }
   
      String js[] = new String[inputFiles.size()];
      // copyInto needs a destination array at least as large as the vector, hence the sizing
      // above.
      inputFiles.copyInto(js);
      
      try {
         // Build errors are only printed, and main then returns normally.
         zip.doBuild(js, outputFilename, namesFile);
      } catch (BuildJiBZipException bjze) { bjze.printStackTrace(); }
   }
      
   public void setDebugMessages(boolean shouldDebug) {
      DebugMessages = shouldDebug;
   }

   public void setInfoMessages(boolean shouldInfo) {
      InfoMessages = shouldInfo;
   }

   public void setMeSigningROMID(String id) {
      // new String(null) throws NullPointerException, so a missing option argument fails here.
      MeSigningROMID = new String(id);
   }

   public void setOneWirePort(String port) {
      OneWirePort = new String(port);
   }

   public void setOneWirePortType(String type) {
      OneWirePortType = new String(type);
   }

   public void setSignedApplet(boolean is_signed) {
      SignedApplet = is_signed;
   }
}
