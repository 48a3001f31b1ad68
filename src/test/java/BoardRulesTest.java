/*
 * Drives one endless game that every test shares: startGame opens it once and freezes its frame
 * loop, and emptyBoard lays a fresh board, piece, score and key state before each test, so the
 * game changes only through these reflective calls. Tests place cells with put, call game methods
 * such as updateBoard, applyClears, useSkill or tickGameplay directly, and check cell types and
 * counters; settle plays a landing through to the next spawn.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The board's rules, on a game the test drives alone: one started endless game, frozen, whose
 * board is laid anew for each test.
 */
public class BoardRulesTest {

	/**
	 * Cell type codes passed to setType; type 0 is an empty cell, which is what cleared cells read
	 * as below.
	 */
	private static final int Y = 1, G = 2, B = 3, R = 4, GREY = 5;
	private static Game game;

	@BeforeClass
	public static void startGame() throws Exception {
		// Music is declined and the frame loop is then frozen, so no frame can move the board
		// between a test's own calls.
		game = Game.start(false);
		game.startGame(0, Game.RIGHT_SOFT);
		game.freeze();
	}

	@AfterClass
	public static void stop() throws Exception {
		game = null;
	}

	@Before
	public void emptyBoard() throws Exception {
		// A test may leave mode and stage changed, and keys(0) clears both pressed and held bits
		// so no input from an earlier test is read.
		game.set("gameMode", (byte) 0);
		game.set("stageIndex", (short) 0);
		game.call("resetBoardState");
		game.call("spawnPiece");
		game.set("score", 0);
		game.keys(0);
	}

	private void put(int row, int col, int type) throws Exception {
		game.call(game.cell(row, col), "setType", type);
	}

	/** A group of four of the type in the bottom row's first columns. */
	private void bottomFour(int type) throws Exception {
		for (int col = 0; col < 4; ++col) {
			put(11, col, type);
		}
	}

	private int group() throws Exception {
		return (Integer) game.call("getGameStateGroup");
	}

	/** Scans the board as after a landing and plays the clears through to the next spawn. */
	private void settle() throws Exception {
		// State 23 with no falling piece makes updateBoard scan the board as after a landing; at
		// most 500 updates run, and the assertion fails unless the state group got back to 0.
		game.set("pieceCells", null);
		game.call("setGameState", 23);
		for (int i = 0; i < 500 && !(group() == 0 || (Boolean) game.get("gameOver")); ++i) {
			game.call("updateBoard");
		}
		assertEquals(0, group());
	}

	@Test
	public void groupsOfFourClearWithTheGreyBesideThemAndTheRestFalls() throws Exception {
		bottomFour(Y);
		put(11, 5, G);
		put(11, 6, G);
		put(11, 7, G);
		put(10, 0, GREY);
		put(10, 1, B);
		put(10, 7, GREY);
		settle();
		// Column 1 holds the blue cell that fell from row 10 into the gap, and the grey at row 10
		// column 0 cleared with the yellow four beside it.
		for (int col = 0; col < 4; ++col) {
			assertTrue(col != 1 ? game.type(11, col) == 0 : game.type(11, 1) == B);
		}
		assertEquals(0, game.type(10, 0));
		assertEquals(0, game.type(10, 1));
		// Three greens are too few to clear, and the grey on column 7 touches no cleared cell, so
		// both stay.
		assertEquals(G, game.type(11, 5));
		assertEquals(G, game.type(11, 7));
		assertEquals(GREY, game.type(10, 7));
		// Five cells, the grey one among them: 10 + 5.
		assertEquals(15, game.getInt("score"));
	}

	@Test
	public void eachArrowSubtypeRecoloursItsWayUpToAGap() throws Exception {
		// Subtypes 1-4 sweep down, left, up and right from a red cell at row 5, col 4.
		int[][] reached = { { 6, 4 }, { 5, 3 }, { 4, 4 }, { 5, 5 } };
		// Each sweep stops at its gap, so the cell one past the gap stays blue: subtype 1
		// recolours (6,4) but not (8,4).
		int[][] beyondGap = { { 8, 4 }, { 5, 1 }, { 2, 4 }, { 5, 7 } };
		for (int subtype = 1; subtype <= 4; ++subtype) {
			game.call("resetBoardState");
			for (int i = 0; i < 12; ++i) {
				put(i, 4, B);
			}
			for (int j = 0; j < 8; ++j) {
				put(5, j, B);
			}
			put(7, 4, 0);
			put(5, 2, 0);
			put(3, 4, 0);
			put(5, 6, 0);
			Object source = game.cell(5, 4);
			game.call(source, "setType", R);
			game.call(source, "setSubtype", subtype);
			// A copy of the cell reports sidePanel state 4 + subtype, so 5 to 8 here.
			assertEquals(4 + subtype, Game.call(Game.get(game.call(source, "copy"), "sidePanel"), "getState"));
			game.call("applyClears", game.list(source));
			int[] in = reached[subtype - 1];
			int[] out = beyondGap[subtype - 1];
			assertEquals("subtype " + subtype, R, game.type(in[0], in[1]));
			assertEquals("subtype " + subtype, B, game.type(out[0], out[1]));
			assertEquals(0, Game.get(source, "subtype"));
		}
	}

	@Test
	public void aChainScoresDoubleAndShowsItsLabel() throws Exception {
		// Once the yellow four clears, these greens drop to row 11 and join the green at column 4
		// as a second four.
		bottomFour(Y);
		put(10, 1, G);
		put(10, 2, G);
		put(10, 3, G);
		put(11, 4, G);
		settle();
		// 10 for the yellow four, then 10 times chain 2 for the green four that fell into place.
		assertEquals(30, game.getInt("score"));
		assertEquals(2, game.getInt("chainCount"));
		Object label = null;
		for (int i = 0; i < game.getInt("spriteCountActive"); ++i) {
			Object sprite = ((Object[]) game.get("sprites"))[i];
			label = (Integer) Game.get(sprite, "kind") == 16 ? sprite : label;
		}
		assertEquals(0, Game.call(label, "getState"));
		// Health holds the chain count the label shows.
		assertEquals((short) 2, Game.get(label, "health"));
	}

	@Test
	public void theLevelRisesOnceWithTheStageScoreAndSpeedsTheFall() throws Exception {
		game.set("stageScore", 440);
		bottomFour(Y);
		settle();
		assertEquals(2, game.getInt("level"));
		game.set("stageScore", 5000);
		bottomFour(G);
		settle();
		assertEquals(3, game.getInt("level"));
		// With the frame loop frozen, fall speed shows as pieceY after a fixed number of dropPiece
		// calls, not as time.
		game.set("pieceY", 0);
		for (int i = 0; i < 3; ++i) {
			game.call("dropPiece");
		}
		assertEquals(4, game.getInt("pieceY"));
	}

	@Test
	public void theSkillClearsUpToFourCellsOnlyWithAFullMeter() throws Exception {
		// Alternating yellow and green leave no group of four for an ordinary clear, so only the
		// skill can remove cells.
		for (int col = 0; col < 6; ++col) {
			put(11, col, col % 2 == 0 ? Y : G);
		}
		game.call("setGameState", 10);
		game.set("skillMeter", 3);
		game.call("useSkill");
		assertEquals(10, game.call("getGameState"));
		assertEquals(3, game.getInt("skillMeter"));
		game.set("skillMeter", 4);
		game.call("useSkill");
		assertEquals(30, game.call("getGameState"));
		assertEquals(0, game.getInt("skillMeter"));
		assertTrue((Boolean) game.get("boardLocked"));
		for (int i = 0; i < 200 && group() != 1; ++i) {
			game.call("updateBoard");
		}
		int left = 0;
		for (int col = 0; col < 6; ++col) {
			left += game.type(11, col) != 0 ? 1 : 0;
		}
		assertEquals(2, left);
		assertFalse((Boolean) game.get("boardLocked"));
	}

	@Test
	public void wallsAndCellsBlockMovesAndRotation() throws Exception {
		Object[][] piece = (Object[][]) game.get("pieceCells");
		// Game.piece fills cells row by row, so only the left column of the two-by-two piece holds
		// cells and the right column is empty.
		int[] layout = { Y, 0, Y, 0 };
		for (int i = 0; i < 4; ++i) {
			game.call(piece[i / 2][i % 2], "setSubtype", 0);
			game.call(piece[i / 2][i % 2], "setType", layout[i]);
		}
		game.set("pieceRow", 5);
		game.set("pieceCol", 0);
		assertFalse((Boolean) game.call("canMoveLeft"));
		assertTrue((Boolean) game.call("canMoveRight"));
		assertTrue((Boolean) game.call("canRotate"));
		put(5, 1, R);
		assertFalse((Boolean) game.call("canRotate"));
		game.set("pieceCol", 7);
		assertFalse((Boolean) game.call("canMoveRight"));
		// At row 10 the red cell at row 6 column 2 no longer blocks a move, while a red cell at
		// row 11 column 3 stops a fall from row 9.
		game.set("pieceCol", 3);
		put(6, 2, R);
		assertFalse((Boolean) game.call("canMoveLeft"));
		game.set("pieceRow", 10);
		assertTrue((Boolean) game.call("canMoveLeft"));
		assertTrue((Boolean) game.call("canMoveRight"));
		put(11, 3, R);
		game.set("pieceRow", 9);
		assertFalse((Boolean) game.call("canMoveDown"));
	}

	@Test
	public void challengeEndsWhenEnergyRunsOutOrTheTopRowIsFull() throws Exception {
		// With the piece held above the board, energy 1 lasts one tick and the second tick ends
		// the game.
		game.set("gameMode", (byte) 1);
		game.call("setGameState", 10);
		game.set("pieceRow", -1);
		game.set("pieceY", -20);
		game.set("energy", 1);
		game.call("tickGameplay");
		assertFalse((Boolean) game.get("gameOver"));
		game.call("tickGameplay");
		assertTrue((Boolean) game.get("gameOver"));
		assertEquals(0, game.getInt("energy"));
		game.set("gameOver", false);
		game.set("energy", 500);
		put(0, 6, G);
		game.call("tickGameplay");
		assertTrue((Boolean) game.get("gameOver"));
		// emptyBoard does not reset gameOver, so it is cleared here for the tests that follow.
		game.set("gameOver", false);
	}

	@Test
	public void removingASpawnedSpriteKeepsTheOthersInOrder() throws Exception {
		int before = game.getInt("spriteCountActive");
		// The count in imageCounts at bank 11's first image must rise by one for each kind-11
		// spawn.
		int image = ((int[]) Game.get(game.call("loadImageBank", 11), "imageIds"))[0];
		int users = ((short[]) game.get("imageCounts"))[image];
		Object label = game.call("spawnSprite", 16, 0, null);
		for (int i = 0; i < 3; ++i) {
			game.call("spawnSprite", 11, 0, null);
		}
		assertEquals(users + 3, ((short[]) game.get("imageCounts"))[image]);
		// Removing the label spawned before them closes the gap: slots stay numbered 0 to count-1
		// and the kind-11 sprites keep their order after the earlier ones.
		game.call("removeSprite", (int) (Short) Game.get(label, "slot"));
		assertEquals(before + 3, game.getInt("spriteCountActive"));
		Object[] sprites = (Object[]) game.get("sprites");
		for (int i = 0; i < before + 3; ++i) {
			assertEquals((short) i, Game.get(sprites[i], "slot"));
			assertEquals(i < before ? Game.get(sprites[i], "kind") : 11, Game.get(sprites[i], "kind"));
		}
	}
}
