/*
 * Parses a class file's constant pool from a stream into an array indexed as the pool is indexed.
 * Slot 0 is unused, and the slot after each long or double is left null. Callers then read, mark
 * or overwrite entries by index, and every such accessor hands off to the PoolEntry at that index.
 * The length methods walk the same array, skipping the second slot of each long or double, to size
 * either the pool as read or only the marked entries rewritten for a target.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class ConstantPool { 

    /**
     * Entries from index 1 upward; index 0 and each slot following a long or double are never
     * assigned and stay null.
     */
    PoolEntry [] thePool;
    /**
     * Byte length of the pool as read: 2 for the count plus each entry's own length, summed during
     * construction.
     */
    short poolLength = 0;

    static String lineSeparator;

    public ConstantPool (DataInputStream is) throws IOException {
        // The count read here becomes the array size, so valid indexes run from 1 to len - 1.
        int len = is.readUnsignedShort();
        poolLength += 2;
        thePool = new PoolEntry [len];
        for(int i = 1; i < len; i++) {
            thePool [i] = new PoolEntry(is);
            poolLength += thePool[i].getPoolEntryLength();
            /* long (5) and double (6) entries take two slots */
            if ((thePool[i].tag == PoolEntry.cLong) || 
                (thePool[i].tag == PoolEntry.cDouble)) {
                i++;
            }
        }
    }

    /**
     * Recomputes the byte size from the current entries rather than returning poolLength; for
     * example, entries of 5 and 3 bytes give 2 + 5 + 3 = 10.
     */
    public int getLength ()
    {
        int base = 2;
        for (int i = 1; i < thePool.length; i++) {
            base += thePool[i].getPoolEntryLength();
            if ((thePool[i].tag == PoolEntry.cLong) ||
                (thePool[i].tag == PoolEntry.cDouble)) 
            {
                i++;
            }
        }
        return base;
    }

    public int getModifiedLength (String targetString)
    {
        // Unlike getLength, no 2-byte count is added here, and unmarked entries contribute
        // nothing.
        int result = 0;

        for (int i = 1; i < thePool.length; i++) {
            /* add up length of entries being written */
            if (thePool[i].isMark()) { 
                result += thePool[i].getModifiedLength(targetString);
            }
            /* take care of stupid double, long thing */
            if ((thePool[i].tag == PoolEntry.cLong) ||
                (thePool[i].tag == PoolEntry.cDouble)) 
            {
                i++;
            }
        }
        return result;
    }

    /**
     * Includes unused index 0 and the empty slots after longs and doubles, so it is one more than
     * the highest valid index.
     */
    public int howMany ()
    {
        return thePool.length;
    }

    /**
     * The index must name an assigned slot; index 0 or the slot after a long or double holds null,
     * and this and every other by-index accessor fails on it.
     */
    public boolean isMark (int index)
    {
        return thePool[index].isMark();
    }

    public void mark (int index)
    {
        thePool[index].mark();
    }

    public PoolEntry read (int index)
    {
        return thePool[index];
    }

    public byte [] readArray (int index)
    {
        return thePool[index].readArray();
    }

    public ClassInfo readClassInfo (int index)
    {
        return thePool[index].readClassInfo();
    }

    public double readDouble (int index)
    {
        return thePool[index].readDouble();
    }

    public float readFloat (int index)
    {
        return thePool[index].readFloat();
    }

    public int readInteger (int index)
    {
        return thePool[index].readInteger();
    }

    public RefInfo readInterfaceMethodRef (int index)
    {
        return thePool[index].readInterfaceMethodRef();
    }

    public RefInfo readMethodRef (int index)
    {
        return thePool[index].readMethodRef();
    }

    public NameAndType readNameAndType (int index)
    {
        return thePool[index].readNameAndType();
    }

    public String readUTF8 (int index)
    {
        return thePool[index].readUTF8();
    }

    public String toString ()
    {
        String result = "";

        // Read once and cached in the static field shared by all pools.
        if (lineSeparator == null) {
            lineSeparator = System.getProperty("line.separator");
        }

        // Each line is prefixed with its pool index, so the numbering skips the empty slot after a
        // long or double.
        for (int i = 1; i < thePool.length; i++) {
            result = result + i + ":  " + thePool[i].toString()
                    + lineSeparator;
            if ((thePool[i].tag == PoolEntry.cLong) ||
                (thePool[i].tag == PoolEntry.cDouble)) {
                i++;
            }
        }

        return result;
    }

    public void unmark (int index)
    {
        thePool[index].unmark();
    }

    public void writeArray (int index, byte[] value)
    {
        thePool[index].writeArray(value);
    }

    public void writeEntry (
        int index, 
        ToA51 out,
        String to,
        JiBDB db,
        String [] dontDump,
        String [] dumpNicely,
        String stubClass,
        boolean isAnApplet
        ) throws IOException, DisassemblerException, JiBDBException
    {
        thePool[index].writeEntry(out, to, db, dontDump, dumpNicely, 
                                  stubClass, isAnApplet);
    }

    /**
     * Same delegation as the ToA51 overload, but passes back the int that the entry's
     * DataOutputStream writer returns.
     */
    public int writeEntry (
        int index, 
        DataOutputStream out,
        String to,
        JiBDB db,
        String [] dontDump,
        String [] dumpNicely,
        String stubClass,
        boolean isAnApplet
        ) throws IOException, DisassemblerException, JiBDBException
    {
        return thePool[index].writeEntry(out, to, db, dontDump, dumpNicely, 
                                     stubClass, isAnApplet);
    }

    public void writeUTF8 (int index, String value)
    {
        thePool[index].writeUTF8(value);
    }

}
