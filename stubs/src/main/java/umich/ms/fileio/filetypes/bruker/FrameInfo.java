/* Stand-in for the Batmass-IO data layer, written from its callers in this project. */
package umich.ms.fileio.filetypes.bruker;

/** One row of the Frames table: its id and MS level (1 for MsMsType 0, else 2). */
public class FrameInfo {
    private final int frameId;
    private final int msLevel;

    FrameInfo(int frameId, int msLevel) {
        this.frameId = frameId;
        this.msLevel = msLevel;
    }

    public int getFrameId() {
        return frameId;
    }

    public int getMsLevel() {
        return msLevel;
    }
}
