/**
 * Exception carrying a reason string that toString returns as a copy; the no-argument form uses a
 * fixed default message.
 */
class DisassemblerException extends Exception {
    DisassemblerException() {
        reason = new String("Unknown JiB Database Exception.");
    }
    DisassemblerException(String newReason) {
        reason = new String(newReason);
    }
    public String toString() {
        return new String(reason);
    }
    String reason;
}
