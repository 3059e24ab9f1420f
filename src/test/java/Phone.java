import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Starts MIDlet1 in MicroEmulator (headless, in this JVM, with the memory card under a temporary
 * user.home) and presses keys on its canvas as a user would.
 */
public class Phone {
    // key codes of MicroEmulator's default device, as res/manifest.txt maps them
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    /**
     * STAR and POUND are the MIDP codes of the '*' and '#' keys, which equal their characters.
     */
    public static final int STAR = 42, POUND = 35;

    public static File home;
    public static File card;

    /** Make a new empty home with the card's root folder E:, once per JVM. */
    public static File card() throws Exception {
        // Only the first call makes a home, so every test class in this JVM shares one card.
        if (home == null) {
            home = Files.createTempDirectory("reader").toFile();
            System.setProperty("user.home", home.getPath());
            // Only drive roots c and e are made; the books folder is left to put or to the MIDlet.
            card = new File(home, ".microemulator/filesystem/e/books");
            new File(home, ".microemulator/filesystem/c").mkdirs();
            new File(home, ".microemulator/filesystem/e").mkdirs();
        }
        return card;
    }

    /** Put a file on the card, as a user copies a book there. */
    public static File put(String name, byte[] data) throws Exception {
        card().mkdirs();
        File f = new File(card, name);
        Files.write(f.toPath(), data);
        return f;
    }

    /** Start the MIDlet and wait until it shows a page. */
    public static void start() throws Exception {
        card();
        // With --usesystemclassloader the MIDlet runs on this JVM's classes, so tests read and set
        // its statics directly.
        org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "--impl",
                "org.microemu.cldc.file.FileSystem", "MIDlet1"});
        waitPage();
    }

    /** Wait until the worker is idle on a page (state 0) or in a menu (state 3). */
    public static void waitFor(int state) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            // State 0 counts only once a font is set, and the state must still hold 300 ms later,
            // so a passing one is not taken for the end.
            if (MIDlet1.screen != null && Displayable1.state == state && (state != 0 || Displayable1.font != null)) {
                Thread.sleep(300);
                if (Displayable1.state == state)
                    return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("state " + Displayable1.state + "/" + Displayable1.subState + " instead of " + state);
    }

    public static void waitPage() throws Exception {
        waitFor(0);
    }

    public static void waitMenu() throws Exception {
        waitFor(3);
    }

    /** Press a key, then give the worker time to act on it. */
    public static void press(int key) throws Exception {
        // The worker acts on the key later, so the sleep gives it time before the next check.
        MIDlet1.screen.keyPressed(key);
        Thread.sleep(700);
    }

    /** Move the menu cursor to an absolute row and choose it. */
    public static void choose(int row) throws Exception {
        waitMenu();
        // The absolute row is scrollOffset + cursorRow; each press moves one row toward it.
        while (Displayable1.scrollOffset + Displayable1.cursorRow != row)
            press(Displayable1.scrollOffset + Displayable1.cursorRow < row ? DOWN : UP);
        press(FIRE);
    }

    /** Answer the input form that is shown: fill its first field and press OK (or Cancel). */
    public static void form(String value, boolean ok) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        // State 21 is the form; if it does not come within 5 s the answer is sent anyway.
        while (Displayable1.state != 21 && System.currentTimeMillis() < end)
            Thread.sleep(20);
        if (value != null)
            Displayable1.inputField.setString(value);
        // Only the command type tells OK from Cancel; the label is empty.
        MIDlet1.screen.commandAction(new javax.microedition.lcdui.Command("", ok
                ? javax.microedition.lcdui.Command.OK : javax.microedition.lcdui.Command.CANCEL, 1), null);
        Thread.sleep(700);
    }

    /** Leave the menus back to the page. */
    public static void toPage() throws Exception {
        for (int i = 0; i < 5 && Displayable1.state == 3; i++)
            press(SOFT_RIGHT);
        waitPage();
    }

    /** Open the main menu from a page and choose a row of it. */
    public static void mainMenu(int row) throws Exception {
        toPage();
        press(FIRE);
        choose(row);
    }

    /** Open a book from the file browser. */
    public static void open(String name) throws Exception {
        mainMenu(0);
        waitMenu();
        choose(4 + java.util.Arrays.asList(Displayable1.lines).indexOf(name) - 4);
        waitPage();
    }

    /** Go to a page with the GOTO key. */
    public static void goTo(int page) throws Exception {
        waitPage();
        press(53);
        form(String.valueOf(page), true);
        waitPage();
    }

    /** Exit through the main menu and wait until the MIDlet has ended. */
    public static void exit() throws Exception {
        mainMenu(5);
        long end = System.currentTimeMillis() + 10000;
        while (MIDlet1.instance != null && System.currentTimeMillis() < end)
            Thread.sleep(50);
        Thread.sleep(500);
    }

    /** A private field of the screen (or, for a static one, of its class). */
    public static Object field(String name) throws Exception {
        java.lang.reflect.Field f = Displayable1.class.getDeclaredField(name);
        f.setAccessible(true);
        // For a static field Field.get ignores the instance, so one call serves both kinds.
        return f.get(MIDlet1.screen);
    }

    /** The page renderer of the screen. */
    public static TPageLoader pages() throws Exception {
        return (TPageLoader) field("pageLoader");
    }

    /** The current screen as a picture. */
    public static BufferedImage screen() {
        return (BufferedImage) ((J2SEMutableImage) Displayable1.backBuffer).getImage();
    }

    public static void shot(String name) throws Exception {
        ImageIO.write(screen(), "png", new File(System.getProperty("shots", "target"), name + ".png"));
    }
}
