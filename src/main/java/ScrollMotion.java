/**
 * Moves a layer's position toward a target point in fixed point. recompute derives distance from
 * position and bound, and multiplies it component-wise by damping to get the velocity added each
 * update. Each update reloads position if the layer was moved elsewhere, tests for arrival, adds
 * velocity and writes the rounded result to owner.pos. Arrival is tested only when reserved equals
 * 0x00009: being closer to bound than damping snaps exactly onto it, and reaching snapTarget after
 * rounding also counts. On arrival it sets 0x00002 to 0x00009 and notifies the owner with 0x00009.
 */
public final class ScrollMotion
	extends ValueRange
{
	private int velocity[] = new int[2];
	private int distance[] = new int[2];
	private int position[] = new int[2];
	private int previous[] = new int[2];
	private int bound[] = new int[2];
	private int snapTarget[] = new int[2];
	private int damping;
	
	public ScrollMotion(Layer owner)
	{
		super(owner, 0x00011);
		
		setValue(0x00004, 0x00009);
		setValue(0x00003, 0x00005);
		
		// The base value and maxValue start from the x coordinate when the owner's motion is this
		// object, and from y otherwise.
		if (this.owner.motion == this)
		{
			value = this.owner.pos[0];
			maxValue = this.owner.pos[0];
		}
		else
		{
			value = this.owner.pos[1];
			maxValue = this.owner.pos[1];
		}
		
		position[0] = GameEngine.toFixed(this.owner.pos[0]);
		position[1] = GameEngine.toFixed(this.owner.pos[1]);
		previous[0] = this.owner.pos[0];
		previous[1] = this.owner.pos[1];
	}
	
	public final void update()
	{
		if (step == 0x00009)
		{
			return;
		}
		
		// previous holds the pixels written last update, so any difference means an outside move;
		// the direction is then recomputed from the new spot.
		if (this.owner.pos[0] != previous[0] || this.owner.pos[1] != previous[1])
		{
			position[0] = GameEngine.toFixed(this.owner.pos[0]);
			position[1] = GameEngine.toFixed(this.owner.pos[1]);
			
			recompute();
		}
		
		boolean arrived = false;
		
		if (reserved == 0x00009)
			arrived = ((GameEngine.vectorLength(GameEngine.subtractComponents(position, bound))) < damping);
		
		if (arrived)
		{
			position[0] = bound[0];
			position[1] = bound[1];
			
			velocity[0] = velocity[1] = 0;
		}
		
		// Apply the current velocity.
		//
		position[0] += velocity[0];
		position[1] += velocity[1];
		
		previous[0] = GameEngine.fromFixedRound(position[0]);
		previous[1] = GameEngine.fromFixedRound(position[1]);
		
		// This second test catches a step that rounds onto the target even though the exact
		// distance was not yet below damping.
		if (arrived == false)
		{
			if (reserved == 0x00009)
				if (previous[0] == snapTarget[0] && previous[1] == snapTarget[1])
				{
					arrived = true;
				}
		}
		
		this.owner.pos[0] = previous[0];
		this.owner.pos[1] = previous[1];
		
		if (arrived)
		{
			setValue(0x00002, 0x00009);
			notifyOwner(0x00009);
		}
	}
	
	public final boolean setValue(int subrole, int value)
	{
		switch (subrole)
		{
			// Independent attributes.
			//
			case (10220212) :
				// Each axis setter reloads only that axis from the owner before recompute; the
				// other axis keeps its stored fixed value.
				position[0] = GameEngine.toFixed(owner.pos[0]);
				bound[0] = value;
				snapTarget[0] = GameEngine.fromFixedRound(value);
				recompute();
				return (true);
				
			case (10220213) :
				position[1] = GameEngine.toFixed(owner.pos[1]);
				bound[1] = value;
				snapTarget[1] = GameEngine.fromFixedRound(value);
				recompute();
				return (true);
			
			case (10220220) :
				// This code takes damping already in fixed point, while 0x00003 converts whole
				// units; both rescale velocity along the current distance without recomputing it.
				damping = value;
				
				velocity = GameEngine.multiplyComponents(distance, new int[] {damping, damping});
				
				return (true);
			
			case (0x00003) :
				damping = GameEngine.toFixed(value);
				
				velocity = GameEngine.multiplyComponents(distance, new int[] {damping, damping});
				
				return (true);
			
			case (201211211) :
				// Whole-unit targets are converted and passed to the fixed-point setters, so
				// snapTarget and recompute are handled in one place.
				setValue(10220212, GameEngine.toFixed(value));
				return (true);
			
			case (201211212) :
				setValue(10220213, GameEngine.toFixed(value));
				return (true);
		}
		
		return (super.setValue(subrole, value));
	}
	
	public final int getValue(int subrole)
	{
		switch (subrole)
		{
			case (2011021) :
				return (velocity[0]);
				
			case (10220212) :
				return (bound[0]);
				
			case (10220213) :
				return (bound[1]);
				
			case (2011022) :
				return (velocity[1]);
			
			case (10220220) :
				return (damping);
			
			case (0x00003) :
				return (GameEngine.fromFixed(damping));
		}
		
		return (super.getValue(subrole));
	}
	
	private void recompute()
	{
		distance = GameEngine.normalizeVector(position, bound);
		
		velocity = GameEngine.multiplyComponents(distance, new int[] {damping, damping});
	}
}
