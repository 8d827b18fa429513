package javacard.framework;

/**
 * Thrown when a command ends with a status word other than 9000; the reason is the status word.
 */
public class ISOException extends RuntimeException
{
    private static ISOException systemInstance = null;

    public ISOException(short reason)
    {
        this.reason = reason;
    }

    /**
     * Throws a cached ISOException instance with the specified reason.
     *
     * @param reason
     */
    public static void throwIt(short reason) throws ISOException
    {
      if( null == systemInstance )
        systemInstance = new ISOException( reason );
      systemInstance.setReason(reason);
      throw systemInstance;
    }
}
