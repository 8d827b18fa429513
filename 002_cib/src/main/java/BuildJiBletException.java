/**
 * Checked exception holding a reason string; toString returns only that text, and the no-argument
 * constructor supplies a default reason.
 */
class BuildJiBletException extends Exception
{
   String reason;

   BuildJiBletException()
   {
      reason = new String("Unknown BuildJiBlet Exception.");
   }

   BuildJiBletException(String s)
   {
      reason = new String(s);
   }

   public String toString()
   {
      return (new String(reason));
   }
}
