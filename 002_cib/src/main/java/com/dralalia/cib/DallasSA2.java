package com.dralalia.cib;

/**
 * Placeholder class; every constructor and method throws.
 */
public class DallasSA2
{
  /**
   * DallasSA2 constructor, standard java exception
   */
  public DallasSA2() throws Exception
  {
    throw new Exception("You are using a BOGUS DallasSA2 class!!");
  }

  public DallasSA2(int portNumber, String portType) throws Exception
  {
    throw new Exception("You are using a BOGUS DallasSA2 class!!");
  }

  public byte[] signData(byte[] dataToSign) throws Exception
  {
    throw new Exception("You are using a BOGUS DallasSA2 class!!");
  }

  /**
   * Both signing overloads throw before reading their arguments, so no byte array is ever
   * returned, even for null input.
   */
  public byte[] signData(byte[] dataToSign, byte[] SecretToUse) throws Exception
  {
    throw new Exception("You are using a BOGUS DallasSA2 class!!");
  }
} // of class DallasSA2..............................
