/*
 * Checks SudokuGame's static rules (filled and solved tests, the solver, puzzle dealing, hints,
 * digit entry and ranks) on CellState boards built from one fixed valid grid. A cell's value keeps
 * its digit in the low four bits and marks a given with 16, and 0 is an empty cell. countSolutions
 * is a separate backtracking counter that confirms the dealt puzzles have one solution without
 * trusting SudokuGame's own solver. The last test ends the shared phone and builds a bare Engine
 * to check the point thresholds.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The Sudoku rules of SudokuGame over the game's Board, CellState and Puzzle.
 */
public class SudokuRulesTest {
    // A valid full grid: row r is 1..9 shifted by 3r + r/3.
    private static int gridDigit(int cell) {
        // Each row is shifted by 3 from the one above, plus 1 more per band of three rows. Cell 10
        // (row 1, column 1) gives (3 + 0 + 1) % 9 + 1 = 5.
        return (3 * (cell / 9) + cell / 27 + cell % 9) % 9 + 1;
    }

    // The grid as a board: every cell a given, except those holding one of the open digits; solution holds the grid.
    private static CellState board(int... openDigits) {
        CellState cs = new CellState();
        for (int cell = 0; cell < 81; cell++) {
            cs.solution[cell] = (byte)gridDigit(cell);
            // 16 marks the cell as a given; the low four bits hold its digit.
            cs.values[cell] = 16 | gridDigit(cell);
            for (int digit : openDigits) {
                if (gridDigit(cell) == digit) {
                    cs.values[cell] = 0;
                }
            }
        }
        return cs;
    }

    private static int[] digits(String puzzle) {
        int[] values = new int[81];
        for (int cell = 0; cell < 81; cell++) {
            // A '.' becomes 0, and clues carry no given bit 16, unlike board().
            values[cell] = puzzle.charAt(cell) == '.' ? 0 : puzzle.charAt(cell) - '0';
        }
        return values;
    }

    // Independent check: the number of solutions of the digits, counted up to 2 by plain backtracking.
    private static int countSolutions(int[] values) {
        // Picks the empty cell with the fewest free digits, so the search branches as little as
        // possible; bit d of a mask is set when digit d is free there.
        int best = -1;
        int bestMask = 0;
        for (int cell = 0; cell < 81; cell++) {
            if (values[cell] == 0) {
                int mask = 0;
                for (int digit = 1; digit <= 9; digit++) {
                    boolean free = true;
                    for (int other = 0; other < 81; other++) {
                        // A peer shares the row, the column, or the box, where cell / 27 picks the
                        // band and column / 3 the stack.
                        boolean peer = other / 9 == cell / 9 || other % 9 == cell % 9
                                || other / 27 == cell / 27 && other % 9 / 3 == cell % 9 / 3;
                        free &= other == cell || !peer || values[other] != digit;
                    }
                    mask |= free ? 1 << digit : 0;
                }
                if (best == -1 || Integer.bitCount(mask) < Integer.bitCount(bestMask)) {
                    best = cell;
                    bestMask = mask;
                }
            }
        }
        // No empty cell is left, so this filling counts as one solution.
        if (best == -1) {
            return 1;
        }
        int found = 0;
        // Stops once two solutions are found and resets each tried cell to 0, so values is
        // unchanged on return; a cell whose mask is 0 adds nothing, so it is a dead end.
        for (int digit = 1; digit <= 9 && found < 2; digit++) {
            if ((bestMask & 1 << digit) != 0) {
                values[best] = digit;
                found += countSolutions(values);
                values[best] = 0;
            }
        }
        return Math.min(found, 2);
    }

    @Test
    public void onlyTheSolutionDigitsSolveTheBoard() {
        CellState cs = board(3);
        assertFalse(SudokuGame.isFullBoard(cs));
        assertFalse(SudokuGame.isSolvedBoard(cs));
        for (int cell = 0; cell < 81; cell++) {
            SudokuGame.setValue(cell, cs.solution[cell], cs);
        }
        assertTrue(SudokuGame.isSolvedBoard(cs));
        // Cells 2 and 11 (digits 3 and 6) trade their digits: still full, no longer solved.
        SudokuGame.setValue(2, 6, cs);
        SudokuGame.setValue(11, 3, cs);
        assertTrue(SudokuGame.isFullBoard(cs));
        // isFilled is false for cell 2 although it holds a digit, because that digit differs from
        // the solution.
        assertFalse(SudokuGame.isFilled(2, cs));
        assertTrue(SudokuGame.isFilled(0, cs));
        assertFalse(SudokuGame.isSolvedBoard(cs));
    }

    @Test
    public void solverTellsOneSolutionFromTwoAndNone() {
        CellState one = board(1);
        byte[] solution = new byte[81];
        Puzzle p = new Puzzle(one.values, solution);
        // With a single solution, solveState returns true and writes it into the array passed to
        // Puzzle.
        assertTrue(SudokuGame.solveState(p));
        for (int cell = 0; cell < 81; cell++) {
            assertEquals(gridDigit(cell), solution[cell]);
        }
        // With every 1 and 2 open, the 1s and 2s can trade places: two solutions.
        p = new Puzzle(board(1, 2).values, new byte[81]);
        assertFalse(SudokuGame.solveState(p));
        // False alone does not tell two solutions from none; valid stays true for two and becomes
        // false for none.
        assertTrue(p.valid);
        // A second 5 in row 0: no solution.
        int[] values = board(1).values;
        // Cell 1 becomes a plain 5 while cell 4 of the same row already holds 5.
        values[1] = 5;
        p = new Puzzle(values, new byte[81]);
        assertFalse(SudokuGame.solveState(p));
        assertFalse(p.valid);
    }

    @Test
    public void solverPassesItsDepthWhenTheSearchNeedsIt() {
        String puzzle = "6.5..3.......1.....3.7.9.24..6.54..1...........9...64..6....2..7.3..5...8.41..9.7";
        String answer = "695243178472518369138769524286354791347691852519872643961437285723985416854126937";
        byte[] solution = new byte[81];
        Puzzle p = new Puzzle(digits(puzzle), solution);
        assertTrue(SudokuGame.solveState(p));
        assertEquals(81, p.depth);
        for (int cell = 0; cell < 81; cell++) {
            assertEquals(answer.charAt(cell) - '0', solution[cell]);
        }
    }

    @Test
    public void everyLevelDealsAPuzzleWithOneSolution() {
        // The fixed seed makes the dealt puzzles the same on every run; each level is dealt five
        // times.
        SudokuGame.random.setSeed(12);
        for (int level = 0; level < SudokuGame.levelGivens.length; level++) {
            for (int round = 0; round < 5; round++) {
                Board board = new Board();
                SudokuGame.generatePuzzle(level, board);
                assertEquals(level, board.level);
                int[] values = new int[81];
                int givens = 0;
                for (int cell = 0; cell < 81; cell++) {
                    if ((board.cells.values[cell] & 16) != 0) {
                        values[cell] = board.cells.values[cell] & 15;
                        assertEquals(board.cells.solution[cell], values[cell]);
                        ++givens;
                    } else {
                        assertEquals(0, board.cells.values[cell]);
                    }
                }
                assertTrue(givens >= SudokuGame.levelGivens[level] && givens < 40);
                assertEquals(1, countSolutions(values));
                CellState solved = new CellState();
                for (int cell = 0; cell < 81; cell++) {
                    // Every cell of the filled solution must have zero conflicts, which shows the
                    // hidden grid is itself valid.
                    solved.values[cell] = solved.solution[cell] = board.cells.solution[cell];
                }
                for (int cell = 0; cell < 81; cell++) {
                    assertEquals(0, SudokuGame.conflictCount(cell, solved));
                }
            }
        }
    }

    @Test
    public void hintNamesAnOpenCellAndItsDigit() {
        CellState cs = board();
        // Cells 0, 40 and 80 lie in different rows, columns and boxes.
        cs.values[0] = cs.values[40] = cs.values[80] = 0;
        int[] hintCells = new int[81];
        // A fresh board's list is full (zeros), so the caller clears it to -1 and asks again.
        assertEquals(-1, SudokuGame.solve(hintCells, cs));
        java.util.Arrays.fill(hintCells, -1);
        int cell = SudokuGame.solve(hintCells, cs);
        assertTrue(cell == 0 || cell == 40 || cell == 80);
        assertEquals(cell, hintCells[0]);
        assertEquals(gridDigit(cell), cs.solution[cell]);
        for (int digit = 1; digit <= 9; digit++) {
            assertEquals(digit == gridDigit(cell), SudokuGame.isCandidateValid(cell, digit, cs));
        }
        // A wrong digit counts as open; the named cell is not named again.
        SudokuGame.setValue(40, gridDigit(40) % 9 + 1, cs);
        int next = SudokuGame.solve(hintCells, cs);
        assertTrue(next != cell && (next == 0 || next == 40 || next == 80));
    }

    @Test
    public void entryRefusesAMarkOnADigitAndAnOwnPuzzleClearsItsGivens() {
        Board board = new Board();
        board.cells = board(4);
        board.cursor = 3;
        // Cell 3 holds a 4 in the grid and is open in board(4), so 5 goes in as a plain digit.
        SudokuGame.enterDigit(5, board);
        board.inputMode = 1;
        // In input mode 1 (marks, going by the test's name), entering on a cell that already holds
        // a digit is refused and the 5 stays.
        assertFalse(SudokuGame.enterDigit(4, board));
        assertEquals(5, board.cells.values[3]);
        // While an own puzzle is entered, givens can change.
        board.phase = 3;
        board.cursor = 0;
        // Cell 0 is a given 1, yet in phase 3 digit 0 clears it.
        assertTrue(SudokuGame.enterDigit(0, board));
        assertEquals(0, board.cells.values[0]);
    }

    @Test
    public void rankFollowsThePoints() throws Exception {
        // Stops the running MIDlet, then sets up a fresh Context and a 320x240 renderer before new
        // Engine() builds a game with no points.
        Phone.end();
        Engine.context = new Context();
        Engine.createRenderer(Engine.makeIntTriple(320, 240, 18));
        SudokuGame game = new Engine();
        assertEquals(0, SudokuGame.rankOf(game));
        // Ten points short of nextRankPoints the rank is still 0; reaching the threshold exactly
        // gives rank 1.
        game.points = SudokuGame.nextRankPoints(game) - 10;
        assertEquals(0, SudokuGame.rankOf(game));
        game.points += 10;
        assertEquals(1, SudokuGame.rankOf(game));
        // At 999990 points the rank is 6, and nextRankPoints no longer lies above the points.
        game.points = 999990;
        assertEquals(6, SudokuGame.rankOf(game));
        assertTrue(SudokuGame.nextRankPoints(game) <= game.points);
    }
}
