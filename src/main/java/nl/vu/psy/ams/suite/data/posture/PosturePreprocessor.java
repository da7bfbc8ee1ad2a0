package nl.vu.psy.ams.suite.data.posture;

/**
 * Holds the accelerometer samples (g) that posture classification and step detection share, and
 * the gravity component along the trunk: the Z axis low-passed at 0.5 Hz.
 */
public class PosturePreprocessor {
    private static PosturePreprocessor instance;

    private double[] x;
    private double[] y;
    private double[] z;
    private double[] zLowPass;

    public static synchronized PosturePreprocessor getInstance() {
        if (instance == null) {
            instance = new PosturePreprocessor();
        }
        return instance;
    }

    private PosturePreprocessor() {
    }

    public void setAccelSamples(double[] x, double[] y, double[] z) {
        this.x = x;
        this.y = y;
        this.z = z;
        // Drops the filtered Z of earlier samples so it never pairs with new ones.
        this.zLowPass = null;
    }

    public void lowPassFilterZaxis(long sampleTimeMicros) {
        // A copy, since the filter works in place and the raw Z must stay available.
        zLowPass = z.clone();
        // E.g. 10000 µs samples give fs 100; order 2 at 0.5 Hz keeps only the slow gravity part.
        ZeroPhaseFilter.lowPass(zLowPass, (int) Math.round(1e6 / sampleTimeMicros), 2, 0.5);
    }

    public double[] getX() {
        return x;
    }

    public double[] getY() {
        return y;
    }

    /** The low-passed Z axis, or null before lowPassFilterZaxis. */
    public double[] getZLowPass() {
        return zLowPass;
    }
}
