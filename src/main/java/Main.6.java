import java.io.DataInputStream;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet implements PlayerListener, CommandListener, Runnable
{
    public static Display display;
    public static Main instance;
    public static Graphics graphics;
    public static int cnt;

    private static int[] valueTable = new int[72];

    private static int stateValue;
    private static boolean improved_gfx = true;

    private static final byte[] plr_cond_flg = new byte[19];
    
    private static int currentTrack = -1;
    private static int lastForegroundTile = -1;
    
    private static boolean paused;
    private static DataInputStream json_stream2;
    private static int lastIndex = 0;
    private static int frameCounter = 0;
    private static int pendingIndex = -1;
    private static boolean waiting;
    private static int return_value_after_draw_fade;
    public static final byte[] stringTable2 = new byte[3859];

    private static byte[][] unp_images = new byte[107][];

    private static int rotate_scale_plot_mul2;
    private static int auxValue;
    private static int auxIndex;
    private static int auxCount;
    private static boolean ready;
    public static int gameMode;
    private static boolean started;
    private Image[] images2;

    private static int[] anim_table = new int[33];
    private static int[] cycleTable = new int[6];
    private static boolean drawEnabled;
    private static boolean clip_draw_str;
    private static boolean text_visible;

    private static boolean is_music_playing = false;

    /**
     * Game difficulty.
     */
    public static int difficulty;

    public static StringBuffer text_buffer = new StringBuffer(100);

    private static String current_text;

    
    private static boolean update_text;

    /**
     * Current game mode.
     */
    private static int mode;

    /**
     * Message buffer.
     */
    private static StringBuffer message_buffer;

    /**
     * Timer value when the message was set.
     */
    private static int message_ticks;

    // fields for game engine
    private static Task taskChain;

    public static int mapWidth;
    public static int mapHeight;

    /**
     * One byte per map cell, row-major at n2 * mapWidth + n. mapWidth * mapHeight must not exceed
     * 884.
     */
    private static byte[] cellGrid = new byte[884];
    private static Task[] actorSlots = new Task[128];

    private static byte lastSlotIndex;
    private static int actorCount;

    public static int panelWidth;
    public static int panelHeight;
    public static int cacheWidthTiles;
    public static int cacheHeightTiles;
    public static int cacheWidth;
    public static int cacheHeight;

    private static Image cacheImage = null;
    private static Graphics cacheGraphics = null;
    private static int cacheColumnOffset = 0;
    private static int cacheRowOffset = 0;
    private static boolean repaintRequest = false;
    private static boolean repaintAll = true;
    private static boolean[] dirtyTiles;
    private static boolean tileRedrawPending;
    private static int numOfObstaclesDestroyed;
    private static byte numOfAircraftShot;
    private static byte numOfSamSitesShot;
    private static int score;
    public static byte playerCurrentLevel;

    public static int hits;
    public static boolean soundEnabled;
    private static int[] timer4;
    public static boolean isCheated;
    public static boolean canReceivePayload;
    public static boolean isSlowGame;
    private static long lastTime2;
    public static int mapColumnOffset;
    public static int mapRowOffset;
    private static int[] positionArray;

    /**
     * Reads three bytes in order: volume, difficulty, and a flag where 0 sets canReceivePayload.
     * Returns the offset just past them.
     */
    public static final int readHeader(final byte[] bytes, int offset) {
        Main.setVolume(bytes[offset++]);
        Main.difficulty = bytes[offset++];
        Main.canReceivePayload = (bytes[offset++] == 0);
        return offset;
    }

    /**
     * Steps index n by n3 in a list of n2 entries and wraps: past the end gives 0, below 0 gives
     * n2 - 1. Example: n2 = 3, n = 2, n3 = 1 gives 0. Larger steps also land on 0 or n2 - 1 rather
     * than wrapping modulo n2.
     */
    private static int getNewMapIndex(final int n, final int n2, final int n3) {
        int n4;
        if ((n4 = n + n3) >= n2) {
            n4 = 0;
        }
        if (n4 < 0) {
            n4 = n2 - 1;
        }
        return n4;
    }

    public static String getLabel(final int n) {
        switch (n) {
            case 0: {
                return getString(97);
            }
            case 1: {
                return getString(92);
            }
            case 2: {
                return getString(98);
            }
            default: {
                return null;
            }
        }
    }
    
    public static int getLevelTwo() {
        return 2;
    }

    public static final int readIntLe(final byte[] array, final int n) {
        // Little-endian. Each byte is masked because Java bytes are signed and would otherwise
        // spread their sign bits. Bytes 0x78 0x56 0x34 0x12 give 0x12345678.
        return ((array[n] & 0xFF) | (array[n + 1] << 8 & 0xFF00) | (array[n + 2] << 16 & 0xFF0000) | (array[n + 3] << 24 & 0xFF000000));
    }

    public static final int readRange(final byte[] bytes, final int n, final int n2) {
        return readNumber(bytes, n, n2);
    }

    public static String getAppVersion() {
        setText(getString(159));
        String s;
        // A missing MIDlet-Version attribute fills the placeholder with an empty string.
        if ((s = instance.getAppProperty("MIDlet-Version")) == null) {
            s = "";
        }
        // text_buffer is shared, so the returned String must be taken before the next setText
        // rewrites it.
        replacePlaceholder(text_buffer, 0, s);
        return text_buffer.toString();
    }

    public static String getModeTitle() {
        int n;
        // Modes 3 and 4 both map to offset 5. Modes 0..2 use strings 152..154, and both 3 and 4
        // use string 157.
        if ((n = Main.gameMode) == 3) {
            ++n;
        }
        if (n == 4) {
            ++n;
        }
        return getString(152 + n);
    }

    public static int getModeCount() {
        return 3;
    }

    public static String getModeName(int n) {
        // Modes 0..2 use strings 140..142, and modes 3 and 4 both use string 145.
        if (n == 3) {
            ++n;
        }
        if (n == 4) {
            ++n;
        }
        return getString(140 + n);
    }

    /**
     * Handles a pending text update once; returns whether there was one.
     */
    public static final boolean consumeRestart() {
        if (Main.update_text) {
            handleAction(68);
            // Cleared after handleAction(68), so a request raised during that call is dropped.
            Main.update_text = false;
            return true;
        }
        return false;
    }

    /**
     * Returns the current text stored in this class.
     */
    public static String getCurrentText() {
        return current_text;
    }

    /**
     * Sets the current game mode, enables the sound flag and triggers action 70.
     */
    public static final void setMode(final int mode) {
        Main.mode = mode;
        Main.soundEnabled = true;
        handleAction(70);
    }

    /**
     * Returns the label for the current game mode.
     */
    public static String getModeLabel() {
        switch (mode) {
            case 0:
            case 1:
                return getString(194);
            default:
                return null;
        }
    }

    /**
     * Returns whether the default game mode is active.
     */
    public static boolean isDefaultMode() {
        if (mode == 0) {
            return true;
        }
        return false;
    }

    /**
     * Start showing a message on the user interface for a short duration.
     * Messages currently on screen are replaced.
     */
    public static final void setMessage(final String s) {
        setMessageBuffer(new StringBuffer(s));
    }

    /**
     * Shows a message stored in a string buffer.
     */
    public static final void setMessageBuffer(final StringBuffer message_buffer) {
        Main.message_buffer = message_buffer;
        Main.message_ticks = getTimer();
    }

    /**
     * Draws the current message; it is dropped 3500 ms after it was set.
     */
    public static final void drawMessage() {
        if (Main.message_buffer != null) {
            pushState(LayoutBounds.messagePanel);
            pushState(8930542);
            popState();
            pushState(LayoutBounds.messageArea);
            pushState(0x0);
            pushState(LayoutBounds.messageText);
            final int n = getTimer();
            // A message stamped later than the current timer is dropped without drawing. Otherwise
            // it is drawn on each call and dropped once more than 3500 ms have passed.
            if (Main.message_ticks <= n) {
                drawString(0, Main.message_buffer.toString(), 3);
                if (n - Main.message_ticks > 3500) {
                    Main.message_buffer = null;
                }
            }
            else {
                Main.message_buffer = null;
            }
            popState();
            popState();
            pushState(LayoutBounds.messageFrame);
            pushState(8960989);
            popState();
        }
    }

    /**
     * Clears the currently showing message.
     */
    public static final void clearMessage() {
        Main.message_buffer = null;
    }

    /**
     * Returns true if a message is currently showing on the screen.
     */
    public static final boolean hasMessage() {
        if (Main.message_buffer != null) {
            return true;
        }
        return false;
    }

    /**
     * Converts a pixel value to 16.16 fixed-point tile units (12 pixels per tile).
     */
    public static final int toFixed(final int n) {
        // Gives a 16.16 value: 24 pixels become 0x20000 (2.0 tiles). n << 16 overflows when n is
        // 32768 or more in size.
        return (n << 16) / 12;
    }

    /**
     * Converts a 16.16 fixed-point tile value back to pixels.
     */
    public static final int fromFixed(final int n) {
        // 0x18000 (1.5 tiles) gives 18 pixels. n * 12 overflows int above about 178 million,
        // roughly 2730 tiles.
        return n * 12 >> 16;
    }

    /**
     * Returns the head of the task list.
     */
    public static final Task getHeadActor() {
        return Main.taskChain;
    }

    /**
     * Updates all actors in the task chain.
     */
    public static final void updateActors() {
        Task actor = Main.taskChain;
        while (true) {
            final Task task = actor;
            if (actor == null) {
                break;
            }
            task.tick();
            actor = task.findNextActive();
        }
    }

    /**
     * Calls every actor whose position lies within the given rectangle.
     */
    public static final void triggerActorsInRect(final int n, final int n2,
            final int n3, final int n4) {
        Task actor = Main.taskChain;
        while (true) {
            final Task task = actor;
            if (actor == null) {
                break;
            }
            if (task.pixelX >= n && task.pixelX <= n3 && task.pixelY >= n2
                    && task.pixelY <= n4) {
                task.draw();
            }
            actor = task.findNextActive();
        }
    }

    /**
     * Removes every actor from the task chain.
     */
    public static final void drainActors() {
        // Each remove() must unlink the head, or this loop never ends.
        while (Main.taskChain != null) {
            Main.taskChain.remove();
        }
    }

    /**
     * Adds the specified actor to the game engine.
     */
    public static final void addActor(final Task task) {
        registerActor(task);
        insertActorSorted(task, null, Main.taskChain);
        task.activate();
    }

    /**
     * Removes the specified actor from the game engine.
     */
    public static final void removeActor(final Task task) {
        unregisterActor(task);
        unlinkActor(task);
        task.deactivate();
    }

    /**
     * Inserts an actor into the task chain, ordered by priority.
     */
    public static final void insertActorSorted(final Task task,
            Task taskChain, Task taskChain2) {
        // Walks forward from taskChain2 past actors whose priority is not above n, then back past
        // any with a higher priority. The task therefore goes after all actors of equal priority,
        // and equal priorities keep insertion order.
        final int n = task.priority();
        for (; taskChain2 != null && taskChain2.priority() <= n; taskChain2 = taskChain2.findNextActive()) {
            taskChain = taskChain2;
        }
        for (; taskChain != null && taskChain.priority() > n; taskChain = taskChain.findPrevActive()) {
            taskChain2 = taskChain;
        }
        Task.link(taskChain, task);
        Task.link(task, taskChain2);
        // With no predecessor, the task becomes the first in the chain.
        if (taskChain == null) {
            Main.taskChain = task;
        }
    }

    /**
     * Unlinks an actor from the list.
     */
    public static final void unlinkActor(final Task task) {
        // The head is advanced before relinking, so the chain never starts at an unlinked task.
        if (task == Main.taskChain) {
            Main.taskChain = task.findNextActive();
        }
        Task.link(task.findPrevActive(), task.findNextActive());
    }

    /**
     * Gets an actor given a specific slot.
     */
    public static final Task getActorBySlot(final byte b) {
        // Reverses the tag scheme, so tag -1 reads slot 0. b must be negative.
        return Main.actorSlots[-(b + 1)];
    }

    /**
     * Registers an actor in the slot and insert it in the cellGrid array.
     */
    public static final void registerActor(final Task task) {
        // Trims first, so a slot can be freed when all 128 are registered.
        trimActorSlots();
        allocSlot(task);
        ++Main.actorCount;
        placeActorInGrid(task);
    }

    /**
     * Unregisters an actor in the slot and remove it from the cellGrid array.
     */
    public static final void unregisterActor(final Task task) {
        unplaceActorFromGrid(task, task.getX(), task.getY());
        freeSlot(task);
        --Main.actorCount;
    }

    /**
     * Moves the actor's grid entry when the packed position lies in another cell.
     */
    public static final void moveActor(final Task task, final long n) {
        final int fixedToInt = fixedToInt(unpackX2(n));
        final int x = task.getX();
        final int fixedToInt2 = fixedToInt(unpackY2(n));
        final int y = task.getY();
        if (x != fixedToInt || y != fixedToInt2) {
            unplaceActorFromGrid(task, fixedToInt, fixedToInt2);
            placeActorInGrid(task);
        }
    }

    /**
     * When all slots are in use, removes the first actor for which isBlocking() holds.
     */
    private static final void trimActorSlots() {
        // Acts only when 128 actors are registered. If no actor is blocking, nothing is removed.
        if (Main.actorCount < 128) {
            return;
        }
        Task actor = getHeadActor();
        while (true) {
            final Task task;
            if ((task = actor) == null) {
                break;
            }
            if (task.isBlocking()) {
                task.remove();
                break;
            }
            actor = task.findNextActive();
        }
    }

    /**
     * Actors stack per cell. The cell keeps the newest actor's tag, and that actor's parentIndex
     * keeps what the cell held before: another actor's tag or the underlying cell kind. The
     * position must lie inside the map, since there is no bounds check.
     */
    private static final void placeActorInGrid(final Task task) {
        final int x = task.getX();
        final int y = task.getY();
        task.parentIndex = getRawCell(x, y);
        setRawCell(x, y, task.tag);
    }

    /**
     * Removes the task from the stack at cell (n, n2). If it is on top, the cell gets back what
     * lay beneath it; otherwise the actor directly above it takes over its parentIndex. The task
     * must be in that cell's stack, or the walk runs off the end.
     */
    private static final void unplaceActorFromGrid(final Task task,
            final int n, final int n2) {
        Task actor;
        Task task2 = null;
        for (actor = getActorAt(n, n2); actor != task; actor = actor.getParent()) {
            task2 = actor;
        }
        if (task2 == null) {
            setRawCell(n, n2, task.parentIndex);
        } else {
            task2.parentIndex = task.parentIndex;
        }
        task.parentIndex = 0;
    }

    /**
     * Converts a tile coordinate to fixed point, pointing at the tile's centre.
     */
    public static final int toFixedCenter(final int n) {
        // Tile 3 gives 0x38000, which is 3.5.
        return (n << 16) + 32768;
    }

    /**
     * Packs the centre of the given tile as a fixed-point position.
     */
    public static final long fixedPoint(final int n, final int n2) {
        return packPoint(toFixedCenter(n), toFixedCenter(n2));
    }

    /**
     * Converts a fixed-point value to a tile coordinate, rounding down.
     */
    public static final int fixedToInt(final int n) {
        if (n < 0) {
            return n - 65536 >> 16;
        }
        return n >> 16;
    }

    /**
     * Checks whether the position is within the game map bounds.
     */
    public static final boolean inMapBounds(final int n, final int n2) {
        if (n < 0 || n >= mapWidth || n2 < 0 || n2 >= mapHeight) {
            return false;
        }
        return true;
    }

    /**
     * Sets the cell value at the given position and marks the affected tiles for redraw.
     */
    public static final void setCell(final int n, final int n2, final byte b) {
        // Computed before the cell changes, so the overhang is erased both for a tile that stops
        // being blocking and for one that becomes blocking.
        final int n3 = (isBlockingFor(getCellAt(n, n2), tileAt(n,
                n2)) == 1) ? 1 : 0;
        Task task;
        if ((task = getActorAt(n, n2)) == null) {
            // No bounds check here, so n and n2 must lie inside the map.
            cellGrid[n2 * Main.mapWidth + n] = b;
        } else {
            byte parentIndex;
            // Follows negative parentIndex values down to the lowest actor, so b replaces the cell
            // kind beneath the whole stack and the actors stay on top.
            while ((parentIndex = task.parentIndex) < 0) {
                task = getActorBySlot(parentIndex);
            }
            task.parentIndex = b;
        }
        invalidateCell(n, n2);
        // The cache code redraws a tile for which isBlockingFor returns 1 over its left, upper and
        // upper-left neighbours, so those cached tiles go stale too.
        if (n3 != 0 || isBlockingFor(b, tileAt(n, n2)) == 1) {
            invalidateCell(n - 1, n2);
            invalidateCell(n, n2 - 1);
            invalidateCell(n - 1, n2 - 1);
        }
    }

    /**
     * Gets the actor at the specified position if that cell is a slot.
     */
    public static final Task getActorAt(final int n, final int n2) {
        // Non-negative cell values are cell kinds, not actors.
        if (!inMapBounds(n, n2)) {
            return null;
        }
        byte b;
        if ((b = cellGrid[n2 * Main.mapWidth + n]) >= 0) {
            return null;
        }
        return getActorBySlot(b);
    }

    /**
     * Gets the cell type at the specified position.
     */
    public static final byte getCellAt(final int n, final int n2) {
        // Outside the map the cell kind is 0.
        if (n < 0 || n >= mapWidth || n2 < 0 || n2 >= mapHeight) {
            return 0;
        }
        byte b;
        // An actor cell reports the kind of its top actor, not the cell kind beneath it.
        if ((b = cellGrid[n2 * Main.mapWidth + n]) < 0) {
            return getActorBySlot(b).getKind();
        }
        return b;
    }

    private static final byte getRawCell(final int n, final int n2) {
        return cellGrid[n2 * Main.mapWidth + n];
    }

    private static final void setRawCell(final int n, final int n2,
            final byte b) {
        Main.cellGrid[n2 * Main.mapWidth + n] = b;
    }

    private static final void allocSlot(final Task task) {
        // Searches round-robin from the previous allocation. The index resets to 0 on reaching
        // 127, so tags stay within -1..-127. The loop ends only once a free slot is found.
        while (Main.actorSlots[Main.lastSlotIndex] != null) {
            if (++Main.lastSlotIndex == 127) {
                Main.lastSlotIndex = 0;
            }
        }
        Main.actorSlots[Main.lastSlotIndex] = task;
        // Slot index i is stored as tag -(i+1), so slot 0 gives -1 and slot 126 gives -127. Tags
        // are always negative. A cellGrid byte below zero therefore means an actor, and zero or
        // above means a plain cell kind.
        task.tag = (byte) -(Main.lastSlotIndex + 1);
    }

    private static final void freeSlot(final Task task) {
        Main.actorSlots[-(task.tag + 1)] = null;
    }

    /**
     * Initializes the cache.
     */
    public static final void initCache() {
        // Built only once, so later changes to panelWidth or panelHeight do not resize the cache.
        if (Main.cacheImage == null) {
            // One extra tile lets a view offset by part of a tile still fit. A second one covers a
            // panel size that is not a multiple of 12. Example: 176 pixels give 14 + 2 = 16 tiles
            // (192 pixels); 240 pixels give 20 + 1 = 21 tiles.
            Main.cacheWidthTiles = panelWidth / 12 + ((panelWidth % 12 > 0) ? 2
                    : 1);
            Main.cacheHeightTiles = panelHeight / 12 + ((panelHeight
                    % 12 > 0) ? 2 : 1);
    
            Main.cacheWidth = Main.cacheWidthTiles * 12;
            Main.cacheHeight = Main.cacheHeightTiles * 12;
    
            Main.dirtyTiles = new boolean[Main.cacheWidthTiles
                    * Main.cacheHeightTiles];
            Main.cacheImage = Image.createImage(Main.cacheWidth, Main.cacheHeight);
            Main.cacheGraphics = Main.cacheImage.getGraphics();
            Main.markCacheDirty();
        }
    }

    /**
     * Marks the cache as dirty.
     */
    public static final void markCacheDirty() {
        Main.repaintAll = true;
        requestRepaint();
    }

    /**
     * Marks the cached tile at the given map cell for redraw.
     */
    public static final void invalidateCell(final int n, final int n2) {
        if (Main.cacheImage != null && !isOutsideCache(n, n2)) {
            // The cache wraps around: map cell (n, n2) always lives in cache tile (n mod
            // cacheWidthTiles, n2 mod cacheHeightTiles). Cells outside the cached window are
            // skipped, since needsRedraw redraws them when they scroll in.
            Main.dirtyTiles[n2 % Main.cacheHeightTiles * Main.cacheWidthTiles
                    + n % Main.cacheWidthTiles] = true;
            requestRepaint();
        }
    }

    /**
     * Requests that the cache be updated before the next paint.
     */
    public static final void requestRepaint() {
        Main.repaintRequest = true;
    }

    /**
     * Draws the cached images on the screen.
     */
    public static final void paintView() {
        final Graphics graphics = Main.graphics;
        if (Main.repaintRequest) {
            updateCache(Main.mapColumnOffset, Main.mapRowOffset);
        }
        // mapColumnOffset and mapRowOffset are in pixels. The view starts at cache pixel (n2, n3),
        // and any part beyond the cache's right or bottom edge is drawn from the cache's start.
        // Example: cacheWidth 192 and offset 300 give n2 = 108 and n5 = 84, so a 176-pixel panel
        // takes its right 92 pixels from cache x 0.
        final int n2 = Main.mapColumnOffset % Main.cacheWidth;
        final int n3 = Main.mapRowOffset % Main.cacheHeight;
        final int n5 = Main.cacheWidth - n2;
        final int n6 = Main.cacheHeight - n3;
        Main.pushState(LayoutBounds.mapView);
        final int n7 = (Main.panelWidth < n5) ? Main.panelWidth : n5;
        final int n8 = (Main.panelHeight < n6) ? Main.panelHeight : n6;
        // Anchor 20 is Graphics.TOP | Graphics.LEFT.
        graphics.drawImage(Main.cacheImage, -n2, -n3, 20);
        // The wrapped copies are clipped so they do not overwrite the part already drawn.
        if (n6 < Main.panelHeight) {
            setClip(graphics, 0, n6, n7, Main.panelHeight - n6);
            graphics.drawImage(Main.cacheImage, -n2, n6, 20);
        }
        if (n5 < Main.panelWidth) {
            setClip(graphics, n5, 0, Main.panelWidth - n5, n8);
            graphics.drawImage(Main.cacheImage, n5, -n3, 20);
        }
        if (n5 < Main.panelWidth && n6 < Main.panelHeight) {
            setClip(graphics, n5, n6, Main.panelWidth - n5, Main.panelHeight - n6);
            graphics.drawImage(Main.cacheImage, n5, n6, 20);
        }
        Main.popState();
    }

    /**
     * Returns whether the tile at the given map cell has to be redrawn into the cache.
     */
    private static final boolean needsRedraw(final int n, final int n2) {
        if (Main.repaintAll) {
            return true;
        }
        // A tile outside the previous window still holds a different map cell, because cache tiles
        // are shared modulo the cache size.
        if (n2 < Main.cacheRowOffset || n < Main.cacheColumnOffset || n2 >= Main.cacheRowOffset + Main.cacheHeightTiles || n >= Main.cacheColumnOffset + Main.cacheWidthTiles) {
            return true;
        }
        return Main.dirtyTiles[n2 % Main.cacheHeightTiles * Main.cacheWidthTiles + n % Main.cacheWidthTiles];
    }

    private static final boolean isOutsideCache(final int n, final int n2) {
        if (n2 < Main.cacheRowOffset || n < Main.cacheColumnOffset || n2 >= Main.cacheRowOffset + Main.cacheHeightTiles || n >= Main.cacheColumnOffset + Main.cacheWidthTiles) {
            return true;
        }
        return false;
    }

    /**
     * Clips the cache graphics to the part of the cache that wraps around with the tile.
     */
    private static final void clipTile(final int n, final int n2, final int n3, final int n4, final int n5,
                                        final int n6) {
        int n7 = n3;
        int n8 = n4;
        int n9 = n5;
        int n10 = n6;
        // (n3, n4) is the cache pixel of the view's first tile, where the wrap seam lies. A tile
        // that wrapped left of or above the seam is clipped to the strip from 0 up to the seam.
        // Any other tile is clipped from the seam to the cache edge, so overhanging draws never
        // bleed across the seam. Example: with cacheWidth 192 and n3 = 60, a tile at x 24 is
        // clipped to x 0..59 and one at x 96 to x 60..191.
        if (n < n3) {
            n7 = 0;
            n9 = Main.cacheWidth - n5;
        }
        if (n2 < n4) {
            n8 = 0;
            n10 = Main.cacheHeight - n6;
        }
        setClip(Main.cacheGraphics, n7, n8, n9, n10);
    }

    /**
     * Redraws the tiles of the wrap-around cache that need it for the view at the
     * given pixel offset: first newly exposed rows and columns, then the visible area.
     */
    private static final void updateCache(final int pixelX, final int pixelY) {
        Main.repaintRequest = false;
        int n4 = pixelX / 12;
        int n5 = pixelY / 12;
        // Cache pixel of the view's first tile. n12 and n15 are the last visible column and row,
        // clamped to the map edge.
        final int n6 = n4 * 12 % Main.cacheWidth;
        final int n7 = n5 * 12 % Main.cacheHeight;
        final int n8 = Main.cacheWidth - n6;
        final int n9 = Main.cacheHeight - n7;
        final int n10 = Main.mapWidth - 1;
        final int n11 = n4 + Main.cacheWidthTiles - 1;
        final int n12 = (n10 < n11) ? n10 : n11;
        final int n13 = Main.mapHeight - 1;
        final int n14 = n5 + Main.cacheHeightTiles - 1;
        final int n15 = (n13 < n14) ? n13 : n14;
        // Limits how far back the refill loops start when the view jumps back by more than one
        // cache size, so they run at most one cache height or width.
        if (Main.cacheRowOffset > n5 + Main.cacheHeightTiles) {
            Main.cacheRowOffset = n5 + Main.cacheHeightTiles;
        }
        if (Main.cacheColumnOffset > n4 + Main.cacheWidthTiles) {
            Main.cacheColumnOffset = n4 + Main.cacheWidthTiles;
        }
        // When scrolling up, rows above the previous window are drawn before the main pass.
        if (n5 < Main.cacheRowOffset) {
            for (; n5 < Main.cacheRowOffset; ++n5) {
                final int n16 = n5 * 12 % Main.cacheHeight;
                for (int n = n4; n <= n12; ++n) {
                    if (needsRedraw(n, n5)) {
                        final int tileX = n * 12 % Main.cacheWidth;
                        clipTile(tileX, n16, n6, n7, n8, n9);
                        // Reset before each draw. If drawTile sets it, the tile stays dirty and
                        // another cache update is requested for the next paint.
                        Main.tileRedrawPending = false;
                        final byte cell = getCellAt(n, n5);
                        drawTile(Main.cacheGraphics, cell, n, n5, tileX, n16);
                        final int n17 = n5 % Main.cacheHeightTiles;
                        final int n18 = n % Main.cacheWidthTiles;
                        Main.dirtyTiles[n17 * Main.cacheWidthTiles + n18] = Main.tileRedrawPending;
                        if (Main.tileRedrawPending) {
                            Main.repaintRequest = true;
                        }
                        final boolean b2 = n18 == Main.cacheWidthTiles - 1 || n == n12;
                        final boolean b3 = n17 == Main.cacheHeightTiles - 1 || n5 == n15;
                        // This is the row just above the previous window. The clip is widened one
                        // tile up and left, and the neighbours below, right and diagonal are
                        // redrawn, so their overhang is restored over this row.
                        final boolean b4 = n5 == Main.cacheRowOffset - 1;
                        if (b4) {
                            addClip(Main.cacheGraphics, tileX - 12,
                                    n16 - 12, 24, 24);
                        }
                        // A blocking neighbour overhangs this tile, so it is drawn again on top.
                        // Inside the window the loop reaches that neighbour later anyway; only at
                        // the window's last column or row must it be drawn here.
                        if (b2) {
                            final byte right = getCellAt(n + 1, n5);
                            if (isBlockingFor(right, tileAt(n + 1, n5)) == 1) {
                                drawTile(Main.cacheGraphics, right, n + 1, n5,
                                        tileX + 12, n16);
                            }
                        }
                        if (b3 || b4) {
                            final byte below = getCellAt(n, n5 + 1);
                            if (isBlockingFor(below, tileAt(n, n5 + 1)) == 1) {
                                drawTile(Main.cacheGraphics, below, n,
                                        n5 + 1, tileX, n16 + 12);
                            }
                        }
                        if (b2 && b3 || b4) {
                            final byte diagonal = getCellAt(n + 1, n5 + 1);
                            if (isBlockingFor(diagonal, tileAt(n + 1, n5 + 1)) == 1) {
                                drawTile(Main.cacheGraphics, diagonal, n + 1,
                                        n5 + 1, tileX + 12,
                                        n16 + 12);
                            }
                        }
                    }
                }
            }
        }
        if (n4 < Main.cacheColumnOffset) {
            for (; n4 < Main.cacheColumnOffset; ++n4) {
                final int n21 = n4 * 12 % Main.cacheWidth;
                for (int i = n5; i <= n15; ++i) {
                    if (needsRedraw(n4, i)) {
                        final int tileY = i * 12 % Main.cacheHeight;
                        clipTile(n21, tileY, n6, n7, n8, n9);
                        Main.tileRedrawPending = false;
                        final byte cell = getCellAt(n4, i);
                        drawTile(Main.cacheGraphics, cell, n4, i, n21,
                                tileY);
                        final int n22 = i % Main.cacheHeightTiles;
                        final int n23 = n4 % Main.cacheWidthTiles;
                        Main.dirtyTiles[n22 * Main.cacheWidthTiles + n23] = Main.tileRedrawPending;
                        if (Main.tileRedrawPending) {
                            Main.repaintRequest = true;
                        }
                        final boolean b5 = n23 == Main.cacheWidthTiles - 1 || n4 == n12;
                        final boolean b6 = n22 == Main.cacheHeightTiles - 1 || n5 == n15;
                        final boolean b7 = n4 == Main.cacheColumnOffset - 1;
                        if (b7) {
                            addClip(Main.cacheGraphics, n21 - 12,
                                    tileY - 12, 24, 24);
                        }
                        if (b5 || b7) {
                            final byte right = getCellAt(n4 + 1, i);
                            if (isBlockingFor(right, tileAt(n4 + 1, i)) == 1) {
                                drawTile(Main.cacheGraphics, right, n4 + 1, i,
                                        n21 + 12, tileY);
                            }
                        }
                        if (b6) {
                            final byte below = getCellAt(n4, i + 1);
                            if (isBlockingFor(below, tileAt(n4, i + 1)) == 1) {
                                drawTile(Main.cacheGraphics, below, n4, i + 1,
                                        n21, tileY + 12);
                            }
                        }
                        if (b5 && b6 || b7) {
                            final byte diagonal = getCellAt(n4 + 1, i + 1);
                            if (isBlockingFor(diagonal, tileAt(n4 + 1, i + 1)) == 1) {
                                drawTile(Main.cacheGraphics, diagonal, n4 + 1,
                                        i + 1, n21 + 12, tileY + 12);
                            }
                        }
                    }
                }
            }
        }
        // Main pass over the visible tiles in row order, so a blocking right or lower neighbour is
        // drawn after the tile it overlaps.
        for (int j = n5; j <= n15; ++j) {
            final int n24 = j * 12 % Main.cacheHeight;
            for (int k = n4; k <= n12; ++k) {
                if (needsRedraw(k, j)) {
                    final int tileX = k * 12 % Main.cacheWidth;
                    clipTile(tileX, n24, n6, n7, n8, n9);
                    Main.tileRedrawPending = false;
                    final int n25 = j % Main.cacheHeightTiles;
                    final int n26 = k % Main.cacheWidthTiles;
                    boolean b8 = n26 == Main.cacheWidthTiles - 1 || k == n12;
                    boolean b9 = n25 == Main.cacheHeightTiles - 1 || j == n15;
                    // A lone dirty tile is redrawn clipped to its own 12x12 square. Its right,
                    // lower and diagonal neighbours are forced, because they are not redrawn
                    // themselves in this pass.
                    if (Main.dirtyTiles[j % Main.cacheHeightTiles
                            * Main.cacheWidthTiles + k % Main.cacheWidthTiles]
                            && !Main.repaintAll) {
                        setClip(Main.cacheGraphics, tileX, n24, 12, 12);
                        b8 = true;
                        b9 = true;
                    }
                    final byte cell = getCellAt(k, j);
                    drawTile(Main.cacheGraphics, cell, k, j, tileX, n24);
                    if (b8) {
                        final byte right = getCellAt(k + 1, j);
                        if (isBlockingFor(right, tileAt(k + 1, j)) == 1) {
                            drawTile(Main.cacheGraphics, right, k + 1, j,
                                    tileX + 12, n24);
                        }
                    }
                    if (b9) {
                        final byte below = getCellAt(k, j + 1);
                        if (isBlockingFor(below, tileAt(k, j + 1)) == 1) {
                            drawTile(Main.cacheGraphics, below, k, j + 1,
                                    tileX, n24 + 12);
                        }
                    }
                    if (b8 && b9) {
                        final byte diagonal = getCellAt(k + 1, j + 1);
                        if (isBlockingFor(diagonal, tileAt(k + 1, j + 1)) == 1) {
                            drawTile(Main.cacheGraphics, diagonal, k + 1, j + 1,
                                    tileX + 12, n24 + 12);
                        }
                    }
                    Main.dirtyTiles[n25 * Main.cacheWidthTiles + n26] = Main.tileRedrawPending;
                    if (Main.tileRedrawPending) {
                        Main.repaintRequest = true;
                    }
                }
            }
        }
        // The new window starts at the view's top-left tile. repaintAll is cleared last so
        // needsRedraw keeps returning true for this whole pass.
        setClip(Main.cacheGraphics, 0, 0, Main.cacheWidth, Main.cacheHeight);
        Main.cacheColumnOffset = pixelX / 12;
        Main.cacheRowOffset = pixelY / 12;
        Main.repaintAll = false;
    }

    /**
     * Resets the run counters.
     */
    public static final void resetAll2() {
        resetCounters();
    }

    /**
     * Resets the run counters and sets the level to the difficulty.
     */
    public static final void resetCounters() {
        Main.numOfObstaclesDestroyed = 0;
        Main.numOfAircraftShot = 0;
        Main.numOfSamSitesShot = 0;
        Main.score = 0;
        // difficulty is narrowed to a byte.
        Main.playerCurrentLevel = (byte) Main.difficulty;
        Main.hits = 0;
    }

    /**
     * Increments the obstacle counter.
     */
    public static final void incrementEventCount() {
        ++Main.numOfObstaclesDestroyed;
    }

    /**
     * Counts an event by its type.
     */
    public static final void countEvent(final int n) {
        switch (n) {
            case 7: {
                // Event 7 counts aircraft and events 8 to 10 count SAM sites. Both counters are
                // bytes and wrap to -128 after 127.
                ++Main.numOfAircraftShot;
                break;
            }
            case 8:
            case 9:
            case 10: {
                ++Main.numOfSamSitesShot;
                break;
            }
        }
    }

    /**
     * Updates the current score.
     */
    public static final void addScore(final int n) {
        Main.score += n;
        appendScore(getScore());
    }

    /**
     * Returns the current score.
     */
    public static final int getScore() {
        return Main.score;
    }
}
