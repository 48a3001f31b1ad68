/*
 * Plays the running MIDlet in real time: each test starts a fresh run, reaches play through
 * Game.startGame, and presses keys as the host would, waiting on canvas fields because frames
 * advance on their own clock. Board and value changes are made between hold(true) and hold(false),
 * so no frame runs halfway through them. The After method ends each run through the game's exit
 * path, so the next start finds a new MIDlet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** Playing, through the keys of the running MIDlet. */
public class GameplayTest {

	private Game game;

	@After
	public void stop() throws Exception {
		if (game != null) {
			game.stop();
		}
	}

	@Test
	public void endlessGameMovesRotatesDropsClearsUsesTheSkillAndEnds() throws Exception {
		game = Game.start(false);
		game.startGame(0, Game.RIGHT_SOFT);
		assertEquals(0, game.getInt("gameMode"));
		int stage = game.getInt("stageIndex");
		// Any stage from 0 to 3 is accepted; the skill target below is read for whichever one is
		// in play.
		assertTrue(stage >= 0 && stage <= 3);
		game.hold(true);
		// An all-yellow piece over yellow cells at row 11 columns 2 to 5: dropped at column 3 it
		// makes the group of eight the clear below expects.
		game.piece(1, 1, 1, 1);
		for (int col = 2; col < 6; ++col) {
			game.call(game.cell(11, col), "setType", 1);
		}
		game.hold(false);
		game.await("the piece on the board", () -> game.getInt("pieceRow") >= 0);
		game.press(Game.RIGHT);
		game.await("a move right", () -> game.getInt("pieceCol") == 4);
		game.press(Game.LEFT);
		game.await("a move left", () -> game.getInt("pieceCol") == 3);
		int rotation = game.getInt("pieceRotation");
		game.press(Game.FIRE);
		game.await("a rotation", () -> game.getInt("pieceRotation") == (rotation + 1) % 4);
		game.press(Game.DOWN);
		// Eight yellow cells clear: one colour, 10 + 5 * 4 points, first pass, and the big-group
		// label (state 6) shows the count.
		game.await("the clear", () -> game.getInt("score") == 30);
		assertEquals(0, game.type(11, 3));
		// Sprite 1 is the big-group label; once the cleared cells reach the sun the active count
		// is back to 1.
		Object label = ((Object[]) game.get("sprites"))[1];
		assertEquals(16, Game.get(label, "kind"));
		assertEquals(6, Game.call(label, "getState"));
		assertEquals((short) 8, Game.get(label, "health"));
		game.await("the cleared cells to reach the sun", () -> game.getInt("spriteCountActive") == 1);
		game.await("the next piece", () -> game.getInt("gameState") == 10);

		game.hold(true);
		game.call(game.cell(11, 0), "setType", 2);
		// Setting skillMeter to the stage's clearTargetTable entry fills it, so the ZERO key uses
		// the skill and clears the green cell.
		game.set("skillMeter", ((int[]) game.get("clearTargetTable"))[stage]);
		game.hold(false);
		game.press(Game.ZERO);
		game.await("the skill to clear the cell", () -> game.type(11, 0) == 0);
		assertEquals(0, game.getInt("skillMeter"));

		game.await("a falling piece", () -> game.getInt("gameState") == 10);
		game.hold(true);
		game.piece(1, 2, 2, 1);
		// Columns 3 and 4 get types 3 and 4, alternating by row and out of step with each other,
		// so no like cells touch, nothing clears, and the stack ends the game in scene 34.
		for (int row = 2; row < 12; ++row) {
			game.call(game.cell(row, 3), "setType", 3 + row % 2);
			game.call(game.cell(row, 4), "setType", 4 - row % 2);
		}
		game.hold(false);
		game.awaitScene(34);
		game.press(Game.FIRE);
		game.awaitScene(4);
	}

	private Object sun() throws Exception {
		return game.get("sun");
	}

	/** Fills the sun past the stage's maximum, so it flies to the centre and clears the stage. */
	private void fillSun() throws Exception {
		short full = ((short[]) game.get("sunHealthMax"))[game.getInt("stageIndex")];
		Game.set(sun(), "health", (short) (full + 1));
	}

	@Test
	public void challengeDrainsEnergyFillsTheSunClearsStagesAndAsksBeforeOverwriting() throws Exception {
		game = Game.start(false);
		game.startGame(1, Game.RIGHT_SOFT);
		assertEquals(1, game.getInt("gameMode"));
		game.await("the energy to drain", () -> game.getInt("energy") < 1200);
		game.hold(true);
		game.piece(1, 1, 1, 1);
		// Two yellow cells at row 11 complete a group with the yellow piece, and energy is lowered
		// to 200 so the gain from the clear can be seen.
		game.call(game.cell(11, 3), "setType", 1);
		game.call(game.cell(11, 4), "setType", 1);
		game.set("energy", 200);
		game.hold(false);
		game.await("the piece on the board", () -> game.getInt("pieceRow") >= 0);
		game.press(Game.DOWN);
		game.await("the clear to add energy", () -> game.getInt("energy") > 200);
		game.await("the cleared cells to reach the sun", () -> (Short) Game.get(sun(), "health") > 0);

		// A full sun starts the fade; a sample pixel of the offscreen buffer turning non-zero
		// shows the faded picture was drawn, and the stage clear is then saved.
		fillSun();
		game.await("the fade", () -> (Boolean) game.get("fadeActive") && game.getInt("fadeLevel") > 0);
		int[] pixels = (int[]) game.get("offscreenPixels");
		game.await("the faded picture", () -> pixels[240 * 10 + 10] != 0);
		awaitStage2();
		assertTrue(Game.stored("YGFK0"));

		game.await("the sun of stage 2", () -> sun() != null && !(Boolean) Game.get(sun(), "chasing"));
		game.hold(true);
		// Stage index 3 makes the next full sun end the challenge, which returns to the main menu
		// with a record kept.
		game.set("stageIndex", (short) 3);
		fillSun();
		game.hold(false);
		game.awaitScene(4);
		assertTrue((Boolean) game.get("hasRecord"));
		game.select(1);
		game.press(Game.FIRE);
		game.await("the overwrite question", () -> game.call("topOverlay") != null);
		// Right soft declines the overwrite and leaves the menu as it was; fire then accepts it,
		// starting a fresh challenge at stage 0.
		game.press(Game.RIGHT_SOFT);
		game.await("the question to close", () -> game.call("topOverlay") == null);
		assertTrue(game.inScene(4));
		game.press(Game.FIRE);
		game.await("the overwrite question", () -> game.call("topOverlay") != null);
		game.press(Game.FIRE);
		game.awaitScene(10);
		assertEquals(0, game.getInt("stageIndex"));
		assertEquals(1, game.getInt("gameMode"));
	}

	/** Plays a challenge stage to its clear, which saves it, with these values in play. */
	private void clearChallengeStage(int score, short flag) throws Exception {
		game.startGame(1, Game.RIGHT_SOFT);
		game.hold(true);
		// Score and flag slot 10 are set before the clear so the save holds them.
		game.set("score", score);
		((short[]) game.get("saveFlags"))[10] = flag;
		fillSun();
		game.hold(false);
		awaitStage2();
	}

	/** Stage 2 has begun once its energy is filled anew: 40 units of 20 frames. */
	private void awaitStage2() throws Exception {
		// Forty units of 20 frames make 800; the lower bound of 741 allows up to 59 units drained
		// between the refill and this poll.
		game.await("stage 2", () -> game.getInt("stageIndex") == 1 && game.inScene(10)
				&& game.getInt("energy") > 740 && game.getInt("energy") <= 800);
	}

	/** Opens the in-game menu and chooses the item. */
	private void inGameMenu(int item) throws Exception {
		game.press(Game.LEFT_SOFT);
		game.awaitScene(20);
		// musicSelection is the in-game menu's cursor, and each down key moves it one item.
		while (game.getInt("musicSelection") != item) {
			int from = game.getInt("musicSelection");
			game.press(Game.DOWN);
			game.await("the in-game menu to move", () -> game.getInt("musicSelection") != from);
		}
		game.press(Game.FIRE);
	}

	@Test
	public void continueRestoresTheSavedStageScoreModeAndFlags() throws Exception {
		game = Game.start(false);
		clearChallengeStage(1234, (short) 7);
		inGameMenu(3);
		game.awaitScene(36);
		game.press(Game.LEFT_SOFT);
		game.awaitScene(4);
		// Score, mode and flag are cleared first, so the values seen after continue can only come
		// from the save.
		game.set("score", 0);
		game.set("gameMode", (byte) 0);
		((short[]) game.get("saveFlags"))[10] = 0;
		assertEquals(2, game.getInt("menuIndex"));
		game.press(Game.FIRE);
		game.awaitScene(10);
		assertEquals(1, game.getInt("stageIndex"));
		assertEquals(1234, game.getInt("score"));
		assertEquals(1, game.getInt("gameMode"));
		assertEquals(7, ((short[]) game.get("saveFlags"))[10]);
		game.await("play to go on", () -> game.getInt("pieceRow") >= 0);
	}

	@Test
	public void saveAndHighScoreOutliveTheRun() throws Exception {
		game = Game.start(false);
		clearChallengeStage(4321, (short) 0);
		// Stopping and starting again with kept stores shows the save and the high score were
		// written to the record store files.
		game.stop();
		game = Game.start(true);
		game.toMenu(Game.RIGHT_SOFT);
		assertEquals(4321, game.getInt("highScore"));
		assertTrue((Boolean) game.get("hasRecord"));
		assertEquals(2, game.getInt("menuIndex"));
		game.press(Game.FIRE);
		game.awaitScene(10);
		assertEquals(1, game.getInt("stageIndex"));
		assertEquals(4321, game.getInt("score"));
		assertEquals(4321, game.getInt("highScore"));
	}

	@Test
	public void inGameMenuGoesBackShowsHelpTogglesMusicAndLeaves() throws Exception {
		game = Game.start(false);
		game.startGame(0, Game.RIGHT_SOFT);
		game.hold(true);
		game.call(game.cell(11, 0), "setType", 2);
		game.set("score", 5555);
		game.hold(false);
		inGameMenu(0);
		game.awaitScene(10);
		assertEquals(2, game.type(11, 0));
		assertEquals(5555, game.getInt("score"));

		inGameMenu(1);
		game.awaitScene(6);
		game.press(Game.RIGHT_SOFT);
		game.awaitScene(20);
		game.press(Game.DOWN);
		game.await("item 2", () -> game.getInt("musicSelection") == 2);
		game.press(Game.FIRE);
		game.await("music on", () -> (Boolean) game.get("musicOn"));
		// From item 2, three up keys pass 1 and 0 and wrap to 4, the last of five items.
		game.press(Game.UP, Game.UP, Game.UP);
		game.await("the wrap to exit", () -> game.getInt("musicSelection") == 4);
		game.press(Game.FIRE);
		game.await("the exit question", () -> game.getInt("sceneId") == 100);
		game.press(Game.LEFT_SOFT);
		game.await("the in-game menu again", () -> game.getInt("sceneId") == 20);
		game.set("score", 6666);
		// Right soft in the in-game menu resumes play, and the board is checked unchanged.
		game.press(Game.RIGHT_SOFT);
		game.awaitScene(10);
		assertEquals(2, game.type(11, 0));

		inGameMenu(3);
		game.awaitScene(36);
		game.press(Game.RIGHT_SOFT);
		game.awaitScene(20);
		game.press(Game.FIRE);
		game.awaitScene(36);
		game.press(Game.LEFT_SOFT);
		game.awaitScene(4);
		// Zeroing highScore and reloading it shows 6666 was stored when play was left through item
		// 3.
		game.set("highScore", 0);
		game.call("loadTotalScore");
		assertEquals(6666, game.getInt("highScore"));
	}

	@Test
	public void pauseStopsAndResumesWithTheMusic() throws Exception {
		game = Game.start(false);
		game.startGame(0, Game.FIRE);
		game.press(Game.RIGHT_SOFT);
		game.await("the pause", () -> (Boolean) game.get("paused"));
		int row = game.getInt("pieceY");
		Thread.sleep(300);
		assertEquals(row, game.getInt("pieceY"));
		game.press(Game.RIGHT_SOFT);
		game.await("the music again", () -> ((Player[]) game.get("players"))[0].getState() == Player.STARTED);
		assertTrue(!(Boolean) game.get("paused"));
		// A host-side pause sets paused as well, and right soft resumes from it like the in-game
		// pause.
		MIDletBridge.getMIDletContext(game.midlet).getMIDletAccess().pauseApp();
		assertTrue((Boolean) game.get("paused"));
		game.press(Game.RIGHT_SOFT);
		game.await("the resume", () -> !(Boolean) game.get("paused"));
		game.await("the piece to fall", () -> game.getInt("pieceY") != row);
	}

	@Test
	public void stageMapsLoadAndTheirActorsRunScriptsInPlay() throws Exception {
		game = Game.start(false);
		game.startGame(0, Game.RIGHT_SOFT);
		game.hold(true);
		// Bank 3 of the preloads has flags 0, so SpriteDef.draw does not skip it.
		short[] banks = (short[]) game.get("preloadBanks");
		assertEquals(4, banks.length);
		assertTrue((Integer) Game.get(game.call("loadImageBank", (int) banks[3]), "flags") == 0);
		short[] flags = (short[]) game.get("saveFlags");
		// StageMap builds a map of two actors with scripts and loads it into the game; the flags,
		// message box, hidden actor, song and shake checked below are those scripts' effects.
		new StageMap().texts("yes", "no").actor(1, 0, 0).actor(1, 100, 100)
				.script(0, new int[] { 0, 2 }, new int[] { 2, 20, 0, 0, 5 }, new int[] { 10, 7 },
						new int[] { 13, 21 }, new int[] { 42, 1, 1 }, new int[] { 62, 4, 0 }, new int[] { 32, 1 })
				.script(7, new int[] { 2, 22, 0, 0, 9 }, new int[] { 9 }).load(game);
		game.hold(false);
		game.await("the message box", () -> game.call("topOverlay") != null);
		assertEquals(5, flags[20]);
		assertEquals(9, flags[22]);
		game.press(Game.FIRE);
		game.await("the hidden actor", () -> (Boolean) Game.call(((Object[]) game.get("sprites"))[1], "hasFlag", 8));
		assertEquals(1, flags[21]);
		assertEquals(1, game.getInt("currentSong"));
		assertTrue((Boolean) game.get("shaking"));
	}
}
