/**
 * A sound channel of a SceneState.
 */
public final class Handle {
}
