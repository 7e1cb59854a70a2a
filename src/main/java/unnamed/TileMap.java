/*
 * Loads a tile map from a resource stream and keeps it drawn into an off-screen buffer that is one
 * tile larger than the screen on each axis. It also scrolls a camera across that buffer. loadMap
 * reads the header, the tile words, the sprite layers, the collision rectangles and the events,
 * then sizes the buffer; renderAt fills the buffer at a tile position. setCenter or setViewTarget
 * sets target tile and pixel positions, and beginScrollIfNeeded and advanceScroll move the view
 * toward them by stepSize pixels per frame, redrawing only the incoming row or column into the
 * buffer slot the view has left. Each paint call advances the scroll, draws the wrapped buffer in
 * four pieces, then the layers, events and a depth-keyed queue of roles, and finally rebuilds that
 * queue. Each tile word packs an image index in its top byte, a frame in the next byte and
 * solidity in the lowest byte.
 */
package unnamed;

import java.io.DataInputStream;
import java.util.Enumeration;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TileMap {
	public String mapPath;
	public int mapId;
	public String tilesetName;
	public int pixelWidth;
	public int pixelHeight;
	/**
	 * Tile words in row-major order, rows * cols of them, read straight from the map resource.
	 */
	public int[] tiles;
	public int rows;
	public int cols;
	public int tileWidth;
	public int tileHeight;
	/**
	 * Buffer size in pixels: the screen rounded up to whole tiles, plus one tile.
	 */
	public int bufWidth;
	public int bufHeight;
	/**
	 * Map pixel shown at the screen's top-left corner; moves by stepSize each scrolling frame.
	 */
	public int viewX;
	public int viewY;
	/**
	 * Buffer pixel that holds the tile at tileCol/tileRow; the buffer wraps around this point
	 * instead of being shifted.
	 */
	public int offsetX;
	public int offsetY;
	/**
	 * Pixels the view moves per frame; set from defaultStep whenever a scroll begins.
	 */
	public int stepSize;
	public int spareIndex;
	public int slideX;
	public int slideY;
	/**
	 * Map tile column and row drawn at the buffer's logical origin (offsetX, offsetY).
	 */
	public int tileCol;
	public int tileRow;
	public int bufCols;
	public int bufRows;
	/**
	 * Screen size rounded up to whole tiles; loadMap derives bufWidth and bufHeight from these.
	 */
	public int tiledWidth;
	public int tiledHeight;
	public Image buffer;
	public Graphics bufferGraphics;
	public SpriteSet backLayer;
	public SpriteSet midLayer;
	public SpriteSet frontLayer;
	public RectList collisionMap;
	public SpriteTable triggerTable;
	public SpriteLayer events;
	/**
	 * Active roles, read by keys 0 to size()-1 in the neighbour searches and by groupId in
	 * paintObjects.
	 */
	public IntHashtable objects;
	/**
	 * Roles added through addObject, keyed by the id passed in; spawnFromEvents uses the event's
	 * groupId.
	 */
	public IntHashtable placedObjects;
	public Role[] mapObjects;
	public boolean visible;
	/**
	 * Set by findAdjacentObject when setFocus is true and the hit is in placedObjects.
	 */
	public int focusIndex;
	/**
	 * 0 means idle; 1 and 2 move a whole tile toward lower or higher coordinates; 3 and 4 slide
	 * toward lower or higher coordinates near the map edge.
	 */
	public int scrollDirX;
	/**
	 * Frames per tile move, tileWidth / stepSize; 16-pixel tiles at step 8 take 2 frames.
	 */
	public int scrollStepsX;
	/**
	 * Frames already done in the current tile move; a value of 0 means the incoming column or row
	 * is still to be drawn.
	 */
	public int scrollDoneX;
	public int scrollDirY;
	public int scrollStepsY;
	public int scrollDoneY;
	public int pad1;
	public int pad2;
	/**
	 * Buffer-origin tile the scroll is heading for, clamped by setCenter to the map.
	 */
	public int targetTileX;
	public int targetTileY;
	/**
	 * Final view pixel: tile-aligned, or pinned to the map's far edge when the centred view would
	 * overrun it.
	 */
	public int targetX;
	public int targetY;
	public int defaultStep;
	public int pendingX;
	public int pendingY;
	/**
	 * Margin that centres a map narrower than the screen; readMap sets it, and it is 0 when the
	 * map is at least as wide as the screen.
	 */
	public int centerOffsetX;
	public int centerOffsetY;
	public boolean snapPending;
	/**
	 * Index of the last event hit found by hitsEvent.
	 */
	public int matchIndex;
	public ScriptRef[] scripts;
	public SortedNode drawQueue;
	public byte stateByte;
	int lookahead;
	/**
	 * Scratch rectangle for findAdjacentObject, shared with otherObject and otherRect; all three
	 * are cleared before that method returns.
	 */
	public Rect probeRect;
	Enumeration enumerator;
	Rect viewRect;
	Rect tmpRect;
	Rect tmpRect2;
	public Role otherObject;
	public Rect otherRect;
	/**
	 * While true, setCenter, setViewTarget and beginScrollIfNeeded do nothing; a tile move already
	 * in progress still finishes in advanceScroll.
	 */
	public boolean viewFrozen;
	Role currentObject;
	/**
	 * Remaining shake in units that paint reduces by 80 per frame, so a value of 400 lasts five
	 * frames.
	 */
	public int shakeTime;
	public boolean shaking;

	/**
	 * Chooses a step that never exceeds tileWidth and always divides it, stores it as defaultStep,
	 * and returns it; a negative request reuses defaultStep. With tileWidth 16 and a request of 6,
	 * the loop tries 5 (16 % 5 = 1) and then 4, which divides, so the step is 4.
	 */
	public int chooseStep(int requestedStep) {
		int step;
		if (requestedStep < 0) {
			step = this.defaultStep;
		} else {
			step = requestedStep;
			if (step > tileWidth) {
				step = tileWidth;
			}

			// shrink the step until it divides the tile width
			if (tileWidth % step != 0) {
				while (tileWidth % --step != 0)
					;
			}

			this.defaultStep = step;
		}
		return step;
	}

	/**
	 * Defaults are set before loadMap, which reads the map and creates an empty buffer; nothing is
	 * drawn until renderAt or scrollToTile runs.
	 */
	public TileMap(int mapId) {
		this.probeRect = null;
		this.otherObject = null;
		this.viewRect = null;
		this.tmpRect = null;
		this.tmpRect2 = null;
		this.currentObject = null;
		this.shaking = false;
		this.shakeTime = 0;
		this.viewFrozen = false;
		this.pad1 = 0;
		this.pad2 = 0;
		this.matchIndex = 0;
		this.stepSize = 8;
		this.defaultStep = 8;
		this.scrollDirX = 0;
		this.scrollStepsX = 0;
		this.scrollDoneX = 0;
		this.scrollDirY = 0;
		this.scrollStepsY = 0;
		this.scrollDoneY = 0;
		this.stateByte = 0;
		this.spareIndex = -1;
		this.visible = true;
		this.focusIndex = -1;
		this.lookahead = 2;
		this.loadMap(mapId);
	}

	/**
	 * Builds five scripts named from a prefix, the map id and ".scr". The slots are not in prefix
	 * order: "me" goes to slot 1 and "mt" to slot 2.
	 */
	public void loadScripts() {
		this.scripts = new ScriptRef[5];
		String path = new StringBuffer().append("mc").append(this.mapId).append(".scr").toString();
		this.scripts[0] = new ScriptRef(new Script(path));
		path = null;
		path = new StringBuffer().append("mt").append(this.mapId).append(".scr").toString();
		this.scripts[2] = new ScriptRef(new Script(path));
		path = null;
		path = new StringBuffer().append("me").append(this.mapId).append(".scr").toString();
		this.scripts[1] = new ScriptRef(new Script(path));
		path = null;
		path = new StringBuffer().append("ml").append(this.mapId).append(".scr").toString();
		this.scripts[3] = new ScriptRef(new Script(path));
		path = null;
		path = new StringBuffer().append("mi").append(this.mapId).append(".scr").toString();
		this.scripts[4] = new ScriptRef(new Script(path));
		path = null;
		System.gc();
	}

	/**
	 * Requires loadScripts to have run, and leaves scripts null. A script that the runner is
	 * executing is re-entered from a copy loaded by the runner, at the same position, before its
	 * ScriptRef is released.
	 */
	public void unloadScripts() {
		for (int i = 0; i < this.scripts.length; ++i) {
			if (this.scripts[i] != null) {
				if (MainCanvas.instance.scriptRunner.currentCode == null) {
					this.scripts[i].release();
					this.scripts[i] = null;
				} else {
					// the running script belongs to this map: reload it and keep its position
					if (MainCanvas.instance.scriptRunner.currentCode.scriptName
							.equals(this.scripts[i].script.scriptName)) {
						int pos = MainCanvas.instance.scriptRunner.currentCode.position;
						MainCanvas.instance.scriptRunner.returnToCaller();
						MainCanvas.instance.scriptRunner
								.enterScript(MainCanvas.instance.scriptRunner.loadScript(this.scripts[i].script.scriptName));
						MainCanvas.instance.scriptRunner.currentCode.position = pos;
					}

					this.scripts[i].release();
					this.scripts[i] = null;
				}
			}
		}

		this.scripts = null;
	}

	public void loadMap(int mapId) {
		// mapId is set before readMap because the event layer is built with it.
		this.mapPath = new StringBuffer().append("/maps/").append(mapId).toString();
		this.mapId = mapId;
		this.loadScripts();
		this.resetScrollState();
		DataInputStream in = ResourceLoader.openResource(this.mapPath);
		// readMap catches its own exceptions, so a short or missing resource leaves later fields
		// unset instead of throwing here, and the stream is still closed.
		this.readMap(in);
		ResourceLoader.closeQuietly(in);
		this.initLists();
		// The screen in whole tiles, rounded up: a 200-pixel height with 16-pixel tiles gives 12
		// rows with 8 left over, so 13.
		int rows = PhoneConfig.height / this.tileHeight;
		if (PhoneConfig.height % this.tileHeight != 0) {
			++rows;
		}

		int cols = PhoneConfig.width / this.tileWidth;
		if (PhoneConfig.width % this.tileWidth != 0) {
			++cols;
		}

		// The buffer is the screen rounded up to whole tiles plus one spare tile on each axis,
		// which takes the incoming column or row while scrolling. A 180-wide screen with 16-pixel
		// tiles gives 12 columns, tiledWidth 192 and bufWidth 208.
		this.tiledWidth = cols * this.tileWidth;
		this.tiledHeight = rows * this.tileHeight;
		this.bufWidth = this.tiledWidth + this.tileWidth;
		this.bufHeight = this.tiledHeight + this.tileHeight;
		this.bufCols = this.bufWidth / this.tileWidth;
		this.bufRows = this.bufHeight / this.tileHeight;
		this.buffer = Image.createImage(this.bufWidth, this.bufHeight);
		this.bufferGraphics = this.buffer.getGraphics();
	}

	public void loadTileImages() {
		for (int i = 0; i < this.tiles.length; ++i) {
			// Top byte of the tile word: masking with 0xFF000000 and shifting without sign gives
			// an image index from 0 to 255. acquire is called once per tile cell, and
			// releaseTileImages makes the matching release calls.
			int idx = (this.tiles[i] & -16777216) >>> 24;
			ImageManager.acquire(idx);
		}

	}

	public void releaseTileImages() {
		for (int i = 0; i < this.tiles.length; ++i) {
			int img = (this.tiles[i] & -16777216) >>> 24;
			ImageManager.release(img);
		}

	}

	public void scrollToTile(int row, int col) {
		// Fixed step of 8 pixels, then the centre point is one tile to the right of the given
		// column.
		this.defaultStep = 8;
		this.stepSize = this.defaultStep;
		this.setCenter(col * this.tileWidth + this.tileWidth, row * this.tileHeight, 8);
		// Draws straight at the computed target, so no scroll animation is played; the target is
		// passed as row, then column.
		this.renderAt(this.targetTileY, this.targetTileX);
	}

	/**
	 * Redraws the whole buffer with the given tile at its origin, after clearing it to colour 0.
	 * On an axis where the map fits the screen, view, offset and tile position are pinned to 0.
	 */
	public void renderAt(int row, int col) {
		this.bufferGraphics.setColor(0);
		this.bufferGraphics.fillRect(0, 0, this.bufWidth, this.bufHeight);
		this.loadTileImages();
		this.tileCol = col;
		this.tileRow = row;
		this.slideX = 0;
		this.slideY = 0;
		this.viewX = this.tileCol * this.tileWidth;
		this.viewY = this.tileRow * this.tileHeight;
		if (this.pixelWidth <= PhoneConfig.width) {
			this.viewX = 0;
			this.offsetX = 0;
			this.tileCol = 0;
		}

		if (this.pixelHeight <= PhoneConfig.height) {
			this.viewY = 0;
			this.offsetY = 0;
			this.tileRow = 0;
		}

		// When the target is the map's bottom-most view and the tile-aligned viewY differs from
		// it, the view jumps there directly.
		if (this.targetY != this.viewY && this.targetY == this.pixelHeight - PhoneConfig.height) {
			this.viewY = this.pixelHeight - PhoneConfig.height;
			this.stepSize = this.defaultStep;
		}

		// A full redraw starts the wrapped buffer at its own origin.
		this.offsetX = 0;
		this.offsetY = 0;

		// bufRows rows of bufCols tiles; rows past the map's end are skipped and short rows are
		// trimmed, which leaves those areas cleared.
		for (int i = 0; i < this.bufRows; ++i) {
			this.drawTileRow(this.offsetX, this.offsetY + i * this.tileHeight, this.tileRow + i, this.tileCol,
					this.bufCols);
		}

		// The queue is rebuilt at once so the first paint has roles to draw.
		this.updateDrawQueue();
	}

	public void dispose() {
		// Roles, layers and tables are released before removeEvents, which still reads the event
		// arrays, so events is released only after it; the scripts are unloaded last.
		if (this.tiles != null) {
			this.releaseTileImages();
		}

		if (this.drawQueue != null) {
			this.drawQueue.clear();
			this.drawQueue = null;
		}

		this.tiles = null;
		if (this.backLayer != null) {
			this.backLayer.dispose();
		}

		this.backLayer = null;
		if (this.frontLayer != null) {
			this.frontLayer.dispose();
		}

		this.frontLayer = null;
		if (this.midLayer != null) {
			this.midLayer.dispose();
		}

		this.midLayer = null;
		if (this.collisionMap != null) {
			this.collisionMap.clear();
		}

		this.collisionMap = null;
		if (this.triggerTable != null) {
			this.triggerTable.dispose();
		}

		this.triggerTable = null;
		this.buffer = null;
		this.bufferGraphics = null;
		if (this.objects != null) {
			this.objects.clear();
		}

		this.objects = null;
		if (this.mapObjects != null) {
			for (int i = 0; i < this.mapObjects.length; ++i) {
				this.mapObjects[i].dispose();
				this.mapObjects[i] = null;
			}
		}

		this.mapObjects = null;
		this.removeEvents();
		if (this.events != null) {
			this.events.release();
		}

		this.events = null;
		this.unloadScripts();
	}

	/**
	 * Draws length tiles of one map row into the buffer starting at (x, y); a row at or past rows
	 * draws nothing, and length is cut at the map's right edge.
	 */
	public void drawTileRow(int x, int y, int row, int col, int length) {
		if (row < this.rows) {
			if (length + col > this.cols) {
				length = this.cols - col;
			}

			int i = row * this.cols + col;
			int idx = -1;
			int fr = 0;

			for (int x1 = 0; x1 < length; ++x1) {
				// The x position wraps at bufWidth, so a row begun mid-buffer continues at the
				// left: with bufWidth 208, 16-pixel tiles and x 160, tiles go to 160, 176, 192 and
				// then 0.
				if (x >= this.bufWidth) {
					x = 0;
				}

				// tile word: image index in the top byte, frame in the next byte
				fr = this.tiles[i];
				idx = (fr & -16777216) >>> 24;
				fr = (fr & 16711680) >>> 16;
				if (idx >= 0) {
					ImageManager.drawFrameClipped(this.bufferGraphics, idx, fr, x, y, this.tileWidth, this.tileHeight, 0);
				}

				++i;
				x += this.tileWidth;
			}

		}
	}

	/**
	 * Column counterpart of drawTileRow: the index steps by cols per tile, y wraps at bufHeight,
	 * and height is cut at the map's bottom.
	 */
	public void drawTileColumn(int x, int y, int col, int row, int height) {
		if (col < this.cols) {
			if (height + row > this.rows) {
				height = this.rows - row;
			}

			int i = row * this.cols + col;
			int idx = -1;
			int fr = 0;

			for (int y1 = 0; y1 < height; ++y1) {
				if (y >= this.bufHeight) {
					y = 0;
				}

				fr = this.tiles[i];
				idx = (fr & -16777216) >>> 24;
				fr = (fr & 16711680) >>> 16;
				if (idx >= 0) {
					ImageManager.drawFrameClipped(this.bufferGraphics, idx, fr, x, y, this.tileWidth, this.tileHeight, 0);
				}

				i += this.cols;
				y += this.tileHeight;
			}

		}
	}

	public boolean isSolidPixel(int x, int y) {
		// Integer division maps a pixel to the tile containing it; x 35 with 16-pixel tiles is
		// column 2.
		int row = y / this.tileHeight;
		int col = x / this.tileWidth;
		return this.isSolidTile(row, col);
	}

	public boolean isSolidTile(int row, int col) {
		int tileIndex = row * this.cols + col;
		// An index at or past the end of the tile array counts as solid, so the area below the
		// last row blocks movement.
		if (tileIndex >= this.tiles.length) {
			return true;
		} else {
			// the lowest byte of a tile word holds its solidity
			int solidType = this.tiles[tileIndex] & 255;
			// The 0xFF mask gives 0 to 255, so any nonzero solidity byte means solid.
			return solidType > 0;
		}
	}

	public boolean hitsCollision(int x, int y, int width, int height) {
		// Linear scan: the first collision rectangle overlapping the box gives true.
		int count = this.collisionMap.count;

		for (int i = 0; i < count; ++i) {
			if (MathUtil.rectOverlap(x, y, width, height, this.collisionMap.rects[i].x,
					this.collisionMap.rects[i].y, this.collisionMap.rects[i].width,
					this.collisionMap.rects[i].height)) {
				return true;
			}
		}

		return false;
	}

	public boolean hitsEvent(Rect bounds) {
		if (bounds == null) {
			return false;
		} else {
			// A null bounds returns before this point, so events is read only for real queries.
			int count = this.events.count;
			Rect eventBounds = null;

			for (int i = 0; i < count; ++i) {
				// Only visible entries with a negative role id are tested. matchIndex is set on the
				// first hit and left unchanged on a miss.
				if (this.events.visible[i] && this.events.roleIds[i] < 0) {
					eventBounds = this.events.getBox(i);
					if (eventBounds != null && MathUtil.rectsIntersect(bounds, eventBounds)) {
						this.matchIndex = i;
						return true;
					}
				}
			}

			return false;
		}
	}

	/**
	 * Active objects are checked first, by keys 0 to size()-1, then placedObjects. This
	 * returns the groupId of the first hit, or -1. The scratch fields are cleared before
	 * returning.
	 */
	public int findAdjacentObject(Role source, int distance, byte direction, boolean setFocus) {
		int count = this.objects.size();
		this.otherObject = null;
		// The source's bounds at its current position, reshaped below; a direction outside 0 to 3
		// leaves the full bounds as the probe.
		this.probeRect = source.sprite.boundsAt(source.posX, source.posY);
		this.otherRect = null;
		// turn the bounds into a one pixel thick probe on the given side
		switch (direction) {
		case 0:
			this.probeRect.y -= distance;
			this.probeRect.height = 1;
			break;
		case 1:
			// For a downward probe with y 40, height 16 and distance 2, the strip sits at y 58,
			// just below the bottom edge plus the gap.
			this.probeRect.y += distance + this.probeRect.height;
			this.probeRect.height = 1;
			break;
		case 2:
			this.probeRect.x -= distance;
			this.probeRect.width = 1;
			break;
		case 3:
			this.probeRect.x += distance + this.probeRect.width;
			this.probeRect.width = 1;
			break;
		}

		int result = -1;

		for (int i = 0; i < count; ++i) {
			this.otherObject = (Role) this.objects.get(i);
			// The source itself and roles with no sprite are skipped.
			if (this.otherObject != source && this.otherObject.sprite != null) {
				this.otherRect = this.otherObject.sprite.boundsAt(this.otherObject.posX, this.otherObject.posY);
				if (this.otherRect != null) {
					if (MathUtil.rectsIntersect(this.probeRect, this.otherRect)) {
						result = this.otherObject.groupId;
						// The scratch fields are cleared on the way out so no role stays
						// referenced after the call.
						this.otherObject = null;
						this.otherRect = null;
						this.probeRect = null;
						return result;
					}

					this.otherObject = null;
					this.otherRect = null;
				}
			}
		}

		this.enumerator = this.placedObjects.elements();

		while (this.enumerator.hasMoreElements()) {
			this.otherObject = (Role) this.enumerator.nextElement();
			if (this.otherObject != source && this.otherObject.sprite != null) {
				this.otherRect = this.otherObject.sprite.boundsAt(this.otherObject.posX, this.otherObject.posY);
				if (this.otherRect != null) {
					if (MathUtil.rectsIntersect(this.probeRect, this.otherRect)) {
						result = this.otherObject.groupId;
						// Focus is set only for hits in placedObjects. A mode 2 target gives
						// focus to the source instead.
						if (setFocus) {
							switch (this.otherObject.stats.result) {
							case 2:
								this.focusIndex = source.groupId;
								break;
							default:
								this.focusIndex = this.otherObject.groupId;
							}
						}

						this.otherObject = null;
						this.otherRect = null;
						this.probeRect = null;
						return result;
					}

					this.otherObject = null;
					this.otherRect = null;
				}
			}
		}

		this.probeRect = null;
		return result;
	}

	public Role findBlocker(Role actor) {
		// The actor's bounds, moved one whole tile in the facing direction while keeping their
		// size, so any role within that tile overlaps. With 16-pixel tiles and direction 2, x 64
		// becomes 48.
		Rect aR = actor.sprite.boundsAt(actor.posX, actor.posY);
		int x = aR.x;
		int y = aR.y;
		switch (actor.direction) {
		case 0:
			y -= this.tileHeight;
			break;
		case 1:
			y += this.tileHeight;
			break;
		case 2:
			x -= this.tileWidth;
			break;
		case 3:
			x += this.tileWidth;
			break;
		}

		aR.x = x;
		aR.y = y;
		int count = this.objects.size();
		Role target = null;

		Rect tR2;
		for (int i = 0; i < count; ++i) {
			target = (Role) this.objects.get(i);
			if (target != actor) {
				tR2 = target.sprite.boundsAt(target.posX, target.posY);
				if (MathUtil.rectsIntersect(aR, tR2)) {
					return target;
				}
			}
		}

		// Placed roles are tested only after every active role, so an active role wins when both
		// overlap.
		for (Enumeration en = this.placedObjects.elements(); en.hasMoreElements(); tR2 = null) {
			target = (Role) en.nextElement();
			if (target != actor && target.sprite != null) {
				tR2 = target.sprite.boundsAt(target.posX, target.posY);
				if (tR2 != null && MathUtil.rectsIntersect(aR, tR2)) {
					return target;
				}
			}
		}

		return null;
	}

	/**
	 * Starts the next move toward the target and returns true if one began. It returns false while
	 * frozen or while a direction is still set.
	 */
	public boolean beginScrollIfNeeded() {
		if (this.viewFrozen) {
			return false;
		} else {
			boolean scrolled = false;
			if (this.scrollDirX != 0 || this.scrollDirY != 0) {
				return false;
			} else if (this.tileCol == this.targetTileX && this.tileRow == this.targetTileY) {
				// tile position reached: slide the remaining pixels toward the map edge
				if (this.targetY != this.viewY && this.targetY == this.pixelHeight - PhoneConfig.height) {
					this.scrollDirY = 4;
					this.stepSize = this.defaultStep;
					scrolled = true;
				} else if (this.targetY != this.viewY && this.viewY == this.pixelHeight - PhoneConfig.height
						&& this.pixelHeight - PhoneConfig.height >= 0) {
					this.scrollDirY = 3;
					this.stepSize = this.defaultStep;
					scrolled = true;
				}

				if (this.targetX != this.viewX && this.targetX == this.pixelWidth - PhoneConfig.width) {
					this.scrollDirX = 4;
					this.stepSize = this.defaultStep;
					scrolled = true;
				} else if (this.targetX != this.viewX && this.viewX == this.pixelWidth - PhoneConfig.width
						&& this.pixelWidth - PhoneConfig.width >= 0) {
					this.scrollDirX = 3;
					this.stepSize = this.defaultStep;
					scrolled = true;
				}

				return scrolled;
			} else {
				// A new tile move: the frame counts are rebuilt from defaultStep, and the axes are
				// set independently so a diagonal target moves on both at once.
				this.stepSize = this.defaultStep;

				this.scrollStepsX = this.tileWidth / this.stepSize;
				this.scrollStepsY = this.tileHeight / this.stepSize;
				this.scrollDoneX = 0;
				this.scrollDoneY = 0;
				if (this.tileCol > this.targetTileX) {
					this.scrollDirX = 1;
					scrolled = true;
				} else if (this.tileCol < this.targetTileX) {
					this.scrollDirX = 2;
					scrolled = true;
				}

				if (this.tileRow > this.targetTileY) {
					this.scrollDirY = 1;
					scrolled = true;
				} else if (this.tileRow < this.targetTileY) {
					this.scrollDirY = 2;
					scrolled = true;
				}

				return true;
			}
		}
	}

	/**
	 * Converts a tile position to pixels and centres on it; a pending snap is cancelled.
	 */
	public void setViewTarget(int row, int col, int step) {
		if (!this.viewFrozen) {
			this.snapPending = false;
			this.setCenter(col * this.tileWidth, row * this.tileHeight, step);
		}
	}

	/**
	 * Updates defaultStep, then sets the targets on each axis where the map is larger than the
	 * screen. The target tile puts x near the middle of the buffer: with bufWidth 208 and 16-pixel
	 * tiles, (208 - 16) >> 1 is 96, so x 400 gives tile (400 - 96) / 16 = 19. On a 180-wide
	 * screen, targetX starts as 400 - 90 = 310; if that view stays inside the map it becomes
	 * tile-aligned at 19 * 16 = 304.
	 */
	public void setCenter(int x, int y, int step) {
		if (!this.viewFrozen) {
			this.chooseStep(step);
			if (this.pixelWidth > PhoneConfig.width) {
				this.targetTileX = (x - (this.bufWidth - this.tileWidth >> 1)) / this.tileWidth;
				this.targetX = x;
				this.targetX -= PhoneConfig.width >> 1;
				if (this.targetX + PhoneConfig.width > this.pixelWidth) {
					this.targetX = this.pixelWidth - PhoneConfig.width;
				} else {
					this.targetX = this.targetTileX * this.tileWidth;
				}

				if (this.targetX < 0) {
					this.targetX = 0;
				}

				if (this.targetTileX < 0) {
					this.targetTileX = 0;
				}

				// The buffer origin is kept from running past the map: with 40 columns and 13
				// buffer columns the largest origin is 28.
				if (this.targetTileX + this.bufCols > this.cols) {
					this.targetTileX = this.cols - this.bufCols + 1;
				}
			}

			if (this.pixelHeight > PhoneConfig.height) {
				this.targetTileY = (y - (this.bufHeight - this.tileHeight >> 1)) / this.tileHeight;
				this.targetY = y;
				this.targetY -= PhoneConfig.height >> 1;
				if (this.targetY + PhoneConfig.height > this.pixelHeight) {
					this.targetY = this.pixelHeight - PhoneConfig.height;
				} else {
					this.targetY = this.targetTileY * this.tileHeight;
				}

				if (this.targetY < 0) {
					this.targetY = 0;
				}

				if (this.targetTileY < 0) {
					this.targetTileY = 0;
				}

				if (this.targetTileY + this.bufRows > this.rows) {
					this.targetTileY = this.rows - this.bufRows + 1;
				}
			}

		}
	}

	/**
	 * True while a move is in progress or the tile position still differs from the target.
	 */
	public boolean isScrolling() {
		return this.scrollDirX == 0 && this.scrollDirY == 0 && this.tileCol == this.targetTileX
				&& this.tileRow == this.targetTileY ? false : true;
	}

	public boolean advanceScroll() {
		boolean scrolling = false;
		// directions: 1 and 2 move by whole tiles, 3 and 4 slide toward the map edge
		switch (this.scrollDirX) {
		case 1:
			if (this.viewX == 0) {
				this.scrollDirX = 0;
			} else {
				// First frame of a move toward lower x: the origin steps back one slot, wrapping
				// to the last slot, and the newly exposed column is drawn there before the view
				// moves.
				if (this.scrollDoneX == 0) {
					this.offsetX -= this.tileWidth;
					if (this.offsetX < 0) {
						this.offsetX = this.bufWidth - this.tileWidth;
					}

					--this.tileCol;
					this.drawTileColumn(this.offsetX, this.offsetY, this.tileCol, this.tileRow, this.bufRows);
				}

				this.viewX -= this.stepSize;
				++this.scrollDoneX;
				if (this.scrollDoneX == this.scrollStepsX) {
					this.scrollDirX = 0;
				} else {
					scrolling = true;
				}
			}
			break;
		case 2:
			// Stops when the view, less one tile, already reaches the map's right edge.
			if (this.viewX + PhoneConfig.width - this.tileWidth >= this.pixelWidth) {
				this.scrollDirX = 0;
			} else {
				// The incoming column, tileCol + bufCols - 1, goes into the slot just before
				// offsetX, which paint shows rightmost. With bufCols 13 and tileCol 5 that is
				// column 17; when offsetX is 0 the slot is the last one.
				if (this.scrollDoneX == 0) {
					if (this.offsetX - this.tileWidth < 0) {
						this.drawTileColumn(this.bufWidth - this.tileWidth, this.offsetY,
								this.tileCol + this.bufCols - 1, this.tileRow, this.bufRows);
					} else {
						this.drawTileColumn(this.offsetX - this.tileWidth, this.offsetY,
								this.tileCol + this.bufCols - 1, this.tileRow, this.bufRows);
					}
				}

				this.viewX += this.stepSize;
				++this.scrollDoneX;
				if (this.scrollDoneX == this.scrollStepsX) {
					// The origin and tileCol advance only after the last frame, because the view
					// has then moved a whole tile.
					this.offsetX += this.tileWidth;
					if (this.offsetX > this.bufWidth) {
						this.offsetX = this.tileWidth;
					}

					this.scrollDirX = 0;
					++this.tileCol;
				} else {
					scrolling = true;
				}
			}
			break;
		case 3:
			this.viewX -= this.stepSize;
			// The lower bound equals pixelWidth - tiledWidth, the tile-aligned view. A 640-wide
			// map with tiledWidth 192 slides down to 448, while type 4 slides up to 640 - 180 =
			// 460.
			if (this.viewX <= this.pixelWidth - this.bufCols * this.tileWidth + this.tileWidth) {
				this.viewX = this.pixelWidth - this.bufCols * this.tileWidth + this.tileWidth;
				this.scrollDirX = 0;
			}
			break;
		case 4:
			this.viewX += this.stepSize;
			// Overshoot from a step that does not land exactly is clamped to the edge view.
			if (this.viewX >= this.pixelWidth - PhoneConfig.width) {
				this.viewX = this.pixelWidth - PhoneConfig.width;
				this.scrollDirX = 0;
			}
		}

		switch (this.scrollDirY) {
		case 1:
			if (this.viewY == 0) {
				this.scrollDirY = 0;
			} else {
				if (this.scrollDoneY == 0) {
					this.offsetY -= this.tileHeight;
					if (this.offsetY < 0) {
						this.offsetY = this.bufHeight - this.tileHeight;
					}

					--this.tileRow;
					this.drawTileRow(this.offsetX, this.offsetY, this.tileRow, this.tileCol, this.bufCols);
				}

				this.viewY -= this.stepSize;
				++this.scrollDoneY;
				if (this.scrollDoneY == this.scrollStepsY) {
					this.scrollDirY = 0;
				} else {
					scrolling = true;
				}
			}
			break;
		case 2:
			if (this.viewY + PhoneConfig.height >= this.pixelHeight) {
				this.scrollDirY = 0;
			} else {
				if (this.scrollDoneY == 0) {
					if (this.offsetY - this.tileHeight < 0) {
						this.drawTileRow(this.offsetX, this.bufHeight - this.tileHeight, this.tileRow + this.bufRows - 1,
								this.tileCol, this.bufCols);
					} else {
						this.drawTileRow(this.offsetX, this.offsetY - this.tileHeight, this.tileRow + this.bufRows - 1,
								this.tileCol, this.bufCols);
					}
				}

				this.viewY += this.stepSize;
				++this.scrollDoneY;
				if (this.scrollDoneY == this.scrollStepsY) {
					this.offsetY += this.tileHeight;
					if (this.offsetY > this.bufHeight) {
						this.offsetY = this.tileHeight;
					}

					this.scrollDirY = 0;
					++this.tileRow;
				} else {
					scrolling = true;
				}
			}
			break;
		case 3:
			this.viewY -= this.stepSize;
			if (this.viewY <= this.pixelHeight - this.bufRows * this.tileHeight + this.tileHeight) {
				this.viewY = this.pixelHeight - this.bufRows * this.tileHeight + this.tileHeight;
				this.scrollDirY = 0;
			}
			break;
		case 4:
			this.viewY += this.stepSize;
			if (this.viewY >= this.pixelHeight - PhoneConfig.height) {
				this.viewY = this.pixelHeight - PhoneConfig.height;
				this.scrollDirY = 0;
			}
		}

		// When no tile move has frames left, the next move toward the target is set up for the
		// following call; slides never set scrolling, so they also reach this point.
		if (!scrolling) {
			this.beginScrollIfNeeded();
		}

		return scrolling;
	}

	/**
	 * A null role is ignored; otherwise the role is activated and stored under id.
	 */
	public void addObject(int id, Role role) {
		if (role == null) {
			return;
		}

		role.setActive(true);
		this.placedObjects.put(id, role);
	}

	/**
	 * The role is deactivated before it leaves the table; an unknown id does nothing.
	 */
	public void removeObject(int id) {
		if (this.placedObjects.containsKey(id)) {
			Role act = (Role) this.placedObjects.get(id);
			if (act != null) {
				act.setActive(false);
				act = null;
			}

			this.placedObjects.remove(id);
		}
	}

	/**
	 * Rebuilds the paint queue from roles and pieces that meet the view. The third argument to
	 * insert is the depth key: the bottom edge for layer pieces and events, and posY for roles.
	 * The shared SortedNode counter is reset with it.
	 */
	public void updateDrawQueue() {
		SortedNode.count = 0;
		this.drawQueue.clear();
		if (this.viewRect == null) {
			this.viewRect = Rect.of(this.viewX, this.viewY, PhoneConfig.width, PhoneConfig.height);
		} else {
			this.viewRect.x = this.viewX;
			this.viewRect.y = this.viewY;
			this.viewRect.width = PhoneConfig.width;
			this.viewRect.height = PhoneConfig.height;
		}

		if (this.tmpRect == null) {
			this.tmpRect = new Rect();
		}

		if (this.tmpRect2 == null) {
			this.tmpRect2 = new Rect();
		}

		// queue kinds: 0 layer piece, 1 object, 2 event sprite, 3 placed object
		int i;
		for (i = 0; i < this.midLayer.count; ++i) {
			this.midLayer.getBounds(i, this.tmpRect);
			if (MathUtil.rectsIntersect(this.viewRect, this.tmpRect)) {
				this.midLayer.getBounds(i, this.tmpRect2);
				this.drawQueue.insert(i, (byte) 0, this.tmpRect2.y + this.tmpRect2.height);
			}
		}

		// Only events with a negative role id are queued; the others appear as roles through
		// spawnFromEvents.
		int eventCount = this.events.count;

		for (i = 0; i < eventCount; ++i) {
			if (this.events.roleIds[i] < 0) {
				if (MathUtil.rectOverlap(this.viewX, this.viewY, PhoneConfig.width, PhoneConfig.height,
						this.events.xs[i] + this.events.boxes[i].x, this.events.ys[i] + this.events.boxes[i].y,
						this.events.boxes[i].width, this.events.boxes[i].height)) {
					this.drawQueue.insert(i, (byte) 2,
							this.events.ys[i] + this.events.boxes[i].y + this.events.boxes[i].height);
				}
			}
		}

		Enumeration en = this.objects.elements();

		while (en.hasMoreElements()) {
			this.currentObject = (Role) en.nextElement();
			this.currentObject.sprite.fillBounds(this.tmpRect);
			// A role with negative posX is queued without the visibility test.
			if (this.currentObject.posX >= 0
					&& !MathUtil.rectOverlap(this.viewRect.x, this.viewRect.y, this.viewRect.width, this.viewRect.height,
							this.currentObject.posX + this.tmpRect.x, this.currentObject.posY + this.tmpRect.y,
							this.tmpRect.width, this.tmpRect.height)) {
				continue;
			}

			this.drawQueue.insert(this.currentObject.groupId, (byte) 1, this.currentObject.posY);
		}

		en = this.placedObjects.elements();
		while (en.hasMoreElements()) {
			this.currentObject = (Role) en.nextElement();
			if (this.currentObject.sprite != null) {
				// Placed objects get their animation set up here the first time they are queued.
				if (this.currentObject.sprite.currentZone == null) {
					this.currentObject.sprite.initAnimation();
					this.currentObject.refreshSprite();
				}

				this.currentObject.sprite.fillBounds(this.tmpRect);
				if (this.currentObject.posX >= 0
						&& !MathUtil.rectOverlap(this.viewRect.x, this.viewRect.y, this.viewRect.width, this.viewRect.height,
								this.currentObject.posX + this.tmpRect.x, this.currentObject.posY + this.tmpRect.y,
								this.tmpRect.width, this.tmpRect.height)) {
					continue;
				}

				this.drawQueue.insert(this.currentObject.groupId, (byte) 3, this.currentObject.posY);
			}
		}

	}

	public void paintObjects(Graphics g, int offsetX, int offsetY) {
		// The head node itself is never painted; the walk starts at its successor.
		SortedNode nodePtr = this.drawQueue.next;
		Role current = null;

		while (nodePtr != null) {
			switch (nodePtr.kind) {
			case 0:
				this.midLayer.drawAt(nodePtr.index, g, offsetX, offsetY);
				break;
			// Kind 1 is looked up in objects and kind 3 in placedObjects, both by the key stored
			// at insert, which is groupId.
			case 1:
			case 3:
				switch (nodePtr.kind) {
				case 1:
					current = (Role) this.objects.get(nodePtr.index);
					break;
				case 3:
					current = (Role) this.placedObjects.get(nodePtr.index);
				case 2:
				default:
					break;
				}

				if (current != null) {
					current.paint(g, offsetX, offsetY);
				}
				break;
			case 2:
				this.events.drawSprite(nodePtr.index, g, offsetX, offsetY);
			}

			nodePtr = nodePtr.next;
		}

		if (current != null) {
			current = null;
		}

	}

	public void paint(Graphics g, int offsetX, int offsetY) {
		if (this.buffer != null) {
			// The scroll advances before drawing, so the view pixels used below are this frame's.
			this.advanceScroll();
			int vX = this.viewX;
			int vY = this.viewY;
			// Screen position of tile column tileCol, where buffer pixel offsetX must land; a
			// centred narrow map uses its margin instead.
			int dO_x = this.tileCol * this.tileWidth - vX;
			int dO_y = this.tileRow * this.tileHeight - vY;
			if (this.centerOffsetX > 0) {
				dO_x = this.centerOffsetX - vX;
			}

			if (this.centerOffsetY > 0) {
				dO_y = this.centerOffsetY - vY;
			}

			int actShakeX;
			if (this.shaking) {
				// The shake magnitude comes from randomRange(0, 4) with a random sign. Adding it
				// to vX and subtracting it from dO_x shifts the tiles and the layers by the same
				// amount.
				actShakeX = MathUtil.randomRange(0, 4);
				int actShakeY = MathUtil.randomRange(0, 4);
				if (MathUtil.randomRange(0, 100) > 50) {
					actShakeX = -actShakeX;
				}

				if (MathUtil.randomRange(0, 100) > 50) {
					actShakeY = -actShakeY;
				}

				vX += actShakeX;
				vY += actShakeY;
				dO_x -= actShakeX;
				dO_y -= actShakeY;
				this.shakeTime -= 80;
				if (this.shakeTime <= 0) {
					this.shakeTime = 0;
					this.shaking = false;
				}
			}

			ImageManager.drawBox(g, 0, 0, PhoneConfig.width, PhoneConfig.height, 0, true);
			g.setClip(0, 0, PhoneConfig.width, PhoneConfig.height);
			// the tile buffer wraps around, so it is drawn in four pieces
			g.drawImage(this.buffer, dO_x - this.offsetX, dO_y - this.offsetY, 0);
			// Width of the buffer from offsetX to its end. With bufWidth 208 and offsetX 48,
			// buffer columns 48 to 207 land at dO_x, and columns 0 to 47 land 160 pixels to the
			// right of it.
			actShakeX = this.bufWidth - this.offsetX;
			int actShakeY1 = this.bufHeight - this.offsetY;
			g.drawImage(this.buffer, dO_x + actShakeX, dO_y - this.offsetY, 0);
			g.drawImage(this.buffer, dO_x - this.offsetX, dO_y + actShakeY1, 0);
			g.drawImage(this.buffer, dO_x + actShakeX, dO_y + actShakeY1, 0);
			// Layers use the camera origin less the centring margin and are drawn in this order:
			// back layer, event ranges 0 and 1, queued roles, front layer.
			this.backLayer.drawClipped(g, vX - this.centerOffsetX, vY - this.centerOffsetY, this.bufWidth,
					this.bufHeight);
			this.events.drawRange((byte) 0, g, vX - this.centerOffsetX, vY - this.centerOffsetY, this.bufWidth,
					this.bufHeight);
			this.events.drawRange((byte) 1, g, vX - this.centerOffsetX, vY - this.centerOffsetY, this.bufWidth,
					this.bufHeight);
			this.paintObjects(g, vX - this.centerOffsetX, vY - this.centerOffsetY);
			this.frontLayer.drawClipped(g, vX - this.centerOffsetX, vY - this.centerOffsetY, this.bufWidth,
					this.bufHeight);
			// Covers the margins on both sides of a map narrower than the screen, drawn over
			// anything that spilled into them.
			if (this.centerOffsetX > 0) {
				ImageManager.drawBox(g, 0, 0, this.centerOffsetX, this.buffer.getHeight(), 0, true);
				ImageManager.drawBox(g, PhoneConfig.width - this.centerOffsetX, 0, this.centerOffsetX,
						this.buffer.getHeight(), 0, true);
			}

			if (this.centerOffsetY > 0) {
				ImageManager.drawBox(g, 0, 0, this.buffer.getWidth(), this.centerOffsetY, 0, true);
				ImageManager.drawBox(g, 0, PhoneConfig.height - this.centerOffsetY, this.buffer.getWidth(),
						this.centerOffsetY, 0, true);
			}

			// Culls against the view after this frame's scroll step; the queue painted this frame
			// was built by the previous paint or by renderAt.
			this.updateDrawQueue();
		}
	}

	public void readMap(DataInputStream in) {
		try {
			// Stream layout: 4 skipped bytes, packed tileset name, pixel width and height, tile
			// width and height as shorts, rows * cols tile ints, then the back, front and mid
			// layers, collision rectangles, trigger table and events.
			in.readByte();
			in.readByte();
			in.readByte();
			in.readByte();
			this.tilesetName = ResourceLoader.readPackedString(in);
			this.pixelWidth = in.readShort();
			this.pixelHeight = in.readShort();
			if (this.pixelWidth <= PhoneConfig.width) {
				// A map narrower than the screen is centred: a 160-wide map on a 180-wide screen
				// gets a 10-pixel margin.
				this.centerOffsetX = PhoneConfig.width - this.pixelWidth >> 1;
			} else {
				this.centerOffsetX = 0;
			}

			if (this.pixelHeight <= PhoneConfig.height) {
				this.centerOffsetY = PhoneConfig.height - this.pixelHeight >> 1;
			} else {
				this.centerOffsetY = 0;
			}

			this.tileWidth = in.readShort();
			this.tileHeight = in.readShort();
			// Whole tiles only: leftover pixels past the last full tile are ignored.
			this.rows = this.pixelHeight / this.tileHeight;
			this.cols = this.pixelWidth / this.tileWidth;
			int tileLength = this.rows * this.cols;
			this.tiles = new int[tileLength];

			for (int i = 0; i < tileLength; ++i) {
				this.tiles[i] = in.readInt();
			}

			this.backLayer = new SpriteSet(in);
			this.frontLayer = new SpriteSet(in);
			this.midLayer = new SpriteSet(in);
			this.collisionMap = new RectList(in);
			this.triggerTable = new SpriteTable(in);
			this.events = new SpriteLayer(in, this.mapId);
		} catch (Exception ignored) {
		}

	}

	/**
	 * Fresh tables for each load, so roles from an earlier map are not carried over.
	 */
	public void initLists() {
		this.objects = new IntHashtable();
		this.placedObjects = new IntHashtable();
		this.drawQueue = new SortedNode();
	}

	public void spawnFromEvents(ScriptVm vm) {
		int count = this.events.count;
		Role monster = null;
		// While the VM is busy, only monsters already registered are updated. Otherwise every
		// event registers an effect, and those with a role id of 0 or more also become
		// monsters on the map.
		if (vm.busy) {
			for (int i = 0; i < count; ++i) {
				if (this.events.roleIds[i] >= 0) {
					monster = vm.context.entityManager.get(this.events.groupIds[i]);
					if (monster != null) {
						monster.hitScript = this.events.hitScripts[i];
						monster.exitScript = this.events.exitScripts[i];
						// Flags 0 and 2 give result 1 and flag 1 gives 0; any other flag, such as
						// 5, is copied unchanged.
						switch (this.events.flags[i]) {
						case 0:
						case 2:
							monster.stats.result = 1;
							break;
						case 1:
							monster.stats.result = 0;
							break;
						default:
							monster.stats.result = this.events.flags[i];
						}
					}
				}
			}
		} else {
			for (int i = 0; i < count; ++i) {
				if (this.events.roleIds[i] < 0) {
					// Every event gets a slot for its sprite and type, whether or not it becomes a
					// role.
					vm.context.slotTable.getOrCreate(this.events.spriteIds[i], this.events.types[i]);
				} else {
					vm.context.slotTable.getOrCreate(this.events.spriteIds[i], this.events.types[i]);
					// Each event here must have at least one frame, whose alpha picks the direction.
					monster = vm.context.entityManager.register(this.events.groupIds[i], this.events.roleIds[i],
							this.events.xs[i], this.events.ys[i], normalizeDirection(this.events.frames[i][0].alpha),
							this.events.spriteIds[i]);
					switch (this.events.flags[i]) {
					case 0:
					case 2:
						monster.stats.result = 1;
						break;
					case 1:
						monster.stats.result = 0;
						break;
					default:
						monster.stats.result = this.events.flags[i];
					}

					monster.hitScript = this.events.hitScripts[i];
					monster.exitScript = this.events.exitScripts[i];
					this.addObject(this.events.groupIds[i], monster);
					String idleScr = this.events.idleScripts[i];
					// The idle script runs once at spawn and is then unloaded.
					if (idleScr != null) {
						vm.callScript(idleScr);
						vm.unloadScript(idleScr);
					}
				}
			}

		}
	}

	/**
	 * Directions 0, 2 and 3 pass through, and every other value becomes 1.
	 */
	public byte normalizeDirection(byte direction) {
		switch (direction) {
		case 0:
			return 0;
		case 2:
			return 2;
		case 3:
			return 3;
		default:
			return 1;
		}
	}

	/**
	 * Undoes spawnFromEvents: one slot per event, plus the entity for events with a role id of 0
	 * or more. A null event layer is a no-op.
	 */
	public void removeEvents() {
		if (this.events == null) {
			return;
		}

		ScriptVm vm = ScriptVm.instance;
		int count = this.events.count;

		for (int i = 0; i < count; ++i) {
			if (this.events.roleIds[i] < 0) {
				vm.context.slotTable.remove(this.events.spriteIds[i]);
			} else {
				vm.context.entityManager.remove(this.events.groupIds[i]);
				vm.context.slotTable.remove(this.events.spriteIds[i]);
			}
		}

	}

	/**
	 * Clears motion, targets and buffer offsets, but not tileCol, tileRow or the view pixels;
	 * loadMap calls it before reading the new map.
	 */
	public void resetScrollState() {
		this.scrollDirX = 0;
		this.scrollStepsX = 0;
		this.scrollDoneX = 0;
		this.scrollDirY = 0;
		this.scrollStepsY = 0;
		this.scrollDoneY = 0;
		this.targetTileX = 0;
		this.targetTileY = 0;
		this.targetX = 0;
		this.targetY = 0;
		this.pendingX = 0;
		this.pendingY = 0;
		this.offsetX = 0;
		this.offsetY = 0;
	}
}
