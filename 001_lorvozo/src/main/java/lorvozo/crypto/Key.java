package lorvozo.crypto;

import javacard.framework.Util;

/**
 * The abstract base class Key, from which all keys are derived.
 *
 * All keys extend this class.
 */
public abstract class Key {

    /**
     * Length of array used internally to hold key
     * note that this may be different from key
     * length as key[] may hold multiple key values
     */
    protected short length;
    
    /**
     * Array to hold key value(s)
     * Subclasses need to make sure that key[] is
     * of appropriate length for the key 
     * type implemented.  Key values are 
     * consumed as inputs from setKey
     * calls of the appropriate type.
     */
    protected byte[] key;

    /**
     * Clear the key value.  The key[] array is zeroed.
     */
    public void clearKey() {
        if (key != null) Util.arrayFillNonAtomic(key, (byte) 0);
    }

    /**
     * Test if key is initialized.
     * 
     * @return true if key's value is non-zero, false if zero
     */
    public boolean isInitialized() {
        if (key == null) return false;
        int i;
        for (i = 0; i < key.length; i++)
            if (key[i] != 0) break;
        return(i != key.length);
    }
}
