import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Issue 5: playing a mission with the phone's keys. The tests run in name order on one MIDlet;
 * each starts and ends on the title screen.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayMissionTest {

    // MicroEmulator's default device gives SCREEN commands to its right soft button first, so the
    // game's left command (priority 0, labelled on the left) is on SOFT2 and its right one on SOFT1.
    static final int LEFT_SOFT = Emulator.SOFT2, RIGHT_SOFT = Emulator.SOFT1;
    static final int FIRE = Emulator.FIRE, DOWN = Emulator.DOWN;
    static final int UP = '2', LEFT = '4', RIGHT = '6', BACK = '8', USE = '5', AIM = '7';
    static final int TOP = 22; // the game's screen starts below the emulator's status bar

    @BeforeClass
    public static void boot() {
        Emulator.start("Main");
        screen(1, 20000);
    }

    @Test
    public void a_newGameListsMissionsAndBriefsTheChosenOne() {
        Emulator.key(FIRE);
        screen(11, 2000);
        assertEquals(3, (int) (Integer) field("scrollLimit"));
        Emulator.key(DOWN);
        Emulator.key(FIRE);
        screen(12, 2000);
        assertEquals(1, Main.countV);
        assertEquals("\u00bd Reach the locked room|\u00bd Find the cache or score 100", Main.statusText());
        Emulator.key(RIGHT_SOFT); // Back
        screen(11, 2000);
        Emulator.key(RIGHT_SOFT);
        screen(1, 2000);
    }

    @Test
    public void b_loadingReadsTheMissionLevelAndShowsItAroundThePlayer() {
        openMission(1);
        Emulator.key(FIRE);
        screen(4, 2000);
        Emulator.waitFor(() -> isPurple(Emulator.screenshot().getRGB(64, TOP + 100)), 1000); // the progress bar
        assertEquals(4, Main.currentScreen());
        screen(23, 6000);
        assertEquals(20, Main.mapWidth);
        assertEquals(14, Main.mapHeight);
        Unit p = player();
        assertEquals("2,2 A40 H30/30", where(p) + " " + p.moveText + " " + p.hpText);
        assertEquals(2, Main.unitCount);
        assertEquals("3,8 15,8", where(Main.units[0]) + " " + where(Main.units[1]));
        assertTrue(Main.isTileMarked(13, 4)); // objective marker 1
        assertEquals(40, Main.tileAt(5, 5)); // a crate
        assertTrue(isBlue(pixelOf(p)));
        quitMission();
    }

    @Test
    public void c_directionKeysTurnStepUseTilesAndMoveTheCamera() {
        openMission(2);
        Emulator.key(FIRE);
        screen(23, 8000);
        Unit p = player();
        act(RIGHT, () -> p.facing == 2);
        assertEquals("2,2 A39", where(p) + " " + p.moveText); // turning costs 1
        act(RIGHT, () -> p.getX() == 3);
        assertEquals("3,2 A35", where(p) + " " + p.moveText); // a step costs 4
        act(BACK, () -> p.facing == 4);
        act(BACK, () -> p.getY() == 3);
        act(BACK, () -> p.getY() == 4);
        assertEquals(56, Main.getCellAt(3, 5)); // the switch, off
        act(USE, () -> Main.getCellAt(3, 5) == 57);
        assertEquals("3,4 A22", where(p) + " " + p.moveText);
        Emulator.key(BACK); // the switch is in the way
        pause(300);
        assertEquals("3,4 A22", where(p) + " " + p.moveText);
        int cameraX = Main.cameraX;
        act(RIGHT, () -> p.facing == 2);
        act(RIGHT, () -> p.getX() == 4);
        act(RIGHT, () -> p.getX() == 5);
        act(RIGHT, () -> p.getX() == 6);
        assertEquals(cameraX + 14, Main.cameraX);
        assertTrue(isBlue(pixelOf(p)));
        act(RIGHT, () -> p.getX() == 7);
        act(RIGHT, () -> p.getX() == 8);
        assertEquals("8,4 A1", where(p) + " " + p.moveText);
        act(RIGHT, () -> Main.hasMessage());
        assertEquals("Not enough points (4 needed).", field("message_buffer").toString());
        assertEquals("8,4 A1", where(p) + " " + p.moveText);
        quitMission();
    }

    static Unit player() { return Main.playerUnits[0]; }

    static String where(Unit u) { return u.getX() + "," + u.getY(); }

    /** Presses a key in the player's turn and waits until the unit has done what it should. */
    static void act(int code, BooleanSupplier done) {
        Emulator.key(code);
        Emulator.waitFor(() -> done.getAsBoolean() && player().state == 0, 3000);
    }

    static int pixelOf(Unit u) {
        return Emulator.screenshot().getRGB(u.pixelX - Main.cameraX - 3, u.pixelY - Main.cameraY + TOP - 4);
    }

    static boolean isPurple(int rgb) {
        return (rgb >> 16 & 255) > 100 && (rgb >> 8 & 255) < 100 && (rgb & 255) > 200;
    }

    static boolean isBlue(int rgb) {
        return (rgb & 255) > 150 && (rgb >> 16 & 255) < 100;
    }

    /** From the title, opens mission index (0..2) and waits for its briefing. */
    static void openMission(int index) {
        Emulator.key(FIRE);
        screen(11, 2000);
        while ((Integer) field("delay") != index) Emulator.key(DOWN);
        Emulator.key(FIRE);
        screen(12, 2000);
    }

    /** From the player's turn, quits the mission through the in-game menu. */
    static void quitMission() {
        screen(23, 8000);
        Emulator.key(RIGHT_SOFT);
        screen(6, 2000);
        choose(51); // Quit
        screen(29, 2000);
        Emulator.key(FIRE);
        screen(1, 4000);
    }

    /** Moves the selection of the in-game menu to the entry of this slot and fires it. */
    static void choose(int slot) {
        for (int i = 0; i < 8 && Main.itemIdAt(Main.storedSelection()) != slot; i++) Emulator.key(DOWN);
        assertEquals(slot, Main.itemIdAt(Main.storedSelection()));
        Emulator.key(FIRE);
    }

    static void pause(long millis) {
        try { Thread.sleep(millis); } catch (InterruptedException e) { throw new AssertionError(e); }
    }

    static Object field(String name) {
        try {
            Field f = Main.class.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static void screen(int id, long timeoutMillis) {
        try {
            Emulator.waitFor(() -> Main.currentScreen() == id, timeoutMillis);
        } catch (AssertionError e) {
            throw new AssertionError("screen " + Main.currentScreen() + " instead of " + id);
        }
    }
}
