import java.io.DataInputStream;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet implements PlayerListener, CommandListener, Runnable {
    public static Main instance;
    public static Graphics graphics;
    public static int counter;

    private static int[] angleCache = new int[72];
    private static boolean running = true;
    private static Object discover;
    private static boolean paused;
    private static boolean audioPaused;

    // readiness of the four loaders
    private static boolean dirty2;
    private static boolean tablesReady;
    private static boolean maskReady;
    private static boolean dirty3;

    private static int cameraDirty;
    public static int minIndex;
    public static int frameTicks;
    private static long lastTime2;
    public static int[] audioStats = new int[2];

    /**
     * Shared scratch buffer that resources, chunks, fonts and frame bytes are all read into, so
     * each read overwrites the last. Frame reuse in loadOneImage expects the previous frame's
     * bytes to still be here.
     */
    public static final byte[] stringTable2 = new byte[3859];
    private static byte[][] imageData = new byte[107][];
    private static byte[][] imageHeaders;
    private static byte[][] paletteData;
    private static int paletteCount;
    private static Image[] images;

    private static DataInputStream resourceStream;
    private static int flagMask;
    private static byte[] bitmapData;
    private static int imageCount;
    private static int loadIndex;
    private static boolean dirty4;
    private static int frameType;
    private static int frameWidth;
    private static int frameHeight;
    private static int frameSize;

    private static boolean active2;
    private static byte[][] fontData = new byte[6][];
    private static Font[] fonts = new Font[6];

    private static long loadStart;

    private Command backCommand;
    private static boolean flagS;
    private static boolean didExit;

    private static boolean drawn;
    public static int panelWidth;

    private static boolean flagA = false;
    private static boolean active = true;

    public static int sharedState;
    public static int sharedCount;

    // ==================== circle trig ====================

    public static final int cosScaled(int degrees, int scale) {
        // cos(d) = sin(d + 90).
        return sinScaled(degrees + 90, scale);
    }

    /**
     * Folds any angle, including negatives, into 0..90 before the table lookup. For example -30
     * becomes 330 and reads -sineTable[30]. The product is taken in long and shifted down 16 bits.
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
        return (int) (val * scale >> 16);
    }

    // ==================== random ====================

    public static final int nextRandomBelow(int max) {
        return abs(Clock.now()) % max;
    }

    // ==================== placeholders & text ====================

    public static final void replacePlaceholder(StringBuffer sb, int digit, String text) {
        for (int i = 0; i < sb.length() - 1; i++) {
            char c = sb.charAt(i);
            if (c == '{') {
                char d = sb.charAt(i + 1);
                char e = sb.charAt(i + 2);
                if (d >= '0' && d <= '9' && d == '0' + digit && e == '}') {
                    sb.delete(i, i + 3);
                    sb.insert(i, text);
                    i += text.length();
                }
            }
        }
    }

    /**
     * Returns the index-th field, or null past the end. splitField("a,b,c", 1, ',') is "b". An
     * empty string or a trailing empty field gives null.
     */
    public static final String splitField(String s, int index, char delim) {
        int len = s.length();
        int start = 0;
        int i = 0;
        while (i < len - 1) {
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
        switch(dir) {
            case 1: return 0;
            case 2: return 1;
            case 4: return 2;
            case 8: return 3;
            default: return -1;
        }
    }

    /**
     * Direction bits: 1 up, 2 right, 4 down, 8 left. Combined bits add, so 1|2 gives dx 1, dy -1.
     */
    public static final int dirDx(int dir) {
        return -((dir & 8) != 0 ? 1 : 0) + ((dir & 2) != 0 ? 1 : 0);
    }

    public static final int dirDy(int dir) {
        return -((dir & 1) != 0 ? 1 : 0) + ((dir & 4) != 0 ? 1 : 0);
    }

    public static final int oppositeDirection(int dir) {
        switch(dir) {
            case 1: return 4;
            case 2: return 8;
            case 4: return 1;
            case 8: return 2;
            default: return 0;
        }
    }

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
     * Sine is negated so that angles grow counter-clockwise on a screen whose y grows downward.
     */
    public static long packRotated(int angle, int radius) { return packPoint(cosScaled(angle, radius), -sinScaled(angle, radius)); }
    public static int unpackX2(long p) { return (int)(p >> 32); }
    public static int unpackY2(long p) { return (int)p; }

    /**
     * Each half is added separately and wraps at 32 bits without carrying into the other.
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
     * Returns whole degrees with positive y at 90. A zero x gives 90 or 270, so (0, 0) gives 270.
     * The smaller component is always divided by the larger, and the result is mirrored into its
     * octant.
     */
    public static final int angleOfPacked(long p) {
        int x = unpackX2(p);
        int y = unpackY2(p);
        if (x == 0) return y > 0 ? 90 : 270;
        if (y == 0) return x > 0 ? 0 : 180;
        int ax = abs(x);
        int ay = abs(y);
        if (x > 0) {
            if (y > 0)
                return ax > ay ? findScaleIndex(fixedDivide(ay, ax)) : 90 - findScaleIndex(fixedDivide(ax, ay));
            else
                return ax > ay ? 360 - findScaleIndex(fixedDivide(ay, ax)) : 270 + findScaleIndex(fixedDivide(ax, ay));
        } else {
            if (y > 0)
                return ax > ay ? 180 - findScaleIndex(fixedDivide(ay, ax)) : 90 + findScaleIndex(fixedDivide(ax, ay));
            else
                return ax > ay ? 180 + findScaleIndex(fixedDivide(ay, ax)) : 270 - findScaleIndex(fixedDivide(ax, ay));
        }
    }

    // ==================== loading machinery ====================

    public static final boolean refreshIfChanged(int mask, int first, int last, boolean canDefer, boolean forceGc) {
        long now = System.currentTimeMillis();
        if (mask == cameraDirty && first == minIndex && last == frameTicks) {
            if (dirty2 && tablesReady && maskReady && dirty3) {
                if (canDefer && now - lastTime2 < 1000L) return false;
                return true;
            } else {
                // With canDefer each call loads for up to about 200 ms. Without it, exactly one
                // step runs per call.
                while (loadStep() && canDefer && System.currentTimeMillis() - now < 200L) { }
                return false;
            }
        } else {
            cameraDirty = mask; minIndex = first; frameTicks = last;
            lastTime2 = now;
            // audioStats[0] holds the total still missing. audioStats[1] counts frames decoded
            // since then, since readFrame increments it.
            audioStats[0] = computeFlags();
            audioStats[1] = 0;
            if (forceGc) System.gc();
            return false;
        }
    }

    /**
     * Reads at most stringTable2.length bytes. A missing resource or failed read gives 0, and an
     * empty one gives -1.
     */
    public static final int readResourceLength(String name) {
        int n = 0;
        try {
            DataInputStream dis = new DataInputStream(instance.getClass().getResourceAsStream(name));
            n = dis.read(stringTable2);
            dis.close();
        } catch (Exception e) { }
        return n;
    }

    /**
     * Chunks are length-prefixed by an unsigned short and end at a length of 0. Returns the target
     * chunk's size, or 0 if it is absent. A chunk must fit in stringTable2.
     */
    public static final int readResourceChunk(String name, int targetChunk, boolean flush) {
        int size = 0;
        try {
            DataInputStream dis = new DataInputStream(instance.getClass().getResourceAsStream(name));
            if (flush) dis.skipBytes(3);
            size = dis.readUnsignedShort();
            int chunk = 0;
            while (size > 0) {
                if (chunk == targetChunk) {
                    dis.readFully(stringTable2, 0, size);
                    break;
                }
                dis.skipBytes(size);
                size = dis.readUnsignedShort();
                chunk++;
            }
            dis.close();
        } catch (Exception e) { }
        return size;
    }

    public static final int readInto(DataInputStream dis, byte[] buf, int offset, int len) throws Exception {
        dis.readFully(buf, offset, len); return len;
    }

    private static int computeFlags() {
        int missingImages = countMissing(cameraDirty);
        tablesReady = missingImages == 0;
        int missingTracks = loadTracks(cameraDirty);
        maskReady = missingTracks == 0;
        int missingDefault = getDefaultMode2();
        dirty3 = missingDefault == 0;
        int missingStrings = loadStringsMask(cameraDirty);
        dirty2 = missingStrings == 0;
        return missingImages + missingTracks + missingDefault + missingStrings;
    }

    /**
     * One unit of work per call, in a fixed priority: images, tracks, strings, then dirty3.
     * Returns false only when everything is ready.
     */
    private static boolean loadStep() {
        if (!tablesReady) {
            tablesReady = finishLoading();
            return true;
        }
        if (!maskReady) {
            openTrackStream();
            maskReady = loadNextTrack();
            return true;
        }
        if (!dirty2) {
            openStringStream();
            dirty2 = loadNextString();
            return true;
        }
        if (!dirty3) {
            dirty3 = isDemo();
            return true;
        }
        return false;
    }

    // ==================== palette / image drawing ====================

    public static final void drawFrame(Graphics g, int id, int x, int y) {
        drawFrameAt(g, id, x, y, 0);
    }

    public static final void drawFrameAt(Graphics g, int id, int x, int y, int animIdx) {
        drawPacked(g, id, imageData[id], x, y, animIdx);
    }

    public static final boolean hasImage(int id) { return imageData[id] != null; }

    /**
     * A stored width of 0 means the whole first image.
     */
    public static final int getFrameWidth(int id) {
        int w = imageData[id][6] & 255;
        return w == 0 ? getImage(id, 0).getWidth() : w;
    }

    public static final int getFrameHeight(int id) {
        int h = imageData[id][7] & 255;
        return h == 0 ? getImage(id, 0).getHeight() : h;
    }

    public static final Image getImage(int id, int subFrame) {
        int idx = getFrameIndex(id, subFrame);
        return images[idx];
    }

    public static final void loadOutfits() { loadFrameTable("/outfits"); }

    /**
     * Marks every frame used by a visible image, drops the others, and counts marked frames not
     * yet loaded. It yields after each second of collecting to keep the device responsive.
     * Resetting loadIndex and dirty4 restarts the sequential scan in finishLoading.
     */
    public static final int countMissing(int mask) {
        flagMask = mask;
        int missing = 0;
        for (int i = 0; i < imageCount; i++) bitmapData[i] = 0;
        for (int i = 0; i < 107; i++) {
            if (isVisible(i)) {
                int count = getFrameSizeOf(i);
                for (int j = 0; j < count; j++)
                    bitmapData[getFrameIndex(i, j)] = 1;
            }
        }
        long now = System.currentTimeMillis();
        for (int i = 0; i < imageCount; i++) {
            if (bitmapData[i] == 0) {
                images[i] = null;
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
        dirty4 = true;
        return missing;
    }

    /**
     * Stops after the first frame actually decoded, so one call does one frame's work. Returns
     * true only after the last index, once the stream is closed and frame counts are rebuilt.
     */
    public static final boolean finishLoading() {
        boolean more = false;
        while (loadIndex < imageCount && !more) more = loadOneImage();
        if (loadIndex == imageCount) {
            try { resourceStream.close(); } catch (Exception e) { }
            resourceStream = null;
            buildSizes();
            return true;
        }
        return false;
    }

    /**
     * The /images stream is read strictly in index order. Consecutive indexes with the same header
     * id share one stored block. If no frame of a finished group was decoded (dirty4 still set),
     * its bytes are skipped so the stream stays aligned. loadIndex advances even when a read
     * throws.
     */
    private static boolean loadOneImage() {
        boolean loaded = false;
        try {
            if (resourceStream == null) {
                resourceStream = new DataInputStream(instance.getClass().getResourceAsStream("/images"));
                resourceStream.skipBytes(5);
            }
            int headerId = getHeaderId(loadIndex);
            if (loadIndex != 0 && headerId != getHeaderId(loadIndex - 1)) {
                active2 = false;
                if (dirty4) {
                    int skipSize = readFrameHeaderSize();
                    resourceStream.skipBytes(skipSize);
                }
                dirty4 = true;
            }
            boolean reuse = canReuseImage(headerId, loadIndex);
            if (bitmapData[loadIndex] == 1 && images[loadIndex] == null) {
                dirty4 = false;
                images[loadIndex] = readFrame(reuse);
                loaded = true;
            }
        } catch (Exception e) { }
        loadIndex++;
        return loaded;
    }

    /**
     * An image is wanted when its column-6 flags meet flagMask or its index lies inclusively
     * within minIndex..frameTicks. It also needs frame data.
     */
    private static boolean isVisible(int i) {
        return (tableValue(6, i, 0) & flagMask) != 0 || (minIndex <= i && i <= frameTicks) ? hasImage(i) : false;
    }

    /**
     * Reuse is allowed only while the group's bytes are still in stringTable2 (active2) and an
     * earlier index of the same group is loaded. The recursion walks back within the group only.
     */
    private static boolean canReuseImage(int headerId, int index) {
        return active2 && index > 0 && headerId == getHeaderId(index - 1) ?
            (images[index - 1] != null ? true : canReuseImage(headerId, index - 1)) : false;
    }

    private static void buildSizes() {
        for (int i = 0; i < 107; i++) {
            if (isVisible(i)) {
                int count = getFrameSizeOf(i);
                if (count > 0) {
                    Image img = images[getFrameIndex(i, 0)];
                    imageData[i][8] = (byte)countPacked(imageData[i], img, count);
                }
            }
        }
    }

    /**
     * Builds each imageData entry as: 2-byte region length, region bytes, 2-byte offset count,
     * then 2-byte frame indexes. For region length 9 and 3 offsets, the entry is 19 bytes, the
     * count is at bytes 11..12 and the indexes are at 13..18.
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
                // The stored count is of 2-byte entries, so the byte length is doubled here and
                // halved back when written below.
                byte[] offsets = new byte[dis.readUnsignedShort() << 1];
                readInto(dis, offsets, 0, offsets.length);
                imageData[id] = new byte[4 + region.length + offsets.length];
                imageData[id][0] = (byte)(region.length >> 8);
                imageData[id][1] = (byte)region.length;
                System.arraycopy(region, 0, imageData[id], 2, region.length);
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

    private static final void readImageHeaders(DataInputStream dis) throws Exception {
        imageCount = dis.readUnsignedShort();
        imageHeaders = new byte[imageCount][];
        bitmapData = new byte[imageCount];
        images = new Image[imageCount];
        for (int i = 0; i < imageCount; i++) {
            byte[] hdr = new byte[5];
            readInto(dis, hdr, 0, 5);
            imageHeaders[i] = hdr;
        }
    }

    private static int getHeaderId(int idx) { return (imageHeaders[idx][3] & 255) << 8 | imageHeaders[idx][4] & 255; }
    private static int getFrameSizeOf(int i) { int off = (imageData[i][0] & 255) << 8 | imageData[i][1] & 255; return (imageData[i][off + 2] & 255) << 8 | imageData[i][off + 3] & 255; }
    private static int getFrameIndex(int i, int j) { int off = (imageData[i][0] & 255) << 8 | imageData[i][1] & 255; return (imageData[i][off + 4 + (j << 1)] & 255) << 8 | imageData[i][off + 5 + (j << 1)] & 255; }

    /**
     * Type 2 stores raw width * height bytes. Other types carry an explicit length.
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

    private static Image readFrame(boolean skip) throws Exception {
        if (!skip) frameType = resourceStream.readUnsignedByte();
        Image result = readFrameBytes(skip);
        audioStats[1]++;
        return result;
    }

    private static final Image readFrameBytes(boolean skip) throws Exception {
        if (!skip) {
            frameSize = resourceStream.readUnsignedShort();
            readInto(resourceStream, stringTable2, 0, frameSize);
            active2 = true;
        }
        return createImageFromBytes(stringTable2, frameSize);
    }

    /**
     * Region bytes sit at data[2..]: anchor, frame interval, signed x and y offsets, frame width,
     * frame height, then the frame count that buildSizes stores in data[8]. A region length other
     * than 7 adds 4-byte records of frame, mode, dx and dy from data[9] on.
     */
    private static final void drawPacked(Graphics g, int id, byte[] data, int x, int y, int flag) {
        int ox = x + data[4];
        int oy = y + data[5];
        int region = data[6] & 255;
        int offSize = data[7] & 255;
        byte saved = data[2];
        int count = data[8] & 255;
        if (count == 0) return;

        // Bit 7 of the interval byte multiplies the low seven bits by 10. For example 0x83 gives
        // 30 ticks per frame, so tick 95 shows frame 3 % count.
        int interval2 = data[3] & 128;
        int frame = 0;
        int interval = interval2 != 0 ? (data[3] & 127) * 10 : data[3] & 127;
        if (interval > 0) {
            int ticks = flag;
            frame = ticks / interval % count;
        }
        int drawMode = 0;
        int totalFrames = (data[0] & 255) << 8 | data[1] & 255;
        if (totalFrames != 7) {
            int b = 9 + (frame << 2);
            drawMode = data[1 + b] & ~240;
            ox += data[2 + b];
            oy += data[3 + b];
            frame = data[0 + b];
        }

        if (region == 0) {
            Image img = getImage(id, frame);
            if (drawMode == 0) g.drawImage(img, ox, oy, saved);
            return;
        }
        // Anchor bits follow the Graphics constants: RIGHT (8) and BOTTOM (32) shift by the full
        // size, HCENTER (1) and VCENTER (2) by half.
        byte flipFlags = saved;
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
        // Mode bit 1 swaps width and height before tiling.
        if ((drawMode & 1) == 1) { region = offSize; offSize = w; }
        int tileSize = offSize;
        int width = region;
        Image frameImg;
        if ((frameImg = getImage(id, 0)) == null) return;

        drawTiledFrame(g, ox, oy, width, tileSize, frameImg, frame);
    }

    /**
     * With no frame records, the count is the number of grid cells. A 64x32 image cut into 16x16
     * frames gives 4 * 2 = 8. A frame width of 0 falls back to the offset count.
     */
    private static final int countPacked(byte[] data, Image img, int fallback) {
        int frames = (data[0] & 255) << 8 | data[1] & 255;
        // Each record is 4 bytes after the fixed 7, so a region length of 15 gives 2 frames.
        if (frames != 7) return frames - 7 >> 2;
        int frameW = data[6] & 255;
        int frameH = data[7] & 255;
        return frameW == 0 ? fallback : img.getWidth() / frameW * (img.getHeight() / frameH);
    }

    // ==================== fonts ====================

    public static final void loadFonts() {
        readResourceLength("/fnt");
        int i = 3;
        byte nFonts = stringTable2[i++];
        for (int f = 0; f < nFonts; f++) {
            int len = (stringTable2[i++] & 255) << 8 | stringTable2[i++] & 255;
            fontData[f] = new byte[len];
            System.arraycopy(stringTable2, i, fontData[f], 0, len);
            i += len;
        }
        for (int f = 0; f < 6; f++)
            if (fontData[f][0] == 0) {
                byte attrs = fontData[f][1];
                // Attribute bits map to face (96), style (7) and size (24) as in the Font
                // constants.
                fonts[f] = Font.getFont(attrs & 96, attrs & 7, attrs & 24);
            }
    }

    public static final int getFontByte(int idx, int j) { return fontData[idx][j]; }

    public static final Font defaultFont() { return Font.getFont(0, 0, 0); }

    public static final int drawString(int size, String s, int x, int y, int maxW) {
        return drawStringAt(size, graphics, s, x, y, maxW);
    }

    public static final int drawText(int font, Graphics g, Object text, int x, int y, int maxW, int start, int end) {
        byte dataType = fontData[font][0];
        if (dataType == 0) return drawText2(font, g, text, x, y, maxW, start, end);
        if (dataType == 1) return drawStyledText(font, g, text, x, y, maxW, start, end);
        return instance.drawByMode(font, g, text, x, y, maxW, start, end);
    }

    public static final int drawStringAt(int font, Graphics g, String s, int x, int y, int maxW) {
        return drawText(font, g, s, 0, s.length(), x, y, maxW);
    }

    public static final int charWidth3(int font, char c) {
        byte type = fontData[font][0];
        if (type == 0) return charWidth2(font, c);
        if (type == 1) return advanceOf(fontData[font], c);
        // For other font types, byte 1 picks the rule: 0 delegates to the font index in byte 2, 1
        // uses the fixed width in byte 5.
        switch(fontData[font][1]) {
            case 0: return charWidth3(fontData[font][2], c);
            case 1: return fontData[font][5];
            default: return getReservedCount(font);
        }
    }

}
