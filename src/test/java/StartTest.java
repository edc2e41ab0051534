/*
 * Follows start-up from the language menu (state 116) through the following states to the main
 * menu and its sliding buttons, and checks that strings follow the chosen language, with a G_ key
 * falling back to its M_ twin.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;

import org.junit.Test;

public class StartTest {

    @Test
    public void startChooseLanguageThroughSplashesToMainMenuAndSlide() throws Exception {
        HangmanCanvas game = Harness.start();
        assertEquals(116, Harness.state());
        Harness.paint();
        byte frame = game.frameId;
        // Runs one frame task, then polls for up to a second in 10 ms steps until the frame id
        // changes.
        new FrameTask(game).run();
        for (int i = 0; i < 100 && game.frameId == frame; i++) {
            Thread.sleep(10);
        }
        assertTrue(game.frameId != frame);
        // DOWN then FIRE picks the second language, French, and writes the save_game record.
        Harness.key(Harness.DOWN);
        Harness.key(Harness.FIRE);
        assertEquals("_FR", game.languageCode);
        assertEquals("vies", game.getString("G_LIVES"));
        assertEquals(101, Harness.state());
        DataInputStream saved = MovieGameScreen.readRecord("save_game");
        // Skips 3 * 4 + 1 + 4 = 17 bytes to reach the short checked next.
        saved.skip(3 * 4 + 1 + 4);
        assertEquals(12042, saved.readShort());

        // After 62 frames the game is in state 102; FIRE moves on to the main menu with button 0
        // selected.
        Harness.frames(62);
        assertEquals(102, Harness.state());
        Harness.key(Harness.FIRE);
        assertEquals(103, Harness.state());
        assertEquals(0, game.selectedButton);
        Harness.paint();

        // LEFT slides to button 1, Wordsearch, in 40 frames.
        Harness.key(Harness.LEFT);
        Harness.frames(40);
        assertEquals(1, game.selectedButton);
        assertEquals("Wordsearch", game.getGameId());
        Harness.paint();
    }

    @Test
    public void languageMenuWrapsAndStringsFollowTheLanguage() throws Exception {
        HangmanCanvas game = Harness.start();
        // UP from the first language wraps to Spanish.
        Harness.key(Harness.UP);
        Harness.key(Harness.FIRE);
        assertEquals("_ES", game.languageCode);
        // The language names keep their own spelling in every language.
        assertEquals("English", game.getString("M_ENGLISH_ML"));
        // a G_ key missing in the language falls back to its M_ twin; other keys are missing
        assertEquals("tiempo", game.getString("G_WORDSEARCH_TIME"));
        assertNull(game.getString("M_NO_SUCH_KEY"));
        assertEquals("none", game.getStringOr("G_NO_SUCH_KEY", "none"));
    }

    @Test
    public void mainMenuWrapsBothWays() throws Exception {
        HangmanCanvas game = Harness.start();
        Harness.toMainMenu();
        // LEFT cycles through 1, 2 and back to 0; RIGHT from 0 wraps to 2.
        int[] left = {1, 2, 0};
        for (int i = 0; i < 3; i++) {
            Harness.key(Harness.LEFT);
            Harness.frames(40);
            assertEquals(left[i], game.selectedButton);
        }
        Harness.key(Harness.RIGHT);
        Harness.frames(40);
        assertEquals(2, game.selectedButton);
    }
}
