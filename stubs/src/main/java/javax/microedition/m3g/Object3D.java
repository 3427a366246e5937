// Stand-in for the JSR 184 (M3G) API that draws nothing.
package javax.microedition.m3g;

public abstract class Object3D {
}
