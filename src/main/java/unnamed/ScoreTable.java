/*
 * Keeps one integer per slot, each held in a PackedColor entry inside an IntHashtable, and can
 * write the table out or read it back as a count followed by slot and value pairs. setRgb and
 * setValue both update an existing entry in place or create one for a new slot. getValue returns 0
 * for a slot that has no entry. load merges into the current table without clearing it first.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;

public class ScoreTable
{
	public IntHashtable store = new IntHashtable();
	
	public int setRgb( int slot, int red, int green, int blue )
	{
		PackedColor entry;
		if( this.store.containsKey( slot ) )
		{
			entry = ( PackedColor )this.store.get( slot );
			entry.setRgb( red, green, blue );
		}
		else
		{
			entry = new PackedColor( slot, red, green, blue );
			this.store.put( slot, entry );
		}

		return entry.rgb;
	}
	
	public int setValue( int slot, int value )
	{
		PackedColor entry;
		if( this.store.containsKey( slot ) )
		{
			entry = ( PackedColor )this.store.get( slot );
			entry.rgb = value;
		}
		else
		{
			entry = new PackedColor( slot, 0, 0, 0 );
			entry.rgb = value;
			this.store.put( slot, entry );
		}

		return entry.rgb;
	}
	
	public int getValue( int slot )
	{
		return this.store.containsKey( slot ) ? ( ( PackedColor )this.store.get( slot ) ).rgb : 0;
	}

	public void dispose()
	{
		this.store.clear();
		this.store = null;
	}

	public void save( DataOutputStream out ) throws IOException
	{
		out.writeInt( this.store.size() );
		Enumeration entries = this.store.elements();

		while( entries.hasMoreElements() )
		{
			PackedColor entry = ( PackedColor )entries.nextElement();
			out.writeInt( entry.slot );
			out.writeInt( entry.rgb );
		}

	}

	public void load( DataInputStream in ) throws IOException
	{
		int count = in.readInt();

		for( int i = 0; i < count; ++i )
		{
			// Java evaluates arguments left to right, so the slot is read before its value, which
			// matches the order save writes them in.
			this.setValue( in.readInt(), in.readInt() );
		}

	}
}
