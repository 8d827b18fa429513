/**
 * Pairs a PC value with a source line number; both are public and set only by the constructor.
 */
class DBLineNumber { 
public int PC, LineNumber;

    DBLineNumber(int thePC, int theLineNumber) {
        PC = thePC;
        LineNumber = theLineNumber;
    }
}
