/**
 * List of channels (tabs); channel is the selected one, -1 for none.
 */
public class Bank extends ScrollList {
    public int channel = -1;

    /**
     * Keys go first to what the selected channel stands for (Option.resolve: a spinner's arrows).
     */
    public boolean handleEvent(Element source, int event, int param) {
        if (this.channel != -1 && event >= -121 && event <= -119) {
            Element focus = ((Option)this.items[this.channel]).resolve();
            if (focus != this.items[this.channel] && focus.handleEvent(source, event, param)) {
                return true;
            }
        }
        return super.handleEvent(source, event, param);
    }

    /**
     * The keys the list does not scroll by (up and down, or left and right for an inverted bank)
     * select the channel before or after, passing disabled ones (and round, with wrap); fire
     * presses and activates the selected channel.
     */
    public boolean handleKey(int event, int param) {
        if (this.channel == -1) {
            return false;
        }
        int step = param == (this.inverted ? 3 : 1) ? -1 : param == (this.inverted ? 4 : 2) ? 1 : 0;
        if (step != 0) {
            if (event == -119) {
                int i = this.channel;
                do {
                    i += step;
                    if (i < 0 || i >= this.itemCount) {
                        if (!this.wrap) {
                            return true;
                        }
                        i = (i + this.itemCount) % this.itemCount;
                    }
                } while (!SudokuGame.getChannel(i, this).enabled);
                SudokuGame.switchGroup(i, true, true, true, this);
            }
            return true;
        }
        if (param == 17) {
            SudokuGame.setFlagState(event != -121, SudokuGame.getChannel(this.channel, this));
            return true;
        }
        return false;
    }
}
