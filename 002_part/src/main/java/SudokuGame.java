import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.rms.RecordStore;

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
    // The canvas the game is shown on.
    public static GameCanvas gameCanvas;
    // The render context and dirty-rectangle list: a ViewPort made by createRenderer.
    public static Sprite renderer;
    public static Engine engine;
    // A frame is due: set by the worker each pass, cleared after a paint.
    public static boolean frameDue;
    // The MIDlet's constructing thread and the worker, in the order they were made.
    public static Thread[] workers = new Thread[2];
    public static int workerCount;
    // Time of the last key press or repeat, for the worker's hold timeout.
    public static int lastKeyTime;
    // Monitor of the engine lock and of the paused worker's wait.
    public static final Object lock = new Object();
    private static Thread lockOwner;
    private static int lockDepth;

    // ---- input and screens ----

    // Command of the key held down (0 = none) and its auto-repeat clock.
    public int heldCommand;
    public int countdown;
    // Element that key events go to.
    public Element eventTarget;
    // Command redirects indexed by command; 0 = no redirect.
    public int[] commandMap;
    // Clock of the game: advances the game itself (and so the screens) and the timed items.
    public ItemList ticker;
    // Screens ticked every frame.
    public Vector widgetList;
    public Widget tailWidget;
    public int focusIndex;
    // The game is deactivated (paused).
    public boolean deactivated;
    // Some key codes also send up or down (see GameCanvas.keyPressed).
    public boolean flagS;
    public int overlayCount;
    public boolean detachPending;

    // ---- game state ----

    public Board board;
    // One-shot per board kind: 0 a new game's intro, 1 an own puzzle just validated.
    public boolean[] entryPending;
    public int theme;
    public int skinIndex;
    public int selectedLevel;
    public int solvedCount;
    public int hintCount;
    // Play time: whole days and the milliseconds within the day.
    public int days;
    public int elapsed;
    public int points;
    public int credits;
    public boolean solved;
    public boolean ready;
    public boolean locked;
    // The settings of the options screen; sound, vibration and showing mistakes start on.
    public boolean autoFill;
    public boolean checkMistakes = true;
    public boolean quickFinish;
    public boolean vibrationOn = true;
    public boolean soundOn = true;
    public boolean resumePending;
    // Panels by kind, kept until releaseSlot or clearSlots.
    public Panel[] slots = new Panel[256];

    // ---- sounds (null = silent) ----

    public SoundClip errorSound;
    public SoundClip placeSound;
    public SoundClip mistakeSound;
    public SoundClip hintSound;
    public SoundClip codeSound;
    public SoundClip leftKeySound;
    public SoundClip rightKeySound;
    public SoundClip checkFailedSound;
    public SoundClip checkPassedSound;

    public SudokuGame() {
        context.game = this;
        context.pendingLoads = new Vector();
        this.width = (short)renderer.dims[0];
        this.height = (short)renderer.dims[1];
        this.attached = true;
        this.eventTarget = this;
        this.commandMap = new int[32];
        this.widgetList = new Vector();
        this.ticker = new ItemList();
        this.ticker.items.addElement(this);
        this.board = new Board();
        this.entryPending = new boolean[2];
        // The sound state (one channel) and the sounds, then what the last run saved.
        new SceneState();
        this.errorSound = loadSound("/error.wav");
        this.placeSound = loadSound("/place.wav");
        this.mistakeSound = loadSound("/mistake.wav");
        this.hintSound = loadSound("/chime.wav");
        this.codeSound = loadSound("/chime.wav");
        this.leftKeySound = loadSound("/key.wav");
        this.rightKeySound = loadSound("/key.wav");
        this.checkFailedSound = loadSound("/error.wav");
        this.checkPassedSound = loadSound("/chime.wav");
        loadGame();
        // The first screen: the main menu, the hub every other screen returns to.
        pushNode((byte)2, new ActionItem((byte)17), -2);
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
        g.setClip(s.clipX, s.clipY, s.clipW, s.clipH);
        g.setColor(0);
        g.fillRect(s.clipX, s.clipY, s.clipW, s.clipH);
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

    public static void createRenderer(int[] dims) {
        renderer = new ViewPort(dims);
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
        addDirtyRect(game.left, game.top, game.width, game.height, renderer);
        releaseLock();
    }

    /**
     * Deactivates (pause) or reactivates the game; deactivation lets the top screen react.
     */
    public static void setActive(boolean deactivate, SudokuGame game) {
        game.deactivated = deactivate;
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
        short[] p = renderer.position;
        return p[0] == (w - game.width) / 2 && p[1] == (h - game.height) / 2;
    }

    /**
     * Centres the view on a real screen of w by h and repaints everything.
     */
    public static void centreView(short w, short h, GameCanvas screen) {
        SudokuGame game = context.game;
        short[] p = renderer.position;
        p[0] = (short)((w - game.width) / 2);
        p[1] = (short)((h - game.height) / 2);
        // The canvas takes the new position at its next paint.
        screen.viewPlaced = false;
        game.relayout();
        refreshGame(game);
    }

    public static ViewPort getRenderer() {
        return (ViewPort)renderer;
    }

    public static void redrawRenderer(ViewPort view) {
        view.dirtyCount = 0;
        addDirtyRect((short)0, (short)0, (short)view.dims[0], (short)view.dims[1], view);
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
    public static void sendKeyCommand(int cmd, boolean released, SudokuGame game) {
        if (cmd == 0) {
            return;
        }
        int sent = game.commandMap[cmd] != 0 ? game.commandMap[cmd] : cmd;
        if (released) {
            // A release for a command that is no longer held (already timed out) is dropped.
            if (game.heldCommand != cmd) {
                return;
            }
            game.heldCommand = 0;
            game.countdown = 0;
            dispatchEvent(game.eventTarget, -121, sent, game.eventTarget);
        } else {
            game.heldCommand = cmd;
            game.countdown = Integer.MAX_VALUE;
            dispatchEvent(game.eventTarget, -120, sent, game.eventTarget);
            // The press is also the first step of the key's repeat (lists move on -119).
            dispatchEvent(game.eventTarget, -119, sent, game.eventTarget);
        }
    }

    /**
     * Delivers an event to target and, while it is not handled, to each parent in turn. A
     * Screen is offered the event through handleScreenEvent before handleEvent.
     */
    public static boolean dispatchEvent(Element source, int what, int extra, Element target) {
        while (target != null) {
            if (target instanceof Screen && ((Screen)target).handleScreenEvent(source, what, extra)) {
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
        addDirtyRect((short)x, (short)y, element.width, element.height, renderer);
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
    public static void addDirtyRect(short x, short y, short w, short h, Sprite s) {
        int x0 = x < 0 ? 0 : x;
        int y0 = y < 0 ? 0 : y;
        int x1 = x + w > s.dims[0] ? s.dims[0] : x + w;
        int y1 = y + h > s.dims[1] ? s.dims[1] : y + h;
        if (x1 <= x0 || y1 <= y0) {
            return;
        }
        int i = s.dirtyCount;
        if (i == s.dirtyX.length) {
            i--;
            x0 = Math.min(x0, s.dirtyX[i]);
            y0 = Math.min(y0, s.dirtyY[i]);
            x1 = Math.max(x1, s.dirtyX[i] + s.dirtyW[i]);
            y1 = Math.max(y1, s.dirtyY[i] + s.dirtyH[i]);
        } else {
            s.dirtyCount++;
        }
        s.dirtyX[i] = (short)x0;
        s.dirtyY[i] = (short)y0;
        s.dirtyW[i] = (short)(x1 - x0);
        s.dirtyH[i] = (short)(y1 - y0);
        s.dirtyAreas[i] = (x1 - x0) * (y1 - y0);
    }

    /**
     * Sets the clip rectangle (and the Graphics clip, during a paint).
     */
    public static void setClipRect(short x, short y, short w, short h, Sprite s) {
        s.clipX = x;
        s.clipY = y;
        s.clipW = w;
        s.clipH = h;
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
        view.clipX = 0;
        view.clipY = 0;
        view.clipW = w;
        view.clipH = h;
        view.translateX = 0;
        view.translateY = 0;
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

    /**
     * Puts the item on the clock, which an element keeps as its target while it is on it.
     */
    public static void bindTicker(Rect item, ItemList list) {
        addItem(item, list);
        if (item instanceof Element) {
            ((Element)item).target = list;
        }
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

    public static Display getDisplay() {
        return Display.getDisplay(app);
    }

    public static void vibrate(int ms, Display display) {
        display.vibrate(ms);
    }

    // ---- panels: numbered resource files of typed records (see 002_part/data/FORMAT.md) ----

    /**
     * The panel of the kind: the cached one, or a new load. An asynchronous load is queued for the
     * worker (loadStep/loadFinished); a synchronous one is finished at once. Either way the next
     * entryAt(-1) gives entry 0.
     */
    public static Panel loadPanel(byte kind, boolean async, SudokuGame game) {
        Panel panel = game.slots[kind & 0xff];
        if (panel == null) {
            panel = new Panel();
            panel.kind = kind;
            panel.status = 1;
            game.slots[kind & 0xff] = panel;
            if (async) {
                context.pendingLoads.addElement(panel);
            }
        }
        panel.next = 0;
        if (!async) {
            while (!loadFinished(panel)) {
                loadStep(panel);
            }
        }
        return panel;
    }

    /**
     * Entry index of the panel, decoded on first use; -1 gives the entry after the last one taken
     * that way. A panel still loading is finished first.
     */
    public static Object entryAt(int index, Panel panel) {
        while (!loadFinished(panel)) {
            loadStep(panel);
        }
        if (index == -1) {
            index = panel.next++;
        }
        Object value = panel.entries[index];
        if (value == null && panel.offsets[index] != 0) {
            InputStream saved = panel.input;
            panel.input = new ByteArrayInputStream(panel.data, panel.offsets[index], panel.data.length - panel.offsets[index]);
            byte type = readByte(panel.input);
            Element element = null;
            switch (type) {
            case -58:
                element = new Element();
                break;
            case 11:
                element = new Container();
                break;
            case 14:
                element = new Option();
                break;
            case 9:
                element = new ScrollList();
                break;
            case 10:
                element = new Bank();
                break;
            case 6:
                element = new TextWidget();
                break;
            case 7:
                element = new FrameSprite();
                break;
            case 8:
                element = new HighlightSprite();
                break;
            }
            if (element != null) {
                // Stored before its fields are read, so records may refer to it (its handle may be itself).
                panel.entries[index] = element;
                element.load(panel);
                value = element;
            } else {
                value = readData(type, panel);
                panel.entries[index] = value;
            }
            panel.input = saved;
        }
        return value;
    }

    // The records that are not elements.
    private static Object readData(byte type, Panel panel) {
        InputStream in = panel.input;
        switch (type) {
        case 1: {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            for (byte b = readByte(in); b != 0; b = readByte(in)) {
                bytes.write(b);
            }
            return new Text(bytes.toByteArray());
        }
        case 2:
        case 4: {
            short[] values = new short[readInt(in)];
            for (int i = 0; i < values.length; i++) {
                values[i] = (short)readInt(in);
            }
            if (type == 2) {
                return values;
            }
            Block block = new Block();
            block.spacing = values;
            return block;
        }
        case 3: {
            byte[] values = new byte[readInt(in)];
            for (int i = 0; i < values.length; i++) {
                values[i] = readByte(in);
            }
            return values;
        }
        case 5: {
            Font font = new Font();
            int face = readInt(in);
            int style = readInt(in);
            font.face = javax.microedition.lcdui.Font.getFont(face, style, readInt(in));
            font.color = readInt(in);
            font.block = (Block)readValue((byte)4, true, false, panel);
            return font;
        }
        case -21: {
            Texture box = new Texture();
            box.width = (short)readInt(in);
            box.height = (short)readInt(in);
            box.fill = readInt(in);
            box.outline = readInt(in);
            return box;
        }
        case 12: {
            Layout layout = new Layout();
            layout.owner = (ByteRecord)readValue((byte)-21, true, false, panel);
            layout.bounds = new short[4];
            for (int i = 0; i < 4; i++) {
                layout.bounds[i] = (short)readInt(in);
            }
            layout.width = layout.bounds[2];
            layout.height = layout.bounds[3];
            return layout;
        }
        case 13: {
            ItemList clock = new ItemList();
            clock.speed = readInt(in);
            clock.paused = readByte(in) != 0;
            return clock;
        }
        }
        return null;
    }

    public static boolean isSettled(Panel panel) {
        return panel.status == 3;
    }

    /**
     * Drops the panel of the kind from the cache; a load of it still queued stops.
     */
    public static void releaseSlot(byte kind, SudokuGame game) {
        Panel panel = game.slots[kind & 0xff];
        if (panel != null) {
            panel.status = 0;
            game.slots[kind & 0xff] = null;
        }
    }

    public static void clearSlots(SudokuGame game) {
        for (int kind = 0; kind < game.slots.length; kind++) {
            releaseSlot((byte)kind, game);
        }
    }

    /**
     * One step of a queued load: open the file, then read one 4096-byte block of it per call. With
     * the last block in, the entry table at the start of the data is read: int count, then one int
     * offset per entry.
     */
    public static void loadStep(Panel panel) {
        if (panel.status == 1) {
            SaveReader reader = new SaveReader(new Text(panel.kind));
            if (reader.stream == null) {
                panel.status = 6;
                return;
            }
            panel.reader = reader;
            panel.data = new byte[reader.blockSize - reader.start];
            panel.size = 0;
            panel.status = 2;
        } else if (panel.status == 2) {
            SaveReader reader = panel.reader;
            try {
                int n = reader.stream.read(panel.data, panel.size, Math.min(4096, panel.data.length - panel.size));
                if (n < 0) {
                    panel.status = 6;
                    return;
                }
                panel.size += n;
                reader.count += n;
                if (panel.size < panel.data.length) {
                    return;
                }
                reader.stream.close();
            } catch (IOException e) {
                panel.status = 6;
                return;
            }
            panel.reader = null;
            panel.input = new ByteArrayInputStream(panel.data);
            panel.offsets = new int[readInt(panel.input)];
            for (int i = 0; i < panel.offsets.length; i++) {
                panel.offsets[i] = readInt(panel.input);
            }
            panel.entries = new Object[panel.offsets.length];
            panel.status = 3;
        }
    }

    /**
     * Whether the load needs no more steps: loaded, missing or released.
     */
    public static boolean loadFinished(Panel panel) {
        return panel.status != 1 && panel.status != 2;
    }

    public static byte readByte(InputStream in) {
        try {
            return (byte)in.read();
        } catch (IOException e) {
            throw new RuntimeException(e.toString());
        }
    }

    // Big-endian.
    public static int readInt(InputStream in) {
        int value = 0;
        for (int i = 0; i < 4; i++) {
            value = value << 8 | readByte(in) & 0xff;
        }
        return value;
    }

    /**
     * A reference inside a record: an int entry index of the same panel, -1 for none. The readers
     * always ask for the panel's shared entry (true, false); type names what the entry must be,
     * and the entry's record carries its own type.
     */
    public static Object readValue(byte type, boolean shared, boolean copy, Panel panel) {
        int index = readInt(panel.input);
        return index < 0 ? null : entryAt(index, panel);
    }

    /**
     * The fields every element record starts with: int left, top, width, height; byte flags
     * (1 hidden, 2 active); the handle and target references.
     */
    public static void setBounds(Panel panel, Element element) {
        InputStream in = panel.input;
        element.left = (short)readInt(in);
        element.top = (short)readInt(in);
        element.width = (short)readInt(in);
        element.height = (short)readInt(in);
        byte flags = readByte(in);
        element.hidden = (flags & 1) != 0;
        element.active = (flags & 2) != 0;
        element.handle = (Element)readValue((byte)-58, true, false, panel);
        element.target = (Rect)readValue((byte)-58, true, false, panel);
    }

    /**
     * Opens part of the reader's file: its root ("/" + name + ".") followed by the part number.
     */
    public static void attachReader(int part, SaveReader reader) {
        Text path = joinText(new Text(part).bytes, reader.root);
        reader.stream = reader.getClass().getResourceAsStream(new String(path.bytes, 0, byteLength(path.bytes)));
        reader.count = 0;
    }

    public static int readStreamInt(SaveReader reader) {
        int value = 0;
        for (int i = 0; i < 4; i++) {
            reader.buffer[i] = readByte(reader.stream);
            value = value << 8 | reader.buffer[i] & 0xff;
        }
        return value;
    }

    /**
     * Moves forward to offset from the start of the data; count is the reader's place in the file.
     */
    public static void seekStream(int offset, SaveReader reader) {
        while (reader.count < reader.start + offset) {
            readByte(reader.stream);
            reader.count++;
        }
        reader.pos = reader.count;
    }

    // ---- images, fonts and text ----

    public static void drawClipped(ByteRecord image, short x, short y, short sx, short sy, short w, short h, Sprite s) {
        drawBox(image, x, y, Math.min(w, image.width - sx), Math.min(h, image.height - sy), s);
    }

    /**
     * Draws the image's source part (sx, sy, sw, sh; its edges edgeX and edgeY wide) stretched to
     * x, y, w, h. A placeholder box stretches to any size.
     */
    public static void drawStretched(ByteRecord image, short iw, short ih, short sx, short sy, short edgeX, short edgeY,
            short sw, short sh, short x, short y, short w, short h, Sprite s) {
        drawBox(image, x, y, w, h, s);
    }

    // Draws the box of an image (a Layout: of its owner) at x, y in the sprite's frame.
    private static void drawBox(ByteRecord image, int x, int y, int w, int h, Sprite s) {
        Texture box = (Texture)(image instanceof Layout ? ((Layout)image).owner : image);
        Graphics g = ((ViewPort)s).graphics;
        x += s.translateX;
        y += s.translateY;
        if (box.fill >>> 24 != 0) {
            g.setColor(box.fill);
            g.fillRect(x, y, w, h);
        }
        if (box.outline >>> 24 != 0 && w > 0 && h > 0) {
            g.setColor(box.outline);
            g.drawRect(x, y, w - 1, h - 1);
        }
    }

    /**
     * Draws count bytes of the text from start at x, y in the sprite's frame, letter by letter;
     * a line break (13) is not drawn.
     */
    public static void drawTiles(Sprite s, Text text, short x, short y, short start, int count, Font font) {
        Graphics g = ((ViewPort)s).graphics;
        g.setFont(font.face);
        g.setColor(font.color);
        int dx = x + s.translateX;
        for (int i = start; i < start + count; i++) {
            char c = (char)(text.bytes[i] & 0xff);
            if (c != 13) {
                g.drawChar(c, dx, y + s.translateY, Graphics.TOP | Graphics.LEFT);
                dx += font.face.charWidth(c) + font.block.spacing[0];
            }
        }
    }

    public static int fontHeight(Font font) {
        return font.face.getHeight();
    }

    /**
     * The width of count bytes of the text from start; with gaps, the letter gaps between them count too.
     */
    public static int measureBytes(Text text, int start, int count, boolean gaps, Font font) {
        int width = 0;
        for (int i = start; i < start + count; i++) {
            width += font.face.charWidth((char)(text.bytes[i] & 0xff));
        }
        if (gaps && count > 1) {
            width += (count - 1) * font.block.spacing[0];
        }
        return width;
    }

    /**
     * Where a line of the given width starts in a box: align 0 left, 1 centre, 2 right.
     */
    public static int scaleDelta(byte align, short boxWidth, short lineWidth) {
        return align == 1 ? (boxWidth - lineWidth) / 2 : align == 2 ? boxWidth - lineWidth : 0;
    }

    /**
     * Splits the widget's text into lines: at each line break (13) and, when the widget wraps, at
     * the last space that keeps a line within its width (a longer word is cut). lineStarts gets
     * lineCount + 1 places, lineShifts each line's width without its closing space or break. A
     * wrapping widget takes the height of its lines.
     */
    public static void layoutText(TextWidget widget) {
        Text text = widget.text;
        Font font = widget.font;
        byte[] b = text.bytes;
        int len = byteLength(b);
        short[] starts = new short[len + 2];
        short[] widths = new short[len + 1];
        int lines = 0;
        int start = 0;
        do {
            int end = start;
            int space = -1;
            while (end < len && b[end] != 13
                    && (font == null || !widget.wrapped || end == start || measureBytes(text, start, end + 1 - start, true, font) <= widget.width)) {
                if (b[end] == 32) {
                    space = end;
                }
                end++;
            }
            int next = end;
            if (end < len && (b[end] == 13 || b[end] == 32)) {
                next = end + 1;
            } else if (end < len && space > start) {
                end = space;
                next = space + 1;
            }
            starts[lines] = (short)start;
            widths[lines++] = (short)(font == null ? 0 : measureBytes(text, start, end - start, true, font));
            start = next;
        } while (start < len);
        widget.lineStarts = new short[lines + 1];
        System.arraycopy(starts, 0, widget.lineStarts, 0, lines);
        widget.lineStarts[lines] = (short)len;
        widget.lineShifts = new short[lines];
        System.arraycopy(widths, 0, widget.lineShifts, 0, lines);
        widget.lineCount = (short)lines;
        widget.lastWidth = widget.width;
        if (widget.wrapped && font != null) {
            widget.height = (short)(lines * (fontHeight(font) + font.block.spacing[1]) - font.block.spacing[1]);
        }
    }

    public static void setText(Text text, TextWidget widget) {
        invalidate(widget);
        widget.text = text;
        widget.firstLine = 0;
        layoutText(widget);
        invalidate(widget);
    }

    public static void setFont(Font font, TextWidget widget) {
        invalidate(widget);
        widget.font = font;
        layoutText(widget);
        invalidate(widget);
    }

    /**
     * Gives a screen's spacing the skin's values (panel 1 + skinIndex, entry 1).
     */
    public static void setSpacing(short[] spacing, Block block) {
        block.spacing = spacing;
    }

    public static void selectFrame(int frame, FrameSprite sprite) {
        if (sprite.frame != frame) {
            sprite.frame = frame;
            invalidate(sprite);
        }
    }

    // ---- screens: next links each screen to the one it covers; tailWidget is the top one ----

    /**
     * Puts the screen on top of the current one and sends it the open request (-117) with param.
     * The code always pushes with how 2.
     */
    public static void pushNode(byte how, Screen screen, int param) {
        SudokuGame game = context.game;
        screen.next = game.tailWidget;
        game.tailWidget = screen;
        dispatchEvent(screen, -117, param, screen);
    }

    /**
     * Finishes opening a screen: it becomes the top of the chain (the screens a -117 passed on its
     * way down to it leave the chain and let go of their panels), it goes on the game as its top
     * child, and the screen it covers leaves the tree.
     */
    public static void detachActor(Element element) {
        SudokuGame game = context.game;
        Widget w = game.tailWidget;
        while (w != null && w != element) {
            w = w.next;
        }
        while (w != null && game.tailWidget != w) {
            Widget top = game.tailWidget;
            game.tailWidget = top.next;
            top.next = null;
            if (top instanceof Screen && ((Screen)top).panel != null) {
                ((Screen)top).reset();
            }
        }
        if (element instanceof Widget && ((Widget)element).next != null) {
            attachNode(null, ((Widget)element).next);
        }
        attachNode(context.game, element);
    }

    /**
     * While a screen's panel loads, keys go to the game, which drops them; enter gives them to the
     * screen's group. Once the top screen is in, a soft key that is not live hides its label and
     * the options of its list show the settings their commands name.
     */
    public static void showScreen(boolean loading, SudokuGame game) {
        if (loading) {
            bindSource(game, game);
        } else if (game.tailWidget instanceof Screen) {
            Screen screen = (Screen)game.tailWidget;
            show(screen.leftKey.hasChild, screen.leftLabel);
            show(screen.rightKey.hasChild, screen.rightLabel);
            if (screen.group instanceof ScrollList) {
                ScrollList list = (ScrollList)screen.group;
                for (int i = 0; i < list.itemCount; i++) {
                    if (list.items[i] instanceof Option) {
                        applyOption((Option)list.items[i], false, false, (byte)1, screen);
                    }
                }
            }
        }
    }

    // Navigation: screen stack, options, lists, visibility.

    /**
     * Opens the top screen again (-117 with param), as when the screens above it have gone.
     */
    public static void popState(int param) {
        Widget top = context.game.tailWidget;
        dispatchEvent(top, -117, param, top);
    }

    /**
     * Takes a closing screen off the tree and off the clock it was bound to (bindTicker); the
     * screen that opens next takes the top of the chain (detachActor).
     */
    public static void closeScreen(Screen screen) {
        attachNode(null, screen);
        if (screen.target instanceof ItemList) {
            removeItem(screen, (ItemList)screen.target);
            screen.target = null;
        }
    }

    /**
     * Opens a popup of the kind over the screen (the pause popup over the game); the game counts
     * it as an overlay until a command closes it.
     */
    public static void showPopup(int kind, Screen screen) {
        context.game.overlayCount++;
        open(new Screen((byte)kind), screen);
    }

    // Opens the new screen over the screen, which lets go of its panel until it opens again.
    private static void open(Screen next, Screen screen) {
        screen.reset();
        pushNode((byte)2, next, -2);
    }

    // Closes the screen (-122) and opens the one below it again with -117 and param: 3 passes
    // every screen but the hub, 4 those of kind 21 and 5 those of kind 26. The hub takes the
    // -117 itself and opens what the game asks for (ready: the game screen, active: the game menu).
    private static void leave(int param, Screen screen) {
        Widget below = screen.stage == 3 ? screen : screen.next;
        dispatchEvent(screen, -122, 0, screen);
        if (below != null) {
            dispatchEvent(screen, -117, param, below);
        }
    }

    /**
     * Shows the check of an own puzzle (DifficultyItem): text 6 gets the message of the mode
     * (entry 8 + mode), and Play (the left soft key) is live only for a good puzzle (mode 1).
     */
    public static void attachScreen(Screen screen) {
        DifficultyItem item = (DifficultyItem)screen;
        setText(new Text((Text)entryAt(8 + item.mode, item.panel)), (TextWidget)entryAt(6, item.panel));
        setEnabled(item.mode == 1, item.leftKey);
    }

    /**
     * The command of an activated option (its kind): 3, 4, 5 and 10 go back (see leave), 6
     * resumes the board on hold, 7 deals a new game of the selected tab's level, 8 starts an own
     * puzzle, 9 quits, 11 activates the selected option, 12 closes the pause popup, 14 holds the
     * game for the game menu, 15 switches digits and pencil marks, 19-30 open the screen of that
     * kind, 31-35 toggle a setting and 36, 37 step the theme, 48 checks the own puzzle, 54 asks
     * before resetting the statistics and 55 resets them, 56 plays the checked own puzzle.
     */
    public static void dispatchCommand(int command, Screen screen) {
        SudokuGame game = context.game;
        Board board = game.board;
        switch (command) {
        case 3:
        case 4:
        case 5:
            leave(command, screen);
            break;
        case 10:
            leave(-2, screen);
            break;
        case 6:
            // Only a board that was dealt can be gone back to.
            if (board.phase != 0) {
                game.ready = true;
                leave(3, screen);
            }
            break;
        case 7:
            game.selectedLevel = ((Bank)screen.group).channel;
            generatePuzzle(game.selectedLevel, board);
            board.kind = 0;
            game.entryPending[0] = true;
            game.ready = true;
            leave(3, screen);
            break;
        case 8:
            for (int i = 0; i < 81; i++) {
                board.cells.values[i] = 0;
            }
            board.kind = 1;
            board.phase = 0;
            game.ready = true;
            leave(3, screen);
            break;
        case 9:
            game.saveGame();
            app.destroyApp(true);
            app.notifyDestroyed();
            break;
        case 11:
            activateItem(true, game);
            break;
        case 12:
            game.overlayCount--;
            leave(-2, screen);
            break;
        case 14:
            game.overlayCount = 0;
            game.active = true;
            leave(3, screen);
            break;
        case 15:
            moveCursor(true, (SudokuScreen)screen);
            break;
        case 31:
        case 32:
        case 33:
        case 34:
        case 35: {
            Option option = optionOf(command, screen);
            option.locked = !option.locked;
            applyOption(option, option.hasChild, option.enabled, (byte)9, screen);
            break;
        }
        case 36:
        case 37:
            game.theme = (game.theme + (command == 36 ? 2 : 1)) % 3;
            applyOption(optionOf(37, screen), false, false, (byte)1, screen);
            break;
        case 48:
            open(new DifficultyItem((byte)29), screen);
            break;
        case 54:
            open(new Screen((byte)26), screen);
            break;
        case 55:
            game.hintCount = game.solvedCount = game.points = game.days = game.elapsed = 0;
            leave(-2, screen);
            break;
        case 56:
            // The checked own puzzle is played from its givens.
            for (int i = 0; i < 81; i++) {
                if ((board.cells.values[i] & 16) == 0) {
                    board.cells.values[i] = 0;
                }
                board.hintCells[i] = -1;
            }
            board.phase = 2;
            board.level = 5;
            board.rating = 5;
            board.status = 0;
            board.inputMode = 0;
            game.ready = true;
            leave(3, screen);
            break;
        default:
            if (command >= 19 && command <= 30) {
                open(command == 20 ? new ActionItem((byte)20) : command == 29 ? new DifficultyItem((byte)29) : new Screen((byte)command), screen);
            }
        }
    }

    // The option of the screen's list that gives the command.
    private static Option optionOf(int command, Screen screen) {
        ScrollList list = (ScrollList)screen.group;
        int i = 0;
        while (((Option)list.items[i]).kind != command) {
            i++;
        }
        return (Option)list.items[i];
    }

    /**
     * What an option does by op: 1 shows the setting its command names (the box of 31-35 on or
     * off, the theme's name on the spinner 37), 2 takes the state (live, enabled) of the sub-list
     * option it belongs to, 9 stores its state (locked: on) in the setting its command names. The
     * screen then draws it by its own op (-126).
     */
    public static void applyOption(Option option, boolean hasChild, boolean enabled, byte op, Screen screen) {
        SudokuGame game = context.game;
        if (op == 1) {
            if (option.kind == 37) {
                setText(new Text((Text)entryAt(5 + game.theme, screen.panel)), (TextWidget)childOf(0, option));
            } else if (option.kind >= 31 && option.kind <= 35) {
                option.locked = option.kind == 31 ? game.soundOn : option.kind == 32 ? game.vibrationOn
                        : option.kind == 33 ? game.checkMistakes : option.kind == 34 ? game.quickFinish : game.autoFill;
            } else {
                return;
            }
        } else if (op == 2) {
            option.hasChild = hasChild;
            option.enabled = enabled;
        } else if (op == 9) {
            switch (option.kind) {
            case 31:
                game.soundOn = option.locked;
                break;
            case 32:
                game.vibrationOn = option.locked;
                break;
            case 33:
                game.checkMistakes = option.locked;
                break;
            case 34:
                game.quickFinish = option.locked;
                break;
            case 35:
                game.autoFill = option.locked;
                break;
            }
        }
        dispatchEvent(option, -126, 0, option);
    }

    /**
     * Selects the bank's channel index. With lists, the channel's own list (its child 1) is shown
     * and the other channels' lists hidden; with notify the screen hears of it (-126 from the
     * channel); with bar the focus bar (the bank's handle) moves behind the channel. A channel
     * beyond the edges of the bank is scrolled into view.
     */
    public static void switchGroup(int index, boolean lists, boolean notify, boolean bar, Bank bank) {
        bank.channel = index;
        Option channel = getChannel(index, bank);
        if (lists) {
            for (int i = 0; i < bank.itemCount; i++) {
                Element list = childOf(1, bank.items[i]);
                if (list instanceof ScrollList) {
                    show(i == index, list);
                }
            }
        }
        if (bar && bank.handle != null) {
            placeAt(channel.left, channel.top, bank.handle);
        }
        short[] out = new short[2];
        computeOffset(out, channel, true, bank.owner);
        if (out[1] > 0) {
            layoutNode(channel, true, bank.owner);
        }
        computeOffset(out, channel, false, bank.owner);
        if (out[1] < 0) {
            layoutNode(channel, false, bank.owner);
        }
        if (notify) {
            dispatchEvent(channel, -126, 0, channel);
        }
    }

    public static Option getChannel(int index, Bank bank) {
        return index >= 0 && index < bank.itemCount ? (Option)bank.items[index] : null;
    }

    /**
     * Draws the option pressed or not: a soft key (op 3) by its look (child 0), an option of a
     * bank by the bank's focus bar. Letting go of a pressed live option activates it (-125, 0).
     */
    public static void setFlagState(boolean pressed, Option option) {
        boolean wasPressed = option.active;
        option.active = pressed;
        Element look = option.index == 3 ? childOf(0, option) : null;
        for (Element e = option.parent; look == null && e != null; e = e.parent) {
            if (e instanceof Bank) {
                look = ((Bank)e).handle;
            }
        }
        if (look instanceof FrameSprite) {
            selectFrame(pressed ? 1 : 0, (FrameSprite)look);
        }
        if (wasPressed && !pressed && option.hasChild) {
            dispatchEvent(option, -125, 0, option);
        }
    }

    /**
     * A scroll button's state: shown or hidden, pressed or not, live or not.
     */
    public static void applyTrackState(boolean shown, boolean pressed, boolean live, Option option) {
        show(shown, option);
        option.active = pressed;
        option.hasChild = live;
        invalidate(option);
    }

    /**
     * An option is live and enabled or neither (a soft key shows its label only while live, a tab
     * its locked label, child 2, while not); any other element is shown or hidden.
     */
    public static void setEnabled(boolean enabled, Element element) {
        if (element instanceof Option) {
            Option option = (Option)element;
            option.hasChild = enabled;
            option.enabled = enabled;
            if (option.index == 3) {
                show(enabled, childOf(1, option));
            } else if (option.index == 4) {
                show(enabled, childOf(0, option));
                show(!enabled, childOf(2, option));
            }
            invalidate(option);
        } else {
            show(enabled, element);
        }
    }

    // Shows or hides the element (drawing skips a hidden one).
    public static void show(boolean visible, Element element) {
        if (element.hidden == visible) {
            element.hidden = !visible;
            invalidate(element);
        }
    }

    /**
     * Lays the element out again (a wrapped text, its lines) and draws it again.
     */
    public static void updateBounds(Element element) {
        element.updateBounds();
    }

    /**
     * Where the element lies in the window a list's owner scrolls in (the owner's parent), along
     * the list's axis (down for an inverted list, else across): out[0] its start, out[1] how far
     * it passes the far edge (far; > 0 past it) or its start again (near; < 0 before the edge).
     */
    public static void computeOffset(short[] out, Element element, boolean far, Container viewport) {
        int x = element.left + viewport.left;
        int y = element.top + viewport.top;
        for (Container p = element.parent; p != viewport; p = p.parent) {
            x += p.left;
            y += p.top;
        }
        Container window = viewport.parent;
        boolean down = !(window instanceof ScrollList) || ((ScrollList)window).inverted;
        int start = down ? y : x;
        out[0] = (short)start;
        out[1] = (short)(far ? start + (down ? element.height - window.height : element.width - window.width) : start);
    }

    /**
     * Scrolls the viewport (a list's owner) so that the element meets the far or the near edge.
     */
    public static void layoutNode(Element element, boolean far, Container viewport) {
        short[] out = new short[2];
        computeOffset(out, element, far, viewport);
        if (viewport.parent instanceof ScrollList && !((ScrollList)viewport.parent).inverted) {
            scrollBy(out[1], (short)0, viewport);
        } else {
            scrollBy((short)0, out[1], viewport);
        }
    }

    // The first and the last item of the list.
    public static Element firstItem(ScrollList list) {
        return list.items[0];
    }

    public static Element lastItem(ScrollList list) {
        return list.items[list.itemCount - 1];
    }

    /**
     * Moves the view over the element by dx, dy: the element itself moves the other way, and the
     * window it is seen in (its parent) is drawn again.
     */
    public static void scrollBy(short dx, short dy, Element element) {
        placeAt((short)(element.left - dx), (short)(element.top - dy), element);
        invalidate(element.parent);
    }

    /**
     * Draws the element that has the keys again.
     */
    public static void refreshSelection(SudokuGame game) {
        invalidate(game.eventTarget);
    }

    /**
     * The selected option of the bank that has the keys is activated (on) or drawn unpressed.
     */
    public static void activateItem(boolean on, SudokuGame game) {
        if (game.eventTarget instanceof Bank) {
            Bank bank = (Bank)game.eventTarget;
            Option option = getChannel(bank.channel, bank);
            if (option != null && on && option.hasChild) {
                dispatchEvent(option, -125, 0, option);
            } else if (option != null) {
                option.active = false;
                setFlagState(false, option);
            }
        }
    }

    // The game screen.

    /**
     * Shows the board as it stands. The board tree (panel 31) hangs under the screen from the
     * first call that finds the grid set up. The cursor's row, column and box are lit (marked)
     * while the cursor is active, every cell is shown again in the grid's mode (setGridMode) and
     * the cursor goes round its cell, in the conflict look while a mistake is shown (exitAction 4).
     */
    public static void showBoard(SudokuScreen screen) {
        Grid grid = screen.model;
        // enter sets the cursor and conflict fonts last; until then there is nothing to show.
        if (grid.conflictFont == null) {
            return;
        }
        int at = screen.board.cursor;
        HighlightSprite cursor = screen.cursorSprite;
        Panel boardPanel = loadPanel((byte)31, false, context.game);
        Container tree = (Container)entryAt(3, boardPanel);
        if (tree.parent == null) {
            attachNode(screen.container, tree);
        }
        for (int cell = 0; cell < 81; cell++) {
            grid.marked[cell] = cursor.active && (cell == at || isPeer(cell, at));
        }
        setGridMode(grid.mode, grid);
        ByteRecord image = screen.exitAction == 4 ? grid.conflictLook : (ByteRecord)entryAt(9, boardPanel);
        if (cursor.image != image) {
            cursor.image = image;
            invalidate(cursor);
        }
        placeAt((short)(grid.cellViews[at].left - screen.offsetX), (short)(grid.cellViews[at].top - screen.offsetY), cursor);
    }

    /**
     * Sets the grid's mode (mode; 0 the board, 1 the intro, where only the wave's digits
     * show), notes which cells are given, hold a digit or one in conflict, and shows every cell.
     */
    public static void setGridMode(int mode, Grid grid) {
        CellState cs = grid.puzzle;
        grid.mode = mode;
        for (int cell = 0; cell < 81; cell++) {
            grid.fixed[cell] = (cs.values[cell] & 16) != 0;
            grid.filled[cell] = (cs.values[cell] & 15) != 0;
            grid.conflicts[cell] = conflictCount(cell, cs) != 0;
        }
        for (int cell = 0; cell < 81; cell++) {
            selectFrame(cell, mode, grid);
        }
    }

    /**
     * Shows a cell in a frame. Its background: in conflict, given, lit (marked) or plain (the
     * theme's, entry 4). Its label: in frame 0 the board's digit (entered, given, under the cursor
     * or in conflict, each in its font) or else its pencil marks, three to a line (nothing in the
     * intro's mode); in 1 the wave's digit (displayDigits); in 3 the digit, or nothing while
     * blinkOn.
     */
    public static void selectFrame(int cell, int frame, Grid grid) {
        SudokuGame game = context.game;
        ByteRecord look = grid.conflicts[cell] ? grid.conflictLook : grid.fixed[cell] ? grid.givenLook : grid.marked[cell] ? grid.litLook
                : (ByteRecord)entryAt(4, loadPanel((byte)(14 + game.theme), false, game));
        HighlightSprite view = grid.cellViews[cell];
        if (view.image != look) {
            view.image = look;
            invalidate(view);
        }
        int value = grid.puzzle.values[cell];
        int digit = frame == 1 ? grid.displayDigits[cell] & 15 : value & 15;
        if (frame == 0 && grid.mode == 1 || frame == 3 && grid.blinkOn) {
            digit = 0;
        }
        TextWidget note = grid.noteGroups[cell];
        Text text = new Text();
        Font font = grid.enteredFont;
        if (digit != 0) {
            text = new Text(digit);
            if (frame == 1) {
                font = grid.highlight;
            } else if (grid.conflicts[cell]) {
                font = grid.conflictFont;
            } else if (cell == game.board.cursor) {
                font = grid.cursorFont;
            } else if ((value & 16) != 0) {
                font = grid.givenFont;
            }
        } else if (frame == 0 && grid.mode != 1) {
            font = grid.markFont;
            int n = 0;
            for (int d = 1; d <= 9; d++) {
                if ((value & 1 << d + 4) != 0) {
                    if (n > 0 && n % 3 == 0) {
                        insertByte(byteLength(text.bytes), (byte)13, text);
                    }
                    insertByte(byteLength(text.bytes), (byte)('0' + d), text);
                    n++;
                }
            }
        }
        if (!text.equals(note.text)) {
            setText(text, note);
        }
        if (note.font != font) {
            setFont(font, note);
        }
    }

    /**
     * Switches the screen's background track from one to another (-1: looping). The game has no
     * tracks (its sounds are the effects of sounds.txt) and the screen's trackId stays 0, so
     * nothing is played.
     */
    public static void switchTrack(int from, int to, int loops, Grid grid) {
    }

    /**
     * With next (the fire key) the input mode switches between digits and pencil marks while a
     * game is played, as the left soft key does. After an entry (next false) with auto-fill on, a
     * digit just entered takes its pencil mark off the other cells of its row, column and box.
     */
    public static void moveCursor(boolean next, SudokuScreen screen) {
        Board board = screen.board;
        if (next) {
            if (board.phase == 2) {
                board.inputMode = 1 - board.inputMode;
                screen.buildText();
            }
            return;
        }
        int digit = board.cells.values[board.cursor] & 15;
        if (context.game.autoFill && digit != 0) {
            for (int cell = 0; cell < 81; cell++) {
                if (isPeer(cell, board.cursor)) {
                    board.cells.values[cell] &= ~(1 << digit + 4);
                }
            }
        }
    }

    /**
     * Sends hint sprite k (panel 10) onto the board (panel 31's tree) along the path: its points
     * are xy plus each x, y pair, in the board's frame. It waits delayMs on the game's clock, then
     * moves from point to point every 150 ms (FlyingSprite).
     */
    public static void sendHintSprite(int k, short delayMs, int[] xy, short[] path) {
        SudokuGame game = context.game;
        FlyingSprite mover = new FlyingSprite();
        Element sprite = (Element)entryAt(k, loadPanel((byte)10, false, game));
        for (int i = 0; i < mover.moves.length; i++) {
            mover.moves[i] = xy[i & 1] + path[i];
        }
        sprite.hidden = true;
        placeAt((short)mover.moves[0], (short)mover.moves[1], sprite);
        attachNode((Container)entryAt(3, loadPanel((byte)31, false, game)), sprite);
        mover.target = sprite;
        mover.speed = 150;
        mover.clock = -delayMs;
        addItem(mover, game.ticker);
    }

    /**
     * Starts the new game (dealt by command 7, before its intro) once the intro is over (or its
     * screen closes): played from the centre cell in digits, with no hints given yet; the title
     * names its level.
     */
    public static void startAfterIntro(SudokuScreen screen) {
        Board board = screen.board;
        board.kind = 0;
        board.phase = 2;
        board.cursor = 40;
        board.inputMode = 0;
        board.status = 0;
        for (int i = 0; i < board.hintCells.length; i++) {
            board.hintCells[i] = -1;
        }
        screen.exitAction = 0;
        setText(new Text((Text)entryAt(13 + board.level, screen.panel)), screen.titleLabel);
        setInputLive(true, screen);
        setGridMode(0, screen.model);
        setCursorActive(true, screen);
        screen.buildText();
    }

    /**
     * Ends the display of a mistake (its clock passed 2 s, or the screen closes): input comes back.
     */
    public static void endMistake(SudokuScreen screen) {
        screen.mistakeClock.paused = true;
        screen.mistakeClock.time = 0;
        screen.exitAction = 0;
        setInputLive(true, screen);
        showBoard(screen);
    }

    /**
     * Applies the hint once its sprites have flown (or the screen closes): the sprites go, the
     * cell at the cursor gets its solution digit and the hint is counted. A hint that solves the
     * board ends the game as a last digit does.
     */
    public static void applyHint(SudokuScreen screen) {
        SudokuGame game = context.game;
        Board board = screen.board;
        Vector items = game.ticker.items;
        for (int i = 0; i < items.size(); i++) {
            if (items.elementAt(i) instanceof FlyingSprite) {
                attachNode(null, (Element)((FlyingSprite)items.elementAt(i)).target);
                removeItem((Rect)items.elementAt(i), game.ticker);
            }
        }
        screen.hintClock.paused = true;
        screen.hintClock.time = 0;
        setValue(board.cursor, board.cells.solution[board.cursor], board.cells);
        game.hintCount++;
        screen.exitAction = 0;
        setInputLive(true, screen);
        setCursorActive(true, screen);
        switchTrack(screen.trackId, 0, -1, screen.model);
        if (isSolvedBoard(board.cells)) {
            screen.delayMs = 250;
            screen.rightKey.kind = 0;
            show(false, screen.rightLabel);
            screen.exitAction = 2;
            setInputLive(false, screen);
        }
    }

    /**
     * Scores a finished board: an own puzzle only gets status 1 (its result says so); a dealt one
     * adds its points (boardSize) to points and one to the puzzles solved (solvedCount), and locked
     * tells whether that reached a new rank. Either way no game is left to continue (phase 0).
     */
    public static void applyScore(SudokuScreen screen) {
        SudokuGame game = context.game;
        Board board = screen.board;
        if (board.kind == 1) {
            board.status = 1;
        } else {
            int rank = rankOf(game);
            game.points += boardPoints(board);
            game.solvedCount++;
            game.locked = rankOf(game) != rank;
        }
        board.phase = 0;
    }

    /**
     * Closes the game screen (-122; its reset scores a finished board) and opens the solved
     * screen (28) in its place, over the screen below it.
     */
    public static void showSolved(SudokuScreen screen) {
        SudokuGame game = context.game;
        Widget below = screen.next;
        dispatchEvent(screen, -122, 0, screen);
        game.tailWidget = below;
        pushNode((byte)2, new Screen((byte)28), -2);
    }

    /**
     * Ends a solved game: with quick finish at once (scored as a full board, exitAction 2), else
     * through the finishing animation (exitAction 3), which tick runs.
     */
    public static void finishSolved(SudokuScreen screen) {
        if (context.game.quickFinish) {
            screen.exitAction = 2;
            showSolved(screen);
        } else {
            screen.exitAction = 3;
            setCursorActive(false, screen);
        }
    }

    /**
     * The left soft key (digits or marks, or Check) is live only while input is taken.
     */
    public static void setInputLive(boolean on, SudokuScreen screen) {
        setEnabled(on, screen.leftKey);
    }

    /**
     * Whether the cursor is active: its row, column and box are lit. Hints, the code entry, the
     * intro and the entry of an own puzzle turn it off.
     */
    public static void setCursorActive(boolean on, SudokuScreen screen) {
        screen.cursorSprite.active = on;
        showBoard(screen);
    }

    /**
     * Adds play time: elapsed holds the milliseconds of the day, days counts the whole days.
     */
    public static void addElapsed(int ms, SudokuGame game) {
        game.elapsed += ms;
        while (game.elapsed >= 86400000) {
            game.elapsed -= 86400000;
            game.days++;
        }
    }

    /**
     * Whether the statistics are as new: no hint taken, no puzzle solved, no points, no time played.
     */
    public static boolean isFreshGame(SudokuGame game) {
        return game.hintCount == 0 && game.solvedCount == 0 && game.points == 0 && game.elapsed == 0 && game.days == 0;
    }

    // Saving and sound.

    // The record store of the game. Its one record holds the settings, the statistics and the
    // game in progress (the layout is in 002_part/data/FORMAT.md).
    public static final String STORE = "sudoku";

    /**
     * Writes the settings, the statistics and the game in progress to the record store.
     */
    public void saveGame() {
        Board b = this.board;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            out.writeBoolean(this.soundOn);
            out.writeBoolean(this.vibrationOn);
            out.writeBoolean(this.checkMistakes);
            out.writeBoolean(this.quickFinish);
            out.writeBoolean(this.autoFill);
            out.writeByte(this.theme);
            out.writeByte(this.selectedLevel);
            out.writeInt(this.hintCount);
            out.writeInt(this.solvedCount);
            out.writeInt(this.points);
            out.writeInt(this.credits);
            out.writeInt(this.days);
            out.writeInt(this.elapsed);
            out.writeByte(b.kind);
            out.writeByte(b.level);
            out.writeByte(b.phase);
            out.writeByte(b.inputMode);
            out.writeByte(b.rating);
            out.writeByte(b.status);
            out.writeByte(b.cursor);
            out.writeBoolean(this.entryPending[0]);
            out.writeBoolean(this.entryPending[1]);
            for (int i = 0; i < 81; i++) {
                out.writeInt(b.cells.values[i]);
                out.writeByte(b.cells.solution[i]);
                out.writeByte(b.hintCells[i]);
            }
            byte[] data = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore(STORE, true);
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
            // No room for the record: the game goes on unsaved.
        }
    }

    // Reads what saveGame wrote, at start. A game in progress (phase not 0) is resumed by
    // Continue; a resumed board that is already solved closes its screen at once (resumePending,
    // see SudokuScreen.enter).
    private void loadGame() {
        Board b = this.board;
        try {
            RecordStore store = RecordStore.openRecordStore(STORE, false);
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
            store.closeRecordStore();
            this.soundOn = in.readBoolean();
            this.vibrationOn = in.readBoolean();
            this.checkMistakes = in.readBoolean();
            this.quickFinish = in.readBoolean();
            this.autoFill = in.readBoolean();
            this.theme = in.readByte();
            this.selectedLevel = in.readByte();
            this.hintCount = in.readInt();
            this.solvedCount = in.readInt();
            this.points = in.readInt();
            this.credits = in.readInt();
            this.days = in.readInt();
            this.elapsed = in.readInt();
            b.kind = in.readByte();
            b.level = in.readByte();
            b.phase = in.readByte();
            b.inputMode = in.readByte();
            b.rating = in.readByte();
            b.status = in.readByte();
            b.cursor = in.readByte();
            this.entryPending[0] = in.readBoolean();
            this.entryPending[1] = in.readBoolean();
            for (int i = 0; i < 81; i++) {
                b.cells.values[i] = in.readInt();
                b.cells.solution[i] = in.readByte();
                b.hintCells[i] = in.readByte();
            }
            this.resumePending = b.phase != 0;
        } catch (Exception e) {
            // The first run: nothing is saved yet.
        }
    }

    // A sound of the file name. The file's bytes are read once, into the sound state's table,
    // for every sound that plays it.
    private static SoundClip loadSound(String name) {
        SoundClip clip = new SoundClip();
        clip.name = name;
        clip.data = (byte[])context.sceneState.fileTable.files.get(name);
        if (clip.data == null) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try {
                InputStream in = clip.getClass().getResourceAsStream(name);
                for (int c = in.read(); c >= 0; c = in.read()) {
                    bytes.write(c);
                }
                in.close();
            } catch (IOException e) {
            }
            clip.data = bytes.toByteArray();
            context.sceneState.fileTable.files.put(name, clip.data);
        }
        return clip;
    }

    /**
     * Plays the sound on the sound state's one channel, which stops the sound before it; loops is
     * how many times it plays (-1 without end). Null, or sound turned off, is silent, and so is a
     * phone whose player cannot start (no audio device).
     */
    public static void playSound(SoundClip sound, byte loops, SudokuGame game) {
        if (sound == null || !game.soundOn) {
            return;
        }
        Handle channel = context.sceneState.channels[0];
        try {
            if (channel.clip != null && channel.clip.player != null) {
                channel.clip.player.close();
                channel.clip.player = null;
            }
            channel.clip = sound;
            sound.player = Manager.createPlayer(new ByteArrayInputStream(sound.data), "audio/x-wav");
            // A new player plays once; another count is set.
            if (loops != 1) {
                sound.player.setLoopCount(loops);
            }
            sound.player.start();
        } catch (Exception e) {
            sound.player = null;
        }
    }

    // Sudoku rules.

    // Points a player needs for each rank 0..6 that rankOf reports.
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
    public static void setGiven(int cell, boolean given, CellState cs) {
        if (given) {
            cs.values[cell] |= 16;
        } else {
            cs.values[cell] &= ~16;
        }
    }

    /**
     * True when the cell holds its solution digit.
     */
    public static boolean isFilled(int cell, CellState cs) {
        int digit = cs.values[cell] & 15;
        return digit != 0 && digit == cs.solution[cell];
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
    public static int conflictCount(int cell, CellState cs) {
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
    public static boolean enterDigit(int digit, Board board) {
        int cell = board.cursor;
        CellState cs = board.cells;
        int old = cs.values[cell];
        if ((old & 16) != 0 && board.phase != 3) {
            return false;
        }
        if (digit == 0) {
            setValue(cell, 0, cs);
            setGiven(cell, false, cs);
            cs.values[cell] &= ~0xffe0;
        } else if (board.phase == 3) {
            setValue(cell, digit, cs);
            setGiven(cell, true, cs);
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
        Puzzle p = new Puzzle(cs.values, cs.solution, true, hintCells);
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
     * completed by the solver into the solution; then givens go in random order while the puzzle keeps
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
                int j = randomBetween((short)0, (short)i);
                values[box + i / 3 * 9 + i % 3] = values[box + j / 3 * 9 + j % 3];
                values[box + j / 3 * 9 + j % 3] = i + 1;
            }
        }
        Puzzle full = new Puzzle(values, cs.solution);
        full.depth = 81;
        solveState(full);
        int[] order = new int[81];
        for (int cell = 0; cell < 81; cell++) {
            values[cell] = 16 | cs.solution[cell];
            int j = randomBetween((short)0, (short)cell);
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
    public static short randomBetween(short lo, short hi) {
        return (short)(lo + random.nextInt(hi - lo + 1));
    }

    /**
     * The points a finished board earns: 20 for each rating point left, times level + 1.
     */
    public static int boardPoints(Board board) {
        return board.rating * (board.level + 1) * 20;
    }

    /**
     * The player's rank 0..6 from the points; 6 is the top rank and unlocks the last difficulty tab.
     */
    public static int rankOf(SudokuGame game) {
        int rank = 0;
        while (rank < 6 && game.points >= rankPoints[rank + 1]) {
            ++rank;
        }
        return rank;
    }

    /**
     * The points the next rank needs (the top rank's own points at rank 6).
     */
    public static int nextRankPoints(SudokuGame game) {
        int rank = rankOf(game);
        return rankPoints[rank < 6 ? rank + 1 : 6];
    }
}
