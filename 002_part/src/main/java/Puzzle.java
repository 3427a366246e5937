/**
 * Working state for checking or solving a grid, built over the caller's values and solution
 * arrays, which it stores without copying. The box loop walks three rows of three boxes: box 4,
 * for example, starts at 1*27+1*3 = 30 and holds cells 30-32, 39-41 and 48-50. Read as
 * units[n][u][0], the row table gives column u. Each cell's fixedValues takes the low four bits of
 * its value, or, with checkGiven, that digit only when it equals the solution byte and 0
 * otherwise. Candidate masks start with nine bits set (511), depth at 3, branchCell and
 * lastChangedCell at -1.
 */
public final class Puzzle {
    public int[] values;
    public byte[] solution;
    public int[][][] units;
    public int[] candidateMask;
    public int[] fixedValues;
    public boolean contradiction;
    public int[] source;
    public int depth;
    public int branchCell;
    public int[] changes;
    public int lastChangedCell;
    public boolean checkGiven;
    public boolean valid;

    public Puzzle(int[] values, byte[] solution) {
        this(values, solution, false);
    }

    private Puzzle(int[] values, byte[] solution, boolean checkGiven) {
        this(values, solution, checkGiven, null);
    }

    public Puzzle(int[] values, byte[] solution, boolean checkGiven, int[] source) {
        this.units = new int[9][9][2];
        this.candidateMask = new int[81];
        this.fixedValues = new int[81];
        this.changes = new int[81];
        this.checkGiven = checkGiven;
        this.branchCell = -1;
        this.source = source;
        this.lastChangedCell = -1;
        this.depth = 3;
        this.values = values;
        this.solution = solution;
        // units[u][n][0] is the n-th cell of row u, units[u][n][1] the n-th cell of box u
        int row = 0;
        while (row < 9) {
            int col = 0;
            while (col < 9) {
                this.units[row][col][0] = row * 9 + col;
                ++col;
            }
            ++row;
        }
        int box = -1;
        int boxRow = 0;
        while (boxRow < 3) {
            int boxCol = 0;
            while (boxCol < 3) {
                int boxStart = boxRow * 9 * 3 + boxCol * 3;
                ++box;
                int inner = -1;
                int dy = 0;
                while (dy < 3) {
                    int dx = 0;
                    while (dx < 3) {
                        ++inner;
                        this.units[box][inner][1] = boxStart + dx + dy * 9;
                        ++dx;
                    }
                    ++dy;
                }
                ++boxCol;
            }
            ++boxRow;
        }
        int cell = 0;
        while (cell < 81) {
            int digit = values[cell] & 15;
            if (this.checkGiven) {
                this.fixedValues[cell] = digit == this.solution[cell] ? digit : 0;
            } else {
                this.fixedValues[cell] = digit;
            }
            this.candidateMask[cell] = 511;
            this.changes[cell] = 0;
            ++cell;
        }
    }

}
