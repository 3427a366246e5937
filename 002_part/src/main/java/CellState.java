/**
 * One int value and one byte candidate per cell, 81 each.
 */
public final class CellState {
    public int[] values;
    public byte[] candidates;

    public CellState() {
        this.values = new int[81];
        this.candidates = new byte[81];
    }

}
