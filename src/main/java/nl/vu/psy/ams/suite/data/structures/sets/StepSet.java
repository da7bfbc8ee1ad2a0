package nl.vu.psy.ams.suite.data.structures.sets;

import java.util.SortedSet;
import java.util.TreeSet;

import nl.vu.psy.ams.suite.data.structures.Step;

/**
 * The steps found in the recording, in time order.
 */
public class StepSet {
    /**
     * Steps with equal times collapse into one under Step's ordering.
     */
    public final SortedSet<Step> steps = new TreeSet<>();
}
