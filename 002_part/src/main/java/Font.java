/**
 * Text style loaded from a panel: a system font and a colour; block holds its spacing.
 */
public class Font {
    public Block block;
    public javax.microedition.lcdui.Font face;
    public int color;
}
