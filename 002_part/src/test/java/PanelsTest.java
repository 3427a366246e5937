/*
 * Tests the engine's panel loader and text layout on the phone Phone.start brings up once for the
 * class. Each test holds the engine's lock from start to end, so the worker cannot act on the same
 * slots and panels between steps. One test loads a panel one step at a time, then reuses and
 * releases it. One loads a missing panel. One checks where wrapped lines break.
 */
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
 * The game's panel loader over the shipped panel files, and the text layout.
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

    @Test
    public void aQueuedLoadReadsTheFileABlockAtATime() {
        // Passing true queues the load rather than finishing it at once; the loop below drives it
        // with loadStep.
        Panel cell = Engine.loadPanel((byte)31, true, game);
        assertTrue(Engine.context.pendingLoads.contains(cell));
        int steps = 0;
        while (!Engine.loadFinished(cell)) {
            Engine.loadStep(cell);
            steps++;
        }
        // Opening, then two blocks: the board's panel is over 4096 bytes long.
        assertEquals(3, steps);
        assertTrue(Engine.isSettled(cell));
        // A second load of a settled slot hands back the same panel without reading the file
        // again.
        assertSame(cell, Engine.loadPanel((byte)31, false, game));
        // Releasing the slot resets the old panel's status to 0, and the next load builds a new
        // panel with entries of its own.
        Engine.releaseSlot((byte)31, game);
        assertEquals(0, cell.status);
        Panel again = Engine.loadPanel((byte)31, false, game);
        assertNotSame(cell, again);
        assertNotSame(Engine.entryAt(1, cell), Engine.entryAt(1, again));
        Engine.releaseSlot((byte)31, game);
    }

    @Test
    public void aMissingPanelEndsItsLoadUnsettled() {
        Panel cell = Engine.loadPanel((byte)99, false, game);
        // Status 6 marks the missing panel: its load counts as finished but never settles, and
        // releasing it empties the slot.
        assertEquals(6, cell.status);
        assertFalse(Engine.isSettled(cell));
        assertTrue(Engine.loadFinished(cell));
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
        // Within seven bytes' width, "aaa bbb " ends at 8, "ccc" runs up to the break, and "dd"
        // starts after the \r at 12; the last start, 14, is the text's end.
        Text text = new Text(Engine.toBytes("aaa bbb ccc\rdd"));
        widget.width = (short)Engine.measureBytes(text, 0, 7, true, font);
        Engine.setText(text, widget);
        assertEquals(3, widget.lineCount);
        assertEquals("[0, 8, 12, 14]", java.util.Arrays.toString(widget.lineStarts));
        assertEquals(widget.width, widget.lineShifts[0]);
        assertEquals(Engine.measureBytes(text, 8, 3, true, font), widget.lineShifts[1]);
        // Three lines take three font heights plus two gaps of spacing[1], none after the last
        // line.
        assertEquals(3 * (Engine.fontHeight(font) + 2) - 2, widget.height);
        // A word longer than the line is cut; a centred line starts half the spare width in.
        widget.width = (short)Engine.measureBytes(text, 0, 2, true, font);
        Engine.setText(new Text(Engine.toBytes("aaaa")), widget);
        assertEquals("[0, 2, 4]", java.util.Arrays.toString(widget.lineStarts));
        // With 30 and 20, mode 1 gives half the difference of 10 and mode 2 gives all of it.
        assertEquals(5, Engine.scaleDelta((byte)1, (short)30, (short)20));
        assertEquals(10, Engine.scaleDelta((byte)2, (short)30, (short)20));
    }
}
