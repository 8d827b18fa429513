/*
 * Exposes runtime services as static wrappers over native calls: transaction control, commit
 * capacity, transient-memory queries, object sharing and the current AID. The transaction methods
 * turn any nonzero native status into a TransactionException. makeTransient checks through
 * isTransient that the object is still persistent before converting it. OwnerPIN and Util rely on
 * these transient and transaction calls.
 */
package javacard.framework;

public class System {

    /**
     * Transient kinds 1 to 3 plus TRANSIENT_NONE, the value isTransient reports for a persistent
     * object; makeTransient treats 1 to 4 as the valid event range.
     */
    public static final byte TRANSIENT_SESSION = 0x01;
    public static final byte TRANSIENT_SELECTION = 0x02;
    public static final byte TRANSIENT_APDU= 0x03;
    public static final byte TRANSIENT_NONE = 0x04;

    public static void abortTransaction() throws TransactionException {
        
        short reason = abortTransactionNative();
        if (reason != (short) 0)
            throw new TransactionException(reason);
    }

    private static native short abortTransactionNative() throws TransactionException;
    
    public static void beginTransaction() throws TransactionException {

    	short reason = beginTransactionNative();
    	if(reason != (short) 0)
    		throw new TransactionException(reason);              
    }
    
    private static native short beginTransactionNative() throws TransactionException;
   
    
    public static void commitTransaction() throws TransactionException  {
        short reason = commitTransactionNative();
        if (reason != (short) 0)
            throw new TransactionException(reason);      
    }

    private static native short commitTransactionNative() throws TransactionException;

      
    /**
     * Builds a new AID object on every call, so two calls never return the same reference.
     */
    public static AID getAID() {
		return new AID();
    }
    

    public static short getMaxCommitCapacity() {
        return getMaxCommitCapacityNative();
    }

    private static native short getMaxCommitCapacityNative();

    public static byte getTransactionDepth() {
        return getTransactionDepthNative();
    }

    private static native byte getTransactionDepthNative();

    
    public static short getUnusedCommitCapacity() {
        return getUnusedCommitCapacityNative();
    }

    private static native short getUnusedCommitCapacityNative();

    public static short getVersion() {
        return getVersionNative();
    }

    private static native short getVersionNative();

    public static byte isTransient(Object object) {
        return isTransientNative(object);
    }

    private static native byte isTransientNative(Object object);

    public static void makeTransient(Object object, byte event) {
        // Only persistent objects can be made transient
        if(isTransient(object) != TRANSIENT_NONE) {
            // Throw system exception
            SystemException.throwIt((short) 2);
        }

        // The range test also admits TRANSIENT_NONE; an event of 0 or 5 yields SystemException
        // reason 1.
        if(event > TRANSIENT_NONE ||
                event < TRANSIENT_SESSION) {
            // Throw system exception
            SystemException.throwIt((short) 1);
        }

        makeTransientNative(object, event);
    }

    private static native void makeTransientNative(Object object, byte event);


    public static void share(Object sharedObj) throws SecurityException
    {
        // Passes a null bundle AID to the native share, where the two-argument form supplies its
        // own.
        shareNative(sharedObj, null);
    }
    public static void share(Object sharedObj, AID bundleAID) throws SystemException, SecurityException
    {
        shareNative(sharedObj, bundleAID);
    }
    
    private static native void shareNative(Object sharedObj, AID bundleAID) throws SystemException, SecurityException;
        
}
