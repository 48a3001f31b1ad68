import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/** One stage entry of /map, built in the layout that readSpriteHeader, readTileData and readScripts read. */
final class StageMap {

	private final ByteArrayOutputStream actorBytes = new ByteArrayOutputStream();
	private final ByteArrayOutputStream scriptBytes = new ByteArrayOutputStream();
	private final DataOutputStream actors = new DataOutputStream(actorBytes);
	private final DataOutputStream scripts = new DataOutputStream(scriptBytes);
	private int actorCount;
	private int scriptCount;
	private String[] texts = {};

	StageMap texts(String... texts) {
		this.texts = texts;
		return this;
	}

	/** An actor of bank kind at x, y, whose hit box reaches 50 px around it (the player waits at 0, 0). */
	StageMap actor(int kind, int x, int y) throws IOException {
		actors.writeShort(0);
		actors.writeByte(kind);
		actors.writeByte(0);
		actors.writeInt(0);
		actors.writeByte(0);
		actors.writeByte(0);
		actors.writeShort(x);
		actors.writeShort(y);
		for (int edge : new int[] { -50, -50, 50, 50 }) {
			actors.writeShort(edge);
		}
		++actorCount;
		return this;
	}

	/** A script of the id (an actor's slot, or a call's target); each op is opcode then operands. */
	StageMap script(int id, int[]... ops) throws IOException {
		scripts.writeShort(id);
		scripts.writeShort(ops.length + 1);
		for (int[] op : ops) {
			scripts.writeByte(op[0]);
			scripts.writeByte(op.length - 1);
			for (int i = 1; i < op.length; ++i) {
				scripts.writeShort(op[i]);
			}
		}
		// The last op of a script never runs.
		scripts.writeByte(-1);
		scripts.writeByte(0);
		++scriptCount;
		return this;
	}

	DataInputStream stream() throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeByte(0);
		out.writeByte(0);
		out.writeShort(0);
		out.writeShort(texts.length);
		for (int i = 0; i < texts.length; ++i) {
			out.writeShort(i);
		}
		for (String text : texts) {
			out.writeUTF(text);
		}
		out.writeShort(actorCount);
		out.write(actorBytes.toByteArray());
		out.writeByte(0);
		out.writeByte(scriptCount);
		out.write(scriptBytes.toByteArray());
		return new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
	}

	/** Hands the entry to the game's own readers and readies its actors as initGameplay does. */
	Object[] load(Game game) throws Exception {
		DataInputStream in = stream();
		game.call("allocSpriteList");
		game.call("readSpriteHeader", in);
		game.call("readTileData", in);
		game.call("readScripts", in);
		Object[] sprites = (Object[]) game.get("sprites");
		for (int i = 0; i < actorCount; ++i) {
			Game.call(sprites[i], "findScript");
		}
		return sprites;
	}
}
