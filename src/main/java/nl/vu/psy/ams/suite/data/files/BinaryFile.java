package nl.vu.psy.ams.suite.data.files;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.StandardOpenOption;

import nl.vu.psy.ams.suite.data.CurrentOpenData;
import nl.vu.psy.ams.suite.data.structures.file7fs.Ams7fsChannelInfo;

/**
 * Reads a channel file of the open recording (<name>.bin, 4-byte big-endian ints) by time and
 * gives its samples in real units. A FILT<ID> file that is not a channel of its own takes the
 * divider and slope of channel <ID>.
 */
public class BinaryFile {
    private final FileChannel channel;
    private final double sampleTimeInUS;
    private final double slope;
    private final long startTimeInUS;

    public BinaryFile(String channelName) {
        CurrentOpenData cod = CurrentOpenData.getInstance();
        Ams7fsChannelInfo info;
        try {
            // A FILT file registered as its own channel keeps its own divider and slope.
            info = cod.getChannelInfoFromID(
                    !cod.channelExists(channelName) && channelName.startsWith("FILT")
                            ? channelName.substring(4) : channelName);
        } catch (Exception e) {
            throw new IllegalArgumentException("Unknown channel " + channelName, e);
        }
        sampleTimeInUS = (double) cod.getFileHeader().getDwSampleTime_us() * info.getDwDivider();
        slope = info.getRealSlope();
        startTimeInUS = cod.getStartTimeInUS();
        try {
            // The file read is the one named, not its base channel, so FILTECG reads FILTECG.bin.
            channel = FileChannel.open(new File(cod.getFilePath(), channelName + ".bin").toPath(),
                    StandardOpenOption.READ);
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot open channel file " + channelName, e);
        }
    }

    public double getSampleTimeInUS() {
        return sampleTimeInUS;
    }

    /**
     * The real values of the samples from the one at startUS on, durationUS / sample time of
     * them; fewer where the run reaches past either end of the file.
     */
    public double[] getDataRun(double startUS, double durationUS) {
        try {
            // The start is rounded to the nearest sample and the duration truncated. E.g. start
            // 1,000,000, sample time 4000 and startUS 1,010,000 give 2.5, which rounds to 3.
            long first = Math.round((startUS - startTimeInUS) / sampleTimeInUS);
            // The run is clamped to the file, not padded, so its first value may lie after
            // startUS.
            long from = Math.max(0, first);
            long to = Math.min(channel.size() / 4, first + (long) (durationUS / sampleTimeInUS));
            if (to <= from) {
                return new double[0];
            }
            ByteBuffer bytes = ByteBuffer.allocate((int) (to - from) * 4);
            // A positional read leaves the channel's position alone. One read may return fewer
            // bytes, and at the end of the file the loop stops short.
            while (bytes.hasRemaining()
                    && channel.read(bytes, from * 4 + bytes.position()) > 0) {
                // read until full
            }
            bytes.flip();
            // ByteBuffer is big-endian by default, matching the files' byte order.
            IntBuffer ints = bytes.asIntBuffer();
            double[] run = new double[ints.remaining()];
            for (int i = 0; i < run.length; i++) {
                run[i] = ints.get(i) * slope;
            }
            return run;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * An empty run gives 0 / 0, that is NaN.
     */
    public double getAverageBetweenTimes(double lTime, double rTime) {
        return mean(getDataRun(lTime, rTime - lTime));
    }

    private static double mean(double[] run) {
        double sum = 0;
        for (double v : run) {
            sum += v;
        }
        return sum / run.length;
    }

    /**
     * This is the population standard deviation, dividing by n; an empty run gives NaN.
     */
    public double getStdDevBetweenTimes(double lTime, double rTime) {
        double[] run = getDataRun(lTime, rTime - lTime);
        double mean = mean(run);
        double sum = 0;
        for (double v : run) {
            sum += (v - mean) * (v - mean);
        }
        return Math.sqrt(sum / run.length);
    }

    /**
     * Each BinaryFile holds an open file until this is called.
     */
    public void close() {
        try {
            channel.close();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
