/*
 * Runs a fixed 128 by 128 px action game on a full-screen canvas, from the intro and menus through
 * timed levels to a score table and an ending. A background thread asks for a repaint, waits until
 * paint has run, then sleeps out the rest of a 100 ms frame. paint hands its Graphics to
 * updateScreen, which dispatches on state to update and draw. The key handlers change the same
 * state, screen, cursor and subCursor fields that the drawing reads, and state 12 spreads loading
 * work over five frames behind a progress bar. High scores, each character's progress and the
 * sound setting persist in record stores as small little-endian byte arrays.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Implements Runnable so that the same object is both the frame loop's target and the monitor that
 * run waits on and paint notifies.
 */
public final class GameView extends FullCanvas implements Runnable {

    LanguageBundle text;
    /**
     * Filled from the MIDlet-Version application property in the constructor, and shown on the
     * loading screen and after the about text.
     */
    static String version;
    Graphics graphics;
    Thread thread;
    /**
     * Set by the constructor to the most recently built GameView.
     */
    public static GameView instance;
    SpiderMan midlet;
    /**
     * Fixed at 128 by 128 px in the constructor; every layout position below is computed from
     * these values and their halves.
     */
    final int screenWidth, screenHeight;
    int halfWidth, halfHeight;
    ImageBank imageBank;
    TileMap level;
    Scene scene;
    /**
     * startLevel builds only the object for the chosen character. Every use of spiderman or venom
     * is guarded by a test of character, and changeState and runTransitionEvent set both back to
     * null.
     */
    MazeCharacter spiderman = null;
    PlayerSprite venom = null;
    /**
     * 0 selects the spiderman player and 1 the venom player. It also indexes saveNames, the rows
     * of offsets, colour row character + 1 and the five-entry block of highScores.
     */
    int character;
    Enemy enemy;
    Tile[][] playerFrames;
    Tile[][] enemyFrames;
    TextPaginator popup;
    MapLoader spriteLoader;
    TileBlock[] mapLayouts;
    /**
     * levelIndex runs 0..9 through targetCounts and stageTable. stage is the map layout 0..4 that
     * the level maps to, and targetsLeft counts down the targets still to take in the current
     * level.
     */
    private byte targetsLeft, stage = 0, levelIndex = 0;
    private int score;
    /**
     * Ten scores: entries 0..4 belong to character 0 and entries 5..9 to character 1, and
     * saveHighScore keeps each block in descending order. startGame creates the array before any
     * load writes into it.
     */
    private int[] highScores;
    /**
     * 1 means music off and 0 means on. selectItem stores the sound page's subCursor here
     * directly.
     */
    private byte soundOff = 1;
    private boolean firstLoad = true;
    /**
     * labelMode is 0 while the target is far away, 1 while the player is near and 2 while the
     * player overlaps the icon. aimX and aimY are each 0, 1 or 2 and pick the screen-edge column
     * and row for the far-away label.
     */
    byte labelMode, aimX, aimY;
    /**
     * hitFlag marks the current target as taken and stays set until spawnTarget clears it. hitLast
     * records that updateCursor registered the take for this target.
     */
    boolean hitFlag = false;
    boolean targetShown = false;
    int targetX, targetY;
    byte frameCounter;
    /**
     * secondTicks counts frames toward one clock second, elapsedSeconds is the level clock and
     * targetSeconds the per-target clock; drawTopBar advances all three.
     */
    int secondTicks;
    int elapsedSeconds;
    int targetSeconds;
    boolean hitLast = false;
    byte venomTick;
    
    /**
     * Targets per level, indexed by levelIndex. computeScore also awards 10 points per target from
     * this table, for example 80 on level 0.
     */
    byte[] targetCounts = { 8, 9, 10, 11, 12, 13, 14, 15, 16, 17};
    /**
     * Maps levelIndex to one of the five stage layouts, so stages come back in this order with
     * more targets each time.
     */
    byte[] stageTable = { 0, 1, 2, 3, 4, 1, 3, 0, 2, 4 };

    /**
     * Spawn slot of the last target. It starts at 0, so the first target of a session never uses
     * slot 0.
     */
    int targetIndex;

    /**
     * Rows 0 and 1 hold the horizontal label offset of each character for aimX 0, 1 and 2; row 2
     * holds the vertical offset for aimY. For character 0 and aimX 2 the label sits at 64 * 2 - 25
     * = 103.
     */
    int[][] offsets = {{ 1, -12, -25},{ 1, -15, -31},{ 2, -3, -8}};

    boolean paused = false;
    /**
     * A world point (x, y) is drawn at (x + viewX - scrollX, y + viewY - scrollY). viewX and viewY
     * place the map on screen, and scrollX and scrollY are the camera, which scrollView eases
     * toward scrollTargetX and scrollTargetY.
     */
    int viewX, viewY, scrollX, scrollY;
    int viewWidth, viewHeight;
    int halfViewW, halfViewH;
    int scrollTargetX, scrollTargetY;

    /**
     * Half-widths in px of the main-menu labels (row 0) and the character-select labels (row 1),
     * indexed by cursor. loadLabelWidths overwrites these starting values from the loaded
     * language.
     */
    int[][] labelWidths = {{ 21, 23, 30, 18, 11, 14, 11},{ 42, 27, 31, 0, 0, 0, 0}};
    /**
     * For each menu row, [0] sets where the label text and side lines start vertically and [1]
     * where the selection box starts; both are subtracted from halfHeight + 4.
     */
    int[][] labelOffsets = {{ 53, 57},{ 28, 32}};

    String[][] menuLabels;

    /**
     * Scroll state of the text pages: the first line shown, the total number of lines and the
     * thumb offset in px within the scrollbar.
     */
    int listTop, listTotal, listThumb;

    /**
     * While this is true the ending shows the paginated tip text instead of the credits; the first
     * left soft-key press clears it.
     */
    boolean showTip;
    /**
     * Credits paging: itemIndex is the page shown and maxItems the page count. drawCredits sets
     * maxItems on every frame, to 10 for character 0 and 7 for character 1.
     */
    byte maxItems;
    byte itemIndex;
    /**
     * Offset in px of the sliding ending image for character 1. drawCredits advances it, and the
     * keyPressed branch that starts the ending resets it.
     */
    byte slideX, slideY;
    int listScroll = 0;
    /**
     * Score breakdown of the last finished level: time bonus, energy left, target bonus and their
     * sum.
     */
    int[] scoreParts = { 0, 0, 0, 0};
    boolean optionOpen;
    /**
     * Row 0 colours the energy bar by energy / 12, and rows 1 and 2 colour the limit bar of
     * character 0 and 1 by limit / 6. Each row has six entries, so energy must stay below 72 and
     * limit below 36.
     */
    int[][] colors = {{ 0xcb0000, 0xff0000, 0xff5a00, 0xff8400, 0xffa200, 0xffc600},{
        0x4dc000, 0x4dc000, 0x55d500, 0x71f000, 0xaaff00, 0xe4ff00},{ 0x9e28ff,
        0x9e28ff, 0xae4cff, 0xbc6bff, 0xde9dff, 0xeac0ff}
    };

    /**
     * Cycles 0..4 with one step per drawMap call; drawLayer uses it to blink animated tiles.
     */
    int animFrame;

    Image[][] tileImages = null;
    Image[][] spriteImages = null;
    Image[] iconImages = null;
    Image fontImage = null;
    Image[] introImages = null;
    Image formaImage = null;
    Image[] endingImages = null;

    /**
     * state selects what updateScreen runs: 1 intro, 3 menus, 4 level briefing, 5 play, 6 pause
     * menu, 7 score table, 8 game over, 10 ending, 12 loading transition, 14 scrolled text, 18
     * language list. nextState, transitionStep and transitionLen drive state 12.
     */
    byte state, nextState, transitionStep, transitionLen;

    /**
     * Frame period in ms that run aims for.
     */
    private static int frameDelay = 100;
    private long frameStart, frameNow, frameSleep;
    private boolean running = true;
    /**
     * Written by hideNotify and showNotify and read by the frame thread, which is why it is
     * volatile.
     */
    private volatile boolean active = true;
    boolean repaintPending = false;

    /**
     * Frame counter shared by the intro phases, menu animation, label blinking and play. Most
     * screens reset it on entry, and during play both renderFrame and drawLabel advance it.
     */
    private int tick;

    static int anchor = Graphics.TOP | Graphics.LEFT;

    /**
     * Record store names for the two characters' saved progress, indexed by character.
     */
    String[] saveNames = {"saveSpider","saveVenom"};

    private byte introPhase;
    /**
     * While state is 3, screen picks the menu page: 0 main menu, 1 start select, 2 continue
     * select, 3 high scores, 4 sound, 5 and 6 paged text, 16 overwrite prompt, 17 no-save notice,
     * 21 exit prompt. cursor is the row and subCursor the left or right choice.
     */
    private int cursor, screen, subCursor;
    /**
     * While scrolling is set on a paged-text screen, updateScreen scrolls by scrollSpeed lines per
     * frame. scrollDir picks the soft key's jump direction and its hint word.
     */
    private boolean scrolling;
    private int scrollSpeed;
    private int scrollDir;

    /**
     * The screen size is fixed here and not read from the canvas. Language 0 has to be loaded
     * before initStrings reads its words. Any exception while building the helpers is swallowed,
     * which leaves the later fields null.
     */
    public GameView(SpiderMan midlet) {
        this.midlet = midlet;
        GameView.instance = this;
        screenWidth = 128;
        screenHeight = 128;
        halfWidth = screenWidth >> 1;
        halfHeight = screenHeight >> 1;
        try {
            text = new LanguageBundle();
            text.loadLanguage(0);
            initStrings();
            version = ((MIDlet) midlet).getAppProperty("MIDlet-Version");
            imageBank = new ImageBank();
            level = new TileMap();
            scene = new Scene();
            spriteLoader = new MapLoader();
            new SoundPlayer();
        } catch (Exception e) {
        }
    }

    /**
     * Builds seven single-map layouts, with map id i in slot i, and has the loader fill them
     * before images, music, scores and options load. state becomes 1 only after the thread starts;
     * until then updateScreen has no case for state 0 and draws nothing.
     */
    public final void startGame() {
        highScores = new int[10];

        mapLayouts = new TileBlock[7];
        for (byte i = 0; i < 7; i++) {
            mapLayouts[i] = new TileBlock();
            mapLayouts[i].mapCount = 1;
            mapLayouts[i].mapIds[0] = i;
        }
        spriteLoader.loadLayout(mapLayouts, level);

        // Code 2 loads only the intro images and the font; map tiles and icons wait for the first
        // transition into the menu.
        loadImages(2);
        SoundPlayer.instance.load(new String[]{"/bgm.mid"}, new String[]{"audio/midi"});
        loadHighScores();
        loadOptions();
        tick = 0;
        introPhase = 0;
        startThread();
        state = 1;
    }

    /**
     * Loads both sprite sets for the chosen character and builds its player object plus a fresh
     * Enemy. It must run before beginStage, which initialises the player with these frames.
     */
    final void startLevel(int characterIndex) {
        loadImages(characterIndex);
        enemy = new Enemy(this);
        if (characterIndex == 0) { // Spiderman
            spiderman = new MazeCharacter(this);
            // playerFrames always holds the player's frames and enemyFrames the opponent's,
            // whichever character is chosen.
            playerFrames = spriteLoader.loadTiles("/spiderman.cif", spriteImages[0]);
            enemyFrames = spriteLoader.loadTiles("/e_venom.cif", spriteImages[1]);
        } else { // Venom
            venom = new PlayerSprite(this);
            playerFrames = spriteLoader.loadTiles("/venom.cif", spriteImages[0]);
            enemyFrames = spriteLoader.loadTiles("/e_spiderman.cif", spriteImages[1]);
        }
        character = characterIndex;
    }

    final void loadStage(byte id) {
        // Loads the layout for stage id into level.
        spriteLoader.loadStage(level, id);
    }

    /**
     * Starts the current level. stage comes from stageTable, the player is placed at that stage's
     * start tile times 8 px, one target is spawned and the clocks restart. For stage 2 the start
     * is (5 * 8, 11 * 8) = (40, 88).
     */
    private void beginStage() {
        // Start tile per stage, indexed by stage 0..4.
        byte[][] starts = {{ 2, 0},{ 1, 1},{ 5, 11},{ 22, 1},{ 40, 0}};
        stage = stageTable[levelIndex];
        loadStage(stage);
        targetsLeft = targetCounts[levelIndex];
        if (character == 0) // Spiderman
        {
            spiderman.init((byte) character, playerFrames, spriteImages[0], stage,
                    starts[stage][0] * 8, starts[stage][1] * 8, (byte) 0, false,
                    spiderman.frameSequence);
        } else { // Venom
            venom.init((byte) character, playerFrames, spriteImages[0], stage,
                    starts[stage][0] * 8, starts[stage][1] * 8, (byte) 0, false,
                    venom.frameCodes);
        }
        spawnTarget();
        setOrigin(0, 0);
        // This resets the camera to the map corner, and renderFrame's unforced centerView then
        // eases it onto the player over the first frames.
        setViewSize(screenWidth, screenHeight);
        // tick, elapsedSeconds and paused restart for every level, so the six-minute limit applies
        // to each level separately.
        tick = 0;
        elapsedSeconds = 0;
        paused = false;
        // Music plays only when soundOff is 0.
        if (soundOff == 0) {
            SoundPlayer.instance.playLoop(0, 200);
        }
    }

    /**
     * Picks a spawn slot different from the last one and places both the target icon and the enemy
     * sprite there. It then clears the hit state so that updateCursor and drawLabel start fresh
     * for this target.
     */
    final void spawnTarget() {
        int index = 0;

        // nextInt() % 10 lies in -9..9, and abs makes it 0..9. The loop redraws until the index
        // differs from the last target, so two targets in a row never share a spawn point. tileXs
        // and tileYs need at least 10 entries.
        for (index = Math.abs(enemy.random.nextInt() % 10); index == targetIndex;
                index = Math.abs(enemy.random.nextInt() % 10)) {
        }

        targetIndex = index;
        setTarget((byte) 3, stage, mapLayouts[stage].tileXs[index],
                mapLayouts[stage].tileYs[index]);
        // The enemy sprite is placed 8 px above the target's spawn point.
        enemy.init((byte) 2, enemyFrames, spriteImages[1], stage,
                mapLayouts[stage].tileXs[index],
                mapLayouts[stage].tileYs[index] - 8, (byte) 10, true,
                enemy.frameCodes);
        // Resetting targetSeconds restarts the per-target countdown shown for character 0.
        hitFlag = false;
        hitLast = false;
        targetSeconds = 0;
    }

    /**
     * Stores the icon position 5 px below the spawn point (y + 8 - 3) and marks the target as
     * shown; updateCursor and drawLabel read targetX and targetY.
     */
    final void setTarget(byte kind, byte slot, int x, int y) {
        targetX = x;
        targetY = y + 8 - 3;
        targetShown = true;
    }

    final void drawTarget() {
        drawImage(iconImages[0], targetX, targetY);
    }

    /**
     * Classifies the player's distance to the target for the label by comparing the centre of the
     * player's box with the icon centre at (targetX + 5, targetY + 8). Within 75 px (128 - 53) on
     * both axes the label goes above the target; otherwise aimX and aimY pick a screen edge. For
     * example, dx = 100 is not below 64 and dx > 0, so aimX = 0, the left edge.
     */
    final void updateCursor(int x, int y, int w, int h) {
        int centerX = x + (w >> 1);
        int centerY = y + (h >> 1);
        int dx = centerX - (targetX + 5);
        int dy = centerY - (targetY + 8);
        int absDx = Math.abs(dx);
        int absDy = Math.abs(dy);

        if ((absDx < screenWidth - 53) && (absDy < screenHeight - 53)) {
            aimX = 0;
            aimY = 0;
            labelMode = 1;

            // Touching the icon only counts while no enemy sprite is active. hitFlag is set once
            // per target, and drawLabel consumes it.
            if ((!enemy.initialized) && (absDx < iconImages[0].getWidth() >> 1)
                    && (absDy < iconImages[0].getHeight() >> 1)) {
                labelMode = 2;

                // The early return leaves labelMode at 2 for the take message.
                if (!hitFlag) {
                    hitFlag = true;
                    hitLast = true;
                    return;
                }
            }
        } else {
            aimX = (byte) ((absDx < screenWidth >> 1) ? 1
                    : (dx > 0 ? 0 : 2));
            aimY = (byte) ((absDy < screenHeight >> 1) ? 1
                    : (dy > 0 ? 0 : 2));
            labelMode = 0;
        }
    }

    /**
     * Draws the target label at a screen edge (mode 0) or above the target (other modes). Once
     * hitFlag is set it shows the take message for seven frames and then retires the target;
     * otherwise it blinks the prompt during play. Text is 6 px per glyph, and a label that would
     * run past the right edge is shifted left so that it ends at 128.
     */
    final void drawLabel(int x, int y, int mode) {
        byte xDir = aimX;
        byte yDir = aimY;
        int px, py;

        // The edge position is 64 px per aim step plus the offset for the character. Corner
        // positions (aimY 0 or 2 with aimX not 1) move 11 px down or 10 px up. For character 1
        // with aimX 0 and aimY 2 this gives px = 1 and py = 128 - 8 - 10 = 110.
        if (mode == 0) {
            px = (screenWidth >> 1) * xDir + offsets[character][xDir];
            py = (screenHeight >> 1) * yDir + offsets[2][yDir];
            if ((yDir == 0) && (xDir != 1)) {
                py += 11;
            }
            if ((yDir == 2) && (xDir != 1)) {
                py -= 10;
            }
        } else {
            int[] offsetsX = {6, 9};
            // The position above the target is converted from world to screen, then shifted left
            // by 6 or 9 px depending on the character and up by 10 px.
            px = x + (viewX - scrollX - offsetsX[character]);
            py = y + (viewY - scrollY - 10);
        }

        graphics.setColor(0);
        if (hitFlag) {
            if (character == 0) {
                // Right-edge clamp: the box starts at px - 6 and is len * 6 + 2 wide, so px moves
                // left by the overshoot.
                if (px - 6 + (text.words[49].length() * 6) + 2 > screenWidth) {
                    px -= px - 6 + (text.words[49].length() * 6) + 2 - screenWidth;
                }

                graphics.setClip(px - 6, py - 1, (text.words[49].length() * 6) + 2, 7);
                graphics.fillRect(px - 6, py - 1, (text.words[49].length() * 6) + 2, 7);
                drawText(text.words[49], px - 5, py, 0xffffff);
            } else {
                if (px - 6 + (text.words[50].length() * 6) + 2 > screenWidth) {
                    px -= px - 6 + (text.words[50].length() * 6) + 2 - screenWidth;
                }

                graphics.setClip(px - 6, py - 1, text.words[50].length() * 6, 7);
                graphics.fillRect(px - 6, py - 1, text.words[50].length() * 6, 7);
                drawText(text.words[50], px - 3, py, 0xffffff);
            }

            // The hit message stays up for 7 frames. Then the target is removed and targetsLeft
            // drops by one: always for character 1, and for character 0 only when hitLast is set.
            frameCounter++;
            if (frameCounter > 6) {
                targetShown = false;
                frameCounter = 0;

                if (character != 0) {
                    targetsLeft--;
                    return;
                }
                if (hitLast) {
                    targetsLeft--;
                    return;
                }
            }
        } else {
            // The prompt is hidden whenever tick % 5 is 0, or outside play (state 5), which makes
            // it blink.
            if (tick++ > 50) {
                tick = 0;
            }
            if ((tick % 5 > 0) && (state == 5)) {
                if (character == 0) {
                    if (px + (text.words[51].length() * 6) > screenWidth) {
                        px -= px + (text.words[51].length() * 6) - screenWidth;
                    }

                    graphics.setClip(px - 1, py - 1, text.words[51].length() * 6, 7);
                    graphics.fillRect(px - 1, py - 1, text.words[51].length() * 6, 8);
                    drawText(text.words[51], px, py, 0xffffff);
                } else {
                    if (px + (text.words[52].length() * 6) > screenWidth) {
                        px -= px + (text.words[52].length() * 6) - screenWidth;
                    }

                    graphics.setClip(px - 1, py - 1, text.words[52].length() * 6, 7);
                    graphics.fillRect(px - 1, py - 1, text.words[52].length() * 6, 8);
                    drawText(text.words[52], px, py, 0xffffff);
                }
            }
        }
    }

    /**
     * Draws a two-line bar w / 4 px wide at a world position converted to screen; for example, w =
     * 32 gives 8 px.
     */
    final void drawEnergy(int x, int y, int w) {
        int px = x + (viewX - scrollX);
        int py = y + (viewY - scrollY);
        graphics.setColor(0xffffff);
        graphics.fillRect(px - 6, py - 6, w >> 2, 3);
        graphics.setColor(0xff0000);
        graphics.fillRect(px - 7, py - 5, w >> 2, 1);
    }

    //update
    private void updateGame() {
        // Runs one play frame in this order: end checks, target respawn after a pause, player
        // update and its attacks on the enemy, enemy update and its attacks on the player, then
        // the target check. hitType keeps the result of the probe test below.
        byte hitType = 0;

        // A player whose energy has run out is marked uninitialised later in this method and
        // caught here on the next frame. The score is stored and state 8 is entered at once,
        // because startTransition skips the loading screen for 8.
        if (character == 0 && !spiderman.initialized) { // Spiderman
            saveHighScore(character);
            startTransition((byte) 8);
            return;
        }

        if (character == 1 && !venom.initialized) { // Venom
            saveHighScore(character);
            startTransition((byte) 8);
            return;
        }

        // elapsedSeconds / 60 > 5 first holds at 360 s, the moment the top-bar countdown reaches
        // 00:00. It cannot fire while play is paused between targets.
        if (elapsedSeconds / 60 > 5 && !paused) {
            saveHighScore(character);
            startTransition((byte) 8);
            return;
        }

        // Once both the target and the enemy sprite are gone, play pauses for 26 frames, which
        // also stops the clock. Then the stage ends if targetsLeft is below 1; otherwise a new
        // target is spawned.
        if ((!targetShown) && (!enemy.initialized)) {
            paused = true;
            frameCounter++;

            // targetsLeft counts the targets left in the stage. The top bar shows how many have
            // been taken, targetCounts - targetsLeft.
            if (frameCounter > 25) {
                frameCounter = 0;

                // computeScore must run before the switch to state 7, because the score table
                // shows scoreParts.
                if (targetsLeft < 1) {
                    computeScore();
                    paused = false;
                    startTransition((byte) 7);
                    return;
                }

                paused = false;
                spawnTarget();
            }
        }

        //--------------------------
        if (character == 0) {
            if (spiderman.initialized) {
                spiderman.update();

                if (spiderman.currentFrame.hasHurtBoxes) {
                    // Each hit box of the player's current frame is offset by the player's
                    // position and tested against the enemy sprite. Result 0 and any other hit
                    // pick different reaction sequences.
                    for (int i = 0; i < spiderman.currentFrame.hurtCount; i++) {
                        byte layer = spiderman.layer;
                        int boxX = spiderman.posX + spiderman.currentFrame.hurtX[i];
                        int boxY = spiderman.posY + spiderman.currentFrame.hurtY[i];
                        byte boxW = spiderman.currentFrame.hurtW[i];
                        byte boxH = spiderman.currentFrame.hurtH[i];
                        byte hit;

                        if ((hit = enemy.checkSpriteHit(layer, boxX, boxY, boxW, boxH)) != -1) {
                            if ((hit == 0)) {
                                enemy.pendingSequence = 3;
                            } else {
                                enemy.pendingSequence = 8;
                            }
                        }
                    }
                }

                //------------------------------------------
                if (spiderman.hopping) {
                    // While the player is hopping, a probe box runs from spawnX to targetX at
                    // height spawnY and is 8 px tall. A hit counts only if the enemy centre lies
                    // within 255 px of the probe start. The hit result then picks the sequences
                    // for both sprites and moves the player's targetX to the enemy centre.
                    int found = -1;
                    byte layer = spiderman.layer;
                    int probeX = spiderman.spawnX;
                    int probeY = spiderman.spawnY;
                    int probeLen = spiderman.targetX - spiderman.spawnX;
                    byte hit;

                    if ((hit = enemy.checkCollision((byte) 0, layer, probeX, probeY, probeLen, 8)) != -1) {
                        if (Math.abs(probeX - enemy.centerX) < 255) {
                            found = 2;
                            hitType = hit;
                        }
                    }

                    if (found == 2) {
                        if (hitType == 0) {
                            enemy.pendingSequence = 11;
                            spiderman.pendingSequence = 28;
                        } else {
                            enemy.pendingSequence = 15;
                            spiderman.pendingSequence = 0;
                        }
                        spiderman.targetX = enemy.centerX;
                    }
                }
                //------------------------------------------

                if (spiderman.energy <= 0) {
                    // The first check in the next frame then ends the game.
                    spiderman.initialized = false;
                }
                // For character 0, letting the per-target count pass 60 removes the target and the
                // enemy sprite and costs 12 energy.
                if (targetShown && targetSeconds > 60) {
                    targetShown = false;
                    enemy.initialized = false;
                    spiderman.consumeEnergy(12);
                }
            }
        } else {
            if (venom.initialized) {
                venom.update();

                if (venom.currentFrame.hasHurtBoxes) {

                    for (int i = 0; i < venom.currentFrame.hurtCount; i++) {
                        byte layer = venom.layer;
                        int boxX = venom.posX + venom.currentFrame.hurtX[i];
                        int boxY = venom.posY + venom.currentFrame.hurtY[i];
                        byte boxW = venom.currentFrame.hurtW[i];
                        byte boxH = venom.currentFrame.hurtH[i];
                        byte hit;

                        if ((hit = enemy.checkSpriteHit(layer, boxX, boxY, boxW, boxH)) != -1) {
                            if ((hit == 0)) {
                                enemy.pendingSequence = 3;
                            } else {
                                enemy.pendingSequence = 8;
                            }
                        }
                    }
                }

                //------------------------------------------
                if (venom.trailing) {
                    // Same probe test as for character 0, but starting from the tag point and
                    // using probe kind 1.
                    int found = -1;

                    byte layer = venom.layer;
                    int probeX = venom.tagX;
                    int probeY = venom.tagY;
                    int probeLen = venom.targetX - venom.tagX;
                    byte hit;

                    if ((hit = enemy.checkCollision((byte) 1, layer, probeX, probeY, probeLen, 8)) != -1) {
                        if (Math.abs(probeX - enemy.centerX) < 255) {
                            found = 2;
                            hitType = hit;
                        }
                    }

                    if (found == 2) {
                        if (hitType == 0) {
                            enemy.pendingSequence = 12;
                            venom.pendingSequence = 28;
                        } else {
                            enemy.pendingSequence = 16;
                            venom.pendingSequence = 0;
                        }
                        venom.targetX = enemy.centerX;
                    }
                }

                //------------------------------------------
                if (venomTick++ > 34) {
                    // venomTick counts 0..35, so character 1 loses 4 energy every 36 frames, about
                    // every 3.6 s. The counter carries over between levels.
                    venomTick = 0;
                    venom.consumeEnergy(4);
                }

                if (venom.energy <= 0) {
                    venom.initialized = false;
                }
            }
        }
        //---------------------------------

        if (targetShown) {
            // The target check runs after the player has moved, using its new position and the
            // size of its current frame.
            if (character == 0) { // Spiderman
                updateCursor(spiderman.posX, spiderman.posY, spiderman.currentFrame.width, spiderman.currentFrame.height);
            } else {
                updateCursor(venom.posX, venom.posY, venom.currentFrame.width, venom.currentFrame.height);

                // On every frame while hitFlag is set and the target is still shown, character 1
                // regains 3 energy and turns toward the target: sequence 55 when the target lies
                // to its left and 27 otherwise.
                if (hitFlag && character == 1) {
                    venom.restoreEnergy(3);
                    if (targetX < venom.posX) {
                        venom.pendingSequence = 55;
                    } else {
                        venom.pendingSequence = 27;
                    }
                }
            }
        }
        //---------------------------------
        if (enemy.initialized) {
            // charByte picks which player the enemy tracks and hits. Each enemy hurt box that
            // overlaps the player costs 2 energy, so two overlapping boxes cost 4 in one frame.
            byte charByte;

            if ((charByte = (byte) character) == 0) { // Spiderman
                enemy.checkNearPlayer(spiderman.posX, spiderman.posY, spiderman.currentFrame.width, spiderman.currentFrame.height);
            } else if (charByte == 1) { // Venom
                enemy.checkNearPlayer(venom.posX, venom.posY, venom.currentFrame.width, venom.currentFrame.height);
            }

            enemy.update();

            if (enemy.currentFrame.hasHurtBoxes) {
                for (int i = 0; i < enemy.currentFrame.hurtCount; i++) {
                    byte layer = enemy.layer;
                    int boxX = enemy.posX + enemy.currentFrame.hurtX[i];
                    int boxY = enemy.posY + enemy.currentFrame.hurtY[i];
                    byte boxW = enemy.currentFrame.hurtW[i];
                    byte boxH = enemy.currentFrame.hurtH[i];

                    if (charByte == 0) { // Spiderman
                        byte hit;

                        if ((hit = spiderman.checkSpriteHit(layer, boxX, boxY, boxW, boxH)) != -1) {
                            spiderman.consumeEnergy(2);
                            if (spiderman.energy <= 0) {
                                spiderman.initialized = false;
                            }
                            if (hit == 0) {
                                spiderman.pendingSequence = 26;
                            } else {
                                spiderman.pendingSequence = 54;
                            }
                        }
                    } else if (charByte == 1) { // Venom
                        byte hit;

                        if ((hit = venom.checkSpriteHit(layer, boxX, boxY, boxW, boxH)) != -1) {
                            venom.consumeEnergy(2);
                            if (venom.energy <= 0) {
                                venom.initialized = false;
                            }
                            if (hit == 0) {
                                venom.pendingSequence = 25;
                            } else {
                                venom.pendingSequence = 53;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Stores the view size and the halves that centerView uses. It also zeroes the camera and its
     * target, so the next unforced centerView eases in from the map corner.
     */
    private void setViewSize(int width, int height) {
        viewWidth = width;
        viewHeight = height;
        halfViewW = width >> 1;
        halfViewH = height >> 1;
        scrollX = 0;
        scrollY = 0;
        scrollTargetX = 0;
        scrollTargetY = 0;
    }

    //view
    private void clearScreen(int color) {
        // Resets the clip to the full screen before filling.
        graphics.setColor(color);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
    }

    /**
     * Sets where world (0, 0) appears on screen before scrolling is applied.
     */
    private void setOrigin(int x, int y) {
        viewX = x;
        viewY = y;
    }

    /**
     * Eases the camera toward its target by closing half of the remaining gap each frame; from 0
     * toward 100 it goes 50, 75, 87, 93.
     */
    final void scrollView() {
        if (scrollX != scrollTargetX) {
            scrollX += (scrollTargetX - scrollX) >> 1;
        }

        if (scrollY != scrollTargetY) {
            scrollY += (scrollTargetY - scrollY) >> 1;
        }
    }

    /**
     * Aims the camera so that (x, y) is centred, clamped to the level's pixel size; force jumps
     * there at once. With halfViewW 64, x = 20 gives -44, which is clamped to 0; in a 256 px
     * level, x = 240 gives 176, which is clamped to 256 - 128 = 128.
     */
    final void centerView(int x, int y, boolean force) {
        scrollTargetX = x - halfViewW;
        scrollTargetY = y - halfViewH;

        if (scrollTargetX < 0) {
            scrollTargetX = 0;
        } else if (scrollTargetX + viewWidth > level.pixelWidth) {
            scrollTargetX = level.pixelWidth - viewWidth;
        }

        if (scrollTargetY < 0) {
            scrollTargetY = 0;
        } else if (scrollTargetY + viewHeight > level.pixelHeight) {
            scrollTargetY = level.pixelHeight - viewHeight;
        }

        if (force) {
            scrollX = scrollTargetX;
            scrollY = scrollTargetY;
        }
    }

    /**
     * Tests a world box against the camera window; a box that only touches an edge still counts as
     * on screen.
     */
    private boolean isOffScreen(int x, int y, int w, int h) {
        if (x > scrollX + viewWidth) {
            return true;
        }
        if (x + w < scrollX) {
            return true;
        }
        if (y > scrollY + viewHeight) {
            return true;
        }
        if (y + h < scrollY) {
            return true;
        }

        return false;
    }

    /**
     * Box overlap with strict edges, so boxes that only touch do not intersect. A negative width
     * mirrors the first box to the left of x: x = 50, w = -10 becomes x = 40, w = 10.
     */
    final boolean intersects(int x, int y, int w, int h, int x2, int y2, int w2, int h2) {
        if (w < 0) {
            w = -w;
            x -= w;
        }

        if ((y < y2 + h2) && (y + h > y2) && (x < x2 + w2) && (x + w > x2)) {
            return true;
        }
        return false;
    }

    //draw
    private void drawMenu() {
        // Language list for state 18. Rows are 15 px apart, and the red bar follows cursor.
        graphics.setColor(0x000000);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        graphics.setColor(0xff0000);
        graphics.fillRect(0, halfHeight - 35 + 15 * cursor - 3, screenWidth, 11);

        for (int i = 0; i < text.languageNames[0].length; i++) {
            drawText(text.languageNames[0][i], halfWidth - 25, halfHeight - 35 + 15 * i, 0xffffff);
        }
    }

    /**
     * Three timed intro phases share tick. Phase 0 shows two images for 20 frames, phase 1 shows
     * text with two rules for 26 frames and phase 2 shows an image for 32 frames. After that the
     * label widths are computed from the loaded language and the menu opens through a transition.
     */
    private void drawIntro() {
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);

        switch (introPhase) {
            case 0:
                graphics.drawImage(introImages[0],
                        halfWidth - (introImages[0].getWidth() >> 1),
                        halfHeight - introImages[0].getHeight() + 17,
                        anchor);
                graphics.drawImage(introImages[1],
                        halfWidth - (introImages[1].getWidth() >> 1),
                        halfHeight + 25, anchor);
                if (tick++ > 18) {
                    introPhase++;
                    tick = 0;
                }
                break;

            case 1:
                graphics.setColor(0xffffff);
                drawTextCenter(text.words[1] + " " + text.words[2], halfWidth, halfHeight - 40, 0xffffff);
                drawTextCenter(text.words[3], halfWidth, halfHeight - 10, 0xffffff);
                drawTextCenter(text.words[4], halfWidth, halfHeight + 1, 0xffffff);
                graphics.drawLine(halfWidth - 43, halfHeight - 3, halfWidth + 43, halfHeight - 3);
                graphics.drawLine(halfWidth - 32, halfHeight + 8, halfWidth + 32, halfHeight + 8);
                drawTextCenter(text.words[5], halfWidth, halfHeight + 38, 0xffffff);
                if (tick++ > 24) {
                    introPhase++;
                    tick = 0;
                }
                break;

            case 2:
                graphics.drawImage(introImages[2],
                        halfWidth - (introImages[2].getWidth() >> 1),
                        halfHeight - (introImages[2].getHeight() >> 1),
                        anchor);
                if (tick++ > 30) {
                    tick = 0;
                    loadLabelWidths();
                    startTransition((byte) 3);
                }
        }
    }

    final void loadLabelWidths() {
        // 3 px per glyph is half the 6 px glyph width; drawMenuScreen uses it to size the centred
        // selection box. The word order must match menuLabels in initStrings().
        labelWidths[0][0] = text.getWord(6).length() * 3;
        labelWidths[0][1] = text.getWord(7).length() * 3;
        labelWidths[0][2] = text.getWord(8).length() * 3;
        labelWidths[0][3] = text.getWord(15).length() * 3;
        labelWidths[0][4] = text.getWord(9).length() * 3;
        labelWidths[0][5] = text.getWord(14).length() * 3;
        labelWidths[0][6] = text.getWord(10).length() * 3;
        labelWidths[1][0] = text.getWord(11).length() * 3;
        labelWidths[1][1] = text.getWord(12).length() * 3;
        labelWidths[1][2] = text.getWord(13).length() * 3;
        // Row 1 has only three labels, so its remaining entries are zero.
        labelWidths[1][3] = 0;
        labelWidths[1][4] = 0;
        labelWidths[1][5] = 0;
    }

    /**
     * Draws every menu page from screen, cursor, subCursor and tick. tick cycles 0..40 here and
     * drives the growing side lines and the blinking highlight.
     */
    private void drawMenuScreen() {
        if (tick++ > 39) {
            tick = 0;
        }

        graphics.setColor(0x000000);
        graphics.fillRect(0, 0, screenWidth, screenHeight);

        if (screen == 0) {
            graphics.setColor(0x9c0910); // red divider
            graphics.fillRect(0, 0, screenWidth, 10);
            drawTextCenter("Ultimate Spider-man", halfWidth, 3, 0xffffff);
        }

        graphics.setColor(0x9c0910); // red divider
        // Draw bottom red bar
        graphics.fillRect(0, screenHeight - 10, screenWidth, screenHeight);

        if (screen != 0) {
            graphics.fillRect(0, 0, screenWidth, 10);
            if (screen < 7) {
                drawTextCenter(menuLabels[0][screen - 1], halfWidth, 2, 0xffffff);
            } else {
                drawTextCenter(text.words[29], halfWidth, 2, 0xffffff);
            }
        }

        // The left soft-key word shows on every page except the high-score and paged-text pages,
        // and the right soft-key word shows on all of those except the main menu.
        if (screen != 3 && screen != 5 && screen != 6) {
            drawTextLeft(text.words[54], 2, screenHeight - 7, 0xffffff);
            if (screen != 0) {
                drawTextRight(text.words[18], screenWidth - 2, screenHeight - 7, 0xffffff);
            }
        }

        switch (screen) {
            case 0: // mainmenu
            case 1: // selectone
            case 2: // selecttwo
                int sel;
                // sel is 0 for the main menu and 1 for both select pages, and it chooses the label
                // row and offset row.
                if ((sel = screen) > 0) sel = 1;

                graphics.setColor(0x9c0810);
                // halfHeight is shifted by 4 px only while this page draws and is restored before
                // the return, because every other drawing reads the same field.
                halfHeight += 4;
                // Two pairs of lines grow outward from the sides of the box by 5 px per tick,
                // reaching 200 px at tick 40. Rows are 14 px apart.
                graphics.drawLine(halfWidth - (labelWidths[sel][cursor] + 3), 5 + halfHeight - labelOffsets[sel][0] + cursor * 14 + 2, halfWidth - (labelWidths[sel][cursor] + 3) - tick * 5, 5 + halfHeight - labelOffsets[sel][0] + cursor * 14 + 2);
                graphics.drawLine(halfWidth - (labelWidths[sel][cursor] + 3), 5 + halfHeight - labelOffsets[sel][0] + cursor * 14 - 1, halfWidth - (labelWidths[sel][cursor] + 3) - tick * 5, 5 + halfHeight - labelOffsets[sel][0] + cursor * 14 - 1);
                graphics.drawLine(halfWidth + (labelWidths[sel][cursor] + 3), 5 + halfHeight - labelOffsets[sel][0] + cursor * 14 + 2, halfWidth + (labelWidths[sel][cursor] + 3) + tick * 5, 5 + halfHeight - labelOffsets[sel][0] + cursor * 14 + 2);
                graphics.drawLine(halfWidth + (labelWidths[sel][cursor] + 3), 5 + halfHeight - labelOffsets[sel][0] + cursor * 14 - 1, halfWidth + (labelWidths[sel][cursor] + 3) + tick * 5, 5 + halfHeight - labelOffsets[sel][0] + cursor * 14 - 1);

                graphics.drawRect(halfWidth - (labelWidths[sel][cursor] + 3), 5 + halfHeight - labelOffsets[sel][1] + cursor * 14, (labelWidths[sel][cursor] + 3) << 1, 10);
                if (sel == 0) {
                    for (int i = 0; i < 7; i++) {
                        drawTextCenter(menuLabels[0][i], halfWidth, 5 + halfHeight - labelOffsets[sel][0] - 1 + i * 14, 0xffffff);
                    }
                } else {
                    for (int i = 0; i < 3; i++) {
                        drawTextCenter(menuLabels[1][i], halfWidth, 5 + halfHeight - labelOffsets[sel][0] - 1 + i * 14, 0xffffff);
                    }
                }
                halfHeight -= 4;
                return;
            case 3:
                if (subCursor == 0) {
                    drawTextCenter(text.words[16], halfWidth, 15, 0xffffff);
                } else {
                    drawTextCenter(text.words[17], halfWidth, 15, 0xffffff);
                }

                // subCursor picks the block of five: 0 for character 0 and 1 for character 1. Zero
                // scores show only their rank.
                for (int i = 0; i < 5; i++) {
                    drawText(i + 1 + ".", halfWidth - 30, halfHeight - 30 + i * 15,
                            0xffffff);
                    if (highScores[i + (5 * subCursor)] != 0) {
                        drawText("" + highScores[i + (5 * subCursor)],
                                halfWidth - 15, halfHeight - 30 + i * 15, 0xffffff);
                    }
                }
                drawTextRight(text.words[18], screenWidth - 2, screenHeight - 7,
                        0xffffff);
                drawTextLeft("[", halfWidth - 38, 15, 0xffffff);
                drawTextLeft("]", halfWidth + 32, 15, 0xffffff);
                return;
            case 4:
                graphics.setColor(0x9c0810);

                // The highlight is hidden whenever tick % 10 is 0. subCursor 0 puts it at x = 20
                // and subCursor 1 at x = 92.
                if (tick % 10 > 0) {
                    graphics.fillRect(halfWidth - 40 + subCursor * 72 - 4,
                            halfHeight - 17 + 15, 22, 10);
                }

                graphics.drawLine(0, halfHeight - 34 + 15, tick * 5, halfHeight - 34 + 15);
                graphics.drawLine(screenWidth - tick * 5, halfHeight - 22 + 15, screenWidth, halfHeight - 22 + 15);

                drawTextCenter(text.words[122], halfWidth, halfHeight - 15, 0xffffff);
                drawText(text.words[123], halfWidth - 40, halfHeight, 0xffffff);
                drawText(text.words[124], halfWidth + 30, halfHeight, 0xffffff);
                return;
            case 5:
            case 6:
                listTop = TextPaginator.instance.getTopLine();
                listTotal = TextPaginator.instance.lineCount;

                if (listTotal - TextPaginator.instance.linesPerPage > 0) {
                    listThumb = listTop * (screenHeight - 20 - 5) / (listTotal - TextPaginator.instance.linesPerPage);
                }

                graphics.setColor(0x999999);
                graphics.fillRect(screenWidth - 3, 10, 3, screenHeight - 20);

                graphics.setColor(0x002c7b);
                if (listTop + TextPaginator.instance.linesPerPage >= listTotal) {
                    graphics.fillRect(screenWidth - 3, screenHeight - 15, 3, 5);
                } else {
                    graphics.fillRect(screenWidth - 3, 10 + listThumb, 3, 5);
                }

                TextPaginator.instance.layoutPage(5, 15);

                drawTextRight(text.words[18], screenWidth - 2, screenHeight - 7, 0xffffff);

                // Once the thumb passes 50 px, the soft key scrolls up instead of down, and its
                // hint word changes with it.
                if (listThumb > 50) {
                    scrollDir = 1;
                } else {
                    scrollDir = 0;
                }

                drawTextLeft(new String[]{text.words[19], text.words[20]}[scrollDir], 2, screenHeight - 7, 0xffffff);
                return;
            case 16:
                graphics.setColor(0x9c0810);
                // The highlight width follows the chosen word: word 25 for subCursor 0 on the left
                // and word 24 for subCursor 1 on the right.
                graphics.fillRect(halfWidth - 40 + subCursor * 72 - 2,
                        halfHeight + 9, text.words[25 - subCursor].length() * 6 + 4,
                        10);

                String[] labels = {text.words[16], text.words[17]};
                int[] codes = {59, 53};

                drawText(text.words[21] + " " + text.words[22] + " " + text.words[23],
                        2, halfHeight - 34, 0xffffff);
                drawText(text.words[25], halfWidth - 40, halfHeight + 11, 0xffffff);
                drawText(text.words[24], halfWidth + 30, halfHeight + 11, 0xffffff);
                return;

            // Shown when there is no save to continue; any key returns to the main menu.
            case 17:
                drawTextCenter(text.words[26], halfWidth, halfHeight - 15, 0xffffff);
                drawTextCenter(text.words[27], halfWidth, halfHeight - 5, 0xffffff);
                drawFooter(halfHeight + 15);
                return;
            case 21:
                graphics.setColor(0x9c0810);
                graphics.fillRect(halfWidth - 40 + subCursor * 72 - 2,
                        halfHeight + 9, text.words[25 - subCursor].length() * 6 + 4,
                        10);
                drawTextCenter(text.words[28], halfWidth, halfHeight - 19, 0xffffff);
                drawText(text.words[25], halfWidth - 40, halfHeight + 11, 0xffffff);
                drawText(text.words[24], halfWidth + 30, halfHeight + 11, 0xffffff);
                break;
        }
    }

    //----------------------------------------
    final void releasePopup() {
        // Drops the paginator reference and asks for a garbage collection.
        popup = null;
        System.gc();
    }

    final void drawTip() {
        // Shows the tip page that was paginated when the ending started.
        clearScreen(0);
        TextPaginator.instance.layoutPage(5, 5);
        drawTextLeft("]", 2, screenHeight - 7, 0);
    }

    //drawing credit section
    final void drawCredits() {
        // Draws an ending page. The credit text is rebuilt and repaginated on every frame and
        // drawn over the ending stage map. Page itemIndex shows lines itemIndex * 4 to itemIndex *
        // 4 + 3, joined by spaces.
        String[] lines = new String[40];

        String title = text.getWord(53);
        TextPaginator.instance.paginate(title, (short) (screenWidth - 10), (short) (screenHeight - 24), (byte) 0);

        if (character == 0) // Spiderman
        {
            // Character 0 uses words 59..98 for ten pages. Character 1 uses words 99..120 and
            // leaves the rest blank, filling seven pages of four lines. A word equal to "NULL"
            // becomes a space.
            for (int i = 0; i < 40; i++) {
                String word;
                if ((word = text.getWord(59 + i)).equals("NULL")) {
                    word = " ";
                }
                lines[i] = word;
            }
        } else { // Venom
            for (int i = 0; i < 40; i++) {
                if (i < 22) {
                    String word;
                    if ((word = text.getWord(99 + i)).equals("NULL")) {
                        word = " ";
                    }
                    lines[i] = word;
                } else {
                    lines[i] = "";
                }
            }
        }

        clearScreen(level.backgroundColor);
        // centerView at (0, 0) keeps the camera at the map corner, so only the origin set by
        // runTransitionEvent places the map.
        centerView(0, 0, false);
        scrollView();
        drawMap(scrollX, scrollY);
        drawItems();

        graphics.setColor(0, 19, 62);
        graphics.fillRect(0, screenHeight - 35, screenWidth, 35);

        if (character == 0) //Spiderman
        {
            maxItems = 10;

            if (itemIndex < 2) {
                graphics.drawImage(endingImages[6], halfWidth + 25, screenHeight - 35 - 8 - 17, anchor);
            } else {
                graphics.drawImage(endingImages[4], halfWidth + 30, screenHeight - 35 - 8 - 24, anchor);
            }
            graphics.drawImage(endingImages[0], halfWidth - 30, screenHeight - 35 - 8 - 16, anchor);
        } else { // Venom
            maxItems = 7;
            int imageIndex = 1;
            // From page 6 on, character 1's image switches and slides 5 px right and 3 px down per
            // frame until slideX reaches 100, 20 frames later.
            if (itemIndex > 5 && slideX < 100) {
                imageIndex = 3;
                slideX += 5;
                slideY += 3;
            }
            graphics.drawImage(endingImages[imageIndex], halfWidth - 35 + slideX, screenHeight - 35 - 72 - 17 + slideY, anchor);
            graphics.drawImage(endingImages[5], halfWidth + 30, screenHeight - 35 - 24 - 16, anchor);
        }

        if (itemIndex < maxItems) {
            drawTextLeft(lines[itemIndex * 4 + 0] + " " + lines[itemIndex * 4 + 1] + " " + lines[itemIndex * 4 + 2] + " " + lines[itemIndex * 4 + 3], 11, screenHeight - 32, 0xffffff);
        }

        drawTextLeft("]", 2, screenHeight - 7, 0);
    }

    //---------------------------------
    final void drawScrollList() {
        // Scrolled text shown after the credits (state 14). Each arrow appears only while the list
        // can still scroll that way; listScroll is the value that TextPaginator.scroll returned.
        clearScreen(0);

        TextPaginator.instance.layoutPage(5, 5);
        listTotal = TextPaginator.instance.lineCount;

        graphics.setColor(0);
        graphics.fillRect(screenWidth - 36, screenHeight - 10, 36, 10);

        drawTextLeft("]", 2, screenHeight - 7, 0);
        if (listScroll < TextPaginator.instance.lineCount - TextPaginator.instance.linesPerPage + 1) {
            drawTextCenter("^", screenWidth / 2 + 3, screenHeight - 7, 0);
        }

        if (listScroll > 0) {
            drawTextCenter("\\", screenWidth / 2 - 3, screenHeight - 7, 0);
        }
    }

    //---------------------------------------------------------------
    final void computeScore() {
        // Adds this level's score: twice (1000 - elapsedSeconds), plus the energy left, plus 10
        // per target. Finishing level 0 in 120 s with 40 energy gives 1760 + 40 + 80 = 1880, which
        // is added to the running score.
        int energyLeft;

        if (character == 0) {
            energyLeft = spiderman.energy;
        } else {
            energyLeft = venom.energy;
        }

        scoreParts[0] = (1000 - elapsedSeconds) * 2;
        scoreParts[1] = energyLeft;
        scoreParts[2] = targetCounts[levelIndex] * 10;
        scoreParts[3] = scoreParts[0] + scoreParts[1] + scoreParts[2];
        score += scoreParts[3];
    }

    //---------------------------------------------------------------
    final void drawScoreTable() {
        // Row 3 has an empty label; when isHighScore holds, the high-score banner covers its line.
        // isHighScore reads the record store on every frame that this table is drawn.
        String[] labels = {text.words[31], text.words[32], text.words[33], "", text.words[35]};

        graphics.setColor(0);
        graphics.fillRect(0, halfHeight - 50, screenWidth, 100);

        graphics.setColor(0xcd0000);
        graphics.fillRect(0, halfHeight - 48, screenWidth, 10);

        graphics.setColor(11387);
        graphics.fillRect(0, halfHeight - 36, screenWidth, 84);

        drawText(text.words[36], halfWidth - 35, halfHeight - 46, 0xffffff);
        drawText(text.words[37], halfWidth + 5, halfHeight - 46, 0xffffff);

        for (int i = 0; i < 5; i++) {
            drawText(labels[i], halfWidth - 54, halfHeight - 30 + i * 15, 0xffffff);
        }

        graphics.setColor(0xffffff);
        graphics.fillRect(halfWidth - 60, halfHeight + 17, 120, 1);
        drawText("" + scoreParts[0], halfWidth + 10, halfHeight - 30 + 0, 0xffffff);

        drawText("" + scoreParts[1], halfWidth + 10, halfHeight - 30 + 15, 0xffffff);
        drawText("" + scoreParts[2], halfWidth + 10, halfHeight - 30 + 30, 0xffffff);
        drawText("" + scoreParts[3], halfWidth + 10, halfHeight - 30 + 60, 0xffffff);

        drawFooter(halfHeight + 42);

        if (isHighScore()) {
            graphics.setColor(0xcd0000);
            graphics.fillRect(0, halfHeight - 30 + 45, screenWidth, 10);
            drawText(text.words[38], halfWidth - 35, halfHeight - 30 + 45 + 2, 0xffffff);
        }
    }

    /**
     * Game-over band for state 8, drawn over the last game frame.
     */
    final void drawStatusBar() {
        graphics.setColor(0xff0000);
        graphics.fillRect(0, halfHeight - 8, screenWidth, 8);

        graphics.setColor(0x002c7b);
        graphics.fillRect(0, halfHeight, screenWidth, 5);

        drawTextCenter(text.words[39], halfWidth, halfHeight - 4, 0xffffff);
        drawFooter(screenHeight - 20);
    }

    /**
     * Draws word 40 centred at y on a black box as wide as the text, at 6 px per glyph.
     * drawTextCenter resets the clip that is set first.
     */
    final void drawFooter(int y) {
        graphics.setClip(halfWidth - text.words[40].length() * 3, y - 2, text.words[40].length() * 6, 10);
        graphics.setColor(0);
        // Draw background
        graphics.fillRect(halfWidth - text.words[40].length() * 3, y - 2, text.words[40].length() * 6, 9);
        drawTextCenter(text.words[40], halfWidth, y, 0xffffff);
    }

    /**
     * Draws one play frame with the camera centred on the player.
     */
    private void renderFrame() {
        // Order matters: map, target icon, player, enemy, foreground items, label, and the HUD
        // last so it stays on top.
        clearScreen(level.backgroundColor);

        if (character == 0) {
            centerView(spiderman.centerX, spiderman.centerY, false);
        } else {
            centerView(venom.centerX, venom.centerY, false);
        }

        scrollView();
        drawMap(scrollX, scrollY);

        if (targetShown) {
            drawTarget();
        }

        if (character == 0) { // Spiderman
            spiderman.draw();
        } else { // Venom
            venom.draw();
        }

        if (enemy.initialized) {
            enemy.draw();
        }

        drawItems();

        if (targetShown) {
            drawLabel(targetX, targetY, labelMode);
        }

        drawTopBar();
        // tick wraps after 50 here, and drawLabel advances the same counter.
        if (tick++ > 49) {
            tick = 0;
        }
    }

    //---------------------------------------
    final void drawOptions() {
        // Pause overlay for state 6, drawn over the last game frame. Two entries sit 9 px apart
        // with a highlight under cursor. When optionOpen is set, the box is redrawn as the confirm
        // dialog, and subCursor chooses the left or right answer.
        graphics.setColor(0, 17, 85);
        graphics.fillRect(0, halfHeight - 15, screenWidth, 30);

        graphics.setColor(0x9c0910);
        graphics.fillRect(0, halfHeight - 20, screenWidth, 5);
        graphics.fillRect(0, halfHeight + 15, screenWidth, 5);

        graphics.setColor(0x9c0910);
        // Draw bottom red bar for labels
        graphics.fillRect(0, screenHeight - 10, screenWidth, screenHeight);
        drawText(text.getWord(54), 2, screenHeight - 7, 0xffffff);
        drawTextRight(text.getWord(55), screenWidth - 2, screenHeight - 7, 0xffffff);
        graphics.setColor(0x9c0810);
        // Draw selection highlight background
        graphics.fillRect(halfWidth - text.words[41 + cursor].length() * 3,
                halfHeight - 9 + cursor * 9,
                text.words[41 + cursor].length() * 6 + 2, 10);
        drawTextCenter(text.words[41], halfWidth, halfHeight - 7, 0xffffff);
        drawTextCenter(text.words[42], halfWidth, halfHeight + 2, 0xffffff);
        if (optionOpen) {
            graphics.setColor(0, 17, 85);
            graphics.fillRect(0, halfHeight - 15, screenWidth, 30);
            graphics.setColor(0x9c0810);
            graphics.fillRect(halfWidth - 40 + subCursor * 72 - 2, halfHeight + 4,
                    text.getWord(25 - subCursor).length() * 6 + 4, 10);
            drawTextCenter(text.getWord(23), halfWidth, halfHeight - 9, 0xffffff);
            drawText(text.getWord(25), halfWidth - 42, halfHeight + 6, 0xffffff);
            drawText(text.getWord(24), halfWidth + 33, halfHeight + 6, 0xffffff);
        }
    }

    //---------------------------------	 
    final void drawStageInfo() {
        // Briefing box for state 4 with the level's target count, worded for each character; any
        // key then starts play.
        graphics.setColor(0);
        graphics.fillRect(-1, halfHeight - 35, screenWidth + 2, 60);
        graphics.setColor(0, 17, 85);
        graphics.fillRect(-1, halfHeight - 32, screenWidth + 2, 10);

        graphics.setColor(0x9c0910);
        graphics.fillRect(-1, halfHeight - 21, screenWidth + 2, 43);

        graphics.setColor(0xff0000);
        graphics.drawRect(-1, halfHeight - 32, screenWidth + 2, 53);

        drawTextCenter(text.words[43], halfWidth, halfHeight - 29, 0xffffff);

        if (character == 0) { // Spiderman
            drawText(text.words[44] + targetCounts[levelIndex] + text.words[45] + " "
                    + text.words[48], 3, halfHeight - 13, 0xffffff);
        } else { // Venom
            drawText(text.words[46] + targetCounts[levelIndex] + text.words[47] + " "
                    + text.words[48], 3, halfHeight - 13, 0xffffff);
        }

        drawFooter(halfHeight + 12);
    }

    /**
     * HUD drawn last on each play frame: the clock at top left, targets taken at top right, the
     * per-target countdown for character 0 and the energy bars at bottom left. The clip is set for
     * each region and reset to the full screen at the end.
     */
    final void drawTopBar() {
        if (!paused && state == 5) {
            // secondTicks cycles 1..6, so one counted second passes every 6 frames, about 0.6 s at
            // 100 ms per frame. targetSeconds advances with it.
            if (secondTicks++ >= 6) {
                secondTicks = 1;
                elapsedSeconds++;
                targetSeconds++;
            }
        }

        int remaining;
        // Counts down from six minutes: elapsedSeconds 75 leaves 285, shown as 04:45, with a
        // leading zero for each part below 10.
        int minutes = (remaining = 360 - elapsedSeconds) / 60;
        int seconds = remaining % 60;
        int minutePad = 0;
        int secondPad = 0;

        graphics.setClip(0, 0, 38, 9);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 38, 9);
        graphics.drawImage(iconImages[4], 0, 0, anchor);

        graphics.setColor(0xffffff);
        graphics.fillRect(23, 2, 2, 2);
        graphics.fillRect(23, 5, 2, 2);

        if (minutes < 10) {
            minutePad = 1;
            drawText("0", 10, 2, 0xffffff);
        }

        drawText(Integer.toString(minutes), 10 + 6 * minutePad, 2, 0xffffff);

        if (seconds < 10) {
            secondPad = 1;
            drawText("0", 27, 2, 0xffffff);
        }

        drawText(Integer.toString(seconds), 27 + 6 * secondPad, 2, 0xffffff);

        graphics.setClip(screenWidth - 28 - 12, 0, screenWidth, 9);
        graphics.setColor(0);
        graphics.fillRect(screenWidth - 28, 0, screenWidth, 9);
        graphics.drawImage(iconImages[2], screenWidth - 28, 0, anchor);
        drawText("x", screenWidth - 17, 2, 0xffffff);
        // Number of targets taken so far, for example 8 - 5 = 3 on level 0 with five left.
        drawText(Integer.toString(targetCounts[levelIndex] - targetsLeft), screenWidth - 11, 2, 0xffffff);

        if ((character == 0) && (targetShown)) {
            graphics.setColor(0xff0000);
            graphics.fillRect(screenWidth - 28 - 12, 0, 12, 9);
            if (targetSeconds > 60) {
                drawText("0", screenWidth - 40 + 1, 2, 0xffffff);
            } else {
                // 0x3c is 60, so this counts the per-target limit down to 0, matching the removal
                // after 60 counted seconds in updateGame.
                drawText(Integer.toString(0x3c - targetSeconds), screenWidth - 40 + 1 + 0, 2, 0xffffff);
            }
        }

        graphics.setClip(0, screenHeight - 11, 40, 12);

        if (character == 0) {
            drawEnergyBar(spiderman.energy, spiderman.energyLimit);
        } else {
            drawEnergyBar(venom.energy, venom.energyLimit);
        }

        graphics.drawImage(iconImages[3], 0, screenHeight - 10, anchor);
        graphics.drawImage(iconImages[1 + character * 4], 0, screenHeight - 5, anchor);
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Draws the energy bar on top and the limit bar below it, both starting at x = 9. The black
     * backing of the energy bar is (2 + energy) >> 1 px wide, because + binds tighter than >>,
     * while the coloured bar is energy / 2 px. Energy 60 uses colour index 5 of row 0.
     */
    final void drawEnergyBar(int energy, int limit) {
        graphics.setColor(0x000000);
        graphics.fillRect(9, screenHeight - 9, 2 + energy >> 1, 5);
        graphics.fillRect(9, screenHeight - 4, 2 + limit, 4);
        graphics.setColor(colors[0][energy / 12]);
        graphics.fillRect(9, screenHeight - 8, energy >> 1, 2);
        graphics.setColor(colors[character + 1][limit / 6]);
        graphics.fillRect(9, screenHeight - 4, limit, 2);
    }

    //---------------------------------------------------------------
    private void drawMap(int x, int y) {
        // Layer 1 is the tile grid drawn by drawTiles, and layers 2 and 3 are entry lists. Layer 4
        // is left to drawItems, so it is drawn after the sprites.
        animFrame++;
        animFrame %= 5;

        for (int layer = 1; layer < 4; layer++) {
            if (layer != 1) {
                for (int i = 0; i < level.getCounter(layer); i++) {
                    drawLayer((byte) layer, i);
                }
            } else {
                drawTiles(x, y);
            }
        }
    }

    private void drawItems() {
        // renderFrame calls this after the sprites, so these layer 4 entries cover them.
        for (int i = 1; i < level.getCounter(4); i++) {
            drawLayer((byte) 4, i);
        }
    }

    private void drawLayer(byte layer, int index) {
        // Layer 3 entries whose type is above 5 blink: they are drawn only when animFrame is 2, 3
        // or 4, which is three frames out of every five.
        int x = level.getEntryX(layer, index);
        int y = level.getEntryY(layer, index);
        byte tileType = level.getEntryType(layer, index);

        if ((layer == 3) && (tileType > 5)) {
            if (animFrame > 1) {
                drawImage(tileImages[layer][tileType], x, y);
            }
        } else {
            drawImage(tileImages[layer][tileType], x, y);
        }
    }

    /**
     * Outlines a 14 px square 1 px inside the world point (x, y).
     */
    final void markHit(int x, int y) {
        int px = x + (viewX - scrollX);
        int py = y + (viewY - scrollY);
        graphics.setColor(0xff0000);
        graphics.drawRect(px + 1, py + 1, 14, 14);
    }

    private void drawTiles(int x, int y) {
        // Draws only the 8 px tiles in view plus a two-tile margin. With scrollX 20 and a 128 px
        // view, columns 2 to 19 are drawn, clamped to the map width.
        int startCol = x / 8;
        int startRow = y / 8;

        int endCol = startCol + viewWidth / 8 + 2;
        int endRow = startRow + viewHeight / 8 + 2;

        if (startCol < 0) {
            startCol = 0;
        }
        if (startRow < 0) {
            startRow = 0;
        }

        if (endCol > level.getMapWidth()) {
            endCol = level.getMapWidth();
        }
        if (endRow > level.getMapHeight()) {
            endRow = level.getMapHeight();
        }

        int pixelY = startRow * 8;

        for (int row = startRow; row < endRow; row++) {
            int pixelX = 8 * startCol;

            for (int col = startCol; col < endCol; col++) {
                byte tile;
                // The low six bits of a map cell give the tile image; 63 marks an empty cell,
                // which is skipped.
                if ((tile = (byte) (0xff & (0x3F & level.tiles[col][row]))) != 63) {
                    drawImage(tileImages[1][tile & 0xFF], pixelX, pixelY);
                }
                pixelX += 8;
            }

            pixelY += 8;
        }
    }

    //-----------------------------------------------------
    final void drawImage(Image image, int x, int y) {
        // Draws a whole image at a world position, culled against the camera.
        drawImageClipped(image, x, y, 0, 0, image.getWidth(), image.getHeight());
    }

    /**
     * Culls against the camera, then draws the whole image at the world point converted to screen.
     * The source values only change the size used for culling. srcW - srcX - srcW < 0 reduces to
     * srcX > 0.
     */
    final void drawImageClipped(Image image, int x, int y, int srcX, int srcY, int srcW, int srcH) {
        if (srcX > srcW) {
            return;
        }
        if ((srcW - srcX - srcW < 0)) {
            srcW -= srcX;
        }

        if (srcY > srcH) {
            return;
        }
        if (srcH - srcY - srcH < 0) {
            srcH -= srcY;
        }
        if (isOffScreen(x, y, srcW, srcH)) {
            return;
        }

        int px = x + (viewX - scrollX);
        int py = y + (viewY - scrollY);

        graphics.drawImage(image, px, py, anchor);
    }

    /**
     * Draws a line between two world points, converted to screen coordinates, in the current
     * colour.
     */
    private void drawLine(int x1, int y1, int x2, int y2) {
        int sx1 = x1 + (viewX - scrollX);
        int sy1 = y1 + (viewY - scrollY);
        int sx2 = x2 + (viewX - scrollX);
        int sy2 = y2 + (viewY - scrollY);
        graphics.drawLine(sx1, sy1, sx2, sy2);
    }

    /**
     * Draws a 34 by 4 px white box with a bar of value * 2 px inside. Value 16 fills the 32 px
     * interior and turns the bar red instead of blue.
     */
    final void drawTrail(int x, int y, int value) {
        int px = x + (viewX - scrollX);
        int py = y + (viewY - scrollY);
        graphics.setColor(0xffffff);
        graphics.fillRect(px - 8, py, 34, 4);
        graphics.setColor(0xff);

        if (value == 16) {
            graphics.setColor(0xff0000);
        }

        graphics.fillRect(px + 1 - 8, py + 1, value << 1, 2);
    }

    /**
     * Sets the colour and draws a world line whose end point is raised by 3 px.
     */
    final void drawLine(int x, int y, int x2, int y2, int color) {
        graphics.setColor(color);
        drawLine(x, y, x2, y2 - 3);
    }

    //-------------------------------
    final void drawTextLeft(String str, int x, int y, int color) {
        // Alignment code 0 is left, 1 right and 2 centred, as passed to BitmapFont. Every text
        // helper resets the clip to the full screen afterwards, so a caller that set a clip must
        // set it again for the next shape.
        BitmapFont.instance.layoutText(str, x, y, (byte) 0, color);
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    final void drawTextCenter(String str, int x, int y, int color) {
        BitmapFont.instance.layoutText(str, x, y, (byte) 2, color);
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    final void drawTextRight(String str, int x, int y, int color) {
        BitmapFont.instance.layoutText(str, x, y, (byte) 1, color);
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    final void drawText(String str, int x, int y, int color) {
        drawTextLeft(str, x, y, color);
    }

    //key
    public final void keyPressed(int keyCode) {
        // Soft keys -6 and -7 are matched only by their raw code and are never passed to
        // getGameAction. Raw codes 48..57 are the digit keys 0..9, and game actions 1, 2, 5, 6 and
        // 8 are the MIDP UP, LEFT, RIGHT, DOWN and FIRE values. Each state reads only the keys
        // listed in its case.
        int gameAction = 0;
        if (keyCode != -6 && keyCode != -7) {
            gameAction = getGameAction(keyCode);
        }

        switch (state) {
            case 1:
                return;
            case 3:
                // On the no-save notice any key returns to the main menu.
                if (screen == 17) {
                    screen = 0;
                    cursor = 0;
                    scrolling = true;
                    scrollSpeed = -TextPaginator.instance.lineCount;
                    return;
                }

                switch (keyCode) {
                    case -7:
                        if (screen != 0) {
                            screen = 0;
                            cursor = 0;
                            scrolling = true;
                            scrollSpeed = -TextPaginator.instance.lineCount;
                        }
                        return;
                    case -6:
                        if (screen != 5 && screen != 6) {
                            selectItem();
                        } else {
                            // On the paged-text screens the left soft key jumps a whole text
                            // length in the direction that scrollDir shows.
                            if (scrollDir == 0) {
                                scrollSpeed = TextPaginator.instance.lineCount;
                            } else {
                                scrollSpeed = -TextPaginator.instance.lineCount;
                            }
                            scrolling = true;
                        }
                        return;
                    case 56:
                        moveDown();
                        return;
                    case 50:
                        moveUp();
                        return;
                    case 52:
                    case 54:
                        toggleOption();
                        return;
                    case 53:
                        selectItem();
                        return;
                }

                switch (gameAction) {
                    case 1:
                        moveUp();
                        return;
                    case 2:
                    case 5:
                        toggleOption();
                        return;
                    case 6:
                        moveDown();
                        return;
                    case 8:
                        selectItem();
                }
                return;

            // Any key closes the briefing and starts play.
            case 4:
                state = 5;
                return;
            case 5:
                // Keys map to a direction code for the player: 6 or RIGHT gives 0, 4 or LEFT 1, 2
                // or UP 2, 8 or DOWN 3, 5 or FIRE 5, 9 gives 6, 1 gives 7, 3 gives 8 and 0 gives
                // 9. A recognised game action overrides the raw mapping, and when nothing matches,
                // -1 is passed on.
                int selection = -1;

                switch (keyCode) {
                    // The right soft key pauses into the options overlay, and the left soft key
                    // toggles music.
                    case -7:
                        SoundPlayer.instance.stop();
                        state = 6;
                        optionOpen = false;
                        return;
                    case -6:
                        soundOff ^= 1;
                        SoundPlayer.instance.stop();
                        if (soundOff == 0) {
                            SoundPlayer.instance.playLoop(0, 200);
                        }
                        return;
                    case 54:
                        selection = 0;
                        break;
                    case 52:
                        selection = 1;
                        break;
                    case 50:
                        selection = 2;
                        break;
                    case 56:
                        selection = 3;
                        break;
                    case 49:
                        selection = 7;
                        break;
                    case 51:
                        selection = 8;
                        break;
                    case 57:
                        selection = 6;
                        break;
                    case 48:
                        selection = 9;
                        break;
                    case 53:
                        selection = 5;
                }

                switch (gameAction) {
                    case 1:
                        selection = 2;
                        break;
                    case 2:
                        selection = 1;
                        break;
                    case 5:
                        selection = 0;
                        break;
                    case 6:
                        selection = 3;
                        break;
                    case 8:
                        selection = 5;
                        break;
                }

                switch (character) { // Spiderman
                    case 0:
                        spiderman.setDirection(selection);
                        break;
                    case 1: // Venom
                        venom.setDirection(selection);
                }
                return;

            // Pause menu: the right soft key resumes, the left soft key or 5 confirms the
            // highlighted entry, 2 and 8 move between the two entries, and 0 ends the level at
            // once with a score.
            case 6:
                switch (keyCode) {
                    case -7:
                        if (soundOff == 0) {
                            SoundPlayer.instance.playLoop(0, 200);
                        }
                        state = 5;
                        return;
                    case -6:
                    case 53:
                        goBack();
                        return;
                    case 50:
                    case 56:
                        cursor ^= 1;
                        return;
                    case 48:
                        computeScore();
                        startTransition((byte) 7);
                        return;
                }

                switch (gameAction) {
                    case 1:
                    case 6:
                        cursor ^= 1;
                        break;
                    case 8:
                        goBack();
                        break;
                    case 2:

                        if (optionOpen) {
                            subCursor = 0;
                        }

                        return;
                    case 5:
                        if (optionOpen) {
                            subCursor = 1;
                        }
                        return;
                }
                return;
             // Any key leaves the score table. After level index 9 the ending loads through a
             // transition; otherwise the next level is saved and started, going straight to the
             // briefing without a loading screen.
             case 7:
                for (int i = 0; i < 4; i++) {
                    scoreParts[i] = 0;
                }
                if (levelIndex > 8) {
                    startTransition((byte) 10);
                    slideX = 0;
                    slideY = 0;
                } else {
                    levelIndex++;
                    stage = stageTable[levelIndex];
                    saveProgress(character);
                    beginStage();
                    state = 4;
                }
                return;
            // From game over the menu reopens on the start page, or on the continue page once
            // levelIndex is above 1.
            case 8:
                if (levelIndex > 1) {
                    screen = 2;
                } else {
                    screen = 1;
                }
                startTransition((byte) 3);
                return;
            // The left soft key first dismisses the tip, then pages through the credits, and after
            // the last page moves on to the scrolled text.
            case 10:
                if (keyCode == -6) {
                    if (showTip) {
                        showTip = false;
                        return;
                    }
                    if (itemIndex < maxItems - 1) {
                        tick = 0;
                        itemIndex++;
                    } else {
                        state = 14;
                        listScroll = 0;
                    }
                }
                return;
            case 14:
                if (keyCode == -6) {
                    tick = 0;
                    startTransition((byte) 3);
                    return;
                }

                if (keyCode == 56 || gameAction == 6) {
                    listScroll = TextPaginator.instance.scroll(1);
                    return;
                }

                if (keyCode == 50 || gameAction == 1) {
                    listScroll = TextPaginator.instance.scroll(-1);
                    return;
                }
                return;
            case 18:
                return;
        }
    }

    //----------------------------------------------------------------
    //key control
    final void moveUp() {
        // Moves up with wrap-around: the main menu has rows 0..6 and the select pages have rows
        // 0..2. The sound page flips cursor, and paged text scrolls one line per frame until the
        // key is released.
        switch (screen) {
            case 0:
                if (cursor < 1) {
                    cursor = 6;
                } else {
                    cursor--;
                }
                break;
            case 1:
            case 2:
                if (cursor < 1) {
                    cursor = 2;
                } else {
                    cursor--;
                }
                break;
            case 4:
                subCursor = 0;
                cursor ^= 1;
                break;
            case 5:
            case 6:
                scrolling = true;
                scrollSpeed = -1;
                break;
        }
        tick = 0;
    }

    /**
     * Mirror of moveUp: the main menu wraps from 6 to 0 and the select pages from 2 to 0.
     */
    final void moveDown() {
        switch (screen) {
            case 0:
                if (cursor > 5) {
                    cursor = 0;
                } else {
                    cursor++;
                }
                break;
            case 1:
            case 2:
                if (cursor > 1) {
                    cursor = 0;
                } else {
                    cursor++;
                }
                break;
            case 4:
                subCursor = 0;
                cursor ^= 1;

                break;
            case 5:
            case 6:
                scrolling = true;
                scrollSpeed = 1;
                break;
        }

        tick = 0;
    }

    /**
     * Left and right matter only on the pages with two choices: high scores, sound, and the
     * overwrite and exit prompts.
     */
    final void toggleOption() {
        if ((screen == 3) || (screen == 4) || (screen == 16) || (screen == 21)) {
            subCursor ^= 1;
        }
    }

    /**
     * Acts on the highlighted entry of the current page. Main-menu row n opens page n + 1, except
     * row 6, which opens the exit prompt.
     */
    final void selectItem() {
        if (screen == 0 && cursor == 6) {
            // Exit menu
            screen = 21;
            cursor = 0;
            subCursor = 0;
            return;
        }
        switch (screen) {
            case 0:
                screen = cursor + 1;
                cursor = 0;
                subCursor = 0;

                // The sound page opens with the current setting highlighted.
                if (screen == 4) {
                    subCursor = soundOff;
                }

                if (screen == 5 || screen == 6) {
                    try {
                        String title = (screen == 5) ? text.words[30] : text.words[58] + "\n\n" + text.words[128] + " " + version;

                        TextPaginator.instance.paginate(title, (short) (screenWidth - 10), (short) (screenHeight - 30), (byte) 0);
                    } catch (Exception ex) {
                    }
                }
                break;
            case 1:
            case 2:
                if (cursor == 2) {
                    screen = 0;
                    cursor = 0;
                    return;
                }

                // Start page: an existing save (level above 0) leads to the overwrite prompt, with
                // progress already reset in memory; without one, the save is deleted and a level
                // starts. Continue page: a save starts at its stored level and score, and
                // otherwise the no-save notice shows.
                if (screen == 1) {
                    character = cursor;

                    if (loadProgress(character)) {
                        screen = 16;
                        cursor = 0;
                        levelIndex = 0;
                        stage = 0;
                        score = 0;
                    } else {
                        deleteProgress(character);
                        startTransition((byte) 4);
                    }
                } else {
                    character = cursor;

                    if (loadProgress(character)) {
                        startTransition((byte) 4);
                    } else {
                        screen = 17;
                        cursor = 0;
                    }
                }
                break;
            case 4:
                // subCursor 0 means music on, because soundOff 0 plays it.
                soundOff = (byte) subCursor;
                saveOptions();
                screen = 0;
                cursor = 0;
                subCursor = 0;
                break;
            case 16:
                if (subCursor == 1) {
                    screen = 0;
                    cursor = 0;
                    return;
                }

                // Confirming the overwrite deletes the save and starts from the progress already
                // reset in memory.
                deleteProgress(character);
                startTransition((byte) 4);
                break;

            case 18:
                if (subCursor == 1) {
                    cursor = 0;
                    subCursor = 0;
                    screen = 0;
                } else {
                    cursor = 0;
                    subCursor = 0;
                    screen = 0;
                }
                break;
            case 21:
                if (subCursor == 1) {
                    screen = 0;
                    cursor = 0;
                } else {
                    // Setting running to false ends the frame loop after its current pass.
                    running = false;
                    midlet.destroyApp(false);
                }
                break;
        }
    }

    /**
     * Handles confirm in the pause menu. With the dialog open, answer 0 quits to the main menu
     * through a transition and any other answer just closes it. With the dialog closed, entry 1
     * opens it and entry 0 resumes play, with music if it is on.
     */
    final void goBack() {
        if (optionOpen) {
            optionOpen = false;
            cursor = 0;
            if (subCursor == 0) {
                screen = 0;
                subCursor = 0;
                startTransition((byte) 3);
            }
            subCursor = 0;
            return;
        }

        if (cursor == 1) {
            optionOpen = true;
        } else {
            cursor = 0;
            subCursor = 0;
            if (soundOff == 0) {
                SoundPlayer.instance.playLoop(0, 200);
            }
            state = 5;
        }
    }

    /**
     * Releasing any key stops paged-text scrolling and tells the player object that its input has
     * ended.
     */
    public final void keyReleased(int keyCode) {
        switch (state) {
            case 3:
                if ((screen == 5) || (screen == 6)) {
                    scrolling = false;
                }
                break;
            case 5:
                switch (character) { // Spiderman
                    case 0:
                        spiderman.release();
                        break;
                    case 1: // Venom
                        venom.release();
                }
                return;
        }
    }

    //-----------------------------------------------------
    private void loadImages(int index) {
        // Loads one image group by code: 2 intro and font, 3 map tiles, 4 HUD icons, 0 or 1 the
        // sprites for that player character, 10 ending images. Any failure is swallowed and leaves
        // that group's array partly filled or null.
        try {
            if (imageBank == null) {
                imageBank = new ImageBank();
            }

            switch (index) {
                case 2:
                    introImages = new Image[3];

                    for (byte i = 0; i < 3; i++) {
                        introImages[i] = Image.createImage("/image/menu/m" + i + ".png");
                    }

                    formaImage = Image.createImage("/image/menu/mforma.png");
                    fontImage = Image.createImage("/image/menu/new_font.png");
                    // The text helpers draw through BitmapFont.instance, which uses this font
                    // image.
                    new BitmapFont(fontImage);
                    break;
                case 3:
                    tileImages = new Image[5][];

                    // tileImages is indexed by layer 1..4, and slot 0 stays null.
                    for (byte layer = 1; layer < 5; layer++) {
                        imageBank.load("image/bg/imgs_bg_layer" + layer);
                        imageBank.setIndex(0);
                        tileImages[layer] = new Image[imageBank.getCount()];

                        for (byte frame = 0; frame < imageBank.getCount(); frame++) {
                            tileImages[layer][frame] = imageBank.getImage(frame);
                        }
                    }
                    break;
                case 4:
                    imageBank.load("image/game/imgs_icon");
                    imageBank.setIndex(0);
                    iconImages = new Image[imageBank.getCount()];

                    for (byte i = 0; i < imageBank.getCount(); i++) {
                        iconImages[i] = imageBank.getImage(i);
                    }
                    break;
                case 0: // Spiderman sprites
                case 1: // Venom sprites
                    String[] paths = {"image/ch/spiderman/imgs_spiderman",
                        "image/ch/venom/imgs_venom"};
                    spriteImages = new Image[2][];
                    imageBank.load(paths[index]);
                    imageBank.setIndex(0);
                    // The player's set holds n images followed by their n alternate images, so the
                    // alternate of image i is at n + i.
                    spriteImages[0] = new Image[imageBank.getCount() << 1];

                    for (byte i = 0; i < imageBank.getCount(); i++) {
                        spriteImages[0][i] = imageBank.getImage(i);
                        spriteImages[0][imageBank.getCount() + i] = imageBank
                                .getAltImage(i);
                    }
                    imageBank.release();

                    int other = 1;
                    if (index != 0) {
                        other = 0;
                    }

                    imageBank.load(paths[other]);
                    imageBank.setIndex(0);
                    // The opponent gets only five frames from the other character's bank, picked
                    // by row other of frameIds, with their alternates at slots 5..9.
                    spriteImages[1] = new Image[10];
                    byte[][] frameIds = {
                        {0, 19, 3, 16, 1},
                        {2, 18, 19, 0, 16}
                    };

                    for (byte i = 0; i < 5; i++) {
                        spriteImages[1][i] = imageBank.getImage(frameIds[other][i]);
                        spriteImages[1][5 + i] = imageBank.getAltImage(frameIds[other][i]);
                    }
                    imageBank.release();
                    break;
                case 10: // Ending images
                    imageBank.load("image/game/imgs_ending");
                    imageBank.setIndex(0);
                    endingImages = new Image[7];

                    for (byte i = 0; i < imageBank.getCount(); i++) {
                        endingImages[i] = imageBank.getImage(i);
                    }
                    // Slots 5 and 6 take the alternates of images 0 and 1.
                    endingImages[5] = imageBank.getAltImage(0);
                    endingImages[6] = imageBank.getAltImage(1);
                    break;
            }
            imageBank.release();
        } catch (Exception ex) {
        }
    }

    //---------------------------------------------------------------
    //render screen
    final void updateScreen() {
        // Called from paint on every frame. Play (state 5) updates and then draws; the other
        // states only draw. States 6, 7 and 8 redraw the game frame only when repaintPending is
        // set, and otherwise paint their overlay over what is already there.
        switch (state) {

            case 1:
                drawIntro();
                return;
            case 3:
                if (((screen == 5) || (screen == 6)) && scrolling) {
                    TextPaginator.instance.scroll((short) scrollSpeed);
                }
                drawMenuScreen();
                return;
            case 4:
                renderFrame();
                drawStageInfo();
                return;
            case 5:
                updateGame();
                renderFrame();
                return;
            case 6:
                if (repaintPending) {
                    renderFrame();
                    repaintPending = false;
                }
                drawOptions();
                return;
            case 7:
                if (repaintPending) {
                    renderFrame();
                    repaintPending = false;
                }
                drawScoreTable();
                return;
            case 8:
                if (repaintPending) {
                    renderFrame();
                    repaintPending = false;
                }
                drawStatusBar();
                return;
            case 10:
                if (showTip) {
                    drawTip();
                    return;
                }
                drawCredits();
                return;
            case 14:
                drawScrollList();
                return;
            case 18:
                drawMenu();
                return;
            case 12:
                // Loading transition: nextState picks which step handler runs, and step k does
                // piece k of the work, one piece per frame. For nextState 4 the steps are release
                // the popup, startLevel, GC, beginStage and menu reset, after which state becomes
                // 4 once transitionLen frames have passed.
                switch (nextState) {
                    case 3:
                        changeState(transitionStep);
                        break;
                    case 4:
                        handleTransition(transitionStep);
                        break;
                    case 10:
                        runTransitionEvent(transitionStep);
                        break;
                }
                transitionStep++;

                drawTransition();

                if (transitionStep >= transitionLen) {
                    transitionStep = 0;
                    state = nextState;
                }
                break;
        }
    }

    //---------------------------------------------------------------
    final void startTransition(byte next) {
        // States 6, 7 and 8 are entered at once; any other target state passes through state 12
        // for transitionLen frames. Sound stops in both cases.
        transitionStep = 0;
        transitionLen = 5;
        tick = 0;
        nextState = next;
        SoundPlayer.instance.stop();

        if (next != 7 && next != 8 && next != 6) {
            state = 12;
            return;
        }
        state = next;
    }

    /**
     * Steps of the transition into the menu: free the intro images and, the first time only, load
     * the map tiles and icons; drop the player sprites and objects; collect garbage; release the
     * paginator and then build a new one.
     */
    final void changeState(byte id) {
        switch (id) {
            case 0:
                introImages = null;
                if (firstLoad) {
                    firstLoad = false;
                    loadImages(3);
                    loadImages(4);
                }
                break;

            case 1:
                playerFrames = null;
                spriteImages = null;
                spiderman = null;
                venom = null;
                break;
            case 2:
                System.gc();
                break;
            case 3:
                releasePopup();
                break;
            case 4:
                popup = new TextPaginator();
                break;
        }
    }

    /**
     * Steps of the transition into a level, ending with the menu fields reset so that the menu
     * later opens on page 0.
     */
    final void handleTransition(byte id) {
        switch (id) {
            case 0:
                releasePopup();
                break;
            case 1:
                startLevel(character);
                break;
            case 2:
                System.gc();
                break;
            case 3:
                beginStage();
                break;
            case 4:
                screen = 0;
                cursor = 0;
                subCursor = 0;
                break;
        }
    }

    /**
     * Steps of the transition into the ending. Step 0 stores the score before clearing it, then
     * deletes the progress record that saveHighScore has just rewritten.
     */
    final void runTransitionEvent(byte id) {
        switch (id) {
            case 0:
                saveHighScore(character);
                levelIndex = 0;
                stage = 0;
                score = 0;
                deleteProgress(character);
                break;
            case 1:
                playerFrames = null;
                spriteImages = null;
                break;
            case 2:
                spiderman = null;
                venom = null;
                break;
            case 3:
                loadImages(10);
                try {
                    popup = new TextPaginator();
                    String[] titles = {text.words[56], text.words[57]};

                    TextPaginator.instance.paginate(titles[character], (short) (screenWidth - 10), (short) (screenHeight - 10), (byte) 0);
                    showTip = true;
                } catch (Exception ex) {
                }

                // The ending backdrop is stage 5 + character, with its origin at ((128 - 136) >>
                // 1, 128 - 35 - 104) = (-4, -11).
                loadStage((byte) (5 + character));
                setOrigin(screenWidth - 136 >> 1, screenHeight - 35 - 104);
                setViewSize(screenWidth, screenHeight);
                break;
            case 4:
                // drawCredits replaces maxItems for each character on its first frame.
                maxItems = 10;
                itemIndex = 0;
                screen = 0;
                cursor = 0;
                subCursor = 0;
                System.gc();
        }
    }

    /**
     * Loading screen for state 12. The red bar grows by 32 px per step, from 32 px after the first
     * step to the full width by the fourth.
     */
    private void drawTransition() {
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        graphics.setColor(0x9c0910); // red divider
        graphics.fillRect(0, screenHeight - 10, screenWidth, screenHeight);
        graphics.fillRect(0, 0, screenWidth, 10);
        
        graphics.drawImage(formaImage, halfWidth - (formaImage.getWidth() >> 1), screenHeight - 7, anchor);
        graphics.setColor(0xff0000);
        graphics.fillRect(0, halfHeight - 1, screenWidth / 4 * transitionStep, 2);
        drawText(text.words[127], (screenWidth >> 1) - 26, (screenHeight >> 1) - 10, 0xffffff);
        
        drawText(text.words[128] + " " + version, screenWidth - 60, screenHeight - 20, 0xffffff);
    }

    //-------------------------------------------------------
    public final void startThread() {
        thread = new Thread(this);
        thread.start();
    }

    /**
     * Pausing stops the music, halts the frame loop's repaints and turns play into the pause menu.
     * Resuming marks the overlay states for one full game-frame redraw and then reactivates the
     * loop.
     */
    final void setPaused(boolean pause) {
        if (pause) {
            active = false;
            SoundPlayer.instance.stop();
            if (state == 5) {
                state = 6;
            }
        } else {
            if ((state == 6) || (state == 7) || (state == 8)) {
                repaintPending = true;
            }
            active = true;
        }
    }

    protected final void hideNotify() {
        setPaused(true);
    }

    protected final void showNotify() {
        setPaused(false);
    }

    /**
     * Frame loop: ask for a repaint, wait on this object until paint notifies, then sleep out the
     * rest of the 100 ms frame. frameStart is set to the moment this sleep ends, so a frame whose
     * work took 30 ms sleeps 70 ms and one that took 130 ms sleeps 1 ms.
     */
    public final void run() {
        frameStart = System.currentTimeMillis();

        while (running) {
            if (active) {
                thread.setPriority(Thread.MAX_PRIORITY);
                synchronized (this) {
                    // The repaint is requested while the lock is held. paint must take the same
                    // lock to notify, so its notify cannot arrive before this thread is waiting.
                    this.repaint();

                    try {
                        this.wait();
                    } catch (Exception ex) {
                    }
                }
                frameNow = System.currentTimeMillis();
                frameSleep = frameDelay - (frameNow - frameStart);

                if (frameSleep < 1L) {
                    frameSleep = 1L;
                }

                frameStart = frameNow + frameSleep;

                try {
                    Thread.sleep(frameSleep);
                } catch (Exception ex) {
                }
            }
        }
    }

    /**
     * Stores the Graphics for the drawing helpers, advances and draws one frame, then wakes the
     * waiting frame loop.
     */
    public final void paint(Graphics gfx) {
        graphics = gfx;
        updateScreen();
        synchronized (this) {
            try {
                this.notify();
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Reads the last added record, id nextRecordID - 1. saveRecord keeps one record per store, so
     * this is its only one. Returns null when the store is missing or any read fails.
     */
    private byte[] loadRecord(String name) {
        byte[] data = null;
        try {
            RecordStore store;

            int id = (store = RecordStore.openRecordStore(name, false))
                    .getNextRecordID() - 1;
            data = store.getRecord(id);
            store.closeRecordStore();
        } catch (Exception ex) {
        }

        return data;
    }

    /**
     * Replaces a store's contents with one record: a store that already has records is deleted and
     * recreated before the add. Returns false on a record-store failure.
     */
    private boolean saveRecord(String name, byte[] data, int length) {
        RecordStore store = null;
        try {
            if ((store = RecordStore.openRecordStore(name, true)).getNumRecords() > 0) {
                store.closeRecordStore();
                RecordStore.deleteRecordStore(name);
                store = RecordStore.openRecordStore(name, true);
            }

            store.addRecord(data, 0, length);
            store.closeRecordStore();
            return true;
        } catch (RecordStoreException ex) {
            try { store.closeRecordStore(); } catch (Exception closeEx) { }
            return false;
        }
    }

    /**
     * Writes value little-endian at offset and returns the byte count, 4: 0x01020304 becomes 04 03
     * 02 01.
     */
    private int writeInt(byte[] data, int offset, int value) {
        data[offset + 3] = (byte) (value >> 24);
        data[offset + 2] = (byte) (value >> 16);
        data[offset + 1] = (byte) (value >> 8);
        data[offset] = (byte) value;
        return 4;
    }

    /**
     * Inverse of writeInt. Each masked shift drops the sign extension of its byte, so 04 03 02 01
     * reads back as 0x01020304.
     */
    private int readInt(byte[] data, int offset) {
        return data[offset] & 0xFF | data[offset + 1] << 8 & 65280
                | data[offset + 2] << 16 & 16711680 | data[offset + 3] << 24
                & -16777216;
    }

    /**
     * Selection-sorts the first count values ascending in place, then returns the five largest,
     * largest first; count must be at least 5. {50, 10, 0, 0, 0, 30} sorts to 0, 0, 0, 10, 30, 50
     * and yields 50, 30, 10, 0, 0.
     */
    final int[] sortTop(int[] values, int count) {
        int[] top = new int[5];

        for (int i = 0; i < count; i++) {
            int min = values[i];
            int minIndex = i;

            for (int j = i; j < count; j++) {
                if (min > values[j]) {
                    min = values[j];
                    minIndex = j;
                }
            }

            values[minIndex] = values[i];
            values[i] = min;
        }

        for (int i = 0; i < 5; i++) {
            top[i] = values[count - 1 - i];
        }
        return top;
    }

    /**
     * Merges the running score into the five best scores of character index, read fresh from the
     * store, and writes all ten scores as 40 bytes.
     */
    final void saveHighScore(int index) {
        byte[] data = new byte[40];
        int[] scores = new int[6];

        loadHighScores();

        for (int i = 0; i < 5; i++) {
            scores[i] = highScores[i + index * 5];
        }

        scores[5] = score;
        int[] top = sortTop(scores, scores.length);

        for (int i = 0; i < 5; i++) {
            highScores[i + index * 5] = top[i];
        }

        for (int i = 0; i < highScores.length; i++) {
            writeInt(data, i * 4, highScores[i]);
        }
        saveRecord("highscore", data, data.length);
        // The score is now in the table, so a continued game goes on from its level at 0 and does
        // not enter it again.
        score = 0;
        saveProgress(index);
    }

    /**
     * Fills highScores from the stored 40 bytes, or with zeros when nothing is stored.
     */
    private void loadHighScores() {
        byte[] data;
        if ((data = loadRecord("highscore")) == null) {
            for (int i = 0; i < 5; i++) {
                highScores[i] = 0;
                highScores[i + 5] = 0;
            }
        } else {
            for (int i = 0; i < highScores.length; i++) {
                highScores[i] = readInt(data, i * 4);
            }
        }
    }

    /**
     * True when the running score is at least the best stored score for the character. With an
     * empty table, 0 >= 0 holds, so any score qualifies.
     */
    final boolean isHighScore() {
        boolean result = false;

        loadHighScores();

        if (highScores[character * 5] <= score) {
            result = true;
        }
        return result;
    }

    /**
     * Five bytes: levelIndex, then the running score little-endian in bytes 1..4.
     */
    private void saveProgress(int index) {
        byte[] data;
        (data = new byte[5])[0] = levelIndex;
        writeInt(data, 1, score);
        saveRecord(saveNames[index], data, data.length);
    }

    /**
     * A record whose level byte is 0 counts as no save. On success levelIndex and score are
     * restored, and beginStage later derives stage from levelIndex.
     */
    private boolean loadProgress(int index) {
        byte[] data;
        boolean result;

        if (((data = loadRecord(saveNames[index])) == null) || (data[0] == 0)) {
            stage = 0;
            score = 0;
            levelIndex = 0;
            result = false;
        } else {
            levelIndex = data[0];
            score = readInt(data, 1);
            result = true;
        }
        return result;
    }

    /**
     * A missing store is ignored.
     */
    final void deleteProgress(int index) {
        try {
            RecordStore.deleteRecordStore(saveNames[index]);
        } catch (Exception ex) {
        }
    }

    /**
     * Two bytes: byte 0 holds soundOff and byte 1 stays 0.
     */
    private void saveOptions() {
        byte[] data;
        (data = new byte[2])[0] = soundOff;
        saveRecord("option", data, data.length);
    }

    private void loadOptions() {
        byte[] data;

        if ((data = loadRecord("option")) == null) {
            // With no stored options, sound starts on.
            soundOff = 0;
            return;
        }
        soundOff = data[0];
    }

    /**
     * Menu labels: row 0 holds the seven main-menu entries and row 1 the three select entries,
     * padded with empty strings. loadLabelWidths computes widths in the same order.
     */
    final void initStrings() {
        menuLabels = new String[][]{{text.words[6], text.words[7], text.words[8], text.words[15],
            text.words[9], text.words[14], text.words[10]
        },
        {text.words[11], text.words[12], text.words[13], "",
            "", "", ""
        }
        };
    }
}
