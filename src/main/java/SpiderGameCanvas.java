/*
 * Runs the whole game on one full-screen canvas. A worker thread in run asks for a repaint about
 * every 100 ms, and paint calls tick, which first applies any pending state change, then advances
 * the current screen and draws it into backBuffer before the buffer is copied out. gameState picks
 * the screen, while menuAction and playState pick sub-screens; key handlers mostly request changes
 * through the pending fields, so they take effect at the start of the next frame. Assets load a
 * few items per frame across several loading states, and progress, options and high scores are
 * kept in record stores.
 */
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * All game state lives in fields of this one canvas. tick, the key handlers and the draw methods
 * share these fields without locking, since MIDP delivers paint and key events one at a time. The
 * actor classes receive this canvas in their constructors, and drawStatus gets it as an argument.
 */
public final class SpiderGameCanvas extends FullCanvas implements Runnable
{
	/**
	 * Off-screen picture the size of the screen. Every draw method paints into it through
	 * backGraphics, and paint copies it to the display in one drawImage call, so the display only
	 * receives finished frames.
	 */
	Image backBuffer;
	Graphics backGraphics;
	/**
	 * Frame pacing thread made by startThread; run raises it to priority 10, the highest Java
	 * thread priority.
	 */
	Thread gameThread;
	Random random;
	final int screenWidth;
	final int screenHeight;
	static SpiderGameCanvas instance;
	SpiderMan midlet;
	/**
	 * Image pack reader shared by the loading steps. loadStageImages step 7 releases it and sets
	 * it to null, so every step that opens a pack has to run before that one.
	 */
	ImagePack resourceLoader;
	LevelMap level;
	Camera camera;
	LevelLoader spriteLoader;
	/**
	 * Six stage layouts. setScene step 1 creates them and step 2 gives them map ids; the values in
	 * stageMap index this array.
	 */
	StageLayout[] stages;
	/**
	 * Animation frames for entity types 0 to 8, loaded by changeState steps 5 to 10 from one .cif
	 * file per type. updateSprites and initStage pick frames by type: 0 and 1 go to spidermanChar
	 * and venomChar, 2 and 3 to citizens, 4 to 7 to enemies and 8 to helicopters.
	 */
	Frame[][][] spriteFrames;
	/**
	 * Per-type byte data, passed to each actor's init next to its frames. This class only
	 * allocates the outer array of 9 slots, in changeState step 5.
	 */
	byte[][] spriteData;
	SpiderManActor spidermanChar;
	VenomActor venomChar;
	/**
	 * 0 or 1, chosen on the character select screen, where menuSelection 0 gives side 1. It
	 * indexes stageMap, stageProgress, stageScores and highScores, decides which actor's health
	 * and status drawWorld shows, and swaps the roles of entity types 0 and 1 when a stage spawns.
	 */
	int playerSide;
	/**
	 * Side whose camera drawWorld follows; it differs from playerSide for 21 frames after a
	 * swap.
	 */
	int activeSide;
	/**
	 * Frames since activeSide was last flipped; tick sets activeSide back to playerSide once this
	 * passes 20.
	 */
	int switchTimer;
	/**
	 * Picks the picture of the talk panel in drawHudPanel (0 and 1 for the characters, 6 and 7 for
	 * the creatures). In drawTransition it picks the camera focus and the portrait: -1 shows none,
	 * and 2 and 3 focus on the red hair picture.
	 */
	int panelMode;
	/**
	 * World point the camera follows when the character it tracks is in another area. updateGame
	 * sets it from an actor's area entry point whenever that actor changes area.
	 */
	int cameraTargetX;
	int cameraTargetY;
	/**
	 * 40 citizen slots created by setScene step 6; a stage spawns into the first citizenCount of
	 * them.
	 */
	Citizen[] citizens;
	/**
	 * 40 enemy slots: setScene step 6 makes the array and step 7 fills it. Entity types 4 to 7 all
	 * spawn here in order, counted by enemyCount.
	 */
	Enemy[] enemySprites;
	/**
	 * Five helicopter slots made in setScene step 8; entity type 8 spawns into them in order.
	 */
	Helicopter[] helicopters;
	/**
	 * Two byte tables, 14 and 18 rows of 100, with every byte set to -1 in setScene step 5;
	 * nothing else in this class touches them.
	 */
	byte[][] stageTexts;
	byte[][] stageTexts2;
	/**
	 * Per-frame update and draw count for spidermanChar: 1 once spawned, 0 otherwise.
	 * venomCount works the same way.
	 */
	byte spidermanCount;
	byte venomCount;
	/**
	 * Citizens spawned; enemyCount counts enemies and helicopterCount helicopters. During spawning
	 * each is also the next free slot in its array.
	 */
	byte citizenCount;
	byte enemyCount;
	byte helicopterCount;
	/**
	 * Holds the number of living citizens. updateGame maintains it and endRound
	 * scores 10 points per citizen.
	 */
	byte aliveCount;
	/**
	 * Cleared whenever the living-citizen count changes or falls below 6, and set again by
	 * updateGame once the count has held still long enough; stageStable counts those frames.
	 */
	boolean combatFlag;
	/**
	 * Frames the citizen count has stayed the same while combatFlag is clear; after it passes 30,
	 * combatFlag is set again, 32 frames after the last change.
	 */
	byte stageStable;
	/**
	 * Set when the player leaves the briefing (playState 2) and cleared by endRound. While it is
	 * set, updateGame tests for a win or loss on every play frame.
	 */
	boolean timerRunning;
	/**
	 * Help page chosen in handleMenu case 10. Pages 0 and 1 scroll by themselves through
	 * autoScroll; page 2 scrolls one line every lineHeight frames and draws the illustrations in
	 * drawHelpText.
	 */
	int helpPage;
	/**
	 * When set, the splash skips the language menu and loads language 0; it starts false and this
	 * class never changes it.
	 */
	boolean skipLanguageMenu = false;
	/**
	 * Four rows of two flags. updateGame clears them at the start of each play frame and
	 * clearMoves clears them in talk panels and in-game menus; this class never sets any of them.
	 */
	boolean[][] moveFlags;
	/**
	 * Counts drawWorld calls; this class never reads it.
	 */
	int drawCount;
	/**
	 * Frames venomChar has spent outside the shown area since the stage began. Once it passes 350
	 * minus 5 per round, updateGame starts capturing citizens. Only updateSprites step 0 resets
	 * it.
	 */
	int idleCounter;
	/**
	 * Set once per round by checkTimer when the time limit passes. It makes drawHudPanel show text
	 * 38, lets an off-screen venomChar update twice per frame, and makes closing a character panel
	 * resume the clock and possibly flip the camera.
	 */
	boolean sceneDone;
	/**
	 * Time limit per round 0 to 11, filled in setScene step 2 and compared with the game time in
	 * checkTimer.
	 */
	byte[] timeThresholds;
	/**
	 * One flag per creature mode (6 and 7) so that each creature's talk panel opens at most once
	 * per stage; updateSprites step 0 clears both.
	 */
	boolean[] cueFlags;
	/**
	 * Two floating picture slots: slot 0 shows the rescue picture and slot 1 the hit pictures.
	 * Each slot has a remaining frame count here, plus a top-left position and a per-frame step in
	 * the arrays below; drawWorld draws a slot while its count is above 0.
	 */
	byte[] bubbleTimers;
	int[] bubbleX;
	int[] bubbleY;
	int[] bubbleDx;
	int[] bubbleDy;
	/**
	 * Width of the label box at the bottom right of drawWorld and of the box frame on help page 2.
	 * setScene step 8 sets it to the width of text 25 plus 6, so 40 only lasts until then.
	 */
	private int progressBarWidth = 40;
	/**
	 * Top-left of the red hair picture in side 0's second story scene; drawTransition also centres
	 * the camera on that picture for panelMode 2 and 3.
	 */
	int bubbleBaseX;
	int bubbleBaseY;
	String helpText0;
	String helpText1;
	String helpText2;
	String aboutText;
	String closingText;
	String versionText;
	/**
	 * Seven main menu labels (texts 3-9), three help labels (22-24) and four pause labels (46-49),
	 * all filled in setScene step 0 after a language is loaded.
	 */
	String[] menuLabels;
	String[] subMenuLabels;
	String[] optionLabels;
	boolean soundOn = true;
	/**
	 * Top five scores per side, kept in descending order by addScore. Each side is saved as 20
	 * bytes of little-endian ints, to score_spi for side 0 and to score_ven for side 1.
	 */
	int[][] highScores;
	/**
	 * Round bonuses computed by endRound on a win and shown by drawScorePanel; handlePlayState
	 * adds totalScore to the side's stageScores when the score screen opens.
	 */
	int timeBonus;
	int healthBonus;
	int aliveBonus;
	int totalScore;
	/**
	 * Round within a run, 0 to 12. It indexes stageMap and timeThresholds and scales the spawn
	 * values and the citizen drain; reaching 12 after a win starts the closing story.
	 */
	byte stageLevel;
	/**
	 * Per side, the layout index used for each of the 12 rounds: rounds 0-5 play layouts 0-5 in
	 * order and rounds 6-11 a shuffle of them made in handleMenu case 7.
	 */
	byte[][] stageMap;
	/**
	 * Per side, the next round to play, saved in the stage record. 0 means no saved run, which is
	 * how the continue item of the main menu decides what to offer.
	 */
	byte[] stageProgress;
	/**
	 * Per side, the running score of the current run; it enters the high-score table when the run
	 * ends by a loss or by finishing round 12.
	 */
	int[] stageScores;
	/**
	 * playState entered when the open talk panel is dismissed, as set by showPanel.
	 */
	byte panelExitState;
	/**
	 * [0] holds the random pick and [1] the text id that drawHudPanel shows in character panels.
	 */
	int[] dialogueIds;
	/**
	 * Height of the in-game menu panels, which are drawn from screenHeight minus this value.
	 */
	static int panelHeight = 78;
	/**
	 * Start of the round clock. resumeTime moves it forward by each pause so paused time is not
	 * counted; timeMarkMs is refreshed on every play frame, and pauseStartMs holds when the
	 * current pause began, 0 when none.
	 */
	long scoreStartMs;
	long timeMarkMs;
	long pauseStartMs;
	/**
	 * Dialogue of the current story scene, 11 slots filled by initStage. drawTransition shows the
	 * entry at dialogIndex, and updateTransition nulls them all before returning to the menu.
	 */
	String[] dialogLines;
	/**
	 * Story scene counter driven by updateTransition and initStage; past the last scene it also
	 * counts the closing phases.
	 */
	byte sceneStep;
	byte dialogCount;
	byte dialogIndex;
	/**
	 * Set by the main menu's first item. It makes the character select ask before overwriting
	 * saved progress, and makes handleMenu case 7 reset the side's run.
	 */
	public boolean isNewGame = false;
	/**
	 * Top-level screen: 1 language menu, 2 splash, 3 credits, 4 title, 5 main menu, 6 play, 7 boot
	 * loading, 8 asset loading, 9 entity loading, 10 loading screen after a map exit, 11 resume
	 * screen after a hide.
	 */
	public byte gameState;
	/**
	 * Requested gameState, 0 for none; tick applies it through setState at the start of the next
	 * frame, and keys are ignored until then.
	 */
	public byte pendingState;
	/**
	 * Used two ways: the menu action to open after the main menu's slide-out (menuAction 2), or
	 * the screen to return to after a hide or a help page; 6 marks help opened from the pause
	 * menu.
	 */
	public byte pendingAction;
	/**
	 * Sub-screen of gameState 5: 1 main menu, 2 menu slide-out, 3 character select, 4 overwrite
	 * question, 5 select slide-out, 6 no-save notice, 7 exit animation, 8 high scores, 9 help
	 * menu, 10 help text, 11 sound, 12 about, 13 quit question, 14 help text after a hide.
	 */
	public static byte menuAction;
	/**
	 * Requested menuAction, 0 for none, applied by handleMenu at the start of the next menu frame.
	 */
	public static byte pendingMenuAction;
	/**
	 * Sub-screen of gameState 6: 1 talk panel, 2 briefing, 3 play, 4 game over, 5 round score, 6
	 * story scenes, 7 pause menu, 8 help choice, 9 sound, 10 quit question. pendingPlayState is
	 * the request that handlePlayState applies.
	 */
	public byte playState;
	public byte pendingPlayState;
	/**
	 * playState to restore after a hide; the resume screen's key puts it back.
	 */
	public byte savedPlayState;
	/**
	 * Screen offset added to every world-space draw; updateSprites step 9 sets it to 0, 0 through
	 * setCameraPos.
	 */
	int offsetX;
	int offsetY;
	/**
	 * Top-left of the view in world pixels, eased toward cameraTargetXSmooth and
	 * cameraTargetYSmooth by smoothCamera; world-space draws subtract it.
	 */
	int cameraX;
	int cameraY;
	/**
	 * View size and its halves, set by setViewport to the screen size at each stage start.
	 * moveCamera centres with the halves and clamps with the full size.
	 */
	int viewWidth;
	int viewHeight;
	int halfViewWidth;
	int halfViewHeight;
	/**
	 * Camera goal after clamping to the level, set by moveCamera; smoothCamera moves cameraX and
	 * cameraY toward it.
	 */
	int cameraTargetXSmooth;
	int cameraTargetYSmooth;
	/**
	 * World point drawWorld asks the camera to centre on this frame. updateTransition also writes
	 * it in two scenes, while drawTransition picks its own focus from panelMode.
	 */
	int viewX;
	int viewY;
	/**
	 * Pixel y of the six help illustrations, computed once from helpText2.
	 */
	private static short[] hudPositions = null;
	/**
	 * Loading progress: tick runs one step per frame with stageFrameIndex and moves on once it
	 * reaches stageFrameCount, which setState sets to 9, 21 or 10. drawLoading draws the bar from
	 * both.
	 */
	int stageFrameCount;
	int stageFrameIndex;
	/**
	 * Cycles 0 to 4, advanced by drawLayers once per frame; animated tiles of layer 3 show only
	 * when it is 2, 3 or 4, that is 3 frames of every 5.
	 */
	int frameCounter;
	private Image[] bubbleImages;
	/**
	 * Highlighted row in menus. In the help and about text screens it holds the scroll step -1 or
	 * 1 while a key is held, and in yes/no screens 1 confirms.
	 */
	private int menuSelection;
	/**
	 * True while up or down is held on a help or about text screen; keyReleased clears it and tick
	 * then falls back to the automatic scrolling.
	 */
	private boolean touchHeld;
	/**
	 * Cleared whenever a state, menu or play change is requested and set again when it is applied,
	 * so keyPressed ignores keys in between and during the loading states.
	 */
	private boolean inputEnabled;
	/**
	 * Tile pictures per layer 1 to 4, loaded by loadStageImages step 2; slot 0 stays null.
	 */
	Image[][] backgroundTiles;
	/**
	 * Sprite pictures per entity type 0 to 8. Once this exists, the menu exit skips asset loading
	 * and goes straight to entity loading.
	 */
	Image[][] characterSprites;
	/**
	 * Extra pictures per entity type, filled only for types 5, 6 and 8 in loadStageImages step 7;
	 * the other slots stay null and are passed to the actors as they are.
	 */
	Image[][] characterSpriteFx;
	Image[] hudGaugeImages;
	Image[] gameInfoImages;
	Image[] webEffects;
	Image[] attackImages;
	Image[] shockEffects;
	Image[] buttonImages;
	Image[] gangIconImages;
	Image[] logoImages;
	Image[] menuImages;
	Image[] gameArrowImages;
	Image[] gameTextImages;
	Image[] creaturePanelImages;
	Image[] panelImages;
	Image[] characterMenuImages;
	Image titleImage;
	Image fontImage;
	Image menuLogo;
	Image optionIcon;
	Image selectArrow;
	Image loadingIcon;
	Image gameOverImage;
	Image stageFinishImage;
	Image redHairImage;
	byte[] fontData;
	/**
	 * Target frame length in milliseconds; run sleeps whatever remains of it after each frame.
	 */
	private static int frameDelayMs = 100;
	/**
	 * Frames since the last state, menu or play change. setState, handleMenu and handlePlayState
	 * reset it, and screens use it for animations, timeouts and the short delay before keys count.
	 */
	int stateTimer;
	private long frameStartMs;
	private long frameEndMs;
	private long frameSleepMs;
	/**
	 * Set by hideNotify so that a second hide leaves the saved state alone until a key clears it.
	 */
	boolean paused = false;
	/**
	 * Cleared just before the midlet is destroyed from the language menu or the quit question.
	 */
	public boolean running = true;
	/**
	 * Top-left anchor used by most drawImage calls.
	 */
	static int anchorFlags = Graphics.LEFT | Graphics.TOP;
	/**
	 * Sound ids loaded by initSound; loadOptions loads sound 0 earlier on its own.
	 */
	private byte[] soundKeys = {8, 12, 10, 11, 9, 1, 2, 3, 4, 5, 6, 7};

	/**
	 * Builds only what the splash needs: the back buffer, the image pack reader and the two splash
	 * logos. Everything else waits for the splash and the loading states.
	 */
	public SpiderGameCanvas(SpiderMan midlet)
	{
		this.midlet = midlet;
		instance = this;
		// versionText joins "version " with the MIDlet-Version property of the application;
		// drawLoading and the about screen show it.
		versionText = new StringBuffer().append("version ").append(midlet.getAppProperty("MIDlet-Version")).toString();
		random = new Random();
		screenWidth = getWidth();
		screenHeight = getHeight();
		// An exception anywhere in this block is ignored, leaving the back buffer, reader or logos
		// that were not made yet as null.
		try
		{
			backBuffer = Image.createImage(screenWidth, screenHeight);
			backGraphics = backBuffer.getGraphics();
			resourceLoader = new ImagePack();
			logoImages = new Image[2];
			logoImages[0] = loadImage("logo/marvel");
			logoImages[1] = loadImage("logo/activision");
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Starts at the splash (gameState 2) with keys allowed and launches the frame thread; tick
	 * then drives everything else.
	 */
	public final void startGame()
	{
		inputEnabled = true;
		gameState = 2;
		startThread();
	}

	/**
	 * Called once when the splash ends. It reads the sound option, loads the boot pictures and
	 * makes the font, sound and text singletons, which the language menu and every later screen
	 * draw through.
	 */
	public final void loadOptions()
	{
		byte[] data;
		byte[] cmdKeys;

		// A missing record leaves soundOn at its default, true; otherwise a first byte of 0 turns
		// sound off and any other value turns it on.
		data = readRecord("option");
		if (data != null)
		{
			if (data[0] == 0)
			{
				soundOn = false;
			}
			else
			{
				soundOn = true;
			}
		}
		// Step 0 loads the title, the loading icon and the font picture, which BitmapFont needs on
		// the next line.
		loadStageImages(0);
		// The new objects are not stored; the code reaches them later through BitmapFont.instance,
		// SoundPlayer.instance and the static Texts calls.
		new BitmapFont(fontImage);
		new SoundPlayer();
		new Texts();
		// Sound 0 is loaded now because setState plays it as the title screen opens; initSound
		// loads the others during boot loading.
		cmdKeys = new byte[]{(byte) 0};
		SoundPlayer.instance.loadSounds(cmdKeys);
	}

	/**
	 * Boot loading, one step per frame in gameState 7, steps 0 to 8. The order matters: step 0
	 * needs the texts of the chosen language, step 2 fills the layouts made in step 1, and steps 6
	 * to 8 build actors that need the frames loaded later only when drawn.
	 */
	public final void setScene(int scene)
	{
		int i;

		switch (scene)
		{
			// Step 0 sizes the save and menu arrays, fills the menu labels from the text table and
			// reads the three records.
			case 0:
				stageMap = new byte[2][12];
				stageProgress = new byte[2];
				stageScores = new int[2];
				highScores = new int[2][5];
				moveFlags = new boolean[4][2];
				cueFlags = new boolean[2];
				dialogueIds = new int[2];
				menuLabels = new String[7];
				subMenuLabels = new String[3];
				optionLabels = new String[4];
				for (i = 0; i < menuLabels.length; i++)
				{
					menuLabels[i] = Texts.get(3 + i);
				}
				for (i = 0; i < subMenuLabels.length; i++)
				{
					subMenuLabels[i] = Texts.get(22 + i);
				}
				for (i = 0; i < optionLabels.length; i++)
				{
					optionLabels[i] = Texts.get(46 + i);
				}

				byte[] spiderData;

				// The stage record is 34 bytes: 12 map bytes for side 0, 12 for side 1, progress
				// bytes at 24 and 25, and little-endian scores at 26 and 30. Without a record
				// every array keeps its zeros, so no side has progress.
				spiderData = readRecord("stage");
				if (spiderData != null)
				{
					for (int j = 0; j < 2; j++)
					{
						for (int k = 0; k < 12; k++)
						{
							stageMap[j][k] = spiderData[j * 12 + k];
						}
					}
					stageProgress[0] = spiderData[24];
					stageProgress[1] = spiderData[25];
					stageScores[0] = readInt(spiderData, 26);
					stageScores[1] = readInt(spiderData, 30);
				}
				// Each score record holds five little-endian ints at offsets 0, 4, 8, 12 and 16; a
				// missing record leaves the table at zeros.
				spiderData = readRecord("score_spi");
				if (spiderData != null)
				{
					for (i = 0; i < highScores[0].length; i++)
					{
						highScores[0][i] = readInt(spiderData, i * 4);
					}
				}
				spiderData = readRecord("score_ven");
				if (spiderData != null)
				{
					for (i = 0; i < highScores[1].length; i++)
					{
						highScores[1][i] = readInt(spiderData, i * 4);
					}
				}
				break;

			// Step 1 loads the menu pictures and the remaining sounds, then builds the level,
			// camera, layout loader, text viewer and the six empty layouts.
			case 1:
				loadStageImages(1);
				initSound();
				level = new LevelMap();
				camera = new Camera();
				spriteLoader = new LevelLoader();
				new TextViewer();
				closingText = Texts.get(50);
				aboutText = Texts.get(51);
				// The about text is text 51 followed by the bundled /about.txt resource;
				// handleMenu case 12 appends versionText when it is shown.
				aboutText = new StringBuffer().append(aboutText).append(TextViewer.instance.loadText("/about.txt")).toString();
				helpText2 = Texts.get(52);
				helpText1 = Texts.get(53);
				helpText0 = Texts.get(54);
				stages = new StageLayout[6];
				for (i = 0; i < 6; i++)
				{
					stages[i] = new StageLayout();
				}
				break;

			// Step 2 sets the time limit of each round and the map ids of each layout. Ids 0 to 5
			// are the first maps of layouts 0 to 5, which is the one updateSprites loads.
			case 2:
				timeThresholds = new byte[12];
				timeThresholds[0] = 120;
				timeThresholds[1] = 110;
				timeThresholds[2] = 100;
				timeThresholds[3] = 90;
				timeThresholds[4] = 80;
				timeThresholds[5] = 60;
				timeThresholds[6] = 60;
				timeThresholds[7] = 60;
				timeThresholds[8] = 60;
				timeThresholds[9] = 60;
				timeThresholds[10] = 60;
				timeThresholds[11] = 60;
				stages[0].mapCount = 3;
				stages[0].mapIds[0] = 0;
				stages[0].mapIds[1] = 6;
				stages[0].mapIds[2] = 7;
				stages[1].mapCount = 3;
				stages[1].mapIds[0] = 1;
				stages[1].mapIds[1] = 8;
				stages[1].mapIds[2] = 9;
				stages[2].mapCount = 2;
				stages[2].mapIds[0] = 2;
				stages[2].mapIds[1] = 10;
				stages[3].mapCount = 3;
				stages[3].mapIds[0] = 3;
				stages[3].mapIds[1] = 11;
				stages[3].mapIds[2] = 12;
				stages[4].mapCount = 3;
				stages[4].mapIds[0] = 4;
				stages[4].mapIds[1] = 13;
				stages[4].mapIds[2] = 15;
				stages[5].mapCount = 2;
				stages[5].mapIds[0] = 5;
				stages[5].mapIds[1] = 14;
				// After this call updateSprites reads each layout's entity tables (count, types,
				// directions and positions); this class sets none of them itself.
				spriteLoader.loadLayouts(stages, level);
				break;

			case 3:
				loadStageImages(2);
				break;

			case 4:
				loadStageImages(3);
				break;

			// Step 5 creates the two main actors once; every later stage and story scene reuses
			// them through init.
			case 5:
				spidermanChar = new SpiderManActor(this);
				venomChar = new VenomActor(this);
				// Every byte of both tables starts at -1.
				stageTexts = new byte[14][100];
				for (i = 0; i < 14; i++)
				{
					for (int j = 0; j < 100; j++)
					{
						stageTexts[i][j] = -1;
					}
				}
				stageTexts2 = new byte[18][100];
				for (i = 0; i < 18; i++)
				{
					for (int j = 0; j < 100; j++)
					{
						stageTexts2[i][j] = -1;
					}
				}
				break;

			case 6:
				citizens = new Citizen[40];
				enemySprites = new Enemy[40];
				for (i = 0; i < 40; i++)
				{
					citizens[i] = new Citizen(this);
				}
				break;

			case 7:
				for (i = 0; i < 40; i++)
				{
					enemySprites[i] = new Enemy(this);
				}
				break;

			// Step 8 makes the helicopters and sizes the bottom-right label box: a text 25 that is
			// 34 pixels wide gives a 40-pixel box.
			case 8:
				helicopters = new Helicopter[5];
				for (i = 0; i < 5; i++)
				{
					helicopters[i] = new Helicopter(this);
				}

				char[] chars = Texts.get(25).toCharArray();
				progressBarWidth = 6 + BitmapFont.instance.stringWidth(chars, null, chars.length, 0);
				break;

		}
	}

	/**
	 * Asset loading for gameState 8, one stage per frame over 21 frames. Stage 0 does nothing, 1
	 * to 4 load sprite pictures, 5 to 10 load animation frames from the .cif files, and 11 to 20
	 * are passed on to updateSprites as steps 0 to 9. Frames for type t are loaded with
	 * characterSprites[t], so the picture steps must come first.
	 */
	private void changeState(byte level, int spriteLoadStage)
	{
		switch (spriteLoadStage)
		{
			case 1:
				loadStageImages(4);
				break;

			case 2:
				loadStageImages(5);
				break;

			case 3:
				loadStageImages(6);
				break;

			case 4:
				loadStageImages(7);
				break;

			// Stage 5 allocates the frame and data arrays and loads the two main characters;
			// stages 6 to 10 add the other types in type order.
			case 5:
				spriteFrames = new Frame[9][][];
				spriteData = new byte[9][];
				spriteFrames[0] = spriteLoader.loadFrames("/sprite/spiderman.cif", characterSprites[0], characterSpriteFx[0], this, (byte) 0);
				spriteFrames[1] = spriteLoader.loadFrames("/sprite/venom.cif", characterSprites[1], characterSpriteFx[1], this, (byte) 1);
				break;

			case 6:
				spriteFrames[2] = spriteLoader.loadFrames("/sprite/citizen01.cif", characterSprites[2], characterSpriteFx[2], this, (byte) 2);
				spriteFrames[3] = spriteLoader.loadFrames("/sprite/citizen02.cif", characterSprites[3], characterSpriteFx[3], this, (byte) 3);
				break;

			case 7:
				spriteFrames[4] = spriteLoader.loadFrames("/sprite/gang.cif", characterSprites[4], characterSpriteFx[4], this, (byte) 4);
				break;

			case 8:
				spriteFrames[5] = spriteLoader.loadFrames("/sprite/police.cif", characterSprites[5], characterSpriteFx[5], this, (byte) 5);
			case 9:
				spriteFrames[6] = spriteLoader.loadFrames("/sprite/creature01.cif", characterSprites[6], characterSpriteFx[6], this, (byte) 6);
				break;

			case 10:
				spriteFrames[7] = spriteLoader.loadFrames("/sprite/creature02.cif", characterSprites[7], characterSpriteFx[7], this, (byte) 7);
				spriteFrames[8] = spriteLoader.loadFrames("/sprite/hel.cif", characterSprites[8], characterSpriteFx[8], this, (byte) 8);
				break;
		}
		// Example: stage 15 calls updateSprites with step 4, which spawns the fourth eighth of the
		// stage's entities.
		if (spriteLoadStage > 10)
		{
			updateSprites(level, spriteLoadStage - 11);
		}
	}

	/**
	 * Spawns a stage in ten steps, from gameState 9 or the end of gameState 8. Step 0 loads the
	 * first map of the layout and resets the per-stage state, steps 1 to 8 spawn entities, and
	 * step 9 sets up the camera and clock and opens the intro panel. The layout comes from
	 * stageMap[playerSide][level].
	 */
	private void updateSprites(byte level, int spriteLoadStage)
	{
		byte stageIndex = stageMap[playerSide][level];
		// Step 0 loads the layout's first map and clears every per-stage counter and flag, so a
		// retry or the next round starts from the same state as the first.
		if (spriteLoadStage == 0)
		{
			spriteLoader.loadMap(this.level, stages[stageIndex].mapIds[0]);
			this.level.exitReached = false;
			spidermanCount = 0;
			venomCount = 0;
			citizenCount = 0;
			enemyCount = 0;
			helicopterCount = 0;
			aliveCount = 0;
			combatFlag = true;
			stageStable = 0;
			idleCounter = 0;
			switchTimer = 0;
			sceneDone = false;
			cueFlags[0] = false;
			cueFlags[1] = false;
			// The bubble arrays are made on the first stage and only zeroed after that.
			if (bubbleTimers == null)
			{
				bubbleTimers = new byte[2];
			}
			else
			{
				for (int i = 0; i < 2; i++)
				{
					bubbleTimers[i] = 0;
				}
			}
			if (bubbleImages == null)
			{
				bubbleImages = new Image[2];
			}
			else
			{
				for (int i = 0; i < 2; i++)
				{
					bubbleImages[i] = null;
				}
			}
			if (bubbleX == null)
			{
				bubbleX = new int[2];
			}
			else
			{
				for (int i = 0; i < 2; i++)
				{
					bubbleX[i] = 0;
				}
			}
			if (bubbleY == null)
			{
				bubbleY = new int[3];
			}
			else
			{
				for (int i = 0; i < 2; i++)
				{
					bubbleY[i] = 0;
				}
			}
			if (bubbleDx == null)
			{
				bubbleDx = new int[2];
			}
			else
			{
				for (int i = 0; i < 2; i++)
				{
					bubbleDx[i] = 0;
				}
			}
			if (bubbleDy == null)
			{
				bubbleDy = new int[2];
			}
			else
			{
				for (int i = 0; i < 2; i++)
				{
					bubbleDy[i] = 0;
				}
			}
		}
		else if (spriteLoadStage == 9)
		{
			// Step 9 runs after all spawns: the camera follows the player's own side, the offset
			// and view are reset, the clock is stamped, and the intro talk panel opens with the
			// briefing (playState 2) to follow.
			activeSide = playerSide;
			setCameraPos(0, 0);
			setViewport(screenWidth, screenHeight);
			// aliveCount starts as the number of citizens spawned; updateGame then keeps it at the
			// number still alive.
			aliveCount = citizenCount;
			stateTimer = 0;
			timeMarkMs = scoreStartMs = System.currentTimeMillis();
			pauseStartMs = 0L;
			showPanel((byte) playerSide, (byte) 2);
		}
		else
		{
			// each of the eight steps spawns one eighth of the stage's entities
			int end = stages[stageIndex].entityCount / 8 * spriteLoadStage;
			// Example with 20 entities: 20 / 8 = 2, so step 1 spawns entities 0-1 and step 7
			// spawns 12-13, while step 8 raises end to 20 and spawns 14-19. With fewer than 8
			// entities only step 8 spawns anything.
			int start = (spriteLoadStage - 1) * (stages[stageIndex].entityCount / 8);
			if (spriteLoadStage == 8)
			{
				end = stages[stageIndex].entityCount;
			}

			for (int i = start; i < end; i++)
			{
				// The entity's type picks its frames, data and pictures from the tables that
				// changeState loaded.
				byte type = stages[stageIndex].entityTypes[i];
				byte dir = stages[stageIndex].entityDirs[i];
				int px = stages[stageIndex].entityX[i];
				int py = stages[stageIndex].entityY[i];
				Frame[][] frames = spriteFrames[type];
				byte[] data = spriteData[type];
				Image[] mainSprites = characterSprites[type];
				Image[] fxSprites = characterSpriteFx[type];
				switch (type)
				{
					// Type 0 marks the player's start and type 1 the opponent's. Side 0 maps them
					// to spidermanChar and venomChar, side 1 swaps them and takes the frames and
					// pictures of the other type.
					case 0:
						if (playerSide == 0)
						{
							spidermanChar.init((byte) 0, frames, data, mainSprites, fxSprites, dir, 95, 28, (byte) 6, px, py, (byte) 0, (byte) 0, spidermanChar.facing);
							spidermanCount++;
						}
						else
						{
							frames = spriteFrames[1];
							mainSprites = characterSprites[1];
							venomChar.init((byte) 1, frames, data, mainSprites, fxSprites, dir, 95, 28, (byte) 8, px, py, (byte) 0, (byte) 0, venomChar.facing);
							venomChar.prepare();
							venomCount++;
						}
						break;

					case 1:
						if (playerSide == 0)
						{
							// The opponent's seventh argument grows by 10 every 4 rounds: level 3
							// gives 100 + (4 >> 2) * 10 = 110 for venomChar, while spidermanChar
							// starts from 125.
							venomChar.init((byte) 1, frames, data, mainSprites, fxSprites, dir, 100 + (((level + 1) >> 2) * 10), 28, (byte) (4 + (stageLevel >> 2)), px, py, (byte) 0, (byte) (level + 1), venomChar.facing);
							venomChar.prepare();
							venomCount++;
						}
						else
						{
							frames = spriteFrames[0];
							mainSprites = characterSprites[0];
							spidermanChar.init((byte) 0, frames, data, mainSprites, fxSprites, dir, 125 + (((level + 1) >> 2) * 10), 28, (byte) (6 + (stageLevel >> 2)), px, py, (byte) 0, (byte) (level + 1), spidermanChar.facing);
							spidermanCount++;
						}
						break;

					// Citizens of types 2 and 3 fill the citizens array in spawn order.
					case 2:
					case 3:
						citizens[citizenCount].init(type, frames, data, mainSprites, fxSprites, dir, 30, (byte) 0, px, py, (byte) 8, (byte) (level + 1), citizens[citizenCount].facing);
						citizenCount++;
						break;

					// Types 4 to 7 share enemySprites and enemyCount. The seventh argument is 30,
					// 30, 62 or 75 plus 3 per level, so type 6 at level 4 gets 74.
					case 4:
						enemySprites[enemyCount].init(type, frames, data, mainSprites, fxSprites, dir, 30 + level * 3, (byte) (2 + (level >> 2)), px, py, (byte) 10, (byte) (level + 1), enemySprites[enemyCount].facing);
						enemyCount++;
						break;

					case 5:
						enemySprites[enemyCount].init(type, frames, data, mainSprites, fxSprites, dir, 30 + level * 3, (byte) 1, px, py, (byte) 10, (byte) (level + 1), enemySprites[enemyCount].facing);
						enemyCount++;
						break;

					case 6:
						enemySprites[enemyCount].init(type, frames, data, mainSprites, fxSprites, dir, 62 + level * 3, (byte) (2 + (level >> 2)), px, py, (byte) 10, (byte) (level + 1), enemySprites[enemyCount].facing);
						enemyCount++;
						break;

					case 7:
						enemySprites[enemyCount].init(type, frames, data, mainSprites, fxSprites, dir, 75 + level * 3, (byte) (3 + (level >> 2)), px, py, (byte) 10, (byte) (level + 1), enemySprites[enemyCount].facing);
						enemyCount++;
						break;

					// Type 8 fills the helicopter slots in spawn order.
					case 8:
						helicopters[helicopterCount].init(type, frames, data, mainSprites, fxSprites, dir, 30 + level * 3, (byte) (4 + (level >> 2)), px, py, (byte) 0, (byte) (level + 1), helicopters[helicopterCount].facing);
						helicopterCount++;
						break;
				}
			}
		}
	}

	/**
	 * Sets up a story scene: loads its map, places the characters and fills dialogLines from the
	 * text table. Side 0 has scene 0 (texts 74-78) and scene 1 (79-88). Side 1 has scene 0
	 * (89-95), scene 1 (no text) and scene 2 (96-98). dialogLines has 11 slots and the longest scene
	 * uses 10.
	 */
	final void initStage(byte phase)
	{
		// dialogLines is made once and reused; updateTransition nulls its entries when the story
		// ends.
		if (dialogLines == null)
		{
			dialogLines = new String[11];
		}
		sceneStep = phase;
		dialogIndex = 0;
		dialogCount = 0;
		// updateTransition updates an actor only while it is initialized, and drawTransition draws
		// by the counts zeroed here, so only the actors set up below take part in the scene.
		spidermanChar.initialized = false;
		venomChar.initialized = false;
		spidermanCount = 0;
		venomCount = 0;
		citizenCount = 0;
		enemyCount = 0;
		helicopterCount = 0;
		int i;
		if (playerSide == 0)
		{
			if (sceneStep == 0)
			{
				dialogCount = 5;
				spriteLoader.loadMap(level, (byte) 16);
				spidermanChar.init((byte) 0, spriteFrames[0], spriteData[0], characterSprites[0], characterSpriteFx[0], (byte) 16, 54, 28, (byte) 10, 256, 144, (byte) 29, (byte) 0, spidermanChar.facing);
				spidermanCount++;
				venomChar.init((byte) 1, spriteFrames[1], spriteData[1], characterSprites[1], characterSpriteFx[1], (byte) 16, 54, 28, (byte) 10, 208, 128, (byte) 26, (byte) 0, venomChar.facing);
				venomCount++;
				for (i = 0; i < dialogCount; i++)
				{
					dialogLines[i] = Texts.get(74 + i);
				}
			}
			else
			{
				dialogCount = 10;
				spriteLoader.loadMap(level, (byte) 17);
				spidermanChar.init((byte) 0, spriteFrames[0], spriteData[0], characterSprites[0], characterSpriteFx[0], (byte) 17, 54, 28, (byte) 10, 208, 208, (byte) 29, (byte) 0, spidermanChar.facing);
				spidermanCount++;
				// The picture's position here is also the camera focus that drawTransition uses
				// for panelMode 2.
				bubbleBaseX = 160;
				bubbleBaseY = 234;
				citizenCount++;
				for (i = 0; i < dialogCount; i++)
				{
					dialogLines[i] = Texts.get(79 + i);
				}
			}
		}
		else if (sceneStep == 0)
		{
			dialogCount = 7;
			spriteLoader.loadMap(level, (byte) 18);
			venomChar.init((byte) 1, spriteFrames[1], spriteData[1], characterSprites[1], characterSpriteFx[1], (byte) 18, 54, 28, (byte) 10, 96, 160, (byte) 11, (byte) 0, venomChar.facing);
			venomCount++;
			spidermanChar.init((byte) 0, spriteFrames[0], spriteData[0], characterSprites[0], characterSpriteFx[0], (byte) 18, 54, 28, (byte) 10, 176, 192, (byte) 29, (byte) 0, spidermanChar.facing);
			spidermanCount++;
			for (i = 0; i < dialogCount; i++)
			{
				dialogLines[i] = Texts.get(89 + i);
			}
		}
		else if (phase == 1)
		{
			// Side 1's second scene is silent: dialogCount stays 0 and updateTransition times it
			// with stateTimer instead.
			spriteLoader.loadMap(level, (byte) 19);
			venomChar.init((byte) 1, spriteFrames[1], spriteData[1], characterSprites[1], characterSpriteFx[1], (byte) 19, 54, 28, (byte) 10, 224, 96, (byte) 11, (byte) 0, venomChar.facing);
			venomCount++;
		}
		else
		{
			dialogCount = 3;
			spriteLoader.loadMap(level, (byte) 20);
			venomChar.init((byte) 1, spriteFrames[1], spriteData[1], characterSprites[1], characterSpriteFx[1], (byte) 20, 54, 28, (byte) 10, 96, 192, (byte) 0, (byte) 0, venomChar.facing);
			venomCount++;
			for (i = 0; i < dialogCount; i++)
			{
				dialogLines[i] = Texts.get(96 + i);
			}
		}
	}

	/**
	 * Runs one frame. A pending gameState is applied first, so requests made during the previous
	 * frame or by keys take effect before anything is drawn; then the current screen is updated
	 * and drawn into backBuffer. Called from paint.
	 */
	final void tick()
	{
		if (pendingState != 0)
		{
			setState(pendingState);
		}
		switch (gameState)
		{
			// Language menu; keyPressed moves the choice.
			case 1:
				drawMenuMain();
				return;

			case 2:
				// After 41 frames, about 4 s, the splash moves on without a key. With skipLanguageMenu
				// set, the language menu is skipped and language 0 is loaded.
				if (stateTimer++ > 40)
				{
					loadOptions();
					if (skipLanguageMenu)
					{
						new Texts().load(0);
						setNextScene((byte) 3);
					}
					else
					{
						setNextScene((byte) 1);
					}
				}
				drawSplash();
				return;

			// Credits move on to the title after 41 frames; a key after 20 frames does so sooner.
			case 3:
				if (stateTimer++ > 40)
				{
					setNextScene((byte) 4);
				}
				drawCredits();
				return;

			// The title waits for a key, which keyPressed accepts after 20 frames.
			case 4:
				stateTimer++;
				drawLogo();
				return;

			// A pending menuAction is applied before drawing, as pendingState is for gameState.
			case 5:
				if (pendingMenuAction != 0)
				{
					handleMenu(pendingMenuAction);
				}
				switch (menuAction)
				{
					case 1:
						drawMainMenu();
						break;

					// Slide-out after choosing a menu item: the labels move down 20 pixels per
					// frame and are hidden once stateTimer reaches 100; on the sixth frame
					// stateTimer becomes 120 and the action saved in pendingAction is requested.
					case 2:
						drawMainMenu();
						stateTimer += 20;
						if (stateTimer > 100)
						{
							setPendingMenu(pendingAction);
						}
						break;

					case 3:
						drawCharacterSelect();
						break;

					case 4:
						drawConfirmNewGame();
						break;

					// The character select pictures slide out 10 pixels per frame; on the ninth
					// frame stateTimer reaches 90. A new game over a side with saved progress then
					// asks first (4); otherwise play starts (7).
					case 5:
						drawCharacterSelect();
						stateTimer += 10;
						if (stateTimer > 85)
						{
							if ((stageProgress[playerSide] > 0) && isNewGame)
							{
								setPendingMenu((byte) 4);
							}
							else
							{
								setPendingMenu((byte) 7);
							}
						}
						break;

					// The no-save notice stays for 31 frames, or until -7, then returns to the
					// main menu with the continue item selected.
					case 6:
						drawNoSaveNotice();
						stateTimer++;
						if (stateTimer > 30)
						{
							menuSelection = 1;
							setPendingMenu((byte) 1);
						}
						break;

					case 7:
						drawMenuExit();
						// Exit animation. Continue, with isNewGame clear, jumps straight past
						// the end. A new game drops 15 px per frame, then 1 px per frame for the
						// last few pixels, then loads. Once characterSprites is set, the assets
						// are already loaded and it skips to entity loading, gameState 9.
						if (stateTimer < screenHeight - 21)
						{
							if (!isNewGame)
							{
								stateTimer = screenHeight;
							}
							else
							{
								stateTimer += 15;
							}
						}
						else if (stateTimer > screenHeight - 15)
						{
							isNewGame = false;
							if (characterSprites != null)
							{
								setNextScene((byte) 9);
							}
							else
							{
								setNextScene((byte) 8);
							}
							// The large menu picture is dropped before play; loadMenuImages brings
							// it back when the menu returns.
							if (menuImages[0] != null)
							{
								menuImages[0] = null;
								System.gc();
							}
						}
						else
						{
							stateTimer++;
						}
						break;

					case 8:
						drawHighScores();
						break;

					case 9:
						drawHelpMenu();
						break;

					// While a key is held the text scrolls by menuSelection; otherwise pages 0 and
					// 1 autoscroll and page 2 moves one line every lineHeight frames.
					case 10:
						if (touchHeld)
						{
							TextViewer.instance.scroll((short) menuSelection);
						}
						else if (helpPage < 2)
						{
							TextViewer.instance.autoScroll((short) -1);
						}
						else
						{
							stateTimer++;
							if (stateTimer % TextViewer.instance.lineHeight == 0)
							{
								TextViewer.instance.scroll((short) 1);
							}
						}
						drawHelpText();
						break;

					case 11:
						drawSoundOptions();
						break;

					// Only the scroll keys change menuSelection here, to -1 or 1, after handleMenu
					// case 12 set it to 0.
					case 12:
						if (menuSelection < 2)
						{
							if (touchHeld)
							{
								TextViewer.instance.scroll((short) menuSelection);
							}
							else
							{
								TextViewer.instance.autoScroll((short) -1);
							}
						}
						drawAboutText();
						break;

					case 13:
						drawQuitConfirm();
						break;
				}
				return;

			// A pending playState is applied first; stateTimer is then counted, so the first frame
			// of a new play screen sees 1.
			case 6:
				if (pendingPlayState != 0)
				{
					handlePlayState(pendingPlayState);
				}
				stateTimer++;
				switch (playState)
				{
					// The talk panel keeps the world running for a few frames through updateCamera
					// and draws the panel over it.
					case 1:
						updateCamera();
						drawHudPanel();
						return;

					case 2:
						drawPauseOverlay();
						return;

					// Play frame: update, draw, then react to a map exit.
					case 3:
						updateGame();
						drawWorld();
						// An exit opens the ten-frame loading screen of gameState 10, which
						// returns to play with playState unchanged.
						if (level.exitReached)
						{
							setNextScene((byte) 10);
							level.exitReached = false;
						}
						// activeSide picks whose camera drawWorld follows. A -7 key flips it, and
						// 21 frames later it returns to the player's side.
						if (playerSide != activeSide)
						{
							switchTimer++;
							if (switchTimer > 20)
							{
								activeSide = playerSide;
							}
						}
						return;

					// Game over and round score screens draw over the frozen world until a key.
					case 4:
						drawResultPanel();
						return;

					case 5:
						drawScorePanel();
						return;

					// Story scenes update and draw their own actors.
					case 6:
						updateTransition();
						drawTransition();
						return;

					// In-game menus clear the movement flags each frame so no movement is left
					// over when play resumes.
					case 7:
						clearMoves();
						drawStageSelect();
						return;

					case 8:
						clearMoves();
						drawSubMenu();
						return;

					case 9:
						clearMoves();
						drawOptionsMenu();
						return;

					case 10:
						clearMoves();
						drawAboutMenu();
						return;
				}
				return;

			// Boot loading runs setScene step stageFrameIndex, then draws the bar with the
			// advanced index; after step 8 it opens the main menu.
			case 7:
				setScene(stageFrameIndex);
				stageFrameIndex++;
				drawLoading();
				if (stageFrameIndex >= stageFrameCount)
				{
					setNextScene((byte) 5);
				}
				break;

			// Asset loading runs changeState for stages 0 to 20, ending in play.
			case 8:
				changeState(stageLevel, stageFrameIndex);
				stageFrameIndex++;
				drawLoading();
				if (stageFrameIndex >= stageFrameCount)
				{
					setNextScene((byte) 6);
				}
				break;

			// Entity loading only, used for the next round and for a continue once the sprite
			// pictures exist.
			case 9:
				updateSprites(stageLevel, stageFrameIndex);
				stageFrameIndex++;
				drawLoading();
				if (stageFrameIndex >= stageFrameCount)
				{
					setNextScene((byte) 6);
				}
				break;

			// Loads nothing; it shows the loading bar for ten frames after a map exit and returns
			// to play.
			case 10:
				stageFrameIndex++;
				drawLoading();
				if (stageFrameIndex >= stageFrameCount)
				{
					setNextScene((byte) 6);
				}
				break;

			// Resume screen after a hide; keyPressed restores the saved screen.
			case 11:
				drawResumeScreen();
				break;
		}
	}

	/**
	 * Fires once per round on side 0, while playing and alive. When gameTime passes the limit for
	 * the stage level (120 at level 0, 60 from level 5), the clock stops and the other side's
	 * panel opens, returning to play (panelExitState 3). sceneDone keeps it from firing again.
	 */
	final void checkTimer(long gameTime)
	{
		if (playerSide == 0 && !sceneDone && playState == 3 && spidermanChar.energy > 0 && gameTime > timeThresholds[stageLevel])
		{
			sceneDone = true;
			markTime();
			showPanel((byte) (playerSide ^ 1), (byte) 3);
		}
	}

	/**
	 * Reloads the menu pictures that starting play frees. menuImages and characterMenuImages must
	 * already exist from setScene step 1; a load failure is ignored and leaves the slot null.
	 */
	final void loadMenuImages()
	{
		try
		{
			if (menuImages[0] == null)
			{
				menuImages[0] = loadImage("menu/spider");
				menuImages[1] = loadImage("menu/spiderman_text");
			}
			if (characterMenuImages[0] == null)
			{
				characterMenuImages[0] = loadImage("menu/spiderman_s");
				characterMenuImages[1] = loadImage("menu/venom_s");
			}
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Both calls in this class go to the main menu (state 5) with level 0, so the menu pictures
	 * are reloaded first.
	 */
	final void setNextState(byte level, byte state)
	{
		loadMenuImages();
		stageLevel = level;
		setNextScene(state);
	}

	/**
	 * Requests a gameState for the next frame and blocks keys until setState applies it.
	 */
	final void setNextScene(byte nextState)
	{
		pendingState = nextState;
		inputEnabled = false;
	}

	/**
	 * Applies a pending gameState: frees the pictures of the state being left, prepares the
	 * entered state, then resets stateTimer. Re-entering the same state keeps its pictures, and
	 * the loading states 7 to 10 leave keys blocked so nothing acts on half-loaded data.
	 */
	final void setState(byte state)
	{
		if (gameState != state)
		{
			releaseImages(gameState);
		}

		switch (state)
		{
			// The title plays sound 0 as it opens, and the main menu queues its first sub-screen.
			case 4:
				playSound((byte) 0);
				break;
			case 5:
				setPendingMenu((byte) 1);
				break;
			// Boot loading has 9 steps (setScene 0-8), asset loading 21 (changeState 0-20), and
			// entity loading and the exit screen 10 each.
			case 7:
				stageFrameIndex = 0;
				stageFrameCount = 9;
				break;
			case 8:
				stageFrameIndex = 0;
				stageFrameCount = 21;
				break;
			case 9:
			case 10:
				stageFrameIndex = 0;
				stageFrameCount = 10;
				break;
		}
		gameState = state;
		pendingState = (byte) 0;
		if ((state != 7) && (state != 10) && (state != 9) && (state != 8))
		{
			inputEnabled = true;
		}
		stateTimer = 0;
	}

	/**
	 * Requests a menuAction for the next menu frame and blocks keys until handleMenu applies it.
	 */
	final void setPendingMenu(byte pendingAction)
	{
		pendingMenuAction = pendingAction;
		inputEnabled = false;
	}

	/**
	 * Applies a pending menuAction: runs the setup of the chosen sub-screen, then commits it,
	 * clears the request, re-enables keys and restarts stateTimer so the screen's animation starts
	 * at 0.
	 */
	final void handleMenu(byte action)
	{
		switch (action)
		{
			// The character select opens with menuSelection 1, which keyPressed maps to side 0.
			case 3:
				menuSelection = 1;
				break;

			// These screens open with the first row selected; in the yes/no screens that is the
			// answer no.
			case 8:
			case 9:
			case 11:
			case 13:
			case 4:
				menuSelection = 0;
				break;

			// Before play, the round to load is taken from the side's saved progress; a new game
			// then sets it back to 0 in case 7.
			case 5:
				stageLevel = stageProgress[playerSide];
				break;

			// Starting play drops the menu pictures for memory. A new game (isNewGame) resets
			// this side's level, progress, score and layout order and saves them at once.
			case 7:
				// The menu pictures are dropped for memory before loading starts.
				if (menuImages != null)
				{
					menuImages[1] = null;
					characterMenuImages[0] = null;
					characterMenuImages[1] = null;
					System.gc();
				}
				menuSelection = 0;
				if (isNewGame)
				{
					int i;

					stageLevel = 0;
					stageProgress[playerSide] = 0;
					stageScores[playerSide] = 0;
					for (i = 0; i < 6; i++)
					{
						stageMap[playerSide][i] = (byte) i;
					}
					for (i = 6; i < 12; i++)
					{
						stageMap[playerSide][i] = (byte) (i - 6);
					}
					// shuffle the second half, making sure it does not start with the last stage of the first half
					for (i = 0; i < 10 || stageMap[playerSide][6] == stageMap[playerSide][5]; i++)
					{
						// Each pass swaps two random slots among 6 to 11, possibly the same slot
						// twice. At least 10 passes run, and more follow while slot 6 equals slot
						// 5, which holds 5 here.
						int idx1 = 6 + Math.abs(random.nextInt() % 6);
						int idx2 = 6 + Math.abs(random.nextInt() % 6);
						byte temp = stageMap[playerSide][idx1];

						stageMap[playerSide][idx1] = stageMap[playerSide][idx2];
						stageMap[playerSide][idx2] = temp;
					}
					// Same 34-byte layout that setScene step 0 reads back.
					byte[] saveBuf = new byte[34];
					System.arraycopy(stageMap[0], 0, saveBuf, 0, stageMap[0].length);
					System.arraycopy(stageMap[1], 0, saveBuf, stageMap[0].length, stageMap[1].length);
					System.arraycopy(stageProgress, 0, saveBuf, 24, stageProgress.length);
					writeInt(saveBuf, 26, stageScores[0]);
					writeInt(saveBuf, 30, stageScores[1]);
					writeRecord("stage", saveBuf, saveBuf.length);
				}
				break;

			// Each help page is laid out 15 pixels narrower and 30 pixels shorter than the screen.
			case 10:
				helpPage = menuSelection;
				switch (helpPage)
				{
					case 0:
						TextViewer.instance.setText(helpText0, (short) (screenWidth - 15), (short) (screenHeight - 30), (byte) 0);
						break;

					case 1:
						TextViewer.instance.setText(helpText1, (short) (screenWidth - 15), (short) (screenHeight - 30), (byte) 0);
						break;

					case 2:
						TextViewer.instance.setText(helpText2, (short) (screenWidth - 15), (short) (screenHeight - 30), (byte) 0);
						break;
				}
				break;

			// The about text gets the version line appended each time it opens.
			case 12:
				menuSelection = 0;
				TextViewer.instance.setText(new StringBuffer().append(aboutText).append(versionText).toString(), (short) (screenWidth - 15), (short) (screenHeight - 30), (byte) 0);
				break;
		}
		menuAction = action;
		pendingMenuAction = (byte) 0;
		inputEnabled = true;
		stateTimer = 0;
	}

	/**
	 * Requests a playState for the next frame and blocks keys until handlePlayState applies it.
	 */
	final void setPendingPlay(byte nextState)
	{
		pendingPlayState = nextState;
		inputEnabled = false;
	}

	/**
	 * Applies a pending playState, as handleMenu does for menus: per-state setup, then commit,
	 * keys back on and stateTimer at 0.
	 */
	final void handlePlayState(byte state)
	{
		byte[] saveBuf;

		switch (state)
		{
			// Runs once as the score screen opens: the round counts as won, progress moves to the
			// next round and totalScore is added, then everything is saved so a later continue
			// resumes there. Example: winning round 2 with 1100 points sets stageLevel and
			// progress to 3.
			case 5:
				stageLevel++;
				stageProgress[playerSide] = stageLevel;
				stageScores[playerSide] += totalScore;

				saveBuf = new byte[34];
				System.arraycopy(stageMap[0], 0, saveBuf, 0, stageMap[0].length);
				System.arraycopy(stageMap[1], 0, saveBuf, stageMap[0].length, stageMap[1].length);
				System.arraycopy(stageProgress, 0, saveBuf, 24, stageProgress.length);
				writeInt(saveBuf, 26, stageScores[0]);
				writeInt(saveBuf, 30, stageScores[1]);
				writeRecord("stage", saveBuf, saveBuf.length);
				break;

			// Round 12 was won: the run score enters the high-score table, the side's progress and
			// score are cleared and saved, and the first story scene is set up.
			case 6:
				addScore((byte) playerSide, stageScores[playerSide]);
				saveBuf = new byte[highScores[playerSide].length * 4];
				for (int i = 0; i < highScores[playerSide].length; i++)
				{
					writeInt(saveBuf, i * 4, highScores[playerSide][i]);
				}
				if (playerSide == 0)
				{
					writeRecord("score_spi", saveBuf, saveBuf.length);
				}
				else
				{
					writeRecord("score_ven", saveBuf, saveBuf.length);
				}
				stageProgress[playerSide] = 0;
				stageScores[playerSide] = 0;
				saveBuf = new byte[34];
				System.arraycopy(stageMap[0], 0, saveBuf, 0, stageMap[0].length);
				System.arraycopy(stageMap[1], 0, saveBuf, stageMap[0].length, stageMap[1].length);
				System.arraycopy(stageProgress, 0, saveBuf, 24, stageProgress.length);
				writeInt(saveBuf, 26, stageScores[0]);
				writeInt(saveBuf, 30, stageScores[1]);
				writeRecord("stage", saveBuf, saveBuf.length);
				initStage((byte) 0);
				break;

			// The in-game help, sound and quit screens open with the first row selected.
			case 8:
			case 9:
			case 10:
				menuSelection = 0;
				break;
		}
		playState = state;
		pendingPlayState = (byte) 0;
		inputEnabled = true;
		stateTimer = 0;
	}

	/**
	 * Inserts score into the side's descending top-five table. Example with 500, 300, 200, 100, 50
	 * and a score of 250: the first two entries are copied, 250 goes third, then 200 and 100
	 * follow and 50 falls off. A score equal to an entry goes after it.
	 */
	final void addScore(byte side, int score)
	{
		int[] tempScores = new int[5];
		System.arraycopy(highScores[side], 0, tempScores, 0, highScores[side].length);
		int oldIndex = 0;
		for (int i = 0; i < 5; i++)
		{
			// After insertion score becomes 0, so the later slots copy the old entries shifted
			// down by one.
			if (score > tempScores[oldIndex])
			{
				highScores[side][i] = score;
				score = 0;
			}
			else
			{
				highScores[side][i] = tempScores[oldIndex];
				oldIndex++;
			}
		}
	}

	/**
	 * Opens the talk panel (playState 1). panelMode 0 and 1 select the two character panels, and 6
	 * and 7 the creature panels. panelExitState is the playState entered when the panel is dismissed: 2
	 * for the stage intro, 3 to resume play, 5 for the win screen.
	 */
	final void showPanel(byte panelMode, byte panelExitState)
	{
		this.panelMode = panelMode;
		this.panelExitState = panelExitState;
		switch (panelMode)
		{
			case 0:
			case 1:
				// The win panel picks one of three texts: 64 to 66 for side 0, 71 to 73 for side
				// 1.
				if (panelExitState == 5)
				{
					dialogueIds[0] = Math.abs(spidermanChar.random.nextInt()) % 3;
					if (playerSide == 0)
					{
						dialogueIds[1] = 64 + dialogueIds[0];
					}
					else
					{
						dialogueIds[1] = 71 + dialogueIds[0];
					}
				}
				else if (!sceneDone)
				{
					// Other panels pick one of four text ids: 60-63 or 67-70. With sceneDone set
					// the previous pick is kept, and drawHudPanel shows text 38 on the panelMode 1
					// panel instead.
					dialogueIds[0] = Math.abs(spidermanChar.random.nextInt()) % 4;
					if (playerSide == 0)
					{
						dialogueIds[1] = 60 + dialogueIds[0];
					}
					else
					{
						dialogueIds[1] = 67 + dialogueIds[0];
					}
				}
				break;
		}
		// The panel opens on the next frame through pendingPlayState, and keys wait until then.
		setPendingPlay((byte) 1);
	}

	/**
	 * Ends the round. A win computes the bonuses and opens the win panel, which leads to playState
	 * 5. A loss records the side's running score in its high-score table at once and shows the
	 * game-over panel. Clearing timerRunning stops updateGame from ending the round again.
	 */
	final void endRound(boolean won)
	{
		if (won)
		{
			// Elapsed round time in whole seconds, pauses already removed by resumeTime.
			long seconds = (timeMarkMs - scoreStartMs) / 1000L;
			// Only the seconds modulo 60 count, doubled: 75 seconds gives 1000 - (15 << 1) = 970.
			timeBonus = 1000 - ((int) seconds % 60 << 1);
			if (timeBonus < 0)
			{
				timeBonus = 0;
			}
			if (playerSide == 0)
			{
				// The remaining energy of the player's actor counts point for point; side 1 uses
				// venomChar the same way.
				healthBonus = spidermanChar.energy;
				// aliveCount holds the number of living citizens, so each one left alive is worth
				// 10 points: 8 citizens give 80.
				aliveBonus = aliveCount * 10;
				totalScore = timeBonus + healthBonus + aliveBonus;
			}
			else
			{
				healthBonus = venomChar.energy;
				aliveBonus = aliveCount * 10;
				totalScore = timeBonus + healthBonus + aliveBonus;
			}
			// The win panel leads to playState 5 when dismissed, and handlePlayState then adds
			// totalScore to the run.
			showPanel((byte) playerSide, (byte) 5);
		}
		else
		{
			// A loss enters the run score into the side's high-score table and saves the table to
			// the side's record.
			addScore((byte) playerSide, stageScores[playerSide]);
			byte[] saveBuf = new byte[highScores[playerSide].length * 4];
			for (int i = 0; i < highScores[playerSide].length; i++)
			{
				writeInt(saveBuf, i * 4, highScores[playerSide][i]);
			}
			if (playerSide == 0)
			{
				writeRecord("score_spi", saveBuf, saveBuf.length);
			}
			else
			{
				writeRecord("score_ven", saveBuf, saveBuf.length);
			}
			// The run score, now in the table, is saved as 0 so that it is not entered again.
			stageScores[playerSide] = 0;
			saveBuf = new byte[34];
			System.arraycopy(stageMap[0], 0, saveBuf, 0, stageMap[0].length);
			System.arraycopy(stageMap[1], 0, saveBuf, stageMap[0].length, stageMap[1].length);
			System.arraycopy(stageProgress, 0, saveBuf, 24, stageProgress.length);
			writeInt(saveBuf, 26, stageScores[0]);
			writeInt(saveBuf, 30, stageScores[1]);
			writeRecord("stage", saveBuf, saveBuf.length);
			// Game over screen; its key leads back to the main menu with progress kept, so
			// continue replays this round.
			setPendingPlay((byte) 4);
		}
		timerRunning = false;
	}

	/**
	 * Called by setState with the state being left: leaving the title (4) drops the splash logos,
	 * and leaving boot loading (7) drops the title picture, which only the title screen draws.
	 */
	final void releaseImages(int state)
	{
		switch (state)
		{
			case 4:
				logoImages[0] = null;
				logoImages[1] = null;
				logoImages = null;
				System.gc();
				return;
			case 7:
				titleImage = null;
				System.gc();
				break;
		}
	}

	/**
	 * Marks the start of a pause for resumeTime.
	 */
	final void markTime()
	{
		pauseStartMs = System.currentTimeMillis();
	}

	/**
	 * Shifts the round start by the length of the pause: a 4000 ms pause moves scoreStartMs 4000
	 * ms later, so the elapsed time skips it.
	 */
	final void resumeTime()
	{
		scoreStartMs += System.currentTimeMillis() - pauseStartMs;
		pauseStartMs = 0L;
	}

	/**
	 * One frame of play. It checks for the end of the round, runs the contact checks, moves the
	 * actors in the shown area, tracks living citizens, and resolves melee hits, webs, grabs and
	 * area changes. The contact checks run before any actor moves this frame.
	 */
	private void updateGame()
	{
		byte targetIndex = 0;
		byte hitPart = 0;
		// timeMarkMs is refreshed on every play frame, so a win scores the time up to its last
		// frame.
		timeMarkMs = System.currentTimeMillis();
		// timerRunning is set when play starts and cleared by endRound, so the outcome is decided
		// once. Side 0 loses when its character is gone or fewer than 5 citizens live, and wins
		// when venomChar is gone. Side 1 is the reverse, without the citizen rule. aliveCount
		// still holds the previous frame's citizen count at this point.
		if (timerRunning)
		{
			if (playerSide == 0)
			{
				if (!spidermanChar.initialized || aliveCount < 5)
				{
					endRound(false);
				}
				else if (!venomChar.initialized)
				{
					endRound(true);
				}
			}
			else if (!venomChar.initialized)
			{
				endRound(false);
			}
			else if (!spidermanChar.initialized)
			{
				endRound(true);
			}
		}
		// Movement flags start each frame cleared.
		for (int i = 0; i < moveFlags.length; i++)
		{
			for (int j = 0; j < moveFlags[i].length; j++)
			{
				moveFlags[i][j] = false;
			}
		}
		// These loops run zero or one time, since the counts are 0 or 1, so an actor not spawned
		// on this stage is skipped.
		for (int i = 0; i < spidermanCount; i++)
		{
			spidermanChar.resetWaiting();
			spidermanChar.checkHitParts(venomChar.kind, venomChar.mode, venomChar.posX, venomChar.posY, venomChar.frame.width, venomChar.frame.height);
		}
		for (int i = 0; i < venomCount; i++)
		{
			venomChar.resetWaiting();
			venomChar.checkHitParts(spidermanChar.kind, spidermanChar.mode, spidermanChar.posX, spidermanChar.posY, spidermanChar.frame.width, spidermanChar.frame.height);
		}
		// Each living citizen and venomChar are checked against each other in both directions.
		for (int i = 0; i < citizenCount; i++)
		{
			if (citizens[i].initialized)
			{
				citizens[i].resetWaiting();
				citizens[i].checkHitParts(venomChar.kind, venomChar.mode, venomChar.posX, venomChar.posY, venomChar.frame.width, venomChar.frame.height);
				venomChar.checkHitParts(citizens[i].kind, citizens[i].mode, citizens[i].posX, citizens[i].posY, citizens[i].frame.width, citizens[i].frame.height);
			}
		}
		for (int i = 0; i < enemyCount; i++)
		{
			if (enemySprites[i].initialized)
			{
				enemySprites[i].resetWaiting();
				// Variant 0 enemies are paired with spidermanChar and variant 1 enemies with
				// venomChar.
				if (enemySprites[i].variant == 0)
				{
					spidermanChar.checkHitParts(enemySprites[i].kind, enemySprites[i].mode, enemySprites[i].posX, enemySprites[i].posY, enemySprites[i].frame.width, enemySprites[i].frame.height);
					enemySprites[i].checkHitParts(spidermanChar.kind, spidermanChar.mode, spidermanChar.posX, spidermanChar.posY, spidermanChar.frame.width, spidermanChar.frame.height);
					// A waiting creature (mode 6 or 7) in variant 0 opens its talk panel when
					// venomChar.autoStep is set, once per creature mode per stage.
					if (venomChar.autoStep && (enemySprites[i].mode == 6 || enemySprites[i].mode == 7) && !cueFlags[enemySprites[i].mode - 6] && enemySprites[i].waiting)
					{
						showPanel(enemySprites[i].mode, (byte) 3);
						cueFlags[enemySprites[i].mode - 6] = true;
					}
				}
				else
				{
					venomChar.checkHitParts(enemySprites[i].kind, enemySprites[i].mode, enemySprites[i].posX, enemySprites[i].posY, enemySprites[i].frame.width, enemySprites[i].frame.height);
					enemySprites[i].checkHitParts(venomChar.kind, venomChar.mode, venomChar.posX, venomChar.posY, venomChar.frame.width, venomChar.frame.height);
				}
				// Mode 4 enemies show an icon while the character of their variant is in the same
				// area within 80 pixels across and 64 up or down. Away from it, the icon clears
				// once iconTimer has reached 30.
				if (enemySprites[i].mode == 4)
				{
					int spidermanProximity = 0;
					int venomProximity = 0;
					if (spidermanChar.kind == enemySprites[i].kind && Math.abs(spidermanChar.centerX - enemySprites[i].centerX) < 80 && Math.abs(spidermanChar.centerY - enemySprites[i].centerY) < 64)
					{
						spidermanProximity = 1;
					}
					if (venomChar.kind == enemySprites[i].kind && Math.abs(venomChar.centerX - enemySprites[i].centerX) < 80 && Math.abs(venomChar.centerY - enemySprites[i].centerY) < 64)
					{
						venomProximity = 1;
					}
					if ((spidermanProximity != 0 && enemySprites[i].variant == 0) || (venomProximity != 0 && enemySprites[i].variant == 1))
					{
						if (enemySprites[i].iconIndex == -1)
						{
							// nextInt() % 2 is -1, 0 or 1, so the absolute value picks icon 0 or
							// 1.
							enemySprites[i].iconIndex = (byte) Math.abs(spidermanChar.random.nextInt() % 2);
						}
					}
					else if (enemySprites[i].iconIndex != -1 && enemySprites[i].iconTimer >= 30)
					{
						enemySprites[i].iconTimer = 0;
						enemySprites[i].iconIndex = -1;
					}
					if (enemySprites[i].step == 0 && spidermanProximity == 0 && venomProximity == 0)
					{
						// An idle mode 4 enemy re-picks its variant: nextInt() % 20 lies in
						// -19..19, its absolute value in 0..19, and below 10 covers 10 of those 20
						// values.
						if (Math.abs(spidermanChar.random.nextInt() % 20) < 10)
						{
							enemySprites[i].variant = 0;
						}
						else
						{
							enemySprites[i].variant = 1;
						}
					}
				}
			}
		}
		for (int i = 0; i < helicopterCount; i++)
		{
			if (helicopters[i].initialized)
			{
				helicopters[i].resetWaiting();
				helicopters[i].checkHitParts(venomChar.kind, venomChar.mode, venomChar.posX, venomChar.posY, venomChar.frame.width, venomChar.frame.height);
			}
		}

		// An actor outside the shown area is not updated. With autoStep set it counts down
		// waitTicks, then warpCooldown, and then on roughly 29 frames in 100 (absolute values
		// 71-99 of nextInt() % 100) jumps onto a random enemy or citizen in its own area, followed
		// by a 50-frame cooldown.
		if (spidermanChar.initialized)
		{
			if (spidermanChar.kind == level.currentArea)
			{
				spidermanChar.update();
			}
			else if (spidermanChar.autoStep)
			{
				if (spidermanChar.waitTicks > 0)
				{
					spidermanChar.waitTicks--;
				}
				else if (spidermanChar.warpCooldown > 0)
				{
					spidermanChar.warpCooldown--;
				}
				else if (Math.abs(spidermanChar.random.nextInt() % 100) > 70)
				{
					int enemyIdx = Math.abs(spidermanChar.random.nextInt() % enemyCount);
					if (spidermanChar.kind == enemySprites[enemyIdx].kind)
					{
						spidermanChar.posX = enemySprites[enemyIdx].posX;
						spidermanChar.posY = enemySprites[enemyIdx].posY;
						spidermanChar.changeState((byte) 0);
						spidermanChar.refreshBounds();
						spidermanChar.warpCooldown = 50;
					}
					// The citizen pick runs even after an enemy jump, so when both match, the
					// citizen's position is the one kept.
					int citizenIdx = Math.abs(spidermanChar.random.nextInt() % citizenCount);
					if (spidermanChar.kind == citizens[citizenIdx].kind)
					{
						spidermanChar.posX = citizens[citizenIdx].posX;
						spidermanChar.posY = citizens[citizenIdx].posY;
						spidermanChar.changeState((byte) 0);
						spidermanChar.refreshBounds();
						spidermanChar.warpCooldown = 50;
					}
				}
			}
		}

		if (venomChar.initialized)
		{
			if (venomChar.kind == level.currentArea)
			{
				// off screen during the cue scene Venom moves at double speed
				int streamingCount = 1;
				if (sceneDone && !inRect(cameraX, cameraY, screenWidth, screenHeight, venomChar.centerX, venomChar.centerY))
				{
					streamingCount = 2;
				}
				for (int pass = 0; pass < streamingCount; pass++)
				{
					venomChar.update();
				}
			}
			else if (venomChar.autoStep)
			{
				if (venomChar.waitTicks > 0)
				{
					venomChar.waitTicks--;
				}
				else if (venomChar.warpCooldown > 0)
				{
					venomChar.warpCooldown--;
				}
				else if (Math.abs(spidermanChar.random.nextInt() % 100) > 70)
				{
					int enemyIdx = Math.abs(spidermanChar.random.nextInt() % enemyCount);
					if (venomChar.kind == enemySprites[enemyIdx].kind)
					{
						venomChar.posX = enemySprites[enemyIdx].posX;
						venomChar.posY = enemySprites[enemyIdx].posY;
						venomChar.changeState((byte) 0);
						venomChar.refreshBounds();
						venomChar.warpCooldown = 50;
					}
					int citizenIdx = Math.abs(spidermanChar.random.nextInt() % citizenCount);
					if (venomChar.kind == citizens[citizenIdx].kind)
					{
						venomChar.posX = citizens[citizenIdx].posX;
						venomChar.posY = citizens[citizenIdx].posY;
						venomChar.changeState((byte) 0);
						venomChar.refreshBounds();
						venomChar.warpCooldown = 50;
					}
				}
			}
		}

		for (int i = 0; i < enemyCount; i++)
		{
			if (enemySprites[i].initialized && enemySprites[i].kind == level.currentArea)
			{
				enemySprites[i].update();
			}
		}

		for (int i = 0; i < helicopterCount; i++)
		{
			if (helicopters[i].initialized && helicopters[i].kind == level.currentArea)
			{
				helicopters[i].update();
			}
		}

		// Counts captured citizens and citizens no longer initialized, and updates the citizens in
		// the shown area.
		int capturedCount = 0;
		byte deadCount = 0;
		for (int citizenIndex = 0; citizenIndex < citizenCount; citizenIndex++)
		{
			if (citizens[citizenIndex].initialized)
			{
				if (citizens[citizenIndex].kind == level.currentArea)
				{
					citizens[citizenIndex].update();
				}
				if (citizens[citizenIndex].captureState == 1)
				{
					capturedCount++;
				}
				int cx = citizens[citizenIndex].posX + (citizens[citizenIndex].frame.width >> 1);
				int cy = citizens[citizenIndex].posY + (citizens[citizenIndex].frame.height >> 1);
				// A captured citizen is rescued when venomChar.autoStep is set and spidermanChar
				// is in the same area within 32 pixels of the citizen's centre: a sound plays, the
				// citizen goes to capture state 2, and the rescue picture rises 8 pixels per frame
				// for 10 frames in bubble slot 0.
				if (venomChar.autoStep && citizens[citizenIndex].captureState == 1 && spidermanChar.kind == citizens[citizenIndex].kind && Math.abs(cx - spidermanChar.centerX) < 32 && Math.abs(cy - spidermanChar.centerY) < 32)
				{
					if (citizens[citizenIndex].mode == 2)
					{
						playSound((byte) 6);
					}
					else
					{
						playSound((byte) 3);
					}
					citizens[citizenIndex].setCaptureState((byte) 2);
					showBubble((byte) 0, (byte) 10, gameTextImages[1], citizens[citizenIndex].centerX, citizens[citizenIndex].centerY, (byte) 0, (byte) -8);
				}
			}
			else if (!citizens[citizenIndex].initialized)
			{
				deadCount++;
			}
		}

		// Below 6 living citizens the count is copied and combatFlag stays clear; at 6 or more any
		// change restarts the stability count, and 32 unchanged frames set combatFlag again.
		byte livingCount;
		if ((livingCount = (byte) (citizenCount - deadCount)) < 6)
		{
			aliveCount = livingCount;
			combatFlag = false;
		}
		else if (aliveCount != livingCount)
		{
			aliveCount = livingCount;
			stageStable = 0;
			combatFlag = false;
		}
		else if (!combatFlag)
		{
			if (stageStable > 30)
			{
				combatFlag = true;
			}
			stageStable++;
		}

		if (venomChar.kind != level.currentArea)
		{
			// while away, Venom captures a random citizen from time to time
			if (idleCounter > 350 - stageLevel * 5 && capturedCount < 2 && venomChar.autoStep)
			{
				// The limit falls by 5 per round, so level 4 needs idleCounter above 330. The
				// counter is not reset after a capture, so once past the limit a capture is tried
				// on every such frame with fewer than two captured citizens. Up to 30 random picks
				// look for a free, initialized citizen outside spidermanChar's area; if none turns
				// up the frame passes without one.
				int tries = 30;
				for (; ; )
				{
					if (tries == 0)
					{
						break;
					}
					int citizenIdx = Math.abs(spidermanChar.random.nextInt() % citizenCount);
					if (spidermanChar.kind != citizens[citizenIdx].kind && citizens[citizenIdx].initialized && citizens[citizenIdx].captureState == 0)
					{
						citizens[citizenIdx].setCaptureState((byte) 1);
						break;
					}
					tries--;
				}
			}
			else
			{
				idleCounter++;
			}
		}

		// Every hit box of spidermanChar's current frame is tested against venomChar and every
		// enemy not in mode 5.
		if (spidermanChar.initialized && spidermanChar.kind == level.currentArea)
		{
			if (spidermanChar.frame.hasHitBoxes)
			{
				for (int j = 0; j < spidermanChar.frame.hitBoxCount; j++)
				{
					byte area = spidermanChar.kind;
					int cx = spidermanChar.centerX;
					int bx = spidermanChar.posX + spidermanChar.frame.hitBoxX[j];
					int by = spidermanChar.posY + spidermanChar.frame.hitBoxY[j];
					short bw = spidermanChar.frame.hitBoxW[j];
					short bh = spidermanChar.frame.hitBoxH[j];
					byte part;
					if ((part = venomChar.checkHitParts(area, cx, bx, by, bw, bh)) != -1)
					{
						spidermanChar.registerHit();
						int bonus = 0;
						// The bonus and pop-up apply only with spidermanChar.autoStep clear: the
						// listed animation states add 4 damage and pop-up 3, otherwise a combo
						// above 4 shows pop-up 3 and one above 2 shows pop-up 2, without extra
						// damage.
						if (!spidermanChar.autoStep)
						{
							if (spidermanChar.animState == 22 || spidermanChar.animState == 23 || spidermanChar.animState == 24 || spidermanChar.animState == 51 || spidermanChar.animState == 52 || spidermanChar.animState == 53 || spidermanChar.animState == 21 || spidermanChar.animState == 50)
							{
								showBubble((byte) 1, (byte) 3, gameTextImages[3], venomChar.centerX, venomChar.posY, (byte) 0, (byte) -8);
								bonus = 4;
							}
							else if (spidermanChar.comboCount > 4)
							{
								showBubble((byte) 1, (byte) 3, gameTextImages[3], venomChar.centerX, venomChar.posY - 5, (byte) 0, (byte) -8);
							}
							else if (spidermanChar.comboCount > 2)
							{
								showBubble((byte) 1, (byte) 3, gameTextImages[2], venomChar.centerX, venomChar.posY - 5, (byte) 0, (byte) -8);
							}
						}
						// Part 0 and other parts lead to different reaction states on the struck
						// actor.
						if (part == 0)
						{
							venomChar.queueState((byte) 25);
						}
						else
						{
							venomChar.queueState((byte) 54);
						}
						if (!venomChar.autoStep)
						{
							playSound((byte) 8);
						}
						// Damage is the attacker's group plus the bonus, for example group 3 with
						// the bonus gives 7.
						venomChar.useEnergy(spidermanChar.group + bonus);
					}
					for (int i = 0; i < enemyCount; i++)
					{
						byte enemyPart;
						// Enemies in mode 5 cannot be struck here or caught by spidermanChar's
						// web.
						if (enemySprites[i].mode != 5 && (enemyPart = enemySprites[i].checkHitParts(area, cx, bx, by, bw, bh)) != -1)
						{
							spidermanChar.registerHit();
							int bonus = 0;
							if (!spidermanChar.autoStep)
							{
								if (spidermanChar.animState == 22 || spidermanChar.animState == 23 || spidermanChar.animState == 24 || spidermanChar.animState == 51 || spidermanChar.animState == 52 || spidermanChar.animState == 53 || spidermanChar.animState == 21 || spidermanChar.animState == 50)
								{
									showBubble((byte) 1, (byte) 3, gameTextImages[3], enemySprites[i].centerX, enemySprites[i].posY, (byte) 0, (byte) -8);
									bonus = 4;
								}
								else if (spidermanChar.comboCount > 4)
								{
									showBubble((byte) 1, (byte) 3, gameTextImages[3], enemySprites[i].centerX, enemySprites[i].posY - 5, (byte) 0, (byte) -8);
								}
								else if (spidermanChar.comboCount > 2)
								{
									showBubble((byte) 1, (byte) 3, gameTextImages[2], enemySprites[i].centerX, enemySprites[i].posY - 5, (byte) 0, (byte) -8);
								}
							}
							if (enemyPart == 0)
							{
								enemySprites[i].queueState((byte) 3);
							}
							else
							{
								enemySprites[i].queueState((byte) 8);
							}
							if (!venomChar.autoStep)
							{
								playSound((byte) 8);
							}
							enemySprites[i].useEnergy(spidermanChar.group + bonus);
						}
					}
				}
			}
			// The web is tested as a band from webOriginX to webTipX: 8 pixels tall just above the
			// tip normally, or 16 tall from webLowY during animation states 25 and 54.
			if (spidermanChar.webActive)
			{
				int targetType = -1;
				int dist = 255;
				byte area;
				int originX;
				int originY;
				int length;
				int thickness;
				if (spidermanChar.animState != 25 && spidermanChar.animState != 54)
				{
					area = spidermanChar.kind;
					originX = spidermanChar.webOriginX;
					originY = spidermanChar.webTipY - 3;
					length = spidermanChar.webTipX - spidermanChar.webOriginX;
					thickness = 8;
				}
				else
				{
					area = spidermanChar.kind;
					originX = spidermanChar.webOriginX;
					originY = spidermanChar.webLowY;
					length = spidermanChar.webTipX - spidermanChar.webOriginX;
					thickness = 16;
				}
				byte part;
				// The nearest target along the web wins. dist starts at 255, so farther targets
				// are ignored, and an enemy replaces venomChar only when strictly nearer:
				// venomChar at 100 pixels and an enemy at 60 gives the enemy.
				if ((part = venomChar.checkHitBody((byte) 0, area, originX, originY, length, thickness)) != -1 && Math.abs(originX - venomChar.centerX) < 255)
				{
					targetType = 1;
					dist = Math.abs(originX - venomChar.centerX);
					hitPart = part;
				}
				for (int i = 0; i < enemyCount; i++)
				{
					byte enemyPart;
					if (enemySprites[i].mode != 5 && (enemyPart = enemySprites[i].checkHitBody((byte) 0, area, originX, originY, length, thickness)) != -1 && Math.abs(originX - enemySprites[i].centerX) < dist)
					{
						targetType = 4;
						dist = Math.abs(originX - enemySprites[i].centerX);
						hitPart = enemyPart;
						targetIndex = (byte) i;
					}
				}
				// Part 0 and other parts queue different state pairs on both actors; either way
				// the web tip snaps to the target's centre.
				switch (targetType)
				{
					case 1:
						if (hitPart == 0)
						{
							venomChar.queueState((byte) 59);
							spidermanChar.queueState((byte) 29);
						}
						else
						{
							venomChar.queueState((byte) 62);
							spidermanChar.queueState((byte) 0);
						}
						spidermanChar.webTipX = venomChar.centerX;
						break;

					case 4:
						if (hitPart == 0)
						{
							enemySprites[targetIndex].queueState((byte) 11);
							spidermanChar.queueState((byte) 29);
						}
						else
						{
							enemySprites[targetIndex].queueState((byte) 15);
							spidermanChar.queueState((byte) 0);
						}
						spidermanChar.webTipX = enemySprites[targetIndex].centerX;
						break;
				}
			}
		}

		// venomChar's hit boxes are tested against spidermanChar, the citizens, enemies not in
		// modes 6 or 7, and the helicopters.
		if (venomChar.initialized && venomChar.kind == level.currentArea)
		{
			if (venomChar.frame.hasHitBoxes)
			{
				for (int j = 0; j < venomChar.frame.hitBoxCount; j++)
				{
					byte area = venomChar.kind;
					int cx = venomChar.centerX;
					int bx = venomChar.posX + venomChar.frame.hitBoxX[j];
					int by = venomChar.posY + venomChar.frame.hitBoxY[j];
					short bw = venomChar.frame.hitBoxW[j];
					short bh = venomChar.frame.hitBoxH[j];
					byte part;
					if ((part = spidermanChar.checkHitParts(area, cx, bx, by, bw, bh)) != -1)
					{
						venomChar.registerHit();
						int bonus = 0;
						if (!venomChar.autoStep)
						{
							if (venomChar.animState == 21 || venomChar.animState == 22 || venomChar.animState == 23 || venomChar.animState == 50 || venomChar.animState == 51 || venomChar.animState == 52 || venomChar.animState == 20 || venomChar.animState == 49)
							{
								showBubble((byte) 1, (byte) 3, gameTextImages[3], spidermanChar.centerX, spidermanChar.posY, (byte) 0, (byte) -8);
								bonus = 4;
							}
							else if (venomChar.comboCount > 4)
							{
								showBubble((byte) 1, (byte) 3, gameTextImages[3], spidermanChar.centerX, spidermanChar.posY, (byte) 0, (byte) -8);
							}
							else if (venomChar.comboCount > 2)
							{
								showBubble((byte) 1, (byte) 3, gameTextImages[2], spidermanChar.centerX, spidermanChar.posY, (byte) 0, (byte) -8);
							}
						}
						if (part == 0)
						{
							spidermanChar.queueState((byte) 26);
						}
						else
						{
							spidermanChar.queueState((byte) 55);
						}
						if (!spidermanChar.autoStep)
						{
							playSound((byte) 8);
						}
						spidermanChar.useEnergy(venomChar.group + bonus);
					}
					for (int citizenIndex = 0; citizenIndex < citizenCount; citizenIndex++)
					{
						byte citizenPart;
						if ((citizenPart = citizens[citizenIndex].checkHitParts(area, cx, bx, by, bw, bh)) != -1)
						{
							if (citizenPart == 0)
							{
								citizens[citizenIndex].queueState((byte) 2);
							}
							else
							{
								citizens[citizenIndex].queueState((byte) 6);
							}
							if (!venomChar.autoStep)
							{
								playSound((byte) 8);
							}
							// With venomChar.autoStep set, a struck free citizen gains 10 energy
							// and becomes captured.
							if (venomChar.autoStep && citizens[citizenIndex].captureState == 0)
							{
								citizens[citizenIndex].addEnergy(10);
								citizens[citizenIndex].setCaptureState((byte) 1);
							}
						}
					}
					for (int i = 0; i < enemyCount; i++)
					{
						byte enemyPart;
						// Enemies in modes 6 and 7 cannot be struck by venomChar; the same modes
						// open the creature panels above.
						if (enemySprites[i].mode != 6 && enemySprites[i].mode != 7 && (enemyPart = enemySprites[i].checkHitParts(area, cx, bx, by, bw, bh)) != -1)
						{
							venomChar.registerHit();
							int bonus = 0;
							if (!venomChar.autoStep)
							{
								if (venomChar.animState == 21 || venomChar.animState == 22 || venomChar.animState == 23 || venomChar.animState == 50 || venomChar.animState == 51 || venomChar.animState == 52 || venomChar.animState == 20 || venomChar.animState == 49)
								{
									showBubble((byte) 1, (byte) 3, gameTextImages[3], enemySprites[i].centerX, enemySprites[i].posY, (byte) 0, (byte) -8);
									bonus = 4;
								}
								else if (venomChar.comboCount > 4)
								{
									showBubble((byte) 1, (byte) 3, gameTextImages[3], enemySprites[i].centerX, enemySprites[i].posY, (byte) 0, (byte) -8);
								}
								else if (venomChar.comboCount > 2)
								{
									showBubble((byte) 1, (byte) 3, gameTextImages[2], enemySprites[i].centerX, enemySprites[i].posY, (byte) 0, (byte) -8);
								}
							}
							if (enemyPart == 0)
							{
								enemySprites[i].queueState((byte) 3);
							}
							else
							{
								enemySprites[i].queueState((byte) 8);
							}
							if (!venomChar.autoStep)
							{
								playSound((byte) 8);
								// With venomChar.autoStep clear, a struck enemy also switches to
								// variant 1, so later contact checks pair it with venomChar.
								enemySprites[i].variant = 1;
							}
							enemySprites[i].useEnergy(venomChar.group + bonus);
						}
					}
					for (int i = 0; i < helicopterCount; i++)
					{
						byte effectPart;
						if ((effectPart = helicopters[i].checkHitParts(area, cx, bx, by, bw, bh)) != -1)
						{
							if (effectPart == 0)
							{
								helicopters[i].queueState((byte) 4);
							}
							else
							{
								helicopters[i].queueState((byte) 5);
							}
							if (!venomChar.autoStep)
							{
								playSound((byte) 8);
							}
							helicopters[i].useEnergy(venomChar.group);
						}
					}
				}
			}
			if (venomChar.webActive)
			{
				// A grabbed citizen is pulled 30 pixels per frame toward venomChar and snaps next
				// to it on passing its centre. Example: a citizen 20 pixels wide at posX 40 and
				// venomChar.centerX 120 moves to 70, then 100, then 130, which passes, so it snaps
				// to 100. The grab ends early if the citizen has left its grabbed state or has a
				// state queued.
				if (venomChar.grabbing)
				{
					switch (venomChar.grabType)
					{
						case 2:
							if (venomChar.direction == 0)
							{
								if (citizens[venomChar.grabIndex].animState != 9 || citizens[venomChar.grabIndex].nextState != -1)
								{
									venomChar.grabbing = false;
									venomChar.queueState((byte) 29);
									break;
								}
								citizens[venomChar.grabIndex].posX += 30;
								if (venomChar.centerX < citizens[venomChar.grabIndex].posX + citizens[venomChar.grabIndex].frame.width)
								{
									citizens[venomChar.grabIndex].posX = venomChar.centerX - citizens[venomChar.grabIndex].frame.width;
									citizens[venomChar.grabIndex].setActive(true);
									citizens[venomChar.grabIndex].queueState((byte) 13);
									venomChar.queueState((byte) 56);
								}
							}
							else
							{
								if (citizens[venomChar.grabIndex].animState != 12 || citizens[venomChar.grabIndex].nextState != -1)
								{
									venomChar.grabbing = false;
									venomChar.queueState((byte) 0);
									break;
								}
								citizens[venomChar.grabIndex].posX -= 30;
								if (venomChar.centerX > citizens[venomChar.grabIndex].posX)
								{
									citizens[venomChar.grabIndex].posX = venomChar.centerX;
									citizens[venomChar.grabIndex].setActive(true);
									citizens[venomChar.grabIndex].queueState((byte) 10);
									venomChar.queueState((byte) 27);
								}
							}
							// The web tip follows the centre of the grabbed citizen.
							venomChar.webTipX = citizens[venomChar.grabIndex].posX + (citizens[venomChar.grabIndex].frame.width >> 1) + 0;
							venomChar.webTipY = citizens[venomChar.grabIndex].posY + (citizens[venomChar.grabIndex].frame.height >> 1);
							break;
					}
				}
				else
				{
					// No grab in progress: the web is tested against spidermanChar, the citizens
					// and the enemies with the same band rules as spidermanChar's web.
					int targetType = -1;
					int dist = 255;
					byte area;
					int originX;
					int originY;
					int length;
					int thickness;
					if (venomChar.animState != 24 && venomChar.animState != 53)
					{
						area = venomChar.kind;
						originX = venomChar.webOriginX;
						originY = venomChar.webTipY - 3;
						length = venomChar.webTipX - venomChar.webOriginX;
						thickness = 8;
					}
					else
					{
						area = venomChar.kind;
						originX = venomChar.webOriginX;
						originY = venomChar.webLowY;
						length = venomChar.webTipX - venomChar.webOriginX;
						thickness = 16;
					}
					byte part;
					// A web touching spidermanChar or any enemy sets the tip to that target and
					// picks venomChar's state by the part hit, without a grab.
					if ((part = spidermanChar.checkHitBody((byte) 1, area, originX, originY, length, thickness)) != -1)
					{
						venomChar.webTipX = spidermanChar.centerX;
						if (part == 0)
						{
							venomChar.queueState((byte) 29);
						}
						else
						{
							venomChar.queueState((byte) 0);
						}
					}
					for (int citizenIndex = 0; citizenIndex < citizenCount; citizenIndex++)
					{
						byte citizenPart;
						// Citizens compete for the nearest hit within 255 pixels of originX.
						if ((citizenPart = citizens[citizenIndex].checkHitBody((byte) 1, area, originX, originY, length, thickness)) != -1 && Math.abs(originX - citizens[citizenIndex].centerX) < dist)
						{
							targetType = 2;
							dist = Math.abs(originX - citizens[citizenIndex].centerX);
							hitPart = citizenPart;
							targetIndex = (byte) citizenIndex;
						}
					}
					for (int i = 0; i < enemyCount; i++)
					{
						byte enemyPart;
						if ((enemyPart = enemySprites[i].checkHitBody((byte) 1, area, originX, originY, length, thickness)) != -1)
						{
							venomChar.webTipX = enemySprites[i].centerX;
							if (enemyPart == 0)
							{
								venomChar.queueState((byte) 29);
							}
							else
							{
								venomChar.queueState((byte) 0);
							}
						}
					}
					// The nearest citizen hit is grabbed: its state follows the part hit, and
					// startGrab records type 2 and the index for the pulling code above.
					switch (targetType)
					{
						case 2:
							if (hitPart == 0)
							{
								citizens[targetIndex].queueState((byte) 9);
							}
							else
							{
								citizens[targetIndex].queueState((byte) 12);
							}
							venomChar.webTipX = citizens[targetIndex].centerX;
							venomChar.startGrab(hitPart, (byte) 2, targetIndex);
							break;

						case 4:
							if (hitPart == 0)
							{
								enemySprites[targetIndex].queueState((byte) 12);
							}
							else
							{
								enemySprites[targetIndex].queueState((byte) 16);
							}
							venomChar.webTipX = enemySprites[targetIndex].centerX;
							venomChar.startGrab(hitPart, (byte) 4, targetIndex);
							break;
					}
				}
			}
			else if (venomChar.grabbing && venomChar.animState != 27 && venomChar.animState != 56)
			{
				switch (venomChar.grabType)
				{
					case 2:
						citizens[venomChar.grabIndex].setActive(false);
						break;

					case 4:
						enemySprites[venomChar.grabIndex].setActive(false);
						break;
				}
				venomChar.grabbing = false;
			}
		}

		// Attacks by enemies in the shown area: iconTimer counts down, and a waiting enemy's hit
		// boxes are tested against the character of its phase.
		for (int i = 0; i < enemyCount; i++)
		{
			if (enemySprites[i].initialized && enemySprites[i].kind == level.currentArea)
			{
				if (enemySprites[i].iconTimer > 0)
				{
					enemySprites[i].iconTimer--;
				}
				if (enemySprites[i].waiting && enemySprites[i].frame.hasHitBoxes)
				{
					for (int j = 0; j < enemySprites[i].frame.hitBoxCount; j++)
					{
						byte area = enemySprites[i].kind;
						int cx = enemySprites[i].centerX;
						int bx = enemySprites[i].posX + enemySprites[i].frame.hitBoxX[j];
						int by = enemySprites[i].posY + enemySprites[i].frame.hitBoxY[j];
						short bw = enemySprites[i].frame.hitBoxW[j];
						short bh = enemySprites[i].frame.hitBoxH[j];
						byte part;
						// Phase 0 enemies strike spidermanChar and the others venomChar. The
						// reaction state is always queued, but energy is taken only from a target
						// whose autoStep is clear.
						if (enemySprites[i].phase == 0)
						{
							if ((part = spidermanChar.checkHitParts(area, cx, bx, by, bw, bh)) != -1)
							{
								if (part == 0)
								{
									spidermanChar.queueState((byte) 26);
								}
								else
								{
									spidermanChar.queueState((byte) 55);
								}
								if (!spidermanChar.autoStep)
								{
									spidermanChar.useEnergy(enemySprites[i].group);
								}
							}
						}
						else if ((part = venomChar.checkHitParts(area, cx, bx, by, bw, bh)) != -1)
						{
							if (part == 0)
							{
								venomChar.queueState((byte) 25);
							}
							else
							{
								venomChar.queueState((byte) 54);
							}
							if (!venomChar.autoStep)
							{
								venomChar.useEnergy(enemySprites[i].group);
							}
						}
					}
				}
			}
		}

		// Helicopter hit boxes are tested only against venomChar, with the same rule on energy.
		for (int i = 0; i < helicopterCount; i++)
		{
			if (helicopters[i].initialized && helicopters[i].kind == level.currentArea && helicopters[i].frame.hasHitBoxes)
			{
				for (int j = 0; j < helicopters[i].frame.hitBoxCount; j++)
				{
					byte area = helicopters[i].kind;
					int cx = helicopters[i].centerX;
					int bx = helicopters[i].posX + helicopters[i].frame.hitBoxX[j];
					int by = helicopters[i].posY + helicopters[i].frame.hitBoxY[j];
					short bw = helicopters[i].frame.hitBoxW[j];
					short bh = helicopters[i].frame.hitBoxH[j];
					byte part;
					if ((part = venomChar.checkHitParts(area, cx, bx, by, bw, bh)) != -1)
					{
						if (part == 0)
						{
							venomChar.queueState((byte) 25);
						}
						else
						{
							venomChar.queueState((byte) 54);
						}
						if (!venomChar.autoStep)
						{
							venomChar.useEnergy(helicopters[i].group);
						}
					}
				}
			}
		}

		// On side 0 captured citizens lose energy every 20 frames: 2 + ((stageLevel + 1) >> 2)
		// when in spidermanChar's area, so 3 at level 3, otherwise 1 + ((stageLevel + 1) >> 3), so
		// 2 at level 7. A citizen at 0 energy or below is removed.
		if (playerSide == 0)
		{
			for (int citizenIndex = 0; citizenIndex < citizenCount; citizenIndex++)
			{
				if (citizens[citizenIndex].initialized)
				{
					if (citizens[citizenIndex].captureState == 1)
					{
						if (stateTimer % 20 == 0)
						{
							if (citizens[citizenIndex].kind == spidermanChar.kind)
							{
								citizens[citizenIndex].useEnergy(2 + ((stageLevel + 1) >> 2));
							}
							else
							{
								citizens[citizenIndex].useEnergy(1 + ((stageLevel + 1) >> 3));
							}
							if (citizens[citizenIndex].energy <= 0)
							{
								citizens[citizenIndex].initialized = false;
							}
						}
						// A one-time warning sound plays when energy drops below a third of
						// maxEnergy, for example below 10 of 30.
						if (citizens[citizenIndex].energy < citizens[citizenIndex].maxEnergy / 3 && !citizens[citizenIndex].warned)
						{
							citizens[citizenIndex].warned = true;
							if (citizens[citizenIndex].mode == 2)
							{
								playSound((byte) 5);
							}
							else
							{
								playSound((byte) 1);
							}
						}
					}
					else if (citizens[citizenIndex].captureState == 2 && bubbleTimers[0] <= 0)
					{
						citizens[citizenIndex].setCaptureState((byte) 0);
						citizens[citizenIndex].captureCooldown = 50;
					}
				}
			}
		}

		// When spidermanChar changes area, the camera target becomes the entry point of the area
		// change. It is venomChar's entry point instead when spidermanChar.autoStep is clear and
		// it entered the area venomChar was last in.
		if (spidermanChar.areaChanged)
		{
			spidermanChar.applyAreaChange();
			spidermanChar.areaChanged = false;
			if (!spidermanChar.autoStep && spidermanChar.kind == venomChar.lastArea)
			{
				cameraTargetX = venomChar.areaEntryX;
				cameraTargetY = venomChar.areaEntryY;
			}
			else
			{
				cameraTargetX = spidermanChar.areaEntryX;
				cameraTargetY = spidermanChar.areaEntryY;
			}
			// With venomChar.autoStep set, venomChar follows into the same area at once when its
			// warpCooldown is -1 or it was waiting; either way it gets a 30-frame warpCooldown.
			if (venomChar.autoStep)
			{
				if (venomChar.warpCooldown == -1 || venomChar.waitTicks > 0)
				{
					venomChar.waitTicks = 0;
					venomChar.followArea(spidermanChar.areaTarget, spidermanChar.areaTargetX, spidermanChar.areaTargetY);
				}
				venomChar.warpCooldown = 30;
			}
		}

		// Same hand-off when venomChar changes area, with the two roles swapped.
		if (venomChar.areaChanged)
		{
			venomChar.applyAreaChange();
			venomChar.areaChanged = false;
			if (!venomChar.autoStep && venomChar.kind == spidermanChar.lastArea)
			{
				cameraTargetX = spidermanChar.areaEntryX;
				cameraTargetY = spidermanChar.areaEntryY;
			}
			else
			{
				cameraTargetX = venomChar.areaEntryX;
				cameraTargetY = venomChar.areaEntryY;
			}
			if (spidermanChar.autoStep)
			{
				if (spidermanChar.warpCooldown == -1 || spidermanChar.waitTicks > 0)
				{
					spidermanChar.waitTicks = 0;
					spidermanChar.followArea(venomChar.areaTarget, venomChar.areaTargetX, venomChar.areaTargetY);
				}
				spidermanChar.warpCooldown = 30;
			}
		}
	}

	/**
	 * The clearing that starts updateGame, used on frames where updateGame does not run.
	 */
	private void clearMoves()
	{
		for (int i = 0; i < moveFlags.length; i++)
		{
			for (int j = 0; j < moveFlags[i].length; j++)
			{
				moveFlags[i][j] = false;
			}
		}
	}

	/**
	 * During a talk panel, the world keeps running for the first five frames when panelMode is 0 or
	 * 1, then stops. The movement flags are cleared so no input carries into play.
	 */
	private void updateCamera()
	{
		if (stateTimer < 5 && panelMode < 2)
		{
			updateGame();
			return;
		}
		clearMoves();
	}

	/**
	 * Starts a floating picture in slot index, centred on x, y and moved by dx, dy per frame for
	 * duration frames. Example: dy -8 for 10 frames raises it 80 pixels. A new picture replaces
	 * whatever the slot showed.
	 */
	final void showBubble(byte index, byte duration, Image img, int x, int y, byte dx, byte dy)
	{
		bubbleTimers[index] = duration;
		bubbleImages[index] = img;
		bubbleX[index] = x - (img.getWidth() >> 1);
		bubbleY[index] = y - (img.getHeight() >> 1);
		bubbleDx[index] = dx;
		bubbleDy[index] = dy;
	}

	/**
	 * Sets the view size and its halves and puts the camera and its goal at 0, 0, so the first
	 * drawWorld frame eases in from the top-left corner.
	 */
	private void setViewport(int w, int h)
	{
		viewWidth = w;
		viewHeight = h;
		halfViewWidth = w >> 1;
		halfViewHeight = h >> 1;
		cameraX = 0;
		cameraY = 0;
		cameraTargetXSmooth = 0;
		cameraTargetYSmooth = 0;
	}

	/**
	 * Clears the whole back buffer to one colour and resets the clip, which the draws that follow
	 * rely on.
	 */
	private void fillBackground(int color)
	{
		backGraphics.setColor(color);
		backGraphics.setClip(0, 0, screenWidth, screenHeight);
		backGraphics.fillRect(0, 0, screenWidth, screenHeight);
	}

	/**
	 * Sets the screen offset added to every world-space draw.
	 */
	private void setCameraPos(int x, int y)
	{
		offsetX = x;
		offsetY = y;
	}

	/**
	 * Moves the camera half the remaining gap per frame. Example: from 0 toward 100 it goes 50,
	 * 75, 87, 93, 96, 98, 99; a positive gap of 1 shifts to 0, so it settles one pixel short,
	 * while a gap of -1 closes.
	 */
	final void smoothCamera()
	{
		if (cameraX != cameraTargetXSmooth)
		{
			cameraX += (cameraTargetXSmooth - cameraX) >> 1;
		}
		if (cameraY != cameraTargetYSmooth)
		{
			cameraY += (cameraTargetYSmooth - cameraY) >> 1;
		}
	}

	/**
	 * Sets the camera goal so px, py sits mid-view, clamped to the level. Example: level 480 wide,
	 * view 176, px 450 gives 362, and 362 + 176 passes 480, so the goal becomes 304. With
	 * immediate set the camera jumps there.
	 */
	final void moveCamera(int px, int py, boolean immediate)
	{
		cameraTargetXSmooth = px - halfViewWidth;
		cameraTargetYSmooth = py - halfViewHeight;
		if (cameraTargetXSmooth < 0)
		{
			cameraTargetXSmooth = 0;
		}
		else if (cameraTargetXSmooth + viewWidth > level.pixelWidth)
		{
			cameraTargetXSmooth = level.pixelWidth - viewWidth;
		}
		if (cameraTargetYSmooth < 0)
		{
			cameraTargetYSmooth = 0;
		}
		else if (cameraTargetYSmooth + viewHeight > level.pixelHeight)
		{
			cameraTargetYSmooth = level.pixelHeight - viewHeight;
		}
		if (immediate)
		{
			cameraX = cameraTargetXSmooth;
			cameraY = cameraTargetYSmooth;
		}
	}

	/**
	 * True only for points strictly inside the rectangle; points on its edges count as outside.
	 */
	final boolean inRect(int rx, int ry, int rw, int rh, int px, int py)
	{
		if (py > ry && py < ry + rh && px > rx && px < rx + rw)
		{
			return true;
		}
		return false;
	}

	/**
	 * True when a world-space box lies completely outside the current view; a box touching the
	 * view edge counts as inside.
	 */
	private boolean outsideView(int x, int y, int w, int h)
	{
		if (x > cameraX + viewWidth)
		{
			return true;
		}
		if (x + w < cameraX)
		{
			return true;
		}
		if (y > cameraY + viewHeight)
		{
			return true;
		}
		if (y + h < cameraY)
		{
			return true;
		}
		return false;
	}

	/**
	 * Axis-aligned overlap test with edges that only touch counting as apart. A negative first
	 * width is flipped: ax 50 with aw -20 becomes ax 30 with aw 20.
	 */
	final boolean overlaps(int ax, int ay, int aw, int ah, int bx, int by, int bw, int bh)
	{
		if (aw < 0)
		{
			ax -= aw = -aw;
		}
		if (ay < by + bh && ay + ah > by && ax < bx + bw && ax + aw > bx)
		{
			return true;
		}
		return false;
	}

	/**
	 * Language menu: one row per language at 20-pixel steps from y 60 with a bar behind the chosen
	 * one, and the soft key labels for that language at the bottom corners.
	 */
	private void drawMenuMain()
	{
		fillBackground(8022);
		backGraphics.setColor(16711680);
		backGraphics.fillRect(0, 60 + 20 * menuSelection - 3, screenWidth, 11);
		for (int i = 0; i < Texts.languageMenu[0].length; i++)
		{
			BitmapFont.instance.drawString(Texts.languageMenu[0][i], screenWidth >> 1, 60 + 20 * i, (byte) 2, 16777215);
		}
		BitmapFont.instance.drawString(Texts.languageMenu[1][menuSelection], 3, screenHeight - 7, (byte) 0, 16777215);
		BitmapFont.instance.drawString(Texts.languageMenu[2][menuSelection], screenWidth - 3, screenHeight - 7, (byte) 1, 16777215);
	}

	/**
	 * Splash: both logos, covered by black bars 12 pixels tall that shrink by one pixel every two
	 * frames; from stateTimer 24 on the bars have no height left and the logos show fully.
	 */
	private void drawSplash()
	{
		backGraphics.setColor(0);
		backGraphics.setClip(0, 0, screenWidth, screenHeight);
		backGraphics.fillRect(0, 0, screenWidth, screenHeight);
		backGraphics.drawImage(logoImages[0], screenWidth - logoImages[0].getWidth() >> 1, 30, anchorFlags);
		backGraphics.drawImage(logoImages[1], screenWidth - logoImages[1].getWidth() >> 1, 130, anchorFlags);
		for (int i = 0; i < 7; i++)
		{
			backGraphics.fillRect(0, 25 + i * 12, screenWidth, 12 - (stateTimer >> 1));
			backGraphics.fillRect(0, 105 + i * 12, screenWidth, 12 - (stateTimer >> 1));
		}
	}

	/**
	 * Credits page: texts 11 and 12 and two fixed lines, between the header and footer bars that
	 * most menu screens share.
	 */
	private void drawCredits()
	{
		fillBackground(8022);
		BitmapFont.instance.drawString(Texts.get(11), screenWidth >> 1, (screenHeight >> 1) - 65, (byte) 2, 16777215);
		BitmapFont.instance.drawString(Texts.get(12), screenWidth >> 1, (screenHeight >> 1) - 65 + 10, (byte) 2, 16777215);
		BitmapFont.instance.drawString("TitleHomepage.example", screenWidth >> 1, (screenHeight >> 1) - 65 + 10 + 20, (byte) 2, 16777215);
		BitmapFont.instance.drawString("PUBLISHERPORTAL.EXAMPLE", screenWidth >> 1, (screenHeight >> 1) + 35, (byte) 2, 16777215);
		backGraphics.setClip(0, 0, screenWidth, screenHeight);
		backGraphics.setColor(10291213);
		backGraphics.fillRect(0, 0, screenWidth, 9);
		backGraphics.fillRect(0, screenHeight - 9, screenWidth, 9);
		BitmapFont.instance.drawString("Ultimate Spider-Man", screenWidth >> 1, 2, (byte) 2, 16777215);
		BitmapFont.instance.drawString("Ultimate Spider-Man", screenWidth >> 1, screenHeight - 7, (byte) 2, 16777215);
	}

	/**
	 * Title picture with text 10 blinking, shown on 4 frames of every 6.
	 */
	private void drawLogo()
	{
		fillBackground(0);
		backGraphics.drawImage(titleImage, 0, 0, anchorFlags);
		if (stateTimer % 6 < 4)
		{
			BitmapFont.instance.drawString(Texts.get(10), screenWidth >> 1, screenHeight - 10, (byte) 2, 16777215);
		}
	}

	/**
	 * Main menu: the picture and its mirror form the top, the labels sit at 14-pixel steps from y
	 * 95, and the selected label gets a box with lines running to both screen edges.
	 */
	private void drawMainMenu()
	{
		fillBackground(8022);
		backGraphics.drawImage(menuImages[0], 21, 12, anchorFlags);
		drawImageFlipped(menuImages[0], 21 + menuImages[0].getWidth(), 12);
		backGraphics.drawImage(menuImages[1], 14, 26, anchorFlags);
		char[] chars = menuLabels[menuSelection].toCharArray();
		int textWidth = BitmapFont.instance.stringWidth(chars, null, chars.length, 0);
		// left is the x where the selected label starts, centring it.
		int left = (screenWidth >> 1) - (textWidth >> 1);
		// During the slide-out (menuAction 2) the box and every label move down by stateTimer;
		// once stateTimer reaches 100 they are no longer drawn.
		int baseY = 95 + menuSelection * 14;
		if (stateTimer < 100)
		{
			if (menuAction == 2)
			{
				baseY += stateTimer;
			}
			backGraphics.setColor(10291213);
			backGraphics.fillRect(left - 3, baseY - 2, textWidth + 7, 9);
			backGraphics.setColor(16711680);
			backGraphics.drawLine(left - 4, baseY - 4, left - 4 + textWidth + 8, baseY - 4);
			backGraphics.drawLine(left - 4, baseY - 4 + 12, left - 4 + textWidth + 8, baseY - 4 + 12);
			backGraphics.drawLine(0, baseY + 2, left - 4, baseY + 2);
			backGraphics.drawLine(left - 4 + textWidth + 8, baseY + 2, screenWidth, baseY + 2);
			for (int i = 0; i < menuLabels.length; i++)
			{
				BitmapFont.instance.drawString(menuLabels[i], screenWidth >> 1, 95 + i * 14 + stateTimer, (byte) 2, 16777215);
			}
			backGraphics.setClip(0, 0, screenWidth, screenHeight);
		}
		backGraphics.setColor(10291213);
		backGraphics.fillRect(0, 0, screenWidth, 9);
		backGraphics.fillRect(0, screenHeight - 9, screenWidth, 9);
		backGraphics.drawImage(menuLogo, 63, screenHeight - 7, anchorFlags);
		drawFooterLabel((byte) 1, Texts.get(56));
	}

	/**
	 * Character select. The choice line shows text 14 or 15 with arrows, and two pictures sit at
	 * the screen edges; during the slide-out they move away by stateTimer pixels each frame.
	 */
	private void drawCharacterSelect()
	{
		fillBackground(8022);
		backGraphics.drawImage(menuImages[0], 21, 12, anchorFlags);
		drawImageFlipped(menuImages[0], 21 + menuImages[0].getWidth(), 12);
		if (menuAction == 3)
		{
			backGraphics.drawImage(menuImages[1], 14, 26, anchorFlags);
			BitmapFont.instance.drawString(Texts.get(13), screenWidth >> 1, 87, (byte) 2, 16777215);
			BitmapFont.instance.drawString(menuSelection == 1 ? Texts.get(14) : Texts.get(15), screenWidth >> 1, 98, (byte) 2, 16777215);
			drawSelectArrow(48, 97, 0, menuSelection == 0);
			drawSelectArrow(120, 97, 1, menuSelection == 0);
		}
		backGraphics.setClip(0, 0, screenWidth, screenHeight);
		if (menuSelection == 0)
		{
			backGraphics.drawImage(panelImages[1], 0 - stateTimer, 100, anchorFlags);
			backGraphics.drawImage(characterMenuImages[0], screenWidth - characterMenuImages[0].getWidth() + stateTimer, 133, anchorFlags);
		}
		else
		{
			backGraphics.drawImage(characterMenuImages[1], 0 - stateTimer, 133, anchorFlags);
			backGraphics.drawImage(panelImages[0], screenWidth - panelImages[0].getWidth() + stateTimer, 100, anchorFlags);
		}
		backGraphics.setColor(10291213);
		backGraphics.fillRect(0, 0, screenWidth, 9);
		backGraphics.fillRect(0, screenHeight - 9, screenWidth, 9);
		backGraphics.drawImage(menuLogo, 63, screenHeight - 7, anchorFlags);
		drawFooterLabel((byte) 1, Texts.get(56));
		drawFooterLabel((byte) 2, Texts.get(16));
	}

	/**
	 * Overwrite question: texts 17 and 18 in a band below the middle, with text 20 or 19 between
	 * arrows for menuSelection 0 or 1.
	 */
	private void drawConfirmNewGame()
	{
		fillBackground(8022);
		backGraphics.drawImage(menuImages[0], 21, 12, anchorFlags);
		drawImageFlipped(menuImages[0], 21 + menuImages[0].getWidth(), 12);
		backGraphics.drawImage(menuImages[1], 14, 26, anchorFlags);
		int boxY = (screenHeight >> 1) + 10;
		backGraphics.setColor(11387);
		backGraphics.fillRect(0, boxY, screenWidth, 50);
		backGraphics.setColor(16711680);
		backGraphics.drawLine(0, boxY, screenWidth, boxY);
		backGraphics.drawLine(0, boxY + 50, screenWidth, boxY + 50);
		BitmapFont.instance.drawString(new StringBuffer().append(Texts.get(17)).append("\n").append(Texts.get(18)).toString(), screenWidth >> 1, boxY + 9, (byte) 2, 16777215);
		drawSelectArrow((screenWidth >> 1) - 20, boxY + 9 + 10 + 16 + 7, 0, menuSelection == 1);
		drawSelectArrow((screenWidth >> 1) + 13, boxY + 9 + 10 + 16 + 7, 1, menuSelection == 1);
		BitmapFont.instance.drawString(menuSelection == 0 ? Texts.get(20) : Texts.get(19), screenWidth >> 1, boxY + 9 + 10 + 17 + 7, (byte) 2, 16777215);
		backGraphics.setClip(0, 0, screenWidth, screenHeight);
		backGraphics.setColor(10291213);
		backGraphics.fillRect(0, 0, screenWidth, 9);
		backGraphics.fillRect(0, screenHeight - 9, screenWidth, 9);
		backGraphics.drawImage(menuLogo, 63, screenHeight - 7, anchorFlags);
		drawFooterLabel((byte) 2, Texts.get(16));
		drawFooterLabel((byte) 1, Texts.get(56));
	}

	/**
	 * Notice that no run is saved: the continue label is framed like a selection and text 21 shown
	 * under it.
	 */
	final void drawNoSaveNotice()
	{
		fillBackground(8022);
		backGraphics.drawImage(menuImages[0], 21, 12, anchorFlags);
		drawImageFlipped(menuImages[0], 21 + menuImages[0].getWidth(), 12);
		backGraphics.drawImage(menuImages[1], 14, 26, anchorFlags);
		char[] chars = menuLabels[1].toCharArray();
		int textWidth = BitmapFont.instance.stringWidth(chars, null, chars.length, 0);
		int left = (screenWidth >> 1) - (textWidth >> 1);
		backGraphics.setColor(11387);
		backGraphics.fillRect(0, 97 + 14, screenWidth, screenHeight - 9 - (97 + 14));
		backGraphics.setColor(10291213);
		backGraphics.fillRect(left - 3, 93 + 14, textWidth + 7, 9);
		backGraphics.setColor(16711680);
		backGraphics.drawLine(left - 4, 91 + 14, left - 4 + textWidth + 8, 91 + 14);
		backGraphics.drawLine(left - 4, 103 + 14, left - 4 + textWidth + 8, 103 + 14);
		backGraphics.drawLine(0, 97 + 14, left - 4, 97 + 14);
		backGraphics.drawLine(left - 4 + textWidth + 8, 97 + 14, screenWidth, 97 + 14);
		BitmapFont.instance.drawString(menuLabels[1], screenWidth >> 1, 93 + 14 + 2, (byte) 2, 16777215);
		BitmapFont.instance.drawString(Texts.get(21), screenWidth >> 1, 130, (byte) 2, 16777215);
		backGraphics.setClip(0, 0, screenWidth, screenHeight);
		backGraphics.setColor(10291213);
		backGraphics.fillRect(0, 0, screenWidth, 9);
		backGraphics.fillRect(0, screenHeight - 9, screenWidth, 9);
		backGraphics.drawImage(menuLogo, 63, screenHeight - 7, anchorFlags);
		drawFooterLabel((byte) 2, Texts.get(16));
	}

	/**
	 * Exit animation: the pictures and a line down the middle drop by stateTimer pixels and
	 * disappear once they would reach the footer bar.
	 */
	private void drawMenuExit()
	{
		fillBackground(8022);
		if (12 + stateTimer < screenHeight - 9)
		{
			backGraphics.drawImage(menuImages[0], 21, 12 + stateTimer, anchorFlags);
			drawImageFlipped(menuImages[0], 21 + menuImages[0].getWidth(), 12 + stateTimer);
			backGraphics.setColor(13966629);
			backGraphics.drawLine(screenWidth >> 1, 0, screenWidth >> 1, 28 + stateTimer);
		}
		backGraphics.setColor(10291213);
		backGraphics.fillRect(0, 0, screenWidth, 9);
		backGraphics.fillRect(0, screenHeight - 9, screenWidth, 9);
		backGraphics.drawImage(menuLogo, 63, screenHeight - 7, anchorFlags);
	}

	/**
	 * High scores of the side picked by menuSelection, listed 10 pixels apart from y 135.
	 */
	private void drawHighScores()
	{
		fillBackground(8022);
		backGraphics.drawImage(menuImages[0], 21, 12, anchorFlags);
		drawImageFlipped(menuImages[0], 21 + menuImages[0].getWidth(), 12);
		backGraphics.drawImage(menuImages[1], 14, 26, anchorFlags);
		char[] chars = menuLabels[2].toCharArray();
		int textWidth = BitmapFont.instance.stringWidth(chars, null, chars.length, 0);
		int left = (screenWidth >> 1) - (textWidth >> 1);
		backGraphics.setColor(11387);
		backGraphics.fillRect(0, 97, screenWidth, screenHeight - 9 - 97);
		backGraphics.setColor(10291213);
		backGraphics.fillRect(left - 3, 93, textWidth + 7, 9);
		backGraphics.setColor(16711680);
		backGraphics.drawLine(left - 4, 91, left - 4 + textWidth + 8, 91);
		backGraphics.drawLine(left - 4, 103, left - 4 + textWidth + 8, 103);
		backGraphics.drawLine(0, 97, left - 4, 97);
		backGraphics.drawLine(left - 4 + textWidth + 8, 97, screenWidth, 97);
		BitmapFont.instance.drawString(menuLabels[2], screenWidth >> 1, 93 + 2, (byte) 2, 16777215);
		char[] labelChars = Texts.get(14).toCharArray();
		int arrowOffset = BitmapFont.instance.stringWidth(labelChars, null, labelChars.length, 0);
		// The arrows bracket the side label: with a 176-pixel screen and a 40-pixel label the left
		// arrow goes at (-18 + 136) >> 1 = 59.
		drawSelectArrow(-18 + (screenWidth - arrowOffset) >> 1, 119, 0, menuSelection == 0);
		drawSelectArrow(8 + (screenWidth + arrowOffset) >> 1, 119, 1, menuSelection == 0);
		BitmapFont.instance.drawString(menuSelection == 0 ? Texts.get(14) : Texts.get(15), screenWidth >> 1, 120, (byte) 2, 16777215);
		for (int i = 0; i < highScores[menuSelection].length; i++)
		{
			BitmapFont.instance.drawString(new StringBuffer().append(i + 1).append(".").toString(), (screenWidth >> 1) - 25, 135 + i * 10, (byte) 0, 16777215);
			BitmapFont.instance.drawString(new StringBuffer().append(highScores[menuSelection][i]).append("").toString(), (screenWidth >> 1) - 25 + 13, 135 + i * 10, (byte) 0, 16777215);
		}
		backGraphics.setClip(0, 0, screenWidth, screenHeight);
		backGraphics.setColor(10291213);
		backGraphics.fillRect(0, 0, screenWidth, 9);
		backGraphics.fillRect(0, screenHeight - 9, screenWidth, 9);
		backGraphics.drawImage(menuLogo, 63, screenHeight - 7, anchorFlags);
		drawFooterLabel((byte) 2, Texts.get(16));
	}

	/**
	 * Help menu: main labels 0 to 2, then label 4 with the three help pages listed under it, the
	 * chosen page marked with a bar.
	 */
	final void drawHelpMenu()
	{
		fillBackground(8022);
		backGraphics.drawImage(menuImages[0], 21, 12, anchorFlags);
		drawImageFlipped(menuImages[0], 21 + menuImages[0].getWidth(), 12);
		backGraphics.drawImage(menuImages[1], 14, 26, anchorFlags);
		char[] chars = menuLabels[4].toCharArray();
		int textWidth = BitmapFont.instance.stringWidth(chars, null, chars.length, 0);
		int left = (screenWidth >> 1) - (textWidth >> 1);
		backGraphics.setColor(11387);
		backGraphics.fillRect(0, 139, screenWidth, screenHeight - 9 - 139);
		backGraphics.setColor(10291213);
		backGraphics.fillRect(left - 3, 139 - 4, textWidth + 7, 9);
		backGraphics.setColor(16711680);
		backGraphics.drawLine(left - 4, 133, left - 4 + textWidth + 8, 133);
		backGraphics.drawLine(left - 4, 145, left - 4 + textWidth + 8, 145);
		backGraphics.drawLine(0, 139, left - 4, 139);
		backGraphics.drawLine(left - 4 + textWidth + 8, 139, screenWidth, 139);
		backGraphics.setClip(0, 0, screenWidth, screenHeight);
		backGraphics.setColor(2513850);
		backGraphics.fillRect(0, 151 + menuSelection * 14 + 5 - 3, screenWidth, 11);
		// The loop stops after the help block, so labels 5 and 6 are not drawn.
		for (int i = 0; i < menuLabels.length; i++)
		{
			if (i != 3)
			{
				BitmapFont.instance.drawString(menuLabels[i], screenWidth >> 1, 95 + i * 14, (byte) 2, 16777215);
			}
			else
			{
				BitmapFont.instance.drawString(menuLabels[4], screenWidth >> 1, 95 + i * 14, (byte) 2, 16777215);
				for (int j = 0; j < subMenuLabels.length; j++)
				{
					BitmapFont.instance.drawString(new StringBuffer().append(subMenuLabels[j]).append("").toString(), screenWidth >> 1, 95 + i * 14 + j * 14 + 14 + 5, (byte) 2, 16777215);
				}
				break;
			}
		}
		backGraphics.setClip(0, 0, screenWidth, screenHeight);
		backGraphics.setColor(10291213);
		backGraphics.fillRect(0, 0, screenWidth, 9);
		backGraphics.fillRect(0, screenHeight - 9, screenWidth, 9);
		backGraphics.drawImage(menuLogo, 63, screenHeight - 7, anchorFlags);
		drawFooterLabel((byte) 1, Texts.get(56));
		drawFooterLabel((byte) 2, Texts.get(16));
	}

	/**
	 * Help text screen: the scrolled text, on page 2 the illustrations at their precomputed
	 * heights, a scrollbar when the text overflows, and bars masking the text above and below its
	 * area.
	 */
	final void drawHelpText()
	{
		fillBackground(8022);
		TextViewer.instance.draw(3, 18);
		if (helpPage == 2)
		{
			int scrollY = TextViewer.instance.topLine * TextViewer.instance.lineHeight;
			if (hudPositions == null)
			{
				// positions of the six illustrations, found by the blank-line markers in the text
				hudPositions = new short[6];
				int searchFrom = 0;
				for (int i = 0; i < 6; i++)
				{
					hudPositions[i] = (short) helpText2.indexOf("\n\n\n\n", searchFrom);
					searchFrom = hudPositions[i] + 8;
				}
				short segmentStart = 0;
				// Each illustration's y is the wrapped line count of the text before its marker,
				// plus the previous total minus 2, times lineHeight, plus 20. Example: 5 lines,
				// then 3 more, with lineHeight 9, give 5 * 9 + 20 = 65 and (3 + 5 - 2) * 9 + 20 =
				// 74.
				for (int i = 0; i < 6; i++)
				{
					byte lines = BitmapFont.instance.drawWrapped(helpText2.substring(segmentStart, hudPositions[i]), 0, 0, screenWidth - 15, -1, (byte) 0, 0, 16777215);
					segmentStart = hudPositions[i];
					hudPositions[i] = lines;
					if (i > 0)
					{
						hudPositions[i] += hudPositions[i - 1] - 2;
					}
				}
				for (int i = 0; i < 6; i++)
				{
					hudPositions[i] *= TextViewer.instance.lineHeight;
					hudPositions[i] += 20;
				}
			}

			// Illustrations move with the scroll position of the text.
			int lifeY = hudPositions[0] - scrollY;
			int timeY = hudPositions[1] - scrollY;
			int buttonY = hudPositions[2] - scrollY;
			int spiderY = hudPositions[3] - scrollY;
			int venomY = hudPositions[4] - scrollY;
			int barY = hudPositions[5] - scrollY;
			backGraphics.setClip(0, 0, screenWidth, screenHeight);
			backGraphics.drawImage(gameInfoImages[1], 5, lifeY - 2, anchorFlags);
			backGraphics.drawImage(gameInfoImages[3], 5, timeY, anchorFlags);
			BitmapFont.instance.drawString("00:00", 18, timeY + 3, (byte) 0, 9633792);
			backGraphics.setClip(16, lifeY + 1, 7, 7);
			backGraphics.drawImage(gameInfoImages[0], 16, lifeY + 1, anchorFlags);
			backGraphics.setClip(24, lifeY + 1, 7, 7);
			backGraphics.drawImage(gameInfoImages[0], 17, lifeY + 1, anchorFlags);
			backGraphics.setClip(0, 0, screenWidth, screenHeight);
			backGraphics.setColor(16711680);
			backGraphics.drawRect(5, buttonY, progressBarWidth, 10);
			BitmapFont.instance.drawString(Texts.get(25), 8, buttonY + 3, (byte) 0, 16777215);
			backGraphics.setClip(0, 0, screenWidth, screenHeight);
			int[] spiderPartX = new int[]{1, 5, 6, 4, 0, 13, 21, 11, 4, 0, 0};
			int[] spiderPartY = new int[]{23, 26, 19, 16, 16, 23, 23, 16, 9, 8, 2};
			backGraphics.drawImage(hudGaugeImages[11], 5, spiderY + 1, anchorFlags);
			for (int i = 11; i > 0; i--)
			{
				backGraphics.drawImage(hudGaugeImages[i - 1], spiderPartX[i - 1] + 5, spiderY + spiderPartY[i - 1], anchorFlags);
			}
			backGraphics.setColor(9560319);
			backGraphics.drawLine(5, spiderY - 3, 31, spiderY + 28);
			backGraphics.setColor(44783);
			backGraphics.drawLine(5, spiderY - 2, 30, spiderY + 28);
			backGraphics.setColor(44783);
			backGraphics.drawLine(5, spiderY - 1, 29, spiderY + 28);
			int[] venomPartX = new int[]{24, 17, 22, 15, 19, 11, 13, 5, 4, 2, 1};
			int[] venomPartY = new int[]{27, 24, 19, 21, 13, 20, 13, 19, 8, 21, 6};
			backGraphics.drawImage(hudGaugeImages[23], 5, venomY + 1, anchorFlags);
			for (int i = 11; i > 0; i--)
			{
				backGraphics.drawImage(hudGaugeImages[12 + i - 1], venomPartX[i - 1] + 5, venomY + venomPartY[i - 1], anchorFlags);
			}
			backGraphics.setColor(16774795);
			backGraphics.drawLine(5, venomY + 31, 28, venomY + 31);
			backGraphics.setColor(16170240);
			backGraphics.drawLine(5, venomY + 32, 28, venomY + 32);
			backGraphics.drawLine(5, venomY + 33, 28, venomY + 33);
			backGraphics.setClip(0, 0, screenWidth, screenHeight);
			backGraphics.setColor(0);
			backGraphics.fillRect(5, barY, 30, 5);
			backGraphics.setColor(16771113);
			backGraphics.fillRect(5, barY, 15, 5);
			backGraphics.setColor(16777215);
			backGraphics.drawRect(5, barY, 30, 5);
		}
		// Scrollbar thumb: with 30 lines, 15 visible and topLine 15 it sits at 38 + 132 * 15 / 16
		// = 161.
		if (TextViewer.instance.lineCount - TextViewer.instance.visibleLines > 0)
		{
			backGraphics.setClip(0, 0, screenWidth, screenHeight);
			backGraphics.setColor(8228038);
			backGraphics.drawRect(screenWidth - 10, 38, 5, 147);
			backGraphics.fillRect(screenWidth - 10, 38 + 132 * TextViewer.instance.topLine / (1 + TextViewer.instance.lineCount - TextViewer.instance.visibleLines), 5, 15);
		}
		backGraphics.setClip(0, 0, screenWidth, screenHeight);
		backGraphics.setColor(10291213);
		backGraphics.fillRect(0, 0, screenWidth, 9);
		backGraphics.setColor(10291213);
		backGraphics.fillRect(0, screenHeight - 9, screenWidth, 9);
		backGraphics.drawImage(menuLogo, 63, screenHeight - 7, anchorFlags);
		BitmapFont.instance.drawString(Texts.get(7), screenWidth >> 1, 2, (byte) 2, 16777215);
		backGraphics.setClip(0, 0, screenWidth, screenHeight);
		backGraphics.setColor(8022);
		// Background-coloured bars cover text scrolled outside the viewing area above and below.
		backGraphics.fillRect(2, 9, TextViewer.instance.width, 18 - (TextViewer.instance.scrollOffset() >> 1) - 9);
		backGraphics.fillRect(2, 18 + TextViewer.instance.height - TextViewer.instance.scrollOffset(), TextViewer.instance.width, screenHeight - 9 - (18 + TextViewer.instance.height - TextViewer.instance.scrollOffset()));
		drawFooterLabel((byte) 2, Texts.get(16));
	}

	/**
	 * About screen: scrolled text with the same scrollbar and masking bars as the help text.
	 */
	final void drawAboutText()
	{
		fillBackground(8022);
		backGraphics.setColor(10291213);
		backGraphics.fillRect(0, 0, screenWidth, 9);
		backGraphics.fillRect(0, screenHeight - 9, screenWidth, 9);
		backGraphics.drawImage(menuLogo, 63, screenHeight - 7, anchorFlags);
		backGraphics.setClip(0, 0, screenWidth, screenHeight);
		if (TextViewer.instance.lineCount - TextViewer.instance.visibleLines > 0)
		{
			backGraphics.setColor(8228038);
			backGraphics.drawRect(screenWidth - 10, 38, 5, 147);
			backGraphics.fillRect(screenWidth - 10, 38 + 132 * TextViewer.instance.topLine / (1 + TextViewer.instance.lineCount - TextViewer.instance.visibleLines), 5, 15);
		}
		BitmapFont.instance.drawString(Texts.get(8), screenWidth >> 1, 2, (byte) 2, 16777215);
		TextViewer.instance.draw(3, 18);
		backGraphics.setClip(0, 0, screenWidth, screenHeight);
		backGraphics.setColor(8022);
		backGraphics.fillRect(2, 18 - TextViewer.instance.scrollOffset(), TextViewer.instance.width, TextViewer.instance.scrollOffset() >> 1);
		backGraphics.fillRect(2, 18 + TextViewer.instance.height - TextViewer.instance.scrollOffset(), TextViewer.instance.width, TextViewer.instance.scrollOffset() >> 1);
		drawFooterLabel((byte) 2, Texts.get(16));
	}

	/**
	 * Sound options: main labels 0 to 3, then the sound row with its icon, arrows and the on or
	 * off text, with the options label framed.
	 */
	final void drawSoundOptions()
	{
		fillBackground(8022);
		backGraphics.drawImage(menuImages[0], 21, 12, anchorFlags);
		drawImageFlipped(menuImages[0], 21 + menuImages[0].getWidth(), 12);
		backGraphics.drawImage(menuImages[1], 14, 26, anchorFlags);
		char[] chars = menuLabels[3].toCharArray();
		int textWidth = BitmapFont.instance.stringWidth(chars, null, chars.length, 0);
		int left = (screenWidth >> 1) - (textWidth >> 1);
		backGraphics.setColor(11387);
		backGraphics.fillRect(0, 139, screenWidth, screenHeight - 9 - 139);
		backGraphics.setColor(2513850);
		backGraphics.fillRect(0, 158, screenWidth, 11);
		backGraphics.setColor(10291213);
		backGraphics.fillRect(left - 3, 139 - 4, textWidth + 7, 9);
		backGraphics.setColor(16711680);
		backGraphics.drawLine(left - 4, 133, left - 4 + textWidth + 8, 133);
		backGraphics.drawLine(left - 4, 145, left - 4 + textWidth + 8, 145);
		backGraphics.drawLine(0, 139, left - 4, 139);
		backGraphics.drawLine(left - 4 + textWidth + 8, 139, screenWidth, 139);
		for (int i = 0; i < menuLabels.length - 1; i++)
		{
			if (i != 4)
			{
				BitmapFont.instance.drawString(menuLabels[i], screenWidth >> 1, 95 + i * 14, (byte) 2, 16777215);
			}
			else
			{
				backGraphics.setClip(23, 104 + i * 14, 10, 8);
				backGraphics.drawImage(optionIcon, 23, 104 + i * 14, anchorFlags);
				drawSelectArrow(114, 104 + i * 14, 0, soundOn);
				drawSelectArrow(145, 104 + i * 14, 1, soundOn);
				BitmapFont.instance.drawString(soundOn ? Texts.get(27) : Texts.get(28), 133, 105 + i * 14, (byte) 2, 16777215);
				BitmapFont.instance.drawString(Texts.get(26), 37, 105 + i * 14, (byte) 0, 16777215);
				break;
			}
		}
		backGraphics.setClip(0, 0, screenWidth, screenHeight);
		backGraphics.setColor(10291213);
		backGraphics.fillRect(0, 0, screenWidth, 9);
		backGraphics.fillRect(0, screenHeight - 9, screenWidth, 9);
		backGraphics.drawImage(menuLogo, 63, screenHeight - 7, anchorFlags);
		drawFooterLabel((byte) 2, Texts.get(16));
	}

	/**
	 * Quit question: main labels 0 to 3, then texts 9 and 18 with the yes/no choice, and the quit
	 * label framed.
	 */
	final void drawQuitConfirm()
	{
		fillBackground(8022);
		backGraphics.drawImage(menuImages[0], 21, 12, anchorFlags);
		drawImageFlipped(menuImages[0], 21 + menuImages[0].getWidth(), 12);
		backGraphics.drawImage(menuImages[1], 14, 26, anchorFlags);
		char[] chars = menuLabels[6].toCharArray();
		int textWidth = BitmapFont.instance.stringWidth(chars, null, chars.length, 0);
		int left = (screenWidth >> 1) - (textWidth >> 1);
		backGraphics.setColor(11387);
		backGraphics.fillRect(0, 139 + 14, screenWidth, screenHeight - 9 - (139 + 14));
		backGraphics.setColor(10291213);
		backGraphics.fillRect(left - 3, 139 - 4 + 14, textWidth + 7, 9);
		backGraphics.setColor(16711680);
		backGraphics.drawLine(left - 4, 133 + 14, left - 4 + textWidth + 8, 133 + 14);
		backGraphics.drawLine(left - 4, 145 + 14, left - 4 + textWidth + 8, 145 + 14);
		backGraphics.drawLine(0, 139 + 14, left - 4, 139 + 14);
		backGraphics.drawLine(left - 4 + textWidth + 8, 139 + 14, screenWidth, 139 + 14);
		for (int i = 0; i < menuLabels.length - 1; i++)
		{
			if (i != 4)
			{
				BitmapFont.instance.drawString(menuLabels[i], screenWidth >> 1, 95 + i * 14, (byte) 2, 16777215);
			}
			else
			{
				BitmapFont.instance.drawString(Texts.get(9), screenWidth >> 1, 95 + i * 14, (byte) 2, 16777215);
				BitmapFont.instance.drawString(Texts.get(18), screenWidth >> 1, 95 + i * 14 + 20, (byte) 2, 16777215);
				drawSelectArrow((screenWidth >> 1) - 20, 95 + i * 14 + 30, 0, menuSelection == 1);
				drawSelectArrow((screenWidth >> 1) + 13, 95 + i * 14 + 30, 1, menuSelection == 1);
				BitmapFont.instance.drawString(menuSelection == 0 ? Texts.get(20) : Texts.get(19), screenWidth >> 1, 95 + i * 14 + 30, (byte) 2, 16777215);
				break;
			}
		}
		backGraphics.setClip(0, 0, screenWidth, screenHeight);
		backGraphics.setColor(10291213);
		backGraphics.fillRect(0, 0, screenWidth, 9);
		backGraphics.fillRect(0, screenHeight - 9, screenWidth, 9);
		backGraphics.drawImage(menuLogo, 63, screenHeight - 7, anchorFlags);
		drawFooterLabel((byte) 1, Texts.get(56));
		drawFooterLabel((byte) 2, Texts.get(16));
	}

	/**
	 * Loading screen: a bar and the loading icon advance across the screen with the step. Example:
	 * 176 / 21 = 8 pixels per step, so step 10 reaches x 80. Boot loading also shows the version.
	 */
	final void drawLoading()
	{
		fillBackground(11387);
		backGraphics.setColor(0);
		backGraphics.fillRect(0, (screenHeight >> 1) - 8, screenWidth, 15 + 2);
		backGraphics.setColor(16711680);
		backGraphics.drawLine(0, screenHeight >> 1, screenWidth / stageFrameCount * stageFrameIndex, screenHeight >> 1);
		backGraphics.drawImage(loadingIcon, screenWidth / stageFrameCount * stageFrameIndex, (screenHeight >> 1) - 6, anchorFlags);
		BitmapFont.instance.drawString(Texts.get(29), screenWidth - 5, (screenHeight >> 1) - 6 + 3, (byte) 1, 16777215);
		if (gameState == 7)
		{
			BitmapFont.instance.drawString(versionText, screenWidth >> 1, screenHeight - 15, (byte) 2, 16777215);
		}
	}

	/**
	 * Black resume screen after a hide, with text 57 and a soft key label.
	 */
	final void drawResumeScreen()
	{
		backGraphics.setClip(0, 0, screenWidth, screenHeight);
		backGraphics.setColor(0);
		backGraphics.fillRect(0, 0, screenWidth, screenHeight);
		BitmapFont.instance.drawString(Texts.get(57), screenWidth >> 1, (screenHeight >> 1) - 4, (byte) 2, 16777215);
		BitmapFont.instance.drawString(Texts.get(56), 3, screenHeight - 10, (byte) 0, 16777215);
	}

	/**
	 * selectArrow holds four 8-pixel cells side by side. A clip of one cell picks the one to show:
	 * direction 0 uses cell 0 when active and cell 1 otherwise, direction 1 uses cell 2 when
	 * inactive and cell 3 when active.
	 */
	private void drawSelectArrow(int x, int y, int dir, boolean active)
	{
		backGraphics.setClip(x, y, 8, 7);
		if (dir == 0)
		{
			if (active)
			{
				backGraphics.drawImage(selectArrow, x, y, anchorFlags);
			}
			else
			{
				backGraphics.drawImage(selectArrow, x - 8, y, anchorFlags);
			}
		}
		else if (!active)
		{
			backGraphics.drawImage(selectArrow, x - 16, y, anchorFlags);
		}
		else
		{
			backGraphics.drawImage(selectArrow, x - 24, y, anchorFlags);
		}
	}

	/**
	 * Draws a soft key label at the bottom left (1) or bottom right (2); other values draw
	 * nothing.
	 */
	private void drawFooterLabel(byte alignType, String text)
	{
		switch (alignType)
		{
			case 1:
				BitmapFont.instance.drawString(text, 3, screenHeight - 7, (byte) 0, 16777215);
				break;

			case 2:
				BitmapFont.instance.drawString(text, screenWidth - 3, screenHeight - 7, (byte) 1, 16777215);
				break;
		}
	}

	/**
	 * Draws a play frame: camera, layers 1 to 3, the characters, citizens and enemies in the shown
	 * area, layer 4 over them, helicopters, floating pictures, the player's health and status,
	 * then the label box at the bottom right.
	 */
	private void drawWorld()
	{
		// activeSide, not playerSide, picks whose camera is used. When that character is in
		// another area, the stored area-change target is used instead.
		if (activeSide == 0)
		{
			if (spidermanChar.kind == level.currentArea)
			{
				viewX = spidermanChar.cameraTargetX;
				viewY = spidermanChar.cameraTargetY;
			}
			else
			{
				viewX = cameraTargetX;
				viewY = cameraTargetY;
			}
		}
		else if (venomChar.kind == level.currentArea)
		{
			viewX = venomChar.cameraTargetX;
			viewY = venomChar.cameraTargetY;
		}
		else
		{
			viewX = cameraTargetX;
			viewY = cameraTargetY;
		}
		moveCamera(viewX, viewY, false);
		smoothCamera();
		fillBackground(level.bgColor);
		drawLayers(cameraX, cameraY);
		int i;
		for (i = 0; i < spidermanCount; i++)
		{
			if (spidermanChar.kind == level.currentArea)
			{
				spidermanChar.draw();
			}
		}

		for (i = 0; i < venomCount; i++)
		{
			if (venomChar.kind == level.currentArea)
			{
				venomChar.draw();
			}
		}

		for (i = 0; i < citizenCount; i++)
		{
			if (citizens[i].initialized && citizens[i].kind == level.currentArea)
			{
				citizens[i].draw();
			}
		}

		for (i = 0; i < enemyCount; i++)
		{
			if (enemySprites[i].initialized && enemySprites[i].kind == level.currentArea)
			{
				enemySprites[i].draw();
				// Mode 4 enemies show their icon above the head for the first 20 frames of
				// iconTimer.
				if (enemySprites[i].mode == 4 && enemySprites[i].iconTimer < 20 && enemySprites[i].iconIndex != -1)
				{
					drawImageAt(gangIconImages[enemySprites[i].iconIndex], enemySprites[i].centerX - 7, enemySprites[i].posY - 15);
				}
			}
		}

		backGraphics.setClip(0, 0, screenWidth, screenHeight);
		// Layer 4 is drawn after the people, so it covers them.
		drawBgTiles();
		for (i = 0; i < helicopterCount; i++)
		{
			if (helicopters[i].initialized && helicopters[i].kind == level.currentArea)
			{
				helicopters[i].draw();
			}
		}
		drawCount++;
		backGraphics.setClip(0, 0, screenWidth, screenHeight);
		// Floating pictures are drawn in screen order slot 0 then slot 1, each counting down as
		// drawn.
		for (i = 0; i < 2; i++)
		{
			if (bubbleTimers[i] > 0)
			{
				drawBubble(i);
			}
		}
		if (playerSide == 0)
		{
			spidermanChar.drawHealth(backGraphics, hudGaugeImages);
			spidermanChar.drawStatus(this, backGraphics, gameInfoImages);
		}
		else
		{
			venomChar.drawHealth(backGraphics, hudGaugeImages);
			venomChar.drawStatus(this, backGraphics, gameInfoImages);
		}
		// The label box is sized by progressBarWidth to fit text 25.
		backGraphics.setClip(0, 0, screenWidth, screenHeight);
		backGraphics.setColor(8022);
		backGraphics.fillRect(screenWidth - (progressBarWidth + 3), screenHeight - 12, progressBarWidth, 10);
		backGraphics.setColor(16711680);
		backGraphics.drawRect(screenWidth - (progressBarWidth + 3), screenHeight - 12, progressBarWidth, 10);
		BitmapFont.instance.drawString(Texts.get(25), screenWidth - progressBarWidth, screenHeight - 12 + 3, (byte) 0, 16777215);
	}

	/**
	 * Layer 1 is the tile grid and layers 2 and 3 are lists of placed items, drawn in that order
	 * so later layers cover earlier ones.
	 */
	private void drawLayers(int px, int py)
	{
		frameCounter++;
		frameCounter %= 5;

		for (int i = 1; i < 4; i++)
		{
			if (i != 1)
			{
				for (int j = 0; j < level.itemCount(i); j++)
				{
					drawLayerItem((byte) i, j);
				}
			}
			else
			{
				drawMapTiles(px, py);
			}
		}
	}

	/**
	 * Draws the items of layer 4, the layer drawn over the people.
	 */
	private void drawBgTiles()
	{
		for (int i = 4; i < 5; i++)
		{
			for (int j = 0; j < level.itemCount(i); j++)
			{
				drawLayerItem((byte) i, j);
			}
		}
	}

	/**
	 * Draws one placed item of a layer at its world position through drawImageAt, which culls and
	 * applies the camera.
	 */
	private void drawLayerItem(byte layer, int index)
	{
		int itemX = level.itemX(layer, index);
		int itemY = level.itemY(layer, index);
		byte tileIndex = level.itemTile(layer, index);
		Image img = backgroundTiles[layer][tileIndex];
		// animated tiles of layer 3 blink
		if (layer == 3 && tileIndex > 5)
		{
			if (frameCounter > 1)
			{
				drawImageAt(img, itemX, itemY);
			}
		}
		else
		{
			drawImageAt(img, itemX, itemY);
		}
	}

	/**
	 * Draws the part of the 16-pixel tile grid near the view, with a 3-tile margin on each side.
	 * Example: px 100 and viewWidth 176 give columns 6 - 3 = 3 to 3 + 11 + 6 = 20, clamped to the
	 * grid.
	 */
	private void drawMapTiles(int px, int py)
	{
		int startCol = px / 16;
		int startRow = py / 16;
		startCol -= 3;
		startRow -= 3;
		int endCol = startCol + viewWidth / 16 + 6;
		int endRow = startRow + viewHeight / 16 + 6;
		if (startCol < 0)
		{
			startCol = 0;
		}
		if (startRow < 0)
		{
			startRow = 0;
		}
		if (endCol > level.columns())
		{
			endCol = level.columns();
		}
		if (endRow > level.rows())
		{
			endRow = level.rows();
		}

		for (int row = startRow; row < endRow; row++)
		{
			for (int col = startCol; col < endCol; col++)
			{
				byte tileIndex;
				// Only the low 6 bits of a grid cell pick the tile, and value 63 is skipped.
				if ((tileIndex = (byte) (0xff & (0x3f & level.tiles[col][row]))) != 63)
				{
					drawImageAt(backgroundTiles[1][tileIndex & 0xff], 16 * col, 16 * row);
				}
			}
		}
	}

	/**
	 * Draws a floating picture, then counts its timer down and moves it one step.
	 */
	final void drawBubble(int index)
	{
		drawImageAt(bubbleImages[index], bubbleX[index], bubbleY[index]);
		bubbleTimers[index]--;
		bubbleX[index] += bubbleDx[index];
		bubbleY[index] += bubbleDy[index];
	}

	/**
	 * Briefing over the frozen world: two headings, then side 0's citizen count and goal text or
	 * side 1's texts 35 to 37, and the prompt to continue.
	 */
	final void drawPauseOverlay()
	{
		drawWorld();
		backGraphics.setClip(0, 0, screenWidth, screenHeight);
		int overlayWidth = screenWidth;
		int baseY = (screenHeight >> 1) - 35;
		backGraphics.setColor(0);
		backGraphics.fillRect(0, baseY, overlayWidth, 1);
		backGraphics.setColor(10291213);
		backGraphics.fillRect(0, baseY + 1, overlayWidth, 8);
		backGraphics.setColor(11387);
		backGraphics.fillRect(0, baseY + 9, overlayWidth, 66);
		backGraphics.setColor(10291213);
		backGraphics.fillRect(0, baseY + 9 + 66, overlayWidth, 8);
		backGraphics.setColor(0);
		backGraphics.fillRect(0, baseY + 9 + 66 + 8, overlayWidth, 1);
		int contentWidth = screenWidth - 20;
		BitmapFont.instance.drawWrapped(new StringBuffer().append("-").append(Texts.get(30)).toString(), 10, baseY + 9 + 5, contentWidth, screenHeight, (byte) 0, 0, 16777215);
		BitmapFont.instance.drawWrapped(new StringBuffer().append("-").append(Texts.get(31)).toString(), 10, baseY + 9 + 47, contentWidth, screenHeight, (byte) 0, 0, 16777215);
		contentWidth -= 6;
		// The citizen count shown is citizenCount, the number spawned on this stage.
		if (playerSide == 0)
		{
			BitmapFont.instance.drawWrapped(new StringBuffer().append(Texts.get(32).trim()).append(" ").append(citizenCount).append(" ").append(Texts.get(33).trim()).toString(), 13, baseY + 9 + 15, contentWidth, screenHeight, (byte) 0, 0, 16777215);
			BitmapFont.instance.drawWrapped(Texts.get(34), 13, baseY + 9 + 55, contentWidth, screenHeight, (byte) 0, 0, 16777215);
		}
		else
		{
			BitmapFont.instance.drawWrapped(Texts.get(35), 13, baseY + 9 + 15, contentWidth, screenHeight, (byte) 0, 0, 16777215);
			BitmapFont.instance.drawWrapped(Texts.get(36), 13, baseY + 9 + 23, contentWidth, screenHeight, (byte) 0, 0, 16777215);
			BitmapFont.instance.drawWrapped(Texts.get(37), 13, baseY + 9 + 57, contentWidth, screenHeight, (byte) 0, 0, 16777215);
		}
		drawPromptLabel(baseY + 9 + 66 + 2);
	}

	/**
	 * Centres the message and the key picture together at y baseY. Example: 176-pixel screen,
	 * 60-pixel message and a 12-pixel picture: the total is 77 and startX is (176 - 77) >> 1 = 49.
	 * The picture is anchored top-right (24 is RIGHT | TOP) at 176 - 49 = 127 and alternates every
	 * two frames.
	 */
	private void drawPromptLabel(int baseY)
	{
		String msg = Texts.get(55);

		int msgWidth;
		char[] chars = msg.toCharArray();
		msgWidth = BitmapFont.instance.stringWidth(chars, null, chars.length, 0);
		int totalWidth = msgWidth + (5 + buttonImages[2].getWidth());
		int startX = screenWidth - totalWidth >> 1;
		BitmapFont.instance.drawString(msg, startX, baseY, (byte) 0, 16777215);
		backGraphics.setClip(0, 0, screenWidth, screenHeight);
		if (stateTimer % 4 < 2)
		{
			backGraphics.drawImage(buttonImages[2], screenWidth - startX, baseY + 5 - buttonImages[0].getHeight(), 24);
		}
		else
		{
			backGraphics.drawImage(buttonImages[3], screenWidth - startX, baseY + 5 - buttonImages[1].getHeight(), 24);
		}
	}

	/**
	 * Talk panel over the world: the portrait for panelMode and a white box whose height is
	 * measured by a first wrapped draw; the text is then drawn again inside it, with a blinking
	 * key picture in the corner.
	 */
	final void drawHudPanel()
	{
		drawWorld();
		int panelX = 0;
		int panelY = 0;
		int panelW = 0;
		int panelH = 0;
		backGraphics.setClip(0, 0, screenWidth, screenHeight);
		if (panelMode == 1)
		{
			String text = Texts.get(dialogueIds[1]);
			if (sceneDone)
			{
				text = Texts.get(38);
			}
			panelX = 71;
			panelY = 45;
			panelW = 80;
			backGraphics.drawImage(panelImages[1], 0, 45, anchorFlags);
			backGraphics.setColor(16777215);
			panelY += 42;
			// The box height is one line more than the wrapped text at 8 pixels per line: 3 lines
			// give 32.
			panelH = (1 + BitmapFont.instance.drawWrapped(text, panelX + 2, panelY + 2, panelW - 4, -1, (byte) 0, 0, 0)) * 8;
			backGraphics.fillRect(panelX, panelY, panelW, panelH);
			backGraphics.setColor(0);
			backGraphics.drawRect(panelX, panelY, panelW, panelH);
			BitmapFont.instance.drawWrapped(text, panelX + 2, panelY + 2, panelW - 4, panelH - 4, (byte) 0, 0, 0);
		}
		else if (panelMode == 0)
		{
			panelX = screenWidth - 80;
			panelY = 28;
			panelW = 80;
			backGraphics.drawImage(panelImages[0], panelX, 28, anchorFlags);
			backGraphics.setColor(16777215);
			panelX -= 64;
			panelY += 66;
			panelH = (1 + BitmapFont.instance.drawWrapped(Texts.get(dialogueIds[1]), panelX + 3, panelY + 3, panelW - 6, -1, (byte) 0, 0, 0)) * 8;
			backGraphics.fillRect(panelX, panelY, panelW, panelH);
			backGraphics.setColor(0);
			backGraphics.drawRect(panelX, panelY, panelW, panelH);
			BitmapFont.instance.drawWrapped(Texts.get(dialogueIds[1]), panelX + 3, panelY + 3, panelW - 6, panelH - 6, (byte) 0, 0, 0);
		}
		else if (panelMode == 6)
		{
			panelX = screenWidth - 73;
			panelY = 33;
			panelW = 80;
			backGraphics.drawImage(creaturePanelImages[1], panelX, 33, anchorFlags);
			backGraphics.setColor(16777215);
			panelX -= 50;
			panelY += 71;
			panelH = (1 + BitmapFont.instance.drawWrapped(Texts.get(39), panelX + 3, panelY + 3, panelW - 6, -1, (byte) 0, 0, 0)) * 8;
			backGraphics.fillRect(panelX, panelY, panelW, panelH);
			backGraphics.setColor(0);
			backGraphics.drawRect(panelX, panelY, panelW, panelH);
			BitmapFont.instance.drawWrapped(Texts.get(39), panelX + 3, panelY + 3, panelW - 6, panelH - 6, (byte) 0, 0, 0);
		}
		else if (panelMode == 7)
		{
			panelX = 60;
			panelY = 50;
			panelW = 80;
			backGraphics.drawImage(creaturePanelImages[0], 0, 50, anchorFlags);
			backGraphics.setColor(16777215);
			panelY += 47;
			panelH = (1 + BitmapFont.instance.drawWrapped(Texts.get(40), panelX + 2, panelY + 2, panelW - 4, -1, (byte) 0, 0, 0)) * 8;
			backGraphics.fillRect(panelX, panelY, panelW, panelH);
			backGraphics.setColor(0);
			backGraphics.drawRect(panelX, panelY, panelW, panelH);
			BitmapFont.instance.drawWrapped(Texts.get(40), panelX + 2, panelY + 2, panelW - 4, panelH - 4, (byte) 0, 0, 0);
		}
		backGraphics.setClip(0, 0, screenWidth, screenHeight);
		// The key picture alternates every two frames.
		if (stateTimer % 4 < 2)
		{
			backGraphics.drawImage(buttonImages[0], panelX + panelW - 2 - buttonImages[0].getWidth(), panelY + panelH - 2 - buttonImages[0].getHeight(), anchorFlags);
		}
		else
		{
			backGraphics.drawImage(buttonImages[1], panelX + panelW - 2 - buttonImages[1].getWidth(), panelY + panelH - 2 - buttonImages[1].getHeight(), anchorFlags);
		}
	}

	/**
	 * Game over banner across the middle of the frozen world, with the prompt under it.
	 */
	final void drawResultPanel()
	{
		drawWorld();
		backGraphics.setClip(0, 0, screenWidth, screenHeight);
		int halfWidth = screenWidth >> 1;
		int baseY = (screenHeight >> 1) - 15;
		backGraphics.setColor(0);
		backGraphics.fillRect(halfWidth, baseY, halfWidth, 1);
		backGraphics.setColor(16777215);
		backGraphics.fillRect(halfWidth, baseY + 1, halfWidth, 12);
		backGraphics.setColor(0);
		backGraphics.fillRect(0, baseY + 5, halfWidth, 1);
		backGraphics.setColor(16711680);
		backGraphics.fillRect(0, baseY + 5 + 1, halfWidth, 6);
		backGraphics.setColor(8022);
		backGraphics.fillRect(0, baseY + 5 + 1 + 6, screenWidth, 15);
		backGraphics.setColor(0);
		backGraphics.fillRect(0, baseY + 5 + 1 + 6 + 15, screenWidth, 1);
		backGraphics.drawImage(gameOverImage, halfWidth - (gameOverImage.getWidth() >> 1), baseY, anchorFlags);
		drawPromptLabel(baseY + 30 - buttonImages[2].getHeight());
	}

	/**
	 * Round score banner: time, health and citizen bonuses right-aligned 104 pixels from baseX, a
	 * rule, the total, and the prompt.
	 */
	final void drawScorePanel()
	{
		drawWorld();
		backGraphics.setClip(0, 0, screenWidth, screenHeight);
		int halfWidth = screenWidth >> 1;
		int baseX = halfWidth - 52;
		int baseY = (screenWidth >> 1) - 44;
		backGraphics.setColor(0);
		backGraphics.fillRect(halfWidth, baseY, halfWidth, 1);
		backGraphics.setColor(16777215);
		backGraphics.fillRect(halfWidth, baseY + 1, halfWidth, 12);
		backGraphics.setColor(0);
		backGraphics.fillRect(0, baseY + 5, halfWidth, 1);
		backGraphics.setColor(16711680);
		backGraphics.fillRect(0, baseY + 5 + 1, halfWidth, 6);
		backGraphics.setColor(8022);
		backGraphics.fillRect(0, baseY + 5 + 1 + 6, screenWidth, 74);
		backGraphics.setColor(0);
		backGraphics.fillRect(0, baseY + 5 + 1 + 6 + 74, screenWidth, 1);
		backGraphics.drawImage(stageFinishImage, halfWidth - (stageFinishImage.getWidth() >> 1), baseY, anchorFlags);
		BitmapFont.instance.drawString(Texts.get(41), baseX, baseY + 20, (byte) 0, 16777215);
		BitmapFont.instance.drawString(new StringBuffer().append(timeBonus).append("").toString(), baseX + 104, baseY + 20, (byte) 1, 16777215);
		BitmapFont.instance.drawString(Texts.get(42), baseX, baseY + 30, (byte) 0, 16777215);
		BitmapFont.instance.drawString(new StringBuffer().append(healthBonus).append("").toString(), baseX + 104, baseY + 30, (byte) 1, 16777215);
		BitmapFont.instance.drawString(Texts.get(43), baseX, baseY + 40, (byte) 0, 16777215);
		BitmapFont.instance.drawString(new StringBuffer().append(aliveBonus).append("").toString(), baseX + 104, baseY + 40, (byte) 1, 16777215);
		backGraphics.setClip(0, 0, screenWidth, screenHeight);
		backGraphics.setColor(16777215);
		backGraphics.fillRect(baseX, baseY + 51, 104, 1);
		BitmapFont.instance.drawString(Texts.get(44), baseX, baseY + 60, (byte) 0, 16777215);
		BitmapFont.instance.drawString(new StringBuffer().append(totalScore).append("").toString(), baseX + 104, baseY + 60, (byte) 1, 16777215);
		drawPromptLabel(baseY + 12 + 74 - buttonImages[2].getHeight());
	}

	/**
	 * Runs the story scenes of playState 6, with sceneStep counting scenes. Side 1 has one more
	 * scene than side 0, so the closing phases are 2, 3, 4 for side 0 and 3, 4, 5 for side 1: fade
	 * to black, scrolling text, then the continue prompt. Each line of dialogLines stays 51 frames,
	 * or until -6 sets stateTimer to 50.
	 */
	final void updateTransition()
	{
		// Fade phase: once the black box has grown for 50 frames and autoScroll returns false, the
		// closing text is set up and the next phase starts; the -6 key does the same earlier.
		if (sceneStep == (playerSide == 0 ? 2 : 3))
		{
			if (stateTimer > 50 && !TextViewer.instance.autoScroll((short) -1))
			{
				sceneStep++;
				TextViewer.instance.setText(closingText, (short) screenWidth, (short) (screenHeight - 18), (byte) 2);
			}
			return;
		}
		// The closing text phase waits for a key.
		if (sceneStep == (playerSide == 0 ? 3 : 4))
		{
			return;
		}
		if (sceneStep >= (playerSide == 0 ? 4 : 5))
		{
			// The continue question closes by itself after 501 frames, about 50 seconds, freeing
			// the dialogue and returning to the menu.
			if (stateTimer > 500)
			{
				for (int i = 0; i < 11; i++)
				{
					if (dialogLines[i] != null)
					{
						dialogLines[i] = null;
					}
				}
				System.gc();
				setNextState((byte) 0, (byte) 5);
			}
			return;
		}
		// Scene actors keep updating between lines.
		if (spidermanChar.initialized)
		{
			spidermanChar.update();
		}
		if (venomChar.initialized)
		{
			venomChar.update();
		}
		for (int idx = 0; idx < citizenCount; idx++)
		{
			if (citizens[idx].initialized)
			{
				citizens[idx].update();
			}
		}
		for (int idx = 0; idx < enemyCount; idx++)
		{
			if (enemySprites[idx].initialized)
			{
				enemySprites[idx].update();
			}
		}
		// A line ends when stateTimer passes 50, so each line lasts 51 frames unless the -6 key
		// sets stateTimer to 50, which ends it on the next frame.
		if (stateTimer > 50)
		{
			dialogIndex++;
			stateTimer = 0;
		}

		if (playerSide == 0)
		{
			if (sceneStep == 0)
			{
				if (dialogIndex >= dialogCount)
				{
					sceneStep++;
					initStage(sceneStep);
					return;
				}
				viewX = venomChar.cameraTargetX;
				viewY = venomChar.cameraTargetY;
				// In side 0's first scene, entries 3 and 4 show character panels 0 and 1; the
				// others show no portrait.
				switch (dialogIndex)
				{
					case 3:
						panelMode = 0;
						return;

					case 4:
						panelMode = 1;
						return;

					default:
						panelMode = -1;
						return;
				}
			}
			if (sceneStep == 1)
			{
				if (dialogIndex >= dialogCount)
				{
					sceneStep++;
					stateTimer = 0;
					// dialogIndex stays on the last line while the closing phases draw.
					dialogIndex = (byte) (dialogCount - 1);
					return;
				}
				// The ten entries alternate between the red hair picture (panelMode 2) and
				// character panel 0.
				switch (dialogIndex)
				{
					case 0:
						panelMode = 2;
						break;

					case 1:
						panelMode = 0;
						break;

					case 2:
						panelMode = 2;
						break;

					case 3:
						panelMode = 0;
						break;

					case 4:
						panelMode = 2;
						break;

					case 5:
						panelMode = 0;
						break;

					case 6:
						panelMode = 2;
						break;

					case 7:
						panelMode = 0;
						break;

					case 8:
						panelMode = 2;
						break;

					case 9:
						panelMode = 0;
						break;
				}
				return;
			}
		}
		else
		{
			if (sceneStep == 0)
			{
				if (dialogIndex >= dialogCount)
				{
					sceneStep++;
					initStage(sceneStep);
					stateTimer = 0;
					return;
				}
				// Side 1's first scene: entry 0 starts venomChar in animation state 27 and locks
				// it there, entries 2, 4 and 6 show panel 0, and entries 3 and 5 show panel 1.
				switch (dialogIndex)
				{
					case 0:
						panelMode = -1;
						if (venomChar.animState == 0)
						{
							venomChar.queueState((byte) 27);
							venomChar.lockAnim = true;
						}
						break;

					case 1:
						panelMode = -1;
						break;

					case 2:
					case 4:
					case 6:
						panelMode = 0;
						break;

					// Entry 3 also releases the lock set on entry 0, then falls through to show
					// panel 1 like entry 5.
					case 3:
						if (venomChar.animState == 27)
						{
							venomChar.lockAnim = false;
							venomChar.queueState((byte) 0);
						}
					case 5:
						panelMode = 1;
						break;
				}
				return;
			}
			if (sceneStep == 1)
			{
				// Side 1's silent scene runs on stateTimer alone: after frame 3 an idle venomChar
				// is sent to state 1, after 15 state 1 moves on to state 10, after 20 an idle
				// venomChar goes to state 1 again, and at 45 the next scene starts.
				if (stateTimer >= 45)
				{
					sceneStep++;
					stateTimer = 0;
					initStage(sceneStep);
					return;
				}
				panelMode = -1;
				if (stateTimer > 20)
				{
					if (venomChar.animState == 0)
					{
						venomChar.queueState((byte) 1);
						return;
					}
				}
				else if (stateTimer > 15)
				{
					if (venomChar.animState == 1)
					{
						venomChar.queueState((byte) 10);
						return;
					}
				}
				else if (stateTimer > 3 && venomChar.animState == 0)
				{
					venomChar.queueState((byte) 1);
					return;
				}
			}
			else
			{
				if (sceneStep == 2)
				{
					if (dialogIndex >= dialogCount)
					{
						sceneStep++;
						stateTimer = 0;
						dialogIndex = (byte) (dialogCount - 1);
						return;
					}
					viewX = venomChar.cameraTargetX;
					viewY = venomChar.cameraTargetY;
					// Side 1's last scene shows panel 1 for its three entries.
					switch (dialogIndex)
					{
						case 0:
						case 1:
						case 2:
							panelMode = 1;
							return;

						default:
							panelMode = -1;
							return;
					}
				}
				panelMode = -1;
			}
		}
	}

	/**
	 * Draws a story frame: the camera focus chosen by panelMode, the scene actors or the red hair
	 * picture, layer 4, then the dialogue box; in the closing phases the fade, the closing text or
	 * the continue question is drawn over it.
	 */
	final void drawTransition()
	{
		fillBackground(level.bgColor);
		int focusX = 0;
		int focusY = 0;
		// Character panels focus on their character, picture panels on the red hair picture; with
		// no panel the focus is venomChar if present, otherwise spidermanChar.
		switch (panelMode)
		{
			case 0:
				focusX = spidermanChar.cameraTargetX;
				focusY = spidermanChar.cameraTargetY;
				break;

			case 1:
				focusX = venomChar.cameraTargetX;
				focusY = venomChar.cameraTargetY;
				if (sceneStep == 2)
				{
					focusX -= 30;
				}
				break;

			case 2:
			case 3:
				focusX = bubbleBaseX + (redHairImage.getWidth() >> 1);
				focusY = bubbleBaseY + (redHairImage.getHeight() >> 1);
				break;

			default:
				if (spidermanCount > 0)
				{
					focusX = spidermanChar.cameraTargetX;
					focusY = spidermanChar.cameraTargetY;
				}
				if (venomCount > 0)
				{
					focusX = venomChar.cameraTargetX;
					focusY = venomChar.cameraTargetY;
				}
				break;
		}
		moveCamera(focusX, focusY, false);
		smoothCamera();
		drawLayers(cameraX, cameraY);
		for (int i = 0; i < spidermanCount; i++)
		{
			spidermanChar.draw();
		}
		for (int i = 0; i < venomCount; i++)
		{
			venomChar.draw();
		}
		// citizenCount is 1 only in the side 0 scene from initStage, where it stands for the single
		// red hair picture.
		for (int i = 0; i < citizenCount; i++)
		{
			drawImageAt(redHairImage, bubbleBaseX, bubbleBaseY);
		}
		for (int i = 0; i < enemyCount; i++)
		{
			enemySprites[i].draw();
		}
		drawBgTiles();
		// Side 1's silent scene draws no portrait and no dialogue box.
		if (playerSide != 1 || sceneStep != 1)
		{
			switch (panelMode)
			{
				case 0:
					backGraphics.drawImage(panelImages[0], screenWidth - 80, 28, anchorFlags);
					break;

				case 1:
					backGraphics.drawImage(panelImages[1], 0, 45, anchorFlags);
					break;
			}
			int boxY = screenHeight - 58;
			backGraphics.setColor(0);
			backGraphics.fillRect(0, boxY, screenWidth, 58);
			BitmapFont.instance.drawWrapped(dialogLines[dialogIndex], 10, boxY + 7, screenWidth - 20, screenHeight - (boxY + 7), (byte) 0, 0, 16777215);
			BitmapFont.instance.drawString(Texts.get(59), 3, screenHeight - 10, (byte) 0, 16777215);
		}
		if (sceneStep == (playerSide == 0 ? 2 : 3))
		{
			// black box growing from the centre
			int centerX = screenWidth >> 1;
			int centerY = screenHeight >> 1;
			// The box grows 8 pixels a frame in each direction from the centre: stateTimer 10
			// gives 80 by 80. Text 45 appears once both sides are clamped, for a 208-pixel-high
			// screen from stateTimer 26.
			int boxW = stateTimer << 3;
			int boxH = stateTimer << 3;
			boolean fullWidth = false;
			boolean fullHeight = false;
			if (boxW > screenWidth)
			{
				fullWidth = true;
				boxW = screenWidth;
			}
			if (boxH > screenHeight)
			{
				fullHeight = true;
				boxH = screenHeight;
			}
			backGraphics.setClip(0, 0, screenWidth, screenHeight);
			backGraphics.setColor(0);
			backGraphics.fillRect(centerX - (boxW >> 1), centerY - (boxH >> 1), boxW, boxH);
			if (fullWidth && fullHeight)
			{
				BitmapFont.instance.drawString(Texts.get(45), centerX, centerY, (byte) 2, 16777215);
			}
			BitmapFont.instance.drawString(Texts.get(59), 3, screenHeight - 10, (byte) 0, 16777215);
		}
		else if (sceneStep == (playerSide == 0 ? 3 : 4))
		{
			// Closing text phase: the text viewer draws centred on a plain background with header,
			// footer and prompt.
			fillBackground(8022);
			TextViewer.instance.draw(screenWidth >> 1, (screenHeight >> 1) - 60);
			backGraphics.setClip(0, 0, screenWidth, screenHeight);
			backGraphics.setColor(10291213);
			backGraphics.fillRect(0, 0, screenWidth, 9);
			backGraphics.fillRect(0, screenHeight - 9, screenWidth, 9);
			BitmapFont.instance.drawString("Ultimate Spider-Man", screenWidth >> 1, 2, (byte) 2, 16777215);
			BitmapFont.instance.drawString("Ultimate Spider-Man", screenWidth >> 1, screenHeight - 7, (byte) 2, 16777215);
			drawPromptLabel(screenHeight - 20 - buttonImages[2].getHeight());
		}
		else if (sceneStep == (playerSide == 0 ? 4 : 5))
		{
			// Continue question after the closing text: yes returns to the menu, no goes back to
			// the closing text.
			fillBackground(8022);
			TextViewer.instance.draw(screenWidth >> 1, (screenHeight >> 1) - 60);
			backGraphics.setClip(0, 0, screenWidth, screenHeight);
			int panelWidth = screenWidth;
			int panelTop = (screenHeight >> 1) - 35;
			backGraphics.setColor(0);
			backGraphics.fillRect(0, panelTop, panelWidth, 1);
			backGraphics.setColor(10291213);
			backGraphics.fillRect(0, panelTop + 1, panelWidth, 8);
			backGraphics.setColor(11387);
			backGraphics.fillRect(0, panelTop + 9, panelWidth, 61);
			backGraphics.setColor(10291213);
			backGraphics.fillRect(0, panelTop + 9 + 61, panelWidth, 8);
			backGraphics.setColor(0);
			backGraphics.fillRect(0, panelTop + 9 + 61 + 8, panelWidth, 1);
			backGraphics.setColor(10291213);
			backGraphics.fillRect(0, 0, screenWidth, 9);
			backGraphics.fillRect(0, screenHeight - 9, screenWidth, 9);
			BitmapFont.instance.drawString("Ultimate Spider-Man", screenWidth >> 1, 2, (byte) 2, 16777215);
			BitmapFont.instance.drawString("Ultimate Spider-Man", screenWidth >> 1, screenHeight - 7, (byte) 2, 16777215);
			BitmapFont.instance.drawString(Texts.get(58), screenWidth >> 1, panelTop + 30, (byte) 2, 16777215);
			drawSelectArrow((screenWidth >> 1) - 20, panelTop + 45, 0, menuSelection == 1);
			drawSelectArrow((screenWidth >> 1) + 13, panelTop + 45, 1, menuSelection == 1);
			BitmapFont.instance.drawString(menuSelection == 0 ? Texts.get(20) : Texts.get(19), screenWidth >> 1, panelTop + 45, (byte) 2, 16777215);
			BitmapFont.instance.drawString(Texts.get(56), 3, panelTop + 9 + 63, (byte) 0, 16777215);
			BitmapFont.instance.drawString(Texts.get(16), screenWidth - 3, panelTop + 9 + 63, (byte) 1, 16777215);
		}
	}

	/**
	 * In-game pause menu over the frozen world: the four pause labels 14 pixels apart with a bar
	 * behind the chosen one.
	 */
	final void drawStageSelect()
	{
		drawWorld();
		backGraphics.setClip(0, 0, screenWidth, screenHeight);
		int dstWidth = screenWidth;
		int panelTop = screenHeight - panelHeight;
		backGraphics.setColor(0);
		backGraphics.fillRect(0, panelTop, dstWidth, 1);
		backGraphics.setColor(10291213);
		backGraphics.fillRect(0, panelTop + 1, dstWidth, 8);
		backGraphics.setColor(11387);
		backGraphics.fillRect(0, panelTop + 9, dstWidth, 61);
		backGraphics.setColor(10291213);
		backGraphics.fillRect(0, panelTop + 9 + 61, dstWidth, 8);
		backGraphics.setColor(0);
		backGraphics.fillRect(0, panelTop + panelHeight, dstWidth, 1);
		backGraphics.setColor(10291213);
		backGraphics.fillRect(0, screenHeight - 50, screenWidth, 30);
		backGraphics.setColor(2513850);
		backGraphics.fillRect(0, panelTop + 16 + menuSelection * 14 - 3, screenWidth, 11);
		for (int i = 0; i < optionLabels.length; i++)
		{
			BitmapFont.instance.drawString(optionLabels[i], screenWidth >> 1, panelTop + 16 + i * 14, (byte) 2, 16777215);
		}
		drawFooterLabel((byte) 1, Texts.get(56));
		drawFooterLabel((byte) 2, Texts.get(16));
	}

	/**
	 * In-game help choice: the three help page labels, left-aligned from the middle, with a bar
	 * and box behind the chosen one.
	 */
	final void drawSubMenu()
	{
		drawWorld();
		backGraphics.setClip(0, 0, screenWidth, screenHeight);
		int dstWidth = screenWidth;
		int panelX = (dstWidth >> 1) - 20;
		int panelTop = screenHeight - panelHeight;
		char[] chars = subMenuLabels[menuSelection].toCharArray();
		int textWidth = BitmapFont.instance.stringWidth(chars, null, chars.length, 0);
		backGraphics.setColor(0);
		backGraphics.fillRect(0, panelTop, dstWidth, 1);
		backGraphics.setColor(10291213);
		backGraphics.fillRect(0, panelTop + 1, dstWidth, 8);
		backGraphics.setColor(11387);
		backGraphics.fillRect(0, panelTop + 9, dstWidth, 61);
		backGraphics.setColor(10291213);
		backGraphics.fillRect(0, panelTop + 9 + 61, dstWidth, 8);
		backGraphics.setColor(0);
		backGraphics.fillRect(0, panelTop + panelHeight, dstWidth, 1);
		backGraphics.setColor(10291213);
		backGraphics.fillRect(panelX - 2, panelTop + 21 + menuSelection * 14 - 2, textWidth + 4, 9);
		backGraphics.setColor(2513850);
		backGraphics.fillRect(0, panelTop + 21 + menuSelection * 14 - 3, dstWidth, 11);
		for (int i = 0; i < subMenuLabels.length; i++)
		{
			BitmapFont.instance.drawString(subMenuLabels[i], panelX, panelTop + 21 + i * 14, (byte) 0, 16777215);
		}
		drawFooterLabel((byte) 1, Texts.get(56));
		drawFooterLabel((byte) 2, Texts.get(16));
	}

	/**
	 * In-game sound options: heading text 6, the sound icon, the arrows and the on or off text.
	 */
	final void drawOptionsMenu()
	{
		drawWorld();
		backGraphics.setClip(0, 0, screenWidth, screenHeight);
		int dstWidth = screenWidth;
		int centerX = dstWidth >> 1;
		int panelX = centerX - 27;
		int panelTop = screenHeight - panelHeight;
		backGraphics.setColor(0);
		backGraphics.fillRect(0, panelTop, dstWidth, 1);
		backGraphics.setColor(10291213);
		backGraphics.fillRect(0, panelTop + 1, dstWidth, 8);
		backGraphics.setColor(11387);
		backGraphics.fillRect(0, panelTop + 9, dstWidth, 61);
		backGraphics.setColor(10291213);
		backGraphics.fillRect(0, panelTop + 9 + 61, dstWidth, 8);
		backGraphics.setColor(0);
		backGraphics.fillRect(0, panelTop + panelHeight, dstWidth, 1);
		backGraphics.setClip(23, panelTop + 40 - 4, 10, 8);
		backGraphics.drawImage(optionIcon, 23, panelTop + 40 - 4, anchorFlags);
		drawSelectArrow(114, panelTop + 40 - 4, 0, soundOn);
		drawSelectArrow(145, panelTop + 40 - 4, 1, soundOn);
		BitmapFont.instance.drawString(Texts.get(6), centerX, panelTop + 3, (byte) 2, 16777215);
		BitmapFont.instance.drawString(Texts.get(26), panelX - 25, panelTop + 40 - 3, (byte) 0, 16777215);
		BitmapFont.instance.drawString(soundOn ? Texts.get(27) : Texts.get(28), 133, panelTop + 40 - 3, (byte) 2, 16777215);
		drawFooterLabel((byte) 2, Texts.get(16));
	}

	/**
	 * In-game quit question with the yes/no choice between arrows.
	 */
	final void drawAboutMenu()
	{
		drawWorld();
		backGraphics.setClip(0, 0, screenWidth, screenHeight);
		int dstWidth = screenWidth;
		int panelTop = screenHeight - panelHeight;
		backGraphics.setColor(0);
		backGraphics.fillRect(0, panelTop, dstWidth, 1);
		backGraphics.setColor(10291213);
		backGraphics.fillRect(0, panelTop + 1, dstWidth, 8);
		backGraphics.setColor(11387);
		backGraphics.fillRect(0, panelTop + 9, dstWidth, 61);
		backGraphics.setColor(10291213);
		backGraphics.fillRect(0, panelTop + 9 + 61, dstWidth, 8);
		backGraphics.setColor(0);
		backGraphics.fillRect(0, panelTop + panelHeight, dstWidth, 1);
		BitmapFont.instance.drawString(Texts.get(18), screenWidth >> 1, panelTop + 30, (byte) 2, 16777215);
		drawSelectArrow((screenWidth >> 1) - 20, panelTop + 45, 0, menuSelection == 1);
		drawSelectArrow((screenWidth >> 1) + 13, panelTop + 45, 1, menuSelection == 1);
		BitmapFont.instance.drawString(menuSelection == 0 ? Texts.get(20) : Texts.get(19), screenWidth >> 1, panelTop + 45, (byte) 2, 16777215);
		drawFooterLabel((byte) 1, Texts.get(56));
		drawFooterLabel((byte) 2, Texts.get(16));
	}

	/**
	 * Draws the picture mirrored left to right through the DirectUtils graphics of the back
	 * buffer.
	 */
	public final void drawImageFlipped(Image image, int x, int y)
	{
		// 8192 is DirectGraphics.FLIP_HORIZONTAL
		DirectUtils.getDirectGraphics(backGraphics).drawImage(image, x, y, anchorFlags, 8192);
	}

	/**
	 * Draws a world-space picture: it is skipped when it lies outside the view and otherwise moved
	 * by the offset and camera.
	 */
	final void drawImageAt(Image img, int x, int y)
	{
		drawImageClipped(img, x, y, 0, 0, img.getWidth(), img.getHeight(), 1);
	}

	/**
	 * alpha is passed on as drawImageClipped's mode: 2 mirrors the picture, any other value draws
	 * it plainly.
	 */
	final void drawImageAlpha(Image img, int x, int y, int alpha)
	{
		drawImageClipped(img, x, y, 0, 0, img.getWidth(), img.getHeight(), alpha);
	}

	/**
	 * With the clip origin 0, 0 and the full picture size, which drawImageAt and drawImageAlpha
	 * pass, the checks before outsideView change nothing and the whole picture is culled against
	 * the view before the world-to-screen shift.
	 */
	final void drawImageClipped(Image img, int x, int y, int clipPosX, int clipPosY, int clipW, int clipH, int alpha)
	{
		int clipOffsetX = clipPosX;
		int clipOffsetY = clipPosY;
		if (clipOffsetX > clipW)
		{
			return;
		}
		if (clipW - clipOffsetX - clipW < 0)
		{
			clipW -= clipOffsetX;
		}
		if (clipOffsetY > clipH)
		{
			return;
		}
		if (outsideView(x, y, clipW, clipH - clipOffsetY - clipH < 0 ? clipH - clipOffsetY : clipH))
		{
			return;
		}
		x += offsetX - cameraX;
		y += offsetY - cameraY;
		if (alpha == 2)
		{
			drawImageFlipped(img, x, y);
		}
		else
		{
			backGraphics.drawImage(img, x, y, anchorFlags);
		}
	}

	/**
	 * Outline of a world-space rectangle in the given colour, shifted by the offset and camera
	 * without culling.
	 */
	final void drawRectColor(int px, int py, int pw, int ph, int color)
	{
		int x2;
		int y2;
		px += offsetX - cameraX;
		py += offsetY - cameraY;
		x2 = px;
		y2 = py;
		backGraphics.setColor(color);
		backGraphics.drawRect(x2, y2, pw, ph);
	}

	/**
	 * Filled world-space rectangle in the given colour, shifted by the offset and camera without
	 * culling.
	 */
	final void fillRectColor(int px, int py, int pw, int ph, int color)
	{
		int x2;
		int y2;
		px += offsetX - cameraX;
		py += offsetY - cameraY;
		x2 = px;
		y2 = py;
		backGraphics.setColor(color);
		backGraphics.fillRect(x2, y2, pw, ph);
	}

	/**
	 * Line between two world-space points, both shifted by the offset and camera; it uses the
	 * colour already set.
	 */
	private void drawLineRel(int x1, int y1, int x2, int y2)
	{
		int offsetX_line;
		int offsetY_line;
		x1 += this.offsetX - cameraX;
		y1 += offsetY - cameraY;
		x2 += offsetX - cameraX;
		y2 += offsetY - cameraY;
		offsetX_line = x1;
		offsetY_line = y1;
		backGraphics.drawLine(offsetX_line, offsetY_line, x2, y2);
	}

	/**
	 * Bar at a world position: a 34 by 6 backing with a 4-pixel-tall fill of 4 pixels per unit, so
	 * a value of 8 fills 32 pixels.
	 */
	final void drawBar(int px, int py, int value)
	{
		int sx;
		int sy;

		px += offsetX - cameraX;
		py += offsetY - cameraY;
		sx = px;
		sy = py;
		backGraphics.setColor(16777215);
		backGraphics.fillRect(sx, sy, 34, 6);
		backGraphics.setColor(16711680);
		backGraphics.fillRect(sx + 1, sy + 1, value << 2, 6 - 2);
	}

	/**
	 * Four lines from px, py to points 3 pixels around the world point pw, ph, drawn in one
	 * colour.
	 */
	final void drawCross(int px, int py, int pw, int ph, int color)
	{
		backGraphics.setColor(color);
		drawLineRel(px, py, pw, ph - 3);
		drawLineRel(px, py, pw, ph + 3);
		drawLineRel(px, py, pw - 3, ph);
		drawLineRel(px, py, pw + 3, ph);
	}

	/**
	 * Handles a key press. It mostly changes selections and requests state changes through the
	 * pending fields; a few branches call setState directly. Keys are ignored while inputEnabled
	 * is clear, and codes -11 and -12 are always dropped. Game actions use the Canvas values UP 1,
	 * LEFT 2, RIGHT 5, DOWN 6, FIRE 8.
	 */
	public final void keyPressed(int keyIndex)
	{
		int action;

		if (!inputEnabled)
		{
			return;
		}
		if (!((keyIndex == -11) || (keyIndex == -12)))
		{
			action = getGameAction(keyIndex);
		}
		else
		{
			return;
		}

		switch (gameState)
		{
			// Language menu: up and down move the choice, FIRE or -6 loads that language and opens
			// the credits, and -7 exits the application.
			case 1:
				paused = false;
				if (keyIndex == -6)
				{
					action = 8;
				}
				switch (action)
				{
					case 1:
						if (menuSelection > 0)
						{
							menuSelection--;
						}
						break;

					case 6:
						if (menuSelection < Texts.languageMenu[0].length - 1)
						{
							menuSelection++;
						}
						break;

					case 8:
						new Texts().load(menuSelection);
						menuSelection = 0;
						setNextScene((byte) 3);
						break;
				}
				if (keyIndex == -7)
				{
					running = false;
					midlet.destroyApp(false);
					return;
				}
				break;

			// After 20 frames a key ends the splash early, with the same result as the timeout in
			// tick.
			case 2:
				paused = false;
				if (stateTimer > 20)
				{
					loadOptions();
					if (skipLanguageMenu)
					{
						new Texts().load(0);
						setNextScene((byte) 3);
						return;
					}
					setNextScene((byte) 1);
					return;
				}
				break;

			case 3:
				if (stateTimer > 20)
				{
					setNextScene((byte) 4);
					return;
				}
				break;

			// After 20 frames a key on the title starts boot loading (gameState 7).
			case 4:
				if (stateTimer > 20)
				{
					setNextScene((byte) 7);
					return;
				}
				break;

			// Main menu keys by sub-screen.
			case 5:
				switch (menuAction)
				{
					case 1:
						if (keyIndex == -6)
						{
							action = 8;
						}
						// Up and down wrap around the seven labels.
						switch (action)
						{
							case 1:
								if (menuSelection > 0)
								{
									menuSelection--;
								}
								else
								{
									menuSelection = menuLabels.length - 1;
								}
								break;

							case 6:
								if (menuSelection < menuLabels.length - 1)
								{
									menuSelection++;
								}
								else
								{
									menuSelection = 0;
								}
								break;

							case 8:
								switch (menuSelection)
								{
									// New game: slide the menu out, then open the character
									// select.
									case 0:
										isNewGame = true;
										pendingAction = 3;
										setPendingMenu((byte) 2);
										break;

									// Continue: with both sides saved the character select opens;
									// with one, that side resumes at its saved round; with none,
									// the notice opens.
									case 1:
										if (stageProgress[0] != 0 && stageProgress[1] != 0)
										{
											pendingAction = 3;
											setPendingMenu((byte) 2);
										}
										else if (stageProgress[0] != 0)
										{
											playerSide = 0;
											stageLevel = stageProgress[playerSide];
											pendingAction = 7;
											setPendingMenu((byte) 2);
										}
										else if (stageProgress[1] != 0)
										{
											playerSide = 1;
											stageLevel = stageProgress[playerSide];
											pendingAction = 7;
											setPendingMenu((byte) 2);
										}
										else
										{
											setPendingMenu((byte) 6);
										}
										break;

									case 2:
										setPendingMenu((byte) 8);
										break;

									case 3:
										setPendingMenu((byte) 11);
										break;

									case 4:
										setPendingMenu((byte) 9);
										break;

									case 5:
										setPendingMenu((byte) 12);
										break;

									case 6:
										setPendingMenu((byte) 13);
										break;
								}
								break;
						}
						break;

					// Character select: left and right choose, FIRE or -6 confirms, and -7 goes
					// back to the main menu and cancels the new game.
					case 3:
						if (keyIndex == -6)
						{
							action = 8;
						}
						switch (action)
						{
							case 2:
								if (menuSelection > 0)
								{
									menuSelection--;
								}
								break;

							case 5:
								if (menuSelection < 1)
								{
									menuSelection++;
								}
								break;

							case 8:
								// menuSelection 0 picks side 1 and 1 picks side 0.
								playerSide = menuSelection == 0 ? 1 : 0;
								setPendingMenu((byte) 5);
								break;
						}
						if (keyIndex == -7)
						{
							menuSelection = 0;
							isNewGame = false;
							setPendingMenu((byte) 1);
						}
						break;

					// Overwrite question: -7 answers no; FIRE or -6 confirms the current answer.
					case 4:
						if (keyIndex == -7)
						{
							action = 8;
							menuSelection = 0;
						}
						else if (keyIndex == -6)
						{
							action = 8;
						}
						switch (action)
						{
							case 2:
								if (menuSelection == 0)
								{
									menuSelection++;
								}
								break;

							case 5:
								if (menuSelection == 1)
								{
									menuSelection--;
								}
								break;

							case 8:
								if (menuSelection == 1)
								{
									setPendingMenu((byte) 7);
								}
								else
								{
									isNewGame = false;
									menuSelection = 0;
									setPendingMenu((byte) 1);
								}
								break;
						}
						break;

					// The no-save notice can be left early with -7.
					case 6:
						if (keyIndex == -7)
						{
							menuSelection = 1;
							setPendingMenu((byte) 1);
						}
						break;

					// High scores: left and right switch sides; -7 returns with the high-score
					// item selected.
					case 8:
						switch (action)
						{
							case 2:
								if (menuSelection == 1)
								{
									menuSelection--;
								}
								break;

							case 5:
								if (menuSelection == 0)
								{
									menuSelection++;
								}
								break;
						}
						if (keyIndex == -7)
						{
							menuSelection = 2;
							setPendingMenu((byte) 1);
						}
						break;

					// Help menu: up and down wrap around the three pages, FIRE or -6 opens one and
					// remembers the help menu to come back to, and -7 returns to the main menu.
					case 9:
						if (keyIndex == -6)
						{
							action = 8;
						}
						switch (action)
						{
							case 1:
								if (menuSelection > 0)
								{
									menuSelection--;
								}
								else
								{
									menuSelection = subMenuLabels.length - 1;
								}
								break;

							case 6:
								if (menuSelection < subMenuLabels.length - 1)
								{
									menuSelection++;
								}
								else
								{
									menuSelection = 0;
								}
								break;

							case 8:
								pendingAction = 9;
								setPendingMenu((byte) 10);
								break;
						}
						if (keyIndex == -7)
						{
							menuSelection = 4;
							setPendingMenu((byte) 1);
						}
						break;

					// menuAction 14 was set by hideNotify over the help text; this key restores
					// menuAction 10 and is then handled as a help text key.
					case 14:
						menuAction = 10;
						stateTimer = 0;
						paused = false;
					case 10:
						switch (action)
						{
							case 1:
								touchHeld = true;
								menuSelection = -1;
								break;

							case 6:
								touchHeld = true;
								menuSelection = 1;
								break;
						}
						// -7 leaves the help text: pendingAction 6 means it was opened from the
						// pause menu, so play resumes at the help choice; otherwise the saved menu
						// action opens.
						if (keyIndex == -7)
						{
							if (pendingAction == 6)
							{
								setState(pendingAction);
								setPendingPlay((byte) 8);
							}
							else
							{
								setPendingMenu(pendingAction);
							}
						}
						break;

					// Sound: left turns it on, right off; -7 saves the option record and returns
					// to the main menu.
					case 11:
						switch (action)
						{
							case 2:
								soundOn = true;
								break;

							case 5:
								soundOn = false;
								break;
						}
						if (keyIndex == -7)
						{
							menuSelection = 3;
							byte[] optionData = new byte[1];
							if (soundOn)
							{
								optionData[0] = 1;
							}
							else
							{
								optionData[0] = 0;
							}
							writeRecord("option", optionData, optionData.length);
							setPendingMenu((byte) 1);
						}
						break;

					// About: up and down scroll while held; -7 returns to the main menu.
					case 12:
						switch (action)
						{
							case 1:
								if (menuSelection < 2)
								{
									touchHeld = true;
									menuSelection = -1;
								}
								break;

							case 6:
								if (menuSelection < 2)
								{
									touchHeld = true;
									menuSelection = 1;
								}
								break;
						}
						if (keyIndex == -7)
						{
							menuSelection = 5;
							setPendingMenu((byte) 1);
						}
						break;

					// Quit question: -7 answers no, FIRE or -6 confirms; yes exits the
					// application.
					case 13:
						if (keyIndex == -7)
						{
							menuSelection = 0;
							action = 8;
						}
						else if (keyIndex == -6)
						{
							action = 8;
						}
						switch (action)
						{
							case 2:
								if (menuSelection == 0)
								{
									menuSelection++;
								}
								break;

							case 5:
								if (menuSelection == 1)
								{
									menuSelection--;
								}
								break;

							case 8:
								if (menuSelection == 0)
								{
									menuSelection = 6;
									setPendingMenu((byte) 1);
								}
								else
								{
									running = false;
									midlet.destroyApp(false);
								}
								break;
						}
						break;
				}
				return;

			// Play keys map to moveKey: up 2, left 1, right 0, down 3, FIRE 5. Number keys map as
			// 0 to 9, 1 to 7, 2 to 2, 3 to 8, 4 to 1, 5 to 5, 6 to 0, 8 to 3 and 9 to 6; any other
			// key leaves -1.
			case 6:
				int moveKey = -1;
				switch (action)
				{
					case 1:
						moveKey = 2;
						break;

					case 2:
						moveKey = 1;
						break;

					case 5:
						moveKey = 0;
						break;

					case 6:
						moveKey = 3;
						break;

					case 8:
						moveKey = 5;
						break;

					default:
						switch (keyIndex)
						{
							case 48:
								moveKey = 9;
								break;

							case 49:
								moveKey = 7;
								break;

							case 50:
								moveKey = 2;
								break;

							case 51:
								moveKey = 8;
								break;

							case 52:
								moveKey = 1;
								break;

							case 53:
								moveKey = 5;
								break;

							case 54:
								moveKey = 0;
								break;

							case 56:
								moveKey = 3;
								break;

							case 57:
								moveKey = 6;
								break;
						}
						break;
				}
				switch (playState)
				{
					// Closing a talk panel needs 5 frames to pass. After the time limit, a
					// character panel resumes the clock and clears combatFlag, and flips the
					// camera side when both characters share an area.
					case 1:
						if (stateTimer > 5)
						{
							if (sceneDone && panelMode < 2)
							{
								if (venomChar.kind == spidermanChar.kind)
								{
									activeSide ^= 1;
									switchTimer = 0;
								}
								resumeTime();
								combatFlag = false;
							}
							setPendingPlay(panelExitState);
							return;
						}
						break;

					case 2:
						if (stateTimer > 5)
						{
							// Leaving the intro starts the round: timerRunning enables the win and
							// loss checks, and the clock starts now.
							timerRunning = true;
							timeMarkMs = scoreStartMs = System.currentTimeMillis();
							setPendingPlay((byte) 3);
							return;
						}
						break;

					// During play -7 flips the camera side for 21 frames and -6 stops the clock
					// and opens the pause menu; every key is also passed to both actors.
					case 3:
						if (keyIndex == -7)
						{
							activeSide ^= 1;
							switchTimer = 0;
							return;
						}
						if (keyIndex == -6)
						{
							markTime();
							setPendingPlay((byte) 7);
						}
						spidermanChar.handleKey(moveKey);
						venomChar.handleKey(moveKey);
						return;

					// After 5 frames a key leaves game over for the main menu, reloading the menu
					// pictures first.
					case 4:
						if (stateTimer > 5)
						{
							loadMenuImages();
							setNextScene((byte) 5);
							return;
						}
						break;

					// After 5 frames a key continues: round 12 starts the closing story, any other
					// round reloads the entities for the next one.
					case 5:
						if (stateTimer > 5)
						{
							if (stageLevel == 12)
							{
								setPendingPlay((byte) 6);
								return;
							}
							setNextScene((byte) 9);
							return;
						}
						break;

					// Story keys after 5 frames, by phase: -6 skips the fade, any key leaves the
					// closing text, the continue question takes yes or no, -6 ends side 1's silent
					// scene, and elsewhere -6 ends the current line.
					case 6:
						if (stateTimer > 5)
						{
							if (sceneStep == (playerSide == 0 ? 2 : 3))
							{
								if (keyIndex == -6)
								{
									sceneStep++;
									TextViewer.instance.setText(closingText, (short) screenWidth, (short) (screenHeight - 18), (byte) 2);
									return;
								}
							}
							else
							{
								if (sceneStep == (playerSide == 0 ? 3 : 4))
								{
									menuSelection = 0;
									sceneStep++;
									return;
								}
								if (sceneStep == (playerSide == 0 ? 4 : 5))
								{
									if (keyIndex == -7)
									{
										menuSelection = 0;
										action = 8;
									}
									else if (keyIndex == -6)
									{
										action = 8;
									}
									switch (action)
									{
										case 2:
											if (menuSelection == 0)
											{
												menuSelection++;
											}
											break;

										case 5:
											if (menuSelection == 1)
											{
												menuSelection--;
											}
											break;

										// Yes returns to the main menu; no steps sceneStep back to
										// the closing text.
										case 8:
											if (menuSelection == 1)
											{
												setNextState((byte) 0, (byte) 5);
												break;
											}
											menuSelection = 0;
											sceneStep--;
											break;
									}
									return;
								}
								if (sceneStep == 1 && playerSide == 1)
								{
									if (keyIndex == -6)
									{
										sceneStep++;
										stateTimer = 0;
										initStage(sceneStep);
										return;
									}
								}
								else if (keyIndex == -6)
								{
									stateTimer = 50;
									return;
								}
							}
						}
						break;

					// Pause menu: up and down wrap, -7 resumes play, and FIRE or -6 picks resume,
					// help, sound or quit.
					case 7:
						if (keyIndex == -7)
						{
							action = 8;
							menuSelection = 0;
						}
						if (keyIndex == -6)
						{
							action = 8;
						}
						switch (action)
						{
							case 1:
								if (menuSelection > 0)
								{
									menuSelection--;
								}
								else
								{
									menuSelection = optionLabels.length - 1;
								}
								break;

							case 6:
								if (menuSelection < optionLabels.length - 1)
								{
									menuSelection++;
								}
								else
								{
									menuSelection = 0;
								}
								break;

							case 8:
								switch (menuSelection)
								{
									case 0:
										if (paused)
										{
											paused = false;
										}
										resumeTime();
										setPendingPlay((byte) 3);
										break;

									case 1:
										setPendingPlay((byte) 8);
										break;

									case 2:
										setPendingPlay((byte) 9);
										break;

									case 3:
										setPendingPlay((byte) 10);
										break;
								}
								break;
						}
						// The 0 key in the pause menu ends the round as a win.
						if (keyIndex == 48)
						{
							endRound(true);
							return;
						}
						break;

					// In-game help choice: picking a page switches gameState to 5 at once with
					// pendingAction 6, so leaving the help text returns to play; -7 goes back to
					// the pause menu.
					case 8:
						if (keyIndex == -6)
						{
							action = 8;
						}
						switch (action)
						{
							case 1:
								if (menuSelection > 0)
								{
									menuSelection--;
								}
								else
								{
									menuSelection = subMenuLabels.length - 1;
								}
								break;

							case 6:
								if (menuSelection < subMenuLabels.length - 1)
								{
									menuSelection++;
								}
								else
								{
									menuSelection = 0;
								}
								break;

							case 8:
								pendingAction = 6;
								setState((byte) 5);
								setPendingMenu((byte) 10);
								break;
						}
						if (keyIndex == -7)
						{
							menuSelection = 1;
							setPendingPlay((byte) 7);
							return;
						}
						break;

					// In-game sound options: left on, right off; -7 saves the option record and
					// returns to the pause menu.
					case 9:
						switch (action)
						{
							case 2:
								soundOn = true;
								break;

							case 5:
								soundOn = false;
								break;
						}
						if (keyIndex == -7)
						{
							byte[] optionData = new byte[1];
							if (soundOn)
							{
								optionData[0] = 1;
							}
							else
							{
								optionData[0] = 0;
							}
							writeRecord("option", optionData, optionData.length);
							setPendingPlay((byte) 7);
							return;
						}
						break;

					// In-game quit: yes returns to the main menu, dropping the run back to its
					// saved progress; no returns to the pause menu with quit selected.
					case 10:
						if (keyIndex == -7)
						{
							menuSelection = 0;
							action = 8;
						}
						else if (keyIndex == -6)
						{
							action = 8;
						}
						switch (action)
						{
							case 2:
								if (menuSelection == 0)
								{
									menuSelection++;
									return;
								}
								break;

							case 5:
								if (menuSelection == 1)
								{
									menuSelection--;
									return;
								}
								break;

							case 8:
								if (menuSelection == 1)
								{
									loadMenuImages();
									menuSelection = 0;
									setState((byte) 5);
									setPendingMenu((byte) 1);
									return;
								}
								menuSelection = 3;
								setPendingPlay((byte) 7);
								break;
						}
						break;
				}
				break;

			// Resume screen: -6 puts back the saved gameState and playState directly, without
			// setState, so no pictures are released.
			case 11:
				if (keyIndex == -6)
				{
					gameState = pendingAction;
					playState = savedPlayState;
					stateTimer = 0;
					paused = false;
					return;
				}
				break;
		}
	}

	/**
	 * Releasing a key stops held scrolling on the help and about texts, and in play releases the
	 * keys of the player's own actor only.
	 */
	public final void keyReleased(int keyIndex)
	{
		switch (gameState)
		{
			case 5:
				if (menuAction == 10 || menuAction == 12)
				{
					touchHeld = false;
				}
				break;

			case 6:
				switch (playerSide)
				{
					case 0:
						spidermanChar.releaseKeys();
						break;

					case 1:
						venomChar.releaseKeys();
						break;
				}
				return;
		}
	}

	/**
	 * Loads /image/<path>.png from the application's resources; failures propagate to the caller.
	 */
	private Image loadImage(String path) throws IOException
	{
		return Image.createImage(new StringBuffer().append("/image/").append(path).append(".png").toString());
	}

	/**
	 * Loads one group of pictures per step: step 0 from loadOptions, 1 to 3 from setScene and 4 to
	 * 7 from changeState. Each pack is opened, select(0) is called, and pictures are fetched by
	 * index. Any exception ends the step quietly and leaves its remaining fields null or partly
	 * filled.
	 */
	private void loadStageImages(int step)
	{
		try
		{
			switch (step)
			{
				case 0:
					titleImage = loadImage("title");
					loadingIcon = loadImage("menu/spi");
					resourceLoader.open("image/menu/img_font");
					resourceLoader.select(0);
					fontImage = resourceLoader.getImage(0);
					fontData = resourceLoader.getBytes(0);
					break;

				case 1:
					menuImages = new Image[2];
					menuImages[0] = loadImage("menu/spider");
					menuImages[1] = loadImage("menu/spiderman_text");
					menuLogo = loadImage("menu/m_logo");
					selectArrow = loadImage("menu/select_arrow");
					optionIcon = loadImage("menu/option_icon");
					panelImages = new Image[2];
					resourceLoader.open("image/menu/imgs_Large_Panel");
					resourceLoader.select(0);
					for (int i = 0; i < panelImages.length; i++)
					{
						panelImages[i] = resourceLoader.getImage(i);
					}
					characterMenuImages = new Image[2];
					characterMenuImages[0] = loadImage("menu/spiderman_s");
					characterMenuImages[1] = loadImage("menu/venom_s");
					resourceLoader.open("image/effect/imgs_hpGauge");
					resourceLoader.select(0);
					hudGaugeImages = new Image[resourceLoader.count()];
					for (int i = 0; i < resourceLoader.count(); i++)
					{
						hudGaugeImages[i] = resourceLoader.getImage(i);
					}
					break;

				case 2:
				{
					// Tile counts per layer 1 to 4; layer 2's 59 tiles are spread over three
					// packs.
					byte[] counts = {50, 59, 10, 29};
					String[][] paths = {{"image/bg/layer_01/layer1"},
							{"image/bg/layer_02/layer2-1", "image/bg/layer_02/layer2-2",
							"image/bg/layer_02/layer2-3"}, {"image/bg/layer_03/layer3"},
							{"image/bg/layer_04/layer4"}};
					byte part = 0;
					byte index = 0;
					backgroundTiles = new Image[5][];
					for (int layer = 1; layer < 5; layer++)
					{
						resourceLoader.open(paths[layer - 1][0]);
						resourceLoader.select(0);
						backgroundTiles[layer] = new Image[counts[layer - 1]];
						for (byte tile = 0; tile < counts[layer - 1]; tile++)
						{
							// layer 2 is split over several packs
							if (index == resourceLoader.count())
							{
								resourceLoader.open(paths[layer - 1][++part]);
								resourceLoader.select(0);
								index = 0;
							}
							// Example: if the first layer 2 pack holds 20 pictures, tiles 0 to 19
							// come from it and tile 20 opens the second pack at index 0.
							backgroundTiles[layer][tile] = resourceLoader.getImage(index++);
						}
						// The pack counters restart for each layer.
						part = 0;
						index = 0;
					}
					break;
				}

				case 3:
					webEffects = new Image[3];
					shockEffects = new Image[2];
					resourceLoader.open("image/effect/imgs_beWeb");
					resourceLoader.select(0);
					webEffects[0] = resourceLoader.getImage(0);
					webEffects[1] = resourceLoader.getImage(1);
					webEffects[2] = resourceLoader.getImage(2);
					shockEffects[0] = loadImage("ch/shock1_effect");
					shockEffects[1] = loadImage("ch/shock2_effect");
					resourceLoader.open("image/effect/imgs_gameInfo");
					resourceLoader.select(0);
					gameInfoImages = new Image[resourceLoader.count()];
					for (int i = 0; i < resourceLoader.count(); i++)
					{
						gameInfoImages[i] = resourceLoader.getImage(i);
					}
					resourceLoader.open("image/effect/imgs_game_arrow");
					resourceLoader.select(0);
					gameArrowImages = new Image[resourceLoader.count()];
					for (int i = 0; i < resourceLoader.count(); i++)
					{
						gameArrowImages[i] = resourceLoader.getImage(i);
					}
					resourceLoader.open("image/effect/imgs_game_texts");
					resourceLoader.select(0);
					gameTextImages = new Image[resourceLoader.count()];
					for (int i = 0; i < resourceLoader.count(); i++)
					{
						gameTextImages[i] = resourceLoader.getImage(i);
					}
					resourceLoader.open("image/effect/img_be_attack");
					resourceLoader.select(0);
					attackImages = new Image[2];
					attackImages[0] = resourceLoader.getImage(0);
					// The second attack picture is a mirrored copy of the first.
					attackImages[1] = resourceLoader.getMirroredImage(0);
					gameOverImage = loadImage("effect/game_o_img");
					stageFinishImage = loadImage("effect/stage_f_img");
					break;

				case 4:
				{
					// Step 4 sizes both per-type tables and loads spidermanChar's pictures; the
					// counts are taken from the pack, cast to byte.
					characterSprites = new Image[9][];
					characterSpriteFx = new Image[9][];
					resourceLoader.open("image/ch/spiderman/img_spiderman");
					resourceLoader.select(0);
					byte count = (byte) resourceLoader.count();
					characterSprites[0] = new Image[count];
					for (byte i = 0; i < count; i++)
					{
						characterSprites[0][i] = resourceLoader.getImage(i);
					}
					break;
				}

				case 5:
				{
					resourceLoader.open("image/ch/venom/imgs_venom");
					resourceLoader.select(0);
					byte count = (byte) resourceLoader.count();
					characterSprites[1] = new Image[count];
					for (byte i = 0; i < count; i++)
					{
						characterSprites[1][i] = resourceLoader.getImage(i);
					}
					redHairImage = loadImage("ch/redhair");
					break;
				}

				case 6:
				{
					String[] paths = {"image/ch/npc/imgs_citizen1", "image/ch/npc/imgs_citizen2",
							"image/ch/npc/imgs_gang", "image/ch/npc/imgs_police", "image/ch/npc/imgs_creature1",
							"image/ch/npc/imgs_creature2", "image/ch/npc/imgs_hel"};
					for (int p = 0; p < paths.length; p++)
					{
						resourceLoader.open(paths[p]);
						resourceLoader.select(0);
						byte count = (byte) resourceLoader.count();
						characterSprites[p + 2] = new Image[count];
						for (byte i = 0; i < count; i++)
						{
							characterSprites[p + 2][i] = resourceLoader.getImage(i);
						}
					}
					break;
				}

				case 7:
				{
					String[] paths = {"image/ch/npc/imgs_effect_police", "image/ch/npc/imgs_effect_creature1",
							"image/ch/npc/imgs_effect_hel"};
					for (int p = 0; p < paths.length; p++)
					{
						resourceLoader.open(paths[p]);
						resourceLoader.select(0);
						byte count = (byte) resourceLoader.count();
						// Effect packs go to types 5, 6 and 8, the police, creature01 and
						// helicopter slots of the frame table.
						int target = 5 + p;
						if (p == 2)
						{
							target = 8;
						}
						characterSpriteFx[target] = new Image[count];
						for (byte i = 0; i < count; i++)
						{
							characterSpriteFx[target][i] = resourceLoader.getImage(i);
						}
					}
					resourceLoader.open("image/effect/imgs_creature_panel");
					resourceLoader.select(0);
					creaturePanelImages = new Image[resourceLoader.count()];
					for (int i = 0; i < resourceLoader.count(); i++)
					{
						creaturePanelImages[i] = resourceLoader.getImage(i);
					}
					buttonImages = new Image[4];
					buttonImages[0] = loadImage("effect/button1_black");
					buttonImages[1] = loadImage("effect/button2_black");
					buttonImages[2] = loadImage("effect/button1_white");
					buttonImages[3] = loadImage("effect/button2_white");
					gangIconImages = new Image[2];
					gangIconImages[0] = loadImage("effect/gang_icon1");
					gangIconImages[1] = loadImage("effect/gang_icon2");
					// This is the last step that uses resourceLoader; it is released and set to
					// null here, and every step that opens a pack runs before this one.
					resourceLoader.release(0);
					resourceLoader = null;
					System.gc();
					break;
				}
			}
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Starts the frame thread; run drives tick through repaint and paint.
	 */
	public final void startThread()
	{
		gameThread = new Thread(this);
		gameThread.start();
	}

	/**
	 * Called by the platform when the canvas leaves the screen. During play the clock is marked
	 * and the pause menu shown, keeping playState 3 in savedPlayState. The splash and language
	 * menu keep running and only note the state; the help text becomes menuAction 14; every other
	 * screen switches to the resume screen, remembering gameState and playState. paused stops a
	 * second call from overwriting the saved values.
	 */
	public final void hideNotify()
	{
		if (paused)
		{
			return;
		}
		if (gameState == 6 && playState == 3)
		{
			markTime();
			savedPlayState = playState;
			playState = 7;
			stateTimer = 0;
		}
		else if (gameState == 2 || gameState == 1)
		{
			pendingAction = gameState;
		}
		else if (gameState == 5 && menuAction == 10)
		{
			menuAction = 14;
		}
		else
		{
			pendingAction = gameState;
			savedPlayState = playState;
			gameState = 11;
		}
		inputEnabled = true;
		paused = true;
	}

	/**
	 * Frame loop: repaint asks for paint, and wait blocks until paint's notify after tick has
	 * drawn. The rest of the 100 ms budget is then slept, at least 1 ms, except during boot
	 * loading (gameState 7), which runs frames back to back. If no paint arrives, the thread stays
	 * in wait.
	 */
	public final void run()
	{
		frameStartMs = System.currentTimeMillis();
		gameThread.setPriority(10);
		for (; ; )
		{
			synchronized (this)
			{
				repaint();
				try
				{
					wait();
				}
				catch (Exception ex)
				{
				}
			}

			frameEndMs = System.currentTimeMillis();
			// frameStartMs holds when the previous wait began after sleeping, so a frame that used
			// 30 ms of the budget sleeps 70 and one that ran over sleeps 1.
			frameSleepMs = frameDelayMs - (frameEndMs - frameStartMs);
			if (frameSleepMs < 1L)
			{
				frameSleepMs = 1L;
			}
			frameStartMs = frameEndMs + frameSleepMs;

			try
			{
				if (gameState != 7)
				{
					Thread.sleep(frameSleepMs);
				}
			}
			catch (Exception le)
			{
			}
		}
	}

	/**
	 * Runs a whole frame on the display thread: tick updates and draws into backBuffer, the buffer
	 * is copied to the screen, and notify releases run to time the next frame.
	 */
	public final void paint(Graphics g)
	{
		tick();
		g.drawImage(backBuffer, 0, 0, anchorFlags);
		synchronized (this)
		{
			try
			{
				notify();
			}
			catch (Exception ex)
			{
			}
		}
	}

	/**
	 * Stores value little-endian at offset to offset + 3, lowest byte first, and returns the 4
	 * bytes written, which callers ignore. Example: 1000 becomes E8 03 00 00.
	 */
	private int writeInt(byte[] buf, int offset, int value)
	{
		buf[offset + 3] = (byte) (value >>> 24);
		buf[offset + 2] = (byte) (value >> 16);
		buf[offset + 1] = (byte) (value >> 8);
		buf[offset] = (byte) value;
		return 4;
	}

	/**
	 * Reads four bytes little-endian, the inverse of writeInt. Each byte is masked after shifting,
	 * so sign extension of a negative byte cannot spill into the others: the byte E8, read as -24,
	 * adds 232 to the low byte.
	 */
	private int readInt(byte[] buf, int offset)
	{
		return ((buf[offset]) & 0x000000FF)
				| ((buf[offset + 1] << 8) & 0x0000FF00)
				| ((buf[offset + 2] << 16) & 0x00FF0000)
				| ((buf[offset + 3] << 24) & 0xFF000000);
	}

	/**
	 * Returns the record with the highest id in the named store, found as getNextRecordID() - 1;
	 * writeRecord leaves one record per store, so that is the last save. A missing store or any
	 * other failure returns null, which callers treat as no saved data.
	 */
	private byte[] readRecord(String recName)
	{
		byte[] record = null;

		try
		{
			RecordStore rs;
			int recId;

			rs = RecordStore.openRecordStore(recName, false);
			recId = rs.getNextRecordID() - 1;
			record = rs.getRecord(recId);
			rs.closeRecordStore();
		}
		catch (Exception ex)
		{
		}
		return record;
	}

	/**
	 * Replaces the whole store with a single record: a store that already holds records is closed,
	 * deleted and created again before data[0..len) is added. A RecordStoreException is printed,
	 * closing is attempted with any error there ignored, and false is returned; callers ignore the
	 * result.
	 */
	private boolean writeRecord(String recName, byte[] data, int len)
	{
		RecordStore rs = null;

		try
		{
			rs = RecordStore.openRecordStore(recName, true);
			if (rs.getNumRecords() > 0)
			{
				rs.closeRecordStore();
				RecordStore.deleteRecordStore(recName);
				rs = RecordStore.openRecordStore(recName, true);
			}
			rs.addRecord(data, 0, len);
			rs.closeRecordStore();

			return true;
		}
		catch (RecordStoreException ex)
		{
			System.out.println(new StringBuffer().append("Save To RMS : ").append(ex).toString());
			try { rs.closeRecordStore(); } catch (Exception ce) { }
			return false;
		}
	}

	/**
	 * Loads the sounds listed in soundKeys, during boot loading step 1.
	 */
	private void initSound()
	{
		SoundPlayer.instance.loadSounds(soundKeys);
	}

	/**
	 * Plays a sound only while soundOn is set. Key 8 is never played, so the hit sounds that
	 * updateGame requests with 8 stay silent.
	 */
	final void playSound(byte key)
	{
		if (!soundOn)
		{
			return;
		}
		if (key == 8)
		{
			return;
		}
		SoundPlayer.instance.play(key);
	}
}
