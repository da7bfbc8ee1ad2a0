package nl.vu.psy.ams.suite.data.posture;

import java.util.function.UnaryOperator;

import com.github.psambit9791.jdsp.filter.Butterworth;

/**
 * Butterworth filters run forward and then backward over a signal, so they shift no phase. Each
 * pass starts from the signal's first value, so a signal that does not start at zero gives no
 * start-up step.
 */
public final class ZeroPhaseFilter {

    private ZeroPhaseFilter() {
    }

    /** High-pass filters the data in place. */
    public static void highPass(double[] data, int fs, int order, double cutoff) {
        filtFilt(data, d -> new Butterworth(fs).highPassFilter(d, order, cutoff), false);
    }

    /** Low-pass filters the data in place. */
    public static void lowPass(double[] data, int fs, int order, double cutoff) {
        filtFilt(data, d -> new Butterworth(fs).lowPassFilter(d, order, cutoff), true);
    }

    /**
     * Works on a copy and writes back only at the end, so the data is untouched if a filter
     * throws.
     */
    private static void filtFilt(double[] data, UnaryOperator<double[]> filter, boolean keepLevel) {
        if (data.length == 0) {
            return;
        }
        double[] pass = data.clone();
        for (int direction = 0; direction < 2; direction++) {
            // Each pass takes the level from its own start: the data's first value, then the last
            // value of the forward pass.
            double level = pass[0];
            for (int i = 0; i < pass.length; i++) {
                pass[i] -= level;
            }
            pass = filter.apply(pass);
            // Reversing after each pass leaves the second pass's output back in the original
            // order.
            for (int i = 0, j = pass.length - 1; i < j; i++, j--) {
                double swap = pass[i];
                pass[i] = pass[j];
                pass[j] = swap;
            }
            // The low-pass restores the level so the signal keeps its offset, such as gravity; a
            // high-pass would remove it anyway.
            if (keepLevel) {
                for (int i = 0; i < pass.length; i++) {
                    pass[i] += level;
                }
            }
        }
        System.arraycopy(pass, 0, data, 0, data.length);
    }
}
