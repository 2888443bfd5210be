import java.io.DataInputStream;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet implements PlayerListener, CommandListener, Runnable {
    public static int pulseDivisor = 60;
    public static Graphics graphics;
    public static int canvasWidth;
    public static int canvasHeight;
    private static int[] workValues = new int[72];
    private static DataInputStream dataStream;
    private static boolean firstFrame = true;
    private static final int[] slotTable = new int[19];
    private static int selectedSlot = -1;
    private static boolean paused;
    private static final int[] lookupTable = new int[293];
    private static int scrollIndex = 0;
    private static int stateTimer;
    public static final byte[] resourceData = new byte[3859];
    private static int frameCount;
    private static DataInputStream secondaryStream;
    private static int menuIndex;
    private static int menuOffset;
    private static boolean menuOpen;
    private static int soundIndex;
    private static boolean soundOn;
    private static byte[][] levelLayers = new byte[6][];
    private static long startTime;
    private static long lastTime;
    private static int loadStep;
    private static int loadTotal;
    public static int currentLevel;
    private static boolean levelLoaded;
    private static int messageTimer = 0;
    private static int[] layerSizes = new int[6];
    private static int messageIndex;
    private static int messageLine;
    private static int messageCount;
    private static boolean messageVisible;
    private static boolean vibrationOn;
    private static boolean redrawNeeded;
    public static StringBuffer textBuffer = new StringBuffer(100);
    private static String currentText;
    private static int textOffset;
    private static StringBuffer lineBuffer;
    public static int mapColumns;
    public static int mapRows;
    private static Entity[] entities = new Entity[128];
    public static int viewWidth;
    public static int viewHeight;
    public static int turnCount;
    private static Graphics offscreenGraphics = null;
    private static int animFrame = 0;
    private static int animDelay;
    public static byte lastTile;
    public static int pendingPoints;
    public static int movementRule;
    private static int spareCounter;
    public static Unit[] playerUnits = new Unit[1];
    public static int cursorX;
    public static int cursorY;
    public static Unit[] units = new Unit[20];
    public static int unitCount;
    private static Unit[] enemyUnits;
    private static int spawnTimer;
    private static int spawnIndex;
    private static int waveIndex;
    private static int waveTimer;
    public static int controlMode;
    public static boolean inputLocked;
    private static int lastKey;
    public static int credits;
    private static byte[][] paths;
    private static int[] pathLengths;
    private static long[] pathStarts;
    public static long selectionPosition;
    public static boolean doorOpened;
    private static Unit lastActivatedUnit;
    public static boolean hasKey;
    private static int pendingSound;
    public static int experience;
    public static Unit selectedUnit;
    private static boolean followingLeader;
    public static boolean cheatUsed;
    public static boolean invincible;
    public static GameTimer gameTimer = new GameTimer(timerCallback());
    public static int lifecycleStage;
    public static int halfViewX;
    public static int halfViewY;
    private static long cameraPosition;
    public static int cameraX;
    public static int cameraY;
    public static int viewMarginX;
    public static int viewMarginY;
    public static int gridCount;
    public static int gridOffset;

    public static final void handleTrigger(Unit unit, byte trigger) {
        if (!unit.playerOwned) {
            // Without a path, a unit in mode 1 may not switch and any other mode may. With a path,
            // switching is allowed only while the current step code is 0.
            int canSwitch = unit.mode == 1 ? 0 : 1;
            if (unit.pathId != -1) {
                canSwitch = pathStepCode(unit.pathId, unit.pathStep) == 0 ? 1 : 0;
            }
            byte tile = objectTileAt(unit.getTileX(), unit.getTileY());
            switch (trigger) {
                case 16:
                case 17:
                case 18:
                    if (canSwitch != 0) {
                        unit.mode = (byte) (2 + (trigger - 16));
                        // The path number comes from the object tile under the unit, so tile 78
                        // selects path 0 and tile 80 selects path 2.
                        unit.pathId = tile - 78;
                        unit.pathStep = pathIndexFor(unit);
                        return;
                    }
                    break;
                case 19:
                    if (canSwitch != 0) {
                        unit.mode = 1;
                        unit.pathId = -1;
                        return;
                    }
                    break;
                case 20:
                    turnToOpenSide(unit);
                    return;
                case 21:
                    {
                        // wake the unit that follows the next path
                        int nextPath = unit.pathId + 1;
                        for (int index = 0; index < unitCount; index++) {
                            if (units[index].pathId == nextPath) {
                                setUnitMode(units[index], (byte) 4);
                                return;
                            }
                        }
                        break;
                    }
                default:
                    break;
            }
        }
    }

    private static final void turnToOpenSide(Unit unit) {
        int tileX = unit.getTileX();
        int tileY = unit.getTileY();
        if (canStepTo(unit, tileX, tileY - 1)) {
            // Tries up, left, right and down in that order. If no side is open, the facing is
            // unchanged but the unit still starts stepping.
            unit.facing = 1;
        } else if (canStepTo(unit, tileX - 1, tileY)) {
            unit.facing = 8;
        } else if (canStepTo(unit, tileX + 1, tileY)) {
            unit.facing = 2;
        } else if (canStepTo(unit, tileX, tileY + 1)) {
            unit.facing = 4;
        }
        unit.stepState = 1;
    }

    public static final int nextPathStep(Unit unit) {
        int step = unit.pathStep;
        // 99 marks the end of a path
        if (paths[unit.pathId][unit.pathStep] == 99) {
            return step;
        }
        step++;
        return step;
    }

    public static final void alignToPath(int path, Unit unit, int tileX, int tileY) {
        int startX = unpackX(pathStarts[path]) >> 16;
        int startY = unpackY(pathStarts[path]) >> 16;
        int x = startX;
        int y = startY;
        int step;
        // Walks the path from its start, applying each direction code below 99 and leaving the
        // position unchanged for codes of 99 or more. It stops at the first step where the walked
        // position equals the tile and either the step is 0 or its code is 99 or more. The tile
        // must lie on the path, or the walk runs past the end of the array.
        for (step = 0; x != tileX || y != tileY || paths[path][step] < 99 && step != 0; step++) {
            byte direction;
            if ((direction = paths[path][step]) < 99) {
                x += directionDx((int) direction);
                y += directionDy((int) direction);
            }
        }
        // A tile equal to the path start stops the walk at step 0, which is then mapped to the
        // last step of the unit's current path instead.
        if (step == 0) {
            step = pathLengths[unit.pathId] - 1;
        }
        unit.pathStep = step;
    }

    public static final void markUnit(Unit unit) {
        unit.marked = 1;
    }

    public static final void setUnitMode(Unit unit, byte mode) {
        unit.mode = mode;
        unit.pathStep = pathIndexFor(unit);
        lastActivatedUnit = unit;
    }

    public static final boolean canEnter(Unit unit) {
        int allowed = 0;
        switch (movementRule) {
            case 0:
                allowed = 1;
                break;
            case 2:
                // Rule 2: a blocked tile holding object 30 is cleared, using up the key if one is
                // held and otherwise granting it. Any other blocked tile returns false. The key
                // branches break without setting allowed, so they show no message.
                if (isBlockedAt(unit.getNextTileX(), unit.getNextTileY())) {
                    if (hasKey) {
                        if (objectTileAt(unit.getNextTileX(), unit.getNextTileY()) == 30) {
                            consumeKey();
                            clearTileAt(unit.getNextTileX(), unit.getNextTileY());
                            break;
                        }
                        return false;
                    }
                    if (objectTileAt(unit.getNextTileX(), unit.getNextTileY()) == 30) {
                        hasKey = true;
                        clearTileAt(unit.getNextTileX(), unit.getNextTileY());
                        break;
                    }
                    return false;
                }
                allowed = 1;
                break;
            default:
                break;
        }
        if (unit.playerOwned && allowed != 0) {
            // Text 30 has a 20 percent chance, text 28 the rest of the time.
            showMessage(getText(random(100) < 20 ? 30 : 28));
        }
        return true;
    }

    public static final int directionBetween(long from, long to) {
        int toX = unpackX(to) >> 16;
        int toY = unpackY(to) >> 16;
        int fromX = unpackX(from) >> 16;
        int fromY = unpackY(from) >> 16;
        int deltaY = fromY - toY;
        int deltaX = fromX - toX;
        // A zero position means no target and gives direction 0. When both distances are equal,
        // the result is vertical.
        if (to != 0L) {
            if (abs(deltaX) - abs(deltaY) > 0) {
                if (toX < fromX) {
                    return 8;
                }
                return 2;
            }
            if (toY > fromY) {
                return 4;
            }
            return 1;
        }
        return 0;
    }

    public static final int rankFor(int points) {
        // Ranks run 0 to 8. Points below the rank 1 threshold give 0; points at or above the rank
        // 8 threshold give 8, so the final return is never reached.
        for (int rank = 1; rank < 9; rank++) {
            if (points < thresholdValue(16, rank, 0)) {
                return rank - 1;
            }
            if (rank + 1 == 9) {
                return rank;
            }
        }
        return 0;
    }

    public static final int readExperience(byte[] data, int offset) {
        // Experience is stored as a 4-byte int; the returned offset points just past it.
        experience = readInt(data, offset);
        offset += 4;
        return offset;
    }

    public static final int writeExperience(byte[] data, int offset) {
        return writeInt(data, offset, experience);
    }

    public static String getStatusText() {
        return buildStatusText(false);
    }

    public static String getFullStatusText() {
        return buildStatusText(true);
    }

    public static String getSummaryText() {
        return buildStatusText(true);
    }

    public final boolean usesAlternateControls() {
        // controlMode 1 forces standard controls and 2 forces alternate ones; 0 follows what the
        // device supports. Locked input disables both modes.
        if (!inputLocked && controlMode != 1 && (supportsAlternateControls() || controlMode == 2)) {
            return true;
        }
        return false;
    }

    public static boolean usesStandardControls() {
        if (!inputLocked && controlMode != 2 && (supportsStandardControls() || controlMode == 1)) {
            return true;
        }
        return false;
    }

    public static void unlockInput() {
        inputLocked = false;
    }

    public static void reloadLevel() {
        loadLevel(currentLevel);
        resetUnits();
        resetCamera();
        resetEffects();
    }

    public static boolean isAvailable() {
        return true;
    }

    public static void commitExperience() {
        experience += pendingPoints;
        saveData("gamedata");
    }

    public static String getRankText() {
        int total = experience + pendingPoints;
        int oldRank = rankFor(experience);
        int newRank = rankFor(total);
        // Text 228 announces a rank change, 227 no change. Rank names are texts 255 to 263, one
        // per rank 0 to 8.
        setText(getText(oldRank != newRank ? 228 : 227));
        replaceParam(textBuffer, 0, getText(255 + newRank));
        replaceParam(textBuffer, 1, String.valueOf(total));
        // toString copies the shared buffer, so later text building does not alter the returned
        // string.
        return textBuffer.toString();
    }

    public static boolean isRestricted() {
        return false;
    }

    public static final void clearSelection() {
        if (selectedUnit != null) {
            selectedUnit.stop();
        }
        selectedUnit = null;
        followingLeader = false;
    }

    public static final void tryNextTurn() {
        if (isBusy()) {
            return;
        }
        nextTurn();
    }

    public static void cancelOrder() {
        // Precondition: a unit is selected; the same holds for stopSelected, isSelectedMoving,
        // canSelectedAct and toggleSelected.
        if (!selectedUnit.hasOrder(6)) {
            return;
        }
        selectedUnit.setTarget(-1L);
        refreshMenu();
        refreshCommands();
    }

    public static void stopSelected() {
        selectedUnit.stop();
        refreshMenu();
        refreshCommands();
    }

    public static boolean isSelectedMoving() {
        return selectedUnit.isMoving();
    }

    public static boolean canSelectedAct() {
        if (!selectedUnit.isDead() && !selectedUnit.isMoving() && selectedUnit.getActionPoints() > 0) {
            return true;
        }
        return false;
    }

    public static final void selectUnit(Unit unit, boolean stopPrevious) {
        // The previous unit is stopped only when it differs and stopPrevious is set; selectLeader
        // passes false so the previous unit keeps its action.
        if (Main.selectedUnit != null && Main.selectedUnit != unit && stopPrevious) {
            Main.selectedUnit.stop();
        }
        Main.selectedUnit = unit;
        centerCamera(unit.position);
    }

    public static final Unit getSelectedUnit() {
        return selectedUnit;
    }

    public final boolean usesStandardInput() {
        // True whenever alternate controls are off, including while input is locked.
        if (usesAlternateControls()) {
            return false;
        }
        return true;
    }

    public static boolean isSelectedWaiting() {
        if (selectedUnit != null && selectedUnit.isWaiting()) {
            return true;
        }
        return false;
    }

    public static void toggleSelected() {
        if (selectedUnit.isWaiting()) {
            selectedUnit.stop();
            centerCamera(selectedUnit.position);
            return;
        }
        selectedUnit.state = 2;
        selectedUnit.resume();
    }

    public static void resumeGame() {
        restoreView();
        resumeMusic();
        if (followingLeader) {
            followingLeader = false;
        }
    }

    public static void selectLeader() {
        selectUnit(playerUnits[0], false);
        followingLeader = true;
    }

    public final boolean isRoundOver() {
        if (roundEnded()) {
            return true;
        }
        return false;
    }

    public static boolean roundEnded() {
        if (!Unit.roundActive) {
            return true;
        }
        return false;
    }

    public static boolean isMapHidden() {
        if (!isMapVisible()) {
            return true;
        }
        return false;
    }

    // keypad 2, 8, 4 and 6 give up, down, left and right
    public static final int readDirectionKey() {
        if (isKeyDown(50)) {
            return 1;
        }
        if (isKeyDown(56)) {
            return 4;
        }
        if (isKeyDown(52)) {
            return 8;
        }
        if (isKeyDown(54)) {
            return 2;
        }
        return 0;
    }

    public final void layoutScreen() {
        computeLayout();
        refreshView();
    }

    public static final void computeLayout() {
        gridCount = ScreenInfo.barWidth / ScreenInfo.cellWidth;
        // Centres the leftover space: barWidth 100 with cellWidth 12 fits 8 cells, leaving 4
        // pixels, so the offset is 2. The shift applies after the subtraction.
        gridOffset = ScreenInfo.barWidth - gridCount * ScreenInfo.cellWidth >> 1;
        viewWidth = ScreenInfo.width - 0;
        viewHeight = ScreenInfo.height - 0;
        // Rounds half the view up when the width is not a multiple of 12. Width 176 gives 88 + 1 =
        // 89.
        halfViewX = pixelsToFixed((viewWidth >> 1) + (viewWidth % 12 > 0 ? 1 : 0));
        halfViewY = pixelsToFixed((viewHeight >> 1) + (viewHeight % 12 > 0 ? 1 : 0));
        resizeBuffers();
    }

    public static boolean selectedHasOrders() {
        if (getSelectedUnit().orders != 0) {
            return true;
        }
        return false;
    }

    public static void showHint() {
        showMessage(getText(5));
    }

    public static void applyCheat(int code) {
        boolean used;
        switch (code) {
            case 4369:
                {
                    cheatUsed = true;
                    finishMission(2);
                    showScreen(71);
                    return;
                }
            case 4370:
                {
                    cheatUsed = true;
                    resetObjectives();
                    finishMission(1);
                    showScreen(71);
                    return;
                }
            case 8820:
                cheatUsed = true;
                credits += 100;
                refreshHud(true);
                return;
            case 12901:
                cheatUsed = true;
                // The cheat counts as used even when no unit is selected to receive it.
                if (getSelectedUnit() != null) {
                    getSelectedUnit().setArmor(99);
                    return;
                }
                return;
            case 13696:
            case 13697:
            case 13698:
            case 13699:
            case 13700:
            case 13701:
            case 13702:
            case 13703:
                used = true;
                break;
            case 17281:
                used = true;
                break;
            case 21379:
                used = true;
                break;
            case 38945:
                cheatUsed = true;
                invincible = true;
                return;
            case 38985:
                cheatUsed = true;
                if (getSelectedUnit() != null) {
                    getSelectedUnit().setHitPoints(500);
                    getSelectedUnit().maxHitPoints = 500;
                    return;
                }
                return;
            default:
                return;
        }
        // Codes that break out here mark a cheat as used without any other effect; unknown codes
        // change nothing.
        cheatUsed = used;
    }

    public static void clearInvincible() {
        invincible = false;
    }

    /**
     * Lifecycle stages: 0 shut down, 1 resources loaded, 2 prepared or stopped, 3 running, 4
     * paused.
     */
    public static void initStage() {
        loadResources();
        lifecycleStage = 1;
    }

    public final void prepareStage() {
        // Each stage runs any earlier stage that has not happened yet, so startStage works from a
        // fresh start.
        if (lifecycleStage < 1) {
            initStage();
        }
        // Invincibility from a cheat lasts only until the next prepare.
        clearInvincible();
        lifecycleStage = 2;
    }

    public final void startStage() {
        // From the paused stage (4) this skips preparation and just restarts the timer.
        if (lifecycleStage < 2) {
            prepareStage();
        }
        gameTimer.start();
        lifecycleStage = 3;
    }

    public static void tick() {
        gameTimer.update();
        tryNextTurn();
    }

    public static void pauseGame() {
        gameTimer.pause();
        lifecycleStage = 4;
    }

    public static void stopGame() {
        gameTimer.stop();
        lifecycleStage = 2;
    }

    public final void unloadStage() {
        // Running and paused (3 and 4) both hold a started timer that must be stopped.
        if (lifecycleStage >= 3) {
            stopGame();
        }
        stopSound();
        freeLevel();
        refreshView();
        lifecycleStage = 1;
    }

    public final void shutdownStage() {
        // Only stages 2 and above have a level to unload.
        if (lifecycleStage >= 2) {
            unloadStage();
        }
        controlMode = 0;
        resetInput();
        releaseResources();
        lifecycleStage = 0;
    }

    public static final int getTicks() {
        return gameTimer.ticks;
    }

    public static void startMusic() {
        try {
            playSound(4);
            return;
        } catch (Throwable ignored) {
            return;
        }
    }

    public static void stopMusic() {
        stopSound();
    }

    public static void unmute() {
        // Only a muted volume is raised, to 1; a nonzero volume is kept.
        if (getVolume() == 0) {
            setVolume(1);
        }
    }

    public static void mute() {
        setVolume(0);
    }

    public static final void drawExplosion(int x, int y, int scale, int frame, int duration) {
        Graphics g;
        (g = Main.graphics).translate(x, y);
        // The flash lasts the first quarter of the effect: duration 40 gives flashTime 10, so
        // frames 0 to 9 draw the two rays. duration must be positive, because it divides frame
        // below.
        int flashTime = duration >> 2;
        if (frame < flashTime) {
            g.setColor(16777164);
            int radius = sin(90 * frame / flashTime, max(canvasWidth, canvasHeight));
            int span = sin(50 + 130 * frame / flashTime, 12 * scale / 12);
            for (int ray = 0; ray < 2; ray++) {
                // The two rays are centred at 110 and 160 degrees, each span degrees wide.
                g.fillArc(-radius, -radius, radius << 1, radius << 1, 110 + ray * 50 - (span >> 1), span);
            }
        }
        int coreRadius = sin(60 + 120 * frame / duration, scale);
        g.setColor(16777215);
        g.fillArc(-coreRadius - 1, -coreRadius - 1, coreRadius << 1, coreRadius << 1, 0, 360);
        // Undoes the translation above so callers keep their own origin.
        g.translate(-x, -y);
    }

    public static final void drawPulse(Entity entity) {
        int ticks = getTicks();
        Graphics g = Main.graphics;
        // The pulse advances one step every pulseDivisor ticks.
        int phase = ticks / pulseDivisor;
        int left = entity.pixelX - 6;
        int top = entity.pixelY - 6;
        g.setColor(8960989);
        g.fillArc(left, top, 12, 12, 0, 360);
        int step = phase;
        for (int ring = 0; ring < 4; ring++) {
            // The four rings are spaced 3 steps apart, so their sizes are the phase plus 3, 6, 9
            // and 12, taken mod 12. Size 0 is not drawn.
            step += 3;
            int size;
            if ((size = step % 12) > 0) {
                // size 6 gives 32767 << 8 | 0xff, which is 0x7FFFFF.
                g.setColor(0xff | size * 65535 / 12 << 8);
                g.drawArc(left - size, top - size, 12, 12, 0, 360);
            }
        }
    }

    // positions are packed fixed-point coordinates
    public static final boolean centerCamera(long position) {
        int x = unpackX(position);
        int y = unpackY(position);
        long clamped;
        // Clamps so the view never shows beyond the map edge. An unchanged result returns false
        // and skips the redraw.
        if ((clamped = pack(clamp(x, halfViewX, tileToFixed(mapColumns - 1) - halfViewX),
                clamp(y, halfViewY, tileToFixed(mapRows - 1) - halfViewY))) == cameraPosition) {
            return false;
        }
        cameraPosition = clamped;
        // cameraX and cameraY are the pixel top-left of the view.
        cameraX = fixedToPixels(unpackX(clamped)) - (viewWidth >> 1);
        cameraY = fixedToPixels(unpackY(clamped)) - (viewHeight >> 1);
        invalidateView();
        return true;
    }

    public static final void drawWorld() {
        Graphics g = Main.graphics;
        beginFrame();
        clearScreen(ScreenInfo.backgroundColor);
        // World drawing uses map pixel coordinates; the translation is reversed before endFrame.
        g.translate(-cameraX, -cameraY);
        drawMap(cameraX, cameraY, cameraX + viewWidth + viewMarginX, cameraY + viewHeight + viewMarginY);
        if (isMapVisible()) {
            drawOffscreenMarkers(cameraX, cameraY);
            drawHud();
        }
        g.translate(cameraX, cameraY);
        endFrame();
    }

    private static final void drawOffscreenMarkers(int left, int top) {
        int count = unitCount;
        for (int index = 0; index < count; index++) {
            Unit unit;
            // Markers are skipped for types 12 and 13, dead or player-owned units, and hidden type
            // 14 units.
            if (((Entity) (unit = units[index])).visible && unit.type != 13 && unit.type != 12 && !unit.isDead()
                    && !unit.playerOwned && (unit.type != 14 || !unit.hidden)) {
                int unitX = unit.pixelX;
                int unitY = unit.pixelY;
                int markerX = unitX;
                int markerY = unitY - 6;
                int edges = 0;
                // The edges bits match the direction codes: 8 left, 2 right, 1 top, 4 bottom. The
                // marker sits 1 pixel inside the view edge. Only units fully outside the view get
                // one.
                if (unitX + 6 <= left) {
                    edges = 8;
                    markerX = left + 0 + 1;
                }
                if (unitX - 6 >= left + viewWidth) {
                    edges |= 2;
                    markerX = left + viewWidth - 0 - 1;
                }
                if (unitY < top) {
                    edges |= 1;
                    markerY = top + 0 + 1;
                }
                if (unitY - 6 >= top + viewHeight) {
                    edges |= 4;
                    markerY = top + viewHeight - 0 - 1;
                }
                if (edges != 0) {
                    int size = 3 + abs(sin(getTicks() / 3, 3));
                    int half = size >> 1;
                    int green;
                    // Guards against a negative green part, which would corrupt the packed colour.
                    if ((green = 34 * half) < 0) {
                        green = 0;
                    }
                    graphics.setColor(0xff0000 | green << 8 | 0);
                    graphics.fillRect(markerX - half, markerY - half, size, size);
                }
            }
        }
    }

    public static final void drawBlockWithOverlap(int x, int y, int color, int size, int width, int height,
            int overlapWidth, int overlapHeight) {
        fillBlock(graphics, color, x, y, size);
        redrawOverlap(x, y, width, height, overlapWidth, overlapHeight);
    }

    public static final void drawLineTo(int x, int y, long target, int color) {
        Graphics g;
        (g = Main.graphics).setColor(color);
        drawThickLine(g, x, y, x - fixedToPixels(unpackX(target)), y - fixedToPixels(unpackY(target)));
    }

    // redraws the map tiles that lie in front of the overlapping corner
    private static final void redrawOverlap(int x, int y, int width, int height, int overlapWidth, int overlapHeight) {
        saveClip(graphics);
        int bottom = y + height;
        int right = x + width;
        int spareX = 0;
        int spareY = 0;
        int spareWidth = 0;
        int spareHeight = 0;
        // Only the last column and last row of tiles under the corner are redrawn, and only those
        // whose layer is 1. The clip keeps them inside the overlap area.
        int firstRow = (bottom - overlapHeight) / 12 + 1;
        int lastRow = bottom / 12 + 1;
        int firstColumn = (right - overlapWidth) / 12 + 1;
        int lastColumn = right / 12 + 1;
        clipTo(graphics, right - overlapWidth, bottom - overlapHeight, overlapWidth, overlapHeight);
        int columnX = lastColumn * 12;
        for (int row = firstRow; row <= lastRow; row++) {
            byte ground = groundTileAt(lastColumn, row);
            if (layerOf(ground, objectTileAt(lastColumn, row)) == 1) {
                drawTile(graphics, ground, lastColumn, row, columnX, row * 12);
            }
        }
        int rowY = lastRow * 12;
        for (int column = firstColumn; column <= lastColumn; column++) {
            byte ground = groundTileAt(column, lastRow);
            if (layerOf(ground, objectTileAt(column, lastRow)) == 1) {
                drawTile(graphics, ground, column, lastRow, column * 12, rowY);
            }
        }
        // Restores the clip saved on entry; the two calls must stay paired.
        restoreClip(graphics);
    }

    public static final void drawMarker(Marker marker, int x, int y) {
        int radius = 4 + abs(sin(getTicks() / 3, 3));
        y -= 4;
        boolean visibleTile = isVisibleAt(marker.getTileX(), marker.getTileY());
        int green;
        if ((green = 34 * (radius >> 1)) < 0) {
            green = 0;
        }
        Graphics g;
        (g = Main.graphics).setColor(0xff0000 | green << 8 | 0);
        int color;
        if (marker.locked) {
            if (visibleTile) {
                color = green + 102 << 16 | 0;
            } else {
                color = 0 | green << 8;
            }
        } else {
            // Unlocked markers are grey. Locked ones are reddish on a visible tile and green on a
            // hidden one.
            color = green << 16 | green << 8 | green;
        }
        g.setColor(color);
        int tickLength = 4;
        // Once the timer passes the delay, the ring grows by up to 6 pixels and the ticks lengthen
        // by half that growth.
        if (marker.timer > marker.delay) {
            int grow = min(marker.timer - marker.delay, 6);
            radius += grow;
            tickLength = 4 + (grow >> 1);
        }
        g.drawArc(x - radius, y - radius, radius << 1, radius << 1, 0, 360);
        // Two extra rings offset by one pixel thicken the outline.
        g.drawArc(x - radius - 1, y - radius, (radius << 1) + 2, radius << 1, 0, 360);
        g.drawArc(x - radius, y - radius - 1, radius << 1, (radius << 1) + 2, 0, 360);
        g.fillRect(x - radius - tickLength, y, tickLength, 1);
        g.fillRect(x + radius, y, tickLength, 1);
        g.fillRect(x, y - radius - tickLength, 1, tickLength);
        g.fillRect(x, y + radius, 1, tickLength);
    }

    public static final void drawValueLabel(Entity entity, int x, int y) {
        y -= 3;
        String text = String.valueOf(entity.value);
        graphics.setColor(13369344);
        int width = textWidth(2, text) + 2;
        // The background is 2 pixels wider than the text and 12 pixels tall, centred on the label.
        graphics.fillRect(x - (width >> 1), y - 6, width, 12);
        drawText(2, text, x, y, 3);
    }

    public static final void drawCrosshair(Entity entity, int x, int y) {
        int centerY = y - 4;
        Unit unit = unitAt(entity.getTileX(), entity.getTileY());
        Graphics g = Main.graphics;
        // The colour shows whether a player-owned unit stands on the marked tile.
        g.setColor(unit != null && unit.playerOwned ? 12320563 : 8960989);
        // Four arms 4 pixels long and 2 thick, each 4 pixels from the centre.
        g.fillRect(x - 4 - 4, centerY - 1, 4, 2);
        g.fillRect(x + 4, centerY - 1, 4, 2);
        g.fillRect(x - 1, centerY - 4 - 4, 2, 4);
        g.fillRect(x - 1, centerY + 4, 2, 4);
    }
}
