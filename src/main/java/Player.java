/** One side of the match: a team of three. */
public final class Player
{
	public PlayerSlot[] pieces = new PlayerSlot[3];
	public int teamIndex;
	public boolean isUser;
	public boolean isCpu;
	public boolean startsWithBall;
	public boolean leading;
	public boolean finished;
	public boolean locked;
	public boolean onBoard;
	public boolean ready;
	public int score;
	public int extraPoints;
	public int bonusPoints;
	public int penalties;
	public int scoreCount;
	public int level;
	public int lives;
	public int coins;

	public final void reset()
	{
	}

	public final boolean isFinished()
	{
		return finished;
	}

	public final PlayerSlot slotAt( int x, int y )
	{
		return pieces[0];
	}
}
