package unnamed;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.Map;
import java.util.TreeMap;

/**
 * Tracks features across frames for each node: candidates from a Detector are matched to existing
 * features, features that miss too many frames are dropped and may be kept as lost, and unmatched
 * candidates start new features.
 */
public class FeatureTracker {
    private int width;
    private int minAge = 3;
    private int limit = 3;
    private int radius=8;
    private int stepX =2;
    private int stepY =6;
    private int frames;
    public FeatureTracker(int width,int radius, int minAge, int stepX, int stepY, int frames) {
        this.width = width;
        this.radius = radius;
        this.minAge = minAge;
        this.stepX = stepX;
        this.stepY = stepY;
        this.frames = frames;
    }

    /**
     * Each task reads and writes only the entries at position index of the per-node lists, plus
     * the slots of its own feature and lost arrays.
     */
    public Runnable createUpdateTask(int index,ArrayList<ArrayList<BinaryImage[]>> binaryMatrix, ArrayList<BinaryImage[]> darkFrames, ArrayList<boolean[][][]> frequencyMatrix,
                                     ArrayList<LinkedList<Feature>[]> features, ArrayList<ArrayList<Feature>[]> lostFeatures,
                                     int timeIndex, ArrayList<int[]> nodes, Map<int[], Integer> blockCounts,int[] processingTimes,int limit) {

        return () -> {

            int [] nodeData = nodes.get(index);
            int numFrames = blockCounts.get(nodeData);
            ArrayList<BinaryImage[]> rawMatrix = binaryMatrix.get(index);
            BinaryImage[] currentBinaries = darkFrames.get(index);
            boolean[][][] freqFrames = frequencyMatrix.get(index);
            LinkedList<Feature>[] featureMatrix = features.get(index);
            ArrayList<Feature>[] lostMatrix = lostFeatures.get(index);
            // nodeData[2] and nodeData[3] are an inclusive row range, so rows 10..19 give numRows
            // = 10.
            int numRows = nodeData[3] - nodeData[2] + 1;

            float [][] w = new GaussianKernel(new double [] {1,3},new int [] {3,9}).getKernel();
            // The kernel and this buffer are built once per task and reused for every frame of the
            // node.
            int [][] b = new int[numRows+12][width+4];
            // This starts as a zero-filled array and afterwards holds the candidate most recently
            // chosen for any feature, not only the current one.
            int [] affineMatrix = new int[5];

            for (int w2 = 0;w2<numFrames;w2++) {


                BinaryImage rawFrame = currentBinaries[w2];
                boolean[][] omissions = freqFrames[w2];
                BinaryImage image = rawMatrix.get(2)[w2];
                // A frame with no binary is skipped, so its features neither miss nor age.
                if (rawFrame==null)
                    continue;

                LinkedList<Feature> oldTargets = featureMatrix[w2];
                ArrayList<Feature> updatedTargets = lostMatrix[w2];
                ArrayList<Feature> obsolete = new ArrayList<>();

                Detector detector =
                        new Detector(rawFrame,omissions,radius,numRows,width,b,w,stepX,stepY,2,6);
                if (!detector.isEmpty() && image!=null) {
                    ArrayList<int[]> candidates = detector.getPeaks();
                        if (oldTargets!=null) {
                            for (int w3 = 0; w3<oldTargets.size(); w3++) {
                                Feature feature = oldTargets.get(w3);
                                int bestDistance = Integer.MAX_VALUE;
                                boolean matched = false;
                                // The Arrays::compare comparator makes int[] keys compare by
                                // content, and keySet iterates in ascending x, then y.
                                Map<int[],Integer> matches = new TreeMap<>(Arrays::compare);

                                // The loop walks a copy because candidates shrink further down,
                                // after matching.
                                for (int[] melodyPoints : candidates.toArray(new int[0][])) {
                                    // The search window is a diamond, dx/equa + dy/vertUncertainty
                                    // < 1. For example, a box 4 wide and 10 high gives equa 3 and
                                    // vertUncertainty 5, and dx 1, dy 2 gives 0.73, which is a
                                    // match. When vertUncertainty is 0, the sum is infinite or
                                    // NaN, so no match is possible.
                                    int equa = Math.min(3,(feature.mzHi - feature.mzLo) / 2 + 1);
                                    int vertUncertainty = (feature.imHi - feature.imLo) / 2;
                                    int dx = Math.abs(melodyPoints[0] - feature.apexMz);
                                    int dy = Math.abs(melodyPoints[1] - feature.apexIm);
                                    // A feature whose best frame is more than 4 frames old gets a
                                    // fixed 2 by 5 window.
                                    if (frames - feature.apexFrame>4) {
                                        equa = 2;
                                        vertUncertainty = 5;
                                    }

                                    if (isWithinRange(vertUncertainty,equa, dx, dy)) {
                                        matches.put(melodyPoints,dx*dx + dy*dy);
                                        matched = true;
                                    }
                                }

                                if (matched) {
                                    ArrayList<int[]> removeCandidates = new ArrayList<>();
                                    boolean alreadyUpdatedOrShouldBeRemoved = false;
                                    // leave candidates that lie closer to one of the next features to that feature
                                    for (int w4 = w3+1;w4 < Math.min(oldTargets.size(),w3+5);w4 ++) {
                                        Feature oldTargetNext = oldTargets.get(w4);
                                        for (int[] melodyPoints : matches.keySet()) {
                                            int a = Math.min(3,(feature.mzHi - feature.mzLo) / 2 + 1);
                                            int b1 = (feature.imHi - feature.imLo) / 2;
                                            int dx = Math.abs(melodyPoints[0] - oldTargetNext.apexMz);
                                            int dy = Math.abs(melodyPoints[1] - oldTargetNext.apexIm);
                                            if (dx<=a && dy<b1) {
                                                int d = dx*dx + dy*dy;
                                                if (d<matches.get(melodyPoints)) {
                                                    removeCandidates.add(melodyPoints);
                                                }
                                            }
                                        }
                                    }

                                    for (int[] c : removeCandidates) {
                                        matches.remove(c);
                                    }



                                    // If all matches were taken by neighbours, this counts as a
                                    // miss. The support count below is then computed from the
                                    // previous affineMatrix and left unused.
                                    if (matches.size()==0)
                                        alreadyUpdatedOrShouldBeRemoved = true;
                                    else {
                                        int[] nextPoint = null;

                                        // On an equal distance, the smaller x wins, then the
                                        // smaller y.
                                        for (int[] melodyPoints : matches.keySet()) {

                                            int d = matches.get(melodyPoints);
                                            if (d < bestDistance) {
                                                bestDistance = d;
                                                affineMatrix = melodyPoints;
                                                nextPoint = melodyPoints;
                                            } else if (d == bestDistance && nextPoint != null) {
                                                if (melodyPoints[0] < nextPoint[0]) {
                                                    affineMatrix = melodyPoints;
                                                    nextPoint = melodyPoints;
                                                } else if (melodyPoints[0] == nextPoint[0] && melodyPoints[1] < nextPoint[1]) {
                                                    affineMatrix = melodyPoints;
                                                    nextPoint = melodyPoints;
                                                }
                                            }
                                        }
                                    }
                                    // Candidate layout: [0] and [1] are x and y, and [2] and [3]
                                    // scale the box. For example, [2]=1 and [3]=2 give a
                                    // half-width of max(3,2)=3 and a half-height of 8.
                                    int nx = Math.round(affineMatrix[2]*3);
                                    int ny = Math.round(affineMatrix[3]);
                                    int d = Math.max(nx, 2);
                                    int b21 = Math.round(ny*4);
                                    int count=0;
                                    // x and y here are the row bounds and x1..x2 the column
                                    // bounds. The upper bounds are exclusive in the sums.
                                    int x1 = Math.max(affineMatrix[0]-d,0);
                                    int x2 = Math.min(affineMatrix[0]+d,width-1);
                                    int x = Math.max(affineMatrix[1]-b21,0);
                                    int y = Math.min(affineMatrix[1]+b21,numRows-1);
                                    for (int w4 = x1;w4 < x2;w4++) {
                                        count=sumColumn(image, count, w4, x, y);
                                    }
                                    if (!alreadyUpdatedOrShouldBeRemoved) {
                                        if (hasEnoughSupport(count,feature)) {
                                    updateFeature(rawFrame,affineMatrix,feature,d,b21,affineMatrix,width,numRows,frames,count);
                            }
                                        else if (feature.missCount==0) {
                                            updateFeature(rawFrame,affineMatrix,feature,d,b21,affineMatrix,width,numRows,frames,count);
                                            feature.missCount++;
                                        }
                                        else {
                                            feature.missCount++;
                                        }
                                    }
                                    else {
                                        feature.missCount++;
                                    }

                                    // Every candidate whose squared distance is within 14 of the
                                    // chosen one, including the chosen one, leaves the pool. It
                                    // can then neither match later features nor seed a new one.
                                    // Removal works by identity because the keys are the same
                                    // array objects as in candidates.
                                    for (int[] p : matches.keySet()) {
                                        if (matches.get(p) - matches.get(affineMatrix) < 14) {
                                            candidates.remove(p);
                                        }
                                    }
                                }
                                else {
                                    feature.missCount++;
                                }
                                if (feature.apexFrame==frames-1) {
                                    feature.neighborCount = countEdges(rawFrame,feature.apexMz,feature.apexIm);
                                }

                                // A feature is dropped after its third consecutive miss.
                                if (feature.missCount>2) {
                                    if (feature.apexFrame==feature.endFrame) {
                                        int supportThreshold = feature.maxIntensity;
                                        // Uses the first raw image of this frame. A null image
                                        // sums to 0 and so counts as below any positive support.
                                        if (sumRegion(feature,rawMatrix.get(0)[w2]) < supportThreshold) {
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
                                oldTargets.remove(feature);
                                //Add this feature as lost if the feature crosses the age threshold
                                if (feature.endFrame - feature.startFrame >= minAge && feature.apexFrame != feature.endFrame) {
                                    if (updatedTargets!=null) {
                                        updatedTargets.add(feature);
                                    }
                                    else {
                                        // The lost list for this frame is created only when
                                        // needed.
                                        updatedTargets = new ArrayList<>();
                                        updatedTargets.add(feature);
                                        lostMatrix[w2] = updatedTargets;
                                    }
                                }
                            }
                            // Candidates not consumed by matching start new features.
                            for (int[] node : candidates.toArray(new int[0][])) {
                                int nx = Math.round(node[2]*3);
                                int ny = Math.round(node[3]);
                                int d = Math.max(nx, 2);
                                int b3 = Math.round(ny*4);
                                int x1 = Math.max(node[0]-d,0);
                                int x2 = Math.min(node[0]+d,width-1);
                                int x = Math.max(node[1]-b3,0);
                                int y = Math.min(node[1]+b3,numRows-1);
                                int count = 0;
                                for (int w4 = x1;w4 <x2;w4++) {
                                    count=sumColumn(image, count, w4, x, y);
                                }
                                Feature feature = new Feature(Math.max(frames - 2,1),frames,Math.max(node[0] - d, 0), Math.min(node[0] + d,width-1),
                                        Math.max(node[1] - b3, 0), Math.min(node[1] + b3,numRows-1),
                                        0,count,node[0],node[1],w2);
                                feature.binIndex = index;
                                feature.neighborCount = countEdges(rawFrame,node[0],node[1]);
                                oldTargets.add(feature);
                            }
                            // The list is rebuilt in x order so the neighbour look-ahead above
                            // holds in the next frame.
                            Long[] sortedFeature = new Long[oldTargets.size()];
                            for (int k = 0; k<oldTargets.size();k++) {
                                //if the abscissae coincide, differentiate by list position
                                sortedFeature[k] = (long)oldTargets.get(k).apexMz << 32 | k & 0xffffffffL;
                            }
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
                                int high = (int)(id >> 32);
                                // The cast keeps the low 32 bits, which is the feature's index
                                // before sorting.
                                orderedFeatures.add(oldTargets.get((int)id));
                            }
                            featureMatrix[w2] = orderedFeatures;

                        }
                        else {
                            // With no features yet for this frame slot, every candidate becomes a
                            // feature.
                            LinkedList<Feature> newFeatures = new LinkedList<>();
                            for (int[] node : candidates.toArray(new int[0][])) {
                                int nx = Math.round(node[2]*3);
                                int ny = Math.round(node[3]);
                                int d = Math.max(nx, 2);
                                int b3 = Math.round(ny*4);
                                int x1 = Math.max(node[0]-d,0);
                                int x2 = Math.min(node[0]+d,width-1);
                                int x = Math.max(node[1]-b3,0);
                                int y = Math.min(node[1]+b3,numRows-1);
                                int count = 0;
                                for (int w4 = x1;w4 <x2;w4++) {
                                    count=sumColumn(image, count, w4, x, y);
                                }
                                Feature feature = new Feature(Math.max(frames - 2,1),frames,Math.max(node[0] - d, 0), Math.min(node[0] + d,width-1),
                                        Math.max(node[1] - b3, 0), Math.min(node[1] + b3,numRows-1),
                                        0,count,node[0],node[1],w2);
                                feature.binIndex = index;
                                feature.neighborCount = countEdges(rawFrame,node[0],node[1]);
                                newFeatures.add(feature);
                            }
                            featureMatrix[w2] = newFeatures;
                        }

                }
                else if (oldTargets !=null) {
                    for (Feature feature : oldTargets) {
                        //Increment frame-loss count
                        feature.missCount++;
                        //Do not consider this feature if the accumulated frame-loss exceeds a threshold
                        if (feature.missCount >2) {
                            obsolete.add(feature);
                        }
                    }
                    for (Feature feature : obsolete) {
                        oldTargets.remove(feature);
                        //Add this feature as lost if the feature crosses the age threshold
                        if (feature.endFrame - feature.startFrame >=minAge) {
                            if (updatedTargets!=null) {
                                updatedTargets.add(feature);
                            }
                            else {
                                updatedTargets = new ArrayList<>();
                                updatedTargets.add(feature);
                                lostMatrix[w2] = updatedTargets;
                            }
                        }
                    }
                }

            }
        };
    }

    private int sumColumn(BinaryImage image, int count, int w4, int x, int y) {
        for (int j = x;j<y;j++) {

            count += image.get(j,w4);
        }
        return count;
    }


    /**
     * Returns true if count beats the stored support. Once support has grown past 100 times
     * initialSupport, count only needs 1/200 of support: initial 10 and support 2000 need count >=
     * 10. Otherwise count needs half of initialSupport: initial 10 needs count >= 5.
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

    private boolean isWithinRange(int vertUncertainty, int equa, int dx, int dy) {
        if (((double)Math.abs(dx*1.0)/equa + (double)Math.abs(dy*1.0)/vertUncertainty)<1)
            return true;
        return false;
    }

    /**
     * lastFrame and missCount are always refreshed, but position, box and bestFrame move only when
     * count exceeds the stored support, so support is the largest count seen.
     */
    private void updateFeature(BinaryImage rawFrame,int[] nodeData,Feature feature,int nx,int ny,int[]affineMatrix,int width,int numRows,int frames,int count) {
        feature.endFrame = frames;
        feature.missCount = 0;
        if (feature.maxIntensity < count) {
            feature.maxIntensity = count;
            feature.apexMz = affineMatrix[0];
            feature.apexIm = affineMatrix[1];
            feature.mzLo = Math.max(nodeData[0] - nx, 0);
            feature.mzHi = Math.min(nodeData[0] + nx,width-1);
            feature.imLo = Math.max(nodeData[1] - ny, 0);
            feature.imHi = Math.min(nodeData[1] + ny,numRows-1);
            feature.apexFrame = frames;
            feature.neighborCount = countEdges(rawFrame,affineMatrix[0],affineMatrix[1]);
        }
    }




    /**
     * This covers columns x-1..x+1 and rows y-2..y+2, with k moving along columns. The result
     * ranges from 0 to 20.
     */
    private int countEdges(BinaryImage rawFrame, int x, int y) {

        int count = 0;
        for (int k=-1;k <=1;k++) {
            for (int l = -2;l<=2;l++) {
                if (rawFrame.get(l + y, k + x) !=0) {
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
     * maxX and maxY are exclusive here.
     */
    private int sumRegion(Feature feature,BinaryImage image) {
        int count = 0;
        if (image==null)
            return 0;
        for (int w2 = feature.mzLo;w2< feature.mzHi;w2++) {
            for (int l =feature.imLo;l<feature.imHi;l++) {

                count+=image.get(l,w2);
            }
        }
        return count;
    }


}
