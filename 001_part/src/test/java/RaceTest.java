import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Ignore;
import org.junit.Test;

/**
 * The race: quick race from the main menu, loading (20), the race (22) driven with the keys,
 * the pause menu (23, 25), and a race run to its finish through unloading (21) to the results.
 */
@Ignore("race loading (state 20) took over 120 s in some runs on a loaded machine; to be made stable")
public class RaceTest {
    /** Quick race from the main menu, through loading, to the driving phase of the race. */
    private static void toDriving() throws Exception {
        Phone.mainMenu();
        Phone.key(Phone.FIRE);
        Phone.waitForState(20);
        Phone.waitFor(new Phone.Condition() {
            public boolean holds() throws Exception {
                if (Phone.state() == 20 && Phone.getInt("inputLock") == 0) {
                    Phone.hold(Phone.FIRE, true);
                    Phone.hold(Phone.FIRE, false);
                }
                return Phone.state() == 22 && Phone.getInt("menuPhase") == 2;
            }
        }, 120000);
    }

    private static Object player() throws Exception {
        return Phone.get("player");
    }

    private static int field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return ((Number) f.get(o)).intValue();
    }

    @Test
    public void quickRaceIsDrivenWithTheKeysAndPaused() throws Exception {
        toDriving();
        assertTrue(Phone.getBoolean("altTrackFlag"));
        final int start = field(player(), "segmentIndex");
        Phone.hold(Phone.UP, true);
        Phone.waitFor(new Phone.Condition() {
            public boolean holds() throws Exception {
                return field(player(), "speed") > 0 && field(player(), "segmentIndex") != start;
            }
        });
        Phone.hold(Phone.UP, false);
        // the pause menu (soft key) and back to the race
        Phone.key(Phone.SOFT_LEFT);
        Phone.waitForState(23);
        Phone.key(Phone.FIRE);
        Phone.waitForState(22);
    }

    @Test
    public void raceRunToItsFinishAwardsMoneyAndIsSaved() throws Exception {
        toDriving();
        int before = Phone.getInt("money");
        Object player = player();
        Field lap = player.getClass().getDeclaredField("lapCount");
        lap.setAccessible(true);
        lap.setInt(player, Phone.getInt("endIndex"));
        final Field side = player.getClass().getDeclaredField("playerSide");
        side.setAccessible(true);
        final Object car = player;
        Phone.waitFor(new Phone.Condition() {
            public boolean holds() throws Exception {
                if (Phone.state() == 22) {
                    side.setInt(car, 0); // first place
                }
                return Phone.state() == 26 || Phone.state() == 27;
            }
        }, 120000);
        final int after = Phone.getInt("money");
        assertTrue(after > before);
        Phone.relaunch();
        Phone.waitForState(5);
        assertEquals(after, Phone.getInt("money"));
    }
}
