// Each long packs a rectangle as x, y, width and height in 16-bit fields, from high to low.
public final class LayoutBounds {
    /**
     * Every screen-anchored rectangle below adds originX and originY, so moving the origin shifts
     * them all. titleTextBox, menuRowValue and bounds60 use fixed numbers and ignore it.
     */
    public static int originX = 0;
    public static int originY = 0;
    /**
     * All derived fields are computed once, in declaration order, when the class is initialised.
     * Assigning screenWidth or screenHeight later changes none of the rectangles built from them.
     * Math.max keeps a negative size at 0.
     */
    public static int screenWidth = Math.max(0, 128);
    public static int screenHeight = Math.max(0, 127);
    /**
     * Worked packing for x 0, y 0, width 128, height 127: 128 << 16 | 127 = 8388735. A reader gets
     * the width back with (v >>> 16) & 0xFFFF and the height with v & 0xFFFF.
     */
    public static long wholeScreen = (long)originX << 48 | (long)originY << 32 | screenWidth << 16 | screenHeight;

    /**
     * Inset 3 pixels on each side: x 3, width 128 - 6 = 122.
     */
    public static int progressLabelX = originX + 3;
    public static int progressLabelW = Math.max(0, screenWidth - 3 - 3);
    /**
     * Anchored to the bottom: 127 - 32 - 12 = 83. The label ends at y 95, which is exactly where
     * progressBar starts.
     */
    public static int progressLabelY = originY + screenHeight - 32 - 12;
    public static int progressLabelH = 12;
    public static long progressLabel = (long)progressLabelX << 48 | (long)progressLabelY << 32 | progressLabelW << 16 | progressLabelH;

    public static int contentFrameX = originX + 0;
    public static int contentFrameW = Math.max(0, screenWidth - 0 - 0);
    /**
     * Starts directly under topTextBar, whose height is 9. Its height is 127 - 9 - 11 = 107, so it
     * ends at y 116.
     */
    public static int contentFrameY = originY + 9;
    public static int contentFrameH = Math.max(0, screenHeight - 9 - 11);
    public static long contentFrame = (long)contentFrameX << 48 | (long)contentFrameY << 32 | contentFrameW << 16 | contentFrameH;

    public static int titleBoxX = originX + 0;
    public static int titleBoxW = Math.max(0, screenWidth - 0 - 0);
    /**
     * 87 pixels of margin below, so the box spans y 11 to 40.
     */
    public static int titleBoxY = originY + screenHeight - 87 - 29;
    public static int titleBoxH = 29;
    public static long titleBox = (long)titleBoxX << 48 | (long)titleBoxY << 32 | titleBoxW << 16 | titleBoxH;

    /**
     * Places the 7-pixel arrow at 61/121 of the free width, using integer division. With width 128
     * the free width is 121, giving 61. With width 176 it gives 61 * 169 / 121 = 85, the fraction
     * truncated.
     */
    public static int dialogUpArrowX = originX + 61 * (screenWidth - 7) / 121;
    public static int dialogUpArrowW = 7;
    /**
     * y = 127 - 95 - 4 = 28.
     */
    public static int dialogUpArrowY = originY + screenHeight - 95 - 4;
    public static int dialogUpArrowH = 4;
    public static long dialogUpArrow = (long)dialogUpArrowX << 48 | (long)dialogUpArrowY << 32 | dialogUpArrowW << 16 | dialogUpArrowH;

    public static int worldViewX = originX + 0;
    public static int worldViewW = Math.max(0, screenWidth - 0 - 0);
    public static int worldViewY = originY + 0;
    /**
     * Height 127 - 12 = 115 leaves exactly the 12 rows that softKeyBar takes from y 115.
     */
    public static int worldViewH = Math.max(0, screenHeight - 0 - 12);
    public static long worldView = (long)worldViewX << 48 | (long)worldViewY << 32 | worldViewW << 16 | worldViewH;

    /**
     * Right-aligned 1 pixel inside worldView's right edge: 0 + 128 - 1 - 57 = 70. worldView must be
     * declared first.
     */
    public static int unitHpLabelX = worldViewX + worldViewW - 1 - 57;
    public static int unitHpLabelW = 57;
    /**
     * Sits 1 pixel above worldView's bottom edge: 0 + 115 - 1 - 9 = 105.
     */
    public static int unitHpLabelY = worldViewY + worldViewH - 1 - 9;
    public static int unitHpLabelH = 9;
    public static long unitHpLabel = (long)unitHpLabelX << 48 | (long)unitHpLabelY << 32 | unitHpLabelW << 16 | unitHpLabelH;

    /**
     * Shares row y 105 with unitHpLabel. This label spans x 2 to 24 and that one spans 70 to 127,
     * so they never overlap.
     */
    public static int unitMoveLabelX = worldViewX + 2;
    public static int unitMoveLabelW = 22;
    public static int unitMoveLabelY = worldViewY + worldViewH - 1 - 9;
    public static int unitMoveLabelH = 9;
    public static long unitMoveLabel = (long)unitMoveLabelX << 48 | (long)unitMoveLabelY << 32 | unitMoveLabelW << 16 | unitMoveLabelH;

    public static int statusBannerX = worldViewX + 0;
    public static int statusBannerW = Math.max(0, worldViewW - 0 - 0);
    /**
     * A full-width strip from y 25 to 41 inside worldView.
     */
    public static int statusBannerY = worldViewY + 25;
    public static int statusBannerH = 16;
    public static long statusBanner = (long)statusBannerX << 48 | (long)statusBannerY << 32 | statusBannerW << 16 | statusBannerH;

    /**
     * Centres the fixed 128-pixel panel by halving the free width with an arithmetic shift. Width
     * 176 gives 48 >> 1 = 24. A screen narrower than 128 gives a negative x, for example -8 >> 1 =
     * -4.
     */
    public static int menuPanelX = originX + ((screenWidth - 128) >> 1);
    public static int menuPanelW = 128;
    /**
     * y = 127 - 11 - 83 = 33, so the panel ends at y 116.
     */
    public static int menuPanelY = originY + screenHeight - 11 - 83;
    public static int menuPanelH = 83;
    public static long menuPanel = (long)menuPanelX << 48 | (long)menuPanelY << 32 | menuPanelW << 16 | menuPanelH;

    /**
     * Inset 1 pixel at each side and 7 at top and bottom, giving x 1, y 40, width 126, height 69.
     */
    public static int menuListX = menuPanelX + 1;
    public static int menuListW = Math.max(0, menuPanelW - 1 - 1);
    public static int menuListY = menuPanelY + 7;
    public static int menuListH = Math.max(0, menuPanelH - 7 - 7);
    public static long menuList = (long)menuListX << 48 | (long)menuListY << 32 | menuListW << 16 | menuListH;

    public static int menuLeftArrowX = menuListX + 2;
    /**
     * The width is whatever remains after a 2-pixel left margin and a 120-pixel right margin: 126
     * - 122 = 4. If menuListW drops below 122, it clamps to 0.
     */
    public static int menuLeftArrowW = Math.max(0, menuListW - 2 - 120);
    public static int menuLeftArrowY = menuListY + 3;
    /**
     * Height 69 - 3 - 59 = 7, starting at y 43.
     */
    public static int menuLeftArrowH = Math.max(0, menuListH - 3 - 59);
    public static long menuLeftArrow = (long)menuLeftArrowX << 48 | (long)menuLeftArrowY << 32 | menuLeftArrowW << 16 | menuLeftArrowH;

    public static int menuRowX = menuListX + 0;
    public static int menuRowW = Math.max(0, menuListW - 0 - 0);
    public static int menuRowY = menuListY + 1;
    /**
     * Height 69 - 58 = 11: one row spanning y 41 to 52.
     */
    public static int menuRowH = Math.max(0, menuListH - 1 - 57);
    public static long menuRow = (long)menuRowX << 48 | (long)menuRowY << 32 | menuRowW << 16 | menuRowH;

    /**
     * Worked values: x 8, y 41, width 126 - 14 = 112, height 11.
     */
    public static int menuRowLabelX = menuRowX + 7;
    public static int menuRowLabelW = Math.max(0, menuRowW - 7 - 7);
    public static int menuRowLabelY = menuRowY + 0;
    public static int menuRowLabelH = Math.max(0, menuRowH - 0 - 0);
    public static long menuRowLabel = (long)menuRowLabelX << 48 | (long)menuRowLabelY << 32 | menuRowLabelW << 16 | menuRowLabelH;

    /**
     * Mirror of menuLeftArrow at the right side: x = 1 + 120 = 121, width 4.
     */
    public static int menuRightArrowX = menuListX + 120;
    public static int menuRightArrowW = Math.max(0, menuListW - 120 - 2);
    public static int menuRightArrowY = menuListY + 3;
    public static int menuRightArrowH = Math.max(0, menuListH - 3 - 59);
    public static long menuRightArrow = (long)menuRightArrowX << 48 | (long)menuRightArrowY << 32 | menuRightArrowW << 16 | menuRightArrowH;

    /**
     * Width 128 - 60 - 59 = 9. The arrow is at y 33 + 77 = 110 with height 5, ending 1 pixel above
     * the panel's bottom at 116.
     */
    public static int menuDownArrowX = menuPanelX + 60;
    public static int menuDownArrowW = Math.max(0, menuPanelW - 60 - 59);
    public static int menuDownArrowY = menuPanelY + 77;
    public static int menuDownArrowH = Math.max(0, menuPanelH - 77 - 1);
    public static long menuDownArrow = (long)menuDownArrowX << 48 | (long)menuDownArrowY << 32 | menuDownArrowW << 16 | menuDownArrowH;

    /**
     * Reuses menuDownArrow's column, x 60 and width 9.
     */
    public static int menuUpArrowX = menuPanelX + 60;
    public static int menuUpArrowW = Math.max(0, menuPanelW - 60 - 59);
    /**
     * Same column as menuDownArrow near the top edge instead: y = 34, height 5.
     */
    public static int menuUpArrowY = menuPanelY + 1;
    public static int menuUpArrowH = Math.max(0, menuPanelH - 1 - 77);
    public static long menuUpArrow = (long)menuUpArrowX << 48 | (long)menuUpArrowY << 32 | menuUpArrowW << 16 | menuUpArrowH;

    public static int titleBackgroundX = originX + 0;
    public static int titleBackgroundW = Math.max(0, screenWidth - 0 - 0);
    public static int titleBackgroundY = originY + 0;
    /**
     * Same values as worldView: 0, 0, 128, 115.
     */
    public static int titleBackgroundH = Math.max(0, screenHeight - 0 - 12);
    public static long titleBackground = (long)titleBackgroundX << 48 | (long)titleBackgroundY << 32 | titleBackgroundW << 16 | titleBackgroundH;

    public static int panelBoxX = originX + 0;
    public static int panelBoxW = Math.max(0, screenWidth - 0 - 0);
    /**
     * y = 127 - 17 - 33 = 77, so the box spans y 77 to 110.
     */
    public static int panelBoxY = originY + screenHeight - 17 - 33;
    public static int panelBoxH = 33;
    public static long panelBox = (long)panelBoxX << 48 | (long)panelBoxY << 32 | panelBoxW << 16 | panelBoxH;

    /**
     * Uneven side margins, 1 on the left and 2 on the right: x 1, y 80, width 125, height 27.
     */
    public static int panelTextBoxX = panelBoxX + 1;
    public static int panelTextBoxW = Math.max(0, panelBoxW - 1 - 2);
    public static int panelTextBoxY = panelBoxY + 3;
    public static int panelTextBoxH = Math.max(0, panelBoxH - 3 - 3);
    public static long panelTextBox = (long)panelTextBoxX << 48 | (long)panelTextBoxY << 32 | panelTextBoxW << 16 | panelTextBoxH;

    /**
     * Runs from x 32 to the panel's right edge, width 96.
     */
    public static int panelRightTextBoxX = panelBoxX + 32;
    public static int panelRightTextBoxW = Math.max(0, panelBoxW - 32 - 0);
    public static int panelRightTextBoxY = panelBoxY + 3;
    public static int panelRightTextBoxH = Math.max(0, panelBoxH - 3 - 3);
    public static long panelRightTextBox = (long)panelRightTextBoxX << 48 | (long)panelRightTextBoxY << 32 | panelRightTextBoxW << 16 | panelRightTextBoxH;

    public static int panelLeftTextBoxX = panelBoxX + 3;
    /**
     * Width 128 - 36 = 92, so it spans x 3 to 95. It overlaps panelRightTextBox between x 32 and
     * 95.
     */
    public static int panelLeftTextBoxW = Math.max(0, panelBoxW - 3 - 33);
    public static int panelLeftTextBoxY = panelBoxY + 3;
    public static int panelLeftTextBoxH = Math.max(0, panelBoxH - 3 - 3);
    public static long panelLeftTextBox = (long)panelLeftTextBoxX << 48 | (long)panelLeftTextBoxY << 32 | panelLeftTextBoxW << 16 | panelLeftTextBoxH;

    /**
     * Same centring as dialogUpArrow, giving x = 61, but lower: y = 127 - 21 - 4 = 102.
     */
    public static int dialogDownArrowX = originX + 61 * (screenWidth - 7) / 121;
    public static int dialogDownArrowW = 7;
    public static int dialogDownArrowY = originY + screenHeight - 21 - 4;
    public static int dialogDownArrowH = 4;
    public static long dialogDownArrow = (long)dialogDownArrowX << 48 | (long)dialogDownArrowY << 32 | dialogDownArrowW << 16 | dialogDownArrowH;

    public static int progressBarX = originX + 1;
    public static int progressBarW = Math.max(0, screenWidth - 1 - 1);
    /**
     * y = 127 - 20 - 12 = 95, directly below progressLabel, and it ends at 107.
     */
    public static int progressBarY = originY + screenHeight - 20 - 12;
    public static int progressBarH = 12;
    public static long progressBar = (long)progressBarX << 48 | (long)progressBarY << 32 | progressBarW << 16 | progressBarH;

    public static int topTextBarX = originX + 0;
    public static int topTextBarW = Math.max(0, screenWidth - 0 - 0);
    public static int topTextBarY = originY + 0;
    /**
     * Height 9. contentFrame starts right below it.
     */
    public static int topTextBarH = 9;
    public static long topTextBar = (long)topTextBarX << 48 | (long)topTextBarY << 32 | topTextBarW << 16 | topTextBarH;

    public static int messageBottomLineX = originX + 0;
    public static int messageBottomLineW = Math.max(0, screenWidth - 0 - 0);
    /**
     * With messageTopLine at y 0 and messageBox filling y 2 to 16, the three rectangles stack with
     * no gaps.
     */
    public static int messageBottomLineY = originY + 16;
    public static int messageBottomLineH = 2;
    public static long messageBottomLine = (long)messageBottomLineX << 48 | (long)messageBottomLineY << 32 | messageBottomLineW << 16 | messageBottomLineH;

    public static int softKeyBarX = originX + 0;
    public static int softKeyBarW = Math.max(0, screenWidth - 0 - 0);
    /**
     * y = 115, so the bar ends at 127, the screen's bottom edge.
     */
    public static int softKeyBarY = originY + screenHeight - 0 - 12;
    public static int softKeyBarH = 12;
    public static long softKeyBar = (long)softKeyBarX << 48 | (long)softKeyBarY << 32 | softKeyBarW << 16 | softKeyBarH;

    /**
     * Inset 1 pixel at each side: x 1, width 126, same rows as the bar.
     */
    public static int softKeyLabelsX = softKeyBarX + 1;
    public static int softKeyLabelsW = Math.max(0, softKeyBarW - 1 - 1);
    public static int softKeyLabelsY = softKeyBarY + 0;
    public static int softKeyLabelsH = Math.max(0, softKeyBarH - 0 - 0);
    public static long softKeyLabels = (long)softKeyLabelsX << 48 | (long)softKeyLabelsY << 32 | softKeyLabelsW << 16 | softKeyLabelsH;

    public static int messageBoxX = originX + 0;
    public static int messageBoxW = Math.max(0, screenWidth - 0 - 0);
    /**
     * Fills the gap between messageTopLine (rows 0 to 1) and messageBottomLine (from row 16).
     */
    public static int messageBoxY = originY + 2;
    public static int messageBoxH = 14;
    public static long messageBox = (long)messageBoxX << 48 | (long)messageBoxY << 32 | messageBoxW << 16 | messageBoxH;

    /**
     * Inset 1 pixel horizontally only: x 1, y 2, width 126, height 14.
     */
    public static int messageTextBoxX = messageBoxX + 1;
    public static int messageTextBoxW = Math.max(0, messageBoxW - 1 - 1);
    public static int messageTextBoxY = messageBoxY + 0;
    public static int messageTextBoxH = Math.max(0, messageBoxH - 0 - 0);
    public static long messageTextBox = (long)messageTextBoxX << 48 | (long)messageTextBoxY << 32 | messageTextBoxW << 16 | messageTextBoxH;

    public static int messageTopLineX = originX + 0;
    public static int messageTopLineW = Math.max(0, screenWidth - 0 - 0);
    public static int messageTopLineY = originY + 0;
    public static int messageTopLineH = 2;
    public static long messageTopLine = (long)messageTopLineX << 48 | (long)messageTopLineY << 32 | messageTopLineW << 16 | messageTopLineH;

    public static int dialogBoxX = originX + 0;
    public static int dialogBoxW = Math.max(0, screenWidth - 0 - 0);
    /**
     * y = 127 - 27 - 66 = 34, so the box spans y 34 to 100.
     */
    public static int dialogBoxY = originY + screenHeight - 27 - 66;
    public static int dialogBoxH = 66;
    public static long dialogBox = (long)dialogBoxX << 48 | (long)dialogBoxY << 32 | dialogBoxW << 16 | dialogBoxH;

    /**
     * A 1-pixel inset on every side: x 1, y 35, width 126, height 64.
     */
    public static int dialogTextBoxX = dialogBoxX + 1;
    public static int dialogTextBoxW = Math.max(0, dialogBoxW - 1 - 1);
    public static int dialogTextBoxY = dialogBoxY + 1;
    public static int dialogTextBoxH = Math.max(0, dialogBoxH - 1 - 1);
    public static long dialogTextBox = (long)dialogTextBoxX << 48 | (long)dialogTextBoxY << 32 | dialogTextBoxW << 16 | dialogTextBoxH;

    /**
     * Fixed numbers rather than values from originX or screenWidth. It lies inside titleBox, which
     * spans x 0 to 128 and y 11 to 40.
     */
    public static int titleTextBoxX = 4;
    public static int titleTextBoxW = 121;
    public static int titleTextBoxY = 14;
    public static int titleTextBoxH = 11;
    public static long titleTextBox = (long)titleTextBoxX << 48 | (long)titleTextBoxY << 32 | titleTextBoxW << 16 | titleTextBoxH;

    /**
     * Also fixed, like titleTextBox.
     */
    public static int menuRowValueX = 8;
    public static int menuRowValueW = 112;
    /**
     * Same x and width as menuRowLabel, but y 51 sits 10 pixels below its y 41.
     */
    public static int menuRowValueY = 51;
    public static int menuRowValueH = 11;
    public static long menuRowValue = (long)menuRowValueX << 48 | (long)menuRowValueY << 32 | menuRowValueW << 16 | menuRowValueH;

    /**
     * y = 127 - 19 - 61 = 47, ending at 108. This rectangle and every one after it store only the
     * four ints, with no packed long.
     */
    public static int bounds70X = originX + 0;
    public static int bounds70W = Math.max(0, screenWidth - 0 - 0);
    public static int bounds70Y = originY + screenHeight - 19 - 61;
    public static int bounds70H = 61;

    public static int bounds71X = bounds70X + 0;
    public static int bounds71W = Math.max(0, bounds70W - 0 - 0);
    public static int bounds71Y = bounds70Y + 0;
    /**
     * The top 61 - 39 = 22 rows of bounds70: x 0, y 47, width 128.
     */
    public static int bounds71H = Math.max(0, bounds70H - 0 - 39);

    /**
     * Worked values: x 20, y 53, width 128 - 26 = 102, height 22 - 13 = 9.
     */
    public static int bounds36X = bounds71X + 20;
    public static int bounds36W = Math.max(0, bounds71W - 20 - 6);
    public static int bounds36Y = bounds71Y + 6;
    public static int bounds36H = Math.max(0, bounds71H - 6 - 7);

    /**
     * Right-aligned 2 pixels inside: 128 - 2 - 4 = 122. bounds38 mirrors it at x 1 with the same y
     * 54 and height 7.
     */
    public static int bounds37X = bounds71X + bounds71W - 2 - 4;
    public static int bounds37W = 4;
    public static int bounds37Y = bounds71Y + 7;
    public static int bounds37H = Math.max(0, bounds71H - 7 - 8);

    public static int bounds38X = bounds71X + 1;
    public static int bounds38W = 4;
    public static int bounds38Y = bounds71Y + 7;
    public static int bounds38H = Math.max(0, bounds71H - 7 - 8);

    /**
     * Worked values: x 6, y 52, width 12, height 22 - 10 = 12.
     */
    public static int bounds39X = bounds71X + 6;
    public static int bounds39W = 12;
    public static int bounds39Y = bounds71Y + 5;
    public static int bounds39H = Math.max(0, bounds71H - 5 - 5);

    /**
     * A fixed 33-row top part of bounds70, spanning y 47 to 80. bounds71 instead gets its height
     * by subtraction.
     */
    public static int bounds40X = bounds70X + 0;
    public static int bounds40W = Math.max(0, bounds70W - 0 - 0);
    public static int bounds40Y = bounds70Y + 0;
    public static int bounds40H = 33;

    /**
     * x 20, y 60, width 102, height 33 - 16 = 17. bounds42 uses the same columns above it at y 51
     * with height 9.
     */
    public static int bounds41X = bounds40X + 20;
    public static int bounds41W = Math.max(0, bounds40W - 20 - 6);
    public static int bounds41Y = bounds40Y + 13;
    public static int bounds41H = Math.max(0, bounds40H - 13 - 3);

    public static int bounds42X = bounds40X + 20;
    public static int bounds42W = Math.max(0, bounds40W - 20 - 6);
    public static int bounds42Y = bounds40Y + 4;
    public static int bounds42H = Math.max(0, bounds40H - 4 - 20);

    /**
     * Right-aligned 1 pixel inside: 128 - 1 - 4 = 123, y 58, height 33 - 26 = 7. bounds44 mirrors
     * it at x 1.
     */
    public static int bounds43X = bounds40X + bounds40W - 1 - 4;
    public static int bounds43W = 4;
    public static int bounds43Y = bounds40Y + 11;
    public static int bounds43H = Math.max(0, bounds40H - 11 - 15);

    public static int bounds44X = bounds40X + 1;
    public static int bounds44W = 4;
    public static int bounds44Y = bounds40Y + 11;
    public static int bounds44H = Math.max(0, bounds40H - 11 - 15);

    /**
     * Worked values: x 6, y 57, width 12, height 33 - 21 = 12.
     */
    public static int bounds45X = bounds40X + 6;
    public static int bounds45W = 12;
    public static int bounds45Y = bounds40Y + 10;
    public static int bounds45H = Math.max(0, bounds40H - 10 - 11);

    /**
     * x = 128 - 5 - 36 = 87, ending 5 pixels short of the right edge. y = 127 - 11 - 47 = 69,
     * ending at 116.
     */
    public static int titleDiscX = originX + screenWidth - 5 - 36;
    public static int titleDiscW = 36;
    public static int titleDiscY = originY + screenHeight - 11 - 47;
    public static int titleDiscH = 47;

    /**
     * Subtracting a negative margin pushes the rectangle past its parent. The right edge is 129, 1
     * pixel beyond panelBox, so x = 97.
     */
    public static int rightOverhangX = panelBoxX + panelBoxW - -1 - 32;
    public static int rightOverhangW = 32;
    /**
     * Starts 3 pixels above panelBox (y = 74). The height stays 33 + 3 - 3 = 33, ending 3 pixels
     * above panelBox's bottom.
     */
    public static int rightOverhangY = panelBoxY - 3;
    public static int rightOverhangH = Math.max(0, panelBoxH - -3 - 3);

    /**
     * x = -1, one pixel left of panelBox, mirroring rightOverhang on the other side. With width 32
     * its right edge is 31.
     */
    public static int bounds48X = panelBoxX - 1;
    public static int bounds48W = 32;
    public static int bounds48Y = panelBoxY - 12;
    /**
     * Reaches 12 pixels above panelBox: y = 65, height 33 + 12 - 3 = 42.
     */
    public static int bounds48H = Math.max(0, panelBoxH - -12 - 3);

    /**
     * Right-aligned to topTextBar: x = 128 - 42 = 86, starting at y 1.
     */
    public static int bounds49X = topTextBarX + topTextBarW - 0 - 42;
    public static int bounds49W = 42;
    public static int bounds49Y = topTextBarY + 1;
    /**
     * Extends 4 pixels below topTextBar: height 9 - 1 + 4 = 12.
     */
    public static int bounds49H = Math.max(0, topTextBarH - 1 - -4);

    /**
     * The leftmost 42 - 30 = 12 pixels of bounds49, spanning x 86 to 98 at the same y and height.
     */
    public static int bounds50X = bounds49X + 0;
    public static int bounds50W = Math.max(0, bounds49W - 0 - 30);
    public static int bounds50Y = bounds49Y + 0;
    public static int bounds50H = Math.max(0, bounds49H - 0 - 0);

    /**
     * Uses the same height formula as bounds49, giving 12, at x 1 with width 12.
     */
    public static int bounds51X = topTextBarX + 1;
    public static int bounds51W = 12;
    public static int bounds51Y = topTextBarY + 1;
    public static int bounds51H = Math.max(0, topTextBarH - 1 - -4);

    /**
     * Runs from x 14 to the right edge: width 128 - 14 = 114.
     */
    public static int bounds52X = topTextBarX + 14;
    public static int bounds52W = Math.max(0, topTextBarW - 14 - 0);
    public static int bounds52Y = topTextBarY + 2;
    /**
     * 9 - 2 + 3 = 10, reaching 3 pixels below topTextBar.
     */
    public static int bounds52H = Math.max(0, topTextBarH - 2 - -3);

    /**
     * Its width 63 is half of softKeyLabels's width, so it covers x 1 to 64 on the same rows.
     */
    public static int bounds53X = softKeyLabelsX + 0;
    /**
     * Fixed width, unlike softKeyLabels's 126.
     */
    public static int bounds53W = 63;
    public static int bounds53Y = softKeyLabelsY + 0;
    public static int bounds53H = Math.max(0, softKeyLabelsH - 0 - 0);

    /**
     * bounds54, bounds55 and bounds56 each cover the whole screen, 0, 0, 128, 127, the same as
     * wholeScreen.
     */
    public static int bounds54X = originX + 0;
    public static int bounds54W = Math.max(0, screenWidth - 0 - 0);
    public static int bounds54Y = originY + 0;
    public static int bounds54H = Math.max(0, screenHeight - 0 - 0);

    public static int bounds55X = originX + 0;
    public static int bounds55W = Math.max(0, screenWidth - 0 - 0);
    public static int bounds55Y = originY + 0;
    public static int bounds55H = Math.max(0, screenHeight - 0 - 0);

    public static int bounds56X = originX + 0;
    public static int bounds56W = Math.max(0, screenWidth - 0 - 0);
    public static int bounds56Y = originY + 0;
    public static int bounds56H = Math.max(0, screenHeight - 0 - 0);

    /**
     * Inside dialogBox: x 2, y 34 + 36 = 70, width 128 - 3 = 125, height 66 - 56 = 10.
     */
    public static int bounds57X = dialogBoxX + 2;
    public static int bounds57W = Math.max(0, dialogBoxW - 2 - 1);
    public static int bounds57Y = dialogBoxY + 36;
    public static int bounds57H = Math.max(0, dialogBoxH - 36 - 20);

    /**
     * y = 34 + 48 = 82, height 66 - 53 = 13, ending at 95, 5 pixels above dialogBox's bottom at
     * 100.
     */
    public static int bounds58X = dialogBoxX + 2;
    public static int bounds58W = Math.max(0, dialogBoxW - 2 - 1);
    public static int bounds58Y = dialogBoxY + 48;
    public static int bounds58H = Math.max(0, dialogBoxH - 48 - 5);

    /**
     * A 1-pixel inset on every side of bounds58: x 3, y 83, width 123, height 11.
     */
    public static int bounds59X = bounds58X + 1;
    public static int bounds59W = Math.max(0, bounds58W - 1 - 1);
    public static int bounds59Y = bounds58Y + 1;
    public static int bounds59H = Math.max(0, bounds58H - 1 - 1);

    /**
     * Fixed 128 by 128, one row taller than screenHeight's 127.
     */
    public static int bounds60X = 0;
    public static int bounds60W = 128;
    public static int bounds60Y = 0;
    public static int bounds60H = 128;

    public static int bounds61X = titleBoxX + 26;
    public static int bounds61W = Math.max(0, titleBoxW - 26 - 3);
    /**
     * titleBox sits at y = 127 - 87 - 29 = 11, so this gives y = 21 and height 29 - 13 = 16.
     */
    public static int bounds61Y = titleBoxY + 10;
    public static int bounds61H = Math.max(0, titleBoxH - 10 - 3);

    /**
     * Worked values: x 1, y 11 + 3 = 14, width 23, height 29 - 6 = 23.
     */
    public static int bounds62X = titleBoxX + 1;
    public static int bounds62W = 23;
    public static int bounds62Y = titleBoxY + 3;
    public static int bounds62H = Math.max(0, titleBoxH - 3 - 3);

    /**
     * Worked values: x 25, y 12, width 128 - 26 = 102, height 29 - 6 = 23.
     */
    public static int bounds63X = titleBoxX + 25;
    public static int bounds63W = Math.max(0, titleBoxW - 25 - 1);
    public static int bounds63Y = titleBoxY + 1;
    public static int bounds63H = Math.max(0, titleBoxH - 1 - 5);

    /**
     * Like dialogUpArrow's centring with free width 128 - 106 = 22 split evenly: 11 * 22 / 22 = 11.
     */
    public static int bounds68X = originX + 11 * (screenWidth - 106) / 22;
    public static int bounds68W = 106;
    /**
     * y = 127 - 36 - 48 = 43, ending at 91. It is declared before bounds64 to bounds67 because
     * they read it during initialisation.
     */
    public static int bounds68Y = originY + screenHeight - 36 - 48;
    public static int bounds68H = 48;

    /**
     * x 16, y 68, width 106 - 102 = 4, height 48 - 41 = 7. bounds67 mirrors it at x 108, so both
     * sit 5 pixels inside bounds68's span from 11 to 117.
     */
    public static int bounds64X = bounds68X + 5;
    public static int bounds64W = Math.max(0, bounds68W - 5 - 97);
    public static int bounds64Y = bounds68Y + 25;
    public static int bounds64H = Math.max(0, bounds68H - 25 - 16);

    /**
     * Equal 41-pixel margins centre it: x 52, width 24, y 46, height 48 - 24 = 24.
     */
    public static int bounds65X = bounds68X + 41;
    public static int bounds65W = Math.max(0, bounds68W - 41 - 41);
    public static int bounds65Y = bounds68Y + 3;
    public static int bounds65H = Math.max(0, bounds68H - 3 - 21);

    /**
     * Worked values: x 19, y 75, width 90, height 48 - 36 = 12.
     */
    public static int bounds66X = bounds68X + 8;
    public static int bounds66W = Math.max(0, bounds68W - 8 - 8);
    public static int bounds66Y = bounds68Y + 32;
    public static int bounds66H = Math.max(0, bounds68H - 32 - 4);

    public static int bounds67X = bounds68X + 97;
    public static int bounds67W = Math.max(0, bounds68W - 97 - 5);
    public static int bounds67Y = bounds68Y + 25;
    public static int bounds67H = Math.max(0, bounds68H - 25 - 16);

    public static int bounds69X = originX + 0;
    public static int bounds69W = Math.max(0, screenWidth - 0 - 0);
    public static int bounds69Y = originY + 0;
    /**
     * Height 127 - 50 = 77, leaving the bottom 50 rows uncovered.
     */
    public static int bounds69H = Math.max(0, screenHeight - 0 - 50);
}
