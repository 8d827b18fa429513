package com.fenlavan.system;

/**
 * The properties class provides access to hardware specific features and getter methods for important system properties.
 */
public class Properties {
  /**
   * Returns the 64 bit hardware ID of the device.
   * @return Returns an 8 byte serial number for the device.
   */
  public static byte[] getSerialId() {
    byte[] ROMId = new byte[8];
    getButtonIdNative(ROMId);
    return ROMId;
  }
  /**
   * Returns the class number of the given object
   * @throws NullPointerException If the object is null
   * @return Returns the class number of the given object
   */  
  public static byte getClassNumber(Object obj) throws NullPointerException {
      if (obj == null)
      {
          throw new NullPointerException((short) 0);
      }
      return getClassNumberNative(obj);
  }

  private static native byte getClassNumberNative(Object obj);
  
  private static native void getButtonIdNative(byte[] id);
}
