/**
 * Records a local variable's start PC, length, name, descriptor and slot index, all set once by
 * the constructor.
 */
class DBLocalVariable { 

    DBLocalVariable(int aPC, int aLength, String aName, 
                           String aDescriptor, int anIndex) 
    {
        PC = aPC;
        Length = aLength;
        Name = aName;
        Descriptor = aDescriptor;
        Index = anIndex;
    }

    int PC, Length;
    String Name, Descriptor;
    int Index;
}
