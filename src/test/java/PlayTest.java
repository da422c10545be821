import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Each character walks, turns, jumps, punches, strikes, swings and climbs on the keys of the first stage. */
public class PlayTest extends GameTest {

    @Test
    public void heroMoves() {
        startToMenu();
        startStage(0);
        int x = playerInt("posX"), floor = playerInt("posY");
        hold(EmulatorHarness.RIGHT, "walk right", () -> seq() == 1 && playerInt("posX") > x + 4);
        waitSeq(0);
        hold(EmulatorHarness.LEFT, "turn left", () -> seq() == 28);
        hold(EmulatorHarness.RIGHT, "turn right", () -> seq() == 0);

        hold(EmulatorHarness.UP, "jump", () -> seq() == 9 && playerInt("posY") < floor - 8);
        emu.waitUntil("landed", 5000, () -> seq() == 0 && playerInt("posY") == floor);

        hold(EmulatorHarness.FIRE, "punch", () -> seq() == 18);
        assertTrue((Boolean) game(player + ".currentFrame.hasHurtBoxes"));
        waitSeq(0);

        int webFluid = playerInt("energyLimit");
        hold('9', "web strike", () -> seq() == 25 && (Boolean) game(player + ".hopping"));
        waitSeq(0);
        assertEquals(webFluid - 3, playerInt("energyLimit"));

        // in the air, right casts a web and swings on it
        int swingX = playerInt("posX");
        hold(EmulatorHarness.UP, "jump", () -> seq() == 9);
        hold(EmulatorHarness.RIGHT, "web up and right", () -> seq() == 12);
        emu.waitUntil("swing right", 5000, () -> seq() == 13 && playerInt("posX") > swingX);
        waitSeq(0);
        assertEquals(floor, playerInt("posY"));

        // beside a wall, up climbs it
        walkUntilBlocked(EmulatorHarness.RIGHT);
        waitSeq(0);
        hold(EmulatorHarness.UP, "on the wall", () -> seq() == 7);
        assertEquals("[]", emu.errors().toString());
    }

    @Test
    public void rivalMoves() {
        startToMenu();
        startStage(1);
        int x = playerInt("posX"), floor = playerInt("posY");
        hold(EmulatorHarness.RIGHT, "walk right", () -> seq() == 1 && playerInt("posX") > x + 4);
        waitSeq(0);
        hold(EmulatorHarness.LEFT, "turn left", () -> seq() == 28);
        hold(EmulatorHarness.RIGHT, "turn right", () -> seq() == 0);

        // holding up charges the jump; letting go jumps the higher
        hold(EmulatorHarness.UP, "charged", () -> seq() == 12 && playerInt("climbCount") == 16);
        emu.waitUntil("jumped high", 5000, () -> seq() == 9 && playerInt("posY") < floor - 40);
        emu.waitUntil("landed", 5000, () -> seq() == 0 && playerInt("posY") == floor);

        hold(EmulatorHarness.FIRE, "punch", () -> seq() == 17);
        assertTrue((Boolean) game(player + ".currentFrame.hasHurtBoxes"));
        waitSeq(0);

        int limit = playerInt("energyLimit");
        hold('9', "tentacle strike", () -> seq() == 24 && (Boolean) game(player + ".trailing"));
        waitSeq(0);
        assertEquals(limit - 3, playerInt("energyLimit"));

        // beside a wall, up climbs it, and left leaps off it along an arc
        walkUntilBlocked(EmulatorHarness.RIGHT);
        waitSeq(0);
        hold(EmulatorHarness.UP, "on the wall", () -> seq() == 7);
        int wallX = playerInt("posX");
        hold(EmulatorHarness.LEFT, "leap left", () -> seq() == 38 && playerInt("posX") < wallX - 12);
        assertEquals("[]", emu.errors().toString());
    }
}
