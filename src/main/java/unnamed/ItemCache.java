/*
 * Keeps at most one loaded GoodsItem per id from 0 to size-1, each with a reference count. A slot
 * loads its item from the resource the first time it is acquired, and dispose releases every
 * loaded item.
 */
package unnamed;

public class ItemCache {
    public int size;
    private GoodsItem[] items;
    public int[] refCounts;

    public ItemCache(int size) {
        this.size = size;
        this.items = new GoodsItem[size];
        this.refCounts = new int[size];
    }

    /**
     * Only a zero count triggers a load; every call raises the count and returns the shared
     * object.
     */
    public GoodsItem acquire(int id) {
        if (id < 0 || id >= this.size) {
            return null;
        }
        if (this.refCounts[id] == 0) {
            this.items[id] = new GoodsItem(id);
            ++this.refCounts[id];
        } else {
            ++this.refCounts[id];
        }
        return this.items[id];
    }

    /**
     * Unlike acquire, a slot that is already loaded is returned without raising its count.
     */
    public GoodsItem getOrAcquire(int id, boolean preloadSound) {
        if (id < 0 || id >= this.refCounts.length) {
            return null;
        }
        if (this.refCounts[id] > 0) {
            return this.items[id];
        }
        return this.acquire(id);
    }

    public void dispose() {
        for (int i = 0; i < this.size; ++i) {
            if (this.items[i] == null) continue;
            this.items[i].release();
            this.refCounts[i] = 0;
            this.items[i] = null;
        }
        this.items = null;
        this.refCounts = null;
    }

    /**
     * Scans ids startId to endId inclusive and writes id+1 for each match, then a 0 terminator.
     * For example, ids 3 to 5 with only 4 matching write 5 then 0 and return 1. list needs count+1
     * free slots from outIndex.
     */
    public int findMatching(int filterType, int startId, int endId, int outIndex, int[] list) {
        int count = 0;
        int id = startId;
        while (id <= endId) {
            GoodsItem item = this.getOrAcquire(id, true);
            if (item.getAttribute((byte) 13) == filterType) {
                list[outIndex++] = id + 1;
                ++count;
            }
            ++id;
        }
        list[outIndex] = 0;
        return count;
    }
}
