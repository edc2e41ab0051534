import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A playable arcade screen that also acts as its own listener for layer ends, layer events and
 * scheduled updates.
 */
public final class WordSearchScreen
extends ArcadeGame {
    /**
     * Side of one grid cell in pixels, chosen once by the static block from ArcadeGame.gridSize;
     * every pixel position on the board is a multiple of it.
     */
    private static int cellSize;
    /**
     * Set to 10 in every branch of the static block, as is gridCols, so the board image is 10
     * cells each way.
     */
    private static int gridRows;
    private static int gridCols;
    /**
     * Top margin used by positionBoard before it may lift the board above the title label.
     */
    private static int boardOffsetY;
    /**
     * Letters indexed [col][row]; a space marks an empty cell during generation, and bit 0x8000
     * (32768) is ORed in once a letter belongs to a found word, so readers mask it off with 32767
     * or subtract 32768.
     */
    private char[][] grid;
    /**
     * Indexed by word length: the number of entries of that length in the language's word list,
     * used by loadWords as the bound for random picks; lengths 0 to 3 hold 0 because no words of
     * those lengths are picked.
     */
    private int[] letterWeights;
    /**
     * Number of word slots shuffled and saved; 10 matches the picks made in loadWords, and
     * continueSavedGame overwrites it from the save.
     */
    private static int wordCount = 10;
    /**
     * Puzzle words; a slot becomes null when its word is found or cannot be placed, which removes
     * it from matching, from the word list and from the save.
     */
    private String[] words;
    /**
     * Counts the words still to find; onPuzzleComplete treats 0 as a cleared puzzle.
     */
    private int wordsRemaining;
    /**
     * Single frame drawn behind each letter of the word-list images.
     */
    private Animation cellBackTile;
    /**
     * Off-screen image shared by all instances, created by setUpBoard only when absent and dropped
     * by finish; drawBoard and drawCell paint everything on the board into it.
     */
    private static Image boardImage;
    private Animation boardTile;
    private Animation bgTile;
    /**
     * Animated cursor tile shown on the cursor cell in state 1.
     */
    private Animation wordTile;
    /**
     * Two-frame tile drawn along the current selection path.
     */
    private Animation pathTile;
    /**
     * Two-frame tile for cells not yet part of a found word, alternating in a checkerboard.
     */
    private Animation blankTile;
    /**
     * Two-frame tile for found letters; also the sprite of the moving highlight and the source of
     * the letter backs in the word list.
     */
    private Animation foundTile;
    private Layer backgroundSprite;
    private Container boardLayer;
    private Layer cursorSprite;
    private Layer selectionSprite;
    private Layer titleLabel;
    private MenuScene hostLeftSprite;
    private MenuScene hostRightSprite;
    /**
     * {col, row} of the cursor, which is also the start cell of the selection path and, after a
     * reverse match, the far end of the found word.
     */
    private int[] cursorCell;
    /**
     * {col, row} of the highlight as it steps along a found word in state 6.
     */
    private int[] pathHead;
    /**
     * Single bit for one of eight directions, counterclockwise: 1 right, 2 up-right, 4 up, 8
     * up-left, 16 left, 32 down-left, 64 down, 128 down-right, as decoded by the column and row
     * switches throughout the class.
     */
    private int direction;
    /**
     * Running count of letters rendered by buildWordImages, never reset, so the tile-frame
     * alternation carries on across words and across calls.
     */
    private static int letterIndex;
    /**
     * Sound handle set by loadTheme, -1 until then.
     */
    private static int themeId = -1;
    /**
     * Slot i (1 to 8) counts words placed with direction bit 1 << (i - 1); slot 0 is unused.
     * nextDirectionBit prefers the lowest count.
     */
    private int[] directionCounts;
    /**
     * Per-word flags, indexed like directionCounts, marking directions already tried for the word
     * being placed.
     */
    private boolean[] directionUsed;
    /**
     * Countdown shown in the HUD, lowered by one on each counted event 16 and capped at 99 after a
     * time bonus.
     */
    private int timeRemaining;
    private int level;
    /**
     * Length of the selection path, kept between 3 and 9 by the UP and DOWN keys.
     */
    private int selectionLength;
    /**
     * Rendered word rows, index-aligned with words; a slot is null where words was null when the
     * images were built.
     */
    private Animation[] wordImages;
    private Container wordListLayer;
    /**
     * Number of word-list layers still moving; showWordList and hideWordList refuse to start while
     * it is above zero.
     */
    private int animationsPending = 0;
    /**
     * State to restore when the word list closes.
     */
    private int savedState2;
    /**
     * Steps the highlight has taken in the current pass over a found word.
     */
    private int pathStep;
    /**
     * Bits the selection direction may take; 255 allows all eight.
     */
    private int directionMask;
    /**
     * Completed highlight passes; the third ends the found-word animation.
     */
    private int attemptCount;
    /**
     * Ticks between countdown events; starts at 48 and drops by 4 per cleared puzzle until it
     * reaches 24.
     */
    private short delay = (short)48;
    /**
     * Points so far, shown through setScore and written to the save.
     */
    private int score;

    static {
        // Maps the platform grid size to cell size and board margin; any size not listed takes the
        // default of 24-pixel cells, and every branch keeps a 10 by 10 board. For example gridSize
        // 12 gives 16-pixel cells and a 160 by 160 board image.
        switch (ArcadeGame.gridSize) {
            case 8: {
                cellSize = 10;
                gridRows = 10;
                gridCols = 10;
                boardOffsetY = 6;
                break;
            }
            case 12: {
                cellSize = 16;
                gridRows = 10;
                gridCols = 10;
                boardOffsetY = 2;
                break;
            }
            default: {
                cellSize = 24;
                gridRows = 10;
                gridCols = 10;
                boardOffsetY = 10;
                break;
            }
            case 24: {
                cellSize = 32;
                gridRows = 10;
                gridCols = 10;
                boardOffsetY = 19;
                break;
            }
            case 36: {
                cellSize = 48;
                gridRows = 10;
                gridCols = 10;
                boardOffsetY = 20;
                break;
            }
            case 48: {
                cellSize = 64;
                gridRows = 10;
                gridCols = 10;
                boardOffsetY = 45;
            }
        }
    }

    /**
     * Releases the tile animations and drops the shared board image so the next setUpBoard
     * allocates a fresh one; the title label is disposed only when one exists.
     */
    public final void finish() {
        this.boardTile.clear();
        this.wordTile.clear();
        this.pathTile.clear();
        this.boardTile.clear();
        this.foundTile.clear();
        this.blankTile.clear();
        boardImage = null;
        if (this.titleLabel != null) {
            this.titleLabel.dispose();
        }
    }

    /**
     * Allocates the two coordinate pairs and the nine-slot direction tables, slot 0 unused; the
     * board and words are not built until startNewGame or continueSavedGame.
     */
    public WordSearchScreen(MovieGameScreen screen) {
        super(screen);
        this.listener = this;
        this.cursorCell = new int[2];
        this.pathHead = new int[2];
        this.directionCounts = new int[9];
        this.directionUsed = new boolean[9];
        this.directionMask = 255;
    }

    /**
     * Repaints the whole board image in three passes: background crop and checkerboard cell tiles,
     * then the selection path through draw and, in state 6, the highlight sprite, then the letters
     * when drawLetters is true. Passing false leaves the cells blank, which showWordList and
     * setMenuVisible use to hide the letters.
     */
    private void drawBoard(boolean drawLetters) {
        int x;
        Graphics graphics = WordSearchScreen.boardImage.getGraphics();
        int y = 0;
        // One label and one layer are reused for every letter; only the text changes per cell.
        TextLabel textLabel = new TextLabel(this.canvas.getFont(), this.canvas.getTextPool(), "A", null);
        Layer layer = new Layer(new Animation(textLabel));
        // Offsets the background by the board layer's origin so the crop inside the image lines up
        // with the background around the board on screen.
        this.backgroundSprite.draw(0 - this.boardLayer.getBounds()[0], 0 - this.boardLayer.getBounds()[1], graphics);
        int row = 0;
        while (row < WordSearchScreen.gridRows) {
            x = 0;
            int col = 0;
            do {
                if (col >= WordSearchScreen.gridCols) break;
                // the high bit marks letters that belong to a found word
                if ((this.grid[col][row] & 32768) > 0) {
                    // An odd col + row takes frame 1, giving a checkerboard; e.g. cell (3, 4) sums
                    // to 7 and takes frame 1.
                    if ((col + row) % 2 == 1) {
                        this.foundTile.setIndex(1);
                    } else {
                        this.foundTile.setIndex(0);
                    }
                    // Tiles are painted at the cell center, half a cell in from its corner: with
                    // 24-pixel cells, cell (2, 0) is painted at (60, 12).
                    this.foundTile.paint(graphics, x + WordSearchScreen.cellSize / 2, y + WordSearchScreen.cellSize / 2);
                } else {
                    if ((col + row) % 2 == 1) {
                        this.blankTile.setIndex(1);
                    } else {
                        this.blankTile.setIndex(0);
                    }
                    this.blankTile.paint(graphics, x + WordSearchScreen.cellSize / 2, y + WordSearchScreen.cellSize / 2);
                }
                x += WordSearchScreen.cellSize;
                ++col;
            } while (true);
            y += WordSearchScreen.cellSize;
            ++row;
        }
        // Paints the selection path for states 2 and 6 into the image; draw ignores its x and y
        // arguments.
        this.draw(graphics, 0, 0);
        if (this.state == 6) {
            // The highlight sprite is shown only long enough to be drawn into the image and then
            // hidden, so it appears on screen only through the board image.
            this.selectionSprite.show();
            // cellToPixel adds the board animation's origin, so it is subtracted again here to get
            // image pixels.
            int headX = this.cellToPixel(this.pathHead[0], this.pathHead[1])[0];
            int headY = this.cellToPixel(this.pathHead[0], this.pathHead[1])[1];
            this.selectionSprite.draw(WordSearchScreen.cellSize / 2 + headX - this.boardTile.getBounds()[0], WordSearchScreen.cellSize / 2 + headY - this.boardTile.getBounds()[1], graphics);
            this.selectionSprite.hide();
        }
        if (!drawLetters) return;
        row = 0;
        y = 0;
        while (row < WordSearchScreen.gridRows) {
            x = 0;
            int col = 0;
            do {
                if (col >= WordSearchScreen.gridCols) break;
                // Centers the glyph in the cell using the label's current bounds.
                layer.setX(x + (WordSearchScreen.cellSize - layer.getBounds()[2]) / 2);
                layer.setY(y + (WordSearchScreen.cellSize - layer.getBounds()[3]) / 2);
                // Cells still holding a space draw no letter.
                if (this.grid[col][row] != ' ') {
                    if (this.grid[col][row] < 32768) {
                        textLabel.setText(String.valueOf(this.grid[col][row]));
                    } else {
                        // Strips the found mark so the letter itself is shown.
                        textLabel.setText(String.valueOf((char)(this.grid[col][row] - 32768)));
                    }
                    layer.draw(0, 0, graphics);
                }
                x += WordSearchScreen.cellSize;
                ++col;
            } while (true);
            y += WordSearchScreen.cellSize;
            ++row;
        }
    }

    /**
     * Repaints a single cell with the path tile and its letter; the highlight steps in
     * handleUpdate use it to update only the cell the highlight leaves and the one it enters
     * instead of the whole board.
     */
    private final void drawCell(int col, int row) {
        int pixelY;
        Graphics graphics = WordSearchScreen.boardImage.getGraphics();
        int pixelX = this.cellToPixel(col, row)[0];
        pixelY = this.cellToPixel(col, row)[1];
        // Path frame follows the checkerboard parity of the cell, matching the tiles drawBoard
        // laid down.
        this.pathTile.setIndex((col + row) % 2);
        this.pathTile.paint(graphics, WordSearchScreen.cellSize / 2 + pixelX - this.boardTile.getBounds()[0], WordSearchScreen.cellSize / 2 + pixelY - this.boardTile.getBounds()[1]);
        TextLabel textLabel = new TextLabel(this.canvas.getFont(), this.canvas.getTextPool(), "A", null);
        Layer layer = new Layer(new Animation(textLabel));
        if (this.state == 6) {
            this.selectionSprite.show();
            int headX = this.cellToPixel(this.pathHead[0], this.pathHead[1])[0];
            int headY = this.cellToPixel(this.pathHead[0], this.pathHead[1])[1];
            this.selectionSprite.draw(WordSearchScreen.cellSize / 2 + headX - this.boardTile.getBounds()[0], WordSearchScreen.cellSize / 2 + headY - this.boardTile.getBounds()[1], graphics);
            this.selectionSprite.hide();
        }
        // Position comes straight from col and row times cellSize, which are already image pixels.
        layer.setX(col * WordSearchScreen.cellSize + (WordSearchScreen.cellSize - layer.getBounds()[2]) / 2);
        layer.setY(row * WordSearchScreen.cellSize + (WordSearchScreen.cellSize - layer.getBounds()[3]) / 2);
        if (this.grid[col][row] == ' ') return;
        if (this.grid[col][row] < 32768) {
            textLabel.setText(String.valueOf(this.grid[col][row]));
        } else {
            textLabel.setText(String.valueOf((char)(this.grid[col][row] - 32768)));
        }
        layer.draw(0, 0, graphics);
    }

    /**
     * Builds the screen's layers: the shared board image, tiles cut from the sheet, background,
     * board container, cursor, the two host sprites, the HUD items and the countdown. updateTitle
     * must run before positionBoard, which reads the title label's bounds.
     */
    private void setUpBoard() {
        if (WordSearchScreen.boardImage == null) {
            // Width uses gridRows and height gridCols; both are 10, so the image is square.
            WordSearchScreen.boardImage = GameEngine.createBlankImage(WordSearchScreen.gridRows * WordSearchScreen.cellSize, WordSearchScreen.gridCols * WordSearchScreen.cellSize);
        }
        this.boardTile = new Animation(WordSearchScreen.boardImage);
        Image image = null;
        try {
            this.bgTile = new Animation(GameEngine.loadImage("wsbg.png"));
            image = GameEngine.loadImage("wordsearch.png");
        }
        catch (Exception exception) {
            // missing artwork is tolerated
        }
        // Tiles are cut at cell-sized offsets from one sheet: blank at the origin, found two cells
        // right, path four cells right, and the cursor and the letter back on the second cell row.
        this.wordTile = new Animation(image, 0, WordSearchScreen.cellSize, WordSearchScreen.cellSize, WordSearchScreen.cellSize, 3);
        this.wordTile.setFrameDelay(12);
        this.wordTile.setReverse(1);
        this.foundTile = new Animation(image, WordSearchScreen.cellSize << 1, 0, WordSearchScreen.cellSize, WordSearchScreen.cellSize, 2);
        this.pathTile = new Animation(image, WordSearchScreen.cellSize << 2, 0, WordSearchScreen.cellSize, WordSearchScreen.cellSize, 2);
        this.blankTile = new Animation(image, 0, 0, WordSearchScreen.cellSize, WordSearchScreen.cellSize, 2);
        this.cellBackTile = new Animation(image, WordSearchScreen.cellSize << 2, WordSearchScreen.cellSize, WordSearchScreen.cellSize, WordSearchScreen.cellSize, 1);
        this.updateTitle();
        this.backgroundSprite = new Layer(this.bgTile);
        this.backgroundSprite.pos[0] = MovieGameScreen.gameWidth / 2;
        this.backgroundSprite.setY(0);
        this.insert(this.backgroundSprite, 0);
        // The board container takes its bounds from the board image animation.
        this.boardLayer = new Container(this.boardTile.getBounds()[0], this.boardTile.getBounds()[1], this.boardTile.getBounds()[2], this.boardTile.getBounds()[3]);
        this.boardLayer.setAnimation(this.boardTile);
        // Tag 24 matches no case in onEnd or handleEvent here, so the board's notifications fall
        // through to the superclass.
        this.boardLayer.meta[2] = 24;
        this.boardLayer.listener = this;
        this.positionBoard();
        this.insert(this.boardLayer, 0);
        this.cursorSprite = new Layer(this.wordTile);
        this.cursorSprite.depth = 1024;
        this.boardLayer.add(this.cursorSprite);
        try {
            this.hostLeftSprite = new MenuScene(GameEngine.loadImage("host_2_left.png"));
            this.hostLeftSprite.depth = 2048;
            this.hostLeftSprite.setBottom(MovieGameScreen.gameHeight);
            this.hostLeftSprite.setRight(MovieGameScreen.gameWidth);
            this.add(this.hostLeftSprite);
            this.hostRightSprite = new MenuScene(GameEngine.loadImage("host_1_left.png"));
            this.hostRightSprite.depth = 2048;
            this.hostRightSprite.setBottom(MovieGameScreen.gameHeight);
            // Places the second host so its right edge reaches gridSize pixels past the first
            // host's left edge, with a depth one below the first host's.
            this.hostRightSprite.setRight(this.hostLeftSprite.getBounds()[0] + ArcadeGame.gridSize);
            this.hostRightSprite.depth = this.hostLeftSprite.depth - 1;
            this.add(this.hostRightSprite);
            // hide the hosts when they would overlap the board
            if (this.hostRightSprite.getBounds()[1] < this.boardLayer.getBottom() - WordSearchScreen.cellSize / 3) {
                this.hostLeftSprite.hide();
                this.hostRightSprite.hide();
            }
        }
        catch (Exception exception) {
            exception.printStackTrace();
        }
        // These labels are the lookup keys that setScore and setTimeRemaining pass to
        // setNamedItemValue, so both places must use the same string ids.
        this.addNamedItem(this.canvas.getString("G_SCORE"), 7);
        this.addNamedItem(this.canvas.getString("M_WORDSEARCH_TIME"), 2);
        this.playTheme();
        // Starts the countdown; each event 16 lands in handleUpdate, which schedules the next.
        this.scheduleEvent(this.delay, (byte)16);
        this.positionBoard();
        // The cursor starts on the middle cell, (5, 5).
        this.cursorCell[0] = WordSearchScreen.gridCols / 2;
        this.cursorCell[1] = WordSearchScreen.gridRows / 2;
    }

    /**
     * Replaces the title with the words title, disposing of the old label first so only one title
     * item exists at a time.
     */
    private final void updateTitle() {
        if (this.titleLabel != null) {
            this.titleLabel.dispose();
        }
        this.titleLabel = this.addItem(this, this.canvas.getString("M_WORDSEARCH_WORDS"), (short)20);
    }

    public final void requestNewGame() {
        // When showNewGameMenu reports true, the game waits for that menu instead of starting
        // here.
        if (this.showNewGameMenu()) return;
        this.startNewGame();
    }

    /**
     * The weight table must match the per-length counts of the matching /words file, because
     * loadWords draws ordinals below these bounds and then counts words of each length to find
     * them. Any language code not listed uses the last table.
     */
    public final void startNewGame() {
        String string = this.canvas.languageCode;
        if (string.equals("_FR")) {
            this.letterWeights = new int[]{0, 0, 0, 0, 305, 511, 712, 781, 673, 575, 424};
        } else if (string.equals("_IT")) {
            this.letterWeights = new int[]{0, 0, 0, 0, 196, 384, 481, 698, 710, 676, 558};
        } else if (string.equals("_DE")) {
            this.letterWeights = new int[]{0, 0, 0, 0, 330, 450, 623, 584, 719, 632, 524};
        } else if (string.equals("_ES")) {
            this.letterWeights = new int[]{0, 0, 0, 0, 218, 489, 585, 762, 820, 641, 458};
        } else {
            this.letterWeights = new int[]{0, 0, 0, 0, 608, 706, 862, 794, 693, 571, 392};
        }
        // Resets difficulty, then builds in order: layers first, then the words, which loadWords
        // turns into images, then the grid from those words, then the clock and the word list.
        this.delay = (short)48;
        this.level = 0;
        this.score = 0;
        this.setUpBoard();
        this.loadWords();
        this.generatePuzzle();
        this.setTimeRemaining(99);
        this.beginPlay();
        this.showWordList();
    }

    /**
     * Chooses ten distinct words by length, three of 4 letters, two each of 5 and 6, and one each
     * of 7, 8 and 9, as random ordinals among the words of that length, then reads the list once
     * and keeps each word whose ordinal was picked.
     */
    private void loadWords() {
        this.words = new String[10];
        // for each word length, the indices of the words of that length to pick
        int[][] picks = new int[][]{new int[0], new int[0], new int[0], new int[0], {0, 0, 0}, {0, 0}, {0, 0}, {0}, {0}, {0}, new int[0]};
        for (int length = 1; length < picks.length; ++length) {
            int slot = 0;
            // Redraws until the ordinal differs from those already chosen for the same length,
            // which needs at least as many words of that length as picks for the loop to end.
            while (slot < picks[length].length) {
                while (true) {
                    picks[length][slot] = GameEngine.randomInt(this.letterWeights[length]);
                    boolean duplicate = false;
                    for (int i = 0; i < slot; ++i) {
                        if (picks[length][slot] == picks[length][i]) {
                            duplicate = true;
                            break;
                        }
                    }
                    if (!duplicate) {
                        ++slot;
                        break;
                    }
                }
            }
        }
        int found = 0;
        int[] seen = new int[picks.length];
        String suffix = this.canvas.languageCode;
        // The name is /words plus the language code, e.g. /words_FR.txt, read as modified-UTF-8
        // strings until an empty string or the end of the stream.
        InputStream inputStream = BoxArea.loadResource(new StringBuffer("/words").append(suffix).append(".txt").toString());
        DataInputStream dataInputStream = new DataInputStream(inputStream);
        try {
            String word;
            while ((word = dataInputStream.readUTF()) != null && !word.equals("")) {
                // Words of 11 or more letters are skipped and not counted.
                if (word.length() < picks.length) {
                    for (int slot = 0; slot < picks[word.length()].length; ++slot) {
                        // seen holds how many words of this length came before; e.g. picks[5] =
                        // {7, 2} keeps the third and the eighth five-letter words, stored in file
                        // order rather than pick order.
                        if (picks[word.length()][slot] == seen[word.length()]) {
                            this.words[found] = word;
                            ++found;
                        }
                    }
                    // Counted after the comparison, so ordinals start at 0.
                    seen[word.length()]++;
                }
            }
        }
        catch (EOFException eofException) {
            // end of the word list
        }
        catch (IOException ioException) {
            ioException.printStackTrace();
        }
        try {
            dataInputStream.close();
        }
        catch (IOException ioException) {
        }
        // Counts every slot as pending; generatePuzzle lowers the count for words it cannot place.
        this.wordsRemaining = WordSearchScreen.wordCount;
        this.buildWordImages();
    }

    /**
     * Returns to cursor mode: re-arms the countdown, shows and centers the cursor and repaints the
     * board with letters.
     */
    private void beginPlay() {
        this.scheduleEvent(this.delay, (byte)16);
        this.state = 1;
        this.cursorSprite.show();
        this.centerCursor();
        this.drawBoard(true);
    }

    /**
     * Takes the word's start cell and direction, which after a reverse match are the far end and
     * the opposite direction, so the same cells are covered either way. Awards time left times
     * word length, e.g. 40 seconds on a 6-letter word scores 240, then removes the word and enters
     * state 6.
     */
    private void markWordFound(int wordIndex, int col, int row, int foundDirection) {
        // One of the two hosts, chosen at random, gets buildMenu.
        if (GameEngine.randomInt(2) == 0) {
            this.hostLeftSprite.buildMenu();
        } else {
            this.hostRightSprite.buildMenu();
        }
        --this.wordsRemaining;
        int points = this.timeRemaining * this.words[wordIndex].length();
        this.setScore(this.score + points);
        this.cursorCell[0] = col;
        this.cursorCell[1] = row;
        this.pathHead[0] = col;
        this.pathHead[1] = row;
        this.direction = foundDirection;
        // Clearing the slot stops the word from matching again and drops it from the word list and
        // from the save.
        this.words[wordIndex] = null;
        this.state = 6;
        this.pathStep = 0;
        this.attemptCount = 0;
        this.selectionSprite = new Layer(0, 0, this.foundTile);
        this.selectionSprite.listener = this;
        this.selectionSprite.meta[2] = 13;
        // The highlight advances through handleUpdate event 12, first after 3 ticks; the sprite
        // stays hidden except while drawn into the board image.
        this.selectionSprite.scheduleEvent(3, (byte)12);
        this.selectionSprite.hide();
        this.boardLayer.add(this.selectionSprite);
        this.cursorSprite.hide();
        int step = 0;
        // Marks each cell of the selection with 0x8000, stopping at the board edge; drawBoard
        // shows marked cells as found tiles.
        do {
            this.grid[col][row] |= 32768;
            switch (this.direction) {
                case 1: 
                case 2: 
                case 128: {
                    ++col;
                    break;
                }
                case 8: 
                case 16: 
                case 32: {
                    --col;
                }
            }
            switch (this.direction) {
                case 32: 
                case 64: 
                case 128: {
                    ++row;
                    break;
                }
                case 2: 
                case 4: 
                case 8: {
                    --row;
                }
            }
            ++step;
        } while (step < this.selectionLength && col >= 0 && row >= 0 && col < WordSearchScreen.gridCols && row < WordSearchScreen.gridRows);
        this.drawBoard(true);
    }

    /**
     * Clears the grid, places the words in shuffled order, then fills each remaining space with a
     * random lowercase letter. Each word starts from a random cell with the least used direction;
     * on failure it moves its start cell row by row, wrapping around, and after a full round over
     * all 100 cells it switches to the next least used direction. Letters may cross where they are
     * equal.
     */
    private void generatePuzzle() {
        this.grid = new char[WordSearchScreen.gridCols][WordSearchScreen.gridRows];
        for (int row = 0; row < WordSearchScreen.gridRows; ++row) {
            for (int col = 0; col < WordSearchScreen.gridCols; ++col) {
                this.grid[col][row] = ' ';
            }
        }
        for (int i = 0; i < this.directionCounts.length; ++i) {
            this.directionCounts[i] = 0;
        }
        // Seeds right and up with one use each, so the first word prefers another direction: with
        // these counts nextDirectionBit picks slot 2, up-right.
        this.directionCounts[1]++;
        this.directionCounts[3]++;
        // Both results are discarded; the calls only advance the random sequence.
        GameEngine.randomInt(WordSearchScreen.gridRows);
        GameEngine.randomInt(WordSearchScreen.gridCols);
        String[] shuffled = new String[WordSearchScreen.wordCount];
        System.arraycopy(this.words, 0, shuffled, 0, WordSearchScreen.wordCount);
        // Swaps each position with a random one, so the placement order differs from the order in
        // words.
        for (int i = 0; i < shuffled.length; ++i) {
            int other = GameEngine.randomInt(WordSearchScreen.wordCount);
            String word = shuffled[other];
            shuffled[other] = shuffled[i];
            shuffled[i] = word;
        }
        for (int i = 0; i < shuffled.length; ++i) {
            String word = shuffled[i];
            int row = GameEngine.randomInt(WordSearchScreen.gridRows);
            int col = GameEngine.randomInt(WordSearchScreen.gridCols);
            for (int k = 0; k < this.directionUsed.length; ++k) {
                this.directionUsed[k] = false;
            }
            this.direction = this.nextDirectionBit();
            char[] letters = word.toCharArray();
            int startCol = col;
            int startRow = row;
            boolean placed;
            // try every start cell, switching direction after a full round
            while (true) {
                int x = col;
                int y = row;
                int letter = 0;
                while (letter < letters.length) {
                    // A letter fits when its cell is on the board and either empty or already
                    // holding the same letter, which lets words cross.
                    if (x >= 0 && x < WordSearchScreen.gridCols && y >= 0 && y < WordSearchScreen.gridRows && (this.grid[x][y] == ' ' || this.grid[x][y] == letters[letter])) {
                        int bits = this.direction;
                        // Same decoding as the direction switches elsewhere: left for 8, 16 and
                        // 32, right for 1, 2 and 128; up for 2, 4 and 8, down for 32, 64 and 128.
                        if ((bits & 0x10) <= 0 && (bits & 8) <= 0 && (bits & 0x20) <= 0) {
                            if ((bits & 1) > 0 || (bits & 2) > 0 || (bits & 0x80) > 0) {
                                ++x;
                            }
                        } else {
                            --x;
                        }
                        if ((bits & 4) <= 0 && (bits & 8) <= 0 && (bits & 2) <= 0) {
                            if ((bits & 0x40) > 0 || (bits & 0x20) > 0 || (bits & 0x80) > 0) {
                                ++y;
                            }
                        } else {
                            --y;
                        }
                        ++letter;
                        continue;
                    }
                    // The word did not fit: try the next start cell in row-major order, wrapping
                    // from the last cell back to (0, 0).
                    ++col;
                    if (col == WordSearchScreen.gridCols) {
                        col = 0;
                        ++row;
                        if (row == WordSearchScreen.gridRows) {
                            row = 0;
                        }
                    }
                    // Back at the first start cell, so every cell has been tried in this
                    // direction.
                    if (col == startCol && row == startRow) {
                        this.direction = this.nextDirectionBit();
                    }
                    break;
                }
                // Every letter fitted, so the word is written from the start cell along the same
                // path.
                if (letter == letters.length) {
                    int x2 = col;
                    int y2 = row;
                    for (int k = 0; k < letters.length; ++k) {
                        this.grid[x2][y2] = letters[k];
                        int bits = this.direction;
                        if ((bits & 0x10) <= 0 && (bits & 8) <= 0 && (bits & 0x20) <= 0) {
                            if ((bits & 1) > 0 || (bits & 2) > 0 || (bits & 0x80) > 0) {
                                ++x2;
                            }
                        } else {
                            --x2;
                        }
                        if ((bits & 4) <= 0 && (bits & 8) <= 0 && (bits & 2) <= 0) {
                            if ((bits & 0x40) > 0 || (bits & 0x20) > 0 || (bits & 0x80) > 0) {
                                ++y2;
                            }
                        } else {
                            --y2;
                        }
                    }
                    // Records the direction in slot log2(bit) + 1, e.g. bit 8 (up-left) increments
                    // slot 4.
                    switch (this.direction) {
                        case 1: {
                            this.directionCounts[1]++;
                            break;
                        }
                        case 2: {
                            this.directionCounts[2]++;
                            break;
                        }
                        case 4: {
                            this.directionCounts[3]++;
                            break;
                        }
                        case 8: {
                            this.directionCounts[4]++;
                            break;
                        }
                        case 16: {
                            this.directionCounts[5]++;
                            break;
                        }
                        case 32: {
                            this.directionCounts[6]++;
                            break;
                        }
                        case 64: {
                            this.directionCounts[7]++;
                            break;
                        }
                        case 128: {
                            this.directionCounts[8]++;
                        }
                    }
                    placed = true;
                    break;
                }
                // Checked after each failed start cell; once nextDirectionBit has marked all eight
                // slots used, the word is dropped.
                boolean directionLeft = false;
                for (int k = 1; k < this.directionUsed.length; ++k) {
                    if (!this.directionUsed[k]) {
                        directionLeft = true;
                        break;
                    }
                }
                if (!directionLeft) {
                    placed = false;
                    break;
                }
            }
            // Dropped words leave both words and the remaining count, so the puzzle can still be
            // cleared; every equal entry is removed.
            if (!placed) {
                shuffled[i] = null;
                for (int k = 0; k < this.words.length; ++k) {
                    if (this.words[k] != null && this.words[k].equals(word)) {
                        this.words[k] = null;
                        --this.wordsRemaining;
                    }
                }
            }
        }
        for (int row = 0; row < WordSearchScreen.gridRows; ++row) {
            for (int col = 0; col < WordSearchScreen.gridCols; ++col) {
                if (this.grid[col][row] == ' ') {
                    // Fill letters are 'a' plus a random offset below 26.
                    this.grid[col][row] = (char)((char)GameEngine.randomInt(26) + 97);
                }
            }
        }
    }

    /**
     * Places the cursor sprite on the center of the cursor cell, in the board layer's coordinates
     * from cellToPixel.
     */
    private void centerCursor() {
        int x = this.cellToPixel(this.cursorCell[0], this.cursorCell[1])[0];
        int y = this.cellToPixel(this.cursorCell[0], this.cursorCell[1])[1];
        this.cursorSprite.pos[0] = x + WordSearchScreen.cellSize / 2;
        this.cursorSprite.pos[1] = y + WordSearchScreen.cellSize / 2;
    }

    /**
     * Gives a cell's top-left corner relative to the board animation's origin, the space used by
     * the board layer's children; code painting into the board image subtracts that origin again.
     * With 24-pixel cells and origin (ox, oy), cell (2, 3) maps to (48 + ox, 72 + oy).
     */
    private int[] cellToPixel(int col, int row) {
        return new int[]{col * WordSearchScreen.cellSize + this.boardTile.getBounds()[0], row * WordSearchScreen.cellSize + this.boardTile.getBounds()[1]};
    }

    /**
     * Centers the board horizontally at boardOffsetY and, when its bottom would pass the top of
     * the title label, lifts it so the two meet; handleUpdate calls it after every event, which
     * puts the board back after a shake.
     */
    private void positionBoard() {
        this.boardLayer.pos[0] = MovieGameScreen.gameWidth / 2;
        this.boardLayer.setY(boardOffsetY);
        if (this.boardLayer.getBottom() > this.titleLabel.getBounds()[1]) {
            this.boardLayer.setBottom(this.titleLabel.getBounds()[1]);
        }
    }

    /**
     * Chains messages by the tag of the layer that ended: out of time (17) shows game over (25),
     * which shows the high score message (21) when updateProgress accepts the score and otherwise
     * leaves; puzzle complete (22) shows the time bonus (15), which shows the new-puzzle message
     * (19), which builds the next puzzle. Other tags go to the superclass.
     */
    public final void onEnd(Layer layer) {
        switch (layer.meta[2]) {
            case 18: {
                this.beginPlay();
                return;
            }
            case 19: {
                // Builds new words and a new grid for the next puzzle while keeping the layers
                // from setUpBoard.
                this.loadWords();
                this.generatePuzzle();
                this.drawBoard(true);
                this.cursorCell[0] = WordSearchScreen.gridCols / 2;
                this.cursorCell[1] = WordSearchScreen.gridRows / 2;
                this.beginPlay();
                this.showWordList();
                return;
            }
            case 17: {
                this.createTextItem(this.canvas.getString("G_GAME_OVER"), (short)25, 96);
                return;
            }
            case 15: {
                this.createTextItem(new StringBuffer().append(this.canvas.getString("M_WORDSEARCH_NEW_PUZZLE")).append("...").toString(), (short)19, 96);
                return;
            }
            case 14: {
                this.onPuzzleComplete();
                return;
            }
            case 22: {
                // The bonus grows with the level, already raised by onPuzzleComplete: 25 after the
                // first puzzle, 30 after the second; the clock is then capped at 99.
                int bonus = 20 + this.level * 5;
                this.createTextItem(new StringBuffer().append(this.canvas.getString("M_WORDSEARCH_TIME_BONUS")).append(" +").append(bonus).toString(), (short)15, 96);
                this.setTimeRemaining(this.timeRemaining + bonus);
                if (this.timeRemaining > 99) {
                    this.setTimeRemaining(99);
                    return;
                }
                return;
            }
            case 21: {
                break;
            }
            case 25: {
                // When updateProgress returns true the high score message runs first, and its end
                // (tag 21) leaves the screen.
                if (this.canvas.updateProgress(this.score)) {
                    this.createTextItem(this.canvas.getString("G_NEW_HIGH_SCORE"), (short)21, 96);
                    return;
                }
                this.canvas.requestSwitch();
                return;
            }
            default: {
                super.onEnd(layer);
                return;
            }
        }
        // Reached from tag 21, once the high score message has ended.
        this.canvas.requestSwitch();
    }

    /**
     * Each word-list layer (tag 23) reports here when its motion ends; when the last one does
     * while the list is not open, that was the exit slide, so the whole list container is
     * disposed. Other tags go to the superclass.
     */
    public final boolean handleEvent(Layer layer, int kind, int eventId) {
        switch (layer.meta[2]) {
            case 23: {
                --this.animationsPending;
                if (this.animationsPending == 0 && this.state != 5) {
                    this.wordListLayer.dispose();
                    return false;
                }
                return true;
            }
        }
        return super.handleEvent(layer, kind, eventId);
    }

    /**
     * Receives scheduled events: 11 ends the wrong-guess shake, 12 advances the found-word
     * highlight, 16 is the countdown tick. After any of them the board is put back in place and
     * its motion cleared, which stops the shake.
     */
    public final void handleUpdate(Layer layer, int event) {
        switch (event) {
            case 11: {
                this.beginPlay();
                layer.scheduleEvent(this.delay, (byte)16);
                break;
            }
            case 12: {
                // step the highlight along the found word
                int previousCol = this.pathHead[0];
                int previousRow = this.pathHead[1];
                switch (this.direction) {
                    case 1: 
                    case 2: 
                    case 128: {
                        this.pathHead[0]++;
                        break;
                    }
                    case 8: 
                    case 16: 
                    case 32: {
                        this.pathHead[0]--;
                    }
                }
                switch (this.direction) {
                    case 2: 
                    case 4: 
                    case 8: {
                        this.pathHead[1]--;
                        break;
                    }
                    case 32: 
                    case 64: 
                    case 128: {
                        this.pathHead[1]++;
                    }
                }
                ++this.pathStep;
                // A pass ends after selectionLength steps or on leaving the board; the head then
                // jumps back to the start cell, and the third finished pass ends the animation.
                if (this.pathStep == this.selectionLength || this.pathHead[0] < 0 || this.pathHead[0] == WordSearchScreen.gridCols || this.pathHead[1] < 0 || this.pathHead[1] == WordSearchScreen.gridRows) {
                    this.pathStep = 0;
                    ++this.attemptCount;
                    this.pathHead[0] = this.cursorCell[0];
                    this.pathHead[1] = this.cursorCell[1];
                    if (this.attemptCount == 3) {
                        this.selectionSprite.dispose();
                        this.cursorSprite.hide();
                        this.onPuzzleComplete();
                        return;
                    }
                }
                // Schedules the next step one tick later and repaints only the two cells involved.
                this.selectionSprite.scheduleEvent(1, (byte)12);
                this.drawCell(previousCol, previousRow);
                this.drawCell(this.pathHead[0], this.pathHead[1]);
                break;
            }
            case 16: {
                // The clock counts only in cursor, selection and word-list states; during the
                // highlight or the shake it just schedules the next tick.
                if (this.state != 1 && this.state != 2 && this.state != 5) {
                    layer.scheduleEvent(this.delay, (byte)16);
                    break;
                }
                this.setTimeRemaining(this.timeRemaining - 1);
                if (this.timeRemaining == 0) {
                    try {
                        // The save is cleared so a game that ran out of time cannot be continued.
                        this.canvas.clearSave();
                    }
                    catch (Exception exception) {
                        // the game ends either way
                    }
                    this.createTextItem(this.canvas.getString("M_WORDSEARCH_OUT_OF_TIME"), (short)17, 96);
                    // No next tick is scheduled, so the countdown stops at zero.
                    break;
                }
                layer.scheduleEvent(this.delay, (byte)16);
                break;
            }
        }
        this.positionBoard();
        this.boardLayer.setMotion(null);
    }

    /**
     * Runs when the found-word highlight ends. With no words left it raises the level, lowers the
     * tick delay by 4 while it is at least 28 (48, 44 and so on to 24, where it stays) and shows
     * the completion message whose end starts the bonus chain in onEnd; otherwise play resumes.
     */
    private final void onPuzzleComplete() {
        if (this.wordsRemaining == 0) {
            ++this.level;
            if (this.delay >= 28) {
                this.delay -= 4;
            }
            this.hostLeftSprite.buildMenu();
            this.hostRightSprite.buildMenu();
            this.createTextItem(this.canvas.getString("M_WORDSEARCH_PUZZLE_COMPLETE"), (short)22, 96);
        } else {
            this.beginPlay();
        }
    }

    /**
     * Handles keys by state: in 1 the arrows move the cursor with wraparound and fire starts a
     * path; in 5 fire or the list keys close the word list; in 2 left and right turn the path, up
     * and down change its length, and fire tests it. Keys in other states are ignored.
     */
    public final void onGameKey(int keyCode) {
        int gameAction = this.canvas.getGameAction(keyCode);
        switch (this.state) {
            case 1: {
                switch (gameAction) {
                    case Canvas.DOWN: {
                        // Edges wrap: DOWN on the last row moves to row 0, and the other arrows
                        // wrap the same way.
                        if (this.cursorCell[1] < WordSearchScreen.gridRows - 1) {
                            this.cursorCell[1]++;
                            break;
                        }
                        this.cursorCell[1] = 0;
                        break;
                    }
                    case Canvas.KEY_STAR: 
                    case 15: {
                        this.showWordList();
                        return;
                    }
                    case Canvas.UP: {
                        if (this.cursorCell[1] > 0) {
                            this.cursorCell[1]--;
                            break;
                        }
                        this.cursorCell[1] = WordSearchScreen.gridRows - 1;
                        break;
                    }
                    case Canvas.LEFT: {
                        if (this.cursorCell[0] > 0) {
                            this.cursorCell[0]--;
                            break;
                        }
                        this.cursorCell[0] = WordSearchScreen.gridCols - 1;
                        break;
                    }
                    case Canvas.RIGHT: {
                        if (this.cursorCell[0] < WordSearchScreen.gridCols - 1) {
                            this.cursorCell[0]++;
                            break;
                        }
                        this.cursorCell[0] = 0;
                        break;
                    }
                    // The path starts three cells long, pointing up from the cursor cell, and the
                    // countdown is re-armed.
                    case Canvas.FIRE: {
                        this.scheduleEvent(this.delay, (byte)16);
                        this.state = 2;
                        this.selectionLength = 3;
                        this.direction = 4;
                        this.cursorSprite.hide();
                        this.drawBoard(true);
                    }
                }
                this.centerCursor();
                return;
            }
            case 5: {
                switch (gameAction) {
                    case Canvas.KEY_STAR: 
                    case 15: 
                    case Canvas.FIRE: {
                        this.hideWordList();
                    }
                }
                return;
            }
            case 2: {
                switch (gameAction) {
                    case Canvas.LEFT: {
                        // Turns counterclockwise by shifting the bit left, wrapping from 128 to 1,
                        // and skips bits outside directionMask.
                        do {
                            if (this.direction < 128) {
                                this.direction <<= 1;
                            } else {
                                this.direction = 1;
                            }
                        } while ((this.direction & this.directionMask) == 0);
                        break;
                    }
                    case Canvas.RIGHT: {
                        // Turns clockwise by shifting right, wrapping from 1 to 128.
                        do {
                            if (this.direction > 1) {
                                this.direction >>= 1;
                            } else {
                                this.direction = 128;
                            }
                        } while ((this.direction & this.directionMask) == 0);
                        break;
                    }
                    case Canvas.UP: {
                        if (this.selectionLength < 9) {
                            ++this.selectionLength;
                        }
                        break;
                    }
                    case Canvas.DOWN: {
                        if (this.selectionLength > 3) {
                            --this.selectionLength;
                        }
                        break;
                    }
                    case Canvas.KEY_STAR: 
                    case 15: {
                        this.showWordList();
                        return;
                    }
                    case Canvas.FIRE: {
                        // Reads letters from the cursor along the path, masking off the found mark
                        // so crossings with found words still read correctly.
                        int col = this.cursorCell[0];
                        int row = this.cursorCell[1];
                        StringBuffer stringBuffer = new StringBuffer();
                        int step = 0;
                        do {
                            if (step >= this.selectionLength) break;
                            stringBuffer.append((char)(this.grid[col][row] & 32767));
                            // The last letter does not move the position, so col and row end on
                            // the path's last cell unless the board edge cuts the path short.
                            if (step < this.selectionLength - 1) {
                                switch (this.direction) {
                                    case 1: 
                                    case 2: 
                                    case 128: {
                                        ++col;
                                        break;
                                    }
                                    case 8: 
                                    case 16: 
                                    case 32: {
                                        --col;
                                    }
                                }
                                switch (this.direction) {
                                    case 32: 
                                    case 64: 
                                    case 128: {
                                        ++row;
                                        break;
                                    }
                                    case 2: 
                                    case 4: 
                                    case 8: {
                                        --row;
                                    }
                                }
                            }
                            // stop at the board edge
                            if (col < 0) {
                                // Leaving the board pulls the coordinate back and ends reading
                                // early, so the string can be shorter than selectionLength.
                                step = this.selectionLength;
                                col = 0;
                            } else if (col == WordSearchScreen.gridCols) {
                                step = this.selectionLength;
                                col = WordSearchScreen.gridCols - 1;
                            }
                            if (row < 0) {
                                step = this.selectionLength;
                                row = 0;
                            } else if (row == WordSearchScreen.gridRows) {
                                step = this.selectionLength;
                                row = WordSearchScreen.gridRows - 1;
                            }
                            ++step;
                        } while (true);
                        String selected = stringBuffer.toString();
                        int index = 0;
                        do {
                            if (index >= this.words.length) {
                                // also accept the word read backwards
                                stringBuffer.reverse();
                                String reversed = stringBuffer.toString();
                                int reverseIndex = 0;
                                do {
                                    if (reverseIndex >= this.words.length) {
                                        this.cursorSprite.hide();
                                        // No match either way: the board shakes, state 11 falls
                                        // outside the key switch so keys are ignored, and event 11
                                        // twelve ticks later resumes play.
                                        BouncingSlider bouncingSlider = new BouncingSlider(this.boardLayer, 15);
                                        bouncingSlider.setValue(3, 2);
                                        bouncingSlider.setValue(1, this.boardLayer.pos[0] - 1);
                                        bouncingSlider.setValue(0, this.boardLayer.pos[0] + 1);
                                        bouncingSlider.setValue(10220222, 127);
                                        this.boardLayer.setMotion(bouncingSlider);
                                        this.scheduleEvent(12, (byte)11);
                                        this.state = 11;
                                    } else {
                                        if (this.words[reverseIndex] != null && this.words[reverseIndex].equals(reversed)) {
                                            // A reverse match starts from the path's far end in
                                            // the opposite direction: shifting left by four turns
                                            // the bit half way round, folding values above 128
                                            // back down, e.g. 4 (up) becomes 64 (down) and 16
                                            // (left) becomes 256, then 1 (right).
                                            this.markWordFound(reverseIndex, col, row, this.direction << 4 > 128 ? this.direction << 4 >> 8 : this.direction << 4);
                                            break;
                                        }
                                        ++reverseIndex;
                                        continue;
                                    }
                                    break;
                                } while (true);
                                break;
                            }
                            if (this.words[index] != null && this.words[index].equals(selected)) {
                                // A forward match starts from the cursor cell in the current
                                // direction.
                                this.markWordFound(index, this.cursorCell[0], this.cursorCell[1], this.direction);
                                break;
                            }
                            ++index;
                        } while (true);
                        try {
                            // Saved after every test, whether or not it matched.
                            this.saveGame();
                        }
                        catch (Exception exception) {
                            // saving is best effort
                        }
                        break;
                    }
                }
                // Repaints so the turned or resized path shows at once.
                this.drawBoard(true);
                return;
            }
        }
    }

    /**
     * Returns the bit of the least placed direction not yet tried for this word and marks it
     * tried; ties go to the lowest slot, and slot i gives bit 1 << (i - 1), so slot 4 yields 8.
     */
    private final int nextDirectionBit() {
        int lowest = Integer.MAX_VALUE;
        int chosen = 0;
        int index = 1;
        while (index < this.directionCounts.length) {
            if (this.directionCounts[index] < lowest && !this.directionUsed[index]) {
                lowest = this.directionCounts[index];
                chosen = index;
            }
            ++index;
        }
        this.directionUsed[chosen] = true;
        return 1 << chosen - 1;
    }

    /**
     * Opens the list of words still to find: hides the cursor, remembers the state, switches to 5,
     * blanks the letters and changes the title. Each word image drops in from above the screen to
     * a bounce target, the first just above the board bottom and each next one a cell higher.
     */
    private void showWordList() {
        if (this.animationsPending > 0) {
            return;
        }
        this.cursorSprite.hide();
        this.savedState2 = this.state;
        this.state = 5;
        this.drawBoard(false);
        if (this.titleLabel != null) {
            this.titleLabel.dispose();
        }
        this.titleLabel = this.addItem(this, this.canvas.getString("M_WORDSEARCH_BOARD"), (short)20);
        this.animationsPending = 0;
        this.wordListLayer = new Container();
        // Start heights are spread two cells apart above the top edge, e.g. with 24-pixel cells
        // -24, -72, -120, so the words arrive one after another.
        int startY = 0 - WordSearchScreen.cellSize;
        int targetY = this.boardLayer.getBottom() - WordSearchScreen.cellSize / 2;
        int index = 0;
        while (index < this.words.length) {
            if (this.words[index] != null) {
                Layer layer = new Layer(this.wordImages[index]);
                layer.meta[2] = 23;
                layer.setX(MovieGameScreen.gameWidth / 2 - layer.getBounds()[2] / 2);
                layer.setY(startY);
                this.wordListLayer.add(layer);
                startY -= WordSearchScreen.cellSize << 1;
                // Counted here and counted down in handleEvent as each layer's motion ends.
                ++this.animationsPending;
                BounceMotion bounceMotion = new BounceMotion(layer);
                bounceMotion.setValue(21100210, MovieGameScreen.toFixed(GameEngine.speed));
                bounceMotion.setValue(21100213, GameEngine.toFixed(targetY));
                bounceMotion.setValue(4, 9);
                bounceMotion.setValue(21100214, 0);
                bounceMotion.setValue(21100212, GameEngine.toFixed(ArcadeGame.gridSize));
                layer.setMotion(bounceMotion);
                layer.listener = this;
                targetY -= WordSearchScreen.cellSize;
            }
            ++index;
        }
        this.wordListLayer.depth = 512;
        this.add(this.wordListLayer);
    }

    /**
     * Renders each word as a row of cell tiles (letter back, alternating found-tile frame,
     * centered letter) into its own image, so the list shows static images. Old images are cleared
     * first and the array is rebuilt to match words index for index.
     */
    private final void buildWordImages() {
        if (this.wordImages != null) {
            for (int i = 0; i < this.wordImages.length; ++i) {
                if (this.wordImages[i] != null) {
                    this.wordImages[i].clear();
                }
                this.wordImages[i] = null;
            }
        }
        // Asks for garbage collection after the old images are released and before the new ones
        // are allocated.
        System.gc();
        this.wordImages = new Animation[this.words.length];
        int index = 0;
        while (index < this.words.length) {
            if (this.words[index] != null) {
                String word = this.words[index];
                Container wordRow = new Container();
                int left = 0;
                int charIndex = 0;
                while (charIndex < word.length()) {
                    Container tile = new Container();
                    tile.add(new Layer(this.cellBackTile));
                    tile.add(new Layer(new Animation(this.foundTile.getFrame(letterIndex % 2))));
                    TextLabel textLabel = new TextLabel(this.canvas.getFont(), this.canvas.getTextPool(), String.valueOf(word.charAt(charIndex)), null);
                    Layer letterLayer = new Layer(new Animation(textLabel));
                    // Raises the letter by half its height so it sits centered on the tile's
                    // origin.
                    letterLayer.setY(0 - letterLayer.getBounds()[3] / 2);
                    tile.add(letterLayer);
                    tile.setX(left);
                    wordRow.add(tile);
                    left += WordSearchScreen.cellSize;
                    ++letterIndex;
                    ++charIndex;
                }
                wordRow.setX(0);
                wordRow.setY(0);
                int[] rect = wordRow.getBounds();
                // The image is sized to the row's bounds, one cell wide per letter.
                Image image = GameEngine.createBlankImage(rect[2], rect[3]);
                wordRow.draw(0, 0, image.getGraphics());
                this.wordImages[index] = new Animation(image);
            }
            ++index;
        }
    }

    /**
     * Closes the list: restores the saved state, the letters and the title and shows the cursor,
     * then slides every word out, even positions to the left and odd ones to the right;
     * handleEvent disposes of the list once all have stopped.
     */
    private void hideWordList() {
        if (this.animationsPending > 0) {
            return;
        }
        this.state = this.savedState2;
        this.drawBoard(true);
        this.updateTitle();
        this.cursorSprite.show();
        Layer layer = this.wordListLayer.firstChild();
        int index = 0;
        while (layer != null) {
            ++this.animationsPending;
            BouncingSlider bouncingSlider = new BouncingSlider(layer, 15);
            bouncingSlider.setValue(4, 19);
            bouncingSlider.setValue(10220222, 0);
            bouncingSlider.setValue(905071, MovieGameScreen.toFixed(GameEngine.step << 1));
            bouncingSlider.setValue(21100212, MovieGameScreen.toFixed(GameEngine.toFixed(24)));
            // alternate words slide out to the left and to the right
            if (index % 2 == 0) {
                bouncingSlider.setValue(10220220, -1);
                bouncingSlider.setValue(1, 0 - layer.getBounds()[2] / 2);
            } else {
                bouncingSlider.setValue(10220220, 1);
                bouncingSlider.setValue(0, MovieGameScreen.gameWidth + layer.getBounds()[2] / 2);
            }
            layer.setMotion(bouncingSlider);
            layer.listener = this;
            layer = layer.next;
            ++index;
        }
    }

    /**
     * Paints the selection path into the board image in states 2 and 6, alternating the two path
     * frames, from the cursor cell for selectionLength cells or until the next cell leaves the
     * board; other states draw nothing here.
     */
    public final boolean draw(Graphics graphics, int x, int y) {
        switch (this.state) {
            case 6: 
            case 2: {
                int col = this.cursorCell[0];
                int row = this.cursorCell[1];
                for (int step = 0; step < this.selectionLength; ++step) {
                    int pixelX = this.cellToPixel(col, row)[0];
                    int pixelY = this.cellToPixel(col, row)[1];
                    this.pathTile.setIndex(step % 2);
                    this.pathTile.paint(graphics, WordSearchScreen.cellSize / 2 + pixelX - this.boardTile.getBounds()[0], WordSearchScreen.cellSize / 2 + pixelY - this.boardTile.getBounds()[1]);
                    switch (this.direction) {
                        case 1: 
                        case 2: 
                        case 128: {
                            ++col;
                            break;
                        }
                        case 8: 
                        case 16: 
                        case 32: {
                            --col;
                        }
                    }
                    switch (this.direction) {
                        case 32: 
                        case 64: 
                        case 128: {
                            ++row;
                            break;
                        }
                        case 2: 
                        case 4: 
                        case 8: {
                            --row;
                        }
                    }
                    if (col < 0 || col >= WordSearchScreen.gridCols || row < 0 || row >= WordSearchScreen.gridRows) {
                        break;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Writes the record that continueSavedGame and loadState read back in the same order: 100 grid
     * chars row by row including found marks, score, word count, that many strings with empty ones
     * for cleared slots, time, delay and level. Any change here must be mirrored in both readers.
     */
    private void saveGame()
    throws IOException {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
        int row = 0;
        do {
            if (row >= WordSearchScreen.gridRows) break;
            int col = 0;
            do {
                if (col >= WordSearchScreen.gridCols) break;
                dataOutputStream.writeChar(this.grid[col][row]);
                ++col;
            } while (true);
            ++row;
        } while (true);
        // getScore gives 0 in the quit states, so that score is stored as 0.
        dataOutputStream.writeInt(this.getScore());
        dataOutputStream.writeInt(WordSearchScreen.wordCount);
        int index = 0;
        do {
            if (index >= WordSearchScreen.wordCount) break;
            if (this.words[index] != null) {
                dataOutputStream.writeUTF(this.words[index]);
            } else {
                dataOutputStream.writeUTF("");
            }
            ++index;
        } while (true);
        dataOutputStream.writeInt(this.timeRemaining);
        dataOutputStream.writeShort(this.delay);
        dataOutputStream.writeInt(this.level);
        this.canvas.saveBytes(byteArrayOutputStream.toByteArray());
    }

    /**
     * Restores a game from the record written by saveGame and rebuilds the screen without
     * loadWords or generatePuzzle, since the grid and the words come from the save. Empty strings
     * become null slots, and wordsRemaining counts the non-empty ones.
     */
    public final void continueSavedGame()
    throws IOException {
        DataInputStream dataInputStream = this.canvas.readSave();
        this.grid = new char[WordSearchScreen.gridCols][WordSearchScreen.gridRows];
        int row = 0;
        do {
            if (row >= WordSearchScreen.gridRows) break;
            int col = 0;
            do {
                if (col >= WordSearchScreen.gridCols) break;
                this.grid[col][row] = dataInputStream.readChar();
                ++col;
            } while (true);
            ++row;
        } while (true);
        int savedScore = dataInputStream.readInt();
        WordSearchScreen.wordCount = dataInputStream.readInt();
        this.words = new String[WordSearchScreen.wordCount];
        this.wordsRemaining = 0;
        int index = 0;
        do {
            if (index >= WordSearchScreen.wordCount) break;
            String word = dataInputStream.readUTF();
            if (word.length() > 0) {
                this.words[index] = word;
                ++this.wordsRemaining;
            }
            ++index;
        } while (true);
        int savedTime = dataInputStream.readInt();
        this.delay = dataInputStream.readShort();
        this.level = dataInputStream.readInt();
        // Layers are built after reading, and buildWordImages then renders the restored words.
        this.setUpBoard();
        this.buildWordImages();
        this.setScore(savedScore);
        this.setTimeRemaining(savedTime);
        this.beginPlay();
    }

    /**
     * Reads past one saved record without using it, field by field in saveGame's order, leaving
     * the stream just after it; the number of strings skipped comes from wordCount.
     */
    public final void loadState(DataInputStream dataInputStream)
    throws IOException {
        int row = 0;
        do {
            if (row >= WordSearchScreen.gridRows) break;
            int col = 0;
            do {
                if (col >= WordSearchScreen.gridCols) break;
                dataInputStream.readChar();
                ++col;
            } while (true);
            ++row;
        } while (true);
        dataInputStream.readInt();
        dataInputStream.readInt();
        int index = 0;
        do {
            if (index >= WordSearchScreen.wordCount) break;
            dataInputStream.readUTF();
            ++index;
        } while (true);
        dataInputStream.readInt();
        dataInputStream.readShort();
        dataInputStream.readInt();
    }

    /**
     * Updates the HUD entry keyed by the same label text that setUpBoard registered.
     */
    private void setTimeRemaining(int time) {
        this.timeRemaining = time;
        this.setNamedItemValue(this.canvas.getString("M_WORDSEARCH_TIME"), this.timeRemaining);
        this.refreshHud();
    }

    private void setScore(int value) {
        this.score = value;
        this.setNamedItemValue(this.canvas.getString("G_SCORE"), this.score);
        this.refreshHud();
    }

    public final boolean onUpdate() {
        return true;
    }

    public final void onGameKeyRelease(int keyCode) {
    }

    public final void loadTheme() {
        themeId = this.canvas.loadSound("theme");
    }

    public final int getScore() {
        // Reports 0 while quitting or in state -1, otherwise the running score.
        if (this.state == STATE_QUIT || this.state == -1) return 0;
        return this.score;
    }

    /**
     * While a menu is open the letters are blanked and the theme stopped; on closing they return
     * unless the game is quitting or the word list, which keeps them hidden, is open.
     */
    public final void setMenuVisible(boolean visible) {
        super.setMenuVisible(visible);
        if (visible) {
            this.drawBoard(false);
            GameEngine.manager.stopSound(themeId);
        } else {
            if (this.state != STATE_QUIT && this.state != 5) {
                this.drawBoard(true);
            }
            this.refreshHud();
            this.playTheme();
        }
    }

    public final void playTheme() {
        // No theme is started once the game is quitting.
        if (this.state == STATE_QUIT) return;
        MovieGameScreen.playSoundEffect(themeId, 0);
    }

    /**
     * Back always opens the quit menu and reports false.
     */
    public final boolean handleBack() {
        this.showQuitMenu();
        return false;
    }

    /**
     * Extends the background upward by hudSize and its height by the same amount so it also covers
     * the HUD strip.
     */
    public final Paintable createBackground() {
        return this.canvas.createButton(this.getBounds()[0], this.getBounds()[1] - ArcadeGame.hudSize, MovieGameScreen.gameWidth, MovieGameScreen.gameHeight + ArcadeGame.hudSize);
    }
}
