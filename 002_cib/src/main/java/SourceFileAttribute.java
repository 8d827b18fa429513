/*
 * Parses a SourceFile attribute from an AttributeInfo. It keeps the attribute's name index and
 * reads the first two data bytes, unsigned big-endian, as the constant pool index of the source
 * file name. Data shorter than two bytes raises EOFException.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

public class SourceFileAttribute
    {
        int nameIndex;
        int sourceFileIndex;

        public SourceFileAttribute( AttributeInfo a) throws IOException
            {
                nameIndex = a.nameIndex();
                ByteArrayInputStream bais = new ByteArrayInputStream( a.data);
                DataInputStream dis = new DataInputStream( bais);
                sourceFileIndex = dis.readUnsignedShort();
            }

        public int nameIndex()
            {
                return nameIndex;
            }

        public int sourceFileIndex()
            {
                return sourceFileIndex;
            }
    }
