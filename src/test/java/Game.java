import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Test helper: drives the running GameMIDlet's canvas on the emulator's event thread,
 * the thread that paints it, so a test's keys and frames never interleave with the game's own.
 */
public class Game {

    /**
     * Off-screen 240x320 target for frames whose drawing is not inspected.
     */
    private static final Graphics screen = Image.createImage(240, 320).getGraphics();

    public static BrickBreakerCanvas canvas() {
        return (BrickBreakerCanvas) Display.getDisplay(GameMIDlet.instance).getCurrent();
    }

    /** Runs the task on the event thread and waits for it. */
    public static void serially(final Runnable task) {
        // One-element arrays, because the anonymous class can only capture final locals yet must
        // write these.
        final Throwable[] failure = new Throwable[1];
        final boolean[] done = new boolean[1];
        Display.getDisplay(GameMIDlet.instance).callSerially(new Runnable() {
            public void run() {
                try {
                    task.run();
                } catch (Throwable t) {
                    failure[0] = t;
                }
                synchronized (done) {
                    done[0] = true;
                    done.notifyAll();
                }
            }
        });
        // done is checked under the lock, so a task that finishes before wait() is not missed, and
        // the loop absorbs spurious wakeups.
        synchronized (done) {
            while (!done[0]) {
                try {
                    done.wait();
                } catch (InterruptedException e) {
                    throw new RuntimeException(e.toString());
                }
            }
        }
        // RuntimeExceptions pass through as they are; anything else, AssertionError included,
        // comes back wrapped in a new AssertionError.
        if (failure[0] instanceof RuntimeException) {
            throw (RuntimeException) failure[0];
        }
        if (failure[0] != null) {
            throw new AssertionError(failure[0]);
        }
    }

    /** Paints n frames, as the game thread's repaints do. */
    public static void frames(final int n) {
        serially(new Runnable() {
            public void run() {
                for (int i = 0; i < n; i++) {
                    canvas().paint(screen);
                }
            }
        });
    }

    /** Presses and releases each key, with one frame after each. */
    public static void press(final int... keys) {
        for (int i = 0; i < keys.length; i++) {
            final int key = keys[i];
            serially(new Runnable() {
                public void run() {
                    // Press, paint and release happen in one task, so the game sees the key held
                    // for exactly one frame.
                    canvas().keyPressed(key);
                    canvas().paint(screen);
                    canvas().keyReleased(key);
                }
            });
        }
    }

    /** Paints frames until the canvas reaches the state, at most max frames. */
    public static boolean waitState(int state, int max) {
        for (int i = 0; i < max && BrickBreakerCanvas.currentState != state; i++) {
            frames(1);
        }
        // Returns false if max frames pass without reaching the state.
        return BrickBreakerCanvas.currentState == state;
    }

    /** Lets GameMIDlet pass its splash screens and loading, once. */
    public static void started() {
        // States up to 0 and state 17 count as still starting.
        for (int i = 0; i < 1000 && (BrickBreakerCanvas.currentState <= 0 || BrickBreakerCanvas.currentState == 17); i++) {
            frames(1);
        }
        if (BrickBreakerCanvas.currentState <= 0 || BrickBreakerCanvas.currentState == 17) {
            throw new AssertionError("still starting, state " + BrickBreakerCanvas.currentState);
        }
    }

    /** Goes to the state as the canvas itself does. */
    public static void enter(final int state) {
        serially(new Runnable() {
            public void run() {
                BrickBreakerCanvas.changeState(state);
            }
        });
    }
}
