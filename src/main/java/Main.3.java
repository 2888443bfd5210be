import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class Main extends MIDlet implements PlayerListener, CommandListener, Runnable
{
	/** Delay between frames, milliseconds */
	public static int                       frameDelay                            = 60;

	/** Current main canvas */
	public static GameCanvas 				currentScreen;

	/** Main midlet object */
	public static Main 						instance;

	/** Main synchronization object */
	public static final Object 				lock                                  = new Object();

	public static int                       state;

	private static int[]                    angleCache                            = new int[72];

	private static boolean 					paused;
	private static boolean 					audioPaused;

	public static int                       level                                 = 1;

	private static boolean 					threadStartError;

	public static int 						codeFlag;

	/** Buffer for records and resources */
	public static final byte[]              stringTable                           = new byte[3859];

	private static byte[][]                 dataBlocks;

	private static boolean 					active;
	private static boolean 					active2;

	/** Font data */
	private static byte[][]                 fontData                              = new byte[6][];

	/** Font objects */
	private static Font[]                   fonts                                 = new Font[6];

	private static int                      keyBuffer                             = -1;

	private static long 					pressedKeys;
	private static long 					loadStart;
	private static long 					heldKeysPos;
	private static long 					heldKeysNeg;
	private static long 					lastTickTime;
	private static long 					lastTime3;
	private static int 						bonusA;
	public static int[][]					gridCells;
	public static  int[] 					ids;
	private static int[] 					offsets;
	private Command leftCommand;
	private Command okCommand;
	private Command 						okCommand2;
	private Command 						backCommand;

	private static int                      bonusB;
	private static int                      bonusC;
	private static int                      bonusD;
	private static int                      bonusE;

	private static final Slot[]             slots                                 = new Slot[6];

	private static short[] 					shortTable                            = new short[20];

	public static int                       keyUp;
	public static int                       menuIndex;

	private static boolean 					active3;
	public static int                       frameNo;

	private static int[]                    codes2                                = new int[16];

	private static boolean                  enabled;
	private static boolean                  visible;
	private static boolean                  started;
	private static boolean                  finished;
	private static boolean                  exiting                               = false;

	private static int[]                    counters                              = new int[33];

	private static boolean                  loaded;

	private static String 					currentText;

	private static boolean                  dirty;

	public static int                       panelWidth;

	private static boolean                  waiting;

	private static byte[][]                 cardStates;
	public static int                       countV;
	public static int                       activeCount2;

	private static boolean                  locked;

	private static byte[]                   byteData;
	private static byte[]                   extraData;

	public static int                       counter;

	private static long                     lastTime;

	public static int                       rank;
	public static int                       flags;

	private static boolean                  initialized;

	/**
	 * Byte 0 of the font data picks the kind: 0 is a platform Font, 1 a bitmap font, and otherwise
	 * data[1] == 0 forwards to the font in data[2]. Forwarding chains must end in a kind 0 or 1
	 * font, or the recursion never stops.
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
			return glyphAdvance((int) data[2], c);
		default:
			return 0;
		}
	}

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

	public static final int stringWidth(int id, Object str) {
		if (str instanceof String) {
			return measureText(id, str, 0, ((String) str).length());
		} else {
			return measureText(id, str, 0, ((char[]) str).length);
		}
	}

	public static final int measureText(int id, Object str, int start, int len) {
		int width;

		byte fontType;

		if ((fontType = fontData[id][0]) == 0) {
			// Returns early so len - 1 below never goes negative.
			if (len == 0) {
				return 0;
			}

			byte spacing = fontData[id][5];

			if (str instanceof String) {
				width = fonts[id].substringWidth((String) str, start, len) + len * fontData[id][5];
			} else {
				width = fonts[id].charsWidth((char[]) str, start, len) + len * fontData[id][5];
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

	public static final int getBaseline(int id) {
		byte fontType;

		if ((fontType = fontData[id][0]) == 0) {
			// Shifted by the same data[6] offset that drawText2 adds to y.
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

	private static final int drawText2(int id, Graphics g, Object str, int start, int len, int x, int y, int anchor) {
		if (len == 0) {
			return 0;
		}

		byte[] data = fontData[id];
		// Bytes 2..4 are red, green and blue, so FF 80 00 gives 0xFF8000.
		g.setColor((data[2] & 0xFF) << 16 | (data[3] & 0xFF) << 8 | data[4] & 0xFF);
		Font f = fonts[id];
		g.setFont(f);

		// vertical centring is done by hand: drawn from the top, raised by half the height
		if ((anchor & Graphics.VCENTER) != 0) {
			anchor = (anchor ^ Graphics.VCENTER) | Graphics.TOP;
			y -= fontHeight(id) >> 1;
		}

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

			// Spacing is added after each character, so the trailing one is taken back.
			return x - initialX - charSpacing;
		}

		if (isString) {
			g.drawSubstring((String) str, start, len, x, drawY, anchor);

			return f.substringWidth((String) str, start, len);
		}

		g.drawChars((char[]) str, start, len, x, drawY, anchor);

		return f.charsWidth((char[]) str, start, len);
	}

	private static final int charWidth2(int id, char c) {
		return fonts[id].charWidth(c);
	}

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
		// Anchor bits are those of Graphics: 8 RIGHT, 1 HCENTER, 32 BOTTOM, 2 VCENTER, 64
		// BASELINE. With none of them the text is placed left and top.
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
			// BASELINE raises by the line height less the bottom padding data[4], which lineHeight
			// includes.
			drawY -= height - data[4];
		}

		int origX = x;

		int prevSpacing = 0;

		for (int i = start; i < start + len; ++i) {
			int drawX;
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
				drawGlyph(g, glyphSet, drawX, drawY, glyph);
				if (hasAccent != 0) {
					int accent;
					if ((accent = accentIndex(id, c)) != -1) {
						drawGlyph(g, accentSet, drawX, drawY + accentOffset, accent);
					}
				}
			}
			x = drawX + advanceOf(data, c);
			// A last character without a glyph, such as a space, keeps its spacing in the returned
			// width.
			if (glyph == -1 && i == start + len - 1) {
				x += prevSpacing;
			}
		}

		if (len == 0) {
			return 0;
		}

		return x - origX;
	}

	private static final int glyphIndex(int id, char c) {
		if (c >= '!' && c <= 255) {
			// Per-character tables cover '!'..255 with 223 entries each: glyph indices from 11,
			// accent indices from 234 and advances from 457. 'A' reads offset 43. Space, control
			// characters and chars above 255 have no glyph (-1).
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
		byte spacing;
		if ((spacing = data[2]) < 0) {
			return getFrameWidth(data[7]);
		}
		return data[2];
	}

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
			// '|' adds no width, and '}' drops itself and the two characters before it.
			if ((c = s != null ? s.charAt(start + i) : chars[start + i]) == '|') {
				continue;
			} else if (c == '}') {
				i -= 2;
				continue;
			}

			width += advanceOf(data, c);

			// Spacing is added for every counted character except the final one of the range.
			if (i < len - 1) {
				width += spacingOf(data, c);
			}
		}

		return width;
	}

	private static final int lineHeight(int id) {
		byte[] data = fontData[id];
		return getFrameHeight(data[7]) + data[3] + data[4];
	}

	private static final int ascentHeight(int id) {
		byte[] data = fontData[id];
		return getFrameHeight(data[7]) + data[3] + fontData[id][5];
	}

	private static final int spacedWidth(int id, int len) {
		byte[] data = fontData[id];
		if (len == 0) {
			return 0;
		}
		return (len - 1) * data[6] + data[5];
	}
	
	public final int drawByMode(int mode, Graphics g, Object str, int start, int len, int x, int y, int anchor) {
		switch (mode) {
		case 0:
			return drawText(g, str, start, len, x, y, anchor);
		case 1:
			return drawTextShadow(g, str, start, len, x, y, anchor);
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
	 * Only one direction is reported, checked in the order UP, DOWN, LEFT, RIGHT (game actions 1,
	 * 6, 2, 5).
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
	 * Clears the bits queued by releaseKey (x ^ all-ones is ~x) and empties the queues. It must
	 * run after the frame's update, as paintFrame does, or a press and release within one frame is
	 * never seen.
	 */
	public static final void releaseKeys() {
		pressedKeys &= loadStart ^ 0xFFFFFFFFFFFFFFFFL;
		loadStart = 0L;
		heldKeysPos &= lastTickTime ^ 0xFFFFFFFFFFFFFFFFL;
		lastTickTime = 0L;
		heldKeysNeg &= lastTime3 ^ 0xFFFFFFFFFFFFFFFFL;
		lastTime3 = 0L;
	}

	/**
	 * Records the frame of the press in bonusA so releaseKey can tell a release within the same
	 * frame. Codes must lie in -63..63 to be tracked as held, and negative codes go to heldKeysNeg
	 * indexed by their magnitude. Code 0 is ignored.
	 */
	public static final void pressKey(int key) {
		int action;

		synchronized (lock) {
			Main.bonusA = Main.frameNo;
			if (key == 0) {
				return;
			}
			{
				if (key >= 0 && key <= 63) {
					heldKeysPos |= (1L << key);
					// A new press cancels a release of the same key still queued from earlier in
					// this frame.
					lastTickTime &= ~(1L << key);
				} else if (key < 0 && key >= -63) {
					heldKeysNeg |= (1L << -key);
					lastTime3 &= ~(1L << -key);
				}

				// While busy, the key is still tracked as held but triggers no game action or
				// handler.
				if (isBusy()) {
					return;
				}
				if ((action = keyToAction(key)) != 0) {
					pressedKeys |= 1L << action;
					loadStart &= ~(1L << action);
				}
				handleDigit(key);
				if (adjustValue()) {
					return;
				}
				if (action != 0 && handleKey(action)) {
					return;
				}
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
				// A release in a later frame clears the bit at once. One in the press frame is
				// only queued in the pending masks, so the frame still sees the press, and
				// releaseKeys applies it later.
				if (Main.frameNo > Main.bonusA) {
					if (key >= 0 && key <= 63) {
						heldKeysPos &= ~(1L << key);
					} else if (key < 0 && key >= -63) {
						heldKeysNeg &= ~(1L << -key);
					}
				} else if (key >= 0 && key <= 63) {
					lastTickTime |= (1L << key);
				} else if (key < 0 && key >= -63) {
					lastTime3 |= (1L << -key);
				}
				if ((action = keyToAction(key)) != 0) {
					if (frameNo > bonusA) {
						pressedKeys &= ~(1L << action);
					} else {
						loadStart |= (1L << action);
					}
				}
			}
		}
	}

	private static final int wrapIndex(int value, int maxIndex, boolean wrap, int delta) {
		if (delta != 0) {
			value += delta;

			// maxIndex is a count, so valid indices are 0..maxIndex-1. Out-of-range steps wrap to
			// the other end or clamp rather than taking a modulo: 0 with count 5 and delta -1
			// gives 4 when wrapping and 0 when clamped.
			--maxIndex;

			if (value < 0) {
				value = (wrap ? maxIndex : 0);
			}

			if (value > maxIndex) {
				value = (wrap ? 0 : maxIndex);
			}

			// Consumes the press so that one key press moves the index by one step.
			clearPressed();
		}

		return value;
	}

	public static final int cycleIndex(int value, int maxIndex, boolean wrap) {
		return wrapIndex(value, maxIndex, wrap, dirDy(getKeyMask()));
	}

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

		return ((Canvas) currentScreen).getGameAction(key);
	}

	/**
	 * Collects digit keys as hex nibbles; '*' resets the buffer, '#' submits it.
	 */
	private static final void handleDigit(int key) {
		if (key == 42) {
			keyBuffer = 0;
		} else if (key == 35) {
			handleKey2(keyBuffer);
			keyBuffer = -1;
		} else {
			if (key < 48 || key > 57) {
				return;
			}
			// Each digit takes one hex nibble: '*', '1', '2', '#' submits 0x12 (18). Without a
			// leading '*' the buffer starts at -1 and its set high bits remain. Beyond eight
			// digits the oldest shift out.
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
		try {
			RecordStore rs = null;

			// A missing store, an empty one or any error, including a record longer than
			// stringTable, falls back to verifyResource. Only record 1 is read.
			if ((rs = RecordStore.openRecordStore(recordName, false)) == null) {
				instance.verifyResource(recordName);
				return;
			}

			if (rs.getNumRecords() == 0) {
				instance.verifyResource(recordName);
				return;
			} else {
				rs.getRecord(1, stringTable, 0);
			}

			readGameData(recordName, stringTable, 0);

			rs.closeRecordStore();
		} catch (Exception pe) {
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
			int length = readGameSize(recordName, stringTable, 0);

			RecordStore rs;

			// The first save creates record 1 and later saves overwrite it. Errors are swallowed,
			// so the caller gets no signal.
			if ((rs = RecordStore.openRecordStore(recordName, true)).getNumRecords() == 0) {
				rs.addRecord(stringTable, 0, length);
			} else {
				rs.setRecord(1, stringTable, 0, length);
			}

			rs.closeRecordStore();
		} catch (Exception pe) {
		}
	}

	public final static int writeInt(byte[] buf, int pos, int val) {
		// Little-endian, so 0x01020304 is written as 04 03 02 01. Returns pos + 4.
		buf[pos++] = (byte) (val & 0xFF);
		val >>= 8;
		buf[pos++] = (byte) (val & 0xFF);
		val >>= 8;
		buf[pos++] = (byte) (val & 0xFF);
		buf[pos++] = (byte) ((val >> 8) & 0xFF);

		return pos;
	}

	/**
	 * column selects the record and row the field, matching the order loadTables stores them in.
	 */
	public static final int tableValue(int index, int column, int row) {
		return gridCells[index][ids[index] * column + row];
	}

	/**
	 * Returns row count in table.
	 * 
	 * @param index
	 *            table index
	 * @return row count
	 */
	public static final int tableLength(int index) {
		// ids holds the field count per record, so this is the record count.
		return gridCells[index].length / ids[index];
	}

	public static final void loadTables() {
		int currentID = 0;

		int numRows;

		readResourceLength("/db");

		int p = 3;

		// Layout from offset 3 is the table count, then per table a field count, one byte width
		// per field, the row count and the values. Counts are read as signed bytes, so they must
		// stay within 0..127.
		gridCells = new int[stringTable[p++]][];
		ids = new int[gridCells.length];

		for (currentID = 0; currentID < gridCells.length; currentID++) {
			byte[] status = new byte[stringTable[p++]];
			for (int b = 0; b < status.length; ++b)
				status[b] = stringTable[p++];
			// The row count is two bytes, big-endian and unsigned. The table is stored flat, one
			// record after another, with ids holding the field count.
			int[] table = new int[((numRows = ((stringTable[p++] & 0xFF) << 8) | (stringTable[p++] & 0xFF)) * status.length)];

			int cell = 0;

			for (int column = 0; column < numRows; column++) {
				for (int row = 0; row < status.length; row++) {
					int value = 0;

					// big-endian value, only the first byte keeps its sign
					for (int digit = 0; digit < status[row]; digit++) {
						value <<= 8;
						// With width 2, bytes FF 38 give 0xFFFFFF38, which is -200. A width of 0
						// gives 0.
						value |= (stringTable[p++] & ((digit > 0) ? 0xFF : 0xFFFFFFFF));
					}

					table[cell++] = value;
				}
			}

			gridCells[currentID] = table;
			ids[currentID] = status.length;
		}
	}

	/**
	 * Divides two numbers giving a result with 12 fractional bits.
	 */
	public static final int fixedDiv(int value, int divisor) {
		// The long shift keeps the value from overflowing before the divide, so fixedDiv(1, 2) is
		// 2048, that is 0.5. A zero divisor throws ArithmeticException.
		return (int) (((long) value << 12) / divisor);
	}

	/**
	 * Finds the angle in degrees (0..45) whose tangent is closest to the given
	 * value with 12 fractional bits.
	 */
	public static final int atanDeg(int value) {
		if (offsets == null) {
			// tangents of 0..45 degrees with 16 fractional bits
			offsets = new int[] { 0, 1144, 2289, 3435, 4583, 5734, 6888, 8047, 9210, 10380, 11556, 12739, 13930,
					15130, 16340, 17560, 18792, 20036, 21294, 22566, 23853, 25157, 26478, 27818, 29179, 30560, 31964,
					33392, 34846, 36327, 37837, 39378, 40951, 42560, 44205, 45889, 47615, 49385, 51202, 53070, 54991,
					56970, 59009, 61113, 63287, 65536 };
		}
		// Shifted to 16 fractional bits to match the table, so 1.0 (4096) becomes 65536 and
		// returns 45. Negative values end at 0 and values above 1.0 at 45.
		int target = value << 4;
		int low = 0;
		int high = offsets.length - 1;
		// Parsed as (0 + high) >> 1, because addition binds tighter than the shift.
		int mid = 0 + high >> 1;
		int tan;
		// 572 is half of the smallest table step, so a close enough entry stops the search.
		// Otherwise it ends when low meets high.
		while (absValue((tan = offsets[mid]) - target) >= 572) {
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
		int imageW;

		int cols = (imageW = image.getWidth()) / cellW;

		// Frames run left to right, then down the sheet, so with 4 columns of 16x16 cells frame 5
		// sits at (16, 16). The image must be at least cellW wide, or cols is 0 and % throws.
		int x = frame % cols * cellW;
		int y = frame / cols * cellH;
		int oldX = max(left, clipX);
		int oldY = max(top, clipY);

		// Draws through the cell intersected with the current clip, and the saved clip is passed
		// back afterwards.
		restrictClip(g, oldX, oldY, min(left + cellW, clipX + clipW) - oldX, min(top + cellH, clipY + clipH) - oldY);

		g.drawImage(image, left - x, top - y, Graphics.TOP | Graphics.LEFT);

		restrictClip(g, clipX, clipY, clipW, clipH);
	}

	public static void runLoop() {
		while (!isStale(2)) {
			long startTime = System.currentTimeMillis();
			incrementFrame();
			long afterFrame;
			int timeout = (int) ((afterFrame = System.currentTimeMillis()) - startTime);

			currentScreen.updateScreen();

			// Time spent in incrementFrame is taken from frameDelay, but the wait is never shorter
			// than 10 ms. At 60 ms a 45 ms frame waits 15 and a 55 ms frame waits 10. updateScreen
			// runs inside the wait, which counts from afterFrame.
			int waitTime = max(10, frameDelay - timeout);

			do {
				Thread.yield();
			} while (System.currentTimeMillis() - afterFrame < waitTime);
		}
	}

	public static void skipFrame() {
		startTask(2);
	}

	public static void pauseGame2() {
		clearThread(2);
	}

	public static void resumeGame2() {
		clearThread(2);
	}

	public static void paintFrame(Graphics g, int w, int h) {
		if (!isRunning()) {
			updateAudio();
			update();

			// Runs after update, so keys released during this frame were still visible to it.
			releaseKeys();
		}

		restrictClip(g, 0, 0, w, h);
		render(g);
	}

	public final void setupCommands() {
		((Displayable) currentScreen).setCommandListener(this);

		try {
			System.getProperty("microedition.platform");
		} catch (Exception e) {
		}

		this.leftCommand = new Command(" -", Command.SCREEN, 0);
		this.okCommand = new Command("- ", Command.SCREEN, 1);

		((Displayable) currentScreen).addCommand(this.leftCommand);
		((Displayable) currentScreen).addCommand(this.okCommand);

		if (this.backCommand != null) {
			((Displayable) currentScreen).addCommand(this.backCommand);
		}

		this.okCommand2 = this.leftCommand;
	}

	public static boolean isBusy() {
		if (isRunning()) {
			return true;
		}

		return false;
	}

	public final void commandAction(Command command, Displayable displayable) {
		synchronized (lock) {

			if (isRunning()) {
				// While running, only okCommand2 acts, and it resumes. setupCommands makes it the
				// same object as the left command.
				if (command == this.okCommand2) {
					resumeSync();
				}

				return;
			}

			if (command == this.leftCommand) {
				// Falls back to code 5 for the left command, or 3 for ok, when fireCode returns
				// false.
				if (fireCode(0)) {
					return;
				}

				fireCode(5);
			} else if (command == this.okCommand) {
				if (fireCode(1)) {
					return;
				}

				fireCode(3);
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
		// There is only one slot, so a second saveClip before restoreClip overwrites the first.
		bonusB = g.getClipX();
		bonusC = g.getClipY();
		bonusD = g.getClipWidth();
		bonusE = g.getClipHeight();
	}

	/**
	 * Restores clipping bounds.
	 */
	public static final void restoreClip(Graphics g) {
		restrictClip(g, bonusB, bonusC, bonusD, bonusE);
	}
}
