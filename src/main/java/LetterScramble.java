/*
 * One row of the anagram board: a target word, its current letter order and one cell container per
 * letter. Each cell holds a bar sprite, a text label and a hidden shadow sprite. A row is built
 * either by shuffling the word according to a level or from saved data. It is then shown as one
 * prerendered board image, or, while swapping, as separate cells whose contents are redrawn into
 * per-position images. Input goes through moveCursor and updateSwapTimer, which move the cursor in
 * the accept state and swap neighbouring cells in the confirm state; tile motions report back
 * through handleEvent and onEnd, keyed by each tile's meta[2]. The board image pool and the
 * per-position tile images are static and shared by every row.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

// An individual row of tiles in the anagram game.
//
public final class LetterScramble extends Container implements EventHandler
{
	/**
	 * Pool of full-width board images; rows take one in buildSprites and give it back in
	 * releaseBoard.
	 */
	static Vector imageCache;

	/**
	 * Ten one-tile images indexed by cell position, shared by all rows and redrawn by
	 * renderSwapFrames.
	 */
	static Image[] tileImages;
	private static void initImages()
	{
		// Runs its setup only once; each constructor and load call it so the static images exist
		// before buildSprites.
		if( imageCache != null )
		{
			return;
		}
		imageCache = new Vector();

		tileImages = new Image[ 10 ];

		for( int i = 0; i < 10; i++ )
		{
			Image image = GameEngine.createBlankImage( 10 * AnagramGame.tileWidth, AnagramGame.tileHeight );
			imageCache.addElement( image );
		}
		for( int i = 0; i < 10; i++ )
		{
			Image image = GameEngine.createBlankImage( AnagramGame.tileWidth, AnagramGame.tileHeight );
			tileImages[i] = image;
		}
	}

	final public void releaseBoard()
	{
		// The board layer is disposed and its image returned to the pool, so the row must not use
		// boardImage afterward.
		board.dispose();
		imageCache.addElement( boardImage );
		boardImage = null;
	}


	private AnagramGame game;
	private String word;
	private int length;
	private char[] letters;

	private Layer[] tiles;
	private Layer[] tileLabels;

	private Layer[] letterSprites;
	private Layer board;

	private Layer[] shadowSprites;

	private Layer header;
	private Layer leftArrow;
	private Layer rightArrow;
	private Container container;

	private Image boardImage;


	/**
	 * Counts tiles still falling after scramble; the row disposes itself when onEnd brings it to
	 * zero.
	 */
	private int pendingMoves; // animations still not complete


	static private int cellSize = ArcadeGame.gridSize;

	/**
	 * Set by checkMisplaced to the number of tiles sliding to their cell; each finished slide
	 * lowers it.
	 */
	private int misplacedCount; // gets decremented every time one goes by

	private int level;

	/**
	 * 3 is the idle state set on creation and reset; the named states below are accept, confirm
	 * and scramble.
	 */
	private int state;
	private int cursor;
	private boolean animating;
	/**
	 * Row y position the running bounce is heading for; stopAnimation jumps straight to it.
	 */
	private int targetY;

	private boolean solved;

	//-----------------------------------------------------------------------

	private LetterScramble( AnagramGame game, String word, char[] letters, int level )
	{
		initImages();
		this.game = game;
		this.word = word;
		this.letters = letters;

		this.level = level;

		this.length = word.length();

		state = 3;
		cursor = 0;

		header = new Layer( game.tileBottom );
		add( header );

		header.hide();

		container = new Container();
		leftArrow = new Layer( game.canvas.arrows[1] );
		leftArrow.setRight( -( AnagramGame.tileWidth / 2 ) );
		leftArrow.pos[1] = 0;
		container.add( leftArrow );

		rightArrow = new Layer( game.canvas.arrows[3] );
		rightArrow.setX( ( AnagramGame.tileWidth / 2 ) );
		rightArrow.pos[1] = 0;
		container.add( rightArrow );

		add( container );

		container.hide();

		int barIndex = GameEngine.randomInt( 6 );

		buildSprites( barIndex );

		invalidate();

		// center the row
		pos[0] = ( MovieGameScreen.gameWidth - length * AnagramGame.tileWidth ) / 2;
	}

	/**
	 * Reads the fields in the same order save writes them: level, length, word, then one char per
	 * letter.
	 */
	static public LetterScramble load( AnagramGame game, DataInputStream stream ) throws IOException
	{
		initImages();
		int level = stream.readInt();
		int length = stream.readInt();
		String origWord = stream.readUTF();
		char[] letters = new char[length];
		for( int i = 0; i < length; i++ )
		{
			letters[i] = stream.readChar();
		}

		return new LetterScramble( game, origWord, letters, level );
	}

	final public void save( DataOutputStream stream ) throws IOException
	{
		stream.writeInt( level );

		stream.writeInt( length );
		stream.writeUTF( word );

		for( int i = 0; i < length; i++ )
		{
			stream.writeChar( letters[i] );
		}
	}


	//---------------------------------------------------------------------------

	public LetterScramble( AnagramGame game, String word )
	{
		initImages();
		this.game = game;
		this.word = word;
		this.length = word.length();

		state = 3;
		cursor = 0;

		header = new Layer( game.tileBottom );
		add( header );

		header.hide();

		container = new Container();
		leftArrow = new Layer( game.canvas.arrows[1] );
		leftArrow.setRight( -( AnagramGame.tileWidth / 2 ) );
		leftArrow.pos[1] = 0;
		container.add( leftArrow );

		rightArrow = new Layer( game.canvas.arrows[3] );
		rightArrow.setX( ( AnagramGame.tileWidth / 2 ) );
		rightArrow.pos[1] = 0;
		container.add( rightArrow );

		add( container );

		container.hide();

		int barIndex = GameEngine.randomInt( 6 );

		level = game.level / 3 + 1;

		shuffleLetters( level );

		buildSprites( barIndex );

		invalidate();

		// center the row
		pos[0] = ( MovieGameScreen.gameWidth - length * AnagramGame.tileWidth ) / 2;

		layoutTiles();
	}

	//---------------------------------------------------------------------------

	private void showTileLabels()
	{
		for( int i = 0; i < length; i++ )
		{
			tileLabels[i].show();
		}
	}

	private void showLetterSprites()
	{
		for( int i = 0; i < length; i++ )
		{
			letterSprites[i].show();
		}
	}

	private void hideTileLabels()
	{
		for( int i = 0; i < length; i++ )
		{
			tileLabels[i].hide();
		}
	}

	private void hideLetterSprites()
	{
		for( int i = 0; i < length; i++ )
		{
			letterSprites[i].hide();
		}
	}

	private void hideShadowSprites()
	{
		for( int i = 0; i < length; i++ )
		{
			shadowSprites[i].hide();
		}
	}

	//---------------------------------------------------------------------------
	//
	// Paint the word tiles to the board
	//

	private void layoutTiles()
	{
		hideShadowSprites();
		showLetterSprites();
		showTileLabels();

		for( int i = 0; i < length; i++ )
		{
			tiles[i].show();
			tiles[i].draw( 0, AnagramGame.tileHeight / 2, boardImage.getGraphics() );
			tiles[i].hide();
		}

		board.show();
		hideLetterSprites();
		hideTileLabels();
	}

	//---------------------------------------------------------------------------

	private void renderSwapFrames()
	{
		board.hide();
		for( int i = 0; i < length; i++ )
		{
			shadowSprites[i].show();
		}

		showLetterSprites();
		showTileLabels();

		for( int i = 0; i < length; i++ )
		{
			// Draws each cell's bar and label into its shared position image, which the
			// now-visible shadow sprite displays.
			letterSprites[i].draw( AnagramGame.tileWidth / 2, AnagramGame.tileHeight / 2, tileImages[i].getGraphics() );
			tileLabels[i].draw( AnagramGame.tileWidth / 2, AnagramGame.tileHeight / 2, tileImages[i].getGraphics() );
			tiles[i].show();
		}

		hideLetterSprites();
		hideTileLabels();
	}

	//---------------------------------------------------------------------------

	private void renderIdle()
	{
		// Shows each cell with its live sprites and labels instead of the board or shadow images.
		board.hide();

		hideShadowSprites();
		showLetterSprites();
		showTileLabels();

		for( int i = 0; i < length; i++ )
		{
			board.hide();
			tiles[i].show();
		}
	}

	//---------------------------------------------------------------------------

	public final void update()
	{
		// Chooses the board path, the swap-frame path or the idle path by whether flag 4096 is set
		// on the board or on the first shadow sprite.
		if( board.hasFlag( 4096 ) )
		{
			// will need to draw it to the board first
			layoutTiles();
		}
		else if( shadowSprites[0].hasFlag( 4096 ) )
		{
			renderSwapFrames();
		}
		else
		{
			renderIdle();
		}
	}

	//---------------------------------------------------------------------------

	public final void render()
	{
		// A lighter variant of update: the board path leaves the labels hidden, and the swap path
		// redraws only the letter sprites into the tile images.
		if( board.hasFlag( 4096 ) )
		{
			// will need to draw it to the board first
			hideShadowSprites();
			showLetterSprites();
			hideTileLabels();

			for( int i = 0; i < length; i++ )
			{
				tiles[i].show();
				tiles[i].draw( 0, AnagramGame.tileHeight / 2, boardImage.getGraphics() );
				tiles[i].hide();
			}
			board.show();
			hideLetterSprites();
		}
		else if( shadowSprites[0].hasFlag( 4096 ) )
		{
			// will need to draw swap frames to the tiles
			for( int i = 0; i < length; i++ )
			{
				letterSprites[i].show();
				letterSprites[i].draw( AnagramGame.tileWidth / 2, AnagramGame.tileHeight / 2, tileImages[i].getGraphics() );
				letterSprites[i].hide();
			}
		}
		else
		{
			for( int i = 0; i < length; i++ )
			{
				tileLabels[i].hide();
			}
		}
	}


	//---------------------------------------------------------------------------


	public final void stopAnimation()
	{
		animating = false;
		// Ends a row drop by placing the row directly at its target height.
		pos[1] = targetY;
	}


	//---------------------------------------------------------------------------


	public final int getLevel()
	{
		return level;
	}

	//---------------------------------------------------------------------------


	public final void checkMisplaced()
	{
		renderSwapFrames();

		// copy of the target word; matched letters are blanked out so that
		// repeated letters are assigned to distinct cells

		final char[] anagram = new char[length];

		for( int i = 0; i < length; i++ )
		{
			anagram[i] = word.charAt( i );
		}

		final int ONE_HALF = GameEngine.toFixed( 12 );

		misplacedCount = 0;

		state = SCRAMBLE_STATE;

		for( int i = 0; i < length; i++ )
		{
			// The tile's letter comes from its tag, which travels with the tile when swapCell
			// reorders the tiles array.
			char letter = ( (Character) tiles[i].tag ).charValue();

			for( int j = 0; j < length; j++ )
			{
				if( letter == anagram[j] )
				{
					// contaminate future searches
					anagram[j] = '\uffff';

					if( i != j )
					{
						// if the tile is not in the correct position then animate its movement

						int cellX = j * AnagramGame.tileWidth + AnagramGame.tileWidth / 2;

						int d = GameEngine.toFixed( cellX - tiles[i].pos[0] );

						// Distance to travel in fixed point, divided by 12, becomes the slider's
						// start value.
						int v = GameEngine.fixedDiv( d, ONE_HALF );

						BouncingSlider slider = new BouncingSlider( tiles[i], 15 );

						slider.setValue( 0, cellX );
						slider.setValue( 1, cellX );
						slider.setValue( 10220220, v );
						slider.setValue( 4, 9 );
						slider.setValue( 10220222, 0 );

						tiles[i].setMotion( slider );

						// Marks the tile so handleEvent treats its completion as one fewer
						// misplaced tile.
						tiles[i].meta[2] = 6;
						tiles[i].listener = this;

						misplacedCount++;
					}
					break;
				}
			}
		}
		// With nothing to move, the row is solved at once instead of through handleEvent.
		if( misplacedCount == 0 )
		{
			solved = true;
			game.onRowLanded( this );
		}
	}

	//---------------------------------------------------------------------------


	public final boolean isSolved()
	{
		return solved;
	}


	//---------------------------------------------------------------------------


	public final void scramble()
	{
		renderIdle();
		releaseBoard();

		// send every tile off the bottom of the screen, drifting sideways
		int halfWidth = cellSize / 2;
		int start = MovieGameScreen.scaleValue( GameEngine.toFixed( halfWidth ) );

		int overshoot = 0 - start;

		// dY is twice the start value spread over the row length. For length 4 with start S the
		// values given to the tiles run 0, -S/2, -S, -S/2 as overshoot passes through zero.
		int dY = GameEngine.fixedDiv( start << 1, GameEngine.toFixed( length ) );

		int x = 0;

		for( int i = 0; i < length; i++ )
		{
			BounceMotion bounce = new BounceMotion( tiles[i] );

			bounce.setValue( 10220220, x );

			bounce.setValue( 21100210, GameEngine.fixedMul( GameEngine.toFixed( cellSize ), GameEngine.fixedOne / 20 ) );

			bounce.setValue( 21100212, GameEngine.toFixed( cellSize ) / 2 );

			tiles[i].setMotion( bounce );


			BouncingSlider intern = new BouncingSlider( tiles[i], 15 );

			intern.setValue( 10220220, overshoot );

			intern.setValue( 905071, -GameEngine.fixedMul( GameEngine.toFixed( cellSize ), GameEngine.fixedOne / 20 ) );

			tiles[i].setMotion( intern );

			// Each tile adds one pending move that onEnd (meta[2] == 4) takes away.
			pendingMoves++;

			// notify this row when the tile's motion has finished
			tiles[i].listener = this;
			tiles[i].meta[2] = 4;

			// Clips each tile one tile height below the bottom of the game area, measured from
			// this row's y position.
			tiles[i].setClip( Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MAX_VALUE, MovieGameScreen.gameHeight - pos[1] + AnagramGame.tileHeight );

			if( tiles[i].clipBox == null )
			{
				tiles[i].clipBox = new int[4];
			}
			tiles[i].meta[0] = 19;

			tiles[i].show();

			overshoot += dY;

			if( overshoot <= 0 )
			{
				x -= dY;
			}
			else
			{
				x += dY;
			}
		}


		// Drawn above the other rows while it falls, after being re-added to the game.
		depth = 100;

		game.add( this );
	}


	//---------------------------------------------------------------------------


	public final void startAnimation( int targetY )
	{

		// A second call while falling retargets the running motion's end height instead of
		// starting a new one, and lowers game.rowCount by one.
		if( animating )
		{
			// adjust the final Y-value of the running motion
			--game.rowCount;
			control.setValue( 21100213, GameEngine.toFixed( targetY ) );
			this.targetY = targetY;
			return;
		}

		animating = true;

		this.targetY = targetY;

		BounceMotion bounce = new BounceMotion( this );

		bounce.setValue( 21100210, MovieGameScreen.scaleValue( GameEngine.fixedHalfOne ) );

		bounce.setValue( 4, 9 );

		bounce.setValue( 21100214, 0 );

		bounce.setValue( 21100212, GameEngine.toFixed( ArcadeGame.gridSize ) );

		bounce.setValue( 21100213, GameEngine.toFixed( targetY ) );

		setMotion( bounce );

		// The game, not this row, hears when the drop ends.
		listener = game;
	}

	//---------------------------------------------------------------------------


	public final void alignTo( LetterScramble other )
	{
		// maintain the difference that the centers were off by

		int anchorCellIndex = ( 10 - other.length ) / 2;
		int itemOffset = other.cursor + anchorCellIndex;

		int parentOffset = ( 10 - length ) / 2;

		cursor = itemOffset - parentOffset;

		if( cursor < 0 )
		{
			cursor = 0;
		}

		// Clamps the result into this row's range of 0 to length - 1.
		if( cursor >= length )
		{
			cursor = length - 1;
		}

	}


	//---------------------------------------------------------------------------


	public final int getTargetY()
	{
		return targetY;
	}

	//---------------------------------------------------------------------------


	public final int getLength()
	{
		return length;
	}


	//---------------------------------------------------------------------------


	public final boolean isAnimating()
	{
		return animating;
	}



	//---------------------------------------------------------------------------


	private final void shuffleLetters( int level )
	{
		// swap "level" randomly chosen letters until the row is not already solved
		do
		{
			Vector digitPool = new Vector( length );
			for( int i = 0; i < length; i++ )
			{
				digitPool.addElement( new Integer( i ) );
			}
			// randomly remove positions until only "level" of them remain
			for( int i = 0; i < length - level; i++ )
			{
				int x = GameEngine.randomInt( digitPool.size() );
				digitPool.removeElementAt( x );
			}

			letters = new char[length];

			for( int i = 0; i < length; i++ )
			{
				letters[i] = word.charAt( i );
			}


			// Each chosen position swaps with the next chosen one, or with a random position,
			// always one at a different index holding a different letter. Example: pool {1,3}
			// swaps positions 1 and 3, then swaps 3 with a random valid position.
			for( int i = 0; i < digitPool.size(); i++ )
			{
				int j = ( (Integer) digitPool.elementAt( i ) ).intValue();

				int k;
				if( i < digitPool.size() - 1 )
				{
					k = ( (Integer) digitPool.elementAt( i + 1 ) ).intValue();
					if( k == j || letters[j] == letters[k] )
					{
						do
						{
							k = GameEngine.randomInt( letters.length );
						}
						while( k == j || letters[j] == letters[k] );
					}
				}
				else
				{
					do
					{
						k = GameEngine.randomInt( letters.length );
					}
					while( k == j || letters[j] == letters[k] );
				}
				char temp = letters[j];
				letters[j] = letters[k];
				letters[k] = temp;
			}
		}while( isCorrectOrder() );
	}

	//---------------------------------------------------------------------------


	private final void buildSprites( int barIndex )
	{
		tiles = new Layer[length];
		tileLabels = new Layer[length];
		letterSprites = new Layer[length];
		shadowSprites = new Layer[length];

		// Reuses a pooled board image when one is free, otherwise makes a new one of the same
		// size.
		if( imageCache.size() > 0 )
		{
			boardImage = (Image) imageCache.elementAt( 0 );
			imageCache.removeElementAt( 0 );
		}
		else
		{
			boardImage = GameEngine.createBlankImage( 10 * AnagramGame.tileWidth,AnagramGame.tileHeight );
		}

		board = new Layer( new Animation( boardImage, 0, 0, AnagramGame.tileWidth * length, AnagramGame.tileHeight, 1 ) );

		board.setX( 0 );
		board.depth = 0;

		add( board );
		board.hide();

		int x = 0;

		for( int i = 0; i < length; i++ )
		{
			Container cell = new Container();

			cell.depth = i;

			// Every cell in the row uses the same randomly chosen bar frame.
			letterSprites[i] = new Layer( new Animation( game.tileTop.getFrame( barIndex ) ) );

			cell.add( letterSprites[i] );

			TextLabel label = new TextLabel( game.canvas.getFont(), game.canvas.getTextPool(), String.valueOf( letters[i] ), null );

			tileLabels[i] = new Layer( new Animation( label ) );

			// Shifts the label up by half its height so it sits centred on the cell.
			tileLabels[i].setY( 0 - tileLabels[i].getBounds()[3] / 2 );

			cell.add( tileLabels[i] );

			tiles[i] = cell;

			tiles[i].tag = new Character( letters[i] );
			tiles[i].listener = this;

			cell.setX( x );

			add( cell );

			shadowSprites[i] = new Layer( new Animation( tileImages[i] ) );

			// The shadow sprite shows this position's shared tile image and stays hidden until
			// renderSwapFrames.
			cell.add( shadowSprites[i] );

			shadowSprites[i].hide();

			x += AnagramGame.tileWidth;
		}
	}

	//---------------------------------------------------------------------------


	private final void alignHeader()
	{
		// Moves the highlight and the arrow pair onto the tile under the cursor.
		header.pos[0] = tiles[cursor].pos[0];
		header.pos[1] = tiles[cursor].pos[1];
		container.pos[0] = tiles[cursor].pos[0];
		container.pos[1] = tiles[cursor].pos[1];
	}

	//---------------------------------------------------------------------------


	final void reset()
	{
		container.hide();

		header.hide();

		state = 3;

		layoutTiles();
	}

	//---------------------------------------------------------------------------


	final void activate()
	{
		state = ACCEPT_STATE;

		header.show();
		container.hide();

		alignHeader();

		layoutTiles();
	}

	//---------------------------------------------------------------------------


	private final void swapCell( int dir )
	{
		Layer left = null;
		Layer right = null;

		switch( dir )
		{
			case Canvas.LEFT:

				if( cursor <= 0 )
				{
					return;
				}

				// Here left is the tile under the cursor and right its neighbour, for either
				// direction.
				left = tiles[cursor];
				right = tiles[cursor - 1];

				// The tiles and letters arrays are both swapped so the letter order stays in step
				// with the tile order.
				char temp = letters[cursor - 1];

				tiles[cursor - 1] = left;
				tiles[cursor] = right;

				letters[cursor - 1] = letters[cursor];
				letters[cursor] = temp;

				cursor--;
				break;

			case Canvas.RIGHT:

				if( cursor >= ( length - 1 ) )
				{
					return;
				}

				left = tiles[cursor];
				right = tiles[cursor + 1];

				char c = letters[cursor + 1];

				tiles[cursor + 1] = left;
				tiles[cursor] = right;

				letters[cursor + 1] = letters[cursor];
				letters[cursor] = c;

				cursor++;
				break;

		}

		// Input is ignored until the swap finishes and handleEvent calls game.beginSwap.
		state = SCRAMBLE_STATE;

		ValueRange scroll = new ScrollMotion( left );

		scroll.setValue( 3, ArcadeGame.gridSize / 4 );

		scroll.setValue( 201211211, right.pos[0] );
		scroll.setValue( 201211212, right.pos[1] );
		scroll.setValue( 4, 9 );

		ValueRange scroll2 = new ScrollMotion( right );

		scroll2.setValue( 3, ArcadeGame.gridSize / 4 );

		scroll2.setValue( 201211211, left.pos[0] );
		scroll2.setValue( 201211212, left.pos[1] );
		scroll2.setValue( 4, 9 );

		right.setMotion( scroll2 );
		left.setMotion( scroll );

		// Only the neighbour tile is marked, so one completion event per swap reaches handleEvent.
		right.meta[2] = 1;
	}

	//---------------------------------------------------------------------------

	final void beginSwap()
	{
		state = CONFIRM_STATE;

		header.hide();

		container.setSelected( MovieGameScreen.blinkPeriod );

		alignHeader();

		if( cursor < length - 1 )
		{
			rightArrow.show();
		}
		else
		{
			rightArrow.hide();
		}

		if( cursor > 0 )
		{
			leftArrow.show();
		}
		else
		{
			leftArrow.hide();
		}

		renderSwapFrames();
	}

	//---------------------------------------------------------------------------


	final public boolean updateSwapTimer()
	{
		// Repeats a swap while LEFT or RIGHT is held in the confirm state, once more than 500 ms
		// have passed since game.lastInputTime; LEFT is checked first.
		switch( state )
		{
			case ACCEPT_STATE:
			case CONFIRM_STATE:
				// while swapping, a held key repeats the swap once the input delay has passed
				if( state == CONFIRM_STATE && GameEngine.instance.isKeyDown( Canvas.LEFT ) && System.currentTimeMillis() - game.lastInputTime > 500L )
				{
					swapCell( Canvas.LEFT );
					break;
				}
				if( state == CONFIRM_STATE && GameEngine.instance.isKeyDown( Canvas.RIGHT ) && System.currentTimeMillis() - game.lastInputTime > 500L )
				{
					swapCell( Canvas.RIGHT );
				}
				break;

			default:
		}


		return true;
	}

	//---------------------------------------------------------------------------


	private static final int ACCEPT_STATE = 1;
	private static final int CONFIRM_STATE = 2;

	private static final int SCRAMBLE_STATE = 4;


	//---------------------------------------------------------------------------


	final public boolean moveCursor( int key )
	{
		// Returns true when the key was used: the accept state moves the cursor with wraparound,
		// the confirm state swaps, other states ignore keys.
		switch( state )
		{
			case ACCEPT_STATE:
				switch( key )
				{
					case Canvas.LEFT:

						cursor--;

						if( cursor < 0 )
						{
							// Moving left from the first cell wraps to the last.
							cursor = length - 1;
						}

						alignHeader();
						return true;

					case Canvas.RIGHT:

						cursor++;

						if( cursor == length )
						{
							cursor = 0;
						}

						alignHeader();
						return true;

					default:
						return false;
				}

			case CONFIRM_STATE:

				switch( key )
				{
					case Canvas.LEFT:

						swapCell( Canvas.LEFT );
						return true;

					case Canvas.RIGHT:

						swapCell( Canvas.RIGHT );
						return true;

					default:
						return false;
				}

			case SCRAMBLE_STATE:
				break;

			default:
		}

		return false;
	}

	//---------------------------------------------------------------------------

	private boolean isCorrectOrder()
	{
		// True either when game.containsDupe accepts the current letters or when they match the
		// word at every position.
		String myWord = new String( letters );

		if( game.containsDupe( myWord ) )
		{
			return true;
		}

		for( int i = 0; i < length; i++ )
		{
			if( word.charAt( i ) != letters[i] )
			{
				return false;
			}
		}
		return true;
	}

	//---------------------------------------------------------------------------


	public final String toString()
	{
		// Example: letters O,L,P,O for the word LOOP give "[O][L][P][O] (LOOP)".
		StringBuffer result = new StringBuffer();

		for( int i = 0; i < length; i++ )
		{
			result.append( "[" + letters[i] + "]" );
		}

		result.append( " (" + word + ")" );
		return result.toString();
	}


	//---------------------------------------------------------------------------


	final int getState()
	{
		return state;
	}

	//---------------------------------------------------------------------------


	final public void onEnd( Layer target )
	{
		// Only the falling tiles from scramble are counted here; the row is disposed after the
		// last one ends.
		switch( target.meta[2] )
		{
			case 4:

				pendingMoves--;

				if( pendingMoves == 0 )
				{
					dispose();
				}
				break;
		}
	}


	//---------------------------------------------------------------------------


	final public boolean canMove( Layer target )
	{
		return true;
	}

	//---------------------------------------------------------------------------

	final public boolean handleEvent( Layer target, int kind, int eventId )
	{
		// Returns false once the row becomes solved, true otherwise.
		switch( target.meta[2] )
		{

			case 1:

				// Event 9 ends a swap: the marker is cleared so it fires once, swap mode restarts,
				// and the new order is checked.
				if( eventId == 9 )
				{
					target.meta[2] = 0;
					game.beginSwap();

					if( isCorrectOrder() )
					{
						solved = true;
						game.onRowLanded( this );
						return false;
					}
				}
				break;


			case 6:

				// a tile finished sliding into its correct cell
				BouncingSlider slider = (BouncingSlider) target.motion;

				// Places the tile exactly on its slider's bound when the slide ends.
				slider.snapToBound();

				misplacedCount--;

				if( misplacedCount == 0 )
				{
					solved = true;
					game.onRowLanded( this );
					return false;
				}
		}
		return true;
	}

	public final void handleUpdate( Layer layer, int eventId )
	{
		// Only event 1 is passed on to the game; others are dropped.
		switch( eventId )
		{
			case 1:
				game.handleUpdate( layer, eventId );
				break;
		}
	}

	//---------------------------------------------------------------------------


}
