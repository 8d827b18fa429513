package javacard.framework;

/**
 * The <code>PIN</code> class is the base class of the
 * <code>OwnerPIN</code> class.
 */
public abstract class PIN
{

  /**
   * Validates a PIN value.
   * @param pin byte array containing the input PIN value
   * @param offset starting offset in the <code>pin</code> byte array
   * @param length length of the input PIN value
   *
   * @return <code>true</code> if the PIN validation is successful; <code>
   * false</code> otherwise
   */
  public abstract boolean check(byte[] pin, short offset, byte length);

  /**
   * Returns the remaining number of times a PIN can be presented before
   * the PIN is blocked. Returns 0 if it is blocked.
   * @return remaining number of times a PIN may be presented
   */
  public abstract byte getTriesRemaining();

  /**
   * Returns true if the PIN is validated.
   * @return <code>true</code> if the pin is validated
   */
  public abstract boolean isValidated();

  /**
   * If isValidated returns true, then this method resets the validated state of the PIN to invalid.
   */
  public abstract void reset();

  
}
