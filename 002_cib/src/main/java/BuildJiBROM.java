/*
 * Collects Java class files under a root directory, disassembles and verifies each one through
 * Disassembler, and turns the results into assembler include sources for a ROM image. The
 * constructor loads the JiB database, fills the Classes vector through Recurse and AddFile, then
 * calls WriteJiBROM. WriteJiBROM applies each class's database-driven modifications before it
 * computes the API offset table from the modified lengths, so that order must be kept. It then
 * writes the class images, the native method externs and jump table, an equates file of version
 * and throwable constants, and, for the "Widget" target, an exception translation table. The int
 * counters are shared running totals that main prints after printPercentages.
 */
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.text.NumberFormat;
import java.util.Vector;

public class BuildJiBROM
{
  static final String BuildJiBROMVersion =
    "1.57 for JiB 33 (fixed CP offset, wide iinc, config scrog)";

  static final String BuildJiBROMDate = "March 16, 2000";
  static final String BuildJiBROMCopyright =
    "Copyright (C) 1996 - 2001 Example Chipworks Ltd.";

  /**
   * Running totals: AddFile adds to the character, string, code, method and class counts as each
   * class is read, and WriteJiBROM adds to the string block and field counts as each class is
   * modified.
   */
  int totalchar;
  int totalstring;
  int totalcode;
  int totalmethods;
  int totalclasses;
  int totalstringblock;
  int totalstaticfields;
  int totalinstancefields;

  /* Vector of Disassembler */
  private Vector Classes;

  /**
   * Copied into every Disassembler, and gates the per-class diagnostic dumps in WriteJiBROM.
   */
  public boolean debugMessages = true;

  /**
   * Handed to each Disassembler, and installed by main as the global JiBVersion, whose value the
   * output code compares with "Widget" to pick between formats.
   */
  private static String jibversion = "33";
  private static String javacardversion = "2.0";

  /**
   * apioffsetfilename, natoffsetfilename and throwablefilename are either all given or all null;
   * when they are null, the offset table, class images and native tables all go into apibytes.
   */
  public BuildJiBROM(String root, String dbname, String apibytes, 
		     String equsfilename, 
		     String apioffsetfilename, String natoffsetfilename,
		     String throwablefilename) 
    throws JiBDBException, DisassemblerException
  {
    // The other counters rely on Java's default of zero for int fields.
    totalstring = totalstringblock = totalchar = totalcode = 0;

    File Root = new File(root);
    Classes = new Vector();

    JiBDB JiBDatabase = new JiBDB();
    /* load database from file */
    JiBDatabase.LoadDB(dbname);

	// A root that is not a directory is only reported; WriteJiBROM still runs, with no classes
	// collected.
	if(!Root.isDirectory()) {
	    System.out.println(root + " is not a directory.");
	}else {
	    /* collect and disassemble all class files below the root */
	    Recurse(root,JiBDatabase);
	}

    /* write out files for target system */
    WriteJiBROM(apibytes, equsfilename, apioffsetfilename, natoffsetfilename,
		throwablefilename, JiBDatabase);
  }


  /**************************************************************************************************/

  private void AddFile(String absolutePath, JiBDB JiBDatabase)
  {
    // An IOException ends the whole program with status 1, while a DisassemblerException only
    // skips this class, so the build continues without it.
    try {
      /* Read in classes */
      FileInputStream in = new FileInputStream(absolutePath);
      DataInputStream stream = new DataInputStream(in);
      System.out.println("Adding file: " + absolutePath);
      Disassembler disassemble = new Disassembler(stream);
      // The version, debug flag and ROM-build flag are set on the Disassembler before
      // disassemble() runs.
      disassemble.setJiBVersion(BuildJiBROM.jibversion);
      disassemble.debugMessages = debugMessages;
      disassemble.doingROMBuild = true;
      
      disassemble.disassemble();
      disassemble.doJavaCardVerify();
      disassemble.setFileName(absolutePath);
      // The totals are updated only after disassembly and verification both succeed, so a rejected
      // class adds nothing to them.
      totalchar += disassemble.getNumChars();
      totalstring += disassemble.getNumStrings();
      totalcode += disassemble.getCodeLength();
      totalmethods += disassemble.methods.length;
      totalclasses++;
      System.out.println("Total size: " + disassemble.getLength());
      in.close();
      Classes.addElement(disassemble);
    } catch( IOException IOE ) {
      System.out.println ("Could not open: " + absolutePath);
      System.out.println(IOE);
      System.exit(1);
    }catch (DisassemblerException DE) {
      System.out.println("Could not Add class " + absolutePath + 
			 " Disassembler Error: " + DE);
    }
  }


  /**************************************************************************************************/

  private void Recurse(String Path, JiBDB JiBDatabase)
  {
    File NewFile = new File(Path);
    String Files[] = NewFile.list();
    // A folder that cannot be read is reported and skipped.
    if (Files == null) {
      System.out.println("Could not open: " + Path);
      return;
    }
    // A separator is appended so that each child name can simply be concatenated onto this path.
    String absolutePath = NewFile.getAbsolutePath() + File.separatorChar;
    // The order of Files from File.list() is not guaranteed, and it decides the order of Classes
    // and so the layout of the ROM.
    for(int row = 0; row < Files.length; row++) {
      File NewFileB = new File(absolutePath + Files[row]);
      if(NewFileB.isDirectory()) {
	System.out.println("directory: " + NewFileB.getAbsolutePath());
	Recurse(absolutePath + Files[row], JiBDatabase);
      }else if(Files[row].indexOf(".class") > -1) {
	AddFile(absolutePath + Files[row], JiBDatabase);
      }
    }

  }

  /**************************************************************************************************/

  private void WriteJiBROM(String apibytes, String equsfilename, 
			   String apioffsetfilename,
			   String natoffsetfilename, String throwablefilename,
			   JiBDB JiBDatabase) 
      throws JiBDBException, DisassemblerException {
    OutputStreamWriter OSWApi = null;
    PrintWriter APIBYTES = null;
    int offset = 0;
    int ht;

    try {

      System.out.println("Writing: " + apibytes);

      // When a separate offset file is given, only the offset table goes to that file.
      if (apioffsetfilename != null) {
	  /* if using a separate apioffsetfilename: 
	     API table always goes into the apioffsetfilename */
	  OSWApi = new FileWriter(apioffsetfilename);
	  APIBYTES = new PrintWriter(OSWApi);
      } else {
	  OSWApi = new FileWriter(apibytes);
	  APIBYTES = new PrintWriter(OSWApi);
      }
      printCopyright(APIBYTES);
      APIBYTES.println();
      APIBYTES.println("ROM_API_Offset_Table:");


      
      // The modifications must run here, before the offset loop below, because getModifiedLength
      // is read from each class afterwards.
      for (int row = 0; row < Classes.size(); row++) {
	  Disassembler thisClass = (Disassembler) Classes.elementAt(row);
	  
	  
	  
	  /* print out class data */
	  if (debugMessages) {
	      thisClass.output();
	  }
	  
	  
	  /* modifications done here */
	  thisClass.doAllModifications(JiBDatabase);
	  
	  if (debugMessages) {
	      thisClass.printMethodDispatchTable();
	  }
	  
	  if (debugMessages) {
	      thisClass.printInterfaceTable();
	  }
	  
	  if (debugMessages) {
	      thisClass.printInterfaceArray();
	  }
	  
	  if (debugMessages) {
	      thisClass.printStringBlock();
	  }
	  
	  
	  totalstringblock += thisClass.getStringBlockLength();
	  totalstaticfields += thisClass.getStaticFieldCount();
	  totalinstancefields += thisClass.getInstanceFieldCount();
      }
      
    // The header holds the class count. For Widget it is written with writeShort, and otherwise it
    // is doubled: 5 classes write 10.
    ToA51 OffsetData = new ToA51(APIBYTES);
    if(JiBVersion.getJiBVersion().equals( "Widget")) {
      OffsetData.writeShort( Classes.size() );
    }else {
      OffsetData.write(Classes.size() * 2);
    }
    ToA51 OffsetStr = new ToA51(APIBYTES);
    // Each entry is the running offset, which then grows by 2 plus the class's info block and
    // modified length. With a first class of 10 and 40, the entries are 0 and then 52.
    for (int row = 0; row < Classes.size(); row++) {
      if(JiBVersion.getJiBVersion().equals("Widget")) {
	// Widget entries take three bytes, from bits 16 to 23 down to bits 0 to 7, while other targets
	// use one short.
	OffsetStr.write((offset >> 16) & 0xFF);
	OffsetStr.write((offset >> 8) & 0xFF);
	OffsetStr.write(offset & 0xFF);
	offset += 2;
      }else{
	OffsetStr.writeShort( offset );
	offset += 2;
      }
      Disassembler thisClass = (Disassembler) Classes.elementAt(row);
      offset += thisClass.getInfoBlockLength() + thisClass.getModifiedLength();
    }
    
    /* now the names for the classes */
    for (int row = 0; row < JiBDatabase.getClassesCount(); row++) {
      String NameString = JiBDatabase.className(row);
      NameString = NameString.substring(NameString.lastIndexOf("/")+1,NameString.length());
    }

    APIBYTES.println();

    // in case we are creating separate files
    if (apioffsetfilename != null) {
	// now close and open a new file to continue
	OSWApi.close();
	// FileWriter truncates apibytes, so the class images start a fresh file.
	OSWApi = new FileWriter(apibytes);
	APIBYTES = new PrintWriter(OSWApi);
    }


    /* ----------------------------------------- */
    APIBYTES.println();
    // Images are written in the order of Classes, the same order the offsets were computed in, so
    // each table entry points at its own class.
    APIBYTES.println("ROM_API_Start:");

    /* next we dump the rest of the class data */
    for (int row = 0; row < Classes.size(); row++) {
	Disassembler thisClass = (Disassembler) Classes.elementAt(row);
	System.out.println("Writing Class: " + thisClass.getClassName());
	thisClass.writeRomImage(APIBYTES, JiBDatabase);
    }
    APIBYTES.println();

	/***************************/

    if (apioffsetfilename != null) {
	// now close and open a new file to continue
	OSWApi.close();
	// In separate mode the native tables get their own file and header; otherwise they follow the
	// class images in apibytes.
	OSWApi = new FileWriter(natoffsetfilename);
	APIBYTES = new PrintWriter(OSWApi);
        printCopyright(APIBYTES);
    }

    APIBYTES.println();
    APIBYTES.println("; Native Method table externs");

    /* Native Methods */
    for (int row = 0; row < JiBDatabase.getNativeMethodsCount(); row++) {
      String CurrentNM = JiBDatabase.nativeMethodName(row);
      // Everything from the last "Native" onward is dropped and "Native_" is prefixed.
      // "getKeyNative" becomes "Native_getKey", and "bar" becomes "Native_bar".
      if(CurrentNM.lastIndexOf("Native") > -1) {
	CurrentNM = CurrentNM.substring(0,CurrentNM.lastIndexOf("Native"));
      }
      CurrentNM = "Native_" + CurrentNM;
      APIBYTES.println("extrn code (" + CurrentNM + ")");
    }

    APIBYTES.println();
    APIBYTES.println("; Native Method jump table");

    APIBYTES.println("NM_ADDRS:");

    // The jump table repeats the same name derivation so that each entry matches its extrn above.
    // Widget entries use DT and the others use DW.
    for (int row = 0; row < JiBDatabase.getNativeMethodsCount(); row++) {

      String CurrentNM = JiBDatabase.nativeMethodName(row);
      if(CurrentNM.lastIndexOf("Native") > -1) {
	CurrentNM = CurrentNM.substring(0,CurrentNM.lastIndexOf("Native"));
      }
      CurrentNM = "Native_" + CurrentNM;
      if (JiBVersion.getJiBVersion().equals("Widget")) {
          APIBYTES.println("DT " + CurrentNM);
      } else {
          APIBYTES.println("DW " + CurrentNM);
      }
    }

    OSWApi.close();

    } catch (IOException IOE) {
	// The message names apibytes even when another output file caused the failure.
	System.out.println("Could not open: " + apibytes);
	System.out.println(IOE);
	System.exit(1);
    }

    try {
      System.out.println("Writing: " + equsfilename);
      OutputStreamWriter OSWEquFile = new FileWriter(equsfilename);
      PrintWriter EQUFILE = new PrintWriter(OSWEquFile);

      // Only the first two bytes of the database version are used.
      byte[] APIVERSION = JiBDatabase.Version;

// Version

      EQUFILE.println();
      // Each byte is printed as two uppercase hex digits, preceded by "0" and followed by "H".
      // 0x1A prints "equ 01AH", and 0x05 prints "equ 005H".
      EQUFILE.print("ROMAPIVersion1 equ 0");
      if((APIVERSION[0] & 0xFF) < 16) EQUFILE.print("0");
      EQUFILE.println(Integer.toHexString(APIVERSION[0] & 0xFF).toUpperCase() + "H");
      EQUFILE.print("ROMAPIVersion2 equ 0");
      if((APIVERSION[1] & 0xFF) < 16) EQUFILE.print("0");
      EQUFILE.println(Integer.toHexString(APIVERSION[1] & 0xFF).toUpperCase() + "H");

      EQUFILE.println();

      // Each of the four equates is one lowercase hex nibble character. The & 0x0F mask removes
      // the sign bits that >> keeps from the byte, so 0xA5 gives 'a' and '5'.
      EQUFILE.print("API1 equ '");
      EQUFILE.println(Integer.toHexString((APIVERSION[0] >> 4) & 0x0F) + "'");
      EQUFILE.print("API2 equ '");
      EQUFILE.println(Integer.toHexString((APIVERSION[0]) & 0x0F)  + "'");
      EQUFILE.print("API3 equ '");
      EQUFILE.println(Integer.toHexString((APIVERSION[1] >> 4) & 0x0F) + "'");
      EQUFILE.print("API4 equ '");
      EQUFILE.println(Integer.toHexString((APIVERSION[1]) & 0x0F) + "'");

      EQUFILE.println();

// Throwable classes

      int tempcount = 0;
      // These start as database row indices and are turned into class tags after the loop. Because
      // rows are scanned upward, they give the tags of the first and last throwable rows, which
      // are the smallest and largest tags only if tags rise with row order.
      int minclass = 999999, maxclass = 0;

      EQUFILE.println("; ***** Begin Throwable Equates *****");

      for (int row = 0; row < JiBDatabase.getClassesCount(); row++) {
          
          if (JiBDatabase.isThrowable(row)) {
              if (row < minclass) minclass = row;
              if (row > maxclass) maxclass = row;
              String className = JiBDatabase.className(row);
              className = className.substring(className.lastIndexOf("/")+1,className.length());
              EQUFILE.print( className);
              EQUFILE.print("\tequ\t0");
              // Widget numbers throwables 1, 2, 3 in row order. Other targets use the class tag
              // with bit 0x80 set, so tag 0x05 prints "085H".
              if (JiBVersion.getJiBVersion().equals("Widget")) {
                  EQUFILE.print(Integer.toHexString(tempcount + 1));
              } else {
                  ht = JiBDatabase.classTag(row) | 0x80;
                  EQUFILE.print(Integer.toHexString(ht));
              }
              EQUFILE.println("H\t; " + JiBDatabase.className(row));
              tempcount++;
          }
      }
      
      minclass = JiBDatabase.classTag(minclass);
      maxclass = JiBDatabase.classTag(maxclass);
      
      EQUFILE.print("MinExceptionNum equ 0");
      EQUFILE.println(Integer.toHexString(minclass) + "H");
      EQUFILE.print("MaxExceptionNum equ 0");
      EQUFILE.println(Integer.toHexString(maxclass) + "H");
      EQUFILE.println("ThrowableCount equ " + tempcount);
      EQUFILE.println("; ***** End Throwable Equates *****");
      
      EQUFILE.println();
      
      EQUFILE.println("; APDU class number equate");
      
      // A class that is not in the database gets no equate line, and STRING_CLASSNUM is written
      // only for Widget.
      for(int row = 0; row < JiBDatabase.getClassesCount(); row++) {
          if (JiBDatabase.className(row).equals("javacard/framework/APDU")) {
              EQUFILE.println ("APDU_CLASSNUM equ 0" +
                               JiBDatabase.classTagString(row) + "H");
          }
          if (JiBDatabase.className(row).equals("java/lang/Object")) {
              EQUFILE.println ("OBJECT_CLASSNUM equ 0" +
                               JiBDatabase.classTagString(row) + "H");
          }
          if(JiBVersion.getJiBVersion().equals("Widget")) {
              if (JiBDatabase.className(row).equals("java/lang/String")) {
                  EQUFILE.println ("STRING_CLASSNUM equ 0" +
                                   JiBDatabase.classTagString(row) + "H");
              }
          }
      }
      
      OSWEquFile.close();
      
    } catch (IOException IOE) {
      System.out.println ("Could not open: " + equsfilename);
      System.out.println(IOE);
      System.exit(1);
    }
    
    /* exception translation table for ROM builds that need it */
    try {
        /* The Exception Translation Table only applies to Widget ROM builds */
        if(JiBVersion.getJiBVersion().equals( "Widget")) {
            /* the exception table always goes into the throwablefilename */
              OutputStreamWriter oswApi2 = new FileWriter(throwablefilename);
              PrintWriter ETABLEFILE = new PrintWriter(oswApi2);
              ToA51 OffsetData2 = new ToA51(ETABLEFILE);
              ETABLEFILE.println("; Exception Translation Table");
              ETABLEFILE.println("Exception_Trans:");
              for( int row = 0; row < JiBDatabase.getClassesCount(); row++) {
                  if(JiBDatabase.isThrowable(row)) {
                      ht = JiBDatabase.classTag(row);
                      OffsetData2.write((ht >> 8) & 0xFF);
                      OffsetData2.write(ht & 0xFF);
                  }
              }
              oswApi2.close();
          }
    } catch (IOException IOE) {
      System.out.println ("Could not open: " + throwablefilename);
      System.out.println(IOE);
      System.exit(1);
    }
 }

  /**********************************************************************************/

  public static void main(String[] arguments) {
      String root = null;
      String dbname = null;
      String ver  = null;
      boolean doSeparateOffsets = false;

      System.out.println("BuildJiBROM (BA)");
      System.out.println("Version " + BuildJiBROMVersion);
      System.out.println(BuildJiBROMDate);
      System.out.println(Disassembler.Version + ", " + Disassembler.Date);
      System.out.println(BuildJiBROMCopyright);
      
      // f, d and i each take an argument, and x is a plain flag.
      GetOpt getopt = new GetOpt(arguments, "f:d:i:x");
      
      int c;
      while ((c = getopt.getopt()) != -1) {
          switch(c) {
          case 'f' : root = getopt.optArgGet();
              break;
          case 'd' : dbname = getopt.optArgGet();
              break;
          case 'i' : ver = getopt.optArgGet();
              break;
          case 'x' : doSeparateOffsets = true;
              break;
          }
      }
      
      BuildJiBROM t = null;
      
      // Non-short-circuit & gives the same result here: all three of -f, -d and -i are required.
      if(root != null & dbname != null & ver != null) {
          try {
              // The global version is set before the database build and the ROM build, since both
              // read it.
              JiBVersion.setJiBVersion(jibversion);
              CodeAttribute.showModifiedByteCodes();
              // The database is built from the same root and name before the BuildJiBROM
              // constructor loads dbname.
              new BuildJiBDB(root, dbname, ver);
              
              // -x splits the output into fixed separate file names, and otherwise the nulls keep
              // everything in apibytes.inc.
              if (doSeparateOffsets) 
                  t = new BuildJiBROM(root, dbname, "apibytes.inc", "apiequ.inc",
                                      "apioffs.inc", "natoffs.inc", "etrans.inc");
              else
                  t = new BuildJiBROM(root, dbname, "apibytes.inc", "apiequ.inc",
                                      null, null, null);
              
              
              t.printPercentages();
              System.out.println("Number of Strings: " + t.totalstring);
              System.out.println("Number of characters: " + t.totalchar);
              System.out.println("Code length: " + t.totalcode);
              System.out.println("Number of Methods: " + t.totalmethods);
              System.out.println("Number of Classes: " + t.totalclasses);
              System.out.println("Number of bytes in String Block: " + t.totalstringblock);
              System.out.println("Number of Static Fields: " + t.totalstaticfields);
              System.out.println("Number of Instance Fields: " + t.totalinstancefields);
          } catch (Exception E) {
              System.out.println("BuildJiBROM Unhandled exception: " + E);
              E.printStackTrace();
          }
      } else {
          System.out.println("USAGE: BuildJiBROM -f <directory> -d <JiB database> -i <version>"); 
          System.out.println("Other options");
          System.out.println("-x (separate offset file into apioffsets.inc)");
      }

      System.exit( 0 );
  }
  
  /* Only acts when the first class is Throwable */
  
  private void makeSureExceptionIsNotFirst(JiBDB JiBDatabase) {
      // Row 0 of the database is tested and used as an index into Classes, so this relies on
      // database rows and Classes positions lining up.
      if(JiBDatabase.isThrowable(0)) {
          Disassembler tmp = (Disassembler) Classes.elementAt(0);
          for(int row = 1; row < Classes.size(); row++) {
              if(!JiBDatabase.isThrowable(row)) {
                  Disassembler tmp2 = (Disassembler) Classes.elementAt(row);
                  JiBDatabase.swapClassTag(tmp2.getClassName(),0);
                  Classes.removeElementAt(0);
                  Classes.insertElementAt(tmp2,0);
                  Classes.removeElementAt(row);
                  Classes.insertElementAt(tmp,row);
              }
          }
      }
  }

  /*************************************************************************************************/

  private void printCopyright(PrintWriter APIBYTES) {
      // Every line starts with ';' so the assembler treats the header as comments.
      APIBYTES.println(";    Copyright (C) 1996, 97, 98 Example Chipworks Ltd. ");
      APIBYTES.println(";    All rights Reserved. Printed in U.S.A.");
      APIBYTES.println(";    This software is protected by copyright laws of");
      APIBYTES.println(";    the United States and of foreign countries.");
      APIBYTES.println(";    This material may also be protected by patent laws of the United States ");
      APIBYTES.println(";    and of foreign countries.");
      APIBYTES.println(";    This software is furnished under a license agreement and/or a");
      APIBYTES.println(";    nondisclosure agreement and may only be used or copied in accordance");
      APIBYTES.println(";    with the terms of those agreements.");
      APIBYTES.println(";    The mere transfer of this software does not imply any licenses");
      APIBYTES.println(";    of trade secrets, proprietary technology, copyrights, patents,");
      APIBYTES.println(";    trademarks, maskwork rights, or any other form of intellectual");
      APIBYTES.println(";    property whatsoever. Example Chipworks retains all ownership rights.");
      APIBYTES.println();
  }

  /*************************************************************************************************/

  public void printPercentages() throws DisassemblerException {
	      // The first pass sums 2 plus info block plus modified length for each class, the same
	      // sizes the offset table uses. It gives meaningful figures only after WriteJiBROM has
	      // applied the modifications.
	      int totalapi = 0; int iota = 0;
	      for(iota = 0; iota < Classes.size(); iota++) {
			  Disassembler tmp = (Disassembler) Classes.elementAt(iota);
			  totalapi += 2;
			  totalapi += tmp.getInfoBlockLength() + tmp.getModifiedLength();

	      }
	      int tst=0;
	      // The formatter gives exactly three decimals and two to three integer digits, using the
	      // default locale's separators, so 5% prints as "05.000".
	      NumberFormat formatter = NumberFormat.getInstance();
	      formatter.setMinimumFractionDigits(3);
	      formatter.setMaximumFractionDigits(3);
	      formatter.setMinimumIntegerDigits(2);
	      formatter.setMaximumIntegerDigits(3);
	      for(iota = 0; iota < Classes.size(); iota++) {
			  Disassembler tmp = (Disassembler) Classes.elementAt(iota);
			  // A class of 52 out of a total of 200 prints "26.000%".
			  tst = 2 + tmp.getInfoBlockLength() + tmp.getModifiedLength();
			  System.out.print(formatter.format(((float)tst/(float)totalapi) * 100.0));
			  System.out.print("%: ");
			  System.out.println(tmp.getClassName());
	      }
  }


}
