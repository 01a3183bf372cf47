/*
 * Loads test sprite files through SpriteFrames and checks the parsed clip tables, the bounds each
 * frame or picture covers, and what gets painted. Painting goes to a Play.Canvas, which keeps the
 * colour and rectangle of the last fillRect. Loading also covers a missing file, which gives null,
 * and a file without clips, which gives null anims.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/**
 * The sprite file format and the rectangles that stand in for the missing art.
 */
public class SpriteFramesTest
{
	@Test
	public void clipsFramesAndTheIdsLeftOut()
	{
		final SpriteFrames sprite = SpriteFrames.load("/sprite-test.txt");
		// anims holds each clip's frame count and animOffsets each clip's start, which is the
		// running sum of those counts: 0, 1, 3, 4.
		assertArrayEquals(new int[] { 1, 2, 1, 1 }, sprite.anims);
		assertArrayEquals(new int[] { 0, 1, 3, 4 }, sprite.animOffsets);
		assertEquals("a left-out id: picture 0 for one tick", 1, sprite.frameTicks(0, 0));
		assertEquals(0, sprite.frameTicks(1, 1));
		assertEquals(3, sprite.frameTicks(3, 0));
		// Five consecutive frameData entries, checked from index 10.
		assertArrayEquals(new int[] { 1, 0, 2, -1, 1 }, new int[] { sprite.frameData[10], sprite.frameData[11], sprite.frameData[12], sprite.frameData[13], sprite.frameData[14] });
		assertNull(SpriteFrames.load("/sprite-none.txt"));
		assertNull("no clips", SpriteFrames.load("/sprite12.txt").anims);
	}
	
	@Test
	public void boundsAreThePictureFromTheAnchorMirroredByTheFlags()
	{
		final SpriteFrames sprite = SpriteFrames.load("/sprite-test.txt");
		final int[] out = new int[4];
		sprite.indexBounds(out, 1, 10, 20, 0, 0, 0);
		// Bounds carry 8 fractional bits; with no offset or flip, picture 1 anchored at (10, 20)
		// spans x 11 to 17 and y 17 to 19.
		assertArrayEquals(new int[] { 11 << 8, 17 << 8, 17 << 8, 19 << 8 }, out);
		sprite.indexBounds(out, 1, 10, 20, 3, 1, 1);
		assertArrayEquals("mirrored and upside down, moved by dx, dy", new int[] { 4 << 8, 22 << 8, 10 << 8, 24 << 8 }, out);
		sprite.frameBounds(out, 1, 1, 0, 0, 0, 0, 0);
		assertArrayEquals("the frame's own flip", new int[] { -7 << 8, -3 << 8, -1 << 8, -1 << 8 }, out);
		sprite.frameBounds(out, 1, 1, 0, 0, 1, 0, 0);
		assertArrayEquals("flips cancel", new int[] { 1 << 8, -3 << 8, 7 << 8, -1 << 8 }, out);
		sprite.animBounds(out, 1, 0, 0, 0);
		assertArrayEquals(new int[] { -2 << 8, -6 << 8, 2 << 8, -1 << 8 }, out);
	}
	
	@Test
	public void picturesArePaintedInThePaletteColourTheFirstWhenOutOfRange()
	{
		final SpriteFrames sprite = SpriteFrames.load("/sprite-test.txt");
		final Play.Canvas graphics = new Play.Canvas();
		sprite.setPalette(1);
		sprite.paintIndex(graphics, 0, 50, 60, 0, 0, 0);
		// Palette 1 paints picture 0 at (50, 60) as a 4 by 5 rectangle from (48, 54).
		assertArrayEquals(new int[] { 0x405060, 48, 54, 4, 5 }, graphics.fill);
		// Index 7 is out of range, so the first palette colour is used.
		sprite.paletteIndex = 7;
		sprite.paintFrame(graphics, 1, 1, 50, 60, 0, 2, 0);
		assertArrayEquals(new int[] { 0x102030, 45, 57, 6, 2 }, graphics.fill);
	}
}
