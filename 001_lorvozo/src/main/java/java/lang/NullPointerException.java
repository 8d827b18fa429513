package java.lang;

/**
 * Thrown when a null object reference is used.
 */
public class NullPointerException extends RuntimeException {

    public NullPointerException(short reason) {
        this.reason = reason;
    }
}
