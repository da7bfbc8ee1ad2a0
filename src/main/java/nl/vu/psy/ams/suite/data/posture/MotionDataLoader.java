/*
 * Reads each motion channel over the whole recording through BinaryFile and bundles the arrays
 * with the sample time into a record.
 */
package nl.vu.psy.ams.suite.data.posture;

import nl.vu.psy.ams.suite.data.CurrentOpenData;
import nl.vu.psy.ams.suite.data.files.BinaryFile;

/**
 * Loads the recording's motion channels whole, in real units.
 */
public class MotionDataLoader {

    /**
     * The sample time is MXR's for both raw and filtered data; any absent channel's array is null.
     */
    public record MotionData(double[] mxr, double[] myr, double[] mzr, double[] gyroX, double[] gyroY,
            double[] gyroZ, long sampleTimeMicros) {
    }

    /** MXR, MYR, MZR and GyroX/Y/Z; a missing gyroscope channel gives null. */
    public MotionData loadData() {
        return new MotionData(load("MXR"), load("MYR"), load("MZR"), load("GyroX"), load("GyroY"), load("GyroZ"),
                sampleTime("MXR"));
    }

    /** The filtered accelerometer channels FILTMXR, FILTMYR and FILTMZR; no gyroscope. */
    public MotionData loadFiltData() {
        return new MotionData(load("FILTMXR"), load("FILTMYR"), load("FILTMZR"), null, null, null,
                sampleTime("MXR"));
    }

    /**
     * Unlike load, an absent MXR channel throws here instead of giving null.
     */
    private static long sampleTime(String channel) {
        try {
            return CurrentOpenData.getInstance().getFileHeader().getDwSampleTime_us()
                    * CurrentOpenData.getInstance().getChannelInfoFromID(channel).getDwDivider();
        } catch (Exception e) {
            throw new IllegalStateException("No channel " + channel, e);
        }
    }

    private static double[] load(String channel) {
        CurrentOpenData cod = CurrentOpenData.getInstance();
        // The FILT prefix is stripped for the check, so FILTMXR loads whenever MXR exists;
        // BinaryFile then reads FILTMXR.bin with MXR's divider and slope unless FILTMXR is
        // registered as a channel itself.
        if (!cod.channelExists(channel.replaceFirst("^FILT", ""))) {
            return null;
        }
        BinaryFile bf = new BinaryFile(channel);
        double[] data = bf.getDataRun(cod.getStartTimeInUS(), cod.getEndTimeInUS() - cod.getStartTimeInUS());
        bf.close();
        return data;
    }
}
