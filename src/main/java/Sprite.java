/*
 * Animated, map-bound object base: update() advances the current frame sequence, adds each frame's
 * origin offset to the position and lets a subclass react in onAnimate(). It then sweeps probe
 * points from the previous frame's box to the new one across the tile map, and clamps the result
 * to the map. saveState() snapshots the frame and position that the next sweep starts from, so
 * init() must run before the first update(). Subclasses decide blocking and reactions through
 * isBlocked and onTileHit, and may remap sequence numbers through resolveSequence.
 */
import java.util.Random;

import javax.microedition.lcdui.Image;

public abstract class Sprite {
  /**
   * Indexed first by resolved sequence number, then by frame index within that sequence.
   */
  public Tile[][] frameTable;

  public Tile currentFrame;

  public Tile baseFrame;

  public TileMap tileMap;

  public Scene scene;

  public Random random = new Random();

  public GameView painter;

  public Image[] images;

  public byte spriteType;

  public byte layer;

  public boolean animated;

  public byte[][] actions;

  public byte actionDelay;

  public boolean visible;

  public int playerX;

  public int playerY;

  public int energy;

  public int energyLimit;

  public int posX;

  public int posY;

  public int centerX;

  public int centerY;

  public int lastX;

  public int lastY;

  /**
   * -1 means no override; otherwise alignToSequence snaps posX to this value instead of matching
   * anchors.
   */
  public int forcedX;

  public int forcedY;

  public byte frameTick;

  public int frameIndex;

  public byte sequenceIndex;

  /**
   * -1 means none; advanceFrame switches to this sequence before the next frame is taken.
   */
  public byte pendingSequence;

  public boolean initialized;

  /**
   * Bit-packed probe layout per sequence, read by checkTileCollisions with the raw sequenceIndex,
   * not the resolved one.
   */
  public short[] sequenceData;

  /**
   * Probe points on the previous frame's box, indexed by side: 0 left-middle, 1 top-middle, 2
   * right-middle, 3 bottom-middle, 4 top-left, 5 top-right, 6 bottom-right, 7 bottom-left.
   */
  int[][] anchorPoints = new int[8][2];

  /**
   * Same eight probe points, taken on the current frame's box at the new position.
   */
  int[][] targetPoints = new int[8][2];

  {
    this.sequenceData = null;
  }

  abstract void onAnimate();

  abstract boolean isBlocked(int side, int x, int y);

  abstract void onTileHit(int side, int x, int y);

  /**
   * Energy starts at 60, which restoreEnergy also uses as its cap. saveState at the end makes the
   * first collision sweep start from the spawn point.
   */
  final void init(byte spriteType, Tile[][] frames, Image[] images, byte layer, int posX, int posY, byte sequence, boolean animated, short[] sequences) {
    this.spriteType = spriteType;
    this.frameTable = frames;
    this.images = images;
    this.layer = layer;
    this.posX = posX;
    this.posY = posY;
    this.animated = animated;
    this.sequenceData = sequences;
    setSequence(sequence);
    this.currentFrame = this.frameTable[resolveSequence(sequence)][0];
    this.actionDelay = 0;
    this.energy = 60;
    this.energyLimit = 30;
    this.initialized = true;
    saveState();
  }

  final void setSequence(byte sequence) {
    // Starting at -1 lets nextFrame's increment land on frame 0.
    this.frameIndex = -1;
    this.sequenceIndex = sequence;
    this.pendingSequence = -1;
    this.forcedX = -1;
    this.forcedY = -1;
  }

  /**
   * Aligning happens before the reset, so the new first frame's anchor lands where the current
   * frame's anchor was. For example, a current anchorX of 10 and a new anchorX of 4 shifts posX by
   * +6.
   */
  void changeSequence(byte sequence) {
    alignToSequence(resolveSequence(sequence));
    setSequence(sequence);
    this.frameTick = -1;
  }

  void update() {
    advanceFrame();
    if (this.animated) onAnimate();
    move();
    saveState();
  }

  void advanceFrame() {
    if (this.pendingSequence != -1) {
      changeSequence(this.pendingSequence);
      this.frameTick = -1;
    }
    // After a switch the tick was set to -1, so it reads 0 on the first frame of the new sequence.
    this.frameTick = (byte)(this.frameTick + 1);
    nextFrame();
  }

  final void nextFrame() {
    // On the last frame, restartSequence resets frameIndex to -1 so the increment wraps to 0. With
    // length 3, index 2 becomes 0.
    if (this.frameIndex + 1 == this.frameTable[resolveSequence(this.sequenceIndex)].length) restartSequence();
    this.frameIndex++;
    this.currentFrame = this.frameTable[resolveSequence(this.sequenceIndex)][this.frameIndex];
    // Origin offsets are per-frame deltas accumulated into the position, so movement is driven by
    // the animation data.
    this.posX += this.frameTable[resolveSequence(this.sequenceIndex)][this.frameIndex].originX;
    this.posY += this.frameTable[resolveSequence(this.sequenceIndex)][this.frameIndex].originY;
  }

  byte resolveSequence(byte sequence) {
    return sequence;
  }

  void restartSequence() {
    setSequence(this.sequenceIndex);
  }

  final void alignToSequence(byte sequence) {
    if (this.forcedX == -1) {
      this.posX += this.currentFrame.anchorX - this.frameTable[resolveSequence(sequence)][0].anchorX;
    } else {
      this.posX = this.forcedX;
    }
    if (this.forcedY == -1) {
      this.posY += this.currentFrame.anchorY - this.frameTable[resolveSequence(sequence)][0].anchorY;
    } else {
      this.posY = this.forcedY;
    }
  }

  void move() {
    checkTileCollisions();
    clampToMap();
  }

  final void checkTileCollisions() {
    this.anchorPoints[0][0] = this.lastX;
    this.anchorPoints[0][1] = this.lastY + (this.baseFrame.height >> 1);
    this.anchorPoints[1][0] = this.lastX + (this.baseFrame.width >> 1);
    this.anchorPoints[1][1] = this.lastY;
    this.anchorPoints[2][0] = this.lastX + this.baseFrame.width;
    this.anchorPoints[2][1] = this.lastY + (this.baseFrame.height >> 1);
    this.anchorPoints[3][0] = this.lastX + (this.baseFrame.width >> 1);
    this.anchorPoints[3][1] = this.lastY + this.baseFrame.height;
    this.anchorPoints[4][0] = this.lastX;
    this.anchorPoints[4][1] = this.lastY;
    this.anchorPoints[5][0] = this.lastX + this.baseFrame.width;
    this.anchorPoints[5][1] = this.lastY;
    this.anchorPoints[6][0] = this.lastX + this.baseFrame.width;
    this.anchorPoints[6][1] = this.lastY + this.baseFrame.height;
    this.anchorPoints[7][0] = this.lastX;
    this.anchorPoints[7][1] = this.lastY + this.baseFrame.height;
    // Low 8 bits: four edge probes (2 bits each); bits 8-9: count of extra corner probes, indexed from bit 10 on.
    int extraPoints = (this.sequenceData[this.sequenceIndex] & 0x300) >> 8;
    int done = 0;
    int pointIndex = 0;
    while (pointIndex < 4 + extraPoints) {
      int side;
      if (pointIndex < 4) {
        // Probe 0 reads bits 6-7, probe 1 bits 4-5, probe 2 bits 2-3 and probe 3 bits 0-1, each
        // choosing a side 0-3. A low byte of 0x1B gives sides 0, 1, 2, 3.
        side = this.sequenceData[this.sequenceIndex] >> 6 - (pointIndex << 1) & 0x3;
      } else {
        // Corner probes are skipped once any probe has touched a type-0 tile.
        if (done != 0) break;
        // Extra probe k reads bits 10+2k; adding 4 selects a corner side 4-7.
        side = 4 + (this.sequenceData[this.sequenceIndex] >> 10 + (pointIndex - 4 << 1) & 0x3);
      }
      switch (side) {
        case 0:
          this.targetPoints[side][0] = this.posX;
          this.targetPoints[side][1] = this.posY + (this.currentFrame.height >> 1);
          break;
        case 1:
          this.targetPoints[side][0] = this.posX + (this.currentFrame.width >> 1);
          this.targetPoints[side][1] = this.posY;
          break;
        case 2:
          this.targetPoints[side][0] = this.posX + this.currentFrame.width;
          this.targetPoints[side][1] = this.posY + (this.currentFrame.height >> 1);
          break;
        case 3:
          this.targetPoints[side][0] = this.posX + (this.currentFrame.width >> 1);
          this.targetPoints[side][1] = this.posY + this.currentFrame.height;
          break;
        case 4:
          this.targetPoints[side][0] = this.posX;
          this.targetPoints[side][1] = this.posY;
          break;
        case 5:
          this.targetPoints[side][0] = this.posX + this.currentFrame.width;
          this.targetPoints[side][1] = this.posY;
          break;
        case 6:
          this.targetPoints[side][0] = this.posX + this.currentFrame.width;
          this.targetPoints[side][1] = this.posY + this.currentFrame.height;
          break;
        case 7:
          this.targetPoints[side][0] = this.posX;
          this.targetPoints[side][1] = this.posY + this.currentFrame.height;
      }
      int curX = this.anchorPoints[side][0];
      int curY = this.anchorPoints[side][1];
      int dx = this.targetPoints[side][0] - this.anchorPoints[side][0];
      int dy = this.targetPoints[side][1] - this.anchorPoints[side][1];
      // Walks from the old point toward the new one, 7 px per step horizontally, 8 up or 7 down,
      // clamped at the target. No step spans more than one 8-px tile, so no tile is skipped.
      while (true) {
        if (dx < 0) {
          curX -= 7;
          if (curX < this.targetPoints[side][0]) curX = this.targetPoints[side][0];
        } else {
          curX += 7;
          if (curX > this.targetPoints[side][0]) curX = this.targetPoints[side][0];
        }
        if (dy < 0) {
          curY -= 8;
          if (curY < this.targetPoints[side][1]) curY = this.targetPoints[side][1];
        } else {
          curY += 7;
          if (curY > this.targetPoints[side][1]) curY = this.targetPoints[side][1];
        }
        byte tileType = this.tileMap.getTileType(curX, curY);
        int tileX = curX >> 3;
        int tileY = curY >> 3;
        // A type-0 tile calls onTileHit with that tile's top-left pixel and ends this probe.
        // Otherwise the walk continues until isBlocked says stop or the target is reached.
        if (tileType == 0) {
          onTileHit(side, tileX << 3, tileY << 3);
          done = 1;
        } else if (!isBlocked(side, tileX << 3, tileY << 3) && (curX != this.targetPoints[side][0] || curY != this.targetPoints[side][1])) {
          continue;
        }
        pointIndex++;
        break;
      }
    }
  }

  void draw() {
    this.painter.drawImage(this.images[this.currentFrame.imageIndex], this.posX, this.posY);
  }

  /**
   * Moves the sprite out of the tile at x,y. Side 0 sets posX to x+7 and side 2 puts the right
   * edge at x. Top-side probes 1, 4 and 5 set posY to y+7, and bottom-side probes 3, 6 and 7 put
   * the bottom edge at y, so corners adjust only vertically.
   */
  final void placeAtEdge(int side, int x, int y) {
    switch (side) {
      case 0:
        this.posX = x + 7;
        break;
      case 1:
      case 4:
      case 5:
        this.posY = y + 7;
        break;
      case 2:
        this.posX = x - this.currentFrame.width;
        break;
      case 3:
      case 6:
      case 7:
        this.posY = y - this.currentFrame.height;
        break;
    }
  }

  /**
   * Horizontal position is kept inside the map's pixel width; vertically only the top edge is
   * clamped.
   */
  final void clampToMap() {
    if (this.posX < 0) {
      this.posX = 0;
    } else if (this.posX + this.currentFrame.width > this.tileMap.pixelWidth) {
      this.posX = this.tileMap.pixelWidth - this.currentFrame.width;
    }
    if (this.posY < 0) this.posY = 0;
  }

  /**
   * Each hit box is offset by the sprite's position. The first overlap returns the side of the hit
   * area's horizontal centre; -1 means no hit, a different layer or no boxes.
   */
  final byte checkSpriteHit(int layer, int hitX, int hitY, int hitW, int hitH) {
    if (this.initialized && layer == this.layer && this.currentFrame.hasBoxes)
      for (int boxIndex = 0; boxIndex < this.currentFrame.boxCount; boxIndex++) {
        if (this.painter.intersects(hitX, hitY, hitW, hitH, this.posX + this.currentFrame.boxX[boxIndex], this.posY + this.currentFrame.boxY[boxIndex], this.currentFrame.boxW[boxIndex], this.currentFrame.boxH[boxIndex]))
          return getSide(hitX + (hitW >> 1));
      }
    return -1;
  }

  /**
   * Tests against the whole frame rectangle and takes the side from the hit area's left edge.
   */
  final byte checkCollision(byte type, int layer, int hitX, int hitY, int hitW, int hitH) {
    if (this.initialized && layer == this.layer &&
      this.painter.intersects(hitX, hitY, hitW, hitH, this.posX, this.posY, this.currentFrame.width, this.currentFrame.height))
      return getSide(hitX);
    return -1;
  }

  /**
   * Returns 0 when x lies right of the centre from the last saveState, otherwise 2, including when
   * they are equal.
   */
  final byte getSide(int x) {
    if (this.centerX < x) return 0;
    return 2;
  }

  void saveState() {
    this.baseFrame = this.currentFrame;
    this.lastX = this.posX;
    this.lastY = this.posY;
    this.centerX = this.posX + (this.currentFrame.width >> 1);
    this.centerY = this.posY + (this.currentFrame.height >> 1);
  }

  final void consumeEnergy(int amount) {
    // Not floored, so energy can go negative.
    this.energy -= amount;
  }

  final void restoreEnergy(int amount) {
    this.energy += amount;
    if (this.energy > 60) this.energy = 60;
  }
}
