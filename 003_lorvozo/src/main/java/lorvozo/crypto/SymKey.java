/*
 * Base for symmetric keys that keeps raw key bytes, an icv buffer one block long, and a key
 * schedule buffer, all sized from blockSize and keyLength when constructed. Callers load material
 * with setKey and setICV and wipe it with clearKey and clearICV. Decryption and MAC operations are
 * left to subclasses, while the default encrypt methods reject every call, so a subclass must
 * override them to support encryption.
 */
package lorvozo.crypto;

import javacard.framework.Util;

public abstract class SymKey extends Key
{
    protected short blockSize;
    protected short keyLength;
    protected byte icv[];
    /**
     * Sized at 16 times keyLength, so a 16-byte key gets a 256-byte schedule.
     */
    protected byte keySchedule[];

    public SymKey(short blockSize, short keyLength)
    {
        this.blockSize = blockSize;
        this.keyLength = keyLength;
        key = new byte[this.keyLength];
        icv = new byte[this.blockSize];
        keySchedule = new byte[this.keyLength * 16];
    }

    public void clearICV()
    {
        Util.arrayFillNonAtomic(icv, (byte)0);
    }

    public void clearKey()
    {
        Util.arrayFillNonAtomic(key, (byte)0);
        // The schedule is wiped along with the key.
        Util.arrayFillNonAtomic(keySchedule, (byte)0);
    }

    public abstract void decryptCBC(byte inBuff[], short inOffset, short inLength, byte outBuff[], short outOffset)
        throws CryptoException;

    public abstract void decryptECB(byte inBuff[], short inOffset, short inLength, byte outBuff[], short outOffset)
        throws CryptoException;

    public void encryptCBC(byte inBuff[], short inOffset, short inLength, byte outBuff[], short outOffset)
        throws CryptoException
    {
        // Unless a subclass overrides this, encryption fails with reason 5.
        CryptoException.throwIt((short)5);
    }

    public void encryptECB(byte inBuff[], short inOffset, short inLength, byte outBuff[], short outOffset)
        throws CryptoException
    {
        CryptoException.throwIt((short)5);
    }

    public abstract void generateMAC(byte inBuff[], short inOffset, short inLength, byte macBuff[], short macOffset, byte macLength) throws CryptoException;

    public short getBlockSize()
    {
        return blockSize;
    }

    public short getKeyLength()
    {
        return keyLength;
    }

    public boolean isInitialized()
    {
        return super.isInitialized();
    }

    public void makeKeyTransient(byte val)
    {
        // Only the key and its schedule are made transient; icv is left as it is.
        javacard.framework.System.makeTransient(key, val);
        javacard.framework.System.makeTransient(keySchedule, val);
    }

    public void setICV(byte[] buffer, short offset) throws CryptoException {
		// Counts the bytes from offset to the end of buffer; with length 10, offset 4 and
		// blockSize 8, only 6 remain, so reason 4 is thrown.
		if( buffer.length - offset < blockSize) {
			CryptoException.throwIt((short)4);
		}

		javacard.framework.Util.arrayCopy(buffer, offset, icv, (short)0, blockSize);
	}
	
	public void setKey(byte[] buffer, short offset) throws CryptoException {
		if( buffer.length - offset < keyLength) {
			CryptoException.throwIt((short)4);
		}

		// Copies exactly keyLength bytes; the schedule is not rebuilt here.
		javacard.framework.Util.arrayCopy(buffer, offset, key, (short)0, keyLength);
	}

    public abstract boolean verifyMAC(byte macBuff[], short macOffset, byte macLength, byte inBuff[], short inOffset, short inLength) throws CryptoException;
	
	
}
