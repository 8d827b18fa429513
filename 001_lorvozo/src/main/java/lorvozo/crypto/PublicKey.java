package lorvozo.crypto;

/**
 * The PublicKey class is the base class for public keys.
 * Actual public key types are subclasses.
 * <br>
 */
public abstract class PublicKey extends AsymKey {

	/**
	 * Constructs a public key with specified length.
	 * 
	 * @param keyBitLength the size in bits of the key to be instantiated
	 */
	public PublicKey(short keyBitLength) {
	  super(keyBitLength);
	}

   /** Verify a signature on the signed data with the input digest.
    	*
      * @param msgDigest the buffer of input digest data
      * @param msgOffset the offset into the message digest buffer
      * @param msgLength the byte length of the input message digest
      * @param signedData the buffer containing the data which was signed
      * @param signOffset the offset into the signed data buffer
      * @param signLength the byte length of the signed data
      * 
      * @return true if the verification succeeds
      * 
      * @throws CryptoException
      * 					UNINIT_KEY - if key is not initialized
      * 					INVALID_PARAM - signed data length is not supported
      */
   public abstract boolean verify( byte[] msgDigest, short msgOffset, short msgLength, byte[] signedData, short signOffset, short signLength) throws CryptoException;
	
}
