/**
 * Base sprite. frame -1 means no frame is shown yet.
 */
public abstract class Sprite
{
    public int tiles[];
    public int width;
    public short headPos[] = new short[3];
    public short type;
    public short row;
    public short column;
    public short kind;
    public short flags[] = new short[3];
    public short bounds[] = new short[3];
    public short position[];
    public short rect[] = new short[3];
    public short originX;
    public short originY;
    public boolean visible;
    public int counts[] = new int[3];
    public int frame;
    public int lastIndex;
    public boolean active;
    public int tileLimit;

    public Sprite(int i[]) {
        frame = -1;
        active = true;
        tiles = SudokuGame.copyVector3(i);
        // The position rectangle runs from 0,0 to i[0],i[1]. The array must hold at least two
        // values.
        position = SudokuGame.makeShortArray4((short)0, (short)0, (short)i[0], (short)i[1]);
        width = i[0];
    }
}
