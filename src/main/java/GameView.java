/*
 * Full-screen game canvas that forwards painting, key events, visibility changes and commands to
 * the GameMIDlet passed to setMidlet, which must be set before the canvas is shown. The left and
 * right soft keys each map to one command, chosen by command type in setSoftCommand. Their icons
 * or outlined labels are drawn over the frame the midlet renders. paused and skipResume coordinate
 * setActive with the platform's hideNotify and showNotify callbacks, so an explicit activation
 * does not also resume the game. The paint, key and visibility callbacks swallow every Throwable,
 * so a failure in the midlet there is dropped silently.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameView extends GameCanvas implements CommandListener
{
	protected GameMIDlet midlet = null;
	private boolean skipResume = false;
	private boolean paused     = false;

	private Command leftCommand = null;
	private Command rightCommand = null;

	private Image leftIcon = null;
	private Image rightIcon = null;

	private Font font;

	public GameView()
	{
		// False keeps key events flowing to keyPressed and the other key callbacks instead of
		// suppressing them.
		super( false );
		setFullScreenMode( true );
		font = Font.getFont( Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL );
	}

	public final void setMidlet( GameMIDlet midlet )
	{
		this.midlet = midlet;
	}

	public final void paint( Graphics g )
	{
		try
		{
			// Soft keys are drawn after the midlet's frame so they stay on top of it.
			midlet.renderFrame( g );
			drawSoftKeys( g );
		}
		catch( Throwable e )
		{
		}
	}

	protected final void keyPressed( int key )
	{
		try
		{
			// -6 and -7 are the left and right soft keys
			if( key == -6 )
			{
				if( leftCommand != null )
				{
					midlet.handleCommand( leftCommand );
				}
			}
			else
			if( key == -7 )
			{
				if( rightCommand != null )
				{
					midlet.handleCommand( rightCommand );
				}
			}
			else
			{
				midlet.handleKeyPressed( key );
			}
		}
		catch( Throwable e )
		{
		}
	}

	protected final void keyRepeated( int key )
	{
		try
		{
			// Soft-key repeats and releases are dropped, so soft keys act only on press.
			if( key != -6 && key != -7 )
			{
				midlet.handleKeyHeld( key );
			}
		}
		catch( Throwable e )
		{
		}
	}

	protected final void keyReleased( int key )
	{
		try
		{
			if( key != -6 && key != -7 )
			{
				midlet.handleKeyReleased( key );
			}
		}
		catch( Throwable e )
		{
		}
	}

	protected final void hideNotify()
	{
		try
		{
			// A view already paused through setActive(false) does not call pauseApp again when
			// hidden.
			if( !paused )
			{
				midlet.pauseApp();
			}
		}
		catch( Throwable e )
		{
		}
	}

	protected final void showNotify()
	{
		try
		{
			// setActive(true) sets this flag, so the showNotify caused by its own setCurrent is
			// consumed once here instead of resuming the game.
			if( skipResume )
			{
				skipResume = false;
			}
			else
			{
				midlet.resumeGame();
			}
		}
		catch( Throwable e )
		{
		}
	}


	public final void setActive( boolean active )
	{
		if( active )
		{
			paused = false;
			skipResume = true;
			Display.getDisplay( midlet ).setCurrent( this );
		}
		else
		{
			paused = true;
		}
	}

	public final void setSoftCommand( Command command, Image icon )
	{
		// Positive-action types go to the left key and dismissive types to the right; any other
		// type is ignored and replaces nothing.
		switch( command.getCommandType() )
		{
			case Command.SCREEN:
			case Command.OK:
			case Command.HELP:
			case Command.ITEM:
			{
				leftCommand = command;
				leftIcon = icon;
				break;
			}
			case Command.BACK:
			case Command.CANCEL:
			case Command.STOP:
			case Command.EXIT:
			{
				rightCommand = command;
				rightIcon = icon;
				break;
			}
		}
	}

	public final void removeSoftCommand( Command command )
	{
		// Clears the whole slot for the command's type, even if a different command now occupies
		// it.
		switch( command.getCommandType() )
		{
			case Command.SCREEN:
			case Command.OK:
			case Command.HELP:
			case Command.ITEM:
			{
				leftCommand = null;
				leftIcon = null;
				break;
			}
			case Command.BACK:
			case Command.CANCEL:
			case Command.STOP:
			case Command.EXIT:
			{
				rightCommand = null;
				rightIcon = null;
				break;
			}
		}
	}
	
	private void drawSoftKeys( Graphics g )
	{
		int baseY = GameMIDlet.screenHeight - 2;
		// The clip is the bottom strip of the screen: font height plus 6 pixels tall, full screen
		// width.
		g.setClip( 0, GameMIDlet.screenHeight - ( 4 + 2 + font.getHeight() ), GameMIDlet.screenWidth, ( 4 + 2 + font.getHeight() ) );
		g.setFont( font );

		if( leftCommand != null )
		{
			if( leftIcon != null )
			{
			    g.drawImage( leftIcon, 2, baseY, Graphics.LEFT | Graphics.BOTTOM );
			}
			else
			{
				int lX = 0;
				int lY = baseY-1;

				// black outline, then the white label on top
			    g.setColor( 0x00000000 );
				CityHoops.drawText( g, leftCommand.getLabel(), lX + 2, lY, Graphics.LEFT | Graphics.BOTTOM );
				CityHoops.drawText( g, leftCommand.getLabel(), lX + 3, lY - 1, Graphics.LEFT | Graphics.BOTTOM );
				CityHoops.drawText( g, leftCommand.getLabel(), lX + 4, lY, Graphics.LEFT | Graphics.BOTTOM );
				CityHoops.drawText( g, leftCommand.getLabel(), lX + 3, lY + 1, Graphics.LEFT | Graphics.BOTTOM );

			    g.setColor( 0x00FFFFFF );
				CityHoops.drawText( g, leftCommand.getLabel(), lX + 3, lY, Graphics.LEFT | Graphics.BOTTOM );
			}
		}
		if( rightCommand != null )
		{
			if( rightIcon != null )
			{
				g.drawImage( rightIcon, GameMIDlet.screenWidth - 2, baseY, Graphics.RIGHT | Graphics.BOTTOM );
			}
			else
			{
				int rX = GameMIDlet.screenWidth - 2;
				int rY = baseY-1;

			    g.setColor( 0x00000000 );
				CityHoops.drawText( g, rightCommand.getLabel(), rX - 1, rY, Graphics.RIGHT | Graphics.BOTTOM );
				CityHoops.drawText( g, rightCommand.getLabel(), rX, rY - 1, Graphics.RIGHT | Graphics.BOTTOM );
				CityHoops.drawText( g, rightCommand.getLabel(), rX + 1, rY, Graphics.RIGHT | Graphics.BOTTOM );
				CityHoops.drawText( g, rightCommand.getLabel(), rX, rY + 1, Graphics.RIGHT | Graphics.BOTTOM );
 
			    g.setColor( 0x00FFFFFF );
				CityHoops.drawText( g, rightCommand.getLabel(), rX, rY, Graphics.RIGHT | Graphics.BOTTOM );
			}
		}
	}

	/**
	 * Commands from the platform take the same path as soft-key presses.
	 */
	public final void commandAction( Command command, Displayable displayable )
	{
		midlet.handleCommand( command );
	}
}
