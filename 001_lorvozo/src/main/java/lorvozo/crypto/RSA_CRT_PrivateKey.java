package lorvozo.crypto;

import javacard.framework.Util;

/**
 * The RSA_CRT_PrivateKey class implements private keys for the 
 * sign operation for RSA keys, using Chinese Remainder Theorem 
 * (CRT) parameters.  The sign operation is actually
 * computed with these five private parameters p, q, 
 * dP1 = exponent mod (p-1), dQ1 = exponent mod (q-1),
 * and pQ = (1/q) mod p.
 */
public class RSA_CRT_PrivateKey extends lorvozo.crypto.PrivateKey {

    /** Prime factor p. */
    private byte[] p;
    /** Prime factor q. */
    private byte[] q;
    /** Exponent mod (p-1). */
    private byte[] dP1;
    /** Exponent mod (q-1). */
    private byte[] dQ1;
    /** Inverse of q mod p. */
    private byte[] pQ;
    /** State variable to ensure p has been initialized. */
    private boolean pInitialized;
    /** State variable to ensure q has been initialized. */
    private boolean qInitialized;
    /** State variable to ensure dP1 has been initialized. */
    private boolean dP1Initialized;
    /** State variable to ensure dQ1 has been initialized. */
    private boolean dQ1Initialized;
    /** State variable to ensure pQ has been initialized. */ 
    private boolean pQInitialized;


    /**
     * Constructs a RSA_CRT_PrivateKey instance.
     *
     * Constructing the RSA_CRT_PrivateKey requires a length of the 
     * key in bits. 
     */
    public RSA_CRT_PrivateKey(short length) {
        super(length);
    }
    /**
     * Determine if all of the components of the key have been
     * set. All five components must be present.
     */
    public boolean isInitialized() {
        return (pInitialized && qInitialized && 
            dP1Initialized && dQ1Initialized && pQInitialized);
    }

    /** 
     * setDP1 sets dP1 = exponent mod (p-1) from the passed
     * buffer and offset of length bytes.  If length is not a supported
     * length for keys, a CryptoException is thrown.
     *
     * @param buffer source buffer for the data.
     * @param offset offset within the buffer to start.
     * @param length length of the data.
     */ 

    public void setDP1(byte[] buffer, short offset, short length) 
        throws CryptoException
    {
        if (AsymKey.isSupportedLength((short)(length <<3))) {
            dP1 = new byte[length];
            Util.arrayCopy(buffer, offset, dP1, (short) 0, length);
            dP1Initialized = true;
        } else CryptoException.throwIt((short) 4);
    }

    /** 
     * setDQ1 sets dQ1 = exponent mod (q-1) from the passed
     * buffer and offset of length bytes.  If length is not a supported
     * length for keys, a CryptoException is thrown.
     *
     * @param buffer source buffer for the data.
     * @param offset offset within the buffer to start.
     * @param length length of the data.
     */ 

    public void setDQ1(byte[] buffer, short offset, short length) 
        throws CryptoException
    {
        if (AsymKey.isSupportedLength((short)(length <<3))) {
            dQ1 = new byte[length];
            Util.arrayCopy(buffer, offset, dQ1, (short) 0, length);
            dQ1Initialized = true;
        } else CryptoException.throwIt((short) 4);
    }

    /** 
     * setP sets p from the passed
     * buffer and offset of length bytes.  If length is not a supported
     * length for keys, a CryptoException is thrown.
     *
     * @param buffer source buffer for the data.
     * @param offset offset within the buffer to start.
     * @param length length of the data.
     */ 
    public void setP(byte[] buffer, short offset, short length) 
        throws CryptoException
    {
        if (AsymKey.isSupportedLength((short)(length <<3))) {
            p = new byte[length];
            Util.arrayCopy(buffer, offset, p, (short) 0, length);
            pInitialized = true;
        } else CryptoException.throwIt((short) 4);
    }

    /** 
     * setPQ sets pQ = q**(-1) mod p from the passed
     * buffer and offset of length bytes.  If length is not a supported
     * length for keys, a CryptoException is thrown.
     *
     * @param buffer source buffer for the data.
     * @param offset offset within the buffer to start.
     * @param length length of the data.
     */ 
    public void setPQ(byte[] buffer, short offset, short length) 
        throws CryptoException
    {
        if (AsymKey.isSupportedLength((short)(length <<3))) {
            pQ = new byte[length];
            Util.arrayCopy(buffer, offset, pQ, (short) 0, length);
            pQInitialized = true;
        } else CryptoException.throwIt((short) 4);
    }

    /** 
     * setQ sets q from the passed
     * buffer and offset of length bytes.  If length is not a supported
     * length for keys, a CryptoException is thrown.
     *
     * @param buffer source buffer for the data.
     * @param offset offset within the buffer to start.
     * @param length length of the data.
     */ 
    public void setQ(byte[] buffer, short offset, short length) 
        throws CryptoException
    {
        if (AsymKey.isSupportedLength((short)(length <<3))) {
            q = new byte[length];
            Util.arrayCopy(buffer, offset, q, (short) 0, length);
            qInitialized = true;
        } else CryptoException.throwIt((short) 4);
    }

    /** 
     * sign performs the sign operation using the data provided
     * by inBuff[] of inLength bytes, writing the result into
     * outBuff[] from outOffset to the end of the buffer.
     *
     * @param inBuff input data to be signed.
     * @param inOffset offset within inBuff to start. 
     * @param inLength length of the input data.
     * @param outBuff output buffer with signed data.
     * @param outOffset offset within the output buffer to start.
     */ 
    public void sign(byte[] inBuff, short inOffset, short inLength,
        byte[] outBuff, short outOffset)
        throws CryptoException
    {
        if (!isInitialized()) 
            CryptoException.throwIt((short) 3);
        if (AsymKey.isSupportedLength((short)(inLength<<3))) {
            byte[] data = new byte[inLength]; 
            byte[] result = new byte[outBuff.length-outOffset]; 
            byte[] params = new byte[p.length+q.length+pQ.length+
                dP1.length+dQ1.length+5]; 
            //assemble parameters, each preceded by its length byte
            short paramOffset = 0;
            params[paramOffset++] = (byte)p.length;
            Util.arrayCopy(p, (short)0, params, paramOffset, (short) p.length);
            paramOffset +=p.length;
            params[paramOffset++] = (byte)q.length;
            Util.arrayCopy(q, (short)0, params, paramOffset, (short) q.length);
            paramOffset +=q.length;
            params[paramOffset++] = (byte)pQ.length;
            Util.arrayCopy(pQ, (short)0, params, paramOffset, (short) pQ.length);
            paramOffset +=pQ.length;
            params[paramOffset++] = (byte)dP1.length;
            Util.arrayCopy(dP1, (short)0, params, paramOffset, (short) dP1.length);
            paramOffset +=dP1.length;
            params[paramOffset++] = (byte)dQ1.length;
            Util.arrayCopy(dQ1, (short)0, params, paramOffset, (short) dQ1.length);
            Util.arrayCopy(inBuff, inOffset, data, (short) 0, inLength);
            short errorCode = signCRTNative(data, result, params);
            if (errorCode == 0)
                Util.arrayCopy(result, (short)0, outBuff, outOffset, (short) result.length);
            else  {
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

    /**
    * signCRTNative runs the native CRT signature.  It 
    * accepts the incoming data and writes the signature into
    * result[] using the packed CRT parameters.
    *
    * @param data input data.
    * @param result return data result (signed).
    * @param params parameters used.
    * @return status of the operation (0 on success)
    */
    private static native short signCRTNative(byte[] data, 
        byte[] result, byte[] params);

}
