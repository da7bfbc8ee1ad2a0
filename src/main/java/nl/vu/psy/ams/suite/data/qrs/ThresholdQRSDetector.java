package nl.vu.psy.ams.suite.data.qrs;

import java.util.ArrayList;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.swing.ProgressMonitor;

import nl.vu.psy.ams.suite.data.CurrentOpenData;
import nl.vu.psy.ams.suite.data.files.BinaryFile;
import nl.vu.psy.ams.suite.data.structures.ECGBeat;
import nl.vu.psy.ams.suite.data.structures.file5fs.Ams5fsPacket;
import nl.vu.psy.ams.suite.tools.RingBuffer;

/**
 * Finds R peaks in a filtered ECG lead: the signal less its 200 ms moving average must rise
 * above half the running R-peak height; the highest sample within 100 ms is the R peak, and no
 * beat follows another within 250 ms. While no beat has been found for 1.5 s, the height halves
 * each second, so a spike that set it too high does not stop the detection.
 */
public class ThresholdQRSDetector implements QRSDetector {
    private static final double REFRACTORY_US = 250000;
    private static final double SEARCH_US = 100000;
    private static final double WAIT_US = 1.5e6;
    /**
     * 300-s chunks keep each read bounded.
     */
    private static final double CHUNK_US = 300e6;
    /** Samples on each side for the slopes, as PeakFinder measures them. */
    private static final int SLOPE_WINDOW = 15;

    private final String filteredLead;
    private ProgressMonitor monitor;

    /**
     * @param filteredLead the filtered lead's file name, e.g. "FILTECG"
     */
    public ThresholdQRSDetector(String filteredLead) {
        this.filteredLead = filteredLead;
    }

    @Override
    public void setMonitor(ProgressMonitor pm) {
        this.monitor = pm;
    }

    /**
     * The beats between the two times (µs), with their filtered R-peak height and slopes; the
     * first beat, and the first after a start packet, begins a series.
     */
    @Override
    public SortedSet<ECGBeat> findBeats(double start, double end) {
        SortedSet<ECGBeat> beats = new TreeSet<>();
        BinaryFile bf = new BinaryFile(filteredLead);
        double dt = bf.getSampleTimeInUS();
        // A cancel stops the loop but keeps the beats found so far, and still closes the file and
        // the monitor.
        for (double chunk = start; chunk < end; chunk += CHUNK_US) {
            if (monitor != null) {
                if (monitor.isCanceled()) {
                    break;
                }
                monitor.setProgress((int) (100 * (chunk - start) / (end - start)));
            }
            // a second of overlap on each side, so beats at the chunk's edges are seen whole
            double from = Math.max(start, chunk - 1e6);
            double[] data = bf.getDataRun(from, Math.min(end, chunk + CHUNK_US + 1e6) - from);
            double[] times = new double[data.length];
            for (int i = 0; i < data.length; i++) {
                times[i] = from + i * dt;
            }
            for (double t : findBeats(data, times)) {
                // Beats in the overlap belong to the neighbouring chunk, so each beat is kept
                // once.
                if (t < chunk || t >= chunk + CHUNK_US) {
                    continue;
                }
                // The R peak's sample index within this chunk's data.
                int i = (int) Math.round((t - from) / dt);
                ECGBeat beat = new ECGBeat(t);
                beat.setRPeakHeightF(data[i]);
                // The up slope comes from the 15 samples before the peak, the down slope from the
                // peak and the 14 after; indices are clamped to the data's ends.
                beat.setSlopeUp(slope(data, i - SLOPE_WINDOW));
                beat.setSlopeDown(slope(data, i));
                beat.setFoundStatus(true);
                // A beat at the same time as one already in the set compares equal and is not
                // added again.
                beats.add(beat);
            }
        }
        bf.close();
        ECGBeat previous = null;
        for (ECGBeat beat : beats) {
            // A series begins at the first beat, or at a start packet after the previous beat up
            // to and including this one.
            beat.setFirstInSeries(previous == null || startsBetween(previous.getRPeakTime(), beat.getRPeakTime()));
            previous = beat;
        }
        if (monitor != null) {
            monitor.close();
        }
        return beats;
    }

    private static boolean startsBetween(double from, double to) {
        for (Ams5fsPacket packet : CurrentOpenData.getInstance().getStarts()) {
            // The packet tick is in ms; beat times are in µs.
            double t = packet.getDwClockTick_ms() * 1000.0;
            if (t > from && t <= to) {
                return true;
            }
        }
        return false;
    }

    private static double slope(double[] data, int from) {
        RingBuffer buffer = new RingBuffer(SLOPE_WINDOW);
        for (int j = 0; j < SLOPE_WINDOW; j++) {
            buffer.data[j] = data[Math.min(data.length - 1, Math.max(0, from + j))];
        }
        return buffer.getSlope();
    }

    /**
     * The R-peak times in the samples, whose times are given one by one.
     */
    @Override
    public List<Double> findBeats(double[] data, double[] timeStamps) {
        List<Double> peaks = new ArrayList<>();
        if (data.length < 3) {
            return peaks;
        }
        // Assumes evenly spaced stamps. E.g. dt 2000 µs (500 Hz) gives a 50-sample search, a
        // 125-sample refractory period and a 750-sample wait.
        double dt = timeStamps[1] - timeStamps[0];
        int half = (int) Math.round(SEARCH_US / dt);
        int search = half;
        int refractory = (int) Math.round(REFRACTORY_US / dt);

        // the signal less its moving average over twice the search window
        double[] f = new double[data.length];
        double sum = 0;
        int lo = 0, hi = -1;
        for (int i = 0; i < data.length; i++) {
            // Near the ends the window is cut short, and the mean is taken over the samples it
            // holds.
            while (hi < Math.min(data.length - 1, i + half)) {
                sum += data[++hi];
            }
            while (lo < i - half) {
                sum -= data[lo++];
            }
            f[i] = data[i] - sum / (hi - lo + 1);
        }

        double height = 0;
        // Starts at the largest value of the first 2 s, so the first threshold follows the
        // signal's own scale.
        for (int i = 0; i < Math.min(f.length, 2 * (int) Math.round(1e6 / dt)); i++) {
            height = Math.max(height, f[i]);
        }
        // Lets a beat be taken from the first sample on.
        int last = -refractory;
        int wait = (int) Math.round(WAIT_US / dt);
        // Per-sample factor, so the height halves over each second of samples.
        double decay = Math.pow(0.5, dt / 1e6);
        for (int i = 0; i < f.length; i++) {
            if (i - last > wait) {
                height *= decay;
            }
            if (f[i] > 0.5 * height && i - last >= refractory) {
                int peak = i;
                for (int j = i; j < Math.min(f.length, i + search); j++) {
                    if (f[j] > f[peak]) {
                        peak = j;
                    }
                }
                peaks.add(timeStamps[peak]);
                // Moves the height 1/8 of the way toward the new peak.
                height = 0.875 * height + 0.125 * f[peak];
                last = peak;
                // Carries on after the peak; the refractory check then holds off the next 250 ms.
                i = peak;
            }
        }
        return peaks;
    }
}
