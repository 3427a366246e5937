/**
 * Container with an optional child that resolve returns in place of itself.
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
    public final void load(Cell2 cd) {
        // Fields are read in the fixed record order after the base fields; reordering breaks saved
        // data.
        super.load(cd);
        this.child = (Element)Engine.readValue((byte)-58, true, false, cd);
        this.hasChild = Engine.readByte(cd.input) != 0;
        this.enabled = Engine.readByte(cd.input) != 0;
        this.locked = Engine.readByte(cd.input) != 0;
        this.index = Engine.readByte(cd.input);
        this.kind = Engine.readByte(cd.input);
    }

    public final Element resolve() {
        if (this.hasChild && this.child != null) {
            return this.child;
        }
        return this;
    }

    @Override
    public final boolean handleEvent(Element element, int i, int j) {
        // Events -121 to -119 with extra 5 toggle the flag: -121 clears it, the others set it.
        if (i >= -121 && i <= -119 && j == 5) {
            Engine.setFlagState(i != -121, this);
            return true;
        }
        return super.handleEvent(element, i, j);
    }

}
