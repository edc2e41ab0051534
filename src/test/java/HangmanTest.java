/*
 * Plays Hangman through the Harness and checks its scoring, lives, saved state, word lists and
 * word pointer. The helpers read the scene's private fields by reflection. open starts afresh,
 * optionally stores a record before reaching the menu, and chooses a menu item. guess walks the
 * cursor to a letter's sprite with RIGHT and DOWN, then presses FIRE. hud parses the number shown
 * after a HUD label's first character, and message reads the step tag of the message on screen.
 * words reads a word list as a run of UTF strings, and call invokes a private HangmanScene method
 * that takes no argument or one char.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Method;
import java.util.Hashtable;
import java.util.Vector;

import org.junit.Test;

public class HangmanTest {

    /** Starts the MIDlet with the record (if any) stored and chooses the Hangman menu item. */
    static HangmanScene open(int item, String record, byte[] data) throws Exception {
        Harness.start();
        if (record != null) {
            MovieGameScreen.saveRecord(record, data);
        }
        Harness.toMainMenu();
        Harness.choose(item);
        Harness.frames(2);
        return (HangmanScene) Harness.game.currentPage;
    }

    static SaveState state(HangmanScene s) throws Exception {
        return (SaveState) Harness.get(s, "gameState");
    }

    /** The number the HUD shows after the label with the key. */
    static int hud(ArcadeGame s, String key) throws Exception {
        // The label is looked up by the localized text of the key. substring(1) drops the single
        // character before the number.
        Object label = ((Hashtable) Harness.get(s, "itemsByName")).get(Harness.game.getString(key));
        return Integer.parseInt(((String) Harness.get(Harness.get(label, "label"), "text")).substring(1));
    }

    static boolean shown(HangmanScene s, String sprites, int i) throws Exception {
        return ((Layer[]) Harness.get(s, sprites))[i].hasFlag(4096);
    }

    static int points(char c) throws Exception {
        // Indexed by c - 'a', so c must be a lowercase letter from a to z.
        return ((int[]) Harness.get(Harness.game.currentPage, "letterPoints"))[c - 'a'];
    }

    /** The step the message on screen leads to. */
    static int message(HangmanScene s) throws Exception {
        return ((Layer) Harness.get(s, "pendingItem")).meta[2];
    }

    /** Moves the cursor onto the letter with the keys and guesses it. */
    static void guess(HangmanScene s, char c) throws Exception {
        Layer target = ((Layer[]) Harness.get(s, "alphabetSprites"))[c - 'a'];
        Vector rows = (Vector) Harness.get(s, "letterRows");
        // RIGHT is pressed while the target sits in the cursor's row, and DOWN otherwise, for at
        // most 40 presses until the target is selected. The 40 frames after FIRE let the guess
        // take effect.
        for (int i = 0; i < 40 && Harness.get(s, "selectedLetterSprite") != target; i++) {
            Object row = rows.elementAt(((Integer) Harness.get(s, "cursorRow")).intValue());
            Harness.key(target.parentLayer == row ? Harness.RIGHT : Harness.DOWN);
        }
        Harness.key(Harness.FIRE);
        Harness.frames(40);
    }

    static char missing(String word) {
        char c = 'a';
        while (word.indexOf(c) >= 0) {
            c++;
        }
        return c;
    }

    static String[] words(String lang) throws Exception {
        DataInputStream in = new DataInputStream(HangmanTest.class.getResourceAsStream("/words" + lang + ".txt"));
        Vector list = new Vector();
        // Reads UTF strings back to back until the stream reports nothing left.
        while (in.available() > 0) {
            list.addElement(in.readUTF());
        }
        return (String[]) list.toArray(new String[0]);
    }

    static Object call(Object scene, String name, Object arg) throws Exception {
        // A null arg selects the no-argument method, otherwise the one taking a char. A null scene
        // works only for a static method such as stripAccent.
        Method m = HangmanScene.class.getDeclaredMethod(name, arg == null ? new Class[0] : new Class[] { char.class });
        m.setAccessible(true);
        return m.invoke(scene, arg == null ? new Object[0] : new Object[] { arg });
    }

    static int pointer() throws Exception {
        return MovieGameScreen.readRecord("word_pointer").readInt();
    }

    @Test
    public void newGameGuessRightThenWrong() throws Exception {
        HangmanScene s = open(0, null, null);
        assertEquals(107, Harness.state());
        String word = state(s).text;
        assertEquals(0, hud(s, "G_SCORE"));
        assertEquals(2, hud(s, "G_LIVES"));
        assertEquals("a", ((Layer) Harness.get(s, "selectedLetterSprite")).tag);
        // The key is held for 300 ms across frames before release. The cursor must then have moved
        // two letters, from "a" to "c", rather than the one step a single press gives.
        Harness.game.keyPressed(Harness.RIGHT);
        Harness.frames(1);
        Thread.sleep(300);
        Harness.frames(1);
        Harness.game.keyReleased(Harness.RIGHT);
        Harness.frames(1);
        assertEquals("c", ((Layer) Harness.get(s, "selectedLetterSprite")).tag);
        Harness.paint();

        // Guessing the word's first letter reveals each place holding it and scores its points
        // once per place. A word with two of that letter scores twice its points.
        char right = word.charAt(0);
        guess(s, right);
        int score = 0;
        for (int i = 0; i < word.length(); i++) {
            assertEquals(word.charAt(i) == right, shown(s, "wordLetterSprites", i));
            score += word.charAt(i) == right ? points(right) : 0;
        }
        assertEquals(score, hud(s, "G_SCORE"));
        assertFalse(shown(s, "alphabetSprites", right - 'a'));

        char wrong = missing(word);
        // A letter absent from the word leaves score and lives as they were but raises minValue to
        // 1. The letter is then hidden from the alphabet as well.
        guess(s, wrong);
        assertEquals(score, hud(s, "G_SCORE"));
        assertEquals(2, hud(s, "G_LIVES"));
        assertEquals(1, state(s).minValue);
        assertFalse(shown(s, "alphabetSprites", wrong - 'a'));
        Harness.paint();

        // The save read back must hold the word, the score in maxValue, and 1 in minValue.
        SaveState saved = new SaveState();
        saved.readFrom(Harness.game.readSave());
        assertEquals(word, saved.text);
        assertEquals(score, saved.maxValue);
        assertEquals(1, saved.minValue);
    }

    @Test
    public void stripAccentMakesEveryListedWordGuessable() throws Exception {
        String[] langs = { "_EN", "_FR", "_DE", "_ES", "_IT" };
        for (int l = 0; l < langs.length; l++) {
            String[] words = words(langs[l]);
            for (int w = 0; w < words.length; w++) {
                for (int i = 0; i < words[w].length(); i++) {
                    // Every character of every word in the five lists must strip to a letter from
                    // a to z, so every word can be guessed.
                    char c = ((Character) call(null, "stripAccent", Character.valueOf(words[w].charAt(i)))).charValue();
                    assertTrue(words[w], c >= 'a' && c <= 'z');
                }
            }
        }
    }

    @Test
    public void completedWordScoresBonusForLettersLeftThenNextWord() throws Exception {
        HangmanScene s = open(0, null, null);
        String word = state(s).text;
        // One wrong guess, then each distinct letter once. used counts all those guesses, and
        // score sums the points of every place.
        guess(s, missing(word));
        int used = 1, score = 0;
        for (int i = 0; i < word.length(); i++) {
            if (word.indexOf(word.charAt(i)) == i) {
                guess(s, word.charAt(i));
                used++;
            }
            score += points(word.charAt(i));
        }
        Harness.frames(30);
        assertEquals(29, message(s));
        assertEquals(score, hud(s, "G_SCORE"));
        Harness.key(Harness.FIRE);
        assertEquals(30, message(s));
        // The second message adds five points for each of the 26 letters not used. A word with
        // four distinct letters gives used 5 and a bonus of 105.
        assertEquals(score + 5 * (26 - used), hud(s, "G_SCORE"));
        Harness.paint();
        // The next FIRE deals a new word with minValue 0 and the wrong letter offered again, and
        // leaves the stored word pointer at 2.
        Harness.key(Harness.FIRE);
        assertEquals(1, s.state);
        assertFalse(word.equals(state(s).text));
        assertEquals(0, state(s).minValue);
        assertTrue(shown(s, "alphabetSprites", missing(word) - 'a'));
        assertEquals(2, pointer());
    }

    @Test
    public void lastStageCostsALifeThenGameOverWithHighScore() throws Exception {
        SaveState saved = new SaveState();
        saved.text = "\u00e9t\u00e9";
        // A three-letter word whose first and last letters strip to 'e', with minValue 8, score
        // 500 and mode 1, is saved and continued, and the HUD starts at 1 life.
        saved.count = 3;
        saved.flags = new boolean[3];
        java.util.Arrays.fill(saved.letterFlags, true);
        saved.minValue = 8;
        saved.maxValue = 500;
        saved.mode = 1;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        saved.writeTo(new DataOutputStream(bytes));
        HangmanScene s = open(1, "Hangman", bytes.toByteArray());
        assertEquals(500, hud(s, "G_SCORE"));
        assertEquals(1, hud(s, "G_LIVES"));

        guess(s, 'e');
        assertEquals(520, hud(s, "G_SCORE"));
        assertTrue(shown(s, "wordLetterSprites", 0) && shown(s, "wordLetterSprites", 2));
        // The wrong 'a' leads to message 38 with 0 lives and minValue 0. FIRE then restarts the
        // same word with its middle letter hidden again.
        guess(s, 'a');
        Harness.frames(20);
        assertEquals(38, message(s));
        assertEquals(0, hud(s, "G_LIVES"));
        assertEquals(0, state(s).minValue);
        Harness.key(Harness.FIRE);
        assertEquals(saved.text, state(s).text);
        assertFalse(shown(s, "wordLetterSprites", 1));

        // Guessing b through k, skipping the 'e' already used, reveals the middle letter. After
        // that the stored save is down to one byte.
        for (char c = 'b'; c < 'l'; c++) {
            if (c != 'e') {
                guess(s, c);
            }
        }
        Harness.frames(20);
        assertTrue(shown(s, "wordLetterSprites", 1));
        assertEquals(1, Harness.game.readSave().available());
        Harness.frames(50);
        // Messages 35 and then 33 are shown, and after them state 114 is reached with 520 stored
        // as levelProgress[0].
        assertEquals(35, message(s));
        Harness.paint();
        Harness.key(Harness.FIRE);
        assertEquals(33, message(s));
        Harness.key(Harness.FIRE);
        Harness.frames(2);
        assertEquals(114, Harness.state());
        assertEquals(520, ((int[]) Harness.get(Harness.game, "levelProgress"))[0]);
    }

    @Test
    public void wordPointerSkipsPlayedWordsAndWraps() throws Exception {
        String[] words = words("_EN");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Storing the pointer at length - 2 makes the new game deal the second-to-last word.
        new DataOutputStream(bytes).writeInt(words.length - 2);
        HangmanScene s = open(0, "word_pointer", bytes.toByteArray());
        assertEquals(words[words.length - 2], state(s).text);
        assertEquals(words[words.length - 1], call(s, "nextWord", null));
        // nextWord returns the last word and stores the list length. The call after that wraps to
        // word 0 and stores 1.
        assertEquals(words.length, pointer());
        assertEquals(words[0], call(s, "nextWord", null));
        assertEquals(1, pointer());
    }
}
