/**
 * The drawing interface of the sprite and font sheets. It declares no members.
 */
interface Drawable {
}
