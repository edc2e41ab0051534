/**
 * Moves the owner layer along one axis by a velocity on each update call, bouncing it between a
 * lower and an upper bound: the x coordinate when kind is 15, otherwise y. Position, bounds and
 * velocity are kept in GameEngine.toFixed units, and applyPosition rounds the result back into
 * owner.pos. Each update first re-reads the owner's coordinate if something else moved it, then
 * applies speed to the velocity, clamping its magnitude to minStep..maxStep, then moves and
 * handles any bound hit. Every hit counts in bounces and is reported through notifyOwner; a false
 * reply ends update before the new position is written. Once bounces passes a bounceLimit other
 * than 127, reserved selects what a hit does: 7 wraps to the other bound, 9 stops, and any other
 * value removes that bound.
 */
public class BouncingSlider extends ValueRange {
    /**
     * 127 turns the limit off, because both bound checks also test bounceLimit != 127; with any
     * other value the extra hits go to the reserved switch instead of a plain bounce.
     */
    private int bounceLimit = 127;
    /**
     * Counts hits at both bounds together; init does not reset it.
     */
    int bounces = 0;
    /**
     * Added to the velocity's magnitude on every moving update, so a positive value speeds up and
     * a negative value slows down, within minStep..maxStep.
     */
    private int speed;
    private int maxStep = GameEngine.fixedMax;
    private int minStep = 0;
    private int position;
    /**
     * Rounded coordinate last written to the owner, compared with owner.pos to spot outside moves.
     */
    private int lastPosition;
    private int lowerBound;
    private int upperBound;
    int velocity;

    public BouncingSlider(Layer layer, int kind) {
        super(layer, kind);
        init(layer, kind);
    }

    /**
     * The bounds start at fixedMin and fixedMax and reserved starts at 10 (the remove-bound case)
     * until setValue keys 0 and 1 or the super class change them; the start position is read from
     * the layer on the axis chosen by kind.
     */
    public final void init(Layer layer, int kind) {
        super.init(layer, kind);
        minValue = 0;
        velocity = 0;
        value = Integer.MIN_VALUE;
        maxValue = Integer.MAX_VALUE;
        lowerBound = GameEngine.fixedMin;
        upperBound = GameEngine.fixedMax;
        reserved = 10;
        bounceLimit = 127;
        if (kind == 15) {
            position = GameEngine.toFixed(layer.pos[0]);
        } else {
            position = GameEngine.toFixed(layer.pos[1]);
        }
    }

    public void update() {
        // Zero velocity means idle, and speed alone does not start motion because it is only
        // applied to a moving slider.
        if (velocity == 0 || owner == null) {
            return;
        }
        if (kind == 15) {
            // Position is reloaded only when the owner's coordinate differs from the last rounded
            // write, so the fractional part of position survives while nothing else moves the
            // layer.
            if (lastPosition != owner.pos[0]) {
                position = GameEngine.toFixed(owner.pos[0]);
            }
        } else if (lastPosition != owner.pos[1]) {
            position = GameEngine.toFixed(owner.pos[1]);
        }
        // Example with maxStep 4: velocity 3 plus speed 2 gives 5, clamped to 4; velocity -3 gives
        // -5, clamped to -4. The minStep clamp keeps the sign, so a negative speed slows the
        // slider to minStep but does not reverse it.
        if (speed != 0) {
            if (velocity >= 0) {
                velocity += speed;
                if (velocity > maxStep) {
                    velocity = maxStep;
                } else if (velocity < minStep) {
                    velocity = minStep;
                }
            } else {
                velocity -= speed;
                if (velocity < 0 - maxStep) {
                    velocity = 0 - maxStep;
                } else if (velocity > 0 - minStep) {
                    velocity = 0 - minStep;
                }
            }
        }
        position += velocity;
        // A hit counts only when moving toward the bound, so a position already past the bound
        // while moving away is not bounced again.
        if (position <= lowerBound && velocity < 0) {
            bounces++;
            if (bounces > bounceLimit && bounceLimit != 127) {
                switch (reserved) {
                    case 7:
                        {
                            // Captured before notifyOwner, so the overshoot is measured from the
                            // bound as it was at the hit. Example: bounds 100 and 500, position 90
                            // gives 500 + (90 - 100) = 490.
                            int lower = lowerBound;
                            if (notifyOwner(7)) {
                                if (velocity < 0) {
                                    position = upperBound + (position - lower);
                                }
                                break;
                            } else return;
                        }
                    case 9:
                        position = lowerBound;
                        if (notifyOwner(9)) {
                            velocity = 0;
                            break;
                        } else return;
                    default:
                        // Drops the lower bound to fixedMin, so the slider keeps moving down with
                        // no bounce.
                        lowerBound = GameEngine.fixedMin;
                        if (!notifyOwner(10)) {
                            return;
                        }
                        break;
                }
            } else {
                // Plain bounce: clamp to the bound and make the velocity positive; 1 reports a
                // lower hit and 0 an upper one.
                position = lowerBound;
                velocity = Math.abs(velocity);
                if (!notifyOwner(1)) {
                    return;
                }
            }
        } else if (position >= upperBound && velocity > 0) {
            bounces++;
            if (bounces > bounceLimit && bounceLimit != 127) {
                switch (reserved) {
                    case 7:
                        {
                            int upper = upperBound;
                            if (notifyOwner(7)) {
                                if (velocity > 0) {
                                    position = lowerBound + (position - upper);
                                }
                                break;
                            } else return;
                        }
                    case 9:
                        position = upperBound;
                        if (notifyOwner(9)) {
                            velocity = 0;
                            break;
                        } else return;
                    default:
                        upperBound = GameEngine.fixedMax;
                        if (!notifyOwner(10)) {
                            return;
                        }
                        break;
                }
            } else {
                position = upperBound;
                velocity = 0 - velocity;
                if (!notifyOwner(0)) {
                    return;
                }
            }
        }
        applyPosition();
    }

    /**
     * Rounds position for the owner; getValue(5) == 15 picks the x coordinate, mirroring the kind
     * test in init.
     */
    private final void applyPosition() {
        lastPosition = GameEngine.fromFixedRound(position);
        if (getValue(5) == 15) {
            owner.pos[0] = lastPosition;
        } else {
            owner.pos[1] = lastPosition;
        }
    }

    /**
     * Key 3 converts velocity back to whole units, while keys 2212041 and 10220220 return the raw
     * toFixed values.
     */
    public int getValue(int key) {
        switch (key) {
            case 3:
                return GameEngine.fromFixedRound(velocity);
            case 2212041:
                return position;
            case 10220220:
                return velocity;
            case 10220222:
                return bounceLimit;
            default:
                return super.getValue(key);
        }
    }

    /**
     * Always returns true, even for keys passed on to super. Keys 0 and 1 store the plain value in
     * maxValue or value and the converted value in the bound; key 3 converts its value, and keys
     * 2212041 and 10220220 take raw values.
     */
    public boolean setValue(int key, int newValue) {
        switch (key) {
            case 0:
                maxValue = newValue;
                upperBound = GameEngine.toFixed(newValue);
                return true;
            case 1:
                value = newValue;
                lowerBound = GameEngine.toFixed(newValue);
                return true;
            case 3:
                velocity = GameEngine.toFixed(newValue);
                return true;
            case 905071:
                speed = newValue;
                return true;
            case 905072:
                // Stored as magnitudes, because update mirrors them for negative velocity.
                maxStep = Math.abs(newValue);
                return true;
            case 1110031:
                minStep = Math.abs(newValue);
                return true;
            case 2212041:
                position = newValue;
                return true;
            case 10220220:
                velocity = newValue;
                return true;
            case 10220222:
                bounceLimit = newValue;
                return true;
            default:
                super.setValue(key, newValue);
                return true;
        }
    }

    /**
     * Jumps to the bound in the direction of travel; zero velocity goes to lowerBound.
     */
    public final void snapToBound() {
        if (velocity > 0) {
            position = upperBound;
            applyPosition();
        } else {
            position = lowerBound;
            applyPosition();
        }
    }
}
