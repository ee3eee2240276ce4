public final class Net extends Body
{
	/** The net's animation. */
	private Animator animation;
	public int elapsed;
	public int duration;
	public int speed;
	public int index;

	public Net( GameState owner )
	{
		super( owner );
		animation = owner.netAnimator;
		elapsed  = 0;
		// duration is 1281; advance then always moves to frame 1.
		duration = 1 + 1280;
		speed    = MathUtil.toFixed( 10 );
		index    = 0;
	}

	public final void advance()
	{
		animation.setFrame( 1 );
	}
}
