/*
 * Loads a bitmap font from a file whose header holds an image offset, glyph height, row height and
 * two colours, then one width byte for each code 32–255 and a length-prefixed image holding the
 * glyphs. The constructor works out each glyph's cell in that image by packing the widths left to
 * right in rows no wider than 200 pixels. It can then remap codes 128–255 through encoding, style
 * and upper-case tables from TCPMan. Drawing clips the target to one glyph cell and draws the
 * whole image shifted so that cell lands under the clip, while measuring sums the same width
 * table.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TMyPngFont extends TMyFont
 {
  private Image image; // Image holding all glyphs of the font
  private DirectGraphics directGraphics;
  private Graphics imageGraphics;

  private short[] glyphX, glyphY; // Glyph's top-left corner coords in the font image
  private byte[]  glyphWidth; // Glyph's width

  public  byte    rowHeight;  // Zero in old format fonts

  /// ------------------------------------------------

  private static final boolean isZero(byte i)
   {
    return i == 0;
   }

  public TMyPngFont(String aFileName, byte aStyle, boolean aUpperCase, byte aEncoding, boolean aMirrored) throws Exception
   {
    fontType  = 1;
    encoding  = aEncoding;
    textStyle = aStyle;
    upperCase = aUpperCase;
    hash      = computeHash(aFileName);
    mirrored  = aMirrored;

    Common.collectGarbage();

    glyphX     = new short[256];
    glyphY     = new short[256];
    glyphWidth = new byte[256];

    TMyFile inFile;
    int     w;

    inFile = TMyFile.open(aFileName);

    // The first two bytes must match the font signature; anything else is rejected before any
    // header field is read.
    if (inFile.readShort() != 0x3401)
     {
      inFile.close();
      throw new Exception();
     }

    try
     {
      // Offset to image data
      w = inFile.readInt();

      height    = inFile.readByte();
      rowHeight = inFile.readByte();

      foreColor = inFile.readInt();
      backColor = inFile.readInt();

      // Mirrored fonts draw with the two header colours exchanged.
      if (aMirrored)
       {
        int t = foreColor;
        foreColor = backColor;
        backColor = t;
       }

      // Codes 0–31 get width zero, so the draw and measure loops skip them; those loops also map
      // characters above 255 to code 0.
      for (int i=0; i < 32; i++)
       {
        glyphX[i] = 0;
        glyphY[i] = 0;
        glyphWidth[i] = 0;
       }

      int x, y, i;

      x = 0;
      y = 0;

      for (i=32; i < 256; i++)
       {
        byte l = inFile.readByte();

        // A glyph that would pass x = 200 starts a new row one glyph height lower. For example, x
        // = 190 and l = 12 give 202, so the glyph is placed at (0, y + height).
        if (x + l > 200)
         {
          x  = 0;
          y += height;
         }

        glyphX[i]     = (short)x;
        glyphY[i]     = (short)y;
        glyphWidth[i] = l;

        x += l;
       }

      // A zero row height marks an old-format file, which counts as valid whatever offset it
      // holds; a new-format file is valid only if its image offset lies inside the file.
      boolean oldFormat = isZero(rowHeight);

      // Support for old format fonts
      valid = oldFormat || w < inFile.length;

      // Only mirrored new-format fonts jump to the stored offset; every other case reads the image
      // that follows directly after the width table.
      if (aMirrored)
       {
        // Seek to the image data offset
             if (!oldFormat)
              inFile.seek(w);
       }

      // The image block starts with its own byte length, which sizes the buffer passed to
      // createImage.
      w = inFile.readInt();

      Common.collectGarbage();

      byte imgBuff[] = new byte[w];

      inFile.readBytes(imgBuff, 0, w);

      inFile.close();
      inFile = null;

      Common.collectGarbage();

      image         = DirectUtils.createImage(imgBuff, 0, w);
      imgBuff       = null;
    
      imageGraphics = image.getGraphics();

      // Get DirectGraphics object for the image being created
      directGraphics = DirectUtils.getDirectGraphics(imageGraphics);

      // Inverse mode
           if (aMirrored && (oldFormat))
            invertImage();

      // ---------------------------------------------------

      byte[] enc1 = aEncoding > 0           ?   TCPMan.tables[aEncoding - 1] : null;
      byte[] enc2 = (aStyle > 0)            ?   TCPMan.tables[3]             : null;

      // The upper half is rebuilt only when an encoding, a style or upper-casing is asked for;
      // otherwise codes 128–255 keep the cells read from the file.
      if ((enc1 != null) || (enc2 != null) || aUpperCase)
       {
        // The new cells go into temporary arrays first because they are looked up in the upper
        // half being replaced; writing in place would let later codes read cells that were already
        // overwritten.
        short[] tx = new short[128];
        short[] ty = new short[128];
        byte[] tw  = new byte[128];

        for (i=0; i < 128; i++)
         {
          int ci;

          // Map through the encoding table
          if (enc1 != null)
           {
            // An encoding byte below 128 gives a negative index. This skips the style table and,
            // after the +128 below, selects that raw byte. For example, 0xC0 gives 64, which
            // becomes enc2[64] with a style or 192 without one.
            ci = (enc1[i] & 0xFF)-128;
           }
          else
            ci = i;

          // Apply font style replacements
          if ((enc2 != null) && (ci >= 0))
           ci = enc2[ci] & 0xFF;
          else
            ci += 128;

          // Translate to upper case
          if (aUpperCase && (ci >= 128))
           ci = TCPMan.upperCaseTable[ci - 128] & 0xFF;

          // Copy glyph params
          tx[i] = glyphX[ci];
          ty[i] = glyphY[ci];
          tw[i] = glyphWidth[ci];
         }

        // Replace the upper half of the glyph tables
        System.arraycopy(tx, 0, glyphX,     128, 128);
        System.arraycopy(ty, 0, glyphY,     128, 128);
        System.arraycopy(tw, 0, glyphWidth, 128, 128);

        if (aStyle > 0)
         {
          // Lowercase letters use the uppercase glyphs
          System.arraycopy(glyphX,      0x41, glyphX,     0x61, 26);
          System.arraycopy(glyphY,      0x41, glyphY,     0x61, 26);
          System.arraycopy(glyphWidth,  0x41, glyphWidth, 0x61, 26);
         }
       }
     }
    catch (Exception e)
     {
      // a file that ends early still gets closed
      if (inFile != null) inFile.close();
      throw e;
     }
   }

  /// ------------------------------------------------
  
  private void invertImage()
   {
    Common.invertRegion(0, 0, image.getWidth(), image.getHeight(), imageGraphics, directGraphics);
   }

  /// ------------------------------------------------

  public void drawString(Graphics g, int x, int y, String s)
   {
    for (int i = 0; i < s.length(); i++)
     {
      char c = s.charAt(i);

      // Characters beyond the 0–255 table map to code 0, whose width is zero, so they are neither
      // drawn nor advance x.
      if (c > 255) c = 0;

      if (glyphWidth[c] != 0)
       {
        // Glyphs lying wholly left of x = 0 are not drawn but still advance x. The clip set for
        // the last glyph stays on g after the call.
        if (x + glyphWidth[c] >= 0)
         {
          // Clip to the glyph cell and draw the font image shifted under it
          g.setClip(x, y, glyphWidth[c], height);
          g.drawImage(image, x - glyphX[c], y - glyphY[c], Graphics.TOP | Graphics.LEFT);
         }

        x += glyphWidth[c];
       }
     }
   }

  public void drawBytes(Graphics g, int x, int y, byte[] s, int shrtOfs, int shrtLen, boolean pShiftRTL)
   {
    int i, iStart, iLimit, iDec;

    // With pShiftRTL the bytes are walked from the last one of the range backwards, still
    // advancing x to the right.
    if (pShiftRTL)
     {
      iStart = shrtOfs + shrtLen-1;
      iLimit = -1;
      iDec   = -1;
     }
    else
     {
      iStart = shrtOfs;
      iLimit = shrtOfs + shrtLen;
      iDec   = 1;
     }

    for (i = iStart; i != iLimit; i+=iDec)
     {
      int c = s[i];

      // Bytes are signed in Java; adding 256 turns, for example, -1 into index 255.
      if (c < 0) c = 256 + c;

      if (glyphWidth[c] != 0)
       {
        if (x + glyphWidth[c] >= 0)
         {
          // Clip to the glyph cell and draw the font image shifted under it
          g.setClip(x, y, glyphWidth[c], height);
          g.drawImage(image, x - glyphX[c], y - glyphY[c], Graphics.TOP | Graphics.LEFT);
         }

        x += glyphWidth[c];
       }
     }
   }

  /// ------------------------------------------------

  public int getBytesWidth(byte[] s, int len)
   {
    // Sums the widths of the first len bytes of s, with the same signed-to-unsigned mapping as
    // drawBytes.
    int w = 0;

    for (int i = 0; i < len; i++)
     {
      int c = s[i];
    
      if (c < 0) c = 256 + c;

      w += glyphWidth[c];
     }

    return w;
   }

  public int getStringWidth(String s)
   {
    int w = 0;

    for (int i = 0; i < s.length(); i++)
     {
      char c = s.charAt(i);

      if (c > 255) c = 0;

      w += glyphWidth[c];
     }

    return w;
   }

  public int getCharWidth(byte c)
   {
    int i = c;
    
    if (i < 0) i = 256 + i;

    return glyphWidth[i];
   }

  /// ------------------------------------------------

  static int computeHash(String s)
   {
    // Upper-casing makes the hash ignore case. For "A": h = (0+0)^65 = 65, which is raised to 1065
    // and returned as 1075.
    s=s.toUpperCase();
    
    int h = 0;

    for (int j=0; j<s.length(); j++)  h = (h + j) ^ s.charAt(j);
    for (; h < 1000; h += 1000);

    return 10 + h;
   }

  /// ------------------------------------------------

  public static final boolean isValidFont(String aFileName)
   {
    // Reads only the header, without checking the signature. It returns true when the image offset
    // lies inside the file or the row height is zero; an open failure or a short read gives false.
    boolean rv = false;

    TMyFile inFile;

    try
     {
      inFile = TMyFile.open(aFileName);
     }
    catch (Exception e)
     {
      return false;
     }

    try
     {
      int w;
      byte flag;

      inFile.readShort();        // Signature
      w = inFile.readInt();   // Offset to image data

      inFile.readByte(); // Glyph height
      flag = inFile.readByte(); // Row height, zero in old format fonts

      rv = (w < inFile.length) || isZero(flag);
     }
    catch (Exception ft)
     {
     }

    inFile.close();
    inFile = null;

    return rv;
   }

 }
