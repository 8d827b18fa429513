package javacard.framework;

/**
 * Thrown when a transaction cannot be begun, committed or aborted.
 */
public class TransactionException extends RuntimeException
{
    private static TransactionException systemInstance = null;

    public TransactionException(short reason)
    {
        this.reason = reason;
    }

    /**
     * Throws a cached TransactionException instance with the specified reason.
     *
     * @param reason
     */
    public static void throwIt(short reason) throws TransactionException
    {
      if( null == systemInstance )
        systemInstance = new TransactionException( reason );
      systemInstance.setReason(reason);
      throw systemInstance;
    }
}
