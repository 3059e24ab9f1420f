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

    static byte[] readAll(TMyFile file) {
        byte[] all = new byte[file.length];
        file.seek(0);
        assertEquals(all.length, file.readBytes(all, 0, all.length));
        return all;
    }

    @Test
    public void palmDocDecompressesLiteralRunsSpacePairsAndOverlappingReferences() throws Exception {
        ByteArrayOutputStream record = new ByteArrayOutputStream();
        record.write(new byte[] {3, (byte) 0xE9, 'b', 'c', 'x', (byte) ('h' ^ 0x80), 'a', (byte) 0x80, (byte) 0x0A,
                (byte) 0x80, (byte) 0x5B}, 0, 11);
        String expected = "\u00e9bcx haaaaaabcx ha";
        ByteArrayOutputStream r0 = new ByteArrayOutputStream();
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
        assertTrue(file.isCompressed());
        file.flush();
        assertFalse(file.isCompressed());
        assertEquals(text.length, file.length);
        file.close();
        file = (TMyTcrFile) TMyFile.open("rule.tcr");
        assertFalse(file.isCompressed());
        for (int at : new int[] {text.length - 10, 5000, 0, 4095, 33333, 12}) {
            byte[] part = new byte[10];
            file.seek(at);
            file.readBytes(part, 0, 10);
            assertEquals(new String(text, at, 10, "ISO-8859-1"), new String(part, "ISO-8859-1"));
        }
        file.close();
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
        for (int at : new int[] {15000, 100, 20000, 3}) {
            file.seek(at);
            file.readBytes(part, 0, 20);
            assertEquals(new String(text, at, 20, "ISO-8859-1"), new String(part, "ISO-8859-1"));
        }
        file.close();
    }

    @Test
    public void stateFileNames() {
        assertEquals("rmhelp_txt.idx", TMyFile.indexFileName("resource:res/rmhelp.txt"));
        assertEquals("a.b\\c.idx", TMyFile.indexFileName("a.b\\c"));
        assertEquals("name.idx", TMyFile.indexFileName("name"));
        assertEquals(" twenty_eight_characters_txt.idx", TMyFile.indexFileName("more than twenty_eight_characters.txt"));
    }

    @Test
    public void codecDecodesEncodesNormalizesAndUrlEncodes() throws Exception {
        byte[] bytes = "Cr\u00e8me \u0080 \u009a\u00ff\t.".getBytes("windows-1252");
        assertEquals("Cr\u00e8me \u20ac \u0161\u00ff .", MIDlet1.codec.decode(0, false, (byte) 0, bytes, 0, bytes.length, false));
        assertEquals("CREME \u20ac SY .", MIDlet1.codec.decode(1, false, (byte) 0, bytes, 0, bytes.length, false));
        assertEquals("Cr\u00c8me \u20ac \u0160\u0178 .", MIDlet1.codec.decode(0, true, (byte) 0, bytes, 0, bytes.length, false));
        assertEquals(" \u00ff\u0161", MIDlet1.codec.decode(0, false, (byte) 0, bytes, 8, 3, true));
        byte[] latin2 = {(byte) 0xE8, (byte) 0xB9};
        assertEquals("c\u0161", MIDlet1.codec.decode(0, false, (byte) 2, latin2, 0, 2, false));
        assertEquals("CREME S", MIDlet1.codec.normalize("Cr\u00e8me \u0161"));
        assertEquals("\u0080 \u00e8  ", MIDlet1.codec.encode("\u20ac \u00e8 \u4e2d"));
        assertEquals("a+b%%%e9%20%3f*", TCPMan.urlEncode("a b%\u00e9\u4e2d?*"));
    }

    @Test
    public void keysMatchWholeCodesAndGameActionsOfTheirMode() {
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
        assertEquals(-1, Common.fitPrefixLength("short", 5, 100));
        String name = "a rather long name that does not fit";
        Displayable1.lineCount = 0;
        Displayable1.tickCount = 0;
        int fits = Common.fitPrefixLength(name, name.length(), 60);
        assertTrue(fits > 0 && fits < name.length());
        assertTrue(Displayable1.font.getStringWidth(name.substring(0, fits)) <= 60);
        assertTrue(Displayable1.font.getStringWidth(name.substring(0, fits + 1)) > 60);
        assertEquals(1, Displayable1.lineCount);
        Displayable1.lineCount = name.length() - 3;
        Displayable1.tickCount = 0;
        Common.fitPrefixLength(name.substring(name.length() - 3), name.length(), 60);
        assertEquals(0, Displayable1.lineCount);
        Displayable1.lineCount = 0;
    }
}
