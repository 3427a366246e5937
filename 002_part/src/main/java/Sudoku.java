/*
 * MIDlet that owns the app lifecycle and a worker thread running the game loop. startApp shifts
 * the start time past any pause and, on first start, builds the context, renderer, engine and
 * full-screen canvas, then starts the worker; later calls only post a resume event. Key, pause,
 * resume and resize handlers post events into eventQueue, and run drains it under the engine lock,
 * then, unless paused, advances the game clock, repeats held commands, repaints dirty areas and
 * steps pending panel loads. destroyApp only sets terminating, which ends the loop.
 */
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Sudoku extends MIDlet implements Runnable {

	/**
	 * Clock base for elapsed game time; startApp moves it forward by each pause's length so paused
	 * time is not counted.
	 */
	public int startTime; 
	/**
	 * -1 while running, else when the pause began; repeated pauseApp calls keep the earliest time.
	 */
	public int pauseTime;
    /**
     * True between a press event and its release; run also clears it after one second with no
     * press or repeat.
     */
    public boolean keyHeld;
    public boolean startAllowed;
    public boolean queueStop;
    public int lastKey;
    /**
     * Fixed capacity of eight; slot 0 is the next out and run shifts the rest down after each
     * take.
     */
    public long[] eventQueue;
    public int queueSize;
    public boolean resumePending;
    public volatile boolean paused; 
    /**
     * Together with paused, makes the loop wait on Engine.lock instead of sleeping.
     */
    public volatile boolean pauseRequested;
    public boolean pauseNotified;
    public boolean refreshPending;
    public boolean ready;
    public String statusText;
    public int lastCommand;
    public boolean restorePending;
    
    public Thread worker;
    
	public Sudoku() {
        startTime = (int)System.currentTimeMillis();
        pauseTime = -1;
        
        eventQueue = new long[8];
        queueStop = false;
        ready = false;
        statusText = "";
        
		keyHeld = false;
        lastKey = -1;
        
		refreshPending = false;
        resumeOnShow = false;
        pauseRequested = false;
        // The constructing thread is registered in Engine.workers; the worker thread is added in
        // startGame.
        Thread current = Thread.currentThread();
        Engine.workers[Engine.workerCount++] = current;
        lastCommand = -1;
        
		startAllowed = true;
        Engine.midlet = this;
        Engine.app = this;
    }
	
    public final void startApp() {
        // E.g. paused at 5000 ms and restarted at 8000 ms: startTime moves 3000 ms later, so
        // elapsed time resumes where it stopped.
        if (pauseTime != -1) {
            startTime += (int)System.currentTimeMillis() - pauseTime;
            pauseTime = -1;
        }
        startGame();
    }

    public final void startGame() {
        
        // First start only: worker is still null, and run clears startAllowed once it begins.
        if (worker == null && startAllowed) {
            worker = new Thread(this);
            Engine.workers[Engine.workerCount++] = worker;
            Engine.context = new Context();
            Engine.context.owner = this;
            // The renderer must exist before the canvas, whose constructor takes it as its view.
            Engine.createRenderer(Engine.makeIntTriple(320, 240, 18));
            
            Engine.engine = new Engine();
            
            Engine.gameCanvas = new GameCanvas();
            
            Engine.frameDue = true;
            Display.getDisplay(this).setCurrent(Engine.gameCanvas);
            worker.start();
        } else {
        	if(resumePending||paused) {
                Engine.sendEvent(-1, 4, this);
            }
        }
    }
    
    public final void pauseApp() {
        int nowMs=(int)System.currentTimeMillis();
        if(pauseTime==-1) {
            pauseTime=nowMs;
        }
        // The pause itself happens when run handles the type 2 event; pauseRequested then lets the
        // loop block on the lock.
        pauseRequested = true;
        pauseNotified = true;
        Engine.sendEvent(-1, 2, this);
    }

    public boolean resumeOnShow;
    
    public boolean redrawOnResume;

    public volatile boolean terminating;

    public final void destroyApp(boolean unconditional) {
        // Only raises the flag; the worker checks it at the top of its loop and after each tick.
        if (!terminating) {
            terminating = true;
        }
    }

    public void run() {
        Engine.gameCanvas.repainting = true;
        startAllowed = false;
        while (!terminating) {
            try {
                synchronized (Engine.lock) {
                    if (pauseRequested && paused) {
                        try {
                            Engine.lock.wait();
                        } catch (Exception e) {
                        }
                    }
                }
                // The 10 ms sleep paces the loop; interruptions and wait errors are ignored.
                Thread.sleep(10);
            } catch (Exception e) {
            }
            
            Engine.acquireLock();
            // each queued event packs its type in the high word and its data in the low word
            while (queueSize > 0 && !queueStop) {
                long qEntry = eventQueue[0];
                int qData = (int)(qEntry & 0xFFFFFFFFL);
                int qType = (int)(qEntry >> 32);
                if (queueSize > 1) {
                    for (int qi = 0; qi < 7; qi++) {
                        eventQueue[qi] = eventQueue[qi + 1];
                    }
                }
                queueSize--;
                switch(qType) {
                case 0:
                    int pressedKey = qData;
                    keyHeld = true;
                    lastKey = pressedKey;
                    int pressCommand = Engine.mapKeyCode(pressedKey, Engine.gameCanvas);
                    // A press mapping to the command already held is not sent again.
                    if (Engine.engine.heldCommand != pressCommand) {
                        Engine.sendKeyCommand(pressCommand, false, Engine.engine);
                    }
                    break;
                case 1:
                    int releasedKey = qData;
                    keyHeld = false;
                    int releaseCommand = Engine.mapKeyCode(releasedKey, Engine.gameCanvas);
                    Engine.sendKeyCommand(releaseCommand, true, Engine.engine);
                    break;
                case 2:
                    resumePending = false;
                    paused = true;
                    SudokuGame game = Engine.context.game;
                    if (!game.deactivated) {
                        Engine.refreshGame(game);
                        Engine.setActive(true, game);
                    }
                    pauseNotified = true;
                    break;
                case 4:
                    restorePending = false;
                    // Re-centres the view when the canvas size no longer matches the game's
                    // position.
                    if (!Engine.matchesPosition(Engine.gameCanvas.getViewWidth(), Engine.gameCanvas.getViewHeight(), Engine.context.game)) {
                        Engine.centreView((short)Engine.gameCanvas.getViewWidth(), (short)Engine.gameCanvas.getViewHeight(), Engine.gameCanvas);
                    }
                    if (paused) {
                        Engine.refreshGame(Engine.context.game);
                        SudokuGame root = Engine.context.game;
                        if (root.deactivated) {
                            Engine.refreshGame(root);
                            Engine.setActive(false, root);
                        }
                        boolean redraw = redrawOnResume;
                        Engine.getRenderer().redrawAll = redraw;
                        if (redraw) {
                            Engine.redrawRenderer(Engine.getRenderer());
                        }
                        try { Thread.sleep(1L); } catch (InterruptedException ee) { }
                        paused = false;
                        refreshPending = true;
                    }
                    break;
                case 8:
                    // Unpacks what sizeChanged packed: 0x00F00140 gives width 240 and height 320.
                    short width = (short)(qData >>> 16);
                    short height = (short)(qData & 0xFFFF);
                    Engine.centreView(width, height, Engine.gameCanvas);
                    break;
                }
            }
            queueStop = false;
            Engine.releaseLock();
            
            // Set by hideNotify; startApp runs here once the canvas is visible again.
            if (resumeOnShow && Engine.gameCanvas.isShown()) {
                resumeOnShow = false;
                startApp();
            }
            if (paused) {
                continue;
            }

            int curMs = (int)System.currentTimeMillis();
            // A key with no press or repeat for over 1000 ms is released here, so its command does
            // not stay held when no release event arrives.
            if (keyHeld && curMs - Engine.lastKeyTime > 1000) {
                keyHeld = false;
                Engine.sendKeyCommand(Engine.mapKeyCode(lastKey, Engine.gameCanvas), true, Engine.engine);
            }
            
            Engine.acquireLock();
            GameCanvas canvas = Engine.gameCanvas;
            int elapsed;
            // From pauseApp until startApp the clock stays at the pause moment, so ticks in that
            // window have length 0.
            if (pauseTime == -1) {
                elapsed = (int)System.currentTimeMillis() - startTime;
            } else {
                elapsed = pauseTime - startTime;
            }
            int tickLen = elapsed - canvas.lastTime;
            
            SudokuGame game = Engine.context.game;
            int held = game.heldCommand;
            int countdown = game.countdown;
            if (held != 0) {
                // Integer.MAX_VALUE restarts the count at -350; it then grows by each tick's
                // length and fires above 150, so the first repeat comes about 500 ms later and,
                // after the reset to 0, the next ones about every 150 ms.
                countdown = (countdown == Integer.MAX_VALUE)
                    ? -350
                    : countdown + tickLen;
                if (countdown > 150) {
                    Element target = game.eventTarget;
                    Element source = game.eventTarget;
                    int sent = held;
                    // commandMap may redirect the held command to another one; 0 means no redirect.
                    if (game.commandMap[held] != 0) sent = game.commandMap[held];
                    Engine.dispatchEvent(target, -119, sent, source);
                    countdown = 0;
                }
            }
            game.countdown = countdown;
            // The ticker gets the total elapsed time and this tick's length; lastTime then moves
            // up for the next tick.
            game.ticker.update(elapsed, tickLen);
            canvas.lastTime = elapsed;
            Engine.frameDue = true;
            
            Engine.releaseLock();
            if (terminating) return;
            
            // Paints only when the renderer has dirty rectangles; serviceRepaints waits for paint
            // to finish, and its errors are ignored.
            if (Engine.frameDue && Engine.renderer.dirtyCount > 0) {
                Engine.gameCanvas.repaint();
                try {
                    Engine.gameCanvas.serviceRepaints();
                } catch (Exception ee) { }
            }
            Engine.acquireLock();
            Vector pending = Engine.context.pendingLoads;
            // Panels are stepped from the head; each finished one is removed and the next gets a
            // step in the same pass.
            while (!pending.isEmpty()) {
                Panel panel = (Panel)pending.elementAt(0);
                Engine.loadStep(panel);
                // A load that cannot finish yet stays at the head of the queue and blocks the
                // rest until the next pass.
                if (!Engine.loadFinished(panel)) {
                    break;
                }
                pending.removeElement(panel);
            }
            Engine.releaseLock();
        }
    }
	
}
