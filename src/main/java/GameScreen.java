/*
 * Runs a tile-map game on static state that actors read and change through the static helpers:
 * loadLevel reads a level text (map rows, the player, actors with optional ints) into a byte map
 * and the actor lists, and run calls tick about 15 times a second. Each tick turns the keys
 * gathered since the last tick into pressedKeys and lastHeldKeys, ticks every actor that is
 * flagged or in view, then moves the camera, restores the checkpoint once the player's death clip
 * ends, and eases the HUD bars, fade and shake. paint then draws tiles, actors by team, fade bars,
 * HUD and text boxes. Positions are fixed point with 4096 to a tile; sprite data units are 10 to a
 * tile.
 */
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;

/**
 * The game screen. Actor reads the game state statically, so the state is static; the instance is
 * the phone screen (keys, painting and the loop).
 */
public class GameScreen extends Canvas implements Runnable
{
	/**
	 * Filled once, on the first loadLevel, from /sprite0.txt to /sprite17.txt; a slot stays null
	 * when its file does not exist.
	 */
	public static SpriteFrames[] levelFrames;
	private static int mapWidth;
	public static int mapHeight;
	/**
	 * One byte a tile, row by row: '#' gives 8, '.' gives 0 and a digit its value.
	 */
	private static byte[] map;
	/**
	 * Every actor in the order added; only the first worldSpriteCount slots count, and append
	 * doubles the array when full.
	 */
	public static Actor[] worldSprites = new Actor[32];
	public static int worldSpriteCount;
	/**
	 * Subsets of worldSprites: actors of type 458754 here, of type 10 in triggerSprites.
	 */
	public static Actor[] enemySprites = new Actor[8];
	public static int enemyCount;
	public static Actor[] triggerSprites = new Actor[8];
	public static int triggerCount;
	/**
	 * Counts ticks; it stops while a result shows.
	 */
	public static int frameCounter;
	public static Random random = new Random();
	public static Actor targetActor;
	public static boolean isMinigame;
	/**
	 * Hints on: hint zones, hint icons and mode-2 zones act only while it is true.
	 */
	public static boolean hintsOn = true;
	public static int defeatedCount;
	public static int difficulty;
	public static int scoreLow;
	public static int hidden;
	public static int shadowLevel;
	public static boolean frameSkip;
	/**
	 * While true, moveCamera copies cameraTargetX/Y; command 254 sets them from the negated lock
	 * zone.
	 */
	public static boolean cameraLocked;
	public static int cameraTargetX;
	public static int cameraTargetY;
	/**
	 * Mode 2 with a non-null cameraTarget makes the camera follow that actor instead of the
	 * player.
	 */
	public static int cameraMode;
	public static Actor cameraTarget;
	public static int lockZoneX;
	public static int lockZoneY;
	/**
	 * Keys pressed since the last tick; lastHeldKeys also holds keys still down, so a press
	 * released before the tick still reads as held for one tick.
	 */
	public static int pressedKeys;
	public static int lastHeldKeys;
	private static int heldKeys;
	private static int keysSinceTick;
	/**
	 * Ticks left during which tick reports no keys at all.
	 */
	private static int keyDelay;
	/**
	 * Bar widths in pixels; they move one pixel a tick toward half the health or half attrs[5].
	 */
	public static int lastHealthPx;
	public static int lastManaPx;
	/**
	 * 1 closes the bars by 4 px a tick, 2 keeps them at 20 px, 3 opens them, 0 means open.
	 */
	public static int fadeMode;
	private static int fadePx;
	private static int shakeTicks;
	/**
	 * Lines of /text.txt as readLines leaves them, indexed by setPrompt.
	 */
	private static String[] texts;
	public static String prompt;
	/** -1 while no result shows. */
	public static int result = -1;
	public static int score;
	public static int level;
	/**
	 * What restoreCheckpoint rebuilds: level, player position and facing, and the saved states of
	 * actors with an id (null restores the level as loaded).
	 */
	private static int checkpointLevel;
	private static int checkpointX;
	private static int checkpointY;
	private static boolean checkpointLeft;
	private static int[][] checkpointStates;
	/** The actor pass: what is left of it when an actor goes or a level loads. */
	private static int passIndex;
	/**
	 * Zero outside the pass, so removeSprite leaves passIndex alone then.
	 */
	private static int passEnd;
	/**
	 * Volatile so stop, called from another thread, ends the run loop.
	 */
	private volatile boolean running;
	
	/**
	 * The resource's lines, trimmed, without blank lines and comments ("# " at the start); null when
	 * it does not exist.
	 */
	public static String[] readLines(final String resource)
	{
		final InputStream in = GameScreen.class.getResourceAsStream(resource);
		if (in == null) {
			return null;
		}
		final StringBuffer text = new StringBuffer();
		try {
			final byte[] buffer = new byte[1024];
			int n;
			// Reads until read returns 0 or -1; each chunk is turned into a String on its own.
			while ((n = in.read(buffer)) > 0) {
				text.append(new String(buffer, 0, n));
			}
			in.close();
		}
		catch (final java.io.IOException e) {
			return null;
		}
		final Vector lines = new Vector();
		final String[] rows = split(text.toString(), '\n');
		for (int i = 0; i < rows.length; ++i) {
			final String line = rows[i].trim();
			// trim removes a trailing '\r', so CRLF files read the same; a line such as "#x"
			// stays.
			if (line.length() > 0 && !line.startsWith("# ") && !line.equals("#")) {
				lines.addElement(line);
			}
		}
		final String[] array = new String[lines.size()];
		lines.copyInto(array);
		return array;
	}
	
	/**
	 * Splits at c, skipping empty parts.
	 */
	public static String[] split(final String s, final char c)
	{
		final Vector parts = new Vector();
		int start = 0;
		// Runs one past the end so the last part is flushed: split("a  b", ' ') gives {"a", "b"}.
		for (int i = 0; i <= s.length(); ++i) {
			if (i == s.length() || s.charAt(i) == c) {
				if (i > start) {
					parts.addElement(s.substring(start, i));
				}
				start = i + 1;
			}
		}
		final String[] array = new String[parts.size()];
		parts.copyInto(array);
		return array;
	}
	
	public static int[] parseInts(final String[] words, final int from)
	{
		// Parses words[from] to the end; a non-number throws NumberFormatException.
		final int[] array = new int[words.length - from];
		for (int i = 0; i < array.length; ++i) {
			array[i] = Integer.parseInt(words[from + i]);
		}
		return array;
	}
	
	public static int getTile(final int col, final int row)
	{
		// -1 off the map lets callers tell outside from an empty tile (0).
		if (col < 0 || row < 0 || col >= mapWidth || row >= mapHeight) {
			return -1;
		}
		return map[row * mapWidth + col];
	}
	
	public static void loadLevel(final int n)
	{
		// Only the first call builds the sprite slots, the angle table and the texts; later calls
		// reuse them.
		if (levelFrames == null) {
			levelFrames = new SpriteFrames[18];
			for (int i = 0; i < levelFrames.length; ++i) {
				levelFrames[i] = SpriteFrames.load("/sprite" + i + ".txt");
			}
			Actor.sinTable = new short[181];
			for (int i = 0; i <= 180; ++i) {
				// The cosine: Actor folds angles above 180 unsigned and its ropes reach by cos, drop by sin.
				Actor.sinTable[i] = (short) Math.floor(Math.cos(Math.toRadians(i)) * 256 + 0.5);
			}
			texts = readLines("/text.txt");
		}
		// Everything per level is reset; score, defeatedCount, frameCounter and the HUD bar widths
		// carry over.
		worldSpriteCount = 0;
		enemyCount = 0;
		triggerCount = 0;
		// A level loaded from inside the pass (a warp) ends the pass, since the loop stops once
		// passIndex reaches passEnd.
		passEnd = 0;
		cameraLocked = false;
		cameraMode = 0;
		cameraTarget = null;
		fadeMode = 0;
		fadePx = 0;
		prompt = null;
		result = -1;
		heldKeys = 0;
		keysSinceTick = 0;
		keyDelay = 0;
		pressedKeys = 0;
		lastHeldKeys = 0;
		level = n;
		final String[] lines = readLines("/level" + n + ".txt");
		for (int i = 0; i < lines.length; ++i) {
			final String[] words = split(lines[i], ' ');
			if (words[0].equals("abilities")) {
				Actor.abilities = Integer.parseInt(words[1]);
			}
			else if (words[0].equals("minigame")) {
				isMinigame = words[1].equals("1");
			}
			else if (words[0].equals("map")) {
				// The next mapHeight lines are the rows; i is advanced past them, and each row
				// needs at least mapWidth characters.
				mapWidth = Integer.parseInt(words[1]);
				mapHeight = Integer.parseInt(words[2]);
				map = new byte[mapWidth * mapHeight];
				for (int row = 0; row < mapHeight; ++row) {
					final String line = lines[++i];
					for (int col = 0; col < mapWidth; ++col) {
						final char c = line.charAt(col);
						map[row * mapWidth + col] = (byte) ((c == '#') ? 8 : ((c == '.') ? 0 : c - '0'));
					}
				}
			}
			else if (words[0].equals("player")) {
				final int x = Integer.parseInt(words[1]);
				final int y = Integer.parseInt(words[2]);
				checkpointLevel = n;
				// The file's numbers shifted by 8, so they are sixteenths of a tile: 10 gives
				// 2560, column 0.
				checkpointX = x << 8;
				checkpointY = y << 8;
				checkpointLeft = words[3].equals("1");
				// A fresh start has no snapshot; a death restores every actor as the level file
				// makes it.
				checkpointStates = null;
				Actor.player = new Actor(262145, 0, x, y, null);
				Actor.player.spawnAt(checkpointX, checkpointY, checkpointLeft);
			}
			else if (words[0].equals("actor")) {
				final int[] data = (words.length > 6) ? parseInts(words, 6) : null;
				// Only the id is set on the object made here, and only after its constructor has
				// run.
				new Actor(Integer.parseInt(words[2]), Integer.parseInt(words[3]), Integer.parseInt(words[4]), Integer.parseInt(words[5]), data).id = Integer.parseInt(words[1]);
			}
		}
		Actor.camera = new Actor();
		targetActor = Actor.player;
		// Places the camera before the first tick, so the first paint already shows the player.
		moveCamera();
	}
	
	public static void addSprite(final Actor actor)
	{
		// The count is passed before it is increased, so the actor goes into the first free slot;
		// a full 32-slot array grows to 64.
		worldSprites = append(worldSprites, worldSpriteCount++, actor);
		if (actor.type == 458754) {
			enemySprites = append(enemySprites, enemyCount++, actor);
		}
		else if (actor.type == 10) {
			triggerSprites = append(triggerSprites, triggerCount++, actor);
		}
	}
	
	private static Actor[] append(Actor[] list, final int count, final Actor actor)
	{
		if (count == list.length) {
			final Actor[] grown = new Actor[count * 2];
			System.arraycopy(list, 0, grown, 0, count);
			list = grown;
		}
		list[count] = actor;
		return list;
	}
	
	public static void removeSprite(final Actor actor)
	{
		// An actor not in the world changes nothing, so a second removal is harmless.
		final int i = remove(worldSprites, worldSpriteCount, actor);
		if (i < 0) {
			return;
		}
		--worldSpriteCount;
		// Inside the pass, passEnd shrinks so the loop does not reach past the shifted list; if
		// the removed slot was at or before passIndex, passIndex drops too. Example: at passIndex
		// 3, removing slot 1 moves the next unticked actor from 4 to 3, and passIndex 2 plus the
		// loop's ++ reaches it.
		if (i < passEnd) {
			--passEnd;
			if (i <= passIndex) {
				--passIndex;
			}
		}
		if (remove(enemySprites, enemyCount, actor) >= 0) {
			--enemyCount;
		}
		if (remove(triggerSprites, triggerCount, actor) >= 0) {
			--triggerCount;
		}
	}
	
	/**
	 * Takes the actor out of the list, keeping order; its index, or -1 when absent.
	 */
	private static int remove(final Actor[] list, final int count, final Actor actor)
	{
		for (int i = 0; i < count; ++i) {
			if (list[i] == actor) {
				// Shifts the rest down one and clears the freed last slot.
				System.arraycopy(list, i + 1, list, i, count - i - 1);
				list[count - 1] = null;
				return i;
			}
		}
		return -1;
	}
	
	public static void tick()
	{
		// A result freezes the whole world; keys pressed meanwhile keep gathering in
		// keysSinceTick.
		if (result >= 0) {
			return;
		}
		++frameCounter;
		if (keyDelay > 0) {
			--keyDelay;
			pressedKeys = 0;
			lastHeldKeys = 0;
		}
		else {
			pressedKeys = keysSinceTick;
			// OR with keysSinceTick keeps a press that was released before this tick.
			lastHeldKeys = heldKeys | keysSinceTick;
		}
		keysSinceTick = 0;
		// The player stands on a platform or a rope only while one of them puts it there this tick.
		Actor.player.attrs[0] = 0;
		// View flags are all worked out before anyone moves, from this tick's starting positions.
		for (int i = 0; i < worldSpriteCount; ++i) {
			worldSprites[i].updateViewFlags();
		}
		// Fixed before the loop: actors added during the pass wait for the next tick.
		passEnd = worldSpriteCount;
		for (passIndex = 0; passIndex < passEnd; ++passIndex) {
			final Actor actor = worldSprites[passIndex];
			// An actor with bit 0x40000000 set or non-zero viewFlags is ticked; others stand
			// still.
			if ((actor.flags & 0x40000000) != 0x0 || actor.viewFlags != 0) {
				actor.tick();
				// While time stands still an enemy's clip, whose offsets would walk it on, waits too.
				if (!Actor.paused || actor.type != 458754) {
					actor.advanceFrame();
				}
			}
		}
		// Ends the pass, so later removals no longer touch passIndex.
		passEnd = 0;
		moveCamera();
		final Actor player = Actor.player;
		// Reload only once the death clip (36) has finished, so it plays to the end first.
		if (player.health <= 0 && player.animId == 36 && player.isAnimationDone()) {
			restoreCheckpoint();
		}
		// Half the health: at 68 the target is 34, and from 50 that takes 16 ticks.
		lastHealthPx = stepToward(lastHealthPx, player.health / 2);
		lastManaPx = stepToward(lastManaPx, player.attrs[5] / 2);
		// The bars close in five ticks (4, 8, ... 20) and then hold in mode 2.
		if (fadeMode == 1 && (fadePx += 4) >= 20) {
			fadePx = 20;
			fadeMode = 2;
		}
		else if (fadeMode == 3 && (fadePx -= 4) <= 0) {
			fadePx = 0;
			fadeMode = 0;
		}
		if (shakeTicks > 0) {
			--shakeTicks;
		}
	}
	
	private static int stepToward(final int px, final int target)
	{
		if (px < target) {
			return px + 1;
		}
		if (px > target) {
			return px - 1;
		}
		return px;
	}
	
	private static void moveCamera()
	{
		if (cameraLocked) {
			Actor.camera.posX = cameraTargetX;
			Actor.camera.posY = cameraTargetY;
			return;
		}
		// Follows the player unless mode 2 names another actor.
		final Actor target = (cameraMode == 2 && cameraTarget != null) ? cameraTarget : Actor.player;
		// The view is 13 tiles wide (53248) and 14 high (57344); the target is kept 6.5 tiles from
		// the left (26624) and 10 from the top (40960). Example: on a 16-column map least is
		// -12288; a target at column 12 gives 26624 - 49152 = -22528, clamped to -12288.
		Actor.camera.posX = clamp(26624 - target.posX, 53248 - (mapWidth << 12));
		Actor.camera.posY = clamp(40960 - target.posY, 57344 - (mapHeight << 12));
	}
	
	/**
	 * Keeps the view on the map: the camera runs from 0 (the map's first column or row) down to
	 * least (its last one at the view's far edge).
	 */
	private static int clamp(final int value, final int least)
	{
		if (value < least) {
			// A map smaller than the view gives a positive least, and the map then stays at 0.
			return (least > 0) ? 0 : least;
		}
		return (value > 0) ? 0 : value;
	}
	
	public static void handleCommand(final int id, final int value)
	{
		// 254 and 255 are reserved commands; any other id goes to the actors carrying it.
		if (id == 254) {
			cameraTargetX = -lockZoneX;
			cameraTargetY = -lockZoneY;
			cameraLocked = true;
			return;
		}
		if (id == 255) {
			checkpointLevel = level;
			checkpointX = Actor.player.posX;
			checkpointY = Actor.player.posY;
			checkpointLeft = (Actor.player.flags & 0x1) != 0x0;
			// Snapshots every actor with a non-zero id; id-0 actors come back as the level file
			// makes them.
			final Vector states = new Vector();
			for (int i = 0; i < worldSpriteCount; ++i) {
				if (worldSprites[i].id != 0) {
					states.addElement(worldSprites[i].saveState());
				}
			}
			checkpointStates = new int[states.size()][];
			states.copyInto(checkpointStates);
			return;
		}
		// Count taken first so actors that a trigger adds are not triggered by this command.
		final int count = worldSpriteCount;
		for (int i = 0; i < count; ++i) {
			if (worldSprites[i].id == id) {
				worldSprites[i].trigger(value);
			}
		}
	}
	
	/**
	 * Back to the checkpoint: the level again, the actors with an id to their saved states, the
	 * player to the remembered place.
	 */
	private static void restoreCheckpoint()
	{
		// Copied first because loadLevel's player line overwrites all of these fields.
		final int x = checkpointX;
		final int y = checkpointY;
		final boolean left = checkpointLeft;
		final int[][] states = checkpointStates;
		loadLevel(checkpointLevel);
		if (states != null) {
			// Backwards, so removing an actor shifts only slots already visited.
			for (int i = worldSpriteCount - 1; i >= 0; --i) {
				final Actor actor = worldSprites[i];
				if (actor.id == 0) {
					continue;
				}
				int j = 0;
				// A snapshot row is found by its first int matching the actor's id.
				while (j < states.length && states[j][0] != actor.id) {
					++j;
				}
				if (j == states.length) {
					// An actor with an id absent from the snapshot was already gone at the
					// checkpoint, so it goes again.
					removeSprite(actor);
				}
				else {
					actor.loadState(states[j]);
				}
			}
		}
		checkpointX = x;
		checkpointY = y;
		checkpointLeft = left;
		checkpointStates = states;
		Actor.player.spawnAt(x, y, left);
		moveCamera();
	}
	
	public static int scaleX(final int v)
	{
		// Data units to fixed point, 10 units a tile: 120 gives 49152, column 12.
		return (v << 8) * 8 / 5;
	}
	
	public static int scaleY(final int v)
	{
		return (v << 8) * 8 / 5;
	}
	
	public static void warpTo(final int x, final int y, final boolean left, final int n)
	{
		// The same level is not reloaded, so its actors keep their current state.
		if (n != level) {
			loadLevel(n);
		}
		Actor.player.spawnAt(x, y, left);
		moveCamera();
	}
	
	public static void showResult(final int kind)
	{
		result = kind;
	}
	
	public static void addScore(final int points)
	{
		score += points;
	}
	
	public static void setKeyDelay(final int ticks)
	{
		keyDelay = ticks;
	}
	
	public static void setPrompt(final int id)
	{
		// The index counts only the lines readLines kept.
		prompt = texts[id];
	}
	
	public static void clearPrompt()
	{
		prompt = null;
	}
	
	public static void shakeScreen(final int ticks)
	{
		shakeTicks = ticks;
	}
	
	public static void playSound(final int id)
	{
		if (id < 0) {
			return;
		}
		try {
			// The sound files are missing: a tone stands in for each.
			Manager.playTone(60 + id, 100, 80);
		}
		catch (final Exception e) {
			// no audio device: silence
		}
	}
	
	/**
	 * Presses the keys of these bits, as keyPressed does.
	 */
	public static void pressKeys(final int bits)
	{
		// A press sets both sets; a release clears only heldKeys, so a tap within one tick still
		// reaches pressedKeys.
		heldKeys |= bits;
		keysSinceTick |= bits;
	}
	
	public static void releaseKeys(final int bits)
	{
		heldKeys &= ~bits;
	}
	
	private int keyBits(final int keyCode)
	{
		if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9) {
			// Digit keys are checked before game actions: key 0 gives 0x1, key 3 gives 0x8, key 9
			// gives 0x200.
			return 1 << keyCode - Canvas.KEY_NUM0;
		}
		if (keyCode == Canvas.KEY_POUND) {
			return 0x80000;
		}
		switch (this.getGameAction(keyCode)) {
			case Canvas.UP: {
				return 0x400;
			}
			case Canvas.DOWN: {
				return 0x800;
			}
			case Canvas.LEFT: {
				return 0x1000;
			}
			case Canvas.RIGHT: {
				return 0x2000;
			}
			case Canvas.FIRE: {
				return 0x4000;
			}
		}
		return 0;
	}
	
	protected void keyPressed(final int keyCode)
	{
		pressKeys(this.keyBits(keyCode));
	}
	
	protected void keyReleased(final int keyCode)
	{
		releaseKeys(this.keyBits(keyCode));
	}
	
	protected void paint(final Graphics g)
	{
		g.setColor(0);
		g.fillRect(0, 0, this.getWidth(), this.getHeight());
		// Alternates 2 and -2 pixels on each tick while shakeTicks lasts.
		final int shake = (shakeTicks > 0) ? (((shakeTicks & 0x1) == 0x0) ? 2 : -2) : 0;
		g.translate(shake, 0);
		// The play view is 130 by 140 pixels below a 10-pixel HUD strip.
		g.setClip(0, 10, 130, 140);
		final int left = -Actor.camera.posX >> 12;
		final int top = -Actor.camera.posY >> 12;
		// 15 rows and 14 columns, one more than fits, so partly shown tiles at the edges are
		// drawn.
		for (int row = top; row <= top + 14; ++row) {
			for (int col = left; col <= left + 13; ++col) {
				final int tile = getTile(col, row);
				if (tile > 0) {
					// Placeholder art: one colour for floor and wall, one for the wall run, one for
					// scenery.
					g.setColor((tile == 8) ? 0x806040 : ((tile == 6) ? 0x4060a0 : 0x305030));
					// posX >> 8 gives sixteenths of a tile and 5/8 turns them into pixels: 4096
					// becomes 16, then 10 pixels.
					g.fillRect(col * 10 + (Actor.camera.posX >> 8) * 5 / 8, 10 + row * 10 + (Actor.camera.posY >> 8) * 5 / 8, 10, 10);
				}
			}
		}
		// Lower teams are drawn first, underneath; an actor whose team is outside -1 to 3 is not
		// drawn.
		for (int team = -1; team <= 3; ++team) {
			for (int i = 0; i < worldSpriteCount; ++i) {
				if (worldSprites[i].team == team) {
					worldSprites[i].draw(g);
				}
			}
		}
		// Undone before the fade bars and HUD, so those do not shake.
		g.translate(-shake, 0);
		g.setColor(0);
		g.fillRect(0, 10, 130, fadePx);
		g.fillRect(0, 150 - fadePx, 130, fadePx);
		g.setClip(0, 0, this.getWidth(), this.getHeight());
		g.fillRect(0, 0, 130, 10);
		g.setColor(0xc00000);
		// Up to 50 pixels wide at health 100.
		g.fillRect(2, 2, lastHealthPx, 3);
		g.setColor(0x2060ff);
		g.fillRect(2, 6, lastManaPx, 3);
		final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		g.setFont(font);
		g.setColor(0xffffff);
		g.drawString(String.valueOf(score), 128, 0, Graphics.TOP | Graphics.RIGHT);
		if (prompt != null) {
			this.drawBox(g, prompt, 150 - font.getHeight() - 4, font);
		}
		if (result >= 0) {
			this.drawBox(g, "LEVEL COMPLETE", 50, font);
			this.drawBox(g, "SCORE " + score + "  DEFEATED " + defeatedCount, 50 + font.getHeight() + 6, font);
		}
	}
	
	private void drawBox(final Graphics g, final String text, final int y, final Font font)
	{
		g.setColor(0x202060);
		g.fillRect(2, y, 126, font.getHeight() + 4);
		g.setColor(0xffffff);
		g.drawRect(2, y, 125, font.getHeight() + 3);
		g.drawString(text, 65, y + 2, Graphics.TOP | Graphics.HCENTER);
	}
	
	public void run()
	{
		this.running = true;
		while (this.running) {
			final long start = System.currentTimeMillis();
			tick();
			this.repaint();
			this.serviceRepaints();
			// A 66 ms frame less the time tick and painting took, at least 1 ms of sleep.
			final long wait = 1000 / 15 - (System.currentTimeMillis() - start);
			try {
				Thread.sleep((wait > 1) ? wait : 1);
			}
			catch (final InterruptedException e) {
				// An interrupt ends the loop for good.
				return;
			}
		}
	}
	
	public void stop()
	{
		// The loop finishes the current frame and then ends.
		this.running = false;
	}
}
