/**
 * One int value and one byte solution digit per cell, 81 each.
 */
public final class CellState {
    public int[] values;
    public byte[] solution;

    public CellState() {
        this.values = new int[81];
        this.solution = new byte[81];
    }

}
