/**
 * Turn state of a play: the CPU's charge and timers, and the marks of the defending side, which
 * the defensive cues change. Also the CPU's helpers that measure the court.
 */
public final class TurnState implements EventListener
{
	/** The hoop's distance from the baseline (Ball's hoopY). */
	public static final int HOOP_Y = MathUtil.toFixed( 5 );

	/** Piece the CPU charges a shot with; 3 while none. */
	public int shooter = 3;
	/** The charge the CPU lets go at (0, 601, 1501 or 3201: a band of PlayerSlot.value()). */
	public int chargeLevel;
	/** CPU ticks before a deferred action. */
	public int cooldown;
	public int feintCooldown;
	public int guardCooldown;
	/** A defender guards the basket. */
	public boolean guarded;
	public int moveTimer;
	public int pendingAction;
	/** How closely the ball's holder was marked when it caught the ball (pickStrength). */
	public int markedAtCatch;
	/** Per defender: its stance (0 on its own man, 1 doubling, 3 guarding the basket)... */
	public int[] stances = new int[3];
	/** ...and the attacker it marks. */
	public int[] markedAttackers = new int[3];
	private GameState game;

	public TurnState( GameState game )
	{
		this.game = game;
		reset();
	}

	/** A new play: every defender on its own man, the CPU undecided. */
	public final void reset()
	{
		shooter       = 3;
		chargeLevel   = 0;
		cooldown      = 0;
		feintCooldown = 0;
		guardCooldown = 0;
		moveTimer     = 0;
		pendingAction = 0;
		markedAtCatch = 0;
		ownMen();
	}

	private void ownMen()
	{
		for( int d = 0; d < 3; d++ )
		{
			markedAttackers[d]  = d;
			stances[d] = 0;
		}
		guarded = false;
	}

	/** Catches refresh markedAtCatch; cues 25, 23 and 24 double attacker 0, 1 and 2, cue 26 guards the basket. */
	public final void onEvent( int type, int code )
	{
		switch( type )
		{
			case 10:
			case 35:
			{
				PlayerSlot t = game.ball.getTarget();
				if( t != null )
				{
					markedAtCatch = pickStrength( t.getIndex(), t.getColumn(), false, false );
				}
				break;
			}
			case 23:
				mark( 1 );
				break;
			case 24:
				mark( 2 );
				break;
			case 25:
				mark( 0 );
				break;
			case 26:
				guard();
				break;
			default:
				break;
		}
	}

	/** The nearest defender not yet on the attacker leaves its man for him. */
	private void mark( int attacker )
	{
		PlayerSlot man = game.getLeadPlayer().pieces[ attacker ];
		PlayerSlot[] defenders = game.getTrailPlayer().pieces;
		int best = -1;
		int bestDistance = 0;
		for( int d = 0; d < 3; d++ )
		{
			if( markedAttackers[d] == attacker || stances[d] == 3 )
			{
				continue;
			}
			int distance = distance( defenders[d].getX(), defenders[d].getY(), man.getX(), man.getY() );
			if( best == -1 || distance < bestDistance )
			{
				best = d;
				bestDistance = distance;
			}
		}
		if( best != -1 )
		{
			markedAttackers[ best ]  = attacker;
			stances[ best ] = 1;
			feintCooldown = 5;
		}
	}

	/**
	 * The defender whose man is farthest from the basket drops to guard it; with one there already,
	 * every defender goes back to its own man.
	 */
	private void guard()
	{
		if( guarded )
		{
			ownMen();
			return;
		}
		PlayerSlot[] attackers = game.getLeadPlayer().pieces;
		int best = 0;
		int bestDistance = -1;
		for( int d = 0; d < 3; d++ )
		{
			int distance = distanceTo( attackers[ markedAttackers[d] ].getX(), attackers[ markedAttackers[d] ].getY() );
			if( distance > bestDistance )
			{
				best = d;
				bestDistance = distance;
			}
		}
		stances[ best ] = 3;
		guarded = true;
	}

	/** Defenders on the attacker of this column, the one at the basket not counted. */
	public final int markersOf( int column )
	{
		int n = 0;
		for( int d = 0; d < 3; d++ )
		{
			if( markedAttackers[d] == column && stances[d] != 3 )
			{
				n++;
			}
		}
		return n;
	}

	/** The ball's holder is doubled: only then does Ball's steal countdown run. */
	public final boolean isHolderDoubled()
	{
		PlayerSlot t = game.ball.getTarget();
		return t != null && markersOf( t.getColumn() ) > 1;
	}

	public final int distance( int x0, int y0, int x1, int y1 )
	{
		return GameState.distance( x0, y0, x1, y1 );
	}

	/** Distance to the hoop. */
	public final int distanceTo( int x, int y )
	{
		return GameState.distance( x, y, 0, HOOP_Y );
	}

	/**
	 * How closely a piece is marked: the other side's pieces within 3 units of it (5 when wide),
	 * 0 for an open player.
	 */
	public final int pickStrength( int side, int piece, boolean wide, boolean unused )
	{
		PlayerSlot p = game.players[ side ].pieces[ piece ];
		PlayerSlot[] others = game.players[ 1 - side ].pieces;
		int radius = MathUtil.toFixed( wide ? 5 : 3 );
		int n = 0;
		for( int i = 0; i < 3; i++ )
		{
			if( distance( p.getX(), p.getY(), others[i].getX(), others[i].getY() ) <= radius )
			{
				n++;
			}
		}
		return n;
	}

	/** 1 to 8 CPU ticks. */
	public final int rollCooldown()
	{
		return 1 + game.randomBelow( 8 );
	}

	/** The CPU shoots a point worse at level 0 and up to two better at level 3, within 0..9. */
	public final int adjustedPotential( int potential, boolean cpu, int level )
	{
		if( !cpu )
		{
			return potential;
		}
		potential += level - 1;
		if( potential < 0 )
		{
			return 0;
		}
		if( potential > 9 )
		{
			return 9;
		}
		return potential;
	}

	/** The CPU team's focus (its role byte) is its tier. */
	public final int tierFor( int side, byte focus )
	{
		return focus;
	}
}
