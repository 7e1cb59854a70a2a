/*
 * Caches Animation objects by slot key. capacity is the exclusive bound for the resourceId a slot
 * may load. getOrCreate, resetSlot, updateSlot and remove manage entries. draw picks a state on
 * one cached animation, paints it, counts down how many more times it plays and leaves in hitFrame
 * whether its current box is active. save writes each entry as four values, and load rebuilds
 * entries from them through getOrCreate.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;

import javax.microedition.lcdui.Graphics;

public class SlotTable {

    public IntHashtable cache;
    public int capacity;
    /**
     * Set by each draw call; false when the slot is missing or state is -1.
     */
    public boolean hitFrame = false;


    public SlotTable(int capacity) {
        this.capacity = capacity;
        this.cache = new IntHashtable();
    }


    /**
     * Returns null for resourceId outside 0..capacity-1. A new Animation is stored only when the
     * slot key is absent; one built to replace a null or action-less entry is returned without
     * being put back.
     */
    public Animation getOrCreate(int slot, int resourceId) {
        Animation target;

        if (resourceId < 0 || resourceId >= this.capacity)
            return null;

        if (this.cache.containsKey(slot)) {
            target = (Animation) this.cache.get(slot);
            if (target == null || target.zones == null) {
                target = new Animation(resourceId, slot);
            }
        } else {
            target = new Animation(resourceId, slot);
            this.cache.put(slot, target);
        }
        return target;
    }


    /**
     * Replaces an existing key with a fresh Animation. An absent key or an out-of-range resourceId
     * leaves the table unchanged.
     */
    public void resetSlot(int slot, int resourceId) {
        if (resourceId < 0 || resourceId >= this.capacity)
            return;

        if (this.cache.containsKey(slot)) {
            this.cache.put(slot, new Animation(resourceId, slot));
        }
    }


    /**
     * Passes the id pair to the cached animation's replaceId; unknown slots are ignored.
     */
    public void updateSlot(int slot, int id, int newId) {
        if (this.cache.containsKey(slot)) {
            Animation target = (Animation) this.cache.get(slot);
            target.replaceId(id, newId);
        }
    }


    /**
     * Releases the animation before removing its key.
     */
    public void remove(int slot) {
        if (this.cache.containsKey(slot)) {
            Animation target = (Animation) this.cache.get(slot);
            target.release();
            target = null;
            this.cache.remove(slot);
        }
    }


    /**
     * Returns the remaining play count. A missing slot returns 0. State -1 rewinds the animation
     * and returns count without drawing. Count -1 paints with draw, and 0 paints the current frame
     * without advancing. A positive count paints and then advances, lowering count each time
     * advanceFrame returns true; at 0 the animation is marked finished on its last frame. For
     * example, 2 comes back as 1 after the first true and 0 after the second. A later call with a
     * non-zero count restarts a finished animation at index 0.
     */
    public int draw(Graphics g, int slot, int x, int y, int state, int count) {
        this.hitFrame = false;
        Animation target = (Animation) this.cache.get(slot);

        if (target == null)
            return 0;

        if (state == -1) {
            target.finished = false;
            target.currentIndex = 0;
            return count;
        }

        if (count != 0 && target.finished) {
            target.finished = false;
            target.currentIndex = 0;
        }

        if (target != null) {
            target.setState(state, true);
            this.hitFrame = target.isCurrentBoxActive();

            switch (count) {
                case -1:
                    target.draw(g, x, y);
                    break;
                case 0:
                    target.drawNoAdvance(g, x, y);
                    break;
                default:
                    target.drawNoAdvance(g, x, y);
                    if (target.advanceFrame()) {
                        count--;
                        if (count == 0) {
                            target.finished = true;
                            target.goToLastFrame();
                        }
                    }
                    break;
            }
        }
        return count;
    }


    public Animation get(int slot) {
        if (this.cache.containsKey(slot))
            return (Animation) this.cache.get(slot);
        return null;
    }


    /**
     * Unlike getOrCreate, a new Animation here is neither range-checked nor cached, and -1 yields
     * null.
     */
    public Animation lookupOrCreate(int groupId, int resourceId) {
        if (groupId == -1)
            return null;

        Animation target = get(groupId);
        if (target == null) {
            target = new Animation(resourceId, groupId);
        }
        return target;
    }


    /**
     * Releases every cached animation, then clears and drops the table; cache is null afterwards.
     */
    public void dispose() {
        Enumeration slots = this.cache.elements();
        while (slots.hasMoreElements()) {
            Animation slot = (Animation) slots.nextElement();
            slot.release();
            slot = null;
        }
        this.cache.clear();
        this.cache = null;
    }


    /**
     * Each entry is four values in this order: resourceId, slotKey, currentState, loop. load
     * reads them back in the same order.
     */
    public void save(DataOutputStream out) throws IOException {
        out.writeInt(this.cache.size());
        Enumeration slots = this.cache.elements();
        while (slots.hasMoreElements()) {
            Animation resource = (Animation) slots.nextElement();
            out.writeInt(resource.resourceId);
            out.writeInt(resource.slotKey);
            out.writeInt(resource.currentState);
            out.writeBoolean(resource.loop);
        }
    }


    /**
     * Entries are merged into the current cache: a key already present is reused, or rebuilt if it
     * has no zones, rather than added again.
     */
    public void load(DataInputStream in) throws IOException {
        int size = in.readInt();
        int resourceId = 0;
        int slotId = 0;
        int state = 0;
        boolean loop = false;
        Animation effect = null;

        for (int i = 0; i < size; i++) {
            resourceId = in.readInt();
            slotId = in.readInt();
            state = in.readInt();
            loop = in.readBoolean();
            // The second saved int becomes the slot key, and getOrCreate range-checks resourceId
            // against capacity.
            effect = getOrCreate(slotId, resourceId);
            effect.setState(state, loop);
        }
    }
}
