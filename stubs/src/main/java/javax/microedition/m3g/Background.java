// Stand-in for the JSR 184 (M3G) API that draws nothing.
package javax.microedition.m3g;

public class Background extends Object3D {

    public void setColor(int ARGB) {
    }

    public void setColorClearEnable(boolean enable) {
    }
}
