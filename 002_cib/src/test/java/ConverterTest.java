/*
 * Tests of the class-file converter. code() builds a Code attribute by hand, and record() writes
 * it as a converted method record, checking that the byte count matches both writeEntry's return
 * value and getModifiedLength. Other tests run the Disassembler and BuildJiBlet on fixture classes
 * and on classes compiled during the test. One JiBDB is loaded once per class and shared by every
 * test. Tests that verify or write records set the global JiBVersion first, because the verifier
 * and the exception-entry layout depend on it.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The rules the converter (CodeAttribute and its callers) rests on.
 */
class ConverterTest {

    /**
     * Shared by every test; later tests read and copy the api.jibdb that is created in it.
     */
    @TempDir
    static File dir;
    static JiBDB db;

    @BeforeAll
    static void database() throws Exception {
        db = new JiBDB();
        db.LoadDB(Fixtures.apiDB(dir, "0100").getPath());
    }

    /** A Code attribute with the given code and exception entries {start, end, handler, type}. */
    static AttributeInfo code(int[] code, int[]... exceptions) throws IOException {
        // Lays out the attribute body: max_stack 2, max_locals 3, a u4 code length, the code, then
        // four u2 values per exception entry and zero sub-attributes.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(2);
        out.writeShort(3);
        out.writeInt(code.length);
        // write(int) keeps only the low eight bits, so opcodes above 0x7F can be given as plain
        // ints such as 0xb9.
        for (int b : code)
            out.write(b);
        out.writeShort(exceptions.length);
        for (int[] e : exceptions)
            for (int v : e)
                out.writeShort(v);
        out.writeShort(0);
        // Wraps the body in name index 1 and a u4 length, the class-file attribute layout, so the
        // result is parsed as a real class file's attribute would be.
        ByteArrayOutputStream attribute = new ByteArrayOutputStream();
        DataOutputStream a = new DataOutputStream(attribute);
        a.writeShort(1);
        a.writeInt(bytes.size());
        a.write(bytes.toByteArray());
        return new AttributeInfo(new DataInputStream(new ByteArrayInputStream(attribute.toByteArray())));
    }

    /**
     * Index 0 stays 0 and every other index i maps to i - 1; with size 10, pool index 5 becomes 4,
     * 7 becomes 6 and 9 becomes 8.
     */
    static int[] shiftedMap(int size) {
        int[] map = new int[size];
        for (int i = 1; i < size; i++)
            map[i] = i - 1;
        return map;
    }

    static byte[] record(AttributeInfo a, String version, int[] map, String... catchNames) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Both the returned count and getModifiedLength must equal the bytes actually written, or
        // the image's offsets would be wrong.
        int count = a.writeEntry(new DataOutputStream(bytes), 1, version, map, db, catchNames);
        assertEquals(bytes.size(), count);
        assertEquals(bytes.size(), a.getModifiedLength(version));
        return bytes.toByteArray();
    }

    @Test
    void everyMethodRecordIsAsLongAsGetModifiedLengthSays() throws Exception {
        List<Path> classes;
        // try-with-resources closes both directory walks.
        try (Stream<Path> files = Stream.concat(Files.walk(Path.of(Fixtures.API)), Files.walk(Path.of(Fixtures.EXAMPLE)))) {
            classes = files.filter(p -> p.toString().endsWith(".class")).collect(Collectors.toList());
        }
        int methods = 0;
        for (String version : new String[] { "32", "33" }) {
            JiBVersion.setJiBVersion(version);
            for (Path file : classes) {
                Disassembler d = new Disassembler(new DataInputStream(new ByteArrayInputStream(Files.readAllBytes(file))));
                d.setJiBVersion(version);
                d.debugMessages = false;
                d.disassemble();
                int[] map = new int[d.thePool.howMany()];
                // An identity map leaves the pool operands unchanged, so this test checks only
                // record lengths, for both versions.
                Arrays.setAll(map, i -> i);
                for (MethodInfo m : d.methods) {
                    for (AttributeInfo a : m.getAttributes()) {
                        if (a.name().equals("Code")) {
                            record(a, version, map, m.ExceptionTableClassNames);
                            methods++;
                        }
                    }
                }
            }
        }
        assertTrue(methods > 300, "the methods of every class were written");
    }

    @Test
    void poolOperandsAreTranslatedAndNothingElse() throws Exception {
        // The tableswitch at pc 5 is padded to pc 8, then has default 19, low 0, high 0 and one
        // offset 19. That makes 19 bytes and puts the next instruction at pc 24; none of these
        // bytes may be translated.
        int[] code = {
            0x12, 5,                          // 0: ldc #5
            0xb2, 0, 7,                       // 2: getstatic #7
            0xaa, 0, 0, 0, 0, 0, 19, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 19,   // 5: tableswitch
            0xb9, 0, 9, 2, 0,                 // 24: invokeinterface #9 2
            0xbc, 8,                          // 29: newarray byte
            0xb1 };                           // 31: return
        AttributeInfo a = code(code);
        int[] map = shiftedMap(10);
        byte[] record = record(a, "33", map);
        byte[] expected = new byte[code.length];
        for (int i = 0; i < code.length; i++)
            expected[i] = (byte) code[i];
        // Through shiftedMap, ldc #5 becomes 4, the low byte of getstatic #7 becomes 6, and the
        // low byte of invokeinterface #9 becomes 8. The count 2 and the newarray type 8 are not
        // pool indexes and must stay as they are.
        expected[1] = 4;
        expected[4] = 6;
        expected[26] = 8;
        // The code starts at byte 10 of the record, after u2 arguments, u2 max_stack, u2
        // max_locals and the u4 code_length; bytes 8 and 9 hold the low half of that length.
        assertArrayEquals(expected, Arrays.copyOfRange(record, 10, 10 + code.length));
        assertEquals(1, Fixtures.u2(record, 0), "argument count");
        assertEquals(code.length, Fixtures.u2(record, 8));

        a.updatePoolEntryRefs(map);
        // After updatePoolEntryRefs, the class-file bytes hold the translated code at offset 8,
        // and parsing them again must keep the same length.
        assertArrayEquals(expected, Arrays.copyOfRange(a.getInfoArray(), 8, 8 + code.length));
        assertEquals(a.getInfoArray().length, new AttributeInfo(new CodeAttribute(a)).data.length);
    }

    @Test
    void exceptionEntriesAreWrittenPerVersion() throws Exception {
        // The code is nop, athrow, return. Entry one catches pool class 4, which shiftedMap turns
        // into 3, and entry two is a catch-all.
        AttributeInfo a = code(new int[] { 0, 0xbf, 0xb1 }, new int[] { 0, 1, 1, 4 }, new int[] { 0, 1, 2, 0 });
        int[] map = shiftedMap(5);
        String exception = "lorvozo/crypto/CryptoException";

        // Ten header bytes plus three code bytes put the entry count at 13 and the two 8-byte
        // entries at 15 and 23; +4 is the handler pc and +6 the catch type.
        byte[] v32 = record(a, "32", map, exception, "");
        assertEquals(2, Fixtures.u2(v32, 13), "two entries");
        assertEquals(3, Fixtures.u2(v32, 15 + 6), "\"32\" keeps the translated pool index");
        assertEquals(0, Fixtures.u2(v32, 23 + 6), "catch-all");

        byte[] v33 = record(a, "33", map, exception, "");
        assertEquals(db.classTag(exception), Fixtures.u2(v33, 15 + 6), "later versions write the class tag");
        assertEquals(1, Fixtures.u2(v33, 15 + 4), "handler pc");
        assertEquals(0, Fixtures.u2(v33, 23 + 6));

        // Only one catch name is given for two entries, so the record is rejected.
        assertThrows(IOException.class, () -> record(a, "33", map, exception));
    }

    @Test
    void verifyRejectsBadCodeAndLongsOutsideWidget() throws Exception {
        AttributeInfo longs = code(new int[] { 0x0a, 0x58, 0xb1 });   // lconst_1, pop2, return
        JiBVersion.setJiBVersion("33");
        // Under "33", lconst_1 is rejected and the message names its mnemonic.
        assertTrue(assertThrows(DisassemblerException.class, longs::verifyByteCodes).toString().contains("lconst_1"));
        JiBVersion.setJiBVersion("Widget");
        longs.verifyByteCodes();
        // 0xBA has no instruction length, so the walk stops at pc 1.
        assertTrue(assertThrows(DisassemblerException.class, code(new int[] { 0, 0xba, 0xb1 })::verifyByteCodes)
            .toString().contains("0xBA at pc 1"));
        // sipush at pc 1 needs three bytes but only two remain, so it runs past code_length.
        assertThrows(DisassemblerException.class, code(new int[] { 0x00, 0x11, 0 })::verifyByteCodes);

        File classes = Fixtures.compile(dir, "t/LongApplet", "package t;\n"
            + "public class LongApplet extends javacard.framework.Applet {\n"
            + "  public static void install(javacard.framework.APDU apdu) { new LongApplet().register(); }\n"
            + "  int half(int a) { long x = a; return (int) (x >> 1); }\n"
            + "}\n");
        // half() widens its int argument with i2l, the first long instruction in the compiled
        // class, so the build must fail and name it.
        Exception e = assertThrows(DisassemblerException.class,
            () -> new BuildJiBlet().doBuildImage(new String[] { classes.getPath() }, new File(dir, "api.jibdb").getPath(), null));
        assertTrue(e.toString().contains("i2l"), e.toString());
    }

    @Test
    void staticFinalArraySetOnlyInClinitGetsItsSlot(@TempDir File work) throws Exception {
        Files.copy(new File(dir, "api.jibdb").toPath(), new File(work, "api.jibdb").toPath());
        File classes = Fixtures.compile(work, "t/TableApplet", "package t;\n"
            + "public class TableApplet extends javacard.framework.Applet {\n"
            + "  static final byte[] TABLE = { 1, 2, 3 };\n"
            + "  public static void install(javacard.framework.APDU apdu) { new TableApplet().register(); }\n"
            + "}\n");
        String log = Fixtures.run(work, "BuildJiBlet", "-f", classes.getPath(), "-o", "t.jib", "-d", "api.jibdb", "-j", "new.jibdb");
        // The new database must list TABLE with its descriptor [B, which shows the field got a
        // slot; the tool's log is the failure message.
        assertTrue(Files.readString(new File(work, "new.jibdb").toPath()).contains("TABLE:[B"), log);
        assertTrue(new File(work, "t.jib").length() > 0, log);
    }

    @Test
    void argumentsStaticFieldsAndCodeLengthAreCounted(@TempDir File work) throws Exception {
        File classes = Fixtures.compile(work, "t/Counts", "package t;\n"
            + "public class Counts {\n"
            + "  static final byte[] TABLE = { 1, 2, 3 };\n"
            + "  static byte first() { return TABLE[0]; }\n"
            + "  static void take(byte[][] a, Object[] b, short c) { }\n"
            + "}\n");
        Disassembler d = new Disassembler(new DataInputStream(Files.newInputStream(new File(classes, "t/Counts.class").toPath())));
        d.debugMessages = false;
        d.disassemble();
        // TABLE is read in both <clinit> and first() but is counted once.
        assertEquals(1, d.getStaticFieldCount(), "TABLE, read in <clinit> and first()");
        // byte[][] counts as one argument however many dimensions it has, the Object[] reference
        // is consumed up to its ';', and short adds the third.
        String descriptor = "([[B[Ljava/lang/Object;S)V";
        assertEquals(3, MethodInfo.calcNumberOfArgs(descriptor));
        assertEquals(3, d.calcNumberOfArgs(descriptor));
        int code = 0;
        // The class total must be the sum of the per-method code lengths.
        for (MethodInfo m : d.methods)
            code += m.getCodeLength(d.thePool);
        assertEquals(code, d.getCodeLength(), "every method counts");
    }

    @Test
    void classIsReadFromAStreamThatDeliversLittleAtATime() throws Exception {
        byte[] bytes = Files.readAllBytes(Path.of(Fixtures.EXAMPLE, "example/ExampleApplet.class"));
        // Every read hands back at most 5 bytes, so the parser must keep reading until each
        // structure is complete instead of relying on one read.
        Disassembler d = new Disassembler(new DataInputStream(new FilterInputStream(new ByteArrayInputStream(bytes)) {
            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                return super.read(b, off, Math.min(len, 5));
            }
        }));
        d.debugMessages = false;
        d.disassemble();
        assertTrue(d.methods.length > 5);
    }

    @Test
    void itemsAddedToALoadedDatabaseGetNewTags() throws Exception {
        JiBDB loaded = new JiBDB();
        loaded.LoadDB(new File(dir, "api.jibdb").getPath());
        int natives = loaded.NativeMethods.size();
        loaded.AddNativeMethod("newNative", "()V");
        // Every native already in the loaded database must keep a tag different from the one given
        // to the added native.
        for (int i = 0; i < natives; i++)
            assertTrue(loaded.nativeMethodTag(loaded.nativeMethodName(i)) != loaded.nativeMethodTag("newNative"));
    }
}
