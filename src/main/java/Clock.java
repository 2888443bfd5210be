/**
 * A pausable millisecond tick clock. The root clock (no parent) counts the system time; a child
 * clock counts the ticks of its parent, so it stands still while the parent is paused.
 */
public final class Clock {
    public int ticks;
    private final Clock parent;
    private int last;
    private boolean paused;

    public Clock(Clock parent) {
        this.parent = parent;
        last = source();
    }

    public static int now() {
        return (int) System.currentTimeMillis();
    }

    private int source() {
        return parent == null ? now() : parent.ticks;
    }

    public void update() {
        int time = source();
        if (!paused) {
            ticks += time - last;
        }
        last = time;
    }

    public void pause() {
        update();
        paused = true;
    }

    public void resume() {
        last = source();
        paused = false;
    }

    public void start() {
        ticks = 0;
        resume();
    }

    public void stop() {
        pause();
    }
}
