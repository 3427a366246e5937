/*
 * Drives the game as a full-screen canvas: one instance runs as the loop thread and receives paint
 * and visibility callbacks, while all game and layout state lives in static fields. run() repeats
 * input polling, update() and postUpdate() until gameState becomes -1, then repaints and blocks
 * until paint, which hands drawing to renderFrame, is done. openMenu fills the shared layout
 * fields (actionTable, columnCount, hudX/hudY, the row pitch hudWidth and the highlight rectangle
 * clipX/clipY/clipW/clipH), which moveCursor, toggleMenuItem and drawMenu then read. The listDirty
 * and needsRedraw2 flags decide how much drawMenu repaints. loadResources2 must run before any
 * menu is opened, because menus use fontA and menuLabelSuffix, which it creates.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

/**
 * Every field and most methods are static, so whatever this instance's loop changes is seen by the
 * static drawing helpers with no locking.
 */
public final class ResourceLoader extends Canvas implements Runnable, Offsets, PlayerListener {
    /**
     * run() skips its Thread.yield between logic steps only when cheatStage is 1 and cheatLevel is
     * 14.
     */
    static int cheatStage = -1;
    static int cheatLevel = 0;
    static boolean paused = false;
    static boolean loaded = false;
    /**
     * Compared with 0 and with 10 before the player is closed; pauseGame sets it to -1.
     */
    static int state;
    static final int[][] carSpriteIds = { { 61, 61, 30, 103 }, { 62, 62, 34, 106 }, { 63, 63, 31, 104 }, { 64, 64, 32, 105 }, { 65, 65, 33, 107 } };
    static byte[] saveData;
    static final int[] palette = { 16185000, 10656903, 9073002, 13355911, 12171705, 12691600, 10330267 };
    static final int[] delayTable = { 6, 50, 6, 20, 6, 50, 6, 50, 6, 50, 6, 50, 6, 50 };
    static final int[] itemIcons = { 103, 27, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1 };
    /**
     * Each of these arrays can become actionTable in openMenu; every entry is a text id drawn as
     * one row, and the ids 42 and 43 mark the rows that updateMenuLabels and toggleMenuItem treat
     * as toggles.
     */
    static final int[] keyCodes2 = { 30, 31, 34, 35, 36, 38 };
    static final int[] softKeyItemsA = { 7, 8 };
    static final int[] softKeyItemsB = { 1, 0 };
    static final int[] keyCodes = { 310, 314, 42, 43, 315, 316 };
    static final int[] menuItemsAlt = { 39, 41, 40 };
    static final int[] menuItemsExtra = { 42, 43, 45 };
    /**
     * Set on every loop iteration by updateFadeAlpha, to 4, to 66 - 3 * lastKey, to 45 or to 66.
     */
    static int frameDelta = 0;
    /**
     * A value of -1 ends the run loop, and 22 switches it to fixed 66 ms logic steps.
     */
    static int gameState = -1;
    static int menuPhase;
    /**
     * Lowered by one per logic step; repaint is skipped while it is still positive.
     */
    static int skipFrames;
    static int bestLap;
    static int raceType;
    static int lapCount;
    static Graphics graphics = null;
    static boolean chasing;
    static Image backgroundImage;
    static int lastKey;
    static long elapsedTime;
    static long pauseStartTime;
    static long startTime;
    static ScrollLayer fontA;
    static ScrollLayer fontB;
    static ScrollLayer softkeySprite;
    static ScrollLayer menuBackground;
    static ScrollLayer titleSprite;
    static ScrollLayer iconSprite;
    static ScrollLayer stripSprite;
    static int barLeftWidth;
    static int barRightWidth;
    /**
     * Row index of the highlighted menu entry, always kept within 0..columnCount-1 by moveCursor.
     */
    static int cursorIndex;
    /**
     * Number of rows in the open menu; openMenu sets it to actionTable.length, or to 1 for the
     * text dialog.
     */
    static int columnCount;
    static int menuStyle;
    static int pageIndex;
    static int alignFlags;
    static int hudX;
    static int hudY;
    /**
     * Used as the vertical pitch between menu rows, not as a width: row i is drawn at hudY + i *
     * hudWidth.
     */
    static int hudWidth;
    static int hudHeight;
    static int baseY;
    public static long musicPosition = 0L;
    static ScrollLayer[] fonts = new ScrollLayer[3];
    static ScrollLayer progressBar;
    static int mapWidth;
    static int mapHeight;
    static int[] pixelBuffer;
    static int[] colorBuffer;
    static int[] paletteIndexBuffer;
    static int[] paletteMap;
    static int paletteCount;
    static int[] paletteR;
    static int[] paletteG;
    static int[] paletteOut;
    /**
     * Wall-clock milliseconds of the last full loop iteration, paint included.
     */
    static int frameDeltaMs = 0;
    static long animTime = 0L;
    static int blinkCounter = 0;
    /**
     * frameDeltaMs as a 1/4096-second fixed-point value: a 66 ms frame gives (66 << 12) / 1000 =
     * 270.
     */
    static int currentLevel;
    static int layoutMode = -1;
    static boolean needsRedraw2;
    static boolean listDirty;
    static int clipX;
    static int clipY;
    static int clipW;
    static int clipH;
    static int screenWidth;
    static int screenHeight;
    static int carVariant;
    static boolean showHint;
    static boolean metricFlag;
    static int[] actionTable;
    static int[] menuLabelSuffix;
    static byte[] archiveBuffer;
    static int scrollIndex;
    static int scrollX;
    static int scrollCount;
    static int[] scrollMetrics;
    static boolean suspended;
    static int hideTimer;
    static boolean menuDirty;
    static int money;
    static int[] bestScores;
    static byte[] carOwned;
    static int currentRow;
    static boolean inPaint = false;
    static int menuPadding;
    static int footerHeight;
    static int bottomMargin2;
    static int introOffset;
    static int dialogState;
    static long fadeStartTime;
    static long frameDuration;
    /**
     * Logic steps run in the current loop iteration; run() caps it at 4.
     */
    int framesThisTick;
    static int bandHeight;
    static int bottomBandHeight;
    static int barHeightAux;
    static int clipHeight;
    static String appVersion;
    /**
     * Bits 0x404 move the menu cursor back and bits 0x900 move it forward in moveCursor.
     */
    static int keyState;
    static int animStep;
    static int gridWidth;
    static int bottomBarOffset;
    static int headerHeight;
    static byte[][] carStats;
    static short[] flagBits;
    static byte[] optionCounts;
    static int[] slotValuesA;
    static int[] slotValuesB;
    static boolean[] slotFlags;

    /**
     * Resets the layout to defaults (centred x, hudY -1 meaning "compute it", highlight height
     * footerHeight), applies the overrides for menuType, then positions the rows vertically
     * whenever an actionTable was chosen, and returns setCurrentValue(menuType).
     */
    public static int openMenu(int menuType, int cursor) {
        cursorIndex = cursor;
        actionTable = null;
        columnCount = 0;
        barLeftWidth = 324;
        barRightWidth = 323;
        menuStyle = 1;
        pageIndex = -1;
        alignFlags = 6;
        hudX = screenWidth >> 1;
        hudY = -1;
        listDirty = true;
        clipH = footerHeight;
        // Only case 11 sets this, and hudWidth is not reset above, so it takes the row pitch left
        // over from the previous menu.
        int extraOffset = 0;

        switch (menuType) {
            case 4:
                actionTable = softKeyItemsA;
                barRightWidth = -1;
                menuStyle = 0;
                hudX = scaleX(17);
                pageIndex = 44;
                break;
            case 5:
                actionTable = softKeyItemsB;
                barRightWidth = -1;
                menuStyle = 0;
                alignFlags = 3;
                pageIndex = 135;
                break;
            case 7:
                actionTable = keyCodes2;
                barRightWidth = -1;
                hudX = scaleX(17);
                // Starts track 0 when nothing plays; if something plays with state not 0 it is
                // restarted, and with state 0 it is left playing.
                if (!isSoundPlaying()) {
                    playMidi(0, 1);
                } else if (state != 0) {
                    closePlayer();
                    playMidi(0, 1);
                }
                break;
            case 8:
                if (state == 0) {
                    closePlayer();
                }
                actionTable = menuItemsExtra;
                pageIndex = 34;
                hudX = scaleX(17);
                break;
            case 9:
                if (state == 0) {
                    closePlayer();
                }
                menuDirty = true;
                menuStyle = 3;
                columnCount = 1;
                clipW = screenWidth - 2 * scaleX(10);
                // Case 9 shows wrapped text rather than a list, so it sets no actionTable and the
                // layout block below is skipped; on an exception archiveBuffer keeps its previous
                // contents.
                try {
                    archiveBuffer = fontA.wrapText(getText(cursorIndex).getBytes("UTF-8"), clipW);
                } catch (Exception ex) {
                }

                hudWidth = ScrollLayer.textHeight;
                break;
            case 11:
                actionTable = softKeyItemsB;
                pageIndex = 3;
                extraOffset = hudWidth;
                alignFlags = 3;
                // Outside gameState 7 and 8 this menu is drawn as a dialog box with explicit side
                // margins.
                if ((gameState != 7) && (gameState != 8)) {
                    menuStyle = 3;
                    clipH = fontA.getFirstFrameHeight();
                    clipX = scaleX(10);
                    clipW = screenWidth - 2 * clipX;
                }
                break;
            case 19:
                // Style -1 makes drawMenu paint no backdrop, and the fixed hudY skips the centring
                // below; animStep restarts the drawBanner slide.
                menuStyle = -1;
                actionTable = menuItemsAlt;
                hudX = scaleX(17);
                hudY = scaleY(20);
                animStep = 0;
                break;
            case 23:
                menuDirty = true;
                actionTable = keyCodes;
                menuStyle = 3;
                clipH = fontA.getFirstFrameHeight();
                if ((isSoundPlaying()) && (state < 10)) {
                    closePlayer();
                }
                alignFlags = 3;
                clipX = scaleX(10);
                hudX = screenWidth >> 1;
                clipW = screenWidth - 2 * clipX;
                break;
            case 30:
                actionTable = softKeyItemsA;
                menuStyle = 1;
                hudX = scaleX(17);
                // Same entries and title as case 4, but both soft-key bars stay visible and the
                // background image is drawn.
                pageIndex = 44;
        }
        int bounds3;
        int rowGap;
        int extraHeight;
        // Layout runs only for list menus; the case 9 dialog keeps the hudWidth and columnCount it
        // set itself.
        if (actionTable != null) {
            if (hudY == -1) {
                // The return value is dropped; ScrollLayer.bounds[3], read right after, is taken
                // as the top of the free area, and the rows are centred between it and the bottom
                // bar at a pitch of highlight height plus 2.
                if (menuBackground != null) {
                    menuBackground.getFrameHeight(1);
                    bounds3 = ScrollLayer.bounds[3];
                    int lineH = fontA.getLineSpacing();
                    rowGap = screenHeight - bottomMargin2 - bottomBarOffset - lineH - bounds3;
                    columnCount = actionTable.length;
                    extraHeight = rowGap / columnCount;
                    hudWidth = clipH + 2;
                    hudHeight = hudWidth * columnCount;
                    hudY = bounds3 + rowGap / 2 - hudHeight / 2;
                } else {
                    // Without a menu background the rows are centred on the whole screen: with
                    // clipH 16 and line spacing 4 the pitch is 20, three rows span 56, and on a
                    // 220 px screen hudY = (220 - 56) / 2 = 82 plus extraOffset.
                    int lineH = fontA.getLineSpacing();
                    hudWidth = clipH + lineH;
                    columnCount = actionTable.length;
                    hudHeight = hudWidth * columnCount - lineH;
                    hudY = (screenHeight - hudHeight) / 2 + extraOffset;
                }
            } else {
                hudY = hudY;
                int lineH = fontA.getLineSpacing();
                hudWidth = clipH + lineH;
                columnCount = actionTable.length;
                hudHeight = hudWidth * columnCount - lineH;
            }
            // Bit 2 lowers the rows by half a highlight and bit 0x20 by a full one; drawMenu
            // subtracts the same amounts when it places the highlight box.
            if ((alignFlags & 2) != 0) {
                hudY += clipH / 2;
            }
            if ((alignFlags & 0x20) != 0) {
                hudY += clipH;
            }
            // Needs menuLabelSuffix, allocated with 10 entries in loadResources2, so columnCount
            // must not exceed 10.
            updateMenuLabels();
        }


        return setCurrentValue(menuType);
    }

    /**
     * Wraps at both ends: with 3 rows, moving back from 0 gives 2. If both bit groups are set in
     * one tick, both moves apply, so index 1 goes to 0 and back to 1.
     */
    static void moveCursor() {
        if ((keyState & 0x404) != 0) {
            if (cursorIndex > 0) {
                cursorIndex -= 1;
            } else {
                cursorIndex = (columnCount - 1);
            }
            listDirty = true;
        }
        if ((keyState & 0x900) != 0) {
            if (cursorIndex < columnCount - 1) {
                cursorIndex += 1;
            } else {
                cursorIndex = 0;
            }
            listDirty = true;
        }
    }

    /**
     * Scales from a 176-wide layout with integer division: on a 240 px screen scaleX(17) = 4080 /
     * 176 = 23.
     */
    static int scaleX(int value) {
        return value * screenWidth / 176;
    }

    /**
     * Scales from a 220-high layout: on a 320 px screen scaleY(20) = 6400 / 220 = 29.
     */
    static int scaleY(int value) {
        return value * screenHeight / 220;
    }

    static void drawBackground() {
        // Anchor 0x14 is Graphics.TOP | Graphics.LEFT, so the image covers the screen from the
        // origin.
        graphics.drawImage(backgroundImage, 0, 0, 0x14);
    }

    /**
     * Repaints in three levels: needsRedraw2 redraws title, soft keys and every row; listDirty
     * moves the highlight after a cursor change; otherwise only the selected row and the animated
     * cursor sprite are redrawn each frame.
     */
    static void drawMenu() {
        boolean cursorVisible = true;
        // Outside a full redraw, the backdrop is restored only inside the last highlight
        // rectangle, which erases the old highlight and cursor sprite.
        if (!needsRedraw2) {
            graphics.setClip(clipX, clipY, clipW, clipH);
        }
        int i;
        if (menuStyle == 0) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
        }
        if (menuStyle == 1) {
            drawBackground();
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
        if (menuStyle == 3) {
            cursorVisible = false;
            drawDialogBox();
        }
        if (needsRedraw2) {
            needsRedraw2 = false;
            if (pageIndex >= 0) {
                fontA.setPalette(0);
                // The title sits two row pitches above the first row.
                fontA.drawOption(graphics, pageIndex, hudX, hudY - 2 * hudWidth, alignFlags, 0xffffff, (layoutMode == 0));
            }
            drawMenuOverlay();
            for (i = 0; i < columnCount; i++) {
                drawMenuItem(i, hudX, hudY + i * hudWidth, alignFlags, fontA, 0);
            }
        }
        if (listDirty) {
            listDirty = false;
            clipY = hudY + cursorIndex * hudWidth;
            if (cursorVisible) {
                // redraw the neighbours (with wrap-around) and the selected row
                int prev = cursorIndex - 1;
                if (cursorIndex == 0) {
                    prev = columnCount - 1;
                }
                drawMenuItem(prev, hudX, hudY + prev * hudWidth, alignFlags, fontA, 0);
                int next = cursorIndex + 1;
                if (cursorIndex == columnCount - 1) {
                    next = 0;
                }
                drawMenuItem(next, hudX, hudY + next * hudWidth, alignFlags, fontA, 0);

                drawMenuItem(cursorIndex, hudX, clipY, alignFlags, fontA, 0);
                if (layoutMode != 0) {
                    // In layoutMode other than 0 a non-positive measured width falls back to 12 so
                    // the highlight keeps some width.
                    if (ScrollLayer.maxLineWidth <= 0) {
                        ScrollLayer.maxLineWidth = 12;
                    }
                }
                // Builds the new highlight box from the measured label: with hudX 88, menuPadding
                // 6 and a 40 px label, clipX is 82 and clipW 46; alignment bit 1 moves clipX back
                // by half the label to 62, and bits 2 and 0x20 undo the row shift from openMenu.
                clipX = hudX - menuPadding;
                int clipYBase = clipY;
                clipY = clipYBase + ScrollLayer.textHeight / 2 - footerHeight / 2;
                int padding = menuPadding;
                clipW = padding + ScrollLayer.maxLineWidth;
                int clipXBase;
                if ((alignFlags & 1) != 0) {
                    clipXBase = clipX;
                    clipX = clipXBase - ScrollLayer.maxLineWidth / 2;
                }
                if ((alignFlags & 2) != 0) {
                    clipYBase = clipY;
                    clipY = clipYBase - ScrollLayer.textHeight / 2;
                }
                if ((alignFlags & 0x20) != 0) {
                    clipYBase = clipY;
                    clipY = clipYBase - ScrollLayer.textHeight;
                }
            } else {
                graphics.setColor(0x305050);
                int extraGap = 0;
                if (carVariant == 0) {
                    extraGap = 1;
                }
                int textH = fontA.getFirstFrameHeight() / 4;
                int fillY = clipY - textH / 2 - extraGap;
                if ((alignFlags & 2) != 0) {
                    fillY -= ScrollLayer.textHeight / 2;
                }
                if ((alignFlags & 0x20) != 0) {
                    fillY -= ScrollLayer.textHeight;
                }
                if (layoutMode != 0) {
                    extraGap += 2;
                }
                graphics.fillRect(clipX, fillY, clipW, clipH + textH + extraGap);
                drawMenuItem(cursorIndex, hudX, clipY, alignFlags, fontA, 0);
            }
        } else if (cursorVisible) {
            // Idle frames redraw the selected row and the cursor sprite at the left edge of the
            // highlight, centred on footerHeight.
            drawMenuItem(cursorIndex, hudX, hudY + cursorIndex * hudWidth, alignFlags, fontA, 0);
            drawAnimatedSprite(clipX + menuPadding, clipY + (footerHeight >> 1), true, 0);
        }
        // In gameState 19, rows 1 and 2 get a gauge when their unlock check passes; the gauge x is
        // taken from ScrollLayer.maxLineWidth read after drawing the label, plus half the icon
        // width.
        if (gameState == 19) {
            for (int row = 0; row < columnCount; row++) {
                if ((row == 1) && (hasAnyUnlock()) || ((row == 2) && (hasExtraUnlock()))) {
                    fontA.drawText(actionTable[row]);
                    drawLeftGauge(hudX + ScrollLayer.maxLineWidth + 1 + iconSprite.getScaledWidth(2) / 2, hudY + row * hudWidth - fontA.getFirstFrameHeight() / 2);
                }
            }
        }
    }

    /**
     * Draws the frame behind a dialog-style menu; called from drawMenu before its needsRedraw2
     * check.
     */
    static void drawDialogBox() {
        // A full redraw repaints the race scene and then the top and bottom bands over it.
        if (needsRedraw2) {
            drawRace();
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.setColor(RoadRenderer.bandColor);
            graphics.fillRect(0, 0, screenWidth, bandHeight);
            graphics.setColor(RoadRenderer.panelColor);
            graphics.fillRect(0, screenHeight - bottomBandHeight, screenWidth, bottomBandHeight);
        }
        // Setting needsRedraw2 here makes drawMenu, further on in the same call, redraw the title
        // and all rows on top of the fresh box.
        if (listDirty) {
            needsRedraw2 = true;
            scaleY(2);
            // Box height covers every row plus 10, and two more pitches for a title: 3 rows at
            // pitch 20 with a title give 60 + 10 + 40 = 110, centred at y 55 on a 220 px screen.
            int boxH = hudWidth * columnCount + 10;
            if (pageIndex >= 0) {
                boxH += 2 * hudWidth;
            }
            int boxW = clipW + 10;
            int boxX = (screenWidth - boxW) / 2;
            int boxY = (screenHeight - boxH) / 2;
            graphics.setColor(RoadRenderer.panelColor);
            graphics.fillRect(boxX, boxY, boxW, boxH);
            graphics.setColor(0xffffff);
            graphics.drawRect(boxX + 1, boxY + 1, boxW - 3, boxH - 3);
        }
    }

    /**
     * A row with a suffix draws its label text joined with the suffix text; other rows draw the
     * label by id. The last argument is true only in layoutMode 0.
     */
    static void drawMenuItem(int index, int x, int y, int align, ScrollLayer layer, int palette) {
        layer.setPalette(palette);
        if (menuLabelSuffix[index] >= 0) {
            fontA.drawStringOption(graphics, getText(actionTable[index]) + getText(menuLabelSuffix[index]), x, y, align, 0xffffff, (layoutMode == 0));
        } else {
            fontA.drawOption(graphics, actionTable[index], x, y, align, 0xffffff, (layoutMode == 0));
        }
    }

    static void drawMenuOverlay() {
        drawOverlays(graphics);
    }

    /**
     * Draws soft-key groups 1 and 2 at the bottom-left and bottom-right corners, each only while
     * its width field is positive; openMenu sets barRightWidth to -1 to hide the right one.
     */
    static void drawOverlays(Graphics graphics) {
        if (barLeftWidth > 0) {
            softkeySprite.drawGroup(graphics, 1, 0, screenHeight, 0);
        }
        if (barRightWidth > 0) {
            softkeySprite.drawGroup(graphics, 2, screenWidth, screenHeight, 0);
        }
    }

    /**
     * The frame advances every second loop iteration: with 4 frames and blinkCounter 9, frame 4 %
     * 4 = 0 is shown.
     */
    static void drawAnimatedSprite(int x, int y, boolean flip, int palette) {
        int group = flip ? 0 : 1;
        int frames = progressBar.getGroupCount(group);
        progressBar.drawGroupPart(graphics, group, blinkCounter / 2 % frames, x, y, palette);
    }

    /**
     * scrollMetrics[0] and [2] serve as an item's left and right bounds; starting scrollX at left
     * minus right puts the first item exactly one width off the left edge.
     */
    static void initScrollStrip() {
        scrollIndex = 0;
        scrollMetrics = new int[4];
        scrollCount = scrollItems.length;
        stripSprite.computeBounds(scrollMetrics, scrollItems[scrollIndex][0], 0, 0, 0, 0, 0);
        scrollX = scrollMetrics[0] - scrollMetrics[2];
    }

    /**
     * Deltas above 819 are ignored. The strip moves 30 * delta / 4096 pixels, so a delta of 270
     * moves it 1 px.
     */
    static void advanceScrollStrip(int delta) {
        if (delta > 819) {
            return;
        }
        needsRedraw2 = true;
        int step = 30 * delta >> 12;
        scrollX += step;
        // Once the first item is more than 10 px in, the item before it in scrollItems, wrapping
        // to the end, is put in front at its width plus a 10 px gap; scrollCount never goes past
        // the item count.
        if ( scrollX > 10 ) {
            scrollIndex -= 1;
            if (scrollIndex < 0) {
                scrollIndex += scrollItems.length;
            }
            stripSprite.computeBounds(scrollMetrics, scrollItems[scrollIndex][0], 0, 0, 0, 0, 0);
            scrollX -= (scrollMetrics[2] - scrollMetrics[0] + 10);
            if (scrollCount < scrollItems.length) {
                scrollCount += 1;
            }
        }
    }

    /**
     * Draws items left to right from scrollIndex, wrapping through scrollItems, until scrollCount
     * items are drawn or x passes the right edge; spacing matches advanceScrollStrip.
     */
    static void drawScrollStrip() {
        int x = scrollX;
        int index = scrollIndex;
        int count = scrollCount;
        graphics.setClip(0, 0, screenWidth, screenHeight);
        while ((count > 0) && (x < screenWidth)) {
            int item = scrollItems[index][0];
            stripSprite.computeBounds(scrollMetrics, item, 0, 0, 0, 0, 0);
            stripSprite.drawGroup(graphics, item, x - scrollMetrics[0], screenHeight - bottomMargin2 - bottomBarOffset / 2 - 1, 0);
            x += (scrollMetrics[2] - scrollMetrics[0] + 10);
            index = (index + 1) % scrollItems.length;
            count--;
        }
    }

    /**
     * Slides the banner in from the left over animStep 0..9: with gridWidth 180 and animStep 3 the
     * offset is -180 + 60 = -120, and it reaches 0 at step 9.
     */
    static void drawBanner(Graphics graphics, int fontIndex, int bannerHeight) {
        int offset = -gridWidth + gridWidth * animStep / 9;
        fonts[fontIndex].setPalette(0);
        graphics.setClip(0, 0, screenWidth, bannerHeight);
        // Nothing is drawn while the banner lies fully left of the screen; the clip is restored
        // afterwards so later drawing is not cut to the banner height.
        if (offset + gridWidth >= 0) {
            fonts[fontIndex].drawGroup(graphics, 0, offset, bannerHeight - fonts[fontIndex].getFrameHeight(0) + introOffset, 0);
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Clears to black and centres title groups 0 and 1 at the top and at baseY; when the logo is
     * narrower than the screen, the side gaps are tiled with groups 37 and 38, stepped by the
     * width of group 16.
     */
    static void drawSplash(Graphics graphics) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        titleSprite.drawGroup(graphics, 0, screenWidth >> 1, 0, 0);
        titleSprite.drawGroup(graphics, 1, screenWidth >> 1, baseY, 0);
        int logoWidth = titleSprite.getScaledWidth(0);
        if (logoWidth < screenWidth) {
            int tileStep = titleSprite.getScaledWidth(16);
            int startX = (screenWidth - logoWidth) / 2;
            drawTiledRow(graphics, 37, logoWidth, tileStep, startX, 0);
            drawTiledRow(graphics, 38, logoWidth, tileStep, startX, baseY);
        }
    }

    static void drawTitleCard(Graphics graphics, int titleIndex) {
        drawSplash(graphics);
        drawScoreBoard(graphics);
        fontA.setPalette(1);
        fontA.drawOption(graphics, titleIndex, 1, (headerHeight >> 1) - 1, 6, 0xffffff, (layoutMode == 0));
    }

    /**
     * Tiles out from both ends of the span: with screen 240, span 176, step 16 and startX 32,
     * tiles go left at 16 and 0, then right at 208, 224 and 240.
     */
    static void drawTiledRow(Graphics graphics, int index, int span, int step, int startX, int y) {
        int x = startX;
        while (x > 0) {
            titleSprite.drawGroup(graphics, index, x - step, y, 0);
            x -= step;
        }
        x = startX + span;
        while (x <= screenWidth) {
            titleSprite.drawGroup(graphics, index, x, y, 0);
            x += step;
        }
    }

    /**
     * The completion figure adds up to 90 from money and up to 10 from owned cars: money 500000
     * gives 45, 14 of 28 cars give 5, for a total of 50.
     */
    static void drawScoreBoard(Graphics graphics) {
        int rowY = baseY + (headerHeight >> 1);
        fontA.setPalette(1);
        fontA.drawStringOption(graphics, money + " " + getText(80), 1, rowY, 6, 0xffffff, true);
        fontB.setPalette(0);
        // completion: up to 90 from money, up to 10 from owned cars
        int pct = money * 90 / 1000000;
        if (pct > 90) {
            pct = 90;
        }
        int owned = 0;
        for (int i = 0; i < 28; i++) {
            if (carOwned[i] == 1) {
                owned++;
            }
        }
        int total = pct + owned * 10 / 28;
        // Shows at least 1 whenever currentRow is positive, so some progress is never shown as 0.
        if ((total == 0) && (currentRow > 0)) {
            total = 1;
        }
        fontB.drawStringOption(graphics, getText(55) + total + getText(83), screenWidth - 1, rowY, 10, 0xffffff, (layoutMode == 0));
    }

    /**
     * animTime masked to 0..511 sweeps the gauge through all frames every 512 ms.
     */
    static void drawLeftGauge(int x, int y) {
        drawLabelFitted(iconSprite, 0, x, y, 0, (int) (animTime & 0x1ffL), 512);
    }

    /**
     * (animTime & 0xfff) >> 5 lies in 0..127, so this gauge runs its frames over 4096 ms.
     */
    static void drawRightGauge(int x, int y) {
        drawLabelFitted(iconSprite, 1, x, y, 0, (int) (animTime & 0xfffL) >> 5, 128);
    }

    /**
     * Maps value in 0..max to a frame index value * frameCount / max: 8 frames, value 300, max 512
     * give frame 4. Values at or above max clamp to the last frame and return true.
     */
    static boolean drawLabelFitted(ScrollLayer layer, int index, int x, int y, int align, int value, int max) {
        boolean clipped = false;
        int width = layer.getGroupCount(index);
        int pos = value * width / max;
        if (pos > width - 1) {
            pos = width - 1;
            clipped = true;
        }
        layer.drawGroupPart(graphics, index, pos, x, y, align);
        return clipped;
    }

    /**
     * Fills menuLabelSuffix for each row: row 42 gets 50 or 51 from showHint, row 43 gets 76 or 77
     * from metricFlag, and -1 makes drawMenuItem draw the plain label.
     */
    static void updateMenuLabels() {
        for (int row = 0; row < columnCount; row++) {
            if (actionTable[row] == 42) {
                menuLabelSuffix[row] = showHint ? 50 : 51;
            } else if (actionTable[row] == 43) {
                menuLabelSuffix[row] = metricFlag ? 76 : 77;
            } else {
                menuLabelSuffix[row] = -1;
            }
        }
    }

    /**
     * Flips the setting behind the selected toggle row and updates its suffix; other rows are
     * ignored. In gameState 8 it also asks for a full redraw, and turning row 42 there starts
     * track 10 if nothing is playing.
     */
    static void toggleMenuItem() {
        if (actionTable[cursorIndex] == 42) {
            showHint = !showHint;
            menuLabelSuffix[cursorIndex] = showHint ? 50 : 51;
            if (gameState == 8) {
                if (!isSoundPlaying()) {
                    playMidi(10, 1);
                }
                needsRedraw2 = true;
            }
            listDirty = true;
        } else if (actionTable[cursorIndex] == 43) {
            metricFlag = !metricFlag;
            menuLabelSuffix[cursorIndex] = metricFlag ? 76 : 77;
            if (gameState == 8) {
                needsRedraw2 = true;
            }
            listDirty = true;
        }
    }

    /**
     * Clears to black and draws groups 0 to 2 at y; group 2 keeps the palette chosen by
     * rightSelected.
     */
    static void drawToggleMenu(Graphics graphics, int y, boolean leftSelected, boolean rightSelected) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        menuBackground.setPalette(leftSelected ? 1 : 0);
        menuBackground.drawGroup(graphics, 0, 0, y, 0);
        menuBackground.setPalette(rightSelected ? 1 : 0);
        menuBackground.drawGroup(graphics, 1, 0, y, 0);
        menuBackground.drawGroup(graphics, 2, 0, y, 0);
    }

    /**
     * While lastKey counts down, frameDelta is 4 for values above 15 and then climbs, 21 at 15 and
     * 63 at 1, before settling at 66; in gameState 22 while chasing it is 45.
     */
    static void updateFadeAlpha() {
        if (lastKey > 0) {
            if (lastKey > 15) {
                frameDelta = 4;
            } else {
                frameDelta = 66 - lastKey * 3;
            }
            lastKey -= 1;
        } else if ((gameState == 22) && (chasing)) {
            frameDelta = 45;
        } else {
            frameDelta = 66;
        }
    }

    /**
     * Starts without a timestamp and with setCurrentValue(100); the loop thread is started
     * elsewhere.
     */
    ResourceLoader() {
        super.setFullScreenMode(true);
        startTime = 0L;
        setCurrentValue(100);
        menuPhase = 0;
        suspended = false;
    }

    public void hideNotify() {
        pauseGame();
    }

    public void showNotify() {
        resumeGame();
    }

    /**
     * Returns at once when already suspended, so repeated hide notices do nothing; the player is
     * closed and suspended set even if an exception is thrown.
     */
    static void pauseGame() {
        try {
            if (suspended) {
                return;
            }
            elapsedTime = System.currentTimeMillis();
            suspended = true;
            closePlayer();
            state = -1;
        } catch (Exception ex) {
            suspended = true;
            closePlayer();
        }
    }

    /**
     * Runs only after pauseGame. It redraws everything, extends a pending fade in gameState 6 or 7
     * by 3 s, and opens menu 23 in gameState 22 or 25; suspended is cleared last, so the loop
     * resumes only once this state is in place.
     */
    void resumeGame() {
        if (!suspended) {
            return;
        }
        resetInput(0);
        // Restarting the clock stops the fixed-step loop from trying to catch up on the time spent
        // hidden.
        elapsedTime = System.currentTimeMillis();
        needsRedraw2 = true;
        listDirty = true;
        menuDirty = true;
        hideTimer = 10;
        if (((gameState == 6) || (gameState == 7)) && (dialogState == 50)) {
            fadeStartTime = System.currentTimeMillis() + 3000L;
        }
        if (gameState == 22) {
            elapsedTime = System.currentTimeMillis();
        }
        if ((gameState == 22) || (gameState == 25)) {
            openMenu(23, 0);
        }
        if ((gameState == 11) || (gameState == 5)) {
            cursorIndex = 1;
        }
        suspended = false;
    }

    /**
     * Yields while suspended. Each iteration runs the logic, repaints unless skipFrames is
     * positive, then updates frameDeltaMs, the fixed-point delta, animTime and blinkCounter.
     */
    public void run() {
        try {
            elapsedTime = System.currentTimeMillis();
            while (gameState != -1) {
                if (suspended) {
                    Thread.yield();
                    continue;
                }

                long elapsedBefore = elapsedTime;
                updateFadeAlpha ();
                framesThisTick = 0;
                frameDuration = System.currentTimeMillis();
                if (gameState == 22) {
                    // fixed 66 ms logic steps, at most 4 per rendered frame
                    long now = System.currentTimeMillis();
                    // Catch-up is capped at 4 steps: at 400 ms behind, steps run at 400, 334, 268
                    // and 202 ms, and the remaining 136 ms are dropped by snapping elapsedTime to
                    // now.
                    while ((now - elapsedTime) >= 66L) {
                        if (framesThisTick >= 4) {
                            elapsedTime = now;
                            break;
                        }
                        if (skipFrames > 0) {
                            skipFrames--;
                        }
                        if ((cheatStage != 1) || (cheatLevel != 14)) {
                            Thread.yield();
                        }

                        pollInput();
                        update();
                        postUpdate();
                        elapsedTime += 66L;
                        framesThisTick++;


                    }
                } else {
                    if (skipFrames > 0) {
                        skipFrames--;
                    }
                    // Other states wait until at least 71 ms (0x47) have passed since the last
                    // step, then run exactly one step.
                    while ((System.currentTimeMillis() - elapsedTime) < 0x47) {
                        Thread.yield();
                    }

                    pollInput();
                    update();
                    postUpdate();
                    elapsedTime = System.currentTimeMillis();
                }
                frameDuration = System.currentTimeMillis() - frameDuration;
                if (skipFrames <= 0) {
                    // serviceRepaints blocks until paint has run, so drawing finishes before the
                    // next logic step.
                    repaint();
                    serviceRepaints();
                }
                if (elapsedBefore != 0L) {
                    frameDeltaMs = (int) (System.currentTimeMillis() - elapsedBefore);
                }
                currentLevel = (frameDeltaMs << 12) / 1000;
                System.currentTimeMillis();
                animTime += frameDeltaMs;
                blinkCounter++;

            }
        } catch (Exception ex) {
        }
        
        // Reached when gameState becomes -1 or an exception leaves the loop; either way the MIDlet
        // is destroyed.
        GloftASR3.instance.destroyApp(true);
        GloftASR3.instance = null;
    }

    public void paint(Graphics graphics) {
        // inPaint is true only while renderFrame runs.
        inPaint = true;
        renderFrame(graphics);
        inPaint = false;
    }

    /**
     * Loads the two startup images from "/init", entries 0 and 2, or 1 and 3 when carVariant is
     * above 0, into pixel buffers sized to the main image. It then loads the character index and
     * both fonts from "/font", allocates the save and menu tables, reads the version property and
     * loads the saved record and the track.
     */
    public static void loadResources2() {
        ScrollLayer.initCrcTable();
        introOffset = 0;
        loadArchive("/init", true);
        int langOffset = carVariant > 0 ? 1 : 0;
        final int LANG_INIT_PRM = 0;
        final int LANG_INIT_MSK = 2;
        byte[] firstBytes = readArchiveEntry(LANG_INIT_PRM + langOffset, false);
        Image mainImage = Image.createImage(firstBytes, 0, firstBytes.length);
        byte[] secondBytes = readArchiveEntry(LANG_INIT_MSK + langOffset, false);
        Image maskImage  = Image.createImage(secondBytes, 0, secondBytes.length);
        Object placeholder = null;
        closeArchive();
        mapWidth = mainImage.getWidth();
        mapHeight = mainImage.getHeight();
        colorBuffer = new int[mapWidth * mapHeight];
        paletteIndexBuffer = new int[mapWidth * mapHeight];
        // The map size comes from the main image, so its offset is 0; a smaller mask is centred,
        // so a 100x50 mask in 120x60 starts at 10 + 5 * 120 = 610.
        int offsetX = mapWidth - mainImage.getWidth() >> 1;
        int offsetY = mapHeight - mainImage.getHeight() >> 1;
        ResourceLoader.copyImageRegion(mainImage, paletteIndexBuffer, offsetX + offsetY * mapWidth, mapWidth, 0, 0, mainImage.getWidth(), mainImage.getHeight());
        pixelBuffer = paletteIndexBuffer;
        int maskX = mapWidth - maskImage.getWidth() >> 1;
        int maskY = mapHeight - maskImage.getHeight() >> 1;
        ResourceLoader.copyImageRegion(maskImage, colorBuffer, maskX + maskY * mapWidth, mapWidth, 0, 0, maskImage.getWidth(), maskImage.getHeight());
        paletteMap = new int[mapWidth * mapHeight];
        paletteCount = 0;
        paletteR = new int[256];
        paletteG = new int[256];
        paletteOut = new int[256];
        hideTimer = 0;
        loadArchive("/font", true);
        ScrollLayer.charIndex = readArchiveEntry(6, false);
        fontA = new ScrollLayer();
        final int LANG_INIT_PRM1 = 0;
        final int LANG_INIT_PRM2 = 3;
        // fontA uses entry carVariant and fontB entry 3 + carVariant of the font archive.
        fontA.loadData(readArchiveEntry(LANG_INIT_PRM1 + carVariant, false), 0);
        fontB = new ScrollLayer();
        fontB.loadData(readArchiveEntry(LANG_INIT_PRM2 + carVariant, false), 0);
        closeArchive();
        slotValuesA = new int[2];
        slotValuesB = new int[2];
        slotFlags = new boolean[2];
        carStats = new byte[12][17];
        optionCounts = new byte[17];
        flagBits = new short[17];
        saveData = new byte[7];
        saveData = new byte[7];
        carOwned = new byte[28];
        bestScores = new int[28];
        menuLabelSuffix = new int[10];
        resetSoundIndex();
        appVersion = ((MIDlet) GloftASR3.instance).getAppProperty("MIDlet-Version");
        // A missing or empty version property is replaced with "0.0.0".
        if ((appVersion == null) || (appVersion.length() == 0)) {
            appVersion = "0.0.0";
        }
        resetGameData();
        syncSaveRecord(false);
        layoutMode = 0;
        loadTrack(layoutMode);
        if (layoutMode > 0) {
            BitmapFont.loadCurrentFont();
        }
    }

    /**
     * Picks the ScrollLayer buffer size and band heights for carVariant 0, 1 or any other value;
     * clipHeight is what the two bands leave, 220 - 24 - 18 = 178 for variant 0 on a 220 px
     * screen.
     */
    static void allocateBuffers() {
        if (carVariant == 0) {
            ScrollLayer.pixelBuffer = new int[5120];
            bandHeight = 24;
            bottomBandHeight = 18;
            barHeightAux = 22;
            clipHeight = screenHeight - bandHeight - bottomBandHeight;
        } else if (carVariant == 1) {
            ScrollLayer.pixelBuffer = new int[16384];
            bandHeight = 30;
            bottomBandHeight = 20;
            barHeightAux = 24;
            clipHeight = screenHeight - bandHeight - bottomBandHeight;
        } else {
            ScrollLayer.pixelBuffer = new int[10240];
            bandHeight = 40;
            bottomBandHeight = 26;
            barHeightAux = 36;
            clipHeight = screenHeight - bandHeight - bottomBandHeight;
        }
    }

    // reads the image packed at the start of pixels, then shifts its rows into place at dstOffset with dstStride
    static void copyImageRegion(Image image, int[] pixels, int dstOffset, int dstStride, int srcX, int srcY, int width, int height) {
        // getRGB writes the rows packed at stride width from index 0; rows then move from last to
        // first, because each destination lies after its source and a forward copy would overwrite
        // rows not yet read.
        image.getRGB(pixels, 0, width, srcX, srcY, width, height);
        int gap = dstStride - width;
        // For row r, pos ends as gap * r + dstOffset, so the row lands at r * dstStride +
        // dstOffset: width 100, stride 120, offset 610 puts row 49 at 6490.
        int pos = gap * height + dstOffset;
        // A zero total shift means the packed rows already sit in place.
        if (pos == 0) {
            return;
        }
        for (int row = height - 1; row >= 0; row--) {
            pos -= gap;
            int srcRow = row * width;
            for (int col = 0; col < width; col++) {
                pixels[srcRow + pos + col] = pixels[srcRow + col];
                // The source pixel is cleared after copying, so cells outside the placed image end
                // up 0.
                pixels[srcRow + col] = 0;
            }
        }
    }
}
