/**
 * Checked exception whose toString returns only its reason, or a generic message when none is
 * given.
 */
public class JiBDebugDBException extends Exception
{
	String reason;

	JiBDebugDBException()
	{
		reason = new String("Unknown JiB Debug Database Exception.");
	}
	JiBDebugDBException(String s)
	{
		reason = new String(s);
	}
	public String toString()
	{
		return new String(reason);
	}
}
