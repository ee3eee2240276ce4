/**
 * Plain mutable record whose public fields are filled and read directly elsewhere; nothing here
 * checks their values.
 */
public final class ItemRecord  {
	
    public byte conference;
    public byte role;
	public byte position;
	public byte colorA;
	public byte colorB;
	public byte paletteId;
	public byte[] stats;
	public int id;
	public String name;
	public String shortName;

	/**
	 * Defaults: position 0 and 12 bytes of stats.
	 */
	public ItemRecord() {			
		position = 0;
		stats = new byte[12];
	}
}
