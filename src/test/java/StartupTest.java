/*
 * Starts the MIDlet with no book chosen and checks that it shows the built-in text and that the
 * main menu, its submenus and every options submenu open with the expected number of non-blank
 * rows and a visible cursor, saving a shot of each. Then it opens a book, turns two pages, exits
 * and starts again, checking that the book and the position come back from the card. The two tests
 * run in name order, and the second starts in the menu the first ended in.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartupTest {

    /** Is the menu cursor drawn: is the row under it inverted? */
    private static boolean cursorShown() {
        int h = Displayable1.font.height;
        // Rows start below a title line at 7 + h and lie h + 1 apart, so with h = 12, row 2 is at
        // y = 45.
        int y = 7 + h + (h + 1) * Displayable1.cursorRow;
        int black = 0;
        for (int x = 5; x < Displayable1.contentWidth - 4; x++)
            if ((Phone.screen().getRGB(x, y) & 0xFFFFFF) == 0) black++;
        // The row counts as inverted when more than half of the scanned pixels are black.
        return black > (Displayable1.contentWidth - 9) / 2;
    }

    private static void assertMenu(int subState, int rows) throws Exception {
        Phone.waitMenu();
        assertEquals(subState, Displayable1.subState);
        assertEquals(rows, Displayable1.lines.length);
        for (String line : Displayable1.lines)
            assertTrue(line.trim().length() > 0);
        assertTrue("cursor shown", cursorShown());
    }

    @Test
    public void t1_firstStartShowsNoFileTextAndEveryMenuOpens() throws Exception {
        Phone.start();
        assertEquals("resource:res/nofile.txt", Displayable1.currentPath);
        assertTrue(Phone.card().isDirectory());
        Phone.shot("start");

        Phone.press(Phone.FIRE);
        assertMenu(0, 6);
        Phone.choose(0);
        assertMenu(1, 4);
        Phone.press(Phone.SOFT_RIGHT);
        assertMenu(0, 6);
        Phone.choose(1);
        assertMenu(2, 9);
        // Each pair is an options row and the submenu state it opens, with the row count expected
        // there; the font list has 4 rows plus one per font.
        int[][] submenus = {{0, 4}, {1, 5}, {2, 6}, {3, 7}, {4, 8}};
        int[] rows = {4 + Common.fontCount, 8, 8, 5, 4};
        for (int i = 0; i < submenus.length; i++) {
            Phone.choose(submenus[i][0]);
            assertMenu(submenus[i][1], rows[i]);
            Phone.shot("menu" + submenus[i][1]);
            Phone.press(Phone.SOFT_RIGHT);
            assertMenu(2, 9);
        }
        Phone.press(Phone.SOFT_RIGHT);
        Phone.choose(2);
        assertMenu(3, 9);
    }

    @Test
    public void t2_exitSavesOptionsAndTheNextStartReopensTheBookAtItsPage() throws Exception {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < 300; i++)
            text.append("Line ").append(i).append(" of a short book.\r\n");
        Phone.put("short.txt", text.toString().getBytes("ISO-8859-1"));
        // Two SOFT_RIGHTs leave the menu that t1 ended in.
        Phone.press(Phone.SOFT_RIGHT);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.open("short.txt");
        Phone.press(Phone.DOWN);
        Phone.waitPage();
        Phone.press(Phone.DOWN);
        Phone.waitPage();
        int position = Displayable1.filePosition;
        assertTrue(position > 0);

        Phone.exit();
        assertNull(MIDlet1.instance);
        byte[] options = Files.readAllBytes(new File(Phone.card(), "options.dat").toPath());
        assertEquals(58, options[0]);

        // Clearing these statics makes the restart prove that book and position are read back from
        // the card rather than kept in memory.
        Displayable1.currentPath = "";
        Displayable1.filePosition = 0;
        Phone.start();
        assertEquals("short.txt", Displayable1.currentPath);
        assertEquals(position, Displayable1.filePosition);
    }
}
