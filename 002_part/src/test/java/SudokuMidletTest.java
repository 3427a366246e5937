/*
 * Starts MicroEmulator once for the whole class (Phone.start before the first test, Phone.end
 * after the last), so both tests share one running MIDlet and its game. The first reads the main
 * menu's element tree under the engine lock. The second attaches a recording element, presses and
 * releases a key on the canvas, and waits for the worker thread to deliver the resulting events.
 * Engine state is only touched between Engine.acquireLock and Engine.releaseLock, because the
 * worker changes it at the same time.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.microedition.lcdui.Canvas;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The MIDlet started in MicroEmulator at 320x240: it opens on the main menu, and keys go through
 * the canvas and the worker to the focused element.
 */
public class SudokuMidletTest {

    /**
     * Logs each event it gets as "what:extra" and returns true for every one; the list is
     * synchronized because the worker thread adds to it while the test thread polls its size.
     */
    static class Recorder extends Element {
        final List<String> seen = Collections.synchronizedList(new ArrayList<String>());

        public boolean handleEvent(Element source, int what, int extra) {
            seen.add(what + ":" + extra);
            return true;
        }
    }

    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
    }

    @AfterClass
    public static void stop() throws Exception {
        Phone.end();
    }

    @Test
    public void theMainMenuIsTheFirstScreen() {
        SudokuGame game = Engine.context.game;
        Engine.acquireLock();
        try {
            Screen hub = (Screen)game.tailWidget;
            assertEquals(17, hub.kind);
            // The hub must be attached under the game itself, and its container and left soft key
            // attached too, before any key can reach it.
            assertTrue(hub instanceof ActionItem && hub.attached && hub.parent == game);
            assertTrue(hub.container.attached && hub.leftKey.attached);
            Bank menu = (Bank)hub.group;
            assertEquals(8, menu.itemCount);
            // Menu options keep their label text widget at child 0, the soft keys at child 1, as
            // the label calls show.
            assertEquals("New game", label((Option)menu.items[1], 0));
            assertEquals("Select", label(hub.leftKey, 1));
            assertEquals("Exit", label(hub.rightKey, 1));
        } finally {
            Engine.releaseLock();
        }
    }

    /**
     * Reads the text widget at the given child index and decodes its bytes, up to the length
     * Engine.byteLength reports, with the platform's default charset.
     */
    private static String label(Option option, int child) {
        Text text = ((TextWidget)Engine.childOf(child, option)).text;
        return new String(text.bytes, 0, Engine.byteLength(text.bytes));
    }

    @Test
    public void keyReachesTheFocusedElementThroughTheWorker() throws Exception {
        final Recorder focus = new Recorder();
        SudokuGame game = Engine.context.game;
        Engine.acquireLock();
        // Attach and bind inside the lock so the worker never sees the recorder half added;
        // together they make it the element that takes the keys.
        Engine.attachNode(game, focus);
        Engine.bindSource(focus, game);
        Engine.releaseLock();

        Engine.gameCanvas.keyPressed(Canvas.KEY_NUM5);
        Engine.gameCanvas.keyReleased(Canvas.KEY_NUM5);
        // Polls instead of asserting at once because the events arrive later, on the worker
        // thread; one press and one release of KEY_NUM5 give three events here.
        Phone.waitFor(new Phone.Condition() {
            public boolean holds() {
                return focus.seen.size() == 3;
            }
        });

        assertEquals(Arrays.asList("-120:12", "-119:12", "-121:12"), focus.seen);
    }
}
