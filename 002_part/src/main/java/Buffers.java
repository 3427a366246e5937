/**
 * Holder for coordinate, flag and extra arrays; flags start zeroed.
 */
public final class Buffers {
    public short[] coords;
    public byte[] flags;
    public short[] extra;

    public Buffers() {
        this.extra = null;
        this.flags = new byte[2];
        this.flags[1] = 0;
    }

}
