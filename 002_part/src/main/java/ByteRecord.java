/**
 * Base record with id, length, byte data, width and height.
 */
public abstract class ByteRecord {
    public short id;
    public short length;
    public byte[] data;
    public short width;
    public short height;

    public ByteRecord() {
        this.data = null;
    }

}
