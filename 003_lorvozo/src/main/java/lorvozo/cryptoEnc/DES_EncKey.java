/*
 * Single-DES key with 8-byte keys and blocks that adds CBC and ECB encryption. Input is copied
 * into a fresh array and transformed in place by the native routine, whose result is copied to
 * outBuff only on status 0. Nonzero statuses are turned into CryptoException reasons.
 */
package lorvozo.cryptoEnc;

import javacard.framework.Util;

import lorvozo.crypto.CryptoException;
import lorvozo.crypto.DES_Key;

public class DES_EncKey extends DES_Key
{
    public DES_EncKey()
    {
		blockSize = 8;
		keyLength = 8;
    }

    private static native short generateDESKeyScheduleNative(byte key[], byte keySchedule[]);

    private static native short doDESCryptNative(byte data[], byte keySchedule[], byte icv[], byte flags);

    public void encryptCBC(byte inBuff[], short inOffset, short inLength, byte outBuff[], short outOffset) throws CryptoException
    {
				// This rejects any length that is not a multiple of 8, for example 12, since 12 &
				// 7 is 4.
				if((inLength & 7) != 0)
						CryptoException.throwIt((short)4);
				// The casted difference must cover the whole input, because output length equals
				// input length.
				if((short)(outBuff.length - outOffset) < inLength)
						CryptoException.throwIt((short)4);
				byte tmp[] = new byte[inLength];
				byte data[] = tmp;
				Util.arrayCopy(inBuff, inOffset, data, (short)0, inLength);
				// This flag value differs from the ECB call and from those used by the triple-DES
				// key.
				short result = doDESCryptNative(data, keySchedule, icv, (byte)-127);
				if(result == 0)
				{
						Util.arrayCopy(data, (short)0, outBuff, outOffset, (short)tmp.length);
				} else
				{
						// map the native status code to a CryptoException reason
						byte reason = 1;
						// Statuses 1 to 3 give reason 4, 128 gives 5, and anything else gives 1.
						switch(result)
						{
						case 1:
						case 2:
						case 3:
								reason = 4;
								break;

						case 128:
								reason = 5;
								break;
						}
						CryptoException.throwIt((short)reason);
				}
    }

    public void encryptECB(byte inBuff[], short inOffset, short inLength, byte outBuff[], short outOffset) throws CryptoException
    {
				if((inLength & 7) != 0)
						CryptoException.throwIt((short)4);
				if((short)(outBuff.length - outOffset) < inLength)
						CryptoException.throwIt((short)4);
				byte tmp[] = new byte[inLength];
				byte data[] = tmp;
				Util.arrayCopy(inBuff, inOffset, data, (short)0, inLength);
				// A null icv is passed for ECB.
				short result = doDESCryptNative(data, keySchedule, null, (byte)-128);
				if(result == 0)
				{
						// inLength equals tmp.length here, so the full result is copied.
						Util.arrayCopy(data, (short)0, outBuff, outOffset, inLength);
				} else
				{
						// map the native status code to a CryptoException reason
						byte reason = 1;
						switch(result)
						{
						case 1:
						case 2:
						case 3:
								reason = 4;
								break;

						case 128:
								reason = 5;
								break;
						}
						CryptoException.throwIt((short)reason);
				}
    }

}
