/*
 * Checks a requested byte size and certainty, allocates a buffer of that size, passes it to a
 * native routine, and getPrime returns that same buffer.
 */
package com.fenlavan.test;

public class Prime
{
    byte [] primeArray;

    private native static void generatePrimeNative( byte param1[], int param2, boolean param3 );
    public Prime( int sizeInBytes, int certainty, boolean makeNewPrime ) throws PrimeException
    {
        // Sizes outside 8 to 128 bytes inclusive, or a certainty below 1, throw before allocation,
        // so the native call never sees them.
        if( sizeInBytes < 8 || sizeInBytes > 128 )
            throw new PrimeException(PrimeException.INVALID_PARAM);
        if( certainty < 1 )
            throw new PrimeException(PrimeException.INVALID_PARAM);

        primeArray = new byte[sizeInBytes];

        generatePrimeNative( primeArray, certainty, makeNewPrime );
    }
    public byte [] getPrime()
    {
        return primeArray;
    }
}
