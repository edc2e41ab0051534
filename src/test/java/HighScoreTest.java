/*
 * Checks the per-game high-score tables kept by the SaveManager held in the canvas's screenFactory
 * field. rows reads each child of a table page as text: the title, then five ranked lines. table
 * builds the page for a game index, 0 for Hangman, 1 for the second game and 2 for Anagrams. The
 * tests enter a name after a Hangman game over, check which scores recordScore accepts without
 * changing a table, and check that entries keep their rank and stay with their game across a
 * restart.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HighScoreTest {

    // The rows of a table page as the player reads them: the title, then rank, name and score.
    private static String[] rows(Container page) throws Exception {
        // Sized for the title plus five entries, so a page with more children would overflow the
        // array.
        String[] rows = new String[6];
        int i = 0;
        for (Layer row = page.firstChild(); row != null; row = row.next) {
            rows[i++] = (String) Harness.get(row.animation.getFrame(0), "text");
        }
        return rows;
    }

    private static String[] table(int game) throws Exception {
        return rows(((SaveManager) Harness.get(Harness.game, "screenFactory")).createScreen(game));
    }

    @Test
    public void gameOverWithAScoreTakesANameAndShowsItInTheTable() throws Exception {
        HangmanCanvas game = Harness.start();
        Harness.toMainMenu();
        Harness.choose(0);
        assertEquals(107, Harness.state());
        // FIRE guesses the letter under the cursor, which then moves on, and ends each message
        int score = 0;
        // FIRE is pressed up to 2000 times while the state stays 107. The score is read before
        // each press, so it holds the last value seen before the game ends.
        for (int i = 0; i < 2000 && Harness.state() == 107; i++) {
            score = ((SaveState) Harness.get(game.currentPage, "gameState")).maxValue;
            Harness.key(Harness.FIRE);
        }
        assertEquals(114, Harness.state());
        assertTrue(score > 0);
        Harness.paint();
        // The name starts as "AAA": UP turns the first letter to B, RIGHT moves to the second,
        // DOWN wraps A back to Z, and FIRE confirms "BZA".
        Harness.key(Harness.UP);
        Harness.key(Harness.RIGHT);
        Harness.key(Harness.DOWN);
        Harness.key(Harness.FIRE);
        assertEquals(113, Harness.state());
        String title = game.getStringOr("G_HIGHSCORES", "highscores");
        String[] expected = {title, "1. BZA  " + score, "2. ---  0", "3. ---  0", "4. ---  0", "5. ---  0"};
        assertArrayEquals(expected, rows((Container) Harness.get(game, "confirmPage")));
        // The table must stay up for 200 frames and be gone by 240 frames.
        Harness.frames(200);
        assertEquals(113, Harness.state());
        Harness.frames(40);
        assertEquals(111, Harness.state());

        // restart keeps the record store, so the table and levelProgress must survive.
        game = Harness.restart();
        Harness.toMainMenu();
        assertEquals(score, ((int[]) Harness.get(game, "levelProgress"))[0]);
        Harness.choose(9);
        assertEquals(113, Harness.state());
        assertArrayEquals(expected, rows((Container) Harness.get(game, "confirmPage")));
        Harness.paint();
        Harness.key(Harness.LEFT);
        assertEquals(111, Harness.state());
    }

    @Test
    public void quittingWithoutAScoreGoesBackToTheMenu() throws Exception {
        HangmanCanvas game = Harness.start();
        Harness.toMainMenu();
        Harness.choose(0);
        // Leaving through these keys with no score must return to state 111, clear pausedScreen,
        // and leave the Hangman table empty.
        Harness.key('0');
        Harness.choose(5);
        Harness.key('#');
        assertEquals(111, Harness.state());
        assertEquals(null, Harness.get(game, "pausedScreen"));
        assertEquals("1. ---  0", table(0)[1]);
    }

    @Test
    public void askingLeavesTheTableAndAnswersForEmptyAndFullTables() throws Exception {
        Harness.start();
        SaveManager scores = (SaveManager) Harness.get(Harness.game, "screenFactory");
        String[] empty = table(0);
        boolean[] flags = {false, true};
        for (int i = 0; i < 2; i++) {
            // With either flag, 0 is refused and 1 accepted on an empty table. Asking must not add
            // an entry.
            assertFalse(scores.recordScore(0, 0, flags[i]));
            assertTrue(scores.recordScore(0, 1, flags[i]));
        }
        assertArrayEquals(empty, table(0));

        // Five scores from 50 down to 10 are entered, each confirmed under the default name AAA.
        for (int s = 50; s > 0; s -= 10) {
            scores.recordScore(0, s);
            scores.handleKey(Harness.FIRE);
        }
        String[] full = table(0);
        assertEquals("5. AAA  10", full[5]);
        // On a full table, false requires beating the lowest entry (10 no, 11 yes), while true
        // requires beating the top one (50 no, 51 yes).
        assertFalse(scores.recordScore(0, 10, false));
        assertTrue(scores.recordScore(0, 11, false));
        assertFalse(scores.recordScore(0, 50, true));
        assertTrue(scores.recordScore(0, 51, true));
        assertArrayEquals(full, table(0));
    }

    @Test
    public void entriesGoInAtTheirRankDropTheLowestAndStayWithTheirGame() throws Exception {
        Harness.start();
        SaveManager scores = (SaveManager) Harness.get(Harness.game, "screenFactory");
        // names A.., B.., C.. for 50, 40, 30, 20, 10 in Anagrams' table
        for (int s = 50; s > 0; s -= 10) {
            scores.recordScore(2, s);
            // For score s, UP is pressed (50 - s) / 10 times, giving names AAA for 50, BAA for 40,
            // CAA for 30, DAA for 20 and EAA for 10.
            for (int k = s; k < 50; k += 10) {
                scores.handleKey(Harness.UP);
            }
            scores.handleKey(Harness.FIRE);
        }
        // 35 under ZAA goes in third and pushes EAA off the table, leaving DAA with 20 in fifth.
        scores.recordScore(2, 35);
        scores.handleKey(Harness.DOWN);
        scores.handleKey(Harness.FIRE);
        assertEquals("5. DAA  20", table(2)[5]);
        // The 30 entered as AAB goes below the existing 30 and pushes DAA off. The 7 goes only
        // into game 1's table.
        scores.recordScore(2, 30);
        scores.handleKey(Harness.LEFT);
        scores.handleKey(Harness.UP);
        scores.handleKey(Harness.FIRE);
        scores.recordScore(1, 7);
        scores.handleKey(Harness.FIRE);
        String[] anagrams = {"1. AAA  50", "2. BAA  40", "3. ZAA  35", "4. CAA  30", "5. AAB  30"};
        String[] wordsearch = {"1. AAA  7", "2. ---  0", "3. ---  0", "4. ---  0", "5. ---  0"};
        String[] hangman = {"1. ---  0", "2. ---  0", "3. ---  0", "4. ---  0", "5. ---  0"};

        Harness.restart();
        String[][] expected = {hangman, wordsearch, anagrams};
        // Line i + 1 of each page is checked, skipping the title. The Hangman table must still be
        // empty.
        for (int g = 0; g < 3; g++) {
            String[] table = table(g);
            for (int i = 0; i < 5; i++) {
                assertEquals(expected[g][i], table[i + 1]);
            }
        }
    }
}
