/*
 * Single-DES encryption in CBC and ECB mode, following the same steps as the triple-DES key:
 * validate, copy into a new array, encrypt it natively with the inherited key schedule, then copy
 * it out or throw a mapped CryptoException reason.
 */
package lorvozo.cryptoEnc;

import javacard.framework.Util;

import lorvozo.crypto.CryptoException;
import lorvozo.crypto.DES_Key;

public class DES_EncKey extends DES_Key {

	/*
	 * desMode as passed by the encrypt methods: 0x80 - DES ECB, 0x81 - DES
	 * CBC (0x82 / 0x83 are used for triple DES ECB / CBC)
	 */
	private static native short doDESCryptNative(byte[] data,
			byte[] keySchedule, byte[] icv, byte desMode);

	public void encryptCBC(byte[] inBuff, short inOffset, short inLength,
			byte[] outBuff, short outOffset) throws CryptoException {
		if (inLength % 8 != 0)
			CryptoException.throwIt((short) 4);
		// Checks room in the output buffer; for example, a 16-byte outBuff at outOffset 10 leaves
		// 6 bytes, so inLength 8 throws reason 4.
		if ((short) (outBuff.length - outOffset) < inLength)
			CryptoException.throwIt((short) 4);
		// A new array is allocated on every call and is inLength bytes long, so the native routine
		// writes its result into the copy.
		byte[] data = new byte[inLength];
		Util.arrayCopy(inBuff, inOffset, data, (short) 0, inLength);
		// Only CBC passes the inherited icv to the native routine.
		short retCode = doDESCryptNative(data, keySchedule, icv, (byte) 0x81);
		if (retCode == 0)
			Util.arrayCopy(data, (short) 0, outBuff, outOffset,
					(short) data.length);
		else {
			short reason;
			switch (retCode) {
			case 0x01:
			case 0x02:
			case 0x03:
				reason = 4;
				break;
			case 0x80:
				reason = 5;
				break;
			default:
				reason = 1;
				break;
			}
			CryptoException.throwIt(reason);
		}
	}

	public void encryptECB(byte[] inBuff, short inOffset, short inLength,
			byte[] outBuff, short outOffset) throws CryptoException {
		if (inLength % 8 != 0)
			CryptoException.throwIt((short) 4);
		if ((short) (outBuff.length - outOffset) < inLength)
			CryptoException.throwIt((short) 4);
		byte[] data = new byte[inLength];
		Util.arrayCopy(inBuff, inOffset, data, (short) 0, inLength);
		short retCode = doDESCryptNative(data, keySchedule, null, (byte) 0x80);
		// inLength equals data.length here because data was allocated with exactly inLength bytes.
		if (retCode == 0)
			Util.arrayCopy(data, (short) 0, outBuff, outOffset, inLength);
		else {
			short reason;
			// Return codes 1, 2 and 3 become reason 4, 0x80 becomes reason 5, and every other
			// non-zero code becomes reason 1.
			switch (retCode) {
			case 0x01:
			case 0x02:
			case 0x03:
				reason = 4;
				break;
			case 0x80:
				reason = 5;
				break;
			default:
				reason = 1;
				break;
			}
			CryptoException.throwIt(reason);
		}
	}
}
