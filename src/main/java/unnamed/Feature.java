package unnamed;

/**
 * One trace: an MS1 precursor feature or an MS2 fragment trace. Frames are positions in the list
 * of MS1 frames (one per DIA cycle); m/z and 1/K0 are bins, relative to a detector's segment
 * while it tracks and absolute afterwards.
 */
public class Feature {
    public int startFrame;
    public int endFrame;
    public int mzLo;
    public int mzHi;
    public int imLo;
    public int imHi;
    public int apexFrame; // 0 means not set yet
    public int initialIntensity;
    public int maxIntensity;
    public int apexMz;
    public int apexIm;
    public int windowIndex;
    public int binIndex;
    public int missCount;
    public int neighborCount;
    public int id;
    public int charge;
    public int[] intensityProfile; // summed intensity per frame from startFrame to endFrame

    public Feature(int startFrame, int endFrame, int mzLo, int mzHi, int imLo, int imHi, int apexFrame,
                   int initialIntensity, int apexMz, int apexIm, int windowIndex) {
        this.startFrame = startFrame;
        this.endFrame = endFrame;
        this.mzLo = mzLo;
        this.mzHi = mzHi;
        this.imLo = imLo;
        this.imHi = imHi;
        this.apexFrame = apexFrame;
        this.initialIntensity = initialIntensity;
        this.apexMz = apexMz;
        this.apexIm = apexIm;
        this.windowIndex = windowIndex;
    }

    /** An m/z bin b stands for (b + 1) x the bin size. */
    public double getMz(double mzBinSize) {
        return (apexMz + 1) * mzBinSize;
    }
}
