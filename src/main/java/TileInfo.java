/**
 * One tile of a group. Flag bits 0x01, 0x08, 0x10 and 0x20 set hasPoints, hasBoxes, hasHurtBoxes and
 * hasTags. A count is 0 when its section is absent.
 */
public final class TileInfo {
    public byte xOffset;
    public byte yOffset;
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
    public byte flags;

    public TileInfo(final byte flags) {
        this.flags = flags;
    }
}
