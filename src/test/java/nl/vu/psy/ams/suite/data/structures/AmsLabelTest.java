/*
 * Checks AmsLabel's mean IBI, heart rate and RMSSD over the beats of a 30 s recording, and the -1
 * returned when a label holds too few beats.
 */
package nl.vu.psy.ams.suite.data.structures;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import nl.vu.psy.ams.suite.TestRecording;
import nl.vu.psy.ams.suite.data.CurrentOpenData;

class AmsLabelTest {

    @Test
    void heartRateIbiAndRmssdOfTheBeatsInTheLabel() throws Exception {
        TestRecording.open(30);
        double start = CurrentOpenData.getInstance().getStartTimeInUS();
        // the stand-in beats at 0.8 s ± 20 ms; its early beat comes at 9 s
        AmsLabel label = new AmsLabel(start + 1e6, start + 8e6, false, 0, "");
        double ibi = label.getAverage(false);
        assertEquals(800, ibi, 20);
        // The heart rate is 60000 / IBI in ms, so an IBI of 800 ms gives 75 beats a minute.
        assertEquals(60000 / ibi, label.getAverage(true), 1e-9);
        double rmssd = label.getRMSSD();
        assertTrue(rmssd > 0 && rmssd < 20, "RMSSD " + rmssd);

        ECGBeat first = CurrentOpenData.getInstance().getBeatSet().getBeats().first();
        // A window of ±1 µs holds only the first beat: there is no IBI, so the result is -1.
        AmsLabel oneBeat = new AmsLabel(first.getRPeakTime() - 1, first.getRPeakTime() + 1, false, 0, "");
        assertEquals(-1, oneBeat.getAverage(true));
        // A 1 s window from the first beat holds two beats. One IBI gives a heart rate, but RMSSD
        // returns -1.
        AmsLabel twoBeats = new AmsLabel(first.getRPeakTime(), first.getRPeakTime() + 1e6, false, 0, "");
        assertTrue(twoBeats.getAverage(true) > 0);
        assertEquals(-1, twoBeats.getRMSSD());
    }
}
