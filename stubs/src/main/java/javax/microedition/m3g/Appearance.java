// Stand-in for the JSR 184 (M3G) API that draws nothing.
package javax.microedition.m3g;

public class Appearance extends Object3D {

    private CompositingMode compositingMode;
    private PolygonMode polygonMode;
    private Texture2D[] textures = new Texture2D[1];

    public void setCompositingMode(CompositingMode compositingMode) {
        this.compositingMode = compositingMode;
    }

    public CompositingMode getCompositingMode() {
        return compositingMode;
    }

    public void setPolygonMode(PolygonMode polygonMode) {
        this.polygonMode = polygonMode;
    }

    public PolygonMode getPolygonMode() {
        return polygonMode;
    }

    public void setTexture(int index, Texture2D texture) {
        textures[index] = texture;
    }

    public Texture2D getTexture(int index) {
        return textures[index];
    }

    /**
     * Fog and material are dropped in this stub, unlike M3G, which keeps them.
     */
    public void setFog(Fog fog) {
    }

    public void setMaterial(Material material) {
    }
}
