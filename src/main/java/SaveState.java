/*
 * Holds game progress counters and writes them to a data stream as eight ints in a fixed order.
 * readState must read back exactly that order, so any added field needs matching changes in both
 * methods. reset clears only the four per-game statistics and leaves score, level, lives and
 * coins.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;

public final class SaveState
{
	public int score = 0;
	public int level = 0;
	public int lives = 0;
	public int coins = 0;

	public int hits    =    0;
	public int misses  =    0;
	public int combo   =    0;
	public int bestCombo   = 0;

	public SaveState()
	{
		reset();
	}

	public final void reset()
	{
		this.hits         = 0;
		this.misses       = 0;
		this.combo        = 0;
		this.bestCombo    = 0;
	}

	public final boolean writeState( DataOutputStream out ) throws java.lang.Exception
	{
		out.writeInt( this.score );
		out.writeInt( this.level );
		out.writeInt( this.lives );
		out.writeInt( this.coins );

		out.writeInt( this.hits         );
		out.writeInt( this.misses       );
		out.writeInt( this.combo        );
		out.writeInt( this.bestCombo    );
	
		// Stream errors propagate as exceptions; the return value is always true.
		return true;
	}

	public final boolean readState( DataInputStream in ) throws java.lang.Exception
	{
		this.score = in.readInt();
		this.level = in.readInt();
		this.lives = in.readInt();
		this.coins = in.readInt();

		this.hits = in.readInt();
		this.misses = in.readInt();
		this.combo = in.readInt();
		this.bestCombo = in.readInt();

		return true;
	}
}
