/**
 * Holds the view of the 9x9 board: four boolean flags and a shown digit per cell, a sprite and a
 * note widget per cell, fonts and looks for each cell style, and hint, time and error counters.
 * The constructor sizes every per-cell array to 81, zeroes the shown digits, sets both hint
 * counters to 0, timeLimit and errorCount to 21 and animStep to -1; sprite and widget slots start
 * null.
 */
public final class Grid extends Container {
    public short timeLimit;
    public short maxHint;
    public CellState puzzle;
    public ByteRecord givenLook;
    public ByteRecord conflictLook;
    public ByteRecord litLook;
    public short hintCount;
    public byte[][] groups;
    public boolean[] filled;
    public boolean[] fixed;
    public boolean[] marked;
    public boolean[] conflicts;
    public int[] displayDigits;
    public HighlightSprite[] cellViews;
    public TextWidget[] noteGroups;
    public short errorCount;
    public boolean blinkOn;
    public int animStep;
    public int mode;
    public Font cursorFont;
    public Font highlight;
    public Font givenFont;
    public Font conflictFont;
    public Font enteredFont;
    public int animTimer;
    public Font markFont;

    public Grid() {
        this.displayDigits = new int[81];
        // Eleven cell groups of 50 bytes each: a count, then the cells.
        this.groups = new byte[11][50];
        this.filled = new boolean[81];
        this.fixed = new boolean[81];
        this.marked = new boolean[81];
        this.conflicts = new boolean[81];
        this.cellViews = new HighlightSprite[81];
        this.noteGroups = new TextWidget[81];
        this.animStep = -1;
        int i = 0;
        while (i < this.displayDigits.length) {
            this.displayDigits[i] = 0;
            ++i;
        }
        this.maxHint = this.hintCount = 0;
        this.timeLimit = this.errorCount = 21;
    }
}
