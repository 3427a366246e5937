/**
 * Exposes a constant four past ResourceLoader.baseOffset, fixed when the interface initialises.
 */
public interface Offsets {

	int offset = ResourceLoader.baseOffset + 4;

}
