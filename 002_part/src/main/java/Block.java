/**
 * Spacing record: spacing[0] is the gap between letters, spacing[1] the gap between lines.
 */
public class Block {
    public short[] spacing;
}
