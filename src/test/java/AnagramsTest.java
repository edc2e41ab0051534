/*
 * Drives the Anagrams game through the Harness. Each test starts the MIDlet afresh, reaches the
 * game from the main menu, and then presses keys and runs frames one at a time. It reads private
 * fields by reflection to check rows, score, level and the saved state. The helpers build on one
 * another: start opens the game, swap presses one key and waits out the swap it starts, and solve
 * repeats such swaps until a row is solved. endMessages runs frames while the state code stays 107
 * and records each message tag that appears. shownFor is static state that endMessages resets
 * whenever a new tag appears, so after a call it holds how many frames the last tag stayed up.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import org.junit.Test;

public class AnagramsTest {

    /** Opens Anagrams (RIGHT from Hangman) and chooses the item: new game 0, continue 1. */
    private static AnagramGame start(int item) throws Exception {
        // The 40-frame waits come between steps so that choose reads the options menu, and the
        // cast reads currentPage, only after the previous step has had frames to run.
        Harness.toMainMenu();
        Harness.key(Harness.RIGHT);
        Harness.frames(40);
        Harness.choose(item);
        Harness.frames(40);
        return (AnagramGame) Harness.game.currentPage;
    }

    private static Object get(Object owner, String name) throws Exception {
        return Harness.get(owner, name);
    }

    private static int num(Object owner, String name) throws Exception {
        return ((Number) Harness.get(owner, name)).intValue();
    }

    /**
     * Only endMessages resets this, and only when a new tag appears, so its value tells something
     * only after an endMessages call that saw at least one tag.
     */
    private static int shownFor; // frames the last message of endMessages stayed up

    /** Runs frames until the game is left; returns the tags of the messages shown. */
    private static String endMessages(AnagramGame game) throws Exception {
        String shown = "";
        // The 1200-frame cap ends the loop even if the state never leaves 107. A tag is appended
        // only when shown does not already end with it, so a message that stays up for many frames
        // counts once, and tags 7 then 8 give " 7 8".
        for (int f = 0; f < 1200 && Harness.state() == 107; f++) {
            Harness.frames(1);
            shownFor++;
            Layer item = (Layer) get(game, "pendingItem");
            if (item != null && !shown.endsWith(" " + item.meta[2])) {
                shown += " " + item.meta[2];
                shownFor = 0;
            }
        }
        return shown;
    }

    /** Presses the key and lets the swap it starts end. */
    private static void swap(LetterScramble row, int key) throws Exception {
        Harness.key(key);
        // Steps frames while the row reports state 4, for at most 60, so the next key press starts
        // from a row that has left that state.
        for (int f = 0; f < 60 && row.getState() == 4; f++) {
            Harness.frames(1);
        }
    }

    /** Carries the letter that belongs at the first wrong place there, until the row is solved. */
    private static void solve(LetterScramble row) throws Exception {
        // Each pass finds the first index i where letters and word differ, then the first j after
        // it that holds the letter word needs at i. It moves the cursor to j, carries that letter
        // left one place per swap until it reaches i, then drops it. For word "beast" and letters
        // "ebast", i is 0, j is 1, and one LEFT swap solves the row. At most 20 passes are made.
        String word = (String) get(row, "word");
        for (int n = 0; n < 20 && !row.isSolved(); n++) {
            char[] letters = (char[]) get(row, "letters");
            int i = 0;
            while (letters[i] == word.charAt(i)) {
                i++;
            }
            int j = i + 1;
            while (letters[j] != word.charAt(i)) {
                j++;
            }
            while (num(row, "cursor") != j) {
                Harness.key(Harness.RIGHT);
            }
            Harness.key(Harness.FIRE);
            for (; j > i && !row.isSolved(); j--) {
                swap(row, Harness.LEFT);
            }
            // The closing FIRE is pressed only while the row is still unsolved, so no key reaches
            // a row that the last swap has solved.
            if (!row.isSolved()) {
                Harness.key(Harness.FIRE);
            }
        }
    }

    @Test
    public void solveTheActiveRowBySwappingItsLetters() throws Exception {
        Harness.start();
        AnagramGame game = start(0);
        // Index 0 holds the active row and index 1 the row above it. The later checks rely on the
        // rows shifting down by one index once the active row is removed.
        Vector rows = (Vector) get(game, "rows");
        LetterScramble row = (LetterScramble) rows.elementAt(0);
        LetterScramble above = (LetterScramble) rows.elementAt(1);
        assertSame(row, get(game, "activeRow"));
        // The active row's y is saved before solving so the test can check that the row above
        // takes over exactly that position.
        int y = row.pos[1];
        Harness.paint();
        solve(row);
        // The expected score is ten points a letter plus 50: a five-letter row gives 100.
        assertEquals(row.getLength() * 10 + 50, HangmanTest.hud(game, "G_SCORE"));
        // The 80 frames give the solved row time to be removed. After that, it and every one of
        // its tiles must be detached from the layer tree.
        Harness.frames(80);
        assertFalse(rows.contains(row));
        assertSame(above, rows.elementAt(0));
        assertEquals(y, above.pos[1]);
        Layer[] tiles = (Layer[]) get(row, "tiles");
        for (int i = 0; i < tiles.length; i++) {
            assertNull(tiles[i].parentLayer);
        }
        assertNull(row.parentLayer);
        Harness.paint();
    }

    @Test
    public void dupesAreKnownAndScramblesAvoidThem() throws Exception {
        Harness.start();
        AnagramGame game = start(0);
        assertTrue(game.containsDupe("agree"));
        assertTrue(game.containsDupe("later"));
        assertTrue(game.containsDupe("warned"));
        assertFalse(game.containsDupe("betas"));
        // The trailing space makes this a different string from "bread", and containsDupe must not
        // report it.
        assertFalse(game.containsDupe("bread "));
        // rows of higher levels swap more letters
        for (game.level = 0; game.level < 12; game.level += 3) {
            for (int n = 0; n < 100; n++) {
                String letters = new String((char[]) get(new LetterScramble(game, "beast"), "letters"));
                assertFalse(letters, letters.equals("beast") || letters.equals("beats"));
            }
        }
    }

    @Test
    public void aContinuedRowSwappedIntoADupeIsSolvedAndRaisesTheLevel() throws Exception {
        Harness.start();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // score, hints, level, fall interval, word lengths below, level threshold, its step; one row: level, length
        int[] state = {450, 3, 0, 288, 7, 500, 500, 1, 1, 5};
        for (int i = 0; i < state.length; i++) {
            out.writeInt(state[i]);
        }
        // The word is written as UTF and the scrambled letters as five raw chars, following the
        // one row described by the last two ints of state.
        out.writeUTF("beast");
        out.writeChars("ebats");
        MovieGameScreen.saveRecord("Anagrams", bytes.toByteArray());
        AnagramGame game = start(1);
        assertEquals(450, game.getScore());
        LetterScramble row = (LetterScramble) get(game, "activeRow");
        assertEquals("[e][b][a][t][s] (beast)", row.toString());
        // From "ebats", FIRE and one RIGHT swap are expected to give "beats". That is not the
        // stored word "beast", yet the row counts as solved.
        Harness.key(Harness.FIRE);
        swap(row, Harness.RIGHT);
        assertTrue(row.isSolved());
        // A five-letter solve adds 100, taking 450 to 550. That passes the threshold of 500, so
        // the level becomes 1, the fall interval drops from 288 to 276, the threshold rises by the
        // old step to 1000, and the step grows to 750.
        assertEquals(550, game.getScore());
        assertEquals(1, game.level);
        assertEquals(276, num(game, "fallInterval"));
        assertEquals(1000, num(game, "levelThreshold"));
        assertEquals(750, num(game, "levelStep"));
    }

    @Test
    public void aHintSlidesTheMisplacedLettersHome() throws Exception {
        Harness.start();
        AnagramGame game = start(0);
        LetterScramble row = (LetterScramble) get(game, "activeRow");
        String word = (String) get(row, "word");
        // One '*' press uses a hint, lowering hintCount from its starting value to 2. Within 20
        // frames the row must be solved and scored like a normal solve.
        Harness.key('*');
        assertEquals(2, num(game, "hintCount"));
        Harness.frames(20);
        assertTrue(row.isSolved());
        assertEquals(word.length() * 10 + 50, game.getScore());
        Layer[] tiles = (Layer[]) get(row, "tiles");
        // A tile's x divided by tileWidth is its index in the row, so each tile's tag must be the
        // word's letter at that index.
        for (int i = 0; i < tiles.length; i++) {
            assertEquals(word.charAt(tiles[i].pos[0] / AnagramGame.tileWidth), ((Character) tiles[i].tag).charValue());
        }
    }

    @Test
    public void aFullBoardWithNoRowSolvedEndsTheGame() throws Exception {
        Harness.start();
        AnagramGame game = start(0);
        Vector rows = (Vector) get(game, "rows");
        // Waits up to 300 frames for the board to hold 6 rows. After that, four '#' presses bring
        // it to 10.
        for (int f = 0; f < 300 && rows.size() < 6; f++) {
            Harness.frames(1);
        }
        for (int i = 0; i < 4; i++) {
            Harness.key('#');
        }
        // The rows are copied before endMessages because the game changes the live vector while it
        // ends. The copy keeps the board as it stood.
        Vector board = new Vector(rows);
        assertEquals(10, board.size());
        String shown = endMessages(game);
        assertTrue(((Boolean) get(game, "gameOver")).booleanValue());
        for (int i = 0; i < board.size(); i++) {
            assertTrue(((LetterScramble) board.elementAt(i)).isSolved());
        }
        // Only message tag 7 may appear before the state becomes 111.
        assertEquals(" 7", shown);
        assertEquals(111, Harness.state());
        // the ended game is not kept: "continue game" deals a new board
        Harness.choose(1);
        assertEquals(5, ((Vector) get(Harness.game.currentPage, "rows")).size());
    }

    @Test
    public void aGameOverWithAScoreShowsTheNewHighScoreBeforeAskingTheName() throws Exception {
        Harness.start();
        AnagramGame game = start(0);
        // The hint solves the first row so the game has a score. The '#' presses then run the
        // board full until gameOver is set.
        Harness.key('*');
        Harness.frames(100);
        for (int i = 0; i < 20 && !((Boolean) get(game, "gameOver")).booleanValue(); i++) {
            Harness.key('#');
        }
        assertEquals(" 7 8", endMessages(game));
        // Messages 7 and 8 must both appear, the last staying up for more than 96 frames before
        // the state changes to 114.
        assertTrue(shownFor > 96);
        assertEquals(114, Harness.state());
    }
}
