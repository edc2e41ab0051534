import javax.microedition.lcdui.Canvas;

/** 
 * This class implements a graphical menu to select levels, movies or episodes.
 * The current level slides out on key presses to reveal the previous or next
 * level, with blinking arrow buttons placed around it.
 */
public final class LevelSelectScreen extends Container implements EventHandler {
/** 
 * The state of the menu while a level slides into view.
 */
private static final int STATE_NAVIGATION = 1;

/** The idle state of the menu, in which keys are accepted and the arrows blink. */
private static final int STATE_INACTIVE = 2;

/** The state of the menu where keys are ignored. */
private static final int STATE_WAIT = 3;

/** Dwell time for the arrow buttons. */
public static byte dwellTime = 6;

/** The minimum margin used to place the arrow buttons. */
private int marginX;

/** The minimum margin used to place the arrow buttons. */
private int marginY;

/** The tile size in fixed point, from which the other distances are derived. */
private static int baseUnit;

/** The step added to a slider's offset while a level slides. */
private static int stepSize;

/** The initial offset of a slide; stepping stops once the offset falls inside it. */
private static int snapThreshold;

/** Left edge of menu. */
private int originX;

/** Top edge of menu. */
private int originY;

/** Viewport value used for the horizontal slider limits. */
private int offsetLeft;

/** Viewport value used for the vertical slider limits. */
private int offsetTop;

/** Number of columns. */
private int columns;

/** Current level/movie/episode to display. */
private int column;

/** Number of rows. */
private int rows;

/** Current row to display. */
private int row;

/** The Animation Container */
private Container board;

/** The layer of the current level. */
private Layer layout;

/** Arrow Buttons */
private Layer upArrow, downArrow, leftArrow, rightArrow;

/** Delegates navigation functions. */
private ScreenListener navigator;

/** Boxes surrounding the board. */
private Container borderPanel;

/** Layer that blinks arrows. */
private Container arrowPanel;

/** Slider used for moving forwards or backwards. */
private ValueRange columnCursor;

/** Slider used for moving up or down. */
private ValueRange rowCursor;

/** Current state. */
private int state;

/** The signed step added to a slider's offset. */
private int stepDir;

/** The ID passed to the parent when creating the level layers. */
private int boardId;


/**
 * Creates a new level menu in the given container, at the given row, column.
 * @param parent The parent game the level menu is associated to.
 * @param col The level to display
 * @param row The category to display
 * @param x the level menu left edge
 * @param y the level menu top edge
 */
public LevelSelectScreen(ScreenListener parent, int col, int row, int x, int y) {

    baseUnit = GameEngine.toFixed(MovieGameScreen.tileSize);
    // The threshold is one tile divided by 1.5 and the step is a quarter tile. With a tile size of
    // 24, the threshold is 16 and the step is 6, both in fixed point. These fields are static, so
    // every new menu recomputes them for all instances.
    snapThreshold = GameEngine.fixedDiv(baseUnit, GameEngine.fixedOne + GameEngine.fixedHalfOne);
    stepSize = GameEngine.fixedDiv(baseUnit, GameEngine.toFixed(4));
    marginX = MovieGameScreen.tileSize;
    marginY = MovieGameScreen.tileSize;
    columns = 3;
    rows = 1;
    boardId = 12046;
    column = col;
    this.row = row;
    navigator = parent;
    offsetLeft = parent.getBounds()[2];
    offsetTop = parent.getBounds()[3];
    // layout must be set before placeColumnCursor and placeRowCursor run, because both read its
    // bounds.
    layout = parent.createPage(boardId, col, row);
    originX = x;
    originY = y;
    state = STATE_INACTIVE;
    board = new Container();
    board.pos[0] = x;
    board.pos[1] = y;
    board.listener = this;
    board.add(layout);
    board.show();
    parent.addLayer(board);

    columnCursor = new BouncingSlider(board, 15);
    columnCursor.setValue(4, 7);
    columnCursor.setValue(10220222, 0);
    columnCursor.setValue(3, 0);
    board.setMotion(columnCursor);
    rowCursor = new BouncingSlider(board, 16);
    rowCursor.setValue(4, 7);
    rowCursor.setValue(10220222, 0);
    rowCursor.setValue(3, 0);
    board.setMotion(rowCursor);
    
    placeColumnCursor(true);
    placeRowCursor(true);
    
    arrowPanel = new Container();
    if (columns > 1) {
        leftArrow = new Layer(((MovieGameScreen)GameEngine.instance).arrows[1]);
        leftArrow.pos[1] = y;
        arrowPanel.add(leftArrow);
        rightArrow = new Layer(((MovieGameScreen)GameEngine.instance).arrows[3]);
        rightArrow.pos[1] = y;
        arrowPanel.add(rightArrow);
        }
    if (rows > 1) {
        upArrow = new Layer(((MovieGameScreen)GameEngine.instance).arrows[0]);
        upArrow.pos[0] = x;
        arrowPanel.add(upArrow);
        downArrow = new Layer(((MovieGameScreen)GameEngine.instance).arrows[2]);
        downArrow.pos[0] = x;
        arrowPanel.add(downArrow);
        }

    updateArrows();
    parent.addLayer(arrowPanel);
    arrowPanel.setSelected(dwellTime);
    }


/**
 * Sets render flag 512 on the menu, its border and its board, then refreshes the parent.
 */
public final void lockBoard() {
    renderMode = 512;
    if (borderPanel != null) borderPanel.renderMode = 512;
    board.renderMode = 512;
    navigator.flushDisplay();
    }

private void updateArrows() {

    if (columns > 1) {
        // Arrows sit one margin outside the board edges and are re-placed whenever the board
        // moves.
        leftArrow.setRight(board.getBounds()[0] - marginX);
        rightArrow.setX(board.getRight() + marginX);
        }
    if (rows > 1) {
        upArrow.setBottom(board.getBounds()[1] - marginY);
        downArrow.setY(board.getBottom() + marginY);
        }
    }

/**
 * The primary keypad handler.
 * @param keyCode The key pressed
 */
public final void handleKey(int keyCode) {
	int mask = GameEngine.instance.getGameAction(keyCode);
	int param;
	switch (state) {
	    case STATE_WAIT:
            return;
	    case STATE_NAVIGATION:
    		return;
	    case STATE_INACTIVE:
            // Defaults for DOWN and RIGHT are a positive start offset and a positive step.
            param = snapThreshold;
    		stepDir = stepSize;
    		switch (mask) {
    			// UP and LEFT only flip param and stepDir to negative, then fall through into the
    			// DOWN and RIGHT cases, which start the slide. Keep the cases without a break.
    			case Canvas.UP: 
    			case Canvas.KEY_NUM2: 
				    if (rows > 1) {
    					param = -snapThreshold;
    					this.stepDir = -stepSize;
    					}
    			case Canvas.DOWN: 
    			case Canvas.KEY_NUM8: 
				    if (rows > 1) {
    					placeRowCursor(true);
    					rowCursor.setValue(10220220, param);
                        state = STATE_NAVIGATION;
    					}
    				break;
    			case Canvas.LEFT: 
    			case Canvas.KEY_NUM4: 
				    if (columns > 1) {
    					param = -snapThreshold;
    					this.stepDir = -stepSize;
    					}
    			case Canvas.RIGHT: 
    			case Canvas.KEY_NUM6: 
				    if (columns > 1) {
    					placeColumnCursor(true);
    					columnCursor.setValue(10220220, param);
                        state = STATE_NAVIGATION;
    					}
    				break;
    			case Canvas.FIRE:
    			case Canvas.KEY_NUM5:
                    if (navigator.configureItem(boardId, board))
                        state = STATE_WAIT;
                    else {
                        // On a rejected selection the board shakes between pos - tileSize/6 and
                        // pos + tileSize/6. With a tile size of 24, that is 4 pixels either side.
                        columnCursor.setValue(3, MovieGameScreen.tileSize / 3);
                        columnCursor.setValue(1, board.pos[0] - MovieGameScreen.tileSize / 6);
                        columnCursor.setValue(0, board.pos[0] + MovieGameScreen.tileSize / 6);
                        columnCursor.setValue(10220222, 127);
						board.scheduleEvent(24, (byte)1);
                        state = STATE_WAIT;
						}
    				break;
    			default:
    				break;
    			}
	    	// Any key that started a slide or a wait hides the arrows. Event 9 or update 1 shows
	    	// them again.
	    	if ((state == STATE_NAVIGATION) || (state == STATE_WAIT) || (state == STATE_WAIT))
    			arrowPanel.hide();
    		break;
		}
	}

/**
 * Pauses the idle menu and its arrows.
 */
public final void pause() {
    // Only the idle state can pause. A running slide or wait is left alone.
    if (state == STATE_INACTIVE) {
        state = STATE_WAIT;
        arrowPanel.hide();
        }
    }

/**
 * Resumes the menu after a pause.
 */
public final void resume() {
    if (state == STATE_WAIT) {
        state = STATE_INACTIVE;
        arrowPanel.setSelected(dwellTime);
        // The listener is set again because another screen may have claimed the board while
        // paused.
        board.listener = this;
        }
    }

private void placeRowCursor(boolean init) {

    // Limits for vertical sliding, taken from the layout's bounds
    if (init || (rowCursor.getValue(1) != originY))
        rowCursor.setValue(1, layout.getBounds()[1]);
    // A limit is rewritten only on init or when it is not pinned to the origin, so a limit pinned
    // during a slide survives the relayout.
    if (init || (rowCursor.getValue(0) != originY))
        rowCursor.setValue(0, offsetTop + layout.getBottom());
    }

private void placeColumnCursor(boolean init) {

    // Limits for horizontal sliding, taken from the layout's bounds
    if (init || (columnCursor.getValue(1) != originX))
        columnCursor.setValue(1, -(layout.getBounds()[0] + layout.getBounds()[2]));
    if (init || (columnCursor.getValue(0) != originX))
        columnCursor.setValue(0, offsetLeft - layout.getBounds()[0]);
    }

// EventHandler Interface ----------------------------------------------------

public final void onEnd(Layer layer) {
    }

public final boolean canMove(Layer layer) {
    if (layer != board) return true;

    if (state == STATE_NAVIGATION) {
        int boardX = columnCursor.getValue(10220220);
        int boardY = rowCursor.getValue(10220220);
        if (boardX != 0) {
			    // The offset moves by stepDir only while the result stays outside the open range
			    // (-snapThreshold, snapThreshold). A step that would land inside is skipped, so
			    // the offset stays put. The column slider takes priority when both offsets are
			    // non-zero.
			    if (! ((boardX + stepDir < snapThreshold) && (boardX + stepDir > -snapThreshold)))
                    columnCursor.setValue(10220220, boardX + stepDir);
            }
		else if (boardY != 0)
			    if (! ((boardY + stepDir < snapThreshold) && (boardY + stepDir > -snapThreshold)))
                    rowCursor.setValue(10220220, boardY + stepDir);
        }
    return true;
    }

public final boolean handleEvent(Layer layer, int kind, int eventId) {
    switch (eventId) {
        case 7:
            // Step to the neighbouring level, wrapping around at the edges
            stepDir = -stepDir;
            switch (kind) {
                case 15:
                    // The sign of value 3 picks the direction. With 3 columns, stepping forward
                    // from column 2 wraps to 0, and stepping back from 0 wraps to 2.
                    if (columnCursor.getValue(3) < 0) {
                        // This limit is pinned to the origin. The placeColumnCursor(false) call
                        // below leaves it unchanged and recomputes only the other limit from the
                        // new layout.
                        columnCursor.setValue(1, originX);
                        column++;
                        if (column == columns) column = 0;
                        }
    				else {
                        columnCursor.setValue(0, originX);
                        column--;
                        if (column < 0) column = columns - 1;
    					}
				    columnCursor.setValue(4, 9);
                    break;
                case 16:
                    if (rowCursor.getValue(3) < 0) {
                        rowCursor.setValue(1, originY);
                        row++;
                        if (row == rows) row = 0;
                        }
    				else {
                        rowCursor.setValue(0, originY);
                        row--;
                        if (row < 0) row = rows - 1;
    					}
				    rowCursor.setValue(4, 9);
                    break;
                }
            board.hide();
            GameEngine.instance.requestRepaint();
            board.show();
            layout.dispose();
            // The old page is disposed before the new one is created, so only one page layer is
            // ever held in layout.
            layout = navigator.createPage(boardId, column, row);
            placeColumnCursor(false);
            placeRowCursor(false);
            board.clear();
            board.add(layout);
            board.show();
            break;
        case 9:
            // The slide has finished, so the sliders are reset to their idle values and the board
            // snaps back to the origin before keys are accepted again.
            state = STATE_INACTIVE;
            columnCursor.setValue(3, 0);
			columnCursor.setValue(4, 7);
            rowCursor.setValue(3, 0);
			rowCursor.setValue(4, 7);
            placeColumnCursor(true);
            placeRowCursor(true);
            board.pos[0] = originX;
            board.pos[1] = originY;
            arrowPanel.show();
            arrowPanel.setSelected(dwellTime);
            updateArrows();
            navigator.onRefresh(boardId);
            break;
        default:
            break;
        }
    return true;
    }

public final void handleUpdate(Layer layer, int eventId) {
    switch (eventId) {
        case 1:
            board.pos[0] = originX;
            board.pos[1] = originY;
            placeColumnCursor(true);
            placeRowCursor(true);
            columnCursor.setValue(10220222, 0);
            columnCursor.setValue(3, 0);
            arrowPanel.show();
            arrowPanel.setSelected(dwellTime);
            updateArrows();
            state = STATE_INACTIVE;
            break;
        // This update only resumes. It leaves the slider state unchanged.
        case 12051:
            resume();
            return;
        default: return;
        }
    }

public final void dispose() {
    // borderPanel stays null until rebuildLayout runs.
    if (borderPanel != null) borderPanel.dispose();
    board.dispose();
    arrowPanel.dispose();
    }

/**
 * leftArrow and rightArrow exist here because columns is always 3 in the constructor.
 */
public final void rebuildLayout(int row) {
    int left = 0;
    originY = row;
    board.pos[1] = originY;
    leftArrow.pos[1] = originY;
    rightArrow.pos[1] = originY;
    if (borderPanel != null) borderPanel.dispose();
    borderPanel = new Container();
    Layer border;
    // The four boxes cover the area left, right, above and below the board, out to the view edges.
    // Each box takes the board's extent on the other axis.
    BoxArea box = new BoxArea(left, board.getBounds()[1], board.getBounds()[0] - left, board.getBottom() - board.getBounds()[1]);
    border = new Layer(new Animation(box));
    border.listener = this;
    border.meta[2] = 13032;
    borderPanel.add(border);
    box = new BoxArea(board.getRight(), board.getBounds()[1], GameEngine.viewWidth - board.getRight(), board.getBottom() - board.getBounds()[1]);
    border = new Layer(new Animation(box));
    border.listener = this;
    border.meta[2] = 13033;
    borderPanel.add(border);
    box = new BoxArea(board.getBounds()[0], left, board.getRight() - board.getBounds()[0], board.getBounds()[1]);
    border = new Layer(new Animation(box));
    border.listener = this;
    border.meta[2] = 13034;
    borderPanel.add(border);
    box = new BoxArea(board.getBounds()[0], board.getBottom(), board.getRight() - board.getBounds()[0], GameEngine.viewHeight - board.getBottom());
    border = new Layer(new Animation(box));
    border.listener = this;
    border.meta[2] = 13035;
    borderPanel.add(border);
    // The border copies this menu's render mode, so a menu locked before the rebuild stays locked.
    borderPanel.renderMode = renderMode;
    navigator.addLayer(borderPanel);
    borderPanel.hide();
    }
}
