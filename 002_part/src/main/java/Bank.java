/**
 * List of channels (tabs); channel is the selected one, -1 for none.
 */
public class Bank extends ScrollList {
    public int channel = -1;
}
