/*
 * Parses binary resources from the classpath into caller-supplied structures. loadLayout reads the
 * record index and object placements of /spiderman.map. loadStage later uses the offsets and
 * lengths it stored to reread one stage's cells and entries. loadTiles reads a whole resource into
 * data and expands it into tiles plus horizontally mirrored copies, and loadActions fills a
 * sprite's action table from /actdefine.sai. Integers are little-endian, data is a scratch buffer
 * the loaders share and set to null after use, and the stream loaders catch and print exceptions,
 * keeping whatever they had written.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class MapLoader {

    /**
     * Set by buildTiles: with n groups, rows 0..n-1 hold parsed tiles and rows n..2n-1 their
     * mirrored copies.
     */
    private Tile tiles[][];
    /**
     * Holds either a whole resource (readResource) or one record's payload (loadStage,
     * loadActions).
     */
    private byte data[];

    /**
     * Each record's objects are appended to the TileBlock whose mapIds contain the record type,
     * and the start and length of its remaining payload are stored. l_size is the absolute file
     * offset. With 2 objects and a declared size of 100, tile data starts at 1 + 5 + 2 + 4 + 6 =
     * 18 and is 100 - 12 = 88 bytes long; l_size then reaches 106, the next record.
     */
    final void loadLayout(TileBlock p_blocks[], TileMap p_map) {
        try {
            DataInputStream l_is = new DataInputStream(this.getClass().getResourceAsStream("/spiderman.map"));
            int         l_size = 0;
            byte        id     = -1;

            p_map.mapCount = 0;
            p_map.mapCount = (byte)l_is.read();
            l_size++;
            
            p_map.dataLengths = new int[p_map.mapCount];
            p_map.dataOffsets = new int[p_map.mapCount];

            p_map.mapWidths  = new byte[p_map.mapCount];
            p_map.mapHeights = new byte[p_map.mapCount];

            for (int l_mapIdx = 0; l_mapIdx < p_map.mapCount; l_mapIdx++) {
                byte l_type = (byte)l_is.read();
                int  l_psize = (l_is.read() & 0xff) | (l_is.read() & 0xff) << 8 | (l_is.read() & 0xff)  << 16 | (l_is.read() & 0xff) << 24;

                l_size += 5;
                
                // identify
                for (int l_blockIdx = 0; l_blockIdx < 7; l_blockIdx++) {
                    id = -1;

                    for (int l_k = 0; l_k < p_blocks[l_blockIdx].mapCount; l_k++) {
                        if (p_blocks[l_blockIdx].mapIds[l_k] == l_type) {
                            id = (byte)l_blockIdx;
                            break;
                        }
                    }
                    if (id != -1) {
                        break;
                    }
                }
                p_map.mapWidths[l_mapIdx]  = (byte)l_is.read();
                p_map.mapHeights[l_mapIdx] = (byte)l_is.read();

                l_size  += 2;
                l_psize -= 2;

                int l_numOfObject = (l_is.read() & 0xff) | (l_is.read() & 0xff) << 8 | (l_is.read() & 0xff)  << 16 | (l_is.read() & 0xff) << 24;
                l_size  += 4;
                l_psize -= 4;

                // Objects go after the block's current count, so a second call appends them again;
                // the arrays must hold the total. Coordinates are signed bytes times 8.
                int   l_beginIdx = p_blocks[id].count;

                for (int l_objIdx = 0; l_objIdx < l_numOfObject; l_objIdx++) {
                    byte l_x       = (byte)l_is.read();
                    byte l_y       = (byte)l_is.read();
                    byte l_objType = (byte)l_is.read();
                    
                    l_size  += 3;
                    l_psize -= 3;

                    p_blocks[id].objectTypes[l_beginIdx] = l_objType;
                    p_blocks[id].tileXs[l_beginIdx] = l_x * 8;
                    p_blocks[id].tileYs[l_beginIdx] = l_y * 8;
                    p_blocks[id].objectMapIds[l_beginIdx] = l_type;
                    l_beginIdx++;
                }
                p_blocks[id].count += l_numOfObject;

                // These are indexed by record type, so each type must lie in 0..mapCount-1;
                // mapWidths and mapHeights use the record position, and loadStage reads both kinds
                // with one index.
                p_map.dataOffsets[l_type] = l_size;
                p_map.dataLengths[l_type] = l_psize;

                // The tile data is skipped here and reread by loadStage.
                l_is.skipBytes(l_psize);
                l_size += l_psize;
            }
            l_is.close();
        } catch(Exception e) {
            System.out.println("Exception occurs at openScript\n" + e);
        }
    }

    /**
     * Needs loadLayout's dataOffsets and dataLengths, and needs tiles, counters and entries
     * already allocated. A new stream is opened because the resource stream is only read forward.
     */
    public final void loadStage(TileMap p_map, byte p_stageIdx) {
        try {
            DataInputStream l_is = new DataInputStream(this.getClass().getResourceAsStream("/spiderman.map"));
            int         l_tidx = 0;
            p_map.mapIndex     = p_stageIdx;

            p_map.pixelWidth  = 8 * p_map.mapWidths[p_map.mapIndex];
            p_map.pixelHeight = 8 * p_map.mapHeights[p_map.mapIndex];

            // A fresh stream starts at offset 0, so skipping dataOffsets lands on the absolute
            // position loadLayout recorded.
            l_is.skipBytes(p_map.dataOffsets[p_stageIdx]);

            this.data = new byte[p_map.dataLengths[p_stageIdx]];

            l_is.readFully(this.data, 0, p_map.dataLengths[p_stageIdx]);

            // initailize tile
            for (int x = 0; x < p_map.getMapWidth(); x++) {
                for (int y = 0; y < p_map.getMapHeight(); y++) {
                    p_map.tiles[x][y] = -1;
                }
            }  

            // Bytes 0, 1 and 2 become the high, middle and low bytes, so 0x11, 0x22, 0x33 give
            // 0x112233; the step of 4 passes over byte 3.
            p_map.backgroundColor = (this.data[l_tidx + 2] & 0xff) | (this.data[l_tidx + 1] & 0xff) << 8 | (this.data[l_tidx + 0] & 0xff) << 16;
            l_tidx         += 4;

            int l_x         = 0;
            int l_y         = 0;
            int l_value     = 0;
            // The count sits at offset 4, where l_tidx now points; each entry then takes three
            // signed bytes x, y and value.
            int l_numOfTile = readInt(this.data, 4);;

            l_tidx += 4;
            
            for (int i = 0; i < l_numOfTile; i++) {
                l_x = this.data[l_tidx++];
                l_y = this.data[l_tidx++];
                l_value = this.data[l_tidx++];

                // Keeps the low 6 bits and puts l_value in bits 6 and up. Combined with section 1
                // below, a cell with l_value 2 and tile index 5 becomes 0xBF, then 0x85. Bits a pass
                // never touches stay all ones.
                p_map.tiles[l_x][l_y] &= (0x3f | l_value << 6);  //tile index
            }
            
            // Five counted sections follow. Section 1 merges tile indexes into the low 6 bits of
            // cells. Each other section copies x, y, type triples into entries[k], which must have
            // counters[k] rows. A zero count consumes only its 4 bytes.
            for (int l_k = 0; l_k < 5; l_k++) {
                p_map.counters[l_k] = readInt(this.data, l_tidx);
                l_tidx += 4;

                if (l_k == 1) {
                    for (int l_kt = 0; l_kt < p_map.counters[l_k]; l_kt++) {
                        l_x = this.data[l_tidx++];
                        l_y = this.data[l_tidx++];
                        l_value = this.data[l_tidx++];

                        p_map.tiles[l_x][l_y] &= (0xC0 | l_value);    //tile index
                    }
                } else if (p_map.counters[l_k] != 0) {
                    for (int l_kt = 0; l_kt < p_map.counters[l_k]; l_kt++) {
                        p_map.entries[l_k][l_kt][0] = this.data[l_tidx++];    //x
                        p_map.entries[l_k][l_kt][1] = this.data[l_tidx++];    //y
                        p_map.entries[l_k][l_kt][2] = this.data[l_tidx++];    //type
                    }
                } 
            }
            l_is.close();
        } catch (Exception ex) {
            System.out.println("byte read exception : " + ex.getMessage());
        }

        // Outside the try, so the buffer is dropped even when reading failed.
        this.data = null;
        System.gc();
    }


    /**
     * readResource must fill data before buildTiles parses it. The returned array is the tiles
     * field, which each call replaces.
     */
    public final Tile[][] loadTiles(String p_path, Image[] p_images) {

        this.readResource(p_path);
        this.buildTiles(p_images);

        this.data = null;

        System.gc();

        return tiles;
    }
    
    /**
     * The layout is a group count byte, then for each group a tile count byte. Each tile has a
     * type byte; originX, originY, imageIndex, anchorX and anchorY; then the optional sections in
     * the order boxes, hurt boxes, points, tags. Type bits 8, 16, 1 and 32 select them, so type 9
     * has boxes and points only. Width and height come from the image.
     */
    private void buildTiles(Image[] p_images) {
        int l_numOfGroup;
        int l_dataIndex = 0;
        l_numOfGroup = this.data[0];

        tiles = new Tile[l_numOfGroup << 1][];

        l_dataIndex = 1;
        for (int i = 0; i < l_numOfGroup; i++) {
            tiles[i] = new Tile[this.data[l_dataIndex]];
            tiles[l_numOfGroup + i] = new Tile[this.data[l_dataIndex]];
            l_dataIndex++;

            for (int j = 0; j < tiles[i].length; j++) {
                tiles[i][j] = new Tile(this.data[l_dataIndex++]);
                tiles[i][j].hasPoints     = (tiles[i][j].type & 1) == 1;
                tiles[i][j].hasBoxes      = (tiles[i][j].type & 8) == 8;
                tiles[i][j].hasHurtBoxes  = (tiles[i][j].type & 16) == 16;
                tiles[i][j].hasTags       = (tiles[i][j].type & 32) == 32;

                tiles[i][j].originX      = this.data[l_dataIndex++];
                tiles[i][j].originY      = this.data[l_dataIndex++];
                tiles[i][j].imageIndex   = this.data[l_dataIndex++];
                tiles[i][j].anchorX      = this.data[l_dataIndex++];
                tiles[i][j].anchorY      = this.data[l_dataIndex++];
                tiles[i][j].width        = (byte)p_images[(tiles[i][j].imageIndex)].getWidth();
                tiles[i][j].height       = (byte)p_images[(tiles[i][j].imageIndex)].getHeight();

                // This must precede the sections below, whose else branches write counts into the
                // mirrored tile it creates. The offset sends mirrored tiles to the second half of
                // p_images: of 10 images, image 3 maps to 8.
                mirrorTile(l_numOfGroup, i, j, tiles[i][j].width, p_images.length >> 1);

                if (tiles[i][j].hasBoxes) {
                    // A box is four 2-byte values: near x, near y, far x, far y. Sizes are
                    // absolute differences, so the corners may come in either order.
                    tiles[i][j].boxCount = this.data[l_dataIndex++];

                    tiles[i][j].boxX = new byte[tiles[i][j].boxCount];
                    tiles[i][j].boxY = new byte[tiles[i][j].boxCount];
                    tiles[i][j].boxW = new byte[tiles[i][j].boxCount];
                    tiles[i][j].boxH = new byte[tiles[i][j].boxCount];
                    for (int k = 0; k < tiles[i][j].boxCount; k++) {
                        tiles[i][j].boxX[k] = (byte)toShort(this.data[l_dataIndex++], this.data[l_dataIndex++]);
                        tiles[i][j].boxY[k] = (byte)toShort(this.data[l_dataIndex++], this.data[l_dataIndex++]);

                        byte l_farX = (byte)toShort(this.data[l_dataIndex++], this.data[l_dataIndex++]);
                        tiles[i][j].boxW[k] = (byte)Math.abs(l_farX - tiles[i][j].boxX[k]);
                        
                        byte l_farY = (byte)toShort(this.data[l_dataIndex++], this.data[l_dataIndex++]);
                        tiles[i][j].boxH[k] = (byte)Math.abs(l_farY - tiles[i][j].boxY[k]);
                    }

                    mirrorBoxes(l_numOfGroup, i, j, tiles[i][j].width);
                } else {
                    tiles[i][j].boxCount = 0;
                    tiles[l_numOfGroup + i][j].boxCount = 0;
                }

                if (tiles[i][j].hasHurtBoxes) {
                    tiles[i][j].hurtCount = this.data[l_dataIndex++];

                    tiles[i][j].hurtX = new byte[tiles[i][j].hurtCount];
                    tiles[i][j].hurtY = new byte[tiles[i][j].hurtCount];
                    tiles[i][j].hurtW = new byte[tiles[i][j].hurtCount];
                    tiles[i][j].hurtH = new byte[tiles[i][j].hurtCount];

                    for (int k = 0; k < tiles[i][j].hurtCount; k++) {
                        tiles[i][j].hurtX[k] = (byte)toShort(this.data[l_dataIndex++], this.data[l_dataIndex++]);
                        tiles[i][j].hurtY[k] = (byte)toShort(this.data[l_dataIndex++], this.data[l_dataIndex++]);

                        byte l_farX = (byte)toShort(this.data[l_dataIndex++], this.data[l_dataIndex++]);
                        tiles[i][j].hurtW[k] = (byte)Math.abs(l_farX - tiles[i][j].hurtX[k]);

                        byte l_farY = (byte)toShort(this.data[l_dataIndex++], this.data[l_dataIndex++]);
                        tiles[i][j].hurtH[k] = (byte)Math.abs(l_farY - tiles[i][j].hurtY[k]);
                    }
                    mirrorHurtBoxes(l_numOfGroup, i, j, tiles[i][j].width);
                } else {
                    tiles[i][j].hurtCount = 0;
                    tiles[l_numOfGroup + i][j].hurtCount = 0;
                }

                if (tiles[i][j].hasPoints) {
                    // Only the low 3 bits count, so at most 7 points; each is a 2-byte x, a 2-byte
                    // y and a 1-byte id.
                    tiles[i][j].pointCount = (byte)(this.data[l_dataIndex++] & 0x7);

                    tiles[i][j].pointX  = new byte[tiles[i][j].pointCount];
                    tiles[i][j].pointY  = new byte[tiles[i][j].pointCount];
                    tiles[i][j].pointId = new byte[tiles[i][j].pointCount];

                    for (int k = 0; k < tiles[i][j].pointCount; k++) {
                        tiles[i][j].pointX[k]  = (byte)toShort(this.data[l_dataIndex++], this.data[l_dataIndex++]);
                        tiles[i][j].pointY[k]  = (byte)toShort(this.data[l_dataIndex++], this.data[l_dataIndex++]);
                        tiles[i][j].pointId[k] = this.data[l_dataIndex++];
                    }
                    mirrorPoints(l_numOfGroup, i, j, tiles[i][j].width);
                } else {
                    tiles[i][j].pointCount = 0;
                    tiles[l_numOfGroup + i][j].pointCount = 0;
                }

                if (tiles[i][j].hasTags) {

                    tiles[i][j].tagCount = this.data[l_dataIndex++];
                    tiles[i][j].tags     = new byte[tiles[i][j].tagCount];

                    for (int k = 0; k < tiles[i][j].tagCount; k++) {
                        tiles[i][j].tags[k] = this.data[l_dataIndex++];
                    }
                    mirrorTags(l_numOfGroup, i, j, tiles[i][j].width);
                } else {
                    tiles[i][j].tagCount  = 0;
                    tiles[l_numOfGroup + i][j].tagCount  = 0;
                }
            }
        }
    }

    /**
     * The flipped twin keeps the type, size and vertical values, shifts the image index by
     * p_idxOffset and reflects anchorX within p_w, so width 16 with anchorX 5 gives 11.
     */
    public final void mirrorTile(int p_start, int i, int j, int p_w , int p_idxOffset) {

        tiles[p_start + i][j] = new Tile(tiles[i][j].type);

        tiles[p_start + i][j].hasBoxes      = tiles[i][j].hasBoxes;
        tiles[p_start + i][j].hasHurtBoxes  = tiles[i][j].hasHurtBoxes;

        tiles[p_start + i][j].imageIndex = (byte)(tiles[i][j].imageIndex + p_idxOffset);

        if (j == 0) { 
            tiles[p_start + i][j].originX    = tiles[i][j].originX;
        } else {
            // Later pieces use the previous original piece's width: width 20, originX 4 and p_w 10
            // give 20 - (4 + 10) = 6.
            tiles[p_start + i][j].originX    = (byte)(tiles[i][j - 1].width - (tiles[i][j].originX + p_w));
        }
        tiles[p_start + i][j].originY    = tiles[i][j].originY;

        tiles[p_start + i][j].anchorX    = (byte)(p_w - tiles[i][j].anchorX);
        tiles[p_start + i][j].anchorY    = tiles[i][j].anchorY;

        tiles[p_start + i][j].width      = tiles[i][j].width;
        tiles[p_start + i][j].height     = tiles[i][j].height;
    }

    /**
     * The far edge becomes the near edge: a box at x 2 with width 5 in a 16-wide tile spans 2..7
     * and moves to x 9, spanning 9..14. y, width and height are copied.
     */
    private void mirrorBoxes(int p_start, int i, int j, int p_w) {
        tiles[p_start + i][j].boxCount = tiles[i][j].boxCount;

        tiles[p_start + i][j].boxX = new byte[tiles[i][j].boxCount];
        tiles[p_start + i][j].boxY = new byte[tiles[i][j].boxCount];
        tiles[p_start + i][j].boxW = new byte[tiles[i][j].boxCount];
        tiles[p_start + i][j].boxH = new byte[tiles[i][j].boxCount];

        for (int k = 0; k < tiles[i][j].boxCount; k++) {
            tiles[p_start + i][j].boxX[k] = tiles[i][j].boxX[k];
            tiles[p_start + i][j].boxY[k] = tiles[i][j].boxY[k];

            tiles[p_start + i][j].boxW[k] = tiles[i][j].boxW[k];
            tiles[p_start + i][j].boxH[k] = tiles[i][j].boxH[k];

            tiles[p_start + i][j].boxX[k] = (byte)((p_w - tiles[i][j].boxX[k]) - tiles[i][j].boxW[k]);
        }
    }

    /**
     * Same reflection as mirrorBoxes; x is read from the copy just made, which still holds the
     * original value.
     */
    private void mirrorHurtBoxes(int p_start, int i, int j, int p_w) {
        tiles[p_start + i][j].hurtCount = tiles[i][j].hurtCount;

        tiles[p_start + i][j].hurtX = new byte[tiles[i][j].hurtCount];
        tiles[p_start + i][j].hurtY = new byte[tiles[i][j].hurtCount];
        tiles[p_start + i][j].hurtW = new byte[tiles[i][j].hurtCount];
        tiles[p_start + i][j].hurtH = new byte[tiles[i][j].hurtCount];

        for (int k = 0; k < tiles[i][j].hurtCount; k++) {
            tiles[p_start + i][j].hurtX[k] = tiles[i][j].hurtX[k];
            tiles[p_start + i][j].hurtY[k] = tiles[i][j].hurtY[k];

            tiles[p_start + i][j].hurtW[k] = tiles[i][j].hurtW[k];
            tiles[p_start + i][j].hurtH[k] = tiles[i][j].hurtH[k];

            tiles[p_start + i][j].hurtX[k] = (byte)((p_w - tiles[p_start + i][j].hurtX[k]) - tiles[i][j].hurtW[k]);
        }
    }

    /**
     * Points have no width, so x becomes p_w - x: 3 in a 16-wide tile gives 13.
     */
    private void mirrorPoints(int p_start, int i, int j, int p_w) {

        tiles[p_start + i][j].pointCount = tiles[i][j].pointCount;

        tiles[p_start + i][j].pointX  = new byte[tiles[i][j].pointCount];
        tiles[p_start + i][j].pointY  = new byte[tiles[i][j].pointCount];
        tiles[p_start + i][j].pointId = new byte[tiles[i][j].pointCount];

        for (int k = 0; k < tiles[i][j].pointCount; k++) {
            tiles[p_start + i][j].pointX [k]  = tiles[i][j].pointX [k];
            tiles[p_start + i][j].pointY [k]  = tiles[i][j].pointY [k];
            tiles[p_start + i][j].pointId[k] = tiles[i][j].pointId[k];

            tiles[p_start + i][j].pointX [k] =  (byte)(p_w - tiles[i][j].pointX[k]);
        }
    }

    /**
     * Tags are taken as pairs with a horizontal first value: even indexes become p_w - tag and odd
     * ones are copied, so {4, 7} in a 16-wide tile gives {12, 7}.
     */
    private void mirrorTags(int p_start, int i, int j, int p_w) {

        tiles[p_start + i][j].tagCount  = tiles[i][j].tagCount;

        tiles[p_start + i][j].tags = new byte[tiles[i][j].tagCount];

        for (int k = 0; k < tiles[i][j].tagCount; k++) {
            if (k % 2 == 0) {
                tiles[p_start + i][j].tags[k] = (byte)(p_w - tiles[i][j].tags[k]);
            } else {
                tiles[p_start + i][j].tags[k] = tiles[i][j].tags[k];
            }
        }
    }

    /**
     * The file is a record count byte, then records made of a type byte, a 4-byte little-endian
     * size and a payload. Only the record equal to p_target is parsed. Its payload is an action
     * count, then per action a type and a run count, then (value, length) runs. Each run writes
     * value into length/10 slots: length 30 fills 3. l_i restarts at each action, so one action's
     * runs must fit a single row of actions.
     */
    final void loadActions(Sprite p_sprite, int p_target) {
        try {
            DataInputStream l_is = new DataInputStream(this.getClass().getResourceAsStream("/actdefine.sai"));
            byte 		l_type;
            int  		l_psize;

            byte 		l_actionType,l_value;
                    
            // Every record is visited, so a type that appears twice is applied twice.
            for (int idx0 = (l_type = (byte)l_is.read()); idx0 > 0; idx0--) {
                l_type  = (byte)l_is.read();
                l_psize = (l_is.read() & 0xff) | (l_is.read() & 0xff) << 8 | (l_is.read() & 0xff) << 16 | (l_is.read() & 0xff) << 24;

                if (l_type == p_target) {
                    int l_k = 0;
                    // Only a matching record is buffered; others are skipped by their size.
                    this.data = new byte[l_psize];
                    l_is.readFully(this.data, 0, l_psize);

                    for (int idx1 = this.data[l_k++]; idx1 > 0; idx1--) {
                        int l_i = 0;
                        l_actionType = this.data[l_k++];
                        // Slots after the last run keep their earlier values, such as -1 from the
                        // Enemy constructor. l_actionType must be below actions.length and l_i
                        // below the row length, or the exception ends the load.
                        for (int idx2 = this.data[l_k++]; idx2 > 0; idx2--) {
                            l_value = this.data[l_k++];
                            l_psize = this.data[l_k++];
                                    
                            // Integer division drops the remainder: length 25 fills 2 slots, and
                            // lengths under 10 fill none.
                            for (int idx3 = 0; idx3 < (l_psize/10); idx3++) {
                                p_sprite.actions[l_actionType][l_i++] = l_value;
                            }
                        } 
                    }
                } else {
                    l_is.skipBytes(l_psize);
                }
            }
            l_is.close();
            // Reached only when parsing completes.
            this.data = null;

            System.gc();
        } catch (Exception e) {
            System.out.println("Exception occurs at openScript\n" + e);
        }
    }

    /**
     * The cast to byte keeps the low 8 bits, so the result is x read as signed and y has no
     * effect; x 0xF0 gives -16. Callers still pass two bytes, which keeps their read position
     * right.
     */
    private short toShort(byte x, byte y) {
        return (short)(byte)(((x & 0xff) | (y & 0xff) << 8) & 0xffff);
    }

    /**
     * Bytes 0x10, 0x01, 0, 0 give 0x110, which is 272.
     */
    private int readInt(byte[] p_data, int p_idx) {
        return (p_data[p_idx] & 0xff) | (p_data[p_idx+1] & 0xff) << 8 | (p_data[p_idx+2] & 0xff) << 16 | (p_data[p_idx+3] & 0xff) << 24;
    }

    /**
     * getResourceAsStream returns null for a missing path; the exception that follows is caught
     * and data keeps its earlier value.
     */
    private void readResource(String p_path) {
        try {
            InputStream          l_is;
            ByteArrayOutputStream l_baos;

            l_is = this.getClass().getResourceAsStream(p_path);

            l_baos = new ByteArrayOutputStream();
            for (int l_buf = l_is.read(); l_buf >= 0; l_buf = l_is.read()) {
                l_baos.write(l_buf);
            }
            this.data = l_baos.toByteArray();

            l_baos.close();
            l_is.close();
        } catch(Exception e) {
            System.out.println("Exception occurs at openScript\n" + e);
        }
    }
}
