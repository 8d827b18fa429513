package javacard.framework;

/**
 * Thrown when a system service (such as System.makeTransient) fails.
 */
public class SystemException extends RuntimeException
{
    private static SystemException systemInstance = null;

    public SystemException(short reason)
    {
        this.reason = reason;
    }

    /**
     * Throws a cached SystemException instance with the specified reason.
     *
     * @param reason
     */
    public static void throwIt(short reason) throws SystemException
    {
      if( null == systemInstance )
        systemInstance = new SystemException( reason );
      systemInstance.setReason(reason);
      throw systemInstance;
    }
}
