/*
 * Checks the player's movement on level 0 by placing the player at fixed tiles, feeding key
 * presses through Play, and then asserting position, state and animation. Positions are fixed
 * point with 12 fractional bits, so posX >> 12 and Play.row give whole tiles, and 4096 is one
 * tile. Each test starts from a fresh loadLevel(0). The player is read from the static
 * Actor.player, which a respawn replaces, so a test that outlives a death has to read it again.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/**
 * The player's moves on level 0, each where the level lays it out, driven by keys.
 */
public class MovementTest
{
	/**
	 * Cached player for the assertions; it goes stale after a respawn, which is why the
	 * deadly-fall test reassigns it.
	 */
	private Actor player;
	
	@Before
	public void load()
	{
		// Reloading before each test resets the world and the static player, so no test sees
		// another's moves.
		GameScreen.loadLevel(0);
		this.player = Actor.player;
	}
	
	@Test
	public void walkThenRunThenStopAtTheEdgeOfAGap()
	{
		Play.place(45, 19, false);
		// Fourteen ticks of RIGHT and then five free ticks let the walk settle on tile 49, one
		// short of the gap, on the same row and in state 1.
		Play.hold(Play.RIGHT, 14);
		Play.ticks(5);
		assertEquals("stopped before the gap at 50", 49, this.player.posX >> 12);
		assertEquals(19, Play.row(this.player));
		assertEquals(1, this.player.state);
	}
	
	@Test
	public void stepOffAnEdgeAndLandSoftly()
	{
		Play.place(96, 18, false);
		Play.tap(Play.RIGHT, 1);
		boolean fell = false;
		boolean soft = false;
		// The fall and the soft landing show only for some ticks, so each tick's check is ORed in
		// rather than tested once at the end.
		for (int i = 0; i < 20; ++i) {
			Play.ticks(1);
			fell |= this.player.state == 7;
			soft |= this.player.animId == 34;
		}
		assertTrue(fell);
		assertTrue(soft);
		assertEquals(19, Play.row(this.player));
		// Health stays at 100, so this short drop costs nothing.
		assertEquals(100, this.player.health);
	}
	
	@Test
	public void aHardFallCostsHealth()
	{
		// Walking off from row 12 lands on row 19, a drop of seven rows, and health falls from 100
		// to 68.
		Play.place(86, 12, false);
		Play.hold(Play.RIGHT, 30);
		Play.ticks(30);
		assertEquals(19, Play.row(this.player));
		assertEquals("seven rows: (7 - 5) * 16", 68, this.player.health);
	}
	
	@Test
	public void deadlyFallsOffTheMapAndFromOnHighBringThePlayerBack()
	{
		Play.place(99, 19, false);
		Play.hold(Play.RIGHT, 12);
		Play.ticks(20);
		// Walking off at tile 99 on row 19 kills the player, and animation 36 shows while health
		// is 0.
		assertEquals(0, this.player.health);
		assertEquals(36, this.player.animId);
		// Thirty more ticks give a player with full health at tile 4, so Actor.player is read
		// again and the field reassigned before the second fall.
		Play.ticks(30);
		assertEquals(100, Actor.player.health);
		assertEquals(4, Actor.player.posX >> 12);
		this.player = Actor.player;
		Play.place(128, 8, false);
		Play.hold(Play.RIGHT, 12);
		// The loop stops as soon as health reaches 0, so the row read next is where the fall from
		// row 8 ended.
		for (int i = 0; i < 40 && this.player.health > 0; ++i) {
			Play.ticks(1);
		}
		assertEquals("eleven rows down", 19, Play.row(this.player));
		assertEquals(0, this.player.health);
		Play.ticks(30);
		assertEquals(4, Actor.player.posX >> 12);
	}
	
	@Test
	public void climbStepsOneTwoAndThreeHigh()
	{
		Play.place(13, 19, false);
		// Expected rows after each climb are 18, 16 and 13, which are steps of 1, 2 and 3 rows up
		// from 19.
		final int[] rows = { 18, 16, 13 };
		for (int i = 0; i < 3; ++i) {
			final int x = this.player.posX;
			Play.tap(Play.UP, 12);
			assertEquals("step " + (i + 1), rows[i], Play.row(this.player));
			// Each climb also moves the player exactly two tiles right, 2 * 4096 in fixed point,
			// and ends in state 1.
			assertEquals(x + 2 * 4096, this.player.posX);
			assertEquals(1, this.player.state);
		}
	}
	
	@Test
	public void jumpUpToLedgesFourAndFiveHighHangAndPullUp()
	{
		Play.place(27, 19, false);
		// The first tap jumps and hangs in state 10 with animation 42 while the row stays 19; the
		// second pulls up to row 15 on tile 29, four rows higher.
		Play.tap(Play.UP, 8);
		assertEquals(10, this.player.state);
		assertEquals(42, this.player.animId);
		assertEquals(19, Play.row(this.player));
		Play.tap(Play.UP, 10);
		assertEquals(15, Play.row(this.player));
		assertEquals(29, this.player.posX >> 12);
		// At tile 34 the hang already reads row 18 and the pull-up ends on row 14, five rows above
		// the floor.
		Play.place(34, 19, false);
		Play.tap(Play.UP, 8);
		assertEquals(10, this.player.state);
		assertEquals(18, Play.row(this.player));
		Play.tap(Play.UP, 10);
		assertEquals(14, Play.row(this.player));
	}
	
	@Test
	public void climbDownToHangThenDrop()
	{
		// Placed facing left on row 13: the first DOWN crouches with animation 17, the second
		// hangs on row 17 at tile 22, and the third drops to row 19 in state 1.
		Play.place(20, 13, true);
		Play.tap(Play.DOWN, 5);
		assertEquals(17, this.player.animId);
		Play.tap(Play.DOWN, 10);
		assertEquals(10, this.player.state);
		assertEquals(17, Play.row(this.player));
		assertEquals(22, this.player.posX >> 12);
		Play.tap(Play.DOWN, 20);
		assertEquals(19, Play.row(this.player));
		assertEquals(1, this.player.state);
	}
	
	@Test
	public void crouchAndCrawlUnderALowCeiling()
	{
		Play.place(66, 19, false);
		Play.hold(Play.RIGHT, 12);
		Play.ticks(4);
		assertEquals("the ceiling stops the walk", 67, this.player.posX >> 12);
		// Crouching at tile 67, where the walk stopped, lets held RIGHT carry the player to tile
		// 73 or beyond.
		Play.tap(Play.DOWN, 5);
		assertEquals(17, this.player.animId);
		Play.hold(Play.RIGHT, 60);
		Play.ticks(10);
		assertTrue(this.player.posX >> 12 >= 73);
		Play.hold(Play.RIGHT, 20);
		// UP after the crawl leaves flag 0x20000 clear, with the player at tile 74 or further.
		Play.tap(Play.UP, 6);
		assertEquals(0, this.player.flags & 0x20000);
		assertTrue(this.player.posX >> 12 >= 74);
	}
	
	@Test
	public void standingAndRunningJumpsCrossGaps()
	{
		Play.place(41, 19, false);
		Play.tap(Play.UP, 25);
		assertTrue(this.player.posX >> 12 >= 44);
		assertEquals(19, Play.row(this.player));
		Play.place(45, 19, false);
		// For the running jump RIGHT stays pressed through eight ticks of run-up and the jump, so
		// the player reaches tile 53 or beyond instead of the 44 reached standing.
		GameScreen.pressKeys(Play.RIGHT);
		Play.ticks(8);
		Play.tap(Play.UP, 25);
		GameScreen.releaseKeys(Play.RIGHT);
		Play.ticks(5);
		assertTrue(this.player.posX >> 12 >= 53);
		assertEquals(19, Play.row(this.player));
	}
	
	@Test
	public void aJumpCatchesTheLedgeAcrossAGap()
	{
		Play.place(58, 19, false);
		// From tile 58 one tap reaches the hang in state 10, and a second pulls up to row 16 at
		// tile 61 or beyond.
		Play.tap(Play.UP, 20);
		assertEquals(10, this.player.state);
		Play.tap(Play.UP, 10);
		assertEquals(16, Play.row(this.player));
		assertTrue(this.player.posX >> 12 >= 61);
	}
	
	@Test
	public void theWallRunSpendsTheMeterAndReachesTheLedge()
	{
		Play.place(77, 19, false);
		// Holding UP for 13 ticks at tile 77 starts animation 46; ten more ticks reach the hang
		// with attrs[5] below 50, and a tap then pulls up to row 12.
		Play.hold(Play.UP, 13);
		assertEquals(46, this.player.animId);
		Play.hold(Play.UP, 10);
		assertEquals(10, this.player.state);
		assertTrue(this.player.attrs[5] < 50);
		Play.tap(Play.UP, 10);
		assertEquals(12, Play.row(this.player));
	}
	
	@Test
	public void grabARopeClimbItSwingAndLetGo()
	{
		Play.place(100, 19, false);
		// The tap from tile 100 grabs the actor with id 10: its linked field points to the player,
		// and flag 0x40000 is set on the player.
		Play.tap(Play.UP, 14);
		final Actor rope = Play.byId(10);
		assertEquals(this.player, rope.linked);
		assertEquals(0x40000, this.player.flags & 0x40000);
		GameScreen.pressKeys(Play.RIGHT);
		Play.ticks(3);
		assertEquals("pumping", 50, this.player.animId);
		Play.ticks(10);
		GameScreen.releaseKeys(Play.RIGHT);
		assertTrue("it swings", rope.attrs[2] != 0);
		Play.ticks(250);
		// After 250 ticks attrs[1] is read as the slot. One UP press moves it up two, holding DOWN
		// brings it to 6, and one more DOWN tap lets go, clearing flag 0x40000 and the rope's
		// state.
		final int slot = rope.attrs[1];
		Play.hold(Play.UP, 1);
		Play.ticks(2);
		assertEquals("climbed up", slot - 2, rope.attrs[1]);
		Play.hold(Play.DOWN, 10);
		assertEquals("at the bottom", 6, rope.attrs[1]);
		Play.tap(Play.DOWN, 2);
		assertEquals(0, this.player.flags & 0x40000);
		assertEquals(0, rope.state);
	}
	
	@Test
	public void climbDownOntoOneOfTwoRopes()
	{
		// A second rope half a tile past the one under the ledge, made as a level's actor line is.
		final Actor second = new Actor(10, 1, 1672, 256, new int[] { 10, 0, 0 });
		// Three DOWN taps from tile 105 on row 13 end linked to the first actor with id 10 that
		// Play.byId finds, while the second rope's state stays 0.
		Play.place(105, 13, false);
		Play.tap(Play.DOWN, 5);
		Play.tap(Play.DOWN, 10);
		Play.tap(Play.DOWN, 10);
		assertEquals(this.player, Play.byId(10).linked);
		assertEquals("the other rope stays free", 0, second.state);
	}
	
	@Test
	public void stepOffARopeOntoTheLedgeAndOffAPole()
	{
		Play.place(100, 19, false);
		Play.tap(Play.UP, 14);
		Play.ticks(80);
		// Holding UP for 60 ticks climbs off the top of the rope onto row 13 at tile 104 or
		// beyond, in state 1.
		Play.hold(Play.UP, 60);
		Play.ticks(10);
		assertEquals(13, Play.row(this.player));
		assertTrue(this.player.posX >> 12 >= 104);
		assertEquals(1, this.player.state);
		Play.place(114, 19, false);
		Play.tap(Play.UP, 20);
		// Id 11 is the pole reached from tile 114, and climbing it the same way also ends on row
		// 13.
		assertEquals(this.player, Play.byId(11).linked);
		Play.hold(Play.UP, 40);
		Play.ticks(10);
		assertEquals(13, Play.row(this.player));
	}
}
