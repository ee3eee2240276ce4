import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

/**
 * Frames of an animation, read from a stream: a short frame count, then per frame the image
 * index, the x of the frame in that image, width, height, anchor x and y, duration in ms (-1
 * holds the frame), the next frame, and the hit box x, y and width (shorts).
 */
public final class FrameTable
{
	public Image[] images;
	/** Images filled in after loading; build() makes them the table's images. */
	public Image[] frames;
	public short[] imageIndex;
	public short[] imageX;
	public short[] widths;
	public short[] heights;
	public short[] anchorX;
	public short[] anchorY;
	public short[] durations;
	public short[] nextFrames;
	public short[] hitX;
	public short[] hitY;
	public short[] hitW;

	public FrameTable( Image[] images, int count, DataInputStream in )
	{
		this.images = images;
		frames = new Image[ count ];
		try
		{
			int n = in.readShort();
			imageIndex = new short[ n ];
			imageX     = new short[ n ];
			widths     = new short[ n ];
			heights    = new short[ n ];
			anchorX    = new short[ n ];
			anchorY    = new short[ n ];
			durations  = new short[ n ];
			nextFrames = new short[ n ];
			hitX       = new short[ n ];
			hitY       = new short[ n ];
			hitW       = new short[ n ];
			for( int i = 0; i < n; i++ )
			{
				imageIndex[i] = in.readShort();
				imageX[i]     = in.readShort();
				widths[i]     = in.readShort();
				heights[i]    = in.readShort();
				anchorX[i]    = in.readShort();
				anchorY[i]    = in.readShort();
				durations[i]  = in.readShort();
				nextFrames[i] = in.readShort();
				hitX[i]       = in.readShort();
				hitY[i]       = in.readShort();
				hitW[i]       = in.readShort();
			}
		}
		catch( Exception e )
		{
		}
	}

	public final void build()
	{
		images = frames;
	}
}
