/*
 * Holds a list of placed image frames read from a stream, stored in parallel arrays of length
 * count: per entry an image id, a frame and an x, y position. The constructor reads the records,
 * takes a reference on each image through ImageManager.acquire, and computes the union bounding
 * box; releaseAll or dispose gives those references back. replaceId swaps image ids while keeping
 * acquire and release paired, and originalIds keeps the ids as read so a swap can be undone.
 * tmpBounds is a static scratch Rect shared by every instance.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public class SpriteSet
{
	public int[] ids;
	public int[] originalIds;
	public byte[] frames;
	public byte[] offsetY;
	public byte[] flags;
	public short[] xPositions;
	public short[] yPositions;
	public Rect bounds;
	public int count;
	/**
	 * Its contents are only meaningful straight after a getFrameRect call, because every instance
	 * overwrites it.
	 */
	public static Rect tmpBounds = new Rect();

	public SpriteSet(DataInputStream stream)
	{
		this.readData( stream );
		this.acquireAll();
    	this.computeBounds();
	}
	
	public void getBounds( int index, Rect out )
	{
		ImageManager.getFrameRect( this.ids[ index ], this.frames[ index ], tmpBounds );
		out.x = this.xPositions[ index ];
		out.y = this.yPositions[ index ];
		out.width = tmpBounds.width;
		out.height = tmpBounds.height;
	}
	
	public void drawAt( int index, Graphics g, int viewX, int viewY )
	{
		ImageManager.drawFrame( g, this.ids[ index ], this.frames[ index ], this.xPositions[ index ] - viewX, this.yPositions[ index ] - viewY, 0 );
	}

	public void drawClipped( Graphics g, int viewX, int viewY, int viewWidth, int viewHeight )
	{
		for( int i = 0; i < this.count; ++i )
		{
			ImageManager.getFrameRect( this.ids[ i ], this.frames[ i ], tmpBounds );
			// Skips entries whose bottom edge is above the view top: y 10 with height 20 ends at
			// 30, which is less than viewY 40.
			if( this.yPositions[ i ] + tmpBounds.height < viewY )
			{
				continue;
			}

			if( this.yPositions[ i ] > viewY + viewHeight )
			{
				// Returning stops the whole loop, so every later entry is skipped as well; this
				// draws correctly only when entries are ordered by ascending y.
				return;
			}

			if( MathUtil.rectOverlap( viewX, viewY, viewWidth, viewHeight, this.xPositions[ i ], this.yPositions[ i ], tmpBounds.width, tmpBounds.height ) )
			{
				ImageManager.drawFrameClipped( g, this.ids[ i ], this.frames[ i ], this.xPositions[ i ] - viewX, this.yPositions[ i ] - viewY, tmpBounds.width, tmpBounds.height, 0 );
			}
		}

	}

	public void draw( Graphics g, int dx, int dy )
	{
		for( int i = 0; i < this.count; ++i )
		{
			ImageManager.getFrameRect( this.ids[ i ], this.frames[ i ], tmpBounds );
			ImageManager.drawFrameClipped( g, this.ids[ i ], this.frames[ i ], this.xPositions[ i ] + dx, this.yPositions[ i ] + dy, tmpBounds.width, tmpBounds.height, 0 );
		}

	}
	
	public void acquireAll()
	{
		for( int i = 0; i < this.count; ++i )
		{
			ImageManager.acquire( this.ids[ i ] );
		}

	}

	public void releaseAll()
	{
		for( int i = 0; i < this.count; ++i )
		{
			ImageManager.release( this.ids[ i ] );
		}

	}

    /**
     * During the scan, bounds.width and bounds.height hold the right and bottom edges rather than
     * sizes, and the final subtraction turns them into sizes. Example: entries at (10,5) sized
     * 20x10 and (40,0) sized 5x30 give edges x 10, y 0, right 45, bottom 30, so width 35 and
     * height 30. With no entries the result is an empty Rect.
     */
    private void computeBounds()
    {
        this.bounds = null;

        for( int i = 0; i < this.count; ++i )
        {
            ImageManager.getFrameRect( this.ids[ i ], this.frames[ i ], tmpBounds );

            if( this.bounds == null )
            {
                this.bounds = new Rect( this.xPositions[ i ], this.yPositions[ i ], this.xPositions[ i ] + tmpBounds.width, this.yPositions[ i ] + tmpBounds.height );
            }
            else
            {
                if( this.xPositions[ i ] < this.bounds.x )
                {
                    this.bounds.x = this.xPositions[ i ];
                }

                if( this.yPositions[ i ] < this.bounds.y )
                {
                    this.bounds.y = this.yPositions[ i ];
                }

                int right = this.xPositions[ i ] + tmpBounds.width;

                if( right > this.bounds.width )
                {
                    this.bounds.width = right;
                }

                int bottom = this.yPositions[ i ] + tmpBounds.height;

                if( bottom > this.bounds.height )
                {
                    this.bounds.height = bottom;
                }
            }
        }

        if( this.bounds == null )
        {
            this.bounds = new Rect();
        }
        else
        {
            this.bounds.width -= this.bounds.x;
            this.bounds.height -= this.bounds.y;
        }

    }

	public void dispose()
	{
		// Must run before the id arrays are dropped, because releaseAll reads ids.
		this.releaseAll();
		this.ids = null;
		this.originalIds = this.ids;
		this.frames = null;
		this.offsetY = null;
		this.flags = null;
		this.xPositions = null;
		this.yPositions = null;
		this.bounds = null;
	}

	/**
	 * Each record is 9 bytes: id as unsigned byte, frames, offsetY, flags, one ignored byte, then
	 * x and y as shorts. Errors are swallowed and leave any remaining entries zero.
	 */
	private void readData( DataInputStream stream )
	{
		try
		{
			this.count = stream.readShort();
			this.ids = new int[ this.count ];
			this.originalIds = new int[ this.count ];
			this.frames = new byte[ this.count ];
			this.offsetY = new byte[ this.count ];
			this.flags = new byte[ this.count ];
			this.xPositions = new short[ this.count ];
			this.yPositions = new short[ this.count ];

			for( int i = 0; i < this.count; ++i )
			{
				this.originalIds[ i ] = stream.readUnsignedByte();
				this.ids[ i ] = this.originalIds[ i ];
				this.frames[ i ] = stream.readByte();
				this.offsetY[ i ] = stream.readByte();
				this.flags[ i ] = stream.readByte();
				// skipped byte
				stream.readByte();
				this.xPositions[ i ] = stream.readShort();
				this.yPositions[ i ] = stream.readShort();
			}

		}
		catch( Exception e )
		{
		}

	}

	/**
	 * A newId of -1 puts every entry back to its original id; otherwise each entry whose original
	 * id equals id switches to newId. Matching on originalIds means a later swap of the same id
	 * replaces the earlier one. The old image is released before the new one is acquired, so each
	 * entry keeps exactly one reference.
	 */
	public void replaceId( int id, int newId )
	{
		int i;
		if( newId == -1 )
		{
			for( i = 0; i < this.count; ++i )
			{
				ImageManager.release( this.ids[ i ] );
				this.ids[ i ] = this.originalIds[ i ];
				ImageManager.acquire( this.ids[ i ] );
			}

		}
		else
		{
			for( i = 0; i < this.count; ++i )
			{
				if( this.originalIds[ i ] == id )
				{
					ImageManager.release( this.ids[ i ] );
					this.ids[ i ] = newId;
					ImageManager.acquire( newId );
				}
			}

		}
	}
}
