/**
 * One tile of a group. Flag bits 0x01, 0x08, 0x10 and 0x20 set hasPathC, hasPathA, hasPathB and
 * hasPathD. A count is 0 when its section is absent.
 */
public final class TileInfo {
    public byte xOffset;
    public byte yOffset;
    public byte imageIndex;
    public byte width;
    public byte height;
    public byte verticalOffset;
    public byte frame;
    public boolean hasPathC;
    public byte pathCCount;
    public byte[] pathCX;
    public byte[] pathCY;
    public byte[] pathCFrame;
    public boolean hasPathA;
    public byte pathACount;
    public byte[] pathAX;
    public byte[] pathAY;
    public byte[] pathAWidth;
    public byte[] pathAHeight;
    public boolean hasPathB;
    public byte pathBCount;
    public byte[] pathBX;
    public byte[] pathBY;
    public byte[] pathBWidth;
    public byte[] pathBHeight;
    public boolean hasPathD;
    public byte pathDCount;
    public byte[] pathDFlags;
    public byte flags;

    public TileInfo(final byte flags) {
        this.flags = flags;
    }
}
