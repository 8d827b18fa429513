package device;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.interfaces.RSAPrivateCrtKey;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Each job of the card API, run by the example applet on the stand-in with command APDUs, the
 * answers checked against the JDK.
 */
class ExampleAppletTest {

    static final byte[] AID = Natives.hex("A00000000101");

    Jcre card;

    @BeforeEach
    void installAndSelect() throws Exception {
        card = new Jcre("example.ExampleApplet", AID);
        assertEquals(0x9000, sw(send(0xA4, 4, 0, AID)));
    }

    byte[] send(int ins, int p1, int p2, byte[] data) {
        ByteArrayOutputStream apdu = new ByteArrayOutputStream();
        apdu.writeBytes(new byte[] { 0, (byte) ins, (byte) p1, (byte) p2, (byte) data.length });
        apdu.writeBytes(data);
        return card.exchange(apdu.toByteArray());
    }

    static int sw(byte[] response) {
        return ((response[response.length - 2] & 0xFF) << 8) | (response[response.length - 1] & 0xFF);
    }

    /** The response data, after checking that the status word is 9000. */
    byte[] ok(int ins, int p1, int p2, byte[] data) {
        byte[] r = send(ins, p1, p2, data);
        assertEquals(0x9000, sw(r), String.format("SW %04X", sw(r)));
        return Arrays.copyOf(r, r.length - 2);
    }

    static byte[] bytes(String text) {
        return text.getBytes(StandardCharsets.US_ASCII);
    }

    static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : parts)
            out.writeBytes(p);
        return out.toByteArray();
    }

    /** Length-prefixed operands, as INS 70 takes them. */
    static byte[] operands(BigInteger... values) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (BigInteger v : values) {
            byte[] b = Natives.unsigned(v);
            out.write(b.length);
            out.writeBytes(b);
        }
        return out.toByteArray();
    }

    static byte[] fixed(BigInteger v, int length) {
        byte[] out = new byte[length];
        Natives.fit(v, out);
        return out;
    }

    @Test
    void appletIsInstalledSelectedAndProcessesCommands() throws Exception {
        Jcre fresh = new Jcre("example.ExampleApplet", AID);
        assertEquals(0x6A82, sw(fresh.exchange(Natives.hex("0050000003616263"))), "nothing selected");
        assertEquals(0x6A82, sw(fresh.exchange(Natives.hex("00A4040003A00000"))), "unknown AID");
        assertEquals(0x9000, sw(fresh.exchange(Natives.hex("00A4040006A00000000101"))));
        assertEquals(0x6D00, sw(send(0x99, 0, 0, new byte[0])), "ISOException reason as status word");
        assertEquals(200, ok(0x52, 200, 0, new byte[0]).length, "sent in chunks");
    }

    @Test
    void pinIsCheckedAgainstItsTryLimitAndUpdated() {
        assertEquals(0x63C2, sw(send(0x20, 0, 0, new byte[] { 9, 9, 9, 9 })));
        ok(0x20, 0, 0, new byte[] { 1, 2, 3, 4 });
        ok(0x24, 0, 0, new byte[] { 5, 6 });
        assertEquals(0x63C2, sw(send(0x20, 0, 0, new byte[] { 1, 2, 3, 4 })));
        assertEquals(0x63C1, sw(send(0x20, 0, 0, new byte[] { 5, 7 })));
        ok(0x20, 0, 0, new byte[] { 5, 6 });
        assertArrayEquals(new byte[] { 3 }, ok(0x2C, 0, 0, new byte[0]), "reset restores the try limit");
        assertEquals(0x6982, sw(send(0x24, 0, 0, new byte[] { 1 })), "reset clears validation");
        ok(0x20, 0, 0, new byte[] { 5, 6 });
        assertEquals(0x63C2, sw(send(0x20, 0, 0, new byte[] { 5 })));
        assertEquals(0x6982, sw(send(0x24, 0, 0, new byte[] { 1 })), "a wrong length clears validation");
    }

    @Test
    void transactionStoresDataAndAidIsTheInstalledOne() {
        byte[] data = bytes("stored in a transaction");
        assertArrayEquals(new byte[] { 1, 0, 1, 0 }, ok(0x80, 0, 0, data), "depth 1, count 1, equal");
        assertArrayEquals(new byte[] { 1, 0, 2, 0 }, ok(0x80, 0, 0, data));
        assertArrayEquals(AID, ok(0x82, 0, 0, new byte[0]));
        assertArrayEquals(new byte[] { 1 }, ok(0x82, 1, 0, AID));
        assertArrayEquals(new byte[] { 0 }, ok(0x82, 1, 0, Natives.hex("A00000000102")));
    }

    @Test
    void desAndTripleDesMatchTheJdk() throws Exception {
        byte[] plain = bytes("sixteen bytes!!!" + "and eight");
        plain = Arrays.copyOf(plain, 24);
        for (int p1 = 1; p1 <= 2; p1++) {
            byte[] key = Natives.hex(p1 == 1 ? "133457799BBCDFF1" : "0123456789ABCDEFFEDCBA9876543210");
            String algorithm = p1 == 1 ? "DES" : "DESede";
            SecretKeySpec spec = new SecretKeySpec(p1 == 1 ? key : concat(key, Arrays.copyOf(key, 8)), algorithm);
            Cipher ecb = Cipher.getInstance(algorithm + "/ECB/NoPadding");
            Cipher cbc = Cipher.getInstance(algorithm + "/CBC/NoPadding");
            IvParameterSpec zero = new IvParameterSpec(new byte[8]);
            ok(0x30, p1, 0, key);

            ecb.init(Cipher.ENCRYPT_MODE, spec);
            byte[] cipherText = ok(0x30, p1, 1, plain);
            assertArrayEquals(ecb.doFinal(plain), cipherText);
            assertArrayEquals(plain, ok(0x30, p1, 2, cipherText));

            cbc.init(Cipher.ENCRYPT_MODE, spec, zero);
            cipherText = ok(0x30, p1, 3, plain);
            assertArrayEquals(cbc.doFinal(plain), cipherText);
            assertArrayEquals(plain, ok(0x30, p1, 4, cipherText));

            cbc.init(Cipher.DECRYPT_MODE, spec, zero);
            byte[] mac = ok(0x30, p1, 5, plain);
            assertArrayEquals(Arrays.copyOfRange(cbc.doFinal(plain), 16, 24), mac);
            assertArrayEquals(new byte[] { 1 }, ok(0x30, p1, 6, concat(mac, plain)));
            assertEquals(0x6F04, sw(send(0x30, p1, 1, new byte[7])), "CryptoException INVALID_PARAM");
        }
    }

    @Test
    void rsaSignsPlainAndWithCrtAndVerifies() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(512);
        RSAPrivateCrtKey key = (RSAPrivateCrtKey) generator.generateKeyPair().getPrivate();
        BigInteger n = key.getModulus();
        BigInteger[] components = { n, key.getPrivateExponent(), key.getPublicExponent(), key.getPrimeP(),
            key.getPrimeQ(), key.getCrtCoefficient(), key.getPrimeExponentP(), key.getPrimeExponentQ() };
        for (int i = 0; i < components.length; i++)
            ok(0x40, i + 1, 0, Natives.unsigned(components[i]));
        byte[] message = fixed(new BigInteger(1, bytes("a message to sign")), 64);
        byte[] expected = fixed(new BigInteger(1, message).modPow(key.getPrivateExponent(), n), 64);
        assertArrayEquals(expected, ok(0x42, 0, 0, message));
        assertArrayEquals(expected, ok(0x44, 0, 0, message));
        assertArrayEquals(new byte[] { 1 }, ok(0x46, 0, 0, concat(expected, message)));
        message[63] ^= 1;
        assertArrayEquals(new byte[] { 0 }, ok(0x46, 0, 0, concat(expected, message)));
        assertArrayEquals(new byte[] { 0 }, ok(0x46, 0, 0, concat(expected, Arrays.copyOf(message, 32))), "the whole block");
    }

    @Test
    void sha1DigestMatchesTheJdk() throws Exception {
        byte[] data = bytes("The quick brown fox jumps over the lazy dog");
        assertArrayEquals(MessageDigest.getInstance("SHA-1").digest(data), ok(0x50, 0, 0, data));
    }

    @Test
    void randomDataDiffers() {
        byte[] a = ok(0x52, 32, 0, new byte[0]);
        assertEquals(32, a.length);
        assertFalse(Arrays.equals(a, ok(0x52, 32, 0, new byte[0])));
    }

    @Test
    void generatedRsaKeyIsConsistent() {
        byte[] r = ok(0x60, 0x02, 0x00, new byte[0]);
        BigInteger[] v = new BigInteger[5];
        for (int i = 0, off = 0; i < v.length; i++, off += 1 + (r[off] & 0xFF))
            v[i] = new BigInteger(1, Arrays.copyOfRange(r, off + 1, off + 1 + (r[off] & 0xFF)));
        BigInteger n = v[0], p = v[1], q = v[2], d = v[3], e = v[4];
        assertEquals(256, p.bitLength(), "a 512-bit key has primes of 32 bytes");
        assertEquals(256, q.bitLength());
        assertEquals(n, p.multiply(q));
        assertTrue(p.isProbablePrime(50) && q.isProbablePrime(50));
        assertEquals(BigInteger.valueOf(65537), e);
        BigInteger phi = p.subtract(BigInteger.ONE).multiply(q.subtract(BigInteger.ONE));
        assertEquals(BigInteger.ONE, d.multiply(e).mod(phi));
    }

    @Test
    void coprocessorArithmeticMatchesBigInteger() {
        BigInteger a = new BigInteger("123456789ABCDEF0123456789", 16);
        BigInteger b = new BigInteger("FEDCBA987654321", 16);
        BigInteger c = new BigInteger("F123456789ABCDEF0123456789ABCDEF1", 16);
        assertEquals(a.multiply(b).mod(c), new BigInteger(1, ok(0x70, 1, 0, operands(a, b, c))));
        assertEquals(a.modPow(b, c), new BigInteger(1, ok(0x70, 2, 0, operands(a, b, c))));
        assertEquals(a.pow(2).mod(c), new BigInteger(1, ok(0x70, 3, 0, operands(a, c))));
        assertEquals(a.pow(2).multiply(b).mod(c), new BigInteger(1, ok(0x70, 4, 0, operands(a, b, c))));
    }

    @Test
    void clockAdvancesAndPropertiesComeFromTheDevice() throws Exception {
        byte[] first = ok(0x90, 0, 0, new byte[0]);
        Thread.sleep(2);
        byte[] second = ok(0x90, 0, 0, new byte[0]);
        assertTrue(new BigInteger(Arrays.copyOf(second, 4)).intValue() != new BigInteger(Arrays.copyOf(first, 4)).intValue());
        assertArrayEquals(Natives.DEVICE_ID, Arrays.copyOfRange(first, 4, 12));
        assertTrue(first[12] != 0, "class number");
        assertEquals(Natives.VERSION, (short) ((first[13] << 8) | (first[14] & 0xFF)));
    }
}
