/*
 * Drives a running MIDlet only through Phone. Phone.key and Phone.arrow press keys,
 * Phone.screen(n) yields the screen with number n, and Phone.until takes a limit in milliseconds
 * and a Condition to poll. Helpers pick main-menu lines by watching the menu Bank's channel, start
 * a game of a given level and let its intro finish, and steer the cursor by counting presses.
 * Tests that write game state directly do so between Engine.acquireLock and Engine.releaseLock, so
 * the writes do not interleave with the MIDlet's own thread.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;

/**
 * The game screen, played through the phone's keys from the main menu: a new game and its intro,
 * the cursor, digits, pencil marks, conflicts and mistakes, hints, the end of a game, an own
 * puzzle, auto-fill, the play time and the hidden codes. Each test starts a new MIDlet on the main
 * menu.
 */
public class GameScreenTest {

    private SudokuGame game;

    @Before
    public void mainMenu() throws Exception {
        // game is read after the restart, so it refers to the game that the restart leaves in
        // Engine.context.
        Phone.restart();
        game = Engine.context.game;
    }

    // The tests after these find the phone as it starts, on the main menu.
    @AfterClass
    public static void freshPhone() throws Exception {
        Phone.restart();
    }

    private static void digit(int d) throws Exception {
        // MIDP numbers KEY_NUM0 to KEY_NUM9 consecutively, so KEY_NUM0 + d is the key for digit d,
        // for d from 0 to 9.
        Phone.key(Canvas.KEY_NUM0 + d);
    }

    // Selects line n of the main menu and opens it.
    private void menu(final int n) throws Exception {
        // channel is the selected line of the menu; n must be one of its lines, or the loop keeps
        // pressing DOWN without end.
        final Bank menu = (Bank)Phone.screen(17).group;
        while (menu.channel != n) {
            Phone.arrow(Canvas.DOWN, 1);
        }
        Phone.key(Phone.LEFT_KEY);
    }

    // A new game of the level from the main menu, played once its intro is over.
    private SudokuScreen newGame(int level) throws Exception {
        menu(1);
        Bank tabs = (Bank)Phone.screen(23).group;
        Phone.arrow(Canvas.RIGHT, level);
        assertEquals(level, tabs.channel);
        Phone.key(Phone.LEFT_KEY);
        final SudokuScreen play = (SudokuScreen)Phone.screen(32);
        Phone.until(5000, new Phone.Condition() {
            public boolean holds() {
                // exitAction is 1 while the intro wave plays (see the first test); exitAction 0
                // with phase 2 means the board takes input.
                return play.exitAction == 0 && play.board.phase == 2;
            }
        });
        return play;
    }

    // Moves the cursor to the cell with the arrow keys (right and down).
    private static void moveTo(SudokuScreen play, int cell) throws Exception {
        // The press counts are taken mod 9 and rely on wrapping. From cursor 40 (column 4) to
        // column 2, (2 - 4 + 9) % 9 = 7 RIGHT presses go round the row.
        Phone.arrow(Canvas.RIGHT, (cell % 9 - play.board.cursor % 9 + 9) % 9);
        Phone.arrow(Canvas.DOWN, (cell / 9 - play.board.cursor / 9 + 9) % 9);
        assertEquals(cell, play.board.cursor);
    }

    // The first cell without a digit.
    private static int emptyCell(Board board) {
        int cell = 0;
        // The low four bits hold the digit, with 0 meaning empty. The board must have an open
        // cell, or the index runs past 80.
        while ((board.cells.values[cell] & 15) != 0) {
            cell++;
        }
        return cell;
    }

    private static String text(Object widget) {
        Text text = ((TextWidget)widget).text;
        // byteLength gives the used part of the byte buffer; the String is decoded with the
        // platform's default charset.
        return new String(text.bytes, 0, Engine.byteLength(text.bytes));
    }

    private static Object entry(int panel, int index) {
        return Engine.entryAt(index, Engine.loadPanel((byte)panel, false, Engine.context.game));
    }

    @Test
    public void aNewGameDealsThePuzzleOfTheChosenLevelForItsIntroWave() throws Exception {
        // The board of an earlier game, which the intro's wave must not run over.
        Engine.acquireLock();
        Engine.generatePuzzle(0, game.board);
        Engine.releaseLock();
        menu(1);
        Phone.screen(23);
        Phone.arrow(Canvas.RIGHT, 2);
        Phone.key(Phone.LEFT_KEY);
        final SudokuScreen play = (SudokuScreen)Phone.screen(32);
        final boolean[] wave = new boolean[1];
        final boolean[] flashed = new boolean[81];
        Phone.until(5000, new Phone.Condition() {
            public boolean holds() {
                for (int cell = 0; cell < 81; cell++) {
                    // The flags accumulate over the whole wait. A cell counts as flashed if, at
                    // any poll during exitAction 1, it showed one character in the highlight font.
                    flashed[cell] |= play.exitAction == 1 && play.model.noteGroups[cell].font == play.model.highlight
                            && text(play.model.noteGroups[cell]).length() == 1;
                    wave[0] |= flashed[cell];
                }
                return play.exitAction == 0;
            }
        });
        assertTrue(wave[0]);

        Board board = play.board;
        assertEquals(2, board.level);
        assertEquals(2, board.phase);
        assertEquals(0, board.kind);
        // 40 is row 4, column 4: the centre cell.
        assertEquals(40, board.cursor);
        // A new game starts at rating 5; the mistake and hint tests show each of those costs one
        // point, down to 4.
        assertEquals(5, board.rating);
        int givens = 0;
        for (int cell = 0; cell < 81; cell++) {
            // Bit 16 marks a given cell. Givens show their solution digit in the given look.
            if ((board.cells.values[cell] & 16) != 0) {
                givens++;
                assertEquals(String.valueOf(board.cells.solution[cell]), text(play.model.noteGroups[cell]));
                assertSame(play.model.givenLook, play.model.cellViews[cell].image);
            } else {
                assertEquals("", text(play.model.noteGroups[cell]));
                // Open cells stay blank and never flash, so the wave touches only the new puzzle's
                // givens.
                assertFalse(flashed[cell]);
            }
        }
        // At most 80 givens, so at least one cell is left to play.
        assertTrue(givens >= 30 && givens < 81);
        assertEquals("Hard", text(play.titleLabel));
        assertEquals("Digits", text(play.modeLabel));
        assertFalse(play.leftLabel.hidden);
        assertTrue(Engine.isAncestor(play.model.cellViews[0], play));
    }

    @Test
    public void theCursorMovesWithTheArrowsAndWrapsRoundItsRowAndColumn() throws Exception {
        SudokuScreen play = newGame(0);
        // From 40, five UPs go from row 4 past row 0 and wrap to row 8 (cell 76). One DOWN wraps
        // to row 0 (cell 4). Five LEFTs wrap column 4 to column 8 (cell 8). Two RIGHTs take column
        // 8 to 0 and then 1 (cell 1).
        Phone.arrow(Canvas.UP, 5);
        assertEquals(76, play.board.cursor);
        Phone.arrow(Canvas.DOWN, 1);
        assertEquals(4, play.board.cursor);
        Phone.arrow(Canvas.LEFT, 5);
        assertEquals(8, play.board.cursor);
        Phone.arrow(Canvas.RIGHT, 2);
        assertEquals(1, play.board.cursor);
        HighlightSprite view = play.model.cellViews[1];
        // The cursor sprite sits two pixels above and to the left of its cell's view.
        assertEquals(view.left - 2, play.cursorSprite.left);
        assertEquals(view.top - 2, play.cursorSprite.top);
        // The cursor's row, column and box are lit, unless a digit there is given.
        int plain = 80;
        assertTrue((play.board.cells.values[plain] & 16) != 0 || play.model.cellViews[plain].image != play.model.litLook);
        for (int cell : new int[] { 7, 64, 20 }) {
            if ((play.board.cells.values[cell] & 16) == 0) {
                assertSame(play.model.litLook, play.model.cellViews[cell].image);
            }
        }
    }

    @Test
    public void digitsGoIntoOpenCellsAndClearWithZeroWhileGivenCellsStay() throws Exception {
        SudokuScreen play = newGame(0);
        Board board = play.board;
        int cell = emptyCell(board);
        moveTo(play, cell);
        int right = board.cells.solution[cell];
        digit(right);
        assertEquals(right, board.cells.values[cell] & 15);
        assertEquals(String.valueOf(right), text(play.model.noteGroups[cell]));
        digit(0);
        // Zero clears the whole value, with no flag bits left behind.
        assertEquals(0, board.cells.values[cell]);
        assertEquals("", text(play.model.noteGroups[cell]));

        int given = 0;
        while ((board.cells.values[given] & 16) == 0) {
            given++;
        }
        moveTo(play, given);
        int before = board.cells.values[given];
        // before includes flag 16. A given 2 (18) keys 18 % 9 + 1 = 1; for any given digit the
        // result is 1 to 9 and never that digit.
        digit(before % 9 + 1);
        digit(0);
        assertEquals(before, board.cells.values[given]);
    }

    @Test
    public void pencilMarksToggleInTheirModeAndShowInTheMarkFont() throws Exception {
        SudokuScreen play = newGame(0);
        Board board = play.board;
        int cell = emptyCell(board);
        moveTo(play, cell);
        // On the game screen LEFT_KEY switches to marks: inputMode 1, panel frame 1, and the key's
        // label offers Digits back.
        Phone.key(Phone.LEFT_KEY);
        assertEquals(1, board.inputMode);
        assertEquals("Marks", text(play.modeLabel));
        assertEquals("Digits", text(play.leftLabel));
        assertEquals(1, play.screenPanel.frame);
        for (int d = 1; d <= 5; d++) {
            digit(d);
        }
        // A second 2 takes mark 2 off again, so marks toggle.
        digit(2);
        // The mark for digit d is bit d + 4. Marks 1, 3, 4 and 5 are bits 5, 7, 8 and 9; mark 2
        // (bit 6) is gone.
        assertEquals(1 << 5 | 1 << 7 | 1 << 8 | 1 << 9, board.cells.values[cell]);
        TextWidget note = play.model.noteGroups[cell];
        // \r is the line break in Text. After three marks the fourth starts a new line, which
        // gives lineCount 2.
        assertEquals("134\r5", text(note));
        assertEquals(2, note.lineCount);
        assertSame(play.model.markFont, note.font);

        // Fire goes back to digits; a digit covers the marks, and 0 clears both.
        Phone.key(Engine.gameCanvas.getKeyCode(Canvas.FIRE));
        assertEquals(0, board.inputMode);
        assertEquals(0, play.screenPanel.frame);
        digit(board.cells.solution[cell]);
        assertEquals(String.valueOf(board.cells.solution[cell]), text(note));
        digit(0);
        assertEquals(0, board.cells.values[cell]);
    }

    @Test
    public void conflictsAreLitAndWithMistakeCheckingAWrongDigitCostsARatingPoint() throws Exception {
        final SudokuScreen play = newGame(0);
        final Board board = play.board;
        Engine.acquireLock();
        // With checking off, a clashing digit stays on the board and is only lit.
        game.checkMistakes = false;
        Engine.releaseLock();
        // A digit given in the same row, twice: both cells are lit.
        int cell = -1;
        int peer = -1;
        // Finds an open cell c whose row holds a given. For a filled c the inner loop stops at
        // once; otherwise peer ends as the last given in that row. The search needs such a row to
        // exist.
        for (int c = 0; peer < 0; c++) {
            for (int p = c / 9 * 9; p < c / 9 * 9 + 9 && (board.cells.values[c] & 15) == 0; p++) {
                if ((board.cells.values[p] & 16) != 0) {
                    cell = c;
                    peer = p;
                }
            }
        }
        moveTo(play, cell);
        // Typing the peer's digit repeats it within the row.
        digit(board.cells.values[peer] & 15);
        assertSame(play.model.conflictLook, play.model.cellViews[cell].image);
        assertSame(play.model.conflictLook, play.model.cellViews[peer].image);
        assertSame(play.model.conflictFont, play.model.noteGroups[cell].font);
        digit(0);
        // Once the clash is gone, the peer returns to the given look.
        assertSame(play.model.givenLook, play.model.cellViews[peer].image);

        Engine.acquireLock();
        game.checkMistakes = true;
        Engine.releaseLock();
        digit(board.cells.values[peer] & 15);
        // With checking on, the same wrong digit costs a point (5 to 4), is taken off (value 0)
        // and starts the mistake display (exitAction 4).
        assertEquals(4, board.rating);
        assertEquals(4, play.exitAction);
        assertEquals(0, board.cells.values[cell]);
        assertSame(play.model.conflictLook, play.cursorSprite.image);
        assertTrue(play.leftLabel.hidden);
        // Keys wait until the mistake has been shown.
        Phone.arrow(Canvas.DOWN, 1);
        assertEquals(cell, board.cursor);
        Phone.until(3000, new Phone.Condition() {
            public boolean holds() {
                return play.exitAction == 0;
            }
        });
        assertNotEquals(play.model.conflictLook, play.cursorSprite.image);
        assertFalse(play.leftLabel.hidden);
    }

    @Test
    public void aHintFliesItsSpritesOntoTheBoardAndThenFillsTheCell() throws Exception {
        final SudokuScreen play = newGame(1);
        final Board board = play.board;
        // STAR asks for a hint: exitAction 5, and the rating drops from 5 to 4.
        Phone.key(Canvas.KEY_STAR);
        assertEquals(5, play.exitAction);
        assertEquals(4, board.rating);
        final int cell = board.cursor;
        // hintCells[1] is -1 when the hint covers one cell: the cursor's.
        assertEquals(-1, board.hintCells[1]);
        assertEquals(cell, board.hintCells[0]);
        assertFalse(Engine.isFilled(cell, board.cells));
        final Container tree = (Container)entry(31, 3);
        // Waits until entry 0 of panel 10 is a visible HighlightSprite among that container's
        // children.
        Phone.until(1500, new Phone.Condition() {
            public boolean holds() {
                int flying = 0;
                for (Element e = tree.firstChild; e != null; e = e.nextSibling) {
                    flying += e instanceof HighlightSprite && !e.hidden && e == entry(10, 0) ? 1 : 0;
                }
                return flying == 1;
            }
        });
        assertTrue(play.leftLabel.hidden);
        Phone.until(3000, new Phone.Condition() {
            public boolean holds() {
                return play.exitAction == 0;
            }
        });
        assertTrue(Engine.isFilled(cell, board.cells));
        assertEquals(1, game.hintCount);
        assertEquals(String.valueOf(board.cells.solution[cell]), text(play.model.noteGroups[cell]));
        // Afterwards the eight entries of panel 10 are detached and the ticker holds no
        // FlyingSprite, so the hint leaves nothing running.
        for (int k = 0; k < 8; k++) {
            assertEquals(null, ((Element)entry(10, k)).parent);
        }
        for (int i = 0; i < game.ticker.items.size(); i++) {
            assertFalse(game.ticker.items.elementAt(i) instanceof FlyingSprite);
        }
    }

    @Test
    public void theLastDigitEndsTheGameWithItsAnimationScoreAndResults() throws Exception {
        final SudokuScreen play = newGame(1);
        final Board board = play.board;
        Engine.acquireLock();
        int last = -1;
        // Every open cell gets its solution digit. The last one is then emptied, so a single digit
        // ends the game. Rating 3 sets the score checked below.
        for (int cell = 0; cell < 81; cell++) {
            if ((board.cells.values[cell] & 16) == 0) {
                Engine.setValue(cell, board.cells.solution[cell], board.cells);
                last = cell;
            }
        }
        Engine.setValue(last, 0, board.cells);
        board.rating = 3;
        Engine.releaseLock();
        moveTo(play, last);
        digit(board.cells.solution[last]);
        // exitAction 2 follows the last digit. The wait then looks for exitAction 3 with animStep
        // above 0, the end animation under way.
        assertEquals(2, play.exitAction);
        Phone.until(1000, new Phone.Condition() {
            public boolean holds() {
                return play.exitAction == 3 && play.model.animStep > 0;
            }
        });
        // The game is scored once its screen has gone; the solved screen is opened in its place.
        Screen solved = Phone.screen(28);
        // With rating 3 the score is 3 * 2 * 20 = 120, the same Score line the result screen
        // shows.
        assertEquals(3 * 2 * 20, game.points);
        assertEquals(1, game.solvedCount);
        assertEquals(0, board.phase);
        assertSame(null, play.panel);
        assertEquals(4, solved.rightKey.kind);
        Phone.key(Phone.LEFT_KEY);
        Screen result = Phone.screen(27);
        assertEquals("Score: 120\rPuzzles solved: 1\rNext rank at: 500", text(Engine.entryAt(17, result.panel)));
        Phone.key(Phone.LEFT_KEY);
        Phone.screen(17);
    }

    @Test
    public void anOwnPuzzleIsEnteredCheckedAndPlayed() throws Exception {
        menu(2);
        final SudokuScreen play = (SudokuScreen)Phone.screen(32);
        Board board = play.board;
        assertEquals(3, board.phase);
        assertEquals(1, board.kind);
        assertEquals("Your puzzle", text(play.titleLabel));
        assertEquals("Check", text(play.leftLabel));
        moveTo(play, 0);
        digit(5);
        Phone.arrow(Canvas.RIGHT, 1);
        digit(3);
        // Digits typed while entering a puzzle are stored as givens: 16 | digit.
        assertEquals(16 | 5, board.cells.values[0]);
        assertEquals(16 | 3, board.cells.values[1]);
        // * or # clears the board.
        Phone.key(Canvas.KEY_STAR);
        assertEquals(0, board.cells.values[0]);

        // The givens of a puzzle with one solution: the check accepts it and Play plays it.
        Board dealt = new Board();
        // A generated puzzle's givens are copied in as a board with one solution. showBoard
        // redraws the views from the changed values under the lock.
        Engine.generatePuzzle(0, dealt);
        Engine.acquireLock();
        for (int cell = 0; cell < 81; cell++) {
            board.cells.values[cell] = dealt.cells.values[cell];
        }
        Engine.showBoard(play);
        Engine.releaseLock();
        Phone.key(Phone.LEFT_KEY);
        final DifficultyItem check = (DifficultyItem)Phone.screen(29);
        Phone.until(3000, new Phone.Condition() {
            public boolean holds() {
                return check.mode == 1;
            }
        });
        assertEquals("A good puzzle: it has exactly one solution. Choose Play to solve it.", text(Engine.entryAt(6, check.panel)));
        Phone.key(Phone.LEFT_KEY);
        SudokuScreen own = (SudokuScreen)Phone.screen(32);
        // Play switches to phase 2, puts the cursor on the centre cell and solves the same
        // solution as the dealt puzzle.
        assertEquals(2, board.phase);
        assertEquals(40, board.cursor);
        assertEquals("Own puzzle", text(own.titleLabel));
        for (int cell = 0; cell < 81; cell++) {
            assertEquals(dealt.cells.solution[cell], board.cells.solution[cell]);
        }

        // Solved with quick finish: no animation, no points; its result offers to play it again.
        Engine.acquireLock();
        game.quickFinish = true;
        int last = 0;
        for (int cell = 0; cell < 81; cell++) {
            Engine.setValue(cell, board.cells.solution[cell], board.cells);
            // last ends as the highest cell that is not a given.
            last = (board.cells.values[cell] & 16) == 0 ? cell : last;
        }
        Engine.setValue(last, 0, board.cells);
        Engine.releaseLock();
        moveTo(own, last);
        digit(board.cells.solution[last]);
        Screen solved = Phone.screen(28);
        assertEquals(1, board.status);
        assertEquals(0, game.points);
        assertEquals(3, solved.rightKey.kind);
        Phone.key(Phone.LEFT_KEY);
        Screen result = Phone.screen(27);
        assertEquals("You solved your own puzzle!", text(Engine.entryAt(17, result.panel)));
        // The result screen offers a replay on the right key. It reopens the board in phase 2 with
        // the player's last digit cleared.
        assertTrue(result.rightKey.hasChild);
        Phone.key(Phone.RIGHT_KEY);
        Phone.screen(32);
        assertEquals(2, board.phase);
        assertEquals(0, board.cells.values[last]);
    }

    /** The check screen of an own puzzle (29), once its check (mode 5) is over. */
    private static DifficultyItem checked() throws Exception {
        final DifficultyItem check = (DifficultyItem)Phone.screen(29);
        Phone.until(3000, new Phone.Condition() {
            public boolean holds() {
                return check.mode != 5;
            }
        });
        return check;
    }

    @Test
    public void anOwnPuzzleWithTooFewGivensARepeatedDigitOrTwoSolutionsIsRefused() throws Exception {
        menu(2);
        SudokuScreen play = (SudokuScreen)Phone.screen(32);
        moveTo(play, 0);
        digit(4);
        Phone.arrow(Canvas.RIGHT, 1);
        // Two 4s in row 0 are only two digits. The too-few message (mode 3) is what the check
        // reports, with no Play offered.
        digit(4);
        Phone.key(Phone.LEFT_KEY);
        DifficultyItem check = checked();
        assertEquals(3, check.mode);
        assertEquals("Enter at least 22 digits.", text(Engine.entryAt(6, check.panel)));
        assertFalse(check.leftKey.hasChild);
        Phone.key(Phone.LEFT_KEY);
        // Without Play, LEFT_KEY leaves the check screen (29) showing.
        assertSame(check, Phone.screen(29));

        // Back on the board, more digits: the repeated 4 is found.
        Phone.key(Phone.RIGHT_KEY);
        play = (SudokuScreen)Phone.screen(32);
        Board dealt = new Board();
        Engine.generatePuzzle(0, dealt);
        Engine.acquireLock();
        // Cells 2 to 80 come from the dealt puzzle, while cells 0 and 1 keep their two 4s. The
        // check reports mode 2, again without Play.
        for (int cell = 2; cell < 81; cell++) {
            play.board.cells.values[cell] = dealt.cells.values[cell];
        }
        Engine.releaseLock();
        Phone.key(Phone.LEFT_KEY);
        DifficultyItem again = checked();
        assertEquals(2, again.mode);
        assertFalse(again.leftKey.hasChild);

        // A solved board without its 1s and 2s: they can trade places, so it has two solutions.
        Phone.key(Phone.RIGHT_KEY);
        play = (SudokuScreen)Phone.screen(32);
        Engine.acquireLock();
        for (int cell = 0; cell < 81; cell++) {
            int digit = dealt.cells.solution[cell];
            // Digits above 2 stay as givens, and every 1 and 2 is left empty. Each pair can swap,
            // so the check reports mode 0.
            play.board.cells.values[cell] = digit > 2 ? 16 | digit : 0;
        }
        Engine.releaseLock();
        Phone.key(Phone.LEFT_KEY);
        DifficultyItem twice = checked();
        assertEquals(0, twice.mode);
        assertFalse(twice.leftKey.hasChild);
    }

    @Test
    public void withAutoFillADigitTakesItsMarkOffItsRowColumnAndBox() throws Exception {
        SudokuScreen play = newGame(0);
        int[] values = play.board.cells.values;
        int cell = emptyCell(play.board);
        // + binds before <<, so the mark is bit digit + 4; digit 7 gives 1 << 11.
        int mark = 1 << play.board.cells.solution[cell] + 4;
        // The digit's mark in every other open cell, of its row, column and box and of the others.
        Engine.acquireLock();
        game.autoFill = true;
        for (int other = 0; other < 81; other++) {
            if (other != cell && (values[other] & 15) == 0) {
                values[other] |= mark;
            }
        }
        Engine.releaseLock();
        moveTo(play, cell);
        digit(play.board.cells.solution[cell]);
        for (int other = 0; other < 81; other++) {
            boolean peer = other / 9 == cell / 9 || other % 9 == cell % 9
                    || other / 27 == cell / 27 && other % 9 / 3 == cell % 9 / 3;
            if (other != cell && (values[other] & 15) == 0) {
                // Peers lose the placed digit's mark, and every other open cell keeps it.
                assertEquals(!peer, (values[other] & mark) != 0);
            }
        }
    }

    @Test
    public void playTimeRunsWithTheGameAndShowsOnTheStatistics() throws Exception {
        final SudokuScreen play = newGame(0);
        final int start = game.elapsed;
        Phone.until(2000, new Phone.Condition() {
            public boolean holds() {
                // elapsed is in milliseconds and grows while the game screen is up; 300 of them
                // must pass within two seconds.
                return game.elapsed >= start + 300;
            }
        });
        Engine.acquireLock();
        game.elapsed = 0;
        // 86400000 ms is one day, plus two hours (2 * 3600000) and seven minutes (7 * 60000). The
        // whole day is carried into days.
        Engine.addElapsed(86400000 + 2 * 3600000 + 7 * 60000, game);
        assertEquals(1, game.days);
        Engine.releaseLock();
        Phone.key(Phone.RIGHT_KEY);
        Phone.screen(18);
        Bank menu = (Bank)Phone.screen(18).group;
        Phone.arrow(Canvas.UP, 1);
        assertEquals(5, menu.channel);
        Phone.key(Phone.LEFT_KEY);
        menu(4);
        Screen stats = Phone.screen(19);
        assertEquals("01d 02h 07m", text(Engine.entryAt(8, stats.panel)));
        assertFalse(Engine.isFreshGame(game));
    }

    // Holds 0 down for more than three seconds (the phone repeats it), then lets it go.
    private static void hold0() throws Exception {
        // The canvas callbacks are called directly: twelve repeats 300 ms apart hold 0 for 3.6
        // seconds. Waiting for an empty queue lets the hold be handled before any digit follows.
        Engine.gameCanvas.keyPressed(Canvas.KEY_NUM0);
        for (int i = 0; i < 12; i++) {
            Thread.sleep(300);
            Engine.gameCanvas.keyRepeated(Canvas.KEY_NUM0);
        }
        Engine.gameCanvas.keyReleased(Canvas.KEY_NUM0);
        Phone.until(5000, new Phone.Condition() {
            public boolean holds() {
                return Engine.app.queueSize == 0;
            }
        });
    }

    @Test
    public void holdingZeroOpensTheHiddenCodesAndEachCodeTakesEffect() throws Exception {
        final SudokuScreen play = newGame(0);
        Board board = play.board;
        hold0();
        assertTrue(play.enteringCode);
        assertTrue(play.screenPanel.hidden);
        // A code is six digits keyed one after another; after the sixth, code entry closes and the
        // panel shows again.
        int[] time = { 8, 4, 6, 3, 4, 4 };
        for (int d : time) {
            digit(d);
        }
        assertFalse(play.enteringCode);
        assertFalse(play.screenPanel.hidden);
        assertEquals(0, game.days);
        // The 1000 ms margin allows for the clock still running between the code and this assert.
        assertEquals(23 * 3600000 + 59 * 60000, game.elapsed, 1000);
        assertTrue(game.solved);

        hold0();
        for (int d : new int[] { 6, 4, 7, 2, 3, 3 }) {
            digit(d);
        }
        assertEquals(490, game.points);

        // All but the last open cell get their digit; it gets the cursor.
        hold0();
        for (int d : new int[] { 3, 4, 6, 4, 7, 4 }) {
            digit(d);
        }
        int open = 0;
        for (int cell = 0; cell < 81; cell++) {
            open += Engine.isFilled(cell, board.cells) ? 0 : 1;
        }
        assertEquals(1, open);
        // The one cell left open is the one under the cursor.
        assertFalse(Engine.isFilled(board.cursor, board.cells));

        // A wrong code changes nothing; # ends the entry early.
        hold0();
        for (int d : new int[] { 1, 2, 3, 4, 5, 6 }) {
            digit(d);
        }
        hold0();
        // # closes the entry before any digit, and points stay 490, so neither the wrong code nor
        // the early end changed them.
        Phone.key(Canvas.KEY_POUND);
        assertFalse(play.enteringCode);
        assertEquals(490, game.points);
    }
}
