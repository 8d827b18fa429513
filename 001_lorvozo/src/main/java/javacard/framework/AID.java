package javacard.framework;

/**
 * The AID class encapsulates the concept of an Application Identifier
 * which is defined in the ISO/IEC 7816-5 standard.
 */
public final class AID {
    
    /**
     * Copies the AID bytes to the caller's byte array.
     *
     * @param dest the <code>byte[]</code> buffer in which the AID value is to
     * be placed
     * @param offset the offset within <code>dest</code> at which the data is to
     * be placed
     *
     * @return the number of bytes written
     */
    public byte copyTo(byte[] dest, short offset) {
        com.fenlavan.system.Util.boundsCheck(dest, offset, (short) 16);
        return copyToNative(dest, offset);
    }
    
    /**
     * Retrieves this AID's bytes and copies them to the caller's buffer.
     *
     * @param dest the <code>byte[]</code> buffer in which the AID value is to
     *            be placed
     * @param offset the offset within <code>dest</code> at which the data is to
     *            be placed
     *
     * @return the number of bytes written
     */
    private static native byte copyToNative(byte[] dest, short offset);
    
     /**
     * Compares the AID referenced in <code>aidBytes[aidOffset]</code>
     * (<code>aidLength</code> bytes long) to the AID encoded in this class.
     * <p>
     * Returns false if <code>aidLength</code> is 0.
     *
     * @param aidBytes AID bytes
     * @param aidOffset the offset within <code>buffer</code> at which the AID
     * is located
     * @param aidLength the byte length of the AID
     *
     * @return true if and only if the AIDs are a total match
     */
    public boolean isEqual(byte[] aidBytes, short aidOffset, byte aidLength) {
        if(aidLength == (byte) 0) return false;
        com.fenlavan.system.Util.boundsCheck(aidBytes, aidOffset, (short) aidLength);
        return isEqualNative(aidBytes, aidOffset, aidLength);
    }
    
    /**
     * Compare aid.
     *
     * @param aidBytes the <code>byte[]</code> buffer in which the AID value to
     *            be compared is located
     * @param aidOffset the offset within <code>aidbytes</code> at which the AID
     *            to be compared is located
     * @param aidLength the byte length of the AID to be compared
     * @return true if there is a match otherwise false
     */
    private static native boolean isEqualNative(byte[] aidBytes, short aidOffset, byte aidLength);
     
    
    /**
     * Checks the AID provided by the caller.
     *
     * @param otherAid the other AID instance being compared
     *
     * @return true if <code>otherAid</code> is not null
     */
    public boolean isSameRID(AID otherAid) {
        return otherAid != null;
    }
}
