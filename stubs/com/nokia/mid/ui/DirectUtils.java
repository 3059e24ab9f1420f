// Stand-in for the Nokia UI API class of the same name, which no package registry serves:
// mutable images made from PNG bytes, and pixel access to MicroEmulator's images in the
// 16-bit 565 RGB format, which it gives as the native one. The image behind a Graphics is
// asked for by name (MicroEmulator's getImage), since the MIDlet's class loader must not load
// a second copy of MicroEmulator's own classes.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectUtils {

    public static Image createImage(byte[] imageData, int imageOffset, int imageLength) {
        Image source = Image.createImage(imageData, imageOffset, imageLength);
        Image image = Image.createImage(source.getWidth(), source.getHeight());
        image.getGraphics().drawImage(source, 0, 0, Graphics.TOP | Graphics.LEFT);
        return image;
    }

    public static DirectGraphics getDirectGraphics(Graphics g) {
        return new Pixels(g);
    }

    private static final class Pixels implements DirectGraphics {
        private final Graphics g;

        Pixels(Graphics g) {
            this.g = g;
        }

        public int getNativePixelFormat() {
            // Always 565 here; Nokia's returns the format of the device's screen.
            return TYPE_USHORT_565_RGB;
        }

        private int[] read(int x, int y, int width, int height) {
            int[] rgb = new int[width * height];
            try {
                ((Image) g.getClass().getMethod("getImage").invoke(g)).getRGB(rgb, 0, width, x, y, width, height);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e.toString());
            }
            return rgb;
        }

        private void write(int[] rgb, int x, int y, int width, int height) {
            g.drawRGB(rgb, 0, width, x, y, width, height, false);
        }

        private static int expand(int value, int bits) {
            value <<= 8 - bits;
            return value | value >> bits;
        }

        public void getPixels(short[] pixels, int offset, int scanlength, int x, int y, int width, int height,
                int format) {
            if (format != TYPE_USHORT_565_RGB) throw new IllegalArgumentException();
            int[] rgb = read(x, y, width, height);
            for (int row = 0; row < height; row++)
                for (int col = 0; col < width; col++) {
                    int c = rgb[row * width + col];
                    pixels[offset + row * scanlength + col] =
                            (short) ((c >> 8 & 0xF800) | (c >> 5 & 0x07E0) | (c >> 3 & 0x1F));
                }
        }

        public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y,
                int width, int height, int manipulation, int format) {
            if (format != TYPE_USHORT_565_RGB) throw new IllegalArgumentException();
            int[] rgb = new int[width * height];
            for (int row = 0; row < height; row++)
                for (int col = 0; col < width; col++) {
                    int p = pixels[offset + row * scanlength + col];
                    // manipulation is ignored here, unlike Nokia's drawPixels, which flips or
                    // rotates the pixels by it.
                    rgb[row * width + col] = 0xFF000000 | expand(p >> 11 & 31, 5) << 16
                            | expand(p >> 5 & 63, 6) << 8 | expand(p & 31, 5);
                }
            write(rgb, x, y, width, height);
        }

        // The program uses the byte formats only where the native format is one of them.
        public void getPixels(byte[] pixels, byte[] transparencyMask, int offset, int scanlength, int x, int y,
                int width, int height, int format) {
            throw new IllegalArgumentException();
        }

        public void drawPixels(byte[] pixels, byte[] transparencyMask, int offset, int scanlength, int x, int y,
                int width, int height, int manipulation, int format) {
            throw new IllegalArgumentException();
        }
    }
}
