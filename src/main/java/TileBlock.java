/**
 * Fixed room for 20 positions; count plus added tiles must stay within 20.
 */
public final class TileBlock {
    byte count;
    int[] tileXs = new int[20];
    int[] tileYs = new int[20];
    // the map records this layout owns, and the type and map of each position
    byte mapCount;
    byte[] mapIds = new byte[1];
    byte[] objectTypes = new byte[20];
    byte[] objectMapIds = new byte[20];
}
