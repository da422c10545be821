// Stand-in for the Nokia UI class com.nokia.mid.ui.FullCanvas, which no registry serves: a plain
// full-screen MIDP 2.0 Canvas, with only what this program uses.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
