/*
 * Plays a frame-table animation: setTable binds a FrameTable and restarts at frame 0, tick
 * accumulates elapsed time and follows nextFrames, and the accessors and draw read the per-frame
 * size, anchor, hit box and image for the current frame. setTable must be called before any method
 * that reads the table.
 */
import javax.microedition.lcdui.Graphics;

public final class Animator
{
	private FrameTable f;
	private short frame;
	private int tick;

	public Animator()
	{
		tick = 0;
	}

	public final int frameWidth()
	{
		return f.widths[ frame ];
	}

	public final int frameHeight()
	{
		return f.heights[ frame ];
	}

	public final int localX( int globalX )
	{
		return globalX - f.anchorX[ frame ];
	}

	public final int localY( int globalY )
	{
		return globalY - f.anchorY[ frame ];
	}

	public final int getFrame()
	{
		return frame;
	}

	public final void setFrame( int f )
	{
		frame = (short)f;
		tick = 0;
	}

	// advances to the next frame once the current frame's duration has passed;
	// a negative duration holds the frame
	public final void tick( int elapsed )
	{
		if( f.durations[ frame ] < 0 ) return;

		tick += elapsed;
		if( tick >= f.durations[ frame ] )
		{
			// Subtracting keeps the overshoot instead of zeroing it, so with duration 100 and tick
			// 130, 30 carries into the next frame; only one frame advances per call.
			tick -= f.durations[frame];
			frame = f.nextFrames[ frame ];
		}
	}

	public final void draw( Graphics g, int globalX, int globalY )
	{
		int x = localX( globalX );
		int y = localY( globalY );
		g.setClip( x, y, f.widths[ frame ], f.heights[ frame ] );

		g.drawImage( f.images[f.imageIndex[frame]], x - f.imageX[ frame ],  y, Graphics.LEFT | Graphics.TOP );
	}

	public final void setTable( FrameTable f )
	{
		this.f = f;
		tick = 0;
		frame = 0;
	}

	public final int hitX()
	{
		return f.hitX[ frame ];
	}

	public final int hitY()
	{
		return f.hitY[ frame ];
	}

	public final int hitW()
	{
		return f.hitW[ frame ];
	}
}
