/*
 * Runs the results and unlock screens that follow a race, along with their effects. onStageEvent
 * turns numbered race events into calls to addReward. queueSound and drawSoundQueue keep two
 * rising popup slots. checkQualification compares the level before and after this race's earnings
 * (stats[17]) and records what became available. setupLevel, updateGame2 and paintGame then show a
 * two-strip screen: first a tally that reveals one row per second, then the unlock summary, with
 * falling particles drawn over both. All state is static and shared, and timers count in units
 * where 4096 is one second, as the tally's elapsedSec shows.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

public final class ResourceLoader extends Canvas implements Runnable, Offsets, PlayerListener {

    /**
     * Dispatches a numbered event to a reward or a state change. Codes with no case do nothing.
     * Every case except 21 and 25 calls addReward, and the first argument of some of those calls
     * depends on sideAppearances or on the racers' playerSide.
     */
    static void onStageEvent(int i) {
        switch (i) {
            case 21:
                if (pauseTimer > 0) {
                    pauseTimer = 0;
                }
                break;

            case 22:
                addReward(false, 8, 0, 0, 14, -1, true);
                break;

            case 23:
                addReward(false, 11, 0, 0, 14, -1, true);
                break;

            case 24:
                // The speed bonus applies only when sideAppearances is not 1 or 3 and displaySpeed
                // is above 50.
                if (sideAppearances != 1 && sideAppearances != 3 && firstRacer.displaySpeed > 50) {
                    int i1;
                    // i1 is a fixed-point fraction from 0 to 4096 that is used as the blend weight
                    // for TrigMath.lerpFixed. Speeds from 300 upward are clamped to 4096. For
                    // example, a speed of 175 gives ((175-50)<<12)/250 = 2048, which is halfway.
                    if (firstRacer.displaySpeed >= 300) {
                        i1 = 4096;
                    } else {
                        i1 = ((firstRacer.displaySpeed - 50) << 12) / 250;
                    }
                    // bonusAmount is kept in a static field and the same value is also passed to
                    // addReward.
                    bonusAmount = TrigMath.lerpFixed(4, 10, i1);
                    addReward
                            (true,
                                    bonusAmount,
                                    TrigMath.lerpFixed(2, 10, i1),
                                    TrigMath.lerpFixed(512, 1024, i1),
                                    14, -1, false);
                    resetCameraMode();
                }
                break;

            case 3:
                addReward(true, 3, 5, 5000, 3, 4, false);
                break;

            case 5:
                // In the sideAppearances == 2 variant, this event also raises lapScore and lowers
                // ambientColor, clamped at zero.
                if (sideAppearances == 2) {
                    lapScore++;
                    ambientColor--;
                    if (ambientColor < 0) {
                        ambientColor = 0;
                    }
                    addReward
                            (false, 8, 15,
                                    1000000, 1, 2, true);
                    break;
                }
                if (sideAppearances == 3) {
                    // When sideAppearances is 3, the reward's first argument is false if either
                    // racer has playerSide 0, and skyScroll is set. Otherwise it is true.
                    if (firstRacer.playerSide == 0 || secondRacer.playerSide == 0) {
                        skyScroll = true;
                        addReward
                                (false, 8, 15,
                                        1000000, 1, 2, true);
                        break;
                    } else {
                        addReward(true, 8, 15, 1000000, 1, 2, true);
                        break;
                    }
                } else {
                    addReward(false, 8, 15, 1000000, 1, 2, true);
                    break;
                }

            case 25:
                {
                    int i2;
                    // Takes a quarter of prizeMoney when activeSpriteIndex is 1 and half
                    // otherwise, using a right shift that rounds down. For example, 1000 loses 250
                    // or 500. stats[15] drops by the same amount and stats[16] counts how many
                    // times this happened.
                    if (activeSpriteIndex == 1) {
                        i2 = prizeMoney >> 2;
                    } else {
                        i2 = prizeMoney >> 1;
                    }
                    prizeMoney -= i2;
                    stats[15] -= i2;
                    stats[16]++;
                }
                break;

            case 6:
                if (sideAppearances == 2) {
                    lapScore++;
                }
                addReward(true, 9, 20, 400000, 1, 2, true);
                break;

            case 4:
                addReward(true, 5, 5, 20000, 3, 4, true);
                break;

            case 19:
                addReward(false, 0, 0, 220000, 14, -1, false);
                queueSound(16, false);
                break;

            case 20:
                addReward(false, 0, 0, 500000, 14, -1, false);
                queueSound(16, false);
                break;

            case 18:
                addReward(false, 3, 2, 5000, 9, 11, true);
                break;

            case 17:
                addReward(false, 3, 3, 15000, 12, 13, false);
                break;

            case 16:
                addReward(false, 1, 2, 1000, 14, -1, false);
                break;

            case 15:
                addReward(false, 3, 3, 8000, 7, 8, false);
                break;

            case 14:
                addReward(false, 2, 2, 3000, 5, 6, false);
                break;

            case 7:
                addReward(true, 3, 15, 120000, 1, 2, true);
                break;
            case 1:
                addReward
                        (firstRacer.playerSide > 0 &&
                                        secondRacer.playerSide > 0,
                                5, 5, 10000, 3, 4, true);
                break;
        }
    }

    /**
     * Empties both popup slots and points the write head back at slot 0.
     */
    static void resetSoundQueue() {
        queueHead = 0;
        for (int i = 0; i < 2; i++) {
            queueIds[i] = 0;
            queueTimers[i] = 0;
            queueFlags[i] = false;
        }

    }

    /**
     * Fills the slot at queueHead with popup group i + 34 for 6144 time units, which is 1.5
     * seconds. If that slot is still counting down, the request is dropped, so at most two popups
     * are visible at once.
     */
    static void queueSound(int i, boolean flag) {
        if (queueTimers[queueHead] > 0) {
            return;
        }
        // The other slot is shortened so that the new entry takes over quickly.
        int j = queueHead - 1 >= 0 ? queueHead - 1 : 1;
        // 3072 is half the lifetime, so an older popup that is still shown jumps to its second
        // half and rises out of the way.
        if (queueTimers[j] > 3072) {
            queueTimers[j] = 3072;
        }
        queueIds[queueHead] = i + 34;
        queueTimers[queueHead] = 6144;
        queueFlags[queueHead] = flag;
        // The head alternates between slots 0 and 1.
        queueHead++;
        if (queueHead == 2) {
            queueHead = 0;
        }
    }

    /**
     * Draws every live popup at (i, j) and advances its timer. Because the timer is reduced here,
     * popups age only while this method is called each frame.
     */
    static void drawSoundQueue(int i, int j) {
        for (int k = 0; k < 2; k++) {
            if (queueTimers[k] > 0) {
                // Entries rise by up to 40 pixels over their lifetime.
                int rise = (6144 - queueTimers[k]) * 40 / 6144;
                // A flagged entry first gets popup group 51 drawn beneath it at the same spot.
                if (queueFlags[k]) {
                    popupSprites.drawGroup(mainGraphics, 51, i, j - rise, 0);
                }
                popupSprites.drawGroup(mainGraphics, queueIds[k], i, j - rise, 0);
                // currentLevel is used here as the time that passed this frame.
                queueTimers[k] -= currentLevel;
            }
        }

    }

    /**
     * Works out which level thresholds the latest earnings crossed and fills stats[19] to
     * stats[22] and the new-item flags for the summary screen. It must run after awardScore,
     * because everything else depends on the updated money.
     */
    static void checkQualification() {
        awardScore();
        currentRow = levelFor(money);
        // eventValue is the level money gave before this race's earnings (stats[17]) were added.
        int eventValue = levelFor(money - stats[17]);
        stats[20] = 0;
        stats[19] = 0;
        stats[21] = 0;
        stats[22] = 0;
        // The new-item flags are cleared so that only items unlocked by this race are marked.
        for (int i = 0; i < newCarFlags.length; i++) {
            newCarFlags[i] = false;
        }

        for (int j = 0; j < newMenuItemFlags.length; j++) {
            newMenuItemFlags[j] = false;
        }

        for (int k = 0; k < newUpgradeFlags.length; k++) {
            newUpgradeFlags[k] = false;
        }

        int prevRow = currentRow;
        int originalMoney = money;
        dropRow = -1;
        // For each of the 7 tracks, checks meetsBaseTrackCost with the earlier money and then with
        // the current money. The method reads the global money and currentRow, so both are
        // rewritten temporarily and restored each time. dropRow ends as the highest track that
        // only the new earnings made affordable, or -1.
        for (int l = 0; l < 7; l++) {
            money -= stats[17];
            currentRow = levelFor(money);
            boolean flag = meetsBaseTrackCost(l);
            money = originalMoney;
            currentRow = prevRow;
            boolean flag1 = meetsBaseTrackCost(l);
            if (!flag && flag1) {
                dropRow = l;
            }
        }

        money = originalMoney;
        currentRow = prevRow;
        // Walks each level crossed, from eventValue+1 to currentRow inclusive. For example, going
        // from level 2 to level 4 checks levels 3 and 4. If the level did not change, the loop
        // does not run and all counts stay zero.
        for (int i1 = eventValue + 1; i1 <= currentRow; i1++) {
            for (int j1 = 0; j1 < entryTable.length; j1++) {
                if (entryTable[j1][6] == i1) {
                    stats[20]++;
                }
            }

            for (int k1 = 0; k1 < carData.length; k1++) {
                for (int l1 = 0; l1 < carData[k1].length; l1++) {
                    if (carData[k1][l1][7] == i1) {
                        stats[19]++;
                        // Column 5 of a car row gives its index into newCarFlags, and column 7
                        // gives the level that unlocks it.
                        newCarFlags[carData[k1][l1][5]] = true;
                    }
                }

            }

            for (int i2 = 0; i2 < 3; i2++) {
                if (menuItemTable[i2][3] == i1) {
                    stats[22]++;
                    newMenuItemFlags[i2] = true;
                }
            }

            // Upgrade group 0 is skipped and so are null groups. A group is flagged once, but
            // stats[21] counts every one of its entries that matches.
            for (int j2 = 1; j2 < upgradeData.length; j2++) {
                if (upgradeData[j2] != null) {
                    for (int k2 = 0; k2 < upgradeData[j2].length; k2++) {
                        if (upgradeData[j2][k2][1] == i1) {
                            stats[21]++;
                            newUpgradeFlags[j2] = true;
                        }
                    }

                }
            }

        }

        // At most two summary rows are listed: new cars, and then either new menu items or new
        // upgrades, with menu items taking precedence.
        activeCount = 0;
        if (stats[19] > 0) {
            activeIds[activeCount++] = 19;
        }
        if (stats[22] > 0) {
            activeIds[activeCount++] = 22;
        } else if (stats[21] > 0) {
            activeIds[activeCount++] = 21;
        }
        // The unlock results are saved straight away.
        syncSaveRecord(true);
    }

    /**
     * Prepares the unlock summary screen. It sets up the cell layout, starts the particle band
     * below the header for 22528 units (5.5 seconds), resets the tally timers, and chooses which
     * menu will follow (polygonMode).
     */
    static void setupLevel() {
        // One summary row holds a text line plus a 35-group cell, with two line spacings of
        // padding.
        rowHeight = iconSprites.getFrameHeight(35) + font.getFirstFrameHeight() + 2 * font.getLineSpacing();
        contentTop = iconSprites.getScaledHeight(0);
        int k = screenHeight - titleHeight - contentTop;
        initParticles(contentTop, k, 22528);
        cellWidth = iconSprites.getFrameWidth(35);
        cellHeight = iconSprites.getFrameHeight(35);
        cellGap = 5;
        currentStrip = 0;
        elapsedTime3 = 0L;
        elapsedSec = 0;
        lastSec = -1;
        scrollDirection = 1;
        selectedIndex = -1;
        boolean flag = true;
        boolean flag1 = true;
        // flag is true when no entry of carOwned is zero. flag1 is true when every entry is
        // exactly 1. An empty carOwned leaves both true.
        for (int i = 0; i < carOwned.length; i++) {
            flag = flag && carOwned[i] != 0;
            flag1 = flag1 && carOwned[i] == 1;
        }

        // flag2 also requires currentRow to be at the last index of carPrices, which is 30.
        boolean flag2 = flag1 && currentRow >= carPrices.length - 1;
        if (altTrackFlag) {
            polygonMode = 7;
        } else {
            polygonMode = 12;
        }
        // musicVolume doubles as a bit mask here. Bit 2 makes mode 32 appear once, and setting
        // both bits also stops mode 31 from appearing afterwards. Bit 1 makes mode 31 appear once.
        // If flag2 holds but bit 2 is already set, the mode-31 branch is not tried.
        if (flag2) {
            if ((musicVolume & 2) == 0) {
                polygonMode = 32;
                musicVolume |= 3;
            }
        } else if (flag && (musicVolume & 1) == 0) {
            polygonMode = 31;
            musicVolume |= 1;
        }
    }

    /**
     * Advances the summary screen once per frame. Strip 0 reveals one tally row per second and
     * plays a count-up. A key matching mask 0xC020 (or the timeout) switches to strip 1. In strip
     * 1, such a key leaves for the menu chosen in setupLevel.
     */
    public static void updateGame2() {
        updateParticles(currentLevel);
        if (currentStrip == 0) {
            elapsedTime3 += currentLevel;
            elapsedSec = (int) elapsedTime3 / 4096;
            // Strip 0 ends when a masked key is pressed or two seconds after the last row appears.
            if ((keyState & 0xC020) != 0 || elapsedSec >= menuRows.length + 2) {
                if ((keyState & 0xC020) != 0 && !isSoundPlaying()) {
                    playMidi(10, 1);
                }
                // clearFlag makes paintGame rebuild the static buffer for the new strip.
                clearFlag = true;
                currentStrip = 1;
                elapsedTime3 = 0L;
                elapsedSec = 0;
                lastSec = -1;
            }
            // Each newly revealed row starts a 2048-unit, half-second count-up.
            if (elapsedSec != lastSec && elapsedSec < menuRows.length) {
                frameTimer = 2048;
                lastSec = elapsedSec;
            }
            frameTimer -= currentLevel;
            if (frameTimer < 0) {
                frameTimer = 0;
            }
        } else if (currentStrip == 1 && (keyState & 0xC020) != 0) {
            openMenu(polygonMode, 0);
            // Only modes 12, 31 and 32 change music and start a next stage here. Mode 7 just opens
            // its menu.
            if (polygonMode == 12) {
                closePlayer();
                playMidi(0, 1);
                initSelect();
            } else if (polygonMode == 31 || polygonMode == 32) {
                closePlayer();
                playMidi(10, 1);
                startFinale();
            }
        }
    }

    /**
     * Draws the summary. Static content is rebuilt into bufferGraphics only when clearFlag is set.
     * The background, overlay, the revealed tally rows or row gauges, and the particles are drawn
     * onto mainGraphics every frame.
     */
    public static void paintGame() {
        contentTop = iconSprites.getScaledHeight(0);
        contentBottom = screenHeight - titleHeight - contentTop;
        if (clearFlag) {
            clearFlag = false;
            if (currentStrip == 0) {
                drawTitleCard(bufferGraphics, 115);
                // Clipping the toggle menu to the content band keeps it off the header and footer,
                // and the full clip is restored right after.
                bufferGraphics.setClip(0, contentTop, screenWidth, contentBottom - contentTop);
                drawToggleMenu(bufferGraphics, contentTop, true, true);
                bufferGraphics.setClip(0, 0, screenWidth, screenHeight);
            } else {
                drawTitleCard(bufferGraphics, 115);
                bufferGraphics.setClip(0, contentTop, screenWidth, contentBottom - contentTop);
                drawToggleMenu(bufferGraphics, contentTop, true, true);
                bufferGraphics.setClip(0, 0, screenWidth, screenHeight);
                int i2;
                // With nothing unlocked, message 131 is centred lower down. Otherwise message 126
                // sits at the top so that the rows fit. Either way, the earnings line is placed
                // relative to the chosen position.
                if (stats[19] <= 0 && stats[21] <= 0 && stats[22] <= 0) {
                    font.setPalette(0);
                    font.drawOption(bufferGraphics, 131, screenWidth >> 1, contentTop + scaleY(65), 17, 0xffffff, layoutMode == 0);
                    i2 = contentBottom + scaleY(-45);
                } else {
                    font.setPalette(0);
                    font.drawOption(bufferGraphics, 126, screenWidth >> 1, contentTop + scaleY(4), 17, 0xffffff, layoutMode == 0);
                    i2 = contentBottom + scaleY(-15);
                }
                font.setPalette(0);
                font.drawOption(bufferGraphics, 125, screenWidth >> 1, i2, 24, 0xffffff, layoutMode == 0);
                int j2 = stats[17];
                font.setPalette(1);
                font.drawStringOption(bufferGraphics, j2 + getText(80), screenWidth >> 1, i2, 20, 0xffffff, true);
                for (int k2 = 0; k2 < activeCount; k2++) {
                    int l2 = activeIds[k2];
                    int i3 = contentTop + scaleY(18) + k2 * rowHeight;
                    // Text ids 127, 129 and 130 label rows 19, 21 and 22.
                    font.drawText(127 + (l2 - 19));
                    // The width is read from ScrollLayer.maxLineWidth right after each measuring
                    // call, so the label width has to be saved before measureText replaces it with
                    // the width of the number.
                    int labelWidth = ScrollLayer.maxLineWidth + font.getSpaceAdvance();
                    try {
                        font.measureText(("" + stats[l2]).getBytes("UTF-8"));
                    } catch (Exception ignored) {
                    }
                    // The row (icon, number, space, label) is centred. rowX keeps its left edge so
                    // that strip 1 can draw the gauge there every frame without measuring again.
                    int totalWidth = labelWidth + (ScrollLayer.maxLineWidth + symbolSprites.getFrameWidth(4));
                    int i4 = (screenWidth - totalWidth) / 2;
                    rowX[k2] = i4 + 2;
                    int j4 = i4 + symbolSprites.getFrameWidth(4);
                    font.setPalette(0);
                    font.drawStringOption(bufferGraphics, "" + stats[l2], j4, i3, 20, 0xffffff, layoutMode == 0);
                    // Here maxLineWidth holds the number's width, so the label starts just after
                    // the number.
                    font.drawOption(bufferGraphics, 127 + (l2 - 19), j4 + ScrollLayer.maxLineWidth + font.getSpaceAdvance(), i3, 20, 0xffffff, layoutMode == 0);
                    int k4 = font.getLineSpacing();
                    if (fontStyle == 0) {
                        k4 = 2;
                    }
                    int l4 = i3 + (font.getFirstFrameHeight() + k4);
                    switch (l2) {
                        default:
                            break;

                        case 19:
                            // Centres the new-car cells. The total is n*(cellWidth+cellGap) -
                            // cellGap. For example, two 30-pixel cells with a gap of 5 need 65
                            // pixels, starting at (240-65)/2 = 87 on a 240-pixel screen.
                            int i5 = 0;
                            for (int j5 = 0; j5 < newCarFlags.length; j5++) {
                                if (newCarFlags[j5]) {
                                    i5 += cellWidth + cellGap;
                                }
                            }

                            i5 -= cellGap;
                            int k5 = (screenWidth - i5) / 2;
                            for (int l5 = 0; l5 < newCarFlags.length; l5++) {
                                if (newCarFlags[l5]) {
                                    // Column 2 of carSpriteIds is the car picture, and group 35 is
                                    // drawn over it as the cell frame.
                                    iconSprites.drawGroup(bufferGraphics, carSpriteIds[l5][2], k5, l4, 0);
                                    iconSprites.drawGroup(bufferGraphics, 35, k5, l4, 0);
                                    k5 += cellWidth + cellGap;
                                }
                            }

                            break;

                        case 22:
                            i5 = 0;
                            for (int i6 = 0; i6 < newMenuItemFlags.length; i6++) {
                                if (newMenuItemFlags[i6]) {
                                    i5 += cellWidth + cellGap;
                                }
                            }

                            i5 -= cellGap;
                            int j6 = (screenWidth - i5) / 2;
                            for (int k6 = 0; k6 < newMenuItemFlags.length; k6++) {
                                if (newMenuItemFlags[k6]) {
                                    // Each preview is clipped to the cell's inner area, inset by 2
                                    // pixels, on a black fill. The clip is then restored before
                                    // the frame is drawn.
                                    bufferGraphics.setClip(j6 + 2, l4 + 2, cellWidth - 4, cellHeight - 4);
                                    bufferGraphics.setColor(0);
                                    bufferGraphics.fillRect(j6 + 2, l4 + 2, cellWidth - 4, cellHeight - 4);
                                    previewSprites[k6].drawPart(bufferGraphics, 0, 0, j6 - 8, l4 - 3, 0);
                                    previewSprites[k6].drawPart(bufferGraphics, 0, 1, j6 - 8, l4 - 3, 0);
                                    bufferGraphics.setClip(0, 0, screenWidth, screenHeight);
                                    iconSprites.drawGroup(bufferGraphics, 35, j6, l4, 0);
                                    j6 += cellWidth + cellGap;
                                }
                            }

                            break;

                        case 21:
                            // Shrinks the gap between icons until the row fits the screen.
                            int gap = 12;
                            int rowWidth;
                            do {
                                gap -= 2;
                                int l6 = 0;
                                for (int i7 = 0; i7 < newUpgradeFlags.length; i7++) {
                                    if (newUpgradeFlags[i7]) {
                                        l6 += upgradeSprites.getFrameWidth(9 + i7) + gap;
                                    }
                                }
                                rowWidth = l6 - gap;
                            } while (rowWidth >= screenWidth - 2 * gap && gap > 0);
                            int j7 = (screenWidth - rowWidth) / 2;
                            // A row that is wider than the screen is left-aligned at x = 2 instead
                            // of being centred off-screen.
                            if (j7 <= 2) {
                                j7 = 2;
                            }
                            int k7 = 0;
                            if (fontStyle == 0) {
                                k7 = 10;
                            }
                            int i8 = j7 - upgradeSprites.getPartDx(9, 1);
                            int j8 = l4 - upgradeSprites.getPartDy(9, 0);
                            int k8 = i8 + k7 / 2;
                            // Upgrade icons are drawn only if there is room for the icon and two
                            // text lines above the HUD frame.
                            if (j8 + upgradeSprites.getFrameHeight(9) / 2 + 2 * font.getFirstFrameHeight() + 2 * (fontStyle == 0 ? 2 : font.getLineSpacing()) < screenHeight - hudSprites.getFrameHeight(1)) {
                                for (int l7 = 0; l7 < newUpgradeFlags.length; l7++) {
                                    if (newUpgradeFlags[l7]) {
                                        // In this mode an icon that would cross the right edge is
                                        // not drawn. In the other branch the row stops after the
                                        // icon that passes screenWidth - k7, so that icon is still
                                        // drawn.
                                        if (cheatFlagA == 1 && fontStyle == 1) {
                                            int i9 = upgradeSprites.getFrameWidth(9 + l7);
                                            if (k8 + i9 >= screenWidth) {
                                                break;
                                            }
                                            upgradeSprites.drawGroup(bufferGraphics, 9 + l7, k8, j8, 0);
                                            k8 += i9 + gap;
                                        } else {
                                            upgradeSprites.drawGroup(bufferGraphics, 9 + l7, k8, j8, 0);
                                            k8 += upgradeSprites.getFrameWidth(9 + l7) + gap;
                                            if (k8 >= screenWidth - k7) {
                                                break;
                                            }
                                        }
                                    }
                                }
                            }
                            break;
                    }
                }
            }
        }
        drawBackground();
        drawMenuOverlay();
        int j = 0;
        if (currentStrip == 0) {
            // Rows are shown up to the current second. j counts the rows actually drawn, so the
            // row skipped when sideAppearances is 3 leaves no gap.
            for (int j1 = 0; j1 <= elapsedSec && j1 < menuRows.length; j1++) {
                if (sideAppearances == 3 && menuRows[j1][0] == 123) {
                    continue;
                }
                font.setPalette(0);
                font.drawOption(mainGraphics, menuRows[j1][0], 10, 21 + j * scaleY(17), 20, 0xffffff, layoutMode == 0);
                // menuRows column 1 names a stats entry shown as an extra count after text 84. -1
                // hides it.
                if (menuRows[j1][1] > 0) {
                    int l1 = 10 + ScrollLayer.maxLineWidth + (font.getSpaceAdvance() >> 1);
                    if (layoutMode != 0) {
                        l1 = 50;
                    }
                    font.setPalette(1);
                    font.drawOption(mainGraphics, 84, l1, 21 + j * scaleY(17), 20, 0xffffff, layoutMode == 0);
                    if (layoutMode == 0) {
                        l1 += ScrollLayer.maxLineWidth;
                    } else {
                        l1 += 15;
                    }
                    font.drawStringOption(mainGraphics, "" + stats[menuRows[j1][1]], l1, 21 + j * scaleY(17), 20, 0xffffff, layoutMode == 0);
                }
                // The newest row counts up while its timer runs.
                int i2 = j1 != elapsedSec ? stats[menuRows[j1][2]] : frameTimer <= 0 ? stats[menuRows[j1][2]] : (2048 - frameTimer) * stats[menuRows[j1][2]] / 2048;
                font.setPalette(1);
                if (layoutMode == 0) {
                    // labelX is set only for layout modes 0 and 1. Any other mode reuses the last
                    // value.
                    labelX = screenWidth - 10;
                } else if (layoutMode == 1) {
                    labelX = (screenWidth - 10) - 35;
                }
                font.drawStringOption(mainGraphics, i2 + getText(80), labelX, 21 + j * scaleY(17), 24, 0xffffff, true);
                j++;
            }

        } else if (currentStrip == 1) {
            for (int k1 = 0; k1 < activeCount; k1++) {
                int l3 = contentTop + scaleY(18) + k1 * rowHeight;
                int j5 = rowX[k1];
                drawLeftGauge(j5, l3);
            }
        }
        drawParticles(mainGraphics);
    }

    /**
     * Sets the vertical band (top i, bottom j) and how long new particles may spawn (k). Every
     * particle is parked at the bottom edge, which marks it inactive.
     */
    static void initParticles(int i, int j, int k) {
        spawnIndex = 0;
        spawnTimer = 0;
        effectTimer = k;
        effectTop = i;
        effectBottom = j;
        // effectSlope is the fall speed in pixels per time unit, in fixed point. 0x5000 is five
        // seconds, so a particle drifts the full band height in five seconds on top of its swing.
        effectSlope = ((effectBottom - effectTop) << 12) / 0x5000;
        for (int l = 0; l < 26; l++) {
            particleY[l] = effectBottom;
        }

    }

    /**
     * Spawns at most one particle per 819 units (about 0.2 s) while effectTimer lasts, reusing
     * slots in turn. A slot is reused only once its particle has reached the bottom.
     */
    static void updateParticles(int i) {
        if (effectTimer > 0) {
            spawnTimer -= i;
            effectTimer -= i;
            if (spawnTimer <= 0 && particleY[spawnIndex] >= effectBottom) {
                particleX[spawnIndex] = TrigMath.randomRange(0, screenWidth);
                particleY[spawnIndex] = effectTop;
                particleAge[spawnIndex] = 0;
                spawnTimer = 819;
                spawnIndex = (spawnIndex + 1) % 26;
            }
        }
        for (int j = 0; j < 26; j++) {
            if (particleY[j] < effectBottom) {
                // When a swing finishes, its end offset and fall are folded into the base position
                // and a new swing is chosen. The new swing lasts between 1 and 3 seconds, with a
                // horizontal span made even by clearing the low bit.
                particleAge[j] += i;
                if (particleAge[j] > particleLife[j]) {
                    particleX[j] += particleVx[j];
                    particleY[j] += (effectSlope * particleLife[j]) >> 12;
                    particleLife[j] = TrigMath.randomRange(4096, 12288);
                    particleAge[j] = 0;
                    particleVx[j] = TrigMath.randomRange(screenWidth / 10, screenWidth >> 1);
                    particleVx[j] &= 0xfffffffe;
                    particleVy[j] = TrigMath.randomRange(screenHeight / 15, screenHeight / 7);
                    // Particles in the right half swing left, so the drift heads back toward the
                    // middle.
                    if (particleX[j] > screenWidth >> 1) {
                        particleVx[j] *= -1;
                    }
                }
            }
        }

    }

    /**
     * Draws active particles, clipped to the effect band on mainGraphics.
     */
    static void drawParticles(Graphics graphics) {
        mainGraphics.setClip(0, effectTop, screenWidth, effectBottom - effectTop);
        for (int i = 0; i < 26; i++) {
            if (particleY[i] < effectBottom) {
                // j is the swing progress from 0 to 4096, and k is half of it, which is passed as
                // the angle to TrigMath.
                int j = (particleAge[i] << 12) / particleLife[i];
                int k = j * 2048;
                k >>= 12;
                // The x position eases by ((4096 - cos(k))/2)*vx in fixed point. The y position
                // adds sin(k)*|vy| plus the steady fall effectSlope*age.
                int l = particleX[i] + (((4096 - TrigMath.cos(k)) >> 1) * particleVx[i] >> 12);
                int i1 = particleY[i] + (TrigMath.sin(k) * (particleVy[i] >= 0 ? particleVy[i] : -particleVy[i]) >> 12) + ((effectSlope * particleAge[i]) >> 12);
                int j1 = particleAge[i];
                // The value passed with the life runs up with age for particles moving left and
                // down for particles moving right.
                if (particleVx[i] > 0) {
                    j1 = particleLife[i] - particleAge[i];
                }
                drawLabelFitted(particleSprite, 0, l, i1, 0, j1, particleLife[i]);
            }
        }

    }

    /**
     * An entry is new when it is available and bit i of seenEntryMask is clear. Both sides are
     * always evaluated because of the non-short-circuit &.
     */
    static boolean isNewEntry(int i) {
        return isEntryAvailable(i) & (seenEntryMask >> i & 1) == 0;
    }

    // Returns the first entry from 3 to 11 that is available and not yet shown, or -1.
    static int findNewEntry() {
        int found = -1;
        for (int i = 3; i < 12; i++) {
            if (isNewEntry(i)) {
                found = i;
                break;
            }
        }
        return found;
    }

    /**
     * Shows the first new entry, marks it seen, lays out a view below its header, and loads its
     * model and detail actors.
     */
    static void showNewEntry() {
        entryIndex = findNewEntry();
        seenEntryMask |= 1 << entryIndex;
        contentTop = iconSprites.getScaledHeight(0);
        contentBottom = screenHeight - titleHeight - contentTop;
        smallFont.setSpacing(2 * smallFont.getLineSpacing());
        viewWidth = screenWidth;
        viewX = 0;
        // The view starts below the header sprite plus two small-font lines and four spacings, and
        // fills the content band down to contentBottom.
        viewY = contentTop + 2 * smallFont.getFirstFrameHeight() + 4 * smallFont.getLineSpacing() + headerSprites.getFrameHeight(entryTable[entryIndex][0]);
        viewHeight = contentBottom - viewY;
        resizeView(viewWidth, viewHeight);
        // slideOffset starts at -440 and selection is reset, so the entry begins off its resting
        // position.
        slideOffset = -440;
        selectedIndex = -1;
        scrollDirection = 1;
        entryDistance = entryTable[entryIndex][3] == 1 ? 710 : 900;
        referenceActor = entryTable[entryIndex][3] == 1 ? altReference : defaultReference;
        // The size ratios compare the entry's actor type with the chosen reference actor's type,
        // for width and height separately.
        widthRatio = (float) Actor.typeWidths[entryModels[entryIndex].type] / Actor.typeWidths[referenceActor.type];
        heightRatio = (float) Actor.typeHeights[entryModels[entryIndex].type] / Actor.typeHeights[referenceActor.type];
        if (!Settings.paletteEffects && !Settings.extraEffects) {
            loadEntryModel(entryIndex, 0, false);
            loadEntryDetail(entryIndex, 0, false);
        } else {
            loadEntryModel(entryIndex, 0, true);
            loadEntryDetail(entryIndex, 0, true);
        }
        paletteFade = 0;
        if (Settings.paletteEffects) {
            // Each sprite gets a writable copy of its active palette; the original is kept.
            ScrollLayer modelSprite = entryModels[entryIndex].instance.sprite;
            SpriteInstance modelInstance = entryModels[entryIndex].instance;
            // Work palettes replace the live palette slot and the originals are kept in fields, so
            // paletteFade can blend into the work copies. Palette 0 of each sprite is kept as a
            // base.
            originalPalette = modelSprite.palettes[modelInstance.paletteIndex];
            workPalette = new int[originalPalette.length];
            modelSprite.palettes[modelInstance.paletteIndex] = workPalette;
            basePalette = modelSprite.palettes[0];
            ScrollLayer detailSprite = entryDetailModels[entryIndex].instance.sprite;
            SpriteInstance detailInstance = entryDetailModels[entryIndex].instance;
            detailOriginalPalette = detailSprite.palettes[detailInstance.paletteIndex];
            detailWorkPalette = new int[detailOriginalPalette.length];
            detailSprite.palettes[detailInstance.paletteIndex] = detailWorkPalette;
            detailBasePalette = detailSprite.palettes[0];
        }
    }

    /**
     * cheatFlagA == 1 with fontStyle 1 selects the fit-before-draw rule for the upgrade icon row.
     */
    static int cheatFlagA = -1;
    static boolean stateFlag = false;
    static boolean optionFlag = false;
    static int stateValue;
    /**
     * Columns 0 to 3 are sprite group ids for each of the five cars. Column 2 is the picture used
     * in the unlock cells.
     */
    static final int[][] carSpriteIds = {{61, 61, 30, 103}, {62, 62, 34, 106}, {63, 63, 31, 104}, {64, 64, 32, 105},
            {65, 65, 33, 107}};
    /**
     * The last index (30) is the level setupLevel treats as the top.
     */
    static final int[] carPrices = {0, 8000, 20000, 40000, 60000, 80000, 100000, 120000, 140000, 160000, 180000, 200000,
            220000, 240000, 260000, 280000, 300000, 350000, 400000, 450000, 500000, 550000, 600000, 650000, 700000,
            750000, 800000, 850000, 900000, 950000, 1000000};
    /**
     * Column 3 is the level that unlocks each of the three menu items.
     */
    static final int[][] menuItemTable = {{12, 87, 90, 1}, {10, 88, 91, 10}, {11, 89, 92, 17}};
    static byte[] dataBytes;
    static final int[] paletteColors = {16185000, 10656903, 9073002, 13355911, 12171705, 12691600, 10330267};
    static final int[] pairTable = {6, 50, 6, 20, 6, 50, 6, 50, 6, 50, 6, 50, 6, 50};
    static final int[] slotIds = {103, 27, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
    static final int[] frameIds = {30, 31, 34, 35, 36, 38};
    static int currentStrip;
    static int polygonMode;
    /**
     * Selects the event variants in onStageEvent and the skipped tally row in paintGame.
     */
    static int sideAppearances;
    static int ambientColor;
    static boolean skyScroll;
    static int prizeMoney;
    static int lapScore;
    static Graphics mainGraphics = null;
    static Racer firstRacer;
    static Racer secondRacer;
    static Actor defaultReference;
    static Actor altReference;
    static Actor referenceActor;
    static float widthRatio;
    static float heightRatio;
    static int selectState;
    static Graphics bufferGraphics;
    static long elapsedTime3;
    static ScrollLayer font;
    static ScrollLayer smallFont;
    static ScrollLayer hudSprites;
    static ScrollLayer upgradeSprites;
    static ScrollLayer iconSprites;
    static ScrollLayer symbolSprites;
    static ScrollLayer headerSprites;
    static ScrollLayer menuSprites;
    static ScrollLayer carSprites;
    static ScrollLayer popupSprites;
    static ScrollLayer effectSprites;
    static ScrollLayer backgroundSprites;
    static ScrollLayer overlaySprites;
    static Image cachedImage;
    static Image overlayImage;
    static int scrollDirection;
    static int selectedIndex;
    static int cameraState;
    static int contentBottom;
    static ScrollLayer[] previewSprites = new ScrollLayer[3];
    static ScrollLayer particleSprite;
    static int finaleState;
    /**
     * Added to or subtracted from every timer in these methods each frame, so it acts as the
     * frame's elapsed time.
     */
    static int currentLevel;
    static int layoutMode = -1;
    static boolean clearFlag;
    static int screenWidth;
    static int screenHeight;
    static int fontStyle;
    static int titleHeight;
    static int money;
    static int viewX;
    static int viewHeight;
    static int viewY;
    static int viewWidth;
    static byte[] carOwned;
    static boolean altTrackFlag;
    /**
     * Level from levelFor(money), also used as the top of the crossed-level range in
     * checkQualification.
     */
    static int currentRow;
    static int dropRow;
    /**
     * Besides its name, bits 1 and 2 record which special end screens have been shown.
     */
    static int musicVolume;
    static int pauseTimer;
    static int keyState;
    static Actor[] entryModels;
    static Actor[] entryDetailModels;
    static int slideOffset;
    static int entryDistance;
    static int entryIndex;
    /**
     * Bit i marks entry i as shown. Entries 3 to 11 fit within the 16 bits.
     */
    static short seenEntryMask;
    static int contentTop;
    static short[][][] upgradeData;
    /**
     * Indices 15 to 22 are written here. 17 is the race earnings, and 19, 21 and 22 are the unlock
     * counts that also serve as summary row ids.
     */
    static int[] stats = new int[23];
    /**
     * Each row holds a text id, a stats index for an optional extra count (-1 for none), and the
     * stats index for the counted value.
     */
    static final int[][] menuRows = {{116, -1, 0}, {117, 2, 1}, {118, 4, 3}, {119, 6, 5}, {120, 8, 7}, {121, 11, 9},
            {122, 13, 12}, {123, 16, 15}, {124, -1, 14}};
    static int queueHead;
    static int[] queueIds;
    /**
     * Remaining popup life per slot, starting at 6144. Zero means the slot is free.
     */
    static int[] queueTimers;
    static boolean[] queueFlags;
    static int elapsedSec = 0;
    static int lastSec = -1;
    static int frameTimer = 0;
    static int activeCount = 0;
    /**
     * Holds up to three summary row ids. checkQualification fills at most two of them.
     */
    static int activeIds[] = new int[3];
    static int labelX;
    static boolean[] newCarFlags = new boolean[5];
    /**
     * Flag i maps to upgradeSprites group 9 + i.
     */
    static boolean[] newUpgradeFlags = new boolean[17];
    static boolean[] newMenuItemFlags = new boolean[3];
    static int rowHeight;
    static int rowX[] = new int[3];
    static int spawnTimer = 0;
    static int spawnIndex = 0;
    static int effectTimer;
    static int particleX[];
    /**
     * A value at or below effectBottom marks a particle as inactive.
     */
    static int particleY[];
    static int particleVx[];
    static int particleVy[];
    static int particleAge[];
    static int particleLife[];
    static int effectTop;
    static int effectBottom;
    /**
     * Fixed-point fall speed from initParticles, applied both at swing ends and while drawing.
     */
    static int effectSlope;
    static int paletteFade;
    static int[] workPalette;
    static int[] detailWorkPalette;
    static int[] originalPalette;
    static int[] detailOriginalPalette;
    static int[] basePalette;
    static int[] detailBasePalette;
    static int bonusAmount;
    static int activeSpriteIndex;
    static int cellWidth;
    static int cellHeight;
    static int cellGap;

}
