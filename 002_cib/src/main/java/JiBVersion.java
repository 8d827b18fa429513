// Holds the global JiBVersion string
class JiBVersion
{
	/**
	 * Stays null until setJiBVersion is first called, so getJiBVersion may return null.
	 */
	private static String jibversion = null;
	public static String getJiBVersion()
	{
		return jibversion;
	}	
	public static void setJiBVersion(String version)
	{
		System.out.println("Global JiBVersion set to: "+version);
		jibversion = new String(version);
	}
}
