import java.awt.image.BufferedImage;
import java.io.File;

import org.junit.After;

/** Starts the packaged game in MicroEmulator on a 128x128 screen and reads GameView through reflection. */
public abstract class GameTest {

    static final File JAD = new File("target/WebGame.jad");

    EmulatorHarness emu = new EmulatorHarness().screenSize(128, 128);

    @After
    public void stopEmulator() {
        emu.stop();
    }

    /** Starts the MIDlet and waits for the main menu; frames then last 20 ms instead of 100. */
    void startToMenu() {
        emu.start(JAD);
        emu.waitUntil("GameView", 10000, () -> emu.field("GameView", "instance") != null);
        emu.setField("GameView", "frameDelay", 20);
        waitState(3);
    }

    /** The player's field name in GameView for a character. */
    String player;

    /** From the main menu: New game, the character, the mission screen, then play (at 100 ms a frame) with the player landed. */
    void startStage(int character) {
        player = character == 0 ? "spiderman" : "venom";
        press(EmulatorHarness.FIRE);
        if (character == 1) {
            press(EmulatorHarness.DOWN);
        }
        press(EmulatorHarness.FIRE);
        waitState(4);
        press(EmulatorHarness.FIRE);
        waitState(5);
        emu.setField("GameView", "frameDelay", 100); // play at the game's own pace
        emu.waitUntil("player landed", 10000, () -> seq() == 0 && (Boolean) game(player + ".initialized")
                && gameInt(player + ".posY") == gameInt(player + ".lastY") && gameInt(player + ".posY") > 0);
    }

    int seq() {
        return gameInt(player + ".sequenceIndex");
    }

    int playerInt(String field) {
        return gameInt(player + "." + field);
    }

    /** Holds a key down until the condition holds, then lets it go. */
    void hold(int key, String what, EmulatorHarness.Condition condition) {
        emu.pressKey(key);
        emu.waitUntil(what, 5000, condition);
        emu.releaseKey(key);
        emu.sync();
    }

    /** Walks with a key held until the player stops against something. */
    void walkUntilBlocked(int key) {
        final int[] last = {-1, 0};
        hold(key, "blocked", () -> {
            EmulatorHarness.sleep(300);
            int x = playerInt("posX");
            last[1] = x == last[0] ? last[1] + 1 : 0;
            last[0] = x;
            return last[1] == 2;
        });
    }

    void waitSeq(final int sequence) {
        emu.waitUntil("player sequence " + sequence, 5000, () -> seq() == sequence);
    }

    /** Puts the player at a position, as if it had been there since the last frame. */
    void place(int x, int y) {
        emu.onEventThread(() -> {
            setGame(player + ".posX", x);
            setGame(player + ".lastX", x);
            setGame(player + ".posY", y);
            setGame(player + ".lastY", y);
        });
    }

    /** The four little-endian ints from offset in a record. */
    static int readInt(byte[] data, int offset) {
        return data[offset] & 0xff | (data[offset + 1] & 0xff) << 8 | (data[offset + 2] & 0xff) << 16
                | data[offset + 3] << 24;
    }

    /** Calls a game method by name and argument count, on the emulator's event thread. */
    Object call(final Object target, final String name, final Object... args) {
        final Object[] result = new Object[1];
        emu.onEventThread(() -> {
            for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
                for (java.lang.reflect.Method m : c.getDeclaredMethods()) {
                    if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                        m.setAccessible(true);
                        try {
                            result[0] = m.invoke(target, args);
                        } catch (Exception e) {
                            throw new IllegalStateException(e);
                        }
                        return;
                    }
                }
            }
            throw new IllegalArgumentException("no method " + name);
        });
        return result[0];
    }

    Object game(String path) {
        return emu.field("GameView", "instance." + path);
    }

    int gameInt(String path) {
        return emu.intField("GameView", "instance." + path);
    }

    void setGame(String path, Object value) {
        emu.setField("GameView", "instance." + path, value);
    }

    int state() {
        return gameInt("state");
    }

    void waitState(final int state) {
        emu.waitUntil("GameView.state " + state, 30000, () -> state() == state);
    }

    /** Presses a key and waits until the game has drawn a frame after it. */
    void press(int key) {
        emu.key(key);
        emu.repaint();
    }

    /** White pixels in a screen area. */
    int whitePixels(int x, int y, int w, int h) {
        BufferedImage screen = emu.screenshot();
        int n = 0;
        for (int j = y; j < y + h; j++) {
            for (int i = x; i < x + w; i++) {
                if ((screen.getRGB(i, j) & 0xffffff) == 0xffffff) {
                    n++;
                }
            }
        }
        return n;
    }
}
