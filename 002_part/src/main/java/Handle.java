/**
 * A sound channel of a SceneState: the clip it plays, or played last.
 */
public final class Handle {
    public SoundClip clip;
}
