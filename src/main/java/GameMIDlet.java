/*
 * Shows a brick breaker canvas the first time the MIDlet starts, then runs a background loop that
 * asks the canvas to repaint about every 80 ms. The loop stops when shutdown clears the static
 * instance.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMIDlet extends MIDlet implements Runnable{
    
    public static GameMIDlet instance;

    private static Display display;

    public Thread gameThread;
    public static final short frameInterval = 80;
 
    private BrickBreakerCanvas canvas;
    
    public GameMIDlet() {
        instance = this;
    }

    public void startApp() {
        // startApp can be called again after a pause, so this null check makes setup and the
        // thread start happen only once.
        if (display == null) {
            display = Display.getDisplay(this);
            canvas = new BrickBreakerCanvas();
            Display.getDisplay(this).setCurrent( canvas );

            gameThread = new Thread(this);
            gameThread.start();
        }
    }

    
    public void pauseApp() {
        
    }

    
    public void destroyApp(boolean unconditional) {
        
    }
    
    public static void shutdown(){
        instance.destroyApp( true );
        instance.notifyDestroyed();
        instance = null;
    }

    public void run() {
        // shutdown sets instance to null, which ends this loop after the current frame.
        while (instance != null) {
            try {
                long start = System.currentTimeMillis();

                canvas.repaint();

                // Waits by yielding, not sleeping, until frameInterval ms have passed since the
                // frame began.
                while (System.currentTimeMillis() - start < frameInterval) {
                    Thread.yield();
                }

            } catch (Exception e) {
            }
        }
    }
}
