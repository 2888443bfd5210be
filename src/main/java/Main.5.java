import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

/**
 * Main MIDlet class. Runs the screen state machine, key handling and screen rendering.
 */
public class Main extends MIDlet implements PlayerListener, CommandListener, Runnable {

    public static Display display;
    private static int spinRate;

    /** Static instance reference for accessing from other classes */
    public static Main instance;
    public static int counter;
    private static int offsetY;
    private static int offsetX;
    private static int spacing;
    private static final int[] counters = new int[19];
    private static boolean paused;

    private static boolean dirty2;
    private static boolean dirty3;
    public static final byte[] stringTable2 = new byte[3859];

    private static byte[][] imageHeaders;

    private static boolean dirty4;

    private static int frameType;

    private static int frameHeight;

    private static boolean active2;

    private static byte[][] fontData = new byte[6][];

    private static long lastTickTime;

    private static long lastTime3;

    private Command okCommand;

    private static int bonusD;

    public static int menuIndex;
    public static int menuOffset;
    public static int menuLength;

    private int cursorX;

    public static int frameNo;

    /** Bit mask per screen: each set bit is an option slot offered on that screen */
    private static long[] stateMasks = new long[33];

    /** Selected list entry on each screen */
    private static int[] frameDelays = new int[33];

    private static final Clock audio = new Clock(null);

    /** Current screen (0-32) */
    private static int currentState = 0;

    /** Fixed option slots, -128 when empty */
    private static int[] channelVolumes = new int[6];

    /** Option slots shown as list entries */
    private static int[] codes2 = new int[16];

    /** Number of list entries in codes2 */
    private static int baseA;

    /** Tick count when the current screen was entered */
    private static int activeCount;

    /** Tick count at which the current screen times out */
    private static int frameDeadline = Integer.MAX_VALUE;

    /** Tick count of the last render */
    private static int bestScore;

    /** Flag for needing redraw/repaint */
    private static boolean flagR;

    /** Flag for needing redraw/repaint */
    private static boolean flagS;

    /** Flag for needing redraw/repaint */
    private static boolean flagT;

    private static TextEntry current;
    private static int scrollLimit;
    private static int delay;
    private static boolean flagU;
    private static boolean didExit;
    private static boolean drawn;

    /** Screen to return to from each screen */
    private static int[] counters2 = new int[33];
    public static int difficulty;
    private static boolean flagY;
    public static StringBuffer textBuffer = new StringBuffer(100);
    public static String currentText;
    private static boolean flagZ;
    private static int pendingCount;
    public static int menuSelection;
    private static byte[] levelData = new byte[884];
    public static int areaX;
    public static int areaY;
    public static int areaWidth;
    public static int areaHeight;
    public static int areaMode;
    private static boolean flagC;
    public static int levelMax;
    public static int countV;
    private static int scoreBonus;
    public static int score;
    private static int timeLeft;
    private static int timeLimit;
    public static int lives;
    public static boolean editMode;
    private static byte[] levelBackup = new byte[884];
    private static byte[] tileData;
    private static byte[] tileFlags;
    private static byte[] tileState;
    private static int tileCount;
    public static int stage;
    private static byte[][] spriteData;
    private static int spriteCount;
    public static int energy;
    public static boolean emptyFlag;
    private static long startTime;
    public static int keyUp;
    public static int keyDown;
    public static int keyLeft;
    public static int keyRight;
    public static int keyFire;
    public static int keySoftLeft;
    public static int keySoftRight;
    public int selectedIndex;

    /** Marks the screen for a redraw */
    public static void requestRedraw(boolean urgent) {
        Main.flagR = true;
        Main.flagS |= urgent;
    }

    private static final boolean canRender() {
        boolean hasFlag = tableValue(0, currentState, 3) != 0;
        return flagR || hasFlag || isRunning();
    }

    public static final boolean isPending() {
        return flagT || isRunning();
    }

    public static final void pauseAudio() {
        audio.pause();
    }

    public static final void resumeAudio() {
        audio.resume();
    }

    public static final void releaseAudio() {
        audio.release();
    }

    /** Flag to prevent re-entry */
    private static boolean flagX = false;

    /**
     * Change game state, optionally saving previous state for back-navigation
     */
    private static final void changeState(int next, boolean isBack) {
        // Only forward moves record the previous screen as the return target. Going back leaves
        // counters2 alone, so screen A's own return target survives a trip back to A.
        int prev = currentState;
        if (!isBack) {
            counters2[next] = prev;
        }
        // While flagX is set, refreshLayout does nothing. This keeps the leave and load actions
        // from rebuilding options half-way through the switch.
        Main.flagX = true;
        // Unloading runs while currentState still names the old screen, so its table row (leave
        // action, column 7) is the one read. Loading then reads the new screen's row.
        unloadScene();
        currentState = next;
        loadScene();
        Main.flagX = false;
        // The redraw is urgent only when the screen actually changed.
        requestRedraw(prev != next);
    }

    /** Key of the text entry when the options were last built */
    private static int lastOpcode = -128;

    /** Fires the fixed option slot if one is set */
    private static final boolean activateSlot(int i) {
        if (channelVolumes[i] != -128) {
            fireCode(i);
            clearHeld();
            return true;
        }
        return false;
    }

    public static final boolean handleKey(int i) {
        // Key 8 fires fixed position 5 and key -8 fires position 4. Any other key is negated and
        // handled as a slot number.
        if (i == 8 && activateSlot(5)) {
            return true;
        }
        if (i == -8 && activateSlot(4)) {
            return true;
        }
        if (handleAction(-i)) {
            return true;
        }
        return false;
    }

    public static final boolean handleAction(int action) {
        // On a scrolling-list screen every action steps delay within scrollLimit. The value is
        // stored with setValue only when it changed.
        if (Main.scrollLimit > 0) {
            int originalDelay = Main.delay;
            Main.delay = cycleIndex(Main.delay, Main.scrollLimit, true);
            if (Main.delay != originalDelay) {
                requestRedraw(false);
                setValue(Main.delay);
            }
        }
        // A text entry whose key code equals the action takes it. The key code may change after
        // activation, so the options are re-synced.
        if (Main.current != null && Main.current.getKeyCode() == action) {
            Main.current.activate();
            updateSelection();
            return true;
        }
        int originalState = currentState;
        // The slot row gives a condition (column 4), an action (column 3) and a target (column 2).
        // A slot with no row yields 0 everywhere: condition true, no action, no target, so false
        // is returned.
        if (!checkCondition(getSlotValue(action, 4))) {
            return false;
        }
        runAction(getSlotValue(action, 3));
        // If the action already switched screens, the target is not followed and false is
        // returned.
        if (originalState == currentState) {
            return dispatch(getSlotValue(action, 2));
        }
        return false;
    }

    private static final void runAction(int type) {
        switch (type) {
            case 1:
                instance.scrollUp();
                break;
            case 2:
                instance.scrollDown();
                break;
            case 3:
                restartPlayer();
                break;
            case 4:
                checkZero();
                break;
            case 5:
                resetZero();
                break;
            case 6: break;
            case 7:
                updateAll();
                break;
            case 8:
                instance.refreshLayout2();
                break;
            case 9:
                initLevelFlags();
                break;
            case 10:
                restoreState();
                break;
            case 11:
                refreshState();
                break;
            case 12:
                saveGame();
                break;
            case 13:
                clearPending2();
                break;
            case 14:
                resetState();
                break;
            case 15:
                instance.enterStageOne();
                break;
            case 16:
                instance.enterStageTwo();
                break;
            case 17:
                updateScene();
                break;
            case 18:
                pauseScene();
                break;
            case 19:
                resumeScene();
                break;
            case 20:
                instance.leaveStageTwo();
                break;
            case 21:
                instance.leaveStageOne();
                break;
            case 22:
                initGame();
                break;
            case 23:
                tryUnlock();
                break;
            case 24:
                stopCurrent();
                break;
            case 25:
                resetAll();
                break;
            case 26:
                instance.updateGame();
                break;
            case 27:
                instance.restartGame();
                break;
            case 28:
                resumeCurrent();
                break;
            case 29:
                startFirst();
                break;
            case 30:
                tryStartup();
                break;
            case 31:
                instance.cycleMode();
                break;
            case 32: break;
            case 33: break;
            case 34:
                finishTurn();
                break;
            case 35: break;
            case 36:
                endPause();
                break;
            case 37:
                beginPause();
                break;
            case 38:
                showMessage();
                break;
            case 39: break;
            case 40:
                computeTotal();
                break;
            default: break;
        }
    }

    private static final void applyIndex(int type) {
        int volumeIndex;
        switch (type) {
            // Types 1-6 start task type-1; 0 and unknown types do nothing.
            case 0:
            default:
                return;
            case 1:
                volumeIndex = 0;
                break;
            case 2:
                volumeIndex = 1;
                break;
            case 3:
                volumeIndex = 2;
                break;
            case 4:
                volumeIndex = 3;
                break;
            case 5:
                volumeIndex = 4;
                break;
            case 6:
                volumeIndex = 5;
                break;
        }
        startTask(volumeIndex);
    }

    /**
     * Fires the selected list entry of the current screen
     */
    private static final void invokeCurrent() {
        int listIndex = frameDelays[currentState];
        handleAction(codes2[listIndex]);
    }

    /**
     * Follows a target code: 0 none, -1 exit, -2 selected entry, -3 stay, -4 back, 33 and up a sequence
     */
    private static final boolean dispatch(int dest) {
        if (dest == 0) {
            return false;
        }
        if (dest == -3) {
            return true;
        }
        if (dest == -2) {
            invokeCurrent();
        } else if (dest == -1) {
            exitApp();
        } else {
            boolean isBack;
            int finalDest;
            if (dest == -4) {
                finalDest = counters2[currentState];
                isBack = true;
            } else if (dest >= 33) {
                // runSequence chooses its own screen change, so true is returned without
                // changeState here.
                runSequence(dest);
                return true;
            } else {
                finalDest = dest;
                isBack = false;
            }
            changeState(finalDest, isBack);
        }
        return true;
    }

    /**
     * Quits the MIDlet
     */
    private static final void exitApp() {
        currentState = 0;
        clearOptions();
        instance.destroyApp(true);
        instance.notifyDestroyed();
    }

    /**
     * Runs the first entry of a sequence whose condition holds
     */
    private static final void runSequence(int sequence) {
        // Column 0 of the sequence row is the first entry in table 3. For example, dest 35 reads
        // sequence row 2.
        int entry = tableValue(2, sequence - 33, 0);
        int condition;
        // Entries are tried in order with no bound. Each sequence must end with an entry whose
        // condition is 0 or otherwise always true.
        while (!checkCondition(condition = tableValue(3, entry, 1))) {
            entry++;
        }
        // Column 2 is the action and column 0 the target of the chosen entry.
        runAction(tableValue(3, entry, 2));
        dispatch(tableValue(3, entry, 0));
    }

    private static final boolean checkCondition(int condition) {
        boolean result;
        // A negative code is the negation of the positive code with the same magnitude. 0 and
        // unknown codes count as true, so slots without a condition always pass.
        switch (condition) {
            case -13:
                result = !hasCurrentItems();
                break;
            case -12:
                result = !instance.isEnabled();
                break;
            case -11:
                result = !isDefaultMode();
                break;
            case -10:
                result = !isComplete();
                break;
            case -9:
                result = !canPlay();
                break;
            case -8:
                result = !isNotLocked();
                break;
            case -7:
                result = !isNotGuest();
                break;
            case -6:
                result = !hasActiveActor();
                break;
            case -5:
                result = !hasCurrent();
                break;
            case -4:
                result = !instance.isNotBlocked();
                break;
            case -3:
                result = !isSupported();
                break;
            case -2:
                result = !canStart();
                break;
            case -1:
                result = !instance.canContinue();
                break;
            case 1:
                result = instance.canContinue();
                break;
            case 2:
                result = canStart();
                break;
            case 3:
                result = isSupported();
                break;
            case 4:
                result = instance.isNotBlocked();
                break;
            case 5:
                result = hasCurrent();
                break;
            case 6:
                result = hasActiveActor();
                break;
            case 7:
                result = isNotGuest();
                break;
            case 8:
                result = isNotLocked();
                break;
            case 9:
                result = canPlay();
                break;
            case 10:
                result = isComplete();
                break;
            case 11:
                result = isDefaultMode();
                break;
            case 12:
                result = instance.isEnabled();
                break;
            case 13:
                result = hasCurrentItems();
                break;
            default:
                result = true;
                break;
        }
        return result;
    }

    public static final void render(Graphics graphics) {
        // The tick is stamped before the early return, so update sees a current tick for the
        // timeout even when nothing is painted.
        bestScore = getClockTicks();
        if (!canRender()) {
            return;
        }
        flagR = false;
        // The urgent request is moved into flagT for the length of the paint, so isPending is true
        // while drawing. It is cleared once painting ends.
        flagT = Main.flagS;
        Main.flagS = false;
        paint(graphics);
        switch (currentState) {
            case 1:
                instance.drawInfoScreen(null);
                break;
            case 2:
                instance.showHelp();
                break;
            case 3:
                if (isRunning()) {
                    instance.showHelp();
                } else {
                    drawHeaderSeparator();
                }
                break;
            case 4:
                instance.showError(null);
                break;
            case 5:
                instance.drawResultScreen();
                break;
            case 6:
                instance.drawRefresh();
                break;
            case 8:
                instance.showPrompt(null, getString(188));
                break;
            case 9:
                paint(Renderer.bufferGraphics);
                fillBackground(0);
                popClip();
                break;
            case 10:
                instance.tickSplash();
                break;
            case 11:
                instance.drawSimpleDialog(getString(75), getString(119), 1);
                break;
            case 12:
                instance.showDialog(formatLevel(countV), getString(7), 1);
                break;
            case 13:
                instance.showDialog(getString(11), formatLevel(countV), 1);
                break;
            case 14:
                instance.showDialog(getString(13), (String) null, 1);
                break;
            case 15:
                instance.showDialog(getString(12), formatLevel(countV), 1);
                break;
            case 16:
                instance.showError(getString(212));
                break;
            case 17:
                instance.showError(getString(212));
                break;
            case 18:
                instance.showError(getString(212));
                break;
            case 19:
                instance.showError(getString(212));
                break;
            case 20:
                instance.showDialog(getString(2), getString(117), 5);
                break;
            case 21:
                instance.drawFullScreen();
                break;
            case 22:
                if (isPending()) {
                    instance.drawFullScreen();
                }
                drawHeaderSeparator();
                setText(getString(233));
                replacePlaceholder(textBuffer, 0, String.valueOf(getPhase() + 1));
                drawLabel(textBuffer.toString());
                break;
            case 23:
                instance.drawFullScreen();
                break;
            case 24:
                instance.showOptions((String) null, false);
                break;
            case 25:
                instance.showOptions((String) null, false);
                break;
            case 26:
                if (isRunning()) {
                    instance.drawRefresh();
                } else {
                    drawHeaderSeparator();
                }
                break;
            case 27:
                instance.showDialog(editMode ? formatLevel(countV) : formatLevel(countV), editMode ? getString(7) : getString(7), editMode ? 0 : 1);
                break;
            case 28:
                if (isPending()) {
                    instance.drawFullScreen();
                }
                drawHeaderSeparator();
                instance.showOptions(getString(190), false);
                break;
            case 29:
                instance.showOptions(getString(191), false);
                break;
            case 30:
                int textIndex = 12;
                if (isDisabled() || canStart()) {
                    textIndex = 11;
                }
                instance.showOptions(getString(textIndex), false);
                break;
            case 31:
                instance.drawSimpleDialog(getString(95), getString(116), 4);
                break;
            case 32:
                instance.showAbout();
                break;
            default: break;
        }
        clearGraphics();
        flagT = false;
        // update waits for this first completed render before it runs the screen's enter action.
        drawn = true;
    }

    public static final void updateAudio() {
        audio.update();
    }

    public static final void update() {
        // When the screen times out, slot 58 is handled instead of the per-tick action.
        if (bestScore >= frameDeadline) {
            handleAction(58);
            return;
        }
        // Column 6 of the screen row is run on every tick.
        runAction(tableValue(0, currentState, 6));
        if (drawn) {
            // flagU is shared with unloadScene, so the enter action (column 0) runs exactly once
            // per visit, even when the screen is left before its first render.
            if (!flagU) {
                flagU = true;
                runAction(tableValue(0, currentState, 0));
            }
            if (!didExit) {
                didExit = true;
                // Column 1 goes through applyIndex once per visit.
                applyIndex(tableValue(0, currentState, 1));
            }
        }
        if (current != null) {
            current.tick();
            updateSelection();
        }
    }

    private static void updateSelection() {
        if (current != null) {
            int key = current.getKeyCode();
            // -128 means the entry has no key. A change clears whatever fills fixed positions 0
            // and 5, then offers the new key as an option or rebuilds the full set.
            if (lastOpcode != key) {
                removeOption(channelVolumes[0]);
                removeOption(channelVolumes[5]);
                if (key != -128) {
                    lastOpcode = key;
                    addOption(key);
                } else {
                    lastOpcode = -128;
                    refreshLayout();
                }
                requestRedraw(true);
            }
        }
    }

    public static final void refreshLayout() {
        // This is skipped during a screen switch. Otherwise the options are rebuilt only when they
        // no longer match their conditions.
        if (!flagX) {
            if (!hasOptions()) {
                return;
            }
            clearOptions();
            rebuildMenu();
            requestRedraw(true);
        }
    }

    private static final void loadScene() {
        // These per-visit flags must be reset before any load action runs, so the enter action and
        // applyIndex fire again for the new screen.
        Main.flagU = false;
        Main.drawn = false;
        Main.didExit = false;
        // Screen row columns used here: 0 enter, 1 task index, 2 timeout, 3 redraw every tick, 4
        // body type, 5 load action, 6 tick action, 7 leave action.
        runAction(tableValue(0, currentState, 5));
        int bodyType = tableValue(0, currentState, 4);
        // Body type 1 is a text entry and 2 is a scrolling list. A stored list position past the
        // end is pulled back to the last entry.
        if (bodyType == 1) {
            Main.current = createLabeledEntry();
        } else if (bodyType == 2) {
            Main.scrollLimit = getCount();
            Main.delay = getValue();
            if (Main.delay >= Main.scrollLimit) {
                Main.delay = Main.scrollLimit - 1;
                setValue(Main.delay);
            }
        }
        // The menu is built after the body so updateSelection sees the new text entry. The timer
        // starts last, so the timeout counts from the end of loading.
        rebuildMenu();
        resetTimer();
    }

    private static final void unloadScene() {
        // If the screen is left before its first render, its enter action still runs once before
        // the leave action.
        if (!flagU) {
            runAction(tableValue(0, currentState, 0));
            flagU = true;
        }
        runAction(tableValue(0, currentState, 7));
        if (Main.current != null) {
            TextEntry.closeAll();
        }
        Main.current = null;
        Main.scrollLimit = 0;
        Main.delay = 0;
        clearOptions();
    }

    /**
     * This is a linear scan of table 4 for the row whose screen (column 0) and slot (column 1)
     * match. The first match wins, and -1 means no row.
     */
    private static final int findSlot(int slot) {
        int count = tableLength(4);
        for (int i = 0; i < count; i++) {
            if (tableValue(4, i, 0) == currentState && tableValue(4, i, 1) == slot) {
                return i;
            }
        }
        return -1;
    }

    private static final int getSlotValue(int slot, int columnOffset) {
        int index = findSlot(slot);
        if (index == -1) {
            return 0;
        }
        return tableValue(4, index, columnOffset);
    }

    public static void initStateTable() {
        clearOptions();
        // Bit n offers slot n. For example, 80 = 64 + 16 offers slots 4 and 6, 12 offers slots 2
        // and 3, and 36864 offers slots 12 and 15.
        stateMasks[1] = 13510820356948240L;
        stateMasks[2] = 80L;
        stateMasks[3] = 0L;
        stateMasks[4] = 0L;
        stateMasks[5] = 12L;
        stateMasks[6] = 3108181932769360L;
        stateMasks[7] = 0L;
        stateMasks[8] = 12L;
        stateMasks[9] = 0L;
        stateMasks[10] = 0L;
        stateMasks[11] = 80L;
        stateMasks[12] = 65L;
        stateMasks[13] = 1L;
        stateMasks[14] = 65L;
        stateMasks[15] = 36864L;
        stateMasks[16] = 0L;
        stateMasks[17] = 0L;
        stateMasks[18] = 0L;
        stateMasks[19] = 0L;
        stateMasks[20] = 64L;
        stateMasks[21] = 0L;
        stateMasks[22] = 1L;
        stateMasks[23] = 96L;
        stateMasks[24] = 1L;
        stateMasks[25] = 12L;
        stateMasks[26] = 0L;
        stateMasks[27] = 1L;
        stateMasks[28] = 12L;
        stateMasks[29] = 12L;
        stateMasks[30] = 1L;
        stateMasks[31] = 80L;
        stateMasks[32] = 64L;
        // The first switch unloads screen 0, runs its row's actions and records 0 as screen 7's
        // return target.
        changeState(7, false);
    }

    private static final void rebuildMenu() {
        long mask = stateMasks[currentState];
        int slot = 0;
        long remaining = mask;
        // >>= keeps the sign, so a mask with bit 63 set would never reach 0. Every mask must keep
        // that bit clear.
        while (remaining != 0L) {
            if (remaining % 2L != 0L && checkCondition(getSlotValue(slot, 4))) {
                addOption(slot);
            }
            slot++;
            remaining >>= 1;
        }
        int delay = frameDelays[currentState];
        // This keeps the remembered selection inside the rebuilt list.
        if (delay > 0 && delay > baseA - 1) {
            frameDelays[currentState] = baseA - 1;
        }
        // Forgetting the last key makes updateSelection offer the text entry's key again after the
        // rebuild.
        lastOpcode = -128;
        updateSelection();
    }

    public static final void addOption(int slot) {
        // Column 0 of table 1 is the position. 2 appends to the list, which holds at most 16
        // entries, and other values replace fixed position 0-5.
        int bitIndex = tableValue(1, slot, 0);
        if (bitIndex == 2) {
            codes2[baseA++] = slot;
        } else {
            channelVolumes[bitIndex] = slot;
        }
    }

    public static final void removeOption(int slot) {
        // -128 marks an empty position and is ignored.
        if (slot == -128) {
            return;
        }
        int bitIndex = tableValue(1, slot, 0);
        if (bitIndex == 2) {
            // Only the first match is removed, and later entries shift down one place.
            for (int i = 0; i < baseA; i++) {
                if (codes2[i] == slot) {
                    System.arraycopy(codes2, i + 1, codes2, i, codes2.length - (i + 1));
                    baseA--;
                    return;
                }
            }
        } else {
            channelVolumes[bitIndex] = -128;
        }
    }

    /** Tells whether the offered options no longer match their conditions */
    private static final boolean hasOptions() {
        long mask = stateMasks[currentState];
        int slot = 0;
        long remaining = mask;
        while (remaining != 0L) {
            if (remaining % 2L != 0L) {
                if (checkCondition(getSlotValue(slot, 4))) {
                    if (!isOptionEnabled(slot)) {
                        return true;
                    }
                } else if (isOptionEnabled(slot)) {
                    return true;
                }
            }
            slot++;
            remaining >>= 1;
        }
        return false;
    }

    private static final boolean isOptionEnabled(int slot) {
        int bitIndex = tableValue(1, slot, 0);
        if (bitIndex == 2) {
            boolean found = false;
            for (int i = 0; i < baseA; i++) {
                if (codes2[i] == slot) {
                    found = true;
                    break;
                }
            }
            return !found;
        }
        return channelVolumes[bitIndex] == slot;
    }

    private static final void resetTimer() {
        audio.update();
        activeCount = getClockTicks();
        // A deadline is set only when slot 58's condition holds. A timeout of 0 or less means
        // none. For example, entering at tick 1000 with timeout 50 gives 1050.
        if (checkCondition(getSlotValue(58, 4))) {
            int timeout = tableValue(0, currentState, 2);
            frameDeadline = timeout > 0 ? activeCount + timeout : Integer.MAX_VALUE;
        }
    }

    private static final void clearOptions() {
        baseA = 0;
        // -128 marks each fixed position as empty. activateSlot and removeOption rely on this
        // value.
        for (int i = 0; i < channelVolumes.length; i++) {
            channelVolumes[i] = -128;
        }
    }

    public static final boolean adjustValue() {
        int optionCount = getBaseA();
        if (optionCount == 0) {
            return false;
        }
        int currentValue = getModeValue();
        int newValue = currentValue;
        // Only screens 1 and 6 cycle their value. On any other screen this returns false.
        switch (currentState) {
            case 1:
            case 6:
                newValue = cycleIndex(getModeValue(), getBaseA(), true);
                break;
            default: break;
        }
        if (newValue != currentValue) {
            setModeValue(newValue);
            return true;
        }
        return false;
    }

    public static final void setText(String text) {
        // A buffer grown past 100 chars is replaced, so one long text does not keep a large buffer
        // alive.
        if (textBuffer.capacity() > 100) {
            textBuffer = new StringBuffer(100);
        }
        textBuffer.setLength(0);
        if (text != null) {
            textBuffer.append(text);
        }
    }

    public final void cycleMode() {
        cycleValue(0);
    }

    /** Steps the on/off setting by offset, or toggles it when offset is 0 */
    private final void cycleValue(final int offset) {
        int current = getVolume();
        int value = current + offset;
        // Offset 0 toggles. Other results wrap within 0-1. For example, 1 + 1 = 2 becomes 0 and 0
        // - 1 = -1 becomes 1.
        if (offset == 0) {
            value = value == 0 ? 1 : 0;
        }
        if (value >= 2) {
            value = 0;
        }
        if (value < 0) {
            value = 1;
        }
        setVolume(value);
        // Turning on from 0 starts up only when getMode() is 6. Turning off stops the track, and
        // any other change refreshes the music.
        if (current == 0) {
            if (getMode() == 6) {
                tryStartup();
            }
        } else if (value == 0) {
            stopCurrentTrack();
        } else {
            refreshMusic();
        }
        // Slot 60 lets the current screen react to the changed setting.
        handleAction(60);
    }

    public static void endPause() {
        // The value is reset only if beginPause ran since the last endPause.
        if (flagY) {
            setValue(0);
            flagY = false;
        }
    }

    public static void beginPause() {
        flagY = true;
        stopCurrentTrack();
    }

    /**
     * Applies a left/right key press to the selected setting
     */
    public final void scrollUp() {
        // Only horizontal movement counts. Row 0 wraps difficulty over 3 levels, and row 1 steps
        // the on/off setting.
        int deltaX = dirDx(getKeyMask());
        if (deltaX != 0) {
            switch (getValue()) {
                case 0:
                    difficulty = wrapIndex(difficulty, 3, deltaX);
                    break;
                case 1:
                    if (deltaX != 0) {
                        cycleValue(deltaX);
                    }
                    break;
                default: break;
            }
            requestRedraw(true);
            // Clearing the press stops the same key from being applied again on the next tick.
            clearPressed();
        }
    }

    /** Applies the select key to the selected setting */
    public final void scrollDown() {
        switch (getValue()) {
            case 0:
                difficulty = wrapIndex(difficulty, 3, 1);
                break;
            case 1:
                cycleMode();
                break;
            case 2:
                handleAction(62);
                break;
            default: break;
        }
        requestRedraw(true);
        clearPressed();
    }

    /**
     * This writes 3 bytes from pos and returns the next free position. emptyFlag is stored
     * inverted, as 1 when false.
     */
    public static final int saveState(byte[] buffer, int pos) {
        buffer[pos++] = (byte) getVolume();
        buffer[pos++] = (byte) difficulty;
        buffer[pos++] = emptyFlag ? (byte) 0 : (byte) 1;
        return pos;
    }

}
