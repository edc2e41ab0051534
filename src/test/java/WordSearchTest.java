/*
 * Plays Word Search through Harness and reads its private fields to find where the words lie. The
 * tests cover finding a word with the cursor, the generated puzzles, a wrong selection and a
 * backwards one, and a completed puzzle leading to the next level until the clock runs out. place
 * locates a word by scanning the grid in the eight directions of DC and DR, and select drives the
 * cursor and selection keys to it, so no test depends on one particular puzzle.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;

public class WordSearchTest {
    // column and row steps of the directions 1 (right), 2, 4 (up), ... 128 (down right)
    private static final int[] DC = {1, 1, 0, -1, -1, -1, 0, 1};
    private static final int[] DR = {0, -1, -1, -1, 0, 1, 1, 1};

    /** Starts Word Search in the language that many DOWN presses below English. */
    private static WordSearchScreen start(int language) throws Exception {
        Harness.start();
        // Each DOWN in the language menu moves one language on; LEFT then slides to button 1, and
        // item 0 starts a new game.
        for (int i = 0; i < language; i++) {
            Harness.key(Harness.DOWN);
        }
        Harness.toMainMenu();
        Harness.key(Harness.LEFT);
        Harness.frames(40);
        Harness.choose(0);
        Harness.frames(40);
        return (WordSearchScreen) Harness.game.currentPage;
    }

    private static Object get(Object owner, String name) throws Exception {
        return Harness.get(owner, name);
    }

    private static int num(Object owner, String name) throws Exception {
        return ((Number) get(owner, name)).intValue();
    }

    private static String next(WordSearchScreen ws) throws Exception {
        String[] words = (String[]) get(ws, "words");
        // Found words are nulled in the list; this returns the first one left, so at least one
        // must remain.
        int i = 0;
        while (words[i] == null) {
            i++;
        }
        return words[i];
    }

    /** {column, row, direction index} where the word reads in the grid, or null. */
    private static int[] place(WordSearchScreen ws, String word) throws Exception {
        char[][] grid = (char[][]) get(ws, "grid");
        // The 800 tries cover 10 columns by 10 rows by 8 directions: c = i % 10, r = i / 10 % 10,
        // d = i / 100. The 0x7fff mask drops the 0x8000 mark that a found letter carries, so a
        // word crossing found ones still matches; the first match in this order is returned.
        for (int i = 0; i < 800; i++) {
            int c = i % 10, r = i / 10 % 10, d = i / 100, k = 0;
            for (int x = c, y = r; k < word.length() && x >= 0 && y >= 0 && x < 10 && y < 10
                    && (grid[x][y] & 0x7fff) == word.charAt(k); x += DC[d], y += DR[d]) {
                k++;
            }
            if (k == word.length()) {
                return new int[] {c, r, d};
            }
        }
        return null;
    }

    /** Selects from {column, row, direction index} with the keys and checks it; returns the time left then. */
    private static int select(WordSearchScreen ws, int[] at, int length) throws Exception {
        // Moves the cursor with RIGHT and DOWN presses only.
        int[] cursor = (int[]) get(ws, "cursorCell");
        while (cursor[0] != at[0]) {
            Harness.key(Harness.RIGHT);
        }
        while (cursor[1] != at[1]) {
            Harness.key(Harness.DOWN);
        }
        Harness.key(Harness.FIRE);
        // The selection starts pointing up, index 2, and each LEFT adds one to the index, so (d +
        // 6) % 8 presses reach d: 0 for up, 7 for index 1.
        for (int i = (at[2] + 6) % 8; i > 0; i--) {
            Harness.key(Harness.LEFT);
        }
        // The selection starts three letters long and each UP adds one.
        for (int i = 3; i < length; i++) {
            Harness.key(Harness.UP);
        }
        // The clock is read before the submitting FIRE, since a find scores the time left times
        // the word length.
        int time = num(ws, "timeRemaining");
        Harness.key(Harness.FIRE);
        return time;
    }

    /** Finds the first word left in the list; returns what it scores. */
    private static int findOne(WordSearchScreen ws) throws Exception {
        String word = next(ws);
        int points = select(ws, place(ws, word), word.length()) * word.length();
        // Waits, for up to 100 frames, while the game stays in state 6 after the find.
        for (int f = 0; f < 100 && ws.state == 6; f++) {
            Harness.frames(1);
        }
        return points;
    }

    private static int shownFor; // frames the last message of messages stayed up

    /** Runs frames until the word list shows or the game ends; returns the tags of the messages. */
    private static String messages(WordSearchScreen ws, int frames) throws Exception {
        String shown = "";
        Object last = null;
        // Stops early once the game is back in state 5 or leaves state 107; a message counts when
        // pendingItem changes to a layer attached to the tree, and its meta[2] tag is appended.
        for (int f = 0; f < frames && ws.state != 5 && Harness.state() == 107; f++) {
            Harness.frames(1);
            shownFor++;
            Layer item = (Layer) get(ws, "pendingItem");
            if (item != last && item != null && item.parentLayer != null) {
                shown += " " + item.meta[2];
                last = item;
                shownFor = 0;
            }
        }
        return shown;
    }

    @Test
    public void findAWordWithTheCursor() throws Exception {
        WordSearchScreen ws = start(0);
        Container list = (Container) get(ws, "wordListLayer");
        // The game opens in state 5 with the word list below the top of the view; FIRE removes it
        // within 20 frames.
        assertEquals(5, ws.state);
        assertTrue(list.getBounds()[1] > 0);
        Harness.paint();
        Harness.key(Harness.FIRE);
        Harness.frames(20);
        assertNull(list.parentLayer);

        String word = next(ws);
        int remaining = num(ws, "wordsRemaining");
        // The shown score equals time left times length, and the word leaves the list.
        assertEquals(findOne(ws), HangmanTest.hud(ws, "G_SCORE"));
        assertEquals(remaining - 1, num(ws, "wordsRemaining"));
        assertFalse(Arrays.asList((String[]) get(ws, "words")).contains(word));
        Harness.paint();
    }

    @Test
    public void puzzlesHoldTheCountedWordsInStraightLines() throws Exception {
        // The private loaders are called directly, so ten puzzles per language can be made without
        // playing.
        Method load = WordSearchScreen.class.getDeclaredMethod("loadWords");
        Method generate = WordSearchScreen.class.getDeclaredMethod("generatePuzzle");
        load.setAccessible(true);
        generate.setAccessible(true);
        for (int language = 0; language < 5; language++) {
            WordSearchScreen ws = start(language);
            for (int n = 0; n < 10; n++) {
                load.invoke(ws);
                String[] words = (String[]) get(ws, "words");
                int[] lengths = new int[10];
                for (int i = 0; i < 10; i++) {
                    lengths[i] = words[i].length();
                }
                Arrays.sort(lengths);
                // Every list holds ten distinct words with exactly these lengths.
                assertArrayEquals(new int[] {4, 4, 4, 5, 5, 6, 6, 7, 8, 9}, lengths);
                assertEquals(10, new HashSet(Arrays.asList(words)).size());
                generate.invoke(ws);
                // a word that finds no room is taken off the list
                int listed = 0;
                for (int i = 0; i < 10; i++) {
                    if (words[i] != null) {
                        listed++;
                        assertNotNull(words[i], place(ws, words[i]));
                    }
                }
                // wordsRemaining counts only the words still on the list.
                assertEquals(listed, num(ws, "wordsRemaining"));
                char[][] grid = (char[][]) get(ws, "grid");
                // No cell is left blank: all 100 hold a letter.
                for (int i = 0; i < 100; i++) {
                    assertTrue(Character.isLetter(grid[i % 10][i / 10]));
                }
            }
        }
    }

    @Test
    public void wrongSelectionScoresNothingAndBackwardsFinds() throws Exception {
        WordSearchScreen ws = start(0);
        // After the star key and 20 frames, FIRE twice submits a selection that is not a word:
        // state 11, score 0 and a motion on the board, then back to play state 1 after 12 frames.
        Harness.key('*');
        Harness.frames(20);
        Harness.key(Harness.FIRE);
        Harness.key(Harness.FIRE);
        assertEquals(11, ws.state);
        assertEquals(0, ws.getScore());
        assertNotNull(((Layer) get(ws, "boardLayer")).motion);
        Harness.frames(12);
        assertEquals(1, ws.state);

        String word = next(ws);
        int[] at = place(ws, word);
        int n = word.length() - 1;
        // Starting on the last letter, n steps along the word's direction, and pointing the
        // opposite way, (d + 4) % 8, selects the word backwards; it still scores time times
        // length.
        int time = select(ws, new int[] {at[0] + DC[at[2]] * n, at[1] + DR[at[2]] * n, (at[2] + 4) % 8}, n + 1);
        assertEquals(time * word.length(), ws.getScore());
        char[][] grid = (char[][]) get(ws, "grid");
        // Every letter of the found word now carries the 0x8000 mark.
        for (; n >= 0; n--) {
            assertTrue(grid[at[0] + DC[at[2]] * n][at[1] + DR[at[2]] * n] >= 0x8000);
        }
    }

    @Test
    public void aCompletedPuzzleGoesFasterAndRunningOutOfTimeEndsTheGame() throws Exception {
        WordSearchScreen ws = start(0);
        Harness.key(Harness.FIRE);
        Harness.frames(20);
        // A copy of the first list, kept to show that the next puzzle has other words.
        String[] words = ((String[]) get(ws, "words")).clone();
        while (num(ws, "wordsRemaining") > 0) {
            findOne(ws);
        }
        int time = num(ws, "timeRemaining");
        // Finishing the puzzle shows messages tagged 22, 15 and 19, then level 1 with delay 44 and
        // 25 more on the clock, capped at 99: 80 left would give 99, not 105.
        assertEquals(" 22 15 19", messages(ws, 400));
        assertEquals(1, num(ws, "level"));
        assertEquals(44, num(ws, "delay"));
        assertEquals(Math.min(99, time + 25), num(ws, "timeRemaining"));
        assertFalse(Arrays.equals(words, (String[]) get(ws, "words")));

        Harness.frames(40);
        Harness.key(Harness.FIRE);
        // The next puzzle is left unsolved until the clock reaches 0, which shows messages 17, 25
        // and 21, keeps the last up for more than 96 frames, and ends in state 114.
        assertEquals(" 17 25 21", messages(ws, 5000));
        assertTrue(shownFor > 96);
        assertEquals(0, num(ws, "timeRemaining"));
        assertEquals(114, Harness.state());
    }
}
