/*
 * Drives a boss enemy of one of two kinds: a single floating body (KIND_FLOAT), or a body with up
 * to three companions held in slots (KIND_FLY). setKind sets health and the resting and dive
 * heights. Each update then applies any pending mode, moves the body through a cycle of modes 0,
 * 2, 10 and 1, fires shots, and tests the main ball and other balls against hit rectangles. render
 * draws the sprite and a health bar. When health reaches zero the boss is marked defeated, spawns
 * one burst of effects and clears alive a few calls later. saveState and loadState add their
 * fields after the parent's, in matching order.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class EnemySprite extends Bullet {

	private static final byte BASE_SPEED = 10;
	private int targetX, targetY;
	/**
	 * limitY is where the current vertical move stops. restY is the resting height and startY the
	 * low point of a dive; setKind sets both.
	 */
	private int limitY, restY, startY;
	private int g_savegamemode;
	private int g_counter;
	/**
	 * Pixels moved per vertical step.
	 */
	private int stepY;
	public int health;
	private static final byte STEP_DELAY = 10;
	private static final byte DEATH_FRAMES = 5;
	/**
	 * Base health; setKind doubles it to 250 in challenge mode.
	 */
	private static final short DEFAULT_HEALTH = 125;
	private int maxHealth;
	public boolean defeated;
	public int deathFrames;

	public static final byte MODE_BASE = 30;
	public static final byte KIND_FLOAT = 50;
	public static final byte KIND_FLY = 51;

	private static boolean hardMode;
	private static final byte BAR_WIDTH = 102;
	/**
	 * Evaluates to 5.
	 */
	private static final int BAR_HEIGHT = Math.min(10, 5);
	/**
	 * Index 0 colours the bar frame and index 1 the fill, matching the two passes in render.
	 */
	private static final int[] BAR_COLORS = { 0xFFFF00, 0x009292 };
	private static final byte ATTACK_RANGE = 25;
	private static final byte ATTACK_SIZE = 22;
	private int ticks;
	private int swingX;
	private int swingY;
	/**
	 * Ball boxes for the floating kind outside mode 1, as {x, y, w, h} from the body's top-left.
	 * Box 0 is the top, box 1 the left side and box 2 the right side, and checkPlayerHit bounces
	 * the ball differently for each.
	 */
	private static final byte[][] HIT_BOXES = { { 14, 8, 21, 16 }, { 6, 20, 8, 22 }, { 35, 20, 8, 22 } };
	/**
	 * The single box used while in mode 1.
	 */
	private static final byte[] BOSS_HIT_BOX = new byte[] { 21, 33, 30, 22 };
	// sprite hit rectangle
	private static int hitX = -1;
	private static int hitY = -1;
	private static int hitW = -1;
	private static int hitH = -1;
	// ball hit rectangle
	private static int ballX = -1;
	private static int ballY = -1;
	private static int ballW = -1;
	private static int ballH = -1;
	private static final byte SLOT_COUNT = 3;
	// per slot: [0] pair step, [1] route, [2] route frame, [3] active flag
	private int[][] slots;
	private static final byte KIND_NONE = 0;
	private static final byte KIND_SOLO = 1;
	private int rnd;
	/**
	 * Companion animation routes. Route 0 alternates two tiles; route 1 steps through tiles 1 to 5
	 * and back, and drawSlots uses the absolute value as the tile index.
	 */
	private final byte[][] ROUTE_TABLE = new byte[][] {
			new byte[] { 0, 1 },
			new byte[] { 1, 2, 3, 4, 5, -4, -3, -2 },
	};
	private final int drawOrder;
	private final byte[][] DRAW_OFFSETS;
	private final byte[][] ATTACK_OFFSETS;

	public EnemySprite(GameEngine g) {
		super(g);
		drawOrder = 80;
		// Indexed by companion tile id; row 0 is the x nudge and row 1 the y nudge.
		DRAW_OFFSETS = new byte[][] { { 0, 1, 0, 1, 0, 2, 1, 0 }, { 0, 1, 2, 3, 3, 3, 2, 1 } };
		// Indexed by the body's currentFrame, 0 to 9, in drawSwarm; row 0 is x and row 1 is y.
		ATTACK_OFFSETS = new byte[][] { { 0, 0, 0, 9, 13, 12, 0, 7, 6, 7 }, { 0, 3, 0, 0, -2, 4, 6, 5, 1, 0 } };
	}

	/**
	 * Resets health and the defeat flag, then picks heights per kind. hardMode is static, so the
	 * last call decides it for every instance. restY lies a fifth of the screen below the top of
	 * play plus the body height; startY lies a fifth of the screen above the bottom paddle.
	 */
	public void setKind(byte kind) {
		maxHealth = DEFAULT_HEALTH;
		hardMode = false;
		if (GameEngine.gameMode == GameEngine.MODE_CHALLENGE) {
			hardMode = true;
			maxHealth *= 2;
		}
		health = maxHealth;
		defeated = false;
		// STEP_DELAY (10) doubles here as the first state, the same value the movers treat as
		// descending mode 10.
		byte state = STEP_DELAY;
		int x = 120;
		int y = -1;
		boolean flipX = false;
		switch (kind) {
		case KIND_FLOAT:
			SpriteLayout.setChristmasBeerBossSize(0);
			restY = GameMap.playTop + SpriteLayout.BOSS_HEIGHT + GameMap.screenH / 5;
			startY = PlayerUnit.bottomPaddleY - GameMap.screenH / 5;
			y = -5;
			limitY = restY;
			stepY = 5;
			break;
		case KIND_FLY:
			SpriteLayout.setChickenBossSize(0);
			restY = GameMap.playTop + SpriteLayout.BOSS_HEIGHT + GameMap.screenH / 5;
			startY = PlayerUnit.bottomPaddleY - GameMap.screenH / 5;
			y = -5;
			limitY = restY;
			stepY = 5;
			slots = new int[SLOT_COUNT][4];
			break;
		default:
			break;
		}
		// Centres the body on x 120 and shifts y down by half the body height.
		super.init(state, x - SpriteLayout.BOSS_WIDTH / 2, y + SpriteLayout.BOSS_HEIGHT / 2, kind, flipX);
	}

	/**
	 * Runs at the start of each live update. On a change it restarts ticks and frameIndex, which
	 * keeps frameIndex inside the 4-entry frame arrays after mode 2's 8-entry one. Entering mode 2
	 * moves each active companion onto route 1, with its route frame offset by its slot index.
	 */
	protected void applyPendingState() {
		if (pendingMode == mode) {
			return;
		}

		frameIndex = 0;
		mode = pendingMode;
		ticks = 0;
		switch (mode) {
		case 2:
			switch (kind) {
			case KIND_FLY:
				for (int i = 0; i < slots.length; i++) {
					if (slots[i][3] == 0x01) {
						slots[i][1] = 0x01;
						slots[i][2] = i;
					}
				}
				break;
			}
			break;
		}
	}

	/**
	 * Defeat is checked before movement. The call that first sees health at zero sets defeated and
	 * skips movement; after that only the death counter runs.
	 */
	public void update() {
		if (defeated) {
			++deathFrames;
			// deathFrames counts 1 to 5 before alive clears, so this burst fires once, at 3.
			if (deathFrames % 3 == 0) {
				targetX = drawX - 20;
				targetY = drawY - SpriteLayout.BOSS_HEIGHT - 20;
				for (int i = 0; i < 6; i++) {
					// r lands in 0..999.
					int r = Math.abs(GameEngine.random.nextInt() / 1000 % 1000);
					// Six effects form a grid. Columns are 0, 20 and 40 by i % 3, rows are 0, 30
					// and 60 by i / 2, plus jitter of 12 to 30 across and 12 to 24 down. For i = 4
					// and r = 7: x = targetX + 20 + 30 and y = targetY + 60 + 18.
					int x = targetX + (i % 3) * 20 + (r % 4 + 2) * 6;
					int y = targetY + (i / 2) * 30 + (r % 3 + 2) * 6;
					GameEngine.spawnEffect(false, r % 6, x, y, 25, -1);
				}
			}
			if (deathFrames == DEATH_FRAMES) {
				alive = false;
			}
		} else if (health <= 0) {
			defeated = true;
			deathFrames = 0;
			// stop the ball
			game.ball.active = false;
			game.ball.arrived = true;
			requestState((byte) 0);
		}

		if (alive && !defeated) {
			applyPendingState();
			switch (kind) {
			case KIND_FLOAT:
				updateMovement();
				SpriteLayout.setChristmasBeerBossSize(currentFrame);
				// Other balls are tested against the body inset by 10 pixels on every side.
				checkProjectileHits(drawX + 10, (drawY - SpriteLayout.BOSS_HEIGHT + 10),
						SpriteLayout.BOSS_WIDTH - 20, SpriteLayout.BOSS_HEIGHT - 20);
				if (checkPlayerHit()) {
					game.ball.pushing = false;
					health = Math.max((health - 10), 0);
					// On a ball hit: 10 damage and a 4-pixel shove with signs taken from rnd. For
					// rnd = 742, 742 % 500 = 242, so both x and y move +4.
					rnd = Math.abs(GameEngine.random.nextInt() / 1000 % 1000);
					game.ball.posX = game.ball.posX + 4 * ((rnd % 500) > 300 ? (-1) : 1);
					game.ball.posY = game.ball.posY + 4 * ((rnd % 500) < 200 ? (-1) : 1);
				}
				break;
			case KIND_FLY:
				updateSwarm();
				SpriteLayout.setChickenBossSize(0);
				checkProjectileHits(drawX + 10, (drawY - SpriteLayout.BOSS_HEIGHT + 10),
						SpriteLayout.BOSS_WIDTH - 20, SpriteLayout.BOSS_HEIGHT - 20);
				if (checkHitSimple()) {
					game.ball.pushing = false;
					health = Math.max((health - 10), 0);
					rnd = Math.abs(GameEngine.random.nextInt() / 1000 % 1000);
					game.ball.posX = game.ball.posX + 4 * ((rnd % 500) > 300 ? (-1) : 1);
					game.ball.posY = game.ball.posY + 4 * ((rnd % 500) < 200 ? (-1) : 1);
				}
				// Must stay after checkHitSimple. checkProjectileHits also writes ballX..ballH, so
				// calling this earlier would test the slots against a leftover rectangle.
				checkSlotHit();
				break;
			}
		}
	}

	public void render() {
		if (!alive) {
			return;
		}
		switch (kind) {
		case KIND_FLOAT:
			drawFrame();
			break;
		case KIND_FLY:
			drawSwarm();
			break;
		}
		// health bar: frame first, then the fill
		int barX = 69;
		int barY = GameMap.playTop + 3 + BAR_HEIGHT;
		for (int i = 0; i < 2; i++) {
			// Pass 0 draws the 102-pixel frame at (69, barY). Pass 1 draws the fill one pixel in
			// and down, 101 wide, one pixel shorter, and scaled by health: 62 of 125 gives 101 *
			// 62 / 125 = 50.
			int barLen = BAR_WIDTH - 1 * i;
			if (i == 1 && health != maxHealth) {// the lower health, the shorter length
				barLen = barLen * health / maxHealth;
			}
			DrawQueue.addFilledShape((byte) 1, (barX + i), (barY + i), barLen,
					(BAR_HEIGHT - i), i != 0, 20, BAR_COLORS[i], 110);
		}
	}

	/**
	 * Per-tick mover for the floating kind. The first switch sets position and requests the next
	 * mode, and the second picks the animation frame and adds a small bob; ticks counts calls
	 * since the last mode change. The normal cycle is 0, 2, 0. With variant 2 it is 0, then 10
	 * down to startY, then 1 back up to restY, then 0.
	 */
	private void updateMovement() {
		rnd = Math.abs(GameEngine.random.nextInt() / 1000 % 1000);
		switch (mode) {
		case 0:
			drawX = baseX;
			drawY = baseY;
			// Hard mode waits 25 ticks here instead of 10.
			if (ticks >= (hardMode ? 25 : STEP_DELAY)) {
				if (variant == 2) {
					limitY = startY;
					requestState((byte) 10);
				} else {
					requestState((byte) 2);
				}
			}

			// fire
			int fireInterval = (hardMode ? 3 : 4);
			// Fires on ticks 1, 4, 7… with interval 3 or 1, 5, 9… with interval 4, only while
			// player.mode is non-zero. dx leans toward the player's side by 0 to 2.
			if ((GameEngine.player.mode != 0) && (ticks % fireInterval == 1)) {
				int aim = computeAim(baseX + 24, baseY - 13);
				int dx = ((GameEngine.player.baseX < baseX + 24) ? -1 : 1) * (Math.abs(rnd) % 3);
				int fx = drawX + 24;
				int fy = drawY;
				Puck shot = new Puck(game, (byte) 0);
				shot.reset(dx, 1, Math.abs(aim), (byte) 2, (byte) 2, fx, fy, false);
				GameEngine.balls.addElement(shot);
			}
			break;
		case 1:
			// Shakes around baseX - 15: left on even ticks and right on odd ones, by 24 to 40
			// pixels, with y offset by -12 to 15.
			drawX = baseX - 15 + (ticks % 2 == 0 ? -1 : 1) * (6 + rnd % 5) * 4;
			drawY = baseY + (5 - rnd % 10) * 3;

			dxTable = new byte[] { 0x00, -8, 0x00, -8 };
			dyTable = new byte[] { 0x00, 0x00, 0x04, 0x00 };

			// Holds still from tick 10 to 35. Otherwise, on even ticks, it rises stepY until
			// clamped at limitY, which ends the mode.
			if (ticks >= 10 && ticks <= 35) {
				drawX = baseX - 15;
				drawY = baseY + 15;
			} else if (ticks % 2 == 0) {
				drawX = drawX + dxTable[frameIndex];
				drawY = drawY + dyTable[frameIndex];
				baseY = baseY - stepY;
				if (baseY <= limitY) {
					baseY = limitY;
					requestState((byte) 0);
				}
			}

			// Drops one falling item at tick 20, above and right of the body.
			if (GameEngine.player.mode != 0 && ticks == 20) {
				int[] item = { drawX + 39, drawY - 35, 18, 0 };
				GameEngine.fallingItems.addElement(item);
			}
			break;
		case 2:
			// Swing path made of consecutive (x, y) pairs from POLY_POINTS[1], scaled to 25% and
			// stepping every two ticks. swingY is then pulled |swingX / 5| toward zero; a pair
			// (40, -80) gives swingX 10 and swingY -20 + 2 = -18.
			int[] pair = SpriteLayout.POLY_POINTS[1];
			int scale = 25;
			int step = (ticks / 2) % (pair.length / 2);
			swingX = scale * pair[step * 2 + 0] / 100;
			swingY = scale * pair[step * 2 + 1] / 100;
			swingY = swingY + ((swingY > 0) ? -1 : 1) * Math.abs(swingX / 5);
			// Exits only after at least four laps (one lap is pair.length ticks), on a tick that
			// is a multiple of pair.length, and while frameCount % 20 is in its first 11 values.
			if (ticks >= pair.length * 4
					&& ((ticks % pair.length == 0))
					&& (GameEngine.frameCount % 20) <= 10) {
				requestState((byte) 0);
			}
			if (ticks % 2 == 0) {
				drawX = baseX + swingX;
				drawY = baseY + swingY;
			} else {
				// Odd ticks add -2..2 of jitter.
				drawX = baseX + swingX + 2 - rnd % 5;
				drawY = baseY + swingY + 2 - rnd % 5;
			}
			break;
		case 10:
			// Descends stepY per tick. Reaching startY starts the rise in mode 1 with restY as the
			// new limit; reaching any other limit returns to mode 0.
			baseY = baseY + stepY;
			if (baseY >= limitY) {
				baseY = limitY;
				if (limitY == startY) {
					requestState((byte) 1);
					limitY = restY;
				} else {
					requestState((byte) 0);
				}
			}
			drawX = baseX;
			drawY = baseY;
			break;
		}

		switch (mode) {
		case 0:
		case 10:
			// Idle and descent use frames 0, 1, 0, 2 with a one-pixel bob, advancing every tick.
			frames = new byte[] { 0, 1, 0, 2 };
			currentFrame = frames[frameIndex];
			dxTable = new byte[] { 0, 0, 0, 1 };
			dyTable = new byte[] { 0, 1, 0, 1 };
			drawX = drawX + dxTable[frameIndex];
			drawY = drawY + dyTable[frameIndex];
			frameIndex++;
			frameIndex = frameIndex % frames.length;
			break;
		case 1:
			frames = new byte[] { 3, 4, 5, 4 };
			currentFrame = frames[frameIndex];
			frameIndex++;
			frameIndex = frameIndex % frames.length;
			break;
		case 2:
			frames = new byte[] { 0, 1, 0, 2 };
			currentFrame = frames[frameIndex];
			dxTable = new byte[] { 0, 0, 0, 1 };
			dyTable = new byte[] { 0, 1, 0, 1 };
			drawX = drawX + dxTable[frameIndex];
			drawY = drawY + dyTable[frameIndex];
			// During the swing the frame advances only on even ticks.
			if (ticks % 2 == 0) {
				frameIndex++;
				frameIndex = frameIndex % frames.length;
			}
			break;
		}
		ticks++;
	}

	private void drawFrame() {
		SpriteLayout.drawChristmasBeerBoss(drawX, drawY, currentFrame, flipped);
	}

	/**
	 * Only tests once the ball has arrived, using an 8x8 square around its centre against boxes
	 * measured from drawY - BOSS_HEIGHT. The first overlapping box wins. Mode 1 reverses both
	 * velocities; box 0 flips y only; boxes 1 and 2 force x left or right and flip y.
	 */
	private boolean checkPlayerHit() {
		if (!game.ball.arrived) {
			return false;
		}
		targetX = drawX;
		targetY = drawY - SpriteLayout.BOSS_HEIGHT;

		ballX = game.ball.posX - 4;
		ballY = game.ball.posY - 4;
		ballW = 8;
		ballH = 8;

		switch (mode) {
		case 1:
			hitX = targetX + BOSS_HIT_BOX[0];
			hitY = targetY + BOSS_HIT_BOX[1];
			hitW = BOSS_HIT_BOX[2];
			hitH = BOSS_HIT_BOX[3];
			if (DrawQueue.rectsOverlap(hitX, hitY, hitW, hitH, ballX, ballY, ballW, ballH)) {
				game.ball.velX = -game.ball.velX;
				game.ball.velY = -game.ball.velY;
				return true;
			}
			break;
		default:
			for (int i = 0; i < HIT_BOXES.length; i++) {
				hitX = targetX + HIT_BOXES[i][0];
				hitY = targetY + HIT_BOXES[i][1];
				hitW = HIT_BOXES[i][2];
				hitH = HIT_BOXES[i][3];
				if (DrawQueue.rectsOverlap(hitX, hitY, hitW, hitH, ballX, ballY, ballW, ballH)) {
					switch (i) {
					case 0:
						game.ball.velY = -game.ball.velY;
						break;
					case 1:
						game.ball.velX = -Math.abs(game.ball.velX);
						game.ball.velY = -game.ball.velY;
						break;
					case 2:
						game.ball.velX = Math.abs(game.ball.velX);
						game.ball.velY = -game.ball.velY;
						break;
					}
					return true;
				}
			}
			break;
		}
		return false;
	}

	// check projectile hits on the given rectangle
	private void checkProjectileHits(int hx, int hy, int hw, int hh) {
		for (int i = 0; i < GameEngine.balls.size(); i++) {
			Puck ball = (Puck) GameEngine.balls.elementAt(i);
			if (!ball.active || !ball.arrived) {
				continue;
			}
			switch (ball.kind) {
			// Only balls of kind 2 are tested; each hit does 5 damage and drops an item where the
			// ball was.
			case 2:
				ballX = ball.posX - 4;
				ballY = ball.posY - 4;
				ballW = 4 * 2;
				ballH = 4 * 2;
				if (DrawQueue.rectsOverlap(hx, hy, hw, hh, ballX, ballY, ballW, ballH)) {
					health = Math.max((health - 5), 0);
					int[] item = { ball.posX, ball.posY, 17, 0 };
					GameEngine.fallingItems.addElement(item);
					// i-- keeps the loop from skipping the element that shifts into index i.
					GameEngine.balls.removeElementAt(i--);
				}
				break;
			}
		}
	}

	/**
	 * Per-tick mover for the companion kind, with the same mode cycle as updateMovement.
	 * Differences: a 50-tick wait, slower firing, a 22% swing, descent only on even ticks and no
	 * shake in mode 1. It also launches companions and advances each active one along its route.
	 */
	private void updateSwarm() {
		rnd = Math.abs(GameEngine.random.nextInt() / 1000 % 1000);
		switch (mode) {
		case 0:
			drawX = baseX;
			drawY = baseY;
			if (ticks >= 50) {
				if (variant == 2) {
					limitY = startY;
					requestState((byte) 10);
				} else {
					requestState((byte) 2);
				}
			}
			// Activates slots 0, 1 and 2 on ticks 5, 23 and 41 when free, seeding each path step
			// from its slot index.
			if (ticks % 18 == 5) {
				int slot = ticks / 18;
				if (slots[slot][3] == 0) {
					slots[slot][3] = 1;
					slots[slot][0] = (slot * 3 + 1) % SpriteLayout.POLY_POINTS[1].length;
					slots[slot][1] = 0;
					slots[slot][2] = 0;
				}
			}

			// fire
			int fireInterval = (hardMode ? 10 : 15);
			if ((GameEngine.player.mode != 0) && (ticks % fireInterval == 1)) {
				int aim = computeAim(baseX + 24, baseY - 13);
				int dx = ((GameEngine.player.baseX < baseX + 24) ? -1 : 1) * (Math.abs(rnd) % 3);
				int fx = drawX + 24;
				int fy = drawY;
				Puck shot = new Puck(game, (byte) 0);
				shot.reset(dx, 1, Math.abs(aim), (byte) 2, (byte) 2, fx, fy, false);
				GameEngine.balls.addElement(shot);
			}
			break;
		case 1:
			drawX = baseX;
			drawY = baseY;

			if (ticks >= 10 && ticks <= 35) {
				drawX = baseX;
				drawY = baseY;
			} else if (ticks % 2 == 0) {
				baseY = baseY - stepY;
				if (baseY <= limitY) {
					baseY = limitY;
					requestState((byte) 0);
				}
			}

			if (GameEngine.player.mode != 0 && ticks == 20) {
				int[] item = { drawX + 25, drawY - 25, 18, 0 };
				GameEngine.fallingItems.addElement(item);
			}
			break;
		case 2:
			int[] pair = SpriteLayout.POLY_POINTS[1];
			int scale = 22;
			int step = (ticks / 2) % (pair.length / 2);
			swingX = scale * pair[step * 2 + 0] / 100;
			swingY = scale * pair[step * 2 + 1] / 100;
			swingY = swingY + ((swingY > 0) ? -1 : 1) * Math.abs(swingX / 5);
			if (ticks >= pair.length * 4
					&& ((ticks % pair.length == 0))
					&& (GameEngine.frameCount % 20) <= 10) {
				// Ending the swing also dismisses every companion; new ones launch during the next
				// mode 0.
				requestState((byte) 0);
				for (int i = 0; i < slots.length; i++) {
					slots[i][3] = 0x00;
				}
			}
			if (ticks % 2 == 0) {
				drawX = baseX + swingX;
				drawY = baseY + swingY;
			} else {
				drawX = baseX + swingX + 2 - rnd % 5;
				drawY = baseY + swingY + 2 - rnd % 5;
			}
			break;
		case 10:
			// Moves on even ticks only, half the floating kind's descent speed.
			if (ticks % 2 == 0) {
				baseY = baseY + stepY;
				if (baseY >= limitY) {
					baseY = limitY;
					if (limitY == startY) {
						requestState((byte) 1);
						limitY = restY;
					} else {
						requestState((byte) 0);
					}
				}
			}
			drawX = baseX;
			drawY = baseY;
			break;
		}

		switch (mode) {
		case 0:
		case 10:
			frames = new byte[] { 0, 1, 0, 1 };
			currentFrame = frames[frameIndex];
			break;
		case 1:
			frames = new byte[] { 0, 1, 0, 1 };
			currentFrame = frames[frameIndex];
			break;
		case 2:
			frames = new byte[] { 2, 3, 4, 5, 6, 7, 8, 9 };
			currentFrame = frames[frameIndex];
			break;
		}
		// The animation advances every third tick in every mode.
		if (ticks % 3 == 0) {
			frameIndex++;
			frameIndex = frameIndex % frames.length;
		}

		ticks++;

		// Companions advance on every third frameCount, independent of ticks. Route 0 only cycles
		// its two frames; route 1 also walks one pair along the path, wrapping at the pair count.
		for (int i = 0; i < slots.length; i++) {
			if (slots[i][3] != 0x01) {
				continue;
			}
			int[] pair = SpriteLayout.POLY_POINTS[1];
			int route;
			switch (route = slots[i][1]) {
			case 0:
				if ((GameEngine.frameCount % 3) == 0) {
					slots[i][2]++;
					slots[i][2] = slots[i][2] % ROUTE_TABLE[route].length;
				}
				break;
			case 1:
				if ((GameEngine.frameCount % 3) == 0) {
					slots[i][0]++;
					slots[i][0] = slots[i][0] % (pair.length / 2);
					slots[i][2]++;
					slots[i][2] = slots[i][2] % ROUTE_TABLE[route].length;
				}
				break;
			}
		}
	}

	private void drawSwarm() {
		SpriteLayout.drawChickenBoss(drawX + ATTACK_OFFSETS[0][currentFrame],
				drawY + ATTACK_OFFSETS[1][currentFrame],
				currentFrame, flipped);
		drawSlots();
	}

	/**
	 * Places each active companion on the same path at 44% scale around (115, restY - 5), wider
	 * than the body's 22% swing.
	 */
	private void drawSlots() {
		for (int i = 0; i < slots.length; i++) {
			if (slots[i][3] != 0x01) {
				continue;
			}

			int[] pair = SpriteLayout.POLY_POINTS[1];
			int scale = 44;
			int step = slots[i][0];
			swingX = scale * pair[step * 2 + 0] / 100;
			swingY = scale * pair[step * 2 + 1] / 100;
			swingY = swingY + ((swingY > 0) ? -1 : 1) * Math.abs(swingX / 5);

			int x = 115 + swingX;
			int y = restY - 5 + swingY;
			int route = slots[i][1];
			// For example, route 1 at frame 5 reads -4: tile 4, mirrored.
			byte routeFrame = ROUTE_TABLE[route][slots[i][2]];
			int frameId = Math.abs(routeFrame);

			int imageId = 23;
			int anchor = 36;
			// negative route frames are drawn mirrored
			byte transform = (byte) ((routeFrame < 0) ? 1 : 0);

			DrawQueue.addRegionSprite(imageId, x + DRAW_OFFSETS[0][frameId], y + DRAW_OFFSETS[1][frameId],
					SpriteLayout.TILE_RECTS[frameId], anchor, transform, 80);
		}
	}

	/**
	 * Ball test for the companion kind: one box inset 10 pixels on each side, reversing both
	 * velocities on overlap. It also fills ballX..ballH for checkSlotHit.
	 */
	private boolean checkHitSimple() {
		if (!game.ball.arrived) {
			return false;
		}
		targetX = drawX;
		targetY = drawY - SpriteLayout.BOSS_HEIGHT;

		ballX = game.ball.posX - 4;
		ballY = game.ball.posY - 4;
		ballW = 8;
		ballH = 8;

		hitX = targetX + 10;
		hitY = targetY + 10;
		hitW = SpriteLayout.BOSS_WIDTH - 20;
		hitH = SpriteLayout.BOSS_HEIGHT - 20;
		if (DrawQueue.rectsOverlap(hitX, hitY, hitW, hitH, ballX, ballY, ballW, ballH)) {
			game.ball.velX = -game.ball.velX;
			game.ball.velY = -game.ball.velY;
			return true;
		}
		return false;
	}

	// check ball hit on the slots, using the ball rectangle from checkHitSimple
	private boolean checkSlotHit() {
		if (!game.ball.arrived) {
			return false;
		}

		for (int i = 0; i < slots.length; i++) {
			if (slots[i][3] != 0x01) {
				continue;
			}

			int[] pair = SpriteLayout.POLY_POINTS[1];
			int scale = 27;
			int step = slots[i][0];
			swingX = scale * pair[step * 2 + 0] / 100;
			swingY = scale * pair[step * 2 + 1] / 100;
			swingY = swingY + ((swingY > 0) ? -1 : 1) * Math.abs(swingX / 5);

			int x = 115 + swingX;
			int y = restY - 5 + swingY - 18;
			if ((GameEngine.frameCount % 2) != 0) {
				x += (2 - rnd % 5);
				y += (2 - rnd % 5);
			}
			x += 5;
			y += 5;
			hitW = 10;
			hitH = 10;
			if (DrawQueue.rectsOverlap(x, y, hitW, hitH, ballX, ballY, ballW, ballH)) {
				game.ball.velX = -game.ball.velX;
				game.ball.velY = -game.ball.velY;
				slots[i][3] = 0x00;
				game.ball.pushing = false;
				return true;
			}
		}
		return false;
	}

	/**
	 * A flag says whether slots follow. If they do, they are written value by value, all three
	 * slots' value 0 first, then value 1, 12 ints in all. hardMode, rnd and the swing and target
	 * scratch values are not written.
	 */
	public void saveState(DataOutputStream out) {
		super.saveState(out);
		try {
			out.writeInt(limitY);
			out.writeInt(g_savegamemode);
			out.writeInt(g_counter);
			out.writeInt(stepY);
			out.writeInt(health);
			out.writeInt(deathFrames);
			out.writeInt(ticks);
			out.writeInt(restY);
			out.writeInt(startY);
			out.writeBoolean(defeated);
			out.writeInt(maxHealth);
			boolean hasSlots = true;
			if (slots == null) {
				hasSlots = false;
			}
			out.writeBoolean(hasSlots);
			if (hasSlots) {
				for (int i = 0; i < slots[0].length; i++) {
					for (int j = 0; j < slots.length; j++) {
						out.writeInt(slots[j][i]);
					}
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
			System.out.println("error: saveGame");
		}
	}

	/**
	 * Mirrors saveState field for field. When the flag is false, slots keeps whatever it held
	 * before the load.
	 */
	public void loadState(DataInputStream in) {
		super.loadState(in);
		try {
			limitY = in.readInt();
			g_savegamemode = in.readInt();
			g_counter = in.readInt();
			stepY = in.readInt();
			health = in.readInt();
			deathFrames = in.readInt();
			ticks = in.readInt();
			restY = in.readInt();
			startY = in.readInt();
			defeated = in.readBoolean();
			maxHealth = in.readInt();
			boolean hasSlots = in.readBoolean();
			if (hasSlots) {
				slots = new int[SLOT_COUNT][4];
				for (int i = 0; i < slots[0].length; i++) {
					for (int j = 0; j < slots.length; j++) {
						slots[j][i] = in.readInt();
					}
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
			System.out.println("error: readGame");
		}
	}
}
