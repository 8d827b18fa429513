/*
 * Decodes an attribute's raw bytes as a 2-byte count followed by that many 2-byte unsigned
 * indexes, keeping them in an int array alongside the attribute's name index.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

public class ExceptionsAttribute {

    int nameIndex;
    int [] exceptions;

    public ExceptionsAttribute (
        AttributeInfo source) throws IOException 
    {
        nameIndex = source.nameIndex();
        ByteArrayInputStream bais 
            = new ByteArrayInputStream(source.data);
        DataInputStream dis 
            = new DataInputStream(bais);
        // A count of 0 leaves an empty array, so howMany returns 0 and getIndex has no valid
        // index.
        exceptions = new int[dis.readUnsignedShort()];
        for (int i = 0; i < exceptions.length; i++) {
            exceptions[i] = dis.readUnsignedShort();
        }
    }

    public int getIndex (int index)
    {
        return exceptions[index];
    }

    public int howMany ()
    {
        return exceptions.length;
    }

    public int nameIndex ()
    {
        return nameIndex;
    }

    public String toString ()
    {
        return String.valueOf(nameIndex);
    }

}
