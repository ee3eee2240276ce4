import javax.microedition.lcdui.Canvas;

/**
 * Builds the text of the help screen: the moves of a match (GameState.getLabel) and the keys that
 * make them, named by the phone.
 */
public final class HintScreen
{
	public final String build( GameState state )
	{
		Canvas keys = GameMIDlet.getInstance().gameCanvas;
		String up = keys.getKeyName( keys.getKeyCode( Canvas.UP ) );
		String fire = keys.getKeyName( keys.getKeyCode( Canvas.FIRE ) );
		// down, left and right pick the G, F and C of a team
		String players = keys.getKeyName( keys.getKeyCode( Canvas.DOWN ) ) + " " + ResourceManager.getString( 130 ) + ", "
				+ keys.getKeyName( keys.getKeyCode( Canvas.LEFT ) ) + " " + ResourceManager.getString( 131 ) + ", "
				+ keys.getKeyName( keys.getKeyCode( Canvas.RIGHT ) ) + " " + ResourceManager.getString( 132 );
		// offense: a player's key passes to him, or drives when he has the ball; up passes inside
		return ResourceManager.getString( 87 )
				+ "\\n" + GameState.getLabel( 1 ) + ": " + players + ", " + up
				+ "\\n" + GameState.getLabel( 3 ) + ": " + players
				+ "\\n" + GameState.getLabel( 2 ) + ": " + fire
				// defense: double a player, guard the basket, jump
				+ "\\n\\n" + ResourceManager.getString( 88 )
				+ "\\n" + GameState.getLabel( 6 ) + ": " + players
				+ "\\n" + GameState.getLabel( 5 ) + ": " + up
				+ "\\n" + GameState.getLabel( 7 ) + ": " + fire;
	}

	/** A result changes nothing in the help. */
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
