package nl.vu.psy.ams.suite.data.posture;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Collections;
import java.util.List;

import nl.vu.psy.ams.suite.data.CurrentOpenData;
import nl.vu.psy.ams.suite.data.structures.file7fs.Ams7fsChannelInfo;
import nl.vu.psy.ams.suite.device7.onlineFiltering.ButterworthFilter3Order;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * File and signal helpers of the motion analysis.
 */
public final class MotionDataUtils {
    private static final Logger logger = LogManager.getLogger(MotionDataUtils.class);

    private MotionDataUtils() {
    }

    /** True when the open recording has every one of the channels. */
    public static boolean validateRequiredChannels(String... channels) {
        for (String channel : channels) {
            // No channels at all gives true.
            if (!CurrentOpenData.getInstance().channelExists(channel)) {
                return false;
            }
        }
        return true;
    }

    /** Writes ints in milli-units (.bin) and registers the file as a channel (slope 0.001). */
    public static void writeAndRegisterBinaryFile(int[] data, File file) throws IOException {
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)))) {
            for (int v : data) {
                out.writeInt(v);
            }
        }
        // Slope 0.001 turns the milli-units back into units.
        register(file, data.length, 0.001);
    }

    /** Writes doubles (.dbin) and registers the file as a channel. */
    public static void writeAndRegisterBinaryFile(List<Double> data, File file) throws IOException {
        // A null element throws when unboxed.
        writeAndRegisterBinaryFile(data.stream().mapToDouble(Double::doubleValue).toArray(), file);
    }

    /** Writes doubles (.dbin) and registers the file as a channel. */
    public static void writeAndRegisterBinaryFile(double[] data, File file) throws IOException {
        writeDoubles(data, file);
        register(file, data.length, 1);
    }

    /** Writes the doubles (.dbin), big-endian. */
    public static void writeDoubles(double[] data, File file) {
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)))) {
            for (double v : data) {
                out.writeDouble(v);
            }
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot write " + file, e);
        }
    }

    /**
     * Registers the file as a channel named after it, its divider such that its values span the
     * recording.
     */
    private static void register(File file, int length, double slope) {
        CurrentOpenData cod = CurrentOpenData.getInstance();
        // The file name must have an extension, or substring throws.
        String id = file.getName().substring(0, file.getName().lastIndexOf('.'));
        // This needs an open recording. E.g. 3600 s at 1000 µs gives 3,600,000 base samples, and
        // 600 values give divider 6000. Zero values and short files still give divider 1.
        double baseSamples = (double) (cod.getEndTimeInUS() - cod.getStartTimeInUS())
                / cod.getFileHeader().getDwSampleTime_us();
        int divider = (int) Math.max(1, Math.round(baseSamples / Math.max(1, length)));
        cod.registerChannel(new Ams7fsChannelInfo(id, divider, slope, "", null, Collections.emptyMap()));
        logger.info("Wrote {} ({} values) and registered it as channel {}", file.getName(), length, id);
    }

    /** Writes the .bin file band-passed with the 2 Hz filter, which takes out gravity. */
    public static void removeGravity(File in, File out) throws IOException {
        filterBinaryFile(in, out, new ButterworthFilter3Order(1000, 2));
    }

    /** Writes the .bin file's ints through the filter, sample by sample, as ints. */
    public static void filterBinaryFile(File in, File out, ButterworthFilter3Order filter) throws IOException {
        try (DataInputStream input = new DataInputStream(new BufferedInputStream(new FileInputStream(in)));
                DataOutputStream output = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(out)))) {
            // Exactly length / 4 ints are read; the filter keeps its state across them, so pass in
            // a fresh one.
            for (long n = in.length() / 4; n > 0; n--) {
                output.writeInt((int) Math.round(filter.process(input.readInt())));
            }
        }
    }

    /** Reads n big-endian doubles from the channel's position on. */
    public static double[] readDoublesFromBinaryChannel(FileChannel channel, int n) throws IOException {
        ByteBuffer bytes = ByteBuffer.allocate(n * 8);
        // The relative read moves the channel's position; a file ending early gives fewer values.
        while (bytes.hasRemaining() && channel.read(bytes) > 0) {
            // read until full
        }
        bytes.flip();
        // Trailing bytes short of 8 are dropped.
        double[] values = new double[bytes.remaining() / 8];
        bytes.asDoubleBuffer().get(values);
        return values;
    }

    /** Altitude (m) from pressure (hPa) by the international barometric formula. */
    public static double[] getAltitudeFromPressure(double[] hPa) {
        double[] altitude = new double[hPa.length];
        for (int i = 0; i < hPa.length; i++) {
            // E.g. 1013.25 hPa gives 0 m and 899 hPa about 1000 m.
            altitude[i] = 44330 * (1 - Math.pow(hPa[i] / 1013.25, 1 / 5.255));
        }
        return altitude;
    }
}
