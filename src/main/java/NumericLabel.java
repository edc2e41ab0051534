/**
 * Shows a caption followed by a numeric value, both drawn with one shared static bitmap font. The
 * public constructor wraps the caption in a layer and passes ":" as the separator to the private
 * constructor. That constructor builds the value label with a zero placeholder, adds it, then
 * moves the caption so its right edge meets the value frame's left bound. showValue later replaces
 * only the value text, reusing the separator and padding width fixed at construction.
 */
public final class NumericLabel extends Container {
    private String separator; 
    private Layer frame;
    private TextLabel label;
    private int digits;
    private static BitmapFont font;
    private static Bar defaultLayout;
    public static int lineHeight = 0;

    static {
        // Runs loadFont before any instance exists, so the shared layout's height comes from the
        // resolved font's height.
        defaultLayout = new Bar(loadFont().height, 3, 56, GameEngine.viewWidth);
    }

    /**
     * Loads the font once and caches it. If loading the font file throws, it falls back to the
     * running game screen's font. lineHeight is half of ascent plus descent, so ascent 7 and
     * descent 1 give 4.
     */
    private static BitmapFont loadFont() {
        if (font != null) {
            return font;
        }
        try {
            if (24 > 0) {
                font = new BitmapFont("/TeachersPetBold8px.gfnt");
                lineHeight = (font.ascent + font.descent) / 2;
                return font;
            }
        } catch (Exception e) {}
        font = ((MovieGameScreen) GameEngine.instance).getFont();
        lineHeight = (font.ascent + font.descent) / 2;
        return font;
    }

    public static BitmapFont getFont() {
        return loadFont();
    }

    public static void setFont(BitmapFont font) {
        NumericLabel.font = font;
        // Integer division truncates, so ascent 8 and descent 1 give a lineHeight of 4. Only
        // labels created afterwards use the new font.
        lineHeight = (font.ascent + NumericLabel.font.descent) / 2;
    }

    public NumericLabel(String text, int digits) {
        this(new Animation(new TextLabel(loadFont(), defaultLayout, text, null)),
             ":", digits);
    }

    private NumericLabel(Animation animation, String text, int digits) {
        this(new Layer(animation), text, digits, 0);
    }

    private NumericLabel(Layer layer, String separator, int digits, int extra) {
        if (NumericLabel.font == null) {
            loadFont();
        }
        this.digits = digits;
        this.separator = separator;
        String s;
        // A positive digits value pads the zero placeholder to that width. Otherwise a bare "0" is
        // shown, optionally prefixed by the separator.
        if (digits > 0) {
            if (separator == null) {
                s = GameEngine.formatPadded(0, digits);
            } else {
                s = new StringBuffer().append(separator).append(GameEngine.formatPadded(0, digits)).toString();
            }
        } else {
            if (separator == null) {
                s = "0";
            } else {
                s = new StringBuffer().append(separator).append("0").toString();
            }
        }
        label = new TextLabel(font, defaultLayout, s, null);
        frame = new Layer(new Animation(label));
        add(frame);
        // Aligns the caption's right edge with the left edge of the value frame, so the caption
        // sits just before the number.
        layer.setRight(frame.getBounds()[0]);
        // Only text captions are shifted down. This keeps them level with the value frame, which
        // is shifted by the same lineHeight below.
        if (layer.animation.getFrame(0) instanceof TextLabel) {
            layer.pos[1] += lineHeight;
        }
        frame.pos[1] += lineHeight;
        add(layer);
    }

    /**
     * Rebuilds the text with the same separator and padding rules the constructor used for the
     * placeholder.
     */
    public final void showValue(int value) {
        if (digits > 0) {
            if (separator == null) {
                label.setText(GameEngine.formatPadded(value, digits));
                return;
            }
            label.setText(new StringBuffer().append(separator).append(GameEngine.formatPadded(value, digits)).toString());
        } else {
            if (separator == null) {
                label.setText(String.valueOf(value));
                return;
            }
            label.setText(new StringBuffer().append(separator).append(String.valueOf(value)).toString());
        }
    }
}
