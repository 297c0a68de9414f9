import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public abstract class Entity {

	protected GameEngine game;
	protected byte pendingMode, mode, variant;
	protected int baseX, baseY, moveX, moveY;
	// Drawing variables
	protected int drawX, drawY;// base coordinates
	protected boolean flipped;// flip horizontally
	protected int currentFrame;// used by the sprite to load frame
	protected int frameIndex;// index into frames
	protected byte[] frames;
	protected byte[] dxTable;
	protected byte[] stepTable;
	protected byte[] dyTable;

	protected abstract void update();

	protected abstract void render();

	public void saveState(DataOutputStream f_stream) {
		try {
			f_stream.write(new byte[] { pendingMode, mode, variant });
			f_stream.writeInt(baseX);
			f_stream.writeInt(baseY);
			f_stream.writeInt(moveX);
			f_stream.writeInt(moveY);
			f_stream.writeInt(drawX);
			f_stream.writeInt(drawY);
			f_stream.writeInt(frameIndex);
			f_stream.writeBoolean(flipped);
			f_stream.writeInt(currentFrame);
		} catch (IOException f_e) {
			f_e.printStackTrace();
			System.out.println("error: saveGame");
		}
	}

	public void loadState(DataInputStream f_stream) {
		try {
			byte[] data = new byte[3];
			f_stream.read(data);
			pendingMode = data[0];
			mode = data[1];
			variant = data[2];
			baseX = f_stream.readInt();
			baseY = f_stream.readInt();
			moveX = f_stream.readInt();
			moveY = f_stream.readInt();
			drawX = f_stream.readInt();
			drawY = f_stream.readInt();
			frameIndex = f_stream.readInt();
			flipped = f_stream.readBoolean();
			currentFrame = f_stream.readInt();
		} catch (IOException f_e) {
			f_e.printStackTrace();
			System.out.println("error: readGame");
		}
	}
}
