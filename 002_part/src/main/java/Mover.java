/**
 * Rect that moves a target, with speed, direction, delay, phase and twelve move slots.
 */
public abstract class Mover extends Rect {
    public Rect target;
    public int speed;
    public byte direction;
    public byte delay;
    public byte phase;
    public int[] moves = new int[12];

    public Mover() {
    }

    public abstract void update(int time, int delta);

}
