package nl.vu.psy.ams.suite.data.structures;

import java.util.ArrayList;

/**
 * A set of labels, kept in the order they were added.
 */
public class AmsLabelSet {
    private final ArrayList<AmsLabel> labels = new ArrayList<>();

    /**
     * The live list: changes to it change the set.
     */
    public ArrayList<AmsLabel> getAllLabels() {
        return labels;
    }

    public void addLabel(AmsLabel label) {
        labels.add(label);
    }

    public void clear() {
        labels.clear();
    }
}
