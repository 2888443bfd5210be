/*
 * Drives the game through the emulator from launch to exit, checking Main's state and pixels of
 * screenshots. boot starts the MIDlet once, copies stdout and stderr into console, and polls the
 * screen id until the title (1) appears. It records the screens seen on the way and grabs a shot
 * while loading is part done. Tests run in name order, a_ to g_, each after toTitle, so the exit
 * test, which ends the MIDlet, must sort last. key and frames let three game frames pass after
 * each press so state and paint agree before a check.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * From the phone's launcher to every menu screen. The MIDlet boots once; each test starts
 * and ends on the title screen, and the exit test, which ends the MIDlet, runs last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartAndMenusTest {
    /** The game's 128x127 screen sits at the canvas origin, below the device's 22 px status bar. */
    static final int TOP = 22;
    /**
     * Expected colours, always compared through near, so each channel may differ by up to 8.
     */
    static final int WHITE = 0xFFFFFF, ARROW = 0x8844EE, LOGO = 0xCC9933, SUN = 0xFFDD33, PAUSE_RULE = 0xCCCCCC;

    /**
     * Filled by Tee once boot has replaced System.out and System.err; the start test scans it for
     * exceptions.
     */
    static final ByteArrayOutputStream console = new ByteArrayOutputStream();
    /**
     * Screen ids in the order seen, with repeats in a row dropped: polling 10, 10, 16, 16 and then
     * reaching the title gives [10, 16, 1].
     */
    static final List<Integer> bootScreens = new ArrayList<>();
    /**
     * Set only when screen 16 is seen with progress[1] above zero but below progress[0], that is
     * with the bar part filled.
     */
    static boolean loadingBarSeenPartly;
    static BufferedImage loadingShot;

    @BeforeClass
    public static void boot() throws Exception {
        // The second argument turns on autoflush, so console holds each line as soon as it is
        // printed.
        System.setOut(new PrintStream(new Tee(System.out), true));
        System.setErr(new PrintStream(new Tee(System.err), true));
        Emulator.start("Main");
        // If the title never comes within 20 s, the loop still ends and the last screen is
        // appended, so the start test fails and shows the list.
        long end = System.currentTimeMillis() + 20000;
        while (Main.currentScreen() != 1 && System.currentTimeMillis() < end) {
            int screen = Main.currentScreen();
            // Adds the screen only when it differs from the last one kept.
            if (bootScreens.isEmpty() || bootScreens.get(bootScreens.size() - 1) != screen) bootScreens.add(screen);
            if (screen == 16 && Main.progress[1] > 0 && Main.progress[1] < Main.progress[0]) {
                loadingBarSeenPartly = true;
                if (loadingShot == null) loadingShot = Emulator.screenshot();
            }
            // Polling every 5 ms gives a good chance of catching the loading screen mid-way.
            Thread.sleep(5);
        }
        bootScreens.add(Main.currentScreen());
        // Lets the title paint before any test takes a screenshot.
        frames();
    }

    /** Back to the title's first entry, should a failed test have left the game elsewhere. */
    @Before
    public void toTitle() {
        // SOFT1 is the Resume key while paused, as the pause test shows.
        if (Main.isPaused()) Emulator.key(Emulator.SOFT1);
        // At most four Back presses from any screen a failed test may leave open, then at most
        // four UP presses, enough for the four-entry title menu that wraps.
        for (int i = 0; i < 4 && Main.currentScreen() != 1; i++) key(Emulator.SOFT2);
        for (int i = 0; i < 4 && Main.selectedIndex() != 0; i++) key(Emulator.UP);
    }

    @Test
    public void a_startShowsSplashLoadingThenTitle() throws Exception {
        assertTrue("screens " + bootScreens, bootScreens.contains(10));
        // Compares from the first splash onward, so screens before the splash do not matter.
        assertEquals("splash, loading, title", Arrays.asList(10, 16, 1), bootScreens.subList(bootScreens.indexOf(10), bootScreens.size()));
        assertTrue("the worker's progress is drawn while it loads", loadingBarSeenPartly);
        assertEquals(Main.progress[0], Main.progress[1]);
        assertTrue("the bar's border", near(rgb(loadingShot, 1, 95), ARROW));

        BufferedImage title = Emulator.screenshot();
        assertTrue("logo", near(rgb(title, 64, 25), LOGO));
        assertTrue("sun", near(rgb(title, 107, 91), SUN));
        // Holds x, y pairs; 44 ints are 22 stars.
        int[] stars = (int[]) field(Main.class, "starPositions");
        int shown = 0;
        List<Integer> distinct = new ArrayList<>();
        for (int i = 0; i < 44; i += 2) {
            int x = stars[i], y = stars[i + 1];
            // x * 1000 + y is a unique key because y stays below 127.
            if (!distinct.contains(x * 1000 + y)) distinct.add(x * 1000 + y);
            // Only stars outside the logo and menu areas can be checked on screen.
            boolean free = y < 11 || (y < 40 && (x < 16 || x >= 112)) || (y >= 40 && y < 107 && x < 28); // beside the logo and menu
            if (free) {
                int c = rgb(title, x, y);
                // A star must be light grey: blue above 100 and all channels near blue, e.g.
                // 0xC8C8C8 gives blue 200 and expects 0xC8C8C8.
                assertTrue("star at " + x + "," + y, (c & 0xFF) > 100 && near(c, (c & 0xFF) * 0x010101));
                shown++;
            }
        }
        assertTrue("22 stars spread over the sky", distinct.size() > 15);
        assertTrue(shown + " stars checked", shown > 0);
        assertEquals("Select", Main.leftSoftKeyLabel());
        assertEquals("Quit", Main.rightSoftKeyLabel());
        assertTrue("left label drawn", lit(title, 1, 116, 40, 126));
        assertTrue("right label drawn", lit(title, 90, 116, 127, 126));
        assertTrue("menu drawn", lit(title, 30, 42, 98, 52));

        // Any line that mentions an exception must be about MIDI or a missing audio line, which a
        // headless JVM may print.
        for (String line : console.toString().split("\n")) {
            if (line.contains("Exception")) {
                assertTrue("console: " + line, line.contains("Midi") || line.contains("No line matching"));
            }
        }
    }

    @Test
    public void b_mainMenuMovesOpensAndGoesBack() throws Exception {
        assertEquals(0, Main.selectedIndex());
        key(Emulator.DOWN);
        assertEquals(1, Main.selectedIndex());
        BufferedImage shot = Emulator.screenshot();
        // Menu rows are 11 px tall: row 0 spans y 42 to 52, row 1 spans 53 to 63.
        assertTrue("row 1 is drawn selected", count(shot, 1, 53, 127, 63, WHITE) > 10);
        assertTrue("row 0 is not", count(shot, 1, 42, 127, 52, WHITE) < 4); // a star or two may be white

        key(Emulator.FIRE); // Options
        assertEquals(2, Main.currentScreen());
        key(Emulator.SOFT2); // Back
        assertEquals(1, Main.currentScreen());
        assertEquals("the selection is kept", 1, Main.selectedIndex());

        key(Emulator.DOWN);
        key(Emulator.SOFT1); // Select: Help
        assertEquals(31, Main.currentScreen());
        key(Emulator.SOFT2);
        assertEquals(1, Main.currentScreen());
        key(Emulator.UP);
        key(Emulator.UP);
        key(Emulator.UP);
        // Trace: Help left the selection at 2; three UPs give 1, 0, then wrap to 3.
        assertEquals("up from the top wraps to the end", 3, Main.selectedIndex());
        key(Emulator.DOWN);
        assertEquals(0, Main.selectedIndex());
    }

    @Test
    public void d_optionsChangeAndShowDifficultyAndSound() throws Exception {
        // Starts from the current values so the test holds whatever an earlier run saved.
        int difficulty = Main.difficulty, volume = Main.getVolume();
        key(Emulator.DOWN);
        key(Emulator.FIRE);
        assertEquals(2, Main.currentScreen());
        BufferedImage before = Emulator.screenshot();
        key(Emulator.RIGHT);
        // Wraps over three levels: with difficulty 2, RIGHT gives 0.
        assertEquals((difficulty + 1) % 3, Main.difficulty);
        // Strings 104 to 106 are the labels shown for each level.
        assertEquals(Main.getString(104 + Main.difficulty), Main.getMenuItemValue(0));
        BufferedImage after = Emulator.screenshot();
        assertFalse("the value shown changes", same(before, after, 8, 52, 120, 62));
        key(Emulator.LEFT);
        assertEquals(difficulty, Main.difficulty);
        assertTrue("and comes back", same(before, Emulator.screenshot(), 8, 52, 120, 62));
        key(Emulator.LEFT);
        // Two LEFTs from d give (d + 2) % 3, e.g. 0 becomes 2.
        assertEquals("three levels, wrapping", (difficulty + 2) % 3, Main.difficulty);
        key(Emulator.FIRE);
        // FIRE steps up by one: (d + 2 + 1) % 3 is d again.
        assertEquals("select changes it too", difficulty, Main.difficulty);

        key(Emulator.DOWN);
        before = Emulator.screenshot();
        key(Emulator.FIRE);
        assertEquals(volume == 0 ? 1 : 0, Main.getVolume());
        // Strings 100 and 101 are the labels for the sound being on and off.
        assertEquals(Main.getString(volume == 0 ? 100 : 101), Main.getMenuItemValue(1));
        assertFalse("On/Off shown", same(before, Emulator.screenshot(), 8, 74, 120, 84));
        key(Emulator.RIGHT);
        assertEquals(volume, Main.getVolume());
        assertTrue(same(before, Emulator.screenshot(), 8, 74, 120, 84));
        key(Emulator.UP);

        key(Emulator.SOFT2);
        assertEquals(1, Main.currentScreen());
        // Moves the title selection from Options back to the first entry.
        key(Emulator.UP);
    }

    @Test
    public void e_helpTopicsArePagedTextAndAboutShowsTheVersion() throws Exception {
        key(Emulator.DOWN);
        key(Emulator.DOWN);
        key(Emulator.FIRE);
        assertEquals(31, Main.currentScreen());
        assertEquals(3, Main.itemCount());
        assertEquals(Main.getString(141), Main.itemLabel(1));

        key(Emulator.FIRE); // topic 0: three pages
        assertEquals(32, Main.currentScreen());
        assertEquals(Main.getString(152), field(Main.findTextEntry(), "text"));
        assertTrue("title drawn", lit(Emulator.screenshot(), 4, 14, 124, 24));
        assertTrue("text drawn", lit(Emulator.screenshot(), 1, 35, 127, 99));
        assertEquals(Main.getString(57), Main.leftSoftKeyLabel()); // More
        // No up arrow on the first page of text.
        assertFalse(has(Emulator.screenshot(), 61, 28, 68, 32, 0x88BBDD));
        assertTrue("down arrow", has(Emulator.screenshot(), 61, 102, 68, 106, 0x88BBDD));
        BufferedImage page1 = Emulator.screenshot();
        key(Emulator.SOFT1);
        assertFalse("next page", same(page1, Emulator.screenshot(), 1, 35, 127, 99));
        assertTrue("up arrow", has(Emulator.screenshot(), 61, 28, 68, 32, 0x88BBDD));
        key(Emulator.SOFT1);
        assertNull("last page: no More", Main.leftSoftKeyLabel());
        assertFalse("no down arrow", has(Emulator.screenshot(), 61, 102, 68, 106, 0x88BBDD));
        // lineLength keeps state that drawing shares, so the call holds Main.lock to keep the game
        // thread from changing it mid-call.
        synchronized (Main.lock) { // lineLength keeps state that drawing shares
            int upToBlank = Main.charWidth(0, 'a') + Main.charWidth(0, 'b') + Main.charWidth(0, ' ');
            // upToBlank fits 'a', 'b' and one blank; the line length is 4 because the second blank
            // is taken too, leaving "cd" for the next line.
            assertEquals("a line full at a blank takes the blanks after it", 4, Main.lineLength(0, upToBlank, "ab  cd", 0));
        }
        key(Emulator.SOFT2);
        assertEquals(31, Main.currentScreen());
        key(Emulator.DOWN);
        key(Emulator.FIRE);
        assertEquals("each topic its own text", Main.getString(153), field(Main.findTextEntry(), "text"));
        key(Emulator.SOFT2);
        key(Emulator.SOFT2);
        assertEquals(1, Main.currentScreen());

        key(Emulator.DOWN); // About
        key(Emulator.FIRE);
        String version = null;
        // Reads the version from the built descriptor; 15 is the length of "MIDlet-Version:".
        for (String line : Files.readAllLines(Paths.get("target/midlet.jad"))) {
            if (line.startsWith("MIDlet-Version:")) version = line.substring(15).trim();
        }
        assertEquals("1.0.0", version);
        String text = (String) field(Main.findTextEntry(), "text");
        assertTrue(text, text.endsWith("Version " + version));
        assertTrue("text drawn", lit(Emulator.screenshot(), 1, 35, 127, 99));
        key(Emulator.SOFT2);
        assertEquals(1, Main.currentScreen());
        // About is the last of four entries, so DOWN wraps to 0.
        key(Emulator.DOWN);
        assertEquals(0, Main.selectedIndex());
    }

    @Test
    public void f_pauseStopsTheGameUntilResumed() throws Exception {
        key(Emulator.DOWN);
        key(Emulator.FIRE);
        key(Emulator.DOWN);
        assertEquals(2, Main.currentScreen());
        assertEquals(1, Main.selectedIndex());

        Emulator.hideNotify();
        // The pause needs time to take effect and paint before frame and clock are read.
        Thread.sleep(200);
        Emulator.flush();
        int frame = Main.frameNo, clock = Main.clockTime();
        Thread.sleep(300);
        assertEquals("no update while paused", frame, Main.frameNo);
        assertEquals(clock, Main.clockTime());
        BufferedImage shot = Emulator.screenshot();
        // The pause bar's top is the screen height 127 minus the size pickSize returns; its rule
        // is drawn 2 px below that.
        int bar = 127 - Main.pickSize(44, 42);
        assertTrue("the bar's rule", near(rgb(shot, 64, bar + 2), PAUSE_RULE));
        assertTrue("Paused", lit(shot, 30, bar + 6, 98, bar + 18));
        // Uses Emulator.key directly, since frames would wait in vain while the game is paused;
        // these keys must be ignored.
        Emulator.key(Emulator.DOWN);
        Emulator.key(Emulator.SOFT2);
        assertEquals("keys wait", 2, Main.currentScreen());
        assertEquals(1, Main.selectedIndex());

        key(Emulator.SOFT1); // Resume
        frames();
        assertTrue("updates again", Main.frameNo > frame);
        assertEquals(2, Main.currentScreen());
        assertEquals(1, Main.selectedIndex());
        assertFalse("bar gone", near(rgb(Emulator.screenshot(), 64, bar + 2), PAUSE_RULE));

        // pauseApp stops updates too, and showNotify alone resumes them without the Resume key.
        Emulator.pauseApp();
        frame = Main.frameNo;
        Thread.sleep(300);
        assertEquals(frame, Main.frameNo);
        Emulator.showNotify();
        frames();
        assertTrue("the screen coming back resumes", Main.frameNo > frame);
        // UP returns to Options' first row, Back goes to the title, and UP moves its selection
        // from 1 to 0.
        key(Emulator.UP);
        key(Emulator.SOFT2);
        key(Emulator.UP);
        assertEquals(1, Main.currentScreen());
        assertEquals(0, Main.selectedIndex());
    }

    @Test
    public void g_exitAsksThenSavesAndEnds() throws Exception {
        key(Emulator.DOWN); // Options: Hard, to see it saved
        key(Emulator.FIRE);
        // Up to three RIGHTs always reach level 2 from any level.
        for (int i = 0; i < 3 && Main.difficulty != 2; i++) key(Emulator.RIGHT);
        assertEquals(2, Main.difficulty);
        key(Emulator.SOFT2);
        key(Emulator.SOFT2); // Quit
        // Screen 8 is the quit question.
        assertEquals(8, Main.currentScreen());
        BufferedImage shot = Emulator.screenshot();
        assertTrue("the question", lit(shot, 1, 80, 127, 107));
        assertEquals(Main.getString(45), Main.leftSoftKeyLabel());
        assertTrue("OK drawn", lit(shot, 1, 116, 40, 126));
        assertTrue("Back drawn", lit(shot, 90, 116, 127, 126));
        key(Emulator.SOFT2); // no
        assertEquals(1, Main.currentScreen());
        key(Emulator.SOFT2);
        // The ended MIDlet is known by the emulator holding another object than this one.
        Object game = Emulator.midlet();
        Emulator.key(Emulator.SOFT1); // yes
        Emulator.waitFor(() -> Emulator.midlet() != game, 5000);
        assertEquals(0, Main.currentScreen());
        // Every entry of workers must have been cleared when the game ended.
        for (Thread worker : (Thread[]) field(Main.class, "workers")) assertNull("workers stopped", worker);
        RecordStore store = RecordStore.openRecordStore("gamedata", false);
        // Byte 1 of record 1 holds the difficulty.
        assertEquals("settings saved", 2, store.getRecord(1)[1]);
        store.closeRecordStore();
    }

    private static void key(int code) {
        Emulator.key(code);
        frames();
    }

    /** Waits for a few frames of the game loop and their paints. */
    private static void frames() {
        int frame = Main.frameNo;
        // Three frames make sure a full update and paint have run after the last input; the wait
        // gives up after 3 s.
        Emulator.waitFor(() -> Main.frameNo >= frame + 3, 3000);
        Emulator.flush();
    }

    /**
     * Shifts y by TOP to reach the game screen and drops alpha.
     */
    private static int rgb(BufferedImage shot, int x, int y) { return shot.getRGB(x, TOP + y) & 0xFFFFFF; }

    private static boolean near(int c, int expected) {
        // Checks blue, green and red in turn; e.g. 0xC89A30 is near LOGO 0xCC9933, as each channel
        // differs by at most 4.
        for (int shift = 0; shift < 24; shift += 8) {
            if (Math.abs((c >> shift & 0xFF) - (expected >> shift & 0xFF)) > 8) return false;
        }
        return true;
    }

    /** Whether the game-screen rectangle has a pixel of this colour. */
    private static boolean has(BufferedImage shot, int x0, int y0, int x1, int y1, int colour) {
        return count(shot, x0, y0, x1, y1, colour) > 0;
    }

    private static int count(BufferedImage shot, int x0, int y0, int x1, int y1, int colour) {
        int n = 0;
        for (int y = y0; y < y1; y++) for (int x = x0; x < x1; x++) if (near(rgb(shot, x, y), colour)) n++;
        return n;
    }

    /** Whether the rectangle has a light pixel (text on the black screens). */
    private static boolean lit(BufferedImage shot, int x0, int y0, int x1, int y1) {
        // Masking with 0x808080 finds any channel of 128 or more.
        for (int y = y0; y < y1; y++) for (int x = x0; x < x1; x++) if ((rgb(shot, x, y) & 0x808080) != 0) return true;
        return false;
    }

    private static boolean same(BufferedImage a, BufferedImage b, int x0, int y0, int x1, int y1) {
        for (int y = y0; y < y1; y++) for (int x = x0; x < x1; x++) if (rgb(a, x, y) != rgb(b, x, y)) return false;
        return true;
    }

    private static Object field(Object owner, String name) throws Exception {
        // Accepts a Class to read a static field, or an object to read its instance field.
        Class<?> c = owner instanceof Class ? (Class<?>) owner : owner.getClass();
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner instanceof Class ? null : owner);
    }

    /** Copies the console into {@link #console} as well. */
    private static final class Tee extends OutputStream {
        private final OutputStream out;
        Tee(OutputStream out) { this.out = out; }
        /**
         * Writes to console first; a failure of the real stream is swallowed so console still
         * records every byte.
         */
        @Override public void write(int b) { console.write(b); try { out.write(b); } catch (Exception e) { } }
    }
}
