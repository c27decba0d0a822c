/*
 * Puts a unit on a tile grid and walks it one tile at a time toward a target, moving in pixel
 * steps and reserving each grid cell it enters. update runs once per tick. It slides x and y
 * toward the target tile; once the actor is there, it either takes the next step in its direction
 * or asks its Behavior for a new move. The Behavior must be set before setFrameData, which hands
 * the actor to it.
 */
package unnamed;

public final class Actor {
   public int id;
   /**
    * Pixel position. tileX and tileY hold the tile the actor last reached, and targetX and targetY
    * hold the tile it is walking to.
    */
   public int x;
   public int y;
   public int cols;
   public int rows;
   /**
    * Grid of cols by rows bytes, indexed row * cols + col. Any nonzero cell blocks a step, and a
    * blocking actor writes -1 into the cell it moves to.
    */
   public byte[] frameData;
   Behavior state;
   public UnitQueue animation;
   public short tileX;
   public short tileY;
   public short offsetX;
   public short offsetY;
   public short startX;
   public short startY;
   public short targetX;
   public short targetY;
   public short lastCol;
   public short lastRow;
   public Object[] userData;
   public byte drawOrder;
   public boolean alive = true;
   public boolean locked;
   public boolean blocking = true;
   public boolean solid;
   public boolean flipped;
   PatternTable definition;
   public byte repeat = 1;
   public byte frameTick;
   public byte mode = 0;
   public String label;
   public boolean visible = true;
   public boolean paused;
   public byte baseKind;
   public byte lastFrame = -1;
   /**
    * update uses this as the walk speed in pixels per axis per tick; a value of zero or less falls
    * back to 1.
    */
   public byte dirCode;
   public byte stepCode;
   /**
    * Grid cell this actor last reserved. frameValue holds the byte that was in it, and flushFrame
    * writes that byte back.
    */
   public short col;
   public short row;
   public byte group;
   public boolean turned;
   public byte direction;
   public boolean moving;
   public byte kind;
   public byte layer;
   public short phase;
   public short frameValue;
   public boolean animFinished;
   public byte lastValue;
   /**
    * Frame key that refreshFrame builds as frameBase * 100 + frameOffset.
    */
   public IntKey frame;
   byte frameBase;
   private byte frameOffset;
   public byte variant;
   public String name;
   public boolean activated;
   public byte shadow;
   /**
    * Tiles left in the current walk; update clears moving once this drops to zero or below.
    */
   public byte steps;

   public Actor(int id, String label, int tileCol, int tileRow, byte kind, byte frameOffset, byte dirCode, byte stepCode, PatternTable definition, String name, Behavior state, UnitQueue animation, byte group, Object[] userData, byte layer) {
      this.paused = false;
      this.frame = new IntKey();
      this.lastFrame = -1;
      this.id = id;
      this.label = label;
      this.x = tileCol * DrawUtil.tileSize;
      this.y = tileRow * DrawUtil.tileSize;
      this.kind = kind;
      // The "1*1*1" definition keeps both codes as given and uses mode 0, which leaves the frame
      // key alone. Any other definition maps both codes through LookupTables and uses mode 1, or
      // mode 2 for "4*1*1".
      if (definition.name == "1*1*1") {
         this.dirCode = dirCode;
         this.stepCode = stepCode;
         this.mode = 0;
      } else {
         this.dirCode = LookupTables.bitShifts[dirCode];
         this.stepCode = LookupTables.indices[stepCode];
         this.mode = 1;
      }

      if (definition.name == "4*1*1") {
         this.mode = 2;
      }

      // These calls come after mode is set because refreshFrame reads it. setDefinition refreshes
      // once more, which covers kind 0 and offset 0, where the setters see no change and skip the
      // refresh.
      this.setFrameBase(kind);
      this.setFrameOffset(frameOffset);
      this.setDefinition(definition);
      this.name = name;
      this.layer = layer;
      // setState derives tileX and tileY from x and y, so it must follow their assignment above.
      this.setState(state);
      this.setAnimation(animation);
      this.group = group;
      this.userData = userData;
      this.state = state;
      this.lastValue = -1;
      this.startX = (short)tileCol;
      this.startY = (short)tileRow;
   }

   public final void setFrameData(int cols, int rows, byte[] frameData) {
      this.cols = cols;
      this.rows = rows;
      this.frameData = frameData;
      // The behaviour gets the actor only after the grid is in place.
      this.state.attach(this);
   }

   public final void setState(Behavior state) {
      this.state = state;
      this.tileX = (short)(this.x / DrawUtil.tileSize);
      this.tileY = (short)(this.y / DrawUtil.tileSize);
      this.drawOrder = 0;
   }

   public final void setAnimation(UnitQueue animation) {
      this.animation = animation;
      this.moving = false;
      this.flipped = false;
      this.phase = 0;
   }

   public final void setDefinition(PatternTable definition) {
      this.definition = definition;
      this.refreshFrame();
   }

   public final void setDirection(int direction) {
      // The turn is only recorded here; the next update copies a direction below 4 into kind and
      // the frame base. baseKind keeps the kind from before the turn.
      this.turned = true;
      this.direction = (byte)direction;
      this.baseKind = this.kind;
   }

   public final void flushFrame() {
      // Writes the saved byte back into the reserved cell, releasing it; frameData must already be
      // set.
      this.frameData[this.row * this.cols + this.col] = (byte)this.frameValue;
   }

   private void refreshFrame() {
      // Mode 1 always rebuilds the key, mode 2 only when frameOffset is not 1, and mode 0 never.
      // For example, frameBase 3 with offset 1 in mode 1 gives 301. The tick counter and repeat
      // reset in every mode.
      if (this.mode != 0 && (this.mode < 2 || this.mode == 2 && this.frameOffset != 1)) {
         this.frame.value = this.frameBase * 100 + this.frameOffset;
      }

      this.frameTick = 0;
      this.repeat = 1;
   }

   public final void setFrameBase(byte frameBase) {
      // Values outside 0 to 3, or equal to the current base, are ignored and leave the frame key
      // as it is.
      if (frameBase != this.frameBase && frameBase >= 0 && frameBase < 4) {
         this.frameBase = frameBase;
         this.refreshFrame();
      }
   }

   public final void setFrameOffset(byte frameOffset) {
      // Only 0 and 1 are accepted, and only when they differ from the current offset.
      if (frameOffset != this.frameOffset && frameOffset >= 0 && frameOffset < 2) {
         this.frameOffset = frameOffset;
         this.refreshFrame();
      }
   }

   /**
    * One frame: walks on to the target tile, or asks the behaviour for the next move.
    * Returns true when the actor has just reached a tile.
    */
   public final boolean update(boolean enabled) {
      // A direction of 4 or more is consumed without changing kind; further down, update treats it
      // as waiting in place.
      if (this.turned) {
         this.turned = false;
         if (this.direction < 4) {
            this.kind = this.direction;
            this.setFrameBase(this.kind);
         }
      }

      ++this.frameTick;
      int size = DrawUtil.tileSize;
      int dx = this.targetX * size - this.x;
      int dy = this.targetY * size - this.y;
      if (dx != 0 || dy != 0) {
         // Each axis moves at most speed pixels and never past the target. With tileSize 16,
         // target tile 5 (pixel 80), x at 72 and speed 3, x goes to 75, then 78, then 80, which
         // lands on the tile.
         int speed = this.dirCode > 0 ? this.dirCode : 1;
         this.x += Math.max(-speed, Math.min(speed, dx));
         this.y += Math.max(-speed, Math.min(speed, dy));
         if (this.x != this.targetX * size || this.y != this.targetY * size) {
            return false;
         }
         // On arrival the target becomes the current tile and one step is used up; the next step
         // starts on a later call.
         this.tileX = this.targetX;
         this.tileY = this.targetY;
         --this.steps;
         return true;
      }

      if (this.moving && this.steps > 0 && enabled) {
         // Directions of 4 or more use up one step every 8 ticks without moving, which makes a
         // timed pause.
         if (this.direction >= 4) {
            if (this.frameTick % 8 == 0) {
               --this.steps;
            }
         } else {
            this.step();
         }
      }

      if (this.steps <= 0) {
         this.moving = false;
      }

      // Only an idle actor asks its behaviour for a move, and only while updates are enabled.
      if (!this.moving && enabled) {
         this.state.move(this);
      }
      return false;
   }

   /** Starts the walk to the next tile in the actor's direction, unless a wall or an actor is there. */
   private void step() {
      // Direction 0 is up, 1 is right, 2 is down and 3 is left, in grid terms.
      int toX = this.tileX + (this.direction == 1 ? 1 : (this.direction == 3 ? -1 : 0));
      int toY = this.tileY + (this.direction == 2 ? 1 : (this.direction == 0 ? -1 : 0));
      // Leaving the grid or meeting a nonzero cell ends the walk and resets the frame offset to 0.
      if (toX < 0 || toY < 0 || toX >= this.cols || toY >= this.rows || this.frameData[toY * this.cols + toX] != 0) {
         this.steps = 0;
         this.moving = false;
         this.setFrameOffset((byte)0);
         return;
      }

      // The previously reserved cell is released before the new one is taken. The saved value is
      // the new cell's current byte, which the check above has found to be 0.
      this.flushFrame();
      this.col = (short)toX;
      this.row = (short)toY;
      this.frameValue = this.frameData[toY * this.cols + toX];
      // A blocking actor marks its new cell -1 so that other actors' steps treat it as taken. The
      // pixel slide toward the target starts on the next update.
      if (this.blocking) {
         this.frameData[toY * this.cols + toX] = -1;
      }

      this.targetX = (short)toX;
      this.targetY = (short)toY;
   }

   /** Talked to from the given direction: turns to the speaker and runs its script. */
   public final void interact(byte direction) {
      if (direction < 4) {
         // Faces away from the given direction, so direction 1 becomes 3. The turn takes effect on
         // the next update, while the script is queued at once.
         this.setDirection((direction + 2) % 4);
      }

      // userData is queued as commands on the behaviour's scene.
      this.state.scene.enqueueCommands(this.userData, false);
   }
}
