/*
 * Stand-in for the device (see README): the device's answers to the card API's native methods.
 */
package device;

import java.lang.reflect.Method;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import net.bytebuddy.implementation.bind.annotation.AllArguments;
import net.bytebuddy.implementation.bind.annotation.Origin;
import net.bytebuddy.implementation.bind.annotation.RuntimeType;

/**
 * Every native method of the card packages lands in {@link #call}, keyed by its name, as the ROM
 * keys natives: natives that share a name share one answer. The JDK does the real work.
 * Settings (system properties): device.id (16 hex digits), device.version (4 hex digits),
 * device.commitCapacity (bytes).
 */
public final class Natives {

    static final byte[] DEVICE_ID = hex(System.getProperty("device.id", "0100000000C0FFEE"));
    static final short VERSION = (short) Integer.parseInt(System.getProperty("device.version", "0100"), 16);
    static final short COMMIT_CAPACITY = Short.parseShort(System.getProperty("device.commitCapacity", "512"));

    private static final byte TRANSIENT_NONE = 4;
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final Map<Object, Byte> TRANSIENTS = new IdentityHashMap<>();
    private static final Map<Class<?>, Byte> CLASS_NUMBERS = new HashMap<>();
    private static final List<Object> SHARED = new ArrayList<>();

    private Natives() {
    }

    @RuntimeType
    public static Object call(@Origin Method method, @AllArguments Object[] a) throws Exception {
        Jcre card = Jcre.current;
        switch (method.getName()) {
        case "doDESCryptNative":
            return des((byte[]) a[0], (byte[]) a[1], (byte[]) a[2], (Byte) a[3]);
        case "modPowNative":
            return fit(big(a[0]).modPow(big(a[1]), big(a[2])), (byte[]) a[3]);
        case "signCRTNative":
            return signCRT((byte[]) a[0], (byte[]) a[1], (byte[]) a[2]);
        case "modMulNative":
            return fit(big(a[0]).multiply(big(a[1])).mod(big(a[2])), (byte[]) a[3]);
        case "modSquareNative":
            return fit(big(a[0]).pow(2).mod(big(a[2])), (byte[]) a[3]);
        case "modSquareMulNative":
            return fit(big(a[0]).pow(2).multiply(big(a[1])).mod(big(a[2])), (byte[]) a[3]);
        case "generateSHA1DigestNative":
            MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
            sha1.update((byte[]) a[0], (Short) a[1], (Short) a[2]);
            sha1.digest((byte[]) a[3], (Short) a[4], 20);
            return null;
        case "generateDataNative":
            byte[] random = new byte[(Short) a[2]];
            RANDOM.nextBytes(random);
            System.arraycopy(random, 0, a[0], (Short) a[1], random.length);
            return null;
        case "generatePrimeNative":
            byte[] prime = (byte[]) a[0];
            fit(BigInteger.probablePrime(prime.length * 8, RANDOM), prime);
            return null;
        case "GenerateKeyNative":
            return unsigned(big(a[2]).modInverse(big(a[0])));
        case "SubtractAccNative":
            subtract((byte[]) a[0], (Integer) a[1], (Byte) a[2]);
            return null;
        case "getClockRawNative":
            return (int) (System.nanoTime() / 1000);
        case "getButtonIdNative":
            System.arraycopy(DEVICE_ID, 0, a[0], 0, 8);
            return null;
        case "getClassNumberNative":
            return classNumber(a[0].getClass());
        case "arrayCopyNative":
        // Both copies are one plain System.arraycopy in this stub, so the atomic variant gets no
        // protection against tearing, unlike Java Card's Util.arrayCopy, which updates a
        // persistent destination atomically.
        case "arrayCopyNonAtomicNative":
            System.arraycopy(a[0], (Short) a[1], a[2], (Short) a[3], (Short) a[4]);
            return a[4];
        case "getBufferNative":
            return card.buffer;
        case "getLcNative":
            return (byte) card.lc();
        case "getOutgoingFlagNative":
            return card.outgoing;
        case "setOutgoingFlagNative":
            card.outgoing = (Boolean) a[0];
            return null;
        case "getOutgoingLengthNative":
            return (short) (card.outgoingLength - card.response.size());
        case "setOutgoingLengthNative":
            short length = (Short) a[0];
            card.outgoingLength = length;
            return (short) (length >= 0 && length <= Jcre.MAX_RESPONSE ? 0 : 1);
        case "sendReceiveNative":
            return card.sendReceive((Boolean) a[0], (byte[]) a[1], (Short) a[2], (Short) a[3]);
        case "JCRERegister":
            card.register(a[0]);
            return null;
        case "selectingAppletNative":
            return card.selecting;
        case "copyToNative":
            System.arraycopy(card.aid, 0, a[0], (Short) a[1], card.aid.length);
            return (byte) card.aid.length;
        case "isEqualNative":
            byte[] other = new byte[(Byte) a[2]];
            System.arraycopy(a[0], (Short) a[1], other, 0, other.length);
            return Arrays.equals(other, card.aid);
        case "beginTransactionNative":
            if (card.transactionDepth > 0)
                return (short) 1;
            card.transactionDepth = 1;
            return (short) 0;
        case "commitTransactionNative":
        // Abort shares commit's branch in this stub: it only lowers the depth and returns 0,
        // leaving every value written during the transaction in place, whereas a card's abort
        // discards those updates.
        case "abortTransactionNative":
            if (card.transactionDepth == 0)
                return (short) 2;
            card.transactionDepth--;
            return (short) 0;
        case "getTransactionDepthNative":
            return (byte) card.transactionDepth;
        case "getMaxCommitCapacityNative":
        // Both answers are the fixed device.commitCapacity setting in this stub, so the unused
        // capacity does not shrink while a transaction has pending writes, unlike a card, which
        // reports the space left.
        case "getUnusedCommitCapacityNative":
            return COMMIT_CAPACITY;
        case "getVersionNative":
            return VERSION;
        case "isTransientNative":
            return TRANSIENTS.getOrDefault(a[0], TRANSIENT_NONE);
        case "makeTransientNative":
            TRANSIENTS.put(a[0], (Byte) a[1]);
            return null;
        case "shareNative":
            SHARED.add(a[0]);
            return null;
        }
        throw new UnsupportedOperationException("No stand-in for native " + method);
    }

    /**
     * In place on all of data; mode bit 0x80 encrypt, 0x02 triple DES, 0x01 CBC from icv (the
     * last cipher block is left in icv). Returns 1 for a length that is not a multiple of 8.
     */
    static short des(byte[] data, byte[] keySchedule, byte[] icv, byte mode) throws Exception {
        if (data.length % 8 != 0)
            return 1;
        boolean encrypt = (mode & 0x80) != 0;
        boolean triple = (mode & 0x02) != 0;
        boolean cbc = (mode & 0x01) != 0;
        byte[] key = new byte[triple ? 24 : 8];
        System.arraycopy(keySchedule, 0, key, 0, triple ? 16 : 8);
        if (triple)
            System.arraycopy(keySchedule, 0, key, 16, 8);
        String algorithm = triple ? "DESede" : "DES";
        Cipher cipher = Cipher.getInstance(algorithm + (cbc ? "/CBC/NoPadding" : "/ECB/NoPadding"));
        int opmode = encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE;
        SecretKeySpec spec = new SecretKeySpec(key, algorithm);
        if (cbc)
            cipher.init(opmode, spec, new IvParameterSpec(icv));
        else
            cipher.init(opmode, spec);
        byte[] out = cipher.doFinal(data);
        if (cbc && data.length > 0)
            System.arraycopy(encrypt ? out : data, data.length - 8, icv, 0, 8);
        System.arraycopy(out, 0, data, 0, data.length);
        return 0;
    }

    /**
     * params = length, p, length, q, length, q^-1 mod p, length, d mod (p-1), length, d mod (q-1).
     */
    static short signCRT(byte[] data, byte[] result, byte[] params) {
        BigInteger[] v = new BigInteger[5];
        for (int i = 0, off = 0; i < v.length; i++) {
            int len = params[off++] & 0xFF;
            byte[] part = new byte[len];
            System.arraycopy(params, off, part, 0, len);
            v[i] = big(part);
            off += len;
        }
        BigInteger c = big(data);
        BigInteger m1 = c.modPow(v[3], v[0]);
        BigInteger m2 = c.modPow(v[4], v[1]);
        BigInteger h = v[2].multiply(m1.subtract(m2)).mod(v[0]);
        return fit(m2.add(h.multiply(v[1])), result);
    }

    /** Big-endian data -= sub, in place. */
    static void subtract(byte[] data, int length, byte sub) {
        int borrow = sub & 0xFF;
        for (int i = length - 1; i >= 0 && borrow != 0; i--) {
            int v = (data[i] & 0xFF) - borrow;
            data[i] = (byte) v;
            borrow = v < 0 ? 1 : 0;
        }
    }

    private static synchronized byte classNumber(Class<?> type) {
        return CLASS_NUMBERS.computeIfAbsent(type, t -> (byte) (CLASS_NUMBERS.size() + 1));
    }

    static BigInteger big(Object bytes) {
        return new BigInteger(1, (byte[]) bytes);
    }

    /** Big-endian value without leading zero bytes. */
    static byte[] unsigned(BigInteger value) {
        byte[] bytes = value.toByteArray();
        int skip = 0;
        while (skip < bytes.length - 1 && bytes[skip] == 0)
            skip++;
        return Arrays.copyOfRange(bytes, skip, bytes.length);
    }

    /** Writes value right-aligned into result; 0, or 1 when it does not fit. */
    static short fit(BigInteger value, byte[] result) {
        byte[] bytes = unsigned(value);
        if (bytes.length > result.length)
            return 1;
        Arrays.fill(result, (byte) 0);
        System.arraycopy(bytes, 0, result, result.length - bytes.length, bytes.length);
        return 0;
    }

    static byte[] hex(String text) {
        String digits = text.replaceAll("\\s", "");
        byte[] bytes = new byte[digits.length() / 2];
        for (int i = 0; i < bytes.length; i++)
            bytes[i] = (byte) Integer.parseInt(digits.substring(2 * i, 2 * i + 2), 16);
        return bytes;
    }
}
