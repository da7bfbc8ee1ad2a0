/*
 * Runs as a thread that reads a .bin file once and copies its values into one decimated file per
 * power-of-two step, with all outputs open at the same time. The streams are closed in the finally
 * block, so what was written stays on disk even after an early end or an error.
 */
package nl.vu.psy.ams.suite.data;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import nl.vu.psy.ams.suite.main.AppSettings;
import nl.vu.psy.ams.suite.tools.Utils;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Writes the decimated copies of a .bin file that the drawers read when zoomed out:
 * tmp/<file name>-<k> holds every k-th value, for k = 2, 4, 8, ... up to the next power of two
 * of the file's length over MAXDISPLAYPOINTS.
 */
public class SubsetFilesSingle extends Thread {
    private static final Logger logger = LogManager.getLogger(SubsetFilesSingle.class);

    private final File binFile;

    public SubsetFilesSingle(File binFile) {
        this.binFile = binFile;
    }

    @Override
    public void run() {
        // Number of 4-byte values in the file.
        long length = binFile.length() / 4;
        // maxSkip bounds the largest step; if it is below 2, the loop below opens no files and
        // nothing is written.
        int maxSkip = Utils.GetNextPowerOfTwo(
                (int) (length / AppSettings.getInstance().getIntProperty(AppSettings.Settings.MAXDISPLAYPOINTS)));
        File tmp = new File(binFile.getParentFile(), "tmp");
        tmp.mkdirs();
        List<DataOutputStream> outs = new ArrayList<>();
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(binFile)))) {
            // Steps double from 2, so a maxSkip of 8 opens files -2, -4 and -8, in that order in
            // outs.
            for (int k = 2; k <= maxSkip; k *= 2) {
                outs.add(new DataOutputStream(new BufferedOutputStream(
                        new FileOutputStream(new File(tmp, binFile.getName() + "-" + k)))));
            }
            for (long i = 0; i < length; i++) {
                int value = in.readInt();
                // j indexes outs while k retraces the same doubling steps, keeping the two in
                // step.
                for (int j = 0, k = 2; j < outs.size(); j++, k *= 2) {
                    // Value i goes to every file whose step divides it, so i=4 lands in -2 and -4
                    // but not -8, and index 0 lands in all of them.
                    if (i % k == 0) {
                        outs.get(j).writeInt(value);
                    }
                }
            }
        } catch (EOFException e) {
            // the file ended early: what was read is written
        } catch (IOException e) {
            // Other read or write failures are only logged; the thread ends without rethrowing.
            logger.error("Cannot write the decimated files of {}", binFile, e);
        } finally {
            for (DataOutputStream out : outs) {
                try {
                    out.close();
                } catch (IOException e) {
                    logger.error("Cannot close a decimated file of {}", binFile, e);
                }
            }
        }
    }
}
