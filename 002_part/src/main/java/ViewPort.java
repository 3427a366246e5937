import javax.microedition.lcdui.Graphics;

/**
 * The render context the canvas paints through: the Graphics of the current paint, the viewport
 * rectangle and the dirty-rectangle list, which holds dims[2] rectangles.
 */
public final class ViewPort extends Sprite {
    public Graphics graphics;
    // Where the view's origin lies on the real screen; the Graphics is translated by it.
    public short viewX;
    public short viewY;
    // Set on resume when the whole view has to be redrawn (see Sudoku.run).
    public boolean redrawAll;

    public ViewPort(int[] dims) {
        super(dims);
        int n = dims[2];
        this.dirtyX = new short[n];
        this.dirtyY = new short[n];
        this.dirtyW = new short[n];
        this.dirtyH = new short[n];
        this.dirtyAreas = new int[n];
        // Two dirty rectangles are merged when their union wastes no more than one slot's share
        // of the screen.
        this.mergeLimit = dims[0] * dims[1] / n;
    }
}
