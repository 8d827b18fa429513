package java.lang;

/**
 * Thrown when an object is accessed without the right to do so.
 */
public class SecurityException extends RuntimeException {
}
