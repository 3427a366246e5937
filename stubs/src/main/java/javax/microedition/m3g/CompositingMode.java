// Stand-in for the JSR 184 (M3G) API that draws nothing.
package javax.microedition.m3g;

public class CompositingMode extends Object3D {

    public static final int REPLACE = 68;

    private int blending = REPLACE;
    private boolean depthTestEnabled = true;

    /**
     * Any mode is stored here; M3G throws IllegalArgumentException on an unknown one.
     */
    public void setBlending(int mode) {
        blending = mode;
    }

    public int getBlending() {
        return blending;
    }

    public void setDepthTestEnable(boolean enable) {
        depthTestEnabled = enable;
    }

    public boolean isDepthTestEnabled() {
        return depthTestEnabled;
    }

    public void setDepthWriteEnable(boolean enable) {
    }

    public void setDepthOffset(float factor, float units) {
    }
}
