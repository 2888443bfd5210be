import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet implements PlayerListener, CommandListener, Runnable {
    public static int frameDelay;
    public static GameCanvas currentScreen;
    public static Display display;
    public static Main instance;
    public static final Object lock;

    static {
        frameDelay = 60;
        lock = new Object();
    }

    public static Graphics graphics;
    public static int clipWidth;
    public static int counter;
    // Clip stack: translation x/y, offset deltas, width and height per entry
    private static int[] angleCache = new int[72];
    /**
     * Count of ints in use in angleCache. The base entry takes 2 ints and each push takes 6, so 2
     * + 6 * 11 = 68 fits in 72. That allows at most 11 nested pushes.
     */
    private static int clipTop;
    private static int offsetX;
    private static int offsetY;

    public static final void init(final Main main) {
        Main.instance = main;
        Main.display = Display.getDisplay(main);
        Main.currentScreen = new GameCanvas();
    }

    /**
     * The clip stack is reset on every paint, so pushes never carry over between frames.
     */
    public static void paint(final Graphics g) {
        Main.graphics = g;
        resetClipStack();
        if (isRunning()) {
            Main.graphics.setColor(0);
            Main.graphics.fillRect(0, 0, 128, 127);
        }
    }

    public static void clearGraphics() {
        Main.graphics = null;
    }

    /**
     * Below 6 ints only the base entry exists, so the full 128x127 area is returned. Otherwise it
     * returns the top entry's translation and size, which are relative to its parent, not
     * absolute.
     */
    public static final long getCurrentClip() {
        final int i;
        if ((i = Main.clipTop) < 6) {
            return packRect(0, 0, 128, 127);
        }
        return packRect(Main.angleCache[i - 6], Main.angleCache[i - 5], Main.angleCache[i - 2], Main.angleCache[i - 1]);
    }

    public static final void applyClipPacked(final long n) {
        applyClipOffset(n, 0, 0);
    }

    /**
     * The packed rectangle is in absolute coordinates, so the offsets already pushed are
     * subtracted to make it relative to the current origin. The extra shift i, i2 moves only this
     * entry's translation. It is left out of the recorded offset deltas, so nested packed
     * rectangles still convert correctly.
     */
    public static final void applyClipOffset(final long n, final int i, final int i2) {
        final int n2 = (int) n & 0xFFFF;
        final int n3 = (int) (n >> 16) & 0xFFFF;
        final int n4 = ((int) (n >> 32) & 0xFFFF) - Main.offsetY;
        final int n5 = ((int) (n >> 48) & 0xFFFF) - Main.offsetX;
        pushClip(n5 + i, n4 + i2, n3, n2, n5, n4);
    }

    /**
     * Pops one entry pushed by pushClip and restores the entry below it. The first 2 ints skipped
     * are this entry's width and height; the rest are read in reverse push order. The parent's
     * height and width are then read at clipTop-1 and clipTop-2 without popping them. Calls must
     * balance pushes: popping when only the 2-int base entry remains indexes below zero and
     * throws.
     */
    public static final void popClip() {
        Main.clipTop -= 2;
        final int offsetY = Main.angleCache[--Main.clipTop];
        final int offsetX = Main.angleCache[--Main.clipTop];
        final int y = Main.angleCache[--Main.clipTop];
        final int x = Main.angleCache[--Main.clipTop];
        final int counter = Main.angleCache[Main.clipTop - 1];
        Main.counter = counter;
        final int clipWidth = Main.angleCache[Main.clipTop - 2];
        Main.clipWidth = clipWidth;
        Main.graphics.translate(-x, -y);
        clearClipRegion(Main.graphics, 0, 0, clipWidth, counter);
        Main.offsetX -= offsetX;
        Main.offsetY -= offsetY;
    }

    public static final void fillBackground(final int n) {
        Main.graphics.setColor(n);
        Main.graphics.fillRect(0, 0, Main.clipWidth, Main.counter);
    }

    /**
     * Anchor bits follow the MIDP Graphics constants: 8 RIGHT, 1 HCENTER, 32 BOTTOM, 2 VCENTER, 64
     * BASELINE. The anchor point is moved to the matching edge or centre of the current clip, so
     * the text lines up with it. For example, HCENTER with width 128 puts x at 64. A null string
     * draws nothing and returns 0.
     */
    public static final int drawString(final int n, final String s, final int n2) {
        if (s == null) {
            return 0;
        }
        int n3 = 0;
        int n4 = (0);
        if ((n2 & 0x8) != 0x0) {
            n3 = (0 + Main.clipWidth);
        } else if ((n2 & 0x1) != 0x0) {
            n3 = (0 + (Main.clipWidth >> 1));
        }
        if ((n2 & 0x20) != 0x0) {
            n4 = (0 + Main.counter);
        } else if ((n2 & 0x2) != 0x0) {
            n4 = (0 + (Main.counter >> 1));
        } else if ((n2 & 0x40) != 0x0) {
            n4 = (0 + getBaseline(n));
        }
        return drawString(n, s, n3, n4, n2);
    }

    /**
     * Pushes 6 ints in this order: translate x, translate y, offsetX delta, offsetY delta, width,
     * height. popClip reads them back in the reverse order, so the two methods must keep the same
     * layout. The translation is applied before the clip, so the clip rectangle starts at the new
     * origin.
     */
    private static final void pushClip(final int n, final int offsetY, final int n2, final int n3, final int offsetX, final int n4) {
        Main.angleCache[Main.clipTop++] = n;
        Main.angleCache[Main.clipTop++] = offsetY;
        Main.angleCache[Main.clipTop++] = offsetX;
        Main.angleCache[Main.clipTop++] = n4;
        Main.angleCache[Main.clipTop++] = n2;
        Main.clipWidth = n2;
        Main.angleCache[Main.clipTop++] = n3;
        Main.counter = n3;
        Main.graphics.translate(n, offsetY);
        setClipRegion(Main.graphics, 0, 0, n2, n3);
        Main.offsetX += offsetX;
        Main.offsetY += n4;
    }

    // Packs x, y, width and height into 16-bit fields of one long
    public static final long packRect(final int n, final int n2, final int n3, final int n4) {
        // The last two fields are shifted as int before being widened to long. Each value is read
        // back masked to 16 bits. Example: packRect(0, 0, 128, 127) gives 0x0080007F.
        return (long) n << 48 | (long) n2 << 32 | n3 << 16 | n4;
    }

    /**
     * Returns bits 16..31, the third packRect argument.
     */
    public static final int unpackY(final long n) {
        return (int) (n >> 16) & 0xFFFF;
    }

    /**
     * Returns the low 16 bits, the fourth packRect argument.
     */
    public static final int unpackX(final long n) {
        return (int) n & 0xFFFF;
    }

    /**
     * Must run before any push in a frame. Index 0 holds 128 and index 1 holds 127; popClip reads
     * these as the parent size when the last pushed entry is removed.
     */
    private static final void resetClipStack() {
        Main.clipTop = 0;
        Main.offsetX = 0;
        Main.offsetY = 0;
        Main.angleCache[Main.clipTop++] = 128;
        Main.clipWidth = 128;
        Main.angleCache[Main.clipTop++] = 127;
        Main.counter = 127;
    }

    // main track fields
    private static final int[] trackOffsets = new int[19];
    private static DataInputStream dataStream;
    private static int pendingFlagU;
    public static int trackMask;
    private static int frameCount;
    private static boolean musicLoop = true;
    private static boolean running = true;
    private static final byte[] flagBytes = new byte[19];
    private static final Object[] trackPlayers = new Object[19];
    private static final int[] counters = new int[19];
    private static int currentTrack = -1;
    private static Object currentPlayer;
    private static int lastTileY = -1;
    private static boolean paused;
    private static boolean audioPaused;
    public static int level = 1;

    /**
     * Restarts the current persistent track when it is allowed to play. Otherwise it stops the
     * player but keeps currentTrack.
     */
    public static final void refreshMusic() {
        if (Main.currentTrack == -1) return;
        if (shouldPlay(Main.currentTrack)) {
            if (isPersistent(Main.currentTrack)) {
                // Saved first because stopCurrentTrack resets currentTrack to -1.
                final int currentTrack = Main.currentTrack;
                stopCurrentTrack();
                playTrack(currentTrack);
            }
        } else if (Main.currentPlayer != null) {
            stopPlayer(Main.currentPlayer);
            instance.removeListener(Main.currentPlayer);
            Main.currentPlayer = null;
        }
    }

    public static final void stopCurrentTrack() {
        if (Main.currentPlayer != null) {
            stopPlayer(Main.currentPlayer);
            instance.removeListener(Main.currentPlayer);
            Main.currentPlayer = null;
        }
        Main.lastTileY = -1;
        Main.currentTrack = -1;
    }

    /**
     * Looping tracks that are already playing are not restarted. If a looping track shares its
     * Player with the looping track now playing, only currentTrack changes, so the music continues
     * without a gap.
     */
    public static final void playTrack(final int n) {
        if (getTrackPlayer(n) == null) return;
        if (isLooping(n)) {
            if (isTrackPlaying(n)) return;
            if (Main.currentTrack != -1 && Main.trackPlayers[n] == Main.trackPlayers[Main.currentTrack] && isTrackPlaying(Main.currentTrack) && isLooping(Main.currentTrack)) {
                Main.currentTrack = n;
                return;
            }
        }
        stopCurrentTrack();
        // While paused, nothing starts, but a persistent track is remembered so resumeAudio2 can
        // start it.
        if (Main.audioPaused) {
            if (isPersistent(n)) {
                Main.lastTileY = n;
            }
            return;
        }
        // currentTrack is set even when shouldPlay refuses, so refreshMusic can start it later.
        Main.currentTrack = n;
        if (!shouldPlay(n)) return;
        Main.currentPlayer = instance.startPlayer(n);
    }

    public static final int getVolume() {
        return Main.level;
    }

    public static final void setVolume(final int level) {
        Main.level = level;
    }

    public static final boolean isLooping(final int n) {
        if ((Main.flagBytes[n] & 0x1) == 0x1) {
            return true;
        }
        return false;
    }

    public static final boolean isPersistent(final int n) {
        if ((Main.flagBytes[n] & 0x2) != 0x0) {
            return true;
        }
        return false;
    }

    public static final boolean isAudioEnabled() {
        if (Main.level > 0) {
            return true;
        }
        return false;
    }

    /**
     * Reads only the "/audio" header, not the sound data. After 3 skipped bytes and a track count,
     * each track starts with a presence flag. An absent track uses only that one byte. A present
     * track has a persistent flag, a flag byte, and a reference byte. A reference of -1 means the
     * track's own data follows as a length short plus that many bytes. Any other value names the
     * entry whose player it shares.
     */
    public static final void loadAudioIndex() {
        Object o = null;
        try {
            final InputStream resourceAsStream;
            if ((resourceAsStream = instance.getClass().getResourceAsStream("/audio")) == null) {
                return;
            }
            final DataInputStream dataInputStream = new DataInputStream(resourceAsStream);
            dataInputStream.skipBytes(3);
            // i tracks the absolute byte position in the resource, so the recorded offsets can
            // later be reached by skipping from position 0.
            int i = 3;
            final int j = dataInputStream.readUnsignedByte();
            ++i;
            for (int k = 0; k < j; ++k) {
                ++i;
                if (!dataInputStream.readBoolean()) continue;
                final boolean boolean1 = dataInputStream.readBoolean();
                ++i;
                final int unsignedByte = dataInputStream.readUnsignedByte();
                ++i;
                // Bit 0 of the flag byte marks looping. The persistent flag is merged in as bit 1.
                Main.flagBytes[k] = (byte) (unsignedByte | (boolean1 ? 2 : 0));
                final byte byte1 = dataInputStream.readByte();
                // This is the offset of the length short. loadNextTrack skips to it and reads the
                // length from there.
                Main.trackOffsets[k] = ++i;
                if (byte1 == -1) {
                    final int unsignedShort = dataInputStream.readUnsignedShort();
                    i += 2;
                    dataInputStream.skipBytes(unsignedShort);
                    i += unsignedShort;
                } else {
                    // This copies whatever the referenced entry holds at this point. loadNextTrack
                    // copies it again once the players are actually created.
                    Main.trackPlayers[k] = Main.trackPlayers[byte1];
                }
                Main.counters[k] = byte1;
            }
            dataInputStream.close();
        } catch (Exception ex) {
        }
        // Set after parsing even if parsing threw, but not when the resource is missing.
        // resumeAudio2 and pauseAudio2 treat an unset flag as no audio.
        Main.paused = true;
    }

    /**
     * Tracks whose table-7 value shares a bit with the mask are kept; all others are released. The
     * return value counts kept tracks that still need a player. Afterwards, loadNextTrack must be
     * called repeatedly until it returns true.
     */
    public static final int loadTracks(final int i) {
        int n2 = 0;
        for (int j = 0; j < 19; ++j) {
            if ((tableValue2(7, j, 0) & i) != 0) {
                if (Main.trackPlayers[j] == null) {
                    ++n2;
                }
            } else {
                clearTrack(j);
            }
        }
        // Position 0 assumes dataStream is at its start. It must be opened fresh, after the
        // previous pass closed it.
        Main.pendingFlagU = 0;
        Main.trackMask = i;
        Main.frameCount = -1;
        advanceTrackIndex();
        return n2;
    }

    public static final void openTrackStream() {
        if (Main.dataStream == null) {
            Main.dataStream = new DataInputStream(instance.getClass().getResourceAsStream("/audio"));
        }
    }

    public static final void closeTrackStream() {
        if (Main.dataStream != null) {
            try {
                Main.dataStream.close();
            } catch (Exception ex) {
            }
            Main.dataStream = null;
        }
    }

    /**
     * Handles one track per call, so loading can be spread over frames. Track indices only
     * increase, which lets the forward-only stream reach each offset by skipping. An exception
     * leaves frameCount unchanged, so the same track is tried again on the next call.
     */
    public static final boolean loadNextTrack() {
        if (Main.frameCount < 19) {
            try {
                if (Main.counters[Main.frameCount] == -1) {
                    Main.dataStream.skipBytes(Main.trackOffsets[Main.frameCount] - Main.pendingFlagU);
                    final int unsignedShort = Main.dataStream.readUnsignedShort();
                    if (Main.trackPlayers[Main.frameCount] == null) {
                        Main.trackPlayers[Main.frameCount] = instance.createPlayer(Main.frameCount, Main.dataStream, unsignedShort);
                        final int[] audioStats = Main.audioStats;
                        final int n3 = 1;
                        audioStats[n3]++;
                    } else {
                        Main.dataStream.skipBytes(unsignedShort);
                    }
                    // This is the stream position just past the track data. Example: offset 10
                    // with length 300 gives 312.
                    Main.pendingFlagU = Main.trackOffsets[Main.frameCount] + 2 + unsignedShort;
                } else {
                    // Shared tracks take the referenced entry's player. That entry must already
                    // have been loaded in this or an earlier pass for this to be non-null.
                    Main.trackPlayers[Main.frameCount] = Main.trackPlayers[Main.counters[Main.frameCount]];
                }
                advanceTrackIndex();
            } catch (Exception ex) {
            }
        }
        if (Main.frameCount == 19) {
            closeTrackStream();
            return true;
        }
        return false;
    }

    private static void advanceTrackIndex() {
        do {
            ++Main.frameCount;
        } while (Main.frameCount < 19 && (tableValue2(7, Main.frameCount, 0) & Main.trackMask) == 0x0);
    }

    public static final Object getTrackPlayer(final int n) {
        return Main.trackPlayers[n];
    }

    public static final void clearTrack(final int n) {
        Main.trackPlayers[n] = null;
    }

    public static final void pauseAudio2() {
        if (Main.paused || Main.currentTrack != -1) {
            // Read before stopCurrentTrack, which clears both currentTrack and lastTileY.
            final int currentTrack = Main.currentTrack;
            stopCurrentTrack();
            if (currentTrack != -1 && isPersistent(currentTrack)) {
                Main.lastTileY = currentTrack;
            }
            Main.audioPaused = true;
            return;
        }
        Main.audioPaused = true;
    }

    public static final void resumeAudio2() {
        if (!Main.paused) {
            Main.audioPaused = false;
            return;
        }
        // Pausing first stops any track that started since, so the remembered track restarts from
        // the beginning.
        if (!Main.audioPaused) {
            pauseAudio2();
        }
        Main.audioPaused = false;
        if (Main.lastTileY != -1) {
            playTrack(Main.lastTileY);
        }
        Main.lastTileY = -1;
    }

    /**
     * A persistent current track counts as playing whatever its Player state is. Other tracks
     * count only while started.
     */
    private static final boolean isTrackPlaying(final int n) {
        if (Main.currentTrack == n && Main.currentPlayer != null) {
            if (isPersistent(n)) {
                return true;
            }
            if (isPlayerStarted(Main.currentPlayer)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Looping tracks follow musicLoop and the rest follow running. Both need a volume level above
     * 0.
     */
    private static final boolean shouldPlay(final int n) {
        if (!isAudioEnabled()) {
            return false;
        }
        if (isLooping(n)) {
            return Main.musicLoop;
        }
        return Main.running;
    }

    public static void initAudio() {
        loadAudioIndex();
    }

    /**
     * Reads exactly n2 bytes as a MIDI clip. On failure it returns null, so a later loadTracks
     * counts this track as still needing a player.
     */
    public final Object createPlayer(final int n, final DataInputStream dataInputStream, final int n2) {
        try {
            final byte[] array = new byte[n2];
            readBytes(dataInputStream, array, 0, n2);
            final Player player = Manager.createPlayer(new ByteArrayInputStream(array), "audio/midi");
            preparePlayer(player, isPersistent(n));
            return player;
        } catch (Exception ex) {
            return null;
        }
    }

    public final Object startPlayer(final int n) {
        final Player playerForTrack;
        if ((playerForTrack = getPlayerForTrack(n)) != null) {
            try {
                playerForTrack.start();
            } catch (Exception ex) {
            }
        }
        return playerForTrack;
    }

    public static void stopPlayer(final Object o) {
        try {
            ((Player) o).stop();
        } catch (Exception ex) {
        }
    }

    public final void removeListener(final Object o) {
        ((Player) o).removePlayerListener(this);
    }

    // 400 is Player.STARTED
    public static boolean isPlayerStarted(final Object o) {
        if (((Player) o).getState() == 400) {
            return true;
        }
        return false;
    }

    public final void playerUpdate(final Player player, final String s, final Object o) {
        if ("deviceAvailable".equals(s)) {
            refreshMusic();
        } else if ("deviceUnavailable".equals(s)) {
            try {
                // Waits 2 s before trying to restart. This blocks the thread that delivered the
                // event.
                Thread.sleep(2000L);
            } catch (Exception ex) {
            }
            refreshMusic();
        }
    }

    /**
     * A null entry throws inside the try, and this returns null. Every start adds the listener;
     * stopping removes it.
     */
    private Player getPlayerForTrack(final int n) {
        Player player = null;
        try {
            (player = (Player) getTrackPlayer(n)).addPlayerListener(this);
        } catch (Exception ex) {
        }
        return player;
    }

    private static void preparePlayer(final Player player, final boolean b) {
        // -1 makes the player loop without end. Realizing and prefetching here leaves less work
        // for start().
        player.setLoopCount(b ? -1 : 1);
        try {
            player.realize();
            player.prefetch();
        } catch (Exception ex) {
        }
    }

    // main string / message table fields
    private static final String[] stringTable = new String[293];
    private static final int[] levelData = new int[293];
    private static DataInputStream dataStream2;
    private static int lastIndex = 0;
    private static int frameCounter = 0;
    private static int selectedIndex = -1;
    private static String statusText;

    // Sine of 0..90 degrees in 16.16 fixed point
    public static final int[] sineTable = {0, 1144, 2287, 3430, 4572, 5712, 6850, 7987, 9121, 10252, 11380, 12505, 13626,
            14742, 15855, 16962, 18064, 19161, 20252, 21336, 22415, 23486, 24550, 25607, 26656, 27697, 28729, 29753,
            30767, 31772, 32768, 33754, 34729, 35693, 36647, 37590, 38521, 39441, 40348, 41243, 42126, 42995, 43852,
            44695, 45525, 46341, 47143, 47930, 48703, 49461, 50203, 50931, 51643, 52339, 53020, 53684, 54332, 54963,
            55578, 56175, 56756, 57319, 57865, 58393, 58903, 59396, 59870, 60326, 60764, 61183, 61584, 61966, 62328,
            62672, 62997, 63303, 63589, 63856, 64104, 64332, 64540, 64729, 64898, 65048, 65177, 65287, 65376, 65446,
            65496, 65526, 65536};
    private static boolean inputLocked;
    private static boolean menuOpen;
    private static boolean dialogOpen;
    private static boolean loadingDone;
    private static int loadStep;
    public static int progressValue;
    public static int progressMax;
    private static long startTime;
    public static int[] audioStats = new int[2];
    public static final byte[] mapData = new byte[3859];
    private static byte[][] imageData = new byte[107][];
    private static byte[][] paletteData;
    private static byte[][] frameData;
    private static int imageCount;
    private static Image[] images;
    private static DataInputStream imageStream;
    private static int imageStreamPos;
    private static byte[] readBuffer;
    private static int bufferPos;
    private static int bufferLength;
    private static boolean imagesLoaded;
    private static int cursorX;
    private static int cursorY;
    private static int cursorWidth;
    private static int cursorHeight;
    private static boolean cursorVisible;
    private static byte[][] fontData = new byte[6][];
    private static Font[] fonts = new Font[6];
    private static int currentFont = -1;
    private static long lastFrameTime;
    private static long frameStartTime;
    private static long elapsedTime;
    private static long pauseTime;
    private static long keyTime;
    private static long idleTime;
    private static int frameTicks;
    public static int[][] tables;
    public static int[] tableValues;
    private static int[] tableOffsets;
    private Command okCommand;
    private Command backCommand;
    private Command exitCommand;
    private Command menuCommand;
    private static int viewX;
    private static int viewY;
    private static int viewWidth;
    private static int viewHeight;
    private static final Slot[] slots = new Slot[6];
    private static short[] valueBuffer = new short[20];
    private static String[] lines;
    private static String messageText;
    public static int menuIndex;
    public static int menuOffset;
    public static int menuCount;
    private static Thread[] threads = new Thread[6];
    private static volatile int runningThreads = 0;
    private static boolean threadsStarted;
    private Image[] splashImages;
    private int splashIndex;
    private int splashTimer;
    private int[] splashSize = new int[2];
    public static int gameState;
    private static long[] timerStarts = new long[33];
    private static int[] timerDurations = new int[33];
    private static final Record emptyRecord = new Record(null);
    private static int recordCount = 0;
    private static int[] slotStates = new int[6];
    private static int[] keyStates = new int[16];
    private static int keyCode;
    private static int lastKeyCode;
    private static int minDistance = Integer.MAX_VALUE;
    private static int repeatCount;
    private static boolean keyRepeat;
    private static boolean keyReleased;
    private static boolean keyHandled;
    private static Slot activeSlot;
    private static int scrollX;
    private static int scrollY;
    private static boolean scrollLeft;
    private static boolean scrollRight;
    private static boolean scrolling;
    private static boolean soundInitialized = false;
    private static int fadeLevel = -128;
    private static int[] timerValues = new int[33];
    public static int selectedItem;
    private static boolean textInputActive;
    public static StringBuffer textBuffer = new StringBuffer(100);
    public static String inputText;
    private static String promptText;
    private static boolean caretVisible;
    private static int caretPosition;
    private static StringBuffer editBuffer;
    private static int lastCharKey;
    private static GameObject currentObject;
    public static int cameraX;
    public static int cameraY;
    private static byte[] tileLayer = new byte[884];
    private static GameObject[] objects = new GameObject[128];
    private static byte currentObjectType;
    private static int objectIndex;
    public static int mapWidth;
    public static int mapHeight;
    public static int tileWidth;
    public static int tileHeight;
    public static int mapOffsetX;
    public static int mapOffsetY;
    private static Image backBuffer = null;
    private static Graphics backGraphics = null;
    private static int backBufferX = 0;
    private static int backBufferY = 0;
    private static boolean backBufferDirty = false;
    private static boolean fullRedraw = true;
    private static boolean[] dirtyTiles;
    private static boolean mapLoaded;
    private static int tileCount;
    private static byte tileSetId;
    private static byte layerId;
    private static int animationFrame;
    public static byte levelId;
    public static int levelNumber;
    private static byte[][] levelTables;
    public static int playerX;
    public static int playerY;
    public static int playerDirection;
    private static int playerFrame;
    private static boolean playerMoving;
    public static boolean playerAlive;
    public static Actor[] players = new Actor[1];
    public static int actorCount;
    public static int activeActorCount;
    public static Actor[] actors = new Actor[20];
    public static int actorIndex;
    private static Actor[] enemyActors;
    private static int spawnX;
    private static int spawnY;
    private static int spawnTimer;
    private static int spawnCount;
    public static int score;
    public static boolean scoreChanged;
    private static byte[] collisionLayer = new byte[884];
    private static byte[] overlayLayer;
    private static byte[] itemLayer;
    private static byte[] triggerLayer;
    private static int triggerCount;
    public static int[] inventory;
    public static int inventoryCount;
    private static byte[][] animationData;
    private static int[] animationOffsets;
    private static long[] animationTimes;
    public static int lives;
    public static long gameTime;
    public static boolean gamePaused;
    private static Actor targetActor;
    public static boolean bossActive;
    private static int bossTimer;
    public static int bossX;
    public static int bossY;
    public static Actor bossActor;
    private static boolean levelComplete;
    public static boolean gameOver;
    public static boolean gameWon;
    public static Record currentRecord = new Record(createRecord());
    public static int bonusX;
    public static int bonusY;
    public static int bonusTimer;
    private static long lastSaveTime;
    public static int statShots;
    public static int statHits;
    public static int statKills;
    public static int statItems;
    public static int statTime;
    private static int[] charCodes;
    private static boolean highScoreSet;
    public static int highScore;
    public static int highLevel;
    public int startCount;

    static {
        String[] keyLetters = {" 0", ".-'1", "ABC2\u00c4\u00c5\u00c1\u00c0\u00c2\u00c3\u00c6\u00c7",
                "DEF3\u00cb\u00c9\u00c8\u00ca", "GHI4\u00cf\u00cd\u00cc\u00ce", "JKL5",
                "MNO6\u00d6\u00d3\u00d2\u00d4\u00d5\u00d8\u00d1", "PQRS7\u00df", "TUV8\u00dc\u00da\u00d9\u00db",
                "WXYZ9"};
        String[] keyDigits = {"0", "1", "2", "3", "4", "5", "6", "7", "8", "9"};
        charCodes = new int[44];
    }

    public static final String getString(final int n) {
        return Main.stringTable[n];
    }

    /**
     * The second set starts at index 43 of the same table.
     */
    public static final String getAltString(final int n) {
        return Main.stringTable[43 + n];
    }

    /**
     * Indexes the language resource without keeping its text. After a 3-byte header and an entry
     * count, each entry is an id short, a length short, and that many bytes.
     */
    public static final void loadStringTable() {
        Main.statusText = new StringBuffer().append('/').append(getLanguage()).toString();
        try {
            final DataInputStream open = new DataInputStream(instance.getClass().getResourceAsStream(Main.statusText));
            open.readUnsignedByte();
            open.readUnsignedByte();
            open.readUnsignedByte();
            final int unsignedShort = open.readUnsignedShort();
            // 3 header bytes plus the 2-byte count. Each entry then moves the position past its id
            // short, so levelData[id] is the absolute offset of the length short. Example: the
            // first entry gets 7. A real offset is never 0, so 0 marks an id absent from the file.
            int n = 5;
            for (int i = 0; i < unsignedShort; ++i) {
                final int unsignedShort2 = open.readUnsignedShort();
                n += 2;
                Main.levelData[unsignedShort2] = n;
                final int unsignedShort3 = open.readUnsignedShort();
                open.skipBytes(unsignedShort3);
                n += 2 + unsignedShort3;
            }
            open.close();
        } catch (Exception ex) {
        }
    }

    /**
     * Strings whose table-5 value shares a bit with the mask are kept, and the rest are dropped.
     * The return value counts kept strings present in the file but not yet loaded.
     * openStringStream must give a stream at position 0 to match lastIndex = 0.
     */
    public static final int loadStringsMask(final int n) {
        int n2 = 0;
        for (int j = 0; j < 293; ++j) {
            if ((tableValue2(5, j, 0) & n) != 0) {
                if (Main.stringTable[j] == null && Main.levelData[j] != 0) {
                    ++n2;
                }
            } else {
                Main.stringTable[j] = null;
            }
        }
        Main.lastIndex = 0;
        Main.frameCounter = n;
        Main.selectedIndex = -1;
        advanceStringIndex();
        return n2;
    }

    public static final void openStringStream() {
        if (Main.dataStream2 == null) {
            Main.dataStream2 = new DataInputStream(instance.getClass().getResourceAsStream(Main.statusText));
        }
    }

    /**
     * Keeps going until one string is actually read or the end is reached. Each call therefore
     * does one real read, and already-loaded strings cost no extra call.
     */
    public static final boolean loadNextString() {
        boolean b = false;
        while (Main.selectedIndex < 293 && !b) {
            b = readNextString();
        }
        if (Main.selectedIndex == 293) {
            try {
                Main.dataStream2.close();
            } catch (Exception ex) {
            }
            Main.dataStream2 = null;
            return true;
        }
        return false;
    }

    private static boolean readNextString() {
        boolean b = false;
        try {
            Main.dataStream2.skipBytes(Main.levelData[Main.selectedIndex] - Main.lastIndex);
            final int unsignedShort = Main.dataStream2.readUnsignedShort();
            if (Main.stringTable[Main.selectedIndex] == null) {
                Main.stringTable[Main.selectedIndex] = Main.dataStream2.readUTF();
                final int[] audioStats = Main.audioStats;
                final int n = 1;
                ++audioStats[n];
                b = true;
            } else {
                Main.dataStream2.skipBytes(unsignedShort);
            }
            // Past the entry, the stream is at this position only when the stored length covers
            // readUTF's own 2-byte prefix plus its data.
            Main.lastIndex = Main.levelData[Main.selectedIndex] + 2 + unsignedShort;
            advanceStringIndex();
        } catch (Exception ex) {
        }
        return b;
    }

    /**
     * Skips strings outside the mask and ids with no offset. It stops at 293, which loadNextString
     * takes as done.
     */
    private static void advanceStringIndex() {
        int selectedIndex = Main.selectedIndex;
        do {
            ++selectedIndex;
            Main.selectedIndex = selectedIndex;
        } while (selectedIndex < 293 && ((tableValue2(5, Main.selectedIndex, 0) & Main.frameCounter) == 0x0 || Main.levelData[Main.selectedIndex] == 0));
    }

    /**
     * For inputs in 0..359 the result stays within -180..180.
     */
    public static final int angleDiff(int n, int n2) {
        if ((n2 = n - n2) > 180) {
            n2 = 360 - n2;
        } else if (n2 < -180) {
            n2 = 360 + n2;
        }
        return n2;
    }

    public static final int abs(final int n) {
        if (n < 0) {
            return -n;
        }
        return n;
    }

    public static final int max(final int n, final int n2) {
        if (n > n2) {
            return n;
        }
        return n2;
    }

    public static final int min(final int n, final int n2) {
        if (n < n2) {
            return n;
        }
        return n2;
    }

    /**
     * The lower bound is checked first, so if n2 > n3, values below n2 return n2.
     */
    public static final int clamp(final int n, final int n2, final int n3) {
        if (n < n2) {
            return n2;
        }
        if (n > n3) {
            return n3;
        }
        return n;
    }
}
