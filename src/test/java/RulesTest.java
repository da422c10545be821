/*
 * Checks the data and rules that play depends on, partly by reading the built jar directly and
 * partly by reaching into a running game through reflection. mapHeaders parses the map file from
 * the jar on its own, so the loader test can compare map sizes and object cells with what the game
 * loaded; checkFrames checks that the second half of each frame table mirrors the first. The other
 * tests place the player or call tile and hit-box methods directly, pausing first wherever the
 * game loop would otherwise move things between reads.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.jar.JarFile;

import org.junit.Test;

/** The rules play rests on: the loaded files, tile collisions, and hit boxes. */
public class RulesTest extends GameTest {

    /** Each record of /spiderman.map: type, width, height, object count, then the objects' cells. */
    static int[][] mapHeaders() throws Exception {
        // Reads the jar built into target, so these tests need it packaged first;
        // try-with-resources closes the jar along with the entry stream read from it.
        try (JarFile jar = new JarFile("target/WebGame.jar")) {
            InputStream in = jar.getInputStream(jar.getEntry("spiderman.map"));
            DataInputStream data = new DataInputStream(in);
            // The first byte is the record count, and each record begins with an 11-byte head.
            int[][] records = new int[data.read()][];
            for (int r = 0; r < records.length; r++) {
                byte[] head = new byte[11];
                data.readFully(head);
                // Head layout as read here: byte 0 is the type, a 4-byte size at 1, width at 5,
                // height at 6 and a 4-byte object count at 7; width and height are single signed
                // bytes.
                int size = readInt(head, 1), objects = readInt(head, 7);
                // Four head values, then an x, y pair for each object.
                int[] record = new int[4 + 2 * objects];
                record[0] = head[0];
                record[1] = head[5];
                record[2] = head[6];
                record[3] = objects;
                for (int i = 0; i < objects; i++) {
                    record[4 + 2 * i] = data.readByte();
                    record[5 + 2 * i] = data.readByte();
                    // Each object takes three bytes, and the third is skipped.
                    data.readByte();
                }
                // The size counts the bytes after the size field: 6 head bytes plus 3 per object
                // plus the rest, so a size of 100 with 10 objects skips 64.
                data.skipBytes(size - 6 - 3 * objects);
                records[r] = record;
            }
            return records;
        }
    }

    /**
     * A frame table holds sequences rows facing one way, then the same number mirrored; each
     * mirrored frame must use image index plus images, anchorX width minus anchorX, first box x
     * width minus x minus w, and first tag width minus tag, so a 20-wide frame with a box at 3 and
     * width 5 mirrors it to 12.
     */
    void checkFrames(String frames, int sequences, int images) {
        Object[] rows = (Object[]) game(frames);
        assertEquals(2 * sequences, rows.length);
        for (int i = 0; i < sequences; i++) {
            Object[] row = (Object[]) rows[i], mirror = (Object[]) rows[sequences + i];
            assertEquals(row.length, mirror.length);
            for (int j = 0; j < row.length; j++) {
                int width = ((Number) emu.fieldOf(row[j], "width")).intValue();
                assertTrue(((Number) emu.fieldOf(row[j], "imageIndex")).intValue() < images);
                assertEquals(((Number) emu.fieldOf(row[j], "imageIndex")).intValue() + images,
                        ((Number) emu.fieldOf(mirror[j], "imageIndex")).intValue());
                assertEquals(width - ((Number) emu.fieldOf(row[j], "anchorX")).intValue(),
                        ((Number) emu.fieldOf(mirror[j], "anchorX")).intValue());
                byte[] x = (byte[]) emu.fieldOf(row[j], "boxX"), w = (byte[]) emu.fieldOf(row[j], "boxW");
                assertEquals(width - x[0] - w[0], ((byte[]) emu.fieldOf(mirror[j], "boxX"))[0]);
                assertEquals(width - ((byte[]) emu.fieldOf(row[j], "tags"))[0],
                        ((byte[]) emu.fieldOf(mirror[j], "tags"))[0]);
            }
        }
    }

    @Test
    public void loadersReadTheMapsFramesAndActions() throws Exception {
        startToMenu();
        int[][] maps = mapHeaders();
        // Seven maps, and each record's type equals its position.
        assertEquals(7, maps.length);
        for (int m = 0; m < 7; m++) {
            assertEquals(m, maps[m][0]);
            assertEquals(maps[m][1], ((byte[]) game("level.mapWidths"))[m]);
            assertEquals(maps[m][2], ((byte[]) game("level.mapHeights"))[m]);
            Object layout = ((Object[]) game("mapLayouts"))[m];
            assertEquals(maps[m][3], ((Number) emu.fieldOf(layout, "count")).intValue());
            for (int i = 0; i < maps[m][3]; i++) {
                // Object cells are tile units in the file and pixels in the game, 8 pixels per
                // tile.
                assertEquals(maps[m][4 + 2 * i] * 8, ((int[]) emu.fieldOf(layout, "tileXs"))[i]);
                assertEquals(maps[m][5 + 2 * i] * 8, ((int[]) emu.fieldOf(layout, "tileYs"))[i]);
            }
            // loadStage is called for each map in turn, so map m's tiles are in place before they
            // are queried.
            call(game("spriteLoader"), "loadStage", game("level"), (byte) m);
            assertEquals(maps[m][1] * 8, gameInt("level.pixelWidth"));
            // every map has a solid floor, and open air above it
            Object level = game("level");
            // y is 4 pixels above the map's bottom edge, the middle of the bottom tile row, and x
            // steps through each tile's centre starting at 4.
            int bottom = maps[m][2] * 8 - 4;
            for (int x = 4; x < maps[m][1] * 8; x += 8) {
                assertEquals(0, ((Number) call(level, "getTileType", x, bottom)).intValue());
            }
            // The top middle must read type 3, and so must x -1, outside the map on the left.
            assertEquals(3, ((Number) call(level, "getTileType", maps[m][1] * 4, 4)).intValue());
            assertEquals(3, ((Number) call(level, "getTileType", -1, bottom)).intValue());
        }

        for (int character = 0; character < 2; character++) {
            // Each character's stage is started and then quit back to the menu (state 3), so the
            // next pass starts where this one began.
            startStage(character);
            // Player frames: 28 sequences over 28 images; enemy frames: 5 over 5.
            checkFrames("playerFrames", 28, 28);
            checkFrames("enemyFrames", 5, 5);
            byte[][] actions = (byte[][]) game("enemy.actions");
            // Rows 0 and 5 hold -1 in their first six entries and one action number in their last
            // four, while row 1 is all -1.
            assertEquals("[-1, -1, -1, -1, -1, -1, 2, 2, 2, 2]", java.util.Arrays.toString(actions[0]));
            assertEquals("[-1, -1, -1, -1, -1, -1, 7, 7, 7, 7]", java.util.Arrays.toString(actions[5]));
            assertEquals("[-1, -1, -1, -1, -1, -1, -1, -1, -1, -1]", java.util.Arrays.toString(actions[1]));
            press(EmulatorHarness.SOFT_RIGHT);
            press(EmulatorHarness.DOWN);
            press(EmulatorHarness.FIRE); // Quit
            press(EmulatorHarness.FIRE); // Yes
            waitState(3);
        }
        assertEquals("[]", emu.errors().toString());
    }

    @Test
    public void playersLandOnFloorsAndStopAtWalls() {
        startToMenu();
        startStage(0);
        setGame("enemy.initialized", false); // no enemy in the way
        int floor = playerInt("posY");
        // Dropped from y 8 one tile to the right, the player falls (sequence 11) and lands
        // (sequence 0) at the floor's posY, with a type-0 tile 20 pixels below its centre.
        place(playerInt("posX") + 8, 8);
        emu.waitUntil("falling", 5000, () -> seq() == 11);
        emu.waitUntil("landed", 5000, () -> seq() == 0);
        assertEquals(floor, playerInt("posY"));
        assertEquals(0, ((Number) call(game("level"), "getTileType", playerInt("centerX"), floor + 20)).intValue());

        walkUntilBlocked(EmulatorHarness.RIGHT);
        Object level = game("level");
        // The frame's right edge once blocked: 2 pixels past it is type 0, the wall, and 2 pixels
        // inside it is type 3.
        int right = playerInt("posX") + playerInt("currentFrame.width");
        assertEquals(0, ((Number) call(level, "getTileType", right + 2, floor + 10)).intValue());
        assertEquals(3, ((Number) call(level, "getTileType", right - 2, floor + 10)).intValue());

        // off the left of the map the player is held at x 0
        press(EmulatorHarness.SOFT_RIGHT); // paused, so nothing else moves
        place(-30, floor);
        // With the loop paused, clampToMap is called directly and must pull x -30 back to 0.
        call(game(player), "clampToMap");
        assertEquals(0, playerInt("posX"));
    }

    @Test
    public void hitBoxesCountOnlyOverlapsOnTheSameLayer() {
        startToMenu();
        startStage(0);
        // An enemy sequence below 10 counts as landed; pausing then keeps its position and frame
        // fixed while they are read.
        emu.waitUntil("enemy landed", 5000, () -> gameInt("enemy.sequenceIndex") < 10);
        press(EmulatorHarness.SOFT_RIGHT); // paused, so nothing moves
        Object enemy = game("enemy");
        int x = gameInt("enemy.posX"), y = gameInt("enemy.posY"), layer = gameInt("enemy.layer");
        byte[] bx = (byte[]) game("enemy.currentFrame.boxX"), bw = (byte[]) game("enemy.currentFrame.boxW");
        // The enemy's first hit box in world x: posX plus box x, with the right edge at left plus
        // width.
        int left = x + bx[0], right = left + bw[0];
        // a blow from the right of the enemy's centre gives 0, from its left 2
        assertEquals(0, ((Number) call(enemy, "checkSpriteHit", layer, right - 2, y + 4, 8, 8)).intValue());
        // checkSpriteHit takes layer, x, y, width and height; the 8x8 box starting 6 left of the
        // left edge overlaps by 2, while one starting exactly at the right edge only touches and
        // gives -1, as any box on another layer does.
        assertEquals(2, ((Number) call(enemy, "checkSpriteHit", layer, left - 6, y + 4, 8, 8)).intValue());
        assertEquals(-1, ((Number) call(enemy, "checkSpriteHit", layer, right, y + 4, 8, 8)).intValue());
        assertEquals(-1, ((Number) call(enemy, "checkSpriteHit", layer + 1, right - 2, y + 4, 8, 8)).intValue());
        // a strike reaching left from x has a negative width
        Object view = game("");
        // intersects takes two boxes as x, y, width, height; width -4 at x 10 covers 6 to 10, so a
        // box at 9 overlaps and one at 10 only touches, just as 0 to 4 and 4 to 8 touch without
        // intersecting.
        assertTrue((Boolean) call(view, "intersects", 10, 0, -4, 5, 9, 0, 1, 5));
        assertFalse((Boolean) call(view, "intersects", 10, 0, -4, 5, 10, 0, 1, 5));
        assertFalse((Boolean) call(view, "intersects", 0, 0, 4, 5, 4, 0, 4, 5));
        // Once the enemy is uninitialized it reports no hit, even for the box that just gave 0.
        setGame("enemy.initialized", false);
        assertEquals(-1, ((Number) call(enemy, "checkSpriteHit", layer, right - 2, y + 4, 8, 8)).intValue());
    }
}
