import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * Reads the level index from spiderman.map and parses tile maps whose mirrored copies are built
 * next to the tiles as read.
 */
public final class LevelLoader {
    // Rows [0, n) hold the tiles as read; rows [n, 2n) hold their mirrored copies.
    private TileInfo[][] tiles;
    private byte[] rawData;

    /**
     * Reads the level header table. It records, per level id, where that level's payload starts in
     * the file and how long it is, for loadLevel to seek to.
     */
    final void readLevelEntries(TileBlock[] blocks, TileMap map) {
        try {
            DataInputStream resourceAsStream = new DataInputStream(this.getClass().getResourceAsStream("/spiderman.map"));
            byte index = 0;
            map.defaultLevel = 0;
            int totalOffset = 0;
            // The first byte is the level count, and every per-level array is sized by it.
            map.defaultLevel = (byte)resourceAsStream.read();
            ++totalOffset;
            map.scrollX = new int[map.defaultLevel];
            map.scrollY = new int[map.defaultLevel];
            map.widths = new byte[map.defaultLevel];
            map.heights = new byte[map.defaultLevel];
            for (int levelIndex = 0; levelIndex < map.defaultLevel; ++levelIndex) {
                byte levelId = (byte)resourceAsStream.read();
                // Little-endian length of this entry counted from the width byte on, so the header
                // fields read below are subtracted from it.
                int size = (resourceAsStream.read() & 255 | (resourceAsStream.read() & 255) << 8 | (resourceAsStream.read() & 255) << 16 | (resourceAsStream.read() & 255) << 24);
                totalOffset += 5;
                map.widths[levelIndex] = (byte)resourceAsStream.read();
                map.heights[levelIndex] = (byte)resourceAsStream.read();
                totalOffset += 2;
                size -= 2;
                int tileCount = (resourceAsStream.read() & 255 | (resourceAsStream.read() & 255) << 8 | (resourceAsStream.read() & 255) << 16 | (resourceAsStream.read() & 255) << 24);
                totalOffset += 4;
                size -= 4;
                // Blocks are filled by read order, not by level id. Each block holds 20 positions,
                // so its existing count plus tileCount must stay within 20.
                int start = blocks[index].count;
                // Each tile record is 3 bytes: x, y and a byte that is read only to keep the
                // stream aligned.
                for (int t = 0; t < tileCount; ++t) {
                    byte tileX = (byte)resourceAsStream.read();
                    byte tileY = (byte)resourceAsStream.read();
                    int unused = resourceAsStream.read();
                    totalOffset += 3;
                    size -= 3;
                    // Signed bytes scaled by 10, so x = 12 gives 120, and a raw byte of 0xF6 reads
                    // as -10 and gives -100.
                    blocks[index].tileXs[start] = tileX * 10;
                    blocks[index].tileYs[start] = tileY * 10;
                    ++start;
                }
                blocks[index].count += tileCount;
                // Absolute payload offset and length, keyed by level id, which must lie in [0,
                // level count). Example: size 100 with 2 tiles leaves 100 - 2 - 4 - 6 = 88 payload
                // bytes.
                map.scrollX[levelId] = totalOffset;
                map.scrollY[levelId] = size;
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
     * Loads one level's payload into map.tiles. map.level is set before any read, so it stays
     * changed if reading fails.
     */
    public final void loadLevel(final TileMap map, final byte level) {
        try {
            final DataInputStream resourceAsStream = new DataInputStream(this.getClass().getResourceAsStream("/spiderman.map"));
            map.level = level;
            map.viewHeight = 10 * map.widths[map.level];
            map.tileCount = map.heights[map.level] * 10;
            resourceAsStream.skipBytes(map.scrollX[level]);
            this.rawData = new byte[map.scrollY[level]];
            resourceAsStream.readFully(this.rawData, 0, map.scrollY[level]);
            int offset = 0;
            // Every cell starts as -1 before the records below mask it.
            for (int row = 0; row < map.getWidth(); ++row) {
                for (int col = 0; col < map.getHeight(); ++col) {
                    map.tiles[row][col] = -1;
                }
            }
            // Three big-endian bytes, so 01 02 03 gives 0x010203 = 66051. Byte 3 is not read.
            map.viewWidth = ((this.rawData[2] & 255) | (this.rawData[1] & 255) << 8 | (this.rawData[0] & 255) << 16);
            offset += 4;
            // Little-endian record count at byte 4; each record is row, column and value.
            final int flagCount = this.readInt(this.rawData, 4);
            offset += 4;
            if (GameCanvas.mode == 1) {
                for (int record = 0; record < flagCount; ++record) {
                    final byte row = this.rawData[offset++];
                    final byte col = this.rawData[offset++];
                    final byte flag = this.rawData[offset++];
                    map.tiles[row][col] &= (63 | flag << 6);
                }
            }
            else {
                // Outside mode 1 the records are stepped over 3 bytes each, so the next section
                // still starts at the right offset.
                for (int record = 0; record < flagCount; ++record) {
                    ++offset;
                    ++offset;
                    ++offset;
                }
            }
            for (int i = 0; i < 2; ++i) {
                // Two little-endian ints. The second is also the number of 3-byte row, column and
                // value records that follow it.
                map.cameraPos[i] = this.readInt(this.rawData, offset);
                offset += 4;
                if (i == 1) {
                    for (int record = 0; record < map.cameraPos[i]; ++record) {
                        final byte row = this.rawData[offset++];
                        final byte col = this.rawData[offset++];
                        final byte flag = this.rawData[offset++];
                        map.tiles[row][col] &= (192 | flag);
                    }
                }
            }
            resourceAsStream.close();
        }
        catch (Exception e) {
            System.out.println("byte read exception : " + e.getMessage());
        }
        // Runs after the catch as well, so the payload buffer is released even when reading fails.
        this.rawData = null;
        System.gc();
    }

    /**
     * Returns the tile table for resource path, with groups [0, n) as read and [n, 2n) mirrored.
     * Image array's second half is taken as the mirrored images.
     */
    public final TileInfo[][] buildTileMap(final String path, final Image[] images) {
        this.readResource(path);
        this.parseTiles(images);
        // rawData is dropped once parsed, so every later parse reads its resource again.
        this.rawData = null;
        System.gc();
        return this.tiles;
    }

    /**
     * Layout: group count, then per group a tile count and per tile six bytes: flags, x, y, image,
     * vertical offset and frame. Optional sections follow in the order A, B, C, D, which is not
     * the order of the flag bits.
     */
    private void parseTiles(final Image[] images) {
        final byte groupCount = this.rawData[0];
        this.tiles = new TileInfo[groupCount << 1][];
        int pos = 1;
        for (int g = 0; g < groupCount; ++g) {
            this.tiles[g] = new TileInfo[this.rawData[pos]];
            this.tiles[groupCount + g] = new TileInfo[this.rawData[pos]];
            ++pos;
            for (int t = 0; t < this.tiles[g].length; ++t) {
                this.tiles[g][t] = new TileInfo(this.rawData[pos++]);
                this.tiles[g][t].hasPathC = ((this.tiles[g][t].flags & 0x1) == 0x1);
                this.tiles[g][t].hasPathA = ((this.tiles[g][t].flags & 0x8) == 0x8);
                this.tiles[g][t].hasPathB = ((this.tiles[g][t].flags & 0x10) == 0x10);
                this.tiles[g][t].hasPathD = ((this.tiles[g][t].flags & 0x20) == 0x20);
                this.tiles[g][t].xOffset = this.rawData[pos++];
                this.tiles[g][t].yOffset = this.rawData[pos++];
                this.tiles[g][t].imageIndex = this.rawData[pos++];
                this.tiles[g][t].verticalOffset = this.rawData[pos++];
                this.tiles[g][t].frame = this.rawData[pos++];
                this.tiles[g][t].width = (byte)images[this.tiles[g][t].imageIndex].getWidth();
                this.tiles[g][t].height = (byte)images[this.tiles[g][t].imageIndex].getHeight();
                // Must run before the path sections, because it creates the mirrored TileInfo that
                // they and the zero-count branches write into.
                this.mirrorTile(groupCount, g, t, this.tiles[g][t].width, images.length >> 1);
                if (this.tiles[g][t].hasPathA) {
                    this.tiles[g][t].pathACount = this.rawData[pos++];
                    this.tiles[g][t].pathAX = new byte[this.tiles[g][t].pathACount];
                    this.tiles[g][t].pathAY = new byte[this.tiles[g][t].pathACount];
                    this.tiles[g][t].pathAWidth = new byte[this.tiles[g][t].pathACount];
                    this.tiles[g][t].pathAHeight = new byte[this.tiles[g][t].pathACount];
                    for (int i = 0; i < this.tiles[g][t].pathACount; ++i) {
                        // Each entry holds four 2-byte values x, y, x2 and y2. Width and height
                        // are stored as distances, so x = 3 and x2 = 10 give width 7 whichever is
                        // larger.
                        this.tiles[g][t].pathAX[i] = (byte)this.toUnsignedShort(this.rawData[pos++], this.rawData[pos++]);
                        this.tiles[g][t].pathAY[i] = (byte)this.toUnsignedShort(this.rawData[pos++], this.rawData[pos++]);
                        final byte x2 = (byte)this.toUnsignedShort(this.rawData[pos++], this.rawData[pos++]);
                        this.tiles[g][t].pathAWidth[i] = (byte)Math.abs(x2 - this.tiles[g][t].pathAX[i]);
                        final byte y2 = (byte)this.toUnsignedShort(this.rawData[pos++], this.rawData[pos++]);
                        this.tiles[g][t].pathAHeight[i] = (byte)Math.abs(y2 - this.tiles[g][t].pathAY[i]);
                    }
                    this.mirrorPathOne(groupCount, g, t, this.tiles[g][t].width);
                }
                else {
                    this.tiles[g][t].pathACount = 0;
                    this.tiles[groupCount + g][t].pathACount = 0;
                }
                if (this.tiles[g][t].hasPathB) {
                    this.tiles[g][t].pathBCount = this.rawData[pos++];
                    this.tiles[g][t].pathBX = new byte[this.tiles[g][t].pathBCount];
                    this.tiles[g][t].pathBY = new byte[this.tiles[g][t].pathBCount];
                    this.tiles[g][t].pathBWidth = new byte[this.tiles[g][t].pathBCount];
                    this.tiles[g][t].pathBHeight = new byte[this.tiles[g][t].pathBCount];
                    for (int j = 0; j < this.tiles[g][t].pathBCount; ++j) {
                        this.tiles[g][t].pathBX[j] = (byte)this.toUnsignedShort(this.rawData[pos++], this.rawData[pos++]);
                        this.tiles[g][t].pathBY[j] = (byte)this.toUnsignedShort(this.rawData[pos++], this.rawData[pos++]);
                        final byte x2 = (byte)this.toUnsignedShort(this.rawData[pos++], this.rawData[pos++]);
                        this.tiles[g][t].pathBWidth[j] = (byte)Math.abs(x2 - this.tiles[g][t].pathBX[j]);
                        final byte y2 = (byte)this.toUnsignedShort(this.rawData[pos++], this.rawData[pos++]);
                        this.tiles[g][t].pathBHeight[j] = (byte)Math.abs(y2 - this.tiles[g][t].pathBY[j]);
                    }
                    this.mirrorPathTwo(groupCount, g, t, this.tiles[g][t].width);
                }
                else {
                    this.tiles[g][t].pathBCount = 0;
                    this.tiles[groupCount + g][t].pathBCount = 0;
                }
                if (this.tiles[g][t].hasPathC) {
                    // Only the low 3 bits count, so 0 to 7 entries of 5 bytes each: 2 for x, 2 for
                    // y and 1 for the frame.
                    this.tiles[g][t].pathCCount = (byte)(this.rawData[pos++] & 0x7);
                    this.tiles[g][t].pathCX = new byte[this.tiles[g][t].pathCCount];
                    this.tiles[g][t].pathCY = new byte[this.tiles[g][t].pathCCount];
                    this.tiles[g][t].pathCFrame = new byte[this.tiles[g][t].pathCCount];
                    for (int k = 0; k < this.tiles[g][t].pathCCount; ++k) {
                        this.tiles[g][t].pathCX[k] = (byte)this.toUnsignedShort(this.rawData[pos++], this.rawData[pos++]);
                        this.tiles[g][t].pathCY[k] = (byte)this.toUnsignedShort(this.rawData[pos++], this.rawData[pos++]);
                        this.tiles[g][t].pathCFrame[k] = this.rawData[pos++];
                    }
                    this.mirrorPathThree(groupCount, g, t, this.tiles[g][t].width);
                }
                else {
                    this.tiles[g][t].pathCCount = 0;
                    this.tiles[groupCount + g][t].pathCCount = 0;
                }
                if (this.tiles[g][t].hasPathD) {
                    // Count byte followed by that many raw bytes.
                    this.tiles[g][t].pathDCount = this.rawData[pos++];
                    this.tiles[g][t].pathDFlags = new byte[this.tiles[g][t].pathDCount];
                    for (int l = 0; l < this.tiles[g][t].pathDCount; ++l) {
                        this.tiles[g][t].pathDFlags[l] = this.rawData[pos++];
                    }
                    this.mirrorAltFlags(groupCount, g, t, this.tiles[g][t].width);
                    // Skips the zero-count reset below, which is only for tiles without section D.
                    continue;
                }
                this.tiles[g][t].pathDCount = 0;
                this.tiles[groupCount + g][t].pathDCount = 0;
            }
        }
    }

    /**
     * Builds the mirrored copy of the given tile of the given group in row groupCount + group. The
     * image index moves up by imageOffset, so 3 becomes 8 with 10 images.
     */
    public final void mirrorTile(final int groupCount, final int group, final int tile, final int width, final int imageOffset) {
        this.tiles[groupCount + group][tile] = new TileInfo(this.tiles[group][tile].flags);
        this.tiles[groupCount + group][tile].hasPathA = this.tiles[group][tile].hasPathA;
        this.tiles[groupCount + group][tile].hasPathB = this.tiles[group][tile].hasPathB;
        this.tiles[groupCount + group][tile].imageIndex = (byte)(this.tiles[group][tile].imageIndex + imageOffset);
        if (tile == 0) {
            this.tiles[groupCount + group][tile].xOffset = this.tiles[group][tile].xOffset;
        }
        else {
            // Placed against the previous tile of the group as read. A previous width of 20,
            // xOffset 4 and width 10 give 6. The first tile keeps its offset.
            this.tiles[groupCount + group][tile].xOffset = (byte)(this.tiles[group][tile - 1].width - (this.tiles[group][tile].xOffset + width));
        }
        this.tiles[groupCount + group][tile].yOffset = this.tiles[group][tile].yOffset;
        // Reflected within the tile width, so width 10 and offset 3 give 7.
        this.tiles[groupCount + group][tile].verticalOffset = (byte)(width - this.tiles[group][tile].verticalOffset);
        this.tiles[groupCount + group][tile].frame = this.tiles[group][tile].frame;
        this.tiles[groupCount + group][tile].width = this.tiles[group][tile].width;
        this.tiles[groupCount + group][tile].height = this.tiles[group][tile].height;
    }

    /**
     * Copies the A boxes with each box reflected across width by its far edge. Width 30, x 5
     * and box width 10 give 15.
     */
    private void mirrorPathOne(final int groupCount, final int group, final int tile, final int width) {
        this.tiles[groupCount + group][tile].pathACount = this.tiles[group][tile].pathACount;
        this.tiles[groupCount + group][tile].pathAX = new byte[this.tiles[group][tile].pathACount];
        this.tiles[groupCount + group][tile].pathAY = new byte[this.tiles[group][tile].pathACount];
        this.tiles[groupCount + group][tile].pathAWidth = new byte[this.tiles[group][tile].pathACount];
        this.tiles[groupCount + group][tile].pathAHeight = new byte[this.tiles[group][tile].pathACount];
        for (int k = 0; k < this.tiles[group][tile].pathACount; ++k) {
            this.tiles[groupCount + group][tile].pathAX[k] = this.tiles[group][tile].pathAX[k];
            this.tiles[groupCount + group][tile].pathAY[k] = this.tiles[group][tile].pathAY[k];
            this.tiles[groupCount + group][tile].pathAWidth[k] = this.tiles[group][tile].pathAWidth[k];
            this.tiles[groupCount + group][tile].pathAHeight[k] = this.tiles[group][tile].pathAHeight[k];
            this.tiles[groupCount + group][tile].pathAX[k] = (byte)(width - this.tiles[group][tile].pathAX[k] - this.tiles[group][tile].pathAWidth[k]);
        }
    }

    /**
     * Same reflection as mirrorPathOne, applied to the B boxes.
     */
    private void mirrorPathTwo(final int groupCount, final int group, final int tile, final int width) {
        this.tiles[groupCount + group][tile].pathBCount = this.tiles[group][tile].pathBCount;
        this.tiles[groupCount + group][tile].pathBX = new byte[this.tiles[group][tile].pathBCount];
        this.tiles[groupCount + group][tile].pathBY = new byte[this.tiles[group][tile].pathBCount];
        this.tiles[groupCount + group][tile].pathBWidth = new byte[this.tiles[group][tile].pathBCount];
        this.tiles[groupCount + group][tile].pathBHeight = new byte[this.tiles[group][tile].pathBCount];
        for (int k = 0; k < this.tiles[group][tile].pathBCount; ++k) {
            this.tiles[groupCount + group][tile].pathBX[k] = this.tiles[group][tile].pathBX[k];
            this.tiles[groupCount + group][tile].pathBY[k] = this.tiles[group][tile].pathBY[k];
            this.tiles[groupCount + group][tile].pathBWidth[k] = this.tiles[group][tile].pathBWidth[k];
            this.tiles[groupCount + group][tile].pathBHeight[k] = this.tiles[group][tile].pathBHeight[k];
            this.tiles[groupCount + group][tile].pathBX[k] = (byte)(width - this.tiles[groupCount + group][tile].pathBX[k] - this.tiles[group][tile].pathBWidth[k]);
        }
    }

    /**
     * C entries are points, so only x is reflected: width 30 and x 5 give 25.
     */
    private void mirrorPathThree(final int groupCount, final int group, final int tile, final int width) {
        this.tiles[groupCount + group][tile].pathCCount = this.tiles[group][tile].pathCCount;
        this.tiles[groupCount + group][tile].pathCX = new byte[this.tiles[group][tile].pathCCount];
        this.tiles[groupCount + group][tile].pathCY = new byte[this.tiles[group][tile].pathCCount];
        this.tiles[groupCount + group][tile].pathCFrame = new byte[this.tiles[group][tile].pathCCount];
        for (int i = 0; i < this.tiles[group][tile].pathCCount; ++i) {
            this.tiles[groupCount + group][tile].pathCX[i] = this.tiles[group][tile].pathCX[i];
            this.tiles[groupCount + group][tile].pathCY[i] = this.tiles[group][tile].pathCY[i];
            this.tiles[groupCount + group][tile].pathCFrame[i] = this.tiles[group][tile].pathCFrame[i];
            this.tiles[groupCount + group][tile].pathCX[i] = (byte)(width - this.tiles[group][tile].pathCX[i]);
        }
    }

    // Even entries are x positions and get mirrored; odd entries are copied as they are.
    private void mirrorAltFlags(final int groupCount, final int group, final int tile, final int width) {
        this.tiles[groupCount + group][tile].pathDCount = this.tiles[group][tile].pathDCount;
        this.tiles[groupCount + group][tile].pathDFlags = new byte[this.tiles[group][tile].pathDCount];
        for (int k = 0; k < this.tiles[group][tile].pathDCount; ++k) {
            if (k % 2 == 0) {
                this.tiles[groupCount + group][tile].pathDFlags[k] = (byte)(width - this.tiles[group][tile].pathDFlags[k]);
            }
            else {
                this.tiles[groupCount + group][tile].pathDFlags[k] = this.tiles[group][tile].pathDFlags[k];
            }
        }
    }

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
     * Reads the whole resource byte by byte until end of stream. On any exception rawData keeps
     * its previous value.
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
