package java.lang;

/**
 * The superclass of the card's unchecked exceptions; it carries a reason code.
 */
public class RuntimeException extends Exception {

    protected short reason;

    public RuntimeException() {
    }

    public short getReason() {
        return reason;
    }

    public void setReason(short reason) {
        this.reason = reason;
    }
}
