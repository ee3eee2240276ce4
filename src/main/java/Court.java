import javax.microedition.lcdui.Image;

/** The score banner of the match. */
public final class Court
{
	private GameState game;
	private OutlinedFont font;
	private Image image;

	public Court( GameState game, OutlinedFont font )
	{
		this.game = game;
		this.font = font;
	}

	public final void setImage( Image image )
	{
		this.image = image;
	}

	public final int getTop()
	{
		return GameState.viewHeight - image.getHeight();
	}
}
