// 地图/关卡相关
public final class TileMap {
  /**
   * Number of loaded maps; mapIndex selects which width and height apply.
   */
  byte mapCount;

  byte mapIndex;

  int[] dataOffsets;

  int[] dataLengths;

  byte[] mapWidths;

  byte[] mapHeights;

  int backgroundColor;

  int pixelWidth;

  int pixelHeight;

  int[] counters;

  byte[][] tiles;

  byte[][][] entries;

  /**
   * Row capacity of each entry group; group 0 holds no entries.
   */
  int[] entryCounts = {0, 1560, 169, 19, 152};

  public TileMap() {
    allocateTables();
  }

  final void allocateTables() {
    // Fixed 100 by 38 grid, indexed [tileX][tileY], whatever the current map's size.
    this.tiles = new byte[100][38];
    this.counters = new int[5];
    this.entries = new byte[5][][];
    for (int index = 0; index < 5; index++)
      this.entries[index] = new byte[this.entryCounts[index]][3];
  }

  final int getCounter(int index) {
    return this.counters[index];
  }

  final int getEntryX(byte entryGroup, int index) {
    // Entries store tile coordinates, so multiplying by 8 gives pixels: 5 becomes 40.
    return 8 * this.entries[entryGroup][index][0];
  }

  final int getEntryY(byte entryGroup, int index) {
    return 8 * this.entries[entryGroup][index][1];
  }

  final byte getEntryType(byte entryGroup, int index) {
    return this.entries[entryGroup][index][2];
  }

  final byte getMapWidth() {
    return this.mapWidths[this.mapIndex];
  }

  final byte getMapHeight() {
    return this.mapHeights[this.mapIndex];
  }

  final byte getTile(int tileX, int tileY) {
    return this.tiles[tileX][tileY];
  }

  /**
   * Shifting by 3 turns pixels into tile coordinates. Anything outside the current map reports
   * type 3, otherwise the type is the tile byte's top two bits, so 0xC5 gives 3 and 0x41 gives 1.
   */
  final byte getTileType(int x, int y) {
    int tileX = x >> 3;
    int tileY = y >> 3;
    if (tileX < 0 || tileY < 0 || tileX >= this.mapWidths[this.mapIndex] || tileY >= this.mapHeights[this.mapIndex])
      return 3;
    return (byte)((getTile(tileX, tileY) & 0xFF) >> 6);
  }
}
