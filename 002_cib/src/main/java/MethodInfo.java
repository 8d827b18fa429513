/*
 * Reads one class-file method entry from a stream: its access flags, its name and descriptor pool
 * indexes, and its attributes. While reading, it also records where the Code and Exceptions
 * attributes begin inside the entry. After copyStringsToStructures has resolved the name and
 * descriptor through the ConstantPool, most other work is handed to the attribute named "Code":
 * marking and remapping pool references, checking bytecodes, line-number and local-variable
 * output, and writing. The other attributes only add to lengths and offsets. Both writeEntry
 * overloads pass a parameter count taken from the descriptor, along with the exception table class
 * names.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class MethodInfo {
  int accessflags;
  int nameIndex;
  private String name;
  int descriptorIndex;
  private String descriptor;
  int numberOfArgs = 0;
  AttributeInfo[] attributes;
  /**
   * Size of the entry as measured in the constructor: 8 header bytes plus each attribute's
   * getAttributeLength. getLength recomputes a size from each attribute's getLength instead.
   */
  int methodInfoLength;
  /**
   * CodeOffset and ExceptionOffset hold the running size at the point the matching attribute is
   * reached. They are at least 8 when set, so 0 means that attribute was not seen.
   */
  int CodeOffset = 0;
  int ExceptionOffset = 0;
  /**
   * Filled by copyStringsToStructures from the Code attribute and passed to both writeEntry
   * overloads. It stays null when the method has no Code attribute.
   */
  String[] ExceptionTableClassNames;
  /**
   * Masks for bits of accessflags. Each isX method tests one mask with a bitwise AND, so several
   * can be true at once.
   */
  public static final int cPublic = 		0x0001;
  public static final int cPrivate = 		0x0002;
  public static final int cProtected = 	0x0004;
  public static final int cStatic = 		0x0008;
  public static final int cFinal = 		0x0010;
  public static final int cSynchronized = 0x0020;
  public static final int cNative = 		0x0100;
  public static final int cAbstract = 	0x0400;
  public MethodInfo(DataInputStream dis, ConstantPool pool) throws IOException {
    accessflags = dis.readUnsignedShort();
    nameIndex = dis.readUnsignedShort();
    descriptorIndex = dis.readUnsignedShort();
    attributes = new AttributeInfo[dis.readUnsignedShort()];
    // The four 16-bit fields just read take 8 bytes, which is where the first attribute starts.
    methodInfoLength = 8;
    for (int i = 0; i < attributes.length; i++) {
      attributes[i] = new AttributeInfo(dis);
      String name = pool.readUTF8(attributes[i].nameIndex);
      // The offset is taken before this attribute's length is added, so it marks the attribute's
      // start. For example, a Code attribute whose getAttributeLength is 40, followed by
      // Exceptions, gives CodeOffset 8 and ExceptionOffset 48.
      if (name.equals("Code"))
        CodeOffset = methodInfoLength;
      if (name.equals("Exceptions"))
        ExceptionOffset = methodInfoLength;
        // This runs for every attribute, not only Exceptions, because neither if has braces.
        methodInfoLength = methodInfoLength + attributes[i].getAttributeLength();
    }
  }
  public void addLineNumberTable(DBMethodItem method, ConstantPool pool) {
        for (int i = 0; i < attributes.length; i++) {
                if (attributes[i].name().equals("Code") ) {
                        try {
                                CodeAttribute code = new CodeAttribute(attributes[i]);
                                code.addLineNumberTable(method, pool );
                        } catch ( IOException ioe ) {
                                System.out.println ( "Problem converting to CodeAttribute " + ioe.toString() );
                        }
                }
        }
  }
  public void addLocalVariableTable(DBMethodItem method, ConstantPool pool) {
        for (int i = 0; i < attributes.length; i++) {
                if (attributes[i].name().equals("Code") ) {
                        try {
                                CodeAttribute code = new CodeAttribute(attributes[i]);
                                code.addLocalVariableTable(method, pool );
                        } catch ( IOException ioe ) {
                                System.out.println ( "Problem converting to CodeAttribute " + ioe.toString() );
                        }
                }
        }
  }
  public static int calcNumberOfArgs( String descr ) {
    int num = 0;
    // A descriptor without '(' has no parameter list and yields 0.
    if ( descr.indexOf('(')<0 )
      return 0;
    for ( int i = descr.indexOf('(')+1; (i<descr.length())&&(i<descr.lastIndexOf(')')); i++ ) {
      // Only the letters handled below are counted; any other character in the list, such as D, F
      // or J, adds nothing.
      switch ( descr.charAt(i) ) {
        case 'L':
          num++;
          // Jumping to the ';' skips the class name so its letters are not counted; a missing ';'
          // ends the loop.
          i = descr.indexOf(';',i);
          if ( i<0 )
            i = descr.length();
          break;
        case 'B':
        case 'C':
        case 'I':
        case 'S':
        case 'Z':
          num++;
          break;
        case '[':
          num++;
          // The dimensions are skipped, and for an object array the element class name too, so
          // their letters are not counted.
          while ( descr.charAt(++i)=='[' )
            ;
          if ( descr.charAt(i)=='L' ) {
            i = descr.indexOf(';',i);
            if ( i<0 ) {
              i = descr.length();
            }
          }
          break;
      }
    }
    return num;
  }
  /**
   * Must run before name(), descriptor() or writeEntry, which use the strings resolved here;
   * calcNumberOfArgs would throw on a null descriptor.
   */
  public void copyStringsToStructures(ConstantPool pool) throws DisassemblerException {
    name = pool.readUTF8(nameIndex);
    descriptor = pool.readUTF8(descriptorIndex);
    for ( int i=0; i<attributes.length; i++ ) {
      // Each attribute copies its own strings before its name is compared. If several attributes
      // are named Code, the last one's exception class names are kept.
      attributes[i].copyStringsToStructures(pool);
      if ( attributes[i].name().equals("Code") )
      	ExceptionTableClassNames = attributes[i].getExceptionTableClassNames(pool);
     }
  }
  public String descriptor() {
    return descriptor;
  }
  public int descriptorIndex() {
    return descriptorIndex;
  }
  public AttributeInfo[] getAttributes() {
    return attributes;
  }
  public int getCodeLength(ConstantPool pool) {
    int length = 0;
    for ( int i=0; i<attributes.length; i++ ) {
      if ( pool.readUTF8(attributes[i].nameIndex).equals("Code") ) {
        byte[] ai = attributes[i].getInfoArray();
        // An info array of 8 bytes or fewer leaves length at 0, as does having no Code attribute.
        // With several Code attributes, the last one wins.
        if ( ai.length>8 ) {
          // Bytes 4 to 7 form a big-endian 32-bit value, and masking each byte with 255 stops sign
          // extension; for example, 00 00 01 2C gives 300.
          int l = ((ai[4]&255)<<24)|((ai[5]&255)<<16)|((ai[6]&255)<<8)|(ai[7]&255);
          length = l;
        }
      }
    }
    return length;
  }
  public int getCodeOffset(ConstantPool pool) throws IOException {
    // Adds the getLength of each attribute before the first Code attribute to the 8 header bytes,
    // so one attribute of length 10 ahead of Code gives 18. Without a Code attribute, the size of
    // the whole entry is returned.
    int codeOffset = 8;
    for ( int i=0; i<attributes.length; i++ ) {
      if ( pool.readUTF8(attributes[i].nameIndex()).equals("Code") ) {
        break;
      }
      codeOffset = codeOffset+attributes[i].getLength();
    }
    return codeOffset;
  }
  /**
   * Set only in the constructor, and 0 when no Exceptions attribute was read.
   */
  public int getExceptionOffset() {
    return ExceptionOffset;
  }
  public int getLength() {
    int length = 0;
    // These four additions count the 16-bit access flags, name index, descriptor index and
    // attribute count.
    length = length+2;
    length = length+2;
    length = length+2;
    length = length+2;
    for ( int i=0; i<attributes.length; i++ )
      length = length+attributes[i].getLength();
    return length;
  }
  public int getMethodLength() {
    return methodInfoLength;
  }
  public int getModifiedLength(String fType) throws DisassemblerException {
    // Only Code attributes add to this, so a method without one reports 0.
    int addLength = 0;
    for (int i=0; i<attributes.length; i++) {
      if ( attributes[i].name().equals("Code") ) {
        addLength = addLength+attributes[i].getModifiedLength(fType);
      }
    }
    return addLength;
  }
  public boolean isAbstract() {
    return ( accessflags & cAbstract )!=0;
  }
  public boolean isFieldReferenced( String str, ConstantPool cPool ) {
    // Only the first Code attribute is examined; false means there is no Code attribute.
    for ( int i=0; i<attributes.length; i++ ) {
      if ( attributes[i].name().equals("Code") ) {
        return attributes[i].isFieldReferenced(str, cPool );
      }
    }
    return false;
  }
  public boolean isNative() {
    return ( accessflags & cNative )!=0;
  }
  public boolean isPrivate() {
    return ( accessflags & cPrivate )!=0;
  }
  public boolean isProtected() {
    return ( accessflags & cProtected )!=0;
  }
  public boolean isPublic() {
    return ( accessflags & cPublic )!=0;
  }
  public boolean isStatic() {
    return ( accessflags & cStatic )!=0;
  }
  public boolean isSynchronized() {
    return ( accessflags & cSynchronized )!=0;
  }
  public void markClassInfoRefs(ConstantPool pool) throws DisassemblerException {
    for ( int i=0; i<attributes.length; i++ ) {
      if ( attributes[i].name().equals("Code") )
        attributes[i].markClassInfoRefs(pool);
    }
  }
  public String name() {
    return name;
  }
  public int nameIndex() {
    return nameIndex;
  }
  public void printLineNumberTable(ConstantPool pool) {
        for (int i = 0; i < attributes.length; i++) {
                if (attributes[i].name().equals("Code") ) {
                        try {
                                CodeAttribute code = new CodeAttribute(attributes[i]);
                                code.printLineNumberTable(pool);
                        } catch ( IOException ioe ) {
                                System.out.println ( "Problem converting to CodeAttribute " + ioe.toString() );
                        }
                }
        }
  }
  public void printLocalVariableTable(ConstantPool pool) {
        for (int i = 0; i < attributes.length; i++) {
                if (attributes[i].name().equals("Code") ) {
                        try {
                                CodeAttribute code = new CodeAttribute(attributes[i]);
                                code.printLocalVariableTable(pool);
                        } catch ( IOException ioe ) {
                                System.out.println ( "Problem converting to CodeAttribute " + ioe.toString() );
                        }
                }
        }
  }
  public String toString() {
    return ("NameIndex: "+nameIndex+";\tDescriptorIndex: "+descriptorIndex);
  }
  public void updatePoolEntryRefs(int[] indexMap) throws DisassemblerException {
    // indexMap is passed unchanged to each Code attribute; the other attributes are left alone.
    for ( int i=0; i<attributes.length; i++ ) {
      if ( attributes[i].name().equals("Code") )
        attributes[i].updatePoolEntryRefs(indexMap);
     }
  }
  public void verifyByteCodes() throws DisassemblerException {
    for ( int i=0; i<attributes.length; i++ ) {
      if ( attributes[i].name().equals("Code") )
        attributes[i].verifyByteCodes();
     }
  }
  public void writeEntry(ToA51 f, String destClassName, int[] indexMap, JiBDB db) throws IOException, JiBDBException {
    // Needs copyStringsToStructures first, so that descriptor and ExceptionTableClassNames are
    // set.
    System.out.println("Writing Method: "+name+descriptor );
    int numberOfArgs = calcNumberOfArgs(descriptor);
    for ( int i=0; i<attributes.length; i++ ) {
      if ( attributes[i].name().equals("Code") )
        attributes[i].writeEntry(f, numberOfArgs, destClassName, indexMap, db, ExceptionTableClassNames );
    }
  }
  public int writeEntry(DataOutputStream dos, String destClassName, int[] indexMap, JiBDB db) throws IOException, JiBDBException {
    // Returns the sum of what each Code attribute's writeEntry reports; no other attribute is
    // written here, so a method without Code returns 0.
    int length = 0;
    System.out.println("Writing Method: "+name+descriptor );
    int numberOfArgs = calcNumberOfArgs(descriptor);
    for ( int i=0; i<attributes.length; i++ ) {
      if ( attributes[i].name().equals("Code") )
        length = length+attributes[i].writeEntry(dos, numberOfArgs, destClassName, indexMap, db, ExceptionTableClassNames );
    }
    return length;
  }
}
