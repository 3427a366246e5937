/*
 * Drives the career screens of the running game through Phone: each test presses keys on the
 * canvas, waits for the gameState numbers the loop reaches, and reads or writes the game's statics
 * by name to check locks, prices, part levels and saved progress. toCarSelect goes from the main
 * menu through the map (12) and events (13) to car select (15). toPreRace and toGarage carry on
 * from there, so they need car select showing with its zoom at rest. Tests that raise money or
 * change saved fields put them back and call syncSaveRecord, because the in-memory record store
 * carries over to the next start in this JVM.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The career screens from the main menu: world map (12), events (13), car select (15), pre-race
 * menu (19), garage (16), driver (18); car prices, the hidden money keys and the saved progress.
 */
public class CareerTest {
    /**
     * DOWN picks the main menu's second row, and each FIRE goes one screen deeper. The helper
     * returns only once the zoom is at rest, so the caller's first key is taken.
     */
    private static void toCarSelect() throws Exception {
        Phone.mainMenu();
        Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE);
        Phone.waitForState(12);
        Phone.key(Phone.FIRE);
        Phone.waitForState(13);
        Phone.key(Phone.FIRE);
        Phone.waitForState(15);
        zoomAtRest();
    }

    /** The car select screen takes keys only while its zoom is at rest. */
    private static void zoomAtRest() throws Exception {
        Phone.waitFor(new Phone.Condition() {
            public boolean holds() throws Exception {
                // Both 0 and 9 count as at rest; any other slideStep is mid-zoom.
                return Phone.getInt("slideStep") == 0 || Phone.getInt("slideStep") == 9;
            }
        });
    }

    @Test
    public void careerScreensFromMapToGarageAndDriver() throws Exception {
        toCarSelect();
        Phone.key(Phone.FIRE);
        // FIRE opens the colour choice, which is ready once statePhase is 2 and slideStep is back
        // at 0; the DOWN that follows must then change colorFrame.
        Phone.waitFor(new Phone.Condition() {
            public boolean holds() throws Exception {
                return Phone.getInt("statePhase") == 2 && Phone.getInt("slideStep") == 0;
            }
        });
        int colour = Phone.getInt("colorFrame");
        Phone.key(Phone.DOWN);
        assertNotEquals(colour, Phone.getInt("colorFrame"));
        Phone.key(Phone.FIRE);
        Phone.waitForState(19);
        // On the pre-race menu, DOWN then FIRE picks the second row, the garage (16).
        Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE);
        Phone.waitForState(16);
        Phone.key(Phone.RIGHT);
        // The garage cursor starts on the first part, so one RIGHT gives cursorIndex 1.
        assertEquals(1, Phone.getInt("cursorIndex"));
        Phone.key(Phone.SOFT_RIGHT);
        Phone.waitForState(19);
        // After leaving the garage, one more DOWN and FIRE reaches the driver screen (18).
        Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE);
        Phone.waitForState(18);
        Phone.key(Phone.SOFT_RIGHT);
        Phone.waitForState(19);
    }

    @Test
    public void tracksAndEventsAreLockedByTheirPrice() throws Exception {
        Phone.mainMenu();
        Phone.set("money", 0);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE);
        Phone.waitForState(12);
        // With money 0, LEFT from the first track wraps to index 6. leftSoftKey -1 marks it
        // locked, so FIRE leaves the game on the map (12).
        Phone.key(Phone.LEFT);
        assertEquals(6, Phone.getInt("cursorIndex"));
        assertEquals(-1, Phone.getInt("leftSoftKey"));
        Phone.key(Phone.FIRE);
        assertEquals(12, Phone.state());
        Phone.key(Phone.RIGHT);
        // Back on track 0, leftSoftKey is 1 and FIRE opens the events.
        assertEquals(1, Phone.getInt("leftSoftKey"));
        Phone.key(Phone.FIRE);
        Phone.waitForState(13);
        Phone.key(Phone.LEFT);
        assertEquals(-1, Phone.getInt("leftSoftKey"));
        Phone.key(Phone.FIRE);
        assertEquals(13, Phone.state());
        Phone.set("money", 99999999);
        // The cursor is moved away and back so the event under it is looked at again with the new
        // money.
        Phone.key(Phone.RIGHT);
        Phone.key(Phone.LEFT);
        assertEquals(1, Phone.getInt("leftSoftKey"));
        Phone.key(Phone.FIRE);
        Phone.waitForState(15);
    }

    /** From the car select screen, with the car's first colour, to the pre-race menu (19). */
    private static void toPreRace() throws Exception {
        Phone.key(Phone.FIRE);
        Phone.waitFor(new Phone.Condition() {
            public boolean holds() throws Exception {
                return Phone.getInt("statePhase") == 2 && Phone.getInt("slideStep") == 0;
            }
        });
        Phone.key(Phone.FIRE);
        Phone.waitForState(19);
    }

    /** From the car select screen, with the car's first colour, into the garage. */
    private static void toGarage() throws Exception {
        toPreRace();
        Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE);
        Phone.waitForState(16);
    }

    @Test
    public void garagePartLevelsNeedTheMoneyAndChangeTheStats() throws Exception {
        toCarSelect();
        Phone.set("money", 0);
        toGarage();
        // The fourth part (index 3) is opened. With no money its level list offers a single
        // option.
        Phone.key(Phone.RIGHT, 3);
        Phone.key(Phone.FIRE);
        assertEquals(1, Phone.getInt("optionCount"));
        Phone.key(Phone.SOFT_RIGHT);
        // The first SOFT_RIGHT closes the level list and the second leaves the garage for the
        // pre-race menu.
        Phone.key(Phone.SOFT_RIGHT);
        Phone.waitForState(19);
        Phone.set("money", 99999999);
        // The pre-race cursor is still on the garage row, so FIRE alone re-enters it.
        Phone.key(Phone.FIRE);
        Phone.waitForState(16);
        int car = Phone.getInt("activeCar");
        int topSpeed = Phone.getInt("topSpeedNow");
        Phone.key(Phone.RIGHT, 3);
        Phone.key(Phone.FIRE);
        assertEquals(5, Phone.getInt("optionCount"));
        Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE);
        // Buying the second option raises that part's level, carStats[car][3], to 1 and the
        // current top speed with it.
        assertEquals(1, ((byte[][]) Phone.get("carStats"))[car][3]);
        assertTrue(Phone.getInt("topSpeedNow") > topSpeed);
    }

    @Test
    public void lockedCarIsRefusedWithoutTheMoney() throws Exception {
        toCarSelect();
        Phone.set("money", 0);
        Phone.key(Phone.RIGHT, 4);
        // Four steps right land on car 5. With money 0, FIRE there does not open the colour choice
        // (statePhase stays off 2).
        assertEquals(5, Phone.getInt("activeCar"));
        Phone.key(Phone.FIRE);
        assertNotEquals(2, Phone.getInt("statePhase"));
        Phone.set("money", 99999999);
        Phone.key(Phone.FIRE);
        Phone.waitFor(new Phone.Condition() {
            public boolean holds() throws Exception {
                return Phone.getInt("statePhase") == 2;
            }
        }, 3000);
    }

    @Test
    public void aBikeChosenOnTheCarSelectScreenLoadsItsRace() throws Throwable {
        toCarSelect();
        // The starting car is kept so that the stored selection can be restored after the race.
        int kept = Phone.getInt("activeCar");
        Phone.set("money", 99999999);
        // car 6 is a bike: its meshes and the rider's come from the mesh table
        while (Phone.getInt("activeCar") != 6) {
            Phone.key(Phone.RIGHT);
            zoomAtRest();
        }
        toPreRace();
        Phone.key(Phone.FIRE);
        // a mesh the loader fails to read would stop it short of the step that waits for a key
        RaceTest.loadToRacing();
        // leaves the phone's store as the other tests expect it
        Phone.set("activeCar", kept);
        Phone.set("money", 0);
        // Writes the restored values back to the record store so that later starts read them.
        Phone.call("syncSaveRecord", true);
    }

    @Test
    public void hiddenKeysGiveMoneyThatIsReadBackAfterARestart() throws Throwable {
        Phone.mainMenu();
        Phone.set("money", 0);
        ((byte[][]) Phone.get("carStats"))[3][3] = 2;
        // On the main menu, '#' followed by 1, 3, 7, 9, 1 sets money to 99999999 at once.
        Phone.key('#');
        Phone.key('1');
        Phone.key('3');
        Phone.key('7');
        Phone.key('9');
        Phone.key('1');
        assertEquals(99999999, Phone.getInt("money"));
        // A new start on the same phone reads the saved record, so both the money and the part
        // level set above must come back.
        Phone.relaunch();
        Phone.mainMenu();
        assertEquals(99999999, Phone.getInt("money"));
        assertEquals(2, ((byte[][]) Phone.get("carStats"))[3][3]);
        // leaves the phone's store as the other tests expect it
        Phone.set("money", 0);
        ((byte[][]) Phone.get("carStats"))[3][3] = 0;
        Phone.call("syncSaveRecord", true);
    }
}
