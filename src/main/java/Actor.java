/*
 * Models every object in the game world as one Actor class: the player, enemies, ropes, traps,
 * pressure plates, pickups, effects and invisible trigger zones. The first constructor reads a
 * parameter array for the given type into the fields and attrs, then registers the actor with
 * GameScreen. Each frame, tick() dispatches on type to an update method, and draw() paints the
 * actor relative to the static camera. Positions are fixed point with 8 fractional bits and
 * collide against GameScreen's tile grid, where tile value 8 is floor or wall. Static fields hold
 * what the player, enemies and traps share: the player and camera, the two combat neighbours found
 * by findNeighbors, the combo queue and history, and the time-pause flags.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Holds one world object. Which fields matter depends on type. attrs is a scratch array whose slot
 * meanings differ per type, as shown by the constructor branch and the update method for that
 * type.
 */
public final class Actor
{
	/**
	 * World position with 8 fractional bits. The constructors shift map coordinates left by 8, and
	 * tile lookups shift right by 12, so one tile spans 4096 units.
	 */
	public int posX;
	public int posY;
	/**
	 * Offset from the animation's start position that applyVelocity last added. applyVelocity
	 * subtracts it before adding the next frame's offset, so within an animation the position
	 * follows the frame data without drifting.
	 */
	public int deltaX;
	public int deltaY;
	/**
	 * Defaults to 1 at difficulty 0 and to 2 otherwise; several types override it in the
	 * constructor.
	 */
	public int team;
	/**
	 * Numeric kind that the constructor, tick, draw, getBounds and trigger all switch on. Bit
	 * 0x80000 marks rectangular zones whose far corner is stored in attrs[0] and attrs[1].
	 */
	public int type;
	/**
	 * Bit set whose meanings come from the code that reads it. 0x1 means facing toward smaller x
	 * and also mirrors frame offsets; 0x2 mirrors the vertical offset; 0x2000000 lets frame
	 * changes move the actor through applyVelocity. 0x20000000 freezes advanceFrame, 0x800000
	 * hides the actor from draw and findNeighbors, 0x40000 marks the player hanging on a rope,
	 * 0x80000 marks the player's combat mode, and 0x20000 marks the low stance taken when headroom
	 * is short.
	 */
	public int flags;
	/**
	 * Spawned enemies get -2 here, which stops updatePatrol from clearing their high flag bits.
	 */
	public int subtype;
	/**
	 * Written by updateViewFlags. The value is 15 when the bounds overlap the view window;
	 * otherwise only bit 1 is set, and only when the actor is near the player.
	 */
	public int viewFlags;
	public int id;
	/**
	 * Meaning of each value is local to the type's update method.
	 */
	public int state;
	/**
	 * Overloaded per type. It is a countdown for traps and zones, the follow-up state while the
	 * player is in state 0, the sub-state of enemy AI, the queued animation id in player combat,
	 * and the palette index for type 20 drawing.
	 */
	public int phaseTimer;
	public int health;
	public SpriteFrames sprite;
	public int animId;
	public int frame;
	/**
	 * Counts ticks within the current frame. A negative value marks a static frame, which
	 * advanceFrame leaves alone and which drawSprite and getBounds handle through paintAnim or
	 * paintIndex instead of paintFrame.
	 */
	public int subFrame;
	/**
	 * Output buffer reused by getBounds and findRopeSlot. getBounds rewrites it on every call, so
	 * callers may edit the returned array but must refetch it before relying on it again.
	 */
	public int[] bounds;
	public int[] attrs;
	/**
	 * Two-way link between an actor and the rope (type 10) it hangs on, and from a spawner (type
	 * 5) to the enemy or mine it produced. A type 131080 crusher also stores the player here as a
	 * one-shot marker.
	 */
	public Actor linked;
	/**
	 * Its position is added, not subtracted, to world coordinates in every drawing routine.
	 */
	public static Actor camera;
	public static Actor player;
	/**
	 * Nearest live enemies on each side of the player. findNeighbors picks them by screen side and
	 * then swaps them when the player has flag 0x1, so rightNeighbor is the one in front and
	 * leftNeighbor the one behind.
	 */
	public static Actor leftNeighbor;
	public static Actor rightNeighbor;
	/**
	 * Time-stop toggle switched only by toggleTimePower. While it is true, traps, mines,
	 * projectiles, plates and most enemy AI skip their updates.
	 */
	public static boolean paused = false;
	/**
	 * Set by collecting a type 15 pickup of kind 2. toggleTimePower needs it before a pause can
	 * begin and clears it when the pause starts.
	 */
	public static boolean charging = false;
	/**
	 * Asks updateCombat to call exitCombatIfClear once the player's current animation has
	 * finished.
	 */
	public static boolean deferredRelease = false;
	/**
	 * Input kinds of the current combo, indexed by queue position. startAction writes the slot it
	 * is given and zeroes the next one, so queue positions above 2 would overrun the four slots.
	 */
	public static int[] actionHistory = new int[4];
	/**
	 * Combo position: -1 means no combo, and 0 or more means inside one. Enemies do not land hits
	 * or pick attacks while it is 1 or more.
	 */
	public static int queueIndex;
	public static boolean queueFilled;
	/**
	 * Bit set of unlocked moves, starting with bit 1 alone. This class tests bits 0x2, 0x4, 0x8,
	 * 0x10, 0x20, 0x40, 0x80 and 0x100.
	 */
	public static int abilities = 1;
	/**
	 * Lengths of unbroken runs of input kinds 5 and 6, kept by startAction and reset by blocking.
	 */
	public static int fiveStreak;
	public static int sixStreak;
	/**
	 * Ticks before combat falls back to its resting state. updateCombatMoves sets it to 5, and
	 * startAction resets it to 0.
	 */
	public static int cooldown;
	/**
	 * Decremented once per player update. While it is positive, enemies neither start nor land
	 * attacks. Enemy attacks set it to 6 when their animation ends.
	 */
	public static int recoverTimer;
	/**
	 * Frame at which the player last blocked. A counter (animation 104) is allowed only within 10
	 * frames of it.
	 */
	public static int lastTick;
	/**
	 * Lookup that sin reads for angles 0 to 180 only. It must be filled before sin, cos, attachTo,
	 * findRopeSlot or drawRope run.
	 */
	public static short[] sinTable = null;
	
	/**
	 * Leaves every field at its default, so attrs and sprite stay null and the actor is not
	 * registered with GameScreen.
	 */
	public Actor()
	{
	}
	
	/**
	 * A negative index yields a null sprite, which drawSprite and getBounds treat as nothing to
	 * paint or measure.
	 */
	public static SpriteFrames getSprite(final int idx)
	{
		if (idx < 0) {
			return null;
		}
		return GameScreen.levelFrames[idx];
	}
	
	/**
	 * Map coordinates arrive in whole units and are stored shifted left by 8. array holds per-type
	 * parameters and is read without length checks, so its layout must match the type. Every
	 * branch, including unlisted types, ends at GameScreen.addSprite.
	 */
	public Actor(final int type, final int spriteIdx, final int x, final int y, final int[] array)
	{
		this.posX = x << 8;
		this.posY = y << 8;
		this.team = ((GameScreen.difficulty == 0) ? 1 : 2);
		this.type = type;
		this.sprite = getSprite(spriteIdx);
		this.bounds = new int[4];
		switch (this.type) {
			// Mine: array[0] of 1 mirrors it. attrs[3] keeps the home Y that updateMine returns
			// to, and attrs[4] receives the home X the first time the mine is seen.
			case 196621: {
				this.team = 1;
				this.health = 2;
				this.flags = 1073741824;
				if (array[0] == 1) {
					this.flags |= 0x1;
				}
				this.attrs = new int[5];
				this.attrs[3] = this.posY;
				// Data units convert to world units by shifting left 8 and scaling by 8/5. For
				// example, 10 becomes 2560 * 8 / 5 = 4096, one tile.
				this.attrs[1] = (array[1] << 8) * 8 / 5;
				this.attrs[2] = (array[2] << 8) * 8 / 5;
				this.state = 0;
				break;
			}
			case 196622: {
				this.team = 1;
				if (array[0] != 0) {
					this.flags = 1;
				}
				this.flags |= 0x40000000;
				break;
			}
			case 262145: {
				this.attrs = new int[15];
				this.team = 2;
				this.flags = -1040187392;
				break;
			}
			// Enemy parameters. attrs[3] and attrs[4] are the patrol bounds, attrs[5] and attrs[6]
			// the waits at each end, attrs[8] the class (1 + array[5] % 10) that selects maximum
			// health and palette, attrs[12] the parry chance, attrs[13] the attack chance, and
			// attrs[16] and attrs[17] two movement chances packed in array[8]. For example,
			// array[8] = 2515 gives attrs[16] = 15 and attrs[17] = 25.
			case 458754: {
				this.team = 1;
				this.attrs = new int[18];
				this.attrs[3] = (array[0] << 8) * 8 / 5;
				this.attrs[4] = (array[1] << 8) * 8 / 5;
				this.attrs[5] = array[2];
				this.attrs[6] = array[3];
				// array[4] packs facing in its low bit and the rope-start marker in the remaining
				// bits.
				this.attrs[7] = array[4] >> 1;
				this.attrs[8] = 1 + array[5] % 10;
				this.attrs[12] = array[6];
				this.attrs[13] = array[7];
				this.attrs[16] = array[8] % 100;
				this.attrs[17] = array[8] / 100;
				// array[5] above 10 gives the short sight range 12800 (about three tiles);
				// otherwise it is 38400. For example, 13 gives class 4 with range 12800.
				if (array[5] > 10) {
					this.attrs[15] = 12800;
				}
				else {
					this.attrs[15] = 38400;
				}
				// maxHealth reads attrs[8], so the class must be stored first.
				this.health = this.maxHealth();
				// Orders the bounds so that attrs[3] is the left limit, which updatePatrol's
				// phases 2 and 3 rely on.
				if (this.attrs[3] > this.attrs[4]) {
					final int n = this.attrs[3];
					this.attrs[3] = this.attrs[4];
					this.attrs[4] = n;
				}
				this.flags = 33554432;
				if ((array[4] & 0x1) != 0x0) {
					this.flags |= 0x1;
				}
				// An enemy marked for a rope attaches to the first free rope in
				// GameScreen.triggerSprites that is within two tiles horizontally and less than
				// 12.5 tiles from its anchor, and where findRopeSlot finds a slot. It then hangs
				// in state 11 with animation 56. If no rope qualifies, the enemy stays in state 0,
				// which updateEnemy skips.
				if (this.attrs[7] != 0) {
					for (int i = 0; i < GameScreen.triggerCount; ++i) {
						final Actor actor = GameScreen.triggerSprites[i];
						if (actor.state == 0) {
							if (Math.abs(this.posX - actor.posX) < 8192) {
								if (this.posY - actor.posY < 51200) {
									final int slot = actor.findRopeSlot(this);
									if (slot >= 0) {
										actor.state = 1;
										actor.linked = this;
										this.linked = actor;
										actor.attrs[1] = slot;
										this.state = 11;
										this.phaseTimer = 0;
										this.setAnimation(56);
										// Clears the swing memory in the rope's attrs[4] and
										// attrs[5] that updateFollow uses when an enemy pumps the
										// rope.
										this.linked.resetPhase();
										break;
									}
								}
							}
						}
					}
				}
				else {
					// Ground enemies start in patrol state 1 at phase 4, which works out the
					// walking direction on the first update.
					this.seekGround();
					this.setAnimation(0);
					this.state = 1;
					this.phaseTimer = 4;
				}
				// Start row. updatePatrol phase 4 compares it with posY to notice that the enemy
				// has left its original floor.
				this.attrs[11] = this.posY;
				break;
			}
			// Spawner: array[0] becomes subtype and the rest is copied into attrs, so attrs can
			// later be passed whole as the parameter array of a spawned enemy. A negative attrs[4]
			// starts it in state 1, and its magnitude is kept in phaseTimer as the command that
			// updateSpawnSequence sends when its waves run out.
			case 5: {
				this.subtype = array[0];
				this.attrs = new int[array.length - 1];
				for (int j = 1; j < array.length; ++j) {
					this.attrs[j - 1] = array[j];
				}
				this.subFrame = -1;
				if (this.attrs[4] < 0) {
					this.phaseTimer = -this.attrs[4];
					this.attrs[4] = 0;
					this.state = 1;
					this.flags |= 0xC0000000;
				}
				else {
					this.state = 0;
				}
				break;
			}
			// Command zone: attrs[0] and attrs[1] form the far corner, attrs[2] is the command
			// (600, 255 and 254 get special handling in updateCommandZone), attrs[3] is its
			// argument, and a non-zero attrs[4] removes the zone after it fires.
			case 524304: {
				this.attrs = new int[5];
				this.attrs[0] = this.posX + (array[0] << 8) * 8 / 5;
				this.attrs[1] = this.posY + (array[1] << 8) * 8 / 5;
				this.phaseTimer = 0;
				this.attrs[2] = array[2];
				this.attrs[3] = array[3];
				this.attrs[4] = array[4];
				// Mode 2 is stored as one-shot (attrs[4] = 1) plus flag 0x100000, which makes
				// updateCommandZone skip the zone while GameScreen.hintsOn is false.
				if (this.attrs[4] == 2) {
					this.attrs[4] = 1;
					this.flags |= 0x100000;
					break;
				}
				break;
			}
			// Warp zone: attrs[2] and attrs[3] are the destination in data units, attrs[4] the
			// level, and attrs[5] the facing mode. The last two are read from the array in swapped
			// order.
			case 524305: {
				this.attrs = new int[6];
				this.attrs[0] = this.posX + (array[0] << 8) * 8 / 5;
				this.attrs[1] = this.posY + (array[1] << 8) * 8 / 5;
				this.phaseTimer = 0;
				this.attrs[2] = array[2];
				this.attrs[3] = array[3];
				this.attrs[5] = array[4];
				this.attrs[4] = array[5];
				break;
			}
			// Hint zone: the original point is kept in attrs[2] and attrs[3] as the place where
			// its sprite is drawn. The zone itself is moved by the first offset pair, and the
			// second pair gives its far corner.
			case 524306: {
				this.attrs = new int[5];
				this.attrs[2] = this.posX;
				this.attrs[3] = this.posY;
				this.posX += (array[0] << 8) * 8 / 5;
				this.posY += (array[1] << 8) * 8 / 5;
				this.attrs[0] = this.posX + (array[2] << 8) * 8 / 5;
				this.attrs[1] = this.posY + (array[3] << 8) * 8 / 5;
				this.phaseTimer = 0;
				if (array[4] < 0) {
					this.sprite = null;
				}
				else {
					this.flags |= 0x20;
					this.setAnimation(array[4]);
				}
				this.attrs[4] = array[5];
				break;
			}
			// Timed or commanded traps and platforms share one parameter layout read by
			// initFromData.
			case 6:
			case 131079:
			case 131080: {
				this.initFromData(array);
				break;
			}
			// Pressure plate: attrs[0] is the command sent to GameScreen, attrs[1] the variant (2
			// selects arguments 2 and 3 instead of 0 and 1), and attrs[2] the release delay in
			// ticks. phaseTimer -1 means no release is pending.
			case 9: {
				this.attrs = new int[4];
				this.attrs[0] = array[0];
				this.attrs[1] = array[1];
				this.attrs[2] = array[2];
				this.state = 0;
				this.phaseTimer = -1;
				this.animId = -1;
				// Two frames per variant: attrs[1] selects the pair and state 0 or 1 the frame.
				// updatePlate keeps this in step.
				this.frame = (this.attrs[1] << 1) + this.state;
				this.subFrame = -1;
				this.team = 1;
				break;
			}
			// Effect: array[0] is the animation, array[1] extra flags, array[2] the team. A null
			// array keeps the defaults. updateEffect removes the effect when its animation ends.
			case 12: {
				this.state = 0;
				this.phaseTimer = 0;
				if (array != null) {
					this.setAnimation(array[0]);
					this.flags |= array[1];
					this.team = array[2];
				}
				break;
			}
			// Decoration. Negative array[1] and array[2] select animation array[3] at frame
			// array[4], frozen through flag 0x20000000 unless bit 1 of array[5] is set. Otherwise
			// a fixed frame is shown with subFrame -1. Bits 2 and 4 of array[5] mirror the
			// decoration horizontally and vertically.
			case 11: {
				this.sprite = getSprite(array[0]);
				int flags = 0;
				if (array[1] < 0 && array[2] < 0) {
					this.setAnimation(array[3]);
					this.frame = array[4];
					if ((array[5] & 0x1) == 0x0) {
						this.flags |= 0x20000000;
						flags = 1;
					}
				}
				else {
					this.animId = array[1];
					this.frame = array[2];
					this.subFrame = -1;
					flags = 1;
				}
				if ((array[5] & 0x2) != 0x0) {
					this.flags |= 0x1;
				}
				if ((array[5] & 0x4) != 0x0) {
					this.flags |= 0x2;
				}
				// The local flags here only marks frozen or static decorations. At difficulty 0
				// they get team -1 and the others team 0; other difficulties use team 3.
				if (flags != 0 && GameScreen.difficulty == 0) {
					this.team = -1;
				}
				else if (GameScreen.difficulty == 0) {
					this.team = 0;
				}
				else {
					this.team = 3;
				}
				this.flags |= 0x20;
				break;
			}
			// Pickup: values 0 to 2 start a collectable of that kind in state 0. Values 3 and up
			// start a breakable container in state 2 holding kind value - 3. For example, 4 gives
			// a container of kind 1, which runs a command when broken.
			case 15: {
				this.attrs = new int[2];
				this.attrs[0] = array[1];
				this.attrs[1] = array[2];
				this.phaseTimer = array[0];
				if (this.phaseTimer < 3) {
					this.state = 0;
					this.setAnimation(this.phaseTimer);
				}
				else {
					this.state = 2;
					this.phaseTimer -= 3;
					this.setAnimation(3);
				}
				this.team = 1;
				break;
			}
			// Rope: attrs[0] is its length in segments, attrs[1] the hanging slot, attrs[2] the
			// swing speed and attrs[3] the angle in degrees shifted left by 8. Bit 1 of array[2]
			// sets flag 0x400000, a rope that does not swing.
			case 10: {
				this.attrs = new int[6];
				this.attrs[0] = array[0];
				this.attrs[1] = 7;
				this.attrs[2] = 0;
				this.attrs[3] = array[1] << 8;
				if ((array[2] & 0x1) != 0x0) {
					this.flags |= 0x400000;
				}
				this.state = 0;
				this.phaseTimer = 1;
				this.subFrame = -1;
				break;
			}
			// array[2] of 0 starts it with flags 0x20800000, hidden and frozen, until trigger
			// clears the hide bit.
			case 19: {
				this.subtype = array[0];
				this.subFrame = -1;
				this.animId = -1;
				this.frame = array[1];
				if (array[2] == 0) {
					this.flags = 545259520;
				}
				this.team = 1;
				break;
			}
			default:
		}
		GameScreen.addSprite(this);
	}
	
	/**
	 * Layout: [0] subtype, [1] animation group, [2] start state, [3] wait in state 0, [4] wait in
	 * state 2, [5] phase offset, [6] copy count, [7] spacing in data units. Group g uses
	 * animations 4g to 4g + 3 for states 0 to 3, and the sprite must already be set because frame
	 * counts are read from it.
	 */
	private void initFromData(final int[] array)
	{
		this.attrs = new int[9];
		this.subtype = array[0];
		this.attrs[4] = array[1];
		this.state = array[2];
		this.attrs[0] = array[3];
		this.attrs[2] = array[4];
		this.attrs[5] = array[5];
		this.attrs[6] = array[6];
		this.attrs[7] = (array[7] << 8) * 8 / 5;
		// attrs[1] and attrs[3] are the frame counts of the group's animations 1 and 3.
		// updateTrapContact uses half of each as the point where a 131079 surface is active.
		this.attrs[1] = this.sprite.frameCount(4 * this.attrs[4] + 1);
		this.attrs[3] = this.sprite.frameCount(4 * this.attrs[4] + 3);
		// Sets the first countdown for the start state: a rest or hold state gets its wait, and a
		// moving state starts at 0.
		switch (this.state) {
			case 0: {
				this.phaseTimer = this.attrs[0];
				break;
			}
			case 3: {}
			case 1: {
				this.phaseTimer = 0;
				break;
			}
			case 2: {
				this.phaseTimer = this.attrs[2];
				break;
			}
		}
		// Replaces any flags set before, keeping only 0x20.
		this.flags = 32;
		this.setAnimation(4 * this.attrs[4] + this.state);
	}
	
	/**
	 * Builds a plain type 20 actor whatever the type argument is, with attrs left null. Unlike the
	 * other constructor it does not call GameScreen.addSprite.
	 */
	public Actor(final int type, final int spriteIdx, final int x, final int y, final int team)
	{
		this.posX = x << 8;
		this.posY = y << 8;
		this.team = team;
		this.type = 20;
		this.sprite = getSprite(spriteIdx);
		this.animId = 0;
		this.frame = 0;
		this.subFrame = 0;
		this.flags = 32;
	}
	
	/**
	 * Ignores ids outside the sprite's animation table, and needs a non-null sprite. Only a new id
	 * resets frame, subFrame and the deltas, so calling it every tick with the same id lets the
	 * animation keep running. Because the deltas are zeroed without being subtracted, the offset
	 * reached in the old animation stays in the position; this is how animations carry the actor
	 * forward.
	 */
	public void setAnimation(final int animId)
	{
		if (animId < 0 || this.sprite.anims == null || animId >= this.sprite.anims.length) {
			return;
		}
		if (animId != this.animId) {
			this.animId = animId;
			this.frame = 0;
			this.subFrame = 0;
			this.deltaX = 0;
			this.deltaY = 0;
		}
		if ((this.flags & 0x2000000) != 0x0) {
			this.applyVelocity();
		}
	}
	
	/**
	 * Frame data holds five ints per frame; entries 2 and 3 are the x and y offsets in data units.
	 * For example, an x offset of 5 becomes 1280 * 8 / 5 = 2048, half a tile, and is negated when
	 * the actor has flag 0x1.
	 */
	public void applyVelocity()
	{
		this.posX -= this.deltaX;
		this.posY -= this.deltaY;
		final int n = (this.sprite.animOffsets[this.animId] + this.frame) * 5;
		this.deltaX = (this.sprite.frameData[n + 2] << 8) * 8 / 5;
		if ((this.flags & 0x1) != 0x0) {
			this.deltaX = -this.deltaX;
		}
		this.deltaY = (this.sprite.frameData[n + 3] << 8) * 8 / 5;
		if ((this.flags & 0x2) != 0x0) {
			this.deltaY = -this.deltaY;
		}
		this.posX += this.deltaX;
		this.posY += this.deltaY;
	}
	
	/**
	 * True on the last frame once its last tick is reached, or at once on that frame if it has
	 * zero ticks. For example, with three frames of 4 ticks it becomes true at frame 2, subFrame
	 * 3.
	 */
	public boolean isAnimationDone()
	{
		return this.frame == this.sprite.frameCount(this.animId) - 1 && (this.sprite.frameTicks(this.animId, this.frame) == 0 || this.subFrame == this.sprite.frameTicks(this.animId, this.frame) - 1);
	}
	
	/**
	 * Screen position is 5/8 of the world position plus 5/8 of the camera's, with 10 pixels added
	 * vertically. The paint method is chosen by subFrame, animId and frame in the same order
	 * getBounds uses.
	 */
	private void drawSprite(final Graphics graphics)
	{
		if (this.sprite == null) {
			return;
		}
		final int n = 0 + (this.posX >> 8) * 5 / 8 + (Actor.camera.posX >> 8) * 5 / 8;
		final int n2 = 10 + (this.posY >> 8) * 5 / 8 + (Actor.camera.posY >> 8) * 5 / 8;
		if (this.subFrame >= 0) {
			this.sprite.paintFrame(graphics, this.animId, this.frame, n, n2, this.flags, 0, 0);
		}
		else if (this.animId >= 0) {
			this.sprite.paintAnim(graphics, this.animId, n, n2, this.flags);
		}
		else if (this.frame >= 0) {
			this.sprite.paintIndex(graphics, this.frame, n, n2, this.flags, 0, 0);
		}
		// Enemies of class 4 or higher other than 6, or any enemy in the minigame, get a health
		// bar, except during animations 88, 89, 97 and 98.
		if (this.type == 458754 && ((this.attrs[8] >= 4 && this.attrs[8] != 6) || GameScreen.isMinigame) && this.animId != 98 && this.animId != 97 && this.animId != 88 && this.animId != 89) {
			// health bar above the enemy
			final int[] bounds = this.getBounds();
			// Subtracting the actor's own term leaves the camera-relative base, so the 25-pixel
			// bar is centred on the bounds and drawn 16 pixels above their top.
			final int n3 = n - (this.posX >> 8) * 5 / 8 + ((bounds[0] + bounds[2] >> 9) * 5 / 8 - 12);
			final int n4 = n2 - (this.posY >> 8) * 5 / 8 + (bounds[1] >> 8) * 5 / 8 - 16;
			graphics.setColor(-16777216);
			graphics.drawRect(n3 - 1, n4 - 1, 26, 3);
			// Red below a third of maximum, green above two thirds, yellow otherwise. For example,
			// a class 8 enemy with 60 of 200 is red, and the fill is 60 * 25 / 200 = 7 pixels
			// wide.
			if (this.health < this.maxHealth() / 3) {
				graphics.setColor(-65536);
			}
			else if (this.health > 2 * this.maxHealth() / 3) {
				graphics.setColor(-16711936);
			}
			else {
				graphics.setColor(-256);
			}
			graphics.fillRect(n3, n4, this.health * 25 / this.maxHealth(), 2);
		}
	}
	
	/**
	 * Skips static frames, frozen actors and zero-tick frames, which hold until code changes the
	 * animation. With 3 ticks per frame, subFrame goes 1, 2, then 3, which moves to the next
	 * frame. Wrapping to frame 0 zeroes the deltas, so the loop's total offset stays in the
	 * position.
	 */
	public void advanceFrame()
	{
		if (this.sprite == null || this.subFrame < 0 || (this.flags & 0x20000000) != 0x0) {
			return;
		}
		final int frameTicks = this.sprite.frameTicks(this.animId, this.frame);
		if (frameTicks == 0) {
			return;
		}
		++this.subFrame;
		if (frameTicks > this.subFrame) {
			return;
		}
		this.subFrame = 0;
		++this.frame;
		if (this.frame >= this.sprite.frameCount(this.animId)) {
			this.frame = 0;
			this.deltaX = 0;
			this.deltaY = 0;
		}
		if ((this.flags & 0x2000000) != 0x0) {
			this.applyVelocity();
		}
	}
	
	/**
	 * Returns {left, top, right, bottom} in world units in the shared bounds array. Ropes and
	 * zones are measured from their fields; everything else comes from the sprite's frame box,
	 * scaled by 8/5 and moved to the position.
	 */
	public int[] getBounds()
	{
		if (this.bounds == null) {
			this.bounds = new int[4];
		}
		if (this.type == 10) {
			// Each rope segment is half a tile. For example, length 8 gives a box 16384 tall and
			// 16384 wide around the anchor. A fixed rope is only one tile wide but reaches half a
			// tile lower.
			final int n = this.attrs[0] * 2048;
			this.bounds[1] = this.posY;
			this.bounds[3] = this.posY + n;
			if ((this.flags & 0x400000) == 0x0) {
				this.bounds[0] = this.posX - n / 2 - 1;
				this.bounds[2] = this.posX + n / 2 + 1;
			}
			else {
				this.bounds[0] = this.posX - 2048;
				this.bounds[2] = this.posX + 2048;
				this.bounds[3] += 2048;
			}
			return this.bounds;
		}
		if ((this.type & 0x80000) != 0x0) {
			this.bounds[0] = this.posX;
			this.bounds[1] = this.posY;
			this.bounds[2] = this.attrs[0];
			this.bounds[3] = this.attrs[1];
		}
		else if (this.sprite != null) {
			if (this.subFrame >= 0) {
				this.sprite.frameBounds(this.bounds, this.animId, this.frame, 0, 0, this.flags, 0, 0);
			}
			else if (this.animId >= 0) {
				this.sprite.animBounds(this.bounds, this.animId, 0, 0, this.flags);
			}
			else if (this.frame >= 0) {
				this.sprite.indexBounds(this.bounds, this.frame, 0, 0, this.flags, 0, 0);
			}
			this.bounds[0] *= 8;
			this.bounds[0] /= 5;
			this.bounds[0] += this.posX;
			this.bounds[1] *= 8;
			this.bounds[1] /= 5;
			this.bounds[1] += this.posY;
			this.bounds[2] *= 8;
			this.bounds[2] /= 5;
			this.bounds[2] += this.posX;
			this.bounds[3] *= 8;
			this.bounds[3] /= 5;
			this.bounds[3] += this.posY;
			// The player and enemies are drawn 2048 lower in draw(), so their boxes are moved down
			// by the same amount.
			if (this.type == 262145 || this.type == 458754) {
				this.bounds[1] += 2048;
				this.bounds[3] += 2048;
			}
		}
		return this.bounds;
	}
	
	/**
	 * Edges are inclusive, so boxes that only touch count as overlapping.
	 */
	public static boolean intersects(final int[] box, final int[] other)
	{
		return box[0] <= other[2] && box[2] >= other[0] && box[1] <= other[3] && box[3] >= other[1];
	}
	
	public static boolean containsPoint(final int x, final int y, final int[] box)
	{
		return x >= box[0] && x <= box[2] && y >= box[1] && y <= box[3];
	}
	
	/**
	 * Traps are widened to cover all their copies. The box, shifted by the camera, is tested
	 * against a window 13 tiles wide (53248) and 14 tall (57344). If it falls outside, bit 1 is
	 * set only while the actor is within 13 tiles horizontally and 7 vertically of the player.
	 */
	public void updateViewFlags()
	{
		final int[] bounds = this.getBounds();
		if (this.type == 131079 || this.type == 6 || this.type == 131080) {
			if (this.attrs[7] > 0) {
				bounds[2] += (this.attrs[6] - 1) * this.attrs[7];
			}
			else {
				bounds[0] += (this.attrs[6] - 1) * this.attrs[7];
			}
		}
		bounds[0] += Actor.camera.posX - 53248;
		bounds[1] += Actor.camera.posY - 57344;
		bounds[2] += Actor.camera.posX;
		bounds[3] += Actor.camera.posY;
		this.viewFlags = 0;
		if (bounds[0] < 0 && bounds[2] >= 0 && bounds[1] < 0 && bounds[3] >= 0) {
			this.viewFlags = 15;
		}
		else if (Math.abs(Actor.player.posX - this.posX) < 53248 && Math.abs(Actor.player.posY - this.posY) < 28672) {
			this.viewFlags |= 0x1;
		}
	}
	
	public boolean hasViewFlag(final int flag)
	{
		return (this.viewFlags & flag) != 0x0;
	}
	
	/**
	 * Resets the player for a (re)spawn: full health and meter in attrs[5], no pause or charge,
	 * and flags replaced with 0x2000000 plus the facing. attrs[0] is cleared before seekGround,
	 * which does nothing while it is non-zero. The actor is placed half a tile higher and dropped
	 * to the floor, and the result is stored as the last valid position and fall start.
	 */
	public void spawnAt(final int posX, final int posY, final boolean faceLeft)
	{
		this.health = 100;
		this.attrs[5] = 100;
		Actor.charging = false;
		Actor.paused = false;
		this.state = 1;
		this.phaseTimer = 0;
		this.flags = 33554432;
		if (faceLeft) {
			this.flags |= 0x1;
		}
		this.setAnimation(0);
		this.linked = null;
		this.posX = posX;
		this.posY = posY - 2048;
		this.attrs[0] = 0;
		this.seekGround();
		this.attrs[1] = this.posX;
		this.attrs[2] = this.posY;
		this.attrs[3] = this.posY;
	}
	
	/**
	 * Only types 262145 and 458754 react; all others ignore the hit. Always returns true, which
	 * updateLanding relies on.
	 */
	public boolean takeHit(final int damage)
	{
		switch (this.type) {
			case 262145: {
				this.decayHealth(damage);
				break;
			}
			case 458754: {
				this.receiveAttack(damage, false);
				break;
			}
		}
		return true;
	}
	
	/**
	 * Player damage. It is ignored while dying (state 9) and during animations 76, 79 and 81.
	 * Death moves to state 9; otherwise the hurt animation is chosen by the rope and combat flags:
	 * 62 normally, 88 in combat, 60 on a rope, 61 on a rope in combat. takeHit discards the return
	 * value.
	 */
	private boolean decayHealth(final int damage)
	{
		if (this.state == 9) {
			return true;
		}
		if (this.animId == 79 || this.animId == 76 || this.animId == 81) {
			return true;
		}
		this.health -= damage;
		if (this.health <= 0) {
			this.state = 9;
		}
		else if ((this.flags & 0x40000) == 0x0) {
			if ((this.flags & 0x80000) == 0x0) {
				this.setAnimation(62);
			}
			else {
				this.setAnimation(88);
			}
		}
		else if ((this.flags & 0x80000) == 0x0) {
			this.setAnimation(60);
		}
		else {
			this.setAnimation(61);
		}
		return true;
	}
	
	/**
	 * Parry: the player plays 87 and falls back to its resting combat state, while the enemy plays
	 * 86. Enemies that are down (state 4) or in animations 68, 90 or 97 cannot parry.
	 */
	public void engage(final Actor actor)
	{
		if (actor.state == 4 || actor.animId == 68 || actor.animId == 90 || actor.animId == 97) {
			return;
		}
		this.phaseTimer = 87;
		this.state = this.attrs[8];
		this.setAnimation(this.phaseTimer);
		this.attrs[6] = -1;
		actor.setAnimation(86);
		GameScreen.playSound(-1);
		GameScreen.playSound(4);
	}
	
	/**
	 * Enemy damage. A dead enemy ignores it, and the hit sound plays before any other check.
	 */
	public void receiveAttack(final int damage, boolean knockBack)
	{
		if (this.health <= 0) {
			return;
		}
		GameScreen.playSound(20);
		// Class 8 takes no ordinary damage. A blade hit (900) ends it outright. A finishing hit
		// (1000) ends it only while it is down, staggered or thrown; otherwise it jumps to the
		// mirrored spot across the player, for example from 8000 with the player at 10000 to
		// 12000, and lands on the player's x if that spot is blocked.
		if (this.attrs[8] == 8) {
			if (damage == 900) {
				this.state = 5;
			}
			else if (damage == 1000) {
				if (this.state == 14 || this.state == 4 || this.state == 12) {
					this.state = 5;
				}
				else {
					final int posX = this.posX;
					this.posX = 2 * Actor.player.posX - this.posX;
					if (this.isPathClear(true)) {
						this.flags ^= 0x1;
						GameScreen.playSound(7);
						final int[] array = { 3, 1073741824, 1 };
						new Actor(12, 14, posX >> 8, (this.posY >> 8) + 8, array);
						array[0] = 2;
						new Actor(12, 14, this.posX >> 8, (this.posY >> 8) + 8, array);
					}
					else {
						this.posX = Actor.player.posX;
					}
				}
			}
			return;
		}
		this.health -= damage;
		// During a time pause any hit sends the enemy flying (state 6) with no health left.
		if (Actor.paused) {
			this.setAnimation(88);
			this.state = 6;
			this.health = 0;
			return;
		}
		if (this.state == 6) {
			return;
		}
		if (this.health <= 0) {
			// Killed while hanging: the rope is released and the enemy falls (state 7). attrs[0]
			// records the height where the fall started, for the landing check.
			if (this.linked != null && this.linked.type == 10) {
				this.linked.linked = null;
				this.linked.state = 0;
				this.linked = null;
				this.state = 7;
				this.attrs[0] = this.posY;
				this.flags |= 0xC0000000;
				return;
			}
			this.state = 5;
			this.flags |= 0xC0000000;
		}
		else if (this.state == 11) {
			this.setAnimation(61);
		}
		else {
			if (Actor.player.animId == 81) {
				this.setAnimation(82);
			}
			else {
				// Knockback (animation 89) needs three clear floor tiles; otherwise the plain hurt
				// animation 88 plays.
				if (!this.hasClearRun(3, false)) {
					knockBack = false;
				}
				this.setAnimation(knockBack ? 89 : 88);
			}
			this.frame = 0;
			this.subFrame = 0;
		}
	}
	
	/**
	 * Restores the last valid position in attrs[1] and attrs[2] when the body's tile is solid.
	 * (posX + 2048) >> 12 rounds to the nearest tile edge, and the body covers that column and the
	 * one to its left. For example, posX 10000 gives column 2, so columns 1 and 2 are tested.
	 */
	private void revertIfBlocked()
	{
		if (this.state == 0 || this.state == 7) {
			return;
		}
		if ((this.flags & 0x40000) != 0x0) {
			return;
		}
		final int n = this.posX + 2048 >> 12;
		final int n2 = this.posY >> 12;
		if (isSolidTile(tileAt(n, n2)) || isSolidTile(tileAt(n - 1, n2))) {
			this.posX = this.attrs[1];
			this.posY = this.attrs[2];
		}
	}
	
	public void tick()
	{
		switch (this.type) {
			case 5: {
				this.updateSpawnSequence();
				break;
			}
			case 6:
			case 131079:
			case 131080: {
				this.updateCycle();
				break;
			}
			case 9: {
				this.updatePlate();
				break;
			}
			case 10: {
				this.updateRope();
				break;
			}
			case 12: {
				this.updateEffect();
				break;
			}
			case 15: {
				this.updatePickup();
				break;
			}
			case 196621: {
				this.updateMine();
				break;
			}
			case 196622: {
				this.updateProjectile();
				break;
			}
			// The player is pushed back both before and after its update. Only then is the
			// resulting position stored as the last valid one that later reverts return to.
			case 262145: {
				this.revertIfBlocked();
				this.updatePlayer();
				this.revertIfBlocked();
				this.attrs[1] = this.posX;
				this.attrs[2] = this.posY;
				break;
			}
			// Enemies are clamped after their update and then store their last valid position the
			// same way.
			case 458754: {
				this.updateEnemy();
				this.clampToWorld();
				this.attrs[1] = this.posX;
				this.attrs[2] = this.posY;
				break;
			}
			case 524305: {
				this.updateWarpZone();
				break;
			}
			case 524304: {
				this.updateCommandZone();
				break;
			}
			case 524306: {
				this.updateHintZone();
				break;
			}
		}
	}
	
	/**
	 * State 2 waits one tick, state 0 runs the animation to its end, and state 1 removes the
	 * effect on the following tick.
	 */
	private void updateEffect()
	{
		switch (this.state) {
			case 0: {
				if (this.isAnimationDone()) {
					this.state = 1;
				}
				break;
			}
			case 1: {
				GameScreen.removeSprite(this);
				break;
			}
			case 2: {
				this.state = 0;
				break;
			}
		}
	}
	
	/**
	 * Starting a pause needs a non-negative meter and a pending charge; ending one is always
	 * allowed. Each toggle plays the sound.
	 */
	private void toggleTimePower()
	{
		if (!Actor.paused) {
			if (this.attrs[5] < 0) {
				return;
			}
			if (!Actor.charging) {
				return;
			}
		}
		GameScreen.playSound(12);
		if (!Actor.paused) {
			this.attrs[5] -= 0;
			Actor.charging = false;
		}
		Actor.paused = !Actor.paused;
	}
	
	/**
	 * Runs the player's frame in a fixed order. It first clamps to the locked arena and refreshes
	 * the neighbours, then drains or refills the time meter, finishes a throw (animation 80),
	 * waits out hurt animations, checks for death and the pause key, and finally dispatches either
	 * the movement states or combat.
	 */
	private void updatePlayer()
	{
		// While the camera is locked, x is kept between 8192 and 45056 and y between 8192 and
		// 49152, both measured against the negated camera target.
		if (GameScreen.cameraLocked) {
			if (this.posX < 8192 - GameScreen.cameraTargetX) {
				this.posX = 8192 - GameScreen.cameraTargetX;
			}
			if (this.posX > 45056 - GameScreen.cameraTargetX) {
				this.posX = 45056 - GameScreen.cameraTargetX;
			}
			if (this.posY < 8192 - GameScreen.cameraTargetY) {
				this.posY = 8192 - GameScreen.cameraTargetY;
			}
			if (this.posY > 49152 - GameScreen.cameraTargetY) {
				this.posY = 49152 - GameScreen.cameraTargetY;
			}
		}
		if (Actor.recoverTimer > 0) {
			--Actor.recoverTimer;
		}
		findNeighbors();
		GameScreen.frameSkip = true;
		this.flags |= 0xC0000000;
		// The meter drains by 2 per tick while paused and refills by 1 every other frame, capped
		// at 100. A full meter therefore lasts 50 paused ticks and takes 200 frames to refill from
		// empty.
		if (Actor.paused) {
			if (this.attrs[5] >= 2) {
				this.attrs[5] -= 2;
			}
			else {
				this.attrs[5] = 0;
			}
			if (this.attrs[5] <= 0) {
				// At zero, toggleTimePower ends the pause; leaving is always allowed.
				this.toggleTimePower();
			}
		}
		else if (GameScreen.frameCounter % 2 == 0) {
			++this.attrs[5];
			if (this.attrs[5] > 100) {
				this.attrs[5] = 100;
			}
		}
		// Animation 80 is the throw that enemies start in performAttack. While it plays,
		// cancelAction pushes the player back if blocked. When it ends the facing flips, and a
		// player with no health goes straight to the later frames of the death animation.
		if (this.animId == 80) {
			if (!this.isAnimationDone()) {
				this.cancelAction();
				if (this.animId != 80) {
					this.seekGround();
				}
				return;
			}
			Actor.player.flags ^= 0x1;
			if (this.health <= 0) {
				this.state = 9;
				this.setAnimation(36);
				this.frame = 5;
			}
		}
		// Hurt animations lock out every other input until they finish.
		if ((this.animId == 62 || this.animId == 88 || this.animId == 60 || this.animId == 61) && !this.isAnimationDone()) {
			return;
		}
		if (this.state != 9 && this.state != 7) {
			// Dropping more than three rows below the map's bottom counts as death.
			if (this.health <= 0 || (this.posY >> 12) - 3 >= GameScreen.mapHeight) {
				this.health = 0;
				this.setAnimation(36);
				this.state = 9;
			}
			else if (this.animId != 79 && this.animId != 76 && this.animId != 81 && (GameScreen.pressedKeys & 0x80000) != 0x0 && (Actor.abilities & 0x20) != 0x0) {
				this.toggleTimePower();
			}
		}
		// Without flag 0x80000 the player runs the movement states; with it, updateCombat runs
		// combat. State 9 always takes the movement path.
		if (this.state == 9 || (this.flags & 0x80000) == 0x0) {
			switch (this.state) {
				case 0: {
					if (this.isAnimationDone()) {
						this.state = this.phaseTimer;
					}
					break;
				}
				case 1: {
					this.updateIdleMove();
					break;
				}
				case 2: {
					this.updateWalk();
					break;
				}
				case 3: {
					this.updateRun();
					break;
				}
				case 4: {
					this.updateCrawl();
					break;
				}
				case 5: {
					this.updateCrawlOn();
					break;
				}
				case 6: {
					this.updateStepOff();
					break;
				}
				case 7: {
					this.updateFall();
					break;
				}
				case 8: {
					this.updateJump();
					break;
				}
				case 9: {
					this.updateDying();
					break;
				}
				case 10: {
					this.updateHanging();
					break;
				}
				case 11: {
					this.updateGrabRope();
					break;
				}
			}
			return;
		}
		// Combat headroom checks three rows, except in crouch state 40 and in the low stance,
		// where two rows suffice.
		boolean b = true;
		if (this.state == 40 || (this.flags & 0x20000) != 0x0) {
			b = false;
		}
		if (!this.isPathClear(b)) {
			this.posX = this.attrs[1];
			this.posY = this.attrs[2];
		}
		this.updateCombat();
		// Idle combat animation 107 snaps x to the nearest tile edge.
		if (this.animId == 107) {
			this.posX = this.posX + 2048 >> 12 << 12;
		}
	}
	
	/**
	 * State 0 is a wait state. updatePlayer moves to phaseTimer's value once the animation
	 * ends, so here phaseTimer holds the follow-up state, not a count.
	 */
	private void setActionState(final int animId, final int phaseTimer)
	{
		this.setAnimation(animId);
		this.state = 0;
		this.phaseTimer = phaseTimer;
	}
	
	/**
	 * Restores the last valid position unless both floor tiles under the feet block. This keeps
	 * the moves 71, 102 and 77 from carrying the player off a ledge. It is skipped on a rope and
	 * when enemy contact has set flag 0x100000.
	 */
	private void revertIfOpenBelow()
	{
		if ((this.flags & 0x40000) != 0x0) {
			return;
		}
		if ((this.flags & 0x100000) != 0x0) {
			return;
		}
		final int n = this.posX + 2048 >> 12;
		final int n2 = this.posY >> 12;
		if (isBlockingTile(tileAt(n, n2 + 1)) && isBlockingTile(tileAt(n - 1, n2 + 1))) {
			return;
		}
		this.posX = this.attrs[1];
		this.posY = this.attrs[2];
	}
	
	/**
	 * Only works when attrs[0] is 0, meaning the actor stands on no platform or rope. It scans
	 * down to the first blocking tile in either body column, stopping at the map's second-to-last
	 * row, then back up to the free row above it, and puts the feet 3840 into that row. For
	 * example, from row 5 with floor at row 7 it ends at (6 << 12) + 3840 = 28416.
	 */
	private void seekGround()
	{
		if (this.attrs[0] != 0) {
			return;
		}
		final int n = this.posX + 2048 >> 12;
		int n2 = this.posY >> 12;
		do {
			if (isBlockingTile(tileAt(n - 1, n2)) || isBlockingTile(tileAt(n, n2))) {
				break;
			}
			++n2;
		} while (n2 < GameScreen.mapHeight - 1);
		while (isBlockingTile(tileAt(n - 1, n2)) || isBlockingTile(tileAt(n, n2))) {
			--n2;
			if (n2 <= 0) {
				break;
			}
		}
		this.posY = (n2 << 12) + 3840;
	}
	
	/**
	 * When the body is blocked, it undoes the move and switches to a recovery pose in combat state
	 * 27 with the queue cleared. The pose is 18 from crouch state 40, 107 on foot and 56 on a
	 * rope.
	 */
	private void cancelAction()
	{
		if (this.isPathClear(this.state != 40)) {
			return;
		}
		this.posX = this.attrs[1];
		this.posY = this.attrs[2];
		if (this.state == 40) {
			this.phaseTimer = 18;
			this.setAnimation(this.phaseTimer);
		}
		else if ((this.flags & 0x40000) == 0x0) {
			this.phaseTimer = 107;
		}
		else {
			this.phaseTimer = 56;
		}
		this.setAnimation(this.phaseTimer);
		this.state = 27;
		this.attrs[6] = -1;
		this.attrs[7] = -1;
	}
	
	/**
	 * Combat stepping. Returns true when a step was chosen, which makes updateCombat skip the
	 * other combat handlers this tick. The local phaseTimer holds the chosen animation id, and -1
	 * means no step.
	 */
	private boolean chooseStep()
	{
		if ((this.flags & 0x40000) != 0x0) {
			return false;
		}
		if (this.state == 45 || this.animId == 103 || this.animId == 79 || this.animId == 77) {
			return false;
		}
		int phaseTimer = -1;
		// isForwardInput holds a direction opposite the facing. The step is allowed when the rear
		// neighbour is absent, down (state 4 or 5) or not close. It picks 10 after 8, 68 when a
		// close front target leaves five tiles clear, and 67 on a platform or with three clear
		// tiles.
		if (this.isForwardInput()) {
			if (Actor.leftNeighbor == null || Actor.leftNeighbor.state == 4 || Actor.leftNeighbor.state == 5 || this.attrs[13] != 1) {
				if (this.animId == 8) {
					phaseTimer = 10;
				}
				else if (this.attrs[14] == 1 && this.hasClearRun(5, false)) {
					phaseTimer = 68;
				}
				else if (this.attrs[0] == this.posY || this.hasClearRun(3, false)) {
					phaseTimer = 67;
				}
			}
		}
		else if (this.isBackwardInput()) {
			if (Actor.rightNeighbor == null || Actor.rightNeighbor.state == 4 || Actor.rightNeighbor.state == 5 || this.attrs[14] != 1) {
				if (this.animId == 66 || this.animId == 8) {
					phaseTimer = 8;
				}
				else {
					phaseTimer = 66;
				}
			}
		}
		else if (this.animId == 8) {
			phaseTimer = 10;
			this.setAnimation(107);
		}
		// While animation 8 plays on the ground, the step stops at the current column if the floor
		// tile ahead and below is missing.
		if (this.animId == 8 && this.attrs[0] != this.posY) {
			final int n = this.posX + 2048 >> 12;
			if (!isBlockingTile(tileAt(n + (((this.flags & 0x1) == 0x0) ? 1 : -2), (this.posY >> 12) + 1))) {
				phaseTimer = 10;
				this.setAnimation(107);
				this.posX = n << 12;
			}
		}
		if (phaseTimer != -1) {
			this.cancelAction();
			// A new step starts only once the current animation has ended or from idle 107;
			// otherwise only the queue is cleared.
			if (this.animId == 107 || this.isAnimationDone()) {
				if (phaseTimer == 67) {
					// A mine on screen behind the player, within four tiles horizontally and three
					// vertically, replaces the step with the strike 74 aimed at it.
					for (int i = 0; i < GameScreen.worldSpriteCount; ++i) {
						final Actor actor = GameScreen.worldSprites[i];
						if (actor.type == 196621 && actor.hasViewFlag(4) && !this.isInFrontOf(actor) && Math.abs(this.posX - actor.posX) < 16384 && Math.abs(this.posY - actor.posY) < 12288) {
							this.startAction(27, 74, 0, 4);
							return true;
						}
					}
				}
				// Repeating 67 turns the player around and plays 66 instead.
				if (phaseTimer == 67 && (this.animId == phaseTimer || this.state == 27)) {
					phaseTimer = 66;
					this.flags ^= 0x1;
				}
				if (this.attrs[0] != this.posY) {
					this.seekGround();
				}
				this.setAnimation(this.phaseTimer = phaseTimer);
			}
			Actor.queueIndex = -1;
			Actor.queueFilled = false;
			this.attrs[6] = -1;
			this.attrs[7] = -1;
			return true;
		}
		// A finished step animation settles on the floor and returns to idle 107.
		if (this.isAnimationDone() && (this.animId == 66 || this.animId == 67 || this.animId == 68 || this.animId == 8)) {
			this.seekGround();
			this.setAnimation(this.phaseTimer = 107);
		}
		return false;
	}
	
	/**
	 * attrs[9] is the damage for leftNeighbor and attrs[10] for rightNeighbor. A negative value
	 * also stuns the target, and 1000 is the finishing blow that converts half the enemy's health
	 * into meter. A side whose target is not close (attrs[13] or attrs[14] other than 1) gets 0.
	 * For example, 78 deals -10 to both sides.
	 */
	private void setAttackParams(final int anim)
	{
		this.attrs[9] = 0;
		this.attrs[10] = 0;
		switch (anim) {
			case 102: {
				this.attrs[10] = 1;
				break;
			}
			case 75: {
				this.attrs[10] = -6;
				break;
			}
			case 69: {
				this.attrs[10] = 10;
				break;
			}
			case 70: {
				this.attrs[10] = 14;
				break;
			}
			case 74: {
				this.attrs[9] = -4;
				break;
			}
			case 71: {
				this.attrs[10] = 14;
				break;
			}
			case 73: {
				this.attrs[9] = 10;
				break;
			}
			case 72: {
				this.attrs[10] = 28;
				break;
			}
			case 104: {
				this.attrs[10] = -14;
				break;
			}
			case 81: {
				this.attrs[10] = 1;
				break;
			}
			case 76: {
				this.attrs[10] = 1000;
				break;
			}
			case 78: {
				this.attrs[9] = -10;
				this.attrs[10] = -10;
				break;
			}
		}
		if (this.attrs[13] != 1) {
			this.attrs[9] = 0;
		}
		if (this.attrs[14] != 1) {
			this.attrs[10] = 0;
		}
	}
	
	/**
	 * Enemies may parry only at the start of a combo and not against the listed animations.
	 */
	private boolean canRetaliate(final int anim)
	{
		return Actor.queueIndex < 1 && anim != 77 && anim != 73 && anim != 78 && anim != 79 && anim != 102 && anim != 75 && anim != 81 && anim != 104;
	}
	
	/**
	 * Uses strict comparisons, so an actor at exactly the same x is not in front.
	 */
	public boolean isInFrontOf(final Actor actor)
	{
		if ((this.flags & 0x1) != 0x0) {
			if (actor.posX < this.posX) {
				return true;
			}
		}
		else if (actor.posX > this.posX) {
			return true;
		}
		return false;
	}
	
	public void turnToward(final Actor actor)
	{
		if (!this.isInFrontOf(actor)) {
			this.flags ^= 0x1;
		}
	}
	
	/**
	 * actor is an enemy, which parries the player's hit when its retaliation chance attrs[12]
	 * passes. It also parries when a five-input streak has built up and GameScreen.scoreLow is
	 * non-zero. The enemy must face the player, and enemies already winding up (92 to 94) are
	 * skipped.
	 */
	private void attemptAttack(final Actor actor)
	{
		if (actor.animId == 92 || actor.animId == 93 || actor.animId == 94) {
			return;
		}
		boolean b = false;
		if (this.canRetaliate(this.animId) && Actor.rollChance(actor.attrs[12])) {
			b = true;
		}
		if ((Actor.fiveStreak >= 5 || Actor.sixStreak >= 5) && GameScreen.scoreLow != 0) {
			b = true;
		}
		if (b && actor.isInFrontOf(this)) {
			this.engage(actor);
		}
	}
	
	/**
	 * Runs just before resolveAttacks on a hit frame, so a parrying enemy turns the hit into a
	 * parry before damage is dealt. Nothing happens during a time pause.
	 */
	private void prepareAttack()
	{
		if (Actor.paused) {
			return;
		}
		this.setAttackParams(this.animId);
		if (this.attrs[9] != 0) {
			this.attemptAttack(Actor.leftNeighbor);
		}
		if (this.attrs[10] != 0) {
			this.attemptAttack(Actor.rightNeighbor);
		}
	}
	
	/**
	 * Applies one side's damage. Targets that are dead, dying, flying, or staggered and hit by 70
	 * are skipped, as are targets that are not close (targetClass other than 1).
	 */
	private void applyAttack(final Actor actor, final int targetClass, int damage, boolean knockBack)
	{
		if (damage == 0) {
			return;
		}
		if (actor == null) {
			return;
		}
		if (actor.state == 5 || actor.state == 10 || actor.state == 6) {
			return;
		}
		if (actor.state == 14 && this.animId == 70) {
			return;
		}
		if (targetClass != 1) {
			return;
		}
		// Animations 81 and 102 stagger the front target instead of hurting it. Its timer is set
		// to 70 and its health to at least 1.
		if (actor == Actor.rightNeighbor && (this.animId == 81 || this.animId == 102)) {
			actor.state = 14;
			if (actor.health <= 0) {
				actor.health = 1;
			}
			actor.attrs[10] = 70;
			return;
		}
		// An enemy hanging on a rope takes stun hits as plain damage without knockback.
		if (actor.state == 11 && damage < 0) {
			damage = -damage;
			knockBack = false;
		}
		if (damage == 1000) {
			this.attrs[5] += actor.health >> 1;
			if (this.attrs[5] > 100) {
				this.attrs[5] = 100;
			}
			actor.receiveAttack(damage, knockBack);
		}
		else if (actor.state == 4 || actor.animId == 68 || actor.animId == 90 || actor.animId == 97) {}
		else {
			// A stun sends the target flying in state 6. Its timer is 21 for 74, 75 or on a rope,
			// 35 for 59, and 70 otherwise; 74 and 75 also turn it to face the player.
			if (damage < 0) {
				damage = -damage;
				actor.state = 6;
				this.flags |= 0xC0000000;
				if (this.animId == 74 || this.animId == 75 || (this.flags & 0x40000) != 0x0) {
					actor.setTimer(21);
				}
				else {
					actor.setTimer(70);
				}
				if (this.animId == 59) {
					actor.setTimer(35);
				}
				if (this.animId == 75 || this.animId == 74) {
					actor.turnToward(this);
				}
			}
			// Damage is capped at the target's health before half of it is added to the meter. For
			// example, -10 against 6 health stuns the target, deals 6 and adds 3 meter.
			if (damage > actor.health) {
				damage = actor.health;
			}
			this.attrs[5] += damage >> 1;
			if (this.attrs[5] > 100) {
				this.attrs[5] = 100;
			}
			// Class 5 enemies take no damage unless staggered or hit by 79.
			if (actor.attrs[8] == 5 && actor.state != 14 && this.animId != 79) {
				damage = 0;
			}
			actor.receiveAttack(damage, knockBack);
		}
		if (this.animId == 72) {
			actor.setTimer(21);
		}
	}
	
	/**
	 * Recomputes both sides' damage for the current animation and applies them. The knockback flag
	 * is set for 71 and 104, and a per-move score id goes to GameScreen.addScore when a close
	 * target was hit.
	 */
	private void resolveAttacks()
	{
		this.attrs[10] = (this.attrs[9] = 0);
		boolean b = false;
		this.setAttackParams(this.animId);
		if (this.animId == 71 || this.animId == 104) {
			b = true;
		}
		this.applyAttack(Actor.leftNeighbor, this.attrs[13], this.attrs[9], b);
		this.applyAttack(Actor.rightNeighbor, this.attrs[14], this.attrs[10], b);
		if ((this.attrs[13] == 1 && this.attrs[9] != 0) || (this.attrs[14] == 1 && this.attrs[10] != 0)) {
			switch (this.animId) {
				case 81: {
					GameScreen.addScore(87);
					break;
				}
				case 78: {
					GameScreen.addScore(88);
					break;
				}
				case 102: {
					GameScreen.addScore(90);
					break;
				}
				case 104: {
					GameScreen.addScore(94);
					break;
				}
			}
		}
	}
	
	/**
	 * attrs[6]/attrs[7] queue the next state and animation, which updateCombatMoves applies when
	 * the current clip ends. A queue position of -1 resets the queue; other positions must stay at
	 * most 2 for the 4-slot history.
	 */
	private void startAction(final int nextState, final int nextAnim, final int queueIndex, final int inputKind)
	{
		// During a time pause only the listed attack and step animations can be queued.
		if (Actor.paused && nextAnim != 69 && nextAnim != 72 && nextAnim != 74 && nextAnim != 75 && nextAnim != 66 && nextAnim != 67 && nextAnim != 68 && nextAnim != 71) {
			return;
		}
		this.attrs[6] = nextState;
		this.attrs[7] = nextAnim;
		Actor.cooldown = 0;
		if (queueIndex == -1) {
			Actor.queueIndex = -1;
			Actor.queueFilled = false;
		}
		else {
			Actor.queueIndex = queueIndex + 1;
			Actor.actionHistory[queueIndex] = inputKind;
			Actor.actionHistory[Actor.queueIndex] = 0;
			// The queue counts as filled when the next state differs from the resting state in
			// attrs[8].
			Actor.queueFilled = (nextState != this.attrs[8]);
		}
		// Unbroken runs of input kind 5 or 6 are counted for attemptAttack.
		if (inputKind == 5) {
			++Actor.fiveStreak;
		}
		else {
			Actor.fiveStreak = 0;
		}
		if (inputKind == 6) {
			++Actor.sixStreak;
		}
		else {
			Actor.sixStreak = 0;
		}
	}
	
	/**
	 * The keys 0x2040 are the ones updateIdleMove uses to clear flag 0x1, so this is true for a
	 * held direction opposite the current facing.
	 */
	private boolean isForwardInput()
	{
		if ((this.flags & 0x1) == 0x0) {
			return (GameScreen.lastHeldKeys & 0x1010) != 0x0;
		}
		return (GameScreen.lastHeldKeys & 0x2040) != 0x0;
	}
	
	/**
	 * True for a held direction matching the current facing.
	 */
	private boolean isBackwardInput()
	{
		if ((this.flags & 0x1) != 0x0) {
			return (GameScreen.lastHeldKeys & 0x1010) != 0x0;
		}
		return (GameScreen.lastHeldKeys & 0x2040) != 0x0;
	}
	
	/**
	 * Same key mapping as isForwardInput, but only for keys newly pressed this tick.
	 */
	private boolean isForwardAttack()
	{
		if ((this.flags & 0x1) == 0x0) {
			return (GameScreen.pressedKeys & 0x1010) != 0x0;
		}
		return (GameScreen.pressedKeys & 0x2040) != 0x0;
	}
	
	private boolean isBackwardAttack()
	{
		if ((this.flags & 0x1) != 0x0) {
			return (GameScreen.pressedKeys & 0x1010) != 0x0;
		}
		return (GameScreen.pressedKeys & 0x2040) != 0x0;
	}
	
	private boolean isAttackInput()
	{
		return (GameScreen.pressedKeys & 0x4020) != 0x0;
	}
	
	/**
	 * The facing-side key of the 0x2/0x8 pair, as a new press.
	 */
	private boolean isDodgeForward()
	{
		if ((this.flags & 0x1) != 0x0) {
			return (GameScreen.pressedKeys & 0x2) != 0x0;
		}
		return (GameScreen.pressedKeys & 0x8) != 0x0;
	}
	
	private boolean isDodgeBackward()
	{
		if ((this.flags & 0x1) != 0x0) {
			return (GameScreen.pressedKeys & 0x8) != 0x0;
		}
		return (GameScreen.pressedKeys & 0x2) != 0x0;
	}
	
	/**
	 * Input buffering window. Nothing is accepted during 77, and during 104 only within 10 frames
	 * of the last block. Otherwise input is accepted when nothing is queued and the animation is
	 * idle or in its last five frames; for example, a 12-frame animation accepts input from frame
	 * 7.
	 */
	private boolean canStartNextAction()
	{
		if (this.animId == 77) {
			return false;
		}
		if (this.animId == 104) {
			return GameScreen.frameCounter - Actor.lastTick < 10;
		}
		if (this.attrs[6] == 66) {
			return true;
		}
		if (this.attrs[6] != -1) {
			return false;
		}
		if (this.animId == 107 || this.animId == 65) {
			return true;
		}
		return this.frame + 5 >= this.sprite.frameCount(this.animId);
	}
	
	/**
	 * Resting state 27, used when no enemy is close in front. Attack chains 69 then 71, and a
	 * dodge key toward a side with no target climbs through findBestStep.
	 */
	private void updateCloseIn()
	{
		switch (this.state) {
			case 27: {
				if (this.isAttackInput()) {
					this.startAction(28, 69, 0, 5);
				}
				break;
			}
			case 28: {
				if (this.isAttackInput()) {
					this.startAction(29, 71, 1, 5);
				}
				break;
			}
		}
		if (this.isDodgeForward() && this.attrs[14] == 3) {
			this.clearActionQueue();
			this.findBestStep();
		}
		else if (this.isDodgeBackward() && this.attrs[13] == 3) {
			this.flags ^= 0x1;
			this.clearActionQueue();
			this.findBestStep();
		}
	}
	
	/**
	 * Finisher on a downed enemy that is not class 8 and not flying. A close downed enemy in front
	 * starts state 45 with the enemy held for 30 ticks. A downed enemy behind, with nobody close
	 * in front, becomes the front target by swapping neighbours and turning.
	 */
	private boolean trySwapTargets()
	{
		this.refreshTargets();
		if (Actor.rightNeighbor != null && Actor.rightNeighbor.attrs[8] != 8 && Actor.rightNeighbor.state == 4 && Actor.rightNeighbor.animId != 90 && this.attrs[14] != 3 && this.isAttackInput()) {
			this.phaseTimer = 76;
			this.state = 45;
			Actor.rightNeighbor.attrs[10] = 30;
			this.attrs[6] = -1;
			this.attrs[7] = -1;
			return true;
		}
		if (Actor.leftNeighbor != null && Actor.leftNeighbor.attrs[8] != 8 && this.attrs[14] != 1 && Actor.leftNeighbor.state == 4 && Actor.leftNeighbor.animId != 90 && this.attrs[13] != 3 && this.isAttackInput()) {
			this.attrs[13] = this.attrs[14];
			this.attrs[14] = 1;
			final Actor leftNeighbor = Actor.leftNeighbor;
			Actor.leftNeighbor = Actor.rightNeighbor;
			Actor.rightNeighbor = leftNeighbor;
			Actor.rightNeighbor.attrs[10] = 30;
			this.flags ^= 0x1;
			this.phaseTimer = 76;
			this.state = 45;
			return true;
		}
		return false;
	}
	
	/**
	 * Returns withAbility when the ability bit is owned, without otherwise.
	 */
	private int pickByAbility(final int withAbility, final int without, final int ability)
	{
		if ((Actor.abilities & ability) == 0x0) {
			return without;
		}
		return withAbility;
	}
	
	/**
	 * Resting state 31, with a close enemy in front. Inputs move through a combo tree kept in
	 * state. For example, attack, attack, attack with ability 0x4 goes through state 32 (69),
	 * state 33 (72) and then 79; without the ability the second attack returns to 31.
	 */
	private void updateAttackChoice()
	{
		// A staggered front target can be finished with 103 when ability 0x10 is owned, or hit
		// with 75.
		if (Actor.rightNeighbor != null && this.attrs[14] == 1 && Actor.rightNeighbor.state == 14) {
			if ((Actor.abilities & 0x10) != 0x0 && this.isAttackInput()) {
				this.startAction(31, 103, 0, 5);
				GameScreen.addScore(91);
				return;
			}
			if (this.isBackwardInput()) {
				this.startAction(31, 75, 0, 6);
				return;
			}
		}
		if (Actor.rightNeighbor != null && Actor.rightNeighbor.animId == 74) {
			return;
		}
		// Shortly after a crouch move (input kinds 9 or 10), attack gives 103 with ability 0x100,
		// and a held direction matching the facing gives 75.
		if (Actor.cooldown > 0 && (Actor.actionHistory[0] == 10 || Actor.actionHistory[0] == 9)) {
			if ((Actor.abilities & 0x100) != 0x0 && this.isAttackInput()) {
				this.startAction(31, 103, 1, 5);
				GameScreen.addScore(95);
				return;
			}
			if (this.isBackwardInput()) {
				this.startAction(31, 75, 1, 6);
				return;
			}
		}
		// A front enemy that is not facing the player takes 75.
		if ((this.isAttackInput() || this.isBackwardInput()) && !Actor.rightNeighbor.isInFrontOf(this)) {
			this.startAction(31, 75, 0, 5);
			return;
		}
		if (Actor.leftNeighbor != null && this.attrs[13] == 1) {
			if (this.isForwardAttack()) {
				this.startAction(31, 74, 0, 4);
				return;
			}
			if (this.isDodgeForward()) {
				this.startAction(32, 277, 0, 9);
			}
		}
		// While the front enemy winds up (92 to 94), or in states 38 and 39, the defensive tree
		// below is used instead.
		if (Actor.rightNeighbor.animId != 92 && Actor.rightNeighbor.animId != 93 && Actor.rightNeighbor.animId != 94 && this.state != 38 && this.state != 39) {
			switch (this.state) {
				case 32: {
					if (this.isAttackInput()) {
						this.startAction(this.pickByAbility(33, 31, 4), 72, 1, 5);
						return;
					}
					if (this.isBackwardAttack()) {
						this.startAction(31, 71, 1, 6);
						return;
					}
					break;
				}
				case 33: {
					if (this.isAttackInput()) {
						this.startAction(31, 79, 2, 5);
						return;
					}
					break;
				}
				case 34: {
					if (this.isAttackInput()) {
						this.startAction(this.pickByAbility(37, 31, 8), 72, 1, 5);
						return;
					}
					if (this.isBackwardAttack()) {
						this.startAction(31, 70, 1, 6);
						return;
					}
					break;
				}
				case 37: {
					if (this.isBackwardAttack()) {
						this.startAction(31, 102, 2, 6);
						return;
					}
					break;
				}
			}
			if (this.isAttackInput()) {
				this.startAction(32, 69, 0, 5);
			}
			else if (this.isBackwardInput()) {
				this.startAction(34, 71, 0, 6);
			}
			else if (this.isDodgeForward()) {
				this.startAction(32, 77, 0, 10);
			}
		}
		else {
			switch (this.state) {
				case 31: {
					if (this.isAttackInput()) {
						this.startAction(38, 70, 0, 5);
					}
					else if (this.isBackwardAttack()) {
						this.startAction(39, 71, 0, 6);
					}
					return;
				}
				case 38: {
					if (this.isBackwardAttack()) {
						this.startAction(31, 75, 1, 6);
					}
					return;
				}
				case 39: {
					if (this.isAttackInput()) {
						this.startAction(31, 81, 1, 5);
					}
					return;
				}
			}
		}
	}
	
	/**
	 * Resting state 41, with only the rear enemy close: attack turns and strikes, and other inputs
	 * pick 74, 66 or the flipped 77.
	 */
	private void updateRearChoice()
	{
		if (this.isAttackInput()) {
			if (this.attrs[14] == 3) {
				this.startAction(31, 73, 0, 5);
			}
			else {
				this.startAction(41, 69, 0, 5);
			}
		}
		else if (this.isForwardAttack()) {
			this.startAction(41, 74, 0, 4);
		}
		else if (this.isBackwardInput()) {
			this.startAction(41, 66, 0, 6);
		}
		else if (this.isDodgeBackward()) {
			this.startAction(31, 277, 0, 9);
		}
	}
	
	/**
	 * Classifies each neighbour as 1 when closer than 50 whole units (12800, about three tiles), 2
	 * under 90, and 3 when farther or absent. A neighbour is dropped when any floor tile between
	 * it and the player is not blocking, so enemies across a gap do not count. For example, a
	 * distance of 60 gives 2.
	 */
	private void refreshTargets()
	{
		this.attrs[13] = (this.attrs[14] = 3);
		if (Actor.leftNeighbor != null) {
			int n = Actor.leftNeighbor.posX >> 12;
			int n2 = this.posX >> 12;
			final int n3 = this.posY >> 12;
			if (n > n2) {
				final int n4 = n;
				n = n2;
				n2 = n4;
			}
			for (int i = n; i < n2; ++i) {
				if (tileAt(i, n3 + 1) != 8) {
					Actor.leftNeighbor = null;
				}
			}
		}
		if (Actor.leftNeighbor != null) {
			final int n5 = Math.abs(Actor.leftNeighbor.posX - Actor.player.posX) >> 8;
			if (n5 < 50) {
				this.attrs[13] = 1;
			}
			else if (n5 < 90) {
				this.attrs[13] = 2;
			}
		}
		if (Actor.rightNeighbor != null) {
			int n6 = Actor.rightNeighbor.posX >> 12;
			int n7 = this.posX >> 12;
			final int n8 = this.posY >> 12;
			if (n6 > n7) {
				final int n9 = n6;
				n6 = n7;
				n7 = n9;
			}
			for (int j = n6; j < n7; ++j) {
				if (tileAt(j, n8 + 1) != 8) {
					Actor.rightNeighbor = null;
				}
			}
		}
		if (Actor.rightNeighbor != null) {
			final int n10 = Math.abs(Actor.rightNeighbor.posX - Actor.player.posX) >> 8;
			if (n10 < 50) {
				this.attrs[14] = 1;
			}
			else if (n10 < 90) {
				this.attrs[14] = 2;
			}
		}
	}
	
	/**
	 * Downed neighbours count as out of range. Any change in the classes cancels the queued
	 * action. The resting state becomes 31 when the front is close, 41 when only the rear is
	 * close, and 27 otherwise.
	 */
	private void updateTargetStates()
	{
		if (Actor.leftNeighbor != null && Actor.leftNeighbor.state == 4) {
			this.attrs[13] = 3;
		}
		if (Actor.rightNeighbor != null && Actor.rightNeighbor.state == 4) {
			this.attrs[14] = 3;
		}
		if (this.attrs[11] != this.attrs[13] || this.attrs[12] != this.attrs[14]) {
			this.attrs[6] = -1;
			this.attrs[7] = -1;
		}
		this.attrs[11] = this.attrs[13];
		this.attrs[12] = this.attrs[14];
		switch (this.attrs[13]) {
			case 2: {
				switch (this.attrs[14]) {
					case 1: {
						this.attrs[8] = 31;
						break;
					}
					case 2:
					case 3: {
						this.attrs[8] = 27;
						break;
					}
				}
				break;
			}
			case 3: {
				switch (this.attrs[14]) {
					case 1: {
						this.attrs[8] = 31;
						break;
					}
					case 2:
					case 3: {
						this.attrs[8] = 27;
						break;
					}
				}
				break;
			}
			case 1: {
				switch (this.attrs[14]) {
					case 1: {
						this.attrs[8] = 31;
						break;
					}
					case 2:
					case 3: {
						this.attrs[8] = 41;
						break;
					}
				}
				break;
			}
		}
	}
	
	/**
	 * True in idle 107, or when an ending animation is 65, 66, 67 or 77. Any other ending
	 * animation is replaced by 65, and the check settles the player on the floor.
	 */
	private boolean isIdleOnGround()
	{
		if (this.animId == 107) {
			return true;
		}
		if (this.isAnimationDone()) {
			this.seekGround();
			if (this.animId == 65 || this.animId == 67 || this.animId == 66 || this.animId == 77) {
				return true;
			}
			this.setAnimation(65);
		}
		return false;
	}
	
	/**
	 * Player combat for one tick, run in order: parry recoil, finisher approach, block, turn, hit
	 * frames, applying the queue, then new input.
	 */
	private void updateCombatMoves()
	{
		// State 46 is set by performAttack when the player blocks an enemy hit. Animation 86
		// plays, and then state 27 starts block pose 85 and opens the counter window.
		if (this.state == 46) {
			this.setAnimation(this.phaseTimer = 86);
			this.attrs[6] = -1;
			this.attrs[7] = -1;
			if (this.isAnimationDone()) {
				this.state = 27;
				this.setAnimation(85);
				Actor.lastTick = GameScreen.frameCounter;
			}
			return;
		}
		if (this.state != 45 && this.animId != 103 && this.animId != 79 && this.animId != 77) {
			this.trySwapTargets();
		}
		if (animId == 77 || animId == 70 || animId == 71 || animId == 69 || animId == 87 || animId == 86 || animId == 74 || animId == 79 || animId == 67 || animId == 66 || animId == 104) {
			this.cancelAction();
		}
		// Finisher approach: farther than 12800 plays 66 and closer than 4096 plays 67. In
		// between, 76 plays; when it ends it adds 10 meter and leaves the enemy dying (state 10).
		if (this.state == 45 && Actor.rightNeighbor != null && Actor.rightNeighbor.state == 4) {
			if (Math.abs(this.posX - Actor.rightNeighbor.posX) > 12800) {
				this.setAnimation(66);
			}
			else if (Math.abs(this.posX - Actor.rightNeighbor.posX) < 4096) {
				this.setAnimation(67);
			}
			else {
				this.setAnimation(76);
				if (this.isAnimationDone()) {
					this.phaseTimer = 107;
					this.state = 31;
					this.attrs[6] = -1;
					this.setAnimation(this.phaseTimer);
					this.attrs[5] += 10;
					if (this.attrs[5] > 100) {
						this.attrs[5] = 100;
					}
					Actor.rightNeighbor.state = 10;
				}
			}
			return;
		}
		if (this.animId == 85 && (GameScreen.lastHeldKeys & 0x404) != 0x0) {
			this.attrs[6] = -1;
			this.setAnimation(this.phaseTimer = 85);
			Actor.fiveStreak = 0;
			Actor.sixStreak = 0;
			return;
		}
		if (this.isIdleOnGround() && (GameScreen.pressedKeys & 0x404) != 0x0) {
			this.attrs[6] = -1;
			this.setAnimation(this.phaseTimer = 85);
			Actor.fiveStreak = 0;
			Actor.sixStreak = 0;
			return;
		}
		if (this.phaseTimer == 67 && this.attrs[13] != 3 && this.attrs[14] != 1) {
			this.flags ^= 0x1;
			this.attrs[6] = -1;
			this.setAnimation(this.phaseTimer = 107);
			return;
		}
		this.updateTargetStates();
		// Damage is applied once, on the first tick of each move's hit frame: frame 0 for 76, 4
		// for 78 and 104, 5 for 81, 6 for 102, and 2 for every other animation.
		if (this.subFrame == 0) {
			if (this.animId == 76) {
				if (this.frame == 0) {
					this.resolveAttacks();
				}
			}
			else if (this.animId == 78) {
				if (this.frame == 4) {
					if (Actor.leftNeighbor != null) {
						Actor.leftNeighbor.turnToward(this);
					}
					if (Actor.rightNeighbor != null) {
						Actor.rightNeighbor.turnToward(this);
					}
					this.prepareAttack();
					this.resolveAttacks();
				}
			}
			else if (this.animId == 81) {
				if (this.frame == 5) {
					this.prepareAttack();
					this.resolveAttacks();
				}
			}
			else if (this.animId == 104) {
				if (this.frame == 4) {
					this.prepareAttack();
					this.resolveAttacks();
				}
			}
			else if (this.animId == 102) {
				if (this.frame == 6) {
					this.prepareAttack();
					this.resolveAttacks();
				}
			}
			else if (this.frame == 2) {
				this.prepareAttack();
				this.resolveAttacks();
			}
		}
		// When the animation is idle or over, the queued state and animation are applied. With
		// nothing queued, the player returns to the resting state after a five-tick cooldown.
		if (this.isIdleOnGround()) {
			if (this.attrs[6] == -1) {
				this.phaseTimer = 107;
				if (Actor.cooldown <= 0) {
					this.state = this.attrs[8];
					if (this.attrs[13] != 1 && this.attrs[14] != 1) {
						Actor.queueIndex = -1;
						Actor.queueFilled = false;
					}
					else {
						Actor.queueIndex = 0;
						Actor.queueFilled = true;
					}
					Actor.cooldown = 5;
				}
				else {
					--Actor.cooldown;
				}
			}
			else {
				this.state = this.attrs[6];
				this.phaseTimer = this.attrs[7];
				Actor.cooldown = 5;
				// Throw 103: a class 8 enemy turns it into a parry. Others are held in state 16
				// with the camera following them, and the player moves two tiles to the far side;
				// both are mirrored back if the enemy's spot is blocked.
				if (this.phaseTimer == 103) {
					if (Actor.rightNeighbor.attrs[8] == 8) {
						Actor.rightNeighbor.state = 2;
						Actor.rightNeighbor.phaseTimer = 0;
						Actor.rightNeighbor.attrs[10] = 1;
						Actor.rightNeighbor.flags &= 0x3FFFFFFF;
						this.engage(Actor.rightNeighbor);
					}
					else {
						GameScreen.cameraMode = 2;
						GameScreen.cameraTarget = Actor.rightNeighbor;
						if (GameScreen.fadeMode != 2) {
							GameScreen.fadeMode = 1;
						}
						Actor.rightNeighbor.state = 16;
						Actor.rightNeighbor.attrs[10] = 3;
						final int posX = Actor.rightNeighbor.posX;
						if ((this.flags & 0x1) != 0x0) {
							this.posX = Actor.rightNeighbor.posX + 8192;
							Actor.rightNeighbor.flags &= 0xFFFFFFFE;
						}
						else {
							this.posX = Actor.rightNeighbor.posX - 8192;
							Actor.rightNeighbor.flags |= 0x1;
						}
						if (!Actor.rightNeighbor.isPathClear(true)) {
							if (this.posX < Actor.rightNeighbor.posX) {
								this.posX = posX + 8192;
							}
							else {
								this.posX = posX - 8192;
							}
							Actor.rightNeighbor.posX = posX;
						}
					}
				}
				// Throw 79: the enemy goes to state 12, loses all health unless class 8, and lands
				// 3.5 tiles ahead of the player, mirrored if blocked.
				if (this.phaseTimer == 79) {
					GameScreen.cameraMode = 2;
					GameScreen.cameraTarget = Actor.rightNeighbor;
					if (GameScreen.fadeMode != 2) {
						GameScreen.fadeMode = 1;
					}
					Actor.rightNeighbor.state = 12;
					if (Actor.rightNeighbor.attrs[8] != 8) {
						Actor.rightNeighbor.health = 0;
					}
					final int posX2 = Actor.rightNeighbor.posX;
					if ((this.flags & 0x1) != 0x0) {
						Actor.rightNeighbor.posX = this.posX - 14336;
						Actor.rightNeighbor.flags |= 0x1;
					}
					else {
						Actor.rightNeighbor.posX = this.posX + 14336;
						Actor.rightNeighbor.flags &= 0xFFFFFFFE;
					}
					if (!Actor.rightNeighbor.isPathClear(true)) {
						if (this.posX < Actor.rightNeighbor.posX) {
							this.posX = posX2 - 14336;
						}
						else {
							this.posX = posX2 + 14336;
						}
						Actor.rightNeighbor.posX = posX2;
					}
				}
				this.attrs[6] = -1;
				this.attrs[7] = -1;
			}
			// After 77 the player turns around. A rear enemy facing away that is not staggered and
			// not class 1, 2 or 6 is ordered into its rear strike (phase 12).
			if (this.animId == 77) {
				this.flags ^= 0x1;
				this.phaseTimer = 107;
				this.refreshTargets();
				this.updateTargetStates();
				Actor.cooldown = 5;
				if (Actor.leftNeighbor != null && !Actor.leftNeighbor.isInFrontOf(this) && Actor.leftNeighbor.state != 14 && Actor.leftNeighbor.attrs[8] != 1 && Actor.leftNeighbor.attrs[8] != 2 && Actor.leftNeighbor.attrs[8] != 6) {
					Actor.cooldown = 0;
					Actor.queueIndex = -1;
					Actor.queueFilled = false;
					Actor.leftNeighbor.state = 3;
					Actor.leftNeighbor.phaseTimer = 12;
				}
			}
			// The queued codes 73 and 277 mean "flip facing, then play 69 or 77".
			if (this.phaseTimer == 73) {
				this.flags ^= 0x1;
				this.phaseTimer = 69;
			}
			if (this.phaseTimer == 277) {
				this.flags ^= 0x1;
				this.phaseTimer = 77;
			}
			this.setAnimation(this.phaseTimer);
			if (this.phaseTimer == 79) {
				GameScreen.addScore(89);
			}
		}
		if (!this.canStartNextAction()) {
			return;
		}
		if (Actor.queueFilled && Actor.queueIndex >= 0) {
			Actor.actionHistory[Actor.queueIndex] = 1;
		}
		// Attack within 10 frames of a block, with ability 0x80, counters with 104.
		if (GameScreen.frameCounter - Actor.lastTick < 10 && this.isAttackInput() && (Actor.abilities & 0x80) != 0x0) {
			this.startAction(this.state, 104, 0, 5);
			Actor.lastTick = 0;
			return;
		}
		switch (this.attrs[8]) {
			case 31: {
				this.updateAttackChoice();
				break;
			}
			case 41: {
				this.updateRearChoice();
				break;
			}
			case 27: {
				this.updateCloseIn();
				break;
			}
		}
	}
	
	/**
	 * On a rope, attack plays 59, and finished hurt or swing animations return to the hanging pose
	 * 56.
	 */
	private void updateRopeFight()
	{
		if (this.isAnimationDone()) {
			if (this.animId == 59 || this.animId == 55 || this.animId == 61) {
				this.setAnimation(56);
			}
		}
		if (this.isAttackInput()) {
			this.setAnimation(59);
		}
	}
	
	/**
	 * Needs three rows of headroom. It enters combat state 27 and opens with 63 when a close front
	 * enemy is not facing the player, or with 69 otherwise. The -1 class markers make
	 * updateTargetStates treat the next check as a change.
	 */
	private void enterCombat()
	{
		if (!this.isPathClear(true)) {
			return;
		}
		this.refreshTargets();
		this.flags &= 0xFFFDFFFF;
		this.flags |= 0x80000;
		Actor.queueIndex = -1;
		this.state = 27;
		if (this.attrs[14] == 1 && !Actor.rightNeighbor.isInFrontOf(this)) {
			this.phaseTimer = 63;
		}
		else {
			this.phaseTimer = 69;
		}
		this.attrs[7] = this.phaseTimer;
		this.attrs[6] = -1;
		this.attrs[11] = -1;
		this.attrs[12] = -1;
		this.setAnimation(this.phaseTimer);
	}
	
	/**
	 * Leaves combat mode and empties the queue; the fourth history slot is left as is.
	 */
	public void clearActionQueue()
	{
		this.flags &= 0xFFF7FFFF;
		Actor.queueIndex = -1;
		Actor.queueFilled = false;
		Actor.actionHistory[0] = 0;
		Actor.actionHistory[1] = 0;
		Actor.actionHistory[2] = 0;
	}
	
	/**
	 * Player combat each tick: deferred exit, leaving combat, crouch and drop checks, then
	 * stepping or moves, and finally a blocked-body revert.
	 */
	private void updateCombat()
	{
		if (Actor.deferredRelease && this.isAnimationDone()) {
			Actor.deferredRelease = false;
			exitCombatIfClear();
			if ((this.flags & 0x80000) == 0x0) {
				return;
			}
		}
		// On a rope, key 0x1 leaves combat through state 47.
		if ((this.flags & 0x40000) != 0x0 && (GameScreen.pressedKeys & 0x1) != 0x0) {
			this.clearActionQueue();
			this.setActionState(47, 1);
			return;
		}
		// From crouch pose 18, down climbs over a ledge and 0x1 stands up into the low stance
		// outside combat.
		if (this.animId == 18) {
			if ((GameScreen.pressedKeys & 0x900) != 0x0 && this.tryClimbDown()) {
				this.clearActionQueue();
				return;
			}
			if ((GameScreen.pressedKeys & 0x1) != 0x0) {
				this.clearActionQueue();
				this.flags |= 0x20000;
				this.state = 1;
				this.setAnimation(17);
				return;
			}
		}
		if (this.animId == 107 && (GameScreen.pressedKeys & 0x1) != 0x0) {
			this.clearActionQueue();
			this.setActionState(63, 1);
			return;
		}
		final int n = this.posX + 2048 >> 12;
		final int n2 = this.posY >> 12;
		if (this.state == 47) {
			this.setAnimation(66);
			if (!this.isAnimationDone()) {
				return;
			}
			this.state = 27;
			this.phaseTimer = 107;
		}
		boolean customClimbActive = false;
		if (this.animId == 71 || this.animId == 102 || this.animId == 77) {
			customClimbActive = true;
		}
		// Losing the floor under either column while not on a platform ends combat. The moves 71,
		// 102 and 77 are exempt until they finish, and are reverted by revertIfOpenBelow instead.
		if (!customClimbActive && (this.animId != 77 || this.isAnimationDone()) && (!isBlockingTile(tileAt(n, n2 + 1)) || !isBlockingTile(tileAt(n - 1, n2 + 1))) && (this.flags & 0x40000) == 0x0 && this.attrs[0] != this.posY) {
			// checkGroundEdge changes state itself; only its walk-on case leaves state 2, which
			// here becomes the retreat state 47.
			if (this.checkGroundEdge(true) && this.state == 2) {
				this.state = 47;
				Actor.queueIndex = -1;
				return;
			}
			this.state = 1;
			this.clearActionQueue();
			return;
		}
		if (this.animId == 73 && this.isAnimationDone()) {
			this.flags ^= 0x1;
		}
		this.refreshTargets();
		// Down while idle starts crouch state 40 with animation 14, logged as input kind 8.
		if (this.animId == 107 && (GameScreen.pressedKeys & 0x900) != 0x0 && this.state != 40 && (this.flags & 0x40000) == 0x0) {
			this.setAnimation(107);
			this.startAction(40, 14, 0, 8);
		}
		// Crouch state 40: after 14 comes 18, and 16 stands up into the resting state. Held
		// directions play 20 (turning) or 22, up stands if there is headroom, and attack stands
		// or, right after crouching with ability 0x2, sweeps with 78.
		if (this.state == 40) {
			if (Actor.cooldown <= 0) {
				Actor.queueIndex = -1;
				Actor.queueFilled = false;
			}
			else {
				--Actor.cooldown;
			}
			if (this.isAnimationDone()) {
				switch (this.phaseTimer) {
					case 14: {
						this.phaseTimer = 18;
						break;
					}
					case 16: {
						this.state = this.attrs[8];
						this.phaseTimer = 16;
						this.attrs[6] = -1;
						this.attrs[7] = -1;
						break;
					}
					default: {
						this.phaseTimer = 18;
						break;
					}
				}
				if (this.isForwardInput()) {
					this.phaseTimer = 20;
					this.flags ^= 0x1;
				}
				else if (this.isBackwardInput()) {
					this.phaseTimer = 22;
				}
				else if ((GameScreen.pressedKeys & 0x404) != 0x0) {
					if (this.isPathClear(true)) {
						this.phaseTimer = 16;
					}
				}
				else if (this.isAttackInput() && this.isPathClear(true)) {
					this.state = this.attrs[8];
					if (Actor.cooldown > 0 && Actor.actionHistory[0] == 8 && (Actor.abilities & 0x2) != 0x0) {
						this.startAction(-1, -1, 1, 5);
						this.phaseTimer = 78;
					}
					else {
						this.phaseTimer = 16;
					}
					this.attrs[6] = -1;
					this.attrs[7] = -1;
				}
			}
			if (this.isBackwardInput() && this.animId == 22 && this.frame >= 1) {
				this.phaseTimer = 23;
			}
			this.setAnimation(this.phaseTimer);
		}
		if (this.state != 40 && !this.chooseStep()) {
			if ((this.flags & 0x40000) != 0x0) {
				this.updateRopeFight();
			}
			else {
				this.updateCombatMoves();
			}
		}
		// Runs after every handler so that any move ending inside a wall is undone.
		this.cancelAction();
		if (customClimbActive) {
			this.revertIfOpenBelow();
		}
	}
	
	/**
	 * Snaps x to the nearest tile edge, for example 10000 to 8192. Input is handled in priority
	 * order: sword, climb ahead, climb behind, down, then a direction.
	 */
	private void updateIdleMove()
	{
		if ((this.flags & 0x40000) != 0x0) {
			return;
		}
		this.posX = (this.posX + 2048 & 0xFFFFF000);
		if (this.checkGroundEdge(true)) {
			return;
		}
		final boolean drawSword = (GameScreen.pressedKeys & 0x4021) != 0x0;
		final boolean up = (GameScreen.pressedKeys & 0x404) != 0x0;
		final boolean down = (GameScreen.pressedKeys & 0x900) != 0x0;
		final boolean left = (GameScreen.lastHeldKeys & 0x1010) != 0x0;
		final boolean right = (GameScreen.lastHeldKeys & 0x2040) != 0x0;
		final boolean climbAhead = isClimbInput(GameScreen.pressedKeys, this.flags);
		final boolean climbBack = isClimbInput(GameScreen.pressedKeys, this.flags ^ 0x1);
		this.linked = null;
		// Lacking three rows of headroom forces the low stance.
		if ((this.flags & 0x20000) == 0x0 && !this.isPathClear(true)) {
			this.flags |= 0x20000;
		}
		if ((this.flags & 0x20000) == 0x0) {
			if ((Actor.leftNeighbor != null && Actor.leftNeighbor.hasViewFlag(4)) || (Actor.rightNeighbor != null && Actor.rightNeighbor.hasViewFlag(4))) {
				this.setAnimation(2);
			}
			else {
				this.setAnimation(0);
			}
			if (drawSword) {
				this.enterCombat();
			}
			else if (climbAhead) {
				this.findBestStep();
			}
			else if (climbBack) {
				this.flags ^= 0x1;
				this.findBestStep();
			}
			else if (down) {
				this.flags |= 0x20000;
				this.setActionState(13, 1);
			}
			else if (right) {
				// Pressing against the facing plays the turn (3); pressing with it starts walking
				// in state 2.
				if ((this.flags & 0x1) != 0x0) {
					this.flags &= 0xFFFFFFFE;
					this.setActionState(3, 1);
				}
				else {
					this.state = 2;
					this.phaseTimer = 0;
				}
			}
			else if (left) {
				if ((this.flags & 0x1) == 0x0) {
					this.flags |= 0x1;
					this.setActionState(3, 1);
				}
				else {
					this.state = 2;
					this.phaseTimer = 0;
				}
			}
		}
		else {
			// In the low stance, up stands (15) if there is headroom, down climbs down, and
			// directions crawl (state 4) or turn (19).
			this.setAnimation(17);
			if (drawSword) {
				this.enterCombat();
			}
			else if (up) {
				if (this.isPathClear(true)) {
					this.flags &= 0xFFFDFFFF;
					this.setActionState(15, 1);
				}
			}
			else if (climbAhead) {
				if (this.isPathClear(true)) {
					this.flags &= 0xFFFDFFFF;
					this.findBestStep();
				}
			}
			else if (climbBack) {
				if (this.isPathClear(true)) {
					this.flags ^= 0x1;
					this.flags &= 0xFFFDFFFF;
					this.findBestStep();
				}
			}
			else if (down) {
				this.tryClimbDown();
			}
			else if (right) {
				if ((this.flags & 0x1) != 0x0) {
					this.flags &= 0xFFFFFFFE;
					this.setActionState(19, 1);
				}
				else {
					this.state = 4;
				}
			}
			else if (left) {
				if ((this.flags & 0x1) == 0x0) {
					this.flags |= 0x1;
					this.setActionState(19, 1);
				}
				else {
					this.state = 4;
				}
			}
		}
	}
	
	/**
	 * First tries to drop on the side behind the facing, keeping the facing, and then the side
	 * ahead, flipping so the back faces the drop. Not possible on a platform.
	 */
	private boolean tryClimbDown()
	{
		if (this.attrs[0] != 0) {
			return false;
		}
		final int n = this.posX + 2048 >> 12;
		final int n2 = this.posY >> 12;
		if (this.canClimbDown(n, n + (((this.flags & 0x1) != 0x0) ? 0 : -1), n + (((this.flags & 0x1) != 0x0) ? 1 : -2), n2)) {
			return true;
		}
		if (this.canClimbDown(n, n + (((this.flags & 0x1) != 0x0) ? -1 : 0), n + (((this.flags & 0x1) != 0x0) ? -2 : 1), n2)) {
			this.flags ^= 0x1;
			return true;
		}
		return false;
	}
	
	/**
	 * Needs solid ground under column groundCol and column dropCol free from one row above the feet
	 * to four rows below.
	 */
	private boolean canClimbDown(final int col, final int groundCol, final int dropCol, final int row)
	{
		if (!isSolidTile(tileAt(groundCol, row + 1))) {
			return false;
		}
		for (int i = -1; i <= 4; ++i) {
			if (isSolidTile(tileAt(dropCol, row + i))) {
				return false;
			}
		}
		// Hangs from the ledge through animation 45, after which the player is in state 10.
		this.posX = col << 12;
		this.setActionState(45, 10);
		this.flags &= 0xFFFDFFFF;
		return true;
	}
	
	/**
	 * Both helpers play animation 36 + height, because 37 + height - 1 and 40 + height - 4 are
	 * equal. They differ only in the state entered afterwards (1 here, 10 in startLedgeJump) and in
	 * clearing flag 0x20000.
	 */
	private int startStepClimb(final int height)
	{
		this.setActionState(37 + height - 1, 1);
		return height;
	}
	
	private int startLedgeJump(final int height)
	{
		this.setActionState(40 + height - 4, 10);
		this.flags &= 0xFFFDFFFF;
		return height;
	}
	
	/**
	 * Tests the column ahead at the feet and two rows up. Any solid tile stops the player on the
	 * current column. If the height changed since the last ground check the player just idles;
	 * otherwise the bump animation 11 plays. Callers only compare the result with 0.
	 */
	private int stopAtWall()
	{
		final int n = this.posX + 2048 >> 12;
		final int n2 = n + (((this.flags & 0x1) == 0x0) ? 1 : -2);
		final int n3 = this.posY >> 12;
		int n4 = 0;
		for (int i = 0; i < 3; ++i) {
			if (isSolidTile(tileAt(n2, n3 - i))) {
				n4 |= 1 << i;
			}
		}
		if (n4 == 0) {
			return 0;
		}
		this.posX = n << 12;
		if (this.posY != this.attrs[3]) {
			this.state = 1;
		}
		else {
			this.setActionState(11, 1);
		}
		return 6;
	}
	
	/**
	 * Walking: once the facing key is still held at frame 2, the player switches to running in the
	 * same tick; on release the player stops when the cycle ends.
	 */
	private void updateWalk()
	{
		if ((GameScreen.pressedKeys & 0x4021) != 0x0) {
			this.enterCombat();
			return;
		}
		this.setAnimation(5);
		if (this.stopAtWall() != 0) {
			return;
		}
		if (this.checkGroundEdge(this.isAnimationDone())) {
			return;
		}
		boolean b;
		if ((this.flags & 0x1) == 0x0) {
			b = ((GameScreen.lastHeldKeys & 0x2040) != 0x0);
		}
		else {
			b = ((GameScreen.lastHeldKeys & 0x1010) != 0x0);
		}
		if (b) {
			if (this.frame >= 2) {
				this.state = 3;
				this.phaseTimer = 0;
				this.updateRun();
			}
		}
		else if (this.isAnimationDone()) {
			this.state = 1;
		}
	}
	
	/**
	 * Running: climb input jumps (state 8, phase 0). The run stops on the current column with 9
	 * when the floor ahead is missing, or when the key is released.
	 */
	private void updateRun()
	{
		if ((GameScreen.pressedKeys & 0x4021) != 0x0) {
			this.enterCombat();
			return;
		}
		this.setAnimation(7);
		if (this.stopAtWall() != 0) {
			return;
		}
		if (this.checkGroundEdge(this.isAnimationDone())) {
			return;
		}
		if (isClimbInput(GameScreen.pressedKeys, this.flags)) {
			this.state = 8;
			this.phaseTimer = 0;
			return;
		}
		final int n = this.posX + 2048 >> 12;
		if (this.attrs[0] != 0 || isBlockingTile(tileAt(n + (((this.flags & 0x1) == 0x0) ? 1 : -2), (this.posY >> 12) + 1))) {
			boolean b;
			if ((this.flags & 0x1) == 0x0) {
				b = ((GameScreen.lastHeldKeys & 0x2040) != 0x0);
			}
			else {
				b = ((GameScreen.lastHeldKeys & 0x1010) != 0x0);
			}
			if (!b) {
				this.posX = n << 12;
				this.setActionState(9, 1);
				return;
			}
			return;
		}
		this.posX = n << 12;
		this.setActionState(9, 1);
	}
	
	/**
	 * Crawling stops against a wall at the feet or one row up, playing 24.
	 */
	private boolean stopCrawlAtWall()
	{
		final int n = this.posX + 2048 >> 12;
		final int n2 = n + (((this.flags & 0x1) == 0x0) ? 1 : -2);
		final int n3 = this.posY >> 12;
		if (!isSolidTile(tileAt(n2, n3)) && !isSolidTile(tileAt(n2, n3 - 1))) {
			return false;
		}
		this.posX = n << 12;
		this.setActionState(24, 1);
		return true;
	}
	
	private void updateCrawl()
	{
		this.setAnimation(21);
		if (this.stopCrawlAtWall()) {
			return;
		}
		if (this.checkGroundEdge(this.isAnimationDone())) {
			return;
		}
		boolean b;
		if ((this.flags & 0x1) == 0x0) {
			b = ((GameScreen.lastHeldKeys & 0x2040) != 0x0);
		}
		else {
			b = ((GameScreen.lastHeldKeys & 0x1010) != 0x0);
		}
		if (b) {
			if (this.frame >= 1) {
				this.state = 5;
			}
		}
		else if (this.isAnimationDone()) {
			this.state = 1;
		}
	}
	
	private void updateCrawlOn()
	{
		this.setAnimation(23);
		if (this.stopCrawlAtWall()) {
			return;
		}
		if (this.checkGroundEdge(this.isAnimationDone())) {
			return;
		}
		if (this.isAnimationDone()) {
			this.state = 1;
		}
	}
	
	/**
	 * Records the current height in attrs[3] as the start of any fall, and does nothing on a
	 * platform. With both floor tiles present the feet snap to the floor. With neither, the fall
	 * starts at once. With one side only it acts only when actOnEdge is true.
	 */
	private boolean checkGroundEdge(final boolean actOnEdge)
	{
		this.attrs[3] = this.posY;
		if (this.attrs[0] != 0) {
			return false;
		}
		final int n = this.posX + 2048 >> 12;
		final int n2 = this.posY >> 12;
		if (n2 - 3 >= GameScreen.mapHeight) {
			return false;
		}
		final boolean floorRight = isBlockingTile(tileAt(n, n2 + 1));
		final boolean floorLeft = isBlockingTile(tileAt(n - 1, n2 + 1));
		if (floorRight && floorLeft) {
			this.posY = (n2 << 12) + 3840;
			return false;
		}
		if (!floorRight && !floorLeft) {
			this.attrs[4] = 0;
			this.state = 7;
			this.flags &= 0xFFFDFFFF;
			this.updateFall();
			return true;
		}
		if (!actOnEdge) {
			return false;
		}
		// If the remaining floor is under the facing side the player keeps walking onto it; if it
		// is only under the rear column the player steps off (state 6).
		if (floorLeft == ((this.flags & 0x1) != 0x0)) {
			this.posX = n << 12;
			this.posY = (n2 << 12) + 3840;
			this.state = 2;
			this.phaseTimer = 0;
		}
		else {
			this.posX = n << 12;
			this.posY = (n2 << 12) + 3840;
			this.state = 6;
			this.phaseTimer = 0;
			this.updateStepOff();
		}
		return true;
	}
	
	/**
	 * When the step-off animation ends, the fall starts from the current height.
	 */
	private void updateStepOff()
	{
		this.setAnimation(30);
		if (this.isAnimationDone()) {
			this.attrs[3] = this.posY;
			this.attrs[4] = 0;
			this.state = 7;
			this.flags &= 0xFFFDFFFF;
		}
	}
	
	/**
	 * Fall height in whole tiles. More than 10, or no health, is fatal. From 6 to 10 deals (n - 5)
	 * * 16 damage, for example 48 for 8 tiles. From 2 to 5 is a hard landing, and a short drop
	 * under low headroom enters the low stance.
	 */
	private void updateLanding()
	{
		final int n = this.posY - this.attrs[3] >> 12;
		if (n > 5) {
			GameScreen.playSound(-1);
		}
		if (n > 10 || this.health == 0) {
			spawnPair(0, (this.posX >> 8) - 12, (this.posX >> 8) + 12, (this.posY >> 8) + 8 + 2);
			this.health = 0;
			this.setAnimation(36);
			this.state = 9;
		}
		else if (n > 5) {
			if (this.takeHit((n - 5) * 16)) {
				spawnPair(0, (this.posX >> 8) - 8, (this.posX >> 8) + 8, (this.posY >> 8) + 8 + 2);
				this.setActionState(35, 1);
			}
		}
		else if (n > 1) {
			spawnPair(1, (this.posX >> 8) - 8, (this.posX >> 8) + 8, (this.posY >> 8) + 8 + 2);
			this.setActionState(35, 1);
		}
		else if (!this.isPathClear(true)) {
			this.flags |= 0x20000;
			this.state = 1;
		}
		else {
			this.setActionState(34, 1);
		}
	}
	
	/**
	 * Each constructor reads the array at once, so changing it after the first call only mirrors
	 * the second effect.
	 */
	private static void spawnPair(final int anim, final int leftX, final int rightX, final int y)
	{
		final int[] array = { anim, 1073741824, 2 };
		new Actor(12, 14, leftX, y, array);
		array[1] |= 0x1;
		new Actor(12, 14, rightX, y, array);
	}
	
	/**
	 * Fall speed in attrs[4] grows by 512 per tick up to 3072, and the actor moves by speed + 256,
	 * i.e. 256, 768, 1280 and so on. Landing needs both body columns blocked at the feet row.
	 */
	private void updateFall()
	{
		if (this.attrs[0] != 0) {
			this.updateLanding();
			return;
		}
		if (this.animId != 36) {
			this.setAnimation(32);
		}
		final int speed = this.attrs[4];
		this.posY += speed + 256;
		int nextSpeed = speed + 512;
		if (nextSpeed > 3072) {
			nextSpeed = 3072;
		}
		this.attrs[4] = nextSpeed;
		int col = this.posX + 2048 >> 12;
		final int row = this.posY >> 12;
		if (row - 3 >= GameScreen.mapHeight) {
			this.health = 0;
			this.setAnimation(36);
			this.state = 9;
			return;
		}
		final boolean solidLeft = isBlockingTile(tileAt(col - 1, row));
		final boolean solidRight = isBlockingTile(tileAt(col, row));
		if (solidLeft && solidRight) {
			this.seekGround();
			this.updateLanding();
			return;
		}
		if (this.health <= 0 && (solidLeft || solidRight)) {
			this.state = 9;
			return;
		}
		// Touching floor with one column pushes the body a full tile away from it.
		if (solidLeft) {
			++col;
			this.posX = col << 12;
		}
		if (solidRight) {
			--col;
			this.posX = col << 12;
		}
		// Ledges are grabbed only in the first six tiles of a fall.
		if (this.posY - this.attrs[3] > 24576) {
			return;
		}
		// Searches three column pairs in the facing direction for a ledge with a drop in front.
		// The shift moves the player up to one column either way, and a hit ends in hanging state
		// 10.
		int shift = 999;
		if ((this.flags & 0x1) != 0x0) {
			if (isSolidColumn(col - 1, col - 0, row - 2, row - 3)) {
				shift = 1;
			}
			else if (isSolidColumn(col - 2, col - 1, row - 2, row - 3)) {
				shift = 0;
			}
			else if (isSolidColumn(col - 3, col - 2, row - 2, row - 3)) {
				shift = -1;
			}
		}
		else if (isSolidColumn(col + 0, col - 1, row - 2, row - 3)) {
			shift = -1;
		}
		else if (isSolidColumn(col + 1, col + 0, row - 2, row - 3)) {
			shift = 0;
		}
		else if (isSolidColumn(col + 2, col + 1, row - 2, row - 3)) {
			shift = 1;
		}
		if (shift != 999) {
			this.posX = col + shift << 12;
			this.posY = (row + 1 << 12) + 3840;
			this.flags &= 0xFFFDFFFF;
			this.state = 10;
			this.setAnimation(42);
		}
	}
	
	/**
	 * Builds 6-row solidity masks for the column ahead, the front body column and the rear body
	 * column; bit i is the row i above the feet. It checks heights from 5 down to 1 for a solid
	 * top with free space above it and a free body column.
	 */
	private int findBestStep()
	{
		int n = this.posX + 2048 >> 12;
		final int n2 = n + (((this.flags & 0x1) == 0x0) ? 1 : -2);
		final int n3 = n + (((this.flags & 0x1) == 0x0) ? 0 : -1);
		final int n4 = n + (((this.flags & 0x1) == 0x0) ? -1 : 0);
		final int n5 = this.posY >> 12;
		int n6 = 0;
		int n7 = 0;
		int n8 = 0;
		for (int i = 0; i < 6; ++i) {
			if (isSolidTile(tileAt(n2, n5 - i))) {
				n6 |= 1 << i;
			}
			if (isSolidTile(tileAt(n3, n5 - i))) {
				n7 |= 1 << i;
			}
			if (isSolidTile(tileAt(n4, n5 - i))) {
				n8 |= 1 << i;
			}
		}
		int n9 = 0;
		// For example, a wall ahead solid in rows 0 and 1 with rows 2 and 3 free matches (n6 &
		// 0xE) == 2, giving height 2. A negative height uses the body column one further back and
		// moves the player one column away.
		if ((n6 & 0x70) == 0x10 && (n7 & 0x70) == 0x0) {
			n9 = 5;
		}
		else if ((n7 & 0x70) == 0x10 && (n8 & 0x70) == 0x0) {
			n9 = -5;
		}
		else if ((n6 & 0x38) == 0x8 && (n7 & 0x38) == 0x0) {
			n9 = 4;
		}
		else if ((n7 & 0x38) == 0x8 && (n8 & 0x38) == 0x0) {
			n9 = -4;
		}
		else if ((n6 & 0x1C) == 0x4 && (n7 & 0x1C) == 0x0) {
			n9 = 3;
		}
		else if ((n6 & 0xE) == 0x2 && (n7 & 0xE) == 0x0) {
			n9 = 2;
		}
		else if ((n6 & 0x7) == 0x1 && (n7 & 0x7) == 0x0) {
			n9 = 1;
		}
		else {
			// With nothing solid in the low rows ahead, the player jumps (state 8, phase 1);
			// otherwise the bump animation 11 plays.
			if ((n6 & 0x7) == 0x0 && (n7 & 0x7) == 0x0) {
				this.state = 8;
				this.phaseTimer = 1;
				return 0;
			}
			this.setActionState(11, 1);
			return 6;
		}
		if (n9 < 0) {
			if ((this.flags & 0x1) == 0x0) {
				--n;
			}
			else {
				++n;
			}
			n9 = -n9;
		}
		this.posX = n << 12;
		this.posY = (n5 << 12) + 3840;
		// Heights up to 3 climb as steps; 4 and 5 are ledge jumps that end hanging.
		if (n9 < 4) {
			return this.startStepClimb(n9);
		}
		return this.startLedgeJump(n9);
	}
	
	/**
	 * One tick of a jump with the given animation. It first looks for a ledge at head height; the
	 * rising jumps 26 and 27 also look one row higher and for a floor to step onto. The vertical
	 * offset n6 of 0 means a step-up, and anything else means hanging.
	 */
	private void updateJumpArc(final int anim)
	{
		this.setAnimation(anim);
		this.revertIfBlocked();
		final int n2 = this.posX + 2048 >> 12;
		final int n3 = n2 + (((this.flags & 0x1) == 0x0) ? 1 : -2);
		final int n4 = this.posY >> 12;
		int n5 = 999;
		int n6 = 2;
		if ((this.flags & 0x1) != 0x0) {
			if (isSolidColumn(n2, n2 + 1, n4 - 2, n4 - 3)) {
				n5 = 2;
			}
			else if (isSolidColumn(n2 - 1, n2, n4 - 2, n4 - 3)) {
				n5 = 1;
			}
			else if (isSolidColumn(n2 - 2, n2 - 1, n4 - 2, n4 - 3)) {
				n5 = 0;
			}
			else if (anim != 27 && anim != 26) {}
			else if (isSolidColumn(n2, n2 + 1, n4 - 3, n4 - 4)) {
				n5 = 2;
				n6 = 1;
			}
			else if (isSolidColumn(n2 - 1, n2, n4 - 3, n4 - 4)) {
				n5 = 1;
				n6 = 1;
			}
			else if (isSolidColumn(n2 - 2, n2 - 1, n4 - 3, n4 - 4)) {
				n5 = 0;
				n6 = 1;
			}
			else if (isBlockedArea(n2, n2 + 1, n4 - 1, n4 - 2)) {
				n5 = 2;
				n6 = 0;
			}
			else if (isBlockedArea(n2 - 1, n2, n4 - 1, n4 - 2)) {
				n5 = 1;
				n6 = 0;
			}
			else if (isBlockedArea(n2 - 2, n2 - 1, n4 - 1, n4 - 2)) {
				n5 = 0;
				n6 = 0;
			}
		}
		else if (isSolidColumn(n2 - 1, n2 - 2, n4 - 2, n4 - 3)) {
			n5 = -2;
		}
		else if (isSolidColumn(n2, n2 - 1, n4 - 2, n4 - 3)) {
			n5 = -1;
		}
		else if (isSolidColumn(n2 + 1, n2 + 0, n4 - 2, n4 - 3)) {
			n5 = 0;
		}
		else if (anim != 27 && anim != 26) {}
		else if (isSolidColumn(n2 - 1, n2 - 2, n4 - 3, n4 - 4)) {
			n5 = -2;
			n6 = 1;
		}
		else if (isSolidColumn(n2, n2 - 1, n4 - 3, n4 - 4)) {
			n5 = -1;
			n6 = 1;
		}
		else if (isSolidColumn(n2 + 1, n2 + 0, n4 - 3, n4 - 4)) {
			n5 = 0;
			n6 = 1;
		}
		else if (isBlockedArea(n2 - 1, n2 - 2, n4 - 1, n4 - 2)) {
			n5 = -2;
			n6 = 0;
		}
		else if (isBlockedArea(n2, n2 - 1, n4 - 1, n4 - 2)) {
			n5 = -1;
			n6 = 0;
		}
		else if (isBlockedArea(n2 + 1, n2 + 0, n4 - 1, n4 - 2)) {
			n5 = 0;
			n6 = 0;
		}
		if (n5 != 999) {
			this.posX = n2 + n5 << 12;
			this.posY = (n4 + n6 << 12) - 256;
			this.flags &= 0xFFFDFFFF;
			if (n6 == 0) {
				this.startStepClimb(1);
			}
			else {
				this.state = 10;
				this.setAnimation(42);
			}
			return;
		}
		// A wall ahead at the feet or one row up stops the jump.
		boolean b = isSolidTile(tileAt(n3, n4));
		boolean b2 = isSolidTile(tileAt(n3, n4 - 1));
		if (b || b2) {
			this.posX = n2 << 12;
			this.state = 1;
			return;
		}
		// Floor at the feet lands the jump with 34.
		b = isBlockingTile(tileAt(n2, n4));
		b2 = isBlockingTile(tileAt(n2 - 1, n4));
		if (b || b2) {
			this.posX = n2 << 12;
			this.posY = (n4 << 12) - 256;
			this.setActionState(34, 1);
			return;
		}
		// Rising jumps pick the next phase when they end: wall run (5) if possible, otherwise the
		// fall phase 2.
		if (anim != 28 && anim != 109) {
			if (this.isAnimationDone()) {
				if (this.canWallRun()) {
					this.phaseTimer = 5;
				}
				else {
					this.phaseTimer = 2;
				}
			}
			return;
		}
		if (this.isAnimationDone()) {
			this.state = 1;
			return;
		}
		if (this.canWallRun()) {
			this.phaseTimer = 5;
			this.updateJump();
		}
	}
	
	/**
	 * True for the 0x404 bits, or for the facing-side key of the 0x8/0x2 pair.
	 */
	private static boolean isClimbInput(final int keys, final int flags)
	{
		return (keys & 0x404) != 0x0 || ((keys & 0x8) != 0x0 && (flags & 0x1) == 0x0) || ((keys & 0x2) != 0x0 && (flags & 0x1) != 0x0);
	}
	
	/**
	 * Needs climb input held, at least 10 meter, and tile value 6 at the current tile.
	 */
	private boolean canWallRun()
	{
		return isClimbInput(GameScreen.lastHeldKeys, this.flags) && this.attrs[5] >= 10 && 6 == tileAt(this.posX >> 12, this.posY >> 12);
	}
	
	/**
	 * If a ceiling two rows up has a free row below it in either column, the feet are put 3840
	 * into the current row, the same level seekGround uses.
	 */
	private void adjustRise()
	{
		final int n = this.posX + 2048 >> 12;
		final int n2 = this.posY >> 12;
		if ((isSolidTile(tileAt(n, n2 - 2)) && !isSolidTile(tileAt(n, n2 - 1))) || (isSolidTile(tileAt(n - 1, n2 - 2)) && !isSolidTile(tileAt(n - 1, n2 - 1)))) {
			this.posY = (n2 + 1 << 12) - 256;
		}
	}
	
	/**
	 * phaseTimer is the jump phase: 0 and 1 are rising jumps, 2 the fall, 7 the fall after a wall
	 * run, 5 a wall run costing 10 meter per tick, and 6 the kick off an enemy (83 then 84)
	 * started from updateEnemy.
	 */
	private void updateJump()
	{
		switch (this.phaseTimer) {
			case 0: {
				this.adjustRise();
				this.updateJumpArc(27);
				break;
			}
			case 1: {
				this.adjustRise();
				this.updateJumpArc(26);
				break;
			}
			case 2: {
				this.updateJumpArc(28);
				break;
			}
			case 7: {
				this.updateJumpArc(109);
				break;
			}
			case 5: {
				if (this.canWallRun()) {
					this.attrs[5] -= 10;
					this.updateJumpArc(46);
					break;
				}
				this.phaseTimer = 7;
				this.updateJump();
				break;
			}
			case 6: {
				this.setAnimation(83);
				if (this.isAnimationDone()) {
					this.setAnimation(84);
					this.phaseTimer = 2;
					break;
				}
				break;
			}
		}
	}
	
	/**
	 * Dying on a rope releases it and drops to state 1; because health is 0, updatePlayer returns
	 * to state 9 on the next tick. An unsupported body keeps falling through checkGroundEdge.
	 */
	private void updateDying()
	{
		if ((this.flags & 0x40000) != 0x0) {
			this.linked.state = 0;
			this.state = 1;
			this.attrs[0] = 0;
			this.flags &= 0xFFFBFFFF;
		}
		if (this.checkGroundEdge(false)) {
			return;
		}
		this.setAnimation(36);
	}
	
	/**
	 * Probes two tiles right and four up for headroom and then restores the position. A blocked
	 * probe makes the pull-up end in the low stance.
	 */
	private void startPullUp()
	{
		this.posX += 8192;
		this.posY -= 16384;
		if (!this.isPathClear(true)) {
			this.flags |= 0x20000;
		}
		this.posX -= 8192;
		this.posY += 16384;
		this.setActionState(44, 1);
	}
	
	/**
	 * Hanging: up, the facing dodge key or an attack pulls up. Down grabs a free rope whose anchor
	 * is ahead within two tiles and one to three tiles above (state 11); otherwise the player lets
	 * go.
	 */
	private void updateHanging()
	{
		this.setAnimation(42);
		this.posX = (this.posX + 2048 & 0xFFFFF000);
		if ((GameScreen.pressedKeys & 0x404) != 0x0 || this.isDodgeForward() || this.isBackwardAttack()) {
			this.startPullUp();
		}
		else if ((GameScreen.pressedKeys & 0x900) != 0x0) {
			for (int i = 0; i < GameScreen.triggerCount; ++i) {
				final Actor actor = GameScreen.triggerSprites[i];
				if (actor.state == 0 && this.isInFrontOf(actor) && Math.abs(this.posX - actor.posX) < 8192) {
					if (this.posY - actor.posY > 4096 && this.posY - actor.posY < 12288) {
						this.state = 11;
						return;
					}
				}
			}
			this.state = 1;
		}
	}
	
	/**
	 * When the grab animation ends, it links to the first free rope within two tiles horizontally
	 * and four vertically. Slot 0 is used when the anchor is at most three tiles above, slot 2
	 * otherwise.
	 */
	public void updateGrabRope()
	{
		this.setAnimation(54);
		if (this.isAnimationDone()) {
			this.state = 1;
			for (int i = 0; i < GameScreen.triggerCount; ++i) {
				final Actor actor = GameScreen.triggerSprites[i];
				if (actor.state == 0) {
					if (Math.abs(this.posX - actor.posX) < 8192 && Math.abs(this.posY - actor.posY) < 16384) {
						if (this.posY - actor.posY <= 12288) {
							actor.attrs[1] = 0;
						}
						else {
							actor.attrs[1] = 2;
						}
						actor.state = 1;
						actor.linked = this;
						this.linked = actor;
						this.state = 1;
						this.setAnimation(47);
						this.linked.resetPhase();
						this.flags |= 0x40000;
						break;
					}
				}
			}
		}
	}
	
	/**
	 * Wave spawner in state 2. It spawns one enemy at a time, waiting while the previous one is
	 * linked; die() clears the link. health counts the waves left, and when it drops below 0 the
	 * stored command is sent and the spawner goes idle.
	 */
	private void updateSpawnSequence()
	{
		if (this.state != 2 || this.linked != null) {
			return;
		}
		if (--this.health < 0) {
			GameScreen.handleCommand(this.phaseTimer, 0);
			this.state = 1;
			return;
		}
		// attrs[4] doubles as the new enemy's array[4], so a random 0 or 1 only picks the facing
		// and never a rope start.
		if (Actor.rollChance(50)) {
			this.attrs[4] = 0;
		}
		else {
			this.attrs[4] = 1;
		}
		(this.linked = new Actor(458754, 0, this.posX >> 8, (this.posY >> 8) - 8, this.attrs)).flags |= 0xC0000000;
		this.linked.subtype = -2;
		this.linked.state = 1;
		this.linked.phaseTimer = 5;
		this.linked.attrs[10] = 10;
		final int[] array = { 2, 1073741824, 1 };
		new Actor(12, 14, this.posX >> 8, this.posY >> 8, array);
	}
	
	/**
	 * Remembers the previous state so that a crusher (131080) shakes the screen once, on the tick
	 * it returns to rest.
	 */
	private void updateCycle()
	{
		final int state = this.state;
		if (this.attrs[0] >= 0 && this.attrs[2] >= 0) {
			this.updateTimedCycle();
		}
		else {
			this.updateCommandedCycle();
		}
		if (this.type == 131079 && this.state == 1 && this.frame == 0) {
			GameScreen.playSound(10);
		}
		this.updateTrapContact();
		if (this.type == 131080 && this.state == 0 && state != 0) {
			GameScreen.playSound(-1);
			GameScreen.playSound(11);
			GameScreen.shakeScreen(8);
		}
	}
	
	/**
	 * Commanded cycle: states change mainly through applyAnimCommand. A non-zero countdown here
	 * moves state 0 to 1 and state 2 to 3 when it reaches zero, and finished motions settle into
	 * the next wait.
	 */
	private void updateCommandedCycle()
	{
		if (Actor.paused) {
			return;
		}
		switch (this.state) {
			case 0: {
				if (this.phaseTimer > 0 && --this.phaseTimer == 0) {
					this.state = 1;
					break;
				}
				break;
			}
			case 1: {
				if (this.isAnimationDone()) {
					this.state = 2;
					this.phaseTimer = this.attrs[2];
					break;
				}
				break;
			}
			case 2: {
				if (this.phaseTimer > 0 && --this.phaseTimer == 0) {
					this.state = 3;
					break;
				}
				break;
			}
			case 3: {
				if (this.isAnimationDone()) {
					this.state = 0;
					this.phaseTimer = this.attrs[0];
					break;
				}
				break;
			}
		}
		this.setAnimation((this.attrs[4] << 2) + this.state);
	}
	
	/**
	 * Timed cycle: state and frame come straight from the frame counter plus the phase offset, so
	 * copies with equal parameters stay in step. For example, waits 30 and 20 with 10-frame
	 * motions make a 70-tick period, and count 35 gives state 1, frame 5.
	 */
	private void updateTimedCycle()
	{
		final int n = this.attrs[0];
		final int n2 = n + this.attrs[1];
		final int n3 = n2 + this.attrs[2];
		final int n4 = n3 + this.attrs[3];
		final int n5 = (GameScreen.frameCounter + this.attrs[5]) % n4;
		int frame = 0;
		if (n5 < n) {
			this.state = 0;
		}
		else if (n5 < n2) {
			this.state = 1;
			frame = n5 - n;
		}
		else if (n5 < n3) {
			this.state = 2;
		}
		else {
			this.state = 3;
			frame = n5 - n3;
		}
		this.setAnimation((this.attrs[4] << 2) + this.state);
		this.frame = frame;
	}
	
	/**
	 * Applies the trap to the player and the enemies each tick. Copies widen the box: with 3
	 * copies spaced 4096 the right edge grows by 8192.
	 */
	private void updateTrapContact()
	{
		switch (this.type) {
			case 6: {
				if (this.state != 0) {
					break;
				}
				final int[] bounds = this.getBounds();
				if (this.attrs[7] > 0) {
					bounds[2] += (this.attrs[6] - 1) * this.attrs[7];
				}
				else {
					bounds[0] += (this.attrs[6] - 1) * this.attrs[7];
				}
				this.hitByBlade(bounds, Actor.player);
				for (int i = 0; i < GameScreen.enemyCount; ++i) {
					this.hitByBlade(bounds, GameScreen.enemySprites[i]);
				}
				break;
			}
			case 131079: {
				// A platform's surface exists at rest, during the first half of rising and the
				// second half of returning.
				if (this.state != 0) {
					if (this.state != 1 || this.frame > this.attrs[1] >> 1) {
						if (this.state != 3 || this.frame < this.attrs[3] >> 1) {
							break;
						}
					}
				}
				final int[] bounds2 = this.getBounds();
				if (this.attrs[7] > 0) {
					bounds2[2] += (this.attrs[6] - 1) * this.attrs[7];
				}
				else {
					bounds2[0] += (this.attrs[6] - 1) * this.attrs[7];
				}
				// The surface reaches half a tile past each end, and 1.5 tiles more where floor
				// continues, so the actor can step on and off.
				bounds2[0] -= 2048;
				bounds2[2] += 2048;
				final int n7 = bounds2[1] + 2048 >> 12;
				if (isBlockingTile(tileAt(bounds2[0] >> 12, n7))) {
					bounds2[0] -= 6144;
				}
				if (isBlockingTile(tileAt(bounds2[2] >> 12, n7))) {
					bounds2[2] += 6144;
				}
				// Rounds the top to the nearest 2048 and lifts it by 256. For example, 5000
				// becomes 6144 - 256 = 5888.
				bounds2[1] = (bounds2[1] + 2048 & 0xFFFFF800) - 256;
				this.liftOntoPlatform(bounds2, Actor.player);
				for (int j = 0; j < GameScreen.enemyCount; ++j) {
					this.liftOntoPlatform(bounds2, GameScreen.enemySprites[j]);
				}
				break;
			}
			case 131080: {
				final int[] bounds3 = this.getBounds();
				if (this.attrs[7] > 0) {
					bounds3[2] += (this.attrs[6] - 1) * this.attrs[7];
				}
				else {
					bounds3[0] += (this.attrs[6] - 1) * this.attrs[7];
				}
				bounds3[0] += 1024;
				bounds3[2] -= 1024;
				// The crusher uses linked as a marker so the dust effect plays once per landing.
				if (this.state == 0) {
					if (this.linked == null) {
						spawnPair(0, (this.posX >> 8) - 8, (this.posX >> 8) + 40, bounds3[3] >> 8);
						this.linked = Actor.player;
					}
				}
				else {
					this.linked = null;
				}
				this.shoveObject(bounds3, Actor.player);
				for (int k = 0; k < GameScreen.enemyCount; ++k) {
					this.shoveObject(bounds3, GameScreen.enemySprites[k]);
				}
				break;
			}
		}
	}
	
	/**
	 * A hanging player touching the surface is pulled up. Otherwise an actor whose feet are inside
	 * and whose last position was at most 3072 below the top stands on it. attrs[0] then records
	 * the height, which disables seekGround and edge checks.
	 */
	private void liftOntoPlatform(final int[] box, final Actor actor)
	{
		if (actor == Actor.player && actor.state == 10 && intersects(box, actor.getBounds())) {
			actor.startPullUp();
			return;
		}
		if (actor.posX < box[0] || actor.posX > box[2] || actor.posY < box[1] || actor.posY > box[3]) {
			return;
		}
		if (actor.attrs[2] > box[1] + 3072) {
			return;
		}
		if (actor == Actor.player && actor.state == 0) {
			return;
		}
		actor.posY = box[1];
		actor.attrs[0] = actor.posY;
	}
	
	/**
	 * Tests a narrow body box 3072 each side of the actor, shifted half a tile for rope hangers.
	 * The player takes 40, or 900 in the minigame, and enemies take 900, which receiveAttack
	 * treats as fatal for class 8.
	 */
	private void hitByBlade(final int[] box, final Actor actor)
	{
		if (actor.health <= 0) {
			return;
		}
		final int[] bounds = actor.getBounds();
		bounds[0] = actor.posX - 3072;
		bounds[2] = actor.posX + 3072;
		bounds[1] += 1024;
		if (actor.posY + 2048 < bounds[3]) {
			bounds[3] = actor.posY + 2048;
		}
		bounds[3] -= 512;
		if ((actor.flags & 0x40000) != 0x0) {
			if ((actor.flags & 0x1) != 0x0) {
				bounds[0] += 2048;
				bounds[2] += 2048;
			}
			else {
				bounds[0] -= 2048;
				bounds[2] -= 2048;
			}
		}
		if (intersects(box, bounds)) {
			if (actor == Actor.player) {
				actor.takeHit(GameScreen.isMinigame ? 900 : 40);
			}
			else {
				actor.takeHit(900);
			}
		}
	}
	
	/**
	 * A crusher coming down (state 3) deals the finishing 1000 unless time is paused. Otherwise it
	 * pushes the actor out a tile beyond the side it came from, judged by its last x in attrs[1].
	 */
	private void shoveObject(final int[] box, final Actor actor)
	{
		if (actor.health <= 0) {
			return;
		}
		final int[] bounds = actor.getBounds();
		bounds[0] = actor.posX - 2048;
		bounds[2] = actor.posX + 2048;
		if (!intersects(box, bounds)) {
			return;
		}
		if (this.state == 3 && !Actor.paused) {
			actor.takeHit(1000);
			return;
		}
		int n = box[0] + box[2] >> 1;
		if (actor.attrs[1] > actor.posX) {
			n = box[0];
		}
		if (actor.attrs[1] < actor.posX) {
			n = box[2];
		}
		if (actor.posX > n) {
			if (actor.posX < box[2] + 4096) {
				actor.posX = box[2] + 4096;
			}
		}
		else if (actor.posX > box[0] - 4096) {
			actor.posX = box[0] - 4096;
		}
	}
	
	/**
	 * Commands 0 and 1 open and close. A value of -2 in attrs[0] or attrs[2] swaps their meaning,
	 * and -1 limits command 0 to the resting states. Commands 2 and 3 move a counter in attrs[8]
	 * and fire 0 when it reaches attrs[5], or 1 when it reaches 0.
	 */
	private void applyAnimCommand(final int command)
	{
		int direction = 0;
		switch (command) {
			case 0: {
				if (this.attrs[0] == -2) {
					direction = 2;
					break;
				}
				if (this.attrs[2] == -2) {
					direction = 1;
					break;
				}
				if (this.state == 0 && this.attrs[0] == -1) {
					direction = 2;
					break;
				}
				if (this.state == 2 && this.attrs[2] == -1) {
					direction = 1;
					break;
				}
				break;
			}
			case 1: {
				if (this.attrs[0] == -2) {
					direction = 1;
					break;
				}
				if (this.attrs[2] == -2) {
					direction = 2;
					break;
				}
				break;
			}
			case 2: {
				if (++this.attrs[8] == this.attrs[5]) {
					this.applyAnimCommand(0);
					break;
				}
				break;
			}
			case 3: {
				if (--this.attrs[8] == 0) {
					this.applyAnimCommand(1);
					break;
				}
				break;
			}
		}
		switch (direction) {
			case 2: {
				switch (this.state) {
					case 0: {
						this.phaseTimer = 0;
						this.state = 1;
						this.setAnimation(this.attrs[4] * 4 + this.state);
						break;
					}
					// Reversing mid-motion keeps the position by mirroring the frame. For example,
					// frame 2 of nine frames maps to 8 * (8 - 2) / 8 = 6.
					case 3: {
						this.phaseTimer = 0;
						this.state = 1;
						final int frame = this.frame;
						final int n3 = this.sprite.frameCount(this.animId) - 1;
						this.setAnimation(this.attrs[4] * 4 + this.state);
						final int n4 = this.sprite.frameCount(this.animId) - 1;
						if (n3 == 0) {
							this.frame = n4;
							break;
						}
						this.frame = n4 * (n3 - frame) / n3;
						break;
					}
				}
				break;
			}
			case 1: {
				switch (this.state) {
					case 1: {
						this.phaseTimer = 0;
						this.state = 3;
						final int frame2 = this.frame;
						final int n5 = this.sprite.frameCount(this.animId) - 1;
						this.setAnimation(this.attrs[4] * 4 + this.state);
						final int n6 = this.sprite.frameCount(this.animId) - 1;
						if (n5 == 0) {
							this.frame = n6;
							break;
						}
						this.frame = n6 * (n5 - frame2) / n5;
						break;
					}
					case 2: {
						this.phaseTimer = 0;
						this.state = 3;
						this.setAnimation(this.attrs[4] * 4 + this.state);
						break;
					}
				}
				break;
			}
		}
	}
	
	/**
	 * Pendulum: attrs[2] is the swing speed and attrs[3] the angle in degrees shifted left by 8.
	 * Each tick the angle grows by twice the speed, the speed loses twice cos(angle), and it is
	 * damped by an eighth each time the angle changes sign, tracked in phaseTimer.
	 */
	private void updateRope()
	{
		int n = this.attrs[2];
		int n2 = this.attrs[3];
		// A paused rope still swings while the player hangs on it.
		if ((!Actor.paused || (this.state == 1 && this.linked == Actor.player)) && (n != 0 || n2 != 0)) {
			n2 += n << 1;
			n -= cos(n2 >> 8) << 1;
			final int phaseTimer = this.phaseTimer;
			this.phaseTimer = ((n2 > 0) ? 1 : -1);
			if (phaseTimer != this.phaseTimer) {
				n -= n >> 3;
			}
		}
		if (this.state == 1) {
			if (this.linked == Actor.player) {
				this.attrs[2] = n;
				this.attrs[3] = n2;
				Actor.player.processRopeInput();
				n = this.attrs[2];
				n2 = this.attrs[3];
			}
			else if (!Actor.paused) {
				this.attrs[2] = n;
				this.attrs[3] = n2;
				this.updateFollow();
				n = this.attrs[2];
				n2 = this.attrs[3];
			}
			if (this.state == 1) {
				this.attachTo(this.linked);
			}
		}
		// A jumping or falling player grabs a free rope when findRopeSlot finds a slot; a swinging
		// rope then gets a push in the player's facing direction.
		if ((Actor.player.state == 8 || Actor.player.state == 7) && Actor.player.linked != this && (Actor.player.flags & 0x40000) == 0x0 && this.state == 0) {
			final int slot = this.findRopeSlot(Actor.player);
			if (slot >= 0) {
				GameScreen.setKeyDelay(4);
				this.attrs[1] = slot;
				this.state = 1;
				this.linked = Actor.player;
				Actor.player.linked = this;
				if ((this.flags & 0x400000) == 0x0) {
					if ((Actor.player.flags & 0x1) != 0x0) {
						n2 -= 512;
						n -= 1280;
					}
					else {
						n2 += 512;
						n += 1280;
					}
					this.attrs[2] = n;
					this.attrs[3] = n2;
				}
				this.attachTo(Actor.player);
				Actor.player.flags |= 0x40000;
				Actor.player.clearActionQueue();
				Actor.player.state = 1;
				Actor.player.setAnimation(47);
			}
		}
		// The angle is clamped to 80 degrees (20480) either way, and the speed is zeroed there.
		if (n2 < -20480) {
			n2 = -20480;
			n = 0;
		}
		if (n2 > 20480) {
			n2 = 20480;
			n = 0;
		}
		// Both values between 0 and 127 snap the rope to rest.
		if ((n2 & 0xFFFFFF80) == 0x0 && (n & 0xFFFFFF80) == 0x0) {
			n2 = (n = 0);
		}
		this.attrs[2] = n;
		this.attrs[3] = n2;
	}
	
	/**
	 * Places the actor along the rope at slot * 2048 from the anchor, at the current angle, 2.5
	 * tiles lower. For the player, attrs[0] is set so the body counts as supported.
	 */
	private void attachTo(final Actor actor)
	{
		final int n = this.attrs[1] * 2048;
		final int n2 = this.attrs[3] >> 8;
		final int n3 = n * cos(n2) >> 8;
		final int n4 = n * sin(n2) >> 8;
		actor.posX = this.posX + n3;
		actor.posY = this.posY + n4 + 10240;
		if (actor == Actor.player) {
			actor.attrs[0] = actor.posY;
		}
	}
	
	/**
	 * Releases the rope on both sides and starts the jump in the same tick.
	 */
	private void jumpOffRope()
	{
		this.linked.state = 0;
		this.linked.linked = null;
		this.attrs[0] = 0;
		this.state = 8;
		this.phaseTimer = 0;
		this.flags &= 0xFFFBFFFF;
		this.clearActionQueue();
		this.updateJump();
	}
	
	/**
	 * When GameScreen.hidden is 4 or 6, input is ignored and only the facing flips. Afterwards, an
	 * even hidden value is reset to 0.
	 */
	private void processRopeInput()
	{
		final Actor linked = this.linked;
		if (GameScreen.hidden != 4 && GameScreen.hidden != 6) {
			if ((GameScreen.pressedKeys & 0x2) != 0x0) {
				this.flags |= 0x1;
				this.jumpOffRope();
			}
			else if ((GameScreen.pressedKeys & 0x8) != 0x0) {
				this.flags &= 0xFFFFFFFE;
				this.jumpOffRope();
			}
			else if ((GameScreen.lastHeldKeys & 0x2040) != 0x0) {
				if ((linked.flags & 0x400000) != 0x0) {
					if ((GameScreen.pressedKeys & 0x2040) != 0x0) {
						this.flags ^= 0x1;
					}
				}
				else {
					int n = linked.attrs[2];
					int n2 = linked.attrs[3];
					if (n2 <= 0) {
						if (n >= 0) {
							if (n2 > -1280) {
								n2 = -1280;
							}
							else {
								n2 += 256;
							}
							n += (20480 + n2) / 80;
						}
						else if (n2 < -1280) {
							n2 -= n2 >> 3;
						}
						linked.attrs[2] = n;
						linked.attrs[3] = n2;
					}
					if ((this.flags & 0x80000) != 0x0) {
						this.setAnimation(((this.flags & 0x1) == 0x0) ? 57 : 58);
					}
					else {
						this.setAnimation(((this.flags & 0x1) == 0x0) ? 50 : 51);
					}
					this.frame = 0;
					this.subFrame = 0;
				}
			}
			else if ((GameScreen.lastHeldKeys & 0x1010) != 0x0) {
				if ((linked.flags & 0x400000) != 0x0) {
					if ((GameScreen.pressedKeys & 0x1010) != 0x0) {
						this.flags ^= 0x1;
					}
				}
				else {
					int n3 = linked.attrs[2];
					int n4 = linked.attrs[3];
					if (n4 >= 0) {
						if (n3 <= 0) {
							if (n4 < 1280) {
								n4 = 1280;
							}
							else {
								n4 -= 256;
							}
							n3 -= (20480 - n4) / 80;
						}
						else if (n4 > 1280) {
							n4 -= n4 >> 3;
						}
						linked.attrs[2] = n3;
						linked.attrs[3] = n4;
					}
					if ((this.flags & 0x80000) != 0x0) {
						this.setAnimation(((this.flags & 0x1) != 0x0) ? 57 : 58);
					}
					else {
						this.setAnimation(((this.flags & 0x1) != 0x0) ? 50 : 51);
					}
					this.frame = 0;
					this.subFrame = 0;
				}
			}
			else if ((GameScreen.lastHeldKeys & 0x404) != 0x0) {
				final int n5 = linked.attrs[2];
				final int n6 = linked.attrs[3];
				if (n5 != 0 || n6 != 0) {
					final int n7 = linked.attrs[1];
					linked.attrs[3] = n7 * n6 / (n7 + 2);
					linked.attrs[2] = n7 * n5 / (n7 + 2);
				}
				else if (this.animId == 47 || this.animId == 56 || (this.animId == 48 && this.frame == 0)) {
					this.clearActionQueue();
					if (linked.attrs[1] - 2 >= 0) {
						linked.attrs[1] -= 2;
						this.setAnimation(48);
					}
					else {
						final int n8 = linked.posX >> 12;
						final int n9 = linked.posY >> 12;
						int n10 = 0;
						if ((this.flags & 0x1) != 0x0) {
							if (isBlockedArea(n8, n8 + 1, n9 - 2, n9 - 3)) {
								n10 = -2;
							}
							else if (isBlockedArea(n8, n8 + 1, n9 - 1, n9 - 2)) {
								n10 = -1;
							}
							else if (isBlockedArea(n8, n8 - 1, n9 - 2, n9 - 3)) {
								n10 = 2;
							}
							else if (isBlockedArea(n8, n8 - 1, n9 - 1, n9 - 2)) {
								n10 = 1;
							}
						}
						else if (isBlockedArea(n8, n8 - 1, n9 - 2, n9 - 3)) {
							n10 = 2;
						}
						else if (isBlockedArea(n8, n8 - 1, n9 - 1, n9 - 2)) {
							n10 = 1;
						}
						else if (isBlockedArea(n8, n8 + 1, n9 - 2, n9 - 3)) {
							n10 = -2;
						}
						else if (isBlockedArea(n8, n8 + 1, n9 - 1, n9 - 2)) {
							n10 = -1;
						}
						if (n10 != 0) {
							linked.state = 0;
							linked.linked = null;
							this.attrs[0] = 0;
							this.flags &= 0xFFFBFFFF;
							if (n10 > 0) {
								this.flags &= 0xFFFFFFFE;
							}
							else {
								this.flags |= 0x1;
								n10 = -n10;
							}
							this.setActionState((n10 == 2) ? 52 : 53, 1);
						}
						else {
							this.setAnimation(47);
						}
					}
				}
				else if (this.animId != 48 && this.isAnimationDone()) {
					if ((this.flags & 0x80000) != 0x0) {
						this.setAnimation(56);
					}
					else {
						this.setAnimation(47);
					}
				}
			}
			else if ((GameScreen.lastHeldKeys & 0x900) != 0x0) {
				final int n11 = linked.attrs[2];
				final int n12 = linked.attrs[3];
				if (n11 != 0 || n12 != 0) {
					final int n13 = linked.attrs[1];
					linked.attrs[3] = n13 * n12 / (n13 + 2);
					linked.attrs[2] = n13 * n11 / (n13 + 2);
				}
				else {
					// Down climbs two slots while it stays within the limit, and drops off at the
					// bottom on a new press or from a fixed rope.
					final int n14 = ((linked.flags & 0x400000) != 0x0) ? 6 : 4;
					// The lowest reachable slot is the length minus 4, or minus 6 when fixed, the
					// same limit as findRopeSlot.
					if (linked.attrs[1] + 2 <= linked.attrs[0] - n14) {
						linked.attrs[1] += 2;
						this.setAnimation(49);
						this.clearActionQueue();
					}
					else if ((GameScreen.pressedKeys & 0x900) != 0x0 || (linked.flags & 0x400000) != 0x0) {
						linked.state = 0;
						this.state = 1;
						this.attrs[0] = 0;
						this.flags &= 0xFFFBFFFF;
						this.clearActionQueue();
						GameScreen.pressedKeys = 0;
					}
					else {
						this.setAnimation(47);
					}
				}
			}
			else if ((GameScreen.pressedKeys & 0x4021) != 0x0) {
				// Attack while hanging still enters rope combat through 55, with 56 queued.
				if (this.animId == 47) {
					this.flags |= 0x80000;
					Actor.queueIndex = -1;
					this.phaseTimer = 55;
					this.attrs[7] = 56;
					this.attrs[6] = -1;
					this.attrs[11] = -1;
					this.attrs[12] = -1;
					this.setAnimation(this.phaseTimer);
				}
			}
			else if (this.animId != 47 && this.animId != 56 && this.isAnimationDone()) {
				if ((this.flags & 0x80000) != 0x0) {
					this.setAnimation(56);
				}
				else {
					this.setAnimation(47);
				}
			}
		}
		else {
			this.flags ^= 0x1;
		}
		if ((GameScreen.hidden & 0x1) == 0x0) {
			GameScreen.hidden = 0;
		}
	}
	
	/**
	 * Floor at (col, row), with (col, rowAbove), (otherCol, row) and (otherCol, rowAbove) all free.
	 */
	public static boolean isBlockedArea(final int col, final int otherCol, final int row, final int rowAbove)
	{
		return isBlockingTile(tileAt(col, row)) && !isBlockingTile(tileAt(col, rowAbove)) && !isBlockingTile(tileAt(otherCol, row)) && !isBlockingTile(tileAt(otherCol, rowAbove));
	}
	
	/**
	 * Also requires the three tiles below (otherCol, row) free, i.e. a ledge with a drop in front.
	 */
	public static boolean isSolidColumn(final int col, final int otherCol, final int row, final int rowAbove)
	{
		return isBlockedArea(col, otherCol, row, rowAbove) && !isBlockingTile(tileAt(otherCol, row + 1)) && !isBlockingTile(tileAt(otherCol, row + 2)) && !isBlockingTile(tileAt(otherCol, row + 3));
	}
	
	/**
	 * Clears the rope's swing memory (last speed and pump direction) used by updateFollow.
	 */
	public void resetPhase()
	{
		this.attrs[4] = 0;
		this.attrs[5] = 0;
	}
	
	/**
	 * An enemy on the rope pumps it during its idle phases 2 and 4. The pump direction reverses
	 * whenever the speed crosses zero, and the enemy turns toward the player.
	 */
	private void updateFollow()
	{
		if (this.linked.phaseTimer != 2 && this.linked.phaseTimer != 4) {
			return;
		}
		int n = this.attrs[2];
		int n2 = this.attrs[3];
		if (n == 0 && n2 == 0) {
			this.attrs[5] = 1;
		}
		if (this.attrs[4] < 0 && n > 0) {
			this.attrs[5] = -1;
		}
		if (this.attrs[4] > 0 && n < 0) {
			this.attrs[5] = 1;
		}
		this.attrs[4] = n;
		if (Actor.player.posX < this.linked.posX) {
			this.linked.flags |= 0x1;
		}
		else {
			this.linked.flags &= 0xFFFFFFFE;
		}
		if (this.attrs[5] == -1) {
			if (n2 <= 0) {
				if (n >= 0) {
					if (n2 > -1280) {
						n2 = -1280;
					}
					else {
						n2 += 256;
					}
					n += (20480 + n2) / 80;
				}
				else if (n2 < -1280) {
					n2 -= n2 >> 3;
				}
			}
			this.linked.setAnimation(((this.linked.flags & 0x1) == 0x0) ? 57 : 58);
			this.linked.frame = 0;
			this.linked.subFrame = 0;
			this.attrs[2] = n;
			this.attrs[3] = n2;
		}
		if (this.attrs[5] == 1) {
			if (n2 >= 0) {
				if (n <= 0) {
					if (n2 < 1280) {
						n2 = 1280;
					}
					else {
						n2 -= 256;
					}
					n -= (20480 - n2) / 80;
				}
				else if (n2 > 1280) {
					n2 -= n2 >> 3;
				}
			}
			this.linked.setAnimation(((this.linked.flags & 0x1) != 0x0) ? 57 : 58);
			this.linked.frame = 0;
			this.linked.subFrame = 0;
			this.attrs[2] = n;
			this.attrs[3] = n2;
		}
	}
	
	/**
	 * Rejects actors above the anchor or beyond the rope's reach, then tests a box 1.5 tiles ahead
	 * of the actor against the current swung segment. The slot is the height below the anchor
	 * minus 1.5 tiles in half tiles, capped at length - 4 (or - 6 when fixed) and made even. For
	 * example, 20480 below a 12-segment rope gives 7, then 6.
	 */
	private int findRopeSlot(final Actor actor)
	{
		if (actor.posY < this.posY) {
			return -1;
		}
		final int n = 2048 * this.attrs[0];
		if (actor.posX > this.posX + n) {
			return -1;
		}
		if (actor.posX < this.posX - n) {
			return -1;
		}
		if (actor.posY > this.posY + n + 16384) {
			return -1;
		}
		final int[] bounds = actor.getBounds();
		if ((actor.flags & 0x1) != 0x0) {
			bounds[0] = actor.posX - 6144;
			bounds[2] = actor.posX;
		}
		else {
			bounds[0] = actor.posX;
			bounds[2] = actor.posX + 6144;
		}
		final int n2 = 2048 * this.attrs[1];
		final int n3 = this.attrs[3] >> 8;
		final int n4 = n2 * cos(n3) >> 8;
		final int n5 = n2 * sin(n3) >> 8;
		if (n4 > 0) {
			// Writes the rope's box into this.bounds directly.
			this.bounds[0] = this.posX - 1024;
			this.bounds[2] = this.posX + n4 + 1024;
		}
		else {
			this.bounds[0] = this.posX + n4 - 1024;
			this.bounds[2] = this.posX + 1024;
		}
		this.bounds[1] = this.posY;
		this.bounds[3] = this.posY + n5 + n - n2;
		if (!intersects(bounds, this.bounds)) {
			return -1;
		}
		int n6 = (actor.posY - this.posY - 6144) / 2048;
		if (n6 < 0) {
			n6 = 0;
		}
		final int n7 = ((this.flags & 0x400000) != 0x0) ? 6 : 4;
		if (n6 > this.attrs[0] - n7) {
			n6 = this.attrs[0] - n7;
		}
		if (n6 < 0) {
			return -1;
		}
		return n6 & 0xFFFE;
	}
	
	/**
	 * Segments are 5 pixels apart. A fixed rope hangs straight, drawing frame 9 every fifth
	 * segment and frame 10 at the end, and skips segments far above the screen.
	 */
	private void drawRope(final Graphics graphics)
	{
		int sx = 0 + (this.posX >> 8) * 5 / 8 + (Actor.camera.posX >> 8) * 5 / 8;
		int sy = 10 + (this.posY >> 8) * 5 / 8 + (Actor.camera.posY >> 8) * 5 / 8;
		if ((this.flags & 0x400000) != 0x0) {
			final int length = this.attrs[0];
			for (int i = 1; i <= length; ++i) {
				if (sy > 150) {
					return;
				}
				if (sy > -2550) {
					this.sprite.paintIndex(graphics, (i % 5 == 0) ? 9 : 4, sx, sy, 0, 0, 0);
				}
				sy += 5;
			}
			this.sprite.paintIndex(graphics, 10, sx, sy, 0, 0, 0);
		}
		else {
			final int n = this.attrs[3];
			final int n2 = 1280 * cos(n >> 8) >> 8;
			final int n3 = 1280 * sin(n >> 8) >> 8;
			// Angles from -20480 to 20480 map to frames 0 to 8, with angle 0 giving frame 4.
			final int n4 = (n + 23040 + 2880) / 5760;
			int slot = this.attrs[1];
			final int length = this.attrs[0];
			int n5 = sx << 8;
			int n6 = sy << 8;
			if (n2 == 0) {
				slot = 1;
			}
			for (int j = 1; j <= slot; ++j) {
				this.sprite.paintIndex(graphics, n4, n5 >> 8, n6 >> 8, 0, 0, 0);
				n5 += n2;
				n6 += n3;
			}
			// Segments below the hanging slot hang straight down from the last swung point.
			int n7 = n5 >> 8;
			int n8 = n6 >> 8;
			for (int k = slot + 1; k <= length; ++k) {
				this.sprite.paintIndex(graphics, 4, n7, n8, 0, 0, 0);
				n8 += 5;
			}
		}
	}
	
	/**
	 * Hysteresis: the zone is entered as soon as the player's box overlaps it, and left only once
	 * the box is more than a tile outside. The hazard zone 600 uses a narrower body box. A dead
	 * player leaves every zone.
	 */
	private void updateOverlap()
	{
		if (Actor.player.health <= 0) {
			this.phaseTimer = 0;
			return;
		}
		final int[] bounds = Actor.player.getBounds();
		if (this.type == 524304 && this.attrs[2] == 600) {
			bounds[0] = Actor.player.posX - 2048;
			bounds[2] = Actor.player.posX + 2048;
			bounds[1] += 1024;
			bounds[3] -= 1024;
		}
		final int n3 = this.attrs[0];
		final int n4 = this.attrs[1];
		if (this.phaseTimer != 0) {
			if (bounds[0] > n3 + 4096 || bounds[2] < this.posX - 4096 || bounds[1] > n4 + 4096 || bounds[3] < this.posY - 4096) {
				this.phaseTimer = 0;
			}
		}
		else if (bounds[0] <= n3 && bounds[2] >= this.posX && bounds[1] <= n4 && bounds[3] >= this.posY) {
			this.phaseTimer = 1;
		}
	}
	
	/**
	 * Zones with flag 0x100000 wait for GameScreen.hintsOn.
	 */
	private void updateCommandZone()
	{
		if (!GameScreen.hintsOn && (this.flags & 0x100000) != 0x0) {
			return;
		}
		final int phaseTimer = this.phaseTimer;
		this.updateOverlap();
		// Hazard 600 deals 1 damage per tick inside and pushes the player away from its centre
		// into a fall. Off a rope, the zone's corner becomes the player's last valid position.
		if (this.attrs[2] == 600) {
			if (this.phaseTimer == 1) {
				Actor.player.takeHit(1);
				if ((Actor.player.flags & 0x40000) == 0x0) {
					final int n = (this.attrs[0] + this.posX) / 2;
					if (Actor.player.posX < n) {
						Actor.player.posX -= 1024;
					}
					else {
						Actor.player.posX += 1024;
					}
					Actor.player.attrs[1] = this.posX;
					Actor.player.attrs[2] = this.posY;
					if (Actor.player.state != 7) {
						Actor.player.attrs[4] = 0;
						Actor.player.state = 7;
					}
				}
			}
			return;
		}
		if (Actor.paused) {
			this.phaseTimer = 0;
			return;
		}
		if (phaseTimer == 0 && this.phaseTimer == 1) {
			// Command 255 waits 30 ticks, restarted while a neighbour is within six tiles. A
			// pending health count retries the entry every tick until it runs out.
			if (this.attrs[2] == 255) {
				if ((Actor.leftNeighbor != null && Math.abs(Actor.leftNeighbor.posX - Actor.player.posX) < 24576) || (Actor.rightNeighbor != null && Math.abs(Actor.rightNeighbor.posX - Actor.player.posX) < 24576)) {
					this.health = 30;
				}
			}
			if (this.health > 0) {
				--this.health;
				this.phaseTimer = 0;
				return;
			}
			if (this.attrs[2] != 0) {
				if (this.attrs[2] == 254) {
					// Command 254 also records the zone corner for GameScreen's lock.
					GameScreen.lockZoneX = this.posX;
					GameScreen.lockZoneY = this.posY;
				}
				GameScreen.handleCommand(this.attrs[2], this.attrs[3]);
			}
			if (this.attrs[4] != 0) {
				GameScreen.removeSprite(this);
			}
		}
	}
	
	/**
	 * Ignored while the player falls. On entry, modes 2 and 3 face left and modes 0 and 1 keep the
	 * facing. Any mode other than 0 consumes the zone before GameScreen.warpTo runs.
	 */
	private void updateWarpZone()
	{
		if (Actor.player.state == 7) {
			return;
		}
		final int phaseTimer = this.phaseTimer;
		this.updateOverlap();
		if (phaseTimer == 0 && this.phaseTimer == 1) {
			boolean faceLeft = false;
			switch (this.attrs[5]) {
				case 2: {}
				case 3: {
					faceLeft = true;
					break;
				}
				case 0: {}
				case 1: {
					faceLeft = ((Actor.player.flags & 0x1) != 0x0);
					break;
				}
			}
			final int x = GameScreen.scaleX(this.attrs[2]);
			final int y = GameScreen.scaleY(this.attrs[3]);
			final int level = this.attrs[4];
			if (this.attrs[5] != 0) {
				GameScreen.removeSprite(this);
			}
			GameScreen.warpTo(x, y, faceLeft, level);
		}
	}
	
	/**
	 * Shows its prompt on entry and clears it on exit; draw() paints its sprite while the player
	 * is inside.
	 */
	private void updateHintZone()
	{
		if (!GameScreen.hintsOn) {
			return;
		}
		final int phaseTimer = this.phaseTimer;
		this.updateOverlap();
		if (phaseTimer == 0 && this.phaseTimer == 1) {
			this.frame = 0;
			this.subFrame = 0;
			if (this.attrs[4] >= 0) {
				GameScreen.setPrompt(this.attrs[4]);
			}
		}
		else if (phaseTimer == 1 && this.phaseTimer == 0 && this.attrs[4] >= 0) {
			GameScreen.clearPrompt();
		}
	}
	
	/**
	 * Pressed by the player's or any enemy's feet, with the box widened half a tile to the left.
	 * Pressing sends the command once. After release, the countdown fires the release command; for
	 * example, attrs[2] = 3 fires on the fourth tick off the plate.
	 */
	private void updatePlate()
	{
		if (Actor.paused) {
			return;
		}
		final int[] bounds = this.getBounds();
		bounds[0] -= 2048;
		boolean overlap = false;
		if (!overlap && containsPoint(Actor.player.posX, Actor.player.posY, bounds)) {
			overlap = true;
		}
		for (int i = 0; i < GameScreen.enemyCount && !overlap; ++i) {
			final Actor actor = GameScreen.enemySprites[i];
			if (containsPoint(actor.posX, actor.posY, bounds)) {
				overlap = true;
			}
		}
		if (overlap) {
			if (this.state == 0) {
				this.state = 1;
				this.phaseTimer = -1;
				GameScreen.handleCommand(this.attrs[0], (this.attrs[1] == 2) ? 2 : 0);
				GameScreen.playSound(19);
			}
			else {
				this.phaseTimer = -1;
			}
		}
		else if (this.state == 1 && this.phaseTimer < 0) {
			this.phaseTimer = this.attrs[2];
		}
		if (this.state == 1 && this.phaseTimer >= 0) {
			if (this.phaseTimer == 0) {
				this.state = 0;
				GameScreen.handleCommand(this.attrs[0], (this.attrs[1] == 2) ? 3 : 1);
			}
			--this.phaseTimer;
		}
		this.frame = (this.attrs[1] << 1) + this.state;
	}
	
	/**
	 * State 0 is collected on touch: kind 0 refills health and meter, and kind 2 refills meter and
	 * arms the pause. A kind 2 pickup with health 0 is hidden for 100 ticks (state 1) instead of
	 * being removed.
	 */
	private void updatePickup()
	{
		switch (this.state) {
			case 0: {
				if (intersects(Actor.player.getBounds(), this.getBounds())) {
					GameScreen.playSound(9);
					if (this.phaseTimer == 0) {
						Actor.player.health = 100;
						Actor.player.attrs[5] = 100;
						GameScreen.lastManaPx = 0;
						GameScreen.lastHealthPx = 0;
					}
					else if (this.phaseTimer == 2) {
						Actor.player.attrs[5] = 100;
						Actor.charging = true;
						GameScreen.lastManaPx = 0;
					}
					final int[] array = { 3, 1073741824, 2 };
					new Actor(12, 15, Actor.player.posX >> 8, Actor.player.posY >> 8, array);
					if (this.health == 0 && this.phaseTimer == 2) {
						this.health = 100;
						this.flags |= 0x40800000;
						this.state = 1;
						break;
					}
					GameScreen.removeSprite(this);
					break;
				}
				break;
			}
			case 1: {
				if (--this.health <= 0) {
					this.health = 0;
					this.flags &= 0xBF7FFFFF;
					this.state = 0;
					break;
				}
				break;
			}
			// State 2 is a container broken by 69 or 59 facing it. Kind 1 runs its command; other
			// kinds drop a pickup that cannot be taken for 10 ticks. The container is removed 10
			// ticks later, and combat may end afterwards.
			case 2: {
				if ((Actor.player.animId == 69 || Actor.player.animId == 59) && Actor.player.isInFrontOf(this) && intersects(Actor.player.getBounds(), this.getBounds())) {
					if (this.phaseTimer == 1) {
						GameScreen.handleCommand(this.attrs[0], this.attrs[1]);
					}
					else {
						final int[] array2 = { this.phaseTimer, this.attrs[0], this.attrs[1] };
						final Actor actor = new Actor(15, 16, this.posX >> 8, this.posY >> 8, array2);
						actor.health = 10;
						actor.state = 1;
					}
					Actor.deferredRelease = true;
					this.setAnimation(4);
					this.health = 10;
					this.flags |= 0x40000000;
					this.state = 3;
					break;
				}
				break;
			}
			case 3: {
				if (--this.health <= 0) {
					GameScreen.removeSprite(this);
					break;
				}
				break;
			}
		}
	}
	
	/**
	 * Both columns must be free at the feet and one row up, plus two rows up when threeRows is
	 * true.
	 */
	private boolean isPathClear(final boolean threeRows)
	{
		final int n = this.posX + 2048 >> 12;
		final int n2 = this.posY >> 12;
		return !isSolidTile(tileAt(n, n2)) && !isSolidTile(tileAt(n, n2 - 1)) && !isSolidTile(tileAt(n - 1, n2)) && !isSolidTile(tileAt(n - 1, n2 - 1)) && (!threeRows || (!isSolidTile(tileAt(n, n2 - 2)) && !isSolidTile(tileAt(n - 1, n2 - 2))));
	}
	
	/**
	 * Hanging enemies are never dropped.
	 */
	private void checkSupport()
	{
		if (this.state == 11) {
			return;
		}
		this.dropIfUnsupported();
	}
	
	/**
	 * Enemy position check. In a locked arena, enemies on screen stay between 4096 and 49152
	 * horizontally. A body in a wall reverts to its last position. Falling or active enemies
	 * become engaged; knocked-back ones go down (96), or die (10) when stuck in a wall.
	 */
	private void clampToWorld()
	{
		if (GameScreen.cameraLocked && this.hasViewFlag(4)) {
			if (this.posX < 4096 - GameScreen.cameraTargetX) {
				this.posX = 4096 - GameScreen.cameraTargetX;
			}
			if (this.posX > 49152 - GameScreen.cameraTargetX) {
				this.posX = 49152 - GameScreen.cameraTargetX;
			}
			if (this.posY < 8192 - GameScreen.cameraTargetY) {
				this.posY = 8192 - GameScreen.cameraTargetY;
			}
			if (this.posY > 49152 - GameScreen.cameraTargetY) {
				this.posY = 49152 - GameScreen.cameraTargetY;
			}
		}
		if (this.state == 11) {
			return;
		}
		if (!this.isPathClear(true)) {
			this.posX = this.attrs[1];
			this.posY = this.attrs[2];
			if (this.state == 7) {
				this.state = 3;
				this.phaseTimer = 0;
				return;
			}
			final int n = this.posX + 2048 >> 12;
			final int n2 = this.posY >> 12;
			if (this.state != 6 && this.state != 16 && this.state != 4 && this.state != 5 && this.state != 12) {
				this.state = 3;
				this.phaseTimer = 0;
				this.attrs[10] = 1;
			}
			else {
				if (this.health > 0) {
					this.state = 4;
					this.setAnimation(96);
				}
				else {
					this.state = 5;
					this.setAnimation(97);
				}
				this.flags |= 0xC0000000;
				if (isSolidTile(tileAt(n, n2)) || isSolidTile(tileAt(n - 1, n2))) {
					if (this.attrs[8] != 8) {
						this.state = 10;
						this.setAnimation(98);
					}
					return;
				}
				this.seekGround();
				this.setTimer(14);
			}
			if (this.health <= 0) {
				this.state = 10;
				this.seekGround();
			}
		}
	}
	
	/**
	 * Enemy support check using isSolidTile, so off-map cells count as floor. The current height
	 * becomes the fall start. With floor on one side only, the enemy moves a full tile toward the
	 * open side before falling. Returns true when a fall starts.
	 */
	private boolean dropIfUnsupported()
	{
		if (Actor.paused) {
			return false;
		}
		if (this.state != 11) {
			final int n = this.posX + 2048 >> 12;
			final int n2 = this.posY >> 12;
			final boolean supportRight = isSolidTile(tileAt(n, n2 + 1));
			final boolean supportLeft = isSolidTile(tileAt(n - 1, n2 + 1));
			this.attrs[0] = this.posY;
			if (supportRight & !supportLeft) {
				this.posX -= 4096;
				this.state = 7;
				this.flags |= 0xC0000000;
				return true;
			}
			if (!supportRight & supportLeft) {
				this.posX += 4096;
				this.state = 7;
				this.flags |= 0xC0000000;
				return true;
			}
			if (!supportRight & !supportLeft) {
				this.state = 7;
				this.flags |= 0xC0000000;
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Removes the enemy and tidies shared state: camera focus, result screen for class 8 outside
	 * the minigame, combat exit, rope and spawner links, and the camera lock.
	 */
	private void die(final int effect)
	{
		if (GameScreen.cameraTarget == this) {
			GameScreen.cameraMode = 1;
			GameScreen.cameraTarget = null;
			if (GameScreen.fadeMode != 0) {
				GameScreen.fadeMode = 3;
			}
		}
		GameScreen.removeSprite(this);
		++GameScreen.defeatedCount;
		if (effect >= 0) {
			final int[] array = { effect, 1073741824, 1 };
			new Actor(12, 14, this.posX >> 8, (this.posY >> 8) + 8, array);
		}
		if (this.attrs[8] == 8 && !GameScreen.isMinigame) {
			GameScreen.showResult(0);
		}
		exitCombatIfClear();
		if (this.linked != null && this.linked.type == 10) {
			this.linked.state = 0;
			this.linked.linked = null;
			this.linked = null;
		}
		for (int i = 0; i < GameScreen.worldSpriteCount; ++i) {
			if (GameScreen.worldSprites[i].type == 5 && GameScreen.worldSprites[i].linked == this) {
				GameScreen.worldSprites[i].linked = null;
			}
		}
		// Only deaths of class 4, 5 or 7 can release GameScreen.cameraLocked.
		if (this.attrs[8] == 7 || this.attrs[8] == 4 || this.attrs[8] == 5) {
			// keep the camera locked while another boss-type enemy is still on screen
			for (int j = 0; j < GameScreen.enemyCount; ++j) {
				if ((GameScreen.enemySprites[j].attrs[8] == 7 || GameScreen.enemySprites[j].attrs[8] == 4 || GameScreen.enemySprites[j].attrs[8] == 5) && GameScreen.enemySprites[j].hasViewFlag(4)) {
					return;
				}
			}
			GameScreen.cameraLocked = false;
		}
	}
	
	/**
	 * Enemy tick. State 0 is inert. Special states are handled first, then player contact and
	 * pushing, then the AI states 1, 2, 3 and 11.
	 */
	private void updateEnemy()
	{
		if (this.state == 0) {
			return;
		}
		// State 17 is the hidden jump across the player started in updateEngaged; it reappears,
		// turned, when its timer ends.
		if (this.state == 17) {
			--this.attrs[10];
			if (this.attrs[10] <= 0) {
				this.flags &= 0xFF7FFFFF;
				this.flags ^= 0x1;
				final int[] array = { 2, 1073741824, 1 };
				new Actor(12, 14, this.posX >> 8, (this.posY >> 8) + 8, array);
				this.state = 3;
				this.phaseTimer = 0;
			}
			return;
		}
		if (this.animId == 0 || this.animId == 107) {
			this.seekGround();
		}
		if ((this.posY >> 12) - 3 >= GameScreen.mapHeight) {
			this.die(-1);
			return;
		}
		// Classes 4, 7 and 8 regenerate 2 health per tick; for example, class 8 refills from 100
		// to 200 in 50 ticks.
		if ((this.attrs[8] == 4 || this.attrs[8] == 8 || this.attrs[8] == 7) && this.health > 0) {
			this.health += 2;
			if (this.health > this.maxHealth()) {
				this.health = this.maxHealth();
			}
		}
		if ((this.state == 1 || this.state == 2 || this.state == 3 || this.state == 11) && this.health <= 0) {
			this.state = 4;
			this.setAnimation(96);
			this.flags |= 0xC0000000;
			this.setTimer(7);
		}
		switch (this.state) {
			// Down: lies for attrs[10] ticks, then dies or rises into alert phase 0.
			case 4: {
				this.flags |= 0xC0000000;
				if (Actor.paused) {
					this.setAnimation(96);
					return;
				}
				if (this.dropIfUnsupported()) {
					this.posY += 2048;
				}
				else {
					this.seekGround();
				}
				if (this.health <= 0) {
					this.attrs[10] = 0;
				}
				--this.attrs[10];
				this.setAnimation(96);
				if (this.attrs[10] <= 0) {
					if (this.health <= 0) {
						this.state = 10;
					}
					else {
						this.state = 2;
						this.phaseTimer = 0;
						this.attrs[10] = 1;
						this.flags &= 0x3FFFFFFF;
					}
				}
				this.checkSupport();
				this.clampToWorld();
				return;
			}
			case 5: {
				this.setAnimation(97);
				if (this.isAnimationDone()) {
					this.die(4);
				}
				else {
					this.clampToWorld();
				}
				return;
			}
			// Flying (90): from frame 3 it knocks down other enemies it touches for 30 (class 5
			// for 0) and gives them its own facing.
			case 6: {
				this.setAnimation(90);
				this.flags |= 0xC0000000;
				if (this.frame > 2) {
					final int[] bounds = this.getBounds();
					for (int i = 0; i < GameScreen.enemyCount; ++i) {
						final Actor actor = GameScreen.enemySprites[i];
						if (actor.state != 6 && actor.state != 12 && actor.state != 4 && intersects(bounds, actor.getBounds())) {
							actor.receiveAttack((actor.attrs[8] == 5) ? 0 : 30, false);
							actor.state = 6;
							if (((this.flags ^ actor.flags) & 0x1) != 0x0) {
								actor.flags ^= 0x1;
							}
							actor.setTimer(7);
						}
					}
				}
				if (this.isAnimationDone()) {
					if (this.health <= 0) {
						this.state = 10;
						this.setAnimation(98);
					}
					else {
						this.state = 4;
						this.setAnimation(96);
					}
				}
				this.checkSupport();
				this.clampToWorld();
				return;
			}
			// Falls 2048 per tick. Dropping off the map is death. Landing ends in alert, or down
			// with no health.
			case 7: {
				if (this.animId != 90 && this.animId != 96 && this.animId != 80) {
					this.setAnimation(32);
				}
				this.flags |= 0xC0000000;
				if (Actor.paused) {
					return;
				}
				this.posY += 2048;
				if (this.posY >> 12 >= GameScreen.mapHeight) {
					this.die(-1);
					return;
				}
				if (isBlockingTile(tileAt(this.posX >> 12, (this.posY >> 12) + 1))) {
					this.seekGround();
					// a long fall knocks the enemy down
					if (this.posY - this.attrs[0] > 20480) {
						this.state = 4;
						this.setAnimation(96);
						this.flags |= 0xC0000000;
						this.health = 0;
					}
					else {
						this.state = 2;
						this.phaseTimer = 0;
					}
					this.attrs[10] = 7;
				}
				else {
					this.clampToWorld();
				}
				return;
			}
			// Kicked by the player's 83: from frame 2 it faces away from the player and is held in
			// state 16.
			case 8: {
				if (Actor.player.animId == 83) {
					if (Actor.player.frame >= 2) {
						this.flags &= 0xFFFFFFFE;
						this.flags |= (~Actor.player.flags & 0x1);
						this.state = 16;
						this.attrs[10] = 0;
					}
				}
				else {
					this.state = 2;
					this.phaseTimer = 0;
				}
				return;
			}
			case 10: {
				if (this.dropIfUnsupported()) {
					this.posY += 2048;
					this.setAnimation(98);
					return;
				}
				this.seekGround();
				if (this.isAnimationDone()) {
					this.die(4);
				}
				return;
			}
			// Thrown (80): from frame 22 it knocks down enemies it touches and turns them to face
			// it. At the end it lands down for 35 ticks and the camera is released.
			case 12: {
				this.setAnimation(80);
				this.flags |= 0xC0000000;
				if (this.frame > 21) {
					final int[] bounds2 = this.getBounds();
					for (int j = 0; j < GameScreen.enemyCount; ++j) {
						final Actor actor2 = GameScreen.enemySprites[j];
						if (actor2.state != 6 && actor2.state != 12 && actor2.state != 4 && intersects(bounds2, actor2.getBounds())) {
							actor2.receiveAttack((actor2.attrs[8] == 5) ? 0 : 30, false);
							actor2.state = 6;
							if (((this.flags ^ actor2.flags) & 0x1) == 0x0) {
								actor2.flags ^= 0x1;
							}
							actor2.setTimer(7);
						}
					}
				}
				if (this.isAnimationDone()) {
					this.state = 4;
					this.setAnimation(96);
					this.flags |= 0xC0000000;
					this.flags ^= 0x1;
					this.setTimer(35);
					GameScreen.cameraMode = 1;
					GameScreen.cameraTarget = null;
					if (GameScreen.fadeMode != 0) {
						GameScreen.fadeMode = 3;
					}
				}
				this.clampToWorld();
				// Leaving the throw returns a player in combat to idle 107.
				if (this.state != 12) {
					GameScreen.cameraMode = 1;
					GameScreen.cameraTarget = null;
					if (GameScreen.fadeMode != 0) {
						GameScreen.fadeMode = 3;
					}
					if ((Actor.player.flags & 0x80000) != 0x0) {
						Actor.player.state = 27;
						Actor.player.phaseTimer = 107;
						Actor.player.setAnimation(107);
					}
				}
				return;
			}
			// Staggered (95) until attrs[10] drops below 0.
			case 14: {
				this.setAnimation(95);
				--this.attrs[10];
				this.flags |= 0xC0000000;
				if (this.attrs[10] < 0) {
					if (this.health <= 0) {
						this.state = 10;
					}
					else {
						this.state = 2;
						this.phaseTimer = 0;
						this.attrs[10] = 1;
						this.flags &= 0x3FFFFFFF;
					}
				}
				this.checkSupport();
				this.clampToWorld();
				break;
			}
			// Held by throw 103 for attrs[10] ticks, then flung with no health and removed when
			// the animation ends.
			case 16: {
				this.flags |= 0xC0000000;
				--this.attrs[10];
				if (this.attrs[10] >= 0) {
					this.setAnimation(95);
					return;
				}
				this.setAnimation(90);
				this.health = 0;
				if (this.isAnimationDone()) {
					GameScreen.cameraMode = 1;
					GameScreen.cameraTarget = null;
					if (GameScreen.fadeMode != 0) {
						GameScreen.fadeMode = 3;
					}
					this.die(4);
				}
				return;
			}
		}
		if (this.dropIfUnsupported()) {
			return;
		}
		// When a hurt animation ends the enemy engages (class 6 at ranged phase 8); otherwise
		// hanging enemies return to 56.
		if (this.animId == 88 || this.animId == 89 || this.animId == 61 || this.animId == 86 || this.animId == 82) {
			if (!this.isAnimationDone()) {
				this.checkSupport();
				this.clampToWorld();
				return;
			}
			if (this.state != 11) {
				this.state = 3;
				if (this.attrs[8] == 6) {
					this.phaseTimer = 8;
				}
				else {
					this.phaseTimer = 0;
				}
				this.setAnimation(107);
				if (this.attrs[10] < 0) {
					this.attrs[10] = 1;
				}
			}
			else {
				this.setAnimation(56);
			}
			this.checkSupport();
			this.clampToWorld();
		}
		if (Actor.paused) {
			return;
		}
		final int playerAnim = Actor.player.animId;
		final int pushMode = this.pushMode();
		// Contact with the player. It counts when the boxes overlap for a player on a rope, or
		// when the enemy is within 2.5 tiles vertically and two horizontally otherwise.
		if (pushMode != 0 || (Actor.player.flags & 0x40000) != 0x0) {
			final int[] playerBounds = Actor.player.getBounds();
			this.getBounds();
			boolean touching;
			if ((Actor.player.flags & 0x40000) != 0x0) {
				touching = intersects(this.bounds, playerBounds);
			}
			else {
				touching = (Math.abs(Actor.player.posY - this.posY) < 10240 && Math.abs(this.posX - Actor.player.posX) < 8192);
			}
			if (touching) {
				// A wall run (46) into an enemy with ability 0x40 kicks off it, except against
				// class 8.
				if (playerAnim == 46 && (Actor.abilities & 0x40) != 0x0 && this.attrs[8] != 8) {
					this.state = 8;
					Actor.player.state = 8;
					Actor.player.phaseTimer = 6;
					Actor.player.updateJump();
					GameScreen.addScore(93);
					this.clampToWorld();
					return;
				}
				// Landing on or dropping past the enemy, or running into it from above, stuns it.
				if (((playerAnim == 28 && Actor.player.posY - Actor.player.attrs[0] > 6144 && !this.isInFrontOf(Actor.player)) || playerAnim == 32 || playerAnim == 30 || ((playerAnim == 5 || playerAnim == 7) && this.posY - Actor.player.posY > 6144)) && this.animId != 32 && this.state != 11) {
					this.state = 6;
					this.setTimer(7);
					this.turnToward(Actor.player);
					this.clampToWorld();
					return;
				}
				// A rope attack (59) at frame 1 hits for -30, doubled when the swing speed is
				// above 1000. A fast swing alone hits for -5. A hanging enemy's 59 hits the player
				// for 30.
				if ((Actor.player.flags & 0x40000) != 0x0) {
					int damage = 0;
					if (Actor.player.animId == 59 && Actor.player.isInFrontOf(this)) {
						if (Actor.player.frame == 1 && Actor.player.subFrame == 0) {
							damage = -30;
						}
						if (this.state != 11 && Math.abs(Actor.player.linked.attrs[2]) > 1000) {
							damage = 2 * damage;
						}
					}
					else if (Math.abs(Actor.player.linked.attrs[2]) > 1000 && this.state != 11) {
						damage = -5;
					}
					if (damage != 0) {
						Actor.player.applyAttack(this, 1, damage, false);
						if (this.state != 11) {
							this.turnToward(Actor.player);
						}
					}
					if (this.animId == 59 && this.frame == 1 && this.subFrame == 0) {
						Actor.player.takeHit(30);
					}
				}
				else if (pushMode == 1) {
					final int oldX = Actor.player.posX;
					int offset = 8192;
					if (Actor.player.posX < this.posX) {
						offset = -offset;
					}
					Actor.player.posX = this.posX + offset;
					final int n = Actor.player.posX + 2048 >> 12;
					final int n2 = Actor.player.posY >> 12;
					if (!isBlockingTile(tileAt(n - 1, n2 + 1)) || !isBlockingTile(tileAt(n, n2 + 1))) {
						Actor.player.posX += offset >> 1;
						Actor.player.clearActionQueue();
						Actor.player.setActionState(32, 1);
					}
					if (!Actor.player.isPathClear(true)) {
						Actor.player.posX = oldX;
					}
				}
				else if (pushMode == 2) {
					final int oldX2 = this.posX;
					int offset2 = 8192;
					if (Actor.player.posX > this.posX) {
						offset2 = -offset2;
					}
					this.posX = Actor.player.posX + offset2;
					if (!this.isPathClear(true)) {
						this.posX = oldX2;
					}
				}
				// Flag 0x100000 stops revertIfOpenBelow from undoing the push.
				Actor.player.flags |= 0x100000;
			}
		}
		switch (this.state) {
			case 1: {
				this.updatePatrol();
				break;
			}
			case 2: {
				this.updateAlert();
				break;
			}
			case 3: {
				this.updateEngaged();
				break;
			}
			case 11: {
				this.updateHangingAI();
				break;
			}
		}
		if (this.animId == 107) {
			this.checkSupport();
		}
		this.clampToWorld();
	}
	
	/**
	 * Within range horizontally, 2.5 tiles vertically, and not behind the facing.
	 */
	private boolean isFacingInRange(final Actor actor, final int range)
	{
		if (Math.abs(this.posX - actor.posX) > range) {
			return false;
		}
		if (Math.abs(this.posY - actor.posY) > 10240) {
			return false;
		}
		if ((this.flags & 0x1) == 0x0) {
			if (actor.posX < this.posX) {
				return false;
			}
		}
		else if (actor.posX > this.posX) {
			return false;
		}
		return true;
	}
	
	private boolean isTrackedInRange(final int range)
	{
		return this.isFacingInRange(GameScreen.targetActor, range);
	}
	
	/**
	 * Hanging enemy: after 55 it idles in phase 2. With the target within 12800 ahead it attacks
	 * with 59 75% of the time; otherwise it waits 14 ticks in phase 4. Phases 2 and 4 are where
	 * updateFollow pumps the rope.
	 */
	private void updateHangingAI()
	{
		switch (this.phaseTimer) {
			case 0: {
				this.setAnimation(55);
				if (this.isAnimationDone()) {
					this.phaseTimer = 2;
					this.setAnimation(57);
				}
				break;
			}
			case 2: {
				if (this.isTrackedInRange(12800) && Actor.rollChance(75)) {
					this.phaseTimer = 3;
					break;
				}
				this.phaseTimer = 4;
				this.attrs[10] = 14;
				break;
			}
			case 3: {
				if (this.animId == 61 && !this.isAnimationDone()) {
					break;
				}
				this.setAnimation(59);
				if (this.isAnimationDone()) {
					this.setAnimation(57);
					this.phaseTimer = 2;
				}
				break;
			}
			case 4: {
				--this.attrs[10];
				if (this.attrs[10] < 0) {
					this.phaseTimer = 3;
				}
				break;
			}
		}
	}
	
	/**
	 * Uses sight range attrs[9]. Class 6 starts its ranged phase 8 with 3 shots; others engage at
	 * once.
	 */
	private boolean tryEngageTracked()
	{
		if (this.isTrackedInRange(this.attrs[9])) {
			if (this.attrs[8] == 6) {
				this.state = 3;
				this.phaseTimer = 8;
				this.setTimer(7);
				this.attrs[14] = 3;
			}
			else {
				this.state = 3;
				this.phaseTimer = 0;
				this.attrs[10] = 1;
			}
			return true;
		}
		return false;
	}
	
	/**
	 * Patrols between attrs[3] and attrs[4], waiting attrs[5] or attrs[6] ticks at the ends. A
	 * negative wait holds forever. Spawned enemies keep their high flag bits; others lose them and
	 * must be near the player to count as neighbours.
	 */
	private void updatePatrol()
	{
		if (this.subtype != -2) {
			this.flags &= 0x3FFFFFFF;
		}
		this.attrs[9] = this.attrs[15];
		if (this.tryEngageTracked()) {
			return;
		}
		switch (this.phaseTimer) {
			case 0: {
				this.setAnimation(0);
				this.flags &= 0xFFFFFFFE;
				if (this.attrs[10] < 0) {
					break;
				}
				--this.attrs[10];
				if (this.attrs[10] > 0) {
					break;
				}
				this.flags |= 0x1;
				this.phaseTimer = 3;
				this.setAnimation(3);
				break;
			}
			case 1: {
				this.setAnimation(0);
				this.flags |= 0x1;
				if (this.attrs[10] < 0) {
					break;
				}
				--this.attrs[10];
				if (this.attrs[10] > 0) {
					break;
				}
				this.flags &= 0xFFFFFFFE;
				this.phaseTimer = 2;
				this.setAnimation(3);
				break;
			}
			case 2: {
				if (this.animId == 3 && !this.isAnimationDone()) {
					break;
				}
				if (this.posX >= this.attrs[4]) {
					this.phaseTimer = 0;
					this.attrs[10] = this.attrs[6];
					break;
				}
				this.flags &= 0xFFFFFFFE;
				this.setAnimation(5);
				break;
			}
			case 3: {
				if (this.animId == 3 && !this.isAnimationDone()) {
					break;
				}
				if (this.posX <= this.attrs[3]) {
					this.phaseTimer = 1;
					this.attrs[10] = this.attrs[5];
					break;
				}
				this.flags |= 0x1;
				this.setAnimation(5);
				break;
			}
			// Phase 4 picks the direction. An enemy that has left its start row patrols just its
			// current spot with endless waits.
			case 4: {
				if (this.attrs[11] != this.posY) {
					this.attrs[3] = this.posX;
					this.attrs[4] = this.posX;
					this.attrs[5] = -1;
					this.attrs[6] = -1;
				}
				if ((this.flags & 0x1) == 0x0) {
					if (this.posX < this.attrs[4]) {
						this.phaseTimer = 2;
						break;
					}
					this.phaseTimer = 0;
					this.attrs[10] = this.attrs[6];
					break;
				}
				if (this.posX > this.attrs[3]) {
					this.phaseTimer = 3;
					break;
				}
				this.phaseTimer = 1;
				this.attrs[10] = this.attrs[5];
				break;
			}
			// Phase 5 is the initial wait of spawned enemies.
			case 5: {
				--this.attrs[10];
				if (this.attrs[10] <= 0) {
					this.phaseTimer = 4;
					this.attrs[10] = 0;
				}
				break;
			}
		}
	}
	
	/**
	 * Alert: sight range doubles. The enemy faces the player for attrs[10] ticks, then engages
	 * within 12800, advances with 66 while three tiles ahead are clear, or gives up after 14 ticks
	 * out of sight.
	 */
	private void updateAlert()
	{
		this.attrs[9] = this.attrs[15] << 1;
		switch (this.phaseTimer) {
			case 0: {
				this.setAnimation(107);
				this.turnToward(Actor.player);
				--this.attrs[10];
				if (this.attrs[10] <= 0) {
					if (!this.isTrackedInRange(this.attrs[9])) {
						this.state = 1;
						this.phaseTimer = 4;
						break;
					}
					this.phaseTimer = 2;
				}
				break;
			}
			case 2: {
				if (this.isTrackedInRange(12800)) {
					this.state = 3;
					this.phaseTimer = 0;
					this.attrs[10] = 1;
					break;
				}
				if (!this.isTrackedInRange(this.attrs[9])) {
					this.phaseTimer = 3;
					this.setTimer(14);
					break;
				}
				if (this.hasClearRun(3, true)) {
					this.setAnimation(66);
					break;
				}
				if (!this.tryEngageTracked()) {
					this.phaseTimer = 0;
					this.setTimer(7);
				}
				break;
			}
			case 3: {
				--this.attrs[10];
				if (this.attrs[10] > 0) {
					this.setAnimation(107);
				}
				if (this.attrs[10] <= 0 && !this.isTrackedInRange(this.attrs[9])) {
					this.state = 1;
					this.phaseTimer = 4;
				}
				break;
			}
		}
	}
	
	/**
	 * Skipped mid-combo. The player blocks with 85 when facing this enemy. Otherwise the hit lands
	 * within 12800.
	 */
	private void hitPlayer(final int damage)
	{
		if (Actor.queueIndex >= 1) {
			return;
		}
		if ((Actor.player.animId != 85 || !Actor.player.isInFrontOf(this)) && Math.abs(Actor.player.posX - this.posX) <= 12800) {
			Actor.player.takeHit(damage);
		}
	}
	
	/**
	 * Only the two neighbours attack; others return to phase 4. Attacks wait for recoverTimer, and
	 * class 6 switches to ranged play. Attack 91 needs the target in range and a class-specific
	 * wind-up first.
	 */
	private void performAttack(final int anim, final int hitFrame, final int damage)
	{
		if (this != Actor.leftNeighbor && this != Actor.rightNeighbor) {
			this.phaseTimer = 4;
			return;
		}
		if (Actor.player.health <= 0) {
			return;
		}
		if (Actor.recoverTimer > 0) {
			return;
		}
		if (this.attrs[8] == 6) {
			this.phaseTimer = 8;
			this.setTimer(7);
			return;
		}
		if (this.animId != anim && anim == 91) {
			if (!this.isTrackedInRange(12800)) {
				this.phaseTimer = 4;
				return;
			}
			if (this.attrs[8] == 1) {
				this.setAnimation(92);
			}
			else if (this.attrs[8] == 2) {
				this.setAnimation(93);
			}
			else {
				this.setAnimation(94);
			}
			if (!this.isAnimationDone()) {
				return;
			}
		}
		this.setAnimation(anim);
		// On the hit frame: a blocking player facing the enemy parries (player state 46, enemy
		// phase 7, counter window opened); 79 throws the player 3.5 tiles across; anything else
		// deals the damage.
		if (this.frame == hitFrame && this.subFrame == 0 && Math.abs(Actor.player.posX - this.posX) <= 12800) {
			if (Actor.player.isInFrontOf(this) && Actor.player.isBlocking()) {
				Actor.player.state = 46;
				Actor.player.attrs[6] = -1;
				this.phaseTimer = 7;
				Actor.lastTick = GameScreen.frameCounter;
				GameScreen.playSound(-1);
				GameScreen.playSound(4);
			}
			else if (anim == 79) {
				Actor.player.takeHit(20);
				final int oldX = Actor.player.posX;
				if ((this.flags & 0x1) != 0x0) {
					Actor.player.posX = this.posX - 14336;
					Actor.player.flags |= 0x1;
				}
				else {
					Actor.player.posX = this.posX + 14336;
					Actor.player.flags &= 0xFFFFFFFE;
				}
				if (!Actor.player.isPathClear(true)) {
					if (this.posX < Actor.player.posX) {
						this.posX = oldX - 14336;
					}
					else {
						this.posX = oldX + 14336;
					}
					Actor.player.posX = oldX;
				}
				Actor.player.setAnimation(80);
			}
			else {
				this.hitPlayer(damage);
			}
		}
		// Chains 14 into 15 and, within four tiles, into 16; otherwise returns to phase 4. The
		// player gets six ticks of respite.
		if (this.isAnimationDone()) {
			if (this.phaseTimer == 14) {
				this.phaseTimer = 15;
			}
			else if (this.phaseTimer == 15 && Math.abs(this.posX - Actor.player.posX) < 16384) {
				this.phaseTimer = 16;
			}
			else {
				this.phaseTimer = 4;
			}
			Actor.recoverTimer = 6;
		}
	}
	
	/**
	 * attrs[10] is the enemy's general countdown.
	 */
	public void setTimer(final int ticks)
	{
		this.attrs[10] = ticks;
	}
	
	/**
	 * Class 8 rolls 0 to 99: under 20 with seven clear tiles ahead gives 13; under 40 (or under 20
	 * without room) gives the throw 16; under 60 gives 17; under 80 gives 14; the rest gives 2.
	 * Other classes always use 2.
	 */
	public void chooseEnemyAttack()
	{
		if (Actor.queueIndex >= 1) {
			return;
		}
		if (this.phaseTimer != 2 && this.phaseTimer != 13 && this.phaseTimer != 14) {
			this.state = 3;
			if (this.attrs[8] == 8) {
				final int roll = randomPercent();
				if (roll < 20 && this.hasClearRun(7, true)) {
					this.phaseTimer = 13;
				}
				else if (roll < 40) {
					this.phaseTimer = 16;
				}
				else if (roll < 60) {
					this.phaseTimer = 17;
				}
				else if (roll < 80) {
					this.phaseTimer = 14;
				}
				else {
					this.phaseTimer = 2;
				}
			}
			else {
				this.phaseTimer = 2;
			}
			this.setTimer(7);
		}
	}
	
	/**
	 * True while the actor is in its main attack phase.
	 */
	private boolean isAttacking(final Actor actor)
	{
		if (actor == null) {
			return false;
		}
		if (actor.state == 3 && actor.phaseTimer == 2) {
			return true;
		}
		return false;
	}
	
	/**
	 * Engaged: with the sight range doubled, an enemy crowding the single close neighbour tries to
	 * jump to the player's empty side.
	 */
	private void updateEngaged()
	{
		this.attrs[9] = this.attrs[15] << 1;
		if (this.phaseTimer == 0) {
			Actor partner = null;
			if (Actor.leftNeighbor == null && Actor.rightNeighbor != null && Actor.rightNeighbor != this && Actor.player.attrs[14] == 1) {
				partner = Actor.rightNeighbor;
			}
			if (Actor.rightNeighbor == null && Actor.leftNeighbor != null && Actor.leftNeighbor != this && Actor.player.attrs[13] == 1) {
				partner = Actor.leftNeighbor;
			}
			if (partner != null && Math.abs(this.posY - partner.posY) < 512 && Math.abs(this.posX - partner.posX) < 8192) {
				// jump to the other side of the player
				final int oldX = this.posX;
				this.posX = 2 * Actor.player.posX - this.posX;
				if (this.isPathClear(true)) {
					GameScreen.playSound(7);
					final int[] array = { 3, 1073741824, 1 };
					new Actor(12, 14, oldX >> 8, (this.posY >> 8) + 8, array);
					this.flags |= 0x800000;
					this.state = 17;
					this.setTimer(7);
					return;
				}
				this.posX = oldX;
			}
		}
		switch (this.phaseTimer) {
			case 0: {
				--this.attrs[10];
				if (this.attrs[10] > 0) {
					this.setAnimation(107);
				}
				if (Actor.player.animId != 77) {
					this.turnToward(Actor.player);
					if (!this.isTrackedInRange(25600)) {
						this.state = 2;
						this.phaseTimer = 0;
						this.setTimer(14);
					}
				}
				// At the end of the wait it rolls 0 to 99 against stacked chances. For example,
				// attrs[13] = 30, attrs[17] = 25 and attrs[16] = 15 attack below 30, play 67 from
				// 30 to 54 when near, and 66 from 55 to 69 when far; otherwise it waits again.
				if (this.attrs[10] <= 0) {
					final int roll = randomPercent();
					final int distance = Math.abs(Actor.player.posX - this.posX);
					if (roll < this.attrs[13]) {
						if (Actor.recoverTimer <= 0 && !this.isAttacking(Actor.leftNeighbor) && !this.isAttacking(Actor.rightNeighbor)) {
							this.chooseEnemyAttack();
						}
						break;
					}
					if (roll < this.attrs[13] + this.attrs[17]) {
						if (distance < 24576 && this.hasClearRun(4, false) && (this.isAnimationDone() || this.animId == 107)) {
							this.setAnimation(67);
						}
						break;
					}
					if (roll < this.attrs[13] + this.attrs[17] + this.attrs[16]) {
						if (distance > 12288 && this.hasClearRun(4, true) && (this.isAnimationDone() || this.animId == 107)) {
							this.setAnimation(66);
						}
						break;
					}
					this.setTimer(7);
				}
				break;
			}
			case 2: {
				this.performAttack(91, 0, 30);
				break;
			}
			case 4: {
				if (this.isTrackedInRange(12800)) {
					this.setAnimation(107);
					this.phaseTimer = 0;
					this.setTimer(7);
					break;
				}
				this.state = 2;
				this.phaseTimer = 2;
				break;
			}
			case 6: {
				this.setAnimation(68);
				if (this.isAnimationDone()) {
					this.phaseTimer = 0;
					this.setTimer(7);
				}
				break;
			}
			case 7: {
				this.setAnimation(87);
				if (this.isAnimationDone()) {
					this.phaseTimer = 0;
					this.setTimer(7);
				}
				break;
			}
			// Ranged phase 8: with shots left, the target at least two tiles away and the enemy on
			// screen, it fires. Close targets are engaged in melee. Out of shots, it waits 20
			// ticks and reloads 3.
			case 8: {
				this.setAnimation(107);
				if (this.attrs[10] > 0) {
					--this.attrs[10];
					this.setAnimation(107);
					break;
				}
				final int distance2 = Math.abs(Actor.player.posX - this.posX);
				if (this.attrs[14] > 0 && distance2 >= 8192 && this.hasViewFlag(4)) {
					this.phaseTimer = 9;
					break;
				}
				if (distance2 < 8192) {
					this.phaseTimer = 0;
					this.attrs[10] = 1;
					break;
				}
				this.attrs[10] = 20;
				this.attrs[14] = 3;
				break;
			}
			// The projectile starts 16 units ahead and links to the shooter, which it ignores
			// until reflected.
			case 9: {
				this.setAnimation(99);
				if (this.frame == 6) {
					final int[] array2 = { this.flags & 0x1 };
					int x = this.posX >> 8;
					if ((this.flags & 0x1) == 0x0) {
						x += 16;
					}
					else {
						x -= 16;
					}
					new Actor(196622, 0, x, this.posY >> 8, array2).linked = this;
				}
				if (this.isAnimationDone()) {
					this.phaseTimer = 11;
					this.setTimer(21);
					--this.attrs[14];
				}
				break;
			}
			case 11: {
				this.setAnimation(100);
				--this.attrs[10];
				if (this.attrs[10] <= 0) {
					this.phaseTimer = 8;
				}
				break;
			}
			// Rear strike ordered by the player's 77: 74 hits for 40 at frame 2.
			case 12: {
				this.setAnimation(74);
				if (this.frame == 2 && this.subFrame == 0) {
					this.hitPlayer(40);
				}
				if (this.isAnimationDone()) {
					this.phaseTimer = 4;
					Actor.recoverTimer = 6;
				}
				break;
			}
			case 13: {
				this.setAnimation(77);
				if (this.isAnimationDone()) {
					this.setAnimation(107);
					this.turnToward(Actor.player);
					this.phaseTimer = 4;
					Actor.recoverTimer = 6;
				}
				break;
			}
			case 14: {
				this.performAttack(69, 0, 30);
				break;
			}
			case 15: {
				this.performAttack(70, 2, 30);
				break;
			}
			case 16: {
				this.performAttack(79, 0, 20);
				break;
			}
			case 17: {
				this.performAttack(78, 2, 30);
				break;
			}
		}
	}
	
	/**
	 * Command entry for GameScreen. A spawner in state 0 produces one mine (attrs[4] of 4 or more)
	 * or one enemy; in state 1 it starts value waves. Traps pass value to applyAnimCommand, and
	 * type 19 hides on 0 and shows otherwise.
	 */
	public void trigger(final int value)
	{
		switch (this.type) {
			case 5: {
				if (this.linked == null) {
					GameScreen.playSound(7);
					if (this.state == 0) {
						if (this.attrs[4] >= 4) {
							final int[] array = { this.attrs[4] - 4, this.posX >> 8, this.posX >> 8 };
							this.linked = new Actor(196621, 17, this.posX >> 8, this.posY >> 8, array);
							final int[] array2 = { 5, 1073741824, 1 };
							new Actor(12, 14, this.posX >> 8, this.posY >> 8, array2);
						}
						else {
							this.linked = new Actor(458754, 0, this.posX >> 8, (this.posY >> 8) - 8, this.attrs);
							final int[] array3 = { 2, 1073741824, 1 };
							new Actor(12, 14, this.posX >> 8, this.posY >> 8, array3);
						}
					}
					if (this.state == 1) {
						this.state = 2;
						this.health = value;
					}
				}
				break;
			}
			case 6:
			case 131079:
			case 131080: {
				this.applyAnimCommand(value);
				break;
			}
			case 19: {
				if (value == 0) {
					this.flags |= 0x800000;
					break;
				}
				this.flags &= 0xFF7FFFFF;
				break;
			}
		}
	}
	
	/**
	 * Hidden actors cast no shadow. Free actors scan down from one row above the feet for floor,
	 * and drawing stops at the map edge. Grounded ones use the tile below. Frame 1 is used when
	 * the gap is at least 3584.
	 */
	private void drawShadow(final Graphics graphics)
	{
		if ((this.flags & 0x800000) != 0x0) {
			return;
		}
		final int x = this.posX;
		int groundY;
		if (this.type == 20 || this.attrs[0] == 0 || (this.flags & 0x40000) != 0x0) {
			final int col = this.posX + 2048 >> 12;
			int row = (this.posY >> 12) - 1;
			while (true) {
				final int tile = tileAt(col, row);
				if (tile == -1) {
					return;
				}
				if (!isBlockingTile(tile)) {
					final int tile2 = tileAt(col - 1, row);
					if (tile2 == -1) {
						return;
					}
					if (!isBlockingTile(tile2)) {
						++row;
						continue;
					}
				}
				groundY = (row << 12) + 2048;
				break;
			}
		}
		else {
			groundY = (this.posY & 0xFFFFF000) + 4096 + 2048;
		}
		final int frameIdx = (groundY - this.posY >= 3584) ? 1 : 0;
		final int sx = 0 + (x >> 8) * 5 / 8 + (Actor.camera.posX >> 8) * 5 / 8;
		final int sy = 10 + (groundY >> 8) * 5 / 8 + (Actor.camera.posY >> 8) * 5 / 8;
		GameScreen.levelFrames[12].paintIndex(graphics, frameIdx, sx, sy - 2, 0, 0, 0);
	}
	
	/**
	 * Hidden actors draw nothing. Traps draw attrs[6] copies spaced attrs[7] apart, and zones are
	 * invisible apart from a hint zone's sprite.
	 */
	public void draw(final Graphics graphics)
	{
		if ((this.flags & 0x800000) != 0x0) {
			return;
		}
		switch (this.type) {
			case 6:
			case 131079:
			case 131080: {
				final int posX = this.posX;
				for (int i = 0; i < this.attrs[6]; ++i) {
					this.drawSprite(graphics);
					this.posX += this.attrs[7];
				}
				this.posX = posX;
				return;
			}
			case 10: {
				this.drawRope(graphics);
				return;
			}
			case 11: {
				// A type 11 actor using level frame set 15 with animation 2 is hidden while a
				// neighbour is within six tiles.
				if (this.sprite == GameScreen.levelFrames[15] && this.animId == 2 && ((Actor.leftNeighbor != null && Math.abs(Actor.leftNeighbor.posX - Actor.player.posX) < 24576) || (Actor.rightNeighbor != null && Math.abs(Actor.rightNeighbor.posX - Actor.player.posX) < 24576))) {
					return;
				}
				break;
			}
			// Type 19 falls through to type 20 drawing only while GameScreen.hintsOn is true.
			case 19: {
				if (!GameScreen.hintsOn) {
					return;
				}
			}
			case 20: {
				// The shadow is placed as if the next frame offset were applied, and the position
				// and deltas are then restored.
				if ((this.flags & 0x4000000) != 0x0 && GameScreen.shadowLevel >= 0) {
					final int posX2 = this.posX;
					final int posY = this.posY;
					final int deltaX = this.deltaX;
					final int deltaY = this.deltaY;
					this.applyVelocity();
					this.drawShadow(graphics);
					this.posX = posX2;
					this.posY = posY;
					this.deltaX = deltaX;
					this.deltaY = deltaY;
				}
				this.sprite.paletteIndex = this.phaseTimer;
				this.drawSprite(graphics);
				this.sprite.paletteIndex = 0;
				return;
			}
			case 196622: {
				this.sprite.paletteIndex = 6;
				this.drawSprite(graphics);
				this.sprite.paletteIndex = 0;
				return;
			}
			// The player and enemies are drawn 2048 lower, matching getBounds; enemies use their
			// class as palette.
			case 262145: {
				this.drawShadow(graphics);
				this.posY += 2048;
				this.sprite.setPalette(0);
				this.drawSprite(graphics);
				this.posY -= 2048;
				return;
			}
			case 458754: {
				this.drawShadow(graphics);
				this.sprite.paletteIndex = this.attrs[8];
				this.posY += 2048;
				this.drawSprite(graphics);
				this.posY -= 2048;
				this.sprite.paletteIndex = 0;
				return;
			}
			case 524306: {
				if (!GameScreen.hintsOn) {
					return;
				}
				if (this.phaseTimer == 1 && this.sprite != null) {
					final int posX3 = this.posX;
					this.posX = this.attrs[2];
					final int posY2 = this.posY;
					this.posY = this.attrs[3];
					this.drawSprite(graphics);
					this.posX = posX3;
					this.posY = posY2;
				}
			}
			case 524304:
			case 524305: {
				return;
			}
			default: {
				break;
			}
		}
		this.drawSprite(graphics);
	}
	
	/**
	 * A value of -1 is treated as off the map: solid for isSolidTile and the end of the shadow
	 * scan.
	 */
	private static int tileAt(final int x, final int y)
	{
		return GameScreen.getTile(x, y);
	}
	
	/**
	 * Only tile 8 counts as floor for standing, landing and ledges.
	 */
	private static final boolean isBlockingTile(final int tile)
	{
		if (tile == 8) {
			return true;
		}
		return false;
	}
	
	/**
	 * Off-map cells also block movement and headroom, but not standing.
	 */
	private static final boolean isSolidTile(final int tile)
	{
		if (tile == 8) {
			return true;
		}
		if (tile == -1) {
			return true;
		}
		return false;
	}
	
	/**
	 * Reduces the angle to 0 to 359 and mirrors values above 180 to 360 - angle, so only entries 0
	 * to 180 are read. For example, -30 becomes 330 and reads entry 30.
	 */
	public static int sin(final int degrees)
	{
		int angle = degrees % 360;
		if (angle < 0) {
			angle += 360;
		}
		if (angle <= 180) {
			return Actor.sinTable[angle];
		}
		return Actor.sinTable[360 - angle];
	}
	
	/**
	 * cos(degrees) is sin(90 - degrees), e.g. cos(0) reads entry 90.
	 */
	public static int cos(final int degrees)
	{
		return sin(90 - degrees);
	}
	
	/**
	 * Layout: 12 header ints (id, position, offsets, flags, state, phaseTimer, health,
	 * animation) followed by attrs.
	 */
	public int[] saveState()
	{
		int n = 0;
		if (this.attrs != null) {
			n = this.attrs.length;
		}
		final int[] array = new int[12 + n];
		array[0] = this.id;
		array[1] = this.posX;
		array[2] = this.posY;
		array[3] = this.deltaX;
		array[4] = this.deltaY;
		array[5] = this.flags;
		array[6] = this.state;
		array[7] = this.phaseTimer;
		array[8] = this.health;
		array[9] = this.animId;
		array[10] = this.frame;
		array[11] = this.subFrame;
		for (int i = 0; i < n; ++i) {
			array[12 + i] = this.attrs[i];
		}
		return array;
	}
	
	/**
	 * id (array[0]) is not restored. attrs must be at least as long as the saved tail.
	 */
	public void loadState(final int[] array)
	{
		this.posX = array[1];
		this.posY = array[2];
		this.deltaX = array[3];
		this.deltaY = array[4];
		this.flags = array[5];
		this.state = array[6];
		this.phaseTimer = array[7];
		this.health = array[8];
		this.animId = array[9];
		this.frame = array[10];
		this.subFrame = array[11];
		// A snapshot of an actor without attrs has 12 entries, so nothing is copied.
		final int n = array.length - 12;
		for (int i = 0; i < n; ++i) {
			this.attrs[i] = array[12 + i];
		}
	}
	
	/**
	 * Candidates are visible, alive, within a tile vertically, not hanging, and either carry flag
	 * 0x40000000 or are near the player. The nearest on each side wins, but a current pick that is
	 * winding up (92 to 94) is kept.
	 */
	public static void findNeighbors()
	{
		Actor.leftNeighbor = null;
		Actor.rightNeighbor = null;
		for (int i = 0; i < GameScreen.enemyCount; ++i) {
			final Actor actor = GameScreen.enemySprites[i];
			if ((actor.flags & 0x800000) == 0x0 && ((actor.flags & 0x40000000) != 0x0 || actor.hasViewFlag(1)) && actor.health > 0 && Math.abs(Actor.player.posY - actor.posY) <= 4096 && actor.state != 11) {
				if (Actor.player.posX > actor.posX) {
					if (Actor.leftNeighbor == null || (Actor.leftNeighbor.posX < actor.posX && Actor.leftNeighbor.animId != 92 && Actor.leftNeighbor.animId != 93 && Actor.leftNeighbor.animId != 94)) {
						Actor.leftNeighbor = actor;
					}
				}
				else if (Actor.rightNeighbor == null || (Actor.rightNeighbor.posX > actor.posX && Actor.rightNeighbor.animId != 92 && Actor.rightNeighbor.animId != 93 && Actor.rightNeighbor.animId != 94)) {
					Actor.rightNeighbor = actor;
				}
			}
		}
		if ((Actor.player.flags & 0x1) != 0x0) {
			final Actor leftNeighbor = Actor.leftNeighbor;
			Actor.leftNeighbor = Actor.rightNeighbor;
			Actor.rightNeighbor = leftNeighbor;
		}
	}
	
	/**
	 * Does nothing in the minigame. Combat continues while an enemy is within 1.5 tiles vertically
	 * and about 11 horizontally, an unbroken container is on screen, or a mine is chasing or
	 * recoiling.
	 */
	public static void exitCombatIfClear()
	{
		if (GameScreen.isMinigame) {
			return;
		}
		for (int i = 0; i < GameScreen.enemyCount; ++i) {
			final Actor actor = GameScreen.enemySprites[i];
			if (Math.abs(Actor.player.posY - actor.posY) <= 6144 && Math.abs(Actor.player.posX - actor.posX) <= 46080) {
				return;
			}
		}
		for (int j = 0; j < GameScreen.worldSpriteCount; ++j) {
			final Actor actor2 = GameScreen.worldSprites[j];
			if (actor2.type == 15 && actor2.state != 3 && actor2.hasViewFlag(4)) {
				return;
			}
		}
		for (int k = 0; k < GameScreen.worldSpriteCount; ++k) {
			final Actor actor3 = GameScreen.worldSprites[k];
			if (actor3.type == 196621 && (actor3.state == 2 || actor3.state == 6)) {
				return;
			}
		}
		// Leaving combat: from crouch to the low stance, on foot through 63, and back to 47 on a
		// rope.
		if ((Actor.player.flags & 0x80000) != 0x0) {
			Actor.player.clearActionQueue();
			if ((Actor.player.flags & 0x40000) == 0x0) {
				if (Actor.player.state == 40) {
					Actor.player.flags |= 0x20000;
					Actor.player.setAnimation(17);
					Actor.player.state = 1;
				}
				else {
					Actor.player.setActionState(63, 1);
				}
			}
			else {
				Actor.player.setAnimation(47);
				Actor.player.state = 1;
			}
		}
	}
	
	/**
	 * Mine. A strike can hit it once its cooldown is over: it needs overlapping boxes and the
	 * player either facing it or using 74 facing away. Each hit knocks off one health point and
	 * makes it recoil. When health runs out it falls until it hits something solid, plays out and
	 * is removed.
	 */
	public void updateMine()
	{
		if (Actor.paused) {
			return;
		}
		final int[] playerBounds = Actor.player.getBounds();
		this.getBounds();
		if (this.phaseTimer > 0) {
			--this.phaseTimer;
		}
		if (this.phaseTimer <= 0 && intersects(this.bounds, playerBounds) && Actor.player.isStriking() && (Actor.player.isInFrontOf(this) ^ (Actor.player.animId == 74))) {
			final int[] array = { 0, 1073741824, 1 };
			new Actor(12, 17, this.posX >> 8, this.posY >> 8, array);
			--this.health;
			if (this.health > 0) {
				this.state = 6;
				this.phaseTimer = 7;
			}
			else {
				GameScreen.playSound(18);
				this.state = 4;
			}
		}
		// Contact uses the player box shrunk by half a tile on each side, while strikes use the
		// full box.
		playerBounds[0] += 2048;
		playerBounds[2] -= 2048;
		playerBounds[1] += 2048;
		playerBounds[3] -= 2048;
		switch (this.state) {
			// Waits until on screen and records its home x.
			case 0: {
				this.setAnimation(1);
				if (this.hasViewFlag(4)) {
					this.attrs[4] = this.posX;
					this.state = 2;
				}
				break;
			}
			// Returns home at 768 per axis per tick, snapping when within 1024 of it.
			case 1: {
				int stepX = 768;
				int stepY = 768;
				if (Math.abs(this.attrs[4] - this.posX) < 1024 && Math.abs(this.attrs[3] - this.posY) < 1024) {
					this.posX = this.attrs[4];
					this.posY = this.attrs[3];
					this.state = 0;
					break;
				}
				if (this.attrs[4] < this.posX) {
					stepX = -stepX;
				}
				if (this.attrs[3] < this.posY) {
					stepY = -stepY;
				}
				if (stepX < 0) {
					this.flags |= 0x1;
				}
				else {
					this.flags &= 0xFFFFFFFE;
				}
				this.posX += stepX;
				this.posY += stepY;
				break;
			}
			// Chases a point a tile above the player at 1024 per axis per tick. It hits for 20 and
			// heads home on contact, or when more than about eight tiles horizontally or ten
			// vertically away.
			case 2: {
				if (intersects(this.bounds, playerBounds)) {
					Actor.player.takeHit(20);
					this.state = 1;
					break;
				}
				this.setAnimation(1);
				int stepX2 = 1024;
				int stepY2 = 1024;
				final int targetY = Actor.player.posY - 4096;
				if (Actor.player.posX < this.posX) {
					stepX2 = -stepX2;
				}
				if (targetY < this.posY) {
					stepY2 = -stepY2;
				}
				if (stepX2 < 0) {
					this.flags |= 0x1;
				}
				else {
					this.flags &= 0xFFFFFFFE;
				}
				this.posX += stepX2;
				this.posY += stepY2;
				if (Math.abs(this.posX - Actor.player.posX) <= 33280 && Math.abs(this.posY - targetY) <= 40960) {
					break;
				}
				this.state = 1;
				break;
			}
			case 4: {
				this.setAnimation(2);
				if (isSolidTile(tileAt(this.posX >> 12, this.posY >> 12))) {
					this.state = 5;
				}
				else {
					if ((this.flags & 0x1) == 0x0) {
						this.posX -= 256;
					}
					else {
						this.posX += 256;
					}
					this.posY += 2048;
				}
				Actor.deferredRelease = true;
				break;
			}
			case 5: {
				this.setAnimation(2);
				if (this.isAnimationDone()) {
					GameScreen.removeSprite(this);
				}
				break;
			}
			// Recoil moves away from the player by 1792 and up by 768 per tick.
			case 6: {
				int stepX3 = 1792;
				final int stepY3 = -768;
				this.setAnimation(1);
				if (this.phaseTimer <= 0) {
					this.state = 0;
				}
				if (Actor.player.posX > this.posX) {
					stepX3 = -stepX3;
				}
				this.posX += stepX3;
				this.posY += stepY3;
				break;
			}
		}
	}
	
	/**
	 * Projectile. A strike from a player facing it reflects it (state 2) so it can hit its
	 * shooter; a block destroys it. It moves 2304 per tick and expires 12.5 tiles from the player.
	 */
	public void updateProjectile()
	{
		if (Actor.paused) {
			return;
		}
		final int[] playerBounds = Actor.player.getBounds();
		this.getBounds();
		playerBounds[0] += 2048;
		playerBounds[2] -= 2048;
		playerBounds[1] += 2048;
		playerBounds[3] -= 2048;
		if (intersects(this.bounds, playerBounds) && Actor.player.isInFrontOf(this)) {
			if (Actor.player.isStriking() && this.state == 0) {
				this.flags ^= 0x1;
				this.state = 2;
			}
			else if (Actor.player.isBlocking()) {
				this.state = 1;
			}
		}
		switch (this.state) {
			// Hitting the player costs 50; otherwise the code continues into the enemy hit test
			// and movement below.
			case 0: {
				if (intersects(this.bounds, playerBounds)) {
					Actor.player.takeHit(50);
					this.state = 1;
					break;
				}
			}
			case 2: {
				for (int i = 0; i < GameScreen.enemyCount; ++i) {
					if (GameScreen.enemySprites[i].hasViewFlag(1) && (GameScreen.enemySprites[i] != this.linked || this.state != 0)) {
						final int[] enemyBounds = GameScreen.enemySprites[i].getBounds();
						enemyBounds[0] += 2048;
						enemyBounds[2] -= 2048;
						enemyBounds[1] += 2048;
						enemyBounds[3] -= 2048;
						if (intersects(this.bounds, enemyBounds)) {
							GameScreen.enemySprites[i].takeHit(1000);
							this.state = 1;
							break;
						}
					}
				}
				this.setAnimation(101);
				if ((this.flags & 0x1) == 0x0) {
					this.posX += 2304;
				}
				else {
					this.posX -= 2304;
				}
				if (Math.abs(this.posX - Actor.player.posX) > 51200) {
					this.state = 1;
				}
				break;
			}
			// The impact uses the flight animation to its end, then spawns the effect and removes
			// itself.
			case 1: {
				this.setAnimation(101);
				if (this.isAnimationDone()) {
					final int[] array = { 1, (this.flags & 0x1) | 0x40000000, 1 };
					new Actor(12, 14, this.posX >> 8, (this.posY >> 8) - 8 - 24, array);
					GameScreen.removeSprite(this);
				}
				break;
			}
		}
	}
	
	public boolean isStriking()
	{
		if (this.animId != 69 && this.animId != 74 && this.animId != 70 && this.animId != 71 && this.animId != 73 && this.animId != 78 && this.animId != 72 && this.animId != 59) {
			return false;
		}
		return true;
	}
	
	public boolean isBlocking()
	{
		if (this.animId != 85 && this.animId != 86) {
			return false;
		}
		return true;
	}
	
	/**
	 * Returns 0 for no push, 1 to push the player off the enemy, and 2 to push the enemy off the
	 * player. On a rope only enemies within two tiles on both axes count.
	 */
	public int pushMode()
	{
		if ((Actor.player.flags & 0x40000) != 0x0) {
			if (Math.abs(this.posX - Actor.player.posX) > 8192) {
				return 0;
			}
			if (Math.abs(this.posY - Actor.player.posY) > 8192) {
				return 0;
			}
		}
		if (this.animId == 74 || this.animId == 95 || this.animId == 77) {
			return 0;
		}
		final int playerAnim = Actor.player.animId;
		if (playerAnim == 44 || playerAnim == 85 || playerAnim == 86) {
			return 2;
		}
		if (Actor.player.state == 45 || playerAnim == 77 || playerAnim == 83 || playerAnim == 84 || playerAnim == 52 || playerAnim == 53 || playerAnim == 54 || playerAnim == 48 || playerAnim == 49 || playerAnim == 42 || playerAnim == 44 || playerAnim == 78 || playerAnim == 36 || playerAnim == 102 || playerAnim == 45) {
			return 0;
		}
		if (playerAnim == 70 || playerAnim == 69 || playerAnim == 75 || playerAnim == 79 || playerAnim == 103) {
			return 0;
		}
		if (playerAnim == 74) {
			if (this == Actor.leftNeighbor) {
				return 0;
			}
			return 2;
		}
		return 1;
	}
	
	/**
	 * With backward false, walks columns toward decreasing x when flag 0x1 is clear and toward
	 * increasing x when it is set; backward reverses this. Each column needs floor under the feet
	 * and three free rows above it.
	 */
	public boolean hasClearRun(final int length, final boolean backward)
	{
		int col = this.posX >> 12;
		int step = 1;
		if ((this.flags & 0x1) == 0x0) {
			step = -1;
		}
		final int row = (this.posY >> 12) + 1;
		if (backward) {
			step = -step;
		}
		for (int i = 0; i < length; ++i) {
			if (!isBlockingTile(tileAt(col, row))) {
				return false;
			}
			if (isSolidTile(tileAt(col, row - 1))) {
				return false;
			}
			if (isSolidTile(tileAt(col, row - 2))) {
				return false;
			}
			if (isSolidTile(tileAt(col, row - 3))) {
				return false;
			}
			col += step;
		}
		return true;
	}
	
	/**
	 * Class 1 has 40, class 2 has 70, class 8 has 200, and the rest have 100.
	 */
	private int maxHealth()
	{
		switch (this.attrs[8]) {
			case 1: {
				return 40;
			}
			case 2: {
				return 70;
			}
			case 8: {
				return 200;
			}
			default: {
				return 100;
			}
		}
	}
	
	/**
	 * Maps GameScreen.random to 0 to 99 for the percentage rolls.
	 */
	public static int randomPercent()
	{
		return Math.abs(GameScreen.random.nextInt()) % 100;
	}
	
	/**
	 * A percentage: 0 never passes, 100 and up always do.
	 */
	public static boolean rollChance(final int percent)
	{
		return randomPercent() < percent;
	}
}
