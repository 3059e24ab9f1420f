/*
 * Draws and measures text with the platform system font. Text is first turned into bytes, then
 * decoded back through MIDlet1.codec using this font's style, upper-case and encoding settings,
 * and the result goes to Font or Graphics. Colours are indexes into Common.palette, exchanged when
 * mirrored.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class TMyStdFont extends TMyFont
 {
  private Font font;

  /// ------------------------------------------------

  public TMyStdFont(int style, int size, int aHash, byte aType, boolean aUpperCase, byte aEncoding, boolean aMirrored, int aForeColor, int aBackColor) throws Exception
   {
    fontType  = 0;
    encoding  = aEncoding;
    textStyle = aType;
    mirrored  = aMirrored;
    upperCase = aUpperCase;
    hash      = aHash;
    valid     = true;

    font = Font.getFont(Font.FACE_SYSTEM, style, size);
    // The font height is stored in a byte field.
    height  = (byte)font.getHeight();
    
    // Mirroring exchanges the palette entries, so foreColor takes the background index.
    if (aMirrored)
     {
      foreColor = Common.palette[aBackColor];
      backColor = Common.palette[aForeColor];
     }
    else
     {
      foreColor = Common.palette[aForeColor];
      backColor = Common.palette[aBackColor];
     }
   }
   
  /// ------------------------------------------------

   public void drawString(Graphics g, int x, int y, String s)
    {
     // The character count of s is passed as the byte count for the encoded array.
     drawBytes(g, x, y, Common.encodeText(s), 0, s.length(), false);
    }

  public void drawBytes(Graphics g, int x, int y, byte[] s, int shrtOfs, int shrtLen, boolean pShiftRTL)
   {
    if (shrtLen == 0) return;

    g.setFont(font);

    if (mirrored)
     g.setGrayScale(255);
    else
      g.setGrayScale(0);

    g.setColor(foreColor);

    g.drawString(MIDlet1.codec.decode(textStyle, upperCase, encoding, s, shrtOfs, shrtLen, pShiftRTL), x, y, Graphics.TOP | Graphics.LEFT);
   }

  /// ------------------------------------------------

  public int getBytesWidth(byte[] txt, int len)
   {
    if (len == 0) return 0;
    return font.stringWidth(MIDlet1.codec.decode(textStyle, upperCase, encoding, txt, 0, len, false));
   }

  public int getStringWidth(String txt)
   {
    if (txt.length() == 0) return 0;
    return font.stringWidth(MIDlet1.codec.decode(textStyle, upperCase, encoding, Common.encodeText(txt), 0, txt.length(), false));
   }

  public int getCharWidth(byte c)
   {
    // A one-byte array lets a single character go through the same decode path as whole strings.
    byte[] i = new byte[1];
           i[0] = c;
    return font.stringWidth(MIDlet1.codec.decode(textStyle, upperCase, encoding, i, 0, 1, false));
   }

  /// ------------------------------------------------
 }
