import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** The score banner of the match, at the top of the view: each team's short name and score. */
public final class ScoreBanner
{
	private GameState game;
	private OutlinedFont font;
	private Image image;

	public ScoreBanner( GameState game, OutlinedFont font )
	{
		this.game = game;
		this.font = font;
	}

	public final void setImage( Image image )
	{
		this.image = image;
	}

	/** The banner's top; HillLayer hangs the court art from just above it. */
	public final int getTop()
	{
		return 0;
	}

	public final void paint( Graphics g )
	{
		g.drawImage( image, 0, getTop(), Graphics.TOP | Graphics.LEFT );
		int y = getTop() + ( image.getHeight() - font.getHeight() ) / 2;
		String home = game.teams[ game.players[0].teamIndex ].shortName + " " + game.players[0].score;
		String away = game.players[1].score + " " + game.teams[ game.players[1].teamIndex ].shortName;
		font.drawOutlined( g, home, 4, y );
		font.drawOutlined( g, away, GameMIDlet.screenWidth - 4 - font.measureWidth( away ), y );
	}
}
