/*
 * Sound control contract: addSound takes raw bytes and returns an int; the other methods play,
 * stop, set volume and attach to a Canvas.
 */
import javax.microedition.lcdui.Canvas;

public interface Controller
{
	public abstract void playSound(int soundId, int loopCount);
	
	public abstract int addSound(byte bytes[]);
	
	public abstract void stopAll();
	
	public abstract void stopSound(int soundId);
	
	public abstract void setVolume(int volume);
	
	public abstract void attach(Canvas c);
}
