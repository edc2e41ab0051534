/*
 * Runs a falling-rows anagram game. Rows of scrambled letters (each a LetterScramble built from a
 * word in a per-language word resource) stack up from the bottom, and the player picks a row with
 * the keys and swaps letters in it. onUpdate adds a row every fallInterval frames and ends the
 * game when ten or more rows are on the board and none reports isSolved(). onRowLanded scores a
 * finished row and schedules event 1, which handleUpdate answers by removing the row and dropping
 * the rows above it by one tile. The state field gates input: 3 while rows fall (counted by
 * rowCount), 1 for choosing a row, 2 while swapping, 4 after onRowLanded, and 6 after game over.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public final class AnagramGame extends ArcadeGame {
    private int score;
    private Vector words;
    private Vector dupeGroups;
    /**
     * Rows on the board, with index 0 the lowest; addRow and continueSavedGame aim each new row
     * one tileHeight above the target of the last one.
     */
    private Vector rows;
    /**
     * Queue of rows still to be revealed after game over, consumed one per event 2 in
     * handleUpdate.
     */
    private Vector pendingRows;
    private Layer hintText;
    private Layer cursor;
    /**
     * Count of entries read from the word resource, persisted under "anagram_pointer" so the next
     * batch resumes after the words already handed out.
     */
    private int wordIndex;
    /**
     * Number of row animations started and not yet ended. It goes up at each startAnimation here
     * and down in handleEvent when a row stops, so reaching zero in state 3 hands control back to
     * the player.
     */
    int rowCount;
    Animation tileTop;
    Animation tileBottom;
    private Animation background;
    private Animation hangmanSprite;
    private MenuScene hostLeft;
    private MenuScene hostRight;
    /**
     * Lowest of the rows that handleUpdate shifts down after a removal; handleEvent uses it to
     * choose which landing plays the hangman effect.
     */
    private LetterScramble movedRow;
    private LetterScramble activeRow;
    /**
     * Index into rows of the selected row; handleUpdate clamps it to the last index after a
     * removal.
     */
    private int activeIndex;
    private int hintCount;
    int level;
    /**
     * Frames between new rows, passed to everyNthFrame; it starts at 288 and drops by 12 per level
     * to a floor of 96, which is reached at level 16.
     */
    private int fallInterval;
    /**
     * Upper bound for word lengths: addRow asks nextWord for length 5 plus
     * GameEngine.randomInt(wordTarget - 5).
     */
    private int wordTarget;
    /**
     * Score at which the next level starts. After each level-up it grows by levelStep, which
     * itself grows by 250, so from the starting 500/500 the thresholds run 500, 1000, 1750, 2750.
     */
    private int levelThreshold;
    private int levelStep;
    private boolean gameOver;
    long lastInputTime;
    /**
     * Sound id of the theme from loadTheme; -1 until then, and static, so every instance shares
     * it.
     */
    private static int themeId = -1;
    public static int tileWidth;
    public static int tileHeight;
    private static int hangmanOffsetX;
    private static int hangmanWidth;
    private static int hangmanHeight;
    /**
     * Target y for the lowest row.
     */
    private static int startX;

    static {
        // Tile size and the x offset of the hangman frames inside hangman.png follow the grid
        // size; any size not listed falls back to 24-pixel tiles.
        switch (ArcadeGame.gridSize) {
            case 8:
                AnagramGame.tileWidth = 10;
                AnagramGame.tileHeight = 10;
                AnagramGame.hangmanOffsetX = 16;
                AnagramGame.hangmanWidth = ArcadeGame.gridSize;
                AnagramGame.hangmanHeight = ArcadeGame.gridSize;
                break;
            case 12:
                AnagramGame.tileWidth = 16;
                AnagramGame.tileHeight = 16;
                AnagramGame.hangmanOffsetX = 22;
                AnagramGame.hangmanWidth = ArcadeGame.gridSize;
                AnagramGame.hangmanHeight = ArcadeGame.gridSize;
                break;
            case 24:
                AnagramGame.tileWidth = 32;
                AnagramGame.tileHeight = 32;
                AnagramGame.hangmanOffsetX = 44;
                AnagramGame.hangmanWidth = ArcadeGame.gridSize;
                AnagramGame.hangmanHeight = ArcadeGame.gridSize;
                break;
            case 36:
                AnagramGame.tileWidth = 48;
                AnagramGame.tileHeight = 48;
                AnagramGame.hangmanOffsetX = 64;
                AnagramGame.hangmanWidth = ArcadeGame.gridSize;
                AnagramGame.hangmanHeight = ArcadeGame.gridSize;
                break;
            case 48:
                AnagramGame.tileWidth = 64;
                AnagramGame.tileHeight = 64;
                AnagramGame.hangmanOffsetX = 88;
                AnagramGame.hangmanWidth = ArcadeGame.gridSize;
                AnagramGame.hangmanHeight = ArcadeGame.gridSize;
                break;
            default:
                AnagramGame.tileWidth = 24;
                AnagramGame.tileHeight = 24;
                AnagramGame.hangmanOffsetX = 32;
                AnagramGame.hangmanWidth = ArcadeGame.gridSize;
                AnagramGame.hangmanHeight = ArcadeGame.gridSize;
                break;
        }
        // Half a tile above the tenth tile row, e.g. 24*10 - 12 = 228 for the default tile; ten
        // rows stacked one tile apart then reach up to 228 - 9*24 = 12.
        AnagramGame.startX = AnagramGame.tileHeight * 10 - AnagramGame.tileHeight / 2;
    }

    public AnagramGame(final MovieGameScreen screen) {
        super(screen);
    }

    /**
     * Reads the dupes resource for the current language as repeated records: an int count followed
     * by that many UTF strings. A group is kept only when its last string has at least five
     * characters. The loop ends when a read throws at end of data; the exception is printed and
     * the stream is closed.
     */
    private final void loadDupes() {
        final String languageCode = this.canvas.languageCode;
        final InputStream loadResource = BoxArea.loadResource("/dupes" + languageCode + ".txt");
        final DataInputStream dataInputStream = new DataInputStream(loadResource);
        this.dupeGroups = new Vector();
        try {
            while (true) {
                final int count = dataInputStream.readInt();
                final Vector<String> vector = new Vector<String>();
                String utf = null;
                for (int i = 0; i < count; ++i) {
                    utf = dataInputStream.readUTF();
                    vector.addElement(utf);
                }
                if (utf.length() < 5) {
                    continue;
                }
                this.dupeGroups.addElement(vector);
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        try {
            dataInputStream.close();
        }
        catch (Exception ex2) {}
    }

    /**
     * Reports whether s appears in any kept group. Within a group the scan stops at the first word
     * whose length differs from s, so only the leading words of matching length are compared; for
     * "stone" against "notes", "onset", "stone", all three are checked.
     */
    public final boolean containsDupe(final String s) {
        final Enumeration<Vector> elements = this.dupeGroups.elements();
        while (elements.hasMoreElements()) {
            final Enumeration<String> elements2 = elements.nextElement().elements();
            while (elements2.hasMoreElements()) {
                final String s2 = elements2.nextElement();
                if (s2.length() != s.length()) {
                    break;
                }
                if (s2.equals(s)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Creates a row for a fresh word, adds it to the scene and to rows, and starts its fall. The
     * caller may still move its start with setBottom afterwards, as startNewGame does.
     */
    private final LetterScramble addRow() {
        // With the starting wordTarget of 7, the argument to GameEngine.randomInt is 2.
        final LetterScramble letterScramble = new LetterScramble(this, this.nextWord(GameEngine.randomInt(this.wordTarget - 5) + 5));
        letterScramble.setBottom(0);
        // Tag 2 routes this row's events to the case 2 branch of handleEvent.
        letterScramble.meta[2] = 2;
        letterScramble.depth = 50;
        this.add(letterScramble);
        // The first row falls to startX; each later one falls to one tileHeight above the target
        // of the current top row.
        if (this.rows.size() == 0) {
            letterScramble.startAnimation(AnagramGame.startX);
        }
        else {
            letterScramble.startAnimation(((LetterScramble)this.rows.elementAt(this.rows.size() - 1)).getTargetY() - AnagramGame.tileHeight);
        }
        this.rows.addElement(letterScramble);
        // Counts the animation just started, so handleEvent can tell when every row has settled.
        ++this.rowCount;
        return letterScramble;
    }

    /**
     * Scores a finished row and may raise the level and grant hints, skipping all of that once
     * gameOver is set. It then shakes the row and schedules event 1 on it with this game as
     * listener; handleUpdate handles that event by removing the row.
     */
    final void onRowLanded(final LetterScramble letterScramble) {
        if (!this.gameOver) {
            // Points are 10 per letter plus 50 per row level, e.g. a 6-letter row of level 1 gives
            // 60 + 50 = 110.
            final int n = letterScramble.getLength() * 10 + letterScramble.getLevel() * 50;
            // The 2500-point bracket is taken before the points are added, so the later check sees
            // a crossed boundary, e.g. 2450 + 110 = 2560 moves the bracket from 0 to 1.
            final int n2 = this.score / 2500;
            // Levels up only on the call whose points cross levelThreshold, so one row raises at
            // most one level.
            if (this.score < this.levelThreshold && this.score + n >= this.levelThreshold) {
                ++this.level;
                this.fallInterval -= 12;
                if (this.fallInterval < 96) {
                    this.fallInterval = 96;
                }
                // Every third level (3, 6, 9, ...) also grants a hint.
                if (this.level % 3 == 0) {
                    ++this.hintCount;
                    this.refreshHintText();
                }
                this.levelThreshold += this.levelStep;
                this.levelStep += 250;
                // The displayed level is one-based.
                this.setNamedItemValue(this.canvas.getString("G_LEVEL"), this.level + 1);
            }
            this.score += n;
            this.setNamedItemValue(this.canvas.getString("G_SCORE"), this.score);
            this.refreshHud();
            // Every 2500 points earns an extra hint, shown as a floating "+1"
            if (this.score / 2500 > n2 && this.hintCount < 9) {
                ++this.hintCount;
                this.refreshHintText();
                // The floating "+1" label starts at the hint label's position, moves under a
                // BouncingSlider, and is clipped across the full game width.
                final Layer layer = new Layer(new Animation(new TextLabel(this.canvas.getFont(), this.canvas.getTextPool(), "+1", null)));
                layer.setY(this.hintText.getBounds()[1]);
                layer.pos[0] = this.hintText.pos[0];
                this.add(layer);
                final ValueRange valueRange = new BouncingSlider(layer, 16);
                valueRange.setValue(3, 0 - ArcadeGame.gridSize / 3);
                valueRange.setValue(10220222, 0);
                valueRange.setValue(4, 10);
                layer.setMotion(valueRange);
                layer.setClip(0, 0 - ArcadeGame.gridSize, MovieGameScreen.gameWidth, 32767);
                layer.show();
            }
        }
        letterScramble.reset();
        // In state 4, onGameKey ignores the keys it switches on, though moveCursor still sees
        // every key.
        this.state = 4;
        final ValueRange valueRange2 = new BouncingSlider(letterScramble, 15);
        valueRange2.setValue(3, ArcadeGame.gridSize / 8);
        // Horizontal range centred on the row's x, reaching half of gridSize/8 to each side but at
        // least 1 pixel; for gridSize 24 that is x-1 to x+1.
        valueRange2.setValue(1, letterScramble.pos[0] - Math.max(ArcadeGame.gridSize / 8 / 2, 1));
        valueRange2.setValue(0, letterScramble.pos[0] + Math.max(ArcadeGame.gridSize / 8 / 2, 1));
        valueRange2.setValue(10220222, 127);
        letterScramble.setMotion(valueRange2);
        letterScramble.listener = this;
        letterScramble.scheduleEvent(24, (byte)1);
        this.hostRight.buildMenu();
        this.hostLeft.buildMenu();
    }

    /**
     * Moves the selection up the stack, wrapping from the top row to index 0 and skipping rows
     * still animating. If the loop comes back to the start, no row qualifies and the selection
     * stays. Otherwise the old row is reset and the new one is aligned to it and activated. rows
     * must not be empty.
     */
    private void selectNextRow() {
        final int activeIndex = this.activeIndex;
        do {
            ++this.activeIndex;
            if (this.activeIndex == this.rows.size()) {
                this.activeIndex = 0;
            }
        } while (this.activeIndex != activeIndex && ((LetterScramble)this.rows.elementAt(this.activeIndex)).isAnimating());
        if (this.activeIndex != activeIndex) {
            final LetterScramble letterScramble = (LetterScramble)this.rows.elementAt(this.activeIndex);
            final LetterScramble letterScramble2 = (LetterScramble)this.rows.elementAt(activeIndex);
            letterScramble2.reset();
            letterScramble.alignTo(letterScramble2);
            letterScramble.activate();
            this.activeRow = letterScramble;
        }
    }

    /**
     * Mirror of selectNextRow: it moves down the stack, wrapping from index 0 to the top row.
     */
    private void selectPreviousRow() {
        final int activeIndex = this.activeIndex;
        do {
            --this.activeIndex;
            if (this.activeIndex < 0) {
                this.activeIndex = this.rows.size() - 1;
            }
        } while (this.activeIndex != activeIndex && ((LetterScramble)this.rows.elementAt(this.activeIndex)).isAnimating());
        if (this.activeIndex != activeIndex) {
            final LetterScramble letterScramble = (LetterScramble)this.rows.elementAt(this.activeIndex);
            final LetterScramble letterScramble2 = (LetterScramble)this.rows.elementAt(activeIndex);
            letterScramble2.reset();
            letterScramble.alignTo(letterScramble2);
            letterScramble.activate();
            this.activeRow = letterScramble;
        }
    }

    /**
     * Returns to row-selection state 1 and reactivates the active row, ending a swap or the wait
     * after rows settle.
     */
    private void releaseRow() {
        this.state = 1;
        this.activeRow.activate();
    }

    /**
     * State 2 routes keys to the swap branch of onGameKey.
     */
    final void beginSwap() {
        this.state = 2;
        this.activeRow.beginSwap();
    }

    /**
     * Spends one hint, if any are left, by resetting the active row and asking it to check
     * misplaced letters; with zero hints nothing happens.
     */
    private void useHint() {
        if (this.hintCount <= 0) {
            return;
        }
        --this.hintCount;
        this.refreshHintText();
        this.activeRow.reset();
        this.activeRow.checkMisplaced();
    }

    /**
     * Removes and returns the first word of length n in the current batch. If none matches, it
     * loads the next batch and retries, with no limit, until one does. Loading errors are printed
     * and the search goes on.
     */
    private final String nextWord(final int n) {
        while (true) {
            try {
                if (this.words.size() == 0) {
                    this.loadWords();
                }
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
            for (int i = 0; i < this.words.size(); ++i) {
                final String s = (String)this.words.elementAt(i);
                if (s.length() == n) {
                    this.words.removeElementAt(i);
                    return s;
                }
            }
            try {
                this.loadWords();
            }
            catch (Exception ex2) {
                ex2.printStackTrace();
            }
        }
    }

    /**
     * Stores wordIndex as a single int under "anagram_pointer"; any failure is swallowed so word
     * loading carries on.
     */
    private void saveWordIndex() {
        try {
            final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            dataOutputStream.writeInt(this.wordIndex);
            dataOutputStream.close();
            MovieGameScreen.saveRecord("anagram_pointer", byteArrayOutputStream.toByteArray());
        }
        catch (Exception ex) {}
    }

    /**
     * Fills words with a shuffled batch of up to 100 words of 5 to 10 letters, starting after the
     * first wordIndex entries of the resource. Every entry read, kept or not, advances wordIndex.
     */
    private final void loadWords() {
        final String languageCode = this.canvas.languageCode;
        final InputStream loadResource = BoxArea.loadResource("/words" + languageCode + ".txt");
        final DataInputStream dataInputStream = new DataInputStream(loadResource);
        String word = null;
        this.words = new Vector();
        try {
            // A missing or unreadable record leaves wordIndex at its current value.
            final DataInputStream record = MovieGameScreen.readRecord("anagram_pointer");
            this.wordIndex = record.readInt();
            record.close();
        }
        catch (Exception ex) {}
        // Skip the words already used in earlier batches
        try {
            for (int i = 0; i < this.wordIndex; ++i) {
                dataInputStream.readUTF();
            }
        }
        catch (Exception ex2) {}
        int added = 0;
        try {
            // The loop ends at 100 kept words or when readUTF throws at end of data. Since readUTF
            // never returns null, word is still null afterwards only if nothing was read after the
            // skip.
            while ((word = dataInputStream.readUTF()) != null && added < 100) {
                ++this.wordIndex;
                if (word.length() < 5 || word.length() > 10) {
                    continue;
                }
                this.words.addElement(word);
                ++added;
                // Saved after each kept word, so a restart resumes right after it.
                this.saveWordIndex();
            }
        }
        catch (Exception ex3) {}
        try {
            dataInputStream.close();
        }
        catch (Exception ex4) {}
        // Nothing left to read: start over from the beginning of the list
        if (word == null) {
            this.wordIndex = 0;
            this.saveWordIndex();
            // If nothing was gathered this pass, load again now that the index is back at 0,
            // reading from the first entry.
            if (this.words.size() == 0) {
                this.loadWords();
            }
        }
        // Shuffles by swapping each position with one chosen by GameEngine.randomInt over the
        // batch size.
        for (int j = 0; j < this.words.size(); ++j) {
            final int randomInt = GameEngine.randomInt(this.words.size());
            final String s = (String)this.words.elementAt(j);
            this.words.setElementAt(this.words.elementAt(randomInt), j);
            this.words.setElementAt(s, randomInt);
        }
    }

    /**
     * Handles scheduled events: 2 drives the game-over reveal and 1 removes a row finished by
     * onRowLanded.
     */
    public final void handleUpdate(final Layer layer, final int eventId) {
        switch (eventId) {
            case 2: {
                // Every 12 ticks the next pending row, from the bottom up, shows its misplaced
                // letters. Once the queue is empty, a game-over text with tag 7 appears and onEnd
                // takes over.
                if (this.pendingRows.size() <= 0) {
                    this.createTextItem(this.canvas.getString("G_GAME_OVER"), (short)7, 96);
                    break;
                }
                final LetterScramble letterScramble = (LetterScramble)this.pendingRows.elementAt(0);
                letterScramble.checkMisplaced();
                this.pendingRows.removeElement(letterScramble);
                this.scheduleEvent(12, (byte)2);
                break;
            }
            case 1: {
                // State 3 waits until the rows above have finished falling.
                this.state = 3;
                final LetterScramble letterScramble2 = (LetterScramble)layer;
                final int index = this.rows.indexOf(letterScramble2);
                this.movedRow = null;
                // Each row above the removed one drops by a tile and is counted in rowCount;
                // movedRow keeps the lowest of them.
                for (int n = index + 1; n < this.rows.size(); ++n) {
                    final LetterScramble movedRow = (LetterScramble)this.rows.elementAt(n);
                    if (this.movedRow == null) {
                        this.movedRow = movedRow;
                    }
                    movedRow.startAnimation(movedRow.getTargetY() + AnagramGame.tileHeight);
                    ++this.rowCount;
                }
                this.rows.removeElement(letterScramble2);
                letterScramble2.scramble();
                if (this.gameOver) {
                    return;
                }
                try {
                    this.saveGame();
                }
                catch (Exception ex5) {}
                // An emptied board gets a new row at once, so the elementAt below has a row to
                // return.
                if (this.rows.size() == 0) {
                    this.addRow();
                }
                if (this.activeIndex >= this.rows.size()) {
                    this.activeIndex = this.rows.size() - 1;
                }
                this.activeRow = (LetterScramble)this.rows.elementAt(this.activeIndex);
                // Nothing is falling, so no landing event will come to release control; release it
                // here.
                if (this.rowCount == 0) {
                    this.releaseRow();
                    break;
                }
                break;
            }
        }
    }

    /**
     * Replaces the hint label. The old one is hidden, and a new one is added only while hints
     * remain, so at zero hints hintText still refers to the hidden label.
     */
    private final void refreshHintText() {
        if (this.hintText != null) {
            this.hintText.hide();
        }
        if (this.hintCount > 0) {
            (this.hintText = this.addItem(this, this.canvas.getString("M_ANAGRAMS_HINTS") + ": " + this.hintCount, (short)5)).listener = this;
        }
    }

    /**
     * Tag 7 is the game-over text: it submits the score and, if updateProgress returns true, shows
     * a second text with tag 8 before switching screens; otherwise it switches at once. Tag 8 also
     * switches, and other tags go to ArcadeGame.
     */
    public final void onEnd(final Layer layer) {
        switch (layer.meta[2]) {
            case 7: {
                if (this.canvas.updateProgress(this.score)) {
                    this.createTextItem(this.canvas.getString("G_NEW_HIGH_SCORE"), (short)8, 96);
                    return;
                }
                this.canvas.requestSwitch();
                return;
            }
            case 8: {
                break;
            }
            default: {
                super.onEnd(layer);
                return;
            }
        }
        this.canvas.requestSwitch();
    }

    /**
     * Only rows (tag 2) with the kind 16 / event 9 pair do anything, which this code treats as the
     * row having landed: it stops the animation, lowers rowCount and plays landing effects. It
     * always returns true.
     */
    public final boolean handleEvent(final Layer layer, final int kind, final int eventId) {
        switch (layer.meta[2]) {
            case 2: {
                if (kind == 16 && eventId == 9) {
                    ((LetterScramble)layer).stopAnimation();
                    final LetterScramble letterScramble = (LetterScramble)layer;
                    --this.rowCount;
                    // The last landing of a settle phase hands control back; after that, only the
                    // bottom row or movedRow goes on to play effects.
                    if (this.rowCount == 0 && this.state == 3) {
                        if (this.gameOver) {
                            return true;
                        }
                        this.releaseRow();
                        if (this.rows.indexOf(letterScramble) != 0 && letterScramble != this.movedRow) {
                            return true;
                        }
                    }
                    if (GameEngine.randomInt(2) == 0) {
                        this.hostRight.buildMenu();
                    }
                    else {
                        this.hostLeft.buildMenu();
                    }
                    // Bottom row: one hangman sprite at each tile centre on the row's own y.
                    // Centres are pos[0] + i*tileWidth + tileWidth/2, e.g. x 10 with 24-pixel
                    // tiles gives 22, 46, 70.
                    if (this.rows.indexOf(letterScramble) == 0) {
                        for (int i = 0; i < letterScramble.getLength(); ++i) {
                            this.add(new Layer(letterScramble.pos[0] + i * AnagramGame.tileWidth + AnagramGame.tileWidth / 2, letterScramble.getY(), this.hangmanSprite.copy()));
                        }
                    }
                    else if (!this.gameOver) {
                        final int index = this.rows.indexOf(letterScramble);
                        final LetterScramble letterScramble2 = (LetterScramble)this.rows.elementAt(index - 1);
                        // A higher row drops sprites onto the row below it, only at tile centres
                        // within that row's horizontal extent; during settling, only movedRow does
                        // this.
                        if (this.state != 3 || letterScramble == this.movedRow) {
                            for (int j = 0; j < letterScramble.getLength(); ++j) {
                                final int n3 = letterScramble.pos[0] + j * AnagramGame.tileWidth + AnagramGame.tileWidth / 2;
                                if (n3 >= letterScramble2.pos[0] && n3 <= letterScramble2.pos[0] + letterScramble2.getBounds()[2]) {
                                    this.add(new Layer(n3, letterScramble2.getBounds()[1], this.hangmanSprite.copy()));
                                }
                            }
                        }
                    }
                }
                return true;
            }
            default: {
                return true;
            }
        }
    }

    /**
     * Releases each row's board and clears the static image caches shared by all LetterScramble
     * rows.
     */
    public final void finish() {
        final Enumeration<LetterScramble> elements = this.rows.elements();
        while (elements.hasMoreElements()) {
            elements.nextElement().releaseBoard();
        }
        LetterScramble.imageCache = null;
        LetterScramble.tileImages = null;
    }

    /**
     * Reads past seven ints and a row count, then for each row an int, a letter count, a string
     * and that many chars, keeping none of the values, and closes the stream.
     */
    public final void loadState(final DataInputStream dataInputStream) throws IOException {
        dataInputStream.readInt();
        dataInputStream.readInt();
        dataInputStream.readInt();
        dataInputStream.readInt();
        dataInputStream.readInt();
        dataInputStream.readInt();
        dataInputStream.readInt();
        for (int rowTotal = dataInputStream.readInt(), i = 0; i < rowTotal; ++i) {
            dataInputStream.readInt();
            final int letterCount = dataInputStream.readInt();
            dataInputStream.readUTF();
            for (int j = 0; j < letterCount; ++j) {
                dataInputStream.readChar();
            }
        }
        dataInputStream.close();
    }

    /**
     * Writes seven ints and the row count, then each row's own data. continueSavedGame reads back
     * in the same order, so both must change together.
     */
    private void saveGame() throws IOException {
        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
        dataOutputStream.writeInt(this.score);
        dataOutputStream.writeInt(this.hintCount);
        dataOutputStream.writeInt(this.level);
        dataOutputStream.writeInt(this.fallInterval);
        dataOutputStream.writeInt(this.wordTarget);
        dataOutputStream.writeInt(this.levelThreshold);
        dataOutputStream.writeInt(this.levelStep);
        dataOutputStream.writeInt(this.rows.size());
        final Enumeration<LetterScramble> elements = this.rows.elements();
        while (elements.hasMoreElements()) {
            elements.nextElement().save(dataOutputStream);
        }
        dataOutputStream.close();
        this.canvas.saveBytes(byteArrayOutputStream.toByteArray());
    }

    /**
     * Starts a game directly when showNewGameMenu returns false.
     */
    public final void requestNewGame() {
        if (!this.showNewGameMenu()) {
            this.startNewGame();
        }
    }

    /**
     * Resets the progression values and board and places five rows. The first falls to startX;
     * four more start above the top edge, each two tiles higher than the last, so they drop in one
     * after another. State 3 holds input until rowCount reaches 0.
     */
    public final void startNewGame() {
        this.hintCount = 3;
        this.level = 0;
        this.fallInterval = 288;
        this.wordTarget = 7;
        this.levelThreshold = 500;
        this.levelStep = 500;
        this.rows = new Vector();
        this.initBoard();
        this.activeRow = this.addRow();
        for (int i = 0; i < 4; ++i) {
            // Bottom offsets with 24-pixel tiles: -12 - 48 = -60, then -108, -156 and -204.
            this.addRow().setBottom(0 - AnagramGame.tileHeight / 2 - ((i + 1) * AnagramGame.tileHeight << 1));
        }
        this.state = 3;
        this.setNamedItemValue(this.canvas.getString("G_LEVEL"), this.level + 1);
    }

    /**
     * Restores the seven progression values in saveGame's order and rebuilds the board. Each saved
     * row is then loaded and set falling into the stack as addRow does, using the same
     * above-screen start offsets as startNewGame.
     */
    public final void continueSavedGame() throws IOException {
        final DataInputStream readSave = this.canvas.readSave();
        this.score = readSave.readInt();
        this.hintCount = readSave.readInt();
        this.level = readSave.readInt();
        this.fallInterval = readSave.readInt();
        this.wordTarget = readSave.readInt();
        this.levelThreshold = readSave.readInt();
        this.levelStep = readSave.readInt();
        this.initBoard();
        this.rows = new Vector();
        for (int count = readSave.readInt(), i = 0; i < count; ++i) {
            final LetterScramble load = LetterScramble.load(this, readSave);
            load.setBottom(0 - AnagramGame.tileHeight / 2 - ((i + 1) * AnagramGame.tileHeight << 1));
            load.meta[2] = 2;
            load.depth = 50;
            this.add(load);
            if (this.rows.size() == 0) {
                load.startAnimation(AnagramGame.startX);
            }
            else {
                load.startAnimation(((LetterScramble)this.rows.elementAt(this.rows.size() - 1)).getTargetY() - AnagramGame.tileHeight);
            }
            this.rows.addElement(load);
            ++this.rowCount;
        }
        readSave.close();
        this.setNamedItemValue(this.canvas.getString("G_LEVEL"), this.level + 1);
        this.setNamedItemValue(this.canvas.getString("G_SCORE"), this.score);
        this.refreshHud();
        // Selection restarts at the bottom row, matching the activeIndex of 0 set by initBoard.
        this.activeRow = (LetterScramble)this.rows.elementAt(0);
        this.state = 3;
    }

    /**
     * Resets the word batch and selection, loads duplicates, images, host figures and HUD items,
     * and starts the theme; startNewGame and continueSavedGame both call it.
     */
    private final void initBoard() {
        this.words = new Vector();
        this.activeIndex = 0;
        this.loadDupes();
        Image tilesImage = null;
        Image hangmanImage = null;
        // A failed load is printed and leaves that image null for the animations built below.
        try {
            this.background = new Animation(GameEngine.loadImage("abg.png"));
            tilesImage = GameEngine.loadImage("anagrams.png");
            hangmanImage = GameEngine.loadImage("hangman.png");
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        // Tile strips from anagrams.png: six frames along the first tile row and three along the
        // second.
        this.tileTop = new Animation(tilesImage, 0, 0, AnagramGame.tileWidth, AnagramGame.tileHeight, 6);
        this.tileBottom = new Animation(tilesImage, 0, AnagramGame.tileHeight, AnagramGame.tileWidth, AnagramGame.tileHeight, 3);
        this.tileBottom.setFrameDelay(12);
        this.tileBottom.setReverse(1);
        // Hangman frames start at hangmanOffsetX and are one grid cell square, played once.
        this.hangmanSprite = new Animation(hangmanImage, AnagramGame.hangmanOffsetX, 0, AnagramGame.hangmanWidth, AnagramGame.hangmanHeight, 8, Animation.WRAP_RIGHT, 4);
        this.hangmanSprite.setMaxLoops(1);
        this.hangmanSprite.link(null);
        this.hangmanSprite.setFrameDelay(2);
        // The background layer is centred horizontally and inserted at index 0.
        this.cursor = new Layer(this.background);
        this.cursor.pos[0] = MovieGameScreen.gameWidth / 2;
        this.cursor.setY(0);
        this.insert(this.cursor, 0);
        try {
            this.hostLeft = new MenuScene(GameEngine.loadImage("host_2_left.png"));
            this.hostLeft.setBottom(MovieGameScreen.gameHeight);
            this.hostLeft.setX(MovieGameScreen.gameWidth);
            this.add(this.hostLeft);
            this.hostRight = new MenuScene(GameEngine.loadImage("host_1_left.png"));
            this.hostRight.setBottom(MovieGameScreen.gameHeight);
            // The second host sits one grid cell right of the first one's left edge, one depth
            // lower.
            this.hostRight.setX(this.hostLeft.getBounds()[0] + ArcadeGame.gridSize);
            this.hostRight.depth = this.hostLeft.depth - 1;
            this.add(this.hostRight);
            // Hide the hosts when they would overlap the stack of rows
            if (this.hostRight.getBounds()[1] < AnagramGame.tileHeight * 10 - AnagramGame.tileHeight / 3) {
                this.hostLeft.hide();
                this.hostRight.hide();
            }
        }
        catch (Exception ex2) {
            ex2.printStackTrace();
        }
        this.addNamedItem(this.canvas.getString("G_SCORE"), 7);
        this.addNamedItem(this.canvas.getString("G_LEVEL"), 2);
        this.playTheme();
        this.refreshHintText();
    }

    /**
     * Showing the menu stops the theme and renders each row. Hiding it refreshes the HUD, restarts
     * the theme and, unless the player is quitting, updates each row.
     */
    public final void setMenuVisible(final boolean b) {
        super.setMenuVisible(b);
        if (b) {
            GameEngine.manager.stopSound(AnagramGame.themeId);
            final Enumeration<LetterScramble> elements = this.rows.elements();
            while (elements.hasMoreElements()) {
                elements.nextElement().render();
            }
        }
        else {
            this.refreshHud();
            this.playTheme();
            if (this.state != STATE_QUIT) {
                final Enumeration<LetterScramble> elements2 = this.rows.elements();
                while (elements2.hasMoreElements()) {
                    elements2.nextElement().update();
                }
            }
        }
    }

    /**
     * Once per fallInterval frames it either adds a row and saves, or with 10 or more rows checks
     * for game over; at level 0 that is one row per 288 frames.
     */
    public final boolean onUpdate() {
        if (this.gameOver) {
            return true;
        }
        if (this.fallInterval > 0 && this.canvas.everyNthFrame(this.fallInterval)) {
            if (this.rows.size() >= 10) {
                // The board is full: the game ends once no row reports isSolved()
                boolean noneSolved = false;
                scan: {
                    if (this.rows.size() >= 10) {
                        final Enumeration<LetterScramble> elements = this.rows.elements();
                        while (elements.hasMoreElements()) {
                            if (elements.nextElement().isSolved()) {
                                noneSolved = false;
                                break scan;
                            }
                        }
                        noneSolved = true;
                    }
                }
                // Game over clears the saved game, then queues every row for the reveal that event
                // 2 drives in handleUpdate after 24 ticks.
                if (noneSolved) {
                    try {
                        this.canvas.clearSave();
                    }
                    catch (Exception ex2) {}
                    this.state = 6;
                    this.gameOver = true;
                    this.activeRow.reset();
                    this.pendingRows = new Vector();
                    final Enumeration<Object> elements2 = this.rows.elements();
                    while (elements2.hasMoreElements()) {
                        this.pendingRows.addElement(elements2.nextElement());
                    }
                    this.scheduleEvent(24, (byte)2);
                    this.listener = this;
                }
                // A full board never gets a new row, whether or not the game ended.
                return true;
            }
            this.addRow();
            try {
                this.saveGame();
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return true;
    }

    /**
     * The active row gets each key first through moveCursor, and only keys it does not consume
     * reach the state switch; states other than 1 and 2 ignore them.
     */
    public final void onGameKey(final int n) {
        final int gameAction = this.canvas.getGameAction(n);
        this.lastInputTime = System.currentTimeMillis();
        if (this.activeRow != null && this.activeRow.moveCursor(gameAction)) {
            return;
        }
        switch (this.state) {
            case 1: {
                switch (gameAction) {
                    // UP selects the next higher row and DOWN the lower one; game action 15 and
                    // KEY_STAR spend a hint, FIRE starts a swap, and KEY_POUND drops in a new row
                    // at once.
                    case Canvas.UP: {
                        this.selectNextRow();
                        return;
                    }
                    case Canvas.DOWN: {
                        this.selectPreviousRow();
                        return;
                    }
                    case 15:
                    case Canvas.KEY_STAR: {
                        this.useHint();
                        return;
                    }
                    case Canvas.FIRE: {
                        this.beginSwap();
                        return;
                    }
                    case Canvas.KEY_POUND: {
                        this.addRow();
                        return;
                    }
                    default: {
                        return;
                    }
                }
            }
            case 2: {
                // All keys are ignored while the active row's own state is 4.
                if (this.activeRow.getState() == 4) {
                    return;
                }
                switch (gameAction) {
                    case Canvas.UP: {
                        // Moving to another row ends the swap first.
                        this.releaseRow();
                        this.selectNextRow();
                        return;
                    }
                    case Canvas.DOWN: {
                        this.releaseRow();
                        this.selectPreviousRow();
                        return;
                    }
                    case 15:
                    case Canvas.KEY_STAR: {
                        this.useHint();
                        return;
                    }
                    case Canvas.FIRE: {
                        this.releaseRow();
                        return;
                    }
                    case Canvas.KEY_POUND: {
                        this.addRow();
                        return;
                    }
                    default: {
                        return;
                    }
                }
            }
            default: {
                break;
            }
        }
    }

    public final void onGameKeyRelease(final int n) {
    }

    public final void loadTheme() {
        AnagramGame.themeId = this.canvas.loadSound("theme");
    }

    public final int getScore() {
        return this.score;
    }

    public final void playTheme() {
        if (this.state == STATE_QUIT) {
            return;
        }
        MovieGameScreen.playSoundEffect(AnagramGame.themeId, 0);
    }

    public final boolean handleBack() {
        this.showQuitMenu();
        return false;
    }

    public final void closeMenu() {
        if (this.state == -1) this.score = 0; // only when the player quits
        super.closeMenu();
    }

    /**
     * The background spans the game area plus the HUD strip above it: it starts hudSize above this
     * layer's top and is that much taller.
     */
    public final Paintable createBackground() {
        return this.canvas.createButton(this.getBounds()[0], this.getBounds()[1] - ArcadeGame.hudSize, MovieGameScreen.gameWidth, MovieGameScreen.gameHeight + ArcadeGame.hudSize);
    }
}
