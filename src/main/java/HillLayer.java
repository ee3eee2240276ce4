import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class HillLayer
{
	private static final int BASE_Y = MathUtil.toFixed( 40 );
	private static final int START_X  =  MathUtil.toFixed( 17 );
	private static final int START_Y  =  MathUtil.toFixed( 23 );
	private static final int END_X  = MathUtil.toFixed( 8 );
	private static final int END_Y  =  MathUtil.toFixed( 20 );

	private GameState owner;
	private short slopeTable[] = new short[54];
	private int groundY;
	private Image[] images;
	private int imageWidth;
	private int imageHeight;

	public HillLayer( GameState owner )
	{
		this.owner   = owner;
		this.groundY = 0;
		buildSlopeTable();
	}

	// Draws the four images as a 2x2 grid anchored at the ground line.
	public final void draw( Graphics g, int offsetX, int offsetY )
	{
				 //image1

				 int x1, y1;
				 x1 = - 10 - offsetX;
				 y1 = groundY - offsetY - 0;

				 //image2

				 int x2, y2;
				 x2 = - 10 - offsetX + imageWidth;
				 y2 = groundY - offsetY - 0;

				 //image3

				 int x3, y3;
				 x3 = - 10 - offsetX;
				 y3 = groundY - offsetY + imageHeight - 0;

				 //image4

				 int x4, y4;
				 x4 = - 10 - offsetX + imageWidth;
				 y4 = groundY - offsetY + imageHeight - 0;

				 // Anchor 20 is Graphics.TOP | Graphics.LEFT, so each position is the image's
				 // top-left corner.
				 g.drawImage( images[0], x1, y1, 20 );
				 g.drawImage( images[1], x2, y2, 20 );
				 g.drawImage( images[2], x3, y3, 20 );
				 g.drawImage( images[3], x4, y4, 20 );
				 return;	

	}
	private static final int OUTERFRAMES = 66;
	private static final int FILLFRAMES = 54;

	public final void setImages( Image[] images )
	{
		this.images = images;
		if( this.images == null ) return;

		this.images[0].getHeight();
		this.images[2].getHeight();
		// Size comes from images[0] alone; draw assumes at least four images of that size.
		imageWidth = this.images[0].getWidth() ;
		imageHeight = this.images[0].getHeight();
		// owner.banner must already exist when images are set.
		groundY = owner.banner.getTop() - 6;
	}

	/**
	 * Maps a horizontal game position at the given depth to a screen x
	 * coordinate, scaled by the slope width at that depth.
	 */
	public final int offsetFor( int gameX, int gameY )
	{
		int   hillX, hillH, scale;

		hillX = MathUtil.toInt( gameY );
		if( hillX < 0 ) hillX = 0;
		else if( hillX >= FILLFRAMES ) hillX = FILLFRAMES -1;
		// Table entries are capped at 61, so hillH runs from 177 (entry 0) to 177 + 123*61/53 =
		// 318.
		hillH = 177 + ( 123 * slopeTable[hillX] ) / ( FILLFRAMES-1 );

		// clamp the horizontal position to the playing field
		if( gameX < -MathUtil.toFixed( 25 ) )
		{
			gameX = -MathUtil.toFixed( 25 );
		}
		else if( gameX > MathUtil.toFixed( 25 ) )
		{
			gameX =  MathUtil.toFixed( 25 ) ;
		}
		// Shifts -25..25 to 0..50, so scale spans 0..hillH before centring on screen.
		gameX += MathUtil.toFixed( 25 );
		scale = ( hillH * gameX  )/ 50;
		return MathUtil.toInt( scale ) + ( GameMIDlet.screenWidth - hillH )/ 2;
	}

	public final int heightAt( int gameY )
	{
		// Doubling first makes each table entry cover half a unit of gameY.
		int x = gameY * 2;
		int i = MathUtil.toInt( x );
		if( i < 0 ) i = 0;
		else if( i >= FILLFRAMES ) i = FILLFRAMES -1;
		int baseY = 125;
		return baseY + slopeTable[i];
	}

	public final int scaledAt( int gameY, int heightBehind )
	{
		int   toA8, toFactor;

		if( heightBehind < 0 ) heightBehind = 0;
		toFactor = heightBehind * 58;

		toA8 = MathUtil.toInt( toFactor )/ 10;
		return toA8;
	}

	/**
	 * For each of 54 evenly spaced rows, records the step (of 66) at which the projected slope
	 * edge first drops below that row.
	 */
	private final void buildSlopeTable()
	{
		int startX, startY, yy;
		int endY, dot, topY;

		startX = START_X;
		startY = START_Y;

		int[] origSlopeTableY = new int[OUTERFRAMES];

		int i;

		// project the slope edge for each step between the start and end points
		for( i = 0; i < OUTERFRAMES; i++ )
		{
			yy = MathUtil.div( MathUtil.mul( startX, BASE_Y ), BASE_Y - startY );
			origSlopeTableY[i] = yy;
			startX += ( END_X - START_X ) / OUTERFRAMES;
			startY += ( END_Y - START_Y ) / OUTERFRAMES;
		}

		startX = START_X;
		startY = START_Y;

		yy = MathUtil.div( MathUtil.mul( startX, BASE_Y ), BASE_Y - startY );
		endY =    MathUtil.div( MathUtil.mul( END_X, BASE_Y ), BASE_Y - END_Y );

		dot =  ( endY - yy ) / FILLFRAMES;
		topY = yy;

		// for each fill row, find the step at which the projected edge crosses it
		for( i = 0; i < FILLFRAMES; i++ )
		{
			for( int i2 = 0; i2 < OUTERFRAMES - 1; i2++ )
			{
				if( origSlopeTableY[i2] >= topY && origSlopeTableY[i2+1] < topY )
				{
					slopeTable[i] = (short)i2;
					break;
				}
				if( i2 == OUTERFRAMES-2 )
				{
					// No crossing found: falls back to the last step, which the cap below lowers
					// to 61.
					slopeTable[i] = OUTERFRAMES-1;
					break;
				}
			}
			topY += dot;
		}
		for( i = 0; i < FILLFRAMES; i++ )
		{
			if( slopeTable[i] > OUTERFRAMES-5 )
			{
				slopeTable[i] = OUTERFRAMES-5;
			}
		}
	}
}
