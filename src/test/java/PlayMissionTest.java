import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Playing a mission with the phone's keys. The tests run in name order on one MIDlet;
 * each starts and ends on the title screen.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayMissionTest {

    // The game's left command (labelled on the left) is on the left soft key, its right one on the right.
    static final int LEFT_SOFT = Emulator.SOFT1, RIGHT_SOFT = Emulator.SOFT2;
    static final int FIRE = Emulator.FIRE, DOWN = Emulator.DOWN;
    static final int UP = '2', LEFT = '4', RIGHT = '6', BACK = '8', USE = '5', AIM = '7';
    static final int TOP = 22; // the game's screen starts below the emulator's status bar

    @After
    public void leaveAPlayedMission() {
        if (Main.currentScreen() == 23) quitMission();
    }

    @BeforeClass
    public static void boot() {
        Emulator.start("Main");
        screen(1, 20000);
    }

    @Test
    public void a_newGameListsMissionsAndBriefsTheChosenOne() {
        Emulator.key(FIRE);
        screen(11, 2000);
        assertEquals(3, (int) (Integer) field("listSize"));
        Emulator.key(DOWN);
        Emulator.key(FIRE);
        screen(12, 2000);
        assertEquals(1, Main.stageIndex);
        assertEquals("\u00bd Reach the locked room|\u00bd Check 3 posts|\u00bd Find the cache or score 100",
                Main.statusText());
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
        act(BACK, () -> true); // the switch is in the way
        assertEquals("3,4 A22", where(p) + " " + p.moveText);
        assertEquals(0, Main.cameraX); // at the map's left edge
        act(RIGHT, () -> p.facing == 2);
        act(RIGHT, () -> p.getX() == 4);
        act(RIGHT, () -> p.getX() == 5);
        act(RIGHT, () -> p.getX() == 6);
        assertEquals(p.pixelX - 64, Main.cameraX); // the view, 128 wide, follows the unit
        assertTrue(isBlue(pixelOf(p)));
        act(RIGHT, () -> p.getX() == 7);
        act(RIGHT, () -> p.getX() == 8);
        assertEquals("8,4 A1", where(p) + " " + p.moveText);
        act(RIGHT, () -> Main.hasMessage());
        assertEquals("Not enough points (4 needed).", field("message_buffer").toString());
        assertEquals("8,4 A1", where(p) + " " + p.moveText);
        quitMission();
    }

    @Test
    public void d_aimAndFireHitKillAndBreak() {
        openMission(0);
        Emulator.key(FIRE);
        screen(23, 8000);
        Unit p = player(), enemy = Main.units[0];
        act(RIGHT, () -> p.facing == 2);
        for (int x = 4; x <= 8; x++) { int to = x; act(RIGHT, () -> p.getX() == to); }
        act(UP, () -> p.facing == 1);
        assertEquals("8,10 A18 8,7", where(p) + " " + p.moveText + " " + where(enemy));
        act(AIM, () -> p.hasProjectile()); // the sight starts on the nearest enemy in view
        assertEquals("8,7 A18", where(p.projectile) + " " + p.moveText);
        aim(7, 7); // the keys move the sight
        aim(8, 7);
        for (int shots = 0; !enemy.isDead(); shots++) {
            assertTrue("still alive after 8 shots", shots < 8);
            if (points(p) < 14) {
                endTurn();
                act(AIM, () -> p.hasProjectile());
            }
            int points = points(p), hp = hp(enemy);
            tap(USE);
            Emulator.waitFor(() -> points(p) == points - 14, 5000); // fired: 14 points
            Emulator.waitFor(() -> task(21) != null, 5000);
            Mover shot = (Mover) task(21); // each 120 ms it flies dy / (2 * range), never ahead of the clock
            int from = Main.pointY(shot.origin), step = Math.abs(Main.pointY(shot.target) - from) / (2 * shot.flightRange);
            for (; !shot.expired; pause(5)) {
                long flown = Math.abs(from - shot.y), ms = Main.getTicks() - shot.startTime;
                assertTrue(flown + " in " + ms + " ms", flown * 120 <= ms * step);
            }
            Emulator.waitFor(() -> hp(enemy) < hp || p.state == 0, 10000); // the shot flies, then hits or misses
            if (hp(enemy) < hp) {
                Task popup = task(3); // the damage shown over the enemy
                assertEquals(hp - hp(enemy), popup.weight);
            }
            Emulator.waitFor(() -> p.state == 0, 10000);
        }
        assertEquals("8,7", where(task(16))); // it dropped an item
        act(AIM, () -> !p.hasProjectile()); // put the sight away to walk again
        if (points(p) < 12) endTurn();
        int score = Main.getScore();
        for (int y = 9; y >= 7; y--) { int to = y; act(UP, () -> p.getY() == to); }
        assertEquals(score + 10, Main.getScore()); // picked up
        assertEquals(null, task(16));
        if (points(p) < 14) endTurn();
        act(AIM, () -> p.hasProjectile()); // no enemy in view: the sight starts on the unit
        assertEquals("8,7", where(p.projectile));
        aim(7, 6);
        assertEquals(40, Main.tileAt(7, 6)); // a crate
        for (int shots = 0; Main.tileAt(7, 6) == 40; shots++) {
            assertTrue("the crate stands after 3 shots", shots < 3);
            if (points(p) < 14) {
                endTurn();
                act(AIM, () -> p.hasProjectile());
                aim(7, 6);
            }
            int points = points(p);
            act(USE, () -> points(p) == points - 14);
        }
        assertEquals(20, Main.tileAt(7, 6)); // rubble
        quitMission();
    }

    @Test
    public void e_enemyTurnMovesEachEnemyThenGivesThePlayerTheNextTurn() {
        openMission(1);
        Emulator.key(FIRE);
        screen(23, 8000);
        Unit p = player(), guard = Main.units[0], patrol = Main.units[1];
        assertEquals("3,8 0 15,8 1", where(guard) + " " + guard.aiState + " " + where(patrol) + " " + patrol.aiState);
        act(RIGHT, () -> p.facing == 2);
        act(BACK, () -> p.facing == 4);
        assertEquals("A38", p.moveText);
        Emulator.key(LEFT_SOFT); // End turn
        screen(28, 2000);
        Emulator.key(FIRE);
        int turned = -1, stepped = -1;
        while (Main.currentScreen() != 22) { // the guard, in view, turns to the path start, then steps onto it
            if (turned < 0 && guard.facing == 2) turned = Main.getTicks();
            if (stepped < 0 && guard.getX() == 4) stepped = Main.getTicks();
            assertTrue("enemy turn over 40 s", Main.getTicks() < 40000);
            pause(5);
        }
        assertTrue(turned + " " + stepped, turned >= 0 && stepped - turned >= 800); // the pause between moves
        assertEquals(1, Main.getTurnCount()); // the banner shows "Turn 2"
        screen(23, 4000);
        assertEquals("A40", p.moveText);
        assertEquals("4,8 2 1", where(guard) + " " + guard.aiState + " " + guard.facing); // on path 0: up first
        assertTrue(guard.moveText, points(guard) < 30 - 6 - 14 + 1); // and it fired at the player in view
        assertEquals("15,9 1", where(patrol) + " " + patrol.aiState); // the patrol stepped on
        assertTrue(patrol.ready); // in view, but off the screen: marked at its edge
        Emulator.waitFor(() -> isRed(Emulator.screenshot().getRGB(126, TOP + patrol.pixelY - 6 - Main.cameraY)), 2000);
        quitMission();
    }

    @Test
    public void ea_anEnemyShotFromBehindTurnsToItsAttacker() {
        openMission(1);
        Emulator.key(FIRE);
        screen(23, 8000);
        Unit p = player(), guard = Main.units[0];
        act(RIGHT, () -> p.facing == 2);
        act(RIGHT, () -> p.getX() == 3);
        act(BACK, () -> p.facing == 4);
        for (int y = 3; y <= 7; y++) { int to = y; act(BACK, () -> p.getY() == to); }
        act(BACK, () -> true); // the guard is in the way
        assertEquals("3,7 A14 3,8 4", where(p) + " " + p.moveText + " " + where(guard) + " " + guard.facing);
        act(AIM, () -> p.hasProjectile());
        int hp = hp(guard);
        act(USE, () -> hp(guard) < hp); // next to it, the shot cannot miss
        Emulator.key(LEFT_SOFT);
        screen(28, 2000);
        Emulator.key(FIRE);
        Emulator.waitFor(() -> guard.facing != 4 || Main.currentScreen() != 21, 40000);
        assertEquals(1, guard.facing); // its first move: turn to the attacker
        quitMission();
    }

    @Test
    public void eb_aGrenadeBurstsOnItsTileAndTheTilesAround() {
        openMission(2);
        Emulator.key(FIRE);
        screen(23, 8000);
        Unit p = player(), rifleman = Main.units[3];
        assertEquals("19,10 9 15,11", where(Main.units[2]) + " " + Main.units[2].typeId + " " + where(rifleman));
        synchronized (Main.lock) {
            p.setPosition(Main.fixedPoint(17, 10)); // two tiles from the grenadier
            rifleman.setPosition(Main.fixedPoint(17, 11)); // beside the player; it moves after the grenadier
        }
        int hp = hp(p), hpBeside = hp(rifleman);
        Emulator.key(LEFT_SOFT);
        screen(28, 2000);
        Emulator.key(FIRE);
        Emulator.waitFor(() -> task(5) != null, 40000); // the burst (radius 1 for the grenade launcher)
        assertEquals("17,10", where(task(5)));
        Emulator.waitFor(() -> hp(p) < hp && hp(rifleman) < hpBeside, 5000);
        screen(23, 40000); // the player's turn again, to quit
    }

    @Test
    public void f_reachingTheBeaconCompletesTheMissionWithScoreRankAndExperience() {
        openMission(0);
        Emulator.key(FIRE);
        screen(23, 8000);
        Unit p = player();
        act(RIGHT, () -> p.facing == 2);
        for (int x = 4; x <= 12; x++) { int to = x; act(RIGHT, () -> p.getX() == to); }
        endTurn();
        act(UP, () -> p.facing == 1);
        for (int y = 9; y >= 8; y--) { int to = y; act(UP, () -> p.getY() == to); }
        assertEquals("Score: 20", field("message_buffer").toString()); // marker 3: the optional supplies
        assertEquals("\u00bd Reach the beacon|\u00bd Scout the small building|\u00a4 Pick up the supplies", Main.statusText());
        for (int y = 7; y >= 2; y--) { int to = y; act(UP, () -> p.getY() == to || Main.currentScreen() != 23); }
        screen(30, 2000); // marker 1 ends the mission at once
        assertEquals("Objective complete!", field("message_buffer").toString());
        Emulator.key(FIRE);
        screen(13, 2000);
        // (100 for the stage + 50 per optional objective done + 200 for 1 turn of par 10 + 5 * 20 / 10 for
        // the score) / 2 on Easy
        assertEquals(180, field("pendingPoints"));
        Emulator.key(FIRE);
        screen(14, 2000);
        assertEquals("Promoted to Private!|Experience: 180", Main.getRankText());
        Emulator.key(FIRE);
        screen(1, 4000);
        assertEquals(180, Main.experience);
    }

    @Test
    public void fb_stageOneCompletesItsPostsObjectiveOnTheThirdHitOfARun() {
        openMission(1);
        Emulator.key(FIRE);
        screen(23, 8000);
        act(BACK, () -> player().getY() == 3); // facing down, to the posts at 2,3 2,4 2,5
        quitMission(); // an abandoned run's hit does not count in the next
        openMission(1);
        Emulator.key(FIRE);
        screen(23, 8000);
        Unit p = player();
        act(BACK, () -> p.getY() == 3);
        assertEquals("Hit! Keep at it.", field("message_buffer").toString());
        assertTrue(!Main.isTileMarked(2, 3)); // each hit clears its post
        act(BACK, () -> p.getY() == 4);
        assertEquals("\u00bd Reach the locked room|\u00bd Check 3 posts|\u00bd Find the cache or score 100",
                Main.statusText());
        act(BACK, () -> p.getY() == 5);
        assertEquals("Objective complete!", field("message_buffer").toString());
        assertEquals("\u00bd Reach the locked room|\u00a4 Check 3 posts|\u00bd Find the cache or score 100",
                Main.statusText());
    }

    @Test
    public void fc_stageTwoEndsWithTheTurnAfterItsMarker() {
        openMission(2);
        Emulator.key(FIRE);
        screen(23, 8000);
        Unit p = player();
        synchronized (Main.lock) {
            p.setPosition(Main.fixedPoint(15, 5)); // in the control room, below marker 1
        }
        act(UP, () -> p.facing == 1);
        act(UP, () -> p.getY() == 4);
        assertEquals("Objective complete!", field("message_buffer").toString());
        pause(500);
        assertEquals(23, Main.currentScreen()); // not at once, as in stages 0 and 1
        Emulator.key(LEFT_SOFT); // End turn
        screen(28, 2000);
        Emulator.key(FIRE);
        screen(30, 40000);
        Emulator.key(FIRE);
        screen(13, 2000);
        Emulator.key(FIRE);
        screen(14, 2000);
        Emulator.key(FIRE);
        screen(1, 4000);
    }

    @Test
    public void g_deadPlayerFailsTheMissionAndRetryStartsItAgain() {
        openMission(0);
        Emulator.key(FIRE);
        screen(23, 8000);
        Unit p = player();
        act(RIGHT, () -> p.facing == 2);
        for (int x = 4; x <= 8; x++) { int to = x; act(RIGHT, () -> p.getX() == to); }
        act(UP, () -> p.facing == 1);
        for (int y = 9; y >= 8; y--) { int to = y; act(UP, () -> p.getY() == to); }
        assertEquals("8,7", where(Main.units[0])); // next to the enemy, which shoots every turn
        for (int turns = 0; Main.currentScreen() != 30; turns++) {
            assertTrue(p.hpText + " after 15 turns", turns < 15);
            Emulator.key(LEFT_SOFT);
            screen(28, 2000);
            Emulator.key(FIRE);
            Emulator.waitFor(() -> Main.currentScreen() == 23 || Main.currentScreen() == 30, 40000);
        }
        assertTrue(p.hpText, p.isDead());
        Emulator.key(FIRE);
        screen(15, 2000);
        assertEquals("= Reach the beacon|\u00bd Scout the small building|\u00bd Pick up the supplies", Main.statusText());
        Emulator.key(LEFT_SOFT); // Retry
        screen(12, 4000);
        Emulator.key(FIRE);
        screen(23, 8000);
        assertEquals("3,10 A40 H30/30", where(player()) + " " + player().moveText + " " + player().hpText);
        quitMission();
    }

    @Test
    public void h_inGameMenuResumesShowsObjectivesAndQuits() {
        openMission(0);
        Emulator.key(FIRE);
        screen(23, 8000);
        Unit p = player();
        act(RIGHT, () -> p.facing == 2);
        Emulator.key(RIGHT_SOFT); // Back opens the menu
        screen(6, 2000);
        choose(39); // Objectives
        screen(27, 2000);
        assertEquals("\u00bd Reach the beacon|\u00bd Scout the small building|\u00bd Pick up the supplies", Main.statusText());
        Emulator.key(FIRE);
        screen(6, 2000);
        choose(43); // Continue
        screen(23, 2000);
        assertEquals("3,10 2 A39", where(p) + " " + p.facing + " " + p.moveText);
        act(RIGHT, () -> p.getX() == 4); // the game goes on
        Emulator.key(RIGHT_SOFT);
        screen(6, 2000);
        choose(51); // Quit
        screen(29, 2000);
        Emulator.key(RIGHT_SOFT); // Back: not yet
        screen(6, 2000);
        choose(51);
        screen(29, 2000);
        Emulator.key(FIRE);
        screen(1, 4000);
        assertEquals(1, Main.lifecycleStage); // the level is unloaded
        assertEquals(null, Main.playerUnits[0]);
    }

    static Unit player() { return Main.playerUnits[0]; }

    static int points(Unit u) { return Integer.parseInt(u.moveText.substring(1)); }

    static int hp(Unit u) { return Integer.parseInt(u.hpText.substring(1, u.hpText.indexOf('/'))); }

    /** The first task of this kind in the game's task list, or null. */
    static Task task(int kind) {
        synchronized (Main.lock) {
            for (Task t = Main.getHeadActor(); t != null; t = t.findNextActive()) {
                if (t.kind == kind) return t;
            }
            return null;
        }
    }

    /** Ends the player's turn (left soft key, OK) and waits for the next one. */
    static void endTurn() {
        int turn = Main.getTurnCount();
        Emulator.key(LEFT_SOFT);
        screen(28, 2000);
        Emulator.key(FIRE);
        Emulator.waitFor(() -> Main.getTurnCount() == turn + 1 && Main.currentScreen() == 23, 40000);
    }

    static String where(Task u) { return u.getX() + "," + u.getY(); }

    /**
     * Presses a key in the player's turn, keeps it down until a game tick has run, and waits until
     * the unit has done what it should and stands idle.
     */
    static void act(int code, BooleanSupplier done) {
        tap(code);
        Emulator.waitFor(() -> done.getAsBoolean() && player().state == 0, 10000);
    }

    /** Moves the sight with the direction keys; held over several ticks, it moves on each. */
    static void aim(int x, int y) {
        Mover sight = player().projectile;
        for (int i = 0; i < 10 && (sight.getX() != x || sight.getY() != y); i++) {
            int dx = x - sight.getX(), dy = y - sight.getY();
            act(dx < 0 ? LEFT : dx > 0 ? RIGHT : dy < 0 ? UP : BACK, () -> true);
        }
        assertEquals(x + "," + y, where(sight));
    }

    /** Presses a key and keeps it down until a game tick has run. */
    static void tap(int code) {
        int ticks = Main.getTicks();
        Emulator.press(code);
        Emulator.waitFor(() -> Main.getTicks() != ticks, 5000);
        Emulator.release(code);
    }

    static int pixelOf(Unit u) {
        return Emulator.screenshot().getRGB(u.pixelX - Main.cameraX - 3, u.pixelY - Main.cameraY + TOP - 4);
    }

    static boolean isPurple(int rgb) {
        return (rgb >> 16 & 255) > 100 && (rgb >> 8 & 255) < 100 && (rgb & 255) > 200;
    }

    static boolean isRed(int rgb) {
        return (rgb >> 16 & 255) > 200 && (rgb >> 8 & 255) < 120 && (rgb & 255) < 60;
    }

    static boolean isBlue(int rgb) {
        return (rgb & 255) > 150 && (rgb >> 16 & 255) < 100;
    }

    /** From the title, opens mission index (0..2) and waits for its briefing. */
    static void openMission(int index) {
        Emulator.key(FIRE);
        screen(11, 2000);
        while ((Integer) field("listCursor") != index) Emulator.key(DOWN);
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
