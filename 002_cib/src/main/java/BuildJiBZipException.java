/**
 * Carries a readable reason for BuildJiBZip failures, defaulting to a generic message.
 */
public class BuildJiBZipException extends Exception {
   String reason;
   
   BuildJiBZipException() { reason = new String("Unknown BuildJiBZip Exception."); }
   
   BuildJiBZipException(String reason) { this.reason = new String(reason); }
   
   public String toString() { return new String (reason); }
}
