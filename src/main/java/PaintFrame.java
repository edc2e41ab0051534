import javax.microedition.lcdui.Graphics;

// A paintable that delegates its drawing to the game's overlay renderer.
//

final public class PaintFrame implements Paintable
{
	private int[] bounds;

	private final ArcadeGame renderer;

	public PaintFrame( ArcadeGame renderer )
	{
		this.renderer = renderer;
		bounds = new int[] {0, 0, GameEngine.viewWidth, ArcadeGame.hudSize};
	}

	public final boolean draw( Graphics g, int ox, int oy )
	{
		renderer.drawHud( g, ox, oy );
		return true;
	}

	public final int[] getBuffer()
	{
		return bounds;
	}
}
