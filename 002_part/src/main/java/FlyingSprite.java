/**
 * A hint sprite on the game's clock (sendHintSprite): while clock is below 0 it waits hidden; then it
 * shows and moves through its points (moves: x, y pairs), from one to the next in speed ms, rests
 * on the last one as long and leaves the board and the clock.
 */
public final class FlyingSprite extends Mover {
    // Milliseconds since the sprite set off.
    public int clock;

    public void update(int time, int delta) {
        Element sprite = (Element)this.target;
        this.clock += delta;
        if (this.clock < 0) {
            return;
        }
        int step = this.clock / this.speed;
        int last = this.moves.length / 2 - 1;
        if (step > last) {
            SudokuGame.attachNode(null, sprite);
            SudokuGame.removeItem(this, SudokuGame.context.game.ticker);
            return;
        }
        int x = this.moves[step * 2];
        int y = this.moves[step * 2 + 1];
        if (step < last) {
            int part = this.clock % this.speed;
            x += (this.moves[step * 2 + 2] - x) * part / this.speed;
            y += (this.moves[step * 2 + 3] - y) * part / this.speed;
        }
        if (sprite.hidden) {
            sprite.hidden = false;
        }
        SudokuGame.placeAt((short)x, (short)y, sprite);
    }
}
