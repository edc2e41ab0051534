import javax.microedition.lcdui.Graphics;

/**
 * A layer that holds child layers, kept in increasing depth (equal depths in the
 * order they were added). Its bounds are the union of its children, or the fixed
 * rectangle it was created with.
 */
public class Container extends Layer {
    public static final int RENDER_REFRESH = 0;
    public static int[] EMPTY_BOUNDS = {0, 0, 0, 0};
    public int renderMode = RENDER_REFRESH; // 804001: not drawn while a menu covers the game
    private Layer first;
    private int[] rect; // fixed bounds relative to the origin, or null
    private int[] background;

    public Container() {
        super((Animation) null);
    }

    public Container(int x, int y, int width, int height) {
        this();
        rect = new int[] {x, y, width, height};
    }

    public final void add(Layer child) {
        if (child.parentLayer != null) {
            child.parentLayer.removeLayer(child);
        }
        child.parentLayer = this;
        if (first == null || first.depth > child.depth) {
            child.next = first;
            first = child;
            return;
        }
        Layer l = first;
        while (l.next != null && l.next.depth <= child.depth) {
            l = l.next;
        }
        child.next = l.next;
        l.next = child;
    }

    public final void insert(Layer child, int depth) {
        child.depth = depth;
        add(child);
    }

    public final void removeLayer(Layer child) {
        if (child.parentLayer != this) {
            return;
        }
        if (first == child) {
            first = child.next;
        } else {
            Layer l = first;
            while (l.next != child) {
                l = l.next;
            }
            l.next = child.next;
        }
        child.parentLayer = null;
    }

    /**
     * Removes all children without notifying their listeners.
     */
    public final void clear() {
        while (first != null) {
            removeLayer(first);
        }
    }

    public final Layer firstChild() {
        return first;
    }

    public void handleKey(int keyCode) {
    }

    public void handleKeyEvent(int keyCode) {
    }

    /**
     * Sets the colour the container is filled with before its children are drawn; null for none.
     */
    public final void setBackground(int[] rgb) {
        background = rgb;
    }

    public final int[] getBackground() {
        return background;
    }

    public int[] getBounds() {
        if (rect != null) {
            return new int[] {pos[0] + rect[0], pos[1] + rect[1], rect[2], rect[3]};
        }
        int[] b = animation == null ? null : super.getBounds();
        for (Layer c = first; c != null; c = c.next) {
            int[] cb = c.getBounds();
            b = b == null ? new int[] {pos[0] + cb[0], pos[1] + cb[1], cb[2], cb[3]}
                    : GameEngine.unionRect(b, new int[] {pos[0] + cb[0], pos[1] + cb[1], cb[2], cb[3]});
        }
        return b == null ? new int[] {pos[0], pos[1], 0, 0} : b;
    }

    // The children at the start of a frame: they may be added or removed while it runs.
    private Layer[] children() {
        int n = 0;
        for (Layer c = first; c != null; c = c.next) {
            n++;
        }
        Layer[] list = new Layer[n];
        n = 0;
        for (Layer c = first; c != null; c = c.next) {
            list[n++] = c;
        }
        return list;
    }

    public void preUpdate(byte frameId) {
        if (hasFlag(1024)) {
            super.preUpdate(frameId);
            Layer[] list = children();
            for (int i = 0; i < list.length; i++) {
                if (list[i].parentLayer == this && list[i].hasFlag(1024)) {
                    list[i].preUpdate(frameId);
                }
            }
        }
    }

    public void postUpdate(byte frameId) {
        if (hasFlag(1024)) {
            super.postUpdate(frameId);
            Layer[] list = children();
            for (int i = 0; i < list.length; i++) {
                if (list[i].parentLayer == this && list[i].hasFlag(1024)) {
                    list[i].postUpdate(frameId);
                }
            }
        }
    }

    public boolean paintContent(int x, int y, Graphics graphics) {
        if (renderMode == 804001) {
            return true;
        }
        if (background != null) {
            graphics.setColor(background[0], background[1], background[2]);
            if (rect != null) {
                graphics.fillRect(x + rect[0], y + rect[1], rect[2], rect[3]);
            } else {
                graphics.fillRect(graphics.getClipX(), graphics.getClipY(), graphics.getClipWidth(), graphics.getClipHeight());
            }
        }
        super.paintContent(x, y, graphics);
        for (Layer c = first; c != null; c = c.next) {
            c.draw(x, y, graphics);
        }
        return true;
    }
}
