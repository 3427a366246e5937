/**
 * Game screen for the 9x9 board. It handles cursor moves, digit entry, hints, a hidden six-digit
 * code entry, and the timed board animations. exitAction == 0 means normal input. Any other value is a
 * pending exit action that reset() carries out.
 */
public final class SudokuScreen extends Screen
{
    /**
     * Captured once from the shared game's board when the screen is constructed. Every handler
     * reads and writes cursor, phase, rating and cells through this reference.
     */
    public Board board = SudokuGame.context.game.board;
    /**
     * Pending exit action. 1 starts the game after the intro, 2 scores a solved board after the
     * delay, 3 plays the solved animation, 4 ends the mistake display and 5 applies a hint.
     * reset() dispatches on it, and tick() drives 1 and 3.
     */
    public int exitAction;
    /**
     * Digits of the hidden code typed so far, each one the key minus 7. codeIndex is the next
     * slot, and reaching 6 ends the entry.
     */
    public int codeDigits[] = new int[6];
    public int codeIndex;
    /**
     * Becomes true once key 7 has been held in phase 2 until idleTicks passes 3000. While it is
     * true, every released key feeds the code instead of the board.
     */
    public boolean enteringCode;
    /**
     * timerArmed is set by pressing key 7 in phase 2 and cleared by releasing it. idleTicks sums
     * tick deltas only while it is armed.
     */
    public boolean timerArmed;
    public int idleTicks;
    /**
     * Set when the hint sprites are launched. The next tick with an exit action pending clears it
     * and unpauses hintClock, so the hint clock starts counting from that tick.
     */
    public boolean animating;
    public boolean running;
    /**
     * Remaining wait before a solved board finishes. tick() counts it down, and enter() checks it
     * to restore exitAction 2.
     */
    public int delayMs;
    public int reserved;

    public Text digitsText;
    public Text marksText;
    public Text checkText;
    public Text menuText;

    public ItemList mistakeClock;
    public ItemList hintClock;

    public FrameSprite screenPanel;
    public HighlightSprite cursorSprite;
    /**
     * Subtracted from a cell view's position to place the cursor sprite and the hint sprites.
     * enter() sets both offsets to 2.
     */
    public int offsetX;
    public int offsetY;
    /**
     * Code entry and the hint animation switch from track 0 to this track. Finishing code entry,
     * or entering the screen with a nonzero value, switches back.
     */
    public int trackId;

    public TextWidget titleLabel;
    public TextWidget modeLabel;
    public Container menu;
    public Layout dialog;
    public ByteRecord splash;
    public ByteRecord options;
    public Grid model;

    /**
     * Runs the exit action chosen by exitAction, releases the mistake and hint clocks, then drops
     * every resource that restoreState() loaded.
     */
    public final void reset() {
        // With exitAction == 0 no exit action runs and handled keeps its value.
        if (this.exitAction != 0) {
            // Each case hands the pending action to SudokuGame before the clocks and resources
            // below are dropped, so it runs while the grid and labels are still loaded.
            switch (this.exitAction)
            {
                case 1:
                    SudokuGame.startAfterIntro(this);
                    break;

                case 2:
                    // Only a completely filled board is scored here. A board in state 2 that is
                    // not full is not scored.
                    if (SudokuGame.isFullBoard(this.board.cells))
                        SudokuGame.applyScore(this);
                    break;

                case 3:
                    SudokuGame.applyScore(this);
                    break;

                case 4:
                    SudokuGame.endMistake(this);
                    break;

                case 5:
                    SudokuGame.applyHint(this);
                    break;
            }
            handled = true;
        }
        // Both clocks were added to the game ticker in enter(), and this undoes that. The null
        // checks cover a reset that runs without a prior restoreState().
        if (mistakeClock != null)
            SudokuGame.removeItem(mistakeClock, SudokuGame.context.game.ticker);
        if (hintClock != null)
            SudokuGame.removeItem(hintClock, SudokuGame.context.game.ticker);
        SudokuGame game = SudokuGame.context.game;
        Grid grid = model;
        // A non-null highlight means restoreState() filled the grid. All its fonts and looks are
        // then dropped together with the 81 cell and note references.
        if (grid.highlight != null) {
            grid.highlight = null;
            grid.enteredFont = null;
            grid.markFont = null;
            grid.givenFont = null;
            grid.litLook = null;
            grid.conflictLook = null;
            grid.givenLook = null;
            grid.cursorFont = null;
            grid.conflictFont = null;
            for (int i = 0; i < 81; i++) {
                grid.cellViews[i] = null;
                grid.noteGroups[i] = null;
            }
            grid.puzzle = null;
        }
        // The base reset runs after the grid is cleared and before the panels are released.
        super.reset();
        // Releases panels 31 and 32, which restoreState() and enter() load.
        SudokuGame.releaseSlot((byte)32, game);
        SudokuGame.releaseSlot((byte)31, game);
        // Same index restoreState() and enter() compute from theme. theme must not change
        // while the screen is up, or a different entry would be released.
        SudokuGame.releaseSlot((byte)(14 + SudokuGame.context.game.theme), game);
        SudokuGame.releaseSlot((byte)10, game);
        // After these are nulled, restoreState() has to run again before the next enter(), because
        // enter() dereferences them without checks.
        digitsText = null;
        menu = null;
        options = null;
        checkText = null;
        dialog = null;
        menuText = null;
        marksText = null;
        hintClock = null;
        screenPanel = null;
        cursorSprite = null;
        titleLabel = null;
        mistakeClock = null;
        modeLabel = null;
        splash = null;
    }

    /**
     * The left soft key's label and the mode line show opposite texts. When the label shows
     * digitsText, the mode line shows marksText, and the reverse.
     */
    public final void buildText() {
        // Only phase 2 swaps the labels. Every other phase just redraws the board.
        if (board.phase == 2) {
            TextWidget label;
            Text text;
            if (board.inputMode == 1) {
                // The screenPanel frame index follows inputMode: frame 1 for inputMode 1, frame 0
                // otherwise.
                SudokuGame.selectFrame(1, screenPanel);
                label = leftLabel;
                text = new Text(digitsText);
            } else {
                SudokuGame.selectFrame(0, screenPanel);
                label = leftLabel;
                text = new Text(marksText);
            }
            SudokuGame.setText(text, label);
            label = modeLabel;
            if (board.inputMode == 0)
                text = digitsText;
            else
                text = marksText;
            SudokuGame.setText(new Text(text), label);
        }
        SudokuGame.showBoard(this);
    }

    /**
     * Keys 25 and 6 always reach the base class. Any other key is handled only while exitAction is 0,
     * so input is ignored while an exit action is pending.
     */
    public final void onAction(int key, boolean released) {
        if (key == 25 || key == 6)
            super.onAction(key, released);
        else if (exitAction == 0) {
            // The base class sees every key first, and the handling below then acts on the same
            // event.
            super.onAction(key, released);
            SudokuGame game = SudokuGame.context.game;
            // Board actions happen on key release. The only press handled is key 7, which arms the
            // code timer at the end of the method.
            if (released) {
                if (enteringCode) {
                    // Six-digit hidden codes typed after holding the first digit key
                    boolean finished = false;
                    // The release of the held key 7 that opened code entry arrives with codeIndex
                    // 0. It is ignored rather than stored as a digit.
                    if (codeIndex == 0 && key == 7)
                        finished = false;
                    else
                    if (key == 18) {
                        // Key 18 abandons the code. Setting codeIndex to 6 and finished to true
                        // ends entry without matching any code.
                        codeIndex = 6;
                        finished = true;
                    } else {
                        // Digit keys 7..16 store 0..9; for example, key 10 stores 3.
                        codeDigits[codeIndex] = key - 7;
                        codeIndex++;
                        if (codeIndex == 6) {
                            finished = true;
                            // Bit 0x10 marks a given cell. The cursor walks back from cell 80 to
                            // the last non-given cell, which is cleared. Every non-given cell
                            // before it is cleared and then set to its solution, so exactly that
                            // one cell is left to solve.
                            if (codeDigits[0] == 3 && codeDigits[1] == 4 && codeDigits[2] == 6 && codeDigits[3] == 4 && codeDigits[4] == 7 && codeDigits[5] == 4) {
                                for (board.cursor = 80; (board.cells.values[board.cursor] & 0x10) >> 4 != 0; board.cursor--);
                                SudokuGame.setValue(board.cursor, 0, board.cells);
                                for (int j = board.cursor - 1; j >= 0; j--) {
                                    boolean given = (board.cells.values[j] & 0x10) >> 4 != 0;
                                    if (!given) {
                                        SudokuGame.setValue(j, 0, board.cells);
                                        SudokuGame.setValue(j, board.cells.solution[j], board.cells);
                                    }
                                }

                                // Redraws the board, puts the grid in mode 0 and marks the game
                                // solved.
                                SudokuGame.showBoard(this);
                                SudokuGame.setGridMode(0, model);
                                SudokuGame.context.game.solved = true;
                            } else
                            if (codeDigits[0] == 6 && codeDigits[1] == 4 && codeDigits[2] == 7 && codeDigits[3] == 2 && codeDigits[4] == 3 && codeDigits[5] == 3) {
                                // Nothing changes while rankOf reports 6.
                                if (SudokuGame.rankOf(game) != 6) {
                                    // Sets the points to 10 below what the next rank
                                    // needs (nextRankPoints).
                                    game.points = SudokuGame.nextRankPoints(game) - 10;
                                    SudokuGame.context.game.solved = true;
                                }
                            } else
                            if (codeDigits[0] == 8 && codeDigits[1] == 4 && codeDigits[2] == 6 && codeDigits[3] == 3) {
                                // The first four digits select this code family, and the last two
                                // choose the amount and days. Any other pair leaves amount at 0,
                                // so nothing changes.
                                int amount = 0;
                                int slot = 0;
                                if (codeDigits[4] == 6 && codeDigits[5] == 6) {
                                    amount = 3540000;
                                } else
                                if (codeDigits[4] == 4 && codeDigits[5] == 4) {
                                    amount = 86340000;
                                } else
                                if (codeDigits[4] == 3 && codeDigits[5] == 3) {
                                    amount = 86340000;
                                    slot = 99;
                                }
                                if (amount != 0) {
                                    // elapsed is zeroed and days set before addElapsed, so the
                                    // amount is added to a fresh count instead of the running one.
                                    game.elapsed = 0;
                                    game.days = slot;
                                    SudokuGame.addElapsed(amount, game);
                                    SudokuGame.context.game.solved = true;
                                }
                            } else
                            if (codeDigits[0] == 6 && codeDigits[1] == 2 && codeDigits[2] == 9 && codeDigits[3] == 4 && codeDigits[4] == 7 && codeDigits[5] == 3) {
                                // Sets credits directly and marks the game solved.
                                game.credits = 9998;
                                game.solved = true;
                            } else
                            if (codeDigits[0] == 6 && codeDigits[1] == 2 && codeDigits[2] == 9 && codeDigits[3] == 7 && codeDigits[4] == 8 && codeDigits[5] == 7) {
                                game.points = 999990;
                                game.solved = true;
                            }
                        }
                    }
                    // Ending entry, by a full code or by key 18, disarms the timer and re-enables
                    // screenPanel and the cursor. It also switches the track back, reversing what
                    // tick() did when entry began.
                    if (finished) {
                        idleTicks = 0;
                        timerArmed = false;
                        codeIndex = 0;
                        enteringCode = false;
                        SudokuGame.setEnabled(true, screenPanel);
                        SudokuGame.setCursorActive(true, this);
                        SudokuGame.switchTrack(trackId, 0, -1, model);
                    }
                    // While a code is being entered, no other key handling runs, including cursor
                    // moves and digit entry.
                    return;
                }
                // Cursor moves on the 81-cell board, where index = row * 9 + col.
                if (key == 1 || key == 2 || key == 3 || key == 4) {
                    switch (key) {
                        case 1:
                            // Up wraps to the bottom. Cursor 3 gives -6 % 81 = -6 in Java, and
                            // adding 81 makes 75.
                            board.cursor = (board.cursor - 9) % 81;
                            if (board.cursor < 0)
                                board.cursor += 81;
                            break;

                        case 2:
                            // Down wraps to the top; for example, cursor 76 gives 85 % 81 = 4.
                            board.cursor = (board.cursor + 9) % 81;
                            if (board.cursor < 0)
                                board.cursor += 81;
                            break;

                        case 3:
                            // Left stays within the row. From column 0 it jumps 8 ahead to column
                            // 8, so cursor 9 becomes 17.
                            if (board.cursor - 1 >= 0 && (board.cursor - 1) / 9 == board.cursor / 9)
                                board.cursor--;
                            else
                                board.cursor += 8;
                            break;

                        case 4:
                            // Right also wraps within the row. Cursor 17 is at column 8, so it
                            // becomes 9.
                            if (board.cursor + 1 < 81 && (board.cursor + 1) / 9 == board.cursor / 9)
                                board.cursor++;
                            else
                                board.cursor -= 8;
                            break;
                    }
                    SudokuGame.showBoard(this);
                }
                // Keys 7..16 enter digit 0..9. Digit 0 clears the cell.
                if (!(key < 7) && key <= 16) {
                    SoundClip sound = null;
                    int digit = key - 7;
                    int id = board.cursor;
                    CellState cells = board.cells;
                    boolean given = (cells.values[id] & 0x10) >> 4 != 0;
                    // errorSound is chosen in advance when the cell is given, when the digit is
                    // not a valid candidate, or, in inputMode 1, when the cell already has
                    // conflicts. It plays if enterDigit refuses the entry, unless something below
                    // replaces it.
                    if (given || !SudokuGame.isCandidateValid(id, digit, cells) || SudokuGame.conflictCount(id, cells) != 0 && board.inputMode == 1)
                        sound = game.errorSound;
                    // The result of enterDigit decides whether the entry counts. Only then are
                    // the sounds, the mistake checks and the solve check applied.
                    if (SudokuGame.enterDigit(digit, board)) {
                        // An accepted entry in inputMode 0, or any clear, replaces that choice
                        // with placeSound.
                        if (board.inputMode == 0 || digit == 0)
                            sound = game.placeSound;
                        SudokuGame.selectFrame(id, 0, model);
                        // In phase 3 the cursor move, the mistake check and the solve check are
                        // skipped; only the redraw and the sound follow.
                        if (board.phase != 3) {
                            SudokuGame.moveCursor(false, this);
                            boolean filled = SudokuGame.isFilled(id, cells);
                            // A wrong digit costs rating only in inputMode 0 with checkMistakes
                            // on. A clear (digit 0) never counts as a mistake.
                            if (!filled && SudokuGame.conflictCount(id, cells) != 0 && digit != 0 && game.checkMistakes && board.inputMode == 0) {
                                // The rating is not reduced below 1: rating 1 stays 1, and rating
                                // 3 becomes 2.
                                if (board.rating > 1)
                                    board.rating--;
                                // With vibration on, the device vibrates and no sound plays.
                                // Otherwise mistakeSound replaces the earlier choice.
                                if (game.vibrationOn) {
                                    if (game.vibrationOn)
                                        SudokuGame.vibrate(1000, SudokuGame.getDisplay());
                                    sound = null;
                                } else {
                                    sound = game.mistakeSound;
                                }
                                int x = SudokuGame.readShortX(model.cellViews[id]) - offsetX;
                                int y = SudokuGame.readShortY(model.cellViews[id]) - offsetY;
                                // State 4 makes reset() end the mistake display. The cursor sprite is
                                // moved onto the offending cell, shifted by offsetX and offsetY.
                                exitAction = 4;
                                // Input stays off until the mistake display ends. tick() calls
                                // endMistake once mistakeClock passes 2000.
                                SudokuGame.setInputLive(false, this);
                                // Calls enterDigit with digit 0 after the mistake.
                                SudokuGame.enterDigit(0, board);
                                SudokuGame.placeAt((short)x, (short)y, cursorSprite);
                                // enter() paused this clock and set it to 0. Unpausing it starts
                                // the count toward the 2000 threshold in tick().
                                mistakeClock.paused = false;
                            } else
                            if (SudokuGame.isSolvedBoard(board.cells))
                                if (!game.quickFinish) {
                                    // A solved board waits 250 ms. tick() counts delayMs down and
                                    // then finishes the solved game. State 2 makes reset() score the
                                    // board.
                                    delayMs = 250;
                                    // During the wait the right key gets kind 0 and its label is
                                    // hidden. The return skips both the redraw and the sound.
                                    rightKey.kind = 0;
                                    SudokuGame.show(false, rightLabel);
                                    exitAction = 2;
                                    SudokuGame.setInputLive(false, this);
                                    return;
                                } else {
                                    // With quickFinish the board finishes at once, also skipping
                                    // the sound below.
                                    SudokuGame.finishSolved(this);
                                    return;
                                }
                        }
                        SudokuGame.showBoard(this);
                    }
                    // Plays whatever the checks above left chosen. This can still be null when no
                    // check applied or vibration replaced the sound.
                    SudokuGame.playSound(sound, (byte)1, game);
                }
                // Releasing key 7 (released true) in phase 2 cancels the hold timer. Pressing it (released
                // false, at the end of this method) arms the timer again.
                if (key == 7 && board.phase == 2) {
                    timerArmed = false;
                    idleTicks = 0;
                }
                // Key 18 wipes the board in phase 3 of board kind 1. Anywhere else it requests a
                // hint.
                if (key == 18)
                    if (board.kind == 1 && board.phase == 3) {
                        CellState cells = board.cells;
                        for (int i = 0; i < 81; i++) {
                            SudokuGame.setValue(i, 0, cells);
                            SudokuGame.setGiven(i, false, cells);
                            // Along with value 0 and the given flag removed, bits 5..15 are
                            // cleared with ~0xffe0, so only bits 0..4 can remain.
                            cells.values[i] &= ~0xffe0;
                        }

                        SudokuGame.setGridMode(0, model);
                    } else {
                        // State 5 makes reset() call applyHint once this screen finishes.
                        exitAction = 5;
                        SudokuGame.setInputLive(false, this);
                        SudokuGame.setEnabled(true, screenPanel);
                        // solve() works from hintCells and returns the cell to reveal. On -1,
                        // every hintCells entry is reset to -1 and solve() runs again until it
                        // returns a cell.
                        int hintCell = SudokuGame.solve(board.hintCells, board.cells);
                        for (; hintCell == -1; hintCell = SudokuGame.solve(board.hintCells, board.cells)) {
                            for (int i = 0; i < board.hintCells.length; i++)
                                board.hintCells[i] = -1;
                        }

                        // The cursor moves to the hinted cell, and the hint costs one rating
                        // point, with the same floor of 1 as a mistake.
                        board.cursor = hintCell;
                        if (board.rating > 1)
                            board.rating--;
                        SudokuGame.playSound(game.hintSound, (byte)1, game);
                        // Entry 11 of this screen's panel is the path passed to every hint sprite.
                        short path[] = (short[])SudokuGame.entryAt(11, panel);
                        int xy[] = new int[2];
                        short pick = -1;
                        short lastPick = -1;
                        // Seven sprites fly from distinct random cells, the eighth lands on the hinted cell
                        for (int sprite = 0; sprite < 7; sprite++) {
                            // Picks a random cell 0..80, retrying while it is -1 or equals the
                            // previous pick. Consecutive sprites therefore differ, though an
                            // earlier pick can come up again.
                            for (; pick == -1 || pick == lastPick; pick = SudokuGame.randomBetween((short)0, (short)80));
                            lastPick = pick;
                            xy[0] = (SudokuGame.readShortX(model.cellViews[pick]) - offsetX);
                            xy[1] = (SudokuGame.readShortY(model.cellViews[pick]) - offsetY);
                            // The second argument steps by 150: 0, 150, ..., 900 for sprites 0..6,
                            // then 1050 for the eighth. hintClock applies the hint once it reaches
                            // 1950.
                            SudokuGame.sendHintSprite(sprite, (short)(sprite * 150) , xy, path);
                            pick = -1;
                        }

                        xy[0] = (SudokuGame.readShortX(model.cellViews[board.cursor]) - offsetX);
                        xy[1] = (SudokuGame.readShortY(model.cellViews[board.cursor]) - offsetY);
                        SudokuGame.sendHintSprite(7, (short)1050, xy, path);
                        // The cursor is hidden and the track switched while the hint plays.
                        // animating makes the next tick unpause hintClock.
                        SudokuGame.setCursorActive(false, this);
                        SudokuGame.switchTrack(0, trackId, -1, model);
                        animating = true;
                    }
                // Key 17 moves the cursor. Every other released key that reaches this point sets
                // running.
                if (key == 17)
                    SudokuGame.moveCursor(true, this);
                else
                    running = true;
                return;
            }
            // Pressing key 7 in phase 2 arms the timer. tick() opens code entry once idleTicks
            // passes 3000 while it is still armed.
            if (!released && key == 7 && board.phase == 2)
                timerArmed = true;
        }
    }

    public final void enter() {
        // Depends on restoreState() having run first: cursorSprite, both clocks, the texts and the
        // labels are used here without null checks.
        super.enter();
        offsetX = 2;
        offsetY = 2;
        SudokuGame game = SudokuGame.context.game;
        // A resumed game whose board is already solved goes straight to the solved screen. That
        // skips the rest of setup, including adding the clocks to the ticker.
        if (game.resumePending) {
            game.resumePending = false;
            if (SudokuGame.isSolvedBoard(board.cells)) {
                SudokuGame.showSolved(this);
                return;
            }
        }
        // A nonzero delayMs means a solved-board delay was still running. exitAction 2 is restored so
        // the delay ends in scoring.
        if (delayMs > 0) {
            exitAction = 2;
            SudokuGame.setInputLive(false, this);
        } else {
            SudokuGame.setInputLive(true, this);
        }
        if (SudokuGame.context.game.theme == 2)
            offsetX = offsetY = 2;
        // The phase defaults to 2. The intro branch sets 1 and the kind 1 setup branch sets 3.
        // board.phase is written only once, near the end.
        int phase = 2;
        int j = game.board.kind;
        // entryPending[0] and entryPending[1] are single-use per board kind and are cleared once
        // acted on.
        // Kind 0 enters phase 1 with the intro pending. Kind 1 centres the cursor on cell
        // 40.
        if (game.entryPending[0] == true && j == 0 || game.entryPending[1] == true && j == 1) {
            SudokuGame.setActive(false, game);
            if (j == 0) {
                phase = 1;
                // Kind 0 waits for the intro with exitAction 1 and input and cursor off. tick()
                // then runs animation mode 1 and calls startAfterIntro when it ends.
                exitAction = 1;
                SudokuGame.setInputLive(false, this);
                SudokuGame.setCursorActive(false, this);
                SudokuGame.context.game.entryPending[0] = false;
            } else {
                board.cursor = 40;
                SudokuGame.showBoard(this);
                SudokuGame.context.game.entryPending[1] = false;
            }
        }
        // Makes the cursor sprite square, with both sides equal to its image height, so the image
        // has to be loaded already.
        short side = cursorSprite.image.height;
        SudokuGame.resizeTo(side, side, cursorSprite);
        // Both clocks restart at 0 and paused. The mistake path and the hint path unpause them.
        mistakeClock.time = 0;
        mistakeClock.paused = true;
        SudokuGame.addItem(mistakeClock, SudokuGame.context.game.ticker);
        hintClock.time = 0;
        hintClock.paused = true;
        SudokuGame.addItem(hintClock, SudokuGame.context.game.ticker);
        // Kind 1 in phase 0 or 3 is set up for phase 3: checkText and menuText on the soft keys,
        // the title from entry 19, the mode label hidden and the menu shown. Input is live and any
        // pending exit action is cleared.
        if (board.kind == 1 && (board.phase == 0 || board.phase == 3)) {
            SudokuGame.setText(checkText, leftLabel);
            leftKey.kind = 48;
            SudokuGame.setText(menuText, rightLabel);
            rightKey.kind = 3;
            phase = 3;
            exitAction = 0;
            SudokuGame.setInputLive(true, this);
            this.active = true;
            SudokuGame.setCursorActive(false, this);
            SudokuGame.setText(new Text((Text)SudokuGame.entryAt(19, panel)), titleLabel);
            SudokuGame.show(false, modeLabel);
            SudokuGame.show(true, menu);
        } else {
            // Otherwise the title comes from panel entry 13 plus the board level, so level 2 uses
            // entry 15. The mode label shows the text for the current inputMode.
            SudokuGame.setText(new Text((Text)SudokuGame.entryAt(13 + board.level, panel)), titleLabel);
            Text text;
            if (board.inputMode == 0)
                text = digitsText;
            else
                text = marksText;
            SudokuGame.setText(new Text(text), modeLabel);
            SudokuGame.show(true, titleLabel);
            SudokuGame.show(false, menu);
        }
        SudokuGame.show(true, rightKey);
        // detachPending is single-use and is cleared before detachActor runs.
        if (game.detachPending) {
            game.detachPending = false;
            SudokuGame.detachActor(this);
        }
        board.phase = phase;
        Grid grid = model;
        // The grid draws the shared board cells. Panel 31 supplies its cursor and conflict fonts.
        grid.puzzle = game.board.cells;
        Panel boardPanel = SudokuGame.loadPanel((byte)31, false, game);
        grid.cursorFont = (Font)SudokuGame.entryAt(6, boardPanel);
        grid.conflictFont = (Font)SudokuGame.entryAt(7, boardPanel);
        // Entry 12 of panel 32 is a packed table of 11 cell groups.
        byte groups[] = (byte[])SudokuGame.entryAt(12, SudokuGame.loadPanel((byte)32, false, SudokuGame.context.game));
        // Each group: a count byte followed by that many cell indices
        int pos = 0;
        // For example, bytes 3,0,1,2,2,9,10 give group 0 with count 3 and cells 0,1,2, then group
        // 1 with count 2 and cells 9,10. Each group's cells must be ascending, because animation
        // mode 3 in tick() matches them in one forward pass.
        for (int group = 0; group < 11; group++) {
            byte count = groups[pos];
            grid.groups[group][0] = count;
            pos++;
            for (int n = 1; n <= count; n++) {
                grid.groups[group][n] = groups[pos];
                pos++;
            }

        }

        // Indices 1, 4 and 7 are skipped, and the continue also skips the sign flip, so indices
        // 0,2,3,5,6,8 get +1,-1,+1,-1,+1,-1. Row "line" shifts vertically and column "line" shifts
        // horizontally, for both cell views and note handles, relative to their current positions.
        if (game.theme == 2) {
            // Nudge the cells of alternating rows and columns by one pixel
            int shift = 1;
            for (int line = 0; line < 9; line++) {
                if (line == 1 || line == 4 || line == 7)
                    continue;
                for (int n = 0; n < 9; n++) {
                    SudokuGame.placeAt(grid.cellViews[n + line * 9].left, (short)(grid.cellViews[n + line * 9].top + shift), grid.cellViews[n + line * 9]);
                    SudokuGame.placeAt((short)(grid.cellViews[n * 9 + line].left + shift), grid.cellViews[n * 9 + line].top, grid.cellViews[n * 9 + line]);
                    Element element = grid.noteGroups[n + line * 9].handle;
                    SudokuGame.placeAt(element.left, (short)(element.top + shift), element);
                    element = grid.noteGroups[n * 9 + line].handle;
                    SudokuGame.placeAt((short)(element.left + shift), element.top, element);
                }

                shift *= -1;
            }

        }
        // The grid uses mode 1 during the intro phase and mode 0 otherwise.
        if (game.board.phase == 1)
            j = 1;
        else
            j = 0;
        SudokuGame.setGridMode(j, grid);
        // A nonzero trackId is switched back to 0, the same switch that ending code entry makes.
        if (trackId != 0)
            SudokuGame.switchTrack(trackId, 0, -1, model);
        SudokuGame.showBoard(this);
    }

    public SudokuScreen(byte kind) {
        // Starts with no pending exit action and running set. The grid object is created here, but
        // restoreState() fills its fonts and cells.
        super(kind);
        model = new Grid();
        exitAction = 0;
        running = true;
    }

    public final void onIdle() {
        // States 2 and 3 mean the board was solved, so idling shows the solved screen. Otherwise
        // popup 58 opens unless an overlay is already counted or the board is in phase 3.
        if (exitAction == 3 || exitAction == 2) {
            SudokuGame.showSolved(this);
        } else {
            boolean overlayOpen = SudokuGame.context.game.overlayCount != 0;
            if (!overlayOpen && board.phase != 3)
                SudokuGame.showPopup(58, this);
        }
    }

    public final void tick(int time, int delta) {
        super.tick(time, delta);
        // Nothing below runs while the screen has no parent.
        if (parent != null) {
            if (board.phase == 2 && timerArmed) {
                // Once idleTicks exceeds 3000, code entry opens: the code sound plays, screenPanel
                // is disabled, the cursor hidden, the track switched and the timer disarmed.
                idleTicks += delta;
                if (idleTicks > 3000) {
                    SudokuGame game = SudokuGame.context.game;
                    SudokuGame.playSound(game.codeSound, (byte)1, game);
                    enteringCode = true;
                    SudokuGame.setEnabled(false, screenPanel);
                    SudokuGame.setCursorActive(false, this);
                    SudokuGame.switchTrack(0, trackId, -1, model);
                    idleTicks = 0;
                    timerArmed = false;
                }
            }
            // Play time accrues on every parented tick, including during delays and animations.
            SudokuGame.addElapsed(delta, SudokuGame.context.game);
            // The solved-board wait. With delayMs 250 and a delta of 100 it reads 150, then 50,
            // then -50, when finishSolved runs. Each of those ticks returns here, so no other exit
            // handling runs meanwhile.
            if (delayMs > 0) {
                delayMs -= delta;
                if (delayMs <= 0)
                    SudokuGame.finishSolved(this);
                return;
            }
            if (exitAction != 0) {
                // The hint clock starts on the first tick after the sprites are launched.
                if (animating) {
                    animating = false;
                    hintClock.paused = false;
                }
                // Thresholds on the clocks: the mistake clock past 2000 ends the mistake display, and
                // the hint clock at 1950 or more applies the hint.
                if (mistakeClock.time > 2000)
                    SudokuGame.endMistake(this);
                if (hintClock.time >= 1950)
                    SudokuGame.applyHint(this);
                // Only states 1 and 3 animate the board. mode copies exitAction, so inside this
                // block it is never 0.
                if (exitAction == 1 || exitAction == 3) {
                    // Advance the board animation one step every 100 ms
                    Grid grid = model;
                    int mode = exitAction;
                    boolean stillRunning;
                    if (mode != 0) {
                        // animTimer keeps the remainder, and at most one step is taken per tick.
                        // Timer 90 plus delta 30 gives 120: one step, leaving 20.
                        grid.animTimer += delta;
                        if (grid.animTimer > 100) {
                            grid.animTimer -= 100;
                            switch (mode) {
                                case 1:
                                    {
                                        // Mode 1 runs steps 1..18 over given cells only. Steps
                                        // 1..8 scramble cells with row + col up to twice the step,
                                        // so step 3 covers row + col <= 6. From step 9, step*2 -
                                        // step is just step, so only cells with row + col >= step
                                        // keep scrambling and the rest return to frame 0; step 12
                                        // keeps row + col >= 12.
                                        if (grid.animStep == -1)
                                            grid.animStep = 1;
                                        int row = 0;
                                        int col = 0;
                                        for (int cell = 0; cell < 81; cell++) {
                                            if ((grid.puzzle.values[cell] & 0x10) >> 4 != 0) {
                                                if (grid.animStep < 9) {
                                                    if (row + col <= grid.animStep * 2) {
                                                        grid.displayDigits[cell] = grid.displayDigits[cell] & ~0xf | SudokuGame.randomBetween((short)1, (short)9);
                                                        SudokuGame.selectFrame(cell, 1, grid);
                                                    }
                                                } else if (row + col >= grid.animStep * 2 - grid.animStep) {
                                                    grid.displayDigits[cell] = grid.displayDigits[cell] & ~0xf | SudokuGame.randomBetween((short)1, (short)9);
                                                    SudokuGame.selectFrame(cell, 1, grid);
                                                } else {
                                                    SudokuGame.selectFrame(cell, 0, grid);
                                                }
                                            }
                                            // row and col track the cell index without division,
                                            // so cell 9 is row 1, col 0.
                                            if (++col == 9) {
                                                row++;
                                                col = 0;
                                            }
                                        }
                                        // After step 18 the scrambled digits are zeroed and the
                                        // timer and step reset, with step -1, so the next run
                                        // starts fresh.
                                        grid.animStep++;
                                        if (grid.animStep <= 18) {
                                            stillRunning = true;
                                            break;
                                        }
                                        for (int cell = 0; cell < grid.displayDigits.length; cell++)
                                            grid.displayDigits[cell] = 0;
                                        grid.animTimer = 0;
                                        grid.animStep = -1;
                                        stillRunning = false;
                                        break;
                                    }
                                // Mode 3 runs steps 0..36. Steps 0..15 toggle the blink every
                                // third step. Steps 16..26 highlight cell groups 0..10 in
                                // turn. Step 27 restores the normal font. The remaining steps are
                                // a pause.
                                case 3:
                                    if (grid.animStep == -1)
                                        grid.animStep = 0;
                                    if (grid.animStep <= 15) {
                                        if (grid.animStep % 3 == 0) {
                                            grid.blinkOn = !grid.blinkOn;
                                            for (int cell = 0; cell < 81; cell++)
                                                SudokuGame.selectFrame(cell, 3, grid);
                                        }
                                    } else if (grid.animStep <= 26) {
                                        // Step 16 gives group 0 and step 26 gives group 10. next
                                        // advances only on a match, so a group's cells are all lit
                                        // only if they are listed in ascending order.
                                        int group = grid.animStep - 15 - 1;
                                        byte count = grid.groups[group][0];
                                        int next = 1;
                                        for (int cell = 0; cell < 81; cell++) {
                                            if (next <= count && cell == grid.groups[group][next]) {
                                                SudokuGame.setFont(grid.highlight, grid.noteGroups[cell]);
                                                next++;
                                            } else {
                                                SudokuGame.setFont(grid.enteredFont, grid.noteGroups[cell]);
                                            }
                                        }
                                    } else if (grid.animStep == 27) {
                                        for (int cell = 0; cell < 81; cell++)
                                            SudokuGame.setFont(grid.enteredFont, grid.noteGroups[cell]);
                                    }
                                    // Step 36 is the last one run; after it the timer and step
                                    // reset.
                                    grid.animStep++;
                                    if (grid.animStep <= 36) {
                                        stillRunning = true;
                                        break;
                                    }
                                    grid.animTimer = 0;
                                    grid.animStep = -1;
                                    stillRunning = false;
                                    break;
                                default:
                                    stillRunning = false;
                                    break;
                            }
                        } else {
                            // Less than 100 has accumulated, so no step is taken yet and the
                            // animation continues.
                            stillRunning = true;
                        }
                    } else {
                        stillRunning = false;
                    }
                    // When the animation ends, state 1 starts the game after its intro and state 3
                    // shows the solved screen.
                    if (!stillRunning) {
                        // State 3 shows the solved screen and returns. State 1 starts the game
                        // after the intro.
                        if (exitAction == 3) {
                            SudokuGame.showSolved(this);
                            return;
                        }
                        SudokuGame.startAfterIntro(this);
                    }
                }
            }
        }
    }

    public final void restoreState() {
        // Loads everything enter() and reset() rely on, so it must run before enter(). Panel 31
        // gives the board views, panel 14 plus theme the themed dialog and looks, and this
        // screen's own panel the texts, clocks and labels.
        SudokuGame game = SudokuGame.context.game;
        Panel boardPanel = SudokuGame.loadPanel((byte)31, false, game);
        screenPanel = (FrameSprite)SudokuGame.entryAt(0, boardPanel);
        cursorSprite = (HighlightSprite)SudokuGame.entryAt(1, boardPanel);
        Panel themePanel = SudokuGame.loadPanel((byte)(14 + game.theme), false, game);
        dialog = (Layout)SudokuGame.entryAt(6, themePanel);
        splash = (ByteRecord)SudokuGame.entryAt(7, themePanel);
        options = (ByteRecord)SudokuGame.entryAt(8, themePanel);
        digitsText = (Text)SudokuGame.entryAt(6, panel);
        marksText = (Text)SudokuGame.entryAt(5, panel);
        checkText = (Text)SudokuGame.entryAt(7, panel);
        menuText = (Text)SudokuGame.entryAt(8, panel);
        mistakeClock = (ItemList)SudokuGame.entryAt(9, panel);
        hintClock = (ItemList)SudokuGame.entryAt(10, panel);
        titleLabel = (TextWidget)SudokuGame.entryAt(20, panel);
        modeLabel = (TextWidget)SudokuGame.entryAt(21, panel);
        menu = (Container)SudokuGame.entryAt(22, panel);
        Grid grid = model;
        grid.animTimer = 0;
        grid.mode = 0;
        grid.timeLimit = 21;
        grid.maxHint = 21;
        boardPanel = SudokuGame.loadPanel((byte)31, false, game);
        grid.highlight = (Font)SudokuGame.entryAt(2, boardPanel);
        grid.enteredFont = (Font)SudokuGame.entryAt(4, boardPanel);
        grid.givenFont = (Font)SudokuGame.entryAt(5, boardPanel);
        // Cell i's view is board panel entry 10 + i and its note group is entry 91 + i, covering
        // entries 10..90 and 91..171. All four per-cell flags start false.
        for (int i = 0; i < 81; i++) {
            grid.cellViews[i] = (HighlightSprite)SudokuGame.entryAt(10 + i, boardPanel);
            grid.noteGroups[i] = (TextWidget)SudokuGame.entryAt(91 + i, boardPanel);
            grid.filled[i] = false;
            grid.fixed[i] = false;
            grid.conflicts[i] = false;
            grid.marked[i] = false;
        }

        themePanel = SudokuGame.loadPanel((byte)(14 + game.theme), false, game);
        // markFont and the three cell looks come from the same themed panel index that reset()
        // releases.
        grid.markFont = (Font)SudokuGame.entryAt(0, themePanel);
        grid.litLook = (ByteRecord)SudokuGame.entryAt(1, themePanel);
        grid.conflictLook = (ByteRecord)SudokuGame.entryAt(2, themePanel);
        grid.givenLook = (ByteRecord)SudokuGame.entryAt(3, themePanel);
        super.restoreState();
    }
}
