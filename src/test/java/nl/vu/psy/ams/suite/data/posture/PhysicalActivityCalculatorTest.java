package nl.vu.psy.ams.suite.data.posture;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import nl.vu.psy.ams.suite.data.posture.PhysicalActivityCalculator.Method;

class PhysicalActivityCalculatorTest {

    @Test
    void madAndMetsPerMethod() {
        // a still minute, then a minute of 0.25 g at 2 Hz on Z; no beats, so the resting heart rate
        double[] still = new double[120000];
        double[] z = new double[120000];
        for (int i = 60000; i < z.length; i++) {
            z[i] = 0.25 * Math.sin(2 * Math.PI * 2 * i / 1000.0);
        }
        PhysicalActivityCalculator calc = new PhysicalActivityCalculator();
        calc.setAccelerometerDataForMAD(still, still, z);
        List<Double> madxyz = calc.calculateMADxyz();
        // One MADxyz value per 6 s: 120 s gives 20.
        assertEquals(20, madxyz.size());
        assertEquals(0, madxyz.get(0), 1e-12);
        // the mean absolute deviation of a sine is 2/pi of its amplitude
        assertEquals(0.25 * 2 / Math.PI, madxyz.get(15), 1e-3);
        // the magnitude, |0.25 sin|, deviates less from its own mean
        assertEquals(0.067, calc.calculateMAD().get(15), 1e-3);

        calc.setAccelerometerData(still, still, z);
        // Counts per minute: 0.159 times 15000 is about 2387, so the counts estimate is about
        // 1.439 + 1.898 = 3.337.
        double cpm = 0.25 * 2 / Math.PI * 1000 * 60 / 4;
        double counts = 1.439008 + 0.000795 * cpm;
        List<Double> freedson = calc.estimateMETs(0, Method.FREEDSON, 1, 44, 30, 60, 600);
        // The still minute gives the intercept alone.
        assertEquals(1.439008, freedson.get(0), 1e-9);
        assertEquals(counts, freedson.get(1), 1e-3);
        // at the resting heart rate the heart-rate estimate is 1 MET
        assertEquals((1 + counts) / 2, calc.estimateMETs(0, Method.BRAGE_NONBRANCHED, 1, 44, 30, 60, 600).get(1), 1e-3);
        List<Double> branched = calc.estimateMETs(0, Method.BRAGE_BRANCHED, 1, 44, 30, 60, 600);
        assertEquals(1.439008, branched.get(0), 1e-9);
        // moving at the resting heart rate: half of each estimate
        assertEquals(0.5 + 0.5 * counts, branched.get(1), 1e-3);
    }
}
