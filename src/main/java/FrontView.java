import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The match view. Each play one side attacks: the keys of the user (players[0]) and the CPU's
 * events (players[1]) pass, drive and shoot when their side has the ball, and double, guard the
 * basket and jump when it defends. Ball's delayed events end a play; the other side then has
 * the ball. The clocks run while a play is live; when the match clock is out the match ends.
 */
public final class FrontView
{
	public int cellWidth;
	public int cellHeight;
	public int cellGap;
	private GameState state;
	private CityHoops game;

	private static final int[] MINUTES = {2, 3, 5};
	/** Points that end the match before the time (option 15); 0 plays the time out. */
	private static final int[] GAME_TO = {0, 11, 21};
	private static final int HOOP_Z = MathUtil.toFixed( 10 );
	/** A missed shot comes down this far from the hoop's centre, on the rim. */
	private static final int RIM = MathUtil.toFixedFraction( 1, 50 );
	/** A drive ends this far from the hoop. */
	private static final int CLOSE = MathUtil.toFixedFraction( 2, 50 );
	private static final int JUMP = MathUtil.toFixed( 9 );
	/** A charge held this long past the best goes off by itself. */
	private static final int LONGEST = 3500;
	/** The CPU's side. */
	private static final int CPU = 1;

	/** The side that attacks in this play. */
	private int offense;
	/** Shot clock length in ms; 0 when it is off. */
	private int shotClockLength;
	/** A match is under way. */
	private boolean running;
	/** Time each attacker stands before it runs to another spot. */
	private int[] wait = new int[3];
	private int camX;
	private int camY;
	/** Camera limits that keep the court art on screen. */
	private int minX;
	private int maxX;
	private int minY;
	private int maxY;
	/** Keys of the key thread, for the next tick: the key, or -1 - key for a release. */
	private int[] keys = new int[16];
	private int keyCount;
	private PlayerSlot[] slots = new PlayerSlot[6];
	private Body[] bodies = new Body[7];

	public FrontView( GameState state, CityHoops game )
	{
		this.state = state;
		this.game  = game;
	}

	/** Starts a new match (setting 9 is 0, or none runs) or resumes the one under way. */
	public final void start()
	{
		for( int i = 0; i < 6; i++ )
		{
			slots[i] = state.players[ i / 3 ].pieces[ i % 3 ];
			slots[i].getAnimator().setTable( i < 3 ? state.leftSprite : state.rightSprite );
		}
		if( GameState.isEnabledFlag() || !running )
		{
			state.scheduler.clear();
			state.players[0].isCpu = false;
			state.players[CPU].isCpu = true;
			state.gameClock = MINUTES[ state.saveData.matchLength ] * 60000;
			state.saveData.remaining = state.gameClock;
			shotClockLength = 0;
			if( state.saveData.shotClockOn )
			{
				shotClockLength = state.saveData.shotClockTime == 0 ? 24000 : 12000;
			}
			running = true;
			beginPlay( state.players[0].startsWithBall ? 0 : 1 );
		}
		// the court art: a 2x2 grid hung from 6 px above the banner's top, as HillLayer draws it
		Image court = state.backImages[0];
		int top = state.banner.getTop() - 6;
		minX = -10;
		maxX = -10 + 2 * court.getWidth() - GameMIDlet.screenWidth;
		minY = top - state.bannerImage.getHeight();
		maxY = top + 2 * court.getHeight() - ( GameState.viewHeight - state.hudImage.getHeight() );
		keyCount = 0;
		// one soft key, which pauses: the menu's keys go (they clear their side, whatever command)
		game.removeDialogCommands();
		game.gameCanvas.setSoftCommand( game.okCommand, null );
	}

	/**
	 * The match is left for the menus: their art, freed while the match loaded
	 * (CityHoops.resetPlayers), comes back. A charge of the user's is dropped, as its key will not
	 * come back up.
	 */
	public final void stop()
	{
		if( state.frontImages[0] == null )
		{
			state.frontImages[0] = GameState.loadImage( -2147483578 );
			state.frontImages[1] = GameState.loadImage( -2147483577 );
			state.frontImages[2] = GameState.loadImage( -2147483576 );
			state.frontImages[3] = GameState.loadImage( -2147483575 );
			state.highlightImage = GameState.loadImage( -2147483560 );
			state.overlayImage = GameState.loadImage( -2147483552 );
		}
		PlayerSlot h = state.ball.getTarget();
		if( h != null && h.getIndex() == 0 && h.isCharging() )
		{
			h.release();
		}
	}

	public final void dispose()
	{
		running = false;
	}

	public final void tick( int delta, int time )
	{
		if( !running )
		{
			return;
		}
		synchronized( this )
		{
			for( int i = 0; i < keyCount; i++ )
			{
				if( keys[i] >= 0 )
				{
					press( 0, keys[i], true );
				}
				else
				{
					press( 0, -1 - keys[i], false );
				}
			}
			keyCount = 0;
		}
		Ball ball = state.ball;
		if( !state.active )
		{
			state.gameClock -= delta;
			if( state.gameClock < 0 )
			{
				state.gameClock = 0;
			}
			state.saveData.remaining = state.gameClock;
			if( shotClockLength == 0 )
			{
				// without a shot clock the time to shoot is the match's
				state.shotClock = state.gameClock;
			}
			else
			{
				state.shotClock -= delta;
				if( state.shotClock < 0 )
				{
					state.shotClock = 0;
				}
			}
			state.cpu.tick( delta );
			plan( delta );
		}
		for( int i = 0; i < 6; i++ )
		{
			slots[i].tick( delta );
		}
		PlayerSlot h = ball.getTarget();
		if( h != null && h.isCharging() && h.value() >= LONGEST )
		{
			shoot( h );
		}
		ball.update( delta, slots, 6 );
		state.netAnimator.tick( delta );
		if( !state.active && ball.getTarget() != null )
		{
			if( state.gameClock == 0 )
			{
				endMatch();
			}
			else if( state.shotClock == 0 )
			{
				// the shot clock is out: the ball goes over, as when it leaves the court
				state.scheduler.queue( 47 );
				state.scheduler.playDelayed( 4, 500 );
				state.getLeadPlayer().penalties++;
				state.active = true;
			}
		}
	}

	/** Attackers without the ball run from spot to spot; defenders follow their marks. */
	private void plan( int delta )
	{
		PlayerSlot[] attackers = state.players[ offense ].pieces;
		PlayerSlot[] defenders = state.players[ 1 - offense ].pieces;
		PlayerSlot h = state.ball.getTarget();
		for( int c = 0; c < 3; c++ )
		{
			PlayerSlot a = attackers[c];
			if( a != h && a.kind == 0 && ( wait[c] -= delta ) <= 0 )
			{
				int ring = state.randomBelow( 3 );
				int angle = state.randomBelow( 3 );
				a.moveTo( spotX( c, ring, angle ), spotY( c, ring, angle ), 0 );
				a.kind = 1;
				wait[c] = 1000 + state.randomBelow( 2000 );
			}
			PlayerSlot d = defenders[c];
			if( state.turn.stances[c] == 3 )
			{
				d.linkTo( null );
				d.moveTo( 0, TurnState.HOOP_Y + MathUtil.toFixed( 2 ), 0 );
			}
			else
			{
				d.linkTo( attackers[ state.turn.markedAttackers[c] ] );
			}
		}
	}

	/**
	 * Spots on rings of 6, 13 and 20 around the hoop, three angles for each column: 0 at the top of
	 * the key, 1 on the left wing and 2 on the right (GameState's tables).
	 */
	private static int spotX( int column, int ring, int angle )
	{
		if( column == 0 )
		{
			return GameState.driftTable[ angle ][ ring ];
		}
		return column == 1 ? -GameState.speedTable[ angle ][ ring ] : GameState.speedTable[ angle ][ ring ];
	}

	private static int spotY( int column, int ring, int angle )
	{
		return column == 0 ? GameState.widthTable[ angle ][ ring ] : GameState.dashTable[ angle ][ ring ];
	}

	/** A play for the side: the guard has the ball at the top, the others on the wings. */
	private void beginPlay( int side )
	{
		offense = side;
		for( int i = 0; i < 2; i++ )
		{
			Player p = state.players[i];
			p.leading  = i == side;
			p.onBoard  = i == side;
			p.ready    = i == side;
			p.finished = false;
		}
		PlayerSlot[] attackers = state.players[ side ].pieces;
		PlayerSlot[] defenders = state.players[ 1 - side ].pieces;
		attackers[0].placeAt( spotX( 0, 2, 1 ), spotY( 0, 2, 1 ) );
		attackers[1].placeAt( spotX( 1, 1, 2 ), spotY( 1, 1, 2 ) );
		attackers[2].placeAt( spotX( 2, 1, 2 ), spotY( 2, 1, 2 ) );
		state.turn.reset();
		for( int c = 0; c < 3; c++ )
		{
			wait[c] = 1000;
			// each defender starts on its man and steps to its mark
			defenders[c].placeAt( attackers[c].getX(), attackers[c].getY() );
			defenders[c].linkTo( attackers[c] );
		}
		for( int i = 0; i < 6; i++ )
		{
			slots[i].tick( 0 );
		}
		Ball ball = state.ball;
		ball.reset();
		ball.setTarget( attackers[0] );
		ball.showTurnover( false );
		attackers[0].attachBall( ball );
		state.shotClock = shotClockLength == 0 ? state.gameClock : shotClockLength;
		state.tickCount = 0;
		state.active = false;
		// the fast game speed (option 16) doubles the match's time, through CityHoops's scaling
		state.scheduler.play( state.saveData.gameSpeed == 1 ? 48 : 47, 0 );
		if( state.saveData.gameSpeed == 1 )
		{
			state.scheduler.play( 44, 0 );
		}
	}

	/** A key of a side: its moves with the ball when it attacks, its defence otherwise. */
	private void press( int side, int key, boolean down )
	{
		if( state.active )
		{
			return;
		}
		Ball ball = state.ball;
		PlayerSlot h = ball.getTarget();
		if( h == null || h.getIndex() != side )
		{
			h = null;
		}
		PlayerSlot[] mine = state.players[ side ].pieces;
		if( side == offense )
		{
			if( h == null )
			{
				return;
			}
			if( key == Canvas.FIRE )
			{
				if( down && !h.isCharging() )
				{
					h.startCharge();
				}
				else if( !down && h.isCharging() )
				{
					shoot( h );
				}
				return;
			}
			if( !down || h.isCharging() )
			{
				return;
			}
			PlayerSlot to = null;
			if( key == Canvas.DOWN )
			{
				to = mine[0];
			}
			else if( key == Canvas.LEFT )
			{
				to = mine[1];
			}
			else if( key == Canvas.RIGHT )
			{
				to = mine[2];
			}
			else if( key == Canvas.UP )
			{
				// inside: to the teammate nearest the hoop
				for( int c = 0; c < 3; c++ )
				{
					if( mine[c] != h && ( to == null || state.turn.distanceTo( mine[c].getX(), mine[c].getY() )
							< state.turn.distanceTo( to.getX(), to.getY() ) ) )
					{
						to = mine[c];
					}
				}
			}
			if( to == h )
			{
				drive( h );
			}
			else if( to != null )
			{
				h.passTo( to );
				state.ballAnimator.setFrame( 1 );
			}
			return;
		}
		if( !down )
		{
			return;
		}
		if( key == Canvas.FIRE )
		{
			PlayerSlot d = state.players[ side ].slotAt( ball.getX(), ball.getY() );
			if( d.getTop() == 0 )
			{
				d.moveTo( d.getX(), d.getY(), JUMP );
				d.kind = 13;
			}
		}
		else if( side != CPU )
		{
			// the user's defence is the same cue the CPU plays
			if( key == Canvas.DOWN )
			{
				state.scheduler.playCue( 25 );
			}
			else if( key == Canvas.LEFT )
			{
				state.scheduler.playCue( 23 );
			}
			else if( key == Canvas.RIGHT )
			{
				state.scheduler.playCue( 24 );
			}
			else if( key == Canvas.UP )
			{
				state.scheduler.playCue( 26 );
			}
		}
	}

	/** The holder runs at the basket. */
	private void drive( PlayerSlot h )
	{
		int d = state.turn.distanceTo( h.getX(), h.getY() );
		if( d > CLOSE )
		{
			h.moveTo( MathUtil.div( MathUtil.mul( h.getX(), CLOSE ), d ),
					TurnState.HOOP_Y + MathUtil.div( MathUtil.mul( h.getY() - TurnState.HOOP_Y, CLOSE ), d ), 0 );
			h.kind = 11;
			h.driveTime = 0;
		}
	}

	/**
	 * The charge goes: MoveSelector.rollHit decides whether it drops, from its value(). A made shot
	 * flies to the hoop's centre, a miss to the rim before or behind it. Beyond 16.5 units it
	 * counts 2, else 1.
	 */
	private void shoot( PlayerSlot h )
	{
		int side = h.getIndex();
		int intent = h.release();
		boolean made = state.cpu.rollHit( h.getColumn(), side, intent ) == 1;
		int d = state.turn.distanceTo( h.getX(), h.getY() );
		h.guard++;
		if( d >= GameState.lineGap )
		{
			h.counter++;
		}
		state.players[ side ].finished = true;
		int x = 0;
		int y = TurnState.HOOP_Y;
		if( !made )
		{
			int off = state.randomBelow( 2 ) == 0 ? RIM : -RIM;
			if( d < MathUtil.toFixed( 1 ) )
			{
				y -= off;
			}
			else
			{
				x += MathUtil.div( MathUtil.mul( h.getX(), off ), d );
				y += MathUtil.div( MathUtil.mul( h.getY() - TurnState.HOOP_Y, off ), d );
			}
		}
		Ball ball = state.ball;
		ball.setHitState( 1 );
		ball.setMade( made );
		ball.setMode( d > GameState.halfSum ? 2 : 1 );
		ball.setStrongHit( !made && state.randomBelow( 2 ) == 0 );
		ball.setJumping( false );
		h.throwBall( x, y, HOOP_Z, MathUtil.toFixedFraction( 0, 90 ) + d / 40 );
		h.moveTo( h.getX(), h.getY(), JUMP );
		state.ballAnimator.setFrame( 1 );
	}

	/**
	 * The time is out: the user's totals (games, wins, losses) go into the career stats, then the
	 * season counts the match, and its screens or the result screen follow.
	 */
	private void endMatch()
	{
		running = false;
		state.active = true;
		Player user = state.player;
		boolean won = user.score > state.opponent.score;
		user.level = state.bestScore.level + 1;
		user.lives = state.bestScore.lives + ( won ? 1 : 0 );
		user.coins = state.bestScore.coins + ( won ? 0 : 1 );
		state.updateBest();
		if( game.seasonMode )
		{
			game.seasonTick();
			// after a play-off match: the next round (23), or the end of the run (28); else the record
			if( state.saveData.round > 15 )
			{
				game.setNextScreenValue( state.saveData.seasonOver ? 28 : 23 );
			}
			else
			{
				game.setNextScreenValue( 22 );
			}
		}
		else
		{
			game.setNextScreenValue( 21 );
		}
	}

	public final void paint( Graphics g, boolean full )
	{
		int w = GameMIDlet.screenWidth;
		HillLayer court = state.court;
		Ball ball = state.ball;
		if( ball.getTarget() != null )
		{
			ball.getTarget().attachBall( ball );
		}
		// the camera follows the ball along the floor
		camX += ( limit( court.offsetFor( ball.getX(), ball.getY() ) - ( w >> 1 ), minX, maxX ) - camX ) >> 2;
		camY += ( limit( court.heightAt( ball.getY() ) - ( GameState.viewHeight >> 1 ), minY, maxY ) - camY ) >> 2;
		g.setClip( 0, 0, w, GameState.viewHeight );
		g.setColor( 0 );
		g.fillRect( 0, 0, w, GameState.viewHeight );
		court.draw( g, camX, camY );
		// far to near; the held ball sorts just after its holder
		System.arraycopy( slots, 0, bodies, 0, 6 );
		bodies[6] = ball;
		for( int i = 1; i < 7; i++ )
		{
			Body b = bodies[i];
			int j = i;
			for( ; j > 0 && bodies[ j - 1 ].getY() > b.getY(); j-- )
			{
				bodies[j] = bodies[ j - 1 ];
			}
			bodies[j] = b;
		}
		for( int i = 0; i < 7; i++ )
		{
			if( bodies[i] == ball )
			{
				ball.render( g, camX, camY );
			}
			else
			{
				bodies[i].animator.draw( g, bodies[i].drawX - camX, bodies[i].drawY - camY );
			}
		}
		// the net hangs from the rim
		state.netAnimator.draw( g, court.offsetFor( 0, TurnState.HOOP_Y ) - camX,
				court.heightAt( TurnState.HOOP_Y ) - court.scaledAt( TurnState.HOOP_Y, HOOP_Z ) - camY );
		g.setClip( 0, 0, w, GameState.viewHeight );
		state.banner.paint( g );
		paintHud( g );
	}

	private static int limit( int v, int min, int max )
	{
		if( max < min )
		{
			return ( min + max ) / 2;
		}
		return v < min ? min : ( v > max ? max : v );
	}

	/** The match clock, the shot clock and the charge of the user's shot. */
	private void paintHud( Graphics g )
	{
		int w = GameMIDlet.screenWidth;
		OutlinedFont font = state.outlinedFont;
		int top = GameState.viewHeight - state.hudImage.getHeight();
		int y = top + ( state.hudImage.getHeight() - font.getHeight() ) / 2;
		g.drawImage( state.hudImage, 0, top, Graphics.TOP | Graphics.LEFT );
		int s = ( state.gameClock + 999 ) / 1000;
		font.drawText( g, s / 60 + ( s % 60 < 10 ? ":0" : ":" ) + s % 60, 4, y );
		if( shotClockLength > 0 )
		{
			String t = String.valueOf( ( state.shotClock + 999 ) / 1000 );
			font.drawText( g, t, w - 4 - font.measureWidth( t ), y );
		}
		PlayerSlot h = state.ball.getTarget();
		if( state.saveData.shotMeterOn && h != null && h.getIndex() == 0 && h.isCharging() )
		{
			// the shot meter (option 20): the bar fills in twice the best charge; the mark is the best
			int full = 60;
			int x = ( w - full ) / 2;
			int filled = ( h.value() + PlayerSlot.IDEAL ) * full / ( 2 * PlayerSlot.IDEAL );
			g.setColor( 0 );
			g.fillRect( x - 1, top + 7, full + 2, 6 );
			g.setColor( 0xFFC000 );
			g.fillRect( x, top + 8, filled > full ? full : filled, 4 );
			g.setColor( 0xFFFFFF );
			g.fillRect( x + full / 2, top + 6, 1, 8 );
		}
	}

	/** A user key (game action 1, 2, 5, 6, 8 or a raw code), handled on the next tick. */
	public final synchronized void onKeyPressed( int key )
	{
		if( keyCount < keys.length )
		{
			keys[ keyCount++ ] = key;
		}
	}

	public final synchronized void onKeyReleased( int key )
	{
		if( keyCount < keys.length )
		{
			keys[ keyCount++ ] = -1 - key;
		}
	}

	/**
	 * Scheduler events: 27 and 28 are the CPU's key presses and releases, 10 and 35 a catch, and
	 * 1, 2 (a basket), 3 (a miss), 4 (out), 5 (a steal) and 31 (a block) end the play.
	 */
	public final void onKey( int type, int code )
	{
		if( !running )
		{
			return;
		}
		switch( type )
		{
			case 27:
				press( CPU, code, true );
				break;
			case 28:
				press( CPU, code, false );
				break;
			case 10:
			case 35:
			{
				// a pass caught: the receivers stand
				PlayerSlot h = state.ball.getTarget();
				if( h != null && h.getIndex() == offense )
				{
					state.ball.showTurnover( false );
					for( int c = 0; c < 3; c++ )
					{
						if( state.players[ offense ].pieces[c].kind == 5 )
						{
							state.players[ offense ].pieces[c].kind = 0;
						}
					}
				}
				break;
			}
			case 29:
				// a basket: the phone vibrates while option 17 is on
				if( state.saveData.vibration == 0 )
				{
					Display.getDisplay( game ).vibrate( 300 );
				}
				break;
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
			case 31:
				int target = GAME_TO[ state.saveData.gameTo ];
				if( state.gameClock == 0 || target > 0
						&& ( state.players[0].score >= target || state.players[1].score >= target ) )
				{
					endMatch();
				}
				else
				{
					beginPlay( 1 - offense );
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Menu states 13 and 14: the team's three players (G, F, C) in cells, the cursor's on the
	 * glow, each with its four stats. Both lists show the same.
	 */
	public final void paintTeamList( Graphics g, int cursor, boolean flag, int team, int mode )
	{
		ItemRecord rec = state.teams[ team ];
		Image shadow = state.shadowImage;
		int w = GameMIDlet.screenWidth;
		int lineH = CityHoops.bodyFont.getHeight();
		int x = 8;
		int statX = x + cellWidth + 4;
		int column = ( w - statX - 4 ) / 4;
		int top = 12 + 2 * lineH;
		g.setFont( CityHoops.bodyFont );
		for( int s = 0; s < 4; s++ )
		{
			CityHoops.drawOutlinedText( g, ResourceManager.getString( 126 + s ), statX + s * column + column / 2,
					top - lineH - 2, Graphics.TOP | Graphics.HCENTER );
		}
		for( int i = 0; i < 3; i++ )
		{
			int y = top + i * cellGap;
			if( i == cursor )
			{
				g.drawImage( state.glowImage, x, y, Graphics.TOP | Graphics.LEFT );
			}
			// cell i shows the i-th third of the shadow strip
			g.setClip( x, y, cellWidth, cellHeight );
			g.drawImage( shadow, x, y - i * ( shadow.getHeight() / 3 ), Graphics.TOP | Graphics.LEFT );
			g.setClip( 0, 0, w, GameMIDlet.screenHeight );
			int textY = y + ( cellHeight - lineH ) / 2;
			CityHoops.drawOutlinedText( g, ResourceManager.getString( 130 + i ), x + cellWidth / 2, textY,
					Graphics.TOP | Graphics.HCENTER );
			for( int s = 0; s < 4; s++ )
			{
				CityHoops.drawOutlinedText( g, String.valueOf( rec.stats[ i * 4 + s ] ), statX + s * column + column / 2,
						textY, Graphics.TOP | Graphics.HCENTER );
			}
		}
	}
}
