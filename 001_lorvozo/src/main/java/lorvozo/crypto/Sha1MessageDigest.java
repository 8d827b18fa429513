package lorvozo.crypto;

import com.fenlavan.system.Util;

/**
* Concrete SHA-1 Message Digest class. The message digest simply allows you to compute
* SHA-1 (160-bit) digests of data.
*/
public class Sha1MessageDigest extends MessageDigest {
    /*
     * generateDigest calls the native code to compute a
     * Sha1 Message Digest on the contents of its data
     * @param inBuff: the buffer from which to gather the data
     * @param inOffset: the start offset
     * @param inLength: the length of the input data buffer
     * @param outBuff: the buffer into which to place the digest
     * @param outOffset: the start offset of outBuff
     */
    public void generateDigest(byte[] inBuff, short inOffset, short inLength, byte[] outBuff, short outOffset) {
        if (inLength == 0) CryptoException.throwIt((short) 4);
        Util.boundsCheck(inBuff, inOffset, inLength);
        //This boundary check will declare that we will need 20 bytes in the outputBuffer
        //That's how long a SHA1 digest is.
        Util.boundsCheck(outBuff, outOffset, (short)20);//length of SHA1 hash
        generateSHA1DigestNative(inBuff, inOffset, inLength, outBuff, outOffset);
    }

    /**
    * Generates the SHA-1 message digest of the provided data.
    *
    * @param inBuffer - the data to be hashed.
    * @param outBuff - the resultant message digest (at least 20 bytes from outOffset)
    */
    private native void generateSHA1DigestNative(byte[] inBuffer, short inOffset, short inLength, byte outBuff[], short outOffset);
}
