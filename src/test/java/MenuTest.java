/*
 * Drives the main menu through the emulator with key presses, then checks the game's fields,
 * screen codes and record stores after each step. It covers Continue and New Game against each
 * character's save record, the two high-score tables, the sound option across a restart, music
 * calls during play, the help and about texts, pause, hiding and exit. Records are seeded with
 * putRecord before startToMenu, so the game finds them when it starts, and are read back with
 * readRecords after the game writes them. Every menu step goes through select, which counts from
 * wherever the cursor stands, so each call depends on the cursor position the previous screen
 * left.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.media.Player;

import org.junit.Test;

/** The main menu's jobs, pause, hiding, and the records behind them. */
public class MenuTest extends GameTest {

    /**
     * Moves the cursor down entry times from where it stands, then fires, so select(0) fires on
     * the current entry; callers count from the top, which holds only while each screen opens with
     * its cursor on the first entry.
     */
    void select(int entry) {
        for (int i = 0; i < entry; i++) {
            press(EmulatorHarness.DOWN);
        }
        press(EmulatorHarness.FIRE);
    }

    @Test
    public void continueResumesTheSavedLevelOrSaysThereIsNone() {
        // Save layout as the asserts below read it: byte 0 is the level index and bytes 1 to 4 the
        // score, low byte first, so 0xe8 + 3 * 256 = 1000; the record goes to the second
        // character's store, leaving the first character nothing to continue.
        emu.putRecord("saveVenom", new byte[] {3, (byte) 0xe8, 3, 0, 0}); // level 3, score 1000
        startToMenu();
        select(1); // Continue
        select(0); // the first character has no save
        // Screen 17 is the notice that there is no save; any key, here '7', dismisses it back to
        // the menu at screen 0.
        assertEquals(17, gameInt("screen"));
        press('7'); // any key
        assertEquals(0, gameInt("screen"));
        select(1);
        select(1); // the second character
        // Waiting for state 4 lets the load finish before level, score and map index are read;
        // levelIndex and level.mapIndex both come from the save's first byte.
        waitState(4);
        assertEquals(3, gameInt("levelIndex"));
        assertEquals(1000, gameInt("score"));
        assertEquals(3, gameInt("level.mapIndex"));
    }

    @Test
    public void newGameOverASaveAsksFirst() {
        // A save for the first character makes New Game ask before starting over; its bytes give
        // level 2 and score 0 + 1 * 256 = 256, and none of this may survive a Yes.
        emu.putRecord("saveSpider", new byte[] {2, 0, 1, 0, 0});
        startToMenu();
        select(0);
        select(0);
        // Screen 16 is the question; RIGHT moves to No, and No must leave the store's single
        // record where it was.
        assertEquals(16, gameInt("screen"));
        press(EmulatorHarness.RIGHT); // No
        press(EmulatorHarness.FIRE);
        assertEquals(0, gameInt("screen"));
        assertEquals(1, emu.readRecords("saveSpider").size());
        select(0);
        select(0);
        assertEquals(16, gameInt("screen"));
        // The question opens on Yes (subCursor 0) again, even though No was the last answer.
        assertEquals(0, gameInt("subCursor"));
        press(EmulatorHarness.FIRE); // Yes
        waitState(4);
        assertEquals(0, gameInt("levelIndex"));
        assertEquals(0, gameInt("score"));
        // Yes starts at level 0 with score 0 and removes the save store itself, so readRecords
        // gives null rather than an empty list.
        assertNull(emu.readRecords("saveSpider"));
    }

    @Test
    public void highScoresShowBothTablesFromTheRecord() {
        // 40 bytes hold two tables of five 4-byte scores, one per character: bytes 0 to 19 for the
        // first and 20 to 39 for the second, which come back as highScores[0..4] and
        // highScores[5..9].
        byte[] table = new byte[40];
        table[0] = 90; // character 0's best
        table[20] = 70; // character 1's best
        emu.putRecord("highscore", table);
        startToMenu();
        // White pixels in the body area are counted while the menu shows; a different count once
        // the table is open shows the table was drawn there.
        int blank = whitePixels(0, 20, 128, 90);
        select(2);
        assertEquals(3, gameInt("screen"));
        assertEquals(90, ((int[]) game("highScores"))[0]);
        assertEquals(70, ((int[]) game("highScores"))[5]);
        assertEquals(0, gameInt("subCursor"));
        assertTrue(whitePixels(0, 20, 128, 90) != blank);
        // LEFT and RIGHT switch subCursor between the two characters' tables, and the right soft
        // key goes back to the menu.
        press(EmulatorHarness.RIGHT);
        assertEquals(1, gameInt("subCursor"));
        press(EmulatorHarness.LEFT);
        assertEquals(0, gameInt("subCursor"));
        press(EmulatorHarness.SOFT_RIGHT);
        assertEquals(0, gameInt("screen"));
    }

    @Test
    public void soundChoiceIsSavedAndReadAtTheNextStart() {
        startToMenu();
        // With no option record the sound starts on, soundOff 0.
        assertEquals(0, gameInt("soundOff")); // no record: on
        select(3);
        assertEquals(4, gameInt("screen"));
        press(EmulatorHarness.RIGHT); // Off
        press(EmulatorHarness.FIRE);
        assertEquals(0, gameInt("screen"));
        assertEquals(1, gameInt("soundOff"));
        // The choice is written straight away as the first byte of the option store's first
        // record, with 1 meaning off.
        assertEquals(1, emu.readRecords("option").get(0)[0]);
        emu.stop();

        // A new harness over the same record stores acts as a restart; the stored option must set
        // soundOff again and open the sound screen with Off selected (subCursor 1).
        emu = new EmulatorHarness(emu.recordStores()).screenSize(128, 128);
        startToMenu();
        assertEquals(1, gameInt("soundOff"));
        select(3);
        assertEquals(1, gameInt("subCursor"));
    }

    @Test
    public void musicPlaysInPlayAndStopsOnPauseAndTransitions() {
        // Each call on the proxy player is logged as its method name plus its first argument, so
        // setLoopCount(200) appears as setLoopCount200; the list is only touched while
        // synchronized on it.
        final List<String> calls = new ArrayList<String>();
        Object player = Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] {Player.class},
                new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        synchronized (calls) {
                            calls.add(method.getName() + (args == null ? "" : args[0]));
                        }
                        // Methods returning int get a boxed 0 and all others null; returning null
                        // for an int method would throw when the proxy unboxes it.
                        return method.getReturnType() == int.class ? Integer.valueOf(0) : null;
                    }
                });
        // The menu is brought up first, then the proxy takes slot 0 of the sound player's players
        // array before the stage starts, so every music call of the stage reaches it.
        startToMenu();
        ((Object[]) emu.field("SoundPlayer", "instance.players"))[0] = player; // in place of the MIDI player
        startStage(0);
        // The loop count of 200 is set before start; from here on the last logged call shows
        // whether music runs: stop on sound off, on pause (state 6) and on quitting to the menu
        // (state 3); start on sound on and on resume (state 5).
        assertTrue(calls.toString(), calls.contains("setLoopCount200"));
        assertEquals("start", calls.get(calls.size() - 1));
        press(EmulatorHarness.SOFT_LEFT); // music off
        assertEquals("stop", calls.get(calls.size() - 1));
        assertEquals(1, gameInt("soundOff"));
        press(EmulatorHarness.SOFT_LEFT); // and on again
        assertEquals("start", calls.get(calls.size() - 1));
        press(EmulatorHarness.SOFT_RIGHT);
        waitState(6);
        assertEquals("stop", calls.get(calls.size() - 1));
        press(EmulatorHarness.SOFT_RIGHT);
        waitState(5);
        assertEquals("start", calls.get(calls.size() - 1));
        press(EmulatorHarness.SOFT_RIGHT);
        press(EmulatorHarness.DOWN);
        press(EmulatorHarness.FIRE);
        press(EmulatorHarness.FIRE); // quit to the menu
        waitState(3);
        assertEquals("stop", calls.get(calls.size() - 1));
    }

    @Test
    public void helpAndAboutPageThroughTheirTexts() {
        startToMenu();
        select(4);
        assertEquals(5, gameInt("screen"));
        // The paginator instance holds the help text, which must be word 30 of the game's text
        // table and longer than one page so that scrolling can be checked.
        Object text = emu.field("TextPaginator", "instance");
        assertEquals(((String[]) game("text.words"))[30], emu.fieldOf(text, "text"));
        int lines = ((Number) emu.fieldOf(text, "lineCount")).intValue();
        assertTrue(lines > ((Number) emu.fieldOf(text, "linesPerPage")).intValue());
        // Holding DOWN keeps scrolling; waiting for topLine above 2 shows the key repeats rather
        // than stepping only once.
        emu.pressKey(EmulatorHarness.DOWN); // scrolls while held
        emu.waitUntil("scrolled", 5000, () -> ((Number) emu.fieldOf(text, "topLine")).intValue() > 2);
        emu.releaseKey(EmulatorHarness.DOWN);
        // The left soft key jumps between the end and the top; listThumb above 50 is taken as
        // being at the end.
        press(EmulatorHarness.SOFT_LEFT); // to the end
        emu.waitUntil("at the end", 5000, () -> gameInt("listThumb") > 50);
        press(EmulatorHarness.SOFT_LEFT); // and back to the top
        emu.waitUntil("at the top", 5000, () -> ((Number) emu.fieldOf(text, "topLine")).intValue() == 0);
        press(EmulatorHarness.SOFT_RIGHT);
        select(5);
        assertEquals(6, gameInt("screen"));
        // The paginator instance is fetched again for the about screen (6), whose text begins with
        // word 58 and ends with the version.
        String about = (String) emu.fieldOf(emu.field("TextPaginator", "instance"), "text");
        assertTrue(about, about.startsWith(((String[]) game("text.words"))[58]));
        assertTrue(about, about.endsWith(" 1.0.0"));
    }

    @Test
    public void pauseResumesOrQuitsAfterAsking() {
        startToMenu();
        startStage(1);
        press(EmulatorHarness.SOFT_RIGHT);
        waitState(6);
        // In the pause (state 6) elapsedSeconds must stay the same across 1.5 seconds of real
        // time.
        int elapsed = gameInt("elapsedSeconds");
        EmulatorHarness.sleep(1500);
        assertEquals(elapsed, gameInt("elapsedSeconds")); // the clock stops
        press(EmulatorHarness.FIRE); // Resume
        waitState(5);
        press(EmulatorHarness.SOFT_RIGHT);
        // Besides Fire on Resume, the right soft key pressed inside the pause also returns to
        // play.
        press(EmulatorHarness.SOFT_RIGHT); // resumes too
        waitState(5);
        press(EmulatorHarness.SOFT_RIGHT);
        press(EmulatorHarness.DOWN);
        press(EmulatorHarness.FIRE); // Quit: sure?
        // Quit asks first: optionOpen shows the question, and No closes it while staying in state
        // 6.
        assertTrue((Boolean) game("optionOpen"));
        press(EmulatorHarness.RIGHT); // No
        press(EmulatorHarness.FIRE);
        assertFalse((Boolean) game("optionOpen"));
        assertEquals(6, state());
        press(EmulatorHarness.DOWN);
        press(EmulatorHarness.FIRE);
        // The question opens on Yes (subCursor 0) again; Yes returns to the menu, state 3 with
        // screen 0.
        assertEquals(0, gameInt("subCursor"));
        press(EmulatorHarness.FIRE); // Yes
        waitState(3);
        assertEquals(0, gameInt("screen"));
    }

    @Test
    public void hiddenGameComesBackPaused() {
        startToMenu();
        startStage(0);
        // pauseApp must move play into the pause (state 6) and clear active.
        emu.pauseApp(); // the emulator window is minimised
        assertEquals(6, state());
        assertFalse((Boolean) game("active"));
        EmulatorHarness.sleep(4000); // left hidden a while, as a user does
        // After four seconds hidden, resumeApp sets active again but keeps the pause; play
        // continues only after the right soft key, and then the clock must advance.
        emu.resumeApp(); // and restored: SpiderMan.startApp
        emu.sync();
        assertTrue((Boolean) game("active"));
        assertEquals(6, state());
        // repaintPending turning false means the restored pause screen has been drawn.
        emu.waitUntil("redrawn", 5000, () -> !(Boolean) game("repaintPending"));
        press(EmulatorHarness.SOFT_RIGHT);
        waitState(5);
        int elapsed = gameInt("elapsedSeconds");
        emu.waitUntil("the clock runs on", 5000, () -> gameInt("elapsedSeconds") > elapsed);
        // hideNotify during play also enters the pause.
        emu.hideNotify(); // another screen covers the game
        assertEquals(6, state());
    }

    @Test
    public void exitAsksThenShowsTheCopyrightAndEnds() {
        startToMenu();
        // UP from the first entry wraps round to Exit, whose question is screen 21.
        press(EmulatorHarness.UP); // the last entry, Exit
        press(EmulatorHarness.FIRE);
        assertEquals(21, gameInt("screen"));
        press(EmulatorHarness.RIGHT); // No
        press(EmulatorHarness.FIRE);
        assertEquals(0, gameInt("screen"));
        press(EmulatorHarness.UP);
        press(EmulatorHarness.FIRE);
        assertEquals(0, gameInt("subCursor")); // opens on Yes again
        press(EmulatorHarness.FIRE);
        // Yes shows the splash canvas again, and the MIDlet must then be destroyed within 10
        // seconds.
        assertEquals("SplashCanvas", emu.current().getClass().getName());
        emu.waitUntil("MIDlet ended", 10000, () -> emu.isDestroyed());
    }

    @Test
    public void emptyOrMissingRecordsCountAsNoData() throws Exception {
        for (String store : new String[] {"saveSpider", "option", "highscore"}) {
            // Each store exists but holds no record; the game must treat this like no store: sound
            // on, all ten high scores 0, and no save for the first character.
            emu.recordStores().openRecordStore(store, true).closeRecordStore(); // empty
        }
        startToMenu();
        assertEquals(0, gameInt("soundOff"));
        assertEquals("[0, 0, 0, 0, 0, 0, 0, 0, 0, 0]", java.util.Arrays.toString((int[]) game("highScores")));
        select(1);
        select(0);
        assertEquals(17, gameInt("screen")); // an empty save is no save
        // Fire dismisses the notice; the second character's store was never created, which must
        // also count as no save.
        press(EmulatorHarness.FIRE);
        select(1);
        select(1);
        assertEquals(17, gameInt("screen")); // nor is a missing one
    }

    @Test
    public void highScoreTableKeepsTheBestFiveAndEachRecordItsLastWrite() {
        // Five scores for the first character go into 4-byte slots, low byte then next byte, for
        // example 500 = 0xf4 + 1 * 256; table[20] = 9 is the second character's best and must come
        // through untouched.
        byte[] table = new byte[40];
        int[] scores = {500, 400, 300, 200, 100};
        for (int i = 0; i < 5; i++) {
            table[4 * i] = (byte) scores[i];
            table[4 * i + 1] = (byte) (scores[i] >> 8);
        }
        table[20] = 9;
        emu.putRecord("highscore", table);
        startToMenu();
        startStage(0);
        setGame("score", 350);
        // With the clock one second short of 360 it runs out at once, ending the game in state 8
        // and entering 350 into the first character's table.
        setGame("elapsedSeconds", 359); // the clock runs out
        waitState(8);
        List<byte[]> records = emu.readRecords("highscore");
        assertEquals(1, records.size());
        int[] saved = new int[6];
        for (int i = 0; i < 6; i++) {
            saved[i] = readInt(records.get(0), 4 * i);
        }
        // 350 lands after 400, the old 100 falls off, and slot 5, the second table's first, keeps
        // 9; a single record shows the store was overwritten, not appended to.
        assertEquals("[500, 400, 350, 300, 200, 9]", java.util.Arrays.toString(saved));
    }
}
