import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * The "game_settings" record: the options, the exhibition and career teams, the season and the
 * clock of a match in progress.
 */
public final class SaveData
{
	/** CPU level, 0 to 3 (setting 12). */
	public byte level;
	public byte matchLength;
	public byte shotClockTime;
	public byte gameTo;
	public byte gameSpeed;
	public byte vibration;
	public int presetMode;
	public boolean shotClockOn;
	public boolean shotMeterOn;

	public int homeTeam = -1;
	public int awayTeam = -1;
	public int careerTeam = -1;
	public int courtType;

	public boolean seasonOver = true;
	public byte round;
	public byte wins;
	public byte rank = -1;
	public byte schedulePattern;
	/** Opponents of rounds 0-14 and the play-off teams in 15-20. */
	public int[] schedule = new int[21];

	/** Match time left in ms. */
	public int remaining;

	public final boolean writeState( DataOutputStream out ) throws java.lang.Exception
	{
		out.writeByte( level );
		out.writeByte( matchLength );
		out.writeByte( shotClockTime );
		out.writeByte( gameTo );
		out.writeByte( gameSpeed );
		out.writeByte( vibration );
		out.writeInt( presetMode );
		out.writeBoolean( shotClockOn );
		out.writeBoolean( shotMeterOn );
		out.writeInt( homeTeam );
		out.writeInt( awayTeam );
		out.writeInt( careerTeam );
		out.writeInt( courtType );
		out.writeBoolean( seasonOver );
		out.writeByte( round );
		out.writeByte( wins );
		out.writeByte( rank );
		out.writeByte( schedulePattern );
		for( int i = 0; i < schedule.length; i++ )
		{
			out.writeInt( schedule[i] );
		}
		return true;
	}

	/** Reads the fields in the order writeState writes them. */
	public final boolean readState( DataInputStream in ) throws java.lang.Exception
	{
		level      = in.readByte();
		matchLength   = in.readByte();
		shotClockTime   = in.readByte();
		gameTo   = in.readByte();
		gameSpeed   = in.readByte();
		vibration   = in.readByte();
		presetMode = in.readInt();
		shotClockOn = in.readBoolean();
		shotMeterOn = in.readBoolean();
		homeTeam   = in.readInt();
		awayTeam   = in.readInt();
		careerTeam = in.readInt();
		courtType  = in.readInt();
		seasonOver = in.readBoolean();
		round      = in.readByte();
		wins       = in.readByte();
		rank       = in.readByte();
		schedulePattern = in.readByte();
		for( int i = 0; i < schedule.length; i++ )
		{
			schedule[i] = in.readInt();
		}
		return true;
	}
}
