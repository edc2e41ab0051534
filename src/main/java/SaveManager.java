/*
 * Keeps five name and score pairs for each of three games, read from the "highscores" record when
 * constructed, or reset to "---" and 0 if that read throws. The two-argument recordScore shifts
 * the table, stores the score at its rank and builds a name-entry page of three letters with
 * arrows. handleKey then edits that page until FIRE writes the name into the ranked slot, saves
 * every table and disposes the page. createScreen only reads the tables to build a listing page.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;

/**
 * The high-score tables, one per game (0 Hangman, 1 Word Search, 2 Anagrams),
 * kept in the "highscores" record store, and the entry of a name for a new score.
 */
public final class SaveManager {
    private static final int ENTRIES = 5;
    private static final int NAME_LENGTH = 3;
    private final MovieGameScreen canvas;
    private final String[][] names = new String[3][ENTRIES];
    private final int[][] scores = new int[3][ENTRIES];
    private int game, rank, cursor;
    private char[] name;
    private Container entryPage;
    private Layer[] letters;
    private Layer upArrow, downArrow;

    public SaveManager(MovieGameScreen canvas) {
        this.canvas = canvas;
        try {
            // The read order must match save(): for each game, each entry as a UTF name followed
            // by an int score.
            DataInputStream in = MovieGameScreen.readRecord("highscores");
            for (int g = 0; g < 3; g++) {
                for (int i = 0; i < ENTRIES; i++) {
                    names[g][i] = in.readUTF();
                    scores[g][i] = in.readInt();
                }
            }
            in.close();
        } catch (Exception e) {
            for (int g = 0; g < 3; g++) {
                for (int i = 0; i < ENTRIES; i++) {
                    names[g][i] = "---";
                    scores[g][i] = 0;
                }
            }
        }
    }

    private void save() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            for (int g = 0; g < 3; g++) {
                for (int i = 0; i < ENTRIES; i++) {
                    out.writeUTF(names[g][i]);
                    out.writeInt(scores[g][i]);
                }
            }
            out.close();
            MovieGameScreen.saveRecord("highscores", bytes.toByteArray());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Tells, without changing the table, whether the score beats the best one (best
     * true) or makes the table (best false).
     */
    public final boolean recordScore(int game, int score, boolean best) {
        // Strictly greater, so a tie does not count: with a last entry of 100, a score of 100
        // returns false when best is false.
        return score > scores[game][best ? 0 : ENTRIES - 1];
    }

    /**
     * Puts the score in the table at its rank, dropping the lowest entry, and shows
     * the entry of the player's name.
     */
    public final void recordScore(int game, int score) {
        this.game = game;
        // Starts at the last slot and moves up while the score beats the entry above, so equal
        // scores stay below older ones. Example with {500, 400, 300, 200, 100} and 350: 350 beats
        // 200, giving rank 3, then beats 300, giving rank 2, then fails against 400, so the rank
        // stays 2.
        rank = ENTRIES - 1;
        while (rank > 0 && score > scores[game][rank - 1]) {
            rank--;
        }
        // Copies from the bottom up so no entry is overwritten before it has moved; the last entry
        // is lost. names[game][rank] keeps its shifted value until FIRE.
        for (int i = ENTRIES - 1; i > rank; i--) {
            names[game][i] = names[game][i - 1];
            scores[game][i] = scores[game][i - 1];
        }
        scores[game][rank] = score;
        name = new char[NAME_LENGTH];
        letters = new Layer[NAME_LENGTH];
        cursor = 0;

        entryPage = new Container(0, 0, GameEngine.viewWidth, GameEngine.viewHeight);
        entryPage.setBackground(MovieGameScreen.normalRgb);
        int y = MovieGameScreen.tileSize;
        y = addText(entryPage, canvas.getStringOr("G_HIGHSCORES", "highscores"), y).getBottom();
        y = addText(entryPage, canvas.getStringOr("G_ENTER_NAME", "enter your name"), y).getBottom() + (MovieGameScreen.tileSize << 1);
        for (int i = 0; i < NAME_LENGTH; i++) {
            name[i] = 'A';
            letters[i] = addText(entryPage, "A", y);
            // With three letters the offsets are -1, 0 and 1 times two tiles, so the middle letter
            // stays centred.
            letters[i].pos[0] += (i - NAME_LENGTH / 2) * (MovieGameScreen.tileSize << 1);
        }
        upArrow = new Layer(canvas.arrows[0]);
        downArrow = new Layer(canvas.arrows[2]);
        entryPage.add(upArrow);
        entryPage.add(downArrow);
        // Needs the letters and both arrows to exist, because it reads letters[cursor].
        placeArrows();
        canvas.addLayer(entryPage);
    }

    private Layer addText(Container page, String text, int top) {
        Layer layer = new Layer(new Animation(new TextLabel(canvas.getFont(), canvas.getTextPool(), text, null)));
        layer.pos[0] = GameEngine.viewWidth / 2;
        layer.setY(top);
        page.add(layer);
        return layer;
    }

    private void placeArrows() {
        Layer letter = letters[cursor];
        upArrow.pos[0] = letter.pos[0];
        // The up arrow's bottom sits on the letter's top edge and the down arrow hangs from its
        // bottom.
        upArrow.setBottom(letter.getBounds()[1]);
        downArrow.pos[0] = letter.pos[0];
        downArrow.setY(letter.getBottom());
        upArrow.setSelected(LevelSelectScreen.dwellTime);
        downArrow.setSelected(LevelSelectScreen.dwellTime);
    }

    /**
     * Edits the name: up and down change the letter, left and right move to another
     * one, FIRE saves the entry and shows the table.
     */
    public final void handleKey(int keyCode) {
        switch (canvas.getGameAction(keyCode)) {
            case Canvas.UP:
                // Letters wrap Z to A and A to Z, and the cursor wraps across the three positions.
                name[cursor] = name[cursor] == 'Z' ? 'A' : (char) (name[cursor] + 1);
                break;
            case Canvas.DOWN:
                name[cursor] = name[cursor] == 'A' ? 'Z' : (char) (name[cursor] - 1);
                break;
            case Canvas.LEFT:
                cursor = cursor == 0 ? NAME_LENGTH - 1 : cursor - 1;
                break;
            case Canvas.RIGHT:
                cursor = cursor == NAME_LENGTH - 1 ? 0 : cursor + 1;
                break;
            case Canvas.FIRE:
                // The name is stored only here, and save() runs before the page is disposed.
                names[game][rank] = new String(name);
                save();
                entryPage.dispose();
                canvas.showConfirm();
                canvas.confirmAction();
                return;
            default:
                // Other keys return without touching the label or the arrows.
                return;
        }
        ((TextLabel) letters[cursor].animation.getFrame(0)).setText(String.valueOf(name[cursor]));
        placeArrows();
    }

    /**
     * Returns a page that lists the game's table: rank, name and score per row.
     */
    public final Container createScreen(int game) {
        Container page = new Container(0, 0, GameEngine.viewWidth, GameEngine.viewHeight);
        page.setBackground(MovieGameScreen.normalRgb);
        int y = addText(page, canvas.getStringOr("G_HIGHSCORES", "highscores"), MovieGameScreen.tileSize).getBottom() + MovieGameScreen.tileSize;
        for (int i = 0; i < ENTRIES; i++) {
            // Each row reads like "1. ABC  500", with half a tile between rows.
            y = addText(page, (i + 1) + ". " + names[game][i] + "  " + scores[game][i], y).getBottom() + (MovieGameScreen.tileSize >> 1);
        }
        return page;
    }
}
