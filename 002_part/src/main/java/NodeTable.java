/**
 * Table of the sound clips of a SceneState.
 */
public final class NodeTable {
}
