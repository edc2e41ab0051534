import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Word-wrapped text in a system font, centred on x and hanging down from y.
 */
public final class TextBlock implements Paintable {
    public static boolean wideLayout; // true: a line may break between any two characters (Chinese)
    private String text;
    private Font font = Font.getDefaultFont();
    private int[] color; // text colour, null = default colour
    private int[] defaultColor = {255, 237, 0};
    private int[] padding = {0, 0, 0, 0}; // top, left, bottom, right
    private int width; // wrap width of the text, 0 = no wrapping
    private Vector lines = new Vector();
    private int[] size = new int[4];

    /**
     * Creates a block showing the given text.
     */
    public TextBlock(String text) {
        this.text = text;
        layout();
    }

    public void setText(String text) {
        this.text = text;
        layout();
    }

    public void setFont(Font font) {
        this.font = font;
        layout();
    }

    /**
     * Sets the wrap width of the text (padding not included).
     */
    public void setWidth(int width) {
        this.width = width;
        layout();
    }

    /**
     * Sets the padding around the text: top, left, bottom, right.
     */
    public void setPadding(int[] padding) {
        this.padding = padding;
        layout();
    }

    /**
     * Sets the text colour {r, g, b}; null selects the default colour.
     */
    public void setColor(int[] color) {
        this.color = color;
    }

    public void setDefaultColor(int[] color) {
        defaultColor = color;
    }

    /**
     * Returns the bounds {x, y, width, height} relative to the draw point: {-width / 2, 0, width, height}.
     */
    public int[] getBuffer() {
        return size;
    }

    public boolean draw(Graphics graphics, int x, int y) {
        int[] rgb = color != null ? color : defaultColor;
        graphics.setColor(rgb[0], rgb[1], rgb[2]);
        graphics.setFont(font);
        int textWidth = size[2] - padding[1] - padding[3] - 2;
        x += size[0] + padding[1] + 1;
        y += padding[0];
        for (int i = 0; i < lines.size(); i++, y += font.getHeight()) {
            String line = (String) lines.elementAt(i);
            graphics.drawString(line, x + (textWidth - font.stringWidth(line)) / 2, y, Graphics.TOP | Graphics.LEFT);
        }
        return true;
    }

    private void layout() {
        lines.removeAllElements();
        String all = text == null ? "null" : text;
        int start = 0;
        int end;
        while ((end = all.indexOf('\n', start)) >= 0) {
            wrap(all.substring(start, end));
            start = end + 1;
        }
        wrap(all.substring(start));
        int textWidth = 0;
        for (int i = 0; i < lines.size(); i++) {
            textWidth = Math.max(textWidth, font.stringWidth((String) lines.elementAt(i)));
        }
        size[2] = textWidth + 2 + padding[1] + padding[3]; // + 1 px each side: system glyphs may overhang
        size[3] = lines.size() * font.getHeight() + padding[0] + padding[2];
        size[0] = -size[2] / 2;
        size[1] = 0;
    }

    private void wrap(String paragraph) {
        if (width <= 0) {
            lines.addElement(paragraph);
            return;
        }
        String line = "";
        int i = 0;
        while (i < paragraph.length()) {
            int end = i + 1;
            if (!wideLayout) {
                if (paragraph.charAt(i) == ' ') {
                    i++;
                    continue;
                }
                end = paragraph.indexOf(' ', i);
                if (end < 0) {
                    end = paragraph.length();
                }
            }
            String word = paragraph.substring(i, end);
            i = end;
            String joined = line.length() == 0 || wideLayout ? line + word : line + " " + word;
            if (font.stringWidth(joined) <= width) {
                line = joined;
                continue;
            }
            if (line.length() > 0) {
                lines.addElement(line);
            }
            while (word.length() > 1 && font.stringWidth(word) > width) {
                int cut = word.length() - 1;
                while (cut > 1 && font.stringWidth(word.substring(0, cut)) > width) {
                    cut--;
                }
                lines.addElement(word.substring(0, cut));
                word = word.substring(cut);
            }
            line = wideLayout && word.equals(" ") ? "" : word;
        }
        lines.addElement(line);
    }
}
