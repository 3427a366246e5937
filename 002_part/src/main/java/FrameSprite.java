/**
 * Element drawn from one of several image frames.
 */
public class FrameSprite extends Element {
    /**
     * One image record per frame, in the order the panel lists them; frame selects the one drawn.
     */
    public ByteRecord[] frames;
    public int frame;

    public void load(Panel panel) {
        SudokuGame.setBounds(panel, this);
        this.frames = new ByteRecord[SudokuGame.readInt(panel.input)];
        for (int i = 0; i < this.frames.length; i++) {
            this.frames[i] = (ByteRecord)SudokuGame.readValue((byte)-21, true, false, panel);
        }
        // The frame index follows the frames in the record and must be below their count for
        // draw().
        this.frame = SudokuGame.readInt(panel.input);
    }

    public void draw(Sprite s) {
        // Draws the selected frame from its top-left corner, clipped to the element's width and
        // height at its left and top.
        SudokuGame.drawClipped(this.frames[this.frame], this.left, this.top, (short)0, (short)0, this.width, this.height, s);
    }
}
