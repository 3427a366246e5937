/**
 * The game in progress: its cells, cursor, input mode (0 digits, 1 pencil marks), kind (0 normal, 1 own puzzle),
 * level, phase, rating, the cells hints have named (-1 a free slot), and the finished or validated status.
 */
public final class Board {
    public CellState cells;
    public int cursor;
    public int inputMode;
    public int kind;
    public int level;
    public int phase;
    public int rating;
    public int status;
    public int[] hintCells;

    public Board() {
        this.cells = new CellState();
        this.rating = 1;
        this.hintCells = new int[81];
    }
}
