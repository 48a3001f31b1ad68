import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One sprite bank, the resource /a<n>. File layout, big-endian:
 * int flags;
 * short imageCount, then imageCount shorts: global image indices into the names of /i;
 * short frameCount, then per frame: byte image slot (index into imageIds), shorts x, y, width,
 * height of the region in that image, shorts dx, dy: where the region's top-left corner is drawn
 * relative to the actor's point;
 * short stateCount, then per state: 5 bytes (step count, width, height, 0, 0; width and height
 * unsigned), then step count steps of short frame (-1 draws nothing) and byte ticks (at least 1).
 */
public final class SpriteDef {

	public int flags;
	public int[] imageIds;
	public byte[] data;
	private short[] frameData;
	private short[][] steps;

	public final void load(final DataInputStream stream) throws IOException {
		flags = stream.readInt();
		imageIds = new int[stream.readShort()];
		for (int i = 0; i < imageIds.length; ++i) {
			imageIds[i] = stream.readShort();
		}
		// Seven shorts per frame: slot, x, y, width, height, dx, dy.
		frameData = new short[stream.readShort() * 7];
		for (int i = 0; i < frameData.length; i += 7) {
			frameData[i] = stream.readByte();
			for (int j = 1; j < 7; ++j) {
				frameData[i + j] = stream.readShort();
			}
		}
		final int stateCount = stream.readShort();
		data = new byte[stateCount * 5];
		steps = new short[stateCount][];
		for (int s = 0; s < stateCount; ++s) {
			stream.readFully(data, s * 5, 5);
			// Two shorts per step: frame, ticks.
			steps[s] = new short[(data[s * 5] & 0xFF) * 2];
			for (int i = 0; i < steps[s].length; i += 2) {
				steps[s][i] = stream.readShort();
				steps[s][i + 1] = stream.readByte();
			}
		}
	}

	/**
	 * The frame record shown at step index of the state.
	 */
	public final int lookup(final int state, final int index) {
		return steps[state][index * 2];
	}

	/**
	 * frameState: [0] frame, [1] state, [2] step within the state, [3] ticks within the step.
	 * Returns true once the state has played to its end: a looping state wraps to its first step,
	 * any other holds its last step and keeps answering true.
	 */
	public final boolean advance(final int[] frameState, final boolean loop) {
		final short[] state = steps[frameState[1]];
		if (++frameState[3] < state[frameState[2] * 2 + 1]) {
			return false;
		}
		frameState[3] = 0;
		boolean ended = false;
		if (++frameState[2] * 2 >= state.length) {
			ended = true;
			frameState[2] = loop ? 0 : frameState[2] - 1;
		}
		frameState[0] = state[frameState[2] * 2];
		return ended;
	}

	public final void draw(final Graphics graphics, final short[] frames, final int x, final int y, final int frame,
			final boolean flipX, final boolean flipY) {
		if (frame < 0 || (flags & 0x1) != 0) {
			return;
		}
		final int i = frame * 7;
		final Image image = GameCanvas.imageCache[frames[frameData[i]]];
		final int width = frameData[i + 3];
		final int height = frameData[i + 4];
		// A mirrored region is also placed mirrored about the actor's point. Transform bits: 2
		// mirrors left-right, 1 mirrors top-bottom, 3 does both.
		final int dx = flipX ? -frameData[i + 5] - width : frameData[i + 5];
		final int dy = flipY ? -frameData[i + 6] - height : frameData[i + 6];
		graphics.drawRegion(image, frameData[i + 1], frameData[i + 2], width, height, (flipX ? 2 : 0) | (flipY ? 1 : 0),
				x + dx, y + dy, 20);
	}
}
