import javax.microedition.lcdui.Graphics;

/**
* Abstract base class of the fonts that draw the pages and menus.
*/
public abstract class TMyFont
 {
  public byte    fontType;  // 0 for a system font, 1 for a font image
  public byte    encoding;  // code page table, 0 for none
  public byte    textStyle; // style table, 0 for none
  public byte    height;    // glyph height in pixels
  public boolean mirrored;  // colours swapped
  public boolean upperCase; // letters drawn as capitals
  public boolean valid;     // colours can be inverted
  public int     hash;      // font type this font was made for
  public int     foreColor;
  public int     backColor;

  public abstract void drawString(Graphics g, int x, int y, String s);
  public abstract void drawBytes(Graphics g, int x, int y, byte[] s, int shrtOfs, int shrtLen, boolean pShiftRTL);
  public abstract int getBytesWidth(byte[] s, int len);
  public abstract int getStringWidth(String s);
  public abstract int getCharWidth(byte c);
 }
