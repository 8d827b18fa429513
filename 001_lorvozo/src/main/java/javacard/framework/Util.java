package javacard.framework;

/** This class provides general purpose static utility methods. */
public class Util
{
    /**
     * Compares bytes in array <code>src</code> to bytes in array
     * <code>dest</code> for a maximum length specified in
     * <code>length</code>. The scan will stop after the first non-matching
     * byte, or after all <code>length</code> bytes are compared.
     *
     * @param src source #1
     * @param srcOff start offset of data in <code>src</code>
     * @param dest source #2
     * @param destOff start offset of data in <code>dest</code>
     * @param length the number of bytes to compare
     *
     * @return -1 if the first non-matching byte in <code>src</code> is less
     * than the corresponding byte in <code>dest</code>, 1 if it is greater,
     * 0 if all <code>length</code> bytes match
     *
     * @throws NullPointerException if a source param is null
     * @throws ArrayIndexOutOfBoundsException if the operation would cause
     * access of data outside array bounds of any of the source params
     */
    public static final byte arrayCompare(
    		byte[] src, short srcOff, 
    		byte[] dest, short destOff, 
    		short length)
    {

        short i;

        for(i = 0; i < length && src[i + srcOff] == dest[i + destOff]; i++);

        if(i == length)
            return (byte) 0;

        if(src[i + srcOff] < dest[i + destOff])
            return (byte) -1;

        return (byte) 1;
    }


    /**
     * Performs a transaction atomic copy of a series of bytes from the
     * source byte array <code>src</code> to the destination byte array
     * <code>dest</code>.
     *
     * @param src source array
     * @param srcOff offset into source byte array
     * @param dest destination array
     * @param destOff offset into destination byte array
     * @param length byte length to be copied
     *
     * @return <code>destOff</code> plus the count reported by the copy;
     * <code>destOff</code> if <code>length</code> is 0
     *
     * @throws NullPointerException if a source param is null
     * @throws ArrayIndexOutOfBoundsException if the operation would cause
     * access of data outside array bounds of any of the source params
     *
     * @see System#isTransient(Object)
     */
    public static final short arrayCopy(
    		byte[] src, short srcOff, 
    		byte[] dest, short destOff, 
    		short length)
    {
        if(length == (short) 0)
            return destOff;
        
        com.fenlavan.system.Util.boundsCheck(src, srcOff, length);
        com.fenlavan.system.Util.boundsCheck(dest, destOff, length);
        
        return (short)(arrayCopyNative(src, srcOff, dest, destOff, length) + destOff);
        
    }

    private static native short arrayCopyNative(
    		byte[] src, short srcOff, 
    		byte[] dest, short destOff, 
    		short length);


    /**
     * Performs a non-transaction atomic copy of a series of bytes from the
     * source byte array <code>src</code> to the destination byte array
     * <code>dest</code>.
     *
     * @param src source array
     * @param srcOff offset into source byte array
     * @param dest destination array
     * @param destOff offset into destination byte array
     * @param length byte length to be copied
     *
     * @return <code>destOff</code> plus the count reported by the copy;
     * <code>destOff</code> if <code>length</code> is 0
     *
     * @throws NullPointerException if a source param is null
     * @throws ArrayIndexOutOfBoundsException if the operation would cause
     * access of data outside array bounds of any of the source params
     *
     * @see System#isTransient(Object)
     */
    public static final short arrayCopyNonAtomic(
    		byte[] src, short srcOff, 
    		byte[] dest, short destOff,
    		short length)
    {
        if(length == (short) 0)
            return destOff;

        com.fenlavan.system.Util.boundsCheck(src, srcOff, length);
        com.fenlavan.system.Util.boundsCheck(dest, destOff, length);

        return (short)(arrayCopyNonAtomicNative(src, srcOff, dest, destOff, length) + destOff);
    }

    private static native short arrayCopyNonAtomicNative(
    		byte[] src, short srcOff, 
    		byte[] dest, short destOff, 
    		short length);

   

    /**
     * Stores the value <code>bValue</code> in every element of the array
     * <code>bArray</code>.
     *
     * @param bArray byte array
     * @param bValue value to copied into every element of array
     *
     * @throws NullPointerException if
     * <code>bArray</code> is a null object reference
     */
    public static final void arrayFillNonAtomic(byte[] bArray, byte bValue)
    {
        for (int i = bArray.length - 1; i >= 0; i--)
        {
            bArray[i] = bValue;
        }
    }


    /**
     * Gets the 16 bit value stored in <code>bArray</code> at location
     * <code>bOffset</code>.
     *
     * @param bArray byte array
     * @param bOff offset into array
     *
     * @return the short value
     *
     * @throws ArrayIndexOutOfBoundsException if <code>bOffset</code> is
     * negative or if <code>bOffset + 1</code> exceeds the boundaries of
     * the array.
     * @throws NullPointerException if
     * <code>bArray</code> is a null object reference
     */
    public static final short getShort(byte[] bArray, short bOff)
    {
        short Temp = 0;

        Temp = bArray[bOff];
        Temp <<= 8;
        Temp |= (bArray[(short)(bOff + (short) 1)] & 0x00FF);

        return Temp;
    }

    /**
     * Makes a short by concatenating two bytes.
     *
     * @param b1 the first byte
     * @param b2 the second byte
     *
     * @return the short value
     */
    public static final short makeShort(byte b1, byte b2)
    {
        short Temp = 0;
        Temp = b1;
        Temp <<= 8;
        Temp |= ((short)b2 & 0x00FF);
        return Temp;
    }

    /**
     * Deposits the 16 bit value in the <code>bArray</code>, big endian.
     * Persistent arrays are written within a transaction.
     *
     * @param bArray byte array
     * @param bOff offset into array
     * @param sValue short integer (16 bit) value to be stored into array
     *
     * @return the offset to the next element of the array
     *
     * @throws ArrayIndexOutOfBoundsException if <code>bOffset</code> is
     * negative or if <code>bOffset + 1</code> exceeds the boundaries of
     * the array.
     * @throws NullPointerException if
     * <code>bArray</code> is a null object reference
     * @throws TransactionException if the array is persistent
     * and the transactional capacity is insufficient.
     */
    public static final short setShort(byte[] bArray, short bOff, short sValue)
    {    	
    	boolean persistent = System.isTransient(bArray) == System.TRANSIENT_NONE;
    	boolean ownTransaction = persistent && System.getTransactionDepth() == 0;
    	
        if (persistent && System.getUnusedCommitCapacity() < 18) {
            TransactionException.throwIt((short) 3);
        }
        
        if(ownTransaction) System.beginTransaction();
	
        bArray[bOff] = (byte) (sValue >>> 8);
        bArray[(short)(bOff + 1)] = (byte) sValue;
		
		 if(ownTransaction) System.commitTransaction();
		 
        return (short)(bOff + 2);
    }
}
