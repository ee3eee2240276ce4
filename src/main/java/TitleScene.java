public final class TitleScene extends Scene2
{
	public TitleScene( GameState owner )
	{
		super( owner );
		elapsed  = 0;
		// duration is 1281; advance then always moves to scene 1.
		duration = 1 + 1280;
		speed    = MathUtil.toFixed( 10 );
		index    = 0;
	}

	public final void advance()
	{
		game.setScene( 1 );
	}
}
