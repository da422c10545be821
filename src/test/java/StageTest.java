/*
 * Plays stages to their ends through the emulator, then checks scoring and the records written at
 * each ending: a won stage, a skipped stage leading to the next level and its save, loss by
 * energy, loss by the clock, and the ending after the last level. Endings are forced by setting
 * game fields such as energy, elapsedSeconds or targetsLeft and then waiting for the state that
 * follows. Several tests share loseToTheEnemy, which ends in state 8, and continueToPlay, which
 * ends in play at state 5.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

/** Stages are won, lost by energy or by the clock, followed by the next level, and after the last by the ending. */
public class StageTest extends GameTest {

    @Test
    public void beatTheEnemyAndTakeTheLastTarget() {
        startToMenu();
        startStage(0);
        // With one target left, taking the next one ends the stage.
        setGame("targetsLeft", (byte) 1);
        emu.waitUntil("enemy landed", 5000, () -> gameInt("enemy.sequenceIndex") < 10);
        int landedX = gameInt("enemy.posX");
        emu.waitUntil("enemy walks", 5000, () -> gameInt("enemy.posX") != landedX);
        // The player is put 12 pixels left of the enemy; if the enemy is still to its right, 9
        // webs it (sequence 15).
        place(gameInt("enemy.posX") - 12, gameInt("enemy.posY"));
        if (gameInt("enemy.centerX") > playerInt("centerX")) {
            hold('9', "enemy webbed", () -> gameInt("enemy.sequenceIndex") == 15);
        }
        // Each poll presses Fire when facing the enemy and otherwise steps toward it; sequences
        // below 28 count as facing right, and a condition that holds at once makes hold a single
        // tap.
        emu.waitUntil("enemy beaten", 20000, () -> {
            if ((Boolean) game("enemy.initialized")) {
                boolean enemyRight = gameInt("enemy.centerX") > playerInt("centerX");
                hold(enemyRight == (seq() < 28) ? EmulatorHarness.FIRE
                        : enemyRight ? EmulatorHarness.RIGHT : EmulatorHarness.LEFT, "key taken", () -> true);
            }
            return !(Boolean) game("enemy.initialized");
        });
        assertTrue((Boolean) game("targetShown"));
        emu.waitUntil("target taken", 10000, () -> {
            if (!(Boolean) game("hitFlag")) {
                // Steps toward the target's x plus 5 until hitFlag shows the target was taken.
                int dx = gameInt("targetX") + 5 - playerInt("centerX");
                hold(dx > 0 ? EmulatorHarness.RIGHT : EmulatorHarness.LEFT, "step", () -> true);
            }
            return (Boolean) game("hitFlag");
        });
        waitState(7);
        assertEquals(0, gameInt("targetsLeft"));
        int[] parts = (int[]) game("scoreParts");
        // Score parts are a time bonus of (1000 - seconds) * 2, the energy left, a fixed 80, and
        // their sum, which becomes the score; 40 seconds and 50 energy would give 1920 + 50 + 80 =
        // 2050.
        assertEquals((1000 - gameInt("elapsedSeconds")) * 2, parts[0]);
        assertEquals(playerInt("energy"), parts[1]);
        assertEquals(80, parts[2]);
        assertEquals(parts[0] + parts[1] + parts[2], parts[3]);
        assertEquals(parts[3], gameInt("score"));
        assertEquals("[]", emu.errors().toString());
    }

    @Test
    public void clearedStageGoesOnToTheNextLevelAndSaves() {
        startToMenu();
        startStage(0);
        press(EmulatorHarness.SOFT_RIGHT);
        waitState(6);
        press('0'); // the pause menu's stage skip: the score table as it stands
        waitState(7);
        int score = gameInt("score");
        // Fire leaves the score table, state 4 loads level 1, and the save then holds level 1 in
        // byte 0 and the score from byte 1.
        press(EmulatorHarness.FIRE);
        waitState(4);
        assertEquals(1, gameInt("levelIndex"));
        assertEquals(1, gameInt("level.mapIndex"));
        List<byte[]> save = emu.readRecords("saveSpider");
        assertEquals(1, save.size());
        assertEquals(1, save.get(0)[0]);
        assertEquals(score, readInt(save.get(0), 1));
        // Fire again starts play, state 5.
        press(EmulatorHarness.FIRE);
        waitState(5);
    }

    @Test
    public void noEnergyLeftEndsTheGame() {
        startToMenu();
        startStage(0);
        setGame("score", 777);
        loseToTheEnemy();
        // Energy at or below 0 ends the game and enters 777 as the first character's best at byte
        // 0; Fire then goes to state 3 with screen 1.
        assertTrue(playerInt("energy") <= 0);
        assertEquals(777, readInt(emu.readRecords("highscore").get(0), 0));
        press(EmulatorHarness.FIRE);
        waitState(3);
        assertEquals(1, gameInt("screen"));
    }

    /** With 2 energy left, the player stands at the enemy until its blow takes the last of it. */
    void loseToTheEnemy() {
        // With energy at 2, one blow from the enemy ends it; standing on the enemy's spot once it
        // has landed brings that blow, and state 8 is the game's end.
        setGame(player + ".energy", 2);
        emu.waitUntil("enemy landed", 5000, () -> gameInt("enemy.sequenceIndex") < 10);
        place(gameInt("enemy.posX"), gameInt("enemy.posY"));
        waitState(8);
    }

    /** From the main menu, Continue with the first character into play. */
    void continueToPlay() {
        // Needs the menu cursor on the first entry: DOWN reaches Continue, and Fire picks the
        // first character, whose save must exist.
        press(EmulatorHarness.DOWN);
        press(EmulatorHarness.FIRE); // Continue
        press(EmulatorHarness.FIRE); // the first character
        waitState(4);
        press(EmulatorHarness.FIRE);
        waitState(5);
        // Later field paths through player then name the first character's object.
        player = "spiderman";
    }

    @Test
    public void aContinuedGameRunsItsClockAndEntersItsScoreOnce() {
        // Level index 3; score 0x09 + 0x03 * 256 = 777.
        emu.putRecord("saveSpider", new byte[] {3, 0x09, 0x03, 0, 0}); // level index 3, score 777
        startToMenu();
        continueToPlay();
        // the player goes down while the stage waits between targets
        setGame("targetShown", false);
        setGame("enemy.initialized", false);
        // With targetShown and the enemy cleared, the stage waits between targets and paused turns
        // true; clearing the player then ends the game in state 8.
        emu.waitUntil("between targets", 5000, () -> (Boolean) game("paused"));
        setGame(player + ".initialized", false);
        waitState(8);
        press(EmulatorHarness.FIRE);
        waitState(3);
        press(EmulatorHarness.SOFT_RIGHT); // back to the main menu
        // Continue loads the same save again; its clock must run from 0, and after the second loss
        // the table must hold 777 once, with 0 in the next slot.
        continueToPlay();
        emu.waitUntil("clock runs", 5000, () -> gameInt("elapsedSeconds") > 0);
        loseToTheEnemy();
        byte[] scores = emu.readRecords("highscore").get(0);
        assertEquals(777, readInt(scores, 0));
        assertEquals(0, readInt(scores, 4));
    }

    @Test
    public void theClockEndsTheGameAtSixMinutes() {
        startToMenu();
        startStage(1);
        setGame("score", 555);
        // One second short of 360: the clock ends the game at exactly 360, and 555 goes to the
        // second character's table at byte 20, leaving the first table's best at 0.
        setGame("elapsedSeconds", 359);
        waitState(8);
        assertEquals(360, gameInt("elapsedSeconds"));
        byte[] scores = emu.readRecords("highscore").get(0);
        assertEquals(0, readInt(scores, 0));
        assertEquals(555, readInt(scores, 20));
    }

    @Test
    public void afterTheLastLevelComeTheEndingAndTheClosingText() {
        // Level index 9; score 0x10 + 0x27 * 256 = 10000.
        byte[] save = {9, 0x10, 0x27, 0, 0}; // level index 9, score 10000
        emu.putRecord("saveSpider", save);
        startToMenu();
        continueToPlay();
        assertEquals(9, gameInt("levelIndex"));
        press(EmulatorHarness.SOFT_RIGHT);
        // Pause, then 0 skips the last stage; after the score table, Fire leads to state 10, which
        // removes the save and enters the score as the first character's best.
        press('0');
        waitState(7);
        int score = gameInt("score");
        press(EmulatorHarness.FIRE);
        waitState(10);
        assertTrue((Boolean) game("showTip"));
        assertNull(emu.readRecords("saveSpider"));
        assertEquals(score, readInt(emu.readRecords("highscore").get(0), 0));
        press(EmulatorHarness.FIRE); // only the left soft key turns the pages
        assertTrue((Boolean) game("showTip"));
        press(EmulatorHarness.SOFT_LEFT);
        assertFalse((Boolean) game("showTip"));
        // Ten pages, itemIndex 0 to 9, each turned with the left soft key; after the last comes
        // state 14, where DOWN scrolls the list by one and the left soft key returns to the menu.
        for (int page = 0; page < 10; page++) {
            assertEquals(page, gameInt("itemIndex"));
            press(EmulatorHarness.SOFT_LEFT);
        }
        waitState(14);
        press(EmulatorHarness.DOWN);
        assertEquals(1, gameInt("listScroll"));
        press(EmulatorHarness.SOFT_LEFT);
        waitState(3);
        assertEquals(0, gameInt("screen"));
        assertEquals("[]", emu.errors().toString());
    }
}
