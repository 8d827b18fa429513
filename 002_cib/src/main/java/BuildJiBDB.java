/*
 * Builds a JiBDB by walking a directory tree, disassembling each file whose name contains .class
 * and adding its class to the database, then saves it under the given name with the given version
 * string. An error for one file or folder is printed and skipped so the walk goes on.
 */
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class BuildJiBDB
	{
	public BuildJiBDB (String DirectoryToParse, String OutputFileName, String version) throws JiBDBException
		{
		File Directory;
		JiBDB jbdb;

		Directory = new File (DirectoryToParse);
		jbdb = new JiBDB ();
		jbdb.SetVersion (version);

		if (!Directory.isDirectory ())
			System.out.println (DirectoryToParse+" is not a directory.");
		else
			{
			Recurse (DirectoryToParse, jbdb);
			}
		// Saved even when the path is not a directory, in which case no class is added.
		jbdb.SaveDB (OutputFileName);
		}
	void AddFile (String filename, JiBDB j)
		{
		FileInputStream fis;
		DataInputStream dis;

		try
			{
			fis = new FileInputStream (filename);
			dis = new DataInputStream (fis);
			System.out.println ("Adding file: "+filename);
			Disassembler d = new Disassembler (dis);
			// Disassembly finishes before the stream is closed and before AddClassToDB runs, and a
			// database error is reported by class name rather than file name.
			d.disassemble ();
			fis.close ();
			try
				{
				d.AddClassToDB (j);
				}
			catch (JiBDBException e)
				{
				System.out.println ("Could not Add class "+d.ClassNameString+" JiBDB Error: "+e);
				}
			}
		catch (IOException e)
			{
			System.out.println ("Could not open: "+filename);
			System.out.println (e);
			}
		catch (DisassemblerException e)
			{
			System.out.println ("Could not Add class "+filename+" Disassembler Error: "+e);
			}
		}
	void Recurse (String dirname, JiBDB jbdb)
		{
		File Directory;
		File entry;
		String list [];
		String newname;

		Directory = new File (dirname);
		list = Directory.list ();
		// A folder that cannot be read is reported and skipped, like a file that cannot be opened.
		if (list == null)
			{
			System.out.println ("Could not open: "+dirname);
			return;
			}
		// Children are addressed by absolute path plus separator, so recursion does not depend on
		// the current directory.
		newname = Directory.getAbsolutePath ();
		newname += File.separatorChar;
		for (int i = 0;i<list.length;i++)
			{
			entry = new File (newname + list[i]);
			if (entry.isDirectory ())
				{
				System.out.println ("directory: "+entry.getAbsolutePath ());
				Recurse (newname+list [i], jbdb);
				}
			else
				{
				// Any file whose name contains .class anywhere is tried, not only names ending in
				// it.
				if (list [i].indexOf (".class") > -1)
					{
					AddFile (newname + list [i], jbdb);
					System.out.println (newname + list [i]);
					}
				}
			}
		}
	public static void main (String args [])
		{
        if (args.length != 3)
			{
			System.out.println ("USAGE: BuildJiBDB <directory> <outfile> <version>");
			System.exit (0);
			}
		try
			{
			new BuildJiBDB (args[0],args[1],args[2]);
			}
		catch (Exception e)
			{
			System.out.println ("BuildJiBDB Unhandled exception: "+e);
			e.printStackTrace ();
			}
		// Exits with status 0 on every path, including usage errors and unhandled exceptions.
		System.exit (0);
		}
	}
