import javax.microedition.lcdui.Graphics;

/** The match view. */
public final class FrontView
{
	public int cellWidth;
	public int cellHeight;
	public int cellGap;
	private GameState state;
	private CityHoops game;

	public FrontView( GameState state, CityHoops game )
	{
		this.state = state;
		this.game  = game;
	}

	public final void start()
	{
	}

	public final void stop()
	{
	}

	public final void dispose()
	{
	}

	public final void tick( int delta, int time )
	{
	}

	public final void paint( Graphics g, boolean full )
	{
	}

	public final void onKeyPressed( int key )
	{
	}

	public final void onKeyReleased( int key )
	{
	}

	public final void onKey( int type, int code )
	{
	}

	public final void paintTeamList( Graphics g, int cursor, boolean flag, int team, int mode )
	{
	}
}
