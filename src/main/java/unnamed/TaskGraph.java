/*
 * Tracks a byte state per task and creates TaskData nodes on demand. State 1 is set by load and
 * enable, 2 by activate, 3 once meetsRequirements passes in activate or acquire, and 4 by
 * deactivate. activeIds holds the ids in state 2 or 3 in the order they were activated, and
 * activeCount is its length. load must run first, which the constructor does through loadDefault,
 * because it sizes nodes, states and activeIds. save writes the states plus each active node's
 * data, and restore reads them back into arrays of the same size.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class TaskGraph
{
	public int size;
	public TaskData[] nodes;
	public byte[] states;
	public int activeCount;
	public int[] activeIds;
	public int mark = 0;
	
	public TaskGraph()
	{
		loadDefault();
	}
	
	public void save( DataOutputStream out ) throws IOException
	{
		// Writes size, then the whole states array, then each active id followed by that node's
		// own data, in activeIds order.
		out.writeInt( this.size );
		out.write( this.states );
		out.writeInt( this.activeCount );

		for( int i = 0; i < this.activeCount; ++i )
		{
			out.writeInt( this.activeIds[ i ] );
			this.nodes[ this.activeIds[ i ] ].save( out );
		}

	}

	public void restore( DataInputStream in ) throws IOException
	{
		int count = in.readInt();
		// Reads into the array that load allocated, so count must not exceed size.
		in.read( this.states, 0, count );
		this.activeCount = 0;

		// Recreates fresh nodes for states 1 to 3. The activeIds built here is then overwritten by
		// the saved list, which also decides which nodes receive their saved data.
		for( int i = 0; i < count; ++i )
		{
			if( this.states[ i ] == 2 || this.states[ i ] == 3 )
			{
				this.nodes[ i ] = new TaskData( i );
				this.activeIds[ this.activeCount++ ] = i;
			}

			if( this.states[ i ] == 1 )
			{
				this.nodes[ i ] = new TaskData( i );
			}
		}

		this.activeCount = in.readInt();

		for( int i = 0; i < this.activeCount; ++i )
		{
			this.activeIds[ i ] = in.readInt();
			this.nodes[ this.activeIds[ i ] ].load( in );
		}

	}

	public boolean enable( int id )
	{
		if( id >= 0 && id < this.size )
		{
			this.states[ id ] = 1;
			if( this.nodes[ id ] == null )
			{
				this.nodes[ id ] = new TaskData( id );
			}

			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * States 2, 3 and 4 are ignored. The node is created before meetsRequirements, which reads
	 * nodes[id].
	 */
	public void activate( Role role, int id )
	{
		if( this.states[ id ] != 2 && this.states[ id ] != 3 && this.states[ id ] != 4 )
		{
			if( this.nodes[ id ] == null )
			{
				this.nodes[ id ] = new TaskData( id );
			}

			this.states[ id ] = 2;
			if( this.meetsRequirements( id, role, this.nodes[ id ].giverGroup ) )
			{
				this.states[ id ] = 3;
			}

			// Appended to the end of activeIds whether the state ends as 2 or 3.
			this.activeIds[ this.activeCount++ ] = id;
		}
	}

	/**
	 * Removes id from activeIds by shifting later entries one place left, so activation order is
	 * kept. An id that is not in the list only has its state set to 4.
	 */
	public void deactivate( int id )
	{
		this.states[ id ] = 4;

		for( int i = 0; i < this.activeCount; ++i )
		{
			if( this.activeIds[ i ] == id )
			{
				for( int j = i; j < this.activeCount - 1; ++j )
				{
					this.activeIds[ j ] = this.activeIds[ j + 1 ];
				}

				--this.activeCount;
				break;
			}
		}

	}

	/**
	 * Stat 1 must be at least the node's offerLevel and key must equal its giverGroup. Nodes are created
	 * lazily here.
	 */
	public boolean isCandidate( int id, Role role, int key )
	{
		int level = role.stats.getValue( ( byte )1 );
		if( this.states[ id ] == 1 )
		{
			if( this.nodes[ id ] == null )
			{
				this.nodes[ id ] = new TaskData( id );
			}

			if( level >= this.nodes[ id ].offerLevel && key == this.nodes[ id ].giverGroup )
			{
				return true;
			}
		}

		return false;
	}

	/**
	 * Ignores role and the task's state and only compares key with the node's giverGroup.
	 */
	public boolean hasOwner( int id, Role role, int key )
	{
		if( this.nodes[ id ] == null )
		{
			this.nodes[ id ] = new TaskData( id );
		}

		if( key == this.nodes[ id ].giverGroup )
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	public boolean hasCandidate( Role role, int key )
	{
		for( int i = 0; i < this.nodes.length; ++i )
		{
			if( this.states[ i ] == 1 && this.isCandidate( i, role, key ) )
			{
				return true;
			}
		}

		return false;
	}

	public boolean hasActiveOwner( Role role, int key )
	{
		for( int i = 0; i < this.nodes.length; ++i )
		{
			if( ( this.states[ i ] == 2 || this.states[ i ] == 3 ) && this.hasOwner( i, role, key ) )
			{
				return true;
			}
		}

		return false;
	}

	public boolean isActive( int id )
	{
		if( id >= 0 && id < this.states.length )
		{
			return this.states[ id ] == 2 || this.states[ id ] == 3;
		}
		else
		{
			return false;
		}
	}

	/**
	 * A target of -1 skips the turnInGroup check. A negative moneyChange is a cost against stat 12: -50
	 * needs stat 12 of at least 50.
	 */
	public boolean meetsRequirements( int id, Role role, int target )
	{
		if( role.stats.getValue( ( byte )1 ) < this.nodes[ id ].completeLevel )
		{
			return false;
		}
		else if( target != -1 && target != this.nodes[ id ].turnInGroup )
		{
			return false;
		}
		else if( !MainCanvas.instance.gameState.listMenu.meetsRequirements( this.nodes[ id ].itemIds, this.nodes[ id ].itemCounts ) )
		{
			return false;
		}
		else if( this.nodes[ id ].moneyChange < 0 && role.stats.getValue( ( byte )12 ) + this.nodes[ id ].moneyChange < 0 )
		{
			return false;
		}
		else
		{
			if( this.nodes[ id ].monsterIds != null && this.nodes[ id ].monsterIds.length > 0 )
			{
				// Each progress entry must reach the matching monsterCounts entry: progress {3,5}
				// against counts {3,6} fails on the second.
				for( int i = 0; i < this.nodes[ id ].monsterIds.length; ++i )
				{
					if( this.nodes[ id ].progress[ i ] < this.nodes[ id ].monsterCounts[ i ] )
					{
						return false;
					}
				}
			}

			return true;
		}
	}

	/**
	 * Forward returns the lowest id in state 2 or 3 that passes meetsRequirements and marks it 3.
	 * Backward scans from the highest id and returns the first state-3 id it reaches without
	 * checking again, otherwise the first state-2 id that now passes. Returns -1 when nothing
	 * qualifies.
	 */
	public int acquire( Role role, int target, boolean forward )
	{
		int i;
		if( forward )
		{
			for( i = 0; i < this.size; ++i )
			{
				if( ( this.states[ i ] == 2 || this.states[ i ] == 3 ) && this.meetsRequirements( i, role, target ) )
				{
					this.states[ i ] = 3;
					return i;
				}
			}
		}
		else
		{
			for( i = this.size - 1; i >= 0; --i )
			{
				if( this.states[ i ] == 3 )
				{
					return i;
				}

				if( ( this.states[ i ] == 2 || this.states[ i ] == 3 ) && this.meetsRequirements( i, role, target ) )
				{
					this.states[ i ] = 3;
					return i;
				}
			}
		}

		return -1;
	}

	public int findActive( int key )
	{
		for( int i = 0; i < this.size; ++i )
		{
			// Only state 2 matches, so tasks already in state 3 are not returned.
			if( this.states[ i ] == 2 && this.nodes[ i ].giverGroup == key )
			{
				return i;
			}
		}

		return -1;
	}

	public int findCandidate( Role role, int key, boolean forward )
	{
		int i;
		if( forward )
		{
			for( i = 0; i < this.size; ++i )
			{
				if( this.states[ i ] == 1 && this.isCandidate( i, role, key ) )
				{
					return i;
				}
			}
		}
		else
		{
			for( i = this.size - 1; i >= 0; --i )
			{
				if( this.states[ i ] == 1 && this.isCandidate( i, role, key ) )
				{
					return i;
				}
			}
		}

		return -1;
	}

	public byte getState( int id )
	{
		return this.states[ id ];
	}

	/**
	 * Returns -1 when the task is not in state 2, -2 when itemId is not among its required items,
	 * and otherwise the required count for that item.
	 */
	public int lookupValue( int id, int itemId )
	{
		if( this.states[ id ] != 2 )
		{
			return -1;
		}
		else
		{
			TaskData task = this.nodes[ id ];

			for( int i = 0; i < task.itemIds.length; ++i )
			{
				if( task.itemIds[ i ] == itemId )
				{
					return task.itemCounts[ i ];
				}
			}

			return -2;
		}
	}

	/**
	 * The resource starts with a short count followed by one byte per task; only a byte of 1 makes
	 * a task available and creates its node.
	 */
	public void load( String path ) throws IOException
	{
		DataInputStream stream = ResourceLoader.openResource( path );
		this.size = stream.readShort();
		this.nodes = new TaskData[ this.size ];
		this.states = new byte[ this.size ];
		this.activeIds = new int[ this.size ];

		for( int i = 0; i < this.size; ++i )
		{
			if( stream.readByte() == 1 )
			{
				this.states[ i ] = 1;
				this.nodes[ i ] = new TaskData( i );
			}
			else
			{
				this.states[ i ] = 0;
			}
		}

		stream.close();
		stream = null;
	}

	public void loadDefault()
	{
		try
		{
			// Any failure is swallowed, and arrays already allocated keep whatever had been read
			// up to that point.
			this.load( "/Task/task" );
		}
		catch( Exception e )
		{
		}

	}

	public void release()
	{
		for( int i = 0; i < this.size; ++i )
		{
			if( this.nodes[ i ] != null )
			{
				this.nodes[ i ].release();
				this.nodes[ i ] = null;
			}
		}

		this.nodes = null;
		this.states = null;
		this.activeIds = null;
	}
}
