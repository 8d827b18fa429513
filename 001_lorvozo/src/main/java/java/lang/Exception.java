package java.lang;

/**
 * The superclass of the card's checked exceptions.
 */
public class Exception extends Throwable {

    public Exception() {
    }
}
