/*
 * Something that draws at x, y on a Graphics and exposes an int buffer.
 */
import javax.microedition.lcdui.Graphics;

public interface Paintable
{
	public abstract boolean draw(Graphics graphics, int x, int y);
	
	public abstract int[] getBuffer();
}
