/*
 * Base state for game objects: mode fields, position, and animation tables, plus abstract update
 * and render hooks. saveState and loadState handle these shared fields in a fixed order that
 * subclasses extend after calling super.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public abstract class Entity {

	protected GameEngine game;
	/**
	 * pendingMode holds a requested mode and mode the active one; EnemySprite swaps them in
	 * applyPendingState.
	 */
	protected byte pendingMode, mode, variant;
	protected int baseX, baseY, moveX, moveY;
	// Drawing variables
	protected int drawX, drawY;// base coordinates
	protected boolean flipped;// flip horizontally
	protected int currentFrame;// used by the sprite to load frame
	protected int frameIndex;// index into frames
	/**
	 * These tables are not saved; EnemySprite rebuilds them during each update.
	 */
	protected byte[] frames;
	protected byte[] dxTable;
	protected byte[] stepTable;
	protected byte[] dyTable;

	protected abstract void update();

	protected abstract void render();

	public void saveState(DataOutputStream out) {
		try {
			// The three mode bytes go first as raw bytes, then seven ints, the flip flag and
			// currentFrame.
			out.write(new byte[] { pendingMode, mode, variant });
			out.writeInt(baseX);
			out.writeInt(baseY);
			out.writeInt(moveX);
			out.writeInt(moveY);
			out.writeInt(drawX);
			out.writeInt(drawY);
			out.writeInt(frameIndex);
			out.writeBoolean(flipped);
			out.writeInt(currentFrame);
		} catch (IOException e) {
			e.printStackTrace();
			System.out.println("error: saveGame");
		}
	}

	public void loadState(DataInputStream in) {
		try {
			// Reads back in exactly saveState's order.
			byte[] data = new byte[3];
			in.read(data);
			pendingMode = data[0];
			mode = data[1];
			variant = data[2];
			baseX = in.readInt();
			baseY = in.readInt();
			moveX = in.readInt();
			moveY = in.readInt();
			drawX = in.readInt();
			drawY = in.readInt();
			frameIndex = in.readInt();
			flipped = in.readBoolean();
			currentFrame = in.readInt();
		} catch (IOException e) {
			e.printStackTrace();
			System.out.println("error: readGame");
		}
	}
}
