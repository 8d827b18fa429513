/*
 * Holds one method's record: its name, a second string (the descriptor when added through
 * DBClassItem), an optional third string and a tag. It also keeps Vectors of line-number and
 * local-variable entries that callers append to. The getters return the live Vectors, so any
 * change made through them shows up here. Line numbers can be sorted by PC in place, but only
 * once.
 */
import java.util.Vector;

class DBMethodItem { 

    DBMethodItem(String n, int t) {
        Name = new String(n);
        Name2 = new String("__");
        Tag = t;
    }

    DBMethodItem(String n, String n2, int t) {
        Name = new String(n);
        Name2 = new String(n2);
        Tag = t;
    }

    DBMethodItem(String n, String n2, String n3, int t) {
        Name = new String(n);
        Name2 = new String(n2);
        Name3 = new String(n3);
        Tag = t;
    }

    public void AddLineNumbers(int PC, int aLineNumber) {
        DBLineNumber anItem = new DBLineNumber(PC, aLineNumber);
        LineNumbers.addElement(anItem);
    }

    public void AddLocalVariables(
        int aPC, int aLength, String aName, String aDescriptor, int anIndex) 
    {
        DBLocalVariable anItem 
            = new DBLocalVariable(aPC, aLength, aName, aDescriptor, anIndex);
        LocalVariables.addElement(anItem);
    }

    public Vector getLineNumbers() {
        return LineNumbers;
    }

    public Vector getLocalVariables() {
        return LocalVariables;
    }

    /**
     * Selection sort: for each position i it finds the smallest PC from i onward and swaps it in;
     * for example, PCs 8, 0, 4 become 0, 8, 4 and then 0, 4, 8.
     */
    public void sortLineNumbersByPC() {
        if (!Sorted) {
            for (int i=0; i<LineNumbers.size(); i++) {
                int currentLowest = i;
                for (int j=i; j<LineNumbers.size(); j++) {
                    if (((DBLineNumber)LineNumbers.elementAt(j)).PC 
                        < ((DBLineNumber)LineNumbers.elementAt(currentLowest))
                            .PC) { 
                        currentLowest = j;
                    }
                }
                if (i != currentLowest) { 
                    Object o1, o2;
                    o1 = LineNumbers.elementAt(i);
                    o2 = LineNumbers.elementAt(currentLowest);
                    // The swap by remove and insert keeps both positions valid because
                    // currentLowest is always greater than i and the size never changes between
                    // steps.
                    LineNumbers.removeElementAt(i);
                    LineNumbers.insertElementAt(o2, i);
                    LineNumbers.removeElementAt(currentLowest);
                    LineNumbers.insertElementAt(o1, currentLowest);
                }
            }
        }
        // Once set, later calls skip sorting even if more line numbers have been added since.
        Sorted = true;
    }

    String Name;
    String Name2;
    String Name3;
    int Tag;
    boolean Sorted = false;
    public Vector LineNumbers = new Vector();
    public Vector LocalVariables = new Vector();
}
