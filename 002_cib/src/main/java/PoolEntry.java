/*
 * Holds one class-file constant pool entry and turns it into replacement bytes for output. The
 * constructor reads a tag byte and a body from a stream into data; the body is either fixed-size
 * or, for UTF8, length-prefixed. The read* methods decode that body for their own tag, and
 * copyStringsToStructures resolves class, member and string names through a ConstantPool. getEntry
 * then builds replacement bytes from those names, using tags looked up in a JiBDB and a layout
 * chosen by version strings. The writeEntry methods emit an optional tag byte plus those bytes.
 * For ref, ClassInfo and String entries, copyStringsToStructures has to run before getEntry or
 * writeEntry, because those read classname, name and descriptor.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

// A java Class file should always have utility classes associated with
// it.  PoolEntry is one of them.  Each constant pool entry has
// a u1 tag denoting its type.  There are several types of constant
// pool entires.
public class PoolEntry
    {
        /**
         * Tag values of the class file constant pool. The constructor accepts only these eleven,
         * and each read* method checks for its own value before decoding data.
         */
        public static final int cUTF8               = 1;
        public static final int cInteger            = 3;
        public static final int cFloat              = 4;
        public static final int cLong               = 5;
        public static final int cDouble             = 6;
        public static final int cClassInfo          = 7;
        public static final int cString             = 8;
        public static final int cFieldRef           = 9;
        public static final int cMethodRef          = 10;
        public static final int cInterfaceMethodRef = 11;
        public static final int cNameAndType        = 12;

        /// Array type codes used by Java Card
    static final int BOOLEANARRAY = 4;
    static final int SHORTARRAY  = 8;
    static final int BYTEARRAY   = 9;
    static final int INTARRAY   = 10;

        /**
         * Set and cleared only through mark() and unmark(). Nothing in this class branches on it
         * except isMark().
         */
        boolean mark = false;
        /**
         * Entry body without the tag byte and, for UTF8, without its two-byte length. The
         * constructor sizes it exactly; writeArray or writeUTF8 replace it.
         */
        byte[] data;
        /**
         * classname, name and descriptor stay null until copyStringsToStructures fills the ones
         * this entry's tag uses.
         */
        String classname;
        String name;
        String descriptor;
        /**
         * One of the c* constants. getEntry, both length methods and writeEntry all branch on it.
         */
        int tag;
        /**
         * Bytes the entry took in the input: tag, plus the UTF8 length field, plus data. The
         * constructor sets it and writeArray resets it; a MethodRef gives 1 + 4 = 5.
         */
        short poolEntryLength = 0;

        /**
         * Reads one entry from the stream's current position: a tag byte, then a body whose size
         * is fixed by the tag or, for UTF8, given by a two-byte length. On return the stream sits
         * at the start of the next entry, so repeated calls walk the pool in order.
         */
        public PoolEntry( DataInputStream dis) throws IOException
            {
                int length;
                tag = dis.readUnsignedByte();
                // Counts the tag byte. The switch adds 2 for a UTF8 length field and then the body
                // length is added, so a UTF8 body of 5 bytes ends at 1 + 2 + 5 = 8.
                poolEntryLength++;     // record the tag length

                switch (tag)
                    {
                    case cUTF8:
                        // Unsigned big-endian count of UTF8 body bytes, 0 to 65535. A count of 0
                        // gives an empty data array, which decodes to an empty string.
                        length = dis.readUnsignedShort();
                        poolEntryLength += 2;            // record the length length
                        break;

                    case cInteger:            // all the constants except UTF8
                    case cFloat:
                        // Integer and Float bodies are 4 raw bytes, high byte first, decoded by
                        // readInteger and readFloat.
                        length = 4;
                        break;

                    case cLong:
                    case cDouble:
                        // Long and Double bodies are 8 bytes, high byte first.
                        length = 8;
                        break;
                    case cClassInfo:
                    case cString:
                        // ClassInfo and String each hold a single 2-byte constant pool index.
                        length = 2;
                        break;
                    case cFieldRef:
                    case cMethodRef:
                    case cInterfaceMethodRef:
                    case cNameAndType:
                        // Refs and NameAndType hold two 2-byte indices, decoded by readRef or
                        // readNameAndType.
                        length = 4;
                        break;
                    default:
                        // An unknown tag throws here, before data is allocated, leaving the stream
                        // just past the tag byte.
                        throw new ClassFormatError("Unrecognized Constant Type " + tag) ;
                    }
                // The array has exactly the body size, so the readNBytes count below tells a short
                // stream from a full one.
                data = new byte[length];
                poolEntryLength += length;           // record the data length
                // data is read until full; a stream that ends before that raises
                // ClassFormatError.
                if( dis.readNBytes(data, 0, data.length) != data.length )
                    throw new ClassFormatError("Not enough data to fill array");
            }

        /**
         * Counts the parameters in a method descriptor by scanning from just past '(' up to the
         * last ')'. Each I, C, S, Z or B counts once, as does each L...; class type and each
         * array. For (I[BLjava/lang/String;)V it counts I, then [ with its B stepped over, then
         * the String type, giving 3.
         */
        public int  brycalcNumberOfArgs(String descriptor)
            {
                int nargs = 0;
                int itemSeparatorIdx;

                int pos = descriptor.indexOf('(');
                if( pos < 0) return 0;  // assume a field ref - do not continue
                pos++;
                // Stopping at the last ')' keeps the return type out of the count. With no ')' at
                // all, lastIndexOf is -1, the loop never runs and 0 is returned.
                while( pos < descriptor.length() && pos < descriptor.lastIndexOf(')'))
                    {
                        switch( descriptor.charAt(pos))
                            {
                            case 'I':                                                       // integer
                            case 'C':                                                       // char
                            case 'S':                                                       // short
                            case 'Z':                                                       // boolean
                            case 'B':                                                       // byte
                                nargs++;
                                break;

                            case 'L':
                                nargs++;
                                // Jumps to the ';' ending the class name so its letters are not
                                // counted, and the pos++ at the loop end moves past it. Without a
                                // ';', pos jumps to the end and the scan stops.
                                itemSeparatorIdx = descriptor.indexOf(';', pos);
                                if( itemSeparatorIdx < 0)
                                    pos = descriptor.length();
                                else
                                    pos = itemSeparatorIdx;
                                break;
                            // An array counts once and its dimensions are stepped over, with an
                            // object element skipped to its ';' as above.
                            case '[':
                                nargs++;
                                do pos++; while( descriptor.charAt(pos) == '[');
                                if( descriptor.charAt(pos) == 'L')
                                    {
                                        itemSeparatorIdx = descriptor.indexOf(';', pos);
                                        if( itemSeparatorIdx < 0)
                                            pos = descriptor.length();
                                        else
                                            pos = itemSeparatorIdx;
                                    }
                            // Characters not listed, such as J, F and D, add nothing to the count.
                            // The '[' case also falls through to here.
                            default:
                                break;
                            }
                        // Steps past the character just handled, or past the ';' that the L
                        // handling left pos on.
                        pos++;
                    }
                return nargs;
            }

        public String classname()
            {
                return classname;
            }

        /**
         * Resolves the entry's indices into strings through cp and stores them for getEntry. Refs
         * take classname, name and descriptor from a RefInfo, ClassInfo takes only classname, and
         * String takes only name; any other tag leaves all three unchanged.
         */
        public void copyStringsToStructures(ConstantPool cp)
            {
                if( tag == cFieldRef ||
                    tag == cMethodRef ||
                    tag == cInterfaceMethodRef )
                    {
                        // readRef throws for any tag but the three ref tags, which is why the test
                        // above guards this call.
                        RefInfo ri = readRef();
                        ri.copyStringsToStructures(cp);
                        classname = ri.classname();
                        name =      ri.name();
                        descriptor = ri.descriptor();
                    }
                if( tag == cClassInfo)
                    {
                        ClassInfo ci = readClassInfo();
                        ci.copyStringsToStructures(cp);
                        classname = ci.name();
                    }
                if( tag == cString)
                    {
                        // readString gives the index of the UTF8 entry whose decoded text becomes
                        // name. getEntry's String branch later looks that text up in the string
                        // table.
                        name = cp.read( readString() ).readUTF8();
                    }
            }

        public String descriptor()
            {
                return descriptor;
            }

        /**
         * Builds the bytes that replace this entry's body, and needs copyStringsToStructures to
         * have set the names first. Integer returns its own data array, refs give 4 bytes of
         * class, field or method tags from bdb, and ClassInfo gives 4 or 2 bytes. String gives 4
         * bytes only for version "Widget". Refs and the first ClassInfo test choose their layout
         * from JiBVersion.getJiBVersion(), not from the version argument. Any other tag, UTF8
         * included, ends in JiBDBException.
         */
        public byte[] getEntry(String version,
                               JiBDB bdb,
                               String[] methodstrings,
                               String[] StringTable,
                               String CurrentClassName,
                               boolean Debug
            )
            throws DisassemblerException, JiBDBException
            {
                byte retval[];
                /// Integers are returned unchanged.
                if( tag == cInteger ) return( data );

                if( tag == cFieldRef ||
                    tag == cMethodRef ||
                    tag == cInterfaceMethodRef )
                    {
                        int classTag;

                        // A new Java array starts zeroed, so any byte a case leaves unset is
                        // output as 0, such as bytes 0 and 1 of an interface method ref.
                        retval = new byte[4];
                        switch( tag)
                            {
                                /// Field ref replacement: class tag (2 bytes),
                                /// 0x00 for an instance field or 0x80 for a static field, field tag
                            case cFieldRef:
                                // Get Class Tag:
                                classTag = bdb.classTag( classname );
                                // Under the "Widget" JiB version the class tag fills two bytes,
                                // high byte first. Otherwise byte 0 is 0 and only the tag's low 8
                                // bits are kept, so a tag of 0x0123 becomes 00 23.
                                if( JiBVersion.getJiBVersion().equals("Widget"))
                                    {
                                        retval[0] = (byte) ((classTag >> 8) & 0xff );          // Class Index Hi
                                        retval[1] = (byte) (classTag & 0xff);                  // Class Index Lo
                                    }
                                else
                                    {
                                        retval[0] = 0x00;
                                        retval[1] = (byte) (classTag);                         // Class Index Lo
                                    }
                                // Byte 2 marks the field kind: 0x00 pairs with an instance field
                                // tag, 0x80 with a static field tag, both from bdb and cut to one
                                // byte. A static field tag of 5 gives bytes 2 and 3 as 80 05.
                                if( bdb.isInstanceField( classTag, name) )
                                    {
                                        //  simple class type Instance Field
                                        retval[2] = 0x00;
                                        retval[3] = (byte) bdb.instanceFieldTag( classTag, name );
                                    }
                                else
                                    {
                                        // Static field
                                        retval[2] = (byte) 0x80;
                                        retval[3] = (byte) bdb.staticFieldTag( classTag, name ); // Field Tag
                                    }
                                break;

                                /// Method ref replacement: class tag (2 bytes),
                                /// flags (0x80 native, 0x40 has return value) with argument count, method tag
                            case cMethodRef:
                                // Get Class Tag:
                                classTag = bdb.classTag( classname );
                                // Add class Info
                                if( JiBVersion.getJiBVersion().equals("Widget"))
                                    {
                                        retval[0] = (byte) ((classTag >> 8) & 0xff );          // Class Index Hi
                                        retval[1] = (byte) (classTag & 0xff);                  // Class Index Lo
                                    }
                                else
                                    {
                                        retval[0] = 0x00;
                                        retval[1] = (byte) (classTag);                          // Class Index Lo
                                    }
                                // Byte 2 holds 0x80 for native, 0x40 when the return type is not
                                // V, and the argument count in its low 6 bits.
                                retval[2] = 0x00;

                                if( bdb.isNative( name ))
                                    {
                                        // The compound assignment narrows 0xffffff80 to a byte, so
                                        // this sets just bit 0x80.
                                        retval[2] |= (0xffffff80);  // Native flag
                                        if( this.hasReturnValue( descriptor ) )
                                            retval[2] |= 0x40;
                                        // The count must fit in 6 bits, so more than 63 arguments
                                        // throws. A native method with descriptor (SB)S gives 0x80
                                        // | 0x40 | 2 = 0xC2.
                                        int No_of_args = MethodInfo.calcNumberOfArgs(descriptor);
                                        if( No_of_args > 0x3f){
                                            throw new DisassemblerException( "Nargs > 63: " + No_of_args);
                                        }
                                        else
                                            retval[2] |= (No_of_args & 0x3f);
                                        // Native methods take byte 3 from bdb's native method tag,
                                        // looked up by name only, not by descriptor.
                                        retval[3] = (byte) bdb.nativeMethodTag(name );
                                        if( Debug )
                                            System.out.println("Next Ref replacement is Native.");

                                    }
                                else
                                    {
                                        // Non-native method - looked up in the method dispatch strings

                                        // Return value flag
                                        if( this.hasReturnValue( descriptor ) )
                                            {
                                                retval[2] |= 0x40;
                                            }
                                        int no_of_args = MethodInfo.calcNumberOfArgs( descriptor);
                                        if( no_of_args > 0x3f)
                                            throw new DisassemblerException("Nargs > 63: " + no_of_args);
                                        else
                                            retval[2] |= (no_of_args & 0x3f );
                                        // Non-native methods are found by name plus descriptor,
                                        // such as foo(IS)Z, in a dispatch string list. A method of
                                        // the class now being processed uses the caller's
                                        // methodstrings; any other class uses a list bdb builds
                                        // for it. The position found becomes the method tag, cut
                                        // to one byte.
                                        if( CurrentClassName.equals( classname ))
                                            {
                                                if( Debug )
                                                    System.out.println("Ref in this class");
                                                retval[3] =                        // Method tag
                                                    (byte) getMethodRef( methodstrings, name + descriptor);
                                            }
                                        else
                                            {
                                                if( Debug )
                                                    System.out.println("Ref outside this class");
                                                retval[3] =                        // Method tag
                                                    (byte) getMethodRef( bdb.buildMethodDispatchStrings( classname), name + descriptor);
                                            }
                                    }
                                break;
                            case cInterfaceMethodRef:
                                // Interface method refs leave bytes 0 and 1 at 0 and put the
                                // argument count in byte 2 with no native or return flag. Byte 3
                                // is the low 8 bits of bdb's hash of class name, member name and
                                // descriptor joined together.
                                int no_of_args = MethodInfo.calcNumberOfArgs( descriptor);
                                if( no_of_args > 0x3f)
                                    throw new DisassemblerException("Nargs > 63: " + no_of_args);
                                else
                                    retval[2] |= (no_of_args & 0x3f );

                                retval[3] = (byte) (bdb.interfaceMethodHash( classname + name + descriptor) );
                                break;
                            default:
                                retval[0] = (byte) 0xff;
                                retval[1] = (byte) 0xff;
                                retval[2] = (byte) 0xff;
                                retval[3] = (byte) 0xff;
                                break;
                            }
                        // With Debug set, prints the resolved names and the four replacement bytes
                        // as two-digit hex.
                        if( Debug )
                            {
                                System.out.print("Replaced Ref for: ");
                                System.out.print( classname + ", ");
                                System.out.print( name + ", ");
                                System.out.print( descriptor);
                                System.out.print(", With " + hexString(retval[0]&0xff ));
                                System.out.print( " " + hexString(retval[1]&0xff ));
                                System.out.print( " " + hexString(retval[2]&0xff ));
                                System.out.println( " " + hexString(retval[3]&0xff ));
                            }
                        return retval;
                    }
                if( tag == cClassInfo)
                    {
                        // The "Widget" JiB version yields 4 bytes: class tag in bytes 0 and 1,
                        // flags in byte 2, and 0 in byte 3. The class tag is looked up for
                        // classname as given, array descriptors included, before the array test.
                        if( JiBVersion.getJiBVersion().equals("Widget"))
                            {
                                retval = new byte[4];
                                int classTag = bdb.classTag( classname );
                                if( classname.charAt(0) == '[')
                                    {
                                        // An object or array type
                                        if( classname.charAt(1) == 'L')
                                            {
                                                // Array of objects
                                                String unArrayedClassName = classname.substring(2, classname.length()-1 );
                                                // Array of Objects
                                                retval[2] |= 0x10;      // Array Bit
                                                // Get Class Tag
                                                if( bdb.isInterface( unArrayedClassName ) )
                                                    retval[2] |= 0x40;
                                                else
                                                    retval[2] |= 0x80;
                                                retval[0] = (byte) ((classTag >> 8) & 0xff );          // Class Index Hi
                                                retval[1] = (byte) (classTag & 0xff);                  // Class Index Lo
                                            }
                                        else
                                            {
                                                // Array of bits or bytes, ints or shorts
                                                retval[2] |= 0x20;
                                                // Byte 1 takes the element's array code from the
                                                // constants above, and byte 0 stays 0. [S gives 00
                                                // 08 20 00.
                                                switch( classname.charAt(1) )
                                                    {
                                                        // Boolean
                                                    case 'Z':
                                                        retval[1] = BOOLEANARRAY;
                                                        break;
                                                        // Byte
                                                    case 'B':
                                                        retval[1] = BYTEARRAY;
                                                        break;
                                                        // Int
                                                    case 'I':
                                                        retval[1] = INTARRAY;
                                                        break;
                                                        // Short
                                                    case 'S':
                                                        retval[1] = SHORTARRAY;
                                                        break;
                                                    default:
                                                        System.out.println( "ModifyRef() found a problem with ClassInfo pointing to unknown arrray type " + classname);
                                                        throw new DisassemblerException( "ModifyRef() found a problem with ClassInfo pointing to unknown arrray type " + classname);
                                                    }
                                            }
                                    }
                                else
                                    {
                                        // classname is a Simple class, not an array
                                        if( bdb.isInterface( classname) )
                                            retval[2] |= 0x40;
                                        else
                                            retval[2] |= 0x80;
                                        // Plain classes and object arrays fill bytes 0 and 1 with
                                        // the full 16-bit class tag; primitive arrays use byte 1
                                        // for the type code instead.
                                        retval[0] = (byte) ((classTag >> 8) & 0xff );          // Class Index Hi
                                        retval[1] = (byte) (classTag & 0xff);                  // Class Index Lo
                                    }
                                retval[3] = 0;                                        // Array Count is 0
                            }

                        else if( version.compareTo("32") > 0)
                            {
                                // Reached for versions greater than "32" in string order: "33" and
                                // "4" qualify, "100" does not. Flags go in byte 0, a one-byte
                                // class tag in byte 1, and bytes 2 and 3 are 0. For object arrays
                                // the tag is that of the element class, not of the array
                                // descriptor.
                                retval = new byte[4];
                                retval[0] = 0;
                                if( classname.charAt(0) == '[')
                                    {
                                        // An object or array type
                                        if( classname.charAt(1) == 'L')
                                            {
                                                // Array of objects
                                                String unArrayedClassName = classname.substring(2, classname.length()-1 );
                                                // Array of Objects
                                                retval[0] |= 0x10;                             // Array Bit
                                                // Get Class Tag
                                                if( bdb.isInterface( unArrayedClassName ) )
                                                    retval[0] |= 0x40;
                                                else
                                                    retval[0] |= 0x80;
                                                retval[1] = (byte) bdb.classTag( unArrayedClassName );         // Class Index
                                            }
                                        else
                                            {
                                                // Array of bits or bytes, ints or shorts
                                                retval[0] |= 0x20;
                                                switch( classname.charAt(1) )
                                                    {
                                                        // Boolean
                                                    case 'Z':
                                                        retval[1] = BOOLEANARRAY;
                                                        break;
                                                        // Byte
                                                    case 'B':
                                                        retval[1] = BYTEARRAY;
                                                        break;
                                                        // Int
                                                    case 'I':
                                                        retval[1] = INTARRAY;
                                                        break;
                                                        // Short
                                                    case 'S':
                                                        retval[1] = SHORTARRAY;
                                                        break;
                                                    default:
                                                        System.out.println( "getEntry() found a problem with ClassInfo pointing to unknown arrray type " + classname);
                                                        throw new DisassemblerException( "getEntry() found a problem with ClassInfo pointing to unknown arrray type " + classname);
                                                    }
                                            }
                                    }
                                else
                                    {
                                        // classname is a Simple class, not an array
                                        if( bdb.isInterface( classname) )
                                            retval[0] |= 0x40;
                                        else
                                            retval[0] |= 0x80;
                                        // A class tag above 255 keeps only its low 8 bits in this
                                        // layout.
                                        retval[1] = (byte) bdb.classTag( classname );     // Class Tag
                                    }
                                retval[2] = 0;                                        // Array Count is 0
                                retval[3] = 0;                                        // Array Count is 0
                            }
                        else  // version <= 32
                            {
                                // Versions "32" and below in string order give just 2 bytes: a
                                // zero flag byte, then the class tag. Every array maps to the tag
                                // of java/lang/Object, so a class tag of 3 gives 00 03.
                                retval = new byte[2];
                                retval[0] = 0;                                        // No flags
                                if( classname().charAt(0) != '[')
                                    {
                                        retval[1] = (byte) bdb.classTag( classname() );
                                    }
                                else
                                    {
                                        retval[1] = (byte) bdb.classTag( "java/lang/Object");
                                    }
                            }
                        if( Debug )
                            {
                                System.out.print("Replaced ClassInfo for: ");
                                System.out.print( classname() );
                                // retval.length tells the 4-byte layouts from the 2-byte one, so
                                // only bytes that exist are printed.
                                if( retval.length > 2)
                                    {
                                        System.out.print(", With " + hexString(retval[0]&0xff ));
                                        System.out.print( " " + hexString(retval[1]&0xff ));
                                        System.out.print( " " + hexString(retval[2]&0xff ));
                                        System.out.println( " " + hexString(retval[3]&0xff ));
                                    }
                                else
                                    {
                                        System.out.print(", With " + hexString(retval[0]&0xff ));
                                        System.out.println( " " + hexString(retval[1]&0xff ));
                                    }
                            }
                        return retval;
                    }
                if( tag == cString)
                    {
                        /*
                          Replace strings with a String Reference.
                          The reference is a 16 bit integer indexing into
                          the String Table.
                        */
                        int i;
                        // Only version "Widget" maps strings. The first StringTable slot equal to
                        // name gives a 16-bit index in bytes 0 and 1, so slot 300 gives 01 2c 00
                        // 00. Any other version throws ClassFormatError.
                        if( version.equals("Widget"))
                            {
                                retval = new byte[4];
                                for( i = 0 ; i < StringTable.length; i++)
                                    {
                                        if( StringTable[i].equals( name()) )
                                            {
                                                retval[0] = (byte)((i >> 8) & 0xff);
                                                retval[1] = (byte)(i & 0xff);
                                                retval[2] = 0;
                                                retval[3] = 0;              // reserved
                                                break;
                                            }
                                    }
                                // i equals StringTable.length only when the loop found no match,
                                // which includes an empty table.
                                if( i == StringTable.length)
                                    throw new ClassFormatError(
                                        "String not found in String Block: " + name() );

                                // These lines print on every call, whether or not Debug is set.
                                System.out.print("Replaced String reference for: ");
                                System.out.print( name() );
                                System.out.print(", with: " + hexString(retval[0]&0xff ));
                                System.out.println( " " + hexString(retval[1]&0xff ));
                                return retval;
                            }
                        throw new ClassFormatError("Strings not supported by JavaCard");
                    }
                // Entries with the UTF8, Float, Long, Double or NameAndType tag end here.
                throw new JiBDBException("Found unknown constant pool reference tag: " + tag);
            }

        /**
         * Linear search that returns the first index whose string equals s, so with duplicates the
         * earliest wins. Callers cast the result to a byte, so an index above 255 keeps only its
         * low 8 bits. No match throws JiBDBException.
         */
        int getMethodRef( String[] methodstrings, String s)
            throws JiBDBException
            {
                for( int i = 0; i < methodstrings.length; i++)
                    if( s.equals(methodstrings[i] ))
                        return i;
                throw new JiBDBException("getMethodRef() failed for " + s);
            }

        /**
         * Size of this entry in the written output under the given version. "Widget" counts a tag
         * byte plus a 4-byte replacement, and versions above "32" in string order count 4 with no
         * tag. "32" and lower count the tag plus the data length, leaving UTF8 bodies out.
         */
        public int getModifiedLength(String version)
            {
                int retval;
                if( version.equals( "Widget"))
                    return 5;             // 1 for the tag, 4 for the entry replacement data
                if( version.compareTo( "32") > 0)
                    return 4;
                // Starts at 1 for the tag byte.
                retval = 1; //  tag.length;
                switch ( tag)
                    {
                    case cUTF8:
                        // UTF8 data is not counted
                        break;
                    case PoolEntry.cClassInfo:
                        // Versions above "32" returned earlier, so ClassInfo falls through to
                        // default here. That counts 1 + 2 = 3: the tag plus the 2-byte replacement
                        // getEntry builds for these versions.
                        if( version.compareTo( "32") > 0)
                            {
                                retval += 4;
                                break;
                            }
                    default:
                        retval += data.length;
                        break;
                    }
                return retval;
            }

        /**
         * Recomputes the input size from the current data instead of reading poolEntryLength: 1
         * for the tag, 2 more for a UTF8 length field, then the body. A Long gives 1 + 8 = 9, and
         * a UTF8 body of 5 bytes gives 8.
         */
        public int getPoolEntryLength()
            {
                int retval;
                retval = 0;
                retval += 1;  // tag.length;
                switch ( tag)
                    {
                    case cUTF8: // length of the UTF8 length field
                        retval += 2;
                        // fall through
                    default:
                        retval += data.length;
                    }
                return retval;
            }

        public boolean hasReturnValue( String descriptor)
            {
                int descriptorIdx = descriptor.lastIndexOf(')');
                if( descriptorIdx < 0) return false;
                else
                    {
                        if( descriptor.charAt(descriptorIdx+1 ) != 'V')
                            return true;
                        else
                            return false;
                    }
            }

        /**
         * Formats the low 8 bits of i as two lowercase hex digits, padding with a leading 0: 10
         * gives "0a" and -1 gives "ff".
         */
        public String hexString(int i)
            {
                int ivalue = i & 0xff;
                if( ivalue < 0x10)
                    return "0" + Integer.toHexString( ivalue );
                return Integer.toHexString( ivalue );
            }

        public boolean isMark()
            {
                return mark;
            }

        /**
         * The flag stays set until unmark() clears it.
         */
        public void mark()
            {
                mark = true;
            }

        public String name()
            {
                return name;
            }

        /**
         * Returns a fresh copy of the UTF8 body, without its length prefix, so changes to the
         * result do not reach data.
         */
        public byte[] readArray()
            {
                byte[] retval;

                if( tag !=cUTF8) throw new ClassFormatError("readArray(): This is not a UTF8 string ");
                retval = new byte[data.length];
                for( int i = 0; i < data.length; i++ )
                    {
                        retval[i] = data[i];
                    }
                return retval;
            }

        /**
         * Decodes the 2-byte big-endian index held in data: bytes 01 02 give 258.
         */
        public ClassInfo readClassInfo()
            {
                if( tag !=cClassInfo) throw new ClassFormatError("This is not a ClassInfoStructure");
                return new ClassInfo( tag, ((data[0] & 0xff) << 8) | (data[1] & 0xff) );
            }

        /**
         * Builds a long from the 8 bytes, high byte first, and reinterprets its bits as an IEEE
         * 754 double. Each byte is widened and then masked with 0xff, so a negative byte does not
         * sign-extend into the higher bits.
         */
        public double readDouble()
            {
                if( tag != cDouble ) throw new ClassFormatError("This is not a double");
                return Double.longBitsToDouble(
                    ((long) data[0] & 0xff) << 56 |
                    ((long) data[1] & 0xff) << 48 |
                    ((long) data[2] & 0xff) << 40 |
                    ((long) data[3] & 0xff) << 32 |
                    ((long) data[4] & 0xff) << 24 |
                    ((long) data[5] & 0xff) << 16 |
                    ((long) data[6] & 0xff) <<  8 |
                    ((long) data[7] & 0xff) );
            }

        /**
         * First the class entry index, then the NameAndType entry index, each 16 bits big-endian.
         */
        public RefInfo readFieldRef()
            {
                if( tag !=cFieldRef) throw new ClassFormatError("This is not a FieldRefStructure");
                return new RefInfo( tag,
                                    ((data[0] & 0xff) << 8) | (data[1] & 0xff),
                                    ((data[2] & 0xff) << 8) | (data[3] & 0xff)
                                    );
            }

        /**
         * Same big-endian assembly as readInteger, with the resulting int's bits read as an IEEE
         * 754 float.
         */
        public float readFloat()
            {
                if( tag != cFloat ) throw new ClassFormatError("This is not a float");
                return Float.intBitsToFloat(
                    (data[0] & 0xff) << 24 |
                    (data[1] & 0xff) << 16 |
                    (data[2] & 0xff) <<  8 |
                    (data[3] & 0xff) );
            }

        /**
         * Big-endian 32-bit value with each byte masked before shifting: 00 00 01 00 gives 256 and
         * ff ff ff ff gives -1.
         */
        public int readInteger()
            {
                if( tag != cInteger ) throw new ClassFormatError("This is not an integer.");
                return
                    ((data[0] & 0xff) << 24) |
                    ((data[1] & 0xff) << 16) |
                    ((data[2] & 0xff) << 8) |
                    ((data[3] & 0xff) );
            }

        public RefInfo readInterfaceMethodRef()
            {
                if( tag != cInterfaceMethodRef) throw new ClassFormatError("This is not an InterfaceMethodRef");
                return new RefInfo( tag,
                                    ((data[0] & 0xff) << 8) | (data[1] & 0xff),
                                    ((data[2] & 0xff) << 8) | (data[3] & 0xff)
                                    );
            }

        public long readLong()
            {
                if( tag != cLong) throw new ClassFormatError("This is not a long." );

                return
                    (((long) data[0] & 0xff) << 56) |
                    (((long) data[1] & 0xff) << 48) |
                    (((long) data[2] & 0xff) << 40) |
                    (((long) data[3] & 0xff) << 32) |
                    (((long) data[4] & 0xff) << 24) |
                    (((long) data[5] & 0xff) << 16) |
                    (((long) data[6] & 0xff) << 8) |
                    (((long) data[7] & 0xff) );

            }

        public RefInfo readMethodRef()
            {
                if( tag !=cMethodRef) throw new ClassFormatError("This is not a methodRef");
                return new RefInfo( tag,
                                    ((data[0] & 0xff) << 8) | (data[1] & 0xff),
                                    ((data[2] & 0xff) << 8) | (data[3] & 0xff)
                                    );

            }

        /**
         * Two 16-bit big-endian indices which, by the class file format, name the member and its
         * descriptor.
         */
        public NameAndType readNameAndType()
            {
                if( tag != cNameAndType) throw new ClassFormatError("This is not a Name and Type structure");
                return new NameAndType( tag,
                                        ((data[0] & 0xff) << 8) | (data[1] & 0xff),
                                        ((data[2] & 0xff) << 8) | (data[3] & 0xff)
                                        );
            }

        /**
         * Unlike readFieldRef, readMethodRef and readInterfaceMethodRef, this accepts any of the
         * three ref tags, so copyStringsToStructures has one path for all of them.
         */
        public RefInfo readRef()
            {
                if( tag !=cFieldRef &&
                    tag !=cMethodRef &&
                    tag != cInterfaceMethodRef ) throw new ClassFormatError("This is not a RefStructure");
                return new RefInfo( tag, ((data[0] & 0xff) << 8) | (data[1] & 0xff),
                                    ((data[2] & 0xff) << 8) | (data[3] & 0xff) );
            }

        /**
         * Big-endian index of the UTF8 entry holding the string's text.
         */
        public int readString()
            {
                if( tag != cString) throw new ClassFormatError("This is not a String");

                return ((data[0] & 0xff) << 8) | (data[1] & 0xff);
            }

        /**
         * Decodes data as modified UTF-8 by giving DataInputStream.readUTF the two-byte length
         * prefix it expects, followed by the body. Malformed bytes come out as ClassFormatError.
         */
        public String readUTF8()
            {
                String retval;

                if( tag !=cUTF8) throw new ClassFormatError("This is not a UTF8 string ");
                try
                    {
                        // Prefix the data with its length so readUTF() can decode it
                        byte[] allData = new byte[data.length + 2];
                        // The unsigned shift and the byte casts keep the high and low bytes of the
                        // length, the same prefix the class file had.
                        allData[0] = (byte) (data.length>>>8);
                        allData[1] = (byte) (data.length);
                        System.arraycopy( data, 0, allData, 2, data.length);
                        ByteArrayInputStream bais = new ByteArrayInputStream( allData );
                        DataInputStream dis = new DataInputStream(bais);
                        retval = dis.readUTF();
                    }
                catch (IOException E)
                    {
                        throw new ClassFormatError( E + " Bad UTF8 string");
                    }           //--- Try Catch End
                return retval;
            }

        public int tag()
            {
                return tag;
            }

        /**
         * Labels the entry by tag, padded to one column width, followed by its decoded value. For
         * String and the refs that value is the raw index or indices, not the resolved names. A
         * bad UTF8 body throws ClassFormatError here as well.
         */
        public String toString()
            {
                switch( tag )
                    {
                    case cUTF8:
                        return "UTF8               " + readUTF8();
                    case cInteger:
                        return "int                " + String.valueOf(readInteger());
                    case cFloat:
                        return "float              "+ String.valueOf(readFloat());
                    case cLong:
                        return "long               "+ String.valueOf(readLong());
                    case cDouble:
                        return "double             "+ String.valueOf(readDouble());
                    case cClassInfo:
                        return "ClassInfo          "+ String.valueOf(readClassInfo());
                    case cString:
                        return "String             "+ String.valueOf(readString());
                    case cFieldRef:
                        return "FieldRef           "+ String.valueOf(readFieldRef());
                    case cMethodRef:
                        return "MethodRef          "+ String.valueOf(readMethodRef());
                    case cInterfaceMethodRef:
                        return "InterfaceMethodRef "+ String.valueOf(readInterfaceMethodRef());
                    case cNameAndType:
                        return "NameAndType        "+ String.valueOf(readNameAndType());
                    default:
                        throw new ClassFormatError("Unrecognized Constant Type");
                    }
            }

        public void unmark()
            {
                mark = false;
            }

        /**
         * Replaces data with a copy of chunk, but only for UTF8, ref and ClassInfo entries.
         * poolEntryLength counts a two-byte length field whatever the tag, so a 4-byte chunk gives
         * 7.
         */
        public void writeArray( byte[] chunk)
            {
                if(    tag !=cUTF8
                       && tag != cFieldRef
                       && tag != cMethodRef
                       && tag != cInterfaceMethodRef
                       && tag != cClassInfo
                    )  throw new ClassFormatError("writeArray(): This is not a UTF8 string or Ref");
                poolEntryLength = (short)(3 + chunk.length);    // Sizeof(tag) + sizeof(short) + chunk.length
                data = new byte[chunk.length];
                for( int i = 0; i < chunk.length; i++)
                    data[i] = chunk[i];
            }

        /**
         * Writes this entry to the ToA51 output. A tag byte is written only when microversion
         * equals exactly "32" (255 in place of the UTF8 tag) or "Widget"; then come getEntry's
         * bytes for every non-UTF8 tag. The tag byte is already written when getEntry throws.
         */
        public void writeEntry( ToA51 version,
                                String microversion,
                                JiBDB bdb,
                                String[] methodstrings,
                                String[] stringtable,
                                String classname,
                                boolean debug
            )
            throws IOException, DisassemblerException, JiBDBException
            {
                if( microversion.equals( "32") )
                    {
                        if( this.tag == cUTF8 )
                            {
                                version.write( 255 );  // UTF8 tag becomes 255 = MAX UNSIGNED INTEGER
                            }
                        else
                            {
                                // no tag switch
                                version.write( tag );
                            }
                    }
                else if( microversion.equals( "Widget") )
                    {
                        version.write( tag );
                    }
                switch( tag )
                    {
                    case cUTF8:
                        // UTF8 entries write no body, so at most their tag byte reaches the
                        // output.
                        break;          // Do not write the utf8 string for now.
                    default:
                        version.write( getEntry( microversion, bdb, methodstrings, stringtable, classname, debug));
                        break;
                    }
            }

        /**
         * Same output as the ToA51 overload, written to a DataOutputStream, and it returns the
         * number of bytes written. A MethodRef under "Widget" gives 1 + 4 = 5, which is what
         * getModifiedLength returns for "Widget".
         */
        public int writeEntry( DataOutputStream version,
                               String microversion,
                               JiBDB bdb,
                               String[] methodstrings,
                               String[] stringtable,
                               String classname,
                               boolean debug
            )
            throws IOException, DisassemblerException, JiBDBException
            {
                int retval = 0;
                byte[] retval2;

                if( microversion.equals( "32") )
                    {
                        if( this.tag == cUTF8 )
                            {
                                // write(int) emits only the low 8 bits, so this is the byte 0xff.
                                version.write( 255 );  // UTF8 tag becomes 255 = MAX UNSIGNED INTEGER
                            }
                        else
                            {
                                // no tag swtich
                                version.write( tag );
                            }
                        retval += 1;
                    }
                else if( microversion.equals( "Widget") )
                    {
                        version.write( tag );
                        retval += 1;
                    }
                switch( tag )
                    {
                    case cUTF8:
                        break;          // Do not write the utf8 string for now.
                    default:
                        retval2 = getEntry( microversion, bdb, methodstrings, stringtable, classname, debug);
                        version.write( retval2);
                        retval += retval2.length;
                        break;
                    }
                return retval;
            }

        /**
         * Encodes in the class file's modified UTF-8, as readUTF8 decodes it, and unlike
         * writeArray this leaves poolEntryLength unchanged.
         */
        public void writeUTF8( String s)
            {
                // The string is encoded into a buffer by writeUTF, and data takes every byte after
                // the first two. "abc" encodes as 00 03 61 62 63, so data becomes 61 62 63. Text
                // that encodes to more than 65535 bytes makes writeUTF throw, which is rethrown as
                // ClassFormatError.
                if( tag != cUTF8 ) throw new ClassFormatError("This is not a UTF8 string ");
                // writeUTF's bytes less its two length bytes
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try { new DataOutputStream( bytes ).writeUTF( s ); }
                catch( IOException e ) { throw new ClassFormatError( e.toString() ); }
                // The size is the buffer size less 2, so an empty string leaves an empty data
                // array.
                data = new byte[bytes.size() - 2];
                System.arraycopy( bytes.toByteArray(), 2, data, 0, data.length );
            }
    }   // ---- End PoolEntry Class ----
