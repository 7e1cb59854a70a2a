/*
 * Mutable integer rectangle; intersect first rejects disjoint pairs through MathUtil.rectOverlap
 * and then writes the overlapping area into the given Rect.
 */
package unnamed;

/**
 * 矩形
 */
public final class Rect {
	public int x;
	public int y;
	public int width;
	public int height;

	public Rect() {
	}

	public Rect(int x, int y, int width, int height) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}

	// 创建返回一个 Rect对象
	public static final Rect of(int x, int y, int width, int height) {
		return new Rect(x, y, width, height);
	}

	/**
	 * 求得两个矩形相交的部分
	 * @return 如果相交则返回 true, 否则返回 false
	 */
	public static final boolean intersect(Rect a, Rect b, Rect dest) {
		// Rectangles that only touch pass this test, so the width or height computed below can be
		// zero.
		if (!MathUtil.rectOverlap(a.x, a.y, a.width, a.height, b.x, b.y, b.width, b.height)) {
			return false;
		}
		int x = MathUtil.max(a.x, b.x);
		int y = MathUtil.max(a.y, b.y);
		// The overlap runs from the larger left edge to the smaller right edge; a=(0,0,10,10) and
		// b=(5,5,10,10) give (5,5,5,5).
		int width = MathUtil.min(a.x + a.width, b.x + b.width) - x;
		int height = MathUtil.min(a.y + a.height, b.y + b.height) - y;
		if(dest == null) {
			dest = new Rect();
		}
		dest.x = x;
		dest.y = y;
		dest.width = width;
		dest.height = height;
		return true;
	}


	// 将源的值拷贝给目的
	public static final void copy(Rect src, Rect dest) {

		dest.x = src.x;
		dest.y = src.y;
		dest.width = src.width;
		dest.height = src.height;
	}
}
