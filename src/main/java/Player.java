/** One side of the match: a team of three. */
public final class Player
{
	public PlayerSlot[] pieces = new PlayerSlot[3];
	public int teamIndex;
	public boolean isUser;
	public boolean isCpu;
	public boolean startsWithBall;
	/** The side has the ball in this play: its readers ask under these three names. */
	public boolean leading;
	public boolean onBoard;
	public boolean ready;
	/** The side has shot in this play. */
	public boolean finished;
	/** Never set in a match: no side is held back. */
	public boolean locked;
	public int score;
	public int extraPoints;
	public int bonusPoints;
	/** Balls lost out of bounds, to a steal or to the shot clock. */
	public int penalties;
	/** Shots its players blocked. */
	public int blocks;
	/** The career totals after a match (games, wins, losses) that GameState.updateBest keeps. */
	public int level;
	public int lives;
	public int coins;

	/** A new match. */
	public final void reset()
	{
		leading     = false;
		onBoard     = false;
		ready       = false;
		finished    = false;
		locked      = false;
		score       = 0;
		extraPoints = 0;
		bonusPoints = 0;
		penalties   = 0;
		blocks      = 0;
		level       = 0;
		lives       = 0;
		coins       = 0;
	}

	public final boolean isFinished()
	{
		return finished;
	}

	/** The piece nearest to (x, y). */
	public final PlayerSlot slotAt( int x, int y )
	{
		PlayerSlot best = pieces[0];
		int bestDistance = GameState.distance( x, y, best.getX(), best.getY() );
		for( int i = 1; i < 3; i++ )
		{
			int distance = GameState.distance( x, y, pieces[i].getX(), pieces[i].getY() );
			if( distance < bestDistance )
			{
				best = pieces[i];
				bestDistance = distance;
			}
		}
		return best;
	}
}
