/*
 * Full-screen MIDP canvas that turns key and size changes into app events and paints the game
 * through the shared renderer. Presses stamp Engine.lastKeyTime and go out as type 0 events,
 * releases as type 1 and size changes as type 8. paint does nothing until repainting is on; then,
 * under the engine lock, it places the viewport, hands the Graphics to the view, merges the
 * renderer's dirty rectangles and draws the game inside each. Afterwards it empties the dirty list
 * and, if a resume asked for it, starts another frame.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas
extends Canvas {

    /**
     * The renderer seen as a viewport; paint gives it the current Graphics before drawing.
     */
    public ViewPort view;
    // The view's rectangle on the real screen, taken from the renderer's position while viewPlaced is off.
    public short viewX;
    public short viewY;
    public short viewW;
    public short viewH;

    /**
     * Engine.renderer must already be a ViewPort or the cast throws; startGame creates the
     * renderer before this canvas.
     */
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
        // Width goes in the high 16 bits and height in the low 16, e.g. 240 by 320 gives
        // 0x00F00140; the size is read again from the canvas rather than taken from w and h.
        Engine.sendEvent((short)this.getViewWidth() << 16 | (short)this.getViewHeight(), 8, Engine.app);
    }

    public final void hideNotify() {
        // The pause itself runs through the event queue; resumeOnShow lets the run loop call
        // startApp once the canvas shows again.
        Engine.app.pauseApp();
        Engine.app.resumeOnShow = true;
    }

    public final void showNotify() {
        Engine.app.startApp();
        Engine.refreshGame(Engine.context.game);
    }

    public final void keyPressed(int key) {
        // This press time feeds the run loop's one-second held-key timeout.
        Engine.lastKeyTime = (int)System.currentTimeMillis();
        this.lastKeyCode = key;
        SudokuGame ctx = Engine.context.game;
        if (ctx.flagS) {
            // Under flagS, keys in this range also give a full press and release of Canvas.UP, and
            // the next range does the same for Canvas.DOWN; the original key is still sent below.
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
        // Repeats send no event; they only keep the held-key timeout from firing.
        if (key == this.lastKeyCode) {
            Engine.lastKeyTime = (int)System.currentTimeMillis();
        }
    }

    public final void keyReleased(int key) {
        Engine.sendEvent(key, 1, Engine.app);
    }

    /**
     * Turned on by the worker thread when run starts; paint draws nothing before that.
     */
    public boolean repainting = false;
    /**
     * Elapsed game time at the previous tick; run subtracts it to get each tick's length.
     */
    public int lastTime;

    public final void paint(Graphics g) {
        if (this.repainting) {
            // Paired with releaseLock below; the run loop takes the same lock around its event and
            // tick work.
            Engine.acquireLock();
            // The viewport is taken from the renderer position only once and then reused.
            if (!this.viewPlaced) {
                short[] position = Engine.renderer.position;
                this.viewX = position[0];
                this.viewY = position[1];
                this.viewW = position[2];
                this.viewH = position[3];
                this.viewPlaced = true;
            }
            Engine.setViewport(this.viewX, this.viewY, this.viewW, this.viewH, this.view);
            this.view.graphics = g;
            Sprite dirty = Engine.renderer;
            // With an inactive renderer, the dirty list becomes one full-screen rectangle.
            if (!dirty.active) {
                dirty.dirtyCount = 0;
                Engine.addDirtyRect((short)0, (short)0, (short)dirty.dims[0], (short)dirty.dims[1], dirty);
            }
            // merge two dirty rectangles when their bounding box wastes no more than mergeLimit pixels
            int[] areas = dirty.dirtyAreas;
            for (int i = 0; i < dirty.dirtyCount - 1; ++i) {
                short left0 = dirty.dirtyX[i];
                short top0 = dirty.dirtyY[i];
                short width0 = dirty.dirtyW[i];
                short height0 = dirty.dirtyH[i];
                int j = i + 1;
                while (j < dirty.dirtyCount) {
                    short left1 = dirty.dirtyX[j];
                    short top1 = dirty.dirtyY[j];
                    short width1 = dirty.dirtyW[j];
                    short height1 = dirty.dirtyH[j];
                    short unionLeft = left0 < left1 ? left0 : left1;
                    short unionTop = top0 < top1 ? top0 : top1;
                    short right0 = (short)(left0 + width0);
                    short right1 = (short)(left1 + width1);
                    short unionWidth = (short)((right0 > right1 ? right0 : right1) - unionLeft);
                    short bottom0 = (short)(top0 + height0);
                    short bottom1 = (short)(top1 + height1);
                    short unionHeight = (short)((bottom0 > bottom1 ? bottom0 : bottom1) - unionTop);
                    // E.g. 10x10 rectangles at (0,0) and (10,0) with stored areas of 100 each: the
                    // union 20x10 is 200, wasting 0, so they merge whenever mergeLimit is 0 or
                    // more.
                    int combined = unionWidth * unionHeight;
                    if (combined - (areas[i] + areas[j]) <= dirty.mergeLimit) {
                        dirty.dirtyX[i] = unionLeft;
                        dirty.dirtyY[i] = unionTop;
                        dirty.dirtyW[i] = unionWidth;
                        dirty.dirtyH[i] = unionHeight;
                        areas[i] = combined;
                        // Slot j is removed by shifting later entries down one, keeping areas
                        // aligned with the rectangles.
                        int k = j + 1;
                        while (k < dirty.dirtyCount) {
                            dirty.dirtyX[k - 1] = dirty.dirtyX[k];
                            dirty.dirtyY[k - 1] = dirty.dirtyY[k];
                            dirty.dirtyW[k - 1] = dirty.dirtyW[k];
                            dirty.dirtyH[k - 1] = dirty.dirtyH[k];
                            areas[k - 1] = areas[k];
                            ++k;
                        }
                        // Comparisons continue from the merged rectangle, and j is stepped back
                        // to revisit the shifted slot.
                        left0 = dirty.dirtyX[i];
                        top0 = dirty.dirtyY[i];
                        width0 = dirty.dirtyW[i];
                        height0 = dirty.dirtyH[i];
                        --dirty.dirtyCount;
                        --j;
                    }
                    ++j;
                }
            }
            // clip to each remaining rectangle in turn and draw the game inside it
            dirty.paintIndex = 0;
            // The clip is restored after every rectangle, so each one is intersected with this
            // saved clip and not with the previous one.
            short savedClipX = dirty.clipX;
            short savedClipY = dirty.clipY;
            short savedClipW = dirty.clipW;
            short savedClipH = dirty.clipH;
            while (true) {
                int i = dirty.paintIndex;
                if (i >= dirty.dirtyCount) break;
                int left = dirty.dirtyX[i];
                int top = dirty.dirtyY[i];
                int right = left + dirty.dirtyW[i];
                int clipRight = dirty.clipX + dirty.clipW;
                int bottom = top + dirty.dirtyH[i];
                int clipBottom = dirty.clipY + dirty.clipH;
                // Intersection with the saved clip: the larger left and top, the smaller right and
                // bottom; an empty result draws nothing.
                if (left > dirty.clipX) {
                    dirty.clipX = (short)left;
                }
                if (top > dirty.clipY) {
                    dirty.clipY = (short)top;
                }
                if (right < clipRight) {
                    clipRight = right;
                }
                if (bottom < clipBottom) {
                    clipBottom = bottom;
                }
                dirty.clipW = (short)(clipRight - dirty.clipX);
                dirty.clipH = (short)(clipBottom - dirty.clipY);
                dirty.paintIndex = i + 1;
                if (dirty.clipW > 0 && dirty.clipH > 0) {
                    Engine.context.game.draw(dirty);
                    Engine.setClipRect(savedClipX, savedClipY, savedClipW, savedClipH, dirty);
                    continue;
                }
                Engine.setClipRect(savedClipX, savedClipY, savedClipW, savedClipH, dirty);
            }
            // With the pass over, paintIndex returns to -1 and the list is emptied for the next
            // frame.
            dirty.paintIndex = -1;
            dirty.dirtyCount = 0;
            Engine.releaseLock();
            Engine.frameDue = false;
            // refreshPending is set by the run loop on resume; it gets one further frame and
            // refresh here, then is cleared.
            if (Engine.app.refreshPending) {
                Engine.frameDue = true;
                Engine.refreshGame(Engine.context.game);
                Engine.app.refreshPending = false;
            }
            return;
        }
    }

    /**
     * Set once the viewport is copied from the renderer; paint never clears it, so later renderer
     * moves are not picked up here.
     */
    public boolean viewPlaced;

}
