package nl.vu.psy.ams.suite.data.posture;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Random;

import org.junit.jupiter.api.Test;

class SpeechFeatureCalculatorTest {

    @Test
    void nineFeaturesPerThreeSecondEpochOfTheHighPassedSignal() {
        // noise on 1 g of gravity, 150 Hz vibration in the second epoch, and a part-epoch that is
        // dropped
        double[] z = new double[10000];
        // The fixed seed gives the same noise on every run.
        Random random = new Random(1);
        for (int i = 0; i < z.length; i++) {
            z[i] = 1 + 0.002 * random.nextGaussian();
            if (i >= 3000 && i < 6000) {
                z[i] += 0.02 * Math.sin(2 * Math.PI * 150 * i / 1000.0);
            }
        }
        SpeechFeatureCalculator calculator = new SpeechFeatureCalculator(z);
        assertEquals(3, calculator.getNumEpochs());
        List<double[]> features = calculator.calculateFeatures();
        assertEquals(3, features.size());
        assertEquals(9, features.get(0).length);
        // one name per feature, in the same order
        assertEquals(9, SpeechFeatureCalculator.getFeatureNames().length);
        assertEquals("AccZ_Spectral_Flatness", SpeechFeatureCalculator.getFeatureNames()[4]);
        // Feature 1 is the epoch's RMS.
        assertTrue(features.get(1)[1] > 5 * features.get(0)[1], "RMS of the vibration");
        // Feature 8 follows the vibration's frequency.
        assertEquals(150, features.get(1)[8], 5);
        // gravity is filtered out: what is left is the noise
        assertEquals(0.002, features.get(0)[1], 0.001);
        assertEquals(0.002, features.get(2)[1], 0.001);
    }
}
