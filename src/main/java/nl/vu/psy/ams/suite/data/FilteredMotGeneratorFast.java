/*
 * Streams one raw channel file through the filter in a single pass. Each filtered int goes to
 * FILT<channel>.bin, while absolute scaled values are summed to emit one per-second mean to the AV
 * file. The filter is first fed five seconds of the first sample so that its output starts near
 * its steady state.
 */
package nl.vu.psy.ams.suite.data;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;

import nl.vu.psy.ams.suite.data.structures.file7fs.Ams7fsChannelInfo;
import nl.vu.psy.ams.suite.device7.onlineFiltering.ButterworthFilter3Order;

/**
 * Filters an accelerometer channel (M?R) with the 2 Hz band pass into FILT<channel>.bin, in the
 * channel's raw units, and writes AV<axis>.dbin: the mean absolute filtered acceleration (g) of
 * each whole second.
 */
public class FilteredMotGeneratorFast {

    public void GenerateFilteredMot(String channel) {
        CurrentOpenData cod = CurrentOpenData.getInstance();
        File folder = cod.getFilePath();
        File raw = new File(folder, channel + ".bin");
        try {
            Ams7fsChannelInfo info = cod.getChannelInfoFromID(channel);
            // Samples per second of this channel; for example, a 1000 µs base sample time with
            // divider 4 gives 250.
            long perSecond = Math.round(1e6 / (cod.getFileHeader().getDwSampleTime_us() * info.getDwDivider()));
            ButterworthFilter3Order filter = new ButterworthFilter3Order(1000, 2);
            // The AV file is named after the channel's second character, so MXR writes AVX.dbin.
            try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(raw)));
                    DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                            new FileOutputStream(new File(folder, "FILT" + channel + ".bin"))));
                    DataOutputStream av = new DataOutputStream(new BufferedOutputStream(
                            new FileOutputStream(new File(folder, "AV" + channel.charAt(1) + ".dbin"))))) {
                double sum = 0;
                long n = 0;
                // five seconds of the first sample settle the filter on the signal's level first
                in.mark(4);
                // Reads the first sample, and reset rewinds to the mark so that sample is filtered
                // again in the main loop; an empty file warms the filter up on 0.
                int first = raw.length() >= 4 ? in.readInt() : 0;
                in.reset();
                for (long k = 5 * perSecond; k > 0; k--) {
                    filter.process(first);
                }
                // Runs over whole 4-byte samples only.
                for (long i = raw.length() / 4; i > 0; i--) {
                    int filtered = (int) Math.round(filter.process(in.readInt()));
                    out.writeInt(filtered);
                    // The average is taken in real units through the channel's slope, while the
                    // FILT file keeps raw units.
                    sum += Math.abs(filtered * info.getRealSlope());
                    // After perSecond samples the mean is written and the sums restart, so a
                    // trailing partial second writes no value.
                    if (++n == perSecond) {
                        av.writeDouble(sum / n);
                        sum = 0;
                        n = 0;
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot filter " + channel, e);
        } catch (Exception e) {
            // Other failures, such as an unknown channel id, become IllegalStateException.
            throw new IllegalStateException("Cannot filter " + channel, e);
        }
    }
}
