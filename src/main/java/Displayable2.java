import java.io.IOException;

/**
 * The screen of a game, as MovieGameScreen drives it: started, paused, saved,
 * resumed and ended. Its game tick runs once a frame while it is updating.
 */
public abstract class Displayable2 extends Container {

    public Displayable2(int width, int height) {
        super(0, 0, width, height);
    }

    public void preUpdate(byte frameId) {
        super.preUpdate(frameId);
        // The game tick runs only while flag 1024 (updating) is set, after the container's own
        // update.
        if (hasFlag(1024)) {
            updateAnimation();
        }
    }

    public abstract boolean updateAnimation();

    /** Starts a new game, asking first when a saved game would be erased. */
    public abstract void requestNewGame();

    /** Continues the saved game; throws when there is none. */
    public abstract void continueSavedGame() throws IOException;

    public abstract int getScore();

    /** Releases the game's resources before it is removed. */
    public abstract void finish();

    /** Called with true while the options menu covers the game, and with false when it is back. */
    public abstract void setMenuVisible(boolean visible);

    /** Whether the pause menu may be shown now. */
    public abstract boolean isSuspendable();

    /** Asks the player whether to quit the game. */
    public abstract boolean handleBack();

    /** Plays the game's music. */
    public abstract void playTheme();
}
