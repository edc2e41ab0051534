/*
 * Tests the scene graph directly, without the game loop. It covers children ordered by depth, edge
 * setters that move a layer's anchor, container bounds as the union of the children, drawing with
 * a hidden layer, scheduled events and timers, a frozen container, a motion that ends its layer,
 * and one-shot animations. Frames are stepped by calling preUpdate then postUpdate on a root
 * container, and a recording listener collects whatever reaches it in the shared events vector.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class SceneGraphTest {
    /**
     * Shared by every test in the class; only the events test clears it before use.
     */
    private static final Vector events = new Vector();

    /**
     * Records each callback as a string; handling event 7 schedules event 8 two frames on, so a
     * chain of events can be checked in order.
     */
    private static final EventHandler recorder = new EventHandler() {
        public void onEnd(Layer layer) {
            events.addElement("end " + layer.meta[2]);
        }

        public boolean canMove(Layer layer) {
            return true;
        }

        public boolean handleEvent(Layer layer, int kind, int event) {
            events.addElement("motion " + kind + " " + event);
            return true;
        }

        public void handleUpdate(Layer layer, int id) {
            events.addElement("event " + id);
            if (id == 7) {
                layer.scheduleEvent(2, (byte) 8);
            }
        }
    };

    @BeforeClass
    public static void device() throws Exception {
        // Runs once before any test, since the tests here build layers and images without starting
        // the game themselves.
        Harness.start();
    }

    private static void frames(Container root, int count) {
        // Frame numbers run from 1; frameCounter is set back to 0 before each frame's preUpdate
        // and postUpdate on the root.
        for (byte f = 1; f <= count; f++) {
            GameEngine.frameCounter = 0;
            root.preUpdate(f);
            root.postUpdate(f);
        }
    }

    private static Layer box(int size, int[] rgb, int depth) {
        // The square is centred on the layer's position, so size 10 spans from -5 to 5 around pos.
        BoxArea area = new BoxArea(0 - size / 2, 0 - size / 2, size, size);
        area.setColor(rgb);
        Layer layer = new Layer(new Animation(area));
        layer.depth = depth;
        return layer;
    }

    @Test
    public void childrenKeepDepthOrderAndEdgesMoveTheAnchor() {
        Container root = new Container();
        Layer back = box(10, GameEngine.RED, 0);
        Layer front = box(4, GameEngine.WHITE, 5);
        Layer middle = box(6, GameEngine.GREEN, 5);
        root.add(front);
        root.add(back);
        // Inserting at depth 5 puts middle after front, which has the same depth, so equal depths
        // keep insertion order: back, front, middle.
        root.insert(middle, 5);
        front.pos[0] = 7;
        front.pos[1] = 5;
        assertSame(back, root.firstChild());
        assertSame(front, back.next);
        assertSame(middle, front.next);
        middle.depth = -1;
        // Adding a layer already in the container places it again by its new depth, here first.
        root.add(middle);
        assertSame(middle, root.firstChild());

        // setX sets the left edge and setBottom the bottom edge: left 20 puts pos[0] at 25, and
        // bottom 40 puts the top at 30 and pos[1] at 35. Bounds are {x, y, width, height}.
        back.setX(20);
        back.setBottom(40);
        assertArrayEquals(new int[] {20, 30, 10, 10}, back.getBounds());
        assertArrayEquals(new int[] {25, 35}, back.pos);
        // Right edge 12 gives left 2 and pos[0] 7; top 0 gives pos[1] 5.
        back.setRight(12);
        back.setY(0);
        assertArrayEquals(new int[] {7, 5}, back.pos);
        // Root bounds are the union of its children: back spans 2..12 by 0..10, front at (7, 5)
        // spans 5..9 by 3..7, and middle at the origin spans -3..3 by -3..3, so x runs -3..12
        // (width 15) and y runs -3..10 (height 13).
        assertArrayEquals(new int[] {-3, -3, 15, 13}, root.getBounds());
        // A container made with explicit bounds and no children reports them as given.
        assertArrayEquals(new int[] {3, 4, 8, 9}, new Container(3, 4, 8, 9).getBounds());

        Image image = Image.createImage(20, 20);
        // At (7, 5), front (depth 5, white) draws over back (red), and once front is hidden back
        // shows through; alpha is masked off before comparing.
        root.draw(0, 0, image.getGraphics());
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, 7, 5, 1, 1);
        assertEquals(0xffffff, rgb[0] & 0xffffff);
        front.hide();
        root.draw(0, 0, image.getGraphics());
        image.getRGB(rgb, 0, 1, 7, 5, 1, 1);
        assertEquals(0xff0000, rgb[0] & 0xffffff);
    }

    @Test
    public void eventsTimersAndClipsReachTheListenerOnce() {
        events.removeAllElements();
        Container root = new Container();
        Layer timed = new Layer();
        timed.listener = recorder;
        timed.meta[2] = 1;
        timed.scheduleEvent(3, (byte) 5);
        // The second schedule replaces the first, so event 5 never arrives.
        timed.scheduleEvent(2, (byte) 7);
        timed.setTimer((short) 6);
        root.add(timed);
        Layer cancelled = new Layer();
        cancelled.listener = recorder;
        cancelled.scheduleEvent(2, (byte) 9);
        // Scheduling with a delay of 0 cancels the pending event 9.
        cancelled.scheduleEvent(0, (byte) 9);
        root.add(cancelled);
        frames(root, 8);
        // Event 7 comes first, then event 8 from the listener's chain, then the timer ends the
        // layer and removes it from root; dispose afterwards reports nothing more.
        assertEquals("[event 7, event 8, end 1]", events.toString());
        assertNull(timed.parentLayer);
        timed.dispose();
        assertEquals(3, events.size());

        Container frozen = new Container();
        frozen.add(timed);
        timed.setTimer((short) 1);
        // With flag 1024 cleared on the container, its child's timer of 1 does not run out in
        // three frames, so the child stays attached.
        frozen.setEnabled(1024, false);
        frames(frozen, 3);
        assertSame(frozen, timed.parentLayer);

        Layer falling = new Layer();
        falling.listener = recorder;
        falling.meta[2] = 2;
        falling.setClip(Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MAX_VALUE, 10);
        BounceMotion drop = new BounceMotion(falling);
        BouncingSlider drift = new BouncingSlider(falling, 15);
        drift.setValue(10220220, GameEngine.toFixed(-2));
        falling.setMotion(drop);
        falling.setMotion(drift);
        root.add(falling);
        frames(root, 10);
        // Within ten frames the motions end the layer, which is reported through the listener with
        // tag 2.
        assertEquals("end 2", events.lastElement());
        assertEquals(-16, falling.pos[0]);
        // motions round their fixed-point positions to the nearest pixel
        assertEquals(2, GameEngine.fromFixedRound(GameEngine.toFixed(1) + GameEngine.fixedOne * 3 / 4));
        // -1.75 rounds to -2, where truncation toward zero would give -1; 1.75 above rounds to 2.
        assertEquals(-2, GameEngine.fromFixedRound(GameEngine.toFixed(-1) - GameEngine.fixedOne * 3 / 4));
        // A null motion clears both the motion and the control fields.
        falling.setMotion(null);
        assertNull(falling.motion);
        assertNull(falling.control);
    }

    @Test
    public void oneShotAnimationEndsItsLayerAndPlayedOneHoldsItsFrame() {
        Image sheet = Image.createImage(8, 4);
        // Two 4 by 4 frames side by side on an 8 by 4 sheet.
        Animation burst = new Animation(sheet, 0, 0, 4, 4, 2);
        // One loop only: after it the layer ends and leaves root within three frames.
        burst.setMaxLoops(1);
        Animation held = new Animation(sheet, 0, 0, 4, 4, 2);
        // A played animation stays attached and is on frame 0 after the three frames.
        held.play();
        Container root = new Container();
        Layer effect = new Layer(burst);
        Layer button = new Layer(held);
        root.add(effect);
        root.add(button);
        frames(root, 3);
        assertNull(effect.parentLayer);
        assertSame(root, button.parentLayer);
        assertEquals(0, held.getIndex());

        // a cleared copy paints nothing and leaves the frames of the original
        Animation copy = held.copy();
        // Clearing the copy leaves held's frames alone: the copy paints nothing and returns false,
        // while the original still paints.
        copy.clear();
        Image image = Image.createImage(8, 4);
        assertFalse(copy.paint(image.getGraphics(), 0, 0));
        assertTrue(held.paint(image.getGraphics(), 0, 0));
    }
}
