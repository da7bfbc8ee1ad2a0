/*
 * Runs the motion analyses once on a 240 s recording and then checks the results in a fixed order:
 * derived files, activity, posture, steps, speech, altitude, total motility and energy
 * expenditure, and finally a repeat run. The @BeforeAll method opens the recording and keeps the
 * CurrentOpenData singleton and the start time in static fields. It then runs
 * MotionAnalysisOrchestrator once. Every test reads that shared state, and the last test runs the
 * analyses again and clears the steps.
 */
package nl.vu.psy.ams.suite.data.posture;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import nl.vu.psy.ams.suite.TestRecording;
import nl.vu.psy.ams.suite.data.CurrentOpenData;
import nl.vu.psy.ams.suite.data.TotalMotilityGenerator;
import nl.vu.psy.ams.suite.data.structures.AmsLabel;
import nl.vu.psy.ams.suite.data.structures.Step;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MotionAnalysisTest {

    private static File rec;
    private static CurrentOpenData cod;
    /**
     * This is the recording's start in microseconds. Labels and steps carry absolute times, so
     * every expected time is start plus seconds times 1e6.
     */
    private static double start;

    @BeforeAll
    static void runOnAStandInRecording() throws IOException {
        rec = TestRecording.open(240);
        cod = CurrentOpenData.getInstance();
        start = cod.getStartTimeInUS();
        // This runs once for the class, and all three tests depend on its results.
        new MotionAnalysisOrchestrator().runAllAnalyses();
    }

    /**
     * Reads a whole file as big-endian doubles of eight bytes each. The length is divided by 8
     * with truncation, so a partial trailing double is not read; a 9600-byte file gives 1200
     * values.
     */
    private static double[] doubles(String name) throws IOException {
        File file = new File(rec, name);
        double[] values = new double[(int) (file.length() / 8)];
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            for (int i = 0; i < values.length; i++) {
                values[i] = in.readDouble();
            }
        }
        return values;
    }

    /**
     * The times are compared with ==, so the label must begin and end exactly on these seconds; a
     * boundary one microsecond off fails the check.
     */
    private static boolean hasPosture(String posture, double fromS, double toS) {
        return cod.getPostureLabels().getAllLabels().stream().anyMatch(l -> posture.equals(l.getAttributes().get("posture"))
                && l.getLeftTime() == start + fromS * 1e6 && l.getRightTime() == start + toS * 1e6);
    }

    @Test
    @Order(1)
    void writesTheDerivedFilesAndFindsActivityPostureStepsAndSpeech() throws IOException {
        for (String name : new String[] { "FILTMXR.bin", "FILTMYR.bin", "FILTMZR.bin", "AVX.dbin", "AVY.dbin",
                "AVZ.dbin", "AccelVectorMag.bin", "FILTAccelVectorMag.bin", "MotilityIntensity.dbin" }) {
            assertTrue(new File(rec, name).length() > 0, name);
        }
        assertTrue(cod.madFound() && cod.metbbFound() && cod.metbnbFound() && cod.metfFound());
        // one MADxyz per 6 s, high only while walking (48 to 96 s)
        assertEquals(40, cod.getMADxyz().size());
        // At 6 s per value, 240 s gives 40 values. Index 10 covers 60 to 66 s, inside the walking
        // bout, and index 2 covers 12 to 18 s, before it.
        assertTrue(cod.getMADxyz().get(10) > 0.1 && cod.getMADxyz().get(2) < 0.01);
        assertTrue(cod.channelExists("MotilityIntensity") && cod.channelExists("AccelVectorMag"));

        assertTrue(hasPosture("DYNAMIC", 48, 96), "walking bout");
        assertTrue(hasPosture("LYING", 120, 168), "lying stretch");

        // 1.8 steps a second for 48 s
        List<Step> steps = List.copyOf(cod.getStepSet().steps);
        // 1.8 steps a second for 48 s gives 86.4, so the delta of 2 accepts 84 to 88 steps.
        assertEquals(86, steps.size(), 2);
        assertTrue(steps.get(0).time() >= start + 48e6 && steps.get(steps.size() - 1).time() <= start + 96e6);

        // speech from 180 to 216 s: minute 3 counted from the recording's start
        assertEquals(List.of(0.0, 0.0, 0.0, 1.0), cod.getSpeech());

        // the pressure falls by 0.3 hPa while walking: about 2.5 m up
        double[] altitude = doubles("Altitude.dbin");
        // 1200 values over 240 s is five a second, so index 100 is at 20 s and index 1100 at 220
        // s. Both lie outside the walking bout.
        assertEquals(1200, altitude.length);
        assertEquals(2.5, altitude[1100] - altitude[100], 0.3);
    }

    @Test
    @Order(2)
    void totalMotilityPerSecondAndEnergyExpenditurePerMinute() throws IOException {
        double[] motility = TotalMotilityGenerator.getTotalMotility();
        double[] x = doubles("AVX.dbin"), y = doubles("AVY.dbin"), z = doubles("AVZ.dbin");
        assertEquals(240, motility.length);
        // Total motility at second 60 is the sum of the three AV channels at that second.
        assertEquals(x[60] + y[60] + z[60], motility[60], 1e-12);
        // Second 60 falls in the walking bout and second 20 before it.
        assertTrue(motility[60] > 10 * motility[20], "walking moves more than standing");

        AmsLabel minute = new AmsLabel(start, start + 60e6, false, 0, "");
        double respiration = minute.getRespirationRate();
        assertEquals(15, respiration, 0.5, "the stand-in breathes at 0.25 Hz");
        double motion = 0;
        // Sums x + y + z over the first 60 seconds, so motion / 60 is the minute's mean motion.
        for (int s = 0; s < 60; s++) {
            motion += x[s] + y[s] + z[s];
        }
        double[] ee2 = TotalMotilityGenerator.getEE2Data();
        assertEquals(4, ee2.length);
        // The first EE2 value is mean motion + heart rate / 200 + ln(RMSSD) / 10 + respiration /
        // 30. At 15 breaths a minute, the last term is 0.5.
        assertEquals(motion / 60 + minute.getAverage(true) / 200 + Math.log(minute.getRMSSD()) / 10 + respiration / 30,
                ee2[0], 1e-6);
    }

    @Test
    @Order(3)
    void aSecondRunTakesTheSavedLabels() {
        int postureLabels = cod.getPostureLabels().getAllLabels().size();
        int steps = cod.getStepSet().steps.size();
        // A rerun takes the saved labels, so the counts stay the same instead of growing.
        new MotionAnalysisOrchestrator().runAllAnalyses();
        assertEquals(postureLabels, cod.getPostureLabels().getAllLabels().size());
        assertEquals(steps, cod.getStepSet().steps.size());
        // 80 labels match one per 3 s epoch over 240 s.
        assertEquals(80, cod.getSpeechLabels().getAllLabels().size());
        assertEquals(List.of(0.0, 0.0, 0.0, 1.0), cod.getSpeech());

        // without saved steps, they are found again in the walking period of the saved posture labels
        cod.getStepSet().steps.clear();
        // Only the steps were cleared, so this rerun has to find them again from the saved posture
        // labels.
        new MotionAnalysisOrchestrator().runAllAnalyses();
        assertEquals(steps, cod.getStepSet().steps.size());
    }
}
