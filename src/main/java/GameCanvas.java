/*
 * Runs the whole game on one 240x320 off-screen image. A game thread calls repaint and waits;
 * paint advances one frame through update, copies the image to the screen and notifies the thread,
 * which then sleeps to keep about 100 ms per frame. update branches on gameState across the intro
 * screens, the language choice, the title, the menu (split by subState), staged loading and play
 * (split by playMode). Every state change goes through a request method that stores a pending
 * value and blocks input, and the next update applies it before drawing. Progress, high scores and
 * the sound setting live in single-record RMS stores that are read during loading and rewritten
 * whole on each save.
 */
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The canvas is its own Runnable. startThread runs run() on a new thread, and that loop and paint
 * hand control back and forth through wait and notify on this object, so update and every draw
 * method run inside paint.
 */
public final class GameCanvas extends Canvas implements Runnable{

    /**
     * Language index picked on the language screen; drawHelpText draws the sample button frame 45
     * pixels wide when it is 1 and 40 wide otherwise.
     */
    int lastSelection = 0;
    /**
     * Every frame is drawn into this image through g, and paint copies it to the real screen with
     * one drawImage.
     */
    Image backBuffer;
    /**
     * Graphics of backBuffer. A clip or colour set by one draw method carries over to the next,
     * which is why most draw methods reset the clip to the full screen before they draw.
     */
    Graphics g;
    Thread gameThread;
    Random random;
    final int width;
    final int height;
    /**
     * Set to the newest canvas in the constructor.
     */
    static GameCanvas instance;
    SpiderMan midlet;
    ImageAtlas imageAtlas;
    GameMap gameMap;
    Hud hud;
    SpriteLoader spriteLoader;
    /**
     * Six stage definitions. A value in stageLayout picks one; it lists the stage's map indexes,
     * and setupStage reads its object lists.
     */
    StageInfo[] stages;
    /**
     * Sprite sets indexed first by object type 0 to 5, the same code stored in the stage object
     * lists; loadSpriteStep fills them.
     */
    Sprite sprites[][][];
    /**
     * Per-type frame data passed next to sprites[type] into each init or spawn call, indexed by
     * the same type.
     */
    byte frameData[][];
    SpiderPlayer spider;
    VenomPlayer venom;
    /**
     * The side chosen on the character screen, 0 or 1. It indexes every per-side array
     * (stageLayout, stageClears, stageScores, highScores) and decides which character's gauge is
     * drawn and which character receives key releases.
     */
    int playerSide;
    /**
     * Side the camera follows in drawGame. Key -7 during play flips it, and update sets it back to
     * playerSide once switchTimer passes 20.
     */
    int activeSide;
    int switchTimer;
    /**
     * Portrait shown by drawDialog and drawCutscene. 0 draws imgsPanel[0] at the right, 1 draws
     * imgsPanel[1] at the left, 2 (cutscenes only) aims the camera at the hint image, and -1 shows
     * none.
     */
    int panelMode;
    /**
     * World point the camera aims at when the followed character is not in the room being shown.
     * It is set from a character's previous position whenever a room change is handled.
     */
    int lastCamX;
    int lastCamY;
    Citizen citizens[];
    Enemy enemies[];
    /**
     * 14 rows by 10 columns; every cell is set to -1 during loading step 5.
     */
    byte[][] gridFront;
    /**
     * 18 rows by 10 columns, also filled with -1 at step 5.
     */
    byte[][] gridBack;
    /**
     * Both player counts are 0 or 1 and act as switches: each update and draw loop runs its
     * character that many times.
     */
    byte spiderCount;
    byte venomCount;
    /**
     * Number of filled citizens and enemies slots; every loop over those arrays stops at these
     * counts.
     */
    byte citizenCount;
    byte enemyCount;
    /**
     * Citizens alive as last settled by updateGame. endStage turns it into the rescue bonus, and
     * the spider side loses when it is below 5.
     */
    byte aliveCount;
    /**
     * Starts true at stage setup. updateGame clears it whenever the living count changes or is
     * below 6, and sets it again after the count has stayed put for 32 frames.
     */
    boolean panicFlag;
    byte panicTimer;
    /**
     * True from the end of the mission briefing until endStage. Only while it is set does
     * updateGame check for a win or loss and drawGame react to the map exit.
     */
    boolean timerRunning;
    int helpPage;
    boolean skipLanguageMenu = false;
    boolean hitFlags[][];
    /**
     * Counts frames while timerRunning is set.
     */
    int frameCounter;
    /**
     * Frames counted while venom is outside the shown room. setupStage resets it, and updateGame
     * compares it with a level-dependent limit before making a citizen captured.
     */
    int idleCounter;
    /**
     * Set once per stage by checkRescueTimer. It changes the dialog text, makes off-screen venom
     * act twice per frame and lets the dialog key handler swap the camera.
     */
    boolean rescueMode;
    /**
     * One limit per stage level, from 120 at level 0 down to 60 from level 5 on, that
     * checkRescueTimer compares with the elapsed value it is given.
     */
    byte spawnDelays[];
    /**
     * Cleared at stage setup.
     */
    boolean sideReady[];
    /**
     * Two floating image slots. showEffect fills a slot, and drawEffect draws it, moves it by its
     * speed and counts its timer down. Slot 0 carries the rescue text and slot 1 the hit texts.
     */
    byte effectTimers[];
    int effectX[];
    int effectY[];
    int effectVX[];
    int effectVY[];
    /**
     * World position where drawCutscene draws redHairImage and where panelMode 2 aims the camera.
     */
    int hintX;
    int hintY;
    String helpText0;
    String helpText1;
    String helpText2;
    String aboutText;
    String closingText;
    String versionText;
    /**
     * Seven main-menu labels, three help-page labels and four pause-menu labels, read from the
     * string table in loading step 0.
     */
    String menuItems[];
    String subMenuItems[];
    String extraMenuItems[];
    /**
     * Saved as one byte, 1 or 0, in the "option" store; playSound does nothing while it is false.
     */
    boolean soundOn = true;
    /**
     * Five best totals per side in descending order, saved as "score_spi" for side 0 and
     * "score_ven" for side 1.
     */
    int highScores[][];
    int timeBonus;
    int healthBonus;
    int aliveBonus;
    int totalScore;
    /**
     * Index into stageLayout for the level being played, 0 to 11. A clear that brings it to 12
     * leads to the ending.
     */
    byte stageLevel;
    /**
     * For each side, the stage index played at each of the 12 levels. It is built on a new game
     * and saved in the "stage" store.
     */
    byte stageLayout[][];
    /**
     * Levels cleared per side. Non-zero means Continue can resume that side, and applySubState 5
     * copies it into stageLevel.
     */
    byte stageClears[];
    /**
     * Running total for the side's current game. A clear adds totalScore, and the ending or a loss
     * moves it into highScores and zeroes it.
     */
    int stageScores[];
    /**
     * Play mode requested when the dialog panel is dismissed.
     */
    byte panelExitMode;
    /**
     * [0] is the random variant picked by showPanel; [1] is the string index drawDialog shows.
     */
    int dialogueIds[];
    /**
     * Height of the bottom pause panels: a 1-pixel line, an 8-pixel bar, a 61-pixel body and
     * another 8-pixel bar make 78.
     */
    static int hudHeight = 78;
    /**
     * When true, drawMission replaces every '9' with '5' in the venom-side goal text.
     */
    private static boolean useAltText = false;
    /**
     * Stage clock. nowTime - startTime is the time used for scoring, and resumeTimer moves
     * startTime forward by the paused span so that pauses do not count.
     */
    long startTime;
    long nowTime;
    long pauseStart;
    /**
     * Up to 11 lines for the running cutscene, filled by startScene and cleared when the ending
     * returns to the menu.
     */
    String dialogLines[];
    byte sceneStep;
    byte dialogCount;
    byte dialogIndex;
    public boolean isNewGame = false;
    /**
     * Current top-level state that update and keyPressed switch on. 1 is the language list, 2 and
     * 3 move on by themselves after about 40 frames, 4 waits on the title, 5 is the menu, 6 is
     * play, 7 to 10 load, 11 is the resume screen and 12 the alert.
     */
    public byte gameState;
    /**
     * State waiting for the next update. 0 means none, which is why no state uses the value 0.
     */
    public byte pendingState;
    /**
     * Target chosen before a transition. It holds the sub-state after the menu slide-out, the
     * screen the help text returns to (9 for the help menu, 6 for the pause menu), or the game
     * state that hideNotify saves for the resume screen.
     */
    public byte nextState;
    /**
     * Menu screen inside gameState 5; static, so it is shared by every instance.
     */
    public static byte subState;
    public static byte pendingSubState;
    /**
     * Play-screen mode inside gameState 6: 1 dialog, 2 briefing, 3 active play, 4 game over, 5
     * stage clear, 6 cutscene, 7 to 10 pause screens.
     */
    public byte playMode;
    public byte pendingPlayMode;
    /**
     * playMode saved by hideNotify and restored by the resume screen.
     */
    public byte savedPlayMode;
    /**
     * Screen offset added together with the camera in every world-to-screen conversion; setupStage
     * sets it to 0,0.
     */
    int offsetX;
    int offsetY;
    /**
     * Top-left of the visible part of the map; updateCamera moves it toward targetX and targetY.
     */
    int cameraX;
    int cameraY;
    int viewWidth;
    int viewHeight;
    /**
     * Half the view size, so a focus point minus these values centres that point on screen.
     */
    int halfViewW;
    int halfViewH;
    int targetX;
    int targetY;
    /**
     * Point the camera should centre on; cutscenes and drawGame write it.
     */
    int focusX;
    int focusY;
    /**
     * Number of per-frame loading steps for the current loading state and the step reached;
     * drawLoading turns them into the bar length.
     */
    int animLength;
    int animFrame;
    /**
     * Cycles 0 to 4, one step per drawLayers call; drawLayerObject uses it to draw some objects in
     * only 3 of every 5 frames.
     */
    int blinkPhase;
    private Image imgsEffect[];
    /**
     * One cursor shared by every menu. Text screens reuse it as scroll direction -1 or 1, and
     * leaving a sub-menu sets it to that item's row in the main menu.
     */
    private int menuIndex;
    /**
     * True while an up or down key is held on a text screen; keyReleased clears it.
     */
    private boolean sliderHeld;
    /**
     * keyPressed returns at once while this is false. Every request method clears it, and the
     * matching apply method sets it again.
     */
    private boolean inputEnabled;
    Image imgsTile[][];
    Image imgsPlayer[][];
    Image imgsFX[][];
    Image hpGaugeImages[];
    Image gameInfo[];
    Image beWebImg[];
    Image imgsPanel[];
    Image mButtons[];
    Image gang_icon[];
    Image logoImages[];
    Image title[];
    Image game_arrow[];
    Image game_texts[];
    Image titleImage;
    Image introImage;
    Image logoImage;
    Image optionIcon;
    Image selectArrow;
    Image spiImage;
    Image gameOverImage;
    Image stageFailImage;
    Image redHairImage;
    Image beAttackImage;
    /**
     * Per-character data block from the font atlas, read together with the font image.
     */
    byte fontWidths[];
    /**
     * Target milliseconds per frame in run.
     */
    private static int frameDelay = 100;
    /**
     * Frames spent in the current state, sub-state or play mode; each apply method resets it to 0.
     */
    int tickCount;
    private long frameStart;
    private long frameEnd;
    private long sleepTime;
    /**
     * Set by hideNotify to mark that the app was hidden; keyPressed clears it on several screens
     * and when play resumes.
     */
    boolean paused = false;
    /**
     * Set false just before the MIDlet is destroyed.
     */
    public boolean running = true;
    /**
     * Graphics.TOP | Graphics.LEFT.
     */
    static int anchorLeftTop = 20;
    /**
     * Graphics.TOP | Graphics.HCENTER.
     */
    static int anchorCenterTop = 17;

    /**
     * Stores the MIDlet, fixes the screen at 240x320 and prepares only what the logo screen needs:
     * the back buffer, the image atlas reader and the two logo images. An exception while loading
     * ends the constructor early and leaves the rest of these fields null.
     */
    public GameCanvas(SpiderMan midlet)
    {
        (new String[1])[0] = "/title.wav";
        String sounds[] = {
            "/help.wav", "/thankyou.wav", "/webswing.wav", "/tentacle.wav", "/jump.wav"
        };
        this.midlet = midlet;
        instance = this;
        // Reads the MIDlet-Version property from the descriptor. drawLoading shows the result
        // during menu loading, and the about screen appends it to its text.
        versionText = (new StringBuffer()).append("version ").append(midlet.getAppProperty("MIDlet-Version")).toString();
        random = new Random();
        width = 240;
        height = 320;
        try
        {
            backBuffer = Image.createImage(width, height);
            g = backBuffer.getGraphics();
            imageAtlas = new ImageAtlas();
            logoImages = new Image[2];
            logoImages[0] = loadImage("marvel");
            logoImages[1] = loadImage("activision");
            return;
        }
        catch(Exception exception) { return; }
    }

    /**
     * Sets gameState 2 directly rather than through requestState, so the first frame runs the logo
     * screen without an apply step, then starts the frame loop.
     */
    public final void start()
    {
        inputEnabled = true;
        gameState = 2;
        startThread();
    }

    /**
     * Reads the saved sound setting and loads the title picture, the loading icon and the font
     * atlas, then builds the font renderer from the font image, the sound player and the string
     * table. A missing "option" store leaves soundOn at its default true. drawLogos uses no text,
     * so the logo screen can run before this is called.
     */
    public final void init()
    {
        byte option[];
        if((option = loadRecord("option")) != null)
        {
            // Only the first byte counts: 0 turns sound off, and any other value turns it on.
            if(option[0] == 0)
                soundOn = false;
            else
                soundOn = true;
        }
        loadImages(0);
        new FontRenderer(introImage);
        new SoundPlayer();
        new StringTable();
        SoundPlayer.instance.init();
    }

    /**
     * One slice of menu loading, called once per frame while gameState is 7 with step 0 to 8
     * (animLength 9). Later steps depend on earlier ones: step 2 fills the StageInfo objects that
     * step 1 creates, and steps 5 to 7 create the characters and slot pools that stage setup later
     * fills.
     */
    public final void loadStep(int step)
    {
        switch(step)
        {
        case 0:
            {
                // Per-side arrays sized for the 12 levels, the 5 score ranks and the two sides;
                // they must exist before the saved data below is copied in.
                stageLayout = new byte[2][12];
                stageClears = new byte[2];
                stageScores = new int[2];
                highScores = new int[2][5];
                hitFlags = new boolean[4][2];
                sideReady = new boolean[2];
                dialogueIds = new int[2];
                menuItems = new String[7];
                subMenuItems = new String[3];
                extraMenuItems = new String[4];
                // Menu labels come from fixed string table ranges: 3 to 9 for the main menu, 22 to
                // 24 for the help pages and 46 to 49 for the pause menu.
                for(int n = 0; n < menuItems.length; n++)
                    menuItems[n] = StringTable.get(3 + n);

                for(int n = 0; n < subMenuItems.length; n++)
                    subMenuItems[n] = StringTable.get(22 + n);

                for(int n = 0; n < extraMenuItems.length; n++)
                    extraMenuItems[n] = StringTable.get(46 + n);

                byte saved[];
                // The "stage" record is 34 bytes: side 0's layout at 0 to 11, side 1's at 12 to
                // 23, the clears at 24 and 25, then the two scores as little-endian ints at 26 and
                // 30. Without a record the arrays stay zero.
                if((saved = loadRecord("stage")) != null)
                {
                    for(int side = 0; side < 2; side++)
                    {
                        for(int n = 0; n < 12; n++)
                            stageLayout[side][n] = saved[side * 12 + n];

                    }

                    stageClears[0] = saved[24];
                    stageClears[1] = saved[25];
                    stageScores[0] = readInt(saved, 26);
                    stageScores[1] = readInt(saved, 30);
                }
                byte spiderScores[];
                // Each score record holds five little-endian ints, best first, 4 bytes apart.
                if((spiderScores = loadRecord("score_spi")) != null)
                {
                    for(int n = 0; n < highScores[0].length; n++)
                        highScores[0][n] = readInt(spiderScores, n * 4);

                }
                byte venomScores[];
                if((venomScores = loadRecord("score_ven")) != null)
                {
                    for(int n = 0; n < highScores[1].length; n++)
                        highScores[1][n] = readInt(venomScores, n * 4);

                }
                // Loads the emblem and title text, the menu logo, the arrow strip, the option
                // icon, both portrait panels and every image of the gauge atlas.
                loadImages(1);
                return;
            }

        case 1:
            gameMap = new GameMap();
            hud = new Hud();
            spriteLoader = new SpriteLoader();
            new TextRenderer();
            closingText = StringTable.get(50);
            aboutText = StringTable.get(51);
            // About text is string 51 followed by the contents of /about.txt.
            aboutText = (new StringBuffer()).append(aboutText).append(TextRenderer.instance.readText("/about.txt")).toString();
            helpText2 = StringTable.get(52);
            helpText1 = StringTable.get(53);
            helpText0 = StringTable.get(54);
            // One StageInfo per stage index 0 to 5; step 2 fills their map lists.
            stages = new StageInfo[6];
            for(int n = 0; n < 6; n++)
                stages[n] = new StageInfo();

            break;

        case 2:
            // Indexed by stage level: levels 0 to 4 get 120, 110, 100, 90 and 80, and levels 5 to
            // 11 stay at 60.
            spawnDelays = new byte[12];
            spawnDelays[0] = 120;
            spawnDelays[1] = 110;
            spawnDelays[2] = 100;
            spawnDelays[3] = 90;
            spawnDelays[4] = 80;
            spawnDelays[5] = 60;
            spawnDelays[6] = 60;
            spawnDelays[7] = 60;
            spawnDelays[8] = 60;
            spawnDelays[9] = 60;
            spawnDelays[10] = 60;
            spawnDelays[11] = 60;
            // Each stage's first map has the stage's own index (stage 3 starts on map 3), and maps
            // 6 to 15 are the further maps, two or three per stage. Maps 16 to 20 are left for
            // startScene.
            stages[0].mapCount = 3;
            stages[0].maps[0] = 0;
            stages[0].maps[1] = 6;
            stages[0].maps[2] = 7;
            stages[1].mapCount = 3;
            stages[1].maps[0] = 1;
            stages[1].maps[1] = 8;
            stages[1].maps[2] = 9;
            stages[2].mapCount = 2;
            stages[2].maps[0] = 2;
            stages[2].maps[1] = 10;
            stages[3].mapCount = 3;
            stages[3].maps[0] = 3;
            stages[3].maps[1] = 11;
            stages[3].maps[2] = 12;
            stages[4].mapCount = 3;
            stages[4].maps[0] = 4;
            stages[4].maps[1] = 13;
            stages[4].maps[2] = 15;
            stages[5].mapCount = 2;
            stages[5].maps[0] = 5;
            stages[5].maps[1] = 14;
            // Passed to the sprite loader once both the stages and the map exist.
            spriteLoader.setStages(stages, gameMap);
            return;

        case 3:
            loadImages(2);
            return;

        case 4:
            loadImages(3);
            return;

        case 5:
            // Built once and reused; every stage and cutscene calls init on these same two
            // objects.
            spider = new SpiderPlayer(this);
            venom = new VenomPlayer(this);
            gridFront = new byte[14][10];
            for(int row = 0; row < 14; row++)
            {
                for(int col = 0; col < 10; col++)
                    gridFront[row][col] = -1;

            }

            gridBack = new byte[18][10];
            for(int row = 0; row < 18; row++)
            {
                for(int col = 0; col < 10; col++)
                    gridBack[row][col] = -1;

            }

            break;

        case 6:
            // Fixed pools: spawns fill slots by count, so one stage layout can use at most 12
            // citizens and 18 enemies.
            citizens = new Citizen[12];
            for(int n = 0; n < 12; n++)
                citizens[n] = new Citizen(this);

            break;

        case 7:
            enemies = new Enemy[18];
            for(int n = 0; n < 18; n++)
                enemies[n] = new Enemy(this);

            break;

        case 8:
            {
                char chars[] = StringTable.get(25).toCharArray();
                FontRenderer.instance.measure(chars, null, chars.length, 0);
                break;
            }

        default:
            break;
        }
    }

    /**
     * One step of full stage loading, called per frame in gameState 8 with step 0 to 20
     * (animLength 21). Steps 1 to 4 load the image atlases, 5 to 9 build sprite sets from those
     * images, and 11 to 20 run setupStage steps 0 to 9; steps 0 and 10 do nothing. For example,
     * step 14 calls setupStage(level, 3).
     */
    private void loadSpriteStep(byte level, int step)
    {
        switch(step)
        {
        case 1:
            loadImages(4);
            break;

        case 2:
            loadImages(5);
            break;

        case 3:
            loadImages(6);
            break;

        case 4:
            loadImages(7);
            break;

        case 5:
            // Sprites for all six object types, indexed like imgsPlayer and imgsFX. They are built
            // from the images that steps 1 to 4 loaded, so they cannot come earlier.
            sprites = new Sprite[6][][];
            frameData = new byte[6][];
            sprites[0] = spriteLoader.loadSprites("/spiderman.cif", imgsPlayer[0], imgsFX[0], this, (byte)0);
            sprites[1] = spriteLoader.loadSprites("/venom.cif", imgsPlayer[1], imgsFX[1], this, (byte)1);
            break;

        case 6:
            sprites[2] = spriteLoader.loadSprites("/citizen02.cif", imgsPlayer[2], imgsFX[2], this, (byte)2);
            break;

        case 7:
            sprites[3] = spriteLoader.loadSprites("/gang.cif", imgsPlayer[3], imgsFX[3], this, (byte)3);
            break;

        case 8:
            sprites[4] = spriteLoader.loadSprites("/police.cif", imgsPlayer[4], imgsFX[4], this, (byte)4);
            // fall through

        case 9:
            sprites[5] = spriteLoader.loadSprites("/creature01.cif", imgsPlayer[5], imgsFX[5], this, (byte)5);
            break;

        default:
            break;
        }
        // Shifts the step so that setupStage sees 0 to 9 in the same order gameState 9 uses.
        if(step > 10)
            setupStage(level, step - 11);
    }

    /**
     * Sets up the stage for one level in ten steps, one per frame, run from gameState 9 directly
     * or through loadSpriteStep. Step 0 loads the first map and resets the stage counters, steps 1
     * to 8 spawn the map objects, and step 9 starts the camera, the clock and the opening dialog.
     * The stage used is stageLayout[playerSide][level]; for example, side 0 at level 7 with a
     * stored value of 2 plays stage 2.
     */
    private void setupStage(byte level, int step)
    {
        // Reads the level's stage index from the saved layout, so the shuffle done on a new game
        // decides what levels 6 to 11 play.
        byte layout = stageLayout[playerSide][level];
        if(step == 0)
        {
            spriteLoader.loadMap(gameMap, stages[layout].maps[0]);
            gameMap.exitReached = false;
            // Counters go back to zero because spawning increments them from scratch.
            spiderCount = 0;
            venomCount = 0;
            citizenCount = 0;
            enemyCount = 0;
            aliveCount = 0;
            panicFlag = true;
            panicTimer = 0;
            idleCounter = 0;
            switchTimer = 0;
            rescueMode = false;
            sideReady[0] = false;
            sideReady[1] = false;
            // Effect arrays are allocated on the first stage and only zeroed on later ones.
            if(effectTimers == null)
                effectTimers = new byte[2];
            else
                for(int n = 0; n < 2; n++)
                    effectTimers[n] = 0;

            if(imgsEffect == null)
                imgsEffect = new Image[2];
            else
                for(int n = 0; n < 2; n++)
                    imgsEffect[n] = null;

            if(effectX == null)
                effectX = new int[2];
            else
                for(int n = 0; n < 2; n++)
                    effectX[n] = 0;

            if(effectY == null)
                effectY = new int[3];
            else
                for(int n = 0; n < 2; n++)
                    effectY[n] = 0;

            if(effectVX == null)
                effectVX = new int[2];
            else
                for(int n = 0; n < 2; n++)
                    effectVX[n] = 0;

            if(effectVY == null)
                effectVY = new int[2];
            else
                for(int n = 0; n < 2; n++)
                    effectVY[n] = 0;

            try
            {
                // releaseGameImages drops these images when play ends, so a new stage reloads any
                // that are null.
                if(gameOverImage == null)
                    gameOverImage = loadImage("game_o_img");
                if(stageFailImage == null)
                    stageFailImage = loadImage("stage_f_img");
                if(mButtons[0] == null)
                {
                    mButtons[0] = loadImage("button1_black");
                    mButtons[1] = loadImage("button2_black");
                    mButtons[2] = loadImage("button1_white");
                    mButtons[3] = loadImage("button2_white");
                }
                if(gang_icon[0] == null)
                {
                    gang_icon[0] = loadImage("gang_icon1");
                    gang_icon[1] = loadImage("gang_icon2");
                }
                return;
            }
            catch(Exception exception) { return; }
        }
        if(step == 9)
        {
            // The camera starts on the player's own character.
            activeSide = playerSide;
            setOffset(0, 0);
            initCamera(width, height);
            // All spawned citizens count as alive at the start.
            aliveCount = citizenCount;
            tickCount = 0;
            // The clock starts here and pauseStart is cleared; dismissing the briefing later sets
            // startTime again.
            startTime = System.currentTimeMillis();
            nowTime = startTime;
            pauseStart = 0L;
            // Opens the player's portrait dialog with exit mode 2, so the mission briefing follows
            // it.
            showPanel((byte)playerSide, (byte)2);
            return;
        }
        // objects are spawned in eight slices, one per loading step
        int end = stages[layout].objectCount / 8 * step;
        // Each slice covers objectCount / 8 objects, and step 8 takes the remainder. With 20
        // objects a slice is 2: step 1 spawns objects 0 and 1, step 7 spawns 12 and 13, and step 8
        // spawns 14 to 19. With fewer than 8 objects every earlier slice is empty and step 8
        // spawns them all.
        int begin = (step - 1) * (stages[layout].objectCount / 8);
        if(step == 8)
            end = stages[layout].objectCount;
        for(int n = begin; n < end; n++)
        {
            // The type is also the index into sprites, frameData, imgsPlayer and imgsFX, so a
            // spawned object uses the graphics of its own type.
            byte type = stages[layout].objectTypes[n];
            byte dir = stages[layout].objectDirs[n];
            int posX = stages[layout].objectX[n];
            int posY = stages[layout].objectY[n];
            Sprite typeSprites[][] = sprites[type];
            byte typeFrames[] = frameData[type];
            Image typeImages[] = imgsPlayer[type];
            Image typeEffects[] = imgsFX[type];
            switch(type)
            {
            // Types 0 and 1 mark the starting points of the two main characters. On playerSide 0, type
            // 0 builds spider and type 1 builds venom; on playerSide 1 the roles swap.
            case 0:
                if(playerSide == 0)
                {
                    // The side 0 player character; its numeric arguments are fixed here and do not
                    // grow with the level.
                    spider.init((byte)0, typeSprites, typeFrames, typeImages, typeEffects, dir, 95, 28, (byte)6, posX, posY, (byte)0, (byte)0, spider.defaults);
                    spiderCount++;
                } else
                {
                    // On side 1 this type-0 start point builds venom with venom's own sprites and
                    // images, but with type 0's frame data and effects.
                    Sprite venomSprites[][] = sprites[1];
                    Image venomImages[] = imgsPlayer[1];
                    venom.init((byte)1, venomSprites, typeFrames, venomImages, typeEffects, dir, 95, 28, (byte)8, posX, posY, (byte)0, (byte)0, venom.defaults);
                    venom.enableAi();
                    venomCount++;
                }
                break;

            case 1:
                if(playerSide == 0)
                {
                    // The opposing character scales with the level. The first value is 100 +
                    // ((level + 1) >> 2) * 10, giving 100 at levels 0 to 2, 110 at 3 to 6, 120 at
                    // 7 to 10 and 130 at 11. The byte 4 + (stageLevel >> 2) grows by one every
                    // four levels.
                    venom.init((byte)1, typeSprites, typeFrames, typeImages, typeEffects, dir, 100 + (level + 1 >> 2) * 10, 28, (byte)(4 + (stageLevel >> 2)), posX, posY, (byte)0, (byte)(level + 1), venom.defaults);
                    venom.enableAi();
                    venomCount++;
                } else
                {
                    // Likewise, on side 1 the type-1 start point builds spider from type 0's
                    // sprites and images; its value starts at 125 and grows by 10 every four
                    // levels, as venom's does on side 0.
                    Sprite spiderSprites[][] = sprites[0];
                    Image spiderImages[] = imgsPlayer[0];
                    spider.init((byte)0, spiderSprites, typeFrames, spiderImages, typeEffects, dir, 125 + (level + 1 >> 2) * 10, 28, (byte)(6 + (stageLevel >> 2)), posX, posY, (byte)0, (byte)(level + 1), spider.defaults);
                    spiderCount++;
                }
                break;

            case 2:
                // Citizens fill slots in spawn order, so citizens[0] to citizens[citizenCount - 1]
                // are the live range that every later loop uses.
                citizens[citizenCount].spawn(type, typeSprites, typeFrames, typeImages, typeEffects, dir, 30, (byte)0, posX, posY, (byte)8, (byte)(level + 1), citizens[citizenCount].defaults);
                citizenCount++;
                break;

            case 3:
                // Types 3, 4 and 5 all go into enemies. The first value starts at 30 (62 for type
                // 5) and rises by 3 per level, so a type 3 at level 4 gets 42. Type 4's byte stays
                // 1, while types 3 and 5 add level >> 2.
                enemies[enemyCount].spawn(type, typeSprites, typeFrames, typeImages, typeEffects, dir, 30 + level * 3, (byte)(2 + (level >> 2)), posX, posY, (byte)10, (byte)(level + 1), enemies[enemyCount].defaults);
                enemyCount++;
                break;

            case 4:
                enemies[enemyCount].spawn(type, typeSprites, typeFrames, typeImages, typeEffects, dir, 30 + level * 3, (byte)1, posX, posY, (byte)10, (byte)(level + 1), enemies[enemyCount].defaults);
                enemyCount++;
                break;

            case 5:
                enemies[enemyCount].spawn(type, typeSprites, typeFrames, typeImages, typeEffects, dir, 62 + level * 3, (byte)(3 + (level >> 2)), posX, posY, (byte)10, (byte)(level + 1), enemies[enemyCount].defaults);
                enemyCount++;
                break;

            default:
                break;
            }
        }
    }

    /**
     * Builds one cutscene shot: it loads one of maps 16 to 20, places the characters at fixed
     * world positions and copies that shot's lines from the string table. The spider side uses
     * shot 0 (map 16, strings 74 to 78) and shot 1 (map 17, strings 79 to 88). The venom side uses
     * shot 0 (map 18, strings 89 to 95), shot 1 (map 19, no lines) and shot 2 (map 20, strings 96
     * to 98).
     */
    final void startScene(byte step)
    {
        if(dialogLines == null)
            dialogLines = new String[11];
        sceneStep = step;
        dialogIndex = 0;
        dialogCount = 0;
        // Both characters are marked not alive and all counts are cleared, so a character left out
        // of this shot is neither updated nor drawn by the count loops.
        spider.alive = false;
        venom.alive = false;
        spiderCount = 0;
        venomCount = 0;
        citizenCount = 0;
        enemyCount = 0;
        if(playerSide == 0)
        {
            if(sceneStep == 0)
            {
                dialogCount = 5;
                spriteLoader.loadMap(gameMap, (byte)16);
                spider.init((byte)0, sprites[0], frameData[0], imgsPlayer[0], imgsFX[0], (byte)16, 54, 28, (byte)10, 256, 144, (byte)29, (byte)0, spider.defaults);
                spiderCount++;
                venom.init((byte)1, sprites[1], frameData[1], imgsPlayer[1], imgsFX[1], (byte)16, 54, 28, (byte)10, 208, 128, (byte)26, (byte)0, venom.defaults);
                venomCount++;
                for(int n = 0; n < dialogCount; n++)
                    dialogLines[n] = StringTable.get(74 + n);

            } else
            {
                dialogCount = 10;
                spriteLoader.loadMap(gameMap, (byte)17);
                spider.init((byte)0, sprites[0], frameData[0], imgsPlayer[0], imgsFX[0], (byte)17, 54, 28, (byte)10, 208, 208, (byte)29, (byte)0, spider.defaults);
                spiderCount++;
                hintX = 160;
                hintY = 234;
                // No citizen is spawned here; the count only makes drawCutscene draw redHairImage
                // at hintX, hintY.
                citizenCount++;
                for(int n = 0; n < dialogCount; n++)
                    dialogLines[n] = StringTable.get(79 + n);

            }
        } else
        if(sceneStep == 0)
        {
            dialogCount = 7;
            spriteLoader.loadMap(gameMap, (byte)18);
            venom.init((byte)1, sprites[1], frameData[1], imgsPlayer[1], imgsFX[1], (byte)18, 54, 28, (byte)10, 96, 160, (byte)11, (byte)0, venom.defaults);
            venomCount++;
            spider.init((byte)0, sprites[0], frameData[0], imgsPlayer[0], imgsFX[0], (byte)18, 54, 28, (byte)10, 176, 192, (byte)29, (byte)0, spider.defaults);
            spiderCount++;
            for(int n = 0; n < dialogCount; n++)
                dialogLines[n] = StringTable.get(89 + n);

        } else
        if(step == 1)
        {
            // With dialogCount left at 0 this shot has no text; updateCutscene ends it by frame
            // count instead.
            spriteLoader.loadMap(gameMap, (byte)19);
            venom.init((byte)1, sprites[1], frameData[1], imgsPlayer[1], imgsFX[1], (byte)19, 54, 28, (byte)10, 224, 96, (byte)11, (byte)0, venom.defaults);
            venomCount++;
        } else
        {
            dialogCount = 3;
            spriteLoader.loadMap(gameMap, (byte)20);
            venom.init((byte)1, sprites[1], frameData[1], imgsPlayer[1], imgsFX[1], (byte)20, 54, 28, (byte)10, 96, 192, (byte)0, (byte)0, venom.defaults);
            venomCount++;
            for(int n = 0; n < dialogCount; n++)
                dialogLines[n] = StringTable.get(96 + n);

        }
    }

    /**
     * Advances and draws one frame; paint is its only caller. A pending state is applied first, so
     * a change requested by the last key press or frame takes effect before anything is drawn.
     */
    final void update()
    {
        if(pendingState != 0)
            applyState(pendingState);
        switch(gameState)
        {
        case 1:
            drawLanguageMenu();
            break;

        case 2:
            // Post-increment: the test first passes when tickCount was 41, on the 42nd frame,
            // about four seconds at the 100 ms frame target.
            if(tickCount++ > 40)
            {
                init();
                // With skipLanguageMenu set, the language menu is skipped and language 0 is loaded.
                if(skipLanguageMenu)
                {
                    new StringTable().load(0);
                    requestState((byte)3);
                } else
                {
                    requestState((byte)1);
                }
            }
            // Drawn even on the frame that requests the next state, so the screen never stays
            // blank.
            drawLogos();
            break;

        case 3:
            // State 3 waits the same 42 frames, then moves to the title.
            if(tickCount++ > 40)
                requestState((byte)4);
            drawCopyright();
            break;

        case 4:
            // The title stays until a key is pressed after 20 frames (see keyPressed).
            tickCount++;
            drawTitle();
            break;

        case 5:
            // Sub-state changes are applied here, after any game state change on the same frame.
            // Entering state 5 requests sub-state 1, so that request takes effect at once.
            if(pendingSubState != 0)
                applySubState(pendingSubState);
            switch(subState)
            {
            case 1:
                drawMainMenu();
                break;

            // Slide-out after a main-menu choice: tickCount grows by 20 a frame and drawMainMenu
            // shifts the items down by it. After 6 frames (120) nextState takes over.
            case 2:
                drawMainMenu();
                tickCount += 20;
                if(tickCount > 100)
                    requestSubState(nextState);
                break;

            case 3:
                drawCharacterSelect();
                break;

            case 4:
                drawNewGameConfirm();
                break;

            // Portrait slide after a side is chosen: 10 per frame, past 85 after 9 frames. A new
            // game on a side that already has clears asks for confirmation (4); otherwise play
            // starts (7).
            case 5:
                drawCharacterSelect();
                tickCount += 10;
                if(tickCount > 85)
                    if(stageClears[playerSide] > 0 && isNewGame)
                        requestSubState((byte)4);
                    else
                        requestSubState((byte)7);
                break;

            case 6:
                // The message stays 31 frames, then the main menu returns with the cursor on row
                // 1.
                drawNoSaveGame();
                tickCount++;
                if(tickCount > 30)
                {
                    menuIndex = 1;
                    requestSubState((byte)1);
                }
                break;

            // Descent before play. A new game adds 15 a frame until it reaches height - 21 (299),
            // while a continue jumps straight to height; between 299 and 305 the counter adds 1.
            // From 0 a new game reaches 300 after 20 frames, counts 301 to 306 and leaves on the
            // next frame.
            case 7:
                drawStartTransition();
                if(tickCount < height - 21)
                {
                    if(isNewGame)
                        tickCount += 15;
                    else
                        tickCount = height;
                } else
                if(tickCount > height - 15)
                {
                    isNewGame = false;
                    // If the player images are still in memory from an earlier game, only stage
                    // setup (9) runs; otherwise full loading (8) runs.
                    if(imgsPlayer != null)
                        requestState((byte)9);
                    else
                        requestState((byte)8);
                    // The emblem is freed before loading; releaseGameImages reloads it when play
                    // ends.
                    if(title != null)
                    {
                        title[0] = null;
                        System.gc();
                    }
                } else
                {
                    tickCount++;
                }
                break;

            case 8:
                drawHighScores();
                break;

            case 9:
                drawHelpMenu();
                break;

            case 10:
                // helpPage holds the help page chosen in the help submenu (see applySubState
                // case 10). Held arrow keys scroll by hand, pages 0 and 1 scroll on their own, and
                // page 2 moves one line every scrollDelay frames.
                if(sliderHeld)
                {
                    // menuIndex holds -1 or 1 here, set by the up or down key.
                    TextRenderer.instance.scroll((short)menuIndex);
                } else
                if(helpPage < 2)
                {
                    TextRenderer.instance.autoScroll((short)-1);
                } else
                {
                    tickCount++;
                    if(tickCount % TextRenderer.instance.scrollDelay == 0)
                        TextRenderer.instance.scroll((short)1);
                }
                drawHelpText();
                break;

            case 11:
                drawOptions();
                break;

            // About text scrolls only while menuIndex is below 2. It is 0 on entry, and the up or
            // down key sets it to -1 or 1.
            case 12:
                if(menuIndex < 2)
                    if(sliderHeld)
                        TextRenderer.instance.scroll((short)menuIndex);
                    else
                        TextRenderer.instance.autoScroll((short)-1);
                drawAbout();
                break;

            case 13:
                drawExitConfirm();
                break;

            default:
                break;
            }
            break;

        case 6:
            System.out.println(playMode);
            if(pendingPlayMode != 0)
                applyPlayMode(pendingPlayMode);
            // Play modes count frames too; the dialog and result screens ignore keys for their
            // first 5.
            tickCount++;
            switch(playMode)
            {
            case 1:
                // Dialog overlay: updatePanel keeps the world moving briefly, then drawDialog
                // draws the world with the portrait and text on top.
                updatePanel();
                drawDialog();
                break;

            case 2:
                drawMission();
                break;

            case 3:
                updateGame();
                drawGame();
                // After the player swaps the camera with key -7, switchTimer counts up and the
                // view returns to the player's side on the 21st frame.
                if(playerSide != activeSide)
                {
                    switchTimer++;
                    if(switchTimer > 20)
                        activeSide = playerSide;
                }
                break;

            case 4:
                drawGameOver();
                break;

            case 5:
                drawStageClear();
                break;

            case 6:
                updateCutscene();
                drawCutscene();
                break;

            case 7:
                // Pause screens freeze play: only the hit flags are cleared, and drawGame redraws
                // the unchanged world under the menu.
                clearHitFlags();
                drawPauseMenu();
                break;

            case 8:
                clearHitFlags();
                drawPauseHelp();
                break;

            case 9:
                clearHitFlags();
                drawPauseOptions();
                break;

            case 10:
                clearHitFlags();
                drawQuitConfirm();
                break;

            default:
                break;
            }
            break;

        case 7:
            // Each loading state does one step, advances the bar and hands over once animFrame
            // reaches animLength: the menu loader (7) goes to the menu, and the stage loaders (8
            // and 9) go to play.
            loadStep(animFrame);
            animFrame++;
            drawLoading();
            if(animFrame >= animLength)
                requestState((byte)5);
            break;

        case 8:
            loadSpriteStep(stageLevel, animFrame);
            animFrame++;
            drawLoading();
            if(animFrame >= animLength)
                requestState((byte)6);
            break;

        case 9:
            setupStage(stageLevel, animFrame);
            animFrame++;
            drawLoading();
            if(animFrame >= animLength)
                requestState((byte)6);
            break;

        // Requested by drawGame when the map exit is reached during timed play: ten frames of the
        // loading bar with no work, then play resumes in the same play mode.
        case 10:
            animFrame++;
            drawLoading();
            if(animFrame >= animLength)
                requestState((byte)6);
            break;

        // The resume screen waits for key -6 in keyPressed.
        case 11:
            drawResume();
            break;

        case 12:
            // The alert screen counts frames only so that its label can blink.
            tickCount++;
            drawAlert();
            break;

        default:
            break;
        }
    }

    /**
     * Starts the rescue phase once per stage on side 0. When the given elapsed value passes
     * spawnDelays for the level during active play with spider still holding hp, the clock is
     * paused and panel mode 1 opens with exit mode 3 back to play. rescueMode stays set until the
     * next setupStage.
     */
    final void checkRescueTimer(long elapsed)
    {
        if(playerSide == 0 && !rescueMode && playMode == 3 && spider.hp > 0 && elapsed > spawnDelays[stageLevel])
        {
            rescueMode = true;
            pauseTimer();
            showPanel((byte)(playerSide ^ 1), (byte)3);
        }
    }

    /**
     * Reloads the two title images freed when play started and drops the images only play uses;
     * setupStage step 0 reloads those when the next stage starts. Any exception ends the method
     * early.
     */
    final void releaseGameImages()
    {
        try
        {
            if(title[0] == null)
            {
                title[0] = loadImage("spider");
                title[1] = loadImage("spiderman_text");
            }
            if(gameOverImage != null)
                gameOverImage = null;
            if(stageFailImage != null)
                stageFailImage = null;
            if(mButtons[0] != null)
            {
                mButtons[0] = null;
                mButtons[1] = null;
                mButtons[2] = null;
                mButtons[3] = null;
            }
            if(gang_icon[0] != null)
            {
                gang_icon[0] = null;
                gang_icon[1] = null;
            }
            // Asks the VM to collect now, so the dropped images can free memory before the next
            // load.
            System.gc();
            return;
        }
        catch(Exception exception) { return; }
    }

    /**
     * Frees the play images, sets the level and requests the state; the ending uses it to return
     * to the menu.
     */
    final void loadStage(byte level, byte state)
    {
        releaseGameImages();
        stageLevel = level;
        requestState(state);
    }

    /**
     * Only records the request; applyState runs at the start of the next update. Input stays off
     * until then, so a second key press cannot act on the screen being left.
     */
    final void requestState(byte state)
    {
        pendingState = state;
        inputEnabled = false;
    }

    /**
     * Switches gameState. It runs leaveState for the old state when the state changes, does any
     * setup the new state needs, then resets tickCount and, except for loading states, turns input
     * back on.
     */
    final void applyState(byte state)
    {
        if(gameState != state)
            leaveState(gameState);
        switch(state)
        {
        case 4:
            playSound("title");
            break;

        // Entering the menu always starts on the main menu screen, and update applies this request
        // on the same frame.
        case 5:
            requestSubState((byte)1);
            break;

        case 7:
            // animLength is the number of per-frame steps: 9 for menu loading, 21 for full stage
            // loading, and 10 for setup only or the short exit pause.
            animFrame = 0;
            animLength = 9;
            break;

        case 8:
            animFrame = 0;
            animLength = 21;
            break;

        case 9:
        case 10:
            animFrame = 0;
            animLength = 10;
            break;

        case 12:
            {
                byte alert[];
                (alert = new byte[1])[0] = 1;
                saveRecord("alert", alert, alert.length);
                break;
            }

        default:
            break;
        }
        // The state is set after the switch, so leaveState saw the old value.
        gameState = state;
        pendingState = 0;
        // loading states keep input blocked until they finish
        if(state != 7 && state != 10 && state != 9 && state != 8)
            inputEnabled = true;
        tickCount = 0;
    }

    /**
     * Same deferral as requestState, for menu screens; update applies it before drawing while
     * gameState is 5.
     */
    final void requestSubState(byte state)
    {
        pendingSubState = state;
        inputEnabled = false;
    }

    /**
     * Enters a menu screen. Each case sets the cursor or loads what the screen shows, then input
     * is turned on and tickCount reset.
     */
    final void applySubState(byte state)
    {
        switch(state)
        {
        case 3:
            // Character select starts on index 1, which picks side 0.
            menuIndex = 1;
            break;

        case 4:
        case 8:
        case 9:
        case 11:
        case 13:
            menuIndex = 0;
            break;

        case 5:
            // Takes the side's first uncleared level; a new game sets it back to 0 in sub-state 7.
            stageLevel = stageClears[playerSide];
            break;

        case 7:
            // Play is about to start, so the second title image is freed.
            if(title != null)
                title[1] = null;
            System.gc();
            menuIndex = 0;
            if(isNewGame)
            {
                // New game: this side's progress goes back to zero and a new stage order is built.
                // The other side's progress is kept and saved with it.
                stageLevel = 0;
                stageClears[playerSide] = 0;
                stageScores[playerSide] = 0;
                // Levels 0 to 5 play stages 0 to 5 in order, and levels 6 to 11 start as the same
                // stages before the shuffle.
                for(int n = 0; n < 6; n++)
                    stageLayout[playerSide][n] = (byte)n;

                for(int n = 6; n < 12; n++)
                    stageLayout[playerSide][n] = (byte)(n - 6);

                // shuffle the second half of the stage order
                for(int n = 0; n < 10 || stageLayout[playerSide][6] == stageLayout[playerSide][5]; n++)
                {
                    // Ten random swaps among slots 6 to 11, repeated further while level 6 would
                    // replay stage 5, the last stage of the first half. Math.abs of nextInt() % 6
                    // gives 0 to 5, so first and second are 6 to 11 and may be equal.
                    int first = 6 + Math.abs(random.nextInt() % 6);
                    int second = 6 + Math.abs(random.nextInt() % 6);
                    byte swap = stageLayout[playerSide][first];
                    stageLayout[playerSide][first] = stageLayout[playerSide][second];
                    stageLayout[playerSide][second] = swap;
                }

                // Saved at once in the same 34-byte layout that loadStep reads, so a later
                // Continue plays the same order.
                byte data[] = new byte[34];
                System.arraycopy(stageLayout[0], 0, data, 0, stageLayout[0].length);
                System.arraycopy(stageLayout[1], 0, data, stageLayout[0].length, stageLayout[1].length);
                System.arraycopy(stageClears, 0, data, 24, stageClears.length);
                writeInt(data, 26, stageScores[0]);
                writeInt(data, 30, stageScores[1]);
                saveRecord("stage", data, data.length);
            }
            break;

        case 10:
            // The help page is the cursor row; its text is wrapped to 225 by 290 pixels (width -
            // 15, height - 30).
            helpPage = menuIndex;
            switch(helpPage)
            {
            case 0:
                TextRenderer.instance.setText(helpText0, (short)(width - 15), (short)(height - 30), (byte)0);
                break;

            case 1:
                TextRenderer.instance.setText(helpText1, (short)(width - 15), (short)(height - 30), (byte)0);
                break;

            case 2:
                TextRenderer.instance.setText(helpText2, (short)(width - 15), (short)(height - 30), (byte)0);
                break;

            default:
                break;
            }
            break;

        case 12:
            menuIndex = 0;
            // The about screen shows the about text followed by the version line.
            TextRenderer.instance.setText((new StringBuffer()).append(aboutText).append(versionText).toString(), (short)(width - 15), (short)(height - 30), (byte)0);
            break;

        default:
            break;
        }
        subState = state;
        pendingSubState = 0;
        inputEnabled = true;
        tickCount = 0;
    }

    /**
     * Deferred like the other request methods; applied at the start of the next frame while
     * gameState is 6.
     */
    final void requestPlayMode(byte mode)
    {
        pendingPlayMode = mode;
        inputEnabled = false;
    }

    /**
     * Enters a play mode. Stage clear and the ending update and save progress first, and the pause
     * sub-screens reset the cursor; then input is turned on and tickCount reset.
     */
    final void applyPlayMode(byte mode)
    {
        switch(mode)
        {
        case 5:
            {
                // Stage clear: clearing level 0 with a total of 1200 makes stageLevel 1 and
                // stageClears 1 and adds 1200 to the side's score, then everything is saved.
                stageLevel++;
                stageClears[playerSide] = stageLevel;
                stageScores[playerSide] += totalScore;
                byte data[] = new byte[34];
                System.arraycopy(stageLayout[0], 0, data, 0, stageLayout[0].length);
                System.arraycopy(stageLayout[1], 0, data, stageLayout[0].length, stageLayout[1].length);
                System.arraycopy(stageClears, 0, data, 24, stageClears.length);
                writeInt(data, 26, stageScores[0]);
                writeInt(data, 30, stageScores[1]);
                saveRecord("stage", data, data.length);
                break;
            }

        case 6:
            {
                // Ending: the run's total enters the high-score table, which is saved for that
                // side. The side's progress is reset and saved, and the first cutscene shot is
                // built.
                insertHighScore((byte)playerSide, stageScores[playerSide]);
                byte scores[] = new byte[highScores[playerSide].length * 4];
                for(int n = 0; n < highScores[playerSide].length; n++)
                    writeInt(scores, n * 4, highScores[playerSide][n]);

                if(playerSide == 0)
                    saveRecord("score_spi", scores, scores.length);
                else
                    saveRecord("score_ven", scores, scores.length);
                stageClears[playerSide] = 0;
                stageScores[playerSide] = 0;
                byte data[] = new byte[34];
                System.arraycopy(stageLayout[0], 0, data, 0, stageLayout[0].length);
                System.arraycopy(stageLayout[1], 0, data, stageLayout[0].length, stageLayout[1].length);
                System.arraycopy(stageClears, 0, data, 24, stageClears.length);
                writeInt(data, 26, stageScores[0]);
                writeInt(data, 30, stageScores[1]);
                saveRecord("stage", data, data.length);
                startScene((byte)0);
                break;
            }

        case 8:
        case 9:
        case 10:
            // The pause sub-screens open on their first row.
            menuIndex = 0;
            break;

        default:
            break;
        }
        playMode = mode;
        pendingPlayMode = 0;
        inputEnabled = true;
        tickCount = 0;
    }

    /**
     * Merges one score into the side's five-entry descending table, dropping the lowest entry. It
     * walks a copy: at the first rank where score beats the old entry it writes the score and sets
     * score to 0 so it cannot be inserted again; other ranks take the next old entry. With [500,
     * 400, 300, 200, 100] and 350 the table becomes [500, 400, 350, 300, 200]. A score equal to an
     * entry goes below it.
     */
    final void insertHighScore(byte side, int score)
    {
        int old[] = new int[5];
        System.arraycopy(highScores[side], 0, old, 0, highScores[side].length);
        int next = 0;
        for(int rank = 0; rank < 5; rank++)
            if(score > old[next])
            {
                highScores[side][rank] = score;
                score = 0;
            } else
            {
                highScores[side][rank] = old[next];
                next++;
            }

    }

    /**
     * Opens a dialog panel. mode picks the portrait, 0 or 1 for the two sides; other values draw
     * none. exitMode is stored in panelExitMode and becomes the play mode entered when the panel is
     * dismissed.
     */
    final void showPanel(byte mode, byte exitMode)
    {
        panelMode = mode;
        panelExitMode = exitMode;
        switch(mode)
        {
        case 0:
        case 1:
            // A stage clear (exit mode 5) picks one of three lines: strings 64 to 66 for side 0 or
            // 71 to 73 for side 1. Other exits pick one of four: 60 to 63 or 67 to 70. In rescue
            // mode the ids stay as they were, and drawDialog shows string 38 in panel mode 1
            // instead.
            if(exitMode == 5)
            {
                dialogueIds[0] = Math.abs(spider.random.nextInt()) % 3;
                if(playerSide == 0)
                    dialogueIds[1] = 64 + dialogueIds[0];
                else
                    dialogueIds[1] = 71 + dialogueIds[0];
            } else
            if(!rescueMode)
            {
                dialogueIds[0] = Math.abs(spider.random.nextInt()) % 4;
                if(playerSide == 0)
                    dialogueIds[1] = 60 + dialogueIds[0];
                else
                    dialogueIds[1] = 67 + dialogueIds[0];
            }
            break;

        default:
            break;
        }
        // Always opens the dialog play mode (1); panelExitMode decides what follows it.
        requestPlayMode((byte)1);
    }

    /**
     * Ends the stage. A clear computes the bonuses and opens the closing dialog, which leads to
     * the stage-clear screen. A loss records the score, saves and shows game over.
     */
    final void endStage(boolean cleared)
    {
        if(cleared)
        {
            long seconds = (nowTime - startTime) / 1000L;
            // The time bonus uses only the seconds within the current minute: 1000 minus twice
            // (seconds % 60). After 75 seconds that is 1000 - 30 = 970.
            timeBonus = 1000 - ((int)seconds % 60 << 1);
            if(timeBonus < 0)
                timeBonus = 0;
            if(playerSide == 0)
            {
                // The health bonus is the remaining hp, and each living citizen adds 10: with hp
                // 80 and 7 alive the total is 970 + 80 + 70 = 1120.
                healthBonus = spider.hp;
                aliveBonus = aliveCount * 10;
                totalScore = timeBonus + healthBonus + aliveBonus;
            } else
            {
                healthBonus = venom.hp;
                aliveBonus = aliveCount * 10;
                totalScore = timeBonus + healthBonus + aliveBonus;
            }
            showPanel((byte)playerSide, (byte)5);
        } else
        {
            // After a loss, stageClears is left unchanged, so Continue resumes at this level. The
            // run score, now in the table, is saved as 0 so that it is not entered again.
            insertHighScore((byte)playerSide, stageScores[playerSide]);
            byte scores[] = new byte[highScores[playerSide].length * 4];
            for(int n = 0; n < highScores[playerSide].length; n++)
                writeInt(scores, n * 4, highScores[playerSide][n]);

            if(playerSide == 0)
                saveRecord("score_spi", scores, scores.length);
            else
                saveRecord("score_ven", scores, scores.length);
            stageScores[playerSide] = 0;
            byte data[] = new byte[34];
            System.arraycopy(stageLayout[0], 0, data, 0, stageLayout[0].length);
            System.arraycopy(stageLayout[1], 0, data, stageLayout[0].length, stageLayout[1].length);
            System.arraycopy(stageClears, 0, data, 24, stageClears.length);
            writeInt(data, 26, stageScores[0]);
            writeInt(data, 30, stageScores[1]);
            saveRecord("stage", data, data.length);
            // Game over waits 5 frames, then a key returns to the menu.
            requestPlayMode((byte)4);
        }
        // Cleared so that updateGame does not call endStage again on the following frames.
        timerRunning = false;
    }

    /**
     * Frees what the old state used: leaving state 4 drops the logo images, and leaving menu
     * loading stops the sound started on entering state 4 and drops the title picture.
     */
    final void leaveState(int state)
    {
        switch(state)
        {
        case 4:
            logoImages = null;
            System.gc();
            return;

        case 7:
            SoundPlayer.instance.stop();
            titleImage = null;
            System.gc();
            break;

        default:
            break;
        }
    }

    /**
     * Marks when the pause began; resumeTimer needs it.
     */
    final void pauseTimer()
    {
        pauseStart = System.currentTimeMillis();
    }

    /**
     * Shifts the start forward by the length of the pause. A clock started at 10000 ms, paused at
     * 15000 and resumed at 18000 gets a start of 13000, so 5000 ms have elapsed, the same as when
     * it was paused.
     */
    final void resumeTimer()
    {
        startTime += System.currentTimeMillis() - pauseStart;
        pauseStart = 0L;
    }

    /**
     * One simulation frame of active play. In order: win and loss checks while the clock runs,
     * per-character update and collision, behaviour of characters in other rooms, citizen counting
     * and capture, melee and web hits for spider, venom and the enemies, citizen health loss on
     * side 0, and finally room-change handling that sets the camera fallback.
     */
    private void updateGame()
    {
        byte target = 0;
        byte hitSide = 0;
        nowTime = System.currentTimeMillis();
        // Outcome checks run only while the clock runs. On side 0 a clear needs spider alive, at
        // least 5 citizens alive and venom dead, while spider dying or fewer than 5 citizens alive
        // loses. On side 1 venom dying loses and spider dying wins.
        if(timerRunning)
        {
            if(playerSide == 0)
            {
                if(spider.alive && aliveCount >= 5)
                {
                    if(!venom.alive)
                        endStage(true);
                } else
                {
                    endStage(false);
                }
            } else
            if(!venom.alive)
                endStage(false);
            else
            if(!spider.alive)
                endStage(true);
            frameCounter++;
        }
        for(int row = 0; row < hitFlags.length; row++)
        {
            for(int col = 0; col < hitFlags[row].length; col++)
                hitFlags[row][col] = false;

        }

        // Each character updates and then collides with the other; these loops run once or not at
        // all, since the counts are 0 or 1.
        for(int n = 0; n < spiderCount; n++)
        {
            spider.update();
            spider.collide((int)venom.room, venom.kind, venom.x, venom.y, venom.frame.width, venom.frame.height);
        }

        for(int n = 0; n < venomCount; n++)
        {
            venom.update();
            venom.collide((int)spider.room, spider.kind, spider.x, spider.y, spider.frame.width, spider.frame.height);
        }

        // Living citizens interact only with venom, in both directions.
        for(int n = 0; n < citizenCount; n++)
            if(citizens[n].alive)
            {
                citizens[n].update();
                citizens[n].collide((int)venom.room, venom.kind, venom.x, venom.y, venom.frame.width, venom.frame.height);
                venom.collide((int)citizens[n].room, citizens[n].kind, citizens[n].x, citizens[n].y, citizens[n].frame.width, citizens[n].frame.height);
            }

        for(int n = 0; n < enemyCount; n++)
            if(enemies[n].alive)
            {
                enemies[n].update();
                // An enemy's target field picks which character it collides with: 0 for spider,
                // any other value for venom.
                if(enemies[n].target == 0)
                {
                    spider.collide((int)enemies[n].room, enemies[n].kind, enemies[n].x, enemies[n].y, enemies[n].frame.width, enemies[n].frame.height);
                    enemies[n].collide((int)spider.room, spider.kind, spider.x, spider.y, spider.frame.width, spider.frame.height);
                } else
                {
                    venom.collide((int)enemies[n].room, enemies[n].kind, enemies[n].x, enemies[n].y, enemies[n].frame.width, enemies[n].frame.height);
                    enemies[n].collide((int)venom.room, venom.kind, venom.x, venom.y, venom.frame.width, venom.frame.height);
                }
                // gang members show an icon when a player is close
                if(enemies[n].kind == 3)
                {
                    // "Near" means the same room and centres less than 80 pixels apart
                    // horizontally and 64 vertically.
                    boolean nearSpider = false;
                    boolean nearVenom = false;
                    if(spider.room == enemies[n].room && Math.abs(spider.centerX - enemies[n].centerX) < 80 && Math.abs(spider.centerY - enemies[n].centerY) < 64)
                        nearSpider = true;
                    if(venom.room == enemies[n].room && Math.abs(venom.centerX - enemies[n].centerX) < 80 && Math.abs(venom.centerY - enemies[n].centerY) < 64)
                        nearVenom = true;
                    // While its current target is near, a gang member without an icon gets icon 0
                    // or 1 at random. Once no target is near, a shown icon is cleared after
                    // iconTimer has reached 30.
                    if(nearSpider && enemies[n].target == 0 || nearVenom && enemies[n].target == 1)
                    {
                        if(enemies[n].iconIndex == -1)
                            enemies[n].iconIndex = (byte)Math.abs(spider.random.nextInt() % 2);
                    } else
                    if(enemies[n].iconIndex != -1 && enemies[n].iconTimer >= 30)
                    {
                        enemies[n].iconTimer = 0;
                        enemies[n].iconIndex = -1;
                    }
                    // An unlocked gang member with nobody near picks its target again each frame,
                    // with roughly even odds.
                    if(enemies[n].targetLock == 0 && !nearSpider && !nearVenom)
                        if(Math.abs(spider.random.nextInt() % 20) < 10)
                            enemies[n].target = 0;
                        else
                            enemies[n].target = 1;
                }
            }

        // A character in the shown room acts normally. An AI character in another room counts down
        // waitTimer, then warpTimer, and then on about 3 frames in 10 jumps onto a random enemy
        // and then a random citizen, if either is in its room. The citizen jump replaces the enemy
        // one, and warpTimer 50 holds it in place.
        if(spider.alive)
        {
            if(spider.room == gameMap.currentRoom)
                spider.act();
            else
            if(spider.aiControlled)
                if(spider.waitTimer > 0)
                    spider.waitTimer--;
                else
                if(spider.warpTimer > 0)
                    spider.warpTimer--;
                else
                if(Math.abs(spider.random.nextInt() % 100) > 70)
                {
                    int pick = Math.abs(spider.random.nextInt() % enemyCount);
                    if(spider.room == enemies[pick].room)
                    {
                        spider.x = enemies[pick].x;
                        spider.y = enemies[pick].y;
                        spider.setFacing((byte)0);
                        spider.stopMotion();
                        spider.warpTimer = 50;
                    }
                    int pickCitizen = Math.abs(spider.random.nextInt() % citizenCount);
                    if(spider.room == citizens[pickCitizen].room)
                    {
                        spider.x = citizens[pickCitizen].x;
                        spider.y = citizens[pickCitizen].y;
                        spider.setFacing((byte)0);
                        spider.stopMotion();
                        spider.warpTimer = 50;
                    }
                }
        }
        // Venom follows the same rules as spider, plus the rescue-mode speed-up.
        if(venom.alive)
        {
            if(venom.room == gameMap.currentRoom)
            {
                int steps = 1;
                // off-screen venom moves twice as fast in rescue mode
                if(rescueMode && !contains(cameraX, cameraY, width, height, venom.centerX, venom.centerY))
                    steps = 2;
                for(int n = 0; n < steps; n++)
                    venom.act();

            } else
            if(venom.aiControlled)
                if(venom.waitTimer > 0)
                    venom.waitTimer--;
                else
                if(venom.warpTimer > 0)
                    venom.warpTimer--;
                else
                if(Math.abs(spider.random.nextInt() % 100) > 70)
                {
                    int pick = Math.abs(spider.random.nextInt() % enemyCount);
                    if(venom.room == enemies[pick].room)
                    {
                        venom.x = enemies[pick].x;
                        venom.y = enemies[pick].y;
                        venom.setFacing((byte)0);
                        venom.stopMotion();
                        venom.warpTimer = 50;
                    }
                    int pickCitizen = Math.abs(spider.random.nextInt() % citizenCount);
                    if(venom.room == citizens[pickCitizen].room)
                    {
                        venom.x = citizens[pickCitizen].x;
                        venom.y = citizens[pickCitizen].y;
                        venom.setFacing((byte)0);
                        venom.stopMotion();
                        venom.warpTimer = 50;
                    }
                }
        }
        // Enemies in other rooms do not act.
        for(int n = 0; n < enemyCount; n++)
            if(enemies[n].alive && enemies[n].room == gameMap.currentRoom)
                enemies[n].act();

        int captured = 0;
        byte dead = 0;
        int index;
        // Counts captured (status 1) and dead citizens. When venom is AI, spider frees a captured
        // citizen by getting its centre within 32 pixels of the citizen's centre on both axes in
        // the same room. The citizen then gets status 2, a sound plays, and game_texts[1] floats
        // up 8 pixels a frame for 10 frames from effect slot 0.
        for(index = 0; index < citizenCount; index++)
            if(citizens[index].alive)
            {
                if(citizens[index].room == gameMap.currentRoom)
                    citizens[index].act();
                if(citizens[index].status == 1)
                    captured++;
                int midX = citizens[index].x + (citizens[index].frame.width >> 1);
                int midY = citizens[index].y + (citizens[index].frame.height >> 1);
                if(venom.aiControlled && citizens[index].status == 1 && spider.room == citizens[index].room && Math.abs(midX - spider.centerX) < 32 && Math.abs(midY - spider.centerY) < 32)
                {
                    playSound("thankyou");
                    citizens[index].setStatus((byte)2);
                    showEffect((byte)0, (byte)10, game_texts[1], citizens[index].centerX, citizens[index].centerY, (byte)0, (byte)-8);
                }
            } else
            if(!citizens[index].alive)
                dead++;

        // Below 6 living, aliveCount follows the losses at once and panicFlag stays off. From 6
        // up, a change resets panicTimer, and an unchanged count sets panicFlag once panicTimer
        // passes 30, which happens on the 32nd unchanged frame.
        byte living;
        if((living = (byte)(citizenCount - dead)) < 6)
        {
            aliveCount = living;
            panicFlag = false;
        } else
        if(aliveCount != living)
        {
            aliveCount = living;
            panicTimer = 0;
            panicFlag = false;
        } else
        if(!panicFlag)
        {
            if(panicTimer > 30)
                panicFlag = true;
            panicTimer++;
        }
        // While venom is in another room, idleCounter grows on every frame the capture condition
        // fails. Once it passes 350 - 5 × stageLevel (330 at level 4) while fewer than two
        // citizens are captured and venom is AI, each frame tries up to 30 random slots for a
        // free, living citizen outside spider's room and captures the first one found.
        if(venom.room != gameMap.currentRoom)
            if(idleCounter > 350 - stageLevel * 5 && captured < 2 && venom.aiControlled)
            {
                int tries = 30;
                while(true)
                {
                    if(tries == 0)
                        break;
                    int pick = Math.abs(spider.random.nextInt() % citizenCount);
                    if(spider.room != citizens[pick].room && citizens[pick].alive && citizens[pick].status == 0)
                    {
                        citizens[pick].setStatus((byte)1);
                        break;
                    }
                    tries--;
                }
            } else
            {
                idleCounter++;
            }
        // Spider's melee: each hit box of the current frame, offset by spider's position, is
        // tested against venom and then against every enemy except kind 4. A hit calls
        // onHitLanded, plays the target's hurt action for the side struck, and deals spider.power
        // plus any bonus.
        if(spider.alive && spider.room == gameMap.currentRoom)
        {
            if(spider.frame.hasHits)
            {
                for(int hit = 0; hit < spider.frame.hitCount; hit++)
                {
                    byte room = spider.room;
                    int originX = spider.centerX;
                    int hitX = spider.x + spider.frame.hitX[hit];
                    int hitY = spider.y + spider.frame.hitY[hit];
                    short hitW = spider.frame.hitWidth[hit];
                    short hitH = spider.frame.hitHeight[hit];
                    byte side;
                    if((side = venom.hitTest((int)room, originX, hitX, hitY, (int)hitW, (int)hitH)) != -1)
                    {
                        spider.onHitLanded();
                        int bonus = 0;
                        // Only a player-driven spider gets floating hit text. Actions 21 to 24 and
                        // 50 to 53 always show game_texts[3] and add 4 damage; any other action
                        // shows game_texts[2] from combo 3 and game_texts[3] from combo 5.
                        if(!spider.aiControlled)
                        {
                            if(spider.action != 22 && spider.action != 23 && spider.action != 24 && spider.action != 51 && spider.action != 52 && spider.action != 53 && spider.action != 21 && spider.action != 50)
                            {
                                if(spider.combo > 4)
                                    showEffect((byte)1, (byte)3, game_texts[3], venom.centerX, venom.y - 5, (byte)0, (byte)-8);
                                else
                                if(spider.combo > 2)
                                    showEffect((byte)1, (byte)3, game_texts[2], venom.centerX, venom.y - 5, (byte)0, (byte)-8);
                            } else
                            {
                                showEffect((byte)1, (byte)3, game_texts[3], venom.centerX, venom.y, (byte)0, (byte)-8);
                                bonus = 4;
                            }
                        }
                        // hitTest's result tells which side was struck: 0 selects action 25, and
                        // any other value selects 54.
                        if(side == 0)
                            venom.setAction((byte)25);
                        else
                            venom.setAction((byte)54);
                        venom.damage(spider.power + bonus);
                    }
                    for(index = 0; index < enemyCount; index++)
                    {
                        byte enemySide;
                        if(enemies[index].kind != 4 && (enemySide = enemies[index].hitTest((int)room, originX, hitX, hitY, (int)hitW, (int)hitH)) != -1)
                        {
                            spider.onHitLanded();
                            int bonus = 0;
                            if(!spider.aiControlled)
                            {
                                if(spider.action != 22 && spider.action != 23 && spider.action != 24 && spider.action != 51 && spider.action != 52 && spider.action != 53 && spider.action != 21 && spider.action != 50)
                                {
                                    if(spider.combo > 4)
                                        showEffect((byte)1, (byte)3, game_texts[3], enemies[index].centerX, enemies[index].y - 5, (byte)0, (byte)-8);
                                    else
                                    if(spider.combo > 2)
                                        showEffect((byte)1, (byte)3, game_texts[2], enemies[index].centerX, enemies[index].y - 5, (byte)0, (byte)-8);
                                } else
                                {
                                    showEffect((byte)1, (byte)3, game_texts[3], enemies[index].centerX, enemies[index].y, (byte)0, (byte)-8);
                                    bonus = 4;
                                }
                            }
                            if(enemySide == 0)
                                enemies[index].setAction((byte)3);
                            else
                                enemies[index].setAction((byte)8);
                            enemies[index].damage(spider.power + bonus);
                        }
                    }

                }

            }
            // Spider's web: for most actions it is a strip 8 pixels high starting 3 pixels above
            // webY; during actions 25 and 54 it is 16 pixels high from webTop. Its length is
            // webEndX - webX.
            if(spider.webActive)
            {
                int hitType = -1;
                int nearest = 255;
                byte room;
                int webX;
                int webY;
                int webLength;
                int webSize;
                if(spider.action != 25 && spider.action != 54)
                {
                    room = spider.room;
                    webX = spider.webX;
                    webY = spider.webY - 3;
                    webLength = spider.webEndX - spider.webX;
                    webSize = 8;
                } else
                {
                    room = spider.room;
                    webX = spider.webX;
                    webY = spider.webTop;
                    webLength = spider.webEndX - spider.webX;
                    webSize = 16;
                }
                byte side;
                // The nearest target along the web wins. Venom counts when within 255 pixels of
                // webX, and any enemy except kind 4 replaces it when closer.
                if((side = venom.webHitTest((byte)0, room, webX, webY, webLength, webSize)) != -1 && Math.abs(webX - venom.centerX) < 255)
                {
                    hitType = 1;
                    nearest = Math.abs(webX - venom.centerX);
                    hitSide = side;
                }
                for(index = 0; index < enemyCount; index++)
                {
                    byte enemySide;
                    if(enemies[index].kind != 4 && (enemySide = enemies[index].webHitTest((byte)0, room, webX, webY, webLength, webSize)) != -1 && Math.abs(webX - enemies[index].centerX) < nearest)
                    {
                        hitType = 3;
                        nearest = Math.abs(webX - enemies[index].centerX);
                        hitSide = enemySide;
                        target = (byte)index;
                    }
                }

                // The target hit plays its webbed action, spider plays action 29 or 0 depending on
                // the side struck, and the web end snaps to the target's centre.
                switch(hitType)
                {
                case 1:
                    if(hitSide == 0)
                    {
                        venom.setAction((byte)59);
                        spider.setAction((byte)29);
                    } else
                    {
                        venom.setAction((byte)62);
                        spider.setAction((byte)0);
                    }
                    spider.webEndX = venom.centerX;
                    break;

                case 3:
                    if(hitSide == 0)
                    {
                        enemies[target].setAction((byte)11);
                        spider.setAction((byte)29);
                    } else
                    {
                        enemies[target].setAction((byte)15);
                        spider.setAction((byte)0);
                    }
                    spider.webEndX = enemies[target].centerX;
                    break;

                default:
                    break;
                }
            }
        }
        // Venom's melee mirrors spider's: it tests spider, then the citizens, then every enemy
        // except kind 5. Its bonus actions are 20 to 23 and 49 to 52.
        if(venom.alive && venom.room == gameMap.currentRoom)
        {
            if(venom.frame.hasHits)
            {
                for(int hit = 0; hit < venom.frame.hitCount; hit++)
                {
                    byte room = venom.room;
                    int originX = venom.centerX;
                    int hitX = venom.x + venom.frame.hitX[hit];
                    int hitY = venom.y + venom.frame.hitY[hit];
                    short hitW = venom.frame.hitWidth[hit];
                    short hitH = venom.frame.hitHeight[hit];
                    byte side;
                    if((side = spider.hitTest((int)room, originX, hitX, hitY, (int)hitW, (int)hitH)) != -1)
                    {
                        venom.onHitLanded();
                        int bonus = 0;
                        if(!venom.aiControlled)
                        {
                            if(venom.action != 21 && venom.action != 22 && venom.action != 23 && venom.action != 50 && venom.action != 51 && venom.action != 52 && venom.action != 20 && venom.action != 49)
                            {
                                if(venom.combo > 4)
                                    showEffect((byte)1, (byte)3, game_texts[3], spider.centerX, spider.y, (byte)0, (byte)-8);
                                else
                                if(venom.combo > 2)
                                    showEffect((byte)1, (byte)3, game_texts[2], spider.centerX, spider.y, (byte)0, (byte)-8);
                            } else
                            {
                                showEffect((byte)1, (byte)3, game_texts[3], spider.centerX, spider.y, (byte)0, (byte)-8);
                                bonus = 4;
                            }
                        }
                        if(side == 0)
                            spider.setAction((byte)26);
                        else
                            spider.setAction((byte)55);
                        spider.damage(venom.power + bonus);
                    }
                    // A struck citizen plays a hurt action; if venom is AI and the citizen is
                    // free, the citizen is captured with hold time 10.
                    for(int n = 0; n < citizenCount; n++)
                    {
                        byte citizenSide;
                        if((citizenSide = citizens[n].hitTest((int)room, originX, hitX, hitY, (int)hitW, (int)hitH)) != -1)
                        {
                            if(citizenSide == 0)
                                citizens[n].setAction((byte)2);
                            else
                                citizens[n].setAction((byte)6);
                            if(venom.aiControlled && citizens[n].status == 0)
                            {
                                citizens[n].setHoldTime(10);
                                citizens[n].setStatus((byte)1);
                            }
                        }
                    }

                    for(index = 0; index < enemyCount; index++)
                    {
                        byte enemySide;
                        if(enemies[index].kind != 5 && (enemySide = enemies[index].hitTest((int)room, originX, hitX, hitY, (int)hitW, (int)hitH)) != -1)
                        {
                            venom.onHitLanded();
                            int bonus = 0;
                            if(!venom.aiControlled)
                            {
                                if(venom.action != 21 && venom.action != 22 && venom.action != 23 && venom.action != 50 && venom.action != 51 && venom.action != 52 && venom.action != 20 && venom.action != 49)
                                {
                                    if(venom.combo > 4)
                                        showEffect((byte)1, (byte)3, game_texts[3], enemies[index].centerX, enemies[index].y, (byte)0, (byte)-8);
                                    else
                                    if(venom.combo > 2)
                                        showEffect((byte)1, (byte)3, game_texts[2], enemies[index].centerX, enemies[index].y, (byte)0, (byte)-8);
                                } else
                                {
                                    showEffect((byte)1, (byte)3, game_texts[3], enemies[index].centerX, enemies[index].y, (byte)0, (byte)-8);
                                    bonus = 4;
                                }
                            }
                            if(enemySide == 0)
                                enemies[index].setAction((byte)3);
                            else
                                enemies[index].setAction((byte)8);
                            // When the player drives venom, an enemy it strikes turns to target
                            // venom.
                            if(!venom.aiControlled)
                                enemies[index].target = 1;
                            enemies[index].damage(venom.power + bonus);
                        }
                    }

                }

            }
            if(venom.webActive)
            {
                // While grabbing a citizen, the citizen is pulled 30 pixels a frame toward venom
                // and stops at venom's centre, where it is marked grabbed and both play their hold
                // actions. If the citizen leaves its webbed action (9 or 12) or has a next action
                // queued, the grab is dropped.
                if(venom.grabbing)
                {
                    switch(venom.grabType)
                    {
                    case 2:
                        if(venom.grabSide == 0)
                        {
                            if(citizens[venom.grabIndex].action != 9 || citizens[venom.grabIndex].nextAction != -1)
                            {
                                venom.grabbing = false;
                                venom.setAction((byte)29);
                                break;
                            }
                            // Side 0 pulls right until the citizen's right edge passes venom's
                            // centre. A 20-wide citizen at x 100 with venom's centre at 170 moves
                            // to 130, then to 160, where 160 + 20 passes 170, and x is clamped to
                            // 150.
                            citizens[venom.grabIndex].x += 30;
                            if(venom.centerX < citizens[venom.grabIndex].x + citizens[venom.grabIndex].frame.width)
                            {
                                citizens[venom.grabIndex].x = venom.centerX - citizens[venom.grabIndex].frame.width;
                                citizens[venom.grabIndex].setGrabbed(true);
                                citizens[venom.grabIndex].setAction((byte)13);
                                venom.setAction((byte)56);
                            }
                        } else
                        {
                            if(citizens[venom.grabIndex].action != 12 || citizens[venom.grabIndex].nextAction != -1)
                            {
                                venom.grabbing = false;
                                venom.setAction((byte)0);
                                break;
                            }
                            citizens[venom.grabIndex].x -= 30;
                            if(venom.centerX > citizens[venom.grabIndex].x)
                            {
                                citizens[venom.grabIndex].x = venom.centerX;
                                citizens[venom.grabIndex].setGrabbed(true);
                                citizens[venom.grabIndex].setAction((byte)10);
                                venom.setAction((byte)27);
                            }
                        }
                        // The web end follows the citizen's centre each frame.
                        venom.webEndX = citizens[venom.grabIndex].x + (citizens[venom.grabIndex].frame.width >> 1) + 0;
                        venom.webY = citizens[venom.grabIndex].y + (citizens[venom.grabIndex].frame.height >> 1);
                        break;

                    default:
                        break;
                    }
                } else
                {
                    // Without a grab, the web stops at spider or at any enemy it touches. The
                    // citizen hit nearest to webX, within 255 pixels, plays its webbed action and
                    // is grabbed.
                    int hitType = -1;
                    int nearest = 255;
                    byte room;
                    int webX;
                    int webY;
                    int webLength;
                    int webSize;
                    if(venom.action != 24 && venom.action != 53)
                    {
                        room = venom.room;
                        webX = venom.webX;
                        webY = venom.webY - 3;
                        webLength = venom.webEndX - venom.webX;
                        webSize = 8;
                    } else
                    {
                        room = venom.room;
                        webX = venom.webX;
                        webY = venom.webTop;
                        webLength = venom.webEndX - venom.webX;
                        webSize = 16;
                    }
                    byte side;
                    if((side = spider.webHitTest((byte)1, room, webX, webY, webLength, webSize)) != -1)
                    {
                        venom.webEndX = spider.centerX;
                        if(side == 0)
                            venom.setAction((byte)29);
                        else
                            venom.setAction((byte)0);
                    }
                    for(int n = 0; n < citizenCount; n++)
                    {
                        byte citizenSide;
                        if((citizenSide = citizens[n].webHitTest((byte)1, room, webX, webY, webLength, webSize)) != -1 && Math.abs(webX - citizens[n].centerX) < nearest)
                        {
                            hitType = 2;
                            nearest = Math.abs(webX - citizens[n].centerX);
                            hitSide = citizenSide;
                            target = (byte)n;
                        }
                    }

                    for(int n = 0; n < enemyCount; n++)
                    {
                        byte enemySide;
                        if((enemySide = enemies[n].webHitTest((byte)1, room, webX, webY, webLength, webSize)) != -1)
                        {
                            venom.webEndX = enemies[n].centerX;
                            if(enemySide == 0)
                                venom.setAction((byte)29);
                            else
                                venom.setAction((byte)0);
                        }
                    }

                    switch(hitType)
                    {
                    case 2:
                        if(hitSide == 0)
                            citizens[target].setAction((byte)9);
                        else
                            citizens[target].setAction((byte)12);
                        venom.webEndX = citizens[target].centerX;
                        venom.grab(hitSide, (byte)2, target);
                        break;

                    case 3:
                        if(hitSide == 0)
                            enemies[target].setAction((byte)12);
                        else
                            enemies[target].setAction((byte)16);
                        venom.webEndX = enemies[target].centerX;
                        venom.grab(hitSide, (byte)3, target);
                        break;

                    default:
                        break;
                    }
                }
            } else
            if(venom.grabbing && venom.action != 27 && venom.action != 56)
            {
                switch(venom.grabType)
                {
                case 2:
                    citizens[venom.grabIndex].setGrabbed(false);
                    break;

                case 3:
                    enemies[venom.grabIndex].setGrabbed(false);
                    break;

                default:
                    break;
                }
                venom.grabbing = false;
            }
        }
        // Enemy attacks: an enemy able to attack tests its hit boxes against spider when
        // attackTarget is 0 and against venom otherwise. The struck character always plays its
        // hurt action, but takes damage only when the player drives it.
        for(int n = 0; n < enemyCount; n++)
            if(enemies[n].alive && enemies[n].room == gameMap.currentRoom)
            {
                if(enemies[n].iconTimer > 0)
                    enemies[n].iconTimer--;
                if(enemies[n].canAttack && enemies[n].frame.hasHits)
                {
                    for(int hit = 0; hit < enemies[n].frame.hitCount; hit++)
                    {
                        byte room = enemies[n].room;
                        int originX = enemies[n].centerX;
                        int hitX = enemies[n].x + enemies[n].frame.hitX[hit];
                        int hitY = enemies[n].y + enemies[n].frame.hitY[hit];
                        short hitW = enemies[n].frame.hitWidth[hit];
                        short hitH = enemies[n].frame.hitHeight[hit];
                        if(enemies[n].attackTarget == 0)
                        {
                            byte side;
                            if((side = spider.hitTest((int)room, originX, hitX, hitY, (int)hitW, (int)hitH)) != -1)
                            {
                                if(side == 0)
                                    spider.setAction((byte)26);
                                else
                                    spider.setAction((byte)55);
                                if(!spider.aiControlled)
                                    spider.damage((int)enemies[n].power);
                            }
                        } else
                        {
                            byte side;
                            if((side = venom.hitTest((int)room, originX, hitX, hitY, (int)hitW, (int)hitH)) != -1)
                            {
                                if(side == 0)
                                    venom.setAction((byte)25);
                                else
                                    venom.setAction((byte)54);
                                if(!venom.aiControlled)
                                    venom.damage((int)enemies[n].power);
                            }
                        }
                    }

                }
            }

        // Only on side 0 do captured citizens lose health and call for help, and rescued citizens
        // go back to free.
        if(playerSide == 0)
        {
            for(int n = 0; n < citizenCount; n++)
                if(citizens[n].alive)
                    if(citizens[n].status == 1)
                    {
                        // captured citizens lose health over time
                        if(tickCount % 20 == 0)
                        {
                            // The damage every 20 frames is 2 + ((stageLevel + 1) >> 2) in
                            // spider's room and 1 + ((stageLevel + 1) >> 3) elsewhere: 3 and 1 at
                            // level 6, 4 and 2 at level 7.
                            if(citizens[n].room == spider.room)
                                citizens[n].damage(2 + (stageLevel + 1 >> 2));
                            else
                                citizens[n].damage(1 + (stageLevel + 1 >> 3));
                            if(citizens[n].hp <= 0)
                                citizens[n].alive = false;
                        }
                        // The help sound plays once per citizen, when its hp falls below a third
                        // of maxHp.
                        if(citizens[n].hp < citizens[n].maxHp / 3 && !citizens[n].helpCalled)
                        {
                            citizens[n].helpCalled = true;
                            playSound("help");
                        }
                    } else
                    if(citizens[n].status == 2 && effectTimers[0] <= 0)
                    {
                        citizens[n].setStatus((byte)0);
                        citizens[n].statusTimer = 50;
                    }

        }
        // After a room change, the camera fallback becomes the other character's previous position
        // if the player just entered that character's former room, and the mover's previous
        // position otherwise. An AI partner that is idle or waiting follows through the same exit,
        // and either way its warpTimer becomes 30.
        if(spider.roomChanged)
        {
            spider.changeRoom();
            spider.roomChanged = false;
            if(!spider.aiControlled && spider.room == venom.prevRoom)
            {
                lastCamX = venom.prevX;
                lastCamY = venom.prevY;
            } else
            {
                lastCamX = spider.prevX;
                lastCamY = spider.prevY;
            }
            if(venom.aiControlled)
            {
                if(venom.warpTimer == -1 || venom.waitTimer > 0)
                {
                    venom.waitTimer = 0;
                    venom.follow(spider.exitRoom, spider.exitX, spider.exitY);
                }
                venom.warpTimer = 30;
            }
        }
        if(venom.roomChanged)
        {
            venom.changeRoom();
            venom.roomChanged = false;
            if(!venom.aiControlled && venom.room == spider.prevRoom)
            {
                lastCamX = spider.prevX;
                lastCamY = spider.prevY;
            } else
            {
                lastCamX = venom.prevX;
                lastCamY = venom.prevY;
            }
            if(spider.aiControlled)
            {
                if(spider.warpTimer == -1 || spider.waitTimer > 0)
                {
                    spider.waitTimer = 0;
                    spider.follow(venom.exitRoom, venom.exitX, venom.exitY);
                }
                spider.warpTimer = 30;
            }
        }
    }

    /**
     * Clears every hit flag; pause and dialog frames call this instead of updateGame.
     */
    private void clearHitFlags()
    {
        for(int row = 0; row < hitFlags.length; row++)
        {
            for(int col = 0; col < hitFlags[row].length; col++)
                hitFlags[row][col] = false;

        }

    }

    /**
     * For the first 5 frames of a character portrait (panelMode 0 or 1) the world keeps running;
     * after that only the hit flags are cleared.
     */
    private void updatePanel()
    {
        if(tickCount < 5 && panelMode < 2)
            updateGame();
        else
            clearHitFlags();
    }

    /**
     * Positions the image so that its centre is at the given point: a 40-pixel-wide image centred
     * at x 100 starts at x 80. The speeds are added on each drawEffect call.
     */
    final void showEffect(byte slot, byte duration, Image image, int centerX, int centerY, byte speedX, 
            byte speedY)
    {
        effectTimers[slot] = duration;
        imgsEffect[slot] = image;
        effectX[slot] = centerX - (image.getWidth() >> 1);
        effectY[slot] = centerY - (image.getHeight() >> 1);
        effectVX[slot] = speedX;
        effectVY[slot] = speedY;
    }

    /**
     * Sets the view size and puts the camera and its target at the map's top-left corner.
     */
    private void initCamera(int viewW, int viewH)
    {
        viewWidth = viewW;
        viewHeight = viewH;
        halfViewW = viewW >> 1;
        halfViewH = viewH >> 1;
        cameraX = 0;
        cameraY = 0;
        targetX = 0;
        targetY = 0;
    }

    /**
     * Resets the clip to the full screen before filling.
     */
    private void clearScreen(int color)
    {
        g.setColor(color);
        g.setClip(0, 0, width, height);
        g.fillRect(0, 0, width, height);
    }

    private void setOffset(int x, int y)
    {
        offsetX = x;
        offsetY = y;
    }

    /**
     * Closes half the remaining distance each frame using a shift: from 0 toward 100 the camera
     * goes 50, 75, 87, 93, 96, 98.
     */
    final void updateCamera()
    {
        if(cameraX != targetX)
            cameraX += targetX - cameraX >> 1;
        if(cameraY != targetY)
            cameraY += targetY - cameraY >> 1;
    }

    /**
     * Centres the target on the point and clamps it so the view stays inside the map. With a
     * 480-pixel-wide map and a 240-pixel view, focus x 400 gives 280, clamped to 240, and focus x
     * 50 gives -70, clamped to 0. snap moves the camera there at once instead of easing.
     */
    final void focusCamera(int x, int y, boolean snap)
    {
        targetX = x - halfViewW;
        targetY = y - halfViewH;
        if(targetX < 0)
            targetX = 0;
        else
        if(targetX + viewWidth > gameMap.pixelWidth)
            targetX = gameMap.pixelWidth - viewWidth;
        if(targetY < 0)
            targetY = 0;
        else
        if(targetY + viewHeight > gameMap.pixelHeight)
            targetY = gameMap.pixelHeight - viewHeight;
        if(snap)
        {
            cameraX = targetX;
            cameraY = targetY;
        }
    }

    /**
     * Strict bounds: a point on the edge counts as outside.
     */
    final boolean contains(int left, int top, int w, int h, int px, int py)
    {
        if(py > top && py < top + h && px > left && px < left + w)
            return true;
        else
            return false;
    }

    /**
     * True only when the box lies wholly beyond one side of the view; partly visible boxes are
     * drawn.
     */
    private boolean isOffScreen(int x, int y, int w, int h)
    {
        if(x > cameraX + viewWidth)
            return true;
        if(x + w < cameraX)
            return true;
        if(y > cameraY + viewHeight)
            return true;
        if(y + h < cameraY)
            return true;
        else
            return false;
    }

    /**
     * A negative first width means the box extends left of x1: x1 50 with w1 -20 becomes x 30 with
     * width 20. Boxes whose edges only touch do not intersect.
     */
    final boolean intersects(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2)
    {
        if(w1 < 0)
        {
            w1 = -w1;
            x1 -= w1;
        }
        if(y1 < y2 + h2 && y1 + h1 > y2 && x1 < x2 + w2 && x1 + w1 > x2)
            return true;
        else
            return false;
    }

    /**
     * Lists the language names 20 pixels apart from y 60, with a bar behind the cursor row; the
     * two bottom labels are shown in the language under the cursor.
     */
    private void drawLanguageMenu()
    {
        clearScreen(8022);
        g.setColor(16711680);
        g.fillRect(0, 60 + 20 * menuIndex - 3, width, 11);
        for(int n = 0; n < StringTable.languageTexts[0].length; n++)
            FontRenderer.instance.drawString(StringTable.languageTexts[0][n], width >> 1, 60 + 20 * n, (byte)2, 16777215);

        FontRenderer.instance.drawString(StringTable.languageTexts[1][menuIndex], 3, height - 7, (byte)0, 16777215);
        FontRenderer.instance.drawString(StringTable.languageTexts[2][menuIndex], width - 3, height - 7, (byte)1, 16777215);
    }

    /**
     * Draws both logos, then covers each with seven stripes that shrink from 12 pixels as
     * tickCount grows. At tick 10 each stripe is 7 pixels high, and from tick 24 nothing is
     * covered.
     */
    private void drawLogos()
    {
        g.setColor(0);
        g.setClip(0, 0, width, height);
        g.fillRect(0, 0, width, height);
        g.drawImage(logoImages[0], width - logoImages[0].getWidth() >> 1, 30, anchorLeftTop);
        g.drawImage(logoImages[1], width - logoImages[1].getWidth() >> 1, 130, anchorLeftTop);
        for(int n = 0; n < 7; n++)
        {
            g.fillRect(0, 25 + n * 12, width, 12 - (tickCount >> 1));
            g.fillRect(0, 105 + n * 12, width, 12 - (tickCount >> 1));
        }

    }

    private void drawAlert()
    {
        clearScreen(0);
        FontRenderer.instance.drawText(StringTable.get(99), width >> 1, 30, width - 20, height, (byte)2, 0, 16777215);
        FontRenderer.instance.drawString(StringTable.get(4), 3, height - 7, (byte)0, 16777215);
        // The label is visible when tickCount % 6 < 4, that is, in 4 of every 6 frames.
        if(tickCount % 6 < 4)
            FontRenderer.instance.drawString(StringTable.get(2), width - 3, height - 7, (byte)1, 16777215);
    }

    private void drawCopyright()
    {
        // Centres strings 11 and 12 and two fixed lines, then draws the top and bottom bars that
        // the menu screens also use.
        clearScreen(8022);
        FontRenderer.instance.drawString(StringTable.get(11), width >> 1, (height >> 1) - 65, (byte)2, 16777215);
        FontRenderer.instance.drawString(StringTable.get(12), width >> 1, (height >> 1) - 55, (byte)2, 16777215);
        FontRenderer.instance.drawString("promo.example", width >> 1, (height >> 1) - 35, (byte)2, 16777215);
        FontRenderer.instance.drawString("PORTAL.EXAMPLE", width >> 1, (height >> 1) + 35, (byte)2, 16777215);
        g.setClip(0, 0, width, height);
        g.setColor(10291213);
        g.fillRect(0, 0, width, 9);
        g.fillRect(0, height - 9, width, 9);
        FontRenderer.instance.drawString("Ultimate Spider-Man", width >> 1, 2, (byte)2, 16777215);
        FontRenderer.instance.drawString("Ultimate Spider-Man", width >> 1, height - 7, (byte)2, 16777215);
    }

    private void drawTitle()
    {
        clearScreen(0);
        // Centres the title image vertically; the prompt blinks like the alert label.
        g.drawImage(titleImage, width / 2, (height - titleImage.getHeight()) / 2, anchorCenterTop);
        if(tickCount % 6 < 4)
            FontRenderer.instance.drawString(StringTable.get(10), width >> 1, height - 10, (byte)2, 16777215);
    }

    /**
     * Symmetric emblem: title[0] is drawn left of centre and its mirror image right of centre,
     * with title[1] centred below it from y 26.
     */
    private void drawHeader()
    {
        g.drawImage(title[0], width / 2 - title[0].getWidth(), 12, anchorLeftTop);
        drawMirrored(title[0], width / 2, 12);
        g.drawImage(title[1], width / 2, 26, anchorCenterTop);
    }

    /**
     * The cursor box is sized from the measured width of the selected label and sits on its row (y
     * 95 + 14 per row). During the slide-out (sub-state 2) the box and all labels move down by
     * tickCount, and from tickCount 100 they are no longer drawn; the bars, logo and portraits
     * stay.
     */
    private void drawMainMenu()
    {
        clearScreen(8022);
        drawHeader();
        int textWidth = FontRenderer.instance.measure(menuItems[menuIndex].toCharArray(), null, menuItems[menuIndex].length(), 0);
        int left = (width >> 1) - (textWidth >> 1);
        int top = 95 + menuIndex * 14;
        if(tickCount < 100)
        {
            if(subState == 2)
                top += tickCount;
            g.setColor(10291213);
            g.fillRect(left - 3, top - 2, textWidth + 7, 9);
            g.setColor(16711680);
            g.drawLine(left - 4, top - 4, left - 4 + textWidth + 8, top - 4);
            g.drawLine(left - 4, top - 4 + 12, left - 4 + textWidth + 8, top - 4 + 12);
            g.drawLine(0, top + 2, left - 4, top + 2);
            g.drawLine(left - 4 + textWidth + 8, top + 2, width, top + 2);
            for(int n = 0; n < menuItems.length; n++)
                FontRenderer.instance.drawString(menuItems[n], width >> 1, 95 + n * 14 + tickCount, (byte)2, 16777215);

            g.setClip(0, 0, width, height);
        }
        g.setColor(10291213);
        g.fillRect(0, 0, width, 9);
        g.fillRect(0, height - 9, width, 9);
        g.drawImage(logoImage, width / 2, height - 7, anchorCenterTop);
        g.drawImage(imgsPanel[1], 0, height - imgsPanel[1].getHeight() - 25, anchorLeftTop);
        g.drawImage(imgsPanel[0], width - imgsPanel[0].getWidth(), height - imgsPanel[1].getHeight() - 35, anchorLeftTop);
        drawSoftKey((byte)1, StringTable.get(56));
    }

    /**
     * Shows the portrait of the highlighted choice: cursor 0 draws imgsPanel[1] at the left,
     * cursor 1 draws imgsPanel[0] at the right. During sub-state 5 tickCount pushes it toward the
     * screen edge. The arrow x positions are fixed for a 240-pixel screen, with another pair for
     * other widths.
     */
    private void drawCharacterSelect()
    {
        clearScreen(8022);
        g.drawImage(title[0], width / 2 - title[0].getWidth(), 12, anchorLeftTop);
        drawMirrored(title[0], width / 2, 12);
        if(subState == 3)
        {
            g.drawImage(title[1], width / 2, 26, anchorCenterTop);
            FontRenderer.instance.drawString(StringTable.get(13), width >> 1, 87, (byte)2, 16777215);
            FontRenderer.instance.drawString(menuIndex == 1 ? StringTable.get(14) : StringTable.get(15), width >> 1, 98, (byte)2, 16777215);
            if(width == 240)
            {
                drawArrow(81, 97, 0, menuIndex == 0);
                drawArrow(153, 97, 1, menuIndex == 0);
            } else
            {
                drawArrow(64, 97, 0, menuIndex == 0);
                drawArrow(136, 97, 1, menuIndex == 0);
            }
        }
        g.setClip(0, 0, width, height);
        if(menuIndex == 0)
            g.drawImage(imgsPanel[1], 0 - tickCount, 100, anchorLeftTop);
        else
            g.drawImage(imgsPanel[0], width - imgsPanel[0].getWidth() + tickCount, 100, anchorLeftTop);
        g.setColor(10291213);
        g.fillRect(0, 0, width, 9);
        g.fillRect(0, height - 9, width, 9);
        g.drawImage(logoImage, width / 2, height - 7, anchorCenterTop);
        drawSoftKey((byte)1, StringTable.get(56));
        drawSoftKey((byte)2, StringTable.get(16));
    }

    /**
     * Confirmation box in the lower half. The arrow pair and the label follow the cursor: cursor 0
     * shows string 20, cursor 1 string 19.
     */
    private void drawNewGameConfirm()
    {
        clearScreen(8022);
        drawHeader();
        int top = (height >> 1) + 10;
        g.setColor(11387);
        g.fillRect(0, top, width, 50);
        g.setColor(16711680);
        g.drawLine(0, top, width, top);
        g.drawLine(0, top + 50, width, top + 50);
        FontRenderer.instance.drawString((new StringBuffer()).append(StringTable.get(17)).append("\n").append(StringTable.get(18)).toString(), width >> 1, top + 9, (byte)2, 16777215);
        drawArrow((width >> 1) - 20, top + 9 + 10 + 16, 0, menuIndex == 1);
        drawArrow((width >> 1) + 13, top + 9 + 10 + 16, 1, menuIndex == 1);
        FontRenderer.instance.drawString(menuIndex == 0 ? StringTable.get(20) : StringTable.get(19), width >> 1, top + 9 + 10 + 17, (byte)2, 16777215);
        g.setClip(0, 0, width, height);
        g.setColor(10291213);
        g.fillRect(0, 0, width, 9);
        g.fillRect(0, height - 9, width, 9);
        g.drawImage(logoImage, width / 2, height - 7, anchorCenterTop);
        drawSoftKey((byte)2, StringTable.get(16));
        drawSoftKey((byte)1, StringTable.get(56));
    }

    /**
     * Shows row 1's label highlighted with string 21 below it; update returns to the menu after 31
     * frames.
     */
    final void drawNoSaveGame()
    {
        clearScreen(8022);
        drawHeader();
        int textWidth = FontRenderer.instance.measure(menuItems[1].toCharArray(), null, menuItems[1].length(), 0);
        int left = (width >> 1) - (textWidth >> 1);
        g.setColor(11387);
        g.fillRect(0, 111, width, height - 9 - 111);
        g.setColor(10291213);
        g.fillRect(left - 3, 107, textWidth + 7, 9);
        g.setColor(16711680);
        g.drawLine(left - 4, 105, left - 4 + textWidth + 8, 105);
        g.drawLine(left - 4, 117, left - 4 + textWidth + 8, 117);
        g.drawLine(0, 111, left - 4, 111);
        g.drawLine(left - 4 + textWidth + 8, 111, width, 111);
        FontRenderer.instance.drawString(menuItems[1], width >> 1, 109, (byte)2, 16777215);
        FontRenderer.instance.drawString(StringTable.get(21), width >> 1, 130, (byte)2, 16777215);
        g.setClip(0, 0, width, height);
        g.setColor(10291213);
        g.fillRect(0, 0, width, 9);
        g.fillRect(0, height - 9, width, 9);
        g.drawImage(logoImage, width / 2, height - 7, anchorCenterTop);
        drawSoftKey((byte)1, StringTable.get(56));
        drawSoftKey((byte)2, StringTable.get(16));
    }

    /**
     * The emblem and a vertical line from the top slide down by tickCount. The emblem is no longer
     * drawn once 12 + tickCount reaches height - 9, where the bottom bar begins.
     */
    private void drawStartTransition()
    {
        clearScreen(8022);
        if(12 + tickCount < height - 9)
        {
            g.drawImage(title[0], width / 2 - title[0].getWidth(), 12 + tickCount, anchorLeftTop);
            drawMirrored(title[0], width / 2, 12 + tickCount);
            g.setColor(13966629);
            g.drawLine(width >> 1, 0, width >> 1, 28 + tickCount);
        }
        g.setColor(10291213);
        g.fillRect(0, 0, width, 9);
        g.fillRect(0, height - 9, width, 9);
        g.drawImage(logoImage, width / 2, height - 7, anchorCenterTop);
    }

    /**
     * Shows one side's table, chosen by the cursor: 0 for side 0, 1 for side 1.
     */
    private void drawHighScores()
    {
        clearScreen(8022);
        drawHeader();
        int textWidth = FontRenderer.instance.measure(menuItems[2].toCharArray(), null, menuItems[2].length(), 0);
        int left = (width >> 1) - (textWidth >> 1);
        g.setColor(11387);
        g.fillRect(0, 97, width, height - 9 - 97);
        g.setColor(10291213);
        g.fillRect(left - 3, 93, textWidth + 7, 9);
        g.setColor(16711680);
        g.drawLine(left - 4, 91, left - 4 + textWidth + 8, 91);
        g.drawLine(left - 4, 103, left - 4 + textWidth + 8, 103);
        g.drawLine(0, 97, left - 4, 97);
        g.drawLine(left - 4 + textWidth + 8, 97, width, 97);
        FontRenderer.instance.drawString(menuItems[2], width >> 1, 95, (byte)2, 16777215);
        int labelWidth = FontRenderer.instance.measure(StringTable.get(14).toCharArray(), null, StringTable.get(14).length(), 0);
        labelWidth += 5;
        // The shift applies to the whole sum. With a label 40 wide (45 after padding), the left
        // arrow is at (-18 + 240 - 45) >> 1 = 88 and the right one at (8 + 240 + 45) >> 1 = 146.
        drawArrow(-18 + (width - labelWidth) >> 1, 119, 0, menuIndex == 0);
        drawArrow(8 + (width + labelWidth) >> 1, 119, 1, menuIndex == 0);
        FontRenderer.instance.drawString(menuIndex == 0 ? StringTable.get(14) : StringTable.get(15), width >> 1, 120, (byte)2, 16777215);
        for(int rank = 0; rank < highScores[menuIndex].length; rank++)
        {
            FontRenderer.instance.drawString((new StringBuffer()).append(rank + 1).append(".").toString(), (width >> 1) - 25, 135 + rank * 10, (byte)0, 16777215);
            FontRenderer.instance.drawString((new StringBuffer()).append(highScores[menuIndex][rank]).append("").toString(), (width >> 1) - 25 + 13, 135 + rank * 10, (byte)0, 16777215);
        }

        g.setClip(0, 0, width, height);
        g.setColor(10291213);
        g.fillRect(0, 0, width, 9);
        g.fillRect(0, height - 9, width, 9);
        g.drawImage(logoImage, width / 2, height - 7, anchorCenterTop);
        drawSoftKey((byte)2, StringTable.get(16));
    }

    /**
     * Draws main-menu rows 0 to 2, puts row 4's label in row 3's place, lists the three help pages
     * 14 pixels apart below it and stops. The highlight bar follows the cursor over the page list.
     */
    final void drawHelpMenu()
    {
        clearScreen(8022);
        drawHeader();
        int textWidth = FontRenderer.instance.measure(menuItems[4].toCharArray(), null, menuItems[4].length(), 0);
        int left = (width >> 1) - (textWidth >> 1);
        g.setColor(11387);
        g.fillRect(0, 139, width, height - 9 - 139);
        g.setColor(10291213);
        g.fillRect(left - 3, 135, textWidth + 7, 9);
        g.setColor(16711680);
        g.drawLine(left - 4, 133, left - 4 + textWidth + 8, 133);
        g.drawLine(left - 4, 145, left - 4 + textWidth + 8, 145);
        g.drawLine(0, 139, left - 4, 139);
        g.drawLine(left - 4 + textWidth + 8, 139, width, 139);
        g.setClip(0, 0, width, height);
        g.setColor(2513850);
        g.fillRect(0, 151 + menuIndex * 14 + 5 - 3, width, 11);
        int n = 0;
        while(n < menuItems.length)
        {
            if(n != 3)
            {
                FontRenderer.instance.drawString(menuItems[n], width >> 1, 95 + n * 14, (byte)2, 16777215);
                n++;
                continue;
            }
            FontRenderer.instance.drawString(menuItems[4], width >> 1, 95 + n * 14, (byte)2, 16777215);
            for(int item = 0; item < subMenuItems.length; item++)
                FontRenderer.instance.drawString((new StringBuffer()).append(subMenuItems[item]).append("").toString(), width >> 1, 95 + n * 14 + item * 14 + 14 + 5, (byte)2, 16777215);

            break;
        }
        g.setClip(0, 0, width, height);
        g.setColor(10291213);
        g.fillRect(0, 0, width, 9);
        g.fillRect(0, height - 9, width, 9);
        g.drawImage(logoImage, width / 2, height - 7, anchorCenterTop);
        drawSoftKey((byte)1, StringTable.get(56));
        drawSoftKey((byte)2, StringTable.get(16));
    }

    /**
     * Draws the wrapped help page from (3, 18). Page 2 also gets sample play-screen graphics that
     * scroll with the text and its own scrollbar. Strips above and below the text area are
     * refilled with the background colour so that partly scrolled lines are hidden.
     */
    final void drawHelpText()
    {
        clearScreen(8022);
        TextRenderer.instance.draw(3, 18);
        if(helpPage == 2)
        {
            // The pictures move up by (height - 259) × scrollPos / (lineCount - pageLines + 2),
            // which stays under 61 pixels.
            int scroll = (height - 259) * TextRenderer.instance.scrollPos / (TextRenderer.instance.lineCount - TextRenderer.instance.pageLines + 2);
            int lifeY = 35 - scroll;
            int timeY = 74 - scroll;
            int buttonY = 114 - scroll;
            int spiderY = 158 - scroll;
            int venomY = 210 - scroll;
            int barY = 318 - scroll;
            g.setClip(0, 0, width, height);
            g.drawImage(gameInfo[1], 5, lifeY - 2, anchorLeftTop);
            g.drawImage(gameInfo[3], 5, timeY, anchorLeftTop);
            FontRenderer.instance.drawString("00:00", 18, timeY + 3, (byte)0, 9633792);
            g.setClip(16, lifeY + 1, 7, 7);
            g.drawImage(gameInfo[0], 16, lifeY + 1, anchorLeftTop);
            g.setClip(24, lifeY + 1, 7, 7);
            g.drawImage(gameInfo[0], 17, lifeY + 1, anchorLeftTop);
            g.setClip(0, 0, width, height);
            g.setColor(16711680);
            if(lastSelection == 1)
                g.drawRect(5, buttonY, 45, 10);
            else
                g.drawRect(5, buttonY, 40, 10);
            FontRenderer.instance.drawString(StringTable.get(25), 8, buttonY + 3, (byte)0, 16777215);
            g.setClip(0, 0, width, height);
            // Offsets of the 11 gauge pieces from the gauge base, drawn from the last to the first
            // over base image 11; venom uses images 12 to 22 over base 23 in the same way.
            int spiderPartX[] = {
                1, 5, 6, 4, 0, 13, 21, 11, 4, 0, 
                0
            };
            int spiderPartY[] = {
                23, 26, 19, 16, 16, 23, 23, 16, 9, 8, 
                2
            };
            g.drawImage(hpGaugeImages[11], 5, spiderY + 1, anchorLeftTop);
            for(int part = 11; part > 0; part--)
                g.drawImage(hpGaugeImages[part - 1], spiderPartX[part - 1] + 5, spiderY + spiderPartY[part - 1], anchorLeftTop);

            g.setColor(9560319);
            g.drawLine(5, spiderY - 3, 31, spiderY + 28);
            g.setColor(44783);
            g.drawLine(5, spiderY - 2, 30, spiderY + 28);
            g.setColor(44783);
            g.drawLine(5, spiderY - 1, 29, spiderY + 28);
            int venomPartX[] = {
                24, 17, 22, 15, 19, 11, 13, 5, 4, 2, 
                1
            };
            int venomPartY[] = {
                27, 24, 19, 21, 13, 20, 13, 19, 8, 21, 
                6
            };
            g.drawImage(hpGaugeImages[23], 5, venomY + 1, anchorLeftTop);
            for(int part = 11; part > 0; part--)
                g.drawImage(hpGaugeImages[12 + part - 1], venomPartX[part - 1] + 5, venomY + venomPartY[part - 1], anchorLeftTop);

            g.setColor(16774795);
            g.drawLine(5, venomY + 31, 28, venomY + 31);
            g.setColor(16170240);
            g.drawLine(5, venomY + 32, 28, venomY + 32);
            g.drawLine(5, venomY + 33, 28, venomY + 33);
            g.setClip(0, 0, width, height);
            g.setColor(0);
            g.fillRect(5, barY, 30, 5);
            g.setColor(16771113);
            g.fillRect(5, barY, 15, 5);
            g.setColor(16777215);
            g.drawRect(5, barY, 30, 5);
            g.setClip(0, 0, width, height);
            g.setColor(8228038);
            g.drawRect(width - 10, 12, 5, height - 24);
            // A 40-pixel thumb moves 214 pixels over the scroll range.
            g.fillRect(width - 10, 12 + 214 * TextRenderer.instance.scrollPos / (TextRenderer.instance.lineCount - TextRenderer.instance.pageLines), 5, 40);
        } else
        if(TextRenderer.instance.lineCount - TextRenderer.instance.pageLines > 0)
        {
            g.setClip(0, 0, width, height);
            g.setColor(8228038);
            g.drawRect(width - 10, 12, 5, height - 24);
            // Other pages show a 20-pixel thumb moving 258 pixels, and only when the text is
            // longer than one page.
            g.fillRect(width - 10, 12 + 258 * TextRenderer.instance.scrollPos / (TextRenderer.instance.lineCount - TextRenderer.instance.pageLines), 5, 20);
        }
        g.setClip(0, 0, width, height);
        g.setColor(10291213);
        g.fillRect(0, 0, width, 9);
        g.setColor(10291213);
        g.fillRect(0, height - 9, width, 9);
        g.drawImage(logoImage, width / 2, height - 7, anchorCenterTop);
        FontRenderer.instance.drawString(StringTable.get(7), width >> 1, 2, (byte)2, 16777215);
        g.setClip(0, 0, width, height);
        g.setColor(8022);
        g.fillRect(2, 9, TextRenderer.instance.textWidth, 18 - (TextRenderer.instance.lineHeight() >> 1) - 9);
        g.fillRect(2, 18 + TextRenderer.instance.textHeight - TextRenderer.instance.lineHeight(), TextRenderer.instance.textWidth, height - 9 - (18 + TextRenderer.instance.textHeight - TextRenderer.instance.lineHeight()));
        drawSoftKey((byte)2, StringTable.get(16));
    }

    /**
     * Same layout as the help text but without pictures; the 20-pixel thumb moves 272 pixels.
     */
    final void drawAbout()
    {
        clearScreen(8022);
        g.setColor(10291213);
        g.fillRect(0, 0, width, 9);
        g.fillRect(0, height - 9, width, 9);
        g.drawImage(logoImage, width / 2, height - 7, anchorCenterTop);
        g.setClip(0, 0, width, height);
        g.setColor(8228038);
        g.drawRect(width - 10, 12, 5, height - 24);
        g.fillRect(width - 10, 12 + 272 * TextRenderer.instance.scrollPos / (TextRenderer.instance.lineCount - TextRenderer.instance.pageLines), 5, 20);
        FontRenderer.instance.drawString(StringTable.get(8), width >> 1, 2, (byte)2, 16777215);
        TextRenderer.instance.draw(3, 18);
        g.setClip(0, 0, width, height);
        g.setColor(8022);
        g.fillRect(2, 18 - TextRenderer.instance.lineHeight(), TextRenderer.instance.textWidth, TextRenderer.instance.lineHeight() >> 1);
        g.fillRect(2, 18 + TextRenderer.instance.textHeight - TextRenderer.instance.lineHeight(), TextRenderer.instance.textWidth, TextRenderer.instance.lineHeight() >> 1);
        drawSoftKey((byte)2, StringTable.get(16));
    }

    /**
     * Draws rows 0 to 3, then in row 4 the sound setting with its icon, arrows and current value
     * (string 27 when on, 28 when off), and stops.
     */
    final void drawOptions()
    {
        clearScreen(8022);
        drawHeader();
        int textWidth = FontRenderer.instance.measure(menuItems[3].toCharArray(), null, menuItems[3].length(), 0);
        int left = (width >> 1) - (textWidth >> 1);
        g.setColor(11387);
        g.fillRect(0, 139, width, height - 9 - 139);
        g.setColor(2513850);
        g.fillRect(0, 158, width, 11);
        g.setColor(10291213);
        g.fillRect(left - 3, 135, textWidth + 7, 9);
        g.setColor(16711680);
        g.drawLine(left - 4, 133, left - 4 + textWidth + 8, 133);
        g.drawLine(left - 4, 145, left - 4 + textWidth + 8, 145);
        g.drawLine(0, 139, left - 4, 139);
        g.drawLine(left - 4 + textWidth + 8, 139, width, 139);
        int n = 0;
        while(n < menuItems.length - 1)
        {
            if(n != 4)
            {
                FontRenderer.instance.drawString(menuItems[n], width >> 1, 95 + n * 14, (byte)2, 16777215);
                n++;
                continue;
            }
            g.setClip(23, 104 + n * 14, 10, 8);
            g.drawImage(optionIcon, 23, 104 + n * 14, anchorLeftTop);
            drawArrow(114, 104 + n * 14, 0, soundOn);
            drawArrow(145, 104 + n * 14, 1, soundOn);
            FontRenderer.instance.drawString(soundOn ? StringTable.get(27) : StringTable.get(28), 133, 105 + n * 14, (byte)2, 16777215);
            FontRenderer.instance.drawString(StringTable.get(26), 37, 105 + n * 14, (byte)0, 16777215);
            break;
        }
        g.setClip(0, 0, width, height);
        g.setColor(10291213);
        g.fillRect(0, 0, width, 9);
        g.fillRect(0, height - 9, width, 9);
        g.drawImage(logoImage, width / 2, height - 7, anchorCenterTop);
        drawSoftKey((byte)2, StringTable.get(16));
    }

    /**
     * Rows 0 to 3, then in row 4's place the question (strings 9 and 18) with the same arrows and
     * cursor label as the other confirmations.
     */
    final void drawExitConfirm()
    {
        clearScreen(8022);
        drawHeader();
        int textWidth = FontRenderer.instance.measure(menuItems[6].toCharArray(), null, menuItems[6].length(), 0);
        int left = (width >> 1) - (textWidth >> 1);
        g.setColor(11387);
        g.fillRect(0, 153, width, height - 9 - 153);
        g.setColor(10291213);
        g.fillRect(left - 3, 149, textWidth + 7, 9);
        g.setColor(16711680);
        g.drawLine(left - 4, 147, left - 4 + textWidth + 8, 147);
        g.drawLine(left - 4, 159, left - 4 + textWidth + 8, 159);
        g.drawLine(0, 153, left - 4, 153);
        g.drawLine(left - 4 + textWidth + 8, 153, width, 153);
        int n = 0;
        while(n < menuItems.length - 1)
        {
            if(n != 4)
            {
                FontRenderer.instance.drawString(menuItems[n], width >> 1, 95 + n * 14, (byte)2, 16777215);
                n++;
                continue;
            }
            FontRenderer.instance.drawString(StringTable.get(9), width >> 1, 95 + n * 14, (byte)2, 16777215);
            FontRenderer.instance.drawString(StringTable.get(18), width >> 1, 115 + n * 14, (byte)2, 16777215);
            drawArrow((width >> 1) - 20, 125 + n * 14, 0, menuIndex == 1);
            drawArrow((width >> 1) + 13, 125 + n * 14, 1, menuIndex == 1);
            FontRenderer.instance.drawString(menuIndex == 0 ? StringTable.get(20) : StringTable.get(19), width >> 1, 125 + n * 14, (byte)2, 16777215);
            break;
        }
        g.setClip(0, 0, width, height);
        g.setColor(10291213);
        g.fillRect(0, 0, width, 9);
        g.fillRect(0, height - 9, width, 9);
        g.drawImage(logoImage, width / 2, height - 7, anchorCenterTop);
        drawSoftKey((byte)1, StringTable.get(56));
        drawSoftKey((byte)2, StringTable.get(16));
    }

    /**
     * The bar and icon advance width / animLength pixels per step, with the division done first:
     * 21 steps give 11 pixels each and end at 231, 9 steps give 26 each and end at 234, and 10
     * steps give 24 each and end at 240. update calls this after incrementing animFrame, so the
     * first frame already shows one step.
     */
    final void drawLoading()
    {
        clearScreen(11387);
        g.setColor(0);
        g.fillRect(0, (height >> 1) - 8, width, 17);
        g.setColor(16711680);
        g.drawLine(0, height >> 1, width / animLength * animFrame, height >> 1);
        g.drawImage(spiImage, width / animLength * animFrame, (height >> 1) - 6, anchorLeftTop);
        FontRenderer.instance.drawString(StringTable.get(29), width - 5, (height >> 1) - 3, (byte)1, 16777215);
        if(gameState == 7)
            FontRenderer.instance.drawString(versionText, width >> 1, height - 15, (byte)2, 16777215);
    }

    /**
     * Black screen with string 57 and the string 56 label; keyPressed restores the saved state on
     * key -6.
     */
    final void drawResume()
    {
        g.setClip(0, 0, width, height);
        g.setColor(0);
        g.fillRect(0, 0, width, height);
        FontRenderer.instance.drawString(StringTable.get(57), width >> 1, (height >> 1) - 4, (byte)2, 16777215);
        FontRenderer.instance.drawString(StringTable.get(56), 3, height - 10, (byte)0, 16777215);
    }

    /**
     * selectArrow holds four 8x7 frames side by side. Clipping to 8x7 at (x, y) and shifting the
     * image left by 0, 8, 16 or 24 shows one frame: left selected, left unselected, right
     * unselected or right selected.
     */
    private void drawArrow(int x, int y, int side, boolean selected)
    {
        g.setClip(x, y, 8, 7);
        if(side == 0)
        {
            if(selected)
                g.drawImage(selectArrow, x, y, anchorLeftTop);
            else
                g.drawImage(selectArrow, x - 8, y, anchorLeftTop);
        } else
        if(!selected)
            g.drawImage(selectArrow, x - 16, y, anchorLeftTop);
        else
            g.drawImage(selectArrow, x - 24, y, anchorLeftTop);
    }

    /**
     * Key 1 is drawn left-aligned at x 3 and key 2 right-aligned at width - 3, both 7 pixels above
     * the bottom.
     */
    private void drawSoftKey(byte key, String label)
    {
        switch(key)
        {
        case 1:
            FontRenderer.instance.drawString(label, 3, height - 7, (byte)0, 16777215);
            break;

        case 2:
            FontRenderer.instance.drawString(label, width - 3, height - 7, (byte)1, 16777215);
            break;

        default:
            break;
        }
    }

    /**
     * Draws one play frame: camera update, map layers, the characters and enemies in the shown
     * room, foreground, effects, the player side's gauge and info, and the label box at the bottom
     * right. Every overlay mode draws this first and paints over it.
     */
    private void drawGame()
    {
        // Reaching the exit during timed play starts the short loading pause (state 10) and skips
        // drawing this frame.
        if(timerRunning && gameMap.exitReached)
        {
            requestState((byte)10);
            gameMap.exitReached = false;
            return;
        }
        // The camera follows the active side's view point while that character is in the shown
        // room, and the stored fallback point otherwise.
        if(activeSide == 0)
            if(spider.room == gameMap.currentRoom)
            {
                focusX = spider.viewX;
                focusY = spider.viewY;
            } else
            {
                focusX = lastCamX;
                focusY = lastCamY;
            }
        else
        if(venom.room == gameMap.currentRoom)
        {
            focusX = venom.viewX;
            focusY = venom.viewY;
        } else
        {
            focusX = lastCamX;
            focusY = lastCamY;
        }
        focusCamera(focusX, focusY, false);
        updateCamera();
        clearScreen(gameMap.backgroundColor);
        drawLayers(cameraX, cameraY);
        for(int n = 0; n < spiderCount; n++)
            if(spider.room == gameMap.currentRoom)
                spider.draw();

        for(int n = 0; n < venomCount; n++)
            if(venom.room == gameMap.currentRoom)
                venom.draw();

        for(int n = 0; n < citizenCount; n++)
            if(citizens[n].alive && citizens[n].room == gameMap.currentRoom)
                citizens[n].draw();

        for(int n = 0; n < enemyCount; n++)
            if(enemies[n].alive && enemies[n].room == gameMap.currentRoom)
            {
                enemies[n].draw();
                // The gang icon is drawn above the head while iconTimer is below 20.
                if(enemies[n].kind == 3 && enemies[n].iconTimer < 20 && enemies[n].iconIndex != -1)
                    drawWorld(gang_icon[enemies[n].iconIndex], enemies[n].centerX - 7, enemies[n].y - 15);
            }

        g.setClip(0, 0, width, height);
        drawForeground();
        g.setClip(0, 0, width, height);
        // Effects draw and advance only while their timer is positive.
        for(int n = 0; n < 2; n++)
            if(effectTimers[n] > 0)
                drawEffect(n);

        if(playerSide == 0)
        {
            spider.drawGauge(g, hpGaugeImages);
            spider.drawInfo(this, g, gameInfo);
        } else
        {
            venom.drawGauge(g, hpGaugeImages);
            venom.drawInfo(this, g, gameInfo);
        }
        g.setClip(0, 0, width, height);
        g.setColor(8022);
        g.fillRect(width - 42, height - 12, 40, 10);
        g.setColor(16711680);
        g.drawRect(width - 42, height - 12, 40, 10);
        FontRenderer.instance.drawString(StringTable.get(25), width - 40, height - 9, (byte)0, 16777215);
    }

    /**
     * Layer 1 is the tile grid, and layers 2 and 3 are object lists; layer 4 is left to
     * drawForeground, which runs after the characters.
     */
    private void drawLayers(int left, int top)
    {
        blinkPhase++;
        blinkPhase %= 5;
        for(int layer = 1; layer < 4; layer++)
            if(layer != 1)
            {
                for(int n = 0; n < gameMap.objectCount(layer); n++)
                    drawLayerObject((byte)layer, n);

            } else
            {
                drawTiles(left, top);
            }

    }

    private void drawForeground()
    {
        for(int layer = 4; layer < 5; layer++)
        {
            for(int n = 0; n < gameMap.objectCount(layer); n++)
                drawLayerObject((byte)layer, n);

        }

    }

    private void drawLayerObject(byte layer, int n)
    {
        int x = gameMap.objectX(layer, n);
        int y = gameMap.objectY(layer, n);
        byte imageIndex;
        // Entries whose image index is -1 are skipped; the others draw from imgsTile[layer].
        if((imageIndex = gameMap.objectImage(layer, n)) == -1)
            return;
        Image image = imgsTile[layer][imageIndex];
        // these layer 3 objects blink
        if(layer == 3 && imageIndex > 5)
        {
            if(blinkPhase > 1)
                drawWorld(image, x, y);
        } else
        {
            drawWorld(image, x, y);
        }
    }

    /**
     * Draws the tiles under the view plus a three-tile margin on each side, clamped to the map.
     * With the camera at (100, 50) on the 240x320 view, columns 3 to 23 and rows 0 to 25 are drawn
     * before clamping to the map size.
     */
    private void drawTiles(int left, int top)
    {
        int startCol = left / 16;
        int startRow = top / 16;
        startCol -= 3;
        startRow -= 3;
        int endCol = startCol + viewWidth / 16 + 6;
        int endRow = startRow + viewHeight / 16 + 6;
        if(startCol < 0)
            startCol = 0;
        if(startRow < 0)
            startRow = 0;
        if(endCol > gameMap.columns())
            endCol = gameMap.columns();
        if(endRow > gameMap.rows())
            endRow = gameMap.rows();
        for(int row = startRow; row < endRow; row++)
        {
            for(int col = startCol; col < endCol; col++)
            {
                byte tile;
                // Only the low 6 bits select the tile, and 63 means no tile.
                if((tile = (byte)(0xff & (0x3f & gameMap.tiles[col][row]))) != 63)
                    drawWorld(imgsTile[1][tile & 0xff], 16 * col, 16 * row);
            }

        }

    }

    /**
     * Draws at the current position, then counts the timer down and moves the slot for the next
     * frame.
     */
    final void drawEffect(int slot)
    {
        drawWorld(imgsEffect[slot], effectX[slot], effectY[slot]);
        effectTimers[slot]--;
        effectX[slot] += effectVX[slot];
        effectY[slot] += effectVY[slot];
    }

    /**
     * Briefing box over the frozen world: two headings (strings 30 and 31) with side-specific
     * goals. The side 0 goal is string 32, the citizen count and string 33.
     */
    final void drawMission()
    {
        drawGame();
        g.setClip(0, 0, width, height);
        int boxWidth = width;
        int top = (height >> 1) - 35;
        g.setColor(0);
        g.fillRect(0, top, boxWidth, 1);
        g.setColor(10291213);
        g.fillRect(0, top + 1, boxWidth, 8);
        g.setColor(11387);
        g.fillRect(0, top + 9, boxWidth, 66);
        g.setColor(10291213);
        g.fillRect(0, top + 9 + 66, boxWidth, 8);
        g.setColor(0);
        g.fillRect(0, top + 9 + 66 + 8, boxWidth, 1);
        int textWidth = width - 20;
        FontRenderer.instance.drawText((new StringBuffer()).append("-").append(StringTable.get(30)).toString(), 10, top + 9 + 5, textWidth, height, (byte)0, 0, 16777215);
        FontRenderer.instance.drawText((new StringBuffer()).append("-").append(StringTable.get(31)).toString(), 10, top + 9 + 47, textWidth, height, (byte)0, 0, 16777215);
        textWidth -= 6;
        if(playerSide == 0)
        {
            FontRenderer.instance.drawText((new StringBuffer()).append(StringTable.get(32).trim()).append(" ").append(citizenCount).append(" ").append(StringTable.get(33).trim()).toString(), 13, top + 9 + 15, textWidth, height, (byte)0, 0, 16777215);
            FontRenderer.instance.drawText(StringTable.get(34), 13, top + 9 + 55, textWidth, height, (byte)0, 0, 16777215);
        } else
        {
            FontRenderer.instance.drawText(StringTable.get(35), 13, top + 9 + 15, textWidth, height, (byte)0, 0, 16777215);
            String goal = StringTable.get(36);
            if(useAltText)
                goal = goal.replace('9', '5');
            FontRenderer.instance.drawText(goal, 13, top + 9 + 23, textWidth, height, (byte)0, 0, 16777215);
            FontRenderer.instance.drawText(StringTable.get(37), 13, top + 9 + 57, textWidth, height, (byte)0, 0, 16777215);
        }
        drawContinuePrompt(top + 9 + 66 + 2);
    }

    /**
     * Centres the prompt and the button image together. The button is anchored top-right (24) at
     * width - left and alternates between two images every two frames.
     */
    private void drawContinuePrompt(int y)
    {
        String prompt = StringTable.get(55);
        int textWidth;
        int total = (textWidth = FontRenderer.instance.measure(prompt.toCharArray(), null, prompt.length(), 0)) + (5 + mButtons[2].getWidth());
        int left = width - total >> 1;
        FontRenderer.instance.drawString(prompt, left, y, (byte)0, 16777215);
        g.setClip(0, 0, width, height);
        if(tickCount % 4 < 2)
            g.drawImage(mButtons[2], width - left, y + 5 - mButtons[0].getHeight(), 24);
        else
            g.drawImage(mButtons[3], width - left, y + 5 - mButtons[1].getHeight(), 24);
    }

    /**
     * On the first drawText call, with height -1, its result plus one, times 8, gives the bubble
     * height, so a result of 3 gives a 32-pixel bubble. The bubble is then filled and the text
     * drawn again inside it, and a blinking button marks its lower-right corner.
     */
    final void drawDialog()
    {
        drawGame();
        int boxX = 0;
        int boxY = 0;
        int boxWidth = 0;
        int boxHeight = 0;
        g.setClip(0, 0, width, height);
        if(panelMode == 1)
        {
            String text = StringTable.get(dialogueIds[1]);
            if(rescueMode)
                text = StringTable.get(38);
            boxX = 71;
            boxY = 45;
            boxWidth = 80;
            g.drawImage(imgsPanel[1], 0, 45, anchorLeftTop);
            g.setColor(16777215);
            boxY += 42;
            boxHeight = (1 + FontRenderer.instance.drawText(text, 73, 89, 76, -1, (byte)0, 0, 0)) * 8;
            g.fillRect(71, 87, 80, boxHeight);
            g.setColor(0);
            g.drawRect(71, 87, 80, boxHeight);
            FontRenderer.instance.drawText(text, 73, 89, 76, boxHeight - 4, (byte)0, 0, 0);
        } else
        if(panelMode == 0)
        {
            boxX = width - 80;
            boxY = 28;
            boxWidth = 80;
            g.drawImage(imgsPanel[0], boxX, 28, anchorLeftTop);
            g.setColor(16777215);
            boxX -= 64;
            boxY += 66;
            boxHeight = (1 + FontRenderer.instance.drawText(StringTable.get(dialogueIds[1]), boxX + 3, 97, 74, -1, (byte)0, 0, 0)) * 8;
            g.fillRect(boxX, 94, 80, boxHeight);
            g.setColor(0);
            g.drawRect(boxX, 94, 80, boxHeight);
            FontRenderer.instance.drawText(StringTable.get(dialogueIds[1]), boxX + 3, 97, 74, boxHeight - 6, (byte)0, 0, 0);
        }
        g.setClip(0, 0, width, height);
        if(tickCount % 4 < 2)
            g.drawImage(mButtons[0], boxX + boxWidth - 2 - mButtons[0].getWidth(), boxY + boxHeight - 2 - mButtons[0].getHeight(), anchorLeftTop);
        else
            g.drawImage(mButtons[1], boxX + boxWidth - 2 - mButtons[1].getWidth(), boxY + boxHeight - 2 - mButtons[1].getHeight(), anchorLeftTop);
    }

    /**
     * Band across the middle of the screen with the game-over image, and the prompt placed
     * relative to the button height.
     */
    final void drawGameOver()
    {
        drawGame();
        g.setClip(0, 0, width, height);
        int boxWidth;
        int half = (boxWidth = width) >> 1;
        int top = (height >> 1) - 15;
        g.setColor(0);
        g.fillRect(half, top, half, 1);
        g.setColor(16777215);
        g.fillRect(half, top + 1, half, 12);
        g.setColor(0);
        g.fillRect(0, top + 5, half, 1);
        g.setColor(16711680);
        g.fillRect(0, top + 5 + 1, half, 6);
        g.setColor(8022);
        g.fillRect(0, top + 5 + 1 + 6, boxWidth, 15);
        g.setColor(0);
        g.fillRect(0, top + 5 + 1 + 6 + 15, boxWidth, 1);
        g.drawImage(gameOverImage, half - (gameOverImage.getWidth() >> 1), top, anchorLeftTop);
        drawContinuePrompt(top + 30 - mButtons[2].getHeight());
    }

    /**
     * Result panel with rows for the time, health and citizen bonuses, values right-aligned at
     * left + 104, a rule, then the total. Its top is (width >> 1) - 44, which is 76 on this
     * screen.
     */
    final void drawStageClear()
    {
        drawGame();
        g.setClip(0, 0, width, height);
        int boxWidth;
        int half = (boxWidth = width) >> 1;
        int left = half - 52;
        int top = (width >> 1) - 44;
        g.setColor(0);
        g.fillRect(half, top, half, 1);
        g.setColor(16777215);
        g.fillRect(half, top + 1, half, 12);
        g.setColor(0);
        g.fillRect(0, top + 5, half, 1);
        g.setColor(16711680);
        g.fillRect(0, top + 5 + 1, half, 6);
        g.setColor(8022);
        g.fillRect(0, top + 5 + 1 + 6, boxWidth, 74);
        g.setColor(0);
        g.fillRect(0, top + 5 + 1 + 6 + 74, boxWidth, 1);
        g.drawImage(stageFailImage, half - (stageFailImage.getWidth() >> 1), top, anchorLeftTop);
        FontRenderer.instance.drawString(StringTable.get(41), left, top + 20, (byte)0, 16777215);
        FontRenderer.instance.drawString((new StringBuffer()).append(timeBonus).append("").toString(), left + 104, top + 20, (byte)1, 16777215);
        FontRenderer.instance.drawString(StringTable.get(42), left, top + 30, (byte)0, 16777215);
        FontRenderer.instance.drawString((new StringBuffer()).append(healthBonus).append("").toString(), left + 104, top + 30, (byte)1, 16777215);
        FontRenderer.instance.drawString(StringTable.get(43), left, top + 40, (byte)0, 16777215);
        FontRenderer.instance.drawString((new StringBuffer()).append(aliveBonus).append("").toString(), left + 104, top + 40, (byte)1, 16777215);
        g.setClip(0, 0, width, height);
        g.setColor(16777215);
        g.fillRect(left, top + 51, 104, 1);
        FontRenderer.instance.drawString(StringTable.get(44), left, top + 60, (byte)0, 16777215);
        FontRenderer.instance.drawString((new StringBuffer()).append(totalScore).append("").toString(), left + 104, top + 60, (byte)1, 16777215);
        drawContinuePrompt(top + 12 + 74 - mButtons[2].getHeight());
    }

    /**
     * Advances the cutscene. The last three steps (2 to 4 on side 0, 3 to 5 on side 1) are the
     * fade-out, the closing text and the final question. Earlier steps move the characters,
     * advance a line every 51 frames and choose the portrait for each line.
     */
    final void updateCutscene()
    {
        if(sceneStep == (playerSide == 0 ? 2 : 3))
        {
            // After 50 frames the fade step ends once TextRenderer.autoScroll returns false, and
            // the closing text is set up for the next step.
            if(tickCount > 50 && !TextRenderer.instance.autoScroll((short)-1))
            {
                sceneStep++;
                TextRenderer.instance.setText(closingText, (short)width, (short)(height - 18), (byte)2);
            }
            return;
        }
        // The closing-text step changes only on a key press.
        if(sceneStep == (playerSide == 0 ? 3 : 4))
            return;
        if(sceneStep >= (playerSide == 0 ? 4 : 5))
        {
            // After 500 frames on the final question, the lines are released and the game returns
            // to the menu through loadStage(0, 5).
            if(tickCount > 500)
            {
                for(int n = 0; n < 11; n++)
                    if(dialogLines[n] != null)
                        dialogLines[n] = null;

                System.gc();
                loadStage((byte)0, (byte)5);
            }
            return;
        }
        if(spider.alive)
            spider.act();
        if(venom.alive)
            venom.act();
        for(int n = 0; n < citizenCount; n++)
            if(citizens[n].alive)
                citizens[n].act();

        for(int n = 0; n < enemyCount; n++)
            if(enemies[n].alive)
                enemies[n].act();

        // The line advances every 51 frames; key -6 sets tickCount to 50 to move it on sooner.
        if(tickCount > 50)
        {
            dialogIndex++;
            tickCount = 0;
        }
        if(playerSide == 0)
        {
            if(sceneStep == 0)
            {
                if(dialogIndex >= dialogCount)
                {
                    sceneStep++;
                    startScene(sceneStep);
                    return;
                }
                focusX = venom.viewX;
                focusY = venom.viewY;
                switch(dialogIndex)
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
            // Shot 1 alternates the hint view (2) on even lines with portrait 0 on odd lines.
            // After the last line the fade step begins with the final line kept on screen.
            if(sceneStep == 1)
            {
                if(dialogIndex >= dialogCount)
                {
                    sceneStep++;
                    tickCount = 0;
                    dialogIndex = (byte)(dialogCount - 1);
                    return;
                }
                switch(dialogIndex)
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

                default:
                    break;
                }
                return;
            }
        } else
        {
            if(sceneStep == 0)
            {
                if(dialogIndex >= dialogCount)
                {
                    sceneStep++;
                    startScene(sceneStep);
                    tickCount = 0;
                    return;
                }
                switch(dialogIndex)
                {
                case 0:
                    panelMode = -1;
                    if(venom.action == 0)
                    {
                        venom.setAction((byte)27);
                        venom.locked = true;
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

                case 3:
                    if(venom.action == 27)
                    {
                        venom.locked = false;
                        venom.setAction((byte)0);
                    }
                    // fall through

                case 5:
                    panelMode = 1;
                    break;

                default:
                    break;
                }
                return;
            }
            // Shot 1 has no text and lasts 45 frames. Venom takes action 1 after frame 3, switches
            // to action 10 after frame 15 and goes to action 1 again after frame 20, each change
            // only from the expected previous action.
            if(sceneStep == 1)
            {
                if(tickCount >= 45)
                {
                    sceneStep++;
                    tickCount = 0;
                    startScene(sceneStep);
                    return;
                }
                panelMode = -1;
                if(tickCount > 20)
                {
                    if(venom.action == 0)
                    {
                        venom.setAction((byte)1);
                        return;
                    }
                } else
                if(tickCount > 15)
                {
                    if(venom.action == 1)
                    {
                        venom.setAction((byte)10);
                        return;
                    }
                } else
                if(tickCount > 3 && venom.action == 0)
                {
                    venom.setAction((byte)1);
                    return;
                }
            } else
            {
                if(sceneStep == 2)
                {
                    if(dialogIndex >= dialogCount)
                    {
                        sceneStep++;
                        tickCount = 0;
                        dialogIndex = (byte)(dialogCount - 1);
                        return;
                    }
                    focusX = venom.viewX;
                    focusY = venom.viewY;
                    switch(dialogIndex)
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
     * Aims the camera by portrait (spider, venom shifted 30 pixels left in shot 2, or the hint),
     * draws the shot, then the portrait and a black text box with the current line. The fade,
     * closing-text and question steps draw over or replace this.
     */
    final void drawCutscene()
    {
        clearScreen(gameMap.backgroundColor);
        int lookX = 0;
        int lookY = 0;
        switch(panelMode)
        {
        case 0:
            lookX = spider.viewX;
            lookY = spider.viewY;
            break;

        case 1:
            lookX = venom.viewX;
            lookY = venom.viewY;
            if(sceneStep == 2)
                lookX -= 30;
            break;

        case 2:
            lookX = hintX + (redHairImage.getWidth() >> 1);
            lookY = hintY + (redHairImage.getHeight() >> 1);
            break;

        default:
            // With no portrait, venom wins over spider when both are present.
            if(spiderCount > 0)
            {
                lookX = spider.viewX;
                lookY = spider.viewY;
            }
            if(venomCount > 0)
            {
                lookX = venom.viewX;
                lookY = venom.viewY;
            }
            break;
        }
        focusCamera(lookX, lookY, false);
        updateCamera();
        drawLayers(cameraX, cameraY);
        for(int n = 0; n < spiderCount; n++)
            spider.draw();

        for(int n = 0; n < venomCount; n++)
            venom.draw();

        for(int n = 0; n < citizenCount; n++)
            drawWorld(redHairImage, hintX, hintY);

        for(int n = 0; n < enemyCount; n++)
            enemies[n].draw();

        drawForeground();
        // Side 1's textless shot 1 shows no portrait and no text box.
        if(playerSide != 1 || sceneStep != 1)
        {
            switch(panelMode)
            {
            case 0:
                g.drawImage(imgsPanel[0], width - 80, 28, anchorLeftTop);
                break;

            case 1:
                g.drawImage(imgsPanel[1], 0, 45, anchorLeftTop);
                break;

            default:
                break;
            }
            int textTop = height - 58;
            g.setColor(0);
            g.fillRect(0, textTop, width, 58);
            FontRenderer.instance.drawText(dialogLines[dialogIndex], 10, textTop + 7, width - 20, height - (textTop + 7), (byte)0, 0, 16777215);
            FontRenderer.instance.drawString(StringTable.get(59), 3, height - 10, (byte)0, 16777215);
        }
        // Fade: a black square grows 8 pixels per frame on each axis from the centre. The width is
        // full after 31 frames and the height after 41, when string 45 appears.
        if(sceneStep == (playerSide == 0 ? 2 : 3))
        {
            int centerX = width >> 1;
            int centerY = height >> 1;
            int boxW = tickCount << 3;
            int boxH = tickCount << 3;
            boolean fullWidth = false;
            boolean fullHeight = false;
            if(boxW > width)
            {
                fullWidth = true;
                boxW = width;
            }
            if(boxH > height)
            {
                fullHeight = true;
                boxH = height;
            }
            g.setClip(0, 0, width, height);
            g.setColor(0);
            g.fillRect(centerX - (boxW >> 1), centerY - (boxH >> 1), boxW, boxH);
            if(fullWidth && fullHeight)
                FontRenderer.instance.drawString(StringTable.get(45), centerX, centerY, (byte)2, 16777215);
            FontRenderer.instance.drawString(StringTable.get(59), 3, height - 10, (byte)0, 16777215);
        }
        // Closing-text screen: the text is centred, with the continue prompt below it.
        if(sceneStep == (playerSide == 0 ? 3 : 4))
        {
            clearScreen(8022);
            TextRenderer.instance.draw(width >> 1, (height >> 1) - 60);
            g.setClip(0, 0, width, height);
            g.setColor(10291213);
            g.fillRect(0, 0, width, 9);
            g.fillRect(0, height - 9, width, 9);
            FontRenderer.instance.drawString("Ultimate Spider-Man", width >> 1, 2, (byte)2, 16777215);
            FontRenderer.instance.drawString("Ultimate Spider-Man", width >> 1, height - 7, (byte)2, 16777215);
            drawContinuePrompt(height - 20 - mButtons[2].getHeight());
            return;
        }
        // Final question, with the same arrows and cursor label as the other confirmations;
        // keyPressed handles the choice.
        if(sceneStep == (playerSide == 0 ? 4 : 5))
        {
            clearScreen(8022);
            TextRenderer.instance.draw(width >> 1, (height >> 1) - 60);
            g.setClip(0, 0, width, height);
            int boxWidth = width;
            int top = (height >> 1) - 35;
            g.setColor(0);
            g.fillRect(0, top, boxWidth, 1);
            g.setColor(10291213);
            g.fillRect(0, top + 1, boxWidth, 8);
            g.setColor(11387);
            g.fillRect(0, top + 9, boxWidth, 61);
            g.setColor(10291213);
            g.fillRect(0, top + 9 + 61, boxWidth, 8);
            g.setColor(0);
            g.fillRect(0, top + 9 + 61 + 8, boxWidth, 1);
            g.setColor(10291213);
            g.fillRect(0, 0, width, 9);
            g.fillRect(0, height - 9, width, 9);
            FontRenderer.instance.drawString("Ultimate Spider-Man", width >> 1, 2, (byte)2, 16777215);
            FontRenderer.instance.drawString("Ultimate Spider-Man", width >> 1, height - 7, (byte)2, 16777215);
            FontRenderer.instance.drawString(StringTable.get(58), width >> 1, top + 30, (byte)2, 16777215);
            drawArrow((width >> 1) - 20, top + 45, 0, menuIndex == 1);
            drawArrow((width >> 1) + 13, top + 45, 1, menuIndex == 1);
            FontRenderer.instance.drawString(menuIndex == 0 ? StringTable.get(20) : StringTable.get(19), width >> 1, top + 45, (byte)2, 16777215);
            FontRenderer.instance.drawString(StringTable.get(56), 3, top + 9 + 63, (byte)0, 16777215);
            FontRenderer.instance.drawString(StringTable.get(16), width - 3, top + 9 + 63, (byte)1, 16777215);
        }
    }

    /**
     * Pause panels take the bottom hudHeight pixels over the frozen world: four rows from top +
     * 16, 14 pixels apart, with a bar on the cursor row.
     */
    final void drawPauseMenu()
    {
        drawGame();
        g.setClip(0, 0, width, height);
        int boxWidth = width;
        int top = height - hudHeight;
        g.setColor(0);
        g.fillRect(0, top, boxWidth, 1);
        g.setColor(10291213);
        g.fillRect(0, top + 1, boxWidth, 8);
        g.setColor(11387);
        g.fillRect(0, top + 9, boxWidth, 61);
        g.setColor(10291213);
        g.fillRect(0, top + 9 + 61, boxWidth, 8);
        g.setColor(0);
        g.fillRect(0, top + hudHeight, boxWidth, 1);
        g.setColor(10291213);
        g.fillRect(0, height - 50, width, 30);
        g.setColor(2513850);
        g.fillRect(0, top + 16 + menuIndex * 14 - 3, width, 11);
        for(int n = 0; n < extraMenuItems.length; n++)
            FontRenderer.instance.drawString(extraMenuItems[n], width >> 1, top + 16 + n * 14, (byte)2, 16777215);

        drawSoftKey((byte)1, StringTable.get(56));
        drawSoftKey((byte)2, StringTable.get(16));
    }

    /**
     * The three page names are left-aligned at half - 20, with the bar on the cursor row.
     */
    final void drawPauseHelp()
    {
        drawGame();
        g.setClip(0, 0, width, height);
        int boxWidth;
        int half;
        int left = (half = (boxWidth = width) >> 1) - 20;
        int top = height - hudHeight;
        int textWidth = FontRenderer.instance.measure(subMenuItems[menuIndex].toCharArray(), null, subMenuItems[menuIndex].length(), 0);
        g.setColor(0);
        g.fillRect(0, top, boxWidth, 1);
        g.setColor(10291213);
        g.fillRect(0, top + 1, boxWidth, 8);
        g.setColor(11387);
        g.fillRect(0, top + 9, boxWidth, 61);
        g.setColor(10291213);
        g.fillRect(0, top + 9 + 61, boxWidth, 8);
        g.setColor(0);
        g.fillRect(0, top + hudHeight, boxWidth, 1);
        g.setColor(10291213);
        g.fillRect(left - 2, top + 21 + menuIndex * 14 - 2, textWidth + 4, 9);
        g.setColor(2513850);
        g.fillRect(0, top + 21 + menuIndex * 14 - 3, boxWidth, 11);
        for(int n = 0; n < subMenuItems.length; n++)
            FontRenderer.instance.drawString(subMenuItems[n], left, top + 21 + n * 14, (byte)0, 16777215);

        drawSoftKey((byte)1, StringTable.get(56));
        drawSoftKey((byte)2, StringTable.get(16));
    }

    /**
     * The sound row sits at top + 36, with the same icon, arrows and value as the main options
     * screen.
     */
    final void drawPauseOptions()
    {
        drawGame();
        g.setClip(0, 0, width, height);
        int boxWidth;
        int half;
        int left = (half = (boxWidth = width) >> 1) - 27;
        int top = height - hudHeight;
        g.setColor(0);
        g.fillRect(0, top, boxWidth, 1);
        g.setColor(10291213);
        g.fillRect(0, top + 1, boxWidth, 8);
        g.setColor(11387);
        g.fillRect(0, top + 9, boxWidth, 61);
        g.setColor(10291213);
        g.fillRect(0, top + 9 + 61, boxWidth, 8);
        g.setColor(0);
        g.fillRect(0, top + hudHeight, boxWidth, 1);
        g.setClip(23, top + 40 - 4, 10, 8);
        g.drawImage(optionIcon, 23, top + 40 - 4, anchorLeftTop);
        drawArrow(114, top + 40 - 4, 0, soundOn);
        drawArrow(145, top + 40 - 4, 1, soundOn);
        FontRenderer.instance.drawString(StringTable.get(6), half, top + 3, (byte)2, 16777215);
        FontRenderer.instance.drawString(StringTable.get(26), left - 25, top + 40 - 3, (byte)0, 16777215);
        FontRenderer.instance.drawString(soundOn ? StringTable.get(27) : StringTable.get(28), 133, top + 40 - 3, (byte)2, 16777215);
        drawSoftKey((byte)2, StringTable.get(16));
    }

    /**
     * Quit question (string 18) with the shared arrow pair and cursor label.
     */
    final void drawQuitConfirm()
    {
        drawGame();
        g.setClip(0, 0, width, height);
        int boxWidth = width;
        int top = height - hudHeight;
        g.setColor(0);
        g.fillRect(0, top, boxWidth, 1);
        g.setColor(10291213);
        g.fillRect(0, top + 1, boxWidth, 8);
        g.setColor(11387);
        g.fillRect(0, top + 9, boxWidth, 61);
        g.setColor(10291213);
        g.fillRect(0, top + 9 + 61, boxWidth, 8);
        g.setColor(0);
        g.fillRect(0, top + hudHeight, boxWidth, 1);
        FontRenderer.instance.drawString(StringTable.get(18), width >> 1, top + 30, (byte)2, 16777215);
        drawArrow((width >> 1) - 20, top + 45, 0, menuIndex == 1);
        drawArrow((width >> 1) + 13, top + 45, 1, menuIndex == 1);
        FontRenderer.instance.drawString(menuIndex == 0 ? StringTable.get(20) : StringTable.get(19), width >> 1, top + 45, (byte)2, 16777215);
        drawSoftKey((byte)1, StringTable.get(56));
        drawSoftKey((byte)2, StringTable.get(16));
    }

    /**
     * Transform 2 is Sprite.TRANS_MIRROR, and anchor 0 places the top-left corner at (x, y).
     */
    public final void drawMirrored(Image image, int x, int y)
    {
        g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), 2, x, y, 0);
    }

    final void drawWorld(Image image, int x, int y)
    {
        // Mode 1 draws the image unflipped; drawWorldWithMode can pass 2 to mirror it.
        drawWorldRegion(image, x, y, 0, 0, image.getWidth(), image.getHeight(), 1);
    }

    final void drawWorldWithMode(Image image, int x, int y, int mode)
    {
        drawWorldRegion(image, x, y, 0, 0, image.getWidth(), image.getHeight(), mode);
    }

    /**
     * Skips images wholly outside the view, then converts world to screen by adding the offset and
     * subtracting the camera. srcX and srcY only shrink the size used for that test; the whole
     * image is drawn. With the camera at x 240 and offset 0, world x 300 lands at screen x 60.
     */
    final void drawWorldRegion(Image image, int x, int y, int srcX, int srcY, int srcW, int srcH, 
            int mode)
    {
        if(srcX > srcW)
            return;
        // srcW - srcX - srcW equals -srcX, so a positive srcX narrows the tested width to srcW -
        // srcX, and 0 keeps srcW.
        int visibleW = srcW - srcX - srcW < 0 ? srcW - srcX : srcW;
        if(srcY > srcH)
            return;
        if(isOffScreen(x, y, visibleW, srcH - srcY - srcH < 0 ? srcH - srcY : srcH))
            return;
        int screenX = x + (offsetX - cameraX);
        int screenY = y + (offsetY - cameraY);
        if(mode == 2)
        {
            drawMirrored(image, screenX, screenY);
            return;
        }
        g.drawImage(image, screenX, screenY, anchorLeftTop);
    }

    final void drawWorldRect(int x, int y, int w, int h, int color)
    {
        int screenX = x + (offsetX - cameraX);
        int screenY = y + (offsetY - cameraY);
        g.setColor(color);
        g.drawRect(screenX, screenY, w, h);
    }

    final void fillWorldRect(int x, int y, int w, int h, int color)
    {
        int screenX = x + (offsetX - cameraX);
        int screenY = y + (offsetY - cameraY);
        g.setColor(color);
        g.fillRect(screenX, screenY, w, h);
    }

    private void drawWorldLine(int x1, int y1, int x2, int y2)
    {
        int screenX1 = x1 + (offsetX - cameraX);
        int screenY1 = y1 + (offsetY - cameraY);
        int screenX2 = x2 + (offsetX - cameraX);
        int screenY2 = y2 + (offsetY - cameraY);
        g.drawLine(screenX1, screenY1, screenX2, screenY2);
    }

    /**
     * A 34x6 frame with a fill of 4 pixels per unit of value: value 8 fills 32 pixels inside it.
     */
    final void drawHealthBar(int x, int y, int value)
    {
        int screenX = x + (offsetX - cameraX);
        int screenY = y + (offsetY - cameraY);
        g.setColor(16777215);
        g.fillRect(screenX, screenY, 34, 6);
        g.setColor(16711680);
        g.fillRect(screenX + 1, screenY + 1, value << 2, 4);
    }

    /**
     * Four lines from one point to the four points 3 pixels around the other.
     */
    final void drawCross(int fromX, int fromY, int toX, int toY, int color)
    {
        g.setColor(color);
        drawWorldLine(fromX, fromY, toX, toY - 3);
        drawWorldLine(fromX, fromY, toX, toY + 3);
        drawWorldLine(fromX, fromY, toX - 3, toY);
        drawWorldLine(fromX, fromY, toX + 3, toY);
    }

    /**
     * Routes a key by gameState, then by subState or playMode. Menu moves use the MIDP game
     * actions (UP 1, LEFT 2, RIGHT 5, DOWN 6, FIRE 8). Key codes -6 and -7 are handled by code and
     * mapped to action 999 so they match no game action. Screens change only through the request
     * methods, so a second key before the next frame is ignored.
     */
    public final void keyPressed(int keyCode)
    {
        if(!inputEnabled)
            return;
        // Key codes -11 and -12 are ignored everywhere.
        if(keyCode == -11 || keyCode == -12)
            return;
        int action;
        if(keyCode == -6 || keyCode == -7)
            action = 999;
        else
            action = getGameAction(keyCode);
        switch(gameState)
        {
        case 1:
            paused = false;
            // On list screens key -6 also confirms.
            if(keyCode == -6)
                action = 8;
            switch(action)
            {
            case 1:
                if(menuIndex > 0)
                    menuIndex--;
                break;

            case 6:
                if(menuIndex < StringTable.languageTexts[0].length - 1)
                    menuIndex++;
                break;

            case 8:
                new StringTable().load(menuIndex);
                lastSelection = menuIndex;
                menuIndex = 0;
                requestState((byte)3);
                break;
            }
            // Key -7 on the language screen drops the image arrays and closes the application.
            if(keyCode == -7)
            {
                imgsPlayer = (Image[][])null;
                imgsTile = (Image[][])null;
                imgsPanel = null;
                imgsFX = (Image[][])null;
                hpGaugeImages = null;
                System.gc();
                running = false;
                midlet.destroyApp(false);
                return;
            }
            break;

        case 2:
            paused = false;
            // A key skips the logo screen after 20 frames, with the same init and language choice
            // as the timer.
            if(tickCount > 20)
            {
                init();
                if(skipLanguageMenu)
                {
                    new StringTable().load(0);
                    requestState((byte)3);
                    return;
                }
                requestState((byte)1);
                return;
            }
            break;

        case 3:
            if(tickCount > 20)
            {
                requestState((byte)4);
                return;
            }
            break;

        case 4:
            if(tickCount > 20)
            {
                requestState((byte)7);
                return;
            }
            break;

        case 5:
            switch(subState)
            {
            case 1:
                if(keyCode == -6)
                    action = 8;
                switch(action)
                {
                // The main-menu cursor wraps at both ends.
                case 1:
                    if(menuIndex > 0)
                        menuIndex--;
                    else
                        menuIndex = menuItems.length - 1;
                    break;

                case 6:
                    if(menuIndex < menuItems.length - 1)
                        menuIndex++;
                    else
                        menuIndex = 0;
                    break;

                case 8:
                    switch(menuIndex)
                    {
                    // New game slides out to character select.
                    case 0:
                        isNewGame = true;
                        nextState = 3;
                        requestSubState((byte)2);
                        break;

                    case 1:
                        // Continue: with progress on both sides the player picks a side; with
                        // progress on one side only, that side starts at its first uncleared
                        // level; with none, the no-save message shows.
                        if(stageClears[0] != 0 && stageClears[1] != 0)
                        {
                            nextState = 3;
                            requestSubState((byte)2);
                            break;
                        }
                        if(stageClears[0] != 0)
                        {
                            playerSide = 0;
                            stageLevel = stageClears[playerSide];
                            nextState = 7;
                            requestSubState((byte)2);
                            break;
                        }
                        if(stageClears[1] != 0)
                        {
                            playerSide = 1;
                            stageLevel = stageClears[playerSide];
                            nextState = 7;
                            requestSubState((byte)2);
                            break;
                        }
                        requestSubState((byte)6);
                        break;

                    case 2:
                        requestSubState((byte)8);
                        break;

                    case 3:
                        requestSubState((byte)11);
                        break;

                    case 4:
                        requestSubState((byte)9);
                        break;

                    case 5:
                        requestSubState((byte)12);
                        break;

                    case 6:
                        requestSubState((byte)13);
                        break;
                    }
                    break;
                }
                break;

            case 3:
                if(keyCode == -6)
                    action = 8;
                switch(action)
                {
                case 2:
                    if(menuIndex > 0)
                        menuIndex--;
                    break;

                case 5:
                    if(menuIndex < 1)
                        menuIndex++;
                    break;

                case 8:
                    // Cursor 0 selects side 1 and cursor 1 selects side 0, matching the portraits
                    // drawCharacterSelect shows.
                    playerSide = menuIndex == 0 ? 1 : 0;
                    requestSubState((byte)5);
                    break;
                }
                if(keyCode == -7)
                {
                    menuIndex = 0;
                    isNewGame = false;
                    requestSubState((byte)1);
                }
                break;

            case 4:
                // Key -7 here acts as a forced refusal: cursor 0, then confirm. LEFT moves to 1
                // and RIGHT back to 0, and confirming on 1 starts the new game.
                if(keyCode == -7)
                {
                    action = 8;
                    menuIndex = 0;
                } else
                if(keyCode == -6)
                    action = 8;
                switch(action)
                {
                case 2:
                    if(menuIndex == 0)
                        menuIndex++;
                    break;

                case 5:
                    if(menuIndex == 1)
                        menuIndex--;
                    break;

                case 8:
                    if(menuIndex == 1)
                    {
                        requestSubState((byte)7);
                    } else
                    {
                        isNewGame = false;
                        menuIndex = 0;
                        requestSubState((byte)1);
                    }
                    break;
                }
                break;

            case 6:
                if(keyCode == -7)
                {
                    menuIndex = 1;
                    requestSubState((byte)1);
                }
                break;

            case 8:
                switch(action)
                {
                // LEFT shows side 0's table and RIGHT side 1's; -7 returns with the cursor on row
                // 2.
                case 2:
                    if(menuIndex == 1)
                        menuIndex--;
                    break;

                case 5:
                    if(menuIndex == 0)
                        menuIndex++;
                    break;
                }
                if(keyCode == -7)
                {
                    menuIndex = 2;
                    requestSubState((byte)1);
                }
                break;

            case 9:
                if(keyCode == -6)
                    action = 8;
                switch(action)
                {
                case 1:
                    if(menuIndex > 0)
                        menuIndex--;
                    else
                        menuIndex = subMenuItems.length - 1;
                    break;

                case 6:
                    if(menuIndex < subMenuItems.length - 1)
                        menuIndex++;
                    else
                        menuIndex = 0;
                    break;

                case 8:
                    // The help text returns here (nextState 9) when it is closed.
                    nextState = 9;
                    requestSubState((byte)10);
                    break;
                }
                if(keyCode == -7)
                {
                    menuIndex = 4;
                    requestSubState((byte)1);
                }
                break;

            case 14:
                // After hideNotify has replaced sub-state 10 with 14, the next key restores the
                // help text and is then handled as usual.
                subState = 10;
                tickCount = 0;
                paused = false;
                // fall through

            case 10:
                // Up and down set the scroll direction and hold it until the key is released.
                switch(action)
                {
                case 1:
                    sliderHeld = true;
                    menuIndex = -1;
                    break;

                case 6:
                    sliderHeld = true;
                    menuIndex = 1;
                    break;
                }
                if(keyCode != -7)
                    break;
                // Help opened from the pause menu (nextState 6) goes back into play with gameState
                // set directly, and the pause help list is requested.
                if(nextState == 6)
                {
                    applyState(nextState);
                    requestPlayMode((byte)8);
                } else
                {
                    requestSubState(nextState);
                }
                break;

            case 11:
                switch(action)
                {
                // LEFT turns sound on and RIGHT turns it off; the choice is saved only when the
                // screen is left with -7.
                case 2:
                    soundOn = true;
                    break;

                case 5:
                    soundOn = false;
                    break;
                }
                if(keyCode == -7)
                {
                    menuIndex = 3;
                    byte option[] = new byte[1];
                    if(soundOn)
                        option[0] = 1;
                    else
                        option[0] = 0;
                    saveRecord("option", option, option.length);
                    requestSubState((byte)1);
                }
                break;

            case 12:
                switch(action)
                {
                case 1:
                    // Manual scrolling works only while the cursor still holds 0 or a direction,
                    // that is, below 2.
                    if(menuIndex < 2)
                    {
                        sliderHeld = true;
                        menuIndex = -1;
                    }
                    break;

                case 6:
                    if(menuIndex < 2)
                    {
                        sliderHeld = true;
                        menuIndex = 1;
                    }
                    break;
                }
                if(keyCode == -7)
                {
                    menuIndex = 5;
                    requestSubState((byte)1);
                }
                break;

            case 13:
                if(keyCode == -7)
                {
                    menuIndex = 0;
                    action = 8;
                } else
                if(keyCode == -6)
                    action = 8;
                switch(action)
                {
                case 2:
                    if(menuIndex == 0)
                        menuIndex++;
                    break;

                case 5:
                    if(menuIndex == 1)
                        menuIndex--;
                    break;

                case 8:
                    // Confirming on cursor 1 ends the application; cursor 0 returns to the menu on
                    // row 6.
                    if(menuIndex == 0)
                    {
                        menuIndex = 6;
                        requestSubState((byte)1);
                    } else
                    {
                        running = false;
                        midlet.destroyApp(false);
                    }
                    break;
                }
                break;
            }
            return;

        case 6:
            // Play keys become one option code passed to both characters: RIGHT 0, LEFT 1, UP 2,
            // DOWN 3, FIRE 5. Number keys with no game action, 0 to 9, map to 9, 7, 2, 8, 1, 5, 0,
            // none, 3 and 6, and anything else gives -1.
            int option = -1;
            switch(action)
            {
            case 1:
                option = 2;
                break;

            case 2:
                option = 1;
                break;

            case 5:
                option = 0;
                break;

            case 6:
                option = 3;
                break;

            case 8:
                option = 5;
                break;

            default:
                switch(keyCode)
                {
                case 48:
                    option = 9;
                    break;

                case 49:
                    option = 7;
                    break;

                case 50:
                    option = 2;
                    break;

                case 51:
                    option = 8;
                    break;

                case 52:
                    option = 1;
                    break;

                case 53:
                    option = 5;
                    break;

                case 54:
                    option = 0;
                    break;

                case 56:
                    option = 3;
                    break;

                case 57:
                    option = 6;
                    break;
                }
                break;
            }
            switch(playMode)
            {
            case 1:
                // The dialog closes on any key after 5 frames and opens panelExitMode. In rescue
                // mode with a portrait, the camera also switches to the other character when both
                // share a room, panicFlag is cleared and the clock resumes.
                if(tickCount > 5)
                {
                    if(rescueMode && panelMode < 2)
                    {
                        if(venom.room == spider.room)
                        {
                            activeSide ^= 1;
                            switchTimer = 0;
                        }
                        panicFlag = false;
                        resumeTimer();
                    }
                    requestPlayMode(panelExitMode);
                    return;
                }
                break;

            case 2:
                // The briefing closes on a key after 5 frames and starts the clock and active
                // play.
                if(tickCount > 5)
                {
                    timerRunning = true;
                    startTime = System.currentTimeMillis();
                    nowTime = startTime;
                    requestPlayMode((byte)3);
                    return;
                }
                break;

            case 3:
                // During play -7 swaps the followed character, and -6 pauses with the clock
                // stopped. Every key other than -7 also reaches both characters' handleKey.
                if(keyCode == -7)
                {
                    activeSide ^= 1;
                    switchTimer = 0;
                    return;
                }
                if(keyCode == -6)
                {
                    pauseTimer();
                    requestPlayMode((byte)7);
                }
                spider.handleKey(option);
                venom.handleKey(option);
                return;

            case 4:
                // Game over: a key after 5 frames frees the play images and returns to the menu.
                if(tickCount > 5)
                {
                    releaseGameImages();
                    requestState((byte)5);
                    return;
                }
                break;

            case 5:
                if(tickCount > 5)
                {
                    // Stage clear: after the twelfth clear the ending plays; otherwise the next
                    // stage is set up through state 9 with the images kept.
                    if(stageLevel == 12)
                    {
                        requestPlayMode((byte)6);
                        return;
                    }
                    requestState((byte)9);
                    return;
                }
                break;

            case 6:
                if(tickCount > 5)
                {
                    // Cutscene keys: -6 skips the fade, any key leaves the closing text for the
                    // question, and the question is answered with LEFT or RIGHT and confirm.
                    // Cursor 1 returns to the menu, and cursor 0 steps back to the closing text.
                    if(sceneStep == (playerSide == 0 ? 2 : 3))
                    {
                        if(keyCode == -6)
                        {
                            sceneStep++;
                            TextRenderer.instance.setText(closingText, (short)width, (short)(height - 18), (byte)2);
                            return;
                        }
                    } else
                    {
                        if(sceneStep == (playerSide == 0 ? 3 : 4))
                        {
                            menuIndex = 0;
                            sceneStep++;
                            return;
                        }
                        if(sceneStep == (playerSide == 0 ? 4 : 5))
                        {
                            if(keyCode == -7)
                            {
                                menuIndex = 0;
                                action = 8;
                            } else
                            if(keyCode == -6)
                                action = 8;
                            switch(action)
                            {
                            case 2:
                                if(menuIndex == 0)
                                    menuIndex++;
                                break;

                            case 5:
                                if(menuIndex == 1)
                                    menuIndex--;
                                break;

                            case 8:
                                if(menuIndex == 1)
                                {
                                    loadStage((byte)0, (byte)5);
                                    break;
                                }
                                menuIndex = 0;
                                sceneStep--;
                                break;
                            }
                            return;
                        }
                        // Side 1's textless shot advances on -6. In other shots -6 sets tickCount
                        // to 50, so the next frame moves to the next line.
                        if(sceneStep == 1 && playerSide == 1)
                        {
                            if(keyCode == -6)
                            {
                                sceneStep++;
                                tickCount = 0;
                                startScene(sceneStep);
                                return;
                            }
                        } else
                        if(keyCode == -6)
                        {
                            tickCount = 50;
                            return;
                        }
                    }
                }
                break;

            case 7:
                // Pause menu: -7 resumes (cursor 0, then confirm). The rows lead to resume, help,
                // options and quit.
                if(keyCode == -7)
                {
                    action = 8;
                    menuIndex = 0;
                }
                if(keyCode == -6)
                    action = 8;
                switch(action)
                {
                case 1:
                    if(menuIndex > 0)
                        menuIndex--;
                    else
                        menuIndex = extraMenuItems.length - 1;
                    break;

                case 6:
                    if(menuIndex < extraMenuItems.length - 1)
                        menuIndex++;
                    else
                        menuIndex = 0;
                    break;

                case 8:
                    switch(menuIndex)
                    {
                    case 0:
                        if(paused)
                            paused = false;
                        resumeTimer();
                        requestPlayMode((byte)3);
                        break;

                    case 1:
                        requestPlayMode((byte)8);
                        break;

                    case 2:
                        requestPlayMode((byte)9);
                        break;

                    case 3:
                        requestPlayMode((byte)10);
                        break;
                    }
                    break;
                }
                // Number key 0 in the pause menu ends the stage as cleared.
                if(keyCode == 48)
                {
                    endStage(true);
                    return;
                }
                break;

            case 8:
                if(keyCode == -6)
                    action = 8;
                switch(action)
                {
                case 1:
                    if(menuIndex > 0)
                        menuIndex--;
                    else
                        menuIndex = subMenuItems.length - 1;
                    break;

                case 6:
                    if(menuIndex < subMenuItems.length - 1)
                        menuIndex++;
                    else
                        menuIndex = 0;
                    break;

                case 8:
                    // Opening a help page from the pause menu switches gameState to 5 directly.
                    // applyState(5) requests the main menu, and the request that follows replaces
                    // it with the help text, which later returns here through nextState 6.
                    nextState = 6;
                    applyState((byte)5);
                    requestSubState((byte)10);
                    break;
                }
                if(keyCode == -7)
                {
                    menuIndex = 1;
                    requestPlayMode((byte)7);
                    return;
                }
                break;

            case 9:
                switch(action)
                {
                case 2:
                    soundOn = true;
                    break;

                case 5:
                    soundOn = false;
                    break;
                }
                if(keyCode == -7)
                {
                    byte setting[] = new byte[1];
                    if(soundOn)
                        setting[0] = 1;
                    else
                        setting[0] = 0;
                    // Saved on leaving, as in the main options screen.
                    saveRecord("option", setting, setting.length);
                    requestPlayMode((byte)7);
                    return;
                }
                break;

            case 10:
                if(keyCode == -7)
                {
                    menuIndex = 0;
                    action = 8;
                } else
                if(keyCode == -6)
                    action = 8;
                switch(action)
                {
                case 2:
                    if(menuIndex == 0)
                    {
                        menuIndex++;
                        return;
                    }
                    break;

                case 5:
                    if(menuIndex == 1)
                    {
                        menuIndex--;
                        return;
                    }
                    break;

                case 8:
                    // Quit: frees the play images and goes straight to the main menu; cursor 0
                    // instead returns to the pause menu on row 3.
                    if(menuIndex == 1)
                    {
                        releaseGameImages();
                        menuIndex = 0;
                        applyState((byte)5);
                        requestSubState((byte)1);
                        return;
                    }
                    menuIndex = 3;
                    requestPlayMode((byte)7);
                    break;
                }
                break;
            }
            break;

        case 11:
            // Resume screen: -6 restores the saved state and play mode directly, so nothing is
            // reset or reloaded.
            if(keyCode == -6)
            {
                gameState = nextState;
                playMode = savedPlayMode;
                tickCount = 0;
                paused = false;
                return;
            }
            break;

        case 12:
            // Alert screen: -6 continues to state 3 and -7 closes the application.
            if(keyCode == -6)
            {
                requestState((byte)3);
                return;
            }
            if(keyCode == -7)
            {
                running = false;
                midlet.destroyApp(false);
                return;
            }
            break;
        }
        return;
    }

    /**
     * Stops manual text scrolling, and during play passes the release to the player's character.
     */
    public final void keyReleased(int keyCode)
    {
        switch(gameState)
        {
        case 5:
            if(subState == 10 || subState == 12)
                sliderHeld = false;
            break;

        case 6:
            switch(playerSide)
            {
            case 0:
                spider.releaseKeys();
                break;

            case 1:
                venom.releaseKeys();
                break;
            }
            return;
        }
    }

    /**
     * Loads the resource /name.png.
     */
    private Image loadImage(String name) throws IOException
    {
        return Image.createImage(new StringBuffer().append("/").append(name).append(".png").toString());
    }

    /**
     * Loads one group of images per step. Any exception ends the step early and leaves the rest of
     * that group null.
     */
    private void loadImages(int step)
    {
        try
        {
            switch(step)
            {
            case 0:
                titleImage = loadImage("title");
                spiImage = loadImage("spi");
                imageAtlas.open("img_font");
                // select(0) follows every open before images are read; the font atlas also yields
                // its data block.
                imageAtlas.select(0);
                introImage = imageAtlas.getImage(0);
                fontWidths = imageAtlas.getData(0);
                break;

            case 1:
                title = new Image[2];
                title[0] = loadImage("spider");
                title[1] = loadImage("spiderman_text");
                logoImage = loadImage("m_logo");
                selectArrow = loadImage("select_arrow");
                optionIcon = loadImage("option_icon");
                imgsPanel = new Image[2];
                imageAtlas.open("imgs_Large_Panel");
                imageAtlas.select(0);
                for(int n = 0; n < imgsPanel.length; n++)
                    imgsPanel[n] = imageAtlas.getImage(n);

                imageAtlas.open("imgs_hpGauge");
                imageAtlas.select(0);
                hpGaugeImages = new Image[imageAtlas.count()];
                for(int n = 0; n < imageAtlas.count(); n++)
                    hpGaugeImages[n] = imageAtlas.getImage(n);

                break;

            case 2:
                {
                    // Expected image counts for tile layers 1 to 4.
                    byte counts[] = {
                        44, 42, 7, 17
                    };
                    String names[][] = {
                        {
                            "layer1"
                        }, {
                            "layer2-1", "layer2-2", "layer2-3"
                        }, {
                            "layer3"
                        }, {
                            "layer4"
                        }
                    };
                    byte part = 0;
                    byte index = 0;
                    // Slot 0 stays empty, so layer numbers index the array directly.
                    imgsTile = new Image[5][];
                    for(int layer = 1; layer < 5; layer++)
                    {
                        imageAtlas.open(names[layer - 1][0]);
                        imageAtlas.select(0);
                        imgsTile[layer] = new Image[counts[layer - 1]];
                        for(byte n = 0; n < counts[layer - 1]; n++)
                        {
                            // a layer may continue in the next atlas file
                            if(index == imageAtlas.count())
                            {
                                imageAtlas.open(names[layer - 1][++part]);
                                imageAtlas.select(0);
                                index = 0;
                            }
                            imgsTile[layer][n] = imageAtlas.getImage(index++);
                        }

                        part = 0;
                        index = 0;
                    }

                    break;
                }

            case 3:
                beWebImg = new Image[2];
                imageAtlas.open("imgs_beWeb");
                imageAtlas.select(0);
                beWebImg[0] = imageAtlas.getImage(0);
                beWebImg[1] = imageAtlas.getImage(1);
                imageAtlas.open("imgs_gameInfo");
                imageAtlas.select(0);
                gameInfo = new Image[imageAtlas.count()];
                for(int n = 0; n < imageAtlas.count(); n++)
                    gameInfo[n] = imageAtlas.getImage(n);

                imageAtlas.open("imgs_game_arrow");
                imageAtlas.select(0);
                game_arrow = new Image[imageAtlas.count()];
                for(int n = 0; n < imageAtlas.count(); n++)
                    game_arrow[n] = imageAtlas.getImage(n);

                imageAtlas.open("imgs_game_texts");
                imageAtlas.select(0);
                game_texts = new Image[imageAtlas.count()];
                for(int n = 0; n < imageAtlas.count(); n++)
                    game_texts[n] = imageAtlas.getImage(n);

                beAttackImage = loadImage("eff_beAttack");
                gameOverImage = loadImage("game_o_img");
                stageFailImage = loadImage("stage_f_img");
                break;

            case 4:
                {
                    // Six slots per type; imgsFX gets only types 4 and 5 (in step 7), and the
                    // other slots stay null.
                    imgsPlayer = new Image[6][];
                    imgsFX = new Image[6][];
                    imageAtlas.open("img_spiderman");
                    imageAtlas.select(0);
                    byte count = (byte)imageAtlas.count();
                    imgsPlayer[0] = new Image[count];
                    for(byte n = 0; n < count; n++)
                        imgsPlayer[0][n] = imageAtlas.getImage(n);

                    break;
                }

            case 5:
                {
                    imageAtlas.open("imgs_venom");
                    imageAtlas.select(0);
                    byte count = (byte)imageAtlas.count();
                    imgsPlayer[1] = new Image[count];
                    for(byte n = 0; n < count; n++)
                        imgsPlayer[1][n] = imageAtlas.getImage(n);

                    redHairImage = loadImage("redhair");
                    break;
                }

            case 6:
                {
                    String names[] = {
                        "imgs_citizen2", "imgs_gang", "imgs_police", "imgs_creature1"
                    };
                    for(int type = 0; type < names.length; type++)
                    {
                        imageAtlas.open(names[type]);
                        imageAtlas.select(0);
                        byte count = (byte)imageAtlas.count();
                        imgsPlayer[type + 2] = new Image[count];
                        for(byte n = 0; n < count; n++)
                            imgsPlayer[type + 2][n] = imageAtlas.getImage(n);

                    }

                    break;
                }

            case 7:
                {
                    String names[] = {
                        "imgs_effect_police", "imgs_effect_creature1"
                    };
                    for(int type = 0; type < names.length; type++)
                    {
                        imageAtlas.open(names[type]);
                        imageAtlas.select(0);
                        byte count = (byte)imageAtlas.count();
                        int slot = 4 + type;
                        imgsFX[slot] = new Image[count];
                        for(byte n = 0; n < count; n++)
                            imgsFX[slot][n] = imageAtlas.getImage(n);

                    }

                    mButtons = new Image[4];
                    mButtons[0] = loadImage("button1_black");
                    mButtons[1] = loadImage("button2_black");
                    mButtons[2] = loadImage("button1_white");
                    mButtons[3] = loadImage("button2_white");
                    gang_icon = new Image[2];
                    gang_icon[0] = loadImage("gang_icon1");
                    gang_icon[1] = loadImage("gang_icon2");
                    // The atlas reader is closed and dropped after the last group. A later game
                    // starts through state 9 because imgsPlayer is still set, so these steps do
                    // not run again.
                    imageAtlas.close(0);
                    imageAtlas = null;
                    System.gc();
                    break;
                }

            default:
                break;
            }
            return;
        }
        catch(Exception exception) { return; }
    }

    /**
     * Each call starts a new thread running run().
     */
    public final void startThread()
    {
        gameThread = new Thread(this);
        gameThread.start();
    }

    /**
     * Called when the canvas is hidden. Active play drops into the pause menu with the clock
     * stopped. The logo and language screens stay as they are. Help text is marked with sub-state
     * 14. Any other state saves its state and play mode and switches to the resume screen (11).
     * paused stops a second call from overwriting what was saved.
     */
    public final void hideNotify()
    {
        if(paused)
            return;
        if(gameState == 6 && playMode == 3)
        {
            pauseTimer();
            playMode = 7;
        } else
        if(gameState == 2 || gameState == 1)
            nextState = gameState;
        else
        if(gameState == 5 && subState == 10)
            subState = 14;
        else
        {
            nextState = gameState;
            savedPlayMode = playMode;
            gameState = 11;
        }
        // Input is turned back on so that the key that resumes is accepted.
        inputEnabled = true;
        paused = true;
    }

    /**
     * Frame loop: repaint, wait until paint notifies that the frame is done, then sleep for what
     * is left of the 100 ms budget, at least 1 ms. A frame that took 30 ms sleeps 70, and one that
     * took 150 ms sleeps 1. Menu loading (state 7) skips the sleep.
     */
    public final void run()
    {
        frameStart = System.currentTimeMillis();
        // Priority 10 is Thread.MAX_PRIORITY.
        gameThread.setPriority(10);
        do
        {
            synchronized(this)
            {
                repaint();
                try
                {
                    wait();
                }
                catch(Exception exception) { }
            }
            frameEnd = System.currentTimeMillis();
            sleepTime = frameDelay - (frameEnd - frameStart);
            if(sleepTime < 1L)
                sleepTime = 1L;
            // The next frame's start is set to when this sleep ends, so the next measurement
            // covers only the next repaint and paint.
            frameStart = frameEnd + sleepTime;
            try
            {
                if(gameState != 7)
                    Thread.sleep(sleepTime);
            }
            catch(Exception exception) { }
        } while(true);
    }

    /**
     * Runs on the system's paint call: it advances the game one frame into the back buffer, shows
     * it, then wakes the game thread waiting in run.
     */
    public final void paint(Graphics graphics)
    {
        update();
        graphics.drawImage(backBuffer, 0, 0, anchorLeftTop);
        synchronized(this)
        {
            try
            {
                notify();
            }
            catch(Exception exception) { }
        }
    }

    /**
     * Little-endian: 0x01020304 is stored as 04 03 02 01. Returns the 4 bytes written.
     */
    private int writeInt(byte data[], int offset, int value)
    {
        data[offset + 3] = (byte)(value >>> 24);
        data[offset + 2] = (byte)(value >> 16);
        data[offset + 1] = (byte)(value >> 8);
        data[offset] = (byte)value;
        return 4;
    }

    /**
     * Inverse of writeInt. The masks stop the sign of each byte from spreading into higher bits,
     * so bytes FF 00 00 00 read as 255.
     */
    private int readInt(byte data[], int offset)
    {
        return data[offset] & 0xff | data[offset + 1] << 8 & 0xff00 | data[offset + 2] << 16 & 0xff0000 | data[offset + 3] << 24 & 0xff000000;
    }

    /**
     * Returns the store's newest record (next ID minus 1), or null on any failure, including a
     * store that does not exist, since the store is opened without create.
     */
    private byte[] loadRecord(String name)
    {
        byte data[] = null;
        try
        {
            RecordStore store = RecordStore.openRecordStore(name, false);
            int id = store.getNextRecordID() - 1;
            data = store.getRecord(id);
            store.closeRecordStore();
        }
        catch(Exception exception) { }
        return data;
    }

    /**
     * Replaces the whole store so it holds only this record. Only RecordStoreException is caught;
     * it is printed, the store is closed, and false is returned.
     */
    private boolean saveRecord(String name, byte data[], int length)
    {
        RecordStore store = null;
        try
        {
            // Deleting and recreating the store drops the old record, so loadRecord's
            // newest-record read finds this one.
            if((store = RecordStore.openRecordStore(name, true)).getNumRecords() > 0)
            {
                store.closeRecordStore();
                RecordStore.deleteRecordStore(name);
                store = RecordStore.openRecordStore(name, true);
            }
            store.addRecord(data, 0, length);
            store.closeRecordStore();
            return true;
        }
        catch(RecordStoreException recordstoreexception)
        {
            System.out.println((new StringBuffer()).append("Save To RMS : ").append(recordstoreexception).toString());
            try { store.closeRecordStore(); } catch(Exception exception) { }
            return false;
        }
    }

    /**
     * Plays only while sound is on.
     */
    final void playSound(String name)
    {
        if(!soundOn)
            return;
        SoundPlayer.instance.play(name);
    }
}
