/*
 * Checked exception whose public reason field holds one of three codes for coprocessor, prime or
 * key-length failures.
 */
package com.fenlavan.security;

public class RSAKeyGeneratorException extends Exception {
	
	public RSAKeyGeneratorException(short reason) {
		this.reason = reason;
	}
	
	public short reason;
	public static final short COPROCESSOR_ERROR = 0x01;
	public static final short PRIME_ERROR = 0x02;
	public static final short INVALID_KEY_LENGTH = 0x03;
}
