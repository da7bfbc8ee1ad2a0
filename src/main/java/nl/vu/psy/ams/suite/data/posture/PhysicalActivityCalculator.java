package nl.vu.psy.ams.suite.data.posture;

import java.util.ArrayList;
import java.util.List;

import nl.vu.psy.ams.suite.data.structures.AmsLabel;

/**
 * Physical activity from band-passed acceleration (g, 1000 Hz): the mean amplitude deviation
 * (MAD) per 6-s window and the energy expenditure in METs per epoch.
 *
 * Activity counts per minute (CPM) are approximated as the integral of the absolute vector
 * magnitude over a minute in mg·s, divided by 4; this scaling is the program's own. Heart rate
 * comes from the main ECG lead's beats in the epoch.
 * - FREEDSON: METs = 1.439008 + 0.000795 × CPM (Freedson, Melanson and Sirard 1998, Med Sci
 *   Sports Exerc 30:777).
 * - The heart-rate estimate: METs = 1 + 9 × the fraction of the heart-rate reserve in use, with
 *   HRmax = 208 − 0.7 × age (Tanaka, Monahan and Seals 2001, J Am Coll Cardiol 37:153).
 * - BRAGE_NONBRANCHED: the mean of the counts and heart-rate estimates; BRAGE_BRANCHED weighs them
 *   by branches on a counts and a heart-rate threshold, with the a-priori weights of the branched
 *   equation model of Brage et al. 2004 (J Appl Physiol 96:343): the heart-rate estimate counts
 *   fully when moving with a raised heart rate, half when only one of the two holds, not at all
 *   when neither does.
 */
public class PhysicalActivityCalculator {

    /**
     * The weight given to the heart-rate estimate: none for FREEDSON, half for BRAGE_NONBRANCHED,
     * by branch for BRAGE_BRANCHED.
     */
    public enum Method {
        BRAGE_BRANCHED, BRAGE_NONBRANCHED, FREEDSON
    }

    /** 6 s at 1000 Hz. */
    private static final int MAD_WINDOW = 6000;
    /**
     * Samples per minute at 1000 Hz; estimateMETs and SAMPLE_SECONDS both assume that rate.
     */
    private static final int SAMPLES_PER_MINUTE = 60000;
    private static final double SAMPLE_SECONDS = 0.001;

    private double[] madX;
    private double[] madY;
    private double[] madZ;
    private double[] x;
    private double[] y;
    private double[] z;

    /**
     * Keeps the arrays, not copies; Y and Z must be at least as long as X, whose length sets the
     * window count.
     */
    public void setAccelerometerDataForMAD(double[] x, double[] y, double[] z) {
        this.madX = x;
        this.madY = y;
        this.madZ = z;
    }

    /**
     * Keeps the arrays, not copies; all three must be set before estimateMETs.
     */
    public void setAccelerometerData(double[] x, double[] y, double[] z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /** The mean absolute deviation of the values from their mean. */
    private static double mad(double[] v, int from, int to) {
        double mean = 0;
        for (int i = from; i < to; i++) {
            mean += v[i];
        }
        // Needs to > from; an empty range gives NaN.
        mean /= to - from;
        double sum = 0;
        for (int i = from; i < to; i++) {
            sum += Math.abs(v[i] - mean);
        }
        return sum / (to - from);
    }

    /** Per 6-s window, the sum of the three axes' MAD (g). */
    public List<Double> calculateMADxyz() {
        List<Double> values = new ArrayList<>();
        // Only whole windows count: samples past the last full 6000 are left out.
        for (int from = 0; from + MAD_WINDOW <= madX.length; from += MAD_WINDOW) {
            values.add(mad(madX, from, from + MAD_WINDOW) + mad(madY, from, from + MAD_WINDOW)
                    + mad(madZ, from, from + MAD_WINDOW));
        }
        return values;
    }

    /** Per 6-s window, the MAD of the vector magnitude (g). */
    public List<Double> calculateMAD() {
        double[] magnitude = new double[madX.length];
        for (int i = 0; i < magnitude.length; i++) {
            magnitude[i] = Math.sqrt(madX[i] * madX[i] + madY[i] * madY[i] + madZ[i] * madZ[i]);
        }
        List<Double> values = new ArrayList<>();
        for (int from = 0; from + MAD_WINDOW <= magnitude.length; from += MAD_WINDOW) {
            values.add(mad(magnitude, from, from + MAD_WINDOW));
        }
        return values;
    }

    /**
     * METs per epoch of the recording, from its start (ns).
     *
     * @param epochMinutes the epoch length
     * @param ageYears sets the maximal heart rate
     * @param heartRateAboveRest how far above the resting heart rate the heart rate counts as
     *            raised, for the branches
     * @param restingHeartRate used where an epoch has no beats
     * @param countsThreshold CPM above which the body counts as moving, for the branches
     */
    public List<Double> estimateMETs(long startTimeNanos, Method method, int epochMinutes, double ageYears,
            double heartRateAboveRest, double restingHeartRate, double countsThreshold) {
        List<Double> mets = new ArrayList<>();
        // E.g. 1-minute epochs are 60000 samples; a trailing partial epoch gives no value.
        int epoch = epochMinutes * SAMPLES_PER_MINUTE;
        // E.g. age 40 gives 208 − 28 = 180 bpm.
        double maxHeartRate = 208 - 0.7 * ageYears;
        for (int from = 0; from + epoch <= x.length; from += epoch) {
            double integral = 0;
            for (int i = from; i < from + epoch; i++) {
                // Scaled to mg and multiplied by the sample length, so the sum is in mg·s.
                integral += 1000 * Math.sqrt(x[i] * x[i] + y[i] * y[i] + z[i] * z[i]) * SAMPLE_SECONDS;
            }
            // E.g. a mean magnitude of 0.02 g over one minute gives 1200 mg·s, so 300 CPM and
            // 1.439 + 0.239 ≈ 1.68 METs by counts.
            double cpm = integral / 4 / epochMinutes;
            // The start converted from ns to µs, plus the sample offset at 1000 µs per sample: the
            // time base AmsLabel uses.
            double startUS = startTimeNanos / 1000.0 + from * SAMPLE_SECONDS * 1e6;
            // The label only sets the time range for its beats; fewer than two beats give -1.
            double heartRate = new AmsLabel(startUS, startUS + epoch * SAMPLE_SECONDS * 1e6, false, 0, "")
                    .getAverage(true);
            if (heartRate < 0) {
                heartRate = restingHeartRate;
            }
            double countsMETs = 1.439008 + 0.000795 * cpm;
            // Clamped to [0, 1]; e.g. rest 60, max 180 and 120 bpm give 0.5, so 5.5 METs.
            double reserve = Math.min(1, Math.max(0, (heartRate - restingHeartRate) / (maxHeartRate - restingHeartRate)));
            double heartRateMETs = 1 + 9 * reserve;
            boolean moving = cpm > countsThreshold;
            boolean raised = heartRate > restingHeartRate + heartRateAboveRest;
            double hrWeight;
            switch (method) {
            case FREEDSON:
                hrWeight = 0;
                break;
            case BRAGE_NONBRANCHED:
                hrWeight = 0.5;
                break;
            default:
                hrWeight = moving ? (raised ? 1 : 0.5) : (raised ? 0.5 : 0);
            }
            mets.add(hrWeight * heartRateMETs + (1 - hrWeight) * countsMETs);
        }
        return mets;
    }

    /**
     * Drops the references; the setters must be called again before any calculation.
     */
    public void clearData() {
        madX = madY = madZ = null;
        x = y = z = null;
    }
}
