package unnamed;

public final class Session {
   public ScriptScene screen;
   boolean inactive;
   boolean finished;
   public boolean loaded;
   public boolean ready;
   public int turn;
   public int score;
   String title;
   String subtitle;
   String footer;
   int slotIndex;
   int step;
   int frames;
   int loadCount;
   boolean saved;
   boolean queued;
   int gold;
   int level;
   int startStamp;
   int cursorX;
   int cursorY;
   TiledImage tiledView;
   int targetIndex = -1;
   byte mode;
   byte speed = 1;
   int tickCount = 0;
   public int selectedRow = -1;
   public int selectedCol = -1;
   public int lastRow = -1;
   public int lastCol = -1;
   boolean dirty = false;

   public Session(ScriptScene screen) {
      try {
         this.screen = screen;
         this.loaded = false;
         this.ready = false;
         this.mode = 3;
         this.startStamp = DrawUtil.frameCount;
      } catch (Exception e) {
         MainCanvas.Fake(e);
      }
   }

   public final boolean isActive() {
      return !this.inactive;
   }
}
