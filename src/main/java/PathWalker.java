import java.util.Random;

import javax.microedition.lcdui.Image;

/**
 * Subclasses decide passability in canEnter and the reaction in onBlocked. findPath calls both for
 * each probe.
 */
public abstract class PathWalker {

	// is visible?
	public boolean visible;

	// walker energy
	public int energy;

	// animation timer
	public int timer;

	// scene
	public Scene scene;

	// graphics painter
	public GameCanvas painter;

	// image set to use
	public Image[] images;

	// animation frames
	public TileInfo[][] layers;

	// current animation frame
	public TileInfo frame;

	// last animation frame
	public TileInfo lastFrame;

	// position
	public int posX, posY;

	// last position
	public int lastX, lastY;

	// fixed position
	public int fixedX, fixedY;

	// animation step
	public byte step;

	// animation segment
	public int segment;

	// movement direction
	public byte direction;

	// next movement direction
	public byte pendingDirection;

	// is active?
	public boolean active;

	// map
	public TileMap map;

	// movement flags per direction
	public short[] tileFlags;

	// random number generator
	public Random random;

	// construct
	public PathWalker() {
		random = new Random();
		tileFlags = null;
	}

	// is it possible to move into the next tile?
	abstract boolean canEnter(int side, int nextX, int nextY);

	// reaction to walking into set
	abstract void onBlocked(int side, int nextX, int nextY);

	/**
	 * Must run before update. findPath needs tileFlags, and it needs lastFrame, which the closing
	 * saveState sets.
	 */
	final void init(byte hp, TileInfo[][] frames, Image[] images,
			byte frameCount, int x, int y, byte direction, boolean visible,
			short[] tileFlags) {
		
		this.layers = frames;
		this.images = images;
		this.posX = x;
		this.posY = y;

		this.visible = visible;
		
		this.tileFlags = tileFlags;

		// initial state
		reset(direction);

		// reset leaves segment at -1, so the first nextSegment shows frame 0 of this row.
		this.frame = this.layers[mapDirection(direction)][0];

		energy = 60;
		timer = 30;
		active = true;

		// initial movement state
		saveState();
	}

	// reset step data
	final void reset(byte direction) {
		segment = -1;
		this.direction = direction;
		pendingDirection = -1;
		fixedX = -1;
		fixedY = -1;
	}

	void setDirection(byte d) {
		// keep the position steady when switching to the new animation
		int row = mapDirection(d);
		// This runs before reset, which clears the fixedX and fixedY that alignTo reads.
		alignTo((byte) row);

		// reset animation
		reset(d);
		// Set to -1 so the next stepForward's increment yields 0.
		step = -1;
	}

	// perform a single frame of movement
	void update() {
		stepForward();
		// Must come after stepForward and before saveState, because the sweep runs from the saved
		// position to the new one.
		updatePath();
		saveState();
	}

	// step forward (animation)
	final void stepForward() {

		// setDirection's reset clears pendingDirection, so a queued direction is applied once.
		if (pendingDirection != -1) {
			setDirection(pendingDirection);
			step = -1;
		}

		step++;

		nextSegment();
	}

	final void nextSegment() {

		// After the last frame, onPathEnd must leave segment at -1, as the default reset does.
		// Otherwise the next index runs past the row.
		if (segment + 1 == layers[mapDirection(direction)].length) {
			onPathEnd();
		}

		segment++;
		frame = layers[mapDirection(direction)][segment];
		// Each frame's offsets add up into the position.
		posX += layers[mapDirection(direction)][segment].xOffset;
		posY += layers[mapDirection(direction)][segment].yOffset;
	}

	/**
	 * Every lookup into layers passes through here once; alignTo is handed a row already mapped.
	 * Overrides map a direction to an animation row.
	 */
	byte mapDirection(byte d) {
		return d;
	}

	void onPathEnd() {
		reset(direction);
	}

	// move the walker to a fixed state before performing an animation to avoid
	// positional drifting
	final void alignTo(byte row) {

		// Example: a current anchorX of 3 and a target row whose first frame has 1 shift
		// posX by 2.
		if (fixedX == -1) {
			// fix left offset of current state
			posX += (frame.anchorX)
					- layers[row][0].anchorX;

		} else {
			posX = fixedX;
		}

		if (fixedY == -1) {
			posY += (frame.anchorY)
					- layers[row][0].anchorY;

		} else {
			posY = fixedY;
		}
	}

	// movement routine
	void updatePath() {
		findPath();
		clampPosition();
	}

	// render walker
	void draw() {
		painter.drawImage(images[frame.imageIndex], posX, posY);
	}

	// place the walker against the tile on the given side
	final void snapToEdge(int side, int tileX, int tileY) {

		// Probes are numbered 0 left, 1 top, 2 right and 3 bottom middle, then 4 to 7 the corners
		// clockwise from top left. Corner probes adjust only Y.
		switch (side) {

		case 0:
			posX = tileX + 9;
			return;
		case 1:
		case 4:
		case 5:
			posY = tileY + 9;
			return;
		case 2:
			posX = tileX - frame.width;
			return;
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
	 * The bottom edge is not bounded here.
	 */
	final void clampPosition() {

		// left
		if (posX < 0)
			posX = 0;
		// right
		else if (posX + frame.width > map.viewHeight)
			posX = map.viewHeight - frame.width;

		// up
		if (posY < 0) {
			posY = 0;
		}
	}

	int[][] corners = new int[8][2];

	int[][] targets = new int[8][2];

	// sweep probe points from the last position towards the new one and
	// react to the tiles they run into
	final void findPath() {

		corners[0][0] = lastX;
		corners[0][1] = lastY + (lastFrame.height >> 1);

		corners[1][0] = lastX + (lastFrame.width >> 1);
		corners[1][1] = lastY;

		corners[2][0] = lastX + lastFrame.width;
		corners[2][1] = lastY + (lastFrame.height >> 1);

		corners[3][0] = lastX + (lastFrame.width >> 1);
		corners[3][1] = lastY + (lastFrame.height);

		corners[4][0] = lastX;
		corners[4][1] = lastY;

		corners[5][0] = lastX + lastFrame.width;
		corners[5][1] = lastY;

		corners[6][0] = lastX + lastFrame.width;
		corners[6][1] = lastY + lastFrame.height;

		corners[7][0] = lastX;
		corners[7][1] = lastY + lastFrame.height;

		// number of extra corner probes for this direction
		int extraProbes = (tileFlags[direction] & 0x300) >> 8;
		boolean blocked = false;

		// Bits 7-0 hold the four edge probes, two bits each, starting from the top. Each corner
		// probe takes two bits from bit 10 upward, plus 4. Example: 0x9E4 gives edges 3, 2, 1, 0
		// and one corner probe, 6.
		for (int i = 0; i < 4 + extraProbes; i++) {
			int side;

			if (i < 4) {
				side = (tileFlags[direction] >> (6 - (i << 1))) & 3;
			} else {
				// Corner probes are skipped once any earlier probe has hit a solid tile.
				if (blocked) {
					break;
				}
				side = 4 + ((tileFlags[direction] >> (10 + ((i - 4) << 1))) & 3);
			}

			// edge probes use the middle of a side, corner probes the corner
			switch (side) {
			case 0:
				targets[side][0] = posX;
				targets[side][1] = posY + (frame.height >> 1);
				break;
			case 1:
				targets[side][0] = posX + (frame.width >> 1);
				targets[side][1] = posY;
				break;
			case 2:
				targets[side][0] = posX + frame.width;
				targets[side][1] = posY + (frame.height >> 1);
				break;
			case 3:
				targets[side][0] = posX + (frame.width >> 1);
				targets[side][1] = posY + frame.height;
				break;
			case 4:
				targets[side][0] = posX;
				targets[side][1] = posY;
				break;
			case 5:
				targets[side][0] = posX + frame.width;
				targets[side][1] = posY;
				break;
			case 6:
				targets[side][0] = posX + frame.width;
				targets[side][1] = posY + frame.height;
				break;
			case 7:
				targets[side][0] = posX;
				targets[side][1] = posY + frame.height;
				break;
			default:
				break;
			}

			// Targets are rebuilt for each probe, so they reflect any move onBlocked made for an
			// earlier probe. Corners stay at the saved position.
			int cx = corners[side][0];
			int cy = corners[side][1];

			int dx = targets[side][0] - corners[side][0];
			int dy = targets[side][1] - corners[side][1];
			// Steps of 9 px per axis stay below the 10 px tile size, so no tile is skipped. The
			// last step clamps to the target. At least one step always runs, even with no
			// movement.
			do {
				if (dx < 0) {
					if ((cx -= 9) < targets[side][0]) {
						cx = targets[side][0];
					}
				} else {
					if ((cx += 9) > targets[side][0]) {
						cx = targets[side][0];
					}
				}
				if (dy < 0) {
					if ((cy -= 9) < targets[side][1]) {
						cy = targets[side][1];
					}
				} else {
					if ((cy += 9) > targets[side][1]) {
						cy = targets[side][1];
					}
				}

				byte collision = map.getCollision(cx, cy);

				int colX = cx / 10;
				int colY = cy / 10;

				if (collision == 0) {
					// Passes the top-left pixel of the hit tile. Example: a cx of 47 gives 40.
					onBlocked(side, colX * 10, colY * 10);
					blocked = true;
					break;
				} else if (canEnter(side, colX * 10, colY * 10)
						|| (cx == targets[side][0] && cy == targets[side][1])) {
					// A probe also stops at the first tile that canEnter accepts.
					break;
				}
			} while (true);
		}
	}

	void saveState() {

		// store movement state for collision detection
		lastFrame = frame;
		lastX = posX;
		lastY = posY;
	}

	final void damage(int amount) {

		// energy has no lower bound and can go below zero. heal caps it at 60, the value init
		// sets.
		energy -= amount;
	}

	final void heal(int amount) {

		energy += amount;

		if (energy > 60)
			energy = 60;
	}
}
