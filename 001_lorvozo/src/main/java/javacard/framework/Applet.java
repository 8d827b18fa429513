package javacard.framework;

/**
 * The applet base class. All applet implementations must extend this class.
 */
public abstract class Applet {
    
    protected Applet() {
    }
    
    private native void JCRERegister(Applet applet);
    
    private native boolean selectingAppletNative();

    /**
     * Registers this Applet instance with the JCRE.
     */
    protected final void register() {
    	JCRERegister(this);
    }
    
    /**
     * Invoked when the applet is deselected. Does nothing by default.
     */
    public void deselect() {
    } //deselect

    /**
     * Invoked when the applet is selected.
     *
     * @return always true
     */
    public boolean select() {
        return true;
    }
    
    /**
     * Base implementation; throws an ISOException with status word 0x6A81.
     */
    public static void install(APDU apdu) throws ISOException {
        ISOException.throwIt((short) 0x6A81);
    }
    
    /**
     * Process incoming APDU commands. This method is invoked by JCRE after
     * the applet is selected. Applets must implement this method.
     */
    public void process(APDU apdu) throws ISOException {
    // Base implementation: status word is 0x9F followed by the INS byte.
        byte[] buf = apdu.getBuffer();
        ISOException.throwIt(Util.makeShort((byte) 0x9F, buf[1]));
    }
    
    /**
     * Tells if this Applet is currently processing a SELECT APDU command.
     *
     * @return true if the SELECT command is being processed.
     */
    protected final boolean selectingApplet() {
        return selectingAppletNative();
    }
}
