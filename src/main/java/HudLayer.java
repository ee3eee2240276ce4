/** Turn state of the match: clocks and the CPU's helpers. */
public final class HudLayer implements InputListener
{
	public int stance = 3;
	public int chargeLevel;
	public int cooldown;
	public int feintCooldown;
	public int guardCooldown;
	public boolean guarded;
	public int moveTimer;
	public int pendingAction;
	public int roll;
	public int[] stanceHistory = new int[3];
	public int[] stanceOwners = new int[3];
	private GameState game;

	public HudLayer( GameState game )
	{
		this.game = game;
	}

	public final void onEvent( int type, int code )
	{
	}

	public final int countOf( int column )
	{
		return 0;
	}

	public final boolean isVisible()
	{
		return true;
	}

	public final int distanceBetween( int x0, int y0, int x1, int y1 )
	{
		return GameState.distanceSquared( x0, y0, x1, y1 );
	}

	public final int distanceTo( int x, int y )
	{
		return 0;
	}

	public final int pickStrength( int side, int piece, boolean a, boolean b )
	{
		return 0;
	}

	public final int rollCooldown()
	{
		return 1;
	}

	public final int stanceOf( int potential, boolean cpu, int level )
	{
		return potential;
	}

	public final int tierFor( int side, byte zone )
	{
		return zone;
	}
}
