// Stand-in for the JSR 184 (M3G) API that draws nothing.
package javax.microedition.m3g;

public abstract class Transformable extends Object3D {

    public void setTranslation(float tx, float ty, float tz) {
    }

    public void setTransform(Transform transform) {
    }
}
