/*
 * Holds an attack rectangle, a body rectangle and a sprite set, read in that order from one
 * stream. A rectangle whose four values are all zero counts as absent. Id replacement and disposal
 * are passed on to the sprite set.
 */
package unnamed;

import java.io.DataInputStream;

public class CollisionZone {
    public Rect attackRect;
    public Rect bodyRect;
    public SpriteSet sprites;

    /**
     * Reads two rectangles of four shorts each, then the sprites. A failed read is swallowed and
     * leaves the later fields null.
     */
    public CollisionZone(DataInputStream is) {
        try {
            this.attackRect = new Rect(is.readShort(), is.readShort(), is.readShort(), is.readShort());
            this.bodyRect = new Rect(is.readShort(), is.readShort(), is.readShort(), is.readShort());
            this.sprites = new SpriteSet(is);
        }
        catch (Exception exception) {
        }
    }

    public void replaceId(int id, int newId) {
        this.sprites.replaceId(id, newId);
    }

    public boolean hasBodyRect() {
        // Only the all-zero rectangle counts as missing, so a rectangle at 0,0 with width 5 still
        // returns true.
        if (this.bodyRect.x == 0 && this.bodyRect.y == 0 && this.bodyRect.width == 0 && this.bodyRect.height == 0) {
            return false;
        }
        return true;
    }

    public boolean hasAttackRect() {
        if (this.attackRect.x == 0 && this.attackRect.y == 0 && this.attackRect.width == 0 && this.attackRect.height == 0) {
            return false;
        }
        return true;
    }

    /**
     * The rectangles are nulled first, so the has-methods and replaceId cannot be called after
     * this.
     */
    public void dispose() {
        this.attackRect = null;
        this.bodyRect = null;
        this.sprites.dispose();
        this.sprites = null;
    }
}
