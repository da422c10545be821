/**
 * Drives a hero through numbered states, where states n and n + 18 act alike but move in opposite
 * x directions, and 36 and 37 reuse the frames of 11 and 29. chooseNextState turns the current
 * action into a queued nextState. advance enters that queued state through enterState and then
 * applies per-state motion, timers and automatic follow-ups. update runs slideTowardTarget while a
 * path state has set pendingPath; it walks a goal across a 10-pixel tile grid, and the first
 * probed point where getCollision returns 0 ends the path and picks the next state. tryPlaceAt,
 * tryTurnAt and steerAt likewise queue a state and set snapX/snapY from a wall cell, and the path
 * states 13, 15, 31 and 33 are drawn by render as a filled rect from anchor to goal.
 */
public final class HeroPathController extends Actor
{

  short[] pathCosts = new short[]
  {
    216, 225, 225, 156, 156, 225, 225, 99, 99, 99, 1379, 177, 6872, 1379, 1379, 99, 99, 216, 210, 201,
    201, 30, 30, 201, 201, 75, 75, 75, 331, 57, 3659, 331, 331, 331, 331, 210, 2529, 3529
  };
  /**
   * Grows by one per tick, up to 16, while state 12 or 30 stays blocked, and is reset on entering
   * those states. It lifts the hero by 2 + drift per tick in states 9 and 27 and is passed to
   * drawSprite in render.
   */
  private int drift;

  /**
   * Caches the canvas and its tile map and level loader: map serves the collision probes and
   * levelData the height curve of states 10 and 28.
   */
  public HeroPathController(GameCanvas gc)
  {
    canvas = gc;
    map = canvas.tileMap;
    levelData = canvas.levelLoader;
  }

  /**
   * Probes 5 pixels past the frame's right edge (side 0) or 5 pixels left of posX (side 1), at
   * mid-height. Where getCollision returns 0, it snaps to the probe's 10-pixel cell, queues state
   * 7 from state 0 or state 25 from state 18, passes the converted side (2 or 0) to applyMove and
   * returns true. Otherwise it returns false, so chooseNextState falls back to 12 or 30.
   */
  private boolean tryPlaceAt(int side)
  {
    int wallX = 0;
    int wallY = 0;
    int px;
    int py;
    if(side == 0)
    {
      px = posX + frame.width + 5;
      py = posY + (frame.height >> 1);
      side = 2;
    }
    else
    {
      px = posX - 5;
      py = posY + (frame.height >> 1);
      side = 0;
    }
    if(map.getCollision(px,py) == 0)
    {
      // Integer division floors to the cell for positive coordinates; for example a probe at (127,
      // 43) gives cell (120, 40).
      int tx = px / 10;
      int ty = py / 10;
      wallX = tx * 10;
      wallY = ty * 10;
      int ns = -1;
      if(state == 0)
      {
        ns = 7;
        // Puts the state 7 frame flush against the cell's left face, centred on the cell's midline
        // wallY + 5.
        snapX = wallX - tileInfos[remapState((byte)7)][0].width;
        snapY = (wallY + 5) - (tileInfos[remapState((byte)7)][0].height >> 1);
      }
      else if(state == 18)
      {
        ns = 25;
        // wallX + 10 - 1 is the cell's last pixel column, so state 25 starts at the cell's right
        // edge.
        snapX = (wallX + 10) - 1;
        snapY = (wallY + 5) - (tileInfos[remapState((byte)25)][0].height >> 1);
      }
      if(ns != -1)
        nextState = (byte)ns;
      applyMove(side,wallX,wallY);
      return true;
    }
    return false;
  }

  /**
   * Maps the current state and action to a queued nextState; pairs not listed leave nextState as
   * it was. Only states 0 and 18 consult the map here, through tryPlaceAt.
   */
  final void chooseNextState()
  {
    switch(state)
    {
      case 0:
        switch(action)
        {
          case 0:
            nextState = 1;
            break;
          case 1:
            nextState = 18;
            break;
          case 2:
            if(!tryPlaceAt(0))
              nextState = 12;
            break;
          case 7:
            nextState = 31;
            break;
          case 8:
            nextState = 13;
            break;
          case 9:
            nextState = 15;
            break;
        }
        break;
      case 1:
        switch(action)
        {
          case 0:
            // Only while stateTimer is below 3, which covers the first three ticks counted from
            // entry.
            if(stateTimer < 3)
              nextState = 2;
            break;
          case 1:
            nextState = 19;
            break;
          case 2:
            nextState = 10;
            break;
          default:
        }
        break;
      case 2:
        switch(action)
        {
          case 2:
            nextState = 10;
          default:
        }
        break;
      case 3:
        switch(action)
        {
          case 0:
            nextState = 4;
            break;
          case 1:
            nextState = 21;
            break;
          case 3:
            nextState = 11;
            break;
          default:
        }
        break;
      case 5:
        switch(action)
        {
          case 1:
            nextState = 28;
            break;
          case 2:
            nextState = 7;
            break;
          case 3:
            nextState = 6;
            break;
          default:
        }
        break;
      case 7:
        switch(action)
        {
          case 1:
            nextState = 28;
            break;
          case 2:
            nextState = 8;
            break;
          case 3:
            nextState = 5;
            break;
          default:
        }
        break;
      case 9:
        switch(action)
        {
          case 0:
            nextState = 10;
            break;
          case 1:
            nextState = 28;
            break;
          case 9:
            nextState = 15;
            break;
          default:
        }
        break;
      case 18:
        switch(action)
        {
          case 0:
            nextState = 0;
            break;
          case 1:
            nextState = 19;
            break;
          case 2:
            if(!tryPlaceAt(1))
              nextState = 30;
            break;
          case 7:
            nextState = 31;
            break;
          case 8:
            nextState = 13;
            break;
          case 9:
            nextState = 33;
            break;
          default:
        }
        break;
      case 19:
        switch(action)
        {
          case 0:
            nextState = 1;
            break;
          case 1:
            if(stateTimer < 3)
              nextState = 20;
            break;
          case 2:
            nextState = 28;
            break;
          default:
        }
        break;
      case 20:
        switch(action)
        {
          case 2:
            nextState = 28;
          default:
        }
        break;
      case 21:
        switch(action)
        {
          case 0:
            nextState = 3;
            break;
          case 1:
            nextState = 22;
            break;
          case 3:
            nextState = 29;
          default:
        }
        break;
      case 23:
        switch(action)
        {
          case 0:
            nextState = 10;
            break;
          case 2:
            nextState = 25;
            break;
          case 3:
            nextState = 24;
            break;
          default:
        }
        break;
      case 25:
        switch(action)
        {
          case 0:
            nextState = 10;
            break;
          case 2:
            nextState = 26;
            break;
          case 3:
            nextState = 23;
            break;
          default:
        }
        break;
      case 27:
        switch(action)
        {
          case 0:
            nextState = 10;
          break;
          case 1:
            nextState = 28;
            break;
          case 9:
            nextState = 33;
            break;
          default:
        }
        break;
    }
    // Path-drawing states need at least 3 energy
    if(energy < 3)
      switch(nextState)
      {
        // These cases fall through to default, so one of the four path states is dropped and the
        // method returns either way; the energy itself is deducted in enterState.
        case 13:
        case 15:
        case 31:
        case 33:
          nextState = -1;
        default:
          return;
      }
  }

  /**
   * Enters any queued state, then advances stateTimer and applies the current state's per-tick
   * effect, which may queue the state for the next call. pendingPath is cleared each tick and set
   * again only by states 13, 15, 31 and 33, so update slides the path only while one of them is
   * current.
   */
  final void advance()
  {
    if(nextState != -1)
      enterState(nextState);
    stateTimer++;
    pendingPath = false;
    boolean pick = true;
    switch(state)
    {
      case 0:
      case 18:
        // In states 0 and 18, pickExit runs only on even ticks, unless pathIndex is -1, which
        // forces it every tick.
        if(stateTimer % 2 == 0)
          break;
          pick = false;
        break;
      case 1:
        if(stateTimer > 2 && !blocked)
          nextState = 0;
        break;
      case 4:
        if(!blocked)
          nextState = 3;
        break;
      case 6:
        if(!blocked)
          nextState = 5;
        break;
      case 8:
        if(!blocked)
          nextState = 7;
        break;
      case 9:
      case 27:
        if(pathIndex < 5)
          posY -= 2 + drift;
        break;
      case 10:
      case 28:
        // progress starts at 0 on entry and grows by 20 per tick, reading 20, 40, ..., 180. At
        // 180, on the ninth tick, it first reaches 165 and queues the landing state 36 or 37.
        progress += 20;
        if(state == 10)
        {
          posX += 6;
          if(progress >= 165)
            nextState = 36;
        }
        else
        {
          posX -= 6;
          if(progress >= 165)
            nextState = 37;
        }
        // The vertical step is the absolute height difference over the last 15 units of progress.
        // The hero rises while progress is at most 90 (ticks at 20 to 80) and falls after that
        // (100 to 180).
        if(progress <= 90)
          posY -= Math.abs(levelData.heightAt(progress) - levelData.heightAt(progress - 15));
        else
          posY += Math.abs(levelData.heightAt(progress) - levelData.heightAt(progress - 15));
        break;
      case 11:
      case 29:
        posY += 9;
        break;
      case 12:
      case 30:
        // Once unblocked, 12 continues to 9 and 30 to 27; while blocked, drift counts the wait,
        // capped at 16.
        if(!blocked)
          nextState = state == 12 ? (byte)9 : (byte)27;
        else if(drift < 16)
          drift++;
        break;
      case 13:
        pendingPath = true;
        // Moves the goal 15 pixels in x and -15 in y each tick. checkExitCondition ends the path
        // once goalX passes homeX + 80, and the sixth 15-pixel step past homeX (homeX + 90) is the
        // first to do so.
        goalX += 15;
        goalY -= 15;
        break;
      case 14:
        posX += 7;
        posY -= 7;
        // airTime counts up only after something else has made it nonzero, since enterState resets
        // it to 0.
        if(airTime != 0)
          airTime++;
        break;
      case 15:
      case 33:
        pendingPath = true;
        break;
      case 16:
      case 34:
        posY -= 5;
        if(airTime != 0)
          airTime++;
        break;
      case 19:
        // Unlike the matching check for state 1, returning to 18 also needs pathIndex to be set.
        if(stateTimer > 2 && !blocked && pathIndex != -1)
          nextState = 18;
        break;
      case 22:
        if(!blocked)
          nextState = 21;
        break;
      case 24:
        if(!blocked)
          nextState = 23;
        break;
      case 26:
        if(!blocked)
          nextState = 25;
        break;
      case 31:
        pendingPath = true;
        goalX -= 15;
        goalY -= 15;
        break;
      case 32:
        posX -= 7;
        posY -= 7;
        if(airTime != 0)
          airTime++;
        break;
      case 36:
        posX += 4;
        posY += 9;
        break;
      case 37:
        posX -= 4;
        posY += 9;
    }
    if(pick || pathIndex == -1)
      pickExit();
  }

  /**
   * Runs between prepareFrame and finishFrame. While a path state is current, the first update
   * after enterState has set ready re-anchors home, cur and goal at the frame's tag offset before
   * sliding.
   */
  final void update()
  {
    prepareFrame();
    if(pendingPath)
    {
      if(ready)
        resetPosition(state);
      slideTowardTarget();
    }
    finishFrame();
  }

  /**
   * Steps from (curX, curY) toward (goalX, goalY) by up to 9 pixels per axis, clamping each axis
   * at the goal. The signs of dx and dy fix each axis's direction, and an axis with zero
   * difference stays put because it is clamped back to the goal. curX and curY are not advanced
   * here, so each call walks the whole segment again from the anchor.
   */
  private void slideTowardTarget()
  {
    int px = curX;
    int py = curY;
    int dx = goalX - curX;
    int dy = goalY - curY;
    // Example: cur (100, 200) and goal (130, 170) step through (109, 191), (118, 182), (127, 173)
    // and (130, 170). The body runs at least once, even when cur already equals goal.
    do
    {
      int spd = 9;
      if(dx < 0)
      {
        px -= spd;
        if(px < goalX)
          px = goalX;
      }
      else
      {
        px += spd;
        if(px > goalX)
          px = goalX;
      }
      if(dy < 0)
      {
        py -= spd;
        if(py < goalY)
          py = goalY;
      }
      else
      {
        py += spd;
        if(py > goalY)
          py = goalY;
      }
      // The first step where getCollision returns 0 ends the walk; its cell becomes the new target
      // through enterNextState and is passed to markCell.
      if(map.getCollision(px,py) == 0)
      {
        int tcol = px / 10;
        int trow = py / 10;
        enterNextState(dx,tcol * 10,trow * 10);
        canvas.markCell(tcol * 10,trow * 10);
        break;
      }
      // Every other step lets the current path state test its length limit; dx is passed as side
      // but is not read there.
      checkExitCondition(dx,0,0);
    }
    while(px != goalX || py != goalY);
  }

  /**
   * For a wall on the given side, queues the matching state and sets the snap position from the
   * cell origin and the target frame's size. Returns true only for a listed state and side pair.
   * Where a branch sets only one of snapX or snapY, the other keeps its earlier value.
   */
  final boolean tryTurnAt(int side,int wallX,int wallY)
  {
    int next = -1;
    switch(state)
    {
      case 0:
      case 1:
      case 2:
        if(side == 3)
        {
          next = 11;
          snapX = wallX;
        }
        break;
      case 3:
      case 4:
        if(side == 1)
        {
          next = 25;
          snapX = wallX - 1;
          // wallY + 5 minus half the frame height centres the frame on the cell's midline.
          snapY = (wallY - (tileInfos[remapState((byte)25)][0].height >> 1)) + 5;
        }
        break;
      case 5:
      case 6:
        if(side == 2)
        {
          next = 3;
          // wallX + 5 is the cell's horizontal centre; for example, a 10-pixel-wide frame at wallX
          // 40 gets snapX 40.
          snapX = ((wallX + 5) - (tileInfos[remapState((byte)3)][0].width >> 1));
          snapY = wallY - 1;
        }
        break;
      case 7:
      case 8:
        if(side == 2)
        {
          next = 0;
          snapX = wallX;
          snapY = (wallY + 10) - tileInfos[remapState((byte)0)][0].height;
        }
        break;
      case 18:
      case 19:
      case 20:
        if(side == 3)
        {
          next = 29;
          snapX = ((wallX + 10) - 1) - tileInfos[remapState((byte)29)][0].width;
        }
        break;
      case 21:
      case 22:
        if(side == 1)
        {
          next = 7;
          snapX = (wallX + 10) - tileInfos[remapState((byte)7)][0].width;
          snapY = (wallY - (tileInfos[remapState((byte)7)][0].height >> 1)) + 5;
        }
        break;
      case 23:
      case 24:
        if(side == 0)
        {
          next = 21;
          snapX = (wallX + 5) - (tileInfos[remapState((byte)21)][0].width >> 1);
          snapY = wallY - 1;
        }
        break;
      case 25:
      case 26:
        if(side == 0)
        {
          next = 18;
          snapX = (wallX + 9) - tileInfos[remapState((byte)18)][0].width;
          snapY = (wallY + 10) - tileInfos[remapState((byte)18)][0].height;
        }
    }
    if(next != -1)
    {
      nextState = (byte)next;
      return true;
    }
    return false;
  }

  /**
   * Works like tryTurnAt but for moving and airborne states, and it calls applyMove whether or not
   * a state was queued. Branches that set only snapY, or no snap at all, keep the earlier value on
   * the other axis.
   */
  final void steerAt(int side,int wallX,int wallY)
  {
    int next = -1;
    switch(state)
    {
      case 4:
        if(side == 2)
        {
          next = 5;
          snapX = wallX - tileInfos[remapState((byte)5)][0].width;
          snapY = wallY + 1;
        }
        break;
      case 6:
        if(side == 3)
        {
          next = 0;
          snapX = ((wallX + 10) - 1) - tileInfos[remapState((byte)0)][0].width;
          snapY = wallY - tileInfos[remapState((byte)0)][0].height;
        }
        break;
      case 8:
        if(side == 1)
        {
          next = 21;
          snapX = ((wallX + 10) - 1) - tileInfos[remapState((byte)21)][0].width;
          snapY = (wallY + 10) - 1;
        }
        break;
      case 9:
        if(side == 3)
          next = 0;
        else if(side == 1)
        {
          next = 21;
          snapY = (wallY + 10) - 1;
        }
        break;
      case 10:
        if(side == 1)
        {
          next = 3;
          snapY = (wallY + 10) - 1;
        }
        else if(side == 3)
          next = 0;
        else if(side == 2)
        {
          next = 7;
          snapX = wallX - tileInfos[remapState((byte)7)][0].width;
          snapY = (wallY + 5) - (tileInfos[remapState((byte)7)][0].height >> 1);
        }
        break;
      case 11:
        if(side == 3)
          next = 0;
        break;
      case 14:
        if(side == 2)
        {
          next = 7;
          snapX = wallX - tileInfos[remapState((byte)7)][0].width;
          snapY = (wallY + 5) - (tileInfos[remapState((byte)7)][0].height >> 1);
        }
        else if(side == 1)
        {
          next = 21;
          snapX = (wallX + 5) - (tileInfos[remapState((byte)21)][0].width >> 1);
          snapY = (wallY + 10) - 1;
        }
        break;
      case 16:
        if(side == 1)
        {
          next = 3;
          snapX = (wallX + 5) - (tileInfos[remapState((byte)3)][0].width >> 1);
          snapY = (wallY + 10) - 1;
        }
        else if(goalY > posY && side == 0)
          next = 11;
        break;
      case 22:
        if(side == 0)
        {
          next = 23;
          snapX = (wallX + 10) - 1;
          snapY = wallY + 1;
        }
        break;
      case 24:
        if(side == 3)
        {
          next = 18;
          snapX = wallX + 1;
          snapY = wallY - tileInfos[remapState((byte)18)][0].height;
        }
        break;
      case 26:
        if(side == 1)
        {
          next = 3;
          snapX = wallX + 1;
          snapY = (wallY + 10) - 1;
        }
        break;
      case 27:
        if(side == 3)
          next = 18;
        else if(side == 1)
        {
          next = 3;
          snapY = (wallY + 10) - 1;
        }
        break;
      case 28:
        if(side == 1)
        {
          next = 21;
          snapY = (wallY + 10) - 1;
        }
        else if(side == 3)
          next = 18;
        else if(side == 0)
        {
          next = 25;
          snapX = (wallX + 10) - 1;
          snapY = (wallY + 5) - (tileInfos[remapState((byte)25)][0].height >> 1);
        }
        break;
      case 29:
        if(side == 3)
          next = 18;
        break;
      case 32:
        if(side == 0)
        {
          next = 25;
          snapX = (wallX + 10) - 1;
          snapY = (wallY + 5) - (tileInfos[remapState((byte)25)][0].height >> 1);
        }
        else if(side == 1)
        {
          next = 3;
          snapX = (wallX + 5) - (tileInfos[remapState((byte)3)][0].width >> 1);
          snapY = (wallY + 10) - 1;
        }
        break;
      case 34:
        if(side == 1)
        {
          next = 21;
          snapX = (wallX + 5) - (tileInfos[remapState((byte)21)][0].width >> 1);
          snapY = (wallY + 10) - 1;
        }
        else if(goalY > posY && side == 2)
          next = 29;
        break;
      case 36:
        if(side == 3)
          next = 0;
        else if(side == 2)
        {
          next = 7;
          snapX = wallX - tileInfos[remapState((byte)7)][0].width;
          snapY = (wallY + 5) - (tileInfos[remapState((byte)7)][0].height >> 1);
        }
        break;
      case 37:
        if(side == 3)
          next = 18;
        else if(side == 0)
        {
          next = 25;
          snapX = (wallX + 10) - 1;
          snapY = (wallY + 5) - (tileInfos[remapState((byte)25)][0].height >> 1);
        }
    }
    if(next != -1)
      nextState = (byte)next;
    applyMove(side,wallX,wallY);
  }

  /**
   * Queues the end state of a path once its goal is far enough from home: past 80 pixels in x for
   * 13 and 31, and at least 60 pixels in -y for 15 and 33. resetPosition sets goalY to exactly
   * homeY - 60 for 15 and 33, so their test holds from the first step that finds no cell.
   */
  private void checkExitCondition(int side,int wallX,int wallY)
  {
    int next = -1;
    switch(state)
    {
      case 13:
        if(goalX > homeX + 80)
          next = 0;
        break;
      case 15:
        if(goalY <= homeY - 60)
          next = 11;
        break;
      case 31:
        if(goalX < homeX - 80)
          next = 18;
        break;
      case 33:
        if(goalY <= homeY - 60)
          next = 29;
    }
    if(next != -1)
      nextState = (byte)next;
  }

  /**
   * Turns each path state into its follow-on (13 to 14, 15 to 16, 31 to 32, 33 to 34), stops the
   * slide for this tick by clearing pendingPath, and moves the goal to the hit cell.
   */
  private void enterNextState(int side,int wallX,int wallY)
  {
    int next = -1;
    switch(state)
    {
      case 13:
        next = 14;
        break;
      case 15:
        next = 16;
        break;
      case 31:
        next = 32;
        break;
      case 33:
        next = 34;
    }
    if(next != -1)
      nextState = (byte)next;
    pendingPath = false;
    setTarget(side,wallX,wallY);
  }

  /**
   * The sign of side picks the point. Negative aims at (wallX + 10, wallY + 10), positive at
   * (wallX, wallY + 10), and zero keeps goalX and sets only goalY. For a cell at (120, 40) and
   * side -5, the goal becomes (130, 50).
   */
  private void setTarget(int side,int wallX,int wallY)
  {
    if(side < 0)
    {
      goalX = wallX + 10;
      goalY = wallY + 10;
    }
    else if(side > 0)
    {
      goalX = wallX;
      goalY = wallY + 10;
    }
    else
      goalY = wallY + 10;
  }

  /**
   * Clearing ready at the end means this runs once per entry into a path state.
   */
  private void resetPosition(byte state)
  {
    if(state == 15 || state == 33)
    {
      // tags gives the frame's path anchor, an offset from the hero's position. The same
      // offset is used in render.
      homeX = posX + tileInfos[remapState(state)][0].tags[0];
      homeY = posY + tileInfos[remapState(state)][0].tags[1];
      curX = homeX;
      curY = homeY;
      goalX = homeX;
      // The vertical paths 15 and 33 start with a goal 60 pixels above home, the same distance
      // checkExitCondition tests.
      goalY = homeY - 60;
    }
    else
    {
      homeX = posX + tileInfos[remapState(state)][0].tags[0];
      homeY = posY + tileInfos[remapState(state)][0].tags[1];
      curX = homeX;
      curY = homeY;
      goalX = homeX;
      goalY = homeY;
    }
    ready = false;
  }

  // States 36 and 37 share the frame data of states 11 and 29
  final byte remapState(byte state)
  {
    switch(state)
    {
      case 36:
        state = 11;
        break;
      case 37:
        state = 29;
    }
    return state;
  }

  /**
   * Applies a small position correction for the current state and picks the state to settle into:
   * 0, 11, 18 or 29 for some states, otherwise the same state. It then reloads frames and state
   * through loadFrames and applyState.
   */
  final void nudge()
  {
    byte next = state;
    switch(state)
    {
      case 1:
        posX += 5;
        break;
      case 2:
      case 17:
        next = 0;
        break;
      case 4:
        posX += 7;
        break;
      case 6:
      case 24:
        posY += 7;
        break;
      case 8:
      case 26:
        posY -= 7;
        break;
      case 9:
        posY += 2;
        next = 11;
        break;
      case 19:
        posX -= 5;
        break;
      case 20:
      case 35:
        next = 18;
        break;
      case 22:
        posX -= 7;
        break;
      case 27:
        posY += 2;
        next = 29;
    }
    // A queued state replaces next's frames, but the position changes above have already been
    // applied.
    if(nextState != -1)
    {
      enterState(nextState);
      return;
    }
    loadFrames(next);
    applyState(next);
  }

  /**
   * Loads frames for the remapped state, applies one-time entry effects, then applies the state
   * and clears airTime. The 5-pixel x shifts for states 1 and 19 match the shifts nudge applies to
   * the same states.
   */
  final void enterState(byte state)
  {
    loadFrames(remapState(state));
    switch(state)
    {
      case 1:
        posX += 5;
        break;
      case 9:
      case 10:
      case 27:
      case 28:
        posY -= 8;
        progress = 0;
        break;
      case 12:
      case 30:
        drift = 0;
        break;
      case 13:
      case 15:
      case 31:
      case 33:
        // This check only guards the subtraction, since chooseNextState already clears these
        // states below 3 energy. Setting ready makes the next update re-anchor the path.
        if(energy > 2)
          energy -= 3;
        ready = true;
        break;
      case 19:
        posX -= 5;
    }
    applyState(state);
    airTime = 0;
    // Set to -1 so that the increment in advance makes the first tick 0.
    stateTimer = -1;
  }

  /**
   * For some states, draws path graphics before the actor, then draws the actor and the overlay.
   * States 12 and 30 draw a sprite 2 pixels below the frame, with drift passed in. Path states
   * pass an anchor and the goal to fillRect: the home point while the path extends (13, 15, 31,
   * 33), and the current frame's tag point once it has hit (14, 16, 32, 34). The vertical pairs
   * are shifted by 2 pixels in x, -2 for 15 and 16 and +2 for 33 and 34.
   */
  final void render()
  {
    switch(state)
    {
      case 12:
      case 30:
        canvas.drawSprite(posX,posY + frame.height + 2,drift);
        super.render();
        break;
      case 13:
      case 31:
        canvas.fillRect(homeX,homeY,goalX,goalY,7747492);
        super.render();
        break;
      case 14:
      case 32:
        canvas.fillRect(posX + tileInfos[remapState(state)][0].tags[0],posY + tileInfos[remapState(state)][0].tags[1],goalX,goalY,7747492);
        super.render();
        break;
      case 15:
        canvas.fillRect(homeX - 2,homeY,goalX - 2,goalY,7747492);
        super.render();
        break;
      case 16:
        canvas.fillRect(posX + tileInfos[remapState(state)][0].tags[0] - 2,posY + tileInfos[remapState(state)][0].tags[1],goalX - 2,goalY,7747492);
        super.render();
        break;
      case 33:
        canvas.fillRect(homeX + 2,homeY,goalX + 2,goalY,7747492);
        super.render();
        break;
      case 34:
        canvas.fillRect(posX + tileInfos[remapState(state)][0].tags[0] + 2,posY + tileInfos[remapState(state)][0].tags[1],goalX + 2,goalY,7747492);
        super.render();
        break;
      default:
        super.render();
    }
    drawOverlay();
  }
}
