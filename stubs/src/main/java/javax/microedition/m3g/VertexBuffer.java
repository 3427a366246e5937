// Stand-in for the JSR 184 (M3G) API that draws nothing.
package javax.microedition.m3g;

public class VertexBuffer extends Object3D {

    public void setPositions(VertexArray positions, float scale, float[] bias) {
    }

    public void setTexCoords(int index, VertexArray texCoords, float scale, float[] bias) {
    }

    public void setColors(VertexArray colors) {
    }

    public void setNormals(VertexArray normals) {
    }

    // M3G's default colour is opaque white.
    private int defaultColor = 0xFFFFFFFF;

    public void setDefaultColor(int ARGB) {
        defaultColor = ARGB;
    }

    public int getDefaultColor() {
        return defaultColor;
    }
}
