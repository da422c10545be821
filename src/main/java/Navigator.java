/**
 * Controller for the 40-state block actor.
 *
 * Drives state transitions from input, motion vectors and drawing of
 * the block.
 */
public final class Navigator extends Actor
{  
   short[] lengths = { 
   216, 225, 225, 156, 156, 225, 225, 99, 99, 99, 1379, 177, 6872, 6872, 1379,
   1379, 99, 99, 210, 201, 201, 30, 30, 201, 201, 75, 75, 75, 331, 57, 3659, 3659, 
   331, 75, 75, 331, 99, 2529, 75, 3529 };
   
   /*---------------------------------------------------------------------------
    * Constructor.      
    *---------------------------------------------------------------------------*/
   public Navigator( GameCanvas c )
   {
      super();
      // The map and curve references are read from the canvas once here and reused by tryPlace,
      // stepToward and the arc and flip motion in advance. The canvas must already hold its
      // tileMap and curves when a Navigator is built.
      canvas = c;
      map = canvas.tileMap;    
      curves = canvas.curves;
   }
   
   /*---------------------------------------------------------------------------
    * Attempt to step sideways into alternate flip sequence.    
    *---------------------------------------------------------------------------*/
   private boolean tryPlace( int dir )
   {
      // Probes a point 5 px past one side of the block at half its height. If the map reports 0
      // there, it snaps the point to its 10 px cell, picks a target next to that cell for states 0
      // and 18, calls commitMove and returns true, so chooseNext skips its fallback state. A hit
      // in any other state still commits the move but leaves nextState as it was.
      int px = 0, py = 0, nx = 0, ny = 0;
      int newDir = 0;
      int col, row;
      int newState = -1;
      
      /* Probe for pivot.  Right side of block? */
      if ( dir == 0 )
      {
         // Right-side probe: with posX 100, width 20 and height 30 the point is (125, 115).
         // commitMove receives newDir 2 for a right-side probe and 0 for a left one.
         px = posX+info.width+5;
         py = posY+(info.height>>1);
         newDir = 2;
      }
      /* Left side of block. */
      else
      {
         // The left-side probe mirrors the right one, 5 px before posX at the same half height.
         px = posX-5;
         py = posY+(info.height>>1);
         newDir = 0;
      }
         
      // A collision value of 0 counts as a reachable cell, the same test stepToward uses before
      // calling switchState. Any other value makes tryPlace return false with nothing changed.
      if ( map.getCollision( px, py ) == 0 )     
      {
         // Integer division snaps the point to the 10 px grid: (125, 115) gives column 12, row 11
         // and corner (120, 110). Java division truncates toward zero, so a probe at x = -3 snaps
         // to 0, not -10.
         col = px/10;
         row = py/10;
                  
         nx = col*10;
         ny = row*10;
               
         /* Apply transition. */
         if ( state == 0 )
         {  
            // From state 0 the target puts the right edge of state 7's first frame at the cell's
            // left edge, with its vertical centre on the cell's middle row ny+5. With ny 110 and
            // frame height 30, targetY is 100.
            newState = 7;
            targetX = nx-frames[ normalizeState( (byte)7 )][0].width;
            targetY = ny+5 - (frames[ normalizeState( (byte)7 )][0].height >> 1);
         }
         else if ( state == 18 )
         {
            // From state 18, targetX is the cell's last pixel column nx+9, with the same vertical
            // centring using state 25's frame.
            newState = 25;
            targetX = nx+10-1;
            targetY = ny+5 - (frames[ normalizeState( (byte)25 )][0].height >> 1);
         }

         // Only states 0 and 18 set newState, and chooseNext calls tryPlace only from those two
         // states.
         if ( newState != -1 )
         {
            nextState = (byte)newState;
         }         

         // commitMove runs whenever the probe found a cell, whether or not a new state was queued.
         commitMove( newDir, nx, ny );  
         return true;
      }
      
      return false;
   }
   
   /*---------------------------------------------------------------------------
    * Transition from controller input.  
    *---------------------------------------------------------------------------*/
   final void chooseNext()
   {
      // Chooses nextState from the current state and the input code. An input a state does not
      // list, or a state not listed here, leaves nextState as it was, so a value set earlier by
      // advance or the movement methods survives.
      switch ( state )
      {
         case 0:  // FACE
            switch ( input )
            {
               case 0:
                  nextState = 1;
                  break;
               case 1:
                  nextState = 18;   
                  break;
               case 2:
                  // If the right-side probe finds no cell, state 9 is queued instead. On success
                  // tryPlace has already queued 7 and committed the move.
                  if ( !tryPlace( 0 ))    // Right.
                     nextState = 9;    
                  break;
               case 7:
                  nextState = 32;
                  break;
               case 8:
                  nextState = 14;
                  break;
               case 9:
                  nextState = 16;
                  break;
            }
         break;

         case 1:  // LEFT_PRE
            switch ( input )
            {
               case 0:
                  // steps < 3 limits this to the first advances after entering state 1, since
                  // enterState sets steps to -1 and each advance adds 1; later presses of this
                  // input are ignored.
                  if ( steps < 3 )
                     nextState = 2;   // ANTICIPATE
                  break;
               case 1:
                  nextState = 19;
                  break;
               case 2:
                  nextState = 10;
                  break;
            }
         break;
   
         case 2:  // ANTICIPATE
            switch ( input )
            {
               case 2: 
                  nextState = 10;  
                  break;
            }
         break;         
         
         case 3:  // LEFT 
            switch ( input )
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
            }
         break;

         case 5:  // LEFT_POST
            switch ( input )
            {
               case 1:
                  nextState = 28;
                  break;              
               case 2:
                  // Same early-window test: within the first steps input 2 leads to 28, and after
                  // that it leads to 7.
                  if ( steps < 3 )
                     nextState = 28;
                  else
                     nextState = 7;
                  break;
               case 3:
                  nextState = 6;
                  break;
            }
         break;
   
         case 7:  // TOP_LEFT_PRE
            switch ( input )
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
            }
         break;
   
         case 9:  // BOTTOM_RIGHT_PRE
            switch ( input )
            { 
               case 0:    
                  nextState = 12;  
                  break;
               case 1:
                  nextState = 30; 
                  break;
               case 2:    
                  nextState = 36;  
                  break;
               case 9: 
                  nextState = 16;
                  break;
            }
         break;

         case 10:  //  TOP_BOUNCE
            switch ( input )
            {
               case 0:
                  nextState = 12;
                  break;               
               case 1:
                  nextState = 30;
                  break;
               case 2:
                  nextState = 36;
                  break;
            }      
         break;
         
         // Transformation states:
         case 11: 
         case 29:
         case 37:
         case 39:
            switch ( input )
            {
               case 0:
                  nextState = 12;
                  break;
               case 1:
                  nextState = 30;
                  break;
            }
         break;

         case 13:    // BOTTOM_FLIP 
         case 31:    // BOTTOM_FLIP_2
            switch ( input )
            {
               case 0:
                  // Flip states start at some distance and advance adds 15 per step, so these
                  // exits open only once the arc has passed 180. From a start of 90 that takes
                  // seven steps, reaching 195.
                  if ( distance > 180 )
                     nextState = 12;
                  break;
               case 1:
                  if ( distance > 180 )
                     nextState = 30;
                  break; 
               case 3:
                  // Input 3 ends the flip early with no distance check, turning 13 into 37 and 31
                  // into 39.
                  if ( state == 13 )
                     nextState = 37;
                  else if ( state == 31 )
                     nextState = 39;
                  break;
            }
         break;
   
         case 15:    // BOTTOM_SLIDE_1
         case 17:    // BOTTOM_LEFT_2
         case 33:    // BOTTOM_SLIDE_BAIL
         case 35:    // BOTTOM_LEFT_BAIL_2
            switch ( input )
            {
               case 5:
                  // Input 5 only starts the delay counter here. Once delay is non-zero, advance
                  // keeps adding 1 per step in these states, and enterState clears it to 0.
                  delay++;
               break;
            }            
         break;

         case 18:  // FRONT_PRE
            switch ( input )
            {
               case 0:
                  nextState = 0;          
                  break;
               case 1:
                  nextState = 19;          
                  break;
               case 2:
                  // Left-side probe; 27 is the fallback when no cell is found.
                  if ( !tryPlace( 1 ))    // Left.
                     nextState = 27;
                  break;
               case 7:
                  nextState = 32;          
                  break;
               case 8:
                  nextState = 14;          
                  break;
               case 9:
                  nextState = 34;          
                  break;
            }
         break;
   
         case 19:  // RIGHT_PRE
            switch ( input )
            {
               case 0:     
                  nextState = 1;
                  break;
               case 1:     
                  if ( steps < 3 ) 
                     nextState = 20; 
                  break;   
               case 2:     
                  nextState = 28; 
                  break;  
            }   
         break;      
         
         case 20:  // ANTICIPATE_RIGHT
            switch ( input )
            {
               case 2:     
                  nextState = 28; 
                  break;  
            }   
         break;               
   
         case 21:  // RIGHT
            switch ( input )
            {
               case 0:     
                  nextState = 3; 
                  break;  
               case 1:     
                  nextState = 22; 
                  break;  
               case 3:
                  nextState = 29;
                  break;
            }   
         break;               
   
         case 23:  // RIGHT_POST 
            switch ( input )
            {
               case 0:     
                  nextState = 10; 
                  break;  
               case 2:     
                  if ( steps < 3 )
                     nextState = 10; 
                  else
                     nextState = 25; 
                  break;  
               case 3:
                  nextState = 24;
                  break;
            }   
         break;               
   
         case 25:  // TOP_RIGHT_PRE
            switch ( input )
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
            }   
         break;               
   
         case 27:  // BOTTOM_LEFT_PRE
            switch ( input )
            {
               case 0:
                  nextState = 12;
                  break;
               case 1:
                  nextState = 30;
                  break;
               case 2:
                  nextState = 38;
                  break;
               case 9: 
                  nextState = 34;
                  break;
            }      
         break;

         case 28:  // TOP_LEFT_POST_2
            switch ( input )
            {
               case 0:
                  nextState = 12;
                  break;
               case 1:
                  nextState = 30;
                  break;
               case 2:
                  nextState = 38;
                  break;
            }      
         break;
         
         case 36:
         case 38:
            switch ( input )
            {
               case 0:
                  nextState = 12;
                  break;
               case 1:
                  nextState = 30;
                  break;
               case 9:
                  if ( state == 36 )
                     nextState = 16;
                  else
                     nextState = 34;
                  break;
            }
         break;

      } // end switch   
   
      // States 12, 14, 16, 30, 32 and 34 cost 3 charge, which enterState takes. With charge below
      // 3, any of them in nextState is dropped, whether chooseNext or an earlier call set it.
      // Example: with charge 2, state 0 and input 7, 32 is picked and then cleared to -1 here.
      if ( charge < 3 )
      {
         switch ( nextState )
         {
            case 12:
            case 14:
            case 16:
            case 30:
            case 32:
            case 34:
               nextState = -1;
            break;
         }      
      }
   }  
 
   /*---------------------------------------------------------------------------
    * Advance a single step (positional changes only).
    * Sets next state to transition into if applicable.
    *---------------------------------------------------------------------------*/
   final void advance()
   {
      /* Apply transition from user input. */
      if ( nextState != -1 )
      {
         // A queued state is applied before this step's movement, so the switch below runs for the
         // new state. The steps = -1 set by enterState becomes 0 at the increment that follows.
         enterState( nextState );      
      }

      steps++;

      /* Prevent (actor) movement unless is needed. */
      moving = false;     

      // doUpdate false skips refreshTarget for this step unless timer is -1.
      boolean doUpdate = true;
         
      switch ( state )
      {
         case 0:
         case 18:
            // States 0 and 18 refresh only on even steps, so on every other advance.
            if ( !(( steps % 2 ) == 0 ))
               doUpdate = false;
         break;
         
         case 1:  // Transition to IDLE.
            // State 1 falls back to 0 once steps passes 2 with no target. State 19 does the same
            // toward 18 but also waits while timer is -1.
            if ( steps > 2 && !hasTarget )
               nextState = 0;
         break;
         
         case 19:  // Transition to IDLE.
            if ( steps > 2 && !hasTarget && timer != -1 )
               nextState = 18;
         break;
         
         case 4:
            // States 4, 6, 8, 22, 24 and 26 each fall back to their paired state as soon as
            // hasTarget is false: 3, 5, 7, 21, 23 and 25 in turn.
            if ( !hasTarget )
            {
               nextState = 3;
            }
         break;
         
         case 6:
            if ( !hasTarget )
            {
               nextState = 5;
            }      
         break;
            
         case 8:
            if ( !hasTarget )
            {
               nextState = 7;
            }      
         break;
         
         case 22:
            if ( !hasTarget )
            {
               nextState = 21;
            }
         break;
   
         case 24: 
            if ( !hasTarget )
            {
               nextState = 23;
            }      
         break;
      
         case 26:
            if ( !hasTarget )
            {
               nextState = 25;
            }      
         break;
   
         case 9:
         case 27:
         case 36:
         case 38:
            // While timer is under 5, these four states lower posY by 2 per step.
            if ( timer < 5 )
            {
               posY -= 2;
            }
         break;
         
         // Transformation states:
         
         case 10:
         case 28:
            // Arc for 10 and 28: enterState set distance to 0, so distance runs 20, 40, … 180. It
            // reaches 165 or more on the ninth step, after posX has moved 6 px a step (54 px in
            // all), and then 37 or 39 is queued.
            distance += 20;
            if ( state == 10 )
            {
               posX += 6;
               if ( distance >= 165 )
               {
                  nextState = 37;
               }
            }
            else
            {
               posX -= 6;
               if ( distance >= 165 )
                  nextState = 39;
            }

            // The vertical step is the absolute difference of two curve values 15 apart, ending at
            // distance. posY decreases while distance is 90 or less (the steps at 20 to 80) and
            // increases afterwards, so the sign gives the arc its two halves.
            if ( distance <= 90 )
               posY -= Math.abs( curves.getArcAt( distance ) - curves.getArcAt( distance - 15 ));
            else
               posY += Math.abs( curves.getArcAt( distance ) - curves.getArcAt( distance - 15 ));
         
         break;

         case 11:
         case 29:
            // 11 and 29 move posY by 9 each step, with no end test here.
            posY += 9;
         break;
                          
         case 12:  // BOTTOM_FLIP part 1
         case 16:
         case 30: 
         case 34: 
            moving = true;
         break;

         case 13:  // BOTTOM_FLIP (15 deg per step, 270 deg. arc)
         case 31:  // BOTTOM_FLIP_2
            // Flip for 13 and 31: refreshTarget runs only when distance before the increment is a
            // multiple of 60. From 90 the steps are 105, 120 and so on, and 270 is reached after
            // twelve steps, which queues 37 or 39.
            if ( !(( distance % 60 ) == 0 ))
            {
               doUpdate = false;
            }             
            distance += 15;
            if ( distance >= 270 )
            {
               if ( state == 13 )
                  nextState = 37;
               else
                  nextState = 39;               
            }
            
            // posY grows while distance is 180 or less and shrinks afterwards, using the slope
            // curve, while posX moves 8 px per step.
            if ( distance <= 180 )
            {
               posY += Math.abs( curves.getSlopeAt( distance ) - curves.getSlopeAt( distance - 15 ));
            }
            else
            {
               posY -= Math.abs( curves.getSlopeAt( distance ) - curves.getSlopeAt( distance - 15 ));
            }
            
            if ( state == 13 )
               posX += 8;
            else
               posX -= 8;
            
         break;

         case 14:    // BOTTOM_SLIDE_1
            moving = true;
            // initPosition leaves the goal at the start point for 14 and 32, so the goal grows by
            // 15 px on each axis per advance. After six advances goalX is startX+90, past the
            // startX+80 limit that updateState checks.
            goalX += 15;
            goalY -= 15;
         break;

         case 15:    // BOTTOM_SLIDE_2
            posX += 7;
            posY -= 7;
            // delay keeps counting only after input 5 has made it non-zero in chooseNext.
            if ( delay != 0 )
               delay++;
         break;

         case 17:    // BOTTOM_LEFT_2
         case 35:    // BOTTOM_LEFT_BAIL_2
            posY -= 5;
            if ( delay != 0 )
               delay++;
         break;
   
         case 32:    // BOTTOM_SLIDE_BAIL_1
            moving = true;
            goalX -= 15;
            goalY -= 15;
         break;
         
         case 33:    // BOTTOM_SLIDE_BAIL_2
            posX -= 7;
            posY -= 7;
            if ( delay != 0 )
               delay++;
         break;
   
         case 37: 
            posX += 4;
            posY += 9;
         break;
         
         case 39:
            posX -= 4;
            posY += 9;
         break;
      }
      
      // timer -1 forces refreshTarget even on steps that doUpdate skipped.
      if ( doUpdate || timer == -1 )
         refreshTarget();
   }

   /*---------------------------------------------------------------------------
    * Execute graphical components of inner loop; animation and position 
    * adjustments.  
    *---------------------------------------------------------------------------*/
   final void update()
   {
      // prepareFrame and finishFrame bracket every frame; the movement between them runs only when
      // advance has set moving.
      prepareFrame();

      if ( moving )
      {
         // enterState sets needsReset for the six moving states and initPosition clears it. Start
         // and goal are therefore computed once per entry, before the first stepToward.
         if ( needsReset )
            initPosition( state );
         
         stepToward();
      }
      
      finishFrame();
   }

   /*---------------------------------------------------------------------------
    * Examine and perform stepwise movement (9 pixels per step) toward goal
    * position along vector given by starting position, goal position, and
    * current state.
    *---------------------------------------------------------------------------*/
   private void stepToward()
   {
      // Walks from (curX, curY) toward (goalX, goalY) in 9 px steps per axis, each clamped to the
      // goal, probing the map at each point. Example: from (100, 200) to (180, 140), y reaches 140
      // at the seventh step and x reaches 180 at the ninth, so there are at most nine probes.
      int nx = curX;
      int ny = curY;

      // dx and dy are fixed before the loop, so the step direction on each axis never changes.
      // With dx or dy at 0 the + branch runs, and clamping keeps that coordinate on the goal.
      int dx = goalX - curX;
      int dy = goalY - curY;
                  
      do 
      {
         if ( dx < 0 )
         {
            nx -= 9;
            if ( nx < goalX )
               nx = goalX;
         }
         else
         {
            nx += 9;
            if ( nx > goalX )
               nx = goalX;
         }
         
         if ( dy < 0 )
         {
            ny -= 9;
            if ( ny < goalY )
               ny = goalY;
         }
         else
         {
            ny += 9;         
            if ( ny > goalY )
               ny = goalY;  
         }
   
         /* Evaluate the matrix cell under point to determine appropriate 
            state transition. */         
         int px = nx;
         int py = ny;
         
         // The first point with collision 0 ends the walk: switchState gets dx as its dir and the
         // snapped cell corner, and the canvas marks that cell. Every earlier point goes to
         // updateState, which may queue a state while the walk continues.
         if ( map.getCollision( px, py ) == 0 )
         {
            int col = px/10;
            int row = py/10;
            
            switchState( dx, col*10, row*10 );
            canvas.markCell( col*10, row*10 );
            return;
         }      
         else
            updateState( dx, 0, 0 );
      }
      while ( !((nx == goalX) && (ny == goalY)));   
   }

   /*---------------------------------------------------------------------------
    * Tile value matrix colliding with block has been explicitly encountered, 
    * inspect contents and transition state machine according to memory map. 
    *---------------------------------------------------------------------------*/
   final boolean applyTurn( int dir, int cellX, int cellY )
   {
      // cellX and cellY are pixel corners of a 10 px cell. cellX+10-1 is the cell's last pixel column,
      // cellY+5 minus half a frame height centres vertically, and cellY+10 minus the height rests the
      // frame on the cell's bottom. Only a match returns true, and no commitMove is made here.
      int newState = -1;

      // If no case matches, nothing changes and false is returned; a matching case overwrites only
      // the target coordinates it names.
      switch ( state )
      {
         case 0:
         case 1:
         case 2:
            if ( dir == 3 )            // Left.
            {
               // Only targetX is set, to the cell's left column; targetY keeps its previous value.
               newState = 11;                            
               targetX = cellX;
            }         
         break;
         
         case 21:                      // RIGHT_INITIAL
         case 22:                      // RIGHT (final)
            if ( dir == 1 )            // Top.
            {
               newState = 7;
               // Example with state 7's frame 20 wide and 30 high and cell (120, 110): targetX is
               // 110, so the frame's last column is pixel 129, the cell's last; targetY is 100.
               targetX = cellX+10-frames[ normalizeState( (byte)7 )][0].width;
               targetY = cellY+5 - (frames[ normalizeState( (byte)7 )][0].height >> 1);
            }                   
         break;
         
         case 19:                      // RIGHT_PRE
         case 18:
         case 20:
            if ( dir == 3 )            // Left.
            {
               newState = 29;
               // cellX+10-1-width puts the frame's last column one pixel left of the cell's last
               // column: width 20 and cellX 120 give 109, with the frame ending at 128.
               targetX = cellX+10-1-frames[ normalizeState( (byte)29 )][0].width;
            }          
         break;

         case 23:
         case 24:
            if ( dir == 0 )
            {
               newState = 21;
               // cellX+5 minus half the frame width centres the frame horizontally on the cell.
               targetX = cellX+5 - (frames[ normalizeState( (byte)21 )][0].width>>1);
               // cellY-1 puts the target one pixel above the cell.
               targetY = cellY-1;
            }          
         break;
         

         case 25:
         case 26:
            if ( dir == 0 )
            {
               newState = 18;
               targetX = cellX+10-1-frames[ normalizeState( (byte)18 )][0].width;
               // The frame's bottom row lands on the cell's bottom row: height 30 and cellY 110
               // give targetY 90, so the frame covers rows 90 to 119.
               targetY = cellY+10-frames[ normalizeState( (byte)18 )][0].height;
            }
         break;

         case 3:                       
         case 4:
            if ( dir == 1 )            // Top.
            {
               newState = 25;
               // targetX is one pixel left of the cell.
               targetX = cellX-1;
               targetY = cellY+5 - (frames[ normalizeState( (byte)25 )][0].height >> 1);
            }                                
         break;
         
         case 5:
         case 6:
            if ( dir == 2 )            // Right.
            {
               newState = 3;
               targetX = cellX+5 - (frames[ normalizeState( (byte)3 )][0].width>>1);
               targetY = cellY-1;
            }
         break;

         case 7:
         case 8:
            if ( dir == 2 )                 // Right.
            {
               newState = 0;
               targetX = cellX;
               targetY = cellY+10-frames[ normalizeState( (byte)0 )][0].height;
            }    
         break;
      }   

      // Only a matched case queues a state and returns true.
      if ( newState != -1 )
      {
         nextState = (byte)newState;                  
         return true;         
      }                  
         
      return false;
   }      

   /*---------------------------------------------------------------------------
    * A "tile window" is encountered, which often allows for several possible
    * exit/transition states.
    *---------------------------------------------------------------------------*/
   final void applyMove( int dir, int cellX, int cellY )
   {
      // A match queues a state and sets any target coordinates that case names. commitMove runs
      // afterwards in every case, even when state and dir match nothing.
      int newState = -1;
      
      switch ( state )
      {   
         case 4:
            if ( dir == 2 )       // Right.
            {
               newState = 5;
               targetX = cellX-frames[ normalizeState( (byte)5 )][0].width;
               // targetY is one pixel below the cell's top row.
               targetY = cellY+1;
            }
         break;

         case 6:
            if ( dir == 3 )       // Left.
            {
               newState = 0;
               targetX = cellX+10-1-frames[ normalizeState( (byte)0 )][0].width;
               // The frame's bottom row ends just above the cell: height 30 and cellY 110 give
               // targetY 80.
               targetY = cellY-frames[ normalizeState( (byte)0 )][0].height;
            }
         break;

         case 8:
            if ( dir == 1 )       // Top.
            {
               newState = 21;
               targetX = cellX+10-1-frames[ normalizeState( (byte)21 )][0].width;
               targetY = cellY+10-1;
            }
         break;

         case 9:
         case 36:
            if ( dir == 3 )       // Left.
            {
               // Only the state changes here; the target keeps its earlier values.
               newState = 0;                                    
            }
            else if ( dir == 1 )  // Top.
            {
               newState = 21;
               // cellY+10-1 is the cell's last pixel row.
               targetY = cellY+10-1;            
            }
         break;

         case 10:  // TOP_BOUNCE
            if ( dir == 1 )       // Top.
            {
               newState = 3;
               targetY = cellY+10-1;            
            }
            else if ( dir == 3 )  // Left.
            {
               newState = 0;                                    
            }
            else if ( dir == 2 )  // Right..           
            {
               newState = 7;
               targetX = cellX-frames[ normalizeState( (byte)7 )][0].width;
               targetY = cellY+5 - (frames[ normalizeState( (byte)7 )][0].height >> 1);            
            }
            else if ( dir == 3 )  // Left.
            {
               newState = 0;                           
            }
         break;
         
         case 11:
            if ( dir == 3 )       // Left.
            {
               newState = 0;
            }           
         break;
         
         case 12:  // BOTTOM_FLIP part 1
         case 13:  // BOTTOM_FLIP part 2
            if ( dir == 1 )       // Top.
            {
               newState = 3;
               targetX = cellX+5-(frames[ normalizeState( (byte)3 )][0].width>>1);
               // cellY+9 equals the cellY+10-1 used elsewhere, the cell's last row.
               targetY = cellY+9;
            }
            else if ( dir == 2 )  // Right..           
            {
               newState = 7;
               targetX = cellX-frames[ normalizeState( (byte)7 )][0].width;
               targetY = cellY+5 - (frames[ normalizeState( (byte)7 )][0].height >> 1);            
            }
            else if ( dir == 3 )  // Left.
            {
               newState = 0;                           
               // As in state 6, the frame's bottom row is placed just above the cell.
               targetY = cellY-frames[ normalizeState( (byte)0 )][0].height;
            }
         break;

         case 15:
            if ( dir == 2 )       // Right.
            {
               newState = 7;
               targetX = cellX-frames[ normalizeState( (byte)7 )][0].width;
               targetY = cellY+5 - (frames[ normalizeState( (byte)7 )][0].height >> 1);
            }
            else if ( dir == 1 )  // Top.
            {
               newState = 21;
               targetX = cellX+5-(frames[ normalizeState( (byte)21 )][0].width>>1);
               targetY = cellY+10-1;
            }
         break;

         case 17:
            if ( dir == 1 )       // Top.
            {
               newState = 3;
               targetX = cellX+5-(frames[ normalizeState( (byte)3 )][0].width>>1);
               targetY = cellY+10-1;
            }
            else if ( goalY > posY && dir == 0 )
            {
               // State 11 is chosen for dir 0 only while goalY is greater than posY.
               newState = 11;
            }
         break;

         case 22:
            if ( dir == 0 )
            {
               newState = 23;
               targetX = cellX+10-1;
               targetY = cellY+1;
            }
         break;

         case 24:
            if ( dir == 3 )       // Left.
            {
               newState = 18;
               targetX = cellX+1;
               targetY = cellY-frames[ normalizeState( (byte)18 )][0].height;
            }
         break;

         case 26:
            if ( dir == 1 )       // Top.
            {
               newState = 3;
               targetX = cellX+1;
               targetY = cellY+10-1;
            }
         break;
         
         case 27:
         case 38:
            if ( dir == 3 )       // Left.
            {
               newState = 18;
            }
            else if ( dir == 1 )  // Top.
            {
               newState = 3;
               targetY = cellY+10-1;
            }           
         break;
         
         case 29:
            if ( dir == 3 )       // Left.
            {
               newState = 18;
            }           
         break;
      
         case 28:  // TOP_LEFT_POST_2     
           if ( dir == 1 )         
           {
              newState = 21;
              targetY = cellY+10-1;
           }
           else if ( dir == 0 )  // Intercept with Vertical
           {
              newState = 25;
              targetX = cellX+10-1;
              targetY = cellY+5 - (frames[ normalizeState( (byte)25 )][0].height >> 1);
           }
           else if ( dir == 3 )
           {
              newState = 18;
           }                     
         break;      

         case 30:  // BOTTOM_FLIP part 1
         case 31:  // BOTTOM_FLIP part 2
            if ( dir == 1 )       // Top.
            {
               newState = 21;
               targetX = cellX+5-(frames[ normalizeState( (byte)21 )][0].width>>1);
               targetY = cellY+9;
            }
            else if ( dir == 0 )  // Intercept with Vertical
            {
               newState = 25;
               targetX = cellX+10-1;
               targetY = cellY+5 - (frames[ normalizeState( (byte)25 )][0].height >> 1);
            }
            else if ( dir == 3 )  // Left.
            {
               newState = 18;
               // For 30 and 31 meeting dir 3, the frame's bottom row is placed just above the
               // cell, as in the matching left case for 12 and 13.
               targetY = cellY-frames[ normalizeState( (byte)18 )][0].height;
            }
         break;

         case 33:
            if ( dir == 0 )  // Intercept with Vertical
            {
               newState = 25;
               targetX = cellX+10-1;
               targetY = cellY+5 - (frames[ normalizeState( (byte)25 )][0].height >> 1);
            }
            else if ( dir == 1 )       // Top.
            {
               newState = 3;
               targetX = cellX+5-(frames[ normalizeState( (byte)3 )][0].width>>1);
               targetY = cellY+10-1;            
            }
         break;
         
         case 35:
            // dir 4 is accepted here alongside 1, just as 37 accepts 6 with 3 and 39 accepts 7
            // with 3.
            if ( dir == 1 || dir == 4 )            // Top.
            {
               newState = 21;
               targetX = cellX+5-(frames[ normalizeState( (byte)21 )][0].width>>1);
               targetY = cellY+10-1;
            }
            else if ( goalY > posY && dir == 2 )
            {
               newState = 29;
            }
         break;

         case 37:
            if ( dir == 3 || dir == 6 )
            {
               newState = 0;
            }
            else if ( dir == 2 )
            {
               newState = 7;
               targetX = cellX-frames[ normalizeState( (byte)7 )][0].width;
               targetY = cellY+5 - (frames[ normalizeState( (byte)7 )][0].height >> 1);
            }
         break;
         
         case 39:
            if ( dir == 3 || dir == 7 )
            {
               newState = 18;
            }
            else if ( dir == 0 )
            {
               newState = 25;
               targetX = cellX+10-1;
               targetY = cellY+5 - (frames[ normalizeState( (byte)25 )][0].height >> 1);
            }
         break;
         
         
      }      
   
      if ( newState != -1 )
         nextState = (byte)newState;             
   
      // The move is committed on every call, matched or not, with the dir and cell given.
      commitMove( dir, cellX, cellY );
   }      
         
   /*---------------------------------------------------------------------------
    * Select the follow-up state for transformation states while the path
    * still crosses blocked cells.
    *---------------------------------------------------------------------------*/
   private void updateState( int dir, int cellX, int cellY )
   {
      // Runs for each stepToward point that is not a reachable cell. For 12 and 30 it queues the
      // second flip half if nothing is pending and sets turnLimit to 90, which enterState then
      // uses as the flip's start distance. The other states switch once the goal has moved past a
      // limit.
      int newState = -1;
   
      switch ( state )
      {
         case 12:  // Use remaining animation.
            if ( nextState == -1 )
               newState = 13;
            turnLimit = 90;               
         break;      
       
         case 30:  // Use remaining animation.
            if ( nextState == -1 )
               newState = 31;
            turnLimit = 90;               
         break;   
   
         case 14:  // Use remaining animation.
            // goalX grows by 15 per advance from startX, so this test passes from the sixth
            // advance, at startX+90.
            if ( goalX > startX+80 )
               newState = 0;         
         break;      
   
         case 16:  // Use remaining animation.
            // initPosition sets goalY to startY-60 for 16 and 34 at entry, so this test holds at
            // the first blocked point and 11 is queued straight away, or 29 for state 34.
            if ( goalY <= startY-60 )
               newState = 11;         
         break;      
   
         case 32:  // Use remaining animation.
            if ( goalX < startX-80 )
               newState = 18;
         break;   
   
         case 34:  // Use remaining animation.
            if ( goalY <= startY-60 )
               newState = 29;
         break;   
      }
      
      if ( newState != -1 )    
         nextState = (byte)newState;            
   }

   /*---------------------------------------------------------------------------
    * Select the follow-up state for transformation states once the path
    * reaches a cell, then stop movement and set the target point.
    *---------------------------------------------------------------------------*/
   private void switchState( int dir, int cellX, int cellY )
   {
      // Runs when stepToward reaches a reachable cell. 12 and 30 queue their flip only if nothing
      // is pending and set turnLimit to 0, so enterState derives the flip distance from the goal.
      // 14, 16, 32 and 34 always queue their follow-up, replacing any pending state.
      int newState = -1;

      switch ( state )
      {
         case 12:
            if ( nextState == -1 )
               newState = 13;
            turnLimit = 0;               
         break;
         
         case 30:
            if ( nextState == -1 )
               newState = 31;
            turnLimit = 0;               
         break;
   
         case 14:
            newState = 15;
         break;      
   
         case 32:
            newState = 33;
         break;      
   
         case 16:
            newState = 17;
         break;      
   
         case 34:
            newState = 35;
         break;      
      }
      
      if ( newState != -1 )    
         nextState = (byte)newState;      
      
      // Stops movement for the rest of this frame; advance also clears moving at its next step.
      moving = false;
      
      setTarget( dir, cellX, cellY );
   }
 
   /*---------------------------------------------------------------------------
    * Set target point of intersection.
    *---------------------------------------------------------------------------*/
   private void setTarget( int dir, int cellX, int cellY )
   {
      // dir is dx from stepToward, and only its sign matters here. If it is negative, the goal
      // becomes (cellX+10, cellY+10); if positive, (cellX, cellY+10). If it is zero, only goalY
      // moves to cellY+10 and goalX stays.
      if ( dir < 0 )  // Right 
      {
         goalX = cellX+10;
         goalY = cellY+10;      
      }
      else if ( dir > 0 ) // Left   
      {
         goalX = cellX;
         goalY = cellY+10;   
      }
      else
         goalY = cellY+10;
   }
  
   /*---------------------------------------------------------------------------
    * Initialize targets for transformation states.
    *---------------------------------------------------------------------------*/
   private void initPosition( byte state )
   {
      // The start point is posX and posY plus the first two tags of the state's first frame, and
      // the walk restarts there. The parameter shadows the state field. For 12 the goal is
      // (startX+80, startY-60); for 30 it is (startX-80, startY-60).
      if ( state == 12 || state == 30 )
      {
         startX = posX+frames[ normalizeState( state )][0].tags[ 0 ];         
         startY = posY+frames[ normalizeState( state )][0].tags[ 1 ];   

         curX = startX;
         curY = startY;
         
         if ( state == 12 )
         {
            goalX = startX+80;
            goalY = startY-60;
         }
         else
         {
            goalX = startX-80;
            goalY = startY-60;
         }
      }
      else if ( state == 16 || state == 34 )
      {
         startX = posX+frames[ normalizeState( state )][0].tags[ 0 ];         
         startY = posY+frames[ normalizeState( state )][0].tags[ 1 ];   

         curX = startX;
         curY = startY;

         goalX = startX;
         goalY = startY-60;
      }      
      else
      {
         startX = posX+frames[ normalizeState( state )][0].tags[ 0 ];         
         startY = posY+frames[ normalizeState( state )][0].tags[ 1 ];   
   
         curX = startX;
         curY = startY;
         
         // Other states get a goal equal to the start, which 14 and 32 then move 15 px per
         // advance.
         goalX = startX;
         goalY = startY;
      }
      
      // Clearing the flag makes update call this only once per entry.
      needsReset = false;
   }
  
   /*---------------------------------------------------------------------------
    * Map a series of generated states onto fewer actual frame sequences.  
    *---------------------------------------------------------------------------*/
   final byte normalizeState( byte state )
   {
      // States 36, 37, 38 and 39 borrow the frame sequences of 9, 11, 27 and 29 while keeping
      // their own rows in the transition switches. Every other value is returned unchanged.
      switch ( state )
      {
         case 36:
            state = 9;
         break;
         
         case 37:           
            state = 11;
         break;
         
         case 38:
            state = 27;
         break;
         
         case 39:
            state = 29;
         break;         
      }  
      
      return state;
   }

   /*---------------------------------------------------------------------------
    * Prepare for a state transition, if required, by making small position 
    * adjustments before animation begins.
    *---------------------------------------------------------------------------*/
   final void prepareState()
   {
      // next starts as the current state and is remapped for the lead-in states: 2 to 0, 9 and 36
      // to 11, 20 to 18, and 27 and 38 to 29.
      byte next = state;
 
      switch ( state )
      {
         case 1:
            // The 5 px shifts for states 1 and 19 match the ones enterState applies for the same
            // states.
            posX += 5;
         break;
   
         case 2:
            next = 0;
         break;            
    
         case 4:
            posX += 4;
         break;
   
         case 6:
         case 24:
            posY += 4;
         break;
   
         case 8:
         case 26:
            posY -= 4;
         break;
      
         case 9:
         case 36:
            // The 8 px added here balances the 8 px that enterState subtracts when entering 9, 27,
            // 36 or 38.
            posY += 8;
            next = 11;
         break;
         
         case 19:
            posX -= 5;
         break;      
   
         case 20:
            next = 18;
         break;      

         case 22:
            posX -= 4;
         break;

         case 27:
         case 38:
            posY += 8;
            next = 29;
         break;
      }

      // A pending state wins: the offsets above are still applied, but next is ignored and
      // enterState loads the pending state.
      if ( nextState != -1 )
      {
         enterState( nextState );
         return;
      }
      
      // With no pending state, the sequence for next is loaded and committed; next is passed as it
      // is, not through normalizeState.
      loadSequence( next );
      commitState( next );      
   }   
    
   /*---------------------------------------------------------------------------
    * Transition to a new state by making whatever position adjustments are 
    * required, or reject if necessary.
    *---------------------------------------------------------------------------*/   
   final void enterState( byte state )
   {
      // The frame sequence is loaded from the normalized state, while commitState below receives
      // the raw state, so 36 to 39 keep their own numbers.
      loadSequence( normalizeState( state ));
      
      switch ( state )
      {
         case 1:
            posX += 5;
         break;

         case 9:   // Applied to BOTTOM_RIGHT and TOP_LEFT_2
         case 10:
         case 27:
         case 28:
         case 36:
         case 38:
            // These states start an arc or lead-in with distance 0 and posY reduced by 8.
            posY -= 8;
            distance = 0;
         break;

         case 12:   // Initialize cost of non-linear movement states.
         case 14:
         case 16:
         case 30:
         case 32:
         case 34:
            // Charge is taken only when at least 3 remain, so it never goes below 0 here;
            // chooseNext already drops these states when charge is under 3.
            if ( charge > 2 )
               charge -= 3;
            needsReset = true;         
         break;

         case 13:
         case 31:
            // turnLimit 0 means switchState ended the walk at a cell. The start distance is then
            // 90 plus the shortfall of |goalX-startX| below 90, truncated to a multiple of 15. A
            // gap of 30 gives 150, 80 gives 90, and 120 gives 60. Otherwise turnLimit is used,
            // which is 90 when set by updateState.
            if ( turnLimit == 0 )
               distance = 90 + (((90-Math.abs( goalX-startX ))/15 )*15);
            else
               distance = turnLimit;
         break;

         case 19:   // RIGHT_PRE
            posX -= 5;
         break;
      }

      commitState( state );
      
      // Every entry clears delay and sets steps to -1, so the first advance in the new state sees
      // steps 0.
      delay = 0;
      
      steps = -1;
   }   

   /*---------------------------------------------------------------------------
    * Draw block including positioning, animation, orientation, etc.
    *---------------------------------------------------------------------------*/   
   final void draw()
   {
      // States 12, 14, 30 and 32 draw a line in colour 0xFFFFFF from the fixed start to the
      // current goal, then the block.
      switch ( state )
      {
         case 12:  // Draw cost vector.
         case 14:
         case 30: 
         case 32:
            canvas.drawLine( startX, startY, goalX, goalY, 0xFFFFFF );
            super.draw();
         break;
                  
          case 13:
         case 31: 
            // Flip states draw from the block's tag point, which is posX and posY plus the current
            // frame's first two tags, to the goal.
            canvas.drawLine( posX+info.tags[ 0 ], posY+info.tags[ 1 ], goalX, goalY, 0xFFFFFF );
            super.draw();
         break;

         case 15:    // The line of these transformation states is
         case 33:    // not drawn if its distance is short.
            // The line is drawn only when the tag point is more than 10 px from goalX
            // horizontally.
            if ( Math.abs( goalX-(posX+info.tags[ 0 ])) > 10 )
               canvas.drawLine( posX+info.tags[ 0 ], posY+info.tags[ 1 ], goalX, goalY, 0xFFFFFF );
            super.draw();   
         break;

         case 16:
            // 16 and 17 shift both line ends 2 px left, while 34 and 35 shift them 2 px right.
            canvas.drawLine( startX-2, startY, goalX-2, goalY, 0xFFFFFF );
            super.draw();   
         break;

         case 17:
            canvas.drawLine( posX+info.tags[ 0 ]-2, posY+info.tags[ 1 ], goalX-2, goalY, 0xFFFFFF );
            super.draw();
         break;

         case 34:
            canvas.drawLine( startX+2, startY, goalX+2, goalY, 0xFFFFFF );
            super.draw();   
         break;

         case 35:
            canvas.drawLine( posX+info.tags[ 0 ]+2, posY+info.tags[ 1 ], goalX+2, goalY, 0xFFFFFF );
            super.draw();   
         break;
         
         default:
            super.draw();
      }
      
      // drawOverlay follows the block in every state, including the default case.
      drawOverlay();      
   }   
}
