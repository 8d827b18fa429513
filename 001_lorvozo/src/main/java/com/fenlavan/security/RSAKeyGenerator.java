/*
 * Builds RSA key material from two generated primes. The public generateKey checks the bit length
 * and obtains each prime. The private overload computes the modulus and phi on the coprocessor,
 * then asks native code for the private exponent. Results are kept in fields, and the getters
 * return those stored arrays themselves rather than copies.
 */
package com.fenlavan.security;

import com.fenlavan.math.Prime;
import com.fenlavan.test.PrimeException;
import com.fenlavan.system.Coprocessor;
import com.fenlavan.system.CoprocessorException;

import javacard.framework.Util;

public class RSAKeyGenerator {
    
    /**
     * Three-byte big-endian public exponent, set to 65537 by the constructor unless replaced
     * through setPublicExponent.
     */
    private byte[] exp = new byte[3];
    private byte[] d;
    private byte[] n;
    private byte[] pInt;
    private byte[] qInt;
    private byte[] phi;

    /* Default public exponent 0x010001 */
    public RSAKeyGenerator() {
        exp[0] = 1;
        exp[1] = 0;
        exp[2] = 1;
    }
        
    private static native byte[] GenerateKeyNative(byte[] phi, int phiLength, byte[] exp, int expLength);
    private static native void SubtractAccNative(byte[] toBeSubtracted, int length, byte sub);
    
    public byte[] generateKey(short bitLength) throws RSAKeyGeneratorException {
        if(bitLength > KEY_LENGTH_1024 || bitLength < 128)
            throw new RSAKeyGeneratorException(RSAKeyGeneratorException.INVALID_KEY_LENGTH);
        
        try {
            // Each prime gets bitLength/16 bytes, half the modulus bits: 1024 gives 64-byte
            // primes, and 128 gives 8 bytes, the smallest size Prime accepts.
            Prime p = new Prime(bitLength / 16, 50, false);
            Prime q = new Prime(bitLength / 16, 50, false);             
            return generateKey(p.getPrime(), q.getPrime());
        } catch (CoprocessorException cpe) {
            throw new RSAKeyGeneratorException(RSAKeyGeneratorException.COPROCESSOR_ERROR);
        } catch (PrimeException pe) {
            throw new RSAKeyGeneratorException(RSAKeyGeneratorException.PRIME_ERROR);
        }
    }
       
    private byte[] generateKey(byte[] p, byte[] q) throws RSAKeyGeneratorException, CoprocessorException{
        if(p.length > KEY_LENGTH_512 / 8 || q.length > KEY_LENGTH_512 / 8) //generate a key <= 1024 bits
        	throw new RSAKeyGeneratorException(RSAKeyGeneratorException.COPROCESSOR_ERROR);

    	// Copies are kept because the p and q arrays themselves are later handed to subtractAcc.
    	pInt = new byte[p.length];
    	qInt = new byte[q.length];
    	
    	Util.arrayCopyNonAtomic(p, (short) 0, pInt, (short) 0, (short) p.length);
    	Util.arrayCopyNonAtomic(q, (short) 0, qInt, (short) 0, (short) q.length);
    	
        /* Generate the modulus n = p * q */
        int length = 0;
        int i;
        if(p.length > q.length)
            length = p.length;
        else
            length = q.length;
        // An all-0xFF modulus twice the longer prime's length is larger than any product of two
        // such values, so modMul yields the plain product; for 64-byte primes C is 128 bytes.
        byte[] C = new byte[2 * length];
        for (i = 0; i < C.length; i++) {
            C[i] = (byte)0xFF;
        }
        n = Coprocessor.modMul(p, q, C);
        
        subtractAcc(p, (byte) 0x01);
        subtractAcc(q, (byte) 0x01);
       
        // Reuses C, so phi is the plain product of p and q after subtractAcc has run on them.
        phi = Coprocessor.modMul(p, q, C);

        d = GenerateKeyNative(phi, phi.length, exp, exp.length);
        return d;
    }
    
    public byte[] getModulus() {
    	return (n);
    }
  
    public byte[] getP() {
		  return (pInt);
    }

    public byte[] getPhi() {
    	return (phi);
    }

    public byte[] getPrivateExponent() {
    	return (d);
    }

    public byte[] getPublicExponent() {
    	return (exp);
    }

    public byte[] getQ() {
    	return (qInt);
    }
    
    public void setPublicExponent(byte[] publicExponent) {
    	exp = publicExponent;
    }
    
    private void subtractAcc(byte[] data, byte sub) {
    	SubtractAccNative(data, data.length, sub);
    }
    
    public static final short KEY_LENGTH_1024  = 1024;
    public static final short KEY_LENGTH_768 = 768;
    public static final short KEY_LENGTH_512 = 512;
} // RSA
