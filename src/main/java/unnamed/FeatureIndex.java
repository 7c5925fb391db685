package unnamed;

import java.util.ArrayList;

/** Keeps the features it is given, in order. The callers number the features themselves. */
public class FeatureIndex {
    private final ArrayList<Feature> features = new ArrayList<>();

    public FeatureIndex(int firstId) {
    }

    public void add(Feature feature) {
        features.add(feature);
    }
}
