// Stand-in for the JSR 184 (M3G) API that draws nothing.
package javax.microedition.m3g;

public class VertexArray extends Object3D {

    public VertexArray(int numVertices, int numComponents, int componentSize) {
    }

    public void set(int firstVertex, int numVertices, short[] values) {
    }

    public void set(int firstVertex, int numVertices, byte[] values) {
    }
}
