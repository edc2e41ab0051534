import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Bitmap font read from a .gfnt resource: a table of glyphs in a pre-coloured atlas image.
 * <pre>
 * .gfnt, big-endian (DataInputStream):
 *   "GFNT", byte version = 1
 *   short ascent, descent, spacing, tracking, leading, kerning, shadow, outline
 *   short glyphCount, then per glyph: char c, short x, y, w, h, xOffset, yOffset, advance
 *   int pngLength, pngLength bytes: the atlas as a PNG
 * </pre>
 * A glyph is copied from (x, y, w, h) of the atlas to (pen + xOffset, line top + yOffset);
 * a line is ascent + descent pixels high. Shadow and outline are already in the atlas.
 */
public final class BitmapFont {
    public final Image resource; // glyph atlas, shared by the copies
    public final int ascent; // pixels above the baseline
    public final int descent; // pixels below the baseline
    public final int height; // ascent + descent
    public final int spacing; // advance of a space or of a char without glyph
    public final int tracking; // extra pixels between two glyphs
    public final int leading; // line gap of the font (unused: Bar.lineSpacing decides)
    public final int kerning; // not applied (no kerning pairs)
    public final int shadow; // drop shadow size baked into the atlas
    public final int outline; // outline size baked into the atlas
    public final int maxWidth; // widest glyph advance
    public final boolean hasUpperCase; // the font has upper-case glyphs
    public final boolean hasLowerCase; // the font has lower-case glyphs
    public final Hashtable glyphs; // Character -> short[] {x, y, w, h, xOffset, yOffset, advance}
    public final Vector lines = new Vector(); // lines of the last layout, one String each
    private String laidText; // text and layout of the current lines
    private Bar laidLayout;

    /**
     * Loads the font from a .gfnt resource; throws when it is missing or unreadable.
     */
    public BitmapFont(String name) throws IOException {
        InputStream in = getClass().getResourceAsStream(name);
        if (in == null) {
            throw new IOException(name + " not found");
        }
        DataInputStream data = new DataInputStream(in);
        try {
            // readInt takes the four magic bytes at once. The version byte is read only when they
            // match, because || short-circuits.
            if (data.readInt() != 0x47464E54 || data.readByte() != 1) {
                throw new IOException(name + " is not a gfnt file");
            }
            ascent = data.readShort();
            descent = data.readShort();
            spacing = data.readShort();
            tracking = data.readShort();
            leading = data.readShort();
            kerning = data.readShort();
            shadow = data.readShort();
            outline = data.readShort();
            glyphs = new Hashtable();
            boolean upper = false;
            boolean lower = false;
            // Starting at spacing keeps maxWidth at least the advance used for chars without a
            // glyph, even when the file has no glyphs.
            int widest = spacing;
            // The count is a signed short, so a stored 0, or a count that reads as negative, adds
            // no glyphs.
            for (int count = data.readShort(); count > 0; count--) {
                char c = data.readChar();
                short[] glyph = new short[7];
                for (int i = 0; i < 7; i++) {
                    glyph[i] = data.readShort();
                }
                // A char listed twice keeps its last entry.
                glyphs.put(new Character(c), glyph);
                // Only ASCII A-Z and a-z count. Other letters leave both flags unchanged.
                upper |= c >= 'A' && c <= 'Z';
                lower |= c >= 'a' && c <= 'z';
                widest = Math.max(widest, glyph[6]);
            }
            // readFully throws EOFException when fewer than the announced bytes remain.
            byte[] png = new byte[data.readInt()];
            data.readFully(png);
            resource = Image.createImage(png, 0, png.length);
            height = ascent + descent;
            maxWidth = widest;
            hasUpperCase = upper;
            hasLowerCase = lower;
        } finally {
            data.close();
        }
    }

    /**
     * Creates a copy that shares the atlas and the glyph table but has its own lines.
     */
    public BitmapFont(Image resource, int ascent, int descent, int spacing, int tracking, int leading, int kerning,
            int shadow, int outline, int maxWidth, boolean hasUpperCase, boolean hasLowerCase, Hashtable glyphs) {
        this.resource = resource;
        this.ascent = ascent;
        this.descent = descent;
        this.height = ascent + descent;
        this.spacing = spacing;
        this.tracking = tracking;
        this.leading = leading;
        this.kerning = kerning;
        this.shadow = shadow;
        this.outline = outline;
        this.maxWidth = maxWidth;
        this.hasUpperCase = hasUpperCase;
        this.hasLowerCase = hasLowerCase;
        this.glyphs = glyphs;
    }

    /**
     * Returns the width of the widest line of the text laid out in the given layout.
     */
    public int measureWidth(String text, Bar layout) {
        layoutLines(text, layout);
        int width = 0;
        for (int i = 0; i < lines.size(); i++) {
            width = Math.max(width, lineWidth((String) lines.elementAt(i)));
        }
        return width;
    }

    /**
     * Splits the text into lines: at '\n' and at spaces so that each line fits in
     * layout.maxWidth (a word too wide on its own is cut). One line when maxWidth is Integer.MAX_VALUE.
     */
    public void layoutLines(String text, Bar layout) {
        // The cache compares by reference. An equal String in another object is laid out again,
        // and changing maxWidth on the same Bar is not noticed.
        if (text == laidText && layout == laidLayout) {
            return;
        }
        lines.removeAllElements();
        if (layout.maxWidth == Integer.MAX_VALUE) {
            // Newlines become spaces so that the text stays on one line.
            lines.addElement(text.replace('\n', ' '));
        } else {
            int start = 0;
            int end;
            while ((end = text.indexOf('\n', start)) >= 0) {
                wrap(text.substring(start, end), layout.maxWidth);
                start = end + 1;
            }
            // The part after the last '\n' is wrapped too, so text ending in '\n' gets an empty
            // last line.
            wrap(text.substring(start), layout.maxWidth);
        }
        laidText = text;
        laidLayout = layout;
    }

    /**
     * Runs of spaces collapse to one. An empty or all-space paragraph still adds one empty line.
     */
    private void wrap(String paragraph, int width) {
        String line = "";
        int i = 0;
        while (i < paragraph.length()) {
            if (paragraph.charAt(i) == ' ') {
                i++;
                continue;
            }
            int end = paragraph.indexOf(' ', i);
            if (end < 0) {
                end = paragraph.length();
            }
            String word = paragraph.substring(i, end);
            i = end;
            String joined = line.length() == 0 ? word : line + " " + word;
            // The joining space is measured like any other char, with spacing when the font has no
            // glyph for it.
            if (lineWidth(joined) <= width) {
                line = joined;
                continue;
            }
            if (line.length() > 0) {
                lines.addElement(line);
            }
            // Cuts the longest prefix that fits; a single char is kept even when it is wider.
            // Example: glyphs 4 wide, tracking 0, width 10: "abcdef" gives "ab", "cd", and "ef"
            // stays as the line.
            while (word.length() > 1 && lineWidth(word) > width) {
                int cut = word.length() - 1;
                while (cut > 1 && lineWidth(word.substring(0, cut)) > width) {
                    cut--;
                }
                lines.addElement(word.substring(0, cut));
                word = word.substring(cut);
            }
            line = word;
        }
        lines.addElement(line);
    }

    /**
     * Draws the text with (x, y) placed as the layout says, inside the bounds TextLabel computes.
     */
    public void draw(Graphics graphics, String text, int x, int y, Bar layout) {
        layoutLines(text, layout);
        // Worked example: height 12 and lineSpacing 3 give a pitch of 15, and three lines give a
        // block height of 2 * 15 + 12 = 42.
        int pitch = layout.lineSpacing + height;
        int blockHeight = (lines.size() - 1) * pitch + height;
        // Case 0 treats y as the first line's baseline, 16 as its bottom, and 48 as its middle.
        // Other values take y as its top.
        switch (layout.getVAlign()) {
            case 0:
                y -= ascent;
                break;
            case 16:
                y -= height;
                break;
            case 48:
                y -= height / 2;
                break;
        }
        // Case 4 puts the whole block above y and case 8 centres it. Other values leave the block
        // below.
        switch (layout.getYAnchor()) {
            case 4:
                y -= blockHeight;
                break;
            case 8:
                y -= blockHeight / 2;
                break;
        }
        for (int i = 0; i < lines.size(); i++, y += pitch) {
            String line = (String) lines.elementAt(i);
            int pen = x;
            // Case 1 ends the line at x, case 2 centres it on x, and other values start it at x.
            switch (layout.getHAlign()) {
                case 1:
                    pen = x - lineWidth(line);
                    break;
                case 2:
                    pen = x - lineWidth(line) / 2;
                    break;
            }
            for (int j = 0; j < line.length(); j++) {
                short[] glyph = glyph(line.charAt(j));
                if (glyph == null) {
                    // This advances the same width lineWidth measures for a missing glyph, so
                    // alignment matches.
                    pen += spacing + tracking;
                    continue;
                }
                // A glyph with zero width only advances the pen.
                if (glyph[2] > 0) {
                    graphics.drawRegion(resource, glyph[0], glyph[1], glyph[2], glyph[3], 0,
                            pen + glyph[4], y + glyph[5], Graphics.TOP | Graphics.LEFT);
                }
                pen += glyph[6] + tracking;
            }
        }
    }

    private int lineWidth(String line) {
        int width = 0;
        for (int i = 0; i < line.length(); i++) {
            short[] glyph = glyph(line.charAt(i));
            // Tracking goes only between chars: advances 5 and 6 with tracking 1 measure 12.
            width += (glyph == null ? spacing : glyph[6]) + (i > 0 ? tracking : 0);
        }
        return width;
    }

    /**
     * Falls back to the other case so that a font with only one case draws both.
     */
    private short[] glyph(char c) {
        Object glyph = glyphs.get(new Character(c));
        if (glyph == null) {
            glyph = glyphs.get(new Character(Character.toLowerCase(c)));
        }
        if (glyph == null) {
            glyph = glyphs.get(new Character(Character.toUpperCase(c)));
        }
        return (short[]) glyph;
    }
}
