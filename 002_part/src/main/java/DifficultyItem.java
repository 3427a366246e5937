/**
 * Checks the game board once, after a target is set, and reports the verdict through mode and a
 * sound. enter copies the texts of panel entries 7 and 14 into widgets 5 and 6 and attaches the
 * screen to the game ticker. update counts cells whose value has bit 4 set; for example 30 such
 * cells with no digit repeated in any row, column or box leave the answer to the solver. Mode 1
 * plays the passed sound, sets board status 2, raises entry flag 1 and saves; every other mode
 * plays the failed sound. checked stops repeats, and mode stays 5 until the check.
 */
public final class DifficultyItem extends Screen {
    public byte mode;
    public boolean checked;

    public DifficultyItem(byte slot) {
        super(slot);
        this.mode = 5;
    }

    @Override
    public final void enter() {
        TextWidget tw;
        tw = (TextWidget)Engine.entryAt(5, this.panel);
        Engine.setText((Text)Engine.entryAt(7, this.panel), tw);
        tw = (TextWidget)Engine.entryAt(6, this.panel);
        Engine.setText((Text)Engine.entryAt(14, this.panel), tw);
        super.enter();
        Engine.attachScreen(this);
        Engine.bindTicker(this, Engine.context.game.ticker);
    }

    @Override
    public final void update(int time, int delta) {
        if (this.target != null && !this.checked) {
            Engine game = (Engine)Engine.context.game;
            Board board = game.board;
            SoundClip sound = game.checkFailedSound;
            CellState cs = board.cells;
            Puzzle puzzle = new Puzzle(cs.values, cs.solution);
            int given = 0;
            int cell = 0;
            while (cell < 81) {
                int n = (cs.values[cell] & 16) >> 4;
                if (n != 0) {
                    ++given;
                }
                ++cell;
            }
            // 3: fewer than 22 givens, 4: board full, otherwise the result of checkPuzzle
            int d = given < 22 ? 3 : (given == 81 ? 4 : checkPuzzle(puzzle));
            this.mode = (byte)d;
            if (this.mode == 1) {
                sound = game.checkPassedSound;
                board.status = 2;
                game.entryPending[1] = true;
                game.saveGame();
            }
            Engine.attachScreen(this);
            Engine.playSound(sound, (byte)1, game);
            this.checked = true;
        }
        super.update(time, delta);
    }

    // 2 when a digit appears twice in a box, row or column; else 1 if the solver accepts the grid, 0 if not
    private static int checkPuzzle(Puzzle puzzle) {
        int boxCount = 0;
        int colCount = 0;
        int rowCount = 0;
        int unit = 0;
        while (unit < 9) {
            int pos;
            int digit = 1;
            while (digit <= 9) {
                int n = 0;
                while (n < 9) {
                    pos = puzzle.units[unit][n][1];
                    if ((puzzle.values[pos] & 16) >> 4 != 0 && (puzzle.values[pos] & 15) == digit) {
                        ++boxCount;
                    }
                    pos = puzzle.units[unit][n][0];
                    if ((puzzle.values[pos] & 16) >> 4 != 0 && (puzzle.values[pos] & 15) == digit) {
                        ++rowCount;
                    }
                    pos = puzzle.units[n][unit][0];
                    if ((puzzle.values[pos] & 16) >> 4 != 0 && (puzzle.values[pos] & 15) == digit) {
                        ++colCount;
                    }
                    ++n;
                }
                if (boxCount > 1 || colCount > 1 || rowCount > 1) {
                    return 2;
                }
                boxCount = colCount = rowCount = 0;
                ++digit;
            }
            ++unit;
        }
        boolean isSingle = Engine.solveState(puzzle);
        return isSingle ? 1 : 0;
    }

}
