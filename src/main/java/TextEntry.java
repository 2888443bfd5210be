import javax.microedition.lcdui.Graphics;

/**
 * The paged text box of a screen whose body type is 1. The text is broken into lines by Main's
 * own line-breaking code; while more text follows, the option slot given as key turns the page.
 */
public final class TextEntry {
    private static TextEntry[] entries = new TextEntry[0];
    private long style;
    private int offset;
    private int margin;
    private int key;
    private String text;
    private boolean laidOut;
    private short[] lengths = new short[0];
    private int count;
    private int first;
    private int pageLines;

    public TextEntry() {
        TextEntry[] grown = new TextEntry[entries.length + 1];
        System.arraycopy(entries, 0, grown, 0, entries.length);
        grown[entries.length] = this;
        entries = grown;
    }

    public void configure(long style, int offset, int margin, int key) {
        this.style = style;
        this.offset = offset;
        this.margin = margin;
        this.key = key;
    }

    public void setText(String text) {
        this.text = text;
        first = 0;
        laidOut = false;
    }

    /** The option slot that turns the page while more text follows, else -128. */
    public int getKeyCode() {
        tick();
        return first + pageLines < count ? key : -128;
    }

    public void activate() {
        first += pageLines;
        Main.requestRedraw(true);
    }

    /** Lays the text out once fonts and text are both there. */
    public void tick() {
        if (laidOut || text == null) {
            return;
        }
        int width = Main.rectWidth(style) - 2 * margin;
        short[] found = new short[text.length() + 1];
        int pos = 0;
        int font = -1;
        count = 0;
        while (pos < text.length()) {
            font = Main.fontForLine(font, text, pos, 4, 0);
            int length = Main.lineLength(font, width, text, pos);
            if (length <= 0) {
                break;
            }
            found[count++] = (short) length;
            pos += length;
        }
        lengths = found;
        pageLines = Math.max(1, (Main.rectHeight(style) - offset) / Main.fontHeight(0));
        laidOut = true;
    }

    public void draw(Graphics g) {
        tick();
        int start = 0;
        for (int line = 0; line < first; ++line) {
            start += lengths[line];
        }
        Main.applyClipPacked(style);
        Main.drawLines(g, margin, offset, text, start, lengths, first, Math.min(pageLines, count - first), 4, 0, 20);
        Main.popClip();
    }

    public static boolean canScrollUp() {
        TextEntry entry = Main.findTextEntry();
        return entry != null && entry.first > 0;
    }

    public static boolean canScrollDown() {
        TextEntry entry = Main.findTextEntry();
        return entry != null && entry.first + entry.pageLines < entry.count;
    }

    public static void closeAll() {
        for (int index = 0; index < entries.length; ++index) {
            entries[index].text = null;
            entries[index].first = 0;
            entries[index].count = 0;
        }
    }
}
