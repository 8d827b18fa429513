/*---------------------------------------------------------------------------
 *  \class ClassInfo
 *   Class reference entry: a constant pool name index and a usage tag.
 *---------------------------------------------------------------------------
 */
public class ClassInfo
{
   int nameIndex;  /* !< Constant Pool index of the class name. */
   String name;    /* !< Dereferenced value of index based off
                    *    of Constant Pool offset. */
   
   int tag;        /* !< Usage tag is only used internally */

/*---------------------------------------------------------------------------
 **  Constructor: Specify name index and a usage tag
 **  \param tag       tag
 **  \param nameIndex the index into the Constant Pool
 */
   public ClassInfo(int tag, int nameIndex)
   {
      this.tag = tag;
      this.nameIndex = nameIndex;
   }

   public void copyStringsToStructures(ConstantPool cp)
   {
      // name stays null until this runs with the pool that nameIndex refers to.
      name = cp.readUTF8(nameIndex);
   }

   public int getLength()
   {
      // Fixed size of a class reference entry: a 1-byte tag and a 2-byte name index.
      return(3);
   }

   public String name()
   {
      return(name);
   }

   public int nameIndex()
   {
      return(nameIndex);
   }
 
   public String toString()
   {  
      // Gives the constant pool index, not the resolved name.
      return(String.valueOf(nameIndex));
   }
}
