/**
 * Spacing record: spacing[1] is the gap between lines.
 */
public class Block {
    public short[] spacing;
}
