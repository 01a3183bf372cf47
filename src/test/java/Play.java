import javax.microedition.lcdui.Graphics;

/**
 * Drives the world as the game loop does: keys in, ticks out.
 */
final class Play
{
	/**
	 * Graphics that keeps the colour and rectangle of the last fillRect.
	 */
	static final class Canvas extends Graphics
	{
		int colour;
		/**
		 * Colour, x, y, width, height. All zero until the first fillRect.
		 */
		int[] fill = new int[5];
		
		public void setColor(final int rgb)
		{
			this.colour = rgb;
		}
		
		public void fillRect(final int x, final int y, final int width, final int height)
		{
			// A new array each call, so an array kept from an earlier paint keeps its values.
			this.fill = new int[] { this.colour, x, y, width, height };
		}
	}
	
	static final int UP = 0x400;
	static final int DOWN = 0x800;
	static final int LEFT = 0x1000;
	static final int RIGHT = 0x2000;
	static final int FIRE = 0x4000;
	static final int POUND = 0x80000;
	
	private Play()
	{
	}
	
	static void ticks(final int n)
	{
		for (int i = 0; i < n; ++i) {
			GameScreen.tick();
		}
	}
	
	/** Holds the keys for n ticks, then lets them go. */
	static void hold(final int keys, final int n)
	{
		GameScreen.pressKeys(keys);
		ticks(n);
		GameScreen.releaseKeys(keys);
	}
	
	/** Presses and lets go within one tick, then lets the world run n ticks. */
	static void tap(final int keys, final int n)
	{
		GameScreen.pressKeys(keys);
		// Both land before the next tick.
		GameScreen.releaseKeys(keys);
		ticks(n);
	}
	
	/** The registered actor with this id, or null. */
	static Actor byId(final int id)
	{
		// Only the first worldSpriteCount entries count, and the first match wins.
		for (int i = 0; i < GameScreen.worldSpriteCount; ++i) {
			if (GameScreen.worldSprites[i].id == id) {
				return GameScreen.worldSprites[i];
			}
		}
		return null;
	}
	
	static int row(final Actor actor)
	{
		// Row 19 is posY from 19 << 12 up to just under 20 << 12.
		return actor.posY >> 12;
	}
	
	/** Puts the player at this column edge, feet on the floor under this row. */
	static void place(final int col, final int row, final boolean left)
	{
		Actor.player.spawnAt(col << 12, row << 12, left);
		// One tick, so the spawn has taken effect before the caller reads state.
		ticks(1);
	}
}
