/*
 * Renders a scrolling tile map through an off-screen ring buffer, moves boxes against a collision
 * mask, and runs an A* path search on a separate grid. load fills the tile array and invalidates
 * the view. setTileset must run before drawing so that the buffer and tileset exist. drawMap
 * rebuilds the whole buffer after a jump or a first draw, otherwise only the row or column that
 * scrolled in, then blits four copies of the buffer so its wrapped parts appear in map order.
 * sweep sets hit offsets and collision flags that callers read afterwards, and findPath shares its
 * heap and node grid with relaxNode, priority, heapPush and heapPop.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TileMap
{
	/**
	 * One tile id byte per cell in row-major order, indexed x + y * mapWidth.
	 */
	private byte[] tiles;
	private int mapWidth;
	private int mapHeight;

	/**
	 * Holds a single image, viewCols by viewRows tiles, used as a ring buffer: map tile (x, y)
	 * always sits in buffer cell (x % viewCols, y % viewRows).
	 */
	private Image[] tileBuffers;
	private Image tileset;

	private int tileWidth;
	private int tileHeight;

	private int viewCols;
	private int viewRows;

	/**
	 * Top-left map tile currently held in the buffer; -1 forces a full redraw.
	 */
	private int lastTileX;
	private int lastTileY;

	private Graphics bufferGraphics;

	private boolean clampX;
	private boolean clampY;

	/**
	 * Allowed movement returned by the last sweep, in sub-pixel units.
	 */
	private int hitOffsetX;
	private int hitOffsetY;

	private byte[] collisionMask;
	/**
	 * A mask byte counts as solid when it shares a bit with this value; the default 0x7f tests the
	 * low seven bits.
	 */
	private byte collisionBits;

	private int subPixelShift;
	private int subPixelMask;

	private boolean collidedY;
	private boolean collidedX;

	private int pathWidth;
	private int pathHeight;
	private byte[] pathBlocked;
	/**
	 * Per-cell packed node of the current search, or 0 for a cell not yet reached.
	 */
	private int[] nodeCost;
	private int[] nodeCostInit;
	/**
	 * Target of the heuristic; findPath sets it to the path's start because the search runs
	 * backward.
	 */
	private int goalX;
	private int goalY;
	private int[] heap;
	private int heapSize;
	private int maxHeapSize;

	public TileMap()
	{
		clampX = true;
		clampY = true;

		collisionBits = 0x7f;

		subPixelShift = 0;
		subPixelMask = 0xffffffff;

		collidedX = false;
		collidedY = false;

		// Fixed heap capacity; heapPush fails once it is full.
		heap = new int[100];
	}

	public void release()
	{
		tiles = null;
		tileset = null;
		bufferGraphics = null;
		tileBuffers = null;
	}

	public void setTileset(Image a_image, int a_tileWidth, int a_tileHeight,
	                       int a_numOfCols, int a_numOfRows)
	{
		tileset = a_image;

		tileWidth = a_tileWidth;
		tileHeight = a_tileHeight;

		viewCols = a_numOfCols;
		viewRows = a_numOfRows;

		int newWidth = viewCols * tileWidth;
		int newHeight = viewRows * tileHeight;

		// The buffer is only recreated when its size changes, so same-size calls keep the existing
		// buffer and its drawn tiles.
		if (tileBuffers == null ||
		         (tileBuffers[0].getWidth() != newWidth ||
		          tileBuffers[0].getHeight() != newHeight))
		{
			tileBuffers = new Image[1];
			tileBuffers[0] = Image.createImage(newWidth, newHeight);

			bufferGraphics = tileBuffers[0].getGraphics();
		}
	}

	public byte[] getTiles()
	{
		return tiles;
	}

	public int getMapWidth()
	{
		return mapWidth;
	}

	public int getMapHeight()
	{
		return mapHeight;
	}

	public void invalidateView()
	{
		// Makes the next drawMap rebuild the whole buffer.
		lastTileX = -1;
		lastTileY = -1;
	}

	public void setTile(int a_x, int a_y, byte a_tile)
	{
		tiles[a_x + a_y * mapWidth] = a_tile;

		// The buffer is only patched when the cell lies inside the window it currently holds.
		if ((a_x >= lastTileX && a_x < lastTileX + viewCols) &&
		         (a_y >= lastTileY && a_y < lastTileY + viewRows))
		{
			Graphics g = bufferGraphics;
			// Ring-buffer slot of the cell, matching the layout drawMap uses.
			int screenX = a_x % viewCols * tileWidth;
			int screenY = a_y % viewRows * tileHeight;

			g.setClip(screenX, screenY, tileWidth, tileHeight);

			// Tile ids run left to right through the tileset rows. With a 64 px wide tileset, 16
			// px tiles and id 5, the offset is 80, giving column 80 % 64 = 16 and row 80 / 64 = 1.
			// The whole tileset is drawn shifted so that tile lands in the clip.
			int tileX = a_tile * tileWidth;
			int x = screenX - (tileX % tileset.getWidth());
			int y = screenY - (tileX / tileset.getWidth()) * tileHeight;

			g.drawImage(tileset, x, y, Graphics.TOP | Graphics.LEFT);
		}
	}

	public void setClampX(boolean a_shouldClampX)
	{
		clampX = a_shouldClampX;
	}

	public void setClampY(boolean a_shouldClampY)
	{
		clampY = a_shouldClampY;
	}

	public void drawMap(Graphics a_graphics, int a_x, int a_y, int a_width, int a_height,
	                    int a_scrollX, int a_scrollY)
	{

		// next container X offset in pixels
		int containerX = a_x;
		// next container Y offset in pixels
		int containerY = a_y;
		// container width in pixels
		int containerWidth = a_width;
		// container height in pixels
		int containerHeight = a_height;
		// current scroll X position in pixels
		int scrollX = a_scrollX;
		// current scroll Y position in pixels
		int scrollY = a_scrollY;

		// Clamping keeps scrollX within 0..mapWidth*tileWidth-containerWidth; a 40-tile map of 16
		// px tiles in a 176 px container stops at 640 - 176 = 464.
		if (clampX)
		{
			if (scrollX < 0)
			{
				scrollX = 0;
			}
			else if (scrollX >= mapWidth * tileWidth - containerWidth)
			{
				scrollX = mapWidth * tileWidth - containerWidth;
			}
		}
		else
		{
			// Without clamping only negative scrolls are wrapped here: with a 640 px map, -10
			// becomes -10 % 640 + 640 = 630.
			if (scrollX < 0)
			{
				scrollX %= mapWidth * tileWidth;
				scrollX += mapWidth * tileWidth;
			}
		}

		if (clampY)
		{
			if (scrollY < 0)
			{
				scrollY = 0;
			}
			else if (scrollY >= mapHeight * tileHeight - containerHeight)
			{
				scrollY = mapHeight * tileHeight - containerHeight;
			}
		}
		else
		{
			if (scrollY < 0)
			{
				scrollY %= mapHeight * tileHeight;
				scrollY += mapHeight * tileHeight;
			}
		}

		// new tile look position in tiles
		int tileX = scrollX / tileWidth;
		int tileY = scrollY / tileHeight;

		// offset to draw the map tiles from
		int offsetX = scrollX % tileWidth;
		int offsetY = scrollY % tileHeight;

		// # of tiles moved from last scroll
		int deltaX = tileX - lastTileX;
		int deltaY = tileY - lastTileY;

		// if map view should be redrawn
		boolean shouldDrawWhole = (lastTileX == -1 || deltaX > 1 ||
		                           deltaX < -1 || deltaY > 1 || deltaY < -1);

		// A full rebuild is needed on the first draw after invalidateView or after a jump of more
		// than one tile on either axis, because the edge update below adds only one column and one
		// row.
		if (shouldDrawWhole)
		{

			// graphics needed for rendering tiles
			Graphics g = bufferGraphics;
			// offset to draw the map tiles from
			int viewX = 0;
			int viewY = 0;
			// view width & height
			int vWidth = 0;
			int vHeight = 0;

			// scrollX - offsetX equals tileX * tileWidth; modulo the buffer width this becomes
			// cellX * tileWidth, the slot holding map column tileX.
			viewX = scrollX - offsetX;
			viewY = scrollY - offsetY;

			viewX %= tileBuffers[0].getWidth();
			viewY %= tileBuffers[0].getHeight();

			// number of tiles to draw on the x & y axis
			int cellX = tileX % viewCols;
			// The view splits into four blocks around cell (cellX, cellY). With viewCols 10 and
			// tileX 13, cellX is 3 and vWidth is 7, so map columns 13..19 go to buffer columns
			// 3..9 and columns 20..22 go to buffer columns 0..2.
			int cellY = tileY % viewRows;
			vWidth = viewCols - cellX;
			vHeight = viewRows - cellY;

			// draw upper left section
			drawBlock(g, viewX, viewY, tileX, tileY, vWidth, vHeight);

			// draw lower left section
			int tempX = viewX;
			// viewY - cellY * tileHeight is 0, so rows beyond the buffer bottom restart at its
			// top; the right-hand blocks below do the same with x.
			int tempY = viewY - cellY * tileHeight;
			int tempCol = tileX;
			int tempRow = tileY + vHeight;
			int tempWidth = vWidth;
			int tempHeight = cellY;
			drawBlock(g, tempX, tempY, tempCol, tempRow, tempWidth, tempHeight);

			// draw upper right section
			tempX = viewX - cellX * tileWidth;
			tempY = viewY;
			tempCol = tileX + vWidth;
			tempRow = tileY;
			tempWidth = cellX;
			tempHeight = vHeight;
			drawBlock(g, tempX, tempY, tempCol, tempRow, tempWidth, tempHeight);

			// draw lower right section
			tempX = viewX - cellX * tileWidth;
			tempY = viewY - cellY * tileHeight;
			tempCol = tileX + vWidth;
			tempRow = tileY + vHeight;
			tempWidth = cellX;
			tempHeight = cellY;
			drawBlock(g, tempX, tempY, tempCol, tempRow, tempWidth, tempHeight);

		}
		else if (deltaX != 0 || deltaY != 0)
		{

			// graphics needed for rendering tiles
			Graphics g = bufferGraphics;
			// offset to draw the map tiles from
			int viewX = 0;
			int viewY = 0;
			// sides to be drawn
			int drawSideX = -1;
			int drawSideY = -1;
			// next tile look position in tiles
			int nextTileX = 0;
			int nextTileY = 0;

			int tileW = 0;
			int tileH = 0;

			// check what tile sides to draw and offsets to
			// draw the map tiles from
			if (tileX < lastTileX)
			{
				// Moving left exposes the view's first column and moving right its last; rows are
				// chosen the same way below, so a diagonal step redraws one column and one row.
				drawSideX = 0;
				tileW = tileWidth;
			}
			else if (tileX > lastTileX)
			{
				drawSideX = viewCols - 1;
				tileW = -tileWidth;
			}

			if (tileY < lastTileY)
			{
				drawSideY = 0;
				tileH = tileHeight;
			}
			else if (tileY > lastTileY)
			{
				drawSideY = viewRows - 1;
				tileH = -tileHeight;
			}

			// draw left or right side of the view
			if (drawSideX != -1)
			{

				// The column wraps around the map width so the map repeats horizontally.
				nextTileX = (tileX + drawSideX) % mapWidth;
				viewX = scrollX - offsetX;
				viewX += drawSideX * tileWidth;
				viewY = scrollY - offsetY;

				viewX %= tileBuffers[0].getWidth();
				viewY %= tileBuffers[0].getHeight();

				int tile = nextTileX + tileY * mapWidth;

				int rowEnd = tileY + viewRows;

				int cellVOffset = 0;

				int numOfRows = viewRows;

				// When the view runs past the map bottom, numOfRows counts only the rows still
				// inside it. For example, mapHeight 20, tileY 15 and viewRows 8 draw 5 rows before
				// jumping back to row 0.
				if (rowEnd > mapHeight)
				{
					rowEnd = mapHeight - tileY;
					cellVOffset = numOfRows - rowEnd;
					numOfRows = rowEnd;
				}

				// draw side edge of the view, wrapping to the top map row
				// once the bottom map row is reached
				for (int i = 0; i < viewRows; i++)
				{

					if (!clampY)
					{
						// For an unclamped vertical axis the index wraps over the whole array.
						tile %= tiles.length;
					}

					int tileId = tiles[tile];
					int t = tileId * tileWidth;

					g.setClip(viewX, viewY, tileWidth, tileHeight);

					int x = viewX - (t % tileset.getWidth());
					int y = viewY - (t / tileset.getWidth()) * tileHeight;

					g.drawImage(tileset, x, y, Graphics.TOP | Graphics.LEFT);

					tile += mapWidth;
					viewY += tileHeight;
					// The buffer slot wraps to the top edge in step with the ring layout.
					if ((viewY) >= tileBuffers[0].getHeight())
					{
						viewY = 0;
					}

					// Keeping only the column makes the next tile come from map row 0.
					if (i == numOfRows - 1)
					{
						tile %= mapWidth;
					}
				}
			}

			// draw top or bottom of the view
			if (drawSideY != -1)
			{

				nextTileY = (tileY + drawSideY) % mapHeight;
				viewX = scrollX - offsetX;
				viewY = scrollY - offsetY;
				viewY += drawSideY * tileHeight;

				viewX %= tileBuffers[0].getWidth();
				viewY %= tileBuffers[0].getHeight();

				int tile = tileX + nextTileY * mapWidth;

				int colEnd = tileX + viewCols;

				int cellHOffset = 0;

				int numOfCols = viewCols;

				// Same cut-off for columns: mapWidth 30, tileX 25 and viewCols 10 draw five tiles
				// before wrapping to column 0.
				if (colEnd > mapWidth)
				{
					colEnd = mapWidth - tileX;
					cellHOffset = numOfCols - colEnd;
					numOfCols = colEnd;
				}

				// draw top or bottom edge of the view, wrapping to the left
				// map column once the right map column is reached
				for (int i = 0; i < viewCols; i++)
				{

					if (!clampX)
					{
						tile %= tiles.length;
					}

					int tileId = tiles[tile];
					int t = tileId * tileWidth;

					g.setClip(viewX, viewY, tileWidth, tileHeight);

					int x = viewX - (t % tileset.getWidth());
					int y = viewY - (t / tileset.getWidth()) * tileHeight;

					g.drawImage(tileset, x, y, Graphics.TOP | Graphics.LEFT);

					tile += 1;
					viewX += tileWidth;
					if ((viewX) >= tileBuffers[0].getWidth())
					{
						viewX = 0;
					}

					// After passing the last map column, stepping back one map width returns to
					// column 0 of the same row.
					if (i == numOfCols - 1)
					{
						tile -= mapWidth;
					}
				}
			}
		}

		// Kept so that the next call can tell how many tiles the view moved.
		lastTileX = tileX;
		lastTileY = tileY;
		int viewX = (scrollX - offsetX) % tileBuffers[0].getWidth();
		int viewY = (scrollY - offsetY) % tileBuffers[0].getHeight();

		// The buffer is drawn at four offsets one buffer width and/or height apart so the parts on
		// both sides of the wrap point sit side by side. With buffer width 160, viewX 48 and
		// offsetX 5, buffer columns 48..159 start at containerX - 5, and the copy 160 px further
		// right shows columns 0..47 after them.
		a_graphics.drawImage(tileBuffers[0],
		                     containerX - offsetX - viewX, containerY - offsetY - viewY, Graphics.TOP | Graphics.LEFT);

		a_graphics.drawImage(tileBuffers[0],
		                     containerX - offsetX - viewX,
		                     containerY - offsetY - viewY +
		                     tileBuffers[0].getHeight(),
		                     Graphics.TOP | Graphics.LEFT);

		a_graphics.drawImage(tileBuffers[0],
		                     containerX - offsetX - viewX + tileBuffers[0].getWidth(),
		                     containerY - offsetY - viewY, Graphics.TOP | Graphics.LEFT);

		a_graphics.drawImage(tileBuffers[0],
		                     containerX - offsetX - viewX + tileBuffers[0].getWidth(),
		                     containerY - offsetY - viewY +
		                     tileBuffers[0].getHeight(), Graphics.TOP | Graphics.LEFT);
	}

	private void drawBlock(Graphics a_graphics, int a_x, int a_y,
	                       int a_col, int a_row, int a_nCols, int a_nRows)
	{
		// A block reaching past the map's right or bottom edge is shortened by one tile on that
		// axis.
		if (a_col + a_nCols > mapWidth)
		{
			a_nCols--;
		}

		if (a_row + a_nRows > mapHeight)
		{
			a_nRows--;
		}

		int viewX = a_x;
		int viewY = a_y;
		// Row-major index of the block's top-left tile; each row advances by mapWidth.
		int tile = a_col + a_row * mapWidth;

		for (int j = 0; j < a_nRows; j++)
		{

			int tileOffset = tile;
			int viewXoffset = viewX;

			for (int i = 0; i < a_nCols; i++)
			{
				// An exception while drawing one cell is caught, and the loop moves on to the next
				// tile index.
				try
				{
					// tile ID
					int tileId = tiles[tileOffset];
					// tile's pixel offset in pixels
					int offset = tileId * tileWidth;

					// set on screen clipping area for the tile
					a_graphics.setClip(viewXoffset, viewY,
					                   tileWidth, tileHeight);

					// tile drawing local offset for X axis
					int localOffsetX = viewXoffset -
					                   (offset % tileset.getWidth());
					// tile drawing local offset for Y axis
					int localOffsetY = viewY -
					                   (offset / tileset.getWidth()) * tileHeight;

					a_graphics.drawImage(tileset,
					                     localOffsetX, localOffsetY, Graphics.TOP | Graphics.LEFT);

					viewXoffset += tileWidth;
				}
				catch (Exception e)
				{
				}

				tileOffset++;
			}

			viewY += tileHeight;
			tile += mapWidth;
		}
	}

	public void load(DataInputStream a_stream) throws Exception
	{

		// Map format is width and height as big-endian shorts, followed by width*height tile bytes
		// in row-major order.
		mapWidth = a_stream.readShort();
		mapHeight = a_stream.readShort();

		// An array of matching size is reused and overwritten in place.
		if (tiles == null || (tiles.length != mapWidth * mapHeight))
		{
			tiles = new byte[mapWidth * mapHeight];
		}

		for (int i = 0; i < mapWidth * mapHeight; i++)
		{
			tiles[i] = a_stream.readByte();
		}

		invalidateView();
	}

	public void setCollisionMask(byte[] a_mask, int a_bits)
	{
		collisionMask = a_mask;
		collisionBits = (byte)a_bits;
	}

	public int getHitOffsetX()
	{
		return hitOffsetX;
	}

	public int getHitOffsetY()
	{
		return hitOffsetY;
	}

	public void setSubPixelShift(int a_bits)
	{
		// Positions and sizes given to sweep are fixed-point values with this many fractional
		// bits; a shift of 4 means 16 units per pixel.
		subPixelShift = a_bits;
		subPixelMask = 0xffffffff << a_bits;
	}

	public boolean isCollidedY()
	{
		return collidedY;
	}

	public boolean isCollidedX()
	{
		return collidedX;
	}

	public boolean sweep(int a_x, int a_y, int a_width, int a_height, int a_dx, int a_dy)
	{
		return sweepAgainst(a_x, a_y, a_width, a_height, a_dx, a_dy, collisionMask);
	}

	public boolean sweepAgainst(int a_x, int a_y, int a_width, int a_height,
	                            int a_dx, int a_dy, byte[] a_mask)
	{
		// Width and height become the offset of the box's last unit, so the trailing edge tested
		// below lies inside the box; with shift 0, width 10 becomes 9.
		a_width -= 1 << subPixelShift;
		a_height -= 1 << subPixelShift;

		// Unless a hit is found, the full requested move is reported back.
		hitOffsetX = a_dx;
		hitOffsetY = a_dy;

		collidedX = false;
		collidedY = false;

		int mapSizeX = (mapWidth * tileWidth) << subPixelShift;
		int mapSizeY = (mapHeight * tileHeight) << subPixelShift;

		// wrap positions outside the map back inside it
		if (a_x < 0)
		{
			// Positions outside the map wrap into it; with a 640-unit map, -10 becomes 630 and 650
			// becomes 10.
			a_x %= mapSizeX;
			a_x += mapSizeX;
		}
		else if (a_x >= mapSizeX)
		{
			a_x %= mapSizeX;
		}

		if (a_y < 0)
		{
			a_y %= mapSizeY;
			a_y += mapSizeY;
		}
		else if (a_y >= mapSizeY)
		{
			a_y %= mapSizeY;
		}

		// test X axis movement
		if (a_dx != 0)
		{
			// Only the leading edge is tested: the left edge when moving left, the right edge when
			// moving right.
			int tx0 = a_x;
			int tx1 = a_x + a_dx;
			// check right/left leading edge
			if (a_dx > 0)
			{
				tx0 += a_width;
				tx1 += a_width;
			}
			// For non-negative values, dividing by tileWidth and then shifting gives the same tile
			// index as dividing by the tile's sub-pixel width.
			tx0 /= tileWidth;
			tx0 >>= subPixelShift;
			tx1 /= tileWidth;
			tx1 >>= subPixelShift;
			// Cells are scanned only when the leading edge enters a new tile column.
			if (tx0 != tx1)
			{
				int ty0 = a_y / tileHeight;
				ty0 >>= subPixelShift;
				int ty1 = (a_y + a_height) / tileHeight;
				ty1 >>= subPixelShift;
				int mapSize = mapWidth * mapHeight;
				// The scan runs down column tx1 over every row the box spans, with the index
				// wrapped into the map.
				int ii = (tx1 + ty0 * mapWidth) % mapSize;
				while (ty0 <= ty1)
				{
					byte t = (byte)(a_mask[ii] & collisionBits);
					if (t != 0)
					{
						if (a_dx > 0)
						{
							// Moving right stops with the box's last pixel just left of column
							// tx1. With 16 px tiles, x 20, adjusted width 9 and tx1 2, the offset
							// is 32 - 9 - 20 - 1 = 2, leaving the right edge at pixel 31.
							hitOffsetX = ((tx1 * tileWidth) - (a_width >> subPixelShift) -
							              (a_x >> subPixelShift) - 1) << subPixelShift;
							collidedX = true;
							break;
						}
						else if (a_dx < 0)
						{
							// Moving left stops at the left edge of the current tile: x 20 with 16
							// px tiles gives -20 % 16 = -4, landing on 16.
							hitOffsetX = -a_x % (tileWidth << subPixelShift);
							collidedX = true;
							break;
						}
					}
					// Stepping past the bottom row wraps the index back into the map.
					if (ii + mapWidth < mapSize)
					{
						ii += mapWidth;
					}
					else
					{
						ii += mapWidth;
						ii %= mapSize;
					}
					ty0++;
				}
			}
		}

		// test Y axis movement
		if (a_dy != 0)
		{
			int ty0 = a_y;
			int ty1 = a_y + a_dy;
			// check top/bottom leading edge
			if (a_dy > 0)
			{
				ty0 += a_height;
				ty1 += a_height;
			}
			ty0 /= tileHeight;
			ty0 >>= subPixelShift;
			ty1 /= tileHeight;
			ty1 >>= subPixelShift;
			if (ty0 != ty1)
			{
				// The Y test uses the x position after the X result, so a box blocked horizontally
				// is checked where it actually stops.
				int tx0 = (a_x + hitOffsetX) / tileWidth;
				tx0 >>= subPixelShift;
				int tx1 = (a_x + hitOffsetX + a_width) / tileWidth;
				tx1 >>= subPixelShift;
				// Index of column tx0 in row ty1, the row the leading edge moves into.
				int ii = tx0 + ty1 * mapWidth;
				int i0 = tx0;
				int mapSize = mapWidth * mapHeight;
				while (tx0 <= tx1)
				{
					if (ii >= mapSize)
					{
						ii %= mapSize;
					}
					byte t = (byte)(a_mask[ii] & collisionBits);
					if (t != 0)
					{
						if (a_dy > 0)
						{
							hitOffsetY = ((ty1 * tileHeight) - (a_height >> subPixelShift) -
							              (a_y >> subPixelShift) - 1) << subPixelShift;
							collidedY = true;
							break;
						}
						else if (a_dy < 0)
						{
							hitOffsetY = -a_y % (tileHeight << subPixelShift);
							collidedY = true;
							break;
						}
					}
					i0++;
					ii++;
					// i0 tracks the map column; on reaching mapWidth the index moves back one row
					// width to column 0 of the same row.
					if (i0 == mapWidth)
					{
						i0 = 0;
						ii -= mapWidth;
					}
					tx0++;
				}
			}
		}

		// Callers read the hit offsets and collision flags after this call, and each call
		// overwrites them.
		return collidedX || collidedY;
	}

	// Allocates the grids used by the A* path search.
	public void allocatePathGrid(int a_xsize, int a_ysize)
	{
		// Sizes the grid for findPath; nodes store x and y in 8 bits each, so both must stay below
		// 256.
		pathWidth = a_xsize;
		pathHeight = a_ysize;
		nodeCost = new int[pathWidth * pathHeight];
		nodeCostInit = new int[pathWidth * pathHeight];

		// nodeCostInit stays all zero and is copied over nodeCost at the start of every search to
		// mark all cells unreached.
		for (int i = 0; i < pathWidth * pathHeight; i++)
		{
			nodeCostInit[i] = 0;
		}
	}

	/**
	 * Finds a path. Path is returned in <code>a_path</code> and
	 * <code>a_startX</code>, <code>a_startY</code> is its start.
	 */
	public int findPath(byte[] a_blocked,
	                    int a_startX, int a_startY, int a_goalX, int a_goalY, int a_maxSteps,
	                    int[] a_path)
	{
		System.arraycopy(nodeCostInit, 0, nodeCost, 0, pathWidth * pathHeight);

		pathBlocked = a_blocked;
		// The search runs from the goal toward the start, so each node's stored direction points
		// one step back toward the goal, which the walk below follows.
		goalX = a_startX;
		goalY = a_startY;

		heapSize = 0;
		// Seeds the heap with the goal at cost 0; its direction is never followed because the walk
		// stops on reaching the goal.
		int ret = relaxNode(a_goalX, a_goalY, 0, 0, 0);

		int result = 0;

		// write correct return array with the point
		int i = 0;
		// At most a_maxSteps nodes are expanded; maxHeapSize is reset here and records the peak
		// heap size.
		for (maxHeapSize = 0; i < a_maxSteps; i++)
		{
			int node = heapPop();
			if (node == 0)
			{
				break;
			}

			// Node layout: bits 0-7 hold x, 8-15 hold y, bit 16 is always set, 17-19 hold the
			// direction, and bits 20 and up hold the cost. Bit 16 keeps every node non-zero, so 0
			// from heapPop means an empty heap.
			int xx = node & 0xff;
			int yy = (node >> 8) & 0xff;
			if (xx == a_startX && yy == a_startY)
			{
				result = node;
				break;
			}
			int cost = node >> 20;

			ret = 0;
			// Straight steps cost 3 and diagonal steps 5. The direction codes are 0 up, 1 left, 2
			// right, 3 down, 4 up-left, 5 up-right, 6 down-left and 7 down-right.
			ret += relaxNode(xx, yy - 1, cost, 0, 3);
			ret += relaxNode(xx - 1, yy, cost, 1, 3);
			ret += relaxNode(xx + 1, yy, cost, 2, 3);
			ret += relaxNode(xx, yy + 1, cost, 3, 3);
			ret += relaxNode(xx - 1, yy - 1, cost, 4, 5);
			ret += relaxNode(xx + 1, yy - 1, cost, 5, 5);
			ret += relaxNode(xx - 1, yy + 1, cost, 6, 5);
			ret += relaxNode(xx + 1, yy + 1, cost, 7, 5);
			// A non-zero sum means a push found the heap full, which ends the search without a
			// path.
			if (ret > 0)
			{
				break;
			}
		}

		if (result != 0)
		{
			int xx = a_startX;
			int yy = a_startY;
			int node = result;
			int cost = node >> 20;

			int n = 0;
			// Walks from the start through parents until reaching the goal. The start is not
			// written and the goal is the last entry, so a start equal to the goal yields 0.
			while (xx != a_goalX || yy != a_goalY)
			{
				// Each branch reverses the stored move: direction 0 came from below, so the parent
				// is at y+1, and direction 4 adds 1 to both x and y.
				int dir = (node >> 17) & 7;

				if (dir == 0 || dir == 4 || dir == 5)
				{
					yy++;
				}
				if (dir == 1 || dir == 4 || dir == 6)
				{
					xx++;
				}
				if (dir == 2 || dir == 5 || dir == 7)
				{
					xx--;
				}
				if (dir == 3 || dir == 6 || dir == 7)
				{
					yy--;
				}

				node = nodeCost[yy * pathWidth + xx];

				// Entries pack x in the low 8 bits and y above them; a_path needs one slot per
				// step.
				a_path[n] = xx + (yy << 8);
				n++;
			}
			return n;
		}
		else
		{
			return 0;
		}
	}

	// traveling from parent to new node x/y at dir direction
	private int relaxNode(int a_x, int a_y, int a_cost, int a_dir, int a_distCost)
	{
		if (a_x < 0 || a_x > pathWidth - 1)
		{
			return 0;
		}
		if (a_y < 0 || a_y > pathHeight - 1)
		{
			return 0;
		}

		// check blockage of a path
		if (pathBlocked[a_y * pathWidth + a_x] > 0)
		{
			return 0;
		}
		// A cell is usable only when the cell to its right is also free, except in the last
		// column.
		if (a_x < pathWidth - 1)
		{
			if (pathBlocked[a_y * pathWidth + a_x + 1] > 0)
			{
				return 0;
			}
		}

		// check diagonal obstructions - this allows traversing a 'lattice'
		// maze and not implicitly allows 'leakage' across walls that are
		// drawn at angles
		if (a_dir == 4)
		{
			// Diagonal moves also need both cells beside the corner free. For up-left, the cell
			// right of the new node is covered above and the one below it is tested here, so walls
			// cannot be crossed at their corners.
			if (pathBlocked[(a_y + 1) * pathWidth + a_x] > 0)
			{
				return 0;
			}
		}
		else if (a_dir == 5)
		{
			if (pathBlocked[(a_y) * pathWidth + a_x - 1] > 0)
			{
				return 0;
			}
			if (pathBlocked[(a_y + 1) * pathWidth + a_x] > 0)
			{
				return 0;
			}
		}
		else if (a_dir == 6)
		{
			if (pathBlocked[(a_y - 1) * pathWidth + a_x] > 0)
			{
				return 0;
			}
		}
		else if (a_dir == 7)
		{
			if (pathBlocked[(a_y) * pathWidth + a_x - 1] > 0)
			{
				return 0;
			}
			if (pathBlocked[(a_y - 1) * pathWidth + a_x] > 0)
			{
				return 0;
			}
		}

		// check if a new node is already in map
		boolean existing = nodeCost[a_y * pathWidth + a_x] != 0;

		// get the cost of a new node
		a_cost += a_distCost;

		// none - put new record in
		if (!existing)
		{
			// set previous node's cost, with more compact node cost representation
			int node = a_x + (a_y << 8) + (1 << 16) + (a_dir << 17) + (a_cost << 20);
			// A new cell is recorded only after a successful push; a full heap returns 1 to end
			// the search.
			if (!heapPush(node))
			{
				return 1;
			}
			nodeCost[a_y * pathWidth + a_x] = node;
			return 0;
		}

		// check if original node's cost is larger then new one
		if (a_cost >= nodeCost[a_y * pathWidth + a_x] >> 20)
		{
			// The cell was already reached at equal or lower cost, so this route is dropped.
			return 0;
		}

		// if not, redo the record with better cost (and possibly with changed dir)
		int node = a_x + (a_y << 8) + (1 << 16) + (a_dir << 17) + (a_cost << 20);
		// A cheaper route pushes a fresh entry and overwrites the record with the new cost and
		// direction; the older heap entry stays in the heap.
		if (!heapPush(node))
		{
			return 1;
		}
		nodeCost[a_y * pathWidth + a_x] = node;
		return 0;
	}

	private int priority(int a_node)
	{
		// Priority is the cost so far plus an octile estimate to goalX/goalY with the same 3/5
		// weights. Distances of 4 and 1 give one diagonal and three straights, adding 5 + 9 = 14.
		int xx = a_node & 0xff;
		int yy = (a_node >> 8) & 0xff;
		int cost = a_node >> 20;
		int a = Math.abs(goalX - xx);
		int b = Math.abs(goalY - yy);
		int diagonals = Math.min(a, b);
		int straights = (a + b - 2 * diagonals);
		return cost + 3 * straights + 5 * diagonals;
	}

	private boolean heapPush(int a_val)
	{
		if (heapSize == heap.length)
		{
			// heap full
			return false;
		}
		int i = heapSize;
		int p = priority(a_val);
		heapSize++;
		// Sift up: parents with a larger priority move down until the new value's slot is found,
		// keeping the smallest priority at index 0.
		while (i > 0 && priority(heap[(i - 1) / 2]) > p)
		{
			heap[i] = heap[(i - 1) / 2];
			i = (i - 1) / 2;
		}
		heap[i] = a_val;
		maxHeapSize = Math.max(maxHeapSize, heapSize);

		return true;
	}

	private int heapPop()
	{
		// 0 never encodes a node, so it signals an empty heap.
		if (heapSize == 0)
		{
			return 0;
		}
		int res = heap[0];
		heapSize--;
		// The last entry is sifted down from the root, moving the child with the smaller priority
		// up at each step.
		int heapRoot = heap[heapSize];
		int i = 0;
		while (2 * i + 1 < heapSize)
		{
			int left = 2 * i + 1;
			int right = left + 1;

			int j = left;
			if (right < heapSize && priority(heap[right]) < priority(heap[left]))
			{
				j = right;
			}
			if (priority(heapRoot) < priority(heap[j]))
			{
				break;
			}
			heap[i] = heap[j];
			i = j;
		}
		heap[i] = heapRoot;

		return res;
	}
}
