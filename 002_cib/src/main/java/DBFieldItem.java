/**
 * Pairs a field name, copied into a new String, with an integer tag.
 */
class DBFieldItem { 
   DBFieldItem(String n, int t) {
       Name = new String(n);
       Tag = t;
   }

   String Name;
   int Tag;
}
