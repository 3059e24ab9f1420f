// Stand-in for the Nokia UI API interface of the same name, which no package registry serves:
// pixel access to what a Graphics draws on. DirectUtils gives the implementation.
package com.nokia.mid.ui;

public interface DirectGraphics {

    /**
     * Codes here run 1 to 11; Nokia's follow the bit layout, such as 565 for TYPE_USHORT_565_RGB.
     */
    int TYPE_BYTE_1_GRAY = 1;
    int TYPE_BYTE_1_GRAY_VERTICAL = 2;
    int TYPE_BYTE_2_GRAY = 3;
    int TYPE_BYTE_4_GRAY = 4;
    int TYPE_BYTE_8_GRAY = 5;
    int TYPE_BYTE_332_RGB = 6;
    int TYPE_USHORT_444_RGB = 7;
    int TYPE_USHORT_555_RGB = 8;
    int TYPE_USHORT_565_RGB = 9;
    int TYPE_USHORT_4444_ARGB = 10;
    int TYPE_USHORT_1555_ARGB = 11;

    int getNativePixelFormat();

    void getPixels(short[] pixels, int offset, int scanlength, int x, int y, int width, int height, int format);

    void getPixels(byte[] pixels, byte[] transparencyMask, int offset, int scanlength, int x, int y, int width,
            int height, int format);

    void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y, int width,
            int height, int manipulation, int format);

    void drawPixels(byte[] pixels, byte[] transparencyMask, int offset, int scanlength, int x, int y, int width,
            int height, int manipulation, int format);
}
