/*
 * Classifies posture by loading the axes into the shared PosturePreprocessor and low-passing its Z
 * axis, then summing each epoch's samples to get a lean angle and merging equal neighbours into
 * one period list. That list is the singleton's only state. It is filled by classify or by
 * getTimelineFromLabelSet, and addPostureLabelsToLabelSet and getDynamicPeriods read it, so one of
 * the first two must run before them.
 */
package nl.vu.psy.ams.suite.data.posture;

import java.util.ArrayList;
import java.util.List;

import nl.vu.psy.ams.suite.data.CurrentOpenData;
import nl.vu.psy.ams.suite.data.structures.AmsLabel;
import nl.vu.psy.ams.suite.data.structures.AmsLabelSet;

/**
 * Classifies posture per 6-s epoch from the trunk's orientation: LYING when the trunk leans 45°
 * or more from vertical, else DYNAMIC where the epoch's MADxyz shows walking, else UPRIGHT.
 * Neighbouring epochs of one posture make a period.
 */
public class PostureClassifier {
    /**
     * One instance holds the periods for every caller, so each classify or label import replaces
     * what others see.
     */
    private static PostureClassifier instance;

    private static final double EPOCH_US = 6e6;
    private static final double LYING_DEGREES = 45;
    private static final double DYNAMIC_MADXYZ_G = 0.1;
    private static final String POSTURE = "posture";

    public record PosturePeriod(double startTime, double endTime, String posture) {
    }

    private final List<PosturePeriod> periods = new ArrayList<>();

    public static synchronized PostureClassifier getInstance() {
        if (instance == null) {
            instance = new PostureClassifier();
        }
        return instance;
    }

    private PostureClassifier() {
    }

    public void reset() {
        periods.clear();
    }

    /** Classifies the recording; returns the number of posture periods. */
    public int classify(MotionDataLoader.MotionData data, List<Double> madxyz) {
        periods.clear();
        PosturePreprocessor pre = PosturePreprocessor.getInstance();
        pre.setAccelSamples(data.mxr(), data.myr(), data.mzr());
        pre.lowPassFilterZaxis(data.sampleTimeMicros());
        double[] zLowPass = pre.getZLowPass();
        // Truncates, so at a 1000 µs sample time each epoch is 6000 samples.
        int epoch = (int) (EPOCH_US / data.sampleTimeMicros());
        double start = CurrentOpenData.getInstance().getStartTimeInUS();
        // A trailing part epoch is dropped, and a recording shorter than one epoch gives zero
        // periods.
        for (int e = 0; (e + 1) * epoch <= zLowPass.length; e++) {
            double mx = 0, my = 0, mz = 0;
            for (int i = e * epoch; i < (e + 1) * epoch; i++) {
                mx += pre.getX()[i];
                my += pre.getY()[i];
                mz += zLowPass[i];
            }
            // Sums give the same angle as means. For example, a horizontal magnitude equal to mz
            // gives exactly 45°, which counts as LYING, and mz ≤ 0 gives 90° or more.
            double lean = Math.toDegrees(Math.atan2(Math.hypot(mx, my), mz));
            // Entry e of madxyz is matched to epoch e by index; a null or short list makes those
            // epochs UPRIGHT.
            String posture = lean >= LYING_DEGREES ? "LYING"
                    : madxyz != null && e < madxyz.size() && madxyz.get(e) >= DYNAMIC_MADXYZ_G ? "DYNAMIC" : "UPRIGHT";
            double from = start + e * EPOCH_US;
            PosturePeriod last = periods.isEmpty() ? null : periods.get(periods.size() - 1);
            // Extending the last period keeps the periods contiguous, with no two neighbours of
            // one posture.
            if (last != null && last.posture().equals(posture)) {
                periods.set(periods.size() - 1, new PosturePeriod(last.startTime(), from + EPOCH_US, posture));
            } else {
                periods.add(new PosturePeriod(from, from + EPOCH_US, posture));
            }
        }
        return periods.size();
    }

    public void addPostureLabelsToLabelSet(AmsLabelSet labels) {
        for (PosturePeriod period : periods) {
            AmsLabel label = new AmsLabel(period.startTime(), period.endTime(), false, 0, "Posture");
            label.getAttributes().put(POSTURE, period.posture());
            labels.addLabel(label);
        }
    }

    /** Takes the periods from the posture labels of the set. */
    public void getTimelineFromLabelSet(AmsLabelSet labels) {
        periods.clear();
        for (AmsLabel label : labels.getAllLabels()) {
            // Labels without the posture key are skipped, and the rest keep the set's order.
            if (label.getAttributes().containsKey(POSTURE)) {
                periods.add(new PosturePeriod(label.getLeftTime(), label.getRightTime(),
                        label.getAttributes().get(POSTURE)));
            }
        }
    }

    /** The walking periods. */
    public List<PosturePeriod> getDynamicPeriods() {
        return periods.stream().filter(p -> p.posture().equals("DYNAMIC")).toList();
    }
}
