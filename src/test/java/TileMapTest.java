/*
 * Checks TileMap on small maps built here in memory: sweeps against a collision grid, breadth of
 * path search through a wall with or without a door, and drawing at many scroll offsets by
 * comparing sampled screen pixels with the tileset's colours. The static tiles image is shared
 * state: map() rebuilds it and assertDrawn reads it as the expected colours.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The rules that walking, chasing and scrolling rest on: TileMap's sweep, path search and drawing. */
class TileMapTest {
    /**
     * Replaced by each map() call, so assertDrawn compares against the tileset of the most recent
     * map.
     */
    static Image tiles;

    @BeforeAll
    static void phone() {
        Phone.boot(false); // images need the phone's device
    }

    /** A map of 11x11 tiles whose ids are given by id(x, y), positions kept << 4 as LevelScreen keeps them. */
    static TileMap map(int w, int h, java.util.function.IntBinaryOperator id) throws Exception {
        // Writes what load is given here: width and height as shorts, then one id byte per tile,
        // row by row.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(w);
        out.writeShort(h);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                out.writeByte(id.applyAsInt(x, y));
            }
        }
        TileMap map = new TileMap();
        // 110x22 holds ten tiles a row in two rows, 20 tiles; tile 13 lands at x 143 % 110 = 33, y
        // 143 / 110 * 11 = 11.
        tiles = Image.createImage(110, 22);
        Graphics g = tiles.getGraphics();
        for (int t = 0; t < 20; t++) {
            g.setColor(colour(t));
            g.fillRect(t * 11 % 110, t * 11 / 110 * 11, 11, 11);
        }
        map.setTileset(tiles, 11, 11, 17, 18);
        map.load(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        // Positions passed to sweep are pixels << 4, 16 units to a pixel.
        map.setSubPixelShift(4);
        return map;
    }

    static int colour(int tile) {
        // Gives each of the 20 ids its own colour: red rises 12 a tile (228 at most, so no
        // overflow into green), green falls 12; tile 5 gives red 60, green 195, blue 64.
        return (tile * 12) << 16 | (255 - tile * 12) << 8 | (tile % 4) * 64;
    }

    /** A collision grid with walls round the edge and in column 6, but for a door open in the rows listed. */
    static byte[] wall(int w, int h, int... openRows) {
        byte[] grid = new byte[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                boolean open = false;
                for (int row : openRows) {
                    open |= row == y;
                }
                grid[y * w + x] = (byte) (x == 0 || y == 0 || x == w - 1 || y == h - 1 || x == 6 && !open ? 1 : 0);
            }
        }
        return grid;
    }

    @Test
    void aSweepStopsAtAWallAndKeepsTheFreeAxis() throws Exception {
        TileMap map = map(12, 12, (x, y) -> 0);
        map.setCollisionMask(wall(12, 12), 1);
        // A 14x11 pixel box at 40,30, covering pixel rows 30 to 40, clear of the border.
        int x = 40 << 4, y = 30 << 4, w = 14 << 4, h = 11 << 4;
        // Its right edge at 54 px moving 270 units (about 16.9 px) would pass 66, where column 6
        // starts, so it stops 12 px on, (66 - 14 - 40) << 4 = 192 units.
        assertTrue(map.sweep(x, y, w, h, 27 * 10, 20));
        assertTrue(map.isCollidedX());
        assertFalse(map.isCollidedY());
        assertEquals((66 - 14 - 40) << 4, map.getHitOffsetX(), "flush against the wall");
        assertEquals(20, map.getHitOffsetY(), "sliding along it");
        // From x 12 px moving left, the border column ends at pixel 11, so only one pixel, -16
        // units, is allowed.
        assertTrue(map.sweep(12 << 4, y, w, h, -27, 0), "the wall round the edge");
        assertEquals(-(1 << 4), map.getHitOffsetX(), "flush against it");
        // 27 units is under 2 px, short of the wall at 66, so no hit.
        assertFalse(map.sweep(x, y, w, h, 27, 27));
        // Only top-row cells 0 and 2 block, so both hits below can only come from the map running
        // on past its bottom and right edges into the top row.
        byte[] top = new byte[12 * 12];
        top[0] = top[2] = 1;
        map.setCollisionMask(top, 1);
        assertTrue(map.sweep(30 << 4, 121 << 4, w, h, 0, 27), "down past the bottom row, into the top one");
        assertTrue(map.sweep(118 << 4, 121 << 4, w, h, 27, 0), "right past the bottom row's end, into the top one");
    }

    @Test
    void aPathGoesThroughAnOpenDoorAndNoneThroughAClosedOne() throws Exception {
        TileMap map = map(12, 12, (x, y) -> 0);
        map.allocatePathGrid(12, 12);
        int[] path = new int[100];
        byte[] open = wall(12, 12, 9, 10);
        // Goes from tile 2,2 to 9,2, with column 6 walled except rows 9 and 10.
        int n = map.findPath(open, 2, 2, 9, 2, 1000, path);
        // A straight line would take 7 steps, so more than 7 means a detour.
        assertTrue(n > 7, "round by the door, " + n + " steps");
        // Each entry packs x in the low byte and y above it: 9 + (2 << 8) = 521.
        assertEquals(9 + (2 << 8), path[n - 1], "ends at the goal");
        boolean below = false;
        for (int i = 0; i < n; i++) {
            int px = path[i] & 0xff, py = path[i] >> 8;
            assertEquals(0, open[py * 12 + px], "step " + i + " on a free tile");
            below |= py >= 9;
        }
        assertTrue(below, "through the door");
        assertEquals(0, map.findPath(wall(12, 12), 2, 2, 9, 2, 1000, path));
        // On a grid with no blocked cell the count is 7, the moves from x 2 to 9, so the start
        // tile isn't counted.
        assertEquals(7, map.findPath(new byte[12 * 12], 2, 11, 9, 11, 1000, path), "along the open bottom row");
    }

    @Test
    void scrollingAcrossTileEdgesDrawsTheRightTiles() throws Exception {
        // Ids (x + 2y) % 20 make neighbouring tiles differ both across and down.
        TileMap map = map(40, 40, (x, y) -> (x + 2 * y) % 20);
        Image screen = Image.createImage(176, 182);
        // Steps of 4 and 3 px, not multiples of 11, cross tile edges at changing phases; the last
        // scroll, 156,117, stays inside the 440 px map.
        for (int step = 0; step < 40; step++) {
            assertDrawn(map, screen, step * 4, step * 3);
        }
        TileMap wrapping = map(40, 40, (x, y) -> (x + 2 * y) % 20);
        wrapping.setClampX(false);
        wrapping.setClampY(false);
        assertDrawn(wrapping, screen, 0, 0);
    }

    static void assertDrawn(TileMap map, Image screen, int scrollX, int scrollY) {
        int[] pixel = new int[1];
        map.drawMap(screen.getGraphics(), 0, 0, 176, 182, scrollX, scrollY);
        // Samples every 7th column and 13th row instead of every pixel.
        for (int sy = 0; sy < 182; sy += 13) {
            for (int sx = 0; sx < 176; sx += 7) {
                screen.getRGB(pixel, 0, 1, sx, sy, 1, 1);
                int tile = ((sx + scrollX) / 11 + 2 * ((sy + scrollY) / 11)) % 20;
                int[] expected = new int[1];
                // Reads the tile's centre pixel (+5), well inside its 11x11 fill.
                tiles.getRGB(expected, 0, 1, tile * 11 % 110 + 5, tile * 11 / 110 * 11 + 5, 1, 1);
                assertEquals(expected[0], pixel[0], "scroll " + scrollX + "," + scrollY + " at " + sx + "," + sy);
            }
        }
    }
}
