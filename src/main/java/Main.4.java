import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet implements PlayerListener, CommandListener, Runnable {
   public static GameCanvas canvas;
   public static Display display;
   public static Main instance;
   public static final Object lock = new Object();
   public static Graphics screenGraphics;
   public static int counter;
   private static int[] valueTable = new int[72];
   private static boolean enabled = true;
   private static final int[] indexTable = new int[19];
   private static boolean initialized;
   private static boolean started;
   private static final int[] dataTable = new int[293];
   private static String savedText;
   private static boolean active;
   private static boolean visible;
   private static boolean refreshed;
   public static int progress;
   public static final byte[] packedData = new byte[3859];
   private static boolean busy;
   private static boolean ready;
   private static Font[] fonts = new Font[6];
   private static long lastTick;
   private static long pauseStart;
   private static long pausedTotal;
   private static long frameStart;
   public static int[] sharedValues;
   private static int[] scratch;
   private Command primaryCommand;
   private Command secondaryCommand;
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
   private Image[] splashImages;
   private int splashIndex;
   private int splashStart;
   private int[] splashOffset = new int[2];
   public static int frameCount;
   private static long[] screenTimes = new long[33];
   private static int[] screenSelections = new int[33];
   private static final Clock clock = new Clock(null);
   private static int screen = 0;
   private static int[] softKeyTargets = new int[6];
   private static int[] itemIds = new int[16];
   private static int itemTotal;
   private static int startTime;
   private static int endTime = Integer.MAX_VALUE;
   private static boolean loaded;
   private static boolean stopped;
   private static boolean waiting;
   private static TextEntry activeEntry;
   private static boolean locked;
   private static boolean finished = false;
   private static int[] screenValues = new int[33];
   public static int levelIndex;
   private static boolean selected;
   public static StringBuffer textBuilder = new StringBuffer(100);
   private static boolean changed;
   private static byte[] currentBytes = new byte[884];
   private static boolean hidden = false;
   private static boolean allowed = true;
   private static boolean pending;
   private static byte settingFlag;
   public static int posX;
   public static int posY;
   public static int posZ;
   private static byte[] savedBytes = new byte[884];
   private static byte[] extraBytes;
   private static byte[] tempBytes;
   public static int[] parameters;
   private static byte[][] byteBlocks;
   public static int optionValue;
   private static boolean confirmed;
   public static boolean optionEnabled;
   public static boolean optionChecked;
   public static int scoreValue;
   public static int highScore;
   public static int bonus;
   private static long timestamp;
   public static int totalTime;
   public static int bestTime;
   public static int attempts;
   private static boolean modified;
   public static int menuOffset;
   public static int listOffset;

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
      int hasEntry;
      if ((hasEntry = lookup(0, currentScreen(), 4)) != 1) {
         return null;
      }
      return textEntries[lookup(0, currentScreen(), 8)];
   }

   public static final TextEntry currentTextEntry() {
      TextEntry entry = findTextEntry();
      // The current screen must have a text entry, or entry is null here. Text id 0 means the
      // screen's own title; other ids come from message 157 + id.
      int textId = lookup(0, currentScreen(), 9);
      entry.setText(textId == 0 ? instance.screenTitle() : messageText(157 + textId));
      return entry;
   }

   public static final void registerTextEntry(TextEntry entry, int slot, long style, int offset, int margin, int font) {
      entry.configure(style, offset, margin, font);
      textEntries[slot] = entry;
   }

   /**
    * Lays out text in up to 20 lines and draws them. Bit 2 of anchor centres the block vertically
    * in height, and bit 0x20 puts its last line at height. With y 10, height 100, a block 40 high
    * and rows 12 high, centring starts at y 10 + 50 - 20 + 6 = 46.
    */
   public static final void drawWrappedText(Graphics g, int x, int y, int width, int height, String text, int headerFont, int bodyFont, int anchor) {
      int totalHeight = splitLines(width, height, text, headerFont, bodyFont);
      int pos = 0;
      int font = -1;
      for(int line = 0; line < 20; ++line) {
         short length;
         // splitLines marks unused lines with -1, so this ends the loop after the last laid-out
         // line.
         if ((length = lineLengths[line]) < 0) {
            return;
         }

         int rowHeight = fontHeight(font = fontForLine(font, text, pos, headerFont, bodyFont)) + 0;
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
      // Empty text, or a start at or past the end, fits nothing and returns 0.
      if ((length = text.length()) >= 1 && start < length) {
         int breakPos = -1;
         int forcedBreak = 0;
         int pos = start;
         int extra = 0;
         int advance = 0;
         alignTagBefore(text, start - 2);
         int indent = "{i}".equals(alignTag) ? 12 : 0;
         lines:
         while(true) {
            int width = indent;
            // Stops at a forced break, on reaching maxWidth, or at the end of the text. A
            // character's spacing is added only when the next one is measured, so the last
            // character on a line adds no trailing gap.
            while(forcedBreak == 0 && width < maxWidth && pos < length) {
               width += advance;
               char ch = text.charAt(pos);
               advance = charSpacing(font, ch);
               // Tags in braces take no width. A 't' inside one moves to the next 12-pixel tab
               // stop, which always advances: width 30 becomes 36, and width 24 also becomes 36.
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
                     advance = charSpacing(font, ch);
                     width += charWidth(font, ch);
                  }
               } else {
                  width += charWidth(font, ch);
               }

               if (ch != ' ' && ch != '\t') {
                  // A hyphen that still fits is a break point after itself.
                  if (ch == '-' && width < maxWidth) {
                     breakPos = pos;
                     ++pos;
                     continue;
                  }

                  // An underscore is a soft hyphen. The text is recorded so drawing can show a '-'
                  // there, and measuring restarts with the width reached so far as the new start.
                  if (ch == '_' && width < maxWidth) {
                     breakPos = pos;
                     rememberHyphenated(text);
                     ++pos;
                     indent = width - (charWidth(font, ch) + advance);
                     continue lines;
                  }

                  // '|' ends the paragraph, so the line ends here whatever the width.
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

               int candidate;
               // A space before a digit is a break point only when the character before it is not
               // a digit, so digit groups such as "1 000" stay together. A space before ':', '?'
               // or '!' is never a break point, so these marks stay with their word.
               if (pos < length - 1) {
                  char next;
                  if ((next = text.charAt(pos + 1)) >= '0' && next <= '9') {
                     char previous;
                     if (pos > 0 && ((previous = text.charAt(pos - 1)) < '0' || previous > '9')) {
                        candidate = pos;
                        breakPos = candidate;
                     }
                  } else if (next != ':' && next != '?' && next != '!') {
                     candidate = pos;
                     breakPos = candidate;
                  }
               } else {
                  candidate = pos;
                  breakPos = candidate;
               }

               ++pos;
            }

            // On overflow, trailing blanks are taken into this line so the next one starts on a
            // word. Otherwise the line is cut back to just after the last break point. With no
            // break point the line is cut mid-word.
            if (forcedBreak == 0 && pos < length) {
               char ch;
               if ((ch = text.charAt(pos)) == ' ' || ch == '\t') {
                  for(; (ch == ' ' || ch == '\t') && pos < length; ch = text.charAt(pos), ++pos) {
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
         // lengths must hold at least first + count entries, laid out from start on.
         short length = lengths[first + line];
         alignTagBefore(text, pos + length - 2);
         font = fontForLine(font, text, pos, headerFont, bodyFont);
         int width = boundsWidth(packedBounds());
         drawLineText(g, font, text, pos, length, x, y, anchor, hasHyphen(text, pos, length), width);
         y = y + fontHeight(font) + 0;
         pos += length;
      }
   }

   // A line keeps the previous font unless it starts a new paragraph; "{h}" marks a header paragraph.
   public static final int fontForLine(int font, String text, int pos, int headerFont, int bodyFont) {
      // With no previous font this is the first line drawn, so the paragraph start is searched
      // backwards for "{h}" up to the nearest '|'.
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

      // Only a line right after '|' (or the first line) can change the font.
      if (pos > 0 && text.charAt(pos - 1) != '|') {
         return font;
      }

      if (text.length() - pos > 2 && text.charAt(pos) == '{' && text.charAt(pos + 1) == 'h' && text.charAt(pos + 2) == '}') {
         return headerFont;
      }
      return bodyFont;
   }

   /**
    * Fills lineLengths and returns the total height. It stops at 20 lines, at the end of the text,
    * or once the height reaches maxHeight, so the last line may overrun maxHeight. Unused entries
    * are set to -1.
    */
   private static final int splitLines(int maxWidth, int maxHeight, String text, int headerFont, int bodyFont) {
      int totalHeight = 0;
      int pos = 0;
      int line = 0;
      int font = -1;
      while(line < 20 && pos < text.length() && totalHeight < maxHeight) {
         int rowHeight = fontHeight(font = fontForLine(font, text, pos, headerFont, bodyFont)) + 0;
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

   /**
    * Keeps up to 20 distinct texts that contain soft hyphens. Further texts are not recorded, so
    * their underscores are drawn as they stand.
    */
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

   /**
    * 95 is '_'. True only for a recorded text whose line holds a soft hyphen.
    */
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
      // Trailing blanks and the paragraph mark are never drawn.
      for(; length > 0 && ((ch = text.charAt(start + length - 1)) == ' ' || ch == '\t' || ch == '|'); --length) {
      }

      // Soft hyphens are dropped, except one ending the line, which is shown as '-'. After this,
      // start and length refer to the rebuilt string.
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
      // Everything after "{r}" is drawn in a second pass, anchored right (24 is RIGHT | TOP) at
      // the far edge of width.
      if ((tagPos = text.indexOf("{r}", start)) >= start && tagPos < end) {
         end = tagPos + "{r}".length();
      }

      // 1 and 8 are the Graphics HCENTER and RIGHT bits. "{c}" centres; "{l}" and "{i}" force
      // left, and "{i}" also indents by 12 to match lineLength.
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
      // 123 and 125 are '{' and '}'. Text between tags is drawn piece by piece, and x moves by
      // each drawn width. After a closing brace the loop step skips past it.
      for(pos = start; (bracePos = text.indexOf(123, pos)) >= 0 && bracePos < end; ++pos) {
         x += drawSegment(font, g, text, pos, bracePos - pos, x, y, anchor);
         if ((pos = text.indexOf(125, pos)) < 0 || pos >= end) {
            pos = end;
            break;
         }

         // A tag ending in 't' moves x to the next 12-pixel tab stop, as lineLength measured it.
         if (text.charAt(pos - 1) == 't') {
            x = (x / 12 + 1) * 12;
         }
      }

      drawSegment(font, g, text, pos, end - pos, x, y, anchor);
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

         // Other tags, such as "{h}", are passed over.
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
      // Slots 0 to 5 fill all six entries that findTextEntry can index.
      registerTextEntry(createTextEntry(), 0, EntryStyles.defaultStyle, 0, 4, -128);
      registerTextEntry(createTextEntry(), 1, EntryStyles.defaultStyle, 0, 4, 14);
      registerTextEntry(createTextEntry(), 2, EntryStyles.titleStyle, 0, 4, 14);
      registerTextEntry(createTextEntry(), 3, EntryStyles.menuStyle, 0, 4, 14);
      registerTextEntry(createTextEntry(), 4, EntryStyles.listStyle, 0, 4, 14);
      registerTextEntry(createTextEntry(), 5, EntryStyles.footerStyle, 0, 4, -128);
   }

   public final String screenTitle() {
      int id;
      switch(id = currentScreen()) {
         case 12:
            return screen12Text();
         case 13:
            return screen13Text();
         case 14:
            return screen14Text();
         case 15:
            return screen15Text();
         case 20:
            return screen20Text();
         case 24:
            return screen24Text();
         case 25:
            return screen25Text();
         case 27:
            return screen27Text();
         case 32:
            return screen32Text();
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
      // Read before storing, so onSelectionChanged runs only on a real change. Screens 2 and 3
      // share one menu selection.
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
            return menuItemCount();
         case 3:
            return menuItemCount();
         case 11:
            return listItemCount();
         case 31:
            return optionItemCount();
         default:
            return defaultItemCount();
      }
   }

   public static final String itemLabel(int index) {
      switch(currentScreen()) {
         case 2:
            return menuItemLabel(index);
         case 3:
            return menuItemLabel(index);
         case 11:
            return listItemLabel(index);
         case 31:
            return optionItemLabel(index);
         default:
            return defaultItemLabel(index);
      }
   }

   /**
    * The task number is the worker slot the thread was started in, so slot n always runs task n.
    * Task 0 does nothing.
    */
   public final void runTask(int task) {
      switch(task) {
         case 0:
            return;
         case 1:
            loadResources();
            return;
         case 2:
            saveData();
            return;
         case 3:
            loadData();
            return;
         case 4:
            prepareLevel();
            return;
         case 5:
            playMusic();
            break;
         default:
            break;
      }
   }

   public final void run() {
      int slot;
      // A worker finds its slot by thread identity. A thread missing from workers runs nothing.
      synchronized(workers) {
         if ((slot = workerSlot()) == -1) {
            return;
         }
      }

      // Task failures are swallowed so the slot is still released below.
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

   /**
    * Starting a new worker in a busy slot overwrites the entry, so the older thread must not clear
    * it.
    */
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
      stopAudio();
      stopWorkers();
      // On screen 10 the app exits without saving settings or the game.
      if (currentScreen() == 10) {
         return;
      }

      saveSettings();
      saveGame();
   }

   public void startApp() {
      // Only the first call sets up. appState is set to paused first so that resume() takes its
      // paused-to-running branch. Later calls after pauseApp do nothing here.
      if (appState == 0) {
         appState = 2;
         setup(this);
         loadSettings();
         initDisplay();
         resume();
         display.setCurrent(canvas);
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
      resetPointer();
      if (appState == 2) {
         appState = 1;
         resumeTimers();
         resumeSound();
         resumeMusic();
         markDirty(true);
         canvas.refresh();
      }
   }

   public static final void pause() {
      // While pauseDisabled is set, neither pauseApp nor synchronizedPause can pause.
      if (pauseDisabled) {
         return;
      }

      if (appState == 1) {
         appState = 2;
         releaseKeys();
         resetPointer();
         pauseMusic();
         markDirty(true);
         pauseTimers();
         pauseSound();
         canvas.refresh();
      }
   }

   public final void paintSplash() {
      drawSplashStep();
   }

   public final void loadResources() {
      // Each task runs in the order shown, after a half-second wait.
      try {
         Thread.sleep(500L);
      } catch (Exception ignored) {
      }

      loadFonts();
      loadStrings();
      initTextEntries();
      loadImages();
      loadLevels();
      loadSounds();
      int remaining;
      // Keep the splash screen up for at least six seconds in total.
      if ((remaining = 6000 - elapsedMillis()) >= 100) {
         try {
            Thread.sleep(remaining);
         } catch (Exception ignored) {
         }
      }

      // Held so paintFrame never sees the screen change halfway.
      synchronized(lock) {
         goToScreen(64);
      }
   }

   public final void loadSplashImages() {
      // The second image loads from "/splash.png2".
      this.splashImages = new Image[2];
      this.splashImages[0] = loadImage("/splash.png");
      for(int index = 1; index < 2; ++index) {
         this.splashImages[index] = loadImage("/splash.png" + (index + 1));
      }

      startSplash();
   }

   private final void drawSplashStep() {
      // Each splash image is drawn once, centred (3 is HCENTER | VCENTER), then dropped and held
      // for 3000 ms before the next. After both, the screen is only cleared.
      if (this.splashIndex < 2) {
         int now = elapsedMillis();
         if (this.splashImages[this.splashIndex] != null) {
            clearScreen();
            screenGraphics.drawImage(this.splashImages[this.splashIndex], 64, 63, 3);
            this.splashImages[this.splashIndex] = null;
            this.splashStart = now;
            return;
         }

         if (needsRepaint()) {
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
      // The screen is 128 by 127. 16777215 is white.
      setClip(screenGraphics, 0, 0, 128, 127);
      screenGraphics.setColor(16777215);
      screenGraphics.fillRect(0, 0, 128, 127);
   }

   public void pauseApp() {
      pause();
   }

   public static final void countFrame() {
      ++frameCount;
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
      // Drawing holds lock, so screen changes made under lock never show half done.
      synchronized(lock) {
         paintScreen(g, width, height);
         if (isPaused()) {
            drawPauseOverlay(g);
         }
      }
   }

   private static final void drawPauseOverlay(Graphics g) {
      // The bar sits on the bottom edge, with a light grey (13421772) rule 2 pixels below its top.
      // 17 is HCENTER | TOP and 36 is LEFT | BOTTOM.
      int barHeight = pickSize(44, 42);
      g.setColor(0);
      g.fillRect(0, 127 - barHeight, 128, barHeight);
      g.setColor(13421772);
      drawLine(g, 1, 127 - barHeight + 2, 126, 127 - barHeight + 2);
      g.setFont(defaultFont());
      g.drawString(localize("Paused", language(), ','), 64, 127 - barHeight + 6, 17);
      g.drawString(localize("Resume", language(), ','), 2, 125, 36);
   }

   public static final int clockTime() {
      return clock.ticks;
   }

   public static final int elapsedMillis() {
      // Capped at endTime; the default Integer.MAX_VALUE leaves it uncapped.
      return minOf(clockTime() - startTime, endTime - startTime);
   }

   public static final int currentScreen() {
      return screen;
   }

   public static final Clock getClock() {
      return clock;
   }

   public static final String leftSoftKeyLabel() {
      int target;
      // -128 marks an empty soft key slot. The left label falls back to slot 5 and the right label
      // to slot 3.
      if ((target = softKeyTargets[0]) == -128) {
         target = softKeyTargets[5];
      }

      if (target == -128) {
         return null;
      }
      return getString(target);
   }

   public static final String rightSoftKeyLabel() {
      int target;
      if ((target = softKeyTargets[1]) == -128) {
         target = softKeyTargets[3];
      }

      if (target == -128) {
         return null;
      }
      return getString(target);
   }

   public static final boolean triggerSoftKey(int key) {
      int target;
      if ((target = softKeyTargets[key]) == -128) {
         return false;
      }

      goToScreen(target);
      return true;
   }

   public static final int defaultItemCount() {
      return itemTotal;
   }

   public static final int storedSelection() {
      return screenSelections[screen];
   }

   public static final void storeSelection(int value) {
      // Each screen keeps its own selection.
      screenSelections[screen] = value;
      markDirty(false);
   }

   public static final String defaultItemLabel(int index) {
      return getString(itemIds[index]);
   }

   public static final int itemIdAt(int index) {
      // -128 is the same "none" value used for soft key slots.
      if (itemTotal < index) {
         return -128;
      }
      return itemIds[index];
   }
}
