// Stand-in for the JSR 184 (M3G) API that draws nothing.
package javax.microedition.m3g;

public class PolygonMode extends Object3D {

    public static final int CULL_NONE = 162;

    private int culling = 160; // CULL_BACK, the default

    public void setCulling(int mode) {
        culling = mode;
    }

    public int getCulling() {
        return culling;
    }

    public void setPerspectiveCorrectionEnable(boolean enable) {
    }
}
