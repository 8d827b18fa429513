/*
 * Converts a binary file into either Intel hex records or a debug text listing, written to the
 * output name plus .hex or .ini. main turns the options into values where -1 means keep the
 * default, and constructs the converter, whose constructor applies them and runs one conversion
 * right away. Both conversions put up to 16 input bytes on each output line, format every byte as
 * two uppercase ASCII hex digits through toHex, and print progress at quarter marks counted
 * against the input size found at open. With hex386, data addresses are kept inside
 * BANK_SIZE-sized banks and each new bank is announced by a type-04 record. Failures to open, read
 * or write print a message and exit with status 1.
 */
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * BinToHex
 * Reads in a binary (.bin) file and creates a ".hex"
 * formatted file.
 */

public class BinToHex{
    String inputFileName, outputFileName;
    /**
     * Both limits and BANK_SIZE are replaced only when the matching constructor argument is not
     * -1.
     */
    int startMemAddress = 0x0000; // default start position
    int maxMemAddress = 0xFFFF;   // default maximum position
    /**
     * Static, so a bankSize given to any constructor changes it for every later conversion in the
     * same JVM; main reads it before any instance exists, when it still holds 0x10000.
     */
    public static int BANK_SIZE=0x10000;  // default bank size
    boolean hex386=false;

    /*
     * Constructor
     *   Creates a new hex file based on an input binary file.
     *   default start position in memory is 0x0000
     *   default maximum position in memory is 0xFFFF
     * @inputFn  - filename to read binary input stream from
     * @outputFn - filename for generated hex file
     */
    public BinToHex(String inputFn, String outputFn, int start, int maximum, boolean debug, boolean Hex386, int bankSize) { 
        outputFileName = outputFn;
        inputFileName = inputFn;

        if ( start != -1)
            startMemAddress = start;

        if ( maximum != -1)
            maxMemAddress = maximum;

        if ( bankSize != -1)
            BANK_SIZE = bankSize;

        hex386 = Hex386;

        // The constructor runs the whole conversion, so creating an instance is the only call
        // needed.
        if (debug == false) {
            convertInputToIntel();
        }
        else {
            convertInputToDebug();
        }
    }

    public void convertInputToDebug() { 
        int linelen = 0;
        FileInputStream inFile = null;
        FileOutputStream outFile = null;
        long bytesRead = 0;
   
        int addr = startMemAddress; // starting memory address
        byte[] temp=new byte[1];
        // colon holds a newline; it ends the previous line before each new heading, and is never
        // written before the first one.
        byte[] colon = (new String("\n")).getBytes();
        byte[] comma = (new String(",")).getBytes();           // comma (ASCII)
        byte[] equals = (new String("=")).getBytes();          // equals (ASCII)
        byte[] space = (new String(" ")).getBytes();           // space  (ASCII)
        byte[] zero = (new String("0")).getBytes();            // zero   (ASCII) 
        byte[] x = (new String("x")).getBytes();               // x      (ASCII)
        // With the address and separators that follow, each line reads e x:0xAAAA = 0xBB,0xBB,...
        // with up to 16 bytes.
        byte[] heading = new byte[6];

        heading[0] = (new String("e")).getBytes()[0];
        heading[1] = space[0];
        heading[2] = x[0];
        heading[3] = (new String(":")).getBytes()[0];
        heading[4] = zero[0];
        heading[5] = x[0];

        int totalInputLength=0;
        System.out.println("");
        System.out.println("Processing file: "+inputFileName+"  Please wait...");
        System.out.println("    Creating "+outputFileName+".ini in debug hex file format.");
        System.out.print("    Status:  0%  ");
        try {
            inFile = new FileInputStream(new File(inputFileName));
            // available() on the freshly opened file is taken as its size, used only for the
            // progress marks.
            totalInputLength = inFile.available();
        } catch (FileNotFoundException e) {
	        System.out.println("Error!  Input file: "+inputFileName+" not found.");
            System.exit(1);
        } catch (IOException ioe) {
            System.out.println("Error reading input file: "+inputFileName+".");
            System.exit(1);
        }

	    try {
	        outFile = new FileOutputStream(new File(outputFileName+".ini"));
        } catch (IOException ioe) {
            System.out.println("Error!  Unable to create file: "+outputFileName+".  Aborting...");
	        System.exit(1);
        }

        try {
            while (inFile.available() > 0) {
                if (linelen == 0) // at the beginning of a line
                    {
                        if (bytesRead != 0)
                            outFile.write(colon);
	            
                        outFile.write(heading); 

                        // Only the low 16 bits of addr are printed, so addresses past 0xFFFF wrap
                        // in the listing.
                        outFile.write(toHex((byte)((addr & 0xFF00) >> 8)));
                        outFile.write(toHex((byte)(addr & 0x00FF)));

                        outFile.write(space);
                        outFile.write(equals);
                        outFile.write(space);

                        // space for 16 bytes
                        addr = addr + 16;
                        // addr moves a full line ahead before its bytes are written, so after the
                        // loop it is the start of the line after the last, rounded up to 16; e.g.
                        // start 0 with 20 input bytes leaves 0x20.
                        linelen = 16;
                    }

                temp[0]=(byte)inFile.read();
                bytesRead++;
                // Marks fire on exact equality; with fewer than 4 input bytes the quarter count is
                // 0 while bytesRead is already 1, so that mark is skipped.
                if (bytesRead==totalInputLength/4)
                    System.out.print("25%  ");
                else if (bytesRead == totalInputLength/2)
                    System.out.print("50%  "); 
                else if (bytesRead == 3*(totalInputLength/4))
                    System.out.print("75%  ");
             
                outFile.write(zero);
                outFile.write(x);
                outFile.write(toHex(temp[0]));
                linelen -= 1;
                // A comma follows a byte only when more input remains and the line is not full, so
                // neither a line nor the file ends with a comma.
                if (inFile.available() > 0) {
                    if (linelen != 0)
                        outFile.write(comma);
                }
                if ( inFile.available() <= 0 ) {
                        break;
 	            }
            }
            System.out.println("100%");
            outFile.close();
            inFile.close();
        } catch (IOException ioe) {
            System.out.println("IOException reading/writing debug ini file...");
            System.exit(1);
        }
        System.out.println("");
        System.out.println("Maximum address written: 0x"+Integer.toHexString(addr));
        // Compares the rounded-up addr, so a partial last line counts as if it were full.
        if ( addr >= maxMemAddress ) {
            System.out.println("");
            System.out.println("WARNING:  Output hex file exceeds maximum memory space.");
            System.out.println("Maximum address written: 0x"+Integer.toHexString(addr));
            System.out.println("Maximum address allowed: 0x"+Integer.toHexString(maxMemAddress));
        }
        System.out.println("");
        System.out.println("");
        System.out.println("Processing complete.");
    }

    public void convertInputToIntel() {     
        FileInputStream inFile = null;
        FileOutputStream outFile = null;
        int addr = startMemAddress; // starting memory address
        // One record takes at most 44 bytes: colon, 2 count digits, 4 address digits, 2 type
        // digits, 32 data digits, 2 checksum digits and a newline.
        byte [] outHexBytes = new byte[44]; /* one output record */
        int tempHexBytesWritten = 0;       /* sum of the data bytes of the current line, for the checksum */
        int totalLines=0;
        int totalLinesWritten=0;
        byte[] data=new byte[16];

        outHexBytes[0] = 0x3a;
        outHexBytes[7] = 0x30;
        outHexBytes[8] = 0x30;
        System.out.println("");
        System.out.println("Processing file: "+inputFileName+"  Please wait...");
        System.out.println("    Creating "+outputFileName+".hex in Intel hex file format.");
        
        try {
            inFile = new FileInputStream(new File(inputFileName));
            // The record count rounds up, e.g. 40 bytes give 3 records; it drives only the
            // progress marks.
            totalLines=inFile.available()/16;
            if (inFile.available()%16!=0)
                totalLines+=1;
        } catch (FileNotFoundException e) {
            System.out.println("Error!  Input file: "+inputFileName+" not found.");
            System.exit(1);
        } catch (IOException ioe) {
            System.out.println("Error reading input file: "+inputFileName+".");
            System.exit(1);
        }

        try {
            outFile = new FileOutputStream(new File(outputFileName+".hex"));
        } catch (IOException ioe) {
            System.out.println("Error!  Unable to create file: "+outputFileName+".  Aborting...");
            System.exit(1);
        }

	// Report use of Extended Linear Address Records if -Hex386.
	if (hex386)
	    {
		System.out.println("    Using Extended Linear Address Records (Hex386).");
	    }



        System.out.print("\n    Status:  0%  ");
        int Segment = 0; // started in bank zero
        boolean firstRun = true;
        try {
            while (inFile.available() > 0)
                {
		    // A type-04 record is written before the first data record and again each time addr
		    // reaches the bank size.
		    if (hex386 && (addr >= BANK_SIZE || firstRun))
			{ // must make an extended linear address record

			    if (firstRun)
				{ // init the segment
				    // The start address is split into bank number and offset, e.g. start 0x12345
				    // with banks of 0x10000 gives Segment 1 and addr 0x2345.
				    Segment = startMemAddress / BANK_SIZE;
				    addr = startMemAddress % BANK_SIZE;
				    firstRun = false;
				}
			    else
				{
				    // Each later bank starts at offset 0, so data continues at that bank's base.
				    addr = 0;
				    Segment += 1;
				}

                
                            outHexBytes[1] = 0x30; // byte count
                            outHexBytes[2] = 0x32; // byte count
                            outHexBytes[3] = 0x30; // address byte
                            outHexBytes[4] = 0x30; // address byte
                            outHexBytes[5] = 0x30; // address byte
                            outHexBytes[6] = 0x30; // address byte
                            outHexBytes[7] = 0x30; // record type
                            outHexBytes[8] = 0x34; // record type

			    // write the bank# 
			    System.arraycopy(toHex((byte)((Segment&0xFF00)>>8)),0,outHexBytes,9,2);
			    System.arraycopy(toHex((byte)(Segment&0x00FF)),0,outHexBytes,11,2);

			    // compute checksum
			    int outsum = -1*(6 + ((Segment&0xFF00)>>8) + (Segment&0x00FF));
			    System.arraycopy(toHex((byte)(outsum)),0,outHexBytes,13,2);
        
                            outHexBytes[15] = 10; // insert the newline char

			    // 16 bytes: colon, count, address, type, four segment digits, two checksum digits
			    // and the newline.
			    outFile.write(outHexBytes,0,16);

			}

			// fill in the address
                        System.arraycopy(toHex((byte)((addr&0xFF00)>>8)),0,outHexBytes,3,2);
                        // Without hex386 addr is never reduced, so only its low 16 bits reach the
                        // address field here and in the high byte written just above.
                        System.arraycopy(toHex((byte)(addr&0x00FF)),0,outHexBytes,5,2);

			// size is 16 bytes - adjust if near the end or check
			// segment boundary
			int ntowrite = 0;
			if (hex386)
			    {
				// A record is cut short to end exactly at the bank boundary, e.g. addr 0xFFF8
				// gives 8 bytes, and the next pass then sees addr equal to BANK_SIZE and opens a
				// new bank; at most the remaining input is taken.
				if ((addr + 16) >= BANK_SIZE)
				    {
					ntowrite = BANK_SIZE - addr;
					if (inFile.available() < ntowrite)
					    ntowrite = inFile.available();
				    }
				else if (inFile.available()<16)
				    ntowrite = inFile.available();
				else // use full size
				    ntowrite = 16;        
			    }
			else
			    { // no 386 - no bank check required
				if (inFile.available()<16)
				    ntowrite = inFile.available();
				else // use full size
				    ntowrite = 16;
			    }

                        // put ntowrite in the size field
                        System.arraycopy(toHex((byte)ntowrite),0,outHexBytes,1,2);
			inFile.read(data, 0, ntowrite);

                        // The returned sum of the data bytes feeds the checksum below.
                        tempHexBytesWritten = hexify(data,0,outHexBytes,9,ntowrite);
                        // Reset to 00 because a type-04 record may have left 04 in these two
                        // slots.
                        outHexBytes[7]= 0x30; // Record Type
                        outHexBytes[8]= 0x30; // Record Type
                        // The checksum is the two's complement of the low byte of the data sum
                        // plus the count plus both address bytes. hexify adds signed bytes, which
                        // shifts the sum only by multiples of 256 and leaves that low byte
                        // unchanged.
                        System.arraycopy(toHex((byte)(-1*(tempHexBytesWritten + ntowrite + (0xFF & (addr&0xFF00)>>8) + (addr&0x00FF)) & 0xFF)),0,outHexBytes,9+ntowrite*2,2);
                        // The newline follows the checksum; with 16 data bytes the record fills
                        // all 44 bytes of the buffer.
                        outHexBytes[11+ntowrite*2]=10;
                        outFile.write(outHexBytes,0,12+ntowrite*2);

                        /* keep status up to date */
                        totalLinesWritten++;
                        if (totalLinesWritten==totalLines/4) 
                            System.out.print("25%  ");
                        else if (totalLinesWritten==totalLines/2)
                            System.out.print("50%  ");
                        else if (totalLinesWritten==3*(totalLines/4))
                            System.out.print("75%  ");

			// go to next address
			addr += ntowrite;
                }
                System.out.println("100%");
                // Closes with the end-of-file record :00000001FF, with no newline after it.
                outFile.write(0x3a); 
                outFile.write(toHex((byte)0));
                outFile.write(toHex((byte)0));
                outFile.write(toHex((byte)0));
                outFile.write(toHex((byte)1));
                outFile.write(toHex((byte)0xff));
                outFile.close();
                inFile.close();
            } catch (IOException ioe) {
                System.out.println("IOException writing Intel hex file...");
		        System.exit(1);
        }
        // With -Hex386, addr here is the offset within the last bank, so this check is
        // bank-relative. addr is one past the last byte written.
        System.out.println("\nMaximum address written: 0x"+Integer.toHexString(addr - 1));
        if ( addr - 1 > maxMemAddress ) {
            System.out.println("WARNING:  Output hex file exceeds maximum memory space.");
            System.out.println("Maximum address written: 0x"+Integer.toHexString(addr - 1));
            System.out.println("Maximum address allowed: 0x"+Integer.toHexString(maxMemAddress));
        }
        System.out.println("\n\nProcessing complete.");
    }

    /**
     * Writes len bytes of source, taken from index 0, as digit pairs into dest starting at
     * destOff, and returns their signed sum.
     */
    public int hexify(byte[] source,int off,byte[]dest,int destOff,int len) {
        byte[]  temp = new byte[2];
        int sum = 0;
        for (int i = 0;i<len;i++) {
            sum += source[i];
            temp = toHex(source[i]);
            dest[i*2+destOff] = temp[0];
            dest[i*2+destOff+1] = temp[1];
        }
        return(sum);
    }

    public static void main(String[] args) {
        String inputName = "";
        String outputName = "";
   	    int start = -1;
        int maximum = -1;
        int startBank = -1;
		int bankSize = -1;
        boolean debug = false;
        boolean hex386 = false;

		try { 
            // Option names match in any case; each option with a value takes the next argument,
            // and a missing value lands in the out-of-bounds catch and so in showSyntax.
            for (int index = 0;index<args.length ;index++ ) {
                if (args[index].equalsIgnoreCase("-input")) {
                    inputName = args[++index];
                } else if (args[index].equalsIgnoreCase("-output")) {
                    outputName = args[++index];
                    String upper = outputName.toUpperCase();

                    // The first .HEX or .INI found anywhere in the name, in any case, cuts the
                    // name there, because the converters append their own extension.
                    if ( upper.indexOf(".HEX") != -1 ) {
                        outputName = outputName.substring(0,upper.indexOf(".HEX"));
                    } else if ( upper.indexOf(".INI") != -1 ) {
                        outputName = outputName.substring(0,upper.indexOf(".INI"));
                    }
                } else if (args[index].equalsIgnoreCase("-debug")) {
                    debug = true;
                } else if (args[index].equalsIgnoreCase("-start")) {
                    String number = args[++index].toUpperCase();
                    // The value is already uppercased, so only the X test can match; digits after
                    // the first X parse as hex, e.g. 0x8000 gives 32768, and anything else parses
                    // as decimal, so 8000 means 8000.
                    if ( number.indexOf("x") != -1 || number.indexOf("X") != -1 ) {
                        start = Integer.parseInt(number.substring(number.indexOf("X")+1),16);
                    }
                    else {
                        start = Integer.parseInt(number,10);
                    }
                } else if (args[index].equalsIgnoreCase("-startBank")) {
                    String number = args[++index].toUpperCase();
                    if ( number.indexOf("x") != -1 || number.indexOf("X") != -1 ) {
                        startBank = Integer.parseInt(number.substring(number.indexOf("X")+1),16);
                    }
                    else {
            			startBank = Integer.parseInt(number,10);
                    }
                } else if (args[index].equalsIgnoreCase("-max")) {
                    String number = args[++index].toUpperCase();
                    if ( number.indexOf("x") != -1 || number.indexOf("X") != -1 ) {
                        maximum = Integer.parseInt(number.substring(number.indexOf("X")+1),16);
                    }
                    else {
                        maximum = Integer.parseInt(number,10);
                    }
                } else if (args[index].equalsIgnoreCase("-bankSize")) {
                    String number = args[++index].toUpperCase();
                    if ( number.indexOf("x") != -1 || number.indexOf("X") != -1 ) {
                        bankSize = Integer.parseInt(number.substring(number.indexOf("X")+1),16);
                    }
                    else {
                        bankSize = Integer.parseInt(number,10);
                    }
                } else if (args[index].equalsIgnoreCase("-hex386")) {
                    hex386 = true;
                } else {
                    System.out.println("Unknown option: "+args[index]);
                    // showSyntax exits the JVM, so parsing stops at the first unknown option.
                    showSyntax();
                }
            }
        } catch ( ArrayIndexOutOfBoundsException aioobe ) {
            showSyntax();
        }

        if ( outputName.equals("") || inputName.equals("")) {
            System.out.println("You MUST provide both input and output filenames.");
            showSyntax();
        }

		// startBank replaces start with bank times bankSize, or times the default 0x10000 when no
		// bankSize was given, e.g. bank 2 gives 0x20000.
		if ( startBank != -1 ) {
		    if (bankSize == -1)
				start = startBank * BANK_SIZE;
			else
				start = startBank * bankSize;
		}
         new BinToHex(inputName, outputName, start, maximum, debug, hex386, bankSize);
    }

    static void showSyntax() {
        System.out.println("\nBinToHex             Version 2.0");
        System.out.println("\nExample Chip Works Inc.");
        System.out.println("-==============================-");
        System.out.println("\nUsage:  java BinToHex <-options>");
        System.out.println("where options include:");
        System.out.println("-input  <filename>    Specifies the input bin file to convert.");
        System.out.println("-output <filename>    Specifies the name of the output file to produce.");
        System.out.println("-start  <hex address> Specifies where the output data should start in memory.");
        System.out.println("                          The default is 0x0000.");
        System.out.println("-startBank <Bank Num> Specifies to start writing in this bank.");
        System.out.println("                          This OVERRIDES the -start option if given.");
        System.out.println("-max    <hex address> Specifies the upper limit in memory.");
        System.out.println("                          The default is 0xFFFF.");
        System.out.println("-debug  <hex address> Specifies the output file produced should be");
        System.out.println("                          in Debug instead of Intel Hex format.");
        System.out.println("-Hex386               Specifies the output hex file should contain");
        System.out.println("                          Extended Linear Address Records (Hex386).");
        System.out.println("-bankSize             Specifies the size of each bank.");
        System.out.println("                          The default is 0x10000.");
        System.out.println("");
        // Exits with status 1, so no caller resumes after this.
        System.exit(1);
    }

    /**
     * Returns two uppercase ASCII hex digits; masking with 0xff stops sign extension, and a
     * one-digit result keeps the leading 0, e.g. (byte)-1 gives FF and 10 gives 0A.
     */
    public byte[] toHex(byte ch) {
        byte[] temp=new byte[2];

        temp[0]=0x30;
        String tmp =  Integer.toHexString(ch&0xff);
        tmp = tmp.toUpperCase();
        byte[] tmpChar = tmp.getBytes();
        System.arraycopy(tmpChar,0,temp,2-tmp.length(),tmp.length());
        return (temp);
    }

}
