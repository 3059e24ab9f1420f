/*
 * Builds book files in memory for the tests. text supplies numbered lines; palmDoc cuts them into
 * records, compresses each with compress when asked and passes them to database, which writes the
 * header, the record list and the data; tcr writes a glyph table and then one code per byte or
 * word. All multi-byte numbers are big-endian.
 */
import java.io.ByteArrayOutputStream;

/** Makes books in the formats the reader opens. */
public class Books {

    public static String repeat(String s, int n) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) sb.append(s);
        return sb.toString();
    }

    /** A text of numbered lines. */
    public static byte[] text(int lines, String extra) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < lines; i++)
            sb.append("Line ").append(i).append(": the quick brown fox jumps over the lazy dog ").append(extra).append("\r\n");
        // ISO-8859-1 makes each character up to U+00FF exactly one byte, so accented letters
        // become bytes of 0x80 and up.
        return sb.toString().getBytes("ISO-8859-1");
    }

    /**
     * write keeps only the low eight bits, so each shift emits one byte, most significant first;
     * be16 does the same with two bytes.
     */
    private static void be32(ByteArrayOutputStream o, int v) {
        o.write(v >> 24); o.write(v >> 16); o.write(v >> 8); o.write(v);
    }

    private static void be16(ByteArrayOutputStream o, int v) {
        o.write(v >> 8); o.write(v);
    }

    /** PalmDoc compression of one record: back-references, space pairs and literal runs. */
    public static byte[] compress(byte[] in) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        int i = 0;
        while (i < in.length) {
            int best = 0, dist = 0;
            // Distances stop at 2047, the most that 11 bits hold, and never reach before the
            // record's start; a match may overlap the bytes it copies and is capped at 10 bytes.
            for (int d = 1; d <= 2047 && d <= i; d++) {
                int n = 0;
                while (n < 10 && i + n < in.length && in[i + n - d] == in[i + n]) n++;
                if (n > best) { best = n; dist = d; }
            }
            int c = in[i] & 255;
            if (best >= 3) {
                // Bits 10 at the top mark a back-reference, followed by the distance and then the
                // length minus 3: 4 bytes at distance 5 give 0x8000 | 0x28 | 1 = 0x8029.
                int code = 0x8000 | dist << 3 | (best - 3);
                o.write(code >> 8); o.write(code);
                i += best;
            } else if (c == ' ' && i + 1 < in.length && (in[i + 1] & 255) >= 0x40 && (in[i + 1] & 255) < 0x80) {
                o.write(in[i + 1] ^ 0x80);
                i += 2;
            } else if (c >= 0x09 && c < 0x80) {
                o.write(c);
                i++;
            } else {
                // Bytes that can't stand alone go out as a count of 1 to 8 and then themselves;
                // the byte at i always qualifies here, so the count is never zero.
                int n = 0;
                while (n < 8 && i + n < in.length && ((in[i + n] & 255) >= 0x80 || (in[i + n] & 255) < 0x09)) n++;
                o.write(n);
                o.write(in, i, n);
                i += n;
            }
        }
        return o.toByteArray();
    }

    /** A PalmDoc (TEXt/REAd) database of the text, compression 2 (or 1: none). */
    public static byte[] palmDoc(byte[] text, int compression, int chunk) {
        // Rounds up: 10000 bytes in chunks of 4096 make three text records after the header
        // record.
        int count = (text.length + chunk - 1) / chunk;
        byte[][] records = new byte[count + 1][];
        ByteArrayOutputStream r0 = new ByteArrayOutputStream();
        be16(r0, compression); be16(r0, 0); be32(r0, text.length); be16(r0, count); be16(r0, chunk); be32(r0, 0);
        records[0] = r0.toByteArray();
        for (int i = 0; i < count; i++) {
            byte[] part = java.util.Arrays.copyOfRange(text, i * chunk, Math.min(text.length, (i + 1) * chunk));
            records[i + 1] = compression == 2 ? compress(part) : part;
        }
        return database("TEXt", "REAd", records);
    }

    public static byte[] database(String type, String creator, byte[][] records) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        byte[] name = new byte[32];
        o.write(name, 0, 32);
        for (int i = 0; i < 28; i++) o.write(0);
        o.write(type.getBytes(), 0, 4);
        o.write(creator.getBytes(), 0, 4);
        be32(o, 0); be32(o, 0);
        be16(o, records.length);
        // 78 header bytes, 8 bytes per record entry and 2 gap bytes come before the data: with two
        // records, the first record starts at 96.
        int offset = 78 + 8 * records.length + 2;
        for (byte[] record : records) {
            be32(o, offset); be32(o, 0);
            offset += record.length;
        }
        be16(o, 0);
        for (byte[] record : records) o.write(record, 0, record.length);
        return o.toByteArray();
    }

    /** A TCR book: the glyph table maps most bytes to themselves and a few to whole words. */
    public static byte[] tcr(byte[] text, String[] words) throws Exception {
        byte[][] glyphs = new byte[256][];
        boolean[] used = new boolean[256];
        for (byte b : text) used[b & 255] = true;
        int next = 0;
        byte[][] wordBytes = new byte[words.length][];
        int[] wordCode = new int[words.length];
        for (int i = 0; i < 256; i++) if (used[i]) glyphs[i] = new byte[] {(byte) i};
        // Each word takes the lowest byte value the text never uses, so a word code can't be
        // mistaken for a literal byte.
        for (int w = 0; w < words.length; w++) {
            while (used[next]) next++;
            used[next] = true;
            wordBytes[w] = words[w].getBytes("ISO-8859-1");
            glyphs[next] = wordBytes[w];
            wordCode[w] = next;
        }
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        o.write("!!8-Bit!!".getBytes("ISO-8859-1"));
        for (int i = 0; i < 256; i++) {
            o.write(glyphs[i] == null ? 0 : glyphs[i].length);
            if (glyphs[i] != null) o.write(glyphs[i]);
        }
        // At each position the first word in array order that matches is written and skipped
        // whole; otherwise the byte stands for itself.
        for (int i = 0; i < text.length; ) {
            int code = text[i] & 255, n = 1;
            for (int w = 0; w < words.length; w++)
                if (i + wordBytes[w].length <= text.length && java.util.Arrays.equals(wordBytes[w],
                        java.util.Arrays.copyOfRange(text, i, i + wordBytes[w].length))) {
                    code = wordCode[w]; n = wordBytes[w].length;
                    break;
                }
            o.write(code);
            i += n;
        }
        return o.toByteArray();
    }
}
