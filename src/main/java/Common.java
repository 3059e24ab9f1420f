import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectGraphics;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

// ===========================================================================
// Utility class with static helper functions and shared state.
// Holds font descriptors, language strings, and low-level UI
// drawing helpers that are used from multiple places across the program.
// ===========================================================================

public class Common {

    // --- General state ---

    public static boolean pageReload = false;

    public static String[] strings;                       // language strings loaded from resource file
    public static boolean colorDisplay;                   // true if color display available
    private static boolean utf8;                          // true if ISO-8859-1 conversion is supported
    private static boolean lowMemory;                     // true if running on a low-memory device
    public static String rootPath;                        // root of the file names, set to "."
    public static String[] extensions = new String[4];    // Filename extension strings
    private static boolean lightsOn = false;              // state of backlight


    // --- Font selection tables (for preferences menu) ---

    public static String fontNames[];         // names of available fonts
    public static int    fontTypes[];         // types of available fonts
    public static boolean fontInvertible[];   // font colours can be inverted
    public static int     fontCount;          // number of available fonts
    public static int     lastCustomFont;     // number of highest custom font
    public static TMyFont defaultFont;        // font returned when font creation fails
    public static boolean fontFallback;       // set when a requested font could not be loaded

    // --- Text color definitions

    public static final int palette[] = {  // main color palette

        0x00000000,  0x00ffffff,  0x00800000,  0x00008000,  //    0: Black   1: White     2: Maroon    3: Green
        0x00808000,  0x00000080,  0x00800080,  0x00008080,  //    4: Olive   5: Navy      6: Purple    7: Teal
        0x00808080,  0x00c0c0c0,  0x00ff0000,  0x0000ff00,  //    8: Grey    9: Silver    A: Red       B: Lime
        0x00ffff00,  0x000000ff,  0x00ff00ff,  0x0000ffff   //    C: Yellow  D: Blue      E: Magenta   F: Cyan

    };
    public static int phase = 0;


    // --- Message box and file list

    public static int boxWidth, boxHeight;       // size of message box

    public static String fileNames[];      // names of files in current folder
    public static int    fileCount;            // number of files in current folder


    //---------------------------------------------------------------------
    // Constructor: initialize constants
    //---------------------------------------------------------------------
    Common()
    {
        // First, find out if this phone supports the ISO-8859-1 character set
        utf8 = true;
        try
        {
            // A decode of byte 0xb2 is attempted; if the platform lacks the ISO-8859-1 codec, the
            // exception clears the flag so the platform default encoding is used instead.
            byte dummy[]={(byte)0xb2};
            String s = new String(dummy, 0, 1, "ISO-8859-1");
            if (s==null) throw new Exception();
        }
        catch (Exception e)
        {
            utf8 = false;
        }

        extensions[0]=".txt";
        extensions[1]=".pdb";
        extensions[2]=".prc";
        extensions[3]=".zip";

        // Devices with less than 300000 bytes of heap turn on the explicit garbage collection done
        // by collectGarbage.
        lowMemory = (Runtime.getRuntime().totalMemory() < 300000);

        colorDisplay = Display.getDisplay(MIDlet1.instance).isColor();
        rootPath = ".";
        // If loading the strings fails, the error is ignored and strings may stay null, so later
        // lookups into strings would throw.
        try { loadStrings(); } catch (Exception e) { }
    }

    //---------------------------------------------------------------------
    // Prepare the memory card for the first run: create the folder that
    // holds the books and data files, if it is missing
    //---------------------------------------------------------------------
    public static void firstRunSetup()
    {
        try
        {
            FileConnection folder = (FileConnection)Connector.open(TMyMMCFile.FOLDER);
            if (!folder.exists()) folder.mkdir();
            folder.close();
        }
        catch (Exception e)
        {
        }
    }

    //---------------------------------------------------------------------
    // Round up value to a next multiple of 8
    //---------------------------------------------------------------------
    public static int roundUp8(int value)
    {
        // For example, 13 becomes 16 and 16 stays 16. Negative values are not rounded up, because
        // integer division truncates toward zero.
        return ((value+7)/8)*8;
    }

    //---------------------------------------------------------------------
    // General round up function
    //---------------------------------------------------------------------
    public static int roundUp(int value, int to)
    {
        // For example, roundUp(30,16) is 32. The value of to must not be zero, or the division
        // throws.
        return ((value+to-1)/to)*to;
    }

    //---------------------------------------------------------------------
    // Return bits per pixel encoded in format code
    //---------------------------------------------------------------------
    private static int bitsPerPixel(int format)
    {
        switch (format)
        {
        case DirectGraphics.TYPE_BYTE_1_GRAY:
        case DirectGraphics.TYPE_BYTE_1_GRAY_VERTICAL:
            return 1;
        case DirectGraphics.TYPE_BYTE_2_GRAY:
            return 2;
        case DirectGraphics.TYPE_BYTE_4_GRAY:
        case DirectGraphics.TYPE_BYTE_8_GRAY:
        case DirectGraphics.TYPE_BYTE_332_RGB:
            return 8;
        case DirectGraphics.TYPE_USHORT_444_RGB:
        case DirectGraphics.TYPE_USHORT_555_RGB:
        case DirectGraphics.TYPE_USHORT_565_RGB:
        case DirectGraphics.TYPE_USHORT_4444_ARGB:
            return 16;
        }
        // Any format not listed gives 0, so invertRegion takes the 8-bit path with a zero-length
        // buffer.
        return 0;
    }

    //---------------------------------------------------------------------
    // Invert contents of specific graphics screen region
    //---------------------------------------------------------------------
    public static void invertRegion(int x0, int y0, int dx, int dy, Graphics g,
            DirectGraphics dg)
    {
        // Set clipping to allow drawing of the region
        g.setClip(0,0,x0+dx,y0+dy);

        // Get pixel format of the screen and bits per pixel
        int format = dg.getNativePixelFormat();
        // bpp decides which path runs: more than 8 uses the short buffer, anything else the byte
        // buffer.
        int bpp = bitsPerPixel(format);

        // Read 4444 ARGB screens as 444 RGB
        if (format==DirectGraphics.TYPE_USHORT_4444_ARGB) format=DirectGraphics.TYPE_USHORT_444_RGB;

        // If display is 16-bit, do the inversion in 16-bits
        if (bpp > 8)
        {
             // Each short holds one 16-bit pixel. For example, bpp=16, dx=10, dy=3 gives
             // roundUp(480,16)/16 = 30 shorts, one per pixel.
             int len = roundUp(bpp*dx*dy, 16)/16;
            short buffer[] = new short[len];
            dg.getPixels(buffer, 0, dx, x0, y0, dx, dy, format);
            // XOR with all ones flips every bit of the pixel, which gives the colour complement in
            // any of these packed formats.
            for (int i=0; i<len; i++) buffer[i] ^= 0xffffffff;

            // Select the unused high bits of the pixel format
            int mask=0x0000F000;
            // The inversion also flips the bits the format does not use for colour. For 555 the
            // top bit is spare, so it is forced back on here, and for 4444 read as 444 the top
            // nibble is.
            if (format==DirectGraphics.TYPE_USHORT_555_RGB||format==DirectGraphics.TYPE_USHORT_1555_ARGB) mask=0x00008000;
            // 565 uses all 16 bits for colour, so no bits are forced on.
            if (format==DirectGraphics.TYPE_USHORT_565_RGB) mask=0;

            // Set those bits so the inverted pixels stay opaque
            for (int i=0; i<len; i++) buffer[i] |= mask;

            dg.drawPixels(buffer, false, 0, dx, x0, y0, dx, dy, 0, format);
        }
        else
        // Do inversion in 8-bits
        {
             // Length is taken in bits and rounded to a whole number of bytes. For example, 1 bpp
             // over 10x3 pixels gives roundUp8(30) = 32, so the buffer is 32 bytes, which is more
             // than the 4 bytes the pixels need; inverting the extra bytes has no visible effect.
             int len = roundUp8(bpp*dx*dy);
            byte buffer[] = new byte[len];
            dg.getPixels(buffer, null, 0, dx, x0, y0, dx, dy, format);
            // The same all-ones XOR applies here; for 1-bit formats it swaps black and white in
            // each packed bit.
            for (int i=0; i<len; i++) buffer[i] ^= 0xffffffff;
            dg.drawPixels(buffer, null, 0, dx, x0, y0, dx, dy, 0, format);
        }
    }

    //---------------------------------------------------------------------
    // Append one of two suffixes taken from the language strings
    //---------------------------------------------------------------------
    public static String appendSuffix(String name, boolean on)
    {
        if (on) name=name+strings[9];
        else name=name+strings[10];
        return name;
    }

    //---------------------------------------------------------------------
    // return true if filename has a data file extension
    //---------------------------------------------------------------------
    public static boolean isDataFile(String name)
    {
        return
        (name.endsWith(".IDX") || name.endsWith(".IDY") ||
            name.endsWith(".DAT") || name.endsWith(".FNT"));
    }

    //---------------------------------------------------------------------
    // Simple bubble sort for list of filenames
    //---------------------------------------------------------------------
    public static void sortFileNames()
    {
        int i,x,y;
        boolean done;
        String s;

        // Passes repeat until one pass makes no swap. This is O(n^2), which is acceptable because
        // the list is capped at 40 names.
        do
        {
            done=true;
            // With fileCount 0 or 1 the inner loop does not run and the list is left as it is.
            for(i=0; i<fileCount-1; i++)
            {
                x=0; y=0;
                // A name starting with a backslash is biased 100 lower when it is the left item
                // and 100 higher when it is the right item. This keeps such entries ahead of plain
                // names in the sorted list, as long as the real compareTo difference is smaller
                // than 100.
                if (fileNames[i].startsWith("\\")) x=-100;
                if (fileNames[i+1].startsWith("\\")) y=100;
                if ((fileNames[i].compareTo(fileNames[i+1]) + x + y)>0)
                {
                    s=fileNames[i]; fileNames[i]=fileNames[i+1]; fileNames[i+1]=s;
                    done=false;
                }
            }
        }
        while (!done);
    }

    //---------------------------------------------------------------------
    // Load file listing and sort it
    //---------------------------------------------------------------------
    public static void loadFileList()
    {
        // The limit of 40 matches the fileNames array that initFonts allocates, so initFonts must
        // run before this method.
        fileCount = TMyMMCFile.listFiles(Common.fileNames, 40);
        sortFileNames();
    }

    //---------------------------------------------------------------------
    // Initialize fonts using a loaded default font
    //---------------------------------------------------------------------
    public static void initFonts(TMyFont font)
    {
        defaultFont=font;
        // fileNames is allocated here rather than in the field declaration, so the file list
        // cannot be used before the fonts are initialised.
        fileNames=new String[40];
        fontNames=new String[20];
        fontTypes=new int[20];
        fontInvertible=new boolean[20];

        // Check which system fonts are available on this platform and system
        Font systemFont1 = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        Font systemFont2 = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        Font systemFont3 = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);

        collectGarbage();

        // Add built-in fonts
        fontNames[0] = new String("Std "+(systemFont1.getHeight()-2));
        // Types 5 to 8 are the built-in system fonts; createFont switches on the same values, so
        // both places must be changed together.
        fontTypes[0] = 5;
        fontInvertible[0] = true;

        fontNames[1] = new String("Std "+(systemFont1.getHeight()-2)+"(Bold)");
        fontTypes[1] = 6;
        fontInvertible[1] = true;

        fontNames[2] = new String("Std "+(systemFont2.getHeight()-2));
        fontTypes[2] = 7;
        fontInvertible[2] = true;

        fontNames[3] = new String("Std "+(systemFont3.getHeight()-2));
        fontTypes[3] = 8;
        fontInvertible[3] = true;

        // Add custom fonts listed in the manifest

        fontCount=4;
        // If the manifest lists no custom fonts, lastCustomFont stays 5. Otherwise it ends up as
        // the index of the last custom font found, from 0 to 4.
        lastCustomFont=5;
        // At most five custom fonts are read, named font1 to font5. Reading stops at the first
        // missing key, so later keys after a gap are ignored.
        for (int i=0; i<=4; i++)
        {
            String name = Common.manifestValue("font"+(i+1));
            if (name==null) break;
            fontNames[4+i]=new String(name);
            // Custom fonts take types 0 to 4, which createFont loads from resource:res/<name>.fnt.
            fontTypes[4+i]=i;
            lastCustomFont=i;

            // A font is listed even if its file fails validation; fontInvertible records whether its
            // colours can be inverted.
            fontInvertible[4+i]=TMyPngFont.isValidFont("resource:res/"+fontNames[4+i]+".fnt");

            fontCount++;
        }
    }

    //---------------------------------------------------------------------
    // Play a short beep
    //---------------------------------------------------------------------
    public static void playBeep()
    {
        try
        {
            Sound s = new Sound(1000, 200);
            s.play(1);
            sleep(500);
            s.release();
        }
        catch (Exception e)
        {
        }
    }

    //---------------------------------------------------------------------
    // Create font using specific font code, return system font if
    // the requested font is not found.
    //---------------------------------------------------------------------
    public static TMyFont createFont(int index, byte style, byte encoding)
    {
        TMyFont newFont;

        // Use system font if error is detected
        Common.fontFallback = false;
        try
        {
            // An index past the filled entries holds type 0 from the default array value, or
            // throws an exception. Either way the caller still gets a font back.
            switch (fontTypes[index])
            {

            // Custom fonts from the resources
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
                try
                {
                    newFont = new TMyPngFont("resource:res/"+fontNames[index]+".fnt",
                        style,Displayable1.upperCase,encoding,Displayable1.invertColors);
                    newFont.hash=fontTypes[index];
                    return newFont;
                }
                catch (Exception e)
                {
                    Common.fontFallback = true;
                    // If a custom font fails to load, a small plain system font with colour
                    // indices 0 and 1 is used instead of the user's colour settings, and
                    // fontFallback is set.
                    newFont=new TMyStdFont(Font.STYLE_PLAIN,Font.SIZE_SMALL,5,
                        style,Displayable1.upperCase,encoding,Displayable1.invertColors,0,1);
                    return newFont;
                }

            // Built-in system fonts
            case 5:
                newFont=new TMyStdFont(Font.STYLE_PLAIN,Font.SIZE_SMALL,5,
                    style,Displayable1.upperCase,encoding,Displayable1.invertColors,
                    Displayable1.bgColorIndex,Displayable1.fgColorIndex);
                return newFont;

            case 6:
                newFont=new TMyStdFont(Font.STYLE_BOLD,Font.SIZE_SMALL,6,
                    style,Displayable1.upperCase,encoding,Displayable1.invertColors,
                    Displayable1.bgColorIndex,Displayable1.fgColorIndex);
                return newFont;

            case 7:
                newFont=new TMyStdFont(Font.STYLE_PLAIN,Font.SIZE_MEDIUM,7,
                    style,Displayable1.upperCase,encoding,Displayable1.invertColors,
                    Displayable1.bgColorIndex,Displayable1.fgColorIndex);
                return newFont;

            case 8:
                newFont=new TMyStdFont(Font.STYLE_PLAIN,Font.SIZE_LARGE,8,
                    style,Displayable1.upperCase,encoding,Displayable1.invertColors,
                    Displayable1.bgColorIndex,Displayable1.fgColorIndex);
                return newFont;


            default:
                try
                {
                    // Types outside 0 to 8 treat the stored name itself as the font path.
                    newFont=new TMyPngFont(fontNames[index],
                        style,Displayable1.upperCase,encoding,Displayable1.invertColors);
                    return newFont;
                }
                catch (Exception e)
                {
                    Common.fontFallback = true;
                    newFont=new TMyStdFont(Font.STYLE_PLAIN,Font.SIZE_SMALL,5,
                        style,Displayable1.upperCase,encoding,Displayable1.invertColors,0,1);
                    return newFont;
                }
            }
        }
        catch (Exception e)
        {
            // Any other failure, such as an index outside the arrays, returns the font given to
            // initFonts.
            return defaultFont; // error, return default font
        }
    }

    //---------------------------------------------------------------------
    // Find index of font of given type, return -1 if not found
    //---------------------------------------------------------------------
    public static int findFontIndex(int type)
    {
        for (int i=0; i<fontCount; i++)
        {
            if (fontTypes[i]==type) return i;
        }
        return -1;
    }

    //---------------------------------------------------------------------
    // Turn backlight ON or OFF
    //---------------------------------------------------------------------
    public static void setLights(boolean onOff)
    {
        // The state is cached so repeated calls do not call the device each time. Because of this,
        // a change made to the lights elsewhere is not detected here.
        if (lightsOn==onOff) return; // speed up
        lightsOn=onOff;
        if (onOff)
        {
            DeviceControl.setLights(0, 100);
        }
        else
        {
            DeviceControl.setLights(0, 0);
        }
    }

    //---------------------------------------------------------------------
    // Return current time as a string for status screen
    //---------------------------------------------------------------------
    public static String currentTimeString()
    {
        Calendar calendar = Calendar.getInstance();

        int sec = calendar.get(Calendar.SECOND);
        int min = calendar.get(Calendar.MINUTE);
        int hr = calendar.get(Calendar.HOUR_OF_DAY);

        // Minutes and seconds are padded to two digits, but the hour is not. strings[11] is the
        // separator placed between the fields.
        if (min<10 && sec<10) return hr+strings[11]+"0"+min+strings[11]+"0"+sec;
        if (min<10) return hr+strings[11]+"0"+min+strings[11]+sec;
        if (sec<10) return hr+strings[11]+min+strings[11]+"0"+sec;
        return hr+strings[11]+min+strings[11]+sec;
    }

    //---------------------------------------------------------------------
    // Open file in resource directory
    //---------------------------------------------------------------------
    public static final InputStream openResource(String filename) throws IOException
    {
        InputStream inStream;
        try
        {
            // For JAR
            inStream = MIDlet1.instance.getClass().getResourceAsStream(filename);
            // getResourceAsStream returns null rather than throwing, so the null is turned into an
            // exception to reach the fallback.
            if (inStream==null) throw new Exception();
        }
        catch (Exception e)
        {
            // Fall back to the resource: protocol
            inStream = Connector.openInputStream("resource:"+filename);
        }
        return inStream;
    }

    //---------------------------------------------------------------------
    // Convert a byte array to a Java string,
    // using ISO-8859-1 where the phone supports it
    //---------------------------------------------------------------------
    public static final String decodeText(byte text[], int offset, int length)
    {
        if (utf8)
        {
            try { return new String(text,offset,length,"ISO-8859-1"); } catch (Exception e) {}
            // If encoding fails even though ISO-8859-1 was detected, null is returned and callers
            // must handle it.
            return null;
        }
        else
        {
            return new String(text,offset,length);
        }
    }

    //---------------------------------------------------------------------
    // Convert a Java string to a byte array,
    // using ISO-8859-1 where the phone supports it
    //---------------------------------------------------------------------
    public static final byte[] encodeText(String text)
    {
        if (utf8)
        {
            try { return text.getBytes("ISO-8859-1"); } catch (Exception e) {}
            return null;
        }
        else
        {
            return text.getBytes();
        }
    }

    //---------------------------------------------------------------------
    // Read and decode all language strings to memory
    //---------------------------------------------------------------------
    public static final void loadStrings() throws Exception
    {
        collectGarbage();
        strings = new String[126];

        // Open the stream for standard language strings
        DataInputStream inStream = new DataInputStream(openResource("res/rm.dat"));
        byte buffer[] = new byte[100];

        // Read each string
        for (int i=0; i<126; i++)
        {
            // Each record is a one-byte length followed by that many bytes. The file must hold
            // exactly 126 records in this order, because strings are looked up by index.
            inStream.readFully(buffer,0,1); // read the length of the string
            // The length byte is signed, so lengths above 127 become negative and the read throws.
            // Lengths must also fit the 100-byte buffer.
            byte temp = buffer[0];
            inStream.readFully(buffer,0,temp);
            strings[i]=decodeText(buffer,0,temp);
        }

        inStream.close();
    }

    //---------------------------------------------------------------------
    // Show an input form with a prompt; the kind selects which
    // fields and options are shown.
    //---------------------------------------------------------------------
    public static void showInputForm(String prompt, int constraints,
        String defaultValue, byte kind)
    {

        Displayable1.state = 21;
        collectGarbage();

        // Prompts are passed through the text codec so that on-screen text uses the same character
        // mapping as the reader.
        Form form = new Form(MIDlet1.codec.decode(0, false, (byte)0,
            Common.encodeText(prompt), 0, prompt.length(), false));

        // Add command buttons
        form.addCommand(new Command(strings[64],Command.OK,1));
        form.addCommand(new Command(strings[65],Command.CANCEL,2));

        // Add inputs
        if (kind==6 || kind==7)
        {
            // Kinds 6 and 7 only display the value as text, so inputField keeps whatever it held
            // before.
            form.append(new StringItem("",MIDlet1.codec.decode(0, false, (byte)0,
                Common.encodeText(defaultValue),0,defaultValue.length(),false)));
        }
        else
        {
            Displayable1.inputField = new TextField("","",100,constraints);
            form.append(Displayable1.inputField);
            if (kind==2)
            {
                Displayable1.secondField = new TextField(MIDlet1.codec.decode(0, false, (byte)0,
                    Common.encodeText(strings[101]),0,strings[101].length(),false),"0",100,
                    TextField.NUMERIC);
                form.append(Displayable1.secondField);

                // Analyze the file and present web address options, if any
                String s[]=new String[10];
                // findUrls fills at most 10 entries, which matches the size of this array.
                int numUrls=findUrls(s);
                for (int i=0; i<numUrls; i++)
                {
                    try
                    {
                        form.addCommand(new Command(s[i],Command.ITEM,3));
                    }
                    catch (Exception e)
                    {
                        form.addCommand(new Command("[invalid URL]",Command.ITEM,3));
                    }
                }
                // The first address found is put into the fields in advance.
                if (numUrls>0) setUrlFields(s[0]);
            }
            else
            {
                try
                {
                    Displayable1.inputField.setString(defaultValue);
                }
                catch (Exception e)
                {
                    Displayable1.inputField.setString("");
                }
            }
        }

        // This is cleared on every call so that a choice group from an earlier form is not read
        // for a different kind.
        Displayable1.optionsChoice=null;

        // Offer submenu
        if (kind==3)
        {
            Displayable1.optionsChoice = new ChoiceGroup("",ChoiceGroup.MULTIPLE);

            Displayable1.optionsChoice.append(MIDlet1.codec.decode(0, false, (byte)0,
                Common.encodeText(strings[117]),0,strings[117].length(),false),null);
            if (isNotTextFile(defaultValue))
                Displayable1.optionsChoice.setSelectedIndex(0,true);
            if (TMyMMCFile.exists("search.txt"))
            {
                Displayable1.optionsChoice.append(MIDlet1.codec.decode(0, false, (byte)0,
                    Common.encodeText(strings[106]),0,strings[106].length(),false),null);
                // Deleting the old search.txt is preselected only when the card has less than
                // 50000 bytes free.
                if (TMyMMCFile.freeSpace()<50000)
                    Displayable1.optionsChoice.setSelectedIndex(1,true);
            }
            form.append(Displayable1.optionsChoice);
        }

        Displayable1.inputKind=kind;
        form.setCommandListener(MIDlet1.screen);

        Display.getDisplay(MIDlet1.instance).setCurrent(form);
    }

    //---------------------------------------------------------------------
    // Count number of fields separated with a pipes
    //---------------------------------------------------------------------
    private static final int countFields(String prompt)
    {
        int pos=0;
        int count=1;
        // The loop tests for a result greater than 0, so a pipe at index 0 is not counted and
        // stops the scan. For example, "a|b|c" gives 3.
        while ((pos=prompt.indexOf('|',pos))>0) { pos++; count++; }
        return count;
    }

    //---------------------------------------------------------------------
    // Get an individual field from string separated with pipes
    //---------------------------------------------------------------------
    private static final String fieldAt(String prompt, int index)
    {
        int p1=0,p2=0,i=0;

        do
        {
            // Each pass moves p2 to just after the previous pipe. The final field runs to the end
            // of the string.
            p1=prompt.indexOf ('|', p1);
            if (i==index)
            {
                if (p1==-1) p1=prompt.length();
                return prompt.substring(p2,p1);
            }
            i++; p1++; p2=p1;
        }
        while (p1>0);

        // An index beyond the last field returns null.
        return null;
    }

    //---------------------------------------------------------------------
    // Show a centered message box, lines are separated with pipes
    //---------------------------------------------------------------------
    public static void showPopup(String prompt)
    {
        int x, y, h=boxHeight;

        // Drawing is done while holding the back buffer lock so the paint thread does not see a
        // half-drawn box.
        synchronized (Displayable1.backBuffer)
        {
            // See if this is a multiline message
            int numlines = countFields(prompt);
            if (numlines>1)
                h = 2 + 3 + Displayable1.font.height*numlines;

            // Center popup on screen
            x=(Displayable1.screenWidth-boxWidth)/2; y=(Displayable1.screenHeight-h)/2;

            Displayable1.backGraphics.setClip(0,0,Displayable1.screenWidth,Displayable1.screenHeight);
            Displayable1.backGraphics.setGrayScale(255);
            Displayable1.backGraphics.fillRect(x, y, boxWidth-1,h-1);
            Displayable1.backGraphics.setGrayScale(0);

            // Display one or more lines of text
            for (int i=0; i<numlines; i++)
            {
                String text = fieldAt(prompt,i);

                // Position each line horizontally
                Displayable1.font.drawString(Displayable1.backGraphics,
                    x+(boxWidth-Displayable1.font.getStringWidth(text))/2, y+3+i*Displayable1.font.height, text);
            }

            Displayable1.backGraphics.setClip(0,0,Displayable1.screenWidth,Displayable1.screenHeight);
            Displayable1.backGraphics.drawRect(x, y, boxWidth-1,h-1);
        }

        // Only the box area is repainted, and serviceRepaints makes it show before the method
        // returns.
        repaintRegion(x,y,boxWidth,h);
    }

    //---------------------------------------------------------------------
    // Show the busy message box
    //---------------------------------------------------------------------
    public static final void showBusy()
    {
        showPopup(strings[30]);
    }

    //---------------------------------------------------------------------
    // Fill the two input fields from an address text
    //---------------------------------------------------------------------
    public static void setUrlFields(String text)
    {
        try
        {
            // The number follows the last exclamation mark
            int n = text.lastIndexOf('!');
            // A '!' at index 0 or as the last character is not treated as a separator, so the
            // whole text goes into the first field and the second is set to "0".
            if (n<1 || n>text.length()-1)
            {
                Displayable1.inputField.setString(text);
                Displayable1.secondField.setString("0");
            }
            else
            {
                Displayable1.inputField.setString(text.substring(0,n));
                Displayable1.secondField.setString(text.substring(n+1,text.length()));
            }
        }
        catch (Exception e) { Displayable1.inputField.setString("[invalid URL]"); Displayable1.secondField.setString("0"); }
    }

    //---------------------------------------------------------------------
    // Define a file as a non-text file if it's not .txt or .htm file
    //---------------------------------------------------------------------
    public static final boolean isNotTextFile(String filename)
    {
        filename = filename.toUpperCase();
        // The test looks for ".TXT" or ".HTM" anywhere in the name, not only at the end, so
        // ".HTML" also counts as text.
        return !(filename.indexOf(".TXT")>=0 || filename.indexOf(".HTM")>=0);
    }

    //---------------------------------------------------------------------
    // Parse the file near the current position and detect occurrences of
    // web addresses.
    //---------------------------------------------------------------------
    public static int findUrls(String full[])
    {
        int n=0;

        try
        {
            // The first pass looks around the current position and the second looks at the first
            // 384 bytes of the file. The second pass only runs if the first finds nothing.
            for (int md=0; md<2; md++)
            {

                int mp;
                int bc;

                if (md==0)
                {
                    mp=Displayable1.filePosition;
                    // Near the end of the file the window is moved back 128 bytes so the tail can
                    // still be scanned.
                    if (mp > Displayable1.currentFile.length-5) mp -= 128;
                    if (mp<0) mp=0;
                    // The window is the visible range plus 128 bytes on each side.
                    bc=Displayable1.lastPosition-Displayable1.filePosition+128*2;
                }
                else
                {
                    mp=0; bc=384;
                }

                // Read the file near current position
                byte text[]=new byte[bc];
                Displayable1.currentFile.seek(mp);
                // read may return fewer bytes than asked for. If it returns -1, the exception ends
                // the search with what has been found so far.
                String s=decodeText(text,0,Displayable1.currentFile.readBytes(text,0,bc));
                String u=s.toUpperCase();

                int p=-1,pp=0;
                do
                {
                    p=u.indexOf("HTTP://",pp);
                    if (p<0) p = u.indexOf("WWW.",pp);
                    if (p>=0)
                    {
                        int p0=p;
                        // An address ends at whitespace, a comma or a parenthesis, and is capped
                        // at 99 characters.
                        while (
                            (p<s.length()) && (s.charAt(p)>32) && (s.charAt(p)!=',') &&
                            (s.charAt(p)!=')') && (s.charAt(p)!='(') && (p-p0<99))
                            p++;

                        full[n]=s.substring(p0,p);
                        if (full[n].toUpperCase().startsWith("HTTP://"))
                            full[n]=full[n].substring(7,full[n].length());
                        // Addresses containing this host are dropped from the list.
                        if (full[n].toUpperCase().indexOf("WWW.HOMEPAGE.EXAMPLE")<0) n++;

                        pp=p;
                    }
                }
                while ((p!=-1)&&(n<10));

                if (n!=0) return n;
            }
        }
        catch (Exception e)
        {
        }

        return n;
    }

    //---------------------------------------------------------------------
    // Draw single progress bar
    // Negative percent values create a sliding square
    //---------------------------------------------------------------------
    public static void drawProgress(int percent, int kbytes, int totalKbytes)
    {
        // Construct box coordinates
        int x=(Displayable1.screenWidth-boxWidth)/2;
        int y=Displayable1.screenHeight/2+9;

        synchronized (Displayable1.backBuffer)
        {

            // Clear box background
            Displayable1.backGraphics.setClip(0,0,Displayable1.screenWidth,Displayable1.screenHeight);
            Displayable1.backGraphics.setGrayScale(255);
            Displayable1.backGraphics.fillRect(x, y, boxWidth-1,boxHeight-1);

            // Display frame around progress box
            Displayable1.backGraphics.setGrayScale(0);
            Displayable1.backGraphics.drawRect(x, y, boxWidth-1,boxHeight-1);

            // Display "/xxxKb" string, if needed
            if (kbytes>0)
            {
                String s;

                if (totalKbytes>0)
                    s=Integer.toString(kbytes)+"/"+Integer.toString(totalKbytes)+"Kb";
                else
                    s=Integer.toString(kbytes)+"Kb";

                Displayable1.font.drawString(Displayable1.backGraphics,
                    x+(boxWidth-Displayable1.font.getStringWidth(s))/2, y+3, s);

            }

            // Display progress bar
            Displayable1.backGraphics.setClip(0,0,Displayable1.screenWidth,Displayable1.screenHeight);
            if (percent>0)
            {
                // A full bar corresponds to percent 70, not 100. For example, with boxWidth 64 and
                // percent 35, the inverted width is 60*35/70 = 30.
                invertRegion(x+2, y+2, (boxWidth-4)*percent/70, boxHeight-4,
                    Displayable1.backGraphics, Displayable1.directGraphics);
            }
            else if (percent!=0)
            {
                // Negative values place a 4-pixel block at a position based on -percent, with 70
                // again meaning the right end.
                invertRegion(x+2+(boxWidth-4-4)*(-percent)/70, y+2, 4, boxHeight-4,
                    Displayable1.backGraphics, Displayable1.directGraphics);
            }
        }
        repaintScreen();
    }

    //---------------------------------------------------------------------
    // Return the length of the longest prefix that fits the given width
    // and advance the horizontal scroll position when its timer expires.
    // Returns -1 if the text fits and no scrolling is in progress.
    //---------------------------------------------------------------------
    public static final int fitPrefixLength(String s, int n, int lim)
    {
        int d=n-Displayable1.lineCount;

        boolean f=true;
        // The substring is shortened one character at a time until it fits within lim pixels. d
        // starts at the number of characters left after the scroll offset.
        while (Displayable1.font.getStringWidth(s.substring(0,d))>lim)
        {
            d--;
            f=false;
        }

        // A return of -1 means the text fits and no scroll is active, so the caller draws nothing
        // extra.
        if (f&&Displayable1.lineCount==0) return -1;

        // Continue scrolling if time limit has expired
        long t=System.currentTimeMillis();
        if (Displayable1.tickCount < t)
        {
            if (f)
            {
                Displayable1.lineCount=0;
                // Once the end of the text is visible, scrolling pauses for 2 seconds and then
                // restarts from the beginning. While text is still hidden, it advances one
                // character every 300 ms.
                Displayable1.tickCount=t+2000;
            }
            else
            {
                Displayable1.lineCount++;
                Displayable1.tickCount=t+300;
            }
        }

        return d;
    }

    //---------------------------------------------------------------------
    // Draw file status screen
    //---------------------------------------------------------------------
    public static void drawStatusScreen()
    {
        String n, s0;
        int q=14,m;
        long percent;

        clearWithColor(Displayable1.backBuffer,Displayable1.backGraphics,palette[0]);

        // Display heading
        int x=3,y=3;

        Displayable1.backGraphics.setClip(0,0,Displayable1.screenWidth,Displayable1.screenHeight);
        Displayable1.backGraphics.setGrayScale(255);

        // Diagonal line pattern in the background
        for(int i=0; i<Displayable1.screenHeight+10; i+=10)
            for(int j=-10; j<Displayable1.screenWidth; j+=2)
                Displayable1.backGraphics.drawLine(j, i, j+10, i+10);

        Displayable1.backGraphics.setGrayScale(255);
        Displayable1.backGraphics.fillRect(x, y, Displayable1.screenWidth-6,Displayable1.screenHeight-6);
        Displayable1.backGraphics.setGrayScale(0);
        Displayable1.backGraphics.drawRect(x, y, Displayable1.screenWidth-7,Displayable1.screenHeight-7);

        s0 = strings[66]+currentTimeString();
        Displayable1.font.drawString(Displayable1.backGraphics,
            (Displayable1.screenWidth-Displayable1.font.getStringWidth(s0))/2, y+2, s0);
        invertRegion(x+1, y+1, (Displayable1.screenWidth-6)-2, 2+Displayable1.font.height,
            Displayable1.backGraphics, Displayable1.directGraphics);

        // Use half the line spacing if the full spacing does not fit on screen
        int top=(Displayable1.screenHeight-4-74-2-11)/2;
        if (top < 0)
        {
            q=14/2;
            top=(Displayable1.screenHeight-4-37-2-11)/2;
        }

        // Keep track of screen position for painting each line
        m=9+top;

        // Name of the current file for display
        n=MIDlet1.codec.encode(Displayable1.currentPath);

        // Display label line
        s0=strings[67];
        Displayable1.font.drawString(Displayable1.backGraphics,
            (Displayable1.screenWidth-Displayable1.font.getStringWidth(s0))/2+1, m, s0); m+=q;

        // Display file name

        int w;
        w=Displayable1.font.getStringWidth(n);

        if (w<=Displayable1.screenWidth-6-5)
            Displayable1.font.drawString(Displayable1.backGraphics,(Displayable1.screenWidth-w)/2+1,m,n);
        else
        {
            // Scroll long names horizontally
            String buffer=n;
            int endIndex=buffer.length();
            // The offset is reset if it runs past the end, for example after a change to a shorter
            // name.
            if (Displayable1.lineCount>endIndex-1) Displayable1.lineCount=0;

            String visible=buffer.substring(Displayable1.lineCount, endIndex);
            int position=fitPrefixLength(visible, endIndex, Displayable1.screenWidth-6-5);

            if (position!=-1)
                Displayable1.font.drawString(Displayable1.backGraphics, 6, m,
                    visible.substring(0, position));
        }


        m+=q;

        // Display position in file
        m+=1;

        // Positions are shown as 1-based counts of 128-byte pages. For example, position 300 in a
        // 1000-byte file shows 3/8.
        s0 = strings[68]+(Displayable1.filePosition/128+1)+"/"+(Displayable1.currentFile.length/128+1);
        Displayable1.font.drawString(Displayable1.backGraphics,
            (Displayable1.screenWidth-Displayable1.font.getStringWidth(s0))/2, m, s0);
        m+=q;

        // Display percent read
        if (Displayable1.currentFile.length > 0)
        {
            // The value is scaled by 10000 to give two decimals, with one page added so the last
            // page shows 100%. For example, (300+128)*10000/1000 = 4280, shown as 42 and 80
            // separated by strings[91]. The fraction part is not zero-padded.
            percent=(long)(Displayable1.filePosition+128)*10000L/Displayable1.currentFile.length;
            if (percent>10000) percent=10000;
        }
        else percent=10000;
        s0 = strings[90]+percent/100+strings[91]+percent%100+"%";
        Displayable1.font.drawString(Displayable1.backGraphics,
            (Displayable1.screenWidth-Displayable1.font.getStringWidth(s0))/2, m, s0);
        m+=q;

        // Display file size
        m+=1;

        // The size is rounded up to whole kilobytes. For example, 1025 bytes shows as 2Kb.
        s0 = strings[69]+((Displayable1.currentFile.length+1023)/1024)+"Kb";
        Displayable1.font.drawString(Displayable1.backGraphics,
            (Displayable1.screenWidth-Displayable1.font.getStringWidth(s0))/2, m, s0);
        m+=q;

        s0 = strings[70]+(TMyMMCFile.freeSpace()/1024)+"Kb";
        Displayable1.font.drawString(Displayable1.backGraphics,
            (Displayable1.screenWidth-Displayable1.font.getStringWidth(s0))/2, m, s0);

        repaintScreen();
    }

    //---------------------------------------------------------------------
    // Get current foreground color
    //---------------------------------------------------------------------
    public static final int getForeground()
    {
        return Displayable1.invertColors ? 255 : 0;
    }

    //---------------------------------------------------------------------
    // Get current background color
    //---------------------------------------------------------------------
    public static final int getBackground()
    {
        return Displayable1.invertColors ? 0 : 255;
    }

    //---------------------------------------------------------------------
    // Create string for status text depending on scroll mode
    //---------------------------------------------------------------------
    public static final String getStatusText()
    {
        if (Displayable1.statusBarMode==1)
            return Common.strings[45]+Common.strings[92];
        else if (Displayable1.statusBarMode==2)
            return Common.strings[45]+Common.strings[93];
        else
            return Common.strings[45]+Common.strings[10];
    }

    //---------------------------------------------------------------------
    // Call garbage collector if we are running on low-memory device
    //---------------------------------------------------------------------
     public static final void collectGarbage()
    {
        if (lowMemory)
            System.gc();
    }

    //---------------------------------------------------------------------
    // Sleep or delay for the requested number of milliseconds
    //---------------------------------------------------------------------
    public static final void sleep(int millis)
    {
        try
        {
            Thread.sleep(millis);
        }
        catch (Exception e)
        {
        }
    }

    //---------------------------------------------------------------------
    // Swap the order of four bytes of 32-bit integer value
    //---------------------------------------------------------------------
    public static final int swapEndian(int x)
    {
        // Byte order is reversed. For example, 0x11223344 becomes 0x44332211. The last term masks
        // after the shift because >> carries the sign bit.
        return ((x&0xff)<<24) | ((x&0xff00)<<8) | ((x&0xff0000)>>8) | ((x>>24)&0xff);
    }


    //---------------------------------------------------------------------
    // Process timer-based events
    //---------------------------------------------------------------------
    public static final void checkTimers()
    {
        long t = System.currentTimeMillis();

        // Check if been idle for a while
        long d = Displayable1.lastActivity+Displayable1.idleMinutes*1000*60;
        if (Displayable1.idleMinutes>0)
        {

            if (d < t)
            {
                showPopup(strings[62]);
            }

            if (d+10000 < t)
            {
                // Repaint 10 sec later
                Displayable1.requestExit();
            }
        }

        // See if need to ping
        if (Displayable1.lastPing+Displayable1.pingMinutes*60*1000 < t && Displayable1.pingMinutes!=0)
        {
            // lastPing moves forward by exactly one period rather than being set to the current
            // time, so the interval does not drift. After a long gap it fires once on each call
            // until it catches up.
            Displayable1.lastPing=Displayable1.lastPing+Displayable1.pingMinutes*60*1000;
            showPopup(strings[63]);
        }

        // Turn off backlight if been inactive for a while
        if (Displayable1.slideshowSlot==0 && t > Displayable1.lastActivity+Displayable1.backlightMinutes*1000*60)
            setLights(false);
    }

    //---------------------------------------------------------------------
    // Draw a framed box with shadow lines at the right edge of the screen
    //---------------------------------------------------------------------
    public static final void drawIndicatorBox(Graphics graphics, int y)
    {
        graphics.setClip(0,0,Displayable1.screenWidth,Displayable1.screenHeight);
        graphics.setGrayScale(255);
        graphics.fillRect(Displayable1.screenWidth-1-Displayable1.buttonWidth, y+1,
            Displayable1.buttonWidth-3, Displayable1.font.height+1);
        graphics.setGrayScale(0);
        graphics.drawRect(Displayable1.screenWidth-2-Displayable1.buttonWidth, y,
            Displayable1.buttonWidth-2, Displayable1.font.height+2);
        graphics.drawLine(Displayable1.screenWidth-1-Displayable1.buttonWidth, y+3+Displayable1.font.height,
            Displayable1.screenWidth-6, y+3+Displayable1.font.height);
        graphics.drawLine(Displayable1.screenWidth-3, y, Displayable1.screenWidth-3, y+Displayable1.font.height);
        graphics.drawLine(Displayable1.screenWidth-5, y+1+Displayable1.font.height,
            Displayable1.screenWidth-5, y+1+Displayable1.font.height);
    }

    //---------------------------------------------------------------------
    // Draw color sample boxes next to the color items of the menu
    //---------------------------------------------------------------------
    private static final void drawFocusMarks()
    {
        if (Displayable1.subState==6 && colorDisplay)
        {
            for (int j=0; j<Displayable1.visibleRows && j+Displayable1.scrollOffset<Displayable1.lines.length; j++)
            {
                // Menu rows 5 and 6 are the background and foreground colour entries, and each
                // gets a sample of its colour.
                if ((j+Displayable1.scrollOffset==5)||(j+Displayable1.scrollOffset==6))
                {
                    if (j+Displayable1.scrollOffset==5) Displayable1.backGraphics.setColor(palette[Displayable1.bgColorIndex]);
                    else Displayable1.backGraphics.setColor(palette[Displayable1.fgColorIndex]);

                    Displayable1.backGraphics.setClip(0,0,Displayable1.screenWidth,Displayable1.screenHeight);
                    int x=Displayable1.contentWidth-Displayable1.font.height-6, y=
                        8+Displayable1.font.height+j*(Displayable1.font.height+1)-1;
                    Displayable1.backGraphics.fillRect(x,y,Displayable1.font.height+1,Displayable1.font.height+1);
                    Displayable1.backGraphics.setGrayScale(0);
                    Displayable1.backGraphics.drawRect(x-1, y-1, Displayable1.font.height+2,Displayable1.font.height+2);
                }
            }
        }
    }

    //---------------------------------------------------------------------
    // Draw menu focus box
    //---------------------------------------------------------------------
    public static final void toggleCursor()
    {
        // Draw selection box
        synchronized (Displayable1.backBuffer)
        {
            // The selection bar is drawn by inverting the region, so drawing it twice in the same
            // place clears it.
            Common.invertRegion(4, /* frame */
                7+Displayable1.font.height+(Displayable1.font.height+1)*Displayable1.cursorRow,
                Displayable1.contentWidth-7, Displayable1.font.height+1,
                Displayable1.backGraphics, Displayable1.directGraphics);

            // Draw a dot, if on last line of menu
            if (Displayable1.cursorRow==Displayable1.visibleRows-1)
            {
                Displayable1.backGraphics.setClip(0,0,Displayable1.screenWidth,Displayable1.screenHeight);
                Displayable1.backGraphics.setGrayScale(0);
                Displayable1.backGraphics.drawLine(Displayable1.contentWidth-4, Displayable1.screenHeight-5,
                    Displayable1.contentWidth-4, Displayable1.screenHeight-5);
            }
        }

        drawFocusMarks();
    }

    //---------------------------------------------------------------------
    // Draw horizontally scrolling item of the file list menu
    // fullRedraw - if item changed, else only update scrolling text
    //---------------------------------------------------------------------
    public static final void setMarquee(boolean fullRedraw)
    {
        int endIndex, position;
        TMyFont font=Displayable1.font;
        String visible,buffer;

        // Return if no scrolling text visible
        if (Displayable1.cursorRow+Displayable1.scrollOffset<4) return;

        int maxDisplayWidth = Displayable1.contentWidth-10;

        synchronized (Displayable1.backBuffer)
        {

            // Change contents of the scrolling position
            buffer = MIDlet1.codec.encode(Common.fileNames[Displayable1.cursorRow+Displayable1.scrollOffset-4]);
            endIndex=buffer.length();
            if (Displayable1.lineCount>=endIndex) Displayable1.lineCount=0;
            visible = buffer.substring(Displayable1.lineCount, endIndex);

            if ((position=Common.fitPrefixLength(visible, endIndex, maxDisplayWidth))==-1)
                return;

            // Clear selection box
            Displayable1.backGraphics.setClip(0,0,Displayable1.screenWidth,Displayable1.screenHeight);
            Displayable1.backGraphics.setGrayScale(255);
            Displayable1.backGraphics.fillRect(4,7+font.height+Displayable1.cursorRow*(font.height+1),
                Displayable1.contentWidth-7, font.height+1);

            if (fullRedraw)
            {
                // Redraw full line of text

                font.drawString(Displayable1.backGraphics, 6, 8+font.height+Displayable1.cursorRow*(font.height+1),
                    Displayable1.lines[Displayable1.cursorRow+Displayable1.scrollOffset]);

                // Reset index used for horizontal text scroll
                Displayable1.lineCount=0;

                // Draw vertical scrolling glyphs, if needed

                if (Displayable1.scrollOffset>0)
                    font.drawBytes(Displayable1.backGraphics, Displayable1.contentWidth-10, 8+font.height,
                        Displayable1.scrollUpGlyph,0,1,false);
                if (Displayable1.scrollOffset+Displayable1.visibleRows<Displayable1.lines.length)
                    font.drawBytes(Displayable1.backGraphics, Displayable1.contentWidth-10,
                        8+font.height+(font.height+1)*(Displayable1.visibleRows-1),
                        Displayable1.scrollDownGlyph,0,1,false);
            }
            else
            {
                font.drawString(Displayable1.backGraphics, 6, 8+font.height+Displayable1.cursorRow*(font.height+1),
                    visible.substring(0, position));
            }
        }

        toggleCursor();

        // A full redraw is left for the caller to repaint, while scroll updates repaint here.
        if (!fullRedraw) repaintScreen();
    }

    //---------------------------------------------------------------------
    // Clear the image with a special color
    //---------------------------------------------------------------------
    public static final void clearWithColor(Image image, Graphics graphics, int color)
    {
        int cx, cy;

        cx=image.getWidth();
        cy=image.getHeight();

        // Only the RGB bytes are used; any alpha byte in color is ignored.
        graphics.setColor((color>>16)&0xff,(color>>8)&0xff,color&0xff);
        graphics.setClip(0,0,cx,cy);
        graphics.fillRect(0,0,cx,cy);
    }

    //---------------------------------------------------------------------
    // Request repainting a region on the canvas/screen
    //---------------------------------------------------------------------
    public static final void repaintRegion(int x, int y, int xmax, int ymax)
    {
        ((Canvas)MIDlet1.screen).repaint(x,y,xmax,ymax);
        ((Canvas)MIDlet1.screen).serviceRepaints();
    }

    //---------------------------------------------------------------------
    // Request repainting the whole canvas/screen
    //---------------------------------------------------------------------
    public static final void repaintScreen()
    {
        ((Canvas)MIDlet1.screen).repaint();
        ((Canvas)MIDlet1.screen).serviceRepaints();
    }

    //---------------------------------------------------------------------
    // Load image from a file into memory
    //---------------------------------------------------------------------
    public static Image loadImage(String filename) throws Exception
    {
        TMyFile file=null;

        file = TMyResourceFile.openResourceFile(filename);

        // Load image bytes to a buffer
        int cb=file.length;
        byte buffer[]=new byte[cb];
        file.readBytes(buffer,0,cb);
        file.close();

        Image img = null;

        return Image.createImage(buffer, 0, cb);
    }


    private static String manifestText = null;

    //---------------------------------------------------------------------
    // Read property from manifest
    //---------------------------------------------------------------------
    public static final String manifestValue(String s)
    {
        // Return from application properties if any,
        // else search res/manifest.txt
        String ret = ((MIDlet)MIDlet1.instance).getAppProperty(s);
        if (ret!=null)
            return ret;

        // The manifest file is read only once and cached. Application properties are always
        // checked first, and a failed read returns null and is tried again on the next call.
        if (manifestText==null)
        {
            try
            {
                TMyFile file = TMyFile.open("resource:res/manifest.txt");
                int cb=file.length;
                byte buffer[]=new byte[cb];
                file.readBytes(buffer,0,cb);
                manifestText = new String(buffer, 0, cb);
                file.close();
            }
            catch (Exception e)
            {
                return null;
            }
        }

        int p1, p2;
        // Keys are found by plain substring search for "name: ", so a key that ends another key's
        // name can match that key instead.
        p1 = manifestText.indexOf(s+": ");
        if (p1==-1) return null;
        // The value ends at the newline. With CRLF line endings, the carriage return stays in the
        // returned value.
        p2 = manifestText.indexOf("\n", p1+s.length()+2);
        if (p2==-1) p2=manifestText.length();
        return manifestText.substring(p1+s.length()+2, p2);
    }

    //---------------------------------------------------------------------
    // Check if a keycode is associated with an operation. Search lists of
    // key codes and game actions, separated by semicolon.
    //---------------------------------------------------------------------
     public static boolean matchesKey(String op, int code, boolean rotate)
    {
        // rotate selects a separate set of key definitions whose names are prefixed with MENU.
        if (rotate) op="MENU"+op;

        String s = manifestValue("KEY_"+op);
        if (s==null) return false;
        s=s.trim();
        String s1,s2;
        // The value has the form "codes;actions". Each part is a comma-separated list, and the
        // part after the semicolon is matched against game actions.
        int p1 = s.indexOf(";");
        if (p1>=0)
        {
            s1=s.substring(0,p1);
            s2=s.substring(p1+1);
        }
        else
        {
            s1=s;
            s2="";
        }

        String c=String.valueOf(code);
        // All four tests together match c as a whole list entry, so a code like 5 does not match
        // inside 15.
        if (s1.equals(c) || s1.startsWith(c+',') ||
            s1.indexOf(','+c+',')>=0 || s1.endsWith(','+c))
            return true;

        c=String.valueOf(((Canvas)MIDlet1.screen).getGameAction(code));
        if (s2.equals(c) || s2.startsWith(c+',') ||
            s2.indexOf(','+c+',')>=0 || s2.endsWith(','+c))
            return true;

        return false;
    }

} // class Common
