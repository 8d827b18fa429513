package javacard.framework;

/**
 * Thrown when a PIN operation fails.
 */
public class PINException extends RuntimeException
{
    private static PINException systemInstance = null;

    public PINException(short reason)
    {
        this.reason = reason;
    }

    /**
     * Throws a cached PINException instance with the specified reason.
     *
     * @param reason
     */
    public static void throwIt(short reason) throws PINException
    {
      if( null == systemInstance )
        systemInstance = new PINException( reason );
      systemInstance.setReason(reason);
      throw systemInstance;
    }
}
