/**
 * Texture with a bounds array and an owning record.
 */
public final class Layout extends Texture {
    public short[] bounds;
    public ByteRecord owner;

    public Layout() {
    }

}
