package nl.vu.psy.ams.suite.data.structures.sets;

import java.util.ArrayList;
import java.util.Arrays;

import nl.vu.psy.ams.suite.data.CurrentOpenData;
import nl.vu.psy.ams.suite.data.files.BinaryFile;

/**
 * The unusable stretches of an ECG lead's filtered signal: seconds in which it is flat (its
 * range under 1% of the lead's median range per second) or clipped (more than 5% of the second
 * at its extreme value).
 */
public class ArtefactSet {
    private static final double WINDOW_US = 1e6;

    private final String filteredLead;
    private final ArrayList<double[]> artefacts = new ArrayList<>();

    public ArtefactSet(String filteredLead) {
        this.filteredLead = filteredLead;
    }

    /** Finds the unusable stretches as {start, end} in µs, adjacent seconds joined. */
    public ArrayList<double[]> findArtefactTimeBounds() {
        ArrayList<double[]> bounds = new ArrayList<>();
        CurrentOpenData cod = CurrentOpenData.getInstance();
        // The four characters before the channel ID are skipped; a lead whose channel is absent
        // has no artefacts.
        if (!cod.channelExists(filteredLead.substring(4))) {
            return bounds;
        }
        BinaryFile bf = new BinaryFile(filteredLead);
        // Only whole seconds are checked, so 90.6 s gives 90 windows and the last 0.6 s is never
        // tested.
        int nWindows = (int) ((cod.getEndTimeInUS() - cod.getStartTimeInUS()) / WINDOW_US);
        double[] range = new double[nWindows];
        boolean[] clipped = new boolean[nWindows];
        for (int w = 0; w < nWindows; w++) {
            double[] run = bf.getDataRun(cod.getStartTimeInUS() + w * WINDOW_US, WINDOW_US);
            // An empty run gets range 0 and counts as flat whenever the median is above 0.
            double min = Arrays.stream(run).min().orElse(0);
            double max = Arrays.stream(run).max().orElse(0);
            range[w] = max - min;
            // Samples at either extreme count, so a trace pinned high or low for over 5% of the
            // second is clipped.
            long atExtreme = Arrays.stream(run).filter(v -> v == min || v == max).count();
            clipped[w] = range[w] > 0 && atExtreme > 0.05 * run.length;
        }
        bf.close();
        double[] sorted = range.clone();
        Arrays.sort(sorted);
        // For an even count this is the upper middle, so four windows take sorted[2].
        double median = sorted.length == 0 ? 0 : sorted[sorted.length / 2];
        for (int w = 0; w < nWindows; w++) {
            // With a median of 0 only clipping marks a window, since no range is below 0.
            if (range[w] < 0.01 * median || clipped[w]) {
                double start = cod.getStartTimeInUS() + w * WINDOW_US;
                double[] last = bounds.isEmpty() ? null : bounds.get(bounds.size() - 1);
                // A window starting where the last stretch ends extends it, so three bad seconds
                // in a row give one stretch.
                if (last != null && last[1] == start) {
                    last[1] = start + WINDOW_US;
                } else {
                    bounds.add(new double[] { start, start + WINDOW_US });
                }
            }
        }
        return bounds;
    }

    public void createArtefactsFromTimeBounds(ArrayList<double[]> bounds) {
        // The arrays in bounds are taken as they are, not copied.
        artefacts.addAll(bounds);
    }
}
