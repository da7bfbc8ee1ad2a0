/*
 * Checks that SubSetIbiSet keeps, for each display window, the smallest and largest IBI of lead
 * 1's beats. MAXDISPLAYPOINTS is read when the set is built, and 4 points give two windows over
 * the two halves of the beat span. After a beat is added, changeAroundTime rebuilds only the
 * window the change falls in.
 */
package nl.vu.psy.ams.suite.data.structures.sets;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;

import nl.vu.psy.ams.suite.TestRecording;
import nl.vu.psy.ams.suite.data.CurrentOpenData;
import nl.vu.psy.ams.suite.data.structures.ECGBeat;
import nl.vu.psy.ams.suite.data.structures.IBIValue;

class SubSetIbiSetTest {

    /** The smallest and largest IBI to the next beat of the beats from time to time. */
    private static List<Double> minMax(BeatSet set, double from, double to) {
        // IBIs are in microseconds. A beat with no next beat is skipped, and an empty range gives
        // [infinity, 0].
        double min = Double.POSITIVE_INFINITY, max = 0;
        for (ECGBeat b : set.subSet(from, to)) {
            ECGBeat next = set.getNextBeat(b);
            if (next != null) {
                min = Math.min(min, next.getRPeakTime() - b.getRPeakTime());
                max = Math.max(max, next.getRPeakTime() - b.getRPeakTime());
            }
        }
        return List.of(min, max);
    }

    private static List<Double> values(TreeSet<IBIValue> ibis) {
        List<Double> values = new ArrayList<>();
        ibis.forEach(v -> values.add(v.getValue()));
        return values;
    }

    @Test
    void keepsTheMinimumAndMaximumIbiPerWindowAndRebuildsAroundAChange() throws Exception {
        TestRecording.open(60);
        // the aVF lead: a subset of another lead than the default one
        BeatSet set = CurrentOpenData.getInstance().getBeatSet(1);
        double first = set.getBeats().first().getRPeakTime();
        // Half of the span from the first to the last R peak, which gives the two window edges.
        double half = (set.getBeats().last().getRPeakTime() - first) / 2;
        SubSetIbiSet ibis;
        try {
            // four display points: two windows, each with its minimum and maximum
            System.setProperty("MAXDISPLAYPOINTS", "4");
            ibis = new SubSetIbiSet(1);
        } finally {
            System.clearProperty("MAXDISPLAYPOINTS");
        }
        List<Double> expected = new ArrayList<>(minMax(set, first, first + half));
        expected.addAll(minMax(set, first + half, first + 2 * half));
        List<Double> actual = values(ibis.getIBIValues());
        assertEquals(4, actual.size());
        // containsAll both ways compares the lists as sets, so their order does not matter.
        assertTrue(actual.containsAll(expected) && expected.containsAll(actual));

        // a beat 100 ms after one in the first window becomes its new minimum
        ECGBeat b = set.getBeatAfterTime(first + half / 2);
        // 100000 µs is 100 ms.
        set.addBeat(new ECGBeat(b.getRPeakTime() + 100000));
        ibis.changeAroundTime(b.getRPeakTime() + 100000);
        assertTrue(values(ibis.getIBIValues()).contains(100000.0));
        // expected.get(0) is the first window's old minimum, which the 100 ms IBI replaces.
        assertFalse(values(ibis.getIBIValues()).contains(expected.get(0)));
        // expected.get(3) is the second window's maximum, which must be untouched.
        assertTrue(values(ibis.getIBIValues()).contains(expected.get(3)), "second window kept");
    }
}
