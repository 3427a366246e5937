/**
 * Node of the element tree. left and top are relative to the parent; attached is true while the
 * element hangs under the game root. Events that handleEvent leaves unhandled go to the parent.
 */
public class Element extends Rect {
    public Container parent;
    public Element nextSibling;
    public boolean attached;
    public boolean active;
    public boolean hidden;
    public Element handle;
    public Rect target;

    public void load(Panel panel) {
        SudokuGame.setBounds(panel, this);
    }

    public boolean handleEvent(Element source, int what, int extra) {
        return false;
    }

    public void updateBounds() {
        SudokuGame.invalidate(this);
    }

    public void draw(Sprite s) {
    }

    public void relayout() {
    }
}
