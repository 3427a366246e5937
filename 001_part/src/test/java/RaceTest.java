import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

/**
 * The race: quick race from the main menu, loading (20), the race (22) driven with the keys,
 * the pause menu (23, 25) with its confirm (11), the race music, and a race run to its finish
 * through unloading (21) to the new car (27), the results (26) and the ending (31).
 */
public class RaceTest {
    /**
     * Quick race from the main menu, through loading (which waits for a key at its step 50) and
     * the intro and countdown, to the racing phase.
     */
    private static void toDriving() throws Exception {
        Phone.mainMenu();
        while (Phone.getInt("cursorIndex") != 0) {
            Phone.key(Phone.UP);
        }
        Phone.key(Phone.FIRE);
        loadToRacing();
    }

    /** From the race's loading (20), which waits for a key at its step 50, to the racing phase. */
    static void loadToRacing() throws Exception {
        Phone.waitForState(20);
        Phone.waitFor(new Phone.Condition() {
            public boolean holds() throws Exception {
                return Phone.getInt("loadStep") == 50;
            }
        }, 120000);
        Phone.key(Phone.FIRE);
        Phone.waitForState(22);
        racing();
    }

    private static void racing() throws Exception {
        Phone.waitFor(new Phone.Condition() {
            public boolean holds() throws Exception {
                return Phone.state() == 22 && Phone.getInt("statePhase") == 2;
            }
        });
    }

    private static Field field(String name) throws Exception {
        Field f = Phone.type("Vehicle").getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** A field of the player's car (a boolean as 1 or 0). */
    private static int player(String name) throws Exception {
        Object value = field(name).get(Phone.get("player"));
        return value instanceof Boolean ? ((Boolean) value ? 1 : 0) : ((Number) value).intValue();
    }

    /** Holds a key until the player's field passes the bound (above it, or below it when down). */
    private static void holdUntil(int key, final String name, final int bound, final boolean above) throws Exception {
        Phone.hold(key, true);
        Phone.waitFor(new Phone.Condition() {
            public boolean holds() throws Exception {
                return above ? player(name) > bound : player(name) < bound;
            }
        });
        Phone.hold(key, false);
    }

    /** Chooses the pause menu entry at that row (the menu opens on its first row). */
    private static void pauseEntry(int row) throws Exception {
        Phone.key(Phone.SOFT_LEFT);
        Phone.waitForState(23);
        Phone.key(Phone.DOWN, row);
        Phone.key(Phone.FIRE);
    }

    /** Answers the confirm (11) with yes. */
    private static void yes() throws Exception {
        Phone.waitForState(11);
        Phone.key(Phone.UP);
        Phone.key(Phone.FIRE);
    }

    /** Lets the race end at the next tick with the player first. */
    private static void finishFirst() throws Exception {
        final Object car = Phone.get("player");
        field("lapCount").setInt(car, Phone.getInt("totalLaps"));
        Phone.waitFor(new Phone.Condition() {
            public boolean holds() throws Exception {
                if (Phone.state() == 22) {
                    field("playerSide").setInt(car, 0);
                }
                return Phone.state() == 21;
            }
        });
    }

    /** Past each new car the money affords (27) to the results (26). */
    private static void toResults() throws Exception {
        Phone.waitFor(new Phone.Condition() {
            public boolean holds() throws Exception {
                if (Phone.state() == 27) {
                    Phone.key(Phone.FIRE);
                }
                return Phone.state() == 26;
            }
        });
    }

    @Test
    public void quickRaceOnAnAffordableTrackIsDrivenWithTheKeysAndQuit() throws Throwable {
        toDriving();
        assertTrue(Phone.getBoolean("quickRace"));
        assertTrue((Boolean) Phone.call("meetsTrackCost", (int) Phone.getInt("quickRaceTrack"), 0));
        // the car drives off by itself; the arrows steer it across the road and down brakes it
        final int segment = player("segmentIndex");
        Phone.waitFor(new Phone.Condition() {
            public boolean holds() throws Exception {
                return player("speed") > 2000 && player("segmentIndex") != segment;
            }
        });
        // up (or fire) again fires the nitro
        Phone.key(Phone.UP);
        Phone.waitFor(new Phone.Condition() {
            public boolean holds() throws Exception {
                return player("boosting") == 1;
            }
        });
        holdUntil(Phone.LEFT, "lateralPos", player("lateralPos") - 100, false);
        holdUntil(Phone.RIGHT, "lateralPos", player("lateralPos") + 100, true);
        holdUntil(Phone.DOWN, "speed", 1, false);
        // a wreck (no life left) is put back on the road, flashing
        field("lifeTime").setInt(Phone.get("player"), 0);
        Phone.waitFor(new Phone.Condition() {
            public boolean holds() throws Exception {
                return player("destroyed") == 1;
            }
        });
        Phone.waitFor(new Phone.Condition() {
            public boolean holds() throws Exception {
                return player("destroyed") == 0 && player("lifeTime") > 0 && Phone.getInt("damageFlashTicks") > 0;
            }
        });
        // quitting from the pause menu ends the game after the confirm
        pauseEntry(5);
        yes();
        Phone.waitFor(new Phone.Condition() {
            public boolean holds() throws Exception {
                return !Phone.running();
            }
        });
    }

    @Test
    public void pauseMenuResumesRestartsTogglesAndAbandonsAndSoundPlaysTheMusic() throws Throwable {
        toDriving();
        pauseEntry(0);
        Phone.waitForState(22);
        assertEquals(2, Phone.getInt("statePhase"));
        // restart: the race begins again with its intro
        pauseEntry(1);
        yes();
        Phone.waitFor(new Phone.Condition() {
            public boolean holds() throws Exception {
                return Phone.state() == 22 && Phone.getInt("statePhase") == 0 && player("segmentIndex") == 2;
            }
        });
        // sound and units toggle in place; sound is left on
        boolean sound = Phone.getBoolean("soundEnabled");
        boolean metric = Phone.getBoolean("metricFlag");
        pauseEntry(2);
        assertNotEquals(sound, Phone.getBoolean("soundEnabled"));
        if (sound) {
            Phone.key(Phone.FIRE);
        }
        Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE);
        assertNotEquals(metric, Phone.getBoolean("metricFlag"));
        Phone.key(Phone.FIRE);
        assertEquals(metric, Phone.getBoolean("metricFlag"));
        Phone.key(Phone.UP, 3);
        Phone.key(Phone.FIRE);
        // with sound on the race music of this cycle goes to the media API
        racing();
        assertEquals(Phone.getInt("raceMusic"), Phone.getInt("currentSound"));
        assertNotNull(Phone.get("midiPlayer"));
        // abandon: unloading, then back to the main menu
        pauseEntry(4);
        yes();
        Phone.waitForState(21);
        Phone.waitForState(7);
    }

    @Test
    public void raceRunToItsFinishAwardsMoneyAndIsSaved() throws Throwable {
        toDriving();
        Phone.set("money", 0);
        finishFirst();
        toResults();
        final int prize = Phone.getInt("money");
        assertTrue(prize > 0);
        Phone.key(Phone.FIRE);
        Phone.key(Phone.FIRE);
        Phone.waitForState(7);
        Phone.relaunch();
        Phone.waitForState(5);
        assertEquals(prize, Phone.getInt("money"));
        Phone.set("money", 0);
        Phone.call("syncSaveRecord", true);
    }

    @Test
    public void aWinThatAffordsACarShowsItThenTheResultsAndTheEnding() throws Throwable {
        toDriving();
        // one short of the first car to unlock, and every car owned
        int price = ((int[]) Phone.get("levelMoney"))[((int[][]) Phone.get("carInfo"))[3][6]];
        Phone.set("money", price - 1);
        byte[] owned = (byte[]) Phone.get("eventMedals");
        byte[] kept = owned.clone();
        short shown = (Short) Phone.get("seenCars");
        int endings = Phone.getInt("endingsShown");
        java.util.Arrays.fill(owned, (byte) 1);
        Phone.record();
        finishFirst();
        Phone.waitForState(27);
        assertEquals(3, Phone.getInt("activeCar"));
        toResults();
        Phone.key(Phone.FIRE);
        Phone.key(Phone.FIRE);
        Phone.waitForState(31);
        Phone.key(Phone.FIRE);
        Phone.waitForState(7);
        assertFalse(Phone.recorded().contains(32));
        // leaves the phone's store as the other tests expect it
        System.arraycopy(kept, 0, owned, 0, kept.length);
        Phone.set("money", 0);
        Phone.set("seenCars", shown);
        Phone.set("endingsShown", endings);
        Phone.call("syncSaveRecord", true);
    }
}
