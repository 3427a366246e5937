/**
 * The game under its second name: Sudoku and GameCanvas build and drive it as Engine, the screens
 * call the same helpers through SudokuGame.
 */
public final class Engine extends SudokuGame {
}
