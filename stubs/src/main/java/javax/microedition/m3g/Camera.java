// Stand-in for the JSR 184 (M3G) API that draws nothing.
package javax.microedition.m3g;

public class Camera extends Node {

    public void setPerspective(float fovy, float aspectRatio, float near, float far) {
    }
}
