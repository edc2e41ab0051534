/*
 * Checks how the canvas reacts to orientation changes and to the optional more-games menu item.
 * texts walks the layer tree depth first and collects the label text of every layer whose first
 * animation frame is a TextComponent. shown applies it from the root. optionIds opens the options
 * menu from the main menu and returns its item ids, and guessed counts the unset letter flags of a
 * Hangman game. clearProperties runs after every test and also between the cases of one test, so
 * each Harness.start sees only the properties that test puts.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;

public class DeviceTest {
    private static final String URL = "http://example.com/games";

    @After
    public void clearProperties() {
        Harness.PROPS.remove("GMG-Mode");
        Harness.PROPS.remove("GMG-URL");
    }

    // The texts the screen shows.
    private static List<String> texts(Layer layer, List<String> out) throws Exception {
        // Only frame 0 of a layer's animation is inspected. Children are visited through
        // firstChild and next, so every nested container is covered.
        Object frame = layer.animation == null ? null : layer.animation.getFrame(0);
        if (frame instanceof TextComponent) {
            out.add((String) Harness.get(Harness.get(frame, "textLabel"), "text"));
        }
        for (Layer c = layer instanceof Container ? ((Container) layer).firstChild() : null; c != null; c = c.next) {
            texts(c, out);
        }
        return out;
    }

    private static List<String> shown() throws Exception {
        return texts(Harness.game.getRoot(), new ArrayList<String>());
    }

    private static int[] optionIds() throws Exception {
        Harness.toMainMenu();
        Harness.key(Harness.FIRE);
        Harness.frames(30);
        return (int[]) Harness.get(Harness.get(Harness.game, "currentMenu"), "ids");
    }

    private static String landscapeText() {
        return Harness.game.getStringOr("G_LANDSCAPE", "Landscape mode not supported.");
    }

    /**
     * Counts the false entries of the flag array. The tests expect this count to grow by one with
     * each accepted guess.
     */
    private static int guessed(boolean[] letters) {
        int n = 0;
        for (int i = 0; i < letters.length; i++) {
            n += letters[i] ? 0 : 1;
        }
        return n;
    }

    @Test
    public void landscapeCoversTheRunningGameAndPortraitGivesItBack() throws Exception {
        HangmanCanvas game = Harness.start();
        Harness.toMainMenu();
        Harness.choose(0);
        ArcadeGame scene = (ArcadeGame) game.currentPage;
        boolean[] letters = ((SaveState) Harness.get(scene, "gameState")).letterFlags;
        Harness.key(Harness.FIRE);
        // Turning the screen to 320x240 mid-game must switch to state 115 and show the landscape
        // text.
        game.sizeChanged(320, 240);
        assertEquals(115, Harness.state());
        assertTrue(shown().contains(landscapeText()));
        Harness.paint();
        // A FIRE press while in landscape must not reach the game: after 60 frames the count stays
        // at 1 and the scene's state is not 1.
        Harness.key(Harness.FIRE);
        Harness.frames(60);
        assertEquals(1, guessed(letters));
        assertTrue(scene.state != 1);

        // Turning back to 240x320 restores state 107 and removes the text. After 60 frames the
        // scene is back in state 1, and FIRE guesses again.
        game.sizeChanged(240, 320);
        assertEquals(107, Harness.state());
        assertFalse(shown().contains(landscapeText()));
        Harness.frames(60);
        assertEquals(1, scene.state);
        Harness.key(Harness.FIRE);
        assertEquals(2, guessed(letters));
    }

    @Test
    public void portraitAfterASplashGoesOnToTheMainMenuAndRestoresMenus() throws Exception {
        HangmanCanvas game = Harness.start();
        Harness.key(Harness.FIRE);
        // After one FIRE the state is 101. The landscape state then holds through 100 frames, and
        // the return to portrait goes to state 103.
        assertEquals(101, Harness.state());
        game.sizeChanged(320, 240);
        Harness.frames(100);
        assertEquals(115, Harness.state());
        game.sizeChanged(240, 320);
        assertEquals(103, Harness.state());

        game.sizeChanged(320, 240);
        // A LEFT pressed in landscape must not move the selection: back in portrait,
        // selectedButton is still 0, and only a LEFT pressed now moves it to 1.
        Harness.key(Harness.LEFT);
        Harness.frames(40);
        game.sizeChanged(240, 320);
        assertEquals(103, Harness.state());
        assertEquals(0, game.selectedButton);
        Harness.key(Harness.LEFT);
        Harness.frames(40);
        assertEquals(1, game.selectedButton);

        Harness.choose(0);
        Harness.key('0');
        assertEquals(111, Harness.state());
        // A size change and back while in state 111 must leave that state as it is, and the menu
        // must still answer choose.
        game.sizeChanged(320, 240);
        game.sizeChanged(240, 320);
        assertEquals(111, Harness.state());
        Harness.choose(1);
        assertEquals(107, Harness.state());
    }

    @Test
    public void moreGamesAsksThenRequestsTheUrlAndExits() throws Exception {
        Harness.PROPS.put("GMG-Mode", "on");
        Harness.PROPS.put("GMG-URL", URL);
        HangmanCanvas game = Harness.start();
        // With both properties set, item 10 is listed after the seven usual ids.
        assertArrayEquals(new int[] {0, 2, 8, 9, 7, 4, 5, 10}, optionIds());
        Harness.choose(10);
        assertEquals(117, Harness.state());
        Harness.paint();
        // SOFT_LEFT on the question returns to state 111 without any platform request.
        Harness.key(Harness.SOFT_LEFT);
        assertEquals(111, Harness.state());
        assertEquals(null, Harness.platformUrl);

        Harness.choose(10);
        // The key is delivered and the loop woken by hand instead of through Harness.key. That is
        // because Harness.frames waits for the loop to park again, which a loop that ends never
        // does. The loop thread must then end within five seconds, having requested the URL and
        // marked the MIDlet destroyed.
        game.keyPressed(Harness.SOFT_RIGHT);
        synchronized (game) {
            game.notify();
        }
        Thread loop = (Thread) Harness.field(Harness.class, "loop").get(null);
        loop.join(5000);
        assertFalse(loop.isAlive());
        assertEquals(URL, Harness.platformUrl);
        assertEquals(Boolean.TRUE, Harness.get(Harness.midlet, "destroyed"));
    }

    @Test
    public void moreGamesFailingShowsAnErrorAndReturnsToTheMenu() throws Exception {
        Harness.PROPS.put("GMG-Mode", "on");
        Harness.PROPS.put("GMG-URL", URL);
        HangmanCanvas game = Harness.start();
        // The platform request now throws. '#' must still issue it, then show the connection error
        // text in state 111.
        Harness.platformFails = true;
        Harness.toMainMenu();
        Harness.choose(10);
        Harness.key('#');
        assertEquals(URL, Harness.platformUrl);
        assertEquals(111, Harness.state());
        assertTrue(shown().contains(game.getStringOr("G_CONNECTION_ERROR", "Connection Error")));
        // After 40 frames the error text is gone, and the menu answers keys again: DOWN moves the
        // selection to 2.
        Harness.frames(40);
        assertFalse(shown().contains(game.getStringOr("G_CONNECTION_ERROR", "Connection Error")));
        Harness.key(Harness.DOWN);
        assertEquals(2, ((OptionsMenu) Harness.get(game, "currentMenu")).getSelected());
    }

    @Test
    public void moreGamesIsListedOnlyWithAModeOtherThanOffAndAUrl() throws Exception {
        // Each pair is a mode and a URL, with null meaning unset. Missing either one, or a mode of
        // "OFF", must leave item 10 out.
        String[][] props = {{null, null}, {"on", null}, {null, URL}, {"OFF", URL}};
        for (int i = 0; i < props.length; i++) {
            clearProperties();
            if (props[i][0] != null) {
                Harness.PROPS.put("GMG-Mode", props[i][0]);
            }
            if (props[i][1] != null) {
                Harness.PROPS.put("GMG-URL", props[i][1]);
            }
            Harness.start();
            assertArrayEquals(new int[] {0, 2, 8, 9, 7, 4, 5}, optionIds());
        }
    }
}
