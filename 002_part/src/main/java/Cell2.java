import java.io.InputStream;

/**
 * A panel: the stream its records are read from and its load status code.
 */
public final class Cell2 {
    public InputStream input;
    public int code;
}
