import java.io.DataInputStream;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet implements PlayerListener, CommandListener, Runnable {
  public static Main instance;
  public static final Object lock = new Object();
  public static Graphics graphics;
  public static int width;
  public static int height;
  private static int[] stateTable = new int[72];
  private static DataInputStream dataStream;
  private static int resourceIndex;
  private static boolean firstRun = true;
  private static final byte[] byteSlots = new byte[19];
  private static final int[] intSlots = new int[19];
  private static boolean busy;
  private static boolean dirty;
  public static int scale = 1;
  private static final int[] stringOffsets = new int[293];
  private static String currentText;
  private static boolean enabled;
  public static int state;
  public static int subState;
  public static int[] progress = new int[2];
  public static final byte[] textData = new byte[3859];
  private static byte[] buffer;
  private static boolean loaded;
  private static byte[][] chunks = new byte[6][];
  private static long startTime;
  private static long lastTime;
  public static int[][] table;
  private Command command;
  private static String caption;
  public static int messageIndex;
  private static Thread[] threads = new Thread[6];
  private static boolean running;
  public static int tick;
  private static boolean stopped;
  private static boolean started;
  private static int[] keyStates = new int[33];
  public static int optionIndex;
  public static StringBuffer textBuffer = new StringBuffer(100);
  public static String customText;
  private static StringBuffer lineBuffer;
  private static byte[] mapLayer = new byte[884];
  public static int clipWidth;
  public static int clipHeight;
  public static int scroll;
  private static byte mode;
  public static int cursor;
  public static boolean visible;
  private static byte[] mapLayerCopy = new byte[884];
  private static byte[] saveData;
  public static boolean showHealthBars;
  private static long lastKeyTime;
  public static int clipX;
  public static int clipY;
  public static int loadFlags;
  private static int[] starPositions;
  private static boolean starsInitialized;
  public static int visibleRows;
  public static int menuTop;
  public int scrollTop;

  public static final void drawHitPoint(Unit unit, int x, int y, int value, int maxValue, int color) {
    boolean active = unit.active;
    Graphics g = Main.graphics;
    if (active || ((Entity) unit).showHealth || showHealthBars) {
      g.setColor(0);
      int left = x - 4;
      // The top and bottom edges are 2 px shorter than the 8 px fill below, which cuts off the
      // frame's corners.
      drawLine(g, left + 1, y - 4, left + 6, y - 4);
      drawLine(g, left + 1, y - 1, left + 6, y - 1);
      g.fillRect(left, y - 3, 8, 2);
      g.setColor(color);
      // The fill is 1 px at value 0 and 6 px at value == maxValue, which fits inside the 8 px
      // frame; for example value 3 of 6 gives 1 + 15 / 6 = 3 px. maxValue must not be zero.
      g.fillRect(x - 4 + 1, y - 3, 1 + 5 * value / maxValue, 2);
    }
    // Drawn whether or not the bar is shown.
    drawPlayerNumber(unit, x - 1, y - 1);
  }

  private static final void drawPlayerNumber(Unit unit, int x, int y) {
    Graphics g = Main.graphics;
    if (unit.hasAura) {
      // three dots circling the unit, 120 degrees apart
      int angle = actualTime() / 3;
      // The circle is centred 5 px below the given point.
      int centerY = y + 5;
      g.setColor(16777045);
      g.fillRect(x - MSIN(angle, 6), centerY - MCOS(angle, 6), 2, 2);
      g.fillRect(x - MSIN(angle - 120, 6), centerY - MCOS(angle - 120, 6), 2, 2);
      g.fillRect(x - MSIN(angle - 240, 6), centerY - MCOS(angle - 240, 6), 2, 2);
    }
    if (unit.isTargeted()) {
      drawRadius(x, y);
    }
  }

  public static final void drawRadius(int x, int y) {
    // Bit 1 of tick toggles every 2 ticks, moving the image 1 px up and left on alternate frames.
    int frame = tick >> 1 & 1;
    drawImage(graphics, 22, x - frame - 4, y - frame - 13);
  }

  private static final void renderClouds() {
    Unit unit;
    if ((unit = getCursorUnit()) != null && unit.active && canAct(unit, unit.getTileX(), unit.getTileY())
        && unit.moveState == 0 && !unit.isMoving() && !unit.isHidden()) {
      String hint = null;
      byte terrain;
      int idx;
      // The hint depends on the terrain: 56 or 60 gives string 174, 57 or 61 gives 175, and
      // otherwise a tile in 30..33 gives 176. Any other case shows no hint.
      if ((terrain = unit.getTerrain()) != 56 && terrain != 60) {
        if (terrain != 57 && terrain != 61) {
          byte tile;
          if ((tile = getTile(unit.getTileX(), unit.getTileY())) >= 30 && tile <= 33) {
            idx = 176;
            hint = getString(idx);
          }
        } else {
          idx = 175;
          hint = getString(idx);
        }
      } else {
        idx = 174;
        hint = getString(idx);
      }
      if (hint != null) {
        int x = unit.pixelX;
        int y = unit.pixelY;
        // Moves the label off the unit according to its facing.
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
        int textWidth = getTextWidth(0, hint);
        int textHeight = getFontHeight(0);
        // Clamped so the whole box, including the 6 px padding and the edge lines, stays inside
        // the clip area.
        int left = clamp(x - (textWidth >> 1), clipX + 5, clipX + clipWidth - (textWidth + 8));
        int top = clamp(y, clipY + 3, clipY + clipHeight - (textHeight + 4));
        Graphics g = Main.graphics;
        g.setColor(0);
        drawLine(g, left - 5, top - 3, left + textWidth + 6, top - 3);
        g.fillRect(left - 6, top - 2, textWidth + 14, textHeight + 6);
        drawLine(g, left - 5, top + textHeight + 4, left + textWidth + 6, top + textHeight + 4);
        drawText(g, left, top, textWidth + 1, textHeight, hint, 0, 0, 6);
      }
    }
  }

  public static void loadPrimaryResources() {
    // Flags are only ORed in, so bits set by an earlier load stay set. The loop busy-waits until
    // loadResources reports success.
    loadFlags |= 1;
    int flags = loadFlags;
    // retry until the resources are loaded
    while (!loadResources(flags, -1, -1, true, false)) {}
    // The follow-up action runs while holding the shared lock.
    synchronized (lock) {
      handleAction(61);
    }
  }

  public static void loadAllResources() {
    loadFlags |= 7;
    int flags = loadFlags;
    // retry until the resources are loaded
    while (!loadResources(flags, -1, -1, true, false)) {}
    synchronized (lock) {
      handleAction(61);
    }
  }

  public static boolean isDemo() {
    return false;
  }

  public static int getDefaultMode2() {
    return 0;
  }

  public final void verifyResource(String name) {
    name.equals("gamedata");
  }

  /**
   * Only "gamedata" is read; any other name returns 0.
   */
  public static int readGameData(String name, byte[] data, int offset) {
    if (name.equals("gamedata")) {
      return readState(data, readHeader(data, offset));
    }
    return 0;
  }

  public static int readGameSize(String name, byte[] data, int offset) {
    if (name.equals("gamedata")) {
      return readSize(data, readSizeHeader(data, offset));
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
        // A '}' only counts as a marker when the character before it is 'D', 'I' or 'R'; any other
        // pair is skipped and the scan goes on.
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

  /**
   * Paints a background box behind each word of the text in the current colour, then draws the
   * text itself in font 5 over it. The anchor bits follow MIDP Graphics: 8 RIGHT, 1 HCENTER, 0x20
   * BOTTOM, 2 VCENTER, 0x40 BASELINE.
   */
  private static int drawBox(Graphics g, Object text, int start, int length, int x, int y, int anchor) {
    int left = x;
    int ascentPad = getFontMetric(5, 3);
    int descentPad = getFontMetric(5, 4);
    int top = y + ascentPad;
    int fontHeight = getFontHeight(5);
    if ((anchor & 8) > 0) {
      left -= getTextWidth(5, text, start, length);
    } else if ((anchor & 1) > 0) {
      left -= getTextWidth(5, text, start, length) >> 1;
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
      int advance = getCharWidth(5, ch);
      // Spacing is added only between characters, so a run never extends past the last glyph.
      if (index < end - 1) {
        advance += getCharSpacing(5, ch);
      }
      // A space closes the current word's box and is skipped over unpainted, leaving gaps between
      // words.
      if (ch == ' ') {
        if (runWidth > 0) {
          g.fillRect(runX, top, runWidth, highlightHeight);
        }
        runX = runX + runWidth + advance;
        runWidth = 0;
      } else {
        if (hasUnderline(5, ch)) {
          g.fillRect(runX + runWidth, top + getFontMetric(5, 6), advance, toPixels(getFontMetric(5, 9)));
        }
        runWidth += advance;
      }
    }
    // Flushes the last word, which has no trailing space to close it.
    if (runWidth > 0) {
      g.fillRect(runX, top, runWidth, highlightHeight);
    }
    return drawFontText(5, g, text, start, length, x, y, anchor);
  }

  public static int getHighlightHeight() {
    int ascentPad = getFontMetric(5, 3);
    int descentPad = getFontMetric(5, 4);
    return getFontHeight(5) - ascentPad - descentPad;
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
    // Each row is inset 1 px more and is 2 px shorter, so there are about width / 2 rows; a 7 px
    // width gives rows spanning 0..6, 1..5, 2..4 and 3..3.
    for (int length = width - 1; length >= 0; length -= 2) {
      drawHorizontalLine(g, offset, offset, offset + length);
      offset++;
    }
  }

  // triangle with its base on the bottom edge, pointing up
  public static final void drawUpArrow(int color) {
    Graphics g = Main.graphics;
    g.setColor(color);
    int offset = 0;
    for (int length = width - 1; length >= 0; length -= 2) {
      drawHorizontalLine(g, offset, height - offset - 1, offset + length);
      offset++;
    }
  }

  // triangle with its base on the left edge, pointing right
  public static final void drawRightArrow(int color) {
    Graphics g = Main.graphics;
    g.setColor(color);
    int offset = 0;
    for (int length = height - 1; length >= 0; length -= 2) {
      drawVerticalLine(g, offset, offset, offset + length);
      offset++;
    }
  }

  // triangle with its base on the right edge, pointing left
  public static final void drawLeftArrow(int color) {
    Graphics g = Main.graphics;
    g.setColor(color);
    int offset = 0;
    for (int length = height - 1; length >= 0; length -= 2) {
      drawVerticalLine(g, width - offset - 1, offset, offset + length);
      offset++;
    }
  }

  public static final void drawRoundedPanel(int color) {
    Graphics g = Main.graphics;
    g.setColor(color);
    // Leaves the corner pixels unpainted: the fill skips the outer columns, and the side lines
    // stop 1 px short of the top and bottom.
    g.fillRect(1, 0, width - 2, height);
    drawLine(g, 0, 1, 0, height - 2);
    drawLine(g, width - 1, 1, width - 1, height - 2);
  }

  public static final void drawBorderBars(boolean highlighted) {
    Graphics g = Main.graphics;
    g.setColor(8960989);
    g.fillRect(0, 0, width, 2);
    // The bottom bar matches the top bar only when highlighted.
    if (!highlighted) {
      g.setColor(8930542);
    }
    g.fillRect(0, height - 2, width, 2);
  }

  public static final void initStars() {
    int index = 0;
    // Stores 22 x,y pairs, so starPositions must hold at least 44 entries. Stars stay out of the
    // bottom 8 rows.
    for (int star = 0; star < 22; star++) {
      starPositions[index++] = random(Layout.SCREEN_WIDTH);
      starPositions[index++] = random(Layout.SCREEN_HEIGHT - 8);
    }
    starsInitialized = true;
  }

  public static void drawTitleBackground() {
    if (!starsInitialized) {
      initStars();
    }
    boolean showMenu = getMenuItemCount() != 0;
    Graphics g = Main.graphics;
    int time = getElapsedTime();
    pushRegion(Layout.TITLE_BACKGROUND);
    fillRegion(0);
    int index = 0;
    for (int star = 0; star < 22; star++) {
      int starX = starPositions[index++];
      int starY = starPositions[index++];
      // twinkling grey level
      int brightness = 187 + MSIN(time / 5 + star * 22, 68);
      g.setColor(brightness << 16 | brightness << 8 | brightness);
      g.fillRect(starX, starY, 1, 1);
    }
    int radius = width / 11;
    g.setColor(8930338);
    // The larger disc is drawn first so the smaller one, 2 px inset on each side, leaves a 2 px
    // ring around it.
    g.fillArc(Layout.SUN_X + (Layout.SUN_WIDTH >> 2) - 2, Layout.SUN_Y + (Layout.SUN_HEIGHT >> 2) - 2,
        (radius << 1) + 4, (radius << 1) + 4, 0, 360);
    g.setColor(16768307);
    g.fillArc(Layout.SUN_X + (Layout.SUN_WIDTH >> 2), Layout.SUN_Y + (Layout.SUN_HEIGHT >> 2),
        radius << 1, radius << 1, 0, 360);
    drawImage(g, 9, width >> 1, Layout.SCREEN_HEIGHT);
    if (showMenu) {
      instance.drawMenu(false);
    }
    popRegion();
  }

  public final void drawMenu(boolean clear) {
    pushRegion(Layout.MENU);
    if (clear) {
      drawRoundedPanel(0);
    }
    int selected = getSelectedMenuItem();
    pushRegion(Layout.MENU_ITEMS);
    int count = getMenuItemCount();
    // Scroll keeps the selection visible first, then pulls back so no blank rows follow the last
    // item. For example, with 10 items, 4 rows and item 9 selected, scrollTop becomes 6; with
    // fewer items than rows it becomes 0.
    if (selected < scrollTop) {
      scrollTop = selected;
    }
    if (selected >= scrollTop + visibleRows) {
      scrollTop = selected - visibleRows + 1;
    }
    if (scrollTop + visibleRows > count) {
      scrollTop = max(0, count - visibleRows);
    }
    int shown = min(visibleRows, getMenuItemCount());
    for (int row = 0; row < shown; row++) {
      instance.drawMenuItem(clear, row + scrollTop, row);
    }
    popRegion();
    // Arrows appear only when there are items above or below the visible rows.
    if (scrollTop > 0) {
      pushRegion(Layout.MENU_UP_ARROW);
      drawUpArrow(8930542);
      popRegion();
    }
    if (scrollTop < getMenuItemCount() - visibleRows) {
      pushRegion(Layout.MENU_DOWN_ARROW);
      drawDownArrow(8930542);
      popRegion();
    }
    popRegion();
  }

  public static String getMenuItemValue(int item) {
    switch (getMenuId()) {
      case 2:
      case 3:
        switch (item) {
          case 0:
            return getString(104 + optionIndex);
          case 1:
            // Which string is shown depends only on whether getSoundSetting() returns 0.
            return getString(getSoundSetting() == 0 ? 101 : 100);
          default:
            return "";
        }
      case 11:
        // Menu 11 items map to strings from 117 onward.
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
    if (item == getSelectedMenuItem()) {
      style = 0;
      arrowColor = 16777215;
    }
    int itemHeight = Layout.MENU_ITEM_HEIGHT;
    // Menu 2 rows are twice as tall, leaving room for the value drawn under the label.
    if (getMenuId() == 2) {
      itemHeight <<= 1;
    }
    pushRegion(Layout.MENU_ITEM, 0, row * itemHeight + menuTop);
    // Item 49 in menus 6 and 26 shows its label with the current sound setting filled in.
    boolean isToggle = (getMenuId() == 6 || getMenuId() == 26) && getMenuItemId(item) == 49;
    pushRegion(Layout.MENU_ITEM_LABEL);
    if (clear) {
      fillRegion(0);
    }
    String label;
    if (isToggle) {
      setTextBuffer(getString(103));
      replaceArgument(textBuffer, 0, getString(getSoundSetting() == 0 ? 101 : 100));
      label = textBuffer.toString();
    } else {
      label = getMenuItemText(item);
    }
    String shownLabel = label;
    // A label equal to string 79 is replaced by customText.
    if (label.equals(getString(79))) {
      shownLabel = customText;
    }
    drawRegionText(style, shownLabel, 3);
    popRegion();
    if (getMenuId() == 2) {
      pushRegion(Layout.MENU_ITEM_LEFT_ARROW);
      drawLeftArrow(arrowColor);
      popRegion();
      pushRegion(Layout.MENU_ITEM_RIGHT_ARROW);
      drawRightArrow(arrowColor);
      popRegion();
    }
    popRegion();
    if (getMenuId() == 2) {
      pushRegion(Layout.MENU_ITEM_VALUE, 0, row * itemHeight + menuTop);
      fillRegion(0);
      String value = getMenuItemValue(item);
      drawText(graphics, 0, 0, width, height, value, style, style, 3);
      popRegion();
    }
  }

  public static void drawTitleText(String text) {
    pushRegion(Layout.TITLE);
    fillRegion(0);
    pushRegion(Layout.TITLE_TEXT);
    drawRegionText(4, text, 3);
    popRegion();
    popRegion();
  }

  public static void drawLogo() {
    pushRegion(Layout.LOGO);
    drawImage(graphics, 10, width >> 1, Layout.LOGO_HEIGHT >> 1);
    popRegion();
  }

  public static void drawFrame() {
    pushRegion(Layout.FRAME);
    fillRegion(0);
    Graphics g = Main.graphics;
    g.setColor(8960989);
    g.fillRect(0, 0, width, 2);
    g.setColor(8960989);
    g.fillRect(0, height - 2, width, 2);
    popRegion();
  }

  public static void drawDialog() {
    Dialog dialog;
    if ((dialog = getDialog()) != null) {
      pushRegion(Layout.DIALOG);
      fillRegion(0);
      if (dialog != null) {
        dialog.draw(graphics);
      }
      popRegion();
    }
  }

  public final void drawDialogScrollArrows() {
    Dialog dialog;
    if ((dialog = getDialog()) != null) {
      if (dialog != null) {
        pushRegion(Layout.DIALOG_UP_ARROW);
        drawDialogUpArrow();
        popRegion();
      }
      if (dialog != null) {
        pushRegion(Layout.DIALOG_DOWN_ARROW);
        drawDialogDownArrow();
        popRegion();
      }
    }
  }

  private static void drawDialogDownArrow() {
    if (!Dialog.canScrollDown()) {
      return;
    }
    drawDownArrow(8960989);
  }

  private static void drawDialogUpArrow() {
    if (!Dialog.canScrollUp()) {
      return;
    }
    drawUpArrow(8960989);
  }

  public static void clearBackground() {
    pushRegion(Layout.BACKGROUND);
    fillRegion(0);
    popRegion();
  }

  public static void drawPanelDialog(boolean flag) {
    pushRegion(Layout.PANEL);
    if (needsFullRedraw()) {
      fillRegion(0);
      drawBorderBars(false);
    }
    // getDialog() is not null-checked here, so a dialog must be set.
    getDialog().draw(graphics);
    popRegion();
  }

  public static void drawPanelText(String text) {
    pushRegion(Layout.PANEL);
    if (needsFullRedraw()) {
      fillRegion(0);
      drawBorderBars(false);
    }
    pushRegion(Layout.PANEL_TEXT);
    drawText(graphics, 0, 0, width, height, text, 0, 0, 17);
    popRegion();
    popRegion();
  }

  public static final void drawSoftKeys() {
    pushRegion(Layout.SOFT_KEY_BAR);
    fillRegion(0);
    pushRegion(Layout.SOFT_KEY_LABELS);
    String leftLabel = getLeftSoftKeyLabel();
    String rightLabel = getRightSoftKeyLabel();
    drawRegionText(4, leftLabel, 36);
    drawRegionText(4, rightLabel, 40);
    popRegion();
    popRegion();
  }

  public static void drawProgress(String label) {
    if (label != null) {
      pushRegion(Layout.PROGRESS_LABEL);
      drawRegionText(4, label, 6);
      popRegion();
    }
    pushRegion(Layout.PROGRESS_BAR);
    fillRegion(0);
    Graphics g = Main.graphics;
    g.setColor(8930542);
    g.drawRect(0, 0, width - 1, height - 1);
    int total;
    // done is capped at total. A total of zero draws a full bar, and a negative total draws only
    // the border.
    int done = min(total = progress[0], progress[1]);
    int barWidth;
    if (total > 0) {
      // For example, a 104 px region with total 50 and done 25 gives a bar of 100 * 25 / 50 = 50
      // px.
      barWidth = (width - 4) * done / total;
    } else {
      if (total != 0) {
        // Pops here as well so the region stack stays balanced on the early return.
        popRegion();
        return;
      }
      barWidth = width - 4;
    }
    g.setColor(8930542);
    g.fillRect(2, 2, barWidth, height - 4);
    g.setColor(10053341);
    g.fillRect(2, 2, barWidth, 2);
    popRegion();
  }

  public static void drawStatusText(String text) {
    pushRegion(Layout.STATUS);
    fillRegion(0);
    drawRegionText(4, text, 3);
    popRegion();
  }

  public static void drawUnitInfo() {
    Unit unit;
    // getCursorUnit() is dereferenced without a null check here, so it must return a unit.
    if ((unit = getCursorUnit()).active && !unit.isHidden()) {
      if (!Unit.hideNames) {
        pushRegion(Layout.UNIT_NAME);
        drawRegionText(2, unit.name, 6);
        popRegion();
      }
      pushRegion(Layout.UNIT_STATUS);
      drawRegionText(2, unit.status, 10);
      popRegion();
    }
  }

  public final void drawTitleScreen(String title) {
    if (needsFullRedraw()) {
      drawSoftKeys();
    }
    drawTitleBackground();
    // A title replaces the logo; only one of them is drawn.
    if (title != null) {
      drawTitleText(title);
      return;
    }
    drawLogo();
  }

  public final void drawGameScreen() {
    if (needsFullRedraw()) {
      fillRegion(0);
    }
    drawMap();
    drawUnitInfo();
    if (needsFullRedraw()) {
      drawSoftKeys();
    }
    if (hasOverlay()) {
      drawOverlay();
    }
  }

  public final void drawDialogScreen(String title, String text, int anchor) {
    drawDialogScreen(title, text, anchor, true);
  }

  public final void drawDialogScreen(String title, String text, int anchor, boolean withDialog) {
    if (needsFullRedraw()) {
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
        pushRegion(Layout.DIALOG);
        fillRegion(0);
        popRegion();
      }
    }
    // The scroll arrows are redrawn on every call, even when the rest of the screen is not.
    drawDialogScrollArrows();
  }

  public final void drawInfoScreen() {
    if (needsFullRedraw()) {
      fillRegion(0);
      clearBackground();
      drawSoftKeys();
      pushRegion(Layout.FRAME);
      drawText(graphics, 0, 0, 128, 127, getString(158), 4, 4, 3);
      popRegion();
    }
  }

  public final void drawMenuScreen(String title, String text, int anchor) {
    if (needsFullRedraw()) {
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
    if (needsFullRedraw()) {
      drawGameScreen();
    }
    drawMenu(true);
  }

  public final void drawTitlePanel(String title, String text) {
    if (needsFullRedraw()) {
      drawTitleBackground();
      if (title != null) {
        drawTitleText(title);
      } else {
        drawLogo();
      }
      drawSoftKeys();
      // Shows the text when it is given, otherwise the current dialog.
      if (text != null) {
        drawPanelText(text);
        return;
      }
      drawPanelDialog(false);
    }
  }

  public final void drawGamePanel(String text, boolean flag) {
    if (needsFullRedraw()) {
      drawGameScreen();
    }
    if (text != null) {
      drawPanelText(text);
      return;
    }
    drawPanelDialog(flag);
  }

  public final void drawLoadingScreen(String label) {
    fillRegion(0);
    drawProgress(label);
  }

  public final void drawMessageScreen() {
    drawDialogScreen(getString(140 + messageIndex), "", 4);
  }

  public final void drawMainMenu() {
    drawMenuScreen(getString(77), "", 3);
  }
}
