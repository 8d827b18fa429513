package lorvozo.crypto;

/**
 * <p>The abstract class MessageDigest defines the interface for Message digest algorithms
 * such as SHA-1.</p>
 */
abstract public class MessageDigest {
    /**
     * Constructor.
     */
    public MessageDigest() {
    }

    /**
    * Constructor.  The parameters are not stored.
    * @param blockSize Length in bytes of an input block that is fed into the
    * {@link MessageDigest#generateDigest(byte[], short, short, byte[], short)} method.
    * @param hashSize Length in bytes of the hash produced when
    * {@link MessageDigest#generateDigest(byte[], short, short, byte[], short)}
    * is invoked.
    */
    public MessageDigest(short blockSize, short hashSize) {
    }

    /**
     * Gets the expected input block size in bytes.
     * @return the input block size in bytes.
     */
    public short blockSize() {
        return 64;
    }

    /**
     * generateDigest executes the message digest operation, generating
     * the digest into outputBuffer.
     * @param inBuff : input byte array.
     * @param inOffset : input start offset.
     * @param inLength : input length.
     * @param outputBuffer : output message digest byte array.
     * @param outOffset : output start position.
     */
    public abstract void generateDigest(byte[] inBuff, short inOffset, short inLength, byte[] outputBuffer, short outOffset);

    /** 
     * Gets the number of bytes in the digest.
     * @return size of the digest
     */
    public short hashSize() {
        return 20;
    }
}
