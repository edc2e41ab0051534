import java.util.TimerTask;

/**
 * Wakes the engine's loop, which waits after each frame, on every timer tick.
 */
public final class FrameTask extends TimerTask {
    private final GameEngine engine;

    public FrameTask(GameEngine engine) {
        this.engine = engine;
    }

    public final void run() {
        synchronized (engine) {
            engine.notify();
        }
    }
}
