/**
 * Element with children, kept as a list through firstChild and nextSibling. Children are placed
 * and drawn relative to the container's left and top. Its record lists its children after the
 * element's own fields.
 */
public class Container extends Element {
    public Element firstChild;

    public void load(Panel panel) {
        super.load(panel);
        int count = SudokuGame.readInt(panel.input);
        for (int i = 0; i < count; i++) {
            SudokuGame.attachNode(this, (Element)SudokuGame.readValue((byte)-58, true, false, panel));
        }
    }

    public void draw(Sprite s) {
        short column = s.translateX;
        short kind = s.translateY;
        s.translateX = (short)(column + this.left);
        s.translateY = (short)(kind + this.top);
        for (Element child = this.firstChild; child != null; child = child.nextSibling) {
            if (!child.hidden) {
                child.draw(s);
            }
        }
        s.translateX = column;
        s.translateY = kind;
    }

    public void updateBounds() {
        super.updateBounds();
        for (Element child = this.firstChild; child != null; child = child.nextSibling) {
            child.updateBounds();
        }
    }

    public void relayout() {
        for (Element child = this.firstChild; child != null; child = child.nextSibling) {
            child.relayout();
        }
    }
}
