package lorvozo.crypto;

import javacard.framework.Util;

/**
 * The RSA_PublicKey class implements public keys for the 
 * verify operation for RSA keys. 
 */
public class RSA_PublicKey extends PublicKey {

    public RSA_PublicKey(short length) {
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
    * accepts the incoming data and computes the mod power
    * using the exponent and modulus provided.
    *
    * @param data input data.
    * @param exponent exponent used for modPower.
    * @param modulus modulus used for the mod power operation.
    * @param theResult buffer receiving the result.
    * @return status of the operation (0 on success).
    */
    private static native short modPowNative(byte[] data, 
        byte[] exponent, byte[] modulus, byte[] theResult);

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
     * verify performs the verify operation on the signature
     * provided, comparing the whole result against inData[] of
     * inLength bytes; a shorter inData does not verify.
     *
     * @param inData expected message digest.
     * @param inOffset offset within inData to start. 
     * @param inLength number of bytes within inData.
     * @param signedData buffer with the signature to be verified
     * @param signOffset offset within the signature buffer.
     * @param signLength length of the signature.
     *
     * @return true if the signature is validated; false otherwise
     */ 
    public boolean verify(byte[] inData, short inOffset, 
        short inLength, byte[] signedData, short signOffset, short signLength)
        throws CryptoException
    {
        if (!isInitialized()) 
            CryptoException.throwIt((short) 3);
        if (AsymKey.isSupportedLength((short)(signLength<<3))) {
            byte[] data = new byte[signLength]; 
            byte[] result = new byte[getBitLength() >>> 3]; 
            Util.arrayCopy(signedData, signOffset, data, (short) 0, signLength);
            short errorValue = modPowNative(data, exponent, modulus, result);
            if (errorValue != 0) {
                short reason = 1;
                switch (errorValue) {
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
            } else 
                return (inLength == result.length && Util.arrayCompare(result, 
                    (short)0, inData, inOffset, inLength)==0);
        } 
        else CryptoException.throwIt((short) 4);
    return false;
    }

}
