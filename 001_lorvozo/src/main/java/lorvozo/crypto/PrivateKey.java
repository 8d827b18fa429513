package lorvozo.crypto;

 /**
 * The PrivateKey class is the base class for private keys.
 * Actual private key types are subclasses.
 * <br>
 */
public abstract class PrivateKey extends AsymKey {
	
	/**
	 * Constructs a private key with specified length
	 * @param keyBitLength the size in bits of the key to be instantiated
	 */
	public PrivateKey(short keyBitLength) {
    super(keyBitLength);
	}

	/**
   * Generate a signature on the input data.
   *
   * @param inBuff the input buffer, may be the same as the output buffer
   * @param inOffset the offset into input data at which to begin signature generation
   * @param inLength the byte length to be signed
   * @param outBuff the output buffer for signature
   * @param outOffset the offset into output data at which the signature begins
   * 
   * @throws CryptoException 
   * 					UNINIT_KEY - if key is not initialized
   * 					INVALID_PARAM - if a length is not supported
   *     
   */
	public abstract void sign(byte[] inBuff, short inOffset, short inLength, byte[] outBuff, short outOffset) throws CryptoException;
	
}
