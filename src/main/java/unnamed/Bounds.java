/*
 * Plain holder for a rectangle's minimum and maximum X and Y corners.
 */
package unnamed;

public class Bounds {
	int minX;
   	int minY;
   	int maxX;
   	int maxY;

}
