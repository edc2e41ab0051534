import javax.microedition.lcdui.Canvas;

/**
 * The options menu: one row per item, on the first frame of options.png, or on the
 * second for the selected row, listed top down on a panel. FIRE reports the id of
 * the selected item to the listener's handleUpdate.
 */
public final class OptionsMenu extends Container {
    private final Animation normalFrame;
    private final Animation selectedFrame;
    private final BitmapFont font;
    private final Bar layout;
    private Layer[] rows = new Layer[0];
    private int[] ids = new int[0];
    private int selected;
    private int topPad, spacing, margin, width;
    private int[] panelColor, outlineColor;

    public OptionsMenu(MovieGameScreen callback, Animation frames, BitmapFont font) {
        listener = callback;
        // The two frames are wrapped once and shared by every row's background.
        normalFrame = new Animation(frames.getFrame(0));
        selectedFrame = new Animation(frames.getFrame(1));
        this.font = font;
        layout = callback.getTextPool();
    }

    public static boolean isDisabled() {
        return false;
    }

    /** The menu always lists every row. */
    public final void setRowCount(int rows) {
    }

    /** The menu always has one column. */
    public final void setColumns(int columns) {
    }

    /** Space between the top of the panel and the first row. */
    public final void setTopPad(int pad) {
        topPad = pad;
    }

    /** Smallest width of the panel. */
    public final void setWidth(int width) {
        this.width = width;
    }

    /** Space between two rows. */
    public final void setSpacing(int spacing) {
        this.spacing = spacing;
    }

    /** Space between the rows and the edges of the panel. */
    public final void setMargin(int margin) {
        this.margin = margin;
    }

    /** Colour of the panel; null for none. */
    public final void setPanelColor(int[] rgb) {
        panelColor = rgb;
    }

    /** Colour of the panel's outline; null for none. */
    public final void setOutlineColor(int[] rgb) {
        outlineColor = rgb;
    }

    public final void addItem(String text, Animation icon, int id) {
        Container row = new Container();
        Layer back = new Layer(normalFrame);
        row.add(back);
        Layer iconLayer = new Layer(icon);
        // The icon starts margin pixels right of the background's left edge.
        iconLayer.setX(back.getBounds()[0] + margin);
        row.add(iconLayer);
        Layer label = new Layer(new Animation(new TextLabel(font, layout, text, null)));
        // The label's vertical centre sits on the row's origin.
        label.setY(0 - label.getBounds()[3] / 2);
        row.add(label);
        // setSelectedText reaches the label's TextLabel through this tag.
        row.tag = label.animation.getFrame(0);
        add(row);

        // rows and ids grow together, so index i of one matches index i of the other.
        Layer[] r = new Layer[rows.length + 1];
        int[] n = new int[ids.length + 1];
        System.arraycopy(rows, 0, r, 0, rows.length);
        System.arraycopy(ids, 0, n, 0, ids.length);
        r[rows.length] = row;
        n[ids.length] = id;
        rows = r;
        ids = n;
    }

    /** Adds an item whose text tells its setting, such as the volume. */
    public final void addToggle(String text, Animation icon, int id, boolean enabled, boolean checked) {
        addItem(text, icon, id);
    }

    /**
     * Needs at least one row. The old row gets its normal frame back before the new one is marked.
     */
    public final void setSelectedIndex(int index) {
        ((Container) rows[selected]).firstChild().setAnimation(normalFrame);
        selected = index;
        ((Container) rows[selected]).firstChild().setAnimation(selectedFrame);
    }

    /** Returns the id of the selected item. */
    public final int getSelected() {
        return ids[selected];
    }

    /** Replaces the text of the selected item. */
    public final void setSelectedText(String text) {
        ((TextLabel) rows[selected].tag).setText(text);
    }

    /**
     * Lays the rows out under the top edge, puts the panel behind them and keeps the
     * menu above the soft key labels.
     */
    public final void arrange() {
        // Each row's top sits spacing pixels below the previous row's bottom.
        int y = topPad;
        for (int i = 0; i < rows.length; i++) {
            rows[i].setY(y);
            y = rows[i].getBottom() + spacing;
        }
        // Re-applies the selected frame to the row the index points at.
        setSelectedIndex(selected);
        int[] b = getBounds();
        // The panel is the wider of the set width and the rows plus a margin on each side.
        int w = Math.max(width, b[2] + (margin << 1));
        // The panel is centred on x 0 and reaches topPad plus margin above the rows and margin
        // below them.
        int[] panel = {0 - w / 2, b[1] - pos[1] - topPad - margin, w, b[3] + topPad + (margin << 1)};
        if (panelColor != null) {
            BoxArea box = new BoxArea(panel[0], panel[1], panel[2], panel[3]);
            box.setColor(panelColor);
            // Inserted at index 0 so that it comes before the rows.
            insert(new Layer(new Animation(box)), 0);
        }
        if (outlineColor != null) {
            BoxArea box = new BoxArea(panel[0], panel[1], panel[2] - 1, panel[3] - 1);
            box.setFilled(false);
            box.setColor(outlineColor);
            insert(new Layer(new Animation(box)), 0);
        }
        // Keeps the menu's bottom one tile above the bottom of the view.
        int bottom = GameEngine.viewHeight - MovieGameScreen.tileSize;
        if (getBottom() > bottom) {
            setBottom(bottom);
        }
    }

    /** Up and down move the selection, wrapping at the ends; FIRE chooses the item. */
    public final void handleKey(int keyCode) {
        switch (GameEngine.instance.getGameAction(keyCode)) {
            case Canvas.UP:
                // Up from the first row goes to the last, and down from the last goes to the
                // first.
                setSelectedIndex(selected == 0 ? rows.length - 1 : selected - 1);
                break;
            case Canvas.DOWN:
                setSelectedIndex(selected == rows.length - 1 ? 0 : selected + 1);
                break;
            case Canvas.FIRE:
                listener.handleUpdate(this, getSelected());
                break;
        }
    }
}
