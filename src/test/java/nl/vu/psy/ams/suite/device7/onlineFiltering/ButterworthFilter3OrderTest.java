/*
 * Checks ButterworthFilter3Order one sample at a time. A 60 Hz setting at 1000 Hz passes 5 Hz and
 * blocks 250 Hz. A 2 Hz setting blocks a constant input while passing 2 Hz. The constructor
 * rejects other rates and cutoffs.
 */
package nl.vu.psy.ams.suite.device7.onlineFiltering;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ButterworthFilter3OrderTest {

    /**
     * Feeds 4 s of a unit sine and takes the peak output only after 2 s, so the start transient is
     * left out.
     */
    private static double peakAfterSettling(ButterworthFilter3Order filter, double hz, int fs) {
        double peak = 0;
        // The filter keeps state between calls, so each call gets a new filter.
        for (int i = 0; i < 4 * fs; i++) {
            double y = filter.process(Math.sin(2 * Math.PI * hz * i / fs));
            if (i > 2 * fs) {
                peak = Math.max(peak, Math.abs(y));
            }
        }
        return peak;
    }

    @Test
    void lowPassKeepsSlowAndRemovesFastSignals() {
        // 5 Hz passes with its amplitude kept within 2 %.
        assertEquals(1.0, peakAfterSettling(new ButterworthFilter3Order(1000, 60), 5, 1000), 0.02);
        // 250 Hz comes out below 1 % of its input.
        assertTrue(peakAfterSettling(new ButterworthFilter3Order(1000, 60), 250, 1000) < 0.01);
    }

    @Test
    void twoHertzFilterAtThousandHertzIsABandPass() {
        ButterworthFilter3Order filter = new ButterworthFilter3Order(1000, 2);
        double y = 0;
        for (int i = 0; i < 20000; i++) {
            // After 20 s of a constant 1, the output is 0, so this setting blocks a steady input.
            y = filter.process(1.0);
        }
        assertEquals(0.0, y, 1e-6);
        // A new filter is used, because the one above is still settled on the constant input.
        assertTrue(peakAfterSettling(new ButterworthFilter3Order(1000, 2), 2, 1000) > 0.5);
    }

    @Test
    void refusesUnsupportedRatesAndCutoffs() {
        // A 500 Hz rate, a 50 Hz cutoff and a 100 Hz rate are each refused.
        assertThrows(IllegalArgumentException.class, () -> new ButterworthFilter3Order(500, 60));
        assertThrows(IllegalArgumentException.class, () -> new ButterworthFilter3Order(1000, 50));
        assertThrows(IllegalArgumentException.class, () -> new ButterworthFilter3Order(100, 60));
    }
}
