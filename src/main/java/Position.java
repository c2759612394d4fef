/**
 * 三个整数值的简单记录
 */
final class Position {
	/**
	 * x座标
	 */
	int originX;

	/**
	 * y座标
	 */
	int originY;

	int index;

	/**
	 * 构造函数
	 */
	Position(RaceGame game, int originX, int originY, int index) {
		// The RaceGame argument is not kept; only the three integers are stored.
		this.originX = originX;
		this.originY = originY;
		this.index = index;
	}

}
