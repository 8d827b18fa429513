/*
 * Computes a SHA-1 digest by validating the input and output ranges and then passing them to a
 * native routine.
 */
package lorvozo.crypto;

import com.fenlavan.system.Properties;

public class Sha1MessageDigest extends MessageDigest
{
    public Sha1MessageDigest()
    {
    }

    private native void generateSHA1DigestNative(byte inBuff[], short inOffset, short inLength, byte outBuff[], short outOffset);

    public void generateDigest(byte inBuff[], short inOffset, short inLength, byte outBuff[], short outOffset)
    {
        // Empty input is rejected with reason 4 before any bounds check.
        if(inLength == 0)
        	CryptoException.throwIt((short)4);
        Properties.boundsCheck(inBuff, inOffset, inLength);
        // The output region must hold 20 bytes from outOffset, the size of a SHA-1 digest.
        Properties.boundsCheck(outBuff, outOffset, (short)20);
        generateSHA1DigestNative(inBuff, inOffset, inLength, outBuff, outOffset);
    }
}
