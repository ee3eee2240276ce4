public final class ItemRecord  {
	
    public byte kind;
    public byte flags;
	public byte level;
	public byte count;
	public byte rarity;
	public byte[] data;
	public int id;
	public String name;
	public String text;

	/**
	 * Defaults: level 0, count and rarity 1, and 12 bytes of data.
	 */
	public ItemRecord() {			
		level = 0;
		rarity = 1;
		count = 1;
		data = new byte[12];
	}
}
