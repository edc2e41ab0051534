/*
 * Holds a list of paintable frames and steps an index through them on game ticks. The index can
 * loop forward, bounce back and forth, or follow an explicit array of frame indices. Frames come
 * from one paintable, a whole image, or a grid of equal cells cut from a sheet image. Adding or
 * replacing frames recomputes the union of the frames' rectangles into cachedBounds, and copies it
 * into bounds when no explicit size was set. advance() moves the index and reports whether the
 * animation is still alive, and paint() draws the current frame or returns false once a loop limit
 * has ended it.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

//=============================================================================


// Instructions and pixel data to display an animation
//

public final class Animation
{
	/**
	 * Current frame; 0xFFFF marks an animation that has run out its loop limit, and paint then
	 * returns false.
	 */
	private int index = 0;
	/**
	 * When zero or more, used by advance as the last frame index instead of frames.length - 1.
	 */
	private int fixedEnd = -1;
	private int sequencePos = 0;
	/**
	 * Frame indices played in order by PLAY_BY_ORDER; sequencePos walks through it and wraps to 0.
	 */
	private int[] sequence;

	boolean playing = false;

	/**
	 * Completed passes, compared against maxLoops at the end of each pass in every play mode.
	 */
	private transient int loopCount = 0;

	/**
	 * Number of accepted advance calls per frame step; 1 steps on every accepted call.
	 */
	private int frameDelay = 1;

	private int playMode = PLAY_FORWARD;
	/**
	 * 0xFFFF means loop forever; any other value ends the animation after that many passes.
	 */
	private transient int maxLoops = 0xFFFF;

	/**
	 * Travel direction for PLAY_ONCE_FWRD: RIGHT counts the index up, DOWN counts it down.
	 */
	private transient int direction = RIGHT;
	private transient int tick = 0;
	private transient boolean active = true;
	/**
	 * Explicit x, y, width, height; a width and height of both zero means "not set", so syncBounds
	 * fills it from the frames.
	 */
	int[] bounds = new int[4];

	Animation next = null;

	/**
	 * Grown one slot at a time by addFrame, which copies the whole array each call.
	 */
	private Paintable[] frames = new Paintable[0];

	/**
	 * Last key time accepted by advance, so repeated calls with the same time step only once.
	 */
	private transient int lastKey;
	private boolean alive = true;


	/**
	 * Union rectangle of all frames, rebuilt by computeBounds; allocated on first use and reused
	 * afterward.
	 */
	private int[] cachedBounds;


	public final static int WRAP_RIGHT        = 0x0F;
	public final static int WRAP_DOWN         = 0x10;

	public static final int BOUNDS_SIZE = 4;


	private final static int PLAY_FORWARD    = 0x00;
	private final static int PLAY_ONCE_FWRD   = 0x01;
	private final static int PLAY_BY_ORDER    = 0x02;

	private final static int RIGHT = 3;
	private final static int DOWN = 4;

	/**
	 * Passed as wrapCount to mean the frame grid never wraps to a new row or column.
	 */
	private final static int NO_BOUNDS = 0x7f;

	public Animation()
	{
		// Uses the shared static BoxArea frame, which must already be set when this runs.
		this( defaultFrame );
	}

	public Animation( Image sheet )
	{
		this( new Sprite( sheet ) );
	}

	public Animation( Image map, int offx, int offy, int sheetWidth, int sheetHeight, int frameCount )
	{
		// Lays all frameCount cells out in a single row with no wrapping.
		this( map, offx, offy, sheetWidth, sheetHeight, frameCount, WRAP_RIGHT, NO_BOUNDS );
	}

	/**
	 * Cuts frameCount cells of frameWidth x frameHeight from the map. Example with start (0,0),
	 * 16x16 cells, WRAP_RIGHT and wrapCount 2: cells at (0,0), (16,0), then wrap to (0,16),
	 * (16,16).
	 */
	public Animation( Image map, int startX, int startY, int frameWidth, int frameHeight, int frameCount, int reelShape, int wrapCount )
	{
		int offx = startX;
		int offy = startY;
		for( int i = 0; i < frameCount; i++ )
		{
			if( wrapCount != NO_BOUNDS )
			{
				// Every wrapCount-th cell after the first starts a new row (WRAP_RIGHT) or column
				// (WRAP_DOWN) back at the start coordinate.
				if( i > 0 && i % wrapCount == 0 )
				switch( reelShape )
				{
					case WRAP_RIGHT:
						offx = startX;
						offy += frameHeight;
						break;

					case WRAP_DOWN:
						offy = startY;
						offx += frameWidth;
						break;
				}
			}
			int[] rect = GameEngine.makeRect( offx, offy, frameWidth, frameHeight );
			addFrame( new Sprite( 0, 0, map, rect ) );

			// With a reelShape other than the two wrap constants, the offset never moves and every
			// frame uses the same cell.
			switch( reelShape )
			{
				case WRAP_RIGHT:
					offx += frameWidth;
					break;

				case WRAP_DOWN:
					offy += frameHeight;
					break;
			}
		}
	}


	public Animation( Paintable paintable )
	{
		addFrame( paintable );

		computeBounds();

		syncBounds();
	}


	/**
	 * Creates an animation with no frames; computeBounds leaves cachedBounds all zero.
	 */
	public Animation( byte flag )
	{
		computeBounds();
	}


	final public boolean paint( Graphics g, int ox, int oy )

	{
		// Covers both a finished animation and an index past the frame list, such as after
		// setFrames with fewer frames.
		if( index == 0xFFFF || index >= frames.length )
		{
			return false;
		}

		// An inactive animation counts as still present but draws nothing.
		if( !active )
		{
			return true;
		}

		return frames[index].draw( g, ox, oy );
	}

	//-------------------------------------------------------------------------

	final public void play()
	{
		playing = true;
	}

	//-------------------------------------------------------------------------


	public final Paintable getFrame( int n )
	{
		return frames[n];
	}

	//-------------------------------------------------------------------------

	final public void stop()
	{
		playing = false;
	}

	//-------------------------------------------------------------------------

	final public void setReverse( int duration )
	{
		playMode = PLAY_ONCE_FWRD;
	}

	//-------------------------------------------------------------------------


	public final int getIndex()
	{
		return index;
	}


//-------------------------------------------------------------------------


	public final Paintable currentFrame()
	{
		if( ( frames != null ) && ( index < frames.length ) && ( index >= 0 ))
		{
			return frames[index];
		}

		return null;
	}


//-------------------------------------------------------------------------


	public final void setIndex( int i )
	{
		// Out-of-range values leave the index unchanged, but the tick counter is still reset so
		// the next step waits a full frameDelay.
		if( i >= 0 && i <= frames.length - 1 )
		{
			index = i;
		}
		tick = 0;
	}


//-------------------------------------------------------------------------


	public final void addFrame( Paintable paintable )
	{
		// Appends by building a new array one longer than the old one.
		Paintable[] temp = new Paintable[frames.length + 1];
		System.arraycopy( frames, 0, temp, 0, frames.length );
		temp[frames.length] = paintable;
		frames = temp;

		refreshBounds();
	}

	//-------------------------------------------------------------------------


	private final void refreshBounds()
	{
		computeBounds();

		syncBounds();

		// A single frame is treated as ready to show at once; adding a second frame turns playing
		// off until play() is called.
		if( frames.length == 1 )
		{
			// animation is now ready to play
			playing = true;
		}
		else
		{
			playing = false;
		}
	}


//-------------------------------------------------------------------------


	public final void reset()
	{
		index = 0;
		sequencePos = 0;
		loopCount = 0;
	}

//-------------------------------------------------------------------------

	public final void link( Animation other )
	{
		next = other;
	}

//-------------------------------------------------------------------------


	boolean advance( int keyTime )
	{
		// Only steps when GameEngine.frameCounter is zero and keyTime is new; otherwise returns
		// the current alive flag unchanged.
		if( GameEngine.frameCounter != 0 || lastKey == keyTime )
		{
			return alive;
		}

		lastKey = keyTime;
		tick++;

		// With frameDelay 3, the index moves on every third accepted call.
		if( tick < frameDelay )
		{
			return true;
		}

		tick = 0;

		// Last playable index, normally the last frame unless fixedEnd overrides it.
		int end = frames.length - 1;
		if( fixedEnd >= 0 )
		{
			end = fixedEnd;
		}

		switch( playMode )
		{

			// Loops 0..end; with 3 frames and maxLoops 2 the index runs 0,1,2,0,1,2 and the second
			// wrap to 0 ends the animation.
			case PLAY_FORWARD:

				index++;

				if( index > end )
				{

					index = 0;
					loopCount++;

					if( loopCount >= maxLoops && maxLoops != 0xffff )
					{
						index = 0xffff;
						alive = false;
						return false;
					}
				}
				break;


			// Ping-pong. With 4 frames the index runs 0,1,2,3,2,1,0,1,2,3,..., and one pass is
			// counted each time it turns back up at 0.
			case PLAY_ONCE_FWRD:
				switch( direction )
				{
					case RIGHT:

						if( index < end )
						{
							index++;
						}
						else
						{
							// Turning point at the top: steps back one from the last frame,
							// clamped to 0 for a one-frame animation.
							index = frames.length - 2;

							if( index < 0 )
							{
								index = 0;
							}

							direction = DOWN;
						}
						break;

					case DOWN:

						if( index > 0 )
						{
							index--;
						}
						else
						{
							// Turning point at the bottom: resumes at 1 when at least two frames
							// exist, else stays at 0.
							index = ( end + 1 >= 2 ) ? 1 : 0;

							direction = RIGHT;
							loopCount++;

							if( loopCount >= maxLoops && maxLoops != 0xffff )
							{
								index = 0xffff;
								alive = false;
								return false;
							}
						}
						break;
				}
				break;


			// Steps through the sequence array, wrapping to its start and counting a pass each
			// time it wraps.
			case PLAY_BY_ORDER:
				sequencePos++;
				if( sequencePos >= sequence.length )
				{
					sequencePos = 0;
					loopCount++;

					if( loopCount >= maxLoops && maxLoops != 0xffff )
					{
						index = 0xffff;
						alive = false;
						return false;
					}
				}
				index = sequence[sequencePos];
				break;
		}
		return true;
	}

//-------------------------------------------------------------------------


	public final Paintable[] getFrames()
	{
		return frames;
	}


//-------------------------------------------------------------------------


	public final void setFrames( Paintable[] s )
	{
		index = 0;
		frames = s;

		refreshBounds();
	}


//-------------------------------------------------------------------------


	public final void setMaxLoops( int i )
	{
		// Setting the limit also restarts the pass count.
		maxLoops = i;
		loopCount = 0;

		// reset the user-manipulated state which may be left in an invalid state
		if( index > frames.length - 1 || index < 0 )
		{
			direction = RIGHT;
			index = 0;
		}

		// A single-frame animation is stopped, which undoes the playing flag set by refreshBounds.
		if( frames.length == 1 )
		{
			playing = false;
		}
	}


//-------------------------------------------------------------------------


	public final void setFrameDelay( int i )
	{
		frameDelay = i;
	}


//-------------------------------------------------------------------------


	public final void setBounds( int[] bounds )
	{
		// Copies the first four values, so the argument needs at least BOUNDS_SIZE entries.
		System.arraycopy( bounds, 0, this.bounds, 0, BOUNDS_SIZE );
	}

//-------------------------------------------------------------------------


	public final void syncBounds()
	{
		// if no bounds were set, use the combined bounds of the frames
		if( bounds[2] == 0 && bounds[3] == 0 )
		{
			// Once bounds has a nonzero width or height it is kept, so later frame changes no
			// longer resize it.
			System.arraycopy( getBounds(), 0, this.bounds, 0, BOUNDS_SIZE );
		}
	}

//-------------------------------------------------------------------------


	public final int[] getBounds()
	{
		if( cachedBounds == null )
		{
			return null;
		}

		return cachedBounds;
	}

	public final void copyBounds( int[] b )
	{
		// cachedBounds is allocated by computeBounds, which every constructor reaches before this
		// can be called.
		cachedBounds[0] = b[0];
		cachedBounds[1] = b[1];
		cachedBounds[2] = b[2];
		cachedBounds[3] = b[3];
	}


//-------------------------------------------------------------------------


	public final void rebuild()
	{
		computeBounds();
	}

//-------------------------------------------------------------------------


	private final void computeBounds()
	{

		// scan through all the frames in the animation
		// and find the area enclosing all of them

		if( cachedBounds == null )
		{
			cachedBounds = new int[BOUNDS_SIZE];
		}

		// With no frames the union is an empty rectangle at the origin.
		if( frames.length == 0 )
		{
			cachedBounds[0] = 0;
			cachedBounds[1] = 0;
			cachedBounds[2] = 0;
			cachedBounds[3] = 0;
			return;
		}

		int[] b;
		int[] prevBounds;

		prevBounds = frames[0].getBuffer();

		// If the first frame reports no rectangle, the previous cachedBounds values are kept.
		if( prevBounds == null )
		{
			return;
		}

		// expand the bounds of the new animation
		// to match the largest of the frames
		cachedBounds[0] = prevBounds[0];
		cachedBounds[1] = prevBounds[1];
		cachedBounds[2] = prevBounds[2];
		cachedBounds[3] = prevBounds[3];

		// Grows the union to cover each further frame. Example: [0,0,10,10] then frame [-2,3,5,20]
		// gives x -2 and width 12, then a bottom of 3+20 gives height 23: [-2,0,12,23].
		for( int i = 1; i < frames.length; i++ )
		{
			b = frames[i].getBuffer();

			if( b[0] < cachedBounds[0] )
			{
				cachedBounds[2] += cachedBounds[0] - b[0];
				cachedBounds[0] = b[0];
			}

			if( b[1] < cachedBounds[1] )
			{
				cachedBounds[3] += cachedBounds[1] - b[1];
				cachedBounds[1] = b[1];
			}
			if( ( b[0] + b[2] - cachedBounds[0] ) > cachedBounds[2] )
			{
				cachedBounds[2] = b[0] + b[2] - cachedBounds[0];
			}
			if( ( b[1] + b[3] - cachedBounds[1] ) > cachedBounds[3] )
			{
				cachedBounds[3] = b[1] + b[3] - cachedBounds[1];
			}
		}
	}

	//-----------------------------------------------------------------------


	public final void clear()
	{
		// The shared EMPTY instance is never emptied.
		if( this == EMPTY )
		{
			return;
		}

		// Drops the references held by the old array before replacing it with an empty one.
		for( int i = 0; i < frames.length; i++ )
		{
			frames[i] = null;
		}
		frames = new Paintable[0];

		computeBounds();
		// With zero frames this sets playing to false and recomputes bounds as all zero.
		refreshBounds();
	}


//-------------------------------------------------------------------------


	public final Animation copy()
	{
		// Starts from the default frame, which setFrames then replaces with a copy of this frame
		// array.
		Animation r = new Animation();

		Paintable[] f = new Paintable[frames.length];
		System.arraycopy( frames, 0, f, 0, frames.length );
		r.setFrames( f );

		r.frameDelay = frameDelay;
		r.playMode = playMode;
		// Also restarts the new copy's pass count and resets its index and direction if out of
		// range.
		r.setMaxLoops( maxLoops );
		r.next = next;

		r.setIndex( index );


		// Explicit bounds are copied last so they override what setFrames derived from the frames.
		r.setBounds( bounds );

		return eagerCopy( r );
	}

	//-------------------------------------------------------------------------


	private Animation eagerCopy( Animation r )
	{
		if( sequence != null )
		{
			// The sequence array itself is shared between the original and the copy, not
			// duplicated.
			r.sequence = sequence;
			// Starting at -1 makes the first advance move to position 0, which matches the primed
			// index sequence[0].
			r.sequencePos = -1;
			r.playMode = PLAY_BY_ORDER;
			r.index = sequence[0]; // prime it
		}


		if( playing )
		{
			r.playing = true;
		}
		else
		{
			r.playing = false;
		}

		return r;
	}

	//-------------------------------------------------------------------------


	static private Paintable defaultFrame;

	/**
	 * Must run before EMPTY below is created, because the no-argument constructor adds
	 * defaultFrame as its first frame.
	 */
	static
	{
		defaultFrame = new BoxArea();
	}

	static Animation EMPTY = new Animation();

	//-------------------------------------------------------------------------

}
