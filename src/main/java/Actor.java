/*
 * Keeps an animated entity's animation, position and energy, sweeps its box against the tile map
 * and draws it. Each tick, update either drains energy while the entity is active, or advances the
 * animation frame, optionally runs the subclass advance step, sweeps probe points against tiles,
 * clamps to the map and saves the box. The sweep calls the subclass hooks applyTile and tryMoveTo.
 * refreshBounds saves the box that the next sweep starts from. init must run before update or
 * draw, because it supplies the animations, the links and the first frame.
 */
import java.util.Random;

import javax.microedition.lcdui.Image;

/**
 * Base class for animated game entities.
 * Manages animation state, movement, tile collision, and rendering.
 */
public abstract class Actor {

    // Animation and rendering
    public Frame[][] animations;
    /**
     * Indexed by animation index: 0 draws through drawImageAlpha with argument 2, and any other
     * value draws through drawImageAt.
     */
    public byte[] drawModes;
    public Frame frame;
    public Frame anchorFrame;
    public TileMap map;
    public Owner owner;
    public Random random = new Random();
    public SpiderGameCanvas graphics;
    public Image[] images;
    public Image[] extraImages;

    // Identity and classification
    public byte mode;
    public byte phase;
    public byte variant;
    public byte kind;
    public boolean autoStep;
    public byte[][] data;
    public byte step;
    public boolean waiting;
    public int extraA;
    public int extraB;

    // Position, energy and state
    public int posX;
    public int posY;
    public int centerX;
    public int centerY;
    public int anchorX;
    public int anchorY;
    public int forcedX;
    public int forcedY;
    public int energy;
    public int maxEnergy;
    public byte group;
    public byte tick;
    public int frameIndex;
    public byte animState;
    public byte nextState;
    public boolean initialized;
    public boolean active;
    public byte activeTicks;
    public short splitA;
    public short splitB;
    public byte phaseOffset;
    /**
     * One packed short per state. Bits 6-7, 4-5, 2-3 and 0-1 pick the four sides probed first.
     * Bits 8-9 hold how many extra corners follow (0-3), and bits 10-11, 12-13 and 14-15 each give
     * a corner as 4 plus their value.
     */
    public short[] links = null;

    // Per-side probe points: previous position and current target
    int[][] hitCorners = new int[8][2];
    int[][] targetCorners = new int[8][2];

    public Actor() {
        initialized = false;
        active = false;
        waiting = false;
    }

    abstract void advance();

    abstract boolean tryMoveTo(int corner, int nextX, int nextY);

    abstract void applyTile(int corner, int tileX, int tileY);

    /**
     * splitA and splitB divide startEnergy. With 90, mode 0 or 1 gives 30/60, a stepSetting of 3
     * gives 90/0, 6 gives 45/45, and 9 or more gives 30/60. Any stepSetting above 0 turns on
     * autoStep.
     */
    void init(byte mode2, Frame[][] animations2, byte[] drawModes2, Image[] images0, Image[] images1,
          byte kind2, int startEnergy, byte group2, int startX, int startY, byte startState,
          byte stepSetting, short[] links2) {
        mode = mode2;
        animations = animations2;
        drawModes = drawModes2;
        images = images0;
        extraImages = images1;
        kind = kind2;
        setMaxEnergy(startEnergy);
        phaseOffset = 0;
        if (mode2 == 0 || mode2 == 1) {
            splitA = (short)(startEnergy / 3);
        } else if (stepSetting < 5) {
            splitA = (short)startEnergy;
        } else if (stepSetting < 9) {
            splitA = (short)(startEnergy >> 1);
        } else {
            splitA = (short)(startEnergy / 3);
        }
        splitB = (short)(startEnergy - splitA);
        group = group2;
        posX = startX;
        posY = startY;
        if (stepSetting > 0) {
            autoStep = true;
        } else {
            autoStep = false;
        }
        links = links2;
        setState(startState);
        // frameIndex is left at -1 by setState, so the first nextFrame call moves to frame 0 and
        // adds that frame's offsets.
        frame = animations[toAnimIndex(startState)][0];
        step = 0;
        initialized = true;
        refreshBounds();
    }

    /**
     * Clears any queued state and forced coordinates, and rewinds so the next frame is index 0.
     */
    final void setState(byte state) {
        frameIndex = -1;
        animState = state;
        nextState = -1;
        forcedX = -1;
        forcedY = -1;
    }

    /**
     * alignToState must run before setState: it reads the current frame and forcedX/forcedY, and
     * setState resets both forced values to -1. tick is set to -1 so the next increment starts the
     * new state at 0.
     */
    void changeState(byte state) {
        alignToState(toAnimIndex(state));
        setState(state);
        tick = -1;
    }

    /**
     * While active, no animation or collision runs. Energy drops by 2 on every tick whose count is
     * a multiple of 3. For example, from 2 energy one drain gives 0 and stays active, and the next
     * gives -2, clamped to 0, which clears active.
     */
    void update() {
        if (active) {
            tick = (byte)(tick + 1);
            if (tick % 3 == 0) {
                useEnergy(2);
            }
        } else {
            advanceTick();
            if (autoStep) {
                advance();
            }
            updateLayout();
            refreshBounds();
        }
    }

    void advanceTick() {
        // A state queued by queueState takes effect here, at the start of the next tick.
        if (nextState != -1) {
            changeState(nextState);
            tick = -1;
        }
        tick = (byte)(tick + 1);
        nextFrame();
    }

    final void nextFrame() {
        // Wraps past the last frame through restartState, which sets frameIndex to -1. With 4
        // frames and index 3, the index becomes 0 and frame 0's offsets are added again.
        if (frameIndex + 1 == animations[toAnimIndex(animState)].length) {
            restartState();
        }
        frameIndex = frameIndex + 1;
        frame = animations[toAnimIndex(animState)][frameIndex];
        posX = posX + animations[toAnimIndex(animState)][frameIndex].offsetX;
        posY = posY + animations[toAnimIndex(animState)][frameIndex].offsetY;
    }

    final void resetWaiting() {
        waiting = false;
    }

    /**
     * Every animation, drawMode and frame lookup goes through this mapping, so a subclass can map
     * several states to one animation.
     */
    byte toAnimIndex(byte state) {
        return state;
    }

    void queueState(byte state) {
        nextState = state;
    }

    void restartState() {
        setState(animState);
    }

    /**
     * Keeps the anchor point still across the switch. If the current frame's anchorX is 10 and the
     * new animation's first anchorX is 6, posX grows by 4. A forced coordinate other than -1
     * replaces the shift on that axis.
     */
    final void alignToState(byte animIndex) {
        if (forcedX == -1) {
            posX += frame.anchorX - animations[toAnimIndex(animIndex)][0].anchorX;
        } else {
            posX = forcedX;
        }
        if (forcedY == -1) {
            posY += frame.anchorY - animations[toAnimIndex(animIndex)][0].anchorY;
        } else {
            posY = forcedY;
        }
    }

    void updateLayout() {
        computeCorners();
        clampToMap();
    }

    /**
     * For each side picked by links, walks a probe point from its spot on the previous box
     * (anchorX/anchorY, anchorFrame) to its spot on the current box. The walk stops at the first
     * tile of value 0, when tryMoveTo returns true, or when the target is reached.
     */
    final void computeCorners() {
        // Probe points on the previous box: sides 0-3 at edge midpoints, 4-7 at corners
        hitCorners[0][0] = anchorX;
        hitCorners[0][1] = anchorY + (anchorFrame.height >> 1);
        hitCorners[1][0] = anchorX + (anchorFrame.width >> 1);
        hitCorners[1][1] = anchorY;
        hitCorners[2][0] = anchorX + anchorFrame.width;
        hitCorners[2][1] = anchorY + (anchorFrame.height >> 1);
        hitCorners[3][0] = anchorX + (anchorFrame.width >> 1);
        hitCorners[3][1] = anchorY + anchorFrame.height;
        hitCorners[4][0] = anchorX;
        hitCorners[4][1] = anchorY;
        hitCorners[5][0] = anchorX + anchorFrame.width;
        hitCorners[5][1] = anchorY;
        hitCorners[6][0] = anchorX + anchorFrame.width;
        hitCorners[6][1] = anchorY + anchorFrame.height;
        hitCorners[7][0] = anchorX;
        hitCorners[7][1] = anchorY + anchorFrame.height;
        // 768 masks bits 8-9, so at most 3 extra corner probes follow the four side probes.
        int linkCount = (links[animState] & 768) >> 8;
        for (int k = 0; k < 4 + linkCount; k++) {
            int side;
            if (k < 4) {
                // The shift is 6 - 2k, so k=0 reads bits 6-7 and k=3 reads bits 0-1.
                side = (links[animState] >> 6 - (k << 1)) & 3;
            } else {
                // The extra corners read bits 10, 12 and 14 for k = 4, 5 and 6.
                side = 4 + ((links[animState] >> 10 + ((k - 4) << 1)) & 3);
            }
            switch (side) {
                case 0:
                    targetCorners[side][0] = posX;
                    targetCorners[side][1] = posY + (frame.height >> 1);
                    break;
                case 1:
                    targetCorners[side][0] = posX + (frame.width >> 1);
                    targetCorners[side][1] = posY;
                    break;
                case 2:
                    targetCorners[side][0] = posX + frame.width;
                    targetCorners[side][1] = posY + (frame.height >> 1);
                    break;
                case 3:
                    targetCorners[side][0] = posX + (frame.width >> 1);
                    targetCorners[side][1] = posY + frame.height;
                    break;
                case 4:
                    targetCorners[side][0] = posX;
                    targetCorners[side][1] = posY;
                    break;
                case 5:
                    targetCorners[side][0] = posX + frame.width;
                    targetCorners[side][1] = posY;
                    break;
                case 6:
                    targetCorners[side][0] = posX + frame.width;
                    targetCorners[side][1] = posY + frame.height;
                    break;
                case 7:
                    targetCorners[side][0] = posX;
                    targetCorners[side][1] = posY + frame.height;
                    break;
                default:
                    break;
            }
            // Walk toward the target in steps of 15, probing the tile at each step
            int cx = hitCorners[side][0];
            int cy = hitCorners[side][1];
            int dx = targetCorners[side][0] - hitCorners[side][0];
            int dy = targetCorners[side][1] - hitCorners[side][1];
            // Each axis moves 15 pixels and is clamped at its target. Because tiles are 16 pixels
            // wide, no tile is skipped, and the loop ends once both axes reach the target.
            while (true) {
                if (dx < 0) {
                    cx -= 15;
                    if (cx < targetCorners[side][0]) {
                        cx = targetCorners[side][0];
                    }
                } else {
                    cx += 15;
                    if (cx > targetCorners[side][0]) {
                        cx = targetCorners[side][0];
                    }
                }
                if (dy < 0) {
                    cy -= 15;
                    if (cy < targetCorners[side][1]) {
                        cy = targetCorners[side][1];
                    }
                } else {
                    cy += 15;
                    if (cy > targetCorners[side][1]) {
                        cy = targetCorners[side][1];
                    }
                }
                int nextX = cx;
                int nextY = cy;
                byte tile = map.tileAt(nextX, nextY);
                // The tile index is the pixel coordinate divided by 16. For x=37 the tile is 2,
                // and the hooks receive its left edge, 32.
                int tileX = nextX >> 4;
                int tileY = nextY >> 4;
                if (tile == 0) {
                    applyTile(side, tileX << 4, tileY << 4);
                    break;
                } else if (tryMoveTo(side, tileX << 4, tileY << 4) || (cx == targetCorners[side][0] && cy == targetCorners[side][1])) {
                    break;
                }
            }
        }
    }

    /**
     * Extra images are drawn first, so the main image lands on top of them.
     */
    void draw() {
        if (frame.hasExtras) {
            for (int k = 0; k < frame.extraCount; k++) {
                if (drawModes[toAnimIndex(animState)] == 0) {
                    graphics.drawImageAlpha(extraImages[frame.extraIndex[k]], posX + frame.extraX[k], posY + frame.extraY[k], 2);
                } else {
                    graphics.drawImageAt(extraImages[frame.extraIndex[k]], posX + frame.extraX[k], posY + frame.extraY[k]);
                }
            }
        }
        if (drawModes[toAnimIndex(animState)] == 0) {
            graphics.drawImageAlpha(images[frame.imageIndex], posX, posY, 2);
        } else {
            graphics.drawImageAt(images[frame.imageIndex], posX, posY);
        }
    }

    /**
     * Puts the box flush against the tile hit on that side. For side 2 with tileX 32 and a width
     * of 20, posX becomes 12, so the right edge sits at 32.
     */
    final void snapToSide(int corner, int tileX, int tileY) {
        switch (corner) {
            case 0:
                posX = tileX + 15;
                break;
            case 1:
            case 4:
            case 5:
                posY = tileY + 15;
                break;
            case 2:
                posX = tileX - frame.width;
                break;
            case 3:
            case 6:
            case 7:
                posY = tileY - frame.height;
                break;
            default:
                break;
        }
    }

    /**
     * Keeps the whole frame inside the map's pixel bounds, checking the top and left edges first.
     */
    void clampToMap() {
        if (posY < 0) {
            posY = 0;
        } else if (posY + frame.height > map.height) {
            posY = map.height - frame.height;
        }
        if (posX < 0) {
            posX = 0;
        } else if (posX + frame.width > map.width) {
            posX = map.width - frame.width;
        }
    }

    /** Check overlap with a hit rectangle defined by frame's hit points. */
    final byte checkHitParts(int groupId, int refX, int groupPosX, int groupPosY, int width, int height) {
        // Only tests when groupId equals kind. The first overlapping hit part returns the phase of
        // refX, and no overlap returns -1.
        if (initialized && groupId == kind && frame.hasHit) {
            for (int k = 0; k < frame.hitCount; k++) {
                if (graphics.overlaps(groupPosX, groupPosY, width, height,
                        posX + frame.hitX[k], posY + frame.hitY[k], frame.hitW[k], frame.hitH[k])) {
                    return calcPhase(refX);
                }
            }
        }
        return -1;
    }

    /** Check overlap with bounding box. */
    final byte checkHitBody(byte side, int groupId, int groupPosX, int groupPosY, int width, int height) {
        // Tests the whole frame box and derives the phase from groupPosX.
        if (initialized && groupId == kind
                && graphics.overlaps(groupPosX, groupPosY, width, height, posX, posY, frame.width, frame.height)) {
            return calcPhase(groupPosX);
        }
        return -1;
    }

    /** Returns 0 if the reference x lies right of the centre, 2 otherwise. */
    final byte calcPhase(int refX) {
        // centerX comes from refreshBounds, so it reflects the box saved at the end of the last
        // update. With centerX 50 and refX 60 the result is 0.
        return centerX < refX ? (byte)0 : (byte)2;
    }

    final void setMaxEnergy(int value) {
        energy = value;
        maxEnergy = energy;
    }

    /**
     * Energy is capped at maxEnergy but has no lower bound here.
     */
    void addEnergy(int amount) {
        energy += amount;
        if (energy > maxEnergy) {
            energy = maxEnergy;
        }
    }

    /**
     * Reaching exactly 0 leaves active set; only an overshoot below 0 clears it.
     */
    final void useEnergy(int amount) {
        energy -= amount;
        if (energy < 0) {
            energy = 0;
            active = false;
        }
    }

    /**
     * activeTicks restarts at 0 on each call, whatever the value.
     */
    final void setActive(boolean value) {
        active = value;
        activeTicks = 0;
    }

    /**
     * Saves the current box as the starting point for the next computeCorners sweep, and sets the
     * center that calcPhase compares against.
     */
    void refreshBounds() {
        anchorFrame = frame;
        anchorX = posX;
        anchorY = posY;
        centerX = posX + (frame.width >> 1);
        centerY = posY + (frame.height >> 1);
    }
}
