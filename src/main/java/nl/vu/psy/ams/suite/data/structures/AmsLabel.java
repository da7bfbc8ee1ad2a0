package nl.vu.psy.ams.suite.data.structures;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import nl.vu.psy.ams.suite.data.CurrentOpenData;
import nl.vu.psy.ams.suite.data.files.BinaryFile;

/**
 * A labelled stretch of the recording, from leftTime to rightTime (µs on the recording clock),
 * with its attributes as key-value pairs.
 */
public class AmsLabel {
    private final double leftTime;
    private final double rightTime;
    private final boolean selected;
    private final int type;
    private final String name;
    /**
     * Insertion order is kept, and callers add to this map directly.
     */
    private final Map<String, String> attributes = new LinkedHashMap<>();

    public AmsLabel(double leftTime, double rightTime, boolean selected, int type, String name) {
        this.leftTime = leftTime;
        this.rightTime = rightTime;
        this.selected = selected;
        this.type = type;
        this.name = name;
    }

    public double getLeftTime() {
        return leftTime;
    }

    public double getRightTime() {
        return rightTime;
    }

    public Map<String, String> getAttributes() {
        return attributes;
    }

    /**
     * Breaths per minute in the label from the impedance channel Z0: rises of its 0.5-s moving
     * average through a quarter standard deviation above its mean, after it was as far below,
     * one breath from each rise to the next (with fewer than two, the rises over the label's
     * length); null without Z0.
     */
    public Double getRespirationRate() {
        if (!CurrentOpenData.getInstance().channelExists("Z0")) {
            return null;
        }
        BinaryFile bf = new BinaryFile("Z0");
        double[] z = bf.getDataRun(leftTime, rightTime - leftTime);
        double dt = bf.getSampleTimeInUS();
        // E.g. 10000 µs samples give 50; never fewer than one sample.
        int window = Math.max(1, (int) (5e5 / dt));
        bf.close();
        // Too short for one average; this also covers an empty run.
        if (z.length <= window) {
            return null;
        }
        double[] smooth = new double[z.length - window];
        double sum = 0;
        for (int i = 0; i < z.length; i++) {
            sum += z[i];
            if (i >= window) {
                sum -= z[i - window];
                // The mean of z[i − window + 1 .. i].
                smooth[i - window] = sum / window;
            }
        }
        double mean = Arrays.stream(smooth).average().getAsDouble();
        double sd = Math.sqrt(Arrays.stream(smooth).map(v -> (v - mean) * (v - mean)).average().getAsDouble());
        int breaths = 0, first = 0, last = 0;
        boolean below = false;
        for (int i = 0; i < smooth.length; i++) {
            if (smooth[i] < mean - sd / 4) {
                below = true;
            } else if (below && smooth[i] > mean + sd / 4) {
                if (breaths++ == 0) {
                    first = i;
                }
                last = i;
                below = false;
            }
        }
        if (breaths < 2) {
            // E.g. one rise in a 30-s label gives 2 per minute.
            return breaths / ((rightTime - leftTime) / 60e6);
        }
        // Counts the intervals between rises. E.g. 5 rises from sample 100 to 1700 at 10000 µs
        // span 16 s, so 4 / (16/60) = 15 per minute.
        return (breaths - 1) / ((last - first) * dt / 60e6);
    }

    /** The IBIs (ms) between the main lead's beats in the label, none crossing a series start. */
    private List<Double> getIBIs() {
        List<Double> ibis = new ArrayList<>();
        ECGBeat previous = null;
        for (ECGBeat beat : CurrentOpenData.getInstance().getBeatSet().getBeatBetweenTimes(leftTime, rightTime)) {
            // The first beat of a series gets no IBI, so gaps across a restart are not counted.
            if (previous != null && !beat.isFirstInSeries()) {
                ibis.add((beat.getRPeakTime() - previous.getRPeakTime()) / 1000.0);
            }
            previous = beat;
        }
        return ibis;
    }

    /**
     * The mean heart rate (bpm) when heartRate is set, else the mean IBI (ms), of the main lead's
     * beats in the label; negative without two beats.
     */
    public double getAverage(boolean heartRate) {
        List<Double> ibis = getIBIs();
        if (ibis.isEmpty()) {
            return -1;
        }
        double meanIBI = ibis.stream().mapToDouble(Double::doubleValue).average().getAsDouble();
        // E.g. a mean IBI of 800 ms gives 75 bpm.
        return heartRate ? 60000.0 / meanIBI : meanIBI;
    }

    /** The root mean square of successive IBI differences (ms); negative without three beats. */
    public double getRMSSD() {
        List<Double> ibis = getIBIs();
        if (ibis.size() < 2) {
            return -1;
        }
        double sum = 0;
        for (int i = 1; i < ibis.size(); i++) {
            sum += Math.pow(ibis.get(i) - ibis.get(i - 1), 2);
        }
        return Math.sqrt(sum / (ibis.size() - 1));
    }
}
