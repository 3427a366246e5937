/**
 * Base of the resource readers.
 */
public abstract class RecordBase {
}
