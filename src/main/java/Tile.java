/**
 * Holds one piece of a tile set as MapLoader.buildTiles fills it: an image index with size, origin
 * and anchor. It can also carry boxes, hurt boxes, points and tags, each with a flag taken from
 * bits of type and a count that is zero when absent.
 */
public final class Tile {

    public byte originX;
    public byte originY;

    // image
    public byte imageIndex;
    public byte width;
    public byte height;
    public byte anchorX;
    public byte anchorY;

    public boolean hasPoints;
    public byte pointCount;
    public byte[] pointX;
    public byte[] pointY;
    public byte[] pointId;

    public boolean hasBoxes;
    public byte boxCount;
    public byte[] boxX;
    public byte[] boxY;
    public byte[] boxW;
    public byte[] boxH;

    public boolean hasHurtBoxes;
    public byte hurtCount;
    public byte[] hurtX;
    public byte[] hurtY;
    public byte[] hurtW;
    public byte[] hurtH;

    public boolean hasTags;
    public byte tagCount;
    public byte[] tags;

    public byte type;

    public Tile(byte p_type) {
        this.type = p_type;
    }
}
