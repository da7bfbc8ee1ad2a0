package nl.vu.psy.ams.suite.tools;

/**
 * Small helpers for drawing.
 */
public final class Utils {

    private Utils() {
    }

    /**
     * The pixel of value on an axis from min to max over the given number of pixels.
     */
    public static int getPixelCoordinate(double value, double min, double max, int pixels) {
        // For example, value 5 on 0 to 10 over 200 pixels gives 100.
        return (int) Math.round((value - min) / (max - min) * pixels);
    }

    /**
     * The smallest power of two at or above n; 0 for 0.
     */
    public static int GetNextPowerOfTwo(int n) {
        if (n <= 0) {
            return 0;
        }
        // For example, 5 gives 8 and 8 stays 8; n above 2^30 shifts into Integer.MIN_VALUE.
        return Integer.highestOneBit(n) == n ? n : Integer.highestOneBit(n) << 1;
    }
}
