/*
 * Turns binary data into text lines of "DB" directives with eight hex byte literals per line.
 * Convert copies a whole input stream this way, and main wires it from one file to another. The
 * write methods emit single bytes, or big-endian ints and shorts, through writeIt to the writer
 * given to the constructor. Both paths share counter, so a new line starts at every eighth byte,
 * even across calls.
 */
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

public class ToA51
{
  PrintWriter pw;

  public ToA51()
  {

  }

  public ToA51(PrintWriter pw)
  {
    this.pw = pw;
    counter = 0;
  }

  void Convert(DataInputStream dis, PrintWriter pw) throws IOException
  {

    int b = 0;

    System.out.println("Bytes to read: " + dis.available());
    while (dis.available() > 0)
    {
      // When counter is a multiple of eight, a new "DB " line opens, so the very first byte always
      // starts with a line break; every other byte gets a comma separator.
      if ((counter % 8) == 0)
      {
        pw.println();
        pw.print("DB ");
      }
      else
      {
        pw.print(", ");
      }

      b = dis.read();
      pw.print("0");
      // Each byte prints as "0", two hex digits, then "H": 10 gives "00AH" and 255 gives "0FFH".
      if (b < 0x10) pw.print("0");
      pw.print(Integer.toString(b, 16).toUpperCase());
      pw.print("H");

      counter++;
    }
    pw.println();
  }

  /**
   * This method handles any command line parsing, and initiates the action.
   */
  public static void main(String[] args)
  {
    if (args.length != 2)
    {
      System.out.print("USAGE: ToA51 ");
      System.out.println("<inputfile> <outputfile>");
      return;
    }
    System.out.println("Input File: " + args[0]);
    System.out.println("Output File: " + args[1]);

    ToA51 conv = new ToA51();

    try
    {
      FileInputStream fis = new FileInputStream(args[0]);
      FileWriter fw = new FileWriter(args[1]);
      DataInputStream dis = new DataInputStream(fis);
      PrintWriter pw = new PrintWriter(fw);

      conv.Convert(dis, pw);
      fw.close();
    }
    catch (IOException e)
    {
      System.out.println("Error: " + e);
    }
  }

  public void write(int x) {writeIt((byte)x);}

  public void write(byte[] b)
  {for (int i = 0; i < b.length; i++) {write(b[i]);}}

  public void writeInt(int i)
  {
    // Most significant byte first: 0x01020304 emits 01, 02, 03, 04.
    writeIt((byte)(i >> 24));
    writeIt((byte)(i >> 16));
    writeIt((byte)(i >> 8));
    writeIt((byte)(i));
  }

  int counter;

  void writeIt(byte b)
  {
    if ((counter % 8) == 0)
    {
      pw.println();
      pw.print("DB ");
    }
    else {pw.print(", ");}

    pw.print("0");
    // Masking with 0xff undoes sign extension, so (byte)-1 prints as "0FFH".
    if ((b & 0xff) < 0x10) pw.print("0");
    pw.print(Integer.toString(b & 0xff, 16).toUpperCase());
    pw.print("H");

    counter++;
  }

  public void writeShort(int i)
  {
    writeIt((byte)(i >> 8));
    writeIt((byte)(i));
  }

  public void writeShort(short i)
  {
    writeIt((byte)(i >> 8));
    writeIt((byte)(i));
  }

}
