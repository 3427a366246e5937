/*
 * Holds a sound's raw bytes, name and media Player, starting with an empty name and no data.
 */
import javax.microedition.media.Player;

public final class SoundClip
{
    public byte data[];
    public String name;
    public Player player;

    public SoundClip() {
        name = new String();
        data = null;
    }

}
