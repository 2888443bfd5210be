import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Method;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Runs a MIDlet in headless MicroEmulator 2.0.4 in this JVM and class loader, so tests read its
 * static fields directly. Emulator and game statics survive stop(): the pom gives each test class
 * its own JVM. Key codes are those of MicroEmulator's default device.
 */
public final class Emulator {

    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;
    public static final int SOFT1 = -6, SOFT2 = -7; // left and right soft key
    // number keys are their characters '0'..'9', '*', '#' (Canvas.KEY_NUM0.., KEY_STAR, KEY_POUND)

    private Emulator() { }

    /**
     * Starts the MIDlet; returns once its startApp (run on this thread) has returned. Launcher
     * arguments may follow, e.g. "--rms", "file" for record stores kept in ${user.home}/.microemulator.
     */
    public static void start(String midletClassName, String... launcherArgs) {
        System.setProperty("java.awt.headless", "true");
        File jad = new File("target/midlet.jad"); // written by the pom: the values of getAppProperty
        java.util.List<String> args = new java.util.ArrayList<>(java.util.Arrays.asList(jad.isFile()
                ? new String[] {"--appclassloader", "system", midletClassName, "--propertiesjad", jad.getPath()}
                : new String[] {"--appclassloader", "system", midletClassName}));
        args.addAll(java.util.Arrays.asList(launcherArgs));
        Headless.main(args.toArray(new String[0])); // returns; adds --rms memory first
        if (midlet() == null || !midlet().getClass().getName().equals(midletClassName)) {
            throw new IllegalStateException("MIDlet " + midletClassName + " did not start, see the log");
        }
        flush();
    }

    /** The running MIDlet, or null. */
    public static MIDlet midlet() { return MIDletBridge.getCurrentMIDlet(); }

    /** The Displayable on the emulated screen, or null. */
    public static Displayable current() { DisplayAccess da = display(); return da == null ? null : da.getCurrent(); }

    /** Presses the device key with this code, as the keypad does, and waits until it is handled. */
    public static void press(int keyCode) { inputMethod().buttonPressed(button(keyCode), '\0'); flush(); }

    /** Releases the key; the default device sends the release 50 ms later, this waits for it. */
    public static void release(int keyCode) {
        inputMethod().buttonReleased(button(keyCode), '\0');
        if (DeviceFactory.getDevice().hasRepeatEvents()) sleep(100);
        flush();
    }

    /** Presses and releases the key. */
    public static void key(int keyCode) { press(keyCode); release(keyCode); }

    /** Waits until the condition holds; fails with an AssertionError after timeoutMillis. */
    public static void waitFor(BooleanSupplier condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met within " + timeoutMillis + " ms");
            }
            sleep(10);
        }
    }

    /** Waits until the display's event thread has handled all events queued so far. */
    public static void flush() { onEventThread(() -> { }); }

    /** A copy of what the emulated screen shows (176x220), or null before the first paint. */
    public static BufferedImage screenshot() {
        BufferedImage[] copy = new BufferedImage[1];
        onEventThread(() -> {
            J2SEDeviceDisplay screen = (J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay();
            J2SEMutableImage shown = (J2SEMutableImage) screen.getDisplayImage(); // what NoUiDisplayComponent painted
            if (shown != null) {
                BufferedImage src = (BufferedImage) shown.getImage();
                copy[0] = new BufferedImage(src.getWidth(), src.getHeight(), BufferedImage.TYPE_INT_RGB);
                copy[0].getGraphics().drawImage(src, 0, 0, null);
            }
        });
        return copy[0];
    }

    /** The screen is taken away (e.g. a call): hideNotify of the current Displayable, on the event thread. */
    public static void hideNotify() { callNotify("hideNotify"); }

    /** The screen comes back: showNotify of the current Displayable, then a repaint. */
    public static void showNotify() {
        callNotify("showNotify");
        if (current() instanceof Canvas) ((Canvas) current()).repaint();
        flush();
    }

    /** MIDlet.pauseApp, as the emulator calls it when its window is minimized. */
    public static void pauseApp() { MIDletBridge.getMIDletAccess(midlet()).pauseApp(); flush(); }

    /** MIDlet.startApp again, as the emulator calls it when its window is restored. */
    public static void resumeApp() throws Exception { MIDletBridge.getMIDletAccess(midlet()).startApp(); flush(); }

    /** destroyApp(true) and closes the display (no System.exit); threads the game started keep running. */
    public static void stop() throws Exception {
        MIDletAccess ma = MIDletBridge.getMIDletAccess();
        try {
            flush(); // pending paints would otherwise hit the closed display
        } finally {
            if (ma != null) ma.destroyApp(true);
        }
    }

    private static DisplayAccess display() {
        MIDletAccess ma = MIDletBridge.getMIDletAccess();
        return ma == null ? null : ma.getDisplayAccess();
    }

    private static J2SEInputMethod inputMethod() { return (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod(); }

    private static J2SEButton button(int keyCode) {
        for (Object b : DeviceFactory.getDevice().getButtons()) {
            if (((J2SEButton) b).getKeyCode() == keyCode) return (J2SEButton) b;
        }
        throw new IllegalArgumentException("the device has no key with code " + keyCode);
    }

    private static void callNotify(String name) { // Displayable.hideNotify/showNotify(Display), as Display calls them
        onEventThread(() -> {
            Displayable d = current();
            if (d != null) {
                try {
                    Method m = Displayable.class.getDeclaredMethod(name, Display.class);
                    m.setAccessible(true);
                    m.invoke(d, display().getDisplay());
                } catch (ReflectiveOperationException e) {
                    throw new RuntimeException(e.getCause() != null ? e.getCause() : e);
                }
            }
        });
    }

    /** Runs the task on the event thread after the queued events, waits, and rethrows its failure here. */
    private static void onEventThread(Runnable task) {
        DisplayAccess da = display();
        if (da == null) {
            task.run();
            return;
        }
        CountDownLatch done = new CountDownLatch(1);
        Throwable[] failure = new Throwable[1];
        da.getDisplay().callSerially(() -> {
            try { task.run(); } catch (Throwable t) { failure[0] = t; } finally { done.countDown(); }
        });
        boolean handled;
        try { handled = done.await(5, TimeUnit.SECONDS); } catch (InterruptedException e) { throw new AssertionError(e); }
        if (!handled) {
            throw new AssertionError("the event thread did not respond in 5 s (it dies if a game callback throws)");
        }
        if (failure[0] != null) {
            throw new AssertionError("failed on the event thread", failure[0]);
        }
    }

    private static void sleep(long millis) {
        try { Thread.sleep(millis); } catch (InterruptedException e) { throw new AssertionError(e); }
    }
}
