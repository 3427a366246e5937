/**
 * Container element whose load reads, after the base fields, an element and five bytes from the
 * panel stream: has-child, enabled and locked flags, then index and kind. resolve gives the child
 * only when that flag is set and the child exists, else the option. Events -121 to -119 with extra
 * 5 set its flag state, off only for -121.
 */
public final class Option extends Container {
    public Element child;
    public boolean enabled;
    public byte index;
    public byte kind;
    public boolean hasChild;
    public boolean locked;

    public Option() {
        this.index = -1;
    }

    @Override
    public final void load(Panel panel) {
        super.load(panel);
        this.child = (Element)Engine.readValue((byte)-58, true, false, panel);
        this.hasChild = Engine.readByte(panel.input) != 0;
        this.enabled = Engine.readByte(panel.input) != 0;
        this.locked = Engine.readByte(panel.input) != 0;
        this.index = Engine.readByte(panel.input);
        this.kind = Engine.readByte(panel.input);
    }

    public final Element resolve() {
        if (this.hasChild && this.child != null) {
            return this.child;
        }
        return this;
    }

    @Override
    public final boolean handleEvent(Element source, int what, int extra) {
        if (what >= -121 && what <= -119 && extra == 5) {
            Engine.setFlagState(what != -121, this);
            return true;
        }
        return super.handleEvent(source, what, extra);
    }

}
