// Stand-in for the JSR 184 (M3G) API that draws nothing.
package javax.microedition.m3g;

public class Sprite3D extends Node {

    public Sprite3D(boolean scaled, Image2D image, Appearance appearance) {
    }

    public void setCrop(int cropX, int cropY, int width, int height) {
    }

    public void setAppearance(Appearance appearance) {
    }
}
