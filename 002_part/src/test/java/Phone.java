import static org.junit.Assert.assertTrue;

/**
 * The phone the tests share: MicroEmulator started once in this JVM (its fonts serve the text
 * layout) with the game at 320x240, waited for until the main menu is built. Tests that build a
 * game of their own replace the engine's context and renderer, so each start puts the phone's back.
 */
final class Phone {
    private static Context context;
    private static Sprite renderer;

    interface Condition {
        boolean holds();
    }

    static final int LEFT_KEY = -6;
    static final int RIGHT_KEY = -7;

    // Waits (up to ms) until the condition holds under the engine's lock.
    static void until(int ms, Condition c) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (true) {
            Engine.acquireLock();
            try {
                if (c.holds()) {
                    return;
                }
            } finally {
                Engine.releaseLock();
            }
            assertTrue("waited " + ms + " ms", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    // Presses and lets go of the key, and waits until the worker has taken both.
    static void key(int code) throws Exception {
        Engine.gameCanvas.keyPressed(code);
        Engine.gameCanvas.keyReleased(code);
        until(5000, new Condition() {
            public boolean holds() {
                return Engine.app.queueSize == 0;
            }
        });
    }

    static void arrow(int action, int times) throws Exception {
        for (int i = 0; i < times; i++) {
            key(Engine.gameCanvas.getKeyCode(action));
        }
    }

    // The top screen once it is of the kind, its panel in and the keys its own.
    static Screen screen(final int kind) throws Exception {
        final SudokuGame game = Engine.context.game;
        until(5000, new Condition() {
            public boolean holds() {
                Screen top = (Screen)game.tailWidget;
                return top.kind == kind && top.container != null && top.parent == game && game.eventTarget == top.group;
            }
        });
        return (Screen)game.tailWidget;
    }

    static void waitFor(Condition c) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (!c.holds() && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        assertTrue(c.holds());
    }

    static synchronized void start() throws Exception {
        if (context == null || Engine.app.terminating) {
            // A MIDlet a test has ended is started again; the engine counts its threads anew.
            Engine.workerCount = 0;
            org.microemu.app.Headless.main(new String[] { "--usesystemclassloader", "--resizableDevice", "320", "240", "Sudoku" });
            waitFor(new Condition() {
                public boolean holds() {
                    return Engine.app != null && !Engine.app.terminating && Engine.app.worker != null && Engine.context.game != null
                            && Engine.context.game.tailWidget instanceof Screen
                            && ((Screen)Engine.context.game.tailWidget).container != null;
                }
            });
            context = Engine.context;
            renderer = Engine.renderer;
        }
        Engine.context = context;
        Engine.renderer = renderer;
    }

    /**
     * Ends a MIDlet a test left running: its worker reads Engine.context, which some tests replace.
     */
    static synchronized void end() throws Exception {
        if (Engine.app != null && !Engine.app.terminating) {
            Engine.app.destroyApp(true);
            Engine.app.worker.join(2000);
        }
    }

    /**
     * Ends the running MIDlet and starts a new one, which opens on the main menu.
     */
    static synchronized void restart() throws Exception {
        start();
        end();
        start();
    }

    /**
     * Starts the MIDlet again on the same phone, whose record stores keep what the last one saved
     * (restart gives a new phone). A MIDlet still running is ended first.
     */
    static synchronized void relaunch() throws Exception {
        Engine.app.destroyApp(true);
        Engine.app.worker.join(2000);
        final Sudoku ended = Engine.app;
        Engine.workerCount = 0;
        ((org.microemu.app.Common)org.microemu.MIDletBridge.getMicroEmulator()).initMIDlet(true);
        waitFor(new Condition() {
            public boolean holds() {
                return Engine.app != ended && Engine.app.worker != null && Engine.context.game != null
                        && Engine.context.game.tailWidget instanceof Screen
                        && ((Screen)Engine.context.game.tailWidget).container != null;
            }
        });
        context = Engine.context;
        renderer = Engine.renderer;
    }
}
