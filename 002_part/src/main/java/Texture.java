/**
 * Image record. The art is placeholder boxes: the fill colour inside a one-pixel outline, each
 * left out when its alpha byte is 0.
 */
public class Texture extends ByteRecord {
    public int fill;
    public int outline;
}
