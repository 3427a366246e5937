/**
 * Draws an optional image into its bounds. With neither flag set it goes through drawClipped,
 * otherwise through drawStretched from the image's full size. load reads the bounds, then the
 * image, then one byte whose bits 0 and 1 set selectedA and selectedB.
 */
public class HighlightSprite extends Element
{
    public ByteRecord image;
    public boolean selectedA;
    public boolean selectedB;

    public void draw(Sprite sprite) {
        if (image == null)
            return;
        if (!selectedA && !selectedB)
            SudokuGame.drawClipped(image, left, top, (short)0, (short)0, width, height, sprite);
        else
            SudokuGame.drawStretched(image, image.width, image.height, (short)0, (short)0, (short)0, (short)0, image.width, image.height, left, top, width, height, sprite);
    }

    public void load(Panel panel) {
        SudokuGame.setBounds(panel, this);
        image = (ByteRecord)SudokuGame.readValue((byte)-21, true, false, panel);
        byte bits = SudokuGame.readByte(panel.input);
        selectedA = (bits & 1) != 0;
        selectedB = (bits & 2) != 0;

    }
}
