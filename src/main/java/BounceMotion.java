/**
 * Moves a layer's vertical coordinate, owner.pos[1], as a fixed-point falling body. Each update
 * adds velocity (or a capped impulse) to position and then gravity. When position reaches bound
 * while velocity is positive, velocity is reversed after drag is taken off, the overshoot is
 * mirrored back and a bounce is counted. snapTo ends the motion by zeroing velocity, pinning
 * position to bound and notifying the owner. Tuning values are read and written through subrole
 * codes, and other codes go to ValueRange. If a notifyOwner call returns false, update returns
 * before owner.pos[1] is written.
 */
public final class BounceMotion
	extends ValueRange
{
	private int velocity;
	private int bounceCount;
	private int position;
	private int gravity;
	private int drag;
	private int maxVelocity;
	private int bound;
	private int maxBounces;
	private int lastPosition;
	private int impulse = 0;
	
	public BounceMotion(Layer owner)
	{
		super(owner, 0x00010);
		
		init(owner, 0x00010);
	}
	
	public final void init(Layer owner, int properties)
	{
		super.init(owner, properties);
		
		gravity = GameEngine.fixedHalfOne;
		drag = 409;
		maxVelocity = GameEngine.toFixed(10);
		bound = 0x7fffffff;
		maxBounces = 0x0000007f;
		lastPosition = 0x7fffffff;
		bounceCount = 0;
		
		setValue(0x00003, 0);
		setValue(0x00002, 90801);
		
		// Mirrors bound into the base range's 0x00000 value in whole units; setValue 21100213
		// repeats this so the two stay in step.
		super.setValue(0x00000, GameEngine.fromFixed(bound));
		
		position = GameEngine.toFixed(owner.pos[1]);
	}
	
	public final void update()
	{
		if (step == 90800)
		{
			return;
		}
		
		// lastPosition holds the rounded pixel written at the end of the previous update, so a
		// difference means something else moved the layer and the fixed position is reloaded from
		// it.
		if (owner.pos[1] != lastPosition)
		{
			position = GameEngine.toFixed(owner.pos[1]);
		}
		
		// From here lastPosition holds the fixed-point position at the start of the step, which
		// errorInterval needs below.
		lastPosition = position;
		
		int currentVelocity = velocity;
		
		if (impulse != 0)
		{
			// The step moves by the impulse's magnitude in velocity's direction, unless that is
			// larger than velocity itself; for example impulse 2 with velocity -5 moves position
			// by -2.
			if (Math.abs(impulse) <= Math.abs(velocity))
				position += (velocity > 0 ? impulse : -impulse);
			else
				position += velocity;
		}
		else
		{
			position += velocity;
		}
		
		// -------------------------------------------------------------
		// Determine if bounce is necessary.
		//
		// -------------------------------------------------------------
		
		if ((position >= bound) && (velocity > 0))
		{
			if ((bounceCount >= maxBounces) && (maxBounces != 0x0000007f))
			{
				// Finish bounces.
				// ---
				
				if (getValue(0x00004) == 0x00009)
				{
					if (snapTo(bound) != true)
					{
						return;
					}
				}
				else
				{
					if (notifyOwner(0x0000000a) != true)
					{
						return;
					}
				}
			}
			else
			{
				int pastInterval = position - bound;
				// errorInterval is how far the step travelled before reaching bound, and span is
				// that share of the whole step; starting 10 short of bound with velocity 40 gives
				// span as 10 over 40.
				int errorInterval = bound - lastPosition;
				
				int span = GameEngine.fixedOne;
				
				if (currentVelocity != 0)
				{
					span = GameEngine.fixedDiv(errorInterval, currentVelocity);
				}
				
				// -------------------------------------------------------------
				// Perform fixed point mapping of bounce interval.
				//
				// -------------------------------------------------------------
				
				velocity += Math.abs(GameEngine.fixedMul(gravity, span));
				
				// Drag is taken off once per bounce, so it decides how many bounces occur before
				// velocity is used up.
				velocity -= drag;
				
				if (velocity <= 0)
				{
					if (snapTo(bound) != true)
					{
						return;
					}
				}
				
				// -------------------------------------------------------------
				// Perform bounce.
				//
				// -------------------------------------------------------------
				
				velocity = -velocity;
				// After reversal, gravity is added back, plus gravity times the part of the step
				// left after contact when contact fell mid-step.
				velocity += gravity;
				
				if (span != GameEngine.fixedOne)
				{
					velocity += Math.abs(
							GameEngine.fixedMul(
									gravity,
									GameEngine.fixedOne - span));
				}
				
				if (getValue(0x00002) != 90800)
				{
					// Mirrors the overshoot, so a body 6 past bound is placed 6 before it.
					position = bound - pastInterval;
					
					if (notifyOwner(0x00000008) != true)
					{
						return;
					}
				}
				
				bounceCount++;
			}
		}
		else
		{
			int previousVelocity = velocity;
			
			velocity += gravity;
			
			// In mode 0x00014, a sign change of velocity from negative to non-negative marks the
			// top of the arc; if the owner accepts the notice, gravity stays zero until it is set
			// again.
			if (getValue(0x00004) == 0x00014)
			{
				if ((previousVelocity < 0) && (velocity >= 0))
				{
					if (notifyOwner(0x00000014) == true)
					{
						velocity = 0;
						gravity = 0;
					}
				}
			}
		}
		
		if (velocity <= -maxVelocity)
		{
			velocity = -maxVelocity;
		}
		else if (velocity > maxVelocity)
		{
			velocity = maxVelocity;
		}
		
		owner.pos[1] = GameEngine.fromFixedRound(position);
		
		lastPosition = owner.pos[1];
	}
	
	private final boolean snapTo(int bound)
	{
		velocity = 0;
		position = bound;
		
		setValue(0x00002, 90800);
		
		return (notifyOwner(0x00000009));
	}
	
	public final int getValue(int subrole)
	{
		switch (subrole)
		{
			case (0x00003) :
				return (GameEngine.fromFixed(velocity));
			
			case (21100216) :
				return (position);
			
			case (10220220) :
				return (velocity);
			
			case (21100210) :
				return (gravity);
			
			case (21100211) :
				return (drag);
			
			case (21100212) :
				return (maxVelocity);
			
			case (21100213) :
				return (bound);
			
			case (21100214) :
				return (maxBounces);
		}
		
		return (super.getValue(subrole));
	}
	
	public final boolean setValue(int subrole, int value)
	{
		switch (subrole)
		{
			case (0x00002) :
				if (value == 90803)
				{
					step = 90801;
					bounceCount = 0;
					
					return (true);
				}
				
				return (super.setValue(subrole, value));
			
			case (0x00003) :
				velocity = GameEngine.toFixed(value);
				
				return (true);
			
			case (18101001) :
				impulse = GameEngine.toFixed(value);
				
				return (true);
			
			case (10220220) :
				velocity = value;
				
				return (true);
			
			case (21100210) :
				gravity = value;
				return (true);
			
			case (21100211) :
				drag = value;
				return (true);
			
			case (21100212) :
				// Storing the magnitude keeps the clamp above symmetric for a negative argument.
				maxVelocity = Math.abs(value);
				return (true);
			
			case (21100213) :
				bound = value;
				super.setValue(0x00000, GameEngine.fromFixed(bound));
				return (true);
			
			case (21100214) :
				maxBounces = value;
				return (true);
			
			case (21100216) :
				position = value;
				return (true);
		}
		
		return (super.setValue(subrole, value));
	}
}
