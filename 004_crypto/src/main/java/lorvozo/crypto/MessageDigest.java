/*
 * Declares an abstract digest that writes the hash of an input range into an output array at a
 * given offset.
 */
package lorvozo.crypto;

public abstract class MessageDigest
{
    public abstract void generateDigest(byte[] input, short start, short length, byte[] out, short out_offset);

    public MessageDigest()
    {
    }

    public MessageDigest(short blockSize, short hashSize)
    {
    }

    /**
     * Both size getters return fixed values, 64 and 20; neither constructor stores its arguments.
     */
    public short blockSize()
    {
        return 64;
    }

    public short hashSize()
    {
        return 20;
    }
}
