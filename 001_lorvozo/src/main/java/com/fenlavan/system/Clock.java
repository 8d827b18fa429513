package com.fenlavan.system;

/**
 * This class provides access to the system clock.
 */
public class Clock {

  /**
   * Returns the current time
   * @return Returns the current raw clock value.
   */
  public static int getClock() {
    return getClockRawNative();
  }
  /**
   * Returns the current time plus clocks
   * @param clocks the number of clocks to add
   * @return Returns the current raw clock value plus the clocks passed in.
   */
  public static int getClock(int clocks) {
    return clocks + getClockRawNative();
  }  

  
  private static native int getClockRawNative();

}
