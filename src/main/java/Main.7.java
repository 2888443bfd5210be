import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet implements PlayerListener, CommandListener, Runnable{
  public static Main instance;
  public static int counter;
  private static int[] angleCache = new int[72];
  private static boolean paused;

  public static final byte[] stringTable2 = new byte[3859];
  private static boolean dirty4;
  private static int frameType;
  private static int frameWidth;
  private static int frameHeight;
  private static int frameSize;
  private static boolean active2;
  private static byte[][] fontData = new byte[6][];
  private static int keyBuffer = -1;
  private static int bonusA;
  private static int bonusB;
  private static int bonusC;
  private static int bonusD;
  private static int bonusE;
  public static int keyDown;
  private static final Clock audio = new Clock((Clock)null);
  private static boolean flagS;
  public static StringBuffer textBuffer = new StringBuffer(100);
  private static StringBuffer messageBuffer;
  public static int mapWidth;
  public static int mapHeight;
  private static int eventCount;
  private static byte currentTile;
  private static byte byteVal;
  private static int bonusPercent;
  public static byte currentLevel;
  public static int hits;
  private static byte[][] cardStates;
  public static int countV;
  public static int activeCount2;
  public static int closedCount;
  private static int hitCount;
  private static boolean finished;
  public static boolean soundEnabled;
  public static Unit[] players = new Unit[1];
  public static boolean editMode;
  private static byte[] backBuffer2 = new byte[884];
  private static int[] cycleLengths;
  public static long lastTime;
  public static boolean dirty;
  public static int animStep;
  public static Unit activeCard;
  public static Clock defaultTable = new Clock(getClock());
  private static long lastTime4;
  private static int[] cursorPositions;

  public static void computeTotal() {
    boolean hidden = editMode && animStep == 0;
    hits = tableValue(11, 0, 0) * (countV + 1);
    int visible = countVisible();
    int countOne = tableValue(11, 0, 1);
    hits += countOne * visible;
    if (!hidden) {
      int total2;
      // eventCount is the divisor here, so it must be nonzero before this runs; markStarted lifts
      // 0 to 1. The share is capped at tableValue(11, 0, 2).
      int partial = min(total2 = tableValue(11, 0, 2), total2 * tableValue(10, countV, 6) / eventCount);
      hits += partial;
    }
    int total2;
    // Integer division truncates, so a table value of 50 with bonusPercent 3 adds 15.
    int bonus = (total2 = tableValue(11, 0, 8)) * bonusPercent / 10;
    hits += bonus;
    int countThree = tableValue(11, 0, 3);
    hits += countThree * currentTile;
    int countFour = tableValue(11, 0, 4);
    hits += countFour * byteVal;
    // Level 0 halves the total and level 2 doubles it, so 30 becomes 15 or 60. Any other level
    // keeps it unchanged.
    switch (currentLevel) {
    case 0:
      hits >>= 1;
      return;
    case 2:
      hits <<= 1;
      return;
    default:
      return;
    }
  }

  public static final void markStarted() {
    if (eventCount == 0) {
      eventCount = 1;
    }
  }

  public static final int getPhase() {
    return eventCount;
  }

  public static void refreshState() {
    initCards();
  }

  public static final void initCards() {
    int keys = keyDown;
    if (cardStates == null) {
      cardStates = new byte[5][2];
    }
    activeCount2 = 0;
    closedCount = 0;
    int skipped = 0;
    countV = keys;
    for (int slot = 0; slot < 5; ++slot) {
      int entry = tableValue(10, keys, slot);
      // In edit mode no row is written, so cardStates keeps whatever the previous stage left
      // there.
      if (!editMode) {
        if (isOpen(entry)) {
          if (isMarked(entry)) {
            ++activeCount2;
          }
          // Open entries are packed to the front of cardStates. With slot 0 closed, slot 1 lands
          // in row 0. Rows after the last open entry keep their old values.
          cardStates[slot - skipped][0] = extractIndex(entry);
          cardStates[slot - skipped][1] = 0;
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

  /**
   * Bit 16 marks an entry, bit 32 closes it, and the low four bits hold its index, from 0 to 15.
   */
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

  public static final boolean canPlay(byte id) {
    // Ids of 7 and up skip the row check. Id 7 is always playable, and ids of 8 and above are
    // playable only in edit mode.
    if (id - 1 > 5) {
      if (!editMode && id >= 8) {
        return false;
      }
      return true;
    }
    if (cardStates[id - 1][1] == 1) {
      return false;
    }
    // Within the first activeCount2 rows, an id unlocks only after the row before it is done
    // (state 1).
    if (id > 1 && id - 1 < activeCount2) {
      if (cardStates[id - 1 - 1][1] == 1) {
        return true;
      }
      return false;
    }
    return true;
  }

  public static final void playCard(Unit card, byte slot) {
    // The command is applied before the slot range check, so a slot outside 1 to 10 still reaches
    // applyCommand.
    applyCommand(card, slot);
    if (slot < 1 || slot > 10) {
      return;
    }
    switch (countV) {
    case 0:
      if (card.friendly) {
        cardStates[slot - 1][1] = 1;
        setMessage(getString(33));
        clearTile(card.getX(), card.getY());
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
      if (card.friendly) {
        if (slot == 2) {
          // Slot 2 in stage 1 needs three hits. The counter is not capped, so a fourth hit shows
          // string 21 again.
          ++hitCount;
          if (hitCount == 3) {
            setMessage(getString(33));
            cardStates[1][1] = 1;
          } else {
            setMessage(getString(21));
          }
        } else {
          cardStates[slot - 1][1] = 1;
          setMessage(getString(33));
          if (slot == 1) {
            setMode(1);
          }
        }
        // The tile is cleared on every friendly hit in stage 1, including hits that do not yet
        // complete slot 2.
        clearTile(card.getX(), card.getY());
      }
      break;
    case 2:
      revealCard(card, slot);
      break;
    case 3:
      break;
    case 4:
      break;
    default:
      break;
    }
  }

  private static final void revealCard(Unit card, byte slot) {
    if (card.friendly) {
      if (slot == 2) {
        clearTile(card.getX(), card.getY());
      } else if (cardStates[slot - 1][1] != 1) {
        cardStates[slot - 1][1] = 1;
        setMessage(getString(33));
        clearTile(card.getX(), card.getY());
        if (slot == 4) {
          addScore(20);
        }
      }
    }
  }

  public static final boolean allCleared() {
    for (int index = 0; index < activeCount2; ++index) {
      if (cardStates[index][1] != 1) {
        return false;
      }
    }
    return true;
  }

  public static boolean isComplete() {
    return allCleared();
  }

  public static boolean hasPending() {
    for (int index = 0; index < activeCount2; ++index) {
      if (cardStates[index][1] == 2) {
        return true;
      }
    }
    if (finished) {
      return true;
    }
    return false;
  }

  public static final void markAvailable() {
    for (int index = 0; index < 5; ++index) {
      if (cardStates[index][0] != 0) {
        cardStates[index][1] = 1;
      }
    }
  }

  public static final void resetAll3() {
    for (int index = 0; index < 5; ++index) {
      cardStates[index][0] = 0;
      cardStates[index][1] = 0;
    }
    activeCount2 = 0;
    // -1 means no stage is set; initCards later sets countV from keyDown.
    countV = -1;
    hitCount = 0;
    closedCount = 0;
    soundEnabled = false;
    finished = false;
  }

  public static final String buildStatus(boolean showEq) {
    int index;
    // countV is -1 after resetAll3, which selects string 181; stage 0 selects string 182.
    setText(getString(index = 180 + countV + 2));
    for (int slot = 0; slot < 5; ++slot) {
      StringBuffer buf;
      int pos;
      String s;
      // Row states are 0 for open, 1 for done, and 2 for rows left unfinished when the run ended.
      switch (cardStates[slot][1]) {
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

  public static final int countVisible() {
    int count = 0;
    // Only rows from activeCount2 up are counted, and a zero index marks an empty row.
    for (int slot = activeCount2; slot < 5; ++slot) {
      if (cardStates[slot][0] != 0 && cardStates[slot][1] == 1) {
        ++count;
      }
    }
    return count;
  }

  public static final void onCardEvent(Unit card) {
    countEvent(card.typeId);
    if (card.typeId >= 1 && card.typeId <= 13 && card.typeId != 11) {
      Task.create(instance, (byte)16, 0, card.eventData);
    }
    // The run ends on type 0, on type 13, or on type 10 in stage 3 when edit mode is on and
    // retreat is disabled.
    if (card.typeId == 0 || card.typeId == 13 || countV == 3 && editMode && Unit.retreatDisabled && card.typeId == 10) {
      finished = true;
      // Unfinished rows are set to state 2 unless every row is done and soundEnabled is set.
      if (!allCleared() || !soundEnabled) {
        for (int index = 0; index < activeCount2; ++index) {
          if (cardStates[index][1] != 1) {
            cardStates[index][1] = 2;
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

  public static final void appendScore(int score) {
    StringBuffer buffer;
    replacePlaceholder(buffer = new StringBuffer(getString(27)), 0, String.valueOf(score));
    setMessageBuffer(buffer);
    // In stage 1, a score of 100 or more completes row 2. The state check keeps the message from
    // showing twice.
    if (countV == 1 && score >= 100 && cardStates[2][1] != 1) {
      cardStates[2][1] = 1;
      setMessage(getString(33));
    }
  }

  public static final void revealHint() {
    // Row 1 is set to done afterwards, so the hint burst fires only once until the rows are reset.
    if (cardStates[1][1] != 1) {
      long pos;
      updateView(pos = findTilePosition(14));
      // Shifting right by 16 keeps only the upper bits of each unpacked coordinate.
      Task.startBurst(unpackX2(pos) >> 16, unpackY2(pos) >> 16, 999, 4, false);
      cardStates[1][1] = 1;
    }
  }

  public static void finishTurn() {
    checkFinish();
  }

  public static final void checkFinish() {
    if (allCleared() && !soundEnabled) {
      setMode(1);
    }
    // Input state is cleared after every turn, whether or not the mode changed.
    clearPressed();
    clearHeld();
  }

  public static int getPlayerCount() {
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
    // The last column and row, and everything beyond them, count as solid. Negative coordinates
    // are not caught by this check.
    if (x < mapWidth - 1 && y < mapHeight - 1) {
      if (isWall(cell)) {
        return true;
      }
      byte tile;
      if (isHazard(tile = tileAt(x, y))) {
        return true;
      }
      if (checkLock) {
        return task.isBlocked(x, y);
      }
      return false;
    }
    return true;
  }

  public static final boolean isTileFlagged(int flags) {
    if (1 == tableValue(8, flags, 3)) {
      return true;
    }
    return false;
  }

  public static final boolean isSpecialTile(byte tile) {
    if (tile != 62 && tile != 63 && tile != 64 && tile != 65 && tile != 66 && tile != 67 && tile != 49 && !isEnemyTile(tile)) {
      return false;
    }
    return true;
  }

  public static final void drawTile(Graphics graphics, byte tile, int mapX, int mapY, int px, int py) {
    // The names do not match the positions: cellBelow is (x, y-1), cellAbove is (x+1, y), cellLeft
    // is (x, y+1), and cellRight is (x-1, y). drawTileEdges receives them as up, left, right and
    // down, and those parameter names do match the positions.
    byte cellBelow = getCellAt(mapX, mapY - 1);
    byte cellAbove = getCellAt(mapX + 1, mapY);
    byte cellLeft = getCellAt(mapX, mapY + 1);
    byte cellRight = getCellAt(mapX - 1, mapY);
    int x6 = px + 6;
    int y6 = py + 6;
    int x12 = px + 12;
    int y12 = py + 12;
    // Cells are 12 pixels square, and the 6 and 12 offsets mark the half and the far edge.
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
      // The neighbour's frame is drawn first as a base, so the tile's own frame lands on top of
      // it.
      drawFrameAt(graphics, 11, px, py, tile - 1);
    } else if (tile != 56 && tile != 60) {
      if (tile != 57) {
        if (tile >= 62 && tile <= 66) {
          drawFrameAt(graphics, 20, px, py, tile - 62);
          graphics.setColor(7820612);
          if (isTileFlagged(cellBelow)) {
            graphics.fillRect(px, py, 12, 6);
          }
          if (isTileFlagged(cellRight)) {
            graphics.fillRect(px, py, 6, 12);
          }
          byte cornerCell;
          if (isTileFlagged(cornerCell = getCellAt(mapX - 1, mapY - 1))) {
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
            if (!isTileFlagged(cellRight) && !isTileFlagged(cellAbove)) {
              // (tile - 56) >> 1 picks frame set 27 for tiles 56 and 57, and set 29 for tile 60.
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
      if (!isTileFlagged(cellRight) && !isTileFlagged(cellAbove)) {
        drawFrameAt(graphics, 27 + (tile - 56 >> 1), x12 - 1 + 0, y12 + 3, 0);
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
    boolean leftFlag = isTileFlagged(left);
    boolean rightFlag = isTileFlagged(right);
    boolean upFlag = isTileFlagged(up);
    boolean downFlag = isTileFlagged(down);
    boolean fallback = false;
    if (leftFlag && upFlag) {
      // The corner frame is drawn only while countV is below 6.
      if (countV < 6) {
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
      byte frame = !isEnemyTile(up) && tableValue(8, up, 1) == 1 ? (up != 0 ? up : tile) : tile;
      // Frames are numbered from tile 32, so tile 32 draws frame 0. getTileSize() is passed where
      // other calls pass a frame-set number.
      drawFrameAt(graphics, getTileSize(), x12, y6, frame - 32);
    }
    if (leftFlag) {
      byte frame = !isEnemyTile(left) && tableValue(8, left, 1) == 1 ? (left != 0 ? left : tile) : tile;
      drawFrameAt(graphics, getTileSize(), x6, y12, frame - 32);
    }
    if (upFlag || downFlag || leftFlag || rightFlag) {
      drawFrameAt(graphics, getTileSize(), x12, y12, tile - 32);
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
      drawFrameAt(graphics, 25, x6, y6, isTileFlagged(cell) ? 1 : 0);
      break;
    case 24:
      drawFrame(graphics, 84, x12 - 0, y12 - 0);
      return;
    case 25:
    case 26:
    case 27:
    case 28:
    case 35:
    case 36:
    case 37:
    case 38:
      // tile - 25 maps tiles 25 to 28 onto frames 0 to 3, and tiles 35 to 38 onto frames 10 to 13.
      drawFrameAt(graphics, 81, x6, y6, tile - 25);
      break;
    case 30:
    case 31:
      if (isTileFlagged(left)) {
        // A flagged left neighbour shifts tiles 30 and 31 to frames 2 and 3.
        drawFrameAt(graphics, 86, x12, y12, tile - 30 + 2);
      } else {
        drawFrameAt(graphics, 86, x12, y12, tile - 30);
      }
      break;
    case 40:
      drawFrame(graphics, 35, x6 - 0, y6 - 0);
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

  public static final boolean isHazard(byte tile) {
    if (tile == 0) {
      return false;
    }
    // In column 1 of table 9, bit 1 marks hazards, bit 2 marks routes and bit 4 marks solid tiles.
    // Tile 0 never counts as a hazard.
    if ((tableValue(9, tile, 1) & 1) == 1) {
      return true;
    }
    return false;
  }

  public static final boolean isVisibleAt(int x, int y, int range) {
    if (isSeenAt(x, y, range)) {
      return true;
    }
    byte cell;
    if (isWall(cell = getCellAt(x, y)) || isHazard(tileAt(x, y))) {
      if (range <= 2) {
        return false;
      }
      int roll;
      // The chance grows with range: at range 5, a roll below 25 passes. A range of 2 or less
      // never gets this chance.
      if ((roll = nextRandomBelow(100)) < 20 + range) {
        return true;
      }
    }
    return false;
  }

  public static final boolean isSeenAt(int x, int y, int range) {
    if (!isBlockingFor(getCellAt(x, y), range) && !isRouteTile(tileAt(x, y), range)) {
      return false;
    }
    return true;
  }

  public static final boolean isBlockingFor(byte tile, int range) {
    if (1 == tableValue(8, tile, 1)) {
      return true;
    }
    // The listed tiles block only when range is above 8.
    if (tile != 35 && tile != 39 && tile != 41 && tile != 43 && tile != 33 && tile != 37 || range <= 8) {
      return false;
    }
    return true;
  }

  public static final boolean isRouteTile(byte tile, int level) {
    if (tile <= 0) {
      return false;
    }
    // Tile 40 does not count as a route at level 1 or below.
    if (level <= 1 && tile == 40) {
      return false;
    }
    if ((tableValue(9, tile, 1) & 2) == 2) {
      return true;
    }
    return false;
  }

  public static final boolean isSolidTile(byte tile) {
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

  public static final int getTileSize() {
    return 16;
  }

  public static final boolean canStepOn(Unit card, int x, int y) {
    byte cell;
    if (isEnemyTile(cell = getCellAt(x, y))) {
      return true;
    }
    // Friendly units may also step onto tiles 30 to 33 of the upper layer.
    if (card.friendly) {
      byte tile;
      switch (tile = tileAt(x, y)) {
      case 30:
      case 31:
      case 32:
      case 33:
        return true;
      }
    }
    return false;
  }

  public static final boolean isEnemyTile(byte tile) {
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
      // Cells are stored row by row, so with mapWidth 20 the cell (3, 2) is at index 43. Anything
      // out of range reads as 0.
      return stripMark(backBuffer2[x + y * mapWidth]);
    }
    return 0;
  }
}
