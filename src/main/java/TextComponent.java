/*
 * Text drawn either with a device font through TextBlock (mode 0) or with a bitmap font through
 * TextLabel (mode 1, the default), chosen once in the constructor from the static mode. setText,
 * setColor, draw and getBuffer pass the call to whichever of the two was built. render draws the
 * text into an offscreen image sized from its bounds. Without a colour it fills with GREEN first
 * and masks that colour out afterwards, so the background is transparent.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TextComponent implements Paintable {
    private TextBlock textRenderer; 
    private TextLabel textLabel; 
    private Bar layout; 
    /**
     * Read only in the constructor, so a change affects only components built afterwards; other
     * values build neither renderer.
     */
    public static int mode = 1; 
    public static int[] defaultColor = {255, 255, 0}; 
    public static int revision; 
    private int[] color = null; 
    private Font font; 

    public TextComponent(BitmapFont baseFont, Bar layout, String text, int[] color) {
        int height;
        this.layout = layout;
        switch (mode) {
            case 0:
                // The bitmap font's ascent plus descent picks the device font size: up to 13 gives
                // small, up to 18 medium, anything above large. Example: 16 gives medium.
                if ((height = baseFont.ascent + baseFont.descent) <= 9) {
                    font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
                } else if (height <= 13) {
                    font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
                } else if (height <= 18) {
                    font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
                } else if (height <= 26) {
                    font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
                } else if (height <= 34) {
                    font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
                } else {
                    font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
                }
                textRenderer = new TextBlock(text);
                textRenderer.setFont(font);
                textRenderer.setDefaultColor(defaultColor);
                // Narrows the block to layout.maxWidth only when its natural width exceeds it.
                if (textRenderer.getBuffer()[2] > layout.maxWidth) {
                    textRenderer.setWidth(layout.maxWidth);
                }
                if (color != null) {
                    // Swaps entries 0 and 1 and entries 2 and 3 in place, so the caller's array
                    // changes; {1, 2, 3, 4} becomes {2, 1, 4, 3}.
                    int tmp = color[3];
                    color[3] = color[2];
                    color[2] = tmp;
                    tmp = color[1];
                    color[1] = color[0];
                    color[0] = tmp;
                    textRenderer.setPadding(color);
                }
                break;
            case 1:
                textLabel = new TextLabel(baseFont, layout, text, color);
                break;
        }
    }

    /**
     * Sets the text content for the label.
     */
    public final void setText(String text) {
        if (textRenderer != null) {
            textRenderer.setText(text);
        } else {
            textLabel.setText(text);
        }
    }

    /**
     * Sets the text filling color.
     */
    public final void setColor(int[] color) {
        if (textRenderer != null) {
            textRenderer.setColor(color);
        } else {
            textLabel.setColor(color);
        }
        // Kept as the render background colour.
        this.color = color;
    }

    /**
     * Creates a snapshot from the current state of this component.
     */
    public final Image render() {
        Layer layer;
        // A temporary layer around this component supplies the snapshot size from its bounds.
        int width = (layer = new Layer(new Animation(this))).getBounds()[2];
        int height = layer.getBounds()[3];
        Image image;
        Graphics graphics = (image = GameEngine.createBlankImage(layer.getBounds()[2], layer.getBounds()[3])).getGraphics();
        if (color == null) {
            graphics.setColor(GameEngine.GREEN[0], GameEngine.GREEN[1], GameEngine.GREEN[2]);
            graphics.fillRect(0, 0, width, height);
        } else {
            graphics.setColor(color[0], color[1], color[2]);
            graphics.fillRect(0, 0, width, height);
        }
        // Moves the anchor so the text starts at 0. TextLabel offsets right-aligned bounds (1) by
        // -width and centred ones (2) by -width/2, so anchors of width and width/2 cancel those
        // offsets.
        switch (layout.getHAlign()) {
            case 0:
                layer.pos[0] = 0;
                break;
            case 1:
                layer.pos[0] = width;
                break;
            case 2:
                layer.pos[0] = width / 2;
                break;
        }
        layer.invalidate();
        layer.draw(0, 0, graphics);
        if (color == null) {
            image = GameEngine.maskColor(image, GameEngine.GREEN);
        }
        return image;
    }

    /**
     * Returns the baseline of the device font, or 0 when the bitmap font label is used.
     */
    public final int getBaseline() {
        // Only the device font has a baseline here.
        if (textRenderer != null) {
            return font.getBaselinePosition();
        }
        return 0;
    }

    /**
     * Draws the text with the given Graphics object at the specified position.
     */
    public final boolean draw(Graphics graphics, int x, int y) {
        if (textRenderer != null) {
            return textRenderer.draw(graphics, x, y);
        }
        return textLabel.draw(graphics, x, y);
    }

    /**
     * Returns the component bounds as follows:
     * <ul>
     *   <li> [0] - x coordinate of the top-left corner of the region bounds
     *   <li> [1] - y coordinate of the top-left corner
     *   <li> [2] - width of the region
     *   <li> [3] - height of the region
     * </ul>
     */
    public final int[] getBuffer() {
        if (textRenderer != null) {
            return textRenderer.getBuffer();
        }
        return textLabel.getBuffer();
    }
}
