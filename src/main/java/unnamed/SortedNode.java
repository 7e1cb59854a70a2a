/*
 * Doubly linked list kept in ascending key order behind a head node that insert is called on;
 * insert links a new node before the first node whose key is equal or larger, or after the last
 * one, and clear unlinks the chain starting from the head. count is a static tally of insert calls
 * across all lists.
 */
package unnamed;

// 线性链表的结构 (链表在开始的时候有一个对用户无意义的头结点)
public class SortedNode {
	public int index;
	public int kind;
	public int key;	// 排序用的键

	public static int count = 0; // 插入的次数
	public SortedNode prev = null, next = null;   // 前驱后驱

	// 类的无参构造器
	public SortedNode(){

	}
	// 类的带参构造器
	public SortedNode(int index, byte kind, int key) {
		this.index = index;
		this.kind = kind;
		this.key = key;
	}


	// 按 key 从小到大插入新节点
	public void insert(int index, byte kind, int key) {
		count++;
		this.index = index;
		this.kind = kind;
		this.key = key;
		SortedNode s = new SortedNode(index, kind, key);
		if (this.next == null) {
			this.next = s;
			return;
		}
		for (SortedNode p = this.next; p != null; p = p.next) {
			// Ties go before existing equal keys: inserting key 5 into 3,5,8 gives 3, new 5, 5, 8.
			if (s.key <= p.key) {
				if (p.prev != null) {
					p.prev.next = s;
					s.prev = p.prev;
					p.prev = s;
					s.next = p;
				} else {
					// The first data node has no prev, because the head links to it without a back
					// link, so the head's next is rewired here instead.
					p.prev = s;
					s.next = p;
					this.next = s;
				}
				break;
			} else if (p.next == null) {
				s.prev = p;
				p.next = s;
				break;
			}
		}
	}
	public void clear() {
		SortedNode p = null;
		for(; this.next != null; this.next = p) {
			p = this.next.next;
			this.next = null;
		}
		p = null;
	}
}
