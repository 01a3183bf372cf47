/*
 * JUnit tests of GameScreen's static world: levels load, keys drive the player through tick,
 * commands reach actors with a matching id, zones lock the camera, set checkpoints and warp, a
 * result freezes the world and the HUD bars ease toward their targets. Each test begins with
 * loadLevel, which resets the actor lists, camera, fades and keys; score and the bar widths carry
 * over, so tests read them after loading or tick long enough to reach a target.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The start, the tick, keys, commands, the camera lock, checkpoints, the warp and the result.
 */
public class GameScreenTest
{
	@Test
	public void levelZeroLoadsWithThePlayerOnItsFloor()
	{
		GameScreen.loadLevel(0);
		Play.ticks(5);
		final Actor player = Actor.player;
		// posX >> 12 is the tile column; the tile below is a wall (8) and the player's own tile is
		// empty (0).
		assertEquals(8, GameScreen.getTile(player.posX >> 12, Play.row(player) + 1));
		assertEquals(0, GameScreen.getTile(player.posX >> 12, Play.row(player)));
		assertEquals(1, player.state);
		assertTrue(GameScreen.worldSpriteCount > 1);
		assertEquals(player, GameScreen.targetActor);
		assertEquals("the wall run's tile", 6, GameScreen.getTile(78, 17));
		// Off the map getTile gives -1, left of column 0 as well as below the last row.
		assertEquals(-1, GameScreen.getTile(-1, 0));
		assertEquals(-1, GameScreen.getTile(0, 24));
	}
	
	@Test
	public void holdingRightWalksThenRunsAndLettingGoStopsOnAColumnEdge()
	{
		GameScreen.loadLevel(0);
		final int start = Actor.player.posX;
		Play.hold(Play.RIGHT, 10);
		assertEquals(3, Actor.player.state);
		Play.ticks(12);
		assertEquals(1, Actor.player.state);
		assertTrue(Actor.player.posX >= start + 2 * 4096);
		// No fraction of a tile left: the player stopped on a whole column.
		assertEquals(0, Actor.player.posX & 0xFFF);
		assertEquals(0, Actor.player.flags & 0x1);
		Play.hold(Play.LEFT, 1);
		Play.ticks(4);
		assertEquals(1, Actor.player.flags & 0x1);
	}
	
	@Test
	public void aCommandReachesOnlyTheActorWithItsSeed()
	{
		GameScreen.loadLevel(90);
		// Only actors whose id is 1 are triggered.
		GameScreen.handleCommand(1, 1);
		assertEquals(0, Play.byId(1).flags & 0x800000);
		assertEquals(0x800000, Play.byId(2).flags & 0x800000);
		GameScreen.handleCommand(1, 0);
		assertEquals(0x800000, Play.byId(1).flags & 0x800000);
	}
	
	@Test
	public void theArenaZoneLocksTheCameraOnItself()
	{
		GameScreen.loadLevel(90);
		Play.place(14, 7, false);
		assertFalse(GameScreen.cameraLocked);
		Play.hold(Play.RIGHT, 20);
		Play.ticks(10);
		assertTrue(GameScreen.cameraLocked);
		// The lock copies the negated zone position, so a zone at 256 data units x gives -(256 <<
		// 8).
		assertEquals(-(256 << 8), GameScreen.cameraTargetX);
		assertEquals(-(80 << 8), Actor.camera.posY);
		assertNull(Play.byId(4));
	}
	
	@Test
	public void deathReturnsTheWorldToTheCheckpoint()
	{
		GameScreen.loadLevel(90);
		Play.hold(Play.RIGHT, 30);
		Play.ticks(10);
		assertNull("the item is taken", Play.byId(5));
		assertNull("the checkpoint fired", Play.byId(3));
		GameScreen.handleCommand(1, 1);
		Play.place(22, 7, false);
		Play.hold(Play.RIGHT, 10);
		Play.ticks(60);
		assertEquals(100, Actor.player.health);
		// Column 10, where the checkpoint zone is.
		assertEquals("back at the checkpoint zone", 10, Actor.player.posX >> 12);
		assertNull("what was gone stays gone", Play.byId(5));
		assertEquals(0x800000, Play.byId(1).flags & 0x800000);
	}
	
	@Test
	public void theWarpPlacesThePlayerInTheOtherLevel()
	{
		GameScreen.loadLevel(90);
		Play.place(31, 7, false);
		Play.hold(Play.RIGHT, 30);
		Play.ticks(5);
		assertEquals(91, GameScreen.level);
		assertEquals(5, Actor.player.posX >> 12);
		assertEquals(7, Play.row(Actor.player));
		assertNotNull(Actor.player.sprite);
		final Actor player = Actor.player;
		// scaleX(120) is 49152, column 12; the level is already 91, so it is not reloaded.
		GameScreen.warpTo(GameScreen.scaleX(120), GameScreen.scaleY(70), true, 91);
		assertEquals("the same level is not loaded again", player, Actor.player);
		assertEquals(12, player.posX >> 12);
		assertEquals(1, player.flags & 0x1);
		// 26624 - 49152 is below least, 53248 - 65536, so clamp returns least.
		assertEquals("on the player, kept on the 16-column map", 53248 - (16 << 12), Actor.camera.posX);
	}
	
	@Test
	public void aResultStopsTheWorld()
	{
		GameScreen.loadLevel(0);
		// Called directly: the key stays held until releaseKeys.
		GameScreen.pressKeys(Play.RIGHT);
		Play.ticks(3);
		GameScreen.showResult(0);
		final int x = Actor.player.posX;
		final int frame = GameScreen.frameCounter;
		Play.ticks(10);
		GameScreen.releaseKeys(Play.RIGHT);
		assertEquals(x, Actor.player.posX);
		// A result returns from tick at once, so neither the player nor frameCounter moves.
		assertEquals(frame, GameScreen.frameCounter);
	}
	
	@Test
	public void theKeyDelaySwallowsKeys()
	{
		GameScreen.loadLevel(0);
		// Four swallowed ticks: the tap's and the first three of the hold.
		GameScreen.setKeyDelay(4);
		Play.tap(Play.RIGHT, 1);
		Play.hold(Play.RIGHT, 3);
		assertEquals(0, GameScreen.pressedKeys);
		assertEquals(1, Actor.player.state);
		Play.hold(Play.RIGHT, 2);
		// The fifth tick is the first after the delay, so the keys read again.
		assertEquals(Play.RIGHT, GameScreen.lastHeldKeys);
		assertEquals(2, Actor.player.state);
	}
	
	@Test
	public void theHudBarsStepTowardHealthAndMeter()
	{
		GameScreen.loadLevel(0);
		Play.ticks(60);
		// Health 100 and meter 100 halve to 50; 60 ticks are enough to reach them from any start
		// up to 110.
		assertEquals(50, GameScreen.lastHealthPx);
		assertEquals(50, GameScreen.lastManaPx);
		Play.place(86, 12, false);
		Play.hold(Play.RIGHT, 30);
		Play.ticks(3);
		assertEquals("landed hard, down to 68", 68, Actor.player.health);
		final int px = GameScreen.lastHealthPx;
		Play.ticks(1);
		// One pixel a tick toward 34, half of 68.
		assertEquals(px - 1, GameScreen.lastHealthPx);
		Play.ticks(30);
		assertEquals(34, GameScreen.lastHealthPx);
	}
	
	@Test
	public void theFinishingThrowTurnsTheCameraOnTheEnemyAndDrawsTheBars()
	{
		GameScreen.loadLevel(93);
		final int score = GameScreen.score;
		for (int i = 0; i < 3; ++i) {
			Play.tap(Play.FIRE, 12);
		}
		Play.tap(Play.FIRE, 4);
		final Actor enemy = Play.byId(1);
		assertEquals(12, enemy.state);
		assertEquals(2, GameScreen.cameraMode);
		assertEquals(enemy, GameScreen.cameraTarget);
		assertEquals(score + 89, GameScreen.score);
		Play.ticks(6);
		// Five ticks of 4 pixels close the bars to 20, after which the mode is 2.
		assertEquals("the bars are in", 2, GameScreen.fadeMode);
		Play.ticks(30);
		assertEquals(1, GameScreen.cameraMode);
		Play.ticks(10);
		assertEquals("and out again", 0, GameScreen.fadeMode);
	}
	
	@Test
	public void anActorThatGoesDuringThePassMakesNoOtherSkip()
	{
		GameScreen.loadLevel(99);
		final Actor shortPuff = GameScreen.worldSprites[0];
		final Actor longPuff = GameScreen.worldSprites[1];
		Play.ticks(4);
		assertEquals(longPuff, GameScreen.worldSprites[0]);
		// Removed while the pass ran; the long puff moved down to slot 0 and was still ticked.
		assertEquals("the short one went in the pass", -1, indexOf(shortPuff));
		Play.ticks(3);
		assertEquals(0, indexOf(longPuff));
		Play.ticks(1);
		assertEquals("gone on time, no tick skipped", -1, indexOf(longPuff));
		// A second removal of a gone actor leaves the list as it is.
		GameScreen.removeSprite(longPuff);
		assertEquals(Actor.player, GameScreen.worldSprites[GameScreen.worldSpriteCount - 1]);
	}
	
	@Test
	public void theCheckpointIsHeldBackWhileAnEnemyIsNear()
	{
		GameScreen.loadLevel(99);
		Play.hold(Play.RIGHT, 30);
		Play.ticks(20);
		assertNotNull("not taken", Play.byId(2));
		assertEquals("its delay set again on each entry", 29, Play.byId(2).health);
	}
	
	private static int indexOf(final Actor actor)
	{
		// Only the first worldSpriteCount slots are valid.
		for (int i = 0; i < GameScreen.worldSpriteCount; ++i) {
			if (GameScreen.worldSprites[i] == actor) {
				return i;
			}
		}
		return -1;
	}
	
	@Test
	public void enemiesOfTheStrongerKindsShowAHealthBar()
	{
		GameScreen.loadLevel(98);
		final Actor enemy = Play.byId(1);
		final Play.Canvas graphics = new Play.Canvas();
		enemy.draw(graphics);
		assertEquals("full: green, 25 px", 0xFF00FF00, graphics.fill[0]);
		assertEquals(25, graphics.fill[3]);
		enemy.health = 50;
		enemy.draw(graphics);
		assertEquals(0xFFFFFF00, graphics.fill[0]);
		enemy.health = 30;
		enemy.draw(graphics);
		assertEquals(0xFFFF0000, graphics.fill[0]);
		assertEquals(7, graphics.fill[3]);
		GameScreen.loadLevel(92);
		Play.byId(1).draw(graphics);
		assertEquals("kind 1 has none: its body is the last thing drawn", 0xc04040, graphics.fill[0]);
	}
}
