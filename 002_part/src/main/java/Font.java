/**
 * Text style loaded from a panel; block holds its spacing.
 */
public class Font {
    public Block block;
}
