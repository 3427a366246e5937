import java.io.InputStream;

/**
 * A panel: the stream its records are read from and its load status (0 released, 1 queued,
 * 2 reading, 3 loaded, 6 missing), its bytes, its entries and where each entry's record starts.
 */
public final class Panel {
    public InputStream input;
    public int status;
    public byte kind;
    // The file while it is read, its bytes after the header and how many have arrived.
    public SaveReader reader;
    public byte[] data;
    public int size;
    // Entries decoded so far; offsets[i] is where entry i's record starts in data (0: no entry).
    public Object[] entries;
    public int[] offsets;
    // The entry entryAt(-1) gives next.
    public int next;
}
