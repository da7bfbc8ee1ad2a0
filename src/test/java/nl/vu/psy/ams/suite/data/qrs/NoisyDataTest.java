package nl.vu.psy.ams.suite.data.qrs;

import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.ArrayList;

import org.junit.jupiter.api.Test;

import nl.vu.psy.ams.suite.data.structures.ECGBeat;
import nl.vu.psy.ams.suite.data.structures.sets.BeatSet;

class NoisyDataTest {

    @Test
    void anOtherLeadThatIsAsSuspiciousIsNoBetter() {
        BeatSet alt = new BeatSet();
        for (int k = 0; k < 40; k++) {
            ECGBeat beat = new ECGBeat(k * 800000 + 5000);
            beat.setIBISuspicion(800);
            alt.addBeat(beat);
        }
        ArrayList<ECGBeat> noisy = new ArrayList<>();
        for (double t : new double[] { 8000000, 8300000, 9600000, 10400000 }) {
            ECGBeat beat = new ECGBeat(t);
            beat.setIBISuspicion(700);
            noisy.add(beat);
        }

        NoisyData nd = new NoisyData(noisy);
        nd.findAltBeats(alt);
        assertFalse(nd.decreasedSuspicion());
    }
}
