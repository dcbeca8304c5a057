/*
 * Holds one camera status report as six final fields set once by the constructor; pbyData keeps
 * the caller's array reference, so later writes to that array still show here.
 */
package tortenia.com.GPCamLib;

public final class CmdResult {
    public final int i32CMDID;
    public final int i32CMDIndex;
    public final int i32DataSize;
    public final int i32Mode;
    public final int i32Type;
    public final byte[] pbyData;

    public CmdResult(int i32CMDIndex, int i32Type, int i32Mode, int i32CMDID, int i32DataSize, byte[] pbyData) {
        this.i32CMDIndex = i32CMDIndex;
        this.i32Type = i32Type;
        this.i32Mode = i32Mode;
        this.i32CMDID = i32CMDID;
        this.i32DataSize = i32DataSize;
        this.pbyData = pbyData;
    }
}
