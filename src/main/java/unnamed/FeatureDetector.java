/*
 * Turns a run's MS2 frames into feature scans, all inside the constructor: readSpectra reads every
 * frame in ms2FrameIds in parallel, loadIsolationWindows records the isolation ranges of the first
 * cycle, buildWindows cuts the m/z range into isolation bands, and detectFeatures processes each
 * band in turn. For every band, each frame group is binned into overlapping m/z windows, a rolling
 * sum of recent non-empty scans is kept, peaks are tracked scan to scan, and the finished tracks
 * are trimmed to their windows and indexed in a KD-tree for the searcher. The resulting records
 * become MS2 scans held in the scans list, which writeMzML writes out after construction. Shared
 * per-window arrays are written by several pool tasks at once; this works because each task owns a
 * disjoint set of window indices.
 */
package unnamed;

import com.google.common.primitives.Ints;

import drabebex.drabeBexMainClass;

import edu.wlu.cs.levy.cg.KDTree;
import edu.wlu.cs.levy.cg.KeyDuplicateException;
import edu.wlu.cs.levy.cg.KeySizeException;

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
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import umich.ms.datatypes.lcmsrun.MsSoftware;
import umich.ms.datatypes.scan.IScan;
import umich.ms.datatypes.scan.impl.ScanDefault;
import umich.ms.datatypes.scan.props.Instrument;
import umich.ms.datatypes.scan.props.Polarity;
import umich.ms.datatypes.scan.props.PrecursorInfo;
import umich.ms.datatypes.spectrum.ISpectrum;
import umich.ms.datatypes.spectrum.impl.SpectrumDefault;
import umich.ms.fileio.filetypes.bruker.BrukerTdfFileBase;
import umich.ms.fileio.filetypes.bruker.FrameInfo;
import umich.ms.fileio.filetypes.mzml.MZMLWriter;
import umich.ms.util.DoubleRange;

public class FeatureDetector {
    /**
     * Divisor that turns an IM value into an integer bin with round(im / imResolution); used by
     * binSpectra, loadIsolationWindows and buildWindows.
     */
    private double imResolution;
    /**
     * Divisor that turns an m/z value into an integer bin with round(mz / mzResolution) - 1;
     * toScan multiplies bin numbers by it to get m/z values back.
     */
    private double mzResolution;
    /**
     * Number of consecutive MS2 frames put in one group by detectFeatures; each group's index is
     * used as an MS1 scan index, so there must be at least ms1FrameIds.size() groups.
     */
    private int batchSize;
    private int pendingCount = 0;
    /**
     * Frame ids read by readSpectra; the spectra array is indexed by position in this list, not by
     * frame id.
     */
    private ArrayList<Integer> ms2FrameIds;
    /**
     * Width in m/z bins of one processing window; neighbouring windows start windowSize - 20 bins
     * apart.
     */
    private int windowSize = 1000;
    private int minCells = 2;
    /**
     * Serves two roles: the number of first non-empty scans that are only accumulated before
     * tracking starts, and the minimum endFrame - startFrame span a track needs to be kept.
     */
    private int warmupFrames = 3;
    /**
     * Once this many non-empty scans have been added, each new scan also removes the oldest one
     * from cumBins.
     */
    private int maxSummedScans = 3;
    /**
     * Size of the detection pool and of the scan partition; readSpectra uses half and a third of
     * it, so it has to be at least 3 for its pool size to be positive.
     */
    private int threadCount=10;
    private HashMap<IsolationWindow, ArrayList<Feature>> featuresByWindow;
    private ArrayList<IsolationWindow> windows;
    /**
     * Looked up with an IsolationWindow built from each band's bounds; bands with no entry produce
     * no scans.
     */
    private HashMap<IsolationWindow, ArrayList<Feature>> candidatesByWindow;
    private FeatureSearcher searcher;
    private ArrayList<Integer> ms1FrameIds;
    /**
     * Indexed by FeatureRecord.rtIndex in toScan, so each record's index must fall inside this
     * list.
     */
    private ArrayList<Double> retentionTimes;
    private String softwareVersion;

    /**
     * The whole detection runs here, so a constructed instance already holds its results in scans.
     */
    public FeatureDetector(ArrayList<Integer> ms1FrameIds, double mzResolution, double imResolution,
                           int batchSize, ArrayList<Integer> ms2FrameIds,int windowSize, int minCells,
                           int warmupFrames, int maxSummedScans, String dataPath, int threadCount,
                           HashMap<IsolationWindow, ArrayList<Feature>> featuresByWindow,
                           HashMap<IsolationWindow, ArrayList<Feature>> candidatesByWindow, FeatureSearcher searcher,
                           ArrayList<Double> retentionTimes, ArrayList<IsolationWindow> windows, String softwareVersion
    ){
        this.ms1FrameIds = ms1FrameIds;
        this.imResolution = imResolution;
        this.mzResolution = mzResolution;
        this.batchSize = batchSize;
        this.ms2FrameIds = ms2FrameIds;
        this.windowSize = windowSize;
        this.minCells = minCells;
        this.warmupFrames = warmupFrames;
        this.maxSummedScans = maxSummedScans;
        this.threadCount = threadCount;
        this.featuresByWindow = featuresByWindow;
        this.candidatesByWindow = candidatesByWindow;
        this.searcher = searcher;
        this.retentionTimes = retentionTimes;
        this.windows = windows;
        this.softwareVersion = softwareVersion;
        // The order matters: loadIsolationWindows fills the bounds that buildWindows reads, and
        // detectFeatures needs both windowBounds and the spectra read first.
        List<ISpectrum>[] spectra = readSpectra(dataPath);
        loadIsolationWindows(dataPath);
        buildWindows();
        detectFeatures(spectra, dataPath);
    }
    /**
     * Isolation band width in raw m/z units, converted to bins in buildWindows.
     */
    private double isolationWidth = 0;
    /**
     * Fraction of a band's width that an isolation range has to reach into the band before
     * buildWindows assigns its scan to the band.
     */
    private double overlapFraction = 0.2;
    /**
     * Each of these arrays holds {m/z bin, IM bin} taken from corners of the isolation layout;
     * only minBounds and maxBounds are read, by buildWindows and detectFeatures.
     */
    int[] firstFrameBounds = new int[2];
    int[] maxBounds = new int[2];
    int[] minBounds = new int[2];
    int[] lastFrameBounds = new int[2];
    /**
     * One list per MS2 frame of the first cycle, holding the first isolation range of each scan in
     * that frame, in scan order.
     */
    private ArrayList<ArrayList<PrecursorInfo.IsolationRange2D>> isolationWindows = new ArrayList<>();
    /**
     * Keyed by the same int[] objects that are stored in windowBounds; arrays hash by identity, so
     * a lookup only works with the stored array itself, as binSpectra does.
     */
    private HashMap<int[], ArrayList<int[]>> windowToScans = new HashMap<>();
    /**
     * Each entry is {m/z start bin, m/z end bin, lowest IM bin, highest IM bin} of one isolation
     * band, in ascending m/z.
     */
    private ArrayList<int[]> windowBounds = new ArrayList<>();
    /**
     * Output of detectFeatures, one ScanDefault per feature record, read by writeMzML.
     */
    private ArrayList<IScan> scans = new ArrayList<>();

    /**
     * For each isolation band, bins every frame group, walks the MS1 scan indices in order while
     * keeping a rolling sum per m/z window, tracks features, and turns search results into scans.
     * Any throwable, checked ones included, leaves through rethrow, and the pool is always shut
     * down.
     */
    private void detectFeatures(List<ISpectrum>[] spectra, String dataPath) {
        ExecutorService pool = Executors.newFixedThreadPool(threadCount);
        try {
            // Pads the grid by 10 bins on each side of the isolation m/z range, so peaks near the
            // edges still fall inside a window.
            int gridMargin = 10;
            int minMzBin = minBounds[0] - gridMargin;
            int maxMzBin = maxBounds[0] + gridMargin;
            // neighbouring m/z windows overlap by 20 bins
            int windowCount = (maxMzBin - minMzBin) / (windowSize - 20) + 1;
            // Example: minMzBin 0, maxMzBin 3000 and windowSize 1000 give step 980 and windowCount
            // 3000 / 980 + 1 = 4, with windows [0,1000], [980,1980], [1960,2960] and [2940,3940];
            // the last window always reaches past maxMzBin.
            int[] windowMzStart = new int[windowCount];
            int[] windowMzEnd = new int[windowCount];
            int step = windowSize - 20;
            for (int w = 0; w < windowCount; w++) {
                windowMzStart[w] = minMzBin + step * w;
                windowMzEnd[w] = windowMzStart[w] + windowSize;
            }

            // Groups consecutive spectra by batchSize; with batchSize 4 and 10 frames the groups
            // hold 4, 4 and 2 frames, and binSpectra skips references past the end of a short
            // group.
            ArrayList<ArrayList<List<ISpectrum>>> batch = new ArrayList<>();
            ArrayList<List<ISpectrum>> scanBatch = new ArrayList<>();
            for (int s = 0; s < spectra.length; s++) {
                if (s % batchSize == 0) {
                    scanBatch = new ArrayList<>();
                    scanBatch.add(spectra[s]);
                    batch.add(scanBatch);
                } else {
                    scanBatch.add(spectra[s]);
                }
            }

            System.gc();

            // partition puts each window index in exactly one part. Concurrent tasks therefore
            // never write the same slot of cumBins, activeCells, curImages, liveTracks or
            // finishedTracks.
            ArrayList<ArrayList<Integer>> mzSplits = partition(windowCount, threadCount * 2);
            // MS1 scan indices are split among threadCount tasks per band; each task bins the
            // groups at its indices.
            ArrayList<ArrayList<Integer>> scanSplits = partition(ms1FrameIds.size(), threadCount);
            // kernelSize pads the smoothing buffer by 8 rows on each side of the IM span; the
            // sigmas and sizes go only to GaussianKernel.
            int imSigma = 3, imSize = 11, mzSigma = 3, mzSize = 5, kernelSize = 8;
            GaussianKernel gk = new GaussianKernel(new double[]{mzSigma, imSigma}, new int[]{mzSize, imSize});
            float[][] kernel = gk.getKernel();
            // Scan ids start at 1 and keep counting across bands, so no two output scans share an
            // id.
            int nextFeatureId = 1;

            // Each band is handled on its own: the binned data, rolling sums, masks and tracks are
            // all rebuilt for it.
            for (int isolationIdx = 0; isolationIdx < windowBounds.size(); isolationIdx++) {
                int[] isolationBounds = windowBounds.get(isolationIdx);
                // Number of IM bins in the band, both ends included; IM offsets in binned data run
                // from 0 upward.
                int imSpan = (isolationBounds[3] - isolationBounds[2]) + 1;

                List<Future<int[][][][]>> futures = new ArrayList<>(threadCount);
                for (ArrayList<Integer> scanPart : scanSplits) {
                    final int finalIsolationIdx = isolationIdx;
                    futures.add(pool.submit(() -> {
                        BrukerTdfFileBase tdfFile = new BrukerTdfFileBase(dataPath, BrukerTdfFileBase.MS2_REPORTING.FULL_2D_SPECTRUM_EACH_ISOLATION_WINDOW, 1);
                        int[][][][] binnedPart = new int[scanPart.size()][][][];
                        // Each entry of scanPart indexes batch, so batch must hold at least
                        // ms1FrameIds.size() groups.
                        for (int j = 0; j < scanPart.size(); j++)
                            binnedPart[j] = binSpectra(batch.get(scanPart.get(j)), windowCount, minMzBin, maxMzBin, windowMzStart, windowMzEnd, finalIsolationIdx);
                        try {
                            tdfFile.close();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            System.exit(1);
                        }
                        return binnedPart;
                    }));
                }
                // The partition is shuffled, so each task's results are placed back at their MS1
                // indices; futures and scanSplits share the same order, which pairs each result
                // with its index list.
                int[][][][] binned = new int[ms1FrameIds.size()][][][];
                for (int i = 0; i < futures.size(); i++) {
                    ArrayList<Integer> part = scanSplits.get(i);
                    int[][][][] binnedPart = futures.get(i).get();
                    for (int j = 0; j < part.size(); j++)
                        binned[part.get(j)] = binnedPart[j];
                }
                futures= null;

                // Binned data of the non-empty scans that are still in cumBins, oldest first;
                // decayGrid subtracts the head.
                ArrayList<int[][][]> frameHistory = new ArrayList<>();
                BinaryImage[] cumBins = new BinaryImage[windowCount];
                boolean[][][] activeCells = new boolean[windowCount][][];
                LinkedList<Feature>[] liveTracks = new LinkedList[windowCount];
                ArrayList<Feature>[] finishedTracks = new ArrayList[windowCount];

                // frameIdx advances on every scan, empty ones too, so it always equals the scan's
                // index into binned; collectFeatures relies on that when it reads track frames
                // back.
                int nonEmptyScans = 0;
                int frameIdx = 0;
                for (int scanIdx = 0; scanIdx < ms1FrameIds.size(); scanIdx++) {
                    BinaryImage[] curImages = new BinaryImage[windowCount];
                    int[][][] scanData = binned[scanIdx];
                    // binSpectra returns an empty array when the group had no peaks in the band;
                    // such scans are neither added nor decayed, so the rolling sum spans the
                    // latest non-empty scans only.
                    if (scanData.length == 0) {
                        frameIdx++;
                        continue;
                    }
                    ArrayList<Future<?>> accumulators = new ArrayList<>();
                    for (ArrayList<Integer> indices : mzSplits) {
                        // Accumulation must finish for every window before decay and detection,
                        // both of which read cumBins and activeCells.
                        accumulators.add(pool.submit(accumulateGrid(indices, scanData, cumBins, activeCells, windowMzStart, imSpan, curImages)));
                    }
                    for (Future<?> f : accumulators) f.get();
                    frameHistory.add(scanData);
                    // The first warmupFrames non-empty scans only build up cumBins; no tracking
                    // runs on them.
                    if (nonEmptyScans < warmupFrames) {
                        frameIdx++;
                        nonEmptyScans++;
                        continue;
                    }
                    // nonEmptyScans counts every non-empty scan, so once maxSummedScans scans are held this
                    // branch runs on every later one. Adding one scan and removing the oldest
                    // keeps cumBins equal to the sum of the latest non-empty scans.
                    if (nonEmptyScans >= maxSummedScans) {
                        ArrayList<Future<?>> decayers = new ArrayList<>();
                        for (ArrayList<Integer> indices : mzSplits) {
                            // Removes the oldest held scan after the new one has been added; with
                            // maxSummedScans 3, the fourth non-empty scan removes the first and
                            // leaves scans two to four summed.
                            decayers.add(pool.submit(decayGrid(indices, frameHistory.get(0), cumBins, activeCells, windowMzStart)));
                        }
                        for (Future<?> f : decayers) f.get();
                        frameHistory.remove(0);
                    }

                    ArrayList<Future<?>> detectors = new ArrayList<>();
                    for (ArrayList<Integer> part : mzSplits) {
                        // Each task gets its own buffer because the tasks run at the same time and
                        // the buffer is written during detection.
                        int[][] smoothingBuffer = new int[imSpan + kernelSize * 2][windowSize + 10];
                        detectors.add(pool.submit(trackFeatures(part, scanIdx, frameIdx, windowSize, imSpan, minCells, warmupFrames, kernel, smoothingBuffer, liveTracks, finishedTracks, cumBins, curImages, activeCells)));
                    }
                    // Tracking has to finish before the next scan is accumulated, because the
                    // tasks read cumBins and curImages for this scan.
                    for (Future<?> f : detectors) f.get();
                    frameIdx++;
                    nonEmptyScans++;
                }

                // Tracks still live after the last scan end there; they are kept by the same span
                // rule as closed ones.
                for (int w = 0; w < windowCount; w++) {
                    if (liveTracks[w] == null) continue;
                    for (Feature track : liveTracks[w]) {
                        if (track.endFrame - track.startFrame >= warmupFrames) {
                            if (finishedTracks[w] == null) finishedTracks[w] = new ArrayList<>();
                            finishedTracks[w].add(track);
                        }
                    }
                }

                // Returns the kept features in absolute m/z and IM bins, each apex held by exactly
                // one window.
                ArrayList<Feature> collected = collectFeatures(finishedTracks, windowCount, isolationBounds[2], windowMzStart, windowMzEnd, binned, pool);
                ArrayList<FeatureRecord> records = new ArrayList<>();
                KDTree<Feature> kdTree = null;
                try {
                    // Keys are (apexFrame, apexIm, m/z); two features with the same key raise
                    // KeyDuplicateException, which is wrapped and ends detection.
                    kdTree = new KDTree<Feature>(3);
                    for (Feature f : collected)
                        kdTree.insert(new double[]{f.apexFrame, f.apexIm, f.getMz(mzResolution)}, f);
                    IsolationWindow isolationWindow = new IsolationWindow(isolationBounds);
                    ArrayList<Feature> candidates = candidatesByWindow.get(isolationWindow);
                    if (candidates != null) {
                        ArrayList<Future<ArrayList<FeatureRecord>>> searchers = new ArrayList<>();
                        final KDTree<Feature> finalKdTree = kdTree;
                        // Candidates are dealt round-robin to threadCount search tasks, which
                        // share the read-only tree.
                        for (int[] indices : splitIndices(candidates.size(), threadCount))
                            searchers.add(pool.submit(() -> searcher.search(featuresByWindow, candidates, indices, finalKdTree, isolationBounds, windows)));
                        // Records are appended in task order, so scan ids follow that order rather
                        // than candidate order.
                        for (Future<ArrayList<FeatureRecord>> f : searchers) records.addAll(f.get());
                        for (FeatureRecord record : records) {
                            scans.add(toScan(record, record.charge, nextFeatureId));
                            nextFeatureId++;
                        }
                    }
                } catch (KeyDuplicateException | KeySizeException ex) {
                    throw new RuntimeException(ex);
                }
            }
        } catch (Throwable t) { throw rethrow(t); } finally { pool.shutdown(); }
    }

	/**
	 * Only useful after construction, since it writes whatever detectFeatures put in scans.
	 */
	public void writeMzML(String dataPath){
        drabeBexMainClass.log("Writing mzML file..." +  scans.size() + " scans","INFO");
        MZMLWriter.ProcessingMethod pm = new MZMLWriter.ProcessingMethod(0, "drabeBex");
        pm.addParams("drabeBex", "features detection");
        List pmTypes = new ArrayList<>(1);
        pmTypes.add(pm.processingMethodType);
        MsSoftware sw = new MsSoftware("drabeBex", "test");
        ArrayList<MsSoftware> sws = new ArrayList<MsSoftware>(1);
        sws.add(sw);
        Map<String, Instrument> instrumentMap = new HashMap<String, Instrument>(1);
        Instrument instrument = new Instrument(
                "Bruker",
                "Bruker Daltonics timsTOF series",
                "nanoelectrospray",
                "quadrupole,time-of-flight",
                "microchannel plate detector,photomultiplier"
        );
        instrumentMap.put("IC1", instrument);
        // The writer gets the same thread count as detection.
        MZMLWriter mzmlWriter = new MZMLWriter(sws, "drabeBex", pmTypes, this.threadCount, true);
        // The run id is the last path component with "_drabebex.mzML" removed; for ".../run.d" it
        // stays "run.d".
        String runId = Paths.get(dataPath).getFileName().toString().replace("_drabebex.mzML", "");
        try {
            // Only the trailing ".d" is replaced: "runs.d1/run.d" becomes "runs.d1/run_drabebex.mzML".
            mzmlWriter.writeMzML(dataPath, runId, "MS:1000768", scans.toArray(new IScan[0]), dataPath.replaceFirst("\\.d$", "_drabebex.mzML"), new Date(), instrumentMap);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }


    }

    /**
     * Builds one centroided MS2 scan from a record; the id is used both as scan number and in the
     * "frame=" native id.
     */
    private ScanDefault toScan(FeatureRecord featureRecord, int charge,int id) {
        ScanDefault scan = new ScanDefault(id, "frame=" + id);
        scan.setMsLevel(2);
        scan.setCentroided(true);
        scan.setBasePeakIntensity(featureRecord.intensity);
        scan.setIm(featureRecord.im);
        DoubleRange sr = new DoubleRange((double) featureRecord.scanRangeStart, (double) featureRecord.scanRangeEnd);
        scan.setScanRange(sr);
        PrecursorInfo pi = new PrecursorInfo();
        scan.addPrecursor(pi);
        pi.setCharge(charge);
        pi.setMzTarget(featureRecord.precursorMz);
        // The record's isolation range is held in m/z bins, so it is scaled back by mzResolution;
        // precursorMz is used as given.
        pi.setMzRangeStart(featureRecord.mzRangeStart * mzResolution);
        pi.setMzRangeEnd(featureRecord.mzRangeEnd * mzResolution);
        pi.setIntensity(featureRecord.intensity);
        // Retention time comes from the run's list by index, not from the record itself.
        scan.setRt(retentionTimes.get(featureRecord.rtIndex));
        scan.setPolarity(Polarity.POSITIVE);
        scan.setSpectrum(new SpectrumDefault(featureRecord.mzValues, featureRecord.intensityValues, null, null, null),true);
        return scan;
    }

    /**
     * Index i goes to bucket i % buckets at slot i / buckets, and every bucket gets len / buckets
     * + 1 slots; slots that are never filled keep the value 0.
     */
    private ArrayList<int[]> splitIndices(int len, int buckets) {
        ArrayList<int[]> out = new ArrayList<>();
        int chunk = len / buckets + 1;
        for (int i = 0; i < buckets; i++) out.add(new int[chunk]);
        for (int i = 0; i < len; i++) out.get(i % buckets)[i / buckets] = i;
        return out;
    }

    /**
     * Runs one task per window that has finished tracks: builds each track's intensity profile
     * from binned, shifts its coordinates to absolute bins, splits long tracks, and keeps only
     * apexes inside the window's own part.
     */
    private ArrayList<Feature> collectFeatures(ArrayList<Feature>[] finishedTracks, int windowCount,
                                               int firstIm, int[] windowMzStart, int[] windowMzEnd,
                                               int[][][][] binned, ExecutorService pool) {
        ArrayList<Feature>[] results = new ArrayList[finishedTracks.length];
        ArrayList<Future<Void>> futures = new ArrayList<>();
        for (int i = 0; i < finishedTracks.length; i++) {
            if (finishedTracks[i] == null) continue;
            final int windowIdx = i;
            futures.add(pool.submit(() -> {
            ArrayList<Feature> keptTracks = new ArrayList<Feature>();
            ArrayList<Feature> resolvedTracks = new ArrayList<Feature>();
            for (  Feature track : finishedTracks[windowIdx]){
                int[] profile ;
                int profileIdx;
                // The profile has one entry per frame from startFrame to endFrame inclusive;
                // frames are indices into binned, and empty scans give 0.
                track.intensityProfile = new int[track.endFrame-track.startFrame+1];
                profile = track.intensityProfile;
                profileIdx=0;
                for (int scan = track.startFrame; scan < track.endFrame+1; scan++) {
                    int[][][] scanData = binned[scan];
                    if (scanData.length==0){
                        profile[profileIdx]=0;
                        profileIdx++;
                        continue;
                    }
                    int intensity = 0;
                    // Peaks of one window are in ascending m/z, because binSpectra emits them from
                    // sorted keys, so the loop can stop at the first peak past mzHi.
                    for (int peak = 0; peak < scanData[0][windowIdx].length; peak++) {
                        int im = scanData[1][windowIdx][peak];
                        // Binned m/z is absolute while track boxes are offsets within the window,
                        // so the window start is subtracted before the comparison.
                        int mz = scanData[0][windowIdx][peak] - windowMzStart[windowIdx];
                        if (mz > track.mzHi) break;
                        if (mz < track.mzLo || mz > track.mzHi || im < track.imLo || im > track.imHi) continue;
                        intensity += scanData[2][windowIdx][peak];
                    }
                    profile[profileIdx]=intensity;
                    profileIdx++;
                }
                // Converts the track from window offsets to absolute bins: m/z by the window
                // start, IM by the band's lowest IM bin, which binSpectra subtracted.
                track.apexMz += windowMzStart[windowIdx];
                track.apexIm += firstIm;
                track.mzLo += windowMzStart[windowIdx];
                track.mzHi += windowMzStart[windowIdx];
                track.imLo += firstIm;
                track.imHi += firstIm;

                int frameCount = track.endFrame - track.startFrame + 1;
                // Tracks of at most 10 frames are kept whole; an apexFrame of 0 becomes the middle
                // frame, e.g. start 20 with 6 frames gives 23.
                if (frameCount <= 10) {
                    if (track.apexFrame == 0) track.apexFrame = track.startFrame + frameCount / 2;
                    // When the apex sits two frames after the start and the second profile value
                    // beats maxIntensity, the apex moves back one frame and takes that value.
                    if (track.apexFrame - track.startFrame == 2) {
                        if (track.maxIntensity < profile[1]) {
                            track.maxIntensity = profile[1];
                            track.apexFrame--;
                        }
                    }
                    resolvedTracks.add(track);
                    continue;
                }
                else {
                    FeatureSplitter fs = new FeatureSplitter(track);
                    // Tracks longer than 10 frames are handed to FeatureSplitter, and all the
                    // parts it returns are checked below.
                    resolvedTracks.addAll(fs.split(2));

                }
            }
                // keep only features whose apex lies inside this window's non-overlapping part
                for (Feature track : resolvedTracks){
                    if (windowIdx==0 && track.apexMz < windowMzEnd[windowIdx]-10){
                            keptTracks.add(track);
                    }
                    if(windowIdx!=0 && windowIdx!=windowCount-1)
                        if (track.apexMz >= windowMzStart[windowIdx]+10 && track.apexMz < windowMzEnd[windowIdx]-10){
                            keptTracks.add(track);
                        }
                    if (windowIdx==windowCount-1)
                        if (track.apexMz >= windowMzStart[windowIdx]+10){
                            keptTracks.add(track);
                        }
                }
            results[windowIdx] = keptTracks;
            return null;
        }));}
        // A failed task shuts the pool and ends collection with a RuntimeException.
        for (Future<Void> f : futures) try {
            f.get();
        } catch (InterruptedException|ExecutionException e) {
            pool.shutdown();
            throw new RuntimeException(e);
        };
        // Results are joined in window order.
        ArrayList<Feature> collected = new ArrayList<>();
        for (ArrayList<Feature> r : results){
            if (r!=null)
                collected.addAll(r);
        }
        return collected;
    }

    /**
     * Each task handles its own window indices: it detects peaks in the window's cumulative image,
     * matches them to live tracks, ages tracks that get no match, starts tracks from peaks left
     * over, and stores the live list sorted by apex m/z.
     */
    public Runnable trackFeatures(ArrayList<Integer> windowIndices, int scanIdx, int frameIdx, int windowSize,
                                   int imSpan, int minCells, int warmupFrames, float[][] kernel,
                                   int[][] smoothingBuffer, LinkedList<Feature>[] liveTracks, ArrayList<Feature>[] finishedTracks,
                                   BinaryImage[] cumBins, BinaryImage[] curImages, boolean[][][] activeCells) {
        return () -> {
            for (Integer windowIdx : windowIndices) {
                LinkedList<Feature> features = liveTracks[windowIdx];
                ArrayList<Feature> finished = finishedTracks[windowIdx];
                BinaryImage image = cumBins[windowIdx];
                BinaryImage curScan = curImages[windowIdx];
                boolean[][] mask = activeCells[windowIdx];
                ArrayList<Feature> toReject = new ArrayList<>();

                // A window with no accumulated cells is skipped and its tracks are left unchanged
                // for this scan.
                if (image == null || image.entries().size() == 0) continue;
                Detector detector = new Detector(image, mask, minCells, imSpan, windowSize, smoothingBuffer, kernel, 4, 7, 5, 8);
                // With no peaks, or no data for this window in the current scan, every live track
                // counts a miss; a track reaching its third miss is dropped and kept only if it
                // spans at least warmupFrames frames.
                if (detector.isEmpty() || curScan == null) {
                    if (features != null) {
                        for (int i = 0; i < features.size(); i++) {
                            Feature track = features.get(i);
                            track.missCount++;
                            if (track.missCount > 2) toReject.add(track);
                        }
                         for (Feature track : toReject){
                             features.remove(track);
                             if (track.endFrame - track.startFrame >= warmupFrames) {
                                 if (finished != null) {
                                     finished.add(track);
                                 } else {
                                     finished = new ArrayList<>();
                                     finished.add(track);
                                     finishedTracks[windowIdx] = finished;
                                 }
                             }
                         }
                    }
                    continue;
                }
                // Peaks are arrays with m/z offset at [0] and IM offset at [1]; [2] and [3] are
                // scaled by 3 and 4 below to give the half-widths of the box that is summed.
                ArrayList<int[]> candidates = detector.getPeaks();
                if (features != null) {
                    for (int i = 0; i < features.size(); i++) {
                        Feature feature = features.get(i);
                        int minDist = Integer.MAX_VALUE;
                        int mzDist, imDist;
                        int mzWindow, imWindow;
                        boolean close = false;
                        int[] nearestPeak = new int[5];
                        // Peaks are keyed by array content, so two peaks with equal values fall
                        // into one entry; iteration follows Arrays.compare order.
                        TreeMap<int[], Integer> nearbyPeaks = new TreeMap<int[], Integer>(Arrays::compare);
                        for (int[] peak : candidates) {
                            mzWindow = 3;
                            // The IM reach is half the track's IM box, and a peak counts as nearby
                            // when it lies inside the diamond set by mzWindow and imWindow.
                            imWindow = (feature.imHi - feature.imLo) / 2;
                            mzDist = Math.abs(peak[0] - feature.apexMz);
                            imDist = Math.abs(peak[1] - feature.apexIm);
                            boolean isNearby = isNearby(imWindow, mzWindow, mzDist, imDist);
                            if (isNearby) {
                                int distance = mzDist * mzDist + imDist * imDist;
                                nearbyPeaks.put(peak, distance);
                                close = true;
                            }
                        }
                        if (close) {
                            // drop peaks that lie closer to one of the following tracks
                            ArrayList<int[]> toRemove = new ArrayList<int[]>();
                            boolean shouldBreak = false;
                            for (int j = i + 1; j < Math.min(features.size(), i + 5); j++) {
                                Feature nextFeature = features.get(j);
                                for (int[] peak : nearbyPeaks.keySet()) {
                                    mzWindow = 3;
                                    imWindow = (feature.imHi - feature.imLo) / 2;
                                    mzDist = Math.abs(peak[0] - nextFeature.apexMz);
                                    imDist = Math.abs(peak[1] - nextFeature.apexIm);
                                    if (mzDist <= mzWindow && imDist < imWindow) {
                                        int distance = mzDist * mzDist + imDist * imDist;
                                        if (distance < nearbyPeaks.get(peak)) {
                                            toRemove.add(peak);

                                        }
                                    }
                                }
                            }
                            for (int[] rem : toRemove) nearbyPeaks.remove(rem);
                            // When every nearby peak went to a later track, this track takes the
                            // miss branch below.
                            if(nearbyPeaks.size()==0) shouldBreak = true;
                            // The smallest squared distance wins; ties go to the lower m/z offset
                            // and then the lower IM offset.
                            for (int[] peak : nearbyPeaks.keySet()) {
                                if ((nearbyPeaks.get(peak)) < minDist) {
                                    minDist = nearbyPeaks.get(peak);
                                    nearestPeak = peak;
                                } else if (nearbyPeaks.get(peak) == minDist) {
                                    if (peak[0] < nearestPeak[0] || (peak[0] == nearestPeak[0] && peak[1] < nearestPeak[1]))
                                        nearestPeak = peak;
                                }
                            }
                            if(!shouldBreak) {
                                // The m/z half-width is never below 2 bins; both loops stop one
                                // short of their upper bound and below the last index of the
                                // window.
                                int curMzWindow = Math.max(Math.round(nearestPeak[2] * 3), 2);
                                int curImWindow = Math.round(nearestPeak[3] * 4);
                                int imCount = 0;
                                for (int mzPos = Math.max(nearestPeak[0] - curMzWindow, 0); mzPos < Math.min(nearestPeak[0] + curMzWindow, windowSize - 1); mzPos++) {
                                    for (int imPos = Math.max(nearestPeak[1] - curImWindow, 0); imPos < Math.min(nearestPeak[1] + curImWindow, imSpan - 1); imPos++) {
                                        int val = curScan.get(imPos, mzPos);
                                        imCount += val;
                                    }
                                }
                                // Significance compares the box sum in the current scan against
                                // the track's intensity history, see isSignificant.
                                boolean isFeature = isSignificant(imCount, feature);

                                if (isFeature) {
                                    updateCandidate(nearestPeak, feature, curMzWindow, curImWindow, windowSize, imSpan, frameIdx, imCount);
                                } else {
                                    // A weak first miss still extends the track and may move its
                                    // apex; a later weak scan only moves endFrame and adds a miss.
                                    if (feature.missCount == 0) {
                                        updateCandidate(nearestPeak, feature, curMzWindow, curImWindow, windowSize, imSpan, frameIdx, imCount);
                                        feature.missCount++;
                                    } else {
                                        feature.endFrame = frameIdx;
                                        feature.missCount++;
                                    }

                                }
                            }
                            else {
                                feature.endFrame = frameIdx;
                                feature.missCount++;
                            }
                            // Peaks whose squared distance is within 13 of the chosen one's are
                            // removed from the pool, e.g. chosen 4 and another 13 gives 9 and is
                            // removed, while 20 gives 16 and can still start a new track.
                            for (int[] peak : nearbyPeaks.keySet()){
                                double dist = (nearbyPeaks.get(peak) - nearbyPeaks.get(nearestPeak));
                                if (dist < 14){
                                    candidates.remove(peak);

                                }

                        }} else {

                            feature.endFrame = frameIdx;
                            feature.missCount++;
                        }

                        // Counts neighbours again one scan after the apex frame, on the cumulative
                        // image that now holds one more scan.
                        if (feature.apexFrame == frameIdx - 1) {
                            feature.neighborCount = countNeighbors(image, feature.apexMz, feature.apexIm);
                        }

                        // Rejected tracks are removed after the loop, because removing during it
                        // would shift the indices that the look-ahead uses.
                        if (feature.missCount > 2) {
                            toReject.add(feature);
                        }
                    }
                    for (Feature track : toReject){
                        features.remove(track);
                        if (track.endFrame - track.startFrame >= warmupFrames) {
                            // A track that peaks on its last frame has its end pushed two frames
                            // further before it is stored.
                            if (track.apexFrame == track.endFrame) track.endFrame+=2;
                            if (finished != null) {
                                finished.add(track);
                            } else {
                                finished = new ArrayList<>();
                                finished.add(track);
                                finishedTracks[windowIdx] = finished;
                            }
                        }
                    }
                }
                // remaining peaks start new tracks
                for (int[] peak : candidates) {
                    int curMzWindow = Math.max(Math.round(peak[2] * 3), 2 );
                    int curImWindow = Math.round(peak[3] * 4);
                    int imCount = 0;
                    for (int mzPos = Math.max(peak[0] - curMzWindow,0); mzPos < Math.min(peak[0] + curMzWindow, windowSize -1); mzPos++) {
                        for (int imPos = Math.max(peak[1] - curImWindow,0); imPos < Math.min(peak[1] + curImWindow, imSpan-1); imPos++) {
                            int val = curScan.get(imPos, mzPos);
                            imCount += val;
                        }
                    }
                    // The first two arguments are max(frameIdx - 2, 1) and frameIdx, so the track
                    // reaches two frames back but never below frame 1; at frameIdx 2 both values
                    // are 2.
                    Feature newTrack = new Feature(Math.max(frameIdx - 2,1), frameIdx, Math.max(peak[0] - curMzWindow,0), Math.min(peak[0] + curMzWindow, windowSize - 1),
                            Math.max(peak[1] - curImWindow,0), Math.min(peak[1] + curImWindow, imSpan - 1), 0, imCount, peak[0], peak[1], windowIdx);
                    newTrack.neighborCount = countNeighbors(image, peak[0], peak[1]);
                    if (features == null) {
                        features = new LinkedList<>();
                        features.add(newTrack);
                        liveTracks[windowIdx] = features;
                    } else {
                        features.add(newTrack);
                    }
                }
                    // An empty list is stored even when there are no tracks, so liveTracks[windowIdx] is
                    // non-null afterwards.
                    if (features == null) {
                        features = new LinkedList<>();
                    }
                    // sort tracks by apex m/z, keeping the previous order for ties
                    Long[] indices = new Long[features.size()];
                    for (int i = 0; i < features.size(); i++) {
                        indices[i] = (((long) features.get(i).apexMz) << 32) | (i & 0xFFFFFFFFL);
                    }
                    Arrays.sort(indices, new Comparator<Long>() {
                        @Override
                        public int compare(Long a, Long b) {
                            return compareKeys(a, b);
                        }

                        public int compareKeys(Long k1, Long k2) {
                            int k1Hi = (int) (k1 >> 32);
                            int k2Hi = (int) (k2 >> 32);
                            if (k1Hi != k2Hi) {
                                return Integer.compare(k1Hi, k2Hi);
                            } else {
                                int k1Lo = (int) (k1 & 0xFFFFFFFFL);
                                int k2Lo = (int) (k2 & 0xFFFFFFFFL);
                                return Integer.compare(k1Lo, k2Lo);
                            }
                        }

                    });
                    LinkedList<Feature> sortedTracks = new LinkedList<Feature>();
                    for (long key : indices) {
                        sortedTracks.add(features.get((int) (key & 0xFFFFFFFFL)));
                    }
                    liveTracks[windowIdx] = sortedTracks;



            }
        };
    }



    /**
     * Example: with maxIntensity 1000 and initialIntensity 5, 500 < 1000 picks the second rule, so
     * any sum of 5 or more is significant; with initialIntensity 50 the third rule applies and
     * needs a sum of at least 25. A sum above maxIntensity always counts.
     */
    private boolean isSignificant(int i, Feature feature) {
        if (i > feature.maxIntensity) return true;
        if (feature.initialIntensity * 100 < feature.maxIntensity) return ((200*(i)) < feature.maxIntensity) ? false : true;
        return (((i)*2) < feature.initialIntensity) ? false : true;
    }

    /**
     * Example: imWindow 4 and mzWindow 3 accept mzDist 1 with imDist 2 (1/3 + 2/4 is about 0.83)
     * but reject mzDist 2 with imDist 2 (about 1.17).
     */
    private boolean isNearby(int imWindow, int mzWindow, int mzDist, int imDist) {
        return  ((double)Math.abs(mzDist)/mzWindow + (double)Math.abs(imDist)/imWindow < 1);
    }

    /**
     * Always extends the track to this frame and clears its misses; the apex, box and apexFrame
     * move only when the box sum beats the best so far.
     */
    private void updateCandidate(int[] peak, Feature feature, int mzWindow, int imWindow, int windowSize, int imSpan, int frame, int imCount) {
        feature.endFrame = frame;
        feature.missCount = 0;
        if (feature.maxIntensity < imCount) {
            feature.maxIntensity = imCount;
            feature.apexMz = peak[0];
            feature.apexIm = peak[1];
            feature.mzLo = Math.max(peak[0] - mzWindow, 0);
            feature.mzHi = Math.min(peak[0] + mzWindow, windowSize - 1);
            feature.imLo = Math.max(peak[1] - imWindow, 0);
            feature.imHi = Math.min(peak[1] + imWindow, imSpan - 1);
            feature.apexFrame = frame;
        }

    }

    /**
     * Counts non-zero cells in a 3 m/z by 5 IM block around (mz, im), with cells on the centre m/z
     * column counted twice, so the maximum is 20.
     */
    private int countNeighbors(BinaryImage image, int mz, int im) {
        int count = 0;
        for (int dMz = -1; dMz <= 1; dMz++) {
            for (int dIm = -2; dIm <= 2; dIm++) {
                int val = image.get(dIm + im, dMz + mz);
                if (val != 0) {
                    count++;
                    if (dMz == 0) {
                        count++;
                    }
                }
            }
        }
        return count;
    }

    /**
     * For one frame group and band, converts every peak of the band's scans to (m/z bin, IM
     * offset, rounded intensity), sums intensities that share both bins, and returns {m/z, IM,
     * intensity} arrays per window in ascending m/z, with overlap bins copied into the previous
     * window too.
     */
    private int[][][] binSpectra(ArrayList<List<ISpectrum>> batch, int windowCount, int minMzBin, int maxMzBin, int[] windowMzStart, int[] windowMzEnd, int isolationIdx) {
        int[] isolationBounds = windowBounds.get(isolationIdx);
        ArrayList<int[]> scanIndices = windowToScans.get(isolationBounds);
        ArrayList<Integer> rawMz = new ArrayList<>();
        ArrayList<Integer> rawIm = new ArrayList<>();
        ArrayList<Integer> rawInt = new ArrayList<>();

        for (int[] scanRef : scanIndices) {
            int frame = scanRef[0];
            int scan = scanRef[1];
            // Each scan reference is (frame within the group, scan within the frame), matching the
            // positions recorded by loadIsolationWindows; references past a short group are
            // skipped.
            if (frame >= batch.size()) continue;

            ISpectrum spectrum = batch.get(frame).get(scan);
            double[] mz = spectrum.getMZs();
            double[] im = spectrum.getIMs();
            double[] intens = spectrum.getIntensities();
            if (intens.length == 0) continue;

            for (int i = 0; i < mz.length; i++) {
                // Example: m/z 500.0 with resolution 0.01 gives round(50000) - 1 = 49999; IM is
                // stored as an offset from the band's lowest IM bin.
                rawMz.add((int) Math.round(mz[i] / mzResolution) - 1);
                rawIm.add((int) Math.round(im[i] / imResolution) - isolationBounds[2]);
                rawInt.add((int) Math.round(intens[i]));
            }
        }
        // Callers treat a zero-length result as an empty scan.
        if (rawMz.isEmpty()) return new int[0][][];

        ArrayList<Integer>[] mzBuckets = new ArrayList[windowCount];
        ArrayList<Integer>[] imBuckets = new ArrayList[windowCount];
        ArrayList<Integer>[] intBuckets = new ArrayList[windowCount];
        Arrays.setAll(mzBuckets, k -> new ArrayList<>());
        Arrays.setAll(imBuckets, k -> new ArrayList<>());
        Arrays.setAll(intBuckets, k -> new ArrayList<>());

        // m/z bin in the high 32 bits, peak index in the low 32 bits
        long[] indices = new long[rawMz.size()];
        // imBins covers IM offsets 0 through isolationBounds[3] - isolationBounds[2] + 1; every
        // peak must fall in that range.
        int[] imBins = new int[isolationBounds[3] - isolationBounds[2] + 2];
        for (int i = 0; i < rawMz.size(); i++) {
            int mz = rawMz.get(i);
            // Peaks below minMzBin get a key past maxMzBin, so they sort to the end and the
            // break below stops before reaching them. No peak under the grid is ever binned.
            if (mz < minMzBin) {
                indices[i] = ((long) maxMzBin + 10) << 32 | (i & 0xFFFFFFFFL);
            } else {
                indices[i] = ((long) mz) << 32 | (i & 0xFFFFFFFFL);
            }
        }
        // Sorting groups equal m/z bins together and keeps original peak order within a bin.
        Arrays.parallelSort(indices);

        int curMz = (int) (indices[0] >> 32);
        for (long key : indices) {
            int mz = (int) (key >> 32);
            int ind = (int) key;
            int im = rawIm.get(ind);
            if (mz < minMzBin) continue;
            if (mz > maxMzBin) break;
            // When the m/z bin changes, the summed IM bins of the previous m/z are flushed; zero
            // sums are dropped.
            if (curMz != mz) {
                for (int j = 0; j < imBins.length; j++) {
                    if (imBins[j] == 0) continue;
                    // Example with minMzBin 0 and step 980: bin 990 falls in window 1, and because
                    // it lies between window 1's start 980 and window 0's end 1000 it is also
                    // copied to window 0.
                    int windowIdx = (curMz - minMzBin) / (windowSize - 20);
                    mzBuckets[windowIdx].add(curMz);
                    imBuckets[windowIdx].add(j);
                    intBuckets[windowIdx].add(imBins[j]);
                    if (windowIdx != 0 && curMz >= windowMzStart[windowIdx] && curMz <= windowMzEnd[windowIdx - 1]) {
                        mzBuckets[windowIdx - 1].add(curMz);
                        imBuckets[windowIdx - 1].add(j);
                        intBuckets[windowIdx - 1].add(imBins[j]);
                    }
                }
                curMz = mz;
                // The cleared bins start the new m/z with the current peak, so no peak is lost at
                // the switch.
                Arrays.fill(imBins, 0);
                imBins[im] = rawInt.get(ind);
            } else {
                imBins[im] += rawInt.get(ind);
            }
        }
        // The last m/z bin has no following bin to flush it, so it is flushed here the same way.
        for (int j = 0; j < imBins.length; j++) {
            if (imBins[j] == 0) continue;
            int windowIdx = (curMz - minMzBin) / (windowSize - 20);
            mzBuckets[windowIdx].add(curMz);
            imBuckets[windowIdx].add(j);
            intBuckets[windowIdx].add(imBins[j]);
            if (windowIdx != 0 && curMz >= windowMzStart[windowIdx] && curMz <= windowMzEnd[windowIdx - 1]) {
                mzBuckets[windowIdx - 1].add(curMz);
                imBuckets[windowIdx - 1].add(j);
                intBuckets[windowIdx - 1].add(imBins[j]);
            }
        }

        int[][] resMz = new int[windowCount][];
        int[][] resIm = new int[windowCount][];
        int[][] resInt = new int[windowCount][];
        for (int i = 0; i < windowCount; i++) {
            // Lists become plain int arrays, so every window gets an array, empty when it has no
            // peaks.
            resMz[i] = Ints.toArray(mzBuckets[i]);
            resIm[i] = Ints.toArray(imBuckets[i]);
            resInt[i] = Ints.toArray(intBuckets[i]);
        }

        return new int[][][]{resMz, resIm, resInt};
    } //Bin the spectra

    /**
     * Reads all MS2 frames into an array indexed by position in ms2FrameIds; tasks write disjoint
     * indices, and all of them finish before the array is returned.
     */
    private List<ISpectrum>[] readSpectra(String dataPath) {
        try {
            List<ISpectrum>[] spectra = new List[ms2FrameIds.size()];
            // The frames are split into threadCount / 2 parts but run on threadCount / 3 threads,
            // so some parts wait in the queue.
            ArrayList<ArrayList<Integer>> batches = partition(ms2FrameIds.size(), threadCount/2);
            ExecutorService executorService = Executors.newFixedThreadPool(threadCount/3);
            ArrayList<Future<?>> futures = new ArrayList<>();
            for (ArrayList<Integer> batch: batches){
                futures.add(executorService.submit(readFrames(dataPath, batch, ms2FrameIds, spectra)));
            }
            for (Future<?> f:futures){
                f.get();
            }
            executorService.shutdown();
            return spectra;
        } catch (Throwable t) { throw rethrow(t); }
    } //Read the spectra

    /**
     * Each task opens its own file handle; any read failure prints the stack trace and exits the
     * JVM.
     */
    private Runnable readFrames(String dataPath, ArrayList<Integer> batch, ArrayList<Integer> ms2FrameIds, List<ISpectrum>[] spectra){
        return ()-> {
            try {
                BrukerTdfFileBase tdfFile = new BrukerTdfFileBase(dataPath, BrukerTdfFileBase.MS2_REPORTING.FULL_2D_SPECTRUM_EACH_ISOLATION_WINDOW, 1);
                for (int frame: batch) {
                    List<IScan> frameScans = tdfFile.readFrame(ms2FrameIds.get(frame), true);
                    List<ISpectrum> frameSpectra = new ArrayList<>();
                    for (IScan scan : frameScans) {
                        frameSpectra.add(scan.getSpectrum());
                    }
                    spectra[frame] = frameSpectra;
                }
                tdfFile.close();
            } catch (Exception ex){
                ex.printStackTrace();
                System.exit(1);
            }
        };
    } //Runnable for reading frames

    /**
     * Reads frame infos in order and stops at the second MS1 frame, so only MS2 frames seen before
     * it are recorded; at least one is needed, or the get(0) calls below throw.
     */
    private void loadIsolationWindows(String dataPath) {
        try {BrukerTdfFileBase tdfFile = new BrukerTdfFileBase(dataPath, BrukerTdfFileBase.MS2_REPORTING.FULL_2D_SPECTRUM_EACH_ISOLATION_WINDOW, 1);
            int ms1FramesSeen = 0;
            for (FrameInfo frameInfo : tdfFile.readFrameInfos()) {
                if (frameInfo.getMsLevel() ==1 && ms1FramesSeen > 0) {
                    break;
                }

                if (frameInfo.getMsLevel() == 2) {
                    ArrayList<PrecursorInfo.IsolationRange2D> frameRanges = new ArrayList<>();
                    List<IScan> frameScans = tdfFile.readFrame(frameInfo.getFrameId(), false);

                    for (IScan scan : frameScans) {
                        PrecursorInfo pi = scan.getPrecursor();
                        // Only the first isolation range of each scan is kept, and it must be a 2D
                        // range for the cast to succeed.
                        PrecursorInfo.IsolationRange2D iso = (PrecursorInfo.IsolationRange2D) pi.getIsolationRanges().get(0);
                        frameRanges.add(iso);
                    }
                    isolationWindows.add(frameRanges);
                }

                if (frameInfo.getMsLevel() == 1){
                    ms1FramesSeen += 1;
                }
            }
            tdfFile.close();
            // Corner values of the layout: m/z and IM of the first and last scan of the first and
            // last recorded frames.
            double[] firstFrameFirstWindowMin = {isolationWindows.get(0).get(0).mzLo , isolationWindows.get(0).get(0).imHi};
            double[] lastFrameFirstWindowMax = {
                    isolationWindows.get(isolationWindows.size() - 1).get(0).mzHi,
                    isolationWindows.get(isolationWindows.size() - 1).get(0).imLo
            };
            double[] firstFrameLastWindowMin = {isolationWindows.get(0).get(isolationWindows.get(0).size()-1).mzLo, isolationWindows.get(0).get(isolationWindows.get(0).size()-1).imHi};
            double[] lastFrameLastWindowMax = {
                    isolationWindows.get(isolationWindows.size() - 1).get(isolationWindows.get(isolationWindows.size() - 1).size()-1).mzHi,
                    isolationWindows.get(isolationWindows.size() - 1).get(isolationWindows.get(isolationWindows.size() - 1).size()-1).imLo
            };

            double firstWidth = isolationWindows.get(0).get(0).mzHi - isolationWindows.get(0).get(0).mzLo;
            boolean sameWidth = true;
            for (int i = 1; i < isolationWindows.size(); i++) {
                double width = isolationWindows.get(i).get(0).mzHi - isolationWindows.get(i).get(0).mzLo;
                if (width != firstWidth){
                    sameWidth = false;
                }
            }
            if (sameWidth){
                isolationWidth = firstWidth;
            } else {
                isolationWidth = 25;
            }

            isolationWidth = 25;

            // These use the same binning as binSpectra, so the bounds line up with binned peak m/z
            // values.
            firstFrameBounds[0] = (int) Math.round(firstFrameFirstWindowMin[0] / mzResolution) - 1;
            firstFrameBounds[1] = (int) Math.round(firstFrameFirstWindowMin[1] / imResolution);
            maxBounds[0] = (int) Math.round(lastFrameFirstWindowMax[0] / mzResolution) - 1;
            maxBounds[1] = (int) Math.round(lastFrameFirstWindowMax[1] / imResolution);
            minBounds[0] = (int) Math.round(firstFrameLastWindowMin[0] / mzResolution)-1;
            minBounds[1] = (int) Math.round(firstFrameLastWindowMin[1] / imResolution);
            lastFrameBounds[0] = (int) Math.round(lastFrameLastWindowMax[0] / mzResolution) - 1;
            lastFrameBounds[1] = (int) Math.round(lastFrameLastWindowMax[1] / imResolution);
        } catch (Throwable t) { throw rethrow(t); }

    } //Loading isolation windows

    /**
     * Cuts [minBounds[0], maxBounds[0]] into bands of isolationWidth / mzResolution bins and gives
     * each band the scans whose ranges reach into it, plus the IM span of those ranges.
     */
    private void buildWindows() {
        int isolationWindowSize = (int) Math.round(isolationWidth / mzResolution);
        // Example: width 25 at resolution 0.01 gives 2500-bin bands; min 40000 and max 100000 give
        // 60000 / 2500 + 1 = 25 bands.
        int count = (maxBounds[0] - minBounds[0]) / (isolationWindowSize) + 1;
        for (int i = 0; i < count; i++) {
            int mzStart = minBounds[0] + i * isolationWindowSize;
            int mzEnd = mzStart + isolationWindowSize;
            int[] bounds = new int[4];
            bounds[0] = mzStart;
            bounds[1] = mzEnd;
            ArrayList<int[]> scans = new ArrayList<>();
            int minIm = 100000;
            int maxIm = 0;
            for (int j = 0; j < isolationWindows.size(); j++) {
                ArrayList<PrecursorInfo.IsolationRange2D> isolationRanges2Ds = isolationWindows.get(j);
                for (int k = isolationRanges2Ds.size() - 1; k >= 0; k--) {
                    PrecursorInfo.IsolationRange2D isolationRange2D = isolationRanges2Ds.get(k);
                    // With a 2500-bin band and overlapFraction 0.2, a range counts only if it
                    // starts before mzEnd - 500 and ends after mzStart + 500.
                    if (isolationRange2D.mzLo / mzResolution > mzEnd - isolationWindowSize*overlapFraction) {
                        // Scans are visited from the last one backward, and the first range
                        // starting past the limit stops the frame; ranges at lower scan indices
                        // are not checked.
                        break;
                    } else if (isolationRange2D.mzHi / mzResolution < mzStart+isolationWindowSize*overlapFraction) {
                        continue;
                    }
                    else {
                        scans.add(new int[]{j,k});
                        if ((int) Math.round(isolationRange2D.imLo / imResolution) < minIm)
                            minIm = (int) Math.round(isolationRange2D.imLo / imResolution);
                        if ((int) Math.round(isolationRange2D.imHi / imResolution) > maxIm)
                            maxIm = (int) Math.round(isolationRange2D.imHi / imResolution);
                    }
            }}
            // If no range matched, the band keeps IM bounds 100000 and 0 and an empty scan list,
            // so binSpectra returns empty for it.
            bounds[2] = minIm;
            bounds[3] = maxIm;
            windowToScans.put(bounds, scans);
            windowBounds.add(bounds);
        }
    } //Generate ranges for MS1 spectrum splitting. Windows for MS1 spectrum division

    /**
     * Deals the indices 0..total-1, shuffled with the fixed seed 2, round-robin into capacity
     * lists, so every index lands in exactly one list and the split is the same on every run;
     * total 5 with capacity 2 gives lists of 3 and 2.
     */
    private ArrayList<ArrayList<Integer>> partition(int total, int capacity) {
        ArrayList<Integer> all = new ArrayList<>();
        for (int i = 0; i < total; i++) {
            all.add(i);
        }

        Collections.shuffle(all, new Random(2));

        ArrayList<ArrayList<Integer>> out = new ArrayList<>();
        for (int i = 0; i < capacity; i++) {
            out.add(new ArrayList<>());
        }

        for (int i = 0; i < all.size(); i++) {
            out.get(i % capacity).add(all.get(i));
        }
        return out;
    } //Partition array into batches for multithreading

    /**
     * Adds one scan's binned peaks to each owned window's cumulative image and mask, and records
     * the scan alone in curImages; windows without peaks in this scan keep a null curImages entry,
     * which trackFeatures treats as a miss.
     */
    private Runnable accumulateGrid(ArrayList<Integer> windowIndices, int[][][] scanData, BinaryImage[] cumBins,
                                    boolean[][][] activeCells, int[] windowStarts, int imSpan, BinaryImage[] curImages){
        return () -> {
            for (int i : windowIndices) {
                if (scanData[0][i].length > 0) {
                    BinaryImage curScan = new BinaryImage();
                    BinaryImage cumImage = cumBins[i];
                    boolean[][] mask = activeCells[i];
                    if (cumImage != null) {
                        for (int peak = 0; peak < scanData[0][i].length; peak++) {
                            int im = scanData[1][i][peak];
                            int mz = scanData[0][i][peak] - windowStarts[i];
                            // The cumulative cell is the sum of all scans added and not yet
                            // decayed, and the mask marks occupied cells. A new window gets an
                            // image and mask of (imSpan + 1) x (windowSize + 1), so IM must
                            // lie in [0, imSpan] and the m/z offset in [0, windowSize].
                            cumImage.set(im, mz, cumImage.get(im, mz) + scanData[2][i][peak]);
                            mask[im][mz] = true;
                            curScan.set(im, mz, scanData[2][i][peak]);
                        }
                    } else {
                        // The first scan with peaks in a window creates its image and mask, so
                        // cumBins[i] stays null until then.
                        boolean[][] newMask = new boolean[imSpan + 1][windowSize + 1];
                        BinaryImage image = new BinaryImage();
                        for (int peak = 0; peak < scanData[0][i].length; peak++) {
                            int im = scanData[1][i][peak];
                            int mz = scanData[0][i][peak] - windowStarts[i];
                            curScan.set(im, mz, scanData[2][i][peak]);
                            image.set(im, mz, scanData[2][i][peak]);
                            newMask[im][mz] = true;
                        }
                        activeCells[i] = newMask;
                        cumBins[i] = image;

                    }
                    curImages[i] = curScan;

                }
            }
        };
    } //Runnable task for importing frames

    /**
     * Subtracts the oldest held scan from each owned window's cumulative image.
     */
    private Runnable decayGrid(ArrayList<Integer> windowIndices, int[][][] scanData, BinaryImage[] cumBins, boolean[][][] activeCells, int[] windowStarts) {
        return () -> {
            for (int i : windowIndices) {
                BinaryImage cumImage = cumBins[i];
                boolean[][] mask = activeCells[i];
                // cumImage is non-null here because this scanData already passed through
                // accumulateGrid for the same windows.
                if (scanData[0][i].length > 0) {
                    for (int peak = 0; peak < scanData[0][i].length; peak++) {
                        int im = scanData[1][i][peak];
                        int mz = scanData[0][i][peak] - windowStarts[i];
                        int val = cumImage.get(im, mz) - scanData[2][i][peak];
                        // A cell left at 1 or below is removed and unmarked: a cell of 5 minus 4
                        // is removed, while 5 minus 3 keeps 2.
                        if (val <= 1) {
                            cumImage.remove(im, mz);
                            mask[im][mz] = false;
                        } else {
                            cumImage.set(im, mz, val);
                        }
                    }
                }}
        };
    } // Runnable task for decaying the frames to remove the old scan

    /**
     * The unchecked cast to T, inferred as RuntimeException at the call sites, lets any throwable
     * be thrown undeclared; the method never returns, and the caller's throw only satisfies the
     * compiler.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable ex) throws T {
        throw (T) ex;
    }
    //Rethrowing any unreported errors
}
