// Stand-in for the JSR 184 (M3G) API that draws nothing.
package javax.microedition.m3g;

/**
 * Every setter ignores its argument; M3G rejects null or non-power-of-two images.
 */
public class Texture2D extends Transformable {

    public static final int FILTER_BASE_LEVEL = 208;
    public static final int FILTER_LINEAR = 209;
    public static final int FILTER_NEAREST = 210;
    public static final int FUNC_REPLACE = 228;

    public Texture2D(Image2D image) {
    }

    public void setImage(Image2D image) {
    }

    public void setFiltering(int levelFilter, int imageFilter) {
    }

    public void setWrapping(int wrapS, int wrapT) {
    }

    public void setBlending(int func) {
    }
}
