// Stand-in for the JSR 184 (M3G) API that draws nothing.
package javax.microedition.m3g;

import javax.microedition.lcdui.Image;

public class Image2D extends Object3D {

    public static final int RGB = 99;
    public static final int RGBA = 100;

    private int width;
    private int height;

    public Image2D(int format, int width, int height) {
        this.width = width;
        this.height = height;
    }

    public Image2D(int format, Object image) {
        this(format, ((Image) image).getWidth(), ((Image) image).getHeight());
    }

    /**
     * Pixel data is ignored in this stub; M3G copies it into the image.
     */
    public void set(int x, int y, int width, int height, byte[] image) {
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
