package javacard.framework;

/**
 * The <code>ProxyPIN</code> class forwards all calls to an underlying PIN.
 * <p>
 * This class is not an extension of <code>javacard.framework.OwnerPIN</code>.
 */
public class ProxyPIN extends PIN
{
  private PIN realPIN;

  /**
   * Instantiate a Proxy PIN object. This <pin> can also be null
   * @param _pin
   */
  public ProxyPIN(PIN _pin) throws PINException
  {
      realPIN = _pin;
  }

  /**
   * Validates a PIN value.
   * @param pin byte array containing the input PIN value
   * @param offset starting offset in the <code>pin</code> byte array
   * @param length length of the input PIN value
   *
   * @return <code>true</code> if the PIN validation is successful; <code>
   * false</code> otherwise
   */
  public final boolean check(byte[] pin, short offset, byte length)
  {
      return realPIN != null && realPIN.check(pin, offset, length);
  }

  /**
   * Returns the remaining number of times a PIN can be presented before
   * the PIN is blocked. Returns 0 if it is blocked.
   * @return remaining number of times a PIN may be presented
   */
  public final byte getTriesRemaining()
  {
      return realPIN == null ? 0 : realPIN.getTriesRemaining();
  }

  /**
   * Returns true if the underlying PIN is validated.
   * @return <code>true</code> if the pin is validated
   */
  public final boolean isValidated()
  {
      return realPIN != null && realPIN.isValidated();
  }

  /**
   * If isValidated returns true, then this method resets the validated state of the PIN to invalid.
   */
  public final void reset()
  {
      if (realPIN != null) realPIN.reset();
  }

  
}
