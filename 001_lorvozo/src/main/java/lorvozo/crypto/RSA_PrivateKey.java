package lorvozo.crypto;

import javacard.framework.Util;

/**
 * The RSA_PrivateKey class implements private keys for the 
 * sign operation for RSA keys.  The sign operation is actually
 * computed with the private parameters.
*/
public class RSA_PrivateKey extends PrivateKey {



    public RSA_PrivateKey(short length) {
        super(length);
    }


    /**
     * Determine if all of the components of the key have been
     * set. Both modulus and exponent must be present.
     */
    public boolean isInitialized() {
        return (modulusInitialized && exponentInitialized);
    }

    /** 
    * modPowNative actually executes the library.  It 
    * accepts the incoming data and creates a signature
    * using the exponent and modulus provided.
    *
    * @param data input data.
    * @param exponent exponent used for modPower.
    * @param modulus modulus used for the mod power operation.
    * @param theResult buffer receiving the result.
    * @return status of the operation (0 on success).
    */
    private static native short modPowNative(byte[] data, byte[] exponent, 
        byte[] modulus, byte[] theResult);

    /** 
     * setExponent sets exponent from the passed
     * buffer and offset of length bytes.  If length is not a supported
     * length for keys, a CryptoException is thrown.
     *
     * @param buffer source buffer for the data.
     * @param offset offset within the buffer to start.
     * @param length length of the data.
     */ 
    public void setExponent(byte[] buffer, short offset, short length) 
        throws CryptoException
    {
        if (AsymKey.isSupportedLength((short)(length <<3))) {
            exponent = new byte[length];
            Util.arrayCopy(buffer, offset, exponent, (short) 0, length);
            exponentInitialized = true;
        } else CryptoException.throwIt((short) 4);
    }

    /** 
     * setModulus sets modulus from the passed
     * buffer and offset of length bytes.  If length is not a supported
     * length for keys, a CryptoException is thrown.
     *
     * @param buffer source buffer for the data.
     * @param offset offset within the buffer to start.
     * @param length length of the data.
     */ 
    public void setModulus(byte[] buffer, short offset, short length) 
        throws CryptoException
    {
        if (AsymKey.isSupportedLength((short)(length <<3))) {
            modulus = new byte[length];
            Util.arrayCopy(buffer, offset, modulus, (short) 0, length);
            modulusInitialized = true;
        } else CryptoException.throwIt((short) 4);
    }

    /** 
     * sign performs the sign operation using the data provided
     * by inBuff[] of inLength bytes, writing the result of
     * length / 8 bytes into outBuff[].
     *
     * @param inBuff input array to be signed.
     * @param inOffset offset within inBuff to start. 
     * @param inLength number of bytes within inBuff.
     * @param outBuff output buffer with signed data.
     * @param outOffset offset within the output buffer to start.
     */ 
    public void sign(byte[] inBuff, short inOffset, short inLength,
        byte[] outBuff, short outOffset)
        throws CryptoException
    {
        if (!isInitialized()) 
            CryptoException.throwIt((short) 3);
        if (AsymKey.isSupportedLength((short)(inLength<<3)) &&
                (outBuff.length-outOffset) >= (length >>> 3)) {
            byte[] data = new byte[inLength]; 
            byte[] result = new byte[length >>> 3]; 
            Util.arrayCopy(inBuff, inOffset, data, (short) 0, inLength);
            short errorCode = modPowNative(data, exponent, modulus, result);
            if (errorCode == 0)
                Util.arrayCopy(result, (short)0, outBuff, outOffset, (short)result.length);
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
        else CryptoException.throwIt((short) 4);
    }

}
