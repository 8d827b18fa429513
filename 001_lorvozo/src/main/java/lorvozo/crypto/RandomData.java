package lorvozo.crypto;

import com.fenlavan.system.Util;

/**
 * The RandomData class fills buffers with random data
 * from the native random number generator.
 *
 * Seeding is not supported; setSeed does nothing.
 */
public class RandomData {
    /**
     * generateData fills the buffer passed with length
     * bytes of random data.
     * 
     * @param buffer buffer for data.
     * @param offset offset within buffer to begin.
     * @param length number of bytes to be generated.
     */
    public static void generateData(byte[] buffer, short offset, short length) {
        if (length == 0) CryptoException.throwIt((short) 4);
        Util.boundsCheck(buffer, offset, length);
        generateDataNative(buffer, offset, length);
    }

    /**
    * generateDataNative actually executes the native RNG.
    * No further error checking is done on the arguments.
    *
    * @param buffer buffer for data.
    * @param offset offset within buffer to begin.
    * @param length number of bytes to be generated.
    */
    private static native void generateDataNative(byte[] buffer, 
        short offset, short length);
    /**
     * setSeed would set the seed of the random number generator.
     * It is unimplemented and does nothing.
     * @param buffer buffer for data.
     * @param offset offset within buffer to begin.
     * @param length number of bytes to be used in the seed.
     */
    public static void setSeed(byte[] buffer, short offset, short length) {
    }
}
