import javax.microedition.lcdui.Graphics;

/**
 * A node of the engine's layer tree: an animation drawn at a position, with the
 * timers, blinking and motions that the engine updates on every frame.
 */
public class Layer {
    public int[] pos = new int[2]; // anchor in the parent's coordinates
    public Animation animation;
    public short[] meta = new short[3]; // ids; [2] is the one the listeners switch on
    public Object tag;
    public EventHandler listener;
    public int depth = 1024; // children are painted in increasing depth
    public Layer next; // next sibling
    public Container parentLayer;
    public ValueRange motion; // motion along x (kinds 15 and 17)
    public ValueRange control; // motion along y (kind 16)
    public int[] clipBox; // left, top, right, bottom: the layer ends when it leaves it
    /**
     * A new layer is visible and updating.
     */
    private int flags = 4096 | 1024; // 4096 visible, 1024 updating
    private int blinkPeriod, blinkCount;
    private boolean blinkOff;
    private int lifetime;
    private int eventDelay;
    private byte eventId;

    public Layer() {
        this((Animation) null);
    }

    public Layer(Animation animation) {
        this.animation = animation;
    }

    public Layer(int x, int y) {
        this(x, y, null);
    }

    public Layer(int x, int y, Animation animation) {
        this(animation);
        pos[0] = x;
        pos[1] = y;
    }

    public void setAnimation(Animation animation) {
        this.animation = animation;
    }

    public final boolean hasFlag(int flag) {
        return (flags & flag) != 0;
    }

    public final void setEnabled(int flag, boolean on) {
        flags = on ? flags | flag : flags & ~flag;
    }

    public final void show() {
        setEnabled(4096, true);
    }

    public final void hide() {
        setEnabled(4096, false);
    }

    /**
     * Shows the layer and toggles its drawing every given number of frames; 0 stops blinking.
     */
    public final void setSelected(int period) {
        blinkPeriod = period;
        blinkCount = 0;
        blinkOff = false;
        // Blinking restarts in the drawn phase.
        show();
    }

    /**
     * Ends the layer after the given number of frames.
     */
    public final void setTimer(short frames) {
        lifetime = frames;
    }

    /**
     * Calls the listener's handleUpdate with the id after the given number of frames,
     * replacing any event still pending; a delay of 0 cancels it.
     */
    public final void scheduleEvent(int delay, byte id) {
        // Any delay that is not positive never fires.
        eventDelay = delay;
        eventId = id;
    }

    public final void setClip(int left, int top, int right, int bottom) {
        clipBox = new int[] {left, top, right, bottom};
    }

    /**
     * Attaches a motion in the slot of its axis; null removes both motions.
     */
    public final void setMotion(ValueRange range) {
        if (range == null) {
            motion = control = null;
        } else if (range.getValue(5) == 16) {
            control = range;
        } else {
            motion = range;
        }
    }

    /**
     * Removes the layer from its parent and tells the listener that it ended.
     */
    public void dispose() {
        // A layer without a parent is neither removed nor reported to the listener.
        if (parentLayer != null) {
            parentLayer.removeLayer(this);
            if (listener != null) {
                listener.onEnd(this);
            }
        }
    }

    /**
     * Bounds are computed on demand from the animation and the children, so there is
     * nothing to recompute here.
     */
    public void invalidate() {
    }

    public int[] getBounds() {
        int[] b = animation == null ? Container.EMPTY_BOUNDS : animation.bounds;
        // A new array each call, so callers may change it.
        return new int[] {pos[0] + b[0], pos[1] + b[1], b[2], b[3]};
    }

    public final int getRight() {
        int[] b = getBounds();
        return b[0] + b[2];
    }

    public final int getBottom() {
        int[] b = getBounds();
        return b[1] + b[3];
    }

    public final int getWidth() {
        return getBounds()[2];
    }

    public final int getY() {
        return pos[1];
    }

    public final void setX(int left) {
        // This moves the bounds' left edge to left. Example: pos 10 with bounds offset -4 has left
        // edge 6, and setX(20) makes pos 24.
        pos[0] += left - getBounds()[0];
    }

    public final void setY(int top) {
        pos[1] += top - getBounds()[1];
    }

    public final void setRight(int right) {
        pos[0] += right - getRight();
    }

    public final void setBottom(int bottom) {
        pos[1] += bottom - getBottom();
    }

    public void preUpdate(byte frameId) {
        // Motions advance only when there is no listener or it allows moving.
        if (listener == null || listener.canMove(this)) {
            if (motion != null) {
                motion.update();
            }
            if (control != null) {
                control.update();
            }
        }
        // an animation that was play()ed shows the frame the program picks
        if (animation != null && !animation.playing && !animation.advance(frameId)) {
            dispose();
        }
    }

    public void postUpdate(byte frameId) {
        // The event fires before the timer check, so an event due on the last frame of a timer
        // still fires. With no listener it is dropped.
        if (eventDelay > 0 && --eventDelay == 0 && listener != null) {
            listener.handleUpdate(this, eventId);
        }
        // setTimer(1) ends the layer at the next postUpdate.
        if (lifetime > 0 && --lifetime == 0) {
            dispose();
        }
        // Period 3: drawn 3 frames, hidden 3, and so on.
        if (blinkPeriod > 0 && ++blinkCount >= blinkPeriod) {
            blinkCount = 0;
            blinkOff = !blinkOff;
        }
        // Tests the anchor point, not the bounds. Edges of the box count as inside.
        if (clipBox != null && (pos[0] < clipBox[0] || pos[1] < clipBox[1] || pos[0] > clipBox[2] || pos[1] > clipBox[3])) {
            dispose();
        }
    }

    /**
     * Draws the layer, when it is shown, with its parent's origin at (x, y).
     */
    public final void draw(int x, int y, Graphics graphics) {
        if (hasFlag(4096) && !blinkOff) {
            paintContent(x + pos[0], y + pos[1], graphics);
        }
    }

    public boolean paintContent(int x, int y, Graphics graphics) {
        // Without an animation there is nothing to paint, which reports true.
        return animation == null || animation.paint(graphics, x, y);
    }
}
