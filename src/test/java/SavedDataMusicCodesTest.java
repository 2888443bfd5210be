import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;

import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Saved data, music and typed codes. The game boots once for the class (Main's statics
 * cannot start over in one JVM); each test starts and ends on the title screen, and the last one
 * closes the game and starts it again in a second JVM. Record stores are files under a home of
 * their own, so the restarted game reads what this one wrote.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SavedDataMusicCodesTest {

    static final File HOME = new File("target/home-" + SavedDataMusicCodesTest.class.getSimpleName());
    static String bootSettings;

    @BeforeClass
    public static void boot() throws Exception {
        if (HOME.exists()) {
            Files.walk(HOME.toPath()).sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
        }
        System.setProperty("user.home", HOME.getAbsolutePath()); // no store yet
        startGame();
        bootSettings = settings();
    }

    /** The second run: started by the restart test in its own JVM, prints what it read. */
    public static void main(String[] args) throws Exception {
        startGame();
        System.out.println("RESTARTED " + settings() + " music " + (get("currentPlayer") != null));
        System.exit(0);
    }

    @Test
    public void musicFollowsSoundSettingAndPause() {
        assertEquals(4, get("currentTrack")); // title music
        Player title = player();
        assertEquals(Player.STARTED, title.getState());

        Emulator.hideNotify(); // the game pauses: the track stops and is kept for later
        assertNull(get("currentPlayer"));
        assertNotEquals(Player.STARTED, title.getState());
        Emulator.showNotify();
        assertEquals(4, get("currentTrack"));
        assertEquals(Player.STARTED, player().getState());

        toPlay();
        back(); // in-game menu
        Emulator.waitFor(() -> Main.currentScreen() == 6, 2000);
        select(49); // Sound on/off
        Emulator.key(Emulator.FIRE);
        assertEquals(0, Main.volume);
        assertEquals(-1, get("currentTrack"));
        assertNotEquals(Player.STARTED, title.getState());
        Emulator.key(Emulator.FIRE);
        assertEquals(1, Main.volume);
        assertEquals(4, get("currentTrack"));
        assertEquals(Player.STARTED, player().getState());

        select(51); // Quit, then OK: back to the title
        Emulator.key(Emulator.FIRE);
        Emulator.key(Emulator.FIRE);
        Emulator.waitFor(() -> Main.currentScreen() == 1, 2000);
    }

    @Test
    public void typedCodesChangeTheGame() {
        toPlay();
        Unit unit = Main.getSelectedUnit();
        type("1234"); // no such code
        assertEquals(23, Main.currentScreen());
        assertEquals(0, Main.credits);
        assertFalse(Main.cheatUsed);

        type("2274");
        assertEquals(100, Main.credits);
        assertTrue(Main.cheatUsed);
        type("3265");
        assertEquals(99, get(unit, "shieldHp")); // armour
        type("9849"); // '9' also opens the objectives
        assertEquals(500, get(unit, "hp"));
        assertEquals(500, unit.maxHp);
        Emulator.key(Emulator.FIRE); // objectives: OK
        type("9821"); // reveal: the flag Unit reads as showHealthBars
        assertTrue(Main.showHealthBars);
        Emulator.key(Emulator.FIRE);
        Emulator.waitFor(() -> Main.currentScreen() == 23, 2000);

        type("1111"); // mission lost
        Emulator.waitFor(() -> Main.currentScreen() == 30, 2000);
        Emulator.key(Emulator.FIRE);
        assertEquals(15, Main.currentScreen()); // "Mission failed"
        back(); // Quit
        Emulator.waitFor(() -> Main.currentScreen() == 1, 2000);
    }

    @Test
    public void whatIsSavedSurvivesARestart() throws Exception {
        assertEquals("volume 1 difficulty 0 cheat false experience 0", bootSettings); // no store at boot

        toPlay();
        winMission(); // the debriefing saves the experience
        assertTrue(Main.experience > 0);
        assertArrayEquals(new byte[] {1, 0, 0, 0, 0, 0, 0}, withoutExperience(record()));
        assertEquals(Main.experience, Main.readIntLe(record(), 3));

        select(34); // Options
        Emulator.key(Emulator.FIRE);
        assertEquals(2, Main.currentScreen());
        Emulator.key(Emulator.FIRE); // difficulty 0 -> 1
        Emulator.key(Emulator.FIRE); // -> 2
        Emulator.key(Emulator.DOWN);
        Emulator.key(Emulator.FIRE); // sound off
        String saved = "volume 0 difficulty 2 cheat true experience " + Main.experience;
        assertEquals(saved, settings());
        back(); // leaving the options saves them
        assertArrayEquals(new byte[] {0, 2, 0}, java.util.Arrays.copyOf(record(), 3));
        Emulator.stop(); // the game is closed: destroyApp saves
        assertEquals("RESTARTED " + saved + " music false", restart());

        RecordStore store = RecordStore.openRecordStore("gamedata", false);
        store.deleteRecord(1); // an empty store falls back to the defaults, as a missing one does
        store.closeRecordStore();
        assertEquals("RESTARTED volume 1 difficulty 0 cheat false experience 0 music true", restart());
    }

    /** Starts the game again in a JVM of its own and returns what it read. */
    private String restart() throws Exception {
        Process second = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-Duser.home=" + HOME.getAbsolutePath(), "-Djava.awt.headless=true",
                "-cp", System.getProperty("java.class.path"), getClass().getName())
                .redirectErrorStream(true).start();
        String restarted = null;
        try (BufferedReader out = new BufferedReader(new InputStreamReader(second.getInputStream()))) {
            for (String line; (line = out.readLine()) != null; ) {
                if (line.startsWith("RESTARTED ")) restarted = line;
            }
        }
        second.waitFor();
        return restarted;
    }

    private static void startGame() {
        Emulator.start("Main", "--rms", "file");
        Emulator.waitFor(() -> Main.currentScreen() == 1 && get("currentTrack").equals(4), 30000); // title music chosen
    }

    /** From the title: mission 1, until the player's turn. */
    private static void toPlay() {
        Emulator.key(Emulator.FIRE);
        Emulator.key(Emulator.FIRE);
        Emulator.key(Emulator.FIRE);
        Emulator.waitFor(() -> Main.currentScreen() == 23, 10000);
    }

    /** In play: the win code, then the result screens back to the title. */
    private static void winMission() {
        type("1112");
        Emulator.waitFor(() -> Main.currentScreen() == 30, 2000);
        Emulator.key(Emulator.FIRE);
        assertEquals(13, Main.currentScreen()); // "Mission complete"
        Emulator.key(Emulator.FIRE);
        assertEquals(14, Main.currentScreen()); // debriefing
        Emulator.key(Emulator.FIRE);
        Emulator.waitFor(() -> Main.currentScreen() == 1, 2000);
    }

    /** Presses the right soft key, which carries the game's right-hand command (Back, Quit). */
    private static void back() {
        Emulator.key(Emulator.SOFT2);
    }

    /** '*', the digits, '#'. */
    private static void type(String digits) {
        Emulator.key('*');
        for (char c : digits.toCharArray()) Emulator.key(c);
        Emulator.key('#');
    }

    /** Moves down the menu to the entry with this slot id. */
    private static void select(int slot) {
        for (int i = 0; i < 10 && Main.itemIdAt(Main.selectedIndex()) != slot; i++) Emulator.key(Emulator.DOWN);
        assertEquals(slot, Main.itemIdAt(Main.selectedIndex()));
    }

    private static String settings() {
        return "volume " + Main.volume + " difficulty " + Main.difficulty + " cheat " + Main.cheatUsed + " experience " + Main.experience;
    }

    private static byte[] record() {
        try {
            RecordStore store = RecordStore.openRecordStore("gamedata", false);
            byte[] record = store.getRecord(1);
            store.closeRecordStore();
            return record;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static byte[] withoutExperience(byte[] record) {
        byte[] copy = record.clone();
        for (int i = 3; i < copy.length; i++) copy[i] = 0;
        return copy;
    }

    private static Player player() { return (Player) get("currentPlayer"); }

    private static Object get(String field) { return get(null, field); }

    private static Object get(Object owner, String field) {
        try {
            Field f = (owner == null ? Main.class : owner.getClass()).getDeclaredField(field);
            f.setAccessible(true);
            return f.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
