/**
 * Layout parameters of a bitmap font text: line spacing, alignment and wrap width.
 */
public final class Bar {
    public final int lineSpacing; // extra pixels between two lines
    public final int maxWidth; // wrap width, Integer.MAX_VALUE = no wrapping
    private final int flags; // packed alignment, see the getters

    /**
     * Creates the layout. The line height (the font height) is not stored:
     * the line pitch is lineSpacing + font ascent + font descent.
     */
    public Bar(int lineHeight, int lineSpacing, int flags, int maxWidth) {
        this.lineSpacing = lineSpacing;
        this.flags = flags;
        this.maxWidth = maxWidth;
    }

    /**
     * Returns the horizontal alignment on x: 0 left, 1 right, 2 centre.
     */
    public int getHAlign() {
        return flags & 3;
    }

    /**
     * Returns where y lies on the first line: 0 baseline, 16 bottom, 32 top, 48 middle.
     */
    public int getVAlign() {
        return flags & 48;
    }

    /**
     * Returns how the whole block is moved up: 0 not, 4 by its height, 8 by half its height.
     */
    public int getYAnchor() {
        return flags & 12;
    }
}
