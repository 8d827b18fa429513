/*
 * Parses a Java class file from a big-endian stream, in class-file order, into a ConstantPool plus
 * arrays of interface, field, method and attribute records, and can print that model back as
 * Java-like source through output. For conversion, a JiBDB supplies numeric tags for classes,
 * fields and methods. doAllModifications builds the Widget string block, marks which pool entries
 * survive, and computes the info-block offsets, the method dispatch table and, above version 32,
 * the interface dispatch table; bryModifyRefs overwrites pool references with compact byte forms.
 * writeNewClass emits the result as binary, and writeRomImage emits the same layout as assembler
 * text through ToA51. disassemble must run first, and setJiBVersion must run before any length,
 * offset or write method; the version is kept in a static field shared by every instance.
 */
import java.awt.FileDialog;
import java.awt.Frame;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Reads a Java class file, can print it back as Java-like source, and
 * rewrites it into the JiB format, either as a binary stream or as a
 * ROM image.
 *
 * @see JiBDB
 */
public class Disassembler {
	public static String Version     = "Disassembler/Builder Version 1.0";
	public static String Date        = "February 4, 1999";
	/**
	 * setJiBVersion accepts only these exact strings. Elsewhere versions are compared with
	 * String.compareTo, which is lexicographic: "33" through "40" sort after "32", and so does
	 * "Widget", because 'W' (0x57) is greater than '3' (0x33). Every "above 32" test therefore
	 * also holds for Widget.
	 */
	public static String[] ValidJiBVersions = { "32", "33", "34", "35", "40", "Widget" };

/**
 * Defaults to true. Besides gating the console tracing, it decides whether output() prints
 * anything at all.
 */
public 	boolean debugMessages = true;
/**
 * When true, doJavaCardVerify skips its rejection of native methods; the pool checks still run.
 */
public 	  boolean doingROMBuild = false;

//	 The input is a class file, read as big-endian values.
	 DataInputStream theInput;

// 	all output is to a PrintStream
	 PrintStream theOutput;
	 DataOutputStream outputfile;

	 //Values written into the info block of the new class
	byte staticFieldCount = 0;
	/**
	 * Both counts are filled once by countFields, so calling it a second time would add to them
	 * again. In the info block each count is written as a single byte.
	 */
	byte instanceFieldCount = 0;
	/**
	 * All five entry-point offsets stay 0 when the method is absent, because findClassOffsets,
	 * findAppletOffsets and findApplicationOffsets assign them only for a non-negative method
	 * offset.
	 */
	short clinitOffset = 0;
	/**
	 * Set by findClassOffsets to the modified pool length; it is the offset of the first byte
	 * after the rewritten constant pool.
	 */
	short accessFlagsOffset;
	/**
	 * fieldsCountOffset is not assigned anywhere in this class. methodsCountOffset is where method
	 * bodies begin in the written class and is the base of every method offset stored in the
	 * tables.
	 */
	short fieldsCountOffset;
	short methodsCountOffset;
	short processOffset = 0;
	short installOffset = 0;
	short selectOffset = 0;
	short deselectOffset = 0;
	short registerOffset = 0;

	//Store the name of this class
	String ClassNameString;
	private String SuperClassNameString;
	private String FileNameString;

	/**
	 * Element-type codes that bryModifyRefs writes into the second byte of a rewritten ClassInfo
	 * for one-dimensional primitive arrays of these four types.
	 */
	final static int BOOLEANARRAY  = 4;
	final static int BYTEARRAY     = 8;
	final static int SHORTARRAY    = 9;
	final static int INTARRAY      = 10;

	/**
	 * Static, so setting it on one instance changes it for all of them. It stays null until
	 * setJiBVersion runs, and every jibversion.equals or compareTo call before then throws
	 * NullPointerException.
	 */
	private static String jibversion = null;

	/**
	 * Indexed by old pool index and built by stripUselessEntries; each method's writeEntry
	 * receives it.
	 */
	int[] poolEntryTranslation;  // Translation for old indices to new in array.

//	This string block is only for Widget JiBreakers
	private short[] StringBlockOffsets = null;
	private String[] StringBlock = null;

	/**
	 * interfacearray holds the class tag of each name in interfacestringarray, in the same order.
	 */
	private int[] interfacearray;
	private String[] interfacestringarray;
	/**
	 * Each row is {hash of interface name plus method name and descriptor, index of that method in
	 * methodDispatchStrings}; both values are truncated to a byte.
	 */
	private byte[][] hashInterfaceTable;
	private String[][] interfaceStrings;
	/**
	 * methodDispatchTable runs parallel to methodDispatchStrings: it holds a local method's
	 * offset, or 0x8000 when the method is not defined in this class.
	 */
	short[] methodDispatchTable;
	String[] methodDispatchStrings;
	short[] methodJumpTable;

/*----------------------------------------------------------------------*/
/*	A class file consists of a single ClassFile structure:
 */
	int magic; 	                        //u4 magic;
	int minor_version;    	            //u2 minor_version;
	int major_version;    	            //u2 major_version;
	public ConstantPool thePool;           //ConstantPool constant_pool;
	short access_flags;   	            //u2 access_flags;
	/**
	 * These flags are derived from access_flags in readAccessFlags.
	 */
	boolean isPublic;                   //public 0x0001
	boolean isFinal;                    //final  0x0010
	boolean isInterface;                //interface  0x0200 Is an interface
	boolean isAbstract;                 //abstract  0x0400 Is abstract
	boolean isSpecial;                  //special 0x0020
	ClassInfo thisClass;    
	/**
	 * this_class is the raw pool index read from the stream, and thisClass is the ClassInfo it
	 * resolves to.
	 */
	int this_class;       	            //u2 this_class;
	ClassInfo superClass;
	/**
	 * A super_class index of 0 leaves superClass null, and each method that reads superClass
	 * checks for that.
	 */
	int super_class;      	            //u2 super_class;
	ClassInfo[] interfaces;
	/**
	 * The raw pool indices are kept alongside the ClassInfo objects they resolve to.
	 */
	int[] interface_indices;
	FieldInfo[] fields;
	MethodInfo[] methods;
	AttributeInfo[] attributes;

	/**
	 * Opens a file dialog to pick the class, prints to System.out, and creates or truncates a file
	 * named "out" in the working directory.
	 */
	public Disassembler()
		throws IOException
	{
		// chooseFile blocks until the dialog closes.
		this(chooseFile(),  System.out);
		FileOutputStream myfile = new FileOutputStream("out");
		outputfile = new DataOutputStream(myfile);
	}

	/**
	 * The caller owns the stream; disassembly output goes to standard output.
	 */
	public Disassembler(DataInputStream o){
		theInput = o;
		theOutput = new PrintStream(System.out);
	}

	/**
	 * Reads from the given file and prints disassembly text to p.
	 */
	public Disassembler(File f,  OutputStream p)
		throws java.io.IOException {
		FileInputStream size  = new FileInputStream(f);
		theInput = new DataInputStream(size);
		theOutput = new PrintStream(p);
	}

	/**
	 * Picks the input through the file dialog and prints to p.
	 */
	public Disassembler(OutputStream p)
		throws java.io.IOException {
		this(chooseFile(),  p);
	}

	/**
	 * Opens the named file and prints to standard output.
	 */
	public Disassembler(String filename)
		throws IOException {
		FileInputStream size  = new FileInputStream(filename);
		theInput = new DataInputStream(size);
		theOutput = new PrintStream(System.out);
	}

	/**
	 * Delegates to the File constructor.
	 */
	public Disassembler(String filename,  OutputStream p)
		throws IOException {
		this(new File(filename),  p);
	}

	/*
	 * Add this class to a Java/JiBreaker database
	 */
	public void AddClassToDB(JiBDB db) throws JiBDBException {

		// An interface is registered both as an interface class and, below, as an ordinary class
		// under its superclass name.
		if(isInterface)
			db.AddInterfaceClass(thePool.readUTF8(thisClass.nameIndex()), thePool.readUTF8(superClass.nameIndex()));

		DBClassItem myClass;
		// A class with no superclass is registered as a subclass of java/lang/Object.
		if(superClass == null)
			myClass = db.AddClass(thePool.readUTF8(thisClass.nameIndex()), "java/lang/Object");
		else
			myClass = db.AddClass(thePool.readUTF8(thisClass.nameIndex()), thePool.readUTF8(superClass.nameIndex()));

		// The static/instance flags tested here are the ones set by countFields, so disassemble
		// must already have run. A static final field that no method references has neither flag
		// and only produces a debug message.
		for( int i = 0; i < fields.length; i++) {
			if(fields[i].isStaticField())
				myClass.AddStaticField(thePool.readUTF8(fields[i].nameIndex()), thePool.readUTF8(fields[i].descriptorIndex()));
			else if(fields[i].isInstanceField())
				myClass.AddInstanceField(thePool.readUTF8(fields[i].nameIndex()), thePool.readUTF8(fields[i].descriptorIndex()));
			else
				if(debugMessages)
					System.out.println("AddClassToDB(): Found field that's neither Static nor Instance: " + fields[i].name());
		}

		// Native methods go to the database's native list and are not added to the class. For
		// interfaces, non-native methods are recorded both as interface methods and as class
		// methods.
		for( int i = 0; i < methods.length; i++) {
			if(methods[i].isNative()) {
				db.AddNativeMethod(thePool.readUTF8(methods[i].nameIndex()), thePool.readUTF8(methods[i].descriptorIndex()));
			} else {
				if(isInterface)
					db.AddInterfaceMethod(thePool.readUTF8(thisClass.nameIndex()),
						thePool.readUTF8(methods[i].nameIndex()), thePool.readUTF8(methods[i].descriptorIndex()));
				myClass.AddMethod(thePool.readUTF8(methods[i].nameIndex()), thePool.readUTF8(methods[i].descriptorIndex()));
			}
		}

		// Interface names come from the resolved ClassInfo entries read by readInterfaces.
		for( int i = 0; i < interfaces.length; i++)
			myClass.AddInterface(thePool.readUTF8(interfaces[i].nameIndex()));
	}

	/*
	 * Add this class to a Java/JiBreaker Debug database
	 */
	public void AddClassToDebugDB(JiBDebugDB db) throws JiBDebugDBException {
		DBClassItem myClass;
		String sourceFileString = null;

		// Scans the class attributes for one named SourceFile and reads its file name from the
		// pool. If there are several, the last one wins; if there are none, null is passed to the
		// database.
		try {
			for( int i = 0; i < attributes.length; i++ ) {
				PoolEntry entry;
				int sfi = attributes[i].nameIndex();

				entry = thePool.read(sfi);
				// Only UTF8 entries are compared, so an attribute whose name index points
				// elsewhere is skipped.
				if(entry.tag()==PoolEntry.cUTF8) {	// if poolTag is a UTF8
					if(entry.readUTF8().equals("SourceFile")) {
						SourceFileAttribute mySFA = new SourceFileAttribute(attributes[i]);
						int filename = mySFA.sourceFileIndex();
						entry = thePool.read(filename);
						sourceFileString = entry.readUTF8();
					}
				}
			}
		} catch (IOException e) {
			// A parse failure of the SourceFile attribute is reported as a JiBDebugDBException
			// without the original message.
			throw new JiBDebugDBException();
		}

		if(superClass == null)
			myClass = db.AddClass(thePool.readUTF8(thisClass.nameIndex()), "java/lang/Object", sourceFileString);
		else
			myClass = db.AddClass(thePool.readUTF8(thisClass.nameIndex()), thePool.readUTF8(superClass.nameIndex()), sourceFileString);

		// Native methods get no debug entry. If AddMethod returns null, the method's
		// local-variable and line-number tables are not added.
		for( int i = 0; i < methods.length; i++)  {
			if(!methods[i].isNative()) {
				DBMethodItem myMethod = myClass.AddMethod(thePool.readUTF8(methods[i].nameIndex()), thePool.readUTF8(methods[i].descriptorIndex()));
				if(myMethod != null) {
					methods[i].addLocalVariableTable(myMethod, thePool);
					methods[i].addLineNumberTable(myMethod, thePool);
				}
			}
		}
	}

	/**
	 * Overwrites UTF8 name strings in place with two-byte tags: byte 0 is a marker and byte 1 is
	 * the database tag cast to a byte. For example, class tag 5 gives bytes 0, 5. A replaced entry
	 * is exactly two bytes long, so the "length > 2" tests keep a name that several references
	 * share from being replaced twice.
	 */
	public void ReplaceStrings(JiBDB TheDataBase) throws JiBDBException { 
		int classtag, super_classtag, tag, myref;
		ClassInfo newclass;
		String newclassname;
		String name, descriptor;
		NameAndType myNameAndType;
		RefInfo myref2;

		byte[] DoubleB = new byte[2];
		classtag = TheDataBase.classTag(ClassNameString);

		if(thePool.readArray(thisClass.nameIndex()).length > 2) {
			DoubleB[0] = 0;
			DoubleB[1] = (byte)classtag;
			thePool.writeArray(thisClass.nameIndex(), DoubleB);
			System.out.print("-----------> Replaced thisclass "+ClassNameString);
			System.out.println(" with: "+DoubleB[0]+""+DoubleB[1]);
		}

		// superClass is null only for a class with no superclass, and the null check stops
		// readArray from being reached in that case.
		if((superClass != null) && thePool.readArray(superClass.nameIndex()).length > 2) {
			super_classtag = TheDataBase.classTag(SuperClassNameString);
			DoubleB[0] = 0;
			DoubleB[1] = (byte)super_classtag;
			thePool.writeArray(superClass.nameIndex(), DoubleB);
			System.out.print("-----------> Replaced superclass "+SuperClassNameString);
			System.out.println(" with: "+DoubleB[0]+""+DoubleB[1]);
		}
					
		for( int i=1; i < thePool.howMany(); i++ ) {			//For all constants in the pool
			tag = (thePool.read(i)).tag();
			// Only field, method and interface-method references are rewritten. For each, both its
			// class name and the name in its NameAndType are replaced.
			if(tag == PoolEntry.cFieldRef || tag == PoolEntry.cMethodRef || tag == PoolEntry.cInterfaceMethodRef) {
				myref2 = (thePool.read(i)).readRef();
				newclassname = (thePool.read(i)).classname();
				classtag = TheDataBase.classTag(newclassname);

				//We must take care of the ClassInfo part of RefInfo structure and the NameAndType part later
				//For now, replace all occurrences of String with short
				newclass = thePool.readClassInfo(myref2.classIndex());
				if(thePool.readArray(newclass.nameIndex()).length > 2) {
System.out.println("Attempting write 5");
					DoubleB[0] = 0;
					DoubleB[1] = (byte)classtag;
					thePool.writeArray(newclass.nameIndex(), DoubleB);
					System.out.print("-----------> Replaced class "+newclassname);
					System.out.println(" with: "+DoubleB[0]+""+DoubleB[1]);
				}

				myref = myref2.nameAndTypeIndex();
				myNameAndType = (thePool.readNameAndType(myref));

				// The name and descriptor are read before writeArray overwrites the name bytes.
				if(thePool.readArray(myNameAndType.nameIndex()).length > 2) {
					name = (thePool.read(i)).name();
					descriptor = (thePool.read(i)).descriptor();
					switch(tag) {
						// A field gets its instance-field tag if the database lists it as an
						// instance field of that class, and its static-field tag otherwise.
						case PoolEntry.cFieldRef: if(TheDataBase.isInstanceField(classtag, name))
									myref = TheDataBase.instanceFieldTag(classtag, name);
								else
									myref = TheDataBase.staticFieldTag(classtag, name);
								DoubleB[0] = 0;
								DoubleB[1] = (byte)myref;
									break;
						// A native method is marked by setting the first byte to 0xFFFFFF80, which
						// is the byte value 0x80, and its second byte is the native-method tag
						// rather than a per-class method tag.
						case PoolEntry.cMethodRef:if(TheDataBase.isNative(name)) {
									myref = TheDataBase.nativeMethodTag(name);
									DoubleB[0] = 0xFFFFFF80;
									DoubleB[1] = (byte)myref;
								} else {
									myref = TheDataBase.methodTag(classtag, name, descriptor);
									DoubleB[0] = 0;
									DoubleB[1] = (byte)myref;
								}
									break;
						case PoolEntry.cInterfaceMethodRef:myref = TheDataBase.interfaceTag(classtag, name);
								DoubleB[0] = 0;
								DoubleB[1] = (byte)myref;
									break;
						default: System.out.println("This should never happen in ReplaceStrings()");
									break;
					}
					
System.out.println("Attempting write 5");
					thePool.writeArray(myNameAndType.nameIndex(), DoubleB);
					System.out.print("-----------> Replaced Ref "+name);
					System.out.print(": "+descriptor);
					System.out.println(" with: "+DoubleB[0]+""+DoubleB[1]);
				}
			}
		}
	}

	/**
	 * Rewrites every FieldRef, MethodRef and InterfaceMethodRef entry into four bytes, and every
	 * ClassInfo entry into two or four bytes, through p.writeArray. Method references to this
	 * class are resolved against methodDispatchStrings, so buildMethodDispatchTable must have run,
	 * and jibversion must be set.
	 */
	public void bryModifyRefs(JiBDB database) throws JiBDBException, DisassemblerException {
		int offset;

		if(debugMessages)
			System.out.println("Fixing up all RefInfo and ClassInfo structures for: "+ClassNameString);
  
		if(debugMessages) {
			System.out.print("Replacing superclass "+ SuperClassNameString);
			System.out.println(", With "+super_class);
		}

		for( int i=1; i < thePool.howMany(); i++ ) {			//For all constants in the pool
			int classtag, tag;
  			PoolEntry p;
  
			p = thePool.read(i);
			tag = p.tag();
  
			if(tag == PoolEntry.cFieldRef || tag == PoolEntry.cMethodRef || tag == PoolEntry.cInterfaceMethodRef) {
				// A freshly allocated array is all zeros, so any byte a case does not set is
				// written as 0.
				byte[] DoubleB = new byte[4];

				switch(tag) {
					// Field layout: bytes 0 and 1 hold the class tag; byte 2 is 0 for an instance
					// field or 0x80 for a static field; byte 3 is the field tag. Masking with 0xFF
					// recovers the unsigned tag, so a class tag of 200, stored as the byte -56, is
					// looked up as 200 again.
					case PoolEntry.cFieldRef: // Must Replace Class Index
							classtag = database.classTag(p.classname());
							DoubleB[0] = 0;
							DoubleB[1] = (byte)classtag;
  
			  				if(database.isInstanceField(DoubleB[1]&0x000000FF, p.name()))
			  					{
				  					DoubleB[2] = 0;
				  					DoubleB[3] = (byte)database.instanceFieldTag(DoubleB[1]&0x000000FF, p.name());
								} else {
			  						DoubleB[2] = (byte)0x80;
				  					DoubleB[3] = (byte)database.staticFieldTag(DoubleB[1]&0x000000FF, p.name());
								}
							break;   
 						// Method byte 2 packs 0x80 for native, 0x40 for a non-void return, and the
 						// argument count in the low six bits. For example, a non-native "(IS)I"
 						// gives 0x40 | 2 = 0x42. Byte 3 is the native tag or an index into a
 						// dispatch string list.
 						case PoolEntry.cMethodRef: // Must change Class Index and NumArgs, and method tag...
							offset=0;
							DoubleB[offset++] = 0;
							classtag = database.classTag(p.classname());
							DoubleB[offset++] = (byte)classtag;
							DoubleB[offset] = 0;

							if(database.isNative(p.name())) {
				  				DoubleB[offset] |= 0xFFFFFF80;
		  
								if(hasReturnValue(p.descriptor()))
									DoubleB[offset] |= 0x0040;
		  
								DoubleB[offset] |= calcNumberOfArgs(p.descriptor()) & 0x003F;
								offset++;
		  
								DoubleB[offset] = (byte)database.nativeMethodTag(p.name());
								if(debugMessages)
									System.out.println("Next Ref replacement is Native.");
							} else {
								if(hasReturnValue(p.descriptor()))
									DoubleB[offset] |= 0x0040;
		  
								DoubleB[offset] |= calcNumberOfArgs(p.descriptor()) & 0x003F;
								offset++;

								// Calls into this class are looked up in its own dispatch strings,
								// and all others in the dispatch strings the database builds for
								// the target class. getMethodRef throws JiBDBException when the
								// name and descriptor are not found.
								if(ClassNameString.equals(p.classname())) {
									if(debugMessages)
										System.out.println("Ref in this class");
										DoubleB[offset] = (byte)getMethodRef(methodDispatchStrings, p.name()+p.descriptor());
				} else {
									if(debugMessages)
										System.out.println("Ref outside this class");
										DoubleB[offset] = (byte)getMethodRef(database.buildMethodDispatchStrings(p.classname()), p.name()+p.descriptor());
								}
					}	
					break;

						// Bytes 0 and 1 stay zero. Byte 2 holds the argument count, and byte 3 a
						// hash of class name, method name and descriptor.
						case PoolEntry.cInterfaceMethodRef: // Arg count and interface method hash
							offset=2;
							DoubleB[offset] |= calcNumberOfArgs(p.descriptor()) & 0x003F;
							DoubleB[offset+1] = (byte)database.interfaceMethodHash(p.classname()+p.name()+p.descriptor());
							break;

						// The outer tag test admits only the three cases above, so this fill with
						// 0xFF bytes is not reached.
						default:
							DoubleB[0] = 0xFFFFFFFF;
							DoubleB[1] = 0xFFFFFFFF;
							DoubleB[2] = 0xFFFFFFFF;
							DoubleB[3] = 0xFFFFFFFF;
							break;
					}

				if(debugMessages) {
					System.out.print("Replaced Ref for: ");
					System.out.print(p.classname()+", ");
					System.out.print(p.name()+", ");
					System.out.print(p.descriptor());
					System.out.print(", With "+Integer.toHexString(DoubleB[0]&0x000000FF));
					System.out.print(" "+Integer.toHexString(DoubleB[1]&0x000000FF));
					System.out.print(" "+Integer.toHexString(DoubleB[2]&0x000000FF));
					System.out.println(" "+Integer.toHexString(DoubleB[3]&0x000000FF));
				}
				p.writeArray(DoubleB);
			}
  
			// Each ClassInfo entry is replaced with kind flags and a class tag; the layout depends
			// on the JiB version.
			if(tag == PoolEntry.cClassInfo) {
				// Replace the ClassInfo with its kind flags and class tag
				byte[] ja5classinfo;

				// Versions above "32", including Widget, use four bytes, of which bytes 2 and 3
				// are zero.
				if(jibversion.compareTo("32") > 0) {
					int pos;
					ja5classinfo = new byte[4];
					pos = 0;
					ja5classinfo[pos] = 0;
					// For an object array such as "[Lfoo/Bar;", the substring strips "[L" and ";"
					// to give "foo/Bar". Byte 0 becomes 0x10|0x40 if the database lists that name
					// as an interface and 0x10|0x80 otherwise, and byte 1 is its class tag.
					if((p.classname()).charAt(0) == '[') {
						if((p.classname()).charAt(1) == 'L') {
							String name = p.classname().substring(2, p.classname().length() - 1);
							ja5classinfo[pos] |= 0x10;
							if(database.isInterface(name))
								ja5classinfo[pos] |= 0x40;
							else
								ja5classinfo[pos] |= 0x80;
							pos++;
							ja5classinfo[pos] = (byte)database.classTag(name);
						} else {
							// A primitive array sets 0x20 and stores the element code. Any second
							// character other than Z, B, S or I, including '[' for a
							// multidimensional array, throws DisassemblerException.
							ja5classinfo[pos] |= 0x20;
							switch ((p.classname()).charAt(1)) {
								case 'Z': ja5classinfo[pos+1] = BOOLEANARRAY; break;
								case 'B': ja5classinfo[pos+1] = BYTEARRAY; break;
								case 'S': ja5classinfo[pos+1] = SHORTARRAY; break;
								case 'I': ja5classinfo[pos+1] = INTARRAY; break;
								default:
									System.out.println("ModifyRef() found a problem with ClassInfo pointing to unknown arrray type "+p.classname());
									throw new DisassemblerException("ModifyRef() found a problem with ClassInfo pointing to unknown arrray type "+p.classname());
							}
							ja5classinfo[3] = 0;
							ja5classinfo[2] = 0;
						}
					} else {
						// A plain class or interface name gets 0x40 or 0x80 with no array bit.
						if(database.isInterface(p.classname()))
							ja5classinfo[pos] |= 0x40;
						else
							ja5classinfo[pos] |= 0x80;
						ja5classinfo[pos+1] = (byte)database.classTag(p.classname());
						ja5classinfo[3] = 0;
						ja5classinfo[2] = 0;
					}
				} else {
					int pos;
					ja5classinfo = new byte[2];
					pos = 0;
					ja5classinfo[pos] = 0;
					if((p.classname()).charAt(0) == '[') {
						ja5classinfo[pos+1] = (byte)database.classTag("java/lang/Object");
					} else {
						ja5classinfo[pos+1] = (byte)database.classTag(p.classname());
					}
				}

				// Only the first two bytes are traced, even when four are written.
				if(debugMessages) {
					System.out.print("Replaced ClassInfo for: ");
					System.out.print(p.classname());
					System.out.print(", With "+Integer.toHexString(ja5classinfo[0]&0x000000FF));
					System.out.println(" "+Integer.toHexString(ja5classinfo[1]&0x000000FF));
				}
				p.writeArray(ja5classinfo);
			}
  
			// Long and double constants take two pool slots, so the second slot is skipped.
			if(tag == PoolEntry.cDouble || tag == PoolEntry.cLong) {
				i++;
			}
		}
	}

	/**
	 * Replaces the text of every UTF8 entry with an empty string through writeUTF8, skipping the
	 * second slot of longs and doubles.
	 */
	public void bryscrunchAllStrings() {
		int tag;
		if(debugMessages) {
			System.out.println("Scrunching all strings.");
		}
		for( int i=1; i < thePool.howMany(); i++ ) {			//For all constants in the pool
			PoolEntry p = thePool.read(i);
			tag = p.tag();
			if(tag == PoolEntry.cUTF8) thePool.writeUTF8(i, "");
			if(tag == PoolEntry.cDouble || tag == PoolEntry.cLong) i++;
		}
	}

	/**
	 * Fetches from the database the interface names of this class and maps each to its class tag.
	 * findClassOffsets and getModifiedLength size the interface array from interfacearray.length,
	 * so this must run before them.
	 */
	public void buildInterfaceArray(JiBDB database) throws JiBDBException {
		interfacestringarray = database.buildInterfaceClassStrings(ClassNameString);
		interfacearray = new int[interfacestringarray.length];
		for (int i = 0; i < interfacestringarray.length; i++) {
			interfacearray[i] = database.classTag(interfacestringarray[i]);
			System.out.println("Array value for "+
								interfacestringarray[i]+" is "+
								interfacearray[i]);
		}
	}

	public void buildInterfaceTable(JiBDB database) throws JiBDBException {
		// Both tables start empty, so the writers and getInfoBlockLength see zero rows for an
		// interface or when the database returns null.
		hashInterfaceTable = new byte[0][0];
		interfaceStrings = new String[0][0];

		String[][] interfacestrings;

		if(isInterface)
			return;

		interfacestrings = database.buildInterfaceMethodStrings(ClassNameString);

		if(interfacestrings != null) {
			for(int i = 0; i < interfacestrings.length; i++) {
				System.out.println(
					interfacestrings[i][1] + ":" + interfacestrings[i][0]);
			}

			hashInterfaceTable = new byte[interfacestrings.length][2];
			interfaceStrings = interfacestrings;

			// Column 1 of interfaceStrings is the interface name and column 0 the method name plus
			// descriptor. The dispatch index comes from methodDispatchStrings, so
			// buildMethodDispatchTable must run first, and a method missing from it makes
			// getMethodRef throw.
			for (int i = 0; i < interfaceStrings.length; i++) {
				hashInterfaceTable[i][0] = (byte) database
						.interfaceMethodHash(interfaceStrings[i][1]
								+ interfaceStrings[i][0]);
				hashInterfaceTable[i][1] = (byte) getMethodRef(
						methodDispatchStrings, interfaceStrings[i][0]);
			}
		}
	}

	/**
	 * The database supplies the ordered dispatch list for this class. Each entry that matches a
	 * method of this class gets that method's offset, which is methodCountOffset plus the modified
	 * lengths of all earlier methods. For example, with a base of 40 and earlier lengths of 12 and
	 * 20, the third method gets 72.
	 */
	void buildMethodDispatchTable(JiBDB myDB, int methodCountOffset) 
		throws DisassemblerException, JiBDBException {
		int offset;
		String methodString = "bogus";
		boolean found;

		methodDispatchStrings = myDB.buildMethodDispatchStrings(ClassNameString);
		methodDispatchTable = new short[methodDispatchStrings.length];

		for (int i=0; i<methodDispatchTable.length; i++) {
			// 0x8000 stays in place for every dispatch entry not defined in this class.
			methodDispatchTable[i] = (short)0x8000;  //Default to this
		}

		for (int i=0; i<methodDispatchStrings.length; i++) {
			offset = methodCountOffset;
			found = false;
			// The search stops at the first method whose name and descriptor match.
			for( int j=0; (j < methods.length) && (found==false); j++) {
				methodString = methods[j].name()+methods[j].descriptor();
				if (methodString.equals(methodDispatchStrings[i])) {
					if(debugMessages) {
						System.out.println("MethodDispatch: "+ methodString + " is local.");
					}
					methodDispatchTable[i] = (short)offset;
					found = true;
				}
				offset += methods[j].getModifiedLength(jibversion);
			}

			if (found == false) {
				if(debugMessages) {
					System.out.println("MethodDispatch: "+ methodDispatchStrings[i] + " is in a superclass.");
				}
			}
		}
	}

	/**
	 * Builds one entry per non-native method: the method's start offset plus 8 plus 2. Native
	 * methods get no entry but still advance the running offset. For example, with a base of 40
	 * and a native method of length 6 first, the next method's entry is 40 + 6 + 10 = 56.
	 */
	void buildMethodJumpTable(int methodCountOffset) throws DisassemblerException {
		int offset;
		int index;
		int found;

 
		offset = methodCountOffset;
		found = 0;
		for( int j=0; (j < methods.length); j++) {
			if (!(methods[j].isNative()))
				found++;
		}

		methodJumpTable = new short[found];
		index = 0;

		for( int j=0; (j < methods.length); j++) {
			if (!(methods[j].isNative())) {
		methodJumpTable[index] = (short)(offset+8+2);
		index++;
			}
 
			offset += methods[j].getModifiedLength(jibversion);
		}
	}

	/**
	 * The block is a table of two-byte offsets followed by each string as a two-byte length and
	 * its bytes. Sizes count one byte per char.
	 */
	public void buildStringBlock() {
		Vector stringvec = new Vector();
		String tempString = new String(ClassNameString);

		stringvec.addElement(tempString);
		for( int i=1; i < thePool.howMany(); i++ ) {			//For all constants in the pool
  			PoolEntry p = thePool.read(i);
  			if(p.tag() == PoolEntry.cString)			// if p is a String
  				{
					p = thePool.read(p.readString());
	 				stringvec.addElement(p.readUTF8());
  				}
  			if(p.tag() == PoolEntry.cDouble || p.tag() == PoolEntry.cLong) i++;
  		}

		StringBlock = new String[stringvec.size()];
		stringvec.copyInto(StringBlock);
		StringBlockOffsets = new short[StringBlock.length];

		// Offset i is measured from the byte just after the i-th table slot. For the strings "Foo"
		// and "ab": offset 0 = 2 (slot 1 remains before string 0), and offset 1 = 0 + 2 + 3 = 5
		// (skip string 0's length field and its data).
		for (int i = 0; i < StringBlock.length; i++){
			//The last string starts immediately after the table
			int myoffset = (StringBlock.length-i-1)*2;
			//Each string starts after previous string
			for(int j = 0; j < i; j++) {
				myoffset += 2;  //For the length count
				myoffset += StringBlock[j].length();  //For the data itself
			}
			//This is the offset to i'th string.
			StringBlockOffsets[i] = (short)myoffset;
		}
	}

	public int calcNumberOfArgs(String info) {
		int parameters = 0;
		int index = info.indexOf('(');

		if (index < 0) { 
			return 0;
		}
    
		for(int i = index+1; (i < info.length()) && (i < info.lastIndexOf(')')); i++) {
			switch(info.charAt(i)) {
		  		case 'S':
		  		case 'I':
		  		case 'C':
		  		case 'Z':
		  		case 'B':
	   			parameters++; 
	   			break;

		  		case 'L':
	   			parameters++;
	   			i = info.indexOf(';',i);
	   			if(i < 0)
	   				i = info.length();
	   			break;

		  		case '[':
	   			parameters++;
	   			// An array counts once: its dimensions and element type are skipped, an object
	   			// element up to its ';'.
	   			while(info.charAt(++i) == '[');
	   			if(info.charAt(i) == 'L') {
	   				i = info.indexOf(';',i);
	   				if(i < 0)
	   					i = info.length();
	   			}
	   			break;
		  		}
	   		}
		return parameters;
	}

	/**
	 * Shows a modal load dialog parented to a new hidden Frame, then joins the chosen directory
	 * and file name.
	 */
	public static File chooseFile(){
		FileDialog theChooser = new FileDialog(new Frame(),  "Please choose a file:",  FileDialog.LOAD);
        theChooser.show();
        return new File(theChooser.getDirectory(),  theChooser.getFile());
	}

	/**
	 * Sets the class and superclass names, then lets every method, field, interface and pool entry
	 * copy its own strings from the pool. The second slot of longs and doubles is skipped.
	 */
	public void copyStringsToStructures() throws DisassemblerException {
		//Store the name of this class
		ClassNameString = thePool.readUTF8(thisClass.nameIndex());

		if(superClass != null)
			SuperClassNameString = thePool.readUTF8(superClass.nameIndex());
		else
			SuperClassNameString = "java/lang/Object";

		for(int i = 0; i < methods.length; i++) {
			methods[i].copyStringsToStructures(thePool);
		}	

		for(int i = 0; i < fields.length; i++) {
			fields[i].copyStringsToStructures(thePool);
		}	

		for(int i = 0; i < interfaces.length; i++) {
			interfaces[i].copyStringsToStructures(thePool);
		}	

		for(int i=1; i < thePool.howMany(); i++ ) {			//For all constants in the pool
   			PoolEntry p = thePool.read(i);
   			p.copyStringsToStructures(thePool);
   			if(p.tag() == PoolEntry.cDouble || p.tag() == PoolEntry.cLong) i++;
   		}	
	}

	/**
	 * A non-static field counts as an instance field, and a static non-final field as a static
	 * field. A static final field counts as static only if some method references it, and the
	 * search stops at the first such method; otherwise it gets no flag and is not counted.
	 */
	private void countFields() {
		for (int i = 0; i < fields.length; i++) {
			if (fields[i].isStatic()) {
				if (fields[i].isFinal()) {
					if (debugMessages) {
						System.out.println("Checking for field refs of " + fields[i].name() + " in:");
					}
					for(int j = 0; j < methods.length; j++) {
						if(debugMessages) {
							System.out.println("M: " + methods[j].name()+ methods[j].descriptor());
						}
						if(methods[j].isFieldReferenced(fields[i].name(), thePool)) {
							if (debugMessages) {
								System.out.println(fields[i].name()+ " was referenced in " + methods[j].name());
							}
							fields[i].setStaticField(true);
							staticFieldCount++;
							break;
						}
					}
				} else {
					fields[i].setStaticField(true);
					staticFieldCount++;
				}
			} else {
				fields[i].setInstanceField(true);
				instanceFieldCount++;
			}              
		}
	}

	/**
	 * Maps one field descriptor to a Java type name. "Ljava/lang/String;" becomes
	 * "java.lang.String"; for "[[I", lastIndexOf('[') + 1 = 2 strips two brackets and gives
	 * "int[][]". Any other leading character throws ClassFormatError.
	 */
	public String decodeDescriptor(String type){
		if (type.startsWith("B")) {
			return("byte");
		} else if (type.startsWith("C")) {
			return("char");
		} else if (type.startsWith("D")) {
			return("double");
		} else if (type.startsWith("F")) {
			return("float");
		} else if (type.startsWith("I")) {
			return("int");
		} else if (type.startsWith("J")) {
			return("long");
		} else if (type.startsWith("S")) {
			return("short");
		} else if (type.startsWith("Z")) {
			return("boolean");
		} else if (type.startsWith("V")) {
			return("void");
		} else if (type.startsWith("L")) {
			type = type.substring(1, type.length()-1);
			type = type.replace('/', '.');
			return(type);
		} else if(type.startsWith("[")){
			int arrayCount = type.lastIndexOf('[')+1;
			type = type.substring(arrayCount);
			String newType = decodeDescriptor(type);
			for (int i = 0; i < arrayCount; i++) {
				newType += "[]";
			}
			return(newType);
		} else {
			throw new ClassFormatError("Unrecognized Type: " + type);
		}
	}

	/**
	 * Each read consumes the stream in class-file order, so the calls cannot be reordered. A bad
	 * magic number, version or flag combination throws ClassFormatError partway through.
	 */
	public void disassemble() throws IOException, DisassemblerException {
		readMagic();
		readMinorVersion();
		readMajorVersion();
		readConstantPool();
		readAccessFlags();
		readClass();
		readSuperclass();
		readInterfaces();
		readFields();
		readMethods(thePool);
		readAttributes();
		
		//Get class names from pool and put into strings in structures...
		ClassNameString = thePool.readUTF8(thisClass.nameIndex());

		if (superClass != null)
			SuperClassNameString = thePool.readUTF8(superClass.nameIndex());
		else // only java.lang.Object has no superclass
			SuperClassNameString = "java/lang/Object";

		// copyStringsToStructures sets both name strings again before filling the per-member
		// strings, and countFields relies on the method data it fills.
		copyStringsToStructures();

		countFields();
	}

	/**
	 * The order matters. interfacearray must exist before findClassOffsets sizes the interface
	 * array, methodsCountOffset must exist before buildMethodDispatchTable adds it, and
	 * methodDispatchStrings must exist before buildInterfaceTable looks indices up. Widget also
	 * gets the interface table, since "Widget" sorts after "32".
	 */
	public void doAllModifications(JiBDB myDB) throws JiBDBException, DisassemblerException {
		if (jibversion.equals("Widget"))	//Only Widget has a String block
			buildStringBlock();

		stripUselessEntries();
		buildInterfaceArray(myDB);

		if(jibversion.equals("Widget")) //Widget runs applications, the others applets
			findApplicationOffsets();
		else
			findAppletOffsets();

		buildMethodDispatchTable(myDB, methodsCountOffset);

		if(jibversion.compareTo("32") > 0)
			buildInterfaceTable(myDB);
		verifyByteCodes();
	}

	/**
	 * Throws ClassFormatError on the first unsupported construct and otherwise returns true.
	 * Double, long and float constants are checked against the version from
	 * JiBVersion.getJiBVersion(), while the interface check uses this instance's jibversion.
	 */
	public boolean doJavaCardVerify(){
		if (!doingROMBuild) {
				for (int i = 0; i < methods.length; i++) {
						if (methods[i].isNative())
							{
								throw new ClassFormatError(
									"Native method " + methods[i].name() + methods[i].descriptor() + " not allowed in Java Card applets");
							}
				}
		}
		// Pool tags: 6 = double, 5 = long, 4 = float, 11 = interface method ref
		for (int i=1; i < thePool.howMany(); i++) {
			PoolEntry thisEntry = thePool.read(i);
			if (thisEntry.tag() == PoolEntry.cDouble) {
				String jibVersion = JiBVersion.getJiBVersion();
				if (!jibVersion.equals("Widget"))
					throw new ClassFormatError("Doubles are not supported in JavaCard 2.0");
			}
			if (thisEntry.tag() == PoolEntry.cLong) {
				String jibVersion = JiBVersion.getJiBVersion();
				if (!jibVersion.equals("Widget"))
					throw new ClassFormatError("Longs are not supported in JavaCard 2.0");
			}
			if (thisEntry.tag() == PoolEntry.cFloat) {
				String jibVersion = JiBVersion.getJiBVersion();
				if (!jibVersion.equals("Widget"))
					throw new ClassFormatError("Floats are not supported in JavaCard 2.0");
			}
			if (jibversion.equals("32") && (thisEntry.tag() == PoolEntry.cInterfaceMethodRef)) {
				throw new ClassFormatError("Interfaces are not supported.");

			}
			if (thisEntry.tag() == PoolEntry.cDouble || thisEntry.tag() == PoolEntry.cLong)
				i++;
		}
		return true;
	}

	/**
	 * Each entry point's offset is its position among the methods plus methodsCountOffset, and
	 * missing methods leave the earlier value untouched.
	 */
	public void findAppletOffsets() throws DisassemblerException {
		short methodOffset;

		findClassOffsets();

		// Now find the offsets for the other methods
		methodOffset = (short)methodAndDescriptorOffset("process(Ljavacard/framework/APDU;)V");
		if (methodOffset >= 0)
			processOffset = (short)(methodOffset+methodsCountOffset);
		methodOffset = (short)methodAndDescriptorOffset("install(Ljavacard/framework/APDU;)V");
		if (methodOffset >= 0)
			installOffset = (short)(methodOffset+methodsCountOffset);
		methodOffset = (short)methodAndDescriptorOffset("select()Z");
		if (methodOffset >= 0)
			selectOffset = (short)(methodOffset+methodsCountOffset);
		methodOffset = (short)methodAndDescriptorOffset("deselect()V");
		if (methodOffset >= 0)
			deselectOffset = (short)(methodOffset+methodsCountOffset);
		methodOffset = (short)methodAndDescriptorOffset("register()V");
		if (methodOffset >= 0)
			registerOffset = (short)(methodOffset+methodsCountOffset);

		if (debugMessages) {
			System.out.println("*********** New Values ***************");
			System.out.println("staticFieldCount = " + staticFieldCount);
			System.out.println("instanceFieldCount = " + instanceFieldCount);
			System.out.println("clinitOffset = " + clinitOffset);
			System.out.println("accessFlagsOffset = " + accessFlagsOffset);
			System.out.println("fieldsCountOffset = " + fieldsCountOffset);
			System.out.println("methodsCountOffset = " + methodsCountOffset);
			System.out.println("processOffset = " + processOffset);
			System.out.println("installOffset = " + installOffset);
			System.out.println("selectOffset = " + selectOffset);
			System.out.println("deselectOffset = " + deselectOffset);
			System.out.println("registerOffset = " + registerOffset);
		}
	}

	/**
	 * Widget classes use main(String[]) as their process entry point, and the remaining applet
	 * offsets are left alone.
	 */
	public void findApplicationOffsets() throws DisassemblerException {
		short methodOffset;

		findClassOffsets();

		// Now find the offsets for the other methods
		methodOffset = (short)methodAndDescriptorOffset("main([Ljava/lang/String;)V");
		if (methodOffset >= 0)
			processOffset = (short)(methodOffset+methodsCountOffset);

		System.out.println("ProcessOffsets " + processOffset);
	}

	/**
	 * Mirrors the write order after the pool. Version 32 adds two bytes of access flags and one
	 * interface-count byte; other versions add only the count byte. Interface entries take two
	 * bytes each on Widget and one elsewhere. For example, a 120-byte pool, version 33 and two
	 * interfaces give 120 + 1 + 2 = 123.
	 */
	public void findClassOffsets() throws DisassemblerException {
		short methodOffset;

		accessFlagsOffset = (short)thePool.getModifiedLength(jibversion);
		if (jibversion.equals("32"))
			methodsCountOffset = (short)(accessFlagsOffset + 3); // Two bytes for access, one for interfaces
		else
			methodsCountOffset = (short)(accessFlagsOffset + 1); // One byte for interfaces

		// Next is the interfaces array
		if (jibversion.equals("Widget"))
			methodsCountOffset += interfacearray.length * 2; // Should this be a u2 (two bytes) or a u1?
		else
			methodsCountOffset += interfacearray.length; // Should this be a u2 (two bytes) or a u1?

		methodOffset = (short)methodAndDescriptorOffset("<clinit>()V");
		if (methodOffset >= 0)
			clinitOffset = (short)(methodOffset+methodsCountOffset);

	}

	/**
	 * Decodes the parameter part of the descriptor into comma-separated Java type names. For
	 * example, "(I[Ljava/lang/String;)V" gives "int, java.lang.String[]". A truncated descriptor
	 * raises StringIndexOutOfBoundsException, which is caught, so the text built so far is
	 * returned.
	 */
	public String getArguments(MethodInfo method) {
		String descriptor = thePool.readUTF8(method.descriptorIndex());
		String arguments = descriptor.substring(1, descriptor.indexOf(")"));
		String string = "";
		try {
			int count = 0;
			int i = 0;
			while (i < arguments.length()) {
				switch (arguments.charAt(i)){
					case 'L':
						if (count++ != 0)
							string += ", ";
						String s = arguments.substring(i + 1, arguments.indexOf(';', i));
						s = s.replace('/', '.');
						string += s;
						i = arguments.indexOf(';', i) + 1;
						break;
					case '[':
						if (count++ != 0)
							string += ", ";
						// Counts the leading brackets, decodes the element type, then appends one
						// "[]" per dimension.
						int dimensions = 0;
						while (arguments.charAt(i) == '[') {
							dimensions++;
							i++;
						}
						if (arguments.charAt(i) == 'L') {
							s = decodeDescriptor(arguments.substring(i, arguments.indexOf(";", i) + 1));
							i = arguments.indexOf(";", i) + 1;
						} else {
							s = decodeDescriptor(arguments.charAt(i) + "");
							i++;
						}
						for (int j = 0; j < dimensions; j++) {
							s += "[]";
						}
						string += s;
						break;
					case 'B':
					case 'C':
					case 'D':
					case 'F':
					case 'I':
					case 'J':
					case 'S':
					case 'Z':
						if (count++ != 0)
							string += ", ";
						s = decodeDescriptor(arguments.charAt(i) + "");
						string += s;
						i++;
						break;
					case 'V':
						i++;
						break;
					default :
						throw new ClassFormatError("Bad Parameter String: " + arguments + " " + arguments.charAt(i));
				}
			}
		} catch (StringIndexOutOfBoundsException e) {
		}
		return string;
	}

	public String getClassName(){
		return(ClassNameString);
	}

	/**
	 * Parses only the first attribute named Code. If parsing fails, the error is printed and an
	 * empty string is returned.
	 */
	public String getCode(MethodInfo method){
		CodeAttribute codeAttribute = null;
		AttributeInfo[] attribs = method.getAttributes();
		for (int i = 0; i < attribs.length; i++) {
			if (thePool.readUTF8(attribs[i].nameIndex()).equals("Code")) {
				// There should only be one code attribute.
				try {
					codeAttribute = new CodeAttribute(attribs[i]);
				} catch (IOException e) {
					System.out.println("Exception occured in getCode()");
					System.out.println(e);
				}
				break;
			}
		}
		if (codeAttribute != null) {
			return(codeAttribute.toString());
		} else
			return("");
	}

	public int getCodeLength() {
		int bytes = 0;
		int i = 0;
		while (i < methods.length)
			bytes += methods[i++].getCodeLength(thePool);
		return bytes;
	}

	/**
	 * Builds " throws A, B" from the first Exceptions attribute, with slashes turned into dots. An
	 * empty string is returned when the method has no such attribute or it fails to parse.
	 */
	public String getExceptions(MethodInfo method){
		ExceptionsAttribute exceptionsAttribute = null;
		String string = "";
		AttributeInfo[] attribs = method.getAttributes();
		for (int i = 0; i < attribs.length; i++) {
			if (thePool.readUTF8(attribs[i].nameIndex()).equals("Exceptions")) {
				// There should only be one exceptions attribute.
				try {
					 exceptionsAttribute = new ExceptionsAttribute(attribs[i]);
				} catch (IOException e) {
				}
				break;
			}
		}
		if (exceptionsAttribute != null) {
			for (int i = 0; i < exceptionsAttribute.howMany(); i++){
				if (i == 0)
					string += " throws ";
				else
					string += ", ";
				ClassInfo myclass = thePool.readClassInfo(exceptionsAttribute.getIndex(i));
				string += thePool.readUTF8(myclass.nameIndex()).replace('/','.');
			}
			return(string);
		} else
			return(string);
	}

	public String getFileName(){
		return(FileNameString);
	}

	/**
	 * Must equal the bytes writeNewClass writes after its two-byte size prefix and before the
	 * pool. For example, version 33 with three dispatch entries and one interface row gives 11 + 6
	 * + 1 + 2 = 20.
	 */
	public int getInfoBlockLength() {
		int length = 0;
		length++;  //	u1 super_class, first byte
		length++;  //	u1 super_class, second byte
		length += 2; 	//u2 this_class;
		length++;  //	1; u1 number of staticFields;
		length++;  //	1; u1 number of instanceFields;
		length += 2;  //	clinitOffset;
		length += 2; 	//u2 accessFlagsOffset;
		length++;  //	1; u1 MethodDispatchCount
		length += methodDispatchTable.length * 2;

 		// The Widget test adds nothing here, since "Widget" already sorts after "32".
 		if(jibversion.compareTo("32") > 0 || jibversion.equals("Widget")) {
			length++;  //	1; u1 Interface Heap Length
			length += hashInterfaceTable.length * 2;
		}

		if(jibversion.equals("Widget")) { // Widget JiBreakers have String Block
			length += 2;  //		u2 strblocksize;
			length += StringBlock.length * 2;

			for (int i = 0; i < StringBlock.length; i++) {
		    	length += 2;  //For the length count
		    	length += StringBlock[i].length();  //For the data itself
			}
		}
		return length;
	}

	public int getInstanceFieldCount(){
		return(instanceFieldCount);
	}

	/**
	 * Sums the pool length, the two-byte header fields, and the lengths reported by each
	 * interface, field, method and attribute.
	 */
	public int getLength() throws IOException {
		int length = 0;
		length += thePool.getLength();
		length += 2; 	//u2 minor_version;
		length += 2;	//u2 major_version;
		length += 2; 	//u2 access_flags;  
		length += 2; 	//u2 this_class;
		for (int i=0; i < interfaces.length; i++ ) {
		    length += interfaces[i].getLength();  
		}
		length += 2;  //u2 fields_count;
		for (int i=0; i < fields.length; i++ ) {
		    length += fields[i].getLength();
		}
		length += 2;  //u2 methods_count;
		for (int i=0; i < methods.length; i++ ) {
		    length += methods[i].getLength();
		}
		length += 2;  //u2 attributes_count;
		for (int i=0; i < attributes.length; i++ ) {
		    length += attributes[i].getLength();
		}
		return length;
	}

	/**
	 * Returns the position of the first exact match, which callers cast to a byte; no match throws
	 * JiBDBException.
	 */
	int getMethodRef(String[]dispatch, String method) throws JiBDBException {
		for(int i = 0; i < dispatch.length; i++) {
			if(method.equals(dispatch[i]))
				return(i);
		}
		throw new JiBDBException("getMethodRef() failed for " + method);
	}

	/**
	 * Size of the part written after the info block: the rewritten pool, access flags for version
	 * 32 only, the interface count and entries, and the rewritten methods.
	 */
	public int getModifiedLength() throws DisassemblerException {
		int length = 0;
		length += thePool.getModifiedLength(jibversion);	//u2 constant pool count and cpool entries
		if (jibversion.equals("32"))
			length += 2; 	//u2 access_flags;

		length++; // u1 interfaces_count;
		if (jibversion.equals("Widget")) // Shorts for Widget
			length += interfacearray.length * 2;
		else // bytes for all other JiBVersions
			length += interfacearray.length;
		for (int i=0; i < methods.length; i++ ) {
		    length += methods[i].getModifiedLength(jibversion);
		}
		return length;
	}

	/* Total number of characters in all UTF8 constants */
	public int getNumChars(){
		int chars = 0;
		int i = 1;
		while (i < thePool.howMany()){
			if (thePool.read(i).tag() == PoolEntry.cUTF8)
				chars += thePool.readUTF8(i).length();
			i++;
		}
		return(chars);
	}

	public int getNumStrings(){
		int strings = 0;
		int i = 1;
		while (i < thePool.howMany()){
			if (thePool.read(i).tag() == PoolEntry.cUTF8) {
				thePool.readUTF8(i);
				strings++;
			}
			i++;
		}
		return(strings);
	}

	/**
	 * Decodes whatever follows ')', so "(I)[B" gives "byte[]".
	 */
	public String getReturnType(MethodInfo m){
		String descriptor = thePool.readUTF8(m.descriptorIndex());
		int index = descriptor.indexOf(')');
		descriptor = descriptor.substring(index + 1);
		return(decodeDescriptor(descriptor));
	}

	public int getStaticFieldCount(){
		return(staticFieldCount);
	}

	/**
	 * Equals the Widget string-block part of getInfoBlockLength, and is 0 for every other version.
	 */
	public int getStringBlockLength() {
		int length = 0;
		if(jibversion.equals("Widget")) {
			length += 2;  //		u2 strblocksize;
			length += StringBlock.length * 2;

			for (int i = 0; i < StringBlock.length; i++) {
				length += 2;  //For the length count
				length += StringBlock[i].length();  //For the data itself
			}
		}
		return length;
	}

	public String getSuperClassName(){
		if (superClass != null)
			return(thePool.readUTF8(superClass.nameIndex()));
		else
			return(null);
	}

	/**
	 * True unless the character after the last ')' is 'V'. "(I)V" gives false, "(I)I" gives true,
	 * and a string with no ')' gives false.
	 */
	public boolean hasReturnValue(String name) {
		int index = name.lastIndexOf(')');
		if (index < 0) return false;
		char c = name.charAt(index+1);
		if (c != 'V')
			return true;
		else
			return false;
	}

	public boolean isApplet(){
		if (superClass != null)
			if (thePool.readUTF8(superClass.nameIndex()).equals("javacard/framework/Applet"))
				return(true);
		return(false);
	}

	/**
	 * v maps a class name to its superclass name. The walk stops when a lookup returns null or
	 * reaches javacard/framework/Applet, so the chain must end.
	 */
	public boolean isApplet(Hashtable v){
		if (superClass == null)
			return(false);

		String superName = thePool.readUTF8(superClass.nameIndex());
		if (superName.equals("javacard/framework/Applet"))
			return(true);

		// Walk up the superclass chain in the table
		while (true) {
			superName = (String)v.get(superName);
			if (superName == null)
				return(false);
			else if (superName.equals("javacard/framework/Applet"))
				return(true);
		}
	}

	public boolean isApplication(){
		for (int i = 0; i < methods.length; i++) {
			String fullName = methods[i].name() + methods[i].descriptor();
			if (fullName.equals("main([Ljava/lang/String;)V"))
				return(true);
		}
		return(false);
	}

	public boolean isArray(String string){
		// An empty string throws StringIndexOutOfBoundsException.
		if (string.charAt(0) == '[')
			return(true);
		return(false);
	}

/**
  *  For testing we create an instance of this class and read in a class file
  *	and output it again.
  */
	public static void main( String[] args) {
		// With one argument the named file is read; otherwise a dialog picks it. The version is
		// fixed at 33 before parsing.
		try {
			Disassembler dis;
			if (args.length == 1)
				dis = new Disassembler(args[0]);
			else
				dis = new Disassembler();
			dis.setJiBVersion("33");

			dis.disassemble();
			dis.output();

		} catch (Exception e) {
			System.err.println(e);
			e.printStackTrace();
		}
		System.out.println("We are stopped");
		// System.exit also ends the AWT threads that the file dialog may have started.
		System.exit(0);
	}

	// Finds the offset (within methods) of the method with the given
	// name and descriptor, or -1 if there is none
	int methodAndDescriptorOffset(String targetName) throws DisassemblerException {
		// For example, with method lengths of 12 and 20, a target that is the third method returns
		// 32.
		int offset = 0;
		int i = 0;

		while(i<methods.length) {
			String methodName = methods[i].name();
			String descriptor = methods[i].descriptor();
			if ((methodName + descriptor).equals(targetName))
				return (offset);
			offset += methods[i++].getModifiedLength(jibversion); 
		}
		return(-1);
	}

	/**
	 * Prints nothing unless debugMessages is true. Otherwise it writes imports, modifiers, name,
	 * extends, implements and the opening brace, then fields and methods, closes the class, and
	 * dumps the pool inside a block comment.
	 */
	public void output(){
		if(debugMessages) {
			this.writeImports();
			this.writeAccess();
			this.writeClassName();
			this.writeSuperclass();
			this.writeInterfaces();
			this.writeFields();
			this.writeMethods();

			theOutput.println("}");
			theOutput.println("\n/*\n"+thePool+"\n*/");
		}
	}

	public void printInterfaceArray() {
		if(interfacestringarray == null
			|| interfacearray == null)
			return;

		System.out.println("Interface Array");
		for (int i = 0; i < interfacearray.length; i++) {
			System.out.print(Integer.toHexString(interfacearray[i]&0xFF)+" ");
			System.out.println("  "+interfacestringarray[i]);
		}
	}

	void printInterfaceTable() {
		if(interfaceStrings == null
			|| hashInterfaceTable == null)
			return;

		System.out.println("Interface Dispatch Table");
		for (int i = 0; i < hashInterfaceTable.length; i++) {
			System.out.print(Integer.toHexString(hashInterfaceTable[i][0])+":");
			System.out.print(Integer.toHexString(hashInterfaceTable[i][1]));
			System.out.print("  "+interfaceStrings[i][0]);
			System.out.println(", from interface "+interfaceStrings[i][1]);
		}
	}

 	/**
 	 * Prints each dispatch entry as four hex digits, starting from the high nibble, so 0x8000
 	 * prints as "8000".
 	 */
 	void printMethodDispatchTable() {
		String temp = new String();

		if(methodDispatchStrings == null
		|| methodDispatchTable == null)
			return;

		System.out.println("Method Dispatch Table");
		for (int i = 0; i < methodDispatchTable.length; i++) {
			temp = "";
	  		for(int j = 0; j < 4; j++) {
	  			temp += Integer.toHexString((methodDispatchTable[i]>>((3-j)*4))&0x000F);
	  		}
				System.out.println(methodDispatchStrings[i]+":"+temp);
		}
	}

	public void printStringBlock(){
		if(StringBlock == null)
			return;

		System.out.println("String Block");
		for (int i = 0; i < StringBlock.length; i++) {
				System.out.println(Integer.toHexString(i)+": "+StringBlock[i]);
		}
	}

	/**
	 * The masks are the standard class access flags. Abstract with final, or final with interface,
	 * is rejected with ClassFormatError.
	 */
	void readAccessFlags() throws IOException {
		access_flags = theInput.readShort();
		isPublic = ((access_flags & 0x0001) != 0);
		isFinal = ((access_flags & 0x0010) != 0);
		isInterface = ((access_flags & 0x0200) != 0);
		isAbstract = ((access_flags & 0x0400) != 0);
		isSpecial = ((access_flags & 0x0020) != 0);  //Operands of invokespecial
		if (isAbstract && isFinal)
			throw new ClassFormatError("This class is abstract and final!");
		if(isFinal && isInterface)
			throw new ClassFormatError("This interface is final!");

	}

	/**
	 * Returns two bytes for the count plus each attribute's reported length.
	 */
	int readAttributes() throws IOException {
		int attribute_count = 2;	//count the attribute_count itself;
		int attributes_count = theInput.readUnsignedShort();
		attributes = new AttributeInfo[attributes_count];
		for (int i=0; i<attributes.length; i++) {
			attributes[i] = new AttributeInfo(theInput);
			attribute_count += attributes[i].getAttributeLength();
		}
		return attribute_count;
	}

	void readClass() throws IOException
	{
		this_class = theInput.readUnsignedShort();
		thisClass = thePool.readClassInfo(this_class);
	}

	int readConstantPool() throws IOException
	{
		thePool = new ConstantPool(theInput);
		// Adds two bytes for the pool count to the pool's own length.
		return thePool.getLength()+2;
	}

	int readFields() throws IOException
	{
		int fieldCount = 2;	//count the number of fields itself = fields_count
		fields = new FieldInfo[theInput.readUnsignedShort()];
		for (int i=0; i<fields.length; i++) {
			fields[i] = new FieldInfo(theInput, thePool);
			fieldCount += fields[i].getFieldLength();
		}
		return fieldCount;
	}

	int readInterfaces() throws IOException {
		int numInterfaces = theInput.readUnsignedShort();
		interfaces = new ClassInfo[numInterfaces];
		interface_indices = new int[numInterfaces];
		for (int i=0; i<interfaces.length; i++) {
			int ifaceIndex = theInput.readUnsignedShort();
			interface_indices[i] = ifaceIndex;
			interfaces[i] = thePool.readClassInfo(ifaceIndex);
		}
		// Two bytes for the count plus two per interface index.
		return 2+(interfaces.length*2);
	}

	void readMagic() throws IOException
	{
		magic = theInput.readInt();
		// 0xcafebabe is the standard class-file magic number.
		if (magic != 0xcafebabe)
			throw new ClassFormatError("Incorrect Magic Number: "+magic);
	}

	/**
	 * Together with readMinorVersion, this admits only class files of version 45.3.
	 */
	void readMajorVersion() throws IOException {
		major_version = theInput.readUnsignedShort();
		if (major_version != 45) 
			throw new ClassFormatError("Major Version not 45");
	}

	int readMethods(ConstantPool cp) throws IOException {
		methods = new MethodInfo[theInput.readUnsignedShort()];
		for (int i=0; i<methods.length; i++) {
		    methods[i] = new MethodInfo(theInput, cp);
			cp.readUTF8(methods[i].nameIndex());
			methods[i].getMethodLength();
		}
		return 0;
	}

	void readMinorVersion() throws IOException {
		minor_version = theInput.readUnsignedShort();
		if (minor_version != 3) 
			throw new ClassFormatError("Minor Version not 3");
	}

	/**
	 * Index 0 is the only case that leaves superClass null, and writeSuperclass, isApplet and the
	 * database methods all check for it.
	 */
	void readSuperclass() throws IOException {
		super_class = theInput.readUnsignedShort();
		if (super_class == 0) 
		    superClass = null;	// only java.lang.Object has no superclass
		else 
			superClass = thePool.readClassInfo(super_class);
	}

	/**
	 * Empties the UTF8 entries that equal one of the listed attribute names, and any UTF8 entry
	 * containing ".java".
	 */
	public void scrunchEasyStrings() {
		int tag;
		System.out.println("Scrunching easy strings.");
		for( int i=1; i < thePool.howMany(); i++ ) {			//For all constants in the pool
  			PoolEntry p = thePool.read(i);
			tag = p.tag();
			if(tag == PoolEntry.cUTF8) {
				String k = thePool.readUTF8(i);
				if(k.equals("ConstantValue") || k.equals("Exceptions") || k.equals("SourceFile") ||
					k.equals("LocalVariables") || k.equals("LocalVariableTable") || k.equals("LineNumberTable")) {
					thePool.writeUTF8(i, "");
				}
				if(k.indexOf(".java") > -1) {	// checks for a constant string, such as "foo.java"
					thePool.writeUTF8(i, "");
				}
			}
  			if(tag == PoolEntry.cDouble || tag == PoolEntry.cLong) i++;
  		}
	}
 
	 public void setFileName(String name)
	 {
	 	FileNameString = new String(name);
	 }

	 /**
	  * Throws DisassemblerException unless the string is one of ValidJiBVersions. Because the
	  * field is static, the change applies to every instance.
	  */
	 public void setJiBVersion(String version) throws DisassemblerException {
		int valid = -1;
		for(int i = 0; i < ValidJiBVersions.length; i++) {
			if(ValidJiBVersions[i].equals(version))
				valid = i;
		}
		if(valid >= 0) {
			jibversion = new String(version);
			System.out.println("Successful set of jibversion: "+version);
		} else {
			throw new DisassemblerException("Unknown JiB Version: " + version);
		}
	 }

	public void stripUselessEntries() throws DisassemblerException {
		/*  Marks which constant pool entries are written to the new class.
		 * UTF8 and NameAndType entries are dropped; above version 32,
		 * ClassInfo entries are dropped and then re-marked by the methods
		 * that use them.  Then the translation from old to new pool
		 * indices is built.
 		 */

		poolEntryTranslation = new int[thePool.howMany()];

		/********************************************/
		/*		First decide what can be deleted	*/
		/********************************************/
		// Start with every entry marked.

		for( int i=1; i < thePool.howMany(); i++ ) {
  			thePool.mark(i);
  			PoolEntry p = thePool.read(i);
  			if(p.tag() == PoolEntry.cDouble || p.tag() == PoolEntry.cLong) i++;
  		}
		
		// Above "32", including Widget, ClassInfo entries survive only if a method marks them
		// again.
		if(jibversion.compareTo("32") > 0) {
			//Throw away CPentries with CLASSREF
			for( int i=1; i < thePool.howMany(); i++ ) {
  				PoolEntry p = thePool.read(i);
  				if(p.tag() == PoolEntry.cClassInfo) thePool.unmark(i);
  				if(p.tag() == PoolEntry.cDouble || p.tag() == PoolEntry.cLong) i++;
  			}

			//Mark again the classrefs the methods use.
			for (int i=0; i<methods.length; i++) {
		    	methods[i].markClassInfoRefs(thePool);
			}
		}

		// Throw away CPentries with UTF8CONST or NAMEANDTYPECONST
		for( int i=1; i < thePool.howMany(); i++ ) {
  				PoolEntry p = thePool.read(i); 				
			if(p.tag() == PoolEntry.cUTF8 || p.tag() == PoolEntry.cNameAndType) 
				thePool.unmark(i);
			if(p.tag() == PoolEntry.cDouble || p.tag() == PoolEntry.cLong) i++;
 		}


		/********************************************/
		/*		Then delete the useless indices		*/
		/********************************************/

		// Order the existing CPentries
		int i, j;
		i = 1;
		j = 1;
		// Assigns consecutive new indices to marked entries. If entries 1 and 3 are marked and 2
		// is not, the translation is 1→1, 2→2, 3→2; an unmarked slot holds the index the next
		// marked entry will get. The second slot of a long or double is left at 0.
		while(i < thePool.howMany()) {
			PoolEntry p = thePool.read(i);
			poolEntryTranslation[i] = j;

			if(thePool.isMark(i)) 
				j++;
  			if(p.tag() == PoolEntry.cDouble || p.tag() == PoolEntry.cLong) i++;
  			i++;
		}

	}

	public void verifyByteCodes() throws DisassemblerException {
		for (int i = 0; i < methods.length; i++) {
			methods[i].verifyByteCodes();
		}
	}

	public void writeAccess(){
		if (isPublic)
			theOutput.print("public ");
		if (isFinal)
			theOutput.print("final ");
		if (isAbstract)
			theOutput.print("abstract ");
 		// Exactly one of "interface" and "class" is printed.
 		if (isInterface)
   			theOutput.print("interface ");
 		else
   			theOutput.print("class ");
	}

	/**
	 * Writes the five entry offsets as big-endian shorts in a fixed order. An I/O error is printed
	 * rather than thrown.
	 */
	public void writeAppletOffsets(DataOutputStream myoutput)
	{
		try {
			myoutput.writeShort(processOffset);
			myoutput.writeShort(installOffset);
			myoutput.writeShort(selectOffset);
			myoutput.writeShort(deselectOffset);
			myoutput.writeShort(registerOffset);
		} catch (IOException e) {
			System.out.println("This should never happen!!");
			System.out.println(e);
		}
	}

	public void writeClassName(){
		String name = thePool.readUTF8(thisClass.nameIndex());
		theOutput.print(name + " ");
	}

	/**
	 * Prints modifiers, the decoded type and the name for each field, one per line.
	 */
	public void writeFields(){
		for (int i = 0; i < fields.length; i++){
			theOutput.print("  ");
			if (fields[i].isPublic()) theOutput.print("public ");
			if (fields[i].isPrivate()) theOutput.print("private ");
			if (fields[i].isProtected()) theOutput.print("protected ");
			if (fields[i].isStatic()) theOutput.print("static ");
			if (fields[i].isVolatile()) theOutput.print("volatile ");
			if (fields[i].isTransient()) theOutput.print("transient ");
			if (fields[i].isFinal()) theOutput.print("final ");
			String d = thePool.readUTF8(fields[i].descriptorIndex());
			theOutput.print(decodeDescriptor(d) + " ");
			theOutput.print(thePool.readUTF8(fields[i].nameIndex()));
			theOutput.println(";");
		} 
	}

	/**
	 * Prints one import line for each ClassInfo entry whose dotted name is outside java.lang,
	 * skipping the second slot of longs and doubles.
	 */
	public void writeImports(){
		PoolEntry p;
		String pName;
		String name = thePool.readUTF8(thisClass.nameIndex());
		for( int i=1; i < thePool.howMany(); i++ ) {
  			p = thePool.read(i);
  			if(p.tag() == PoolEntry.cClassInfo)			// if p is a class ref
    		{
    			ClassInfo myclass = p.readClassInfo();
    			pName = thePool.readUTF8(myclass.nameIndex());	// get (initial)class name
    			pName = pName.replace('/','.');
    			// skip java.lang classes and this class itself
    			if (!pName.startsWith("java.lang.") && !pName.equals(name))
      				theOutput.println("import "+pName+";");
    		}
  			if(p.tag() == PoolEntry.cDouble || p.tag() == PoolEntry.cLong) i++;
    	}
    	theOutput.println();
	}

	public void writeInterfaces(){
		if (interfaces.length > 0){
			String interfaceName = thePool.readUTF8(interfaces[0].nameIndex());
			theOutput.print("implements " + interfaceName + " ");
			for (int i = 1; i < interfaces.length; i++){
				interfaceName = thePool.readUTF8(interfaces[i].nameIndex());
				theOutput.print(", " + interfaceName);
			}
		}
		// Opens the class body that output() later closes.
		theOutput.println(" {\n");
	}

	/**
	 * For each method, prints its debug tables, then the modifiers, return type, name, arguments,
	 * throws clause and code text.
	 */
	public void writeMethods(){
		for (int i = 0; i < methods.length; i++){
			methods[i].printLineNumberTable(thePool);
			methods[i].printLocalVariableTable(thePool);  //Only for debugging...
			theOutput.println();
			theOutput.print("  ");
			if (methods[i].isPublic())
				theOutput.print("public ");
			if(methods[i].isPrivate())
				theOutput.print("private ");
			if(methods[i].isProtected())
				theOutput.print("protected ");
			if(methods[i].isStatic())
				theOutput.print("static ");
			if(methods[i].isNative())
				theOutput.print("native ");
			if(methods[i].isSynchronized())
				theOutput.print("synchronized ");
  			if (methods[i].isAbstract())
   				theOutput.print("abstract ");

  			theOutput.print(getReturnType(methods[i]) + " ");
  			theOutput.print(thePool.readUTF8(methods[i].nameIndex()));
  			theOutput.print("(" + getArguments(methods[i]) + ")");
  			theOutput.print(getExceptions(methods[i]));
  			theOutput.println(" {\n");
  			theOutput.println(getCode(methods[i]));
  			theOutput.println("  }\n");
  		}
	}

	/**
	 * Writes the class in the order the size methods assume: the info-block size, this and super
	 * tags, field counts, the clinit and access-flags offsets, dispatch table, interface table,
	 * optional string block, marked pool entries, access flags for 32, the interface array and the
	 * methods. Returns the total bytes written, including the two-byte size prefix.
	 */
	public int writeNewClass(DataOutputStream output, JiBDB database)
		throws JiBDBException, DisassemblerException {
		int count = 0;
		int index = 0;
		byte[] DoubleB = new byte[2];

		try {
			//This may have to change to short
			output.writeShort(getInfoBlockLength());
			count += 2; //	u2 InfoBlock size;

			// Widget writes 16-bit big-endian tags, so 0x0123 becomes 0x01, 0x23. Other versions
			// write a flag byte (0x80 if the database calls the class throwable) followed by a
			// one-byte tag.
			if (jibversion.equals("Widget")) {
				index = database.classTag(ClassNameString);
				System.out.println("this_class is "+Integer.toHexString(index));
				DoubleB[0] = (byte)((index>>8)&0x000000FF);	
				DoubleB[1] = (byte)(index&0x000000FF);
			} else {
				if(database.isThrowable(ClassNameString))
					DoubleB[0] = (byte)0x80;
				else
					DoubleB[0] = 0;
				DoubleB[1] = (byte)database.classTag(ClassNameString);
			}

			output.write(DoubleB);
			count += DoubleB.length;

			if(jibversion.equals("Widget")) {	//16 bit ref
				index = database.classTag(SuperClassNameString);
				DoubleB[0] = (byte)((index>>8)&0x000000FF);	
				DoubleB[1] = (byte)(index&0x000000FF);
			} else {
				DoubleB[0] = 0;
				DoubleB[1] = (byte)database.classTag(SuperClassNameString);
			}

			output.write(DoubleB);
			count += DoubleB.length;

			//This may have to change to short
			output.write(staticFieldCount);
			output.write(instanceFieldCount);

			output.writeShort(clinitOffset);
			output.writeShort(accessFlagsOffset);
			// Covers the two count bytes and the two shorts above: 1 + 1 + 2 + 2.
			count += 6;  //staticFields, instanceFields, clinitOffset, accFlagsOffset

			// The prefix is the table's size in bytes, so three entries write 6.
			output.write((methodDispatchTable.length)*2);
			count++;

			for (int i=0; i<methodDispatchTable.length; i++){
				output.writeShort(methodDispatchTable[i]);
			}
			count += methodDispatchTable.length*2;

			if(jibversion.compareTo("32") > 0) {
				output.write((hashInterfaceTable.length)*2);
				count++;
				for (int i=0; i<hashInterfaceTable.length; i++){
					output.write(hashInterfaceTable[i]);
				}
				count += hashInterfaceTable.length*2;
			}

			// Recomputes the block size the same way buildStringBlock and getStringBlockLength lay
			// it out.
			if(jibversion.equals("Widget")) {
				int myoffset = 0;
				myoffset += StringBlockOffsets.length * 2;
				for (int i = 0; i < StringBlock.length; i++) {
		    		myoffset += 2; //This is to take care of the 'size' field
		    		myoffset += StringBlock[i].length();
				}
				output.writeShort(myoffset);	// Size of String Block
				count += 2;
				for (int i = 0; i < StringBlockOffsets.length; i++) {
		    		output.writeShort(StringBlockOffsets[i]);
		    		count += 2;  // Size of offset
				}
				for (int i = 0; i < StringBlock.length; i++) {
					output.writeShort(StringBlock[i].length());
		    	count += 2;  // Two for short size of String
		    	output.write(StringBlock[i].getBytes());
		    	count += StringBlock[i].length();  //For the data itself
				}
			}

			// Only entries left marked by stripUselessEntries are written. The second slot of
			// longs and doubles is skipped, matching the loop that built poolEntryTranslation.
			for(int i = 1; i < thePool.howMany(); i++) {
				if(thePool.isMark(i)) {
					count += thePool.writeEntry(i, output, jibversion,
						database, methodDispatchStrings, StringBlock, ClassNameString,
						debugMessages);
				}
  				if(thePool.read(i).tag() == PoolEntry.cDouble || thePool.read(i).tag() == PoolEntry.cLong) i++;
			}

			if(jibversion.equals("32")) {
				output.writeShort(access_flags);	//This may have to change to short
				count += 2;
			}
			// The interface count is a single byte on every version, while Widget entries are
			// shorts.
			output.write(interfacearray.length);
			count ++;	//This may have to change to short for Widget
			for (int i = 0; i < interfacearray.length; i++) {
				if(jibversion.equals("Widget"))	//This may have to change to short for Widget
					output.writeShort(interfacearray[i]);
				else
					output.write(interfacearray[i]);
			}
			if(jibversion.equals("Widget")) {	//16 bit ref
				count += interfacearray.length*2;
			} else {
				count += interfacearray.length;
			}

			for(int i = 0; i < methods.length; i++){
				count += methods[i].writeEntry(output, jibversion,
					poolEntryTranslation, database);
			}
		}

		catch (IOException e) {
			throw new DisassemblerException("Error writing class " + ClassNameString + ": " + e);
		}
		return count;
	}

	/**
	 * Produces the same byte layout as writeNewClass, as assembler text through ToA51, after
	 * comment lines naming the file and superclass. A fresh ToA51 writer is created before several
	 * of the groups.
	 */
	public void writeRomImage(PrintWriter output, JiBDB database)
		throws JiBDBException, DisassemblerException {

		int index = 0;
		byte[] DoubleB = new byte[2];


		ToA51 xOut;

		output.println();
		output.println("; "+FileNameString);
		output.println("; SuperClass is "+SuperClassNameString);
		try {
			// The label uses the simple name after the last '/', so "javacard/framework/Applet"
			// gives ";Applet:".
			String strName = ";"+ClassNameString.substring(ClassNameString.lastIndexOf("/")+1, ClassNameString.length());
			output.println(strName+":");

			xOut = new ToA51(output);
			xOut.writeShort(this.getInfoBlockLength());

			if (jibversion.equals("Widget")) {
				index = database.classTag(ClassNameString);
				DoubleB[0] = (byte)((index>>8)&0x000000FF);
				DoubleB[1] = (byte)(index&0x000000FF);
			} else {
				if(database.isThrowable(ClassNameString))
					DoubleB[0] = (byte)0x80;
				else
					DoubleB[0] = 0;
				DoubleB[1] = (byte)database.classTag(ClassNameString);
			}
			
			xOut.write(DoubleB);

			if(jibversion.equals("Widget")) {
				index = database.classTag(SuperClassNameString);
				DoubleB[0] = (byte)((index>>8)&0x000000FF);	
				DoubleB[1] = (byte)(index&0x000000FF);
			} else {
				DoubleB[0] = 0;
				DoubleB[1] = (byte)database.classTag(SuperClassNameString);
			}

			xOut.write(DoubleB);

			output.println();
			xOut = new ToA51(output);
			xOut.write(staticFieldCount);
			xOut.write(instanceFieldCount);
			xOut.writeShort(clinitOffset);
			xOut.writeShort(accessFlagsOffset);

			xOut = new ToA51(output);
			xOut.write((methodDispatchTable.length)*2);
			for (int i=0; i<methodDispatchTable.length; i++){
				xOut.writeShort(methodDispatchTable[i]);
			}

			// The Widget test adds nothing, since "Widget" already sorts after "32".
			if(jibversion.compareTo("32") > 0 || jibversion.equals("Widget")) {
				xOut = new ToA51(output);
				xOut.write(hashInterfaceTable.length*2);
				for (int i=0; i<hashInterfaceTable.length; i++){
					xOut.write(hashInterfaceTable[i]);
				}
			}

			if (jibversion.equals("Widget")) { 
				int len = 0;
				len += StringBlockOffsets.length * 2;
				for (int i = 0; i < StringBlock.length; i++) {
		    		len += 2;  //For the length count
		    		len += StringBlock[i].length();  //For the data itself
				}
				xOut.writeShort(len);
				for (int i = 0; i < StringBlockOffsets.length; i++) {
		    		xOut.writeShort(StringBlockOffsets[i]);
				}

				for (int i = 0; i < StringBlock.length; i++) {
					xOut.writeShort(StringBlock[i].length());
		    		xOut.write(StringBlock[i].getBytes());
				}
			}

			xOut = new ToA51(output);
			for(int i = 1; i < thePool.howMany(); i++) {
				if(thePool.isMark(i)) {
					thePool.writeEntry(i, xOut, jibversion, database,
						methodDispatchStrings, StringBlock, ClassNameString, debugMessages);
				}
  				if(thePool.read(i).tag() == PoolEntry.cDouble || thePool.read(i).tag() == PoolEntry.cLong) i++;
			}

			if(jibversion.equals("32"))
				xOut.writeShort(access_flags);

			xOut.write(interfacearray.length);	//This may have to change to short
			for (int i = 0; i < interfacearray.length; i++) { 
				if(jibversion.equals("Widget"))		//This may have to change to short
					xOut.writeShort(interfacearray[i]);
				else
					xOut.write(interfacearray[i]);
			}

			for(int i = 0; i < methods.length; i++){
				methods[i].writeEntry(xOut, jibversion, poolEntryTranslation, database);
			}

			output.println();
		}
		catch (IOException e) {
			throw new DisassemblerException("Error writing ROM image of " + ClassNameString + ": " + e);
		}
	}

	/**
	 * A null superclass prints "extends itself!!!", and a zero name index prints no extends
	 * clause.
	 */
	public void writeSuperclass(){
		if (superClass != null) {
			if (superClass.nameIndex() != 0) {
			    String superclassName = thePool.readUTF8(superClass.nameIndex());
			    superclassName = superclassName.replace('/','.');
			    theOutput.print("extends " + superclassName + " ");
			}
		} else
			theOutput.print("extends itself!!! ");
	}
}
