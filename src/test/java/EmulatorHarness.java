import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.Common;
import org.microemu.app.launcher.Launcher;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.app.util.MIDletThread;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.J2SEMutableImage;
import org.microemu.log.Logger;
import org.microemu.log.LoggerAppender;
import org.microemu.log.LoggingEvent;
import org.microemu.util.MemoryRecordStoreManager;
import org.microemu.util.RecordStoreImpl;

/**
 * Runs a MIDlet suite (JAD or JAR) in MicroEmulator 2.0.4, in this JVM and without a window, the way
 * org.microemu.app.Headless does: the MIDlet's classes come only from the JAR, through MicroEmulator's
 * MIDletClassLoader. One emulator at a time per JVM (MicroEmulator keeps its state in static fields):
 * call stop() (e.g. in an @After) before starting the next one.
 *
 *   EmulatorHarness emu = new EmulatorHarness();          // fresh in-memory record stores
 *   emu.putRecord("saveSpider", bytes);                   // optional: pre-seed RMS
 *   emu.start(new File("target/WebGame.jad"));
 *   emu.waitUntil("intro over", 15000, () -> emu.intField("GameView", "instance.state") == 3);
 *   emu.key(EmulatorHarness.FIRE);
 *   BufferedImage screen = emu.screenshot();
 *   emu.stop();
 */
public class EmulatorHarness {

    /** Key codes of MicroEmulator's default device; getGameAction maps UP..FIRE to Canvas.UP..FIRE. */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    /** A condition to wait for; fields may be read in it (a Java 8 lambda will do). */
    public interface Condition {
        boolean holds() throws Exception;
    }

    private final MemoryRecordStoreManager rms;
    private final NoUiDisplayComponent displayComponent = new NoUiDisplayComponent();
    private J2SEInputMethod inputMethod;
    private Timer releaseTimer; // the input method's timer that delivers key releases 50 ms late
    private MIDlet midlet;
    private volatile boolean destroyed;
    private final List<String> errors = new ArrayList<String>();
    private int screenWidth, screenHeight;

    private static EmulatorHarness running;
    private static PrintStream console; // System.err before start()

    /**
     * Collects errors() from: MicroEmulator's Logger (errors, the MIDlet's System.err and printStackTrace()),
     * exceptions that end a MIDlet thread (MicroEmulator logs them only at debug level), and exceptions
     * printed on System.err by MicroEmulator itself (e.g. one thrown by Canvas.paint, which Display catches).
     * Debug lines and the per-class "Loading MIDlet class" warnings are not printed.
     */
    private static synchronized void captureErrors() {
        if (console == null) {
            console = System.err;
            Logger.removeAllAppenders(); // the default StdOutAppender prints every DEBUG line
            Logger.addAppender(logAppender());
        }
        System.setErr(new PrintStream(new OutputStream() {
            private final StringBuilder line = new StringBuilder();

            public synchronized void write(int b) {
                console.write(b);
                if (b != '\n') {
                    line.append((char) b);
                    return;
                }
                String l = line.toString().trim();
                line.setLength(0);
                // the first line of a stack trace; no sound device (CI, Docker) is not the MIDlet's error
                if ((l.startsWith("Exception in thread") || l.matches("([\\w$]+\\.)+[\\w$]*(Exception|Error)(: .*)?"))
                        && !l.startsWith("javax.sound.")) {
                    error(l);
                }
            }
        }, true));
    }

    private static LoggerAppender logAppender() {
        return new LoggerAppender() {
            public void append(LoggingEvent e) {
                String m = e.getMessage() == null ? "" : e.getMessage();
                boolean threadDied = "MIDletThread throws".equals(m) && e.getThrowable() != null
                        && !(e.getThrowable() instanceof ThreadDeath); // ThreadDeath: from stop()
                if (e.getLevel() == LoggingEvent.ERROR || threadDied) {
                    error(m + (e.getThrowable() == null ? "" : ": " + e.getThrowable()));
                }
                if ((e.getLevel() >= LoggingEvent.INFO || threadDied) && !m.startsWith("Loading MIDlet class")
                        && !m.startsWith("wait thread")) {
                    console.println("[microemu] " + m + (e.hasData() ? " [" + e.getFormatedData() + "]" : ""));
                    if (e.getThrowable() != null) {
                        e.getThrowable().printStackTrace(console);
                    }
                }
            }
        };
    }

    private static synchronized void error(String message) {
        if (running != null) {
            running.errors.add(message);
        }
    }

    /** An emulator with fresh, empty in-memory record stores. */
    public EmulatorHarness() {
        this(new MemoryRecordStoreManager());
    }

    /** An emulator using the given record stores (e.g. those of an earlier run, to test a restart). */
    public EmulatorHarness(MemoryRecordStoreManager rms) {
        this.rms = rms;
    }

    /** Before start(): a device whose full screen is width x height (e.g. 128x128) instead of 176x220. */
    public EmulatorHarness screenSize(int width, int height) {
        screenWidth = width;
        screenHeight = height;
        return this;
    }

    // ------------------------------------------------------------------ start / stop

    /** Starts the first MIDlet (MIDlet-1) of a .jad or .jar file, as the Headless host does. */
    public EmulatorHarness start(File jadOrJar) {
        if (!jadOrJar.isFile()) {
            throw new IllegalArgumentException("No such file: " + jadOrJar.getAbsolutePath());
        }
        synchronized (EmulatorHarness.class) {
            if (running != null) {
                throw new IllegalStateException("stop() the running emulator first: one at a time per JVM");
            }
            running = this;
            captureErrors();
        }
        inputMethod = new J2SEInputMethod();
        releaseTimer = (Timer) read(J2SEInputMethod.class, inputMethod, "keyReleasedDelayTimer");
        final DeviceDisplay[] deviceDisplay = new DeviceDisplay[1];
        final FontManager fontManager = new J2SEFontManager();
        EmulatorContext context = new EmulatorContext() {
            public DisplayComponent getDisplayComponent() {
                return displayComponent;
            }

            public InputMethod getDeviceInputMethod() {
                return inputMethod;
            }

            public DeviceDisplay getDeviceDisplay() {
                return deviceDisplay[0];
            }

            public FontManager getDeviceFontManager() {
                return fontManager;
            }

            public InputStream getResourceAsStream(String name) {
                return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
            }

            public boolean platformRequest(String url) {
                return false;
            }
        };
        deviceDisplay[0] = new J2SEDeviceDisplay(context);

        Common common = new Common(context) {
            public void notifyDestroyed(MIDletContext c) { // MIDlet.notifyDestroyed() arrives here
                if (c != null && !(c.getMIDlet() instanceof Launcher)) {
                    destroyed = true;
                }
                super.notifyDestroyed(c);
            }
        };
        common.setRecordStoreManager(rms);
        List<String> params = new ArrayList<String>();
        if (screenWidth > 0) { // MicroEmulator's resizable device, same keys as the default one
            params.add("--resizableDevice");
            params.add(String.valueOf(screenWidth));
            params.add(String.valueOf(screenHeight));
        } else {
            params.add("--device"); // a new device bound to this context, also when an earlier run left one
            params.add(DeviceImpl.DEFAULT_LOCATION);
        }
        params.add(jadOrJar.getAbsolutePath());
        common.initParams(params, new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false),
                J2SEDevice.class);
        common.initMIDlet(true); // loads the suite with a new MIDletClassLoader and calls startApp()

        MIDlet m = MIDletBridge.getCurrentMIDlet();
        if (m == null || m instanceof Launcher) {
            throw new IllegalStateException("MIDlet did not start from " + jadOrJar + ": " + errors());
        }
        midlet = m;
        sync(); // let the setCurrent() of startApp() take effect
        return this;
    }

    /** Destroys the MIDlet (destroyApp(true), as the host does on exit) and cleans up for the next start(). */
    public void stop() {
        synchronized (EmulatorHarness.class) {
            if (running != this) {
                return;
            }
        }
        try {
            MIDletContext c = midlet == null ? null : MIDletBridge.getMIDletContext(midlet);
            if (c != null && c.getMIDletAccess() != null) {
                c.getMIDletAccess().destroyApp(true);
            }
            MIDletAccess current = MIDletBridge.getMIDletAccess(); // the Launcher, after notifyDestroyed
            if (current != null) {
                current.destroyApp(true);
            }
        } catch (Throwable t) {
            console.println("EmulatorHarness: destroyApp: " + t);
        } finally {
            if (releaseTimer != null) {
                releaseTimer.cancel();
                inputMethod.dispose();
            }
            stopMIDletThreads(3000);
            MIDletBridge.clear();
            MIDletBridge.setCurrentMIDlet(null);
            synchronized (EmulatorHarness.class) {
                running = null;
                System.setErr(console);
            }
        }
    }

    /** Waits for the MIDlet's threads to end; after timeoutMs, interrupts and finally stops them. */
    private static void stopMIDletThreads(long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        for (int round = 0; round < 3; round++) {
            boolean alive = false;
            for (Thread t : Thread.getAllStackTraces().keySet()) {
                if (t instanceof MIDletThread && t.isAlive()) {
                    alive = true;
                    if (round == 0) {
                        try {
                            t.join(Math.max(1, end - System.currentTimeMillis()));
                        } catch (InterruptedException e) {
                            return;
                        }
                    } else if (round == 1) {
                        t.interrupt();
                    } else {
                        console.println("EmulatorHarness: stopping MIDlet thread " + t.getName());
                        try {
                            Thread.class.getMethod("stop").invoke(t);
                        } catch (Exception e) {
                            console.println("EmulatorHarness: cannot stop " + t.getName() + ": " + e);
                        }
                    }
                }
            }
            if (!alive) {
                return;
            }
            if (round == 1) {
                sleep(500);
            }
        }
    }

    // ------------------------------------------------------------------ state

    /** True once the MIDlet called notifyDestroyed(). */
    public boolean isDestroyed() {
        return destroyed;
    }

    /** Errors seen since start(): see captureErrors(). */
    public List<String> errors() {
        synchronized (EmulatorHarness.class) {
            return new ArrayList<String>(errors);
        }
    }

    public Display display() {
        return Display.getDisplay(midlet);
    }

    public Displayable current() {
        return display().getCurrent();
    }

    // ------------------------------------------------------------------ reflection on the MIDlet's objects

    /** A class of the suite, as loaded by the MIDlet's class loader (the same class the MIDlet uses). */
    public Class<?> gameClass(String name) {
        try {
            return Class.forName(name, false, midlet.getClass().getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** Follows a dotted field path from a static field: field("GameView", "instance.state"). Null on the way gives null. */
    public Object field(String className, String path) {
        String[] names = path.split("\\.");
        Object value = read(gameClass(className), null, names[0]);
        for (int i = 1; i < names.length && value != null; i++) {
            value = read(value.getClass(), value, names[i]);
        }
        return value;
    }

    /** Follows a dotted field path from an object. */
    public Object fieldOf(Object target, String path) {
        Object value = target;
        for (String name : path.split("\\.")) {
            if (value == null) {
                return null;
            }
            value = read(value.getClass(), value, name);
        }
        return value;
    }

    /** field(...) as an int (byte, short, char and int fields). */
    public int intField(String className, String path) {
        Object v = field(className, path);
        if (v == null) {
            throw new IllegalStateException(className + "." + path + " is null");
        }
        return v instanceof Character ? ((Character) v).charValue() : ((Number) v).intValue();
    }

    /** Sets a static field (path "instance.score") or, with a dotted path, a field of the object it leads to. */
    public void setField(String className, String path, Object value) {
        int dot = path.lastIndexOf('.');
        Object owner = dot < 0 ? null : field(className, path.substring(0, dot));
        Class<?> c = dot < 0 ? gameClass(className) : owner.getClass();
        try {
            findField(c, path.substring(dot + 1)).set(owner, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Object read(Class<?> c, Object target, String name) {
        try {
            return findField(c, name).get(target);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Field findField(Class<?> c, String name) {
        for (Class<?> k = c; k != null; k = k.getSuperclass()) {
            try {
                Field f = k.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // try the superclass
            }
        }
        throw new IllegalArgumentException("No field " + name + " in " + c.getName());
    }

    // ------------------------------------------------------------------ keys

    /** Presses a key as a device button does (J2SEInputMethod.buttonPressed, as a click on the skin). */
    public void pressKey(int keyCode) {
        J2SEButton b = button(keyCode);
        inputMethod.buttonPressed(b, b == null ? (char) keyCode : '\0');
    }

    /** Releases a key; the default device delivers keyReleased 50 ms later (it has repeat events). */
    public void releaseKey(int keyCode) {
        J2SEButton b = button(keyCode);
        inputMethod.buttonReleased(b, b == null ? (char) keyCode : '\0');
    }

    /** Press, hold ~holdMs, release, and wait until the Canvas has handled both events. */
    public void key(int keyCode, long holdMs) {
        pressKey(keyCode);
        sleep(holdMs);
        releaseKey(keyCode);
        sync();
    }

    public void key(int keyCode) {
        key(keyCode, 60);
    }

    private static J2SEButton button(int keyCode) {
        for (Object o : DeviceFactory.getDevice().getButtons()) {
            if (((J2SEButton) o).getKeyCode() == keyCode) {
                return (J2SEButton) o;
            }
        }
        return null;
    }

    // ------------------------------------------------------------------ event thread, waiting

    /** Runs r on the emulator's event thread (between paints and key events) and waits for it. */
    public void onEventThread(final Runnable r) {
        MIDletContext c = MIDletBridge.getMIDletContext(midlet);
        MIDletAccess a = c != null ? c.getMIDletAccess() : MIDletBridge.getMIDletAccess(); // Launcher once ended
        DisplayAccess da = a == null ? null : a.getDisplayAccess();
        if (da == null) {
            r.run();
            return;
        }
        final CountDownLatch done = new CountDownLatch(1);
        final Throwable[] failure = new Throwable[1];
        da.getDisplay().callSerially(new Runnable() {
            public void run() {
                try {
                    r.run();
                } catch (Throwable t) {
                    failure[0] = t;
                } finally {
                    done.countDown();
                }
            }
        });
        try {
            if (!done.await(10, TimeUnit.SECONDS)) {
                throw new IllegalStateException("event thread busy for 10 s");
            }
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
        if (failure[0] != null) {
            throw new IllegalStateException(failure[0]);
        }
    }

    /** Waits until events queued so far (including the delayed key releases) have been handled. */
    public void sync() {
        final CountDownLatch released = new CountDownLatch(1); // runs after releases scheduled before it
        releaseTimer.schedule(new TimerTask() {
            public void run() {
                released.countDown();
            }
        }, 60);
        try {
            released.await(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
        onEventThread(new Runnable() {
            public void run() {
            }
        });
    }

    /** Polls every 20 ms until c holds; throws AssertionError after timeoutMs. Exceptions in c count as false. */
    public void waitUntil(String what, long timeoutMs, Condition c) {
        long end = System.currentTimeMillis() + timeoutMs;
        Throwable last = null;
        while (true) {
            try {
                if (c.holds()) {
                    return;
                }
            } catch (Throwable t) {
                last = t;
            }
            if (System.currentTimeMillis() > end) {
                AssertionError e = new AssertionError("Timed out after " + timeoutMs + " ms waiting for: " + what);
                if (last != null) {
                    e.initCause(last);
                }
                throw e;
            }
            sleep(20);
        }
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    // ------------------------------------------------------------------ screen

    /** A copy of the device screen as last painted (176x220 for the default device), taken on the event thread. */
    public BufferedImage screenshot() {
        final BufferedImage[] copy = new BufferedImage[1];
        onEventThread(new Runnable() {
            public void run() {
                J2SEMutableImage screen = (J2SEMutableImage) displayComponent.getDisplayImage();
                if (screen != null) {
                    copy[0] = new BufferedImage(screen.getWidth(), screen.getHeight(), BufferedImage.TYPE_INT_RGB);
                    Graphics g = copy[0].getGraphics();
                    g.drawImage(screen.getImage(), 0, 0, null);
                    g.dispose();
                }
            }
        });
        if (copy[0] == null) {
            throw new IllegalStateException("nothing painted yet");
        }
        return copy[0];
    }

    /** Asks the current Displayable to repaint and waits for the paint. */
    public void repaint() {
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().repaint();
        sync();
    }

    // ------------------------------------------------------------------ lifecycle as the host drives it

    /** What MicroEmulator's window does when minimized: MIDletAccess.pauseApp(). */
    public void pauseApp() {
        MIDletBridge.getMIDletAccess(midlet).pauseApp();
    }

    /** What MicroEmulator's window does when restored: MIDletAccess.startApp(). */
    public void resumeApp() {
        try {
            MIDletBridge.getMIDletAccess(midlet).startApp();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The current Displayable's hideNotify(), on the event thread, as Display does when another screen covers it. */
    public void hideNotify() {
        notify("hideNotify");
    }

    private void notify(final String method) {
        onEventThread(new Runnable() {
            public void run() {
                Displayable d = current(); // read here: setCurrent() completes on this thread
                if (d == null) {
                    throw new IllegalStateException("no current Displayable");
                }
                try {
                    java.lang.reflect.Method m = Displayable.class.getDeclaredMethod(method, Display.class);
                    m.setAccessible(true);
                    m.invoke(d, display());
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }
        });
    }

    // ------------------------------------------------------------------ record stores

    public MemoryRecordStoreManager recordStores() {
        return rms;
    }

    /** Adds a record to a record store (created if needed). Use before start(), or while the MIDlet has it closed. */
    public int putRecord(String store, byte[] data) {
        try {
            RecordStore rs = rms.openRecordStore(store, true);
            try {
                return rs.addRecord(data, 0, data.length);
            } finally {
                rs.closeRecordStore();
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** All records of a store, by record id order (deleted ids skipped); null if the store does not exist. */
    public List<byte[]> readRecords(String store) {
        try {
            // shared with the MIDlet: leave its open state alone
            Field f = MemoryRecordStoreManager.class.getDeclaredField("recordStores");
            f.setAccessible(true);
            RecordStoreImpl rs = (RecordStoreImpl) ((Hashtable<?, ?>) f.get(rms)).get(store);
            if (rs == null) {
                return null;
            }
            boolean wasOpen = rs.isOpen();
            rs.setOpen(true);
            try {
                List<byte[]> out = new ArrayList<byte[]>();
                int next = rs.getNextRecordID();
                for (int id = 1; id < next; id++) {
                    try {
                        byte[] r = rs.getRecord(id);
                        out.add(r == null ? new byte[0] : r);
                    } catch (javax.microedition.rms.InvalidRecordIDException deleted) {
                        // skip
                    }
                }
                return out;
            } finally {
                rs.setOpen(wasOpen);
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
