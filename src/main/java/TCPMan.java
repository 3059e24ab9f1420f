import java.io.DataInputStream;

//******************************************************************************************
/**
* Character set conversion and url encoding helpers.
*/
public class TCPMan {

    /**
     * Two rows of 128 chars, one entry per byte value 128..255. decode picks the row by cp; encode
     * and urlEncode search row 0; normalize swaps a row 0 match for the same index in row 1.
     */
    private static char tableCp1252[][] = new char[2][128]; // code table for various cp1252 types

    /**
     * Four minimal tables, picked by minTable values 1 to 4; upperCaseTable applies when min is true.
     */
    public static byte[][] tables = new byte[4][128];// helper arrays for minimalist charsets
    public static byte[] upperCaseTable = new byte[128];

    //******************************************************************************************
    /**
    * Create the helper arrays for character conversion.
    * @throws java.lang.Exception an I/O exception occured
    */
    TCPMan() throws Exception {

        // read in pre-made maps for various characters sets

        DataInputStream is = new DataInputStream(Common.openResource("res/cp.bin"));

        // File layout: two tables of 128 16-bit chars (256 bytes each), then four 128-byte tables,
        // then one 128-byte table.
        byte bytes[] = new byte[256];
        for (int y = 0; y < 2; y++) {
            is.readFully(bytes, 0, bytes.length);
            int index = 0;
            for (int x = 0; x < 128; x++) {
                // Little-endian pairs, e.g. bytes 0x20, 0x01 give char 0x0120.
                tableCp1252[y][x] = (char) ((bytes[index] & 255) + ((bytes[index + 1] & 255) << 8));
                index += 2;
            }
        }

        // helper arrays for minimalist charsets
        for (int i = 0; i < 4; i++)
            is.readFully(tables[i], 0, 128);
        is.readFully(upperCaseTable, 0, 128);

        is.close();
    }

    //------------------------------------------------------------------------------------------
    /**
    * Convert a byte array to a string, handling Cp1252 character sets
    *
    * @param cp  code table for this chunk of bytes, zero based; nonzero also uppercases letters
    * @param min true to map bytes of 128 and above through the second minimal table
    * @param minTable  which minimal table is in use? 0 for none
    * @param bytes bytes to decode
    * @param offset index of the first byte to decode
    * @param len how many bytes to decode?
    * @param reverse reverse the decoded string on return?
    * @return the decoded string
    */

    public String decode(int cp, boolean min, byte minTable, byte[] bytes, int offset, int len, boolean reverse) {

        StringBuffer sb = new StringBuffer(len);
        int count = 0;
        int absLen = offset + len;

        // use the minimal charset table?

        byte[] minT = null;
        // minTable 0 means no minimal table.
        if (minTable > 0)
            minT = tables[minTable - 1];

        char[] table = tableCp1252[cp];

        // Stops only at exactly offset + len, so len must be zero or more and the range must lie
        // within bytes.
        for (int i = offset; i != absLen; i++) {
            int n = (bytes[i] & 255);

            // Order matters: the minimal table applies first, upperCaseTable maps its result, and only
            // what is still 128 or more goes through the cp row.
            if (minTable > 0 && n >= 128)
                n = (minT[n - 128] & 255);

            if (min && n >= 128)
                n = (upperCaseTable[n - 128] & 255);                

            if (n <= 127) {
                // Control characters and space all become a plain space.
                if (n <= 32)
                    n = 32;
                else if (cp != 0) { // handle uppercase
                    // Nonzero cp uppercases ASCII letters, e.g. 'a' (97) becomes 'A' (65).
                    if (n >= 97 && n <= 122)
                        n -= 32;
                }
                sb.append((char) n);
            }
            else {
                sb.append(table[n - 128]);
            }
            count++;
        }
        if (reverse)
            sb.reverse();
        return sb.toString();
    }
        
    //******************************************************************************************
    /**
    * Normalize a string to Western characters
    *
    * @param s string to normalize
    * @return normalized string
    */
    public String normalize(String s) {

        StringBuffer s1 = new StringBuffer(s.toUpperCase());
        int len = s.length();
        for (int i = 0; i < len; i++) {
            char c = s1.charAt(i);
            // Only chars above 128 are looked up; 128 itself is kept.
            if (c <= 128)
                continue;
            // The search goes on after a match and compares with the original char, so the last
            // matching index wins.
            for (int j = 0; j < 128; j++)
                if (c == tableCp1252[0][j])
                    s1.setCharAt(i, tableCp1252[1][j]);
        }
        return s1.toString();
    }

    //******************************************************************************************
    /**
    * Encode a string to Cp1252
    *
    * @param s string to encode
    * @return Cp1252-encoded string
    */
    public String encode(String s) {

        int len = s.length();
        StringBuffer sb = new StringBuffer(len);
        for (int i = 0; i < len; i++) {
            char c = s.charAt(i);
            if (c < 128) {
                sb.append(c);
                continue;
            }
            boolean done = false;
            for (int j = 0; j < 128 && !done; j++)
                if (tableCp1252[0][j] == c) {
                    // A char at row 0 index j becomes j + 128; a char in no slot becomes a space.
                    sb.append((char) (j + 128));
                    done = true;
                }

            if (!done)
                sb.append(" ");

        }
        return sb.toString();
    }

    //******************************************************************************************
    private static String safeChars = "*$!@._',()'-"; // which characters are url safe?

    /**
    * Convert a string to a urlencoded string -hex entries for non-ascii values also
    *
    * @param s  string to encode
    * @return urlencoded string
    */
    public static String urlEncode(String s) {
        int len = s.length();
        StringBuffer sb = new StringBuffer(len);

        for (int i = 0; i < len; i++) {
            char c = s.charAt(i);
            // Letters, digits and safeChars pass as is, space becomes '+', '%' becomes "%25", and
            // everything else becomes '%' plus hex.
            if (c >= 65 && c <= 90 || c >= 97 && c <= 122 || c >= 48 && c <= 57 ||
                    safeChars.indexOf(c) >= 0)
                sb.append(c);
            else if (c == 32)
                sb.append('+');
            else if (c == 37)
                sb.append("%25");
            else {
                sb.append('%');
                int c2 = c;
                // Non-ASCII maps through row 0 to a byte value 128..255, or to 32 ("%20") if
                // absent, e.g. row 0 index 5 gives "%85".
                if (c2 >= 128) {
                    boolean done = false;
                    for (int j = 0; j < 128; j++)
                        if (tableCp1252[0][j] == c2) {
                            c2 = j + 128;
                            done = true;
                            break;
                        }

                    if (!done)
                        c2 = 32;
                }
                // Every value here is below 256, so padding makes exactly two hex digits, e.g. tab
                // (9) gives "%09".
                if (c2 < 16)
                    sb.append('0');
                sb.append(Integer.toHexString(c2));
            }
        }
        return sb.toString();
    }

}
