/*
 * Checks pausing and saving across all three games by driving the game through Harness. Pausing by
 * key 0 or pauseApp freezes the clock and music until continue, and quitting asks first. Starting
 * over a save asks whether to keep it, a one-byte save makes continue start a new game, and a game
 * left midway comes back identical. The helpers slide the main menu to a game, start or continue
 * it, quit through the pause menu, and take snapshots (grid and word list, drawn pixels,
 * serialized save state) so that before and after can be compared as plain values.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Arrays;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class PauseTest {

    /** Starts the MIDlet and slides the main menu to the game (0 Hangman, 1 Word Search, 2 Anagrams). */
    static void menu(int game) throws Exception {
        Harness.start();
        Harness.toMainMenu();
        // Each LEFT moves one button and needs 40 frames for the slide; the loop stops once the
        // wanted button is selected.
        while (Harness.game.selectedButton != game) {
            Harness.key(Harness.LEFT);
            Harness.frames(40);
        }
    }

    static ArcadeGame play(int item) throws Exception {
        // Item 0 starts a new game and item 1 continues a saved one; two frames let the game page
        // appear before it is read back.
        Harness.choose(item);
        Harness.frames(2);
        return (ArcadeGame) Harness.game.currentPage;
    }

    /** Pauses the game and quits it with "exit game" and "yes". */
    static void quit() throws Exception {
        // Key 0 pauses, item 5 is exit game, and # answers yes.
        Harness.key('0');
        Harness.choose(5);
        Harness.key('#');
        Harness.frames(2);
    }

    static boolean listed(int id) throws Exception {
        int[] ids = (int[]) Harness.get(Harness.get(Harness.game, "currentMenu"), "ids");
        // Matches on word boundaries in the printed array, so id 1 is found in "[0, 1, 8]" but not
        // in "[0, 10]".
        return Arrays.toString(ids).matches(".*\\b" + id + "\\b.*");
    }

    static boolean music() throws Exception {
        // Music counts as playing while the sound manager's looping flag is set.
        return ((Boolean) Harness.get(GameEngine.manager, "looping")).booleanValue();
    }

    static String board(WordSearchScreen w) throws Exception {
        // Grid plus word list as one string, so a restored puzzle can be compared with
        // assertEquals.
        return Arrays.deepToString((Object[]) Harness.get(w, "grid")) + Arrays.toString((Object[]) Harness.get(w, "words"));
    }

    /** The Hangman board as drawn: background, gallows and the word's letters. */
    static int[] pixels(HangmanScene s) throws Exception {
        Image image = (Image) Harness.get(s, "backBuffer");
        // The back buffer is read whole, row after row, with a scanlength equal to its width.
        int[] rgb = new int[image.getWidth() * image.getHeight()];
        image.getRGB(rgb, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        return rgb;
    }

    /** Looks up a listed word in the grid and selects it with the keys. */
    static void findWord(WordSearchScreen w) throws Exception {
        char[][] grid = (char[][]) Harness.get(w, "grid");
        String[] words = (String[]) Harness.get(w, "words");
        int[] cursor = (int[]) Harness.get(w, "cursorCell");
        // Tries every word, start cell and direction, 800 tries per word: i % 8 picks the
        // direction bit d, i / 8 % 10 the column, i / 80 % 10 the row and i / 800 the word; found
        // words are null and skipped below.
        for (int i = 0; i < words.length * 800; i++) {
            int d = 1 << i % 8, x = i / 8 % 10, y = i / 80 % 10;
            String word = words[i / 800], line = "";
            // x steps +1 for bits 1, 2 and 128 (mask 131) and -1 for 8, 16 and 32 (mask 56); y
            // steps +1 for 32, 64 and 128 (mask 224) and -1 for 2, 4 and 8 (mask 14). So d = 2
            // moves right and up a row, and d = 64 moves straight down; the line is read to the
            // grid edge and only has to start with the word.
            for (; x >= 0 && y >= 0 && x < 10 && y < 10; x += (d & 131) > 0 ? 1 : (d & 56) > 0 ? -1 : 0) {
                line += grid[x][y];
                y += (d & 224) > 0 ? 1 : (d & 14) > 0 ? -1 : 0;
            }
            if (word != null && line.startsWith(word)) {
                // The cursor is steered to the start cell with RIGHT and DOWN presses only.
                while (cursor[0] != i / 8 % 10) {
                    Harness.key(Harness.RIGHT);
                }
                while (cursor[1] != i / 80 % 10) {
                    Harness.key(Harness.DOWN);
                }
                // FIRE starts the selection; LEFT turns it until its direction field equals d.
                Harness.key(Harness.FIRE);
                while (((Integer) Harness.get(w, "direction")).intValue() != d) {
                    Harness.key(Harness.LEFT);
                }
                // The selection starts three letters long and each UP adds one, so a six-letter
                // word needs three presses; the last FIRE submits it.
                for (int k = 3; k < word.length(); k++) {
                    Harness.key(Harness.UP);
                }
                Harness.key(Harness.FIRE);
                return;
            }
        }
    }

    @Test
    public void keyZeroOrPauseAppPausesWordSearchAndContinueResumesIt() throws Exception {
        // Opens a new Word Search game; after 45 frames FIRE closes the opening word list, and
        // RIGHT moves the cursor so its position is part of the snapshot.
        menu(1);
        WordSearchScreen w = (WordSearchScreen) play(0);
        Harness.frames(45);
        Harness.key(Harness.FIRE);
        Harness.key(Harness.RIGHT);
        Harness.frames(30);
        int time = HangmanTest.hud(w, "M_WORDSEARCH_TIME");
        String board = board(w) + Arrays.toString((int[]) Harness.get(w, "cursorCell"));
        assertTrue(music());

        // Key 0 pauses into the menu, state 111, which now lists continue (id 1) and stops the
        // looping music.
        Harness.key('0');
        assertEquals(111, Harness.state());
        assertTrue(listed(1));
        assertFalse(music());
        // 200 frames in the pause leave the game clock unchanged.
        Harness.frames(200);
        assertEquals(time, HangmanTest.hud(w, "M_WORDSEARCH_TIME"));
        Harness.paint();

        // Continue brings back the very same page object in play state 1, with board, cursor and
        // clock as they were and the music on again.
        Harness.choose(1);
        assertEquals(107, Harness.state());
        assertSame(w, Harness.game.currentPage);
        assertEquals(1, w.state);
        assertEquals(board, board(w) + Arrays.toString((int[]) Harness.get(w, "cursorCell")));
        assertEquals(time, HangmanTest.hud(w, "M_WORDSEARCH_TIME"));
        assertTrue(music());
        Harness.frames(100);
        time = HangmanTest.hud(w, "M_WORDSEARCH_TIME");
        // pauseApp pauses the game as key 0 does: after startApp and 100 frames, continuing shows
        // the clock from just before the pause.
        Harness.midlet.pauseApp();
        assertEquals(111, Harness.state());
        Harness.midlet.startApp();
        Harness.frames(100);
        Harness.choose(1);
        assertEquals(time, HangmanTest.hud(w, "M_WORDSEARCH_TIME"));
    }

    @Test
    public void quitFromPauseMenuAsksThenNoReturnsAndYesEndsTheGame() throws Exception {
        // Opens Hangman; one correct guess gives a score that must survive the declined quits.
        menu(0);
        HangmanScene s = (HangmanScene) play(0);
        HangmanTest.guess(s, HangmanTest.state(s).text.charAt(0));
        int score = s.getScore();
        // Round 0 uses item 5 with SOFT_LEFT as no and # as yes and ends in state 111; round 1
        // uses item 4 with the star as no and SOFT_RIGHT as yes and ends in state 110.
        int[] items = { 5, 4 }, no = { Harness.SOFT_LEFT, '*' }, yes = { '#', Harness.SOFT_RIGHT }, after = { 111, 110 };
        for (int i = 0; i < 2; i++) {
            Harness.key('0');
            // Choosing the item puts the game into STATE_QUIT with the question shown on the game
            // page.
            Harness.choose(items[i]);
            assertEquals(ArcadeGame.STATE_QUIT, s.state);
            // Key 0 and a pauseApp and startApp pair while the question is up leave it on the game
            // page, state 107.
            Harness.key('0');
            Harness.midlet.pauseApp();
            Harness.midlet.startApp();
            assertEquals(107, Harness.state());
            Harness.paint();
            // No goes back to the pause menu, and continuing resumes play state 1 with the score
            // unchanged.
            Harness.key(no[i]);
            assertEquals(111, Harness.state());
            Harness.choose(1);
            assertEquals(1, s.state);
            assertEquals(score, s.getScore());
            Harness.key('0');
            Harness.choose(items[i]);
            // Yes ends the game and leaves no paused screen behind; the next round continues from
            // the save with item 1.
            Harness.key(yes[i]);
            Harness.frames(2);
            assertEquals(after[i], Harness.state());
            assertEquals(null, Harness.get(Harness.game, "pausedScreen"));
            s = (HangmanScene) play(1);
        }
    }

    @Test
    public void newGameOverASaveAsksUseSavedOrStartNew() throws Exception {
        // The star and SOFT_LEFT keep the saved game; SOFT_RIGHT and # start a new one, as the
        // checks below show.
        int[] answers = { '*', Harness.SOFT_LEFT, Harness.SOFT_RIGHT, '#' };
        menu(0);
        HangmanScene s = (HangmanScene) play(0);
        for (int i = 0; i < 4; i++) {
            // FIRE and 40 frames move play on so there is a game to save before quitting.
            Harness.key(Harness.FIRE);
            Harness.frames(40);
            String word = HangmanTest.state(s).text;
            int score = s.getScore();
            quit();
            // A new game over a save waits in STATE_NEWGAME for an answer, and key 0 does not
            // leave the question.
            s = (HangmanScene) play(0);
            assertEquals(ArcadeGame.STATE_NEWGAME, s.state);
            Harness.key('0');
            assertEquals(107, Harness.state());
            Harness.paint();
            Harness.key(answers[i]);
            assertEquals(1, s.state);
            // Keeping the save brings back the same word and score; starting new resets the score
            // to 0 and leaves a save with one byte available.
            assertEquals(i < 2, word.equals(HangmanTest.state(s).text));
            assertEquals(i < 2 ? score : 0, HangmanTest.hud(s, "G_SCORE"));
            assertEquals(i >= 2, Harness.game.readSave().available() == 1);
        }
    }

    @Test
    public void continueWithoutASaveStartsANewGame() throws Exception {
        // The states each game is in after continuing a one-byte save: 1 for Hangman, 5 for Word
        // Search and 3 for Anagrams.
        int[] playing = { 1, 5, 3 };
        for (int g = 0; g < 3; g++) {
            menu(g);
            // FIRE opens the game's menu, which at first has no continue entry.
            Harness.key(Harness.FIRE);
            Harness.frames(30);
            assertFalse(listed(1));
            // A one-byte record under the game's id is enough to list continue, once item 4 goes
            // back and the menu is reopened.
            MovieGameScreen.saveRecord(Harness.game.getGameId(), new byte[1]);
            Harness.choose(4);
            Harness.key(Harness.FIRE);
            Harness.frames(30);
            assertTrue(listed(1));
            // Continuing that record starts a new game at score 0.
            ArcadeGame a = play(1);
            assertEquals(playing[g], a.state);
            assertEquals(0, HangmanTest.hud(a, "G_SCORE"));
        }
    }

    /**
     * Serializes a save state so that two of them can be compared byte for byte.
     */
    static byte[] bytes(SaveState st) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        st.writeTo(new DataOutputStream(bytes));
        return bytes.toByteArray();
    }

    @Test
    public void eachGameLeftMidwayIsRestoredByContinue() throws Exception {
        menu(0);
        HangmanScene s = (HangmanScene) play(0);
        String word = HangmanTest.state(s).text;
        // One right letter, then three wrong ones; each wrong letter is appended to word, so the
        // next missing call is given it as well.
        HangmanTest.guess(s, word.charAt(0));
        for (int i = 0; i < 3; i++) {
            char wrong = HangmanTest.missing(word);
            HangmanTest.guess(s, wrong);
            word += wrong;
        }
        // Takes snapshots of the serialized state, the score and the drawn board before quitting;
        // after continue all three must match, and the first word letter must be shown.
        byte[] saved = bytes(HangmanTest.state(s));
        int score = s.getScore();
        int[] drawn = pixels(s);
        quit();
        assertTrue(listed(1));
        s = (HangmanScene) play(1);
        assertArrayEquals(saved, bytes(HangmanTest.state(s)));
        assertArrayEquals(drawn, pixels(s));
        assertEquals(score, HangmanTest.hud(s, "G_SCORE"));
        assertTrue(HangmanTest.shown(s, "wordLetterSprites", 0));

        menu(1);
        WordSearchScreen w = (WordSearchScreen) play(0);
        Harness.frames(45);
        Harness.key(Harness.FIRE);
        Harness.frames(30);
        // Finding one word makes the score positive, so the restored score is a meaningful check.
        findWord(w);
        String board = board(w);
        score = w.getScore();
        assertTrue(score > 0);
        quit();
        assertTrue(listed(1));
        w = (WordSearchScreen) play(1);
        assertEquals(board, board(w));
        Harness.paint();
        assertEquals(score, HangmanTest.hud(w, "G_SCORE"));

        menu(2);
        AnagramGame a = (AnagramGame) play(0);
        // 300 frames let Anagrams fill its rows before their printed form is taken as the
        // snapshot.
        Harness.frames(300);
        String rows = Harness.get(a, "rows").toString();
        quit();
        assertTrue(listed(1));
        a = (AnagramGame) play(1);
        assertEquals(rows, Harness.get(a, "rows").toString());
        Harness.paint();
    }
}
