package lorvozo.crypto;

/**
 * Implementations must throw CryptoException which encapsulates the reason code.
 */
public class CryptoException extends RuntimeException
{
    /**
     * General, reason code: 1
     */
    public static final short GENERAL  = 1;
    
    /**
     * Message digest error reason code: 2
     */
    public static final short MD_GEN = 2;
    
    /**
     * Reason code: 3
     * 
     * Uninitialized Key Reason Code. This reason code is used to indicate that
     * the key was not correctly intialized before a cryptographic operation
     * was attempted.
     */ 
    public static final short UNINIT_KEY = 3;
    
    /**
     * Reason code: 4
	   * 
     * Invalid param. Used to indicate invalid parameters, such as wrong lengths
     */ 
    public static final short INVALID_PARAM = 4;
    
    /**
     * Reason code: 5
     */ 
    public static final short ENC_NOT_SUPPORTED = 5;

    private static CryptoException systemInstance = null;

    public CryptoException(short errCode)
    {
        reason = errCode;
    }
    
    /**
     * Throws a cached CryptoException instance with the specified reason.
     * 
     * @param reason
     */
    public static void throwIt(short reason) throws CryptoException
    {
      if( null == systemInstance )
        systemInstance = new CryptoException( reason );
      systemInstance.setReason(reason);
      throw systemInstance;
    }
}
