/*
 * Builds a minimal engine for each test and checks where events stop in its element tree. setUp
 * resets the phone, installs a fresh Context and renderer, and makes a new Engine as the root.
 * Each test hangs Recorder or ProbeScreen nodes under that root with Engine.attachNode, then sends
 * one event or key command and inspects what each node logged. Recorder stores every event as
 * "what:extra". ProbeScreen stores each action as the command plus " down" or " up", and notes the
 * game's focus index when reset runs.
 */
import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

/**
 * Event routing through the game: a screen is offered an event through handleScreenEvent first, and
 * an event an element handles goes no further.
 */
public class EngineEventsTest {

    static class Recorder extends Container {
        final List<String> seen = new ArrayList<String>();
        /**
         * handleEvent returns this flag, and true makes the element claim the event; the first
         * test shows the parent then sees nothing.
         */
        boolean consume;

        public boolean handleEvent(Element source, int what, int extra) {
            seen.add(what + ":" + extra);
            return consume;
        }
    }

    static class ProbeScreen extends Screen {
        final List<String> actions = new ArrayList<String>();
        /**
         * Stays -1 until reset runs, so the later check for 5 proves that reset was actually
         * called.
         */
        int focusAtReset = -1;

        ProbeScreen() {
            super((byte)99);
        }

        public void onAction(int command, boolean released) {
            actions.add(command + (released ? " up" : " down"));
        }

        public void reset() {
            focusAtReset = Engine.context.game.focusIndex;
            super.reset();
        }
    }

    private SudokuGame game;

    @Before
    public void setUp() throws Exception {
        Phone.end();
        Engine.context = new Context();
        Engine.createRenderer(Engine.makeIntTriple(320, 240, 18));
        game = new Engine();
    }

    @Test
    public void handledEventStopsAtTheElement() {
        Recorder parent = new Recorder();
        Recorder child = new Recorder();
        child.consume = true;
        Engine.attachNode(game, parent);
        Engine.attachNode(parent, child);

        // The child consumes -125, so the parent's log stays empty.
        Engine.dispatchEvent(child, -125, 0, child);

        assertEquals(Arrays.asList("-125:0"), child.seen);
        assertEquals(0, parent.seen.size());
    }

    @Test
    public void screenTakesKeysThroughHandleScreenEvent() {
        Recorder parent = new Recorder();
        ProbeScreen screen = new ProbeScreen();
        Engine.attachNode(game, parent);
        Engine.attachNode(parent, screen);
        Engine.bindSource(screen, game);

        // A press and then a release arrive as "1 down" and "1 up"; the parent's empty log shows
        // the screen took both.
        Engine.sendKeyCommand(1, false, game);
        Engine.sendKeyCommand(1, true, game);

        assertEquals(Arrays.asList("1 down", "1 up"), screen.actions);
        assertEquals(0, parent.seen.size());
    }

    @Test
    public void screenCleansUpInHandleScreenEventBeforeTheWidgetChainRuns() {
        ProbeScreen screen = new ProbeScreen();
        Engine.attachNode(game, screen);
        game.tailWidget = screen;
        // A nonzero focus index tells the value seen inside reset (5) apart from the 0 that
        // Widget's -115 handling sets afterwards.
        game.focusIndex = 5;

        Engine.dispatchEvent(screen, -115, 0, screen);

        // reset() ran from handleScreenEvent while focus was untouched; Widget's -115 then reset focus.
        assertEquals(5, screen.focusAtReset);
        assertEquals(0, game.focusIndex);
    }
}
