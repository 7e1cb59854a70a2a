/*
 * Enumerates the values of an IntHashtable. It walks the bucket array taken at construction from
 * the last bucket to the first, following each bucket's chain through next. hasMoreElements and
 * nextElement skip empty buckets the same way and store where they stopped, so either can be
 * called first. nextElement throws NullPointerException once no entry remains.
 */
package unnamed;

import java.util.Enumeration;

class TableEnumerator implements Enumeration {
    HashEntry[] nodes;
    int index;
    HashEntry nextNode;
    HashEntry lastNode;
    int flags;
    boolean skipEmpty;
    protected int expectedCount;
    private final IntHashtable table;

    TableEnumerator(IntHashtable hashtable, int n, boolean skipEmpty) {
        table = hashtable;
        nodes = IntHashtable.getBuckets(table);
        // Starts past the end; the pre-decrement in both loops makes bucket 0 the last one read.
        index = nodes.length;
        nextNode = null;
        lastNode = null;
        expectedCount = IntHashtable.getModCount(table);
        flags = n;
        this.skipEmpty = skipEmpty;
    }

    public boolean hasMoreElements() {
        HashEntry nextNode = this.nextNode;
        int index = this.index;
        HashEntry[] nodes = this.nodes;
        while(nextNode == null && index > 0) {
            --index;
            nextNode = nodes[index];
        }
        this.nextNode = nextNode;
        this.index = index;
        return nextNode != null;
    }

    public Object nextElement() {
        HashEntry nextNode = this.nextNode;
        int index = this.index;
        HashEntry[] nodes = this.nodes;
        while(nextNode == null && index > 0) {
            --index;
            nextNode = nodes[index];
        }
        this.nextNode = nextNode;
        this.index = index;
        if (nextNode == null) {
            throw new NullPointerException();
        }
        HashEntry entry;
        this.lastNode = entry = this.nextNode;
        this.nextNode = entry.next;
        return entry.value;
    }
}
