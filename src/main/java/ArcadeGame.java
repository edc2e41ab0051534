/*
 * Base class for a tile-based arcade game shown inside a MovieGameScreen. It lays the game area
 * and a HUD strip out within the view and draws the HUD. It also runs the yes/no quit and new-game
 * menus and shows timed message boxes, leaving game logic to subclasses through the abstract
 * hooks. Key presses arrive through handleKey and frame ticks through updateAnimation. Both switch
 * on state, handling the message and menu states here and passing any other state to onGameKey or
 * onUpdate. The message box is driven by state and subState together, and the constructor
 * overwrites the static layout values shared by every instance.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class ArcadeGame extends Displayable2 implements EventHandler {
	
	
	/* State constants */
	protected final static int STATE_SHOWMESSAGE = 23010800;
	protected final static int STATE_QUIT = 23010805;
	protected final static int STATE_NEWGAME = 23010806;
	
	protected final static int SUBSTATE_PENDING = 23010800;
	protected final static int SUBSTATE_STARTSHOWING = 23010801;
	protected final static int SUBSTATE_SHOWING = 23010802;
	protected final static int SUBSTATE_HIDING = 23010803;
	protected final static int SUBSTATE_DONE = 23010804;
	protected final static int SUBSTATE_SHOWING2 = 23010807;
	
	/**
	 * These tags are passed to canvas.addTextItem as the item ids of the menu entries.
	 */
	protected final static short OPTION_YES = 10240;
	protected final static short OPTION_NO = 10241;	
	protected final static short OPTION_STARTNEWGAME = 10242;
	protected final static short OPTION_USESAVED = 10243;
	
	private final static int SHOW_DELAY_ANI = 2500;
	
	public MovieGameScreen canvas;

  // text properties
    public static int hudSize = -1;
  public static int gridSize = MovieGameScreen.tileSize;
    /**
     * Set in the constructor: offsetX centres the game width in the view, and the pads are copied
     * into padding in the order left, top, right, bottom for TextComponent.
     */
    private static int offsetX, padTop, padBottom, padLeft, padRight;
  
  private static int [] padding;
  private static int highlightMargin, shakeStep;
  
  public int state;
  private int savedState;
  private int subState;
  private Container menu;
  private static boolean layoutChanged;
  
  private static Container overlay;
	private Animation hudSprite;
	private Bar hudBar;
	
  private Container itemMenu;
  /**
   * Field initialisers run before the constructor body, so itemMargin is half of gridSize as it
   * stood before the constructor reassigns it; itemCursorX is the right edge for the next HUD
   * label.
   */
  private int itemCursorX, itemMargin = gridSize / 2, itemLeft = itemMargin;
  private Hashtable itemsByName = new Hashtable();
  
  public static int [] lineColor = {0x08, 0x27, 0x03};
  public static int [] frameColor = { 0x01, 0x0d, 0x01};
  public static int [] borderColor = { 0x01, 0x0d, 0x01};
  public static int [] innerColor = { 0x01, 0x0d, 0x01};
 
  	/**
  	 * spriteRect is grown and shrunk by updateAnimation during the show and hide phases of a
  	 * message; baseRect's width is the size at which growing stops.
  	 */
  	private int [] spriteRect = new int[4];
  private int [] baseRect = new int[4];
  
  /**
   * The message box on show, or a placeholder from showPendingItem; tickCount counts frames
   * against tickLimit while a message is in SUBSTATE_SHOWING.
   */
  private Layer pendingItem;
  private int tickCount, tickLimit;
  
  public ArcadeGame (MovieGameScreen canvas) {
    super (MovieGameScreen.gameWidth, MovieGameScreen.gameHeight);
      
    gridSize = MovieGameScreen.tileSize;
    hudSize = MovieGameScreen.hudSize;
    
    System.out.println("Init ArcadeGame Constants With Grid Size:" + gridSize + " and HUD Size: " +  hudSize);
    // Example: a 240-wide view and a 176-wide game give offsetX 32.
    offsetX = (GameEngine.viewWidth - MovieGameScreen.gameWidth) / 2;
    padTop = 14;
    padBottom = 18;
    padLeft = 9;
    padRight = 9;
    highlightMargin = 2;
    shakeStep = 6;
    
    padding = new int [4];
    padding[0] = padLeft;
    padding[1] = padTop;
    padding[2] = padRight;
    padding[3] = padBottom;
    
    this.canvas = canvas;
    
    loadTheme();
    
    if (MovieGameScreen.volume >= 0)
    {
    	GameEngine.manager.setVolume(MovieGameScreen.volume);
    }
    // The game area starts below the HUD strip, which occupies rows 0 to hudSize - 1.
    setY (hudSize);
    
    layoutChanged = false;
    
    // When the view is taller than game plus HUD, a third of the spare height goes above; view
    // 320, game 208 and HUD 20 leave 92 spare, so y becomes 20 + 30 = 50.
    if (MovieGameScreen.gameHeight + hudSize < GameEngine.viewHeight) {
    	setY (hudSize + (GameEngine.viewHeight - (MovieGameScreen.gameHeight + hudSize)) / 3);
    	
    	layoutChanged = true;
    }
    
    if (MovieGameScreen.gameWidth < GameEngine.viewWidth) {
    	setX((GameEngine.viewWidth - MovieGameScreen.gameWidth) / 2);
    	layoutChanged = true;
    } 
    
    // Only a shifted layout leaves view area uncovered, so only then is a full background from
    // createBackground added at depth 0.
    if (layoutChanged) {
    	Layer backLayer = new Layer (new Animation (createBackground ()));
    	overlay = new Container();
    	overlay.depth = 0;
    	overlay.renderMode = Container.RENDER_REFRESH;
    	overlay.add(backLayer);
    	canvas.addLayer(overlay); 	
    }
    // A missing or unreadable HUD image is ignored; hudSprite stays null and drawHud falls back to
    // drawn stripes and frames.
    try
    {
    	if (hudSize > 0) 
    	{
    		hudSprite = new Animation(GameEngine.loadImage("hud.png"));
    	}
    }
    catch(Exception ex)
    {
    	
    }	
    
    hudBar = new Bar (canvas.getFont().height, 3, 26, MovieGameScreen.gameWidth);
  }
  public final void setHudSprite(Animation animation)
  {
  	hudSprite = animation;
  }
  public final void refreshHud()
  {
  	if (itemMenu != null)
  	{
  		itemMenu.renderMode = Container.RENDER_REFRESH;
  		itemMenu.setBackground(frameColor);
  	}
  	
  }
  public final void clearOverlay()
  {
  	if (overlay != null)
  	{
  		overlay.renderMode = Container.RENDER_REFRESH;
  	}
  }
  
  /**
   * Reads the saved game through loadState before building the menu; if that throws, the method
   * returns false with state unchanged and no menu added.
   */
  public final boolean showNewGameMenu ()
  {
  	try
  	{
  		loadState(canvas.readSave());
  	}
  	catch (Exception ex)
  	{
  		return false;
  	}
  	
  	state = STATE_NEWGAME;
  	Layer opt;
    menu = new Container(0, 0, GameEngine.viewWidth, GameEngine.viewHeight);
    canvas.addTextItem (menu, canvas.getStringOr("G_ERASE_WARNING", "Starting a new game will erase the currently saved game."), (short)0, 0);
    
    // With musicOn, labels carry a # or * prefix matching the pound and star keys handleKey
    // accepts; start new sits at the bottom right, use saved at the bottom left.
    opt = canvas.addTextItem(menu, MovieGameScreen.musicOn ? ("#" + canvas.getStringOr("G_START_NEW", "start new")) :
    	canvas.getStringOr("G_START_NEW", "start new"), OPTION_STARTNEWGAME, 0);
    	opt.setBottom (GameEngine.viewHeight - 1);
    
    opt.setRight(GameEngine.viewWidth - 1);
    opt.listener = this;
    opt = canvas.addTextItem(menu, MovieGameScreen.musicOn ? ("*" + canvas.getStringOr("G_USE_SAVED", "use saved")) :
    	canvas.getStringOr("G_USE_SAVED", "use saved"), OPTION_USESAVED, 0);
    	opt.setBottom (GameEngine.viewHeight - 1);
    	opt.setX (0);
    opt.listener = this;
    
    canvas.addLayer(menu);
    return true;
  }
  
  public final void showQuitMenu ()
  {
    // savedState lets the star key in handleKey return to whatever state was active when the menu
    // opened.
    savedState = state;
    state = STATE_QUIT;
    
    menu = new Container(0, 0, GameEngine.viewWidth, GameEngine.viewHeight);
    canvas.addTextItem (menu, canvas.getStringOr("G_INGAME_QUIT", "Are you sure you want to quit? Unsaved progress will be lost."), (short)0, 0);
    Layer opt;
    opt = canvas.addTextItem(menu, MovieGameScreen.musicOn ? ("# " + canvas.getStringOr("G_YES", "yes")) :
    	canvas.getStringOr("G_YES", "yes"), OPTION_YES, 0);
    	opt.setBottom (GameEngine.viewHeight - 1);
    	opt.setRight(GameEngine.viewWidth - 1);
    opt.listener = this;
    opt =canvas.addTextItem(menu, MovieGameScreen.musicOn ? ("* " + canvas.getStringOr("G_NO", "no")) :
    	canvas.getStringOr("G_NO", "no"), OPTION_NO, 0);
    	opt.setBottom (GameEngine.viewHeight - 1);
    	opt.setX (0);
    opt.listener = this;
    
    canvas.addLayer(menu);
  }
  /**
   * Requires an open menu, since menu is dereferenced; it is null afterwards.
   */
  public void closeMenu() {
    menu.dispose();
    canvas.getRoot().removeLayer(menu);
    menu = null;
  }
	  /**
	   * Places the entry at the target's bottom-left corner; subtracting target.pos turns the
	   * target's bounds into coordinates relative to the target itself.
	   */
	  public final Layer addItem (Container target, String itemLbl, short itemId) {
		  Layer val = canvas.addTextItem (target, MovieGameScreen.musicOn ? ("*" + itemLbl) : itemLbl, itemId, 0);
		  val.setBottom (target.getBottom() - target.pos[1]);
		  val.setX(target.getBounds()[0] - target.pos[0]);
		  return val;
	  }
	/**
	 * Builds the HUD strip on the first call, then lays labels out right to left: each label's
	 * right edge goes at itemCursorX, which then moves left by the label width plus itemMargin.
	 * Example: game width 176 and gridSize 16 give a first right edge of 168, and a 40-wide label
	 * moves the cursor to 120.
	 */
	public final void addNamedItem(String name, int digits) {
	    NumericLabel label;
	    label = new NumericLabel (name, digits);
	    if (itemMenu == null) {
	    	Layer backLayer = new Layer (new Animation(new PaintFrame(this)));
	    	
	    	{
	      	itemMenu = new Container(0, 0, MovieGameScreen.gameWidth, hudSize);
	        itemsByName = new Hashtable();
	        itemCursorX = MovieGameScreen.gameWidth - itemLeft;
	        
	        itemMenu.depth = 0;
	    		canvas.addLayer(itemMenu);	
	    		itemMenu.setBackground(frameColor);
	    		itemMenu.add(backLayer);
	    		itemMenu.renderMode = Container.RENDER_REFRESH;
	    		// The strip sits directly above the game area, its bottom at this container's top,
	    		// and shares the game's horizontal offset.
	    		itemMenu.setBottom(getBounds()[1]);
	    		itemMenu.setX(offsetX);
	    	}	
	     }
	    System.out.println("Name is " + name +  " Item is " + label);
	    itemsByName.put(name, label);
			label.setRight(itemCursorX);
			itemCursorX -= label.getBounds()[2] + itemMargin;
			// Labels are centred at half the HUD height, then moved to 0 if their top would leave
			// the strip.
			label.pos[1] = hudSize / 2;
			if (label.getBounds()[1] < 0)
			{
				label.setY(0);
			}
	    itemMenu.add(label);
	}
	/**
	 * The name must have been registered by addNamedItem; an unknown name gives a
	 * NullPointerException here.
	 */
	public final void setNamedItemValue(String name, int value) {
	      ((NumericLabel)itemsByName.get(name)).showValue (value);
	      itemMenu.renderMode = Container.RENDER_REFRESH;
	}

  /**
   * Without a HUD image, draws a line on every odd row of the strip, then an outer and an inner
   * rectangle one pixel apart; with one, centres the image on the strip. Always returns true.
   */
  public final boolean drawHud(Graphics gr, int screenX, int screenY) {
  	if (hudSprite == null) 
  	{

	    gr.setColor(lineColor[0], lineColor[1], lineColor[2]);
	    for (int i = 1; i < hudSize; i += 2)
	    {
	      gr.drawLine (offsetX, screenY + i, offsetX + MovieGameScreen.gameWidth, screenY + i);
	    }
	    
	    gr.setColor(borderColor[0], borderColor[1], borderColor[2]);
	    gr.drawRect(screenX, screenY, MovieGameScreen.gameWidth - 1, hudSize - 1);
	    
	    gr.setColor(innerColor[0], innerColor[1], innerColor[2]);
	    gr.drawRect(screenX + 1, screenY + 1, MovieGameScreen.gameWidth - 3, hudSize - 3);
  	}
  	else
  	{
  		hudSprite.paint(gr, pos[0] + MovieGameScreen.gameWidth / 2, hudSize / 2 + screenY);
  	}
    return true;
  }
  /**
   * Never true while the quit or new-game menu is open.
   */
  public final boolean isSuspendable()
  {
  	if (state != STATE_QUIT
          && state != STATE_NEWGAME
          && System.currentTimeMillis() >= SHOW_DELAY_ANI)
  	{
  		return true;
  	}
  	return false;
  }
  public abstract void loadState (DataInputStream dis) throws IOException;
  public abstract void continueSavedGame () throws IOException;
  public abstract void startNewGame ();
  public abstract void loadTheme();
  public abstract Paintable createBackground (); 
  public abstract void onGameKey (int keyCode);
  public abstract void onGameKeyRelease(int keyCode);
  public abstract boolean onUpdate();
  public void onEnd(Layer layer) {
  }
  public final boolean canMove(Layer layer)
  {
  	return true;
  }

  public boolean handleEvent(Layer layer, int kind, int eventId)
  {
  	return true;
  }
  public void handleUpdate(Layer layer, int eventId) {
  }
  /**
   * Builds a centred message box: the text is rendered to an image, striped on every even row in
   * lineColor, and the text is drawn over the stripes. The image is then framed by a filled box
   * and an outline, each extending highlightMargin beyond it on every side. Any previous message
   * is detached and disposed first, so only one shows at a time. SUBSTATE_SHOWING2 has no case in
   * updateAnimation, so the box stays until handleKey ends it. Returns the image layer.
   */
  public final Layer createTextItem(String text, short tag, int displayTicks)
  {
  	if (pendingItem != null)
  	{
  		pendingItem.listener = null;
  		pendingItem.dispose();
  	}
  	
  	Container box = new Container();
  		TextComponent tc = new TextComponent(canvas.getFont(), hudBar, text, padding);
    tc.setColor(frameColor);
    
    Image textReg = tc.render();
    Graphics gr = textReg.getGraphics();
    gr.setColor(lineColor[0], lineColor[1], lineColor[2]);
    
    // stripe the rendered text background
    for (int i = 0; i < textReg.getHeight(); i +=2)
    {
      gr.drawLine (0, i, MovieGameScreen.gameWidth, i);
    }
    
    tc.setColor((int[]) null);
  	
  	Layer w = new Layer(new Animation(tc));
  	w.pos[0] = textReg.getWidth() / 2;
  	w.setY (0);
  	w.draw(0, 0, gr);
  	
  	Layer invisible = new Layer(new Animation(textReg));
  	
  	int region [] = invisible.getBounds();
	  // With highlightMargin 2, a 100 by 20 image gets a 104 by 24 fill starting two pixels up and
	  // left of it.
	  BoxArea bl = new BoxArea(region[0] - highlightMargin, region[1] - highlightMargin, region[2] + (highlightMargin << 1), region[3] + (highlightMargin << 1));
	  bl.filled = true;
	  bl.setColor(innerColor);
	  box.insert(new Layer (new Animation(bl)), 0);
	  
	  bl = new BoxArea(region[0] - highlightMargin, region[1] - highlightMargin, region[2] + (highlightMargin << 1) - 1, region[3] + (highlightMargin << 1) - 1);
	  bl.filled = false;
	  bl.setColor(borderColor);
	  box.insert(new Layer (new Animation(bl)), 0);
	  
	  box.insert(invisible, 255);
	  state = STATE_SHOWMESSAGE;
	  subState = SUBSTATE_SHOWING2;
	  if (displayTicks > 0)
  	{
  		box.setTimer((short)displayTicks);	  		
  	}
  	
  	box.pos[0] = MovieGameScreen.gameWidth / 2;
  	box.pos[1] = MovieGameScreen.gameHeight / 3;
  	box.meta[2] = tag;
  	tickCount = 0;
  	tickLimit = displayTicks;
  	add(box);
  	// pendingItem keeps the box so a later message or endPendingItem can dispose it.
  	pendingItem = box;
  	pendingItem.listener = this;
  	invisible.parentLayer = box;
  	return invisible;
  }
  /**
   * While in STATE_SHOWMESSAGE it returns true without calling onUpdate, so game logic pauses
   * until the message ends.
   */
  public final boolean updateAnimation()
  {
  	switch(state)
  	{
  		case STATE_SHOWMESSAGE:
  			switch(subState)
  			{
  				case SUBSTATE_STARTSHOWING:
	  				//increment size until largest bound!
							spriteRect[0] -= shakeStep;
							spriteRect[1] -= shakeStep;
							spriteRect[2] += (shakeStep << 1);
							spriteRect[3] += (shakeStep << 1);
							if (spriteRect[2] > baseRect[2] + 2)
							{
								subState = SUBSTATE_SHOWING;
							}
					break;
	  			
  				case SUBSTATE_SHOWING:
  					
  					// Only an exact match ends this phase, so a tickLimit of zero or less never
  					// does.
  					tickCount++;
  					if (tickCount == tickLimit)
  					{
  						subState = SUBSTATE_HIDING;
  					}
  					break;
  					
  				case SUBSTATE_HIDING:
  					// Shrinks by the same 12 per frame until the width reaches zero, then ends the
  					// message so frames reach onUpdate again.
  					spriteRect[0] += shakeStep;
						spriteRect[1] += shakeStep;
						spriteRect[2] -= (shakeStep << 1);
						spriteRect[3] -= (shakeStep << 1);
						if (spriteRect[2] <= 0)
						{ 
							endPendingItem();
						}
  					break;
  			}  	
  			return true;
  	}
  	return onUpdate();
  }
  public final void handleKeyEvent(int keyCode)
  {
  	onGameKeyRelease (keyCode);
  }
 	/**
 	 * In a message, a key ends a pending or SHOWING2 message at once and sends a growing or
 	 * showing one into the hide phase; in the two menus only star and pound act; in every other
 	 * state the key goes to onGameKey.
 	 */
 	public final void handleKey(int keyCode)
 	{
  	int action = canvas.getGameAction(keyCode);
  	
  	switch(state)
  	{
	  	case STATE_SHOWMESSAGE:
	  		switch (subState)
	  		{
	  			case SUBSTATE_PENDING:
	  			case SUBSTATE_SHOWING2:
	  				endPendingItem();
	  				break;
	  			case SUBSTATE_STARTSHOWING:
	  			case SUBSTATE_SHOWING:
	  				subState = SUBSTATE_HIDING;
	  				return;
	  		}
	  		return;
	  	case STATE_QUIT:
	  			// star key, or game actions 42 / 15
	  			if (keyCode == Canvas.KEY_STAR 
	  				|| action == Canvas.KEY_STAR 
	  				|| action == 15)
	  			{
	  				closeMenu();
	  				//Restore game
	  				state = savedState;
	  				canvas.setPaused(true);
	  			}
	  			// pound key, or game actions 35 / 17
	  			else if (keyCode == Canvas.KEY_POUND
	  					 || action == Canvas.KEY_POUND
	  					 || action == 17)
	  			{
	  				// -1 matches no state constant, so until the switch happens further keys go to
	  				// onGameKey.
	  				state = -1;
	  				closeMenu();
	  				canvas.requestSwitch();
	  			}
	  		break;
	  	case STATE_NEWGAME:
	  			if (keyCode == Canvas.KEY_STAR 
	  				|| action == Canvas.KEY_STAR 
	  				|| action == 15)
	  			{
	  				// 0 matches no state constant, so keys and frames go back to the subclass.
	  				state = 0;
	  				
	  				//Continue Current Game
	  				menu.dispose();
	  				clearOverlay();
	  				// If the saved game cannot be continued, a fresh game starts instead.
	  				try {
							continueSavedGame();
		    		}
		    		catch (Exception ex) {
		    			ex.printStackTrace();
		    			startNewGame();
		    		}
	  			}
	  			else if (keyCode == Canvas.KEY_POUND
	  					 || action == Canvas.KEY_POUND
	  					 || action == 17)
	  			{
	  				state = 0;
	  				clearOverlay();
	  				menu.dispose();
	  				// The save is erased before starting, so choosing start new cannot fall back
	  				// to the old game.
	  				canvas.clearSave();
	  				startNewGame();
	  			}
	  		break;
	    default:
	       onGameKey (keyCode);
	  }				  
  }
  /**
   * Sets state to a value matching no STATE constant, so the next frame and key reach the
   * subclass; pendingItem is cleared before the old item is disposed.
   */
  private final void endPendingItem()
  {
  	state = SUBSTATE_DONE;
		subState = SUBSTATE_DONE;
		Layer item = pendingItem;
		pendingItem = null;
		if (item != null)
		{
			item.dispose();
		}
  }
  /**
   * Enters message mode with an empty tagged layer and no box; SUBSTATE_PENDING has no case in
   * updateAnimation, so here only a key press in handleKey ends it.
   */
  public final void showPendingItem(int tag, int ticks)
  {
  	pendingItem = new Layer();
  	pendingItem.meta[2] = (short)tag;
  	if (ticks > 0)
  	{
  		pendingItem.setTimer((short)ticks);
  	}
  	pendingItem.listener = this;
  	state = STATE_SHOWMESSAGE;
  	subState = SUBSTATE_PENDING;
  	add(pendingItem);
  }

  /**
   * overlay is static, so disposing one instance also disposes the background any other instance
   * shares.
   */
  public final void dispose ()
  {
    super.dispose ();
    if (overlay != null) {
      overlay.dispose ();
    }
    
    if (itemMenu != null) {
      itemMenu.dispose();
      itemMenu = null;
    }
  }
  public void setMenuVisible(boolean visible) {
  
    if (visible) {
      if (overlay != null) {
        overlay.renderMode = 804001;
      }
      if (itemMenu != null) {
        itemMenu.renderMode = 804001;
      }
    }
    else {
      if (overlay != null) {
        overlay.renderMode = Container.RENDER_REFRESH;
      }
      
      if (itemMenu != null) {
        itemMenu.renderMode = Container.RENDER_REFRESH;
      }
    }
  }
}
