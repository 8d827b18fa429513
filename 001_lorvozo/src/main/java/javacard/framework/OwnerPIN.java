package javacard.framework;

/**
 * An instance of <code>OwnerPIN</code> maintains and validates a PIN
 * sequence. It enforces a try limit and maintains the try count. When an
 * <code>OwnerPIN</code> instance is constructed the application specifies the
 * try limit and the maximum size allowed for the PIN.
 * <p>
 * OwnerPIN objects do not provide access to the PIN value.
 * <p>
 * A user can not be validated using an <code>OwnerPIN</code> instance if
 * no tries are left.
 */
public class OwnerPIN  extends PIN
{

  private byte tryLimit;
  private byte maxPINSize;
  private byte[] pinValue;
  private byte pinSize;
  private byte triesLeft;


  private boolean[] flags;
  
  private static final byte validated = 0;
  private static final byte numFlags = 1;
  /**
   * Creates a new <code>OwnerPIN</code> object instance and initializes with
   * the given initial <code>tryLimit</code> (the maximum number of
   * allowed authentication failures) and the given <code>maxPINSize</code>
   * (the maximum byte length of a PIN).
   *
   * @param tryLimit the initial <code>tryLimit</code>
   * @param maxPINSize the maximum byte length of a PIN
   */
  public OwnerPIN(byte tryLimit, byte maxPINSize) throws PINException
  {
    pinValue = new byte[maxPINSize];
    pinSize = maxPINSize;
    this.maxPINSize = maxPINSize;
    this.tryLimit = tryLimit;
    triesLeft = tryLimit;
  }

  /**
   * Validates a PIN by comparing the input PIN byte array with the PIN value
   * maintained in this <code>OwnerPIN</code> object. If no tries are left the
   * method returns <code>false</code>. Otherwise the try counter is
   * decremented; if the input <code>pin</code> matches the stored PIN value,
   * the validated flag is set and the try counter is reset. If the values
   * differ, the validated flag is set to <code>false</code>.
   *
   * @param pin byte array containing the input PIN value
   * @param offset starting offset in the <code>pin</code> byte array
   * @param length length of the input PIN value
   *
   * @return <code>true</code> if the PIN validation is successful; <code>
   * false</code> otherwise
   *
   * @throws NullPointerException if the <code>pin</code> param is null
   */
  public boolean check(byte[] pin, short offset, byte length)
  {
    if (triesLeft == (byte)0x0)
      return false;
    
    triesLeft--;

    if (length != pinSize)
    {
      setValidatedFlag(false);
      return false;
    }
    
    if (Util.arrayCompare(pin, offset, pinValue, (short)0, length) == (byte)0)
    {
      setValidatedFlag(true);
      triesLeft = tryLimit;
      return true;
    }
    else
    {
      setValidatedFlag(false);
      return false;
    }
  }

  private void createFlags()
  {
    if (flags != null)
      return;
    
    flags = new boolean[numFlags];
    System.makeTransient(flags, System.TRANSIENT_SESSION);
    setValidatedFlag(false);
  }

  /**
   * Returns the remaining number of times a PIN can be presented before
   * the PIN is blocked. Returns 0 if it is blocked.
   * @return remaining number of times a PIN may be presented
   */
  public byte getTriesRemaining()
  {
    return triesLeft;
  }

  /**
   * This method returns the current validated boolean. It is used by subclasses
   * to interface with the <code>isValidated()</code> method.
   *
   * @return the current validated boolean.
   */
  protected boolean getValidatedFlag()
  {
    createFlags();
    return flags[validated];
  }

  /**
   * Returns the validated boolean. Returns true if validated; false otherwise.
   * <code>getValidatedFlag()</code> is called by this method
   * to get the stored validated boolean.
   * @return true if validated
   *
   * @see #check(byte[], short, byte)
   */
  public boolean isValidated() 
  {
    return getValidatedFlag();
  }

  /**
   * If the PIN is validated, resets the try counter and sets the validated
   * boolean to <code>false</code>.
   */
  public void reset()
  {
    if (isValidated())
    {
      resetAndUnblock();
    }
  }

  /**
   * Resets the try counter to the try limit and sets the validated
   * boolean to <code>false</code>.
   */
  public void resetAndUnblock()
  {
    triesLeft = tryLimit;
    setValidatedFlag(false);
  }

  /**
   * Stores the new value into the validated flag.
   *
   * @param value the new validated boolean.
   */
  protected void setValidatedFlag(boolean value)
  {
    createFlags();
    flags[validated] = value;
  }

  /**
   * Updates a PIN value, resets the try counter to the try limit and sets
   * the validated boolean to <code>false</code>.
   * @param pin new pin value
   * @param offset starting offset in the <code>pin</code> byte array
   * @param length length of the new PIN value
   *
   * @throws PINException if <code>length</code>
   *    exceeds <code>maxPINSize</code> passed into the constructor.
   */
  public void updateAndUnblock(byte[] pin, short offset, byte length) throws PINException
  {
    if (length > maxPINSize)
    {
      PINException.throwIt((short) 1);
    }
    Util.arrayCopy(pin, offset, pinValue, (short)0, length);
    pinSize = length;
    triesLeft = tryLimit;
    setValidatedFlag(false);
  }

  
}
