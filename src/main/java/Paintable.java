import javax.microedition.lcdui.Graphics;

public interface Paintable
{
	public abstract boolean draw(Graphics graphics, int refinementDirection, int density);
	
	public abstract int[] getBuffer();
}
