import java.util.Hashtable;

/**
 * Table of the sound clips of a SceneState: the bytes of each sound file by its name, read once
 * for all the clips that share the file.
 */
public final class NodeTable {
    public Hashtable files = new Hashtable();
}
