package javacard.framework;

/**
 * Thrown when the APDU's direction or length is wrong.
 */
public class APDUException extends RuntimeException
{
    private static APDUException systemInstance = null;

    public APDUException(short reason)
    {
        this.reason = reason;
    }

    /**
     * Throws a cached APDUException instance with the specified reason.
     *
     * @param reason
     */
    public static void throwIt(short reason) throws APDUException
    {
      if( null == systemInstance )
        systemInstance = new APDUException( reason );
      systemInstance.setReason(reason);
      throw systemInstance;
    }
}
