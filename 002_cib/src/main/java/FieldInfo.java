/*
 * Reads one field entry from a class file stream: access flags, name and descriptor pool indexes,
 * then its attributes. Name and descriptor strings stay null until copyStringsToStructures
 * resolves them through a constant pool that has already been read. The flag tests mask
 * accessflags with the constants below, while staticField and instanceField are separate flags set
 * by callers. The writers emit the same layout back, either to a ToA51 or to a DataOutputStream,
 * where they return a byte count.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class FieldInfo {

    int accessflags;
    int nameIndex;
    String name;
    int descriptorIndex;
    String descriptor;
    /**
     * Byte size as read: 8 header bytes plus each attribute's reported length; it is not updated
     * by stripAttributes.
     */
    int fieldLength = 0;

    AttributeInfo [] attributes;
    boolean staticField = false;
    boolean instanceField = false;


    public static final int cPublic    = 0x0001;
    public static final int cPrivate   = 0x0002;
    public static final int cProtected = 0x0004;
    public static final int cStatic    = 0x0008;
    public static final int cFinal     = 0x0010;
    public static final int cVolatile  = 0x0040;
    public static final int cTransient = 0x0080;

    /**
     * The pool parameter is not used here; names are resolved later by copyStringsToStructures.
     */
    public FieldInfo (
        DataInputStream is,
        ConstantPool pool) throws IOException 
    {
        int len;
        accessflags = is.readUnsignedShort();
        nameIndex = is.readUnsignedShort();
        descriptorIndex = is.readUnsignedShort();
        len = is.readUnsignedShort();
        attributes = new AttributeInfo [len];
        fieldLength += 8;
        for (int i = 0; i < len; i++) {
            attributes [i] = new AttributeInfo(is);
            fieldLength += attributes[i].getAttributeLength();
        }
    }

    public void copyStringsToStructures (ConstantPool pool)
    {
        name = pool.readUTF8(nameIndex);
        descriptor = pool.readUTF8(descriptorIndex);
    }

    public String  descriptor () {
        return descriptor;
    }

    public int  descriptorIndex () {
        return descriptorIndex;
    }

    public int getFieldLength () {
        return fieldLength;
    }

    /**
     * Unlike fieldLength, this is recomputed from the current attributes, so after stripAttributes
     * it returns 8.
     */
    public int getLength () throws IOException {
        int result = 0;
        result += 2; /* accessflags */
        result += 2; /* nameindex */
        result += 2; /* descriptorindex */
        result += 2; /* attribute count */
        for (int i = 0; i < attributes.length; i++) {
            result += attributes [i].getLength();
        }
        return result;
    }

    public boolean isFinal () 
    {
        return (accessflags & cFinal) != 0;
    }

    /**
     * Set by setInstanceField, not derived from the access flags.
     */
    public boolean isInstanceField () 
    {
        return instanceField;
    }

    public boolean isPrivate () 
    {
        return (accessflags & cPrivate) != 0;
    }

    public boolean isProtected () 
    {
        return (accessflags & cProtected) != 0;
    }

    public boolean isPublic () 
    {
        return (accessflags & cPublic) != 0;
    }

    public boolean isStatic () 
    {
        return (accessflags & cStatic) != 0;
    }

    public boolean isStaticField () 
    {
        return staticField;
    }

    public boolean isTransient () 
    {
        return (accessflags & cTransient) != 0;
    }

    public boolean isVolatile () 
    {
        return (accessflags & cVolatile) != 0;
    }

    public String  name () {
        return name;
    }

    public int  nameIndex () {
        return nameIndex;
    }

    public void setInstanceField (boolean value) {
        instanceField = value;
    }

    public void setStaticField (boolean isStatic) {
        staticField = isStatic;
    }

    /**
     * Replaces the attributes with an empty array, so later writes emit an attribute count of 0
     * and getLength drops to 8.
     */
    public void stripAttributes () {
        attributes = new AttributeInfo [0];
    }

    public void writeEntry (ToA51 out) throws IOException {
        out.writeShort(accessflags);
        out.writeShort(nameIndex);
        out.writeShort(descriptorIndex);
        out.writeShort(attributes.length);
        for (int i = 0; i < attributes.length; i++) {
            attributes[i].writeEntry(out);
        }
    }

    /**
     * Returns 8 for the header plus whatever each attribute's writer reports; with no attributes,
     * the result is 8.
     */
    public int writeEntry (DataOutputStream out) throws IOException {
        int result = 0;
        out.writeShort(accessflags);
        out.writeShort(nameIndex);
        out.writeShort(descriptorIndex);
        out.writeShort(attributes.length);
        result += 8;
        for (int i = 0; i < attributes.length; i++) {
            result += attributes[i].writeEntry(out);
        }
        return result;
    }

}
