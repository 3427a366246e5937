/**
 * Image record.
 */
public class Texture extends ByteRecord {
}
