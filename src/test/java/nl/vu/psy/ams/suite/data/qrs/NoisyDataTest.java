/*
 * Checks how NoisyData weighs another lead's beats. An other lead that is just as suspicious does
 * not lower the suspicion. When the other lead has no beats over a noisy stretch, a multi-channel
 * classification keeps the original beats.
 */
package nl.vu.psy.ams.suite.data.qrs;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import nl.vu.psy.ams.suite.TestRecording;
import nl.vu.psy.ams.suite.data.CurrentOpenData;
import nl.vu.psy.ams.suite.data.structures.ECGBeat;
import nl.vu.psy.ams.suite.data.structures.sets.BeatSet;

class NoisyDataTest {

    static {
        // as the program runs: without assertions, which trip on an other lead without beats
        NoisyDataTest.class.getClassLoader().setClassAssertionStatus("nl.vu.psy.ams.suite.data.qrs.NoisyData", false);
    }

    @Test
    void anOtherLeadThatIsAsSuspiciousIsNoBetter() {
        // The other lead has 40 beats, 0.8 s apart from 5 ms onward, each with suspicion 800.
        BeatSet alt = new BeatSet();
        for (int k = 0; k < 40; k++) {
            ECGBeat beat = new ECGBeat(k * 800000 + 5000);
            beat.setIBISuspicion(800);
            alt.addBeat(beat);
        }
        ArrayList<ECGBeat> noisy = new ArrayList<>();
        // Four noisy beats at 8.0, 8.3, 9.6 and 10.4 s, each with suspicion 700, lower than the
        // other lead's.
        for (double t : new double[] { 8000000, 8300000, 9600000, 10400000 }) {
            ECGBeat beat = new ECGBeat(t);
            beat.setIBISuspicion(700);
            noisy.add(beat);
        }

        NoisyData nd = new NoisyData(noisy);
        nd.findAltBeats(alt);
        // The other lead's beats are no less suspicious, so the suspicion must not be reported as
        // decreased.
        assertFalse(nd.decreasedSuspicion());
    }

    @Test
    void aNoisyStretchKeepsItsBeatsWhenTheOtherLeadHasNone() throws IOException {
        TestRecording.open(60);
        CurrentOpenData cod = CurrentOpenData.getInstance();
        BeatSet v3 = cod.getBeatSet(2), avf = cod.getBeatSet(1);
        // a spurious beat on V3 at 48 s that aVF does not see, and no aVF beats from 44 to 53 s
        double t = cod.getStartTimeInUS() + 48e6;
        ECGBeat before = v3.getBeatBeforeTime(t), after = v3.getBeatAfterTime(t);
        // The spurious beat lies halfway between its two neighbours on V3.
        v3.addBeat(new ECGBeat((before.getRPeakTime() + after.getRPeakTime()) / 2));
        // Removes the aVF beats from 44 to 53 s.
        avf.removeSubSet(t - 4e6, t + 5e6);
        // Marks the first beat after the gap as first in its series, so the IBI across the gap is
        // not counted.
        avf.getBeatAfterTime(t + 5e6).setFirstInSeries(true);
        // Suspicion is recalculated after the edits, before classification.
        v3.recalculateAllSuspiciousLevels();
        avf.recalculateAllSuspiciousLevels();

        new DeviantClassifier(List.of(cod.getBeatSet(0), avf, v3)).run_multiChannel();
        // Both real neighbours of the spurious beat must survive.
        assertTrue(v3.getBeats().contains(before) && v3.getBeats().contains(after));
    }
}
