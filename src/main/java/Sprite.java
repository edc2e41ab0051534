/*
 * Draws an image centred on a given screen point, either whole or cut down to a clip rectangle of
 * the image. The constructor turns the clip into centred bounds and into an image offset. draw
 * then uses those bounds and offset, and move changes them. When a clip is used, move adds to a
 * separate shift so that the centred bounds stay fixed.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite extends BoxArea {
  /**
   * Set once in the constructor; it picks the clipped or the whole-image path in both draw and
   * move.
   */
  private boolean clipped;
  private int clipOffsetX, clipOffsetY, shiftX, shiftY;
  private Image image;
  
  public Sprite (Image image) {
    this (image, (byte) 0);
  }

  private Sprite (Image image, byte pad) {
    this (0, 0, image, null);
  }

  public Sprite (int x, int y, Image image, int [] clip) {
    super (0, 0, image.getWidth(), image.getHeight());

    this.image = image;
    
    if (clip != null) {
      clipped = true;
      setBounds(clip[0], clip[1], clip[2], clip[3]);
      // The offset puts the clip rectangle's centre on the draw point: for clip {8,4,16,12},
      // clipOffsetX = 0-8-8 = -16, so image column 8 lands at screenX-8, the clip's left edge.
      clipOffsetX = 0 - clip[0] - clip[2] / 2;
      clipOffsetY = 0 - clip[1] - clip[3] / 2;
    }
    else {
      clipped = false;
    }
    
    // Centres the box on the origin: a 40x20 image with no clip gets bounds[0] = -20 and bounds[1]
    // = -10.
    bounds[0] = 0 - bounds[2] / 2;
    bounds[1] = 0 - bounds[3] / 2;
  }

  public final boolean draw(Graphics gr, int screenX, int screenY) {
    Image drawImage = image;
    
    if (!clipped) {
      gr.drawImage(drawImage, bounds[0] + screenX, bounds[1] + screenY, Graphics.TOP | Graphics.LEFT);
    }
    else {
      int cx = gr.getClipX (), cy = gr.getClipY (), cw = gr.getClipWidth (), ch = gr.getClipHeight ();
      gr.clipRect (screenX + bounds[0] + shiftX, screenY + bounds[1] + shiftY, bounds[2], bounds[3]);
      gr.drawImage(drawImage, screenX + clipOffsetX + shiftX, screenY + clipOffsetY + shiftY, Graphics.TOP | Graphics.LEFT);
      gr.setClip(cx, cy, cw, ch);
    }
    
    return true;
  }

  public final void move (int x, int y) {
    if (clipped) {
      shiftX += x;
      shiftY += y;
    }
    else {
      bounds[0] += x;
      bounds[1] += y;
    }
  }

  public final int[] getBuffer() {
    return super.getBuffer ();
  }
}
