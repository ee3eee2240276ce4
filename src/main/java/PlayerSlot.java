/** A player on the court: runs to a spot, jumps, and holds, charges and throws the ball. */
public final class PlayerSlot extends Body
{
	/** Height of the hands above the feet, where the ball is held and caught (as Ball places it). */
	public static final int HAND = MathUtil.toFixed( 3 );
	/** Time fire is held for the best shot, in ms; value() is the error against it. */
	public static final int IDEAL = 1000;

	private static final int HEIGHT = MathUtil.toFixed( 4 );
	private static final int RUN = MathUtil.toFixed( 7 );
	private static final int DRIVE = MathUtil.toFixed( 6 );
	private static final int GUARD = MathUtil.toFixed( 8 );
	/** A defender stands this far from its man towards the basket, and this far aside to double. */
	private static final int MARK = MathUtil.toFixedFraction( 2, 50 );
	private static final int SIDE = MathUtil.toFixedFraction( 1, 50 );

	/**
	 * What the player does: 0 stands, 1 runs to a spot, 2 guards in place, 5 waits for a pass,
	 * 6 runs to its mark, 7 is set to shoot, 8 charges a shot, 11 drives to the basket, 13 jumps to
	 * block.
	 */
	public int kind;
	/** SHOT and JUMP stats (0..9): the potential of far and of near shots. */
	public int power;
	public int reach;
	/** Shots taken in this match, and how many of them from far. */
	public int guard;
	public int counter;
	/** Time spent in the current drive, in ms. */
	public int driveTime;
	/** Shots it blocked and balls it took from the other side, as Ball counts them. */
	public int hits;
	public int captures;
	private int index;
	private int column;
	/** PASS and DEF stats (0..9). */
	private int pass;
	private int defense;
	private int nextX;
	private int nextY;
	/** Time fire has been held, -1 while not charging. */
	private int charge = -1;
	private int lastValue;
	/** Time spent running, for the stride. */
	private int stride;
	/** The slot this one follows: a defender's man; null to run to a spot. */
	private PlayerSlot link;
	private Ball ball;

	public PlayerSlot( GameState owner, int index, int column )
	{
		super( owner );
		this.index  = index;
		this.column = column;
	}

	/** A basket: the side with the ball scores. */
	public static final void award( GameState state, int points )
	{
		state.getLeadPlayer().score += points;
	}

	/** Takes the stats of the team's player in this column and clears the counts of a match. */
	public final void assign( ItemRecord team )
	{
		power   = team.stats[ column * 4 ];
		reach   = team.stats[ column * 4 + 1 ];
		pass    = team.stats[ column * 4 + 2 ];
		defense = team.stats[ column * 4 + 3 ];
		guard    = 0;
		counter  = 0;
		driveTime     = 0;
		hits     = 0;
		captures = 0;
	}

	/** Joins the ball; the court exists by now, which it did not when the slot was made. */
	public final void bindScene( Ball ball )
	{
		this.ball = ball;
		court     = gameState.court;
	}

	/** Puts the held ball in the hands. */
	public final void attachBall( Ball ball )
	{
		ball.posX = posX;
		ball.posY = posY + 1;
		ball.posZ = posZ + HAND;
		ball.velX = 0;
		ball.velY = 0;
		ball.velZ = 0;
		ball.drawX = drawX + 5;
		// over the head while charging
		ball.drawY = drawY - ( kind == 8 ? 34 : 14 );
	}

	public final void setAnimator( Animator a )
	{
		animator = a;
	}

	public final Animator getAnimator()
	{
		return animator;
	}

	public final int getIndex()
	{
		return index;
	}

	public final int getColumn()
	{
		return column;
	}

	public final int getKind()
	{
		return kind;
	}

	/** The player's rating: the sum of its four stats. */
	public final int getLevel()
	{
		return power + reach + pass + defense;
	}

	public final int getHeight()
	{
		return HEIGHT;
	}

	/** How far the arms reach for the ball; Ball quarters it unless the player jumps to block. */
	public final int getReach()
	{
		return MathUtil.toFixed( 2 ) + ( MathUtil.toFixed( defense ) >> 3 );
	}

	public final int getNextX()
	{
		return nextX;
	}

	public final int getNextY()
	{
		return nextY;
	}

	/** Runs to (x, y); a positive z jumps with that upward speed. */
	public final void moveTo( int x, int y, int z )
	{
		nextX = x;
		nextY = y;
		if( z > 0 && posZ == 0 )
		{
			velZ = z;
		}
	}

	public final void linkTo( PlayerSlot other )
	{
		link = other;
	}

	/** Stands at (x, y) on the floor, doing nothing. */
	public final void placeAt( int x, int y )
	{
		posX = x;
		posY = y;
		posZ = 0;
		velZ = 0;
		moveTo( x, y, 0 );
		kind   = 0;
		charge = -1;
		link   = null;
	}

	/** Starts charging a shot where it stands. */
	public final void startCharge()
	{
		moveTo( posX, posY, 0 );
		charge = 0;
		kind   = 8;
	}

	public final boolean isCharging()
	{
		return charge >= 0;
	}

	/** Ends the charge and returns its value(). */
	public final int release()
	{
		lastValue = value();
		charge    = -1;
		kind      = 0;
		return lastValue;
	}

	/**
	 * The charge against the best one in ms: negative while fire is held too briefly, positive
	 * when too long. After a release it keeps the value of that shot.
	 */
	public final int value()
	{
		if( charge >= 0 )
		{
			return charge - IDEAL;
		}
		return lastValue;
	}

	/** Passes the held ball to the hands of a teammate, who waits for it; PASS makes it faster. */
	public final void passTo( PlayerSlot to )
	{
		int d = GameState.distance( posX, posY, to.posX, to.posY );
		kind = 0;
		to.moveTo( to.posX, to.posY, 0 );
		to.kind = 5;
		throwBall( to.posX, to.posY, to.posZ + HAND, MathUtil.toFixedFraction( 0, 30 ) + d / ( 18 + 2 * pass ) );
		ball.setHitState( 0 );
	}

	/** Throws the ball from the hands so that it reaches (x, y, z) after time seconds (fixed point). */
	public final void throwBall( int x, int y, int z, int time )
	{
		ball.setTarget( null );
		ball.posX = posX;
		ball.posY = posY;
		ball.posZ = posZ + HAND;
		ball.velX = MathUtil.div( x - posX, time );
		ball.velY = MathUtil.div( y - posY, time );
		ball.velZ = MathUtil.div( z - ball.posZ - MathUtil.mul( ball.gravity / 2, MathUtil.square( time ) ), time );
	}

	/**
	 * Runs (a defender to its man, between him and the basket, beside him when it doubles), falls
	 * and counts the charge; then works out where it is drawn (court pixels).
	 */
	public final void tick( int ms )
	{
		int t = MathUtil.toFixed( ms ) / 1000;
		if( link != null )
		{
			nextX = link.posX;
			nextY = link.posY;
			int d = GameState.distance( nextX, nextY, 0, TurnState.HOOP_Y );
			if( d > MARK )
			{
				nextX -= MathUtil.div( MathUtil.mul( nextX, MARK ), d );
				nextY -= MathUtil.div( MathUtil.mul( nextY - TurnState.HOOP_Y, MARK ), d );
			}
			if( link.column != column )
			{
				nextX += column < link.column ? -SIDE : SIDE;
			}
		}
		boolean running = posX != nextX || posY != nextY;
		if( running )
		{
			int speed = RUN;
			if( kind == 11 )
			{
				speed = DRIVE;
			}
			else if( !gameState.players[ index ].onBoard )
			{
				speed = GUARD;
			}
			int step = MathUtil.mul( speed, t );
			int d = GameState.distance( posX, posY, nextX, nextY );
			if( d <= step )
			{
				posX = nextX;
				posY = nextY;
			}
			else
			{
				posX += MathUtil.div( MathUtil.mul( nextX - posX, step ), d );
				posY += MathUtil.div( MathUtil.mul( nextY - posY, step ), d );
			}
			stride += ms;
		}
		if( !gameState.players[ index ].onBoard )
		{
			if( kind != 13 )
			{
				kind = running ? 6 : 2;
			}
		}
		else if( !running && ( kind == 1 || kind == 11 ) )
		{
			kind = 0;
		}
		if( posZ > 0 || velZ > 0 )
		{
			posZ += MathUtil.mul( gravity / 2, MathUtil.square( t ) ) + MathUtil.mul( velZ, t );
			velZ += MathUtil.mul( gravity, t );
			if( posZ <= 0 )
			{
				posZ = 0;
				velZ = 0;
				if( kind == 13 )
				{
					kind = 2;
				}
			}
		}
		if( charge >= 0 )
		{
			charge += ms;
		}
		if( kind == 11 )
		{
			driveTime += ms;
		}
		// frame 20 in the air or charging, 0 and 1 in turn while running, else 0
		int frame = 0;
		if( posZ > 0 || kind == 8 )
		{
			frame = 20;
		}
		else if( running )
		{
			frame = ( stride / 150 ) & 1;
		}
		if( animator.getFrame() != frame )
		{
			animator.setFrame( frame );
		}
		animator.tick( ms );
		drawX = court.offsetFor( posX, posY );
		drawY = court.heightAt( posY ) - court.scaledAt( posY, posZ );
	}
}
