package lorvozo.crypto;

import javacard.framework.Util;

/**
 * The DES3_Key class implements shared secret
 * DES3 key. DES3 is also sometimes referred to 3DES.
 *
 * The valid DES3 key size is 128 bits.
 */
public class DES3_Key extends SymKey {

    /**
    * Constructs a DES3 crypto key instance with an 8 byte block size
    * and a 16 byte key. The SymKey parent class holds the key
    * components.
    */
    public DES3_Key() {
        super((short) 8, (short) 16);
    }

    /*
    * decryptCBC calls doDESCryptNative to perform DES3 CBC
    * decryption. If the decryption fails then the error is handled.
    *
    * @param inBuff input buffer with data to be decrypted.
    * @param inOffset offset within inBuff where data starts.
    * @param inLength length of incoming data.
    * @param outBuff output buffer for decrypted data.
    * @param outOffset offset within outBuff where data starts.
    */
    public void decryptCBC(byte[] inBuff, short inOffset, short inLength,
        byte[] outBuff, short outOffset)
        throws CryptoException
    {
        short outLength = (short)((outBuff.length & 0xffff)-outOffset);
        byte[] data = new byte[inLength];
        if ((outLength < inLength) || (inLength & 7) != 0)
            CryptoException.throwIt((short) 4);
        Util.arrayCopy(inBuff, inOffset, data, (short) 0, inLength);
        short errorCode = doDESCryptNative(data, keySchedule, icv,
            (byte) 3);
        if (errorCode == 0)
            Util.arrayCopy(data, (short) 0, outBuff,  outOffset, (short)data.length);
        else {
            short reason = 1;
            switch (errorCode) {
                case 1:
                case 2:
                case 3:
                    reason = 4;
                    break;
                case 128:
                    reason = 5;
                    break;
            }
            CryptoException.throwIt(reason);
        }
    }

    /**
    * decryptECB calls doDESCryptNative to perform DES3 ECB
    * decryption. If the decryption fails then the error is handled.
    * @param inBuff input buffer with data to be decrypted.
    * @param inOffset offset within inBuff where data starts.
    * @param inLength length of incoming data.
    * @param outBuff output buffer for decrypted data.
    * @param outOffset offset within outBuff where data starts.
    */
    public void decryptECB(byte[] inBuff, short inOffset, short inLength,
        byte[] outBuff, short outOffset)
        throws CryptoException
    {
        short outLength = (short)((outBuff.length & 0xffff)-outOffset);
        byte[] data = new byte[inLength];
        if ((outLength < inLength) || (inLength & 7) != 0)
            CryptoException.throwIt((short) 4);
        Util.arrayCopy(inBuff, inOffset, data, (short) 0, inLength);
        short errorCode = doDESCryptNative(data, keySchedule, null,
            (byte) 2);
        if (errorCode == 0)
            Util.arrayCopy(data, (short) 0, outBuff,  outOffset,
                (short)data.length);
        else {
            short reason = 1;
            switch (errorCode) {
                case 1:
                case 2:
                case 3:
                    reason = 4;
                    break;
                case 128:
                    reason = 5;
                    break;
            }
            CryptoException.throwIt(reason);
        }
    }

    /**
    * doDESCryptNative runs the native DES operation. It accepts the
    * incoming data and an ICV or null, and returns the processed
    * data in data[].
    *
    * @param data input data.
    * @param key key schedule to be used for encipherment.
    * @param ICV initial chaining vector.
    * @param mode operation mode.
    * @return status of the operation (0 on success)
    */
    private static native short doDESCryptNative(byte[] data,
        byte[] key, byte[] ICV, byte mode);

    /**
    * generateMAC calls doDESCryptNative to perform DES3
    * MAC computation. If the MAC generation fails then the
    * error is handled.
    *
    * @param inBuff input buffer with data to be authenticated.
    * @param inOffset offset within inBuff where data starts.
    * @param inLength length of incoming data.
    * @param outBuff buffer for the MAC of the data.
    * @param outOffset offset within outBuff where the MAC starts.
    * @param macLength MAC length computed.
    */
    public void generateMAC(byte[] inBuff, short inOffset, short inLength,
        byte[] outBuff, short outOffset, byte macLength)
        throws CryptoException
    {
        if ((macLength != blockSize) || ((inLength & 7) != 0))
            CryptoException.throwIt((short) 4);
        short outLength = (short) ((outBuff.length & 0xffff)-outOffset);
        byte[] data = new byte[inLength];
        if (outLength < 8)
            CryptoException.throwIt((short) 4);
        // Clear the current iv
        clearICV();
        Util.arrayCopy(inBuff, inOffset, data, (short) 0, inLength);
        short errorCode = doDESCryptNative(data, keySchedule, icv,
            (byte) 3);
        if (errorCode == 0)
            Util.arrayCopy(data, (short)(data.length-8), outBuff,  outOffset,
                (short)8);
        else {
            short reason = 1;
            switch (errorCode) {
                case 1:
                case 2:
                case 3:
                    reason = 4;
                    break;
                case 128:
                    reason = 5;
                    break;
            }
            CryptoException.throwIt(reason);
        }
    }

    /**
     * Set the key for the object. The key value is consumed in the
     * buffer passed.
     *
     * @param buff buffer with key value.
     * @param offset offset within buffer to start.
     */
    public void setKey(byte[] buff, short offset) {
        super.setKey(buff, offset);
        for (int i = 0; i < 16; i++)
            keySchedule[i] = buff[i+offset];
        for (int i = 0; i < 8; i++)
            keySchedule[i+128] = buff[i+offset+8];
    }

    /**
     * verifyMAC verifies the MAC over the data passed in. The
     * inData[] array isn't modified by this operation, as the
     * computation runs on a freshly allocated copy.
     *
     * @param macBuffer buffer with generatedMAC.
     * @param macOffset offset within buffer to start.
     * @param macLength length of the MAC.
     * @param inData buffer with data.
     * @param inOffset offset within buffer to start.
     * @param inLength length of data to be MACed.
     */
    public boolean verifyMAC(byte[] macBuffer, short macOffset, byte macLength,
        byte[] inData, short inOffset, short inLength)
        throws CryptoException
    {
        if ((macLength != blockSize) || ((inLength & 7) != 0))
            CryptoException.throwIt((short) 4);
        byte[] data = new byte[inLength];
        // Clear the current iv
        clearICV();
        Util.arrayCopy(inData, inOffset, data, (short) 0, inLength);
        short errorCode = doDESCryptNative(data, keySchedule, icv,
            (byte) 3);
        if (errorCode == 0)
            return(Util.arrayCompare(data, (short)(data.length-8), macBuffer,
                macOffset, (short)macLength)==0);
        else {
            short reason = 1;
            switch (errorCode) {
                case 1:
                case 2:
                case 3:
                    reason = 4;
                    break;
                case 128:
                    reason = 5;
                    break;
            }
            CryptoException.throwIt(reason);
        }
        return false;
    }

}
