/*
 * Sets up the main menu of a word-game collection: the constructor picks sizes, colours and a HUD
 * font from tileSize, onCreated and onContainerReady build the menu page, and createGameScreen
 * starts the game chosen by selectedButton. The same selectedButton index drives getGameId,
 * initHudSize and the choice of screen: 0 is Hangman, 2 is Anagrams, and any other value is the
 * word search. initHudSize has to run before initGameHeight, because the height subtracts whatever
 * hudSize holds at that moment. The host sprites exist only between onCreated and releaseGame, and
 * onKeyDown checks for them before making them react.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

/**
 * Canvas that loads the main menu system and spawns various games.
 */
public class HangmanCanvas extends MovieGameScreen {

    /**
     * Cached HUD font; the constructor fills it from NumericLabel only while it is still null.
     */
    private BitmapFont hudFont;
    private Animation backgroundSprite;
    private Layer backgroundLayer;
    /**
     * Host sprites beside the button column; onKeyDown and releaseGame treat a null leftHostSprite
     * as "menu page not built".
     */
    private MenuScene leftHostSprite;
    private MenuScene rightHostSprite;
    /**
     * Static, so the arrow cell size is shared by every instance and survives between
     * constructions; loadArrows reads it to cut the arrow sheet.
     */
    private static int tileWidth;
    private static int tileHeight;

    public HangmanCanvas() {
        super(GameEngine.getMidlet());

        // Menu configuration fields inherited from MovieGameScreen, set before any page is built.
        unlockCount = 3;
        musicMuted = true;
        volume = 100;
        menuLayout = 2;
        scaleToFit = false;
        menuPanelColor = new int[]{22, 66, 12};
        webMode = true;

        musicOn = false;

        // Transition step is half a tile, for example 12 when tileSize is 24.
        transitionStep = tileSize / 2;

        // These colours are static on ArcadeGame, so they apply to every game screen created after
        // this constructor runs.
        ArcadeGame.lineColor = normalRgb;
        ArcadeGame.frameColor = new int[]{172, 201, 49};
        ArcadeGame.borderColor = shadowRgb;
        ArcadeGame.innerColor = highlightRgb;

        // Each supported tileSize gets its own button offsets and arrow cell size, for example 24
        // gives offsets 6 and 9 and a 21 by 21 arrow cell. Any other tileSize leaves all four
        // values as they were.
        switch (tileSize) {
            case 8: {
                buttonOffsetX = 1;
                // Extra properties
                tileWidth = 9;
                tileHeight = 9;
                buttonOffsetY = 2;
                break;
            }
            case 12: {
                buttonOffsetX = 3;
                // Extra properties
                tileWidth = 13;
                tileHeight = 13;
                buttonOffsetY = 4;
                break;
            }
            case 18: {
                buttonOffsetX = 5;
                // Extra properties
                tileWidth = 17;
                tileHeight = 17;
                buttonOffsetY = 4;
                break;
            }
            case 24: {
                buttonOffsetX = 6;
                // Extra properties
                tileWidth = 21;
                tileHeight = 21;
                buttonOffsetY = 9;
                break;
            }
            case 36: {
                buttonOffsetX = 10;
                // Extra properties
                tileWidth = 34;
                tileHeight = 34;
                buttonOffsetY = 10;
                break;
            }
            case 48: {
                buttonOffsetX = 12;
                // Extra properties
                tileWidth = 42;
                tileHeight = 42;
                buttonOffsetY = 15;
                break;
            }
            default:
                break;
        }

        manager.setVolume(volume);
        if (hudFont == null) {
            try {
                if ("/TeachersPetBold8px.gfnt".equals("")) {
                    String fontName;
                    switch (tileSize) {
                        case 8:
                            fontName = "/ErnestReg10pxCaps.gfnt";
                            break;
                        case 12:
                            fontName = "/04b038px.gfnt";
                            break;
                        case 18:
                            fontName = "/TeachersPetBold8px.gfnt";
                            break;
                        case 24:
                            fontName = "/MaxxiBold20px.gfnt";
                            break;
                        case 36:
                            fontName = "/Gothic821_22px.gfnt";
                            break;
                        default:
                            fontName = "/Gothic821_32px.gfnt";
                            break;
                    }
                    System.out.println("Init HUD Font to " + fontName);
                    NumericLabel.setFont(new BitmapFont(fontName));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Whatever font NumericLabel holds after the block above becomes the HUD font, even if
            // font loading threw.
            hudFont = NumericLabel.getFont();
        }
        splashImage2 = "splash_2.jpg";
    }

    public final void onInit() {
        super.onInit();
        // Runs after the base initialisation so the menu always starts on entry 0, which is
        // Hangman.
        this.selectedButton = 0;
    }

    public final void unloadPage() {
        super.unloadPage();
    }

    public final Layer createLayer() {
        return null;
    }

    public final Displayable2 createGameScreen() {
        // Entry 0 builds Hangman, entry 2 Anagrams, and every other entry, including 1, builds the
        // word search, matching getGameId.
        logDimensions();

        final ArcadeGame screen;

        switch (selectedButton) {
            case 0: {
                // Static Hangman layout is written before the scene is constructed. With
                // gameHeight 456 and tileSize 24 the board bottom is 456 - 8 = 448, the bottom
                // margin is 12 and the small gap is 6.
                HangmanScene.boardBottomY = gameHeight - tileSize / 3;
                HangmanScene.bottomMargin = tileSize / 2;

                HangmanScene.layoutMode = 1;

                HangmanScene.smallGap = tileSize / 4;

                HangmanScene.drawWholeSet = false;
                screen = new HangmanScene(this);
                break;
            }
            case 2: {
                screen = new AnagramGame(this);
                break;
            }
            default: {
                screen = new WordSearchScreen(this);
                break;
            }

        }

        try {
            // The wider HUD art replaces the default only on narrow views: tileSize 24 with
            // viewWidth at most 320, or tileSize 48 with viewWidth at most 640. If loading fails,
            // the screen keeps its default HUD.
            switch (tileSize) {
                case 24: {
                    if (viewWidth <= 320) {
                        Animation bigHud = new Animation(loadImage("hud_320.png"));
                        screen.setHudSprite(bigHud);
                    }
                    break;
                }
                case 48: {
                    if (viewWidth <= 640) {
                        Animation bigHud = new Animation(loadImage("hud_640.png"));
                        screen.setHudSprite(bigHud);
                    }
                    break;
                }
                default:
                    break;
            }
        } catch (Exception e) {
        }

        return screen;
    }

    public final void onCreated() {
        // The theme restarts each time the menu page is created.
        playClickSound();
        try {

            final Image menuImage = loadImage("menubg.jpg");

            // Initialize background
            backgroundSprite = new Animation(new Sprite(menuImage));
            backgroundLayer = new Layer(backgroundSprite);
            // Background is centred horizontally with its y at 0 and sits at depth 0, below the
            // host layers.
            backgroundLayer.pos[0] = viewWidth / 2;
            backgroundLayer.setY(0);

            backgroundLayer.depth = 0;
            currentPage.add(backgroundLayer);

            // This sprite sits to the right of the button column, starting at centre plus half a
            // button width. For example, with viewWidth 240, buttonWidth 100 and a 90-wide image,
            // x is 170 and the right edge 260 is pulled back to 240.
            leftHostSprite = new MenuScene(loadImage("host_2_left.png"));
            leftHostSprite.setY(getButtonY());
            leftHostSprite.setX(viewWidth / 2 + buttonWidth / 2);
            // Fix if it's off screen.
            if (leftHostSprite.getRight() > viewWidth) {
                leftHostSprite.setRight(viewWidth);
            }
            addLayer(leftHostSprite);

            // Mirror of the sprite above: its right edge sits half a button width left of centre,
            // and it is pushed to x 0 if its left edge goes negative.
            rightHostSprite = new MenuScene(loadImage("host_1_right.png"));
            rightHostSprite.setY(getButtonY());
            rightHostSprite.setRight(viewWidth / 2 - buttonWidth / 2);
            // Fix if it's off screen.
            if (rightHostSprite.getBounds()[0] < 0) {
                rightHostSprite.setX(0);
            }
            addLayer(rightHostSprite);

            final Image hangman = loadImage("hangman.png");

            // One frame of the hangman sheet, cut with HangmanScene's frame geometry. Both layers
            // below share this single Animation.
            final Animation nakedAnim =
                    new Animation(hangman, 0, HangmanScene.frameY, HangmanScene.frameWidth, HangmanScene.frameHeight, 1);


            // Each figure hangs under its host, at the host's x and bottom edge, at depth 10 so it
            // draws above the background.
            final Layer leftSilly = new Layer(nakedAnim);
            leftSilly.pos[0] = leftHostSprite.pos[0];
            leftSilly.pos[1] = leftHostSprite.getBottom();
            leftSilly.depth = 10;
            currentPage.add(leftSilly);

            final Layer rightSilly = new Layer(nakedAnim);
            rightSilly.pos[0] = rightHostSprite.pos[0];
            rightSilly.pos[1] = rightHostSprite.getBottom();
            rightSilly.depth = 10;
            currentPage.add(rightSilly);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void releaseGame() {
        // Clearing the background animation and nulling the hosts marks the menu page as gone, so
        // later key presses skip the host reactions.
        if (backgroundSprite != null) {
            backgroundSprite.clear();
            backgroundSprite = null;
        }
        if (leftHostSprite != null) {
            leftHostSprite.dispose();
            rightHostSprite.dispose();
        }
        leftHostSprite = null;
        rightHostSprite = null;
    }

    public final String getGameId() {
        // Returns the id string for the entry chosen in createGameScreen; any value other than 1
        // or 2 reports Hangman.
        switch (selectedButton) {
            case 1: {
                return "Wordsearch";
            }
            case 2: {
                return "Anagrams";
            }
            default: {
                return "Hangman";
            }
        }
    }

    public final int getDelay(int index) {
        // Index 0 returns the short delay of 500; every other index returns 2500.
        switch (index) {
            case 0: {
                return 500;
            }
            case 2: {
                return 2500;
            }
            default: {
                return 2500;
            }
        }
    }

    public final int getDelayAlt(int index) {
        // Same shape as getDelay with shorter values: 250 for index 0 and 1000 otherwise.
        switch (index) {
            case 0: {
                return 250;
            }
            case 2: {
                return 1000;
            }
            default: {
                return 1000;
            }
        }
    }

    public final void playClickSound() {
        // Stops every sound first, so the theme never overlaps a track that is already playing.
        manager.stopAll();
        playSoundEffect(loadSound("theme"), 0);
    }

    public final void loadArrows() {
        // Index slots follow the layout of the arrow sheet, not their order in the array.
        arrows = new Animation[4];
        Image arrowImage;
        try {
            arrowImage = loadImage("arrows.png");
            Image iconImage = loadImage("menu_icon.png");
            arrowIcon = new Animation(iconImage);
        } catch (Exception e) {
            // If either image fails to load, all four slots get empty animations and arrowIcon is
            // not set. The array is then still fully filled for callers.
            arrows[3] = new Animation();
            arrows[1] = new Animation();
            arrows[0] = new Animation();
            arrows[2] = new Animation();
            return;
        }

        // The sheet is a 2 by 2 grid of tileWidth by tileHeight cells: 1 top-left, 3 top-right, 0
        // bottom-left, 2 bottom-right. With tileSize 24, slot 2 is cut at (21, 21).
        arrows[1] = new Animation(arrowImage, 0, 0, tileWidth, tileHeight, 1);
        arrows[3] = new Animation(arrowImage, tileWidth, 0, tileWidth, tileHeight, 1);
        arrows[0] = new Animation(arrowImage, 0, tileHeight, tileWidth, tileHeight, 1);
        arrows[2] = new Animation(arrowImage, tileWidth, tileHeight, tileWidth, tileHeight, 1);


    }

    /*
     * Init HUD sizes
     */
    protected final void initHudSize() {
        // Entries 0 to 2 give a HUD as tall as one tile together with a matching label line
        // height, for example 24 and 8. An unknown tileSize leaves both values unchanged, and
        // entries outside 0 to 2 get no HUD.
        switch (this.selectedButton) {
            case 0:
            case 1:
            case 2:
                switch (tileSize) {
                    case 8: {
                        hudSize = 8;
                        NumericLabel.lineHeight = 5;
                        break;
                    }
                    case 12: {
                        hudSize = 12;
                        NumericLabel.lineHeight = 4;
                        break;
                    }
                    case 18: {
                        hudSize = 18;
                        NumericLabel.lineHeight = 6;
                        break;
                    }
                    case 24: {
                        hudSize = 24;
                        NumericLabel.lineHeight = 8;
                        break;
                    }
                    // Large resolutions
                    case 36: {
                        hudSize = 36;
                        NumericLabel.lineHeight = 12;
                        break;
                    }
                    case 48: {
                        hudSize = 48;
                        NumericLabel.lineHeight = 16;
                        break;
                    }
                    default:
                        break;
                }
                break;
            default:
                hudSize = 0;
                break;
        }

        System.out.println("Init HUD Size to " + hudSize);
    }

    /*
     * Init Game width
     */
    protected final void initGameWidth() {
        // Game width comes from tileSize alone; an unknown tileSize leaves gameWidth unchanged.
        switch (tileSize) {
            case 8: {
                gameWidth = 128;
                break;
            }
            case 12: {
                gameWidth = 176;
                break;
            }
            case 18: {
                gameWidth = 240;
                break;
            }
            case 24: {
                gameWidth = 360;
                break;
            }
            // Large resolutions
            case 36: {
                gameWidth = 480;
                break;
            }
            case 48: {
                gameWidth = 720;
                break;
            }
            default:
                break;
        }
    }

    /*
     * Init Game height
     */
    protected final void initGameHeight() {
        switch (tileSize) {
            case 8: {
                gameHeight = 160;
                break;
            }
            case 12: {
                gameHeight = 220;
                break;
            }
            case 18: {
                gameHeight = 320;
                break;
            }
            case 24: {
                gameHeight = 480;
                break;
            }
            // Large resolutions
            case 36: {
                gameHeight = 640;
                break;
            }
            case 48: {
                gameHeight = 960;
                break;
            }
            default:
                break;
        }

        // Room for the HUD comes off the full height, for example 480 - 24 = 456 at tileSize 24,
        // so hudSize must already be set.
        gameHeight -= hudSize;
    }

    public final void loadFont() {
        try {
            String fontName = "/MaxxiBold20px.gfnt";
            if ("/MaxxiBold20px.gfnt".equals("")) {
                switch (tileSize) {
                    case 8: {
                        fontName = "/04b038px.gfnt";
                        break;
                    }
                    case 12: {
                        fontName = "/TeachersPetBold8px.gfnt";
                        break;
                    }
                    case 18: {
                        fontName = "/MaxxiBold20px.gfnt";
                        break;
                    }
                    // Large resolutions
                    case 36: {
                        fontName = "/Gothic821_32px.gfnt";
                        break;
                    }
                    case 48: {
                        fontName = "/Gothic821_52px.gfnt";
                        break;
                    }
                    default: {
                        fontName = "/Gothic821_22px.gfnt";
                        break;
                    }

                }
            }

            // On a load failure the trace is printed and fontSet keeps its earlier value.
            fontSet = new BitmapFont(fontName);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public final void onKeyDown(int keyCode) {
        final int action = getGameAction(keyCode);


        // Host reactions happen only while the menu page exists. FIRE makes both hosts react; any
        // other key makes one of them react, depending on randomInt(2).
        if (leftHostSprite != null) {

            if (action == Canvas.FIRE) {
                leftHostSprite.buildMenu();
                rightHostSprite.buildMenu();
            } else if (randomInt(2) == 0) {
                leftHostSprite.buildMenu();
            } else {
                rightHostSprite.buildMenu();
            }
        }
        // The base class always gets the key, whether or not the hosts reacted.
        super.onKeyDown(keyCode);
    }


    public final void onContainerReady(Container page) {
        try {
            // Unlike onCreated, this background is centred on both axes of the given container;
            // the theme then restarts even if the image failed to load.
            Animation menuSprite = new Animation(loadImage("menubg.jpg"));
            Layer menuLayer = new Layer(menuSprite);
            menuLayer.pos[0] = viewWidth / 2;
            menuLayer.pos[1] = viewHeight / 2;
            menuLayer.depth = 0;

            page.add(menuLayer);
        } catch (Exception e) {
            e.printStackTrace();
        }


        playClickSound();
    }

    public final Paintable createButton(int x, int y, int width, int height) {
        // Every menu button is painted as a gradient rectangle with the given bounds.
        return new GradientBackground(x, y, width, height);
    }
}
