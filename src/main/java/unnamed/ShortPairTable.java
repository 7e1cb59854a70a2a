/*
 * Holds keys and values as two parallel short arrays of one fixed size; the getters return entries
 * by index as ints.
 */
package unnamed;

public class ShortPairTable
{	
	public short[] keys;
	public short[] values;
	public int size;

	public ShortPairTable(int size)
	{
		this.size = size;
		keys = new short[size];
		values = new short[size];
	}

	public int getSize() { return size; }
	public int getValue(int i) { return values[i]; }
	public int getKey(int i)   { return keys[i];  }
}
