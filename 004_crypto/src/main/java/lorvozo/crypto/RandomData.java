/*
 * Generates random bytes through a native routine after bounds checks in Java. setSeed checks its
 * arguments and keeps nothing.
 */
package lorvozo.crypto;

public class RandomData
{

    public static void setSeed(byte[] seed, short offset, short length)
    {
        if (seed == null) throw new NullPointerException((short) 0);
        // Only the sum is checked: offset 4 and length 8 on a 10-byte array throws because 12 >
        // 10.
        if (offset + length > seed.length) throw new ArrayIndexOutOfBoundsException((short) 0);
    }

    public static void generateData(byte[] out, short offset, short length) throws ArrayIndexOutOfBoundsException
    {
        if (out == null) throw new NullPointerException((short) 0);
        if (offset + length > out.length) throw new ArrayIndexOutOfBoundsException((short) 0);
        // Reached only after both checks pass, so the native call gets a non-null array.
        generateDataNative(out, offset, length);
    }

    private static native void generateDataNative(byte[] out, short offset, short length);
}
