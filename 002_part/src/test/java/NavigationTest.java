import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

/**
 * The screens of the game, driven through the phone's keys: the main menu and its lists and tabs,
 * going back, statistics, options, help, about and exit. Each test starts a new MIDlet on the main
 * menu.
 */
public class NavigationTest {

    private static final int SELECT = -6;
    private static final int BACK = -7;

    private SudokuGame game;

    @Before
    public void mainMenu() throws Exception {
        Phone.restart();
        game = Engine.context.game;
    }

    // Presses and lets go of the key, and waits until the worker has taken both.
    private void key(int code) throws Exception {
        Engine.gameCanvas.keyPressed(code);
        Engine.gameCanvas.keyReleased(code);
        Phone.waitFor(new Phone.Condition() {
            public boolean holds() {
                return Engine.app.queueSize == 0;
            }
        });
        // The worker holds the lock while it handles what it took from the queue.
        Engine.acquireLock();
        Engine.releaseLock();
    }

    private void key(int code, int times) throws Exception {
        for (int i = 0; i < times; i++) {
            key(Engine.gameCanvas.getKeyCode(code));
        }
    }

    // Waits until the top screen is one of the kind whose panel is in and that has the keys.
    private Screen screen(final int kind) throws Exception {
        Phone.waitFor(new Phone.Condition() {
            public boolean holds() {
                Engine.acquireLock();
                try {
                    Screen top = (Screen)game.tailWidget;
                    return top.kind == kind && top.container != null && top.parent == game && game.eventTarget == top.group;
                } finally {
                    Engine.releaseLock();
                }
            }
        });
        return (Screen)game.tailWidget;
    }

    private static String text(Object widget) {
        Text text = ((TextWidget)widget).text;
        return new String(text.bytes, 0, Engine.byteLength(text.bytes));
    }

    @Test
    public void menuKeysMoveTheFocusAndSelectOpensTheLabelledScreen() throws Exception {
        Bank menu = (Bank)screen(17).group;
        assertEquals(0, menu.channel);
        key(Canvas.UP, 1);
        assertEquals(7, menu.channel);
        key(Canvas.DOWN, 2);
        assertEquals(1, menu.channel);
        assertEquals(menu.items[1].top, menu.handle.top);
        key(SELECT);

        // New game: five level tabs; Master waits for the top rank, so right stops at Expert.
        Screen levels = screen(23);
        Bank tabs = (Bank)levels.group;
        assertEquals(0, tabs.channel);
        assertFalse(Engine.childOf(1, tabs.items[0]).hidden);
        key(Canvas.RIGHT, 4);
        assertEquals(3, tabs.channel);
        assertTrue(Engine.childOf(1, tabs.items[0]).hidden);
        assertFalse(Engine.childOf(1, tabs.items[3]).hidden);
        key(SELECT);

        // Start opens the game screen at the chosen level, over the main menu.
        Phone.waitFor(new Phone.Condition() {
            public boolean holds() {
                return game.tailWidget instanceof SudokuScreen;
            }
        });
        assertEquals(3, game.selectedLevel);
        assertEquals(17, ((Screen)game.tailWidget.next).kind);
    }

    @Test
    public void backReturnsToTheScreenBefore() throws Exception {
        Screen hub = screen(17);
        key(Canvas.DOWN, 4);
        key(SELECT);
        screen(19);
        key(BACK);
        assertEquals(0, ((Bank)screen(17).group).channel);
        assertSame(hub, game.tailWidget);
        assertNull(hub.next);

        // The quit question's No goes back too.
        key(Canvas.UP, 1);
        key(SELECT);
        screen(21);
        key(BACK);
        assertSame(hub, screen(17));
        assertFalse(Engine.app.terminating);
    }

    @Test
    public void statisticsShowTheCountersAndThePlayTime() throws Exception {
        screen(17);
        Engine.acquireLock();
        game.hintCount = 1234;
        game.solvedCount = 7;
        game.points = 1600;
        game.days = 2;
        game.elapsed = 3 * 3600000 + 5 * 60000;
        Engine.releaseLock();
        key(Canvas.DOWN, 4);
        key(SELECT);
        Screen stats = screen(19);
        assertEquals("1,234", text(Engine.entryAt(5, stats.panel)));
        assertEquals("7", text(Engine.entryAt(6, stats.panel)));
        assertEquals("Apprentice", text(Engine.entryAt(7, stats.panel)));
        assertEquals("02d 03h 05m", text(Engine.entryAt(8, stats.panel)));

        // # asks before resetting them; yes leaves them at zero.
        assertFalse(((Element)Engine.entryAt(20, stats.panel)).hidden);
        key(Canvas.KEY_POUND);
        screen(26);
        key(SELECT);
        stats = screen(19);
        assertEquals("0", text(Engine.entryAt(6, stats.panel)));
        assertTrue(Engine.isFreshGame(game));
        assertTrue(((Element)Engine.entryAt(20, stats.panel)).hidden);
    }

    @Test
    public void optionsChangeAndShowTheirValues() throws Exception {
        screen(17);
        key(Canvas.DOWN, 3);
        key(SELECT);
        Bank list = (Bank)screen(20).group;
        Option quick = (Option)list.items[3];
        Option theme = (Option)list.items[5];
        assertEquals(1, ((FrameSprite)Engine.childOf(0, list.items[0])).frame);
        assertEquals(0, ((FrameSprite)Engine.childOf(0, quick)).frame);
        assertEquals("Classic", text(Engine.childOf(0, theme)));

        key(Canvas.DOWN, 3);
        key(Engine.gameCanvas.getKeyCode(Canvas.FIRE));
        assertTrue(game.quickFinish);
        assertEquals(1, ((FrameSprite)Engine.childOf(0, quick)).frame);

        // The theme steps with right and left, and with select.
        key(Canvas.DOWN, 2);
        key(Canvas.RIGHT, 1);
        assertEquals(1, game.theme);
        assertEquals("Night", text(Engine.childOf(0, theme)));
        key(SELECT);
        assertEquals(2, game.theme);
        key(Canvas.LEFT, 1);
        assertEquals(1, game.theme);

        // Opened again, the screen shows what was set; the main menu opens on its first line.
        key(BACK);
        screen(17);
        key(Canvas.DOWN, 3);
        key(SELECT);
        list = (Bank)screen(20).group;
        assertEquals(1, ((FrameSprite)Engine.childOf(0, list.items[3])).frame);
        assertEquals("Night", text(Engine.childOf(0, list.items[5])));
    }

    @Test
    public void helpScrollsItsPagesAndAboutShowsTheVersion() throws Exception {
        screen(17);
        key(Canvas.DOWN, 5);
        key(SELECT);
        ScrollList help = (ScrollList)screen(25).group;
        key(Canvas.DOWN, 3);
        TextWidget page = (TextWidget)help.items[0];
        int line = Engine.fontHeight(page.font) + page.font.block.spacing[1];
        assertEquals(-3 * line, help.owner.top);
        key(Canvas.UP, 5);
        assertEquals(0, help.owner.top);
        key(BACK);

        screen(17);
        key(Canvas.DOWN, 6);
        key(SELECT);
        Screen about = screen(24);
        assertEquals("1.9.32", text(Engine.entryAt(5, about.panel)));
    }

    @Test
    public void exitAsksAndThenEndsTheMidlet() throws Exception {
        screen(17);
        key(Canvas.UP, 1);
        key(SELECT);
        screen(21);
        // The game's canvas is hidden once the MIDlet has gone: the pause it then asks for stays
        // in the queue of the ended worker, so the keys are not waited for here.
        Engine.gameCanvas.keyPressed(SELECT);
        Engine.gameCanvas.keyReleased(SELECT);
        Engine.app.worker.join(2000);
        assertTrue(Engine.app.terminating);
        assertFalse(Engine.app.worker.isAlive());
        java.lang.reflect.Field destroyed = javax.microedition.midlet.MIDlet.class.getDeclaredField("destroyed");
        destroyed.setAccessible(true);
        assertTrue(destroyed.getBoolean(Engine.app));
    }
}
