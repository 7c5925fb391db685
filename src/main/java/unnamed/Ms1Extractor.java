/*
 * Finds MS1 features for each isolation window of the first DIA cycle. extract reads the isolation
 * ranges of that cycle's MS2 frames and rounds them to m/z and 1/K0 bin indices. It hands these
 * bounds, with the MS1 frame ids, to TdfIsolationIndex, which supplies the windows and the
 * features keyed by window. writeResults then prints the features as a table, turning bins back
 * into m/z and 1/K0 and apex positions into retention times. extract must run first; before that
 * both collections are empty and writeResults writes only the header.
 */
package unnamed;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;

import umich.ms.datatypes.scan.IScan;
import umich.ms.datatypes.scan.props.PrecursorInfo;
import umich.ms.fileio.filetypes.bruker.BrukerTdfFileBase;

/**
 * Standard diaPASEF counterpart of the SynchroPASEF isolation index: MS1 features are tracked in
 * MS1 frames, one bin per isolation window of the first cycle.
 */
public class Ms1Extractor {
    private final String dataFilePath;
    /**
     * Width of one m/z bin; a bound is its m/z divided by this and rounded, e.g. 500.004 with 0.01
     * gives bin 50000.
     */
    private final double mzBinSize;
    /**
     * Width of one 1/K0 bin; bounds are rounded to it, and writeResults multiplies an apex bin by
     * it to get 1/K0 back.
     */
    private final double imBinSize;
    private final int scansPerFrame;
    private final ArrayList<Integer> ms1FrameIds;
    private final ArrayList<Integer> ms2FrameIds;
    /**
     * Looked up by a feature's apex frame, which is an MS1 position rather than a frame id, so it
     * needs one entry per MS1 frame.
     */
    private final ArrayList<Double> retentionTimes;
    private final String workDir;
    private final int windowSize;
    private final int minCells;
    private final int threads;
    /**
     * Both collections are replaced wholesale by extract, and the getters hand out these same
     * objects.
     */
    private ArrayList<IsolationWindow> isolationWindows = new ArrayList<>();
    private HashMap<IsolationWindow, ArrayList<Feature>> features = new HashMap<>();

    public Ms1Extractor(String dataFilePath, double mzBinSize, double imBinSize, int scansPerFrame, ArrayList<Integer> ms1FrameIds,
                        ArrayList<Integer> ms2FrameIds, ArrayList<Double> retentionTimes, String workDir, int windowSize,
                        int minCells, int threads) {
        this.dataFilePath = dataFilePath;
        this.mzBinSize = mzBinSize;
        this.imBinSize = imBinSize;
        this.scansPerFrame = scansPerFrame;
        this.ms1FrameIds = ms1FrameIds;
        this.ms2FrameIds = ms2FrameIds;
        this.retentionTimes = retentionTimes;
        this.workDir = workDir;
        this.windowSize = windowSize;
        this.minCells = minCells;
        this.threads = threads;
    }

    public void extract() {
        ArrayList<int[]> bounds = new ArrayList<>();
        BrukerTdfFileBase tdf = new BrukerTdfFileBase(dataFilePath,
                BrukerTdfFileBase.MS2_REPORTING.FULL_2D_SPECTRUM_EACH_ISOLATION_WINDOW, 1);
        try {
            // The first cycle's MS2 frames are the first run of consecutive MS2 frame ids, the same
            // frames and binning DiaFeatureDetector.loadFrames uses, so its windows equal these.
            int previous = ms2FrameIds.get(0);
            for (int frameId : ms2FrameIds) {
                // A jump of more than one id ends the first cycle, e.g. ids 2, 3, 4, 6 read frames
                // 2 to 4 and stop at 6.
                if (frameId - previous > 1) {
                    break;
                }
                // Each scan of the frame adds one bound from its first isolation range, as {mzLo,
                // mzHi, imLo, imHi} in bin indices.
                for (IScan scan : tdf.readFrame(frameId, false)) {
                    PrecursorInfo.IsolationRange2D range = scan.getPrecursor().getIsolationRanges().get(0);
                    bounds.add(new int[]{(int) Math.round(range.mzLo / mzBinSize), (int) Math.round(range.mzHi / mzBinSize),
                            (int) Math.round(range.imLo / imBinSize), (int) Math.round(range.imHi / imBinSize)});
                }
                previous = frameId;
            }
        } finally {
            // The reader is closed even when reading a frame throws.
            tdf.close();
        }
        // Spectrum indices are the MS1 frames, so feature frames are MS1 positions (cycles). The
        // bins come back as windows in the order read.
        TdfIsolationIndex index = new TdfIsolationIndex(dataFilePath, mzBinSize, imBinSize, scansPerFrame, ms1FrameIds,
                windowSize, minCells, threads, bounds);
        isolationWindows = index.getBins();
        features = index.collectFeatures();
    }

    public ArrayList<IsolationWindow> getIsolationWindows() {
        return isolationWindows;
    }

    public void writeResults() {
        try (BufferedWriter writer = new BufferedWriter(new FileWriter(Paths.get(workDir, "ms1Features.tsv").toString()))) {
            writer.write("window\tmz\tim\tstart_frame\tapex_frame\tend_frame\tapex_rt\tintensity\tneighbors\n");
            for (IsolationWindow window : isolationWindows) {
                // A window with no features writes no rows instead of failing on a null list.
                for (Feature f : features.getOrDefault(window, new ArrayList<>())) {
                    // Columns hold the window's string form, m/z from the feature's bin, 1/K0 as
                    // apex bin times imBinSize (bin 1000 at 0.001 gives 1.0), the start, apex and
                    // end positions, the retention time at the apex position, the maximum
                    // intensity and the neighbour count.
                    writer.write(window + "\t" + f.getMz(mzBinSize) + "\t" + f.apexIm * imBinSize + "\t" + f.startFrame + "\t"
                            + f.apexFrame + "\t" + f.endFrame + "\t" + retentionTimes.get(f.apexFrame) + "\t"
                            + f.maxIntensity + "\t" + f.neighborCount + "\n");
                }
            }
        } catch (IOException e) {
            // Write failures reach the caller unchecked, and ms1Features.tsv may be left partly
            // written.
            throw new UncheckedIOException(e);
        }
    }

    public HashMap<IsolationWindow, ArrayList<Feature>> getFeatures() {
        return features;
    }
}
