import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Before;
import org.junit.Test;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.Rectangle;
import org.microemu.device.j2se.J2SEDeviceDisplay;

/**
 * What rests on the phone's services, through the game's keys: the game, the settings and the
 * statistics saved in the record store and read when the MIDlet starts again; pause and resume;
 * sounds and vibration; a change of the screen's size. Each test starts on a new phone.
 */
public class SaveAndPauseTest {

    private SudokuGame game;

    @Before
    public void mainMenu() throws Exception {
        Phone.restart();
        game = Engine.context.game;
    }

    // Selects line n of the main menu (or of the game menu) and opens it.
    private void menu(int kind, int n) throws Exception {
        Bank menu = (Bank)Phone.screen(kind).group;
        while (menu.channel != n) {
            Phone.arrow(Canvas.DOWN, 1);
        }
        Phone.key(Phone.LEFT_KEY);
    }

    // The game screen once it takes digits.
    private SudokuScreen playing() throws Exception {
        final SudokuScreen play = (SudokuScreen)Phone.screen(32);
        Phone.until(5000, new Phone.Condition() {
            public boolean holds() {
                return play.exitAction == 0 && play.board.phase == 2;
            }
        });
        return play;
    }

    // An easy game from the main menu.
    private SudokuScreen newGame() throws Exception {
        menu(17, 1);
        Phone.screen(23);
        Phone.key(Phone.LEFT_KEY);
        return playing();
    }

    // Moves the cursor to the first cell without a digit.
    private static int toEmptyCell(SudokuScreen play) throws Exception {
        int cell = 0;
        while ((play.board.cells.values[cell] & 15) != 0) {
            cell++;
        }
        Phone.arrow(Canvas.RIGHT, (cell % 9 - play.board.cursor % 9 + 9) % 9);
        Phone.arrow(Canvas.DOWN, (cell / 9 - play.board.cursor / 9 + 9) % 9);
        assertEquals(cell, play.board.cursor);
        return cell;
    }

    // From the game: its menu, the main menu, Exit and yes (which saves); then the MIDlet starts
    // again on the same phone.
    private void exitAndStartAgain() throws Exception {
        Phone.key(Phone.RIGHT_KEY);
        menu(18, 5);
        Bank hub = (Bank)Phone.screen(17).group;
        Phone.arrow(Canvas.UP, 1);
        assertEquals(7, hub.channel);
        Phone.key(Phone.LEFT_KEY);
        Phone.screen(21);
        Engine.gameCanvas.keyPressed(Phone.LEFT_KEY);
        Engine.gameCanvas.keyReleased(Phone.LEFT_KEY);
        Engine.app.worker.join(2000);
        assertTrue(Engine.app.terminating);
        Phone.relaunch();
        game = Engine.context.game;
    }

    @Test
    public void aSavedGameComesBackAfterTheMidletStartsAgain() throws Exception {
        SudokuScreen play = newGame();
        int cell = toEmptyCell(play);
        Phone.key(Canvas.KEY_NUM0 + play.board.cells.solution[cell]);
        Engine.acquireLock();
        game.vibrationOn = false;
        game.theme = 2;
        game.hintCount = 4;
        Board before = play.board;
        int[] values = before.cells.values.clone();
        byte[] solution = before.cells.solution.clone();
        int level = before.level;
        int rating = before.rating;
        Engine.releaseLock();
        exitAndStartAgain();

        // The new MIDlet opens on the main menu with the settings and statistics of the last one.
        Phone.screen(17);
        assertFalse(game.vibrationOn);
        assertEquals(2, game.theme);
        assertEquals(4, game.hintCount);
        assertTrue(game.resumePending);

        // Continue goes on with the board where it was.
        Phone.key(Phone.LEFT_KEY);
        play = playing();
        assertFalse(game.resumePending);
        assertArrayEquals(values, play.board.cells.values);
        assertArrayEquals(solution, play.board.cells.solution);
        assertEquals(cell, play.board.cursor);
        assertEquals(level, play.board.level);
        assertEquals(rating, play.board.rating);
    }

    @Test
    public void aResumedSolvedBoardCloses() throws Exception {
        SudokuScreen play = newGame();
        Engine.acquireLock();
        for (int i = 0; i < 81; i++) {
            Engine.setValue(i, play.board.cells.solution[i], play.board.cells);
        }
        Engine.releaseLock();
        exitAndStartAgain();

        // Continue finds it solved: its screen closes for the solved screen, over the main menu.
        Phone.key(Phone.LEFT_KEY);
        Screen solved = Phone.screen(28);
        assertEquals(17, ((Screen)solved.next).kind);
        assertFalse(game.resumePending);
    }

    @Test
    public void pauseShowsItsPopupAndTheGameGoesOnWithoutThePausedTime() throws Exception {
        final SudokuScreen play = newGame();
        final Sudoku app = Engine.app;
        int[] values = play.board.cells.values.clone();
        long start = System.currentTimeMillis();
        Engine.acquireLock();
        int played = game.elapsed;
        Engine.releaseLock();

        // A call covers the game's canvas: the MIDlet pauses, and its clock with it.
        Display display = Display.getDisplay(app);
        display.setCurrent(new Form("Call"));
        Phone.until(5000, new Phone.Condition() {
            public boolean holds() {
                return app.paused && game.deactivated;
            }
        });
        int frozen = game.ticker.time;
        Thread.sleep(500);
        assertEquals(frozen, game.ticker.time);
        display.setCurrent(Engine.gameCanvas);

        // The pause popup is up; Resume goes back to the board as it was.
        Phone.screen(58);
        assertEquals(1, game.overlayCount);
        Phone.key(Phone.LEFT_KEY);
        playing(play);
        assertEquals(0, game.overlayCount);
        assertArrayEquals(values, play.board.cells.values);
        Engine.acquireLock();
        int counted = game.elapsed - played;
        Engine.releaseLock();
        assertTrue(counted <= System.currentTimeMillis() - start - 500);
    }

    // The screen is the game's one, taking digits again.
    private SudokuScreen playing(SudokuScreen play) throws Exception {
        assertSame(play, playing());
        return play;
    }

    @Test
    public void soundsPlayWhenSoundIsOnAndMistakesVibrateWhenVibrationIsOn() throws Exception {
        final List<Integer> vibrations = Collections.synchronizedList(new ArrayList<Integer>());
        final Device phone = DeviceFactory.getDevice();
        DeviceFactory.setDevice((Device)Proxy.newProxyInstance(Device.class.getClassLoader(), new Class[] { Device.class },
                new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                        if (method.getName().equals("vibrate")) {
                            vibrations.add((Integer)args[0]);
                        }
                        return method.invoke(phone, args);
                    }
                }));
        try {
            SudokuScreen play = newGame();
            Handle channel = Engine.context.sceneState.channels[0];
            int cell = toEmptyCell(play);
            int right = play.board.cells.solution[cell];

            // A digit entered plays its sound (silent where the machine has no audio device).
            Phone.key(Canvas.KEY_NUM0 + right);
            assertSame(game.placeSound, channel.clip);

            // With sound off nothing plays; a wrong digit vibrates for a second.
            Phone.key(Canvas.KEY_NUM0);
            Engine.acquireLock();
            game.soundOn = false;
            channel.clip = null;
            Engine.releaseLock();
            Phone.key(Canvas.KEY_NUM0 + wrongDigit(play.board.cells, cell));
            assertEquals(Collections.singletonList(1000), vibrations);
            assertNull(channel.clip);
            playing(play);

            // With vibration off, the mistake is heard instead.
            Phone.key(Canvas.KEY_NUM0);
            Engine.acquireLock();
            game.soundOn = true;
            game.vibrationOn = false;
            Engine.releaseLock();
            Phone.key(Canvas.KEY_NUM0 + wrongDigit(play.board.cells, cell));
            assertSame(game.mistakeSound, channel.clip);
            assertEquals(1, vibrations.size());
        } finally {
            DeviceFactory.setDevice(phone);
        }
    }

    // A digit a peer of the cell holds.
    private static int wrongDigit(CellState cells, int cell) {
        for (int i = 0; i < 81; i++) {
            if (i != cell && (i / 9 == cell / 9 || i % 9 == cell % 9) && (cells.values[i] & 15) != 0) {
                return cells.values[i] & 15;
            }
        }
        throw new AssertionError();
    }

    @Test
    public void aNewScreenSizeCentresTheViewOnIt() throws Exception {
        Phone.screen(17);
        final J2SEDeviceDisplay display = (J2SEDeviceDisplay)DeviceFactory.getDevice().getDeviceDisplay();
        Rectangle size = display.getDisplayRectangle();
        // The phone's screen image is made anew, at the new size, when it is next painted.
        Field context = J2SEDeviceDisplay.class.getDeclaredField("context");
        context.setAccessible(true);
        Object screen = ((EmulatorContext)context.get(display)).getDisplayComponent();
        Field image = NoUiDisplayComponent.class.getDeclaredField("displayImage");
        image.setAccessible(true);
        try {
            image.set(screen, null);
            display.setDisplayRectangle(new Rectangle(0, 0, 400, 300));
            MIDletBridge.getMIDletAccess().getDisplayAccess().sizeChanged();
            Phone.until(5000, new Phone.Condition() {
                public boolean holds() {
                    return Engine.matchesPosition(400, 300, game);
                }
            });
            assertEquals(40, Engine.renderer.position[0]);
            assertEquals(30, Engine.renderer.position[1]);
            // The whole view is painted there: its title bar in its top left corner, its soft-key
            // bar in its bottom right one.
            final int[] corners = new int[2];
            Phone.until(5000, new Phone.Condition() {
                public boolean holds() {
                    if (display.getDisplayImage() != null) {
                        display.getDisplayImage().getRGB(corners, 0, 1, 40, 30, 1, 1);
                        display.getDisplayImage().getRGB(corners, 1, 1, 359, 269, 1, 1);
                    }
                    return corners[0] == 0xff2f4a75 && corners[1] == 0xff2f4a75;
                }
            });
        } finally {
            image.set(screen, null);
            display.setDisplayRectangle(size);
            MIDletBridge.getMIDletAccess().getDisplayAccess().sizeChanged();
        }
        Phone.until(5000, new Phone.Condition() {
            public boolean holds() {
                return Engine.matchesPosition(320, 240, game);
            }
        });
    }
}
