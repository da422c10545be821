import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * An image pack: the PNG files "/<name>0.png", "/<name>1.png", ... up to the first one missing.
 * The alternate image of an entry is its horizontal mirror.
 */
public final class ImageBank {

    Vector images = new Vector();
    int first;

    final void load(String name) {
        images.removeAllElements();
        first = 0;
        try {
            for (int i = 0; ; i++) {
                images.addElement(Image.createImage("/" + name + i + ".png"));
            }
        } catch (IOException e) {
        }
    }

    /** The entry that getImage(0) returns. */
    final void setIndex(int index) {
        first = index;
    }

    final int getCount() {
        return images.size() - first;
    }

    final Image getImage(int i) {
        return (Image) images.elementAt(first + i);
    }

    final Image getAltImage(int i) {
        Image image = getImage(i);
        return Image.createImage(image, 0, 0, image.getWidth(), image.getHeight(),
                javax.microedition.lcdui.game.Sprite.TRANS_MIRROR);
    }

    final void release() {
        images.removeAllElements();
    }
}
