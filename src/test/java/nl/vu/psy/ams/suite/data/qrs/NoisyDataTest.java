package nl.vu.psy.ams.suite.data.qrs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;

import org.junit.jupiter.api.Test;

import nl.vu.psy.ams.suite.data.structures.ECGBeat;
import nl.vu.psy.ams.suite.data.structures.sets.BeatSet;

class NoisyDataTest {

    @Test
    void replacesNoisyBeatsWithTheOtherLeadsBeatsWhenThatLowersSuspicion() {
        BeatSet alt = new BeatSet();
        for (int k = 0; k < 40; k++) {
            alt.addBeat(new ECGBeat(k * 800000 + 5000));
        }
        alt.recalculateAllSuspiciousLevels();
        ArrayList<ECGBeat> noisy = new ArrayList<>();
        for (double t : new double[] { 8000000, 8300000, 9600000, 10400000 }) {
            ECGBeat beat = new ECGBeat(t);
            beat.setIBISuspicion(700);
            noisy.add(beat);
        }

        NoisyData nd = new NoisyData(noisy);
        nd.findAltBeats(alt);
        assertTrue(nd.decreasedSuspicion());
        ArrayList<ECGBeat> replacements = nd.generateReplacementBeats();
        // the other lead's beats from 8.005 s to 10.405 s, shifted onto the first noisy beat
        assertEquals(4, replacements.size());
        assertEquals(8000000, replacements.get(0).getRPeakTime());
        assertEquals(10400000, replacements.get(3).getRPeakTime());
        assertTrue(replacements.stream().allMatch(ECGBeat::isReplacement));
        assertEquals("CHANNELSWITCH", alt.getBeatClosestToTime(8005000).getAnomalyType());

        // an other lead that is as suspicious is no better
        alt.getBeats().forEach(b -> b.setIBISuspicion(800));
        NoisyData worse = new NoisyData(noisy);
        worse.findAltBeats(alt);
        assertFalse(worse.decreasedSuspicion());
    }
}
