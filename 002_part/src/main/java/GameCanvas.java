import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Full-screen canvas that forwards input and size changes to the worker queue and repaints dirty
 * rectangles.
 */
public final class GameCanvas
extends Canvas {

    public ViewPort view;
    public short x;
    public short w;
    public short y;
    public short h;

    public GameCanvas() {
        this.lastKeyCode = 99999;
        this.setFullScreenMode(true);
        this.view = (ViewPort)Engine.renderer;
    }

    /**
     * The real size is reported (as getViewWidth and getViewHeight do), so the phone takes the
     * canvas for a full screen and repaints all of it; the 320x240 view is centred on it.
     */
    public final int getWidth() {
        return super.getWidth();
    }

    public final int getHeight() {
        return super.getHeight();
    }

    public final int getViewWidth() {
        return super.getWidth();
    }

    public final int getViewHeight() {
        return super.getHeight();
    }

    public final void sizeChanged(int w, int h) {
        // The current size is read here rather than from w and h, packed as width<<16|height for
        // event type 8.
        Engine.sendEvent((short)this.getViewWidth() << 16 | (short)this.getViewHeight(), 8, Engine.app);
    }

    public final void hideNotify() {
        Engine.app.pauseApp();
        // Set after pauseApp so the worker restarts the app once the canvas is shown again.
        Engine.app.resumeOnShow = true;
    }

    public final void showNotify() {
        Engine.app.startApp();
        Engine.refreshGame(Engine.context.game);
    }

    public final void keyPressed(int key) {
        // Records the press time, which the worker uses for its one-second hold timeout.
        Engine.lastKeyTime = (int)System.currentTimeMillis();
        this.lastKeyCode = key;
        SudokuGame ctx = Engine.context.game;
        if (ctx.flagS) {
            // With flagS, keys in these ranges also inject a press and release of game actions 1
            // and 6.
            if (1610547200 <= key && key < 1610547264 || key == 16401) {
                this.keyPressed(this.getKeyCode(1));
                this.keyReleased(this.getKeyCode(1));
            }
            if (1610547264 <= key && key <= 1610547329 || key == 16402) {
                this.keyPressed(this.getKeyCode(6));
                this.keyReleased(this.getKeyCode(6));
            }
        }
        Engine.sendEvent(key, 0, Engine.app);
    }

    public int lastKeyCode;

    public final void keyRepeated(int key) {
        // Only repeats of the last pressed key extend the hold timeout.
        if (key == this.lastKeyCode) {
            Engine.lastKeyTime = (int)System.currentTimeMillis();
        }
    }

    public final void keyReleased(int key) {
        Engine.sendEvent(key, 1, Engine.app);
    }

    public boolean repainting = false;
    public int lastTime;

    public final void paint(Graphics g) {
        // Nothing is drawn until the worker has started.
        if (this.repainting) {
            Engine.acquireLock();
            // The viewport is taken from the renderer position only once and then reused.
            if (!this.needsRedraw) {
                short[] layers = Engine.renderer.position;
                this.x = layers[0];
                this.w = layers[1];
                this.y = layers[2];
                this.h = layers[3];
                this.needsRedraw = true;
            }
            Engine.setViewport(this.x, this.w, this.y, this.h, this.view);
            this.view.graphics = g;
            Sprite dirty = Engine.renderer;
            // With an inactive renderer, the dirty list becomes one full-screen rectangle.
            if (!dirty.active) {
                dirty.lastIndex = 0;
                Engine.resetBounds((short)0, (short)0, (short)dirty.tiles[0], (short)dirty.tiles[1], dirty);
            }
            // merge two dirty rectangles when their bounding box wastes no more than tileLimit pixels
            int[] areas = dirty.counts;
            for (int si = 0; si < dirty.lastIndex - 1; ++si) {
                short left0 = dirty.headPos[si];
                short top0 = dirty.flags[si];
                short width0 = dirty.bounds[si];
                short height0 = dirty.rect[si];
                int si2 = si + 1;
                while (si2 < dirty.lastIndex) {
                    short left1 = dirty.headPos[si2];
                    short top1 = dirty.flags[si2];
                    short width1 = dirty.bounds[si2];
                    short height1 = dirty.rect[si2];
                    short unionLeft = left0 < left1 ? left0 : left1;
                    short unionTop = top0 < top1 ? top0 : top1;
                    short right0 = (short)(left0 + width0);
                    short right1 = (short)(left1 + width1);
                    short unionWidth = (short)((right0 > right1 ? right0 : right1) - unionLeft);
                    short bottom0 = (short)(top0 + height0);
                    short bottom1 = (short)(top1 + height1);
                    short unionHeight = (short)((bottom0 > bottom1 ? bottom0 : bottom1) - unionTop);
                    int combined = unionWidth * unionHeight;
                    // E.g. two 10x10 rectangles side by side: union 20x10 = 200, areas sum 200,
                    // waste 0, so they merge.
                    if (combined - (areas[si] + areas[si2]) <= dirty.tileLimit) {
                        dirty.headPos[si] = unionLeft;
                        dirty.flags[si] = unionTop;
                        dirty.bounds[si] = unionWidth;
                        dirty.rect[si] = unionHeight;
                        areas[si] = combined;
                        int sk = si2 + 1;
                        while (sk < dirty.lastIndex) {
                            dirty.headPos[sk - 1] = dirty.headPos[sk];
                            dirty.flags[sk - 1] = dirty.flags[sk];
                            dirty.bounds[sk - 1] = dirty.bounds[sk];
                            dirty.rect[sk - 1] = dirty.rect[sk];
                            areas[sk - 1] = areas[sk];
                            ++sk;
                        }
                        // Comparisons continue from the merged rectangle, and si2 is stepped back
                        // to revisit the shifted slot.
                        left0 = dirty.headPos[si];
                        top0 = dirty.flags[si];
                        width0 = dirty.bounds[si];
                        height0 = dirty.rect[si];
                        --dirty.lastIndex;
                        --si2;
                    }
                    ++si2;
                }
            }
            // clip to each remaining rectangle in turn and draw the game inside it
            dirty.frame = 0;
            // The current clip is saved so each rectangle intersects with the same base clip.
            short savedType = dirty.type;
            short savedOriginX = dirty.originX;
            short savedOriginY = dirty.originY;
            short savedRow = dirty.row;
            while (true) {
                int i = dirty.frame;
                if (i >= dirty.lastIndex) break;
                int left = dirty.headPos[i];
                int top = dirty.flags[i];
                int right = left + dirty.bounds[i];
                int clipRight = dirty.type + dirty.originY;
                int bottom = top + dirty.rect[i];
                int clipBottom = dirty.originX + dirty.row;
                if (left > dirty.type) {
                    dirty.type = (short)left;
                }
                if (top > dirty.originX) {
                    dirty.originX = (short)top;
                }
                if (right < clipRight) {
                    clipRight = right;
                }
                if (bottom < clipBottom) {
                    clipBottom = bottom;
                }
                dirty.originY = (short)(clipRight - dirty.type);
                dirty.row = (short)(clipBottom - dirty.originX);
                dirty.frame = i + 1;
                // Empty intersections are skipped without drawing.
                if (dirty.originY > 0 && dirty.row > 0) {
                    Engine.context.game.draw(dirty);
                    Engine.restoreBounds(savedType, savedOriginX, savedOriginY, savedRow, dirty);
                    continue;
                }
                Engine.restoreBounds(savedType, savedOriginX, savedOriginY, savedRow, dirty);
            }
            dirty.frame = -1;
            // The dirty list is emptied after every paint.
            dirty.lastIndex = 0;
            Engine.releaseLock();
            Engine.frameDue = false;
            // A resume requests one more refresh after this frame.
            if (Engine.app.refreshPending) {
                Engine.frameDue = true;
                Engine.refreshGame(Engine.context.game);
                Engine.app.refreshPending = false;
            }
            return;
        }
    }

    public boolean needsRedraw;

}
