package nl.vu.psy.ams.suite.data.posture;

import java.util.ArrayList;
import java.util.List;

import nl.vu.psy.ams.suite.data.structures.AmsLabel;
import nl.vu.psy.ams.suite.data.structures.AmsLabelSet;

/**
 * Speech per epoch from the speech features. No trained speech model can be had here, so the
 * score is a plain stand-in: the epoch's RMS (feature 1) over the largest epoch RMS of the
 * recording; an epoch scoring at or above the threshold counts as speech.
 */
public class SpeechPredictor {
    private static final int RMS = 1;
    private static final String SPEECH = "speech";

    public record SpeechPeriod(double startTime, double endTime, boolean isSpeech) {
    }

    /** One period per epoch, from the start on. */
    public static List<SpeechPeriod> predict(List<double[]> features, double epochSeconds, long startMicros,
            double threshold) {
        // Zero when there are no features; each feature array needs at least two entries.
        double largest = features.stream().mapToDouble(f -> f[RMS]).max().orElse(0);
        List<SpeechPeriod> periods = new ArrayList<>();
        for (int i = 0; i < features.size(); i++) {
            double from = startMicros + i * epochSeconds * 1e6;
            // The largest > 0 test avoids dividing by zero and makes every epoch non-speech then.
            // E.g. largest 0.8 and RMS 0.3 give 0.375, speech at a threshold of 0.3.
            boolean speech = largest > 0 && features.get(i)[RMS] / largest >= threshold;
            periods.add(new SpeechPeriod(from, from + epochSeconds * 1e6, speech));
        }
        return periods;
    }

    public static void addSpeechLabelsToLabelSet(AmsLabelSet labels, List<SpeechPeriod> periods) {
        for (SpeechPeriod period : periods) {
            AmsLabel label = new AmsLabel(period.startTime(), period.endTime(), false, 0, "Speech");
            // Stored as "true" or "false"; appends to the set.
            label.getAttributes().put(SPEECH, Boolean.toString(period.isSpeech()));
            labels.addLabel(label);
        }
    }

    /** The periods of the speech labels of the set. */
    public static List<SpeechPeriod> getTimelineFromLabelSet(AmsLabelSet labels) {
        List<SpeechPeriod> periods = new ArrayList<>();
        for (AmsLabel label : labels.getAllLabels()) {
            if (label.getAttributes().containsKey(SPEECH)) {
                periods.add(new SpeechPeriod(label.getLeftTime(), label.getRightTime(),
                        Boolean.parseBoolean(label.getAttributes().get(SPEECH))));
            }
        }
        return periods;
    }
}
