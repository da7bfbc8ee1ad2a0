/*
 * Checks QRS detection at open, and DeviantClassifier in single- and multi-channel runs, against
 * the known beat times from DeviceStandIn.beatTimes. Before each test, a fresh 60 s recording is
 * opened and two beats are picked from the truth list: one early beat and one low beat. Detected R
 * peaks count as matches within 10 ms. Some tests overwrite the raw or filtered ECG file and
 * reopen the folder, to see how a spike or a flat stretch is handled.
 */
package nl.vu.psy.ams.suite.data.qrs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import device.DeviceStandIn;
import nl.vu.psy.ams.suite.TestRecording;
import nl.vu.psy.ams.suite.data.CurrentOpenData;
import nl.vu.psy.ams.suite.data.structures.ECGBeat;
import nl.vu.psy.ams.suite.data.structures.sets.BeatSet;

class BeatClassificationTest {

    private static final int SECONDS = 60;
    /** The 60 Hz low pass delays the filtered lead by about 8 ms. */
    private static final double TOLERANCE_US = 10000;

    private File folder;
    private CurrentOpenData cod;
    /**
     * Both are absolute times in microseconds. JUnit makes a new instance for each test, so
     * earlyBeat starts at 0 every time.
     */
    private double earlyBeat;
    private double lowBeat;

    @BeforeEach
    void openRecording() throws IOException {
        folder = TestRecording.open(SECONDS);
        cod = CurrentOpenData.getInstance();
        List<double[]> truth = DeviceStandIn.beatTimes(SECONDS);
        // The loop starts at k = 1 so the previous truth beat exists, which means the first truth
        // beat is never picked. The earlyBeat == 0 check keeps the first early beat found, while
        // lowBeat keeps the last low one.
        for (int k = 1; k < truth.size(); k++) {
            // Truth times are seconds from the start and are converted to absolute microseconds.
            double t = cod.getStartTimeInUS() + truth.get(k)[0] * 1e6;
            if (truth.get(k)[1] < 1) {
                lowBeat = t;
            } else if (truth.get(k)[0] - truth.get(k - 1)[0] < 0.7 && earlyBeat == 0) {
                earlyBeat = t;
            }
        }
    }

    private static ECGBeat near(BeatSet set, double time) {
        ECGBeat beat = set.getBeatClosestToTime(time);
        // Returns the closest beat only if it lies within 10 ms of the time; otherwise it returns
        // null.
        return Math.abs(beat.getRPeakTime() - time) < TOLERANCE_US ? beat : null;
    }

    @Test
    void detectionAtOpenFindsTheRPeaksOfEveryLead() {
        List<double[]> truth = DeviceStandIn.beatTimes(SECONDS);
        for (int lead = 0; lead < 3; lead++) {
            BeatSet set = cod.getBeatSet(lead);
            assertEquals(truth.size() - 1, set.getBeats().size());
            for (double[] beat : truth) {
                if (beat[1] == 1) {
                    // Only truth entries whose second value is exactly 1 must be found.
                    assertTrue(near(set, cod.getStartTimeInUS() + beat[0] * 1e6) != null, "beat at " + beat[0]);
                }
            }
            assertTrue(near(set, lowBeat) == null, "the low beat is missed");
            assertTrue(set.getBeats().first().isFirstInSeries());
            // On each lead, the early beat's IBI suspicion is above 500.
            assertTrue(near(set, earlyBeat).getIBISuspicion() > 500);
        }
    }

    @Test
    void singleChannelMarksTheEarlyBeatAndFillsTheMissedOne() {
        BeatSet set = cod.getBeatSet();
        int before = set.getBeats().size();
        new DeviantClassifier(set).run_singleChannel();

        ECGBeat early = near(set, earlyBeat);
        assertEquals("EARLY", early.getAnomalyType());
        assertEquals("PAC", early.getEctopicType());
        // The beat before the missed one is marked NOSCAN.
        assertEquals("NOSCAN", set.getBeatBeforeTime(lowBeat).getAnomalyType());
        assertTrue(near(set, lowBeat) != null, "PeakFinder found the missed beat");
        // Exactly one beat is added: the one filled in at the low beat.
        assertEquals(before + 1, set.getBeats().size());
    }

    @Test
    void multiChannelClassifiesTheAnomaliesSeenInBothLeads() {
        new DeviantClassifier(List.of(cod.getBeatSet(0), cod.getBeatSet(1), cod.getBeatSet(2))).run_multiChannel();
        for (int lead : new int[] { 0, 2 }) {
            BeatSet set = cod.getBeatSet(lead);
            assertEquals("EARLY", near(set, earlyBeat).getAnomalyType());
            assertEquals("PAC", near(set, earlyBeat).getEctopicType());
            assertTrue(near(set, lowBeat) != null, "missed beat filled in lead " + lead);
            // A replacement beat would mean a lead's stretch was taken from another lead.
            assertTrue(set.getBeats().stream().noneMatch(ECGBeat::isReplacement), "no lead was taken as noise");
        }
        assertEquals("EARLY", near(cod.getBeatSet(1), earlyBeat).getAnomalyType());
    }

    /** Makes the last beats of every lead suspicious, as when the electrodes come loose. */
    private void suspiciousToTheEnd() {
        // List.copyOf copies only the list, so setIBISuspicion changes the beat objects inside the
        // sets. Beats from the eighth-to-last to the end get suspicion 800.
        for (int lead = 0; lead < 3; lead++) {
            List<ECGBeat> beats = List.copyOf(cod.getBeatSet(lead).getBeats());
            beats.subList(beats.size() - 8, beats.size()).forEach(b -> b.setIBISuspicion(800));
        }
    }

    @Test
    void aSuspiciousRunToTheEndOfTheRecordingEndsTheScan() throws IOException {
        suspiciousToTheEnd();
        new DeviantClassifier(cod.getBeatSet()).run_singleChannel();
        assertTrue(near(cod.getBeatSet(), lowBeat) != null, "one lead: the missed beat is filled");

        // Reopening resets the beats that the single-channel run changed, before the three-lead
        // run.
        cod.open(folder);
        suspiciousToTheEnd();
        new DeviantClassifier(List.of(cod.getBeatSet(0), cod.getBeatSet(1), cod.getBeatSet(2))).run_multiChannel();
        assertTrue(near(cod.getBeatSet(0), lowBeat) != null, "three leads: the missed beat is filled");
    }

    /** Sets the samples of a channel's file from one second to another to a raw value. */
    private void overwrite(String file, double fromS, double toS, int raw) throws IOException {
        // Samples are 4-byte ints at 1000 a second. From 0.5 s to 0.52 s, the writes start at
        // sample 500 (byte 2000) and cover samples 500 to 519.
        try (RandomAccessFile f = new RandomAccessFile(new File(folder, file), "rw")) {
            f.seek(4L * (int) (fromS * 1000));
            for (int i = (int) (fromS * 1000); i < toS * 1000; i++) {
                f.writeInt(raw);
            }
        }
    }

    @Test
    void aSpikeAtTheStartDoesNotStopTheDetection() throws IOException {
        // 8 mV for 20 ms at 0.5 s, as when the device is put on
        overwrite("ECG.bin", 0.5, 0.52, 8000);
        // The filtered file is deleted so the reopened recording does not keep the filtered lead
        // from before the spike.
        new File(folder, "FILTECG.bin").delete();
        cod.open(folder);
        for (double[] beat : DeviceStandIn.beatTimes(SECONDS)) {
            // Beats in the first 5 s are not checked.
            if (beat[0] > 5 && beat[1] == 1) {
                assertTrue(near(cod.getBeatSet(0), cod.getStartTimeInUS() + beat[0] * 1e6) != null, "beat at " + beat[0]);
            }
        }
    }

    @Test
    void aFlatStretchOnTheMainLeadIsFilledFromTheOtherLead() throws IOException {
        // Zeroes the filtered lead from 5 to 7 s. The file is not deleted, so the reopened
        // recording uses it.
        overwrite("FILTECG.bin", 5, 7, 0);
        cod.open(folder);
        new DeviantClassifier(List.of(cod.getBeatSet(0), cod.getBeatSet(1), cod.getBeatSet(2))).run_multiChannel();
        BeatSet set = cod.getBeatSet(0);
        for (double[] beat : DeviceStandIn.beatTimes(SECONDS)) {
            if (beat[0] > 5 && beat[0] < 7) {
                ECGBeat replacement = near(set, cod.getStartTimeInUS() + beat[0] * 1e6);
                // Every beat in the flat stretch must be present and marked as a replacement.
                assertTrue(replacement != null && replacement.isReplacement(), "beat at " + beat[0]);
            }
        }
        assertTrue(near(set, lowBeat) != null, "the lead was classified after the replacement");
    }
}
