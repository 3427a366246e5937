import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
 * The MIDlet started in MicroEmulator at 320x240: keys go through the canvas and the worker to the
 * focused element, and pause and resume reach the worker.
 */
public class SudokuMidletTest {

    static class Recorder extends Element {
        final List<String> seen = Collections.synchronizedList(new ArrayList<String>());

        public boolean handleEvent(Element source, int what, int extra) {
            seen.add(what + ":" + extra);
            return true;
        }
    }

    interface Condition {
        boolean holds();
    }

    private static void waitFor(Condition c) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (!c.holds() && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        assertTrue(c.holds());
    }

    @BeforeClass
    public static void start() throws Exception {
        org.microemu.app.Headless.main(new String[] { "--usesystemclassloader", "--resizableDevice", "320", "240", "Sudoku" });
        waitFor(new Condition() {
            public boolean holds() {
                return Engine.app != null && Engine.app.worker != null && Engine.context.game != null
                        && Engine.context.game.ticker.time > 0;
            }
        });
    }

    @AfterClass
    public static void stop() throws Exception {
        Engine.app.destroyApp(true);
        Engine.app.worker.join(2000);
    }

    @Test
    public void keyReachesTheFocusedElementThroughTheWorker() throws Exception {
        final Recorder focus = new Recorder();
        SudokuGame game = Engine.context.game;
        Engine.acquireLock();
        Engine.attachNode(game, focus);
        Engine.bindSource(focus, game);
        Engine.releaseLock();

        Engine.audioManager.keyPressed(Canvas.KEY_NUM5);
        Engine.audioManager.keyReleased(Canvas.KEY_NUM5);
        waitFor(new Condition() {
            public boolean holds() {
                return focus.seen.size() == 2;
            }
        });

        assertEquals(Arrays.asList("-120:12", "-121:12"), focus.seen);
    }

    @Test
    public void pauseStopsTheWorkerClockAndResumeRestartsIt() throws Exception {
        final Sudoku app = Engine.app;
        final SudokuGame game = Engine.context.game;

        // The phone pauses the MIDlet (the canvas stays current, so hideNotify's resume-on-show does not apply).
        app.pauseApp();
        waitFor(new Condition() {
            public boolean holds() {
                return app.paused && game.flagQ && app.worker.getState() == Thread.State.WAITING;
            }
        });
        int frozen = game.ticker.time;
        Thread.sleep(100);
        assertEquals(frozen, game.ticker.time);

        app.startApp();
        waitFor(new Condition() {
            public boolean holds() {
                return !app.paused && !game.flagQ;
            }
        });
        final int resumed = game.ticker.time;
        waitFor(new Condition() {
            public boolean holds() {
                return game.ticker.time > resumed;
            }
        });
        assertFalse(game.flagQ);
    }
}
