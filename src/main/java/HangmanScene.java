/*
 * Runs a hangman round on a fixed-size screen: the player moves a cursor over an on-screen
 * alphabet and picks a letter with fire, hits reveal positions of a hidden word, and misses draw
 * the next hangman frame. Static parts (the background, the word, the hangman frames) are painted
 * into an off-screen back buffer that is shown as the bottom layer, while the alphabet, the cursor
 * and the effects stay live layers. The outcome of each guess is chained through onEnd, keyed by
 * the id in a finished item's meta[2], and setting state to 1 hands input back to the cursor.
 * Round progress lives in a SaveState that is written after every guess, and the position reached
 * in the word file is kept in a separate record.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class HangmanScene extends ArcadeGame {
    /**
     * Sound handle from loadTheme; it stays -1 until loadTheme has run.
     */
    private static int themeId = -1;

    /**
     * Pixel sizes for the current gridSize, all fixed once by the static block below.
     */
    private static int letterWidth,
            letterHeight, hangmanFrameWidth, spriteWidth, spriteHeight;

    /**
     * Source rectangle of the frame strip within hangman.png, read by initScene.
     */
    public static int frameY, frameWidth, frameHeight;

    private BitmapFont layout;

    private Animation backgroundSprite, backBufferSprite, hangmanSprite,
            letterCellSprite, frameSprite;

    private Image backBuffer;

    private Graphics backGraphics;

    private Layer backgroundNode;

    private Container alphabetGroup, wordGroup, wordSlotGroup;

    /**
     * alphabetSprites is indexed by letter - 'a', and wordLetterSprites by position in the current
     * word.
     */
    private Layer[] alphabetSprites, wordLetterSprites;

    private Layer cursorSprite, selectedLetterSprite;

    /**
     * Holds the same row containers that alphabetGroup has as children, indexed by cursorRow.
     */
    private Vector letterRows;

    /**
     * cursorColumn counts letters from the left of the current row, hidden letters included, so it
     * indexes a row's children directly.
     */
    private int cursorColumn = 0, cursorRow = 0, rowCount;

    /**
     * lastKeyTime is the moment of the last key press, and repeatTime the moment of the last
     * auto-repeat (0 until the first repeat fires).
     */
    private long lastKeyTime, repeatTime;

    private static int letterGap;

    public static int smallGap;

    private static int margin;

    public static int boardBottomY, bottomMargin;

    /**
     * Set to 0 here; 1 pins the hangman frame to the top of the screen and moves the hosts flush
     * to the right and left edges.
     */
    public static int layoutMode;

    /**
     * Field use: maxValue is the score, mode the lives left, minValue the wrong guesses (hangman
     * frames drawn) in this round, letterFlags true for letters not yet picked, and flags true for
     * revealed word positions.
     */
    private SaveState gameState;

    /**
     * Number of words taken from the word file so far; it is persisted so that a restart continues
     * after the last word played.
     */
    private int wordPointer = 0;

    /**
     * When true, redrawWord bakes the whole word group (letters and slots) into the back buffer,
     * and otherwise only the underscore slots.
     */
    public static boolean drawWholeSet = true;

    /**
     * Score for each letter, indexed by letter - 'a' and added once for every position where a
     * guess matches.
     */
    private static int[] letterPoints = { 
    				// Points for A-Z
    				10, 30, 30, 20, 10, 40, 20, 40, 10, 8, 50, 10, 30, 10, 10, 30, 100, 10, 10, 10, 10, 40,
                    40, 8, 40, 100 };

    private Vector wordList;

    private MenuScene leftHost, rightHost;

    static {
        // Only the label sizes and frame height change between cases; the gaps always follow the
        // grid, e.g. gridSize 12 gives letterGap 3, smallGap 4 and margin 12.
        switch (gridSize) {
        case 8:
            letterWidth = 16;
            letterHeight = 16;
            hangmanFrameWidth = letterWidth;
            spriteWidth = gridSize;
            spriteHeight = gridSize;
            letterGap = gridSize / 4;
            smallGap = gridSize / 3;
            margin = gridSize;
            frameY = letterHeight;
            frameWidth = letterWidth;
            frameHeight = 4;
            break;

        case 12:
            letterWidth = 22;
            letterHeight = 21;
            hangmanFrameWidth = letterWidth;
            spriteWidth = gridSize;
            spriteHeight = gridSize;
            letterGap = gridSize / 4;
            smallGap = gridSize / 3;
            margin = gridSize;
            frameY = letterHeight;
            frameWidth = letterWidth;
            frameHeight = 3;
            break;

        case 18:
            letterWidth = 32;
            letterHeight = 32;
            hangmanFrameWidth = letterWidth;
            spriteWidth = gridSize;
            spriteHeight = gridSize;
            letterGap = gridSize / 4;
            smallGap = gridSize / 3;
            margin = gridSize;
            frameY = letterHeight;
            frameWidth = letterWidth;
            frameHeight = 4;
            break;

        case 24:
            letterWidth = 44;
            letterHeight = 43;
            hangmanFrameWidth = letterWidth;
            spriteWidth = gridSize;
            spriteHeight = gridSize;
            letterGap = gridSize / 4;
            smallGap = gridSize / 3;
            margin = gridSize;
            frameY = letterHeight;
            frameWidth = letterWidth;
            frameHeight = 5;
            break;

        case 36:
            letterWidth = 64;
            letterHeight = 64;
            hangmanFrameWidth = letterWidth;
            spriteWidth = gridSize;
            spriteHeight = gridSize;
            letterGap = gridSize / 4;
            smallGap = gridSize / 3;
            margin = gridSize;
            frameY = letterHeight;
            frameWidth = letterWidth;
            frameHeight = 8;
            break;

        default:
            letterWidth = 88;
            letterHeight = 88;
            hangmanFrameWidth = letterWidth;
            spriteWidth = gridSize;
            spriteHeight = gridSize;
            letterGap = gridSize / 4;
            smallGap = gridSize / 3;
            margin = gridSize;
            frameY = letterHeight;
            frameWidth = letterWidth;
            frameHeight = 8;
            break;
        }

        // The alphabet board sits one grid unit above the bottom of the game area.
        boardBottomY = MovieGameScreen.gameHeight - gridSize;
        bottomMargin = gridSize;
        layoutMode = 0;
    }

    public HangmanScene(MovieGameScreen canvas) {
        super(canvas);
    }

    /**
     * Selects the letter under the cursor and moves the cursor sprite onto it.
     */
    private final void selectLetterAtCursor() {
        // Walks the row's child list, because rows are linked layers rather than arrays; a column
        // past the end of the row leaves selectedLetterSprite null.
        Container row = (Container) letterRows.elementAt(cursorRow);

        int col = 0;
        selectedLetterSprite = null;
        for (Layer s = row.firstChild(); s != null; col++, s = s.next) {
            if (cursorColumn == col) {
                selectedLetterSprite = s;
                break;
            }
        }

        try {
            // The letter's x is relative to its row and the row's x is relative to alphabetGroup,
            // so all three are summed to get screen coordinates.
            cursorSprite.pos[0] = selectedLetterSprite.pos[0] + row.pos[0]
                    + alphabetGroup.pos[0];
            // Adding half of ascent plus descent to the top of the letter bounds gives the
            // vertical middle of the glyph line.
            cursorSprite.pos[1] = selectedLetterSprite.getBounds()[1]
                    + (layout.ascent + layout.descent) / 2 + row.pos[1]
                    + alphabetGroup.pos[1];
        } catch (java.lang.NullPointerException e) {
            // A null selection or sprite is only logged here, so the cursor keeps its old
            // position.
            System.out.println("sprite_cursor is " + cursorSprite);
            System.out.println("sprite_selected_letter is "
                    + selectedLetterSprite);
            System.out.println("row is " + row);
            System.out.println("scene_letters is " + alphabetGroup);
        }
    }

    /**
     * Counts every child of the current row, hidden letters included, because cursorColumn indexes
     * them the same way.
     */
    private final int currentRowSize() {
        Container row = (Container) letterRows.elementAt(cursorRow);
        int rowSize = 0;
        for (Layer s = row.firstChild(); s != null; rowSize++, s = s.next) {
        }
        return rowSize;
    }
    
    /**
     * Starts a fresh word: no position revealed yet and all 26 letters available again.
     */
    private final void initWord() {
        String text = nextWord();

        // Initialize save state object
        gameState.text = text;
        // count and flags are saved together with text, so that continueSavedGame can restore the
        // revealed positions.
        gameState.count = gameState.text.length();
        gameState.flags = new boolean[gameState.count];
        for (int i = 0; i < 26; i++) {
            gameState.letterFlags[i] = true;
        }
        // layoutWord places the word above alphabetGroup, so the alphabet must already be laid
        // out.
        layoutWord();
    }

    private final void layoutWord() {
        // Get current word
        String text = gameState.text;

        final int textLength = text.length();

        // Create word groups
        wordLetterSprites = new Layer[textLength];
        wordGroup = new Container();

        wordSlotGroup = new Container();

        // Lay out each character
        int offsetX = 0;

        // One underscore animation is shared by every slot layer, since the slots all look the
        // same and are never animated.
        Animation slotAnim = new Animation(new TextLabel(layout,
                canvas.getTextPool(), "_", null));

        // Every letter gets a cell as wide as "m", so the word has a fixed pitch whatever glyphs
        // it contains.
        Animation prototypeAnim = new Animation(new TextLabel(layout,
                canvas.getTextPool(), "m", null));
        Layer prototypeItem = new Layer(prototypeAnim);
        int itemWidth = prototypeItem.getBounds()[2];

        for (int i = 0; i < textLength; i++) {
            Layer item = new Layer(new Animation(new TextLabel(layout,
                    canvas.getTextPool(), String.valueOf(text.charAt(i)), null)));
            wordLetterSprites[i] = item;
            wordGroup.add(item);
            // Centres the glyph in its cell, e.g. itemWidth 10, letterGap 3 and a 6-pixel glyph at
            // index 1 give x = 13 + 2 = 15.
            item.setX(offsetX + (itemWidth - item.getBounds()[2]) / 2);
            offsetX += itemWidth + letterGap;
            // Letters start hidden, and a correct guess shows them.
            item.hide();

            item = new Layer(slotAnim);
            item.pos[0] = wordLetterSprites[i].pos[0];

            // Larger grids drop the underscore one extra descent below the baseline.
            int extra = (gridSize == 24 || gridSize == 48) ? 4 : 3;

            item.setBottom(wordLetterSprites[i].getBounds()[1] + layout.ascent
                    + (layout.descent * extra));

            // Slots are put at the front of the slot group, so their list order is the reverse of
            // the word; each one takes its x from the letter above it.
            wordSlotGroup.insert(item, 0);
        }

        wordGroup.add(wordSlotGroup);

        wordGroup.invalidate();
        // Puts the word bottomMargin pixels above the top of the alphabet board, centred across
        // the screen.
        wordGroup.setBottom(alphabetGroup.getBounds()[1] - bottomMargin);
        wordGroup.setX((MovieGameScreen.gameWidth - wordGroup.getBounds()[2]) / 2);
        insert(wordGroup, 50);

        // Bakes the freshly built word into the back buffer; callers that later change which
        // letters are shown must call redrawWord again.
        redrawWord();
    }

    private final String nextWord() {
        try {

            // A list that is missing or used up is refilled from the word file; a load failure is
            // only printed.
            if (wordList == null || wordList.size() == 0) {
                loadWords();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        String text = (String) wordList.elementAt(0);
        // Words are consumed from the head of the list, so each one is played once per load.
        wordList.removeElementAt(0);

        // Increment and save word pointer
        wordPointer++;
        // The pointer is saved before the word is played, so quitting in the middle of a word
        // moves on to the next word at the next load.
        saveWordPointer();

        return text;
    }

    /**
     * Builds the alphabet as centred rows of clickable letter cells, filling each row until the
     * next cell would cross the side margins.
     */
    private void layoutAlphabet() {
        // Initialize variables
        alphabetSprites = new Layer[26];
        alphabetGroup = new Container();

        letterRows = new Vector();

        int offsetY = 0;
        int offsetX = 0;

        Layer slot;

        Animation prototypeAnim = new Animation(new TextLabel(layout,
                canvas.getTextPool(), "m", null));

        Layer prototypeItem = new Layer(prototypeAnim);

        // Width and height of "m" set the uniform cell size used for every letter.
        int itemWidth = prototypeItem.getBounds()[2];
        int itemHeight = prototypeItem.getBounds()[3];

        // Loop for all characters; the inner loop advances the letter
        char i;
        String label;

        for (i = 0; i < 26;) {

            Container rowGroup = new Container();
            label = String.valueOf((char) (i + 'a'));
            slot = new Layer(new Animation(new TextLabel(layout, canvas
                    .getTextPool(), label, null)));

            // Widens the letter's bounds to a full cell centred on its origin and pads them by
            // smallGap vertically, so row widths and hit areas count the gaps.
            slot.animation.setBounds(new int[] { -(itemWidth + letterGap) / 2,
                    slot.getBounds()[1] - smallGap / 2, itemWidth + letterGap,
                    slot.getBounds()[3] + smallGap });

            // Repeat until we reach the end of line
            while (i < 26
                    && (rowGroup.getBounds()[2] + itemWidth + letterGap) < (MovieGameScreen.gameWidth - (margin << 1))) {
                // Add letter to row group
                rowGroup.add(slot);

                // The tag holds the lowercase letter that onGameKey reads back on fire.
                slot.tag = label;
                slot.listener = this;

                // Add letter to sprite list
                slot.meta[2] = (short) (i + 1);
                alphabetSprites[i] = slot;

                // Cells sit itemWidth + letterGap apart from x = 0 within the row, and the row
                // itself is centred afterwards.
                slot.setX(offsetX + (itemWidth - slot.getBounds()[2]) / 2);
                offsetX += itemWidth + letterGap;

                // Go to next letter
                i++;

                // Prepare next slot
                slot = new Layer(new Animation(new TextLabel(layout, canvas
                        .getTextPool(), String.valueOf((char) (i + 'a')), null)));
                slot.animation.setBounds(new int[] {
                        -(itemWidth + letterGap) / 2,
                        slot.getBounds()[1] - smallGap / 2,
                        itemWidth + letterGap, slot.getBounds()[3] + smallGap });

                label = String.valueOf((char) (i + 'a'));
            }

            rowGroup.invalidate();
            rowGroup.setY(offsetY);
            rowGroup.setX((MovieGameScreen.gameWidth - rowGroup.getBounds()[2]) / 2);
            alphabetGroup.add(rowGroup);
            letterRows.addElement(rowGroup);

            // The next row starts smallGap below the bottom of this one.
            offsetY = rowGroup.getBottom() + smallGap;
            offsetX = 0;
        }

        // Layouts with fewer than three rows are raised by one row pitch per missing row, e.g. two
        // rows with smallGap 4 and itemHeight 15 put the bottom at boardBottomY - 19.
        alphabetGroup.setBottom(boardBottomY - (3 - letterRows.size())
                * (smallGap + itemHeight));

        insert(alphabetGroup, 50);

        // Cached for the move methods, which wrap cursorRow with it.
        rowCount = letterRows.size();
    }

    private void redrawBackground() {
        // Repaints the full back buffer, which also erases any hangman frame and the baked word.
        drawPanelClip(0, MovieGameScreen.gameWidth, MovieGameScreen.gameHeight);
    }

    /**
     * Repaints only the band of the back buffer from offsetY down by clipHeight, so one area can
     * be erased before it is drawn again.
     */
    private void drawPanelClip(int offsetY, int clipWidth, int clipHeight) {
        backGraphics.setClip(0, offsetY, clipWidth, clipHeight);
        // The background is drawn around the horizontal centre, with the y given as gameHeight
        // minus half the image height.
        backgroundSprite.paint(backGraphics, MovieGameScreen.gameWidth >> 1, MovieGameScreen.gameHeight
                - (backgroundSprite.getBounds()[3] >> 1));
        // Resets to the full-screen clip so that later drawing into the buffer is not cut off.
        backGraphics.setClip(0, 0, MovieGameScreen.gameWidth, MovieGameScreen.gameHeight);
    }

    /**
     * A call with 0 only refreshes the score text in the HUD.
     */
    private void addScore(int points) {
        // Update game state score
        gameState.maxValue += points;

        String text = canvas.getString("G_SCORE");
        setNamedItemValue(text, gameState.maxValue);

        refreshHud();
    }

    /**
     * Lives are kept in gameState.mode; a call with 0 only refreshes the lives text in the HUD.
     */
    private void addLives(int lives) {
        // Update game state lives
        gameState.mode += lives;

        String text = canvas.getString("G_LIVES");
        setNamedItemValue(text, gameState.mode);

        refreshHud();
    }

    private void showCursor() {
        // State 1 is the only state in which onUpdate and onGameKey move the cursor or accept
        // fire.
        state = 1;
        cursorSprite.show();
    }

    /**
     * Maps Latin-1 accented vowels, C-cedilla and N-tilde to their plain letter with the same
     * case, so a guess of 'e' matches an accented e in the word; any other char is returned as is.
     */
    private static char stripAccent(char c) {

        switch (c) {
        case '\u00C0':
        case '\u00C1':
        case '\u00C2':
        case '\u00C3':
        case '\u00C4':
            return 'A';

        case '\u00C8':
        case '\u00C9':
        case '\u00CA':
        case '\u00CB':
            return 'E';

        case '\u00CC':
        case '\u00CD':
        case '\u00CE':
        case '\u00CF':
            return 'I';

        case '\u00D2':
        case '\u00D3':
        case '\u00D4':
        case '\u00D5':
        case '\u00D6':
        case '\u00D8':
            return 'O';

        case '\u00D9':
        case '\u00DA':
        case '\u00DB':
        case '\u00DC':
            return 'U';

        case '\u00E0':
        case '\u00E1':
        case '\u00E2':
        case '\u00E3':
        case '\u00E4':
            return 'a';

        case '\u00E8':
        case '\u00E9':
        case '\u00EA':
        case '\u00EB':
            return 'e';

        case '\u00EC':
        case '\u00ED':
        case '\u00EE':
        case '\u00EF':
            return 'i';

        case '\u00F2':
        case '\u00F3':
        case '\u00F4':
        case '\u00F5':
        case '\u00F6':
        case '\u00F8':
            return 'o';

        case '\u00F9':
        case '\u00FA':
        case '\u00FB':
        case '\u00FC':
            return 'u';

        case '\u00C7':
            return 'C';

        case '\u00E7':
            return 'c';

        case '\u00D1':
            return 'N';

        case '\u00F1':
            return 'n';

        default:
            return c;
        }
    }

    /**
     * Paints hangman frame image "h" + frameNumber + ".png" straight into the back buffer, where
     * it stays until the background is repainted.
     */
    private void drawHangmanFrame(int frameNumber) {
        try {
            Image image = GameEngine.loadImage("h" + frameNumber + ".png");
            // Display hangman frame
            Animation sprite = new Animation(image);

            int offsetY;
            switch (layoutMode) {
            case 1:
                offsetY = 0;
                break;

            default:
                // Centres the frame vertically in the top third of the space above the word, e.g.
                // a word top at 120 and a 60-pixel image give offsetY 20 and a centre at y 50; a
                // negative gap gives 0.
                offsetY = wordGroup.getBounds()[1]
                        - sprite.getBounds()[3];
                if (offsetY / 3 < 0)
                    offsetY = 0;
                else
                    offsetY = offsetY / 3;
                break;
            }

            sprite.paint(backGraphics, MovieGameScreen.gameWidth >> 1, offsetY
                    + (sprite.getBounds()[3] >> 1));

            canvas.transitionType = 1;
        } catch (Exception e) {
            // A missing image is only printed, and no frame is drawn.
            e.printStackTrace();
        }

    }

    /**
     * Word layers are shown only when guessed (or at game over), so the word is complete when
     * every position carries flag 4096, the flag the move methods treat as shown.
     */
    private boolean isWordComplete() {
        int textLength = gameState.text.length();

        for (int i = 0; i < textLength; i++) {
            if (!wordLetterSprites[i].hasFlag(4096)) {
                return false;
            }
        }

        return true;
    }
    
    /**
     * Erases the word's band of the back buffer, then draws into it the whole word group or just
     * the slots.
     */
    private void redrawWord() {
        drawPanelClip(wordGroup.getBounds()[1], MovieGameScreen.gameWidth, wordGroup.getBounds()[3]);
        wordGroup.show();
        
        if(drawWholeSet) {
        	wordGroup.draw(0, 0, backGraphics);
        	// Once baked into the buffer the group is hidden again, so the live scene does not
        	// draw it a second time.
        	wordGroup.hide();
        } else {
               
            wordSlotGroup.show();            
            // The slot group's own position is relative to wordGroup, so the parent's position is
            // passed as the draw offset.
            wordSlotGroup.draw(wordGroup.pos[0],wordGroup.pos[1], backGraphics);
            wordSlotGroup.hide(); 
        }

    }

    /**
     * Stores wordPointer as a 4-byte int in record "word_pointer"; a failed write is ignored.
     */
    private void saveWordPointer() {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();

            DataOutputStream output = new DataOutputStream(baos);
            output.writeInt(wordPointer);
            output.close();

            MovieGameScreen.saveRecord("word_pointer", baos.toByteArray());

        } catch (Exception e) {
        }
    }

    /**
     * Loads the next batch of up to 50 words for the current language, starting after the saved
     * pointer, and wraps to the start of the file when nothing is left past it.
     */
    private final void loadWords() {
        while (true) {
            String filename = "/words" + canvas.languageCode + ".txt";
            
            InputStream input = BoxArea.loadResource(filename);
            DataInputStream dataInput = new DataInputStream(input);

            String text = null;
            wordList = new Vector();

            try {
                // When the record is missing or unreadable, the pointer already in memory is kept.
                DataInputStream dataInputWordPointer = MovieGameScreen
                        .readRecord("word_pointer");
                wordPointer = dataInputWordPointer.readInt();
                dataInputWordPointer.close();
            } catch (Exception e) {
            }

            // Skip words already played
            try {
                // Skips by count, e.g. pointer 100 skips the first 100 words.
                for (int i = 0; i < wordPointer; i++) {
                    dataInput.readUTF();
                }
            } catch (Exception e) {
            }

            // Read up to 50 words
            try {
                // readUTF ends the loop by throwing at end of file; after 50 words the next word
                // is read and dropped here, but since the skip is by count it is returned on the
                // next load.
                for (int i = 0; (text = dataInput.readUTF()) != null
                        && i < 50; i++) {
                    wordList.addElement(text);
                }
            } catch (Exception e) {
            }
            try {
                dataInput.close();
            } catch (Exception e) {
            }

            // Stop if the end of the list was not reached
            if (text != null) {
                break;
            }

            // Reset pointer to 0
            wordPointer = 0;
            saveWordPointer();

            // Break if list has words to play
            if (wordList.size() != 0) {
                break;
            }
        }
    }
    
    public final void onEnd(Layer item) {
        // Ids chain the guess flow: 28 after a hit, 36 then 32 after a miss, 31 29 30 for a
        // finished word, 37 then 38 for a lost life, and 34 35 33 at game over.
        switch (item.meta[2]) {
        case 28:
            // After a hit, either the word is done and the bonus sequence starts, or the cursor
            // comes back and steps off the letter just picked, which is now hidden.
            if(isWordComplete())
            {
                leftHost.buildMenu();
                rightHost.buildMenu();
                
                showPendingItem(31, 24);
            }
            else
            {
                showCursor();
                moveRight();
            }
            break;

        // Display word completed
        case 31:
            String prompt = canvas.getString("M_HANGMAN_WORD_COMPLETE");
            createTextItem(prompt, (short) 29, 8 << 4);
            break;

        // Calculate bonus points
        case 29: {
            // Counts the alphabet letters still shown, i.e. never picked, e.g. 12 unused letters
            // give a bonus of 60.
            int leftCount = 0;
            for (int i = 0; i < 26; i++) {
                if (alphabetSprites[i].hasFlag(4096)) {
                    leftCount++;
                }
            }

            addScore(leftCount * 5);

            String text = canvas.getString("M_HANGMAN_BONUS")
                    + ": " + leftCount + " x 5" + " = " + (leftCount * 5);
            createTextItem(text, (short) 30, 6 << 4);
            break;
        }

        case 30: {
            // Clears both groups and repaints the whole buffer, erasing the old hangman frames
            // before the next word is laid out.
            alphabetGroup.clear();
            wordGroup.clear();
            redrawBackground();

            // The wrong-guess count is reset because each word begins with an empty gallows.
            gameState.minValue = 0;
            layoutAlphabet();
            
            initWord();
            showCursor();
            // showCursor does not move the cursor, so the new alphabet's letter at cursorRow and
            // cursorColumn is selected here.
            selectLetterAtCursor();
            
            try {
                saveState();
            } catch (Exception e) {
            }
            
            canvas.transitionType = 1;
            break;
        }
        
        // Manage incorrect answers
        case 36:
            // minValue counts the frames drawn so far, so it is both the index of the next frame
            // and the number of misses.
            drawHangmanFrame(gameState.minValue);
            gameState.minValue++;

            // Check if game is over
            showPendingItem(32, 6);
            break;

        // Check if game is over
        case 32:
            // After the last hangman frame, check lives
            if (gameState.minValue == 9) {
                showPendingItem(37, 24);
            } else {
                showCursor();
                moveRight();
                try {
                    saveState();
                } catch (Exception e) {
                }
            }
            break;

        // Check for lives
        case 37:
            // Still has lives left
            if (gameState.mode > 0) {
                // A life is spent and the same word goes on with its revealed letters kept,
                // starting again from an empty gallows.
                addLives(-1);
                gameState.minValue = 0;
                
                // Show life lost prompt
                String text = canvas.getString("G_LOST_LIFE");
                createTextItem(text, (short) 38, 6 << 4);
                
                // Save state
                try {
                    saveState();
                } catch (Exception e) {
                }
                
                break;
            }

            // No more lives, delete saved game
            canvas.clearSave();

            // Show correct word
            int textLength = gameState.text.length();

            // Shows every position not guessed, each with the cell effect at its centre, then
            // bakes the full word into the buffer.
            for (int i = 0; i < textLength; i++) {
                if (!wordLetterSprites[i].hasFlag(4096)) {
                    wordLetterSprites[i].show();
                    
                    Layer item1 = wordLetterSprites[i];
                    int x = item1.pos[0] + wordGroup.pos[0];
                    int y = item1.getBounds()[1]
                            + (layout.ascent + layout.descent) / 2
                            + wordGroup.pos[1];

                    add(new Layer(x, y, letterCellSprite.copy()));
                }
            }
            redrawWord();

            showPendingItem(34, 48);
            break;

        // Show game over prompt
        case 34:
            String text = canvas.getString("G_GAME_OVER");
            createTextItem(text, (short) 35, 6 << 4);
            break;

        // Check for new high score
        case 35:
            // updateProgress decides whether the score is a new record, and only then is the extra
            // prompt shown before leaving.
            if (canvas.updateProgress(gameState.maxValue)) {
                prompt = canvas.getString("G_NEW_HIGH_SCORE");
                createTextItem(prompt, (short) 33, 6 << 4);
            } else {
                canvas.requestSwitch();
            }

            break;

        case 33:
            canvas.requestSwitch();
            break;

        case 38:
            // Repaints the buffer to take the hangman frames off, then redraws the word on the
            // clean background.
            canvas.transitionType = 1;
            redrawBackground();

            redrawWord();
            
            moveRight();
            showCursor();
            break;

        default:
            super.onEnd(item);
            break;
        }
    }

    /**
     * Does nothing.
     */
    public final void finish() {

    }

    /**
     * Reads the save from canvas.readSave() rather than from the passed stream.
     */
    public final void loadState(DataInputStream input) throws IOException {
        DataInputStream saveInput = canvas.readSave();
        
        gameState = new SaveState();
        gameState.readFrom(saveInput);
        
        saveInput.close();
    }

    /**
     * Writes the whole SaveState to a byte array and hands it to the canvas in one call; callers
     * ignore any failure.
     */
    private void saveState() throws IOException {
        // Stream for writing state data
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream output = new DataOutputStream(baos);

        // Save game state to stream
        gameState.writeTo(output);
        output.close();

        canvas.saveBytes(baos.toByteArray());
    }

    public final void requestNewGame() {
    	// Starts at once only when showNewGameMenu returns false.
    	if(!showNewGameMenu()) startNewGame();
    }

    public final void startNewGame() {
        // initScene must run first because initWord lays the word out above the alphabet that it
        // builds.
        initScene();
        
        gameState = new SaveState();

        // Zero-delta calls fill in the HUD score and lives from the new SaveState.
        addScore(0);
        addLives(0);
        initWord();
        showCursor();
    }

    /**
     * Rebuilds a round from the save: scene, word, the latest hangman frame, revealed letters,
     * used letters, and then the HUD.
     */
    public final void continueSavedGame() throws IOException {
        DataInputStream dataInput = canvas.readSave();

        // Load saved hangman from stratch
        gameState = new SaveState();
        gameState.readFrom(dataInput);
        dataInput.close();

        // Initialize scene
        initScene();
        
        // Display the saved word
        layoutWord();
        
        // minValue is the number of frames drawn, so the most recent one has index minValue - 1;
        // no frame is drawn before the first miss.
        if(gameState.minValue > 0)
       	    drawHangmanFrame(gameState.minValue - 1);

        // layoutWord baked the word with every letter hidden, so visibility is set from flags and
        // the word is redrawn below.
        for (int i = 0; i < gameState.count; i++) {
            if (gameState.flags[i]) {
                wordLetterSprites[i].show();
            } else {
                wordLetterSprites[i].hide();
            }
        }

        // Remove letters from selection view
        for (int i = 0; i < 26; i++) {
            // Letters already picked are hidden, so the cursor moves skip them.
            if (gameState.letterFlags[i]) {
                alphabetSprites[i].show();
            } else {
                alphabetSprites[i].hide();
            }
        }

        // Re-display score and lives
        addScore(0);
        addLives(0);
        
        redrawWord();

        // Show cursor
        cursorColumn = 0;
        cursorRow = 0;
        // Column 0 of row 0 is 'a', so if it was already used the cursor steps right to the first
        // letter still shown.
        if (!gameState.letterFlags['a' - 'a']) {
            moveRight();
        }
        showCursor();
    }

    private final void initScene() {
        // Builds every image and layer the round needs; it must run before layoutWord,
        // drawHangmanFrame or the cursor code, all of which use its results.
        layout = canvas.getFont();

        // Create background to be drawn on
        backBuffer = GameEngine.createBlankImage(MovieGameScreen.gameWidth, MovieGameScreen.gameHeight);
        backGraphics = backBuffer.getGraphics();
        // The back buffer is wrapped as an animation so that backgroundNode can show it as a
        // normal layer.
        backBufferSprite = new Animation(backBuffer);

        // Load background and hangman images
        Image hud = null;

        try {
            backgroundSprite = new Animation(
                    GameEngine.loadImage("hbg.png"));
            hud = GameEngine.loadImage("hangman.png");
            
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Regions of hangman.png: the cursor is the top-left letterWidth by letterHeight cell, and
        // the frame strip lies below it at frameY.
        hangmanSprite = new Animation(hud, 0, 0, letterWidth, letterHeight, 1);
        frameSprite = new Animation(hud, 0, frameY, frameWidth, frameHeight, 1);
        
        // Initialize animation

        letterCellSprite = new Animation(hud, hangmanFrameWidth, 0,
                spriteWidth, spriteHeight, 8, Animation.WRAP_RIGHT, 4);
        letterCellSprite.setMaxLoops(1);
        letterCellSprite.link(null);
        letterCellSprite.setFrameDelay(2);

        
        // Add back buffer as background layer
        backgroundNode = new Layer(backBufferSprite);
        backgroundNode.setX(0);
        backgroundNode.setY(0);
        // Depth 0 keeps the back buffer behind every other layer.
        insert(backgroundNode, 0);

        redrawBackground();

        layoutAlphabet();

        // Initialize cursor
        cursorSprite = new Layer(hangmanSprite);
        insert(cursorSprite, 10);
        // Puts the cursor on the letter at the current row and column of the new alphabet.
        selectLetterAtCursor();

        try {
            Image bSide = GameEngine
                    .loadImage("host_2_left.png");
            
            leftHost = new MenuScene(bSide);
            if (layoutMode == 0) {
                // The host images sit above the alphabet, raised by three grid units and inset by
                // a quarter grid unit in layout mode 0, or one grid unit up and flush to the edges
                // otherwise.
                leftHost.setBottom(alphabetGroup
                        .getBounds()[1] - gridSize * 3);
                leftHost.setRight(MovieGameScreen.gameWidth - gridSize/4);
            } else {
                leftHost.setBottom(alphabetGroup
                        .getBounds()[1] - gridSize);
                leftHost.setRight(MovieGameScreen.gameWidth);
            }
            leftHost.depth = 25;
            add(leftHost);

            // On grids larger than 8 a frame strip is placed under each host, one depth level
            // below it.
            if (gridSize > 8) {
                Layer item = new Layer(frameSprite);
                item.pos[0] = leftHost.pos[0];

                int y = leftHost.getBottom();
                item.pos[1] = y;
                item.depth = leftHost.depth - 1;
                add(item);
            }
            
            Image gSide = GameEngine.loadImage("host_1_right.png");
            
            rightHost = new MenuScene(gSide);
            if (layoutMode == 0) {
                rightHost.setBottom(leftHost.getBottom());
                rightHost.setX(gridSize/4);
            } else {
                rightHost.setBottom(leftHost.getBottom());
                rightHost.setX(0);
            }
            rightHost.depth = 25;
            add(rightHost);
            
            if (gridSize > 8) {
                Layer item = new Layer(frameSprite);
                item.pos[0] = rightHost.pos[0];

                int y = rightHost.getBottom();
                item.pos[1] = y;
                item.depth = rightHost.depth - 1;

                add(item);
            }
           
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        String text = canvas.getString("G_SCORE");
        // Adds the score and lives labels to the HUD that addScore and addLives later update by
        // the same text.
        addNamedItem(text, 7);

        text = canvas.getString("G_LIVES");
        addNamedItem(text, 1);

        playTheme();
    }

    /**
     * Gives held-key repeat in state 1, at most one move per update, checking left, right, up and
     * down in that order.
     */
    public final boolean onUpdate() {
        switch (state) {
        case 1:

            if (canvas.isKeyDown(Canvas.LEFT)
                    && canRepeatKey()) {
                moveLeft();
            } else if (canvas.isKeyDown(Canvas.RIGHT)
                    && canRepeatKey()) {
                moveRight();
            } else if (canvas.isKeyDown(Canvas.UP)
                    && canRepeatKey()) {
                moveUp();
            } else if (canvas.isKeyDown(Canvas.DOWN)
                    && canRepeatKey()) {
                moveDown();
            }
            break;
        }
            return true;
    }

    /**
     * First repeat comes 250 ms after the press and then every 100 ms, e.g. a press at 0 ms
     * repeats near 250, 350, 450, limited by how often onUpdate runs.
     */
    private boolean canRepeatKey() {
        long time = System.currentTimeMillis();

        if (repeatTime == 0 && time - lastKeyTime >= 250) {
            repeatTime = time;
            return true;
        } else if (repeatTime > 0 && time - repeatTime >= 100) {
            repeatTime = time;
            return true;
        }

        return false;
    }

    /**
     * Resetting both times here starts a new 250 ms wait before repeat on every press.
     */
    public final void onGameKey(int k) {
        lastKeyTime = System.currentTimeMillis();
        repeatTime = 0;

        int action = canvas.getGameAction(k);

        switch (state) {
        case 1:
            switch (action) {
            case Canvas.UP:
                moveUp();
                break;

            case Canvas.DOWN:
                moveDown();
                break;

            case Canvas.LEFT:
                moveLeft();
                break;

            case Canvas.RIGHT:
                moveRight();
                break;

            case Canvas.FIRE: {
                // State 2 ignores input until onEnd calls showCursor again.
                state = 2;
                
                // Hide cursor and chosen letter
                cursorSprite.hide();
                // Hiding the picked letter takes it out of the cursor's path, since the move
                // methods skip letters that are not shown.
                selectedLetterSprite.hide();

                // Add effect at the cursor position
                add(new Layer(cursorSprite.pos[0], cursorSprite.pos[1],
                        letterCellSprite.copy()));

                String sVal = (String) selectedLetterSprite.tag;
                
                // Check word
                boolean found = false;

                // Marks the letter as used in the save, so a continued game hides it again.
                gameState.letterFlags[sVal.charAt(0) - 'a'] = false;
                String text = gameState.text;
                
                char cFindLetter = sVal.charAt(0);
                
                for (int i = 0; i < text.length(); i++) {

                    // Accented letters in the word are stripped before comparing, so one guess can
                    // match plain and accented forms.
                    if(cFindLetter == stripAccent(text.charAt(i))) {
                        found = true;
                        break;
                    }
                }

                if (found) {
                    leftHost.buildMenu();
                    rightHost.buildMenu();
                    
                    int textLength = gameState.text.length();
                	char letter = sVal.charAt(0);
                    
                    // Every matching position is revealed and scored, e.g. 'e' in "tree" adds 2 ×
                    // 10 = 20.
                    for (int i = 0; i < textLength; i++) {                    	
                        char c1 = stripAccent(gameState.text.charAt(i));
                        
                        if(letter == c1) {
	                        Layer item1 = wordLetterSprites[i];
	                        item1.show();

	                        int x = item1.pos[0] + wordGroup.pos[0];
	                        int y = item1.getBounds()[1]
	                                + (layout.ascent + layout.descent) / 2
	                                + wordGroup.pos[1];
	                        
	                        add(new Layer(x, y, letterCellSprite.copy()));
	                        
	                        // Add score
	                        addScore(letterPoints[letter - 'a']);
	                        
	                        // Mark letter as revealed
	                        gameState.flags[i] = true;
                        }
                    }
                    
                    // Bakes the revealed letters into the back buffer before the pending hit item
                    // runs.
                    redrawWord();
                    
                    showPendingItem(28, 24);
                } else {
                    // A miss queues id 36, which draws the next hangman frame in onEnd.
                    showPendingItem(36, 24);
                }
                
                try {
                    // Saved after every guess, hit or miss, so a continued game holds the same
                    // letters and frames.
                    saveState();
                } catch (Exception e) {
                    // Ignore if an exception occurs
                }
                
                break;
            }
            }
        }
    }
    
    /**
     * Steps left with wrap inside the row until a shown letter is found; a full lap back to the
     * start column instead drops to the row below.
     */
    private final void moveLeft() {
        int valueToReach = cursorColumn;

        // Move cursor left while skipping hidden letters
        do {
            cursorColumn--;

            if (cursorColumn < 0) {
                // Wraps to the last column of the row.
                cursorColumn = currentRowSize() - 1;
            }

            selectLetterAtCursor();

        } while (!selectedLetterSprite.hasFlag(4096) && cursorColumn
                != valueToReach);

        // Switch to the next row if no other letter is left on this row
        if (cursorColumn == valueToReach) {
            // The move methods call each other until a shown letter is found, so at least one
            // alphabet letter must still be shown.
            moveDown();
        }
    }

    /**
     * Steps right with wrap inside the row until a shown letter is found; a full lap back to the
     * start column instead goes to the row above.
     */
    private final void moveRight() {
        int valueToReach = cursorColumn;

        // Move cursor right while skipping hidden letters
        do {
            cursorColumn++;

            if (cursorColumn == currentRowSize()) {
                cursorColumn = 0;
            }

            selectLetterAtCursor();

        } while (!selectedLetterSprite.hasFlag(4096) && cursorColumn
                != valueToReach);

        // Switch to the previous row if no other letter is left on this row
        if (cursorColumn == valueToReach) {
            moveUp();
        }
    }

    /**
     * Rows are centred, so the column shifts by half the change in row length to stay under
     * roughly the same x, e.g. going from 9 letters to 7 moves column 4 to 3.
     */
    private final void moveUp() {
        int previousRowSize = currentRowSize();

        cursorRow--;
        if (cursorRow < 0) {
            cursorRow = rowCount - 1;
        }

        int newRowSize = currentRowSize();
        // Integer division rounds toward zero, so a row one letter shorter or longer keeps the
        // column as it is.
        cursorColumn -= (previousRowSize - newRowSize) / 2;

        if (cursorColumn < 0) {
            cursorColumn = 0;
        }

        if (cursorColumn >= newRowSize) {
            cursorColumn = newRowSize - 1;
        }

        selectLetterAtCursor();

        // Skip to a visible letter if the selected one is hidden
        if (!selectedLetterSprite.hasFlag(4096)) {
            // A hidden target makes the cursor search right, and that search may in turn move up
            // again.
            moveRight();
        }
    }

    /**
     * Same as moveUp but downward with wrap, then searches left from a hidden target.
     */
    private final void moveDown() {
        int previousRowSize = currentRowSize();

        cursorRow++;
        if (cursorRow == rowCount) {
            cursorRow = 0;
        }

        int newRowSize = currentRowSize();
        cursorColumn -= (previousRowSize - newRowSize) / 2;

        if (cursorColumn < 0) {
            cursorColumn = 0;
        }

        if (cursorColumn >= newRowSize) {
            cursorColumn = newRowSize - 1;
        }

        selectLetterAtCursor();

        // Skip to a visible letter if the selected one is hidden
        if (!selectedLetterSprite.hasFlag(4096)) {
            moveLeft();
        }
    }

    public final void onGameKeyRelease(int k) {
    }

    public final void loadTheme() {
    	themeId = canvas.loadSound("theme");       
    }

    /**
     * Reports 0 while quitting, in state -1, or before any game state exists.
     */
    public final int getScore() {    	
    	if(state == STATE_QUIT) 
    		return 0;
    	else if(state != -1 && gameState != null)               	
        	return gameState.maxValue;
    	else
    		return 0;
    }

    public final void setMenuVisible(boolean visible) {
        super.setMenuVisible(visible);

        // The theme stops while a menu is open and restarts, along with a HUD refresh, when the
        // menu closes.
        if (visible) {
            GameEngine.manager.stopSound(themeId);
        } else {
            refreshHud();
            playTheme();
        }
    }

    public final void playTheme() {
        if (state == STATE_QUIT)
            return;

        // Plays the sound loaded by loadTheme; nothing plays while quitting.
        MovieGameScreen.playSoundEffect(themeId, 0);
    }

    public final boolean handleBack() {
        // Returning false after opening the quit menu.
        showQuitMenu();
        return false;
    }

    public final void closeMenu() {
        if (state == -1) gameState.maxValue = 0; // only when the player quits
        super.closeMenu();
    }

    /**
     * The panel starts hudSize above the scene's bounds and is that much taller than the game
     * area, so it also covers the HUD strip.
     */
    public final Paintable createBackground() {
        return canvas.createButton(getBounds()[0],
                getBounds()[1] - hudSize,
                MovieGameScreen.gameWidth, MovieGameScreen.gameHeight + hudSize);
    }
}
