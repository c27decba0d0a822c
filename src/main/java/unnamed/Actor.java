package unnamed;

public final class Actor {
   public int id;
   public int x;
   public int y;
   public int cols;
   public int rows;
   public byte[] frameData;
   ActorState state;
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
   public byte dirCode;
   public byte stepCode;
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
   public IntKey frame;
   byte frameBase;
   private byte frameOffset;
   public byte variant;
   public String name;

   public Actor(int id, String label, int tileCol, int tileRow, byte kind, byte frameOffset, byte dirCode, byte stepCode, PatternTable definition, String name, ActorState state, UnitQueue animation, byte group, Object[] userData, byte layer) {
      this.paused = false;
      this.frame = new IntKey();
      this.lastFrame = -1;
      this.id = id;
      this.label = label;
      this.x = tileCol * DrawUtil.tileSize;
      this.y = tileRow * DrawUtil.tileSize;
      this.kind = kind;
      if (definition.name == "1*1*1") {
         this.dirCode = dirCode;
         this.stepCode = stepCode;
         this.mode = 0;
      } else {
         this.dirCode = LookupTables.dirCodes[dirCode];
         this.stepCode = LookupTables.stepCodes[stepCode];
         this.mode = 1;
      }

      if (definition.name == "4*1*1") {
         this.mode = 2;
      }

      this.setFrameBase(kind);
      this.setFrameOffset(frameOffset);
      this.setDefinition(definition);
      this.name = name;
      this.layer = layer;
      this.setState(state);
      this.setAnimation(animation);
      this.group = group;
      this.userData = userData;
      this.state = state;
      this.lastValue = -1;
   }

   public final void setFrameData(int cols, int rows, byte[] frameData) {
      this.cols = cols;
      this.rows = rows;
      this.frameData = frameData;
      this.state.apply(this);
   }

   public final void setState(ActorState state) {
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
      this.turned = true;
      this.direction = (byte)direction;
      this.baseKind = this.kind;
   }

   public final void flushFrame() {
      this.frameData[this.row * this.cols + this.col] = (byte)this.frameValue;
   }

   private void refreshFrame() {
      if (this.mode != 0 && (this.mode < 2 || this.mode == 2 && this.frameOffset != 1)) {
         this.frame.value = this.frameBase * 100 + this.frameOffset;
      }

      this.frameTick = 0;
      this.repeat = 1;
   }

   public final void setFrameBase(byte frameBase) {
      if (frameBase != this.frameBase && frameBase >= 0 && frameBase < 4) {
         this.frameBase = frameBase;
         this.refreshFrame();
      }
   }

   public final void setFrameOffset(byte frameOffset) {
      if (frameOffset != this.frameOffset && frameOffset >= 0 && frameOffset < 2) {
         this.frameOffset = frameOffset;
         this.refreshFrame();
      }
   }
}
