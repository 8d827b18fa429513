package device;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.fenlavan.security.RSAKeyGenerator;
import com.fenlavan.security.RSAKeyGeneratorException;

import javacard.framework.OwnerPIN;
import javacard.framework.PINException;
import javacard.framework.SystemException;
import javacard.framework.Util;
import lorvozo.crypto.AsymKey;
import lorvozo.crypto.CryptoException;
import lorvozo.crypto.DES3_Key;
import lorvozo.crypto.DES_Key;
import lorvozo.crypto.RSA_PrivateKey;
import lorvozo.crypto.SymKey;
import lorvozo.cryptoEnc.DES_EncKey;

/**
 * The rules and error paths the card API's jobs rest on, called directly on the stand-in.
 * The card classes are used only in {@link Card}, which loads after the stand-in is installed.
 */
class CardRulesTest {

    @BeforeAll
    static void device() throws Exception {
        new Jcre("example.ExampleApplet", ExampleAppletTest.AID);
    }

    @Test
    void ownerPinCountsTriesAndResets() {
        Card.ownerPin();
    }

    @Test
    void cryptoExceptionReasons() {
        Card.cryptoReasons();
    }

    @Test
    void macVerifyFailsOnChangedData() {
        Card.macVerify();
    }

    @Test
    void decryptionWritesOnlyThePlaintext() {
        Card.decryptLength();
    }

    @Test
    void supportedKeyLengths() {
        Card.keyLengths();
    }

    @Test
    void utilCompareAndSetShort() {
        Card.util();
    }

    @Test
    void makeTransientChecks() {
        Card.makeTransient();
    }

    static final class Card {

        static short reason(Runnable r) {
            return Jcre.reason(assertThrows(RuntimeException.class, r::run));
        }

        static void ownerPin() {
            OwnerPIN pin = new OwnerPIN((byte) 2, (byte) 4);
            byte[] good = { 1, 2, 3, 4 };
            pin.updateAndUnblock(good, (short) 0, (byte) 4);
            assertFalse(pin.check(new byte[] { 1, 2, 3, 5 }, (short) 0, (byte) 4));
            assertFalse(pin.check(good, (short) 0, (byte) 3), "a wrong length counts as a try");
            assertEquals(0, pin.getTriesRemaining());
            assertFalse(pin.check(good, (short) 0, (byte) 4), "blocked");
            pin.reset();
            assertEquals(0, pin.getTriesRemaining(), "reset needs a validated PIN");
            pin.resetAndUnblock();
            assertTrue(pin.check(good, (short) 0, (byte) 4));
            assertTrue(pin.isValidated());
            assertFalse(pin.check(new byte[] { 0, 0, 0, 0 }, (short) 0, (byte) 4));
            assertEquals(1, pin.getTriesRemaining());
            assertTrue(pin.check(good, (short) 0, (byte) 4));
            assertEquals(2, pin.getTriesRemaining(), "a good PIN restores the tries");
            pin.reset();
            assertFalse(pin.isValidated());
            assertEquals(1, reason(() -> pin.updateAndUnblock(new byte[5], (short) 0, (byte) 5)));
            assertThrows(PINException.class, () -> pin.updateAndUnblock(new byte[5], (short) 0, (byte) 5));
        }

        static void cryptoReasons() {
            DES_EncKey des = new DES_EncKey();
            des.setKey(new byte[8], (short) 0);
            assertEquals(CryptoException.INVALID_PARAM, reason(() -> des.encryptECB(new byte[12], (short) 0, (short) 12, new byte[16], (short) 0)));
            assertEquals(CryptoException.INVALID_PARAM, reason(() -> des.decryptECB(new byte[12], (short) 0, (short) 12, new byte[12], (short) 0)));
            assertEquals(CryptoException.INVALID_PARAM, reason(() -> des.setKey(new byte[7], (short) 0)));
            assertEquals(CryptoException.ENC_NOT_SUPPORTED, reason(() -> new DES_Key().encryptECB(new byte[8], (short) 0, (short) 8, new byte[8], (short) 0)));
            RSA_PrivateKey rsa = new RSA_PrivateKey((short) 512);
            assertEquals(CryptoException.UNINIT_KEY, reason(() -> rsa.sign(new byte[64], (short) 0, (short) 64, new byte[64], (short) 0)));
            assertThrows(CryptoException.class, () -> rsa.setModulus(new byte[129], (short) 0, (short) 129));
            rsa.setModulus(new byte[] { 1, 2, 3, 4, 5, 6, 7, 8 }, (short) 0, (short) 8);
            rsa.setExponent(new byte[] { 3 }, (short) 0, (short) 1);
            assertEquals(CryptoException.INVALID_PARAM, reason(() -> rsa.sign(new byte[8], (short) 0, (short) 8, new byte[7], (short) 0)));
        }

        static void macVerify() {
            DES3_Key key = new DES3_Key();
            key.setKey(new byte[] { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16 }, (short) 0);
            byte[] data = new byte[32];
            byte[] mac = new byte[8];
            key.generateMAC(data, (short) 0, (short) 32, mac, (short) 0, (byte) 8);
            assertTrue(key.verifyMAC(mac, (short) 0, (byte) 8, data, (short) 0, (short) 32));
            data[29] = 1;   // the MAC is the last block of a CBC decryption: it covers the last two blocks
            assertFalse(key.verifyMAC(mac, (short) 0, (byte) 8, data, (short) 0, (short) 32));
            assertEquals(CryptoException.INVALID_PARAM, reason(() -> key.generateMAC(data, (short) 0, (short) 32, mac, (short) 0, (byte) 4)));
        }

        static void decryptLength() {
            SymKey[] keys = { new DES_Key(), new DES3_Key() };
            for (SymKey key : keys) {
                key.setKey(new byte[] { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16 }, (short) 0);
                byte[] out = { 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9 };
                key.decryptECB(new byte[8], (short) 0, (short) 8, out, (short) 0);
                assertArrayEquals(new byte[] { 9, 9, 9, 9 }, Arrays.copyOfRange(out, 8, 12), "ECB");
                key.decryptCBC(new byte[8], (short) 0, (short) 8, out, (short) 0);
                assertArrayEquals(new byte[] { 9, 9, 9, 9 }, Arrays.copyOfRange(out, 8, 12), "CBC");
            }
        }

        static void keyLengths() {
            assertFalse(AsymKey.isSupportedLength((short) 0));
            assertTrue(AsymKey.isSupportedLength((short) 1));
            assertTrue(AsymKey.isSupportedLength((short) 1024));
            assertFalse(AsymKey.isSupportedLength((short) 1025));
            RSAKeyGenerator generator = new RSAKeyGenerator();
            for (short bits : new short[] { 64, 127, 1032 }) {
                RSAKeyGeneratorException e = assertThrows(RSAKeyGeneratorException.class, () -> generator.generateKey(bits));
                assertEquals(RSAKeyGeneratorException.INVALID_KEY_LENGTH, e.reason);
            }
        }

        static void util() {
            byte[] a = { 1, 2, 3, (byte) 0x80 };
            byte[] b = { 1, 2, 4, 1 };
            assertEquals(0, Util.arrayCompare(a, (short) 0, b, (short) 0, (short) 2));
            assertEquals(-1, Util.arrayCompare(a, (short) 0, b, (short) 0, (short) 3));
            assertEquals(1, Util.arrayCompare(b, (short) 2, a, (short) 2, (short) 2));
            assertEquals(-1, Util.arrayCompare(a, (short) 3, b, (short) 3, (short) 1), "bytes compare signed");
            assertEquals(3, Util.setShort(a, (short) 1, (short) 0x1234));
            assertArrayEquals(new byte[] { 1, 0x12, 0x34, (byte) 0x80 }, a);
            assertEquals(0x1234, Util.getShort(a, (short) 1));
            assertEquals(0, javacard.framework.System.getTransactionDepth(), "setShort commits its transaction");
            javacard.framework.System.beginTransaction();
            assertEquals(2, Util.setShort(b, (short) 0, (short) 0x0506), "inside the applet's own transaction");
            assertArrayEquals(new byte[] { 5, 6, 4, 1 }, b);
            assertEquals(1, javacard.framework.System.getTransactionDepth());
            javacard.framework.System.abortTransaction();
            assertEquals(2, reason(javacard.framework.System::commitTransaction), "nothing to commit");
        }

        static void makeTransient() {
            byte[] array = new byte[4];
            assertEquals(javacard.framework.System.TRANSIENT_NONE, javacard.framework.System.isTransient(array));
            assertEquals(1, reason(() -> javacard.framework.System.makeTransient(array, (byte) 5)));
            assertEquals(1, reason(() -> javacard.framework.System.makeTransient(array, (byte) 0)));
            javacard.framework.System.makeTransient(array, javacard.framework.System.TRANSIENT_APDU);
            assertEquals(javacard.framework.System.TRANSIENT_APDU, javacard.framework.System.isTransient(array));
            assertEquals(2, reason(() -> javacard.framework.System.makeTransient(array, javacard.framework.System.TRANSIENT_SESSION)));
            assertThrows(SystemException.class, () -> javacard.framework.System.makeTransient(array, (byte) 1));
        }
    }
}
