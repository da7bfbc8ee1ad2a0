package nl.vu.psy.ams.suite.data.structures.sets;

import java.util.ArrayList;
import java.util.SortedSet;
import java.util.TreeSet;

import nl.vu.psy.ams.suite.data.CurrentOpenData;
import nl.vu.psy.ams.suite.data.structures.ECGBeat;
import nl.vu.psy.ams.suite.data.structures.IBIValue;
import nl.vu.psy.ams.suite.main.AppSettings;

/**
 * This is a set containing the highest and lowest IBI values per time window.
 */
public class SubSetIbiSet {
    /**
     * The TreeSet containing the IBI values.
     */
    private TreeSet<IBIValue> ibiValues = new TreeSet<IBIValue>();
    /**
     * Start times of each series, collected from beats flagged first in series during a full
     * recalculation only; changeAroundTime never updates it.
     */
    private TreeSet<Double> sections = new TreeSet<Double>();
    /**
     * Matches the beat set's change count after a recalculation, so reCalculateSubSet(false) can
     * skip work when nothing changed.
     */
    private int ssChangeCount = 0; // changeCount
    /**
     * lTime and rTime are the first and last R peak times, and tW is the window width; all three
     * are kept from the last full recalculation.
     */
    private double lTime, tW, rTime;
    private int maxDispPoints;
    private int channelNo = 0;

    /**
     * Clear and rebuild the IBI values from scratch
     */
    public SubSetIbiSet() {
        reCalculateSubSet(true);
    }

    public SubSetIbiSet(int channelNo) {
        this.channelNo = channelNo;
        reCalculateSubSet(true);
    }

    /**
     * Change IBI values around a time approx. Used in changing a R peak so that
     * all the IBI values dont have to change (as is done in reCalculateSubset()
     * 
     * @param time the time around which the IBI values are recalculated
     */
    public void changeAroundTime(double time) {

        // Times outside the range covered by the last full recalculation are ignored, because no
        // window index exists for them.
        if (time < lTime) {
            return;
        } else if (time > rTime) {
            return;
        }

        // The beat set of channelNo, the one that reCalculateSubSet reads.
        BeatSet beatSet = CurrentOpenData.getInstance().getBeatSet(channelNo);

        // Edits next to a series start are skipped, because section starts are only rebuilt by a
        // full recalculation.
        if (beatSet.getBeatBeforeTime(time) != null
                && beatSet.getBeatBeforeTime(time).isFirstInSeries()) {

            return;
        } else if (beatSet.getBeatAfterTime(time) != null
                && beatSet.getBeatAfterTime(time).isFirstInSeries()) {

            return;
        } else if (beatSet.getBeatClosestToTime(time) != null
                && beatSet.getBeatClosestToTime(time).isFirstInSeries()) {

            return;
        }

        // get the index of the approximate time
        int tI = (int) ((time - lTime) / tW);
        // Only the window holding the time and the one before it are rebuilt: from tI - 1 up to
        // but not including tI + 1.
        double minIBI, maxIBI, curIBI, minIBITime = 0, maxIBITime = 0;
        SortedSet<ECGBeat> bts;
        // Example: lTime 0, tW 2, time 5 gives tI 2, so values from 2 through 6 are removed and
        // windows [2,4) and [4,6) are rebuilt.
        double curTime = lTime + (tI - 1) * tW, endTime = lTime + (tI + 1) * tW;
        ECGBeat nb;

        boolean maxFound, minFound;

        // for removing all values within that area
        ArrayList<IBIValue> toBeDeleted = new ArrayList<IBIValue>(
                ibiValues.subSet(new IBIValue(curTime, 0), true, new IBIValue(
                        endTime, 0), true));
        // Values in the range are removed first so that rebuilt minimum and maximum entries do not
        // sit beside stale ones.
        ibiValues.removeAll(toBeDeleted); // remove all those values since
        // they're being replaced

        while (curTime < endTime) { // loop through
            minIBI = Double.POSITIVE_INFINITY;
            maxIBI = Double.NEGATIVE_INFINITY;
            minFound = maxFound = false;

            // Each beat's IBI is the gap to its next beat, so the last beat of a series gives no
            // IBI.
            bts = beatSet.subSet(curTime, curTime + tW);

            for (ECGBeat b : bts) {
                nb = beatSet.getNextBeat(b);
                if (nb == null)
                    continue;
                if (nb.isFirstInSeries())
                    continue;

                curIBI = (nb.getRPeakTime() - b.getRPeakTime());
                if (curIBI > maxIBI) { // is the current ibi bigger than the max
                    // found?
                    maxIBI = curIBI;
                    maxIBITime = b.getRPeakTime();
                    maxFound = true;
                }
                if (curIBI < minIBI) { // is the current ibi smaller than the min
                    // found?
                    minIBI = curIBI;
                    minIBITime = b.getRPeakTime();
                    minFound = true;
                }
            }
            if (minFound) { // Only add the minimum if a minimum was found
                // When minimum and maximum come from the same beat, the set ordering decides
                // whether both entries are kept.
                ibiValues.add(new IBIValue(minIBITime, minIBI));
            }
            if (maxFound) { // Only add the max if there was one found
                ibiValues.add(new IBIValue(maxIBITime, maxIBI));
            }

            curTime = curTime + tW; // increase current time by the window
        }

        // This only increments the local count, so it can drift away from the beat set's count and
        // make reCalculateSubSet(false) run again.
        ssChangeCount++;
    }

    /**
     * @return the ibiValues
     */
    public TreeSet<IBIValue> getIBIValues() {
        return ibiValues;
    }

    /**
     * @return the sections
     */
    public TreeSet<Double> getSections() {
        return sections;
    }

    /**
     * Recalculate the section starts and the IBI values
     * 
     * @param force recalculate even if the beat set has not changed
     */
    public void reCalculateSubSet(boolean force) {
        BeatSet beatSet = CurrentOpenData.getInstance()
                .getBeatSet(channelNo);
        // The count is stored before the empty check, so an empty beat set is not revisited until
        // it changes or force is given.
        if (ssChangeCount == beatSet.getChangeCount() && !force)
            return; // if there has been no beatSet change do NOT update
        else
            ssChangeCount = beatSet.getChangeCount();

        // When the beat set is empty, the previous values and sections are kept rather than
        // cleared.
        if (beatSet.getBeats().isEmpty())
            return; // If the beatSet is empty do nothing

        maxDispPoints = AppSettings.getInstance().getIntProperty(
                AppSettings.Settings.MAXDISPLAYPOINTS);

        lTime = beatSet.getBeats().first().getRPeakTime();
        rTime = beatSet.getBeats().last().getRPeakTime();
        double width = rTime - lTime;

        // Two values, a minimum and a maximum, per window, so about maxDispPoints values in total.
        // Example: 100 s over 1000 points gives 0.2 s windows. When width is zero, tW is zero and
        // the loop below does not run.
        tW = 2 * width / maxDispPoints;

        double minIBI, maxIBI, curIBI, minIBITime = 0, maxIBITime = 0;
        SortedSet<ECGBeat> bts;
        double curTime = beatSet.getBeats().first().getRPeakTime(); // Start
        // time

        ibiValues.clear();
        sections.clear();
        ECGBeat nb;

        boolean maxFound, minFound;

        // The last window may reach past rTime; the final beat has no next beat, so it adds no
        // IBI.
        while (curTime < rTime) { // loop through all time
            minIBI = Double.POSITIVE_INFINITY;
            maxIBI = Double.NEGATIVE_INFINITY;
            minFound = maxFound = false;

            // Get R peaks between the two time points
            bts = beatSet.subSet(curTime, curTime + tW);

            for (ECGBeat b : bts) {

                // Section starts are recorded before the next beat check, so a series start is
                // kept even when it gives no IBI.
                if (b.isFirstInSeries()) {
                    sections.add(b.getRPeakTime());
                }

                nb = beatSet.getNextBeat(b);
                if (nb == null)
                    continue;
                if (nb.isFirstInSeries())
                    continue;

                curIBI = nb.getRPeakTime() - b.getRPeakTime();
                if (curIBI > maxIBI) { // is the current ibi bigger than the max
                    // found?
                    maxIBI = curIBI;
                    maxIBITime = b.getRPeakTime();
                    maxFound = true;
                }
                if (curIBI < minIBI) { // is the current ibi smaller than the min
                    // found?
                    minIBI = curIBI;
                    minIBITime = b.getRPeakTime();
                    minFound = true;
                }
            }

            // Only add the minimum if the beat under it was found
            if (minFound) {
                // [index, value] where index is the the R peak time and value
                // is the IBI

                ibiValues.add(new IBIValue(minIBITime, minIBI));
            }
            // Only add the max if there was the beat under it was found
            if (maxFound) {
                ibiValues.add(new IBIValue(maxIBITime, maxIBI));
            }

            curTime = curTime + tW; // increase current time by the window
            // width
        }

    }

}
