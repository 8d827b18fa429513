/**
 * Exception whose toString returns a copy of its reason, or a fixed default message when built
 * without one.
 */
public class JiBDBException extends Exception {
    JiBDBException() {
        reason = new String("Unknown JiB Database Exception.");
    }
    JiBDBException(String newReason) {
        reason = new String(newReason);
    }
    public String toString() {
        return new String(reason);
    }
    String reason;
}
