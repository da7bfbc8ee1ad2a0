package nl.vu.psy.ams.suite.tools;

/**
 * A window of samples whose trend can be asked for.
 */
public class RingBuffer {
    public double[] data;

    public RingBuffer(int size) {
        data = new double[size];
    }

    /**
     * The least-squares slope of the samples against their index, per sample.
     */
    public double getSlope() {
        int n = data.length;
        double meanX = (n - 1) / 2.0;
        double meanY = 0;
        for (double v : data) {
            meanY += v;
        }
        meanY /= n;
        double sxy = 0;
        double sxx = 0;
        for (int i = 0; i < n; i++) {
            sxy += (i - meanX) * (data[i] - meanY);
            sxx += (i - meanX) * (i - meanX);
        }
        // With fewer than two samples sxx is 0 and the result is NaN; {1, 3, 5} gives 2.
        return sxy / sxx;
    }
}
