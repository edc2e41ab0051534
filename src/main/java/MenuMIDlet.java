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
        int[] colors = {255, 237, 0};
        if (game == null) {
            GameEngine.setMidlet(this);
            try {
                game = (GameEngine) Class.forName("HangmanCanvas").newInstance();
            } catch (Exception e) {
                Object unused = null;
                e.printStackTrace();
            }
            Display.getDisplay(this).setCurrent(game);
            game.start();
        } else {
            StringBuffer buffer = new StringBuffer();
            GameEngine game = this.game;
            game.text = buffer.append(game.text).append("startApp() ").toString();
            long currentTimeMillis = System.currentTimeMillis();
            if (!this.game.suspended && currentTimeMillis - GameEngine.lastTickTime > 5000) {
                GameEngine.lastTickTime = currentTimeMillis;
                this.game.onSuspend();
            } else {
                this.game.clearKeyStates();
                this.game.suspended = false;
                this.game.onResume();
            }
        }
    }

    public void pauseApp() {
        MenuMIDlet midlet = this;
        StringBuffer buffer = new StringBuffer();
        GameEngine game = midlet.game;
        game.text = buffer.append(game.text).append("pauseApp() ").toString();
        if (midlet.game != null && !midlet.game.suspended) {
            midlet.game.clearKeyStates();
            midlet.game.suspended = true;
            midlet.game.onSuspend();
        }
    }

    public void destroyApp(boolean forced) {
        MenuMIDlet midlet = this;
        midlet.game.stop();
    }
}
