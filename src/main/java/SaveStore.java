import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * Progress per team, written to "game_scores" before the career stats: one byte per team.
 */
public final class SaveStore
{
	private byte[] teams = new byte[0];

	/** Keeps what was read when the team count is the same. */
	public final void setCount( int count )
	{
		if( teams.length != count )
		{
			teams = new byte[ count ];
		}
	}

	public final boolean write( DataOutputStream out ) throws java.lang.Exception
	{
		out.writeByte( teams.length );
		out.write( teams );
		return true;
	}

	public final void read( DataInputStream in ) throws java.lang.Exception
	{
		teams = new byte[ in.readUnsignedByte() ];
		in.readFully( teams );
	}
}
