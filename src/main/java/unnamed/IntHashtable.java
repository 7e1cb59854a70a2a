/*
 * Maps int keys to objects through an array of singly linked HashEntry chains, starting with 11
 * buckets. find locates an entry by scanning one chain. put, remove and clear change the chains
 * and bump modCount, and put grows the array through rehash before it inserts. getBuckets and
 * getModCount give other classes in the package, such as the TableEnumerator that keys and
 * elements return, the array and the counter.
 */
package unnamed;

import java.util.Enumeration;

/**
 * Hashtable with int keys, chained in HashEntry buckets. keys() and elements() both walk the
 * values through TableEnumerator.
 */
public class IntHashtable {
    HashEntry[] buckets;
    int count;
    /**
     * Bumped when an entry is added or removed, on clear and on rehash, but not when put only
     * replaces a value.
     */
    int modCount;

    public IntHashtable() {
        this.buckets = new HashEntry[11];
    }

    static HashEntry[] getBuckets(IntHashtable table) {
        return table.buckets;
    }

    static int getModCount(IntHashtable table) {
        return table.modCount;
    }

    public int size() {
        return this.count;
    }

    public boolean containsKey(int key) {
        return find(key) != null;
    }

    public Object get(int key) {
        HashEntry e = find(key);
        return e == null ? null : e.value;
    }

    private HashEntry find(int key) {
        // Clearing the sign bit keeps the index non-negative: key -1 becomes 2147483647, which
        // lands in bucket 1 of 11.
        for (HashEntry e = this.buckets[(key & 0x7FFFFFFF) % this.buckets.length]; e != null; e = e.next) {
            if (e.key == key) {
                return e;
            }
        }
        return null;
    }

    public Object put(int key, Object value) {
        HashEntry e = find(key);
        if (e != null) {
            Object old = e.value;
            e.value = value;
            return old;
        }
        // Checked before inserting, so with 11 buckets the threshold is 11 * 3 / 4 = 8, and the
        // ninth new key grows the table to 23 buckets.
        if (this.count >= this.buckets.length * 3 / 4) {
            rehash();
        }
        // The index is taken after a possible rehash, because the bucket count may have just
        // changed.
        int index = (key & 0x7FFFFFFF) % this.buckets.length;
        this.buckets[index] = new HashEntry(key, key, value, this.buckets[index]);
        this.count++;
        this.modCount++;
        return null;
    }

    public Object remove(int key) {
        int index = (key & 0x7FFFFFFF) % this.buckets.length;
        // prev stays null while e is the chain's head, so removing the head repoints the bucket
        // itself.
        for (HashEntry e = this.buckets[index], prev = null; e != null; prev = e, e = e.next) {
            if (e.key == key) {
                if (prev == null) {
                    this.buckets[index] = e.next;
                } else {
                    prev.next = e.next;
                }
                this.count--;
                this.modCount++;
                return e.value;
            }
        }
        return null;
    }

    public void clear() {
        for (int i = 0; i < this.buckets.length; i++) {
            this.buckets[i] = null;
        }
        this.count = 0;
        this.modCount++;
    }

    /**
     * Rehashes into twice as many buckets.
     */
    public void rehash() {
        HashEntry[] old = this.buckets;
        this.buckets = new HashEntry[old.length * 2 + 1];
        for (int i = 0; i < old.length; i++) {
            // next is saved first, because pushing e onto its new chain overwrites e.next.
            for (HashEntry e = old[i]; e != null; ) {
                HashEntry next = e.next;
                int index = (e.key & 0x7FFFFFFF) % this.buckets.length;
                e.next = this.buckets[index];
                this.buckets[index] = e;
                e = next;
            }
        }
        this.modCount++;
    }

    public Enumeration keys() {
        return new TableEnumerator(this, 0, true);
    }

    public Enumeration elements() {
        return new TableEnumerator(this, 1, true);
    }
}
