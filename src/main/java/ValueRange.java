/**
 * Holds a set of integer settings for a Layer: maximum, current value, step, minimum, a spare slot
 * and a read-only kind, each read or written by a numeric type code. Kinds 15 and 16 start both
 * value and maximum at the owner's x or y position, and other kinds start at fixed limits.
 * Changing the value or the maximum calls owner.invalidate(), while the other settings are stored
 * silently. Subclasses supply update, and they can pass events to the owner's listener through
 * notifyOwner.
 */
public abstract class ValueRange {
  protected Layer owner;
  /**
   * The defaults of 18 and 17 only hold until a constructor or init assigns them.
   */
  protected int minValue, value, maxValue, step = 18, reserved, kind = 17;
  
  public ValueRange (Layer owner, int kind) {
    this.owner = owner;
    this.kind = kind;
    // Both setValue calls below run after owner is assigned, so each one already calls
    // owner.invalidate().
    switch (kind) {
      case 15:
        // range bound to the owner's x position
        setValue(1, this.owner.pos[0]);
        setValue(0, this.owner.pos[0]);
      break;
      case 16:
        // range bound to the owner's y position
        setValue(1, this.owner.pos[1]);
        setValue(0, this.owner.pos[1]);
      break;
      default:
        setValue(1, 0xc0000000);
        setValue(0, Integer.MAX_VALUE);
      break;
    }
  }

  /**
   * Type codes: 0 maximum, 1 value, 2 step, 3 minimum, 4 reserved; any other code changes nothing
   * and returns false.
   */
  public boolean setValue(int type, int amount) {
    switch (type) {
      case 0:
      	maxValue = amount;
      	if (owner != null) {
      		owner.invalidate();
      	}
      break;
      case 1:
        value = amount;
        
        if (owner != null) {
          owner.invalidate();
        }
      break;
      case 2: step = amount; break;
      case 3: minValue = amount; break;
      case 4: reserved = amount; break;
      default: return false;
    }
    
    return true;
  }

  /**
   * Code 5 reads kind, which setValue cannot write; any unknown code returns -1.
   */
  public int getValue(int type) {
    switch (type) {
      case 0: return maxValue;
      case 1:
        return value;
      case 2: return step;
      case 3: return minValue;
      case 4: return reserved;
      case 5: return kind;
    }

    return -1;
  }

  public abstract void update();
  protected final boolean notifyOwner (int id) {
    if (owner.listener != null) {
      // The listener's return value is passed back as the result, and the event carries the kind
      // of this range as well as the id.
      return owner.listener.handleEvent (owner, kind, id);
    }
    else {
      return true;
    }
  }

  public final void detach () {
    // Once detached, setValue no longer invalidates any layer.
    owner = null;
  }
  
  public final boolean isAttached () {
    return (owner != null) ? true : false;
  }
  
  /**
   * Only owner, kind and step are reset; the value, limits and reserved keep whatever they held
   * before.
   */
  public void init (Layer owner, int kind) {
    this.owner = owner;
    this.kind = kind;
    step = 18;
  }
}
