import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

//******************************************************************************************
/**
* Main midlet class
*/
public class MIDlet1 extends MIDlet {

    public static MIDlet1 instance; // the midlet
    public static Displayable1 screen;  // the screen

    public static TCPMan codec; // handles character encoding conversions
    public static Common common;     // common functions

    /**
     * Set by pauseApp so the next startApp only resumes instead of building the app state again.
     */
    private boolean gc = false;

    //------------------------------------------------------------------------------------------
    /**
    * Constructor -- record this instance
    */
    public MIDlet1() {
        instance = this; // store the midlet for later

    }

    //------------------------------------------------------------------------------------------
    /**
    * Start the app, or just resume it after a pause
    */
    public void startApp() {
        // startApp runs at first launch and again after every pause; only the first call creates
        // Common and the screen.
        if (gc) {
            gc = false;
        }
        else {
            System.gc();
            Common.setLights(true);
            common = new Common();
            Common.collectGarbage();

            screen = new Displayable1();

        }
    }

    //------------------------------------------------------------------------------------------
    /**
    * The user or the system is trying to stop the midlet
    */
    public void pauseApp() {
        // Marks the next startApp as a resume; the screen must already exist, which holds once
        // startApp has run.
        gc = true;
        screen.stopAutoAdvance();

    }

    //------------------------------------------------------------------------------------------
    /**
    * Time to completely close the midlet
    *
    * @param unconditional is this an unconditional shutdown?
    */
    public void destroyApp(boolean unconditional) {
        screen.shutdown();
        Display.getDisplay(this).setCurrent(null);
        screen = null;
    }

    //------------------------------------------------------------------------------------------
    /**
    * Midlet stops here
    */
    public static void quit() {
        // destroyApp runs before notifyDestroyed; instance is null afterwards, so quit is meant to
        // run once.
        instance.destroyApp(true);
        instance.notifyDestroyed();
        instance = null;
    }

}
