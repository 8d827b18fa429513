package lorvozo.crypto;

import javacard.framework.Util;

/**
 * The abstract class SymKey, which implements 
 * a shared secret key.  SymKey keys are used for symmetric 
 * encryption (and decryption) functions. 
 */
abstract public class SymKey extends Key {



    /**
     * Block size of algorithm in bytes.
     */
    protected short blockSize;

    /**
     * Array to hold Initial Chaining Vector
     */
    protected byte[] icv;

    /**
     * keySchedule holds the actual key schedule used for 
     * the crypt operations.
     */ 
    protected byte[] keySchedule;

    /**
     * Length of key in bytes.
     */
    protected short keyLength;

    /** 
     * Constructor for SymKey abstract class.
     * 
     * Allocate the key and initialization vectors and set the
     * relative key and block size to the desired quantity. The
     * key value is left uninitialized, and subsequently must be
     * created using setKey.
     *
     * @param theBlockSize block size of algorithm in bytes.
     * @param theKeyLength length of key in bytes.
     */
    public SymKey(short theBlockSize, short theKeyLength) {
        blockSize = theBlockSize;
        keyLength = theKeyLength; 
        key = new byte[keyLength];
        icv = new byte[blockSize];
        keySchedule = new byte[keyLength*16];
    }

    /**
     * Set the initialization vector to zero.  Each
     * bit of the vector is set to zero.
     */
    public void clearICV() {
        Util.arrayFillNonAtomic(icv, (byte)0);
    }   


    /**
     * Clear the key value.  The key value exists in 
     * both key as well as keySchedule, and both are zeroed.
     */
    public void clearKey() {
        Util.arrayFillNonAtomic(key, (byte)0);
        Util.arrayFillNonAtomic(keySchedule, (byte)0);
    }

    /**
     * decryptCBC runs the CBC decrypt operation on the given data.
     * If the decrypt fails, then the error is handled.
     *
     * @param inBuff input buffer with data to be decrypted.
     * @param inOffset offset within inBuff where data starts.
     * @param inLength length of incoming data.
     * @param outBuff output buffer for decrypted data.
     * @param outOffset offset within outBuff where data starts.
     * 
     */
    public abstract void decryptCBC(byte[] inBuff, short inOffset, 
        short inLength, byte[] outBuff, short outOffset)
        throws CryptoException;

    /**
     * decryptECB runs the ECB decrypt operation on the given data.
     * If the decrypt fails, then the error is handled.
     *
     * @param inBuff input buffer with data to be decrypted.
     * @param inOffset offset within inBuff where data starts.
     * @param inLength length of incoming data.
     * @param outBuff output buffer for decrypted data.
     * @param outOffset offset within outBuff where data starts.
     * 
     */
    public abstract void decryptECB(byte[] inBuff, short inOffset,
        short inLength, byte[] outBuff, short outOffset)
        throws CryptoException;

    /**
     * encryptCBC is unsupported.
     *
     * @param inBuff input buffer with data to be encrypted.
     * @param inOffset offset within inBuff where data starts.
     * @param inLength length of incoming data.
     * @param outBuff output buffer for encrypted data.
     * @param outOffset offset within outBuff where data starts.
     * 
     * @exception CryptoException if called
     */
    public void encryptCBC(byte[] inBuff, short inOffset, short inLength, 
        byte[] outBuff, short outOffset)
        throws CryptoException
    {
        CryptoException.throwIt((short) 5);
    }

    /**
     * encryptECB is unsupported.
     *
     * @param inBuff input buffer with data to be encrypted.
     * @param inOffset offset within inBuff where data starts.
     * @param inLength length of incoming data.
     * @param outBuff output buffer for encrypted data.
     * @param outOffset offset within outBuff where data starts.
     * 
     * @exception CryptoException if called
     */
    public void encryptECB(byte[] inBuff, short inOffset, short inLength, 
        byte[] outBuff, short outOffset)
        throws CryptoException
    {
        CryptoException.throwIt((short) 5);
    }

    /** 
     * generateMAC performs MAC generation. If the MAC
     * generation fails then the error is handled.
     *
     * @param inBuff input buffer with data to be authenticated.
     * @param inOffset offset within inBuff where data starts.
     * @param inLength length of incoming data.
     * @param outBuff buffer for the MAC of the data.
     * @param outOffset offset within outBuff where the MAC starts.
     * @param macLength MAC length computed.
     */ 
    public abstract void generateMAC(byte[] inBuff, short inOffset,
        short inLength, byte[] outBuff, short outOffset, byte macLength)
        throws CryptoException;



    /**
     * Returns the number of bytes handled per block in the
     * crypt operations.
     * 
     * @return number of bytes used in a block.
     */
    public short getBlockSize() {
        return blockSize;
    }

    /**
     * Get the length of the key.
     * 
     * @return key length in bytes.
     */
    public short getKeyLength() {
        return keyLength;
    }

    /**
     * Test if key is initialized.
     * 
     * @return true if key's value is non-zero, false if zero
     */
    public boolean isInitialized() {
        return super.isInitialized();
    }

    /* makeKeyTransient marks the key object as transient after
    * allocation.  The duration is passed on to System.makeTransient.
    * Key length is disregarded and the entire array is marked
    * transient.
    */
    public void makeKeyTransient(byte duration) {
        javacard.framework.System.makeTransient(key, duration);
        //Also make the key schedule transient
        javacard.framework.System.makeTransient(keySchedule, duration);
    }   

    /**
     * Set the initialization vector for the object. The ICV value is
     * consumed in the buffer passed. blockSize bytes are copied from
     * offset. If fewer than blockSize bytes remain in the buffer
     * then a CryptoException is thrown. The ICV array object
     * is reused.
     */
    public void setICV(byte[] buff, short offset)
        throws CryptoException
    {
        if (buff.length - offset < blockSize) 
            CryptoException.throwIt((short) 4);
        Util.arrayCopy(buff, offset, icv, (short) 0, blockSize);
    }

    /**
     * Set the key for the object. The key value is consumed in the 
     * buffer passed.
     * 
     * @param keyBuffer buffer with key value.
     * @param offset offset within buffer to start.
     * @exception CryptoException if fewer than keyLength bytes
     * remain in the buffer.
     */
    public void setKey(byte[] keyBuffer, short offset)
        throws CryptoException
    {
        if (keyBuffer.length - offset < keyLength) 
            CryptoException.throwIt((short) 4);
        Util.arrayCopy(keyBuffer, offset, key, (short) 0, keyLength);
    }

    /**
     * verifyMAC verifies the MAC over the data passed in. The
     * inData[] array isn't modified by this operation.
     * 
     * @param macBuffer buffer with generatedMAC.
     * @param macOffset offset within buffer to start.
     * @param macLength length of the MAC.
     * @param inData buffer with data.
     * @param inOffset offset within buffer to start.
     * @param inLength length of data to be MACed. 
     */
    public abstract boolean verifyMAC(byte[] macBuffer, short macOffset, 
        byte macLength, byte[] inData, short inOffset, short inLength)
        throws CryptoException;
}
