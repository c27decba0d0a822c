package unnamed;

/**
 * 滑动式图层切换器。
 */
public final class SlideTransition {
	/** 当前切换类型，初始为 -1。 */
	int type;
	/** 切换进度，启动切换时清零。 */
	int phase;
	/** 各切换类型对应的数值表，启动时只用它的长度检查类型。 */
	int[] limits;
	/** 标志当前正在执行图层切换动作。 */
	public  boolean busy;
	/** 切换的目标参数。 */
	int targetX;
	/** 切换的目标参数。 */
	int targetY;
	int view;
	int mode;
	int direction;
	public  MainCanvas owner;

	/**
	 * 初始化切换状态数据。
	 */
	public SlideTransition(MainCanvas owner) {
		this.limits = new int[] { 10,10,14,14,32,1,1,0};
		this.owner = owner;
		this.phase = 0;
		this.view = 0;
		this.type = -1;
	}

	/**
	 * 按切换状态机启动动画。
	 */
	public final void startTransition(int t, int x, int y) {
		if (busy) {
			return;
		}
		if (t > limits.length){
			return;
		}

		busy = true;
		owner.scriptScene.transitionCount++;
		owner.scriptScene.transitionTotal++;

		phase = 0;
		this.type = t;
		switch (t) {
			case 0:
			{
				this.targetX = x;
				this.targetY = y;
				this.view = 320;
				break;
			}
			case 1:
			{
				this.targetX = x;
				this.targetY = y;
				this.view = 0;
				break;
			}
			case 2:
			{
				this.targetX = 0;
				this.targetY = 0;
				break;
			}
			case 3:
			{
				this.targetX = 0;
				this.targetY =  320;
				break;
			}
			case 5:
			{
				this.targetX = x;
				this.targetY = (320 / DrawUtil.cellSize) / 2 - 1;
				if (this.targetY <= 1) {
					this.targetY = 2;
				}
				this.targetY /= 2;
				this.targetY *= DrawUtil.cellSize;
				if (this.targetX == 1) {
					this.view = 0;
				} else {
					this.view = this.targetY;
					owner.mapView.scrolling = false;
				}
				break;
			}
			case 7:
			{
				if (owner.mapView.moving && DrawUtil.lastLeft == x) {
					break;
				}

				this.view =  y;
				this.mode = 0;
				if (x < DrawUtil.lastRight) {
					this.targetX = DrawUtil.lastRight;
					this.targetY = x;
					this.direction = 0;
				} else {
					this.targetX = DrawUtil.lastLeft;
					this.targetY = x;
					this.direction = 1;
					DrawUtil.lastRight = x;
				}
				owner.mapView.moving = false;
				break;
			}
		}
	}

}
