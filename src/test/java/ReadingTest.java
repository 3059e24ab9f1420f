/*
 * Runs one copy of the reader on a generated plain text book with two spellings of an accented
 * phrase spliced in, and checks search, bookmarks, the statistics screen, options, colours, the
 * slideshow, the timers and the reading back of options after a restart. All tests share the
 * running MIDlet, its open book and the files on the card, and each starts from the screen the
 * previous one left, so they must run in name order. By that order t8 runs before t9, whose idle
 * timeout ends the MIDlet.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ReadingTest {
    static byte[] book;
    static String text;

    @BeforeClass
    public static void start() throws Exception {
        book = Books.text(600, "");
        // Decoding as ISO-8859-1 gives one char per byte, so indexes in text are byte offsets in
        // the file, which is what filePosition is compared with below.
        text = new String(book, "ISO-8859-1");
        int at = text.indexOf("Line 300:");
        // Both phrases are exactly 10 bytes in ISO-8859-1 and overwrite bytes rather than insert
        // them, so every other offset stays the same; the second differs from the first in letter
        // case, to test case-blind search.
        System.arraycopy("Caf\u00e9 Cr\u00e8me".getBytes("ISO-8859-1"), 0, book, at + 10, 10);
        System.arraycopy("caf\u00c9 cr\u00e8me".getBytes("ISO-8859-1"), 0, book, at + 3000, 10);
        // Rebuilt so that indexOf below finds the spliced phrases.
        text = new String(book, "ISO-8859-1");
        Phone.put("book.txt", book);
        Phone.start();
        Phone.open("book.txt");
    }

    /**
     * Opens the page menu, takes its row 1 as the search entry, fills the form with the phrase and
     * waits for the page the search lands on.
     */
    static void search(String phrase) throws Exception {
        Phone.press(Phone.SOFT_RIGHT);
        Phone.choose(1);
        Phone.form(phrase, true);
        Phone.waitPage();
    }

    @Test
    public void t1_searchFindsEachHitIgnoringCaseAndAccents() throws Exception {
        // STAR opens the search form straight from the page; the query has no accents and other
        // letter case, yet must land on the first byte of the first phrase.
        Phone.press(Phone.STAR);
        Phone.form("cafe CREME", true);
        Phone.waitPage();
        int first = text.indexOf("Caf\u00e9 Cr\u00e8me");
        assertEquals(first, Displayable1.filePosition);
        // A second STAR with no form repeats the last query and moves on to the next hit.
        Phone.press(Phone.STAR);
        Phone.waitPage();
        assertEquals(text.indexOf("caf\u00c9 cr\u00e8me"), Displayable1.filePosition);
        Phone.goTo(2);
        search("no such words");
        // A search that finds nothing, and one with an empty phrase, both leave the position at
        // 128, where goTo(2) put it.
        assertEquals(128, Displayable1.filePosition);
        search("");
        assertEquals(128, Displayable1.filePosition);
    }

    @Test
    public void t2_bookmarksStoreAndJumpAndAreKeptInTheStateFile() throws Exception {
        Phone.goTo(10);
        int mark = Displayable1.filePosition;
        // Row 3 of the page menu stores the current position as a bookmark.
        Phone.press(Phone.SOFT_RIGHT);
        Phone.choose(3);
        Phone.waitPage();
        Phone.goTo(40);
        Phone.goTo(2);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitMenu();
        // Once stored, the bookmark row reads with a trailing star.
        assertEquals("Bookmark 2*", Displayable1.lines[3]);
        // Three DOWNs from the top put the cursor on row 3, and SOFT_RIGHT there must bring back
        // the stored position.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitPage();
        assertEquals(mark, Displayable1.filePosition);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitMenu();
        // Seven rows down is a row that takes the reader back to the second search hit found in
        // t1.
        for (int i = 0; i < 7; i++)
            Phone.press(Phone.DOWN);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitPage();
        assertEquals(text.indexOf("caf\u00c9 cr\u00e8me"), Displayable1.filePosition);
        byte[] state = Files.readAllBytes(new File(Phone.card(), "book_txt.idx").toPath());
        // The bookmark is kept in the state file as three little-endian bytes from offset 14: a
        // mark of 0x012345 would be stored as 45 23 01.
        assertEquals(mark, (state[14] & 255) | (state[15] & 255) << 8 | (state[16] & 255) << 16);
    }

    @Test
    public void t3_statisticsShowsUntilAKeyIsPressed() throws Exception {
        // Key 48 ('0') shows the statistics screen, state 12; after a shot is saved, any key, here
        // DOWN, goes back to the page.
        Phone.press(48);
        assertEquals(12, Displayable1.state);
        Phone.shot("statistics");
        Phone.press(Phone.DOWN);
        Phone.waitPage();
    }

    static byte[] options() throws Exception {
        return Files.readAllBytes(new File(Phone.card(), "options.dat").toPath());
    }

    @Test
    public void t4_optionsChangeThePagesAndAreSaved() throws Exception {
        Phone.goTo(1);
        int end = Displayable1.lastPosition;
        // Options row 1 then row 2 turns line merging off; the choice must reach byte 15 of
        // options.dat at once, and page 1 must then end earlier than the end taken above.
        Phone.mainMenu(1);
        Phone.choose(1);
        Phone.choose(2);
        Phone.toPage();
        assertFalse(Displayable1.mergeLines);
        assertEquals(0, options()[15]);
        assertTrue(Displayable1.lastPosition < end);
        Phone.mainMenu(1);
        Phone.choose(0);
        // Row 3 + 4 of the first options submenu picks a PNG font; byte 6 of options.dat and the
        // renderer's font class must both follow.
        Phone.choose(3 + 4);
        Phone.toPage();
        assertEquals(0, options()[6]);
        assertTrue(Phone.pages().font instanceof TMyPngFont);
        Phone.mainMenu(1);
        // Row 3, then row 2, sets encoding 2 both on the font and in byte 4 of options.dat.
        Phone.choose(3);
        Phone.choose(2);
        Phone.toPage();
        assertEquals(2, Phone.pages().font.encoding);
        assertEquals(2, options()[4]);
    }

    @Test
    public void t5_invertingAndColoursFollowTheFont() throws Exception {
        Phone.mainMenu(1);
        // Rows 2 and 4 turn inverted colours on, which gives the font a background colour of 0.
        Phone.choose(2);
        Phone.choose(4);
        Phone.toPage();
        assertTrue(Displayable1.invertColors);
        assertEquals(0, Phone.pages().font.backColor);
        Phone.mainMenu(1);
        Phone.choose(0);
        // Picking the font at row 3 + 5 turns inversion off before the page is shown again and
        // leaves the renderer's font not valid.
        Phone.choose(3 + 5);
        assertFalse(Displayable1.invertColors);
        Phone.toPage();
        assertFalse(Phone.pages().font.valid);
        Phone.mainMenu(1);
        Phone.choose(2);
        Phone.choose(4);
        // With that font, asking for inversion passes through state 18 and back to the menu, with
        // inversion still off and the cursor kept on row 4.
        assertEquals(18, Displayable1.state);
        Phone.waitMenu();
        assertFalse(Displayable1.invertColors);
        assertEquals(4, Displayable1.cursorRow);
        byte color = Displayable1.bgColorIndex;
        // Row 5 likewise passes through state 20 and leaves the background colour index as it was.
        Phone.choose(5);
        assertEquals(20, Displayable1.state);
        Phone.waitMenu();
        assertEquals(color, Displayable1.bgColorIndex);
        Phone.toPage();
    }

    @Test
    public void t6_slideshowTurnsPagesUntilItsKeyStopsIt() throws Exception {
        ((int[]) Phone.field("slideshowDelays"))[0] = 100;
        Phone.goTo(1);
        // Key 49 ('1') starts slideshow slot 1, and pressing it again stops it.
        Phone.press(49);
        assertEquals(1, Displayable1.slideshowSlot);
        Thread.sleep(4000);
        assertTrue(Displayable1.filePosition > 2 * 128);
        long deadline = (Long) Phone.field("slideshowDeadline");
        // Key 54 ('6') must push the next page turn back by exactly 3000 ms.
        Phone.press(54);
        assertEquals(deadline + 3000, (long) (Long) Phone.field("slideshowDeadline"));
        Phone.press(49);
        assertEquals(0, Displayable1.slideshowSlot);
        Phone.waitPage();
        int position = Displayable1.filePosition;
        Thread.sleep(2500);
        assertEquals(position, Displayable1.filePosition);
        // Key 50 followed by FIRE must not leave a slideshow running, and pausing and resuming the
        // MIDlet must not start one either.
        Phone.press(50);
        Phone.press(Phone.FIRE);
        assertEquals(0, Displayable1.slideshowSlot);
        Phone.toPage();
        MIDlet1.instance.pauseApp();
        MIDlet1.instance.startApp();
        Phone.waitPage();
        assertEquals(0, Displayable1.slideshowSlot);
    }

    /** Is a two-line message box drawn in the middle of the screen? */
    static boolean popup() {
        // The box is centred, so for a screen 176 wide and a box 160 wide x is 8; h covers two
        // text lines plus 5 pixels, and every pixel of the box's left column must be black.
        int x = (Displayable1.screenWidth - Common.boxWidth) / 2;
        int h = 5 + 2 * Displayable1.font.height;
        int y = (Displayable1.screenHeight - h) / 2;
        for (int i = y; i < y + h - 1; i++)
            if ((Phone.screen().getRGB(x, i) & 0xFFFFFF) != 0) return false;
        return true;
    }

    @Test
    public void t9_timersWarnPingDimTheBacklightAndCloseWhenIdle() throws Exception {
        Phone.press(Phone.DOWN);
        Phone.waitPage();
        assertFalse(popup());
        long now = System.currentTimeMillis();
        // Backdating the last ping by one second past its interval makes the timer fire within the
        // second slept; lastPing must then move on by exactly one interval, not to the current
        // time.
        Displayable1.lastPing = now - Displayable1.pingMinutes * 60000L - 1000;
        long ping = Displayable1.lastPing;
        Thread.sleep(1000);
        assertTrue(popup());
        assertEquals(ping + Displayable1.pingMinutes * 60000L, Displayable1.lastPing);
        Phone.press(Phone.DOWN);
        Phone.waitPage();

        // Past the backlight timeout the light goes to 0 with no message box, and the next key
        // restores it to 100.
        Displayable1.lastActivity = System.currentTimeMillis() - Displayable1.backlightMinutes * 60000L - 1000;
        Thread.sleep(1000);
        assertEquals(0, com.nokia.mid.ui.DeviceControl.lights[0]);
        assertFalse(popup());
        Phone.press(Phone.DOWN);
        assertEquals(100, com.nokia.mid.ui.DeviceControl.lights[0]);
        Phone.waitPage();

        // Past the idle timeout a warning box shows first; ten more seconds of idleness must end
        // the MIDlet.
        Displayable1.lastActivity = System.currentTimeMillis() - Displayable1.idleMinutes * 60000L - 1000;
        Thread.sleep(1000);
        assertTrue(popup());
        Displayable1.lastActivity -= 10000;
        for (int i = 0; i < 100 && MIDlet1.instance != null; i++)
            Thread.sleep(100);
        assertNull(MIDlet1.instance);
    }

    @Test
    public void t8_optionsOutOfRangeAreReadBackAsDefaults() throws Exception {
        Phone.exit();
        byte[] options = options();
        // Each byte set here is out of range for its option and must come back as the values
        // asserted after the restart.
        options[1] = 99;
        options[3] = 9;
        options[4] = 7;
        options[6] = 77;
        // This byte is 13 from the end: in a 40-byte file it is index 27.
        int delays = options.length - 1 - 12;
        options[delays] = 5;
        Files.write(new File(Phone.card(), "options.dat").toPath(), options);
        // Set before the restart so that reading the options must reset it rather than keep the
        // old static value.
        Displayable1.invertColors = true;
        Phone.start();
        assertEquals(10, Displayable1.idleMinutes);
        assertEquals(0, Displayable1.lineSpacing);
        assertEquals(Common.lastCustomFont, Phone.pages().font.hash);
        assertFalse(Displayable1.invertColors);
        assertEquals(100, ((int[]) Phone.field("slideshowDelays"))[0]);
        // The restart must also reopen the book that was open at exit.
        assertEquals("book.txt", Displayable1.currentPath);
    }
}
