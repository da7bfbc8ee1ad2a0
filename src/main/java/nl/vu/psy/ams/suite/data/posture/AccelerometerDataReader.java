package nl.vu.psy.ams.suite.data.posture;

/**
 * Turns accelerometer axes into the vector magnitude.
 */
public class AccelerometerDataReader {

    /** The vector magnitude of each sample in milli-g. */
    public int[] calculateMagnitudeFromDouble(double[] x, double[] y, double[] z) {
        // y and z must be at least as long as x. E.g. (0, 0, 1) g gives 1000.
        int[] magnitude = new int[x.length];
        for (int i = 0; i < x.length; i++) {
            magnitude[i] = (int) Math.round(1000 * Math.sqrt(x[i] * x[i] + y[i] * y[i] + z[i] * z[i]));
        }
        return magnitude;
    }
}
