package nl.vu.psy.ams.suite.data.posture;

import java.io.File;

import nl.vu.psy.ams.suite.data.CurrentOpenData;
import nl.vu.psy.ams.suite.data.files.BinaryFile;

/**
 * Writes STEPFILT.dbin, the signal that step detection reads: the acceleration along the trunk
 * (MZR, g) band-passed from 0.5 to 5 Hz without phase shift.
 */
public class StepDetectionFilterGenerator {

    public static final String STEP_FILTER_FILE = "STEPFILT.dbin";

    public void generateStepDetectionFilters() {
        CurrentOpenData cod = CurrentOpenData.getInstance();
        BinaryFile bf = new BinaryFile("MZR");
        // The whole recording, from its start for its full length.
        double[] z = bf.getDataRun(cod.getStartTimeInUS(), cod.getEndTimeInUS() - cod.getStartTimeInUS());
        int fs = (int) Math.round(1e6 / bf.getSampleTimeInUS());
        // The samples are already in memory, so the file can close before filtering.
        bf.close();
        // High-pass first drops the gravity level. Each filter runs forward and back, so each cut
        // falls off twice as steeply as a single order-2 pass.
        ZeroPhaseFilter.highPass(z, fs, 2, 0.5);
        ZeroPhaseFilter.lowPass(z, fs, 2, 5.0);
        MotionDataUtils.writeDoubles(z, new File(cod.getFilePath(), STEP_FILTER_FILE));
    }
}
