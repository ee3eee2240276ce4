/**
 * A body on the court: position, speed and gravity in fixed point court units (x across the
 * court, y from the baseline, z up), and where it was last drawn.
 */
public class Body
{
	public int posX;
	public int posY;
	public int posZ;
	public int velX;
	public int velY;
	public int velZ;
	public int gravity;
	public int drawX;
	public int drawY;

	protected GameState gameState;
	/** The event scheduler of the match. */
	protected EventScheduler scheduler;
	/** Projects court positions on the screen. */
	protected HillLayer court;
	protected Animator animator;

	public Body( GameState owner )
	{
		gameState = owner;
		scheduler   = owner.scheduler;
		court     = owner.court;
		animator  = owner.ballAnimator;
		gravity   = -MathUtil.toFixed( 32 );
	}

	public final int getX()
	{
		return posX;
	}

	public final int getY()
	{
		return posY;
	}

	public final int getTop()
	{
		return posZ;
	}
}
