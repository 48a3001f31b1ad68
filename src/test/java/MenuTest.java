/*
 * Checks the startup question and each main menu screen of a fresh run, pressing keys as the host
 * sends them and waiting on canvas fields such as sceneId, menuIndex, textOffset and the players'
 * states while frames run in real time. open is the shared path from a new run to one menu item's
 * scene, and scrollDownAndUp is shared by the two text screens.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.After;
import org.junit.Test;

/** The startup and the main menu's screens, through the keys. */
public class MenuTest {

	private Game game;

	@After
	public void stop() throws Exception {
		if (game != null) {
			game.stop();
		}
	}

	private Player player(int n) throws Exception {
		return ((Player[]) game.get("players"))[n];
	}

	/** From a new run, with music off, opens the main menu's item, which enters the scene. */
	private void open(int item, int scene) throws Exception {
		game = Game.start(false);
		game.toMenu(Game.RIGHT_SOFT);
		game.select(item);
		game.press(Game.FIRE);
		game.awaitScene(scene);
	}

	/** The texts fit this host's screen, so the box is made shorter than the text first. */
	private void scrollDownAndUp() throws Exception {
		// The first down changes nothing because the text fits; with the box 30 shorter than the
		// text, one down scrolls one lineHeight and further downs stop at an offset of 30.
		game.press(Game.DOWN);
		Thread.sleep(200);
		assertEquals(0, game.getInt("textOffset"));
		game.set("textBoxHeight", game.getInt("textHeight") - 30);
		game.press(Game.DOWN);
		game.await("a scroll down", () -> game.getInt("textOffset") == game.getInt("lineHeight"));
		game.press(Game.DOWN, Game.DOWN, Game.DOWN);
		game.await("the end of the text", () -> game.getInt("textOffset") == 30);
		game.press(Game.UP);
		game.await("a scroll up", () -> game.getInt("textOffset") == 30 - game.getInt("lineHeight"));
	}

	@Test
	public void startupPlaysItsSpriteThenAsksAboutMusicAndOpensTheMenu() throws Exception {
		game = Game.start(false);
		game.await("the startup sprite", () -> game.get("confirmSprite") != null);
		assertFalse((Boolean) game.get("musicOn"));
		game.await("the music question", () -> (Integer) Game.call(game.get("confirmSprite"), "getState") == 1);
		game.press(Game.FIRE);
		game.await("player 7 to start", () -> player(7) != null && player(7).getState() == Player.STARTED);
		assertTrue((Boolean) game.get("musicOn"));
		game.awaitScene(4);
		assertEquals(0, game.getInt("menuIndex"));
	}

	@Test
	public void menuMovesWrapAndPlayTheMoveSound() throws Exception {
		game = Game.start(false);
		game.toMenu(Game.FIRE);
		// Up from item 0 wraps to item 7, so the menu has eight items; select then reaches 0 and 2
		// with down keys only, wrapping from 7.
		game.press(Game.UP);
		game.await("the move sound", () -> player(6).getState() == Player.STARTED);
		game.await("the wrap to the last item", () -> game.getInt("menuIndex") == 7);
		game.select(0);
		game.select(2);
		// No save exists, so "continue" shows its disabled mark and does not start a game.
		assertFalse((Boolean) game.get("hasRecord"));
		game.press(Game.FIRE);
		Thread.sleep(300);
		assertTrue(game.inScene(4));
	}

	@Test
	public void soundSwitchTogglesTheMusic() throws Exception {
		game = Game.start(false);
		game.toMenu(Game.RIGHT_SOFT);
		assertFalse((Boolean) game.get("musicOn"));
		game.select(6);
		game.press(Game.FIRE);
		game.await("music on", () -> (Boolean) game.get("musicOn"));
		// Player 0 carries the menu song and starts and stops with each toggle.
		game.await("the menu song", () -> player(0).getState() == Player.STARTED);
		game.press(Game.FIRE);
		game.await("music off", () -> !(Boolean) game.get("musicOn"));
		game.await("the menu song to stop", () -> player(0).getState() != Player.STARTED);
	}

	@Test
	public void helpTurnsItsThreePagesScrollsAndGoesBack() throws Exception {
		open(3, 6);
		game.press(Game.RIGHT);
		// Right turns pages 0, 1, 2 and back to 0; left from page 0 wraps to page 2.
		game.await("page 2", () -> ((Number) game.get("helpPage")).intValue() == 1);
		game.press(Game.RIGHT);
		game.await("page 3", () -> ((Number) game.get("helpPage")).intValue() == 2);
		game.press(Game.RIGHT);
		game.await("page 1 again", () -> ((Number) game.get("helpPage")).intValue() == 0);
		game.press(Game.LEFT);
		game.await("page 3 from the left", () -> ((Number) game.get("helpPage")).intValue() == 2);
		scrollDownAndUp();
		game.press(Game.RIGHT_SOFT);
		game.awaitScene(4);
		// Going back leaves the cursor on help, item 3.
		assertEquals(3, game.getInt("menuIndex"));
	}

	@Test
	public void moreGamesGoesBackOrOpensTheAddressAndEnds() throws Exception {
		open(4, 36);
		game.press(Game.LEFT_SOFT);
		game.awaitScene(4);
		game.press(Game.FIRE);
		game.awaitScene(36);
		game.press(Game.RIGHT_SOFT);
		// Right soft ends the MIDlet; the host's message log must then hold the address the game
		// asked the platform to open.
		game.await("the MIDlet to end", game::ended);
		assertTrue(Game.messages.toString(), Game.messages.toString().contains("http://more.games.example/go"));
	}

	@Test
	public void aboutScrollsAndGoesBack() throws Exception {
		open(5, 5);
		scrollDownAndUp();
		game.press(Game.RIGHT_SOFT);
		game.awaitScene(4);
	}

	@Test
	public void exitAsksThenQuitsFromTheFarewellPageSavingTheHighScore() throws Exception {
		game = Game.start(false);
		game.toMenu(Game.RIGHT_SOFT);
		game.select(7);
		game.press(Game.FIRE);
		game.await("the exit question", () -> game.getInt("sceneId") == 100);
		game.press(Game.LEFT_SOFT);
		game.await("the menu again", () -> game.getInt("sceneId") == 4);
		game.press(Game.FIRE);
		game.await("the exit question", () -> game.getInt("sceneId") == 100);
		game.press(Game.RIGHT_SOFT);
		game.await("the farewell picture", () -> game.getInt("sceneId") == 101 && game.get("exitImage") != null);
		// A score set on the farewell page is saved on quitting, as the restart with kept stores
		// reads it back as the high score.
		game.set("score", 4444);
		game.press(Game.RIGHT_SOFT);
		game.await("the MIDlet to end", game::ended);
		game = Game.start(true);
		assertEquals(4444, game.getInt("highScore"));
	}
}
