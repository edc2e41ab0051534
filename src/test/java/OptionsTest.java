/*
 * Plays the game through Harness key presses and frame steps and checks the options menu from end
 * to end. It covers paging the instructions both ways, the volume row and its sound switch kept
 * across restarts, and help text split into lines and scrolled. It also covers the about text with
 * the version filled in, and the exit question. The helpers read the shown page back as text by
 * walking the layer tree, and look up the current menu and its rows by field name through
 * Harness.get, so the assertions compare what the player would read.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

import org.junit.Test;

public class OptionsTest {

    // The texts a layer and its children show, top of the tree first.
    private static List<String> texts(Layer layer, List<String> out) throws Exception {
        // Only frame 0 of the animation is read; a layer without an animation adds no text of its
        // own but still has its children visited.
        Object frame = layer.animation == null ? null : layer.animation.getFrame(0);
        if (frame instanceof TextComponent) {
            // A TextComponent keeps its text in its textLabel, so it is swapped for that before
            // the type check below.
            frame = Harness.get(frame, "textLabel");
        }
        // Any other frame type, or a null frame, adds nothing to out.
        if (frame instanceof TextBlock || frame instanceof TextLabel) {
            out.add((String) Harness.get(frame, "text"));
        }
        // Only a Container has children; the loop follows next from firstChild until null, so
        // siblings come out in the container's own order.
        for (Layer c = layer instanceof Container ? ((Container) layer).firstChild() : null; c != null; c = c.next) {
            texts(c, out);
        }
        return out;
    }

    private static List<String> page() throws Exception {
        // Starts from the current page, so entry 0 is the page header, such as "instructions
        // (1/2)".
        return texts(Harness.game.currentPage, new ArrayList<String>());
    }

    private static OptionsMenu menu() throws Exception {
        // The cast throws ClassCastException if the current menu is not an OptionsMenu.
        return (OptionsMenu) Harness.get(Harness.game, "currentMenu");
    }

    // The text of the selected row of the options menu.
    private static String selectedRow() throws Exception {
        // Indexes rows by the selected field and reads the text kept in that row's tag.
        Layer[] rows = (Layer[]) Harness.get(menu(), "rows");
        return (String) Harness.get(rows[(Integer) Harness.get(menu(), "selected")].tag, "text");
    }

    @Test
    public void mainMenuToOptionsThenInstructionsPagedBothWaysAndBack() throws Exception {
        HangmanCanvas game = Harness.start();
        Harness.toMainMenu();
        // FIRE on the main menu opens the options menu; 30 frames let it settle before state 111
        // is checked.
        Harness.key(Harness.FIRE);
        Harness.frames(30);
        assertEquals(111, Harness.state());
        // Rows in display order by id. getSelected returns the id, not the index: UP from the
        // first row wraps to the last, id 5, and two DOWN presses wrap through id 0 to id 2.
        assertArrayEquals(new int[] {0, 2, 8, 9, 7, 4, 5}, (int[]) Harness.get(menu(), "ids"));
        Harness.key(Harness.UP);
        assertEquals(5, menu().getSelected());
        Harness.key(Harness.DOWN);
        Harness.key(Harness.DOWN);
        assertEquals(2, menu().getSelected());
        // Id 2 opens the instructions, state 104.
        Harness.key(Harness.FIRE);
        assertEquals(104, Harness.state());
        assertEquals("instructions (1/2)", page().get(0));
        Harness.paint();

        // The instructions have two pages and RIGHT wraps: the first press shows 2/2, the second
        // wraps back to 1/2.
        String[] headers = {"instructions (2/2)", "instructions (1/2)"};
        for (int i = 0; i < 2; i++) {
            Harness.key(Harness.RIGHT);
            assertEquals(headers[i], page().get(0));
        }
        // LEFT wraps as well, from 1/2 back to 2/2.
        Harness.key(Harness.LEFT);
        assertEquals("instructions (2/2)", page().get(0));
        // FIRE leaves the instructions from any page and returns to the menu with the selection
        // reset to id 0 and the chosen game unchanged.
        Harness.key(Harness.FIRE);
        assertEquals(111, Harness.state());
        assertEquals("Hangman", game.getGameId());
        assertEquals(0, menu().getSelected());
    }

    @Test
    public void volumeStepsByTenWithinItsBoundsAndIsKeptWithTheSoundSwitch() throws Exception {
        Harness.start();
        Harness.toMainMenu();
        // Row id 8 is the volume row; it starts at 10, the top of its range, so RIGHT leaves it
        // there.
        Harness.select(8);
        assertEquals("volume: 10", selectedRow());
        Harness.key(Harness.RIGHT);
        assertEquals("volume: 10", selectedRow());
        // Each LEFT lowers the shown level by one: 9, 8, and so on down to 1.
        for (int i = 9; i > 0; i--) {
            Harness.key(Harness.LEFT);
            assertEquals("volume: " + i, selectedRow());
        }
        // Below 1 the row reads as sound off, and a further LEFT keeps the stored volume at 0
        // rather than going below it.
        Harness.key(Harness.LEFT);
        assertEquals("sound is off", selectedRow());
        Harness.key(Harness.LEFT);
        assertEquals(0, MovieGameScreen.volume);
        // RIGHT from off brings the level back up to 1.
        Harness.key(Harness.RIGHT);
        assertEquals("volume: 1", selectedRow());
        // FIRE switches sound off and clears GameEngine.ready without losing the level; the second
        // FIRE shows volume 1 again.
        Harness.key(Harness.FIRE);
        assertEquals("sound is off", selectedRow());
        assertFalse(GameEngine.ready);
        Harness.key(Harness.FIRE);
        assertEquals("volume: 1", selectedRow());
        // Raises the level to 3, then switches off with FIRE; the menu stays up in state 111.
        Harness.key(Harness.RIGHT);
        Harness.key(Harness.RIGHT);
        Harness.key(Harness.FIRE);
        assertEquals(111, Harness.state());

        // After a restart, both the off switch and the level 3 kept with it come back.
        Harness.restart();
        Harness.toMainMenu();
        Harness.select(8);
        assertEquals("sound is off", selectedRow());
        Harness.key(Harness.FIRE);
        assertEquals("volume: 3", selectedRow());
        // RIGHT raises the level to 4 with no further FIRE, and the next restart still shows it,
        // so a level change is kept without switching.
        Harness.key(Harness.RIGHT);

        Harness.restart();
        Harness.toMainMenu();
        Harness.select(8);
        assertEquals("volume: 4", selectedRow());
    }

    @Test
    public void helpPagesSplitAtLineBreaksAndALongPageScrolls() throws Exception {
        HangmanCanvas game = Harness.start();
        Harness.toMainMenu();
        // RIGHT on the main menu moves to button 2, the slide taking 40 frames; item 2 of its menu
        // opens the help, whose second page comes from the string Anagrams1.
        Harness.key(Harness.RIGHT);
        Harness.frames(40);
        Harness.choose(2);
        Harness.key(Harness.RIGHT);
        List<String> lines = page();
        assertEquals("instructions (2/2)", lines.remove(0));
        // After the header, page 2 has one text per line of the string split at CR LF.
        assertEquals(Arrays.asList(game.getString("Anagrams1").split("\r\n")), lines);

        // The page starts one tileSize below the top of the view.
        int top = MovieGameScreen.tileSize;
        assertEquals(top, game.currentPage.getBounds()[1]);
        // Holding DOWN for five frames scrolls the page up, but never so far that its bottom rises
        // above a tileSize margin from the bottom of the view.
        game.keyPressed(Harness.DOWN);
        Harness.frames(5);
        game.keyReleased(Harness.DOWN);
        Harness.frames(1);
        assertTrue(game.currentPage.getBounds()[1] < top);
        assertTrue(game.currentPage.getBottom() <= GameEngine.viewHeight - top);
        // A single UP press brings the page right back to its top, and the help stays open.
        Harness.key(Harness.UP);
        assertEquals(top, game.currentPage.getBounds()[1]);
        assertEquals(104, Harness.state());

        // lines ended by a plain line feed are kept whole
        Harness.key(Harness.FIRE);
        ((Hashtable) Harness.get(game, "strings")).put("Anagrams1_EN", "Keys\n#: bring the next row now.");
        // Strings are kept in the table under their key with the language code appended, so
        // replacing Anagrams1_EN changes the English help; reopening rebuilds the page from the
        // new text, split at the bare LF too.
        Harness.choose(2);
        Harness.key(Harness.RIGHT);
        assertEquals(Arrays.asList("instructions (2/2)", "Keys", "#: bring the next row now."), page());
    }

    @Test
    public void aboutShowsTheVersionInPlaceOfTheStar() throws Exception {
        HangmanCanvas game = Harness.start();
        // The version is set after start, so it is read from the properties when the about page is
        // built, not at start-up.
        Harness.PROPS.put("MIDlet-Version", "2.7.1");
        Harness.toMainMenu();
        // Item 7 opens the about page, state 108.
        Harness.choose(7);
        assertEquals(108, Harness.state());
        String about = game.getString("HangmanAboutText");
        // The star sits after the first character, so replacing it changes the text the check
        // compares against.
        assertTrue(about.indexOf('*') > 0);
        // Each line of the text, split at CR LF and with the star replaced by the version, is one
        // text on the page.
        assertEquals(Arrays.asList(about.replace("*", "2.7.1").split("\r\n")), page());
        Harness.paint();
        Harness.key(Harness.FIRE);
        assertEquals(111, Harness.state());
    }

    @Test
    public void exitQuestionAnsweredNoReturnsToTheMenuAndLeavesNoMenuBehind() throws Exception {
        HangmanCanvas game = Harness.start();
        Harness.toMainMenu();
        // Two keys count as no, SOFT_LEFT and the star key; each is tried in its own round.
        int[] no = {Harness.SOFT_LEFT, '*'};
        for (int i = 0; i < no.length; i++) {
            // Item 5 asks whether to quit, state 112, with the question taken from G_QUIT or the
            // default given here.
            Harness.choose(5);
            assertEquals(112, Harness.state());
            List<String> shown = texts(game.getRoot(), new ArrayList<String>());
            assertTrue(shown.contains(game.getStringOr("G_QUIT", "Are you sure you want to quit?")));
            // FIRE does not answer the question.
            Harness.key(Harness.FIRE);
            assertEquals(112, Harness.state());
            Harness.key(no[i]);
            // Answering no returns to the menu with the selection back on id 0.
            assertEquals(111, Harness.state());
            assertEquals(0, menu().getSelected());
        }
        // Item 4 leaves the options for state 110 with game button 0 selected; after a paint no
        // "exit game" text remains under the root, so the options menu is out of the tree.
        Harness.choose(4);
        assertEquals(110, Harness.state());
        assertEquals(0, game.selectedButton);
        Harness.paint();
        assertFalse(texts(game.getRoot(), new ArrayList<String>()).contains("exit game"));
    }
}
