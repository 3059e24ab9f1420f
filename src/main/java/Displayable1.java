/*
 * Runs a full-screen text reader on one canvas. Key handlers on the UI thread only record a
 * pending action code and wake a worker thread. The worker's run loop acts on the numeric state
 * and subState to start up, load files, turn pages, show menus, search, download and delete. Pages
 * are rendered by a TPageLoader into slot images, which are copied into the shared back buffer
 * that paint draws. Menus are drawn over a framed copy of a page slot. Form input comes back
 * through commandAction to handleFormResult, which sets a state for the worker. Options are kept
 * in options.dat, and each file has its own record of position and bookmarks; both are written and
 * read field by field in a fixed order.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

/**
 * The constructor shows the splash and starts the worker. From then on most fields are written
 * both by the key and command callbacks and by the worker. stateLock, backBuffer and stateFile are
 * the objects used as monitors between them.
 */
public class Displayable1 extends FullCanvas implements CommandListener, Runnable {

    // index of the exit item in the "other" menu
    private byte lastRow;
    /**
     * One-byte glyph codes passed to font.drawBytes for the menu scroll arrows. scrollDownGlyph
     * also labels one row of the other-options menu through Common.decodeText.
     */
    public final static byte[] scrollUpGlyph = { (byte) 0x86 };
    public final static byte[] scrollDownGlyph = { (byte) 0x87 };
    /**
     * The width of markOn is reserved when long file names are cropped, and its code is appended
     * to the cropped name. It also labels the hyphenation row of the other-options menu.
     */
    private final static byte[] markOn = { (byte) 0x88 };
    private final static byte[] markOff = { (byte) 0x89 };

    // time the splash screen was shown, 0 once it is gone
    private long imageTime;

    /**
     * Menu and status bar font, created in start-up state 4 from a resource chosen by screen
     * width. Its height sets the row spacing, button positions and visibleRows of every menu.
     */
    public static TMyFont font;

    // current file details
    public static TMyFile currentFile = null;
    /**
     * Open record of the current file, holding its position, furthest position, code page and
     * bookmarks. storeState, saveState and loadState each synchronize on it before seeking.
     */
    private TMyFile stateFile = null;
    /**
     * Path of the file being opened or shown. State 6 replaces it with resource:res/nofile.txt
     * when neither a resource nor a stored file exists under it, and saveOptions persists it.
     */
    public static String currentPath = "";
    // first and last position of the shown page
    public static int filePosition, lastPosition;
    // furthest position reached
    private int maxPosition;

    // saved bookmarks
    private int bookmarks[] = new int[5];

    // display
    public static int screenWidth;
    public static int screenHeight;

    /**
     * Off-screen image that paint copies to the screen. Every writer and paint synchronize on it,
     * so paint never copies a frame that is still being drawn.
     */
    public static Image backBuffer;
    public static Graphics backGraphics;
    public static DirectGraphics directGraphics;

    // page image used as menu background
    private Image pageImage;
    private Graphics pageGraphics;
    /**
     * Created in start-up state 4, so it is null until the worker has run that state; shutdown
     * checks for null before using it.
     */
    private TPageLoader pageLoader = null;

    // handling user action
    private byte pendingAction = 0;
    /**
     * Acceleration counter for held navigation keys. markKeyTime raises it for presses less than
     * 500 ms apart and resets it otherwise. The page-change code turns it into a step of
     * ((repeatCount + 2) / 3) * 128 positions.
     */
    private int repeatCount = 0;
    /**
     * Holds the time of the last navigation press plus 500 ms, which is the deadline for the next
     * press to count as a repeat.
     */
    private long lastKeyTime = System.currentTimeMillis();
    /**
     * Set by markKeyTime on the key thread, and read and cleared by updateNavigation on the
     * worker. A press while a page is loading therefore restarts the load in the new direction.
     */
    private boolean keyPending;

    /**
     * True after a page was shown. Cleared while scanning with a repeated key, so the plain
     * loading popup at the end of a page-change pass is skipped for those steps.
     */
    private boolean needsRedraw = true;

    // main thread management
    private boolean stopRequested = false;
    /**
     * Monitor for state changes that race between the key thread and the worker: stopping or
     * aborting a search, queuing a file load, and queuing a download.
     */
    private Integer stateLock = new Integer(0);
    /**
     * Worker state number; the values are listed above run. subState is the step within a state,
     * or the menu id while state is 3.
     */
    public static int state;
    public static int subState;
    /**
     * Cursor row within the visible window of the menu. The selected item is lines[scrollOffset +
     * cursorRow], and every menu handler switches on that sum.
     */
    public static int cursorRow;
    public static int scrollOffset;
    /**
     * Last progress value drawn by the download and search states. A new progress bar is drawn
     * only when TPageLoader.progress differs from it.
     */
    private int lastProgress;

    // menu items currently shown
    public static String[] lines;
    /**
     * Menu rows that fit on screen, computed in state 4 as (screenHeight - 11 - font.height) /
     * (font.height + 1). For a 128-pixel screen and an 8-pixel font that is 109 / 9 = 12.
     */
    public static int visibleRows;

    // set if changes were made that need the pages rebuilt
    private boolean menuDirty;
    /**
     * Absolute index of the exit row of the font menu, fontCount + 3, because font names start at
     * row 3 after two toggles and a separator.
     */
    private int fontMenuEnd;

    // various job variables
    private boolean rootMenu;
    private boolean inSubmenu;
    /**
     * Address for the next download, with a '!' suffix built in handleFormResult. downloadName is
     * the stored file that state 7 deletes first and then writes.
     */
    private String downloadUrl;
    private String downloadName;
    /**
     * Form choices copied when the download file name is confirmed. When deleteOld is set, state 7
     * also removes search.txt before the download starts.
     */
    private boolean saveBinary;
    private boolean deleteOld;
    /**
     * Current search phrase, cleared whenever state 6 loads a file. searchPosition holds the last
     * hit and is moved one past it before a repeated search, so the same hit is not found again.
     */
    private String searchText;
    private int searchPosition;

    public static long lastActivity = System.currentTimeMillis();

    /**
     * Start of the current page change. The time spent rendering is later added to
     * slideshowDeadline, so rendering does not shorten the slideshow wait.
     */
    private long pageStartTime;
    public static long lastPing = System.currentTimeMillis();

    // status
    private long messageUntil = 0;
    /**
     * Absolute time at which the slideshow turns the page, or 0 when none runs. It is moved by
     * setSlideshow, updateSlideshowTimer, the DELAYPAGE key and the rendering-time adjustment.
     */
    private long slideshowDeadline = 0;

    /**
     * When the status bar next needs drawing in page state 0. drawStatusBar sets it 950 ms ahead,
     * so the clock and the slideshow bar refresh about once a second.
     */
    private long statusUntil = System.currentTimeMillis();

    /**
     * Active slideshow speed from 1 to 3, used as slideshowDelays[slideshowSlot - 1], or 0 for
     * none. The run loop clears it in any state other than 0, 1, 10 and 11.
     */
    public static int slideshowSlot = 0;

    // persistent options
    public static byte idleMinutes;
    public static byte pingMinutes;
    /**
     * Extra line spacing. The view menu cycles it through -2 to 3, and loadOptions resets a stored
     * value outside that range to 0.
     */
    static byte lineSpacing;
    static boolean collapseSpaces;

    // internal rendering parameters
    private static byte textStyle;
    /**
     * Text code page from 0 to 3, one per row of the menu built by showColorMenu. It is stored
     * both in options.dat and in each file's record, and loadState takes the file's value.
     */
    private static byte codePage;

    /**
     * Font identifier. It is matched against Common.fontTypes and pageLoader.font.hash;
     * checkPriority accepts only values 5 to 8 for colour changes.
     */
    private static int fontIndex;

    public static byte backlightMinutes;

    // persistent rendering parameters
    static boolean topPadding;
    static boolean justify;
    static boolean mergeLines;
    static boolean showScrollbar;
    static boolean joinHyphenated;
    /**
     * 0 hides the status bar, 1 draws it at the top of the page, and 2 draws it at the bottom,
     * statusBarHeight pixels above the edge.
     */
    static byte statusBarMode;
    static boolean invertColors;
    static boolean hyphenate;
    static boolean sentenceBreaks;
    static boolean leftPadding;
    static boolean upperCase;

    /**
     * Per-speed slideshow delay. It is multiplied by TPageLoader.linesPerPage to get the wait in
     * milliseconds. The slideshow menu cycles each entry from 100 to 2000 in steps of 100, and
     * loadOptions raises stored values below 100 to 100.
     */
    private static int[] slideshowDelays = new int[3];

    /**
     * Indexes into Common.palette that wrap at 16 in the other-options menu. prepareFont swaps
     * which one is used as which colour when invertColors is set.
     */
    static byte bgColorIndex;
    static byte fgColorIndex;

    /**
     * Fields of the form currently shown. handleFormResult reads and clears inputField and
     * optionsChoice, and inputKind chooses which of its cases handles the result.
     */
    public static TextField inputField;
    public static TextField secondField;
    public static byte inputKind;
    public static ChoiceGroup optionsChoice;

    /**
     * Reset to 0 whenever the file browser is built and whenever its cursor moves.
     */
    public static int lineCount = 0;
    public static long tickCount = 0;

    // file history current file name
    private String currentName = "";

    private Thread worker = null;

    // exit requested
    private static boolean exitAfterPaint = false;

    // fatal error alert shown
    private boolean alertPending = false;

    // if file was actually loaded
    private boolean fileLoaded = false;

    /**
     * True for screens at least 128 pixels wide. It selects the larger box sizes, status bar, menu
     * font, button width and status character spacing.
     */
    private boolean wideScreen;

    /**
     * Width of the framed page area left of the buttons: screenWidth - 45 on wide screens and
     * screenWidth - 38 otherwise. buttonWidth is then 39 or 32.
     */
    public static int contentWidth;
    public static int buttonWidth;
    public static int statusBarHeight;

    // event timer
    private TEvent eventTimer = new TEvent();

    // this is first run
    private boolean firstRun;

    // initialize internal parameters
    public Displayable1() {
        // Any exception during set-up goes to showFatalError, which shows an alert and moves the
        // worker to state 14.
        try {
            // initialize draws the splash and starts the worker; only after it returns does this
            // canvas become the current display.
            initialize();
            Display.getDisplay(MIDlet1.instance).setCurrent(this);
        } catch (Exception e) {
            showFatalError(e.toString() + e.getMessage());
        }
    }

    /**
     * Copies a rendered page into the back buffer at the given point under the back buffer lock.
     * It then asks for a repaint of just that rectangle, outside the lock.
     */
    private void drawPageImage(int targetX, int targetY, Image pageImage) {
        synchronized (backBuffer) {
            backGraphics.setClip(0, 0, screenWidth, screenHeight);
            backGraphics.drawImage(pageImage, targetX, targetY, Graphics.LEFT
                    | Graphics.TOP);
        }
        Common.repaintRegion(targetX, targetY, pageImage.getWidth(), pageImage.getHeight());
    }

    // initialize application data
    private void initialize() throws Exception {
        // Common.phase is included in the fatal error alert, so it records how far start-up got
        // before a failure.
        Common.phase = 1;
        // On the first run Common.firstRunSetup runs here, and state 4 later forces fontIndex to 5
        // and an empty path.
        firstRun = TMyMMCFile.isFirstRun();
        if (firstRun) {
            Common.firstRunSetup();
        }
        Common.collectGarbage();

        // check for resolution
        screenWidth = getWidth();
        screenHeight = getHeight();
        // A width of 128 or more selects the wide layout used for box sizes, fonts, the status bar
        // and button sizes.
        wideScreen = (screenWidth >= 128);

        // allocate back buffer
        backBuffer = Image.createImage(screenWidth, screenHeight);
        backGraphics = backBuffer.getGraphics();
        directGraphics = DirectUtils.getDirectGraphics(backGraphics);

        // splash screen
        int imageShiftX, imageShiftY, messageShiftX, nameShiftX, mediaShiftY;
        // Two fixed splash layouts, chosen by whether the screen is at least 80 pixels high. Every
        // offset is relative to the screen centre, e.g. the first image goes to (width / 2 - 34,
        // height / 2 - 22) on taller screens.
        if (screenHeight >= 80) {
            imageShiftX = -34;
            imageShiftY = -22;
            messageShiftX = -34;
            nameShiftX = 21;
            mediaShiftY = -22;
        } else {
            imageShiftX = -33;
            imageShiftY = -24;
            messageShiftX = -31;
            nameShiftX = 22;
            mediaShiftY = -21;
        }
        Image headerImage = Common.loadImage("resource:res/middle.png");
        backGraphics.drawImage(headerImage, screenWidth / 2 + imageShiftX,
                screenHeight / 2 + imageShiftY, Graphics.LEFT | Graphics.TOP);
        Image messageImage = Common.loadImage("resource:res/readmaniac.png");
        backGraphics.drawImage(messageImage, screenWidth / 2 - 39, screenHeight
                / 2 + messageShiftX, Graphics.LEFT | Graphics.TOP);
        Image mediaImage = Common.loadImage("resource:res/version.png");
        backGraphics.drawImage(mediaImage, screenWidth / 2 + nameShiftX,
                screenHeight / 2 + mediaShiftY, Graphics.LEFT | Graphics.TOP);
        // repaint followed by serviceRepaints shows the splash at once, before the slower set-up
        // below runs.
        repaint();
        serviceRepaints();
        // Starts the splash period; state 6 keeps the splash for at least 2000 ms from this time
        // once the first file has loaded, then sets imageTime to 0.
        imageTime = System.currentTimeMillis();

        Common.collectGarbage();
        MIDlet1.codec = new TCPMan();

        // Box sizes for Common and the status bar height depend on the screen width: 96x12 and 8
        // on wide screens, 80x11 and 7 otherwise.
        if (wideScreen) {
            Common.boxWidth = 96;
            Common.boxHeight = 12;
            statusBarHeight = 8;
        } else {
            Common.boxWidth = 80;
            Common.boxHeight = 11;
            statusBarHeight = 7;
        }

        // start slave thread
        state = 4;
        // state was set to 4 just above, so the worker's first pass through run performs the
        // start-up work.
        eventTimer.signal();
        // The UI thread gets maximum priority and the worker normal priority, so key events are
        // favoured over page rendering.
        Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
        worker = new Thread(this);
        worker.start();
        worker.setPriority(Thread.NORM_PRIORITY);
    }

    /**
     * Returns the flag as shown in a menu. When the character of Common.strings[118] at rowCount
     * is 'n', the shown value is the opposite; for example, flag true with 'n' at that index gives
     * false.
     */
    private boolean flagText(boolean flag, int rowCount) {
        return flag ^ (Common.strings[118].charAt(rowCount) == 'n');
    }

    // save position of the current file
    private void storeState() {
        // Only the position part of the record is rewritten, once for every page shown. The
        // offsets used here must match the layout written by saveState.
        if (stateFile == null)
            return;

        synchronized (stateFile) {

            try {
                // Seeks past the magic byte and writes filePosition. maxPosition is written only
                // when it is exceeded, and that write lands at offset 5 because it directly
                // follows the four-byte position. Write failures are swallowed.
                stateFile.seek(1);
                // file position
                stateFile.writeInt(filePosition);
                // max file position
                if (filePosition > maxPosition)
                    stateFile.writeInt(maxPosition = filePosition);

            } catch (Exception e) {
            }
        }
    }

    /**
     * Routes form and screen commands by type only. EXIT quits, OK and CANCEL both end up in
     * handleFormResult with a commit flag, and ITEM passes the command's label to
     * Common.setUrlFields.
     */
    public void commandAction(Command arg0, Displayable arg1) {
        // user requested to close the midlet
        if (arg0.getCommandType() == Command.EXIT)
            MIDlet1.quit();
        else
        // input confirmed
        if (arg0.getCommandType() == Command.OK)
            handleFormResult(true);
        else
        // input canceled
        if (arg0.getCommandType() == Command.CANCEL)
            handleFormResult(false);
        else
        // special menu
        if (arg0.getCommandType() == Command.ITEM)
            Common.setUrlFields(arg0.getLabel());
    }

    // key repeats are ignored
    protected void keyRepeated(int arg0) {
    }

    // mark keypress time for acceleration
    private void markKeyTime() {
        // keyPending tells the worker, through updateNavigation, that a direction key arrived
        // while a page was loading.
        keyPending = true;
        long time = System.currentTimeMillis();
        // Presses within 500 ms of the previous one grow repeatCount by 1 + repeatCount / 5,
        // giving 0, 1, 2, 3, 4, 5, 7, 9, 11, 14 for a held key. A later press resets it to 0.
        if (time > lastKeyTime)
            repeatCount = 0;
        else
            repeatCount += 1 + repeatCount / 5;
        // The stored time is pushed 500 ms ahead, so the next press compares against the deadline
        // rather than against the press time.
        lastKeyTime = time + 500L;
    }

    /**
     * Switches the slideshow to speed slot 1 to 3, or stops it when the same slot is chosen again.
     * When switching between running speeds, the time already waited carries over in proportion.
     */
    private final void setSlideshow(int slideshow) {
        // Choosing the running speed again stops the slideshow.
        if (slideshowSlot == slideshow) {
            slideshowSlot = 0;
            slideshowDeadline = 0;
            // Without a status bar the stop is announced in a popup, and messageUntil makes state
            // 0 redraw the page one second later to remove it.
            if (statusBarMode == 0) {
                Common.showPopup(Common.strings[28]);
                messageUntil = System.currentTimeMillis() + 1000;
            }
        } else {
            // ratio is the part of the new total delay counted as already used. It is 0 when no
            // slideshow was running, so the full delay applies.
            long ratio;
            if (slideshowSlot == 0)
                ratio = 0;
            else {
                ratio = slideshowDeadline - System.currentTimeMillis();
                if (ratio < 0)
                    ratio = 0;
                // Example with linesPerPage 10: switching from speed 1 (1200, so 12000 ms) to
                // speed 2 (900, so 9000 ms) with 6000 ms left gives ratio = 9000 - 6000 * 9000 /
                // 12000 = 4500. The new deadline is then 4500 ms away, keeping the same half-way
                // point.
                long newValue = slideshowDelays[slideshow - 1] * TPageLoader.linesPerPage;
                // The part of the new delay already used, in proportion to the time gone on the
                // old one.
                ratio = newValue - ratio * newValue
                        / (slideshowDelays[slideshowSlot - 1] * TPageLoader.linesPerPage);
                if (ratio < 0)
                    ratio = 0;
            }
            slideshowSlot = slideshow;
            slideshowDeadline = System.currentTimeMillis()
                    + slideshowDelays[slideshow - 1] * TPageLoader.linesPerPage - ratio;
            // Without a status bar the new speed is shown in a popup, and the deadline gets one
            // extra second to cover the popup.
            if (statusBarMode == 0) {
                Common.showPopup(Common.strings[29] + slideshow);
                slideshowDeadline += 1000;
            }
        }
    }

    // some keys need fast response
    protected void keyPressed(int keyCode) {
        // update activity for backlight
        lastActivity = System.currentTimeMillis();

        // Every key press counts as activity and turns the lights on when backlightMinutes is
        // non-zero.
        Common.setLights(backlightMinutes > 0);

        // True while a menu is shown (state 3). Only the four navigation keys pass it to
        // Common.matchesKey; the rest pass false.
        boolean pageModeBeforeKeys = (state == 3);

        // UP and DOWN record a direction and update the acceleration counter. The other keys only
        // set a pendingAction code for the worker: 3 select, 4 cancel, 5 statistics, 7 go to, 8
        // menu special action.
        if (Common.matchesKey("UP", keyCode, pageModeBeforeKeys)) {
            pendingAction = 1;
            markKeyTime();
        } else if (Common.matchesKey("DOWN", keyCode, pageModeBeforeKeys)) {
            pendingAction = 2;
            markKeyTime();
        } else if (Common.matchesKey("CANCEL", keyCode, pageModeBeforeKeys))
            pendingAction = 4;
        else if (Common.matchesKey("SELECT", keyCode, pageModeBeforeKeys))
            pendingAction = 3;
        else if (Common.matchesKey("STATISTICS", keyCode, false))
            pendingAction = 5;
        else if (Common.matchesKey("GOTO", keyCode, false))
            pendingAction = 7;
        // menu-specific action
        else if (Common.matchesKey("SPECIALACTION", keyCode, false)
                && state == 3)
            pendingAction = 8;
        // slideshow
        else if (Common.matchesKey("SLIDESHOW1", keyCode, false))
            setSlideshow(1);
        else if (Common.matchesKey("SLIDESHOW2", keyCode, false))
            setSlideshow(2);
        else if (Common.matchesKey("SLIDESHOW3", keyCode, false))
            setSlideshow(3);
        // search
        else if (Common.matchesKey("SEARCH", keyCode, false)) {
            // a running search is stopped by the same key
            synchronized (stateLock) {
                // Only a search in progress (state 13, subState 1) is stopped. After it is
                // stopped, state is 0 and the phrase is cleared, so the check below shows the
                // search form again.
                if (state == 13 && subState == 1) {
                    pageLoader.stopAndWait();
                    state = 0;
                    searchText = "";
                }
            }
            // only from page view
            if (state == 0) {
                // if we don't have the key yet, show the form
                if (searchText.equals("")) {
                    // With no phrase yet, the bookmark menu is drawn as background and the search
                    // form is shown; its result comes back to handleFormResult as inputKind 4.
                    menuDirty = false;
                    showBookmarkMenu(true);
                    pendingAction = 0;
                    Common.showInputForm(Common.strings[56], TextField.URL, searchText,
                            (byte) 4);
                } else {
                    // search the next occurrence
                    state = 13;
                    // State 13 with subState 0 makes the worker show the searching popup and then
                    // poll pageLoader until it is idle.
                    subState = 0;
                    eventTimer.signal();
                    // Moving one past the last hit makes a repeated key find the next occurrence
                    // instead of the same one.
                    if (searchPosition > 0)
                        searchPosition++;
                    pageLoader.startSearch(searchText, searchPosition);
                }
            }
        } else if (Common.matchesKey("DELAYPAGE", keyCode, false)) {
            // delay page by additional 3 seconds
            slideshowDeadline += 3000;
        }
        // speed up rendering
        eventTimer.signal();
    }

    /**
     * Asks pageLoader.releaseSlot for the slot of filePosition and uses that slot's image and
     * graphics as the canvas for the menu background.
     */
    private void loadPage() {
        int pageIndex = pageLoader.releaseSlot(filePosition);
        pageImage = pageLoader.pageImages[pageIndex];
        pageGraphics = pageLoader.pageGraphics[pageIndex];
    }

    /**
     * Draws the decorated menu background into the page slot image: a line pattern, a white framed
     * panel with a shadow, and two button boxes. drawMenuFrame then copies this image to the back
     * buffer.
     */
    private void drawFrame() {
        // A pending message timeout is dropped, because the menu replaces the page it would have
        // redrawn.
        messageUntil = 0;
        loadPage();
        // render background
        pageGraphics.setClip(0, 0, screenWidth, screenHeight);
        Common.clearWithColor(pageImage, pageGraphics, 0);

        // draw background pattern
        pageGraphics.setGrayScale(0xff);
        for (int d = 0; d < screenHeight + 10; d += 10)
            for (int c = -10; c < screenWidth; c += 2)
                pageGraphics.drawLine(c, d, c + 10, d + 10);

        // White panel inside the frame, then black border lines. The extra lines to the right and
        // at the bottom corner draw the shadow and the cut corner.
        pageGraphics.setGrayScale(0xff);
        pageGraphics.fillRect(2, 4, contentWidth - 2, screenHeight - 6);
        pageGraphics.fillRect(2, 2, contentWidth - 2 - 1, 2);
        pageGraphics.setGrayScale(0);
        // draw frame and shadows
        pageGraphics.drawLine(2, 2, contentWidth - 2, 2);
        pageGraphics.drawLine(2, 2, 2, screenHeight - 2 - 1);
        pageGraphics.drawLine(2, screenHeight - 2 - 1, contentWidth - 2
                - 3, screenHeight - 2 - 1);
        pageGraphics.drawLine(contentWidth - 2, 2, contentWidth - 2,
                screenHeight - 6);
        pageGraphics.drawLine(2 + 1, screenHeight - 2, contentWidth - 2,
                screenHeight - 2);
        pageGraphics.drawLine(contentWidth - 2 - 4, screenHeight - 2,
                contentWidth - 2, screenHeight - 2 - 4);
        pageGraphics.drawLine(contentWidth - 2 - 5, screenHeight - 2,
                contentWidth - 2 - 1, screenHeight - 2 - 4);

        pageGraphics.drawLine(contentWidth - 2 + 1, 4, contentWidth - 2 + 3, 4);
        pageGraphics.drawLine(contentWidth - 2 + 1, 4 + 1, contentWidth - 2 + 3,
                4 + 1);
        pageGraphics.drawLine(contentWidth - 2 + 2, 4, contentWidth - 2 + 2,
                screenHeight - 5);
        pageGraphics.drawLine(contentWidth - 2 + 3, 4, contentWidth - 2 + 3,
                screenHeight - 5);
        pageGraphics.drawLine(contentWidth - 2, screenHeight - 2,
                contentWidth - 2 + 3, screenHeight - 5);
        pageGraphics.drawLine(contentWidth - 2 - 1, screenHeight - 2,
                contentWidth - 2 + 2, screenHeight - 5);
        pageGraphics.drawLine(contentWidth - 2 - 2, screenHeight - 2,
                contentWidth - 2 + 1, screenHeight - 5);

        // option buttons location
        Common.drawIndicatorBox(pageGraphics, screenHeight - 15 - (font.height) * 2);
        Common.drawIndicatorBox(pageGraphics, screenHeight - 9 - (font.height));
    }

    /**
     * Copies the prepared frame from pageImage into the back buffer, then adds the two button
     * labels and the inverted title. It relies on pageImage having been drawn by drawFrame for an
     * earlier menu.
     */
    private void drawMenuFrame(String title, String leftButton,
            String rightButton) {
        synchronized (backBuffer) {
            backGraphics.setClip(0, 0, screenWidth, screenHeight);
            backGraphics.drawImage(pageImage, 0, 0, Graphics.LEFT
                    | Graphics.TOP);

            // draw option buttons
            int buttonY = screenHeight - 15 - (font.height) * 2;
            int buttonY2 = screenHeight - 9 - (font.height);
            // Labels are centred in the button column. For example, with screenWidth 128,
            // buttonWidth 39 and a 20-pixel label, x = 128 - 2 - 19 - 10 = 97.
            font.drawString(backGraphics, screenWidth - 2 - buttonWidth / 2
                    - font.getStringWidth(leftButton) / 2, buttonY + 2,
                    leftButton);
            font.drawString(backGraphics, screenWidth - 2 - buttonWidth / 2
                    - font.getStringWidth(rightButton) / 2, buttonY2 + 2,
                    rightButton);

            // draw menu title
            font.drawString(backGraphics, 4, 4, title);
            // invert the title
            Common.invertRegion(3, 3, contentWidth - 5, font.height + 2,
                    backGraphics, directGraphics);
        }
    }

    // draw the menu items
    private void renderMenu() {
        // Redraws every visible row of lines from scrollOffset, plus the scroll arrows, then
        // places the cursor and repaints the whole screen.
        synchronized (backBuffer) {
            int c = 0;
            backGraphics.setClip(0, 0, screenWidth, screenHeight);
            // clear background
            backGraphics.setGrayScale(0xff);
            // Clears the list area below the title, and two one-pixel rows above the bottom border
            // that start one pixel further in on the right.
            backGraphics.fillRect(4, 4 + 8, contentWidth - 3 - 4, screenHeight - 13
                    - 4 - 1 + 1);
            backGraphics.fillRect(4, screenHeight - 2 - 1 - 2, contentWidth
                    - 4 - 4, 1);
            backGraphics.fillRect(4, screenHeight - 2 - 1 - 1, contentWidth
                    - 5 - 4, 1);
            // render options list one by one
            while (true) {
                // Row c is drawn at y = 8 + font.height + c * (font.height + 1). Drawing stops at
                // visibleRows or at the end of lines, whichever comes first.
                if (c >= visibleRows)
                    break;
                if (c + scrollOffset >= lines.length)
                    break;
                font.drawString(backGraphics, 4 + 2, 4 + 4 + font.height + c
                        * (font.height + 1), lines[c + scrollOffset]);
                c++;
            }
            // draw scroll arrows
            if (scrollOffset > 0)
                font.drawBytes(backGraphics, contentWidth - 1 - 9, 4 + 4
                        + (font.height), scrollUpGlyph, 0, 1, false);
            // The down arrow sits on the last visible row and appears only while items remain
            // below the window.
            if (scrollOffset + visibleRows < lines.length)
                font.drawBytes(backGraphics, contentWidth - 1 - 9, 4 + 4
                        + (font.height) + (font.height + 1) * (visibleRows - 1), scrollDownGlyph,
                        0, 1, false);
        }
        // Common.toggleCursor is called once after the rows are drawn; moveCursor calls it before
        // and after changing cursorRow.
        Common.toggleCursor();
        Common.repaintScreen();
    }

    // move the menu cursor
    private void moveCursor(int step) {
        // Callers move the cursor by one row. The repaint region spans three rows starting one
        // above the new row, so it covers the old row whether it was above or below.
        Common.toggleCursor();
        cursorRow = step;
        Common.toggleCursor();
        Common.repaintRegion(4, 7 + font.height + (font.height + 1)
                * (cursorRow - 1), contentWidth - 2 - 5, (font.height + 1) * 3);
    }

    /**
     * Installs a menu: stops the page loader, enters state 3, and selects the requested absolute
     * row. Rows past the window are reached by scrolling rather than by moving the cursor.
     */
    private void setMenu(int subState, String[] items, int cursorRow) {
        // The page loader is stopped and awaited before the state changes to the menu.
        pageLoader.stopAndWait();
        state = 3;
        Displayable1.subState = subState;
        lines = items;
        // default row
        Displayable1.cursorRow = cursorRow;
        scrollOffset = 0;
        // if selected row is out of visible area, shift
        while (Displayable1.cursorRow >= visibleRows) {
            Displayable1.cursorRow--;
            scrollOffset++;
        }
    }

    // show main menu
    private void showMainMenu(int menuOffset) {
        // The main menu is the one menu reached from the page that draws a fresh frame; the
        // submenus opened from it reuse that frame.
        pageLoader.stopAndWait();
        // menu state
        state = 3;
        eventTimer.signal();

        Common.collectGarbage();

        // Six fixed rows that the subState 0 handler in run maps to browser, options, bookmarks,
        // help, back and exit. menuOffset is the row to select, so returning from options passes 1
        // and from bookmarks passes 2.
        String[] items = new String[6];
        int itemIndex = 0;
        items[itemIndex++] = Common.strings[0];
        items[itemIndex++] = Common.strings[1];
        items[itemIndex++] = Common.strings[2];
        items[itemIndex++] = Common.strings[3];
        items[itemIndex++] = Common.strings[4];
        items[itemIndex++] = Common.strings[5];
        setMenu(0, items, menuOffset);

        // drawFrame must run before drawMenuFrame, which copies the pageImage that drawFrame
        // prepared.
        drawFrame();
        drawMenuFrame(Common.strings[6],
                Common.strings[7],
                Common.strings[8]);
        renderMenu();
    }

    /**
     * Builds the file browser as menu 1: four fixed rows followed by the file names from
     * Common.loadFileList. Names are cropped to fit, and the cursor starts on the open file. The
     * header box shows the free space.
     */
    private void showFileBrowser() {
        Common.collectGarbage();

        // lineCount is reset whenever the browser is rebuilt, as it is on every cursor move.
        lineCount = 0;
        Common.loadFileList();
        // build menu out of filenames
        String[] items = new String[Common.fileCount + 4];
        int extLen = Common.rootPath.length();
        int curPathLen = currentPath.length();
        // nonEmptyPath is true when the current path lies under Common.rootPath, and only then is
        // the path-suffix match below tried.
        boolean nonEmptyPath = currentPath.startsWith(Common.rootPath);
        int currentItemPos = 0;
        // find current file position in the browse menu
        for (int c = Common.fileCount - 1; c >= 0; c--) {
            if (Common.fileNames[c].equals(currentName)
                    || nonEmptyPath && extLen + Common.fileNames[c].length() == curPathLen
                    && currentPath.endsWith(Common.fileNames[c])
                    || extLen == 1 && Common.fileNames[c].equals(currentPath)) {
                currentItemPos = c;
                break;
            }
        }
        // Four fixed rows: 0 opens the maintenance form (inputKind 6), 1 the download address form
        // (2), 2 the web search form (5), and 3 is a separator. Files start at row 4, which the
        // select and delete handlers subtract.
        items[0] = Common.strings[109];
        items[1] = Common.strings[32];
        items[2] = Common.strings[104];
        items[3] = "-----------";
        // then files
        int drawWidth = contentWidth - 10;
        // fit2Width leaves room for the mark glyph that is appended to cropped names.
        int fit2Width = drawWidth - font.getCharWidth(markOn[0]);
        // Names wider than drawWidth lose characters from the end until they fit within fit2Width.
        // Then the character with markOn's code is appended.
        for (int c = 0; c < Common.fileCount; c++) {
            String item = MIDlet1.codec.encode(Common.fileNames[c]);
            int strLen = item.length();
            // is string so long it needs to be cropped?
            if (font.getStringWidth(item) > drawWidth) {
                // reduce it until it fits together with the mark
                for (; font.getStringWidth(item.substring(0, strLen)) > fit2Width; strLen--)
                    ;
                item = item.substring(0, strLen) + '\u0088';
                strLen++;
            }
            items[4 + c] = item;
        }
        // With no files, the cursor starts on row 0; otherwise it starts on the row of the matched
        // file, which is row 4 when nothing matched.
        if (Common.fileCount == 0)
            setMenu(1, items, 0);
        else
            setMenu(1, items, 4 + currentItemPos);

        drawMenuFrame(Common.strings[33],
                Common.strings[7],
                Common.strings[8]);
        // draw the load button
        int itemY = screenHeight - 21 - (font.height) * 3 - 5;
        if (itemY < 23)
            itemY = 23;
        Common.drawIndicatorBox(backGraphics, itemY);

        font.drawString(backGraphics, screenWidth - 2 - buttonWidth / 2
                - font.getStringWidth(Common.strings[34]) / 2,
                itemY + 2, Common.strings[34]);
        // Draws the free-space box at the top right: a black fill offset one pixel down and right
        // as a shadow, a white box over it, then the outline.
        backGraphics.setClip(0, 0, screenWidth, screenHeight);
        // button shadow
        backGraphics.fillRect(screenWidth - 1 - buttonWidth,
                5, buttonWidth - 1, 4 + font.height * 2);
        backGraphics.setGrayScale(0xff);
        backGraphics.fillRect(screenWidth - 2 - buttonWidth, 4,
                buttonWidth - 2, 3 + font.height * 2);
        backGraphics.setGrayScale(0);
        // button outline
        backGraphics.drawRect(screenWidth - 2 - buttonWidth,
                4, buttonWidth - 2, 3 + font.height * 2);
        // render the labels
        font.drawString(backGraphics, screenWidth - 2 - buttonWidth / 2
                - font.getStringWidth(Common.strings[35]) / 2,
                6, Common.strings[35]);
        // Shows free space in Kb, or in Mb once above 9999 Kb. For example, 20,480,000 bytes is
        // 20000 Kb, which is shown as "19Mb" by integer division.
        int freeSpace = (TMyMMCFile.freeSpace() / 1024);
        String freeStr;
        if (freeSpace > 9999)
            freeStr = (freeSpace / 1024) + "Mb";
        else
            freeStr = freeSpace + "Kb";
        // render free space
        font.drawString(backGraphics, screenWidth - 2 - buttonWidth / 2
                - font.getStringWidth(freeStr) / 2,
                6 + font.height + 1, freeStr);

        renderMenu();
    }

    // show options menu
    private void showOptions(int menuOffset) {
        Common.collectGarbage();
        // Nine rows that the subState 2 handler maps to fonts, view, other, code page, slideshow,
        // the three timer cycles and exit.
        String[] items = new String[9];
        items[0] = Common.strings[12];
        items[1] = Common.strings[13];
        items[2] = Common.strings[15];
        items[3] = Common.strings[14];
        items[4] = Common.strings[83];
        // Timer rows show their current value, and a value of 0 shows Common.strings[89] instead
        // of a number.
        if (backlightMinutes != 0)
            items[5] = Common.strings[16] + backlightMinutes;
        else
            items[5] = Common.strings[16] + Common.strings[89];
        if (idleMinutes != 0)
            items[6] = Common.strings[17] + idleMinutes;
        else
            items[6] = Common.strings[17] + Common.strings[89];
        if (pingMinutes != 0)
            items[7] = Common.strings[18] + pingMinutes;
        else
            items[7] = Common.strings[18] + Common.strings[89];
        items[8] = Common.strings[4];

        // menuOffset selects the row of the submenu being returned from: 1 from the view menu, 2
        // from the other menu, 3 from the code page menu, 4 from the slideshow menu.
        setMenu(2, items, menuOffset);

        drawMenuFrame(Common.strings[26],
                Common.strings[7],
                Common.strings[8]);

        renderMenu();
    }

    // display slideshow delays
    private void showSlideshowMenu(int menuOffset) {
        Common.collectGarbage();
        // Rows 0 to 2 show the delay of each slideshow speed, and row 3 is the exit. The subState
        // 8 handler raises the chosen delay by 100.
        String[] items = new String[4];
        for (int c = 0; c < 3; c++)
            items[c] = Common.strings[80] + (c + 1)
                    + Common.strings[81] + slideshowDelays[c];
        items[3] = Common.strings[4];
        setMenu(8, items, menuOffset);
        drawMenuFrame(Common.strings[82],
                Common.strings[7],
                Common.strings[8]);

        renderMenu();
    }

    // show bookmark menu, drawing the page background first if asked
    private void showBookmarkMenu(boolean resetPage) {

        // From the page (resetPage true) the loader is stopped and a fresh frame is drawn. From
        // the main menu the existing frame is reused.
        if (resetPage) {
            pageLoader.stopAndWait();

            // menu state
            state = 3;
            eventTimer.signal();

            drawFrame();
        }

        Common.collectGarbage();

        // rootMenu records whether the menu came from the main menu. handleSelect and returnToMenu
        // use it to go back to the main menu instead of the page.
        rootMenu = !resetPage;

        String[] items = new String[9];
        items[0] = Common.strings[19];
        items[1] = Common.strings[20];

        // Rows 2 to 6 are the five bookmarks, and an entry with a non-zero stored position gets a
        // trailing star.
        for (int en = 0; en < 5; ++en) {
            int n = en + 1;
            // used bookmarks are marked
            if (bookmarks[en] != 0)
                items[en + 2] = Common.strings[21] + n + "*";
            else
                items[en + 2] = Common.strings[21] + n;
        }
        items[7] = Common.strings[22];
        items[8] = Common.strings[4];

        // The cursor starts at row 0. Row 7 is the furthest-position jump and row 8 is the exit.
        setMenu(3, items, 0);
        drawMenuFrame(Common.strings[23],
                Common.strings[24],
                Common.strings[25]);

        renderMenu();
    }

    // show view options
    private void showViewMenu() {
        Common.collectGarbage();
        String[] items = new String[8];

        // Rows 0 to 6 match the subState 5 handler, which toggles the same flag and rebuilds the
        // same text with flagText indexes 2 to 7.
        items[0] = Common.appendSuffix(Common.strings[36], flagText(topPadding, 2));
        items[1] = Common.appendSuffix(Common.strings[37], flagText(justify, 3));
        items[2] = Common.appendSuffix(Common.strings[38], flagText(mergeLines, 4));
        items[3] = Common.appendSuffix(Common.strings[39], flagText(showScrollbar, 5));
        items[4] = Common.appendSuffix(Common.strings[40], flagText(collapseSpaces, 6));
        items[5] = Common.strings[41] + lineSpacing;
        items[6] = Common.appendSuffix(Common.strings[42], flagText(leftPadding, 7));
        items[7] = Common.strings[4];

        setMenu(5, items, 0);
        drawMenuFrame(Common.strings[43],
                Common.strings[7],
                Common.strings[8]);

        renderMenu();
    }

    // show other options
    private void showOtherMenu(int menuOffset) {
        Common.collectGarbage();
        int itemCount;
        // The two colour rows appear only on colour displays. lastRow is the exit row (7 or 5),
        // and the handler checks it both for the exit and to stop row 5 from acting as a colour
        // row on other displays.
        if (Common.colorDisplay) {
            lastRow = 7;
            itemCount = lastRow + 1;
        } else {
            lastRow = 5;
            itemCount = lastRow + 1;
        }
        String[] items = new String[itemCount];
        items[0] = Common.appendSuffix(Common.strings[44], flagText(joinHyphenated, 8));
        items[1] = Common.getStatusText();
        // Rows 2 and 3 share one label text, told apart by the glyph that Common.decodeText
        // produces from markOn or scrollDownGlyph.
        items[2] = Common.appendSuffix(Common.strings[46] + Common.decodeText(markOn, 0, 1), hyphenate);
        items[3] = Common.appendSuffix(Common.strings[46] + Common.decodeText(scrollDownGlyph, 0, 1), sentenceBreaks);
        items[4] = Common.appendSuffix(Common.strings[47], flagText(invertColors, 9));
        if (Common.colorDisplay) {
            items[5] = Common.strings[121];
            items[6] = Common.strings[122];
        }
        items[lastRow] = Common.strings[4];

        setMenu(6, items, menuOffset);
        drawMenuFrame(Common.strings[48],
                Common.strings[7],
                Common.strings[8]);

        renderMenu();
    }

    // show font menu
    private void showFontMenu() {
        Common.collectGarbage();
        // Size fontCount + 4: two toggles, a separator, one row per font and the exit row.
        String[] items = new String[Common.fontCount + 1 + 3];
        items[0] = Common.appendSuffix(Common.strings[99], flagText((textStyle != 0), 0));
        items[1] = Common.appendSuffix(Common.strings[108], flagText(!upperCase, 1));
        items[2] = "-----------";
        int fontMenuItemToSelect = 0;
        // font names start after the first three items
        for (int c = 0; c < Common.fontCount; c++) {
            // The shown name is the part between the last backslash and the first dot. For
            // example, "fonts\\Big.fnt" gives slashPos 6 and dotPos 9, so the row shows "Big".
            int dotPos = Common.fontNames[c].indexOf(".", 0);
            if (dotPos < 0)
                dotPos = Common.fontNames[c].length();
            int slashPos = Common.fontNames[c].lastIndexOf('\\');
            if (slashPos < 0)
                slashPos = 0;
            else
                slashPos++;
            items[c + 3] = Common.fontNames[c].substring(slashPos, dotPos);
            // current font
            if (Common.fontTypes[c] == fontIndex)
                fontMenuItemToSelect = c + 3;
        }
        // exit menu
        items[Common.fontCount + 3] = Common.strings[4];
        // remember exit index
        fontMenuEnd = Common.fontCount + 3;

        setMenu(4, items, fontMenuItemToSelect);
        drawMenuFrame(Common.strings[49],
                Common.strings[7],
                Common.strings[8]);

        renderMenu();
    }

    // show color selections
    private void showColorMenu() {
        Common.collectGarbage();
        String[] items = new String[5];
        items[0] = Common.strings[94];
        items[1] = Common.strings[95];
        items[2] = Common.strings[96];
        items[3] = Common.strings[97];
        items[4] = Common.strings[4];

        // The cursor starts on the row of the current codePage. Rows 0 to 3 set codePage in the
        // subState 7 handler, and row 4 only returns.
        setMenu(7, items, codePage);
        drawMenuFrame(Common.strings[27],
                Common.strings[7],
                Common.strings[8]);

        renderMenu();
    }

    /**
     * Replaces one row's text in place after an option changes, and redraws the list so the cursor
     * stays on the same row.
     */
    private void setMenuItem(int menuRow, String newItem) {
        Common.toggleCursor();
        lines[menuRow] = newItem;
        renderMenu();
    }

    // rebuild the page font if the settings changed; false if no file is open
    private boolean prepareFont() {
        // Rebuilds the page font when font settings changed, rebuilds pages when menuDirty is set,
        // and saves the options. Callers enter page state 11 only when it returns true.
        Common.collectGarbage();
        TMyFont newFont = null;
        // clear page buffers if any
        pageImage = null;
        pageGraphics = null;

        // col1 and col2 are compared with the loaded font's back and fore colours, and
        // invertColors swaps which palette entry is which.
        int col1, col2;
        if (invertColors) {
            col1 = Common.palette[bgColorIndex];
            col2 = Common.palette[fgColorIndex];
        } else {
            col2 = Common.palette[bgColorIndex];
            col1 = Common.palette[fgColorIndex];
        }

        // skip the regeneration only if all properties match
        if (!(fontIndex == pageLoader.font.hash
                && pageLoader.font.encoding == codePage
                && pageLoader.font.textStyle == textStyle
                && pageLoader.font.mirrored == invertColors
                && pageLoader.font.upperCase == upperCase
                && (pageLoader.font.fontType != 0
                || pageLoader.font.backColor == col1 && pageLoader.font.foreColor == col2))) {
            // show busy screen
            Common.showPopup(Common.strings[50]);

            // A new font is needed when any property differs. For a font whose fontType is 0 the
            // colours count too, so a colour change alone also sets menuDirty.
            pageLoader.clearFont();
            newFont = Common.createFont(Common.findFontIndex(fontIndex), textStyle, codePage);
            menuDirty = true;
        }

        // rebuild cache if needed
        if (menuDirty) {
            // menuDirty is also set by layout toggles, so pages are rebuilt even when the font
            // matched; newFont is then still null. The file record is rewritten afterwards.
            try {
                pageLoader.setFont(newFont);
            } catch (Exception e) {
            }
            saveState();
        }

        // Options are saved with a false marker each time menus are left through here.
        saveOptions(false);

        // With no open file, openFile queues state 6 for an empty path, and false keeps callers
        // from entering state 11.
        if (currentFile == null) {
            openFile("");
            return false;
        }
        return true;
    }

    // select, cancel or statistics pressed
    private boolean isBusy() {
        // Select, cancel and statistics codes mean the user wants to abort the current load or
        // search.
        return ((pendingAction == 3) || pendingAction == 4 || pendingAction == 5);
    }

    private void updateNavigation() {
        // A direction key during loading cancels the load and restarts page change step 0 in that
        // direction; repeatCount is raised once more for the scan step.
        if (keyPending) {
            pageLoader.cancelWork();
            subState = 0;
            keyPending = false;
            if (pendingAction == 2)
                state = 1;
            if (pendingAction == 1)
                state = 10;
            repeatCount++;
        }

        // abort and go back to the start of the file
        if (isBusy()) {
            // An abort goes back to the start of the file. The last page end reached is kept as
            // maxPosition, then both positions are reset to 0 and state 11 redraws.
            Common.showPopup(Common.strings[115]);
            pendingAction = 0;
            pageLoader.cancelWork();
            subState = 0;
            state = 11;
            repeatCount = 0;
            lastKeyTime = System.currentTimeMillis();
            maxPosition = lastPosition;
            filePosition = 0;
            lastPosition = 0;
        }
    }

    private boolean checkPriority() {
        // Colour changes are accepted only for font identifiers 5 to 8. Otherwise a popup shows
        // for 2 s and state 20 reopens the other menu on row 5.
        if (fontIndex >= 5 && fontIndex <= 8)
            return true;

        Common.showPopup(Common.strings[123]);
        messageUntil = System.currentTimeMillis() + 2000L;
        state = 20;
        return false;
    }

    // states: 0 page shown, 1 next page, 3 menu, 4 start-up, 6 load file,
    // 7 download, 10 previous page, 11 redraw current page, 12 statistics,
    // 13 search, 14 fatal error, 15 delete file, 16 go to page,
    // 17 start search, 18-20 show a message then return to a menu
    public void run() {
        // Each pass waits on eventTimer, takes one step for the current state and repeats until
        // shutdown sets stopRequested. Most steps end in continue, and only page states 1, 10 and
        // 11 reach the page change code after the switch.
        while (!stopRequested) {
            // poll faster in statistics and the file browser
            if (state != 12 && (state != 3 || subState != 1)) {
                eventTimer.waitFor(500L);
            } else {
                eventTimer.waitFor(100L);
            }
            try {
                int runState;
                // The state is read once under the lock. The steps below still write state
                // directly, and the key thread may change it in between.
                synchronized (stateLock) {
                    runState = state;
                }
                // slideshow only runs while pages are viewed
                if (runState != 0 && runState != 1 && runState != 11 && runState != 10) {
                    // Any state other than page display or page change ends the slideshow.
                    slideshowSlot = 0;
                }
                switch (runState) {
                    // page shown
                    case 0:
                        // Common.checkTimers runs in page, menu and statistics states.
                        Common.checkTimers();
                        // When a message shown over the page expires, state 11 redraws the current
                        // page to remove it.
                        if (messageUntil != 0L && messageUntil < System.currentTimeMillis()) {
                            state = 11;
                            subState = 0;
                            eventTimer.signal();
                            messageUntil = 0L;
                            continue;
                        }
                        // When the slideshow deadline passes, the next page is loaded as if DOWN
                        // had been pressed, and the deadline restarts.
                        if (slideshowSlot != 0 && slideshowDeadline != 0L
                                && slideshowDeadline < System.currentTimeMillis()) {
                            state = 1;
                            subState = 0;
                            eventTimer.signal();
                            updateSlideshowTimer();
                            continue;
                        }
                        // Redraws the status bar in the back buffer about once a second, at the
                        // top for mode 1 and at the bottom for mode 2.
                        if (statusUntil < System.currentTimeMillis() && statusBarMode != 0) {
                            if (statusBarMode == 1) {
                                synchronized (backBuffer) {
                                    drawStatusBar(backGraphics, directGraphics, 0);
                                }
                            } else {
                                synchronized (backBuffer) {
                                    drawStatusBar(backGraphics, directGraphics, screenHeight - statusBarHeight);
                                }
                            }
                            Common.repaintScreen();
                        }
                        // Each key code is handled once and then cleared. Codes without a case
                        // stay pending and are skipped.
                        switch (pendingAction) {
                            // previous page
                            case 1:
                                updateSlideshowTimer();
                                // At position 0 the UP key only resets the slideshow timer.
                                if (filePosition > 0) {
                                    state = 10;
                                    subState = 0;
                                    eventTimer.signal();
                                }
                                pendingAction = 0;
                                continue;
                            // next page
                            case 2:
                                updateSlideshowTimer();
                                state = 1;
                                subState = 0;
                                eventTimer.signal();
                                pendingAction = 0;
                                continue;
                            // main menu
                            case 3:
                                menuDirty = false;
                                showMainMenu(0);
                                pendingAction = 0;
                                continue;
                            // bookmarks
                            case 4:
                                menuDirty = false;
                                showBookmarkMenu(true);
                                pendingAction = 0;
                                continue;
                            // statistics
                            case 5:
                                state = 12;
                                eventTimer.signal();
                                pendingAction = 0;
                                continue;
                            // goto
                            case 7:
                                showBookmarkMenu(true);
                                pendingAction = 0;
                                // The form's default text is the current page number, filePosition
                                // / 128 + 1, so position 300 shows as 3. The result comes back as
                                // inputKind 0.
                                Common.showInputForm(Common.strings[55], TextField.NUMERIC,
                                        String.valueOf(filePosition / 128 + 1), (byte) 0);
                                continue;
                            default:
                                continue;
                        }
                    // States 1 and 10 leave the switch for the page change code below. State 11
                    // gets there after its font fallback check.
                    case 1:
                    case 10:
                        break;
                    // menu shown
                    case 3:
                        // In menus pendingAction is cleared after every pass, so codes without a
                        // handler are dropped.
                        Common.checkTimers();
                        switch (pendingAction) {
                            // scroll up
                            case 1:
                                // In the file browser each cursor move resets lineCount and starts
                                // the marquee, which is stopped again at the end of the pass.
                                if (subState == 1) {
                                    lineCount = 0;
                                    Common.setMarquee(true);
                                }
                                // From the top visible row, the view scrolls up by a page while
                                // the selected item moves up only one. For example, cursorRow 0,
                                // scrollOffset 5 and 4 visible rows end as scrollOffset 1,
                                // cursorRow 3, which is item 4.
                                if (cursorRow > 0)
                                    moveCursor(cursorRow - 1);
                                else if (scrollOffset > 0) {
                                    scrollOffset--;
                                    int cursos = 0;
                                    while (cursos < visibleRows - 1) {
                                        if (scrollOffset > 0) {
                                            scrollOffset--;
                                            cursorRow++;
                                        } else
                                            break;
                                        cursos++;
                                    }
                                    renderMenu();
                                } else {
                                    // wrap to the end
                                    scrollOffset = lines.length - visibleRows;
                                    // From the first item the cursor wraps to the last. For
                                    // example, 20 items and 12 rows give scrollOffset 8 and
                                    // cursorRow 11, which is item 19; short lists clamp both
                                    // values.
                                    if (scrollOffset < 0)
                                        scrollOffset = 0;
                                    cursorRow = visibleRows - 1;
                                    if (cursorRow > lines.length - 1)
                                        cursorRow = lines.length - 1;
                                    renderMenu();
                                }
                                pendingAction = 0;
                                break;
                            // scroll down
                            case 2:
                                if (subState == 1) {
                                    lineCount = 0;
                                    Common.setMarquee(true);
                                }
                                // Within the window the cursor moves down one row, and from the
                                // last item it wraps to the top.
                                if (cursorRow < visibleRows - 1) {
                                    if (cursorRow + scrollOffset < lines.length - 1) {
                                        moveCursor(cursorRow + 1);
                                    } else {
                                        scrollOffset = 0;
                                        cursorRow = 0;
                                        renderMenu();
                                    }
                                } else if (scrollOffset + cursorRow < lines.length - 1) {
                                    // From the bottom row, the view scrolls down by up to a page,
                                    // keeping the selected item one below the previous one and
                                    // stopping at the end of lines.
                                    scrollOffset++;
                                    int cursos = 0;
                                    while (cursos < visibleRows - 1) {
                                        if (scrollOffset < lines.length
                                                - visibleRows) {
                                            scrollOffset++;
                                            cursorRow--;
                                        } else {
                                            break;
                                        }
                                        cursos++;
                                    }
                                    renderMenu();
                                } else {
                                    // wrap to the start
                                    scrollOffset = 0;
                                    cursorRow = 0;
                                    renderMenu();
                                }
                                pendingAction = 0;
                                break;
                            // select
                            case 3:
                            // In menus the statistics key acts the same as select.
                            case 5:
                                switch (subState) {
                                    // main menu
                                    case 0:
                                        // Main menu rows, in the order built by showMainMenu.
                                        switch (scrollOffset + cursorRow) {
                                            case 0:
                                                showFileBrowser();
                                                break;
                                            case 1:
                                                showOptions(0);
                                                break;
                                            case 2:
                                                showBookmarkMenu(false);
                                                break;
                                            // help
                                            case 3:
                                                // The result of prepareFont is not needed here,
                                                // because openFile replaces the file anyway.
                                                prepareFont();
                                                openFile("resource:res/rmhelp.txt");
                                                break;
                                            // back to the page
                                            case 4:
                                                // Back to the page only when a file is open;
                                                // otherwise prepareFont has already queued a load.
                                                if (prepareFont()) {
                                                    state = 11;
                                                    subState = 0;
                                                    eventTimer.signal();
                                                }
                                                break;
                                            // exit
                                            case 5:
                                                requestExit();
                                                break;
                                            default:
                                                break;
                                        }
                                        break;
                                    // file browser
                                    case 1:
                                        // The three fixed browser rows open forms; their results
                                        // come back as inputKind 6, 2 and 5.
                                        if (scrollOffset + cursorRow == 0) {
                                            Common.showInputForm(Common.strings[110], TextField.URL,
                                                    Common.strings[111], (byte) 6);
                                            break;
                                        }
                                        if (scrollOffset + cursorRow == 1) {
                                            Common.showInputForm(Common.strings[54], TextField.URL, "", (byte) 2);
                                            break;
                                        }
                                        if (scrollOffset + cursorRow == 2) {
                                            Common.showInputForm(Common.strings[105], TextField.URL, "", (byte) 5);
                                            break;
                                        }
                                        if (scrollOffset + cursorRow >= 4) {
                                            // File rows start at 4, so row 4 opens
                                            // Common.fileNames[0].
                                            int selectedOption = scrollOffset + cursorRow - 4;
                                            prepareFont();
                                            openFile(Common.fileNames[selectedOption]);
                                        }
                                        break;
                                    // options menu
                                    case 2:
                                        // Option rows, in the order built by showOptions. Rows 5
                                        // to 7 change a value in place, and row 8 returns to main
                                        // menu row 1.
                                        switch (scrollOffset + cursorRow) {
                                            case 0:
                                                showFontMenu();
                                                break;
                                            case 1:
                                                showViewMenu();
                                                break;
                                            case 2:
                                                showOtherMenu(0);
                                                break;
                                            case 3:
                                                showColorMenu();
                                                break;
                                            case 4:
                                                showSlideshowMenu(0);
                                                break;
                                            // backlight time-out
                                            case 5:
                                                // Cycles the backlight minutes 0 to 5, where 0 means off.
                                                // loadOptions does not clamp backlightMinutes, so the value
                                                // read back relies on this range.
                                                backlightMinutes++;
                                                if (backlightMinutes > 5)
                                                    backlightMinutes = 0;
                                                if (backlightMinutes != 0) {
                                                    setMenuItem(5, Common.strings[16] + backlightMinutes);
                                                    break;
                                                }
                                                setMenuItem(5, Common.strings[16] + Common.strings[89]);
                                                break;
                                            // idle warning
                                            case 6:
                                                // Cycles the idle minutes 0, 5, 10, 15, 20; loadOptions
                                                // accepts the same 0 to 20.
                                                idleMinutes += 5;
                                                if (idleMinutes > 20)
                                                    idleMinutes = 0;
                                                if (idleMinutes != 0) {
                                                    setMenuItem(6, Common.strings[17] + idleMinutes);
                                                    break;
                                                }
                                                setMenuItem(6, Common.strings[17] + Common.strings[89]);
                                                break;
                                            // ping interval
                                            case 7:
                                                // Changing the ping interval restarts its count from
                                                // now.
                                                lastPing = System.currentTimeMillis();
                                                // Cycles the ping minutes 0 to 60 in steps of 10;
                                                // loadOptions accepts the same range.
                                                pingMinutes += 10;
                                                if (pingMinutes > 60)
                                                    pingMinutes = 0;
                                                if (pingMinutes != 0) {
                                                    setMenuItem(7, Common.strings[18] + pingMinutes);
                                                    break;
                                                }
                                                setMenuItem(7, Common.strings[18] + Common.strings[89]);
                                                break;
                                            case 8:
                                                showMainMenu(1);
                                                break;
                                            default:
                                                break;
                                        }
                                        break;
                                    // bookmarks menu
                                    case 3:
                                        // Row 0 offers the end of the shown page, lastPosition /
                                        // 128 + 1, as the go-to default. Rows 2 to 6 store the
                                        // current position and return to the page; cancel on those
                                        // rows jumps to the stored position instead.
                                        switch (scrollOffset + cursorRow) {
                                            case 0:
                                                Common.showInputForm(Common.strings[55], TextField.NUMERIC,
                                                        String.valueOf(lastPosition / 128 + 1), (byte) 0);
                                                break;
                                            case 1:
                                                Common.showInputForm(Common.strings[56], TextField.URL,
                                                        searchText, (byte) 4);
                                                break;
                                            case 2:
                                            case 3:
                                            case 4:
                                            case 5:
                                            case 6:
                                                storeBookmark(scrollOffset + cursorRow - 2);
                                                if (prepareFont()) {
                                                    state = 11;
                                                    subState = 0;
                                                    eventTimer.signal();
                                                }
                                                break;
                                            case 7:
                                                jumpToMaxPosition();
                                                break;
                                            case 8:
                                                showMainMenu(2);
                                                break;
                                            default:
                                                break;
                                        }
                                        break;
                                    // font menu
                                    case 4:
                                        switch (scrollOffset + cursorRow) {
                                            case 0:
                                                // The style toggles between 0 and 1 and the
                                                // upper-case flag flips. Both set menuDirty, so
                                                // prepareFont rebuilds the font and the pages.
                                                if (textStyle != 0)
                                                    textStyle = 0;
                                                else
                                                    textStyle = 1;
                                                setMenuItem(0, Common.appendSuffix(Common.strings[99], flagText((textStyle != 0), 0)));
                                                menuDirty = true;
                                                break;
                                            case 1:
                                                upperCase = !upperCase;
                                                setMenuItem(1, Common.appendSuffix(Common.strings[108], flagText(!upperCase, 1)));
                                                menuDirty = true;
                                                break;
                                            // separator
                                            case 2:
                                                break;
                                            default:
                                                // exit
                                                if (scrollOffset + cursorRow == fontMenuEnd) {
                                                    showOptions(0);
                                                    break;
                                                }
                                                // Font rows start at 3, so row r selects
                                                // Common.fontTypes[r - 3]. invertColors is then
                                                // cleared when that font cannot be inverted.
                                                fontIndex = Common.fontTypes[scrollOffset + cursorRow - 3];
                                                // some fonts can't be inverted
                                                invertColors &= Common.fontInvertible[scrollOffset + cursorRow - 3];
                                                showOptions(0);
                                                break;
                                        }
                                        break;
                                    // view menu
                                    case 5:
                                        switch (scrollOffset + cursorRow) {
                                            case 0:
                                                Displayable1.topPadding = !Displayable1.topPadding;
                                                setMenuItem(0, Common.appendSuffix(Common.strings[36], flagText(Displayable1.topPadding, 2)));
                                                menuDirty = true;
                                                break;
                                            case 1:
                                                Displayable1.justify = !Displayable1.justify;
                                                setMenuItem(1, Common.appendSuffix(Common.strings[37], flagText(Displayable1.justify, 3)));
                                                menuDirty = true;
                                                break;
                                            case 2:
                                                mergeLines = !mergeLines;
                                                setMenuItem(2, Common.appendSuffix(Common.strings[38], flagText(mergeLines, 4)));
                                                menuDirty = true;
                                                break;
                                            case 3:
                                                showScrollbar = !showScrollbar;
                                                setMenuItem(3, Common.appendSuffix(Common.strings[39], flagText(showScrollbar, 5)));
                                                menuDirty = true;
                                                break;
                                            case 4:
                                                collapseSpaces = !collapseSpaces;
                                                setMenuItem(4, Common.appendSuffix(Common.strings[40], flagText(collapseSpaces, 6)));
                                                menuDirty = true;
                                                break;
                                            case 5:
                                                // Cycles 1, 2, 3, -2, -1, 0, 1 and so on.
                                                lineSpacing++;
                                                if (lineSpacing > 3)
                                                    lineSpacing = -2;
                                                setMenuItem(5, Common.strings[41] + lineSpacing);
                                                menuDirty = true;
                                                break;
                                            case 6:
                                                Displayable1.leftPadding = !Displayable1.leftPadding;
                                                setMenuItem(6, Common.appendSuffix(Common.strings[42], flagText(Displayable1.leftPadding, 7)));
                                                menuDirty = true;
                                                break;
                                            case 7:
                                                showOptions(1);
                                                break;
                                            default:
                                                break;
                                        }
                                        break;
                                    // other menu
                                    case 6:
                                        switch (scrollOffset + cursorRow) {
                                            case 0:
                                                joinHyphenated = !joinHyphenated;
                                                setMenuItem(0, Common.appendSuffix(Common.strings[44], flagText(joinHyphenated, 8)));
                                                menuDirty = true;
                                                break;
                                            case 1:
                                                // Cycles 0, 1, 2: off, top, bottom.
                                                statusBarMode++;
                                                if (statusBarMode > 2)
                                                    statusBarMode = 0;
                                                setMenuItem(1, Common.getStatusText());
                                                menuDirty = true;
                                                break;
                                            case 2:
                                                hyphenate = !hyphenate;
                                                setMenuItem(2, Common.appendSuffix(Common.strings[46] + Common.decodeText(markOn, 0, 1), hyphenate));
                                                menuDirty = true;
                                                break;
                                            case 3:
                                                sentenceBreaks = !sentenceBreaks;
                                                setMenuItem(3, Common.appendSuffix(Common.strings[46] + Common.decodeText(scrollDownGlyph, 0, 1), sentenceBreaks));
                                                menuDirty = true;
                                                break;
                                            case 4:
                                                // Inverting needs a valid loaded font. Otherwise a
                                                // popup shows for 2 s, and state 18 then reopens
                                                // this menu on row 4.
                                                if (!pageLoader.font.valid) {
                                                    Common.showPopup(Common.strings[120]);
                                                    messageUntil = System.currentTimeMillis() + 2000L;
                                                    state = 18;
                                                    break;
                                                }
                                                invertColors = !invertColors;
                                                setMenuItem(4, Common.appendSuffix(Common.strings[47], flagText(invertColors, 9)));
                                                menuDirty = true;
                                                break;
                                            // background color, unless this is the exit row
                                            case 5:
                                                // On displays without colour rows, row 5 is the exit
                                                // and is handled after this switch.
                                                if (5 == lastRow || !checkPriority()) {
                                                    break;
                                                }
                                                // Color indexes wrap at 16. They are used to index
                                                // Common.palette.
                                                bgColorIndex++;
                                                if (bgColorIndex >= 16)
                                                    bgColorIndex = 0;
                                                // Colour changes only redraw the menu; prepareFont
                                                // picks them up by comparing colours with the loaded
                                                // font.
                                                renderMenu();
                                                break;
                                            // foreground color
                                            case 6:
                                                if (checkPriority()) {
                                                    fgColorIndex++;
                                                    if (fgColorIndex >= 16)
                                                        fgColorIndex = 0;
                                                    renderMenu();
                                                }
                                                break;
                                            default:
                                                break;
                                        }
                                        // The exit row returns to options row 2 after any case
                                        // above has run.
                                        if (scrollOffset + cursorRow == lastRow)
                                            showOptions(2);
                                        break;
                                    // color menu
                                    case 7:
                                        // Rows 0 to 3 set codePage, and every row, including exit,
                                        // returns to options row 3.
                                        if (scrollOffset + cursorRow < 4) {
                                            codePage = (byte) (scrollOffset + cursorRow);
                                            menuDirty = true;
                                        }
                                        showOptions(3);
                                        break;
                                    // slideshow menu
                                    case 8: {
                                        // Rows 0 to 2 raise that speed's delay by 100, wrapping
                                        // from 2000 back to 100, e.g. 1900, 2000, 100. Row 3
                                        // returns to options row 4.
                                        int delayIndex = scrollOffset + cursorRow;
                                        if (delayIndex < 3) {
                                            slideshowDelays[delayIndex] += 100;
                                            if (slideshowDelays[delayIndex] > 2000)
                                                slideshowDelays[delayIndex] = 100;
                                            setMenuItem(
                                                    delayIndex,
                                                    Common.strings[80]
                                                    + (delayIndex + 1)
                                                    + Common.strings[81]
                                                    + slideshowDelays[delayIndex]);
                                            break;
                                        }
                                        showOptions(4);
                                        break;
                                    }
                                    default:
                                        break;
                                }
                                break;
                            // cancel menu
                            case 4:
                                // Cancel goes one level up: from the main menu to the page, from
                                // the browser and options to the main menu, and from their
                                // submenus to options on the row they came from.
                                switch (subState) {
                                    // main menu: back to the page
                                    case 0:
                                        if (prepareFont()) {
                                            state = 11;
                                            subState = 0;
                                            eventTimer.signal();
                                        }
                                        break;
                                    case 1:
                                        showMainMenu(0);
                                        break;
                                    case 2:
                                        showMainMenu(1);
                                        break;
                                    // bookmarks menu: cancel jumps to the selected bookmark
                                    case 3:
                                        // Inside the bookmarks menu, cancel on a bookmark row or
                                        // the furthest-position row jumps there, and on other rows
                                        // acts like handleSelect.
                                        if (inSubmenu) {
                                            handleSelect();
                                            break;
                                        }
                                        // Rows 2 to 6 map to bookmarks 0 to 4.
                                        if (scrollOffset + cursorRow >= 2
                                                && scrollOffset + cursorRow <= 6) {
                                            if (prepareFont())
                                                jumpToBookmark(scrollOffset + cursorRow - 2);
                                            break;
                                        }
                                        // Row 7 jumps to the furthest position reached.
                                        if (scrollOffset + cursorRow == 7) {
                                            if (prepareFont())
                                                jumpToMaxPosition();
                                            break;
                                        }
                                        handleSelect();
                                        break;
                                    case 4:
                                        showOptions(0);
                                        break;
                                    case 5:
                                        showOptions(1);
                                        break;
                                    case 6:
                                        showOptions(2);
                                        break;
                                    case 7:
                                        showOptions(3);
                                        break;
                                    case 8:
                                        showOptions(4);
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            // delete file from the browser
                            case 8: {
                                // The special action key is accepted only in menus. It opens the
                                // deletion confirmation only in the browser and only on file rows
                                // 4 and above; the answer comes back as inputKind 7.
                                int fileIndex = scrollOffset + cursorRow - 4;
                                if (subState == 1 && fileIndex >= 0) {
                                    Common.showInputForm(
                                            Common.strings[112],
                                            TextField.URL,
                                            Common.strings[113] + Common.fileNames[fileIndex] + Common.strings[114],
                                            (byte) 7);
                                }
                                pendingAction = 0;
                                break;
                            }
                            default:
                                break;
                        }
                        // clear pending flag
                        pendingAction = 0;
                        // Stops the marquee that the cursor move started.
                        if (subState == 1)
                            Common.setMarquee(false);
                        Thread.yield();
                        continue;
                    // start-up: load the font and options
                    case 4:
                        // Start-up: picks the menu font, layout widths and visibleRows by screen
                        // width, loads options, creates the page loader and falls into file
                        // loading.
                        if (wideScreen) {
                            font = new TMyPngFont("resource:res/" + Common.strings[86] + ".fnt", (byte) 0, false, (byte) 0, false);
                            contentWidth = screenWidth - 38 - 7;
                            buttonWidth = 39;
                        } else {
                            font = new TMyPngFont("resource:res/" + Common.strings[84] + ".fnt", (byte) 0, false, (byte) 0, false);
                            contentWidth = screenWidth - 38;
                            buttonWidth = 32;
                        }
                        // Rows are font.height + 1 apart below a title row; see the worked example
                        // at visibleRows.
                        visibleRows = (screenHeight - 11 - font.height)
                                / (font.height + 1);
                        Common.collectGarbage();
                        // Common.initFonts runs after the menu font exists and before loadOptions
                        // checks the stored font with Common.findFontIndex.
                        Common.initFonts(font);
                        // a file that failed to load last time is replaced by help
                        if (loadOptions())
                            currentPath = "resource:res/rmhelp.txt";
                        // On the first run the stored settings give way to font 5 and an empty
                        // path.
                        if (firstRun) {
                            fontIndex = 5;
                            currentPath = "";
                        }
                        Common.collectGarbage();
                        // The loader is created for the full screen size, after options are
                        // loaded.
                        pageLoader = new TPageLoader(screenWidth, screenHeight);
                        // There is no break after this, so the same pass continues into state 6,
                        // step 0.
                        state = 6;
                        subState = 0;
                        eventTimer.signal();
                        // fall through to file loading
                    // load file
                    case 6: {
                        switch (subState) {
                            case 0:
                                // The loading popup is skipped while the splash is still on
                                // screen.
                                if (imageTime == 0L)
                                    Common.showPopup(Common.strings[51]);
                                Common.collectGarbage();
                                // clear search criteria
                                searchText = "";
                                // file doesn't exist?
                                if (!TMyResourceFile.isResource(currentPath)
                                        && !TMyMMCFile.exists(currentPath))
                                    currentPath = "resource:res/nofile.txt";
                                // mark loading in progress
                                saveOptions(true);
                                // The true marker written just above stays in options.dat until
                                // loading finishes and saveOptions(false) runs. If the program
                                // stops in between, state 4 opens resource:res/rmhelp.txt next
                                // time.
                                currentFile = null;
                                stateFile = null;
                                Common.collectGarbage();
                                try {
                                    // If opening fails, resource:res/nofile.txt is opened instead;
                                    // a failure there reaches the outer catch and the fatal error
                                    // alert.
                                    currentFile = TMyFile.open(currentPath);
                                } catch (Exception e) {
                                    currentPath = "resource:res/nofile.txt";
                                    currentFile = TMyFile.open(currentPath);
                                }
                                // The record file name comes from
                                // TMyFile.indexFileName(currentPath), so each path has its own
                                // record.
                                stateFile = TMyMMCFile.openData(TMyFile.indexFileName(currentPath));
                                // remember last file position - if any
                                loadState();

                                Common.collectGarbage();

                                // Every file load sets a freshly created font on the loader.
                                pageLoader.setFont(Common.createFont(Common.findFontIndex(fontIndex), textStyle, codePage));

                                // Compressed files get pageLoader.startReset before pages are
                                // shown; step 1 then waits for the loader to become idle.
                                if (currentFile.isCompressed())
                                    pageLoader.startReset();

                                subState = 1;
                                break;
                            case 1:
                                break;
                            default:
                                continue;
                        }
                        // wait for the pages to load
                        if (pageLoader.isIdle()) {
                            // loading finished
                            saveOptions(false);
                            // fileLoaded allows shutdown to save options, and state 11 draws the
                            // page at the restored position.
                            fileLoaded = true;
                            state = 11;
                            subState = 0;
                            eventTimer.signal();
                            // keep the splash screen for at least 2 seconds
                            if (imageTime != 0L) {
                                // Spins until 2000 ms have passed since the splash was drawn.
                                // imageTime is then set to 0, so this wait happens only for the
                                // first load.
                                while (System.currentTimeMillis() - imageTime < 2000L)
                                    ;
                                imageTime = 0L;
                            }
                            continue;
                        }
                        Common.showPopup(Common.strings[116]);
                        // A negative progress from the file draws no bar.
                        int loadProgress = currentFile.getProgress();
                        if (loadProgress >= 0)
                            Common.drawProgress(loadProgress, -1, 0);
                        // Select, cancel or statistics abort the load and queue openFile with an
                        // empty path.
                        if (isBusy()) {
                            Common.showPopup(Common.strings[115]);
                            pageLoader.stopAndWait();
                            openFile("");
                            pendingAction = 0;
                        }
                        continue;
                    }
                    // download
                    case 7:
                        // Download: step 0 closes the open file, prepares the target and starts
                        // pageLoader.startDownload; step 1 polls until the loader is idle and then
                        // opens the result or an error resource.
                        Common.repaintScreen();
                        lastActivity = System.currentTimeMillis();
                        switch (subState) {
                            case 0:
                                pageLoader.stopAndWait();
                                if (currentFile != null) {
                                    currentFile.close();
                                    currentFile = null;
                                }
                                if (stateFile != null) {
                                    stateFile.close();
                                    stateFile = null;
                                }

                                // Deletes any earlier file with the target name before the
                                // download starts.
                                TMyMMCFile.delete(downloadName, true);
                                if (deleteOld)
                                    TMyMMCFile.delete("search.txt", true);

                                // check space left on the disk
                                if (TMyMMCFile.freeSpace() < 5000) {
                                    // With under 5000 free, the download is not started and
                                    // resource:res/nospace.txt opens instead.
                                    prepareFont();
                                    openFile("resource:res/nospace.txt");
                                    continue;
                                }
                                try {
                                    // If the target cannot be created, the catch below opens
                                    // resource:res/cantsave.txt.
                                    pageLoader.startDownload(downloadUrl,
                                            TMyMMCFile.openData(downloadName),
                                            saveBinary);
                                    subState = 1;
                                    // reset progress
                                    lastProgress = 255;
                                    continue;
                                } catch (Exception e) {
                                    // unable to create the file
                                    prepareFont();
                                    openFile("resource:res/cantsave.txt");
                                    continue;
                                }
                            case 1:
                                // wait for the download to finish
                                if (pageLoader.isIdle()) {
                                    // TDownloader.status 0 opens the downloaded file, 1 opens
                                    // resource:res/nospace.txt and 2 opens
                                    // resource:res/bderror.txt.
                                    switch (TDownloader.status) {
                                        case 0:
                                            prepareFont();
                                            openFile(downloadName);
                                            continue;
                                        case 1:
                                            prepareFont();
                                            openFile("resource:res/nospace.txt");
                                            continue;
                                        case 2:
                                            prepareFont();
                                            openFile("resource:res/bderror.txt");
                                            continue;
                                        default:
                                            continue;
                                    }
                                }
                                // The popup text depends on progress: Common.strings[102] at 0,
                                // [103] while TPageLoader.downloading is set, [58] otherwise; it
                                // is redrawn only when progress changes.
                                if (lastProgress != TPageLoader.progress) {
                                    int stringId;
                                    if (TPageLoader.progress == 0)
                                        stringId = 102;
                                    else if (TPageLoader.downloading)
                                        stringId = 103;
                                    else
                                        stringId = 58;
                                    Common.showPopup(Common.strings[stringId]);

                                    Common.drawProgress(TPageLoader.progress,
                                            TPageLoader.downloadedBytes, TPageLoader.totalBytes);
                                    lastProgress = TPageLoader.progress;
                                }
                                // user abort
                                if (isBusy()) {
                                    // An abort stops the loader, which then becomes idle, so the
                                    // next pass handles the TDownloader.status it left.
                                    Common.showPopup(Common.strings[115]);
                                    pageLoader.stopAndWait();
                                    pendingAction = 0;
                                }
                                continue;
                            default:
                                continue;
                        }
                    // redraw current page
                    case 11:
                        // When Common.fontFallback is set, its popup shows for 2 s through state
                        // 19 before state 11 draws the page; the flag is cleared so this happens
                        // once.
                        if (Common.fontFallback) {
                            Common.fontFallback = false;
                            Common.showPopup(Common.strings[119]);
                            messageUntil = System.currentTimeMillis() + 2000L;
                            state = 19;
                            continue;
                        }
                        break;
                    // statistics
                    case 12:
                        // Any key leaves the statistics screen and redraws the page.
                        if (pendingAction != 0) {
                            pendingAction = 0;
                            state = 11;
                            subState = 0;
                            eventTimer.signal();
                            continue;
                        }
                        // The status screen is redrawn on each pass, about every 100 ms.
                        Common.drawStatusScreen();
                        Common.checkTimers();
                        continue;
                    // search
                    case 13:
                        lastActivity = System.currentTimeMillis();
                        switch (subState) {
                            // Step 0 shows the popup and resets lastProgress; step 1 polls
                            // pageLoader until it is idle.
                            case 0:
                                Common.showPopup(Common.strings[59]);
                                subState = 1;
                                lastProgress = 255;
                                continue;
                            case 1:
                                if (pageLoader.isIdle()) {
                                    subState = 2;
                                    // A negative result means not found. searchPosition is reset
                                    // so the next search starts from the beginning, and the page
                                    // is redrawn after a one-second message.
                                    if (pageLoader.searchResult < 0) {
                                        // no result
                                        searchPosition = 0;
                                        Common.showPopup(Common.strings[60]);
                                        Common.sleep(1000);
                                        state = 11;
                                        subState = 0;
                                        eventTimer.signal();
                                        continue;
                                    }
                                    // A hit becomes both the stored search position and the start
                                    // of the page to draw.
                                    searchPosition = pageLoader.searchResult;
                                    filePosition = pageLoader.searchResult;
                                    state = 11;
                                    subState = 0;
                                    eventTimer.signal();
                                    continue;
                                }
                                if (lastProgress != TPageLoader.progress) {
                                    Common.drawProgress(TPageLoader.progress, -1, 0);
                                    lastProgress = TPageLoader.progress;
                                }
                                // Sleeping 500 ms slows the polling while the search runs.
                                Common.sleep(500);
                                // user abort
                                synchronized (stateLock) {
                                    // The abort check holds stateLock because the SEARCH key
                                    // changes state under the same lock.
                                    if (state == 13 && isBusy()) {
                                        pageLoader.stopAndWait();
                                        state = 11;
                                        subState = 0;
                                        eventTimer.signal();
                                        pendingAction = 0;
                                    }
                                    continue;
                                }
                            default:
                                continue;
                        }
                    // delete the selected file
                    case 15: {
                        // The confirmation form came from the browser, so scrollOffset and
                        // cursorRow still point at the chosen file row.
                        int fileIndex = scrollOffset + cursorRow - 4;
                        Common.repaintScreen();
                        Common.sleep(100);
                        Common.showPopup(Common.strings[52]);
                        // The names are compared case-insensitively. If the open file is being
                        // deleted, the loader is stopped and the file and its record are closed
                        // first.
                        if (currentPath.toUpperCase().endsWith(Common.fileNames[fileIndex].toUpperCase())) {
                            pageLoader.stopAndWait();
                            if (currentFile != null) {
                                currentFile.close();
                                stateFile.close();
                                currentFile = null;
                                stateFile = null;
                            }
                            Common.collectGarbage();
                        }
                        // After deletion the list is reloaded and the browser rebuilt.
                        TMyMMCFile.delete(Common.fileNames[fileIndex], true);
                        Common.loadFileList();
                        state = 3;
                        showFileBrowser();
                        continue;
                    }
                    // go to page
                    case 16:
                        // Used after the go-to form: prepareFont applies pending changes, and
                        // state 11 draws the page at the new filePosition.
                        if (prepareFont()) {
                            state = 11;
                            subState = 0;
                            eventTimer.signal();
                        }
                        continue;
                    // start search
                    case 17:
                        if (prepareFont()) {
                            state = 13;
                            subState = 0;
                            eventTimer.signal();
                            pageLoader.startSearch(searchText, searchPosition);
                        }
                        continue;
                    // States 18 to 20 wait on the same message timeout and then reopen the other
                    // menu on row 4, return to the page, or reopen it on row 5.
                    case 18:
                        if (messageUntil <= System.currentTimeMillis()) {
                            showOtherMenu(4);
                            pendingAction = 0;
                        }
                        continue;
                    case 19:
                        if (messageUntil <= System.currentTimeMillis()) {
                            state = 11;
                        }
                        continue;
                    case 20:
                        if (messageUntil <= System.currentTimeMillis()) {
                            showOtherMenu(5);
                            pendingAction = 0;
                        }
                        continue;
                    default:
                        continue;
                }

                // page change: states 1, 10 and 11
                messageUntil = 0L;
                // Page change counts as activity, like a key press.
                lastActivity = System.currentTimeMillis();
                switch (subState) {
                    // initial state
                    case 0: {
                        // Step 0 applies the direction itself, so the pending key flag is cleared
                        // here.
                        keyPending = false;
                        pageStartTime = System.currentTimeMillis();
                        // step grows with held keys
                        int pageMove = ((repeatCount + 2) / 3) * 128;
                        // Example: a single press leaves repeatCount 0 and a step of 0, so the
                        // next page is loaded from the end of the current one. repeatCount 4 gives
                        // (6 / 3) * 128 = 256, so the page moves 256 positions further.
                        switch (state) {
                            case 1:
                                filePosition += pageMove;
                                lastPosition += pageMove;
                                // Both positions are clamped to currentFile.length going forward
                                // and to 0 going back.
                                if (lastPosition > currentFile.length)
                                    lastPosition = currentFile.length;
                                // file end?
                                if (filePosition > currentFile.length)
                                    filePosition = currentFile.length;
                                // scanning?
                                if (repeatCount != 0) {
                                    // While scanning, only the page number is shown, and
                                    // needsRedraw is cleared so the plain loading popup is not
                                    // shown.
                                    Common.showPopup(Common.strings[57] + (filePosition / 128 + 1));
                                    needsRedraw = false;
                                }
                                break;
                            // previous page
                            case 10:
                                // The same step is applied backwards; both positions are clamped
                                // at 0.
                                filePosition -= pageMove;
                                lastPosition -= pageMove;
                                if (filePosition < 0)
                                    filePosition = 0;
                                if (lastPosition < 0)
                                    lastPosition = 0;
                                // scanning?
                                if (repeatCount != 0) {
                                    Common.showPopup(Common.strings[57] + (lastPosition / 128 + 1));
                                    needsRedraw = false;
                                }
                                break;
                            default:
                                break;
                        }
                        // Step 1 waits until the loader is idle; any running work is cancelled
                        // first.
                        subState = 1;
                        if (!pageLoader.isIdle())
                            pageLoader.cancelWork();
                        break;
                    }
                    // load the new page
                    case 1:
                        break;
                    // show the page
                    case 2: {
                        // Step 2: once the loader is idle, its current slot holds the new page,
                        // and that slot's start and end positions become filePosition and
                        // lastPosition.
                        if (pageLoader.isIdle()) {
                            filePosition = pageLoader.startPositions[pageLoader.currentSlot];
                            lastPosition = pageLoader.endPositions[pageLoader.currentSlot];
                            // The status bar is drawn into the page slot image itself, before the
                            // page is copied into the back buffer.
                            if (statusBarMode != 0) {
                                pageLoader.pageGraphics[pageLoader.currentSlot].setClip(0, 0, screenWidth,
                                        screenHeight);
                                if (statusBarMode == 1) {
                                    drawStatusBar(
                                            pageLoader.pageGraphics[pageLoader.currentSlot],
                                            pageLoader.pageDirectGraphics[pageLoader.currentSlot],
                                            0);
                                } else {
                                    drawStatusBar(
                                            pageLoader.pageGraphics[pageLoader.currentSlot],
                                            pageLoader.pageDirectGraphics[pageLoader.currentSlot],
                                            screenHeight - statusBarHeight);
                                }
                            }
                            // The page is copied to the screen before its position is written, so
                            // storeState records the page that is shown.
                            drawPageImage(0, 0, pageLoader.pageImages[pageLoader.currentSlot]);
                            // remember current position - a page was just drawn
                            storeState();
                            // preload in the reading direction
                            switch (state) {
                                case 1:
                                case 11:
                                    pageLoader.startForward(lastPosition);
                                    break;
                                case 10:
                                    pageLoader.startBackward(filePosition);
                                    break;
                                default:
                                    break;
                            }
                            // Back to page display; needsRedraw allows the loading popup for the
                            // next change.
                            state = 0;
                            pendingAction = 0;
                            eventTimer.signal();
                            needsRedraw = true;
                            // rendering time doesn't count for the slideshow
                            slideshowDeadline += System.currentTimeMillis()
                                    - pageStartTime;
                            continue;
                        }
                        // While the page is not ready, load progress is drawn and direction keys
                        // may restart the change.
                        int currentProgress = currentFile.getProgress();
                        if (currentProgress >= 0)
                            Common.drawProgress(currentProgress, -1, 0);
                        updateNavigation();
                        continue;
                    }
                    default:
                        continue;
                }
                // remember if page show was postponed
                boolean wasPostponed = needsRedraw;
                // When the loader is idle, step 2 comes next and the load is started: forward from
                // lastPosition for state 1, backward from filePosition for state 10, and forward
                // from filePosition for state 11.
                if (pageLoader.isIdle()) {
                    subState = 2;
                    eventTimer.signal();
                    boolean accepted = false;
                    switch (state) {
                        case 1:
                            accepted = pageLoader.startForward(lastPosition);
                            break;
                        case 10:
                            accepted = pageLoader.startBackward(filePosition);
                            break;
                        case 11:
                            // Redraw rebuilds the page from filePosition, so lastPosition is first
                            // set to the page start.
                            lastPosition = filePosition;
                            accepted = pageLoader.startForward(filePosition);
                            break;
                        default:
                            break;
                    }
                    // A load the loader refuses shows no loading popup.
                    if (!accepted) {
                        wasPostponed = false;
                    }
                } else {
                    updateNavigation();
                }
                // The plain loading popup is shown only when a page had been shown before and no
                // scan is running.
                if (wasPostponed) {
                    Common.showPopup(Common.strings[57]);
                }
                needsRedraw = false;
            } catch (Exception e) {
                // Any exception in a step ends in the fatal error alert and state 14.
                showFatalError(e.toString() + "\n" + e.getMessage());
            }
        }
    }

    /**
     * Rewrites the whole file record; storeState updates only its first two ints. Write failures
     * are swallowed.
     */
    private void saveState() {
        if (stateFile == null)
            return;
        synchronized (stateFile) {
            try {
                // State file layout: byte 50 at offset 0, filePosition at offset 1, maxPosition at
                // offset 5, codePage at offset 9, then five bookmark ints. storeState writes
                // directly at offset 1, so these offsets must not move.
                stateFile.seek(0);
                // magic id
                stateFile.writeByte((byte) 50);
                // opened on this page
                stateFile.writeInt(filePosition);
                // furthest position
                stateFile.writeInt(maxPosition);
                // current code page
                stateFile.writeByte(codePage);
                // bookmarks
                stateFile.writeInt(bookmarks[0]);
                stateFile.writeInt(bookmarks[1]);
                stateFile.writeInt(bookmarks[2]);
                stateFile.writeInt(bookmarks[3]);
                stateFile.writeInt(bookmarks[4]);
            } catch (Exception e) {
            }
        }
    }

    private void loadState() {
        // Everything is reset first, so a missing or unreadable record leaves bookmarks and
        // positions at 0.
        bookmarks[0] = 0;
        bookmarks[1] = 0;
        bookmarks[2] = 0;
        bookmarks[3] = 0;
        bookmarks[4] = 0;
        // start position
        filePosition = 0;
        maxPosition = 0;
        // default code page for built-in files
        if (TMyResourceFile.isResource(currentPath))
            codePage = 0;

        // Without a record file, the defaults above stay in effect.
        if (stateFile == null)
            return;
        synchronized (stateFile) {
            try {
                // A wrong first byte throws, which is caught below and leaves the defaults.
                stateFile.seek(0);
                // check magic id
                if (stateFile.readByte() != 50)
                    throw new Exception();
                // opened on this page
                filePosition = stateFile.readInt();
                // A negative stored position is treated as 0.
                if (filePosition < 0)
                    filePosition = 0;
                // furthest position
                maxPosition = stateFile.readInt();
                // code page used
                codePage = stateFile.readByte();
                // Only code pages 0 to 3 exist; they are the four entries of the code page menu.
                if (codePage < 0 || codePage > 3)
                    codePage = 0;
                // bookmarks
                bookmarks[0] = stateFile.readInt();
                bookmarks[1] = stateFile.readInt();
                bookmarks[2] = stateFile.readInt();
                bookmarks[3] = stateFile.readInt();
                bookmarks[4] = stateFile.readInt();
            } catch (Exception e) {
            }
        }
        // The record is rewritten even after a failed read, so a new or damaged record gets a
        // valid header with the current values.
        saveState();
    }

    // load application options; returns the marker written by saveOptions
    private boolean loadOptions() {
        // Loads options, with defaults for anything missing. The return value is the marker
        // saveOptions wrote last: true means a file load had started and not finished.
        idleMinutes = 10;
        pingMinutes = 30;
        collapseSpaces = true;
        fontIndex = Common.lastCustomFont;
        bgColorIndex = 0;
        fgColorIndex = 1;

        // low mem systems
        if (Runtime.getRuntime().totalMemory() < 300000L)
            fontIndex = 5;

        lineSpacing = 1;
        codePage = 0;
        textStyle = 0;
        backlightMinutes = 5;
        topPadding = true;
        justify = true;
        mergeLines = true;
        showScrollbar = true;
        joinHyphenated = true;
        statusBarMode = 2;
        invertColors = false;
        upperCase = false;
        hyphenate = true;
        sentenceBreaks = false;
        leftPadding = true;

        // slideshow delays
        slideshowDelays[0] = 1200;
        slideshowDelays[1] = 900;
        slideshowDelays[2] = 600;

        // Default path when options.dat is missing, damaged or holds no usable path.
        currentPath = "resource:res/rmhelp.txt";

        boolean result = false;
        TMyFile stream = null;
        try {
            // The reads follow saveOptions field by field. Any read failure keeps the defaults for
            // the remaining fields and returns false.
            stream = TMyMMCFile.openData("options.dat");
            // first byte determines version
            if (stream.readByte() != 58) {
                stream.close();
                throw new Exception();
            }
            // Numeric options out of range get a fallback: idle 10, ping 30, line spacing 0, code
            // page 0, text style 0.
            idleMinutes = stream.readByte();
            if (idleMinutes < 0 || idleMinutes > 20)
                idleMinutes = 10;
            pingMinutes = stream.readByte();
            if (pingMinutes < 0 || pingMinutes > 60)
                pingMinutes = 30;
            lineSpacing = stream.readByte();
            if (lineSpacing < -2 || lineSpacing > 3)
                lineSpacing = 0;
            codePage = stream.readByte();
            if (codePage < 0 || codePage > 3)
                codePage = 0;
            textStyle = stream.readByte();
            if (textStyle < 0 || textStyle > 1)
                textStyle = 0;
            fontIndex = stream.readInt();
            // An unknown font identifier falls back to Common.lastCustomFont and turns inversion
            // off. The inversion flag read further down can turn it back on.
            if (Common.findFontIndex(fontIndex) == -1) {
                // invalid font
                fontIndex = Common.lastCustomFont;
                invertColors = false;
            }
            bgColorIndex = stream.readByte();
            fgColorIndex = stream.readByte();
            backlightMinutes = stream.readByte();
            topPadding = stream.readBoolean();
            justify = stream.readBoolean();
            mergeLines = stream.readBoolean();
            showScrollbar = stream.readBoolean();
            joinHyphenated = stream.readBoolean();
            statusBarMode = stream.readByte();
            // Only a path length from 1 to 254 is read; otherwise no path bytes are read and the
            // default path stays.
            int pathLength = stream.readInt();
            if (pathLength > 0 && pathLength < 255) {
                byte[] fileBuffer = new byte[pathLength];
                stream.readBytes(fileBuffer, 0, pathLength);
                currentPath = MIDlet1.codec.decode(0, false, (byte) 0, fileBuffer, 0, pathLength, false);
            }
            invertColors = stream.readBoolean();
            upperCase = stream.readBoolean();
            hyphenate = stream.readBoolean();
            sentenceBreaks = stream.readBoolean();
            collapseSpaces = stream.readBoolean();
            leftPadding = stream.readBoolean();
            for (int n = 0; n < 3; ++n) {
                // Delays under 100 are raised to 100, the lowest value the slideshow menu offers.
                slideshowDelays[n] = stream.readInt();
                if (slideshowDelays[n] < 100)
                    slideshowDelays[n] = 100;
            }
            // The marker read last is returned; state 4 uses it to open the help resource instead
            // of the stored path.
            result = stream.readBoolean();
            stream.close();
        } catch (Exception e) {
            if (stream != null)
                stream.close();
        }
        // Positions are reset here; loadState sets them from the file record once a file opens.
        filePosition = 0;
        maxPosition = 0;
        Common.setLights(backlightMinutes > 0);
        return result;
    }

    /**
     * Closes the open file and its record, remembers the path and queues state 6 for the worker to
     * load it.
     */
    private void openFile(String filePath) {
        Common.collectGarbage();
        // The loader is stopped before the file it reads from is closed.
        if (currentFile != null) {
            // stop page loader
            pageLoader.stopAndWait();
            currentFile.close();
            stateFile.close();

            currentFile = null;
            stateFile = null;
        }
        // remember path
        currentPath = filePath;
        // The state change is made under stateLock because openFile is also called from the form
        // callback.
        synchronized (stateLock) {
            state = 6;
            subState = 0;
            eventTimer.signal();
        }
    }

    // store current bookmark
    private void storeBookmark(int bookmarkIndex) {
        // An index outside 0 to 4 throws inside the try and is ignored; the record is still
        // rewritten.
        try {
            bookmarks[bookmarkIndex] = filePosition;
        } catch (Exception e) {
        }
        saveState();
    }

    private void jumpToBookmark(int bookmarkIndex) {
        // Sets filePosition to the stored position and queues state 11 to draw from there; a
        // stored 0 means the start of the file.
        filePosition = bookmarks[bookmarkIndex];
        state = 11;
        subState = 0;
        eventTimer.signal();
    }

    // go to the furthest position reached
    private void jumpToMaxPosition() {
        try {
            // Queues a redraw at maxPosition, the furthest position reached in this file.
            filePosition = maxPosition;
            state = 11;
            subState = 0;
            eventTimer.signal();
        } catch (Exception e) {
        }
    }

    private void handleSelect() {
        // From a submenu of the main menu, goes back to the main menu on row 2; from the page,
        // returns to the page if a file is open.
        if (rootMenu)
            showMainMenu(2);
        else {
            if (prepareFont()) {
                state = 11;
                subState = 0;
                eventTimer.signal();
            }
        }
    }

    // leave a dialog back to the menu or the page
    private final void returnToMenu() {
        // Inside the main menu, state 3 and a repaint show the menu still held in the back buffer;
        // otherwise it returns to the page like handleSelect.
        if (rootMenu) {
            state = 3;
            repaint();
        } else {
            if (prepareFont()) {
                state = 11;
                subState = 0;
                eventTimer.signal();
            }
        }
    }

    // form result handling
    private void handleFormResult(boolean doCommit) {
        String dialogValue;
        // The text is read before the display switches back. It stays null when no text field was
        // shown.
        if (inputField != null) {
            dialogValue = inputField.getString();
            dialogValue = dialogValue.trim();
        } else
            dialogValue = null;

        // restore app
        Display.getDisplay(MIDlet1.instance).setCurrent(
                MIDlet1.screen);

        // The field is cleared right after reading, so a later call sees null.
        inputField = null;

        // get form options
        boolean binary = false, deleteOldSearch = false;
        // Option choices count only when the form was confirmed: entry 0 selects binary saving,
        // and entry 1, when present, deletion of the old search file.
        if (doCommit && optionsChoice != null) {
            binary = optionsChoice.isSelected(0);
            if (optionsChoice.size() > 1)
                deleteOldSearch = optionsChoice.isSelected(1);
        }
        optionsChoice = null;

        lastActivity = System.currentTimeMillis();

        // Each inputKind matches the form opened by one place in this class, and most cancel paths
        // go back to the menu in state 3.
        switch (inputKind) {
            // goto page
            case 0:
                if (doCommit) {
                    try {
                        // Page n maps to position (n - 1) * 128, so 3 gives 256. A value below 1
                        // is clamped to 0, and text that is not a number goes back through
                        // returnToMenu.
                        filePosition = (Integer.valueOf(dialogValue)
                                .intValue() - 1) * 128;
                        if (filePosition < 0)
                            filePosition = 0;
                        // State 16 lets the worker run prepareFont and draw the page at the new
                        // position.
                        state = 16;
                        eventTimer.signal();
                    } catch (Exception e) {
                        returnToMenu();
                    }
                } else {
                    returnToMenu();
                }
                break;
            // load file by path
            case 1:
                // Loading by path saves the current file's record before switching.
                if (doCommit && !dialogValue.equals("")) {
                    saveState();
                    // no extension and no such file?
                    if (!TMyMMCFile.exists(dialogValue)
                            && dialogValue.indexOf('.') < 0) {
                        // probe recognized extensions
                        for (int f = 0; f < Common.extensions.length; f++) {
                            // A name without a dot that does not exist is tried with each
                            // extension in Common.extensions in turn, and the first existing match
                            // is used.
                            String fn = dialogValue + Common.extensions[f];
                            if (TMyMMCFile.exists(fn)) {
                                dialogValue = fn;
                                break;
                            }
                        }
                    }
                    // Common.pageReload is set before every load started from a form.
                    Common.pageReload = true;
                    prepareFont();
                    openFile(dialogValue);
                } else {
                    state = 3;
                    repaint();
                }
                break;
            // download address entered
            case 2:
                if (doCommit && !dialogValue.equals("")) {
                    saveState();
                    // The second form field is joined to the address after a '!' separator.
                    downloadUrl = dialogValue
                            + "!"
                            + secondField.getString();
                    // propose a file name from the address
                    int startIndex = dialogValue.lastIndexOf('/');
                    if (startIndex < 0)
                        startIndex = -1;
                    // The proposed name is the part after the last '/', or the whole address when
                    // there is none.
                    String fileName = dialogValue.substring(startIndex + 1,
                            dialogValue.length());
                    // When Common.isNotTextFile returns false, a name like "page.html" becomes
                    // "page.txt". A name whose first dot is at index 0 keeps its text.
                    if (!Common.isNotTextFile(fileName)) {
                        int ix = fileName.indexOf('.');
                        // A name that Common.isNotTextFile rejects gets its extension replaced by
                        // ".txt", provided the dot is not the first character.
                        if (ix > 0)
                            fileName = fileName.substring(0, ix) + ".txt";
                    }
                    // ask for file save
                    Common.showInputForm(Common.strings[61],
                            TextField.URL, fileName,
                            (byte) 3);
                } else {
                    state = 3;
                    repaint();
                }
                break;
            // download file name confirmed
            case 3:
                if (doCommit && !dialogValue.equals("")) {
                    saveBinary = binary;
                    deleteOld = deleteOldSearch;
                    // A new name without a dot gets ".txt", so "story" is saved as "story.txt".
                    if (!TMyMMCFile.exists(dialogValue)
                            && dialogValue.indexOf('.') < 0) {
                        dialogValue += ".txt";
                    }
                    // State 7 starts the download with the saved choices.
                    downloadName = dialogValue;
                    Common.pageReload = true;
                    synchronized (stateLock) {
                        state = 7;
                        subState = 0;
                        eventTimer.signal();
                    }
                } else {
                    state = 3;
                    repaint();
                }
                break;

            // search text entered
            case 4:
                String trimmedText = dialogValue.trim();
                if (doCommit && !trimmedText.equals("")) {
                    // A new phrase searches from the start. The same phrase again moves one past
                    // the last hit, as the SEARCH key does.
                    if (!searchText.equals(trimmedText)) {
                        searchPosition = 0;
                    } else if (searchPosition > 0)
                        ++searchPosition;
                    searchText = trimmedText;
                    // handleSelect may draw a menu or queue a redraw, but state 17 is set
                    // afterwards, so the worker starts the search.
                    handleSelect();
                    state = 17;
                    eventTimer.signal();
                } else {
                    returnToMenu();
                }
                break;

            // web search phrase entered
            case 5:
                // The phrase is URL-encoded into the query with "!0" appended. The result is
                // always saved to search.txt as text.
                if (doCommit && !dialogValue.equals("")) {
                    saveState();
                    downloadUrl = "http://search.example/cgi-bin/search.cgi/rawsearch?charset="
                            + Common.strings[107]
                            + "&string="
                            + TCPMan.urlEncode(dialogValue) + "!0";

                    // A fixed name means each web search replaces the file from the previous one.
                    downloadName = "search.txt";
                    saveBinary = false;
                    Common.pageReload = true;

                    synchronized (stateLock) {
                        state = 7;
                        subState = 0;
                        eventTimer.signal();
                    }
                    Common.repaintScreen();
                } else {
                    // Cancelling the web search signals the worker instead of calling repaint.
                    state = 3;
                    eventTimer.signal();
                }
                break;

            // maintenance confirmed
            case 6:
                if (doCommit) {
                    // Maintenance first stops the loader and closes the open file, then runs
                    // TMyMMCFile.cleanup, saves the options and rebuilds the browser.
                    pageLoader.stopAndWait();
                    if (currentFile != null) {
                        currentFile.close();
                        stateFile.close();
                    }
                    currentFile = null;
                    stateFile = null;

                    TMyMMCFile.cleanup();
                    saveOptions(false);
                    Common.loadFileList();
                    showFileBrowser();
                } else {
                    state = 3;
                    repaint();
                }
                break;

            // file removal confirmed
            case 7:
                if (doCommit) {
                    // State 15 performs the deletion on the worker.
                    state = 15;
                    eventTimer.signal();
                    Common.repaintScreen();
                } else {
                    state = 3;
                    repaint();
                }
                break;
            default:
                break;
        }
    }

    /**
     * The parameter is the marker stored last in the file, and it hides the field of the same
     * name. The field order must match loadOptions exactly.
     */
    private void saveOptions(boolean firstRun) {
        TMyFile stream = null;
        try {
            // The write begins with the same byte 58 that loadOptions checks. Failures are
            // swallowed and the stream is closed.
            stream = TMyMMCFile.openData("options.dat");
            // version
            stream.writeByte((byte) 58);
            stream.writeByte(idleMinutes);
            stream.writeByte(pingMinutes);
            stream.writeByte(lineSpacing);
            stream.writeByte(codePage);
            stream.writeByte(textStyle);
            stream.writeInt(fontIndex);
            stream.writeByte(bgColorIndex);
            stream.writeByte(fgColorIndex);
            stream.writeByte(backlightMinutes);
            stream.writeBoolean(topPadding);
            stream.writeBoolean(justify);
            stream.writeBoolean(mergeLines);
            stream.writeBoolean(showScrollbar);
            stream.writeBoolean(joinHyphenated);
            stream.writeByte(statusBarMode);
            // current path as length and bytes
            int len = currentPath.length();
            // The path is written as its length followed by that many bytes, the form loadOptions
            // reads.
            stream.writeInt(len);
            stream.writeBytes(Common.encodeText(MIDlet1.codec.encode(currentPath)), 0,
                    len);
            stream.writeBoolean(invertColors);
            stream.writeBoolean(upperCase);
            stream.writeBoolean(hyphenate);
            stream.writeBoolean(sentenceBreaks);
            stream.writeBoolean(collapseSpaces);
            stream.writeBoolean(leftPadding);
            for (int n = 0; n < 3; ++n)
                stream.writeInt(slideshowDelays[n]);

            // marker read back by loadOptions
            stream.writeBoolean(firstRun);
            stream.close();
        } catch (Exception e) {
            if (stream != null)
                stream.close();
        }
    }

    /**
     * Shows a modal alert with the message, Common.phase, state and subState. Returning from the
     * alert quits through showNotify.
     */
    private void showFatalError(String string) {
        try {
            // show message, phase and state
            Alert al = new Alert("Fatal error", string + ",phase:" + Common.phase + ",task:" + state + '/' + subState, null, AlertType.ERROR);
            al.setTimeout(Alert.FOREVER);
            Display.getDisplay(MIDlet1.instance).setCurrent(al, this);
            alertPending = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // State 14 has no case in run, so the worker keeps idling until the program quits.
        state = 14;
        eventTimer.signal();
    }

    public static void requestExit() {
        // Quitting happens in paint, after the next frame has been drawn.
        exitAfterPaint = true;
        ((Canvas) MIDlet1.screen).repaint();
    }

    public void shutdown() {
        // Options are saved only when a file was loaded, so a failure during start-up does not
        // overwrite options.dat.
        if (fileLoaded) {
            TMyMMCFile.shutdown();
            saveOptions(false);
        }
        if (worker != null) {
            // The flag is set before the timer is signalled, so the woken loop sees it and ends.
            // The join then waits for that, but not forever: when the exit comes from paint, a
            // worker that waits for a repaint can only end after paint has returned.
            stopRequested = true;
            try {
                // stop the thread loop
                eventTimer.signal();
                worker.join(2000);
            } catch (Exception e) {
            }
        }
        // The loader is stopped and shut down after the worker, then the open file and its record
        // are closed.
        if (pageLoader != null) {
            pageLoader.stopAndWait();
            pageLoader.shutdown();
            pageLoader = null;
        }
        if (currentFile != null)
            currentFile.close();
        if (stateFile != null)
            stateFile.close();
    }

    protected void paint(Graphics arg0) {
        // The back buffer is copied under its lock, so the worker cannot change it during the
        // copy.
        synchronized (backBuffer) {
            arg0.drawImage(backBuffer, 0, 0, Graphics.LEFT | Graphics.TOP);
        }
        // exit once the screen was painted
        if (exitAfterPaint) {
            // The flag is cleared before quitting, so a second paint does not quit again.
            exitAfterPaint = false;
            MIDlet1.quit();
        }
    }

    // exit when returning from the fatal error alert
    protected void showNotify() {
        // Set by showFatalError; the canvas is shown again once the alert is dismissed, and that
        // ends the program.
        if (alertPending) {
            alertPending = false;
            MIDlet1.quit();
        }
    }

    // draw status bar
    private void drawStatusBar(Graphics currentGraphics,
                               DirectGraphics currentDirectGraphics, int statusY) {
        // Draws the status bar into the given graphics at statusY: page number and total pages on
        // the left, the slideshow number and timer bar when a slideshow runs, and the clock on the
        // right.
        currentGraphics.setClip(0, 0, screenWidth, screenHeight);
        currentGraphics.setGrayScale(0xff);
        // white background
        currentGraphics.fillRect(0, statusY, screenWidth, statusBarHeight);
        currentGraphics.setGrayScale(0);

        int charWidth, vOffset;
        // Character spacing and bar height depend on the screen width and position the fields.
        if (wideScreen) {
            charWidth = 5;
            vOffset = 4;
        } else {
            charWidth = 4;
            vOffset = 3;
        }
        // slideshow time left
        if (slideshowSlot > 0) {
            // The timer bar starts at 10 character widths plus 2 and is at most 29 pixels long.
            int timerLeft = charWidth * 10 + 2;
            int totalDelay = slideshowDelays[slideshowSlot - 1] * TPageLoader.linesPerPage;
            // The bar length is 29 times the remaining share of the total delay. For example, 6000
            // ms left of 12000 gives 14 pixels, and the cap keeps it at 29 after the one-second
            // popup bonus.
            int timerRight = (int) (timerLeft + 29L * (slideshowDeadline - System.currentTimeMillis()) / totalDelay);
            if (timerRight > timerLeft + 29)
                timerRight = timerLeft + 29;
            currentGraphics.drawLine(timerRight, statusY + vOffset, timerLeft, statusY + vOffset);
            // slideshow number
            font.drawString(currentGraphics, charWidth * 9 + 2, statusY + 1, Integer
                    .toString(slideshowSlot));
        }
        // page and page count
        font.drawString(currentGraphics, 1, statusY + 1,
                (filePosition / 128 + 1) + "/" + (currentFile.length / 128 + 1));
        // draw clock
        font.drawString(currentGraphics, screenWidth - charWidth * 6 - 4,
                statusY + 1, Common.currentTimeString());
        // Sets the time of the next refresh in page state 0.
        statusUntil = System.currentTimeMillis() + 950;
        // The bar is inverted only when page colours are not inverted.
        if (!invertColors)
            Common.invertRegion(0, statusY, screenWidth, statusBarHeight, currentGraphics, currentDirectGraphics);
    }

    public void wake() {
        // Wakes the worker from its wait so it handles the current state at once.
        eventTimer.signal();
    }

    // restart the slideshow delay
    private void updateSlideshowTimer() {
        // Restarts the full wait for the current speed. For example, a delay of 600 with 10 lines
        // per page gives 6000 ms.
        if (slideshowSlot != 0)
            this.slideshowDeadline = System.currentTimeMillis() + slideshowDelays[slideshowSlot - 1] * TPageLoader.linesPerPage;
    }

    public void stopAutoAdvance() {
        // Stops the slideshow without the popup that setSlideshow shows.
        slideshowSlot = 0;
        slideshowDeadline = 0;
    }
}
