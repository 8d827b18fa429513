import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.regex.Pattern;

/**
 * The Code attribute of one method. It is parsed from AttributeInfo.data (u2 max_stack,
 * u2 max_locals, u4 code_length, the code, the exception table, the sub-attributes), listed
 * for the Disassembler, verified, and written as the converted method record of a JiBlet image
 * or ROM:
 * <pre>
 * u2 number of arguments, u2 max_stack, u2 max_locals, u4 code_length,
 * code (same length, pool operands translated), u2 exception count, 8 bytes per entry
 * </pre>
 * Every caller parses a fresh instance and drops it after one call.
 */
public class CodeAttribute {

    int nameIndex;
    int maxStack;
    int maxLocals;
    byte[] code;
    ExceptionTable[] exceptionTable;
    AttributeInfo[] attributes;

    /** The class-file bytes; readData puts the current code back at CODE_START. */
    private byte[] data;
    private static final int CODE_START = 8;

    /** Record bytes besides the code and the exception entries. */
    private static final int RECORD_HEADER = 12;

    private static final String[] MNEMONICS = (
        "nop aconst_null iconst_m1 iconst_0 iconst_1 iconst_2 iconst_3 iconst_4 iconst_5 "
        + "lconst_0 lconst_1 fconst_0 fconst_1 fconst_2 dconst_0 dconst_1 "
        + "bipush sipush ldc ldc_w ldc2_w iload lload fload dload aload "
        + "iload_0 iload_1 iload_2 iload_3 lload_0 lload_1 lload_2 lload_3 "
        + "fload_0 fload_1 fload_2 fload_3 dload_0 dload_1 dload_2 dload_3 "
        + "aload_0 aload_1 aload_2 aload_3 "
        + "iaload laload faload daload aaload baload caload saload "
        + "istore lstore fstore dstore astore "
        + "istore_0 istore_1 istore_2 istore_3 lstore_0 lstore_1 lstore_2 lstore_3 "
        + "fstore_0 fstore_1 fstore_2 fstore_3 dstore_0 dstore_1 dstore_2 dstore_3 "
        + "astore_0 astore_1 astore_2 astore_3 "
        + "iastore lastore fastore dastore aastore bastore castore sastore "
        + "pop pop2 dup dup_x1 dup_x2 dup2 dup2_x1 dup2_x2 swap "
        + "iadd ladd fadd dadd isub lsub fsub dsub imul lmul fmul dmul "
        + "idiv ldiv fdiv ddiv irem lrem frem drem ineg lneg fneg dneg "
        + "ishl lshl ishr lshr iushr lushr iand land ior lor ixor lxor iinc "
        + "i2l i2f i2d l2i l2f l2d f2i f2l f2d d2i d2l d2f i2b i2c i2s "
        + "lcmp fcmpl fcmpg dcmpl dcmpg "
        + "ifeq ifne iflt ifge ifgt ifle if_icmpeq if_icmpne if_icmplt if_icmpge if_icmpgt "
        + "if_icmple if_acmpeq if_acmpne goto jsr ret tableswitch lookupswitch "
        + "ireturn lreturn freturn dreturn areturn return "
        + "getstatic putstatic getfield putfield invokevirtual invokespecial invokestatic "
        + "invokeinterface undefined new newarray anewarray arraylength athrow checkcast "
        + "instanceof monitorenter monitorexit wide multianewarray ifnull ifnonnull goto_w jsr_w"
        ).split(" ");

    /** Instruction lengths for 0x00-0xC9; 0 for undefined and variable-length opcodes. */
    private static final String LENGTHS =
          "1111111111111111" + "2323322222111111" + "1111111111111111" + "1111112222211111"
        + "1111111111111111" + "1111111111111111" + "1111111111111111" + "1111111111111111"
        + "1111311111111111" + "1111111113333333" + "3333333332001111" + "1133333335032311"
        + "3311043355";

    /** Opcodes whose pool operand names a class, marked by markClassInfoRefs. */
    private static final int[] CLASS_OPERAND = { 0xbb, 0xbd, 0xc0, 0xc1, 0xc5 };

    /**
     * The modified byte codes: opcode to the width of the constant-pool operand that is
     * translated to the new pool index (0 for the others).
     */
    private static final int[] POOL_OPERAND = new int[256];
    static {
        POOL_OPERAND[0x12] = 1;                                   // ldc
        int[] wide = { 0x13, 0x14, 0xb2, 0xb3, 0xb4, 0xb5, 0xb6, 0xb7, 0xb8, 0xb9 };
        for (int i = 0; i < wide.length; i++)
            POOL_OPERAND[wide[i]] = 2;
        for (int i = 0; i < CLASS_OPERAND.length; i++)
            POOL_OPERAND[CLASS_OPERAND[i]] = 2;
    }

    /** The long, float and double instructions, which only "Widget" accepts. */
    private static final Pattern LONG_FLOAT_DOUBLE = Pattern.compile(
        "[lfd](const|load|aload|store|astore|add|sub|mul|div|rem|neg|shl|shr|ushr|and|or|xor"
        + "|cmp|return).*|[ilfd]2[lfd]|[lfd]2i|ldc2_w");

    public CodeAttribute(AttributeInfo a) throws IOException {
        nameIndex = a.nameIndex();
        data = a.data.clone();
        DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
        maxStack = dis.readUnsignedShort();
        maxLocals = dis.readUnsignedShort();
        code = new byte[dis.readInt()];
        dis.readFully(code);
        exceptionTable = new ExceptionTable[dis.readUnsignedShort()];
        for (int i = 0; i < exceptionTable.length; i++) {
            exceptionTable[i] = new ExceptionTable(dis.readUnsignedShort(), dis.readUnsignedShort(),
                dis.readUnsignedShort(), dis.readUnsignedShort());
        }
        attributes = new AttributeInfo[dis.readUnsignedShort()];
        for (int i = 0; i < attributes.length; i++) {
            attributes[i] = new AttributeInfo(dis);
        }
    }

    public int nameIndex() {
        return nameIndex;
    }

    /**
     * The attribute's class-file bytes, with the changes of updatePoolEntryRefs.
     */
    public byte[] readData() {
        byte[] result = data.clone();
        System.arraycopy(code, 0, result, CODE_START, code.length);
        return result;
    }

    /**
     * One name per exception entry: "" for a handler that catches everything, else the
     * internal class name of the catch type.
     */
    public String[] getExceptionTableClassNames(ConstantPool cp) {
        String[] names = new String[exceptionTable.length];
        for (int i = 0; i < names.length; i++) {
            int catchType = exceptionTable[i].getCatchType();
            names[i] = catchType == 0 ? "" : cp.readUTF8(cp.readClassInfo(catchType).nameIndex());
        }
        return names;
    }

    /**
     * The length of the record that writeEntry writes.
     */
    public int getModifiedLength(String version) {
        return RECORD_HEADER + code.length + 8 * exceptionTable.length;
    }

    /**
     * True when a getstatic or putstatic of this code names a field called fieldName.
     */
    public boolean isFieldReferenced(String fieldName, ConstantPool cp) throws IOException {
        for (int pc = 0; pc < code.length; pc = next(pc)) {
            int op = code[pc] & 0xFF;
            if (op == 0xb2 || op == 0xb3) {
                RefInfo ref = cp.read(u2(pc + 1)).readRef();
                if (cp.readUTF8(cp.readNameAndType(ref.nameAndTypeIndex()).nameIndex()).equals(fieldName))
                    return true;
            }
        }
        return false;
    }

    /**
     * Marks the ClassInfo entries named by new, anewarray, checkcast, instanceof and
     * multianewarray, so that stripUselessEntries keeps them.
     */
    public void markClassInfoRefs(ConstantPool cp) throws IOException {
        for (int pc = 0; pc < code.length; pc = next(pc)) {
            int op = code[pc] & 0xFF;
            for (int i = 0; i < CLASS_OPERAND.length; i++) {
                if (op == CLASS_OPERAND[i])
                    cp.mark(u2(pc + 1));
            }
        }
    }

    /**
     * Rewrites every pool-index operand of the code to map[old index].
     */
    public void updatePoolEntryRefs(int[] map) throws IOException {
        code = translatedCode(map);
    }

    /**
     * Walks every instruction: an undefined opcode, an instruction that runs past code_length
     * and, except for "Widget", a long, float or double instruction are rejected.
     */
    public void verifyByteCodes() throws DisassemblerException {
        boolean widget = JiBVersion.getJiBVersion().equals("Widget");
        try {
            for (int pc = 0; pc < code.length; ) {
                int nextPc = next(pc);
                String mnemonic = MNEMONICS[code[pc] & 0xFF];
                if (!widget && LONG_FLOAT_DOUBLE.matcher(mnemonic).matches())
                    throw new DisassemblerException("Long, float and double byte codes are not supported: "
                        + mnemonic + " at pc " + pc);
                pc = nextPc;
            }
        } catch (IOException e) {
            throw new DisassemblerException(e.getMessage());
        }
    }

    public void writeEntry(ToA51 out, int numberOfArgs, String version, int[] map, JiBDB db,
                    String[] catchClassNames) throws IOException, JiBDBException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        writeEntry(new DataOutputStream(bytes), numberOfArgs, version, map, db, catchClassNames);
        out.write(bytes.toByteArray());
    }

    /**
     * Writes the converted method record; returns the number of bytes written, which equals
     * getModifiedLength(version).
     */
    public int writeEntry(DataOutputStream out, int numberOfArgs, String version, int[] map, JiBDB db,
                   String[] catchClassNames) throws IOException, JiBDBException {
        int entries = exceptionTable.length;
        if (entries > 0 && (catchClassNames == null || catchClassNames.length < entries))
            throw new IOException("Fewer catch class names than exception entries");
        out.writeShort(numberOfArgs);
        out.writeShort(maxStack);
        out.writeShort(maxLocals);
        out.writeInt(code.length);
        out.write(translatedCode(map));
        out.writeShort(entries);
        int count = RECORD_HEADER + code.length;
        for (int i = 0; i < entries; i++) {
            ExceptionTable e = exceptionTable[i];
            int catchType = e.getCatchType() == 0 ? 0 : map[e.getCatchType()];
            count += new ExceptionTable(e.start_pc, e.end_pc, e.handler_pc, catchType)
                .writeEntry(out, version, db, catchClassNames[i]);
        }
        return count;
    }

    public void addLineNumberTable(DBMethodItem m, ConstantPool cp) {
        AttributeInfo table = subAttribute("LineNumberTable", cp);
        if (table != null)
            table.addLineNumberTable(m);
    }

    public void addLocalVariableTable(DBMethodItem m, ConstantPool cp) {
        AttributeInfo table = subAttribute("LocalVariableTable", cp);
        if (table != null)
            table.addLocalVariableTable(m, cp);
    }

    public void printLineNumberTable(ConstantPool cp) {
        AttributeInfo table = subAttribute("LineNumberTable", cp);
        if (table != null)
            table.printLineNumberTable();
    }

    public void printLocalVariableTable(ConstantPool cp) {
        AttributeInfo table = subAttribute("LocalVariableTable", cp);
        if (table != null)
            table.printLocalVariableTable(cp);
    }

    /**
     * Prints the table of modified byte codes: the opcodes whose pool operand is translated.
     */
    public static void showModifiedByteCodes() {
        System.out.println("Modified byte codes (pool operand translated to the new pool index):");
        for (int op = 0; op < POOL_OPERAND.length; op++) {
            if (POOL_OPERAND[op] != 0)
                System.out.println("  " + hex(op) + " " + MNEMONICS[op] + ", u" + POOL_OPERAND[op] + " operand");
        }
    }

    /**
     * The method body for the listing: "pc: mnemonic operands" a line, then the exception table.
     */
    public String toString() {
        StringBuffer s = new StringBuffer();
        s.append("    // max_stack " + maxStack + ", max_locals " + maxLocals + ", code_length " + code.length + "\n");
        int pc = 0;
        try {
            while (pc < code.length) {
                s.append("    " + pc + ": " + MNEMONICS[code[pc] & 0xFF] + operands(pc) + "\n");
                pc = next(pc);
            }
        } catch (Exception e) {
            s.append("    " + pc + ": bad byte code " + hex(code[pc] & 0xFF) + "\n");
        }
        for (int i = 0; i < exceptionTable.length; i++) {
            ExceptionTable e = exceptionTable[i];
            s.append("    catch " + (e.catch_type == 0 ? "any" : "#" + e.catch_type) + " from "
                + e.start_pc + " to " + e.end_pc + " at " + e.handler_pc + "\n");
        }
        return s.toString();
    }

    private String operands(int pc) {
        int op = code[pc] & 0xFF;
        if (POOL_OPERAND[op] == 1)
            return " #" + (code[pc + 1] & 0xFF);
        if (op == 0xb9 || op == 0xc5)
            return " #" + u2(pc + 1) + " " + (code[pc + 3] & 0xFF);
        if (POOL_OPERAND[op] == 2)
            return " #" + u2(pc + 1);
        if ((op >= 0x99 && op <= 0xa8) || op == 0xc6 || op == 0xc7)
            return " " + (pc + (short) u2(pc + 1));
        if (op == 0xc8 || op == 0xc9)
            return " " + (pc + s4(pc + 1));
        if (op == 0x11)
            return " " + (short) u2(pc + 1);
        if (op == 0x10)
            return " " + code[pc + 1];
        if (op == 0x84)
            return " " + (code[pc + 1] & 0xFF) + " " + code[pc + 2];
        if (op == 0xc4) {
            String s = " " + MNEMONICS[code[pc + 1] & 0xFF] + " " + u2(pc + 2);
            return (code[pc + 1] & 0xFF) == 0x84 ? s + " " + (short) u2(pc + 4) : s;
        }
        if (op == 0xaa || op == 0xab) {
            int p = (pc + 4) & ~3;
            String s = " default " + (pc + s4(p));
            if (op == 0xaa) {
                for (int key = s4(p + 4), q = p + 12; key <= s4(p + 8); key++, q += 4)
                    s += ", " + key + ": " + (pc + s4(q));
            } else {
                for (int i = 0, q = p + 8; i < s4(p + 4); i++, q += 8)
                    s += ", " + s4(q) + ": " + (pc + s4(q + 4));
            }
            return s;
        }
        if (LENGTHS.charAt(op) == '2')       // local variable index, newarray type
            return " " + (code[pc + 1] & 0xFF);
        return "";
    }

    /**
     * A copy of the code with each pool-index operand replaced by map[old index].
     */
    private byte[] translatedCode(int[] map) throws IOException {
        byte[] result = code.clone();
        for (int pc = 0; pc < code.length; pc = next(pc)) {
            int op = code[pc] & 0xFF;
            if (POOL_OPERAND[op] == 1) {
                result[pc + 1] = (byte) map[code[pc + 1] & 0xFF];
            } else if (POOL_OPERAND[op] == 2) {
                int index = map[u2(pc + 1)];
                result[pc + 1] = (byte) (index >> 8);
                result[pc + 2] = (byte) index;
            }
        }
        return result;
    }

    /**
     * The pc of the instruction after the one at pc.
     */
    private int next(int pc) throws IOException {
        int op = code[pc] & 0xFF;
        int length = op < LENGTHS.length() ? LENGTHS.charAt(op) - '0' : 0;
        if (op == 0xaa || op == 0xab) {
            int p = (pc + 4) & ~3;
            if (p + 12 > code.length)
                throw new IOException(MNEMONICS[op] + " at pc " + pc + " runs past code_length");
            length = p - pc + (op == 0xaa ? 12 + 4 * (s4(p + 8) - s4(p + 4) + 1) : 8 + 8 * s4(p + 4));
        } else if (op == 0xc4) {
            length = pc + 1 < code.length && (code[pc + 1] & 0xFF) == 0x84 ? 6 : 4;
        } else if (length == 0) {
            throw new IOException("Undefined byte code " + hex(op) + " at pc " + pc);
        }
        if (length <= 0 || pc + length > code.length)
            throw new IOException(MNEMONICS[op] + " at pc " + pc + " runs past code_length");
        return pc + length;
    }

    private AttributeInfo subAttribute(String name, ConstantPool cp) {
        for (int i = 0; i < attributes.length; i++) {
            if (cp.readUTF8(attributes[i].nameIndex()).equals(name))
                return attributes[i];
        }
        return null;
    }

    private int u2(int pos) {
        return ((code[pos] & 0xFF) << 8) | (code[pos + 1] & 0xFF);
    }

    private int s4(int pos) {
        return (u2(pos) << 16) | u2(pos + 2);
    }

    private static String hex(int op) {
        return "0x" + Integer.toHexString(0x100 | op).substring(1).toUpperCase();
    }
}
