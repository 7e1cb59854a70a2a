/*
 * Holds an x, y pair that only its constructors set; of() builds a new one.
 */
package unnamed;

public final class Point
{
    private int y;
    private int x;

    public Point()
    {
        y = 0;
        x = 0;
    }

    public Point(int i, int j)
    {
        x = i;
        y = j;
    }

    public static final Point of(int i, int j)
    {
        return new Point(i, j);
    }
}
