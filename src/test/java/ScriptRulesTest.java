/*
 * Tests how actors' map scripts run and how packed resources are read, using reflective get, set
 * and call helpers on one shared game. The game is started once and frozen. Before each test,
 * clearFlags resets the save flags and input it uses. Each test builds a StageMap and loads it
 * into the sprite list. It then advances the actors with tick, feeds dialog keys with answer, and
 * reads the results back from save flags and game fields.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Map actors' scripts and the packed-file reader, on stage entries the test builds and hands to
 * the game's own readers, in one started game that the test drives alone.
 */
public class ScriptRulesTest {

	private static Game game;
	private short[] flags;
	private Object[] actors;

	@BeforeClass
	public static void startGame() throws Exception {
		game = Game.start(false);
		game.startGame(0, Game.RIGHT_SOFT);
		game.freeze();
	}

	@Before
	public void clearFlags() throws Exception {
		flags = (short[]) game.get("saveFlags");
		// Only flags 20 to 99 are zeroed, the range the scripts here write results into; flags
		// outside it keep whatever the started game holds.
		for (int i = 20; i < 100; ++i) {
			flags[i] = 0;
		}
		// Releasing every key and zeroing the overlay count drops any input or dialog an earlier
		// test left behind.
		game.keys(0);
		game.set("overlayCount", 0);
	}

	/** Loads one actor at the player's spot with script 0, plus any further scripts. */
	private void load(StageMap map) throws Exception {
		actors = map.load(game);
	}

	private void tick(int times) throws Exception {
		for (int i = 0; i < times; ++i) {
			// spriteTotal is read on each pass, so one tick updates every sprite in slot order,
			// including any added while the loop runs.
			for (int j = 0; j < game.getInt("spriteTotal"); ++j) {
				Game.call(actors[j], "update");
			}
		}
	}

	/** One frame of a key on the top dialog, as updateScene hands it on. */
	private void answer(int keyBits) throws Exception {
		game.keys(keyBits);
		// The key bits are set only for this one onOpen call and then cleared, so each answer acts
		// as a single-frame press.
		Game.call(game.call("topOverlay"), "onOpen");
		game.keys(0);
	}

	private boolean running(int actor) throws Exception {
		return (Boolean) Game.get(actors[actor], "scriptRunning");
	}

	@Test
	public void aWaitHoldsTheScriptForItsTicks() throws Exception {
		load(new StageMap().actor(1, 0, 0).script(0, new int[] { 0, 3 }, new int[] { 2, 20, 0, 0, 1 }));
		// The wait op holds for 3 ticks, so flag 20 stays 0; the fourth tick runs the set op and
		// the script ends.
		tick(3);
		assertEquals(0, flags[20]);
		tick(1);
		assertEquals(1, flags[20]);
		assertFalse(running(0));
	}

	@Test
	public void variablesCalculateAndAFailedCompareJumpsPastItsTarget() throws Exception {
		load(new StageMap().actor(1, 0, 0).script(0,
				new int[] { 2, 20, 0, 0, 10 }, // 0: v20 = 10
				new int[] { 2, 20, 1, 0, 5 }, // 1: v20 += 5
				new int[] { 2, 20, 3, 0, 2 }, // 2: v20 *= 2
				new int[] { 2, 20, 5, 0, 7 }, // 3: v20 %= 7
				new int[] { 2, 21, 0, 1, 0, 20 }, // 4: v21 = v20
				new int[] { 3, 21, 4, 1, 0, 20, 0 }, // 5: v21 == v20 goes on
				new int[] { 3, 21, 2, 0, 2, 8 }, // 6: v21 > 2 fails: on after op 8
				new int[] { 2, 22, 0, 0, 1 }, // 7: skipped
				new int[] { 2, 23, 0, 0, 1 }, // 8: skipped
				new int[] { 2, 24, 0, 0, 1 })); // 9
		// Traced in one tick: 10 + 5 = 15, 15 * 2 = 30, 30 % 7 = 2, so v20 and v21 are both 2; the
		// equal compare goes on, and 2 > 2 fails, so the script resumes at op 9.
		tick(1);
		assertEquals(2, flags[20]);
		assertEquals(2, flags[21]);
		assertEquals(0, flags[22]);
		assertEquals(0, flags[23]);
		assertEquals(1, flags[24]);
	}

	@Test
	public void jumpsAndCallsReturnAfterTheCall() throws Exception {
		load(new StageMap().actor(1, 0, 0)
				.script(0, new int[] { 4, 1 }, new int[] { 2, 20, 0, 0, 1 }, new int[] { 10, 9 },
						new int[] { 2, 21, 0, 1, 0, 22 })
				.script(9, new int[] { 2, 22, 0, 0, 7 }, new int[] { 9 }));
		// After two ticks the jump has left op 1 unrun and the called script 9 has set v22 to 7,
		// but v21 is still 0; the third tick returns past the call and copies v22 into v21.
		tick(2);
		assertEquals(0, flags[20]);
		assertEquals(7, flags[22]);
		assertEquals(0, flags[21]);
		tick(1);
		assertEquals(7, flags[21]);
		assertFalse(running(0));
	}

	@Test
	public void aMessageBoxWaitsAndStoresConfirmOrCancel() throws Exception {
		// Preset to 9 so the cancel answer is seen to write 0 over it.
		flags[21] = 9;
		load(new StageMap().actor(1, 0, 0).script(0, new int[] { 13, 20 }, new int[] { 13, 21 },
				new int[] { 2, 22, 0, 0, 1 }));
		tick(3);
		assertNotNull(game.call("topOverlay"));
		assertEquals(0, flags[22]);
		// Key bit 16 confirms and stores 1, and 64 cancels, storing 0 and closing the box; the
		// third op runs only on the tick after that.
		answer(16);
		assertEquals(1, flags[20]);
		tick(1);
		answer(64);
		assertEquals(0, flags[21]);
		assertNull(game.call("topOverlay"));
		tick(1);
		assertEquals(1, flags[22]);
	}

	@Test
	public void anOptionMenuStoresTheChosenItem() throws Exception {
		load(new StageMap().texts("one", "two", "three").actor(1, 0, 0)
				.script(0, new int[] { 15, 0, 1, 2, -1, -1, -1, 30 }, new int[] { 2, 31, 0, 0, 1 }));
		tick(2);
		// Three downs (8) and two ups (4) from the first item must leave the cursor on item 1 for
		// confirm (16) to store 1 in v30.
		answer(8);
		answer(8);
		answer(8);
		answer(4);
		answer(4);
		answer(16);
		assertEquals(1, flags[30]);
		assertNull(game.call("topOverlay"));
		tick(1);
		assertEquals(1, flags[31]);
	}

	@Test
	public void aStoryPanelEndsOnConfirmAndTheScriptClosesIt() throws Exception {
		load(new StageMap().texts("page one", "page two").actor(1, 0, 0).script(0,
				new int[] { 24, -1, 0, 1, -1, -1, -1, -1, -1, -1, -1, -1, 0, 0, -1 }, new int[] { 26 },
				new int[] { 2, 40, 0, 0, 1 }));
		tick(2);
		Object panel = game.call("topOverlay");
		assertEquals(3, ((String[]) Game.get(panel, "pageTexts")).length);
		assertEquals(0, flags[40]);
		// Key bit 32 ends the panel, but it stays on top until op 26 closes it on the next tick.
		answer(32);
		assertEquals(panel, game.call("topOverlay"));
		tick(1);
		assertNull(game.call("topOverlay"));
		assertEquals(1, flags[40]);
	}

	@Test
	public void actorOpsHideShowPlaceFlagAndMoveActors() throws Exception {
		load(new StageMap().actor(1, 0, 0).actor(1, 300, 300)
				.script(0, new int[] { 32, 1 }, new int[] { 38, 1, 3, 20 }, new int[] { 33, 1 },
						new int[] { 38, 1, 3, 21 }, new int[] { 35, 1, 40, 60 }, new int[] { 36, 1, 0, 1 },
						new int[] { 39, 1, 0, 6, 100, 120, 0 }, new int[] { 34, 1, 0 }));
		// Op 38 writes a state of actor 1 into v20 after the hide op and into v21 after the show
		// op, so the asserts expect 1 and then 0.
		tick(1);
		assertEquals(1, flags[20]);
		assertEquals(0, flags[21]);
		Object other = actors[1];
		assertEquals(40, Game.get(other, "posX"));
		assertEquals(60, Game.get(other, "startY"));
		assertTrue((Boolean) Game.call(other, "hasFlag", 1));
		assertTrue((Boolean) Game.get(other, "chasing"));
		assertEquals((short) 100, Game.get(other, "targetX"));
		assertEquals((short) 120, Game.get(other, "targetY"));
	}

	@Test
	public void musicFadesCameraAndQuakeOps() throws Exception {
		load(new StageMap().actor(1, 0, 0).script(0, new int[] { 42, 3, 1 }, new int[] { 44 }, new int[] { 45 },
				new int[] { 46 }, new int[] { 49, 0, 0 }, new int[] { 62, 4, 1 }, new int[] { 2, 20, 0, 0, 1 }));
		tick(1);
		assertEquals(3, game.getInt("currentSong"));
		assertTrue((Boolean) game.get("transitionRunning"));
		// Each fade op holds the script until its transition finishes; six transition ticks plus
		// one script tick get past the first fade, and the second fade is then running.
		for (int i = 0; i < 6; ++i) {
			game.call("tickTransition");
		}
		tick(1);
		assertTrue((Boolean) game.get("transitionRunning"));
		for (int i = 0; i < 6; ++i) {
			game.call("tickTransition");
		}
		tick(1);
		assertEquals(actors[0], game.get("cameraSprite"));
		assertTrue((Boolean) game.get("shaking"));
		assertEquals(1, flags[20]);
	}

	@Test
	public void packedFilesReadEachEntryFromThePreviousEnd() throws Exception {
		// Entry 3 of /str begins with the Standard MIDI header "MThd".
		DataInputStream sound = (DataInputStream) game.call("openPackedResource", new Object[] { "/str", 3 });
		assertEquals(8, game.getInt("resCount"));
		byte[] head = new byte[4];
		sound.readFully(head);
		assertEquals("MThd", new String(head, "US-ASCII"));
		int size = (Integer) game.call("resourceSize", 3);
		// After the 4 header bytes, skipping size - 5 lands on the entry's last byte, a 0. The
		// next byte read is 'M' from entry 4, so entries follow each other with no gap.
		sound.skipBytes(size - 5);
		assertEquals(0, sound.readByte());
		assertEquals('M', sound.read());
		// Each of stages 0 to 3 must load with four preload banks, with 12 in slot 2.
		for (int stage = 0; stage < 4; ++stage) {
			game.call("loadStage", stage);
			short[] banks = (short[]) game.get("preloadBanks");
			assertEquals(4, banks.length);
			assertEquals(12, banks[2]);
		}
	}
}
