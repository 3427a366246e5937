import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.microemu.MIDletBridge;

/**
 * The phone the tests share: MicroEmulator started once in this JVM, headless, at 176x220, with
 * record stores kept in memory (a new JVM is a new phone). As on the phone, MicroEmulator loads the
 * game's classes itself for each MIDlet it starts (so each start has fresh statics, and the game's
 * resource reads work), which means the tests reach the game's members by name: get, set and call
 * act on the running game's classes. The game runs on its own loop thread; tests press keys
 * on its canvas and wait for the states the loop reaches.
 * Keys are the device codes MicroEmulator sends: arrows -1..-4, fire -5, soft keys -6 and -7,
 * number keys their characters.
 */
final class Phone {
    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int FIRE = -5;
    static final int SOFT_LEFT = -6;
    static final int SOFT_RIGHT = -7;

    private static boolean started;
    private static ClassLoader game;

    interface Condition {
        boolean holds() throws Exception;
    }

    static void waitFor(Condition c) throws Exception {
        waitFor(c, 60000);
    }

    static void waitFor(Condition c, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!c.holds() && System.currentTimeMillis() < end) {
            Thread.sleep(5);
        }
        assertTrue("gameState " + (running() ? state() : -1), c.holds());
    }

    static void waitForState(final int state) throws Exception {
        waitFor(new Condition() {
            public boolean holds() throws Exception {
                return state() == state;
            }
        });
    }

    /** True while the started MIDlet has not been destroyed. */
    static boolean running() throws Exception {
        return game != null && get("GloftASR3", "instance") != null;
    }

    static int state() throws Exception {
        return getInt("gameState");
    }

    /**
     * Starts the phone with the game on it, or a new game on the phone already started, without
     * waiting for any state.
     */
    static synchronized void launch() throws Exception {
        game = null;
        if (!started) {
            started = true;
            org.microemu.app.Headless.main(new String[] { "--rms", "memory", "--propertiesjad", "GloftASR3.jad", "--resizableDevice", "176", "220", "GloftASR3" });
        } else {
            ((org.microemu.app.Common)MIDletBridge.getMicroEmulator()).initMIDlet(true);
        }
        game = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
        waitFor(new Condition() {
            public boolean holds() throws Exception {
                return get("GloftASR3", "display") != null;
            }
        });
    }

    /**
     * Ends the running game, as the phone does when it closes a MIDlet, and starts a new one on the
     * same phone (its record stores keep what the last one saved), left at its first state.
     */
    static synchronized void relaunch() throws Exception {
        stop();
        launch();
    }

    /**
     * Stops the game's loop if it runs; the loop then destroys the MIDlet.
     */
    static synchronized void stop() throws Exception {
        if (game == null) {
            return;
        }
        waitFor(new Condition() {
            public boolean holds() throws Exception {
                if (running()) {
                    set("gameState", -1);
                }
                return !running();
            }
        });
    }

    /**
     * Brings the game to the main menu (state 7): a running game already there is kept, otherwise
     * a new one is started and taken through the start-up, answering the sound question with the
     * highlighted answer (no) and the title screen with the fire key.
     */
    static synchronized void mainMenu() throws Exception {
        if (running() && state() == 7) {
            return;
        }
        relaunch();
        waitForState(5);
        key(FIRE);
        waitForState(6);
        key(FIRE);
        waitForState(7);
    }

    /**
     * Presses and lets go of a key on the game's canvas (as the phone's event thread does), once
     * the loop takes keys again, and waits until the loop has handled the press and taken the
     * release: the press is taken at one poll and the release at the next, after the press's tick.
     */
    static void key(int code) throws Exception {
        waitFor(new Condition() {
            public boolean holds() throws Exception {
                return getInt("inputLock") == 0;
            }
        });
        Object canvas = get("GloftASR3", "gameCanvas");
        Method pressed = javax.microedition.lcdui.Canvas.class.getDeclaredMethod("keyPressed", int.class);
        Method released = javax.microedition.lcdui.Canvas.class.getDeclaredMethod("keyReleased", int.class);
        pressed.setAccessible(true);
        released.setAccessible(true);
        try {
            java.lang.invoke.MethodHandles.lookup().unreflect(pressed).invoke(canvas, code);
            java.lang.invoke.MethodHandles.lookup().unreflect(released).invoke(canvas, code);
        } catch (Throwable t) {
            throw new RuntimeException(t);
        }
        waitFor(new Condition() {
            public boolean holds() throws Exception {
                return !running() || getInt("pendingPressed") == 0 && getInt("pendingReleased") == 0;
            }
        });
    }

    /** Holds a key down (down true) or lets it go, as the phone's event thread does. */
    static void hold(int code, boolean down) throws Exception {
        Object canvas = get("GloftASR3", "gameCanvas");
        Method m = javax.microedition.lcdui.Canvas.class.getDeclaredMethod(down ? "keyPressed" : "keyReleased", int.class);
        m.setAccessible(true);
        try {
            java.lang.invoke.MethodHandles.lookup().unreflect(m).invoke(canvas, code);
        } catch (Throwable t) {
            throw new RuntimeException(t);
        }
    }

    static void key(int code, int times) throws Exception {
        for (int i = 0; i < times; i++) {
            key(code);
        }
    }

    private static final java.util.List<Integer> states = new java.util.ArrayList<Integer>();
    private static Thread recorder;

    /**
     * Records every gameState the running game passes through from now on (sampled each
     * millisecond, so a state kept for one tick of the loop is seen), until the game ends.
     */
    static synchronized void record() {
        synchronized (states) {
            states.clear();
        }
        if (recorder == null) {
            recorder = new Thread("state recorder") {
                public void run() {
                    int last = Integer.MIN_VALUE;
                    while (true) {
                        try {
                            int s = running() ? state() : -1;
                            synchronized (states) {
                                if (states.isEmpty() || s != last) {
                                    states.add(s);
                                }
                            }
                            last = s;
                            Thread.sleep(1);
                        } catch (Exception e) {
                            // a game being replaced; sample again
                        }
                    }
                }
            };
            recorder.setDaemon(true);
            recorder.start();
        }
    }

    /** The states recorded since record(), in the order they were reached. */
    static java.util.List<Integer> recorded() {
        synchronized (states) {
            return new java.util.ArrayList<Integer>(states);
        }
    }

    /** The running game's class of that name. */
    static Class<?> type(String className) throws Exception {
        return Class.forName(className, true, game);
    }

    /** Reads a static field of the canvas, private ones included. */
    static Object get(String name) throws Exception {
        return get("ResourceLoader", name);
    }

    static int getInt(String name) throws Exception {
        return ((Number)get(name)).intValue();
    }

    static boolean getBoolean(String name) throws Exception {
        return ((Boolean)get(name)).booleanValue();
    }

    /** Reads a static field of one of the game's classes. */
    static Object get(String className, String name) throws Exception {
        Field f = type(className).getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    /** Writes a static field of the canvas. */
    static void set(String name, Object value) throws Exception {
        Field f = type("ResourceLoader").getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    /**
     * Calls a static method of the canvas by name (the first one of that name and argument count)
     * on the caller's thread; mind that the game's loop runs at the same time.
     */
    static Object call(String name, Object... args) throws Throwable {
        for (Method m : type("ResourceLoader").getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                // Through a method handle: Method.invoke, after some calls, defines a class in the
                // method's class loader, and the phone's loader refuses the JDK's internal classes.
                return java.lang.invoke.MethodHandles.lookup().unreflect(m).invokeWithArguments(args);
            }
        }
        throw new NoSuchMethodException(name);
    }
}
