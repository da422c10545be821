/**
 * Runs a player character as a state machine whose states are frame-sequence numbers held in
 * sequenceIndex. setDirection and release record keys, and chooseNextState turns the current state
 * plus the key into a queued pendingSequence, where -1 means nothing is queued. advanceFrame
 * applies the queued state through changeSequence, moves the character or the cast line end one
 * step, and often queues the next state; restartSequence picks what follows a finished sequence.
 * move runs the inherited tile checks, then walks the cast line from spawn to target with tile
 * probes, while isBlocked and onTileHit map a touched tile edge to a new state and forced
 * position.
 */
public final class MazeCharacter extends Sprite
{
	/**
	 * chooseNextState matches input against these codes; a key with no case in the current state
	 * queues nothing.
	 */
	static final int KEY_RIGHT = 0;
	static final int KEY_LEFT = 1;
	static final int KEY_UP = 2;
	static final int KEY_DOWN = 3;

	static final int KEY_SHOOT = 5;
	static final int KEY_STRIKE = 6;
	static final int KEY_WEB_UPLEFT = 7;
	static final int KEY_WEB_UPRIGHT = 8;
	static final int KEY_WEB_UP = 9;

	/**
	 * Marks "no state chosen" in isBlocked, the same -1 that pendingSequence uses for nothing
	 * queued.
	 */
	static final int DIR_NONE = -1;

	/**
	 * Pixels per axis that moveTowardTarget advances the line end on each probe step; each axis is
	 * clamped to the target separately, so the last step can be shorter.
	 */
	private static final int MOVE_SPEED = 7;

	// last key pressed (GameView.keyPressed), held until released
	int input;
	/**
	 * advanceFrame reads this in states 1, 4, 6, 8, 29, 32, 34 and 36, which fall back to 0, 3, 5,
	 * 7, 28, 31, 33 and 35 once it is false. release clears it but leaves input set.
	 */
	boolean inputHeld;
	// web cast: moving while its line walks, hopping for the horizontal strike (25 / 53)
	boolean moving, hopping, exitPending, attacked;
	/**
	 * stepCount is zeroed by changeSequence. angle is in degrees: 10 and 38 add 20 per
	 * advanceFrame from 0, while 13 and 41 add 15 from the start angle changeSequence picks.
	 * turnLimit is written during 12 and 40, 90 by checkStateChange and 0 by applyStateChange.
	 */
	int stepCount, angle, turnLimit;
	// web end and start, and where the walk along it begins
	int targetX, targetY, spawnX, spawnY, pathX, pathY;

	short[] frameSequence = { 216, 225, 225, 156, 156, 225, 225, 99, 99, 99, 1379, 177, 6872, 6872, 1379, 1379, 99, 99, 225, 225,
			225, 225, 2529, 2529, 2424, 225, 225, 216, 210, 201, 201, 30, 30, 201, 201, 75, 75, 75, 331, 57, 3659, 3659,
			331, 75, 75, 331, 201, 201, 201, 201, 3529, 3529, 3442, 201, 201, 210, 99, 2529, 216, 216, 75, 3529, 210,
			210 };

	/**
	 * Takes the level and scene from the view, so tile probes, markHit, drawLine and the sin and
	 * cos lookups all go through that one view.
	 */
	public MazeCharacter(GameView view)
	{
		painter = view;
		tileMap = painter.level;
		scene = painter.scene;
	}

	final void setDirection(int key)
	{
		input = key;
		inputHeld = true;
		// Evaluated at once, so a press can queue a state before the next advanceFrame applies it.
		chooseNextState();
	}

	final void release()
	{
		inputHeld = false;
	}

	/**
	 * Hook that draw calls after the sprite; it does nothing here.
	 */
	final void afterDraw()
	{
	}

	final void chooseNextState()
	{
		// Each case is the current state, and an input without a matching case leaves
		// pendingSequence as it was. In 0 and 28, up first calls tryEnterTile and queues the
		// rising state 9 or 37 only when the point beside the character is not tile type 0.
		switch (sequenceIndex)
		{
			case 0:
				switch (input)
				{
					case KEY_RIGHT:
						pendingSequence = 1;
						break;
					case KEY_LEFT:
						pendingSequence = 28;
						break;
					case KEY_UP:
						if (!tryEnterTile(0))
						{
							pendingSequence = 9;
						}
						break;
					case KEY_SHOOT:
						pendingSequence = 18;
						break;
					case KEY_STRIKE:
						pendingSequence = 25;
						break;
					case KEY_WEB_UPLEFT:
						pendingSequence = 42;
						break;
					case KEY_WEB_UPRIGHT:
						pendingSequence = 14;
						break;
					case KEY_WEB_UP:
						pendingSequence = 16;
						break;
				}
				break;
			case 1:
				switch (input)
				{
					case KEY_RIGHT:
						// A second right press counts only in the first three ticks of state 1
						// (frameTick 0 to 2); later presses are ignored.
						if (frameTick < 3)
						{
							pendingSequence = 2;
						}
						break;
					case KEY_LEFT:
						pendingSequence = 28;
						break;
					case KEY_UP:
						pendingSequence = 10;
						break;
				}
				break;
			case 2:
				switch (input)
				{
					case KEY_UP:
						pendingSequence = 10;
						break;
				}
				break;
			case 3:
				switch (input)
				{
					case KEY_RIGHT:
						pendingSequence = 4;
						break;
					case KEY_LEFT:
						pendingSequence = 31;
						break;
					case KEY_DOWN:
						pendingSequence = 11;
						break;
					case KEY_SHOOT:
						// Shifts down 5 before queuing 24, which then moves 5 or 10 down and right
						// per advanceFrame.
						posY += 5;
						pendingSequence = 24;
						break;
				}
				break;
			case 5:
				switch (input)
				{
					case KEY_LEFT:
						pendingSequence = 38;
						break;
					case KEY_UP:
						pendingSequence = 7;
						break;
					case KEY_DOWN:
						pendingSequence = 6;
						break;
					case KEY_SHOOT:
						pendingSequence = 51;
						break;
				}
				break;
			case 7:
				switch (input)
				{
					case KEY_LEFT:
						pendingSequence = 38;
						break;
					case KEY_UP:
						pendingSequence = 8;
						break;
					case KEY_DOWN:
						pendingSequence = 5;
						break;
					case KEY_SHOOT:
						pendingSequence = 51;
						break;
				}
				break;
			case 9:
				switch (input)
				{
					case KEY_RIGHT:
						pendingSequence = 12;
						break;
					case KEY_LEFT:
						pendingSequence = 40;
						break;
					case KEY_UP:
						pendingSequence = 56;
						break;
					case KEY_SHOOT:
						pendingSequence = 22;
						break;
					case KEY_WEB_UP:
						pendingSequence = 16;
						break;
				}
				break;
			case 10:
				switch (input)
				{
					case KEY_RIGHT:
						pendingSequence = 12;
						break;
					case KEY_LEFT:
						pendingSequence = 40;
						break;
					case KEY_UP:
						pendingSequence = 56;
						break;
					case KEY_SHOOT:
						pendingSequence = 22;
						break;
				}
				break;
			case 11:
			case 39:
			case 57:
			case 61:
				switch (input)
				{
					case KEY_RIGHT:
						pendingSequence = 12;
						break;
					case KEY_LEFT:
						pendingSequence = 40;
						break;
				}
				break;
			case 13:
			case 41:
				switch (input)
				{
					case KEY_RIGHT:
						// Right and left are accepted only once the swing has passed 180 degrees.
						if (angle > 180)
						{
							pendingSequence = 12;
						}
						break;
					case KEY_LEFT:
						if (angle > 180)
						{
							pendingSequence = 40;
						}
						break;
					case KEY_DOWN:
						// Down ends the swing early in the downward state for its side: 57 after
						// 13, 61 after 41.
						if (sequenceIndex == 13)
						{
							pendingSequence = 57;
							break;
						}
						if (sequenceIndex == 41)
						{
							pendingSequence = 61;
						}
						break;
					case KEY_SHOOT:
						// Shoot leaves 13 toward 22, which moves down-right, and leaves 41 toward
						// 50, which moves down-left.
						if (sequenceIndex == 13)
						{
							pendingSequence = 22;
							break;
						}
						pendingSequence = 50;
						break;
				}
				break;
			case 15:
			case 17:
			case 43:
			case 45:
				switch (input)
				{
					case KEY_SHOOT:
						// A shoot press starts stepCount at 1. advanceFrame then adds one per tick
						// while it is non-zero, and onTileHit picks the alternate state only while
						// it is 1 or 2, so only a recent press counts.
						stepCount++;
						break;
				}
				break;
			case 18:
			case 19:
			case 20:
			case 46:
			case 47:
			case 48:
				switch (input)
				{
					case KEY_SHOOT:
						// restartSequence reads this when the current attack sequence ends, to
						// chain into the next one.
						attacked = true;
						break;
				}
				break;
			case 28:
				switch (input)
				{
					case KEY_RIGHT:
						pendingSequence = 0;
						break;
					case KEY_LEFT:
						pendingSequence = 29;
						break;
					case KEY_UP:
						if (!tryEnterTile(1))
						{
							pendingSequence = 37;
						}
						break;
					case KEY_SHOOT:
						pendingSequence = 46;
						break;
					case KEY_STRIKE:
						pendingSequence = 53;
						break;
					case KEY_WEB_UPLEFT:
						pendingSequence = 42;
						break;
					case KEY_WEB_UPRIGHT:
						pendingSequence = 14;
						break;
					case KEY_WEB_UP:
						pendingSequence = 44;
						break;
				}
				break;
			case 29:
				switch (input)
				{
					case KEY_RIGHT:
						pendingSequence = 0;
						break;
					case KEY_LEFT:
						if (frameTick < 3)
						{
							pendingSequence = 30;
						}
						break;
					case KEY_UP:
						pendingSequence = 38;
						break;
				}
				break;
			case 30:
				switch (input)
				{
					case KEY_UP:
						pendingSequence = 38;
						break;
				}
				break;
			case 31:
				switch (input)
				{
					case KEY_RIGHT:
						pendingSequence = 3;
						break;
					case KEY_LEFT:
						pendingSequence = 32;
						break;
					case KEY_DOWN:
						pendingSequence = 39;
						break;
					case KEY_SHOOT:
						posY += 5;
						pendingSequence = 52;
						break;
				}
				break;
			case 33:
				switch (input)
				{
					case KEY_RIGHT:
						pendingSequence = 10;
						break;
					case KEY_UP:
						pendingSequence = 35;
						break;
					case KEY_DOWN:
						pendingSequence = 34;
						break;
					case KEY_SHOOT:
						pendingSequence = 23;
						break;
				}
				break;
			case 35:
				switch (input)
				{
					case KEY_RIGHT:
						pendingSequence = 10;
						break;
					case KEY_UP:
						pendingSequence = 36;
						break;
					case KEY_DOWN:
						pendingSequence = 33;
						break;
					case KEY_SHOOT:
						pendingSequence = 23;
						break;
				}
				break;
			case 37:
				switch (input)
				{
					case KEY_RIGHT:
						pendingSequence = 12;
						break;
					case KEY_LEFT:
						pendingSequence = 40;
						break;
					case KEY_UP:
						pendingSequence = 60;
						break;
					case KEY_SHOOT:
						pendingSequence = 50;
						break;
					case KEY_WEB_UP:
						pendingSequence = 44;
						break;
				}
				break;
			case 38:
				switch (input)
				{
					case KEY_RIGHT:
						pendingSequence = 12;
						break;
					case KEY_LEFT:
						pendingSequence = 40;
						break;
					case KEY_UP:
						pendingSequence = 60;
						break;
					case KEY_SHOOT:
						pendingSequence = 50;
						break;
				}
				break;
			case 56:
			case 60:
				switch (input)
				{
					case KEY_RIGHT:
						pendingSequence = 12;
						break;
					case KEY_LEFT:
						pendingSequence = 40;
						break;
					case KEY_SHOOT:
						// 56 borrows the frames of 9 and 60 those of 37, so each keeps the shoot
						// and cast targets of the state it copies.
						if (sequenceIndex == 56)
						{
							pendingSequence = 22;
							break;
						}
						pendingSequence = 50;
						break;
					case KEY_WEB_UP:
						if (sequenceIndex == 56)
						{
							pendingSequence = 16;
							break;
						}
						pendingSequence = 44;
						break;
				}
				break;
		}
		// This check comes after the input switch so it can cancel any of the eight
		// energy-spending states just queued. changeSequence deducts 3 for exactly these states, so
		// with fewer than 3 left none of them can start.
		if (energyLimit < 3)
		{
			// Example: with energyLimit 2, a queued 12 becomes -1 here while a queued 9 or 1
			// stands.
			switch (pendingSequence)
			{
				case 12:
				case 14:
				case 16:
				case 25:
				case 40:
				case 42:
				case 44:
				case 53:
				{
					pendingSequence = -1; // no energy no run
				}
			}
		}
	}

	final void onAnimate()
	{
	}

	/**
	 * Each call applies any queued state, counts the tick, runs the current state's motion and
	 * exit checks, then steps the animation unless the state held the frame. A state queued in
	 * this switch takes effect only on the next call, since the apply happens at the top.
	 */
	final void advanceFrame()
	{
		if (pendingSequence != -1)
		{
			// The queued state is applied first. changeSequence sets frameTick to -1 and the
			// increment below brings it to 0, so a new sequence counts its ticks from 0 on this
			// call.
			changeSequence(pendingSequence);
		}

		frameTick++;
		// Cleared every call, so only the states that set them below leave move walking the line.
		moving = false;
		hopping = false;
		boolean nextFrame = true;

		switch (sequenceIndex)
		{
			case 0:
			case 28:
				// The frame changes only on even ticks, so these states animate at half rate.
				nextFrame = frameTick % 2 == 0;
				break;
			case 1:
				// The release check waits until frameTick 3, so the step lasts at least three
				// ticks.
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
			case 56:
			case 60:
			{
				// Rises 2 px on each of the first five frames (0 to 4); from frame 5 on the height
				// holds.
				if (frameIndex < 5)
					posY -= 2;
				break;
			}
			case 10:
			case 38:
			{
				// angle starts at 0 from changeSequence, so the ninth call reaches 180, the first
				// value at or above 165, and queues the downward state; over those nine calls x
				// moves 54.
				angle += 20;
				if (sequenceIndex == 10)
				{
					posX += 6;
					if (angle >= 165)
					{
						pendingSequence = 57;
					}
				}
				else
				{
					posX -= 6;
					if (angle >= 165)
					{
						pendingSequence = 61;
					}
				}
				if (angle <= 90)
				{
					// The step is the gap between two sin samples 15 degrees apart, taken upward
					// up to 90 and downward beyond it, so the path rises and then falls.
					posY -= Math.abs(scene.sin(angle) - scene.sin(angle - 15));
				}
				else
				{
					posY += Math.abs(scene.sin(angle) - scene.sin(angle - 15));
				}
				break;
			}
			case 11:
			case 39:
				// Falls a fixed 9 px per call until a tile contact queues another state.
				posY += 9;
				break;
			case 12:
			case 16:
			case 40:
			case 44:
				moving = true;
				break;
			case 13:
			case 41:
			{
				// swing: only advance the frame every 60 degrees
				if (angle % 60 != 0)
					nextFrame = false;
				// The swing ends at 270 degrees. The start angle from changeSequence is a multiple of
				// 15, so these 15-degree steps keep the 60-degree frame check above landing on
				// exact multiples.
				angle += 15;
				if (angle >= 270)
				{
					if (sequenceIndex == 13)
					{
						pendingSequence = 57;
					}
					else
					{
						pendingSequence = 61;
					}
				}
				// Height follows the cos gap, moving down up to 180 and up after. Example: a hit
				// that starts at 135 takes nine calls to reach 270 and shifts x by 72, and the
				// frame steps only on the calls that begin at 180 and 240.
				if (angle <= 180)
				{
					posY += Math.abs(scene.cos(angle) - scene.cos(angle - 15));
				}
				else
				{
					posY -= Math.abs(scene.cos(angle) - scene.cos(angle - 15));
				}
				if (sequenceIndex == 13)
				{
					posX += 8;
				}
				else
				{
					posX -= 8;
				}
				break;
			}
			case 14:
				moving = true;
				// Here the line end, not the character, moves 15 right and 15 up per call; move
				// then walks toward it.
				targetX += 15;
				targetY -= 15;
				break;
			case 15:
			{
				// Pulls the character 7 right and 7 up per call toward the line end fixed by the
				// hit; stepCount, once a shoot press starts it, counts calls.
				posX += 7;
				posY -= 7;
				if (stepCount != 0)
					stepCount++;
				break;
			}
			case 17:
			case 45:
			{
				posY -= 5;
				// Climbs 5 per call until more than 5 px above the line end, then drops into the
				// downward state of its side. Example: targetY 40 stops once posY is below 35.
				if (posY < targetY - 5)
				{
					if (sequenceIndex == 17)
					{
						pendingSequence = 11;
					}
					else
					{
						pendingSequence = 39;
					}
				}
				if (stepCount != 0)
					stepCount++;
				break;
			}
			case 18:
			case 46:
			{
				// Odd ticks hold the frame, so the frame steps every second call.
				if (frameTick % 2 != 0)
					nextFrame = false;
				break;
			}
			case 22:
			{
				posX += 10;
				posY += 10;
				break;
			}
			case 23:
			case 24:
			{
				// Every frame but the last moves 5 down-right. On the last frame the move is 10
				// per call and the frame stops advancing, so the slide goes on until a contact or
				// key queues another state. The frame count comes through resolveSequence.
				if (frameIndex + 1 != frameTable[resolveSequence(sequenceIndex)].length)
				{
					posX += 5;
					posY += 5;
				}
				else
				{
					posX += 10;
					posY += 10;
					nextFrame = false;
				}
				break;
			}
			case 25:
				// The line end advances 35 right per call while the character stays put.
				targetX += 35;
				moving = true;
				hopping = true;
				break;
			case 27:
			case 55:
			{
				// Holds the last frame instead of letting the sequence run out.
				if (frameIndex + 1 == frameTable[resolveSequence(sequenceIndex)].length)
					nextFrame = false;
				break;
			}
			case 29:
				// The return to 28 also waits until a frame has been shown (frameIndex not -1).
				if (frameTick > 2 && !inputHeld && frameIndex != -1)
				{
					pendingSequence = 28;
				}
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
			case 42:
				moving = true;
				targetX -= 15;
				targetY -= 15;
				break;
			case 43:
			{
				posX -= 7;
				posY -= 7;
				if (stepCount != 0)
					stepCount++;
				break;
			}
			case 50:
			{
				posX -= 10;
				posY += 10;
				break;
			}
			case 51:
			case 52:
			{
				if (frameIndex + 1 != frameTable[resolveSequence(sequenceIndex)].length)
				{
					posX -= 5;
					posY += 5;
				}
				else
				{
					posX -= 10;
					posY += 10;
					nextFrame = false;
				}
				break;
			}
			case 53:
				targetX -= 35;
				moving = true;
				hopping = true;
				break;
			case 57:
			{
				posX += 4;
				posY += 9;
				break;
			}
			case 58:
			{
				// Holds the frame and queues 0 once frameTick reaches 17.
				if (frameTick > 16)
				{
					pendingSequence = 0;
				}
				nextFrame = false;
				break;
			}
			case 61:
			{
				posX -= 4;
				posY += 9;
				break;
			}
			case 62:
			{
				if (frameTick > 16)
				{
					pendingSequence = 28;
				}
				nextFrame = false;
				break;
			}
			default:
				break;
		}
		// frameIndex -1 forces a step even when the state held the frame.
		if (nextFrame || frameIndex == -1)
		{
			nextFrame();
		}
	}

	/**
	 * Probes 4 px beside the character at mid-height. If that point is tile type 0, it queues the
	 * side state of the current state (0 to 7, 28 to 35) with a forced position against the tile,
	 * calls placeAtEdge and returns true, so chooseNextState skips the rising state.
	 */
	private boolean tryEnterTile(int facing)
	{
		// probe point just beside the character, at half its height
		int px = 0, py = 0, dir = 0;
		// facing 0 probes 4 px right of the frame, otherwise 4 px left. dir is the edge passed to
		// placeAtEdge.
		if (facing == 0)
		{
			px = posX + currentFrame.width + 4;
			py = posY + (currentFrame.height >> 1);
			dir = 2;
		}
		else
		{
			px = posX - 4;
			py = posY + (currentFrame.height >> 1);
			dir = 0;
		}
		if (tileMap.getTileType(px, py) == 0)
		{
			int tx = (px >> 3); // tiles are 8 pixels wide
			int ty = (py >> 3);
			// Tile origin: px 83 gives tx 10 and tileX 80.
			int tileX = tx << 3;
			int tileY = ty << 3;
			int state = -1;

			if (sequenceIndex == 0)
			{
				state = 7;
				// The right edge of 7's first frame lands on the tile's left side, and its
				// vertical centre on the tile's middle row (tileY + 4).
				forcedX = tileX - frameTable[resolveSequence((byte) 7)][0].width;
				forcedY = tileY + 4 - (frameTable[resolveSequence((byte) 7)][0].height >> 1);
			}
			else if (sequenceIndex == 28)
			{
				state = 35;
				// tileX + 8 - 1 is the tile's last pixel column, so 35's frame starts on it.
				forcedX = tileX + 8 - 1;
				forcedY = tileY + 4 - (frameTable[resolveSequence((byte) 35)][0].height >> 1);
			}
			if (state != -1)
			{
				pendingSequence = (byte) state;
			}
			// placeAtEdge runs and true comes back for any type-0 tile, also when the state is
			// neither 0 nor 28 and nothing was queued.
			placeAtEdge(dir, tileX, tileY);
			return true;
		}
		return false;
	}

	/**
	 * The inherited tile checks run first and may queue a state; the line walk follows, and
	 * clampToMap runs last, after every change this call makes.
	 */
	final void move()
	{
		checkTileCollisions();

		if (moving)
		{
			if (exitPending)
			{
				// changeSequence sets exitPending for the launch states, so the first moving update
				// after a launch fixes the spawn point and target once.
				enterState(sequenceIndex);
			}
			moveTowardTarget();
		}
		clampToMap();
	}

	/**
	 * Walks from pathX, pathY toward the target by up to MOVE_SPEED per axis per step, probing the
	 * tile at each step. The first type-0 tile pins the line end through applyStateChange and
	 * markHit and stops; each miss lets checkStateChange test the cast's range. Example: path
	 * (100, 50) to target (164, 2) takes ten steps, with y reaching 2 on the seventh and x
	 * reaching 164 on the tenth.
	 */
	private void moveTowardTarget()
	{
		int newExitX = pathX;
		int newExitY = pathY;
		// Only the sign of dx and dy picks the direction, and zero counts as positive, so a target
		// equal to the start still gets one probe at the target itself.
		int dx = targetX - pathX;
		int dy = targetY - pathY;

		do
		{
			// step toward targetX
			if (dx < 0)
			{
				newExitX -= MOVE_SPEED;
				if (newExitX < targetX)
				{
					newExitX = targetX;
				}
			}
			else
			{
				newExitX += MOVE_SPEED;
				if (newExitX > targetX)
				{
					newExitX = targetX;
				}
			}

			// step toward targetY
			if (dy < 0)
			{
				newExitY -= MOVE_SPEED;
				if (newExitY < targetY)
				{
					newExitY = targetY;
				}
			}
			else
			{
				newExitY += MOVE_SPEED;
				if (newExitY > targetY)
				{
					newExitY = targetY;
				}
			}

			if (tileMap.getTileType(newExitX, newExitY) == 0)
			{
				int tx = newExitX >> 3;
				int ty = newExitY >> 3;
				applyStateChange(dx, tx << 3, ty << 3);
				painter.markHit(tx << 3, ty << 3);
				return;
			}
			// Runs on every missed step, so the range checks run at least once per call unless the
			// first step hits.
			checkStateChange(dx, 0, 0);
		}
		while (newExitX != targetX || newExitY != targetY);
	}

	/**
	 * For the listed states, picks the state to switch to when the blocking edge has the given
	 * dir, queues it with forced coordinates, and returns whether one was queued. Other states and
	 * other dir values return false and change nothing. Where only forcedX is written, forcedY
	 * keeps its earlier value.
	 */
	final boolean isBlocked(int dir, int tileX, int tileY)
	{
		int state = DIR_NONE;

		switch (sequenceIndex)
		{
			case 0:
			case 1:
			case 2:
			{
				if (dir == 3)
				{
					state = 11;
					forcedX = tileX;
				}
				break;
			}
			case 3:
			case 4:
			{
				if (dir == 1)
				{
					state = 35;
					forcedX = tileX - 1;
					forcedY = tileY + 4 - (frameTable[resolveSequence((byte) 35)][0].height >> 1);
				}
				break;
			}
			case 5:
			case 6:
			{
				if (dir == 2)
				{
					state = 3;
					// Centres 3's first frame on the tile column: tileX + 4 minus half its width,
					// so width 10 gives tileX - 1.
					forcedX = tileX + 4 - (frameTable[resolveSequence((byte) 3)][0].width >> 1);
					forcedY = tileY - 1;
				}
				break;
			}
			case 7:
			case 8:
			{
				if (dir == 2)
				{
					state = 0;
					forcedX = tileX;
					forcedY = tileY + 8 - frameTable[resolveSequence((byte) 0)][0].height;
				}
				break;
			}
			case 28:
			case 29:
			case 30:
			{
				if (dir == 3)
				{
					state = 39;
					forcedX = tileX + 8 - 1 - frameTable[resolveSequence((byte) 39)][0].width;
				}
				break;
			}
			case 31:
			case 32:
			{
				if (dir == 1)
				{
					state = 7;
					forcedX = tileX + 8 - frameTable[resolveSequence((byte) 7)][0].width;
					forcedY = tileY + 4 - (frameTable[resolveSequence((byte) 7)][0].height >> 1);
				}
				break;
			}
			case 33:
			case 34:
			{
				if (dir == 0)
				{
					state = 31;
					forcedX = tileX + 4 - (frameTable[resolveSequence((byte) 31)][0].width >> 1);
					forcedY = tileY - 1;
				}
				break;
			}
			case 35:
			case 36:
			{
				if (dir == 0)
				{
					state = 28;
					forcedX = tileX + 8 - 1 - frameTable[resolveSequence((byte) 28)][0].width;
					forcedY = tileY + 8 - frameTable[resolveSequence((byte) 28)][0].height;
				}
				break;
			}
		}

		if (state != DIR_NONE)
		{
			pendingSequence = (byte) state;
			return true;
		}
		return false;
	}

	/**
	 * Picks the landing state for the current state and the dir of the touched edge, sets forced
	 * coordinates from that state's first frame and queues it; placeAtEdge runs after every call,
	 * even when nothing matched. Frame sizes are read through resolveSequence, so 56 to 63 measure
	 * the frames they borrow.
	 */
	final void onTileHit(int dir, int tileX, int tileY)
	{
		int state = -1;

		switch (sequenceIndex)
		{
			case 4:
			{
				if (dir == 2)
				{
					state = 5;
					// Puts 5's frame flush against the tile's left side: with tileX 80 and width
					// 12, forcedX is 68.
					forcedX = tileX - frameTable[resolveSequence((byte) 5)][0].width;
					forcedY = tileY + 1;
				}
				break;
			}
			case 6:
			{
				if (dir == 3)
				{
					state = 0;
					forcedX = tileX + 8 - 1 - frameTable[resolveSequence((byte) 0)][0].width;
					forcedY = tileY - frameTable[resolveSequence((byte) 0)][0].height;
				}
				break;
			}
			case 8:
			{
				if (dir == 1)
				{
					state = 31;
					forcedX = tileX + 8 - 1 - frameTable[resolveSequence((byte) 31)][0].width;
					forcedY = tileY + 8 - 1;
				}
				break;
			}
			case 9:
			case 56:
			{
				if (dir == 3)
				{
					state = 0;
				}
				else if (dir == 1)
				{
					state = 3;
					forcedY = tileY + 8 - 1;
				}
				break;
			}
			case 10:
			{
				if (dir == 1)
				{
					state = 3;
					// tileY + 8 - 1 is the tile's last pixel row.
					forcedY = tileY + 8 - 1;
				}
				else if (dir == 3)
				{
					state = 0;
				}
				else if (dir == 2)
				{
					state = 7;
					forcedX = tileX - frameTable[resolveSequence((byte) 7)][0].width;
					forcedY = tileY + 4 - (frameTable[resolveSequence((byte) 7)][0].height >> 1);
				}
				else if (dir == 3)
				{
					state = 0;
				}
				break;
			}
			case 11:
			{
				if (dir == 3)
				{
					state = 0;
				}
				break;
			}
			case 12:
			case 13:
			{
				if (dir == 1)
				{
					state = 3;
					forcedX = tileX + 4 - (frameTable[resolveSequence((byte) 3)][0].width >> 1);
					forcedY = tileY + 7;
				}
				else if (dir == 2)
				{
					state = 7;
					forcedX = tileX - frameTable[resolveSequence((byte) 7)][0].width;
					forcedY = tileY + 4 - (frameTable[resolveSequence((byte) 7)][0].height >> 1);
				}
				else if (dir == 3)
				{
					state = 0;
					forcedY = tileY - frameTable[resolveSequence((byte) 0)][0].height;
				}
				break;
			}
			case 15:
			{
				if (dir == 2)
				{
					if (stepCount != 0 && stepCount < 3)
						state = 51;
					else
						state = 7;
					// state is chosen before the sizes are read, so they come from whichever frame
					// set was picked.
					forcedX = tileX - frameTable[resolveSequence((byte) state)][0].width;
					forcedY = tileY + 4 - (frameTable[resolveSequence((byte) state)][0].height >> 1);
				}
				else if (dir == 1)
				{
					if (stepCount != 0 && stepCount < 3)
						state = 24;
					else
						state = 31;
					forcedX = tileX + 4 - (frameTable[resolveSequence((byte) state)][0].width >> 1);
					forcedY = tileY + 8 - 1;
				}
				break;
			}
			case 17:
			{
				if (dir == 1)
				{
					if (stepCount != 0 && stepCount < 3)
						state = 24;
					else
						state = 3;
					forcedX = tileX + 4 - (frameTable[resolveSequence((byte) state)][0].width >> 1);
					forcedY = tileY + 8 - 1;
				}
				else if (targetY > posY && dir == 0)
				{
					state = 11;
				}
				break;
			}
			case 22:
			case 23:
			case 24:
			{
				if (dir == 2 || dir == 6)
				{
					state = 11;
				}
				else if (dir == 3)
				{
					state = 0;
				}
				break;
			}
			case 32:
			{
				if (dir == 0)
				{
					state = 33;
					forcedX = tileX + 8 - 1;
					forcedY = tileY + 1;
				}
				break;
			}
			case 34:
			{
				if (dir == 3)
				{
					state = 28;
					forcedX = tileX + 1;
					forcedY = tileY - frameTable[resolveSequence((byte) 28)][0].height;
				}
				break;
			}
			case 36:
			{
				if (dir == 1)
				{
					state = 3;
					forcedX = tileX + 1;
					forcedY = tileY + 8 - 1;
				}
				break;
			}
			case 37:
			case 60:
			{
				if (dir == 3)
				{
					state = 28;
				}
				else if (dir == 1)
				{
					state = 31;
					forcedY = tileY + 8 - 1;
				}
				break;
			}
			case 38:
			{
				if (dir == 1)
				{
					state = 31;
					forcedY = tileY + 8 - 1;
				}
				else if (dir == 0)
				{
					state = 35;
					forcedX = tileX + 8 - 1;
					forcedY = tileY + 4 - (frameTable[resolveSequence((byte) 35)][0].height >> 1);
				}
				else if (dir == 3)
				{
					state = 28;
				}
				break;
			}
			case 39:
			{
				if (dir == 3)
				{
					state = 28;
				}
				break;
			}
			case 40:
			case 41:
			{
				if (dir == 1)
				{
					state = 31;
					forcedX = tileX + 4 - (frameTable[resolveSequence((byte) 31)][0].width >> 1);
					forcedY = tileY + 7;
				}
				else if (dir == 0)
				{
					state = 35;
					forcedX = tileX + 8 - 1;
					forcedY = tileY + 4 - (frameTable[resolveSequence((byte) 35)][0].height >> 1);
				}
				else if (dir == 3)
				{
					state = 28;
					forcedY = tileY - frameTable[resolveSequence((byte) 28)][0].height;
				}
				break;
			}
			case 43:
			{
				if (dir == 0)
				{
					if (stepCount != 0 && stepCount < 3)
						state = 23;
					else
						state = 35;
					forcedX = tileX + 8 - 1;
					forcedY = tileY + 4 - (frameTable[resolveSequence((byte) state)][0].height >> 1);
				}
				else if (dir == 1)
				{
					if (stepCount != 0 && stepCount < 3)
						state = 52;
					else
						state = 3;
					forcedX = tileX + 4 - (frameTable[resolveSequence((byte) state)][0].width >> 1);
					forcedY = tileY + 8 - 1;
				}
				break;
			}
			case 45:
			{
				// dir 4 is handled like dir 1 here.
				if (dir == 1 || dir == 4)
				{
					if (stepCount != 0 && stepCount < 3)
						state = 52;
					else
						state = 31;
					forcedX = tileX + 4 - (frameTable[resolveSequence((byte) state)][0].width >> 1);
					forcedY = tileY + 8 - 1;
				}
				else if (targetY > posY && dir == 2)
				{
					state = 39;
				}
				break;
			}
			case 50:
			case 51:
			case 52:
			{
				// Any of 50 to 52 drops into 39 on dir 0 or 7 and lands in 28 on dir 3.
				if (dir == 0 || dir == 7)
				{
					state = 39;
				}
				else if (dir == 3)
				{
					state = 28;
				}
				break;
			}
			case 57:
			{
				if (dir == 3 || dir == 6)
				{
					state = 0;
				}
				else if (dir == 2)
				{
					state = 7;
					forcedX = tileX - frameTable[resolveSequence((byte) 7)][0].width;
					forcedY = tileY + 4 - (frameTable[resolveSequence((byte) 7)][0].height >> 1);
				}
				break;
			}
			case 61:
			{
				if (dir == 3 || dir == 7)
				{
					state = 28;
				}
				else if (dir == 0)
				{
					state = 35;
					forcedX = tileX + 8 - 1;
					forcedY = tileY + 4 - (frameTable[resolveSequence((byte) 35)][0].height >> 1);
				}
				break;
			}
		}

		if (state != -1)
		{
			pendingSequence = (byte) state;
		}
		placeAtEdge(dir, tileX, tileY);
	}

	/**
	 * Runs after each missed step of moveTowardTarget. It queues the state that ends a cast once
	 * the line end has passed its range, and for 12 and 40 it queues the swing on the first miss.
	 */
	private void checkStateChange(int direction, int tileX, int tileY)
	{
		int state = -1;
		switch (sequenceIndex)
		{
			case 12:
			{
				// A miss leaves turnLimit at 90 and a hit sets it to 0. changeSequence reads it for
				// 13 and 41 to choose the start angle.
				if (pendingSequence == -1)
					state = 13;
				turnLimit = 90;
				break;
			}
			case 14:
			{
				// In state 14, advanceFrame adds 15 to targetX per tick, so this passes once it has
				// moved 75 (after five ticks). State 25 adds 35 per tick and passes its >= 40
				// check at 70.
				if (targetX > spawnX + 64)
				{
					state = 0;
				}
				break;
			}
			case 16:
			{
				// For 16 and 44, enterState puts the target exactly 48 above spawn and advanceFrame
				// never moves it, so this holds on the first step that misses.
				if (targetY <= spawnY - 48)
				{
					state = 11;
				}
				break;
			}
			case 25:
			{
				if (targetX >= spawnX + 40)
				{
					state = 0;
				}
				break;
			}
			case 40:
			{
				if (pendingSequence == -1)
					state = 41;
				turnLimit = 90;
				break;
			}
			case 42:
			{
				// Mirror of 14: the line end moves 15 left per call, so it passes spawnX - 64
				// after five calls.
				if (targetX < spawnX - 64)
				{
					state = 28;
				}
				break;
			}
			case 44:
			{
				if (targetY <= spawnY - 48)
				{
					state = 39;
				}
				break;
			}
			case 53:
			{
				// Mirror of 25: 35 left per call passes spawnX - 40 after two calls.
				if (targetX <= spawnX - 40)
				{
					state = 28;
				}
				break;
			}
		}
		if (state != -1)
		{
			pendingSequence = (byte) state;
		}
	}

	/**
	 * Runs on the first step that reaches a type-0 tile. It queues the state that follows a hit
	 * for the current cast, stops the walk, and pins the line end to the tile through
	 * setTargetPoint. 12 and 40 keep any state already queued, such as the swing queued by an
	 * earlier miss, and only set turnLimit to 0.
	 */
	private void applyStateChange(int direction, int tileX, int tileY)
	{
		int state = -1;

		switch (sequenceIndex)
		{
			case 12:
			{
				if (pendingSequence == -1)
					state = 13;
				turnLimit = 0;
				break;
			}
			case 14:
			{
				state = 15;
				break;
			}
			case 16:
			{
				state = 17;
				break;
			}
			case 25:
			{
				state = 0;
				break;
			}
			case 40:
			{
				if (pendingSequence == -1)
					state = 41;
				turnLimit = 0;
				break;
			}
			case 42:
			{
				state = 43;
				break;
			}
			case 44:
			{
				state = 45;
				break;
			}
			case 53:
			{
				state = 28;
				break;
			}
		}

		if (state != -1)
		{
			pendingSequence = (byte) state;
		}

		moving = false;
		setTargetPoint(direction, tileX, tileY);
	}

	/**
	 * Pins the line end to the tile's bottom (y + 8) and, by the sign of the walk's dx, to the
	 * tile's right side (x + 8) when walking left or its left side when walking right; with dx 0,
	 * targetX stays. Example: tile (80, 40) reached while walking left gives (88, 48).
	 */
	private void setTargetPoint(int direction, int x, int y)
	{
		if (direction < 0)
		{
			targetX = x + 8;
			targetY = y + 8;
			return;
		}
		if (direction > 0)
		{
			targetX = x;
			targetY = y + 8;
			return;
		}
		targetY = y + 8;
	}

	private void enterState(byte state)
	{
		// The spawn point is the current position plus the anchor of the new state's first frame.
		// State 12 aims 64 right and 48 up, and 40 mirrors it. States 16 and 44 aim straight up
		// 48. All others start with the target on the spawn point, and advanceFrame moves it each tick.
		spawnX = posX + frameTable[resolveSequence(state)][0].tags[0];
		spawnY = posY + frameTable[resolveSequence(state)][0].tags[1];
		pathX = spawnX;
		pathY = spawnY;

		if (state == 12 || state == 40)
		{
			if (state == 12)
			{
				targetX = (spawnX + 64);
				targetY = (spawnY - 48);
			}
			else
			{
				targetX = (spawnX - 64);
				targetY = (spawnY - 48);
			}
		}
		else
		{
			if (state == 16 || state == 44)
			{
				targetX = spawnX;
				targetY = spawnY - 48;
			}
			else
			{
				targetX = spawnX;
				targetY = spawnY;
			}
		}
		exitPending = false;
	}

	final byte resolveSequence(byte state)
	{

		// States 56 to 63 reuse another state's frames, and every other value maps to itself.
		// Every frameTable[] lookup goes through this mapping.
		switch (state)
		{
			case 56:
			{
				state = 9;
				break;
			}

			case 57:
			{
				state = 11;
				break;
			}
			case 58:
			{
				state = 0;
				break;
			}
			case 59:
			{
				state = 27;
				break;
			}
			case 60:
			{
				state = 37;
				break;
			}
			case 61:
			{
				state = 39;
				break;
			}
			case 62:
			{
				state = 28;
				break;
			}
			case 63:
			{
				state = 55;
				break;
			}
		}
		return state;
	}

	/**
	 * state starts as the current one, so unlisted states repeat, and some cases shift the
	 * position instead. A queued state wins over the choice made here, but the switch's position
	 * shifts still apply. attacked is cleared at the end, so each link of the 18 to 21 and 46 to
	 * 49 chain needs a new shoot press.
	 */
	final void restartSequence()
	{
		byte state = sequenceIndex;

		// pick the sequence that follows the finished one
		switch (sequenceIndex)
		{
			case 1:
			{
				posX += 5;
				break;
			}
			case 2:
			case 26:
			{
				state = 0;
				break;
			}
			case 4:
			{
				posX += 4;
				break;
			}
			case 6:
			case 34:
			{
				posY += 4;
				break;
			}
			case 8:
			case 36:
			{
				posY -= 4;
				break;
			}
			case 9:
			case 56:
			{
				// For 9 this matches the 8 px that changeSequence subtracted on entry.
				posY += 8;
				state = 11;
				break;
			}
			case 18:
			{
				if (attacked)
				{
					state = 19;
				}
				else
					state = 0;
				break;
			}
			case 19:
			{
				if (attacked)
				{
					state = 20;
				}
				else
					state = 0;

				break;
			}
			case 20:
			{
				if (attacked)
				{
					state = 21;
				}
				else
					state = 11;

				break;
			}
			case 21:
			{
				state = 11;
				break;
			}
			case 29:
			{
				posX -= 5;
				break;
			}
			case 30:
			case 54:
			{
				state = 28;
				break;
			}
			case 32:
			{
				posX -= 4;
				break;
			}
			case 37:
			case 60:
			{
				posY += 8;
				state = 39;
				break;
			}
			case 46:
			{
				if (attacked)
				{
					state = 47;
				}
				else
					state = 28;

				break;
			}
			case 47:
			{
				if (attacked)
				{
					state = 48;
				}
				else
					state = 28;

				break;
			}
			case 48:
			{
				if (attacked)
				{
					state = 49;
				}
				else
					state = 39;

				break;
			}
			case 49:
			{
				state = 39;
				break;
			}
		}

		if (pendingSequence != -1)
		{
			changeSequence(pendingSequence);
		}
		else
		{
			// This path skips changeSequence, so its entry shifts, energy charge and its resets of
			// stepCount and frameTick do not run.
			alignToSequence(state);
			setSequence(state);
		}

		attacked = false;
	}

	final void changeSequence(byte sequence)
	{
		// alignToSequence gets the resolved frame set, while the switch below and setSequence get
		// the raw number.
		byte state = resolveSequence(sequence);
		alignToSequence(state);

		switch (sequence)
		{
			case 1:
			{
				posX += 5;
				break;
			}
			case 9:
			case 10:
			case 37:
			case 38:
			{
				// Entering the rising and arc states lifts by 8 and restarts angle at 0 for the
				// arcs of 10 and 38.
				posY -= 8;
				angle = 0;
				break;
			}
			case 12:
			case 14:
			case 16:
			case 25:
			case 40:
			case 42:
			case 44:
			case 53:
			{
				if (energyLimit > 2)
				{
					energyLimit -= 3;
				}
				// exitPending makes the next move call run enterState for this launch.
				exitPending = true;
				break;
			}
			case 13:
			case 41:
			{
				if (turnLimit == 0)
				{
					// A hit starts the swing later the shorter the horizontal gap. Example: gap 40
					// gives (90 - 40) / 15 = 3 in integer division, so angle 135; gap 100 gives 90
					// and gap 120 gives 60.
					angle = 90 + 15 * ((90 - Math.abs(targetX - spawnX)) / 15);
				}
				else
				{
					// A miss leaves turnLimit at 90, so the swing starts at 90.
					angle = turnLimit;
				}
				break;
			}
			case 29:
			{
				posX -= 5;
				break;
			}
			default:
				break;
		}

		setSequence(sequence);
		// reset when new sequence only
		stepCount = 0;
		frameTick = -1;
	}

	/**
	 * For cast states, draws the line in white before the sprite: from the fixed spawn point while
	 * the line is thrown, and from the current frame's tags anchor once the end is fixed. 16 and
	 * 17 are offset 2 px left, 44 and 45 2 px right, and afterDraw follows every case.
	 */
	final void draw()
	{
		switch (sequenceIndex)
		{
			case 12:
			case 14:
			case 25:
			case 40:
			case 42:
			case 53:
			{
				painter.drawLine(spawnX, spawnY, targetX, targetY, 0xffffff);
				super.draw();
				break;
			}
			case 13:
			{
				painter.drawLine(posX + currentFrame.tags[0], posY + currentFrame.tags[1], targetX, targetY, 0xffffff);
				super.draw();
				break;
			}
			case 15:
			{
				// The line is skipped once the anchor is within 10 px horizontally of the line
				// end, so it vanishes as the character arrives.
				if (Math.abs(targetX - (posX + currentFrame.tags[0])) > 10)
					painter.drawLine(posX + currentFrame.tags[0], posY + currentFrame.tags[1], targetX, targetY, 0xffffff);
				super.draw();
				break;
			}
			case 16:
			{
				painter.drawLine(spawnX - 2, spawnY, targetX - 2, targetY, 0xffffff);
				super.draw();
				break;
			}
			case 17:
			{
				painter.drawLine(posX + currentFrame.tags[0] - 2, posY + currentFrame.tags[1], targetX - 2, targetY, 0xffffff);
				super.draw();
				break;
			}
			case 41:
			{
				painter.drawLine(posX + currentFrame.tags[0], posY + currentFrame.tags[1], targetX, targetY, 0xffffff);
				super.draw();
				break;
			}
			case 43:
			{
				if (Math.abs(targetX - (posX + currentFrame.tags[0])) > 10)
					painter.drawLine(posX + currentFrame.tags[0], posY + currentFrame.tags[1], targetX, targetY, 0xffffff);
				super.draw();
				break;
			}
			case 44:
			{
				painter.drawLine(spawnX + 2, spawnY, targetX + 2, targetY, 0xffffff);
				super.draw();
				break;
			}
			case 45:
			{
				painter.drawLine(posX + currentFrame.tags[0] + 2, posY + currentFrame.tags[1], targetX + 2, targetY, 0xffffff);
				super.draw();
				break;
			}
			case 58:
			case 62:
			{
				super.draw();
				break;
			}
			default:
				super.draw();
		}
		afterDraw();
	}
}
