/*
 * Computes a SHA-1 digest through a native routine. It first checks that both arrays exist and
 * that the 20-byte result fits in the output.
 */
package lorvozo.crypto;

public class Sha1MessageDigest extends MessageDigest
{

    public Sha1MessageDigest()
    {
    }

    public void generateDigest(byte[] input, short start, short length, byte[] out, short out_offset) throws NullPointerException, ArrayIndexOutOfBoundsException
    {
        final short SHA1_DIGEST_SIZE = 20;
        if (input == null) throw new NullPointerException((short) 0);
        if (out == null) throw new NullPointerException((short) 0);
        // Only the output range is checked here. With out_offset 0, a 20-byte array passes and a
        // 19-byte one throws.
        if (out_offset + SHA1_DIGEST_SIZE > out.length) throw new ArrayIndexOutOfBoundsException((short) 0);
        generateSHA1DigestNative(input, start, length, out, out_offset);
    }

    private native void generateSHA1DigestNative(byte[] input, short start, short length, byte[] out, short out_offset);
}
