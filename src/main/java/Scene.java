/**
 * Sine and cosine in whole degrees, in pixels: the jump and swing arcs move by the difference
 * between two entries. Any angle is taken modulo 360.
 */
public final class Scene {

    /** The arc radius in pixels. */
    static final int RADIUS = 48;

    int[] sines = new int[360];

    public Scene() {
        for (int i = 0; i < 360; i++) {
            sines[i] = (int) (RADIUS * Math.sin(Math.toRadians(i)));
        }
    }

    final int sin(int deg) {
        return sines[(deg % 360 + 360) % 360];
    }

    final int cos(int deg) {
        return sin(deg + 90);
    }

    final int lookup(int deg) {
        return sin(deg);
    }
}
