package unnamed;

/**
 * The cells of one image: a rectangle per frame, plus the two sprite values stored with each.
 */
public class CellGrid {
    private Rect[] cells;
    private ShortPairTable sprites;

    public CellGrid(int count) {
        this.cells = new Rect[count];
        this.sprites = new ShortPairTable(count);
    }

    public void setCell(int i, int x, int y, int w, int h) {
        this.cells[i] = new Rect(x, y, w, h);
    }

    public void setSprite(int i, int a, int b) {
        this.sprites.keys[i] = (short) a;
        this.sprites.values[i] = (short) b;
    }

    /**
     * Null for a frame outside the grid, which draws the whole image.
     */
    public Rect getCell(int i) {
        if (this.cells == null || i < 0 || i >= this.cells.length) {
            return null;
        }
        return this.cells[i];
    }

    public void clear() {
        this.cells = null;
        this.sprites = null;
    }
}
