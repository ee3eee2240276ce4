/** Builds the text of the help screen. */
public final class HintScreen
{
	public final String build( GameState state )
	{
		return "";
	}

	public final void showHint( int team )
	{
	}

	public final void hideHint( int team )
	{
	}

	public final void reset()
	{
	}
}
