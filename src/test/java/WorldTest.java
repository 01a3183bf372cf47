/*
 * Checks level 0's objects by placing the player near each, driving keys through Play, and reading
 * the affected actors by id or type. Small levels 97 and 98 cover the deferred spawner and the
 * arena, and level 1 covers the boss. The random generator is seeded to 7 before each load.
 * Assertions read static state in GameScreen and Actor: the world and enemy arrays with their
 * counts, the prompt, the camera lock, the level and the result.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/**
 * The world's objects on level 0, each joined to what it drives, and level 1's boss.
 */
public class WorldTest
{
	@Before
	public void load()
	{
		// Seeding before loadLevel makes the random draws repeat from run to run.
		GameScreen.random.setSeed(7);
		GameScreen.loadLevel(0);
	}
	
	@Test
	public void thePlateOpensTheGateAndAfterItsDelayClosesIt()
	{
		// Actor 37 is the gate; 12 ticks on tile 239 set actor 36 to state 1 and the gate to 2.
		final Actor gate = Play.byId(37);
		Play.place(239, 19, false);
		Play.ticks(12);
		assertEquals(1, Play.byId(36).state);
		assertEquals("open", 2, gate.state);
		// Walking off leaves the gate open; after 60 ticks actor 36 is back at 0, and ten ticks
		// later the gate is back at 0.
		Play.tap(Play.LEFT, 4);
		Play.tap(Play.LEFT, 12);
		assertEquals(2, gate.state);
		Play.ticks(60);
		assertEquals(0, Play.byId(36).state);
		Play.ticks(10);
		assertEquals("shut", 0, gate.state);
	}
	
	@Test
	public void theClosingGateCrushes()
	{
		Play.place(239, 19, false);
		Play.ticks(12);
		// Moving to tile 245 after the plate has fired and waiting 70 ticks leaves health at 0 or
		// below.
		Play.place(245, 19, false);
		Play.ticks(70);
		assertTrue(Actor.player.health <= 0);
	}
	
	@Test
	public void bladesHurtThePlayerInThem()
	{
		Play.place(252, 19, false);
		// The loop stops at the first tick that changes health, so exactly one hit is measured:
		// 100 down to 60.
		for (int i = 0; i < 50 && Actor.player.health == 100; ++i) {
			Play.ticks(1);
		}
		assertEquals(60, Actor.player.health);
	}
	
	@Test
	public void thePlatformHoldsThePlayerOverThePitUntilItGoes()
	{
		final Actor platform = Play.byId(39);
		Play.place(258, 19, false);
		// The first two loops wait out one full cycle of the platform, so the step onto it starts
		// once its state is back at 0.
		for (int i = 0; i < 100 && platform.state == 0; ++i) {
			Play.ticks(1);
		}
		for (int i = 0; i < 100 && platform.state != 0; ++i) {
			Play.ticks(1);
		}
		Play.place(259, 19, false);
		Play.tap(Play.RIGHT, 10);
		assertTrue("over the pit", Actor.player.posX >> 12 >= 260 && Actor.player.posX >> 12 <= 263);
		// While the player stands on it, attrs[0] matches posY; when the platform leaves state 0
		// again and 20 ticks pass, the player is below row 20.
		assertEquals(Actor.player.posY, Actor.player.attrs[0]);
		assertEquals(19, Play.row(Actor.player));
		for (int i = 0; i < 100 && platform.state == 0; ++i) {
			Play.ticks(1);
		}
		Play.ticks(20);
		assertTrue(Play.row(Actor.player) > 20);
	}
	
	@Test
	public void pickUpsRefillAndTheChargeItemComesBack()
	{
		Play.place(224, 19, false);
		Actor.player.health = 40;
		Play.hold(Play.RIGHT, 12);
		// Walking over actor 31 removes it and sets health back to 100 from 40.
		assertNull(Play.byId(31));
		assertEquals(100, Actor.player.health);
		Play.ticks(50);
		Play.hold(Play.RIGHT, 12);
		// After the charge item is taken, charging is on, the health bar keeps its 50 pixels, the
		// meter bar restarts below 12, and flag 0x800000 is set on the item; 100 ticks later both
		// the state and the flag are clear.
		final Actor charge = Play.byId(32);
		assertTrue(Actor.charging);
		assertEquals("the health bar keeps its width", 50, GameScreen.lastHealthPx);
		assertTrue("the meter bar starts again", GameScreen.lastManaPx < 12);
		assertEquals(0x800000, charge.flags & 0x800000);
		Play.ticks(100);
		assertEquals(0, charge.state);
		assertEquals(0, charge.flags & 0x800000);
	}
	
	@Test
	public void struckChestsSendTheirCommandOrDropAPickUp()
	{
		Play.place(232, 19, false);
		Play.tap(Play.FIRE, 3);
		// The strike at tile 232 clears flag 0x800000 on actor 34, and 12 ticks later actor 33 is
		// gone.
		assertEquals(0, Play.byId(34).flags & 0x800000);
		Play.ticks(12);
		assertNull(Play.byId(33));
		Play.place(236, 19, false);
		final int count = GameScreen.worldSpriteCount;
		Play.tap(Play.FIRE, 3);
		// The drop is appended at the old end of worldSprites as a type 15 actor in state 1, which
		// turns to 0 twelve ticks later.
		final Actor dropped = GameScreen.worldSprites[count];
		assertEquals(15, dropped.type);
		assertEquals(1, dropped.state);
		Play.ticks(12);
		assertEquals("can be picked up", 0, dropped.state);
	}
	
	@Test
	public void aZoneFiresASpawner()
	{
		final int enemies = GameScreen.enemyCount;
		Play.place(273, 19, false);
		Play.hold(Play.RIGHT, 10);
		assertEquals(enemies + 1, GameScreen.enemyCount);
		// The spawned enemy lands at index enemies and stands on tile 280.
		assertEquals(280, GameScreen.enemySprites[enemies].posX >> 12);
	}
	
	@Test
	public void theDeferredSpawnerSendsItsCommandAfterItsWave()
	{
		GameScreen.loadLevel(97);
		// handleCommand(1, 2) starts the spawner on level 97; only one enemy exists at a time, and
		// actor 2 reaches state 2 only after the wave has ended.
		GameScreen.handleCommand(1, 2);
		Play.ticks(1);
		assertEquals("one at a time", 1, GameScreen.enemyCount);
		assertEquals(0, Play.byId(2).state);
		Play.ticks(120);
		assertEquals(0, GameScreen.enemyCount);
		assertEquals("the blades opened", 2, Play.byId(2).state);
	}
	
	@Test
	public void aMineChasesHurtsAndIsStruckDown()
	{
		Play.place(282, 19, false);
		Play.hold(Play.RIGHT, 10);
		Actor mine = null;
		for (int i = 0; i < GameScreen.worldSpriteCount; ++i) {
			// The mine is found by its type, and the last match is kept.
			if (GameScreen.worldSprites[i].type == 196621) {
				mine = GameScreen.worldSprites[i];
			}
		}
		assertNotNull(mine);
		for (int i = 0; i < 60 && Actor.player.health == 100; ++i) {
			Play.ticks(1);
		}
		assertEquals(80, Actor.player.health);
		// Strikes repeat until the mine's health is 0 or less, at most 40 times; 30 ticks later it
		// is no longer in worldSprites.
		for (int i = 0; i < 40 && mine.health > 0; ++i) {
			Play.tap(Play.FIRE, 3);
		}
		assertTrue(mine.health <= 0);
		Play.ticks(30);
		boolean gone = true;
		for (int i = 0; i < GameScreen.worldSpriteCount; ++i) {
			gone &= GameScreen.worldSprites[i] != mine;
		}
		assertTrue(gone);
	}
	
	@Test
	public void theDamageZonePushesThePlayerBack()
	{
		Play.place(317, 19, false);
		Play.hold(Play.RIGHT, 12);
		Play.ticks(5);
		assertTrue(Actor.player.health < 100);
		// The zone both takes health and leaves the player left of tile 319.
		assertTrue(Actor.player.posX < 319 << 12);
	}
	
	@Test
	public void theArenaLocksTheCameraUntilItsEnemyDies()
	{
		GameScreen.loadLevel(98);
		// On level 98 the camera locks within two ticks; four strikes leave actor 1 in state 12,
		// and once that actor is removed the lock is released.
		Play.ticks(2);
		assertTrue(GameScreen.cameraLocked);
		for (int i = 0; i < 4; ++i) {
			Play.tap(Play.FIRE, 12);
		}
		assertEquals("thrown by 79", 12, Play.byId(1).state);
		Play.ticks(80);
		assertNull(Play.byId(1));
		assertTrue(!GameScreen.cameraLocked);
	}
	
	@Test
	public void theHintZoneShowsItsLineAndClearsIt()
	{
		assertNull(GameScreen.prompt);
		// With no place call the player starts where the level puts them; the hint appears after
		// walking right, clears after walking back, and the zone at tile 13 shows its own line.
		Play.hold(Play.RIGHT, 8);
		Play.ticks(6);
		assertEquals("Hold an arrow to run", GameScreen.prompt);
		Play.tap(Play.LEFT, 4);
		Play.hold(Play.LEFT, 12);
		Play.ticks(6);
		assertNull(GameScreen.prompt);
		Play.hold(Play.RIGHT, 36);
		Play.ticks(6);
		assertEquals("at the first step", 13, Actor.player.posX >> 12);
		assertEquals("UP: climb or jump", GameScreen.prompt);
	}
	
	@Test
	public void theWarpReachesLevelOne()
	{
		Play.place(323, 19, false);
		// Walking right from tile 323 switches to level 1, with the player on tile 5.
		Play.hold(Play.RIGHT, 12);
		assertEquals(1, GameScreen.level);
		assertEquals(5, Actor.player.posX >> 12);
	}
	
	@Test
	public void theBossDiesOnTheBladesAndTheLevelIsComplete()
	{
		GameScreen.loadLevel(1);
		final Actor boss = Play.byId(4);
		// The boss's attrs[8] starts at 8; moved to tile 13, it is removed within 80 ticks and the
		// result is 0.
		assertEquals(8, boss.attrs[8]);
		boss.posX = 13 << 12;
		Play.ticks(80);
		assertEquals(0, GameScreen.result);
		assertNull(Play.byId(4));
	}
	
	@Test
	public void decorationsStayOrLoopAndEffectsPlayOnceThenGo()
	{
		Actor torch = null;
		Actor banner = null;
		for (int i = 0; i < GameScreen.worldSpriteCount; ++i) {
			final Actor actor = GameScreen.worldSprites[i];
			// A type 11 actor with subFrame of 0 or more is taken as the torch, and one with
			// animation 1 as the banner.
			if (actor.type == 11 && actor.subFrame >= 0) {
				torch = actor;
			}
			else if (actor.type == 11 && actor.animId == 1) {
				banner = actor;
			}
		}
		boolean flickers = false;
		for (int i = 0; i < 10; ++i) {
			Play.ticks(1);
			flickers |= torch.frame != 0;
		}
		assertTrue(flickers);
		assertEquals(0, banner.frame);
		Play.place(20, 13, true);
		Play.tap(Play.DOWN, 5);
		Play.tap(Play.DOWN, 10);
		final int count = GameScreen.worldSpriteCount;
		// Dropping from the hang adds exactly two type 12 actors, and ten ticks later the count is
		// back to its earlier value.
		Play.tap(Play.DOWN, 8);
		int effects = 0;
		for (int i = count; i < GameScreen.worldSpriteCount; ++i) {
			effects += (GameScreen.worldSprites[i].type == 12) ? 1 : 0;
		}
		assertEquals("the landing's two puffs", 2, effects);
		Play.ticks(10);
		assertEquals(count, GameScreen.worldSpriteCount);
	}
}
