package unnamed;

import com.google.common.primitives.Ints;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import umich.ms.datatypes.scan.IScan;
import umich.ms.datatypes.scan.props.PrecursorInfo;
import umich.ms.datatypes.spectrum.ISpectrum;
import umich.ms.datatypes.spectrum.impl.SpectrumDefault;
import umich.ms.fileio.filetypes.bruker.BrukerTdfFileBase;
import umich.ms.fileio.filetypes.bruker.FrameInfo;

public class TdfIsolationIndex {
    private double imBinSize; // size of ion mobility bins
    private int windowSize = 1000; // size of isolation window to pass on to algorithm
    private int minFrames = 3; // minimum number of frames to predict feature
    private int maxFrames = 3; // maximum number of frames a feature can persist before a backwards grid is created to subtract its intensity
    private int minCells = 8; // minimum occupied cells around a peak for the tracker's detector to report it
    private int minSpectra = 2; // unused
    private int maxSpan = 6; // maximum feature width in frames before the feature is split
    private int threadCount; // number of threads to use in extraction
    private double mzBinSize; //width of MZ bins
    private int frameCount; // upper bound of the binned ion mobility grid
    private double slope; //slope between corner A and corner C
    private double intercept; // intercept of both lines bounding the diagonal dataset
    private double secondIntercept;
    private double binWidth = 0.0; //width of a precursor bin in m/z
    private double overlapRatio = 0.20; // percent of top/bottom MZ within isolation window to keep peak
    int[] cornerA= new int[2]; //binned MZ and IM of corner A
    int[] cornerB= new int[2]; //binned MZ and IM of corner B
    int[] cornerC = new int[2]; //binned MZ and IM of corner C
    int[] cornerD = new int[2]; //binned MZ and IM of corner D
    /**
     * int[] keys use identity equality, so lookups must pass the same array object stored in
     * binBounds, never an equal copy.
     */
    private HashMap<int[], Integer> windowCounts = new HashMap<>(); //number of search windows for each precursor bin
    private ArrayList<IsolationWindow> bins = new ArrayList<>(); // list of precursor bins
    private HashMap<IsolationWindow, ArrayList<Feature>> binFeatures = new HashMap<>(); //maps precursor to features
    ArrayList<int[][]>[] mzIndexes; //contains intensity indices of masses (outer i = MS2, middle i = precursor, inner i = mass)
    ArrayList<int[][]>[] imIndexes; //same as above for IM index
    ArrayList<int[][]>[] intensityIndexes; //same as above for intensity values
    private ArrayList<ArrayList<PrecursorInfo.IsolationRange2D>> isolationRanges = new ArrayList<>(); // contains MZ and IM isolation ranges for each MS2 frame
    private HashMap<int[], ArrayList<int[]>> binRanges = new HashMap<>(); //ranges for precursor bins
    private ArrayList<int[]> binBounds = new ArrayList<>(); //4 binned corners of each bin
    private ArrayList<Integer> spectrumIndices; // indices of the MS2 spectra to read

    public TdfIsolationIndex(String path, double mzBinSize, double imBinSize, double scansPerFrame, ArrayList<Integer> ms2Indices, int windowSize, int minCells, int threads){
        this.imBinSize = imBinSize;
        this.mzBinSize = mzBinSize;
        // Overwritten by readIsolationWindows.
        this.frameCount = (int) scansPerFrame;
        this.windowSize = windowSize;
        this.minCells = minCells;
        this.threadCount = threads;
        this.spectrumIndices = ms2Indices;

        try {
            // Order matters. buildBins needs the corners and binWidth read here, and runExtraction
            // needs binBounds and windowCounts from buildBins.
            readIsolationWindows(path); // reads and groups isolation windows in MS2 frames into precursors
            buildBins(); //calculates precursor bins ranges
            mzIndexes = new ArrayList[ms2Indices.size()];
            imIndexes = new ArrayList[ms2Indices.size()];
            intensityIndexes = new ArrayList[ms2Indices.size()];
            runExtraction(path);
        } catch (Exception e){
            e.printStackTrace();
            // Any failure during construction is rethrown unchecked, and the index is not usable.
            throw new RuntimeException(e);
        }
    }

    /** Takes the bins' bounds, {mzLo, mzHi, imLo, imHi} in bins, instead of reading the diagonal. */
    public TdfIsolationIndex(String path, double mzBinSize, double imBinSize, double scansPerFrame, ArrayList<Integer> ms2Indices, int windowSize, int minCells, int threads, ArrayList<int[]> bounds){
        this.imBinSize = imBinSize;
        this.mzBinSize = mzBinSize;
        // Overwritten below by the highest IM bin.
        this.frameCount = (int) scansPerFrame;
        this.windowSize = windowSize;
        this.minCells = minCells;
        this.threadCount = threads;
        this.spectrumIndices = ms2Indices;

        try {
            for (int[] bin : bounds) {
                windowCounts.put(bin, (bin[1] - bin[0])/(windowSize - 20) + 1);
                binBounds.add(bin);
            }
            frameCount = bounds.stream().mapToInt(bin -> bin[3]).max().orElse(0);
            mzIndexes = new ArrayList[ms2Indices.size()];
            imIndexes = new ArrayList[ms2Indices.size()];
            intensityIndexes = new ArrayList[ms2Indices.size()];
            runExtraction(path);
        } catch (Exception e){
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    private void runExtraction(String tdfPath) {
        //declare primary data structures
        int idx = 0;
        int lastMilestone = 0;
        ExecutorService exec = Executors.newFixedThreadPool(threadCount);
        ArrayList<ArrayList<int[][]>> mzGrids = new ArrayList<>(binBounds.size());
        ArrayList<ArrayList<int[][]>> imGrids = new ArrayList<>(binBounds.size());
        ArrayList<ArrayList<int[][]>> intGrids = new ArrayList<>(binBounds.size());
        ArrayList<ArrayList<BinaryImage[]>> frameImages = new ArrayList<>();
        ArrayList<BinaryImage[]> runningImages = new ArrayList<>();
        ArrayList<boolean[][][]> occupancyGrids = new ArrayList<>();
        ArrayList<LinkedList<Feature>[]> activeFeatures = new ArrayList<>();
        ArrayList<ArrayList<Feature>[]> allFeatures = new ArrayList<>();
        ArrayList<int[]> minMasses = new ArrayList<>();
        ArrayList<int[]> maxMasses = new ArrayList<>();

        //run through precursor bins and build data structures
        for (int[] bounds : binBounds){
            int windowCount = windowCounts.get(bounds);
            int[] minMass = new int[windowCount];
            int[] maxMass = new int[windowCount];

            for (int i = 0; i < windowCount; i++){
                // Consecutive windows overlap by 20 bins. For example, windowSize 1000 gives bases
                // 0, 980 and 1960 relative to the bin start.
                minMass[i] = bounds[0] + (windowSize - 20 ) * i;
                maxMass[i] = minMass[i] + windowSize;
            }

            minMasses.add(minMass);
            maxMasses.add(maxMass);

            ArrayList<int[][]> mzGrid = new ArrayList<>();
            ArrayList<int[][]> imGrid = new ArrayList<>();
            ArrayList<int[][]> intGrid = new ArrayList<>();
            ArrayList<BinaryImage[]> binFrameImages = new ArrayList<>(spectrumIndices.size());


            BinaryImage[] binRunningImages = new BinaryImage[windowCount];
            boolean[][][] binOccupancy = new boolean[windowCount][][];
            LinkedList<Feature>[] binActiveFeatures = new LinkedList[windowCount];
            ArrayList<Feature>[] binAllFeatures = new ArrayList[windowCount];

            mzGrids.add(mzGrid);
            imGrids.add(imGrid);
            intGrids.add(intGrid);
            frameImages.add(binFrameImages);
            runningImages.add(binRunningImages);
            occupancyGrids.add(binOccupancy);
            activeFeatures.add(binActiveFeatures);
            allFeatures.add(binAllFeatures);

        }

        try {
            // Returns positions into spectrumIndices, not frame numbers. For example, 10 spectra
            // over 3 threads gives [0..2], [3..5] and [6..9]. If there are more threads than
            // spectra, every position goes to the last chunk.
            ArrayList<ArrayList<Integer>> ranges = splitRange(spectrumIndices, threadCount);
            // struct for spectral indexing data structures for MS2 sourced frames
            mzIndexes = new ArrayList[spectrumIndices.size()];
            imIndexes = new ArrayList[spectrumIndices.size()];
            intensityIndexes = new ArrayList[spectrumIndices.size()];
            ArrayList<Future> futures = new ArrayList<>();
            //Index MS2 spectra into the data structures
            for (int i = 0; i < threadCount; i++) {
                // Each reader task gets its own file handle and closes it when done.
                BrukerTdfFileBase base = new BrukerTdfFileBase(tdfPath,
                        BrukerTdfFileBase.MS2_REPORTING.FULL_2D_SPECTRUM_EACH_ISOLATION_WINDOW, threadCount);
                futures.add(exec.submit(readSpectraTask(ranges.get(i), base, spectrumIndices)));
            }

            for (Future f : futures) {
                // Waiting on every reader ensures all index slots are filled and visible before
                // the main loop reads them. Each task writes only its own positions.
                f.get();
            }

            //main loops. iterate through MS2 frames
            for (int frame : spectrumIndices) {
                //per frame data structures
                ArrayList<int[][]> mz = mzIndexes[idx];
                ArrayList<int[][]> ims = imIndexes[idx];
                ArrayList<int[][]> ints = intensityIndexes[idx];

                // Empty frames advance idx but not lastMilestone, and add nothing to the grids, so
                // the sliding window counts non-empty frames only.
                if (mz.isEmpty()) {
                    idx++;
                    continue;
                }

                //create grid for each bin
                ArrayList<Future> subFutures = new ArrayList<>();
                for (int i = 0; i < binBounds.size(); i++) {
                    // Each task touches only structures for its own bin index, so bins are
                    // processed in parallel without sharing state.
                    subFutures.add(exec.submit(accumulatePeakTask(i, minMasses, mz, ims, ints, mzGrids, imGrids,
                            intGrids, runningImages, occupancyGrids, frameImages)));
                }

                for (Future f : subFutures) {
                    f.get();
                }

                // The first minFrames non-empty frames are only accumulated. With minFrames =
                // maxFrames = 3, from the fourth non-empty frame on, the oldest frame is
                // subtracted before tracking, so each bin sums exactly the last 3 frames.
                if (lastMilestone < minFrames) {
                    idx++;
                    lastMilestone++;
                    continue;
                }
                //once enough frames are accumulated, subtract the oldest frame from each bin
                if (lastMilestone >= maxFrames) {
                    subFutures = new ArrayList<>();
                    for (int i = 0; i < binBounds.size(); i++) {
                        subFutures.add(exec.submit(subtractPeakTask(i, minMasses, mzGrids, imGrids, intGrids, runningImages, occupancyGrids, frameImages)));
                    }

                    for (Future f : subFutures) {
                        f.get();
                    }
                }
                //look for features in each bin and update if found
                subFutures = new ArrayList<>();
                for (int i = 0; i < binBounds.size(); i++) {

                    // idx is the position in spectrumIndices, so feature start and end frames are
                    // positions that index mzIndexes directly, not frame ids.
                    subFutures.add(exec.submit(new FeatureTracker(windowSize, minCells, minFrames, 3, 7, idx).createUpdateTask(i, frameImages, runningImages, occupancyGrids, activeFeatures, allFeatures, frame, binBounds, windowCounts, minMasses.get(i), binBounds.get(i)[2])));
                }

                for (Future f : subFutures) {
                    f.get();
                }

                idx++;
                lastMilestone++;
            }
        } catch (Exception e) {
            e.printStackTrace();
            // get() rethrows a task failure as ExecutionException, and any failure here ends the
            // process with status 1.
            System.exit(1);
        }

        exec.shutdown();
        //once all data structures are filled, link up the intensity arrays with the features
        for (int i = 0; i < binBounds.size(); i++) {
            int[] bounds = binBounds.get(i);
            ArrayList<Feature> binFeatures = new ArrayList<>();
            // A new array, so the IsolationWindow does not share the array used as a key in
            // windowCounts.
            int[] mzRange = {bounds[0], bounds[1], bounds[2], bounds[3]};
            IsolationWindow precursor = new IsolationWindow(mzRange);
            bins.add(precursor);

            //for each window in the bin, grab the features and populate
            int windowCount = windowCounts.get(bounds);
            ArrayList<Feature>[] features = allFeatures.get(i);
            int[] minM = minMasses.get(i);
            int[] maxM = maxMasses.get(i);
            for (int j = 0; j < windowCount; j++) {
                if (features[j] == null) {
                    continue;
                }
                for (Feature feature : features[j]) {
                    // Features with quality below 9 are dropped before any shifting or intensity
                    // work.
                    if (feature.neighborCount < 9) {
                        continue; //removes background features
                    }
                    // Features come back relative to their window. They are shifted to absolute
                    // bins before accumulateIntensity, because the stored indexes hold absolute
                    // m/z and IM bins.
                    feature.apexMz += minM[j];
                    feature.apexIm += bounds[2]; //shift window-relative values to absolute bins
                    feature.mzLo += minM[j];
                    feature.mzHi += minM[j];
                    feature.imLo += bounds[2];
                    feature.imHi += bounds[2];

                    accumulateIntensity(feature);
                    //keep only features whose IM lies within the bin
                    if (feature.apexIm > mzRange[3] || feature.apexIm < mzRange[2]) {
                        continue;
                    }

                    //ensure that a feature that is only in the overlap region doesn't bleed through
                    if (j == 0 && feature.apexMz < maxM[j] - 10) {
                        binFeatures.add(feature);
                        continue; // a bin of one window is first and last: keep the feature once
                    }
                    if (j != 0 && j != windowCount - 1 && feature.apexMz >= minM[j] + 10 && feature.apexMz < maxM[j] - 10) {
                        binFeatures.add(feature);
                    }
                    if (j == windowCount - 1 && feature.apexMz >= minM[j] + 10) {
                        binFeatures.add(feature);
                    }
                }
            }
            this.binFeatures.put(precursor, binFeatures);
        }

    }

    //Task for populating a bin with new peaks in a new MS2 frame
    private Runnable accumulatePeakTask(int binIndex, ArrayList<int[]> masses, ArrayList<int[][]> mzIndex, ArrayList<int[][]> imIndex, ArrayList<int[][]> intIndex, ArrayList<ArrayList<int[][]>> mzGrids, ArrayList<ArrayList<int[][]>> imGrids, ArrayList<ArrayList<int[][]>> intGrids, ArrayList<BinaryImage[]> runningImages, ArrayList<boolean[][][]> occupancyGrids, ArrayList<ArrayList<BinaryImage[]>> frameImages) {
        //one bin of the total data is passed to the task
        return () -> {
            int[] bounds = binBounds.get(binIndex);
            int mzOffset;
            int windowCount = windowCounts.get(bounds);
            BinaryImage[] grid = new BinaryImage[windowCount];
            int[][] mz = mzIndex.get(binIndex);
            int[][] ints = intIndex.get(binIndex);
            ArrayList<int[][]> mzGrid = mzGrids.get(binIndex);
            ArrayList<int[][]> imGrid = imGrids.get(binIndex);
            ArrayList<int[][]> intGrid = intGrids.get(binIndex);
            ArrayList<BinaryImage[]> binFrameImages = frameImages.get(binIndex);
            BinaryImage[] binRunningImages = runningImages.get(binIndex);
            boolean[][][] binOccupancy = occupancyGrids.get(binIndex);
            int[] minMass = masses.get(binIndex);

            for (int i = 0; i < windowCount; i++) {
                //check if window has peak data
                if (mz[i].length > 0) {
                    BinaryImage binImage = new BinaryImage();
                    BinaryImage runningImage = binRunningImages[i];
                    boolean[][] occupied = binOccupancy[i];
                    BinaryImage newRunningImage = new BinaryImage();

                    // The first frame with peaks in a window creates its running image and occupancy
                    // grid. Later frames add into them, so binImage holds running totals, not this
                    // frame's values alone.
                    if (runningImage != null) {
                        for (int j = 0; j < mz[i].length; j++) {
                            // the coordinates of the peak are translated to 0 base
                            int imOffset = imIndex.get(binIndex)[i][j] - bounds[2];
                            mzOffset = mz[i][j] - minMass[i];
                            //the peaks are passed to the running image, subtracting lowest value bin index
                            int imageValue = runningImage.get(imOffset, mzOffset);

                            runningImage.set(imOffset, mzOffset, (imageValue + ints[i][j]));
                            occupied[imOffset][mzOffset] = true;
                            binImage.set(imOffset, mzOffset, (imageValue + ints[i][j]));
                            newRunningImage.set(imOffset, mzOffset, (imageValue + ints[i][j]));
                        }
                    } else {
                        // Columns run from offset 0 to windowSize inclusive, because a window's
                        // limit is base + windowSize.
                        occupied = new boolean[bounds[3] - bounds[2] + 1][windowSize + 1];

                        for (int j = 0; j < mz[i].length; j++) {
                            int imOffset = imIndex.get(binIndex)[i][j] - bounds[2];
                            mzOffset = mz[i][j] - minMass[i];
                            binImage.set(imOffset, mzOffset, ints[i][j]);
                            newRunningImage.set(imOffset, mzOffset, ints[i][j]);
                            occupied[imOffset][mzOffset] = true;
                        }
                        binOccupancy[i] = occupied;
                        binRunningImages[i] = newRunningImage;
                    }
                    grid[i] = binImage;
                }
            }
            //add contents to containers for the bin
            mzGrid.add(mz);
            imGrid.add(imIndex.get(binIndex));
            intGrid.add(intIndex.get(binIndex));
            binFrameImages.add(grid);
        };
    }
    //task that removes the oldest frame's peaks from the running grids
    private Runnable subtractPeakTask(int binIndex, ArrayList<int[]> masses, ArrayList<ArrayList<int[][]>> mzGrids, ArrayList<ArrayList<int[][]>> imGrids, ArrayList<ArrayList<int[][]>> intGrids, ArrayList<BinaryImage[]> runningImages, ArrayList<boolean[][][]> occupancyGrids, ArrayList<ArrayList<BinaryImage[]>> frameImages) {
        return () -> {
            int[] bounds = binBounds.get(binIndex);
            int mzOffset;
            int windowCount = windowCounts.get(bounds);
            int[][] mz = mzGrids.get(binIndex).get(0);
            int[][] ints = intGrids.get(binIndex).get(0);
            ArrayList<BinaryImage[]> binFrameImages = frameImages.get(binIndex);
            BinaryImage[] binRunningImages = runningImages.get(binIndex);
            boolean[][][] binOccupancy = occupancyGrids.get(binIndex);
            int[] minMass = masses.get(binIndex);
            //iterate through spectra windows in the bin
            for (int i = 0; i < windowCount; i++) {
                BinaryImage runningImage = binRunningImages[i];
                boolean[][] occupied = binOccupancy[i];
                //check if spectrum  has peaks
                if (mz[i].length > 0) {

                    for (int j = 0; j < mz[i].length; j++) {
                        // the coordinates of the peak are translated to 0 base
                        int imOffset = imGrids.get(binIndex).get(0)[i][j] - bounds[2];
                        mzOffset = mz[i][j] - minMass[i];
                        //earlier frame is subtracted from the running image
                        int remaining = runningImage.get(imOffset, mzOffset) - ints[i][j];
                        if (remaining <= 1) {
                            runningImage.remove(imOffset, mzOffset);
                            occupied[imOffset][mzOffset] = false;
                        } else {
                            runningImage.set(imOffset, mzOffset, remaining);
                        }
                    }
                }
            }
            //remove the oldest grids
            mzGrids.get(binIndex).remove(0);
            imGrids.get(binIndex).remove(0);
            intGrids.get(binIndex).remove(0);
            binFrameImages.remove(0);
        };
    }

    //create compact representation of data around feature
    private void accumulateIntensity(Feature feature) {
        int idx = 0;
        // One slot per frame position the feature spans, inclusive. Empty frames contribute 0.
        feature.intensityProfile = new int[feature.endFrame - feature.startFrame + 1];
        int maxSum = 0;
        int apexOffset = 0;
        //loop through all MS2 spectra that the feature spans
        for (int frame = feature.startFrame; frame <= feature.endFrame; frame++) {
            //temporary values
            int peakSum = 0;
            //check if frame has peaks
            if (mzIndexes[frame].isEmpty()) {
                feature.intensityProfile[idx] = peakSum;
                idx++;
                continue;
            } else {
                int[] mzIndex = mzIndexes[frame].get(feature.binIndex)[feature.windowIndex];
                int[] imIndex = imIndexes[frame].get(feature.binIndex)[feature.windowIndex];
                int[] intensityIndex = intensityIndexes[frame].get(feature.binIndex)[feature.windowIndex];

                if (mzIndex.length > 0) {
                    for (int i = 0; i < mzIndex.length; i++) {
                        // sum the intensity of peaks inside the feature's m/z and IM bounds
                        if (mzIndex[i] >= feature.mzLo && mzIndex[i] <= feature.mzHi && imIndex[i] >= feature.imLo && imIndex[i] <= feature.imHi) {
                            peakSum += intensityIndex[i];
                        }
                    }
                }
                // Strict comparison keeps the earliest frame on ties. If every sum is 0, the apex
                // stays at startFrame.
                if (peakSum > maxSum) {
                    maxSum = peakSum;
                    apexOffset = idx;
                }
                feature.intensityProfile[idx] = peakSum;
                idx++;
            }
        }
        feature.apexFrame = feature.startFrame + apexOffset; //record frame maximum intensity
        feature.maxIntensity = maxSum; // intensity at apex
    }

    //score and index features, splitting features that span too many frames
    public HashMap<IsolationWindow, ArrayList<Feature>> collectFeatures(){
        FeatureScorer scorer = new FeatureScorer(mzIndexes, imIndexes, intensityIndexes, spectrumIndices);
        FeatureIndex featureIndex = new FeatureIndex(0);

        HashMap<IsolationWindow, ArrayList<Feature>> finalFeatures = new HashMap<>();

        for (IsolationWindow iso : binFeatures.keySet()){
            ArrayList<Feature> tempFeatures = new ArrayList<>();
            int tempID = 0;
            //collect final features
            for (Feature feature : binFeatures.get(iso)){
                // Width counts frames inclusively. Features wider than maxSpan are split before
                // scoring.
                int width = (feature.endFrame - feature.startFrame + 1);
                if (width <= maxSpan){
                    // apexFrame 0 is treated as unset, so it is moved to the middle of the span.
                    // For example, start 0 and width 5 give apex 2.
                    if (feature.apexFrame == 0){
                        feature.apexFrame = feature.startFrame + width/2; //failsafe
                    }

                    scorer.score(feature, 7, 1, 3);
                    featureIndex.add(feature);
                    // Ids restart at 0 for each isolation window, so they are unique only within
                    // one window.
                    feature.id = tempID;
                    tempID++;
                    tempFeatures.add(feature);
                    continue;
                }

                FeatureSplitter splitter = new FeatureSplitter(feature);
                ArrayList<Feature> tempSplit = splitter.split(1);
                for (Feature splitFeature : tempSplit){
                    scorer.score(splitFeature, 7, 1 ,3);
                    featureIndex.add(splitFeature);
                    splitFeature.id = tempID;
                    tempID++;
                    tempFeatures.add(splitFeature);

                }

            }

            finalFeatures.put(iso, tempFeatures);
        }
        return finalFeatures;
    }

    private static ArrayList<ArrayList<Integer>> splitRange(ArrayList<Integer> numbers, int splitElements){
        ArrayList<ArrayList<Integer>> splitArrays = new ArrayList<>();

        int numberCount = numbers.size();
        int chunkSize = numberCount/splitElements;
        int remainder = numberCount%splitElements;

        for (int i = 0; i < splitElements; i++){
            int start = i*chunkSize;
            int end = start + chunkSize;

            if (i == splitElements-1){
                end+=remainder;
            }

            ArrayList<Integer> chunk = new ArrayList<>();
            for (int j = start; j < end; j++){
                chunk.add(j);
            }
            splitArrays.add(chunk);
        }

        return splitArrays;
    }

    private Runnable readSpectraTask(ArrayList<Integer> frameRange, BrukerTdfFileBase base, ArrayList<Integer> spectrumRange){
        return () -> {
            for (int i : frameRange){
                ISpectrum spectrum = null;
                try {
                    spectrum = base.readRawSpectrum(spectrumRange.get(i));
                } catch (Exception e){
                    // A failed read becomes an empty spectrum, so the frame is stored with empty
                    // lists and later skipped.
                    spectrum = new SpectrumDefault(new double[0], new double[0], new double[0], new double[0], new double[0]);
                }
                indexSpectrum(spectrum, i);
            }
            try{
                base.close();
            } catch (Exception e) {
                e.printStackTrace();
                // Failing to close a reader ends the process with status 1.
                System.exit(1);
            }
        };
    }

    private void indexSpectrum(ISpectrum spectrum, int index){
        double[] mzs = spectrum.getMZs();
        double[] ims = spectrum.getIMs();
        double[] intensities = spectrum.getIntensities();
        // An empty spectrum stores empty lists, which runExtraction treats as a frame with no
        // peaks.
        if (mzs.length == 0){
            mzIndexes[index] = new ArrayList<>();
            imIndexes[index] = new ArrayList<>();
            intensityIndexes[index] = new ArrayList<>();
            return;
        }

        ArrayList<int[][]> mzIndex, imIndex, intensityIndex;
        ArrayList<Integer>[][] mzSubGrids = new ArrayList[binBounds.size()][];
        ArrayList<Integer>[][] imSubGrids = new ArrayList[binBounds.size()][];
        ArrayList<Integer>[][] intensitySubGrids = new ArrayList[binBounds.size()][];
        ArrayList<int[]> binnedWindowMasses = new ArrayList<>();
        ArrayList<int[]> binnedWindowMassesMax = new ArrayList<>();
        for (int i = 0; i < binBounds.size(); i++){
            int[] bounds = binBounds.get(i);
            int windowCount = windowCounts.get(bounds);
            ArrayList<Integer>[] mzIndexSubGrid = new ArrayList[windowCount];
            ArrayList<Integer>[] imIndexSubGrid = new ArrayList[windowCount];
            ArrayList<Integer>[] intensityIndexSubGrid = new ArrayList[windowCount];
            Arrays.setAll(mzIndexSubGrid, val -> new ArrayList<>());
            Arrays.setAll(imIndexSubGrid, val -> new ArrayList<>());
            Arrays.setAll(intensityIndexSubGrid, val -> new ArrayList<>());
            mzSubGrids[i] = mzIndexSubGrid;
            imSubGrids[i] = imIndexSubGrid;
            intensitySubGrids[i] = intensityIndexSubGrid;

            int[] mzMassBase = new int[windowCount];
            int[] mzMassLimit = new int[windowCount];

            for (int j = 0; j < windowCount; j++){
                // Must use the same formula as the window bases in runExtraction, or peaks and
                // grids disagree on window offsets.
                mzMassBase[j] = bounds[0] + (windowSize - 20) * j;
                mzMassLimit[j] = mzMassBase[j] + windowSize;
            }

            binnedWindowMasses.add(mzMassBase);
            binnedWindowMassesMax.add(mzMassLimit);
        }

        // pack the binned m/z (high bits) with the peak index (low bits) so sorting orders peaks by m/z
        long[] binnedPeaks = new long[mzs.length];
        for (int i = 0; i < mzs.length; i++){
            int mzBin = (int) Math.round(mzs[i]/mzBinSize);
            // Packs the m/z bin, shifted down by one like the corners, into the high 32 bits and
            // the peak's position into the low 32 bits, so sorting orders peaks by m/z bin and
            // then by position. For example, bin 5001 and position 7 give high word 5000 and low
            // word 7, and (int) of the packed value recovers 7.
            binnedPeaks[i] = ((long) (mzBin-1) << 32) | (i & 0xFFFFFFFFL);
        }


        Arrays.parallelSort(binnedPeaks);

        // Peaks that share a binned m/z are summed into imGrid by binned IM. The group is written
        // out only when a peak with a new m/z bin arrives, so referenceMz holds the bin of the
        // group being gathered.
        int referenceMz = (int) (binnedPeaks[0] >> 32);
        // Indexed by binned IM. Only cells within the bin's IM bounds are written, and the array
        // is cleared before each bin.
        int[] imGrid = new int[frameCount+25];

        for (int i = 0; i < binBounds.size(); i++){
            ArrayList<Integer>[] mzIndexSubGrid = mzSubGrids[i];
            ArrayList<Integer>[] imIndexSubGrid = imSubGrids[i];
            ArrayList<Integer>[] intensityIndexSubGrid = intensitySubGrids[i];
            int[] mzMassBase = binnedWindowMasses.get(i);
            int[] mzMassLimit = binnedWindowMassesMax.get(i);
            int[] bounds = binBounds.get(i);

            Arrays.fill(imGrid, 0);
            for (long peak : binnedPeaks){
                int binnedMz = (int) (peak >> 32);
                int peakIndex = (int) peak;

                int binnedIm = (int) Math.round(ims[peakIndex]/imBinSize);
                if (binnedMz < bounds[0]){continue;}
                // Peaks are sorted by m/z, so once one reaches the bin's upper bound, no later
                // peak can fall inside the bin.
                if (binnedMz >= bounds[1]) {break;}

                // A peak outside the bin's IM range is skipped without closing the current group,
                // even if its m/z bin is new.
                if (referenceMz == binnedMz || binnedIm < bounds[2] || binnedIm > bounds[3]){
                    if (binnedIm < bounds[2] || binnedIm > bounds[3]) {continue;}
                    imGrid[binnedIm] += (int) Math.round(intensities[peakIndex]);
                    continue;
                }

                if (referenceMz >= bounds[0] && referenceMz <= bounds[1]) {
                    for (int k = bounds[2]; k <= bounds[3]; k++) {
                        if (imGrid[k] == 0) {
                            continue;
                        }

                        // Windows start windowSize - 20 bins apart, so neighbours overlap by 20
                        // bins. With windowSize 1000 (step 980), an offset of 990 gives
                        // windowIndex = 1, and 990 is within window 0's limit of 1000, so the
                        // value is also added to window 0.
                        int windowIndex = (referenceMz - bounds[0]) / (windowSize - 20);

                        mzIndexSubGrid[windowIndex].add(referenceMz);
                        imIndexSubGrid[windowIndex].add(k);
                        intensityIndexSubGrid[windowIndex].add(imGrid[k]);

                        if (windowIndex == 0) {
                            continue;
                        }
                        // Only the previous window can share the value, and only when referenceMz
                        // is within that window's limit.
                        if (referenceMz < mzMassBase[windowIndex] || referenceMz > mzMassLimit[windowIndex-1]){
                            continue;
                        }
                        mzIndexSubGrid[windowIndex - 1].add(referenceMz);
                        imIndexSubGrid[windowIndex - 1].add(k);
                        intensityIndexSubGrid[windowIndex - 1].add(imGrid[k]);
                    }
                }


                Arrays.fill(imGrid, 0);
                referenceMz = binnedMz;
                imGrid[binnedIm] = (int) intensities[peakIndex];
            }
            // The bin's last group has no following peak to write it out, so it is written here
            // the same way.
            if (referenceMz >= bounds[0] && referenceMz <= bounds[1]) {
                for (int k = bounds[2]; k <= bounds[3]; k++) {
                    if (imGrid[k] == 0) {
                        continue;
                    }
                    int windowIndex = (referenceMz - bounds[0]) / (windowSize - 20);
                    mzIndexSubGrid[windowIndex].add(referenceMz);
                    imIndexSubGrid[windowIndex].add(k);
                    intensityIndexSubGrid[windowIndex].add(imGrid[k]);
                    if (windowIndex == 0 || referenceMz < mzMassBase[windowIndex] || referenceMz > mzMassLimit[windowIndex-1]) {
                        continue;
                    }
                    mzIndexSubGrid[windowIndex - 1].add(referenceMz);
                    imIndexSubGrid[windowIndex - 1].add(k);
                    intensityIndexSubGrid[windowIndex - 1].add(imGrid[k]);
                }
            }
        }

        mzIndex = new ArrayList<>(binBounds.size());
        imIndex = new ArrayList<>(binBounds.size());
        intensityIndex = new ArrayList<>(binBounds.size());

        for (int i = 0; i < binBounds.size(); i++){
            ArrayList<Integer>[] mzSubGrid = mzSubGrids[i];
            ArrayList<Integer>[] imSubGrid = imSubGrids[i];
            ArrayList<Integer>[] intensitySubGrid = intensitySubGrids[i];
            int[] bounds = binBounds.get(i);
            int windowCount = windowCounts.get(bounds);

            int[][] mzFinalSubGrid = new int[windowCount][];
            int[][] imFinalSubGrid = new int[windowCount][];
            int[][] intensityFinalSubGrid = new int[windowCount][];

            for (int j = 0; j < windowCount; j++){
                mzFinalSubGrid[j] = Ints.toArray(mzSubGrid[j]);
                imFinalSubGrid[j] = Ints.toArray(imSubGrid[j]);
                intensityFinalSubGrid[j] = Ints.toArray(intensitySubGrid[j]);
            }
            mzIndex.add(mzFinalSubGrid);
            imIndex.add(imFinalSubGrid);
            intensityIndex.add(intensityFinalSubGrid);

        }
        mzIndexes[index] = mzIndex;
        imIndexes[index] = imIndex;
        intensityIndexes[index] = intensityIndex;
    }

    //reads the MS2 frames of the first cycle of a tdf and extracts the isolation windows from the metadata
    private void readIsolationWindows(String path) {
        try {
            BrukerTdfFileBase base = new BrukerTdfFileBase(path,
                    BrukerTdfFileBase.MS2_REPORTING.FULL_2D_SPECTRUM_EACH_ISOLATION_WINDOW, 1);

            int gridCount = 0;
            for (FrameInfo info : base.readFrameInfos()){
                // gridCount counts MS1 frames. The loop stops at the second one, so it collects
                // the MS2 frames of the first cycle.
                if (info.getMsLevel() == 1 && gridCount > 0){
                    break;
                }
                if (info.getMsLevel() == 2){
                    ArrayList<PrecursorInfo.IsolationRange2D> ranges = new ArrayList<>();
                    for (IScan scan : base.readFrame(info.getFrameId(), false)){
                        //isolation range of the scan
                        ranges.add((PrecursorInfo.IsolationRange2D) scan.getPrecursor().getIsolationRanges().get(0));
                    }
                    isolationRanges.add(ranges);
                }

                if (info.getMsLevel() == 1){gridCount++;}
            }
            base.close();
            // Requires at least one MS2 frame with at least one scan. Otherwise get(0) throws, and
            // the exception is rethrown unchanged.
            double[] cornerA = {isolationRanges.get(0).get(0).mzLo, isolationRanges.get(0).get(0).imHi};//smallest mz, largest 1/k0 corner of highest quadrupole
            double[] cornerB = {isolationRanges.get(isolationRanges.size()-1).get(0).mzHi, isolationRanges.get(isolationRanges.size()-1).get(0).imLo};
            double[] cornerC = {isolationRanges.get(0).get(isolationRanges.get(0).size()-1).mzLo, isolationRanges.get(0).get(isolationRanges.get(0).size()-1).imHi};
            double[] cornerD = {isolationRanges.get(isolationRanges.size()-1).get(isolationRanges.get(isolationRanges.size()-1).size()-1).mzHi, isolationRanges.get(isolationRanges.size()-1).get(isolationRanges.get(isolationRanges.size()-1).size()-1).imLo}; // largest mz, smallest 1/k0 corner of lowest quadrupole
            double windowWidth = isolationRanges.get(0).get(0).mzHi - isolationRanges.get(0).get(0).mzLo; // true isolation window widht
            int uniformWidths = 1;
            for (int i = 1; i < isolationRanges.size(); i++){
                if (isolationRanges.get(i).get(0).mzHi - isolationRanges.get(i).get(0).mzLo != windowWidth){
                    uniformWidths = 0; //window widths may not be uniform
                }
            }

            if (uniformWidths != 0){this.binWidth = windowWidth;} // max width of isolation window
            else {
                this.binWidth = 25.00;
            }
            this.binWidth = 25.00;

            // The -1 shift matches the one applied to peak m/z bins in indexSpectrum, so corners
            // and peaks share one binning.
            this.cornerA[0] = (int) Math.round(cornerA[0]/mzBinSize) -1;
            this.cornerA[1] = (int) Math.round(cornerA[1]/imBinSize);
            this.cornerB[0] = (int) Math.round(cornerB[0]/mzBinSize) -1;
            this.cornerB[1] = (int) Math.round(cornerB[1]/imBinSize);
            this.cornerC[0] = (int) Math.round(cornerC[0]/mzBinSize) -1;
            this.cornerC[1] = (int) Math.round(cornerC[1]/imBinSize);
            this.cornerD[0] = (int) Math.round(cornerD[0]/mzBinSize) -1; // convert mz to binned m/z
            this.cornerD[1] = (int) Math.round(cornerD[1]/imBinSize); // convert IM to binned IM

            // Replaces the value passed to the constructor with corner A's binned IM.
            this.frameCount = this.cornerA[1];
            // Slope in binned units. If A and C share an m/z bin, the divisor is zero and the
            // slope becomes infinite or NaN.
            this.slope = (double) (this.cornerA[1] - this.cornerC[1])/(this.cornerA[0] - this.cornerC[0]);
            this.intercept = this.cornerA[1] - this.slope * this.cornerA[0]; // intercept of lower bound of dataset
            this.secondIntercept = this.cornerB[1] - this.slope * this.cornerB[0];

        } catch (Throwable e) {
            // Rethrows checked exceptions as they are, without wrapping them or declaring them.
            throw rethrow(e);
        }
    }
    //build a precursor bin (TOP side ONLY) collecting all isolation windows within a giver range
    private void buildBins(){
        int binCount;
        //calculate number of square blocks along dataset
        binCount = (this.cornerB[0]-this.cornerC[0])/(int) Math.round(this.binWidth/mzBinSize) + 1;

        for (int i = 0; i < binCount; i++){
            int mzMass = this.cornerC[0] + i*((int) Math.round(this.binWidth/mzBinSize)); // create a new precursor bin

            int[] bounds = { mzMass, mzMass + ((int) Math.round(this.binWidth/mzBinSize)), 0, 0 };
            ArrayList<int[]> indices = new ArrayList<>();
            // If no isolation window matches, the bin keeps minIM 100000 and maxIM 0. The empty IM
            // range then rejects every peak for that bin.
            int minIM = 100000;
            int maxIM = 0;
            // run along frames and collect isolation windows that are within top overlap region
            for (int z = 0; z < isolationRanges.size(); z++) {
                ArrayList<PrecursorInfo.IsolationRange2D> ranges = isolationRanges.get(z);
                for (int dex = ranges.size()-1; dex >= 0; dex--){
                    PrecursorInfo.IsolationRange2D range = ranges.get(dex);
                    // A window is kept only if it reaches past overlapRatio of the bin width at
                    // both ends. For bounds 10000 to 12500, mzLo must be at most bin 12000 and
                    // mzHi at least bin 10500.
                    if (range.mzLo/mzBinSize > bounds[1] - (bounds[1] - bounds[0]) * overlapRatio){
                        break;
                    }
                    if (range.mzHi/mzBinSize < bounds[0] + (bounds[1] - bounds[0]) * overlapRatio){
                        continue;
                    }
                    indices.add(new int[]{z, dex});
                    if ((int) Math.round(range.imLo/imBinSize) < minIM){
                        minIM = (int) Math.round(range.imLo/imBinSize);
                    }
                    if ((int) Math.round(range.imHi/imBinSize) > maxIM){
                        maxIM = (int) Math.round(range.imHi/imBinSize);
                    }

                }
            }
            bounds[2] = minIM;
            bounds[3] = maxIM;
            binRanges.put(bounds, indices);
            // Window count for a bin. For example, 2500 bins wide with windowSize 1000 gives 2500
            // / 980 + 1 = 3 windows, starting at 0, 980 and 1960. windowSize must exceed 20 or the
            // division throws ArithmeticException.
            windowCounts.put(bounds, (bounds[1] - bounds[0])/(windowSize - 20) + 1);
            binBounds.add(bounds);
        }

    }

    public ArrayList<IsolationWindow> getBins() {
        return bins;
    }

    // rethrows any throwable without wrapping it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased, so the original throwable is thrown as-is.
        throw (T) thrown;
    }

}
