/*
 * Groups the fields of a script dialog for a ScriptScene. isIdle is true while active is false,
 * and MenuScreen takes menu input only then.
 */
package unnamed;

public final class Session {
   public ScriptScene screen;
   boolean active;
   boolean finished;
   public boolean typing;
   public boolean isCommand;
   public int lineCount;
   public int lineWidth;
   String text;
   String choices;
   String speaker;
   int duration;
   int elapsed;
   int frame;
   int textLength;
   boolean customLayout;
   boolean showFrame;
   int pageStart;
   int choiceCount;
   int startStamp;
   int customX;
   int customY;
   int boxX;
   int boxY;
   TiledImage cursor;
   int speakerId = -1;
   byte lines;
   byte speed = 1;
   int boxWidth = 0;
   public int selected = -1;
   public int customMaxX = -1;
   public int customLines = -1;
   public int boxHeight = -1;
   boolean hasPortrait = false;

   public Session(ScriptScene screen) {
      try {
         this.screen = screen;
         this.typing = false;
         this.isCommand = false;
         this.lines = 3;
         // startStamp records the frame counter at creation; any exception goes to
         // MainCanvas.ignore instead of propagating.
         this.startStamp = DrawUtil.frameCount;
      } catch (Exception e) {
         MainCanvas.ignore(e);
      }
   }

   public final boolean isIdle() {
      return !this.active;
   }
}
