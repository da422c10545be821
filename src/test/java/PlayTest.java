import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Each character walks, turns, jumps, punches, strikes, swings and climbs on the keys of the first stage. */
public class PlayTest extends GameTest {

    int floor;

    /** Starts a stage as the character, walks right a little, turns left and back. */
    void walkAndTurn(int character) {
        startToMenu();
        startStage(character);
        setGame("enemy.initialized", false); // no enemy in the way
        int x = playerInt("posX");
        floor = playerInt("posY");
        hold(EmulatorHarness.RIGHT, "walk right", () -> seq() == 1 && playerInt("posX") > x + 4);
        waitSeq(0);
        hold(EmulatorHarness.LEFT, "turn left", () -> seq() == 28);
        hold(EmulatorHarness.RIGHT, "turn right", () -> seq() == 0);
    }

    /** Fire punches with an attack box; 9 strikes (the flag GameView tests) for 3 of the limit. */
    void punchAndStrike(int punch, int strike, String strikeFlag) {
        hold(EmulatorHarness.FIRE, "punch", () -> seq() == punch);
        assertTrue((Boolean) game(player + ".currentFrame.hasHurtBoxes"));
        waitSeq(0);
        int limit = playerInt("energyLimit");
        hold('9', "strike", () -> seq() == strike && (Boolean) game(player + "." + strikeFlag));
        waitSeq(0);
        assertEquals(limit - 3, playerInt("energyLimit"));
    }

    /** Beside a wall, up climbs it. */
    void climbTheWall() {
        walkUntilBlocked(EmulatorHarness.RIGHT);
        waitSeq(0);
        hold(EmulatorHarness.UP, "on the wall", () -> seq() == 7);
    }

    @Test
    public void heroMoves() {
        walkAndTurn(0);
        hold(EmulatorHarness.UP, "jump", () -> seq() == 9 && playerInt("posY") < floor - 8);
        emu.waitUntil("landed", 5000, () -> seq() == 0 && playerInt("posY") == floor);
        punchAndStrike(18, 25, "hopping");

        // in the air, right casts a web and swings on it
        int swingX = playerInt("posX");
        hold(EmulatorHarness.UP, "jump", () -> seq() == 9);
        hold(EmulatorHarness.RIGHT, "web up and right", () -> seq() == 12);
        emu.waitUntil("swing right", 5000, () -> seq() == 13 && playerInt("posX") > swingX);
        waitSeq(0);
        assertEquals(floor, playerInt("posY"));

        climbTheWall();
        assertEquals("[]", emu.errors().toString());
    }

    @Test
    public void rivalMoves() {
        walkAndTurn(1);
        // holding up charges the jump; letting go jumps the higher
        hold(EmulatorHarness.UP, "charged", () -> seq() == 12 && playerInt("climbCount") == 16);
        emu.waitUntil("jumped high", 5000, () -> seq() == 9 && playerInt("posY") < floor - 40);
        emu.waitUntil("landed", 5000, () -> seq() == 0 && playerInt("posY") == floor);
        punchAndStrike(17, 24, "trailing");

        // off the wall, left leaps along an arc
        climbTheWall();
        int wallX = playerInt("posX");
        hold(EmulatorHarness.LEFT, "leap left", () -> seq() == 38 && playerInt("posX") < wallX - 12);
        waitSeq(28);

        // facing left under a ledge's end, 0 webs up to it, rises past it, and falls still facing left
        place(194, floor);
        hold(EmulatorHarness.LEFT, "turn left", () -> seq() == 28);
        hold('0', "rising", () -> seq() == 44);
        emu.waitUntil("falling left", 5000, () -> seq() != 44);
        assertEquals(39, seq());
        assertEquals("[]", emu.errors().toString());
    }
}
