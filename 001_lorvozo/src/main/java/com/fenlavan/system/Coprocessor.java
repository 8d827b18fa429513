package com.fenlavan.system;

/**
 * This class provides modular arithmetic on the coprocessor.
 */
public class Coprocessor {
 
  /**
   * Determine a * b mod c.
   * @param a
   * @param b
   * @param c 
   * @return Returns result of a * b mod c
   * @throws com.fenlavan.system.CoprocessorException If the coprocessor reports an error
   */
  public static byte[] modMul(byte[] a, byte[] b, byte[] c) throws CoprocessorException {
    byte[] result = new byte[c.length];//create a buffer to hold result unstripped
    short reason = modMulNative(a, b, c, result);
    if(reason != 0)
      throw new CoprocessorException(reason);
      
    return stripLeadingZeros(result);
  }
  /**
   * Base ^ power mod N
   * @param base 
   * @param power
   * @param N
   * @return Returns Base ^ power mod N
   * @throws com.fenlavan.system.CoprocessorException If the coprocessor reports an error
   */
  public static byte[] modExp(byte[] base, byte[] power, byte[] N) throws CoprocessorException {
    byte[] result = new byte[N.length];//create a buffer to hold result unstripped
    short reason = modPowNative(base, power, N, result);
    if(reason != 0)
      throw new CoprocessorException(reason);
    return stripLeadingZeros(result);
  }
  
  public static byte[] modSquare(byte[] a, byte[] b) throws CoprocessorException  {
	  byte[] result = new byte[b.length];
	  short reason = modSquareNative(a, null, b, result);

      if(reason != 0)
    	  throw new CoprocessorException(reason);
      return stripLeadingZeros(result);
  }
  
  public static byte[] modSquareMul(byte[] a, byte[] b, byte[] c) throws CoprocessorException  {
	  byte[] result = new byte[c.length];
	  short reason = modSquareMulNative(a, b, c, result);
      
      if(reason != 0)
    	  throw new CoprocessorException(reason);
      return stripLeadingZeros(result);
  }
  
  private static byte[] stripLeadingZeros(byte[] a) {
	  byte leadingZeroCount = 0;
	  
	  while(a[leadingZeroCount] == 0 && (++leadingZeroCount < a.length));
	  if(leadingZeroCount == 0)//if no leading zeros - don't waste cycles
		  return a;
	  
	  byte[] nlz = new byte[a.length - leadingZeroCount];	  
	  
      if (nlz.length > 0)
      {
          javacard.framework.Util.arrayCopyNonAtomic(
                  a, (short)leadingZeroCount, nlz, (short)0, (short)nlz.length);
      }
      
      return nlz;
  }

  private static native short modMulNative(byte[] a, byte[] b, byte[] c, byte[] Y);
  private static native short modPowNative(byte[] base, byte[] power, byte[] N, byte[] Y);
  private static native short modSquareNative(byte[] a, byte[] b, byte[] c, byte[] Y);
  private static native short modSquareMulNative(byte[] a, byte[] b, byte[] c, byte[] Y);
}
