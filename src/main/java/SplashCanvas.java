import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDletStateChangeException;

public final class SplashCanvas extends FullCanvas implements Runnable {

    private int width = 128, height = 128;
    private int centerX = width >> 1, centerY = height >> 1;
    /**
     * Bar geometry: the bar is the 22-pixel top strip of barImage, centered horizontally;
     * trailHeight is the part of the image below it, and barEnd lies 10 pixels before its right
     * edge.
     */
    private int barEnd;
    private int barX;
    private int barY;
    private int trailHeight;
    private Image frameImage;
    private Image barImage;
    private String title, subtitle;
    private SpiderMan midlet;
    private final static Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    private int offset = width;
    /**
     * Static, so once createCopyright runs, every instance treats a key press as exit.
     */
    private static boolean copyrightMode = false;

    public final void keyPressed(int keyCode) {
        if (!copyrightMode) {
            // Jumping offset to 0 moves the sweep ahead so the run loop ends sooner.
            offset = 0;
        } else {
            midlet.notifyDestroyed();
        }
    }

    public static final Canvas createSplash(SpiderMan m) {
        SplashCanvas res = new SplashCanvas(m, null, null);
        Thread t = new Thread(res);
        t.start();
        return res;
    }

    public static final Canvas createCopyright(SpiderMan m, String p, String s) {
        SplashCanvas res = new SplashCanvas(m, p, s);
        res.offset = Integer.MIN_VALUE;
        copyrightMode = true;
        Thread t = new Thread(res);
        t.start();
        return res;
    }

    private SplashCanvas(SpiderMan m, String p, String s) {
        try {
            frameImage = Image.createImage("/image/menu/mf0.png");
            barImage = Image.createImage("/image/menu/mf1.png");
        } catch (Exception e) {
        }
        trailHeight = barImage.getHeight() - 22;
        barX = centerX;
        barX -= barImage.getWidth() >> 1;
        barY = centerY - 11;
        barEnd = barX + barImage.getWidth() - 10;
        title = p;
        subtitle = s;
        midlet = m;
    }

    public final void run() {
        if (!copyrightMode) {
            offset = width;
            repaint();
            // Every 80 ms the head moves 10 pixels left, but only while the canvas is shown, so
            // the sweep waits while it is hidden; the sweep ends once offset falls below -centerX.
            while (offset >= -centerX) {
                try {
                    Thread.sleep(80);
                } catch (InterruptedException e) {
                }
                if (isShown()) {
                    repaint(0, barY, width, 22 + trailHeight);
                    offset -= 10;
                }
            }
            long time = System.currentTimeMillis();
            midlet.initGame();
            // The splash stays at least 1 second after the sweep; e.g. if initGame takes 300 ms,
            // the thread sleeps 700 ms more.
            long dt = System.currentTimeMillis() - time;
            if (dt < 1000) {
                try {
                    Thread.sleep(1000 - dt);
                } catch (InterruptedException e) {
                }
            }
            try {
                // With firstStart now false, this call takes the branch that starts the game and
                // shows it.
                midlet.startApp();
            } catch (MIDletStateChangeException e) {
            }
        } else {
            long time = System.currentTimeMillis();
            // Busy-waits for 2 seconds, then reuses keyPressed to end the MIDlet.
            while ((System.currentTimeMillis() - time) < 2000) {
            }
            keyPressed(0);
        }
    }

    public final void paint(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, width, height + 2);
        g.drawImage(frameImage, centerX, centerY, Graphics.VCENTER | Graphics.HCENTER);
        if (title != null) {
            g.setColor(0x00ffffff);
            g.setFont(font);
            // Title and subtitle sit near the bottom: with height 128 their bottoms are at 107 and
            // 115.
            g.drawString(title, centerX, height - (centerY >> 2) - 5, Graphics.HCENTER | Graphics.BOTTOM);
            if (subtitle != null) {
                g.drawString(subtitle, centerX, height - (centerY >> 2) + 3, Graphics.HCENTER | Graphics.BOTTOM);
            }
            if (offset == Integer.MIN_VALUE) {
                g.drawString("Copyright 2005", centerX, centerY >> 2, Graphics.HCENTER | Graphics.TOP);
                g.drawString("Sample Studio Corp.", centerX, (centerY >> 2) + 15, Graphics.HCENTER | Graphics.TOP);
            }
        }
        // The bar band is clipped to 22 pixels; the repaint in run covers the band plus
        // trailHeight.
        g.setClip(0, barY, width, 22);
        // While the head is right of barX, the bar is drawn only from 23 pixels past the head to
        // barEnd, and the image's left 25 pixels are then drawn at offset as the moving head.
        if (offset >= barX) {
            g.clipRect(offset + 23, barY, barEnd - (offset + 23), 22);
            g.drawImage(barImage, centerX, barY, Graphics.TOP | Graphics.HCENTER);
            g.setClip(0, barY, width, 22);
            g.clipRect(offset, barY, 25, 22);

            g.drawImage(barImage, offset, barY, Graphics.TOP | Graphics.LEFT);
        } else if (offset == Integer.MIN_VALUE) {
            g.drawImage(barImage, centerX, barY, Graphics.TOP | Graphics.HCENTER);
        } else if (barX - offset < centerX) {
            g.drawImage(barImage, centerX, barY, Graphics.TOP | Graphics.HCENTER);
            if (trailHeight == 0) {
                // With no lower part to reveal, offset is pushed left by centerX so the run loop
                // ends sooner.
                offset -= centerX;
                return;
            }
            g.setColor(0x00ffffff);
            g.setClip(centerX - (barX - offset), barY + 22, 1 + ((barX - offset) << 1), trailHeight);
            g.fillRect(centerX - (barX - offset), barY + 22, 1, trailHeight);
            g.fillRect(centerX + (barX - offset), barY + 22, 1, trailHeight);
            g.drawImage(barImage, centerX, barY, Graphics.TOP | Graphics.HCENTER);
        } else {
            // Once d reaches centerX, the whole image, bar and lower part, is shown.
            g.setClip(0, barY, width, 22 + trailHeight);
            g.drawImage(barImage, centerX, barY, Graphics.TOP | Graphics.HCENTER);
        }
    }
}
