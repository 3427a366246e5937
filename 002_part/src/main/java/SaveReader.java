/*
 * Opens a named stream through attachReader and reads a two-int header giving the start offset and
 * the block size, then seeks the stream back to 0.
 */
import java.io.InputStream;

/**
 * Reader for a file named "/" + name + "." + part (attachReader adds the part), read in 4096-byte
 * blocks.
 */
public final class SaveReader
extends RecordBase {
    public Text root;
    public InputStream stream;
    public byte[] buffer;
    public int count;
    public int blockSize;
    public int pos;
    public int start;
    public int end;

    public SaveReader(Text name) {
        this.buffer = new byte[4];
        this.root = new Text();
        Text target = this.root;
        Text slash = Engine.singleByteString((byte)47);
        Text joined = Engine.joinText(name.bytes, slash);
        Engine.assignText(Engine.joinText(Engine.singleByteString((byte)46).bytes, joined), target);
        Engine.attachReader(0, this);
        // With no stream, the header fields keep their defaults.
        if (this.stream != null) {
            this.blockSize = 4096;
            this.pos = this.blockSize;
            int first = Engine.readStreamInt(this);
            int second = Engine.readStreamInt(this);
            this.count += 8;
            // A zero first value, or one above second, falls back to second: a header of 0 and 512
            // gives start 512 and block size 512.
            if (first == 0 || second < first) {
                first = second;
            }
            this.pos = first;
            this.blockSize = second;
            this.start = first;
            Engine.seekStream(0, this);
        }
    }
}
