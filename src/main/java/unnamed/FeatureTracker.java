/*
 * Builds one Runnable per bin that moves feature tracks forward by one frame. For each window of
 * the bin, a Detector finds candidate peaks in the running image. Each existing feature takes its
 * nearest candidate inside a diamond around its apex, unless a following feature is closer, and
 * its support is the sum of a frame image over a box around that peak. Supported features are
 * updated; others gather misses, and after three they are removed and, if old enough, put on the
 * window's lost list. Unclaimed candidates start new features, and the window's list is then
 * reordered by apex column. Tasks read the tracker's fields but never write them.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.Map;
import java.util.TreeMap;

/**
 * Tracks features across frames for each bin: candidates from a Detector are matched to existing
 * features, features that miss too many frames are dropped and may be kept as lost, and unmatched
 * candidates start new features.
 */
public class FeatureTracker {
    /**
     * Number of columns in every image; column indexes and feature boxes are clamped to
     * 0..width-1.
     */
    private int width;
    /**
     * Smallest endFrame - startFrame a removed feature needs before it is kept as lost.
     */
    private int minAge = 3;
    private int limit = 3;
    /**
     * minCells, stepMz and stepIm are only passed on to each Detector.
     */
    private int minCells=8;
    private int stepMz =2;
    private int stepIm =6;
    /**
     * Set once in the constructor, so every task from this tracker measures ages, apex tests and
     * new start frames against the same frame.
     */
    private int currentFrame;
    public FeatureTracker(int width,int minCells, int minAge, int stepMz, int stepIm, int currentFrame) {
        this.width = width;
        this.minCells = minCells;
        this.minAge = minAge;
        this.stepMz = stepMz;
        this.stepIm = stepIm;
        this.currentFrame = currentFrame;
    }

    /**
     * Each task reads and writes only the entries at position binIndex of the per-bin lists, plus
     * the slots of its own feature and lost arrays.
     */
    public Runnable createUpdateTask(int binIndex,ArrayList<ArrayList<BinaryImage[]>> frameImages, ArrayList<BinaryImage[]> runningImages, ArrayList<boolean[][][]> occupancyGrids,
                                     ArrayList<LinkedList<Feature>[]> features, ArrayList<ArrayList<Feature>[]> lostFeatures,
                                     int frameId, ArrayList<int[]> binBounds, Map<int[], Integer> windowCounts,int[] windowMzStarts,int binImLo) {

        return () -> {

            int [] bounds = binBounds.get(binIndex);
            // int[] uses identity equality, so unless the map compares arrays by content, this
            // finds the count only when its key is the very array stored in binBounds.
            int windowCount = windowCounts.get(bounds);
            ArrayList<BinaryImage[]> binFrameImages = frameImages.get(binIndex);
            BinaryImage[] binRunningImages = runningImages.get(binIndex);
            boolean[][][] binOccupancy = occupancyGrids.get(binIndex);
            LinkedList<Feature>[] featureMatrix = features.get(binIndex);
            ArrayList<Feature>[] lostMatrix = lostFeatures.get(binIndex);
            // bounds[2] and bounds[3] are an inclusive row range, so rows 10..19 give numRows
            // = 10.
            int numRows = bounds[3] - bounds[2] + 1;

            float [][] kernel = new GaussianKernel(new double [] {1,3},new int [] {3,9}).getKernel();
            // The kernel and this buffer are built once per task and reused for every window of the
            // bin.
            int [][] buffer = new int[numRows+12][width+4];
            // bestPeak is pointed at a candidate array, not copied, and keeps its value across
            // features and windows. Its starting zeros give a 2-column, 0-row half-width at column
            // 0, row 0.
            int [] bestPeak = new int[5];

            for (int windowIndex = 0;windowIndex<windowCount;windowIndex++) {


                BinaryImage runningImage = binRunningImages[windowIndex];
                boolean[][] occupied = binOccupancy[windowIndex];
                // The window's entry from the third frame-image list is the image summed for
                // support. A null here sends the window to the miss-only path at the end.
                BinaryImage frameImage = binFrameImages.get(2)[windowIndex];
                // A window with no running image is skipped, so its features neither miss nor age.
                if (runningImage==null)
                    continue;

                LinkedList<Feature> windowFeatures = featureMatrix[windowIndex];
                ArrayList<Feature> windowLostFeatures = lostMatrix[windowIndex];
                // Features to drop are gathered here and removed after each scan, so neither the
                // index loop nor the for-each loop below sees its list change mid-iteration.
                ArrayList<Feature> obsolete = new ArrayList<>();

                Detector detector =
                        new Detector(runningImage,occupied,minCells,numRows,width,buffer,kernel,stepMz,stepIm,2,6);
                // If the detector found nothing or there is no frame image, the final else-if
                // runs: every feature misses, and no feature is updated or created.
                if (!detector.isEmpty() && frameImage!=null) {
                    ArrayList<int[]> candidates = detector.getPeaks();
                        if (windowFeatures!=null) {
                            for (int i = 0; i<windowFeatures.size(); i++) {
                                // Index access is valid for the whole loop because features are
                                // only removed after it ends.
                                Feature feature = windowFeatures.get(i);
                                int bestDistance = Integer.MAX_VALUE;
                                boolean matched = false;
                                // Arrays::compare orders keys lexicographically by content.
                                // Candidates with equal contents share one entry, and iteration
                                // goes by column, then row.
                                Map<int[],Integer> matches = new TreeMap<>(Arrays::compare);

                                for (int[] candidate : candidates.toArray(new int[0][])) {
                                    // The search window is a diamond, dx/mzTolerance +
                                    // dy/imTolerance < 1. For example, a box 4 wide and 10 high
                                    // gives mzTolerance 3 and imTolerance 5, and dx 1, dy 2 gives
                                    // 0.73, which is a match. When imTolerance is 0, the sum is
                                    // infinite or NaN, so no match is possible.
                                    int mzTolerance = Math.min(3,(feature.mzHi - feature.mzLo) / 2 + 1);
                                    int imTolerance = (feature.imHi - feature.imLo) / 2;
                                    int dx = Math.abs(candidate[0] - feature.apexMz);
                                    int dy = Math.abs(candidate[1] - feature.apexIm);
                                    // A feature whose apex frame is more than 4 frames old gets a
                                    // fixed 2 by 5 window.
                                    if (currentFrame - feature.apexFrame>4) {
                                        mzTolerance = 2;
                                        imTolerance = 5;
                                    }

                                    if (isWithinRange(imTolerance,mzTolerance, dx, dy)) {
                                        matches.put(candidate,dx*dx + dy*dy);
                                        matched = true;
                                    }
                                }

                                if (matched) {
                                    ArrayList<int[]> removeCandidates = new ArrayList<>();
                                    boolean alreadyUpdatedOrShouldBeRemoved = false;
                                    // leave candidates that lie closer to one of the next features to that feature
                                    for (int j = i+1;j < Math.min(windowFeatures.size(),i+5);j ++) {
                                        Feature nextFeature = windowFeatures.get(j);
                                        for (int[] candidate : matches.keySet()) {
                                            int mzTolerance = Math.min(3,(feature.mzHi - feature.mzLo) / 2 + 1);
                                            int imTolerance = (feature.imHi - feature.imLo) / 2;
                                            int dx = Math.abs(candidate[0] - nextFeature.apexMz);
                                            int dy = Math.abs(candidate[1] - nextFeature.apexIm);
                                            if (dx<=mzTolerance && dy<imTolerance) {
                                                int distance = dx*dx + dy*dy;
                                                if (distance<matches.get(candidate)) {
                                                    removeCandidates.add(candidate);
                                                }
                                            }
                                        }
                                    }

                                    // Removal is done after the keySet loop, because removing keys
                                    // from a TreeMap while iterating its keySet this way throws
                                    // ConcurrentModificationException.
                                    for (int[] c : removeCandidates) {
                                        matches.remove(c);
                                    }



                                    // If all matches were taken by neighbours, this counts as a
                                    // miss. The support count below is then computed from the
                                    // previous bestPeak and left unused.
                                    if (matches.size()==0)
                                        alreadyUpdatedOrShouldBeRemoved = true;
                                    else {
                                        int[] closest = null;

                                        // Picks the smallest squared distance. Because keys come
                                        // in lexicographic order, a tie keeps the earlier
                                        // candidate: at distance 4, (5,7) wins over (6,3).
                                        for (int[] candidate : matches.keySet()) {

                                            int distance = matches.get(candidate);
                                            if (distance < bestDistance) {
                                                bestDistance = distance;
                                                bestPeak = candidate;
                                                closest = candidate;
                                            } else if (distance == bestDistance && closest != null) {
                                                if (candidate[0] < closest[0]) {
                                                    bestPeak = candidate;
                                                    closest = candidate;
                                                } else if (candidate[0] == closest[0] && candidate[1] < closest[1]) {
                                                    bestPeak = candidate;
                                                    closest = candidate;
                                                }
                                            }
                                        }
                                    }
                                    // Box half-widths come from the peak's third and fourth
                                    // entries. For a peak (20,30,1,2), mzHalfWidth is 3 and
                                    // imHalfWidth is 8, so columns 17..22 and rows 22..37 are
                                    // summed.
                                    int mzExtent = Math.round(bestPeak[2]*3);
                                    int imExtent = Math.round(bestPeak[3]);
                                    int mzHalfWidth = Math.max(mzExtent, 2);
                                    int imHalfWidth = Math.round(imExtent*4);
                                    int count=0;
                                    // imFrom..imTo here are the row bounds and mzFrom..mzTo the
                                    // column bounds. The upper bounds are exclusive in the sums.
                                    int mzFrom = Math.max(bestPeak[0]-mzHalfWidth,0);
                                    int mzTo = Math.min(bestPeak[0]+mzHalfWidth,width-1);
                                    int imFrom = Math.max(bestPeak[1]-imHalfWidth,0);
                                    int imTo = Math.min(bestPeak[1]+imHalfWidth,numRows-1);
                                    for (int col = mzFrom;col < mzTo;col++) {
                                        count=sumColumn(frameImage, count, col, imFrom, imTo);
                                    }
                                    // A supported feature is updated, which resets missCount to 0.
                                    // A feature with no misses yet is updated even without support
                                    // but still gets one miss. In every other case the feature
                                    // only misses.
                                    if (!alreadyUpdatedOrShouldBeRemoved) {
                                        if (hasEnoughSupport(count,feature)) {
                                    updateFeature(runningImage,bestPeak,feature,mzHalfWidth,imHalfWidth,bestPeak,width,numRows,currentFrame,count);
                            }
                                        else if (feature.missCount==0) {
                                            // This grace step lets one weak frame move endFrame
                                            // forward; a second weak frame in a row only adds a
                                            // miss.
                                            updateFeature(runningImage,bestPeak,feature,mzHalfWidth,imHalfWidth,bestPeak,width,numRows,currentFrame,count);
                                            feature.missCount++;
                                        }
                                        else {
                                            feature.missCount++;
                                        }
                                    }
                                    else {
                                        feature.missCount++;
                                    }

                                    // Every match within 13 of the best squared distance is taken
                                    // out of candidates, so it cannot start a new feature. With
                                    // best 2, a match at 15 is consumed and one at 16 is left.
                                    // ArrayList.remove matches by identity here, which works
                                    // because the keys are the same array objects that candidates
                                    // holds.
                                    for (int[] p : matches.keySet()) {
                                        if (matches.get(p) - matches.get(bestPeak) < 14) {
                                            candidates.remove(p);
                                        }
                                    }
                                }
                                else {
                                    feature.missCount++;
                                }
                                // neighborCount is recomputed from the current running image only
                                // when the apex was set one frame earlier.
                                if (feature.apexFrame==currentFrame-1) {
                                    feature.neighborCount = countEdges(runningImage,feature.apexMz,feature.apexIm);
                                }

                                // missCount is cleared only by updateFeature, so three frames in a
                                // row without an update remove the feature.
                                if (feature.missCount>2) {
                                    // endFrame is pushed one frame further unless the apex sits at
                                    // the end and the first frame image's sum over the box stays
                                    // below maxIntensity.
                                    if (feature.apexFrame==feature.endFrame) {
                                        int supportThreshold = feature.maxIntensity;
                                        // Uses the first frame image of this window. A null image
                                        // sums to 0 and so counts as below any positive maxIntensity.
                                        if (sumRegion(feature,binFrameImages.get(0)[windowIndex]) < supportThreshold) {
                                            feature.endFrame++;
                                        }
                                    }
                                    else {
                                        feature.endFrame++;
                                    }
                                    obsolete.add(feature);
                                }
                            }

                            for (Feature feature : obsolete) {
                                windowFeatures.remove(feature);
                                //Add this feature as lost if the feature crosses the age threshold
                                if (feature.endFrame - feature.startFrame >= minAge && feature.apexFrame != feature.endFrame) {
                                    if (windowLostFeatures!=null) {
                                        windowLostFeatures.add(feature);
                                    }
                                    else {
                                        // The lost list for this window is created only when
                                        // needed.
                                        windowLostFeatures = new ArrayList<>();
                                        windowLostFeatures.add(feature);
                                        lostMatrix[windowIndex] = windowLostFeatures;
                                    }
                                }
                            }
                            // Candidates not claimed or consumed above become new features, with a
                            // box and count computed the same way as for matches.
                            for (int[] candidate : candidates.toArray(new int[0][])) {
                                int mzExtent = Math.round(candidate[2]*3);
                                int imExtent = Math.round(candidate[3]);
                                int mzHalfWidth = Math.max(mzExtent, 2);
                                int imHalfWidth = Math.round(imExtent*4);
                                int mzFrom = Math.max(candidate[0]-mzHalfWidth,0);
                                int mzTo = Math.min(candidate[0]+mzHalfWidth,width-1);
                                int imFrom = Math.max(candidate[1]-imHalfWidth,0);
                                int imTo = Math.min(candidate[1]+imHalfWidth,numRows-1);
                                int count = 0;
                                for (int col = mzFrom;col <mzTo;col++) {
                                    count=sumColumn(frameImage, count, col, imFrom, imTo);
                                }
                                // The first frame argument is currentFrame - 2, but never less
                                // than 1: frame 2 gives 1, and frame 10 gives 8.
                                Feature feature = new Feature(Math.max(currentFrame - 2,1),currentFrame,Math.max(candidate[0] - mzHalfWidth, 0), Math.min(candidate[0] + mzHalfWidth,width-1),
                                        Math.max(candidate[1] - imHalfWidth, 0), Math.min(candidate[1] + imHalfWidth,numRows-1),
                                        0,count,candidate[0],candidate[1],windowIndex);
                                feature.binIndex = binIndex;
                                feature.neighborCount = countEdges(runningImage,candidate[0],candidate[1]);
                                windowFeatures.add(feature);
                            }
                            // Each key packs apexMz into the high 32 bits and the list index into
                            // the low 32 bits. apexMz 7 at index 2 gives 7·2^32 + 2, so equal
                            // columns keep their list order.
                            Long[] sortedFeature = new Long[windowFeatures.size()];
                            for (int k = 0; k<windowFeatures.size();k++) {
                                //if the abscissae coincide, differentiate by list position
                                sortedFeature[k] = (long)windowFeatures.get(k).apexMz << 32 | k & 0xffffffffL;
                            }
                            // Compares the high halves as signed ints and then the low halves, so
                            // negative apexMz values still sort first.
                            Arrays.sort(sortedFeature, new Comparator<Long>() {
                                @Override
                                public int compare(Long key1, Long key2) {
                                    int high1 = (int)(key1 >> 32);
                                    int high2 = (int)(key2 >> 32);
                                    if (high1 != high2)
                                        return Integer.compare(high1, high2);
                                    return Integer.compare((int)(key1 & 0xffffffffL),(int)(key2 & 0xffffffffL));
                                }
                            });
                            LinkedList<Feature> orderedFeatures = new LinkedList<>();

                            for (long id:sortedFeature) {
                                // Casting to int keeps the low 32 bits, which hold the original
                                // list index.
                                orderedFeatures.add(windowFeatures.get((int)id));
                            }
                            featureMatrix[windowIndex] = orderedFeatures;

                        }
                        else {
                            // With no features yet for this window slot, every candidate becomes a
                            // feature.
                            LinkedList<Feature> newFeatures = new LinkedList<>();
                            for (int[] candidate : candidates.toArray(new int[0][])) {
                                int mzExtent = Math.round(candidate[2]*3);
                                int imExtent = Math.round(candidate[3]);
                                int mzHalfWidth = Math.max(mzExtent, 2);
                                int imHalfWidth = Math.round(imExtent*4);
                                int mzFrom = Math.max(candidate[0]-mzHalfWidth,0);
                                int mzTo = Math.min(candidate[0]+mzHalfWidth,width-1);
                                int imFrom = Math.max(candidate[1]-imHalfWidth,0);
                                int imTo = Math.min(candidate[1]+imHalfWidth,numRows-1);
                                int count = 0;
                                for (int col = mzFrom;col <mzTo;col++) {
                                    count=sumColumn(frameImage, count, col, imFrom, imTo);
                                }
                                Feature feature = new Feature(Math.max(currentFrame - 2,1),currentFrame,Math.max(candidate[0] - mzHalfWidth, 0), Math.min(candidate[0] + mzHalfWidth,width-1),
                                        Math.max(candidate[1] - imHalfWidth, 0), Math.min(candidate[1] + imHalfWidth,numRows-1),
                                        0,count,candidate[0],candidate[1],windowIndex);
                                feature.binIndex = binIndex;
                                feature.neighborCount = countEdges(runningImage,candidate[0],candidate[1]);
                                newFeatures.add(feature);
                            }
                            featureMatrix[windowIndex] = newFeatures;
                        }

                }
                else if (windowFeatures !=null) {
                    // No candidate can match here, so each feature gets one more miss, and the
                    // third miss removes it.
                    for (Feature feature : windowFeatures) {
                        //Increment frame-loss count
                        feature.missCount++;
                        //Do not consider this feature if the accumulated frame-loss exceeds a threshold
                        if (feature.missCount >2) {
                            obsolete.add(feature);
                        }
                    }
                    for (Feature feature : obsolete) {
                        windowFeatures.remove(feature);
                        //Add this feature as lost if the feature crosses the age threshold
                        if (feature.endFrame - feature.startFrame >=minAge) {
                            if (windowLostFeatures!=null) {
                                windowLostFeatures.add(feature);
                            }
                            else {
                                windowLostFeatures = new ArrayList<>();
                                windowLostFeatures.add(feature);
                                lostMatrix[windowIndex] = windowLostFeatures;
                            }
                        }
                    }
                }

            }
        };
    }

    /**
     * Adds the image values at rows imFrom..imTo-1 of column col to count and returns the new
     * total. get takes the row first.
     */
    private int sumColumn(BinaryImage image, int count, int col, int imFrom, int imTo) {
        for (int j = imFrom;j<imTo;j++) {

            count += image.get(j,col);
        }
        return count;
    }


    /**
     * Returns true if count beats the stored maxIntensity. Once maxIntensity has grown past 100
     * times initialIntensity, count only needs 1/200 of maxIntensity: initialIntensity 10 and
     * maxIntensity 2000 need count >= 10. Otherwise count needs half of initialIntensity:
     * initialIntensity 10 needs count >= 5.
     */
    private boolean hasEnoughSupport(int count, Feature feature) {
        if (count > feature.maxIntensity) {
            return true;
        }
        else {
            if (feature.initialIntensity*100 < feature.maxIntensity) {
                return 200*count >= feature.maxIntensity;
            }
            else {
                return count * 2 >= feature.initialIntensity;
            }
        }
    }

    private boolean isWithinRange(int imTolerance, int mzTolerance, int dx, int dy) {
        // Multiplying by 1.0 forces floating-point division; integer division would turn 1/3 into
        // 0. The bound is strict, so with mzTolerance 3, dx 3 and dy 0 sum to exactly 1 and do not
        // match.
        if ((Math.abs(dx*1.0)/mzTolerance + Math.abs(dy*1.0)/imTolerance)<1)
            return true;
        return false;
    }

    /**
     * endFrame and missCount are always refreshed, but position, box and apexFrame move only when
     * count exceeds the stored maxIntensity, so maxIntensity is the largest count seen.
     */
    private void updateFeature(BinaryImage runningImage,int[] boxPeak,Feature feature,int mzHalfWidth,int imHalfWidth,int[]apexPeak,int width,int numRows,int currentFrame,int count) {
        // The box is clamped like a new feature's box, to columns 0..width-1 and rows
        // 0..numRows-1. The width and numRows parameters hide the field of the same name.
        feature.endFrame = currentFrame;
        feature.missCount = 0;
        if (feature.maxIntensity < count) {
            feature.maxIntensity = count;
            feature.apexMz = apexPeak[0];
            feature.apexIm = apexPeak[1];
            feature.mzLo = Math.max(boxPeak[0] - mzHalfWidth, 0);
            feature.mzHi = Math.min(boxPeak[0] + mzHalfWidth,width-1);
            feature.imLo = Math.max(boxPeak[1] - imHalfWidth, 0);
            feature.imHi = Math.min(boxPeak[1] + imHalfWidth,numRows-1);
            feature.apexFrame = currentFrame;
            feature.neighborCount = countEdges(runningImage,apexPeak[0],apexPeak[1]);
        }
    }




    /**
     * Counts nonzero cells in columns x-1..x+1 and rows y-2..y+2. With get taking the row first, k
     * is the column offset, so the cells counted twice are those in column x. The result runs from
     * 0 to 5+10+5 = 20.
     */
    private int countEdges(BinaryImage runningImage, int x, int y) {

        int count = 0;
        for (int k=-1;k <=1;k++) {
            for (int l = -2;l<=2;l++) {
                if (runningImage.get(l + y, k + x) !=0) {
                    count++;
                    //pixels on the centre row count twice
                    if (k == 0) {
                        count++;
                    }
                }
            }
        }
        return count;
    }

    /**
     * mzHi and imHi are exclusive here.
     */
    private int sumRegion(Feature feature,BinaryImage image) {
        // Sums the feature's stored box in the given image, so the result can be compared with
        // maxIntensity, which was summed over a box of the same kind. A box spanning columns
        // 10..14 covers 4 columns.
        int count = 0;
        if (image==null)
            return 0;
        for (int col = feature.mzLo;col< feature.mzHi;col++) {
            for (int l =feature.imLo;l<feature.imHi;l++) {

                count+=image.get(l,col);
            }
        }
        return count;
    }


}
