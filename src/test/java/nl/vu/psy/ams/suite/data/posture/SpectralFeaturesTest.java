/*
 * Checks SpectralFeatures' zero-crossing rate, roll-off, RMS and crest on unit sines sampled at
 * 1000 Hz.
 */
package nl.vu.psy.ams.suite.data.posture;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class SpectralFeaturesTest {

    /**
     * Builds n samples of a unit-amplitude sine at hz, sampled at 1000 Hz.
     */
    private static double[] sine(double hz, int n) {
        double[] s = new double[n];
        for (int i = 0; i < n; i++) {
            s[i] = Math.sin(2 * Math.PI * hz * i / 1000.0);
        }
        return s;
    }

    @Test
    void sineOfFiftyHertz() {
        double[] s = sine(50, 60000);
        // A 50 Hz sine crosses zero 100 times a second, and 100 crossings per 1000 samples gives
        // 0.1.
        assertEquals(0.1, SpectralFeatures.calculateZCR(s), 0.005);
        assertEquals(50, SpectralFeatures.calculateSpectralRolloff(s, 1000, 2048, 512, 0.5), 2);
        // The RMS of a unit sine is sqrt(0.5), about 0.707.
        assertEquals(Math.sqrt(0.5), SpectralFeatures.calculateRMS(s, 2048, 512), 0.02);
        // A single sample has no crossing, so the rate is 0.
        assertEquals(0.0, SpectralFeatures.calculateZCR(new double[] { 1 }));
    }

    @Test
    void wholeSignalSpectrumReachesHalfTheSamplingRate() {
        // a 3000-sample epoch is no power of two; 450 Hz lies above 0.37 of the sampling rate
        assertEquals(1.0, SpectralFeatures.calculateSpectralCrest(sine(450, 3000)), 0.01);
    }
}
