/*
 * Paints a full-view background: a flat base colour, then a vertical gradient from topColor to
 * bottomColor on every other row. It adds four-pixel bevels around the view's edges and around the
 * rectangle given to the constructor. Bevel colours come from a 16-entry table built in the
 * constructor by stepping topColor toward bottomColor in fixed point. The colours, steps and table
 * are static and shared by every instance, and draw overwrites colorStep and currentColor on each
 * call.
 */
import javax.microedition.lcdui.Graphics;

public final class GradientBackground implements Paintable {
  /**
   * 255 in fixed point, the upper clamp for gradient channels.
   */
  private static final long maxColor = FixedPoint.toFixed(255L);
  
  private static int [] topColor = { 172, 201, 49 };
  private static int [] bottomColor = { 156, 185, 37 };
  private static int [] bandColor = { 116, 160, 46 };
  /**
   * Shared scratch state: currentColor is the running colour and colorStep its change per line,
   * both in fixed point.
   */
  private static long [] currentColor, colorStep;
  private static int [][] bandTable;
  private int [] area = { 0, 0, GameEngine.viewWidth, GameEngine.viewHeight };
  private int top, left, bottom, right;

  static {
    currentColor = new long [3];
    colorStep = new long [3];
    bandTable = new int [16][3];
  }

  public GradientBackground(int x, int y, int w, int h) {
    top = y;
    left = x;
    bottom = y + h;
    right = x + w;
    // Example: red falls from 172 to 156 in 16 steps of -1, so bandTable[0] holds 172 and
    // bandTable[15] holds 157.
    computeSteps(16);

    currentColor[0] = FixedPoint.toFixed(topColor[0]);
    currentColor[1] = FixedPoint.toFixed(topColor[1]);
    currentColor[2] = FixedPoint.toFixed(topColor[2]);

    for (int c = 0; c < bandTable.length; c++) {
      for (int l = 0; l < 3; l++) {
        bandTable[c][l] = (int) FixedPoint.fromFixed(currentColor[l]);
        currentColor[l] += colorStep[l];
      }

      bandTable[c] = clampColor(bandTable[c]);
    }
  }
  
  /**
   * Per-channel change over bandCount steps from topColor to bottomColor, in fixed point.
   */
  private static final void computeSteps(int bandCount) {

    /* get color steps for each band */
    for (int i=0; i<3; i++) {
      colorStep [i] = FixedPoint.divide (FixedPoint.toFixed (
        bottomColor [i] - topColor [i]), FixedPoint.toFixed (bandCount));
    }
  }

  private static int [] clampColor(int [] input) {
    for (int i=0; i<3; i++) {
      if ((input[i] < 0)) {
        input[i] = 0;
      }
      if ((input[i] > 255)) {
        input[i] = 255;
      }
    }

    return input;
  }

  /**
   * Lines go on every second row, so viewHeight / 2 steps bring the last line to bottomColor; in a
   * view 320 high, red changes by -0.1 per line. Channels are clamped to 0 to 255.
   */
  public final boolean draw(Graphics gr, int screenX, int screenY) {
    gr.setColor(bandColor[0], bandColor[1], bandColor[2]);
    gr.fillRect (0, 0, GameEngine.viewWidth, GameEngine.viewHeight);
    computeSteps (GameEngine.viewHeight / 2);
    currentColor[0] = FixedPoint.toFixed(topColor[0]);
    currentColor[1] = FixedPoint.toFixed(topColor[1]);
    currentColor[2] = FixedPoint.toFixed(topColor[2]);

    for (int i = 0; i < GameEngine.viewHeight; i += 2) {
      gr.setColor ((int) FixedPoint.fromFixed(currentColor[0]), (int) FixedPoint.fromFixed(currentColor[1]), (int) FixedPoint.fromFixed(currentColor[2]));
      gr.drawLine (0, i, GameEngine.viewWidth, i);

      for (int l=0; l<3; l++) {
        currentColor[l] += colorStep[l];

        if (currentColor[l] < 0) {
          currentColor[l] = 0;
        }
        else if (currentColor[l] > maxColor) {
          currentColor[l] = maxColor;
        }
      }
    }

    int x = 0, w = GameEngine.viewWidth, y = 0;

    // Outer bevel: each ring moves one pixel inward and two pixels shorter; the top edge uses
    // table entries 15 down to 12, the bottom 0 to 3, the left 11 down to 8 and the right 4 to 7.
    for (int l = 0; l < 4; l++) {
      gr.setColor (bandTable[bandTable.length - l - 1][0], bandTable[bandTable.length - l - 1][1], bandTable[bandTable.length - l-1][2]);
      gr.drawLine (x, y, x + w, y);
      ++x;
      w -= 2;
      ++y;
    }

    x = 0;
    w = GameEngine.viewWidth;
    int y2 = GameEngine.viewHeight - 1;

    for (int i = 0; i < 4; i++) {
      gr.setColor (bandTable[i][0], bandTable[i][1], bandTable[i][2]);
      gr.drawLine (x, y2, x + w, y2);
      ++x;
      w -= 2;
      --y2;
    }

    x = 0;
    int b = GameEngine.viewHeight - 1, x3 = 0;

    for (int l = 0; l < 4 ; l++) {
      gr.setColor (bandTable [11 - l][0], bandTable [11 - l][1], bandTable [11 - l][2]);
      gr.drawLine (x, x3, x, x3 + b);
      ++x;
      b -= 2;
      ++x3;
    }

    x = GameEngine.viewWidth - 1;
    b = GameEngine.viewHeight - 1;
    x3 = 0;

    for (int l = 0; l < 4 ; l++) {
      gr.setColor (bandTable [l + 4][0], bandTable [l + 4][1], bandTable [l + 4][2]);
      gr.drawLine (x, x3, x, x3 + b);
      --x;
      b -= 2;
      ++x3;
    }

    // Inner frame around the constructor's rectangle: rings step outward and grow by two, each
    // side using the entries of the opposite outer edge.
    x = left;
    w = right - left;
    y = bottom;
    
    for (int l = 0; l < 4; l++) {
      gr.setColor (bandTable[bandTable.length - l - 1][0], bandTable[bandTable.length - l - 1][1], bandTable[bandTable.length - l-1][2]);
      gr.drawLine (x, y, x + w, y);
      --x;
      w += 2;
      ++y;
    }

    x = left - 1;
    w = right - left;
    y = top - 1;

    for (int l = 0; l < 4; l++) {
      gr.setColor (bandTable[l][0], bandTable[l][1], bandTable[l][2]);
      gr.drawLine (x, y, x + w, y);
      --x;
      w += 2;
      --y;
    }

    x = right;
    y = top - 1;
    b = bottom - top;

    for (int l = 0; l < 4 ; l++) {
      gr.setColor (bandTable [11 - l][0], bandTable [11 - l][1], bandTable [11 - l][2]);
      gr.drawLine (x, y, x, y + b);
      ++x;
      b += 2;
      --y;
    }

    x = left - 1;
    y = top - 1;
    b = bottom - top + 1;

    for (int l = 0; l < 4 ; l++) {
      gr.setColor (bandTable [l + 4][0], bandTable [l + 4][1], bandTable [l + 4][2]);
      gr.drawLine (x, y, x, y + b);
      --x;
      b += 2;
      --y;
    }

    return true;
  }

  public final int[] getBuffer() {
    return area;
  }
}
