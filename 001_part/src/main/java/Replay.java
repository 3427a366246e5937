/**
 * What is left of the replay state: the frame counter, which the intro loader
 * (ResourceLoader.updateIntro, step 2) zeroes. Nothing else reads or writes it.
 */
final class Replay {
    static int frame;
}
