/*
 * Validates the requested size and options, then has native code write a prime into a new array
 * that getPrime returns as is.
 */
package com.fenlavan.math;

import com.fenlavan.test.PrimeException;

/**
 * Class to generate prime numbers of a given byte length.
 */
public class Prime {

  byte primearray[];
  private static native void generatePrimeNative(byte[] prime, int witnesscount, boolean dosieve);
  public Prime(int size, int witnesscount, boolean dosieve) throws PrimeException {
      if( size < 8 || size > 128) {
          throw new PrimeException((short) 1);
      }
      // Only dosieve false passes, and witnesscount must be at least one.
      if( witnesscount < 1 || dosieve == true ) {
          throw new PrimeException((short) 1);
      }
      
      primearray =  new byte[size];
      generatePrimeNative(primearray, witnesscount, dosieve);  
  }
    public byte[] getPrime() {
        return primearray;
    }
}
