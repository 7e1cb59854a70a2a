/*
 * Static integer helpers: a shared Random for drawing ranges, min, max and abs, a scaled
 * multiply-divide, and two rectangle overlap tests, one on raw coordinates and one on Rect
 * objects.
 */
package unnamed;

import java.util.Random;

public final class MathUtil {
	private static final Random random = new Random();

	// 计算 sin
	public static short[] sineTable = {0, 4, 8, 13, 17, 22, 26, 31, 35, 40, 44, 48, 53, 57, 61, 66, 70, 74, 79, 83, 87, 91, 95, 100, 104, 108, 112, 116, 120, 124, 127, 131, 135, 139, 143, 146, 150, 154, 157, 161, 164, 167, 171, 174, 177, 181, 184, 187, 190, 193, 196, 198, 201, 204, 207, 209, 212, 214, 217, 219, 221, 223, 226, 228, 230, 232, 233, 235, 237, 238, 240, 242, 243, 244, 246, 247, 248, 249, 250, 251, 252, 252, 253, 254, 254, 255, 255, 255, 255, 255, 256};

	/**
	 * 求 t * a / b（先乘 d 再除以 d）。b 为 0 时返回 0。
	 */
	public static final int mulDiv(int a, int b, int t, int d) {
		if (b == 0) return 0;
		// Evaluated left to right as ((t*a)*d)/b/d; for example a=3, b=4, t=10, d=100 gives 3000/4
		// = 750, then 750/100 = 7.
		return t * a * d / b / d;
	}

	/**
	 * 求得随机数，大小范围为 int
	 * @return int 随机数
	 */
	public static final int nextRandom() {
		return random.nextInt();
	}

	/**
	 * 求得随机数，大小范围为 [0，ceil)
	 * @return int 随机数
	 */
	public static final int randomBelow(int ceil) {
		// The remainder keeps the sign of nextRandom(), so abs folds negative draws into
		// 0..ceil-1; ceil must not be zero.
		return MathUtil.abs(nextRandom() % ceil);
	}

	/**
	 * 求得随机数，大小范围为 [floor, ceil]
	 * @return int 随机数
	 */
	public static final int randomRange(int floor, int ceil) {
		if (ceil <= floor) return floor;
		// Both ends are inclusive: floor=2, ceil=5 draws randomBelow(4), which gives 0..3, shifted
		// to 2..5.
		return MathUtil.randomBelow(ceil - floor + 1) + floor;
	}

	/**
	 * 求两个数之间的较大值
	 */
	public static final int max(int a, int b) {
		return a > b ? a: b;
	}

	/**
	 * 求两个数之间的较小值
	 */
	public static final int min(int a, int b) {
		return a > b ? b: a;
	}

	/**
	 * 求绝对值的函数
	 */
	public static final int abs(int a) {
		return a >= 0 ? a : (-a);
	}

	/**
	 * 判断两个矩形是否相交
	 * @return boolean
	 */
	public static final boolean rectOverlap(int ax, int ay, int width, int height, int bx, int by, int width2, int height2) {
		// The tests use strict < and >, so rectangles that only share an edge count as
		// overlapping.
		if (ax + width < bx) return false;
		if (ax > bx + width2) return false;
		if (ay + height < by) return false;
		if (ay > by + height2) return false;

		return true;
	}

	/**
	 * 判断两个矩形是否相交
	 * @return boolean
	 */
	public static final boolean rectsIntersect(Rect a, Rect b) {
		// A null rectangle never overlaps anything.
		if (a == null || b == null) return false;

		if (a.x + a.width < b.x) return false;
		if (a.x > b.x + b.width) return false;
		if (a.y + a.height < b.y) return false;
		if (a.y > b.y + b.height) return false;

		return true;
	}
}
