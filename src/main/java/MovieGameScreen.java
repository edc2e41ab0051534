/*
 * Runs a MIDP game shell as a state machine on top of GameEngine: splash screens, a language
 * picker, a level-select main menu, a pop-up options menu, paged help and about text, ad and
 * upsell screens, and the game session itself, which a subclass supplies. runState builds the page
 * for a state id and adds it to the layer tree, onKeyDown routes keys by the current stateCode,
 * and handleUpdate and onEnd take layer events and timer expiries and move to the next state.
 * onInit must run first, because it loads the click sound, arrows, font, text pool, SaveManager
 * and saved settings that the screens rely on. Level progress, sound and language persist in the
 * "save_game" record store, used play time in "PlaytimeStamp", and game saves under getGameId().
 * Strings come from /properties.txt by language suffix and sounds from /audio.dat.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Subclasses supply the game page through createGameScreen, the key prefix for saves and text
 * through getGameId, and their own cleanup through releaseGame; the options menu and every text
 * item report back to this class as their listener.
 */
public abstract class MovieGameScreen extends GameEngine implements
		ScreenListener, EventHandler {

	/**
	 * Resource names for the two splash screens; loadLocalizedImage inserts the language suffix
	 * before the extension.
	 */
	private static String splashImage1 = "splash_1.png";
	public static String splashImage2 = "splash_2.png";

	/**
	 * tileSize chooses every size table below (hud, game area, fonts, arrow cells, option widths);
	 * the constructor fixes it at 18.
	 */
	public static int tileSize;
	public static int hudSize;
	/**
	 * Stay at -1 until logDimensions fills them from the tileSize tables and clamps them to the
	 * view.
	 */
	public static int gameWidth = -1;
	public static int gameHeight = -1;
	private static int arrowSize;
	private static int arrowHeight;

	/**
	 * A limit of zero or less turns play-time tracking off, so savePlaytime does nothing and no
	 * state is redirected to the upsell screen.
	 */
	private static long playtimeLimit = -1L;
	/**
	 * Milliseconds of play counted so far; it is restored from the "PlaytimeStamp" record in
	 * onInit and rewritten by savePlaytime.
	 */
	private static long playtimeUsed;
	/**
	 * Taken when the class loads; savePlaytime adds the time elapsed since this value to
	 * playtimeUsed.
	 */
	private static long timestamp = System.currentTimeMillis();

	public static int selectedIndex = -1;
	public static int[] menuPanelColor = null;

	private static int menuPad = 1;
	/**
	 * Static initializers run while tileSize is still 0, so the constructor recomputes this once
	 * tileSize is known.
	 */
	private static int menuTop = GameEngine.viewHeight - tileSize;
	public static int unlockCount = 1;
	private static int menuSpacing = 3;
	public static int menuWidth = tileSize / 4;

	public static int buttonOffsetY = -1;
	public static int buttonOffsetX = 2;
	private static int visibleRows = 7;
	private static int[] backgroundRgb = new int[] { 0, 0, 0 };
	public static boolean musicOn = true;
	public static boolean useMenuItems = true;
	public static boolean scaleToFit;
	public static int menuLayout;
	private static boolean showMainMenu = true;
	public static boolean webMode = false;
	private static boolean showInstructionsOption = true;

	private static int optionWidth;
	private static int optionPad;
	private static int itemPad;

	/**
	 * Blink period that the help, about and language screens pass to setSelected for arrows and
	 * scroll indicators.
	 */
	public final static byte blinkPeriod = LevelSelectScreen.dwellTime;

	private LevelSelectScreen mainMenu;
	private Container currentMenu;

	private Animation[] optionIcons;

	public Animation arrowIcon;

	/**
	 * Holds the SaveManager created in onInit; every use casts it back to SaveManager.
	 */
	private Object screenFactory;
	/**
	 * Set by requestSwitch and consumed on the next onUpdate, which ends the game session and
	 * records its score.
	 */
	private boolean switchPending;
	private boolean resumePending;
	/**
	 * Frames left before the delayed click sound after a resume; zero means no countdown is
	 * running.
	 */
	private int idleFrames;

	private String buyUrl = "";
	private boolean propsMissing = false;
	private int[] savedViewport;
	/**
	 * Maps a sound name to the Integer id returned by the sound manager, so each sound is read
	 * from /audio.dat only once.
	 */
	private Hashtable soundCache = new Hashtable();


	private static int clickSoundId = -1;

	/**
	 * The game container kept alive while the options menu is shown over it; null whenever no game
	 * is paused.
	 */
	private Container pausedScreen;

	private static int[] savedClip;

	private Font plainFont;
	private Font boldFont;
	/**
	 * Help/about paging state: the current page, the number of pages, their raw texts, the scroll
	 * indicator container and its arrows, and the height of the laid-out page used to limit
	 * scrolling.
	 */
	private int pageIndex;
	private int pageCount;
	private Vector pageTexts;
	private Container pageContainer;
	private Layer arrowLeft;
	private Layer arrowRight;
	private Layer arrowUp;
	private Layer arrowDown;
	private int contentHeight;
	private static int[] bgColors;
	private static int[] textColors;

	private static int buttonHeight;
	private static int scaledTile;

	/**
	 * Stays -1 until buildMainMenu first measures the options panel and button art; after that the
	 * same value is reused.
	 */
	private static int buttonY = -1;
	private static int optionCount = 8;
	private static int textMargin;

	private int lastKey = 0;
	public static int buttonWidth;
	public int selectedButton = 0;
	/**
	 * Best progress for each of the three level buttons, indexed by selectedButton, and saved as
	 * the first three ints of the save record.
	 */
	private int[] levelProgress = new int[3];
	/**
	 * Created lazily by lookupString and filled by loadProperties.
	 */
	private Hashtable strings = null;
	private Animation buttonSet;
	private Animation menuBar;
	private Image[] menuImages;
	private Animation leftButtons;
	private Animation rightButtons;
	public Animation[] arrows;
	public Container currentPage;
	private Container confirmPage;
	private Container overlayPage;
	private Container backPage;
	private Container dialogPage;
	private Container landscapePage;
	/**
	 * Current screen state; onKeyDown, onResume and onUpdate all branch on it. savedState keeps
	 * the previous value while the landscape warning (115) is shown.
	 */
	private int stateCode;
	private int savedState;

	public static boolean musicMuted = false;
	public static int volume = 100;
	private Layer bottomBar;
	private Vector languageItems;
	public String languageCode;
	private int languageIndex;
	/**
	 * Saved language id; 12041 is the id the language menu gives to "en".
	 */
	public short languageCodeShort = 12041;
	/**
	 * Box sizes measured from the first language label and the first language item, so every item
	 * and the highlight bar share one size.
	 */
	private int[] menuBounds = null;
	private int[] itemBounds = null;
	private Layer cursorItem;
	/**
	 * Seconds left on the upsell skip button; each tick of its scheduled event lowers it by one.
	 */
	private int countdown;
	private int[] screenBounds = new int[] { 0, 0, viewWidth, viewHeight };
	private static Image optionsImage;
	private int menuLabelWidth;
	/**
	 * RGB triples used for the selected, normal, highlight and shadow colours of menus and text
	 * items.
	 */
	private static int[] selectedRgb = { 255, 237, 0 };
	public static int[] normalRgb = { 156, 185, 37 };
	public static int[] highlightRgb = { 172, 201, 49 };
	public static int[] shadowRgb = { 89, 92, 97 };
	public BitmapFont fontSet;
	private Bar textPool;
	private static int[] defaultBg = { 156, 185, 37 };
	private static int[] defaultText = { 255, 237, 0 };

	/**
	 * initHudSize must run before initGameHeight, since the height table subtracts hudSize. Then
	 * the game area is clamped to the view: with tileSize 18 the height is 320 - 18 = 302, and on
	 * a 300-pixel-high view 302 + 18 > 300 clamps it to 282.
	 */
	public final void logDimensions() {

		initHudSize();
		initGameWidth();
		initGameHeight();

		if (gameWidth > viewWidth) {
			gameWidth = viewWidth;
		}
		if (gameHeight + hudSize > viewHeight) {
			gameHeight = viewHeight - hudSize;
		}

		System.out
				.println("***********************************************");
		System.out.println("Movie Width is:" + viewWidth);
		System.out.println("Movie Height is:" + viewHeight);
		System.out.println("Game Width is:" + gameWidth);
		System.out.println("Game Height is:" + gameHeight);
		System.out.println("HUD Size is:" + hudSize);
		System.out
				.println("***********************************************");
	}

	/**
	 * Writes the total as one 8-byte long through saveRecord; saveRecord skips calling back into
	 * savePlaytime for this record id, which keeps the two from recursing. Failures are only
	 * printed.
	 */
	private static final void savePlaytime() {
		if (playtimeLimit <= 0) {
			return;
		}

		try {
			playtimeUsed += (System.currentTimeMillis() - timestamp);

			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			dos.writeLong(playtimeUsed);
			dos.close();
			saveRecord("PlaytimeStamp", baos.toByteArray());
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Negative or zero means the allowed play time is used up.
	 */
	private static long playtimeRemaining() {
		return (playtimeLimit - playtimeUsed);
	}

	
	/**
	 * The view size is passed as -1, -1. With tileSize 18, scaledTile is 18/18 in fixed point, so
	 * scaleValue returns values unchanged; buttonWidth 144 and buttonHeight 198 are provisional
	 * until loadButtonImages measures buttons.png.
	 */
	public MovieGameScreen(MIDlet parent) {
		
		super(parent, -1, -1);
	
		tileSize = 18;
		scaledTile = fixedDiv(toFixed(18), toFixed(18));
		buttonWidth = (tileSize << 3);
		buttonHeight = (tileSize * 11);
		
		logDimensions();
		
		// The default branch sits in the middle of the switch and covers every size not listed,
		// for example 24.
		switch (tileSize) {
		case 8:
			optionWidth = 60;
			optionPad = 2;
			arrowSize = 8;
			arrowHeight = 8;
			itemPad = 2;
			break;
		case 12:
			optionWidth = 80;
			optionPad = 3;
			arrowSize = 10;
			arrowHeight = 10;
			itemPad = 4;
			break;
		case 18:
			optionWidth = 120;
			optionPad = 4;
			arrowSize = 12;
			arrowHeight = 12;
			itemPad = 6;
			break;
		default:
			optionWidth = 180;
			optionPad = 4;
			arrowSize = 16;
			arrowHeight = 16;
			itemPad = 8;
			break;
		case 36:
			optionWidth = 240;
			optionPad = 8;
			arrowSize = 24;
			arrowHeight = 24;
			itemPad = 12;
			break;
		case 48:
			optionWidth = 360;
			optionPad = 8;
			arrowSize = 32;
			arrowHeight = 32;
			itemPad = 16;
			break;

		}

		// Small fonts for the 8 and 12 tile sizes, medium for 18, large for everything else.
		switch (tileSize) {
		case 8:
			plainFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN,
					Font.SIZE_SMALL);
			boldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD,
					Font.SIZE_SMALL);
			break;
		case 12:
			plainFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN,
					Font.SIZE_SMALL);
			boldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD,
					Font.SIZE_SMALL);
			break;
		case 18:
			plainFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN,
					Font.SIZE_MEDIUM);
			boldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD,
					Font.SIZE_MEDIUM);
			break;
		case 24:
			plainFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN,
					Font.SIZE_LARGE);
			boldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD,
					Font.SIZE_LARGE);
			break;
		default:
			plainFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN,
					Font.SIZE_LARGE);
			boldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD,
					Font.SIZE_LARGE);
			break;
		}

		// Puts the options menu one tile above the bottom of the view.
		menuTop = GameEngine.viewHeight - tileSize;
		TextComponent.defaultColor = new int[] { 255, 237, 0 };

	}

	/**
	 * Sizes missing from the table leave gameWidth as it was, -1 on the first call.
	 */
	protected void initGameWidth() {
		switch (tileSize) {
		case 8:
			gameWidth = 128;
			break;
		case 12:
			gameWidth = 176;
			break;
		case 18:
			gameWidth = 240;
			break;
		case 36:
			gameWidth = 480;
			break;
		case 48:
			gameWidth = 720;
			break;
		case 24:
			gameWidth = 360;
			break;
		}
	}

	/**
	 * The table gives the full height and the hud is then subtracted: tileSize 24 gives 416 - 24 =
	 * 392, so hudSize must already be set.
	 */
	protected void initGameHeight() {
		switch (tileSize) {
		case 8:
			gameHeight = 160;
			break;
		case 12:
			gameHeight = 220;
			break;
		case 18:
			gameHeight = 320;
			break;
		case 36:
			gameHeight = 640;
			break;
		case 48:
			gameHeight = 832;
			break;
		case 24:
			gameHeight = 416;
			break;
		}

		gameHeight = gameHeight - hudSize;
	}

	/**
	 * Any size not listed, such as 24, gets a 24-pixel hud.
	 */
	protected void initHudSize() {
		switch (tileSize) {
		case 8:
			hudSize = 7;
			break;
		case 12:
			hudSize = 12;
			break;
		case 18:
			hudSize = 18;
			break;
		case 36:
			hudSize = 36;
			break;
		case 48:
			hudSize = 48;
			break;
		default:
			hudSize = 24;
		}
	}

	/**
	 * Only builds the new game page; runState adds it to the tree and then calls continueSavedGame
	 * or requestNewGame.
	 */
	private void restartScreen() {
		setViewport(null);
		GameEngine.manager.stopAll();
		idleFrames = 0;
		currentPage = createGameScreen();
	}

	public final void requestSwitch() {
		switchPending = true;
	}


	/**
	 * Scans languageItems in order for the item whose meta[2] equals langId, moves the highlight
	 * bar onto it and records its index and suffix. If nothing matches, nothing changes. Id 12046
	 * switches text to mode 0 with wide layout; every other id uses mode 1.
	 */
	private final void selectByCode(short langId) {
		Enumeration e = languageItems.elements();
		int pos = 0;

		while (e.hasMoreElements()) {
			Layer li = (Layer) e.nextElement();
			if (li.meta[2] == langId) {
				languageCode = li.tag.toString();
				languageCodeShort = langId;
				bottomBar.pos[0] = li.pos[0];
				bottomBar.pos[1] = li.pos[1];
				languageIndex = pos;
				if (languageCodeShort == 12046) {
					TextComponent.mode = 0;
					TextBlock.wideLayout = true;
				} else {
					TextComponent.mode = 1;
					TextBlock.wideLayout = false;
				}

				break;
			}

			pos++;
		}
	}

	/**
	 * The index must be in range of languageItems, otherwise elementAt throws.
	 */
	private final void selectIndex(int position) {
		selectByCode(((Layer) languageItems.elementAt(position)).meta[2]);
	}

	/**
	 * With languageCode "_fr", "splash_1.png" becomes "splash_1_fr.png". English, a null
	 * languageCode, a missing localized file, or any other failure falls back to the plain name;
	 * only the first two dot-separated parts of the name are used.
	 */
	private Image loadLocalizedImage(String imgName) {
		try {
			String laLc = languageCode.toLowerCase();
			if (!laLc.equals("_en")) {
				Vector v = split(imgName, '.');
				String localName = v.elementAt(0) + laLc + "."
						+ v.elementAt(1);
				return loadImage(localName);
			}
		} catch (Exception e) {
		}

		return loadImage(imgName);
	}

	/**
	 * Replaces the previous skip label each time. While countdown is positive the label shows the
	 * seconds left, and its event (after 18 frames, id 2) reaches handleUpdate as meta 25072,
	 * which lowers countdown and calls this again; at zero the label becomes the cancel text,
	 * prefixed with "# " when musicOn is set.
	 */
	private final void addSkipButton() {
		Layer li = null;
		if (cursorItem != null) {
			cursorItem.listener = null;
			cursorItem.dispose();
		}

		if (countdown > 0) {
			li = addTextItem(currentPage, " - " + countdown + " - ",
					(short) 0, 0);
			li.scheduleEvent(18, (byte) 2);
		} else {
			li = addTextItem(currentPage, (musicOn ? "# "
					+ getStringOr("G_SKIP", "cancel") : getStringOr("G_SKIP",
					"cancel")), (short) 0, 0);
		}
		li.setBottom(viewHeight - 1);
		li.setX(0);
		li.meta[2] = 25072;
		li.listener = this;
		cursorItem = li;

	}

	/**
	 * Splash 1 has a black background and sits in the upper third; any other id gets no background
	 * and sits at the top edge. With a 320-pixel view and an 80-pixel image, y = (320 - 80) / 3 =
	 * 80. If the image fails to load the page stays empty, and its 60-frame timer still ends it
	 * through onEnd.
	 */
	private void showSplash(int splashId) {
		currentPage = new Container(0, 0, viewWidth, viewHeight);
		Image splashImage = null;
		int[] bgColor = null;
		int splashY;

		switch (splashId) {

		case 1:
			bgColor = new int[] { 0, 0, 0 };

			try {
				splashImage = loadLocalizedImage(splashImage1);
			} catch (Exception e) {
			}

			splashY = 2;
			break;

		default:
			bgColor = new int[] { -1, -1, -1 };

			try {
				splashImage = loadLocalizedImage(splashImage2);
			} catch (Exception e) {
			}

			splashY = 16;
			break;
		}

		if (bgColor[0] == -1) {
			currentPage.setBackground(null);
		} else {
			currentPage.setBackground(bgColor);
		}

		Layer splashLayer;

		if (splashImage != null) {
			Sprite theSprite = new Sprite(splashImage);
			Animation splashBg = new Animation(theSprite);

			splashLayer = new Layer(splashBg);
			splashLayer.pos[0] = viewWidth / 2;

			// 2: upper third, 32: bottom edge, 16: top edge, else absolute y
			if (splashY == 2) {
				splashLayer.setY((viewHeight - splashLayer.getBounds()[3]) / 3);
			} else if (splashY == 32) {
				splashLayer.setBottom(viewHeight);
			} else if (splashY == 16) {
				splashLayer.setY(0);
			} else {
				splashLayer.setY(splashY);
			}

			currentPage.add(splashLayer);

			// With no background colour, the clip rectangle is set to the image bounds so only
			// that area is redrawn.
			if (bgColor[0] == -1) {
				clipRect[0] = splashLayer.getBounds()[0];
				clipRect[1] = splashLayer.getBounds()[1];
				clipRect[2] = splashLayer.getBounds()[2];
				clipRect[3] = splashLayer.getBounds()[3];
				clipped = false;
			}
		}

		currentPage.setTimer((short) 60);
	}

	private void buildMainMenu() {
		currentPage = new Container();

		if (!OptionsMenu.isDisabled()) {
			Image optionsImage = loadOptionsImage();
			Animation optionFrames = new Animation(optionsImage, 0, 0,
					optionsImage.getWidth(), optionsImage.getHeight() / 2, 2,
					16, 127);
			OptionsMenu menu = new OptionsMenu(this, optionFrames, getFont());
			int rows = 7;
			if (musicMuted) {
				rows++;
			}
			if (webMode) // getmoregames
			{
				rows++;
			}
			menu.setRowCount(rows);
		}

		// The button art and the three pre-rendered menu bar images are built only once, while
		// buttonSet is null; releaseResources clears buttonSet so they are rebuilt next time.
		if (buttonSet == null) {
			Paintable[] frames = loadButtonImages();

			buttonSet = new Animation((byte) 0);

			try {
				buttonSet.setFrames(frames);
			} catch (Exception e) {
				System.out.println("ERROR: check size of buttons.png");
				e.printStackTrace();
			}

			buttonSet.setIndex(selectedButton);
			buttonSet.play();

			if (showMainMenu) {
				int textHeight = fontSet.height;
				Image menuImg = null;

				int capMax = 0;

				// With menu_items.png, capMax is the label cell plus ten digit cells laid out as
				// seven digits plus 7 pixels. Without it, digits and the "G_TOP" label (with ":"
				// appended when not empty) are rendered in the bitmap font, and the width is
				// capped at buttonWidth.
				if (useMenuItems) {
					try {
						menuImg = loadImage("menu_items.png");
					} catch (Exception e) {
					}

					leftButtons = new Animation(menuImg, (tileSize * 3), 0,
							(tileSize / 2), tileSize, 10);
					rightButtons = new Animation(menuImg, 1, 0, (tileSize * 3)
							- 1, tileSize, 1);
					capMax = rightButtons.getBounds()[2] + 7
							+ (leftButtons.getBounds()[2] * 7);
				} else {
					capMax = Integer.MAX_VALUE;
					leftButtons = new Animation((byte) 0);

					Bar corral = new Bar(textHeight, 0, 48, capMax);
					for (int n = 0; n < 10; n++) {
						leftButtons.addFrame(new TextLabel(fontSet, corral, ""
								+ n, null));
					}

					String top = getStringOr("G_TOP", "");
					if (top.length() > 0) {
						top += ":";
					}
					TextComponent lb = new TextComponent(fontSet, corral, top,
							null);
					menuLabelWidth = lb.getBaseline();
					rightButtons = new Animation(lb);
					int tmpCapMax = lb.getBuffer()[2]
							+ (leftButtons.getBounds()[2] * visibleRows)
							+ tileSize;
					capMax = (tmpCapMax > buttonWidth ? buttonWidth : tmpCapMax);
				}

				menuBar = new Animation((byte) 0);
				if (menuImages == null) {
					menuImages = new Image[3];
				}
				// Each of the three buttons gets its own off-screen image of capMax by label
				// height; buildButtonBar paints these, so they must exist first.
				for (int n = 0; n < 3; n++) {

					if (menuImages[n] == null) {
						int wid = capMax;
						int hei = rightButtons.getBounds()[3];
						menuImages[n] = Image.createImage(wid, hei);
					}

					Image img = menuImages[n];
					menuBar.addFrame(new Sprite(0, 0, img, null));
				}

				menuBar.play();
				buildButtonBar();
			}

		}

		// Buttons form three columns: selectedButton 4 gives row 1, column 1.
		if (pausedScreen == null) {
			int row = selectedButton / 3;
			int column = (selectedButton - (row * 3));
			mainMenu = new LevelSelectScreen(this, column, row, viewWidth / 2,
					buttonY);
			mainMenu.lockBoard();
			mainMenu.listener = this;
			mainMenu.meta[2] = 12046;

			getRoot().invalidate();
			stateCode = 110;

			// Spare height = view - three option panels + one tile - button height, and the button
			// centre sits a third of the way down it. For example, a 320 view, 40-pixel panels,
			// tile 18 and 100-pixel buttons give 118 / 3 + 50 = 89, never less than half the
			// button plus a tile (68).
			if (buttonY == -1) {
				Image menuPanel = loadOptionsImage();

				int spareHeight = viewHeight - (menuPanel.getHeight() * 3)
						+ tileSize - buttonSet.getBounds()[3];
				buttonY = (spareHeight / 3) + (buttonSet.getBounds()[3] / 2);

				if (buttonY < (buttonSet.getBounds()[3] / 2) + tileSize) {
					buttonY = (buttonSet.getBounds()[3] / 2) + tileSize;
				}

			}

			mainMenu.rebuildLayout(buttonY);

		} else {
			buildOptions();
		}

		if (pausedScreen == null) {
			onCreated();
		}
	}

	/**
	 * The bottom edge of the selected button, since buttonY is its centre.
	 */
	public final int getButtonY() {
		return buttonY + (buttonSet.getBounds()[3] / 2);
	}

	public final void flushDisplay() {
		getRoot().invalidate();
	}

	public final int[] getBounds() {
		return screenBounds;
	}
	
	/**
	 * For code 12046 the button index is invert + value; the page shows that button frame and,
	 * when showMainMenu is set, its pre-rendered label bar above the button bottom. Code 12048
	 * builds a help/about page, and unknown codes return null.
	 */
	public final Layer createPage(int pageCode, int value, int invert) {
		Layer builtPage;

		switch (pageCode) {
		case 12046:
			selectedButton = invert + value;

			Container menuPage = new Container();
			Layer lb = null;
			buttonSet.setIndex(selectedButton);
			lb = new Layer(buttonSet);
			menuPage.add(lb);
			if (showMainMenu) {
				menuBar.setIndex(selectedButton);
				Layer ml = new Layer(menuBar);
				if (useMenuItems) {
					ml.setBottom(lb.getBottom() - buttonOffsetY);
					ml.setX(lb.getBounds()[0] + buttonOffsetX);
				} else {
					ml.setBottom(lb.getBottom() - buttonOffsetY);
					ml.pos[0] = 0;
				}
				menuPage.add(ml);

			}

			return menuPage;

		case 12047:
			lastKey = value;
			((Animation) null).setIndex(lastKey);
			builtPage = new Layer((Animation) null);
			return builtPage;

		case 12048:
			pageIndex = value;
			builtPage = buildPage(pageIndex);
			return builtPage;

		}

		return null;

	}
	
	/**
	 * Returns true only for codes 12046 and 12047, after tagging the layer with meta 14 or 16 and
	 * scheduling its event (15 or 18) so that handleUpdate can react to it.
	 */
	public final boolean configureItem(int itemCode, Layer layer) {
		boolean item = true;

		switch (itemCode) {
		case 12046:
			layer.meta[2] = 14;
			layer.listener = this;
			layer.setSelected(1);
			layer.scheduleEvent(23, (byte) 15);

			break;
		case 12047:
			layer.meta[2] = 16;
			layer.listener = this;
			layer.setSelected(1);
			layer.scheduleEvent(24, (byte) 18);

			break;

		default:
			item = false;
		}

		return item;
	}

	/**
	 * Only code 12048, the text page, needs its scroll indicators refreshed.
	 */
	public final void onRefresh(int refreshCode) {
		switch (refreshCode) {

		case 12048:
			updatePageScroll();
			break;

		default:
		}
	}


	/**
	 * The loop repeats only when a play-time check moves id to 120 with continue; every other path
	 * runs once. States 104, 108 and 113 return early because their builders add their own layers
	 * and set stateCode.
	 */
	public final void runState(byte id) {

		while (true) {

			long tmt = System.currentTimeMillis();
			switch (id) {

			case 101:
				showSplash(1);

				break;

			case 102:
				showSplash(2);

				break;

			case 103:
				savePlaytime();

				if (playtimeLimit > 0 && playtimeRemaining() <= 0) {
					id = 120;
					continue;
				}

				buildMainMenu();

				break;

			case 104:
				showHelp();
				return;

			case 108:
				showAbout();
				return;

			// When time remains this case falls through into 109 to build the game page; runState
			// later asks it for a new game instead of a saved one.
			case 107:

				savePlaytime();

				if (playtimeLimit > 0 && (playtimeLimit - playtimeUsed) <= 0) {
					id = 120;
					continue;
				}

			case 109:
				restartScreen();
				break;

			case 113:
				showConfirm();
				return;

			case 116: // languages menu
			{
				// Reloads the saved settings so that languageCodeShort holds the previously chosen
				// language before the list is built.
				try {
					loadSaveData();
				} catch (Exception e) {
				}

				currentPage = new Container(0, 0, viewWidth, viewHeight);
				currentPage.setBackground(normalRgb);
				Vector availLangs = split("en,fr,it,de,es", ',');
				languageItems = new Vector();
				Container bigContainer = new Container();
				Container mainItem;

				Enumeration e = availLangs.elements();
				int yPos = 0;
				String menuText;
				int lid;
				String langName;

				while (e.hasMoreElements()) {
					String lang = e.nextElement().toString();
					if (lang.equals("cn")) {
						continue;
					}

					// Language names are looked up without a suffix, since no language has been
					// chosen yet.
					languageCode = "_XX";
					menuText = lookupString("M_ENGLISH", false);
					lid = 12041;
					langName = "_EN";

					if (lang.equals("en")) {
						menuText = lookupString("M_ENGLISH", false);
						lid = 12041;
						langName = "_EN";
					} else if (lang.equals("fr")) {
						menuText = lookupString("M_FRENCH", false);
						lid = 12042;
						langName = "_FR";
					} else if (lang.equals("it")) {
						menuText = lookupString("M_ITALIAN", false);
						lid = 12043;
						langName = "_IT";
					} else if (lang.equals("de")) {
						menuText = lookupString("M_GERMAN", false);
						lid = 12044;
						langName = "_DE";
					} else if (lang.equals("es")) {
						menuText = lookupString("M_SPANISH", false);
						lid = 12045;
						langName = "_ES";
					} else if (lang.equals("cn")) {
						TextComponent.mode = 0;
						menuText = lookupString("M_CHINESE", false);
						lid = 12046;
						langName = "_CN";

					}

					mainItem = new Container();
					mainItem.tag = langName;
					mainItem.meta[2] = (short) lid;
					mainItem.listener = this;

					TextComponent langLabel = new TextComponent(getFont(),
							getTextPool(), menuText, null);
					Layer ll = new Layer(new Animation(langLabel));

					if (TextComponent.mode == 0) {
						int[] tmpbuf = new int[] { langLabel.getBuffer()[0],
								langLabel.getBuffer()[1],
								langLabel.getBuffer()[2],
								langLabel.getBaseline() };
						ll.setY(menuBounds[1]
								+ ((menuBounds[3] - tmpbuf[3]) / 2));
						TextComponent.revision = 0 - ((langLabel.getBuffer()[0] - ll
								.getBounds()[1]));
						System.out.println("System Text V Offset is "
								+ TextComponent.revision);
					}

					mainItem.add(ll);

					// Only the first label's box is kept, so every item's boxes get the same size.
					if (menuBounds == null) {
						menuBounds = langLabel.getBuffer();
					}

					int mbo[] = menuBounds;

					// Each item gets three boxes under its label: a fill at index 0, a highlight
					// outline at 1, and a shadow outline one pixel larger at 2.
					BoxArea boxList = new BoxArea(0 - (optionWidth / 2),
							mbo[1] - optionPad, optionWidth, mbo[3]
									+ (optionPad << 1));
					boxList.setFilled(true);
					boxList.setColor(normalRgb);
					mainItem.insert(new Layer(new Animation(boxList)), 0);

					boxList = new BoxArea(0 - (optionWidth / 2), mbo[1]
							- optionPad, optionWidth, mbo[3] + (optionPad << 1));
					boxList.setFilled(false);

					boxList.setColor(highlightRgb);
					mainItem.insert(new Layer(new Animation(boxList)), 1);

					// +1 px all round
					boxList = new BoxArea(0 - (optionWidth / 2) - 1, mbo[1]
							- optionPad - 1, optionWidth + 2, mbo[3]
							+ (optionPad << 1) + 2);
					boxList.setFilled(false);
					boxList.setColor(shadowRgb);
					mainItem.insert(new Layer(new Animation(boxList)), 2);

					if (itemBounds == null) {
						itemBounds = new int[4];
						System.arraycopy(mainItem.getBounds(), 0, itemBounds,
								0, 4);
					}

					TextComponent.mode = 1;
					mainItem.setY(yPos);
					bigContainer.add(mainItem);
					languageItems.addElement(mainItem);

					// Items stack downward, each one item height plus optionPad below the previous
					// one.
					yPos += mainItem.getBounds()[3] + optionPad;
				}

				bigContainer.pos[0] = viewWidth / 2;
				bigContainer.setY((viewHeight - bigContainer.getBounds()[3]) / 2);
				currentPage.add(bigContainer);

				int[] itemBounds = this.itemBounds;

				// The highlight bar is the item size plus optionPad on each side. It is inserted
				// at index 0 so that it draws beneath the items; selectByCode moves it.
				BoxArea boxList = new BoxArea(itemBounds[0] - optionPad,
						itemBounds[1] - optionPad, itemBounds[2]
								+ (optionPad << 1), itemBounds[3]
								+ (optionPad << 1));
				boxList.setFilled(true);
				boxList.setColor(selectedRgb);

				bottomBar = new Layer(new Animation(boxList));
				bigContainer.insert(bottomBar, 0);

				// Starts at the first item, then moves to the saved language if it is in the list.
				languageIndex = 0;
				selectByCode(languageCodeShort);

				Layer al = new Layer(arrows[0]);
				al.setBottom(0 - (optionPad << 1));
				al.setSelected(blinkPeriod);
				bigContainer.add(al);

				al = new Layer(arrows[2]);
				al.setY(yPos + optionPad);
				al.setSelected(blinkPeriod);
				bigContainer.add(al);

				selectIndex(languageIndex);
			}
				break;

			// Ad screen: centred text on green, with a 96-frame timer after which onEnd goes to
			// the main menu.
			case 119: {
				currentPage = new Container(0, 0, viewWidth, viewHeight);
				currentPage.setBackground(new int[] { 156, 185, 37 });

				TextLabel tl = new TextLabel(fontSet, textPool,
						getString("G_ADSELL"), null);
				Layer al = new Layer(new Animation(tl));
				al.pos[0] = viewWidth / 2;
				al.pos[1] = viewHeight / 2;

				currentPage.add(al);

				currentPage.listener = this;
				currentPage.meta[2] = 119;
				currentPage.setTimer((short) 96);
			}
				break;

			case 120: {
				int infoLabel = 1;
				// The skip button counts down 5 ticks before it becomes active.
				countdown = 5;
				currentPage = new Container(0, 0, viewWidth, viewHeight);
				currentPage.setBackground(new int[] { 156, 185, 37 });

				StringBuffer sb;
				sb = new StringBuffer();
				sb.append(getString("G_UPSELL"));

				if (playtimeLimit > 0) {
					if (playtimeLimit - playtimeUsed > 0) {
						sb.append(" \n \n ");
						// Minutes are rounded up by one: 90000 ms left gives 90000 / 60000 + 1 = 2
						// minutes remaining. With no time left the skip button is not offered.
						sb.append(((playtimeLimit - playtimeUsed) / 60000)
								+ 1 + " minutes remaining");
					} else {
						sb.append(" \n \n ");
						sb.append("0 minutes remaining");
						infoLabel = 0;
					}
				}

				TextLabel tl = new TextLabel(fontSet, textPool, sb.toString(),
						null);
				Layer al = new Layer(new Animation(tl));
				al.pos[0] = viewWidth / 2;
				al.pos[1] = viewHeight / 2;

				currentPage.add(al);

				currentPage.listener = this;
				currentPage.meta[2] = 120;

				String buyUrl = getString("AD_BUYNOW_URL_ML");

				// With a buy URL the page waits for the buy key or the skip button; without one it
				// ends on its own after 96 frames.
				if (buyUrl != null && buyUrl.length() != 0) {

					al = addTextItem(currentPage, (musicOn ? "# "
							+ getStringOr("G_BUY_NOW", "buy now")
							: getStringOr("G_BUY_NOW", "buy now")), (short) 0, 0);
					al.setBottom(viewHeight - 1);
					al.setRight(viewWidth - 1);
					al.meta[2] = 25071;
					al.listener = this;

					if (infoLabel != 0) {
						addSkipButton();
					}

				} else {
					currentPage.setTimer((short) 96);
				}
			}
				break;
			}

			// Returning to the main menu while a menu object still exists puts the state in
			// options mode (111), not level select.
			this.stateCode = id;

			if (this.stateCode == 103 && currentMenu != null) {
				this.stateCode = 111;
			}

			currentPage.depth = 10;
			currentPage.meta[2] = id;

			if (currentPage.listener == null) {
				currentPage.listener = this;
			}

			addLayer(currentPage);

			// A failed resume of a saved game, including errors, falls back to a new game so that
			// the page is never left empty.
			if (id == 109) {
				try {
					((Displayable2) currentPage).continueSavedGame();
				} catch (Exception e) {
					e.printStackTrace();
					((Displayable2) currentPage).requestNewGame();
				} catch (Throwable e) {
					((Displayable2) currentPage).requestNewGame();
				}
			} else if (id == 107) {
				((Displayable2) currentPage).requestNewGame();
			}
			
			return;
		}
	}

	/**
	 * Builds the single-page about screen on a solid background. The old root background is kept
	 * in savedClip so that unloadPage can restore it, and a game that is paused is hidden behind
	 * the page.
	 */
	private void showAbout() {
		bgColors = defaultBg;
		textColors = defaultText;
		savedClip = getRoot().getBackground();
		backPage = new Container(0, 0, viewWidth, viewHeight);
		backPage.setBackground(bgColors);
		backPage.depth = 10;
		addLayer(backPage);
		overlayPage = new Container(0, 0, viewWidth, viewHeight);
		stateCode = 108;

		if (pausedScreen != null) {
			pausedScreen.hide();
		}

		String key;
		pageTexts = new Vector();
		pageIndex = 0;
		pageCount = 1;
		stateCode = 108;
		setViewport(bgColors);

		key = getGameId() + "AboutText";
		String aboutText = getString(key);
		// The first '*' in the about text is replaced by the MIDlet-Version property; text without
		// '*' stays unchanged.
		String ver = getMidlet().getAppProperty("MIDlet-Version");

		// replace the '*' placeholder with the version number
		int idx = aboutText.indexOf('*');

		if (aboutText.indexOf('*') == -1) {
		} else if (idx > 0 && idx < aboutText.length()) {
			aboutText = aboutText.substring(0, idx) + ver
					+ aboutText.substring(idx + 1);
		} else if (idx == 0) {
			aboutText = ver + aboutText.substring(idx + 1);
		} else {
			aboutText = aboutText.substring(0, idx) + ver;
		}

		pageTexts.addElement(aboutText);
		pageContainer = new Container();
		arrowLeft = new Layer(arrows[0]);
		arrowLeft.pos[0] = (viewWidth / 2);
		arrowLeft.pos[1] = (tileSize / 2);
		pageContainer.add(arrowLeft);
		arrowRight = new Layer(arrows[2]);
		arrowRight.pos[0] = (viewWidth / 2);
		arrowRight.pos[1] = viewHeight - (tileSize / 2);
		pageContainer.add(arrowRight);
		// Bars of the background colour cover a tile at the top and bottom, so scrolled text is
		// hidden under the arrows.
		BoxArea bar;
		bar = new BoxArea(0, 0, viewWidth, tileSize);
		bar.setColor(bgColors);
		Animation animBar = new Animation(bar);
		Layer topbar = new Layer(animBar);
		Layer bottombar = new Layer(0, viewHeight - tileSize, animBar);
		pageContainer.setSelected(LevelSelectScreen.dwellTime);
		overlayPage.add(topbar);
		overlayPage.add(bottombar);
		showPage(0);
		pageContainer.setSelected(LevelSelectScreen.dwellTime);
		overlayPage.add(pageContainer);
		updatePageScroll();
		addLayer(overlayPage);
		Layer cursor = buildCursor();
		overlayPage.add(cursor);
	}

	/**
	 * SaveManager builds the page for the chosen level; meta 12052 makes handleUpdate close it
	 * when its event fires.
	 */
	final void showConfirm() {
		stateCode = 113;
		setViewport(bgColors);
		confirmPage = ((SaveManager) screenFactory)
				.createScreen(selectedButton);
		confirmPage.meta[2] = 12052;
		confirmPage.listener = this;
		addLayer(confirmPage);
		addLayer(buildCursor());
	}

	/**
	 * Uses event id 1 with a 240-frame delay; when it fires, handleUpdate sees meta 12052 and
	 * closes the page.
	 */
	public final void confirmAction() {
		confirmPage.listener = this;
		confirmPage.scheduleEvent(240, (byte) 1);
	}

	/**
	 * Pages are read from the keys gameId + "0", gameId + "1", and so on, until one is missing or
	 * empty. A page ending in "Version: " gets the MIDlet version appended.
	 */
	private void showHelp() {
		bgColors = defaultBg;
		textColors = defaultText;
		savedClip = getRoot().getBackground();
		backPage = new Container(0, 0, viewWidth, viewHeight);
		backPage.setBackground(bgColors);
		backPage.depth = 10;
		addLayer(backPage);
		overlayPage = new Container(0, 0, viewWidth, viewHeight);

		if (pausedScreen != null) {
			pausedScreen.hide();
		}

		String key;

		pageIndex = 0;
		stateCode = 104;
		setViewport(bgColors);

		pageCount = 0;
		String pageText;
		pageTexts = new Vector();
		String helpKey = getGameId();

		while (true) {
			key = helpKey + pageCount;
			pageText = getString(key);

			if (pageText == null || pageText.length() <= 0) {
				break;
			}

			if (pageText.endsWith("Version: ")) {
				pageText += getMidlet().getAppProperty("MIDlet-Version");
			}
			pageTexts.addElement(pageText);
			pageCount++;
		}

		pageContainer = new Container();
		arrowLeft = new Layer(arrows[0]);
		arrowLeft.pos[0] = (viewWidth / 2);
		arrowLeft.pos[1] = (tileSize / 2);
		pageContainer.add(arrowLeft);
		arrowRight = new Layer(arrows[2]);
		arrowRight.pos[0] = (viewWidth / 2);
		arrowRight.pos[1] = viewHeight - (tileSize / 2);
		pageContainer.add(arrowRight);
		BoxArea bar;
		bar = new BoxArea(0, 0, viewWidth, tileSize);
		bar.setColor(bgColors);
		Animation animBar = new Animation(bar);
		Layer topbar = new Layer(animBar);
		Layer bottombar = new Layer(0, viewHeight - tileSize, animBar);
		pageContainer.setSelected(LevelSelectScreen.dwellTime);
		overlayPage.add(topbar);
		overlayPage.add(bottombar);

		// Side arrows for turning pages appear only when there is more than one page.
		if (pageCount > 1) {
			arrowUp = new Layer(arrows[1]);
			arrowUp.pos[0] = (tileSize);
			arrowUp.pos[1] = (viewHeight / 2);
			arrowUp.setSelected(LevelSelectScreen.dwellTime);
			overlayPage.add(arrowUp);
			arrowDown = new Layer(arrows[3]);
			arrowDown.pos[0] = viewWidth - (tileSize);
			arrowDown.pos[1] = (viewHeight / 2);
			arrowDown.setSelected(LevelSelectScreen.dwellTime);
			overlayPage.add(arrowDown);
		}

		showPage(0);
		pageContainer.setSelected(LevelSelectScreen.dwellTime);
		overlayPage.add(pageContainer);
		updatePageScroll();
		addLayer(overlayPage);
		Layer cursor = buildCursor();
		overlayPage.add(cursor);
	}

	/**
	 * Wraps the arrow icon in a container padded by half a tile at the sides and a tile above,
	 * pinned to the bottom-left corner and tagged 12037. It needs loadArrows to have set
	 * arrowIcon.
	 */
	private Layer buildCursor() {
		int[] bounds = arrowIcon.getBounds();
		Container cursor = new Container(bounds[0] - (tileSize / 2), bounds[1]
				- tileSize, bounds[2] + tileSize + (tileSize / 2), bounds[3]
				+ tileSize + (tileSize / 2));
		cursor.add(new Layer(arrowIcon));
		cursor.meta[2] = 12037;
		cursor.listener = this;
		cursor.setX(0);
		cursor.setBottom(viewHeight);

		return cursor;
	}

	/**
	 * Disposes the previous page before adding the new one, so only one text page is in the tree;
	 * its top starts one tile down, below the top bar.
	 */
	private void showPage(int pageIndex) {
		if (currentPage != null) {
			currentPage.dispose();
		}

		currentPage = (Container) buildPage(pageIndex);
		currentPage.pos[0] = (viewWidth / 2);
		currentPage.setY(tileSize);
		currentPage.depth = 10;
		addLayer(currentPage);

	}

	/**
	 * Lines are split on "\n" with a trailing '\r' removed, so "a\r\nb" gives "a" and "b". Empty
	 * lines add no item, and a line written as "<...>" becomes a createPlaceholder layer.
	 * contentHeight ends as the bottom of the last item plus a tile, and onUpdate uses it to limit
	 * scrolling.
	 */
	private Layer buildPage(int pageIndex) {
		Layer li = null;
		Container root = new Container();
		String rawtxt = pageTexts.elementAt(pageIndex).toString();
		int curY = 0;
		int idx = 0;
		Vector blocks = new Vector();

		// The about screen (108) has no header; help pages show a header such as "(2/5)" after the
		// instructions title.
		if (stateCode != 108) {
			String header = getStringOr("G_INSTRUCTIONS", "instructions")
					+ " (" + (pageIndex + 1) + "/" + pageCount + ")";
			TextBlock h = new TextBlock(header);
			h.setFont(boldFont);
			h.setColor(textColors);
			li = new Layer(new Animation(h));
			li.setY(0);
			root.add(li);
		}

		while (idx < rawtxt.length()) {
			int nextIdx = rawtxt.indexOf("\n", idx);

			if (nextIdx == -1) {
				// this is the last line, not terminated by a chr(10)
				blocks.addElement(rawtxt.substring(idx, rawtxt.length()));
				break;
			}
			blocks.addElement(rawtxt.substring(idx, nextIdx > idx && rawtxt.charAt(nextIdx - 1) == '\r' ? nextIdx - 1 : nextIdx));
			idx = nextIdx + 1;
		}

		if (li != null) {
			curY = li.getBottom() + tileSize;
		} else {
			curY = 0;
		}

		for (Enumeration e = blocks.elements(); e.hasMoreElements();) {
			String para1 = e.nextElement().toString();

			if (para1.length() != 0) {
				Layer item;

				if (para1.startsWith("<") && para1.endsWith(">")) {
					// placeholder cell
					item = createPlaceholder();
				} else {
					TextBlock l = new TextBlock(para1);
					l.setFont(plainFont);
					l.setColor(textColors);
					l.setWidth(viewWidth - (textMargin << 1));
					item = new Layer(new Animation(l));
				}

				item.setY(curY);
				root.add(item);
				curY = item.getBottom() + tileSize;
			}
		}

		contentHeight = curY;

		root.invalidate();
		root.invalidate();		
		return root;
	}

	/**
	 * Hook for "<...>" lines in help text; subclasses can return their own layer.
	 */
	public Layer createPlaceholder() {
		return new Layer(new Animation(new TextBlock("undefined")));
	}

	/**
	 * Called once the main menu has been built with no game paused.
	 */
	protected void onCreated() {
	}

	protected void onContainerReady(Container instructionsPage) {
	}

	/**
	 * Full-screen clip, then shows whichever game page exists, running or paused.
	 */
	private void resetViewport() {
		clipOverride = new int[] { 0, 0, viewWidth, viewHeight };
		if (currentPage instanceof Displayable2) {
			((Displayable2) currentPage).show();
		} else if (pausedScreen != null) {
			((Displayable2) pausedScreen).show();
		}

		requestRepaint();
	}

	/**
	 * Restores the root background saved by showAbout or showHelp and drops the overlay; backPage
	 * is disposed separately by the caller.
	 */
	public void unloadPage() {
		if (currentPage != null) {
			currentPage.dispose();
		}
		setViewport(savedClip);
		overlayPage.clear();
		overlayPage.dispose();
		pageContainer.dispose();
		overlayPage = null;
		System.gc();
	}

	/**
	 * Frees the menu art and the menus before a new state is built. The subclass's releaseGame
	 * runs before the menus are disposed, and the current page is kept while a game is paused.
	 */
	private void releaseResources() {
		if (buttonSet != null)
		{
			buttonSet.clear();
			buttonSet = null;
		}
		
		if (menuBar != null)
		{
			menuBar.clear();
			leftButtons.clear();
			rightButtons.clear();
		}

		releaseGame();

		if (currentMenu != null)
			currentMenu.dispose();
		
		if (mainMenu != null)
			mainMenu.dispose();

		currentMenu = null;
		mainMenu = null;

		if (pausedScreen == null && currentPage != null) {
			currentPage.dispose();
		}
	}

	public abstract void releaseGame();

	/**
	 * The sheet has two rows of arrowSize cells: row 0 holds arrows[1], arrows[3] and arrowIcon;
	 * row 1 holds arrows[0] and arrows[2]. If arrows.png is missing, the four arrows become empty
	 * animations and arrowIcon stays unset.
	 */
	public void loadArrows() {
		arrows = new Animation[4];
		Image arrowImages = null;

		try {
			arrowImages = loadImage("arrows.png");
		} catch (Exception e) {
			arrows[3] = new Animation();
			arrows[1] = new Animation();
			arrows[0] = new Animation();
			arrows[2] = new Animation();
			return;
		}

		arrows[1] = new Animation(arrowImages, 0, 0, arrowSize, arrowHeight, 1);
		arrows[3] = new Animation(arrowImages, arrowSize, 0, arrowSize,
				arrowHeight, 1);
		arrows[0] = new Animation(arrowImages, 0, arrowHeight, arrowSize,
				arrowHeight, 1);
		arrows[2] = new Animation(arrowImages, arrowSize, arrowHeight,
				arrowSize, arrowHeight, 1);
		arrowIcon = new Animation(arrowImages, (arrowSize << 1), 0, arrowSize,
				arrowHeight, 1);
	}

	/**
	 * Cached in a static field; a failed load returns null and is tried again on the next call.
	 */
	private static Image loadOptionsImage() {
		if (optionsImage == null) {
			try {
				optionsImage = loadImage("options.png");
			} catch (Exception e) {
			}
		}

		return optionsImage;
	}

	/**
	 * Cuts buttons.png into three equal-width frames, row by row, and stores the frame size in
	 * buttonWidth and buttonHeight. For example, a 300 by 100 sheet gives three 100 by 100 frames.
	 */
	private static Paintable[] loadButtonImages() {
		Image buttonsImage = null;
		int offsetX = 0;
		int offsetY = 0;
		int index = 0;
		Paintable[] frames = new Paintable[3];

		try {
			buttonsImage = loadImage("buttons.png");
		} catch (Exception e) {
			e.printStackTrace();
		}

		buttonWidth = buttonsImage.getWidth() / 3;
		buttonHeight = buttonsImage.getHeight();

		while (offsetY < buttonsImage.getHeight()) {
			if (index == 3) {
				break;
			}

			while (offsetX < buttonsImage.getWidth()) {
				if (index == 3) {
					break;
				}

				frames[index++] = new Sprite(0, 0, buttonsImage,
						new int[] { offsetX, offsetY, buttonWidth, buttonHeight });

				offsetX += buttonWidth;
			}

			offsetX = 0;
			offsetY += buttonHeight;
		}

		return frames;
	}

	// Pre-renders the three button images with their progress labels.
	private void buildButtonBar() {
		ScoreDisplay levelLabel = null;
		int horizontalOffset = buttonOffsetX;
		
		// One ScoreDisplay is reused for all three buttons, with the label on the left and the
		// digits right after it.
		levelLabel = new ScoreDisplay(visibleRows, leftButtons);
		levelLabel.setDigitOffset(1);
		Layer menuLabel = new Layer(rightButtons);
		levelLabel.getBounds();
		menuLabel.getBounds();
		levelLabel.setY(0);
		menuLabel.setY(0);

		if (TextComponent.mode == 0) {
			menuLabel.setY((levelLabel.getBounds()[3] - menuLabelWidth) / 2);
		}
		menuLabel.setX(0);
		levelLabel.setX(menuLabel.getWidth());

		for (int n = 0; n < 3; n++) {
			int vanilla = levelProgress[n];
			ScoreDisplay p = levelLabel;

			// Scale 2 wraps progress modulo score; otherwise it is capped at score - 1. For
			// example, 12 with score 10 shows 2 or 9. Negative values show 0.
			if (levelLabel.scale == 2) {
				p.displayedScore = vanilla % p.score;

			} else {
				p.displayedScore = vanilla;
				if (p.displayedScore >= p.score) {
					p.displayedScore = p.score - 1;
				}
			}

			if (p.displayedScore < 0) {
				p.displayedScore = 0;
			}

			p.bounds = null;

			Image img = menuImages[n];

			Graphics canvas = img.getGraphics();
			buttonSet.setIndex(n);

			// With menu_items.png the button frame is painted behind the labels; without it the
			// image is filled with the background colour, the button is drawn at the bottom, and
			// the labels are centred across the width.
			if (useMenuItems) {
				buttonSet.paint(canvas, buttonWidth / 2 - horizontalOffset,
						-buttonHeight / 2 + (tileSize + buttonOffsetY));
				menuLabel.draw(0, 0, canvas);
				levelLabel.draw(0, 0, canvas);

			} else {
				levelLabel.setDigitOffset(fontSet.height);

				int x = (img.getWidth() - (menuLabel.getBounds()[2] + levelLabel
						.getBounds()[2])) / 2 + horizontalOffset;

				canvas.setColor(backgroundRgb[0], backgroundRgb[1],
						backgroundRgb[2]);
				canvas.fillRect(0, 0, img.getWidth(), img.getHeight());

				buttonSet
						.paint(canvas, img.getWidth() / 2, img.getHeight()
								- buttonHeight / 2 + buttonOffsetY);

				menuLabel.draw(x, 0, canvas);
				levelLabel.draw(x, 0, canvas);
			}
		}

		// Painting changed the frame index, so the selected button is restored.
		buttonSet.setIndex(selectedButton);
	}

	/**
	 * Reads record 1 fully and closes the store before returning an in-memory stream. A store that
	 * does not exist throws RecordStoreException, which buildOptions uses as a "no saved game"
	 * test.
	 */
	public static DataInputStream readRecord(String name)
			throws RecordStoreException {
		RecordStore store = RecordStore.openRecordStore(name, false);
		byte[] buffer;
		try {
			buffer = store.getRecord(1);
		} finally {
			store.closeRecordStore();
		}
		return new DataInputStream(new ByteArrayInputStream(buffer));
	}

	/**
	 * /audio.dat holds entries of a short name length, the name bytes and two ints. On a match it
	 * skips size bytes and reads len bytes as the sound; otherwise it skips the two ints and reads
	 * the next name. Reaching the end without a match ends in an exception, and -1 is returned.
	 */
	public final int loadSound(String soundFile) {
		if (soundCache.containsKey(soundFile)) {
			Integer id = (Integer) soundCache.get(soundFile);
			return id.intValue();
		}
		int soundId = -1;
		InputStream is = BoxArea.loadResource("/audio.dat");
		try {
			DataInputStream input = new DataInputStream(is);

			while (true) {
				int namelen = input.readShort();
				byte[] bufName = new byte[namelen];
				readFully(is, bufName, bufName.length);
				String curSound = new String(bufName);

				if (soundFile.equals(curSound)) {
					int size = input.readInt();
					int len = input.readInt();
					is.skip(size);

					byte[] buff = new byte[len];
					readFully(is, buff, buff.length);
					is.close();

					soundId = GameEngine.manager.addSound(buff);
					soundCache.put(soundFile, new Integer(soundId));
					break;
				}

				is.skip(8);
			}
		} catch (Exception e) {
			System.out.println("Error Loading Sound '" + soundFile + "'");
			try {
				is.close();
			} catch (Exception ex) {
			}
		}

		return soundId;
	}

	/**
	 * The order matters: the font must load before the text pool, and SaveManager and the saved
	 * settings must exist before any state is built. A missing play-time record is created by
	 * savePlaytime.
	 */
	public void onInit() {

		if (playtimeLimit > 0) {
			try {
				DataInputStream dis = readRecord("PlaytimeStamp");
				playtimeUsed = dis.readLong();
				dis.close();
			} catch (Exception ex) {
				savePlaytime();
			}

			System.out.println("===");
			System.out.println("PlaytimeStamp is " + playtimeUsed);
			System.out
					.println("Current Time is " + System.currentTimeMillis());
			System.out.println("===");
		}

		startTimer();
		ready = true;
		GameEngine.manager.setVolume(volume);

		clickSoundId = loadSound("click");
		loadArrows();
		loadFont();
		createTextPool();

		screenFactory = new SaveManager(this);
		loadSaveData();

		// Web mode stays on only when both GMG-Mode and GMG-URL are set and the mode is not "off";
		// it then adds one option slot for the extra menu item.
		if (webMode) {
			String gmgMode = getMidlet().getAppProperty("GMG-Mode");
			buyUrl = getMidlet().getAppProperty("GMG-URL");

			if (gmgMode == null || buyUrl == null
					|| gmgMode.toLowerCase().equals("off")) {
				webMode = false;
			}
		}

		if (webMode) {
			optionCount++;
		}

		// Without a Default-Language property the player first picks a language (116); otherwise
		// the splash starts with that suffix. Either way a wide screen gets the landscape warning
		// on top.
		if (getMidlet().getAppProperty("Default-Language") == null)
		{
			runState((byte) 116);

			if (isWideScreen()) {
				showLandscapeWarning(getWidth(), getHeight());
			}

		} else {
			languageCode = "_" + getMidlet().getAppProperty("Default-Language");
			runState((byte) 101);

			if (isWideScreen()) {
				showLandscapeWarning(getWidth(), getHeight());
			}
		}
	}

	public final void onUpdate() {
		// The click sound plays once the countdown started by onResume reaches zero.
		if (idleFrames > 0) {
			idleFrames--;

			if (idleFrames == 0) {
				playClickSound();
				text += "s:";
			}
		}

		// Ends the game session: it takes the score, updates progress, and removes the game page.
		// If SaveManager reports no high score, it goes back to the main menu and options;
		// otherwise it enters state 114 for SaveManager to handle score entry.
		if (switchPending) {
			if (pausedScreen == null) {
				pausedScreen = currentPage;
			}

			int score = ((Displayable2) pausedScreen).getScore();

			updateProgress(score);
			((Displayable2) pausedScreen).finish();

			if (currentMenu != null) {
				currentMenu.dispose();
			}

			pausedScreen.dispose();
			removeLayer(pausedScreen);
			pausedScreen = null;
			currentPage = null;
			switchPending = false;

			if (!((SaveManager) screenFactory).recordScore(selectedButton,
					score, false)) {
				runState((byte) 103);
				if (stateCode != 120) {
					if (!resumePending) {
						stateCode = 111;
						buildOptions();
					} else {
						stateCode = 110;
					}

					resumePending = false;
				}
			} else {
				playClickSound();
				stateCode = 114;
				((SaveManager) screenFactory).recordScore(selectedButton, score);
			}
		}

		// Held keys are polled every frame: up and down move the options menu in state 111 and
		// scroll help/about pages. onKeyDown ignores those keys in 104 and 108 for this reason.
		if (stateCode != 104 && stateCode != 108) {
			if (stateCode == 111 && selectedIndex >= 0) {
				if (isKeyDown(Canvas.UP)) {
					currentMenu.handleKey(Canvas.UP);
					return;
				}
				if (isKeyDown(Canvas.DOWN)) {
					currentMenu.handleKey(Canvas.DOWN);
				}
			}
			return;
		}

		// scroll the current help or about page
		Layer pageLayer = currentPage;

		// Scrolling moves one tile per frame between the top limit tileSize and the bottom limit
		// viewHeight - tileSize - contentHeight. With view 320, tile 18 and content 500 the page
		// can move down to -198; content that fits within 284 pixels never scrolls.
		if (!isKeyDown(Canvas.UP) && !isKeyDown(Canvas.KEY_NUM2)) {
			if ((isKeyDown(Canvas.DOWN) || isKeyDown(Canvas.KEY_NUM8))
					&& contentHeight > viewHeight - (tileSize << 1)
					&& pageLayer.getBounds()[1] + contentHeight > viewHeight
							- tileSize) {
				int ny = Math.max(pageLayer.getBounds()[1] - tileSize,
						viewHeight - tileSize - contentHeight);
				pageLayer.setY(ny);
			}
		} else if (contentHeight > viewHeight - (tileSize << 1)
				&& pageLayer.getBounds()[1] < tileSize) {
			int ny = Math.min(pageLayer.getBounds()[1] + tileSize, tileSize);
			pageLayer.setY(ny);
			return;
		}
	}
	
	/**
	 * The message is centred, "yes" sits bottom-right (25071) and "no" bottom-left (25072);
	 * onKeyDown handles both in state 112.
	 */
	private void showConfirmDialog(String message) {
		stateCode = 112;
		dialogPage = new Container(0, 0, viewWidth, viewHeight);
		selectedRgb = new int[] { 255, 237, 0 };
		normalRgb = new int[] { 156, 185, 37 };
		highlightRgb = new int[] { 172, 201, 49 };
		addTextItem(dialogPage, message, (short) 0, 0);
		Layer yesOption = addTextItem(dialogPage, (musicOn ? "# "
				+ getStringOr("G_YES", "yes") : getStringOr("G_YES", "yes")),
				(short) 0, 0);
		yesOption.setBottom(viewHeight - 1);
		yesOption.setRight(viewWidth - 1);
		yesOption.meta[2] = 25071;
		yesOption.listener = this;
		Layer noOption = addTextItem(dialogPage, (musicOn ? "* "
				+ getStringOr("G_NO", "no") : getStringOr("G_NO", "no")),
				(short) 0, 0);
		noOption.setBottom(viewHeight - 1);
		noOption.setX(0);
		noOption.meta[2] = 25072;
		noOption.listener = this;
		addLayer(dialogPage);
	}

	private boolean isWideScreen() {
		return isWide(getWidth(), getHeight());
	}

	/**
	 * The screen counts as wide only when width exceeds height by more than 12: 320 by 240 is
	 * wide, 250 by 240 is not.
	 */
	private static boolean isWide(int width, int height) {
		if (width > (height + 12)) {
			return true;
		}

		return false;
	}

	/**
	 * Saves the clip and state, disables input to the page and menu, and enters state 115, in
	 * which onKeyDown ignores every key.
	 */
	private void showLandscapeWarning(int width, int height) {
		savedViewport = clipRect;
		clipRect = new int[] { 0, 0, width, height };
		clipped = false;

		if (currentPage != null) {
			currentPage.setEnabled(1024, false);
		}

		if (currentMenu != null) {
			currentMenu.setEnabled(1024, false);
		}

		savedState = stateCode;
		stateCode = 115;
		landscapePage = new Container(0, 0, width, height);
		landscapePage.setBackground(BLACK);
		addTextItem(landscapePage, getStringOr("G_LANDSCAPE",
				"Landscape mode not supported."), (short) 0, 0);
		addLayer(landscapePage);
	}

	public final void onExit() {
		if (GameEngine.manager != null) {
			GameEngine.manager.stopAll();
		}

		idleFrames = 0;
		System.out
				.println("*********************************************************");
		System.out
				.println("**\t\t\t\t\t\tMovie Stopped\t\t\t\t\t**");
		System.out
				.println("*********************************************************");
		((MenuMIDlet) getMidlet()).notifyDestroyed();
	}

	/**
	 * Entering and leaving use different tests: the warning shows when width > height + 12 and
	 * goes away only once height >= width. On leaving, timed screens (splash, ad, upsell) jump to
	 * the main menu, and a game page is hidden and shown again to redraw it.
	 */
	public void sizeChanged(int newWidth, int newHeight) {
		if (isWide(newWidth, newHeight) && stateCode != 115) {
			showLandscapeWarning(newWidth, newHeight);
		} else if (newHeight >= newWidth && stateCode == 115) {
			clipRect = savedViewport;
			clipped = false;

			resetViewport();
			stateCode = savedState;

			if (currentPage != null) {
				currentPage.setEnabled(1024, true);
			}

			if (currentMenu != null) {
				currentMenu.setEnabled(1024, true);
			}

			landscapePage.dispose();
			landscapePage = null;

			if (this.stateCode == 101 || this.stateCode == 102
					|| this.stateCode == 120 || this.stateCode == 119) {
				currentPage.listener = null;
				currentPage.dispose();
				resetClipRect();
				currentPage.clear();
				runState((byte) 103);
			} else if (currentPage instanceof Displayable2) {
				((Displayable2) currentPage).hide();
				((Displayable2) currentPage).show();
			}
		}
	}

	/**
	 * In these states no game is running behind a menu, so the view is reset and sound stops
	 * unless the game page cannot be suspended. In other states the click sound is delayed by 72
	 * frames.
	 */
	public final void onResume() {
		text += "r:"; // RESUMING
		clearKeyStates();

		if ((stateCode == 0 || stateCode == 116 || stateCode == 107
				|| stateCode == 109 || stateCode == 102 || stateCode == 101
				|| stateCode == 119 || stateCode == 120)
				|| pausedScreen != null) {
			resetViewport();

			if (currentPage == null
					|| !(currentPage instanceof Displayable2)
					|| ((Displayable2) currentPage).isSuspendable()) {
				GameEngine.manager.stopAll();
				idleFrames = 0;
			}
		} else {
			idleFrames = 72;
		}
	}

	/**
	 * A game page that cannot be suspended keeps running; only sound is stopped.
	 */
	public final void onSuspend() {
		text += "p:"; // PAUSING
		clearKeyStates();
		GameEngine.manager.stopAll();
		idleFrames = 0;

		if (currentPage instanceof Displayable2
				&& !((Displayable2) currentPage).isSuspendable()) {
			return;
		}

		setPaused(true);
	}

	/**
	 * Pausing only affects a running game (107/109) that is not already paused: the game page
	 * moves to pausedScreen under the options menu. Unpausing requires pausedScreen to be set,
	 * restores the saved clip, and returns to state 107.
	 */
	public final void setPaused(boolean paused) {
		if (paused) {

			if (pausedScreen == null && (stateCode == 107 || stateCode == 109)) {
				System.gc();
				savedViewport = clipRect;
				clipRect = new int[] { 0, 0, viewWidth, viewHeight };
				clipped = false;
				GameEngine.manager.stopAll();
				((Displayable2) currentPage).setMenuVisible(true);
				currentPage.setEnabled(1024, false);
				pausedScreen = currentPage;
				currentPage = null;
				buildOptions();
			} else {
				GameEngine.manager.stopAll();
				idleFrames = 0;
			}
		} else {
			if (currentMenu != null) {
				currentMenu.dispose();
			}

			clipRect = savedViewport;
			clipped = false;
			pausedScreen.setEnabled(1024, true);
			currentPage = pausedScreen;

			resetViewport();
			suspended = false;
			((Displayable2) currentPage).setMenuVisible(false);
			pausedScreen = null;
			stateCode = 107;
		}
	}

	/**
	 * Key releases are forwarded only to a running game.
	 */
	public final void onKeyUp(int keyCode) {
		switch (stateCode) {
		case 107:
		case 109:
			currentPage.handleKeyEvent(keyCode);
			break;
		default:
		}
	}

	public void onKeyDown(int keyCode) {
		int keyStroke = getGameAction(keyCode);

		// On either splash, any key removes the page and ends it early, through the same onEnd
		// used by its timer.
		switch (stateCode) {
		case 102:
			removeLayer(currentPage);
			resetClipRect();
			onEnd(currentPage);
			break;

		case 101:
			removeLayer(currentPage);
			resetClipRect();
			onEnd(currentPage);
			break;

		case 117:
		case 112:// confirm dialog
			// Star or 1 cancels the dialog. Pound or 3 confirms: the quit dialog (112) stops the
			// app, while the more-games dialog (117) stops only if the URL opened and otherwise
			// just closes.
			if (keyStroke == 15 || keyCode == Canvas.KEY_STAR || keyCode == Canvas.KEY_NUM1) {
				closeDialog();
			} else if (keyStroke == 17 || keyCode == Canvas.KEY_POUND || keyCode == Canvas.KEY_NUM3) {
				if (stateCode == 112) {
					stop();
				} else if (openPlatformUrl()) {
					stop();
					stateCode = 111;
				} else {
					closeDialog();
				}
			}
			break;

		case 110:
		case 103:
			mainMenu.handleKey(keyCode);
			break;

		case 104:
		case 108:
			switch (keyStroke) {
			case Canvas.UP:
			case Canvas.DOWN:
			case Canvas.KEY_NUM2:
			case Canvas.KEY_NUM8:
				return;

			// Page turns wrap around: left on page 0 goes to the last page, and right on the last
			// page goes to page 0.
			case Canvas.LEFT:
			case Canvas.KEY_NUM4:
				if (pageIndex == 0) {
					pageIndex = pageCount - 1;
				} else {
					pageIndex--;
				}

				showPage(pageIndex);
				updatePageScroll();

				break;
			case Canvas.RIGHT:
			case Canvas.KEY_NUM6:
				if (pageIndex == pageCount - 1) {
					pageIndex = 0;
				} else {
					pageIndex++;
				}

				showPage(pageIndex);
				updatePageScroll();
				break;

			// Any other key closes the text screen and brings back the options menu, over the main
			// menu or over the paused game.
			default: {
				unloadPage();
				backPage.dispose();

				if (pausedScreen == null) {
					runState((byte) 103);
					buildOptions();
				} else {
					pausedScreen.show();
					buildOptions();
				}
			}
			}
			break;

		case 107:
		case 109:

			// Key 0 pauses the game instead of being passed to it.
			if (keyCode != Canvas.KEY_NUM0 && keyStroke != Canvas.KEY_NUM0) {
				currentPage.handleKey(keyCode);
			} else {
				onSuspend();
			}
			break;

		case 111: {
			OptionsMenu menu = ((OptionsMenu) currentMenu);

			// Item id 8 is the volume toggle: left and right change volume by 10 within 0 to 100
			// and show it as tenths, so 70 reads "volume: 7". Reaching 0 turns sound off.
			if (menu.getSelected() == 8) {
				switch (keyStroke) {
				case Canvas.LEFT:
				{
					if ((volume -= 10) <= 0) {
						volume = 0;
						ready = false;
						menu.setSelectedText(getStringOr("G_SOUND_IS_OFF",
								"sound is off"));

						GameEngine.manager.stopAll();
						idleFrames = 0;
						saveData();
						return;
					} else {
						menu.setSelectedText(getStringOr("G_VOLUME", "volume")
								+ ": " + (volume / 10));
						GameEngine.manager.setVolume(volume);
						saveData();
					}
				}
					break;

				case Canvas.RIGHT:
				{
					if ((volume += 10) > 100) {
						volume = 100;
					}

					// Turning sound back on from off plays a click, unless a game is paused.
					boolean soundIdle = ready;
					ready = true;

					if (!soundIdle && pausedScreen == null) {
						playClickSound();
					}

					menu.setSelectedText(getStringOr("G_VOLUME", "volume") + ": "
							+ (volume / 10));
					GameEngine.manager.setVolume(volume);
					saveData();
				}
					break;
				}
			}

			currentMenu.handleKey(keyCode);
		}
			break;

		case 113:
			closeConfirmPage();
			break;

		case 114:
			((SaveManager) screenFactory).handleKey(keyCode);
			break;

		case 115:
			return;

		// Up and down wrap through the list. Fire saves the choice, reloads the strings for that
		// language and starts the splash.
		case 116:
			{
				if (keyStroke == Canvas.UP) {
					languageIndex--;

					if (languageIndex < 0) {
						languageIndex = languageItems.size() - 1;
					}

					selectIndex(languageIndex);
				} else if (keyStroke == Canvas.DOWN) {
					languageIndex++;

					if (languageIndex == languageItems.size()) {
						languageIndex = 0;
					}

					selectIndex(languageIndex);
				} else if (keyStroke == Canvas.FIRE) {
					saveData();
					currentPage.dispose();
					getRoot().removeLayer(currentPage);
					languageItems = null;
					bottomBar = null;
					System.gc();
					loadProperties(true);
					runState((byte) 101);
				}

			}
		
			break;
		// Keys count only when a buy URL is configured. The skip key closes the page only after
		// the countdown is over, and the buy key opens the URL.
		case 120: {
			String buyUrl = getString("AD_BUYNOW_URL_ML");

			if (buyUrl == null || buyUrl.length() == 0) {
				return;
			}

			switch (keyStroke) {
			case 15:
			case 42:
			{
				if (countdown <= 0) {
					currentPage.dispose();
				}
			}
				break;
			case 17:
			case 35:
			{
				this.buyUrl = buyUrl;
				openPlatformUrl();
			}
				break;
			}
		}
			break;
		case 118: {
			if (keyStroke == Canvas.KEY_POUND || keyStroke == 17) {
				stop();
			}
		}

		}
	}

	private void closeDialog() {
		dialogPage.dispose();
		currentMenu.dispose();
		buildOptions();
	}

	/**
	 * Both key-repeat delays are fixed at 250 ms.
	 */
	public int getDelay(int keyStroke) {
		return 250;
	}

	public int getDelayAlt(int commandId) {
		return 250;
	}

	/**
	 * Clears the whole root before rebuilding the main menu, then opens options unless
	 * resumePending asks for level select.
	 */
	private void closeConfirmPage() {
		confirmPage.clear();
		confirmPage.dispose();
		confirmPage = null;
		getRoot().clear();
		runState((byte) 103);

		if (!resumePending) {
			buildOptions();
		} else {
			stateCode = 110;
		}
	}

	private final void resetClipRect() {
		clipRect[0] = 0;
		clipRect[1] = 0;
		clipRect[2] = viewWidth;
		clipRect[3] = viewHeight;
		clipped = false;
	}

	/**
	 * Scroll indicators blink only when the text is taller than the area between the two bars;
	 * otherwise they are hidden.
	 */
	private final void updatePageScroll() {
		if (contentHeight > viewHeight - (tileSize << 1)) {
			pageContainer.setSelected(LevelSelectScreen.dwellTime);
		} else {
			pageContainer.hide();
		}
	}

	

	/**
	 * Called when a page timer runs out (and directly by key presses on splashes): splash 1 leads
	 * to splash 2, while splash 2, the ad and the upsell lead to the main menu.
	 */
	public final void onEnd(Layer layer) {
		switch (layer.meta[2]) {
		case 101:
			resetClipRect();
			currentPage.setBackground((int[]) null);
			currentPage.clear();
			runState((byte) 102);
			return;
		case 102:
		case 119:
		case 120:
			resetClipRect();
			currentPage.clear();
			runState((byte) 103);
			return;
		}
	}

	public final boolean canMove(Layer layer) {
		return true;
	}

	public final boolean handleEvent(Layer layer, int kind, int eventId) {
		return true;
	}
	
	
	/**
	 * Dispatches on the meta tag of the layer that raised the event: 14 opens options, 101/102
	 * count as a key press, 12050 passes the chosen menu id on, 12052 closes the confirm page, and
	 * 25072 with event 2 ticks the skip countdown.
	 */
	public final void handleUpdate(Layer widget, int widgetEvent) {
		switch (widget.meta[2]) {
		case 14: // menu page
			if (widgetEvent == 15) {
				widget.setSelected(0);
				buildOptions();
			}
			return;

		case 16: // button on page
			if (widgetEvent == 18) {
				Paintable frame = ((Animation) null).currentFrame();
				int index;

				for (index = 0; index < ((Object[]) null).length
						&& frame != null; index++) {
				}

				widget.setSelected(0);
				handleMenuAction(index);
			}
			return;

		case 101:
		case 102: // splash
			onKeyDown(8);
			return;

		case 12050:
			handleMenuAction(widgetEvent);
			return;

		case 12052:
			closeConfirmPage();
			return;

		case 25072: // cancel button
			if (widgetEvent == 2) {
				countdown--;
				addSkipButton();
				return;
			}
			break;
		}
	}
	
	/**
	 * index is the id given to each entry in buildOptions. stateCode is set to 18 first; each
	 * branch then runs a new state or restores the options state.
	 */
	private void handleMenuAction(int index) {
		stateCode = 18;

		switch (index) {
		case 0: // "Play New"
			releaseResources();
			runState((byte) 107);
			break;
		case 1: // "Continue"
			if (pausedScreen == null) {
				releaseResources();
				runState(((byte) 109));
			} else {
				resumePending = false;
				setPaused(false);
			}
			break;
		case 2: // "Instructions"
			if (pausedScreen == null) {
				releaseResources();
			} else {
				currentMenu.dispose();
			}
			runState((byte) 104);
			break;
		case 3: // "Disable Sound"
			ready = false;
			GameEngine.manager.stopAll();
			idleFrames = 0;
			((Animation) null).getFrames()[((Animation) null).getIndex()] = null;
			((EventHandler) currentMenu).handleUpdate(null, 12051);
			stateCode = 111;
			saveData();
			return;
		case 4: // "Cancel Choice"
			if (pausedScreen != null) {
				resumePending = true;
				((Displayable2) pausedScreen).handleBack();
				Container pausedLayer = pausedScreen;
				setPaused(false);
				pausedLayer.setEnabled(1024, false);
			} else {
				lastKey = 0;
				currentMenu.dispose();
				stateCode = 110;
				mainMenu.resume();
			}
			break;
		case 5: // "Quit"
			resumePending = false;
			if (pausedScreen != null) {
				((Displayable2) pausedScreen).handleBack();
				Container pausedLayer = pausedScreen;
				setPaused(false);
				pausedLayer.setEnabled(1024, false);
			} else {
				showConfirmDialog(getStringOr("G_QUIT",
						"Are you sure you want to quit?"));
			}
			break;
		case 6: // "Enable Sound"
			ready = true;
			((Animation) null).getFrames()[((Animation) null).getIndex()] = null;
			((EventHandler) currentMenu).handleUpdate(null, 12051);
			stateCode = 111;
			saveData();

			if (currentPage instanceof Displayable2) {
				((Displayable2) currentPage).playTheme();
			} else if (pausedScreen == null)
			{
				playClickSound();
			}

			break;
		case 7: // "Game Credits"
			if (pausedScreen == null) {
				releaseResources();
			} else {
				currentMenu.dispose();
			}
			runState((byte) 108);
			break;
		// Turning sound on raises the volume to at least 10, so the toggle never reports volume 0
		// while on.
		case 8:
			if (ready) {
				((OptionsMenu) currentMenu).setSelectedText(getStringOr(
						"G_SOUND_IS_OFF", "sound is off"));
				ready = false;
				GameEngine.manager.stopAll();
				idleFrames = 0;
			} else {
				if (volume < 10) {
					volume = 10;
				}

				((OptionsMenu) currentMenu).setSelectedText(getStringOr("G_VOLUME",
						"volume")
						+ ": " + (volume / 10));
				ready = true;

				if (pausedScreen == null) {
					playClickSound();
				}
			}

			saveData();
			stateCode = 111;
			return;
		case 9: // "High Scores"
			releaseResources();
			runState((byte) 113);
			break;
		case 10:
			showConfirmDialog(getStringOr("G_GMG",
					"Are you sure you want to quit the application to get more games?"));
			stateCode = 117;
			break;
		}
	}

	/**
	 * Does nothing once play time is used up. "Continue" appears only when a save record exists or
	 * a game is paused, "high scores" only outside a game, and "about" only when musicMuted is
	 * set. The menu sits at menuTop, above other layers at depth 1024.
	 */
	public final void buildOptions() {
		System.out.println("Adding Options");

		if (playtimeLimit > 0 && (playtimeLimit - playtimeUsed <= 0))
			return;
		
		OptionsMenu menu = null;

		try {
			Image optionsImage = loadOptionsImage();
			Animation optionFrames = new Animation(optionsImage, 0, 0,
					optionsImage.getWidth(), optionsImage.getHeight() / 2, 2,
					16, 127);
			menu = new OptionsMenu(this, optionFrames, getFont());

			menu.meta[2] = 12050;
			menu.setTopPad(tileSize / 3);
			menu.setWidth(menuWidth);
			menu.setSpacing(menuSpacing);
			menu.setColumns(unlockCount);
			menu.setMargin(menuPad);
			menu.setPanelColor(menuPanelColor);
			menu.setOutlineColor(null);
			currentMenu = menu;
		} catch (Exception e) {
			e.printStackTrace();
		}
		Animation[] icons = getOptionIcons();

		menu = (OptionsMenu) currentMenu;

		if (mainMenu != null)
			mainMenu.pause();

		if (pausedScreen == null) {
			menu.addItem(getStringOr("G_NEW_GAME", "new game"),
					icons[0], 0);
		}

		if (pausedScreen == null) {
			try {
				readRecord(getGameId());
				menu.addItem(getStringOr("G_CONTINUE_GAME",
						"continue game"), icons[1], 1);
			} catch (Exception e) {
			}
		} else if (pausedScreen != null) {
			menu.addItem(getStringOr("G_CONTINUE_GAME", "continue game"),
					icons[1], 1);
		}

		if (showInstructionsOption || pausedScreen == null) {
			menu.addItem(getStringOr("G_INSTRUCTIONS", "instructions"),
					icons[2], 2);
		}

		if (ready) {
			menu.addToggle(getStringOr("G_VOLUME", "volume") + ": "
					+ (volume / 10), icons[3], 8, true, false);
		} else {
			menu.addToggle(getStringOr("G_SOUND_IS_OFF", "sound is off"),
					icons[3], 8, true, false);
		}

		if (pausedScreen == null) {
			menu.addItem(getStringOr("G_HIGHSCORES", "highscores"),
					icons[7], 9);
		}

		if (musicMuted) {
			if (showInstructionsOption || pausedScreen == null) {
				menu.addItem(getStringOr("G_ABOUT_GAME", "about game"),
						icons[4], 7);
			}
		}

		menu.addItem(getStringOr("G_CANCEL_CHOICE", "choose game"),
				icons[6], 4);
		menu.addItem(getStringOr("G_EXIT_GAME", "exit game"), icons[5],
				5);

		if (webMode) // getmoregames
		{
			menu.addItem(getStringOr("G_GET_MORE_GAMES", "more games"),
					icons[5], 10);
		}

		// Index 0 is the default, so only a later index is applied.
		if (selectedIndex > 0) {
			menu.setSelectedIndex(selectedIndex);
		}

		menu.pos[0] = viewWidth / 2;
		menu.setY(menuTop);
		menu.arrange();

		stateCode = 111;
		currentMenu.depth = 1024;
		addLayer(currentMenu);
	}

	/**
	 * Builds optionCount empty animations once and reuses them; buildOptions reads indexes up to
	 * 7.
	 */
	private Animation[] getOptionIcons() {
		if (optionIcons == null) {
			optionIcons = new Animation[optionCount];
			try {
				loadImage("options.png");
				for (int n = 0; n < optionCount; n++) {
					optionIcons[n] = new Animation();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return optionIcons;
	}

	/**
	 * Opens buyUrl, which is set from GMG-URL in onInit or from the buy-now string on the upsell
	 * screen. On failure it shows a "Connection Error" label for 36 frames and returns false.
	 */
	private boolean openPlatformUrl() {
		boolean error = false;

		try {
			String url = buyUrl;
			getMidlet().platformRequest(url);
			GameEngine.manager.stopAll();
			idleFrames = 0;
		} catch (ConnectionNotFoundException cnfe) {
			cnfe.getMessage();
			error = true;
		} catch (Throwable e) {
			e.printStackTrace();
			error = true;
		}

		if (error) {
			addTextItem(getRoot(), getStringOr("G_CONNECTION_ERROR",
					"Connection Error"), (short) 0, 36);
		}

		return (!error);
	}

	/**
	 * Returns how many bytes arrived; the count is short when the stream ends or a read throws.
	 */
	private static int readFully(InputStream source, byte[] dest, int size) {
		int read = 0;

		try {
			while (read < size) {
				int count = source.read(dest, read, size - read);

				if (count >= 0) {
					read += count;
				} else {
					if (count < 0) {
						return read;
					}
				}
			}
		} catch (Exception e) {
		}

		return read;
	}

	// Reads key/value pairs; keeps keys of the current language and "_ML" keys.
	private void loadProperties(boolean lang) {
		// The file is a sequence of UTF key and value pairs, ended by an empty key or the end of
		// the stream. After a language load, propsMissing is set, so lookupString does not reread
		// the file.
		DataInputStream input = new DataInputStream(BoxArea
				.loadResource("/properties.txt"));

		try {
			while (true) {
				String key = input.readUTF();

				if (key.length() == 0) {
					break;
				}

				// "G_TITLE_ML" is stored as "G_TITLE"; a key ending in the current suffix, such as
				// "G_TITLE_FR", keeps that suffix. Values of other keys are read and skipped, so
				// the stream stays aligned.
				if ((lang && key.endsWith(languageCode))
						|| key.endsWith("_ML")) {
					if (key.endsWith("ML")) {
						key = key.substring(0, key.length() - 3);
					}

					String val = input.readUTF();
					strings.put(key, val);
				} else {
					input.readUTF();
				}
			}

			input.close();

			if (lang) {
				propsMissing = true;
			}
		} catch (Exception e) {
			if (lang) {
				propsMissing = true;
			}
			try {
				input.close();
			} catch (Exception ex) {
			}
		}
	}

	/**
	 * A missing or empty string falls back to def.
	 */
	public final String getStringOr(String id, String def) {
		String value = getString(id);

		if (value == null || value.length() <= 0) {
			value = def;
		}

		return value;
	}

	/**
	 * Keys ending in "_ML" are looked up without a suffix; other keys get the language suffix, so
	 * "G_YES" with "_FR" looks up "G_YES_FR". Before a language is chosen, keys are looked up as
	 * given.
	 */
	public final String getString(String key) {
		boolean suffixed;
		String val;

		if (languageCode == null) {
			val = lookupString(key, false);
		} else {
			if (key.endsWith("_ML")) {
				suffixed = false;
				key = key.substring(0, key.length() - 3);
			} else {
				suffixed = true;
			}

			val = lookupString(key, suffixed);
		}

		return val;
	}

	/**
	 * On a miss the file is reloaded once. A key starting with "G_" is then retried unsuffixed as
	 * "M_" plus the rest, so "G_YES_FR" becomes "M_YES_FR". Other missing keys are stored as "" so
	 * they are not looked up again, except once propsMissing is set, when they return null.
	 */
	private String lookupString(String key, boolean suffixed) {
		while (true) {
			String lookupKey = (!suffixed ? key : key + languageCode);

			if (strings == null) {
				strings = new Hashtable();
				loadProperties(suffixed);
				continue;
			}

			String val = (String) strings.get(lookupKey);

			if (val != null) {
				return val;
			}

			if (propsMissing) {
				if (lookupKey.startsWith("G_")) {
					suffixed = false;
					String meta = "M_" + lookupKey.substring(2);
					key = meta;
					continue;
				}

				return null;
			}

			loadProperties(suffixed);

			if ((val = (String) strings.get(lookupKey)) != null) {
				return val;
			}

			if (!lookupKey.startsWith("G_")) {
				strings.put(lookupKey, "");
				return "";
			}

			suffixed = false;
			String meta = "M_" + lookupKey.substring(2);
			key = meta;
		}
	}

	public final Controller createManager() {
		return new SoundPlayer(this);
	}

	public static void playSoundEffect(int sfxId, int loopCount) {
		GameEngine.manager.playSound(sfxId, loopCount);
	}

	public abstract Displayable2 createGameScreen();

	public abstract String getGameId();

	/**
	 * With a game page current, SaveManager decides whether this is a high score; otherwise it is
	 * a high score only when it beats the stored progress. Stored progress is raised and saved
	 * only when the score is higher.
	 */
	public final boolean updateProgress(int score) {
		boolean hiScore = false;

		if (currentPage instanceof Displayable2) {
			hiScore = ((SaveManager) screenFactory).recordScore(
					selectedButton, ((Displayable2) currentPage).getScore(),
					true);

			if (levelProgress[selectedButton] < score) {
				levelProgress[selectedButton] = score;
				saveData();
			}
		} else if (levelProgress[selectedButton] >= score) {
			hiScore = false;
		} else {
			hiScore = true;
			levelProgress[selectedButton] = score;
			saveData();
		}

		return hiScore;
	}

	/**
	 * The record holds three progress ints, a sound-on boolean, the volume int and the language id
	 * short. Progress starts at zero, and a missing or short record leaves sound on with whatever
	 * values were read before the failure.
	 */
	private void loadSaveData() {
		int n;
		RecordStore record = null;
		levelProgress = new int[3];

		try {
			record = RecordStore.openRecordStore("save_game", false);

			int id = record.enumerateRecords(null, null, false)
					.nextRecordId();

			byte[] buffer = record.getRecord(id);
			DataInputStream dataIn = new DataInputStream(
					new ByteArrayInputStream(buffer));

			for (n = 0; n < 3; n++) {
				levelProgress[n] = dataIn.readInt();
			}

			ready = dataIn.readBoolean();
			volume = dataIn.readInt();
			GameEngine.manager.setVolume(volume);
			languageCodeShort = dataIn.readShort();

			record.closeRecordStore();
			dataIn.close();
			record = null;
			System.gc();
		} catch (Exception e) {
			ready = true;
		}

		if (record != null) {
			try {
				record.closeRecordStore();
				record = null;
			} catch (Exception e) {
			}
		}
	}

	private boolean saveData() {
		RecordStore record = null;

		try {
			record = RecordStore.openRecordStore("save_game", true);
			ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
			DataOutputStream dataOut = new DataOutputStream(byteOut);

			for (int n = 0; n < 3; n++) {
				dataOut.writeInt(levelProgress[n]);
			}

			dataOut.writeBoolean(ready);
			dataOut.writeInt(volume);
			dataOut.writeShort(languageCodeShort);

			dataOut.close();

			byte[] buffer = byteOut.toByteArray();

			// All old records are deleted before the new one is added, so the store holds a single
			// record and loadSaveData can read the first one it finds.
			RecordEnumeration e = record.enumerateRecords(null, null, false);

			while (e.hasNextElement()) {
				int nextId = e.nextRecordId();
				record.deleteRecord(nextId);
			}

			record.addRecord(buffer, 0, buffer.length);
			byteOut.close();
			record.closeRecordStore();
			record = null;
			return true;
		} catch (Exception e) {
			if (record != null) {
				try {
					record.closeRecordStore();
				} catch (Exception f) {
				}
			}

			return false;
		}
	}

	/**
	 * Returns the value unchanged when scaledTile equals one in fixed point, as the constructor's
	 * 18/18 makes it; otherwise it multiplies in fixed point.
	 */
	public static final int scaleValue(int value) {
		if (scaledTile == fixedOne) {
			return value;
		}

		return fixedMul(value, scaledTile);
	}

	public void playClickSound() {
		playSoundEffect(clickSoundId, 1);
	}
	
	public final Layer addTextItem(Container root, String text, short meta,
			int event) {
		return addTextItem(root, text, meta, event, null);
	}

	/**
	 * The label is centred in root but kept at least half a tile from its top, with a highlight
	 * outline on the text box and a shadow outline one pixel larger. A positive event sets a
	 * timer, and root becomes the listener when it handles events. The default padding is itemPad
	 * on every side.
	 */
	public final Layer addTextItem(Container root, String text, short meta,
			int event, int[] pad) {
		Layer item;
		root.getBounds();

		Container addedTextItem = new Container();
		TextComponent menuItem = new TextComponent(fontSet, textPool, text,
				(pad == null ? new int[] { itemPad, itemPad, itemPad, itemPad
		}  : pad));

		menuItem.setColor(normalRgb);
		item = new Layer(new Animation(menuItem));
		addedTextItem.add(item);
		addedTextItem.pos[0] = root.getBounds()[2] / 2;
		addedTextItem.pos[1] = root.getBounds()[3] / 2;

		if (addedTextItem.getBounds()[1] < tileSize / 2) {
			addedTextItem.setY(tileSize / 2);
		}

		BoxArea itemBg;
		int[] buf = menuItem.getBuffer();

		itemBg = new BoxArea(buf[0], buf[1], buf[2], buf[3]);
		itemBg.filled = false;
		itemBg.setColor(highlightRgb);
		addedTextItem.add(new Layer(new Animation(itemBg)));

		// +1px all round
		itemBg = new BoxArea(buf[0] - 1, buf[1] - 1, buf[2] + 2, buf[3] + 2);
		itemBg.filled = false;
		itemBg.setColor(shadowRgb);
		addedTextItem.add(new Layer(new Animation(itemBg)));

		if (event > 0) {
			addedTextItem.setTimer((short) event);
		}

		addedTextItem.meta[2] = meta;

		if (root instanceof EventHandler) {
			addedTextItem.listener = (EventHandler) root;
		}

		root.add(addedTextItem);
		return addedTextItem;
	}

	/**
	 * A load failure leaves fontSet null; getFont tries again on its next call.
	 */
	private void loadFont() {
		try {
			String fontFile = "/MaxxiBold20px.gfnt";

			if (fontFile.equals("")) {
				switch (tileSize) {
				case 8:
					fontFile = "/04b038px.gfnt";
					break;
				case 12:
					fontFile = "/TeachersPetBold8px.gfnt";
					break;
				case 18:
					fontFile = "/MaxxiBold20px.gfnt";
					break;
				case 36:
					fontFile = "/MaxxiBold40px.gfnt";
					break;
				case 48:
					fontFile = "/TeachersPetBold32px.gfnt";
					break;
				default:
					fontFile = "/TeachersPetBold16px.gfnt";
					break;
				}
			}
		
			fontSet = new BitmapFont(
					fontFile);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The pool width is four fifths of the view, measured in whole fifths: a 240 view gives 192.
	 * fontSet must already be loaded.
	 */
	private void createTextPool() {
		int h = fontSet.height;
		textPool = new Bar(h, 3, 26, ((viewWidth / 5) << 2));
	}

	public final int getFontHeight() {
		return fontSet.height;
	}

	public final BitmapFont getFont() {
		if (fontSet == null) {
			loadFont();
		}

		return fontSet;
	}

	public final Bar getTextPool() {
		if (textPool == null) {
			createTextPool();
		}

		return textPool;
	}

	public static int[] getColors() {
		return normalRgb;
	}

	/**
	 * Hook for subclasses; it returns null here.
	 */
	public Paintable createButton(int col, int row, int width, int height) {
		return null;
	}

	/**
	 * Overwrites record 1 with a single byte. Any failure, such as the record not existing yet, is
	 * ignored.
	 */
	public final void clearSave() {
		try {
			RecordStore store = RecordStore.openRecordStore(
					getGameId(), true);
			try {
				store.setRecord(1, new byte[1], 0, 1);
			} finally {
				store.closeRecordStore();
			}
		} catch (Exception e) {
		}
	}

	public final void saveBytes(byte[] buffer) throws IOException {
		try {
			saveRecord(getGameId(), buffer);
		} catch (RecordStoreException e) {
			throw new IOException(e.toString());
		}
	}

	/**
	 * Play time is recorded first, except for the play-time record itself. Record 1 is
	 * overwritten, or added when it does not exist; a new store gives its first record id 1, so
	 * later writes find it.
	 */
	public static void saveRecord(String recordId, byte[] buffer)
			throws RecordStoreException {
		if (!recordId.equals("PlaytimeStamp"))
			savePlaytime();
		
		RecordStore record = RecordStore.openRecordStore(recordId, true);

		try {
			record.setRecord(1, buffer, 0, buffer.length);
		} catch (InvalidRecordIDException e) {
			record.addRecord(buffer, 0, buffer.length);
		}

		record.closeRecordStore();
	}

	public final DataInputStream readSave() throws IOException {
		try {
			return readRecord(getGameId());
		} catch (RecordStoreException e) {
			throw new IOException(e.toString());
		}
	}	
}
