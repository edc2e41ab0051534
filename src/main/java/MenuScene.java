/*
 * Animated menu sprite that drives itself: the constructor sizes frames from the tile size, cuts
 * four one-frame sprites from the top row of the image and a two-frame selector from the row
 * below, registers itself as listener and schedules id 1. handleUpdate turns ids 1 and 2 into an
 * idle loop that briefly swaps in a random other sprite, and the byte passed to scheduleEvent
 * matches those ids. buildMenu attaches a BounceMotion and shows the selector; when handleEvent
 * sees event 9 of kind 16, it copies the final y from the motion, removes it and restarts the idle
 * loop.
 */
import javax.microedition.lcdui.Image;

public final class MenuScene extends Layer implements EventHandler {
    private Animation startButton;
    private Animation optionsButton;
    private Animation helpButton;
    private Animation exitButton;
    private Animation selectorButton;
    private int buttonWidth;
    private int buttonHeight;
    private static int screenType;

    public MenuScene(Image image) {
        // Example: tile size 24 gives 64x73 frames, and unlisted sizes fall back to 48x55. The
        // size is kept in a static for buildMenu.
        switch (screenType = MovieGameScreen.tileSize) {
            case 8:
                buttonWidth = 21;
                buttonHeight = 24;
                break;
            case 12:
                buttonWidth = 32;
                buttonHeight = 37;
                break;
            case 24:
                buttonWidth = 64;
                buttonHeight = 73;
                break;
            case 36:
                buttonWidth = 96;
                buttonHeight = 110;
                break;
            case 48:
                buttonWidth = 128;
                buttonHeight = 146;
                break;
            default:
                buttonWidth = 48;
                buttonHeight = 55;
                break;
        }
        int selectorFrame = 0;
        if (animation == selectorButton) {
            selectorFrame = 1;
        }
        // Frames sit side by side at x = 0, w, 2w and 3w on the top row, with the selector row at
        // y = buttonHeight.
        startButton = new Animation(image, 0, 0, buttonWidth, buttonHeight, 1);
        optionsButton = new Animation(image, buttonWidth, 0, buttonWidth, buttonHeight, 1);
        helpButton = new Animation(image, buttonWidth << 1, 0, buttonWidth, buttonHeight, 1);
        exitButton = new Animation(image, buttonWidth * 3, 0, buttonWidth, buttonHeight, 1);
        selectorButton = new Animation(image, 0, buttonHeight, buttonWidth, buttonHeight, 2);
        selectorButton.setFrameDelay(2);
        if (selectorFrame != 0) {
            setAnimation(selectorButton);
        } else {
            setAnimation(startButton);
        }
        setAnimation(startButton);
        listener = this;
        scheduleEvent(24, (byte) 1);
    }

    /**
     * Returns early while a motion is attached, so repeated calls do not restart the bounce.
     */
    public final void buildMenu() {
        if (control != null) {
            return;
        }
        ValueRange motion;
        (motion = new BounceMotion(this)).setValue(21100210, GameEngine.fixedDiv(GameEngine.toFixed(screenType), GameEngine.toFixed(18)));
        motion.setValue(10220220, GameEngine.toFixed(0 - screenType / 4));
        motion.setValue(21100213, GameEngine.toFixed(pos[1]));
        motion.setValue(21100214, 0);
        motion.setValue(4, 9);
        setMotion(motion);
        setAnimation(selectorButton);
        scheduleEvent(0, (byte) 0);
    }

    public final void onEnd(Layer layer) {}

    public final boolean canMove(Layer layer) {
        return true;
    }

    /**
     * Only event 9 of kind 16 is consumed and answered false; every other event returns true.
     */
    public final boolean handleEvent(Layer layer, int kind, int eventId) {
        switch (eventId) {
            case 9:
                if (kind == 16) {
                    pos[1] = GameEngine.fromFixed(control.getValue(21100213));
                    setMotion(null);
                    setAnimation(startButton);
                    scheduleEvent(12, (byte) 1);
                    return false;
                }
                break;
            default:
                break;
        }
        return true;
    }

    public final void handleUpdate(Layer layer, int eventId) {
        switch (eventId) {
            case 1:
                // Each id 1 tick has a one-in-three chance of a swap; then options is picked 3
                // times in 5 and returns after 2, while help and exit are each picked 1 in 5 and
                // return after 24.
                if (this.animation == startButton && GameEngine.randomInt(3) == 0) {
                    switch (GameEngine.randomInt(5)) {
                        case 0:
                        case 3:
                        case 4:
                            setAnimation(optionsButton);
                            scheduleEvent(2, (byte) 2);
                            return;
                        case 1:
                            setAnimation(helpButton);
                            scheduleEvent(24, (byte) 2);
                            return;
                        case 2:
                            setAnimation(exitButton);
                            scheduleEvent(24, (byte) 2);
                            break;
                        default:
                            break;
                    }
                    return;
                }
                // No swap: tick again with id 1.
                scheduleEvent(12, (byte) 1);
                break;
            case 2:
                setAnimation(startButton);
                scheduleEvent(24, (byte) 1);
                return;
            default:
                break;
        }
    }
}
