/*
 * Reads the stored step detection doubles for the requested time span, then scans them once for
 * qualifying peaks and turns each peak into a Step at its absolute time. The sample time comes
 * from the MZR channel. The upright check uses the posture preprocessor's low-passed Z signal,
 * indexed from the recording start.
 */
package nl.vu.psy.ams.suite.data.motility;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.channels.FileChannel;
import java.nio.file.StandardOpenOption;
import java.util.SortedSet;
import java.util.TreeSet;

import nl.vu.psy.ams.suite.data.CurrentOpenData;
import nl.vu.psy.ams.suite.data.posture.MotionDataUtils;
import nl.vu.psy.ams.suite.data.posture.PosturePreprocessor;
import nl.vu.psy.ams.suite.data.posture.StepDetectionFilterGenerator;
import nl.vu.psy.ams.suite.data.structures.Step;

/**
 * Finds steps in the step detection signal: a step is a peak of at least 0.1 g that is the
 * highest within 150 ms on either side, at least 300 ms after the previous step, while the trunk
 * is upright (its low-passed Z acceleration above 0.5 g).
 */
public class StepShapeDetector {
    private static final double MIN_IMPACT_G = 0.1;
    private static final double HALF_SHAPE_US = 150000;
    private static final double MIN_STEP_INTERVAL_US = 300000;
    private static final double UPRIGHT_G = 0.5;

    public SortedSet<Step> findSteps(long startUS, long endUS) {
        SortedSet<Step> steps = new TreeSet<>();
        CurrentOpenData cod = CurrentOpenData.getInstance();
        double dt;
        try {
            // The signal file shares MZR's sample time: the base sample time times MZR's divider.
            dt = cod.getFileHeader().getDwSampleTime_us() * cod.getChannelInfoFromID("MZR").getDwDivider();
        } catch (Exception e) {
            throw new IllegalStateException("No MZR channel", e);
        }
        File file = new File(cod.getFilePath(), StepDetectionFilterGenerator.STEP_FILTER_FILE);
        // The range in samples counted from the recording start, clamped to the file, whose values
        // are 8-byte doubles.
        int from = (int) Math.max(0, (startUS - cod.getStartTimeInUS()) / dt);
        int to = (int) Math.min(file.length() / 8, (endUS - cod.getStartTimeInUS()) / dt);
        if (to <= from) {
            return steps;
        }
        double[] signal;
        try (FileChannel channel = FileChannel.open(file.toPath(), StandardOpenOption.READ)) {
            channel.position((long) from * 8);
            signal = MotionDataUtils.readDoublesFromBinaryChannel(channel, to - from);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        double[] zLowPass = PosturePreprocessor.getInstance().getZLowPass();
        // For example, dt = 10,000 µs gives half = 15 samples and minInterval = 30.
        int half = (int) (HALF_SHAPE_US / dt);
        int minInterval = (int) (MIN_STEP_INTERVAL_US / dt);
        // Starts minInterval before index 0, so the first candidate is never held back by the
        // interval rule.
        int last = -minInterval;
        // The first and last half samples are skipped so the comparison window stays within the
        // array.
        for (int i = half; i < signal.length - half; i++) {
            if (signal[i] < MIN_IMPACT_G || i - last < minInterval
                    || (zLowPass != null && zLowPass[from + i] < UPRIGHT_G)) {
                continue;
            }
            boolean peak = true;
            // A sample equal to the candidate still counts, so on a flat top the first sample wins
            // and the later ones fall within minInterval.
            for (int j = i - half; j <= i + half && peak; j++) {
                peak = signal[j] <= signal[i];
            }
            if (peak) {
                // from + i turns the local index back into a recording sample index for the time.
                steps.add(new Step(cod.getStartTimeInUS() + (from + i) * dt, signal[i]));
                last = i;
            }
        }
        return steps;
    }
}
