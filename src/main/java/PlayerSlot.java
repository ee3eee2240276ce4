/** A player on the court. */
public final class PlayerSlot extends Scene2
{
	public int kind;
	public int power;
	public int reach;
	public int guard;
	public int counter;
	public int mass;
	public int hits;
	public int captures;
	private int index;
	private int column;

	public PlayerSlot( GameState owner, int index, int column )
	{
		super( owner );
		this.index  = index;
		this.column = column;
	}

	public static final void award( GameState state, int points )
	{
	}

	public final void assign( ItemRecord team )
	{
	}

	public final void bindScene( Scene ball )
	{
	}

	public final void attachScene( Scene ball )
	{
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

	public final int getLevel()
	{
		return 0;
	}

	public final int getHeight()
	{
		return 0;
	}

	public final int getReach()
	{
		return 0;
	}

	public final int getNextX()
	{
		return posX;
	}

	public final int getNextY()
	{
		return posY;
	}

	public final void moveTo( int x, int y, int z )
	{
	}

	public final void linkTo( PlayerSlot other )
	{
	}

	public final int value()
	{
		return 0;
	}
}
