/*
 * Stand-in for the device (see README): the device's runtime environment (JCRE) for one applet.
 */
package device;

import static net.bytebuddy.matcher.ElementMatchers.isNative;
import static net.bytebuddy.matcher.ElementMatchers.nameStartsWith;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;

import net.bytebuddy.agent.ByteBuddyAgent;
import net.bytebuddy.agent.builder.AgentBuilder;
import net.bytebuddy.implementation.MethodDelegation;

/**
 * Installs an applet class (its static install(APDU), which calls register()) and feeds it
 * command APDUs: a SELECT by AID (00 A4 04 00 Lc AID) selects it; any other command goes to
 * process(APDU). A response is the data the applet sent and the status word: 9000 on a normal
 * return, the reason of an ISOException, 6F00 for any other throwable.
 * The card classes are only reached by reflection, after the natives' stand-in is installed.
 */
public final class Jcre {

    static final int MAX_RESPONSE = 256;

    /** The card whose command is being processed; the natives answer for it. */
    static Jcre current;

    private static boolean agentInstalled;

    final byte[] aid;
    byte[] buffer = new byte[5 + 255];
    private byte[] command = new byte[0];
    private int received;
    boolean outgoing;
    short outgoingLength;
    ByteArrayOutputStream response = new ByteArrayOutputStream();
    boolean selecting;
    int transactionDepth;
    private Object applet;
    private boolean selected;
    private final Object apdu;

    /**
     * Installs appletClass under aid.
     */
    public Jcre(String appletClass, byte[] aid) throws Exception {
        installNatives();
        this.aid = aid.clone();
        current = this;
        apdu = Class.forName("javacard.framework.APDU").getDeclaredConstructor().newInstance();
        Method install = Class.forName(appletClass).getMethod("install", apdu.getClass());
        install.invoke(null, apdu);
        if (applet == null)
            throw new IllegalStateException(appletClass + " did not register");
    }

    /**
     * Answers every native method of the card packages from {@link Natives}; call it before any
     * card class loads.
     */
    public static synchronized void installNatives() {
        if (agentInstalled)
            return;
        new AgentBuilder.Default()
            .with(AgentBuilder.TypeStrategy.Default.REDEFINE)
            .type(nameStartsWith("javacard.").or(nameStartsWith("lorvozo.")).or(nameStartsWith("com.fenlavan.")))
            .transform((builder, type, loader, module, domain) ->
                builder.method(isNative()).intercept(MethodDelegation.to(Natives.class)))
            .installOn(ByteBuddyAgent.install());
        agentInstalled = true;
    }

    /**
     * Processes one command APDU; returns the data sent followed by the status word.
     */
    public byte[] exchange(byte[] apduBytes) {
        current = this;
        command = apduBytes.clone();
        Arrays.fill(buffer, (byte) 0);
        System.arraycopy(command, 0, buffer, 0, Math.min(command.length, buffer.length));
        received = 0;
        outgoing = true;
        outgoingLength = 0;
        response.reset();
        short sw = (short) 0x9000;
        try {
            boolean select = command.length >= 5 && command[1] == (byte) 0xA4 && command[2] == 4;
            if (select) {
                boolean known = Arrays.equals(Arrays.copyOfRange(command, 5, command.length), aid);
                selected = known && (Boolean) invoke(applet.getClass().getMethod("select"), applet);
                if (!selected)
                    sw = (short) (known ? 0x6999 : 0x6A82);
            } else if (!selected) {
                sw = (short) 0x6A82;
            }
            if (selected) {
                selecting = select;
                invoke(applet.getClass().getMethod("process", apdu.getClass()), applet, apdu);
            }
        } catch (Throwable t) {
            response.reset();
            sw = t.getClass().getName().equals("javacard.framework.ISOException") ? reason(t) : (short) 0x6F00;
        } finally {
            selecting = false;
            transactionDepth = 0;
        }
        byte[] out = Arrays.copyOf(response.toByteArray(), response.size() + 2);
        out[out.length - 2] = (byte) (sw >> 8);
        out[out.length - 1] = (byte) sw;
        return out;
    }

    /**
     * The reason of a card exception (RuntimeException.getReason of the card's java.lang).
     */
    public static short reason(Throwable t) {
        try {
            return (Short) t.getClass().getMethod("getReason").invoke(t);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("no reason in " + t, e);
        }
    }

    void register(Object applet) {
        this.applet = applet;
    }

    int lc() {
        return command.length > 4 ? command[4] & 0xFF : 0;
    }

    /**
     * Sending appends to the response; receiving copies the command data not yet received.
     */
    short sendReceive(boolean sending, byte[] data, short offset, short size) {
        if (sending) {
            response.write(data, offset, size);
            return size;
        }
        int count = Math.min(size & 0xFF, Math.max(0, Math.min(lc(), command.length - 5) - received));
        if (count > 0)
            System.arraycopy(command, 5 + received, data, offset, count);
        received += count;
        return (short) count;
    }

    private static Object invoke(Method method, Object target, Object... args) throws Throwable {
        try {
            return method.invoke(target, args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }

    /**
     * java device.Jcre &lt;applet class&gt; &lt;AID hex&gt;: installs the applet, then reads
     * command APDUs in hex, one a line, and prints each response in hex, the status word last.
     */
    public static void main(String[] args) throws Exception {
        if (args.length != 2) {
            System.out.println("USAGE: Jcre <applet class> <AID hex>");
            System.exit(1);
        }
        Jcre card = new Jcre(args[0], Natives.hex(args[1]));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            if (!line.isBlank())
                System.out.println(hex(card.exchange(Natives.hex(line))));
        }
    }

    static String hex(byte[] bytes) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < bytes.length; i++)
            s.append(i == bytes.length - 2 && i > 0 ? " " : "").append(String.format("%02X", bytes[i]));
        return s.toString();
    }
}
