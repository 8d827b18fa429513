package lorvozo.crypto;

/**
 * Commonalities between all asymmetric keys
 */
public abstract class AsymKey extends Key {
  /* Keep track of whether the key is initialized */
  protected boolean modulusInitialized;
  protected boolean exponentInitialized;

  /* key data */
  protected byte[] modulus;
  protected byte[] exponent;

	public AsymKey(short bitlength) {
		this.length = bitlength;
	}

  /*
	 * We return the bit length of the key.
	 */
	public final short getBitLength() {
		return this.length;
	}

  /*
	 * Lengths from 1 to 1024 bits are supported.
	 */
	public static boolean isSupportedLength(short bitLength) {
    return (bitLength > 1024 || bitLength <= 0) ? false : true;
	}
	
}
