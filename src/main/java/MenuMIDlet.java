/*
 * MIDlet entry point: startApp sets the engine's screen size, soft-key codes and resource prefix,
 * then on the first call creates the game canvas by class name, shows it and starts it. Later
 * startApp calls either resume the game or, when it is not suspended and more than 5000 ms have
 * passed since lastTickTime, call onSuspend and update that time. pauseApp clears key state and
 * marks the game suspended, and both lifecycle calls append their name to game.text.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class MenuMIDlet extends MIDlet {
    private GameEngine game;
    private static boolean started;

    public final void startApp() {
        GameEngine.resourcePrefix = "/";
        GameEngine.busy = false;
        GameEngine.defaultHeight = 320;
        GameEngine.defaultWidth = 240;
        GameEngine.softKeyLeft = -6;
        GameEngine.softKeyRight = -7;
        GameEngine.softKeyMiddle = -8;
        if (game == null) {
            GameEngine.setMidlet(this);
            try {
                // The named class must extend GameEngine and have a public no-argument
                // constructor.
                game = (GameEngine) Class.forName("HangmanCanvas").newInstance();
            } catch (Exception e) {
                e.printStackTrace();
            }
            Display.getDisplay(this).setCurrent(game);
            game.start();
        } else {
            game.text = new StringBuffer().append(game.text).append("startApp() ").toString();
            long currentTimeMillis = System.currentTimeMillis();
            // Example: lastTickTime 1000 and now 7000 exceed 5000, so onSuspend runs.
            if (!game.suspended && currentTimeMillis - GameEngine.lastTickTime > 5000) {
                GameEngine.lastTickTime = currentTimeMillis;
                game.onSuspend();
            } else {
                game.clearKeyStates();
                game.suspended = false;
                game.onResume();
            }
        }
    }

    public void pauseApp() {
        game.text = new StringBuffer().append(game.text).append("pauseApp() ").toString();
        if (game != null && !game.suspended) {
            game.clearKeyStates();
            game.suspended = true;
            game.onSuspend();
        }
    }

    public void destroyApp(boolean forced) {
        game.stop();
    }
}
