/*
 * Renders the game on an MIDP canvas through a back buffer: each paint has Main draw a whole frame
 * into the buffer, which is then copied to the screen in one call. Key presses and releases go
 * straight to Main, and showing or hiding the canvas resumes or pauses the game.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws into an offscreen image that is created on first paint, and again when the canvas size
 * changes.
 */
public final class GameCanvas extends Canvas {
    private Graphics bufferGraphics;
    private Image buffer;

    public final void paint(Graphics g) {
        int w = getWidth();
        int h = getHeight();
        if (buffer == null || buffer.getWidth() != w || buffer.getHeight() != h) {
            buffer = Image.createImage(w, h);
            bufferGraphics = buffer.getGraphics();
        }
        Main.paintFrame(bufferGraphics, w, h);
        // Anchor 20 is Graphics.TOP | LEFT, so the buffer's top-left corner sits at the origin.
        g.drawImage(buffer, 0, 0, 20);
    }

    public final void showNotify() { Main.requestResume(); }

    public final void hideNotify() { Main.synchronizedPause(); }

    public final void keyPressed(int keyCode) {
        Main.pressKey(keyCode);
    }

    public final void keyReleased(int keyCode) {
        Main.releaseKey(keyCode);
    }

    public final void refresh() { repaint(); }
}
