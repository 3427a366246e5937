// Stand-in for the JSR 184 (M3G) API that draws nothing.
package javax.microedition.m3g;

public class TriangleStripArray extends IndexBuffer {

    public TriangleStripArray(int firstIndex, int[] stripLengths) {
    }

    public TriangleStripArray(int[] indices, int[] stripLengths) {
    }
}
