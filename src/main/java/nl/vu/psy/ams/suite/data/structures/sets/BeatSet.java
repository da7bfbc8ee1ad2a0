package nl.vu.psy.ams.suite.data.structures.sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.SortedSet;
import java.util.TreeSet;

import nl.vu.psy.ams.suite.data.CurrentOpenData;
import nl.vu.psy.ams.suite.data.structures.ECGBeat;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The beats of one ECG lead, ordered by R-peak time, with the beats that classification marked
 * to check and the ectopic beats.
 */
public class BeatSet {
    private static final Logger logger = LogManager.getLogger(BeatSet.class);

    /** The median IBI of a beat is taken over this many IBIs on each side of it. */
    private static final int MEDIAN_HALF_WIDTH = 10;

    /**
     * The time lookups below search with an ECGBeat built from a time, so the set must order by
     * R-peak time.
     */
    private final TreeSet<ECGBeat> beats = new TreeSet<>();
    private final ArrayList<ECGBeat> beatsToCheck = new ArrayList<>();
    private final ArrayList<ECGBeat> ectopicBeats = new ArrayList<>();
    /**
     * Only adds and range removals raise this; the check and ectopic lists leave it unchanged.
     */
    private int changeCount = 0;

    public SortedSet<ECGBeat> getBeats() {
        return beats;
    }

    public int getChangeCount() {
        return changeCount;
    }

    public void addBeat(ECGBeat beat) {
        beats.add(beat);
        changeCount++;
    }

    /** Removes the beats from time to time, both included. */
    public void removeSubSet(double from, double to) {
        // Clearing the view removes the beats from the set itself.
        beats.subSet(new ECGBeat(from), true, new ECGBeat(to), true).clear();
        changeCount++;
    }

    /** The beats from time up to but not including to. */
    public SortedSet<ECGBeat> subSet(double from, double to) {
        // Half-open, unlike getBeatBetweenTimes and removeSubSet, which include a beat exactly at
        // to.
        return beats.subSet(new ECGBeat(from), true, new ECGBeat(to), false);
    }

    /** The beats from time to time, both included. */
    public SortedSet<ECGBeat> getBeatBetweenTimes(double from, double to) {
        return beats.subSet(new ECGBeat(from), true, new ECGBeat(to), true);
    }

    public ECGBeat getBeatBeforeTime(double time) {
        // Strictly before: a beat exactly at time is not returned, and null when there is none.
        return beats.lower(new ECGBeat(time));
    }

    public ECGBeat getBeatAfterTime(double time) {
        return beats.higher(new ECGBeat(time));
    }

    public ECGBeat getBeatClosestToTime(double time) {
        // floor and ceiling both return a beat exactly at time, so such a beat is chosen.
        ECGBeat before = beats.floor(new ECGBeat(time));
        ECGBeat after = beats.ceiling(new ECGBeat(time));
        if (before == null || after == null) {
            // Null only when the set is empty.
            return before == null ? after : before;
        }
        // A tie goes to the earlier beat, so beats at 100 and 300 with time 200 give 100.
        return time - before.getRPeakTime() <= after.getRPeakTime() - time ? before : after;
    }

    public ECGBeat getNextBeat(ECGBeat beat) {
        return beats.higher(beat);
    }

    public void clearBeatsToCheck() {
        beatsToCheck.clear();
    }

    public void addToBeatsToCheck(ECGBeat beat) {
        beatsToCheck.add(beat);
    }

    public void addToBeatsToCheck(ArrayList<ECGBeat> toCheck) {
        beatsToCheck.addAll(toCheck);
    }

    /** Orders the beats to check by time. */
    public void sortBeatsSortedByCheckIndex() {
        // A null comparator uses the beats' natural order, the same order as the set.
        beatsToCheck.sort(null);
    }

    /** Collects the beats that have an ectopic type. */
    public void fillEctopicBeatList() {
        // Cleared first, so calling this again gives the same list without duplicates.
        ectopicBeats.clear();
        for (ECGBeat beat : beats) {
            if (!beat.getEctopicType().isEmpty()) {
                ectopicBeats.add(beat);
                logger.info("Ectopic beat ({}) at {} s", beat.getEctopicType(),
                        (beat.getRPeakTime() - CurrentOpenData.getInstance().getStartTimeInUS()) / 1e6);
            }
        }
    }

    /**
     * Sets each beat's IBI suspicion: 2000 × the larger relative deviation of its IBIs to the
     * previous and to the next beat from the median IBI of the beats around it, so an IBI 25% off
     * the median gives 500 and a dropped beat about 2000. IBIs do not cross the start of a series;
     * the first beat starts one.
     */
    public void recalculateAllSuspiciousLevels() {
        ECGBeat[] b = beats.toArray(new ECGBeat[0]);
        if (b.length == 0) {
            return;
        }
        // The first beat always starts a series, whatever its flag held.
        b[0].setFirstInSeries(true);
        // ibi[k] is the IBI ending at beat k, NaN where beat k starts a series
        double[] ibi = new double[b.length + 1];
        ibi[0] = Double.NaN;
        // This extra slot lets the last beat read a NaN next IBI instead of running past the
        // array.
        ibi[b.length] = Double.NaN;
        for (int k = 1; k < b.length; k++) {
            ibi[k] = b[k].isFirstInSeries() ? Double.NaN : b[k].getRPeakTime() - b[k - 1].getRPeakTime();
        }
        for (int k = 0; k < b.length; k++) {
            // This takes IBIs k-10 to k+10, cut at both ends; median() drops the NaN slots.
            double median = median(ibi, Math.max(0, k - MEDIAN_HALF_WIDTH), Math.min(b.length, k + MEDIAN_HALF_WIDTH + 1));
            double suspicion = 0;
            for (double adjacent : new double[] { ibi[k], ibi[k + 1] }) {
                // A NaN median fails median > 0, so a window without IBIs leaves the suspicion at
                // 0.
                if (!Double.isNaN(adjacent) && median > 0) {
                    suspicion = Math.max(suspicion, 2000 * Math.abs(adjacent - median) / median);
                }
            }
            // A beat with no usable IBI on either side gets 0.
            b[k].setIBISuspicion(suspicion);
        }
    }

    private static double median(double[] values, int from, int to) {
        // Returns NaN when the range holds no IBIs.
        double[] valid = Arrays.stream(values, from, to).filter(v -> !Double.isNaN(v)).sorted().toArray();
        if (valid.length == 0) {
            return Double.NaN;
        }
        int m = valid.length / 2;
        // An even count averages the middle two, so {700, 800, 900, 1000} gives 850.
        return valid.length % 2 == 1 ? valid[m] : (valid[m - 1] + valid[m]) / 2;
    }
}
