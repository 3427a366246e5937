import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

/**
 * The game: root of the element tree (320x240), owner of the ticker, the widget list and the game
 * state, and home of the engine's static helpers. Each helper takes the object it works on as its
 * last argument. Sudoku and GameCanvas reach all of it through the subclass Engine.
 */
public class SudokuGame extends Container {

    // ---- runtime shared by the MIDlet thread, the worker and the paint thread ----

    public static Context context;
    public static Sudoku app;
    public static Sudoku midlet;
    // The canvas (named for its role in the MIDlet).
    public static GameCanvas audioManager;
    // The render context and dirty-rectangle list: a ViewPort made by createSolver.
    public static Sprite canvas;
    public static Engine currentScreen;
    // A frame is due: set by the worker each pass, cleared after a paint.
    public static boolean firstRun;
    // The MIDlet's constructing thread and the worker, in the order they were made.
    public static Thread[] workers = new Thread[2];
    public static int frameCount;
    // Time of the last key press or repeat, for the worker's hold timeout.
    public static int instances;
    // Monitor of the engine lock and of the paused worker's wait.
    public static final Object lock = new Object();
    private static Thread lockOwner;
    private static int lockDepth;

    // ---- input and screens ----

    // Command of the key held down (0 = none) and its auto-repeat clock.
    public int activeSlot;
    public int countdown;
    // Element that key events go to.
    public Element eventTarget;
    // Command redirects indexed by command; 0 = no redirect.
    public int[] slotMap;
    // Clock of the game: advances the game itself (and so the screens) and the timed items.
    public ItemList ticker;
    // Screens ticked every frame.
    public Vector widgetList;
    public Widget tailWidget;
    public int focusIndex;
    // The game is deactivated (paused).
    public boolean flagQ;
    // Some key codes also send up or down (see GameCanvas.keyPressed).
    public boolean flagS;
    public int overlayCount;
    public boolean detachPending;

    // ---- game state ----

    public Board board;
    // One-shot per board kind: 0 a new game's intro, 1 an own puzzle just validated.
    public boolean[] flags2;
    public int settings;
    public int skinIndex;
    public int level2;
    public int level;
    public int hintCount;
    // Play time: whole days and the milliseconds within the day.
    public int bonus;
    public int elapsed;
    public int timeLeft;
    public int credits;
    public boolean solved;
    public boolean ready;
    public boolean locked;
    public boolean autoFill;
    public boolean checkMistakes;
    public boolean quickFinish;
    public boolean vibrationOn;
    public boolean resumePending;

    // ---- sounds (null = silent) ----

    public SoundClip errorSound;
    public SoundClip placeSound;
    public SoundClip mistakeSound;
    public SoundClip hintSound;
    public SoundClip codeSound;
    public SoundClip resumeItem;
    public SoundClip continueItem;
    public SoundClip hintAction;
    public SoundClip backItem;

    public SudokuGame() {
        context.game = this;
        context.pendingActions = new Vector();
        this.width = (short)canvas.tiles[0];
        this.height = (short)canvas.tiles[1];
        this.attached = true;
        this.eventTarget = this;
        this.slotMap = new int[32];
        this.widgetList = new Vector();
        this.ticker = new ItemList();
        this.ticker.items.addElement(this);
        this.board = new Board();
        this.flags2 = new boolean[2];
    }

    /**
     * Ticks every screen on the widget list; a screen may leave the list while it ticks.
     */
    public void update(int time, int delta) {
        Object[] screens = new Object[this.widgetList.size()];
        this.widgetList.copyInto(screens);
        for (int i = 0; i < screens.length; i++) {
            ((Screen)screens[i]).tick(time, delta);
        }
    }

    /**
     * Draws the tree inside the current clip rectangle, on a cleared background.
     */
    public void draw(Sprite s) {
        ViewPort view = (ViewPort)s;
        Graphics g = view.graphics;
        g.translate(view.viewX - g.getTranslateX(), view.viewY - g.getTranslateY());
        g.setClip(s.type, s.originX, s.originY, s.row);
        g.setColor(0);
        g.fillRect(s.type, s.originX, s.originY, s.row);
        super.draw(s);
    }

    // ---- lock, events, worker ----

    public static void acquireLock() {
        Thread me = Thread.currentThread();
        synchronized (lock) {
            while (lockOwner != null && lockOwner != me) {
                try {
                    lock.wait();
                } catch (InterruptedException e) {
                }
            }
            lockOwner = me;
            lockDepth++;
        }
    }

    public static void releaseLock() {
        synchronized (lock) {
            if (--lockDepth == 0) {
                lockOwner = null;
                lock.notifyAll();
            }
        }
    }

    /**
     * Queues an event for the worker (type in the high word, data in the low word) and wakes it
     * if it waits while paused. A full queue drops the event.
     */
    public static void sendEvent(int data, int type, Sudoku app) {
        acquireLock();
        if (app.queueSize < app.eventQueue.length) {
            app.eventQueue[app.queueSize++] = (long)type << 32 | data & 0xFFFFFFFFL;
        }
        releaseLock();
        synchronized (lock) {
            lock.notifyAll();
        }
    }

    public static void createSolver(int[] dims) {
        canvas = new ViewPort(dims);
    }

    public static int[] makeIntTriple(int a, int b, int c) {
        return new int[] { a, b, c };
    }

    public static int[] copyVector3(int[] v) {
        int[] copy = new int[v.length];
        System.arraycopy(v, 0, copy, 0, v.length);
        return copy;
    }

    public static short[] makeShortArray4(short a, short b, short c, short d) {
        return new short[] { a, b, c, d };
    }

    /**
     * Marks the whole game for repainting.
     */
    public static void refreshGame(SudokuGame game) {
        acquireLock();
        resetBounds(game.left, game.top, game.width, game.height, canvas);
        releaseLock();
    }

    /**
     * Deactivates (pause) or reactivates the game; deactivation lets the top screen react.
     */
    public static void setActive(boolean deactivate, SudokuGame game) {
        game.flagQ = deactivate;
        if (deactivate) {
            Screen top = null;
            for (Element child = game.firstChild; child != null; child = child.nextSibling) {
                if (child instanceof Screen) {
                    top = (Screen)child;
                }
            }
            if (top != null) {
                top.onIdle();
            }
        }
    }

    /**
     * Whether the view is placed for a real screen of w by h: centred, at the game's size.
     */
    public static boolean matchesPosition(int w, int h, SudokuGame game) {
        short[] p = canvas.position;
        return p[0] == (w - game.width) / 2 && p[1] == (h - game.height) / 2;
    }

    /**
     * Centres the view on a real screen of w by h and repaints everything.
     */
    public static void scrollTo(short w, short h, GameCanvas screen) {
        SudokuGame game = context.game;
        short[] p = canvas.position;
        p[0] = (short)((w - game.width) / 2);
        p[1] = (short)((h - game.height) / 2);
        // The canvas takes the new position at its next paint.
        screen.needsRedraw = false;
        game.relayout();
        refreshGame(game);
    }

    public static ViewPort getRenderer() {
        return (ViewPort)canvas;
    }

    public static void redrawRenderer(ViewPort view) {
        view.lastIndex = 0;
        resetBounds((short)0, (short)0, (short)view.tiles[0], (short)view.tiles[1], view);
    }

    // ---- keys ----

    /**
     * Key code to command: 1-4 up/down/left/right, 5 and 6 the soft keys (24 and 25 from the
     * other soft-key codes), 7-16 the keys 0-9, 17 fire, 18 star and pound; 0 for any other key.
     */
    public static int mapKeyCode(int keyCode, GameCanvas screen) {
        if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9) {
            return 7 + keyCode - Canvas.KEY_NUM0;
        }
        switch (keyCode) {
        case Canvas.KEY_STAR:
        case Canvas.KEY_POUND:
            return 18;
        case -6:
            return 5;
        case -7:
            return 6;
        case -21:
            return 24;
        case -22:
            return 25;
        }
        switch (screen.getGameAction(keyCode)) {
        case Canvas.UP:
            return 1;
        case Canvas.DOWN:
            return 2;
        case Canvas.LEFT:
            return 3;
        case Canvas.RIGHT:
            return 4;
        case Canvas.FIRE:
            return 17;
        }
        return 0;
    }

    /**
     * Sends a key command to the element that has the input: -120 on press, -121 on release.
     * A press starts the auto-repeat of the command; its release stops it.
     */
    public static void goToScreen(int cmd, boolean released, SudokuGame game) {
        if (cmd == 0) {
            return;
        }
        int sent = game.slotMap[cmd] != 0 ? game.slotMap[cmd] : cmd;
        if (released) {
            // A release for a command that is no longer held (already timed out) is dropped.
            if (game.activeSlot != cmd) {
                return;
            }
            game.activeSlot = 0;
            game.countdown = 0;
            dispatchEvent(game.eventTarget, -121, sent, game.eventTarget);
        } else {
            game.activeSlot = cmd;
            game.countdown = Integer.MAX_VALUE;
            dispatchEvent(game.eventTarget, -120, sent, game.eventTarget);
        }
    }

    /**
     * Delivers an event to target and, while it is not handled, to each parent in turn. A
     * Screen is offered the event through handleEvent2 before handleEvent.
     */
    public static boolean dispatchEvent(Element source, int what, int extra, Element target) {
        while (target != null) {
            if (target instanceof Screen && ((Screen)target).handleEvent2(source, what, extra)) {
                return true;
            }
            if (target.handleEvent(source, what, extra)) {
                return true;
            }
            target = target.parent;
        }
        return false;
    }

    public static void bindSource(Element element, SudokuGame game) {
        game.eventTarget = element != null ? element : game;
    }

    // ---- element tree ----

    /**
     * Moves element under parent as its last child; a null parent only detaches it.
     */
    public static void attachNode(Container parent, Element element) {
        Container old = element.parent;
        if (old != null) {
            invalidate(element);
            if (old.firstChild == element) {
                old.firstChild = element.nextSibling;
            } else {
                Element prev = old.firstChild;
                while (prev.nextSibling != element) {
                    prev = prev.nextSibling;
                }
                prev.nextSibling = element.nextSibling;
            }
            element.parent = null;
            element.nextSibling = null;
            setAttached(false, element);
        }
        if (parent != null) {
            if (parent.firstChild == null) {
                parent.firstChild = element;
            } else {
                Element last = parent.firstChild;
                while (last.nextSibling != null) {
                    last = last.nextSibling;
                }
                last.nextSibling = element;
            }
            element.parent = parent;
            if (parent.attached) {
                setAttached(true, element);
                element.updateBounds();
            }
        }
    }

    private static void setAttached(boolean attached, Element element) {
        element.attached = attached;
        if (element instanceof Container) {
            for (Element child = ((Container)element).firstChild; child != null; child = child.nextSibling) {
                setAttached(attached, child);
            }
        }
    }

    public static Element childAt(int index, Container container) {
        Element child = container.firstChild;
        while (child != null && index-- > 0) {
            child = child.nextSibling;
        }
        return child;
    }

    public static Element childOf(int index, Element element) {
        return element instanceof Container ? childAt(index, (Container)element) : null;
    }

    /**
     * Whether ancestor is element itself or one of its parents.
     */
    public static boolean isAncestor(Element element, Element ancestor) {
        for (; element != null; element = element.parent) {
            if (element == ancestor) {
                return true;
            }
        }
        return false;
    }

    /**
     * Adds the element's area on the game to the dirty list, if it is on the tree.
     */
    public static void invalidate(Element element) {
        if (!element.attached) {
            return;
        }
        int x = element.left;
        int y = element.top;
        for (Container p = element.parent; p != null; p = p.parent) {
            x += p.left;
            y += p.top;
        }
        resetBounds((short)x, (short)y, element.width, element.height, canvas);
    }

    public static void setRect(short x, short y, short w, short h, Element element) {
        invalidate(element);
        element.left = x;
        element.top = y;
        element.width = w;
        element.height = h;
        element.relayout();
        invalidate(element);
    }

    /**
     * Places the element at x, y in its parent.
     */
    public static void placeAt(short x, short y, Element element) {
        invalidate(element);
        element.left = x;
        element.top = y;
        invalidate(element);
    }

    public static void offsetBy(short x, short y, Element element) {
        placeAt(x, y, element);
    }

    public static void resizeTo(short w, short h, Element element) {
        setRect(element.left, element.top, w, h, element);
    }

    public static void setPosition(short[] size, Element element) {
        resizeTo(size[0], size[1], element);
    }

    public static short[] packPair(short a, short b) {
        return new short[] { a, b };
    }

    public static short readShortX(Element element) {
        return element.left;
    }

    public static short readShortY(Element element) {
        return element.top;
    }

    // ---- dirty rectangles and clipping ----

    /**
     * Adds a dirty rectangle, cut to the game's screen. When the list is full the rectangle is
     * merged into the last one.
     */
    public static void resetBounds(short x, short y, short w, short h, Sprite s) {
        int x0 = x < 0 ? 0 : x;
        int y0 = y < 0 ? 0 : y;
        int x1 = x + w > s.tiles[0] ? s.tiles[0] : x + w;
        int y1 = y + h > s.tiles[1] ? s.tiles[1] : y + h;
        if (x1 <= x0 || y1 <= y0) {
            return;
        }
        int i = s.lastIndex;
        if (i == s.headPos.length) {
            i--;
            x0 = Math.min(x0, s.headPos[i]);
            y0 = Math.min(y0, s.flags[i]);
            x1 = Math.max(x1, s.headPos[i] + s.bounds[i]);
            y1 = Math.max(y1, s.flags[i] + s.rect[i]);
        } else {
            s.lastIndex++;
        }
        s.headPos[i] = (short)x0;
        s.flags[i] = (short)y0;
        s.bounds[i] = (short)(x1 - x0);
        s.rect[i] = (short)(y1 - y0);
        s.counts[i] = (x1 - x0) * (y1 - y0);
    }

    /**
     * Sets the clip rectangle (and the Graphics clip, during a paint).
     */
    public static void restoreBounds(short x, short y, short w, short h, Sprite s) {
        s.type = x;
        s.originX = y;
        s.originY = w;
        s.row = h;
        Graphics g = ((ViewPort)s).graphics;
        if (g != null) {
            g.setClip(x, y, w, h);
        }
    }

    /**
     * Starts a paint of the view placed at x, y with size w, h: the clip is the whole view and
     * drawing starts at its origin.
     */
    public static void setViewport(short x, short y, short w, short h, ViewPort view) {
        view.viewX = x;
        view.viewY = y;
        view.type = 0;
        view.originX = 0;
        view.originY = w;
        view.row = h;
        view.column = 0;
        view.kind = 0;
    }

    // ---- byte texts (0-terminated single-byte strings) ----

    public static void assignBytes(byte[] src, int off, int len, Text text) {
        byte[] bytes = new byte[len + 1];
        System.arraycopy(src, off, bytes, 0, len);
        text.bytes = bytes;
    }

    public static int byteLength(byte[] bytes) {
        int n = 0;
        while (n < bytes.length && bytes[n] != 0) {
            n++;
        }
        return n;
    }

    /**
     * Writes the decimal digits of value at the end of buf and returns where they start.
     */
    public static int formatInt(byte[] buf, int value) {
        int pos = buf.length;
        long v = value < 0 ? -(long)value : value;
        do {
            buf[--pos] = (byte)('0' + v % 10);
            v /= 10;
        } while (v != 0);
        if (value < 0) {
            buf[--pos] = (byte)'-';
        }
        return pos;
    }

    public static void appendBytes(byte[] src, Text dst) {
        int a = byteLength(dst.bytes);
        int b = byteLength(src);
        byte[] bytes = new byte[a + b + 1];
        System.arraycopy(dst.bytes, 0, bytes, 0, a);
        System.arraycopy(src, 0, bytes, a, b);
        dst.bytes = bytes;
    }

    public static void appendText(Text src, Text dst) {
        appendBytes(src.bytes, dst);
    }

    public static void insertByte(int pos, byte b, Text text) {
        int n = byteLength(text.bytes);
        byte[] bytes = new byte[n + 2];
        System.arraycopy(text.bytes, 0, bytes, 0, pos);
        bytes[pos] = b;
        System.arraycopy(text.bytes, pos, bytes, pos + 1, n - pos);
        text.bytes = bytes;
    }

    public static byte[] toBytes(String s) {
        byte[] bytes = new byte[s.length() + 1];
        for (int i = 0; i < s.length(); i++) {
            bytes[i] = (byte)s.charAt(i);
        }
        return bytes;
    }

    public static Text singleByteString(byte b) {
        Text text = new Text();
        insertByte(0, b, text);
        return text;
    }

    /**
     * A new text: text followed by bytes.
     */
    public static Text joinText(byte[] bytes, Text text) {
        Text joined = new Text(text);
        appendBytes(bytes, joined);
        return joined;
    }

    public static void assignText(Text src, Text dst) {
        assignBytes(src.bytes, 0, byteLength(src.bytes), dst);
    }

    // ---- clocks and widget list ----

    public static void attachWidget(Screen screen, Vector list) {
        if (!list.contains(screen)) {
            list.addElement(screen);
        }
    }

    public static void removeWidget(Screen screen, Vector list) {
        list.removeElement(screen);
    }

    public static void addItem(Rect item, ItemList list) {
        list.items.addElement(item);
    }

    public static void bindTicker(Rect item, ItemList list) {
        addItem(item, list);
    }

    /**
     * Empties the item's slot; the clock compacts its list after the pass.
     */
    public static void removeItem(Rect item, ItemList list) {
        int i = list.items.indexOf(item);
        if (i >= 0) {
            list.items.setElementAt(null, i);
            list.dirty = true;
        }
    }

    public static Display getSound() {
        return Display.getDisplay(app);
    }

    public static void vibrate2(int ms, Display display) {
        display.vibrate(ms);
    }

    public static void playTone(int ms, Display display) {
        vibrate2(ms, display);
    }

    // ---- declared for the callers; the bodies come with the issues that follow ----

    // Resources: panels, records, streams.

    public static Cell2 loadPanel(byte kind, boolean async, SudokuGame game) {
        return null;
    }

    public static Cell2 readFlag(byte kind, boolean async, SudokuGame game) {
        return loadPanel(kind, async, game);
    }

    public static Object entryAt(int index, Cell2 cell) {
        return null;
    }

    public static Object readPacked(int index, Cell2 cell) {
        return entryAt(index, cell);
    }

    public static Object dispatchCommand(int index, Cell2 cell) {
        return entryAt(index, cell);
    }

    public static boolean isSettled(Cell2 cell) {
        return false;
    }

    public static void releaseSlot(byte kind, SudokuGame game) {
    }

    public static void setFlagState(byte kind, SudokuGame game) {
        releaseSlot(kind, game);
    }

    public static void clearSlots(SudokuGame game) {
    }

    public static void readObject(Cell2 cell) {
    }

    public static boolean runAction(Cell2 cell) {
        return true;
    }

    public static byte readByte(InputStream in) {
        return 0;
    }

    public static int readInt(InputStream in) {
        return 0;
    }

    public static Object readValue(byte code, boolean a, boolean b, Cell2 cell) {
        return null;
    }

    public static void setBounds(Cell2 cell, Element element) {
    }

    public static void attachReader(int part, SaveReader reader) {
    }

    public static int readStreamInt(SaveReader reader) {
        return 0;
    }

    public static void seekStream(int offset, SaveReader reader) {
    }

    // Images, fonts and text layout.

    public static void drawClipped(ByteRecord image, short x, short y, short sx, short sy, short w, short h, Sprite s) {
    }

    public static void drawStretched(ByteRecord image, short iw, short ih, short a, short b, short c, short d,
            short sw, short sh, short x, short y, short w, short h, Sprite s) {
    }

    public static void drawTiles(Sprite s, Text text, short x, short y, short start, int count, Font font) {
    }

    public static int fontHeight(Font font) {
        return 0;
    }

    public static int measureBytes(Text text, int start, int count, boolean whole, Font font) {
        return 0;
    }

    public static int scaleDelta(byte align, short boxWidth, short lineShift) {
        return 0;
    }

    public static void layoutText(TextWidget widget) {
    }

    public static void wrapText(TextWidget widget) {
    }

    public static void setText(Text text, TextWidget widget) {
    }

    public static void bindText(Text text, TextWidget widget) {
        setText(text, widget);
    }

    public static void setSource(Text text, TextWidget widget) {
        setText(text, widget);
    }

    public static void setFont(Font font, TextWidget widget) {
    }

    public static void setDisplayTarget(Font font, TextWidget widget) {
        setFont(font, widget);
    }

    public static void applyShape(short[] shape, Block block) {
    }

    public static void selectFrame(int frame, Sprite2 sprite) {
    }

    public static void showScreen(int frame, Sprite2 sprite) {
        selectFrame(frame, sprite);
    }

    // Navigation: screen stack, options, lists, visibility.

    public static void pushNode(byte how, Screen screen, int param) {
    }

    public static void popState(int param) {
    }

    public static void closeScreen(Screen screen) {
    }

    public static void detachActor(Element element) {
    }

    public static void bindContainer(Screen screen, Container container) {
    }

    public static void showScreen(boolean loading, SudokuGame game) {
    }

    public static void showPopup(int kind, Screen screen) {
    }

    public static void attachScreen(Screen screen) {
    }

    public static void dispatchCommand(int command, Screen screen) {
    }

    public static void applyOption(Option option, boolean hasChild, boolean enabled, byte op, Screen screen) {
    }

    public static void switchGroup(int index, boolean a, boolean b, boolean c, Bank bank) {
    }

    public static Option getChannel(int index, Bank bank) {
        return null;
    }

    public static void setFlagState(boolean pressed, Option option) {
    }

    public static void applyTrackState(boolean a, boolean b, boolean c, Option option) {
    }

    public static void setEnabled(boolean enabled, Element element) {
    }

    public static void setNodeFlag(boolean flag, Element element) {
    }

    public static void setActiveFlag(boolean flag, Container container) {
    }

    public static void setLayerVisible(boolean visible, TextWidget widget) {
    }

    public static void setMenuVisible(boolean visible, Container menu) {
    }

    public static void setBoxVisible(boolean visible, Option option) {
    }

    public static void updateBounds(Element element) {
    }

    public static void computeOffset(short[] out, Element element, boolean far, Container viewport) {
    }

    public static void layoutNode(Element element, boolean far, Container viewport) {
    }

    public static Element getTop(ScrollList list) {
        return null;
    }

    public static Element getLeft(ScrollList list) {
        return null;
    }

    public static void scrollBy(short dx, short dy, Element element) {
    }

    public static void refreshSelection(SudokuGame game) {
    }

    public static void activateItem(boolean on, SudokuGame game) {
    }

    // The game screen.

    public static void refreshCache(SudokuScreen screen) {
    }

    public static void setGridMode(int mode, Grid grid) {
    }

    public static void selectFrame(int cell, int frame, Grid grid) {
    }

    public static void scrollTo(int a, int b, int c, Grid grid) {
    }

    public static void moveCursor(boolean next, SudokuScreen screen) {
    }

    public static void drawSprite(int index, short delayMs, int[] xy, short[] path) {
    }

    public static void restartGame(SudokuScreen screen) {
    }

    public static void startNewGame(SudokuScreen screen) {
    }

    public static void beginMove(SudokuScreen screen) {
    }

    public static void applyScore(SudokuScreen screen) {
    }

    public static void notifyReset(SudokuScreen screen) {
    }

    public static void abortAction(SudokuScreen screen) {
    }

    public static void setFlag(boolean on, SudokuScreen screen) {
    }

    public static void activateItem(boolean on, SudokuScreen screen) {
    }

    public static void addElapsed(int ms, SudokuGame game) {
    }

    public static boolean isFreshGame(SudokuGame game) {
        return true;
    }

    // Saving and sound.

    public void saveGame() {
    }

    public static void playSound(SoundClip sound, byte loops, SudokuGame game) {
    }

    public static void handleInput(SoundClip sound, byte loops, SudokuGame game) {
        playSound(sound, loops, game);
    }

    // Sudoku rules.

    // Points (timeLeft) a player needs for each rank 0..6 that difficultyOf reports.
    public static final int[] rankPoints = {0, 500, 1500, 3500, 7000, 12000, 20000};
    // Per level 0..4: the givens a new puzzle keeps at most, and how deep its solving may branch (0: the units alone solve it).
    public static final int[] levelGivens = {38, 33, 30, 27, 24};
    public static final int[] levelDepth = {0, 0, 1, 3, 3};
    public static Random random = new Random();

    /**
     * Puts digit v (0 = none) into the low 4 bits of the cell; the given bit and the marks stay.
     */
    public static void setValue(int cell, int v, CellState cs) {
        cs.values[cell] = cs.values[cell] & ~15 | v & 15;
    }

    /**
     * Sets or clears the given bit (16) of the cell.
     */
    public static void setMarked(int cell, boolean given, CellState cs) {
        if (given) {
            cs.values[cell] |= 16;
        } else {
            cs.values[cell] &= ~16;
        }
    }

    /**
     * True when the cell holds its solution digit (candidates).
     */
    public static boolean isFilled(int cell, CellState cs) {
        int digit = cs.values[cell] & 15;
        return digit != 0 && digit == cs.candidates[cell];
    }

    /**
     * True when every cell holds a digit, right or wrong.
     */
    public static boolean isFullBoard(CellState cs) {
        for (int cell = 0; cell < 81; cell++) {
            if ((cs.values[cell] & 15) == 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * True when every cell holds its solution digit.
     */
    public static boolean isSolvedBoard(CellState cs) {
        for (int cell = 0; cell < 81; cell++) {
            if (!isFilled(cell, cs)) {
                return false;
            }
        }
        return true;
    }

    // True when cells a and b are two cells of one row, column or box.
    private static boolean isPeer(int a, int b) {
        return a != b && (a / 9 == b / 9 || a % 9 == b % 9 || a / 27 == b / 27 && a % 9 / 3 == b % 9 / 3);
    }

    /**
     * True when no other cell of the cell's row, column or box holds the digit; 0 (clear) is always valid.
     */
    public static boolean isCandidateValid(int cell, int digit, CellState cs) {
        if (digit != 0) {
            for (int other = 0; other < 81; other++) {
                if (isPeer(cell, other) && (cs.values[other] & 15) == digit) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * The number of other cells of the cell's row, column and box holding the cell's digit; 0 for an empty cell.
     */
    public static int hasConflict(int cell, CellState cs) {
        int digit = cs.values[cell] & 15;
        int count = 0;
        if (digit != 0) {
            for (int other = 0; other < 81; other++) {
                if (isPeer(cell, other) && (cs.values[other] & 15) == digit) {
                    ++count;
                }
            }
        }
        return count;
    }

    /**
     * Enters the digit at the cursor; 0 clears the cell's digit and marks. In input mode 1 the digit toggles its
     * pencil mark (bit digit + 4) on an empty cell, and while an own puzzle is entered (phase 3) it becomes a given.
     * False when refused (a given cell outside phase 3, a mark on a digit) or when nothing changed.
     */
    public static boolean isFreshGame(int digit, Board board) {
        int cell = board.cursor;
        CellState cs = board.cells;
        int old = cs.values[cell];
        if ((old & 16) != 0 && board.phase != 3) {
            return false;
        }
        if (digit == 0) {
            setValue(cell, 0, cs);
            setMarked(cell, false, cs);
            cs.values[cell] &= ~0xffe0;
        } else if (board.phase == 3) {
            setValue(cell, digit, cs);
            setMarked(cell, true, cs);
        } else if (board.inputMode == 0) {
            setValue(cell, digit, cs);
        } else {
            if ((old & 15) != 0) {
                return false;
            }
            cs.values[cell] ^= 1 << digit + 4;
        }
        return cs.values[cell] != old;
    }

    // The cell at place n of unit u; kind 0 is rows, 1 boxes, 2 columns.
    private static int unitCell(Puzzle p, int kind, int u, int n) {
        return kind == 2 ? p.units[n][u][0] : p.units[u][n][kind];
    }

    /*
     * Fixes the cells the units force, round after round: a cell left with one candidate, or a digit left with one
     * place in a unit. changes[cell] is the round that fixed the cell, lastChangedCell the cell fixed last.
     * A digit twice in a unit, a cell without candidates or a digit without a place sets contradiction.
     */
    private static void propagate(Puzzle p) {
        int[] fixed = p.fixedValues;
        int[] mask = p.candidateMask;
        int round = 0;
        boolean changed = true;
        while (changed && !p.contradiction) {
            changed = false;
            ++round;
            for (int kind = 0; kind < 3; kind++) {
                for (int u = 0; u < 9; u++) {
                    int used = 0;
                    for (int n = 0; n < 9; n++) {
                        int digit = fixed[unitCell(p, kind, u, n)];
                        if (digit != 0) {
                            if ((used & 1 << digit - 1) != 0) {
                                p.contradiction = true;
                            }
                            used |= 1 << digit - 1;
                        }
                    }
                    for (int n = 0; n < 9; n++) {
                        int cell = unitCell(p, kind, u, n);
                        mask[cell] = fixed[cell] != 0 ? 1 << fixed[cell] - 1 : mask[cell] & ~used;
                    }
                }
            }
            for (int cell = 0; cell < 81 && !p.contradiction; cell++) {
                if (fixed[cell] == 0) {
                    int m = mask[cell];
                    if (m == 0) {
                        p.contradiction = true;
                    } else if ((m & m - 1) == 0) {
                        int digit = 1;
                        while (m != 1 << digit - 1) {
                            ++digit;
                        }
                        fixed[cell] = digit;
                        p.changes[cell] = round;
                        p.lastChangedCell = cell;
                        changed = true;
                    }
                }
            }
            for (int kind = 0; kind < 3 && !p.contradiction; kind++) {
                for (int u = 0; u < 9; u++) {
                    for (int digit = 1; digit <= 9; digit++) {
                        boolean placed = false;
                        int places = 0;
                        int place = -1;
                        for (int n = 0; n < 9; n++) {
                            int cell = unitCell(p, kind, u, n);
                            if (fixed[cell] == digit) {
                                placed = true;
                            } else if (fixed[cell] == 0 && (mask[cell] & 1 << digit - 1) != 0) {
                                ++places;
                                place = cell;
                            }
                        }
                        if (!placed && places == 0) {
                            p.contradiction = true;
                        } else if (!placed && places == 1) {
                            fixed[place] = digit;
                            p.changes[place] = round;
                            p.lastChangedCell = place;
                            changed = true;
                        }
                    }
                }
            }
        }
    }

    /**
     * Solves p: propagation over its units and candidate masks, then branching on branchCell (the open cell with
     * the fewest candidates) at most depth levels deep. When that depth cuts the search short, it runs again with
     * depth 81 (no limit), which depth then keeps. The first solution found goes into solution and sets valid.
     * True only when that solution is the only one.
     */
    public static boolean solveState(Puzzle p) {
        int found = countSolutions(p);
        if (found == 3) {
            Puzzle again = new Puzzle(p.values, p.solution, p.checkGiven, p.source);
            p.depth = again.depth = 81;
            again.valid = p.valid;
            found = countSolutions(again);
            p.valid = again.valid;
        }
        return found == 1;
    }

    // The solutions of p counted up to 2, or 3 when fewer than 2 were found and depth cut the search short.
    private static int countSolutions(Puzzle p) {
        propagate(p);
        if (p.contradiction) {
            return 0;
        }
        p.branchCell = -1;
        int fewest = 10;
        for (int cell = 0; cell < 81; cell++) {
            if (p.fixedValues[cell] == 0) {
                int n = 0;
                for (int m = p.candidateMask[cell]; m != 0; m &= m - 1) {
                    ++n;
                }
                if (n < fewest) {
                    fewest = n;
                    p.branchCell = cell;
                }
            }
        }
        if (p.branchCell == -1) {
            if (!p.valid) {
                for (int cell = 0; cell < 81; cell++) {
                    p.solution[cell] = (byte)p.fixedValues[cell];
                }
                p.valid = true;
            }
            return 1;
        }
        if (p.depth == 0) {
            return 3;
        }
        int found = 0;
        boolean cut = false;
        for (int digit = 1; digit <= 9 && found < 2; digit++) {
            if ((p.candidateMask[p.branchCell] & 1 << digit - 1) != 0) {
                int[] values = new int[81];
                System.arraycopy(p.fixedValues, 0, values, 0, 81);
                values[p.branchCell] = digit;
                Puzzle next = new Puzzle(values, p.solution, false, p.source);
                next.depth = p.depth - 1;
                next.valid = p.valid;
                int n = countSolutions(next);
                p.valid = next.valid;
                if (n == 3) {
                    cut = true;
                } else {
                    found += n;
                }
            }
        }
        return found < 2 && cut ? 3 : found < 2 ? found : 2;
    }

    /**
     * The next cell to hint, also written into the first free (-1) slot of hintCells: of the cells without their
     * solution digit that hintCells does not name yet, the one the rules fix first from the right digits on the
     * board, else the first one. -1 when hintCells has no free slot or no such cell is left.
     */
    public static int solve(int[] hintCells, CellState cs) {
        int slot = 0;
        while (slot < hintCells.length && hintCells[slot] != -1) {
            ++slot;
        }
        if (slot == hintCells.length) {
            return -1;
        }
        Puzzle p = new Puzzle(cs.values, cs.candidates, true, hintCells);
        propagate(p);
        int best = -1;
        for (int cell = 0; cell < 81; cell++) {
            boolean named = false;
            for (int i = 0; i < p.source.length; i++) {
                named |= p.source[i] == cell;
            }
            if (!named && !isFilled(cell, cs) && (best == -1
                    || p.changes[cell] != 0 && (p.changes[best] == 0 || p.changes[cell] < p.changes[best]))) {
                best = cell;
            }
        }
        if (best != -1) {
            hintCells[slot] = best;
        }
        return best;
    }

    /**
     * Deals a new puzzle of the level (0..4) onto the board. Three shuffled diagonal boxes (they share no unit) are
     * completed by the solver into the solution (candidates); then givens go in random order while the puzzle keeps
     * one solution that levelDepth[level] reaches, until levelGivens[level] are left. Sets the board's level and rating 5.
     */
    public static void generatePuzzle(int level, Board board) {
        CellState cs = board.cells;
        int[] values = cs.values;
        for (int cell = 0; cell < 81; cell++) {
            values[cell] = 0;
        }
        for (int box = 0; box < 81; box += 30) {
            for (int i = 0; i < 9; i++) {
                int j = clampIndex((short)0, (short)i);
                values[box + i / 3 * 9 + i % 3] = values[box + j / 3 * 9 + j % 3];
                values[box + j / 3 * 9 + j % 3] = i + 1;
            }
        }
        Puzzle full = new Puzzle(values, cs.candidates);
        full.depth = 81;
        solveState(full);
        int[] order = new int[81];
        for (int cell = 0; cell < 81; cell++) {
            values[cell] = 16 | cs.candidates[cell];
            int j = clampIndex((short)0, (short)cell);
            order[cell] = order[j];
            order[j] = cell;
        }
        byte[] check = new byte[81];
        int givens = 81;
        for (int i = 0; i < 81 && givens > levelGivens[level]; i++) {
            int cell = order[i];
            int given = values[cell];
            values[cell] = 0;
            Puzzle p = new Puzzle(values, check);
            p.depth = levelDepth[level];
            if (solveState(p) && p.depth == levelDepth[level]) {
                --givens;
            } else {
                values[cell] = given;
            }
        }
        board.level = level;
        board.rating = 5;
    }

    /**
     * A random number from lo to hi, both included.
     */
    public static short clampIndex(short lo, short hi) {
        return (short)(lo + random.nextInt(hi - lo + 1));
    }

    /**
     * The points a finished board earns: 20 for each rating point left, times level + 1.
     */
    public static int boardSize(Board board) {
        return board.rating * (board.level + 1) * 20;
    }

    /**
     * The player's rank 0..6 from the points in timeLeft; 6 is the top rank and unlocks the last difficulty tab.
     */
    public static int difficultyOf(SudokuGame game) {
        int rank = 0;
        while (rank < 6 && game.timeLeft >= rankPoints[rank + 1]) {
            ++rank;
        }
        return rank;
    }

    public static int readState(SudokuGame game) {
        return difficultyOf(game);
    }

    /**
     * The points the next rank needs (the top rank's own points at rank 6).
     */
    public static int getTimeLimit(SudokuGame game) {
        int rank = difficultyOf(game);
        return rankPoints[rank < 6 ? rank + 1 : 6];
    }
}
