/**
 * Element drawn from one of several image frames.
 */
public class Sprite2 extends Element {
}
