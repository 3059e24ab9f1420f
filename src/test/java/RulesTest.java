/*
 * Checks the rules beneath reading one at a time, with the MIDlet running: PalmDoc decompression,
 * the TCR index and its state file, seeking in plain streams, state file names, the text codec,
 * key matching, scrolling of long names and the layout flags. Most tests call the file, codec and
 * helper classes directly; the last one opens books through the menus and measures pages on
 * screen. All tests share one card folder, so a name such as rule.tcr is overwritten from one use
 * to the next.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the jobs rest on, with the MIDlet running as MicroEmulator starts it. */
public class RulesTest {

    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
    }

    /**
     * Reads the whole file from offset 0 and insists that a single readBytes call returns all of
     * it.
     */
    static byte[] readAll(TMyFile file) {
        byte[] all = new byte[file.length];
        file.seek(0);
        assertEquals(all.length, file.readBytes(all, 0, all.length));
        return all;
    }

    @Test
    public void palmDocDecompressesLiteralRunsSpacePairsAndOverlappingReferences() throws Exception {
        ByteArrayOutputStream record = new ByteArrayOutputStream();
        // PalmDoc codes: 3 copies the next three bytes; 'x' and 'a' stand for themselves; 'h' ^
        // 0x80 gives a space then 'h'; 0x80 0x0A reaches back 1 byte for 5, repeating 'a' over
        // bytes it is still writing; 0x80 0x5B reaches back 11 for 6, giving "bcx ha".
        record.write(new byte[] {3, (byte) 0xE9, 'b', 'c', 'x', (byte) ('h' ^ 0x80), 'a', (byte) 0x80, (byte) 0x0A,
                (byte) 0x80, (byte) 0x5B}, 0, 11);
        String expected = "\u00e9bcx haaaaaabcx ha";
        ByteArrayOutputStream r0 = new ByteArrayOutputStream();
        // Record 0 header, big-endian: compression 2, the text length in bytes 4 to 7, one text
        // record, and a record size of 0x1000.
        r0.write(new byte[] {0, 2, 0, 0, 0, 0, 0, (byte) expected.length(), 0, 1, 0x10, 0, 0, 0, 0, 0}, 0, 16);
        Phone.put("rule.pdb", Books.database("TEXt", "REAd", new byte[][] {r0.toByteArray(), record.toByteArray()}));
        TMyFile file = TMyFile.open("rule.pdb");
        assertArrayEquals(expected.getBytes("ISO-8859-1"), readAll(file));
        file.close();
    }

    @Test
    public void tcrIndexIsSavedLoadedAndFindsEveryPosition() throws Exception {
        byte[] text = Books.text(700, "and so on");
        Phone.put("rule.tcr", Books.tcr(text, new String[] {"the ", "Line ", " over ", "and so on\r\n"}));
        TMyTcrFile file = (TMyTcrFile) TMyFile.open("rule.tcr");
        // A fresh TCR opens compressed; flush leaves it uncompressed, and a second flush must
        // change nothing.
        assertTrue(file.isCompressed());
        file.flush();
        assertFalse(file.isCompressed());
        file.flush();
        assertEquals(text.length, file.length);
        file.close();
        file = (TMyTcrFile) TMyFile.open("rule.tcr");
        assertFalse(file.isCompressed());
        // Offsets are visited out of order, going backwards too, reading across 4096 from 4095 and
        // up to the last 10 bytes.
        for (int at : new int[] {text.length - 10, 5000, 0, 4095, 33333, 12}) {
            byte[] part = new byte[10];
            file.seek(at);
            file.readBytes(part, 0, 10);
            assertEquals(new String(text, at, 10, "ISO-8859-1"), new String(part, "ISO-8859-1"));
        }
        file.close();
        // New content under the same name must open compressed again instead of taking the index
        // saved for the old book.
        Phone.put("rule.tcr", Books.tcr(Books.text(10, ""), new String[0]));
        file = (TMyTcrFile) TMyFile.open("rule.tcr");
        assertTrue(file.isCompressed());
        file.close();
    }

    @Test
    public void aStreamGoesBackByReopening() throws Exception {
        byte[] text = Books.text(500, "");
        Phone.put("rule.txt", text);
        TMyFile file = TMyFile.open("rule.txt");
        assertTrue(file instanceof TMyStreamFile);
        byte[] part = new byte[20];
        // Going from 15000 back to 100 and from 20000 back to 3 makes the stream go back by
        // reopening.
        for (int at : new int[] {15000, 100, 20000, 3}) {
            file.seek(at);
            file.readBytes(part, 0, 20);
            assertEquals(new String(text, at, 20, "ISO-8859-1"), new String(part, "ISO-8859-1"));
        }
        file.close();
        // a stream that tells nothing of its size and gives short reads, as a packed resource does
        file = new TMyStreamFile("packed", new TMyStreamFile.TStreamProvider() {
            public java.io.InputStream openStream() {
                return new java.io.ByteArrayInputStream(text) {
                    public int available() { return 0; }
                    public int read(byte[] b, int off, int len) { return super.read(b, off, Math.min(len, 1000)); }
                };
            }
            public void closeStream(java.io.InputStream is) {}
            public void release() {}
        }, false);
        assertEquals(text.length, file.length);
    }

    @Test
    public void stateFileNames() {
        // A resource name loses its prefix and folder and its dot becomes '_'; "a.b\c" keeps its
        // dot and backslash; a long name keeps only its last 28 characters, "
        // twenty_eight_characters.txt", before ".idx" is added.
        assertEquals("rmhelp_txt.idx", TMyFile.indexFileName("resource:res/rmhelp.txt"));
        assertEquals("a.b\\c.idx", TMyFile.indexFileName("a.b\\c"));
        assertEquals("name.idx", TMyFile.indexFileName("name"));
        assertEquals(" twenty_eight_characters_txt.idx", TMyFile.indexFileName("more than twenty_eight_characters.txt"));
    }

    @Test
    public void codecDecodesEncodesNormalizesAndUrlEncodes() throws Exception {
        byte[] bytes = "Cr\u00e8me \u20ac \u0161\u00ff\t.".getBytes("windows-1252");
        // Mode 0 decodes with the windows-1252 byte meanings and turns the tab into a space; mode
        // 1 drops accents and uppercases; the flag after the mode uppercases but keeps accents.
        assertEquals("Cr\u00e8me \u20ac \u0161\u00ff .", MIDlet1.codec.decode(0, false, (byte) 0, bytes, 0, bytes.length, false));
        assertEquals("CREME \u20ac SY .", MIDlet1.codec.decode(1, false, (byte) 0, bytes, 0, bytes.length, false));
        assertEquals("Cr\u00c8me \u20ac \u0160\u0178 .", MIDlet1.codec.decode(0, true, (byte) 0, bytes, 0, bytes.length, false));
        // The last flag reads bytes 8 to 10 (š, ÿ, tab) in reverse order, giving " ÿš".
        assertEquals(" \u00ff\u0161", MIDlet1.codec.decode(0, false, (byte) 0, bytes, 8, 3, true));
        byte[] latin2 = {(byte) 0xE8, (byte) 0xB9};
        assertEquals("c\u0161", MIDlet1.codec.decode(0, false, (byte) 2, latin2, 0, 2, false));
        assertEquals("CREME S", MIDlet1.codec.normalize("Cr\u00e8me \u0161"));
        // encode gives one char per byte: € becomes 0x80, and a character with no byte becomes a
        // space.
        assertEquals("\u0080 \u00e8  ", MIDlet1.codec.encode("\u20ac \u00e8 \u4e2d"));
        // urlEncode writes a space as '+', keeps '*', gives lowercase %xx for other bytes, such as
        // %e9 for é, and %20 for a character with no byte.
        assertEquals("a+b%25%e9%20%3f*", TCPMan.urlEncode("a b%\u00e9\u4e2d?*"));
    }

    @Test
    public void keysMatchWholeCodesAndGameActionsOfTheirMode() {
        // With the flag false, LEFT's code -3 also counts as UP, but not with it true; RIGHT's -4
        // counts as SELECT only with it true; digit keys match their whole codes, and an unknown
        // name matches nothing.
        assertTrue(Common.matchesKey("UP", -1, false));
        assertTrue(Common.matchesKey("UP", -3, false));
        assertFalse(Common.matchesKey("UP", -3, true));
        assertTrue(Common.matchesKey("SELECT", -4, true));
        assertFalse(Common.matchesKey("SELECT", -4, false));
        assertTrue(Common.matchesKey("SLIDESHOW1", 49, false));
        assertFalse(Common.matchesKey("SLIDESHOW1", 4, false));
        assertFalse(Common.matchesKey("NOSUCHKEY", 49, false));
    }

    @Test
    public void aLongNameScrollsUntilItsEndShows() {
        // -1 means the whole text fits within the width.
        assertEquals(-1, Common.fitPrefixLength("short", 5, 100));
        String name = "a rather long name that does not fit";
        // lineCount and tickCount act here as the scroll state of the name, so they are set before
        // each call and cleared at the end.
        Displayable1.lineCount = 0;
        Displayable1.tickCount = 0;
        // When the name is too wide, the result is the longest prefix within 60 pixels, and the
        // scroll position moves on by one.
        int fits = Common.fitPrefixLength(name, name.length(), 60);
        assertTrue(fits > 0 && fits < name.length());
        assertTrue(Displayable1.font.getStringWidth(name.substring(0, fits)) <= 60);
        assertTrue(Displayable1.font.getStringWidth(name.substring(0, fits + 1)) > 60);
        assertEquals(1, Displayable1.lineCount);
        // Once the scroll has reached the tail, the call resets it to 0, so the name starts again
        // from its beginning.
        Displayable1.lineCount = name.length() - 3;
        Displayable1.tickCount = 0;
        Common.fitPrefixLength(name.substring(name.length() - 3), name.length(), 60);
        assertEquals(0, Displayable1.lineCount);
        Displayable1.lineCount = 0;
    }

    /** Lay out page 1 again and give the position where it ends. */
    static int pageEnd() throws Exception {
        // Going to page 2 and back makes page 1 be laid out again with the flags as they now
        // stand.
        Phone.goTo(2);
        Phone.goTo(1);
        return Displayable1.lastPosition;
    }

    /** The rightmost ink of the first lines of the page, added up. */
    static int rightEdges() throws Exception {
        // Lines lie font height plus spacing apart; for each of the first five, columns are
        // scanned leftwards from 4 pixels inside the right edge, and the first column with ink is
        // added.
        int sum = 0, h = Phone.pages().font.height + Displayable1.lineSpacing;
        for (int line = 0; line < 5; line++)
            for (int x = Displayable1.screenWidth - 4; x > 0; x--)
                if (ink(x, 1 + line * h, h)) { sum += x; break; }
        return sum;
    }

    static boolean ink(int x, int y, int h) {
        // Black anywhere in the band except its last row counts as ink.
        for (int i = y; i < y + h - 1; i++)
            if ((Phone.screen().getRGB(x, i) & 0xFFFFFF) == 0) return true;
        return false;
    }

    @Test
    public void layoutFlagsChangeWhatAPageHolds() throws Exception {
        Phone.put("lines.txt", Books.repeat("ab\r\n", 500).getBytes());
        Phone.put("spaces.txt", Books.repeat("word                              ", 300).getBytes());
        Phone.put("sentences.txt", Books.repeat("Go. Run. Sit. ", 500).getBytes());
        Phone.put("hyphens.txt", Books.repeat("abcdefghij-\r", 500).getBytes());
        Phone.put("words.txt", Books.repeat("extraordinary telecommunication is a considerably unavoidable consideration. ", 60).getBytes());
        String[] books = {"lines.txt", "spaces.txt", "sentences.txt", "hyphens.txt", "words.txt"};
        int[] off = new int[5], on = new int[5];
        // Each book is built to be changed by one flag: all flags are cleared, the end of page 1
        // is taken, that one flag is set and the end is taken again.
        for (int i = 0; i < books.length; i++) {
            Phone.open(books[i]);
            Displayable1.mergeLines = Displayable1.collapseSpaces = Displayable1.joinHyphenated = false;
            Displayable1.hyphenate = Displayable1.sentenceBreaks = Displayable1.justify = false;
            off[i] = pageEnd();
            if (i == 0) Displayable1.mergeLines = true;
            if (i == 1) Displayable1.collapseSpaces = true;
            if (i == 2) Displayable1.sentenceBreaks = true;
            if (i == 3) Displayable1.joinHyphenated = true;
            if (i == 4) Displayable1.hyphenate = true;
            on[i] = pageEnd();
        }
        // Merging lines, collapsing spaces and joining hyphenated lines must more than double what
        // page 1 holds; sentence breaks must shrink it; hyphenating must add to it.
        assertTrue("merge lines", on[0] > 2 * off[0]);
        assertTrue("collapse spaces", on[1] > 2 * off[1]);
        assertTrue("sentence breaks", on[2] < off[2]);
        assertTrue("join hyphenated", on[3] > 2 * off[3]);
        assertTrue("hyphenate", on[4] > off[4]);

        // hyphenate is still on from the last book; with it off, justified lines must reach
        // further right than ragged ones.
        Displayable1.hyphenate = false;
        pageEnd();
        int ragged = rightEdges();
        Displayable1.justify = true;
        pageEnd();
        assertTrue("justify", rightEdges() > ragged);
    }
}
