import java.util.Vector;
import javax.microedition.lcdui.Graphics;

/**
 * Animation data of one sprite slot, read from a sprite text file. The art is missing, so each
 * picture is a rectangle filled in the palette colour (placeholder). Rectangles and offsets are in
 * data units, 10 per tile, which are also screen pixels.
 */
public class SpriteFrames
{
	/** Frames per animation. */
	public int[] anims;
	/** First frame of each animation in frameData. */
	public int[] animOffsets;
	/** Five ints a frame: picture, ticks, dx, dy, flip. */
	public int[] frameData;
	public int paletteIndex;
	private int[] palette;
	/** Four ints a picture: x, y, width, height from the anchor. */
	private int[] pictures;
	
	/**
	 * Null when the resource does not exist.
	 */
	public static SpriteFrames load(final String resource)
	{
		final String[] lines = GameScreen.readLines(resource);
		if (lines == null) {
			return null;
		}
		final SpriteFrames sprite = new SpriteFrames();
		final Vector colours = new Vector();
		final Vector rects = new Vector();
		final Vector clips = new Vector();
		int animCount = 0;
		for (int i = 0; i < lines.length; ++i) {
			final String[] words = GameScreen.split(lines[i], ' ');
			// "c" lists hex colours, "p" is one picture's x, y, width and height, and "a id" lists
			// that animation's frames.
			if (words[0].equals("c")) {
				for (int j = 1; j < words.length; ++j) {
					colours.addElement(new Integer(Integer.parseInt(words[j], 16)));
				}
			}
			else if (words[0].equals("p")) {
				rects.addElement(GameScreen.parseInts(words, 1));
			}
			else if (words[0].equals("a")) {
				final int id = Integer.parseInt(words[1]);
				// Each word is one frame of up to five comma-separated ints; any missing trailing
				// values stay 0.
				final int[] frames = new int[(words.length - 2) * 5];
				for (int j = 2; j < words.length; ++j) {
					final String[] parts = GameScreen.split(words[j], ',');
					for (int k = 0; k < parts.length; ++k) {
						frames[(j - 2) * 5 + k] = Integer.parseInt(parts[k]);
					}
				}
				// Animation ids may come in any order; the table grows to the highest id.
				if (id >= clips.size()) {
					clips.setSize(id + 1);
				}
				clips.setElementAt(frames, id);
				animCount = clips.size();
			}
		}
		sprite.palette = new int[colours.size()];
		for (int i = 0; i < sprite.palette.length; ++i) {
			sprite.palette[i] = ((Integer) colours.elementAt(i)).intValue();
		}
		sprite.pictures = new int[rects.size() * 4];
		for (int i = 0; i < rects.size(); ++i) {
			// Only the first four ints of a picture line are used; fewer than four fails here.
			System.arraycopy(rects.elementAt(i), 0, sprite.pictures, i * 4, 4);
		}
		// A file with no "a" lines leaves anims and frameData null.
		if (animCount > 0) {
			// Ids below the highest that have no line get one frame of picture 0 for one tick.
			sprite.anims = new int[animCount];
			sprite.animOffsets = new int[animCount];
			int total = 0;
			for (int i = 0; i < animCount; ++i) {
				final int[] frames = (int[]) clips.elementAt(i);
				sprite.anims[i] = (frames == null) ? 1 : frames.length / 5;
				sprite.animOffsets[i] = total;
				total += sprite.anims[i];
			}
			sprite.frameData = new int[total * 5];
			for (int i = 0; i < animCount; ++i) {
				final int[] frames = (int[]) clips.elementAt(i);
				if (frames == null) {
					sprite.frameData[sprite.animOffsets[i] * 5 + 1] = 1;
				}
				else {
					System.arraycopy(frames, 0, sprite.frameData, sprite.animOffsets[i] * 5, frames.length);
				}
			}
		}
		return sprite;
	}
	
	public void setPalette(final int paletteIndex)
	{
		this.paletteIndex = paletteIndex;
	}
	
	public int frameCount(final int anim)
	{
		return this.anims[anim];
	}
	
	public int frameTicks(final int anim, final int frame)
	{
		return this.frameData[(this.animOffsets[anim] + frame) * 5 + 1];
	}
	
	public void paintFrame(final Graphics graphics, final int anim, final int frame, final int x, final int y, final int flags, final int dx, final int dy)
	{
		final int n = (this.animOffsets[anim] + frame) * 5;
		// The frame's own flip is XORed with the actor's flags, so a flipped frame on a mirrored
		// actor shows unmirrored.
		this.paintIndex(graphics, this.frameData[n], x, y, flags ^ this.frameData[n + 4], dx, dy);
	}
	
	public void paintAnim(final Graphics graphics, final int anim, final int x, final int y, final int flags)
	{
		this.paintFrame(graphics, anim, 0, x, y, flags, 0, 0);
	}
	
	public void paintIndex(final Graphics graphics, final int picture, final int x, final int y, final int flags, final int dx, final int dy)
	{
		final int[] rect = new int[4];
		this.indexBounds(rect, picture, x, y, flags, dx, dy);
		// A paletteIndex out of range falls back to colour 0, so the palette needs at least one
		// colour.
		final int colour = (this.paletteIndex >= 0 && this.paletteIndex < this.palette.length) ? this.palette[this.paletteIndex] : this.palette[0];
		graphics.setColor(colour);
		// The bounds carry 8 extra bits; >> 8 gives pixels again.
		graphics.fillRect(rect[0] >> 8, rect[1] >> 8, rect[2] - rect[0] >> 8, rect[3] - rect[1] >> 8);
	}
	
	public void frameBounds(final int[] out, final int anim, final int frame, final int x, final int y, final int flags, final int dx, final int dy)
	{
		final int n = (this.animOffsets[anim] + frame) * 5;
		this.indexBounds(out, this.frameData[n], x, y, flags ^ this.frameData[n + 4], dx, dy);
	}
	
	public void animBounds(final int[] out, final int anim, final int x, final int y, final int flags)
	{
		this.frameBounds(out, anim, 0, x, y, flags, 0, 0);
	}
	
	/**
	 * out[0..3] = left, top, right, bottom, shifted left by 8. Flag 1 mirrors left-right and 2
	 * turns the picture upside down about the anchor.
	 */
	public void indexBounds(final int[] out, final int picture, final int x, final int y, final int flags, final int dx, final int dy)
	{
		final int n = picture * 4;
		int left = this.pictures[n];
		int top = this.pictures[n + 1];
		if ((flags & 0x1) != 0x0) {
			// A mirror keeps the width and reflects about the anchor: left -3 with width 10 spans
			// -3 to 7, and mirrored it spans -7 to 3.
			left = -left - this.pictures[n + 2];
		}
		if ((flags & 0x2) != 0x0) {
			top = -top - this.pictures[n + 3];
		}
		// + binds tighter than <<, so the whole sum is shifted.
		out[0] = x + dx + left << 8;
		out[1] = y + dy + top << 8;
		out[2] = out[0] + (this.pictures[n + 2] << 8);
		out[3] = out[1] + (this.pictures[n + 3] << 8);
	}
}
