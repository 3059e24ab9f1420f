/*
 * Drives the reader through its book list, paging, three book formats, saved state, delete,
 * maintenance and help, using books that start writes to the card before the phone starts. Tests
 * run in name order on one running reader, so each begins where the last one left off: t8, for
 * one, expects alpha.txt, which t7 deleted, to be gone. Displayable1's static fields show what the
 * reader displays and where it stands in the file.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BooksTest {
    static byte[] alpha, beta, gamma;
    static final String LONG = "a book with a name far too long for one row of the list.txt";

    @BeforeClass
    public static void start() throws Exception {
        alpha = Books.text(400, "");
        // The accented letters give the PalmDoc text bytes of 0x80 and up, which compress writes
        // as literal runs.
        beta = Books.text(300, "caf\u00e9 na\u00efve \u00bfqu\u00e9?");
        gamma = Books.text(500, "and the end");
        Phone.put("alpha.txt", alpha);
        Phone.put("beta.pdb", Books.palmDoc(beta, 2, 4096));
        // Every line starts with Line and holds the and quick brown fox, so much of the text
        // becomes word codes.
        Phone.put("gamma.tcr", Books.tcr(gamma, new String[] {"the ", "Line ", "quick brown fox "}));
        Phone.put("zeta.pdb", Books.database("BOOK", "MOBI", new byte[][] {new byte[16]}));
        Phone.put("omega.tcr", "not a TCR file at all".getBytes());
        // Read in the layout of palmDoc's header record: compression 1, text length 0x3000 =
        // 12288, record count 3, record size 0x1000 = 4096.
        byte[] head = {0, 1, 0, 0, 0, 0, 0x30, 0, 0, 3, 0x10, 0, 0, 0, 0, 0};
        Phone.put("zulu.pdb", Books.database("TEXt", "REAd", new byte[][] {head, Arrays.copyOf(alpha, 4096)}));
        // Sorts first, because a space is lower than l, and is too long to show whole in the list.
        Phone.put(LONG, alpha);
        Phone.put("stray_txt.idx", new byte[37]);
        Phone.start();
    }

    /**
     * Reads the open book's whole decoded text while holding the file's monitor and then restores
     * the position, so the reader goes on where it was.
     */
    static byte[] shownText() {
        TMyFile file = Displayable1.currentFile;
        byte[] all = new byte[file.length];
        synchronized (file) {
            int at = file.position();
            file.seek(0);
            file.readBytes(all, 0, all.length);
            file.seek(at);
        }
        return all;
    }

    @Test
    public void t1_browserListsTheBooksSortedAndOpensOne() throws Exception {
        Phone.mainMenu(0);
        Phone.waitMenu();
        String[] books = Arrays.copyOfRange(Displayable1.lines, 4, Displayable1.lines.length);
        assertEquals("alpha.txt", books[1]);
        assertEquals(Arrays.asList("alpha.txt", "beta.pdb", "gamma.tcr", "omega.tcr", "zeta.pdb"),
                Arrays.asList(books).subList(1, 6));
        assertTrue(books[0].startsWith("a book") && books[0].endsWith("\u0088"));
        assertEquals(4, Displayable1.cursorRow);
        // From row 4, four presses reach the top row and the fifth wraps to the last row; the
        // press down then wraps back to row 0.
        for (int i = 0; i < 5; i++)
            Phone.press(Phone.UP);
        assertEquals(Displayable1.lines.length - 1, Displayable1.scrollOffset + Displayable1.cursorRow);
        Phone.press(Phone.DOWN);
        assertEquals(0, Displayable1.scrollOffset + Displayable1.cursorRow);
        // Row 5 is alpha.txt; reopening the list puts the cursor back on the open book.
        Phone.choose(5);
        Phone.waitPage();
        assertEquals("alpha.txt", Displayable1.currentPath);
        Phone.mainMenu(0);
        Phone.waitMenu();
        assertEquals(5, Displayable1.scrollOffset + Displayable1.cursorRow);
        Phone.toPage();
    }

    @Test
    public void t2_pagesForwardAndBackMeetAtTheirBordersUpToEof() throws Exception {
        Phone.toPage();
        assertEquals(0, Displayable1.filePosition);
        // Each page down must start exactly where the last page ended, up to the text's length.
        int end = Displayable1.lastPosition, pages = 0;
        while (Displayable1.filePosition < alpha.length) {
            Phone.press(Phone.DOWN);
            Phone.waitPage();
            assertEquals("page " + pages, end, Displayable1.filePosition);
            assertTrue(Displayable1.lastPosition >= Displayable1.filePosition);
            end = Displayable1.lastPosition;
            pages++;
        }
        assertEquals(alpha.length, Displayable1.filePosition);
        Phone.shot("eof");
        // Paging up from the end, each page must end where the page after it started.
        for (int i = 0; i < 3; i++) {
            int start = Displayable1.filePosition;
            Phone.press(Phone.UP);
            Phone.waitPage();
            assertEquals(start, Displayable1.lastPosition);
            assertTrue(Displayable1.filePosition < start);
        }
        Phone.goTo(1);
        // Four keys sent straight to the screen with no wait between them must all take effect.
        for (int i = 0; i < 4; i++)
            MIDlet1.screen.keyPressed(Phone.DOWN);
        Phone.waitPage();
        assertTrue(Displayable1.filePosition > 128 * 4);
    }

    /**
     * The timeout stops a hang on zulu.pdb, whose header promises more text than it holds.
     */
    @Test(timeout = 60000)
    public void t3_palmDocShowsTheTextItWasMadeFrom() throws Exception {
        Phone.open("beta.pdb");
        assertTrue(Displayable1.currentFile instanceof TMyPalmDocFile);
        assertArrayEquals(beta, shownText());
        Phone.open("zeta.pdb");
        assertEquals("resource:res/badformat.txt", Displayable1.currentFile.name);
        Phone.open("zulu.pdb"); // its header counts three text records, and it holds one
        for (int i = 0; i < 7; i++)
            Phone.press(Phone.DOWN);
        assertTrue(Displayable1.filePosition < 4096);
        Phone.open("beta.pdb");
        assertArrayEquals(beta, shownText());
    }

    @Test
    public void t4_tcrBuildsItsIndexOnceAndShowsTheDecodedText() throws Exception {
        File index = new File(Phone.card(), "gamma_tcr.idy");
        Phone.open("gamma.tcr");
        assertTrue(Displayable1.currentFile instanceof TMyTcrFile);
        assertTrue(index.isFile());
        assertEquals(12 + 4 * ((new File(Phone.card(), "gamma.tcr").length() - 9 - 256 - 3 - 3 - 15 - 253) / 4096 + 1), index.length());
        assertArrayEquals(gamma, shownText());
        long built = index.lastModified();
        // The pause outlasts the one-second resolution some file systems give modification times,
        // so a rebuilt index would show a new time.
        Thread.sleep(1100);
        Phone.open("alpha.txt");
        Phone.open("gamma.tcr");
        assertEquals(built, index.lastModified());
        assertArrayEquals(gamma, shownText());
        Phone.open("omega.tcr");
        assertEquals("resource:res/badformat.txt", Displayable1.currentFile.name);
    }

    @Test
    public void t5_goToPageShowsItsPositionAndIgnoresNonNumbers() throws Exception {
        Phone.open("alpha.txt");
        Phone.goTo(3);
        assertEquals(256, Displayable1.filePosition);
        // 53 is the MIDP key code of the 5 key; it opens the go-to form, and an empty answer there
        // must leave the position at 256.
        Phone.press(53);
        Phone.form("", true);
        Phone.waitPage();
        assertEquals(256, Displayable1.filePosition);
    }

    @Test
    public void t6_theStateFileKeepsThePageOfEachBook() throws Exception {
        Phone.open("alpha.txt");
        Phone.goTo(20);
        int position = Displayable1.filePosition;
        Phone.open("beta.pdb");
        assertEquals(0, Displayable1.filePosition);
        Phone.open("alpha.txt");
        assertEquals(position, Displayable1.filePosition);
        // The state file is named after the book, with its dot turned into an underscore.
        assertTrue(new File(Phone.card(), "alpha_txt.idx").isFile());
    }

    @Test
    public void t7_deleteRemovesTheOpenBookAndItsState() throws Exception {
        Phone.open("alpha.txt");
        Phone.mainMenu(0);
        Phone.choose(5);
        Phone.waitPage();
        Phone.mainMenu(0);
        Phone.waitMenu();
        Phone.press(Phone.POUND);
        Phone.form(null, true);
        Phone.waitMenu();
        assertEquals(1, Displayable1.subState);
        assertFalse(new File(Phone.card(), "alpha.txt").exists());
        assertFalse(new File(Phone.card(), "alpha_txt.idx").exists());
        assertFalse(Arrays.asList(Displayable1.lines).contains("alpha.txt"));
        assertNull(Displayable1.currentFile);
    }

    @Test
    public void t8_maintenanceDeletesTheDataFilesAndKeepsTheBooks() throws Exception {
        // Row 0 starts maintenance; afterwards only the books and options.dat remain, so the stray
        // index and gamma's built index are gone as well.
        Phone.choose(0);
        Phone.form(null, true);
        Phone.waitMenu();
        assertEquals(Arrays.asList(LONG, "beta.pdb", "gamma.tcr", "omega.tcr", "options.dat", "zeta.pdb",
                "zulu.pdb"), Arrays.asList(sorted(Phone.card().list())));
        assertEquals(58, java.nio.file.Files.readAllBytes(new File(Phone.card(), "options.dat").toPath())[0]);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitMenu();
    }

    @Test
    public void t9_helpOpensAsABook() throws Exception {
        Phone.choose(3);
        Phone.waitPage();
        assertEquals("resource:res/rmhelp.txt", Displayable1.currentPath);
        assertTrue(new String(shownText(), "ISO-8859-1").startsWith("HELP"));
    }

    /**
     * File.list gives no fixed order.
     */
    static String[] sorted(String[] names) {
        Arrays.sort(names);
        return names;
    }
}
