/*
 * Reads two binary resources into game structures. readLevelEntries scans the level index of
 * /spiderman.map, storing each level's size and the offset and length of its payload in the
 * TileMap, and its tile positions in the TileBlocks. loadLevel must run after it, because it seeks
 * straight to one level's payload with those stored offsets and writes that level's cell flags and
 * camera values into the map. buildTileMap loads a tile-group resource whole, parses it into tiles
 * and places a horizontally mirrored copy of every tile beside its source. rawData is the scratch
 * buffer shared by both loads and is dropped after each one.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class LevelLoader {
    // Rows [0, n) hold the tiles as read; rows [n, 2n) hold their mirrored copies.
    private TileInfo[][] tiles;
    /**
     * Scratch copy of the bytes being parsed: a whole tile resource in buildTileMap, or one
     * level's payload in loadLevel. Both set it to null when done so the buffer can be collected.
     */
    private byte[] rawData;

    /**
     * The header of /spiderman.map is a level-count byte. Each level then has an id byte, a
     * little-endian int byte count, width and height bytes, a little-endian int tile count, three
     * bytes per tile and finally the level's payload. The payload is skipped here; only its
     * absolute file offset and length are kept, in scrollX and scrollY keyed by level id, for
     * loadLevel to seek to later. Any read error is printed and swallowed, leaving the arrays
     * filled only as far as the failing level.
     */
    final void readLevelEntries(TileBlock[] blocks, TileMap map) {
        try {
            DataInputStream resourceAsStream = new DataInputStream(this.getClass().getResourceAsStream("/spiderman.map"));
            byte index = 0;
            map.defaultLevel = 0;
            // Tracks the absolute stream position by hand, since DataInputStream offers no
            // position; it feeds the payload offsets stored below.
            int totalOffset = 0;
            // The first byte is the number of levels, held in defaultLevel and used as the length
            // of all four per-level arrays.
            map.defaultLevel = (byte)resourceAsStream.read();
            ++totalOffset;
            map.scrollX = new int[map.defaultLevel];
            map.scrollY = new int[map.defaultLevel];
            map.widths = new byte[map.defaultLevel];
            map.heights = new byte[map.defaultLevel];
            for (int levelIndex = 0; levelIndex < map.defaultLevel; ++levelIndex) {
                byte levelId = (byte)resourceAsStream.read();
                // Byte count of the rest of this level record after this field. The subtractions
                // below remove the fixed fields and tile records, so what is left is the payload
                // length: 30 with two tiles leaves 30 - 2 - 4 - 6 = 18.
                int size = (resourceAsStream.read() & 255 | (resourceAsStream.read() & 255) << 8 | (resourceAsStream.read() & 255) << 16 | (resourceAsStream.read() & 255) << 24);
                totalOffset += 5;
                map.widths[levelIndex] = (byte)resourceAsStream.read();
                map.heights[levelIndex] = (byte)resourceAsStream.read();
                totalOffset += 2;
                size -= 2;
                int tileCount = (resourceAsStream.read() & 255 | (resourceAsStream.read() & 255) << 8 | (resourceAsStream.read() & 255) << 16 | (resourceAsStream.read() & 255) << 24);
                totalOffset += 4;
                size -= 4;
                // Each level in file order uses the next TileBlock, and its tiles are appended
                // after whatever that block already holds.
                int start = blocks[index].count;
                for (int t = 0; t < tileCount; ++t) {
                    byte tileX = (byte)resourceAsStream.read();
                    byte tileY = (byte)resourceAsStream.read();
                    // The third byte of each tile record is read only to advance the stream.
                    int unused = resourceAsStream.read();
                    totalOffset += 3;
                    size -= 3;
                    // Coordinates are stored times 10, so bytes 3 and 2 give 30 and 20.
                    blocks[index].tileXs[start] = tileX * 10;
                    blocks[index].tileYs[start] = tileY * 10;
                    ++start;
                }
                blocks[index].count += tileCount;
                // Here totalOffset is the absolute file position where the payload begins and size
                // is its length; loadLevel skips to the first and reads the second. These two are
                // keyed by levelId, while widths and heights above use the loop position.
                map.scrollX[levelId] = totalOffset;
                map.scrollY[levelId] = size;
                // Skipping the payload leaves the stream at the next level's id byte.
                resourceAsStream.skipBytes(size);
                totalOffset += size;
                ++index;
            }
            resourceAsStream.close();
        }
        catch (Exception e1) {
            System.out.println("Exception occurs at openScript\n" + e1);
        }
    }

    /**
     * Needs readLevelEntries to have filled scrollX, scrollY, widths and heights. It reopens the
     * resource, skips to the stored offset and reads the payload into rawData. The payload holds a
     * 24-bit big-endian value and a count of 3-byte row, col, flag records that mask cell bits 6
     * and up. Two little-endian ints follow into cameraPos; the second also counts 3-byte records
     * that mask the low six bits.
     */
    public final void loadLevel(final TileMap map, final byte level) {
        try {
            final DataInputStream resourceAsStream = new DataInputStream(this.getClass().getResourceAsStream("/spiderman.map"));
            map.level = level;
            // viewHeight comes from the width byte and tileCount from the height byte, each times
            // 10, the same scale as the tile positions in readLevelEntries.
            map.viewHeight = 10 * map.widths[map.level];
            map.tileCount = map.heights[map.level] * 10;
            resourceAsStream.skipBytes(map.scrollX[level]);
            this.rawData = new byte[map.scrollY[level]];
            resourceAsStream.readFully(this.rawData, 0, map.scrollY[level]);
            int offset = 0;
            // Every cell starts at -1, with all bits set, so the AND masks below can only clear
            // bits; a cell no record touches stays -1.
            for (int row = 0; row < map.getWidth(); ++row) {
                for (int col = 0; col < map.getHeight(); ++col) {
                    map.tiles[row][col] = -1;
                }
            }
            // Bytes 0 to 2 form a big-endian 24-bit value, unlike the little-endian ints
            // elsewhere, and byte 3 is passed over by the offset step. Bytes 00 01 02 give 258.
            map.viewWidth = ((this.rawData[2] & 255) | (this.rawData[1] & 255) << 8 | (this.rawData[0] & 255) << 16);
            offset += 4;
            final int flagCount = this.readInt(this.rawData, 4);
            offset += 4;
            // The flag records are applied only in mode 1. In other modes they are still stepped
            // over, three bytes each, so the camera ints that follow are read from the right
            // offset.
            if (GameCanvas.mode == 1) {
                for (int record = 0; record < flagCount; ++record) {
                    final byte row = this.rawData[offset++];
                    final byte col = this.rawData[offset++];
                    final byte flag = this.rawData[offset++];
                    // Keeps bits 0 to 5 and ANDs the higher bits with flag shifted up by 6: on a
                    // cell at -1, flag 2 gives mask 63 | 128 = 191, clearing bit 6 and leaving bit
                    // 7 set.
                    map.tiles[row][col] &= (63 | flag << 6);
                }
            }
            else {
                for (int record = 0; record < flagCount; ++record) {
                    ++offset;
                    ++offset;
                    ++offset;
                }
            }
            for (int i = 0; i < 2; ++i) {
                // cameraPos[0] is only stored, while cameraPos[1] is also the number of records
                // that follow it.
                map.cameraPos[i] = this.readInt(this.rawData, offset);
                offset += 4;
                if (i == 1) {
                    for (int record = 0; record < map.cameraPos[i]; ++record) {
                        final byte row = this.rawData[offset++];
                        final byte col = this.rawData[offset++];
                        final byte flag = this.rawData[offset++];
                        // Counterpart of the mask above: bits 6 and 7 are kept and the lower bits
                        // are ANDed with flag. Flag 5 on a cell at -1 gives mask 197, leaving bits
                        // 0, 2, 6 and 7 set.
                        map.tiles[row][col] &= (192 | flag);
                    }
                }
            }
            resourceAsStream.close();
        }
        catch (Exception e) {
            System.out.println("byte read exception : " + e.getMessage());
        }
        // Runs after both success and a caught exception, so a failed decode still releases the
        // payload buffer.
        this.rawData = null;
        System.gc();
    }

    /**
     * Returns the tile table for resource path, with groups [0, n) as read and [n, 2n) mirrored.
     * Image array's second half is taken as the mirrored images.
     */
    public final TileInfo[][] buildTileMap(final String path, final Image[] images) {
        // readResource must fill rawData before parseTiles reads it from offset 0. The buffer is
        // dropped afterwards, while the returned table stays held in the tiles field.
        this.readResource(path);
        this.parseTiles(images);
        this.rawData = null;
        System.gc();
        return this.tiles;
    }

    /**
     * Layout: group count, then per group a tile count and per tile six bytes: flags, x, y, image,
     * anchor x and anchor y. Optional sections follow in the order boxes, hurt boxes, points, tags,
     * which is not the order of the flag bits.
     */
    private void parseTiles(final Image[] images) {
        // pos walks rawData in a single pass and every read below advances it, so each section has
        // to be consumed in stream order. Rows g and groupCount + g get arrays of the same length,
        // so each mirrored tile sits at the same index as its source.
        final byte groupCount = this.rawData[0];
        this.tiles = new TileInfo[groupCount << 1][];
        int pos = 1;
        for (int g = 0; g < groupCount; ++g) {
            this.tiles[g] = new TileInfo[this.rawData[pos]];
            this.tiles[groupCount + g] = new TileInfo[this.rawData[pos]];
            ++pos;
            for (int t = 0; t < this.tiles[g].length; ++t) {
                // Six fixed bytes per tile; the flag bits decoded just below decide which optional
                // sections follow.
                this.tiles[g][t] = new TileInfo(this.rawData[pos++]);
                this.tiles[g][t].hasPoints = ((this.tiles[g][t].flags & 0x1) == 0x1);
                this.tiles[g][t].hasBoxes = ((this.tiles[g][t].flags & 0x8) == 0x8);
                this.tiles[g][t].hasHurtBoxes = ((this.tiles[g][t].flags & 0x10) == 0x10);
                this.tiles[g][t].hasTags = ((this.tiles[g][t].flags & 0x20) == 0x20);
                this.tiles[g][t].xOffset = this.rawData[pos++];
                this.tiles[g][t].yOffset = this.rawData[pos++];
                this.tiles[g][t].imageIndex = this.rawData[pos++];
                this.tiles[g][t].anchorX = this.rawData[pos++];
                this.tiles[g][t].anchorY = this.rawData[pos++];
                // Width and height are taken from the referenced image rather than the stream, so
                // imageIndex has to fall inside images.
                this.tiles[g][t].width = (byte)images[this.tiles[g][t].imageIndex].getWidth();
                this.tiles[g][t].height = (byte)images[this.tiles[g][t].imageIndex].getHeight();
                // Must run before the optional sections, because it creates the mirrored TileInfo that
                // they and the zero-count branches write into.
                this.mirrorTile(groupCount, g, t, this.tiles[g][t].width, images.length >> 1);
                if (this.tiles[g][t].hasBoxes) {
                    this.tiles[g][t].boxCount = this.rawData[pos++];
                    this.tiles[g][t].boxX = new byte[this.tiles[g][t].boxCount];
                    this.tiles[g][t].boxY = new byte[this.tiles[g][t].boxCount];
                    this.tiles[g][t].boxW = new byte[this.tiles[g][t].boxCount];
                    this.tiles[g][t].boxH = new byte[this.tiles[g][t].boxCount];
                    for (int i = 0; i < this.tiles[g][t].boxCount; ++i) {
                        // Each box is four 2-byte values x1, y1, x2, y2. x1 and y1 are kept as the
                        // corner, and the far corner becomes an absolute size, so x1 12 and x2 4
                        // give x 12 and width 8.
                        this.tiles[g][t].boxX[i] = (byte)this.toUnsignedShort(this.rawData[pos++], this.rawData[pos++]);
                        this.tiles[g][t].boxY[i] = (byte)this.toUnsignedShort(this.rawData[pos++], this.rawData[pos++]);
                        final byte x2 = (byte)this.toUnsignedShort(this.rawData[pos++], this.rawData[pos++]);
                        this.tiles[g][t].boxW[i] = (byte)Math.abs(x2 - this.tiles[g][t].boxX[i]);
                        final byte y2 = (byte)this.toUnsignedShort(this.rawData[pos++], this.rawData[pos++]);
                        this.tiles[g][t].boxH[i] = (byte)Math.abs(y2 - this.tiles[g][t].boxY[i]);
                    }
                    this.mirrorBoxes(groupCount, g, t, this.tiles[g][t].width);
                }
                else {
                    this.tiles[g][t].boxCount = 0;
                    this.tiles[groupCount + g][t].boxCount = 0;
                }
                if (this.tiles[g][t].hasHurtBoxes) {
                    this.tiles[g][t].hurtCount = this.rawData[pos++];
                    this.tiles[g][t].hurtX = new byte[this.tiles[g][t].hurtCount];
                    this.tiles[g][t].hurtY = new byte[this.tiles[g][t].hurtCount];
                    this.tiles[g][t].hurtW = new byte[this.tiles[g][t].hurtCount];
                    this.tiles[g][t].hurtH = new byte[this.tiles[g][t].hurtCount];
                    for (int j = 0; j < this.tiles[g][t].hurtCount; ++j) {
                        this.tiles[g][t].hurtX[j] = (byte)this.toUnsignedShort(this.rawData[pos++], this.rawData[pos++]);
                        this.tiles[g][t].hurtY[j] = (byte)this.toUnsignedShort(this.rawData[pos++], this.rawData[pos++]);
                        final byte x2 = (byte)this.toUnsignedShort(this.rawData[pos++], this.rawData[pos++]);
                        this.tiles[g][t].hurtW[j] = (byte)Math.abs(x2 - this.tiles[g][t].hurtX[j]);
                        final byte y2 = (byte)this.toUnsignedShort(this.rawData[pos++], this.rawData[pos++]);
                        this.tiles[g][t].hurtH[j] = (byte)Math.abs(y2 - this.tiles[g][t].hurtY[j]);
                    }
                    this.mirrorHurtBoxes(groupCount, g, t, this.tiles[g][t].width);
                }
                else {
                    this.tiles[g][t].hurtCount = 0;
                    this.tiles[groupCount + g][t].hurtCount = 0;
                }
                if (this.tiles[g][t].hasPoints) {
                    // Only the low three bits of the count byte are used, so a tile has at most 7
                    // points; each point is 5 bytes: x and y as 2-byte values and one id byte.
                    this.tiles[g][t].pointCount = (byte)(this.rawData[pos++] & 0x7);
                    this.tiles[g][t].pointX = new byte[this.tiles[g][t].pointCount];
                    this.tiles[g][t].pointY = new byte[this.tiles[g][t].pointCount];
                    this.tiles[g][t].pointId = new byte[this.tiles[g][t].pointCount];
                    for (int k = 0; k < this.tiles[g][t].pointCount; ++k) {
                        this.tiles[g][t].pointX[k] = (byte)this.toUnsignedShort(this.rawData[pos++], this.rawData[pos++]);
                        this.tiles[g][t].pointY[k] = (byte)this.toUnsignedShort(this.rawData[pos++], this.rawData[pos++]);
                        this.tiles[g][t].pointId[k] = this.rawData[pos++];
                    }
                    this.mirrorPoints(groupCount, g, t, this.tiles[g][t].width);
                }
                else {
                    this.tiles[g][t].pointCount = 0;
                    this.tiles[groupCount + g][t].pointCount = 0;
                }
                if (this.tiles[g][t].hasTags) {
                    // Each tag is a single raw byte, unlike the 2-byte box and point coordinates.
                    this.tiles[g][t].tagCount = this.rawData[pos++];
                    this.tiles[g][t].tags = new byte[this.tiles[g][t].tagCount];
                    for (int l = 0; l < this.tiles[g][t].tagCount; ++l) {
                        this.tiles[g][t].tags[l] = this.rawData[pos++];
                    }
                    this.mirrorTags(groupCount, g, t, this.tiles[g][t].width);
                    // Skips the zero-count reset below, which is only for tiles without tags.
                    continue;
                }
                this.tiles[g][t].tagCount = 0;
                this.tiles[groupCount + g][t].tagCount = 0;
            }
        }
    }

    /**
     * Builds the mirrored copy of the given tile of the given group in row groupCount + group. The
     * image index moves up by imageOffset, so 3 becomes 8 with 10 images.
     */
    public final void mirrorTile(final int groupCount, final int group, final int tile, final int width, final int imageOffset) {
        this.tiles[groupCount + group][tile] = new TileInfo(this.tiles[group][tile].flags);
        this.tiles[groupCount + group][tile].hasBoxes = this.tiles[group][tile].hasBoxes;
        this.tiles[groupCount + group][tile].hasHurtBoxes = this.tiles[group][tile].hasHurtBoxes;
        this.tiles[groupCount + group][tile].imageIndex = (byte)(this.tiles[group][tile].imageIndex + imageOffset);
        // The first tile keeps its offset. Each later tile's offset is the previous source tile's
        // width minus this tile's right edge, which needs tiles handled in ascending order as
        // parseTiles does. Previous width 20, xOffset 4 and width 10 give 6.
        if (tile == 0) {
            this.tiles[groupCount + group][tile].xOffset = this.tiles[group][tile].xOffset;
        }
        else {
            this.tiles[groupCount + group][tile].xOffset = (byte)(this.tiles[group][tile - 1].width - (this.tiles[group][tile].xOffset + width));
        }
        this.tiles[groupCount + group][tile].yOffset = this.tiles[group][tile].yOffset;
        // The anchor is reflected in the tile's width, so width 30 and anchorX 10 give 20; the y
        // values are copied unchanged.
        this.tiles[groupCount + group][tile].anchorX = (byte)(width - this.tiles[group][tile].anchorX);
        this.tiles[groupCount + group][tile].anchorY = this.tiles[group][tile].anchorY;
        this.tiles[groupCount + group][tile].width = this.tiles[group][tile].width;
        this.tiles[groupCount + group][tile].height = this.tiles[group][tile].height;
    }

    /**
     * Copies the boxes with each box reflected across width by its far edge. Width 30, x 5
     * and box width 10 give 15.
     */
    private void mirrorBoxes(final int groupCount, final int group, final int tile, final int width) {
        this.tiles[groupCount + group][tile].boxCount = this.tiles[group][tile].boxCount;
        this.tiles[groupCount + group][tile].boxX = new byte[this.tiles[group][tile].boxCount];
        this.tiles[groupCount + group][tile].boxY = new byte[this.tiles[group][tile].boxCount];
        this.tiles[groupCount + group][tile].boxW = new byte[this.tiles[group][tile].boxCount];
        this.tiles[groupCount + group][tile].boxH = new byte[this.tiles[group][tile].boxCount];
        for (int k = 0; k < this.tiles[group][tile].boxCount; ++k) {
            // Each box is copied first and then its x is overwritten, so boxY, boxW and boxH match
            // the source.
            this.tiles[groupCount + group][tile].boxX[k] = this.tiles[group][tile].boxX[k];
            this.tiles[groupCount + group][tile].boxY[k] = this.tiles[group][tile].boxY[k];
            this.tiles[groupCount + group][tile].boxW[k] = this.tiles[group][tile].boxW[k];
            this.tiles[groupCount + group][tile].boxH[k] = this.tiles[group][tile].boxH[k];
            this.tiles[groupCount + group][tile].boxX[k] = (byte)(width - this.tiles[group][tile].boxX[k] - this.tiles[group][tile].boxW[k]);
        }
    }

    /**
     * Same reflection as mirrorBoxes, applied to the hurt boxes.
     */
    private void mirrorHurtBoxes(final int groupCount, final int group, final int tile, final int width) {
        this.tiles[groupCount + group][tile].hurtCount = this.tiles[group][tile].hurtCount;
        this.tiles[groupCount + group][tile].hurtX = new byte[this.tiles[group][tile].hurtCount];
        this.tiles[groupCount + group][tile].hurtY = new byte[this.tiles[group][tile].hurtCount];
        this.tiles[groupCount + group][tile].hurtW = new byte[this.tiles[group][tile].hurtCount];
        this.tiles[groupCount + group][tile].hurtH = new byte[this.tiles[group][tile].hurtCount];
        for (int k = 0; k < this.tiles[group][tile].hurtCount; ++k) {
            this.tiles[groupCount + group][tile].hurtX[k] = this.tiles[group][tile].hurtX[k];
            this.tiles[groupCount + group][tile].hurtY[k] = this.tiles[group][tile].hurtY[k];
            this.tiles[groupCount + group][tile].hurtW[k] = this.tiles[group][tile].hurtW[k];
            this.tiles[groupCount + group][tile].hurtH[k] = this.tiles[group][tile].hurtH[k];
            // x is reflected from the mirrored array's just-copied value, which equals the source
            // x, so the result matches mirrorBoxes.
            this.tiles[groupCount + group][tile].hurtX[k] = (byte)(width - this.tiles[groupCount + group][tile].hurtX[k] - this.tiles[group][tile].hurtW[k]);
        }
    }

    /**
     * Points have no size, so only x is reflected: width 30 and x 5 give 25.
     */
    private void mirrorPoints(final int groupCount, final int group, final int tile, final int width) {
        this.tiles[groupCount + group][tile].pointCount = this.tiles[group][tile].pointCount;
        this.tiles[groupCount + group][tile].pointX = new byte[this.tiles[group][tile].pointCount];
        this.tiles[groupCount + group][tile].pointY = new byte[this.tiles[group][tile].pointCount];
        this.tiles[groupCount + group][tile].pointId = new byte[this.tiles[group][tile].pointCount];
        for (int i = 0; i < this.tiles[group][tile].pointCount; ++i) {
            this.tiles[groupCount + group][tile].pointX[i] = this.tiles[group][tile].pointX[i];
            this.tiles[groupCount + group][tile].pointY[i] = this.tiles[group][tile].pointY[i];
            this.tiles[groupCount + group][tile].pointId[i] = this.tiles[group][tile].pointId[i];
            this.tiles[groupCount + group][tile].pointX[i] = (byte)(width - this.tiles[group][tile].pointX[i]);
        }
    }

    // Even entries are x positions and get mirrored; odd entries are copied as they are.
    private void mirrorTags(final int groupCount, final int group, final int tile, final int width) {
        this.tiles[groupCount + group][tile].tagCount = this.tiles[group][tile].tagCount;
        this.tiles[groupCount + group][tile].tags = new byte[this.tiles[group][tile].tagCount];
        for (int k = 0; k < this.tiles[group][tile].tagCount; ++k) {
            // Indices 0, 2, 4 and so on are reflected, so width 30 and tag 12 give 18.
            if (k % 2 == 0) {
                this.tiles[groupCount + group][tile].tags[k] = (byte)(width - this.tiles[group][tile].tags[k]);
            }
            else {
                this.tiles[groupCount + group][tile].tags[k] = this.tiles[group][tile].tags[k];
            }
        }
    }

    /**
     * The cast through byte keeps only the low byte as a signed value, so the high byte has no
     * effect: a low byte of 0xF6 gives -10 and a low byte of 5 gives 5.
     */
    private short toUnsignedShort(final byte low, final byte high) {
        return (short)(byte)(((low & 255) | (high & 255) << 8) & 0xffff);
    }

    /**
     * Little-endian 32-bit read of data[offset..offset+3]. Bytes 10 00 00 00 give 16.
     */
    private int readInt(final byte[] data, final int offset) {
        return (data[offset] & 255) | (data[offset + 1] & 255) << 8 | (data[offset + 2] & 255) << 16 | (data[offset + 3] & 255) << 24;
    }

    /**
     * Copies the whole resource byte by byte into rawData until read returns -1. On any exception
     * the message is printed and rawData keeps its previous value.
     */
    private void readResource(final String path) {
        try {
            final InputStream resourceAsStream = this.getClass().getResourceAsStream(path);
            final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            for (int read = resourceAsStream.read(); read >= 0; read = resourceAsStream.read()) {
                byteArrayOutputStream.write(read);
            }
            this.rawData = byteArrayOutputStream.toByteArray();
            byteArrayOutputStream.close();
            resourceAsStream.close();
        }
        catch (Exception e) {
            System.out.println("Exception occurs at openScript\n" + e);
        }
    }
}
