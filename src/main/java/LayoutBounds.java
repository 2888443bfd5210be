// Each long packs a rectangle as x, y, width and height in 16-bit fields, from high to low.
public final class LayoutBounds {
    /**
     * Every field below is computed once, in textual order, when the class initializes.
     * Reassigning originX, originY or the screen size afterwards moves none of the derived
     * rectangles or packed longs.
     */
    public static int originX = 0;
    public static int originY = 0;
    /**
     * Every screen-relative rectangle follows these two values. The clamp keeps them from going
     * below zero.
     */
    public static int screenWidth = Math.max(0, 128);
    public static int screenHeight = Math.max(0, 127);
    /**
     * Only a height of 0 to 65535 and a width of 0 to 32767 pack cleanly, because width and height
     * are shifted and combined as int, and a negative int would sign-extend over the x and y
     * fields. Here the fields are 0, 0, 128 and 127, so the low 32 bits are 0x0080007F.
     */
    public static long bounds1 = (long)originX << 48 | (long)originY << 32 | screenWidth << 16 | screenHeight;

    public static int bounds2X = originX + 3;
    public static int bounds2W = Math.max(0, screenWidth - 3 - 3);
    /**
     * A bottom-anchored y is the bottom edge minus the gap minus the height: 127 - 32 - 12 = 83.
     */
    public static int bounds2Y = originY + screenHeight - 32 - 12;
    public static int bounds2H = 12;
    public static long bounds2 = (long)bounds2X << 48 | (long)bounds2Y << 32 | bounds2W << 16 | bounds2H;

    public static int bounds3X = originX + 0;
    public static int bounds3W = Math.max(0, screenWidth - 0 - 0);
    public static int bounds3Y = originY + 9;
    public static int bounds3H = Math.max(0, screenHeight - 9 - 11);
    public static long bounds3 = (long)bounds3X << 48 | (long)bounds3Y << 32 | bounds3W << 16 | bounds3H;

    public static int bounds4X = originX + 0;
    public static int bounds4W = Math.max(0, screenWidth - 0 - 0);
    public static int bounds4Y = originY + screenHeight - 87 - 29;
    public static int bounds4H = 29;
    public static long bounds4 = (long)bounds4X << 48 | (long)bounds4Y << 32 | bounds4W << 16 | bounds4H;

    /**
     * The free width (128 - 7 = 121) is split 61 to 60, so x = 61 * 121 / 121 = 61. For other
     * sizes, integer division truncates toward zero.
     */
    public static int bounds5X = originX + 61 * (screenWidth - 7) / 121;
    public static int bounds5W = 7;
    /**
     * y = 127 - 95 - 4 = 28.
     */
    public static int bounds5Y = originY + screenHeight - 95 - 4;
    public static int bounds5H = 4;
    public static long bounds5 = (long)bounds5X << 48 | (long)bounds5Y << 32 | bounds5W << 16 | bounds5H;

    public static int bounds6X = originX + 0;
    public static int bounds6W = Math.max(0, screenWidth - 0 - 0);
    public static int bounds6Y = originY + 0;
    public static int bounds6H = Math.max(0, screenHeight - 0 - 12);
    public static long bounds6 = (long)bounds6X << 48 | (long)bounds6Y << 32 | bounds6W << 16 | bounds6H;

    /**
     * Right-aligned 1 pixel inside bounds6's right edge: 0 + 128 - 1 - 57 = 70. bounds6 must be
     * declared first.
     */
    public static int bounds7X = bounds6X + bounds6W - 1 - 57;
    public static int bounds7W = 57;
    /**
     * Sits 1 pixel above bounds6's bottom edge: 0 + 115 - 1 - 9 = 105.
     */
    public static int bounds7Y = bounds6Y + bounds6H - 1 - 9;
    public static int bounds7H = 9;
    public static long bounds7 = (long)bounds7X << 48 | (long)bounds7Y << 32 | bounds7W << 16 | bounds7H;

    public static int bounds8X = bounds6X + 2;
    public static int bounds8W = 22;
    public static int bounds8Y = bounds6Y + bounds6H - 1 - 9;
    public static int bounds8H = 9;
    public static long bounds8 = (long)bounds8X << 48 | (long)bounds8Y << 32 | bounds8W << 16 | bounds8H;

    public static int bounds9X = bounds6X + 0;
    public static int bounds9W = Math.max(0, bounds6W - 0 - 0);
    public static int bounds9Y = bounds6Y + 25;
    public static int bounds9H = 16;
    public static long bounds9 = (long)bounds9X << 48 | (long)bounds9Y << 32 | bounds9W << 16 | bounds9H;

    /**
     * Centred horizontally. With screenWidth 128 this gives 0. A narrower screen gives a negative
     * x, and >> rounds that half toward negative infinity.
     */
    public static int bounds10X = originX + ((screenWidth - 128) >> 1);
    public static int bounds10W = 128;
    /**
     * y = 127 - 11 - 83 = 33.
     */
    public static int bounds10Y = originY + screenHeight - 11 - 83;
    public static int bounds10H = 83;
    public static long bounds10 = (long)bounds10X << 48 | (long)bounds10Y << 32 | bounds10W << 16 | bounds10H;

    /**
     * Inset 1 pixel on each side and 7 at top and bottom, giving 1, 40, 126 and 69.
     */
    public static int bounds11X = bounds10X + 1;
    public static int bounds11W = Math.max(0, bounds10W - 1 - 1);
    public static int bounds11Y = bounds10Y + 7;
    public static int bounds11H = Math.max(0, bounds10H - 7 - 7);
    public static long bounds11 = (long)bounds11X << 48 | (long)bounds11Y << 32 | bounds11W << 16 | bounds11H;

    public static int bounds12X = bounds11X + 2;
    /**
     * The clamp leaves 126 - 122 = 4. A narrower parent gives width 0 while x still moves.
     */
    public static int bounds12W = Math.max(0, bounds11W - 2 - 120);
    public static int bounds12Y = bounds11Y + 3;
    /**
     * 69 - 62 = 7.
     */
    public static int bounds12H = Math.max(0, bounds11H - 3 - 59);
    public static long bounds12 = (long)bounds12X << 48 | (long)bounds12Y << 32 | bounds12W << 16 | bounds12H;

    public static int bounds13X = bounds11X + 0;
    public static int bounds13W = Math.max(0, bounds11W - 0 - 0);
    public static int bounds13Y = bounds11Y + 1;
    /**
     * 69 - 58 = 11.
     */
    public static int bounds13H = Math.max(0, bounds11H - 1 - 57);
    public static long bounds13 = (long)bounds13X << 48 | (long)bounds13Y << 32 | bounds13W << 16 | bounds13H;

    public static int bounds14X = bounds13X + 7;
    public static int bounds14W = Math.max(0, bounds13W - 7 - 7);
    public static int bounds14Y = bounds13Y + 0;
    public static int bounds14H = Math.max(0, bounds13H - 0 - 0);
    public static long bounds14 = (long)bounds14X << 48 | (long)bounds14Y << 32 | bounds14W << 16 | bounds14H;

    /**
     * Mirror of bounds12 at the right side: x = 1 + 120 = 121, width 4.
     */
    public static int bounds15X = bounds11X + 120;
    public static int bounds15W = Math.max(0, bounds11W - 120 - 2);
    public static int bounds15Y = bounds11Y + 3;
    public static int bounds15H = Math.max(0, bounds11H - 3 - 59);
    public static long bounds15 = (long)bounds15X << 48 | (long)bounds15Y << 32 | bounds15W << 16 | bounds15H;

    public static int bounds16X = bounds10X + 60;
    /**
     * 128 - 119 = 9 wide, starting at 60.
     */
    public static int bounds16W = Math.max(0, bounds10W - 60 - 59);
    /**
     * y = 33 + 77 = 110, height 83 - 78 = 5.
     */
    public static int bounds16Y = bounds10Y + 77;
    public static int bounds16H = Math.max(0, bounds10H - 77 - 1);
    public static long bounds16 = (long)bounds16X << 48 | (long)bounds16Y << 32 | bounds16W << 16 | bounds16H;

    public static int bounds17X = bounds10X + 60;
    public static int bounds17W = Math.max(0, bounds10W - 60 - 59);
    /**
     * Same column as bounds16 near the top edge instead: y = 34, height 5.
     */
    public static int bounds17Y = bounds10Y + 1;
    public static int bounds17H = Math.max(0, bounds10H - 1 - 77);
    public static long bounds17 = (long)bounds17X << 48 | (long)bounds17Y << 32 | bounds17W << 16 | bounds17H;

    public static int bounds18X = originX + 0;
    public static int bounds18W = Math.max(0, screenWidth - 0 - 0);
    public static int bounds18Y = originY + 0;
    public static int bounds18H = Math.max(0, screenHeight - 0 - 12);
    public static long bounds18 = (long)bounds18X << 48 | (long)bounds18Y << 32 | bounds18W << 16 | bounds18H;

    public static int bounds19X = originX + 0;
    public static int bounds19W = Math.max(0, screenWidth - 0 - 0);
    /**
     * y = 127 - 17 - 33 = 77.
     */
    public static int bounds19Y = originY + screenHeight - 17 - 33;
    public static int bounds19H = 33;
    public static long bounds19 = (long)bounds19X << 48 | (long)bounds19Y << 32 | bounds19W << 16 | bounds19H;

    public static int bounds20X = bounds19X + 1;
    public static int bounds20W = Math.max(0, bounds19W - 1 - 2);
    public static int bounds20Y = bounds19Y + 3;
    public static int bounds20H = Math.max(0, bounds19H - 3 - 3);
    public static long bounds20 = (long)bounds20X << 48 | (long)bounds20Y << 32 | bounds20W << 16 | bounds20H;

    public static int bounds21X = bounds19X + 32;
    public static int bounds21W = Math.max(0, bounds19W - 32 - 0);
    public static int bounds21Y = bounds19Y + 3;
    public static int bounds21H = Math.max(0, bounds19H - 3 - 3);
    public static long bounds21 = (long)bounds21X << 48 | (long)bounds21Y << 32 | bounds21W << 16 | bounds21H;

    public static int bounds22X = bounds19X + 3;
    public static int bounds22W = Math.max(0, bounds19W - 3 - 33);
    public static int bounds22Y = bounds19Y + 3;
    public static int bounds22H = Math.max(0, bounds19H - 3 - 3);
    public static long bounds22 = (long)bounds22X << 48 | (long)bounds22Y << 32 | bounds22W << 16 | bounds22H;

    /**
     * Same centring as bounds5, giving x = 61, but lower: y = 127 - 21 - 4 = 102.
     */
    public static int bounds23X = originX + 61 * (screenWidth - 7) / 121;
    public static int bounds23W = 7;
    public static int bounds23Y = originY + screenHeight - 21 - 4;
    public static int bounds23H = 4;
    public static long bounds23 = (long)bounds23X << 48 | (long)bounds23Y << 32 | bounds23W << 16 | bounds23H;

    public static int bounds24X = originX + 1;
    public static int bounds24W = Math.max(0, screenWidth - 1 - 1);
    public static int bounds24Y = originY + screenHeight - 20 - 12;
    public static int bounds24H = 12;
    public static long bounds24 = (long)bounds24X << 48 | (long)bounds24Y << 32 | bounds24W << 16 | bounds24H;

    public static int bounds25X = originX + 0;
    public static int bounds25W = Math.max(0, screenWidth - 0 - 0);
    public static int bounds25Y = originY + 0;
    public static int bounds25H = 9;
    public static long bounds25 = (long)bounds25X << 48 | (long)bounds25Y << 32 | bounds25W << 16 | bounds25H;

    public static int bounds26X = originX + 0;
    public static int bounds26W = Math.max(0, screenWidth - 0 - 0);
    public static int bounds26Y = originY + 16;
    public static int bounds26H = 2;
    public static long bounds26 = (long)bounds26X << 48 | (long)bounds26Y << 32 | bounds26W << 16 | bounds26H;

    public static int bounds27X = originX + 0;
    public static int bounds27W = Math.max(0, screenWidth - 0 - 0);
    /**
     * Bottom strip: y = 127 - 12 = 115.
     */
    public static int bounds27Y = originY + screenHeight - 0 - 12;
    public static int bounds27H = 12;
    public static long bounds27 = (long)bounds27X << 48 | (long)bounds27Y << 32 | bounds27W << 16 | bounds27H;

    public static int bounds28X = bounds27X + 1;
    public static int bounds28W = Math.max(0, bounds27W - 1 - 1);
    public static int bounds28Y = bounds27Y + 0;
    public static int bounds28H = Math.max(0, bounds27H - 0 - 0);
    public static long bounds28 = (long)bounds28X << 48 | (long)bounds28Y << 32 | bounds28W << 16 | bounds28H;

    public static int bounds29X = originX + 0;
    public static int bounds29W = Math.max(0, screenWidth - 0 - 0);
    public static int bounds29Y = originY + 2;
    public static int bounds29H = 14;
    public static long bounds29 = (long)bounds29X << 48 | (long)bounds29Y << 32 | bounds29W << 16 | bounds29H;

    public static int bounds30X = bounds29X + 1;
    public static int bounds30W = Math.max(0, bounds29W - 1 - 1);
    public static int bounds30Y = bounds29Y + 0;
    public static int bounds30H = Math.max(0, bounds29H - 0 - 0);
    public static long bounds30 = (long)bounds30X << 48 | (long)bounds30Y << 32 | bounds30W << 16 | bounds30H;

    public static int bounds31X = originX + 0;
    public static int bounds31W = Math.max(0, screenWidth - 0 - 0);
    public static int bounds31Y = originY + 0;
    public static int bounds31H = 2;
    public static long bounds31 = (long)bounds31X << 48 | (long)bounds31Y << 32 | bounds31W << 16 | bounds31H;

    public static int bounds32X = originX + 0;
    public static int bounds32W = Math.max(0, screenWidth - 0 - 0);
    /**
     * y = 127 - 27 - 66 = 34.
     */
    public static int bounds32Y = originY + screenHeight - 27 - 66;
    public static int bounds32H = 66;
    public static long bounds32 = (long)bounds32X << 48 | (long)bounds32Y << 32 | bounds32W << 16 | bounds32H;

    public static int bounds33X = bounds32X + 1;
    public static int bounds33W = Math.max(0, bounds32W - 1 - 1);
    public static int bounds33Y = bounds32Y + 1;
    public static int bounds33H = Math.max(0, bounds32H - 1 - 1);
    public static long bounds33 = (long)bounds33X << 48 | (long)bounds33Y << 32 | bounds33W << 16 | bounds33H;

    /**
     * Fixed coordinates, so this rectangle ignores originX, originY and the screen size.
     */
    public static int bounds34X = 4;
    public static int bounds34W = 121;
    public static int bounds34Y = 14;
    public static int bounds34H = 11;
    public static long bounds34 = (long)bounds34X << 48 | (long)bounds34Y << 32 | bounds34W << 16 | bounds34H;

    /**
     * Also fixed, like bounds34.
     */
    public static int bounds35X = 8;
    public static int bounds35W = 112;
    public static int bounds35Y = 51;
    public static int bounds35H = 11;
    public static long bounds35 = (long)bounds35X << 48 | (long)bounds35Y << 32 | bounds35W << 16 | bounds35H;

    /**
     * From here on no packed long is built. bounds70 and bounds71 are declared before bounds36
     * because the rectangles that follow read them, and a static initializer cannot read a later
     * static field by simple name. bounds70 is 0, 47, 128 and 61.
     */
    public static int bounds70X = originX + 0;
    public static int bounds70W = Math.max(0, screenWidth - 0 - 0);
    public static int bounds70Y = originY + screenHeight - 19 - 61;
    public static int bounds70H = 61;

    public static int bounds71X = bounds70X + 0;
    public static int bounds71W = Math.max(0, bounds70W - 0 - 0);
    public static int bounds71Y = bounds70Y + 0;
    /**
     * 61 - 39 = 22.
     */
    public static int bounds71H = Math.max(0, bounds70H - 0 - 39);

    public static int bounds36X = bounds71X + 20;
    public static int bounds36W = Math.max(0, bounds71W - 20 - 6);
    public static int bounds36Y = bounds71Y + 6;
    public static int bounds36H = Math.max(0, bounds71H - 6 - 7);

    /**
     * Right-aligned 2 pixels inside bounds71: 0 + 128 - 2 - 4 = 122.
     */
    public static int bounds37X = bounds71X + bounds71W - 2 - 4;
    public static int bounds37W = 4;
    public static int bounds37Y = bounds71Y + 7;
    public static int bounds37H = Math.max(0, bounds71H - 7 - 8);

    public static int bounds38X = bounds71X + 1;
    public static int bounds38W = 4;
    public static int bounds38Y = bounds71Y + 7;
    public static int bounds38H = Math.max(0, bounds71H - 7 - 8);

    public static int bounds39X = bounds71X + 6;
    public static int bounds39W = 12;
    public static int bounds39Y = bounds71Y + 5;
    public static int bounds39H = Math.max(0, bounds71H - 5 - 5);

    public static int bounds40X = bounds70X + 0;
    public static int bounds40W = Math.max(0, bounds70W - 0 - 0);
    public static int bounds40Y = bounds70Y + 0;
    public static int bounds40H = 33;

    public static int bounds41X = bounds40X + 20;
    public static int bounds41W = Math.max(0, bounds40W - 20 - 6);
    public static int bounds41Y = bounds40Y + 13;
    public static int bounds41H = Math.max(0, bounds40H - 13 - 3);

    public static int bounds42X = bounds40X + 20;
    public static int bounds42W = Math.max(0, bounds40W - 20 - 6);
    public static int bounds42Y = bounds40Y + 4;
    public static int bounds42H = Math.max(0, bounds40H - 4 - 20);

    /**
     * Right-aligned 1 pixel inside bounds40: 128 - 1 - 4 = 123.
     */
    public static int bounds43X = bounds40X + bounds40W - 1 - 4;
    public static int bounds43W = 4;
    public static int bounds43Y = bounds40Y + 11;
    public static int bounds43H = Math.max(0, bounds40H - 11 - 15);

    public static int bounds44X = bounds40X + 1;
    public static int bounds44W = 4;
    public static int bounds44Y = bounds40Y + 11;
    public static int bounds44H = Math.max(0, bounds40H - 11 - 15);

    public static int bounds45X = bounds40X + 6;
    public static int bounds45W = 12;
    public static int bounds45Y = bounds40Y + 10;
    public static int bounds45H = Math.max(0, bounds40H - 10 - 11);

    public static int bounds46X = originX + screenWidth - 5 - 36;
    public static int bounds46W = 36;
    public static int bounds46Y = originY + screenHeight - 11 - 47;
    public static int bounds46H = 47;

    /**
     * Subtracting a negative margin pushes the rectangle past its parent. The right edge is 129, 1
     * pixel beyond bounds19, so x = 97.
     */
    public static int rightOverhangX = bounds19X + bounds19W - -1 - 32;
    public static int rightOverhangW = 32;
    /**
     * Starts 3 pixels above bounds19 (y = 74). The height stays 33 + 3 - 3 = 33, ending 3 pixels
     * above bounds19's bottom.
     */
    public static int rightOverhangY = bounds19Y - 3;
    public static int rightOverhangH = Math.max(0, bounds19H - -3 - 3);

    /**
     * x = -1 lies outside the screen.
     */
    public static int bounds48X = bounds19X - 1;
    public static int bounds48W = 32;
    public static int bounds48Y = bounds19Y - 12;
    /**
     * Reaches 12 pixels above bounds19: y = 65, height 33 + 12 - 3 = 42.
     */
    public static int bounds48H = Math.max(0, bounds19H - -12 - 3);

    /**
     * x = 128 - 42 = 86.
     */
    public static int bounds49X = bounds25X + bounds25W - 0 - 42;
    public static int bounds49W = 42;
    public static int bounds49Y = bounds25Y + 1;
    /**
     * Extends 4 pixels below bounds25: height 9 - 1 + 4 = 12.
     */
    public static int bounds49H = Math.max(0, bounds25H - 1 - -4);

    public static int bounds50X = bounds49X + 0;
    /**
     * Keeps the left part of bounds49: 42 - 30 = 12 wide.
     */
    public static int bounds50W = Math.max(0, bounds49W - 0 - 30);
    public static int bounds50Y = bounds49Y + 0;
    public static int bounds50H = Math.max(0, bounds49H - 0 - 0);

    public static int bounds51X = bounds25X + 1;
    public static int bounds51W = 12;
    public static int bounds51Y = bounds25Y + 1;
    public static int bounds51H = Math.max(0, bounds25H - 1 - -4);

    public static int bounds52X = bounds25X + 14;
    public static int bounds52W = Math.max(0, bounds25W - 14 - 0);
    public static int bounds52Y = bounds25Y + 2;
    /**
     * 9 - 2 + 3 = 10, reaching 3 pixels below bounds25.
     */
    public static int bounds52H = Math.max(0, bounds25H - 2 - -3);

    public static int bounds53X = bounds28X + 0;
    /**
     * Fixed width, unlike bounds28's 126.
     */
    public static int bounds53W = 63;
    public static int bounds53Y = bounds28Y + 0;
    public static int bounds53H = Math.max(0, bounds28H - 0 - 0);

    /**
     * bounds54, bounds55 and bounds56 all cover the whole screen: 0, 0, 128 and 127.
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

    public static int bounds57X = bounds32X + 2;
    public static int bounds57W = Math.max(0, bounds32W - 2 - 1);
    public static int bounds57Y = bounds32Y + 36;
    /**
     * y = 34 + 36 = 70, height 66 - 56 = 10.
     */
    public static int bounds57H = Math.max(0, bounds32H - 36 - 20);

    public static int bounds58X = bounds32X + 2;
    public static int bounds58W = Math.max(0, bounds32W - 2 - 1);
    public static int bounds58Y = bounds32Y + 48;
    public static int bounds58H = Math.max(0, bounds32H - 48 - 5);

    /**
     * 1-pixel inset of bounds58 (2, 82, 125, 13), giving 3, 83, 123 and 11.
     */
    public static int bounds59X = bounds58X + 1;
    public static int bounds59W = Math.max(0, bounds58W - 1 - 1);
    public static int bounds59Y = bounds58Y + 1;
    public static int bounds59H = Math.max(0, bounds58H - 1 - 1);

    /**
     * Fixed 128 by 128, independent of screenHeight, which is 127 here.
     */
    public static int bounds60X = 0;
    public static int bounds60W = 128;
    public static int bounds60Y = 0;
    public static int bounds60H = 128;

    public static int bounds61X = bounds4X + 26;
    public static int bounds61W = Math.max(0, bounds4W - 26 - 3);
    /**
     * bounds4 sits at y = 127 - 87 - 29 = 11, so this gives y = 21 and height 29 - 13 = 16.
     */
    public static int bounds61Y = bounds4Y + 10;
    public static int bounds61H = Math.max(0, bounds4H - 10 - 3);

    public static int bounds62X = bounds4X + 1;
    public static int bounds62W = 23;
    public static int bounds62Y = bounds4Y + 3;
    public static int bounds62H = Math.max(0, bounds4H - 3 - 3);

    public static int bounds63X = bounds4X + 25;
    public static int bounds63W = Math.max(0, bounds4W - 25 - 1);
    public static int bounds63Y = bounds4Y + 1;
    public static int bounds63H = Math.max(0, bounds4H - 1 - 5);

    /**
     * Like bounds5's centring with free width 128 - 106 = 22 split evenly: 11 * 22 / 22 = 11.
     */
    public static int bounds68X = originX + 11 * (screenWidth - 106) / 22;
    public static int bounds68W = 106;
    /**
     * y = 127 - 36 - 48 = 43.
     */
    public static int bounds68Y = originY + screenHeight - 36 - 48;
    public static int bounds68H = 48;

    public static int bounds64X = bounds68X + 5;
    /**
     * 106 - 102 = 4 wide at x = 16. bounds67 is its mirror at x = 11 + 97 = 108.
     */
    public static int bounds64W = Math.max(0, bounds68W - 5 - 97);
    public static int bounds64Y = bounds68Y + 25;
    public static int bounds64H = Math.max(0, bounds68H - 25 - 16);

    public static int bounds65X = bounds68X + 41;
    /**
     * 106 - 82 = 24 wide at x = 52.
     */
    public static int bounds65W = Math.max(0, bounds68W - 41 - 41);
    public static int bounds65Y = bounds68Y + 3;
    public static int bounds65H = Math.max(0, bounds68H - 3 - 21);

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
     * Leaves 50 rows at the bottom: height 77.
     */
    public static int bounds69H = Math.max(0, screenHeight - 0 - 50);
}
