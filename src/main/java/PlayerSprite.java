/**
 * A state machine keyed by sequenceIndex. States 28 and up mostly pair with the state 28 lower and
 * move the other way in x, for example 1 and 29, 10 and 38, 13 and 41. States 56 to 61 reuse other
 * states' frames through resolveSequence. A pendingSequence of -1 means no change is queued.
 */
public final class PlayerSprite extends Sprite {
    short[] frameCodes = {
			216, 225, 225, 156, 156, 225, 225, 99, 99, 99, 1379, 177, 6872, 1379, 1379, 99, 99, 225, 225, 225, 225,
			2529, 2529, 2424, 225, 225, 225, 216, 210, 201, 201, 30, 30, 201, 201, 75, 75, 75, 331, 57, 3659, 331, 331,
			331, 331, 201, 201, 201, 201, 3529, 3529, 3442, 201, 201, 201, 210, 2529, 216, 216, 3529, 210, 210
	};

    /**
     * Ranges from 0 to 16: reset on entering 12 or 40, raised while inputHeld there, and added to
     * the rise in 9 and 37.
     */
    private int climbCount;

    // last key pressed (GameView.keyPressed); inputHeld while it is held
    int input;
    boolean inputHeld;
    // tentacle cast: seeking while its line walks, trailing for the horizontal strike (24 / 52)
    boolean seeking, trailing, seekPending, chainReady;
    int chainCount, angle;
    // tentacle end and start, and where the walk along it begins
    int targetX, targetY, tagX, tagY, startX, startY;

    /**
     * The constructor copies painter.level and painter.scene into tileMap and scene once, so both
     * must already be set on the view; replacing them on the view later does not update this
     * sprite.
     */
    public PlayerSprite(GameView view) {
        this.painter = view;
        this.tileMap = painter.level;
        this.scene = painter.scene;
    }

    /**
     * Stores the key and marks it held, then runs selectNextState at once so the queued state
     * matches the new key. Nothing is applied here; the queued state is committed by the next
     * advanceFrame or restartSequence.
     */
    final void setDirection(int key) {
        input = key;
        inputHeld = true;
        selectNextState();
    }

    /**
     * Only clears inputHeld. A pendingSequence queued earlier stays queued, and held states such
     * as 4, 12 or 32 react to the release on their next advanceFrame.
     */
    final void release() {
        inputHeld = false;
    }

    final void finishFrame() {
    }

    /**
     * Turns the current input into a queued state, applied later by advanceFrame or restartSequence. An
     * input not listed for a state leaves pendingSequence unchanged.
     */
    final void selectNextState() {
        // Only the states listed react to input. In every other state a key press changes nothing
        // here, apart from the energy filter at the end.
        switch (sequenceIndex) {
            case 0:
                switch (input) {
                    case 0:
                        pendingSequence = 1;
                        break;
                    case 1:
                        pendingSequence = 28;
                        break;
                    case 2:
                        // tryMoveTo(0) probes 4 pixels beyond the right edge. When it finds tile
                        // type 0 there, it has already queued state 7 and placed the sprite. Only
                        // when it returns false is the state 12 charge queued instead.
                        if (!tryMoveTo(0)) {
                            pendingSequence = 12;
                        }
                        break;
                    case 5:
                        pendingSequence = 17;
                        break;
                    case 6:
                        pendingSequence = 24;
                        break;
                    case 7:
                        pendingSequence = 41;
                        break;
                    case 8:
                        pendingSequence = 13;
                        break;
                    case 9:
                        // Input 9 is ignored while posY is 15 or less. At posY 16 it queues 15.
                        if (posY > 15)
                            pendingSequence = 15;
                        break;
                }
                break;
            case 1:
                switch (input) {
                    case 0:
                        // A second input 0 counts only during ticks 0 to 2 of state 1. From tick 3
                        // on it is dropped, and advanceFrame returns to 0 once the key is up.
                        if (frameTick < 3)
                            pendingSequence = 2;
                        break;
                    case 1:
                        pendingSequence = 28;
                        break;
                    case 2:
                        pendingSequence = 10;
                        break;
                }
                break;
            case 2:
                switch (input) {
                    case 2:
                        pendingSequence = 10;
                        break;
                }
                break;
            case 3:
                switch (input) {
                    case 0:
                        pendingSequence = 4;
                        break;
                    case 1:
                        pendingSequence = 31;
                        break;
                    case 3:
                        pendingSequence = 11;
                        break;
                    case 5:
                        // The 8 pixel drop is applied immediately, before state 23 is committed. A
                        // later queued state in the same frame would therefore keep the shifted
                        // posY.
                        posY += 8;
                        pendingSequence = 23;
                        break;
                }
                break;
            case 5:
                switch (input) {
                    case 1:
                        pendingSequence = 38;
                        break;
                    case 2:
                        pendingSequence = 7;
                        break;
                    case 3:
                        pendingSequence = 6;
                        break;
                    case 5:
                        pendingSequence = 50;
                        break;
                }
                break;
            case 7:
                switch (input) {
                    case 1:
                        pendingSequence = 38;
                        break;
                    case 2:
                        pendingSequence = 8;
                        break;
                    case 3:
                        pendingSequence = 5;
                        break;
                    case 5:
                        pendingSequence = 50;
                        break;
                }
                break;
            case 9:
                switch (input) {
                    case 0:
                        pendingSequence = 10;
                        break;
                    case 1:
                        pendingSequence = 38;
                        break;
                    case 5:
                        pendingSequence = 21;
                        break;
                }
                break;
            case 10:
                switch (input) {
                    case 5:
                        pendingSequence = 21;
                        break;
                }
                break;
            case 14:
            case 16:
            case 42:
            case 44:
                switch (input) {
                    case 5:
                        // chainCount goes from 0 to 1 here, and advanceFrame then counts it up
                        // once per frame. onTileHit picks the alternate landing states only
                        // while it is 1 or 2. changeSequence resets it to 0.
                        chainCount++;
                        break;
                }
                break;
            case 17:
            case 18:
            case 19:
            case 45:
            case 46:
            case 47:
                switch (input) {
                    case 5:
                        // chainReady lets restartSequence step 17, 18, 19, 20 (and 45 to 48 likewise).
                        // It is cleared after every commit, so each step needs input 5 again
                        // during the current sequence.
                        chainReady = true;
                        break;
                }
                break;
            case 28:
                switch (input) {
                    case 0:
                        pendingSequence = 0;
                        break;
                    case 1:
                        pendingSequence = 29;
                        break;
                    case 2:
                        if (!tryMoveTo(1)) {
                            pendingSequence = 40;
                        }
                        break;
                    case 5:
                        pendingSequence = 45;
                        break;
                    case 6:
                        pendingSequence = 52;
                        break;
                    case 7:
                        pendingSequence = 41;
                        break;
                    case 8:
                        pendingSequence = 13;
                        break;
                    case 9:
                        if (posY > 15)
                            pendingSequence = 43;
                        break;
                }
                break;
            case 29:
                switch (input) {
                    case 0:
                        pendingSequence = 0;
                        break;
                    case 1:
                        if (frameTick < 3)
                            pendingSequence = 30;
                        break;
                    case 2:
                        pendingSequence = 38;
                        break;
                }
                break;
            case 30:
                switch (input) {
                    case 2:
                        pendingSequence = 38;
                        break;
                }
                break;
            case 31:
                switch (input) {
                    case 0:
                        pendingSequence = 3;
                        break;
                    case 1:
                        pendingSequence = 32;
                        break;
                    case 3:
                        pendingSequence = 39;
                        break;
                    case 5:
                        posY += 8;
                        pendingSequence = 51;
                        break;
                }
                break;
            case 33:
                switch (input) {
                    case 0:
                        pendingSequence = 10;
                        break;
                    case 2:
                        pendingSequence = 35;
                        break;
                    case 3:
                        pendingSequence = 34;
                        break;
                    case 5:
                        pendingSequence = 22;
                        break;
                }
                break;
            case 35:
                switch (input) {
                    case 0:
                        pendingSequence = 10;
                        break;
                    case 2:
                        pendingSequence = 36;
                        break;
                    case 3:
                        pendingSequence = 33;
                        break;
                    case 5:
                        pendingSequence = 22;
                        break;
                }
                break;
            case 37:
                switch (input) {
                    case 0:
                        pendingSequence = 10;
                        break;
                    case 1:
                        pendingSequence = 38;
                        break;
                    case 5:
                        pendingSequence = 49;
                        break;
                }
                break;
            case 38:
                switch (input) {
                    case 5:
                        pendingSequence = 49;
                        break;
                }
                break;
        }
        // The six states filtered here are the ones changeSequence charges 3 energy for. With
        // energyLimit 2, a queued 13 becomes -1. This also cancels such a state if it was queued
        // by an earlier call, not only by this one.
        if (energyLimit < 3) {
            switch (pendingSequence) {
                case 13:
                case 15:
                case 24:
                case 41:
                case 43:
                case 52:
                    pendingSequence = -1;
                    break;
            }
        }
    }

    final void onAnimate() {}

    /**
     * The queued state is committed before frameTick is raised. Because changeSequence sets
     * frameTick to -1, the first frame of a new state runs its case below with frameTick 0. A
     * pendingSequence set by a case below is committed on the next call.
     */
    final void advanceFrame() {
        if (pendingSequence != -1)
            changeSequence(pendingSequence);
        frameTick++;
        // Both flags are cleared each frame and only the seek states set them again. Leaving a
        // seek state therefore stops the scan in move from the next frame.
        seeking = false;
        trailing = false;
        // loadFrame decides whether nextFrame runs at the end. Cases that set it false either slow
        // the animation or hold its last frame.
        boolean loadFrame = true;
        switch (sequenceIndex) {
            case 0:
            case 28:
                // States 0 and 28 load a new frame only on even ticks (0, 2, 4, ...), so their
                // animation runs at half rate.
                loadFrame = (frameTick % 2 == 0);
                break;
            case 1:
                // State 1 returns to 0 only from tick 3 on and only once the key is released.
                // Holding the key keeps state 1 running.
                if (frameTick > 2 && !inputHeld)
                    pendingSequence = 0;
                break;
            case 4:
                if (!inputHeld)
                    pendingSequence = 3;
                break;
            case 6:
                if (!inputHeld)
                    pendingSequence = 5;
                break;
            case 8:
                if (!inputHeld)
                    pendingSequence = 7;
                break;
            case 9:
            case 37:
                // The rise per frame is 2 + climbCount, so 2 to 18 pixels, and only during the
                // first five frames. climbCount carries over from state 12 or 40 because
                // changeSequence resets it only when those are entered.
                if (frameIndex < 5)
                    posY -= (2 + climbCount);
                break;
            case 10:
            case 38:
                // angle starts at 0 from changeSequence and goes 20, 40, ... 180. The check at 165
                // first fires at 180, the ninth frame.
                angle += 20;
                // State 10 drifts 6 pixels right per frame and state 38 drifts 6 pixels left. Both
                // queue their alias fall state, 56 or 59, once angle reaches 180.
                if (sequenceIndex == 10) {
                    posX += 6;
                    if (angle >= 165)
                        pendingSequence = 56;
                } else {
                    posX -= 6;
                    if (angle >= 165)
                        pendingSequence = 59;
                }
                // While angle is at most 90, the sprite rises by the absolute difference of
                // scene.lookup at angle and at angle - 15. After that it sinks by the same
                // measure. For example, at angle 100 it moves down by |lookup(100) - lookup(85)|.
                if (angle <= 90)
                    posY -= Math.abs(scene.lookup(angle) - scene.lookup(angle - 15));
                else
                    posY += Math.abs(scene.lookup(angle) - scene.lookup(angle - 15));
                break;
            case 11:
            case 39:
                // The fall states 11 and 39 drop a fixed 9 pixels per frame. They end only when
                // onTileHit or isBlocked queues a landing.
                posY += 9;
                break;
            case 12:
            case 40:
                if (!inputHeld) {
                    // Releasing the key starts the rise with the accumulated climbCount; while
                    // inputHeld it grows by one per frame up to 16.
                    pendingSequence = (sequenceIndex == 12 ? (byte)9 : 37);
                } else if (climbCount < 16) {
                    climbCount++;
                }
                break;
            case 13:
                // Each frame of state 13 pushes the line end 15 right and 15 up. seeking makes the
                // next move walk the line from startX, startY to it.
                seeking = true;
                targetX += 15;
                targetY -= 15;
                break;
            case 14:
                posX += 7;
                posY -= 7;
                // chainCount only counts once input 5 has raised it from 0. Two frames later it
                // reaches 3 and onTileHit stops choosing the alternate landings.
                if (chainCount != 0)
                    chainCount++;
                break;
            case 15:
            case 43:
                seeking = true;
                break;
            case 16:
            case 44:
                posY -= 5;
                // The rise continues at 5 pixels per frame until posY is more than 5 above
                // targetY. For targetY 100, posY 94 queues the fall 11 (39 for state 44). The else
                // binds to the inner if, so the outer check guards both branches.
                if (posY < targetY - 5)
                    if (sequenceIndex == 16) {
                        pendingSequence = 11;
                    } else {
                        pendingSequence = 39;
                    }
                if (chainCount != 0) {
                    chainCount++;
                    break;
                }
                break;
            case 17:
            case 45:
                // States 17 and 45 load frames only on even ticks, like 0 and 28.
                loadFrame = (frameTick % 2 == 0);
                break;
            case 21:
                // State 21 slides diagonally down-right by 10 per frame until onTileHit queues 11
                // or 0.
                posX += 10;
                posY += 10;
                break;
            case 22:
            case 23:
                // On the last frame the step doubles and the frame is held, because loadFrame
                // false skips nextFrame. frameTable is always indexed through resolveSequence.
                if (frameIndex + 1 == frameTable[resolveSequence(sequenceIndex)].length) {
                    posX += 10;
                    posY += 10;
                    loadFrame = false;
                    break;
                }
                posX += 5;
                posY += 5;
                break;
            case 24:
                // The horizontal strike extends the line end 35 pixels per frame. trailing marks
                // this strike for other code that reads the flag. checkExit ends it once targetX
                // is 40 past tagX.
                targetX += 35;
                seeking = true;
                trailing = true;
                break;
            case 26:
            case 54:
                // On the last frame loadFrame is cleared, so states 26 and 54 hold that frame
                // instead of calling nextFrame.
                if (frameIndex + 1 == frameTable[resolveSequence(sequenceIndex)].length)
                    loadFrame = false;
                break;
            case 29:
                // This mirrors case 1, with one difference: it also requires frameIndex to differ
                // from -1 before returning to 28.
                if (frameTick > 2 && !inputHeld && frameIndex != -1)
                    pendingSequence = 28;
                break;
            case 32:
                if (!inputHeld)
                    pendingSequence = 31;
                break;
            case 34:
                if (!inputHeld)
                    pendingSequence = 33;
                break;
            case 36:
                if (!inputHeld)
                    pendingSequence = 35;
                break;
            case 41:
                seeking = true;
                targetX -= 15;
                targetY -= 15;
                break;
            case 42:
                posX -= 7;
                posY -= 7;
                if (chainCount != 0)
                    chainCount++;
                break;
            case 49:
                posX -= 10;
                posY += 10;
                break;
            case 50:
            case 51:
                // This is the leftward mirror of 22 and 23: 5 pixels per frame left and down,
                // doubled to 10 with the frame held on the last frame.
                if (frameIndex + 1 == frameTable[resolveSequence(sequenceIndex)].length) {
                    posX -= 10;
                    posY += 10;
                    loadFrame = false;
                    break;
                }
                posX -= 5;
                posY += 5;
                break;
            case 52:
                targetX -= 35;
                seeking = true;
                trailing = true;
                break;
            case 56:
                posX += 4;
                posY += 9;
                break;
            case 57:
                // States 57 and 60 wait until frameTick passes 16, that is 17 ticks, and then go
                // back to 0 or 28. draw paints nothing for them meanwhile.
                if (frameTick > 16)
                    pendingSequence = 0;
                break;
            case 59:
                posX -= 4;
                posY += 9;
                break;
            case 60:
                if (frameTick > 16)
                    pendingSequence = 28;
                break;
        }
        // When frameIndex is -1, a frame is loaded even if loadFrame is false. This keeps a
        // half-rate or held state from staying without a frame.
        if (loadFrame || frameIndex == -1)
            nextFrame();
    }

    private boolean tryMoveTo(int dir) {
        // The probe point is 4 pixels outside the current frame at half its height. It is on the
        // right for dir 0 and on the left for dir 1. For example, with posX 100 and width 16, dir
        // 0 probes x 120.
        int probeX, probeY, side;
        if (dir == 0) {
            probeX = posX + currentFrame.width + 4;
            probeY = posY + (currentFrame.height >> 1);
            side = 2;
        } else {
            probeX = posX - 4;
            probeY = posY + (currentFrame.height >> 1);
            side = 0;
        }
        if (tileMap.getTileType(probeX, probeY) == 0) {
            // Shifting by 3 snaps to the 8 pixel tile grid. With probeX 123, tileCol is 15 and
            // tileX is 120, the tile's left edge.
            int tileCol = probeX >> 3, tileRow = probeY >> 3;
            int tileX = tileCol << 3, tileY = tileRow << 3;

            // A state is queued only from 0 or 28. From any other state the sprite is still placed
            // and true is returned, but no state is queued.
            int newState = -1;
            if (sequenceIndex == 0) {
                newState = 7;
                // forcedX puts the right edge of state 7's first frame on the tile's left edge.
                // forcedY centres that frame on tileY + 4, the middle of the tile row.
                forcedX = tileX - (frameTable[resolveSequence((byte)7)][0]).width;
                forcedY = tileY + 4 - ((frameTable[resolveSequence((byte)7)][0]).height >> 1);
            } else if (sequenceIndex == 28) {
                newState = 35;
                // For state 35 the left edge goes to tileX + 7, the last pixel column of the tile,
                // and the frame is centred vertically the same way.
                forcedX = tileX + 8 - 1;
                forcedY = tileY + 4 - ((frameTable[resolveSequence((byte)35)][0]).height >> 1);
            }
            if (newState != -1)
                pendingSequence = (byte)newState;
            // side is 2 for the right-hand probe and 0 for the left-hand probe, matching the
            // direction values that onTileHit receives for placeAtEdge.
            placeAtEdge(side, tileX, tileY);
            return true;
        }
        return false;
    }

    final void move() {
        // Collisions are checked first, so landings queued by onTileHit or isBlocked precede the
        // line walk. clampToMap runs last, after any placement.
        checkTileCollisions();
        if (seeking) {
            // seekPending is set by changeSequence when a seek state is entered. The first move
            // afterwards therefore fixes tagX, tagY and the start point from the current frame
            // before walking.
            if (seekPending)
                initPosition(sequenceIndex);
            seekFreeSpot();
        }
        clampToMap();
    }

    private void seekFreeSpot() {
        // The walk starts at startX, startY and moves up to 7 pixels per axis each step, clamping
        // each axis at the target. For example, from (100,50) to (130,20) it visits (107,43),
        // (114,36), (121,29), (128,22) and (130,20).
        int stepX = startX, stepY = startY;
        int dx = targetX - startX, dy = targetY - startY;
        while (true) {
            if (dx < 0) {
                stepX -= 7;
                if (stepX < targetX)
                    stepX = targetX;
            } else {
                stepX += 7;
                if (stepX > targetX)
                    stepX = targetX;
            }
            if (dy < 0) {
                stepY -= 7;
                if (stepY < targetY)
                    stepY = targetY;
            } else {
                stepY += 7;
                if (stepY > targetY)
                    stepY = targetY;
            }
            // The first point with tile type 0 ends the walk. setExitState gets the sign source dx
            // and the tile's top-left corner.
            if (tileMap.getTileType(stepX, stepY) == 0) {
                setExitState(dx, stepX >> 3 << 3, stepY >> 3 << 3);
                return;
            }
            // After each miss the range check runs. It reads only targetX, targetY and tagX, tagY,
            // so repeated calls queue the same result.
            checkExit(dx, 0, 0);
            // When the walk reaches the target without finding tile type 0, it stops. Any queued
            // state then comes only from checkExit.
            if (stepX == targetX && stepY == targetY)
                return;
        }
    }

    /**
     * Queues a state change without moving and returns true only when one was queued. onTileHit,
     * by contrast, always calls placeAtEdge, even when no case matches.
     */
    final boolean isBlocked(int direction, int px, int py) {
        int newState = -1;
        switch (sequenceIndex) {
            case 0:
            case 1:
            case 2:
                // States 0 to 2 with direction 3 queue the fall 11 and keep px as x. forcedY is
                // left as it was.
                if (direction == 3) {
                    newState = 11;
                    forcedX = px;
                }
                break;
            case 3:
            case 4:
                if (direction == 1) {
                    newState = 35;
                    forcedX = px - 1;
                    forcedY = py - ((frameTable[resolveSequence((byte)35)][0]).height >> 1) + 4;
                }
                break;
            case 5:
            case 6:
                if (direction == 2) {
                    newState = 3;
                    // px + 4 is the middle of the 8 pixel column starting at px, so state 3's
                    // first frame is centred on that column, one pixel above py.
                    forcedX = px + 4 - ((frameTable[resolveSequence((byte)3)][0]).width >> 1);
                    forcedY = py - 1;
                }
                break;
            case 7:
            case 8:
                if (direction == 2) {
                    newState = 0;
                    forcedX = px;
                    // py + 8 is the bottom of the tile row starting at py, so state 0's first
                    // frame stands with its bottom on that line.
                    forcedY = py + 8 - (frameTable[resolveSequence((byte)0)][0]).height;
                }
                break;
            case 28:
            case 29:
            case 30:
                if (direction == 3) {
                    newState = 39;
                    // This is the mirrored drop for 28 to 30. The right edge of state 39's first
                    // frame is placed at px + 7.
                    forcedX = px + 8 - 1 - (frameTable[resolveSequence((byte)39)][0]).width;
                }
                break;
            case 31:
            case 32:
                if (direction == 1) {
                    newState = 7;
                    forcedX = px + 8 - (frameTable[resolveSequence((byte)7)][0]).width;
                    forcedY = py - ((frameTable[resolveSequence((byte)7)][0]).height >> 1) + 4;
                }
                break;
            case 33:
            case 34:
                if (direction == 0) {
                    newState = 31;
                    forcedX = px + 4 - ((frameTable[resolveSequence((byte)31)][0]).width >> 1);
                    forcedY = py - 1;
                }
                break;
            case 35:
            case 36:
                if (direction == 0) {
                    newState = 28;
                    forcedX = px + 7 - (frameTable[resolveSequence((byte)28)][0]).width;
                    forcedY = py + 8 - (frameTable[resolveSequence((byte)28)][0]).height;
                }
                break;
        }
        if (newState != -1) {
            pendingSequence = (byte)newState;
            return true;
        }
        return false;
    }

    /**
     * Unlike isBlocked, this always ends in placeAtEdge with the given direction, whether or not a
     * state is queued. Each forced position is computed from the first frame of the state actually
     * chosen.
     */
    final void onTileHit(int direction, int px, int py) {
        int newState = -1;
        switch (sequenceIndex) {
            case 4:
                if (direction == 2) {
                    newState = 5;
                    forcedX = px - (frameTable[resolveSequence((byte)5)][0]).width;
                    forcedY = py + 1;
                }
                break;
            case 6:
                if (direction == 3) {
                    newState = 0;
                    forcedX = px + 8 - 1 - (frameTable[resolveSequence((byte)0)][0]).width;
                    forcedY = py - (frameTable[resolveSequence((byte)0)][0]).height;
                }
                break;
            case 8:
                if (direction == 1) {
                    newState = 31;
                    forcedX = px + 8 - 1 - (frameTable[resolveSequence((byte)31)][0]).width;
                    forcedY = py + 8 - 1;
                }
                break;
            case 9:
                // In state 9, direction 3 queues 0 without a forced position. Direction 1 queues
                // 31 with only forcedY set, to py + 7.
                if (direction == 3) {
                    newState = 0;
                    break;
                }
                if (direction == 1) {
                    newState = 31;
                    forcedY = py + 8 - 1;
                }
                break;
            case 10:
                if (direction == 1) {
                    newState = 3;
                    forcedY = py + 8 - 1;
                    break;
                }
                if (direction == 3) {
                    newState = 0;
                    break;
                }
                if (direction == 2) {
                    newState = 7;
                    forcedX = px - (frameTable[resolveSequence((byte)7)][0]).width;
                    forcedY = py + 4 - ((frameTable[resolveSequence((byte)7)][0]).height >> 1);
                }
                break;
            case 11:
                if (direction == 3)
                    newState = 0;
                break;
            case 14:
                if (direction == 2) {
                    // chainCount 1 or 2 means input 5 came within the last two frames, and the
                    // alternate state 50 is chosen. At 0 or at 3 and above, state 7 is used.
                    if (chainCount != 0 && chainCount < 3) {
                        newState = 50;
                    } else {
                        newState = 7;
                    }
                    forcedX = px - (frameTable[resolveSequence((byte)newState)][0]).width;
                    forcedY = py + 4 - ((frameTable[resolveSequence((byte)newState)][0]).height >> 1);
                    break;
                }
                if (direction == 1) {
                    if (chainCount != 0 && chainCount < 3) {
                        newState = 23;
                    } else {
                        newState = 31;
                    }
                    forcedX = px + 4 - ((frameTable[resolveSequence((byte)newState)][0]).width >> 1);
                    forcedY = py + 8 - 1;
                }
                break;
            case 16:
                if (direction == 1) {
                    if (chainCount != 0 && chainCount < 3) {
                        newState = 23;
                    } else {
                        newState = 3;
                    }
                    forcedX = px + 4 - ((frameTable[resolveSequence((byte)newState)][0]).width >> 1);
                    forcedY = py + 8 - 1;
                    break;
                }
                // Direction 0 ends state 16 in a fall only while targetY is below posY, that is
                // greater. Otherwise nothing is queued, but placeAtEdge still runs.
                if (targetY > posY && direction == 0)
                    newState = 11;
                break;
            case 21:
            case 22:
            case 23:
                // States 21 to 23 stop on direction 2 by falling into 11, or on direction 3 by
                // standing in 0. Neither sets a forced position.
                if (direction == 2) {
                    newState = 11;
                    break;
                }
                if (direction == 3)
                    newState = 0;
                break;
            case 32:
                if (direction == 0) {
                    newState = 33;
                    forcedX = px + 8 - 1;
                    forcedY = py + 1;
                }
                break;
            case 34:
                if (direction == 3) {
                    newState = 28;
                    forcedX = px + 1;
                    forcedY = py - (frameTable[resolveSequence((byte)28)][0]).height;
                }
                break;
            case 36:
                if (direction == 1) {
                    newState = 3;
                    forcedX = px + 1;
                    forcedY = py + 8 - 1;
                }
                break;
            case 37:
                if (direction == 3) {
                    newState = 28;
                    break;
                }
                if (direction == 1) {
                    newState = 3;
                    forcedY = py + 8 - 1;
                }
                break;
            case 38:
                if (direction == 1) {
                    newState = 31;
                    forcedY = py + 8 - 1;
                    break;
                }
                if (direction == 3) {
                    newState = 28;
                    break;
                }
                if (direction == 0) {
                    newState = 35;
                    forcedX = px + 8 - 1;
                    forcedY = py + 4 - ((frameTable[resolveSequence((byte)35)][0]).height >> 1);
                }
                break;
            case 39:
                if (direction == 3)
                    newState = 28;
                break;
            case 42:
                if (direction == 0) {
                    if (chainCount != 0 && chainCount < 3) {
                        newState = 22;
                    } else {
                        newState = 35;
                    }
                    forcedX = px + 8 - 1;
                    forcedY = py + 4 - ((frameTable[resolveSequence((byte)newState)][0]).height >> 1);
                    break;
                }
                if (direction == 1) {
                    if (chainCount != 0 && chainCount < 3) {
                        newState = 51;
                    } else {
                        newState = 3;
                    }
                    forcedX = px + 4 - ((frameTable[resolveSequence((byte)newState)][0]).width >> 1);
                    forcedY = py + 8 - 1;
                }
                break;
            case 44:
                if (direction == 1) {
                    if (chainCount != 0 && chainCount < 3) {
                        newState = 51;
                    } else {
                        newState = 31;
                    }
                    forcedX = px + 4 - ((frameTable[resolveSequence((byte)newState)][0]).width >> 1);
                    forcedY = py + 8 - 1;
                    break;
                }
                // This mirrors case 16, using direction 2 and fall 39 while targetY is below posY.
                if (targetY > posY && direction == 2)
                    newState = 39;
                break;
            case 49:
            case 50:
            case 51:
                if (direction == 0) {
                    newState = 39;
                    break;
                }
                if (direction == 3)
                    newState = 28;
                break;
            case 56:
                if (direction == 3) {
                    newState = 0;
                    break;
                }
                if (direction == 2) {
                    newState = 7;
                    forcedX = px - (frameTable[resolveSequence((byte)7)][0]).width;
                    forcedY = py + 4 - ((frameTable[resolveSequence((byte)7)][0]).height >> 1);
                }
                break;
            case 59:
                if (direction == 3) {
                    newState = 28;
                    break;
                }
                if (direction == 0) {
                    newState = 35;
                    forcedX = px + 8 - 1;
                    forcedY = py + 4 - ((frameTable[resolveSequence((byte)35)][0]).height >> 1);
                }
                break;
        }
        if (newState != -1)
            pendingSequence = (byte)newState;
        // The placement happens here for every call, including those where no case matched.
        placeAtEdge(direction, px, py);
    }

    /**
     * The direction, px and py parameters are not read. Each case compares the line end with its
     * range from tagX, tagY. For example, with tagX 100, state 13 ends once targetX exceeds 164.
     */
    private void checkExit(int direction, int px, int py) {
        int newState = -1;
        switch (sequenceIndex) {
            case 13:
                if (targetX > tagX + 64)
                    newState = 0;
                break;
            case 15:
                // initPosition already puts targetY exactly 48 above tagY for 15 and 43. This
                // check therefore passes on the first walk, and a walk that finds no tile type 0
                // queues the fall at once.
                if (targetY <= tagY - 48)
                    newState = 11;
                break;
            case 24:
                if (targetX >= tagX + 40)
                    newState = 0;
                break;
            case 41:
                if (targetX < tagX - 64)
                    newState = 28;
                break;
            case 43:
                if (targetY <= tagY - 48)
                    newState = 39;
                break;
            case 52:
                if (targetX <= tagX - 40)
                    newState = 28;
                break;
        }
        if (newState != -1)
            pendingSequence = (byte)newState;
    }

    /**
     * A hit moves 13, 15, 41 and 43 into their pull states 14, 16, 42 and 44, while the strikes 24
     * and 52 return to standing. seeking is cleared for the rest of this frame; advanceFrame sets
     * it again while a seek state remains.
     */
    private void setExitState(int direction, int px, int py) {
        int newState = -1;
        switch (sequenceIndex) {
            case 13:
                newState = 14;
                break;
            case 15:
                newState = 16;
                break;
            case 24:
                newState = 0;
                break;
            case 41:
                newState = 42;
                break;
            case 43:
                newState = 44;
                break;
            case 52:
                newState = 28;
                break;
        }
        if (newState != -1)
            pendingSequence = (byte)newState;
        seeking = false;
        setTargetPoint(direction, px, py);
    }

    /**
     * For a leftward walk (negative direction), the target becomes the hit tile's right edge x +
     * 8. For a rightward walk, it becomes the left edge x. For a vertical walk, targetX is kept.
     * targetY is the tile's bottom edge py + 8 in every case.
     */
    private void setTargetPoint(int direction, int x, int py) {
        if (direction < 0) {
            targetX = x + 8;
            targetY = py + 8;
            return;
        }
        if (direction > 0) {
            targetX = x;
            targetY = py + 8;
            return;
        }
        targetY = py + 8;
    }

    /**
     * tags[0] and tags[1] of the state's first frame give the line's start relative to posX, posY.
     * For states 15 and 43 the target starts 48 pixels above. The other seek states start with a
     * zero-length line that advanceFrame lengthens.
     */
    private void initPosition(byte state) {
        tagX = posX + (frameTable[resolveSequence(state)][0]).tags[0];
        tagY = posY + (frameTable[resolveSequence(state)][0]).tags[1];
        startX = tagX;
        startY = tagY;
        if (state == 15 || state == 43) {
            targetX = tagX;
            targetY = tagY - 48;
        } else {
            targetX = tagX;
            targetY = tagY;
        }
        // Clearing seekPending makes this run once per entry into a seek state, so later frames
        // keep the same tagX, tagY and start point.
        seekPending = false;
    }

    // Maps alias states onto the state whose frames they share.
    final byte resolveSequence(byte state) {
        switch (state) {
            case 56:
                state = 11;
                break;
            case 57:
                state = 0;
                break;
            case 58:
                state = 26;
                break;
            case 59:
                state = 39;
                break;
            case 60:
                state = 28;
                break;
            case 61:
                state = 54;
                break;
        }
        return state;
    }

    /**
     * This chooses what follows the current sequence: by default the same state again, otherwise
     * the successor set below. Some states also shift the position. For example, state 9 ends in
     * the fall 11 with posY raised by 2.
     */
    final void restartSequence() {
        byte state = sequenceIndex;
        switch (sequenceIndex) {
            case 1:
                // Each repeat of state 1 moves 5 pixels right; state 29 does the mirror with 5
                // left.
                posX += 5;
                break;
            case 2:
            case 25:
            case 27:
                // States 2, 25 and 27 return to standing 0, and 30, 53 and 55 return to 28.
                state = 0;
                break;
            case 4:
                posX += 7;
                break;
            case 6:
            case 34:
                posY += 7;
                break;
            case 8:
            case 36:
                posY -= 7;
                break;
            case 9:
                posY += 2;
                state = 11;
                break;
            case 17:
                // The chain 17, 18, 19, 20 only continues while chainReady is set. Otherwise it
                // falls back to 0, and 20 itself ends in the fall 11.
                if (chainReady) {
                    state = 18;
                    break;
                }
                state = 0;
                break;
            case 18:
                if (chainReady) {
                    state = 19;
                    break;
                }
                state = 0;
                break;
            case 19:
                if (chainReady) {
                    state = 20;
                    break;
                }
                state = 0;
                break;
            case 20:
                state = 11;
                break;
            case 29:
                posX -= 5;
                break;
            case 30:
            case 53:
            case 55:
                state = 28;
                break;
            case 32:
                posX -= 7;
                break;
            case 37:
                posY += 2;
                state = 39;
                break;
            case 45:
                if (chainReady) {
                    state = 46;
                    break;
                }
                state = 28;
                break;
            case 46:
                if (chainReady) {
                    state = 47;
                    break;
                }
                state = 28;
                break;
            case 47:
                if (chainReady) {
                    state = 48;
                    break;
                }
                state = 28;
                break;
            case 48:
                state = 39;
                break;
        }
        // A pending state takes priority over the repeat or successor chosen above. The position
        // offsets above are applied in either case. The fallback path skips changeSequence, so
        // frameTick and chainCount are not reset there.
        if (pendingSequence != -1) {
            changeSequence(pendingSequence);
        } else {
            alignToSequence(state);
            setSequence(state);
        }
        chainReady = false;
    }

    /**
     * alignToSequence gets the resolved state, so aliases 56 to 61 align to the frames they share,
     * while setSequence keeps the alias number. Entry effects run between the two.
     */
    final void changeSequence(byte state) {
        alignToSequence(resolveSequence(state));
        switch (state) {
            case 1:
                posX += 5;
                break;
            case 9:
            case 10:
            case 37:
            case 38:
                // The arc and rise states start 8 pixels higher, and angle restarts at 0 for the
                // arc in advanceFrame.
                posY -= 8;
                angle = 0;
                break;
            case 12:
            case 40:
                climbCount = 0;
                break;
            case 13:
            case 15:
            case 24:
            case 41:
            case 43:
            case 52:
                // The 3 energy is taken only when more than 2 remain, so energyLimit is not
                // lowered below 0 here. For example, 5 becomes 2.
                if (energyLimit > 2)
                    energyLimit -= 3;
                // This makes the next move call initPosition, which sets up the line for the new
                // seek state.
                seekPending = true;
                break;
            case 29:
                posX -= 5;
                break;
        }
        setSequence(state);
        // Every committed change zeroes chainCount. frameTick is set to -1 so that advanceFrame's
        // increment gives tick 0 on the new state's first frame.
        chainCount = 0;
        frameTick = -1;
    }

    final void draw() {
        switch (sequenceIndex) {
            case 12:
            case 40:
                // The charge states draw a trail 2 pixels below the frame's bottom, sized by
                // climbCount, before the sprite.
                painter.drawTrail(posX, posY + currentFrame.height + 2, climbCount);
                super.draw();
                break;
            case 13:
            case 24:
            case 41:
            case 52:
                // The casting states draw the line from the fixed start tagX, tagY to the moving
                // end, in the colour 7747492, under the sprite.
                painter.drawLine(tagX, tagY, targetX, targetY, 7747492);
                super.draw();
                break;
            case 14:
            case 42:
                // In the pull states the sprite itself moves, so the line starts from the current
                // frame's tag point, not from tagX, tagY.
                painter.drawLine(posX + (frameTable[resolveSequence(sequenceIndex)][0]).tags[0], posY + (frameTable[resolveSequence(sequenceIndex)][0]).tags[1], targetX , targetY, 7747492);
                super.draw();
                break;
            case 15:
                painter.drawLine(tagX - 2, tagY, targetX - 2, targetY, 7747492);
                super.draw();
                break;
            case 16:
                painter.drawLine(posX + (frameTable[resolveSequence(sequenceIndex)][0]).tags[0] - 2, posY + (frameTable[resolveSequence(sequenceIndex)][0]).tags[1], targetX - 2, targetY, 7747492);
                super.draw();
                break;
            case 43:
                painter.drawLine(tagX + 2, tagY, targetX + 2, targetY, 7747492);
                super.draw();
                break;
            case 44:
                painter.drawLine(posX + (frameTable[resolveSequence(sequenceIndex)][0]).tags[0] + 2, posY + (frameTable[resolveSequence(sequenceIndex)][0]).tags[1], targetX + 2, targetY, 7747492);
                super.draw();
                break;
            case 57:
            // States 57 and 60 draw nothing, so the sprite is hidden during their wait in
            // advanceFrame.
            case 60:
                break;
            default:
                super.draw();
                break;
        }
        finishFrame();
    }
}
