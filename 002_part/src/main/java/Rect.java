/**
 * Base of everything placed on the screen or advanced by a clock: a rectangle with a per-tick
 * update(time, delta) that does nothing unless a subclass overrides it.
 */
public class Rect {
    public short left;
    public short top;
    public short width;
    public short height;

    public void update(int time, int delta) {
    }
}
