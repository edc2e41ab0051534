/*
 * A Canvas-based game loop: start() runs onInit and then a thread that executes run(), which on
 * each pass drains the key events queued by keyPressed and keyReleased into keyStates, turns
 * pending show and hide notices into onSuspend and onResume calls, and updates the root container
 * and the subclass. Every frameSkip passes it repaints, either directly or as a stepwise clip
 * sweep, and paint draws the root container clipped to clipRect or to a one-shot clipOverride.
 * After startTimer the loop waits on the engine's monitor after each painted pass, and stop()
 * notifies it and ends the loop. The static helpers cover 12-bit fixed-point math, random ints,
 * image loading from plain resources or from an indexed archive, and string, rect and vector
 * utilities.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Subclasses supply the lifecycle hooks and the Controller; the constructor publishes itself as
 * instance and sizes the shared static view fields.
 */
public abstract class GameEngine extends Canvas implements Runnable {

    private static int version = 18;
    /**
     * False only while requestRepaint is waiting on its repaint, so in screen states 65538 and
     * 786433 paint draws only repaints that the engine itself asked for.
     */
    private boolean repainting = true;
    /**
     * Set by hideNotify and showNotify on the UI thread and consumed by run, so onSuspend and
     * onResume always run on the game thread.
     */
    private boolean hidePending;
    private boolean showPending;
    public static boolean hidden = false;
    public static boolean busy;
    /**
     * Set when the loop starts; on a show with no suspension pending, a gap of more than 15
     * seconds since this time triggers onSuspend.
     */
    public static long lastTickTime;
    // acceleration, in pixels per frame per frame, of the word list falling in and thrown out
    public static int speed = 1;
    public static int step = 1;
    /**
     * Static guard that makes paint skip its work if it is entered again while a draw is still
     * running.
     */
    private static boolean paintInProgress = false;

    /**
     * 0 means a plain repaint; 2, 5, 6 or any other value selects a clip sweep, and run resets it
     * to 0 after a single sweep.
     */
    public int transitionType;
    /**
     * Pixels added per sweep step; it must be positive, or the sweep loops in run never reach
     * their end.
     */
    public int transitionStep = 1;

    //screen overrides
    private static int screenState;
    /**
     * paint checks screenState and this value against fixed codes, set in the constructor, to
     * decide whether to skip a paint and whether to reset the clip.
     */
    private static int prevScreenState;

    public String text = "";
    /**
     * One-shot clip {x, y, w, h} for the next paint; paint clears it after drawing.
     */
    public int[] clipOverride;
    public static Controller manager;
    public static boolean ready = false;
    /**
     * Last x and y of each pointer event; Integer.MIN_VALUE in both slots means no such event has
     * arrived yet.
     */
    private int[] pointerDown = {Integer.MIN_VALUE, Integer.MIN_VALUE};
    private int[] pointerUp = {Integer.MIN_VALUE, Integer.MIN_VALUE};
    private int[] pointerDrag = {Integer.MIN_VALUE, Integer.MIN_VALUE};
    public boolean clipped = false;
    /**
     * Clip used for normal paints, as {x, y, width, height}.
     */
    public static int[] clipRect;
    /**
     * -1 means the size is unset, so the constructor measures the canvas; stop() resets it to -1.
     */
    public static int defaultWidth = -1;
    public static int defaultHeight = -1;
    /**
     * Device key codes that getGameAction checks first; while they keep the default 0, key code 0
     * maps to action 15.
     */
    public static int softKeyLeft = 0;
    public static int softKeyRight = 0;
    public static int softKeyMiddle = 0;
    /**
     * Passes between paints: frameCounter counts down once per pass and a paint happens when it
     * reaches 0, so a value of 1 paints every pass.
     */
    private int frameSkip = 1;
    static int frameCounter = 1;
    private static MIDlet midlet;
    /**
     * Colours are RGB triples in 0..255, which is the form maskColor takes.
     */
    public static final int[] BLACK = new int[]{0, 0, 0};
    public static final int[] WHITE = new int[]{255, 255, 255};
    public static final int[] RED = new int[]{255, 0, 0};
    public static final int[] GREEN = new int[]{0, 255, 0};
    private static final int[] BLUE = new int[]{0, 0, 255};
    private static final int[] CYAN = new int[]{0, 255, 255};
    private static final int[] MAGENTA = new int[]{255, 0, 255};
    private static final int[] YELLOW = new int[]{255, 255, 0};
    private static final int[] GRAY = new int[]{128, 128, 128};

    private Thread thread;
    /**
     * Counts only the passes that ran an update, so everyNthFrame pauses while the engine is
     * suspended or hidden.
     */
    private int tick = 0;
    /**
     * Nonzero makes run wait on the monitor after each painted pass; startTimer sets it and stop
     * clears it.
     */
    private int pendingWait = 0;
    public static GameEngine instance;
    private boolean running = false;
    public boolean suspended = false;
    public static String resourcePrefix = "/";
    private Container root;
    public static int viewWidth = 0;
    public static int viewHeight = 0;
    private static Graphics currentGraphics;
    private static Random random = null;
    private Timer timer;
    public static boolean transitioning;
    /**
     * Horizontal offset passed to root.draw during sweep paints; it is 0 at all other times.
     */
    private int transitionOffset = 0;
    /**
     * Passed to preUpdate and postUpdate each pass; as a byte it wraps from 127 to -128.
     */
    byte frameId = 1;

    public static MIDlet getMidlet() {
        return midlet;
    }

    public static void setMidlet(MIDlet m) {
        midlet = m;
    }

    public GameEngine(MIDlet midlet, int vWidth, int vHeight) {
        System.out.println("MEAT Version " + version);
        // instance and manager are assigned before attach, so the Controller can already reach the
        // engine through them.
        instance = this;
        manager = createManager();

        screenState = 458756;
        prevScreenState = 458752;

        manager.attach(this);
        // A size set before construction is kept; only the -1 marker left after stop() makes the
        // engine measure the canvas again.
        if (GameEngine.defaultWidth == -1) {
            defaultWidth = getWidth();
        }
        if (GameEngine.defaultHeight == -1) {
            defaultHeight = getHeight();
        }
        viewWidth = defaultWidth;
        viewHeight = defaultHeight;
        // The parameter shadows the static field, and a null argument leaves any MIDlet stored
        // earlier in place.
        if (midlet != null) {
            GameEngine.midlet = midlet;
        }
        clipRect = new int[]{0, 0, viewWidth, viewHeight};
        root = new Container();
        frameCounter = 1;

    }

    //Root bounding rect
    public final void setViewport(int[] rect) {
        root.setBackground(rect);
    }

    public final void start() {
        // running must be true before the thread starts, or run would leave its loop at once;
        // onInit runs on the caller's thread, before the loop.
        running = true;
        onInit();
        thread = new Thread(this);
        thread.start();
    }

    public final Container getRoot() {
        return root;
    }

    public final void addLayer(Layer layer) {
        root.add(layer);
    }

    public final void removeLayer(Layer layer) {
        root.removeLayer(layer);
    }

    public final void run() {
        lastTickTime = System.currentTimeMillis();
        showPending = false;
        hidePending = false;
        while (running) {
            synchronized (this) {
                // Under the lock the pending events are copied for processing, and keyQueue is
                // overwritten from incomingKeys, which this class never writes, so the queue
                // starts empty for the next pass.
                System.arraycopy(keyQueue, 0, processingKeys, 0, 10);
                System.arraycopy(incomingKeys, 0, keyQueue, 0, 10);
                keyQueueSize = 0;
            }
            // A zero entry ends the batch. Negative values are presses and positive ones releases;
            // a press of key 53 queued as -53 calls onKeyDown(53) and sets keyStates[53], and
            // because getGameAction(53) is FIRE (8) it also sets keyStates[8].
            for (int n = 0; n < 10 && processingKeys[n] != 0; ++n) {
                if (processingKeys[n] < 0) {
                    int key = 0 - processingKeys[n];
                    // Codes outside 0..99 have no slot in keyStates and are dropped.
                    if (key < keyStates.length && key >= 0) {
                        onKeyDown(key);
                        keyStates[key] = true;
                        int gameaction = getGameAction(key);
                        if (gameaction > 0) {
                            keyStates[gameaction] = true;
                        }
                    }
                    continue;
                }
                int key = processingKeys[n];
                if (key < keyStates.length && key >= 0) {
                    onKeyUp(key);
                    keyStates[key] = false;
                    int gameaction = getGameAction(key);
                    if (gameaction > 0) {
                        keyStates[gameaction] = false;
                    }
                }
            }
            frameCounter--;
            // Keys are cleared so that none stays down across the hide, and the suspended check
            // keeps onSuspend from running twice.
            if (hidePending) {
                clearKeyStates();
                if (!suspended) {
                    onSuspend();
                }
                suspended = true;
                hidePending = false;
            }
            if (showPending) {
                clearKeyStates();
                long now = System.currentTimeMillis();
                // A show without a suspension calls onSuspend only after more than 15 seconds
                // without a reset; it does not set suspended, so onResume is not called here.
                if (!suspended && now - lastTickTime > 15 * 1000) {
                    lastTickTime = now;
                    onSuspend();
                } else if (suspended) {
                    suspended = false;
                    onResume();
                }
                showPending = false;
            }
            // The order is preUpdate, then the subclass update, then postUpdate, all for the same
            // frameId.
            if (!suspended && isShown()) {
                tick++;
                root.preUpdate(frameId);
                onUpdate();
                root.postUpdate(frameId);
            }

            if (frameCounter == 0) {
                if (transitionType == 0) {
                    requestRepaint();
                } else {
                    transitioning = true;
                    switch (transitionType) {
                        // The clip widens from the left edge, and each step is drawn
                        // synchronously; with a width of 240 and a step of 20, twelve repaints
                        // draw widths 20 to 240. The last requestRepaint runs after clipOverride
                        // has been cleared, so it is a full, normal paint.
                        case 2: {
                            int[] fadeRect = new int[]{0, 0, 0, GameEngine.viewHeight};
                            while (fadeRect[2] < GameEngine.viewWidth) {
                                fadeRect[2] += transitionStep;
                                if (fadeRect[2] > GameEngine.viewWidth) {
                                    fadeRect[2] = GameEngine.viewWidth;
                                }
                                clipOverride = fadeRect;
                                requestRepaint();
                            }
                            requestRepaint();
                            break;
                        }
                        // The clip grows leftward from the right edge while transitionOffset falls
                        // from viewWidth, so the content slides in from the right; this case makes
                        // no final full repaint.
                        case 5: {
                            int[] leftRect = new int[]{GameEngine.viewWidth, 0, 0, GameEngine.viewHeight};
                            transitionOffset = GameEngine.viewWidth;
                            while (leftRect[0] > 0) {
                                leftRect[0] -= transitionStep;
                                leftRect[2] += transitionStep;
                                transitionOffset -= transitionStep;
                                if (leftRect[0] < 0) {
                                    leftRect[0] = 0;
                                }
                                clipOverride = leftRect;
                                requestRepaint();
                            }
                            break;
                        }
                        // The clip grows from the left while transitionOffset rises from
                        // -viewWidth toward 0, so the content slides in from the left.
                        case 6: {
                            int[] slideRect = new int[]{0, 0, 0, GameEngine.viewHeight};
                            transitionOffset = 0 - GameEngine.viewWidth;
                            while (slideRect[2] < GameEngine.viewWidth) {
                                slideRect[2] += transitionStep;
                                transitionOffset += transitionStep;
                                if (slideRect[2] > GameEngine.viewWidth) {
                                    slideRect[2] = GameEngine.viewWidth;
                                }
                                clipOverride = slideRect;
                                requestRepaint();
                            }
                            break;
                        }
                        // Like case 5, but with the offset left at 0, so the content is uncovered
                        // in place from the right and then fully repainted.
                        default: {
                            int[] defaultRect = new int[]{GameEngine.viewWidth, 0, 0, GameEngine.viewHeight};
                            while (defaultRect[0] > 0) {
                                defaultRect[0] -= transitionStep;
                                defaultRect[2] += transitionStep;
                                if (defaultRect[0] < 0) {
                                    defaultRect[0] = 0;
                                }
                                clipOverride = defaultRect;
                                requestRepaint();
                            }
                            requestRepaint();
                            break;
                        }
                    }
                    transitioning = false;
                    transitionType = 0;
                    transitionOffset = 0;
                }
                // The thread blocks until some thread calls notify on the engine; stop() does this
                // with notifyAll.
                if (pendingWait != 0) {
                    synchronized (this) {
                        try {
                            wait();
                        } catch (InterruptedException e) {
                        }
                    }
                }
                frameCounter = frameSkip;
            }
            ++frameId;
        }
        onExit();
    }

    /**
     * It is synchronized because notifyAll needs the monitor. With running and pendingWait
     * cleared, the woken loop finishes its pass and calls onExit.
     */
    public final synchronized boolean stop() {
        System.out.println("stop");
        if (timer != null) {
            timer.cancel();
        }
        GameEngine.defaultWidth = -1;
        defaultHeight = -1;
        GameEngine.viewWidth = -1;
        viewHeight = -1;
        pendingWait = 0;
        running = false;
        this.notifyAll();
        return true;
    }

    public void paint(Graphics g) {
        switch (screenState) {
            // In these states a paint not started by requestRepaint is dropped, and a requested
            // one sets repainting back to true so that a second system paint is dropped too.
            case 65538:
            case 786433: {
                if (repainting) {
                    return;
                }
                repainting = true;
                break;
            }
        }
        if (running && !paintInProgress) {
            paintInProgress = true;
            currentGraphics = g;
            // The clip is normally set once and then kept; the screen-state codes force it to be
            // reset on every paint.
            if ((!clipped || screenState == 786433 || prevScreenState == 1245184) && clipOverride == null) {
                g.setClip(clipRect[0], clipRect[1], clipRect[2], clipRect[3]);
                clipped = true;
            }
            if (clipOverride != null) {
                // clipRect holds the override only for the length of this draw and is then
                // restored; clipped is set to false so the next normal paint sets the clip again.
                int[] oldClip = clipRect;
                clipRect = clipOverride;
                currentGraphics.setClip(clipRect[0], clipRect[1], clipRect[2], clipRect[3]);
                root.draw(transitionOffset, 0, currentGraphics);
                clipRect = oldClip;
                clipped = false;
                clipOverride = null;
            } else {
                root.draw(0, 0, currentGraphics);
            }
            paintInProgress = false;
        } else {
            System.out.println("Not running or paint in progress " + running + " " + paintInProgress);
        }
    }
    
    public final boolean everyNthFrame(int numFrames) {
        // tick counts updated passes; with tick 30 and numFrames 10 this returns true, and
        // numFrames 0 throws ArithmeticException.
        if (tick % numFrames == 0) {
            return true;
        }
        return false;
    }

    public final void startTimer() {
        // Cancelling the old Timer leaves a single schedule running; FrameTask runs every 41 ms,
        // and pendingWait makes run wait after each painted pass.
        pendingWait = 24;
        if (timer != null) {
            timer.cancel();
        }
        FrameTask task = new FrameTask(this);
        timer = new Timer();
        timer.scheduleAtFixedRate(task, 41, 41);
    }

    public static int randomInt(int max) {
        if (random == null) {
            random = new Random(System.currentTimeMillis());
        }
        if (max == 0) {
            return 0;
        }
        // For nonzero max the result lies in 0..|max|-1; nextInt -17 with max 5 gives -2, which
        // becomes 2.
        int res = random.nextInt() % max;
        if (res < 0) {
            res = -res;
        }
        return res;
    }

    public final void requestRepaint() {
        if (clipRect == null) {
            clipRect = new int[]{0, 0, viewWidth, viewHeight};
        }
        // serviceRepaints blocks until paint has run, so each sweep step is drawn before the next
        // clip is set; an override repaints the whole canvas.
        repainting = false;
        if (clipOverride != null) {
            repaint();
        } else {
            repaint(clipRect[0], clipRect[1], clipRect[2], clipRect[3]);
        }
        serviceRepaints();
        repainting = true;
    }

    public static Image loadImage(String filename) {
        Image i = null;
        try {
            System.out.println("Loading Image:" + resourcePrefix + filename);
            i = Image.createImage(resourcePrefix + filename);
        } catch (Exception e) {
            System.out.println("Could not load image " + resourcePrefix + filename);
            e.printStackTrace();
        }
        // When loading by name fails, the same name is looked up in the /img.dat archive, and a
        // failed lookup propagates as the exception from findResource.
        if (i == null) {
            byte[] data = GameEngine.findResource(BoxArea.loadResource("/img.dat"), filename);
            i = Image.createImage(data, 0, data.length);
        }
        return i;
    }

    private static byte[] findResource(InputStream resin, String name) {
        try {
            byte[] buf;
            // DataInputStream adds no buffering, so reads through in and through resin share one
            // stream position.
            DataInputStream in = new DataInputStream(resin);
            while (true) {
                // Each index entry is a short name length, the name bytes, then an int offset and
                // an int length; skipping 8 bytes passes the two ints of an entry that does not
                // match.
                buf = new byte[in.readShort()];
                GameEngine.readFully(resin, buf, buf.length);
                String fname = new String(buf);
                if (name.equals(fname)) break;
                resin.skip(8L);
            }
            // The offset is skipped from the position just past the matching entry, so it counts
            // from there; a name that is never found ends in an EOFException from readShort,
            // rethrown unchanged.
            int offset = in.readInt();
            buf = new byte[in.readInt()];
            resin.skip(offset);
            GameEngine.readFully(resin, buf, buf.length);
            resin.close();
            return buf;
        } catch (Throwable e) {
            try {
                resin.close();
            } catch (Exception ignored) {
            }
            throw GameEngine.<RuntimeException>rethrowUnchecked(e);
        }
    }

    // Rethrows any throwable, checked or not, without wrapping it
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        // The cast to T is erased at run time, so the throwable is neither checked nor wrapped;
        // the return type only lets callers write throw.
        throw (T) thrown;
    }

    /**
     * Returns the number of bytes read, which is fewer than len at end of stream or on an
     * exception; the rest of the buffer keeps its zeros.
     */
    private static int readFully(InputStream in, byte[] b, int len) {
        int read = 0;
        try {
            while (read < len) {
                int r = in.read(b, read, len - read);
                if (r < 0) {
                    return read;
                }
                read += r;
            }
            return read;
        } catch (Exception exn) {
            return read;
        }
    }

    public static Image createBlankImage(int w, int h) {
        return Image.createImage(w, h);
    }

    @Override
    public void showNotify() {
        // Only raises flags; run does the resume and suspend work on its next pass.
        showPending = true;
        hidden = false;
    }

    @Override
    public void hideNotify() {
        hidden = true;
        // Once the engine is suspended, further hides queue nothing.
        if (!suspended) {
            hidePending = true;
        }
    }
    /**
     * Indexed both by raw key codes and by game action codes; every slot is false after
     * clearKeyStates.
     */
    private boolean[] keyStates = new boolean[100];
    private int keyQueueSize = 0;
    /**
     * Ten slots, but presses and releases stop at nine, so the last slot stays 0 and ends run's
     * scan.
     */
    private int[] keyQueue = new int[10];
    private int[] incomingKeys = new int[10];
    private int[] processingKeys = new int[10];

    public final void clearKeyStates() {
        int n = keyStates.length - 1;
        while (n >= 0) {
            this.keyStates[n] = false;
            --n;
        }
    }

    // Soft keys map to the engine's own action codes 15, 17 and 16
    public int getGameAction(int keyCode) {
        // A soft key match wins over the keypad mapping below.
        if (keyCode == softKeyLeft) {
            return 15;
        }
        if (keyCode == softKeyRight) {
            return 17;
        }
        if (keyCode == softKeyMiddle) {
            return 16;
        }
        switch (keyCode) {
            case Canvas.UP:
            case Canvas.LEFT:
            case Canvas.RIGHT:
            case Canvas.DOWN:
            case Canvas.FIRE:
            case 15:
            case 17:
                return keyCode;
            case Canvas.KEY_POUND:
                return Canvas.KEY_POUND;
            case Canvas.KEY_STAR:
                return Canvas.KEY_STAR;
            // Keypad digits 2, 4, 5, 6 and 8 stand in for the directions and FIRE.
            case Canvas.KEY_NUM2:
                return Canvas.UP;
            case Canvas.KEY_NUM4:
                return Canvas.LEFT;
            case Canvas.KEY_NUM5:
                return Canvas.FIRE;
            case Canvas.KEY_NUM6:
                return Canvas.RIGHT;
            case Canvas.KEY_NUM8:
                return Canvas.DOWN;
            default: {
                int ga;
                try {
                    // Falls back to the platform's mapping, returns the code itself when the
                    // platform has no action for it, and returns 0 if the platform throws.
                    ga = super.getGameAction(keyCode);
                } catch (Exception e) {
                    return 0;
                }
                return ga != 0 ? ga : keyCode;
            }
        }
    }

    /**
     * Presses are ignored when nine events are queued, or when the key is already down, which
     * drops auto-repeat. A code with action 15 or 17, or a code below KEY_POUND with a positive
     * action, is queued as that action; a soft key code of -6 set as softKeyLeft is queued as -15,
     * while other negative codes without an action are dropped.
     */
    @Override
    public synchronized void keyPressed(int keyCode) {
        if (this.keyQueueSize >= 9 || this.isKeyDown(keyCode)) {
            return;
        }
        try {
            int action = getGameAction(keyCode);
            if (action == 15 || action == 17
                    || keyCode < Canvas.KEY_POUND && action > 0) {
                this.keyQueue[this.keyQueueSize] = 0 - action;
                ++this.keyQueueSize;
                return;
            }
        } catch (IllegalArgumentException iae) {
        }
        if (keyCode < 0) {
            return;
        }
        this.keyQueue[this.keyQueueSize] = 0 - keyCode;
        ++this.keyQueueSize;
    }

    /**
     * Mirrors keyPressed with positive values, but has no already-down check, so a release is
     * always queued while there is room.
     */
    @Override
    public synchronized void keyReleased(int keyCode) {
        if (this.keyQueueSize >= 9) {
            return;
        }
        try {
            int action = getGameAction(keyCode);
            if (action == 15 || action == 17
                    || keyCode < Canvas.KEY_POUND && action > 0) {
                this.keyQueue[this.keyQueueSize] = action;
                ++this.keyQueueSize;
                return;
            }
        } catch (IllegalArgumentException iae) {
        }
        if (keyCode < 0) {
            return;
        }
        this.keyQueue[this.keyQueueSize] = keyCode;
        ++this.keyQueueSize;
    }

    /**
     * Called on the game thread with the queued value, which is either a raw code or a mapped
     * action.
     */
    public void onKeyDown(int keyCode) {
    }

    public void onKeyUp(int keyCode) {
    }

    /**
     * Out-of-range codes read as not pressed.
     */
    public final boolean isKeyDown(int keyCode) {
        if (keyCode < this.keyStates.length && keyCode >= 0) {
            return this.keyStates[keyCode];
        } else {
            return false;
        }
    }

    public void pointerPressed(int x, int y) {
        pointerDown[0] = x;
        pointerDown[1] = y;
    }

    public void pointerReleased(int x, int y) {
        pointerUp[0] = x;
        pointerUp[1] = y;
    }

    public void pointerDragged(int x, int y) {
        pointerDrag[0] = x;
        pointerDrag[1] = y;
    }

    /**
     * Bounding box of two {x, y, w, h} rects; {0,0,10,10} and {5,5,10,10} give {0,0,15,15}.
     */
    public static final int[] unionRect(int[] r1, int[] r2) {
        int minx = Math.min(r1[0], r2[0]);
        int maxx = Math.max(r1[0] + r1[2], r2[0] + r2[2]);
        int miny = Math.min(r1[1], r2[1]);
        int maxy = Math.max(r1[1] + r1[3], r2[1] + r2[3]);
        return new int[]{minx, miny, maxx - minx, maxy - miny};
    }

    public static final int[] makeRect(int x, int y, int w, int h) {
        return new int[]{x, y, w, h};
    }

    //Fixed Point Library
    private static int fixedShift = 12;
    /**
     * Static initializers run in textual order, so fixedShift must stay above this line, and this
     * line above the constants that call fixedMul and fixedDiv. With 12 fraction bits this is
     * 2047, added before each shift so that results round to nearest, with exact halves rounding
     * down.
     */
    private static int fixedRound = GameEngine.fixedPow(2, fixedShift) / 2 - 1;
    public static final int fixedOne = 1 << fixedShift;
    public static final int fixedHalfOne = fixedOne / 2;
    public static final int fixedMax = Integer.MAX_VALUE - fixedRound;
    public static final int fixedMin = Integer.MIN_VALUE + fixedRound;
    /**
     * fixedTwoPi is 12867 multiplied by fixed 2.0 (8192), and fixedHalfPi is 12867 divided by it.
     */
    private static final int fixedTwoPi = GameEngine.fixedMul(12867, 2 << fixedShift);
    private static final int fixedHalfPi = GameEngine.fixedDiv(12867, 2 << fixedShift);

    public static final int toFixed(int x) {
        // Only values from -524288 to 524287 fit without overflow.
        return x << fixedShift;
    }

    public static final int fromFixed(int x) {
        // The sign is handled separately so that the result truncates toward zero: -6144 (-1.5)
        // gives -1, where a plain shift would give -2.
        int m = 1;
        if (x < 0) {
            m = -1;
            x *= -1;
        }
        int res = x >> fixedShift;
        return m * res;
    }

    public static final int fromFixedRound(int x) {
        int m = 1;
        if (x < 0) {
            m = -1;
            x *= -1;
        }
        int res = x & (fixedOne - 1);
        // Only fractions above one half round up: 6144 (1.5) gives 1, while 6145 gives 2.
        res = res > fixedHalfOne ? (x >> fixedShift) + 1 : x >> fixedShift;
        return m * res;
    }

    public static final int fixedMul(int x, int y) {
        // The long product keeps the intermediate from overflowing; fixedMul(6144, 6144) is
        // 37748736, plus 2047, shifted by 12, which is 9216 (2.25).
        long res = (long) x * y;
        res += fixedRound;
        return (int) (res >> fixedShift);
    }

    public static final int fixedDiv(int x, int y) {
        // Shifting by 24 keeps 12 extra bits through the division; fixedDiv(4096, 8192) is 2^36 /
        // 8192 = 8388608, which rounds and shifts to 2048 (0.5). A y of 0 throws
        // ArithmeticException.
        long res = (long) x << (fixedShift << 1);
        res /= y;
        res += fixedRound;
        return (int) (res >> fixedShift);
    }

    public static final int fixedPow(int x, int y) {
        // A plain integer power, not a fixed-point one: fixedPow(2, 12) is 4096, y of 0 gives 1,
        // and a negative y returns x.
        int res = x;
        if (y == 0) {
            return 1;
        }
        while (--y > 0) {
            res *= x;
        }
        return res;
    }

    /**
     * All hooks but onInit and createManager are called on the game thread.
     */
    public abstract void onSuspend();

    public abstract void onResume();

    public abstract void onInit();

    public abstract void onUpdate();

    public abstract void onExit();

    /**
     * Called from the GameEngine constructor, so it runs before the subclass's field initializers
     * and constructor body.
     */
    public abstract Controller createManager();

    public static final String formatPadded(int value, int len) {
        // Values too long are clamped to all nines. (42, 5) gives 00042 and (123456, 3) gives 999.
        // A negative value gets len digits after the sign: (-7, 3) gives -007, and (-12345, 3)
        // gives -999.
        String res = String.valueOf(value);
        if (value < 0) {
            ++len;
        }
        if (res.length() > len) {
            int digits = len;
            if (value < 0) {
                --digits;
            }
            // Reached only when len is negative for a non-negative value.
            if (digits < 0) {
                throw new IllegalArgumentException("negative powers not supported");
            }
            long m = 1L;
            while (digits > 0) {
                m *= 10L;
                --digits;
            }
            res = String.valueOf(m - 1L);
        }
        if (value >= 0) {
            while (res.length() < len) {
                res = "0" + res;
            }
        } else {
            String t = res.substring(res.indexOf('-') + 1);
            while (t.length() < len - 1) {
                t = "0" + t;
            }
            res = "-" + t;
        }
        return res;
    }

    public static Vector split(String content, char delimiter) {
        Vector<String> elements = new Vector<String>();
        if (content == null || content.length() == 0) {
            return elements;
        }
        int pos = 0;
        int len = content.length();
        int idx;
        do {
            if ((idx = content.indexOf(delimiter, pos)) == -1) {
                idx = len;
            }
            // The check uses the absolute index, so only an empty first piece, from a leading
            // delimiter, is skipped. a,,b gives a, an empty string and b; a, gives a and an empty
            // string.
            if (idx > 0) {
                elements.addElement(content.substring(pos, idx));
            }
            pos = idx + 1;
        } while (idx < len);
        return elements;
    }

    public static Image maskColor(Image img, int[] mask) {
        // The triple is packed as 0xRRGGBB; with WHITE, opaque white pixels become 0x00FFFFFF,
        // which is fully transparent because createRGBImage is asked to process alpha, while other
        // pixels keep their alpha.
        int maskColor = (mask[0] << 16) + (mask[1] << 8) + mask[2];
        int width = img.getWidth();
        int height = img.getHeight();
        int[] rgb = new int[width * height];
        img.getRGB(rgb, 0, width, 0, 0, width, height);
        for (int i = 0; i < rgb.length; ++i) {
            int color = rgb[i] & 16777215;
            if (color != maskColor) continue;
            rgb[i] = color;
        }
        return Image.createRGBImage(rgb, width, height, true);
    }

    public static final int[] normalizeVector(int[] p1, int[] p2) {
        // Inputs are fixed-point points; the result is the fixed-point unit direction from p1 to
        // p2, or {0, 0} when the points coincide.
        int[] delta = GameEngine.subtractComponents(p2, p1);
        int len = GameEngine.vectorLength(delta);
        if (len == 0) {
            return new int[]{0, 0};
        }
        return new int[]{GameEngine.fixedDiv(delta[0], len), GameEngine.fixedDiv(delta[1], len)};
    }

    public static final int vectorLength(int[] delta) {
        int lensqr = GameEngine.fixedMul(delta[0], delta[0]) + GameEngine.fixedMul(delta[1], delta[1]);
        int len = 0;
        if (lensqr == 0 << fixedShift) {
            len = 0 << fixedShift;
        } else {
            // Here + binds tighter than >>, so the start guess is (lensqr + 2047) / 2, followed by
            // eight Newton steps. For {12288, 16384} (3, 4) lensqr is 102400 (25.0) and len
            // converges near 20480 (5.0).
            len = lensqr + fixedRound >> 1;
            for (int i = 0; i < 8; ++i) {
                len = len + GameEngine.fixedDiv(lensqr, len) >> 1;
            }
        }
        if (len < 0) {
            return -len;
        }
        return len;
    }

    public static final int[] multiplyComponents(int[] v1, int[] v2) {
        // The result length comes from v1, so v2 must be at least as long; each product is a
        // fixed-point product.
        int[] p = new int[v1.length];
        for (int i = 0; i < v1.length; ++i) {
            p[i] = GameEngine.fixedMul(v1[i], v2[i]);
        }
        return p;
    }

    public static final int[] subtractComponents(int[] v1, int[] v2) {
        // Componentwise v1 minus v2; v2 must be at least as long as v1.
        int[] p = new int[v1.length];
        for (int i = 0; i < v1.length; ++i) {
            p[i] = v1[i] - v2[i];
        }
        return p;
    }
}
