/*
 * Holds one class-file attribute as its name-pool index plus its raw body bytes, either read from
 * a stream or taken from an already parsed CodeAttribute, and writes it back out. Line-number and
 * local-variable tables are decoded straight from the body, with pool strings resolved through the
 * ConstantPool. Code-level operations wrap the current body in a fresh CodeAttribute on each call,
 * and of these only updatePoolEntryRefs stores the result back into data. The name string is set
 * by the CodeAttribute constructor or by copyStringsToStructures, so it stays null for stream-read
 * attributes until that call.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class AttributeInfo{
    /**
     * Constant-pool index of the attribute's name; the plain writeEntry overloads write it back
     * unchanged as the u2 header.
     */
    int nameIndex;
	private String name;
    /**
     * Only the stream constructor sets this, to header size plus body length; it stays 0 for
     * objects built from a CodeAttribute.
     */
    int attributeLength = 0;
    /**
     * Attribute body without its six header bytes; getLength and the writers derive every size
     * from its length.
     */
    byte[] data;

    /**
     * Takes the index and bytes from a parsed CodeAttribute and fixes the name as Code, so no pool
     * lookup is needed here.
     */
    public AttributeInfo( CodeAttribute c ) {
        nameIndex = c.nameIndex();
        name = "Code";
        data = c.readData();
    }

    /**
     * Layout is u2 name index, u4 length, then the bytes. The 6 counts the two header fields. The
     * bytes are read until all are there; a stream that ends before that throws ClassFormatError.
     */
    public AttributeInfo(DataInputStream in) throws IOException {
        nameIndex = in.readUnsignedShort();
        data = new byte[in.readInt()];
        int temp=0;

        temp = in.readNBytes(data, 0, data.length);
        attributeLength = 6+data.length;

        if (temp != data.length)
            throw (new ClassFormatError("Insufficient bytes in attribute"));
    }

    public void addLineNumberTable(DBMethodItem m) {

        int pc = 0, ip = 0;

        // Starts at 2 to skip the u2 entry count, then steps over 4-byte entries of start pc
        // followed by line number; ip holds the start pc and pc the line number. E.g. body 00 01
        // 00 05 00 0A gives one call AddLineNumbers(5, 10).
        for (int i = 2; i < data.length; i+=4) {
            ip = ((data[i] & 0xff) << 8) | (data[i+1] & 0xff);
            pc = ((data[i+2] & 0xff) << 8) | (data[i+3] & 0xff);
            m.AddLineNumbers(ip,pc);
        }
    }

    public void addLocalVariableTable(DBMethodItem m, ConstantPool cp) {
        int idx = 0, ss = 0, len = 0, namei = 0, desi = 0;
        // Entries are 10 bytes of big-endian u2 values: start pc, length, name index, descriptor
        // index and slot index; both indexes are resolved to strings through cp before the call.
        for (int i = 2; i < data.length; i+=10) {
            ss = ((data[i] & 0xff) << 8) | (data[i+1] & 0xff);
            len = ((data[i+2] & 0xff) << 8) | (data[i+3] & 0xff);
            namei = ((data[i+4] & 0xff) << 8) | (data[i+5] & 0xff);
            String name = cp.readUTF8(namei);
            desi = ((data[i+6] & 0xff) << 8) | (data[i+7] & 0xff);
            String descriptor = cp.readUTF8(desi);
            idx = ((data[i+8] & 0xff) << 8) | (data[i+9] & 0xff);
            m.AddLocalVariables(ss,len,name,descriptor,idx);
        }
    }

    // fill in strings.
    public void copyStringsToStructures(ConstantPool cp) {
	    // Stream-built attributes have a null name until this resolves nameIndex against the pool.
	    name = cp.readUTF8(nameIndex);
    }

    public int getAttributeLength() {
        return attributeLength;
    }

    String[] getExceptionTableClassNames(ConstantPool cp) throws DisassemblerException{
        try {
            // Each Code-level query re-wraps the current body, so it sees bytes stored by
            // updatePoolEntryRefs; read failures surface as DisassemblerException.
            CodeAttribute c = new CodeAttribute(this);
            return(c.getExceptionTableClassNames(cp));
        } catch (IOException ioe) {
            throw( new DisassemblerException ("getExceptionTableClassNames() exception: "+ioe));
        }    	    
    
    }

    public byte[] getInfoArray() {
        return data;
    }

    public int getLength() {
        // Recomputed from data on every call, so unlike getAttributeLength it follows any body
        // replaced by updatePoolEntryRefs.
        return (6+data.length);
    }

    public int getModifiedLength(String installTag) throws DisassemblerException{
        try {
            CodeAttribute c = new CodeAttribute(this);
            return(c.getModifiedLength(installTag));
        } catch (IOException ioe) {
                throw( new DisassemblerException ("getModifiedLength() exception: "+ioe));
        }	
    }

    public boolean isFieldReferenced(String fieldName, ConstantPool cp) {
        try {
            CodeAttribute c = new CodeAttribute(this);
            return(c.isFieldReferenced(fieldName, cp));
        } catch (IOException ioe) {
                // A body that cannot be read as a CodeAttribute is reported as not referencing the
                // field rather than throwing.
                return false;
        }   
    }

    public void markClassInfoRefs(ConstantPool cp) throws DisassemblerException {
        try {
            CodeAttribute c = new CodeAttribute(this);
            c.markClassInfoRefs(cp);
        } catch (IOException ioe) {
           throw(new DisassemblerException("markClassInfoRefs() failed with: "+ioe));
        }
    }

    public String name() {
        return name;
    }

    public int nameIndex() {
        return nameIndex;
    }

    public void printLineNumberTable() {
        System.out.println("Line Number Table");
        int pc = 0, ip = 0;

        for (int i = 2; i < data.length; i+=4) {
            ip = ((data[i] & 0xff) << 8) | (data[i+1] & 0xff);
            pc = ((data[i+2] & 0xff) << 8) | (data[i+3] & 0xff);
            System.out.println("Start PC: "+ip+" Line Number: "+pc);
        }
    }

    public void printLocalVariableTable(ConstantPool cp) {
        System.out.println("Local Variable Table");
        int idx = 0, ss = 0, len = 0, namei = 0, desi = 0;
        for (int i = 2; i < data.length; i+=10) {
            ss = ((data[i] & 0xff) << 8) | (data[i+1] & 0xff);
            len = ((data[i+2] & 0xff) << 8) | (data[i+3] & 0xff);
            System.out.println("Start PC: "+ss+" Length: "+len);
            namei = ((data[i+4] & 0xff) << 8) | (data[i+5] & 0xff);
            String name = cp.readUTF8(namei);
            desi = ((data[i+6] & 0xff) << 8) | (data[i+7] & 0xff);
            String descriptor = cp.readUTF8(desi);
            System.out.println("Name: " +name+" "+descriptor);
            idx = ((data[i+8] & 0xff) << 8) | (data[i+9] & 0xff);
            System.out.println("Index: "+idx);
        }
    }

    public void updatePoolEntryRefs(int[] pm) throws DisassemblerException  {
        try {
            CodeAttribute c = new CodeAttribute(this);
            c.updatePoolEntryRefs(pm);
            // Stores the rewritten bytes back into this object; without this the remapping would
            // be lost along with the temporary CodeAttribute.
            data = c.readData();
        } catch (IOException ioe) {
            throw(new DisassemblerException("updatePoolEntryRefs() failed with: "+ioe));
        }

    }

    public void verifyByteCodes() throws DisassemblerException  {
        try {
            CodeAttribute c = new CodeAttribute(this);
            c.verifyByteCodes();
        } catch (IOException ioe) {
            throw(new DisassemblerException("verifyByteCodes failed with: "+ioe));
        }

    }

    /**
     * Writes the u2 name index, u4 body length and the body as they stand, the same bytes as the
     * DataOutputStream overload but without returning a count.
     */
    void writeEntry(ToA51 outStream) throws IOException {
		outStream.writeShort(nameIndex);
        outStream.writeInt(data.length);
        outStream.write(data);
	}

    void writeEntry(ToA51 outStream, 
													int a51Version,
													String a51File, 
													int[] rewriteMap,
													JiBDB db,
													String[] tags) throws IOException, JiBDBException { 
        
		// The remapping overloads hand the whole write to a CodeAttribute built from this body
		// instead of copying the stored bytes.
		CodeAttribute c = new CodeAttribute(this);
		c.writeEntry(outStream, a51Version, a51File, rewriteMap, db, tags);
    }

    int writeEntry(DataOutputStream outStream) throws IOException {

        int bytesWritten = 0;

        outStream.writeShort(nameIndex);
        bytesWritten +=2;
        outStream.writeInt(data.length);
        bytesWritten += 4;
        outStream.write(data);
        bytesWritten +=data.length;

        // Always 6 plus the body length, matching getLength.
        return(bytesWritten);
    }

    int writeEntry(DataOutputStream outStream, 
													int a51Version,
													String a51File, 
													int[] rewriteMap,
													JiBDB db,
													String[] tags)
                                                   
    								 throws IOException, JiBDBException {
        
		CodeAttribute c = new CodeAttribute(this);
		return(c.writeEntry(outStream, a51Version, a51File, rewriteMap, db, tags));	
    }
}
