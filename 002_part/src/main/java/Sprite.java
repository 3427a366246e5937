/**
 * Base of the render context: the screen size (dims), the clip rectangle, the offset drawing is
 * translated by, and the dirty-rectangle list. paintIndex is the dirty rectangle being painted, -1
 * outside a paint.
 */
public abstract class Sprite
{
    public int dims[];
    public int width;
    public short dirtyX[] = new short[3];
    public short clipX;
    public short clipH;
    public short translateX;
    public short translateY;
    public short dirtyY[] = new short[3];
    public short dirtyW[] = new short[3];
    public short position[];
    public short dirtyH[] = new short[3];
    public short clipY;
    public short clipW;
    public boolean unclipped;
    public int dirtyAreas[] = new int[3];
    public int paintIndex;
    public int dirtyCount;
    public boolean active;
    public int mergeLimit;

    public Sprite(int i[]) {
        paintIndex = -1;
        active = true;
        dims = SudokuGame.copyVector3(i);
        // The position rectangle runs from 0,0 to i[0],i[1]. The array must hold at least two
        // values.
        position = SudokuGame.makeShortArray4((short)0, (short)0, (short)i[0], (short)i[1]);
        width = i[0];
    }
}
