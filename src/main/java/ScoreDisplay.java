/*
 * Draws a number as a fixed row of digit frames from one Animation, leading zeros included,
 * optionally followed by a suffix frame chosen by the last digit. The value shown is
 * displayedScore; score holds the divisor paintContent starts from, set in the constructor from
 * digits. Width is digits times the per-digit stride, which setDigitOffset widens by a gap, and
 * getBounds caches its array, refreshing only the position on later calls.
 */
import javax.microedition.lcdui.Graphics;


public final class ScoreDisplay extends Layer {
	private int digits;
	public int score;
	public int displayedScore;
	private int digitWidth;
	private int digitOffset;
	public int[] bounds;
	private Animation suffixSprite;
	private Layer suffixWidget;
	public int scale = 2;
	public ScoreDisplay(int digits, Animation ds) {
		super(0, 0);
			// digits is still zero while setAnimation runs, so the width it computes is redone
			// below once digits is set.
			setAnimation(ds);
			animation.play();

		score = GameEngine.fixedPow(10, digits);
		
		this.digits = digits;
		displayedScore = 0;
	
			animation.syncBounds();
			digitWidth = animation.getBounds()[2];
			if (bounds == null) {
	    	bounds = new int[4];
	  	}
			bounds[2] = digitWidth * digits;
			bounds[3] = animation.getBounds()[3];

			
		setEnabled(1024, false);
		
	}	
	public final void setAnimation(Animation ani) {
		super.setAnimation(ani);
		ani.syncBounds();
		digitWidth = ani.getBounds()[2];
		getBounds();
		bounds[2] = digitWidth * digits;
		bounds[3] = ani.getBounds()[3];
		setDigitOffset(digitOffset);
	}
	/**
	 * The offset is a gap added to each digit's stride; bounds is dropped so the next getBounds
	 * call rebuilds width and height.
	 */
	public final void setDigitOffset (int off) {
		bounds = null;
		digitOffset = off;
		digitWidth = animation.getBounds()[2];
		digitWidth += off;
			if (suffixSprite != null) {
				suffixWidget = new Layer(suffixSprite);
				suffixWidget.setY(getBounds()[1]);
				bounds[2] = digitWidth * digits + suffixSprite.getBounds()[2];
			}
	}
	public final boolean paintContent(int x, int y, Graphics gr) {
		// If score is 1000 for 3 digits, d runs 100, 10, 1, and displayedScore 42 draws frames 0,
		// 4 and 2.
		int d = score / 10;
		int v = displayedScore;
		int w = 0;
		Animation spr = animation;
		// draw one digit per power of ten, most significant first
		while (d > 0) {
			w = v / d;
			v -= w * d;
			
				spr.setIndex(w);
			
			spr.paint(gr, x, y);
			
			x += digitWidth;
			d /= 10;
		}
		if (suffixSprite != null) {
			suffixWidget.setY(getBounds()[1]);
			
			// w is left holding the last digit drawn, so 1, 2 and 3 pick suffix frames 0 to 2 and
			// any other digit picks frame 3.
			switch (w) {
				case 1:
					suffixSprite.setIndex(0);
					break;
				
				case 2:
					suffixSprite.setIndex(1);
					break;
				
				case 3:
					suffixSprite.setIndex(2);
					break;
				
				default:
					suffixSprite.setIndex(3);
					break;
			}
			
			// The suffix is centred vertically against the digit frame height.
			suffixSprite.paint(gr, x, y - (spr.getBounds()[3] - suffixSprite.getBounds()[3]) / 2);
			
		}
		return true;
	}
	
	/**
	 * Width leaves out the gap after the last digit: digitWidth 8 with offset 1 gives a stride of
	 * 9, so 3 digits measure 27 - 1 = 26.
	 */
	public final int[] getBounds() {
			if (bounds != null) {
				bounds[0] = pos[0] + animation.getBounds()[0];
				bounds[1] = pos[1] + animation.getBounds()[1];
	
				return bounds;
			}
			bounds = new int[4];
			bounds[0] = pos[0] + animation.getBounds()[0];
			bounds[1] = pos[1] + animation.getBounds()[1];
				bounds[2] = digitWidth * digits - (digitOffset);
				bounds[3] = animation.getBounds()[3];
				return bounds;
		
	}

}
