/*
 * One node of a chained hash table with int keys: it keeps the cached hash, key, value and the
 * next node in the same bucket.
 */
package unnamed;

class HashEntry
{
  int hash;
  int key;
  Object value;
  HashEntry next;

  protected HashEntry(int hash, int key, Object value, HashEntry next)
  {
    this.hash = hash;
    this.key = key;
    this.value = value;
    this.next = next;
  }

  public int hashCode()
  {
    // A null value adds 0, so only the stored hash counts.
    return this.hash ^ (this.value == null ? 0 : this.value.hashCode());
  }

  public String toString()
  {
    return this.key + "=" + this.value;
  }
}
