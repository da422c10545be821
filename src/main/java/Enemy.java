/**
 * Drives one enemy sprite through numbered sequences, where 0..4 are paired with 5..9 and chosen
 * by which side of centerX the player is on, and 10..17 reuse base frames through resolveSequence.
 * checkNearPlayer stores the player's center and sets visible. onAnimate, isBlocked and onTileHit
 * never switch sequence directly: they queue pendingSequence. advanceFrame or restartSequence
 * applies the queued change through changeSequence, which charges energy for 3 and 8. draw adds
 * line overlays and an energy bar.
 */
public final class Enemy extends Sprite {

    short[]  frameCodes = { 2520, 2529, 2529, 2529, 2520, 3538, 3529, 3529, 3529, 3538, 177, 2520, 2520, 2520, 57, 3538, 3538, 3538 };

    /**
     * Energy starts at 50 and loses 4 per entry into sequence 3 or 8, so the 13th entry reaches 0.
     * The table has one row of 10 slots per sequence 0..17. It is preset to -1 before
     * loadActions(this, 0) writes record 0's runs, so slots the loader leaves alone mean no
     * change.
     */
    public Enemy(GameView p_gameView) {
        this.painter   = p_gameView;
        this.tileMap   = this.painter.level;
        this.scene     = this.painter.scene;
        this.energy    = 50;

        this.actions = new byte[18][10];
        for (int i = 0; i < actions.length; i++) {
            for (int j = 0; j < actions[i].length; j++) {
                this.actions[i][j] = -1;
            }
        }
        this.painter.spriteLoader.loadActions(this, 0);
    }

    /**
     * The proximity rules run only while visible. The random pick at the end runs on every call,
     * so a non -1 slot it draws replaces whatever the proximity rules queued.
     */
    final void onAnimate() {
        if (this.visible) {
            // Within 8 pixels horizontally, sequences 0, 1, 5 and 6 may switch to 2 or 7 toward
            // the player; Math.abs of nextInt() % 3 is 0, 1 or 2, so about one call in three takes
            // this branch.
            if (Math.abs(this.playerX - this.centerX) < 8) {
                if (this.sequenceIndex == 0 || this.sequenceIndex == 5 || this.sequenceIndex == 1 || this.sequenceIndex == 6) { 
                    if (Math.abs(random.nextInt() % 3) == 1) {
                        if (this.centerX < this.playerX) {
                            this.pendingSequence = 2;
                        } else {
                            this.pendingSequence = 7; 
                        }
                    } else {
                        // Otherwise the enemy only turns: from 5/6 to 0 when the player is to the
                        // right, or from 0/1 to 5 when the player is to the left. Sequences
                        // already on the player's side are left as they are.
                        if (this.centerX < this.playerX) {
                            if (sequenceIndex == 5 || sequenceIndex == 6) {
                                this.pendingSequence = 0;
                            }
                        } else {
                            if (sequenceIndex == 0 || sequenceIndex == 1) {
                                this.pendingSequence = 5;
                            }
                        }
                    }
                } 
            } else {
                if (this.centerX < this.playerX) {
                    //Atur gerakan ke arah kanan dengan spidey kanan npc
                    if (this.sequenceIndex == 5 || this.sequenceIndex == 6) {
                        this.pendingSequence = 0;
                    }
                } else {
                    //Atur gerakan ke arah kiri dengan spidey kiri npc
                    if (this.sequenceIndex == 0 || this.sequenceIndex == 1) {
                        this.pendingSequence = 5;
                    }
                }
            }
        }

        // actionDelay counts down 0..9 calls between random picks. A slot holding -1 keeps the current
        // sequence.
        if (this.actionDelay > 0) {
            this.actionDelay--;
        } else {
            this.actionDelay = (byte)Math.abs(random.nextInt() % 10);
            byte l_rand = (byte)Math.abs(random.nextInt() % 10);
            byte l_nextSeq;

            // The row is the current sequenceIndex, so it must stay below 18, the table's row
            // count.
            if ((l_nextSeq = this.actions[this.sequenceIndex][l_rand]) != -1) {
                this.pendingSequence = l_nextSeq;
            }
        }
    }

    /**
     * changeSequence leaves frameTick at -1, so after a change the increment below makes it 0, an
     * even tick that steps the frame.
     */
    final void advanceFrame() {
        if (this.pendingSequence != -1) {
            this.changeSequence(this.pendingSequence);
        }
        this.frameTick++;

        boolean l_frameToggle = true;

        // Per-sequence rate: 0/5, 3/8, and 2/7 when spriteType is 2, step only on even ticks,
        // which is half rate. 10/14 step every tick while moving down 15 pixels. Unlisted
        // sequences step every tick.
        switch (this.sequenceIndex) {
            case 0:
            case 5:
                if (this.frameTick % 2 != 0) l_frameToggle = false;
                break;
            case 2:
            case 7:
                switch (this.spriteType) {
                    case 2:
                        if (this.frameTick % 2 != 0) l_frameToggle = false;
                        break;
                }
                break;
            case 3:
            case 8:
                if (this.frameTick % 2 != 0) l_frameToggle = false;
                break;
            case 10:
            case 14:
                this.posY += 15;
                break;
            case 11:
            case 12:
                // These hold their frame; frameTick first exceeds 16 at tick 17, the 18th call
                // after a change, and then 0 or 5 is queued.
                if (this.frameTick > 16) {
                    this.pendingSequence = 0;
                }
                l_frameToggle = false;
                break;
            case 15:
            case 16:
                if (this.frameTick > 16) {
                    this.pendingSequence = 5;
                }
                l_frameToggle = false;
                break;
        }

        // A frameIndex of -1 forces a step even where the toggle is off, including the held
        // sequences.
        if (l_frameToggle || this.frameIndex == -1) {
            this.nextFrame();
        } 
    }

    /**
     * Returns true and turns around when sides 3/6 meet sequence 0/1 or sides 3/7 meet
     * sequence 5/6. On the left turn the sprite is placed just left of p_x by the width of the
     * first frame of sequence 5.
     */
    final boolean isBlocked(int p_side, int p_x, int p_y) {
        int l_newSeq = -1;

        switch (this.sequenceIndex) {
            case 0:
            case 1:
                if (p_side == 3 || p_side == 6) {
                    l_newSeq = 5;
                    this.posX = this.forcedX = p_x - 1 - this.frameTable[resolveSequence((byte)5)][0].width;
                }
                break;
            case 5:
            case 6:
                if (p_side == 3 || p_side == 7) {
                    l_newSeq = 0;
                    // The turn back needs no frame width: the sprite goes 8 pixels right of p_x.
                    this.posX = this.forcedX = p_x + 8;
                }
                break;
        }

        if (l_newSeq != -1) {
            this.pendingSequence = (byte)l_newSeq;
            return true;
        } else {
            return false;
        }
    }

    /**
     * Four sequence/side pairs queue a change: 1 with side 2 goes to 6, and 6 with side 0 goes to
     * 1. 10 or 14 with side 3 goes to 0 or 5, which ends the downward move advanceFrame applies to
     * them. placeAtEdge runs whether or not a change was queued.
     */
    final void onTileHit(int p_side, int p_x, int p_y) {
        int l_seqIdx    = -1;

        switch (this.sequenceIndex) {
            case 1:
                if (p_side == 2) {
                    l_seqIdx = 6;
                } 
                break;
            case 6:
                if (p_side == 0) {
                    l_seqIdx = 1;
                } 
                break;
            case 10:
                if (p_side == 3) {
                    l_seqIdx = 0;
                } 
                break;
            case 14:
                if (p_side == 3) {
                    l_seqIdx = 5;
                } 
                break;
        }
        if (l_seqIdx != -1) {
            this.pendingSequence = (byte)l_seqIdx;
        }
        this.placeAtEdge(p_side, p_x, p_y);
    }

    /**
     * 10..12 map to 0, 13 to 4, 14..16 to 5 and 17 to 9; 0..9 pass through. isBlocked uses the
     * result as a frameTable row.
     */
    final byte resolveSequence(byte p_seq) {
        switch (p_seq) {
            case 10:
            case 11:
            case 12:
                p_seq = 0;
                break;
            case 13:
                p_seq = 4;
                break;
            case 14:
            case 15:
            case 16:
                p_seq = 5;
                break;
            case 17:
                p_seq = 9;
                break;
        }
        return p_seq;
    }

    /**
     * alignToSequence is called with the new index before setSequence.
     */
    final void changeSequence(byte p_newSeq) {
        this.alignToSequence(p_newSeq);

        switch (p_newSeq) {
            case 3:
            case 8:
                this.energy -= 4;
                if (this.energy <= 0) {
                    this.energy = 0;
                    this.initialized = false;
                }
                break;
        }
        this.setSequence(p_newSeq);
        this.frameTick = -1;
    }

    /**
     * 2/3 fall back to 0 and 7/8 fall back to 5. 1 and 6 repeat after moving posX 5 pixels in
     * opposite directions. A pending change is applied first, with its energy cost for 3 or 8; the
     * final alignToSequence and setSequence use l_seq.
     */
    final void restartSequence() {
        byte l_seq      = this.sequenceIndex;

        switch (this.sequenceIndex) {
            case 1: 
                this.posX += 5;
                break;
            case 2:
            case 3:
                l_seq = 0;
                break;
            case 6:
                this.posX -= 5;
                break;
            case 7:
            case 8:
                l_seq = 5;
                break;
        }
        if (this.pendingSequence != -1) {
            this.changeSequence(this.pendingSequence);
        }
        this.alignToSequence(l_seq);
        this.setSequence(l_seq);
    }

    /**
     * The half-size shifts find the player's center; for example, p_x 100 with p_w 16 gives
     * playerX 108. visible means that center is under 40 pixels from centerX and under the current
     * frame's height vertically.
     */
    final void checkNearPlayer(int p_x, int p_y, int p_w, int p_h) {
        this.playerX = p_x + (p_w >> 1);
        this.playerY = p_y + (p_h >> 1);

        if (Math.abs(this.playerX - this.centerX) < 40 && Math.abs(this.playerY - this.centerY) < currentFrame.height) {
            this.visible = true;
        } else {
            this.visible = false;
        }    
    }

    /**
     * super.draw comes first, so the three 13-pixel lines (white for 11/15, 0x7637a4 for 12/16)
     * lie on top. They run from 7 left to 6 right of the anchor point, at 21, 14 and 7 pixels
     * above it. The energy bar is centered on the frame width at posY.
     */
    final void draw() {
        int l_x = this.posX + currentFrame.anchorX;
        int l_y = this.posY + currentFrame.anchorY;

        switch (this.sequenceIndex) {
            case 11:
            case 15:
                super.draw();
                painter.drawLine(l_x + 6, l_y - 21, l_x - 7, l_y - 21, 0xffffff);

                painter.drawLine(l_x - 7, l_y - 14, l_x + 6, l_y - 14, 0xffffff);

                painter.drawLine(l_x + 6, l_y - 7,  l_x - 7, l_y - 7, 0xffffff);
                break;
            case 12:
            case 16:
                super.draw();
                painter.drawLine(l_x + 6, l_y - 21, l_x - 7, l_y - 21, 0x7637a4);

                painter.drawLine(l_x - 7, l_y - 14, l_x + 6, l_y - 14, 0x7637a4);

                painter.drawLine(l_x + 6, l_y - 7,  l_x - 7, l_y - 7, 0x7637a4);
                break;
            default:
                super.draw();
                break;
        }
        painter.drawEnergy(this.posX + currentFrame.width / 2, this.posY, this.energy);
    }
}
