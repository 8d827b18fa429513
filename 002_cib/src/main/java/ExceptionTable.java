import java.io.DataOutputStream;
import java.io.IOException;

public class ExceptionTable {

    int start_pc;
    int end_pc;
    int handler_pc;
    int catch_type;

    public ExceptionTable (
        int start_pc,
        int end_pc,
        int handler_pc,
        int catch_type)
    {
        this.start_pc = start_pc;
        this.end_pc = end_pc;
        this.handler_pc = handler_pc;
        this.catch_type = catch_type;
    }

    public int getCatchType (){
        return catch_type;
    }

    /**
     * Always 8: four u2 fields, matching what writeEntry writes.
     */
    public int getLength () {
        int result = 0;

        result += 2; /* start PC */
        result += 2; /* end PC */
        result += 2; /* handler PC */
        result += 2; /* catch type */

        return result;
    }

    public void writeEntry (
        ToA51 out,
        String target,
        JiBDB db,
        String catchType) throws IOException, JiBDBException {
    {
            out.writeShort(start_pc); /* catchstart */
            out.writeShort(end_pc); /* catchend */
            out.writeShort(handler_pc); /* catchhandler */

            /* catch type: targets up to "32" (other than Widget) keep the
             * pool index, the rest write the class tag from the database */

            if (((target.compareTo("32") <= 0 && !target.equals("Widget"))))
            {
                out.writeShort(catch_type); /* catch type */
            } else {
                if (catchType.length() != 0) {
                    out.writeShort(db.classTag(catchType));
                } else {
                    // 0 is the class-file catch_type value for a handler that catches every
                    // exception.
                    out.writeShort(0);
                }
            }
        }
    }

    public int writeEntry (
        DataOutputStream out,
        String target,
        JiBDB db,
        String catchType) throws IOException, JiBDBException {
    {
        out.writeShort(start_pc); /* catchstart */
        out.writeShort(end_pc); /* catchend */
        out.writeShort(handler_pc); /* catchhandler */

        /* catch type: targets up to "32" (other than Widget) keep the
         * pool index, the rest write the class tag from the database */

        if (((target.compareTo("32") <= 0 && !target.equals("Widget"))))
        {
            out.writeShort(catch_type); /* catch type */
        } else {
            if (catchType.length() != 0) {
                out.writeShort(db.classTag(catchType));
            } else {
                out.writeShort(0);
            }
        }
        // Bytes written, the same as getLength.
        return 8;
    }
}

}
