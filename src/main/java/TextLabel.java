import javax.microedition.lcdui.Graphics;

/**
 * Renders a text label using assigned alignment and bounds to the current screen coordinates.
 */
public final class TextLabel extends BoxArea {
    /**
     * Mapped to the font's letter case; never null after construction.
     */
    private String text; // text to show
    private BitmapFont font; // private copy of the font
    private Bar layout; // defined text label appearance
    private int[] padding; // rendering offset and padding

    /**
     * Creates a new visual component of the given font, layout, text and padding.
     */
    public TextLabel(BitmapFont baseFont, Bar layout, String text, int[] padding) {
        this.text = text;
        // layoutLines stores its result in font.lines, so each label works on its own font object.
        font = new BitmapFont(baseFont.resource, baseFont.ascent, baseFont.descent, baseFont.spacing, baseFont.tracking, baseFont.leading, baseFont.kerning, baseFont.shadow, baseFont.outline, baseFont.maxWidth, baseFont.hasUpperCase, baseFont.hasLowerCase, baseFont.glyphs);
        this.layout = layout;
        this.padding = padding;
        if (this.text == null) {
            // A null text is shown as the literal "null".
            this.text = "null";
        }
        // Fonts lacking uppercase glyphs get lowercase text, and fonts lacking lowercase glyphs
        // get uppercase text.
        if (!baseFont.hasUpperCase) {
            this.text = this.text.toLowerCase();
        } else if (!baseFont.hasLowerCase) {
            this.text = this.text.toUpperCase();
        }
        layoutText();
    }

    /**
     * Recomputes the label bounds for the current text.
     */
    private void layoutText() {
        int ascent = font.ascent;
        int descent = font.descent;
        bounds[2] = font.measureWidth(text, layout);
        font.layoutLines(text, layout);
        // Extra lines count only when maxWidth is bounded. For 3 lines, ascent 8, descent 2 and
        // spacing 1: 2*11 + 10 = 32.
        bounds[3] = layout.maxWidth < Integer.MAX_VALUE && font.lines.size() > 1 ?
                Math.max(0, font.lines.size() - 1) * (layout.lineSpacing + font.ascent + font.descent) + font.ascent + font.descent :
                font.ascent + font.descent;
        switch (layout.getHAlign()) {
            case 0:
                bounds[0] = 0;
                break;
            case 1:
                // Right alignment places the box left of the anchor; centre places half of it
                // there.
                bounds[0] = 0 - bounds[2];
                break;
            case 2:
                bounds[0] = 0 - bounds[2] / 2;
                break;
        }
        switch (layout.getVAlign()) {
            case 0:
                // VAlign 0 puts the anchor on the baseline, 16 at the bottom of the first line, 32
                // at its top, and 48 in its middle.
                bounds[1] = 0 - ascent;
                break;
            case 16:
                bounds[1] = 0 - (ascent + descent);
                break;
            case 32:
                bounds[1] = 0;
                break;
            case 48:
                bounds[1] = 0 - (ascent + descent) / 2;
                break;
        }
        switch (layout.getYAnchor()) {
            case 4:
                // YAnchor 4 lifts the whole block above the anchor, and 8 lifts it by half its
                // height.
                bounds[1] -= bounds[3];
                break;
            case 8:
                bounds[1] -= bounds[3] / 2;
                break;
        }
        // Padding is [left, top, right, bottom]. It is applied and the background enabled only
        // when a color is set; otherwise boundsSet stays false from the no-arg BoxArea
        // constructor.
        if (padding != null && color != null) {
            bounds[0] -= padding[0];
            bounds[2] += padding[2] + padding[0];
            bounds[1] -= padding[1];
            bounds[3] += padding[3] + padding[1];
            boundsSet = true;
        }
    }

    /**
     * Sets the text content for the label.
     */
    public final void setText(String text) {
        this.text = text;
        if (!font.hasUpperCase) {
            this.text = this.text.toLowerCase();
        } else if (!font.hasLowerCase) {
            this.text = this.text.toUpperCase();
        }
        layoutText();
    }

    /**
     * Draws the label text with the given Graphics object at the specified position.
     */
    public final boolean draw(Graphics graphics, int x, int y) {
        if (padding != null) {
            if (filled) {
                super.draw(graphics, x, y);
            }
            // Left-aligned text moves in by the left padding, right-aligned text by the right
            // padding, and centred text stays put.
            switch (layout.getHAlign()) {
                case 0:
                    font.draw(graphics, text, x + padding[0], y, layout);
                    break;
                case 1:
                    font.draw(graphics, text, x - padding[2], y, layout);
                    break;
                case 2:
                    font.draw(graphics, text, x, y, layout);
                    break;
            }
        } else {
            font.draw(graphics, text, x, y, layout);
        }
        return true;
    }

    /**
     * Returns the label bounds as follows:
     * <ul>
     *   <li> [0] - x coordinate of the top-left corner of the region bounds
     *   <li> [1] - y coordinate of the top-left corner
     *   <li> [2] - width of the region
     *   <li> [3] - height of the region
     * </ul>
     */
    public final int[] getBuffer() {
        return bounds;
    }
}
