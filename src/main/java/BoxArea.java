/*
 * Draws a rectangle in an RGB colour, filled or outlined, offset by the given origin. The
 * no-argument constructor leaves it undrawn until setBounds is called. Bounds are one x, y, width,
 * height array, and getBuffer hands out that array itself, so callers see and share it.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public class BoxArea implements Paintable {
    int[] bounds;
    protected int[] color; 
    public boolean filled; 
    boolean boundsSet; 

    /**
     * Resolves the name against the engine instance's class; getResourceAsStream gives null when
     * nothing matches.
     */
    public static InputStream loadResource(String name) {
        return GameEngine.instance.getClass().getResourceAsStream(name);
    }

    public BoxArea(int x, int y, int width, int height) {
        color = GameEngine.BLACK;
        filled = true;
        bounds = GameEngine.makeRect(x, y, width, height);
        boundsSet = true;
    }

    public BoxArea() {
        this(0, 0, 0, 0);
        boundsSet = false;
    }

    public boolean draw(Graphics graphics, int x, int y) {
        // Without bounds or colour nothing is drawn, yet true is still returned.
        if (boundsSet && color != null) {
            graphics.setColor(color[0], color[1], color[2]);
            if (filled) {
                graphics.fillRect(bounds[0] + x, bounds[1] + y, bounds[2], bounds[3]);
            } else {
                graphics.drawRect(bounds[0] + x, bounds[1] + y, bounds[2], bounds[3]);
            }
            return true;
        }
        return true;
    }

    public void setBounds(int x, int y, int width, int height) {
        bounds[0] = x;
        bounds[1] = y;
        bounds[2] = width;
        bounds[3] = height;
        boundsSet = true;
    }

    public int[] getBuffer() {
        if (bounds != null) {
            return bounds;
        }
        return Container.EMPTY_BOUNDS;
    }

    public void setColor(int[] color) {
        this.color = color;
    }

    public void setFilled(boolean filled) {
        this.filled = filled;
    }
}
