/**
 * Record of a name, a second string that defaults to "__" when omitted, an optional third string
 * left null otherwise, and an integer tag.
 */
class DBItem { 
   DBItem(String n, int t) {
       Name = new String(n);
       Name2 = new String("__");
       Tag = t;
   }

   DBItem(String n, String n2, int t) {
       Name = new String(n);
       Name2 = new String(n2);
       Tag = t;
   }

   DBItem(String n, String n2, String n3, int t) {
       Name = new String(n);
       Name2 = new String(n2);
       Name3 = new String(n3);
       Tag = t;
   }

   String Name;
   String Name2;
   String Name3;
   int Tag;
}
