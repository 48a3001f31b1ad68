/*
 * Runs a falling-block game on a 240x320 canvas that clears groups of four or more same-type
 * cells. A thread started by the constructor loops updateScene, tickScene and repaint, taking at
 * least 50 ms per frame, and sceneId picks which update, tick and draw methods run. enterScene
 * starts a transition that calls leaveScene for the old scene and initNextScene for the new one,
 * and the init methods act on chosen transitionTimer values so loading spreads over several
 * frames. Gameplay keeps a 12 by 8 board of ToolSlot cells and a falling 2 by 2 piece, stepped by
 * a state stored as group * 10 + step. Key events are queued as bit masks and read once per frame.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable {

	/**
	 * soundResPath and mapResPath are packed files read through openPackedResource. binResPath
	 * holds only the image bank count. bankResPrefix plus a bank number names one bank file.
	 * indexResPath lists image names, sound names and the animation table. fileResPath holds the
	 * bitmap font.
	 */
	public static String soundResPath = "/str";
	public static String binResPath = "/bin";
	public static String bankResPrefix = "/a";
	public static String mapResPath = "/map";
	public static String indexResPath = "/i";
	public static String fileResPath = "/f";

	/**
	 * Used to leave the application when run ends, and to hand an address to platformRequest in
	 * openWebsite.
	 */
	public XConnection connection;
	public boolean paused;
	public boolean exitRequested;
	/**
	 * Either 0 or 1. Mode 0 picks a random stage and skips the energy clock and the row 0 check in
	 * tickGameplay. Mode 1 runs energy, combo, fade and stage progression. loadGame overwrites
	 * this value from the save.
	 */
	public byte gameMode;
	/**
	 * hasSave and newGameFlag are set by the menu before it enters scene 10. initGameplay reads
	 * them at transitionTimer 10 and clears both at timer 28.
	 */
	public boolean hasSave;
	public boolean newGameFlag;
	/**
	 * allStagesCleared and gameOver are acted on only at the start of the next tickGameplay, which
	 * enters the menu or scene 34 and then clears the flag.
	 */
	public boolean allStagesCleared;
	public boolean stageClearPending;
	public boolean gameOver;
	public boolean hasRecord;
	/**
	 * Set only by loadMidlet, and only when its class lookup throws. The constructor copies
	 * whether it is still null into fullScreenCheckFailed, and updateMenu ignores the select key
	 * while that flag is true.
	 */
	public static String recordPrefix;
	public boolean fullScreenCheckFailed = false;
	public static Font fontSmall;
	public static Font fontMain;
	/**
	 * Width of one wide character in fontMain, measured on a single test character. musicMenuWidth
	 * and the marquee test in showMessage measure in these units.
	 */
	public static final int cjkWidth;
	/**
	 * Row spacing for system-font text. When the test character is exactly as wide as the font is
	 * tall, 2 pixels are added so that lines do not touch; otherwise the font height is used as it
	 * is.
	 */
	public static final int lineHeight;
	/**
	 * sceneId is the scene that updates and draws. nextSceneId takes over only when
	 * updateTransition finishes, and sceneArgs carries the values enterScene was given for that
	 * scene.
	 */
	private int sceneId;
	private int nextSceneId;
	private Object[] sceneArgs;
	/**
	 * Shared frame counter, reset by each enterScene. Scene 102 treats 0 as not yet set up, and
	 * tickSplash uses the counter as the sweep position in pixels.
	 */
	public static int frameCounter;
	/**
	 * An init method sets transitionDone once its staged loading is complete, and the timer then
	 * speeds up. transitioning blocks scene updates and ticks until the timer reaches 100.
	 */
	public boolean transitionDone;
	public boolean transitioning;
	/**
	 * transitionIn, transitionOut and pendingSwitch come from bits 1, 4 and 2 of the enterScene
	 * flags: draw the loading screen, init the new scene, and leave the old scene.
	 */
	public boolean transitionIn;
	public boolean transitionOut;
	public boolean pendingSwitch;
	/**
	 * Runs from 10 to 100. Init methods compare it to fixed values, so transitionSpeed must stay 1
	 * until transitionDone is set; a larger step could skip one of the staged values.
	 */
	public int transitionTimer = 0;
	public int transitionSpeed = 1;
	public Actor loadingSprite;
	public String dialogText;
	/**
	 * Image indices preloaded for scene 1. drawMusicPrompt shows them in this order as menuTimer
	 * passes 0, 30 and 60.
	 */
	public static final int[] titleImages;
	/**
	 * menuInputLocked is set once a music choice is made on scene 1. menuTimer then counts frames,
	 * and at 90 the menu is entered.
	 */
	public boolean menuInputLocked;
	public short menuTimer;
	/**
	 * Top-left corner of the sweeping prompt text in scene 2, set by initSplash so the text is
	 * centred.
	 */
	public static int textStartX;
	public static int textStartY;
	/**
	 * Menu actors from bank 13. State 3 of spriteRight is its idle state: updateMenu ignores keys
	 * until that state is reached, and the move keys start states 2 and 4.
	 */
	public Actor spriteLeft;
	public Actor spriteRight;
	public static String[] menuItems;
	public int menuIndex;
	/**
	 * menuSpacing is 225 / 8 = 28 for the eight items. It is used as the frame height of the menu
	 * label strip.
	 */
	public static final int menuCount;
	public static final int menuSpacing;
	public static String[] helpTitles;
	public static String[] helpTexts;
	public static final int helpCount;
	/**
	 * Page of helpTitles and helpTexts being shown; it wraps at both ends.
	 */
	public byte helpPage;
	public Actor helpSprite;
	public Actor frameSprite;
	/**
	 * Stage background drawn first on every gameplay frame. initGameplay chooses it from
	 * stageBackgrounds[stageIndex].
	 */
	public static Image backBuffer;
	/**
	 * While fadeActive is true, fadeLevel rises by 26 per mode 1 tick, and drawGameplay adds it to
	 * every pixel as grey.
	 */
	public static int fadeLevel;
	public static boolean fadeActive;
	public static String playerName;
	public static ObjectList spriteManager;
	public static short saveSlot;
	public static short stageIndex;
	/**
	 * Set when a mode 1 stage is won, so the next initGameplay keeps score and stageIndex instead
	 * of loading the save.
	 */
	public static boolean stageClear;
	public static final int[] stageBackgrounds;
	/**
	 * Gameplay is drawn here first. offscreenPixels holds a 240x320 copy (76800 ints) taken by
	 * captureOffscreen for drawFade.
	 */
	public static Image offscreenImage;
	public static Graphics offscreenGraphics;
	public static int[] offscreenPixels;
	/**
	 * While true, updateBoard returns at once and updateGameplay ignores the pause, menu and skill
	 * keys.
	 */
	public boolean gameFrozen;
	/**
	 * popupText is drawn in a box at popupX, popupY. A dismissable popup replaces the scene's
	 * drawing and input until key 16 clears it; a non-dismissable one is drawn over the scene.
	 * While popupShown is set, tickPopup counts popupTimer and clears the popup once the timer
	 * passes 30.
	 */
	public String popupText;
	public boolean popupShown;
	public boolean popupVisible;
	public boolean popupDismissable;
	public int popupTimer;
	public int popupX;
	public int popupY;
	public Actor cursorSprite;
	/**
	 * Frame numbers in image 4 for the five music menu rows. Its length sets the row count,
	 * musicMenuTop and musicMenuHeight.
	 */
	public static int[] menuIconIds;
	public static final String[] musicMenuTexts;
	public static final int musicMenuCount;
	/**
	 * musicMenuTop is (320 - 5 * 36) / 2 = 70, which centres five 36-pixel rows. musicMenuHeight
	 * is 36 * 5 + 2 = 182.
	 */
	public static final int musicMenuTop;
	public static final int musicMenuWidth;
	public static final int musicMenuHeight;
	public static int musicSelection;
	public static boolean musicMenuOpen;
	/**
	 * One player per entry of the packed sound file, created lazily by preparePlayer.
	 * playerFormats holds the trailing format byte of each entry, which indexes mimeTypes.
	 */
	public static Player[] players;
	public static String[] mimeTypes;
	public static byte[] playerFormats;
	/**
	 * When false, playSong still records the song and loop count so that a later replay starts the
	 * right one, but nothing starts playing.
	 */
	public static boolean musicOn;
	/**
	 * currentSong is the last song asked for. previousSong is what playSong stops before
	 * switching. currentLoops is the loop count passed to setLoopCount, where -1 loops without
	 * end.
	 */
	public static int currentSong;
	public static int previousSong;
	public static int currentLoops;
	/**
	 * Ten slots, filled by readSpriteHeader at indices stored in the stage file.
	 */
	public static final String[] stringTable;
	/**
	 * The stage header supplies all of these: spriteCount bytes of spriteData, preloadBanks (image
	 * banks loaded at timer 24), tileTypeTable (soundOffsetCount shorts), and spriteTotal map
	 * actors with four spriteRects slots each.
	 */
	public static int spriteCount;
	public static byte[] spriteData;
	public static int spriteTotal;
	public static int preloadBankCount;
	public static short[] preloadBanks;
	public static short[] spriteRects;
	public static int soundOffsetCount;
	public static short[] tileTypeTable;
	public static int textCount;
	/**
	 * mapTileTable, mapTileFlags, mapTileSprites and mapTileFrames are parallel arrays of
	 * mapTileCount entries, filled by readTileData.
	 */
	public static int mapTileCount;
	public static short[] mapTileTable;
	public static short[] mapTileFlags;
	public static short[][] mapTileSprites;
	public static byte[][][] mapTileFrames;
	/**
	 * Flags written by the dialogs at flagIndex and saved whole by saveGame. Index 0 is set to 1
	 * at construction, index 2 is 1 while gameplay is loaded, and indices 50 to 69 are zeroed when
	 * a stage starts.
	 */
	public static final short[] saveFlags;
	/**
	 * scripts[i][j] is one op, with the opcode at [0] followed by its arguments. scriptOwners[i]
	 * is read from the stage file before each script.
	 */
	public static int scriptCount;
	public static short[][][] scripts;
	public static short[] scriptOwners;
	/**
	 * Page transition state. pageMode 1 counts pageTimer up from 0 and mode 2 counts it down from
	 * 5, and drawOverlay draws a dither whose density follows the timer. transitionRunning blocks
	 * scene input until the count ends and pendingScene's script steps.
	 */
	private static int pageTimer;
	public static boolean transitionRunning;
	/**
	 * True means no dither is drawn. setTransitionIn and setTransitionOut clear it and only
	 * resetPageTransition sets it again, so after mode 1 the screen stays filled black until the
	 * next enterScene.
	 */
	public static boolean transitionActive;
	private static int pageMode;
	public static Actor pendingScene;
	/**
	 * imageCache holds images by index into imageNames, and imageCounts holds a per-image count
	 * checked by releaseBankImages. imageBanks holds the SpriteDef of each loaded bank, with its
	 * flags copied into imageBankFlags. clearImageBanks drops all of them together.
	 */
	public static Image[] imageCache;
	public static short[] imageCounts;
	public static SpriteDef[] imageBanks;
	public static int imageBankCount;
	public static int[] imageBankFlags;
	/**
	 * A pool of maxSprites actors built by allocSpriteList. Entries below spriteTotal come from
	 * the stage file, and spawnSprite appends after them at spriteCountActive. spritesBuffer lists
	 * the live, drawable actors and is rebuilt by compactSpriteList.
	 */
	public static Actor[] sprites;
	public static Actor[] spritesBuffer;
	public static int spriteBufferCount;
	public static int spriteCountActive;
	public static int maxSprites;
	/**
	 * Decremented by spawnSprite and reset to maxSprites by allocSpriteList.
	 */
	public static int freeSpriteSlots;
	public static Actor cameraSprite;
	/**
	 * Camera fields. scrollX and scrollY move toward targetX and targetY by vx + dampX per tick,
	 * and dampX grows by 1 each tick modulo frictionX. The min and max scroll values, less
	 * rightBound or bottomBound, clamp both.
	 */
	private int rightBound;
	private int bottomBound;
	private int vx;
	private int vy;
	private int dampX;
	private int dampY;
	private int targetX;
	private int targetY;
	private int frictionX;
	private int frictionY;
	public int scrollX;
	public int scrollY;
	private int startX;
	private int startY;
	public int minScrollX;
	public int maxScrollX;
	public int minScrollY;
	public int maxScrollY;
	/**
	 * Drive the screen shake: tweenTarget picks a row of shakeOffsets and tweenDuration counts the
	 * ticks left. paint applies shakeX and shakeY in scene 10 only.
	 */
	private boolean shaking;
	private int tweenDuration;
	private int tweenTarget;
	private static int shakeStep;
	public byte shakeX;
	public byte shakeY;
	/**
	 * With shakeStep 4 the rows are {0,4}, {4,0} and {4,-4}.
	 */
	public static int[][] shakeOffsets;
	public static Random random;
	public static String[] imageNames;
	public static String[] soundNames;
	public static short[][] animTable;
	public static Image[] loadedImages;
	public static String[] imageResNames;
	public static long lastFrameTime;
	/**
	 * resBuffer keeps the entry table of the last packed file opened, and resCount its entry
	 * count. resourceSize reads both, and callers set resBuffer to null when done.
	 */
	public static byte[] resBuffer;
	public static int resCount;
	/**
	 * Added to the y position of the bottom button labels.
	 */
	public static int screenYOffset;
	/**
	 * Set by activateOverlay. While false, drawMusicMenu draws only the gameplay behind it.
	 */
	public boolean inputEnabled;
	/**
	 * Dialog stack. The last entry is topOverlay, the only dialog given input, while paint draws
	 * all of them in order.
	 */
	public Dialog[] overlays;
	public int overlayCount;
	/**
	 * Glyph widths in the digit strips: 110 / 11 = 10 pixels for image 17 (digits plus '+') and
	 * 120 / 10 = 12 pixels for image 18.
	 */
	public static final int smallDigitWidth;
	public static final int bigDigitWidth;
	/**
	 * Key bit masks. keysHeld is this frame's snapshot, keysPressed the bits newly set since the
	 * last frame, keysReleased the bits newly cleared. Bits 1, 2, 4, 8 and 16 are left, right, up,
	 * down and fire; 32 and 64 come from raw key codes 6 and 7.
	 */
	public static int keysHeld;
	public static int keysPressed;
	public static int keysReleased;
	/**
	 * keyRepeatKey remembers the last press and keyRepeatTimer counts frames since it. The same
	 * press again within 4 frames sets keyRepeatPending until the next frame with no new press.
	 */
	public static int keyRepeatPending;
	public static int keyRepeatKey;
	public static int keyRepeatTimer;
	/**
	 * Live key state, updated on the event thread. Each change is pushed as a full snapshot into
	 * the 32-slot keyQueue ring, which runs from keyQueueHead to keyQueueTail.
	 */
	public static int keyState;
	public static int[] keyQueue;
	public static int keyQueueTail;
	public static int keyQueueHead;
	/**
	 * Raw key codes that mapKeyCode compares by absolute value to produce bits 32 and 64.
	 */
	public static int keyLeftCode;
	public static int keyRightCode;
	/**
	 * Text box state set by setTextBox. textOffset is the scroll in pixels, textHeight the wrapped
	 * text's height plus one line, and textBoxHeight the visible height.
	 */
	private int textOffset;
	private String[] textLines;
	private int textHeight;
	private int textWidth;
	private int textBoxHeight;
	private int textScrollStep;
	private boolean textCentered;
	private boolean textScrollable;
	private int textColor;
	/**
	 * Bitmap font loaded from fileResPath. fontChars lists the characters, and fontBitmap holds
	 * fontSize rows of 2 bytes for each character in the same order. charSpacingWide advances wide
	 * characters and charSpacingNarrow, half the height, advances narrow ones.
	 */
	private static byte[] fontBitmap;
	private static String fontChars;
	public static int fontSize;
	public static int charSpacingWide;
	public static int charSpacingNarrow;
	public static int fontHeight;
	/**
	 * With rainbow on, drawText colours each glyph row with rainbowColors[(row + rainbowPhase) %
	 * 12] and can advance the phase once per call.
	 */
	public static int rainbowPhase;
	public static int[] rainbowColors;
	public static int rainbowCount;
	/**
	 * Actor from bank 3 whose state records give dialog frame sizes to getFrameWidth and
	 * getFrameHeight.
	 */
	public static Actor dialogFrameSprite;
	public Actor confirmSprite;
	/**
	 * Loaded on the first paint of scene 101.
	 */
	public Image exitImage;
	/**
	 * Scene to return to when the back key is used on the exit prompt.
	 */
	public int previousScene;
	/**
	 * Each shape has four 2 by 2 masks, one per rotation, with 1 marking a filled cell;
	 * createPieces reads only mask 0. The filled counts are 1, 2, 3 and 4 in order.
	 */
	public static final int[][][] shapeSingle;
	public static final int[][][] shapeDouble;
	public static final int[][][] shapeTriple;
	public static final int[][][] shapeQuad;
	/**
	 * highScore starts at 3000 until loadTotalScore reads a stored one. score runs across stages;
	 * stageScore resets each stage and drives level-ups.
	 */
	public static int highScore;
	public static int score;
	public static int stageScore;
	public static int level;
	/**
	 * In mode 1, energy counts the ticks left and is shown as energy / 20. comboValue is the
	 * energy bonus of the last clear in those units; it is shown for about 11 ticks while
	 * comboOffset lifts it one pixel per tick.
	 */
	public static int energy;
	public static int comboValue;
	public static int comboTimer;
	public static int comboOffset;
	/**
	 * Per-stage tables indexed by stageIndex: energyMax in units of 20 ticks, sunHealthMax for the
	 * sun's bar, bonusIntervals for pieces before a bonus piece may come, and clearTargetTable for
	 * the skill meter. levelSpeedSteps and levelScoreTable are indexed by level.
	 */
	public static int[] energyMax;
	public static short[] sunHealthMax;
	public static int[] levelSpeedSteps;
	public static int[] levelScoreTable;
	public static int[] bonusIntervals;
	public static int[] clearTargetTable;
	/**
	 * pieceLanded marks that the current clear came from a landing. boardLocked keeps the falling
	 * piece out of settleBoard while a skill clear runs, and the piece then resumes.
	 */
	public static boolean pieceLanded;
	public static int movesSinceDrop;
	public static boolean boardLocked;
	/**
	 * skillMeter fills toward clearTargetTable[stageIndex], and useSkill can spend it when full.
	 * flashTimer makes the full meter blink.
	 */
	public static int skillMeter;
	public static int flashTimer;
	public Actor sun;
	/**
	 * The falling piece, indexed [row][col] like board. It is null between settleBoard and
	 * spawnPiece.
	 */
	public static ToolSlot[][] pieceCells;
	/**
	 * Shared 100-entry lookup rebuilt by fillRandomTable before each weighted draw. A table must
	 * be refilled before it is read for a different weight set.
	 */
	public static byte[] randomTable;
	public static final Object[] pieceShapes;
	public static byte[] shapeWeights;
	/**
	 * Smallest same-type group that scanClearGroups clears.
	 */
	public static int minGroupSize;
	public Image boardImage;
	/**
	 * Pieces generated ahead. spawnPiece tops the queue up to two before taking the first, so one
	 * preview is left for drawPieceQueue.
	 */
	public static ObjectList pieceQueue;
	/**
	 * pieceRotation counts turns from 0 to 3. chainCount counts clears since the current piece
	 * spawned, and chainLength is the size of the last clear.
	 */
	public static int pieceRotation;
	public static short chainCount;
	public static short chainLength;
	/**
	 * Pieces generated since the last bonus piece.
	 */
	public static int piecesSinceBonus;
	public static final int[] blockColors;
	public static ToolSlot[][] board;
	public static byte[] blockTypeWeights;
	public static final int maxBlockType;
	/**
	 * Marks cells already gathered during a scan, indexed [row][col]. It is cleared at the end of
	 * scanClearGroups.
	 */
	public static boolean[][] visitedGrid;
	/**
	 * State of the board machine, stored as group * 10 + step. Group 0 spawns a piece, 1 drops it,
	 * 2 settles cells and prepares clears (20 to 23), and 3 animates and scores clears (30, 31).
	 */
	private static int gameState;
	/**
	 * clearQueueA holds cells that play the landing animation, clearQueueB special cells whose
	 * lines are applied, clearQueueC cells to clear, clearQueueD animating copies of cleared
	 * cells, and floodQueue the cells of one flood fill.
	 */
	public static ObjectList clearQueueA;
	public static ObjectList clearQueueB;
	public static ObjectList clearQueueC;
	public static ObjectList clearQueueD;
	public static ObjectList floodQueue;
	/**
	 * pieceRow and pieceCol are the board cell of the piece's top-left corner. pieceY is its pixel
	 * offset from the board top, and pieceRow equals pieceY / 20.
	 */
	public static int pieceRow;
	public static int pieceCol;
	public static int pieceY;
	/**
	 * dropTicks counts dropPiece calls between steps. stateTicks counts updateBoard ticks since
	 * the last setGameState, so a value of 1 marks a state's first tick.
	 */
	public static int dropTicks;
	public static int stateTicks;

	static {
		new String(new byte[] { 47, 99, 104, 101, 99, 107 });
		new String(new byte[] { 47, 88, 77, 101, 115, 115, 97, 103, 101, 46, 99, 108, 97, 115, 115 });
		new String(new byte[] { 47, 88, 67, 111, 110, 110, 101, 99, 116, 105, 111, 110, 46, 99, 108, 97, 115, 115 });
		new String(
				new byte[] { 77, 105, 99, 114, 111, 69, 100, 105, 116, 105, 111, 110, 45, 67, 108, 97, 115, 115, 45, 49 });
		// Font.getFont(0, 0, 8) asks for the system face in plain style at small size; both font
		// fields use the result.
		GameCanvas.fontSmall = Font.getFont(0, 0, 8);
		GameCanvas.fontMain = GameCanvas.fontSmall;
		cjkWidth = GameCanvas.fontMain.charWidth('\u5b57');
		lineHeight = ((GameCanvas.cjkWidth == GameCanvas.fontMain.getHeight()) ? (GameCanvas.cjkWidth + 2)
				: GameCanvas.fontMain.getHeight());
		titleImages = new int[] { 16, 20, 8 };
		menuItems = (new String[] { "\u5f00\u59cb\u6e38\u620f", "\u6311\u6218\u6a21\u5f0f", "\u7ee7\u7eed\u6e38\u620f",
				"\u6e38\u620f\u5e2e\u52a9", "\u66f4\u591a\u6e38\u620f", "\u5173\u4e8e\u6e38\u620f",
				"\u58f0\u97f3\u5f00\u5173", "\u9000\u51fa\u6e38\u620f"});
		menuCount = GameCanvas.menuItems.length;
		menuSpacing = 225 / GameCanvas.menuCount;
		helpTitles = (new String[] { "<\u6e38\u620f\u4ecb\u7ecd>", "<\u64cd\u4f5c\u8bf4\u660e>", "<\u7cfb\u7edf\u8bf4\u660e>" });
		helpTexts = (new String[] {
				"^\u592a\u9633\u6709\u4e00\u5929\u5931\u53bb\u4e86\u5149\u8292\uff0c\u4e5f\u540c\u65f6\u5931\u53bb\u4e86\u81ea\u4fe1\u3002\u5929\u795e\u5f88\u7740\u6025\uff0c\u53ec\u5524\u4e86\u5929\u754c\u795e\u5947\u7684\u592a\u9633\u65b9\u5757\u3002\u4ed6\u4eec\u5177\u67094\u79cd\u989c\u8272\u3002\u5355\u4e2a\u7684\u4ed6\u4eec\u6ca1\u6709\u4ec0\u4e48\u5389\u5bb3\u7684\uff0c\u4f46\u5f53\u4ed6\u4eec\u4ee5\u540c\u8272\u878d\u5408\u5728\u4e00\u8d77\u5c31\u80fd\u7206\u53d1\u51fa\u5f3a\u5927\u4e0d\u53ef\u601d\u8bae\u7684\u529b\u91cf\uff0c\u8fd9\u6837\u5c31\u80fd\u5e2e\u52a9\u592a\u9633\u6062\u590d\u529b\u91cf\u548c\u5149\u8292\u4e86\u3002^^^",
				"^\u65b9\u5411\u952e\u4e0a/\u6570\u5b57\u952e2 \u5757\u5411\u4e0a\u79fb\u52a8^\u65b9\u5411\u952e\u5de6/\u6570\u5b57\u952e4 \u5757\u5411\u5de6\u79fb\u52a8^\u65b9\u5411\u952e\u53f3/\u6570\u5b57\u952e6 \u5757\u5411\u53f3\u79fb\u52a8^\u65b9\u5411\u952e\u4e0b/\u6570\u5b57\u952e8 \u5757\u5411\u53f3\u79fb\u52a8^\u4e2d\u952e /\u6570\u5b57\u952e5 \u5757\u987a\u65f6\u9488\u8f6c\u52a8^\u6570\u5b57\u952e0 \u5f53\u80fd\u91cf\u69fd\u6ee1\u65f6\uff0c\u91ca\u653e\u6280\u80fd\u6d88\u9664\u5355\u5757^",
				"^\u6e38\u620f\u4e2d\uff0c\u540c\u6837\u989c\u8272\u7684\u5757\uff0c\u8d85\u8fc74\u4e2a\u4ee5\u4e0a\u8fde\u7eed\u5806\u79ef\u5728\u4e00\u8d77\u5219\u6d88\u9664\u3002\u6e38\u620f\u5206\u4e3a2\u79cd\u6a21\u5f0f\uff1a^1.\u4f11\u95f2\u6a21\u5f0f\uff1a\u5f00\u59cb\u6e38\u620f\u5373\u8fdb\u5165\u6b64\u6a21\u5f0f\u3002\u6a21\u5f0f\u4e0b\u6ca1\u6709\u65f6\u95f4\u9650\u5236\uff0c\u9664\u975e\u5757\u53e0\u5230\u9876\u5c42\uff0c\u5426\u5219\u4e0d\u4f1a\u5931\u8d25\u3002\u73a9\u5bb6\u53ef\u4ee5\u5728\u6b64\u6a21\u5f0f\u4e2d\u521b\u9020\u6700\u9ad8\u5206\u3002^2.\u6311\u6218\u6a21\u5f0f\uff1a\u9010\u6b65\u95ef\u5173\uff0c\u6bcf\u5173\u4e2d\u80fd\u91cf\u69fd\u84c4\u6ee1\u4e4b\u540e\u5c31\u53ef\u8fc7\u5173\u3002\u65f6\u95f4\u51cf\u5c11\u52300\u6216\u8005\u5757\u53e0\u5230\u9876\u5c42\u90fd\u4f1a\u5931\u8d25\u3002\u95ef\u5173\u6210\u529f\u540e\uff0c\u4e3b\u83dc\u5355\u5373\u53ef\u70b9\u51fb\u7ee7\u7eed\u6e38\u620f\uff0c\u7ee7\u7eed\u95ef\u5173\u3002"});
		helpCount = GameCanvas.helpTitles.length;
		playerName = "\u827e\u4e9a";
		spriteManager = new ObjectList();
		saveSlot = 0;
		stageIndex = 0;
		stageBackgrounds = new int[] { 0, 3, 2, 1 };
		offscreenImage = Image.createImage(240, 320);
		offscreenGraphics = offscreenImage.getGraphics();
		offscreenPixels = new int[76800];
		menuIconIds = new int[] { 0, 1, 2, 3, 4 };
		musicMenuTexts = new String[] { "\u56de\u5230\u6e38\u620f", "\u6e38\u620f\u5e2e\u52a9", "\u6253\u5f00\u97f3\u4e50",
				"\u56de\u4e3b\u83dc\u5355", "\u9000\u51fa\u6e38\u620f" };
		musicMenuCount = menuIconIds.length;
		musicMenuTop = (320 - menuIconIds.length * 36) / 2;
		musicMenuWidth = cjkWidth * 7 + 2;
		musicMenuHeight = 36 * musicMenuCount + 2;
		// Indexed by a sound's trailing format byte, so the order must match the values stored in
		// the sound file.
		mimeTypes = new String[] { "audio/midi", "audio/x-wav", "audio/mmf", "audio/amr", "audio/x-tone-seq" };
		currentSong = 0;
		previousSong = -1;
		currentLoops = -1;
		stringTable = new String[10];
		saveFlags = new short[100];
		pageTimer = 5;
		transitionActive = true;
		pageMode = 0;
		maxSprites = 80;
		shakeStep = 4;
		shakeOffsets = new int[][] { { 0, shakeStep }, { shakeStep, 0 }, { shakeStep, -shakeStep } };
		// Seeded with the clock, so piece order differs between runs.
		random = new Random(System.currentTimeMillis());
		screenYOffset = 0;
		smallDigitWidth = 110 / "0123456789+".length();
		bigDigitWidth = 120 / "0123456789".length();
		keyQueue = new int[32];
		keyLeftCode = 6;
		keyRightCode = 7;
		fontSize = 12;
		charSpacingWide = 12;
		charSpacingNarrow = 6;
		fontHeight = 12;
		rainbowPhase = 0;
		// Twelve colours with the last one repeated. drawRainbowGlyph indexes them modulo 12.
		rainbowColors = new int[] { 16773376, 16768000, 16762624, 16757248, 16751872, 16746496, 16741120, 16735744,
				16730368, 16724992, 16719616, 16719616 };
		rainbowCount = rainbowColors.length;
		shapeSingle = new int[][][] { { { 0, 0 }, { 0, 1 } }, { { 0, 0 }, { 0, 1 } }, { { 0, 0 }, { 0, 1 } },
				{ { 0, 0 }, { 0, 1 } } };
		shapeDouble = new int[][][] { { { 1, 0 }, { 1, 0 } }, { { 1, 1 }, { 0, 0 } }, { { 0, 1 }, { 0, 1 } },
				{ { 0, 0 }, { 1, 1 } } };
		shapeTriple = new int[][][] { { { 1, 0 }, { 1, 1 } }, { { 1, 1 }, { 1, 0 } }, { { 1, 1 }, { 0, 1 } },
				{ { 0, 1 }, { 1, 1 } } };
		shapeQuad = new int[][][] { { { 1, 1 }, { 1, 1 } }, { { 1, 1 }, { 1, 1 } }, { { 1, 1 }, { 1, 1 } },
				{ { 1, 1 }, { 1, 1 } } };
		highScore = 3000;
		score = 0;
		stageScore = 0;
		level = 1;
		// energyMax times 20 is the starting energy, so stage 0 gets 1200 ticks, shown as 60.
		energyMax = new int[] { 60, 40, 30, 30, 30 };
		sunHealthMax = new short[] { 35, 75, 140, 300 };
		levelSpeedSteps = new int[] { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12 };
		// Level n ends when stageScore reaches levelScoreTable[n]; level 1 needs 450.
		levelScoreTable = new int[] { 100, 450, 600, 800, 1150, 1400, 2000, 2500, 3000, 4200, 5000, 6000 };
		bonusIntervals = new int[] { 20, 25, 30, 20 };
		clearTargetTable = new int[] { 4, 6, 8, 12 };
		boardLocked = false;
		pieceCells = new ToolSlot[2][2];
		randomTable = new byte[100];
		pieceShapes = new Object[] { shapeSingle, shapeDouble, shapeTriple, shapeQuad };
		shapeWeights = new byte[] { 5, 25, 30, 40 };
		minGroupSize = 4;
		pieceQueue = new ObjectList();
		pieceRotation = 0;
		chainCount = 0;
		chainLength = 0;
		String[] colorNames = { "\u65e0", "\u9ec4", "\u7eff", "\u84dd", "\u7ea2", "\u7070" };
		blockColors = new int[] { 7, 4, 5, 6, 7, 8 };
		// Weights for block types 0 to 5, fed to fillRandomTable. Traced through it: type 0 still
		// gets entry 0, type 1 gets entries 1-18, type 2 19-38, type 3 39-68, type 4 69-98, and
		// type 5 only entry 99, because the table ends there.
		blockTypeWeights = new byte[] { 0, 18, 20, 30, 30, 2 };
		// maxBlockType is 5. floodRecurse never groups this type; scanClearGroups instead clears
		// type 5 cells that touch a clearing group.
		maxBlockType = blockTypeWeights.length - 1;
		// Same 12 by 8 shape as board.
		visitedGrid = new boolean[12][8];
		clearQueueA = new ObjectList();
		clearQueueB = new ObjectList();
		clearQueueC = new ObjectList();
		clearQueueD = new ObjectList();
		floodQueue = new ObjectList();
		dropTicks = 0;
		stateTicks = 0;
	}

	public static GameCanvas getCanvas() {
		return XConnection.screen;
	}

	/**
	 * Loads everything the game loop needs before starting it. loadStrings must run before any
	 * image bank loads, because ensureImages sizes imageCache from imageNames. The thread starts
	 * last, so run never sees tables that are only partly loaded. A failed font load is only
	 * printed.
	 */
	public GameCanvas(final XConnection connection) {
		this.frictionX = 30;
		this.frictionY = 30;
		this.shaking = false;
		this.inputEnabled = true;
		this.overlays = new Dialog[4];
		this.textOffset = 0;
		this.setFullScreenMode(true);
		this.connection = connection;
		loadMidlet();
		// Must follow loadMidlet, which decides whether recordPrefix stays null.
		fullScreenCheckFailed = (recordPrefix == null);
		saveFlags[0] = 1;
		loadStrings();
		loadImageNames();
		loadPlayers();
		loadTotalScore();
		try {
			loadFontBitmap(fileResPath);
		} catch (Exception e) {
			e.printStackTrace();
		}
		new Thread(this).start();
	}

	/**
	 * Queues a switch to a scene; the work happens in updateTransition on later ticks. Flag bit 1
	 * shows the loading sprite and stages the init over several frames, bit 2 calls leaveScene on
	 * the current scene, and bit 4 calls the new scene's init. So 7 is a full reload, 4 opens a
	 * scene and keeps the current one's data, 2 returns without re-initialising, and 0 only
	 * switches sceneId.
	 */
	public final void enterScene(final int scene, final int flags, final Object[] args) {
		// Clearing keys here stops the key that caused the switch from also acting in the next
		// scene.
		clearKeyState();
		GameCanvas.frameCounter = 0;
		nextSceneId = scene;
		sceneArgs = args;
		transitionIn = ((flags & 0x1) != 0x0);
		transitionOut = ((flags & 0x4) != 0x0);
		pendingSwitch = ((flags & 0x2) != 0x0);
		startTransition();
	}

	/**
	 * Calls the init for nextSceneId. With bit 1 set this runs on every transition tick from timer
	 * 6 until transitionDone is set or the timer reaches 100, so initMenu and initGameplay check
	 * transitionTimer to do each step only once. Exceptions are printed and the transition carries
	 * on.
	 */
	private void initNextScene() {
		try {
			switch (nextSceneId) {
			case 1:
				initTitle();
				return;
			case 2:
				initSplash();
				return;
			case 4:
				initMenu();
				return;
			case 5:
				initCredits();
				return;
			case 6:
				initHelp();
				return;
			case 10:
				initGameplay();
				return;
			case 20:
				initMusicMenu();
				return;
			case 34:
				return;
			case 36:
				loadDialogText();
				break;
			default:
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Frees what the scene's init loaded. Scenes without a case here, such as 2, 20, 34 and 100 to
	 * 102, have nothing to free.
	 */
	private void leaveScene(final int scene) {
		switch (scene) {
		case 1:
			freeTitle();
			break;
		case 4:
			exitMenu();
			break;
		case 5:
			exitCredits();
			break;
		case 6:
			exitHelp();
			break;
		case 10:
			exitGameplay();
			break;
		case 36:
			clearDialogText();
			break;
		default:
			break;
		}
		System.gc();
	}

	/**
	 * Per-frame input step. pollKeys runs first in every case, so key edges are taken even while
	 * paused or transitioning. Each check returns early, giving priority to pause, then
	 * transition, dismissable popup, page transition, top dialog, and finally the scene; scenes
	 * 100 to 102 read their keys inside paint instead.
	 */
	private void updateScene() {
		pollKeys();
		if (paused) {
			updatePause();
			return;
		}
		if (transitioning) {
			return;
		}
		if (popupVisible && popupDismissable) {
			updatePopupDismiss();
			return;
		}
		if (transitionRunning) {
			return;
		}
		// A dialog's onOpen serves as its per-frame key handler, and the scene below gets no input
		// while any dialog is stacked.
		if (topOverlay() != null) {
			topOverlay().onOpen();
			return;
		}
		switch (sceneId) {
		case 1:
			updateTitle();
			return;
		case 2:
			updateMusicPrompt();
			return;
		case 4:
			updateMenu();
			return;
		case 5:
			updateCredits();
			return;
		case 6:
			updateHelp();
			return;
		case 10:
			updateGameplay();
			return;
		case 20:
			updateMusicMenu();
			return;
		case 34:
			updateGameOver();
			return;
		case 36:
			updateDialog();
			break;
		default:
			break;
		}
	}

	/**
	 * Per-frame logic step, run after updateScene. During a scene transition only updateTransition
	 * runs. Scenes 20, 34 and 36 have no tick, so the board under the music menu stays frozen.
	 */
	private void tickScene() {
		if (transitioning) {
			updateTransition();
			return;
		}
		if (paused) {
			return;
		}
		if (transitionRunning) {
			return;
		}
		if (popupVisible && popupDismissable) {
			tickPopup();
			return;
		}
		switch (sceneId) {
		case 1:
			tickTitle();
			break;
		case 2:
			tickSplash();
			break;
		case 4:
			tickMenu();
			break;
		case 5:
			tickCredits();
			break;
		case 6:
			tickHelp();
			break;
		case 10:
			tickGameplay();
			break;
		default:
			break;
		}
		// A non-dismissable popup counts down alongside the scene instead of replacing it.
		if (popupVisible && !popupDismissable) {
			tickPopup();
		}
	}

	/**
	 * Draws the current scene, then every dialog, then the page-transition dither. Scenes 100, 101
	 * and 102 also read keys here; this works because serviceRepaints runs paint within the same
	 * frame, after pollKeys.
	 */
	public final void paint(final Graphics graphics) {
		graphics.setFont(GameCanvas.fontMain);
		graphics.setClip(0, 0, 240, 340);
		if (transitioning) {
			if (transitionIn) {
				// While transitioning, only transitions with bit 1 draw anything, the loading
				// screen; the scene itself is not drawn.
				drawTransition(graphics);
			}
		} else {
			if (paused) {
				drawPaused(graphics);
				return;
			}
			if (popupVisible && popupDismissable) {
				drawPopup(graphics);
			} else {
				switch (sceneId) {
				case 1:
					drawMusicPrompt(graphics);
					break;
				case 2:
					drawMusicIntro(graphics);
					break;
				case 4:
					drawMenu(graphics);
					break;
				case 5:
					drawCredits(graphics);
					break;
				case 6:
					drawHelp(graphics);
					break;
				case 10:
					// The shake is applied by translating the whole gameplay frame and is undone
					// right after, so later drawing on this Graphics is not shifted.
					if (this.shaking) {
						graphics.translate(this.shakeX, this.shakeY);
						drawGameplay(graphics);
						graphics.translate(-this.shakeX, -this.shakeY);
						break;
					}
					drawGameplay(graphics);
					break;
				case 20:
					drawMusicMenu(graphics);
					break;
				case 34:
					drawGameOver(graphics);
					break;
				case 36:
					drawDialog(graphics);
					break;
				// Exit confirmation, reached from openExitPrompt without a transition. Key bit 64
				// goes on to scene 101; bit 32 restores previousScene and restarts the current
				// song.
				case 100:
					graphics.setColor(0);
					graphics.fillRect(0, 0, 240, 320);
					graphics.setColor(16777215);
					graphics.drawString("\u786e\u8ba4\u9000\u51fa", 120, 160, 17);
					graphics.drawString("\u5426", 0, 320 - graphics.getFont().getHeight(), 0);
					graphics.drawString("\u662f", 240, 320 - graphics.getFont().getHeight(), 24);
					if (isKeyPressed(96)) {
						if (isKeyPressed(64)) {
							this.sceneId = 101;
						} else {
							this.sceneId = this.previousScene;
							playSong(currentSong, -1);
						}
						clearKeyState();
					}
					break;
				// Final exit screen. Bit 64 ends the game loop; bit 16 or 32 calls openWebsite,
				// which also ends it.
				case 101:
					if (this.exitImage == null) {
						try {
							this.exitImage = Image.createImage("/last");
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					graphics.setColor(0);
					graphics.fillRect(0, 0, 240, 320);
					graphics.setColor(16777215);
					graphics.drawImage(this.exitImage, 120, 160, 3);
					graphics.drawString("\u66f4\u591a\u7cbe\u5f69\u6e38\u620f", 120, 144, 17);
					graphics.drawString("\u5c3d\u5728\u6e38\u620f\u9891\u9053", 120, 169, 17);
					graphics.drawString("wap.games.example", 120, 192, 17);
					graphics.drawString("\u786e\u5b9a", 0, 320 - graphics.getFont().getHeight(), 0);
					graphics.drawString("\u9000\u51fa", 240, 320 - graphics.getFont().getHeight(), 24);
					if (isKeyPressed(112)) {
						if (isKeyPressed(64)) {
							exitRequested = true;
						} else {
							openWebsite();
						}
						clearKeyState();
					}
					break;
				// Start-up music prompt, entered from run. The first paint loads bank 18 and
				// places the actor. State 0 plays, then state 1 waits for a key. When state 2
				// ends, player 7 is released, the banks are dropped and the menu is entered with a
				// full transition.
				case 102:
					graphics.setClip(0, 0, 240, 320);
					graphics.setColor(0);
					graphics.fillRect(0, 0, 240, 320);
					if (GameCanvas.frameCounter == 0) {
						GameCanvas.loadImageBank(18);
						confirmSprite = new Actor().setUp(-1, 18, 0, 0);
						confirmSprite.posX = 120;
						confirmSprite.posY = 160;
						GameCanvas.frameCounter = 1;
					}
					if (confirmSprite == null) {
						return;
					}
					confirmSprite.refresh();
					if (confirmSprite.stateEnded) {
						if (confirmSprite.getState() == 0) {
							confirmSprite.applyState(1, true, true);
						} else if (confirmSprite.getState() == 2) {
							try {
								if (players[7] != null) {
									players[7].stop();
									players[7].close();
									players[7] = null;
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
							confirmSprite = null;
							GameCanvas.clearImageBanks();
							enterScene(4, 7, null);
							return;
						}
					}
					++GameCanvas.frameCounter;
					confirmSprite.drawAt(graphics, confirmSprite.posX, confirmSprite.posY);
					if (confirmSprite.getState() == 1 && isKeyPressed(112)) {
						// Bit 64 turns music off, and bit 16 or 32 turns it on and starts player 7
						// at once. Either way the actor moves to state 2.
						if (isKeyPressed(64)) {
							GameCanvas.musicOn = false;
						} else {
							GameCanvas.musicOn = true;
							GameCanvas.preparePlayer(7);
							try {
								players[7].start();
							} catch (Exception ex) {
							}
						}
						clearKeyState();
						confirmSprite.applyState(2, true, true);
					}
					break;
				default:
					break;
				}
				if (popupVisible && !popupDismissable) {
					drawPopup(graphics);
				}
			}
		}
		// Dialogs draw above the scene and above the loading screen; the paused screen returns
		// before reaching this point.
		for (int i = 0; i < this.overlayCount; ++i) {
			this.overlays[i].paint(graphics);
		}
		drawOverlay(graphics);
	}

	/**
	 * Every scene change resets the page transition and stops all audio. Scenes that want music
	 * therefore call playSong after entering, as updateCredits does.
	 */
	private void startTransition() {
		resetPageTransition();
		stopAllPlayers();
		transitionDone = false;
		transitioning = true;
		// Starts at 10 so that initMenu and initGameplay see 10 on their first call.
		transitionTimer = 10;
		transitionSpeed = 1;
	}

	/**
	 * Called when a transition completes. It drops the loading actor and bank 2 with its images,
	 * which drawTransition loads again next time.
	 */
	private void releaseLoadingSprite() {
		this.loadingSprite = null;
		GameCanvas.releaseBankImages(2);
		GameCanvas.releaseImageBank(2);
	}

	/**
	 * Advances a transition by one tick. Without bit 1 it runs the init once and jumps straight to
	 * 100. With bit 1 it calls the init each tick after timer 5 until transitionDone is set, then
	 * adds a speed that grows by 1 per tick. For scene 10 the timer goes from 10 to 28 in steps of
	 * 1 while initGameplay loads, then 30, 33, 37 and so on up to 100.
	 */
	private void updateTransition() {
		if (this.pendingSwitch) {
			leaveScene(this.sceneId);
			// Cleared so that leaveScene runs only once, even though this method runs every tick.
			this.pendingSwitch = false;
		}
		if (!this.transitionIn) {
			if (this.transitionOut) {
				initNextScene();
			}
			this.transitionTimer = 100;
		} else if (this.transitionTimer > 5 && this.transitionOut && !this.transitionDone) {
			initNextScene();
		}
		if (this.transitionDone) {
			++this.transitionSpeed;
		}
		this.transitionTimer += this.transitionSpeed;
		// On completion the new scene becomes current and gets one tickScene at once, before its
		// first paint.
		if (this.transitionTimer >= 100) {
			this.transitionTimer = 100;
			this.transitionDone = true;
			this.transitionIn = false;
			this.transitioning = false;
			this.sceneId = this.nextSceneId;
			this.transitionTimer = 0;
			this.transitionOut = false;
			this.pendingSwitch = false;
			releaseLoadingSprite();
			tickScene();
		}
	}

	/**
	 * Black screen with the loading actor at 120,260. loadImageBank(2) is called every frame
	 * because releaseLoadingSprite drops the bank after each transition. The first frame only
	 * creates the actor.
	 */
	private void drawTransition(final Graphics graphics) {
		clearScreen(graphics, 0);
		GameCanvas.loadImageBank(2);
		if (this.loadingSprite != null) {
			this.loadingSprite.refresh();
			this.loadingSprite.drawAt(graphics, 120, 260);
			return;
		}
		(this.loadingSprite = new Actor().setUp(0, 2, 0, 0)).applyState(0, true, true);
	}

	/**
	 * sceneArgs[0] is the text and sceneArgs[1] the scene to return to.
	 */
	private void loadDialogText() {
		this.dialogText = this.sceneArgs[0].toString();
	}

	private void clearDialogText() {
		this.dialogText = null;
	}

	/**
	 * Two texts get their own keys: the return label passed by updateMusicMenu for row 3 and the
	 * label passed by updateMenu for item 4. Any other text returns on bit 16.
	 */
	private void updateDialog() {
		// Music menu return prompt. Bit 64 goes back to the calling scene with flags 2. Bit 32
		// saves the high score, tears down gameplay with leaveScene(10) and enters the menu; the
		// last enterScene call replaces the target set inside closeMusicMenu.
		if (this.dialogText.equals("\u56de\u4e3b\u83dc\u5355")) {
			if (isKeyPressed(64)) {
				getCanvas().enterScene(((Integer) this.sceneArgs[1]).intValue(), 2, null);
				clearKeyState();
				return;
			}
			if (isKeyPressed(32)) {
				GameCanvas.saveTotalScore();
				closeMusicMenu();
				leaveScene(10);
				getCanvas().enterScene(4, 7, null);
				clearKeyState();
				return;
			}
		} else if (this.dialogText.equals("\u66f4\u591a\u6e38\u620f")) {
			if (isKeyPressed(32)) {
				getCanvas().enterScene(((Integer) this.sceneArgs[1]).intValue(), 2, null);
				GameCanvas.playSong(GameCanvas.currentSong, GameCanvas.currentLoops);
				clearKeyState();
				return;
			}
			if (isKeyPressed(64)) {
				clearPopupState();
				openWebsite();
				clearKeyState();
				return;
			}
		} else if (isKeyPressed(16)) {
			getCanvas().enterScene(((Integer) this.sceneArgs[1]).intValue(), 2, null);
			clearKeyState();
		}
	}

	/**
	 * The item 4 text gets a two-line question with labels at the left and right edges. Other
	 * texts are drawn centred with OK and Back labels.
	 */
	private void drawDialog(final Graphics graphics) {
		if (this.dialogText.equals("\u66f4\u591a\u6e38\u620f")) {
			graphics.setColor(0);
			graphics.fillRect(0, 0, 240, 320);
			graphics.setColor(16777215);
			graphics.drawString("\u662f\u5426\u9000\u51fa\u6e38\u620f", 120, 320 - GameCanvas.lineHeight * 2 >> 1, 17);
			graphics.drawString("\u5e76\u6fc0\u6d3b\u8054\u7f51\uff1f", 120,
					(320 - GameCanvas.lineHeight >> 1) + GameCanvas.lineHeight, 17);
			graphics.drawString("\u5426", 0, 320 - graphics.getFont().getHeight(), 0);
			graphics.drawString("\u662f", 240, 320 - graphics.getFont().getHeight(), 24);
			return;
		}
		graphics.setColor(0);
		graphics.fillRect(0, 0, 240, 320);
		graphics.setColor(16777215);
		graphics.drawString(this.dialogText, 120, 320 - GameCanvas.lineHeight >> 1, 17);
		GameCanvas.drawButtonOk(graphics);
		GameCanvas.drawButtonBack(graphics);
	}

	/**
	 * Preloads the three prompt images and resets the timer, so scene 1 waits for a choice.
	 */
	private void initTitle() {
		GameCanvas.preloadImages(GameCanvas.titleImages);
		this.menuTimer = 0;
		this.menuInputLocked = false;
	}

	private static void freeTitle() {
		GameCanvas.releaseImages(GameCanvas.titleImages);
	}

	/**
	 * Nothing moves until a choice locks input. The timer then runs from 30 to 90, giving each of
	 * the two later images 30 frames before the menu opens.
	 */
	private void tickTitle() {
		if (this.menuInputLocked) {
			++this.menuTimer;
		}
		if (this.menuTimer >= 90) {
			enterScene(4, 6, null);
		}
	}

	private void drawMusicPrompt(final Graphics graphics) {
		clearScreen(graphics, 16777215);
		if (this.menuTimer < 30) {
			graphics.drawImage(getImage(16), 120, 160, 3);
			drawText(graphics, "\u6253\u5f00\u80cc\u666f\u97f3\u4e50?",
					240 - GameCanvas.measureText("\u6253\u5f00\u80cc\u666f\u97f3\u4e50?") >> 1,
					320 - GameCanvas.fontSize * 2, 0, true, true);
			GameCanvas.drawButtonOk(graphics);
			GameCanvas.drawButtonClose(graphics);
			return;
		}
		if (this.menuTimer < 60) {
			graphics.drawImage(getImage(20), 120, 160, 3);
			return;
		}
		graphics.drawImage(getImage(8), 120, 160, 3);
	}

	/**
	 * Mask 48 (bit 16 or 32) turns music on, and bit 64 turns it off. Jumping menuTimer to 30
	 * moves drawMusicPrompt past the prompt.
	 */
	private void updateTitle() {
		if (!this.menuInputLocked) {
			if (isKeyPressed(48)) {
				GameCanvas.musicOn = true;
				this.menuTimer = 30;
				this.menuInputLocked = true;
				return;
			}
			if (isKeyPressed(64)) {
				GameCanvas.musicOn = false;
				this.menuTimer = 30;
				this.menuInputLocked = true;
			}
		}
	}

	/**
	 * Centres the prompt text using its bitmap-font width, so the sweep in drawMusicIntro lines up
	 * with the text.
	 */
	private static void initSplash() {
		GameCanvas.textStartX = 240 - GameCanvas.measureText("\u6253\u5f00\u80cc\u666f\u97f3\u4e50?") >> 1;
		GameCanvas.textStartY = 320 - GameCanvas.fontSize >> 1;
	}

	/**
	 * Moves the highlight 4 pixels per tick across the text's measured width, then starts over at
	 * 0.
	 */
	private static void tickSplash() {
		System.out.println("\u8fd9\u91cc\u6ca1\u6709\u8fd0\u884c");
		if (GameCanvas.frameCounter != -1
				&& GameCanvas.frameCounter < GameCanvas.measureText("\u6253\u5f00\u80cc\u666f\u97f3\u4e50?")) {
			GameCanvas.frameCounter += 4;
			return;
		}
		GameCanvas.frameCounter = 0;
	}

	/**
	 * Draws the prompt dim, then redraws it white through a 4-pixel-wide clip at the sweep
	 * position, so a bright band runs along the text.
	 */
	private void drawMusicIntro(final Graphics graphics) {
		clearScreen(graphics, 0);
		graphics.setColor(11184640);
		drawText(graphics, "\u6253\u5f00\u80cc\u666f\u97f3\u4e50?", GameCanvas.textStartX, GameCanvas.textStartY, 0, true, true);
		graphics.setClip(GameCanvas.textStartX + GameCanvas.frameCounter, GameCanvas.textStartY, 4, 320);
		graphics.setColor(16777215);
		drawTextAt(graphics, "\u6253\u5f00\u80cc\u666f\u97f3\u4e50?", GameCanvas.textStartX, GameCanvas.textStartY, 0);
		graphics.setClip(0, 0, 240, 320);
		GameCanvas.drawButtonOk(graphics);
		GameCanvas.drawButtonClose(graphics);
	}

	/**
	 * Same choice as scene 1, but it goes straight to the menu with flags 6.
	 */
	private void updateMusicPrompt() {
		if (isKeyPressed(48)) {
			GameCanvas.musicOn = true;
			enterScene(4, 6, null);
			return;
		}
		if (isKeyPressed(64)) {
			GameCanvas.musicOn = false;
			enterScene(4, 6, null);
		}
	}

	/**
	 * Runs only on the first transition tick. The cursor starts on item 2 when a save exists.
	 * Setting transitionDone lets the transition finish without waiting for the timer to reach
	 * 100.
	 */
	private void initMenu() {
		if (this.transitionTimer == 10) {
			checkSaveExists();
			this.menuIndex = 0;
			if (this.hasRecord) {
				this.menuIndex = 2;
			}
			GameCanvas.playSong(0, -1);
			this.spriteLeft = new Actor().setUp(-1, 13, 0, 0);
			this.spriteRight = new Actor().setUp(-1, 13, 3, 0);
			this.transitionDone = true;
		}
	}

	/**
	 * Drops the menu actors, all image banks and all loaded images, and stops song 0. Scenes
	 * opened from the menu with flags 4 skip this, so the menu stays loaded under them.
	 */
	private void exitMenu() {
		this.spriteLeft = null;
		this.spriteRight = null;
		GameCanvas.clearImageBanks();
		GameCanvas.releaseAllImages();
		GameCanvas.stopPlayer(0);
	}

	/**
	 * Once a move animation ends, spriteRight returns to idle state 3 and spriteLeft settles into
	 * state 1.
	 */
	private void tickMenu() {
		if (this.spriteRight.getState() != 3 && this.spriteRight.stateEnded) {
			this.spriteRight.applyState(3, true, true);
		}
		if (this.spriteLeft.getState() != 1 && this.spriteLeft.stateEnded) {
			this.spriteLeft.applyState(1, true, true);
		}
		this.spriteLeft.refresh();
		this.spriteRight.refresh();
		++GameCanvas.frameCounter;
	}

	/**
	 * The label strip in image 5 holds one 99 by 28 frame per item, selected by menuIndex. Extra
	 * frames are drawn over item 2 when no save exists and show the music state on item 6.
	 */
	private void drawMenu(final Graphics graphics) {
		clearScreen(graphics, 0);
		this.spriteLeft.drawAt(graphics, 120, 160);
		this.spriteRight.drawAt(graphics, 120, 273);
		if (this.spriteRight.getState() == 3) {
			drawFrameImage(graphics, this.menuIndex, getImage(5), 120, 265, 0, 17, 99, GameCanvas.menuSpacing);
			if (GameCanvas.menuItems[this.menuIndex].equals("\u7ee7\u7eed\u6e38\u620f") && !this.hasRecord) {
				drawFrameImage(graphics, 0, getImage(7), 120, 265, 0, 17, 99, 28);
			}
			if (GameCanvas.menuItems[this.menuIndex].equals("\u58f0\u97f3\u5f00\u5173")) {
				if (GameCanvas.musicOn) {
					drawFrameImage(graphics, 0, getImage(6), 120, 265, 0, 0, 50, 28);
				} else {
					drawFrameImage(graphics, 1, getImage(6), 120, 265, 0, 0, 50, 28);
				}
			}
		}
		GameCanvas.drawButtonOk(graphics);
	}

	/**
	 * Navigation works only while spriteRight is idle. Mask 5 (left or up) and mask 10 (right or
	 * down) move with wraparound and start a move animation and sound 6. The select key dispatches
	 * on menuIndex.
	 */
	private void updateMenu() {
		if (this.spriteRight.getState() != 3) {
			return;
		}
		if (isKeyPressed(5)) {
			--this.menuIndex;
			if (this.menuIndex < 0) {
				this.menuIndex = GameCanvas.menuCount - 1;
			}
			this.spriteRight.setStateQuiet(4);
			GameCanvas.playSoundEffect(6);
		}
		if (isKeyPressed(10)) {
			++this.menuIndex;
			if (this.menuIndex > GameCanvas.menuCount - 1) {
				this.menuIndex = 0;
			}
			this.spriteRight.setStateQuiet(2);
			GameCanvas.playSoundEffect(6);
		}
		if (isKeyPressed(48)) {
			clearKeyState();
			// While fullScreenCheckFailed is set, the select key does nothing.
			if (this.fullScreenCheckFailed) {
				return;
			}
			switch (this.menuIndex) {
			case 0:
				this.gameMode = 0;
				getCanvas().newGameFlag = true;
				getCanvas().enterScene(10, 7, null);
				return;
			case 1:
				this.gameMode = 1;
				// When a save exists, a yes/no message asks first. Its tag newGame makes the
				// dialog start a new game on yes.
				if (this.hasRecord) {
					GameCanvas.showMessage(this, "\u8b66\u544a",
							"\u5df2\u7ecf\u6709\u5b58\u6863\uff0c\u91cd\u65b0\u6e38\u620f\u5c06\u4f1a\u8986\u76d6\u65e7\u5b58\u6863\u786e\u5b9a\u7ee7\u7eed\uff1f", -1, 0, true,
							null, "newGame");
					return;
				}
				getCanvas().newGameFlag = true;
				getCanvas().enterScene(10, 7, null);
				return;
			case 2:
				// Item 2 acts only when a save exists; hasSave makes initGameplay call loadGame.
				if (this.hasRecord) {
					getCanvas().newGameFlag = false;
					getCanvas().hasSave = true;
					getCanvas().enterScene(10, 7, null);
					return;
				}
				break;
			case 3:
				// Flags 4 open help and credits without leaving the menu, so they return with
				// flags 2 and find the menu state intact.
				enterScene(6, 4, null);
				return;
			case 4:
				enterScene(36, 4, new Object[] { "\u66f4\u591a\u6e38\u620f", new Integer(this.sceneId) });
				return;
			case 5:
				enterScene(5, 4, null);
				return;
			case 6:
				GameCanvas.musicOn = !GameCanvas.musicOn;
				if (GameCanvas.musicOn) {
					GameCanvas.playSong(GameCanvas.currentSong, GameCanvas.currentLoops);
					return;
				}
				GameCanvas.stopAllPlayers();
				return;
			case 7:
				this.openExitPrompt();
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Credits use a 236 by 300 box with no auto-scroll; the up and down keys scroll it one line at
	 * a time.
	 */
	private void initCredits() {
		setTextBox(
				"\u4ee3\u7406\u53d1\u884c\u5546\uff1a\u793a\u4f8b\u53d1\u884c\u516c\u53f8^\u5f00\u53d1\u5546\uff1a\u793a\u4f8b\u5de5\u4f5c\u5ba4\uff08examplestudio\uff09^\u7248\u672c\uff1a1.0^\u5ba2\u670d\u7535\u8bdd\uff1a000-00000000^\u5ba2\u670d\u90ae\u7bb1\uff1asupport@studio.example^\u793a\u4f8b\u5de5\u4f5c\u5ba4\u4e3a\u9633\u5149\u65b9\u5757\u7684\u8f6f\u4ef6\u8457\u4f5c\u6743\u4eba^\u793a\u4f8b\u5de5\u4f5c\u5ba4\u6388\u6743\u793a\u4f8b\u53d1\u884c\u516c\u53f8\u5728\u4e2d\u56fd\u5927\u9646\u4ece\u4e8b\u672c\u6e38\u620f\u7684\u5546\u4e1a\u8fd0\u8425\u3002\u793a\u4f8b\u53d1\u884c\u516c\u53f8\u540c\u65f6\u8d1f\u8d23\u5904\u7406\u672c\u6e38\u620f\u8fd0\u8425\u7684\u76f8\u5173\u5ba2\u6237\u670d\u52a1\u53ca\u6280\u672f\u652f\u6301",
				16777215, 0, 236, 300, GameCanvas.lineHeight, false, false);
	}

	private void exitCredits() {
		this.textLines = null;
		System.gc();
	}

	/**
	 * Back returns with flags 2 and restarts the song that the transition stopped.
	 */
	private void updateCredits() {
		if (isKeyPressed(64)) {
			enterScene(4, 2, null);
			GameCanvas.playSong(GameCanvas.currentSong, GameCanvas.currentLoops);
			return;
		}
		this.handleTextScroll();
	}

	private void tickCredits() {
		this.autoScrollText();
	}

	private void drawCredits(final Graphics graphics) {
		clearScreen(graphics, 0);
		drawDialogText(graphics, 0, 0);
		GameCanvas.drawButtonBack(graphics);
	}

	/**
	 * Help starts on page 0 in a 232 by 262 box.
	 */
	private void initHelp() {
		this.helpPage = 0;
		setTextBox(GameCanvas.helpTexts[this.helpPage], 16777215, 0, 232, 262, GameCanvas.lineHeight, false, false);
		this.helpSprite = new Actor().setUp(0, 3, 4, 0);
	}

	private void exitHelp() {
		this.textLines = null;
		this.helpSprite = null;
		System.gc();
	}

	/**
	 * When opened from the music menu, sceneArgs[0] holds scene 20 and back returns there. From
	 * the main menu, back returns to scene 4 and restarts the song.
	 */
	private void updateHelp() {
		if (isKeyPressed(64)) {
			if (this.sceneArgs != null) {
				enterScene(((Integer) this.sceneArgs[0]).intValue(), 2, null);
				return;
			}
			enterScene(4, 2, null);
			GameCanvas.playSong(GameCanvas.currentSong, GameCanvas.currentLoops);
			return;
		}
		if (isKeyPressed(1)) {
			--this.helpPage;
			if (this.helpPage < 0) {
				this.helpPage = (byte) (GameCanvas.helpCount - 1);
			}
			setTextBox(GameCanvas.helpTexts[this.helpPage], 16777215, 0, 232, 262, GameCanvas.lineHeight, false, false);
			return;
		}
		if (isKeyPressed(2)) {
			++this.helpPage;
			if (this.helpPage > GameCanvas.helpCount - 1) {
				this.helpPage = 0;
			}
			setTextBox(GameCanvas.helpTexts[this.helpPage], 16777215, 0, 232, 262, GameCanvas.lineHeight, false, false);
			return;
		}
		this.handleTextScroll();
	}

	private void tickHelp() {
		this.autoScrollText();
	}

	private void drawHelp(final Graphics graphics) {
		clearScreen(graphics, 0);
		this.helpSprite.drawAt(graphics, 120, 160);
		graphics.setColor(16777215);
		graphics.drawString(GameCanvas.helpTitles[this.helpPage], 120, 16, 17);
		drawDialogText(graphics, 4, 38);
		GameCanvas.drawButtonBack(graphics);
	}

	/**
	 * Any of bits 16, 32 or 64 reloads the menu.
	 */
	private void updateGameOver() {
		if (isKeyPressed(112)) {
			enterScene(4, 7, null);
		}
	}

	private void drawGameOver(final Graphics graphics) {
		graphics.drawImage(getImage(9), 120, 160, 3);
		GameCanvas.drawButtonBack(graphics);
	}

	/**
	 * Loads a stage in steps keyed to transitionTimer, one per tick. At 10 it resets flags, score
	 * or save, and the board; at 16 it builds the sprite pool; at 20 it reads the stage file into
	 * the pool; at 24 it loads banks and images; at 28 it spawns the sun and the first piece and
	 * sets transitionDone. Each step needs the one before, e.g. readSpriteHeader fills actors made
	 * at 16.
	 */
	private void initGameplay() {
		if (transitionTimer == 10) {
			allStagesCleared = false;
			stageClearPending = false;
			stageScore = 0;
			fadeActive = false;
			if (newGameFlag) {
				score = 0;
				stageIndex = 0;
			} else if (!stageClear && hasSave) {
				loadTotalScore();
				loadGame();
			}
			resetBoardState();
		} else if (transitionTimer != 12 && transitionTimer == 16) {
			allocSpriteList();
		}
		if (transitionTimer == 20) {
			if (gameMode == 0) {
				// Endless mode picks a random stage from 0 to 3, using the length of
				// stageBackgrounds.
				stageIndex = (short) randomRange(0, GameCanvas.stageBackgrounds.length - 1);
			}
			loadStage(stageIndex);
		}
		if (transitionTimer == 24) {
			for (int i = 0; i < GameCanvas.preloadBanks.length; ++i) {
				GameCanvas.loadImageBank(GameCanvas.preloadBanks[i]);
			}
			spriteBufferCount = 0;
			spriteCountActive = 0;
			// Every map actor finds its script and is offered to spritesBuffer; spriteCountActive
			// ends equal to spriteTotal.
			for (short index = 0; index < spriteTotal; ++index) {
				sprites[index].findScript();
				queueSprite(index);
				++spriteCountActive;
			}
			// Actor.player is shared and built only once.
			if (Actor.player == null) {
				Actor.player = new Actor().setUp(0, 1, 0, 0);
			}
			// blockColors serves here as a list of bank numbers. Bank 7 appears twice but loads
			// only once.
			for (int i = 0; i < GameCanvas.blockColors.length; ++i) {
				GameCanvas.loadImageBank(GameCanvas.blockColors[i]);
			}
			// Loads images 17, 19, 12, 13 and 21 now, so drawGameplay does not load them on first
			// use.
			getImage(17);
			getImage(19);
			getImage(12);
			getImage(13);
			getImage(21);
			// The stage index also selects the background image through stageBackgrounds.
			GameCanvas.backBuffer = getImage(GameCanvas.stageBackgrounds[GameCanvas.stageIndex]);
			return;
		}
		// Final step. Flags 50 to 69 start each stage at 0, and the sun actor from bank 12 is
		// placed at 214,89. One tickGameplay runs before transitionDone, so the first drawn frame
		// already has a piece.
		if (transitionTimer == 28) {
			newGameFlag = false;
			hasSave = false;
			stageClear = false;
			saveFlags[2] = 1;
			for (int i = 50; i <= 69; ++i) {
				saveFlags[i] = 0;
			}
			sun = spawnSprite(12, 0, null);
			sun.posX = 214;
			sun.posY = 89;
			if (gameMode == 0) {
				// In endless mode the sun's health starts at the stage's sunHealthMax
				// value. drawGameplay scales its bar against that value.
				sun.health = sunHealthMax[stageIndex];
				sun.setStateQuiet(2);
			}
			// frameSprite, from bank 3, draws the HUD frames in drawGameplay.
			frameSprite = new Actor().setUp(-1, 3, 8, 512);
			spawnPiece();
			tickGameplay();
			transitionDone = true;
		}
	}

	/**
	 * One gameplay tick. A pending game over or all-clear is handled first. Actors then update in
	 * two passes: kind 0 without flag 8 first, then flag 8 or other kinds. Mode-specific board
	 * logic follows, and actors flagged 64 are removed last.
	 */
	private void tickGameplay() {
		if (gameOver) {
			GameCanvas.getCanvas().enterScene(34, 6, null);
			gameOver = false;
			return;
		}
		if (allStagesCleared) {
			GameCanvas.getCanvas().enterScene(4, 6, null);
			allStagesCleared = false;
			return;
		}
		for (int i = 0; i < spriteCountActive; ++i) {
			Actor sprite;
			if ((sprite = sprites[i]) != null && !sprite.hasFlag(8) && sprite.kind == 0) {
				sprite.update();
			}
		}
		for (int i = 0; i < spriteCountActive; ++i) {
			if (sprites[i].hasFlag(8) || sprites[i].kind != 0) {
				sprites[i].update();
			}
		}
		// Mode 1: a won stage fades toward white, then saves and either ends the run after stage 3
		// or reloads scene 10 for the next stage.
		if (gameMode == 1) {
			if (fadeActive) {
				// Adding 26 per tick reaches the 255 cap on the tenth tick.
				fadeLevel += 26;
				if (fadeLevel > 255) {
					fadeLevel = 255;
				}
			}
			if (stageClearPending) {
				if (fadeLevel == 255) {
					saveGame();
					// Stage index 3 is the last of the four stages in stageBackgrounds.
					if (stageIndex >= 3) {
						allStagesCleared = true;
					} else {
						stageClear = true;
						++stageIndex;
						if (stageIndex > 4) {
							GameCanvas.getCanvas().enterScene(4, 7, null);
						} else {
							// The second save stores the incremented stageIndex, so a later
							// continue starts on the next stage.
							saveGame();
							GameCanvas.getCanvas().enterScene(10, 7, null);
						}
					}
					stageClearPending = false;
				}
				return;
			}
			// The board stands still while the sun is chasing.
			if (!sun.chasing) {
				updateBoard();
			}
			// Energy drains one unit per tick, except while a clear animates (group 3).
			if (getGameStateGroup() != 3) {
				--energy;
			}
			if (comboValue != 0) {
				++comboTimer;
				--comboOffset;
				if (comboTimer > 10) {
					comboTimer = 0;
					comboValue = 0;
				}
			}
			// Running out of energy, or any filled cell in row 0, ends the run on the next tick.
			if (energy < 0) {
				energy = 0;
				gameOver = true;
			} else {
				for (int i = 0; i < 1; ++i) {
					for (int j = 0; j < 8; ++j) {
						if (board[i][j].type != 0) {
							gameOver = true;
							break;
						}
					}
				}
			}
		} else {
			updateBoard();
		}
		// Actors flagged 64 are removed after all updates, so the loops above see a stable list.
		for (int i = 0; i < spriteCountActive; ++i) {
			if (sprites[i].hasFlag(64)) {
				removeSprite(sprites[i].slot);
			}
		}
	}

	/**
	 * Copies the offscreen image into offscreenPixels. drawFade reads pixels from this copy, so
	 * call this after drawing and before fading.
	 */
	public static void captureOffscreen() {
		GameCanvas.offscreenImage.getRGB(GameCanvas.offscreenPixels, 0, 240, 0, 0, 240, 320);
	}

	/**
	 * Draws the whole gameplay frame to offscreenGraphics, then copies it to the screen in one
	 * call.
	 */
	private void drawGameplay(final Graphics graphics) {
		final Graphics target = GameCanvas.offscreenGraphics;
		clearScreen(target, 0);
		target.drawImage(GameCanvas.backBuffer, 0, 0, 0);
		this.frameSprite.drawAnimated(target, 188, 97, 11, 0, false, false);
		// Sun bar height out of 122 pixels, with health capped at the stage maximum. Stage 0
		// (maximum 35) with health 20 gives 20 * 122 / 35 = 69, so the clip shows image 12 from y
		// 169 to 238.
		final int fillHeight = ((this.sun.health > GameCanvas.sunHealthMax[GameCanvas.stageIndex])
				? GameCanvas.sunHealthMax[GameCanvas.stageIndex] : this.sun.health) * 122
				/ GameCanvas.sunHealthMax[GameCanvas.stageIndex];
		target.setColor(16719648);
		target.setClip(192, 238 - fillHeight, 13, fillHeight);
		target.drawImage(getImage(12), 192, 116, 0);
		// Skill meter height out of 69 pixels: with target 6 and meter 3 it is 3 * 69 / 6 = 34. At
		// exactly the target, the image is drawn only on every other frame.
		final int clearHeight = ((GameCanvas.skillMeter > GameCanvas.clearTargetTable[GameCanvas.stageIndex])
				? GameCanvas.clearTargetTable[GameCanvas.stageIndex] : GameCanvas.skillMeter) * 69
				/ GameCanvas.clearTargetTable[GameCanvas.stageIndex];
		target.setColor(16719648);
		target.setClip(213, 212 - clearHeight, 13, clearHeight);
		if (GameCanvas.skillMeter == GameCanvas.clearTargetTable[GameCanvas.stageIndex]) {
			++GameCanvas.flashTimer;
			if (GameCanvas.flashTimer % 2 == 0) {
				target.drawImage(getImage(13), 213, 143, 0);
			}
		} else {
			target.drawImage(getImage(13), 213, 143, 0);
		}
		target.setClip(0, 0, 240, 320);
		// Actors without flag 0x200 draw under the board. Those with it, such as chain labels and
		// flying cells, draw over it further down.
		for (int i = 0; i < spriteCountActive; ++i) {
			if ((sprites[i].flags & 0x200) == 0x0) {
				sprites[i].draw(target);
			}
		}
		// Score is padded to 4 digits, the better of score and highScore to 5, and level to 2.
		drawSmallDigits(target, String.valueOf(GameCanvas.score), 162, 25, 0, 0, 4);
		this.frameSprite.drawAnimated(target, 212, 26, 7, 0, false, false);
		drawSmallDigits(target, String.valueOf(((GameCanvas.score > GameCanvas.highScore) ? GameCanvas.score
				: GameCanvas.highScore)), 120, 0, 0, 0, 5);
		this.frameSprite.drawAnimated(target, 194, 258, 6, 0, false, false);
		drawSmallDigits(target, String.valueOf(GameCanvas.level), 196, 278, 0, 0, 2);
		if (gameMode == 1) {
			// Mode 1 shows energy / 20. The combo value is drawn at 25 + comboOffset, so it rises
			// one pixel per tick.
			drawSmallDigits(target, String.valueOf(GameCanvas.energy / 20), 28, 26, 0, 0, 2);
			this.frameSprite.drawAnimated(target, 58, 26, 8, 0, false, false);
			if (GameCanvas.comboValue != 0) {
				drawSmallDigits(target, String.valueOf(GameCanvas.comboValue), 28, 25 + GameCanvas.comboOffset, 0, 0, 2);
			}
		}
		drawBoardOverlay(target, 20, 62);
		for (int i = 0; i < spriteCountActive; ++i) {
			if ((sprites[i].flags & 0x200) != 0x0) {
				sprites[i].draw(target);
			}
		}
		if (this.sun.chasing) {
			target.drawImage(getImage(21), 120, 160, 17);
		}
		// Fade step: the finished frame is captured, the grey level is added to each channel, and
		// the result is drawn. A fadeLevel of 52 adds 0x343434.
		if (GameCanvas.fadeActive && GameCanvas.fadeLevel > 0 && GameCanvas.fadeLevel < 255) {
			captureOffscreen();
			drawFade(target, GameCanvas.fadeLevel << 16 | GameCanvas.fadeLevel << 8 | GameCanvas.fadeLevel, 0, 0, 240, 320, true);
		}
		graphics.drawImage(GameCanvas.offscreenImage, 0, 0, 0);
	}

	/**
	 * Gameplay keys. Outside menus, pauses, popups and freezes, bit 32 opens the music menu, bit
	 * 64 pauses, and bit 2048 (the 0 key) fires the skill.
	 */
	private void updateGameplay() {
		if (topOverlay() != null && !inputEnabled) {
			topOverlay().onOpen();
			return;
		}
		if (!transitionRunning && !musicMenuOpen && !paused && !popupVisible && !gameFrozen) {
			if (isKeyPressed(32)) {
				clearKeyState();
				openMusicMenu();
			} else if (isKeyPressed(64)) {
				clearKeyState();
				pauseGame();
			}
			if (isKeyPressed(2048)) {
				useSkill();
			}
		}
	}

	/**
	 * Frees the stage: tables, banks, the actor pool, the camera and the board. updateDialog also
	 * runs this before returning to the menu.
	 */
	private void exitGameplay() {
		saveFlags[2] = 0;
		GameCanvas.spriteManager.clear();
		GameCanvas.dialogFrameSprite = null;
		this.cursorSprite = null;
		GameCanvas.clearSpriteData();
		GameCanvas.clearSpriteTables();
		GameCanvas.clearImageBanks();
		GameCanvas.unloadSprites();
		GameCanvas.clearSpriteList();
		this.resetCamera();
		this.releaseBoard();
		GameCanvas.releaseAllImages();
		this.frameSprite = null;
		backBuffer = null;
		System.gc();
	}

	/**
	 * Stops audio and drops held keys. The scene stays 10, and updateScene and tickScene skip it
	 * while paused.
	 */
	private void pauseGame() {
		this.paused = true;
		GameCanvas.stopAllPlayers();
		clearKeyState();
	}

	private void resumeGame() {
		this.paused = false;
		GameCanvas.playSong(GameCanvas.currentSong, GameCanvas.currentLoops);
		clearKeyState();
	}

	private void drawPaused(final Graphics graphics) {
		clearScreen(graphics, 0);
		graphics.setColor(0);
		graphics.drawString("\u6e38\u620f\u6682\u505c", 120, 160, 17);
		graphics.setColor(16777215);
		graphics.drawString("\u6e38\u620f\u6682\u505c", 121, 161, 17);
		GameCanvas.drawButtonCancel(graphics);
	}

	private void updatePause() {
		if (isKeyPressed(64)) {
			resumeGame();
		}
	}

	private void clearPopupState() {
		this.popupText = null;
		this.popupVisible = false;
	}

	/**
	 * Counts only after popupShown is set; the popup is cleared once popupTimer passes 30.
	 */
	private void tickPopup() {
		if (this.popupShown) {
			++this.popupTimer;
			if (this.popupTimer > 30) {
				this.clearPopupState();
			}
		}
	}

	/**
	 * A dismissable popup closes on bit 16, but only while popupShown is false.
	 */
	private void updatePopupDismiss() {
		if (this.popupDismissable && !this.popupShown && isKeyPressed(16)) {
			this.clearPopupState();
			clearKeyState();
		}
	}

	/**
	 * The box is sized to the text plus 2 pixels of padding on each side.
	 */
	private void drawPopup(final Graphics graphics) {
		if (!this.popupVisible) {
			return;
		}
		final int popupW = GameCanvas.fontMain.stringWidth(this.popupText) + 4;
		final int popupH = GameCanvas.lineHeight + 4;
		graphics.setColor(1118992);
		graphics.fillRect(this.popupX, this.popupY, popupW, popupH);
		graphics.setColor(16777215);
		graphics.drawRect(this.popupX, this.popupY, popupW, popupH);
		graphics.setColor(16777215);
		graphics.drawString(this.popupText, this.popupX + 2, this.popupY + 2, 0);
		if (this.popupDismissable) {
			GameCanvas.drawButtonOk(graphics);
			GameCanvas.drawButtonBack(graphics);
		}
	}

	/**
	 * Opened with flags 4 from gameplay, so the stage stays loaded underneath.
	 */
	private void initMusicMenu() {
		GameCanvas.musicMenuOpen = true;
		GameCanvas.musicSelection = 0;
		this.cursorSprite = new Actor().setUp(-1, 3, 0, 0);
	}

	private void openMusicMenu() {
		enterScene(20, 4, null);
		clearKeyState();
	}

	/**
	 * Returns to scene 10 with flags 0, which skips both leaveScene and initGameplay, so the board
	 * resumes where it stopped. Music is restarted here because enterScene stopped every player.
	 */
	private void closeMusicMenu() {
		GameCanvas.musicMenuOpen = false;
		this.cursorSprite = null;
		enterScene(10, 0, null);
		if (GameCanvas.musicOn) {
			GameCanvas.playSong(GameCanvas.currentSong, GameCanvas.currentLoops);
		} else {
			GameCanvas.stopAllPlayers();
		}
		clearKeyState();
	}

	/**
	 * Draws the frozen gameplay frame, then five 36-pixel rows from musicMenuTop, with cap frames
	 * 9 and 10 above and below. The selected row uses frame 1 of the cursor actor.
	 */
	private void drawMusicMenu(final Graphics graphics) {
		drawGameplay(graphics);
		if (!inputEnabled) {
			return;
		}
		cursorSprite.drawAnimated(graphics, 120, GameCanvas.musicMenuTop, 9, 17, false, false);
		cursorSprite.drawAnimated(graphics, 120, GameCanvas.musicMenuTop + GameCanvas.menuIconIds.length * 36, 10, 17,
				false, false);
		for (int i = 0; i < GameCanvas.menuIconIds.length; ++i) {
			if (i == GameCanvas.musicSelection) {
				graphics.setColor(16776960);
				cursorSprite.drawAnimated(graphics, 120, GameCanvas.musicMenuTop + i * 36, 1, 17, false, false);
			} else {
				graphics.setColor(16777215);
				cursorSprite.drawAnimated(graphics, 120, GameCanvas.musicMenuTop + i * 36, 0, 17, false, false);
			}
			// Only row 2's text ends with musicMenuTexts[2]; while music is on, that row uses
			// frame 5 of image 4, which holds the other label.
			if (GameCanvas.musicMenuTexts[i].endsWith("\u6253\u5f00\u97f3\u4e50") && GameCanvas.musicOn) {
				drawFrameImage(graphics, GameCanvas.musicMenuCount, getImage(4), 120, GameCanvas.musicMenuTop + i * 36 + 4,
						0, 17, 96, 28);
			} else {
				drawFrameImage(graphics, GameCanvas.menuIconIds[i], getImage(4), 120, GameCanvas.musicMenuTop + i * 36 + 4,
						0, 17, 96, 28);
			}
		}
		GameCanvas.drawButtonOk(graphics);
		GameCanvas.drawButtonClose(graphics);
	}

	/**
	 * Masks 4 and 8 move the selection with wraparound, select acts on the current row, and bit 64
	 * closes the menu.
	 */
	private void updateMusicMenu() {
		if (isKeyPressed(4)) {
			GameCanvas.playSoundEffect(6);
			--GameCanvas.musicSelection;
			if (GameCanvas.musicSelection < 0) {
				GameCanvas.musicSelection = GameCanvas.menuIconIds.length - 1;
			}
		} else if (isKeyPressed(8)) {
			GameCanvas.playSoundEffect(6);
			++GameCanvas.musicSelection;
			if (GameCanvas.musicSelection > GameCanvas.menuIconIds.length - 1) {
				GameCanvas.musicSelection = 0;
			}
		} else if (isKeyPressed(48)) {
			clearKeyState();
			switch (GameCanvas.musicSelection) {
			case 0:
				closeMusicMenu();
				return;
			case 1:
				// Help receives the current scene id, so its back key returns here.
				enterScene(6, 4, new Object[] { new Integer(sceneId) });
				return;
			case 2:
				GameCanvas.musicOn = !GameCanvas.musicOn;
				if (GameCanvas.musicOn) {
					GameCanvas.playSong(GameCanvas.currentSong, GameCanvas.currentLoops);
					return;
				}
				GameCanvas.stopAllPlayers();
				return;
			case 3:
				// The confirm dialog receives this scene id, so its back key returns to the music
				// menu.
				enterScene(36, 4, new Object[] { "\u56de\u4e3b\u83dc\u5355", new Integer(sceneId) });
				return;
			case 4:
				saveTotalScore();
				openExitPrompt();
				break;
			default:
				break;
			}
		} else if (isKeyPressed(64)) {
			clearKeyState();
			closeMusicMenu();
		}
	}

	/**
	 * Opening the index once sets resCount. The player and format arrays are sized from that count
	 * before any player is prepared.
	 */
	private static void loadPlayers() {
		if (GameCanvas.players == null) {
			try {
				openPackedResource(GameCanvas.soundResPath, 0).close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			GameCanvas.players = new Player[GameCanvas.resCount];
			GameCanvas.playerFormats = new byte[GameCanvas.resCount];
		}
		// Every sound is prepared up front. A sound that fails stays null, and preparePlayer tries
		// it again when it is next played.
		for (int i = 0; i < GameCanvas.resCount; ++i) {
			preparePlayer(i);
		}
	}

	/**
	 * Builds the player for one sound if it is missing. Each entry is the audio bytes followed by
	 * one format byte, so resourceSize - 1 bytes are audio: a 701-byte entry gives 700 audio bytes
	 * plus playerFormats[sound]. The player is realized at once, and sounds 0 and 3 get volume 60.
	 */
	private static void preparePlayer(final int sound) {
		if (GameCanvas.players[sound] == null) {
			try {
				final DataInputStream stream = openPackedResource(GameCanvas.soundResPath, sound);
				final byte[] audio = new byte[resourceSize(sound) - 1];
				stream.readFully(audio);
				GameCanvas.playerFormats[sound] = stream.readByte();
				stream.close();
				GameCanvas.players[sound] = Manager.createPlayer(new ByteArrayInputStream(audio), GameCanvas.mimeTypes[GameCanvas.playerFormats[sound]]);
				GameCanvas.players[sound].realize();
				VolumeControl control = (VolumeControl) GameCanvas.players[sound].getControl("VolumeControl");
				if (sound == 0 || sound == 3) {
					control.setLevel(60);
				}
				System.gc();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Switches the current song. It stops previousSong, prepares the new song, and records the
	 * song and loop count even when music is off, so replayCurrentSong or a later toggle plays the
	 * right song.
	 */
	public static void playSong(final int song, final int loopCount) {
		if (song < 0) {
			return;
		}
		// Asking for the song that is already playing does nothing, so it does not restart from
		// the beginning.
		if (GameCanvas.players != null && GameCanvas.players[song] != null && song == GameCanvas.currentSong
				&& GameCanvas.players[song].getState() == Player.STARTED) {
			return;
		}
		GameCanvas.stopPlayer(GameCanvas.previousSong);
		GameCanvas.preparePlayer(song);
		if (GameCanvas.previousSong != GameCanvas.currentSong) {
			GameCanvas.previousSong = GameCanvas.currentSong;
		}
		GameCanvas.currentLoops = loopCount;
		GameCanvas.currentSong = song;
		if (!GameCanvas.musicOn) {
			return;
		}
		try {
			GameCanvas.players[song].setLoopCount(loopCount);
			GameCanvas.players[song].start();
		} catch (Exception e) {
			logError(e, "son");
		}
	}

	/**
	 * Plays a sound once from the start. If that player is already playing, the call is ignored.
	 */
	private static void playSoundEffect(final int sound) {
		GameCanvas.preparePlayer(sound);
		if (GameCanvas.musicOn && GameCanvas.players[sound].getState() != Player.STARTED) {
			try {
				GameCanvas.players[sound].setMediaTime(0L);
				GameCanvas.players[sound].setLoopCount(1);
				GameCanvas.players[sound].start();
			} catch (Exception e) {
				logError(e, "son");
			}
		}
	}

	/**
	 * Returns for negative numbers, which covers previousSong's starting value of -1, and for
	 * players not yet created.
	 */
	private static void stopPlayer(final int sound) {
		if (sound < 0 || GameCanvas.players == null || GameCanvas.players[sound] == null) {
			return;
		}
		try {
			GameCanvas.players[sound].stop();
		} catch (Exception e) {
			logError(e, "ssotp");
		}
	}

	public static void stopAllPlayers() {
		if (GameCanvas.players != null) {
			for (int i = 0; i < GameCanvas.players.length; ++i) {
				stopPlayer(i);
			}
		}
	}

	public static void replayCurrentSong() {
		GameCanvas.playSong(GameCanvas.currentSong, GameCanvas.currentLoops);
	}

	/**
	 * Reads a stage entry from the packed map file in order: sprite header, tile data, scripts.
	 * Each part has its own try, so a failure is logged and the rest is still read from the
	 * current stream position.
	 */
	private static void loadStage(final int stage) {
		try {
			final DataInputStream stream = openPackedResource(GameCanvas.mapResPath, stage);
			try {
				readSpriteHeader(stream);
			} catch (Exception e) {
				logError(e, "iad");
			}
			try {
				readTileData(stream);
			} catch (Exception e) {
				logError(e, "itd");
			}
			try {
				readScripts(stream);
			} catch (Exception e) {
				logError(e, "istd");
			}
			stream.close();
			System.gc();
			GameCanvas.resBuffer = null;
		} catch (Exception ex) {
			logError(ex, "lsd");
		}
	}

	/**
	 * Stage header layout: two unsigned byte counts, spriteCount bytes, a short count of preload
	 * banks, tile type shorts, then text entries stored as indices followed by UTF strings, and
	 * finally spriteTotal actor records. Each stored text index must be below 10 to fit
	 * stringTable.
	 */
	private static void readSpriteHeader(final DataInputStream dataInputStream) throws Exception {
		GameCanvas.spriteCount = dataInputStream.readUnsignedByte();
		GameCanvas.soundOffsetCount = dataInputStream.readUnsignedByte();
		GameCanvas.spriteData = new byte[GameCanvas.spriteCount];
		for (int i = 0; i < GameCanvas.spriteCount; ++i) {
			GameCanvas.spriteData[i] = dataInputStream.readByte();
		}
		GameCanvas.preloadBankCount = dataInputStream.readShort();
		GameCanvas.preloadBanks = new short[GameCanvas.preloadBankCount];
		for (int i = 0; i < GameCanvas.preloadBankCount; ++i) {
			GameCanvas.preloadBanks[i] = dataInputStream.readShort();
		}
		GameCanvas.tileTypeTable = new short[GameCanvas.soundOffsetCount];
		for (int i = 0; i < GameCanvas.soundOffsetCount; ++i) {
			GameCanvas.tileTypeTable[i] = dataInputStream.readShort();
		}
		GameCanvas.textCount = dataInputStream.readShort();
		final int[] array = new int[GameCanvas.textCount];
		for (int i = 0; i < GameCanvas.textCount; ++i) {
			array[i] = dataInputStream.readUnsignedShort();
		}
		for (int i = 0; i < GameCanvas.textCount; ++i) {
			GameCanvas.stringTable[array[i]] = dataInputStream.readUTF();
		}
		GameCanvas.spriteTotal = dataInputStream.readShort();
		// Four slots are reserved per map sprite. sprites must already be allocated, because
		// load fills the existing actors.
		GameCanvas.spriteRects = new short[GameCanvas.spriteTotal * 4];
		for (short index = 0; index < GameCanvas.spriteTotal; ++index) {
			GameCanvas.sprites[index].load(dataInputStream, index);
		}
		GameCanvas.spriteCountActive = GameCanvas.spriteTotal;
	}

	private static void clearSpriteData() {
		GameCanvas.spriteCount = 0;
		GameCanvas.spriteData = null;
		GameCanvas.spriteTotal = 0;
		GameCanvas.preloadBankCount = 0;
		GameCanvas.soundOffsetCount = 0;
		GameCanvas.preloadBanks = null;
		GameCanvas.spriteRects = null;
		GameCanvas.tileTypeTable = null;
	}

	private static void clearSpriteTables() {
		GameCanvas.mapTileCount = 0;
		GameCanvas.mapTileTable = null;
		GameCanvas.mapTileFlags = null;
		GameCanvas.mapTileSprites = null;
		GameCanvas.mapTileFrames = null;
	}

	/**
	 * Tile records: a signed byte count, then for each tile a short, a count byte n, and n pairs
	 * of a short and a count byte k followed by k * 10 raw bytes. With k = 3, 30 bytes are read
	 * for that frame list.
	 */
	private static void readTileData(final DataInputStream dataInputStream) throws Exception {
		GameCanvas.mapTileCount = dataInputStream.readByte();
		GameCanvas.mapTileTable = new short[GameCanvas.mapTileCount];
		GameCanvas.mapTileFlags = new short[GameCanvas.mapTileCount];
		GameCanvas.mapTileSprites = new short[GameCanvas.mapTileCount][];
		GameCanvas.mapTileFrames = new byte[GameCanvas.mapTileCount][][];
		for (int i = 0; i < GameCanvas.mapTileCount; ++i) {
			GameCanvas.mapTileTable[i] = dataInputStream.readShort();
			final byte readByte = dataInputStream.readByte();
			GameCanvas.mapTileFlags[i] = (short) readByte;
			GameCanvas.mapTileSprites[i] = new short[readByte];
			GameCanvas.mapTileFrames[i] = new byte[readByte][];
			for (int j = 0; j < readByte; ++j) {
				GameCanvas.mapTileSprites[i][j] = dataInputStream.readShort();
				final byte readByte2 = dataInputStream.readByte();
				GameCanvas.mapTileFrames[i][j] = new byte[readByte2 * 10];
				dataInputStream.readFully(GameCanvas.mapTileFrames[i][j]);
			}
		}
	}

	/**
	 * Scripts: a signed byte count, then for each script an owner short, an op count short and the
	 * ops.
	 */
	private static void readScripts(final DataInputStream dataInputStream) throws Exception {
		GameCanvas.scriptCount = dataInputStream.readByte();
		GameCanvas.scripts = new short[GameCanvas.scriptCount][][];
		GameCanvas.scriptOwners = new short[GameCanvas.scriptCount];
		for (int i = 0; i < GameCanvas.scripts.length; ++i) {
			GameCanvas.scriptOwners[i] = dataInputStream.readShort();
			final short opCount = dataInputStream.readShort();
			GameCanvas.scripts[i] = new short[opCount][];
			for (int j = 0; j < opCount; ++j) {
				final byte opcode = dataInputStream.readByte();
				// The stored count excludes the leading opcode, so each op has count + 1 entries.
				final int length = dataInputStream.readByte() + 1;
				GameCanvas.scripts[i][j] = new short[length];
				GameCanvas.scripts[i][j][0] = opcode;
				for (int k = 1; k < length; ++k) {
					GameCanvas.scripts[i][j][k] = dataInputStream.readShort();
				}
			}
		}
	}

	/**
	 * Returns page transitions to idle: no dither is drawn and input is allowed.
	 */
	private static void resetPageTransition() {
		GameCanvas.pageMode = 0;
		GameCanvas.pageTimer = 5;
		GameCanvas.transitionActive = true;
		GameCanvas.transitionRunning = false;
	}

	/**
	 * Starts a fade to black over five ticks; when it is done, the given actor's script steps. The
	 * black fill then stays until resetPageTransition.
	 */
	public static void setTransitionIn(final Actor pendingScene) {
		GameCanvas.pageMode = 1;
		GameCanvas.pageTimer = 0;
		GameCanvas.transitionActive = false;
		GameCanvas.transitionRunning = true;
		GameCanvas.pendingScene = pendingScene;
	}

	/**
	 * Starts a fade in from black over five ticks, then steps the actor's script.
	 */
	public static void setTransitionOut(final Actor pendingScene) {
		GameCanvas.pageMode = 2;
		GameCanvas.pageTimer = 5;
		GameCanvas.transitionActive = false;
		GameCanvas.transitionRunning = true;
		GameCanvas.pendingScene = pendingScene;
	}

	/**
	 * Mode 1 stops on the tick where pageTimer reaches 5, and mode 2 when it reaches 0. Either way
	 * the waiting script steps once.
	 */
	private static void tickTransition() {
		if (GameCanvas.transitionRunning) {
			if (GameCanvas.pageMode == 1) {
				if (GameCanvas.pageTimer++ >= 4) {
					GameCanvas.transitionRunning = false;
					GameCanvas.pendingScene.stepScript();
				}
			} else if (GameCanvas.pageTimer-- <= 1) {
				GameCanvas.transitionRunning = false;
				GameCanvas.pendingScene.stepScript();
			}
		}
	}

	/**
	 * The page transition ticks here, during paint, so it advances once per drawn frame.
	 */
	private void drawOverlay(final Graphics graphics) {
		if (GameCanvas.transitionRunning) {
			tickTransition();
		}
		if (!GameCanvas.transitionActive) {
			drawDither(graphics, 0, 0, 240, 320, GameCanvas.pageMode == 2, Math.abs(GameCanvas.pageTimer));
		}
	}

	private static boolean drawDither(final Graphics graphics, final int n, final int n2, final int n3, final int n4,
			final boolean b, final int n5) {
		graphics.setColor(0);
		if (b) {
			if (n5 > 3) {
				graphics.fillRect(n, n2, n3, n4);
			} else {
				if (n5 <= 0) {
					return true;
				}
				for (int i = n; i - n < n3; i += (b ? (5 - n5) : n5)) {
					graphics.drawLine(i, n2, i, n2 + n4);
				}
				for (int j = n2; j - n2 < n4; j += (b ? (5 - n5) : n5)) {
					graphics.drawLine(n, j, n + n3, j);
				}
			}
		} else if (n5 >= 1) {
			if (n5 >= 5) {
				graphics.fillRect(n, n2, n3, n4);
				return true;
			}
			for (int k = n; k - n < n3; k += 5 - n5) {
				graphics.drawLine(k, n2, k, n2 + n4);
			}
			for (int l = n2; l - n2 < n4; l += 5 - n5) {
				graphics.drawLine(n, l, n + n3, l);
			}
		}
		return false;
	}

	/**
	 * Drops every bank and cached image at once; the next loadImageBank reads the bank count
	 * again.
	 */
	private static void clearImageBanks() {
		GameCanvas.imageCache = null;
		GameCanvas.imageCounts = null;
		GameCanvas.imageBanks = null;
		GameCanvas.imageBankCount = 0;
		GameCanvas.imageBankFlags = null;
	}

	/**
	 * Forgets one bank's definition. Its images stay cached unless releaseBankImages ran first.
	 */
	private static void releaseImageBank(final int bank) {
		if (GameCanvas.imageBanks == null) {
			return;
		}
		GameCanvas.imageBanks[bank] = null;
	}

	/**
	 * For each image of the bank, a nonzero imageCounts entry is decremented and an image whose
	 * count is zero is dropped from the cache.
	 */
	private static void releaseBankImages(final int bank) {
		if (GameCanvas.imageBanks == null) {
			return;
		}
		try {
			if (GameCanvas.imageBanks[bank] == null) {
				return;
			}
			final SpriteDef spriteDef = GameCanvas.imageBanks[bank];
			for (int i = 0; i < spriteDef.imageIds.length; ++i) {
				final int image = spriteDef.imageIds[i];
				if (GameCanvas.imageCounts[image] > 0) {
					--GameCanvas.imageCounts[image];
				} else {
					GameCanvas.imageCache[image] = null;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		System.gc();
	}

	/**
	 * Returns a bank's SpriteDef. It reads the bank count on first use and the bank file on first
	 * request, then makes sure the bank's images are cached. On failure it logs and returns
	 * whatever the slot holds, which may be null.
	 */
	public static SpriteDef loadImageBank(final int bank) {
		try {
			if (GameCanvas.imageBanks == null) {
				final DataInputStream stream = openResource(GameCanvas.binResPath);
				GameCanvas.imageBankCount = stream.readShort();
				stream.close();
				GameCanvas.imageBanks = new SpriteDef[GameCanvas.imageBankCount];
				GameCanvas.imageBankFlags = new int[GameCanvas.imageBankCount];
			}
			if (GameCanvas.imageBanks[bank] == null) {
				final DataInputStream stream = openResource(GameCanvas.bankResPrefix + bank);
				final SpriteDef spriteDef = new SpriteDef();
				spriteDef.load(stream);
				stream.close();
				GameCanvas.imageBanks[bank] = spriteDef;
				GameCanvas.imageBankFlags[bank] = spriteDef.flags;
			}
			ensureImages(bank);
		} catch (Exception e) {
			logError(e, "!!" + GameCanvas.bankResPrefix + bank);
		}
		return GameCanvas.imageBanks[bank];
	}

	/**
	 * Creates the image cache on first use and loads each image the bank lists; banks with flag
	 * bit 1 load no images. Image names from the index have their extension cut off, so the
	 * resource path is '/' plus the bare name.
	 */
	private static void ensureImages(final int bank) {
		if (GameCanvas.imageCache == null) {
			GameCanvas.imageCache = new Image[GameCanvas.imageNames.length];
			GameCanvas.imageCounts = new short[GameCanvas.imageNames.length];
		}
		final SpriteDef spriteDef = GameCanvas.imageBanks[bank];
		if ((spriteDef.flags & 0x1) != 0x0) {
			return;
		}
		for (int i = 0; i < spriteDef.imageIds.length; ++i) {
			final int image = spriteDef.imageIds[i];
			try {
				if (GameCanvas.imageCache[image] == null) {
					GameCanvas.imageCache[image] = Image.createImage("/" + GameCanvas.imageNames[image]);
				}
			} catch (IOException e) {
				logError(e, "  image");
			}
		}
	}

	/**
	 * Resets every pooled actor and sets its slot to -1, keeping the pool itself.
	 */
	private static void unloadSprites() {
		GameCanvas.spriteBufferCount = 0;
		GameCanvas.spriteCountActive = 0;
		if (GameCanvas.sprites != null) {
			for (int i = 0; i < GameCanvas.maxSprites; ++i) {
				GameCanvas.sprites[i].reset();
				GameCanvas.sprites[i].frames = null;
				GameCanvas.sprites[i].slot = -1;
			}
		}
	}

	private static void clearSpriteList() {
		GameCanvas.spriteBufferCount = 0;
		GameCanvas.spriteCountActive = 0;
		GameCanvas.spritesBuffer = null;
		GameCanvas.sprites = null;
	}

	/**
	 * Builds maxSprites empty actors with slot -1; readSpriteHeader later fills the first
	 * spriteTotal of them.
	 */
	private static void allocSpriteList() {
		GameCanvas.spriteBufferCount = 0;
		GameCanvas.spriteCountActive = 0;
		GameCanvas.sprites = new Actor[GameCanvas.maxSprites];
		GameCanvas.spritesBuffer = new Actor[GameCanvas.maxSprites];
		for (int i = 0; i < GameCanvas.maxSprites; ++i) {
			GameCanvas.sprites[i] = new Actor();
			GameCanvas.sprites[i].slot = -1;
		}
		GameCanvas.freeSpriteSlots = GameCanvas.maxSprites;
	}

	/**
	 * Appends a new actor at spriteCountActive, using the given bank and state. When source is
	 * given, bit 4 of its spriteDef flags is ORed into the new actor's spriteDef flags. The caller
	 * sets position and flags afterward.
	 */
	public static Actor spawnSprite(final int bank, final int state, final Actor source) {
		loadImageBank(bank);
		--GameCanvas.freeSpriteSlots;
		final Actor sprite = new Actor().setUp(GameCanvas.spriteCountActive, bank, state, 0);
		if (source != null) {
			sprite.spriteDef.flags |= (source.spriteDef.flags & 0x4) != 0x0 ? 4 : 0;
		}
		sprite.findScript();
		GameCanvas.sprites[GameCanvas.spriteCountActive] = sprite;
		++GameCanvas.spriteCountActive;
		return sprite;
	}

	/**
	 * Takes the actor in slot n out of play. Map actors below spriteTotal stay in the pool: flag
	 * 64 is cleared and flags 4, 8 and 16 are set. Spawned actors are reset and swapped toward the
	 * end of the active range, and the count drops by one. spritesBuffer is then rebuilt.
	 */
	private static void removeSprite(final int n) {
		if (n < GameCanvas.spriteTotal) {
			GameCanvas.sprites[n].setFlag(64, false);
			GameCanvas.sprites[n].setFlag(28, true);
		} else {
			for (int i = n; i < GameCanvas.spriteCountActive && n < GameCanvas.spriteCountActive; ++i) {
				if (GameCanvas.sprites[i].slot > -1) {
					--GameCanvas.sprites[i + 1].slot;
					GameCanvas.sprites[i].slot = -1;
					GameCanvas.sprites[i].reset();
					final Actor actor = GameCanvas.sprites[i + 1];
					GameCanvas.sprites[i + 1] = GameCanvas.sprites[i];
					GameCanvas.sprites[i] = actor;
				}
			}
			--GameCanvas.spriteCountActive;
		}
		GameCanvas.compactSpriteList();
	}

	/**
	 * Adds actor n to spritesBuffer only if it has a slot, has neither flag 16 nor flag 64, has a
	 * spriteDef, and its bank lacks flag bit 1.
	 */
	private static void queueSprite(final int n) {
		final Actor actor = GameCanvas.sprites[n];
		if (actor.slot > -1 && !actor.hasFlag(0x50) && actor.spriteDef != null
				&& (actor.spriteDef.flags & 0x1) == 0x0) {
			GameCanvas.spritesBuffer[GameCanvas.spriteBufferCount] = actor;
			++GameCanvas.spriteBufferCount;
		}
	}

	public static void compactSpriteList() {
		GameCanvas.spriteBufferCount = 0;
		for (int i = 0; i < GameCanvas.spriteCountActive; ++i) {
			queueSprite(i);
		}
	}

	/**
	 * Zeroes the camera and stops any shake; a tweenTarget of -1 marks that no shake row is
	 * chosen.
	 */
	private void resetCamera() {
		this.dampY = 0;
		this.dampX = 0;
		this.vy = 0;
		this.vx = 0;
		this.targetX = 0;
		this.targetY = 0;
		this.scrollY = 0;
		this.scrollX = 0;
		this.startX = 0;
		this.startY = 0;
		this.maxScrollY = 0;
		this.minScrollY = 0;
		this.maxScrollX = 0;
		this.minScrollX = 0;
		this.shaking = false;
		this.tweenDuration = 0;
		this.tweenTarget = -1;
		GameCanvas.shakeStep = 4;
		this.shakeY = 0;
		this.shakeX = 0;
		GameCanvas.cameraSprite = null;
	}

	/**
	 * Sets the horizontal target to n minus startX, clamped between minScrollX and maxScrollX -
	 * rightBound. n2 is the base speed and n3 the starting acceleration, both made positive; if
	 * both are 0, the defaults 4 and 1 are used. With b set, scrollX also jumps straight to n
	 * minus startX, clamped only at the low end.
	 */
	public final void setCameraX(final int n, final int n2, final int n3, final boolean b) {
		this.targetX = n - this.startX;
		this.vx = Math.abs(n2);
		this.dampX = Math.abs(n3);
		if (b) {
			this.scrollX = n - this.startX;
			if (this.scrollX < this.minScrollX) {
				this.scrollX = this.minScrollX;
			}
		}
		if (this.targetX < this.minScrollX) {
			this.targetX = this.minScrollX;
		} else if (this.targetX >= this.maxScrollX - this.rightBound) {
			this.targetX = this.maxScrollX - this.rightBound;
		}
		if (n2 + n3 == 0) {
			this.vx = 4;
			this.dampX = 1;
		}
	}

	/**
	 * Vertical counterpart of setCameraX, using startY, the Y limits and bottomBound.
	 */
	public final void setCameraY(final int n, final int n2, final int n3, final boolean b) {
		this.targetY = n - this.startY;
		this.vy = Math.abs(n2);
		this.dampY = Math.abs(n3);
		if (b) {
			this.scrollY = n - this.startY;
			if (this.scrollY < this.minScrollY) {
				this.scrollY = this.minScrollY;
			}
		}
		if (this.targetY < this.minScrollY) {
			this.targetY = this.minScrollY;
		} else if (this.targetY >= this.maxScrollY - this.bottomBound) {
			this.targetY = this.maxScrollY - this.bottomBound;
		}
		if (n2 + n3 == 0) {
			this.vy = 4;
			this.dampY = 1;
		}
	}

	/**
	 * Moves the scroll one step toward the target on each axis and returns true once both axes
	 * have arrived. Each step is speed plus acceleration, and the acceleration grows by 1 per tick
	 * and wraps at frictionX. Example: vx 4 and dampX 1 move 5, then 6, then 7 pixels, stopping
	 * exactly on the target if a step would overshoot.
	 */
	public final boolean tickCamera() {
		int n = 0;
		if (this.scrollX < this.targetX) {
			this.scrollX += this.vx + this.dampX;
			this.dampX = (this.dampX + 1) % this.frictionX;
			if (this.scrollX > this.targetX) {
				this.scrollX = this.targetX;
				this.dampX = 0;
			}
		} else if (this.scrollX > this.targetX) {
			this.scrollX -= this.vx + this.dampX;
			this.dampX = (this.dampX + 1) % this.frictionX;
			if (this.scrollX < this.targetX) {
				this.scrollX = this.targetX;
				this.dampX = 0;
				this.vx = 0;
			}
		} else {
			this.scrollX = this.targetX;
			this.dampX = 0;
			this.vx = 0;
		}
		if (this.scrollX <= this.minScrollX) {
			this.scrollX = this.minScrollX;
		} else if (this.scrollX >= this.maxScrollX - this.rightBound) {
			this.scrollX = this.maxScrollX - this.rightBound;
		}
		if (this.scrollX == this.targetX) {
			this.dampX = 0;
			this.vx = 0;
			n = 1;
		}
		int n2 = 0;
		if (this.scrollY < this.targetY) {
			this.scrollY += this.vy + this.dampY;
			this.dampY = (this.dampY + 1) % this.frictionY;
			if (this.scrollY > this.targetY) {
				this.scrollY = this.targetY;
				this.dampY = 0;
			}
		} else if (this.scrollY > this.targetY) {
			this.scrollY -= this.vy + this.dampY;
			this.dampY = (this.dampY + 1) % this.frictionY;
			if (this.scrollY < this.targetY) {
				this.scrollY = this.targetY;
				this.dampY = 0;
				this.vy = 0;
			}
		} else {
			this.scrollY = this.targetY;
			this.dampY = 0;
			this.vy = 0;
		}
		if (this.scrollY <= this.minScrollY) {
			this.scrollY = this.minScrollY;
		} else if (this.scrollY >= this.maxScrollY - this.bottomBound) {
			this.scrollY = this.maxScrollY - this.bottomBound;
		}
		if (this.scrollY == this.targetY) {
			this.dampY = 0;
			this.vy = 0;
			n2 = 1;
		}
		// Shake: each tick adds the chosen offset row when the remaining count is even and
		// subtracts it when odd, so the offset swings around one spot. startShake(6, 1) gives
		// shakeX -4, 0, -4, 0, -4, 0, then -4 on the tick it stops; paint translates only while
		// shaking is set.
		if (this.shaking) {
			--this.tweenDuration;
			this.shakeX += ((this.tweenDuration % 2 == 0) ? GameCanvas.shakeOffsets[this.tweenTarget][0]
					: (-GameCanvas.shakeOffsets[this.tweenTarget][0]));
			this.shakeY += ((this.tweenDuration % 2 == 0) ? GameCanvas.shakeOffsets[this.tweenTarget][1]
					: (-GameCanvas.shakeOffsets[this.tweenTarget][1]));
			if (this.tweenDuration < 0) {
				this.tweenDuration = 0;
				this.shaking = false;
			}
		}
		if (n != 0 && n2 != 0) {
			return true;
		}
		return false;
	}

	/**
	 * tweenTarget must be 0, 1 or 2, a row of shakeOffsets.
	 */
	public final void startShake(final int tweenDuration, final int tweenTarget) {
		this.shaking = true;
		this.tweenDuration = tweenDuration;
		this.tweenTarget = tweenTarget;
		this.shakeX = 0;
		this.shakeY = 0;
	}

	/**
	 * Both ends are inclusive, and max must be at least min. The unsigned shift clears the sign bit,
	 * so the remainder is never negative. randomRange(0, 3) returns 0, 1, 2 or 3.
	 */
	public static int randomRange(final int min, final int max) {
		return (GameCanvas.random.nextInt() >>> 1) % (max + 1 - min) + min;
	}

	public static int absValue(int n) {
		if (n < 0) {
			n = -n;
		}
		return n;
	}

	/**
	 * Reads the index file in order: image names, sound names, then the animation table. Each name
	 * is cut at its first '.'. The stored row width is one more than the real one, so a width byte
	 * of 5 gives rows of 4 unsigned bytes. Read errors are ignored, leaving the arrays partly
	 * filled.
	 */
	private static void loadStrings() {
		final DataInputStream openResource = openResource(GameCanvas.indexResPath);
		try {
			short readShort;
			GameCanvas.imageNames = new String[readShort = openResource.readShort()];
			for (int i = 0; i < readShort; ++i) {
				GameCanvas.imageNames[i] = openResource.readUTF();
				GameCanvas.imageNames[i] = GameCanvas.imageNames[i].substring(0, GameCanvas.imageNames[i].indexOf('.'));
			}
			short readShort2;
			GameCanvas.soundNames = new String[readShort2 = openResource.readShort()];
			for (int j = 0; j < readShort2; ++j) {
				GameCanvas.soundNames[j] = openResource.readUTF();
				GameCanvas.soundNames[j] = GameCanvas.soundNames[j].substring(0, GameCanvas.soundNames[j].indexOf('.'));
			}
			short readShort3;
			GameCanvas.animTable = new short[readShort3 = openResource.readShort()][];
			final int n = openResource.readByte() - 1;
			for (int k = 0; k < readShort3; ++k) {
				GameCanvas.animTable[k] = new short[n];
				for (int l = 0; l < n; ++l) {
					GameCanvas.animTable[k][l] = (short) openResource.readUnsignedByte();
				}
			}
		} catch (IOException ex) {}
		try {
			openResource.close();
			GameCanvas.resBuffer = null;
			System.gc();
		} catch (IOException ex2) {}
	}

	/**
	 * Reads the second name list, for images fetched one at a time through getImage, and sizes
	 * loadedImages to match.
	 */
	private static void loadImageNames() {
		final DataInputStream openResource = openResource("/in");
		try {
			int readUnsignedShort;
			GameCanvas.imageResNames = new String[readUnsignedShort = openResource.readUnsignedShort()];
			GameCanvas.loadedImages = new Image[readUnsignedShort];
			for (int i = 0; i < readUnsignedShort; ++i) {
				GameCanvas.imageResNames[i] = openResource.readUTF();
				GameCanvas.imageResNames[i] = GameCanvas.imageResNames[i].substring(0, GameCanvas.imageResNames[i].indexOf('.'));
			}
			openResource.close();
		} catch (IOException ex) {}
	}

	/**
	 * Loads image n on first use and keeps it. A failed load is logged and returns null, and the
	 * next call tries again.
	 */
	private static Image getImage(final int n) {
		if (GameCanvas.loadedImages[n] == null) {
			try {
				GameCanvas.loadedImages[n] = Image.createImage("/" + GameCanvas.imageResNames[n]);
			} catch (IOException e) {
				logError(e, "!!! " + GameCanvas.imageResNames[n]);
			}
		}
		return GameCanvas.loadedImages[n];
	}

	private static void preloadImages(final int[] array) {
		for (int i = 0; i < array.length; ++i) {
			getImage(array[i]);
		}
	}

	/**
	 * Drops the listed images, so they load again on the next getImage.
	 */
	private static void releaseImages(final int[] array) {
		for (int i = 0; i < array.length; ++i) {
			GameCanvas.loadedImages[array[i]] = null;
		}
	}

	private static void releaseAllImages() {
		for (int i = 0; i < GameCanvas.loadedImages.length; ++i) {
			GameCanvas.loadedImages[i] = null;
		}
	}

	/**
	 * Game loop on its own thread. It starts with scene 102, then each pass handles input, logic
	 * and a synchronous repaint and sleeps out the rest of 50 ms, capping the rate at 20 frames
	 * per second. Exceptions are printed and the loop continues. Once exitRequested is set, it
	 * stops the song, saves the high score and exits.
	 */
	public final void run() {
		enterScene(102, 4, null);
		while (!this.exitRequested) {
			try {
				GameCanvas.lastFrameTime = System.currentTimeMillis();
				updateScene();
				tickScene();
				this.repaint();
				this.serviceRepaints();
				final long currentTimeMillis = System.currentTimeMillis();
				if (currentTimeMillis - GameCanvas.lastFrameTime < 50L) {
					Thread.sleep(50L - (currentTimeMillis - GameCanvas.lastFrameTime));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		GameCanvas.stopPlayer(GameCanvas.currentSong);
		saveTotalScore();
		this.connection.exitApp();
	}

	/**
	 * Called when the canvas is hidden: it pauses and silences the song. showNotify does not
	 * resume, so the pause screen waits for bit 64.
	 */
	public final void hideNotify() {
		if (!this.paused) {
			this.paused = true;
		}
		GameCanvas.stopPlayer(GameCanvas.currentSong);
	}

	public final void showNotify() {
	}

	/**
	 * Opens a resource by absolute path from the application's jar, through String's class.
	 */
	private static DataInputStream openResource(final String s) {
		return new DataInputStream(s.getClass().getResourceAsStream(s));
	}

	// Packed resource: entry count, then 6-byte entries (4-byte end offset, 2-byte link), then the data.
	private static DataInputStream openPackedResource(final String path, final int entry) throws Exception {
		// Reads the header, an unsigned short count followed by that many 6-byte entries, and
		// keeps it in resBuffer for resourceSize.
		final DataInputStream stream = new DataInputStream(path.getClass().getResourceAsStream(path));
		GameCanvas.resCount = stream.readUnsignedShort();
		GameCanvas.resBuffer = new byte[GameCanvas.resCount * 6];
		stream.readFully(GameCanvas.resBuffer, 0, GameCanvas.resCount * 6);
		short link;
		int offset;
		// A link of -1 means the entry owns its data, which starts where the previous entry ends;
		// otherwise the start comes from the linked entry. Example: entry 2, with entry 1 ending
		// at 500, skips 500 bytes past the table. An end offset of -1 is passed over by walking
		// back to earlier entries.
		if ((link = (short) readBigEndian(GameCanvas.resBuffer, entry * 6 + 4, 2)) == -1) {
			offset = (entry > 0) ? readBigEndian(GameCanvas.resBuffer, (entry - 1) * 6, 4) : 0;
			int index = entry - 1;
			while (offset == -1) {
				offset = readBigEndian(GameCanvas.resBuffer, index-- * 6, 4);
			}
		} else {
			offset = (link > 0) ? readBigEndian(GameCanvas.resBuffer, (link - 1) * 6, 4) : 0;
			int index = link - 1;
			while (offset == -1) {
				offset = readBigEndian(GameCanvas.resBuffer, index-- * 6, 4);
			}
		}
		// Offsets count from the end of the table, where the stream already sits.
		stream.skip(offset);
		return stream;
	}

	/**
	 * Reads resBuffer left by the latest openPackedResource call, so call it only after opening the
	 * same resource. Example: end offsets 500 for entry n-1 and 1200 for entry n give a size of
	 * 700 bytes.
	 */
	private static int resourceSize(final int entry) {
		int start = 0;
		if (entry > 0) {
			start = readBigEndian(GameCanvas.resBuffer, (entry - 1) * 6, 4);
		}
		return readBigEndian(GameCanvas.resBuffer, entry * 6, 4) - start;
	}

	/**
	 * Big-endian read of count bytes. Bytes 00 00 04 B0 give 1200. Four 0xFF bytes give -1, which is
	 * the "no offset" value openPackedResource skips over.
	 */
	private static int readBigEndian(final byte[] bytes, final int offset, final int count) {
		int value = 0;
		for (int i = 0; i < count; ++i) {
			value = (value << 8 | (bytes[offset + i] & 0xFF));
		}
		return value;
	}

	/**
	 * Draws the OK label at the bottom left twice: black one pixel down and right as a shadow,
	 * then white on top.
	 */
	private static void drawButtonOk(final Graphics graphics) {
		graphics.setColor(0);
		drawTextAt(graphics, "\u786e\u5b9a", 1, GameCanvas.screenYOffset + 320 - GameCanvas.fontSize + 1, 0);
		graphics.setColor(16777215);
		drawTextAt(graphics, "\u786e\u5b9a", 0, GameCanvas.screenYOffset + 320 - GameCanvas.fontSize, 0);
	}

	/**
	 * Back label, right-aligned by its bitmap-font width, with the same shadow.
	 */
	private static void drawButtonBack(final Graphics graphics) {
		graphics.setColor(0);
		drawTextAt(graphics, "\u8fd4\u56de", 240 - GameCanvas.measureText("\u8fd4\u56de") + 1,
				GameCanvas.screenYOffset + 320 - GameCanvas.fontSize + 1, 0);
		graphics.setColor(16777215);
		drawTextAt(graphics, "\u8fd4\u56de", 240 - GameCanvas.measureText("\u8fd4\u56de"),
				GameCanvas.screenYOffset + 320 - GameCanvas.fontSize, 0);
	}

	private static void drawButtonCancel(final Graphics graphics) {
		graphics.setColor(0);
		drawTextAt(graphics, "\u53d6\u6d88", 240 - GameCanvas.measureText("\u53d6\u6d88") + 1,
				GameCanvas.screenYOffset + 320 - GameCanvas.fontSize + 1, 0);
		graphics.setColor(16777215);
		drawTextAt(graphics, "\u53d6\u6d88", 240 - GameCanvas.measureText("\u53d6\u6d88"),
				GameCanvas.screenYOffset + 320 - GameCanvas.fontSize, 0);
	}

	public static void drawButtonClose(final Graphics graphics) {
		graphics.setColor(0);
		drawTextAt(graphics, "\u5173\u95ed", 240 - GameCanvas.measureText("\u5173\u95ed") + 1,
				GameCanvas.screenYOffset + 320 - GameCanvas.fontSize + 1, 0);
		graphics.setColor(16777215);
		drawTextAt(graphics, "\u5173\u95ed", 240 - GameCanvas.measureText("\u5173\u95ed"),
				GameCanvas.screenYOffset + 320 - GameCanvas.fontSize, 0);
	}

	/**
	 * Tries to load a class whose name is built from bytes. recordPrefix is set to a non-null
	 * value only when that lookup fails; a successful lookup leaves it null.
	 */
	private static void loadMidlet() {
		try {
			Class.forName(new String(new byte[] { 88, 77, 101, 115, 115, 97, 103, 101 }));
		} catch (Exception e) {
			GameCanvas.recordPrefix = "";
		}
	}

	/**
	 * Pushes a dialog on top unless it is null or already present by equals; the array grows by 4
	 * when full. The dialog's owner is set to this canvas.
	 */
	private void addOverlay(final Dialog dialog) {
		if (dialog == null) {
			return;
		}
		for (int i = 0; i < this.overlayCount; ++i) {
			if (dialog.equals(this.overlays[i])) {
				return;
			}
		}
		if (this.overlays.length == this.overlayCount) {
			final Dialog[] overlays = new Dialog[this.overlayCount + 4];
			System.arraycopy(this.overlays, 0, overlays, 0, this.overlayCount);
			this.overlays = overlays;
		}
		dialog.owner = this;
		this.overlays[this.overlayCount] = dialog;
		++this.overlayCount;
	}

	public final void removeOverlay(final Dialog dialog) {
		for (int i = 0; i < this.overlayCount; ++i) {
			if (this.overlays[i] == dialog) {
				this.removeOverlayAt(i);
				return;
			}
		}
	}

	/**
	 * Shifts the later dialogs down by one and clears the freed last slot.
	 */
	private void removeOverlayAt(final int n) {
		final int n2 = this.overlayCount - 1 - n;
		System.arraycopy(this.overlays, n + 1, this.overlays, n, n2);
		this.overlays[--this.overlayCount] = null;
	}

	/**
	 * Shows the dialog, hiding every other dialog first when visible is true. inputEnabled is
	 * stored as given, and updateGameplay and drawMusicMenu read it.
	 */
	private void activateOverlay(final Dialog dialog, final boolean inputEnabled, final boolean visible) {
		if (visible) {
			for (int i = 0; i < this.overlayCount; ++i) {
				this.overlays[i].visible = false;
			}
		}
		dialog.visible = true;
		this.inputEnabled = inputEnabled;
	}

	public final Dialog topOverlay() {
		if (this.overlayCount >= 1) {
			return this.overlays[this.overlayCount - 1];
		}
		return null;
	}

	/**
	 * Draws a region of an image, applying anchor n8 by hand. calcAlignOffset turns the anchor
	 * into x and y shifts from the region size, and drawRegion then always gets the top-left
	 * anchor 20. n5 is the transform; when its bit 4 is set, width and height are swapped.
	 */
	public static void drawSpriteRegion(final Graphics graphics, final Image image, final int n, final int n2, final int n3,
			final int n4, final int n5, final int n6, final int n7, final int n8) {
		final int align = calcAlignOffset(n8, n5, n3, n4);
		graphics.drawRegion(image, n, n2, n3, n4, n5, n6 - ((short) (align >> 16) & 0xffff),
				n7 - (short) (align & 0xffff), 20);
	}

	private static void drawSpriteRegionAlt(final Graphics graphics, final Image image, final int n, final int n2, final int n3,
			final int n4, final int n5, final int n6, final int n7, final int n8) {
		drawSpriteRegion(graphics, image, n, n2, n3, n4, n5, n6, n7, n8);
	}

	/**
	 * Picks frame n from an image laid out as a grid of n6 by n7 frames, left to right and then
	 * top to bottom. If the image were 198 pixels wide with 99-pixel frames, frame 5 would come
	 * from column 1, row 2, i.e. x 99 and y 2 * n7. Frame -1 draws nothing.
	 */
	private static void drawFrameImage(final Graphics graphics, final int n, final Image image, final int n2, final int n3,
			final int n4, final int n5, final int n6, final int n7) {
		if (n == -1) {
			return;
		}
		final int columns = image.getWidth() / n6;
		final int srcX = n % columns * n6;
		final int srcY = n / columns * n7;
		drawSpriteRegionAlt(graphics, image, srcX, srcY, n6, n7, n4, n2, n3, n5);
	}

	/**
	 * Draws s one glyph per character from a strip, where a glyph's x is its index in s2 times the
	 * width. s is left-padded with zeros to n7 characters, and characters missing from s2 leave a
	 * gap. Example: score 75 padded to 4 becomes 0075, drawn 10 pixels apart starting at x 162.
	 */
	private static void drawDigits(final Graphics graphics, final Image image, final String s, final String s2, final int n,
			final int n2, final int n3, final int n4, final int n5, final int n6, final int n7) {
		final StringBuffer buffer = new StringBuffer(s);
		for (int length = buffer.length(); length < n7; length++) {
			buffer.insert(0, "0");
		}
		final String string = buffer.toString();
		final int length = string.length();
		final int align = calcAlignOffset(n5, 0, length * n3 + n6, n4);
		int n8 = n - ((align & ~0xffff) >> 16);
		final int n9 = n2 - (align & 0xffff);
		for (int i = 0; i < length; ++i) {
			final int index;
			if ((index = s2.indexOf(string.charAt(i))) != -1) {
				drawSpriteRegionAlt(graphics, image, index * n3, 0, n3, n4, 0, n8, n9, 0);
			}
			n8 += n3 + n6;
		}
	}

	private static void drawSmallDigits(final Graphics graphics, final String s, final int n, final int n2, final int n3,
			final int n4, final int n5) {
		drawDigits(graphics, getImage(17), s, "0123456789+", n, n2, GameCanvas.smallDigitWidth, 13, n3, n4, n5);
	}

	public static void drawBigDigits(final Graphics graphics, final String s, final int n, final int n2, final int n3,
			final int n4, final int n5) {
		drawDigits(graphics, getImage(18), s, "0123456789", n, n2, GameCanvas.bigDigitWidth, 16, n3, n4, n5);
	}

	private static void clearScreen(final Graphics graphics, final int color) {
		graphics.setColor(color);
		graphics.fillRect(0, 0, 240, 320);
	}

	/**
	 * Turns a MIDP anchor into x and y shifts, packed as x << 16 | y. Bit 1 (horizontal centre)
	 * halves the width and bit 8 (right) uses the full width; bits 2 and 32 do the same for
	 * height; baseline (64) is rejected. Example: anchor 17 on a 99 by 28 region gives 49 << 16.
	 */
	public static int calcAlignOffset(int n, final int n2, int n3, int n4) {
		int n5 = 0;
		int n6 = 0;
		if ((n2 & 0x4) != 0x0) {
			final int n7 = n3;
			n3 = n4;
			n4 = n7;
		}
		if ((n & 0x40) != 0x0) {
			throw new IllegalArgumentException();
		}
		if ((n & 0x1) != 0x0) {
			n5 = n3 >> 1;
		} else if ((n & 0x8) != 0x0) {
			n5 = n3;
		}
		if ((n & 0x2) != 0x0) {
			n6 = n4 >> 1;
		} else if ((n & 0x20) != 0x0) {
			n6 = n4;
		}
		n = (n5 << 16 | n6);
		return n;
	}

	/**
	 * Fills an ARGB image with one colour, keeping alpha. resetBoardState uses 0x7F000000, black
	 * at about half opacity.
	 */
	private static Image createSolidImage(final int n, final int n2, final int n3) {
		final int[] rgb = new int[n2 * n3];
		for (int i = rgb.length - 1; i > -1; --i) {
			rgb[i] = n;
		}
		return Image.createRGBImage(rgb, n2, n3, true);
	}

	/**
	 * Synchronized with pressKey and releaseKey. It moves the pressed bits into released, clears
	 * all other state and empties the queue, so a key held through a scene change must be pressed
	 * again to count.
	 */
	public static synchronized void clearKeyState() {
		GameCanvas.keysReleased |= GameCanvas.keysPressed;
		GameCanvas.keyRepeatKey = 0;
		GameCanvas.keyRepeatPending = 0;
		GameCanvas.keysPressed = 0;
		GameCanvas.keysHeld = 0;
		GameCanvas.keyRepeatTimer = 0;
		GameCanvas.keyState = 0;
		for (int i = 0; i < 32; ++i) {
			GameCanvas.keyQueue[i] = 0;
		}
		GameCanvas.keyQueueHead = 0;
		GameCanvas.keyQueueTail = 0;
	}

	/**
	 * Ring of 32 slots with one always kept empty, so it holds at most 31 snapshots; when it is
	 * full, the new snapshot is dropped.
	 */
	private static boolean queueKey(final int n) {
		if ((GameCanvas.keyQueueTail + 1) % 32 == GameCanvas.keyQueueHead) {
			return false;
		}
		GameCanvas.keyQueue[GameCanvas.keyQueueTail] = n;
		GameCanvas.keyQueueTail = (GameCanvas.keyQueueTail + 1) % 32;
		return true;
	}

	/**
	 * Returns the oldest queued snapshot, or the live keyState when the queue is empty, so a held
	 * key stays held.
	 */
	private static int dequeueKey() {
		if (GameCanvas.keyQueueTail == GameCanvas.keyQueueHead) {
			return GameCanvas.keyState;
		}
		final int n = GameCanvas.keyQueue[GameCanvas.keyQueueHead];
		GameCanvas.keyQueueHead = (GameCanvas.keyQueueHead + 1) % 32;
		return n;
	}

	/**
	 * Takes one snapshot per frame and derives edges: pressed bits are set now but were not last
	 * frame, released bits the reverse. Because each event queues its own snapshot, a press and
	 * release inside one frame still show as a press this frame and a release the next. The same
	 * press again within 4 frames sets keyRepeatPending.
	 */
	private static void pollKeys() {
		final int dequeueKey = dequeueKey();
		GameCanvas.keysPressed = ~GameCanvas.keysHeld & dequeueKey;
		GameCanvas.keysReleased = GameCanvas.keysHeld & ~dequeueKey;
		GameCanvas.keysHeld = dequeueKey;
		++GameCanvas.keyRepeatTimer;
		if (GameCanvas.keysPressed != 0) {
			if (GameCanvas.keyRepeatKey != 0 && GameCanvas.keyRepeatTimer < 4
					&& GameCanvas.keyRepeatKey == GameCanvas.keysPressed) {
				GameCanvas.keyRepeatPending = GameCanvas.keysPressed;
				GameCanvas.keyRepeatKey = 0;
				return;
			}
			GameCanvas.keyRepeatTimer = 0;
			GameCanvas.keyRepeatPending = 0;
			GameCanvas.keyRepeatKey = GameCanvas.keysPressed;
			return;
		}
		if (GameCanvas.keyRepeatPending != 0) {
			GameCanvas.keyRepeatPending = 0;
		}
	}

	private static boolean isKeyHeld(final int key) {
		if ((GameCanvas.keysHeld & key) != 0x0) {
			return true;
		}
		return false;
	}

	public static boolean isKeyPressed(final int key) {
		if ((GameCanvas.keysPressed & key) != 0x0) {
			return true;
		}
		return false;
	}

	/**
	 * Runs on the platform's event thread and only records state for the game thread.
	 */
	public final void keyPressed(final int n) {
		pressKey(mapKeyCode(n));
	}

	public final void keyReleased(final int n) {
		releaseKey(mapKeyCode(n));
	}

	private static synchronized void pressKey(final int n) {
		GameCanvas.keyState |= n;
		queueKey(GameCanvas.keyState);
	}

	private static synchronized void releaseKey(final int n) {
		GameCanvas.keyState &= ~n;
		queueKey(GameCanvas.keyState);
	}

	/**
	 * Maps a raw key code to a bit. Game actions come first: up 4, left 1, right 2, down 8, fire
	 * 16. Raw codes then override: absolute 20 or 26, or 5 with no game action, give 16, and 6 and
	 * 7 give 32 and 64. Number keys map only when there is no game action: 2, 4, 6 and 8 match the
	 * directions, 0 gives 2048, and 1, 3, 7, 9, * and # get their own bits.
	 */
	private int mapKeyCode(final int n) {
		int n2 = 0;
		int gameAction = 0;
		try {
			gameAction = this.getGameAction(n);
		} catch (Exception ex) {
			logError(ex, "gmk IllegalArgumentException");
		}
		switch (gameAction) {
		case 1:
			n2 = 4;
			break;
		case 2:
			n2 = 1;
			break;
		case 5:
			n2 = 2;
			break;
		case 6:
			n2 = 8;
			break;
		case 8:
			n2 = 16;
			break;
		default:
			break;
		}
		final int abs = Math.abs(n);
		if ((n2 == 0 && abs == 5) || abs == 20 || abs == 26) {
			return 16;
		}
		if (abs == GameCanvas.keyLeftCode) {
			return 32;
		}
		if (abs == GameCanvas.keyRightCode) {
			return 64;
		}
		if (n2 == 0) {
			switch (n) {
			case 35:
				n2 = 8192;
				break;
			case 42:
				n2 = 4096;
				break;
			case 48:
				n2 = 2048;
				break;
			case 49:
				n2 = 128;
				break;
			case 50:
				n2 = 4;
				break;
			case 51:
				n2 = 256;
				break;
			case 52:
				n2 = 1;
				break;
			case 54:
				n2 = 2;
				break;
			case 55:
				n2 = 512;
				break;
			case 56:
				n2 = 8;
				break;
			case 57:
				n2 = 1024;
				break;
			default:
				break;
			}
		}
		return n2;
	}

	/**
	 * Splits text into lines no wider than n pixels in font, also breaking at every c. Spaces,
	 * commas and any wide character mark break points, so text of wide characters may break
	 * between any two. On overflow the line ends before the current character. Two c in a row give
	 * an empty line, so 'a^^b' becomes 'a', '' and 'b'.
	 */
	public static String[] wrapText(String substring, final Font font, final int n, final char c) {
		final ObjectList list = new ObjectList();
		final StringBuffer stringBuffer = new StringBuffer();
		// A reference comparison: it is false while playerName is still the literal it was
		// initialised with. Once it differs, each occurrence of that two-character literal is
		// replaced with playerName.
		if (GameCanvas.playerName != "\u827e\u4e9a") {
			while (true) {
				final int index = substring.indexOf("\u827e\u4e9a");
				if (index == -1) {
					stringBuffer.append(substring);
					substring = stringBuffer.toString();
					break;
				}
				stringBuffer.append(substring.substring(0, index) + GameCanvas.playerName);
				substring = substring.substring(index + 2);
			}
		}
		try {
			// A trailing c makes the last line end like any other.
			final String string = substring + c;
			int breakAt = 0;
			int lineStart = 0;
			for (int j = 0; j < string.length(); ++j) {
				final char ch = string.charAt(j);
				final boolean separator = ch == c;
				if (((ch == ' ' || ch == ',') && isNarrowChar(ch)) || separator || !isNarrowChar(ch)) {
					breakAt = j;
				}
				final boolean overflow = font.stringWidth(string.substring(lineStart, j + 1)) > n;
				if (overflow || separator) {
					if (overflow) {
						breakAt = j;
					}
					list.add(string.substring(lineStart, breakAt));
					if (separator) {
						lineStart = breakAt + 1;
					} else {
						lineStart = breakAt;
					}
				}
			}
		} catch (Exception e) {
			logError(e, "subS");
		}
		final String[] array = new String[list.size];
		list.copyTo(array);
		return array;
	}

	/**
	 * Wraps s at textWidth - 2 so the text clears the 1-pixel scroll bar drawn at textWidth - 2,
	 * and adds one line of slack to textHeight.
	 */
	private void setTextBox(final String s, final int textColor, final int textOffset, final int textWidth, final int textBoxHeight,
			final int textScrollStep, final boolean textScrollable, final boolean textCentered) {
		this.textOffset = textOffset;
		this.textLines = wrapText(s, GameCanvas.fontMain, textWidth - 2, '^');
		this.textWidth = textWidth;
		this.textBoxHeight = textBoxHeight;
		this.textHeight = (this.textLines.length + 1) * GameCanvas.lineHeight;
		this.textScrollStep = textScrollStep;
		this.textScrollable = textScrollable;
		this.textColor = textColor;
		this.textCentered = textCentered;
	}

	/**
	 * Up scrolls back one step, stopping at 0. Down scrolls forward only when the text is taller
	 * than the box, stopping at textHeight - textBoxHeight.
	 */
	private void handleTextScroll() {
		final int n = this.textScrollStep;
		if (isKeyPressed(4) && this.textOffset > 0) {
			this.textOffset -= n;
			if (this.textOffset <= 0) {
				this.textOffset = 0;
			}
		} else if (isKeyPressed(8) && this.textHeight > this.textBoxHeight) {
			this.textOffset += n;
			if (this.isTextAtEnd()) {
				this.textOffset = this.textHeight - this.textBoxHeight;
			}
		}
	}

	/**
	 * Called by the credits and help ticks. Both pass textScrollable false, so for them this does
	 * nothing.
	 */
	private void autoScrollText() {
		if (this.textScrollable) {
			this.textOffset += this.textScrollStep;
			if (this.isTextAtEnd()) {
				this.textOffset = this.textHeight - this.textBoxHeight;
			}
		}
	}

	private boolean isTextAtEnd() {
		if (this.textOffset >= this.textHeight - this.textBoxHeight) {
			return true;
		}
		return false;
	}

	/**
	 * Draws the lines clipped to the box and shifted up by textOffset. When the text overflows, a
	 * scroll bar thumb of length boxHeight * boxHeight / textHeight is drawn at boxHeight * offset
	 * / textHeight. Example: box 262 and text 294 give a 233-pixel thumb that moves 28 pixels at
	 * the maximum offset of 32.
	 */
	private void drawDialogText(final Graphics graphics, final int n, final int n2) {
		final int n3 = this.textBoxHeight * this.textBoxHeight / this.textHeight;
		graphics.setClip(n, n2, this.textWidth, this.textBoxHeight);
		graphics.setColor(this.textColor);
		for (int i = 0; i < this.textLines.length; ++i) {
			graphics.drawString(this.textLines[i], n, n2 + -this.textOffset + i * GameCanvas.lineHeight, 0);
		}
		if (this.textHeight > this.textBoxHeight && !this.textCentered) {
			graphics.setColor(9605778);
			graphics.fillRect(n + this.textWidth - 2, n2, 1, this.textBoxHeight + 1);
			graphics.setColor(2257151);
			graphics.fillRect(n + this.textWidth - 2, n2 + this.textBoxHeight * this.textOffset / this.textHeight, 1, n3);
		}
		graphics.setClip(0, 0, 240, 320);
	}

	private static void logError(final Exception ex, final String s) {
		ex.printStackTrace();
		System.out.println("error !!!" + s);
	}

	public final void pointerPressed(final int n, final int n2) {
	}

	public final void pointerReleased(final int n, final int n2) {
		releaseKey(GameCanvas.keyState);
	}

	/**
	 * Font file layout: a UTF string of characters, a height byte, an int length, and that many
	 * glyph bytes. Spacing follows from the height: 12 gives 12 pixels for wide characters and 6
	 * for narrow ones.
	 */
	private static void loadFontBitmap(final String s) throws Exception {
		final DataInputStream dataInputStream = new DataInputStream("".getClass().getResourceAsStream(s));
		final String utf = dataInputStream.readUTF();
		GameCanvas.fontHeight = dataInputStream.readByte();
		GameCanvas.fontSize = GameCanvas.fontHeight;
		GameCanvas.charSpacingWide = GameCanvas.fontHeight;
		GameCanvas.charSpacingNarrow = GameCanvas.fontHeight / 2;
		final byte[] b = new byte[dataInputStream.readInt()];
		dataInputStream.readFully(b);
		dataInputStream.close();
		GameCanvas.fontChars = utf;
		GameCanvas.fontBitmap = b;
	}

	public static void drawTextAt(final Graphics graphics, final String s, final int x, final int y, final int n) {
		drawText(graphics, s, x, y, n, false, false);
	}

	/**
	 * Draws s in the bitmap font from x, y after shifting by anchor n. b chooses rainbow glyphs,
	 * which sit 2 pixels lower for wide characters, and b2 advances the rainbow phase once per
	 * call. Characters not in the font are drawn in the system font and advance by its width.
	 */
	private static void drawText(final Graphics graphics, final String s, int x, int y, final int n, final boolean b, final boolean b2) {
		if (n != 0) {
			final int n2 = calcAlignOffset(n, 0, measureText(s), GameCanvas.lineHeight);
			x -= (short) (n2 >> 16) & 0xffff;
			y -= (short) (n2 & 0xffff);
		}
		if (b) {
			for (int i = 0; i < s.length(); ++i) {
				final char char1 = s.charAt(i);
				final boolean narrowChar = isNarrowChar(char1);
				if (drawRainbowGlyph(graphics, char1, x, y + (narrowChar ? 0 : 2))) {
					x += (narrowChar ? GameCanvas.charSpacingNarrow : GameCanvas.charSpacingWide);
				} else {
					x += GameCanvas.fontMain.charWidth(char1);
				}
			}
			if (b2) {
				++GameCanvas.rainbowPhase;
				if (GameCanvas.rainbowPhase >= GameCanvas.rainbowCount) {
					GameCanvas.rainbowPhase = 0;
					return;
				}
			}
		} else {
			for (int j = 0; j < s.length(); ++j) {
				final char char2 = s.charAt(j);
				final boolean narrowChar2 = isNarrowChar(char2);
				if (drawGlyph(graphics, char2, x, y)) {
					x += (narrowChar2 ? GameCanvas.charSpacingNarrow : GameCanvas.charSpacingWide);
				} else {
					x += GameCanvas.fontMain.charWidth(char2);
				}
			}
		}
	}

	/**
	 * Characters below 0xFF count as narrow.
	 */
	private static boolean isNarrowChar(final char c) {
		if (c < '\u00ff') {
			return true;
		}
		return false;
	}

	/**
	 * Width s would take in drawText: font characters use the narrow or wide spacing, and other
	 * characters use the system font's width.
	 */
	private static int measureText(final String s) {
		int n = 0;
		for (int i = 0; i < s.length(); ++i) {
			final char char1 = s.charAt(i);
			if (GameCanvas.fontChars.indexOf(char1) == -1) {
				n += GameCanvas.fontMain.charWidth(char1);
			} else if (isNarrowChar(char1)) {
				n += GameCanvas.charSpacingNarrow;
			} else {
				n += GameCanvas.charSpacingWide;
			}
		}
		return n;
	}

	// Glyphs are 16-bit rows, two bytes per row; falls back to the system font for unknown characters.
	private static boolean drawGlyph(final Graphics graphics, final char ch, final int n, final int n2) {
		// A character missing from fontChars gives a negative index and falls back to drawChar.
		// With fontSize 12, glyph k starts at byte k * 24.
		final int indexOf = GameCanvas.fontChars.indexOf(ch) * (GameCanvas.fontSize << 1);
		if (indexOf < 0) {
			graphics.drawChar(ch, n, n2, 0);
			return false;
		}
		int n3 = 0;
		int n4 = n2;
		while (n3 < GameCanvas.fontSize) {
			int n5 = 0;
			for (int n6 = n; n5 < GameCanvas.fontSize; ++n6, ++n5) {
				// Columns 0-7 are bits 7 down to 0 of the row's first byte. Columns 8-15 test the
				// second byte with 1 << (15 - column), so column 8 is its top bit.
				if (((n5 < 8) ? ((1 << 7 - n5 & GameCanvas.fontBitmap[indexOf + (n3 << 1)]) != 0x0)
						: ((1 << 15 - n5 & GameCanvas.fontBitmap[indexOf + (n3 << 1) + 1]) != 0x0))) {
					graphics.drawLine(n6, n4, n6, n4);
				}
			}
			++n3;
			++n4;
		}
		return true;
	}

	/**
	 * Same bit layout as drawGlyph, but each set pixel takes the rainbow colour of its row.
	 */
	private static boolean drawRainbowGlyph(final Graphics graphics, final char ch, final int n, final int n2) {
		final int indexOf = GameCanvas.fontChars.indexOf(ch) * (GameCanvas.fontSize << 1);
		if (indexOf < 0) {
			graphics.drawChar(ch, n, n2, 0);
			return false;
		}
		for (int n4 = 0; n4 < GameCanvas.fontSize; ++n4) {
			for (int n6 = 0; n6 < GameCanvas.fontSize; ++n6) {
				if (((n6 < 8) ? ((1 << 7 - n6 & GameCanvas.fontBitmap[indexOf + (n4 << 1)]) != 0x0)
						: ((1 << 15 - n6 & GameCanvas.fontBitmap[indexOf + (n4 << 1) + 1]) != 0x0))) {
					graphics.setColor(GameCanvas.rainbowColors[(n4 + GameCanvas.rainbowPhase) % 12]);
					graphics.drawLine(n6 + n, n4 + n2, n6 + n, n4 + n2);
				}
			}
		}
		return true;
	}

	/**
	 * Bank 3 state data has 5 bytes per state, with width at offset 1 and height at offset 2, read
	 * unsigned.
	 */
	private static int getFrameWidth(final int state) {
		loadImageBank(3);
		if (GameCanvas.dialogFrameSprite == null) {
			GameCanvas.dialogFrameSprite = new Actor();
			GameCanvas.dialogFrameSprite.setUp(0, 3, 0, 0);
		}
		// The state selects one 5-byte record. States 0, 2 and 3 size the menu and message
		// boxes.
		return GameCanvas.dialogFrameSprite.spriteDef.data[1 + state * 5] & 0xFF;
	}

	/**
	 * Height of a frame state, read from offset 2 of its 5-byte record.
	 */
	private static int getFrameHeight(final int state) {
		loadImageBank(3);
		if (GameCanvas.dialogFrameSprite == null) {
			GameCanvas.dialogFrameSprite = new Actor();
			GameCanvas.dialogFrameSprite.setUp(0, 3, 0, 0);
		}
		return GameCanvas.dialogFrameSprite.spriteDef.data[2 + state * 5] & 0xFF;
	}

	/**
	 * Pushes a full-screen story dialog that cross-fades pages. topLines shows page index and
	 * bottomLines page bottomIndex; their grey levels move in opposite directions by 8 per paint
	 * and reverse near 8 and 240. A set that fades out is reloaded with the next page, finishStory
	 * runs when the last page is reached, and selectIndex picks the page at which the sprite
	 * appears.
	 */
	public static void showStoryDialog(final GameCanvas gameCanvas, final String[] pages, final Actor sprite, final int selectIndex,
			final boolean clearImages, final Object target, final String tag) {
		final Dialog dialog;
		(dialog = new Dialog(gameCanvas, tag, 0, 0, 240, 320) {
			public int textBright;
			public int textDim;
			public int dimStep;
			public int brightStep;
			public boolean spriteShown;
			public boolean closing;
			public boolean closeRequested;
			public int bottomIndex;
			public String[] topLines;
			public String[] bottomLines;
			private final String[] pageTexts;
			private final boolean releaseImages;
			private final Actor storySprite;
			private final Object scriptTarget;
			private final String dialogTag;
			private final int targetIndex;

			{
				this.pageTexts = pages;
				this.releaseImages = clearImages;
				this.storySprite = sprite;
				this.scriptTarget = target;
				this.dialogTag = tag;
				this.targetIndex = selectIndex;
				this.textBright = 210;
				this.textDim = 40;
				this.dimStep = -8;
				this.brightStep = 8;
				this.bottomIndex = -1;
				this.topLines = GameCanvas.wrapText(this.pageTexts[this.index], GameCanvas.fontMain, 238, '^');
				this.bottomLines = new String[0];
			}

			// Runs each frame while this is the top dialog. Bits 16 and 64 clear closeRequested so
			// the fade resumes; because bit 16 is handled first, the 48 test ends the story only
			// for bit 32.
			@Override
			public final void onOpen() {
				if (GameCanvas.getCanvas().topOverlay() != this) {
					return;
				}
				if (GameCanvas.isKeyPressed(16)) {
					this.closeRequested = false;
					return;
				}
				if (GameCanvas.isKeyPressed(48)) {
					GameCanvas.clearKeyState();
					this.finishStory();
					return;
				}
				if (GameCanvas.isKeyPressed(64)) {
					GameCanvas.clearKeyState();
					this.closeRequested = false;
				}
			}

			// Marks closing so paint stops drawing the text. With releaseImages set, it also
			// closes the dialog and drops every cached image of the sprite's bank, using kind as
			// the bank number. A scriptTarget actor then steps its script.
			private void finishStory() {
				this.closing = true;
				if (this.releaseImages) {
					this.close();
					final SpriteDef spriteDef = GameCanvas.imageBanks[this.storySprite.kind];
					for (int i = 0; i < spriteDef.imageIds.length; ++i) {
						final int n = spriteDef.imageIds[i];
						GameCanvas.imageCache[n] = null;
					}
				}
				if (this.scriptTarget != null && this.scriptTarget instanceof Actor) {
					((Actor) this.scriptTarget).stepScript();
				}
			}

			// Draws the sprite once its page is reached, then both line sets centred, the dimmer
			// one first so the brighter one lies on top. The animation runs inside paint, so it
			// advances once per drawn frame and halts while closeRequested or closing is set.
			@Override
			public final void paintContent(final Graphics graphics) {
				final int color = graphics.getColor();
				final int n2 = GameCanvas.lineHeight * this.topLines.length;
				final int n3 = GameCanvas.lineHeight * this.bottomLines.length;
				final int n4 = this.height - n2 >> 1;
				final int n5 = this.height - n3 >> 1;
				graphics.setColor(0);
				graphics.fillRect(0, 0, 240, 320);
				if (this.storySprite != null) {
					if (this.targetIndex >= this.pageTexts.length) {
						if (this.closing && this.targetIndex != -1) {
							this.spriteShown = true;
						}
					} else if (this.targetIndex != -1 && this.targetIndex == this.bottomIndex) {
						this.spriteShown = true;
					}
					if (this.spriteShown) {
						this.storySprite.refresh();
						this.storySprite.drawAt(graphics, this.x + 120, this.y + 160);
					}
				}
				if (this.pageTexts != null && !this.closing) {
					if (this.textBright < this.textDim) {
						graphics.setColor(this.textBright, this.textBright, this.textBright);
						for (int i = 0; i < this.topLines.length; ++i) {
							graphics.drawString(this.topLines[i], this.x + this.width / 2, this.y + n4 + i * GameCanvas.lineHeight, 17);
						}
						graphics.setColor(this.textDim, this.textDim, this.textDim);
						for (int j = 0; j < this.bottomLines.length; ++j) {
							graphics.drawString(this.bottomLines[j], this.x + this.width / 2, this.y + n5 + j * GameCanvas.lineHeight, 17);
						}
					} else {
						graphics.setColor(this.textDim, this.textDim, this.textDim);
						for (int k = 0; k < this.bottomLines.length; ++k) {
							graphics.drawString(this.bottomLines[k], this.x + this.width / 2, this.y + n5 + k * GameCanvas.lineHeight, 17);
						}
						graphics.setColor(this.textBright, this.textBright, this.textBright);
						for (int l = 0; l < this.topLines.length; ++l) {
							graphics.drawString(this.topLines[l], this.x + this.width / 2, this.y + n4 + l * GameCanvas.lineHeight, 17);
						}
					}
					if (!this.closeRequested && !this.closing) {
						this.textBright += this.brightStep;
						this.textDim += this.dimStep;
						// Each level reverses when it reaches 240 or drops to 8 or below, 8 being
						// the absolute step.
						if (this.textBright <= GameCanvas.absValue(this.dimStep) || this.textBright >= 240) {
							this.brightStep = -this.brightStep;
						}
						if (this.textDim <= GameCanvas.absValue(this.dimStep) || this.textDim >= 240) {
							this.dimStep = -this.dimStep;
						}
						// At full brightness the other set moves to the next page. After the first
						// page, a full fade also sets closeRequested, which pauses the fade until
						// a key clears it.
						if (this.textBright >= 240) {
							if (this.bottomIndex < this.pageTexts.length - 1) {
								++this.bottomIndex;
								this.bottomLines = GameCanvas.wrapText(this.pageTexts[this.bottomIndex], GameCanvas.fontMain, 238, '^');
							}
							if (this.index != 0) {
								this.closeRequested = true;
							}
						} else if (this.textBright <= GameCanvas.absValue(this.dimStep)) {
							if (this.index < this.pageTexts.length - 1) {
								++this.index;
								this.topLines = GameCanvas.wrapText(this.pageTexts[this.index], GameCanvas.fontMain, 238, '^');
							}
							if (this.index + 1 >= this.pageTexts.length) {
								this.finishStory();
							}
						}
						if (this.textDim >= 240) {
							if (this.index < this.pageTexts.length - 1) {
								++this.index;
								this.topLines = GameCanvas.wrapText(this.pageTexts[this.index], GameCanvas.fontMain, 238, '^');
							}
							if (this.index != 0) {
								this.closeRequested = true;
							}
						} else if (this.textDim <= GameCanvas.absValue(this.dimStep)
								&& this.bottomIndex < this.pageTexts.length - 1) {
							++this.bottomIndex;
							this.bottomLines = GameCanvas.wrapText(this.pageTexts[this.bottomIndex], GameCanvas.fontMain, 238, '^');
						}
					}
				}
				graphics.setColor(color);
				if (this.closeRequested) {
					GameCanvas.drawButtonClose(graphics);
				}
			}
		}).index = 0;
		gameCanvas.addOverlay(dialog);
		gameCanvas.activateOverlay(dialog, false, true);
	}

	/**
	 * Pushes a centred message box sized by frame state 2, or state 3 when b asks for wrapped
	 * text. n2 picks the keys: 0 OK and back, 1 OK only, 2 back only. OK sets index 1 and back
	 * sets 0. If o is an actor, the choice goes to saveFlags[n] unless n is -1, and its script
	 * steps. The newGame tag with OK starts a new game.
	 */
	public static void showMessage(final GameCanvas gameCanvas, final String s, final String s2, final int n, final int n2, final boolean b,
			final Object o, final String s3) {
		int i = getFrameWidth(2);
		int j = getFrameHeight(2);
		if (b) {
			i = getFrameWidth(3);
			j = getFrameHeight(3);
		}
		final int n3 = i;
		final int n4 = j;
		final Dialog dialog = new Dialog(gameCanvas, s3, 240 - n3 >> 1, 320 - n4 >> 1, 240, 320) {
			public int scrollX;
			private final int boxWidth;
			private final int buttonMode;
			private final Object target;
			private final int flagIndex;
			private final String sceneTag;
			private final boolean multiLine;
			private final String titleText;
			private final String bodyText;
			private final int boxHeight;

			{
				this.boxWidth = n3;
				this.buttonMode = n2;
				this.target = o;
				this.flagIndex = n;
				this.sceneTag = s3;
				this.multiLine = b;
				this.titleText = s;
				this.bodyText = s2;
				this.boxHeight = n4;
				this.scrollX = this.boxWidth / 2;
			}

			@Override
			public final void onOpen() {
				boolean stepScript = false;
				if (this.buttonMode == 0) {
					if (GameCanvas.isKeyPressed(48)) {
						GameCanvas.clearKeyState();
						this.index = 1;
						stepScript = true;
					} else if (GameCanvas.isKeyPressed(64)) {
						GameCanvas.clearKeyState();
						this.index = 0;
						stepScript = true;
					}
				} else if (this.buttonMode == 1) {
					if (GameCanvas.isKeyPressed(48)) {
						GameCanvas.clearKeyState();
						this.index = 1;
						stepScript = true;
					}
				} else if (this.buttonMode == 2 && GameCanvas.isKeyPressed(64)) {
					GameCanvas.clearKeyState();
					this.index = 0;
					stepScript = true;
				}
				if (stepScript) {
					this.close();
					if (this.target != null && this.target instanceof Actor) {
						if (this.flagIndex != -1) {
							GameCanvas.saveFlags[this.flagIndex] = this.index;
						}
						((Actor) this.target).stepScript();
					}
					if (this.index == 1 && this.sceneTag != null && this.sceneTag.equals("newGame")) {
						GameCanvas.getCanvas().newGameFlag = true;
						GameCanvas.getCanvas().enterScene(10, 7, null);
					}
				}
			}

			// Single-line text wider than the box minus one wide-character width scrolls as a
			// marquee, 3 pixels per paint, restarting at boxWidth once it has fully left on the
			// left.
			@Override
			public final void paintContent(final Graphics graphics) {
				if (this.multiLine) {
					this.menu.setState(3, false);
				} else {
					this.menu.setState(2, false);
				}
				final int color = graphics.getColor();
				this.menu.refresh();
				this.menu.drawAt(graphics, this.x + 0, this.y + 0);
				graphics.setColor(16777215);
				GameCanvas.drawTextAt(graphics, this.titleText, this.x + this.boxWidth / 2, this.y + 2, 17);
				if (this.multiLine) {
					final String[] wrapText = GameCanvas.wrapText(this.bodyText, GameCanvas.fontMain, this.boxWidth - 8, '^');
					for (int i = 0; i < wrapText.length; ++i) {
						graphics.drawString(wrapText[i], this.x + this.boxWidth / 2, this.y + 30 + i * GameCanvas.lineHeight, 17);
					}
				} else if (GameCanvas.fontMain.stringWidth(this.bodyText) > this.boxWidth - GameCanvas.cjkWidth) {
					graphics.setClip(this.x + 4, this.y + 30, this.boxWidth - 4, this.boxHeight);
					graphics.drawString(this.bodyText, this.x + this.scrollX + this.boxWidth / 2, this.y + 30, 17);
					graphics.setClip(0, 0, 240, 320);
					this.scrollX -= 3;
					if (this.scrollX + GameCanvas.fontMain.stringWidth(this.bodyText) < 0) {
						this.scrollX = this.boxWidth;
					}
				} else {
					graphics.drawString(this.bodyText, this.x + this.boxWidth / 2, this.y + 30, 17);
				}
				if (this.buttonMode == 0) {
					super.drawOkRight(graphics);
					super.drawCancelRight(graphics);
				} else if (this.buttonMode == 1) {
					super.drawOkRight(graphics);
				} else if (this.buttonMode == 2) {
					super.drawCancelRight(graphics);
				}
				graphics.setColor(color);
			}
		};
		gameCanvas.addOverlay(dialog);
		gameCanvas.activateOverlay(dialog, false, true);
	}

	/**
	 * Pushes a vertical menu whose rows are frame state 0's height plus 4 pixels, centred as a
	 * block. Up and down wrap. Select closes it and stores the index in saveFlags[n] for a target;
	 * back stores the last item's index as the answer. Other dialogs stay visible.
	 */
	public static void showMenuDialog(final GameCanvas gameCanvas, final String[] array, final int n, final Object o) {
		final int frameWidth = getFrameWidth(0);
		final int n3 = getFrameHeight(0) + 4;
		final int n2 = n3 * array.length;
		final Dialog dialog = new Dialog(gameCanvas, null, 240 - frameWidth >> 1, 320 - n2 >> 1, 240, 320) {
			private final String[] items;
			private final Object target;
			private final int flagIndex;
			private final int rowHeight;
			private final int itemWidth;

			{
				this.items = array;
				this.target = o;
				this.flagIndex = n;
				this.rowHeight = n3;
				this.itemWidth = frameWidth;
			}

			@Override
			public final void onOpen() {
				// Selection runs from 0 to items.length - 1, wrapping in both directions.
				if (GameCanvas.isKeyPressed(4)) {
					--this.index;
					if (this.index == -1) {
						this.index = (short) (byte) (this.items.length - 1);
					}
				} else if (GameCanvas.isKeyPressed(8)) {
					++this.index;
					if (this.index == this.items.length) {
						this.index = 0;
					}
				} else if (GameCanvas.isKeyPressed(48)) {
					GameCanvas.getCanvas().topOverlay().close();
					if (this.target != null) {
						GameCanvas.saveFlags[this.flagIndex] = this.index;
						if (this.target instanceof Actor) {
							((Actor) this.target).stepScript();
						}
					}
				} else if (GameCanvas.isKeyPressed(64)) {
					this.close();
					if (this.target != null && this.target instanceof Actor) {
						GameCanvas.saveFlags[this.flagIndex] = (short) (this.items.length - 1);
						((Actor) this.target).stepScript();
					}
				}
			}

			@Override
			public final void paintContent(final Graphics graphics) {
				this.menu.setState(0, false);
				this.menu.refresh();
				final int color = graphics.getColor();
				graphics.setColor(16777215);
				for (int i = 0; i < this.items.length; ++i) {
					if (this.index == i) {
						this.menu.setState(1, true);
					} else {
						this.menu.setState(0, true);
					}
					this.menu.drawAt(graphics, this.x + 0, this.y + i * this.rowHeight);
					GameCanvas.drawTextAt(graphics, this.items[i], this.x + this.itemWidth / 2, this.y + 4 + i * this.rowHeight, 17);
				}
				graphics.setColor(color);
			}
		};
		gameCanvas.addOverlay(dialog);
		gameCanvas.activateOverlay(dialog, false, false);
	}

	/**
	 * Sets exitRequested so the loop ends after the request, whether or not the platform call
	 * succeeds.
	 */
	private void openWebsite() {
		this.exitRequested = true;
		try {
			this.connection.platformRequest("http://more.games.example/go");
		} catch (Exception e) {
			e.printStackTrace();
		}
		this.exitRequested = true;
	}

	/**
	 * Switches straight to scene 100 without a transition, so the current scene keeps all its data
	 * and the prompt's back key can restore it.
	 */
	private void openExitPrompt() {
		this.previousScene = this.sceneId;
		this.sceneId = 100;
		clearKeyState();
	}

	/**
	 * Clears board and scoring state for a new stage. Mode 1 energy is energyMax[stageIndex] * 20,
	 * so stage 2 gives 600, shown as 30. The board image is 160 by 240, the 8 by 12 board at 20
	 * pixels per cell, and it serves as the dimming layer during clears.
	 */
	private void resetBoardState() {
		GameCanvas.movesSinceDrop = 0;
		GameCanvas.boardLocked = false;
		GameCanvas.skillMeter = 0;
		GameCanvas.comboValue = 0;
		GameCanvas.comboTimer = 0;
		GameCanvas.stageScore = 0;
		if (this.gameMode == 1) {
			GameCanvas.energy = GameCanvas.energyMax[GameCanvas.stageIndex] * 20;
		} else {
			GameCanvas.energy = 0;
		}
		this.boardImage = createSolidImage(2130706432, 160, 240);
		GameCanvas.pieceCells = new ToolSlot[2][2];
		// Board cells are indexed [row][col]. Each cell also keeps its row and column, which the
		// flood fill and applyClears read back.
		GameCanvas.board = new ToolSlot[12][8];
		for (int i = 0; i < 12; ++i) {
			for (int j = 0; j < 8; ++j) {
				GameCanvas.board[i][j] = new ToolSlot();
				GameCanvas.board[i][j].col = j;
				GameCanvas.board[i][j].row = i;
				GameCanvas.board[i][j].setType(0);
				GameCanvas.visitedGrid[i][j] = false;
			}
		}
		GameCanvas.piecesSinceBonus = 0;
		GameCanvas.chainLength = 0;
		GameCanvas.chainCount = 0;
		GameCanvas.level = 1;
		GameCanvas.pieceRow = 0;
		GameCanvas.pieceY = 0;
		// Column 3 puts the 2-wide piece over columns 3 and 4 of 8.
		GameCanvas.pieceCol = 3;
		GameCanvas.dropTicks = 0;
		setGameState(1);
		GameCanvas.clearQueueC.clear();
		GameCanvas.clearQueueD.clear();
		GameCanvas.floodQueue.clear();
		GameCanvas.pieceRotation = 0;
		GameCanvas.chainCount = 0;
		GameCanvas.minGroupSize = 4;
		GameCanvas.pieceQueue.clear();
		GameCanvas.clearQueueB.clear();
		GameCanvas.clearQueueA.clear();
	}

	public static void resetLevel() {
		GameCanvas.level = 1;
	}

	private void releaseBoard() {
		this.boardImage = null;
		GameCanvas.board = null;
	}

	// Expands the weights into a 100-entry table so a random index picks a value by weight.
	private static void fillRandomTable(final byte[] array) {
		// Weights are counted after a value is written, so every value reached gets at least one
		// entry. A weight of 0 still takes one slot. Values past the 100th entry get none. With
		// shapeWeights {5,25,30,40}, value 0 fills entries 0-4, value 1 fills 5-29, value 2 fills
		// 30-59 and value 3 fills 60-99.
		int i = 0;
		int count = 0;
		int value = 0;
		while (i < 100) {
			GameCanvas.randomTable[i] = (byte) value;
			++i;
			++count;
			// Once every value is used, value becomes -1 and the remaining entries are written as
			// -1.
			if (value == -1 || count < array[value]) {
				continue;
			}
			++value;
			if (value >= array.length) {
				value = -1;
			}
			count = 0;
		}
	}

	/**
	 * Builds one 2 by 2 piece. The shape is drawn first, because the block type table then
	 * overwrites randomTable. A bonus piece comes once piecesSinceBonus reaches the stage
	 * interval, with 80 in 100 odds; it is always a single cell, and every cell gets a random
	 * subtype from 1 up. All cells share one random rotation, and the piece is turned once before
	 * it is returned.
	 */
	private ToolSlot[][] createPieces() {
		final boolean bonus = GameCanvas.piecesSinceBonus >= GameCanvas.bonusIntervals[GameCanvas.stageIndex]
				&& randomRange(0, 99) < 80;
		fillRandomTable(GameCanvas.shapeWeights);
		// With shapeWeights the shape odds are 5% single, 25% double, 30% triple and 40% quad
		// cells.
		final byte shape = GameCanvas.randomTable[randomRange(0, 99)];
		final int[][] array = new int[2][2];
		int[][][] array2 = (int[][][]) GameCanvas.pieceShapes[shape];
		fillRandomTable(GameCanvas.blockTypeWeights);
		if (bonus) {
			GameCanvas.piecesSinceBonus = 0;
			array2 = (int[][][]) GameCanvas.pieceShapes[0];
		}
		for (int i = 0; i < array.length; ++i) {
			for (int j = 0; j < array[0].length; ++j) {
				// Only mask 0 of the shape is read.
				if (array2[0][i][j] != 0) {
					array[i][j] = GameCanvas.randomTable[randomRange(0, 99)];
				}
			}
		}
		final ToolSlot[][] array3 = new ToolSlot[2][2];
		final int rotation = randomRange(0, 3);
		for (int k = 0; k < array.length; ++k) {
			for (int l = 0; l < array[0].length; ++l) {
				final ToolSlot obj = new ToolSlot();
				obj.setType(array[k][l]);
				if (bonus) {
					obj.setSubtype(randomRange(1, ToolSlot.indexTable.length - 1));
				}
				obj.setMode(0);
				obj.rotation = rotation;
				array3[k][l] = obj;
			}
		}
		rotatePieces(array3);
		return array3;
	}

	/**
	 * Turns a piece a quarter turn clockwise in place: a b over c d becomes c a over d b. A
	 * one-cell piece does not move; only its subtype advances, with 0 staying 0 and the highest
	 * index wrapping to 1. For larger pieces, each cell's subtype is set from the first filled
	 * cell's.
	 */
	private static void rotatePieces(final ToolSlot[][] array) {
		final ToolSlot[][] array2 = new ToolSlot[2][2];
		int n = 0;
		ToolSlot first = null;
		for (int i = 0; i < 2; ++i) {
			for (int j = 0; j < 2; ++j) {
				array2[i][j] = array[i][j];
				if (array2[i][j].type != 0) {
					++n;
					if (first == null) {
						first = array2[i][j];
					}
				}
			}
		}
		if (n == 1) {
			if (first != null) {
				int n3;
				if ((n3 = first.subtype) != 0) {
					++n3;
					if (n3 > ToolSlot.indexTable.length - 1) {
						n3 = 1;
					}
				}
				first.setSubtype(n3);
			}
			return;
		}
		for (int k = 0; k < 2; ++k) {
			for (int l = 0; l < 2; ++l) {
				if (array2[1 - l][k] != null && array[k][l] != null) {
					array[k][l] = array2[1 - l][k];
					int n2;
					if ((n2 = first.subtype) != 0) {
						++n2;
						if (n2 > ToolSlot.indexTable.length - 1) {
							n2 = 1;
						}
					}
					array[k][l].setSubtype(n2);
				}
			}
		}
	}

	/**
	 * Takes the next piece from the queue after topping it up, places it one row above the board
	 * at column 3, and returns to state 10. chainCount restarts because a new landing begins a new
	 * chain.
	 */
	private void spawnPiece() {
		for (int i = GameCanvas.pieceQueue.size; i < 2; ++i) {
			GameCanvas.pieceQueue.add(createPieces());
			++GameCanvas.piecesSinceBonus;
		}
		GameCanvas.pieceCells = (ToolSlot[][]) GameCanvas.pieceQueue.get(0);
		GameCanvas.pieceRotation = GameCanvas.pieceCells[0][0].rotation;
		GameCanvas.pieceQueue.removeAt(0);
		GameCanvas.stateTicks = 0;
		GameCanvas.pieceRow = -1;
		GameCanvas.pieceY = GameCanvas.pieceRow * 20;
		GameCanvas.pieceCol = 3;
		GameCanvas.dropTicks = 0;
		GameCanvas.chainCount = 0;
		setGameState(1);
	}

	/**
	 * A piece above the board can always fall. Otherwise each filled cell needs the cell below it
	 * to be on the board and empty; row 11 is the bottom.
	 */
	private static boolean canMoveDown() {
		if (GameCanvas.pieceRow < 0) {
			return true;
		}
		for (int i = 0; i < 2; ++i) {
			for (int j = 0; j < 2; ++j) {
				if (GameCanvas.pieceCells[i][j].type != 0) {
					if (GameCanvas.pieceRow + i + 1 > 11) {
						return false;
					}
					if (GameCanvas.board[GameCanvas.pieceRow + i + 1][GameCanvas.pieceCol + j].type != 0) {
						return false;
					}
				}
			}
		}
		return true;
	}

	/**
	 * Side moves are refused above the board. Because pieceY moves in pixels, the piece can
	 * overlap the next row, so both the target cell and the one below it must be empty.
	 */
	private static boolean canMoveLeft() {
		if (GameCanvas.pieceRow < 0) {
			return false;
		}
		for (int i = 0; i < 2; ++i) {
			for (int j = 0; j < 2; ++j) {
				if (GameCanvas.pieceCells[i][j].type != 0) {
					final int pieceCol = GameCanvas.pieceCol + j - 1;
					final int row = GameCanvas.pieceRow + i;
					if (pieceCol < 0) {
						return false;
					}
					if (GameCanvas.board[row][pieceCol].type != 0) {
						return false;
					}
					if (row < 11 && GameCanvas.board[row + 1][pieceCol].type != 0) {
						return false;
					}
				}
			}
		}
		return true;
	}

	private static boolean canMoveRight() {
		if (GameCanvas.pieceRow < 0) {
			return false;
		}
		for (int i = 0; i < 2; ++i) {
			for (int j = 0; j < 2; ++j) {
				if (GameCanvas.pieceCells[i][j].type != 0) {
					final int pieceCol = GameCanvas.pieceCol + j + 1;
					final int row = GameCanvas.pieceRow + i;
					if (pieceCol > 7) {
						return false;
					}
					if (GameCanvas.board[row][pieceCol].type != 0) {
						return false;
					}
					if (row < 11 && GameCanvas.board[row + 1][pieceCol].type != 0) {
						return false;
					}
				}
			}
		}
		return true;
	}

	/**
	 * Tests a rotated copy against the board edges and filled cells without touching the live
	 * piece.
	 */
	private boolean canRotate() {
		if (GameCanvas.pieceRow < 0) {
			return false;
		}
		final ToolSlot[][] array = new ToolSlot[2][2];
		for (int i = 0; i < 2; ++i) {
			for (int j = 0; j < 2; ++j) {
				array[i][j] = GameCanvas.pieceCells[i][j].copy();
			}
		}
		rotatePieces(array);
		for (int k = 0; k < 2; ++k) {
			for (int l = 0; l < 2; ++l) {
				if (array[k][l].type != 0) {
					if (GameCanvas.pieceCol + l > 7) {
						return false;
					}
					if (GameCanvas.pieceCol + l < 0) {
						return false;
					}
					if (GameCanvas.pieceRow + k > 11) {
						return false;
					}
					if (GameCanvas.pieceRow + k < 0) {
						return false;
					}
					if (GameCanvas.board[GameCanvas.pieceRow + k][GameCanvas.pieceCol + l].type != 0) {
						return false;
					}
				}
			}
		}
		return true;
	}

	/**
	 * Advances pieceRotation through 0 to 3 and turns the cells; updateBoard checks canRotate
	 * first.
	 */
	private void rotatePiece() {
		++GameCanvas.pieceRotation;
		if (GameCanvas.pieceRotation > 3) {
			GameCanvas.pieceRotation = 0;
		}
		rotatePieces(GameCanvas.pieceCells);
	}

	/**
	 * Below level 12 the piece moves levelSpeedSteps[level] pixels on every third call. At level 1
	 * that is 2 pixels per 3 ticks, or 30 ticks per row. pieceRow then follows as pieceY / 20.
	 */
	private static void dropPiece() {
		++GameCanvas.dropTicks;
		if (GameCanvas.level < GameCanvas.levelSpeedSteps.length) {
			if (GameCanvas.dropTicks % 3 == 0) {
				GameCanvas.pieceY += GameCanvas.levelSpeedSteps[GameCanvas.level];
				GameCanvas.dropTicks = 0;
			}
		} else {
			GameCanvas.pieceY += GameCanvas.levelSpeedSteps[GameCanvas.levelSpeedSteps.length - 1];
		}
		GameCanvas.pieceRow = GameCanvas.pieceY / 20;
	}

	/**
	 * Skill: allowed while a piece falls and the meter is full. Up to 4 random filled cells are
	 * queued to clear and the meter empties. boardLocked keeps the falling piece out of
	 * settleBoard until the clear ends and state 10 resumes. Returns false only when the meter is
	 * ready but the board is empty.
	 */
	private boolean useSkill() {
		if (getGameStateGroup() == 1 && GameCanvas.skillMeter >= GameCanvas.clearTargetTable[GameCanvas.stageIndex]) {
			final ObjectList list = new ObjectList();
			for (int i = 0; i < GameCanvas.board.length; ++i) {
				for (int j = 0; j < GameCanvas.board[0].length; ++j) {
					if (GameCanvas.board[i][j].type != 0) {
						list.add(GameCanvas.board[i][j]);
					}
				}
			}
			if (list.isEmpty()) {
				return false;
			}
			for (int k = 0; k < 4 && list.size != 0; ++k) {
				final int n = randomRange(0, list.size - 1);
				GameCanvas.clearQueueC.add(list.get(n));
				list.removeAt(n);
			}
			GameCanvas.boardLocked = true;
			GameCanvas.skillMeter = 0;
			setGameState(3);
		}
		return true;
	}

	/**
	 * Takes column then row, the reverse of visitedGrid's index order.
	 */
	private static boolean isVisited(final int n, final int n2) {
		return GameCanvas.visitedGrid[n2][n];
	}

	/**
	 * Gathers, without recursion, the cell at column n2, row n3 and its four neighbours when they
	 * are of type n and unvisited. scanClearGroups calls it with type 5 on clearing cells to pull
	 * in touching type-5 cells. Type 0 is ignored.
	 */
	private void floodBlock(final int n, final int n2, final int n3) {
		if (n == 0) {
			return;
		}
		if (!isVisited(n2, n3) && GameCanvas.board[n3][n2].type == n) {
			GameCanvas.visitedGrid[n3][n2] = true;
			GameCanvas.floodQueue.addUnique(GameCanvas.board[n3][n2], true);
		}
		if (n2 - 1 >= 0 && GameCanvas.board[n3][n2 - 1].type == n && !isVisited(n2 - 1, n3)) {
			GameCanvas.visitedGrid[n3][n2 - 1] = true;
			GameCanvas.floodQueue.addUnique(GameCanvas.board[n3][n2 - 1], true);
		}
		if (n2 + 1 < 8 && GameCanvas.board[n3][n2 + 1].type == n && !isVisited(n2 + 1, n3)) {
			GameCanvas.floodQueue.addUnique(GameCanvas.board[n3][n2 + 1], true);
			GameCanvas.visitedGrid[n3][n2 + 1] = true;
		}
		if (n3 - 1 >= 0 && GameCanvas.board[n3 - 1][n2].type == n && !isVisited(n2, n3 - 1)) {
			GameCanvas.visitedGrid[n3 - 1][n2] = true;
			GameCanvas.floodQueue.addUnique(GameCanvas.board[n3 - 1][n2], true);
		}
		if (n3 + 1 < 12 && GameCanvas.board[n3 + 1][n2].type == n && !isVisited(n2, n3 + 1)) {
			GameCanvas.visitedGrid[n3 + 1][n2] = true;
			GameCanvas.floodQueue.addUnique(GameCanvas.board[n3 + 1][n2], true);
		}
	}

	/**
	 * Depth-first fill from column n, row n2 that collects every connected cell of the same type
	 * into floodQueue and marks it visited. Empty and type-5 cells start no fill.
	 */
	private void floodRecurse(final int n, final int n2) {
		final int type;
		if ((type = GameCanvas.board[n2][n].type) == 0 || type == GameCanvas.maxBlockType) {
			return;
		}
		if (!isVisited(n, n2) && GameCanvas.board[n2][n].type == type) {
			GameCanvas.visitedGrid[n2][n] = true;
			GameCanvas.floodQueue.addUnique(GameCanvas.board[n2][n], true);
		}
		if (n - 1 >= 0 && GameCanvas.board[n2][n - 1].type == type && !isVisited(n - 1, n2)) {
			GameCanvas.visitedGrid[n2][n - 1] = true;
			GameCanvas.floodQueue.addUnique(GameCanvas.board[n2][n - 1], true);
			floodRecurse(n - 1, n2);
		}
		if (n + 1 < 8 && GameCanvas.board[n2][n + 1].type == type && !isVisited(n + 1, n2)) {
			GameCanvas.floodQueue.addUnique(GameCanvas.board[n2][n + 1], true);
			GameCanvas.visitedGrid[n2][n + 1] = true;
			floodRecurse(n + 1, n2);
		}
		if (n2 - 1 >= 0 && GameCanvas.board[n2 - 1][n].type == type && !isVisited(n, n2 - 1)) {
			GameCanvas.visitedGrid[n2 - 1][n] = true;
			GameCanvas.floodQueue.addUnique(GameCanvas.board[n2 - 1][n], true);
			floodRecurse(n, n2 - 1);
		}
		if (n2 + 1 < 12 && GameCanvas.board[n2 + 1][n].type == type && !isVisited(n, n2 + 1)) {
			GameCanvas.visitedGrid[n2 + 1][n] = true;
			GameCanvas.floodQueue.addUnique(GameCanvas.board[n2 + 1][n], true);
			floodRecurse(n, n2 + 1);
		}
	}

	/**
	 * Finds clears in three passes. First, each cell starts a fill, and groups of at least
	 * minGroupSize go into clearQueueC; because visits stay marked, each group is found once. Then
	 * type-5 cells touching a clearing cell join it, using the size taken beforehand so new ones
	 * are not expanded. Finally, clearing cells with a subtype go to clearQueueB.
	 */
	private void scanClearGroups() {
		for (int i = 0; i < GameCanvas.visitedGrid.length; ++i) {
			for (int j = 0; j < GameCanvas.visitedGrid[i].length; ++j) {
				floodRecurse(j, i);
				if (GameCanvas.floodQueue.size >= GameCanvas.minGroupSize) {
					for (int k = 0; k < GameCanvas.floodQueue.size; ++k) {
						GameCanvas.clearQueueC.addUnique(GameCanvas.floodQueue.get(k), true);
					}
				}
				GameCanvas.floodQueue.clear();
			}
		}
		GameCanvas.floodQueue.clear();
		final int size = GameCanvas.clearQueueC.size;
		for (int l = 0; l < size; ++l) {
			final ToolSlot slot = (ToolSlot) GameCanvas.clearQueueC.get(l);
			floodBlock(GameCanvas.maxBlockType, slot.col, slot.row);
			if (GameCanvas.floodQueue.size != 0) {
				for (int k2 = 0; k2 < GameCanvas.floodQueue.size; ++k2) {
					GameCanvas.clearQueueC.addUnique(GameCanvas.floodQueue.get(k2), true);
				}
			}
			GameCanvas.floodQueue.clear();
		}
		GameCanvas.floodQueue.clear();
		final int size2 = GameCanvas.clearQueueC.size;
		for (int n = 0; n < size2; ++n) {
			final ToolSlot slot;
			if ((slot = (ToolSlot) GameCanvas.clearQueueC.get(n)).subtype != 0) {
				GameCanvas.clearQueueB.addUnique(slot, true);
			}
		}
		clearVisited();
	}

	private static void clearVisited() {
		for (int i = 0; i < GameCanvas.visitedGrid.length; ++i) {
			for (int j = 0; j < GameCanvas.visitedGrid[i].length; ++j) {
				GameCanvas.visitedGrid[i][j] = false;
			}
		}
	}

	/**
	 * Empties the board cells being cleared. Their animating copies in clearQueueD are separate
	 * objects and keep their types.
	 */
	private static void resetPieceFlags() {
		for (int i = 0; i < GameCanvas.clearQueueC.size; ++i) {
			final ToolSlot slot = (ToolSlot) GameCanvas.clearQueueC.get(i);
			slot.setType(0);
			slot.setMode(0);
		}
	}

	/**
	 * With null the cell is emptied. Otherwise the slot's type, subtype and rotation are copied
	 * in, and the slot itself is given the row and column.
	 */
	private static void placeBlock(final ToolSlot slot, final int row, final int col) {
		if (slot == null) {
			GameCanvas.board[row][col].setSubtype(0);
			GameCanvas.board[row][col].setType(0);
			return;
		}
		GameCanvas.board[row][col].setType(slot.type);
		GameCanvas.board[row][col].subtype = slot.subtype;
		GameCanvas.board[row][col].rotation = slot.rotation;
		slot.row = row;
		slot.col = col;
	}

	/**
	 * Stamps the landed piece into the board unless boardLocked is set, queuing every filled cell
	 * in its columns for the landing animation, then drops all cells down in every column. Cells
	 * at or below the first changed row of a column are queued too, and emptied cells are removed
	 * from clearQueueA at the end.
	 */
	private void settleBoard() {
		if (GameCanvas.pieceCells != null && !GameCanvas.boardLocked) {
			for (int i = 0; i < 2; ++i) {
				for (int j = 0; j < 2; ++j) {
					if (GameCanvas.pieceCells[i][j].type != 0) {
						final ToolSlot obj = GameCanvas.pieceCells[i][j];
						final ToolSlot cell = GameCanvas.board[i + GameCanvas.pieceRow][j + GameCanvas.pieceCol];
						cell.setType(obj.type);
						cell.subtype = obj.subtype;
						cell.rotation = obj.rotation;
						cell.setMode(cell.mode);
						for (int k = 0; k < 12; ++k) {
							if (GameCanvas.board[k][j + GameCanvas.pieceCol].type != 0) {
								GameCanvas.clearQueueA.addUnique(GameCanvas.board[k][j + GameCanvas.pieceCol], true);
							}
						}
					}
				}
			}
			GameCanvas.pieceCells = null;
		}
		for (int n = 0; n < 8; ++n) {
			// Collects the column's filled cells as copies, bottom-aligned, so array[11] gets the
			// lowest one. Example: filled rows 4 and 9 move so that row 9 goes to 11 and row 4 to
			// 10.
			final ToolSlot[] array = new ToolSlot[12];
			int n2 = 11;
			for (int l = 11; l >= 0; --l) {
				if (GameCanvas.board[l][n].type != 0) {
					array[n2] = GameCanvas.board[l][n].copy();
					--n2;
				}
			}
			boolean b = false;
			for (int n3 = 0; n3 < array.length; ++n3) {
				if (array[n3] == null) {
					placeBlock(null, n3, n);
				} else {
					if (!b && GameCanvas.board[n3][n].type != array[n3].type) {
						b = true;
					}
					final ToolSlot slot = GameCanvas.board[n3][n];
					if (slot.type != array[n3].type) {
						slot.setType(array[n3].type);
						slot.subtype = array[n3].subtype;
						slot.rotation = array[n3].rotation;
						slot.row = n3;
						slot.col = n;
						slot.setMode(slot.mode);
					}
					if (b && GameCanvas.board[n3][n].type != 0) {
						GameCanvas.clearQueueA.addUnique(GameCanvas.board[n3][n], true);
					}
				}
			}
		}
		for (int n4 = GameCanvas.clearQueueA.size - 1; n4 >= 0; --n4) {
			if (((ToolSlot) GameCanvas.clearQueueA.get(n4)).type == 0) {
				GameCanvas.clearQueueA.removeAt(n4);
			}
		}
	}

	// States are stored as group * 10 + step; a bare group number starts at its first step.
	private static void setGameState(int gameState) {
		if (gameState < 10) {
			gameState *= 10;
		}
		GameCanvas.gameState = gameState;
		GameCanvas.stateTicks = 0;
	}

	private static int getGameStateGroup() {
		return GameCanvas.gameState / 10;
	}

	private static int getGameState() {
		return GameCanvas.gameState;
	}

	/**
	 * Expands special cells in list. Subtype 1 extends down the column, 2 left, 3 up and 4 right,
	 * through consecutive filled cells, giving each the special cell's type and clearing its
	 * subtype. The touched cells, special ones included, are appended to list so they animate.
	 * Example: subtype 4, type 3 at column 2, with columns 3 and 4 filled and 5 empty, turns
	 * columns 3 and 4 into type 3.
	 */
	private static void applyClears(final ObjectList list) {
		final ObjectList list2 = new ObjectList();
		for (int i = 0; i < list.size; ++i) {
			final ToolSlot slot = (ToolSlot) list.get(i);
			list2.addUnique(slot, true);
			if (slot.subtype == 1) {
				ToolSlot slot2;
				for (int k = slot.row + 1; k < 12 && (slot2 = GameCanvas.board[k][slot.col]).type != 0; ++k) {
					list2.addUnique(slot2, true);
					slot2.setType(slot.type);
					slot2.setSubtype(0);
				}
			} else if (slot.subtype == 2) {
				ToolSlot slot3;
				for (int l = slot.col - 1; l >= 0 && (slot3 = GameCanvas.board[slot.row][l]).type != 0; --l) {
					list2.addUnique(slot3, true);
					slot3.setType(slot.type);
					slot3.setSubtype(0);
				}
			} else if (slot.subtype == 3) {
				ToolSlot slot4;
				for (int n = slot.row - 1; n >= 0 && (slot4 = GameCanvas.board[n][slot.col]).type != 0; --n) {
					list2.addUnique(slot4, true);
					slot4.setType(slot.type);
					slot4.setSubtype(0);
				}
			} else if (slot.subtype == 4) {
				ToolSlot slot5;
				for (int n2 = slot.col + 1; n2 < 8 && (slot5 = GameCanvas.board[slot.row][n2]).type != 0; ++n2) {
					list2.addUnique(slot5, true);
					slot5.setType(slot.type);
					slot5.setSubtype(0);
				}
			}
			slot.setSubtype(0);
		}
		for (int j = 0; j < list2.size; ++j) {
			list.add(list2.get(j));
		}
	}

	/**
	 * One board tick. Every cell and animating copy advances its animation, then the state machine
	 * runs one step. gameFrozen skips everything, animations included.
	 */
	private void updateBoard() {
		if (this.gameFrozen) {
			return;
		}
		for (int i = 0; i < 12; ++i) {
			for (int j = 0; j < 8; ++j) {
				GameCanvas.board[i][j].tick();
			}
		}
		for (int k = 0; k < GameCanvas.clearQueueD.size; ++k) {
			((ToolSlot) GameCanvas.clearQueueD.get(k)).tick();
		}
		++GameCanvas.stateTicks;
		stateSwitch: switch (getGameStateGroup()) {
		case 0:
			if (!this.sun.chasing) {
				spawnPiece();
				return;
			}
			break;
		// Falling allows at most one move per tick. The piece drops, then left, right, rotate or a
		// hard drop on down is tried in that order; a blocked move ends the tick.
		case 1:
			if (canMoveDown()) {
				dropPiece();
				if (isKeyPressed(1)) {
					if (canMoveLeft()) {
						--GameCanvas.pieceCol;
						return;
					}
					break;
				}
				if (isKeyHeld(1)) {
					if (canMoveLeft()) {
						--GameCanvas.pieceCol;
						return;
					}
					break;
				}
				if (isKeyPressed(2)) {
					if (canMoveRight()) {
						++GameCanvas.pieceCol;
						return;
					}
					break;
				}
				if (isKeyHeld(2)) {
					if (canMoveRight()) {
						++GameCanvas.pieceCol;
						return;
					}
					break;
				}
				if (isKeyPressed(16)) {
					if (canRotate()) {
						rotatePiece();
						return;
					}
					break;
				}
				if (isKeyPressed(8)) {
					while (canMoveDown()) {
						dropPiece();
					}
				}
				break;
			}
			// Reached only when the piece cannot fall: it lands and moves on to settling.
			GameCanvas.pieceLanded = true;
			settleBoard();
			setGameState(2);
			GameCanvas.stateTicks = 0;
			break;
		case 2:
			switch (getGameState()) {
			// State 20 settles the cells and plays sound 4. Pending special lines go first (21);
			// with no landing cells it skips to the scan (23); otherwise it plays the landing
			// animation (22).
			case 20:
				settleBoard();
				playSoundEffect(4);
				if (!GameCanvas.clearQueueB.isEmpty()) {
					applyClears(GameCanvas.clearQueueB);
					setGameState(21);
					break stateSwitch;
				}
				if (GameCanvas.clearQueueA.isEmpty()) {
					setGameState(23);
					break stateSwitch;
				}
				setGameState(22);
				break stateSwitch;
			// On the first tick the queued cells are only given their animation mode. Later ticks
			// wait until the first queued cell reports stateEnded().
			case 21:
				if (GameCanvas.stateTicks == 1) {
					for (int n8 = 0; n8 < GameCanvas.clearQueueB.size; ++n8) {
						((ToolSlot) GameCanvas.clearQueueB.get(n8)).setMode(3);
					}
					break;
				}
				if (((ToolSlot) GameCanvas.clearQueueB.get(0)).stateEnded()) {
					GameCanvas.clearQueueB.clear();
					setGameState(23);
					break stateSwitch;
				}
				break;
			// State 22 plays the landing animation in mode 2 and returns the cells to mode 0 when
			// the first one ends.
			case 22:
				if (GameCanvas.stateTicks == 1) {
					for (int n9 = 0; n9 < GameCanvas.clearQueueA.size; ++n9) {
						((ToolSlot) GameCanvas.clearQueueA.get(n9)).setMode(2);
					}
					break;
				}
				if (((ToolSlot) GameCanvas.clearQueueA.get(0)).stateEnded()) {
					for (int n10 = 0; n10 < GameCanvas.clearQueueA.size; ++n10) {
						((ToolSlot) GameCanvas.clearQueueA.get(n10)).setMode(0);
					}
					GameCanvas.clearQueueA.clear();
					setGameState(23);
					break stateSwitch;
				}
				break;
			case 23:
				scanClearGroups();
				if (!GameCanvas.clearQueueB.isEmpty()) {
					applyClears(GameCanvas.clearQueueB);
					setGameState(21);
				} else if (!GameCanvas.clearQueueC.isEmpty()) {
					setGameState(3);
				} else {
					for (int n6 = 0; n6 < 1; ++n6) {
						for (int n7 = 0; n7 < 8; ++n7) {
							if (GameCanvas.board[n6][n7].type != 0) {
								this.gameOver = true;
								break;
							}
						}
					}
					if (!this.gameOver) {
						if (GameCanvas.boardLocked) {
							GameCanvas.boardLocked = false;
							setGameState(1);
						} else {
							setGameState(0);
						}
					}
				}
				GameCanvas.stateTicks = 0;
				break;
			default:
				break;
			}
			return;
		case 3:
			switch (getGameState()) {
			case 30: {
				if (GameCanvas.stateTicks == 1) {
					GameCanvas.clearQueueD.clear();
					for (int n5 = 0; n5 < GameCanvas.clearQueueC.size; ++n5) {
						final ToolSlot copy = ((ToolSlot) GameCanvas.clearQueueC.get(n5)).copy();
						GameCanvas.clearQueueD.add(copy);
						copy.setMode(4);
						copy.tick();
					}
					break;
				}
				if (((ToolSlot) GameCanvas.clearQueueD.get(0)).stateEnded()) {
					GameCanvas.chainLength = (short) GameCanvas.clearQueueC.size;
					++GameCanvas.chainCount;
					if (GameCanvas.chainCount > 1) {
						Actor label;
						if (GameCanvas.chainCount < 5) {
							label = spawnSprite(16, GameCanvas.chainCount - 2, null);
						} else {
							label = spawnSprite(16, 5, null);
						}
						label.flags = 512;
						label.posX = 100;
						label.posY = 160;
						label.health = GameCanvas.chainCount;
					} else if (GameCanvas.chainLength > 7) {
						final Actor label = spawnSprite(16, 6, null);
						label.flags = 512;
						label.posX = 100;
						label.posY = 140;
						label.health = GameCanvas.chainLength;
					}
					resetPieceFlags();
					GameCanvas.clearQueueC.clear();
					setGameState(31);
					break stateSwitch;
				}
				break;
			}
			case 31: {
				if (GameCanvas.stateTicks == 1) {
					playSoundEffect(5);
					for (int n = 0; n < GameCanvas.clearQueueD.size; ++n) {
						((ToolSlot) GameCanvas.clearQueueD.get(n)).setMode(5);
					}
					break;
				}
				if (((ToolSlot) GameCanvas.clearQueueD.get(0)).stateEnded()) {
					for (int n2 = 0; n2 < GameCanvas.clearQueueD.size; ++n2) {
						final ToolSlot slot2 = (ToolSlot) GameCanvas.clearQueueD.get(n2);
						// Each cleared cell spawns a sprite that starts at its board pixel (20 px
						// per cell) and targets 214,89, the spot where the sun sits.
						final Actor actor = spawnSprite(11, 0, null);
						actor.posX = slot2.col * 20;
						actor.posY = slot2.row * 20;
						actor.startY = actor.posY;
						actor.flags |= 0x200;
						actor.targetX = 214;
						actor.targetY = 89;
						actor.clearFlags();
					}
					final int[] array = new int[10];
					int i = 0;
					for (int j = 0; j < GameCanvas.clearQueueD.size; ++j) {
						final ToolSlot slot3 = (ToolSlot) GameCanvas.clearQueueD.get(j);
						for (int k = 0; k < ToolSlot.indexTable.length; ++k) {
							if (array[k] == 0 && slot3.type == ToolSlot.indexTable[k]) {
								++array[k];
								++i;
							}
						}
					}
					int n3;
					if (GameCanvas.clearQueueD.size == 4) {
						n3 = 10;
					} else {
						n3 = 10 + 5 * (GameCanvas.clearQueueD.size - 4);
					}
					final int n4 = i * n3 * GameCanvas.chainCount;
					GameCanvas.score += n4;
					GameCanvas.stageScore += n4;
					if (GameCanvas.level < GameCanvas.levelScoreTable.length - 1
							&& GameCanvas.stageScore >= GameCanvas.levelScoreTable[GameCanvas.level]) {
						++GameCanvas.level;
					}
					if (this.gameMode == 1) {
						if (GameCanvas.chainCount > 1) {
							GameCanvas.comboValue = 4;
						} else if (GameCanvas.clearQueueD.size > 4) {
							GameCanvas.comboValue = 3;
						} else {
							GameCanvas.comboValue = 2;
						}
						GameCanvas.comboOffset = 0;
						GameCanvas.comboTimer = 0;
						GameCanvas.energy += GameCanvas.comboValue * 20;
						if (GameCanvas.energy / 20 > 99) {
							GameCanvas.energy = 1980;
						}
					}
					if (GameCanvas.pieceLanded && GameCanvas.movesSinceDrop >= 2) {
						GameCanvas.movesSinceDrop = 0;
						++GameCanvas.skillMeter;
					} else if (GameCanvas.chainCount > 1) {
						++GameCanvas.skillMeter;
					} else if (GameCanvas.clearQueueD.size >= 8) {
						++GameCanvas.skillMeter;
					}
					if (GameCanvas.skillMeter > GameCanvas.clearTargetTable[GameCanvas.stageIndex]) {
						GameCanvas.skillMeter = GameCanvas.clearTargetTable[GameCanvas.stageIndex];
					}
					GameCanvas.clearQueueD.clear();
					setGameState(2);
					GameCanvas.pieceLanded = false;
				}
				break;
			}
			default:
				break;
			}
			return;
		default:
			break;
		}
	}

	private void drawBoardOverlay(final Graphics graphics, final int n, final int n2) {
		drawBoard(graphics, n, n2);
		if (n2 + GameCanvas.pieceY > n2) {
			drawPieceQueue(graphics, 80, 16, 60);
		}
		switch (getGameStateGroup()) {
		case 0:
			return;
		case 1:
			drawCurrentPiece(graphics, n, n2);
			break;
		case 2:
			return;
		case 3:
			if (this.boardImage != null) {
				graphics.drawImage(this.boardImage, n, n2, 0);
			}
			for (int i = 0; i < GameCanvas.clearQueueD.size; ++i) {
				final ToolSlot slot = (ToolSlot) GameCanvas.clearQueueD.get(i);
				slot.paint(graphics, n + slot.col * 20, n2 + slot.row * 20);
			}
			break;
		default:
			break;
		}
	}

	private static void drawBoard(final Graphics graphics, final int n, final int n2) {
		for (int i = 0; i < 12; ++i) {
			for (int j = 0; j < 8; ++j) {
				GameCanvas.board[i][j].paint(graphics, n + j * 20, n2 + i * 20);
			}
		}
	}

	private static void drawCurrentPiece(final Graphics graphics, final int n, final int n2) {
		for (int i = 0; i < 2; ++i) {
			for (int j = 0; j < 2; ++j) {
				GameCanvas.pieceCells[i][j].paint(graphics, n + (GameCanvas.pieceCol + j) * 20, n2 + GameCanvas.pieceY + i * 20);
			}
		}
	}

	private static void drawPieceQueue(final Graphics graphics, final int n, final int n2, final int n3) {
		for (int i = 0; i < GameCanvas.pieceQueue.size; ++i) {
			final ToolSlot[][] array = (ToolSlot[][]) GameCanvas.pieceQueue.get(i);
			for (int j = 0; j < 2; ++j) {
				for (int k = 0; k < 2; ++k) {
					array[j][k].paint(graphics, n + k * 20, n2 + j * 20 + i * n3);
				}
			}
		}
	}

	// Brightens a screen area by the given color; additive mode draws every pixel, otherwise a checkerboard in place.
	private static void drawFade(final Graphics graphics, final int n, final int n2, final int n3, int n4, int n5, final boolean b) {
		if (n2 + n4 >= 240) {
			n4 = 240 - n2;
		}
		if (n3 + n5 >= 320) {
			n5 = 320 - n3;
		}
		if (n5 < 0) {
			return;
		}
		if (n4 < 0) {
			return;
		}
		int n6 = 0;
		int n7 = 0;
		final int n9;
		int index = n9 = n3 * 240 + n2;
		final int n10 = n & 0xFF0000;
		final int n11 = n & 0xFF00;
		final int n12 = n & 0xFF;
		if (b) {
			final int[] array = new int[n4 * n5];
			int n14 = 0;
			while (n7 < n5) {
				for (; n6 < n4; ++n6) {
					final int tint = n;
					final int pixel = GameCanvas.offscreenPixels[index + n6];
					array[n14] = (Math.min(255, (pixel >> 16 & 0xFF) + (tint >> 16 & 0xFF)) << 16)
							+ (Math.min(255, (pixel >> 8 & 0xFF) + (tint >> 8 & 0xFF)) << 8)
							| Math.min(255, (pixel & 0xFF) + (tint & 0xFF));
					++n14;
				}
				++n7;
				index = n9 + (n7 << 8) - (n7 << 4);
				n6 = 0;
			}
			graphics.drawRGB(array, 0, n4, n2, n3, n4, n5, false);
			return;
		}
		while (n7 < n5) {
			for (; n6 < n4; n6 += 2) {
				final int n13 = index + n6;
				final int pixel = GameCanvas.offscreenPixels[n13];
				GameCanvas.offscreenPixels[n13] = Math.min(16711680, (pixel & 0xFF0000) + n10)
						| Math.min(65280, (pixel & 0xFF00) + n11) | Math.min(255, (pixel & 0xFF) + n12);
			}
			++n7;
			index = n9 + (n7 << 8) - (n7 << 4);
			if (n7 % 2 == 0) {
				n6 = 0;
				continue;
			}
			n6 = 1;
		}
		graphics.drawRGB(GameCanvas.offscreenPixels, n9, 240, n2, n3, n4, n5, false);
	}

	private static void saveTotalScore() {
		try {
			final RecordStore openRecordStore = RecordStore
					.openRecordStore(new StringBuffer().append("YGFKtotal").append(0).toString(), true);
			final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
			final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
			if (GameCanvas.score > GameCanvas.highScore) {
				dataOutputStream.writeInt(GameCanvas.score);
			} else {
				dataOutputStream.writeInt(GameCanvas.highScore);
			}
			final byte[] byteArray = byteArrayOutputStream.toByteArray();
			if (openRecordStore.getNumRecords() > 0) {
				openRecordStore.setRecord(1, byteArray, 0, byteArray.length);
			} else {
				openRecordStore.addRecord(byteArray, 0, byteArray.length);
			}
			openRecordStore.closeRecordStore();
			dataOutputStream.close();
		} catch (Exception ex) {
			logError(ex, " ");
		}
	}

	private static void loadTotalScore() {
		try {
			final RecordStore openRecordStore;
			final byte[] record = (openRecordStore = RecordStore
					.openRecordStore(new StringBuffer().append("YGFKtotal").append(0).toString(), true)).getRecord(1);
			final ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(record);
			final DataInputStream dataInputStream;
			GameCanvas.highScore = (dataInputStream = new DataInputStream(byteArrayInputStream)).readInt();
			openRecordStore.closeRecordStore();
			dataInputStream.close();
			GameCanvas.resBuffer = null;
			System.gc();
			System.out.println("lFinish");
		} catch (Exception ex) {
			logError(ex, "!");
		}
	}

	private void saveGame() {
		try {
			final RecordStore openRecordStore = RecordStore
					.openRecordStore(new StringBuffer().append("YGFK").append(0).toString(), true);
			final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
			final DataOutputStream dataOutputStream;
			(dataOutputStream = new DataOutputStream(byteArrayOutputStream)).writeShort(GameCanvas.stageIndex);
			dataOutputStream.writeShort(GameCanvas.saveSlot);
			dataOutputStream.writeInt(GameCanvas.score);
			dataOutputStream.writeByte(this.gameMode);
			dataOutputStream.writeShort(GameCanvas.saveFlags.length);
			for (int i = 0; i < GameCanvas.saveFlags.length; ++i) {
				dataOutputStream.writeShort(GameCanvas.saveFlags[i]);
			}
			final byte[] byteArray = byteArrayOutputStream.toByteArray();
			if (openRecordStore.getNumRecords() > 0) {
				openRecordStore.setRecord(1, byteArray, 0, byteArray.length);
			} else {
				openRecordStore.addRecord(byteArray, 0, byteArray.length);
			}
			openRecordStore.closeRecordStore();
			dataOutputStream.close();
			System.out.println("sFinish");
		} catch (Exception ex) {
			logError(ex, " ");
		}
	}

	private void loadGame() {
		try {
			final RecordStore openRecordStore;
			final byte[] record = (openRecordStore = RecordStore
					.openRecordStore(new StringBuffer().append("YGFK").append(0).toString(), false)).getRecord(1);
			final ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(record);
			final DataInputStream dataInputStream;
			GameCanvas.stageIndex = (dataInputStream = new DataInputStream(byteArrayInputStream)).readShort();
			GameCanvas.saveSlot = dataInputStream.readShort();
			GameCanvas.score = dataInputStream.readInt();
			this.gameMode = dataInputStream.readByte();
			final short count = dataInputStream.readShort();
			for (int i = 0; i < count; ++i) {
				GameCanvas.saveFlags[i] = dataInputStream.readShort();
			}
			openRecordStore.closeRecordStore();
			dataInputStream.close();
			GameCanvas.resBuffer = null;
			System.gc();
			System.out.println("lFinish");
		} catch (Exception ex) {
			logError(ex, "!");
		}
	}

	private void checkSaveExists() {
		RecordStore recordStore = null;
		try {
			(recordStore = RecordStore.openRecordStore(new StringBuffer().append("YGFK").append(0).toString(), false))
					.getRecord(1);
			recordStore.closeRecordStore();
			System.gc();
			System.out.println("have");
			this.hasRecord = true;
		} catch (Exception ex) {
		}
		if (recordStore != null) {
			try {
				recordStore.closeRecordStore();
			} catch (Exception ex2) {
			}
		}
	}

}
