import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * The game's own enemies, and the base of EnemySprite (kinds 50/51).
 * <ul>
 * <li>kinds 0-3: world enemies (kind = GameEngine.enemyKinds[worldNo]); they roam between the side walls,
 * fire kind-2 pucks at the paddle and leave the field through a side wall.</li>
 * <li>kind 4: the item carrier (GameEngine.carrier); it sinks down a free column and drops a magic item.</li>
 * <li>kind 5: a bonus path part (GameEngine.pathParts); it follows {@link #path}, may catch a ball
 * (GameEngine.bounceOff) and releases it at the end of the path.</li>
 * </ul>
 * baseX/baseY are the left and bottom of the sprite. For kind 5, currentFrame is the index of the held ball in
 * GameEngine.balls (-1: none), so it is never used as an animation frame there.
 */
public class Bullet extends Entity {

	public static final byte KIND_CARRIER = 4;
	public static final byte KIND_PART = 5;

	public boolean alive;
	public byte kind;
	public int width, height;
	// current centre; for kind 5 the point of the path (the catch box is below it)
	public int centerX, centerY;
	// state timer; for kind 5 the path position (point = step / 2), negative while waiting
	public int step;
	// frames to wait before acting (set by GameMap after a lamp spawn)
	public int delay;

	// route of the bonus path parts: row 0 = x, row 1 = y (screen coordinates), one column per point.
	// Points 0-5 come in from the left wall, 6-13 sweep slowly under the bricks (a catch there jumps to 13),
	// 14-27 go right and up the right corridor, 28-39 cross over the bricks; the held ball is let go at the end.
	public static final short[][] path = {
			{ 4, 12, 20, 28, 36, 44, 52, 60, 68, 76, 84, 92, 100, 108, 118, 128, 138, 148, 158, 168,
					178, 188, 198, 206, 210, 212, 212, 212, 212, 212, 212, 212, 212, 210, 204, 196, 186, 174, 160, 146 },
			{ 236, 236, 236, 234, 232, 230, 228, 226, 226, 228, 230, 232, 232, 230, 228, 226, 226, 228, 230, 230,
					228, 224, 218, 210, 200, 188, 176, 164, 152, 140, 128, 116, 104, 92, 80, 70, 62, 56, 54, 54 },
	};
	// route choice, set by GameEngine at the level start: odd = the path mirrored left/right
	public static int pathIndex;

	// image per kind 0-4 (0-3 = GameEngine.enemyImages order by enemyKinds value, 4 = ballMan)
	private static final byte[] IMAGES = { 33, 35, 30, 26, 6 };
	private static final byte IMAGE_PART = 36;
	private static final byte IMAGE_BALL = 4;
	private static final byte[] SPEEDS = { 2, 3, 3, 2 };
	private static final byte[] FIRE_INTERVALS = { 30, 36, 24, 30 };
	private static final short LIFE_TIME = 120;
	private static final byte LEAVE_SPEED = 4;
	private static final byte APPEAR_FRAMES = 6;
	private static final byte FALL_SPEED = 2;
	private static final byte ROW_HEIGHT = 8;
	// the held ball sits in the middle of GameEngine.bounceOff's catch box (centerX-8, centerY+8, 16, 16)
	private static final byte HOLD_Y = 16;
	private static final byte[] HOP = { 0, -3, -5, -6, -5, -3, 0, 0 };
	private static final byte[] HOP_FRAMES = { 0, 1, 2, 3, 4, 3, 2, 0 };
	private static final byte[] BOB = { 0, -1, -2, -1, 0, 1, 2, 1 };
	private static final byte[] DRIFT = { 1, 1, 1, 0, -1, -1, -1, 0 };
	private static final byte[] SWAY = { 0, 1, 1, 0, 0, -1, -1, 0 };

	public Bullet(GameEngine g) {
		game = g;
	}

	/**
	 * Resets every field for a new sprite of the kind. width and height are the largest width and
	 * height among the kind's frame rects, so for a kind without rects (rectsOf null) both stay 0.
	 */
	public void init(byte state, int x, int y, byte kind, boolean flipped) {
		// only pendingMode: a differing mode makes the next update enter the state afresh
		pendingMode = state;
		this.kind = kind;
		this.flipped = flipped;
		alive = true;
		step = 0;
		delay = 0;
		frameIndex = 0;
		currentFrame = 0;
		moveX = 0;
		moveY = 0;
		width = 0;
		height = 0;
		byte[][] rects = rectsOf(kind);
		if (rects != null) {
			for (int i = 0; i < rects.length; i++) {
				width = Math.max(width, rects[i][2]);
				height = Math.max(height, rects[i][3]);
			}
			if (kind == 1) {
				// drawStrip draws the half frame twice, mirrored
				width *= 2;
			}
		}
		baseX = x;
		baseY = y;
		if (kind == KIND_CARRIER) {
			// the caller passes the top centre of an empty cell
			baseX = x - width / 2;
			baseY = y + ROW_HEIGHT;
		}
		drawX = baseX;
		drawY = baseY;
		centerX = baseX + width / 2;
		centerY = baseY - height / 2;
		// For kind 5, (x, y) is the path point itself, and currentFrame -1 means no ball is held.
		if (kind == KIND_PART) {
			currentFrame = -1;
			centerX = x;
			centerY = y;
		}
	}

	protected void requestState(byte s) {
		pendingMode = s;
	}

	/**
	 * Enters pendingMode only when it differs from mode. Kind 5 keeps step, because updatePart
	 * puts the negative wait into step just before requesting mode 0; resetting it would start the
	 * next run at once.
	 */
	protected void applyPendingState() {
		if (pendingMode == mode) {
			return;
		}
		mode = pendingMode;
		frameIndex = 0;
		if (kind != KIND_PART) {
			step = 0;
		}
	}

	// Direction index into Puck.DIR_STEPS whose slope best points from (x, y) down at the paddle.
	// The caller supplies the horizontal sign.
	protected int computeAim(int x, int y) {
		int dx = Math.abs(GameEngine.player.baseX - x);
		// At least 1, so a shooter level with or below the paddle still aims downwards.
		int dy = Math.max(GameEngine.player.baseY - y, 1);
		int best = 0;
		int bestError = Integer.MAX_VALUE;
		// DIR_STEPS holds (h, v) pairs. For example, dx 30 and dy 60 with a pair (1, 2) give error
		// 0, an exact match.
		for (int d = 0; d < Puck.DIR_STEPS.length / 2; d++) {
			int h = Puck.DIR_STEPS[d * 2];
			int v = Puck.DIR_STEPS[d * 2 + 1];
			// |dx/dy - h/v| scaled by 30*dy (30 is a multiple of every v)
			int error = Math.abs(dx * v - h * dy) * 30 / v;
			// The comparison is strict, so on a tie the lower direction index wins.
			if (error < bestError) {
				bestError = error;
				best = d;
			}
		}
		return best;
	}

	protected void update() {
		if (!alive) {
			return;
		}
		// A state requested during one update is entered at the start of the next.
		applyPendingState();
		switch (kind) {
		case 0:
		case 1:
		case 2:
		case 3:
			updateEnemy();
			break;
		case KIND_CARRIER:
			updateCarrier();
			break;
		case KIND_PART:
			updatePart();
			break;
		}
	}

	private void updateEnemy() {
		byte[][] rects = rectsOf(kind);
		if (delay > 0) {
			// just placed: stay still (drawn blinking) before acting
			delay--;
			drawX = baseX;
			drawY = baseY;
			updateCenter();
			frameIndex++;
			return;
		}
		// flipped means moving right.
		int dir = flipped ? 1 : -1;
		switch (mode) {
		case 0:
			// roam between the side walls and fire at the paddle
			int speed = SPEEDS[kind];
			// HOP is 0 at indices 0, 6 and 7, so the toad stands still 3 frames in 8.
			if (kind == 1 && HOP[frameIndex % HOP.length] == 0) {
				// the toad only moves while it hops
				speed = 0;
			}
			baseX += dir * speed;
			if (baseX <= GameMap.leftWallX) {
				baseX = GameMap.leftWallX;
				flipped = true;
			} else if (baseX + width >= GameMap.rightWallX) {
				baseX = GameMap.rightWallX - width;
				flipped = false;
			}
			if (kind == 3) {
				baseY += DRIFT[frameIndex % DRIFT.length];
			}
			// step restarts at 0 on entering mode 0, so with interval 30 the shots come at steps
			// 15, 45, 75 and 105.
			if (step % FIRE_INTERVALS[kind] == FIRE_INTERVALS[kind] / 2) {
				fire();
			}
			if (step >= LIFE_TIME) {
				// leave through the nearer wall
				flipped = baseX + width / 2 >= 120;
				requestState((byte) 1);
			}
			break;
		case 1:
			// leave the field through a side wall
			baseX += dir * LEAVE_SPEED;
			// step restarted at 0 here too, so outsideField also ends the run after LIFE_TIME
			// frames without reaching a wall.
			if (outsideField()) {
				alive = false;
			}
			break;
		default:
			// Any other mode falls back to roaming.
			requestState((byte) 0);
			break;
		}
		drawX = baseX;
		drawY = baseY;
		switch (kind) {
		case 0:
			// Kind 0 rises by 1 px on every odd frame.
			drawY += -(frameIndex % 2);
			currentFrame = (frameIndex / 2) % rects.length;
			break;
		case 1:
			drawY += HOP[frameIndex % HOP.length];
			// The modulo keeps the frame inside the kind's rects if it has fewer frames than
			// HOP_FRAMES names.
			currentFrame = HOP_FRAMES[frameIndex % HOP_FRAMES.length] % rects.length;
			break;
		case 2:
			drawY += BOB[frameIndex % BOB.length];
			currentFrame = (frameIndex / 2) % rects.length;
			break;
		default:
			currentFrame = (frameIndex / 2) % rects.length;
			break;
		}
		updateCenter();
		// Neither counter advances during delay, so fire timing and LIFE_TIME count from the end
		// of the wait.
		step++;
		frameIndex++;
	}

	private void fire() {
		// No shots while the paddle is starting or dead, or during a duel or bonus.
		if (GameEngine.player.mode == PlayerUnit.PHASE_INIT || GameEngine.player.mode == PlayerUnit.PHASE_DEAD
				|| GameEngine.duelActive || GameEngine.bonusActive) {
			return;
		}
		int fx = baseX + width / 2;
		int fy = baseY;
		// Shots fall at steps 15, 45, 75 and 105; step / 30 is then 0, 1, 2, 3, so the second and
		// fourth are capsules.
		if (kind == 3 && (step / FIRE_INTERVALS[kind]) % 2 == 1) {
			// every other shot of the world-4 enemy is a capsule that slows the paddle
			int[] capsule = { fx, fy, 16, 0 };
			GameEngine.fallingItems.addElement(capsule);
			return;
		}
		int aim = computeAim(fx, fy);
		// computeAim ignores the horizontal side; the sign comes from where the paddle is.
		int sign = (GameEngine.player.baseX < fx) ? -1 : 1;
		Puck shot = new Puck(game, (byte) 0);
		shot.reset(sign, 1, aim, (byte) 2, (byte) 2, fx, fy, false);
		GameEngine.balls.addElement(shot);
	}

	private void updateCarrier() {
		switch (mode) {
		case 0:
			// appear in the empty cell
			if (step >= APPEAR_FRAMES) {
				requestState((byte) 1);
			}
			break;
		case 1:
			// sink down the free column; a ball hit makes it drop its item at once
			baseY += FALL_SPEED;
			// Refreshed before the hit test so dropItem uses the carrier's present position.
			updateCenter();
			if (game.hitTest(baseX, baseY, width, height)) {
				dropItem();
				GameMap.addScore(50);
				alive = false;
				return;
			}
			// baseY is the bottom, so baseY - height is the top; the item drops once the whole
			// sprite is below the map.
			if (baseY - height >= game.level.originY + GameMap.mapPxH) {
				// under the bricks: drop the item and fly off
				dropItem();
				flipped = centerX >= 120;
				requestState((byte) 2);
			}
			break;
		case 2:
			baseX += (flipped ? 1 : -1) * LEAVE_SPEED;
			baseY -= 1;
			if (outsideField()) {
				alive = false;
			}
			break;
		default:
			requestState((byte) 0);
			break;
		}
		// The sway is only drawn; hit tests use the unswayed baseX.
		drawX = baseX + SWAY[frameIndex % SWAY.length];
		drawY = baseY;
		currentFrame = (frameIndex / 2) % rectsOf(kind).length;
		updateCenter();
		step++;
		frameIndex++;
	}

	private void dropItem() {
		// magic items 12-14 (GameEngine.updateEffects gives sparks and beams)
		int[] item = { centerX, centerY, 12 + nextRandom() % 3, 0 };
		GameEngine.fallingItems.addElement(item);
	}

	private void updatePart() {
		switch (mode) {
		case 0:
			// waiting off the field; GameEngine.bounceOff sets step to 0 to start at once
			step++;
			if (step >= 0) {
				step = 0;
				requestState((byte) 1);
			}
			break;
		case 1:
			step++;
			// 40 points at two frames each, so a run lasts about 80 frames.
			int point = step / 2;
			if (step < 0 || point >= path[0].length) {
				releaseBall();
				// The next wait is 40 to 79 frames.
				step = -(40 + nextRandom() % 40);
				requestState((byte) 0);
				break;
			}
			centerX = pathX(point);
			centerY = path[1][point];
			Puck b = heldPuck();
			if (b != null) {
				b.posX = centerX;
				b.posY = centerY + HOLD_Y;
			}
			break;
		default:
			requestState((byte) 0);
			break;
		}
	}

	private static int pathX(int point) {
		int x = path[0][point];
		// Mirrored x is 240 - x; for example, point 0 at 4 becomes 236.
		return ((pathIndex & 1) != 0) ? 240 - x : x;
	}

	// The held ball, or null. GameEngine stores an index into balls, which goes stale when balls are
	// inserted or removed in front of it; then the halted ball that the other part does not hold is taken.
	private Puck heldPuck() {
		if (currentFrame < 0) {
			return null;
		}
		Vector balls = GameEngine.balls;
		// The stored index still holds a halted ball, so it is used without searching.
		if (currentFrame < balls.size()) {
			Puck b = (Puck) balls.elementAt(currentFrame);
			if (b.halted) {
				return b;
			}
		}
		for (int i = 0; i < balls.size(); i++) {
			Puck b = (Puck) balls.elementAt(i);
			if (b.halted && (b.kind == 0 || b.kind == 1) && !heldByOther(i)) {
				// The new index is remembered for later frames.
				currentFrame = i;
				return b;
			}
		}
		currentFrame = -1;
		return null;
	}

	private boolean heldByOther(int index) {
		Bullet[] parts = game.pathParts;
		if (parts == null) {
			return false;
		}
		for (int i = 0; i < parts.length; i++) {
			if (parts[i] != null && parts[i] != this && parts[i].currentFrame == index) {
				return true;
			}
		}
		return false;
	}

	private void releaseBall() {
		Puck b = heldPuck();
		if (b != null) {
			if (b.active) {
				// let it go downwards, onto the bricks
				int sign = (nextRandom() % 2 == 0) ? -1 : 1;
				b.reset(sign, 1, 1 + nextRandom() % 3, b.kind, (byte) 2, centerX, centerY + HOLD_Y, true);
			} else {
				// stopped meanwhile (e.g. the level was cleared): only unfreeze it
				b.halted = false;
			}
		}
		// Cleared in every case, even when no ball was found.
		currentFrame = -1;
	}

	// through a side wall, or too long on the way
	private boolean outsideField() {
		return baseX >= GameMap.rightWallX || baseX + width <= GameMap.leftWallX || step > LIFE_TIME;
	}

	private void updateCenter() {
		centerX = baseX + width / 2;
		centerY = baseY - height / 2;
	}

	private static int nextRandom() {
		// Dividing by 1000 drops the low digits; the remainder lies in -999..999, so Math.abs of
		// it is never negative and the result is 0 to 999.
		return Math.abs(GameEngine.random.nextInt() / 1000 % 1000);
	}

	private static byte[][] rectsOf(byte kind) {
		switch (kind) {
		case 0:
			return SpriteLayout.LABEL_RECTS;
		case 1:
			return SpriteLayout.SPLASH_RECTS;
		case 2:
			return SpriteLayout.HINT_RECTS;
		case 3:
			return SpriteLayout.BOARD_RECTS;
		case KIND_CARRIER:
			return SpriteLayout.RIBBON_RECTS;
		case KIND_PART:
			return SpriteLayout.GRIP_RECTS;
		}
		return null;
	}

	protected void render() {
		if (!alive) {
			return;
		}
		switch (kind) {
		case 0:
		case 1:
		case 2:
		case 3:
		case KIND_CARRIER:
			// Odd frames are skipped, so the sprite blinks every other frame while appearing or
			// delayed.
			if ((delay > 0 || (kind == KIND_CARRIER && mode == 0)) && frameIndex % 2 == 1) {
				// blinking while appearing
				return;
			}
			// The toad is drawn by drawStrip, which is why init doubles its width.
			if (kind == 1) {
				SpriteLayout.drawStrip(drawX, drawY, currentFrame, flipped);
			} else {
				DrawQueue.addRegionSprite(IMAGES[kind], drawX + width / 2, drawY, rectsOf(kind)[currentFrame], 33,
						(byte) (flipped ? 1 : 0), 80);
			}
			break;
		case KIND_PART:
			drawPart();
			break;
		}
	}

	private void drawPart() {
		int point = step / 2;
		int count = path[0].length;
		if (mode != 1 || step < 0 || point >= count) {
			return;
		}
		// ring behind the part (drawPip, image 37): grows when it comes in, pulses, shrinks before the end
		int ring = Math.min(Math.min(point, count - 1 - point), 3);
		if (ring == 3) {
			ring = 4 + point % 2;
		}
		byte[] r = SpriteLayout.ROUND_RECTS[ring];
		int ringW = (ring == 2) ? r[2] : r[2] * 2;
		int ringH = r[3] * 2;
		SpriteLayout.drawPip(centerX - ringW / 2, centerY + HOLD_Y / 2 + ringH / 2, ring, false);
		// Faces right when the next point lies to the right; the last point has no next point and
		// faces left.
		boolean right = point + 1 < count && pathX(point + 1) > centerX;
		byte[][] rects = SpriteLayout.GRIP_RECTS;
		DrawQueue.addRegionSprite(IMAGE_PART, centerX, centerY + HOLD_Y + 8, rects[point % rects.length], 33,
				(byte) (right ? 1 : 0), 101);
		// the held ball is halted, so Puck.draw skips it: draw it in the tentacles
		if (currentFrame >= 0 && currentFrame < GameEngine.balls.size()) {
			Puck b = (Puck) GameEngine.balls.elementAt(currentFrame);
			if (b.halted) {
				// The source offset b.kind * 8 picks the 8-px ball frame of the puck's kind; for
				// example, kind 1 starts at 8.
				DrawQueue.addSpriteRegion(IMAGE_BALL, centerX, centerY + HOLD_Y, 0, b.kind * 4 * 2, 8, 8, 3,
						(byte) 0, 105);
			}
		}
	}

	/**
	 * The field order must match loadState exactly.
	 */
	public void saveState(DataOutputStream out) {
		super.saveState(out);
		try {
			out.writeBoolean(alive);
			out.writeByte(kind);
			out.writeInt(step);
			out.writeInt(delay);
			out.writeInt(width);
			out.writeInt(height);
			out.writeInt(centerX);
			out.writeInt(centerY);
		} catch (IOException e) {
			e.printStackTrace();
			System.out.println("error: saveGame");
		}
	}

	/**
	 * Reads the fields in saveState's order.
	 */
	public void loadState(DataInputStream in) {
		super.loadState(in);
		try {
			alive = in.readBoolean();
			kind = in.readByte();
			step = in.readInt();
			delay = in.readInt();
			width = in.readInt();
			height = in.readInt();
			centerX = in.readInt();
			centerY = in.readInt();
		} catch (IOException e) {
			e.printStackTrace();
			System.out.println("error: readGame");
		}
	}
}
