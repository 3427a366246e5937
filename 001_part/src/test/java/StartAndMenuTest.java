/*
 * Checks start-up, the main menu and its screens by pressing keys and reading the game's statics
 * by name through Phone. text and labels rebuild the strings the open list menu draws from its
 * text ids, and moveTo and choose step its cursor with DOWN and confirm with FIRE. Screen order is
 * checked either by waiting for gameState values or by comparing the list Phone.record collects
 * against an expected sequence. Saving is checked by relaunching on the same phone and reading
 * options and money back.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * Start-up, main menu, options, help, credits and quit, driven through the phone's keys.
 */
public class StartAndMenuTest {

    // The text the menus draw for an id; getText serves ids from 1, the fonts draw id 0 too.
    private static String text(int id) throws Throwable {
        // getText does not serve id 0, so its text is read straight from textData. The bytes run
        // from 0 to one short of the first offset and are decoded as UTF-8. For example,
        // textOffsets[0] = 10 gives bytes 0 to 8. Masking with 0xffff reads the short as unsigned,
        // so offsets above 32767 stay positive.
        if (id == 0) {
            byte[] data = (byte[])Phone.get("textData");
            return new String(data, 0, (((short[])Phone.get("textOffsets"))[0] & 0xffff) - 1, "UTF-8");
        }
        return (String)Phone.call("getText", id);
    }

    // The labels of the list menu now open.
    private static String[] labels() throws Throwable {
        int[] items = (int[])Phone.get("actionTable");
        String[] labels = new String[items.length];
        for (int i = 0; i < items.length; i++) {
            // A row's label is its text plus, when menuLabelSuffix[i] is 0 or more, a second text
            // appended; a negative suffix adds nothing.
            int suffix = ((int[])Phone.get("menuLabelSuffix"))[i];
            labels[i] = text(items[i]) + (suffix >= 0 ? text(suffix) : "");
        }
        return labels;
    }

    // Moves the cursor of the list menu now open down to a row.
    private static void moveTo(int row) throws Exception {
        // The row must exist in the open menu. DOWN wraps, so any such row is reached; otherwise
        // the loop never ends.
        while (Phone.getInt("cursorIndex") != row) {
            Phone.key(Phone.DOWN);
        }
    }

    // Moves the cursor to a row and confirms it.
    private static void choose(int row) throws Exception {
        moveTo(row);
        Phone.key(Phone.FIRE);
    }

    @Test
    public void startGoesThroughLoadingAndTheSoundQuestionToTheTitleAndMainMenu() throws Throwable {
        // Stopping first and recording before launch makes the recorded list start with this
        // game's own states.
        Phone.stop();
        Phone.record();
        Phone.launch();
        Phone.waitForState(5);
        assertEquals("Enable sound?", text(Phone.getInt("menuTitle")));
        assertEquals(Arrays.asList("Yes", "No"), Arrays.asList(labels()));
        // The sound question opens on row 1, No; UP moves to Yes.
        assertEquals(1, Phone.getInt("cursorIndex"));
        Phone.key(Phone.UP);
        Phone.key(Phone.FIRE);
        Phone.waitForState(3);
        // The gauge follows the loading steps.
        Phone.waitFor(new Phone.Condition() {
            public boolean holds() throws Exception {
                // Past step 25 of loading the state must still be 3, which shows the loading steps
                // run inside that state.
                return Phone.getInt("loadStep") > 25;
            }
        });
        assertEquals(3, Phone.state());
        Phone.waitForState(6);
        assertEquals("Press any key", text(26));
        // Sound is on: the title music got a player from the media API; without an audio device
        // it fails quietly and the game goes on.
        assertTrue(Phone.getBoolean("soundEnabled"));
        assertEquals(0, Phone.getInt("currentSound"));
        // Any key leaves the title; '5' is used to show that it need not be FIRE.
        Phone.key('5');
        Phone.waitForState(7);
        List<Integer> seen = Phone.recorded();
        // The recorder may have logged -1 before the game came up, so the list is cut at the first
        // 100.
        seen = seen.subList(seen.indexOf(100), seen.size());
        assertEquals(Arrays.asList(100, 0, 1, 2, 5, 3, 6, 7), seen);
        assertEquals(0, Phone.getInt("cursorIndex"));
        // A start-up mask narrower than the map lands centred, each row whole.
        int[] mask = { 0xff000001, 0xff000002, 0xff000003, 0xff000004, 0xff000005, 0xff000006 };
        int[] pixels = new int[10];
        // With offset 1 and a row stride of 5 in a 10-pixel array, row 0 fills indices 1 to 3 and
        // row 1 fills indices 6 to 8; the rest stays 0.
        Phone.call("copyImageRegion", javax.microedition.lcdui.Image.createRGBImage(mask, 3, 2, false), pixels, 1, 5, 0, 0, 3, 2);
        assertArrayEquals(new int[] { 0, mask[0], mask[1], mask[2], 0, 0, mask[3], mask[4], mask[5], 0 }, pixels);
    }

    @Test
    public void mainMenuItemsOpenTheirScreensAndBackReturns() throws Throwable {
        Phone.mainMenu();
        assertEquals(Arrays.asList("Quick race", "Career", "Options", "Help", "Credits", "Quit"), Arrays.asList(labels()));
        // The cursor wraps both ways.
        moveTo(0);
        Phone.key(Phone.UP);
        assertEquals(5, Phone.getInt("cursorIndex"));
        Phone.key(Phone.DOWN);
        assertEquals(0, Phone.getInt("cursorIndex"));

        int[] rows = { 2, 3, 4 };
        int[] screens = { 8, 9, 10 };
        for (int i = 0; i < rows.length; i++) {
            // Options (8), help (9) and credits (10) each return to the menu on SOFT_RIGHT with
            // the cursor kept on the row chosen.
            choose(rows[i]);
            Phone.waitForState(screens[i]);
            Phone.key(Phone.SOFT_RIGHT);
            Phone.waitForState(7);
            assertEquals(rows[i], Phone.getInt("cursorIndex"));
        }
        // Quit opens the confirm (11), and SOFT_RIGHT backs out of it without quitting.
        choose(5);
        Phone.waitForState(11);
        Phone.key(Phone.SOFT_RIGHT);
        Phone.waitForState(7);

        choose(1);
        Phone.waitForState(12);
        Phone.key(Phone.SOFT_RIGHT);
        Phone.waitForState(7);
        assertEquals(1, Phone.getInt("cursorIndex"));

        // The quick race loads a race (what follows is the race's own test).
        choose(0);
        Phone.waitForState(20);
    }

    @Test
    public void optionsToggleSoundAndUnitsAndResetProgressBehindTheConfirm() throws Throwable {
        Phone.mainMenu();
        choose(2);
        Phone.waitForState(8);
        boolean sound = Phone.getBoolean("soundEnabled");
        boolean metric = Phone.getBoolean("metricFlag");
        assertEquals(Arrays.asList(sound ? "Sound: on" : "Sound: off", metric ? "Units: km/h" : "Units: mph", "Reset progress"),
                Arrays.asList(labels()));
        Phone.key(Phone.FIRE);
        assertEquals(!sound, Phone.getBoolean("soundEnabled"));
        Phone.key(Phone.DOWN);
        // On the units row, RIGHT toggles too, not only FIRE.
        Phone.key(Phone.RIGHT);
        assertEquals(!metric, Phone.getBoolean("metricFlag"));
        assertEquals(Arrays.asList(sound ? "Sound: off" : "Sound: on", metric ? "Units: mph" : "Units: km/h", "Reset progress"),
                Arrays.asList(labels()));
        // Units end up imperial either way. If metric was off, RIGHT turned it on and LEFT turns
        // it back off; if it was on, RIGHT already turned it off.
        if (!metric) {
            Phone.key(Phone.LEFT);
        }

        // The money gives the reset something to clear.
        Phone.set("money", 5000);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE);
        Phone.waitForState(11);
        assertEquals("Are you sure?", text(Phone.getInt("menuTitle")));
        assertEquals(Arrays.asList("Yes", "No"), Arrays.asList(labels()));
        // No is highlighted: it keeps the progress.
        Phone.key(Phone.FIRE);
        Phone.waitForState(8);
        assertEquals(5000, Phone.getInt("money"));
        assertFalse(Phone.getBoolean("metricFlag"));
        Phone.key(Phone.UP);
        Phone.key(Phone.FIRE);
        Phone.waitForState(11);
        // UP moves the confirm's cursor from No to Yes.
        Phone.key(Phone.UP);
        Phone.key(Phone.FIRE);
        Phone.waitForState(8);
        // The reset clears the progress and the units; sound stays as chosen.
        assertEquals(0, Phone.getInt("money"));
        assertEquals(2, Phone.getInt("cursorIndex"));
        assertEquals("Units: km/h", labels()[1]);
        assertEquals(!sound, Phone.getBoolean("soundEnabled"));

        Phone.key(Phone.SOFT_RIGHT);
        Phone.waitForState(7);
        assertEquals(2, Phone.getInt("cursorIndex"));
    }

    @Test
    public void helpPagesStepBothWaysAndWrap() throws Throwable {
        Phone.mainMenu();
        choose(3);
        Phone.waitForState(9);
        // The help pages are text ids 93 to 102, held in cursorIndex.
        assertEquals(93, Phone.getInt("cursorIndex"));
        assertTrue(text(93).startsWith("HELP 1/10"));
        Phone.key(Phone.FIRE);
        assertEquals(94, Phone.getInt("cursorIndex"));
        // LEFT moves forward here, like FIRE: 94 to 95.
        Phone.key(Phone.LEFT);
        assertEquals(95, Phone.getInt("cursorIndex"));
        // RIGHT steps back, 95, 94, 93, then wraps to the last page, 102.
        Phone.key(Phone.RIGHT, 3);
        assertEquals(102, Phone.getInt("cursorIndex"));
        assertTrue(text(102).startsWith("HELP 10/10"));
        // FIRE on the last page wraps to the first, 93.
        Phone.key(Phone.FIRE);
        assertEquals(93, Phone.getInt("cursorIndex"));
        Phone.key(Phone.SOFT_RIGHT);
        Phone.waitForState(7);
        assertEquals(3, Phone.getInt("cursorIndex"));
    }

    @Test
    public void creditsScrollWithTheVersionAndEndOnBack() throws Throwable {
        Phone.mainMenu();
        choose(4);
        Phone.waitForState(10);
        // creditOffset falls as the credits scroll, so a drop of more than 20 from its starting
        // value shows the scroll is running.
        final int start = Phone.getInt("creditOffset");
        Phone.waitFor(new Phone.Condition() {
            public boolean holds() throws Exception {
                return Phone.getInt("creditOffset") < start - 20;
            }
        });
        assertEquals("Version ", text(393));
        assertEquals("1.0.0", Phone.get("appVersion"));
        Phone.key(Phone.SOFT_RIGHT);
        Phone.waitForState(7);
        assertEquals(4, Phone.getInt("cursorIndex"));
    }

    @Test
    public void quitAsksThenSavesAndEndsTheMidlet() throws Throwable {
        Phone.mainMenu();
        // Something to save: imperial units.
        choose(2);
        Phone.waitForState(8);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE);
        Phone.key(Phone.SOFT_RIGHT);
        Phone.waitForState(7);

        choose(5);
        Phone.waitForState(11);
        assertEquals("Are you sure?", text(Phone.getInt("menuTitle")));
        // No is highlighted, so FIRE cancels. Unlike the other back paths, this one returns with
        // the cursor on row 0, not on Quit.
        Phone.key(Phone.FIRE);
        Phone.waitForState(7);
        assertEquals(0, Phone.getInt("cursorIndex"));

        // The MIDlet is taken before quitting, because running() turns false once instance is
        // cleared.
        final Object midlet = Phone.get("GloftASR3", "instance");
        Phone.record();
        choose(5);
        Phone.waitForState(11);
        Phone.key(Phone.UP);
        Phone.key(Phone.FIRE);
        Phone.waitFor(new Phone.Condition() {
            public boolean holds() throws Exception {
                return !Phone.running();
            }
        });
        List<Integer> seen = Phone.recorded();
        // -1 is what the recorder logs once running() is false, so 28 is the game's last state
        // before its loop stops.
        assertEquals(Arrays.asList(28, -1), seen.subList(seen.size() - 2, seen.size()));
        // The music was closed and the last click had ended before the loop stopped.
        assertEquals(Boolean.FALSE, Phone.call("isSoundPlaying"));
        // MIDlet's private destroyed field shows the MIDlet itself was destroyed, not only the
        // loop ended.
        java.lang.reflect.Field destroyed = javax.microedition.midlet.MIDlet.class.getDeclaredField("destroyed");
        destroyed.setAccessible(true);
        assertTrue(destroyed.getBoolean(midlet));

        // The next start reads the saved options.
        Phone.mainMenu();
        assertFalse(Phone.getBoolean("metricFlag"));
    }
}
