/**
 * Holds the two constant pool indices of a field, method or interface method ref: the class entry
 * and the NameAndType entry. copyStringsToStructures resolves them through a ConstantPool into the
 * class name, member name and descriptor, which stay null until then. PoolEntry reads the results
 * through the accessors.
 */
public class RefInfo
    {
        int tag;
        int classIndex;
        int nameAndTypeIndex;

        // Filled in by copyStringsToStructures
        String classname;
        String name;
        String descriptor;

        public RefInfo( int tag, int classIndex, int nameAndTypeIndex )
            {
                this.tag = tag;
                this.classIndex =         classIndex;
                this.nameAndTypeIndex =   nameAndTypeIndex;
            }

        public int classIndex()
            {
                return classIndex;
            }

        public String classname()
            {
                return classname;
            }

        /**
         * Two lookups, the class entry first and then the NameAndType entry. Each resolves its own
         * strings before they are read.
         */
        public void copyStringsToStructures(ConstantPool cp)
            {
                // Copy the Class.
                ClassInfo ci = cp.readClassInfo( classIndex );
                ci.copyStringsToStructures(cp);
                classname = ci.name();

                // Copy Name And Type. - both strings
                NameAndType nat = cp.readNameAndType( nameAndTypeIndex );
                nat.copyStringsToStructures(cp);
                name = nat.name();
                descriptor = nat.descriptor();
            }

        public String descriptor()
            {
                return descriptor;
            }

        public String name()
            {
                return name;
            }

        public int nameAndTypeIndex()
            {
                return nameAndTypeIndex;
            }

        /**
         * Shows only the raw indices, never the resolved names.
         */
        public String toString()
            {
                return "ClassIndex: " + classIndex + ";\tNameAndTypeIndex: " + nameAndTypeIndex;
            }
    }
