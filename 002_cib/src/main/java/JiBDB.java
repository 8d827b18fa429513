import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.StringTokenizer;
import java.util.Vector;

public class JiBDB {

	//Database internal version
	byte Version[];
	//keep track of the next tag to assign
	int					NextClassTag;

	//The vectors that contain the information
	Vector				Classes;

	//Keep track of next tag to assign
	int					NextNativeMethodTag;

	//Native methods data
	Vector				NativeMethods;

	//Keep track of next tag to assign
	int					NextInterfaceMethodTag;
	
	//Interfaces to Methods for callback
        Vector                          InterfaceMethods;

	//Classes that implement interfaces
        Vector                          InterfaceClasses;

        //Database file version string
        static final String DBVersionString = "JiB ROM API Name Database Version";
	//Field separator string
	static final String DBSeparator = ":";
	//Null field string
	static final String DBNullField = "__";
	//Delimiter string
	static final String DBHashDelimiter = "----------------------------";

	//Constructors
	public JiBDB() {
	  // Two bytes, high byte first, as SetVersion fills them. A new database reports version
	  // "0000".
	  Version = new byte[2];
	  NextClassTag = 0;
	  Classes = new Vector();
	  NextNativeMethodTag = 0;
	  NativeMethods = new Vector();
	  NextInterfaceMethodTag = 0;
          InterfaceMethods = new Vector();
          InterfaceClasses = new Vector();

	}

	public JiBDB(int initialTag) {
	  Version = new byte[2];
	  // Class tags start at initialTag. Native and interface-method tags still start at 0.
	  NextClassTag = initialTag;
	  Classes = new Vector();
	  NextNativeMethodTag = 0;
	  NativeMethods = new Vector();
          NextInterfaceMethodTag = 0;
          InterfaceMethods = new Vector();
          InterfaceClasses = new Vector();

	}

	public JiBDB(String fileName) throws JiBDBException {
	  Version = new byte[2];
	  NextClassTag = 0;
	  Classes = new Vector();
	  NextNativeMethodTag = 0;
	  NativeMethods = new Vector();
          NextInterfaceMethodTag = 0;
          InterfaceMethods = new Vector();
          InterfaceClasses = new Vector();
	  LoadDB(fileName);

	}

	//Add a class to the database

	public DBClassItem AddClass(String className, String superClassName) throws JiBDBException {

		// A duplicate name throws and consumes no tag.
		if(classExists(className) == false) {
		  DBClassItem temp = new DBClassItem(className, superClassName, NextClassTag);

		  Classes.addElement(temp);
		  // The tag advances only after a successful add, so tags stay consecutive from the
		  // starting value unless changeTag or LoadDB moves it.
		  NextClassTag++;
		  return temp;
		}

		throw new JiBDBException("Attempted addition of duplicate class \""+className+"\"");

	}

	//Add the hash information to the database file

	private void AddHash(String fileName) throws IOException {
	  DBHash		Hash = new DBHash();
	  byte			tempbytes[];

	  try {
	    InputStreamReader in = new FileReader(fileName);
	    LineNumberReader lin = new LineNumberReader(in);

	    //Loop through the whole file, calculating a hash of the data
	    String tempstring = lin.readLine();
	    while(tempstring != null) {
	      // Each line is hashed as UTF-8 without its line terminator, so only the text counts.
	      // This must match VerifyHash byte for byte.
	      tempbytes = tempstring.getBytes("UTF8");
	      for(int i = 0; i < tempbytes.length; i++)
	        Hash.hashByte(tempbytes[i]);
	      tempstring = lin.readLine();
	    }
	    in.close();

	    //Re-open the file for appending
	    OutputStreamWriter out = new FileWriter(fileName, true);
	    PrintWriter pw = new PrintWriter(out, true);

	    // The file holds only the dump at this point, so the hashed lines are exactly those
	    // VerifyHash reads before the delimiter.
	    pw.println(DBHashDelimiter);
	    pw.println(Hash.getHash());

	    out.close();

	  } catch (IOException e) {
	    System.out.println(e.toString());
	    throw e;
	  }
	}

	//Add an interface to the database

	public void AddInterfaceClass(String interfaceName,String internalName) {
		// Interface classes always get tag 0.
		DBItem item = new DBItem(interfaceName,internalName,0);
		InterfaceClasses.addElement(item);
	}

	//Add an interface method  to the database

	public void AddInterfaceMethod(String interfaceName,String methodName,String methodDescriptor) {
		// There is no duplicate check, so every call takes a new tag.
		DBItem item = new DBItem(interfaceName,methodName,methodDescriptor,NextInterfaceMethodTag);
		InterfaceMethods.addElement(item);
		NextInterfaceMethodTag++;
	}

	//Add a native method to the database

	public void AddNativeMethod(String nativeMethodName, String Name2) {

	  // A repeated name is ignored without consuming a tag, and the second name passed with it is
	  // discarded.
	  for(int i = 0; i < NativeMethods.size(); i++) {
	    if(nativeMethodName.equals(((DBItem)NativeMethods.elementAt(i)).Name) == true)
	      return;
	  }

	  DBItem item = new DBItem(nativeMethodName, Name2, NextNativeMethodTag);
	  NativeMethods.addElement(item);
	  NextNativeMethodTag++;

	}

        /* Dump the database to a print stream */
	public void DumpDB(PrintWriter pw) {

	  // LoadDB matches section headers exactly, and data lines begin with a space. Each class
	  // writes all four member sections, even when empty, and they must come after its Class line.
	  pw.println(DBVersionString+DBSeparator+GetVersion());

	  //Native methods first

	  pw.println("NativeMethods");
	  for(int i = 0; i < NativeMethods.size(); i++) {
	    DBItem item = (DBItem)NativeMethods.elementAt(i);
	    pw.println(" "+item.Name+DBSeparator+item.Name2+DBSeparator+toHexString(item.Tag));
	  }
	  pw.println("InterfaceMethods");
	  for(int i = 0; i < InterfaceMethods.size(); i++) {
	    DBItem item = (DBItem)InterfaceMethods.elementAt(i);
	    pw.println(" "+item.Name+DBSeparator+item.Name2+DBSeparator+item.Name3+DBSeparator+toHexString(item.Tag));
	  }
	  pw.println("InterfaceClasses");
	  for(int i = 0; i < InterfaceClasses.size(); i++) {
	    DBItem item = (DBItem)InterfaceClasses.elementAt(i);
	    pw.println(" "+item.Name+DBSeparator+item.Name2+DBSeparator+toHexString(item.Tag));
	  }
	  for(int i = 0; i < Classes.size(); i++) {
	    DBClassItem item = (DBClassItem)Classes.elementAt(i);
	    pw.println("Class");
	    pw.println(" "+item.Name+DBSeparator+item.SuperClass+DBSeparator+toHexString(item.Tag));
	    pw.println("InstanceFields");
	    for(int j = 0; j < item.InstanceFields.size(); j++) {
	      DBItem subItem = (DBItem)item.InstanceFields.elementAt(j);
	      pw.println(" "+subItem.Name+DBSeparator+subItem.Name2+DBSeparator+
	                              toHexString(subItem.Tag));
	    }
	    pw.println("StaticFields");
	    for(int j = 0; j < item.StaticFields.size(); j++) {
	      DBItem subItem = (DBItem)item.StaticFields.elementAt(j);
	      pw.println(" "+subItem.Name+DBSeparator+subItem.Name2+DBSeparator+
	                               toHexString(subItem.Tag));
	    }
	    pw.println("Methods");
	    for(int j = 0; j < item.Methods.size(); j++) {
	      DBMethodItem subItem = (DBMethodItem)item.Methods.elementAt(j);
	      pw.println(" "+subItem.Name+DBSeparator+subItem.Name2+DBSeparator+toHexString(subItem.Tag));
	    }
	    pw.println("Interfaces");
	    for(int j = 0; j < item.Interfaces.size(); j++) {
	      DBItem subItem = (DBItem)item.Interfaces.elementAt(j);
	      pw.println(" "+subItem.Name+DBSeparator+subItem.Name2+DBSeparator+toHexString(subItem.Tag));
	    }
	  }
	}

	public String GetVersion() {
	  String Vers = "";

          // Each byte is masked to 0..255 and padded to two hex digits, so {0x01, 0x2a} gives
          // "012a", the form SetVersion reads back.
          if((Version[0] & 0xff) < 16)
 	    Vers = Vers+"0";
          Vers = Vers+Integer.toHexString(Version[0] & 0xff);

	  if((Version[1] & 0xff) < 16)
	    Vers = Vers+"0";
        
	  Vers = Vers+Integer.toHexString(Version[1] & 0xff);

	  return Vers;
        }

	//Load the database from a file

	public void LoadDB(String fileName) throws JiBDBException {
	  String tempstring = "";
	  DBClassItem currentClass = null;

	  int readState = 0;
	  final int ReadingHunks = 1;
	  final int ReadingClasses = 2;
	  final int ReadingMethods = 3;
	  final int ReadingInstanceFields = 4;
	  final int ReadingStaticFields = 5;
	  final int ReadingInterfaces = 6;
	  final int ReadingInterfaceMethods = 7;
	  final int ReadingInterfaceClasses = 8;

	  try {
	    // The file is read twice: once to check the hash, then again to parse it.
	    if(VerifyHash(fileName) == false) {
	      System.out.println("JiBDB File corrupted: "+fileName);
	      throw new JiBDBException("JiBDB File corrupted: "+fileName);
	    }

	    //This will be a reload, delete the old one
	    Classes = new Vector();
	    NativeMethods = new Vector();
	    InterfaceMethods = new Vector();
	    InterfaceClasses = new Vector();

	    InputStreamReader in = new FileReader(fileName);
	    LineNumberReader lin = new LineNumberReader(in);
  
	    //Begin file parsing section
	    //read the header
	    tempstring = lin.readLine();
	    if(tempstring != null) {
	      // The version string may appear anywhere in the first line. The text after the first ':'
	      // is taken as the hex version.
	      if(tempstring.indexOf(DBVersionString) > -1) {
                StringTokenizer tokens = new StringTokenizer(tempstring, DBSeparator);
		tokens.nextToken();
		SetVersion(tokens.nextToken());
                  
		//now continue until the end of the file
		while((tempstring = lin.readLine()) != null) {
	          if(tempstring.equals("NativeMethods") == true) {
		    readState = ReadingHunks;
	            continue;          
		  }
	          if(tempstring.equals("InterfaceMethods") == true) {
		    readState = ReadingInterfaceMethods;
	            continue;          
		  }
	          if(tempstring.equals("InterfaceClasses") == true) {
		    readState = ReadingInterfaceClasses;
	            continue;          
		  }
		  if(tempstring.equals("Class") == true) {
		    readState = ReadingClasses;
		    continue;
		  }
		  if(tempstring.equals("Methods") == true) {
		    readState = ReadingMethods;
		    continue;
		  }
		  if(tempstring.equals("InstanceFields") == true) {
		    readState = ReadingInstanceFields;
		    continue;
		  }
		  if(tempstring.equals("StaticFields") == true) {
		    readState = ReadingStaticFields;
		    continue;
		  }
		  if(tempstring.equals("Interfaces") == true) {
		    readState = ReadingInterfaces;
		    continue;
		  }
		  // Data lines start with a space. Any other line that is not a section header is skipped.
		  // The state set by the last header decides which list a data line joins.
		  if(tempstring.charAt(0) == ' ') {
                    tempstring = tempstring.trim();
	            // StringTokenizer drops empty tokens. Every field must therefore be non-empty and
	            // contain no ':' for the nextToken calls to line up with the fields DumpDB wrote.
	            StringTokenizer items = new StringTokenizer(tempstring, DBSeparator);
		    switch(readState) {
		      case ReadingHunks:
                        {
                          String String1 = items.nextToken();
                          String String2 = items.nextToken();
			  // Tags are parsed as hex of any width, matching toHexString, which pads only to two
			  // digits.
			  int tag = Integer.parseInt(items.nextToken().toUpperCase(), 16);
			  DBItem tempItem = new DBItem(String1, String2, tag);
		          NativeMethods.addElement(tempItem);
			  // Items added after the load take tags after the loaded ones.
			  NextNativeMethodTag = Math.max(NextNativeMethodTag, tag + 1);

			  break;
			}
		  case ReadingInterfaceMethods:
                        {
                          String String1 = items.nextToken();
                          String String2 = items.nextToken();
			  String String3 = items.nextToken();
			  int tag = Integer.parseInt(items.nextToken().toUpperCase(), 16);
		          DBItem Item = new DBItem(String1, String2, String3, tag);
		          InterfaceMethods.addElement(Item);
			  NextInterfaceMethodTag = Math.max(NextInterfaceMethodTag, tag + 1);

			  break;
			}
		  case ReadingInterfaceClasses:
                        {
                          String String1 = items.nextToken();
                          String String2 = items.nextToken();
			  int tag = Integer.parseInt(items.nextToken().toUpperCase(), 16);
		          DBItem Item = new DBItem(String1, String2, tag);
		          InterfaceClasses.addElement(Item);

			  break;
			}
		      case ReadingClasses:
		        {
			  String String1 = items.nextToken();
			  String String2 = items.nextToken();
			  int tag = Integer.parseInt(items.nextToken().toUpperCase(), 16);
			  //Add the new class
			  currentClass = new DBClassItem(String1, String2, tag);
			  Classes.addElement(currentClass);
			  NextClassTag = Math.max(NextClassTag, tag + 1);
			  break;
			}
		      case ReadingMethods:
		        {

			  // Member sections apply to the class from the most recent Class line, so in the file
			  // they must follow one.
			  currentClass.AddMethod(items.nextToken() ,items.nextToken() ,
				    Integer.parseInt(items.nextToken().toUpperCase(), 16));
			  break;
			}
		      case ReadingInstanceFields:
		        {
			  currentClass.AddInstanceField(items.nextToken() ,items.nextToken() ,
			  Integer.parseInt(items.nextToken().toUpperCase(), 16));
			  break;
			}
		      case ReadingStaticFields:
		        {
			  currentClass.AddStaticField(items.nextToken() ,items.nextToken() ,
			  Integer.parseInt(items.nextToken().toUpperCase(), 16));
			  break;
		        }
		      case ReadingInterfaces:
		        {
                          String String1 = items.nextToken();
                          //Skip the second field
                          items.nextToken();
			  currentClass.AddInterface(String1,
			  Integer.parseInt(items.nextToken().toUpperCase(), 16));
			  break;
			}
		    }
		  }
		  continue;
		}
	      } else {
	        System.out.println("JiBDB File corrupted: "+fileName);
		throw new JiBDBException("JiBDB File corrupted: "+fileName);
	      }
	    } else {
	      System.out.println("JiBDB File corrupted: "+fileName);
	      throw new JiBDBException("JiBDB File corrupted: "+fileName);
	    }
	  } catch (IOException e) {
	      // Any I/O failure here, not only a failed open, including one raised while checking the
	      // hash, is reported with this message.
	      System.out.println("JiBDB file "+fileName+" could not be opened.");
	      throw new JiBDBException("JiBDB file "+fileName+" could not be opened.");
	  }

	}

        /** Save the current database to a file */
	public void SaveDB(String fileName) throws JiBDBException {

	  System.out.println("Saving JiBDB to "+fileName);

	  try {
	    FileWriter out = new FileWriter(fileName);
	    PrintWriter pw = new PrintWriter(out, true);

	    DumpDB(pw);

	    // The dump must be closed before AddHash reopens the file, so every line is on disk when
	    // it is rehashed and the hash appended.
	    pw.close();

	    AddHash(fileName);

	  } catch (IOException e) {
	    System.out.println("JiBDB file "+fileName+" could not be opened.");
	    throw new JiBDBException("JiBDB file "+fileName+" could not be opened.");
	  }

        }

        /* Set the database version */
	public void SetVersion(String Vers) {

	  // The version is parsed as hex and split into high and low bytes: "012a" gives {0x01, 0x2a}.
	  // Bits above 0xffff are dropped.
	  int tempint = Integer.parseInt(Vers.toUpperCase(), 16);
	  Version = new byte[2];
	  Version[0] = (byte)((tempint >> 8) & 0xff);
	  Version[1] = (byte)(tempint & 0xff);

	}

	//Calculate and verify the hash value

	private boolean VerifyHash(String fileName) throws IOException {
      	  boolean more = true;
	  boolean Success = false;
	  byte			tempbytes[];
	  DBHash		Hash = new DBHash();

	  try {
	    InputStreamReader in = new FileReader(fileName);
	    LineNumberReader lin = new LineNumberReader(in);

	    //Loop through the file, calculating a hash of the data
	    String tempstring = lin.readLine();
	    //Now continue until the footer
	    while(more && (tempstring != null)) {
	      // Hashing stops at the delimiter line. The line after it must hold the hash text exactly
	      // as AddHash wrote it.
	      if(tempstring.equals(DBHashDelimiter) == false) {
                tempbytes = tempstring.getBytes("UTF8");
	        for(int i = 0; i < tempbytes.length; i++)
	          Hash.hashByte(tempbytes[i]);
	        tempstring = lin.readLine();
	      } else
	        more = false;
	    }

	    if(tempstring != null) {

	      tempstring = lin.readLine();
	      if(tempstring.equals(Hash.getHash()) == true)
	        Success = true;
	    }

	    in.close();

	  } catch (IOException e) {
	    System.out.println(e.toString());
	    throw e;
	  }

	  return Success;

	}

        /* Calculate the unique "or" of two string arrays */
   
	public String[] appendUnique(String[] shorter, String[] longer) {
	  // Keeps longer in its order and appends the entries of shorter not found in it: shorter
	  // {a,b} with longer {b,c} gives {b,c,a}. Entries repeated within shorter are all kept, since
	  // they are only checked against longer. A null argument returns the other array itself, not
	  // a copy.
	  if (shorter == null) return longer;
	  if (longer == null) return shorter;
	  String[] append = new String[shorter.length];
	  int count=0;
	  for (int i=0;i<shorter.length;i++) {
	    boolean found = false;
	    for (int j=0;j<longer.length && !found;j++) 
	      if (longer[j].equals(shorter[i])) found = true;
	    if (!found) {
	      append[count] = shorter[i];
	      count++;
	    }
	  }

	  String[] result = new String[count+longer.length];
	  for (int i=0;i<longer.length;i++) result[i] = longer[i];
	  for (int i=0;i<count;i++) result[i+longer.length] = append[i];
	  return result;
	}

        /* Calculate the unique "or" of two string-string arrays. */
        /* The shorter should be the one the user wants to add to the longer.*/
   
	public String[][] appendUnique(String[][] shorter, String[][] longer) {
	  if (shorter == null) return longer;
	  if (longer == null) return shorter;
	  String[][] append = new String[shorter.length][2];
	  int count=0;
	  for (int i=0;i<shorter.length;i++) {
	    boolean found = false;
	    for (int j=0;j<longer.length && !found;j++) 
	      if ((longer[j][0].equals(shorter[i][0])) && (longer[j][1].equals(shorter[i][1]))) found = true;
	    if (!found) {
	      append[count][0] = shorter[i][0];
	      append[count][1] = shorter[i][1];
	      count++;
	    }
	  }

	  String[][] result = new String[count+longer.length][2];
	  for (int i=0;i<longer.length;i++) { result[i][0] = longer[i][0]; result[i][1] = longer[i][1];}
	  for (int i=0;i<count;i++) { result[i+longer.length][0] = append[i][0]; result[i+longer.length][1] = append[i][1];}
	  return result;
	}

        /* Return all the interfaces class names that the given class implements */

	public String[] buildInterfaceClassStrings(String className) throws JiBDBException {
	  // java/lang/Object contributes nothing. The result lists the superclass's interfaces first,
	  // then this class's own interfaces and those they extend, each name once. Every interface
	  // must itself be in the class list with a superclass chain ending at java/lang/Object, or
	  // classObject throws.
	  if (className.equals("java/lang/Object")) return new String[0];
	  DBClassItem classItem = classObject(className);
	  String[] classStrings = buildInterfaceClassStrings(classItem.SuperClass);
	  String[] tmp = classItem.interfaceStrings();
	  String[] interfaceStrings;
	  if (tmp != null)
	    interfaceStrings = tmp;
	  else
	    interfaceStrings = new String[0];
	  if (tmp!=null)
	    for (int i=0; i<tmp.length;i++) 
  	      interfaceStrings = this.appendUnique(buildInterfaceClassStrings(tmp[i]),interfaceStrings);

	  tmp = this.appendUnique(interfaceStrings,classStrings);
	  return tmp;
	}

        /* Return all the interfaces method names and class names that the given class implements */

	public String[][] buildInterfaceMethodStrings(String className) throws JiBDBException {
	  // Returns null, not an empty array, for java/lang/Object and whenever nothing is collected.
	  // Each row is {method name and descriptor, interface name}.
	  if (className.equals("java/lang/Object")) return null;
	  DBClassItem classItem = classObject(className);
	  String[][] classStrings = buildInterfaceMethodStrings(classItem.SuperClass);
	  String[] tmp = classItem.interfaceStrings();
	  String[][] interfaceStrings = null;
	  for (int i=0; i<tmp.length;i++)
  	    interfaceStrings = this.appendUnique(interfaceStrings,buildInterfaceMethodStrings(tmp[i]));

	  String[][] ownMethods;
	  // Only a class listed as an interface contributes its own methods, minus <clinit>.
	  if (isInterface(className)) {
	    System.out.println("Adding interface methods for interface: "+className);
	    String[] methodStrings = classItem.methodStrings();
	    methodStrings = removeCLINIT(methodStrings);
	    ownMethods = new String[methodStrings.length][2];
	    for (int i=0;i<ownMethods.length;i++) {
	      ownMethods[i][0] = new String(methodStrings[i]);
	      ownMethods[i][1] = new String(className);
	    }
	  } else
	    ownMethods = null;

	  // Final order: methods of inherited interfaces, then this interface's own, then superclass
	  // rows not already present.
	  ownMethods = this.appendUnique(ownMethods,interfaceStrings);
	  ownMethods = this.appendUnique(classStrings,ownMethods);
	  return ownMethods;
	}

        /* Return string array of methods to use with dispatch generation for
         * a class and its superclass, not its interfaces */

	public String[] buildMethodDispatchStrings(String className) throws JiBDBException {
	  // This is the root, return its own methods
	  if (className.equals("java/lang/Object")) { 
	    DBClassItem classItem = classObject(className);
	    return classItem.methodStrings();
	  }
	  DBClassItem classItem = classObject(className);
	  // The superclass list comes first, and each class only appends names it does not already
	  // contain. So an inherited or overridden method keeps the same index in every subclass.
	  // Example: if Object lists {a,b} and A declares {b,c}, A gets {a,b,c}. The superclass chain
	  // must end at java/lang/Object or this recursion never stops, and an unknown class throws.
	  String[] methodStrings = buildMethodDispatchStrings(classItem.SuperClass);
	  String[] propagateStrings = classItem.methodStrings();
	  // <clinit> is dropped here so it never takes a dispatch index. The root's own list is
	  // returned without this filtering.
	  String[] diff = removeCLINIT(propagateStrings);
 	  String[] tmp= new String[diff.length];
	  int count=0;
	  for (int i=0;i<diff.length;i++) {
	    boolean found = false;
	    for (int j=0;j<methodStrings.length && !found;j++)
	      if (methodStrings[j].equals(diff[i])) found = true;
	    if (!found) {
	      tmp[count] = diff[i];
	      count++;
	    }
	  }
	  String[] result = new String[methodStrings.length+count];
	  System.arraycopy(methodStrings,0,result,0,methodStrings.length);
	  System.arraycopy(tmp,0,result,methodStrings.length,count);

	  return result;
	}

        /* Change the current class tag */

	public void changeTag(int newTag) {
	  System.out.println("Changed tag to "+Integer.toHexString(newTag));
	  // Affects only classes added afterwards. Existing tags stay as they are.
	  NextClassTag = newTag;
	}

        /* Does the class exist? */

	public boolean classExists(String className) {
	  for(int i = 0; i < Classes.size(); i++) {
	    if(((DBClassItem)Classes.elementAt(i)).Name.equals(className) == true)
	      return true;
	  }
	  return false;
	}

         /**
         * Return a class name given the classes list index and not the 
         * class list tag (user must know what they are doing!)
         */

        public String className(int index) {
          // The index is the position in Classes, not the tag. A bad index throws
          // ArrayIndexOutOfBoundsException.
          DBClassItem classItem = ((DBClassItem)Classes.elementAt(index));
          return classItem.Name;
        }

        /* Return a class name from a class number */

        public String classNameFromNumber(int classNumber) throws JiBDBException {
          DBClassItem classItem = classObject(classNumber);
	  return classItem.Name;
        }

        /** Return the class tag for a class name */

	public int classNumberFromName(String classString) throws JiBDBException {
	  DBClassItem classItem = classObject(classString);
	  return classItem.Tag;
	}

        /**
         * Return a classItem object based on the class' tag.
         *
         * Throws a JiBDB exception if the class is not found
         */
        private DBClassItem classObject(int classNumber) throws JiBDBException {
	  DBClassItem classItem = null;
	  for(int i = 0; i < Classes.size(); i++) {
	    classItem = ((DBClassItem)Classes.elementAt(i));
	    if(classItem.Tag == classNumber)
	      return classItem;
	  }
      
	  throw new JiBDBException("Class Object for \""+classNumber+"\" not found");
        }

        /** 
         *  Return a classItem object based on the class' name.
         * Throws a JiBDB exception if the class is not found
         * */

        private DBClassItem classObject(String className) throws JiBDBException {
	  DBClassItem classItem = null;
	  for(int i = 0; i < Classes.size(); i++) {
	    classItem = ((DBClassItem)Classes.elementAt(i));
	    if(classItem.Name.equals(className))
	      return classItem;
	  }
      
	  throw new JiBDBException("Class Object for \""+className+"\" not found");
        }

        /**
         * Return a class tag given the classes list index and not the 
         * class list tag (user must know what they are doing!)
         */

        public int classTag(int index) {
          // The index is the position in Classes, not the tag.
          DBClassItem classItem = ((DBClassItem)Classes.elementAt(index));
          return classItem.Tag;
        }

        /* Return the tag of a class name */

	public int classTag(String className) throws JiBDBException {
	  int tempint = 0;

	  for(int i = 0; i < Classes.size(); i++) {
	    DBClassItem classItem = ((DBClassItem)Classes.elementAt(i));
	    if(classItem.Name.equals(className) == true) {
	      tempint = classItem.Tag;
	      return tempint;
	    }
	  }
      
	  throw new JiBDBException("Class \""+className+"\" not found.");
	}

        /* Return the tag of a class index as a string */
        public String classTagString(int index) {
	  String temps = "";
	  temps = toHexString(((DBClassItem)Classes.elementAt(index)).Tag);
        
	  return temps;
	}

        int getClassesCount() { return Classes.size(); }

        int getNativeMethodsCount() { return NativeMethods.size(); }

        /* Return an instance field number */

	public int instanceFieldTag(int classNumber, String fieldName) throws JiBDBException {
    	  int tempint = 0;

	  DBClassItem classObject = classObject(classNumber);
	  if(classObject == null) {
            System.out.println("Bad lookup in JiBDB");
	    throw new JiBDBException("Instance Field \""+fieldName+"\" not found in JiBDB");
	  } else {
	    tempint = classObject.instanceFieldTag(fieldName);
	    return tempint;
	  }
	}

	public String instanceVarDescriptorFromNumber(int classNumber, int fieldNumber) throws JiBDBException {
	  DBClassItem classObject = classObject(classNumber);
	  return classObject.instanceFieldDescriptorFromNumber(fieldNumber);
	}

        /* Return an instance field name give an instance field number */

	public String instanceVarNameFromNumber(int classNumber, int fieldNumber) throws JiBDBException {
	  DBClassItem classObject = classObject(classNumber);
	  return classObject.instanceFieldNameFromNumber(fieldNumber);
	}

        /* Return an instance field number given the field name */

	public int instanceVarNumberFromName(String className, String fieldName) throws JiBDBException {
    	  DBClassItem classObject = classObject(className);
	  return classObject.instanceFieldTag(fieldName);
	}

        /** 
         * Return the tag of the interface method
         * Throw a JiBDBException if the method is not found
         */

        public int interfaceMethodHash(String interfaceMethod) throws JiBDBException {
          int tempint = 0;

	  for(int i = 0; i < InterfaceMethods.size(); i++) {
            DBItem item = (DBItem)InterfaceMethods.elementAt(i);
	    // The key joins interface name, method name and descriptor with no separator: "a/B", "run"
	    // and "()V" match "a/Brun()V".
	    String methodHash = item.Name + item.Name2 + item.Name3;
            if(methodHash.equals(interfaceMethod)) {
	      tempint = item.Tag;
              return tempint;
            }
          }
	  throw new JiBDBException("Interface Method \""+interfaceMethod+"\" not found.");
	}

        /** 
         * Return the tag of an interface of the given class
         */

        public int interfaceTag(int classNumber, String interfaceName) throws JiBDBException {
    	  int tempint = 0;

	  DBClassItem classObject = classObject(classNumber);
	  if(classObject == null) {
            System.out.println("Bad lookup in JiBDB");
	    throw new JiBDBException("Interface \""+interfaceName+"\" not found in JiBDB");
	  } else {
	    tempint = classObject.interfaceTag(interfaceName);
	    return tempint;
	  }
        }

        /** 
         * Return true if the given class-field tag combination is an instance field of the class
         */

        public boolean isInstanceField(int classNumber, String instanceFieldName) {
          try{
    	    // Any lookup failure, including an unknown class number, yields false.
    	    DBClassItem classObject = classObject(classNumber);
            classObject.instanceFieldTag(instanceFieldName);
	    return true;
          }
          catch (JiBDBException e) {
	    return false;
          }
	}

        /** 
         * Return true if the class is an interface
         */

	public boolean isInterface(String className) {
	  for(int i = 0; i < InterfaceClasses.size(); i++) {
	    if(((DBItem)InterfaceClasses.elementAt(i)).Name.equals(className) == true)
	      return true;
	  }
	  return false;
	}

        /* Return true if the given method name is a native method */

	public boolean isNative(String methodName) {
	  for(int i = 0; i < NativeMethods.size(); i++) {
	    if(((DBItem)NativeMethods.elementAt(i)).Name.equals(methodName) == true)
	      return true;
	  }
	  return false;
	}

        /** 
         * Determine if the class given by index is an internal subclass of throwable 
         * by traversing up the class definition chain looking for java/lang/Throwable
         */
        
        public boolean isThrowable(int index) {
          DBClassItem rec;

          try{
            rec = ((DBClassItem)Classes.elementAt(index));
            // Walks superclass links up to java/lang/Object. A class missing from the database
            // ends the walk with false. java/lang/Throwable itself counts as throwable.
            while (!(rec.Name.equals("java/lang/Object"))) {
              if (rec.Name.equals("java/lang/Throwable")) return true;
              rec = classObject(rec.SuperClass);
            }
	    return false;
          } catch (JiBDBException e) {
            return false;
          }
        }

        /** 
         * Determine if the class given by name is an internal subclass of throwable 
         */

        public boolean isThrowable(String className) {
          DBClassItem rec;

          try{
            rec = classObject(className);
            // Same walk as the index form, starting from a name. An unknown name gives false.
            while (!(rec.Name.equals("java/lang/Object"))) {
              if (rec.Name.equals("java/lang/Throwable")) return true;
              rec = classObject(rec.SuperClass);
            }
	    return false;
          } catch (JiBDBException e) {
            return false;
          }
        }

        /* 
         * Calculate the unique "or" of two interfaceMethodStrings 
         * shorter should be the array the user wants added to longer.
         * If they have the same interface signature, replace longer with shorter.
         */
    
	public String[][] mergeAndAppend(String[][] shorter, String[][] longer) {
	  // Unlike appendUnique, rows match on column 0 alone. A match overwrites that row of longer
	  // in place, so the caller's array changes too.
	  if (shorter == null) return longer;
	  if (longer == null) return shorter;
	  String[][] append = new String[shorter.length][2];
	  int count=0;
	  for (int i=0;i<shorter.length;i++) {
	    boolean found = false;
	    for (int j=0;j<longer.length && !found;j++) 
	      if (longer[j][0].equals(shorter[i][0])) {
                 // Replace the older with the newer
                 found = true;
                 System.out.print("Replaced interface method ");
		 System.out.print(longer[j][0]+longer[j][1]+" with ");
		 System.out.println(shorter[i][0]+shorter[i][1]);
		 longer[j][0] = shorter[i][0];
		 longer[j][1] = shorter[i][1];
		}
	    if (!found) {
	      append[count][0] = shorter[i][0];
	      append[count][1] = shorter[i][1];
	      count++;
	    }
	  }

	  String[][] result = new String[count+longer.length][2];
	  for (int i=0;i<longer.length;i++) { result[i][0] = longer[i][0]; result[i][1] = longer[i][1];}
	  for (int i=0;i<count;i++) { result[i+longer.length][0] = append[i][0]; result[i+longer.length][1] = append[i][1];}
	  return result;
	}


        /* With a class Number and a method number, return the method name and descriptor */
        public String methNameAndDescFromNumber(int classNum, int methNum) throws JiBDBException {
          //Here, we encounter the hack for class static initializers
          if (methNum == -1) return new String("<clinit>()V");
          // Method numbers are positions in the dispatch list, not the stored method tags. -1 is
          // reserved for <clinit>()V. Any other number outside the list throws
          // ArrayIndexOutOfBoundsException.
          return buildMethodDispatchStrings(classObject(classNum).Name)[methNum];
        }    

        /** 
         * Given the method name and descriptor, return the tag for the method
         */
        
        public int methodNumberFromName(String className, String methNameAndDesc) throws JiBDBException {
          // Change <clinit> to -1
	  if (methNameAndDesc.equals("<clinit>()V")) return -1;
          // Throws if the class is unknown. The index returned is the one
          // methNameAndDescFromNumber accepts.
          String[] methodStrings = buildMethodDispatchStrings(classObject(className).Name);
          for (int i=0;i<methodStrings.length;i++)
            if (methodStrings[i].equals(methNameAndDesc)) return i;
          throw new JiBDBException("Method number for \""+className+" "+methNameAndDesc+"\" not found");
        }

	/* Return a method tag */
	public int methodTag(int classNumber, String targetMethodName, String targetMethodDescriptor) throws JiBDBException {
    	  DBClassItem classObject = classObject(classNumber);

	  if(classObject == null) {
            System.out.println("Bad lookup in JiBDB");
	    throw new JiBDBException("Method \""+targetMethodName+"\" not found in JiBDB");
	  } else {
	    return classObject.methodTag(targetMethodName, targetMethodDescriptor);
	  }
	}

	/* Return a method name */
	public String nativeMethodName(int index) {
	  DBItem nativeMethod = ((DBItem)NativeMethods.elementAt(index));
	  return nativeMethod.Name;
	}

	/* Return a method tag */

	public int nativeMethodTag(String nativeMethodName) throws JiBDBException {

	  int tempint = 0;
        
	  for(int i = 0; i < NativeMethods.size(); i++) {
     	    DBItem nativeMethod = (DBItem)NativeMethods.elementAt(i);
     	    if(nativeMethod.Name.equals(nativeMethodName) == true) {
	      tempint = nativeMethod.Tag;
	      return tempint;
	    }
	  }

	  throw new JiBDBException("Native Method \""+nativeMethodName+"\" not found.");
	}

        /* 
         * Remove any occurrences of <clinit> from method strings array
         * Creates a new array if necessary.
         */

        public String[] removeCLINIT(String[] methods) {
	  int j = 0;
          for (int i=0; i<methods.length; i++) {
            if (methods[i].equals("<clinit>()V")) j++;
          }
	  // With no <clinit> present, the same array is returned, not a copy.
	  if (j==0) return methods;
	  String[] out = new String[methods.length-j];
          int count=0;
          for (int i=0; i<methods.length; i++) {
            if (!methods[i].equals("<clinit>()V")) out[count++] = methods[i];
          }
	  return out;
        }

        /* Return a static field tag */

	public int staticFieldTag(int classNumber, String fieldName) throws JiBDBException {
    	  int tempint = 0;

	  DBClassItem classObject = classObject(classNumber);
	  if(classObject == null) {
            System.out.println("Bad lookup in JiBDB for class "+classNumber);
	    throw new JiBDBException("Static Field \""+fieldName+"\" not found in JiBDB "+classNumber);
	  } else {
	    tempint = classObject.staticFieldTag(fieldName);
	    return tempint;
	  }

	}

        /** Return a string containing the VM descriptor for the given static field */

        public String staticVarDescriptorFromNumber(int classNumber, int fieldNumber) throws JiBDBException {
          DBClassItem classObject = classObject(classNumber);
          return classObject.staticFieldDescriptorFromNumber(fieldNumber);
        }

        /** Return a static field name give an static field number */

	public String staticVarNameFromNumber(int classNumber, int fieldNumber) throws JiBDBException {
    	  DBClassItem classObject = classObject(classNumber);
	  return classObject.staticFieldNameFromNumber(fieldNumber);
	}

        /** Return a static field number given the field name */

	public int staticVarNumberFromName(String className, String fieldName) throws JiBDBException {
    	  DBClassItem classObject = classObject(className);
	  return classObject.staticFieldTag(fieldName);
	}

        /** 
         * Swap the tag of a class name with another; return true on succcess 
         */
        public boolean swapClassTag(String newClass, int classTag) {
          // Swaps tags between the named class and whichever class holds classTag. Returns false
          // if either is missing. NextClassTag is not changed.
          for (int i=0;i<Classes.size();i++) {
	    DBClassItem classItem = ((DBClassItem)Classes.elementAt(i));
            if (classItem.Name.equals(newClass)) {
              for (int j=0;j<Classes.size();j++) {
    	        DBClassItem otherClassItem = ((DBClassItem)Classes.elementAt(j));
                if (otherClassItem.Tag == classTag) {
                  int temp = otherClassItem.Tag;
                  otherClassItem.Tag = classItem.Tag;
                  classItem.Tag = temp;
                  return true;
                }
              }
            }
          }
          return false;
        } 

        /** Return a converted integer as a hex string of at least two digits */

	public String toHexString(int value) {
	  String temps = "";
	  // Only single digits are padded: 5 gives "05", 255 gives "ff", 256 gives "100".
	  if(value < 16)
	    temps = temps+"0";
	  return temps+Integer.toHexString(value);
	}
}
