import javax.microedition.lcdui.Canvas;

public interface Controller
{
	public abstract void setParam(int key, int value);
	
	public abstract int processBytes(byte bytes[]);
	
	public abstract void tick();
	
	public abstract void setMode(int mode);
	
	public abstract void setLevel2(int level2);
	
	public abstract void attach(Canvas c);
}
