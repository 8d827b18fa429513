/*
 * Holds one class's database record: its name, superclass, tag, optional source file name, and
 * Vectors of methods, instance fields, static fields and interfaces. Each Add method either takes
 * an explicit tag or, in the form without one, takes the next value of a per-kind counter that
 * starts at 0. The explicit-tag forms do not advance that counter. Lookups scan a Vector in
 * insertion order, return the first match, and throw JiBDBException when nothing matches. Line
 * numbers can be attached to a method only after it has been added.
 */
import java.util.Vector;

class DBClassItem { 
   /**
    * SourceFile stays null with this constructor until setSourceFileName is called.
    */
   public DBClassItem(String name, String superClass, int t) {
       Name = new String(name);
       SuperClass = new String(superClass);
       Tag = t;
       NextMethodTag = 0;
       NextInstanceFieldTag = 0;
       NextStaticFieldTag = 0;
       NextInterfaceTag = 0;
       Methods = new Vector();
       InstanceFields = new Vector();
       StaticFields = new Vector();
       Interfaces = new Vector();
   }

   public DBClassItem(String name, String superClass, int t, String sourceName) {
       SourceFile = new String(sourceName);
       Name = new String(name);
       SuperClass = new String(superClass);
       Tag = t;
       NextMethodTag = 0;
       NextInstanceFieldTag = 0;
       NextStaticFieldTag = 0;
       NextInterfaceTag = 0;
       Methods = new Vector();
       InstanceFields = new Vector();
       StaticFields = new Vector();
       Interfaces = new Vector();
   }

   /**
    * The tag comes from NextInstanceFieldTag, so the first field added this way gets 0, the next
    * 1, and so on.
    */
   public void AddInstanceField(String name, String desc) {
       DBItem anItem = new DBItem(name, desc, NextInstanceFieldTag);
       InstanceFields.addElement(anItem);
       NextInstanceFieldTag++;
   }

   /**
    * Stores the given tag without touching NextInstanceFieldTag.
    */
   public void AddInstanceField(String name, String desc, int tag) {
       DBItem anItem = new DBItem(name, desc, tag);
       InstanceFields.addElement(anItem);
   }

   /**
    * Interfaces are stored with only a name; DBItem's two-argument constructor fills Name2 with
    * "__".
    */
   public void AddInterface(String name) {
       DBItem anItem = new DBItem(name, NextInterfaceTag);
       Interfaces.addElement(anItem);
       NextInterfaceTag++;
   }

   public void AddInterface(String name, int tag) {
       DBItem anItem = new DBItem(name, tag);
       Interfaces.addElement(anItem);
   }

   /**
    * Matches on both name and descriptor, so overloaded methods are told apart; the method must
    * already have been added through AddMethod, or the exception is thrown.
    */
   public void AddLineNumbers (String name, String desc, int PC, 
                        int aLineNumber) throws JiBDBException {
       for (int i = 0; i < Methods.size(); i++) {
           DBMethodItem anItem = (DBMethodItem)Methods.elementAt(i);
           if (anItem.Name.equals(name) && anItem.Name2.equals(desc)) {
               anItem.AddLineNumbers(PC, aLineNumber);
               return;
           }
       }
       throw new JiBDBException("Method \"" + name + "\" not found in JiBDB");
   }

   /**
    * Adds the item as given and leaves NextMethodTag unchanged, so its tag is whatever the caller
    * set.
    */
   public void AddMethod(DBMethodItem mi) {
       Methods.addElement(mi);
   }

   /**
    * Returns the new item so callers can add line numbers or local variables to it directly.
    */
   public DBMethodItem AddMethod(String name, String desc) {
       DBMethodItem anItem = null;
       anItem = new DBMethodItem(name, desc, NextMethodTag);
       Methods.addElement(anItem);
       NextMethodTag++;
       return anItem;
   }

   public DBMethodItem AddMethod(String name, String desc, int tag) {
       DBMethodItem anItem = new DBMethodItem(name, desc, tag);
       Methods.addElement(anItem);
       return anItem;
   }

   public void AddStaticField(String name, String desc) {
       DBItem anItem = new DBItem(name, desc, NextStaticFieldTag);
       StaticFields.addElement(anItem);
       NextStaticFieldTag++;
   }

   public void AddStaticField(String name, String desc, int tag) {
       DBItem anItem = new DBItem(name, desc, tag);
       StaticFields.addElement(anItem);
   }

   public String getSourceFileName() {
       return SourceFile;
   }

   /**
    * Returns the first field whose tag matches; if two fields share a tag, the earlier-added one
    * wins.
    */
   public String instanceFieldDescriptorFromNumber(int fieldtag) 
       throws JiBDBException {
       for (int i = 0; i < InstanceFields.size(); i++) {
           DBItem anItem = (DBItem)InstanceFields.elementAt(i);
           if (anItem.Tag == fieldtag) {
               return anItem.Name2;
           }
       }
       throw new JiBDBException(
              "Instance Field \"" + fieldtag + "\" not found in JiBDB");
   }

   public String instanceFieldNameFromNumber(int fieldtag) 
       throws JiBDBException {
       for (int i = 0; i < InstanceFields.size(); i++) {
           DBItem anItem = (DBItem)InstanceFields.elementAt(i);
           if (anItem.Tag == fieldtag) {
               return anItem.Name;
           }
       }
       throw new JiBDBException(
              "Instance Field \"" + fieldtag + "\" not found in JiBDB");
   }

   /**
    * Only the name is compared, so the first field added with that name is returned.
    */
   public int instanceFieldTag(String name) throws JiBDBException {
       for (int i = 0; i < InstanceFields.size(); i++) {
           DBItem anItem = (DBItem)InstanceFields.elementAt(i);
           if (anItem.Name.equals(name)) {
               return anItem.Tag;
           }
       }
       throw new JiBDBException(
            "Instance Field \"" + name + "\" not found in JiBDB");
   }

   /**
    * Order follows insertion order, and an empty Vector yields an empty array.
    */
   public String [] interfaceStrings() throws JiBDBException {
       String [] iStrings = new String[Interfaces.size()];
       for (int i = 0; i < Interfaces.size(); i++) {
           iStrings[i] = ((DBItem)(Interfaces.elementAt(i))).Name;
       }
       return iStrings;
   }

   public int interfaceTag(String name) throws JiBDBException {
       for (int i = 0; i < Interfaces.size(); i++) {
           DBItem anItem = (DBItem)Interfaces.elementAt(i);
           if (anItem.Name.equals(name)) {
               return anItem.Tag;
           }
       }
       throw new JiBDBException("Interface Method \"" + name + 
            "\" not found in JiBDB");
   }

   /**
    * Matches on name only, so for an overloaded method this gives the descriptor of whichever
    * overload was added first.
    */
   public String methodDescriptor(String name) throws JiBDBException {
       for (int i = 0; i < Methods.size(); i++) {
           DBMethodItem anItem = (DBMethodItem)Methods.elementAt(i);
           if (anItem.Name.equals(name)) {
               return anItem.Name2;
           }
       }
       throw new JiBDBException(
            "Method \"" + name + "\" not found in JiBDB");
   }

   public DBMethodItem methodObject(int tag) throws JiBDBException {
       DBMethodItem anItem = null;

       for (int i = 0; i < Methods.size(); i++) {
           anItem = (DBMethodItem)Methods.elementAt(i);
           if (anItem.Tag == tag) {
               return anItem;
           }
       }
       throw new JiBDBException("Class Object for \"" + tag + "\" not found");
   }

   /**
    * Name-only match, so the first overload added wins, as in methodDescriptor.
    */
   public DBMethodItem methodObject(String name) throws JiBDBException {
       DBMethodItem anItem = null;

       for (int i = 0; i < Methods.size(); i++) {
           anItem = (DBMethodItem)Methods.elementAt(i);
           if (anItem.Name.equals(name)) {
               return anItem;
           }
       }
       throw new JiBDBException("Method Object for \"" + name + "\" not found");
   }

   /**
    * Each string is the name followed directly by the descriptor; for example, "foo" and "(I)V"
    * give "foo(I)V".
    */
   public String [] methodStrings() throws JiBDBException {
       String [] iStrings = new String[Methods.size()];
       for (int i = 0; i < Methods.size(); i++) {
           DBMethodItem thisMethod = (DBMethodItem) Methods.elementAt(i);
           iStrings[i] = thisMethod.Name + thisMethod.Name2;
       }
       return iStrings;
   }

   /**
    * Needed instead of a name-only lookup when overloads exist, since both name and descriptor
    * must match.
    */
   public int methodTag(String name, String descriptor) 
     throws JiBDBException {
       for (int i = 0; i < Methods.size(); i++) {
           DBMethodItem anItem = (DBMethodItem)Methods.elementAt(i);
           if (anItem.Name.equals(name) && anItem.Name2.equals(descriptor)) {
               return anItem.Tag;
           }
       }
       throw new JiBDBException(
            "Method \"" + name + "\" not found in JiBDB");
   }

   public void setSourceFileName(String name) {
       SourceFile = new String(name);
   }

   public String staticFieldDescriptorFromNumber(int fieldtag) 
       throws JiBDBException {
       for (int i = 0; i < StaticFields.size(); i++) {
           DBItem anItem = (DBItem)StaticFields.elementAt(i);
           if (anItem.Tag == fieldtag) {
               return anItem.Name2;
           }
       }
       throw new JiBDBException(
              "Static Field \"" + fieldtag + "\" not found in JiBDB");
   }

   public String staticFieldNameFromNumber(int fieldtag) 
       throws JiBDBException {
       for (int i = 0; i < StaticFields.size(); i++) {
           DBItem anItem = (DBItem)StaticFields.elementAt(i);
           if (anItem.Tag == fieldtag) {
               return anItem.Name;
           }
       }
       throw new JiBDBException(
              "Static Field \"" + fieldtag + "\" not found in JiBDB");
   }

   /**
    * Unlike the other lookups, the failure message also names this class, so the class that lacked
    * the field can be identified.
    */
   public int staticFieldTag(String name) throws JiBDBException {

       for (int i = 0; i < StaticFields.size(); i++) {
           DBItem anItem = (DBItem)StaticFields.elementAt(i);
           if (anItem.Name.equals(name)) {
               return anItem.Tag;
           }
       }
       throw new JiBDBException("Static Field \"" + name + 
        "\" not found in JiBDB for class " + Name);
   }

   String Name;
   String SuperClass;
   int Tag;

   /**
    * Counters behind the Add methods that take no tag; each starts at 0 and advances only when
    * those forms are used.
    */
   int NextMethodTag;
   Vector Methods;
   int NextInstanceFieldTag;
   Vector InstanceFields;
   int NextStaticFieldTag;
   Vector StaticFields;
   int NextInterfaceTag;
   Vector Interfaces;
   /**
    * Null unless set by the four-argument constructor or by setSourceFileName.
    */
   private String SourceFile = null;
}
