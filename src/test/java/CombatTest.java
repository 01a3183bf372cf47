/*
 * JUnit tests of fights: each test loads a small room (or level 0), drives keys and ticks through
 * the Play helpers and checks the player's and enemies' animId, state, health and flags. The
 * random generator is reseeded before each test so enemy choices repeat. GameScreen state is
 * static and loadLevel resets it, but defeatedCount carries over, so tests compare against the
 * value read after loading.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/**
 * Fights: the player's moves against enemies, and the enemies' own ways. Levels 92 to 96 are
 * small rooms, one enemy each; the patroller and the rope are on level 0.
 */
public class CombatTest
{
	@Before
	public void seed()
	{
		// The generator is static and shared by all tests; a fixed seed makes the results
		// independent of test order.
		GameScreen.random.setSeed(7);
	}
	
	private static Actor enemy()
	{
		// The single enemy in these rooms has id 1; once it is removed this returns null.
		return Play.byId(1);
	}
	
	@Test
	public void enterAndLeaveCombat()
	{
		GameScreen.loadLevel(92);
		Play.tap(Play.FIRE, 1);
		assertEquals(0x80000, Actor.player.flags & 0x80000);
		assertEquals(69, Actor.player.animId);
		Play.ticks(12);
		assertEquals(107, Actor.player.animId);
		// 0x1 is the bit keyBits gives key 0.
		Play.tap(0x1, 1);
		assertEquals(0, Actor.player.flags & 0x80000);
		assertEquals(63, Actor.player.animId);
		Play.ticks(5);
		assertEquals(1, Actor.player.state);
	}
	
	@Test
	public void aComboKillsTheEnemyWhichLeavesTheLists()
	{
		GameScreen.loadLevel(92);
		// Read after loading, since the count keeps growing across tests.
		final int defeated = GameScreen.defeatedCount;
		Play.tap(Play.FIRE, 11);
		assertEquals(30, enemy().health);
		Play.tap(Play.FIRE, 11);
		assertEquals(20, enemy().health);
		Play.tap(Play.FIRE, 6);
		assertEquals("72 deals 28", 72, Actor.player.animId);
		Play.ticks(20);
		assertNull(enemy());
		assertEquals(0, GameScreen.enemyCount);
		assertEquals(defeated + 1, GameScreen.defeatedCount);
	}
	
	@Test
	public void aBlockTakesNoDamageTheCounterKnocksDownAndNoBlockTakesTheHit()
	{
		GameScreen.loadLevel(94);
		Play.ticks(3);
		Play.tap(Play.FIRE, 12);
		Play.hold(Play.UP, 11);
		assertEquals("blocked", 46, Actor.player.state);
		assertEquals(87, enemy().animId);
		assertEquals(100, Actor.player.health);
		Play.ticks(2);
		Play.tap(Play.FIRE, 6);
		assertEquals("the counter", 104, Actor.player.animId);
		assertEquals(6, enemy().state);
		assertEquals(16, enemy().health);
		// Waits at most 150 ticks for the first hit, so exactly one hit of 30 is checked.
		for (int i = 0; i < 150 && Actor.player.health == 100; ++i) {
			Play.ticks(1);
		}
		assertEquals(70, Actor.player.health);
	}
	
	@Test
	public void theSecondOfAPairJumpsToThePlayersOtherSide()
	{
		GameScreen.loadLevel(89);
		Play.ticks(2);
		Play.tap(Play.FIRE, 1);
		final Actor second = Play.byId(2);
		// At most 30 ticks for the second enemy to begin its jump (state 17).
		for (int i = 0; i < 30 && second.state != 17; ++i) {
			Play.ticks(1);
		}
		assertEquals(17, second.state);
		assertEquals(0x800000, second.flags & 0x800000);
		assertTrue(second.posX < Actor.player.posX);
		Play.ticks(10);
		assertEquals(3, second.state);
		assertEquals("faces the player again", 0, second.flags & 0x800001);
	}
	
	@Test
	public void theBackAttackHitsTheEnemyBehindAndAFinishingMoveEndsIt()
	{
		GameScreen.loadLevel(95);
		final int defeated = GameScreen.defeatedCount;
		Play.tap(Play.FIRE, 14);
		Play.tap(Play.LEFT, 6);
		assertEquals(74, Actor.player.animId);
		assertEquals(36, enemy().health);
		Play.ticks(25);
		assertEquals("down", 4, enemy().state);
		Play.tap(Play.FIRE, 2);
		assertEquals(76, Actor.player.animId);
		Play.ticks(10);
		assertNull(enemy());
		assertEquals(defeated + 1, GameScreen.defeatedCount);
	}
	
	@Test
	public void theDodgeGoesPastTheFrontEnemyAndTurns()
	{
		GameScreen.loadLevel(92);
		Play.place(6, 7, false);
		Play.tap(Play.FIRE, 14);
		// 0x8 is key 3's bit.
		Play.tap(0x8, 14);
		assertTrue(Actor.player.posX > enemy().posX);
		assertEquals(1, Actor.player.flags & 0x1);
	}
	
	@Test
	public void thePatrollerNoticesThePlayerAndEngages()
	{
		GameScreen.loadLevel(0);
		Play.place(132, 19, false);
		final Actor patroller = Play.byId(20);
		final int start = patroller.posX;
		boolean walked = false;
		// Waits up to 200 ticks for state 3, noting on the way whether the patroller ever moved.
		for (int i = 0; i < 200 && patroller.state != 3; ++i) {
			Play.ticks(1);
			walked |= patroller.posX != start;
		}
		assertTrue(walked);
		assertEquals(3, patroller.state);
		assertEquals("faces the player", 1, patroller.flags & 0x1);
	}
	
	@Test
	public void theThrowersProjectileHurtsAndStruckBackHurtsTheThrower()
	{
		GameScreen.loadLevel(96);
		Play.ticks(35);
		assertEquals(50, Actor.player.health);
		// Reloaded so the second half starts with full health and a fresh thrower.
		GameScreen.loadLevel(96);
		final int defeated = GameScreen.defeatedCount;
		Play.tap(Play.FIRE, 22);
		Play.tap(Play.FIRE, 40);
		assertEquals(100, Actor.player.health);
		assertNull(enemy());
		assertEquals(defeated + 1, GameScreen.defeatedCount);
	}
	
	@Test
	public void theKindFiveEnemyIsHurtOnlyWhenStunned()
	{
		GameScreen.loadLevel(93);
		Play.ticks(3);
		Play.tap(Play.FIRE, 15);
		Play.hold(Play.RIGHT, 2);
		Play.ticks(4);
		Play.tap(Play.FIRE, 5);
		assertEquals("69, 71 and 72 hit it for nothing", 100, enemy().health);
		Play.tap(Play.RIGHT, 16);
		assertEquals("stunned by 102", 14, enemy().state);
		Play.tap(Play.FIRE, 12);
		assertEquals(90, enemy().health);
	}
	
	@Test
	public void theTimePowerFreezesEnemiesWhileTheMeterDrains()
	{
		GameScreen.loadLevel(92);
		// A patroller behind the wall, out of the player's sight, made as a level's actor line is.
		final Actor walker = new Actor(458754, 0, 256, 120, new int[] { 150, 175, 5, 5, 0, 0, 0, 0, 0 });
		Play.ticks(2);
		assertTrue("the charge item", Actor.charging);
		Play.tap(Play.POUND, 1);
		assertTrue(Actor.paused);
		assertEquals("walking", 5, walker.animId);
		// The enemy's timer read once time stands still; it must not change until the pause ends.
		final int timer = enemy().attrs[10];
		final int x = walker.posX;
		Play.ticks(20);
		assertTrue(Actor.paused);
		assertEquals(timer, enemy().attrs[10]);
		assertTrue(Actor.player.attrs[5] < 70);
		// Checked every tick while paused: the walker must not move.
		while (Actor.paused) {
			assertEquals(x, walker.posX);
			Play.ticks(1);
		}
		Play.ticks(11);
		assertTrue(Actor.player.attrs[5] < 10);
		assertTrue(enemy().attrs[10] != timer);
		assertTrue(walker.posX != x);
	}
	
	@Test
	public void anEnemyOnARopeAttacksThePlayerOnTheNextWhoFightsBack()
	{
		GameScreen.loadLevel(0);
		Play.place(204, 19, false);
		Play.tap(Play.UP, 10);
		assertEquals(Actor.player, Play.byId(12).linked);
		assertEquals(11, Play.byId(27).state);
		// Up to 300 ticks for the first hit from the rope.
		for (int i = 0; i < 300 && Actor.player.health == 100; ++i) {
			Play.ticks(1);
		}
		assertEquals(70, Actor.player.health);
		final Actor enemy = Play.byId(27);
		assertEquals(59, enemy.animId);
		// Up to 40 taps, ending as soon as the enemy's health reaches 0.
		for (int i = 0; i < 40 && enemy.health > 0; ++i) {
			Play.tap(Play.FIRE, 5);
		}
		assertEquals("drawn on the rope", 0x80000, Actor.player.flags & 0x80000);
		assertTrue(enemy.health <= 0);
		assertEquals("falls off its rope", 0, Play.byId(13).state);
		Play.ticks(30);
		assertNull(Play.byId(27));
	}
	
	@Test
	public void anEnemyMadeBetweenTwoFreeRopesHangsOnOne()
	{
		GameScreen.loadLevel(95);
		// Both ropes reach the enemy, made as level lines are; it faces them (array[4] 2: right, on a rope).
		final Actor first = new Actor(10, 1, 212, 40, new int[] { 10, 0, 0 });
		final Actor second = new Actor(10, 1, 220, 40, new int[] { 10, 0, 0 });
		final Actor enemy = new Actor(458754, 0, 208, 88, new int[] { 130, 130, 20, 20, 2, 0, 10, 40, 2020 });
		assertEquals(11, enemy.state);
		assertEquals(enemy, first.linked);
		assertEquals("the other rope stays free", 0, second.state);
	}
	
	@Test
	public void theBossShrugsOffStrikesAndTheGatesBlowTeleportsItPastThePlayer()
	{
		GameScreen.loadLevel(88);
		final Actor boss = enemy();
		Play.ticks(1);
		Play.tap(Play.FIRE, 1);
		// Each of the 12 ticks of the strike leaves the boss at full health.
		for (int i = 0; i < 12; ++i) {
			Play.ticks(1);
			assertEquals(200, boss.health);
		}
		// Waits until the boss is no longer right of the player, that is, has passed it.
		for (int i = 0; i < 20 && boss.posX > Actor.player.posX; ++i) {
			Play.ticks(1);
		}
		assertEquals("mirrored about the player", 7, boss.posX >> 12);
		assertEquals(200, boss.health);
		assertEquals(3, boss.state);
	}
}
