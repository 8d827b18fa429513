/*
 * Keeps a list of class entries, each holding methods with line-number and local-variable tables,
 * and writes them to a text file or reads them back from one. Answers debugger-style queries
 * between class, method and PC on one side and source lines and local variable slots on the other.
 * SaveDB writes the entries through DumpDB, and AddHash then appends a delimiter line and a DBHash
 * digest of everything above it. LoadDB checks that digest through VerifyHash before it replaces
 * Classes and parses the sections. New entries get tags from NextClassTag, which AddClass counts
 * up.
 */
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.StringTokenizer;
import java.util.Vector;

public class JiBDebugDB
{
	static final String DBVersionString = "JiB ROM API Debug Database Version";
	static final String DBSeparator = ":";
	static final String DBNullField = "__";
	/**
	 * Written after the data by AddHash; VerifyHash hashes every line before it and expects the
	 * very next line to hold the hash.
	 */
	static final String DBHashDelimiter = "----------------------------";

	/**
	 * Two bytes, high byte first, set from the header's hex version field by SetVersion and
	 * rendered back by GetVersion; both are zero until set.
	 */
	byte[] Version;
	/**
	 * Tag given to the next class AddClass creates; it starts at 0 unless changeTag sets it, and
	 * LoadDB does not change it.
	 */
	int NextClassTag;
	/**
	 * DBClassItem entries in insertion or file order; every lookup scans this list linearly and
	 * returns the first match.
	 */
	Vector Classes;

	public JiBDebugDB()
	{
		Version = new byte[2];
		Classes = new Vector();
	}

	public JiBDebugDB(String filename) 
		throws JiBDebugDBException
	{
		Version = new byte[2];
		Classes = new Vector();
		// Throws JiBDebugDBException if the file can't be read, fails the hash check or lacks the
		// version header.
		LoadDB(filename);
	}

	/**
	 * Duplicates are judged by name alone. Tags follow call order: with NextClassTag at 0, the
	 * first class gets 0, the next 1, and so on.
	 */
	public DBClassItem AddClass(String name, String superclass, String sourcefile) 
		throws JiBDebugDBException
	{
		//first check to see if it already exists
		if (classExists(name))
		{
			throw new JiBDebugDBException("Attempted addition of duplicate class \""+name+"\"");
		}
		DBClassItem newClass = new DBClassItem(name, superclass, NextClassTag, sourcefile);
		Classes.addElement(newClass);
		NextClassTag++;
		return newClass;
	}

	/**
	 * Reads the just-written file back line by line and feeds the UTF-8 bytes of each line,
	 * without terminators, to a DBHash. It then appends the delimiter and the hash. VerifyHash
	 * hashes the same way, so the two must stay in step.
	 */
	private void AddHash(String filename) throws IOException
	{
		DBHash MD5 = new DBHash();

		try
		{
			InputStreamReader DBFile = new FileReader(filename);
			LineNumberReader reader = new LineNumberReader(DBFile);
			String buffer;
			while ((buffer = reader.readLine()) != null)
			{
				byte[] stringbytes = buffer.getBytes("UTF8");
				for (int i=0; i<stringbytes.length; i++)
				{
					MD5.hashByte(stringbytes[i]);
				}
			}
			DBFile.close();
			// The true argument opens the file in append mode, so the dump SaveDB just wrote is
			// kept.
			OutputStreamWriter outputfile = new FileWriter(filename, true);
			PrintWriter outputstream = new PrintWriter(outputfile, true);
			outputstream.println(DBHashDelimiter);
			outputstream.println(MD5.getHash());
			outputfile.close();
		}
		catch(IOException e)
		{
			System.out.println("JiBDebugDB file "+filename+" could not be opened.");
			System.out.println(e.toString());
			throw e;
		}
	}
	/**
	 * Writes the format LoadDB parses: header lines (Class, SourceFile, Method, LineNumbers,
	 * LocalVariables), each followed by data lines that start with a space, with fields joined by
	 * ':'. Names must not contain ':' because the loader splits on it.
	 */
	public void DumpDB(PrintWriter outputstream)
	{
		outputstream.println(DBVersionString+DBSeparator+GetVersion());
		for (int i=0; i<Classes.size(); i++)
		{
			DBClassItem Class = ((DBClassItem) Classes.elementAt(i));
			outputstream.println("Class");
			outputstream.println(" "+Class.Name+DBSeparator+Class.SuperClass+DBSeparator+
				toHexString(Class.Tag));
			outputstream.println("SourceFile");
			// The trailing separator yields no extra token when the line is read back.
			outputstream.println(" "+Class.getSourceFileName()+DBSeparator);
			for (int j=0; j<Class.Methods.size(); j++)
			{
				outputstream.println("Method");
				DBMethodItem Method = (DBMethodItem) Class.Methods.elementAt(j);
				outputstream.println(" "+Method.Name+DBSeparator+Method.Name2+DBSeparator+
					toHexString(Method.Tag));
				Vector LineNumbers = Method.getLineNumbers();
				// Headers are left out when a table is empty, so the loader never sees an empty
				// section.
				if (LineNumbers.size() > 0)
				{
					outputstream.println("LineNumbers");
				}
				for (int k=0; k<LineNumbers.size(); k++)
				{
					DBLineNumber LineNumber = (DBLineNumber) LineNumbers.elementAt(k);
					// PC and line are written in decimal, which matches the radix-less
					// Integer.parseInt in LoadDB.
					outputstream.print(" "+LineNumber.PC+":");
					outputstream.println(LineNumber.LineNumber);
				}
				Vector LocalVariables = Method.getLocalVariables();
				if (LocalVariables.size() > 0)
				{
					outputstream.println("LocalVariables");
				}
				for (int l=0; l<LocalVariables.size(); l++)
				{
					DBLocalVariable LocalVariable = (DBLocalVariable) LocalVariables.elementAt(l);
					outputstream.print(" "+LocalVariable.PC+":"+LocalVariable.Length+":");
					outputstream.print(LocalVariable.Name+":"+LocalVariable.Descriptor+":");
					outputstream.println(LocalVariable.Index);
				}
			}
		}
	}

	/**
	 * Each byte is masked to 0..255 and padded to two hex digits, so {0x01, 0x2a} gives "012a" and
	 * the initial zero bytes give "0000".
	 */
	public String GetVersion()
	{
		String version = "";
		if ((Version[0]&0xff) < 0x10)
		{
			version = version+"0";
		}
		version = version + Integer.toHexString(Version[0]&0xff);
		if ((Version[1]&0xff) < 0x10)
		{
			version = version+"0";
		}
		version = version+ Integer.toHexString(Version[1]&0xff);
		return version;
	}

	/**
	 * Works as a small state machine: a header line sets currentsection, and each following
	 * space-prefixed line is parsed under it. Any IOException is turned into a
	 * JiBDebugDBException.
	 */
	public void LoadDB(String filename)
		throws JiBDebugDBException
	{
		try
		{
			String currentsection = DBVersionString;
			String classSection = "Class";
			String methodSection = "Method";
			String classSourceFileSection = "SourceFile";
			String lineNumberSection = "LineNumbers";
			String localVariableSection = "LocalVariables";
			DBClassItem currentclass = null;
			DBMethodItem currentmethod = null;
			String buffer;
			StringTokenizer tokenizer;

			// Classes is replaced only after the hash check passes, so a file that fails it leaves
			// the current contents untouched.
			if (VerifyHash(filename) == false)
			{
				System.out.println("JiBDebugDB File corrupted: "+filename);
				throw new JiBDebugDBException("JiBDebugDB File corrupted: "+filename);
			}
			Classes = new Vector();
			FileReader DBFile = new FileReader(filename);
			LineNumberReader reader = new LineNumberReader(DBFile);
			buffer = reader.readLine();
			if (buffer != null)
			{
				if (buffer.indexOf(DBVersionString) > -1)
				{
					// A header "JiB ROM API Debug Database Version:0102" splits on ':' into the
					// label and "0102", which SetVersion turns into the bytes 0x01 and 0x02.
					tokenizer = new StringTokenizer(buffer,DBSeparator);
					tokenizer.nextToken();
					String versionstring = tokenizer.nextToken();
					SetVersion(versionstring);
					while ((buffer = reader.readLine()) != null)
					{
						if (buffer.equals("Class"))
						{
							currentsection = classSection;
						}
						else if (buffer.equals("SourceFile"))
						{
							currentsection = classSourceFileSection;
						}
						else if (buffer.equals("Method"))
						{
							currentsection = methodSection;
						}
						else if (buffer.equals("LineNumbers"))
						{
							currentsection = lineNumberSection;
						}
						else if (buffer.equals("LocalVariables"))
						{
							currentsection = localVariableSection;
						}
						else if (buffer.charAt(0) == ' ')
						{
							buffer = buffer.trim();
							tokenizer = new StringTokenizer(buffer,DBSeparator);
							if (currentsection.equals(classSection))
							{
								String classname = tokenizer.nextToken();
								String superclass = tokenizer.nextToken();
								String tag = tokenizer.nextToken();
								tag = tag.toUpperCase();
								int newtag = Integer.parseInt(tag, 16);
								// The source file name is filled in later by the SourceFile
								// section that follows.
								currentclass = new DBClassItem(classname, superclass, newtag);
								Classes.addElement(currentclass);
							}
							else if (currentsection.equals(classSourceFileSection))
							{
								String filename2 = tokenizer.nextToken();
								// Relies on a Class line having come first, as DumpDB writes it.
								currentclass.setSourceFileName(filename2);
							}
							else if (currentsection.equals(methodSection))
							{
								String methodname = tokenizer.nextToken();
								String methodname2 = tokenizer.nextToken();
								String tag = tokenizer.nextToken();
								tag = tag.toUpperCase();
								int newtag = Integer.parseInt(tag, 16);
								currentmethod = new DBMethodItem(methodname, methodname2, newtag);
								// Attaches to the most recent Class; line-number and
								// local-variable lines likewise go to the most recent Method.
								currentclass.AddMethod(currentmethod);
							}
							else if (currentsection.equals(lineNumberSection))
							{
								String tstr1 = tokenizer.nextToken();
								tstr1 = tstr1.toUpperCase();
								// PC and line number are decimal here, unlike the hex tags.
								int pc = Integer.parseInt(tstr1);
								String tstr2 = tokenizer.nextToken();
								tstr2 = tstr2.toUpperCase();
								int linenumber = Integer.parseInt(tstr2);
								currentmethod.AddLineNumbers(pc, linenumber);
							}
							else if (currentsection.equals(localVariableSection))
							{
								// Field order is pc:length:name:descriptor:index, the same order
								// DumpDB writes.
								String tstr1 = tokenizer.nextToken();
								tstr1 = tstr1.toUpperCase();
								int pc = Integer.parseInt(tstr1);
								String tstr2 = tokenizer.nextToken();
								tstr2 = tstr2.toUpperCase();
								int length = Integer.parseInt(tstr2);
								String name = tokenizer.nextToken();
								String descriptor = tokenizer.nextToken();
								String tstr3 = tokenizer.nextToken();
								tstr3 = tstr3.toUpperCase();
								int index = Integer.parseInt(tstr3);
								currentmethod.AddLocalVariables(pc,length,name,descriptor,index);
							}
						}
					}
				}
				else
				{	
					System.out.println("JiBDebugDB File corrupted: "+filename);
					throw new JiBDebugDBException("JiBDebugDB File corrupted: "+filename);
				}
			}
			else
			{
				System.out.println("JiBDebugDB File corrupted: "+filename);
				throw new JiBDebugDBException("JiBDebugDB File corrupted: "+filename);
			}
		}
		catch(IOException e)
		{
			System.out.println("JiBDebugDB file "+filename+" could not be opened.");
			throw new JiBDebugDBException("JiBDebugDB file "+filename+" could not be opened.");
		}
	}

	/**
	 * A null filename skips saving. Otherwise the file is truncated, filled by DumpDB and closed
	 * before AddHash reads it back, so the hash covers exactly what was written.
	 */
	public void SaveDB(String filename) throws JiBDebugDBException
	{
		if (filename == null)
		{
			System.out.println("No Debug Database saved.");
			return;
		}
		System.out.println("Saving JiBDebugDB to "+filename);	
		try
		{
			OutputStreamWriter outputfile = new FileWriter(filename);
			PrintWriter outputstream = new PrintWriter(outputfile, true);
			DumpDB(outputstream);
			outputstream.close();
			AddHash(filename);
		}
		catch(IOException e)
		{
			System.out.println("JiBDebugDB file "+filename+" could not be opened.");
			throw new JiBDebugDBException("JiBDebugDB file "+filename+" could not be opened.");
		}
	}

	/**
	 * Parses hex and keeps the low 16 bits: "0102" gives 258, stored as 0x01 and 0x02, while
	 * "10203" keeps only 0x02 and 0x03. Non-hex input throws NumberFormatException.
	 */
	public void SetVersion(String version)
	{
		int tversion = Integer.parseInt(version.toUpperCase(), 16);
		Version = new byte[2];
		Version[0] = (byte) ((tversion>>8) & 0xff);
		Version[1] = (byte)(tversion & 0xff);
	}

	/**
	 * Hashes the lines up to the delimiter exactly as AddHash did and compares the result with the
	 * line after it. Returns false when there is no delimiter (buffer ends null), or when the hash
	 * line is missing or differs.
	 */
	private boolean VerifyHash(String filename) throws IOException
	{
		boolean eop = true;
		boolean result = false;
		String buffer;

		DBHash MD5 = new DBHash();

		try
		{
			InputStreamReader DBFile = new FileReader(filename);
			LineNumberReader reader = new LineNumberReader(DBFile);
			buffer = reader.readLine();
			while (eop == true && buffer != null)
			{
				if (buffer.equals(DBHashDelimiter))
				{
					eop = false;
				}
				else
				{
					byte[] stringbytes = buffer.getBytes("UTF8");
					for (int i=0; i<stringbytes.length; i++)
					{
						MD5.hashByte(stringbytes[i]);
					}
					// Read only when the line isn't the delimiter, so after the loop buffer holds
					// the delimiter and the next readLine returns the stored hash.
					buffer = reader.readLine();
				}
			}
			if ((buffer != null) && (MD5.getHash().equals(reader.readLine())))
			{
				result = true;
			}
			DBFile.close();
			return result;
		}
		catch(IOException e)
		{
			System.out.println("JiBDebugDB file "+filename+" could not be opened.");
			System.out.println(e.toString());
			throw e;
		}
	}

	// Methods to build the database
	public void changeTag(int t)
	{
		// Later AddClass calls count up from t.
		NextClassTag = t;
	}
	public boolean classExists(String fqcn)
	{
		for (int i=0; i<Classes.size(); i++)
		{
			DBClassItem TmpClass = (DBClassItem) Classes.elementAt(i);
			// The match is exact and case-sensitive.
			if (TmpClass.Name.equals(fqcn))
			{
				return true;
			}
		}
		return false;
	}

	// Internal methods to find stuff in the DB
	private DBClassItem findClass(String fqcn)
		throws JiBDebugDBException
	{

		for (int i=0; i<Classes.size(); i++)
		{
			DBClassItem TmpClass = (DBClassItem) Classes.elementAt(i);
			if (TmpClass.Name.equals(fqcn))
			{
				return TmpClass;
			}
		}
		// Thrown with the generic reason; the public lookups let it propagate to their callers.
		throw new JiBDebugDBException();
	}

	/**
	 * The key is name and descriptor joined, e.g. "foo" plus "(I)V" is matched against "foo(I)V".
	 */
	private DBMethodItem findMethod(DBClassItem Class, String methodNameAndDesc)
		throws JiBDebugDBException 
	{
		for (int i=0; i<Class.Methods.size(); i++)
		{
			DBMethodItem TmpMethod = (DBMethodItem) Class.Methods.elementAt(i);
			String methodNameAndDesc2 = TmpMethod.Name+TmpMethod.Name2;
			if (methodNameAndDesc2.equals(methodNameAndDesc))
			{
				return TmpMethod;
			}
		}
		throw new JiBDebugDBException();
	}
	private DBMethodItem findMethod(DBClassItem Class, String name, String signature) 
		throws JiBDebugDBException
	{
		return findMethod(Class, name+signature);
	}

	// Public methods
	public String getClassName(String fileName, int linenumber)
		throws JiBDebugDBException
	{
		// Returns the first class in list order for that source file that has a method with a
		// line-number entry equal to linenumber; getMethDesName and getOffset use the same search.
		for (int i=0; i<Classes.size(); i++)
		{
			DBClassItem TmpClass = (DBClassItem) Classes.elementAt(i);
			if (TmpClass.getSourceFileName().equals(fileName))
			{
				for (int j=0; j<TmpClass.Methods.size(); j++)
				{
					DBMethodItem TmpMethod = (DBMethodItem) TmpClass.Methods.elementAt(j);
					for (int k=0; k<TmpMethod.LineNumbers.size(); k++)
					{
						DBLineNumber TmpLineNumber = (DBLineNumber) TmpMethod.LineNumbers.elementAt(k);
						if (TmpLineNumber.LineNumber == linenumber)
						{
							return TmpClass.Name;
						}
					}
				}
			}
		}
		throw new JiBDebugDBException();
	}

	int getClassesCount()
	{
		return Classes.size();
	}

	/**
	 * Sorts the method's entries by PC in place, then returns the line of the last entry whose PC
	 * is at or below PC. With entries 0→10, 5→11, 9→12, PC 7 passes 5 and stops at 9, returning
	 * 11; PC 12 runs past the last entry and throws.
	 */
	public int getLineNumber(String classname, String methodnameanddesc, int PC)
		throws JiBDebugDBException
	{
		DBClassItem Class = findClass(classname);
		DBMethodItem Method = findMethod(Class, methodnameanddesc);

		Method.sortLineNumbersByPC();

		for (int i=0; i < Method.LineNumbers.size(); i++)
		{
			DBLineNumber LineNumber = (DBLineNumber) Method.LineNumbers.elementAt(i);

			if (PC == LineNumber.PC) // first check the easy case
				return LineNumber.LineNumber;
			// A PC below the first entry's PC is skipped at i=0 and answered at i=1 with the first
			// entry's line; with only one entry it throws.
			if (PC < LineNumber.PC) // Did we pass the current PC?
			{				// If this isn't the first linenumber
				if (i != 0)	// The current line number should be the previous pcs
				{	
					return ((DBLineNumber) Method.LineNumbers.elementAt(i-1)).LineNumber;
				}
			}
		}
		throw new JiBDebugDBException();
	}

	public int getLineNumber(String classname, String methodname, String methoddesc, int PC)
		throws JiBDebugDBException
	{
		return getLineNumber(classname,methodname+methoddesc,PC);

	}

	/**
	 * A variable is live for PC in [PC, PC+Length): start 4 with length 10 covers 4 to 13. Returns
	 * the first live entry whose slot equals idx.
	 */
	public String getLocalVariableDescriptor(String classname, String methodnameanddesc, int PC, int idx)
		throws JiBDebugDBException
	{
		DBClassItem Class = findClass(classname);
		DBMethodItem Method = findMethod(Class, methodnameanddesc);

		for (int i=0; i<Method.LocalVariables.size(); i++)
		{
			DBLocalVariable LocalVariable = (DBLocalVariable) Method.LocalVariables.elementAt(i);
			if ((PC >= LocalVariable.PC) && (PC < (LocalVariable.PC + LocalVariable.Length)))
			{
				if (idx == LocalVariable.Index)
				{
					return LocalVariable.Descriptor;
				}
			}
		}
		throw new JiBDebugDBException();
	}

	public int getLocalVariableID(String classname, String methodnameanddesc, String name, int PC)
		throws JiBDebugDBException
	{
		DBClassItem Class = findClass(classname);
		DBMethodItem Method = findMethod(Class, methodnameanddesc);

		for (int i=0; i<Method.LocalVariables.size(); i++)
		{
			DBLocalVariable LocalVariable = (DBLocalVariable) Method.LocalVariables.elementAt(i);
			// Matches by name within the live range; the first such entry's slot wins.
			if (LocalVariable.Name.equals(name) && (PC >= LocalVariable.PC) && (PC < (LocalVariable.PC + LocalVariable.Length)))
			{
				return LocalVariable.Index;
			}
		}
		throw new JiBDebugDBException();
	}

	public int[] getLocalVariableList(String classname, String methodnameanddesc, int PC)
		throws JiBDebugDBException
	{
		DBClassItem Class = findClass(classname);
		DBMethodItem Method = findMethod(Class, methodnameanddesc);
		// Sized for every variable, then trimmed to the number live at PC; if none is live it
		// throws rather than returning an empty array.
		int[] rv = new int[Method.LocalVariables.size()];
		int counter = 0;

		for (int i=0; i<Method.LocalVariables.size(); i++)
		{
			DBLocalVariable LocalVariable = (DBLocalVariable) Method.LocalVariables.elementAt(i);
			if ((PC >= LocalVariable.PC) && (PC < (LocalVariable.PC + LocalVariable.Length)))
			{
				rv[counter++] = LocalVariable.Index;
			}
		}
		if (counter > 0)
		{
			int[] rv1 = new int[counter];
			System.arraycopy(rv,0,rv1,0,counter);
			return rv1;
		}
		else
		{
			throw new JiBDebugDBException();
		}
	}

	public String getLocalVariableName(String classname, String methodnameanddesc, int idx, int PC)
		throws JiBDebugDBException
	{
		DBClassItem Class = findClass(classname);
		DBMethodItem Method = findMethod(Class, methodnameanddesc);

		for (int i=0; i<Method.LocalVariables.size(); i++)
		{
			DBLocalVariable LocalVariable = (DBLocalVariable) Method.LocalVariables.elementAt(i);
			if ((PC >= LocalVariable.PC) && (PC < (LocalVariable.PC + LocalVariable.Length)))
			{
				if (idx == LocalVariable.Index)
				{
					return LocalVariable.Name;
				}
			}
		}
		throw new JiBDebugDBException();
	}

	public String getLocalVariableName(String classname, String methodname, String methoddesc, int idx, int PC)
		throws JiBDebugDBException
	{
		return getLocalVariableName(classname,methodname+methoddesc,idx,PC);
	}
	public String getMethDesName(String fileName, int linenumber)
		throws JiBDebugDBException
	{
		for (int i=0; i<Classes.size(); i++)
		{
			DBClassItem TmpClass = (DBClassItem) Classes.elementAt(i);
			if (TmpClass.getSourceFileName().equals(fileName))
			{
				for (int j=0; j<TmpClass.Methods.size(); j++)
				{
					DBMethodItem TmpMethod = (DBMethodItem) TmpClass.Methods.elementAt(j);
					for (int k=0; k<TmpMethod.LineNumbers.size(); k++)
					{
						DBLineNumber TmpLineNumber = (DBLineNumber) TmpMethod.LineNumbers.elementAt(k);
						if (TmpLineNumber.LineNumber == linenumber)
						{
							// Name plus descriptor, the key format findMethod expects.
							return TmpMethod.Name+TmpMethod.Name2;
						}
					}
				}
			}
		}
		throw new JiBDebugDBException();
	}

	public int getOffset(String fileName, int linenumber)
		throws JiBDebugDBException
	{
		for (int i=0; i<Classes.size(); i++)
		{
			DBClassItem TmpClass = (DBClassItem) Classes.elementAt(i);
			if (TmpClass.getSourceFileName().equals(fileName))
			{
				for (int j=0; j<TmpClass.Methods.size(); j++)
				{
					DBMethodItem TmpMethod = (DBMethodItem) TmpClass.Methods.elementAt(j);
					for (int k=0; k<TmpMethod.LineNumbers.size(); k++)
					{
						DBLineNumber TmpLineNumber = (DBLineNumber) TmpMethod.LineNumbers.elementAt(k);
						if (TmpLineNumber.LineNumber == linenumber)
						{
							// PC of the first entry with that line in the method's current order,
							// which getLineNumber may have re-sorted by PC.
							return TmpLineNumber.PC;
						}
					}
				}
			}
		}
		throw new JiBDebugDBException();
	}

	public String getSourceFilename(String classname)
		throws JiBDebugDBException
	{
		// Throws if the class is unknown.
		return (findClass(classname)).getSourceFileName();
	}

	/**
	 * Pads values below 0x10 to two digits: 5 gives "05", 0x1a gives "1a", 0x123 gives "123".
	 */
	public String toHexString(int value)
	{
		String result = "";
		if (value < 0x10)
		{
			result = result+"0";
		}
		result = result+ Integer.toHexString(value);
		return result;
	}

}
