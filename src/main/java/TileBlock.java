/**
 * Fixed room for 20 positions; count plus added tiles must stay within 20.
 */
public final class TileBlock {
    byte count;
    int[] tileXs = new int[20];
    int[] tileYs = new int[20];
}
