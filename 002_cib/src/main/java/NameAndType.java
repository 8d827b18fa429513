/**
 * Holds one name-and-type constant pool entry: its tag and two pool indexes from the constructor.
 * copyStringsToStructures later looks up the name and descriptor strings through the ConstantPool,
 * and name() and descriptor() return null until it has run.
 */
public class NameAndType {
  int nameIndex;
  String name;
  int descriptorIndex;
  String descriptor;
  int tag;
  public NameAndType(int tg, int nIndex, int dIndex) {
    tag = tg;
    nameIndex = nIndex;
    descriptorIndex = dIndex;
  }
  public void copyStringsToStructures(ConstantPool pool) {
    name = pool.readUTF8(nameIndex);
    descriptor = pool.readUTF8(descriptorIndex);
  }
  public String descriptor() {
    return descriptor;
  }
  public int descriptorIndex() {
    return descriptorIndex;
  }
  public String name() {
    return name;
  }
  public int nameIndex() {
    return nameIndex;
  }
  public String toString() {
    return ("NameIndex: "+nameIndex+";\tDescriptorIndex: "+descriptorIndex);
  }
}
