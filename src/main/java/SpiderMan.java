import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class SpiderMan extends MIDlet {

    private boolean firstStart = true;
    private Canvas canvas = null;
    private boolean started = false;
    Display display;
    private GameView game;

    public SpiderMan() {
        display = Display.getDisplay(this);
    }
    public final void startApp() throws MIDletStateChangeException {
        if (firstStart) {
            if (this.canvas == null) {
                this.canvas = SplashCanvas.createSplash(this);
            }
            display.setCurrent(this.canvas);
        } else {
            if (started) {
                game.setPaused(false);
                // Setting the shown canvas again would have the host hide it once more.
                if (display.getCurrent() != this.game) {
                    display.setCurrent(this.game);
                }
            } else {
                started = true;
                game.startGame();
                display.setCurrent(this.game);
            }
            // Drops the splash reference so the garbage collector can reclaim it and its images.
            canvas = null;
            System.gc();
        }
    }

    public final void initGame() {
        this.canvas = null;
        System.gc();
        this.game = new GameView(this);
        this.firstStart = false;
    }

    protected final void pauseApp() {
        if (game != null) {
            game.setPaused(true);
        }
    }

    protected final void destroyApp(boolean unconditional) {
        game = null;
        System.gc();
        canvas = SplashCanvas.createCopyright(this, "WEBSITE.EXAMPLE", "");
        Display.getDisplay(this).setCurrent(canvas);
        System.out.println("call destroyApp");
    }
}
