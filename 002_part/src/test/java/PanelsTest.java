import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The shipped panel files read back through the game's loader, and the text layout.
 */
public class PanelsTest {

    private SudokuGame game;

    @BeforeClass
    public static void phone() throws Exception {
        Phone.start();
    }

    @Before
    public void lock() {
        Engine.acquireLock();
        game = Engine.context.game;
    }

    @After
    public void unlock() {
        Engine.releaseLock();
    }

    private Object entry(int kind, int index) {
        return Engine.entryAt(index, Engine.loadPanel((byte)kind, false, game));
    }

    // Entries from..to of the panel are all of the class.
    private void entries(int kind, int from, int to, Class<?> type) {
        for (int i = from; i <= to; i++) {
            assertTrue(kind + ":" + i, type.isInstance(entry(kind, i)));
        }
    }

    private static String string(Text text) {
        return new String(text.bytes, 0, Engine.byteLength(text.bytes));
    }

    @Test
    public void everyScreenPanelHoldsWhatItsScreenReads() {
        int[] screens = { 17, 18, 19, 20, 21, 23, 24, 25, 26, 27, 28, 29, 30, 32, 58 };
        for (int kind : screens) {
            Cell2 cell = Engine.loadPanel((byte)kind, false, game);
            Container root = (Container)Engine.entryAt(-1, cell);
            Element group = (Element)Engine.entryAt(-1, cell);
            Option left = (Option)Engine.entryAt(-1, cell);
            Option right = (Option)Engine.entryAt(-1, cell);
            assertTrue(Engine.entryAt(-1, cell) instanceof Block);
            // The group and the soft keys hang in the screen's tree; the keys' labels are their child 1.
            assertTrue(kind + "", Engine.isAncestor(group, root) && Engine.isAncestor(left, root) && Engine.isAncestor(right, root));
            assertTrue(Engine.childOf(1, left) instanceof TextWidget && Engine.childOf(1, right) instanceof TextWidget);
        }
        assertTrue(entry(17, 1) instanceof Bank && entry(18, 1) instanceof Bank && entry(23, 1) instanceof Bank);
        Bank tabs = (Bank)entry(23, 1);
        assertEquals(5, tabs.itemCount);
        assertTrue(Engine.childOf(1, tabs.items[4]) instanceof ScrollList);
        entries(19, 5, 8, TextWidget.class);
        entries(19, 9, 19, Text.class);
        assertTrue(entry(19, 20) instanceof Container);
        entries(24, 5, 5, TextWidget.class);
        entries(27, 5, 16, Text.class);
        entries(27, 17, 17, TextWidget.class);
        entries(29, 5, 6, TextWidget.class);
        entries(29, 7, 14, Text.class);
        entries(30, 5, 11, Text.class);
        entries(30, 12, 13, TextWidget.class);
        // The game screen, its board and the theme the board reads.
        entries(32, 5, 8, Text.class);
        entries(32, 9, 10, ItemList.class);
        assertTrue(entry(32, 11) instanceof short[]);
        byte[] groups = (byte[])entry(32, 12);
        int at = 0;
        for (int g = 0; g < 11; g++) {
            at += groups[at] + 1;
        }
        assertEquals(groups.length, at);
        entries(32, 13, 19, Text.class);
        entries(32, 20, 21, TextWidget.class);
        assertTrue(entry(32, 22) instanceof Container);
        assertTrue(((Sprite2)entry(31, 0)).frames.length >= 2 && entry(31, 1) instanceof HighlightSprite);
        entries(31, 2, 2, Font.class);
        entries(31, 4, 7, Font.class);
        entries(31, 10, 90, HighlightSprite.class);
        entries(31, 91, 171, TextWidget.class);
        assertSame(entry(31, 91), ((Element)entry(31, 91)).handle);
        for (int theme = 14; theme <= 16; theme++) {
            assertTrue(entry(theme, 0) instanceof Font && entry(theme, 6) instanceof Layout);
            entries(theme, 1, 3, ByteRecord.class);
            entries(theme, 7, 8, ByteRecord.class);
        }
        assertTrue(entry(1, 1) instanceof short[] && entry(11, 0) instanceof Font && entry(13, 2) instanceof Font);
        for (int kind = 0; kind < 256; kind++) {
            if (kind != 17) {
                Engine.releaseSlot((byte)kind, game);
            }
        }
    }

    @Test
    public void menuLinesCarryTheirCommands() {
        Bank menu = (Bank)entry(17, 1);
        int[] commands = { 6, 23, 8, 20, 19, 25, 24, 21 };
        for (int i = 0; i < commands.length; i++) {
            assertEquals(commands[i], ((Option)menu.items[i]).kind);
        }
        assertEquals("Continue", string(((TextWidget)Engine.childOf(0, menu.items[0])).text));
        assertEquals(11, ((Option)entry(17, 2)).kind);
    }

    @Test
    public void aQueuedLoadReadsTheFileABlockAtATime() {
        Cell2 cell = Engine.loadPanel((byte)31, true, game);
        assertTrue(Engine.context.pendingActions.contains(cell));
        int steps = 0;
        while (!Engine.runAction(cell)) {
            Engine.readObject(cell);
            steps++;
        }
        // Opening, then two blocks: the board's panel is over 4096 bytes long.
        assertEquals(3, steps);
        assertTrue(Engine.isSettled(cell));
        assertSame(cell, Engine.loadPanel((byte)31, false, game));
        Engine.releaseSlot((byte)31, game);
        assertEquals(0, cell.code);
        Cell2 again = Engine.loadPanel((byte)31, false, game);
        assertNotSame(cell, again);
        assertNotSame(Engine.entryAt(1, cell), Engine.entryAt(1, again));
        Engine.releaseSlot((byte)31, game);
    }

    @Test
    public void aMissingPanelEndsItsLoadUnsettled() {
        Cell2 cell = Engine.loadPanel((byte)99, false, game);
        assertEquals(6, cell.code);
        assertFalse(Engine.isSettled(cell));
        assertTrue(Engine.runAction(cell));
        Engine.releaseSlot((byte)99, game);
        assertNull(game.slots[99]);
    }

    @Test
    public void linesBreakAtLineBreaksAndAtTheLastSpaceThatFits() {
        Font font = new Font();
        font.face = javax.microedition.lcdui.Font.getFont(0, 0, 0);
        font.block = new Block();
        font.block.spacing = new short[] { 0, 2 };
        TextWidget widget = new TextWidget();
        widget.font = font;
        widget.wrapped = true;
        Text text = new Text(Engine.toBytes("aaa bbb ccc\rdd"));
        widget.width = (short)Engine.measureBytes(text, 0, 7, true, font);
        Engine.setText(text, widget);
        assertEquals(3, widget.lineCount);
        assertEquals("[0, 8, 12, 14]", java.util.Arrays.toString(widget.lineStarts));
        assertEquals(widget.width, widget.lineShifts[0]);
        assertEquals(Engine.measureBytes(text, 8, 3, true, font), widget.lineShifts[1]);
        assertEquals(3 * (Engine.fontHeight(font) + 2) - 2, widget.height);
        // A word longer than the line is cut; a centred line starts half the spare width in.
        widget.width = (short)Engine.measureBytes(text, 0, 2, true, font);
        Engine.setText(new Text(Engine.toBytes("aaaa")), widget);
        assertEquals("[0, 2, 4]", java.util.Arrays.toString(widget.lineStarts));
        assertEquals(5, Engine.scaleDelta((byte)1, (short)30, (short)20));
        assertEquals(10, Engine.scaleDelta((byte)2, (short)30, (short)20));
    }
}
