/**
 * Element with children, kept as a list through firstChild and nextSibling. Children are placed
 * and drawn relative to the container's left and top.
 */
public class Container extends Element {
    public Element firstChild;

    public void draw(Sprite s) {
        short column = s.column;
        short kind = s.kind;
        s.column = (short)(column + this.left);
        s.kind = (short)(kind + this.top);
        for (Element child = this.firstChild; child != null; child = child.nextSibling) {
            if (!child.hidden) {
                child.draw(s);
            }
        }
        s.column = column;
        s.kind = kind;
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
