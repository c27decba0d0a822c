/*
 * Sets up the state for one transition effect at a time. startTransition ignores requests while
 * busy, sets busy and raises two counters on the script scene, then fills from, to, size, done and
 * direction according to the type. Types 2 and 3 use fixed ranges, and type 5 derives its extent
 * from DrawUtil.cellSize. Types 4 and 6 reset ticks and set the type without touching the other
 * fields.
 */
package unnamed;

/**
 * 滑动式图层切换器。
 */
public final class SlideTransition {
	/** 当前切换类型，初始为 -1。 */
	int type;
	/** 切换进度，启动切换时清零。 */
	int ticks;
	/** 各切换类型对应的数值表，启动时只用它的长度检查类型。 */
	int[] durations;
	/** 标志当前正在执行图层切换动作。 */
	public  boolean busy;
	/** 切换的目标参数。 */
	int from;
	/** 切换的目标参数。 */
	int to;
	int size;
	int done;
	int direction;
	public  MainCanvas canvas;

	/**
	 * 初始化切换状态数据。
	 */
	public SlideTransition(MainCanvas canvas) {
		this.durations = new int[] { 10,10,14,14,32,1,1,0};
		this.canvas = canvas;
		this.ticks = 0;
		this.size = 0;
		this.type = -1;
	}

	/**
	 * 按切换状态机启动动画。
	 */
	public final void startTransition(int t, int x, int y) {
		if (busy) {
			return;
		}
		// Types larger than the length of durations are rejected before any state changes.
		if (t > durations.length){
			return;
		}

		busy = true;
		// Both counters are raised once for each accepted start.
		canvas.scriptScene.activeEvents++;
		canvas.scriptScene.eventDepth++;

		ticks = 0;
		this.type = t;
		switch (t) {
			case 0:
			{
				this.from = x;
				this.to = y;
				this.size = 320;
				break;
			}
			case 1:
			{
				this.from = x;
				this.to = y;
				this.size = 0;
				break;
			}
			case 2:
			{
				this.from = 0;
				this.to = 0;
				break;
			}
			case 3:
			{
				this.from = 0;
				this.to =  320;
				break;
			}
			case 5:
			{
				this.from = x;
				// For example, cellSize 16 gives 320 / 16 / 2 - 1 = 9, then 9 / 2 = 4 and 4 * 16 =
				// 64. A value of 1 or less becomes 2, which ends up as one cell.
				this.to = (320 / DrawUtil.cellSize) / 2 - 1;
				if (this.to <= 1) {
					this.to = 2;
				}
				this.to /= 2;
				this.to *= DrawUtil.cellSize;
				if (this.from == 1) {
					this.size = 0;
				} else {
					this.size = this.to;
					canvas.sceneState.letterboxed = false;
				}
				break;
			}
			case 7:
			{
				// Nothing is set up when the scene is already lit and x equals the last left edge.
				if (canvas.sceneState.lit && DrawUtil.lastLeft == x) {
					break;
				}

				this.size =  y;
				this.done = 0;
				// direction 0 is used when x lies left of the last right edge. Otherwise it is 1,
				// and x becomes the new right edge.
				if (x < DrawUtil.lastRight) {
					this.from = DrawUtil.lastRight;
					this.to = x;
					this.direction = 0;
				} else {
					this.from = DrawUtil.lastLeft;
					this.to = x;
					this.direction = 1;
					DrawUtil.lastRight = x;
				}
				canvas.sceneState.lit = false;
				break;
			}
		}
	}

}
