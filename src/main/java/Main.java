/*
 * Runs a turn-based tile-map game as a MIDlet, in a single class that holds the resource loaders,
 * drawing and text helpers, input handling, a table-driven screen machine, the map and actor grid,
 * and the turn logic. Images, audio clips, strings, fonts and data tables come from packaged
 * resources into static arrays, and refreshIfChanged loads or drops them a step at a time
 * according to a bit mask. Worker threads, each tied to a slot in workers, run the frame loop and
 * the loaders, while key, command and paint handlers share state under lock. Each screen is a
 * record in table 0 whose actions, options and transitions handleAction reads through tableValue.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Acts as the MIDlet, as the listener for player events and soft commands, and as the Runnable
 * behind every worker thread. Almost all state is static, and instance is used wherever an object
 * is needed.
 */
public class Main extends MIDlet implements PlayerListener, CommandListener, Runnable {
    /**
     * Target frame length in milliseconds for runLoop, and the tick divisor of drawPulse; the
     * static block below sets it to 60.
     */
    public static int frameDelay;
    /**
     * Canvas that is shown, asked for game actions in keyToAction and told to refresh; created
     * once in init.
     */
    public static GameCanvas currentScreen;
    public static Display display;
    /**
     * The running MIDlet, set in init; static code uses it for getResourceAsStream, as the player
     * listener, for app properties and to call the instance draw methods.
     */
    public static Main instance;
    /**
     * Monitor taken by key handlers, commandAction, paintFrame and the loader threads when they
     * call handleAction, so the screen state changes on one thread at a time.
     */
    public static final Object lock;

    static {
        frameDelay = 60;
        lock = new Object();
    }

    /**
     * Graphics of the paint in progress; paint sets it and render clears it at the end, so the
     * drawing helpers that read it work only inside render.
     */
    public static Graphics graphics;
    /**
     * Size of the innermost pushed region; drawString, fillBackground and the arrow helpers treat
     * it as their whole drawing area.
     */
    public static int canvasWidth;
    public static int canvasHeight;
    // Clip stack: translation x/y, offset deltas, width and height per entry
    private static int[] clipStack = new int[72];
    /**
     * Count of ints in use in clipStack. The base entry takes 2 ints and each push takes 6, so 2
     * + 6 * 11 = 68 fits in 72. That allows at most 11 nested pushes.
     */
    private static int clipTop;
    /**
     * Absolute screen position of the innermost pushed region, summed from the deltas of every
     * pushed entry; applyClipOffset subtracts it so packed rectangles can be given in screen
     * coordinates.
     */
    private static int offsetX;
    private static int offsetY;

    /**
     * Must run before anything reads display, instance or currentScreen; startApp calls it first.
     */
    public static final void init(final Main main) {
        Main.instance = main;
        Main.display = Display.getDisplay(main);
        Main.currentScreen = new GameCanvas();
    }

    /**
     * Starts every render with a fresh clip stack at full screen size, so entries a previous paint
     * left pushed are dropped. While paused the whole screen is filled first and the screen's
     * drawer then paints over it.
     */
    public static void paint(final Graphics g) {
        Main.graphics = g;
        resetClipStack();
        if (isPaused()) {
            Main.graphics.setColor(0);
            Main.graphics.fillRect(0, 0, LayoutBounds.screenWidth, LayoutBounds.screenHeight);
        }
    }

    /**
     * Called at the end of render so no helper keeps the Graphics of a finished paint.
     */
    public static void clearGraphics() {
        Main.graphics = null;
    }

    /**
     * Returns the innermost entry as a packed rectangle whose x and y are that entry's translation
     * relative to its parent, not absolute positions, and whose size is the clip size. With only
     * the base entry (clipTop 2) the whole-screen rectangle is returned.
     */
    public static final long getCurrentClip() {
        final int i;
        if ((i = Main.clipTop) < 6) {
            return LayoutBounds.wholeScreen;
        }
        return packRect(Main.clipStack[i - 6], Main.clipStack[i - 5], Main.clipStack[i - 2], Main.clipStack[i - 1]);
    }

    /**
     * Pushes a packed screen rectangle with no extra shift; every call must be paired with a
     * popClip in the same paint.
     */
    public static final void applyClipPacked(final long n) {
        applyClipOffset(n, 0, 0);
    }

    /**
     * Unpacks x, y, width and height from the fields packRect made, turns x and y into positions
     * relative to the current region and pushes them, adding i and i2 to the translation only.
     * Example: inside a region at x 10, a rectangle at x 14 translates by 4 and leaves offsetX at
     * 14. Because i and i2 stay out of offsetX, rectangles pushed inside are placed as if the
     * shift were zero and move along with it.
     */
    public static final void applyClipOffset(final long n, final int i, final int i2) {
        final int n2 = (int) n & 0xFFFF;
        final int n3 = (int) (n >> 16) & 0xFFFF;
        final int n4 = ((int) (n >> 32) & 0xFFFF) - Main.offsetY;
        final int n5 = ((int) (n >> 48) & 0xFFFF) - Main.offsetX;
        pushClip(n5 + i, n4 + i2, n3, n2, n5, n4);
    }

    /**
     * Undoes the last push: it steps over the popped size, reads back that entry's deltas and
     * translation, restores the size of the entry below from the two ints under it, reverses the
     * translation and resets the clip. The reads mirror the six ints pushClip wrote, so pops must
     * balance pushes within a paint.
     */
    public static final void popClip() {
        // Steps past the popped entry's width and height; the size to restore belongs to the entry
        // below it.
        Main.clipTop -= 2;
        final int offsetY = Main.clipStack[--Main.clipTop];
        final int offsetX = Main.clipStack[--Main.clipTop];
        final int y = Main.clipStack[--Main.clipTop];
        final int x = Main.clipStack[--Main.clipTop];
        final int canvasHeight = Main.clipStack[Main.clipTop - 1];
        Main.canvasHeight = canvasHeight;
        final int canvasWidth = Main.clipStack[Main.clipTop - 2];
        Main.canvasWidth = canvasWidth;
        // The clip is set to the parent's full size rather than intersected, so after the pop the
        // parent region is fully drawable again.
        Main.graphics.translate(-x, -y);
        setClip(Main.graphics, 0, 0, canvasWidth, canvasHeight);
        Main.offsetX -= offsetX;
        Main.offsetY -= offsetY;
    }

    /**
     * With the translation pushClip applied, (0, 0) is the corner of the current region, so this
     * fills exactly that region.
     */
    public static final void fillBackground(final int n) {
        Main.graphics.setColor(n);
        Main.graphics.fillRect(0, 0, Main.canvasWidth, Main.canvasHeight);
    }

    /**
     * Places text inside the current region from its anchor bits, the MIDP Graphics values: RIGHT
     * (8) uses the right edge, HCENTER (1) the middle, BOTTOM (32) the bottom, VCENTER (2) the
     * middle and BASELINE (64) the font's baseline from the top. Example: anchor 3 in a 100 by 20
     * region draws at (50, 10). The anchor is passed on so the font code aligns the text to that
     * point. Returns the drawn width, or 0 for null text.
     */
    public static final int drawString(final int n, final String s, final int n2) {
        if (s == null) {
            return 0;
        }
        int n3 = 0;
        int n4 = 0;
        if ((n2 & 0x8) != 0x0) {
            n3 = Main.canvasWidth;
        } else if ((n2 & 0x1) != 0x0) {
            n3 = Main.canvasWidth >> 1;
        }
        if ((n2 & 0x20) != 0x0) {
            n4 = Main.canvasHeight;
        } else if ((n2 & 0x2) != 0x0) {
            n4 = Main.canvasHeight >> 1;
        } else if ((n2 & 0x40) != 0x0) {
            n4 = getBaseline(n);
        }
        return drawString(n, s, n3, n4, n2);
    }

    /**
     * Writes six ints: translation x and y, offset deltas x and y, width and height. The second
     * argument is the y translation and the last two are the x and y deltas added to offsetX and
     * offsetY. The clip is then set to the new size at the new origin.
     */
    private static final void pushClip(final int n, final int offsetY, final int n2, final int n3, final int offsetX, final int n4) {
        Main.clipStack[Main.clipTop++] = n;
        Main.clipStack[Main.clipTop++] = offsetY;
        Main.clipStack[Main.clipTop++] = offsetX;
        Main.clipStack[Main.clipTop++] = n4;
        Main.clipStack[Main.clipTop++] = n2;
        Main.canvasWidth = n2;
        Main.clipStack[Main.clipTop++] = n3;
        Main.canvasHeight = n3;
        Main.graphics.translate(n, offsetY);
        setClip(Main.graphics, 0, 0, n2, n3);
        Main.offsetX += offsetX;
        Main.offsetY += n4;
    }

    // Packs x, y, width and height into 16-bit fields of one long
    public static final long packRect(final int n, final int n2, final int n3, final int n4) {
        // x goes in bits 48 to 63, y in 32 to 47, width in 16 to 31 and height in 0 to 15;
        // rectWidth, rectHeight and applyClipOffset read them back with the same shifts and 0xFFFF
        // masks. Example: packRect(2, 3, 40, 10) keeps 40 at (value >> 16) & 0xFFFF.
        return (long) n << 48 | (long) n2 << 32 | n3 << 16 | n4;
    }

    public static final int rectWidth(final long n) {
        return (int) (n >> 16) & 0xFFFF;
    }

    public static final int rectHeight(final long n) {
        return (int) n & 0xFFFF;
    }

    /**
     * Puts back the base entry, which holds only the screen size; popClip reads it as the size to
     * restore after the outermost pop.
     */
    private static final void resetClipStack() {
        Main.clipTop = 0;
        Main.offsetX = 0;
        Main.offsetY = 0;
        Main.clipStack[Main.clipTop++] = LayoutBounds.screenWidth;
        Main.canvasWidth = LayoutBounds.screenWidth;
        Main.clipStack[Main.clipTop++] = LayoutBounds.screenHeight;
        Main.canvasHeight = LayoutBounds.screenHeight;
    }

    // main track fields
    private static final int[] trackOffsets = new int[19];
    /**
     * Forward-only stream over /audio used while clips load; openTrackStream opens it and
     * loadNextTrack closes it once every wanted track has been visited.
     */
    private static DataInputStream trackStream;
    /**
     * Byte position trackStream has reached, so loadNextTrack can skip forward to the next clip's
     * offset.
     */
    private static int trackStreamPos;
    /**
     * Mask of the current load request; a track is wanted when its table-7 value shares a bit with
     * it.
     */
    public static int trackMask;
    /**
     * Next track loadNextTrack handles; 19 means the pass is over.
     */
    private static int trackIndex;
    /**
     * Switch for looping tracks; shouldPlay reads it together with the volume.
     */
    private static boolean musicLoop = true;
    /**
     * Switch for tracks that do not loop.
     */
    private static boolean oneShotEnabled = true;
    /**
     * Per-track flags from /audio: bit 0 looping and bit 1 persistent, as isLooping and
     * isPersistent read them.
     */
    private static final byte[] flagBytes = new byte[19];
    /**
     * Player per track, typed Object so only the player helpers cast it to Player. Tracks that
     * share a clip hold the same object, which playTrack compares by identity.
     */
    private static final Object[] trackPlayers = new Object[19];
    /**
     * For each track, the index of the track whose clip it reuses, or -1 when it has its own clip
     * in /audio.
     */
    private static final int[] sharedTrack = new int[19];
    /**
     * Track last asked to play, or -1. It is kept even when sound is off, so refreshMusic can
     * start it later.
     */
    private static int currentTrack = -1;
    private static Object currentPlayer;
    /**
     * Persistent track to start when music resumes, or -1.
     */
    private static int pendingTrack = -1;
    /**
     * Set once the audio index has been read; before that pauseMusic and resumeMusic only toggle
     * audioPaused.
     */
    private static boolean audioLoaded;
    private static boolean audioPaused;
    /**
     * Volume level. The code treats 0 as off and any value above 0 as on, and cycleValue keeps it
     * at 0 or 1.
     */
    public static int volume = 1;

    /**
     * Brings playback in line with the current settings. A persistent current track that may play
     * is stopped and started again through playTrack; one that may not play loses its player but
     * stays current. A non-persistent track that may play is left as it is.
     */
    public static final void refreshMusic() {
        if (Main.currentTrack == -1) return;
        if (shouldPlay(Main.currentTrack)) {
            if (isPersistent(Main.currentTrack)) {
                final int currentTrack = Main.currentTrack;
                // stopCurrentTrack clears currentTrack, so the index is saved first and handed
                // back to playTrack.
                stopCurrentTrack();
                playTrack(currentTrack);
            }
        } else if (Main.currentPlayer != null) {
            stopPlayer(Main.currentPlayer);
            // The listener was added in getPlayerForTrack when the track started, so it is removed
            // along with the stop.
            instance.removeListener(Main.currentPlayer);
            Main.currentPlayer = null;
        }
    }

    /**
     * Stops and detaches the current player and forgets both the current and the pending track.
     */
    public static final void stopCurrentTrack() {
        if (Main.currentPlayer != null) {
            stopPlayer(Main.currentPlayer);
            instance.removeListener(Main.currentPlayer);
            Main.currentPlayer = null;
        }
        Main.pendingTrack = -1;
        Main.currentTrack = -1;
    }

    /**
     * Does nothing when the track has no player. A looping track that already plays keeps running,
     * and a looping track that shares its player object with a playing looping current track only
     * takes over as current, without a restart. Every other case stops the current track first.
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
        // While paused, nothing starts, but a persistent track is remembered so resumeMusic can
        // start it.
        if (Main.audioPaused) {
            if (isPersistent(n)) {
                Main.pendingTrack = n;
            }
            return;
        }
        // Recorded before the shouldPlay check, so a track asked for while sound is off still
        // becomes current and refreshMusic can start it once sound is on.
        Main.currentTrack = n;
        if (!shouldPlay(n)) return;
        Main.currentPlayer = instance.startPlayer(n);
    }

    public static final int getVolume() {
        return Main.volume;
    }

    public static final void setVolume(final int level) {
        Main.volume = level;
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
        if (Main.volume > 0) {
            return true;
        }
        return false;
    }

    /**
     * Reads the /audio header to learn each track's flags and where its clip starts, without
     * loading any clip. After three header bytes and a count byte, each track has a presence flag,
     * then a persistent flag, a flag byte and a share byte; a share byte of -1 is followed by a
     * 2-byte length and the clip bytes, which are skipped here.
     */
    public static final void loadAudioIndex() {
        try {
            final InputStream resourceAsStream;
            if ((resourceAsStream = instance.getClass().getResourceAsStream("/audio")) == null) {
                return;
            }
            final DataInputStream dataInputStream = new DataInputStream(resourceAsStream);
            dataInputStream.skipBytes(3);
            // i counts the bytes read so trackOffsets can hold absolute offsets for loadNextTrack
            // to skip to.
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
                Main.flagBytes[k] = (byte) (unsignedByte | (boolean1 ? 2 : 0));
                final byte byte1 = dataInputStream.readByte();
                // The offset points just past the share byte, at the clip's length short. Example:
                // the first track's presence byte sits at 4 after the header and count, so its
                // offset is 8.
                Main.trackOffsets[k] = ++i;
                if (byte1 == -1) {
                    final int unsignedShort = dataInputStream.readUnsignedShort();
                    i += 2;
                    dataInputStream.skipBytes(unsignedShort);
                    i += unsignedShort;
                } else {
                    // Copies the player the named track holds at this point; loadNextTrack copies
                    // it again during loading, once that track may have a player.
                    Main.trackPlayers[k] = Main.trackPlayers[byte1];
                }
                Main.sharedTrack[k] = byte1;
            }
            dataInputStream.close();
        } catch (Exception ex) {
        }
        // Set after parsing even if parsing threw, but not when the resource is missing.
        // resumeMusic and pauseMusic treat an unset flag as no audio.
        Main.audioLoaded = true;
    }

    /**
     * Drops the players of tracks the mask does not want and counts wanted tracks that still lack
     * one, then readies loadNextTrack for a new pass that starts at the first wanted track. A
     * track that shares another's clip counts as missing until its copy is made.
     */
    public static final int countMissingTracks(final int i) {
        int n2 = 0;
        for (int j = 0; j < 19; ++j) {
            if ((tableValue(7, j, 0) & i) != 0) {
                if (Main.trackPlayers[j] == null) {
                    ++n2;
                }
            } else {
                clearTrack(j);
            }
        }
        // Position 0 assumes trackStream is at its start. It must be opened fresh, after the
        // previous pass closed it.
        Main.trackStreamPos = 0;
        Main.trackMask = i;
        Main.trackIndex = -1;
        advanceTrackIndex();
        return n2;
    }

    /**
     * Opens /audio only when no stream is open, so repeated calls during one pass keep the read
     * position.
     */
    public static final void openTrackStream() {
        if (Main.trackStream == null) {
            Main.trackStream = new DataInputStream(instance.getClass().getResourceAsStream("/audio"));
        }
    }

    /**
     * Close errors are ignored and the field is cleared either way, so the next pass opens a fresh
     * stream at position 0.
     */
    public static final void closeTrackStream() {
        if (Main.trackStream != null) {
            try {
                Main.trackStream.close();
            } catch (Exception ex) {
            }
            Main.trackStream = null;
        }
    }

    /**
     * Handles one track per call, so loading can be spread over frames. Track indices only
     * increase, which lets the forward-only stream reach each offset by skipping. An exception
     * leaves trackIndex unchanged, so the same track is tried again on the next call.
     */
    public static final boolean loadNextTrack() {
        // Past the last track only the finish check below runs.
        if (Main.trackIndex < 19) {
            try {
                if (Main.sharedTrack[Main.trackIndex] == -1) {
                    // Skips from the stream's position to this clip's length short. Offsets rise
                    // with the track index and tracks are visited in rising order, which keeps the
                    // skip moving forward.
                    Main.trackStream.skipBytes(Main.trackOffsets[Main.trackIndex] - Main.trackStreamPos);
                    final int unsignedShort = Main.trackStream.readUnsignedShort();
                    if (Main.trackPlayers[Main.trackIndex] == null) {
                        // createPlayer consumes exactly the clip's bytes, keeping the stream in
                        // line with the position recorded below.
                        Main.trackPlayers[Main.trackIndex] = instance.createPlayer(Main.trackIndex, Main.trackStream, unsignedShort);
                        // Counts one decoded item for the loading bar drawn by drawProgress.
                        Main.progress[1]++;
                    } else {
                        Main.trackStream.skipBytes(unsignedShort);
                    }
                    // Set from the offset rather than by counting reads, so a decoded clip and a
                    // skipped one leave the same position.
                    Main.trackStreamPos = Main.trackOffsets[Main.trackIndex] + 2 + unsignedShort;
                } else {
                    // A shared track copies the player of the track it names instead of reading
                    // anything.
                    Main.trackPlayers[Main.trackIndex] = Main.trackPlayers[Main.sharedTrack[Main.trackIndex]];
                }
                advanceTrackIndex();
            } catch (Exception ex) {
            }
        }
        // Reached when advanceTrackIndex finds no more wanted tracks; the stream is closed so the
        // next pass reopens it at the start.
        if (Main.trackIndex == 19) {
            closeTrackStream();
            return true;
        }
        return false;
    }

    /**
     * Moves to the next track whose table-7 value shares a bit with trackMask, or to 19 when none
     * is left.
     */
    private static void advanceTrackIndex() {
        do {
            ++Main.trackIndex;
        } while (Main.trackIndex < 19 && (tableValue(7, Main.trackIndex, 0) & Main.trackMask) == 0x0);
    }

    public static final Object getTrackPlayer(final int n) {
        return Main.trackPlayers[n];
    }

    public static final void clearTrack(final int n) {
        Main.trackPlayers[n] = null;
    }

    /**
     * Stops playback and sets audioPaused. A persistent track that was current is kept as
     * pendingTrack for resumeMusic.
     */
    public static final void pauseMusic() {
        if (Main.audioLoaded || Main.currentTrack != -1) {
            // Read before stopCurrentTrack, which clears both currentTrack and pendingTrack.
            final int currentTrack = Main.currentTrack;
            stopCurrentTrack();
            if (currentTrack != -1 && isPersistent(currentTrack)) {
                Main.pendingTrack = currentTrack;
            }
            Main.audioPaused = true;
            return;
        }
        Main.audioPaused = true;
    }

    /**
     * Clears audioPaused and starts the pending track. When music was not paused, pauseMusic runs
     * first and turns the current persistent track into the pending one, so the call restarts it.
     */
    public static final void resumeMusic() {
        if (!Main.audioLoaded) {
            Main.audioPaused = false;
            return;
        }
        if (!Main.audioPaused) {
            pauseMusic();
        }
        Main.audioPaused = false;
        if (Main.pendingTrack != -1) {
            playTrack(Main.pendingTrack);
        }
        Main.pendingTrack = -1;
    }

    /**
     * A persistent current track counts as playing whenever it has a player, whatever the player's
     * state; any other track must be in the STARTED state.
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
     * Looping tracks follow musicLoop and the rest follow oneShotEnabled. Both need a volume level above
     * 0.
     */
    private static final boolean shouldPlay(final int n) {
        if (!isAudioEnabled()) {
            return false;
        }
        if (isLooping(n)) {
            return Main.musicLoop;
        }
        return Main.oneShotEnabled;
    }

    public static void initAudio() {
        loadAudioIndex();
    }

    /**
     * Reads exactly n2 bytes as a MIDI clip. On failure it returns null, so a later countMissingTracks
     * counts this track as still needing a player.
     */
    public final Object createPlayer(final int n, final DataInputStream dataInputStream, final int n2) {
        // Copies exactly n2 bytes out of the shared stream so the player reads its own array, then
        // realizes and prefetches it.
        try {
            final byte[] array = new byte[n2];
            readInto(dataInputStream, array, 0, n2);
            final Player player = Manager.createPlayer(new ByteArrayInputStream(array), "audio/midi");
            // The loop count follows isPersistent, not isLooping: persistent clips repeat without
            // end and others play once.
            preparePlayer(player, isPersistent(n));
            return player;
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Looks up the track's player, registers this object as its listener and starts it. Start
     * errors are ignored and the player is still returned and kept as current.
     */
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

    /**
     * Resyncs playback with refreshMusic when the audio device comes back or goes away; after a
     * loss it first waits two seconds on the thread that delivered the event.
     */
    public final void playerUpdate(final Player player, final String s, final Object o) {
        if ("deviceAvailable".equals(s)) {
            refreshMusic();
        } else if ("deviceUnavailable".equals(s)) {
            try {
                Thread.sleep(2000L);
            } catch (Exception ex) {
            }
            refreshMusic();
        }
    }

    /**
     * Returns null when the track has no player: calling addPlayerListener on null throws, and the
     * exception is swallowed.
     */
    private Player getPlayerForTrack(final int n) {
        Player player = null;
        try {
            (player = (Player) getTrackPlayer(n)).addPlayerListener(this);
        } catch (Exception ex) {
        }
        return player;
    }

    /**
     * Loop count -1 means endless in MMAPI. Realize and prefetch are done now so start has less to
     * do later; their failures leave the player unprepared but still returned.
     */
    private static void preparePlayer(final Player player, final boolean b) {
        player.setLoopCount(b ? -1 : 1);
        try {
            player.realize();
            player.prefetch();
        } catch (Exception ex) {
        }
    }

    // main string / message table fields
    private static final String[] stringTable = new String[293];
    /**
     * Absolute offset in the language file of each string's length short, or 0 for ids the file
     * does not have.
     */
    private static final int[] stringOffsets = new int[293];
    /**
     * Forward-only stream over the language file while strings load.
     */
    private static DataInputStream stringStream;
    /**
     * Byte position stringStream has reached.
     */
    private static int stringStreamPos = 0;
    /**
     * Mask of the current request; a string is wanted when its table-5 value shares a bit with it.
     */
    private static int stringMask = 0;
    /**
     * Next string to read; 293 ends the pass.
     */
    private static int stringIndex = -1;
    /**
     * Resource path of the language file, built from getLanguage by loadStringTable and reused by
     * openStringStream.
     */
    private static String languagePath;

    // Sine of 0..90 degrees in 16.16 fixed point
    public static final int[] sineTable = {0, 1144, 2287, 3430, 4572, 5712, 6850, 7987, 9121, 10252, 11380, 12505, 13626,
            14742, 15855, 16962, 18064, 19161, 20252, 21336, 22415, 23486, 24550, 25607, 26656, 27697, 28729, 29753,
            30767, 31772, 32768, 33754, 34729, 35693, 36647, 37590, 38521, 39441, 40348, 41243, 42126, 42995, 43852,
            44695, 45525, 46341, 47143, 47930, 48703, 49461, 50203, 50931, 51643, 52339, 53020, 53684, 54332, 54963,
            55578, 56175, 56756, 57319, 57865, 58393, 58903, 59396, 59870, 60326, 60764, 61183, 61584, 61966, 62328,
            62672, 62997, 63303, 63589, 63856, 64104, 64332, 64540, 64729, 64898, 65048, 65177, 65287, 65376, 65446,
            65496, 65526, 65536};
    private static int loadStep;
    /**
     * Shared scratch buffer for resource reads, record data, level chunks and image bytes; its
     * length bounds any single record, chunk or frame read into it.
     */
    public static final byte[] ioBuffer = new byte[3859];
    /**
     * Per image id, its region bytes and frame-index list from /outfits in the layout
     * loadFrameTable writes; null for ids the file lacks.
     */
    private static byte[][] imageData = new byte[107][];
    private static byte[][] paletteData;
    /**
     * Number of frames listed in /outfits, the length of images and wantedFrames.
     */
    private static int imageCount;
    /**
     * Decoded frames by global frame index; entries are dropped and decoded again as the load mask
     * changes.
     */
    private static Image[] images;
    /**
     * Raw font descriptors from /fnt; byte 0 selects platform, bitmap or mode-drawn text.
     */
    private static byte[][] fontData = new byte[6][];
    /**
     * Platform fonts built by loadFonts for descriptors of type 0.
     */
    private static Font[] fonts = new Font[6];
    /**
     * Last image id of the range wanted regardless of mask, set together with requestFirstImage.
     */
    private static int requestLastImage;
    private Command okCommand;
    private Command backCommand;
    /**
     * World view size in pixels, copied from LayoutBounds by computeLayout and used by the cache
     * and camera code.
     */
    private static int viewWidth;
    private static int viewHeight;
    private static String[] lines;
    private static String messageText;
    private Image[] splashImages;
    private int splashIndex;
    private static int keyCode;
    private static boolean keyReleased;
    private static boolean keyHandled;
    /**
     * Shared buffer for building display strings with setText and replacePlaceholder; every caller
     * must take toString before the next setText rewrites it.
     */
    public static StringBuffer textBuffer = new StringBuffer(100);
    /**
     * Top-left corner of the world view in map pixels, set by centerCamera.
     */
    public static int cameraX;
    public static int cameraY;
    /**
     * Map size in tiles from the level header, and the row stride of cellGrid and tileMap.
     */
    public static int mapWidth;
    public static int mapHeight;
    private static boolean[] dirtyTiles;
    /**
     * Actors currently registered in slots; trimActorSlots acts once it reaches 127.
     */
    public static int actorCount;
    public static int score;
    private static int[] charCodes;

    static {
        String[] keyLetters = {" 0", ".-'1", "ABC2\u00c4\u00c5\u00c1\u00c0\u00c2\u00c3\u00c6\u00c7",
                "DEF3\u00cb\u00c9\u00c8\u00ca", "GHI4\u00cf\u00cd\u00cc\u00ce", "JKL5",
                "MNO6\u00d6\u00d3\u00d2\u00d4\u00d5\u00d8\u00d1", "PQRS7\u00df", "TUV8\u00dc\u00da\u00d9\u00db",
                "WXYZ9"};
        String[] keyDigits = {"0", "1", "2", "3", "4", "5", "6", "7", "8", "9"};
        charCodes = new int[44];
    }

    /**
     * Returns null for strings the current mask dropped or that have not loaded yet.
     */
    public static final String getString(final int n) {
        return Main.stringTable[n];
    }

    /**
     * Strings from id 43 on form a second list addressed from 0, which the soft key labels and
     * table-driven list items use.
     */
    public static final String getAltString(final int n) {
        return Main.stringTable[43 + n];
    }

    /**
     * Builds languagePath and indexes the language file without keeping any text: three header
     * bytes, a 2-byte entry count, then per entry an id short, a length short and that many bytes.
     */
    public static final void loadStringTable() {
        Main.languagePath = new StringBuffer().append('/').append(getLanguage()).toString();
        try {
            final DataInputStream open = new DataInputStream(instance.getClass().getResourceAsStream(Main.languagePath));
            open.readUnsignedByte();
            open.readUnsignedByte();
            open.readUnsignedByte();
            final int unsignedShort = open.readUnsignedShort();
            // 3 header bytes plus the 2-byte count. Each entry then moves the position past its id
            // short, so stringOffsets[id] is the absolute offset of the length short. Example: the
            // first entry gets 7. A real offset is never 0, so 0 marks an id absent from the file.
            int n = 5;
            for (int i = 0; i < unsignedShort; ++i) {
                final int unsignedShort2 = open.readUnsignedShort();
                n += 2;
                Main.stringOffsets[unsignedShort2] = n;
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
     * openStringStream must give a stream at position 0 to match stringStreamPos = 0.
     */
    public static final int countMissingStrings(final int n) {
        // A string whose offset is 0 is never counted, since the file has nothing to read for it.
        int n2 = 0;
        for (int j = 0; j < 293; ++j) {
            if ((tableValue(5, j, 0) & n) != 0) {
                if (Main.stringTable[j] == null && Main.stringOffsets[j] != 0) {
                    ++n2;
                }
            } else {
                // Dropped strings free their memory, and getString returns null for them until a
                // later mask wants them again.
                Main.stringTable[j] = null;
            }
        }
        Main.stringStreamPos = 0;
        Main.stringMask = n;
        Main.stringIndex = -1;
        advanceStringIndex();
        return n2;
    }

    /**
     * Opens the language file only when no stream is open, so calls during one pass keep the
     * position.
     */
    public static final void openStringStream() {
        if (Main.stringStream == null) {
            Main.stringStream = new DataInputStream(instance.getClass().getResourceAsStream(Main.languagePath));
        }
    }

    /**
     * Reads strings until one is actually decoded or the pass ends, so each call does at most one
     * readUTF, while strings already held are skipped within the same call.
     */
    public static final boolean loadNextString() {
        boolean b = false;
        while (Main.stringIndex < 293 && !b) {
            b = readNextString();
        }
        if (Main.stringIndex == 293) {
            try {
                Main.stringStream.close();
            } catch (Exception ex) {
            }
            Main.stringStream = null;
            return true;
        }
        return false;
    }

    /**
     * The block after the length short is read with readUTF, so it must itself be a DataInput UTF
     * record, a 2-byte length followed by the encoded text. A read error still advances the index,
     * so that string is left out of this pass rather than tried again.
     */
    private static boolean readNextString() {
        boolean b = false;
        try {
            Main.stringStream.skipBytes(Main.stringOffsets[Main.stringIndex] - Main.stringStreamPos);
            final int unsignedShort = Main.stringStream.readUnsignedShort();
            if (Main.stringTable[Main.stringIndex] == null) {
                Main.stringTable[Main.stringIndex] = Main.stringStream.readUTF();
                ++Main.progress[1];
                b = true;
            } else {
                Main.stringStream.skipBytes(unsignedShort);
            }
            // Set from offset plus length, so skipped and decoded strings leave the stream at the
            // same place.
            Main.stringStreamPos = Main.stringOffsets[Main.stringIndex] + 2 + unsignedShort;
            advanceStringIndex();
        } catch (Exception ex) {
            advanceStringIndex();
        }
        return b;
    }

    /**
     * Skips ids the mask does not want and ids absent from the file, whose offset is 0.
     */
    private static void advanceStringIndex() {
        do {
            ++Main.stringIndex;
        } while (Main.stringIndex < 293 && ((tableValue(5, Main.stringIndex, 0) & Main.stringMask) == 0x0 || Main.stringOffsets[Main.stringIndex] == 0));
    }

    /**
     * Returns n minus n2 folded into -180..180. Example: angleDiff(350, 10) is 340, which becomes
     * -20. The fold is applied once, so the difference must lie within -540..540.
     */
    public static final int angleDiff(int n, int n2) {
        if ((n2 = n - n2) > 180) {
            n2 -= 360;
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
     * Returns n2 below the range and n3 above it; when n2 exceeds n3 the result is n2 for n below
     * n2 and n3 otherwise, which is how centerCamera behaves on maps smaller than the view.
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

    // readiness of the four loaders
    private static boolean stringsReady;
    private static boolean imagesReady;
    private static boolean tracksReady;
    private static boolean extrasReady;

    /**
     * Mask and image range of the active load request; refreshIfChanged starts a new request when
     * called with other values.
     */
    private static int requestMask;
    public static int requestFirstImage;
    /**
     * When the active request began, for the one-second minimum refreshIfChanged keeps.
     */
    private static long loadRequestTime;
    /**
     * Five-byte header per frame from /outfits; bytes 3 and 4 hold the group id getHeaderId reads.
     */
    private static byte[][] imageHeaders;
    /**
     * Palette count read from /outfits.
     */
    private static int paletteCount;

    /**
     * Open /images stream during a loading pass, closed by finishLoading.
     */
    private static DataInputStream resourceStream;
    /**
     * Mask of the current image pass, read by isImageWanted.
     */
    private static int imageMask;
    /**
     * Per frame index, 1 when the current request wants it; countMissing fills it.
     */
    private static byte[] wantedFrames;
    /**
     * Next frame index loadOneImage visits.
     */
    private static int loadIndex;
    /**
     * True while no frame of the current group has been read from the stream, so its block must be
     * skipped when the group ends.
     */
    private static boolean groupBlockPending;
    /**
     * Type byte of the block last read from /images.
     */
    private static int frameType;
    private static int frameWidth;
    private static int frameHeight;
    /**
     * Byte size of the block in ioBuffer, reused when another frame is built from the same block.
     */
    private static int frameSize;

    /**
     * True while ioBuffer holds the current group's block.
     */
    private static boolean groupBlockLoaded;

    /**
     * Actions released in the same frame they were pressed; releaseKeys clears them from
     * pressedKeys after the update has seen them.
     */
    private static long releasedActions;
    /**
     * Set by urgent redraw requests; render moves it into fullRedraw for one paint.
     */
    private static boolean fullRedrawRequested;
    /**
     * Set once per screen visit when the screen's task has been started.
     */
    private static boolean taskStarted;

    /**
     * True once the current screen has been rendered; update runs the enter action and task only
     * after that.
     */
    private static boolean drawn;
    private static boolean active = true;

    // ==================== circle trig ====================

    public static final int cosScaled(int degrees, int scale) {
        // cos(d) = sinScaled(d + 90).
        return sinScaled(degrees + 90, scale);
    }

    /**
     * Returns sin(degrees) times scale, with degrees reduced to 0..359 and folded onto the 0..90
     * table by quadrant. Example: sinScaled(30, 100) reads 32768 and 32768 * 100 >> 16 is 50;
     * sinScaled(-30, 100) reduces to 330 and gives -50.
     */
    public static final int sinScaled(int degrees, int scale) {
        degrees %= 360;
        long val = 0L;
        if (degrees < 0) degrees = 360 + degrees;
        switch (degrees / 90) {
            case 0: val = sineTable[degrees]; break;
            case 1: val = sineTable[180 - degrees]; break;
            case 2: val = -sineTable[degrees - 180]; break;
            case 3: val = -sineTable[360 - degrees]; break;
            default: break;
        }
        // The table is in 16.16 fixed point, so the shift by 16 leaves the result in the units of
        // scale; the long product keeps large scales from overflowing.
        return (int) (val * scale >> 16);
    }

    // ==================== random ====================

    private static final java.util.Random random = new java.util.Random();

    /**
     * Returns the remainder of the absolute random value, so max must be positive.
     */
    public static final int nextRandomBelow(int max) {
        return abs(random.nextInt()) % max;
    }

    // ==================== placeholders & text ====================

    public static final void replacePlaceholder(StringBuffer sb, int digit, String text) {
        // Replaces every "{d}" marker whose digit equals digit with text; digit must be 0..9.
        // Scanning resumes after the inserted text, so markers inside the text are not replaced
        // again. Example: "Turn {0}" with digit 0 and "3" becomes "Turn 3".
        for (int i = 0; i < sb.length() - 2; i++) {
            char c = sb.charAt(i);
            if (c == '{') {
                char d = sb.charAt(i + 1);
                char e = sb.charAt(i + 2);
                if (d >= '0' && d <= '9' && d == '0' + digit && e == '}') {
                    sb.delete(i, i + 3);
                    sb.insert(i, text);
                    // Moves to the last inserted character; the loop's increment then lands just
                    // past the inserted text.
                    i += text.length() - 1;
                }
            }
        }
    }

    /**
     * Returns field index of s split at delim, or null when there are fewer fields. Example:
     * splitField("a,b,c", 1, ',') gives "b"; a trailing delimiter adds no empty last field, and an
     * empty s gives null.
     */
    public static final String splitField(String s, int index, char delim) {
        int len = s.length();
        int start = 0;
        int i = 0;
        while (i < len) {
            int end = s.indexOf(delim, start);
            if (end == -1) end = len;
            if (index == 0) return s.substring(start, end);
            index--;
            start = end + 1;
            i = start;
        }
        return null;
    }

    // ==================== direction helpers ====================

    public static final int directionIndex(int dir) {
        // Maps a single direction bit to 0..3; combinations and 0 give -1.
        switch(dir) {
            case 1: return 0;
            case 2: return 1;
            case 4: return 2;
            case 8: return 3;
            default: return -1;
        }
    }

    /**
     * Direction bits are 1 up, 2 right, 4 down and 8 left. Combined bits add, so 3 gives dx 1 here
     * and dy -1 from dirDy.
     */
    public static final int dirDx(int dir) {
        return -((dir & 8) != 0 ? 1 : 0) + ((dir & 2) != 0 ? 1 : 0);
    }

    public static final int dirDy(int dir) {
        return -((dir & 1) != 0 ? 1 : 0) + ((dir & 4) != 0 ? 1 : 0);
    }

    /**
     * Only single bits have an opposite; anything else gives 0.
     */
    public static final int oppositeDirection(int dir) {
        switch(dir) {
            case 1: return 4;
            case 2: return 8;
            case 4: return 1;
            case 8: return 2;
            default: return 0;
        }
    }

    /**
     * Angles count counter-clockwise from right with up at 90, while screen y grows downward, so
     * canReachTarget uses 360 minus this value.
     */
    public static final int directionToAngle(int dir) {
        switch(dir) {
            case 1: return 90;
            case 2: return 0;
            case 4: return 270;
            case 8: return 180;
            default: return 0;
        }
    }

    // ==================== packed vector math ====================

    public static long packPoint(int x, int y) { return (long)x << 32 | (long)y & 4294967295L; }
    /**
     * Point at angle and radius with y negated, so a positive angle points up on a screen whose y
     * grows downward.
     */
    public static long packRotated(int angle, int radius) { return packPoint(cosScaled(angle, radius), -sinScaled(angle, radius)); }
    /**
     * pointY keeps the low 32 bits, which restores the sign packPoint masked off.
     */
    public static int pointX(long p) { return (int)(p >> 32); }
    public static int pointY(long p) { return (int)p; }

    /**
     * Adds x and y separately; each half wraps at 32 bits and never carries into the other.
     */
    public static long addPacked(long a, long b) {
        return (long)((int)(a >> 32) + (int)(b >> 32)) << 32 |
               (long)((int)a + (int)b) & 4294967295L;
    }

    public static long subtractPacked(long a, long b) {
        return (long)((int)(a >> 32) - (int)(b >> 32)) << 32 |
               (long)((int)a - (int)b) & 4294967295L;
    }

    /**
     * Returns 0..359 with positive y at 90. The octant comes from the signs and from which axis is
     * larger, and atanDeg gives the angle from the nearer axis using smaller over larger
     * magnitude, so its input never exceeds 1.0. Example: (3, 3) gives 90 - atanDeg(4096) = 90 -
     * 45 = 45. A zero vector gives 270.
     */
    public static final int angleOfPacked(long p) {
        int x = pointX(p);
        int y = pointY(p);
        if (x == 0) return y > 0 ? 90 : 270;
        if (y == 0) return x > 0 ? 0 : 180;
        int ax = abs(x);
        int ay = abs(y);
        if (x > 0) {
            if (y > 0)
                return ax > ay ? atanDeg(fixedDiv(ay, ax)) : 90 - atanDeg(fixedDiv(ax, ay));
            else
                return ax > ay ? 360 - atanDeg(fixedDiv(ay, ax)) : 270 + atanDeg(fixedDiv(ax, ay));
        } else {
            if (y > 0)
                return ax > ay ? 180 - atanDeg(fixedDiv(ay, ax)) : 90 + atanDeg(fixedDiv(ax, ay));
            else
                return ax > ay ? 180 + atanDeg(fixedDiv(ay, ax)) : 270 - atanDeg(fixedDiv(ax, ay));
        }
    }

    // ==================== loading machinery ====================

    public static final boolean refreshIfChanged(int mask, int first, int last, boolean canDefer, boolean forceGc) {
        // Drives incremental loading for one request: a call with new values resets the counters
        // and drops what is not wanted, later calls with the same values load step by step.
        // Loaders loop on it until it returns true. Example: loadPrimaryResources spins with
        // canDefer set, so each call loads for up to 200 ms, and once everything is ready it still
        // returns false until one second has passed since the request.
        long now = System.currentTimeMillis();
        if (mask == requestMask && first == requestFirstImage && last == requestLastImage) {
            if (stringsReady && imagesReady && tracksReady && extrasReady) {
                if (canDefer && now - loadRequestTime < 1000L) return false;
                return true;
            } else {
                // Without canDefer the loop stops after one loadStep; with it, steps continue for
                // up to 200 ms or until loadStep reports nothing left.
                while (loadStep() && canDefer && System.currentTimeMillis() - now < 200L) { }
                return false;
            }
        } else {
            requestMask = mask; requestFirstImage = first; requestLastImage = last;
            loadRequestTime = now;
            // progress[0] holds the total still missing. progress[1] counts frames decoded
            // since then, since readFrame increments it.
            progress[0] = countAllMissing();
            progress[1] = 0;
            // releaseResources asks for this with mask 0, so everything chosen by mask is dropped
            // before collection.
            if (forceGc) System.gc();
            return false;
        }
    }

    /**
     * Reads at most ioBuffer.length bytes. A missing resource or failed read gives 0, and an
     * empty one gives -1.
     */
    public static final int readResourceLength(String name) {
        int n = 0;
        try {
            DataInputStream dis = new DataInputStream(instance.getClass().getResourceAsStream(name));
            // The bytes stay in ioBuffer, where loadFonts and loadTables parse them; both ignore
            // the returned count.
            n = dis.read(ioBuffer);
            dis.close();
        } catch (Exception e) { }
        return n;
    }

    /**
     * Chunks are length-prefixed by an unsigned short and end at a length of 0. Returns the target
     * chunk's size, or 0 if it is absent. A chunk must fit in ioBuffer.
     */
    public static final int readResourceChunk(String name, int targetChunk, boolean flush) {
        int size = 0;
        try {
            DataInputStream dis = new DataInputStream(instance.getClass().getResourceAsStream(name));
            // Three header bytes are skipped only when flush is set; advanceStep reads /levels
            // without the skip.
            if (flush) dis.skipBytes(3);
            size = dis.readUnsignedShort();
            int chunk = 0;
            while (size > 0) {
                if (chunk == targetChunk) {
                    dis.readFully(ioBuffer, 0, size);
                    break;
                }
                // Chunks before the target are passed over by their own lengths.
                dis.skipBytes(size);
                size = dis.readUnsignedShort();
                chunk++;
            }
            dis.close();
        } catch (Exception e) { }
        return size;
    }

    /**
     * readFully blocks until len bytes arrive or throws at the end of the stream, and len is
     * returned so callers can advance an offset.
     */
    public static final int readInto(DataInputStream dis, byte[] buf, int offset, int len) throws Exception {
        dis.readFully(buf, offset, len); return len;
    }

    /**
     * Recounts each loader for the active request and marks it ready when nothing is missing. Each
     * count also drops what the request no longer wants and rewinds that loader's pass.
     */
    private static int countAllMissing() {
        int missingImages = countMissing(requestMask);
        imagesReady = missingImages == 0;
        int missingTracks = countMissingTracks(requestMask);
        tracksReady = missingTracks == 0;
        int missingDefault = countMissingExtras();
        extrasReady = missingDefault == 0;
        int missingStrings = countMissingStrings(requestMask);
        stringsReady = missingStrings == 0;
        return missingImages + missingTracks + missingDefault + missingStrings;
    }

    /**
     * One unit of work per call, in a fixed priority: images, tracks, strings, then extrasReady.
     * Returns false only when everything is ready.
     */
    private static boolean loadStep() {
        // Images come first, one frame per call; the other loaders get no work until the images
        // are done.
        if (!imagesReady) {
            imagesReady = finishLoading();
            return true;
        }
        if (!tracksReady) {
            openTrackStream();
            tracksReady = loadNextTrack();
            return true;
        }
        if (!stringsReady) {
            openStringStream();
            stringsReady = loadNextString();
            return true;
        }
        if (!extrasReady) {
            extrasReady = isDemo();
            return true;
        }
        return false;
    }

    // ==================== palette / image drawing ====================

    public static final void drawFrame(Graphics g, int id, int x, int y) {
        // Draws an image id with animIdx 0, which picks its first frame or first animation entry.
        drawFrameAt(g, id, x, y, 0);
    }

    /**
     * animIdx is passed to drawPacked as its flag and divided by the frame interval to pick a
     * frame.
     */
    public static final void drawFrameAt(Graphics g, int id, int x, int y, int animIdx) {
        drawPacked(g, id, imageData[id], x, y, animIdx);
    }

    public static final boolean hasImage(int id) { return imageData[id] != null; }

    /**
     * Byte 6 of the region is the frame width; 0 means whole frames as wide as the first decoded
     * image.
     */
    public static final int getFrameWidth(int id) {
        int w = imageData[id][6] & 255;
        return w == 0 ? getImage(id, 0).getWidth() : w;
    }

    public static final int getFrameHeight(int id) {
        int h = imageData[id][7] & 255;
        return h == 0 ? getImage(id, 0).getHeight() : h;
    }

    /**
     * Maps a frame of an image id to its decoded Image through the id's frame-index list; null
     * when that frame is not loaded.
     */
    public static final Image getImage(int id, int subFrame) {
        int idx = getFrameIndex(id, subFrame);
        return images[idx];
    }

    public static final void loadOutfits() { loadFrameTable("/outfits"); }

    /**
     * Marks every frame used by a visible image, drops the others, and counts marked frames not
     * yet loaded. It yields after each second of collecting to keep the device responsive.
     * Resetting loadIndex and groupBlockPending restarts the sequential scan in finishLoading.
     */
    public static final int countMissing(int mask) {
        imageMask = mask;
        int missing = 0;
        for (int i = 0; i < imageCount; i++) wantedFrames[i] = 0;
        for (int i = 0; i < 107; i++) {
            if (isImageWanted(i)) {
                int count = getFrameSizeOf(i);
                for (int j = 0; j < count; j++)
                    wantedFrames[getFrameIndex(i, j)] = 1;
            }
        }
        long now = System.currentTimeMillis();
        for (int i = 0; i < imageCount; i++) {
            if (wantedFrames[i] == 0) {
                images[i] = null;
                // A collection after each dropped frame frees its memory before new frames are
                // decoded.
                System.gc();
                if (System.currentTimeMillis() - now > 1000L) {
                    Thread.yield();
                    try { Thread.sleep(1); } catch (Throwable t) { }
                    now = System.currentTimeMillis();
                }
            } else {
                if (images[i] == null) missing++;
            }
        }
        loadIndex = 0;
        groupBlockPending = true;
        return missing;
    }

    /**
     * Runs loadOneImage until one frame is decoded or every index has been visited, so each call
     * decodes at most one frame. After the last index the stream is closed and buildSizes records
     * frame counts.
     */
    public static final boolean finishLoading() {
        boolean more = false;
        while (loadIndex < imageCount && !more) more = loadOneImage();
        if (loadIndex == imageCount) {
            try { resourceStream.close(); } catch (Exception e) { }
            resourceStream = null;
            // Frame counts for wanted images go into byte 8 of their region data, which drawPacked
            // uses to pick frames.
            buildSizes();
            return true;
        }
        return false;
    }

    /**
     * The /images stream is read strictly in index order. Consecutive indexes with the same header
     * id share one stored block. If no frame of a finished group was decoded (groupBlockPending still set),
     * its bytes are skipped so the stream stays aligned. loadIndex advances even when a read
     * throws.
     */
    private static boolean loadOneImage() {
        boolean loaded = false;
        try {
            if (resourceStream == null) {
                resourceStream = new DataInputStream(instance.getClass().getResourceAsStream("/images"));
                // Five header bytes precede the first block.
                resourceStream.skipBytes(5);
            }
            int headerId = getHeaderId(loadIndex);
            // A new group starts here; the finished group's block is skipped if nothing read it.
            if (loadIndex != 0 && headerId != getHeaderId(loadIndex - 1)) {
                groupBlockLoaded = false;
                if (groupBlockPending) {
                    // The stream sits at the start of the unread block of the finished group, so
                    // its size is read and that many bytes skipped to reach the new group.
                    int skipSize = readFrameHeaderSize();
                    resourceStream.skipBytes(skipSize);
                }
                groupBlockPending = true;
            }
            // Computed before any read, while groupBlockLoaded still describes this group.
            boolean reuse = canReuseImage(headerId, loadIndex);
            if (wantedFrames[loadIndex] == 1 && images[loadIndex] == null) {
                groupBlockPending = false;
                // With reuse the bytes already in ioBuffer are decoded again, giving a separate
                // Image from the same block.
                images[loadIndex] = readFrame(reuse);
                loaded = true;
            }
        } catch (Exception e) { }
        loadIndex++;
        return loaded;
    }

    /**
     * An image is wanted when its column-6 flags meet imageMask or its index lies inclusively
     * within requestFirstImage..requestLastImage. It also needs frame data.
     */
    private static boolean isImageWanted(int i) {
        return (tableValue(6, i, 0) & imageMask) != 0 || (requestFirstImage <= i && i <= requestLastImage) ? hasImage(i) : false;
    }

    /**
     * Reuse is allowed only while the group's bytes are still in ioBuffer (groupBlockLoaded) and an
     * earlier index of the same group is loaded. The recursion walks back within the group only.
     */
    private static boolean canReuseImage(int headerId, int index) {
        return groupBlockLoaded && index > 0 && headerId == getHeaderId(index - 1) ?
            (images[index - 1] != null ? true : canReuseImage(headerId, index - 1)) : false;
    }

    /**
     * Stores each wanted image's frame count in byte 8 of its data, from its animation entries or
     * from the sheet size of its first frame.
     */
    private static void buildSizes() {
        for (int i = 0; i < 107; i++) {
            if (isImageWanted(i)) {
                int count = getFrameSizeOf(i);
                if (count > 0) {
                    Image img = images[getFrameIndex(i, 0)];
                    imageData[i][8] = (byte)countPacked(imageData[i], img, count);
                }
            }
        }
    }

    /**
     * Reads /outfits: three header bytes, a frame count, then per image id a region block and a
     * frame-index list, then palettes and frame headers. Each imageData entry is stored as a
     * 2-byte region length, the region bytes, a 2-byte entry count and the 2-byte global frame
     * indexes.
     */
    private static final void loadFrameTable(String res) {
        try {
            DataInputStream dis =
                new DataInputStream(instance.getClass().getResourceAsStream(res));
            dis.readUnsignedByte();
            dis.readUnsignedByte();
            dis.readUnsignedByte();
            int numFrames = dis.readUnsignedShort();
            for (int i = 0; i < numFrames; i++) {
                int id = dis.readUnsignedShort();
                byte[] region = new byte[dis.readUnsignedShort()];
                readInto(dis, region, 0, region.length);
                // The stored count is in shorts, so the byte array is twice its value.
                byte[] offsets = new byte[dis.readUnsignedShort() << 1];
                readInto(dis, offsets, 0, offsets.length);
                imageData[id] = new byte[4 + region.length + offsets.length];
                imageData[id][0] = (byte)(region.length >> 8);
                imageData[id][1] = (byte)region.length;
                System.arraycopy(region, 0, imageData[id], 2, region.length);
                // offsets.length >> 9 and >> 1 are the high and low bytes of offsets.length / 2,
                // the entry count.
                imageData[id][2 + region.length] = (byte)(offsets.length >> 9);
                imageData[id][3 + region.length] = (byte)(offsets.length >> 1);
                System.arraycopy(offsets, 0, imageData[id], 4 + region.length, offsets.length);
            }
            readPalettes(dis);
            readImageHeaders(dis);
            dis.close();
        } catch (Exception ex) { }
    }

    private static final void readPalettes(DataInputStream dis) throws Exception {
        paletteCount = dis.readUnsignedShort();
        paletteData = new byte[paletteCount][];
        for (int i = 0; i < paletteCount; i++) {
            byte[] rgb = new byte[dis.readUnsignedShort() * 3];
            readInto(dis, rgb, 0, rgb.length);
            paletteData[i] = rgb;
        }
    }

    /**
     * Also sizes wantedFrames and images, so countMissing and loadOneImage depend on this having
     * run.
     */
    private static final void readImageHeaders(DataInputStream dis) throws Exception {
        imageCount = dis.readUnsignedShort();
        imageHeaders = new byte[imageCount][];
        wantedFrames = new byte[imageCount];
        images = new Image[imageCount];
        for (int i = 0; i < imageCount; i++) {
            byte[] hdr = new byte[5];
            readInto(dis, hdr, 0, 5);
            imageHeaders[i] = hdr;
        }
    }

    /**
     * Group id from header bytes 3 and 4; consecutive frames with the same id share one stored
     * block.
     */
    private static int getHeaderId(int idx) { return (imageHeaders[idx][3] & 255) << 8 | imageHeaders[idx][4] & 255; }
    /**
     * Entry count stored after the region bytes; off is the region length, so the count sits at
     * off + 2.
     */
    private static int getFrameSizeOf(int i) { int off = (imageData[i][0] & 255) << 8 | imageData[i][1] & 255; return (imageData[i][off + 2] & 255) << 8 | imageData[i][off + 3] & 255; }
    /**
     * j-th global frame index from the list that follows the count.
     */
    private static int getFrameIndex(int i, int j) { int off = (imageData[i][0] & 255) << 8 | imageData[i][1] & 255; return (imageData[i][off + 4 + (j << 1)] & 255) << 8 | imageData[i][off + 5 + (j << 1)] & 255; }

    /**
     * Reads a block's type byte and returns the size of the bytes after it: width times height for
     * type 2, otherwise the next short.
     */
    private static int readFrameHeaderSize() throws Exception {
        frameType = resourceStream.readUnsignedByte();
        if (frameType == 2) {
            frameWidth = resourceStream.readUnsignedShort();
            frameHeight = resourceStream.readUnsignedShort();
            return frameWidth * frameHeight;
        }
        return resourceStream.readUnsignedShort();
    }

    /**
     * With skip set nothing is read and the current frameSize and ioBuffer are used again.
     */
    private static Image readFrame(boolean skip) throws Exception {
        if (!skip) frameType = resourceStream.readUnsignedByte();
        Image result = readFrameBytes(skip);
        progress[1]++;
        return result;
    }

    /**
     * The block must fit in ioBuffer, which bounds the largest frame the file can hold.
     */
    private static final Image readFrameBytes(boolean skip) throws Exception {
        if (!skip) {
            frameSize = resourceStream.readUnsignedShort();
            readInto(resourceStream, ioBuffer, 0, frameSize);
            groupBlockLoaded = true;
        }
        return createImageFromBytes(ioBuffer, frameSize);
    }

    /**
     * Region layout: bytes 0-1 length, 2 anchor, 3 frame interval, 4-5 x and y offsets, 6-7 frame
     * width and height, 8 frame count, then from byte 9 four-byte entries of frame, mode and x and
     * y offsets. A length of 7 means no entries and the picked frame is used directly; otherwise
     * the entry at that index supplies the real frame, mode and extra offset.
     */
    private static final void drawPacked(Graphics g, int id, byte[] data, int x, int y, int flag) {
        int ox = x + data[4];
        int oy = y + data[5];
        int region = data[6] & 255;
        int offSize = data[7] & 255;
        byte saved = data[2];
        int count = data[8] & 255;
        // A count of 0 draws nothing.
        if (count == 0) return;

        int interval2 = data[3] & 128;
        int frame = 0;
        // Bit 7 of the interval byte multiplies the low 7 bits by 10. Example: 0x85 gives 50, so
        // animIdx 120 picks frame 2 modulo the count; an interval of 1 lets animIdx pick the frame
        // directly.
        int interval = interval2 != 0 ? (data[3] & 127) * 10 : data[3] & 127;
        if (interval > 0) {
            frame = flag / interval % count;
        }
        int drawMode = 0;
        int totalFrames = (data[0] & 255) << 8 | data[1] & 255;
        if (totalFrames != 7) {
            int b = 9 + (frame << 2);
            // Clears bits 4 to 7 of the entry's mode byte; bit 0 swaps frame width and height
            // below.
            drawMode = data[1 + b] & ~240;
            ox += data[2 + b];
            oy += data[3 + b];
            frame = data[0 + b];
        }

        // A frame width of 0 means whole images: the frame is drawn with the stored anchor, but
        // only in mode 0.
        if (region == 0) {
            Image img = getImage(id, frame);
            if (drawMode == 0) g.drawImage(img, ox, oy, saved);
            return;
        }
        byte flipFlags = saved;
        // A sheet cell has no anchor of its own, so right, centre, bottom and vertical centre
        // placement are applied by hand before drawTiledFrame.
        if ((flipFlags & 8) > 0) {
            ox -= region;
        } else if ((flipFlags & 1) > 0) {
            ox -= region >> 1;
        }
        if ((flipFlags & 32) > 0) {
            oy -= offSize;
        } else if ((flipFlags & 2) > 0) {
            oy -= offSize >> 1;
        }
        int w = region;
        if ((drawMode & 1) == 1) { region = offSize; offSize = w; }
        int tileSize = offSize;
        int width = region;
        Image frameImg;
        // Cells are cut from the image of frame 0 of this id.
        if ((frameImg = getImage(id, 0)) == null) return;

        drawTiledFrame(g, ox, oy, width, tileSize, frameImg, frame);
    }

    /**
     * Returns the number of animation entries, (length - 7) / 4, or for a plain sheet its cell
     * count; example: a 48 by 24 image with 12 by 12 cells gives 4 * 2 = 8. With frame width 0 the
     * listed frame count is kept.
     */
    private static final int countPacked(byte[] data, Image img, int fallback) {
        int frames = (data[0] & 255) << 8 | data[1] & 255;
        if (frames != 7) return frames - 7 >> 2;
        int frameW = data[6] & 255;
        int frameH = data[7] & 255;
        return frameW == 0 ? fallback : img.getWidth() / frameW * (img.getHeight() / frameH);
    }

    // ==================== fonts ====================

    public static final void loadFonts() {
        // Parses /fnt from ioBuffer: a count at byte 3, then per font a 2-byte length and its
        // descriptor. Platform descriptors build a Font from masks of byte 1 that match the MIDP
        // values: face 0, 32 or 64, style bits 1, 2 and 4, size 0, 8 or 16.
        readResourceLength("/fnt");
        int i = 3;
        byte nFonts = ioBuffer[i++];
        for (int f = 0; f < nFonts; f++) {
            int len = (ioBuffer[i++] & 255) << 8 | ioBuffer[i++] & 255;
            fontData[f] = new byte[len];
            System.arraycopy(ioBuffer, i, fontData[f], 0, len);
            i += len;
        }
        // Six descriptors are read here, so /fnt must hold at least six fonts.
        for (int f = 0; f < 6; f++)
            if (fontData[f][0] == 0) {
                byte attrs = fontData[f][1];
                fonts[f] = Font.getFont(attrs & 96, attrs & 7, attrs & 24);
            }
    }

    /**
     * Returns a descriptor byte sign-extended.
     */
    public static final int getFontByte(int idx, int j) { return fontData[idx][j]; }

    /**
     * Font.getFont(0, 0, 0) is the system face, plain style and medium size.
     */
    public static final Font defaultFont() { return Font.getFont(0, 0, 0); }

    /**
     * The fifth argument reaches drawText as its anchor.
     */
    public static final int drawString(int size, String s, int x, int y, int maxW) {
        return drawStringAt(size, graphics, s, x, y, maxW);
    }

    /**
     * Dispatches on descriptor byte 0: 0 draws with a platform Font, 1 with bitmap glyphs,
     * anything else through drawByMode, which receives the font index itself as its mode. Returns
     * the width drawn.
     */
    public static final int drawText(int font, Graphics g, Object text, int start, int len, int x, int y, int anchor) {
        byte dataType = fontData[font][0];
        if (dataType == 0) return drawPlatformText(font, g, text, start, len, x, y, anchor);
        if (dataType == 1) return drawStyledText(font, g, text, start, len, x, y, anchor);
        return instance.drawByMode(font, g, text, start, len, x, y, anchor);
    }

    public static final int drawStringAt(int font, Graphics g, String s, int x, int y, int maxW) {
        return drawText(font, g, s, 0, s.length(), x, y, maxW);
    }

    /**
     * Width of one character for layout; for type-2 fonts mode 0 defers to the font named in byte
     * 2 and mode 1 returns the fixed width in byte 5.
     */
    public static final int charWidth(int font, char c) {
        byte type = fontData[font][0];
        if (type == 0) return platformCharWidth(font, c);
        if (type == 1) return advanceOf(fontData[font], c);
        switch(fontData[font][1]) {
            case 0: return charWidth(fontData[font][2], c);
            case 1: return fontData[font][5];
            default: return getReservedValue(font);
        }
    }

	public static int                       state;

	/**
	 * Digits typed since '*', packed as hex nibbles; -1 before any entry and after '#'.
	 */
	private static int                      keyBuffer                             = -1;

	/**
	 * Bit n set while game action n is pressed and not yet released.
	 */
	private static long 					pressedKeys;
	/**
	 * Held key codes: bit n of heldKeysPos for code n, bit n of heldKeysNeg for code -n.
	 */
	private static long 					heldKeysPos;
	private static long 					heldKeysNeg;
	/**
	 * Held codes released in the frame they were pressed; releaseKeys clears them after the
	 * update.
	 */
	private static long 					releasedKeysPos;
	private static long 					releasedKeysNeg;
	/**
	 * frameNo at the last press, which releaseKey compares with the current frame.
	 */
	private static int 						pressFrame;
	/**
	 * Tables from /db, each a flat int array of records; tableValue reads them.
	 */
	public static int[][]					dbTables;
	/**
	 * Fields per record for each table.
	 */
	public static  int[] 					tableFieldCounts;
	/**
	 * Tangents for atanDeg, built on first use.
	 */
	private static int[] 					tanTable;
	private Command leftCommand;
	private Command 						resumeCommand;

	private static int                      savedClipX;
	private static int                      savedClipY;
	private static int                      savedClipWidth;
	private static int                      savedClipHeight;
	/**
	 * Frames counted by runLoop; drawRadius also uses it to blink.
	 */
	public static int                       frameNo;
	private static boolean                  visible;

	private static boolean                  loaded;

	/**
	 * When set, updateEnemyTurn waits 800 game ticks after the last move before the next unit
	 * acts.
	 */
	public static boolean                  enemyActed;

	/**
	 * Five rows of marker id and state for the stage's open objectives; state 0 is open, 1 done
	 * and 2 lost.
	 */
	private static byte[][]                 objectiveStates;
	/**
	 * Stage the objectives belong to, or -1 after clearObjectives.
	 */
	public static int                       stageIndex;
	/**
	 * Leading rows of objectiveStates that must be done to clear the stage.
	 */
	public static int                       requiredObjectiveCount;

	private static boolean                  locked;

	private static byte[]                   byteData;

	/**
	 * Game clock reading when the last enemy acted.
	 */
	private static long                     lastEnemyMoveTime;

	public static int                       rank;
	public static int                       flags;

	/**
	 * Extra gap after a character: 0 for platform fonts, the spacing rule for bitmap fonts, and
	 * for type 2 the aliased font's gap in mode 0 or 0 otherwise.
	 */
	public static final int glyphAdvance(int id, char c) {
		byte fontType;

		if ((fontType = fontData[id][0]) == 0) {
			return 0;
		}

		if (fontType == 1) {
			return spacingOf(fontData[id], c);
		}

		byte[] data = fontData[id];
		switch (data[1]) {
		case 0:
			return glyphAdvance(data[2], c);
		default:
			return 0;
		}
	}

	/**
	 * Bitmap fonts report a glyph only where the character has an accent entry, as accentIndex
	 * reads it; platform fonts report none.
	 */
	public static final boolean hasGlyph(int id, char c) {
		byte fontType;

		if ((fontType = fontData[id][0]) == 0) {
			return false;
		}

		if (fontType == 1) {
			if (accentIndex(id, c) != -1) {
				return true;
			}

			return false;
		}

		byte[] data = fontData[id];
		switch (data[1]) {
		case 0:
			return hasGlyph(data[2], c);
		default:
			return false;
		}
	}

	/**
	 * Accepts a String or a char array; anything else fails the cast.
	 */
	public static final int stringWidth(int id, Object str) {
		if (str instanceof String) {
			return measureText(id, str, 0, ((String) str).length());
		} else {
			return measureText(id, str, 0, ((char[]) str).length);
		}
	}

	/**
	 * Platform fonts add byte 5 of spacing between characters, so len characters get len - 1 gaps.
	 * Example: three characters 5 pixels wide with spacing 1 measure 17.
	 */
	public static final int measureText(int id, Object str, int start, int len) {
		int width;

		byte fontType;

		if ((fontType = fontData[id][0]) == 0) {
			if (len == 0) {
				return 0;
			}

			byte spacing = fontData[id][5];

			if (str instanceof String) {
				width = fonts[id].substringWidth((String) str, start, len);
			} else {
				width = fonts[id].charsWidth((char[]) str, start, len);
			}

			return width + spacing * (len - 1);
		}

		if (fontType == 1) {
			return measureSpaced(id, str, start, len);
		}

		byte[] data = fontData[id];
		switch (data[1]) {
		case 0:
			return measureText(data[2], str, start, len);
		case 1:
			return spacedWidth(id, len);
		default:
			return getReservedFlag(id);
		}
	}

	/**
	 * Baseline offset from the top of a line: for bitmap fonts the glyph height plus the top pad
	 * plus byte 5, for type 2 mode 0 the aliased font's, otherwise byte 4.
	 */
	public static final int getBaseline(int id) {
		byte fontType;

		if ((fontType = fontData[id][0]) == 0) {
			// Shifted by the same data[6] offset that drawPlatformText adds to y.
			return fonts[id].getBaselinePosition() + fontData[id][6];
		}

		if (fontType == 1) {
			return ascentHeight(id);
		}

		byte[] data = fontData[id];
		switch (data[1]) {
		case 0:
			return getBaseline(data[2]);
		default:
			return data[4];
		}
	}

	/**
	 * Line height: the platform font's height, the bitmap glyph height with pads, the aliased
	 * font's in mode 0, or byte 3.
	 */
	public static final int fontHeight(int id) {
		byte fontType;

		if ((fontType = fontData[id][0]) == 0) {
			return fonts[id].getHeight();
		}

		if (fontType == 1) {
			return lineHeight(id);
		}

		byte[] data = fontData[id];
		switch (data[1]) {
		case 0:
			return fontHeight(data[2]);
		default:
			return data[3];
		}
	}

	/**
	 * Sets the colour from bytes 2 to 4 and the font, then draws. With nonzero spacing each
	 * character is drawn on its own and the advance adds the spacing; without it the platform
	 * draws the whole run in one call.
	 */
	private static final int drawPlatformText(int id, Graphics g, Object str, int start, int len, int x, int y, int anchor) {
		if (len == 0) {
			return 0;
		}

		byte[] data = fontData[id];
		g.setColor((data[2] & 0xFF) << 16 | (data[3] & 0xFF) << 8 | data[4] & 0xFF);
		Font f = fonts[id];
		g.setFont(f);

		// vertical centring is done by hand: drawn from the top, raised by half the height
		if ((anchor & Graphics.VCENTER) != 0) {
			anchor = (anchor ^ Graphics.VCENTER) | Graphics.TOP;
			y -= fontHeight(id) >> 1;
		}

		// Byte 6 shifts the text vertically, the same offset getBaseline adds.
		int drawY = y + data[6];
		boolean isString = str instanceof String;
		byte charSpacing;
		if ((charSpacing = data[5]) != 0) {
			int initialX = x;

			for (int i = start; len > 0; ++i, --len) {
				char c;
				if (isString) {
					c = ((String) str).charAt(i);
				} else {
					c = ((char[]) str)[i];
				}

				g.drawChar(c, x, drawY, anchor);

				x += f.charWidth(c) + charSpacing;
			}

			// Leaves out the gap after the last character. Example: two characters 4 pixels wide
			// with spacing 2 move x by 12 and report 10.
			return x - initialX - charSpacing;
		}

		if (isString) {
			g.drawSubstring((String) str, start, len, x, drawY, anchor);

			return f.substringWidth((String) str, start, len);
		}

		g.drawChars((char[]) str, start, len, x, drawY, anchor);

		return f.charsWidth((char[]) str, start, len);
	}

	private static final int platformCharWidth(int id, char c) {
		return fonts[id].charWidth(c);
	}

	/**
	 * Draws bitmap glyphs from the frame set in byte 7, each after the previous character's
	 * advance plus its spacing. Anchors are applied by hand from the measured width and line
	 * height. Characters outside 33..255 have no glyph and only move the pen; glyph index -2 fills
	 * a block instead, and when byte 8 is set an accent from the set in byte 9 is drawn over the
	 * glyph.
	 */
	private static final int drawStyledText(int id, Graphics g, Object str, int start, int len, int x, int y,
			int anchor) {
		if (len == 0) {
			return 0;
		}

		byte[] data = fontData[id];
		boolean isString = str instanceof String;
		int drawY = y + data[3];
		byte glyphSet = data[7];
		byte accentSet = data[9];
		int hasAccent = data[8] != 0 ? 1 : 0;
		int height = lineHeight(id);
		int glyphWidth = getFrameWidth(glyphSet);
		byte accentOffset = data[6];
		if ((anchor & 8) > 0) {
			x -= measureSpaced(id, str, start, len);
		} else if ((anchor & 1) > 0) {
			x -= measureSpaced(id, str, start, len) >> 1;
		}
		if ((anchor & 32) > 0) {
			drawY -= height;
		} else if ((anchor & 2) > 0) {
			drawY -= height >> 1;
		} else if ((anchor & 64) > 0) {
			drawY -= height - data[4];
		}

		int origX = x;

		int prevSpacing = 0;

		for (int i = start; i < start + len; ++i) {
			int drawX;
			// The spacing of the previous character is added before this one, so no gap follows
			// the last character.
			drawX = x + prevSpacing;

			char c;
			if (isString) {
				c = ((String) str).charAt(i);
			} else {
				c = ((char[]) str)[i];
			}
			int glyph = glyphIndex(id, c);
			prevSpacing = spacingOf(data, c);
			if (glyph == -2) {
				// missing glyph marker
				g.setColor(16711680);
				g.fillRect(drawX, drawY, glyphWidth, height);
			} else if (glyph != -1) {
				drawFrameAt(g, glyphSet, drawX, drawY, glyph);
				if (hasAccent != 0) {
					int accent;
					if ((accent = accentIndex(id, c)) != -1) {
						drawFrameAt(g, accentSet, drawX, drawY + accentOffset, accent);
					}
				}
			}
			x = drawX + advanceOf(data, c);
			// A trailing glyphless character, such as a final space, keeps its spacing in the
			// returned width.
			if (glyph == -1 && i == start + len - 1) {
				x += prevSpacing;
			}
		}

		if (len == 0) {
			return 0;
		}

		return x - origX;
	}

	/**
	 * The glyph table starts at byte 11 and covers characters 33 to 255, 223 entries, so the
	 * accent table follows at 234 and the advance table at 457.
	 */
	private static final int glyphIndex(int id, char c) {
		if (c >= '!' && c <= 255) {
			return fontData[id][11 + c - '!'];
		}
		return -1;
	}

	private static final int accentIndex(int id, char c) {
		if (c >= '!' && c <= 255) {
			return fontData[id][234 + c - '!'];
		}
		return -1;
	}

	/**
	 * With spacingOf, a printable character occupies byte 1 pixels, or its advance-table value
	 * when byte 10 is set: frame width plus (table value - byte 1), then (byte 1 - frame width) of
	 * spacing. Other characters advance 0 and space by byte 2, or by the frame width when byte 2
	 * is negative.
	 */
	private static final int advanceOf(byte[] data, char c) {
		if (c >= '!' && c <= 255) {
			if (data[10] != 0) {
				return data[457 + c - '!'] - data[1] + getFrameWidth(data[7]);
			}
			return getFrameWidth(data[7]);
		}
		return 0;
	}

	private static final int spacingOf(byte[] data, char c) {
		if (c >= '!' && c <= 255) {
			return data[1] - getFrameWidth(data[7]);
		}
		if (data[2] < 0) {
			return getFrameWidth(data[7]);
		}
		return data[2];
	}

	/**
	 * Measures from the last character back, skipping '|' and three-character "{x}" tags; spacing
	 * is added for every character except the last.
	 */
	private static final int measureSpaced(int id, Object str, int start, int len) {
		byte[] data = fontData[id];
		if (len == 0) {
			return 0;
		}
		int width = 0;
		int i = len - 1;
		String s = null;
		char[] chars = null;
		char c;
		if (str instanceof String) {
			s = (String) str;
		} else {
			chars = (char[]) str;
		}
		for (; i >= 0; --i) {
			if ((c = s != null ? s.charAt(start + i) : chars[start + i]) == '|') {
				continue;
			} else if (c == '}') {
				// The loop's decrement then steps over the '{', so the whole tag adds no width.
				i -= 2;
				continue;
			}

			width += advanceOf(data, c);

			if (i < len - 1) {
				width += spacingOf(data, c);
			}
		}

		return width;
	}

	/**
	 * Glyph height plus the top pad in byte 3 and the bottom pad in byte 4.
	 */
	private static final int lineHeight(int id) {
		byte[] data = fontData[id];
		return getFrameHeight(data[7]) + data[3] + data[4];
	}

	private static final int ascentHeight(int id) {
		byte[] data = fontData[id];
		return getFrameHeight(data[7]) + data[3] + fontData[id][5];
	}

	/**
	 * Fixed-width text: byte 5 for the first character and byte 6 for each further one. Example: 4
	 * characters with 6 and 7 in those bytes measure 6 + 3 * 7 = 27.
	 */
	private static final int spacedWidth(int id, int len) {
		byte[] data = fontData[id];
		if (len == 0) {
			return 0;
		}
		return (len - 1) * data[6] + data[5];
	}
	
	/**
	 * Modes 0 and 1 draw boxed text; other modes draw nothing and report width 0.
	 */
	public final int drawByMode(int mode, Graphics g, Object str, int start, int len, int x, int y, int anchor) {
		switch (mode) {
		case 0:
			return drawColoredText(g, str, start, len, x, y, anchor);
		case 1:
			return drawHighlightedText(g, str, start, len, x, y, anchor);
		}

		return 0;
	}

	public static int getReservedValue(int id) {
		return 0;
	}

	public static int getReservedFlag(int id) {
		return 0;
	}
	
	/**
	 * Turns the first pressed direction action into a direction bit: Canvas UP (1), DOWN (6), LEFT
	 * (2) and RIGHT (5) give 1, 4, 8 and 2, checked in that order.
	 */
	public static final int getKeyMask() {
		if (isKeyPressed(1)) {
			return 1;
		}

		if (isKeyPressed(6)) {
			return 4;
		}

		if (isKeyPressed(2)) {
			return 8;
		}

		if (isKeyPressed(5)) {
			return 2;
		}
		return 0;
	}

	/**
	 * Negative codes are looked up by magnitude in heldKeysNeg.
	 */
	public static final boolean isKeyHeldRaw(int key) {
		if (key >= 0) {
			if ((Main.heldKeysPos & 1L << key) > 0L) {
				return true;
			}
			return false;
		}
		if ((Main.heldKeysNeg & 1L << -key) > 0L) {
			return true;
		}
		return false;
	}

	public static final boolean isKeyPressed(int key) {
		if ((pressedKeys & 1L << key) > 0L) {
			return true;
		}
		return false;
	}

	public static final void clearPressed() {
		pressedKeys = 0L;
	}

	public static final void clearHeld() {
		heldKeysPos = 0L;
		heldKeysNeg = 0L;
	}

	/**
	 * Applies releases that releaseKey deferred, after the update has seen the press; paintScreen
	 * calls it once per frame, and pause and resume call it too.
	 */
	public static final void releaseKeys() {
		pressedKeys &= releasedActions ^ 0xFFFFFFFFFFFFFFFFL;
		releasedActions = 0L;
		heldKeysPos &= releasedKeysPos ^ 0xFFFFFFFFFFFFFFFFL;
		releasedKeysPos = 0L;
		heldKeysNeg &= releasedKeysNeg ^ 0xFFFFFFFFFFFFFFFFL;
		releasedKeysNeg = 0L;
	}

	/**
	 * Records the frame of the press in pressFrame so releaseKey can tell a release within the same
	 * frame. Codes must lie in -63..63 to be tracked as held, and negative codes go to heldKeysNeg
	 * indexed by their magnitude. Code 0 is ignored.
	 */
	public static final void pressKey(int key) {
		int action;

		synchronized (lock) {
			Main.pressFrame = Main.frameNo;
			if (key == 0) {
				return;
			}
			{
				if (key >= 0 && key <= 63) {
					heldKeysPos |= (1L << key);
					releasedKeysPos &= ~(1L << key);
				} else if (key < 0 && key >= -63) {
					heldKeysNeg |= (1L << -key);
					releasedKeysNeg &= ~(1L << -key);
				}

				// While paused a press only updates the held bits; no action runs.
				if (isBusy()) {
					return;
				}
				if ((action = keyToAction(key)) != 0) {
					pressedKeys |= 1L << action;
					releasedActions &= ~(1L << action);
				}
				// Every key also feeds the digit buffer, before any action handling.
				handleDigit(key);
				// adjustValue, handleKey and the fallback action 59 are tried in order, and the
				// first that handles the key ends the press.
				if (adjustValue()) {
					return;
				}
				if (action != 0 && handleKey(action)) {
					return;
				}
				// Action 59 receives keys no earlier handler took.
				handleAction(59);
			}
		}
	}

	/**
	 * Releases a key; a key released in the same frame it was pressed is only
	 * marked and cleared after the frame has been processed.
	 */
	public static final void releaseKey(int key) {
		int action;

		synchronized (lock) {
			if (key == 0) {
				return;
			}
			{
				// In a later frame the held bit is cleared at once; in the press frame the release
				// is only recorded, so the press survives until releaseKeys.
				if (Main.frameNo > Main.pressFrame) {
					if (key >= 0 && key <= 63) {
						heldKeysPos &= ~(1L << key);
					} else if (key < 0 && key >= -63) {
						heldKeysNeg &= ~(1L << -key);
					}
				} else if (key >= 0 && key <= 63) {
					releasedKeysPos |= (1L << key);
				} else if (key < 0 && key >= -63) {
					releasedKeysNeg |= (1L << -key);
				}
				if ((action = keyToAction(key)) != 0) {
					if (frameNo > pressFrame) {
						pressedKeys &= ~(1L << action);
					} else {
						releasedActions |= (1L << action);
					}
				}
			}
		}
	}

	/**
	 * Moves value by delta within 0..maxIndex - 1, clamping or wrapping at the ends, and consumes
	 * the pressed keys when it moves. Example: value 0, maxIndex 5 and delta -1 give 4 with wrap
	 * and 0 without.
	 */
	private static final int wrapIndex(int value, int maxIndex, boolean wrap, int delta) {
		if (delta != 0) {
			value += delta;

			--maxIndex;

			if (value < 0) {
				value = (wrap ? maxIndex : 0);
			}

			if (value > maxIndex) {
				value = (wrap ? 0 : maxIndex);
			}

			clearPressed();
		}

		return value;
	}

	/**
	 * Up gives delta -1 and down +1 through dirDy; other keys leave value unchanged.
	 */
	public static final int cycleIndex(int value, int maxIndex, boolean wrap) {
		return wrapIndex(value, maxIndex, wrap, dirDy(getKeyMask()));
	}

	/**
	 * Codes -6 and -7 give no action, and others go through the canvas game-action mapping, where
	 * FIRE is 8. Code 0 maps to 8, though pressKey and releaseKey return before asking.
	 */
	public static final int keyToAction(int key) {
		if (key == 0) {
			return 8;
		}

		if (key == -6) {
			return 0;
		}

		if (key == -7) {
			return 0;
		}

		return currentScreen.getGameAction(key);
	}

	/**
	 * Collects digit keys as hex nibbles; '*' resets the buffer, '#' submits it.
	 */
	private static final void handleDigit(int key) {
		if (key == 42) {
			keyBuffer = 0;
		} else if (key == 35) {
			applyCheat(keyBuffer);
			keyBuffer = -1;
		} else {
			if (key < 48 || key > 57) {
				return;
			}
			keyBuffer <<= 4;
			keyBuffer |= key - 48;
		}
	}

	/**
	 * Loads game data.
	 */
	public static final void loadGameData() {
		readRecord("gamedata");
	}

	/**
	 * Loads game record.
	 * 
	 * @param recordName
	 *            record name
	 */
	public final static void readRecord(String recordName) {
		RecordStore rs = null;
		try {
			// A missing store, an empty one or any error, including a record longer than
			// ioBuffer, falls back to verifyResource. Only record 1 is read.
			if ((rs = RecordStore.openRecordStore(recordName, false)) == null) {
				instance.verifyResource(recordName);
				return;
			}

			if (rs.getNumRecords() == 0) {
				rs.closeRecordStore();
				instance.verifyResource(recordName);
				return;
			} else {
				rs.getRecord(1, ioBuffer, 0);
			}

			readGameData(recordName, ioBuffer, 0);

			rs.closeRecordStore();
		} catch (Exception pe) {
			// A store opened before the error is closed; with none open, the close fails and is
			// ignored.
			try {
				rs.closeRecordStore();
			} catch (Exception e) {
			}
			instance.verifyResource(recordName);
		}
	}

	/**
	 * Saves game data.
	 */
	public final static void saveGameData() {
		writeRecord("gamedata");
	}

	/**
	 * Writes game record.
	 * 
	 * @param recordName
	 *            record name
	 */
	public final static void writeRecord(String recordName) {
		try {
			int length = writeGameData(recordName, ioBuffer, 0);

			RecordStore rs;

			if ((rs = RecordStore.openRecordStore(recordName, true)).getNumRecords() == 0) {
				rs.addRecord(ioBuffer, 0, length);
			} else {
				rs.setRecord(1, ioBuffer, 0, length);
			}

			rs.closeRecordStore();
		} catch (Exception pe) {
		}
	}

	public final static int writeInt(byte[] buf, int pos, int val) {
		buf[pos++] = (byte) (val & 0xFF);
		val >>= 8;
		buf[pos++] = (byte) (val & 0xFF);
		val >>= 8;
		buf[pos++] = (byte) (val & 0xFF);
		buf[pos++] = (byte) ((val >> 8) & 0xFF);

		return pos;
	}

	public static final int tableValue(int index, int column, int row) {
		return dbTables[index][tableFieldCounts[index] * column + row];
	}

	/**
	 * Returns row count in table.
	 * 
	 * @param index
	 *            table index
	 * @return row count
	 */
	public static final int tableLength(int index) {
		// tableFieldCounts holds the field count per record, so this is the record count.
		return dbTables[index].length / tableFieldCounts[index];
	}

	public static final void loadTables() {
		int currentID = 0;

		int numRows;

		readResourceLength("/db");

		int p = 3;

		dbTables = new int[ioBuffer[p++]][];
		tableFieldCounts = new int[dbTables.length];

		for (currentID = 0; currentID < dbTables.length; currentID++) {
			byte[] status = new byte[ioBuffer[p++]];
			for (int b = 0; b < status.length; ++b)
				status[b] = ioBuffer[p++];
			// The row count is two bytes, big-endian and unsigned. The table is stored flat, one
			// record after another, with tableFieldCounts holding the field count.
			int[] table = new int[((numRows = ((ioBuffer[p++] & 0xFF) << 8) | (ioBuffer[p++] & 0xFF)) * status.length)];

			int cell = 0;

			for (int column = 0; column < numRows; column++) {
				for (int row = 0; row < status.length; row++) {
					int value = 0;

					// big-endian value, only the first byte keeps its sign
					for (int digit = 0; digit < status[row]; digit++) {
						value <<= 8;
						value |= (ioBuffer[p++] & ((digit > 0) ? 0xFF : 0xFFFFFFFF));
					}

					table[cell++] = value;
				}
			}

			dbTables[currentID] = table;
			tableFieldCounts[currentID] = status.length;
		}
	}

	/**
	 * Divides two numbers giving a result with 12 fractional bits.
	 */
	public static final int fixedDiv(int value, int divisor) {
		return (int) (((long) value << 12) / divisor);
	}

	/**
	 * Finds the angle in degrees (0..45) whose tangent is closest to the given
	 * value with 12 fractional bits.
	 */
	public static final int atanDeg(int value) {
		if (tanTable == null) {
			// tangents of 0..45 degrees with 16 fractional bits
			tanTable = new int[] { 0, 1144, 2289, 3435, 4583, 5734, 6888, 8047, 9210, 10380, 11556, 12739, 13930,
					15130, 16340, 17560, 18792, 20036, 21294, 22566, 23853, 25157, 26478, 27818, 29179, 30560, 31964,
					33392, 34846, 36327, 37837, 39378, 40951, 42560, 44205, 45889, 47615, 49385, 51202, 53070, 54991,
					56970, 59009, 61113, 63287, 65536 };
		}
		int target = value << 4;
		int low = 0;
		int high = tanTable.length - 1;
		int mid = 0 + high >> 1;
		int tan;
		while (abs((tan = tanTable[mid]) - target) >= 572) {
			if (tan > target) {
				high = mid - 1;
			} else {
				low = mid + 1;
			}
			mid = low + high >> 1;
			if (low >= high) {
				break;
			}
		}
		return mid;
	}

	public static Image loadImage(String path) {
		Image image;

		try {
			image = Image.createImage(path);
		} catch (Exception e) {
			return null;
		}

		return image;
	}

	public static final Image createImageFromBytes(byte[] image, int length) {
		return Image.createImage(image, 0, length);
	}

	public static final void drawTiledFrame(Graphics g, int left, int top, int cellW, int cellH, Image image, int frame) {
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipW = g.getClipWidth();
		int clipH = g.getClipHeight();

		int cols = image.getWidth() / cellW;

		int x = frame % cols * cellW;
		int y = frame / cols * cellH;
		int oldX = max(left, clipX);
		int oldY = max(top, clipY);

		setClip(g, oldX, oldY, min(left + cellW, clipX + clipW) - oldX, min(top + cellH, clipY + clipH) - oldY);

		g.drawImage(image, left - x, top - y, Graphics.TOP | Graphics.LEFT);

		setClip(g, clipX, clipY, clipW, clipH);
	}

	public static void runLoop() {
		while (!isReplaced(2)) {
			long startTime = System.currentTimeMillis();
			countFrame();
			long afterFrame;
			int timeout = (int) ((afterFrame = System.currentTimeMillis()) - startTime);

			currentScreen.refresh();

			// Time spent in countFrame is taken from frameDelay, but the wait is never shorter
			// than 10 ms. At 60 ms a 45 ms frame waits 15 and a 55 ms frame waits 10. refresh
			// runs inside the wait, which counts from afterFrame.
			int waitTime = max(10, frameDelay - timeout);

			do {
				Thread.yield();
			} while (System.currentTimeMillis() - afterFrame < waitTime);
		}
	}

	public static void startFrameLoop() {
		startWorker(2);
	}

	public static void stopFrameLoop() {
		clearWorker(2);
	}

	public static void resumeGame2() {
		clearWorker(2);
	}

	public static void paintScreen(Graphics g, int w, int h) {
		if (!isPaused()) {
			updateClock();
			update();

			releaseKeys();
		}

		setClip(g, 0, 0, w, h);
		render(g);
	}

	public final void setupCommands() {
		currentScreen.setCommandListener(this);

		try {
			System.getProperty("microedition.platform");
		} catch (Exception e) {
		}

		this.leftCommand = new Command(" -", Command.SCREEN, 1);
		this.okCommand = new Command("- ", Command.SCREEN, 0);

		currentScreen.addCommand(this.leftCommand);
		currentScreen.addCommand(this.okCommand);

		if (this.backCommand != null) {
			currentScreen.addCommand(this.backCommand);
		}

		this.resumeCommand = this.leftCommand;
	}

	public static boolean isBusy() {
		if (isPaused()) {
			return true;
		}

		return false;
	}

	public final void commandAction(Command command, Displayable displayable) {
		synchronized (lock) {

			if (isPaused()) {
				// While paused, only resumeCommand acts, and it resumes. setupCommands makes it the
				// same object as the left command.
				if (command == this.resumeCommand) {
					requestResume();
				}

				return;
			}

			if (command == this.leftCommand) {
				// Falls back to code 5 for the left command, or 3 for ok, when triggerSoftKey returns
				// false.
				if (triggerSoftKey(0)) {
					return;
				}

				triggerSoftKey(5);
			} else if (command == this.okCommand) {
				if (triggerSoftKey(1)) {
					return;
				}

				triggerSoftKey(3);
			}
		}
	}

	public static String getLanguage() {
		return "en";
	}

	public static int getDefaultMode() {
		return 0;
	}

	/**
	 * Saves clipping bounds.
	 */
	public static final void saveClip(Graphics g) {
		savedClipX = g.getClipX();
		savedClipY = g.getClipY();
		savedClipWidth = g.getClipWidth();
		savedClipHeight = g.getClipHeight();
	}

	/**
	 * Restores clipping bounds.
	 */
	public static final void restoreClip(Graphics g) {
		setClip(g, savedClipX, savedClipY, savedClipWidth, savedClipHeight);
	}
   private static boolean ready;
   private static long lastTick;
   private static final TextEntry[] textEntries = new TextEntry[6];
   private static short[] lineLengths = new short[20];
   private static String[] hyphenatedTexts;
   private static String alignTag;
   public static int menuSelection;
   public static int listSelection;
   public static int optionSelection;
   private static Thread[] workers = new Thread[6];
   // 0 = not started, 1 = running, 2 = paused
   private static volatile int appState = 0;
   private static boolean pauseDisabled;
   private int splashStart;
   private static int[] screenSelections = new int[33];
   private static final Clock clock = new Clock(null);
   private static int currentState = 0;
   private static int[] softKeyTargets = new int[6];
   private static int[] itemIds = new int[16];
   private static int itemTotal;
   private static int startTime;
   private static int endTime = Integer.MAX_VALUE;
   public static int levelIndex;
   private static boolean selected;
   private static boolean hidden = false;
   private static boolean allowed = true;
   public static int bonus;

   public static final void setClip(Graphics g, int x, int y, int width, int height) {
      g.setClip(x, y, width, height);
   }

   public static final void clipRect(Graphics g, int x, int y, int width, int height) {
      g.clipRect(x, y, width, height);
   }

   public static final void drawLine(Graphics g, int x1, int y1, int x2, int y2) {
      g.drawLine(x1, y1, x2, y2);
   }

   public static final void drawHLine(Graphics g, int x1, int y, int x2) {
      g.drawLine(x1, y, x2, y);
   }

   public static final void drawVLine(Graphics g, int x, int y1, int y2) {
      g.drawLine(x, y1, x, y2);
   }

   public static final TextEntry findTextEntry() {
      if (tableValue(0, currentScreen(), 4) != 1) {
         return null;
      }
      return textEntries[tableValue(0, currentScreen(), 8)];
   }

   public static final TextEntry currentTextEntry() {
      TextEntry entry = findTextEntry();
      int textId = tableValue(0, currentScreen(), 9);
      entry.setText(textId == 0 ? instance.screenTitle() : getString(157 + textId));
      return entry;
   }

   public static final void registerTextEntry(TextEntry entry, int slot, long style, int offset, int margin, int font) {
      entry.configure(style, offset, margin, font);
      textEntries[slot] = entry;
   }

   public static final void drawWrappedText(Graphics g, int x, int y, int width, int height, String text, int headerFont, int bodyFont, int anchor) {
      int totalHeight = splitLines(width, height, text, headerFont, bodyFont);
      int pos = 0;
      int font = -1;
      for(int line = 0; line < 20; ++line) {
         short length;
         if ((length = lineLengths[line]) < 0) {
            return;
         }

         int rowHeight = fontHeight(font = fontForLine(font, text, pos, headerFont, bodyFont));
         if (line == 0) {
            if ((anchor & 2) != 0) {
               y = y + (height >> 1) - (totalHeight >> 1) + (rowHeight >> 1);
            } else if ((anchor & 0x20) != 0) {
               y = height - totalHeight + rowHeight;
            }
         }

         drawLineText(g, font, text, pos, length, x, y, anchor, hasHyphen(text, pos, length), width);
         y += rowHeight;
         pos += length;
      }
   }

   // Returns how many characters of text, from start on, fit on one line of maxWidth.
   public static final int lineLength(int font, int maxWidth, String text, int start) {
      int length;
      if ((length = text.length()) >= 1 && start < length) {
         int breakPos = -1;
         int forcedBreak = 0;
         int pos = start;
         int advance = 0;
         alignTagBefore(text, start - 2);
         int indent = "{i}".equals(alignTag) ? 12 : 0;
         lines:
         while(true) {
            int width = indent;
            while(forcedBreak == 0 && width < maxWidth && pos < length) {
               width += advance;
               char ch = text.charAt(pos);
               advance = glyphAdvance(font, ch);
               if (ch == '{') {
                  ++pos;
                  for(; ch != '}' && pos < length; ++pos) {
                     if ((ch = text.charAt(pos)) == 't') {
                        width = (width / 12 + 1) * 12;
                     }
                  }

                  if (pos < length) {
                     width += advance;
                     ch = text.charAt(pos);
                     advance = glyphAdvance(font, ch);
                     width += charWidth(font, ch);
                  }
               } else {
                  width += charWidth(font, ch);
               }

               if (ch != ' ' && ch != '\t') {
                  if (ch == '-' && width < maxWidth) {
                     breakPos = pos;
                     ++pos;
                     continue;
                  }

                  if (ch == '_' && width < maxWidth) {
                     breakPos = pos;
                     rememberHyphenated(text);
                     ++pos;
                     indent = width - (charWidth(font, ch) + advance);
                     continue lines;
                  }

                  if (ch == '|') {
                     forcedBreak = 1;
                     ++pos;
                     continue;
                  }

                  if (width < maxWidth) {
                     ++pos;
                  }
                  continue;
               }

               if (pos < length - 1) {
                  char next;
                  if ((next = text.charAt(pos + 1)) >= '0' && next <= '9') {
                     char previous;
                     if (pos > 0 && ((previous = text.charAt(pos - 1)) < '0' || previous > '9')) {
                        breakPos = pos;
                     }
                  } else if (next != ':' && next != '?' && next != '!') {
                     breakPos = pos;
                  }
               } else {
                  breakPos = pos;
               }

               ++pos;
            }

            if (forcedBreak == 0 && pos < length) {
               char ch;
               if ((ch = text.charAt(pos)) == ' ' || ch == '\t') {
                  for(; pos < length && ((ch = text.charAt(pos)) == ' ' || ch == '\t'); ++pos) {
                  }

                  return pos - start;
               }

               if (breakPos > -1) {
                  pos = breakPos + 1;
               }
            }

            return pos - start;
         }
      }
      return 0;
   }

   public static final void drawLines(Graphics g, int x, int y, String text, int start, short[] lengths, int first, int count, int headerFont,
         int bodyFont, int anchor) {
      int pos = start;
      int font = -1;
      for(int line = 0; line < count; ++line) {
         short length = lengths[first + line];
         alignTagBefore(text, pos + length - 2);
         font = fontForLine(font, text, pos, headerFont, bodyFont);
         int width = rectWidth(getCurrentClip());
         drawLineText(g, font, text, pos, length, x, y, anchor, hasHyphen(text, pos, length), width);
         y = y + fontHeight(font);
         pos += length;
      }
   }

   // A line keeps the previous font unless it starts a new paragraph; "{h}" marks a header paragraph.
   public static final int fontForLine(int font, String text, int pos, int headerFont, int bodyFont) {
      if (font < 0) {
         if (text.length() - pos > 2) {
            char next = text.charAt(pos + 1);
            char afterNext = text.charAt(pos + 2);
            for(int index = pos; index >= 0; --index) {
               char ch;
               if ((ch = text.charAt(index)) == '{' && next == 'h' && afterNext == '}') {
                  return headerFont;
               }

               if (ch == '|') {
                  return bodyFont;
               }

               afterNext = next;
               next = ch;
            }
         }
         return bodyFont;
      }

      if (pos > 0 && text.charAt(pos - 1) != '|') {
         return font;
      }

      if (text.length() - pos > 2 && text.charAt(pos) == '{' && text.charAt(pos + 1) == 'h' && text.charAt(pos + 2) == '}') {
         return headerFont;
      }
      return bodyFont;
   }

   private static final int splitLines(int maxWidth, int maxHeight, String text, int headerFont, int bodyFont) {
      int totalHeight = 0;
      int pos = 0;
      int line = 0;
      int font = -1;
      while(line < 20 && pos < text.length() && totalHeight < maxHeight) {
         int rowHeight = fontHeight(font = fontForLine(font, text, pos, headerFont, bodyFont));
         lineLengths[line] = (short)lineLength(font, maxWidth, text, pos);
         totalHeight += rowHeight;
         pos += lineLengths[line];
         ++line;
      }

      for(; line < 20; ++line) {
         lineLengths[line] = -1;
      }

      return totalHeight;
   }

   private static final void rememberHyphenated(String text) {
      if (hyphenatedTexts == null) {
         hyphenatedTexts = new String[20];
      }

      for(int index = 0; index < 20; ++index) {
         if (hyphenatedTexts[index] == null) {
            hyphenatedTexts[index] = text;
            return;
         }

         if (hyphenatedTexts[index].equals(text)) {
            return;
         }
      }
   }

   private static final boolean hasHyphen(String text, int start, int length) {
      if (hyphenatedTexts == null) {
         return false;
      }

      for(int index = 0; index < 20; ++index) {
         if (hyphenatedTexts[index] == null) {
            return false;
         }

         if (hyphenatedTexts[index].equals(text)) {
            int hyphenPos;
            if ((hyphenPos = text.indexOf(95, start)) >= 0 && hyphenPos < start + length) {
               return true;
            }
            return false;
         }
      }
      return false;
   }

   private static final void drawLineText(Graphics g, int font, String text, int start, int length, int x, int y, int anchor, boolean hyphenated,
         int width) {
      char ch;
      for(; length > 0 && ((ch = text.charAt(start + length - 1)) == ' ' || ch == '\t' || ch == '|'); --length) {
      }

      if (hyphenated) {
         StringBuffer buffer = new StringBuffer();
         for(int index = 0; index < length; ++index) {
            char current;
            if ((current = text.charAt(start + index)) == '_') {
               if (index == length - 1) {
                  buffer.append('-');
               }
            } else {
               buffer.append(current);
            }
         }

         text = buffer.toString();
         start = 0;
         length = text.length();
      }

      int end = start + length;
      int tagPos;
      if ((tagPos = text.indexOf("{r}", start)) >= start && tagPos < end) {
         end = tagPos + "{r}".length();
      }

      if (alignTag != null) {
         if (alignTag.equals("{c}")) {
            anchor = (anchor | 1) & ~8;
         } else if (alignTag.equals("{l}")) {
            anchor = (anchor & ~1) & ~8;
         } else if (alignTag.equals("{i}")) {
            anchor = (anchor & ~1) & ~8;
            x += 12;
         }
      }

      if ((anchor & 1) != 0) {
         x += width >> 1;
      } else if ((anchor & 8) != 0) {
         x += width;
      }

      int pos;
      int bracePos;
      for(pos = start; (bracePos = text.indexOf(123, pos)) >= 0 && bracePos < end; ++pos) {
         x += drawText(font, g, text, pos, bracePos - pos, x, y, anchor);
         if ((pos = text.indexOf(125, pos)) < 0 || pos >= end) {
            pos = end;
            break;
         }

         if (text.charAt(pos - 1) == 't') {
            x = (x / 12 + 1) * 12;
         }
      }

      drawText(font, g, text, pos, end - pos, x, y, anchor);
      if (end < start + length) {
         drawLineText(g, font, text, end, length + start - end, 0, y, 24, hyphenated, width);
      }
   }

   // Finds the alignment tag in effect at the given position of the current paragraph.
   private static final void alignTagBefore(String text, int from) {
      for(int index = from; index >= 0; --index) {
         char ch;
         if ((ch = text.charAt(index)) == '|') {
            alignTag = null;
            return;
         }

         if (ch == '}' && index > 1 && text.charAt(index - 2) == '{') {
            char tag;
            if ((tag = text.charAt(index - 1)) == 'l') {
               alignTag = "{l}";
               return;
            }

            if (tag == 'c') {
               alignTag = "{c}";
               return;
            }

            if (tag == 'i') {
               alignTag = "{i}";
               return;
            }
         }
      }

      alignTag = null;
   }

   public static TextEntry createTextEntry() {
      return new TextEntry();
   }

   public static void initTextEntries() {
      registerTextEntry(createTextEntry(), 0, LayoutBounds.dialogTextBox, 0, 4, -128);
      registerTextEntry(createTextEntry(), 1, LayoutBounds.dialogTextBox, 0, 4, 14);
      registerTextEntry(createTextEntry(), 2, LayoutBounds.panelRightTextBox, 0, 4, 14);
      registerTextEntry(createTextEntry(), 3, LayoutBounds.panelLeftTextBox, 0, 4, 14);
      registerTextEntry(createTextEntry(), 4, LayoutBounds.panelTextBox, 0, 4, 14);
      registerTextEntry(createTextEntry(), 5, LayoutBounds.topTextBar, 0, 4, -128);
   }

   public final String screenTitle() {
      switch(currentScreen()) {
         case 12:
            return statusText();
         case 13:
            return getFullStatusText();
         case 14:
            return getRankText();
         case 15:
            return getSummaryText();
         case 20:
            return getAppVersion();
         case 24:
            return getCurrentText();
         case 25:
            return getModeLabel();
         case 27:
            return getStatusText();
         case 32:
            return getHelpTopicText();
         default:
            return null;
      }
   }

   public static final int selectedIndex() {
      switch(currentScreen()) {
         case 2:
            return menuSelection;
         case 3:
            return menuSelection;
         case 11:
            return listSelection;
         case 31:
            return optionSelection;
         default:
            return storedSelection();
      }
   }

   public static final void setSelectedIndex(int index) {
      int previous = selectedIndex();
      switch(currentScreen()) {
         case 2:
            Main.menuSelection = index;
            break;
         case 3:
            Main.menuSelection = index;
            break;
         case 11:
            listSelection = index;
            break;
         case 31:
            optionSelection = index;
            break;
         default:
            storeSelection(index);
            break;
      }

      if (index != previous) {
         onSelectionChanged();
      }
   }

   public static final int itemCount() {
      switch(currentScreen()) {
         case 2:
            return getOptionCount();
         case 3:
            return getOptionCount();
         case 11:
            return getMissionCount();
         case 31:
            return getHelpTopicCount();
         default:
            return defaultItemCount();
      }
   }

   public static final String itemLabel(int index) {
      switch(currentScreen()) {
         case 2:
            return getOptionLabel(index);
         case 3:
            return getOptionLabel(index);
         case 11:
            return levelLabel(index);
         case 31:
            return getHelpTopicName(index);
         default:
            return defaultItemLabel(index);
      }
   }

   public final void runTask(int task) {
      switch(task) {
         case 0:
            return;
         case 1:
            loadResources();
            return;
         case 2:
            runLoop();
            return;
         case 3:
            loadPrimaryResources();
            return;
         case 4:
            startLoading();
            return;
         case 5:
            startMusic();
            break;
         default:
            break;
      }
   }

   public final void run() {
      int slot;
      synchronized(workers) {
         if ((slot = workerSlot()) == -1) {
            return;
         }
      }

      try {
         this.runTask(slot);
      } catch (Exception ignored) {
      }

      synchronized(workers) {
         // Only clear the slot if no newer worker has taken it over meanwhile.
         if (!isReplaced(slot)) {
            clearWorker(slot);
         }
      }
   }

   public static final boolean isReplaced(int slot) {
      boolean replaced;
      synchronized(workers) {
         replaced = workers[slot] != Thread.currentThread();
      }
      return replaced;
   }

   public static final void clearWorker(int slot) {
      synchronized(workers) {
         workers[slot] = null;
      }
   }

   public static final void startWorker(int slot) {
      startWorkerWithPriority(slot, 1);
   }

   public static final void startWorkerWithPriority(int slot, int priority) {
      Thread thread;
      (thread = new Thread(instance)).setPriority(priority);
      synchronized(workers) {
         workers[slot] = thread;
      }
      thread.start();
   }

   private static final int workerSlot() {
      Thread thread = Thread.currentThread();
      for(int index = 0; index < workers.length; ++index) {
         if (workers[index] == thread) {
            return index;
         }
      }

      return -1;
   }

   public void destroyApp(boolean unconditional) {
      stopCurrentTrack();
      stopWorkers();
      if (currentScreen() == 10) {
         return;
      }

      saveGameData();
      commitExperience();
   }

   public void startApp() {
      if (appState == 0) {
         appState = 2;
         init(this);
         // The screen machine reads the tables from the first paint on.
         loadTables();
         loadGameData();
         setupCommands();
         resume();
         display.setCurrent(currentScreen);
         loadSplashImages();
      }
   }

   public static final boolean isPaused() {
      if (appState == 2) {
         return true;
      }
      return false;
   }

   public static final void resume() {
      releaseKeys();
      resetInput();
      if (appState == 2) {
         appState = 1;
         resumeClock();
         startFrameLoop();
         resumeMusic();
         requestRedraw(true);
         currentScreen.refresh();
      }
   }

   public static final void pause() {
      if (pauseDisabled) {
         return;
      }

      if (appState == 1) {
         appState = 2;
         releaseKeys();
         resetInput();
         pauseMusic();
         requestRedraw(true);
         pauseClock();
         stopFrameLoop();
         currentScreen.refresh();
      }
   }

   public final void paintSplash() {
      drawSplashStep();
   }

   public final void loadResources() {
      try {
         Thread.sleep(500L);
      } catch (Exception ignored) {
      }

      loadFonts();
      loadStringTable();
      initTextEntries();
      loadOutfits();
      initAudio();
      int remaining;
      // Keep the splash screen up for at least six seconds in total.
      if ((remaining = 6000 - elapsedMillis()) >= 100) {
         try {
            Thread.sleep(remaining);
         } catch (Exception ignored) {
         }
      }

      synchronized(lock) {
         handleAction(64);
      }
   }

   public final void loadSplashImages() {
      this.splashImages = new Image[2];
      this.splashImages[0] = loadImage("/splash.png");
      for(int index = 1; index < 2; ++index) {
         this.splashImages[index] = loadImage("/splash.png" + (index + 1));
      }

      initStateTable();
   }

   private final void drawSplashStep() {
      if (this.splashIndex < 2) {
         int now = elapsedMillis();
         if (this.splashImages[this.splashIndex] != null) {
            clearScreen();
            graphics.drawImage(this.splashImages[this.splashIndex], 64, 63, 3);
            this.splashImages[this.splashIndex] = null;
            this.splashStart = now;
            return;
         }

         if (isFullRedraw()) {
            clearScreen();
         }

         if (now - this.splashStart > 3000) {
            ++this.splashIndex;
            return;
         }
      } else {
         clearScreen();
      }
   }

   private static void clearScreen() {
      setClip(graphics, 0, 0, LayoutBounds.screenWidth, LayoutBounds.screenHeight);
      graphics.setColor(16777215);
      graphics.fillRect(0, 0, LayoutBounds.screenWidth, LayoutBounds.screenHeight);
   }

   public void pauseApp() {
      pause();
   }

   public static final void countFrame() {
      ++frameNo;
   }

   // Blocks until the lock is free.
   public static final void waitForLock() {
      synchronized(lock) {
      }
   }

   public static final void synchronizedPause() {
      synchronized(lock) {
         pause();
      }
   }

   public static final void requestResume() {
      resume();
   }

   public static final void paintFrame(Graphics g, int width, int height) {
      synchronized(lock) {
         paintScreen(g, width, height);
         if (isPaused()) {
            drawPauseOverlay(g);
         }
      }
   }

   private static final void drawPauseOverlay(Graphics g) {
      int barHeight = pickSize(44, 42);
      g.setColor(0);
      g.fillRect(0, 127 - barHeight, 128, barHeight);
      g.setColor(13421772);
      drawLine(g, 1, 127 - barHeight + 2, 126, 127 - barHeight + 2);
      g.setFont(defaultFont());
      g.drawString(localize("Paused", getLanguage(), ','), 64, 127 - barHeight + 6, 17);
      g.drawString(localize("Resume", getLanguage(), ','), 2, 125, 36);
   }

   public static final int clockTime() {
      return clock.ticks;
   }

   public static final int elapsedMillis() {
      return min(clockTime() - startTime, endTime - startTime);
   }

   public static final int currentScreen() {
      return currentState;
   }

   public static final Clock getClock() {
      return clock;
   }

   public static final String leftSoftKeyLabel() {
      int target;
      if ((target = softKeyTargets[0]) == -128) {
         target = softKeyTargets[5];
      }

      if (target == -128) {
         return null;
      }
      return getAltString(target);
   }

   public static final String rightSoftKeyLabel() {
      int target;
      if ((target = softKeyTargets[1]) == -128) {
         target = softKeyTargets[3];
      }

      if (target == -128) {
         return null;
      }
      return getAltString(target);
   }

   public static final boolean triggerSoftKey(int key) {
      int target;
      if ((target = softKeyTargets[key]) == -128) {
         return false;
      }

      handleAction(target);
      return true;
   }

   public static final int defaultItemCount() {
      return itemTotal;
   }

   public static final int storedSelection() {
      return screenSelections[currentState];
   }

   public static final void storeSelection(int value) {
      screenSelections[currentState] = value;
      requestRedraw(false);
   }

   public static final String defaultItemLabel(int index) {
      return getAltString(itemIds[index]);
   }

   public static final int itemIdAt(int index) {
      if (itemTotal <= index) {
         return -128;
      }
      return itemIds[index];
   }
    private static int spacing;

    /** Bit mask per screen: each set bit is an option slot offered on that screen */
    private static long[] stateMasks = new long[33];

    /** Tick count of the last render */
    private static int renderTick;

    /** Flag for needing redraw/repaint */
    private static boolean redrawRequested;

    /** Flag for needing redraw/repaint */
    private static boolean fullRedraw;

    private static TextEntry current;
    private static int listSize;
    private static int listCursor;
    private static boolean enterActionRun;

    /** Screen to return to from each screen */
    private static int[] returnScreens = new int[33];
    public static int difficulty;
    private static boolean pauseBegun;
    public static boolean editMode;

    /** Marks the screen for a redraw */
    public static void requestRedraw(boolean urgent) {
        Main.redrawRequested = true;
        Main.fullRedrawRequested |= urgent;
    }

    private static final boolean canRender() {
        boolean hasFlag = tableValue(0, currentState, 3) != 0;
        return redrawRequested || hasFlag || isPaused();
    }

    public static final boolean isFullRedraw() {
        return fullRedraw || isPaused();
    }

    public static final void pauseClock() {
        clock.pause();
    }

    public static final void resumeClock() {
        clock.resume();
    }

    public static final void stopClock() {
        clock.stop();
    }

    /** Flag to prevent re-entry */
    private static boolean switchingScreen = false;

    /**
     * Change game state, optionally saving previous state for back-navigation
     */
    private static final void changeState(int next, boolean isBack) {
        // Only forward moves record the previous screen as the return target. Going back leaves
        // returnScreens alone, so screen A's own return target survives a trip back to A.
        int prev = currentState;
        if (!isBack) {
            returnScreens[next] = prev;
        }
        // While switchingScreen is set, refreshLayout does nothing. This keeps the leave and load actions
        // from rebuilding options half-way through the switch.
        Main.switchingScreen = true;
        unloadScene();
        currentState = next;
        loadScene();
        Main.switchingScreen = false;
        requestRedraw(prev != next);
    }

    /** Key of the text entry when the options were last built */
    private static int lastOpcode = -128;

    /** Fires the fixed option slot if one is set */
    private static final boolean activateSlot(int i) {
        if (softKeyTargets[i] != -128) {
            triggerSoftKey(i);
            clearHeld();
            return true;
        }
        return false;
    }

    public static final boolean handleKey(int i) {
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
        // On a scrolling-list screen every action steps listCursor within listSize. The value is
        // stored with setSelectedIndex only when it changed.
        if (Main.listSize > 0) {
            int previousCursor = Main.listCursor;
            Main.listCursor = cycleIndex(Main.listCursor, Main.listSize, true);
            if (Main.listCursor != previousCursor) {
                requestRedraw(false);
                setSelectedIndex(Main.listCursor);
            }
        }
        if (Main.current != null && Main.current.getKeyCode() == action) {
            Main.current.activate();
            updateSelection();
            return true;
        }
        int originalState = currentState;
        if (!checkCondition(getSlotValue(action, 4))) {
            return false;
        }
        runAction(getSlotValue(action, 3));
        if (originalState == currentState) {
            return dispatch(getSlotValue(action, 2));
        }
        return false;
    }

    private static final void runAction(int type) {
        switch (type) {
            case 1:
                instance.stepSelectedOption();
                break;
            case 2:
                instance.selectOption();
                break;
            case 3:
                armPlayer();
                break;
            case 4:
                markStarted();
                break;
            case 5:
                clearLevelFlag();
                break;
            case 6: break;
            case 7:
                updateActors();
                break;
            case 8:
                instance.layoutScreen();
                break;
            case 9:
                initLevelFlags();
                break;
            case 10:
                reloadLevel();
                break;
            case 11:
                refreshState();
                break;
            case 12:
                commitExperience();
                break;
            case 13:
                clearPending();
                break;
            case 14:
                resetState();
                break;
            case 15:
                instance.prepareStage();
                break;
            case 16:
                instance.startStage();
                break;
            case 17:
                tick();
                break;
            case 18:
                pauseGame();
                break;
            case 19:
                resumeGame();
                break;
            case 20:
                instance.stopGame();
                break;
            case 21:
                instance.unloadStage();
                break;
            case 22:
                resetScene();
                break;
            case 23:
                unlockInput();
                break;
            case 24:
                stopSelected();
                break;
            case 25:
                clearObjectives();
                break;
            case 26:
                instance.updateEnemyTurn();
                break;
            case 27:
                instance.startEnemyTurn();
                break;
            case 28:
                toggleSelected();
                break;
            case 29:
                selectPlayers();
                break;
            case 30:
                startMusic();
                break;
            case 31:
                instance.toggleSound();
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
                showHint();
                break;
            case 39: break;
            case 40:
                computeTotal();
                break;
            default: break;
        }
    }

    private static final void startScreenTask(int type) {
        int workerIndex;
        switch (type) {
            case 0:
            default:
                return;
            case 1:
                workerIndex = 0;
                break;
            case 2:
                workerIndex = 1;
                break;
            case 3:
                workerIndex = 2;
                break;
            case 4:
                workerIndex = 3;
                break;
            case 5:
                workerIndex = 4;
                break;
            case 6:
                workerIndex = 5;
                break;
        }
        startWorker(workerIndex);
    }

    /**
     * Fires the selected list entry of the current screen
     */
    private static final void invokeCurrent() {
        int listIndex = screenSelections[currentState];
        handleAction(itemIds[listIndex]);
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
                finalDest = returnScreens[currentState];
                isBack = true;
            } else if (dest >= 33) {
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
        int entry = tableValue(2, sequence - 33, 0);
        while (!checkCondition(tableValue(3, entry, 1))) {
            entry++;
        }
        runAction(tableValue(3, entry, 2));
        dispatch(tableValue(3, entry, 0));
    }

    private static final boolean checkCondition(int condition) {
        boolean result;
        switch (condition) {
            case -13:
                result = !selectedHasOrders();
                break;
            case -12:
                result = !instance.usesAlternateControls();
                break;
            case -11:
                result = !isDefaultMode();
                break;
            case -10:
                result = !isComplete();
                break;
            case -9:
                result = !canSelectedAct();
                break;
            case -8:
                result = !usesStandardControls();
                break;
            case -7:
                result = !isMapHidden();
                break;
            case -6:
                result = !canSelectedAct();
                break;
            case -5:
                result = !isSelectedWaiting();
                break;
            case -4:
                result = !instance.usesStandardInput();
                break;
            case -3:
                result = !isAvailable();
                break;
            case -2:
                result = !isComplete();
                break;
            case -1:
                result = !instance.isRoundOver();
                break;
            case 1:
                result = instance.isRoundOver();
                break;
            case 2:
                result = isComplete();
                break;
            case 3:
                result = isAvailable();
                break;
            case 4:
                result = instance.usesStandardInput();
                break;
            case 5:
                result = isSelectedWaiting();
                break;
            case 6:
                result = canSelectedAct();
                break;
            case 7:
                result = isMapHidden();
                break;
            case 8:
                result = usesStandardControls();
                break;
            case 9:
                result = canSelectedAct();
                break;
            case 10:
                result = isComplete();
                break;
            case 11:
                result = isDefaultMode();
                break;
            case 12:
                result = instance.usesAlternateControls();
                break;
            case 13:
                result = selectedHasOrders();
                break;
            default:
                result = true;
                break;
        }
        return result;
    }

    public static final void render(Graphics graphics) {
        renderTick = clockTime();
        if (!canRender()) {
            return;
        }
        redrawRequested = false;
        // The urgent request is moved into fullRedraw for the length of the paint, so isFullRedraw is true
        // while drawing. It is cleared once painting ends.
        fullRedraw = Main.fullRedrawRequested;
        Main.fullRedrawRequested = false;
        paint(graphics);
        switch (currentState) {
            case 1:
                instance.drawTitleScreen(null);
                break;
            case 2:
                instance.drawMainMenu();
                break;
            case 3:
                if (isPaused()) {
                    instance.drawMainMenu();
                } else {
                    redrawMenu();
                }
                break;
            case 4:
                instance.drawLoadingScreen(null);
                break;
            case 5:
                instance.drawInfoScreen();
                break;
            case 6:
                instance.drawInGameMenu();
                break;
            case 8:
                instance.drawTitlePanel(null, getString(188));
                break;
            case 9:
                paint(graphics);
                fillBackground(0);
                popClip();
                break;
            case 10:
                instance.paintSplash();
                break;
            case 11:
                instance.drawMenuScreen(getString(75), getString(119), 1);
                break;
            case 12:
                instance.drawDialogScreen(formatLevel(stageIndex), getString(7), 1);
                break;
            case 13:
                instance.drawDialogScreen(getString(11), formatLevel(stageIndex), 1);
                break;
            case 14:
                instance.drawDialogScreen(getString(13), null, 1);
                break;
            case 15:
                instance.drawDialogScreen(getString(12), formatLevel(stageIndex), 1);
                break;
            case 16:
                instance.drawLoadingScreen(getString(212));
                break;
            case 17:
                instance.drawLoadingScreen(getString(212));
                break;
            case 18:
                instance.drawLoadingScreen(getString(212));
                break;
            case 19:
                instance.drawLoadingScreen(getString(212));
                break;
            case 20:
                instance.drawDialogScreen(getString(2), getString(117), 5);
                break;
            case 21:
                instance.drawGameScreen();
                break;
            case 22:
                if (isFullRedraw()) {
                    instance.drawGameScreen();
                }
                redrawMenu();
                setText(getString(233));
                replacePlaceholder(textBuffer, 0, String.valueOf(getTurnCount() + 1));
                drawStatusText(textBuffer.toString());
                break;
            case 23:
                instance.drawGameScreen();
                break;
            case 24:
                instance.drawGamePanel(null, false);
                break;
            case 25:
                instance.drawGamePanel(null, false);
                break;
            case 26:
                if (isPaused()) {
                    instance.drawInGameMenu();
                } else {
                    redrawMenu();
                }
                break;
            case 27:
                instance.drawDialogScreen(formatLevel(stageIndex), getString(7), editMode ? 0 : 1);
                break;
            case 28:
                if (isFullRedraw()) {
                    instance.drawGameScreen();
                }
                redrawMenu();
                instance.drawGamePanel(getString(190), false);
                break;
            case 29:
                instance.drawGamePanel(getString(191), false);
                break;
            case 30:
                int textIndex = 12;
                if (isRestricted() || isComplete()) {
                    textIndex = 11;
                }
                instance.drawGamePanel(getString(textIndex), false);
                break;
            case 31:
                instance.drawMenuScreen(getString(95), getString(116), 4);
                break;
            case 32:
                instance.drawMessageScreen();
                break;
            default: break;
        }
        clearGraphics();
        fullRedraw = false;
        drawn = true;
    }

    public static final void updateClock() {
        clock.update();
    }

    public static final void update() {
        if (renderTick >= endTime) {
            handleAction(58);
            return;
        }
        runAction(tableValue(0, currentState, 6));
        if (drawn) {
            // enterActionRun is shared with unloadScene, so the enter action (column 0) runs exactly once
            // per visit, even when the screen is left before its first render.
            if (!enterActionRun) {
                enterActionRun = true;
                runAction(tableValue(0, currentState, 0));
            }
            if (!taskStarted) {
                taskStarted = true;
                // Column 1 goes through startScreenTask once per visit.
                startScreenTask(tableValue(0, currentState, 1));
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
            if (lastOpcode != key) {
                removeOption(softKeyTargets[0]);
                removeOption(softKeyTargets[5]);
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
        if (!switchingScreen) {
            if (!optionsOutdated()) {
                return;
            }
            clearOptions();
            rebuildMenu();
            requestRedraw(true);
        }
    }

    private static final void loadScene() {
        // These per-visit flags must be reset before any load action runs, so the enter action and
        // startScreenTask fire again for the new screen.
        Main.enterActionRun = false;
        Main.drawn = false;
        Main.taskStarted = false;
        runAction(tableValue(0, currentState, 5));
        int bodyType = tableValue(0, currentState, 4);
        if (bodyType == 1) {
            Main.current = currentTextEntry();
        } else if (bodyType == 2) {
            Main.listSize = itemCount();
            Main.listCursor = selectedIndex();
            if (Main.listCursor >= Main.listSize) {
                Main.listCursor = Main.listSize - 1;
                setSelectedIndex(Main.listCursor);
            }
        }
        rebuildMenu();
        resetTimer();
    }

    private static final void unloadScene() {
        if (!enterActionRun) {
            runAction(tableValue(0, currentState, 0));
            enterActionRun = true;
        }
        runAction(tableValue(0, currentState, 7));
        if (Main.current != null) {
            TextEntry.closeAll();
        }
        Main.current = null;
        Main.listSize = 0;
        Main.listCursor = 0;
        clearOptions();
    }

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
        changeState(7, false);
    }

    private static final void rebuildMenu() {
        long mask = stateMasks[currentState];
        int slot = 0;
        long remaining = mask;
        while (remaining != 0L) {
            if (remaining % 2L != 0L && checkCondition(getSlotValue(slot, 4))) {
                addOption(slot);
            }
            slot++;
            remaining >>= 1;
        }
        int selection = screenSelections[currentState];
        if (selection > 0 && selection > itemTotal - 1) {
            screenSelections[currentState] = itemTotal - 1;
        }
        lastOpcode = -128;
        updateSelection();
    }

    public static final void addOption(int slot) {
        int bitIndex = tableValue(1, slot, 0);
        if (bitIndex == 2) {
            itemIds[itemTotal++] = slot;
        } else {
            softKeyTargets[bitIndex] = slot;
        }
    }

    public static final void removeOption(int slot) {
        if (slot == -128) {
            return;
        }
        int bitIndex = tableValue(1, slot, 0);
        if (bitIndex == 2) {
            for (int i = 0; i < itemTotal; i++) {
                if (itemIds[i] == slot) {
                    System.arraycopy(itemIds, i + 1, itemIds, i, itemIds.length - (i + 1));
                    itemTotal--;
                    return;
                }
            }
        } else {
            softKeyTargets[bitIndex] = -128;
        }
    }

    /** Tells whether the offered options no longer match their conditions */
    private static final boolean optionsOutdated() {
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
            for (int i = 0; i < itemTotal; i++) {
                if (itemIds[i] == slot) {
                    found = true;
                    break;
                }
            }
            return found;
        }
        return softKeyTargets[bitIndex] == slot;
    }

    private static final void resetTimer() {
        clock.update();
        startTime = clockTime();
        endTime = Integer.MAX_VALUE;
        if (checkCondition(getSlotValue(58, 4))) {
            int timeout = tableValue(0, currentState, 2);
            endTime = timeout > 0 ? startTime + timeout : Integer.MAX_VALUE;
        }
    }

    private static final void clearOptions() {
        itemTotal = 0;
        for (int i = 0; i < softKeyTargets.length; i++) {
            softKeyTargets[i] = -128;
        }
    }

    public static final boolean adjustValue() {
        int optionCount = defaultItemCount();
        if (optionCount == 0) {
            return false;
        }
        int currentValue = storedSelection();
        int newValue = currentValue;
        switch (currentState) {
            case 1:
            case 6:
                newValue = cycleIndex(storedSelection(), defaultItemCount(), true);
                break;
            default: break;
        }
        if (newValue != currentValue) {
            storeSelection(newValue);
            return true;
        }
        return false;
    }

    public static final void setText(String text) {
        if (textBuffer.capacity() > 100) {
            textBuffer = new StringBuffer(100);
        }
        textBuffer.setLength(0);
        if (text != null) {
            textBuffer.append(text);
        }
    }

    public final void toggleSound() {
        cycleValue(0);
    }

    /** Steps the on/off setting by offset, or toggles it when offset is 0 */
    private final void cycleValue(final int offset) {
        int current = getVolume();
        int value = current + offset;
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
        // Turning on from 0 starts up only when currentScreen() is 6. Turning off stops the track, and
        // any other change refreshes the music.
        if (current == 0) {
            if (currentScreen() == 6) {
                startMusic();
            }
        } else if (value == 0) {
            stopCurrentTrack();
        } else {
            refreshMusic();
        }
        handleAction(60);
    }

    public static void endPause() {
        if (pauseBegun) {
            setSelectedIndex(0);
            pauseBegun = false;
        }
    }

    public static void beginPause() {
        pauseBegun = true;
        stopCurrentTrack();
    }

    /**
     * Applies a left/right key press to the selected setting
     */
    public final void stepSelectedOption() {
        int deltaX = dirDx(getKeyMask());
        if (deltaX != 0) {
            switch (selectedIndex()) {
                case 0:
                    difficulty = stepWrapped(difficulty, 3, deltaX);
                    break;
                case 1:
                    if (deltaX != 0) {
                        cycleValue(deltaX);
                    }
                    break;
                default: break;
            }
            requestRedraw(true);
            clearPressed();
        }
    }

    /** Applies the select key to the selected setting */
    public final void selectOption() {
        switch (selectedIndex()) {
            case 0:
                difficulty = stepWrapped(difficulty, 3, 1);
                break;
            case 1:
                toggleSound();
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
     * This writes 3 bytes from pos and returns the next free position. cheatUsed is stored
     * inverted, as 1 when false.
     */
    public static final int saveState(byte[] buffer, int pos) {
        buffer[pos++] = (byte) getVolume();
        buffer[pos++] = (byte) difficulty;
        buffer[pos++] = cheatUsed ? (byte) 0 : (byte) 1;
        return pos;
    }

    private static String customText;

    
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

    private static byte[] cellGrid = new byte[884];
    private static Task[] actorSlots = new Task[128];

    private static byte lastSlotIndex;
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
    private static boolean tileRedrawPending;
    private static int turnCount;
    private static byte numOfAircraftShot;
    private static byte numOfSamSitesShot;
    public static byte runDifficulty;

    public static int pendingPoints;
    public static boolean objectivesDone;

    /**
     * Reads three bytes in order: volume, difficulty, and a flag where 0 sets cheatUsed.
     * Returns the offset just past them.
     */
    public static final int readHeader(final byte[] bytes, int offset) {
        Main.setVolume(bytes[offset++]);
        Main.difficulty = bytes[offset++];
        Main.cheatUsed = (bytes[offset++] == 0);
        return offset;
    }

    private static int stepWrapped(final int n, final int n2, final int n3) {
        int n4;
        if ((n4 = n + n3) >= n2) {
            n4 = 0;
        }
        if (n4 < 0) {
            n4 = n2 - 1;
        }
        return n4;
    }

    public static String getOptionLabel(final int n) {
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
    
    public static int getOptionCount() {
        return 2;
    }

    public static final int readIntLe(final byte[] array, final int n) {
        return ((array[n] & 0xFF) | (array[n + 1] << 8 & 0xFF00) | (array[n + 2] << 16 & 0xFF0000) | (array[n + 3] << 24 & 0xFF000000));
    }

    public static final int readRange(final byte[] bytes, final int n, final int n2) {
        return readNumber(bytes, n, n2);
    }

    public static String getAppVersion() {
        setText(getString(159));
        String s;
        if ((s = instance.getAppProperty("MIDlet-Version")) == null) {
            s = "";
        }
        // textBuffer is shared, so the returned String must be taken before the next setText
        // rewrites it.
        replacePlaceholder(textBuffer, 0, s);
        return textBuffer.toString();
    }

    public static String getHelpTopicText() {
        int n;
        // Topics 3 and 4 both map to offset 5. Topics 0..2 use strings 152..154, and both 3 and 4
        // use string 157.
        if ((n = Main.optionSelection) == 3) {
            ++n;
        }
        if (n == 4) {
            ++n;
        }
        return getString(152 + n);
    }

    public static int getHelpTopicCount() {
        return 3;
    }

    public static String getHelpTopicName(int n) {
        // Topics 0..2 use strings 140..142, and topics 3 and 4 both use string 145.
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
            Main.update_text = false;
            return true;
        }
        return false;
    }

    /**
     * Returns the current text stored in this class.
     */
    public static String getCurrentText() {
        return customText;
    }

    /**
     * Sets the current game mode, sets objectivesDone and triggers action 70.
     */
    public static final void setMode(final int mode) {
        Main.mode = mode;
        Main.objectivesDone = true;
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
        Main.message_ticks = getTicks();
    }

    /**
     * Draws the current message; it is dropped 3500 ms after it was set.
     */
    public static final void drawMessage() {
        if (Main.message_buffer != null) {
            applyClipPacked(LayoutBounds.messageBottomLine);
            fillBackground(8930542);
            popClip();
            applyClipPacked(LayoutBounds.messageBox);
            fillBackground(0x0);
            applyClipPacked(LayoutBounds.messageTextBox);
            final int n = getTicks();
            if (Main.message_ticks <= n) {
                drawString(0, Main.message_buffer.toString(), 3);
                if (n - Main.message_ticks > 3500) {
                    Main.message_buffer = null;
                }
            }
            else {
                Main.message_buffer = null;
            }
            popClip();
            popClip();
            applyClipPacked(LayoutBounds.messageTopLine);
            fillBackground(8960989);
            popClip();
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
    public static final int pixelsToFixed(final int n) {
        return (n << 16) / 12;
    }

    /**
     * Converts a 16.16 fixed-point tile value back to pixels.
     */
    public static final int fromFixed(final int n) {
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
    public static final void drawActorsInRect(final int n, final int n2,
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
        final int n = task.priority();
        for (; taskChain2 != null && taskChain2.priority() <= n; taskChain2 = taskChain2.findNextActive()) {
            taskChain = taskChain2;
        }
        for (; taskChain != null && taskChain.priority() > n; taskChain = taskChain.findPrevActive()) {
            taskChain2 = taskChain;
        }
        Task.link(taskChain, task);
        Task.link(task, taskChain2);
        if (taskChain == null) {
            Main.taskChain = task;
        }
    }

    /**
     * Unlinks an actor from the list.
     */
    public static final void unlinkActor(final Task task) {
        if (task == Main.taskChain) {
            Main.taskChain = task.findNextActive();
        }
        Task.link(task.findPrevActive(), task.findNextActive());
    }

    /**
     * Gets an actor given a specific slot.
     */
    public static final Task getActorBySlot(final byte b) {
        return Main.actorSlots[-(b + 1)];
    }

    /**
     * Registers an actor in the slot and insert it in the cellGrid array.
     */
    public static final void registerActor(final Task task) {
        // Trims first, so a slot can be freed when all 127 are registered.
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
        final int oldX = fixedToInt(pointX(n));
        final int x = task.getX();
        final int oldY = fixedToInt(pointY(n));
        final int y = task.getY();
        if (x != oldX || y != oldY) {
            unplaceActorFromGrid(task, oldX, oldY);
            placeActorInGrid(task);
        }
    }

    /**
     * When all slots are in use, removes the first actor for which isBlocking() holds.
     */
    private static final void trimActorSlots() {
        // Acts only when all 127 slots are in use. If no actor is blocking, nothing is removed.
        if (Main.actorCount < 127) {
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

    private static final void placeActorInGrid(final Task task) {
        final int x = task.getX();
        final int y = task.getY();
        task.parentIndex = getRawCell(x, y);
        setRawCell(x, y, task.tag);
    }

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
            return n >> 16;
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
        final int n3 = (tileLevel(getCellAt(n, n2), tileAt(n,
                n2)) == 1) ? 1 : 0;
        Task task;
        if ((task = getActorAt(n, n2)) == null) {
            cellGrid[n2 * Main.mapWidth + n] = b;
        } else {
            byte parentIndex;
            while ((parentIndex = task.parentIndex) < 0) {
                task = getActorBySlot(parentIndex);
            }
            task.parentIndex = b;
        }
        invalidateCell(n, n2);
        // The cache code redraws a tile for which tileLevel returns 1 over its left, upper and
        // upper-left neighbours, so those cached tiles go stale too.
        if (n3 != 0 || tileLevel(b, tileAt(n, n2)) == 1) {
            invalidateCell(n - 1, n2);
            invalidateCell(n, n2 - 1);
            invalidateCell(n - 1, n2 - 1);
        }
    }

    /**
     * Gets the actor at the specified position if that cell is a slot.
     */
    public static final Task getActorAt(final int n, final int n2) {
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
        if (n < 0 || n >= mapWidth || n2 < 0 || n2 >= mapHeight) {
            return 0;
        }
        byte b;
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
        while (Main.actorSlots[Main.lastSlotIndex] != null) {
            if (++Main.lastSlotIndex == 127) {
                Main.lastSlotIndex = 0;
            }
        }
        Main.actorSlots[Main.lastSlotIndex] = task;
        task.tag = (byte) -(Main.lastSlotIndex + 1);
    }

    private static final void freeSlot(final Task task) {
        Main.actorSlots[-(task.tag + 1)] = null;
    }

    /**
     * Initializes the cache.
     */
    public static final void initCache() {
        // Built only once, so later changes to viewWidth or viewHeight do not resize the cache.
        if (Main.cacheImage == null) {
            Main.cacheWidthTiles = viewWidth / 12 + ((viewWidth % 12 > 0) ? 2
                    : 1);
            Main.cacheHeightTiles = viewHeight / 12 + ((viewHeight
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
            updateCache(Main.cameraX, Main.cameraY);
        }
        // cameraX and cameraY are in pixels. The view starts at cache pixel (n2, n3),
        // and any part beyond the cache's right or bottom edge is drawn from the cache's start.
        // Example: cacheWidth 192 and offset 300 give n2 = 108 and n5 = 84, so a 176-pixel panel
        // takes its right 92 pixels from cache x 0.
        final int n2 = Main.cameraX % Main.cacheWidth;
        final int n3 = Main.cameraY % Main.cacheHeight;
        final int n5 = Main.cacheWidth - n2;
        final int n6 = Main.cacheHeight - n3;
        Main.applyClipPacked(LayoutBounds.worldView);
        final int n7 = (Main.viewWidth < n5) ? Main.viewWidth : n5;
        final int n8 = (Main.viewHeight < n6) ? Main.viewHeight : n6;
        graphics.drawImage(Main.cacheImage, -n2, -n3, 20);
        if (n6 < Main.viewHeight) {
            setClip(graphics, 0, n6, n7, Main.viewHeight - n6);
            graphics.drawImage(Main.cacheImage, -n2, n6, 20);
        }
        if (n5 < Main.viewWidth) {
            setClip(graphics, n5, 0, Main.viewWidth - n5, n8);
            graphics.drawImage(Main.cacheImage, n5, -n3, 20);
        }
        if (n5 < Main.viewWidth && n6 < Main.viewHeight) {
            setClip(graphics, n5, n6, Main.viewWidth - n5, Main.viewHeight - n6);
            graphics.drawImage(Main.cacheImage, n5, n6, 20);
        }
        Main.popClip();
    }

    /**
     * Returns whether the tile at the given map cell has to be redrawn into the cache.
     */
    private static final boolean needsRedraw(final int n, final int n2) {
        if (Main.repaintAll) {
            return true;
        }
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
        if (Main.cacheRowOffset > n5 + Main.cacheHeightTiles) {
            Main.cacheRowOffset = n5 + Main.cacheHeightTiles;
        }
        if (Main.cacheColumnOffset > n4 + Main.cacheWidthTiles) {
            Main.cacheColumnOffset = n4 + Main.cacheWidthTiles;
        }
        if (n5 < Main.cacheRowOffset) {
            for (; n5 < Main.cacheRowOffset; ++n5) {
                final int n16 = n5 * 12 % Main.cacheHeight;
                for (int n = n4; n <= n12; ++n) {
                    if (needsRedraw(n, n5)) {
                        final int tileX = n * 12 % Main.cacheWidth;
                        clipTile(tileX, n16, n6, n7, n8, n9);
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
                        final boolean b4 = n5 == Main.cacheRowOffset - 1;
                        if (b4) {
                            clipRect(Main.cacheGraphics, tileX - 12,
                                    n16 - 12, 24, 24);
                        }
                        if (b2) {
                            final byte right = getCellAt(n + 1, n5);
                            if (tileLevel(right, tileAt(n + 1, n5)) == 1) {
                                drawTile(Main.cacheGraphics, right, n + 1, n5,
                                        tileX + 12, n16);
                            }
                        }
                        if (b3 || b4) {
                            final byte below = getCellAt(n, n5 + 1);
                            if (tileLevel(below, tileAt(n, n5 + 1)) == 1) {
                                drawTile(Main.cacheGraphics, below, n,
                                        n5 + 1, tileX, n16 + 12);
                            }
                        }
                        if (b2 && b3 || b4) {
                            final byte diagonal = getCellAt(n + 1, n5 + 1);
                            if (tileLevel(diagonal, tileAt(n + 1, n5 + 1)) == 1) {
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
                        final boolean b6 = n22 == Main.cacheHeightTiles - 1 || i == n15;
                        final boolean b7 = n4 == Main.cacheColumnOffset - 1;
                        if (b7) {
                            clipRect(Main.cacheGraphics, n21 - 12,
                                    tileY - 12, 24, 24);
                        }
                        if (b5 || b7) {
                            final byte right = getCellAt(n4 + 1, i);
                            if (tileLevel(right, tileAt(n4 + 1, i)) == 1) {
                                drawTile(Main.cacheGraphics, right, n4 + 1, i,
                                        n21 + 12, tileY);
                            }
                        }
                        if (b6) {
                            final byte below = getCellAt(n4, i + 1);
                            if (tileLevel(below, tileAt(n4, i + 1)) == 1) {
                                drawTile(Main.cacheGraphics, below, n4, i + 1,
                                        n21, tileY + 12);
                            }
                        }
                        if (b5 && b6 || b7) {
                            final byte diagonal = getCellAt(n4 + 1, i + 1);
                            if (tileLevel(diagonal, tileAt(n4 + 1, i + 1)) == 1) {
                                drawTile(Main.cacheGraphics, diagonal, n4 + 1,
                                        i + 1, n21 + 12, tileY + 12);
                            }
                        }
                    }
                }
            }
        }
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
                        if (tileLevel(right, tileAt(k + 1, j)) == 1) {
                            drawTile(Main.cacheGraphics, right, k + 1, j,
                                    tileX + 12, n24);
                        }
                    }
                    if (b9) {
                        final byte below = getCellAt(k, j + 1);
                        if (tileLevel(below, tileAt(k, j + 1)) == 1) {
                            drawTile(Main.cacheGraphics, below, k, j + 1,
                                    tileX, n24 + 12);
                        }
                    }
                    if (b8 && b9) {
                        final byte diagonal = getCellAt(k + 1, j + 1);
                        if (tileLevel(diagonal, tileAt(k + 1, j + 1)) == 1) {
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
        setClip(Main.cacheGraphics, 0, 0, Main.cacheWidth, Main.cacheHeight);
        Main.cacheColumnOffset = pixelX / 12;
        Main.cacheRowOffset = pixelY / 12;
        Main.repaintAll = false;
    }

    /**
     * Resets the run counters.
     */
    public static final void resetRunCounters() {
        resetCounters();
    }

    /**
     * Resets the run counters and sets the level to the difficulty.
     */
    public static final void resetCounters() {
        Main.turnCount = 0;
        Main.numOfAircraftShot = 0;
        Main.numOfSamSitesShot = 0;
        Main.score = 0;
        Main.runDifficulty = (byte) Main.difficulty;
        Main.pendingPoints = 0;
    }

    /**
     * Increments the turn counter that the "Turn n" banner shows.
     */
    public static final void incrementTurnCount() {
        ++Main.turnCount;
    }

    /**
     * Counts an event by its type.
     */
    public static final void countEvent(final int n) {
        switch (n) {
            case 7: {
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
        showScore(getScore());
    }

    /**
     * Returns the current score.
     */
    public static final int getScore() {
        return Main.score;
    }
  public static int closedCount;
  private static int hitCount;
  private static boolean finished;
  public static Unit[] playerUnits = new Unit[1];
  private static byte[] tileMap = new byte[884];
  public static int experience;
  public static Clock gameTimer = new Clock(getClock());

  public static void computeTotal() {
    boolean hidden = editMode && experience == 0;
    pendingPoints = tableValue(11, 0, 0) * (stageIndex + 1);
    int visible = countOptionalDone();
    int countOne = tableValue(11, 0, 1);
    pendingPoints += countOne * visible;
    if (!hidden) {
      int total2;
      // turnCount is the divisor here, so it must be nonzero before this runs; markStarted lifts
      // 0 to 1. The share is capped at tableValue(11, 0, 2).
      int partial = min(total2 = tableValue(11, 0, 2), total2 * tableValue(10, stageIndex, 6) / turnCount);
      pendingPoints += partial;
    }
    // Integer division truncates, so a table value of 50 with score 3 adds 15.
    int bonus = tableValue(11, 0, 8) * score / 10;
    pendingPoints += bonus;
    int countThree = tableValue(11, 0, 3);
    pendingPoints += countThree * numOfAircraftShot;
    int countFour = tableValue(11, 0, 4);
    pendingPoints += countFour * numOfSamSitesShot;
    switch (runDifficulty) {
    case 0:
      pendingPoints >>= 1;
      return;
    case 2:
      pendingPoints <<= 1;
      return;
    default:
      return;
    }
  }

  public static final void markStarted() {
    if (turnCount == 0) {
      turnCount = 1;
    }
  }

  public static final int getTurnCount() {
    return turnCount;
  }

  public static void refreshState() {
    initObjectives();
  }

  public static final void initObjectives() {
    int stage = listSelection;
    if (objectiveStates == null) {
      objectiveStates = new byte[5][2];
    }
    requiredObjectiveCount = 0;
    closedCount = 0;
    int skipped = 0;
    stageIndex = stage;
    for (int slot = 0; slot < 5; ++slot) {
      int entry = tableValue(10, stage, slot);
      // In edit mode no row is written, so objectiveStates keeps whatever the previous stage left
      // there.
      if (!editMode) {
        if (isOpen(entry)) {
          if (isMarked(entry)) {
            ++requiredObjectiveCount;
          }
          // Open entries are packed to the front of objectiveStates. With slot 0 closed, slot 1 lands
          // in row 0. Rows after the last open entry keep their old values.
          objectiveStates[slot - skipped][0] = extractIndex(entry);
          objectiveStates[slot - skipped][1] = 0;
        } else {
          ++skipped;
          if (isMarked(entry)) {
            ++closedCount;
          }
        }
      }
    }
    finished = false;
  }

  public static final boolean isMarked(int flags) {
    if ((flags & 16) == 16) {
      return true;
    }
    return false;
  }

  public static final boolean isOpen(int flags) {
    if ((flags & 32) != 32) {
      return true;
    }
    return false;
  }

  private static final byte extractIndex(int value) {
    return (byte)(value & 15);
  }

  public static final boolean isMarkerActive(byte id) {
    // Ids of 6 and up skip the row check. Ids 6 and 7 are always playable, and ids of 8 and above
    // are playable only in edit mode.
    if (id - 1 > 4) {
      if (!editMode && id >= 8) {
        return false;
      }
      return true;
    }
    if (objectiveStates[id - 1][1] == 1) {
      return false;
    }
    // Within the first requiredObjectiveCount rows, an id unlocks only after the row before it is done
    // (state 1).
    if (id > 1 && id - 1 < requiredObjectiveCount) {
      if (objectiveStates[id - 1 - 1][1] == 1) {
        return true;
      }
      return false;
    }
    return true;
  }

  public static final void reachMarker(Unit unit, byte slot) {
    // The command is applied before the slot range check, so a slot outside 1 to 10 still reaches
    // handleTrigger.
    handleTrigger(unit, slot);
    if (slot < 1 || slot > 10) {
      return;
    }
    switch (stageIndex) {
    case 0:
      if (unit.friendly) {
        objectiveStates[slot - 1][1] = 1;
        setMessage(getString(33));
        clearCommandAt(unit.getX(), unit.getY());
        if (slot == 1) {
          setMode(1);
          return;
        }
        if (slot == 3) {
          addScore(20);
          return;
        }
      }
      break;
    case 1:
      if (unit.friendly) {
        if (slot == 2) {
          ++hitCount;
          if (hitCount == 3) {
            setMessage(getString(33));
            objectiveStates[1][1] = 1;
          } else {
            setMessage(getString(21));
          }
        } else {
          objectiveStates[slot - 1][1] = 1;
          setMessage(getString(33));
          if (slot == 1) {
            setMode(1);
          }
        }
        clearCommandAt(unit.getX(), unit.getY());
      }
      break;
    case 2:
      reachStage2Marker(unit, slot);
      break;
    case 3:
      break;
    case 4:
      break;
    default:
      break;
    }
  }

  private static final void reachStage2Marker(Unit unit, byte slot) {
    if (unit.friendly) {
      if (slot == 2) {
        clearCommandAt(unit.getX(), unit.getY());
      } else if (objectiveStates[slot - 1][1] != 1) {
        objectiveStates[slot - 1][1] = 1;
        setMessage(getString(33));
        clearCommandAt(unit.getX(), unit.getY());
        if (slot == 4) {
          addScore(20);
        }
      }
    }
  }

  public static final boolean allCleared() {
    for (int index = 0; index < requiredObjectiveCount; ++index) {
      if (objectiveStates[index][1] != 1) {
        return false;
      }
    }
    return true;
  }

  public static boolean isComplete() {
    return allCleared();
  }

  public static boolean isRunOver() {
    for (int index = 0; index < requiredObjectiveCount; ++index) {
      if (objectiveStates[index][1] == 2) {
        return true;
      }
    }
    if (finished) {
      return true;
    }
    return false;
  }

  public static final void completeAllObjectives() {
    for (int index = 0; index < 5; ++index) {
      if (objectiveStates[index][0] != 0) {
        objectiveStates[index][1] = 1;
      }
    }
  }

  public static final void clearObjectives() {
    for (int index = 0; index < 5; ++index) {
      objectiveStates[index][0] = 0;
      objectiveStates[index][1] = 0;
    }
    requiredObjectiveCount = 0;
    // -1 means no stage is set; initObjectives later sets stageIndex from listSelection.
    stageIndex = -1;
    hitCount = 0;
    closedCount = 0;
    objectivesDone = false;
    finished = false;
  }

  public static final String buildStatus(boolean showEq) {
    // stageIndex is -1 after clearObjectives, which selects string 181; stage 0 selects string 182.
    setText(getString(180 + stageIndex + 2));
    for (int slot = 0; slot < 5; ++slot) {
      StringBuffer buf;
      int pos;
      String s;
      switch (objectiveStates[slot][1]) {
      case 0:
        buf = textBuffer;
        pos = slot;
        s = showEq ? "=" : "\u00bd";
        replacePlaceholder(buf, pos, s);
        break;
      case 1:
        replacePlaceholder(textBuffer, slot, "\u00a4");
        break;
      case 2:
        replacePlaceholder(textBuffer, slot, "=");
        break;
      }
    }
    return textBuffer.toString();
  }

  public static String statusText() {
    return buildStatus(false);
  }

  public static final int countOptionalDone() {
    int count = 0;
    // Only rows from requiredObjectiveCount up are counted, and a zero index marks an empty row.
    for (int slot = requiredObjectiveCount; slot < 5; ++slot) {
      if (objectiveStates[slot][0] != 0 && objectiveStates[slot][1] == 1) {
        ++count;
      }
    }
    return count;
  }

  public static final void onUnitKilled(Unit unit) {
    countEvent(unit.typeId);
    if (unit.typeId >= 1 && unit.typeId <= 13 && unit.typeId != 11) {
      Task.create(instance, (byte)16, 0, unit.position);
    }
    if (unit.typeId == 0 || unit.typeId == 13 || stageIndex == 3 && editMode && Unit.retreatDisabled && unit.typeId == 10) {
      finished = true;
      // Unfinished rows are set to state 2 unless every row is done and objectivesDone is set.
      if (!allCleared() || !objectivesDone) {
        for (int index = 0; index < requiredObjectiveCount; ++index) {
          if (objectiveStates[index][1] != 1) {
            objectiveStates[index][1] = 2;
          }
        }
      }
    }
  }

  public static final void flushPending() {
    if (finished) {
      handleAction(67);
    }
  }

  public static final void showScore(int score) {
    StringBuffer buffer;
    replacePlaceholder(buffer = new StringBuffer(getString(27)), 0, String.valueOf(score));
    setMessageBuffer(buffer);
    if (stageIndex == 1 && score >= 100 && objectiveStates[2][1] != 1) {
      objectiveStates[2][1] = 1;
      setMessage(getString(33));
    }
  }

  public static final void revealHint() {
    if (objectiveStates[1][1] != 1) {
      long pos;
      centerCamera(pos = findCommand(14));
      Task.startBurst(pointX(pos) >> 16, pointY(pos) >> 16, 999, 4, false);
      objectiveStates[1][1] = 1;
    }
  }

  public static void finishTurn() {
    checkFinish();
  }

  public static final void checkFinish() {
    if (allCleared() && !objectivesDone) {
      setMode(1);
    }
    clearPressed();
    clearHeld();
  }

  public static int getMissionCount() {
    return 3;
  }

  public static final String formatLevel(int level) {
    setText(getString(107 + level + 2));
    replacePlaceholder(textBuffer, 0, String.valueOf(level + 1));
    return textBuffer.toString();
  }

  public static String levelLabel(int level) {
    return formatLevel(level);
  }

  public static final boolean isSolidAt(Task task, int x, int y, boolean checkLock) {
    byte cell = getCellAt(x, y);
    if (x < mapWidth - 1 && y < mapHeight - 1) {
      if (isWall(cell)) {
        return true;
      }
      if (blocksMovement(tileAt(x, y))) {
        return true;
      }
      if (checkLock) {
        return task.hasBlockerAt(x, y);
      }
      return false;
    }
    return true;
  }

  public static final boolean isRaisedCell(int cell) {
    if (1 == tableValue(8, cell, 3)) {
      return true;
    }
    return false;
  }

  public static final boolean isSpecialTile(byte tile) {
    if (tile != 62 && tile != 63 && tile != 64 && tile != 65 && tile != 66 && tile != 67 && tile != 49 && !isSwitchCell(tile)) {
      return false;
    }
    return true;
  }

  public static final void drawTile(Graphics graphics, byte tile, int mapX, int mapY, int px, int py) {
    byte cellBelow = getCellAt(mapX, mapY - 1);
    byte cellAbove = getCellAt(mapX + 1, mapY);
    byte cellLeft = getCellAt(mapX, mapY + 1);
    byte cellRight = getCellAt(mapX - 1, mapY);
    int x6 = px + 6;
    int y6 = py + 6;
    int x12 = px + 12;
    int y12 = py + 12;
    if (tile >= 32 && tile <= 55) {
      drawTileEdges(graphics, tile, px, py, cellBelow, cellRight, cellAbove, cellLeft);
    } else if (tile == 74) {
      drawFrame(graphics, 77, x6, y6);
      drawFrame(graphics, 77, x12, y6);
      drawFrame(graphics, 77, x6, y12);
      drawFrame(graphics, 77, x12, y12);
    } else if (tile >= 1 && tile <= 28) {
      drawFrameAt(graphics, 11, px, py, tile - 1);
    } else if (tile >= 29 && tile <= 31) {
      if (tile == 29 && cellBelow != 0) {
        drawFrameAt(graphics, 11, px, py, cellBelow - 1);
      } else if (cellLeft != 0) {
        drawFrameAt(graphics, 11, px, py, cellLeft - 1);
      } else {
        drawFrameAt(graphics, 11, px, py, 1);
      }
      drawFrameAt(graphics, 11, px, py, tile - 1);
    } else if (tile != 56 && tile != 60) {
      if (tile != 57) {
        if (tile >= 62 && tile <= 66) {
          drawFrameAt(graphics, 20, px, py, tile - 62);
          graphics.setColor(7820612);
          if (isRaisedCell(cellBelow)) {
            graphics.fillRect(px, py, 12, 6);
          }
          if (isRaisedCell(cellRight)) {
            graphics.fillRect(px, py, 6, 12);
          }
          if (isRaisedCell(getCellAt(mapX - 1, mapY - 1))) {
            graphics.fillRect(px, py, 6, 6);
          }
        } else {
          graphics.setColor(tileColor(tile));
          graphics.fillRect(px, py, 12, 12);
        }
      } else {
        graphics.setColor(7820612);
        graphics.fillRect(px, py, 12, 12);
        if (cellRight != 57 && cellRight != 56) {
          if (cellLeft != 57 && cellLeft != 56) {
            if (!isRaisedCell(cellRight) && !isRaisedCell(cellAbove)) {
              drawFrameAt(graphics, 27 + (tile - 56 >> 1), x12, y12 + 3, 1);
            } else {
              drawFrameAt(graphics, 27 + (tile - 56 >> 1), px + 2, y12 + 3, 0);
            }
          } else {
            drawFrameAt(graphics, 27 + (tile - 56 >> 1), x12, y6 - 2, 1);
          }
        } else {
          drawFrameAt(graphics, 27 + (tile - 56 >> 1), x12, y12 + 3, 0);
        }
      }
    } else {
      graphics.setColor(7820612);
      graphics.fillRect(px, py, 12, 12);
      if (!isRaisedCell(cellRight) && !isRaisedCell(cellAbove)) {
        drawFrameAt(graphics, 27 + (tile - 56 >> 1), x12 - 1, y12 + 3, 0);
      } else {
        drawFrameAt(graphics, 27 + (tile - 56 >> 1), x12 - 1, y12 + 2, 1);
      }
    }
    drawOverlay(graphics, mapX, mapY, px, py, cellBelow, cellRight);
  }

  private static void drawTileEdges(Graphics graphics, byte tile, int x, int y, byte up, byte left, byte right, byte down) {
    int x6 = x + 6;
    int y6 = y + 6;
    int x12 = x + 12;
    int y12 = y + 12;
    boolean leftFlag = isRaisedCell(left);
    boolean rightFlag = isRaisedCell(right);
    boolean upFlag = isRaisedCell(up);
    boolean downFlag = isRaisedCell(down);
    boolean fallback = false;
    if (leftFlag && upFlag) {
      // The corner frame is drawn only while stageIndex is below 6.
      if (stageIndex < 6) {
        drawFrameAt(graphics, 11, x, y, 27);
      }
    } else if (!leftFlag) {
      if (isSpecialTile(left)) {
        graphics.setColor(tileColor(left));
        graphics.fillRect(x, y, 12, 12);
      } else {
        fallback = true;
      }
    } else if (!upFlag) {
      if (isSpecialTile(up)) {
        graphics.setColor(tileColor(up));
        graphics.fillRect(x, y, 12, 12);
      } else {
        fallback = true;
      }
    }
    if (fallback) {
      drawFrameAt(graphics, 11, x, y, 27);
    }
    if (upFlag) {
      byte frame = !isSwitchCell(up) && tableValue(8, up, 1) == 1 ? (up != 0 ? up : tile) : tile;
      // Frames are numbered from tile 32, so tile 32 draws frame 0. blockFaceImage() is passed where
      // other calls pass a frame-set number.
      drawFrameAt(graphics, blockFaceImage(), x12, y6, frame - 32);
    }
    if (leftFlag) {
      byte frame = !isSwitchCell(left) && tableValue(8, left, 1) == 1 ? (left != 0 ? left : tile) : tile;
      drawFrameAt(graphics, blockFaceImage(), x6, y12, frame - 32);
    }
    if (upFlag || downFlag || leftFlag || rightFlag) {
      drawFrameAt(graphics, blockFaceImage(), x12, y12, tile - 32);
    }
  }

  private static void drawOverlay(Graphics graphics, int x, int y, int px, int py, byte cell, byte left) {
    byte tile;
    if ((tile = tileAt(x, y)) == 0) {
      return;
    }
    int x6 = px + 6;
    int y6 = py + 6;
    int x12 = px + 12;
    int y12 = py + 12;
    switch (tile) {
    case 16:
    case 17:
    case 18:
      return;
    case 19:
    case 20:
      return;
    case 21:
      return;
    case 23:
    case 29:
      drawFrameAt(graphics, 25, x6, y6, isRaisedCell(cell) ? 1 : 0);
      break;
    case 24:
      drawFrame(graphics, 84, x12, y12);
      return;
    case 25:
    case 26:
    case 27:
    case 28:
    case 35:
    case 36:
    case 37:
    case 38:
      drawFrameAt(graphics, 81, x6, y6, tile - 25);
      break;
    case 30:
    case 31:
      if (isRaisedCell(left)) {
        drawFrameAt(graphics, 86, x12, y12, tile - 30 + 2);
      } else {
        drawFrameAt(graphics, 86, x12, y12, tile - 30);
      }
      break;
    case 40:
      drawFrame(graphics, 35, x6, y6);
      return;
    default:
      return;
    }
  }

  public static final int tileLevel(byte a, byte b) {
    if (1 == tableValue(8, a, 0)) {
      return 1;
    }
    if (b > 0) {
      return tableValue(9, b, 0);
    }
    return 0;
  }

  public static final boolean isWall(byte tile) {
    if (1 == tableValue(8, tile, 2)) {
      return true;
    }
    return false;
  }

  public static final boolean blocksMovement(byte tile) {
    if (tile == 0) {
      return false;
    }
    // In column 1 of table 9, bit 1 marks tiles that block movement, bit 2 tiles that block
    // sight and bit 4 breakable tiles. Tile 0 never blocks movement.
    if ((tableValue(9, tile, 1) & 1) == 1) {
      return true;
    }
    return false;
  }

  public static final boolean stopsShotAt(int x, int y, int range) {
    if (blocksSightAt(x, y, range)) {
      return true;
    }
    if (isWall(getCellAt(x, y)) || blocksMovement(tileAt(x, y))) {
      if (range <= 2) {
        return false;
      }
      if (nextRandomBelow(100) < 20 + range) {
        return true;
      }
    }
    return false;
  }

  public static final boolean blocksSightAt(int x, int y, int range) {
    if (!isBlockingFor(getCellAt(x, y), range) && !blocksSight(tileAt(x, y), range)) {
      return false;
    }
    return true;
  }

  public static final boolean isBlockingFor(byte tile, int range) {
    if (1 == tableValue(8, tile, 1)) {
      return true;
    }
    if (tile != 35 && tile != 39 && tile != 41 && tile != 43 && tile != 33 && tile != 37 || range <= 8) {
      return false;
    }
    return true;
  }

  public static final boolean blocksSight(byte tile, int range) {
    if (tile <= 0) {
      return false;
    }
    // Tile 40 does not block sight at range 1 or below.
    if (range <= 1 && tile == 40) {
      return false;
    }
    if ((tableValue(9, tile, 1) & 2) == 2) {
      return true;
    }
    return false;
  }

  public static final boolean isBreakableTile(byte tile) {
    if (tile <= 0) {
      return false;
    }
    if ((tableValue(9, tile, 1) & 4) == 4) {
      return true;
    }
    return false;
  }

  public static final int tileColor(byte tile) {
    switch (tile) {
    case 32:
    case 58:
    case 59:
    case 62:
    case 63:
    case 64:
    case 65:
    case 66:
    case 67:
      return 7820612;
    case 1:
    case 3:
    case 19:
    case 30:
    case 40:
      return 10066346;
    case 28:
    case 38:
      return 4478327;
    default:
      return 14540270;
    }
  }

  public static final int blockFaceImage() {
    return 16;
  }

  public static final boolean canUseTileAt(Unit unit, int x, int y) {
    if (isSwitchCell(getCellAt(x, y))) {
      return true;
    }
    if (unit.friendly) {
      switch (tileAt(x, y)) {
      case 30:
      case 31:
      case 32:
      case 33:
        return true;
      }
    }
    return false;
  }

  public static final boolean isSwitchCell(byte tile) {
    switch (tile) {
    case 56:
    case 57:
    case 58:
    case 59:
    case 60:
    case 61:
      return true;
    }
    return false;
  }

  public static final byte tileAt(int x, int y) {
    if (x >= 0 && x < mapWidth && y >= 0 && y < mapHeight) {
      return stripMark(tileMap[x + y * mapWidth]);
    }
    return 0;
  }
    public static int playerCount;
    public static int playerCursor;

    public static Unit[] units = new Unit[20];
    public static int unitCount;

    private static Unit[] activeList;
    private static int activeListCount;
    private static int selectedEntry;
    private static int levelLoadMask;

    public static int controlMode;

    /**
     * Parallel arrays: commandType holds the command, commandX the x and commandY the y, all stored as
     * bytes.
     */
    private static byte[] commandType;
    private static byte[] commandX;
    private static byte[] commandY;
    private static int commandCount;

    public static int[] ints;

    private static byte[][] paths;
    private static int[] pathLengths;
    private static long[] pathStarts;

    public static int enemyCursor;
    private static Unit pendingObject;
    public static boolean hasKey;

    private static int dotCount;

    public static int lifecycleStage;

    public static int viewMarginX;
    public static int viewMarginY;
    public static int loadFlags;



    private static final void setTile(int x, int y, byte value)
    {
 
            tileMap[ x + y * mapWidth ] = value;
        
    }



    public static final void paintTile(int x, int y, byte value, boolean force )
    {
        
        byte tile;
        
        tile = stripMark( tileMap[ x + y * mapWidth ] );
        
        if ( ( ( tile >= 30 && tile <= 33 ) || tile == 68 ) && !force ) return;
        
        if ( ( tile < 78 && ( force || tile != 60 && tile != 61 ) ) || tile == 98 )
        {
                
            if ( tile != tileMap[ x + y * mapWidth ] )
            {
                
                value |= 0x80;
                
            }
            
            setTile( x, y, value );
            
        }
        
    }

    
    
    public static final void clearTiles()
    {
        
        for ( int k = 0; k < 884; k++ )
        {
            
            tileMap[ k ] = 0;
            
        }
        
    }



    public static final int readTileMap ( byte[] byteData, int start, boolean force )
    {
        
        int index = start + 4;
        
        for ( int y = 0; y < mapHeight; y++ )
        {
            
            for ( int x = 0; x < mapWidth; x++ )
            {
                
                placeTile( x, y, byteData[ index ], force );             
                
                index++;
                
            }
            
        }
        
        
        
        if ( force )
        {
            
            // turn each item towards an orthogonally adjacent path tile
            for ( int k = 0; k < unitCount; k++ )
            {
                
                Unit unit = units[k];
                
                boolean adjacent = false;
                
                int x = unit.getX();
                int y = unit.getY();
                
                for ( int i = x - 1; i <= x + 1 && !adjacent; i++ )
                {
                    
                    if ( i < 0 || i >= mapWidth ) continue;
                    
                    for ( int j = y - 1; j <= y + 1 && !adjacent; j++ )
                    {
                        
                        byte tile;
                        
                        if ( j >= 0 && j < mapHeight && abs( x - i ) + abs( y - j ) <= 1 && ( tile = tileAt( i, j ) ) >= 78 && tile <= 87 )
                        {
                            
                            adjacent = true;
                            
                            int dir = 4;
                            
                            if ( i < x ) dir = 8;
                            else if ( i > x ) dir = 2;
                            else if ( j < y ) dir = 1;

                            unit.setCommand( (byte) 2, (byte) dir );
                            
                            // Path tiles 78..87 give slots 0..9. These match the ten pathStarts
                            // entries and the sprite sheet ids used as pathLengths.
                            unit.pathIndex = tile - 78;
                            
                        }
                        
                    }
                    
                }
                
            }
            
        }
        
        
        
        return index;
    
    }



    public static final int readTileLayer( byte[] byteData, int start )
    {

        commandCount = readIntLe( byteData, start );

        int index = start + 4;
        
        int e = 0;
        
        commandType = new byte[ commandCount ];
        commandX = new byte[ commandCount ];
        commandY = new byte[ commandCount ];
        
        for ( int y = 0; y < mapHeight; y++ )
        {
            
            for ( int x = 0; x < mapWidth; x++ )
            {

                e = applyTileCommand( x, y, byteData[ index++ ], e );                    
                
            }
            
        }
        
        return index;
        
    }

    private static final void placeTile( int x, int y, byte type, boolean force )
    {
        
        long position = packPoint( intToFixed( x ) + 32768, intToFixed( y ) + 32768 );
        
        if ( isSpawnTile( type ) )
        {
            
            if ( force ) spawnObject( position, type );

        }
        else
        if ( type >= 99 && type <= 101 )
        {
            
            
            if ( force && difficulty != 0 && ( ( difficulty == 1 ? 28 : 60 ) > nextRandomBelow( 100 ) ) )
            {
                
                spawnObject( position, (byte) ( 3 + ( type - 99 ) ) );
                
            }
                
        }
        else
        {
            
            if ( isMarkerTile( type ) )
            {
                
                Task.create( instance, (byte) ( 7 + ( type - 51 ) ), 0, position );
                
            }
            
            if ( type >= 78 && type <= 87 )
            {
                
                setPathStart( type - 78, fixedPoint( x, y ) );
                
            }
            
            setTile( x, y, type );
            
        }
        
    }

    private static final int applyTileCommand( int x, int y, byte command, int e )
    {
        
        if ( command == 0 || !editMode && command >= 26 ) return e;
        
        if ( command >= 1 && command <= 10 )
        {

            if ( !editMode && ( command - 1 < closedCount ) )
            {
                
                return e;
                
            }
            
            Task.create( instance, (byte) 6, command, fixedPoint( x, y ) );
            
        }
        else
        if ( command >= 22 && command <= 25 )
        {

            Unit unit;
            
            if ( ( unit = getObjectAt( x, y ) ) != null )
            {

                switch ( command )
                {
                    
                    case 22:
                        
                        unit.setFacing(1);
                        
                        break;
                        
                    case 23:
                        
                        unit.setFacing(2);
                        
                        break;
                        
                    case 24:
                        
                        unit.setFacing(4);
                        
                        break;
                    
                    case 25:
                        
                        unit.setFacing(8);
                        
                        break;
                    
                }
                
            }

            return e;
            
        }
        else
        if ( command == 19 )
        {

            Unit unit;

            if ( ( unit = getObjectAt( x, y ) ) != null )
            {

                unit.aiState = 1;
                  
                unit.pathIndex = -1;
                
            }

            return e;
            
        }
        
        
        
        commandType [ e ] = command;
        
        commandX [ e ] = (byte) x;
        commandY [ e ] = (byte) y;
        
        markTile( x, y );
        
        e++;
        
        return e;
        
    }



    public static final int intToFixed ( int value )
    {
        
        return value << 16;
        
    }

    private static final void spawnObject( long point, byte type )
    {
        
        if ( type == 2 && playerCursor < playerCount && !editMode )
        {
          
            playerUnits[ playerCursor ].place( point );
            
            playerCursor++;
            
        }
        else
        if ( type >= 3 && type <= 9 )
        {
            
            // By operator precedence, type 8 never spawns. Type 9 spawns only in edit mode or when
            // stageIndex is 5.
            if ( ( !editMode && stageIndex != 5 ) && type == 9 || type == 8 ) return;
            
            Unit unit;
            
            ( unit = new Unit( instance, (byte) 0, unitCount++, false, 7 + ( type - 3 ) ) ).rearm();
            
            unit.place( point );
            
            units[ unit.weight ] = unit;
            
        }
        
    }

    private static final boolean isSpawnTile( byte tile )
    {
        
        if ( tile >= 1 && tile <= 13 ) return true;
        
        return false;
        
    }

    private static final boolean isMarkerTile( byte type )
    {
        
        switch ( type )
        {
            
            case 51:
            case 52:
            case 53:
            case 54:
            case 55:
            case 56:
            case 57:
            case 58:
            case 59:
                
                return true;
            
            default:
                
                return false;
                
        }
        
    }
 
    

    public static void resetState()
    {

        progress[1] = 0;
        
        progress[0] = 4;
        
    }

    
    
    public final void startLoading()
    {
            
        try
        {
            
            while ( !refreshIfChanged( levelLoadMask, -1, -1, true, false ) );
            
            resetState();
                        
            while( !advanceStep() );
               
        }
        catch ( Exception ex )
        {

        }
        
        
        synchronized ( lock )
        {

            handleAction( 61 );
            
        }
        
    }  
    
    
    
    public static final boolean advanceStep()
    {

        switch ( progress[1] )
        {
            
            case 1:
                
                readResourceChunk( "/levels", levelIndex, false );
                
                break;
                
            case 2:
                
                loadLevel( ioBuffer, 0, false );
                
                break;
                
            case 3:
                
                markCacheDirty();
                
                break;
                
            case 4:
                
                // keep the loading screen up for at least a second
                if ( elapsedMillis() < 1000 )
                {
                    
                    try
                    {
                        
                        Thread.sleep( 1000 - elapsedMillis() );
                        
                    }
                    catch ( InterruptedException e )
                    {
                    
                    }
                    
                }
                
                return true;
                
            default:
                
                break;
                
        }
        
        progress[1]++;
        
        return false;
        
    }




    public static final int loadLevel( byte[] byteData, int start, boolean force )
    {
        
        mapWidth = byteData[start++];
        mapHeight = byteData[start++];
        
        int index = start;
        
        index = readCells( byteData, index );
        
        // The tile pass receives the inverse of force, so objects are spawned and units turned
        // only when force is false.
        index = readTileMap( byteData, index, !force );
        
        index = readTileLayer( byteData, index );
            
        return readPaths( byteData, index );
        
    }
    
    
    
    public static final void clearLevel()
    {
        
        selectLeader();
        
        drainActors();
        
        clearMessage();
        
        playerUnits[0] = null;
        playerCount = 0;
        
        for ( int i = 0; i < unitCount; i++ )
        {
            
            units[ i ] = null;
            
        }
        
        unitCount = 0;
        
        
        
        activeList = null;
        activeListCount = 0;
        
        playerCursor = 0;
        
        clearTiles();
        
        clearTileData();
        
        Task.reset();
        
    }
    
    
    
    private static final int readCells( byte[] byteData, int start )
    {
      
        int index = start + 4;
        
        for ( int y = 0; y < mapHeight; y++ )
        {
            
            for ( int x = 0; x < mapWidth; x++ )
            {
                
                setCell( x, y, byteData[ index ] );
                
                index++;
                
            }
            
        }
        
        return index;
    
    }



    public static final boolean isPlayerListActive()
    {
        
        if ( activeList != playerUnits )
        {
            
            return false;
            
        }
        
        return true;

    }



    public static final void selectPlayers()
    {
        
        activeList = playerUnits;
        activeListCount = playerCount;
        
        // The current unit is set before turns begin. updateVisibility needs playerUnits[0] to be
        // present.
        selectUnit( playerUnits[0], true );
        
        for ( int i = 0; i < activeListCount; i++ )
        {
            
            activeList[ i ].beginTurn();
            
        }
        
        updateVisibility();
        
        Unit unit;
        
        if ( ( unit = getSelectedUnit() ) != null )
        {
            
            unit.cancelAction();
            
        }
        
    }



    public static final void selectObjects()
    {
        
        activeList = units;
        activeListCount = unitCount;
        
        updateVisibility();
        
        for ( int i = 0; i < activeListCount; i++ )
        {
            
            // Only non-friendly units begin a turn.
            if ( !activeList[ i ].friendly )
            {
                
                activeList[ i ].beginTurn();
            
            }
            
        }
        
        Unit unit;
        
        if ( ( unit = getSelectedUnit() ) != null )
        {
            
            unit.cancelAction();
            
        }
    
    }



    public static final void updateVisibility()
    {

        playerUnits[0].ammo = 0;

        for ( int k = 0; k < unitCount; k++ )
        {

            units[ k ].ready = false;

            if ( canReachTarget( playerUnits[ 0 ], units[ k ], true ) )
            {
                
                units[ k ].ready = true;
            
            }

            units[k].ammo = 0;
            
        }

        playerUnits[ 0 ].ready = false;

        for ( int k = 0; k < unitCount; k++ )
        {
            
            if ( units[k].typeId != 13 )
            {
                
                if ( canReachTarget( units[ k ], playerUnits[ 0 ], true ) )
                {
                    
                    playerUnits[ 0 ].ready = true;
                    
                }
            
            }
            
        }

        Task actor = getHeadActor();

        while ( actor != null )
        {

            Task next = actor;

            // Kind 6 actors become ready only when their cell holds a nonzero command that isMarkerActive
            // accepts and the line from the player is clear. Facing is not checked here.
            if ( next.kind == 6 )
            {

                    next.ready = false;

                    byte type;
                    
                    if ( ( type = commandAt( next.position ) ) != 0 && isMarkerActive( type ) )
                    {
                        
                        if ( hasClearLine( playerUnits[ 0 ].position, next.position ) )
                        {
                            
                            next.ready = true;
                            
                        }
                        
                    }
				
            }
            
            actor = next.findNextActive();

        }
      
    }



    public static final boolean hasObjectAt(int x, int y)
    {
        
        if ( getObjectAt( x, y ) != null )
        {
            
            return true;
            
        }
        
        return false;
        
    }
    
    
    
    public static final boolean canReachTarget(Unit from, Unit to, boolean markSeen)
    {

        
        if ( from.isDead() || from.exhausted || to.isDead() )
        {
            
            return false;
            
        }

        int x0 = from.x;
        int y0 = from.y;
        
        int x1 = to.x;
        int y1 = to.y;
       
        int dx = x1 - x0;
        int dy = y1 - y0;
        
        int direction = 360 - directionToAngle( from.facing );
  

        int to2 = angleOfPacked( packPoint( dx, dy ) );
        
        
        // only targets within 90 degrees of the facing direction
        if ( abs( angleDiff(direction, to2) ) > 90 )
        {
            
            return false;
            
        }
        
        
        
        int steps = ( abs( dx ) + abs( dy ) ) >> 15;
        
        int px = -1;
        int py = -1;

      
        for ( int s = 0; s < steps; s++ )
        {

            int sx = x0 + dx * s / steps;
            int sy = y0 + dy * s / steps;

            int tx = sx >> 16;
            int ty = sy >> 16;

            if (px == tx && py == ty) continue;

            if (blocksSightAt(tx, ty, s))
            {

                return false;

            }

            px = tx;
            py = ty;

        }
        
        if ( markSeen )
        {
            
            if ( ( ( from.friendly && ( to.typeId != 13 && to.typeId != 12 && ( to.typeId != 14 || !to.exhausted ) ) ) || !from.friendly ) && ( from.ammo == 0 || from.ammo > steps ) )
            {
                
                from.targetIndex = to.weight;
                
                from.ammo = steps;
            
            }

            // A non-friendly viewer is passed to markUnit for every visible target, not just the
            // nearest one.
            if ( !from.friendly )
            {
                
                markUnit( from );
                
            }
                
        }
        
        return true;

    }




    public static final boolean hasClearLine(long from, long to)
    {

        int x0 = pointX( from );
        int y0 = pointY( from );
       
        int x1 = pointX( to );
        int y1 = pointY( to );
       
        int dx = x1 - x0;
        int dy = y1 - y0;

        int steps = ( abs( dx ) + abs( dy ) ) >> 15;
        
        int px = -1;
        int py = -1;

      
        for ( int s = 0; s < steps; s++ )
        {

            int sx = x0 + dx * s / steps;
            int sy = y0 + dy * s / steps;

            int tx = sx >> 16;
            int ty = sy >> 16;

            if (px == tx && py == ty) continue;

            if (blocksSightAt(tx, ty, s))
            {

                return false;

            }

            px = tx;
            py = ty;

        }
        
        
        return true;

    }
    


    private static final void applyLevelFlags(int value)
    {
        
        // Every level starts from 11. Levels 0, 1, 2 and 4 add 0x10 plus one extra bit; level 1
        // gives 11 | 0x10 | 0x200 = 539. Bits are ORed into loadFlags and never cleared here, so
        // levelLoadMask mirrors the running total.
        levelLoadMask = 11;
        
        switch (value)
        {
            case 0:
                levelLoadMask |= 0x10;
                levelLoadMask |= 0x100;
                break;
            case 1:
                levelLoadMask |= 0x10;
                levelLoadMask |= 0x200;
                break;
            case 2:
                levelLoadMask |= 0x10;
                levelLoadMask |= 0x400;
                break;
            case 4:
                levelLoadMask |= 0x10;
                levelLoadMask |= 128;
                break;
            default:
                break;
        }

        loadFlags |= levelLoadMask;

        levelLoadMask = loadFlags;
        
    }



    public static final void setLevelIndex(int value)
    {
        
        levelIndex = value;
        
        selectedEntry = -1;
        
        applyLevelFlags( value );
        
    }


    
    public static void setControlMode(int value)
    {

        controlMode = value;
        completeAllObjectives();
        
    }

    
    
    public static final boolean tryInteract(Unit unit)
    {
        
        if( isTileMarked( unit.getX(), unit.getY() ) )
        {
            
            reachMarker( unit, commandAt( fixedPoint( unit.getX(), unit.getY() ) ) );
            
            return true;
            
        }
        
        return false;
        
    }




    public static final boolean isTileMarked( int x, int y )
    {

        
        if( ( tileMap[ x + y * mapWidth ] & 0x80 ) == 128 )
        {
            
            return true;
        
        }
        
        return false;
    }



    private static final void markTile( int x, int y )
    {

        
        setTile( x, y, (byte) ( tileAt( x, y ) | 0x80 ) );
        
    }



    public static final byte commandAt( long point )
    {
        
        int x = pointX( point ) >> 16;
        int y = pointY( point ) >> 16;
        
        // The first entry at the cell wins. 0 means no command, and clearCommandAt zeroes entries so
        // they read as none afterwards.
        for ( int k = 0; k < commandCount; k++ )
        {
            
            if ( commandX[ k ] == x && commandY[ k ] == y )
            {
                
                return commandType[ k ];
                
            }
            
        }

        return 0;
        
    }



    public static final long findCommand(int type)
    {
   
        for (int k = 0; k < commandCount; k++)
        {
            
            if ( commandType[k] == type )
            {
                
                return fixedPoint( commandX[k], commandY[k] );
            
            }
        
        }
        
        return -1;
        
    }



    public static final void clearTileData()
    {
        
        commandType = null;
        commandX = null;
        commandY = null;
        
        commandCount = 0;
        
    }



    // clears the marker bit
    private static final byte stripMark( byte value )
    {
        
        return (byte) ( value & ~0x80 );
        
    }



    public static final void clearCommandAt( int x, int y )
    {
        
        setTile( x, y, stripMark( tileAt( x, y ) ) );
        
        for (int i = 0; i < commandCount; i++)
        {
        
            if (commandX[i] == x && commandY[i] == y)
            {
            
                commandType [i] = 0;
                
                return;
                
            }
        
        }

    }



    private static final int readPaths( byte[] byteData, int start )
    {
        
        byte[][] sheets = new byte[ 10 ][];
        
        int[] lengths = new int[ 10 ];
        
        int index = start;
        
        byte count = byteData[ index++ ];
        
        for ( int k = 0; k < count; k++ )
        {
            byte id = byteData[ index++ ];
            int length = readIntLe( byteData, index );
            
            index += 4;
            byte[] data = new byte[ length ];
            
            lengths[id] = length;
            
            for ( int i = 0; i < length; i++ )
            {
                
                data[i] = byteData[ index++ ];
                
            }

            sheets[ id ] = data;
        
        }
        
        
        
        // Sheet lengths double as pathLengths, indexed by path slot.
        setPaths( sheets, lengths, null );

        
        
        for ( int k = 0; k < unitCount; k++ )
        {
            
            if ( units[k].cmdType == 2 )
            {
                
                int x = units[k].getX() + dirDx( units[k].cmdDir );
                int y = units[k].getY() + dirDy( units[k].cmdDir );
                
                
                alignToPath( tileAt( x, y ) - 78, units[ k ], x, y );
            
            }
            
        }
        
        return index;
        
    }



    public static final void resetScene()
    {
        
        Unit.retreatDisabled = false;
        
        viewMarginX = 36;
        
        viewMarginY = 36;
        
        resetRunCounters();
    
    }



    public static final Unit getObjectAt(int x, int y)
    {
        
        Task actor = getActorAt( x, y );
        
        while ( actor != null )
        {
            
            Task next = actor;
            
            Unit unit;
            
            if ( next instanceof Unit && !( unit = (Unit) next ).isDead() ) return unit;
            
            actor = next.getParent();
            
        }
        
        return null;
        
    }

    

    public static final void createPlayer(){
        
        playerCount = 0;
        
        playerUnits[ playerCount ] = new Unit( instance, (byte) 0, playerCount, true, ints[ 0 ] );

        playerCount++;
        
    }
    
    
    
    public static void armPlayer()
    {

        playerUnits[0].rearm();
        
    }
    



    public static final void clearLevelFlag()
    {
        
        ints[0] = 0;
        
    }
    
    
    
    
    public static void initLevelFlags()
    {

        if (ints == null)
        {
            
            ints = new int[1];
        
        }
        
        ints[0] = 0;
    
    }




    public final void startEnemyTurn()
    {
            
        try 
        {
            
            enemyCursor = 0;
            lastEnemyMoveTime = 0L;
            selectObjects();
            dotCount = 0;
            incrementTurnCount();
            
            showEnemyTurnDots();
            
            startStage();
        }
        catch(Throwable ex){} 
    }




    public static void showEnemyTurnDots()
    {
        
        if ( !hasMessage() )
        {
            
            StringBuffer buffer = new StringBuffer( getString( 4 ) );
            
            for ( int k = 0; k < dotCount; k++ )
            {
                
                buffer.append( "." );
               
            }
            
            setMessageBuffer( buffer );
            
        }
        
    }




    public static void clearPending()
    {
        
        hasKey = false;
        pendingObject = null;
    
    }

    

    public static void resetMapData()
    {
        
        paths = null;
        
        pathStarts = null;
        pathLengths = null;
        
        lastEnemyMoveTime = 0L;
        
        enemyCursor = 0;
        pendingObject = null;
        hasKey = false;
        enemyActed = false;
       
    }    

    
    
    public final void updateEnemyTurn()
    {

        if (lifecycleStage != 3) return;

        tick();

        if (!Task.isIdle()) return;

        

        if (!hasMessage())
        {
            
            dotCount++;
            
            if (dotCount > 3)
            {
                
                dotCount = 0;
            
            }

            showEnemyTurnDots();

        }
        
        // pause between enemy moves
        if (enemyActed && ( gameTimer.ticks - lastEnemyMoveTime ) < 800L )
        {
            
            return;
            
        }

        enemyActed = false;

        lastEnemyMoveTime = gameTimer.ticks;

        

        Unit unit = null;

        // A pending unit is handled before the ordinal walk through units. Each call plans for at
        // most one unit.
        if (pendingObject != null)
        {
            
            unit = pendingObject;
            
        }
        else
        if (enemyCursor < unitCount)
        {
            
            unit = units[enemyCursor];
            
        }


        if (unit != null)
        {

            if (!unit.isDead() && !unit.friendly && unit.typeId != 14)
            {

                if (!unit.planAction(false))
                {

                    unit.requestWait();

                    if (unit == pendingObject)
                    {
                        
                        pendingObject = null;
                        
                    }
                    else
                    {
                        
                        enemyCursor++;
                        
                    }

                }

            }
            else
            if (unit == pendingObject)
            {
                
                pendingObject = null;
                
            }
            else
            {
                
                enemyCursor++;
            
            }

        }
        else
        {
            
            selectLeader();
            getSelectedUnit().cancelAction();
          
            synchronized ( lock )
            {
                
                handleAction( 61 );
                
            }
        
        }

    }



    public static final void setPaths(byte[][] rows, int[] counts, byte[] assetBytes)
    {

        paths = rows;
        
        pathLengths = counts;
        
    }



    public static final byte pathDirectionAt( int path, int step )
    {
        
        // Values of 99 and above read as no direction.
        if ( paths[path][step] >= 99 ) return 0;
        
        return paths[ path ][step];
        
    }



    public static final int nextLoopStep( Unit unit )
    {
        
        return loopStep( unit );
        
    }



    private static final int loopStep( Unit unit )
    {
        
        int index;

        // A pathStep of 0 starts from the last step. Otherwise the index advances and wraps; with
        // a path length of 4, step 3 goes to 0.
        if ( ( index = unit.pathStep ) == 0 )
        {
            
            index = pathLengths[unit.pathIndex]-1;
            
        }
            
        index++;
            
        if ( index >= pathLengths[unit.pathIndex] )
        {
            
            index = 0;
            
        }
        
        
        return normalizeStep( index );

    }



    private static final int normalizeStep( int i)
    {

        return i;

    }



    public static final void setPathStart( int index, long position )
    {
        
        if (pathStarts == null)
        {
            
            pathStarts = new long[10];
            
            for (int k = 0; k < 10; k++)
            {

                pathStarts[k] = 0L;
            
            }
        
        }
        
        if (pathStarts[index] == 0L)
        {
            
            pathStarts[index] = position;
            
        }
    
    }
    public static int credits;
    public static Unit selectedUnit;
    private static boolean followingLeader;
    public static boolean cheatUsed;
    public static int halfViewX;
    public static int halfViewY;
    private static long cameraPosition;
    public static int visibleRows;
    public static int menuTop;

    public static final void handleTrigger(Unit unit, byte trigger) {
        if (!unit.friendly) {
            int canSwitch = unit.aiState == 1 ? 0 : 1;
            if (unit.pathIndex != -1) {
                canSwitch = pathDirectionAt(unit.pathIndex, unit.pathStep) == 0 ? 1 : 0;
            }
            byte tile = tileAt(unit.getX(), unit.getY());
            switch (trigger) {
                case 16:
                case 17:
                case 18:
                    if (canSwitch != 0) {
                        unit.aiState = (byte) (2 + (trigger - 16));
                        unit.pathIndex = tile - 78;
                        unit.pathStep = nextLoopStep(unit);
                        return;
                    }
                    break;
                case 19:
                    if (canSwitch != 0) {
                        unit.aiState = 1;
                        unit.pathIndex = -1;
                        return;
                    }
                    break;
                case 20:
                    turnToOpenSide(unit);
                    return;
                case 21:
                    {
                        // wake the unit that follows the next path
                        int nextPath = unit.pathIndex + 1;
                        for (int index = 0; index < unitCount; index++) {
                            if (units[index].pathIndex == nextPath) {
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
        int tileX = unit.getX();
        int tileY = unit.getY();
        if (!isSolidAt(unit, tileX, tileY - 1, true)) {
            unit.facing = 1;
        } else if (!isSolidAt(unit, tileX - 1, tileY, true)) {
            unit.facing = 8;
        } else if (!isSolidAt(unit, tileX + 1, tileY, true)) {
            unit.facing = 2;
        } else if (!isSolidAt(unit, tileX, tileY + 1, true)) {
            unit.facing = 4;
        }
        unit.state = 1;
    }

    public static final int nextPathStep(Unit unit) {
        int step = unit.pathStep;
        // 99 marks the end of a path
        if (paths[unit.pathIndex][unit.pathStep] == 99) {
            return step;
        }
        step++;
        return step;
    }

    public static final void alignToPath(int path, Unit unit, int tileX, int tileY) {
        int x = pointX(pathStarts[path]) >> 16;
        int y = pointY(pathStarts[path]) >> 16;
        int step;
        for (step = 0; x != tileX || y != tileY || paths[path][step] < 99 && step != 0; step++) {
            byte direction;
            if ((direction = paths[path][step]) < 99) {
                x += dirDx(direction);
                y += dirDy(direction);
            }
        }
        if (step == 0) {
            step = pathLengths[unit.pathIndex] - 1;
        }
        unit.pathStep = step;
    }

    public static final void markUnit(Unit unit) {
        unit.spareByte = 1;
    }

    public static final void setUnitMode(Unit unit, byte mode) {
        unit.aiState = mode;
        unit.pathStep = nextLoopStep(unit);
        pendingObject = unit;
    }

    public static final boolean canEnter(Unit unit) {
        int allowed = 0;
        switch (stageIndex) {
            case 0:
                allowed = 1;
                break;
            case 2:
                if (isSolidAt(null, unit.frontX(), unit.frontY(), false)) {
                    if (hasKey) {
                        if (tileAt(unit.frontX(), unit.frontY()) == 30) {
                            consumeKey();
                            paintTile(unit.frontX(), unit.frontY(), (byte) 0, true);
                            break;
                        }
                        return false;
                    }
                    if (tileAt(unit.frontX(), unit.frontY()) == 30) {
                        hasKey = true;
                        paintTile(unit.frontX(), unit.frontY(), (byte) 0, true);
                        break;
                    }
                    return false;
                }
                allowed = 1;
                break;
            default:
                break;
        }
        if (unit.friendly && allowed != 0) {
            setMessage(getString(nextRandomBelow(100) < 20 ? 30 : 28));
        }
        return true;
    }

    public static final int directionBetween(long from, long to) {
        int toX = pointX(to) >> 16;
        int toY = pointY(to) >> 16;
        int fromX = pointX(from) >> 16;
        int fromY = pointY(from) >> 16;
        int deltaY = fromY - toY;
        int deltaX = fromX - toX;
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
        for (int rank = 1; rank < 9; rank++) {
            if (points < tableValue(16, rank, 0)) {
                return rank - 1;
            }
            if (rank + 1 == 9) {
                return rank;
            }
        }
        return 0;
    }

    public static final int readExperience(byte[] data, int offset) {
        experience = readIntLe(data, offset);
        offset += 4;
        return offset;
    }

    public static final int writeExperience(byte[] data, int offset) {
        return writeInt(data, offset, experience);
    }

    public static String getStatusText() {
        return buildStatus(false);
    }

    public static String getFullStatusText() {
        return buildStatus(true);
    }

    public static String getSummaryText() {
        return buildStatus(true);
    }

    public final boolean usesAlternateControls() {
        if (!editMode && controlMode != 1 && (supportsAlternateControls() || controlMode == 2)) {
            return true;
        }
        return false;
    }

    public static boolean usesStandardControls() {
        if (!editMode && controlMode != 2 && (supportsStandardControls() || controlMode == 1)) {
            return true;
        }
        return false;
    }

    public static void unlockInput() {
        editMode = false;
    }

    public static void reloadLevel() {
        setLevelIndex(listSelection);
        createPlayer();
        resetCamera();
        Task.reset();
        resetMapData();
    }

    public static boolean isAvailable() {
        return true;
    }

    public static void commitExperience() {
        experience += pendingPoints;
        writeRecord("gamedata");
    }

    public static String getRankText() {
        int total = experience + pendingPoints;
        int oldRank = rankFor(experience);
        int newRank = rankFor(total);
        setText(getString(oldRank != newRank ? 228 : 227));
        replacePlaceholder(textBuffer, 0, getString(255 + newRank));
        replacePlaceholder(textBuffer, 1, String.valueOf(total));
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
        updateActors();
    }

    public static void cancelOrder() {
        if (!selectedUnit.canAffordMove(6)) {
            return;
        }
        selectedUnit.orderAttack(-1L);
        refreshLayout();
        requestRedraw(true);
    }

    public static void stopSelected() {
        selectedUnit.stop();
        refreshLayout();
        requestRedraw(true);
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
        if (usesAlternateControls()) {
            return false;
        }
        return true;
    }

    public static boolean isSelectedWaiting() {
        if (selectedUnit != null && selectedUnit.hasProjectile()) {
            return true;
        }
        return false;
    }

    public static void toggleSelected() {
        if (selectedUnit.hasProjectile()) {
            selectedUnit.stop();
            centerCamera(selectedUnit.position);
            return;
        }
        selectedUnit.orderKind = 2;
        selectedUnit.launchEffect();
    }

    public static void resumeGame() {
        requestRedraw(true);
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
        if (!isPlayerListActive()) {
            return true;
        }
        return false;
    }

    // keypad 2, 8, 4 and 6 give up, down, left and right
    public static final int readDirectionKey() {
        if (isKeyHeldRaw(50)) {
            return 1;
        }
        if (isKeyHeldRaw(56)) {
            return 4;
        }
        if (isKeyHeldRaw(52)) {
            return 8;
        }
        if (isKeyHeldRaw(54)) {
            return 2;
        }
        return 0;
    }

    public final void layoutScreen() {
        computeLayout();
        markCacheDirty();
    }

    public static final void computeLayout() {
        visibleRows = LayoutBounds.menuListH / LayoutBounds.menuRowH;
        menuTop = LayoutBounds.menuListH - visibleRows * LayoutBounds.menuRowH >> 1;
        viewWidth = LayoutBounds.worldViewW;
        viewHeight = LayoutBounds.worldViewH;
        halfViewX = pixelsToFixed((viewWidth >> 1) + (viewWidth % 12 > 0 ? 1 : 0));
        halfViewY = pixelsToFixed((viewHeight >> 1) + (viewHeight % 12 > 0 ? 1 : 0));
        initCache();
    }

    public static boolean selectedHasOrders() {
        if (getSelectedUnit().orderKind != 0) {
            return true;
        }
        return false;
    }

    public static void showHint() {
        setMessage(getString(5));
    }

    public static void applyCheat(int code) {
        boolean used;
        switch (code) {
            case 4369:
                {
                    cheatUsed = true;
                    setMode(2);
                    handleAction(71);
                    return;
                }
            case 4370:
                {
                    cheatUsed = true;
                    completeAllObjectives();
                    setMode(1);
                    handleAction(71);
                    return;
                }
            case 8820:
                cheatUsed = true;
                credits += 100;
                requestRedraw(true);
                return;
            case 12901:
                cheatUsed = true;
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
                showHealthBars = true;
                return;
            case 38985:
                cheatUsed = true;
                if (getSelectedUnit() != null) {
                    getSelectedUnit().setHp(500);
                    getSelectedUnit().maxHp = 500;
                    return;
                }
                return;
            default:
                return;
        }
        cheatUsed = used;
    }

    public static void hideHealthBars() {
        showHealthBars = false;
    }

    public static void initStage() {
        loadPrimaryResources();
        lifecycleStage = 1;
    }

    public final void prepareStage() {
        if (lifecycleStage < 1) {
            initStage();
        }
        // The cheat's showHealthBars lasts only until the next prepare.
        hideHealthBars();
        lifecycleStage = 2;
    }

    public final void startStage() {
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
        if (lifecycleStage >= 3) {
            stopGame();
        }
        stopCurrentTrack();
        clearLevel();
        markCacheDirty();
        lifecycleStage = 1;
    }

    public final void shutdownStage() {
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
            playTrack(4);
            return;
        } catch (Throwable ignored) {
            return;
        }
    }

    public static void stopMusic() {
        stopCurrentTrack();
    }

    public static void unmute() {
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
        int flashTime = duration >> 2;
        if (frame < flashTime) {
            g.setColor(16777164);
            int radius = sinScaled(90 * frame / flashTime, max(canvasWidth, canvasHeight));
            int span = sinScaled(50 + 130 * frame / flashTime, 12 * scale / 12);
            for (int ray = 0; ray < 2; ray++) {
                g.fillArc(-radius, -radius, radius << 1, radius << 1, 110 + ray * 50 - (span >> 1), span);
            }
        }
        int coreRadius = sinScaled(60 + 120 * frame / duration, scale);
        g.setColor(16777215);
        g.fillArc(-coreRadius - 1, -coreRadius - 1, coreRadius << 1, coreRadius << 1, 0, 360);
        g.translate(-x, -y);
    }

    public static final void drawPulse(Task entity) {
        int ticks = getTicks();
        Graphics g = Main.graphics;
        // The pulse advances one step every frameDelay ticks.
        int phase = ticks / frameDelay;
        int left = entity.pixelX - 6;
        int top = entity.pixelY - 6;
        g.setColor(8960989);
        g.fillArc(left, top, 12, 12, 0, 360);
        int step = phase;
        for (int ring = 0; ring < 4; ring++) {
            step += 3;
            int size;
            if ((size = step % 12) > 0) {
                g.setColor(0xff | size * 65535 / 12 << 8);
                g.drawArc(left - size, top - size, 12, 12, 0, 360);
            }
        }
    }

    // positions are packed fixed-point coordinates
    public static final boolean centerCamera(long position) {
        int x = pointX(position);
        int y = pointY(position);
        long clamped;
        if ((clamped = packPoint(clamp(x, halfViewX, intToFixed(mapWidth - 1) - halfViewX),
                clamp(y, halfViewY, intToFixed(mapHeight - 1) - halfViewY))) == cameraPosition) {
            return false;
        }
        cameraPosition = clamped;
        cameraX = fromFixed(pointX(clamped)) - (viewWidth >> 1);
        cameraY = fromFixed(pointY(clamped)) - (viewHeight >> 1);
        requestRepaint();
        return true;
    }

    public static final void drawWorld() {
        Graphics g = Main.graphics;
        beginFrame();
        fillBackground(0);
        paintView();
        // World drawing uses map pixel coordinates; the translation is reversed before popClip.
        g.translate(-cameraX, -cameraY);
        drawActorsInRect(cameraX, cameraY, cameraX + viewWidth + viewMarginX, cameraY + viewHeight + viewMarginY);
        if (isPlayerListActive()) {
            drawOffscreenMarkers(cameraX, cameraY);
            drawUseHint();
        }
        g.translate(cameraX, cameraY);
        popClip();
    }

    private static final void drawOffscreenMarkers(int left, int top) {
        int count = unitCount;
        for (int index = 0; index < count; index++) {
            Unit unit;
            if ((unit = units[index]).ready && unit.typeId != 13 && unit.typeId != 12 && !unit.isDead()
                    && !unit.friendly && (unit.typeId != 14 || !unit.exhausted)) {
                int unitX = unit.pixelX;
                int unitY = unit.pixelY;
                int markerX = unitX;
                int markerY = unitY - 6;
                int edges = 0;
                if (unitX + 6 <= left) {
                    edges = 8;
                    markerX = left + 1;
                }
                if (unitX - 6 >= left + viewWidth) {
                    edges |= 2;
                    markerX = left + viewWidth - 1;
                }
                if (unitY < top) {
                    edges |= 1;
                    markerY = top + 1;
                }
                if (unitY - 6 >= top + viewHeight) {
                    edges |= 4;
                    markerY = top + viewHeight - 1;
                }
                if (edges != 0) {
                    int size = 3 + abs(sinScaled(getTicks() / 3, 3));
                    int half = size >> 1;
                    int green;
                    if ((green = 34 * half) < 0) {
                        green = 0;
                    }
                    graphics.setColor(0xff0000 | green << 8);
                    graphics.fillRect(markerX - half, markerY - half, size, size);
                }
            }
        }
    }

    public static final void drawBlockWithOverlap(int x, int y, int color, int size, int width, int height,
            int overlapWidth, int overlapHeight) {
        drawFrameAt(graphics, color, x, y, size);
        redrawOverlap(x, y, width, height, overlapWidth, overlapHeight);
    }

    public static final void drawLineTo(int x, int y, long target, int color) {
        Graphics g;
        (g = Main.graphics).setColor(color);
        drawLine(g, x, y, x - fromFixed(pointX(target)), y - fromFixed(pointY(target)));
    }

    // redraws the map tiles that lie in front of the overlapping corner
    private static final void redrawOverlap(int x, int y, int width, int height, int overlapWidth, int overlapHeight) {
        saveClip(graphics);
        int bottom = y + height;
        int right = x + width;
        int firstRow = (bottom - overlapHeight) / 12 + 1;
        int lastRow = bottom / 12 + 1;
        int firstColumn = (right - overlapWidth) / 12 + 1;
        int lastColumn = right / 12 + 1;
        clipRect(graphics, right - overlapWidth, bottom - overlapHeight, overlapWidth, overlapHeight);
        int columnX = lastColumn * 12;
        for (int row = firstRow; row <= lastRow; row++) {
            byte ground = getCellAt(lastColumn, row);
            if (tileLevel(ground, tileAt(lastColumn, row)) == 1) {
                drawTile(graphics, ground, lastColumn, row, columnX, row * 12);
            }
        }
        int rowY = lastRow * 12;
        for (int column = firstColumn; column <= lastColumn; column++) {
            byte ground = getCellAt(column, lastRow);
            if (tileLevel(ground, tileAt(column, lastRow)) == 1) {
                drawTile(graphics, ground, column, lastRow, column * 12, rowY);
            }
        }
        restoreClip(graphics);
    }

    public static final void drawMarker(Mover marker, int x, int y) {
        int radius = 4 + abs(sinScaled(getTicks() / 3, 3));
        y -= 4;
        boolean sightBlocked = blocksSightAt(marker.getX(), marker.getY(), marker.distance);
        int green;
        if ((green = 34 * (radius >> 1)) < 0) {
            green = 0;
        }
        Graphics g;
        (g = Main.graphics).setColor(0xff0000 | green << 8);
        int color;
        if (marker.inSight) {
            if (sightBlocked) {
                color = green + 102 << 16;
            } else {
                color = green << 8;
            }
        } else {
            // Unlocked markers are grey. Locked ones are reddish on a tile that blocks sight and green
            // on any other.
            color = green << 16 | green << 8 | green;
        }
        g.setColor(color);
        int tickLength = 4;
        if (marker.distance > marker.weaponRange) {
            int grow = min(marker.distance - marker.weaponRange, 6);
            radius += grow;
            tickLength = 4 + (grow >> 1);
        }
        g.drawArc(x - radius, y - radius, radius << 1, radius << 1, 0, 360);
        g.drawArc(x - radius - 1, y - radius, (radius << 1) + 2, radius << 1, 0, 360);
        g.drawArc(x - radius, y - radius - 1, radius << 1, (radius << 1) + 2, 0, 360);
        g.fillRect(x - radius - tickLength, y, tickLength, 1);
        g.fillRect(x + radius, y, tickLength, 1);
        g.fillRect(x, y - radius - tickLength, 1, tickLength);
        g.fillRect(x, y + radius, 1, tickLength);
    }

    public static final void drawValueLabel(Task entity, int x, int y) {
        y -= 3;
        String text = String.valueOf(entity.weight);
        graphics.setColor(13369344);
        int width = stringWidth(2, text) + 2;
        graphics.fillRect(x - (width >> 1), y - 6, width, 12);
        drawString(2, text, x, y, 3);
    }

    public static final void drawCrosshair(Task entity, int x, int y) {
        int centerY = y - 4;
        Unit unit = getObjectAt(entity.getX(), entity.getY());
        Graphics g = Main.graphics;
        g.setColor(unit != null && unit.friendly ? 12320563 : 8960989);
        g.fillRect(x - 4 - 4, centerY - 1, 4, 2);
        g.fillRect(x + 4, centerY - 1, 4, 2);
        g.fillRect(x - 1, centerY - 4 - 4, 2, 4);
        g.fillRect(x - 1, centerY + 4, 2, 4);
    }
  public static int scale = 1;
  public static int[] progress = new int[2];
  public static int[][] table;
  private Command command;
  private static byte[] saveData;
  public static boolean showHealthBars;
  private static int[] starPositions = new int[44];
  private static boolean starsInitialized;
  public int scrollTop;

  public static final void drawHitPoint(Unit unit, int x, int y, int value, int maxValue, int color) {
    boolean active = unit.friendly;
    Graphics g = Main.graphics;
    if (active || unit.ready || showHealthBars) {
      g.setColor(0);
      int left = x - 4;
      drawLine(g, left + 1, y - 4, left + 6, y - 4);
      drawLine(g, left + 1, y - 1, left + 6, y - 1);
      g.fillRect(left, y - 3, 8, 2);
      g.setColor(color);
      g.fillRect(x - 4 + 1, y - 3, 1 + 5 * value / maxValue, 2);
    }
    drawStatusIcons(unit, x - 1, y - 1);
  }

  private static final void drawStatusIcons(Unit unit, int x, int y) {
    Graphics g = Main.graphics;
    if (unit.exhausted) {
      // three dots circling the unit, 120 degrees apart
      int angle = getTicks() / 3;
      int centerY = y + 5;
      g.setColor(16777045);
      g.fillRect(x - sinScaled(angle, 6), centerY - cosScaled(angle, 6), 2, 2);
      g.fillRect(x - sinScaled(angle - 120, 6), centerY - cosScaled(angle - 120, 6), 2, 2);
      g.fillRect(x - sinScaled(angle - 240, 6), centerY - cosScaled(angle - 240, 6), 2, 2);
    }
    if (unit.hasAmmo()) {
      drawRadius(x, y);
    }
  }

  public static final void drawRadius(int x, int y) {
    // Bit 1 of frameNo toggles every 2 ticks, moving the image 1 px up and left on alternate frames.
    int frame = frameNo >> 1 & 1;
    drawFrame(graphics, 22, x - frame - 4, y - frame - 13);
  }

  private static final void drawUseHint() {
    Unit unit;
    if ((unit = getSelectedUnit()) != null && unit.friendly && canUseTileAt(unit, unit.getX(), unit.getY())
        && unit.state == 0 && !unit.isMoving() && !unit.isDead()) {
      String hint = null;
      byte terrain;
      if ((terrain = unit.frontCell()) != 56 && terrain != 60) {
        if (terrain != 57 && terrain != 61) {
          byte tile;
          if ((tile = tileAt(unit.getX(), unit.getY())) >= 30 && tile <= 33) {
            hint = getString(176);
          }
        } else {
          hint = getString(175);
        }
      } else {
        hint = getString(174);
      }
      if (hint != null) {
        int x = unit.pixelX;
        int y = unit.pixelY;
        if (unit.facing == 4) {
          y += 12;
        }
        if (unit.facing == 1) {
          y -= 26;
        }
        if (unit.facing == 8) {
          x -= 12;
          y -= 26;
        }
        if (unit.facing == 2) {
          x += 12;
          y -= 26;
        }
        int textWidth = stringWidth(0, hint);
        int textHeight = fontHeight(0);
        int left = clamp(x - (textWidth >> 1), cameraX + 5, cameraX + viewWidth - (textWidth + 8));
        int top = clamp(y, cameraY + 3, cameraY + viewHeight - (textHeight + 4));
        Graphics g = Main.graphics;
        g.setColor(0);
        drawLine(g, left - 5, top - 3, left + textWidth + 6, top - 3);
        g.fillRect(left - 6, top - 2, textWidth + 14, textHeight + 6);
        drawLine(g, left - 5, top + textHeight + 4, left + textWidth + 6, top + textHeight + 4);
        drawWrappedText(g, left, top, textWidth + 1, textHeight, hint, 0, 0, 6);
      }
    }
  }

  public static void loadPrimaryResources() {
    loadFlags |= 1;
    int flags = loadFlags;
    // retry until the resources are loaded
    while (!refreshIfChanged(flags, -1, -1, true, false)) {}
    synchronized (lock) {
      handleAction(61);
    }
  }

  public static void loadAllResources() {
    loadFlags |= 7;
    int flags = loadFlags;
    // retry until the resources are loaded
    while (!refreshIfChanged(flags, -1, -1, true, false)) {}
    synchronized (lock) {
      handleAction(61);
    }
  }

  public static boolean isDemo() {
    return false;
  }

  public static int countMissingExtras() {
    return 0;
  }

  public final void verifyResource(String name) {
    name.equals("gamedata");
  }

  public static int readGameData(String name, byte[] data, int offset) {
    if (name.equals("gamedata")) {
      return readExperience(data, readHeader(data, offset));
    }
    return 0;
  }

  public static int writeGameData(String name, byte[] data, int offset) {
    if (name.equals("gamedata")) {
      return writeExperience(data, saveState(data, offset));
    }
    return 0;
  }

  public final int drawColoredText(Graphics g, Object text, int start, int length, int x, int y, int anchor) {
    if (length == 0) {
      return 0;
    }
    char[] chars = null;
    String str = null;
    boolean isString;
    if (isString = text instanceof String) {
      str = (String) text;
    } else {
      chars = (char[]) text;
    }
    // look back to the start of the line for a colour marker
    int color = 16777215;
    for (int index = start; index >= 0; index--) {
      char ch;
      if ((ch = isString ? str.charAt(index) : chars[index]) == '\u00a4') {
        color = 8960989;
        break;
      }
      if (ch == '=') {
        color = 13369344;
        break;
      }
      if (ch == '}') {
        if ((ch = isString ? str.charAt(index - 1) : chars[index - 1]) == 'D') {
          color = 8930542;
          break;
        }
        if (ch == 'I') {
          color = 8960989;
          break;
        }
        if (ch == 'R') {
          color = 13369344;
          break;
        }
      }
      if (ch == '\n' || ch == '\r' || ch == '|') {
        break;
      }
    }
    g.setColor(color);
    return drawBox(g, text, start, length, x, y, anchor);
  }

  private static int drawBox(Graphics g, Object text, int start, int length, int x, int y, int anchor) {
    int left = x;
    int ascentPad = getFontByte(5, 3);
    int descentPad = getFontByte(5, 4);
    int top = y + ascentPad;
    int fontHeight = fontHeight(5);
    if ((anchor & 8) > 0) {
      left -= measureText(5, text, start, length);
    } else if ((anchor & 1) > 0) {
      left -= measureText(5, text, start, length) >> 1;
    }
    if ((anchor & 0x20) > 0) {
      top -= fontHeight;
    } else if ((anchor & 2) > 0) {
      top -= fontHeight >> 1;
    } else if ((anchor & 0x40) > 0) {
      top -= fontHeight - descentPad;
    }
    char[] chars = null;
    String str = null;
    boolean isString;
    if (isString = text instanceof String) {
      str = (String) text;
    } else {
      chars = (char[]) text;
    }
    int end = start + length;
    int runX = left;
    int runWidth = 0;
    int highlightHeight = getHighlightHeight();
    // fill the background behind each word, leaving the spaces empty
    for (int index = start; index < end; index++) {
      char ch = isString ? str.charAt(index) : chars[index];
      int advance = charWidth(5, ch);
      if (index < end - 1) {
        advance += glyphAdvance(5, ch);
      }
      if (ch == ' ') {
        if (runWidth > 0) {
          g.fillRect(runX, top, runWidth, highlightHeight);
        }
        runX = runX + runWidth + advance;
        runWidth = 0;
      } else {
        if (hasGlyph(5, ch)) {
          g.fillRect(runX + runWidth, top + getFontByte(5, 6), advance, getFrameHeight(getFontByte(5, 9)));
        }
        runWidth += advance;
      }
    }
    if (runWidth > 0) {
      g.fillRect(runX, top, runWidth, highlightHeight);
    }
    return drawText(5, g, text, start, length, x, y, anchor);
  }

  public static int getHighlightHeight() {
    int ascentPad = getFontByte(5, 3);
    int descentPad = getFontByte(5, 4);
    return fontHeight(5) - ascentPad - descentPad;
  }

  public final int drawHighlightedText(Graphics g, Object text, int start, int length, int x, int y, int anchor) {
    g.setColor(8930542);
    return drawBox(g, text, start, length, x, y, anchor);
  }

  // triangle with its base on the top edge, pointing down
  public static final void drawDownArrow(int color) {
    Graphics g = Main.graphics;
    g.setColor(color);
    int offset = 0;
    // Each row is inset 1 px more and is 2 px shorter, so there are about canvasWidth / 2 rows; a 7 px
    // width gives rows spanning 0..6, 1..5, 2..4 and 3..3.
    for (int length = canvasWidth - 1; length >= 0; length -= 2) {
      drawHLine(g, offset, offset, offset + length);
      offset++;
    }
  }

  // triangle with its base on the bottom edge, pointing up
  public static final void drawUpArrow(int color) {
    Graphics g = Main.graphics;
    g.setColor(color);
    int offset = 0;
    for (int length = canvasWidth - 1; length >= 0; length -= 2) {
      drawHLine(g, offset, canvasHeight - offset - 1, offset + length);
      offset++;
    }
  }

  // triangle with its base on the left edge, pointing right
  public static final void drawRightArrow(int color) {
    Graphics g = Main.graphics;
    g.setColor(color);
    int offset = 0;
    for (int length = canvasHeight - 1; length >= 0; length -= 2) {
      drawVLine(g, offset, offset, offset + length);
      offset++;
    }
  }

  // triangle with its base on the right edge, pointing left
  public static final void drawLeftArrow(int color) {
    Graphics g = Main.graphics;
    g.setColor(color);
    int offset = 0;
    for (int length = canvasHeight - 1; length >= 0; length -= 2) {
      drawVLine(g, canvasWidth - offset - 1, offset, offset + length);
      offset++;
    }
  }

  public static final void drawRoundedPanel(int color) {
    Graphics g = Main.graphics;
    g.setColor(color);
    g.fillRect(1, 0, canvasWidth - 2, canvasHeight);
    drawLine(g, 0, 1, 0, canvasHeight - 2);
    drawLine(g, canvasWidth - 1, 1, canvasWidth - 1, canvasHeight - 2);
  }

  public static final void drawBorderBars(boolean highlighted) {
    Graphics g = Main.graphics;
    g.setColor(8960989);
    g.fillRect(0, 0, canvasWidth, 2);
    if (!highlighted) {
      g.setColor(8930542);
    }
    g.fillRect(0, canvasHeight - 2, canvasWidth, 2);
  }

  public static final void initStars() {
    int index = 0;
    for (int star = 0; star < 22; star++) {
      starPositions[index++] = nextRandomBelow(LayoutBounds.screenWidth);
      starPositions[index++] = nextRandomBelow(LayoutBounds.screenHeight - 8);
    }
    starsInitialized = true;
  }

  public static void drawTitleBackground() {
    if (!starsInitialized) {
      initStars();
    }
    boolean showMenu = itemCount() != 0;
    Graphics g = Main.graphics;
    int time = elapsedMillis();
    applyClipPacked(LayoutBounds.titleBackground);
    fillBackground(0);
    int index = 0;
    for (int star = 0; star < 22; star++) {
      int starX = starPositions[index++];
      int starY = starPositions[index++];
      // twinkling grey level
      int brightness = 187 + sinScaled(time / 5 + star * 22, 68);
      g.setColor(brightness << 16 | brightness << 8 | brightness);
      g.fillRect(starX, starY, 1, 1);
    }
    int radius = canvasWidth / 11;
    g.setColor(8930338);
    g.fillArc(LayoutBounds.titleDiscX + (LayoutBounds.titleDiscW >> 2) - 2, LayoutBounds.titleDiscY + (LayoutBounds.titleDiscH >> 2) - 2,
        (radius << 1) + 4, (radius << 1) + 4, 0, 360);
    g.setColor(16768307);
    g.fillArc(LayoutBounds.titleDiscX + (LayoutBounds.titleDiscW >> 2), LayoutBounds.titleDiscY + (LayoutBounds.titleDiscH >> 2),
        radius << 1, radius << 1, 0, 360);
    drawFrame(g, 9, canvasWidth >> 1, LayoutBounds.screenHeight);
    if (showMenu) {
      instance.drawMenu(false);
    }
    popClip();
  }

  public final void drawMenu(boolean clear) {
    applyClipPacked(LayoutBounds.menuPanel);
    if (clear) {
      drawRoundedPanel(0);
    }
    int selected = selectedIndex();
    applyClipPacked(LayoutBounds.menuList);
    int count = itemCount();
    if (selected < scrollTop) {
      scrollTop = selected;
    }
    if (selected >= scrollTop + visibleRows) {
      scrollTop = selected - visibleRows + 1;
    }
    if (scrollTop + visibleRows > count) {
      scrollTop = max(0, count - visibleRows);
    }
    int shown = min(visibleRows, itemCount());
    for (int row = 0; row < shown; row++) {
      instance.drawMenuItem(clear, row + scrollTop, row);
    }
    popClip();
    if (scrollTop > 0) {
      applyClipPacked(LayoutBounds.menuUpArrow);
      drawUpArrow(8930542);
      popClip();
    }
    if (scrollTop < itemCount() - visibleRows) {
      applyClipPacked(LayoutBounds.menuDownArrow);
      drawDownArrow(8930542);
      popClip();
    }
    popClip();
  }

  public static String getMenuItemValue(int item) {
    switch (currentScreen()) {
      case 2:
      case 3:
        switch (item) {
          case 0:
            return getString(104 + difficulty);
          case 1:
            // Which string is shown depends only on whether getVolume() returns 0.
            return getString(getVolume() == 0 ? 101 : 100);
          default:
            return "";
        }
      case 11:
        return getString(115 + item + 2);
      default:
        return "";
    }
  }

  public static final void redrawMenu() {
    instance.drawMenu(true);
  }

  public final void drawMenuItem(boolean clear, int item, int row) {
    int style = 1;
    int arrowColor = 8930542;
    if (item == selectedIndex()) {
      style = 0;
      arrowColor = 16777215;
    }
    int itemHeight = LayoutBounds.menuRowH;
    if (currentScreen() == 2) {
      itemHeight <<= 1;
    }
    applyClipOffset(LayoutBounds.menuRow, 0, row * itemHeight + menuTop);
    boolean isToggle = (currentScreen() == 6 || currentScreen() == 26) && itemIdAt(item) == 49;
    applyClipPacked(LayoutBounds.menuRowLabel);
    if (clear) {
      fillBackground(0);
    }
    String label;
    if (isToggle) {
      setText(getString(103));
      replacePlaceholder(textBuffer, 0, getString(getVolume() == 0 ? 101 : 100));
      label = textBuffer.toString();
    } else {
      label = itemLabel(item);
    }
    String shownLabel = label;
    if (label.equals(getString(79))) {
      shownLabel = customText;
    }
    drawString(style, shownLabel, 3);
    popClip();
    if (currentScreen() == 2) {
      applyClipPacked(LayoutBounds.menuLeftArrow);
      drawLeftArrow(arrowColor);
      popClip();
      applyClipPacked(LayoutBounds.menuRightArrow);
      drawRightArrow(arrowColor);
      popClip();
    }
    popClip();
    if (currentScreen() == 2) {
      applyClipOffset(LayoutBounds.menuRowValue, 0, row * itemHeight + menuTop);
      fillBackground(0);
      String value = getMenuItemValue(item);
      drawWrappedText(graphics, 0, 0, canvasWidth, canvasHeight, value, style, style, 3);
      popClip();
    }
  }

  public static void drawTitleText(String text) {
    applyClipPacked(LayoutBounds.titleBox);
    fillBackground(0);
    applyClipPacked(LayoutBounds.titleTextBox);
    drawString(4, text, 3);
    popClip();
    popClip();
  }

  public static void drawLogo() {
    applyClipPacked(LayoutBounds.titleBox);
    drawFrame(graphics, 10, canvasWidth >> 1, LayoutBounds.titleBoxH >> 1);
    popClip();
  }

  public static void drawFrame() {
    applyClipPacked(LayoutBounds.contentFrame);
    fillBackground(0);
    Graphics g = Main.graphics;
    g.setColor(8960989);
    g.fillRect(0, 0, canvasWidth, 2);
    g.setColor(8960989);
    g.fillRect(0, canvasHeight - 2, canvasWidth, 2);
    popClip();
  }

  public static void drawDialog() {
    TextEntry dialog;
    if ((dialog = findTextEntry()) != null) {
      applyClipPacked(LayoutBounds.dialogBox);
      fillBackground(0);
      if (dialog != null) {
        dialog.draw(graphics);
      }
      popClip();
    }
  }

  public final void drawDialogScrollArrows() {
    TextEntry dialog;
    if ((dialog = findTextEntry()) != null) {
      if (dialog != null) {
        applyClipPacked(LayoutBounds.dialogUpArrow);
        drawDialogUpArrow();
        popClip();
      }
      if (dialog != null) {
        applyClipPacked(LayoutBounds.dialogDownArrow);
        drawDialogDownArrow();
        popClip();
      }
    }
  }

  private static void drawDialogDownArrow() {
    if (!TextEntry.canScrollDown()) {
      return;
    }
    drawDownArrow(8960989);
  }

  private static void drawDialogUpArrow() {
    if (!TextEntry.canScrollUp()) {
      return;
    }
    drawUpArrow(8960989);
  }

  public static void clearBackground() {
    applyClipPacked(LayoutBounds.wholeScreen);
    fillBackground(0);
    popClip();
  }

  public static void drawPanelDialog(boolean flag) {
    applyClipPacked(LayoutBounds.panelBox);
    if (isFullRedraw()) {
      fillBackground(0);
      drawBorderBars(false);
    }
    // findTextEntry() is not null-checked here, so a dialog must be set.
    findTextEntry().draw(graphics);
    popClip();
  }

  public static void drawPanelText(String text) {
    applyClipPacked(LayoutBounds.panelBox);
    if (isFullRedraw()) {
      fillBackground(0);
      drawBorderBars(false);
    }
    applyClipPacked(LayoutBounds.panelTextBox);
    drawWrappedText(graphics, 0, 0, canvasWidth, canvasHeight, text, 0, 0, 17);
    popClip();
    popClip();
  }

  public static final void drawSoftKeys() {
    applyClipPacked(LayoutBounds.softKeyBar);
    fillBackground(0);
    applyClipPacked(LayoutBounds.softKeyLabels);
    String leftLabel = leftSoftKeyLabel();
    String rightLabel = rightSoftKeyLabel();
    drawString(4, leftLabel, 36);
    drawString(4, rightLabel, 40);
    popClip();
    popClip();
  }

  public static void drawProgress(String label) {
    if (label != null) {
      applyClipPacked(LayoutBounds.progressLabel);
      drawString(4, label, 6);
      popClip();
    }
    applyClipPacked(LayoutBounds.progressBar);
    fillBackground(0);
    Graphics g = Main.graphics;
    g.setColor(8930542);
    g.drawRect(0, 0, canvasWidth - 1, canvasHeight - 1);
    int total;
    int done = min(total = progress[0], progress[1]);
    int barWidth;
    if (total > 0) {
      barWidth = (canvasWidth - 4) * done / total;
    } else {
      if (total != 0) {
        popClip();
        return;
      }
      barWidth = canvasWidth - 4;
    }
    g.setColor(8930542);
    g.fillRect(2, 2, barWidth, canvasHeight - 4);
    g.setColor(10053341);
    g.fillRect(2, 2, barWidth, 2);
    popClip();
  }

  public static void drawStatusText(String text) {
    applyClipPacked(LayoutBounds.statusBanner);
    fillBackground(0);
    drawString(4, text, 3);
    popClip();
  }

  public static void drawUnitInfo() {
    Unit unit;
    // getSelectedUnit() is dereferenced without a null check here, so it must return a unit.
    if ((unit = getSelectedUnit()).friendly && !unit.isDead()) {
      if (!Unit.hideNames) {
        applyClipPacked(LayoutBounds.unitMoveLabel);
        drawString(2, unit.moveText, 6);
        popClip();
      }
      applyClipPacked(LayoutBounds.unitHpLabel);
      drawString(2, unit.hpText, 10);
      popClip();
    }
  }

  public final void drawTitleScreen(String title) {
    if (isFullRedraw()) {
      drawSoftKeys();
    }
    drawTitleBackground();
    if (title != null) {
      drawTitleText(title);
      return;
    }
    drawLogo();
  }

  public final void drawGameScreen() {
    if (isFullRedraw()) {
      fillBackground(0);
    }
    drawWorld();
    drawUnitInfo();
    if (isFullRedraw()) {
      drawSoftKeys();
    }
    if (hasMessage()) {
      drawMessage();
    }
  }

  public final void drawDialogScreen(String title, String text, int anchor) {
    drawDialogScreen(title, text, anchor, true);
  }

  public final void drawDialogScreen(String title, String text, int anchor, boolean withDialog) {
    if (isFullRedraw()) {
      clearBackground();
      drawFrame();
      if (title != null) {
        drawTitleText(title);
      } else {
        drawLogo();
      }
      drawSoftKeys();
      if (withDialog) {
        drawDialog();
      } else {
        applyClipPacked(LayoutBounds.dialogBox);
        fillBackground(0);
        popClip();
      }
    }
    drawDialogScrollArrows();
  }

  public final void drawInfoScreen() {
    if (isFullRedraw()) {
      fillBackground(0);
      clearBackground();
      drawSoftKeys();
      applyClipPacked(LayoutBounds.contentFrame);
      drawWrappedText(graphics, 0, 0, LayoutBounds.screenWidth, LayoutBounds.screenHeight, getString(158), 4, 4, 3);
      popClip();
    }
  }

  public final void drawMenuScreen(String title, String text, int anchor) {
    if (isFullRedraw()) {
      clearBackground();
      drawFrame();
      if (title != null) {
        drawTitleText(title);
      } else {
        drawLogo();
      }
      drawSoftKeys();
    }
    redrawMenu();
  }

  public final void drawInGameMenu() {
    if (isFullRedraw()) {
      drawGameScreen();
    }
    drawMenu(true);
  }

  public final void drawTitlePanel(String title, String text) {
    if (isFullRedraw()) {
      drawTitleBackground();
      if (title != null) {
        drawTitleText(title);
      } else {
        drawLogo();
      }
      drawSoftKeys();
      if (text != null) {
        drawPanelText(text);
        return;
      }
      drawPanelDialog(false);
    }
  }

  public final void drawGamePanel(String text, boolean flag) {
    if (isFullRedraw()) {
      drawGameScreen();
    }
    if (text != null) {
      drawPanelText(text);
      return;
    }
    drawPanelDialog(flag);
  }

  public final void drawLoadingScreen(String label) {
    fillBackground(0);
    drawProgress(label);
  }

  public final void drawMessageScreen() {
    drawDialogScreen(getString(140 + optionSelection), "", 4);
  }

  public final void drawMainMenu() {
    drawMenuScreen(getString(77), "", 3);
  }

    public static final void resetInput() {
        clearPressed();
        clearHeld();
    }

    public static final void stopWorkers() {
        for (int slot = 0; slot < 6; ++slot) {
            clearWorker(slot);
        }
    }

    public static final void onSelectionChanged() {
        requestRedraw(false);
    }

    // The pause bar is the larger height when its font is taller than 12 pixels.
    public static final int pickSize(int large, int small) {
        return defaultFont().getHeight() > 12 ? large : small;
    }

    // Takes the first of the separated texts; the game ships one language.
    public static final String localize(String texts, String language, char separator) {
        int end = texts.indexOf(separator);
        return end < 0 ? texts : texts.substring(0, end);
    }

    public static boolean supportsAlternateControls() {
        return false;
    }

    public static boolean supportsStandardControls() {
        return true;
    }

    public static void consumeKey() {
        hasKey = false;
    }

    public static void releaseResources() {
        refreshIfChanged(0, -1, -1, false, true);
    }

    public static void resetCamera() {
        cameraPosition = 0L;
    }

    public static void beginFrame() {
        applyClipPacked(LayoutBounds.worldView);
    }

    // Big-endian number of n2 bytes at n.
    public static final int readNumber(final byte[] bytes, final int n, final int n2) {
        int value = 0;
        for (int index = 0; index < n2; ++index) {
            value = value << 8 | bytes[n + index] & 0xFF;
        }
        return value;
    }

    // Marks the map tile under a packed position for redraw.
    public static final void markDirty(long position) {
        invalidateCell(pointX(position) >> 16, pointY(position) >> 16);
    }

    public static final int randomBetween(int low, int high) {
        return low + nextRandomBelow(high - low + 1);
    }

    public static final long addOffset(long position, int offset) {
        return addPacked(position, packPoint(0, offset));
    }

    public static final boolean isOpenTile(byte tile) {
        return !isWall(tile);
    }

    // Demolition charges left in restricted play.
    public static int charges;
    public static boolean switchesLocked;
    public static int weaponVariety;
    public static int maxWeaponTier;
}
