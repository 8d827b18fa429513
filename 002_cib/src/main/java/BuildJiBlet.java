/*
 * Builds a JiBlet binary image from compiled Java class files. doBuild or doBuildImage first load
 * a JiB database and choose a target mode from its version string. Every input is then passed to
 * AddFile: a single class file, a directory tree or a zip/jar archive. AddFileFromStream
 * disassembles, verifies and registers each class in the database and the debug database, and
 * appends its Disassembler to the shared Classes list. FindApplet or FindApplication moves the
 * start class to index 0, and getJiBletImage has each class rewrite itself against the database
 * before writing an offset header, the class bodies and a signature block. Classes, jibversion and
 * AppletIndex carry state between these steps, and only doBuild and doBuildImage reset Classes.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Hashtable;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * main is the command-line front end and writes files; doBuildImage runs the same build but
 * returns the image bytes instead.
 */
public class BuildJiBlet
{
   static final String BuildJiBletVersion   = "0.59";
   static final String BuildJiBletDate = "February 2, 2001";
   static final String BuildJiBletCopyright = "Copyright (C) 1996 - 2001 Example Devices Inc.";
   
   
   /**
    * Tag given to the start class in applet builds; it is passed to changeTag before loading and
    * to swapClassTag for the chosen applet.
    */
   static final int APPLET_STARTTAG        = 0x80;
   /**
    * Used in place of APPLET_STARTTAG when the database version string is "8000", which is Widget
    * mode with an application start class.
    */
   static final int APPLICATION_STARTTAG   = 0x8000;
             
   /**
    * Holds the Disassembler of each loaded class, in load order until the find methods move the
    * start class to index 0. getJiBletImage writes the classes in this order. doBuild or
    * doBuildImage must create the list before any AddFile call.
    */
   private Vector Classes;
   /**
    * Index of the start class in Classes; the find methods only ever set it to 0.
    */
   private int    AppletIndex;
            
   /**
    * Class name from -a; when set, FindApplet considers only that class as the applet.
    */
   private String appletclassname  = null;
   /**
    * Mode string "Widget", "32" or "33", taken from the database version. It must be set before
    * classes are added, because AddFileFromStream passes it to each disassembler and to
    * JiBVersion.
    */
   private String jibversion            = null;
   private String javacardversion       = null;
   
   private boolean signedapplet = false;
   
   /**
    * Eight bytes parsed by setMeSigningROMID, or null when no 16-digit ID was given.
    */
   private byte[] MeSigningROMID = null;
   /**
    * Port name from -p; a null value prints the parallel-port message during a signed build.
    */
   private String OneWirePort = null;
   private int    OneWirePortType;
   
   /**
    * Only takes effect together with DebugMessages: each class's disassembly is printed before it
    * is modified.
    */
   public  boolean printDisassembly;
   /**
    * Turns on database dumps and per-class table listings in getJiBletImage; -v sets it.
    */
   public  boolean DebugMessages;
   /**
    * Turns on progress messages; main always sets it.
    */
   public  boolean InfoMessages;

    /**
     * Adds every path that Recurse returns, so files in subdirectories come before the directory's
     * own files. The first file that cannot be opened stops the whole build with a JiBDBException.
     */
    private void AddDirectory(String DirectoryName, JiBDB db, JiBDebugDB ddb )
    throws Exception
    {
        FileInputStream FileStream;
        DataInputStream InputStream;
        String fname;      
        Vector names;//Vector of file names

        
        if (InfoMessages) System.out.println("Adding directory: "+DirectoryName);
        names = Recurse(DirectoryName, new Vector());
    
        // Loop through all class files found below the directory.
        for (int filecount = 0; filecount < names.size(); filecount++)
        {
            fname = (String)names.elementAt(filecount);

            try
            {
                FileStream = new FileInputStream(fname);

                // Open the file.
                InputStream = new DataInputStream(FileStream);
                
                if (InfoMessages)
                    System.out.println("Adding file: " + fname);

                AddFileFromStream(InputStream, fname, db, ddb);
                
                FileStream.close();
                
            } 
            catch (IOException f)
            {
                System.out.println("Could not open: "+ fname);
                System.out.println(f);
                
                throw(new JiBDBException("Could not open: "+ fname));
            }           
        }
    }

    /**
     * Chooses by path: a directory is walked recursively, a name ending in .zip or .jar
     * (case-sensitive) is read as an archive, and any other path is treated as one class file.
     */
    private void AddFile(String Filename, JiBDB db, JiBDebugDB ddb)
    throws Exception
    {
        FileInputStream FileStream;
        DataInputStream InputStream;
        
        if (new File(Filename).isDirectory())
        {
            AddDirectory(Filename, db, ddb);
        }
        else if (Filename.endsWith(".zip") || Filename.endsWith(".jar"))
        {
            AddZipFile(Filename, db, ddb);
        }    
        else
        {
            try 
            {
                FileStream = new FileInputStream(Filename);
                InputStream = new DataInputStream(FileStream);
                if (InfoMessages) System.out.println("Adding file: " + Filename);
                AddFileFromStream(InputStream, Filename, db, ddb);
                FileStream.close();
            } 
            catch (IOException f)
            {
                System.out.println("Could not open: "+Filename);
                System.out.println(f);
                    
                throw(new JiBDBException("Could not open: "+ Filename));
            }
        }
         
    }

    /**
     * Disassembles one class from the stream, runs JavaCard verification, registers the class in
     * both databases and appends its Disassembler to Classes. A class that fails any of these
     * steps is never appended, and the exception ends the build. jibversion and Classes must
     * already be set.
     */
    private void AddFileFromStream(DataInputStream InputStream, String Filename, JiBDB db, JiBDebugDB ddb)
      throws Exception
    {
        Disassembler dis;
        
        try 
        {
            if (InfoMessages) System.out.println("Adding file: " + Filename);
   
            dis = new Disassembler(InputStream);
            // The static JiBVersion is set again for each class; getJiBletImage later reads this
            // static value, not the jibversion field, to pick the header layout.
            JiBVersion.setJiBVersion(jibversion);
            dis.setJiBVersion(jibversion);
            dis.setFileName(Filename);
            dis.debugMessages = DebugMessages;
            dis.disassemble();
            dis.doJavaCardVerify();

            // Closing this stream also closes whatever it wraps, which is why AddZipFile passes a
            // copy of the entry bytes rather than the archive stream.
            InputStream.close();
            
            try
            {
               dis.AddClassToDB(db);
               dis.AddClassToDebugDB(ddb);
            }
            catch (JiBDBException f)
            {
               System.out.println("Could not Add class " + dis.ClassNameString+ " JiBDB Error: "+ f);

               throw(new JiBDBException("Could not Add class " + dis.ClassNameString+ " JiBDB Error: "+ f));
            }

            // Appended only after both database registrations have succeeded.
            Classes.addElement(dis);
        }
        catch (IOException f)
        {
            System.out.println("Could not open: "+Filename);
            System.out.println(f);

            throw(new BuildJiBletException("Could not open: "+ Filename));
        }
    }

    /**
     * Reads each non-directory entry whose name ends in .class and registers it under its path
     * inside the archive. Other entries are skipped with a message. Any I/O failure ends the build
     * with a JiBDBException.
     */
    private void AddZipFile(String FileName, JiBDB db, JiBDebugDB ddb)
       throws Exception
    {
        int len;
        ZipInputStream ZipStream;
        FileInputStream FileStream;
        ZipEntry ze;
        String zname;
        byte[] tmpBuffer = new byte[256];        
        ByteArrayOutputStream byteOut;
        ByteArrayInputStream byteIn;
        
        if (InfoMessages) System.out.println("Adding Zip file: " + FileName);
        
        try
        {
            FileStream = new FileInputStream(FileName);
            ZipStream  = new ZipInputStream(FileStream);
            ze = ZipStream.getNextEntry();
            
            while (ze != null)
            {   
                if (!ze.isDirectory())
                {
                     zname = ze.getName();
                     if (zname.endsWith(".class"))
                     {   
                         if (InfoMessages) System.out.println("Adding Zip entry: " + zname);
                         
                         // The entry is buffered in memory so that AddFileFromStream can close its
                         // stream without closing the archive, which still has entries to read.
                         byteOut  = new ByteArrayOutputStream();
                         
                         // ZipInputStream.read returns -1 at the end of the current entry, not the
                         // archive, so this loop copies exactly one entry in 256-byte chunks.
                         while ((len = ZipStream.read(tmpBuffer)) != -1)
                         {
                             byteOut.write(tmpBuffer, 0, len);
                         }
                         
                         byteIn     = new ByteArrayInputStream(byteOut.toByteArray());
                         
                         AddFileFromStream(new DataInputStream(byteIn), zname, db, ddb);
                     }
                     else
                     {
                        System.out.println("Skipping non-class file: " + zname);
                     }
                }    
                
                // closeEntry skips any unread data so getNextEntry starts at the next header;
                // getNextEntry returns null after the last entry, which ends the loop.
                ZipStream.closeEntry();
                ze = ZipStream.getNextEntry();
               
            }
            FileStream.close();
        }
        catch (IOException f)
        {
            System.out.println("Could not open zip Stream file: "+FileName);
            System.out.println(f);
                    
            throw(new JiBDBException("Could not open: "+ FileName));
        }            
        
    }
   
    /**
     * Picks the first non-abstract class that isApplet accepts, limited to appletclassname when -a
     * was given. It retags that class in the database with APPLET_STARTTAG and swaps it to index 0
     * of Classes. It returns false when no class qualifies, and the callers turn that into a build
     * error.
     */
    private boolean FindApplet(JiBDB db)
    {
       Hashtable hash;
       Disassembler dis;
       Disassembler tmp;

       // Maps each loaded class name to its superclass name; this map is the argument isApplet
       // receives.
       hash = new Hashtable();
       
       for (int i=0; i<Classes.size(); i++)
       {
           dis = (Disassembler) Classes.elementAt(i);

           hash.put(dis.getClassName(), dis.getSuperClassName());
       }
       
       for (int i =0; i<Classes.size(); i++)
       {
           dis = (Disassembler) Classes.elementAt(i);

           // A class whose name does not match is set to null so the test below skips it.
           if (appletclassname != null)
           {
               if (!dis.getClassName().equals(appletclassname))
               {
                   dis = null;
               }
           }
           
           if ( (dis!=null) && (!dis.isAbstract) )
           {
               if (dis.isApplet(hash))
               {
                   db.swapClassTag(dis.getClassName(), APPLET_STARTTAG);
                      
                   // Swap the applet with the first class in the list.
   		          tmp  = (Disassembler) Classes.elementAt(0);
   		          
   		          // Trace with Classes [A, B, C] and the applet C at i = 2: removing index 0 and
   		          // inserting C gives [C, B, C], then removing index 2 and inserting A gives [C,
   		          // B, A]. When i is 0, dis and tmp are the same object and the list ends up
   		          // unchanged.
   		          Classes.removeElementAt(0);
   		          Classes.insertElementAt(dis, 0);
                   
                   Classes.removeElementAt(i);
                   Classes.insertElementAt(tmp, i);
                   
                   // getJiBletImage reads the entry offsets from the class at this index and
                   // writes that class first.
                   AppletIndex = 0;

                   return (true);
               }
           }
       }
       
       return (false);
    }   


    /**
     * Works like FindApplet, but the first class whose isApplication is true wins, with no name
     * filter or abstract check, and it is tagged with APPLICATION_STARTTAG.
     */
    private boolean FindApplication(JiBDB db)
    {
       Disassembler dis;
       Disassembler tmp;

       for (int i =0; i<Classes.size(); i++)
       {
           dis = (Disassembler) Classes.elementAt(i);

           if (dis.isApplication())
           {
                db.swapClassTag(dis.getClassName(), APPLICATION_STARTTAG);
                           
                // Swap the application with the first class in the list.
   		        tmp  = (Disassembler) Classes.elementAt(0);
   		          
   		        Classes.removeElementAt(0);
   		        Classes.insertElementAt(dis, 0);
                   
                Classes.removeElementAt(i);
                Classes.insertElementAt(tmp, i);
                   
                AppletIndex = 0;

                return (true);
           }
       }
       
       return (false);
    }   

    /**
     * Collects paths depth-first into Files: each subdirectory is fully walked before this
     * directory's own entries are added. Any entry whose name contains ".class" anywhere is added,
     * so both "A.class" and "A.class.bak" match.
     */
    private Vector Recurse(String Directory, Vector Files)
       throws Exception
    {
       File d;
       File f;
       String s[];
       String dirname;
       
       d = new File(Directory);
       
       s = d.list();
       // list returns bare names, so each one is joined to this absolute path with the platform
       // separator.
       dirname = d.getAbsolutePath() + File.separatorChar;

       // recurse into subdirs
       for (int k=0; k<s.length; k++)
       {
          f = new File(dirname+s[k]);          
          if (f.isDirectory())
          {
              System.out.println("directory: " + f.getAbsolutePath());
              
              Files = Recurse(dirname + s[k], Files);
          }
       }
       
       // add files if they match
       for (int j=0; j<s.length; j++)
       {
           if (s[j].indexOf(".class") >-1)
           {
               Files.addElement(dirname + s[j]);
           }
       } 
       
       return(Files);
    }
          
    /**
     * The whole image is built in memory before the output file is opened, so a failure during the
     * build leaves any existing output file untouched.
     */
    private void WriteJiBlet(String OutputFile, JiBDB db)
       throws Exception
    {
        byte[] imgbytes;
        File   fp;
        FileOutputStream fout;

        imgbytes = getJiBletImage(db);
         
        try
        {
            fp   = new File(OutputFile);
            fout = new FileOutputStream(fp);
            fout.write(imgbytes);
            fout.close();
        }
        catch (IOException f)
        {
            System.out.println(f);
            f.printStackTrace();
            
            throw(new BuildJiBletException("Fatal I/O Error in WriteJiBlet()"));
        }
    }

    /**
     * Runs the full command-line build: load the database, choose the mode, add every input and
     * find the start class. Only then does it save the debug database, the updated database and
     * the image file, in that order. Any failure before a start class is found throws before any
     * file is written.
     */
    public void doBuild(String[] inputName, String outputName, 
                        String jibdbName, String newdbName, String jibjavadebug)
    throws Exception
    {
        Classes = new Vector();
        JiBDB db;
        JiBDebugDB ddb;
        
        db  = new JiBDB();
        ddb = new JiBDebugDB();

        
        // Stops before loading when the updated database would be saved under the input database's
        // name; a null newdbName never matches.
        if (jibdbName.equals(newdbName))
        {
            System.out.println("Input .jibdb file and output .jibdb file have the same name!");
            throw(new BuildJiBletException("Input .jibdb file and output .jibdb file have the same name!"));
        }

        db.LoadDB(jibdbName);
        // Version "8000" selects Widget mode, "0003" selects 32, and every other version string
        // falls back to 33.
        if (db.GetVersion().equals("8000"))
        {
            jibversion = "Widget";
        }
        else if (db.GetVersion().equals("0003"))
        {
            jibversion = "32";
        }
        else
            jibversion = "33";
            
        if (InfoMessages) System.out.println("Building for JiB " + jibversion );
        
        // The start tag is applied before any class is added, using the same "8000" test as the
        // mode choice.
        if (db.GetVersion().equals("8000"))
              db.changeTag( APPLICATION_STARTTAG );
        else
              db.changeTag( APPLET_STARTTAG );
        
        // Inputs are added in argument order, and apart from the start class that order is the
        // class order in the image.
        for (int i=0; i<inputName.length; i++)
             AddFile(inputName[i], db, ddb);
             
        if (jibversion.equals("Widget"))
        {
            if (FindApplication( db )==false)
            {
                System.out.println("No Application found.");
                throw(new BuildJiBletException("Error: No Application found."));
            }
            else
            {
                if (jibjavadebug !=null)
                    ddb.SaveDB(jibjavadebug);
            
                if (newdbName != null)
                    db.SaveDB(newdbName);
        
                WriteJiBlet(outputName, db);
            }
        }
        else
        {
              if (FindApplet( db ) == false)
              {
                  System.out.println("No Applet found.");
                  throw(new BuildJiBletException("Error: No Applet found."));
              }
              else
              {
                  if (jibjavadebug !=null)
                      ddb.SaveDB(jibjavadebug);
              
                  if (newdbName != null)
                      db.SaveDB(newdbName);
          
                  WriteJiBlet(outputName, db);
              }
       }
            
        return;
    }

    /**
     * Runs the same pipeline as doBuild but without the same-name check or any file output: it
     * returns the image bytes and never saves either database.
     */
    public byte[] doBuildImage(String[] inputName, String jibdbName, String String_for_debug)
    throws Exception
    {
       Classes = new Vector();
       JiBDB db;
       JiBDebugDB ddb;

       db  = new JiBDB();
       ddb = new JiBDebugDB();

       db.LoadDB(jibdbName);
       System.out.println("version "+db.GetVersion());
       if (db.GetVersion().equals("8000"))
       {
           jibversion = "Widget";
       }
       else if (db.GetVersion().equals("0003"))
       {
           jibversion = "32";
       }
       else
           jibversion = "33";
        
       if (InfoMessages) System.out.println("Building for JiB " + jibversion +" or greater" );
       
       if (db.GetVersion().equals("8000"))
              db.changeTag( APPLICATION_STARTTAG );
       else
              db.changeTag( APPLET_STARTTAG );
       
       
       for (int i=0; i<inputName.length; i++)
       {
             AddFile(inputName[i], db, ddb);
       }
       if (jibversion.equals("Widget"))
       {
            if (FindApplication( db )==false)
            {
                System.out.println("No Application found.");
                throw(new BuildJiBletException("Error: No Application found."));
            }
            else
            {
                 return (getJiBletImage(db));
            }
       }
       else
       {
          if (FindApplet ( db )==false)
          {
              System.out.println("No Applet found.");
              throw(new BuildJiBletException("Error: No Applet found."));
          }
          else
          {
              return (getJiBletImage(db));
          }
       }
   }
   /**
    * Turns Classes into the final image; Classes must already hold the start class at AppletIndex.
    * The body is written as the database version bytes, the start class's entry offsets, a class
    * count, one offset per class, and then the class bodies. The result is wrapped in a 4-byte
    * length header with a signature block after it.
    */
   public byte[] getJiBletImage(JiBDB db)
       throws BuildJiBletException, JiBDBException, DisassemblerException
   {
      byte[] buffer;
      int i;
      
      Disassembler dis;
      DataOutputStream out;
      ByteArrayOutputStream outs;

      int count;
      int offset;
      int headerbytes;
      
      count  = Classes.size();
      offset = 0;
      headerbytes = 0;
       
      try
      {
          outs = new ByteArrayOutputStream();
          out  = new DataOutputStream(outs);
          
          if (DebugMessages)
          {
             db.DumpDB( new PrintWriter(System.out, true) );
              
             // compareTo is lexicographic: "33" and "Widget" both compare greater than "32", so
             // only mode 32 skips the modified bytecode listing.
             if (jibversion.compareTo("32") > 0 || jibversion.equals("Widget") )
             {
                 CodeAttribute.showModifiedByteCodes();               
             }
          }
         
          // Every class is modified before anything is written, so the offset table below uses
          // each class's length after modification.
          for (i=0; i<Classes.size(); i++)
          {
               dis = (Disassembler) Classes.elementAt(i);

               if (DebugMessages && printDisassembly)
                   dis.output();
              
               dis.doAllModifications( db );
	           if (DebugMessages)
               {
                    dis.printMethodDispatchTable();
               }
               if (DebugMessages)
               {
                    dis.printInterfaceTable();
               }
               if (DebugMessages)
               {
                    dis.printInterfaceArray();
               }
               if (DebugMessages)
               {
                    dis.printStringBlock();
               }
          }
          if (InfoMessages)
          {
             System.out.print("Using ROM API Version: ");
             System.out.println( db.GetVersion());
          }
          // The database version bytes come first, ahead of every other header field.
          out.write(db.Version);
   
          if (InfoMessages)
             System.out.println("Writing Applet Entry points");                          
   
          // Write applet entry points to the output stream
          dis = (Disassembler) Classes.elementAt(AppletIndex);
          
          // Only the start class supplies entry offsets, which is why a find method must have run
          // first.
          dis.writeAppletOffsets(out);
          if (InfoMessages)
              System.out.println("Writing Class Offsets");
          
          // Write class offsets.
          if (JiBVersion.getJiBVersion().equals("Widget"))
          {
              // Widget images store the class count as a 2-byte big-endian value.
              out.writeShort(Classes.size());
              headerbytes += 2;
          }
          else
          {
      	      // Other modes write one byte holding twice the class count, the size of the 2-byte
      	      // offset table. write keeps only the low 8 bits, so 3 classes give 6 and 128 classes
      	      // give 0.
      	      out.write(Classes.size() * 2); //1 byte
      	      headerbytes++;
          }
      	    
          // Each offset is the running total, over the classes before it, of 2 plus the modified
          // length plus the info block length. With two classes of 100 and 50 such bytes, the
          // offsets are 0 and 102.
          for (i=0; i<Classes.size(); i++)
          {
             if (JiBVersion.getJiBVersion().equals("Widget"))
             {
                // Widget offsets are 3 bytes, most significant first, so they hold values below
                // 2^24; the running offset still grows by 2 per class.
                out.write( (offset>>16) & 0x000000ff); //1 byte
                out.write( (offset>>8) & 0x000000ff);  //1 byte
                out.write( (offset) & 0x000000ff);     //1 byte
                offset += 2;
             }
             else
             {
                // writeShort keeps the low 16 bits of the offset, big-endian.
                out.writeShort (offset);
                offset += 2; //2 bytes per
             }
      	    
             dis = (Disassembler) Classes.elementAt(i);
             offset +=  dis.getModifiedLength() + dis.getInfoBlockLength();
          }
   
      	
          // count starts as the size of the count field plus the offset table. The version and
          // entry-offset bytes are left out, so the header total printed later is the buffer
          // length minus count.
          if (JiBVersion.getJiBVersion().equals("Widget"))
              count = headerbytes + (3*Classes.size());
          else
              count = headerbytes + (2*Classes.size());

          // Write the applet first, then the remaining classes.
      	    
          dis = (Disassembler) Classes.elementAt(AppletIndex);
          if (InfoMessages) System.out.println("Writing Applet: " + dis.getClassName());
          // The start class is written first wherever it sits in Classes, and the loop below skips
          // AppletIndex so it is not written twice.
          count    += dis.writeNewClass(out, db);
      	    
          for (i=0; i< Classes.size(); i++)
          {
             if (i!=AppletIndex)
             {
                 dis = (Disassembler) Classes.elementAt(i);
                 if (InfoMessages) System.out.println("Writing: " + dis.getClassName());
                 count    += dis.writeNewClass(out, db);
             }
          }
      }
      catch (IOException f)
      {
          System.out.println(f);
          f.printStackTrace();
         
          throw(new BuildJiBletException("Error: IOException caught!"));
      }
       
      buffer = outs.toByteArray();
       
      if (InfoMessages)
      {
          System.out.println("Class bytes written: "+count);
          System.out.println("Header bytes written: "+(buffer.length - count));
          System.out.println("Applet length read: "+buffer.length);
      }
       
       byte[] sig;
       
       if (signedapplet)
       {
          try
          {
             try
             {
                if (OneWirePort == null)
                {
                   if (InfoMessages)
                       System.out.println("Using Parallel Port");
                }
                else
                {
                   if (InfoMessages)
                   {
                      System.out.print("Using Port Type: "+OneWirePortType);
                      System.out.println(" on port "+OneWirePort);
                   }
                }
             }
             catch( NoClassDefFoundError f )
             {
                System.out.println("Fatal Error: Probably Missing com/iButton/DallasPrimary heirarchy");
                System.out.println("             Also, check for native dynamic library. (iButtonAccess.DLL)");
                f.printStackTrace();
                throw(new BuildJiBletException("Fatal Error in WriteJiBlet()"));
             }
             if (MeSigningROMID == null)
             {
                 if (InfoMessages)
                     System.out.println("Not using Me Signing");
                 sig = new byte[128];
             }
             else
             {
                 if (InfoMessages)
                 {
                     System.out.print("Using Me Signing with ID: ");
                     // The loop reads exactly 8 bytes, which setMeSigningROMID always allocates.
                     // Values below 16 get a leading zero so each byte prints as two hex digits.
                     for (i=0; i<8; i++)
                     {
                         if ((MeSigningROMID[i]&0xff) < 16)
                             System.out.print("0");
                             
                         System.out.print(Integer.toHexString(MeSigningROMID[i]&0xff)+" ");
                     }
                 System.out.println();
                 }
                
                 sig = new byte[128];
             }
          
             if (InfoMessages)
                 System.out.println("Signature length: "+sig.length);
          }
          catch (Exception f)
          {
             if (InfoMessages)
             {
                System.out.println("DallasSA Exception: "+f);
                System.out.println("Zero signature appended");
             }
             sig = new byte[128];
             if (InfoMessages)
                System.out.println("Zero Signature length: "+sig.length);
          }
       }
       else 
       {
           // Without signing, mode 32 still appends a 128-byte zero block and other modes append
           // none, so the signature length field is 128 or 0.
           if ( jibversion.equals("32") )
           {
               sig = new byte[128];
               if (InfoMessages)
                  System.out.println("Zero Signature length: "+sig.length);
           }
           else
           {
               sig = new byte[0];
               if (InfoMessages)
                  System.out.println("Zero Signature length: "+sig.length);
           }
       }
              
       // Two big-endian 16-bit fields come before the body: the class byte count, then the
       // signature length. For example, count 300 with a 128-byte signature gives 01 2C 00 80.
       // Only the low 16 bits of count are stored.
       byte[] Buffer = new byte[buffer.length+4+
                                    sig.length];
       // 2 bytes class length, 2 bytes signature length
       Buffer[0] = (byte)((count >>8) &0xff);
       Buffer[1] = (byte)(count&0xff);
       
       Buffer[2] = (byte)((sig.length >>8)&0x00ff);
       Buffer[3] = (byte)(sig.length&0x00ff);
       
       System.arraycopy( buffer,  0, Buffer,  4, buffer.length );
       System.arraycopy( sig,    0, Buffer,  4+buffer.length, sig.length);
       
       return(Buffer);
   }
   

    
   /**
    * Parses options with GetOpt, requires at least one -f plus -o and -d, defaults the JavaCard
    * version to 2.0 and runs doBuild. Every exception is printed and not rethrown, so the method
    * returns normally even after a failed build.
    */
   public static void main(String[] args)
   { 
        String OutputName = null;
        String JiBDBName = null;
        String String_for_debug = null;
        String jcardversion = null;
        String newdbName = null;
        
        // A local flag, passed to the instance through setSignedApplet after parsing.
        boolean signedapplet = false;
                
        BuildJiBlet mb;
        Vector inputFiles = new Vector();
       
        
        System.out.println("BuildJiBlet (BA)");
        System.out.println("Version " + BuildJiBletVersion);
        System.out.println("built on or around " + BuildJiBletDate);

        System.out.println(Disassembler.Version + ", " + Disassembler.Date);       
        System.out.println(BuildJiBletCopyright);
      
        try
        {
            mb = new BuildJiBlet();

            int c;
            mb.InfoMessages = true;
            
            // Letters followed by a colon take an argument; -s and -v are plain flags.
            GetOpt go = new GetOpt(args, "f:o:c:d:svr:p:t:b:j:a:");
       
            while ((c = go.getopt()) != -1)
            {
               switch (c)
               {
                  // -f may be repeated; each argument is queued and processed later in the order
                  // given.
                  case 'f':
                  {
                     if (go.optArgGet() != null)
                         inputFiles.addElement(go.optArgGet());
                     else
                         System.out.println("Null filename ignored");
                     
                     break;
                  }
                     
                  case 'j':
                  {
                     newdbName = go.optArgGet();
                     break;
                  }
                  case 'a':
                  {
                      mb.appletclassname = go.optArgGet();
                      break;
                  }
                  case 'd':
                  {
                     JiBDBName = go.optArgGet();
                     break;
                  }

                  case 'o':
                  {
                     OutputName = go.optArgGet();
                     break;
                  }
                  
                  // -b names the file that doBuild saves the debug database to, while -j names the
                  // file for the updated database.
                  case 'b':
                  {
                     String_for_debug = go.optArgGet();
                     break;
                  }
                          
                  case 'c':
                  {
                     jcardversion = go.optArgGet();
                     break;
                  } 
                  
                  case 'v':
                  {
                     mb.printDisassembly = true;
                     mb.DebugMessages = true;
                     break;
                  }
                  
                  case 's':
                  {
                     signedapplet = true;
                     break;
                  }
                  
                  case 'r':
                  {
                     mb.setMeSigningROMID(go.optArgGet());
                     break;
                  }
                  
                  case 'p':
                  {
                     mb.setOneWirePort(go.optArgGet());
                     break;
                  }
               }
            }
    
            // A missing input, output or database name prints the usage text and exits with status
            // 0 without building.
            if ( (inputFiles.size() == 0) || 
                 (OutputName == null)        || 
                 (JiBDBName == null) )
            {
               System.out.println("USAGE: BuildJiBlet -f <classfile/directory> -o <outfile> -d <JiBDB>");
               
               System.out.println("Other options");
               System.out.println("-a <main applet class>");
               System.out.println("-v (verbose output)");
               System.out.println("-b <debugging file>");
               System.out.println("-j <jibdb debug file>");
               System.out.println("-c <JavaCard Revision>");
               System.out.println("-s (sign the applet)");
               System.out.println("-r <romid> (for me signing)");
               System.out.println("-p <port>");
               System.out.println("-t <port type>");

               System.exit(0);
            }
      
            if (jcardversion ==null)
            {
               jcardversion = "2.0";
               System.out.println("JavaCard Version defaulting to 2.0");
            }
            else
               System.out.println("JavaCard Version set to "+ jcardversion);
               
            mb.setJavaCardVersion(jcardversion);
            mb.setSignedApplet(signedapplet);
            
            // doBuild takes a String array, so the Vector is copied into one.
            String[] input = new String[inputFiles.size()];
            
            
            inputFiles.copyInto(input);

            mb.doBuild(input, OutputName, JiBDBName, newdbName, String_for_debug);
         
         }
         catch (Exception f)
         {
            System.out.println("Uncaught exception: "+ f);
            f.printStackTrace();
         }
    }
    
   public void setDebugMessages(boolean messages)
   {
      DebugMessages = messages;
   }

   public void setInfoMessages(boolean messages)
   {
      InfoMessages = messages;
   }

   public void setJavaCardVersion(String Version)
   {
      javacardversion = new String(Version);
   }
   
   public void setSignedApplet(boolean s)
   {
      signedapplet = s;
   }
   
   /** Parses a 16 hex digit ROM ID into 8 bytes; other lengths are ignored. */
   public void setMeSigningROMID(String rid)
   {
      String tmpstr;

      if (rid.length() != 16)
          return;
       
      MeSigningROMID = new byte[8];
      
      for (int i=0; i<8; i++)
      {
          tmpstr = rid.substring(i*2, i*2+2);
          // Each pair of hex digits becomes one byte, so "0123456789ABCDEF" yields 01 23 45 67 89
          // AB CD EF, and values above 7F become negative bytes. A non-hex pair makes parseInt
          // throw NumberFormatException after the array exists, leaving it partly filled.
          MeSigningROMID[i] = (byte) Integer.parseInt(tmpstr.toUpperCase(), 16);
      }
       
   }
         
   public void setOneWirePort(String portname)
   {
      OneWirePort = new String(portname);
   }
   
}
