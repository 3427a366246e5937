/**
 * The sound state: volume level, the channels (one) and the table of the sound files; constructing
 * one registers it on the shared context.
 */
public final class SceneState {
    public Handle[] channels;
    public NodeTable fileTable;
    public short scale;
    public boolean dirty;
    public short level;

    public SceneState() {
        this.channels = null;
        this.level = 255;
        this.fileTable = new NodeTable();
        // With level 255 this gives 255*256>>8 = 255.
        this.scale = (short)(this.level * 256 >> 8);
        Engine.context.sceneState = this;
        Handle[] h = new Handle[1];
        int i = 0;
        while (i < 1) {
            h[i] = new Handle();
            ++i;
        }
        this.channels = h;
    }

}
