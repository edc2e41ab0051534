import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;

import org.junit.Test;

public class StartTest {

    @Test
    public void startChooseLanguageThroughSplashesToMainMenuAndSlide() throws Exception {
        HangmanCanvas game = Harness.start();
        assertEquals(116, Harness.state());
        Harness.key(Harness.DOWN);
        Harness.key(Harness.FIRE);
        assertEquals("_FR", game.languageCode);
        assertEquals(101, Harness.state());
        DataInputStream saved = MovieGameScreen.readRecord("save_game");
        saved.skip(4 * 3 + 1 + 4);
        assertEquals(12042, saved.readShort());

        Harness.frames(62);
        assertEquals(102, Harness.state());
        Harness.key(Harness.FIRE);
        assertEquals(103, Harness.state());
        assertEquals(0, game.selectedButton);

        Harness.key(Harness.RIGHT);
        Harness.frames(40);
        assertEquals(2, game.selectedButton);
        assertEquals("Anagrams", game.getGameId());
        Harness.paint();
    }
}
