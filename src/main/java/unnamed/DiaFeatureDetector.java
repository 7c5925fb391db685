/*
 * Detects intensity traces in the MS2 frames of a Bruker TDF run, one isolation window at a time,
 * and turns matches against supplied candidate features into MS2 scans for an mzML file. The
 * constructor reads the first run of consecutive MS2 frames to get each window's bin bounds and
 * its (frame id, sub-scan) pairs, and samples 20 cycles to count peaks per window. detectFeatures
 * bins each window's spectra into overlapping m/z segments and keeps a per-segment background
 * summed over the latest spectra. It tracks peaks scan by scan in parallel tasks, finalises the
 * traces in collectPeaks and passes them through a KD-tree to the FeatureSearcher. writeTraces and
 * writeMzML write tracesByWindow and scans, which only detectFeatures fills, so they must be
 * called after it.
 */
package unnamed;

import com.google.common.primitives.Ints;

import drabebex.drabeBexMainClass;

import edu.wlu.cs.levy.cg.KDTree;
import edu.wlu.cs.levy.cg.KeyDuplicateException;
import edu.wlu.cs.levy.cg.KeySizeException;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import lombok.SneakyThrows;

import umich.ms.datatypes.lcmsrun.MsSoftware;
import umich.ms.datatypes.scan.IScan;
import umich.ms.datatypes.scan.impl.ScanDefault;
import umich.ms.datatypes.scan.props.Instrument;
import umich.ms.datatypes.scan.props.Polarity;
import umich.ms.datatypes.scan.props.PrecursorInfo;
import umich.ms.datatypes.spectrum.ISpectrum;
import umich.ms.datatypes.spectrum.impl.SpectrumDefault;
import umich.ms.fileio.filetypes.bruker.BrukerTdfFileBase;
import umich.ms.fileio.filetypes.mzml.MZMLWriter;
import umich.ms.util.DoubleRange;

public class DiaFeatureDetector {

    private int windowSize = 1000;  // width of an m/z segment in bins
    /**
     * Passed unchanged to every Detector built in trackPeaksTask.
     */
    private int minCells = 2;
    /**
     * Serves twice: as the count of non-empty spectra that only build the background before
     * tracking begins, and as the least endFrame - startFrame a trace needs to be kept.
     */
    private int minTraceStart = 3;
    /**
     * Number of latest non-empty spectra whose sum forms each segment background once tracking
     * runs; older spectra are subtracted again in detectFeatures.
     */
    private int maxTraceDepth = 3;
    private BrukerTdfFileBase tdfFile;
    /**
     * imScale and mzScale are bin widths: a value divided by its scale and rounded gives its bin,
     * and a bin times its scale gives the value back, as writeTraces and toScan do.
     */
    private double imScale;
    private double mzScale;
    private int threads;
    private double imWindowStart;
    private double imWindowEnd;
    /**
     * mzStart and mzEnd bound the binned m/z range; detectFeatures pads it by 10 bins on each
     * side.
     */
    private double mzStart;
    private double mzEnd;
    /**
     * MS2 frames per acquisition cycle. buildGroups uses it as the modulus, and loadFrames reads
     * this many frames after each sampled ms1FrameIds value.
     */
    private int framesPerCycle;
    /**
     * Number of scans returned for the first MS2 frame, set in buildGroups.
     */
    private int scansPerFrame;

    private boolean filterIsotopes; // keep only traces whose singly or doubly charged mass passes the precursor filter
    private double massTolerance;

    /**
     * Ordered MS2 frame ids; buildGroups assigns them to cycle positions by list index, and
     * writeTraces maps trace scan indices back to frame ids through this list.
     */
    private ArrayList<Integer> ms2FrameIds;
    private ArrayList<Integer> ms1FrameIds;

    /**
     * Filled by detectFeatures with each processed window's kept traces, in absolute bins;
     * writeTraces writes one file per key.
     */
    private HashMap<IsolationWindow, ArrayList<Feature>> tracesByWindow = new HashMap<>();

    private String tdfPath;
    private String outputDir;

    /**
     * windows and windowScans are parallel lists: entry i of each belongs to the same isolation
     * window, and loadFrames replaces both at once.
     */
    private ArrayList<IsolationWindow> windows = new ArrayList<>();
    private ArrayList<ArrayList<Integer[]>> windowScans = new ArrayList<>(); // for each window the (frame id, scan index) pairs

    /**
     * loadFrames puts every window index into either singleWindowIds or traceCounts, never both.
     */
    private ArrayList<Integer> singleWindowIds = new ArrayList<>();

    private HashMap<Integer, Integer> traceCounts = new HashMap<>(); // window index -> peak count relative to the per-thread average

    /**
     * Subtracted from a trace's m/z before multiplying by the charge, giving the neutral mass that
     * precursorFilter checks.
     */
    private final double PROTON_MASS = 1.007276466812;
    private IsotopeFilter precursorFilter;

    private HashMap<IsolationWindow, ArrayList<Feature>> featuresByWindow;
    /**
     * Only windows that are keys here get processed in detectFeatures; each window's list is split
     * among the search tasks.
     */
    private HashMap<IsolationWindow, ArrayList<Feature>> candidatesByWindow;
    private FeatureSearcher searcher;
    /**
     * Indexed by FeatureRecord.rtIndex in toScan.
     */
    private ArrayList<Double> retentionTimes;
    /**
     * Output scans of all windows, appended in window order with ids counting up from 1.
     */
    private ArrayList<IScan> scans = new ArrayList<>();
    private ArrayList<IsolationWindow> isolationWindows;
    private String softwareVersion;

    /**
     * Builds the window layout from the TDF file at construction time; checked exceptions from the
     * reader pass through undeclared because of SneakyThrows.
     */
    @SneakyThrows
    public DiaFeatureDetector(ArrayList<Integer> ms1FrameIds, double mzScale, double imScale, int cycleLength,
                              ArrayList<Integer> ms2FrameIds, int windowSize, int minCells, int minTraceStart,
                              int maxTraceDepth, double imWindowStart, double imWindowEnd, double mzStart, double mzEnd,
                              String tdfPath, String outputPath, int threads, boolean filterIsotopes, double massTolerance,
                              HashMap<IsolationWindow, ArrayList<Feature>> featuresByWindow,
                              HashMap<IsolationWindow, ArrayList<Feature>> candidatesByWindow, FeatureSearcher searcher,
                              ArrayList<Double> retentionTimes, ArrayList<IsolationWindow> isolationWindows, String softwareVersion) {

        this.ms1FrameIds = ms1FrameIds;
        // This reader, opened with the given thread count, serves only buildGroups and loadFrames
        // and is closed before the constructor returns.
        this.tdfFile = new BrukerTdfFileBase(tdfPath, BrukerTdfFileBase.MS2_REPORTING.FULL_2D_SPECTRUM_EACH_ISOLATION_WINDOW, threads);
        this.imScale = imScale;
        this.mzScale = mzScale;
        // cycleLength counts one frame more than the MS2 frames of a cycle. A cycleLength of 1
        // gives 0, and with any MS2 frame ids the modulo in buildGroups then throws
        // ArithmeticException.
        this.framesPerCycle = cycleLength - 1;
        this.ms2FrameIds = ms2FrameIds;
        this.windowSize = windowSize;
        this.minCells = minCells;
        this.minTraceStart = minTraceStart;
        this.maxTraceDepth = maxTraceDepth;
        this.imWindowStart = imWindowStart;
        this.imWindowEnd = imWindowEnd;
        this.mzStart = mzStart;
        this.mzEnd = mzEnd;
        this.tdfPath = tdfPath;
        this.outputDir = outputPath;
        this.threads = threads;
        this.filterIsotopes = filterIsotopes;
        this.massTolerance = massTolerance;
        this.featuresByWindow = featuresByWindow;
        this.candidatesByWindow = candidatesByWindow;
        this.searcher = searcher;
        this.retentionTimes = retentionTimes;
        this.isolationWindows = isolationWindows;
        this.softwareVersion = softwareVersion;

        // Consulted in collectPeaks only when filterIsotopes is set.
        this.precursorFilter = new IsotopeFilter(massTolerance);

        // buildGroups must run first because loadFrames indexes its groups by cycle position. The
        // reader is closed afterwards, also when either throws, and detectFeatures opens its own
        // readers.
        try {
            loadFrames(buildGroups());
        } finally {
            this.tdfFile.close();
        }
    }

    /**
     * Writes one tab-separated file per window in tracesByWindow, named after the window's bin
     * bounds inside outputDir. It reads only what detectFeatures stored, so before that call it
     * writes nothing.
     */
    public void writeTraces() {
        for (IsolationWindow window : this.tracesByWindow.keySet()) {
            int[] windowBounds = window.bounds();
            try {
                BufferedWriter writer = new BufferedWriter(
                        new FileWriter(
                                Paths.get(outputDir, "tracedPeaks_" + Arrays.toString(windowBounds) + ".txt").toString()));
                // Each row holds 19 values; the ninth and tenth are the literal 0, and the
                // eleventh is the span endFrame - startFrame + 1, e.g. 9 for scans 4 to 12.
                writer.write("start_scan\tend_scan\tmz\tim\tmz_start\tmz_end\tim_start\tim_end\t" +
                        "start_rt\tend_rt\tapex_rt\tspan\tstart_index\tend_index\tapexScan\twindow_index\tstart_int\thighest_peak\tints\n");
                for (Feature trace : this.tracesByWindow.get(window)) {
                    // Centres and box edges are stored in bins and multiplied back to m/z and IM
                    // here. The scan indices must be valid positions in ms2FrameIds.
                    writer.write(trace.startFrame + "\t" + trace.endFrame + "\t" + trace.apexMz*mzScale + "\t" +
                            trace.apexIm*imScale + "\t" + trace.mzLo*mzScale + "\t" + trace.mzHi*mzScale + "\t" + trace.imLo*imScale + "\t" +
                            trace.imHi*imScale + "\t" + 0 + "\t" + 0 + "\t" + (trace.endFrame - trace.startFrame + 1) + "\t" +
                            this.ms2FrameIds.get(trace.startFrame) + "\t" + this.ms2FrameIds.get(trace.endFrame) + "\t" +
                            this.ms2FrameIds.get(trace.apexFrame) + "\t" + trace.apexFrame + "\t" +
                            trace.windowIndex + "\t" + trace.initialIntensity + "\t" + trace.maxIntensity + "\t" + Arrays.toString(trace.intensityProfile) + "\n");
                }
                writer.close();
            } catch (Exception e) {
                // A failure on any window prints the stack trace and ends the process with status
                // 1; files already written for earlier windows remain.
                e.printStackTrace();
                System.exit(1);
            }
        }
    }

    /**
     * Runs the tracking pipeline over every window found by loadFrames. All parallel work goes to
     * one fixed pool of threads workers, and every stage waits on all its futures before the next
     * starts, so the stages of one scan never overlap. Checked exceptions from futures and readers
     * pass through via SneakyThrows, and the finally block shuts the pool down.
     */
    @SneakyThrows
    public void detectFeatures() {
                    // Output scan ids continue across windows rather than restarting per window.
                    int scanId = 1;

                    // Example with mzScale 0.01, mzStart 400, mzEnd 1200 and windowSize 1000:
                    // minMzBin 39990, maxMzBin 120010, step 980, nSegments 80020 / 980 + 1 = 82,
                    // and the last segment runs from 119370 to 120370, past maxMzBin. windowSize
                    // must exceed 20, or the step is zero or negative.
                    int minMzBin = (int) (Math.round(mzStart / mzScale) - 10L); // [bin] left segment start
                    int maxMzBin = (int) (Math.round(mzEnd / mzScale) + 10L); // [bin] right segment end

                    // neighbouring m/z segments overlap by 20 bins
                    int nSegments = (maxMzBin - minMzBin) / (windowSize - 20) + 1;
                    int[] segmentStart = new int[nSegments];
                    int[] segmentEnd = new int[nSegments];

                    for (int i = 0; i < nSegments; i++) {
                        segmentStart[i] = minMzBin + (windowSize-20) * i;
                        segmentEnd[i]= segmentStart[i] + windowSize;

                    }
                    // One kernel array is built once and handed to every Detector.
                    float[][] kernel = new GaussianKernel(new double[]{3, 3}, new int[]{5, 11}).getKernel();

                    ExecutorService pool = Executors.newFixedThreadPool(this.threads);
                try {
                    // Segment indices are shuffled and dealt into twice as many groups as threads.
                    // Each group becomes one task per stage, and because the groups are disjoint,
                    // parallel tasks write disjoint entries of backgrounds, backgroundIndices,
                    // spectrumImages, currentTraces and collectedPeaksByRange.
                    ArrayList<ArrayList<Integer>> segmentGroups = partitionIndices(nSegments, this.threads * 2);
                    for (int i = 0; i < windows.size(); i++) {
                        IsolationWindow currentIsolationWindow = windows.get(i);
                        // Windows without candidate features are skipped entirely, spectra
                        // included; tracesByWindow then has no entry for them.
                        if (!candidatesByWindow.containsKey(currentIsolationWindow)) {
                            continue;
                        }
                        int[] windowBounds = currentIsolationWindow.bounds();
                        // bounds[2] and bounds[3] are the window's IM bins from loadFrames.
                        // binSpectrum keeps IM bins from startScan through endScan inclusive, so
                        // IM offsets run from 0 to imHeight.
                        int startScan = windowBounds[2];
                        int endScan = windowBounds[3];
                        int imHeight = endScan - startScan;

                        ArrayList<Integer[]> frameScans = windowScans.get(i);
                        // Every scan position of the window falls into exactly one chunk, and each
                        // chunk is read by its own task.
                        ArrayList<ArrayList<Integer>> chunks = partitionIndices(frameScans.size(), this.threads);
                        ArrayList<int[][][]> binnedSpectra = new ArrayList<>();
                        BinaryImage[] backgrounds = new BinaryImage[nSegments];
                        boolean[][][] backgroundIndices = new boolean[nSegments][][];
                        // Per-segment state carried across all scans of this window; an entry
                        // stays null until its segment first gets a background, a trace list or a
                        // retired trace.
                        LinkedList<Feature>[] currentTraces = new LinkedList[nSegments];
                        ArrayList<Feature>[] collectedPeaksByRange = new ArrayList[nSegments];
                        List<Future<int[][][][]>> workers = new ArrayList<>(this.threads);
                        for (ArrayList<Integer> chunk : chunks) {
                            // Each task opens its own reader with one thread and closes it at the
                            // end. A frame that fails to load, or lacks the requested sub-scan, is
                            // logged and stored as a length-0 array, so positions stay aligned
                            // with frameScans.
                            Callable<int[][][][]> binTask = () -> {
                                BrukerTdfFileBase tdf = new BrukerTdfFileBase(tdfPath, BrukerTdfFileBase.MS2_REPORTING.FULL_2D_SPECTRUM_EACH_ISOLATION_WINDOW, 1);
                                int[][][][] chunkSpectra = new int[chunk.size()][][][];
                                for (int j = 0; j < chunk.size(); j++) {
                                    int scanPosition = chunk.get(j);
                                    Integer[] tuple = frameScans.get(scanPosition);
                                    int currentFrameId = tuple[0];
                                    int currentSubId = tuple[1];
                                    ISpectrum spectrum = null;
                                    try {
                                        spectrum = tdf.readFrame(currentFrameId, true).get(currentSubId).getSpectrum();
                                    } catch (Exception e) {
                                        drabeBexMainClass.log("Error loading frame " + currentFrameId + " scan " + currentSubId + ".", "ERROR");
                                    }
                                    if (spectrum == null) {
                                        chunkSpectra[j] = new int[0][0][0];
                                    } else {
                                        chunkSpectra[j] = binSpectrum(spectrum, nSegments, minMzBin, maxMzBin, segmentStart, segmentEnd, windowSize, startScan, endScan);
                                    }
                                }
                                try {
                                    tdf.close();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    System.exit(1);
                                }
                                return chunkSpectra;
                            };
                            Future<int[][][][]> task = pool.submit(binTask);
                            workers.add(task);
                        }
                        // Results are put back at their scan positions through the same chunk
                        // lists, so binnedByScan[j] belongs to frameScans.get(j) whatever order
                        // the tasks finish in.
                        int[][][][] binnedByScan = new int[frameScans.size()][][][]; // binned spectra in scan order
                        for (int j = 0; j < workers.size(); j++) {
                            ArrayList<Integer> range = chunks.get(j);
                            for (int k = 0; k < range.size(); k++) {
                                int scanPosition = range.get(k);
                                // get() blocks until that chunk's task is done and rethrows a task
                                // failure as ExecutionException.
                                binnedByScan[scanPosition] = workers.get(j).get()[k];
                            }
                        }
                        int countSpectra = 0;
                        // Advanced exactly once on every path through the loop body below, so it
                        // always equals j.
                        int currentScanIdx = 0;
                        for (int j = 0; j < frameScans.size(); j++) {
                            // Rebuilt for each scan, so an entry left null by
                            // distributePeaksAcrossBackgrounds means this scan has no peaks in
                            // that segment.
                            BinaryImage[] spectrumImages = new BinaryImage[nSegments];
                            Integer[] tuple = frameScans.get(j);
                            int currentFrameId = tuple[0];
                            int currentSubId = tuple[1];
                            int[][][] binnedSpectrum = binnedByScan[j];
                            // An empty spectrum still advances currentScanIdx. Trace scan indices
                            // must stay equal to positions in binnedByScan and frameScans,
                            // because collectPeaks reads binnedSpectra[i] by those indices.
                            if (binnedSpectrum.length == 0) {
                                currentScanIdx++;
                                continue;
                            }

                            // The spectrum is first added to every segment background; all these
                            // tasks finish before the spectrum is stored and tracking starts.
                            ArrayList<Future<?>> distributePeaksAcrossBackgroundsTasks = new ArrayList<>();
                            for (ArrayList<Integer> range : segmentGroups) {
                                Runnable distributeTask = distributePeaksAcrossBackgrounds(range, binnedSpectrum, backgrounds, backgroundIndices, segmentStart, startScan, imHeight, spectrumImages);
                                Future<?> future = pool.submit(distributeTask);
                                distributePeaksAcrossBackgroundsTasks.add(future);
                            }

                            for (Future<?> e : distributePeaksAcrossBackgroundsTasks) {
                                e.get();
                            }
                            // binnedSpectra holds the spectra currently summed into the
                            // backgrounds, oldest first.
                            binnedSpectra.add(binnedSpectrum);
                                // The first minTraceStart non-empty spectra only build up the
                                // background and start no tracking. countSpectra counts every
                                // non-empty spectrum, so once maxTraceDepth are held the removal
                                // below drops the oldest on every later scan.
                                if (countSpectra < minTraceStart) {
                                    countSpectra++;
                                    currentScanIdx++;
                                    continue;
                                } else {
                                    // drop the oldest spectrum from the accumulated backgrounds
                                    if (countSpectra >= maxTraceDepth) {
                                        ArrayList<Future<?>> removeOldSpectrumOverlappingBackgroundsTasks = new ArrayList<>();
                                        for (ArrayList<Integer> range : segmentGroups) {
                                            Runnable removeTask = removeOldSpectrumOverlappingBackgrounds(range, binnedSpectra.get(0), backgrounds, backgroundIndices, segmentStart, startScan);
                                            Future<?> future = pool.submit(removeTask);
                                            removeOldSpectrumOverlappingBackgroundsTasks.add(future);
                                        }
                                        for (Future<?> e : removeOldSpectrumOverlappingBackgroundsTasks) {
                                            e.get();
                                        }
                                        binnedSpectra.remove(0);
                                    }

                                    ArrayList<Future<?>> collectPeaksFuture = new ArrayList<>();
                                    for (ArrayList<Integer> range : segmentGroups) {
                                        // Each task gets its own buffer of imHeight + 16 rows by
                                        // windowSize + 10 columns, so no two concurrent Detector
                                        // instances are handed the same array.
                                        Runnable trackTask = trackPeaksTask(range, currentFrameId, currentScanIdx, windowSize, imHeight, minCells, minTraceStart, kernel,
                                                new int[imHeight + 16][windowSize + 10], currentTraces, collectedPeaksByRange, backgrounds, spectrumImages, backgroundIndices);
                                        Future<?> future = pool.submit(trackTask);
                                        collectPeaksFuture.add(future);
                                    }
                                    for (Future<?> e : collectPeaksFuture) {
                                        e.get();
                                    }
                                    currentScanIdx++;
                                    countSpectra++;
                            }
                        }

                        // Traces still open after the window's last scan end there; they are kept
                        // by the same span rule as retired ones.
                        for (int s = 0; s < nSegments; s++) {
                            if (currentTraces[s] == null) {
                                continue;
                            }
                            for (Feature trace : currentTraces[s]) {
                                if (trace.endFrame - trace.startFrame >= minTraceStart) {
                                    if (collectedPeaksByRange[s] == null) {
                                        collectedPeaksByRange[s] = new ArrayList<>();
                                    }
                                    collectedPeaksByRange[s].add(trace);
                                }
                            }
                        }
                        // collectPeaks reads the full binnedByScan, not the short binnedSpectra
                        // list, because intensity profiles cover every scan a trace spans.
                        final ArrayList<Feature> collectedPeaks = collectPeaks(collectedPeaksByRange, nSegments, startScan, segmentStart,
                                segmentEnd, binnedByScan, pool);
                        tracesByWindow.put(currentIsolationWindow, collectedPeaks);
                        ArrayList<FeatureRecord> trackedChargeStates = new ArrayList<>();

                        try {
                            // Keys are apexFrame, the absolute IM apex bin and the m/z from
                            // getMz(mzScale); the tree is built once per window and shared by
                            // every search task. The duplicate-key and key-size exceptions the
                            // tree declares are rethrown unchecked.
                            KDTree<Feature> tree = new KDTree<>(3);
                            for (Feature collectedPeak : collectedPeaks) {
                                tree.insert(new double[]{collectedPeak.apexFrame, collectedPeak.apexIm, collectedPeak.getMz(mzScale)}, collectedPeak);
                            }
                            if (candidatesByWindow.containsKey(currentIsolationWindow)) {
                                ArrayList<Feature> features = candidatesByWindow.get(currentIsolationWindow);
                                ArrayList<Future<ArrayList<FeatureRecord>>> searchFutures = new ArrayList<>();
                                ArrayList<int[]> indexRanges = splitRanges(features.size(), this.threads);
                                for (int[] indices : indexRanges) {
                                    // Each task receives the whole feature list plus its own index
                                    // array from splitRanges.
                                    Callable<ArrayList<FeatureRecord>> searchTask = () -> searcher.search(featuresByWindow, features, indices,
                                            tree, windowBounds, isolationWindows);
                                    Future<ArrayList<FeatureRecord>> future = pool.submit(searchTask);
                                    searchFutures.add(future);
                                }
                                // Results join in task order, not in feature order, and the scan
                                // ids below follow that order.
                                for (Future<ArrayList<FeatureRecord>> e : searchFutures) {
                                    trackedChargeStates.addAll(e.get());
                                }
                            }
                        } catch (KeyDuplicateException | KeySizeException e) {
                            throw new RuntimeException(e);
                        }
                        for (FeatureRecord featureRecord : trackedChargeStates) {
                            scans.add(toScan(featureRecord, featureRecord.charge, scanId));
                            scanId++;
                        }
                    }
                } finally {
                    // Runs on normal exit and on any exception thrown above.
                    pool.shutdown();
                }
    }

    /**
     * Writes every scan that detectFeatures collected into one mzML file next to the input.
     * Example: input path data/run.d gives run id run.d and output path data/run_drabebex.mzML.
     * Writer failures are rethrown unchecked.
     */
    public void writeMzML() {
        drabeBexMainClass.log("Writing mzML file..." + this.scans.size() + " scans", "INFO");

        MZMLWriter.ProcessingMethod pm = new MZMLWriter.ProcessingMethod(0, "drabeBex");
        pm.addParams("drabeBex", "features detection");
        List processingMethods = new ArrayList<>(1);
        processingMethods.add(pm.processingMethodType);
        MsSoftware softwareDataType = new MsSoftware("drabeBex", this.softwareVersion);
        ArrayList<MsSoftware> listSoftware = new ArrayList<>(1);
        listSoftware.add(softwareDataType);
        Map<String, Instrument> instruments = new HashMap<>(1);
        // The single instrument entry is keyed IC1.
        instruments.put("IC1", new Instrument("Bruker", "Bruker Daltonics timsTOF series",
                "nanoelectrospray", "quadrupole,time-of-flight", "microchannel plate detector,photomultiplier"));

        MZMLWriter writer = new MZMLWriter(listSoftware, "drabeBex", processingMethods, this.threads, true);
        String runId = Paths.get(this.tdfPath).getFileName().toString().replace("_drabebex.mzML", "");
        try {
            writer.writeMzML(this.tdfPath, runId, "MS:1000768", this.scans.toArray(new IScan[0]),
                    this.tdfPath.replaceFirst("\\.d$", "_drabebex.mzML"), new Date(), instruments);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Builds one centroided, positive-polarity MS2 scan from a FeatureRecord; base peak and
     * precursor intensity both take fr.intensity. detectFeatures passes fr.charge as charge and
     * numbers scans from 1.
     */
    private ScanDefault toScan(FeatureRecord fr, int charge, int scanId) {
        ScanDefault scan = new ScanDefault(scanId, "frame=" + scanId);
        scan.setMsLevel(2);
        scan.setCentroided(true);
        scan.setBasePeakIntensity(fr.intensity);
        scan.setIm(fr.im);
        scan.setScanRange(new DoubleRange((double) fr.scanRangeStart, (double) fr.scanRangeEnd));
        PrecursorInfo precursorInfo = new PrecursorInfo();
        scan.addPrecursor(precursorInfo);
        precursorInfo.setCharge(charge);
        // precursorMz is used as given, while the range bounds below are bins multiplied by
        // mzScale.
        precursorInfo.setMzTarget(fr.precursorMz);
        precursorInfo.setMzRangeStart(fr.mzRangeStart * mzScale);
        precursorInfo.setMzRangeEnd(fr.mzRangeEnd * mzScale);
        precursorInfo.setIntensity(fr.intensity);
        // rtIndex must be a valid index into retentionTimes.
        scan.setRt(retentionTimes.get(fr.rtIndex));
        scan.setPolarity(Polarity.POSITIVE);
        SpectrumDefault spec = new SpectrumDefault(fr.mzValues, fr.intensityValues, null,
                null, null);
        scan.setSpectrum(spec, true);
        return scan;
    }

    /**
     * Adds one binned spectrum to each segment's running background and records which cells are
     * filled. Each task writes only its own segment indices, so the tasks need no locking.
     * spectrumImages[k] holds this spectrum alone. It stays null for a segment with no peaks, which
     * trackPeaksTask treats as no current spectrum.
     */
    private Runnable distributePeaksAcrossBackgrounds(ArrayList<Integer> group, int[][][] binnedSpectrum, BinaryImage[] backgrounds,
                                              boolean[][][] backgroundIndices, int[] segmentStart, int startScan, int imHeight, BinaryImage[] spectrumImages) {
        return () -> {
            for (Integer k : group) {
                // binnedSpectrum[0], [1] and [2] hold, per segment, equally long arrays of m/z
                // bins, IM bins and intensities; a segment with no entries is left untouched.
                if (binnedSpectrum[0][k].length > 0) {
                    BinaryImage spectrumImage = new BinaryImage();
                    BinaryImage background = backgrounds[k];
                    boolean[][] indices = backgroundIndices[k];
                    if (background != null) {
                            for (int i = 0; i < binnedSpectrum[0][k].length; i++) {
                                // Offsets are taken from the segment's start bin and the window's
                                // startScan; BinaryImage cells are addressed as (IM offset, m/z
                                // offset).
                                int imOffset = binnedSpectrum[1][k][i] - startScan;
                                int mzOffset = binnedSpectrum[0][k][i] - segmentStart[k];
                                background.set(imOffset, mzOffset, background.get(imOffset, mzOffset) + binnedSpectrum[2][k][i]);
                                indices[imOffset][mzOffset] = true;
                                spectrumImage.set(imOffset, mzOffset, binnedSpectrum[2][k][i]);
                            }
                    } else {
                            // Allocated on the segment's first non-empty spectrum. The m/z offset
                            // reaches windowSize for bins copied into the overlap and the IM
                            // offset reaches imHeight, hence the extra 1 on each dimension.
                            indices = new boolean[imHeight + 1][windowSize + 1];
                            background = new BinaryImage();
                            for (int i = 0; i < binnedSpectrum[0][k].length; i++) {
                                int imOffset = binnedSpectrum[1][k][i] - startScan;
                                int mzOffset = binnedSpectrum[0][k][i] - segmentStart[k];
                                spectrumImage.set(imOffset, mzOffset, binnedSpectrum[2][k][i]);
                                background.set(imOffset, mzOffset, binnedSpectrum[2][k][i]);
                                indices[imOffset][mzOffset] = true;
                            }
                        // Stored only on first creation; the branch above mutates the existing
                        // objects in place.
                        backgroundIndices[k] = indices;
                        backgrounds[k] = background;
                    }
                spectrumImages[k] = spectrumImage;
                }
            }

        };
    }

    /**
     * Subtracts the oldest spectrum still held in binnedSpectra from each segment background in
     * group, undoing what distributePeaksAcrossBackgrounds added. A segment with entries in that
     * spectrum already has a background, since distributing the same spectrum created it.
     */
    private Runnable removeOldSpectrumOverlappingBackgrounds(ArrayList<Integer> group, int[][][] oldestSpectrum, BinaryImage[] backgrounds,
                                                     boolean[][][] backgroundIndices, int[] segmentStart, int startScan) {
        return () -> {
            for (Integer k : group) {
                BinaryImage background = backgrounds[k];
                boolean[][] indices = backgroundIndices[k];
                int mzOffset, imOffset;
                if (oldestSpectrum[0][k].length > 0) {
                    for (int i = 0; i < oldestSpectrum[0][k].length; i++) {
                        imOffset = oldestSpectrum[1][k][i] - startScan;
                        mzOffset = oldestSpectrum[0][k][i] - segmentStart[k];
                        int newVal = background.get(imOffset, mzOffset) - oldestSpectrum[2][k][i];
                        // Cells left at 1 or less leave both the background and the index mask,
                        // e.g. a cell at 5 losing 4 is removed rather than kept at 1.
                        if (newVal <= 1) {
                            background.remove(imOffset, mzOffset);
                            indices[imOffset][mzOffset] = false;
                        } else {
                            background.set(imOffset, mzOffset, newVal);
                        }
                    }
                }
            }
        };
    }

    /**
     * Tracks peaks in each segment of group for one scan: extends open traces, retires
     * finished ones into collectedPeaksByRange, and starts traces from unclaimed peaks. Peak
     * arrays hold the m/z offset, the IM offset, and two width values at [2] and [3].
     */
    public Runnable trackPeaksTask(ArrayList<Integer> group, int currentFrameId, int currentScanIdx, int segmentWidth,
            int imHeight, int minCells, int minTraceStart, float[][] kernel, int[][] buffer,
            LinkedList<Feature>[] currentTracesBySegment, ArrayList<Feature>[] collectedPeaksByRange,
            BinaryImage[] backgrounds, BinaryImage[] spectrumImages, boolean[][][] backgroundIndices) {
        return () -> {
            for (Integer segment : group) {
                LinkedList<Feature> currentTraces = currentTracesBySegment[segment];
                ArrayList<Feature> collectedPeaks = collectedPeaksByRange[segment];
                BinaryImage currentBackground = backgrounds[segment];
                BinaryImage currentSpectrum = spectrumImages[segment];
                boolean[][] currentBackgroundIndices = backgroundIndices[segment];
                ArrayList<Feature> removeTraces = new ArrayList<>(); // traces that are finished in this scan

                // disregard segments with an empty background
                if (currentBackground == null) {
                    continue;
                }
                if (currentBackground.entries().size() == 0) {
                    continue;
                }

                // Peaks are detected on the summed background of the latest spectra, while the box
                // intensities below are read from this scan's spectrum alone.
                Detector peakDetector = new Detector(currentBackground, currentBackgroundIndices, minCells, imHeight, segmentWidth, buffer,
                        kernel, 4, 7, 5, 8);
                // When the detector finds nothing, or this scan has no peaks in the segment,
                // control falls through to the miss handling at the end.
                if (!peakDetector.isEmpty() && currentSpectrum != null) {
                    ArrayList<int[]> peaks = peakDetector.getPeaks();

                    if (currentTraces != null) {
                        for (int i = 0; i < currentTraces.size(); i++) {
                            Feature trace = currentTraces.get(i);
                            // bestScore starts at Integer.MAX_VALUE, so the first candidate always
                            // becomes bestPeak.
                            int bestScore = Integer.MAX_VALUE;
                            boolean isCandidate = false;
                            int[] bestPeak = new int[5];
                            // candidate peaks close to the trace, keyed by squared distance
                            TreeMap<int[], Integer> candidates = new TreeMap<>(Arrays::compare);
                            // The map orders keys by array content with Arrays::compare, so the
                            // loops below visit candidates by ascending m/z, then IM.
                            for (int[] p : peaks) {
                                // m/z tolerance is a fixed 3 bins and IM tolerance is half the
                                // trace's box height, e.g. a box from 20 to 30 gives 5. A box of
                                // height 0 or 1 gives 0, which withinTolerance never passes.
                                int mzToleranceBins = 3;
                                int imToleranceBins = (trace.imHi - trace.imLo)/2;
                                int mzDiff = Math.abs(p[0] - trace.apexMz);
                                int imDiff = Math.abs(p[1] - trace.apexIm);
                                if (withinTolerance(imToleranceBins, mzToleranceBins, mzDiff, imDiff)){
                                    candidates.put(p, mzDiff*mzDiff+imDiff*imDiff);
                                    isCandidate = true;
                                }
                            }
                            if (isCandidate) { // currentTraces is sorted ascending by m/z
                                ArrayList<int[]> remove = new ArrayList<>();
                                boolean noMatch = false;
                                // drop peaks that lie closer to one of the following traces
                                for (int j = i + 1; j < Math.min(currentTraces.size(), i + 5); j++) {
                                    // Only the next four traces are looked at. A peak is dropped
                                    // when it lies within 3 m/z bins and this trace's IM
                                    // half-height of the following trace and is strictly closer to
                                    // it by squared distance.
                                    Feature nextTrace = currentTraces.get(j);
                                    for (int[] peak : candidates.keySet()) {
                                        int mzToleranceBins = 3;
                                        int imToleranceBins = (trace.imHi - trace.imLo)/2;
                                        int mzDiff = Math.abs(peak[0] - nextTrace.apexMz);
                                        int imDiff = Math.abs(peak[1] - nextTrace.apexIm);
                                        if (mzDiff <= mzToleranceBins && imDiff < imToleranceBins
                                                && mzDiff * mzDiff + imDiff * imDiff < candidates.get(peak)) {
                                            remove.add(peak);
                                        }
                                    }
                                }
                                for (int[] p : remove) {
                                    candidates.remove(p);
                                }
                                // A trace whose candidates all went to following traces counts as
                                // a miss this scan.
                                if (candidates.size() == 0){
                                    noMatch = true;
                                } else {
                                    // Picks the smallest squared distance; on a tie the lower m/z,
                                    // then the lower IM, wins, e.g. scores of 4 at (10, 5) and
                                    // (10, 3) pick (10, 3).
                                    for (int[] candidate : candidates.keySet()) {
                                        if (candidates.get(candidate) < bestScore) {
                                            bestScore = candidates.get(candidate);
                                            bestPeak = candidate;
                                            continue;
                                        }
                                        if (candidates.get(candidate) == bestScore
                                                && (candidate[0] < bestPeak[0] || candidate[0] == bestPeak[0] && candidate[1] < bestPeak[1])) {
                                            bestPeak = candidate;
                                        }
                                    }
                                }
                                if (!noMatch) {
                                    // Box half-widths are three times peak[2] m/z bins, at least
                                    // 2, and four times peak[3] IM bins, clipped to the segment.
                                    // The sum loops stop before the high limits, e.g. an m/z
                                    // offset of 100 with peak[2] of 1 sums columns 97 to 102.
                                    int mzHalfWidth = Math.max(Math.round(bestPeak[2] * 3), 2);
                                    int imHalfWidth = Math.round(bestPeak[3] * 4);
                                    int mzLowLimit = Math.max(bestPeak[0] - mzHalfWidth, 0);
                                    int mzHighLimit = Math.min(bestPeak[0] + mzHalfWidth, segmentWidth - 1);
                                    int imLowLimit = Math.max(bestPeak[1] - imHalfWidth, 0);
                                    int imHighLimit = Math.min(bestPeak[1] + imHalfWidth, imHeight - 1);
                                    int currentIntensity = 0;
                                    for (int x = mzLowLimit; x < mzHighLimit; x++) {
                                        for (int y = imLowLimit; y < imHighLimit; y++) {
                                            currentIntensity += currentSpectrum.get(y, x);
                                        }
                                    }

                                    // If the peak is significant, the trace is extended. Otherwise
                                    // the trace gets one grace update: updateBestPeak resets
                                    // misses to 0 and misses then becomes 1. A second weak scan
                                    // sets endFrame and counts a miss.
                                    if (isSignificant(currentIntensity, trace)) {
                                        updateBestPeak(bestPeak, trace, mzHalfWidth, imHalfWidth,
                                                segmentWidth, imHeight, currentScanIdx, currentIntensity);
                                    } else if (trace.missCount == 0) {
                                        updateBestPeak(bestPeak, trace, mzHalfWidth, imHalfWidth,
                                                segmentWidth, imHeight, currentScanIdx, currentIntensity);
                                        trace.missCount++;
                                    } else {
                                        trace.endFrame = currentScanIdx;
                                        trace.missCount++;
                                    }
                                } else {
                                    trace.endFrame = currentScanIdx;
                                    trace.missCount++;
                                }
                                // The best peak and every candidate scoring less than 14 above it
                                // leave peaks, even when the match was too weak to extend the
                                // trace, so no later trace and no new trace can claim them.
                                // Example: best score 1, others 4 and 20: the 4 goes, the 20
                                // stays. Removal is by array identity, which works because the
                                // keys are the peak arrays themselves.
                                for (int[] candidate : candidates.keySet()) {
                                    if (candidates.get(candidate) - candidates.get(bestPeak) < 14) {
                                        peaks.remove(candidate);
                                    }
                                }
                            } else {
                                trace.endFrame = currentScanIdx;
                                trace.missCount++;
                            }
                            // When the apex moved on the previous scan, the neighbour count is
                            // recomputed at the apex against the now updated background.
                            if (trace.apexFrame == currentScanIdx - 1) {
                                trace.neighborCount = countNeighbors(currentBackground, trace.apexMz, trace.apexIm);
                            }
                            // missCount is reset only by updateBestPeak, and the grace path then
                            // counts one, so a trace retires once three misses build up without a
                            // significant update.
                            if (trace.missCount > 2) {
                                removeTraces.add(trace);
                            }
                        }
                        // Retired traces leave the open list at once, so they are neither matched
                        // again nor collected a second time at the window's end.
                        for (Feature retired : removeTraces) {
                            currentTraces.remove(retired);
                            // Only traces spanning at least minTraceStart scans are kept. When the
                            // apex is the last scan, endFrame is pushed two scans on so the trace
                            // has a tail after its apex.
                            if (retired.endFrame - retired.startFrame >= minTraceStart) {
                                if (retired.apexFrame == retired.endFrame) {
                                    retired.endFrame += 2;
                                }
                                if (collectedPeaks != null) {
                                    collectedPeaks.add(retired);
                                } else {
                                    collectedPeaks = new ArrayList<>();
                                    collectedPeaks.add(retired);
                                    collectedPeaksByRange[segment] = collectedPeaks;
                                }
                            }
                        }
                        // start new traces from the remaining peaks
                        for (int[] peak : peaks) {
                            int mzHalfWidth = Math.max(Math.round(peak[2] * 3), 2);
                            int imHalfWidth = Math.round(peak[3] * 4);
                            int mzLowLimitRel = Math.max(peak[0] - mzHalfWidth, 0);
                            int mzHighLimitRel = Math.min(peak[0] + mzHalfWidth, segmentWidth - 1);
                            int imLowLimitRel = Math.max(peak[1] - imHalfWidth, 0);
                            int imHighLimitRel = Math.min(peak[1] + imHalfWidth, imHeight - 1);
                            int currentIntensity = 0;
                            for (int x = mzLowLimitRel; x < mzHighLimitRel; x++) {
                                for (int y = imLowLimitRel; y < imHighLimitRel; y++) {
                                    currentIntensity += currentSpectrum.get(y, x);
                                }
                            }
                            // The first two constructor arguments are currentScanIdx - 2, at least
                            // 1, and currentScanIdx, e.g. 5 and 7 for a peak first seen at scan 7.
                            // The box uses the same half-widths and clipping as matched peaks.
                            Feature newTrace = new Feature(Math.max(currentScanIdx - 2, 1), currentScanIdx, Math.max(peak[0] - mzHalfWidth, 0), Math.min(peak[0] + mzHalfWidth, segmentWidth - 1),
                                    Math.max(peak[1] - imHalfWidth, 0), Math.min(peak[1] + imHalfWidth, imHeight - 1), 0, currentIntensity, peak[0], peak[1], segment);
                            newTrace.neighborCount = countNeighbors(currentBackground, peak[0], peak[1]);
                            // Appended unsorted; the sort below restores ascending m/z order for
                            // the next scan.
                            currentTraces.add(newTrace);
                        }

                        // sort traces by position on the m/z axis
                        if (currentTraces.size() > 0) {
                            Long[] keys = new Long[currentTraces.size()];
                            for (int z = 0; z < currentTraces.size(); z++) {
                                // Sort key with apexMz in the high 32 bits and list position in
                                // the low 32 bits. This gives ascending m/z, with ties kept in
                                // list order, which the neighbour check above relies on.
                                keys[z] = ((long) currentTraces.get(z).apexMz << 32) | (((long) z) & 0xffffffffL);
                            }
                            // Compares the high 32-bit halves as ints and falls back to the low
                            // halves, the list positions, when they are equal.
                            Comparator<Long> compareLongs = new Comparator<Long>() {
                                int compareKeys(Long key1, Long key2) {
                                    int k1;
                                    int k2;
                                    k1 = (int) (key1 >> 32);
                                    k2 = (int) (key2 >> 32);
                                    if (k1 == k2) {
                                        k1 = (int) (key1 & 0xffffffffL);
                                        k2 = (int) (key2 & 0xffffffffL);
                                        return Integer.compare(k1, k2);
                                    } else {
                                        return Integer.compare(k1, k2);
                                    }
                                }

                                @Override
                                public int compare(Long o1, Long o2) {
                                    return compareKeys(o1, o2);
                                }
                            };
                            Arrays.sort(keys, compareLongs);
                            LinkedList<Feature> sortedList = new LinkedList<>();
                            for (long key : keys) {
                                sortedList.add(currentTraces.get((int) (key & 0xffffffffL)));
                            }
                            // The sorted list replaces the segment's entry, so the next scan reads
                            // traces in ascending m/z.
                            currentTracesBySegment[segment] = sortedList;
                            continue;
                        }
                        // An empty list is kept as is, so this segment takes the open-trace path
                        // again on the next scan.
                        currentTracesBySegment[segment] = currentTraces;
                        continue;
                    }

                    // no traces yet in this segment
                    LinkedList<Feature> newTraces = new LinkedList<>();
                    // Same box sum and start rule as for new traces above, used when this segment
                    // has no trace list yet.
                    for (int[] peak : peaks) {
                        int mzHalfWidth = Math.max(Math.round(peak[2] * 3), 2);
                        int imHalfWidth = Math.round(peak[3] * 4);
                        int mzLowLimitRel = Math.max(peak[0] - mzHalfWidth, 0);
                        int mzHighLimitRel = Math.min(peak[0] + mzHalfWidth, segmentWidth - 1);
                        int imLowLimitRel = Math.max(peak[1] - imHalfWidth, 0);
                        int imHighLimitRel = Math.min(peak[1] + imHalfWidth, imHeight - 1);

                        int intensity = 0;
                        for (int x = mzLowLimitRel; x < mzHighLimitRel; x++) {
                            for (int y = imLowLimitRel; y < imHighLimitRel; y++) {
                                intensity += currentSpectrum.get(y, x);
                            }
                        }
                        Feature newTrace = new Feature(Math.max(currentScanIdx - 2, 1), currentScanIdx, Math.max(peak[0] - mzHalfWidth, 0), Math.min(peak[0] + mzHalfWidth, segmentWidth - 1),
                                Math.max(peak[1] - imHalfWidth, 0), Math.min(peak[1] + imHalfWidth, imHeight - 1), 0, intensity, peak[0], peak[1], segment);
                        newTrace.neighborCount = countNeighbors(currentBackground, peak[0], peak[1]);
                        newTraces.add(newTrace);
                    }
                    // Sorted the same way as the open-trace list above.
                    if (newTraces.size() > 0) {
                        Long[] keys = new Long[newTraces.size()];
                        for (int z = 0; z < newTraces.size(); z++) {
                            keys[z] = ((long) newTraces.get(z).apexMz << 32) | (((long) z) & 0xffffffffL);
                        }
                        Comparator<Long> compareLongs = new Comparator<Long>() {
                            int compareKeys(Long key1, Long key2) {
                                int k1;
                                int k2;
                                k1 = (int) (key1 >> 32);
                                k2 = (int) (key2 >> 32);
                                if (k1 == k2) {
                                    k1 = (int) (key1 & 0xffffffffL);
                                    k2 = (int) (key2 & 0xffffffffL);
                                    return Integer.compare(k1, k2);
                                } else {
                                    return Integer.compare(k1, k2);
                                }
                            }

                            @Override
                            public int compare(Long o1, Long o2) {
                                return compareKeys(o1, o2);
                            }
                        };
                        Arrays.sort(keys, compareLongs);
                        LinkedList<Feature> sortedList = new LinkedList<>();
                        for (long key : keys) {
                            sortedList.add(newTraces.get((int) (key & 0xffffffffL)));
                        }
                        currentTracesBySegment[segment] = sortedList;
                        continue;
                    }
                    currentTracesBySegment[segment] = newTraces;
                    continue;
                }

                // nothing detected: all current traces miss this scan
                if (currentTraces != null) {
                    // Unlike the matched path, endFrame stays at its last update and a retired
                    // trace gets no two-scan extension, but the same span rule decides whether it
                    // is kept.
                    for (Feature feature : currentTraces) {
                        feature.missCount++;
                        if (feature.missCount > 2) {
                            removeTraces.add(feature);
                        }
                    }
                    for (Feature retired : removeTraces) {
                        currentTraces.remove(retired);
                        if (retired.endFrame - retired.startFrame >= minTraceStart) {
                            if (collectedPeaks != null) {
                                collectedPeaks.add(retired);
                            } else {
                                collectedPeaks = new ArrayList<>();
                                collectedPeaks.add(retired);
                                collectedPeaksByRange[segment] = collectedPeaks;
                            }
                        }
                    }
                }
            }
        };
    }

    /**
     * Finalises the retired traces of every segment in parallel, one task per segment with a
     * non-null list. Each task builds intensity profiles, adjusts the apex of short traces or
     * splits long ones, applies the optional isotope filter and the border rule; the results are
     * then joined in segment order.
     */
    private ArrayList<Feature> collectPeaks(ArrayList<Feature>[] collectedPeaksByRange,
                                            int nSegments, int startScan, int[] segmentStart, int[] segmentEnd,
                                            int[][][][] binnedSpectra, ExecutorService pool) {
        ArrayList<Feature>[] peaks = new ArrayList[collectedPeaksByRange.length];
        ArrayList<Future<?>> workers = new ArrayList<>();
        for (int k = 0; k < collectedPeaksByRange.length; k++) {
            if (collectedPeaksByRange[k] != null) {
                final int segment = k;
                Runnable collectTask = () -> {
                    ArrayList<Feature> kept = new ArrayList<>();
                    ArrayList<Feature> accepted = new ArrayList<>();
                    for (Feature trace : collectedPeaksByRange[segment]) {
                        int idx = 0;
                        // summed intensity inside the trace box for every scan it spans
                        trace.intensityProfile = new int[trace.endFrame - trace.startFrame + 1];
                        // Runs from startFrame to endFrame inclusive, so a trace from 5 to 9 gets
                        // five values; a length-0 spectrum contributes 0.
                        for (int i = trace.startFrame; i < trace.endFrame + 1; i++) {
                            int[][][] binnedSpectrum = binnedSpectra[i];
                            if (binnedSpectrum.length == 0) {
                                trace.intensityProfile[idx] = 0;
                                idx++;
                                continue;
                            }
                            int sum = 0;
                            // Each segment list is in ascending m/z because binSpectrum appends
                            // bins in sorted order, so the scan stops at the first bin past mzHi.
                            // The box test here is inclusive on all four edges.
                            for (int j = 0; j < binnedSpectrum[0][segment].length; j++) {
                                int imOffset = binnedSpectrum[1][segment][j] - startScan;
                                int mzOffset = binnedSpectrum[0][segment][j] - segmentStart[segment];
                                if (mzOffset > trace.mzHi) {
                                    break;
                                }
                                if (mzOffset >= trace.mzLo && mzOffset <= trace.mzHi && imOffset >= trace.imLo && imOffset <= trace.imHi) {
                                    sum += binnedSpectrum[2][segment][j];
                                }
                            }
                            trace.intensityProfile[idx] = sum;
                            idx++;
                        }

                        // from segment-relative to absolute bins
                        trace.apexMz += segmentStart[segment];
                        trace.apexIm += startScan;
                        trace.mzLo += segmentStart[segment];
                        trace.mzHi += segmentStart[segment];
                        trace.imLo += startScan;
                        trace.imHi += startScan;

                        // Traces of at most 10 scans are kept whole. Example: start 4, end 8 and
                        // apexFrame 0 give diff 5 and apex 6. An apex two scans after the start
                        // moves back one scan when the second profile value beats maxIntensity,
                        // which then takes that value.
                        int diff = trace.endFrame - trace.startFrame + 1;
                        if (diff <= 10) {
                            if (trace.apexFrame == 0) {
                                trace.apexFrame = trace.startFrame + diff / 2;
                            }
                            if ((trace.apexFrame - trace.startFrame) == 2 && trace.maxIntensity < trace.intensityProfile[1]) {
                                trace.maxIntensity = trace.intensityProfile[1];
                                trace.apexFrame--;
                            }
                            kept.add(trace);
                            continue;
                        }
                        // Longer traces are replaced by whatever FeatureSplitter.split(2) returns.
                        kept.addAll(new FeatureSplitter(trace).split(2));
                    }
                    // Example: a trace at m/z 500.5 is tested as neutral mass about 499.49 for
                    // charge 1 and 998.99 for charge 2 and goes on if either matches; passesFilter
                    // is reset before the next trace.
                    boolean passesFilter = false;
                    for (Feature trace : kept) {
                        if (filterIsotopes) {
                            for (int charge = 1; charge <= 2; charge++){
                                double massOfLargestIsotope = (trace.getMz(mzScale) - PROTON_MASS) * charge;
                                if (precursorFilter.matches(massOfLargestIsotope)) {
                                    passesFilter = true;
                                    break;
                                }
                            }
                            if (!passesFilter)
                                continue;
                            passesFilter = false;
                        }
                        // keep only traces outside the 10 bins at the overlapping segment borders
                        if (segment == 0 && trace.apexMz < (segmentEnd[segment] - 10)) {
                            accepted.add(trace);
                        }
                        // With windowSize 1000, segment 1 from 40970 keeps apex bins 40980 to
                        // 41959 and segment 2 from 41950 keeps bins from 41960, so the kept ranges
                        // of neighbouring segments meet without overlap.
                        if (segment != 0 && segment != nSegments - 1 && trace.apexMz >= (segmentStart[segment] + 10) && trace.apexMz < (segmentEnd[segment] - 10)) {
                            accepted.add(trace);
                        }
                        if (segment == nSegments - 1 && trace.apexMz >= (segmentStart[segment] + 10)) {
                            accepted.add(trace);
                        }
                    }
                    peaks[segment] = accepted;
                };
                Future<?> f = pool.submit(collectTask);
                workers.add(f);
            }
        }
        // Waits for every segment task; on a failure the shared pool is shut down and the error
        // rethrown unchecked.
        for (int i = 0; i < workers.size(); i++) {
            try {
                workers.get(i).get();
            } catch (InterruptedException | ExecutionException e) {
                pool.shutdown();
                throw new RuntimeException(e);
            }
        }
        // assemble the peaks in a long ArrayList
        ArrayList<Feature> allPeaks = new ArrayList<>();
        // Segments are joined in index order; a segment without retired traces has no entry and is
        // skipped.
        for (ArrayList<Feature> segmentPeaks : peaks) {
            if (segmentPeaks != null) {
                allPeaks.addAll(segmentPeaks);
            }
        }
        return allPeaks;
    }

    /**
     * Extends trace f to this scan and clears its misses. Only when this scan's box sum beats
     * maxIntensity do the apex, box and apexFrame move to the new peak, so the apex stays at the
     * strongest scan seen so far.
     */
    private void updateBestPeak(int[] bestPeak, Feature f, int mzHalfWidth, int imHalfWidth,
                                int segmentWidth, int imHeight, int currentScanIdx, int currentIntensity) {
        f.endFrame = currentScanIdx;
        f.missCount = 0;
        if (f.maxIntensity < currentIntensity) {
            f.maxIntensity = currentIntensity;
            f.apexMz = bestPeak[0];
            f.apexIm = bestPeak[1];
            f.mzLo = Math.max(bestPeak[0] - mzHalfWidth, 0);
            f.mzHi = Math.min(bestPeak[0] + mzHalfWidth, segmentWidth - 1);
            f.imLo = Math.max(bestPeak[1] - imHalfWidth, 0);
            f.imHi = Math.min(bestPeak[1] + imHalfWidth, imHeight - 1);
            f.apexFrame = currentScanIdx;
        }
    }

    /**
     * Counts non-zero background cells in a patch 3 m/z bins wide and 5 IM bins high centred on
     * (x, y). Cells in the centre m/z column count twice, so the result lies between 0 and 20.
     */
    private int countNeighbors(BinaryImage currentBackground, int x, int y) {
        int total = 0;
        for (int i = -1; i <= 1; i++) {
            for (int j = -2; j <= 2; j++) {
                if (currentBackground.get(j + y, i + x) != 0) {
                    total++;
                    if (i == 0) {
                        total++;
                    }
                }
            }
        }
        return total;
    }

    /**
     * Diamond-shaped acceptance. Example with mzTolerance 3 and imTolerance 5: offsets (1, 2)
     * score 0.33 + 0.4 = 0.73 and pass, while (2, 2) score 1.07 and fail. With imTolerance 0 the
     * IM term is Infinity, or NaN when imDiff is 0, so the score never passes.
     */
    private boolean withinTolerance(int imTolerance, int mzTolerance, int mzDiff, int imDiff) {
        double score = (double) Math.abs(mzDiff) / mzTolerance + (double) Math.abs(imDiff) / imTolerance;
        return (score < 1);
    }

    /**
     * A scan stronger than the trace's maximum always passes. If the maximum exceeds 100 times the
     * initial intensity, the scan must reach a two-hundredth of the maximum, e.g. initial 10 and
     * maximum 2000 need at least 10. Otherwise it must reach half the initial intensity, e.g.
     * initial 50 and maximum 1000 need at least 25.
     */
    private boolean isSignificant(int currentIntensity, Feature currentFeatureTrace) {
        if (currentIntensity > currentFeatureTrace.maxIntensity) {
            return true;
        } else if (currentFeatureTrace.initialIntensity*100 < currentFeatureTrace.maxIntensity) {
            if (currentIntensity*200 < currentFeatureTrace.maxIntensity) {
                return false;
            } else {
                return true;
            }
        } else {
            if (currentIntensity*2 < currentFeatureTrace.initialIntensity) {
                return false;
            } else {
                return true;
            }
        }
    }

    /**
     * Fills windows and windowScans from the first cycle, then estimates each window's load from
     * peak counts over 20 sampled cycles and sorts window indices into traceCounts or
     * singleWindowIds.
     */
    @SneakyThrows
    private void loadFrames(ArrayList<ArrayList<Integer>> frameGroups) {
            int windowCount = 0;
            int cyclePosition = 0;
            ArrayList<ArrayList<Integer[]>> scansByWindow = new ArrayList<>();
            ArrayList<IsolationWindow> cycleWindows = new ArrayList<>();
            int previousFrameId = this.ms2FrameIds.get(0);
            // one isolation window per scan of the first consecutive frames
            for (Integer id : this.ms2FrameIds) {
                int frameId = id;
                // Stops at the first gap in frame ids, so only the first run of consecutive MS2
                // frames is read; that run may hold no more frames than frameGroups has positions.
                if (frameId - previousFrameId > 1) {
                    break;
                }
                List<IScan> scansInFrame = this.tdfFile.readFrame(frameId, false);
                // Sub-scan j of the frame at cycle position p becomes one window, whose scans are
                // sub-scan j of every frame in group p; e.g. group [2, 6] with j 1 gives (2, 1)
                // and (6, 1).
                for (int j = 0; j < scansInFrame.size(); j++) {
                    ArrayList<Integer[]> frameScans = new ArrayList<>();
                    for (Integer groupFrameId : frameGroups.get(cyclePosition)) {
                        frameScans.add(new Integer[]{groupFrameId, j});
                    }
                    scansByWindow.add(frameScans);
                    // The first isolation range of the sub-scan's precursor supplies the bounds
                    // and is cast to a 2D range; bounds hold the m/z low, m/z high, IM low and IM
                    // high bins in that order.
                    PrecursorInfo.IsolationRange2D isolationRange = (PrecursorInfo.IsolationRange2D) this.tdfFile.readFrame(frameId, true).get(j).getPrecursor().getIsolationRanges().get(0);
                    // convert to bins
                    int[] bounds = new int[]{(int) Math.round(isolationRange.mzLo / this.mzScale), (int) Math.round(isolationRange.mzHi / this.mzScale),
                            (int) Math.round(isolationRange.imLo / this.imScale), (int) Math.round(isolationRange.imHi / this.imScale)};
                    cycleWindows.add(new IsolationWindow(bounds));
                    windowCount++;
                }
                cyclePosition++;
                previousFrameId = frameId;
            }
            ArrayList<Integer> indexes = new ArrayList<>();
            for (int j = 0; j < this.ms1FrameIds.size(); j++) {
                indexes.add(j);
            }
            // Fixed seed, so the same cycles are sampled on every run. At least 20 entries in
            // ms1FrameIds are needed.
            Collections.shuffle(indexes, new Random(8));
            // peak counts per window over 20 randomly sampled cycles
            int[] peakCounts = new int[windowCount];
            int sampledCycles = 20;
            for (int j = 0; j < sampledCycles; j++) {
                // Values from ms1FrameIds are used here as frame ids. The framesPerCycle frames after
                // each sampled id must together hold no more than windowCount scans, the size of
                // peakCounts.
                int start = this.ms1FrameIds.get(indexes.get(j)) + 1;
                int windowIdx = 0;
                for (int frameId = start; frameId < this.framesPerCycle + start; frameId++) {
                    List<IScan> scansInFrame = this.tdfFile.readFrame(frameId, false);
                    for (int scanIdx = 0; scanIdx < scansInFrame.size(); scanIdx++) {
                        // Peaks are counted as the length of each spectrum's m/z array and summed
                        // over the sampled cycles; windowIdx runs on across the frames of a cycle
                        // in frame and sub-scan order.
                        peakCounts[windowIdx] += this.tdfFile.readFrame(frameId, true).get(scanIdx).getSpectrum().getMZs().length;
                        windowIdx++;
                    }
                }
            }
            // Peak count goes in the high 32 bits and window index in the low bits; sorting with
            // reverseOrder gives descending counts, with the higher index first among equal
            // counts.
            Long[] keys = new Long[peakCounts.length];
            for (int z = 0; z < peakCounts.length; z++) {
                keys[z] = ((long) peakCounts[z] << 32) | (((long) z) & 0xFFFFFFFFL);
            }
            ArrayList<Integer> sortedWindowIdx = new ArrayList<>();
            ArrayList<Integer> sortedPeakCounts = new ArrayList<>();
            Arrays.sort(keys, Collections.reverseOrder());
            int sumOfPeakCounts = 0;
            for (long key : keys) {
                int peakCount = (int) (key >> 32);
                int windowIdx = (int) key;
                sumOfPeakCounts += peakCount;
                sortedPeakCounts.add(peakCount);
                sortedWindowIdx.add(windowIdx);
            }
            this.windows = cycleWindows;
            this.windowScans = scansByWindow;
            // Total sampled peaks divided by the thread count, the share of one thread.
            double averagePeakCount = (double) sumOfPeakCounts / this.threads;

            for (int j = 0; j < sortedWindowIdx.size(); j++) {
                int peakCount = sortedPeakCounts.get(j);
                int windowIdx = sortedWindowIdx.get(j);
                // Example with 4 threads and counts 6000, 2000, 1000 and 1000: the average is
                // 2500, the first window gets parts round(2.4) = 2 and goes to traceCounts, and
                // the other three, with parts 1 or 0, go to singleWindowIds.
                int parts = (int) Math.round(peakCount / averagePeakCount);
                if (peakCount > averagePeakCount && parts > 1) {
                    traceCounts.put(windowIdx, parts);
                } else {
                    singleWindowIds.add(windowIdx);
                }
            }
    }

    /**
     * Groups ms2FrameIds by list index modulo framesPerCycle, keeping list order in each group.
     * Example with framesPerCycle 3 and ids 2, 3, 4, 6, 7, 8: groups [2, 6], [3, 7] and [4, 8]. It
     * also records scansPerFrame from the first frame.
     */
    @SneakyThrows
    private ArrayList<ArrayList<Integer>> buildGroups() {
        // frame ids grouped by their position in the cycle

        ArrayList<ArrayList<Integer>> groupFramesByCycle = new ArrayList<>();

        for (int i = 0; i < this.ms2FrameIds.size(); i++) {
            int position = i % this.framesPerCycle;
            if (groupFramesByCycle.size() < position + 1) {
                ArrayList<Integer> elementList = new ArrayList<>();
                elementList.add(this.ms2FrameIds.get(i));
                groupFramesByCycle.add(elementList);
            } else {
                groupFramesByCycle.get(position).add(this.ms2FrameIds.get(i));
            }

            if (i == 0) {
                this.scansPerFrame = tdfFile.readFrame(this.ms2FrameIds.get(i), true).size();
            }
        }

        return groupFramesByCycle;
    }

    /**
     * Shuffles 0 to num - 1 with a fixed seed and deals them round-robin into groups lists, so
     * calls with the same num always give the same split. Example: num 5 and groups 2 give lists
     * of 3 and 2; with num below groups some lists are empty.
     */
    private ArrayList<ArrayList<Integer>> partitionIndices(int num, int groups) {
        ArrayList<Integer> indices = new ArrayList<>();
        for (int i = 0; i < num; i++) {
            indices.add(i);
        }

        Collections.shuffle(indices, new Random(2));
        ArrayList<ArrayList<Integer>> parts = new ArrayList<>();
        for (int i = 0; i < groups; i++) {
            parts.add(new ArrayList<>());
        }

        for (int i = 0; i < indices.size(); i++) {
            parts.get(i % groups).add(indices.get(i));
        }

        return parts;
    }

    /**
     * Deals 0 to num - 1 round-robin into threads arrays of length num / threads + 1. Example: 10
     * and 4 give [0, 4, 8], [1, 5, 9], [2, 6, 0] and [3, 7, 0]; slots past the last assigned index
     * keep 0.
     */
    private ArrayList<int[]> splitRanges(int num, int threads) {
        ArrayList<int[]> ranges = new ArrayList<>();
        int rangeSize = num / threads + 1;
        for (int i = 0; i < threads; i++) {
            int[] range = new int[rangeSize];
            ranges.add(range);
        }

        for (int i = 0; i < num; i++) {
            ranges.get(i % threads)[i / threads] = i;
        }
        return ranges;
    }

    /**
     * Bins one spectrum's peaks for the window's IM range: peaks are sorted by m/z bin,
     * intensities of one m/z bin are summed per IM bin, and each finished bin is appended to its
     * segment and, inside the 20-bin overlap, also to the previous segment. Returns m/z bins, IM
     * bins and intensities, each indexed by segment.
     */
    private int[][][] binSpectrum(ISpectrum spectrum, int nSegments, int minMzBin, int maxMzBin, int[] segmentStartBin, int[] segmentEndBin,
                                  int windowSize, int startScan, int endScan) {

        double[] peakMzs = spectrum.getMZs();
        double[] peakIms = spectrum.getIMs();
        double[] peakIntensities = spectrum.getIntensities();

        // No peaks at all gives a length-0 array. A spectrum whose peaks all fall outside the
        // window still yields the three per-segment arrays, all empty, so detectFeatures treats it
        // as non-empty.
        if (peakMzs.length == 0) {
            return new int[0][][];
        }
        ArrayList<Integer>[] segmentMzs = new ArrayList[nSegments];
        ArrayList<Integer>[] segmentIms = new ArrayList[nSegments];
        ArrayList<Integer>[] segmentIntensities = new ArrayList[nSegments];
        Arrays.setAll(segmentMzs, c -> new ArrayList<>());
        Arrays.setAll(segmentIms, c -> new ArrayList<>());
        Arrays.setAll(segmentIntensities, c -> new ArrayList<>());
        // m/z bin in the high 32 bits, peak index in the low 32 bits
        long[] keys = new long[peakMzs.length];
        // One IM column for the m/z bin being summed, indexed by IM bin minus startScan.
        int[] imIntensities = new int[endScan - startScan + 1];
        for (int i = 0; i < peakMzs.length; i++) {
            int currentMz = (int) Math.round(peakMzs[i] / this.mzScale) - 1;
            if (currentMz < minMzBin) {
                // pushed behind the last segment so it is skipped
                keys[i] = ((long) maxMzBin + 10L) << 32 | (((long) i) & 0xFFFFFFFFL);
            } else {
                keys[i] = ((long) currentMz << 32) | (((long) i) & 0xFFFFFFFFL);
            }
        }
        // Sorting orders keys by m/z bin, then peak index, so peaks of one bin are adjacent and
        // the pushed keys come last.
        Arrays.parallelSort(keys);

        // Starting from the first key's bin means the first in-window peak of that bin is summed
        // rather than triggering a flush of an empty column.
        int previousMz = (int) (keys[0] >> 32);

        for (long key : keys) {
            int currentMz = (int) (key >> 32);
            int idx = (int) key;
            int imBin = (int) Math.round(peakIms[idx] / this.imScale);
            // Peaks outside the IM window are skipped and never start a new bin.
            if (imBin >= startScan && imBin <= endScan && currentMz >= minMzBin) {
                // Keys are sorted, so once one in-window bin exceeds maxMzBin every later key does
                // too.
                if (currentMz > maxMzBin) {
                    break;
                }
                if (previousMz != currentMz) {
                    // flush the finished m/z bin into its segment and into the overlapping previous segment
                    for (int v = 0; v < imIntensities.length; v++) {
                        if (imIntensities[v] != 0) {
                            // Picks the segment whose start is the last one at or below the bin,
                            // using the 980-bin step for windowSize 1000. Example: minMzBin 39990,
                            // bin 41000 gives (1010) / 980 = segment 1, which starts at 40970.
                            int segment = (previousMz - minMzBin) / (windowSize - 20);
                            segmentMzs[segment].add(previousMz);
                            segmentIms[segment].add(v + startScan);
                            segmentIntensities[segment].add(imIntensities[v]);
                            // Example with minMzBin 39990: bin 40980 falls in segment 1 and, being
                            // at most segmentEnd[0] = 40990, is also copied into segment 0 at
                            // offset 990; bin 41000 is not.
                            if (segment != 0 && previousMz >= segmentStartBin[segment] && previousMz <= segmentEndBin[segment - 1]) {
                                segmentMzs[segment - 1].add(previousMz);
                                segmentIms[segment - 1].add(v + startScan);
                                segmentIntensities[segment - 1].add(imIntensities[v]);
                            }
                        }
                    }
                    previousMz = currentMz;
                    Arrays.fill(imIntensities, 0);
                    imIntensities[imBin - startScan] = (int) peakIntensities[idx];
                } else if (imBin >= startScan && imBin <= endScan) {
                    imIntensities[imBin - startScan] += (int) Math.round(peakIntensities[idx]);
                }
            }
        }
        // The last m/z bin has no following bin to flush it, so it is flushed here the same way.
        for (int v = 0; v < imIntensities.length; v++) {
            if (imIntensities[v] != 0) {
                // previousMz never exceeds maxMzBin here, so the segment index stays below
                // nSegments.
                int segment = (previousMz - minMzBin) / (windowSize - 20);
                segmentMzs[segment].add(previousMz);
                segmentIms[segment].add(v + startScan);
                segmentIntensities[segment].add(imIntensities[v]);
                if (segment != 0 && previousMz >= segmentStartBin[segment] && previousMz <= segmentEndBin[segment - 1]) {
                    segmentMzs[segment - 1].add(previousMz);
                    segmentIms[segment - 1].add(v + startScan);
                    segmentIntensities[segment - 1].add(imIntensities[v]);
                }
            }
        }

        // The lists become int arrays, so every segment has an array, empty when it got no bins.
        int[][] mzBins = new int[nSegments][];
        int[][] imBins = new int[nSegments][];
        int[][] intensities = new int[nSegments][];
        for (int i = 0; i < nSegments; i++) {
            mzBins[i] = Ints.toArray(segmentMzs[i]);
            imBins[i] = Ints.toArray(segmentIms[i]);
            intensities[i] = Ints.toArray(segmentIntensities[i]);
        }
        return new int[][][]{mzBins, imBins, intensities};
    }
}
