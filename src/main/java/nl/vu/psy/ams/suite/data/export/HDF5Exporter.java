package nl.vu.psy.ams.suite.data.export;

import io.jhdf.HdfFile;
import io.jhdf.WritableHdfFile;
import io.jhdf.api.WritableGroup;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Map;
import java.util.TimeZone;

import javax.swing.ProgressMonitor;
import javax.swing.SwingWorker;

import nl.vu.psy.ams.suite.data.CurrentOpenData;
import nl.vu.psy.ams.suite.data.files.BinaryFile;
import nl.vu.psy.ams.suite.data.structures.AmsLabel;
import nl.vu.psy.ams.suite.data.structures.file7fs.Ams7fsHeader;
import nl.vu.psy.ams.suite.gui.MainFrame;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Simple HDF5 exporter for physiological measurement data.
 * This exporter writes each channel as a separate dataset in a "data" group
 * and the metadata as datasets in a "metadata" group.
 */
public class HDF5Exporter {
    private static final Logger logger = LogManager.getLogger(HDF5Exporter.class);

    /**
     * Main export method that handles the HDF5 file creation and writing
     */
    public void exportToHDF5(File outputFile, ProgressMonitor monitor, String[] CHANNEL_NAMES) throws IOException {
        if (!CurrentOpenData.getInstance().isOpen()) {
            throw new IllegalStateException("No data file is currently open");
        }

        logger.info("Starting HDF5 export to: " + outputFile.getAbsolutePath());

        // Calculate file metadata once and reuse it
        long startTimeMicros = CurrentOpenData.getInstance().getStarts().get(0).getDwClockTick_ms() * 1000L;
        long endTimeMicros = CurrentOpenData.getInstance().getEndTimeInUS();
        long durationMicros = endTimeMicros - startTimeMicros;
        // One sample per millisecond, for example a duration of 3,600,000,000 µs gives 3,600,000
        // samples.
        long numSamples = durationMicros / 1000L; // Convert microseconds to milliseconds

        logger.info("Exporting " + numSamples + " samples at 1000 Hz");
        monitor.setMaximum(100);

        try (WritableHdfFile hdfFile = HdfFile.write(Paths.get(outputFile.getAbsolutePath()))) {
            // Create groups
            WritableGroup dataGroup = hdfFile.putGroup("data");
            WritableGroup metadataGroup = hdfFile.putGroup("metadata");

            // Write metadata
            writeMetadata(metadataGroup, startTimeMicros, durationMicros, numSamples);

            // Write the aligned data
            writeData(dataGroup, startTimeMicros, numSamples, monitor, CHANNEL_NAMES);

        } catch (Exception e) {
            // No unfinished file is left behind
            outputFile.delete();
            throw new IOException("Error writing HDF5 file", e);
        }

        logger.info("HDF5 export completed successfully");
    }

    /**
     * Write metadata about the measurement
     */
    private void writeMetadata(WritableGroup meta, long startTimeMicros, long durationMicros, long numSamples) {
        Ams7fsHeader header = CurrentOpenData.getInstance().getFileHeader();

        // Add metadata as datasets
        meta.putDataset("sampling_rate", new int[]{1000}); // Fixed at 1000 Hz
        meta.putDataset("start_time_us", new double[]{startTimeMicros});
        meta.putDataset("duration_s", new double[]{durationMicros / 1_000_000.0});
        meta.putDataset("num_samples", new double[]{numSamples});

        // Add device/hardware information
        meta.putDataset("hardware_version", new int[]{(int) header.getDwHardwareVersion()});
        putStringAsBytes(meta, "device_id", header.getDeviceId());
        putStringAsBytes(meta, "serial_number", header.getDwSerialNumber());
        putStringAsBytes(meta, "firmware_version", header.getFirmwareVersion());

        // Add subject/study information
        putStringAsBytes(meta, "subject_id", header.getSzSubjectID());
        putStringAsBytes(meta, "session", header.getDwSession());
        putStringAsBytes(meta, "study_id", header.getStudyId());
        putStringAsBytes(meta, "comment", header.getComment());

        // Add file format information
        putStringAsBytes(meta, "file_format_version", header.getAmsDataFileVersion());

        // Add source file information
        if (CurrentOpenData.getInstance().getFilePath() != null) {
            putStringAsBytes(meta, "source_file", CurrentOpenData.getInstance().getFilePath().getName());
        }

        // Add recording start date if available
        if (CurrentOpenData.getInstance().getStartDate() != null) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
            // The pattern hard-codes 'Z', so the formatter must be UTC for the suffix to be true.
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            String startDate = sdf.format(CurrentOpenData.getInstance().getStartDate().getTime());
            putStringAsBytes(meta, "start_date", startDate);
        }

        // Add standard metadata
        putStringAsBytes(meta, "Conventions", "CF-1.8");
        putStringAsBytes(meta, "institution", "Example Research Institute");
        putStringAsBytes(meta, "source", "Example Physiological Monitoring System");
    }

    /**
     * Helper to store a string as bytes in an HDF5 dataset
     */
    private void putStringAsBytes(WritableGroup group, String name, String value) {
        // Null or empty strings produce no dataset at all, so readers must treat these names as
        // optional.
        if (value != null && !value.isEmpty()) {
            group.putDataset(name, value.getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Get human-readable column name for channel
     */
    private String getColumnName(String channelName) {
        switch (channelName) {
            case "MXR": return "acc_x";
            case "MYR": return "acc_y";
            case "MZR": return "acc_z";
            case "GyroX": return "gyro_x";
            case "GyroY": return "gyro_y";
            case "GyroZ": return "gyro_z";
            case "ECG": return "ecg";
            case "Z0": return "z0";
            case "DZ": return "dz";
            case "DZDT": return "dzdt";
            case "P_sc": return "pressure";
            // Unlisted channels fall back to their lowercased name, so two names that differ only
            // by case collide.
            default: return channelName.toLowerCase();
        }
    }

    /**
     * Write the aligned data to HDF5 file in a flat structure
     */
    private void writeData(WritableGroup dataGroup, long startTimeMicros, long numSamples,
                          ProgressMonitor monitor, String[] CHANNEL_NAMES) throws IOException {
        // Create BinaryFile instances for each channel
        BinaryFile[] binaryFiles = new BinaryFile[CHANNEL_NAMES.length];
        for (int i = 0; i < CHANNEL_NAMES.length; i++) {
            try {
                logger.info("Opening BinaryFile for channel: " + CHANNEL_NAMES[i]);
                binaryFiles[i] = new BinaryFile(CHANNEL_NAMES[i]);
                logger.info("Successfully opened BinaryFile for channel: " + CHANNEL_NAMES[i]);
            } catch (Exception e) {
                logger.error("Failed to open channel " + CHANNEL_NAMES[i], e);
                binaryFiles[i] = null;
            }
        }

        // The returned labels are discarded.
        CurrentOpenData.getInstance().getLabels().getAllLabels();

        // Start time in milliseconds (for sample-based access)
        double startTimeMs = startTimeMicros / 1000.0;

        // Pre-allocate arrays for all data
        double[] timestamps = new double[(int) numSamples]; // double, in microseconds
        double[][] channelData = new double[CHANNEL_NAMES.length][(int) numSamples];

        // Read data in chunks for better memory efficiency
        final int chunkSize = 100000; // 100K samples per chunk (100 seconds at 1000 Hz)
        try {
            for (long chunkStart = 0; chunkStart < numSamples; chunkStart += chunkSize) {
                if (monitor.isCanceled()) {
                    logger.info("Export canceled by user");
                    // Cancelling fails the export before the datasets are written; the BinaryFiles
                    // are closed below, and exportToHDF5 removes the unfinished file.
                    throw new IOException("Export canceled by user");
                }

                // The final chunk is shorter, for example 250,000 samples gives chunks of 100,000,
                // 100,000 and 50,000.
                int currentChunkSize = (int) Math.min(chunkSize, numSamples - chunkStart);
                double chunkStartTimeMs = startTimeMs + chunkStart * 1.0; // 1ms per sample
                double chunkDurationMs = currentChunkSize * 1.0; // 1ms per sample

                // Read each channel's data for this chunk
                for (int i = 0; i < CHANNEL_NAMES.length; i++) {
                    if (binaryFiles[i] != null) {
                        try {
                            // Multiply by 1000 to convert milliseconds to microseconds
                            double chunkStartTimeMicros = chunkStartTimeMs * 1000.0;
                            double chunkDurationMicros = chunkDurationMs * 1000.0;
                            double[] chunk = binaryFiles[i].getDataRun(chunkStartTimeMicros, chunkDurationMicros);

                            // Special handling for pressure sensor (P_sc) which has 5Hz sampling
                            if ("P_sc".equals(CHANNEL_NAMES[i]) && chunk != null && chunk.length > 0) {
                                // Pressure is sampled at 5Hz but we need 1000Hz - interpolate
                                chunk = interpolatePressureTo1000Hz(chunk, currentChunkSize);
                            }

                            if (chunk != null) {
                                // The copy length is the chunk's own length, so a run longer than
                                // currentChunkSize can overflow into the next chunk or throw. A
                                // shorter run leaves zeros behind.
                                System.arraycopy(chunk, 0, channelData[i], (int) chunkStart, chunk.length);
                            }
                        } catch (Exception e) {
                            logger.error("Error reading " + CHANNEL_NAMES[i], e);
                        }
                    }
                }

                // Store timestamps in microseconds
                // Generate timestamps directly as microseconds to avoid conversion errors
                for (int i = 0; i < currentChunkSize; i++) {
                    long sampleIdx = chunkStart + i;
                    // Calculate timestamp in microseconds directly
                    long currentTimeMicros = startTimeMicros + (sampleIdx * 1000L);
                    timestamps[(int) sampleIdx] = currentTimeMicros;
                }

                // Update progress
                int percentComplete = (int) ((chunkStart + currentChunkSize) * 100 / numSamples);
                monitor.setProgress(percentComplete);
                monitor.setNote(String.format("Exporting data... %d%% complete", percentComplete));
                logger.info("Progress: " + percentComplete + "%");
            }
        } finally {
            // Close BinaryFile objects
            for (BinaryFile bf : binaryFiles) {
                if (bf != null) {
                    try {
                        bf.close();
                    } catch (Exception e) {
                        logger.error("Error closing BinaryFile", e);
                    }
                }
            }
        }

        // Store timestamps in microseconds
        dataGroup.putDataset("timestamp", timestamps);

        // Add each channel as a separate dataset
        for (int i = 0; i < CHANNEL_NAMES.length; i++) {
            dataGroup.putDataset(getColumnName(CHANNEL_NAMES[i]), channelData[i]);
        }

        logger.info("Wrote all data to HDF5 file");
    }

    /**
     * Interpolate pressure data from 5Hz to 1000Hz
     */
    private double[] interpolatePressureTo1000Hz(double[] pressureData5Hz, int targetSamples) {
        if (pressureData5Hz == null || pressureData5Hz.length == 0) {
            return new double[targetSamples];
        }

        double[] result = new double[targetSamples];
        double samplesPerPressurePoint = 1000.0 / 5.0; // 200 samples between pressure points

        for (int i = 0; i < targetSamples; i++) {
            // Calculate which pressure samples this corresponds to
            double pressureIndex = i / samplesPerPressurePoint;
            int leftIndex = (int) Math.floor(pressureIndex);
            int rightIndex = (int) Math.ceil(pressureIndex);

            // Clamp to valid range
            if (leftIndex >= pressureData5Hz.length) leftIndex = pressureData5Hz.length - 1;
            if (rightIndex >= pressureData5Hz.length) rightIndex = pressureData5Hz.length - 1;

            if (leftIndex == rightIndex) {
                // Exact match or at boundary
                result[i] = pressureData5Hz[leftIndex];
            } else {
                // Linear interpolation between two pressure samples
                double fraction = pressureIndex - leftIndex;
                result[i] = pressureData5Hz[leftIndex] * (1.0 - fraction) + pressureData5Hz[rightIndex] * fraction;
            }
        }

        return result;
    }

    /**
     * Find label that contains the given time
     */
    private String findLabelAtTime(Collection<AmsLabel> labels, double timeMicros) {
        // Returns the attributes of the first label whose closed interval contains the time,
        // joined as key=value with '|' separators. Labels with no attributes are skipped.
        for (AmsLabel label : labels) {
            if (timeMicros >= label.getLeftTime() && timeMicros <= label.getRightTime()) {
                // Build a string representation of all attributes
                StringBuilder sb = new StringBuilder();
                if (label.getAttributes() != null && !label.getAttributes().isEmpty()) {
                    for (Map.Entry<String, String> entry : label.getAttributes().entrySet()) {
                        if (sb.length() > 0) sb.append("|");
                        sb.append(entry.getKey()).append("=").append(entry.getValue());
                    }
                    return sb.toString();
                }
            }
        }
        return null;
    }

    /**
     * SwingWorker for background export
     */
    public static class ExportWorker extends SwingWorker<Void, Void> {
        private final File outputFile;
        private final ProgressMonitor monitor;
        private Exception exception;
        /**
         * The default channel set. The second constructor replaces it, and exportToHDF5 uses the
         * order here as the dataset order.
         */
        private String[] CHANNEL_NAMES = new String[]{
                "MXR", "MYR", "MZR", "GyroX", "GyroY", "GyroZ",
                "ECG", "Z0", "DZ", "DZDT", "P_sc"
        };

        public ExportWorker(File outputFile) {
            this.outputFile = outputFile;
            // The ProgressMonitor is built in the constructor, so create the worker on the event
            // dispatch thread.
            this.monitor = new ProgressMonitor(MainFrame.getInstance().getMainFrame(),
                    "Exporting to HDF5", "Initializing...", 0, 100);
        }

        public ExportWorker(File outputFile, String[] channels) {
            this.outputFile = outputFile;
            this.CHANNEL_NAMES = channels;
            this.monitor = new ProgressMonitor(MainFrame.getInstance().getMainFrame(),
                    "Exporting to HDF5", "Initializing...", 0, 100);
        }

        @Override
        protected Void doInBackground() throws Exception {
            try {
                HDF5Exporter exporter = new HDF5Exporter();
                exporter.exportToHDF5(outputFile, monitor,CHANNEL_NAMES);
            } catch (Exception e) {
                // The failure is kept for getException() and also rethrown, so get() reports it as
                // an ExecutionException.
                exception = e;
                throw e;
            }
            return null;
        }

        @Override
        protected void done() {
            // Runs on the event dispatch thread after success, failure or cancellation alike.
            monitor.close();
        }

        public Exception getException() {
            return exception;
        }
    }
}
