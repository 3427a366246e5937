import java.util.Vector;

/**
 * State shared by the MIDlet, the canvas and the game: the MIDlet, the game root, the sound state
 * and the panel loads still in progress.
 */
public final class Context {
    public Sudoku owner;
    public SudokuGame game;
    public SceneState sceneState;
    public Vector pendingLoads;
}
