package example;

import com.fenlavan.security.RSAKeyGenerator;
import com.fenlavan.security.RSAKeyGeneratorException;
import com.fenlavan.system.Clock;
import com.fenlavan.system.Coprocessor;
import com.fenlavan.system.CoprocessorException;
import com.fenlavan.system.Properties;

import javacard.framework.AID;
import javacard.framework.APDU;
import javacard.framework.Applet;
import javacard.framework.ISOException;
import javacard.framework.OwnerPIN;
import javacard.framework.PIN;
import javacard.framework.ProxyPIN;
import javacard.framework.System;
import javacard.framework.Util;

import lorvozo.crypto.CryptoException;
import lorvozo.crypto.PrivateKey;
import lorvozo.crypto.RSA_CRT_PrivateKey;
import lorvozo.crypto.RSA_PrivateKey;
import lorvozo.crypto.RSA_PublicKey;
import lorvozo.crypto.RandomData;
import lorvozo.crypto.Sha1MessageDigest;
import lorvozo.crypto.SymKey;
import lorvozo.cryptoEnc.DES3_EncKey;
import lorvozo.cryptoEnc.DES_EncKey;

/**
 * The example applet: one INS code for each job of the card API.
 * <p>
 * Command data is read with setIncomingAndReceive (it lands at offset 0 of the APDU buffer,
 * so the header is read first); every answer goes out through setOutgoing / sendBytesLong.
 * <pre>
 * INS 20 verify PIN (data = PIN)               63Cx: wrong, x tries left; 6983: blocked
 * INS 24 change PIN (data = new PIN)           6982 unless verified
 * INS 2C reset PIN                             answer: tries left
 * INS 30 DES (P1 1) / 3DES (P1 2), P2 op:      0 set key, 1 encrypt ECB, 2 decrypt ECB,
 *                                              3 encrypt CBC, 4 decrypt CBC (zero ICV),
 *                                              5 MAC, 6 verify MAC (data = MAC || data)
 * INS 40 set RSA component P1 (data = value):  1 modulus, 2 private exponent, 3 public exponent,
 *                                              4 p, 5 q, 6 q^-1 mod p, 7 d mod (p-1), 8 d mod (q-1)
 * INS 42 sign, INS 44 sign with CRT            answer: signature
 * INS 46 verify (data = signature || value)    answer: 01 verified, 00 not
 * INS 50 SHA-1 of data                         INS 52 P1 random bytes
 * INS 60 generate an RSA key of P1P2 bits      answer: n, p, q, d, e, each behind its length
 * INS 70 Coprocessor op P1 on length-prefixed operands: 1 a*b mod c, 2 a^b mod c,
 *                                              3 a^2 mod b, 4 a^2*b mod c
 * INS 80 store data in a transaction (P1 1: abort it); answer: depth inside, count, compare
 * INS 82 AID (P1 1: compare with data)         INS 90 clock, serial id, class number, version
 * CryptoException gives 6Fxx (xx its reason), a key generator or coprocessor error 6Axx.
 * </pre>
 */
public class ExampleApplet extends Applet {

    private static final byte[] INITIAL_PIN = { 1, 2, 3, 4 };
    private static final short KEY_BITS = 512;

    private final OwnerPIN ownerPIN = new OwnerPIN((byte) 3, (byte) 8);
    private final PIN pin = new ProxyPIN(ownerPIN);
    private final DES_EncKey desKey = new DES_EncKey();
    private final DES3_EncKey des3Key = new DES3_EncKey();
    private final RSA_PrivateKey privateKey = new RSA_PrivateKey(KEY_BITS);
    private final RSA_PublicKey publicKey = new RSA_PublicKey(KEY_BITS);
    private final RSA_CRT_PrivateKey crtKey = new RSA_CRT_PrivateKey(KEY_BITS);
    private final Sha1MessageDigest sha1 = new Sha1MessageDigest();
    private final byte[] store = new byte[64];
    private final byte[] scratch = new byte[16];
    private short storeCount;

    private ExampleApplet() {
        ownerPIN.updateAndUnblock(INITIAL_PIN, (short) 0, (byte) INITIAL_PIN.length);
        System.makeTransient(scratch, System.TRANSIENT_SELECTION);
        register();
    }

    public static void install(APDU apdu) {
        new ExampleApplet();
    }

    public void process(APDU apdu) throws ISOException {
        if (selectingApplet())
            return;
        byte[] buf = apdu.getBuffer();
        byte ins = buf[1];
        byte p1 = buf[2];
        byte p2 = buf[3];
        short len = apdu.setIncomingAndReceive();
        byte[] data = new byte[len];
        Util.arrayCopyNonAtomic(buf, (short) 0, data, (short) 0, len);
        try {
            byte[] out = dispatch(ins, p1, p2, data);
            if (out != null)
                send(apdu, out, (short) out.length);
        } catch (CryptoException ce) {
            ISOException.throwIt((short) (0x6F00 | ce.getReason()));
        } catch (RSAKeyGeneratorException ke) {
            ISOException.throwIt((short) (0x6A00 | ke.reason));
        } catch (CoprocessorException pe) {
            ISOException.throwIt((short) (0x6A00 | pe.getReason()));
        }
    }

    private static void send(APDU apdu, byte[] out, short len) {
        apdu.setOutgoing();
        apdu.setOutgoingLength(len);
        apdu.sendBytesLong(out, (short) 0, len);
    }

    private byte[] dispatch(byte ins, byte p1, byte p2, byte[] data)
        throws RSAKeyGeneratorException, CoprocessorException
    {
        switch (ins) {
        case 0x20:
            if (ownerPIN.getTriesRemaining() == 0)
                ISOException.throwIt((short) 0x6983);
            if (!pin.check(data, (short) 0, (byte) data.length))
                ISOException.throwIt((short) (0x63C0 | pin.getTriesRemaining()));
            return null;
        case 0x24:
            if (!pin.isValidated())
                ISOException.throwIt((short) 0x6982);
            ownerPIN.updateAndUnblock(data, (short) 0, (byte) data.length);
            return null;
        case 0x2C:
            pin.reset();
            return new byte[] { pin.getTriesRemaining() };
        case 0x30:
            return des(p1 == 1 ? (SymKey) desKey : (SymKey) des3Key, p2, data);
        case 0x40:
            setRSAComponent(p1, data);
            return null;
        case 0x42:
        case 0x44:
            byte[] signature = new byte[KEY_BITS / 8];
            PrivateKey key = ins == 0x42 ? (PrivateKey) privateKey : (PrivateKey) crtKey;
            key.sign(data, (short) 0, (short) data.length, signature, (short) 0);
            return signature;
        case 0x46:
            short sigLength = KEY_BITS / 8;
            boolean ok = publicKey.verify(data, sigLength, (short) (data.length - sigLength),
                data, (short) 0, sigLength);
            return new byte[] { (byte) (ok ? 1 : 0) };
        case 0x50:
            byte[] digest = new byte[sha1.hashSize()];
            sha1.generateDigest(data, (short) 0, (short) data.length, digest, (short) 0);
            return digest;
        case 0x52:
            byte[] random = new byte[p1 & 0xFF];
            RandomData.generateData(random, (short) 0, (short) random.length);
            return random;
        case 0x60:
            RSAKeyGenerator generator = new RSAKeyGenerator();
            generator.generateKey(Util.makeShort(p1, p2));
            return concat(new byte[][] { generator.getModulus(), generator.getP(),
                generator.getQ(), generator.getPrivateExponent(), generator.getPublicExponent() });
        case 0x70:
            return coprocessor(p1, split(data));
        case (byte) 0x80:
            return transaction(p1 == 1, data);
        case (byte) 0x82:
            AID aid = System.getAID();
            if (p1 == 1)
                return new byte[] { (byte) (aid.isEqual(data, (short) 0, (byte) data.length) ? 1 : 0) };
            byte[] aidBytes = new byte[16];
            return slice(aidBytes, aid.copyTo(aidBytes, (short) 0));
        case (byte) 0x90:
            byte[] info = new byte[15];
            int clock = Clock.getClock();
            Util.setShort(scratch, (short) 0, (short) (clock >>> 16));
            Util.setShort(scratch, (short) 2, (short) clock);
            Util.arrayCopyNonAtomic(scratch, (short) 0, info, (short) 0, (short) 4);
            Util.arrayCopyNonAtomic(Properties.getSerialId(), (short) 0, info, (short) 4, (short) 8);
            info[12] = Properties.getClassNumber(this);
            Util.setShort(scratch, (short) 0, System.getVersion());
            Util.arrayCopyNonAtomic(scratch, (short) 0, info, (short) 13, (short) 2);
            return info;
        }
        ISOException.throwIt((short) 0x6D00);
        return null;
    }

    private byte[] des(SymKey key, byte op, byte[] data) {
        short len = (short) data.length;
        byte[] out = new byte[len];
        key.clearICV();
        switch (op) {
        case 0:
            key.setKey(data, (short) 0);
            return null;
        case 1:
            key.encryptECB(data, (short) 0, len, out, (short) 0);
            return out;
        case 2:
            key.decryptECB(data, (short) 0, len, out, (short) 0);
            return out;
        case 3:
            key.encryptCBC(data, (short) 0, len, out, (short) 0);
            return out;
        case 4:
            key.decryptCBC(data, (short) 0, len, out, (short) 0);
            return out;
        case 5:
            byte[] mac = new byte[8];
            key.generateMAC(data, (short) 0, len, mac, (short) 0, (byte) 8);
            return mac;
        case 6:
            boolean ok = key.verifyMAC(data, (short) 0, (byte) 8, data, (short) 8, (short) (len - 8));
            return new byte[] { (byte) (ok ? 1 : 0) };
        }
        ISOException.throwIt((short) 0x6B00);
        return null;
    }

    private void setRSAComponent(byte component, byte[] data) {
        short len = (short) data.length;
        switch (component) {
        case 1:
            privateKey.setModulus(data, (short) 0, len);
            publicKey.setModulus(data, (short) 0, len);
            return;
        case 2:
            privateKey.setExponent(data, (short) 0, len);
            return;
        case 3:
            publicKey.setExponent(data, (short) 0, len);
            return;
        case 4:
            crtKey.setP(data, (short) 0, len);
            return;
        case 5:
            crtKey.setQ(data, (short) 0, len);
            return;
        case 6:
            crtKey.setPQ(data, (short) 0, len);
            return;
        case 7:
            crtKey.setDP1(data, (short) 0, len);
            return;
        case 8:
            crtKey.setDQ1(data, (short) 0, len);
            return;
        }
        ISOException.throwIt((short) 0x6B00);
    }

    private static byte[] coprocessor(byte op, byte[][] v) throws CoprocessorException {
        switch (op) {
        case 1:
            return Coprocessor.modMul(v[0], v[1], v[2]);
        case 2:
            return Coprocessor.modExp(v[0], v[1], v[2]);
        case 3:
            return Coprocessor.modSquare(v[0], v[1]);
        case 4:
            return Coprocessor.modSquareMul(v[0], v[1], v[2]);
        }
        ISOException.throwIt((short) 0x6B00);
        return null;
    }

    private byte[] transaction(boolean abort, byte[] data) {
        System.beginTransaction();
        byte depth = System.getTransactionDepth();
        Util.arrayCopy(data, (short) 0, store, (short) 0, (short) data.length);
        if (abort) {
            System.abortTransaction();
        } else {
            System.commitTransaction();
            storeCount++;
        }
        byte[] out = new byte[4];
        out[0] = depth;
        Util.setShort(out, (short) 1, storeCount);
        out[3] = Util.arrayCompare(store, (short) 0, data, (short) 0, (short) data.length);
        return out;
    }

    /** Splits data into its operands, each behind a length byte. */
    private static byte[][] split(byte[] data) {
        byte[][] parts = new byte[4][];
        short off = 0;
        for (short i = 0; off < data.length && i < parts.length; i++) {
            short len = (short) (data[off] & 0xFF);
            parts[i] = new byte[len];
            Util.arrayCopyNonAtomic(data, (short) (off + 1), parts[i], (short) 0, len);
            off += (short) (len + 1);
        }
        return parts;
    }

    /** Joins the parts, each behind a length byte. */
    private static byte[] concat(byte[][] parts) {
        short len = 0;
        for (short i = 0; i < parts.length; i++)
            len += (short) (parts[i].length + 1);
        byte[] out = new byte[len];
        short off = 0;
        for (short i = 0; i < parts.length; i++) {
            out[off++] = (byte) parts[i].length;
            off = Util.arrayCopyNonAtomic(parts[i], (short) 0, out, off, (short) parts[i].length);
        }
        return out;
    }

    private static byte[] slice(byte[] data, short len) {
        byte[] out = new byte[len];
        Util.arrayCopyNonAtomic(data, (short) 0, out, (short) 0, len);
        return out;
    }
}
