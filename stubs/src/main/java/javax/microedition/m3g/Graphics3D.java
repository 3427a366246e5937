// Stand-in for the JSR 184 (M3G) API that draws no 3D; clear fills the viewport of a bound Graphics.
package javax.microedition.m3g;

import javax.microedition.lcdui.Graphics;

public class Graphics3D {

    private static Graphics3D instance;

    private Graphics target;
    private int viewX, viewY, viewWidth, viewHeight;

    private Graphics3D() {
    }

    public static Graphics3D getInstance() {
        if (instance == null) {
            instance = new Graphics3D();
        }
        return instance;
    }

    // A bound Graphics starts with its clip rectangle as the viewport.
    public void bindTarget(Object target, boolean depthBuffer, int hints) {
        this.target = target instanceof Graphics ? (Graphics) target : null;
        if (this.target != null) {
            setViewport(this.target.getClipX(), this.target.getClipY(), this.target.getClipWidth(), this.target.getClipHeight());
        }
    }

    public void releaseTarget() {
        target = null;
    }

    public void setViewport(int x, int y, int width, int height) {
        viewX = x;
        viewY = y;
        viewWidth = width;
        viewHeight = height;
    }

    public void setCamera(Camera camera, Transform transform) {
    }

    // Fills the viewport (within the target's clip) with the background's colour, black without one.
    public void clear(Background background) {
        if (target != null) {
            int kept = target.getColor();
            target.setColor(background == null ? 0 : background.color);
            target.fillRect(viewX, viewY, viewWidth, viewHeight);
            target.setColor(kept);
        }
    }

    public void render(VertexBuffer vertices, IndexBuffer triangles, Appearance appearance, Transform transform) {
    }

    public void render(Node node, Transform transform) {
    }
}
