/*
 * Checks that ArtefactSet finds flat and clipped seconds of the filtered ECG. The test overwrites
 * parts of FILTECG.bin in place and then expects the artefact bounds as absolute times on whole
 * seconds.
 */
package nl.vu.psy.ams.suite.data.structures.sets;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;

import org.junit.jupiter.api.Test;

import nl.vu.psy.ams.suite.TestRecording;
import nl.vu.psy.ams.suite.data.CurrentOpenData;

class ArtefactSetTest {

    @Test
    void findsFlatAndClippedSecondsOfTheFilteredLead() throws Exception {
        File rec = TestRecording.open(30);
        try (RandomAccessFile filtered = new RandomAccessFile(new File(rec, "FILTECG.bin"), "rw")) {
            // seconds 5 and 6 flat; second 20 clipped at 300 raw units
            filtered.seek(5000 * 4);
            for (int i = 0; i < 2000; i++) {
                // A constant value for 2000 samples makes seconds 5 and 6 flat. They are reported
                // as one bound from 5 to 7 s.
                filtered.writeInt(7);
            }
            for (int i = 20000; i < 21000; i++) {
                // readInt moves the file pointer 4 bytes on, so the code seeks back before writing
                // the same sample.
                filtered.seek(i * 4L);
                int v = filtered.readInt();
                filtered.seek(i * 4L);
                // Capping each sample at 300 clips the peaks of second 20.
                filtered.writeInt(Math.min(v, 300));
            }
        }
        double start = CurrentOpenData.getInstance().getStartTimeInUS();
        ArrayList<double[]> bounds = new ArtefactSet("FILTECG").findArtefactTimeBounds();
        assertEquals(2, bounds.size());
        // A delta of 0 means the bounds must fall exactly on second boundaries.
        assertArrayEquals(new double[] { start + 5e6, start + 7e6 }, bounds.get(0), 0);
        assertArrayEquals(new double[] { start + 20e6, start + 21e6 }, bounds.get(1), 0);
    }
}
