/*
 * Checks BeatSet's IBI suspicion around an extra beat, a skipped beat and a gap between series. It
 * also checks the range queries, and that removing beats counts as one change.
 */
package nl.vu.psy.ams.suite.data.structures.sets;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import nl.vu.psy.ams.suite.data.structures.ECGBeat;

class BeatSetTest {

    /**
     * Takes milliseconds and stores the beat in microseconds.
     */
    private static ECGBeat beat(BeatSet set, double ms) {
        ECGBeat beat = new ECGBeat(ms * 1000);
        set.addBeat(beat);
        return beat;
    }

    private static double suspicion(BeatSet set, double ms) {
        return set.getBeatClosestToTime(ms * 1000).getIBISuspicion();
    }

    @Test
    void suspicionIsTheLargerDeviationOfBothAdjacentIbisWithinASeries() {
        BeatSet set = new BeatSet();
        for (int k = 0; k < 20; k++) {
            // Skipping beat 15 makes the IBI from beat 14 1600 ms, twice the usual 800 ms.
            if (k != 15) {
                beat(set, k * 800);
            }
        }
        // A beat at 8400 ms leaves IBIs of 400 ms on both sides.
        beat(set, 10.5 * 800); // an extra beat halves two IBIs
        // a second series after a gap, its last IBI doubled
        for (int k = 0; k < 8; k++) {
            // The second series starts at 60 s, and only its first beat is flagged.
            beat(set, 60000 + k * 800).setFirstInSeries(k == 0);
        }
        // This last beat is at 67200 ms, 1600 ms after the one at 65600 ms.
        beat(set, 60000 + 8 * 800 + 800);
        set.recalculateAllSuspiciousLevels();

        assertTrue(set.getBeats().first().isFirstInSeries());
        assertEquals(0, suspicion(set, 0), 1e-9);
        assertEquals(0, suspicion(set, 9 * 800), 1e-9);
        assertEquals(1000, suspicion(set, 10 * 800), 1e-9);
        assertEquals(1000, suspicion(set, 10.5 * 800), 1e-9);
        assertEquals(1000, suspicion(set, 11 * 800), 1e-9);
        // Beat 14, whose IBI to the next beat is doubled, gets 2000. The beats around the halved
        // IBIs get 1000.
        assertEquals(2000, suspicion(set, 14 * 800), 1e-9);
        // the gap between the series counts for neither the last beat before it nor the first after
        assertEquals(0, suspicion(set, 19 * 800), 1e-9);
        assertEquals(0, suspicion(set, 60000), 1e-9);
        // 60000 + 9 × 800 = 67200 ms is the last beat, after the doubled IBI.
        assertEquals(2000, suspicion(set, 60000 + 9 * 800), 1e-9);
    }

    @Test
    void rangesAndChanges() {
        BeatSet set = new BeatSet();
        for (int k = 0; k < 5; k++) {
            beat(set, k * 1000);
        }
        // Beats lie at 0 to 4 s. subSet returns 2 beats (1 and 2 s), while getBeatBetweenTimes
        // returns 3 because it includes the beat at 3 s.
        assertEquals(2, set.subSet(1e6, 3e6).size());
        assertEquals(3, set.getBeatBetweenTimes(1e6, 3e6).size());
        // Strictly before 2 s is the beat at 1 s.
        assertEquals(1e6, set.getBeatBeforeTime(2e6).getRPeakTime());
        assertEquals(2e6, set.getBeatClosestToTime(2.4e6).getRPeakTime());
        // 4 s is the last beat, so there is nothing after it.
        assertEquals(null, set.getBeatAfterTime(4e6));
        int changes = set.getChangeCount();
        set.removeSubSet(1e6, 3e6);
        // Only 2 of the 5 beats remain, so removeSubSet took three, the end at 3 s included,
        // unlike subSet.
        assertEquals(2, set.getBeats().size());
        // The whole removal counts as a single change.
        assertEquals(changes + 1, set.getChangeCount());
    }
}
