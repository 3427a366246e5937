// Stand-in for the JSR 184 (M3G) API that draws nothing.
package javax.microedition.m3g;

public class Background extends Object3D {

    int color;

    public void setColor(int ARGB) {
        color = ARGB;
    }

    public void setColorClearEnable(boolean enable) {
    }
}
