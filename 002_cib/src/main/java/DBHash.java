/*
 * Accumulates bytes one at a time into a CRC32 checksum and renders the result as text.
 */
import java.util.zip.CRC32;

class DBHash {

    public DBHash() {
    }

    // CRC32 value as upper-case hex, zero padded to 8 digits
    public String getHash() {
        String result = "";
        // For example, a value of 0x1a2b becomes "1a2b", is padded to "00001a2b", then returned as
        // "00001A2B".
        long value = HashValue.getValue();

        result = result + Long.toHexString(value);
        while (result.length() < 8)
            result = "0" + result;

        return result.toUpperCase();
    }

    public void hashByte(byte newData) {
        HashValue.update(newData);
    }

    CRC32 HashValue = new CRC32();
}
