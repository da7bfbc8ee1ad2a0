/*
 * Writes the currently open recording to a Snappy-compressed Parquet file with one row per
 * millisecond. exportToParquet builds an Avro schema from the channel list and opens one
 * BinaryFile per channel. It then reads the recording in 100-second chunks and resamples pressure
 * to the row rate. For every row it writes a timestamp, one nullable value per channel and a label
 * string. ExportWorker runs this off the event thread, and the worker and the export share one
 * ProgressMonitor. The monitor's cancel button aborts the export and the partial output file is
 * deleted.
 */
package nl.vu.psy.ams.suite.data.export;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

import javax.swing.ProgressMonitor;
import javax.swing.SwingWorker;

import nl.vu.psy.ams.suite.data.CurrentOpenData;
import nl.vu.psy.ams.suite.data.files.BinaryFile;
import nl.vu.psy.ams.suite.data.structures.AmsLabel;
import nl.vu.psy.ams.suite.gui.MainFrame;

import org.apache.avro.Schema;
import org.apache.avro.generic.GenericData;
import org.apache.avro.generic.GenericRecord;
import org.apache.hadoop.conf.Configuration;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.parquet.avro.AvroParquetWriter;
import org.apache.parquet.hadoop.ParquetWriter;
import org.apache.parquet.hadoop.metadata.CompressionCodecName;
import org.apache.parquet.io.LocalOutputFile;
import org.apache.parquet.io.OutputFile;

public class ParquetExporter {
    
    private static final Logger logger = LogManager.getLogger(ParquetExporter.class);
   
    /**
     * Needs an open data file with at least one start entry. Channels that fail to open or read
     * are written as null columns instead of aborting the export. An IOException, including
     * cancellation, deletes the output file and is rethrown.
     */
    public void exportToParquet(File outputFile, ProgressMonitor monitor,String[] CHANNEL_NAMES) throws IOException {
        
        if (!CurrentOpenData.getInstance().isOpen()) {
            throw new IllegalStateException("No data file is currently open");
        }
        
        logger.info("Starting Parquet export to: " + outputFile.getAbsolutePath());
        
        // The first start's clock tick is in milliseconds, so it is scaled to microseconds to
        // match getEndTimeInUS and the row timestamps.
        long startTimeMicros = CurrentOpenData.getInstance().getStarts().get(0).getDwClockTick_ms() * 1000L;
        long endTimeMicros = CurrentOpenData.getInstance().getEndTimeInUS();
        
        Schema schema = createParquetSchema(CHANNEL_NAMES);
        Configuration conf = new Configuration();
        Path path = Paths.get(outputFile.getPath());
        OutputFile out = new LocalOutputFile(path);
        
        try (ParquetWriter<GenericRecord> writer = AvroParquetWriter.<GenericRecord>builder(out)
        	   	.withSchema(schema)
        	   	.withConf(conf)
        	   	.withCompressionCodec(CompressionCodecName.SNAPPY)
        	  .build()) {
        		
            // For example, a duration of 250,000,000 µs gives 250,000 rows. A zero or negative
            // duration gives no chunks, so only the empty file with its schema is written.
            long durationMicros = endTimeMicros - startTimeMicros;
            long numSamples = durationMicros / 1000L; // 1000 Hz
            
            logger.info("Exporting " + numSamples + " samples at 1000 Hz");
            
            // Progress is reported as a percentage, so the maximum is pinned to 100 whatever range
            // the caller gave the monitor.
            monitor.setMaximum(100);
            
            // Open all channel files once
            BinaryFile[] binaryFiles = new BinaryFile[CHANNEL_NAMES.length];
            for (int i = 0; i < CHANNEL_NAMES.length; i++) {
                try {
                    logger.info("Opening BinaryFile for channel: " + CHANNEL_NAMES[i]);
                    binaryFiles[i] =new BinaryFile(CHANNEL_NAMES[i]);
                    logger.info("Successfully opened BinaryFile for channel: " + CHANNEL_NAMES[i]);
                } catch (Exception e) {
                    logger.error("Failed to open channel " + CHANNEL_NAMES[i] + ": " + e.getMessage(), e);
                    // A null entry marks the channel as unavailable for every chunk. Its column is
                    // then null in every row and it is skipped when closing.
                    binaryFiles[i] = null;
                }
            }
            
            // Pre-load labels for efficient lookup
            ArrayList<AmsLabel> labels = CurrentOpenData.getInstance().getLabels().getAllLabels();
            
            // Convert start time to milliseconds
            double startTimeMs = startTimeMicros / 1000.0;
            
            // Each chunk holds 100,000 rows, which is 100 seconds at one row per millisecond. This
            // bounds the memory held in channelData per pass.
            int chunkSize = 100000; // Process in 100 second chunks
            
            try {
                for (long chunkStart = 0; chunkStart < numSamples; chunkStart += chunkSize) {
                    // Cancellation is only checked between chunks, so up to one chunk is still
                    // written after the user cancels. The thrown IOException reaches the outer
                    // catch, which deletes the file.
                    if (monitor.isCanceled()) {
                        logger.info("Export canceled by user");
                        throw new IOException("Export canceled by user");
                    }
                
                    // With 250,000 samples the chunks are 100,000, 100,000 and 50,000 rows long.
                    int currentChunkSize = (int) Math.min(chunkSize, numSamples - chunkStart);
                    double chunkStartTimeMs = startTimeMs + (chunkStart * 1.0);  // 1 sample = 1ms at 1000Hz
                    double chunkDurationMs = currentChunkSize * 1.0;
                
                    // Read the chunk for every channel
                    double[][] channelData = new double[CHANNEL_NAMES.length][];
                    for (int i = 0; i < CHANNEL_NAMES.length; i++) {
                        if (binaryFiles[i] != null) {
                            try {
                                // Convert to microseconds for BinaryFile.getDataRun()
                                double chunkStartTimeMicros = chunkStartTimeMs * 1000.0;
                                double chunkDurationMicros = chunkDurationMs * 1000.0;
                            
                                logger.debug("Reading chunk from " + CHANNEL_NAMES[i] + ": start=" + chunkStartTimeMicros + "µs, duration=" + chunkDurationMicros + "µs");
                                // getDataRun takes start and duration in microseconds. The number
                                // of values it returns sets the row count for this chunk (see
                                // actualChunkSize below).
                                channelData[i] = binaryFiles[i].getDataRun(chunkStartTimeMicros, chunkDurationMicros);
                                logger.info("Read " + (channelData[i] != null ? channelData[i].length : "null") + " samples from " + CHANNEL_NAMES[i]);
                            
                                // Special handling for Pressure: interpolate from 5Hz to 1000Hz
                                if ("P_sc".equals(CHANNEL_NAMES[i]) && channelData[i] != null && channelData[i].length > 0) {
                                    // Pressure is resampled to exactly currentChunkSize values so
                                    // its column lines up index by index with the 1000 Hz
                                    // channels.
                                    channelData[i] = interpolatePressureTo1000Hz(channelData[i], currentChunkSize);
                                    logger.info("Interpolated pressure to " + channelData[i].length + " samples at 1000 Hz");
                                }
                            } catch (Exception e) {
                                logger.error("Error reading chunk from " + CHANNEL_NAMES[i] + ": " + e.getMessage(), e);
                                // A read failure only blanks this channel for the current chunk.
                                // Later chunks try the same file again.
                                channelData[i] = null;
                            }
                        } else {
                            channelData[i] = null;
                        }
                    }
                
                    // Determine actual chunk size based on data arrays
                    int actualChunkSize = currentChunkSize;
                    // Takes the length of the first channel, in CHANNEL_NAMES order, that returned
                    // data. Channels shorter than this get null in their trailing rows. Rows past
                    // this length in the chunk are not written, although the next chunk still
                    // starts a full chunkSize later.
                    for (int i = 0; i < CHANNEL_NAMES.length; i++) {
                        if (channelData[i] != null && channelData[i].length > 0) {
                            actualChunkSize = channelData[i].length;
                            break;
                        }
                    }
                
                    // Write records for each sample in the chunk
                    for (int sampleInChunk = 0; sampleInChunk < actualChunkSize; sampleInChunk++) {
                        long sampleIdx = chunkStart + sampleInChunk;
                        // The timestamp is derived from the row index and not from the data. For
                        // example, row 1,500 is at startTimeMicros + 1,500,000 µs.
                        long currentTimeMicros = startTimeMicros + (sampleIdx * 1000L);
                    
                        GenericRecord record = new GenericData.Record(schema);
                        record.put("timestamp", currentTimeMicros);
                    
                        // Add data from each channel
                        for (int i = 0; i < CHANNEL_NAMES.length; i++) {
                            if (channelData[i] != null && sampleInChunk < channelData[i].length) {
                                record.put(getColumnName(CHANNEL_NAMES[i]), channelData[i][sampleInChunk]);
                            } else {
                                // Null is allowed because every channel field in the schema is a
                                // union of null and double.
                                record.put(getColumnName(CHANNEL_NAMES[i]), null);
                            }
                        }
                    
                        // Find label at this timestamp
                        String label = findLabelAtTime(labels, currentTimeMicros);
                        record.put("label", label);
                    
                        writer.write(record);
                    }
                
                    // Update progress
                    int percentComplete = (int) ((chunkStart + actualChunkSize) * 100L / numSamples);
                    monitor.setProgress(percentComplete);
                    monitor.setNote(String.format("Exporting data... %d%% complete", percentComplete));
                    logger.info("Progress: " + percentComplete + "%");
                }
            } finally {
                // Close all binary files
                for (BinaryFile bf : binaryFiles) {
                    if (bf != null) {
                        try {
                            // Every opened file is closed even when a chunk throws or the export
                            // is cancelled. A close failure is only logged, so it cannot hide the
                            // original exception.
                            bf.close();
                        } catch (Exception e) {
                            logger.warn("Error closing binary file: " + e.getMessage());
                        }
                    }
                }
            }
            
            monitor.setProgress(100);
            logger.info("Parquet export completed successfully");
        } catch (IOException e) {
            // No unfinished file is left behind, as when the export is cancelled
            outputFile.delete();
            // Try-with-resources has already closed the Parquet writer by the time this catch
            // runs. The file is therefore no longer held open when it is deleted.
            throw e;
        }
    }
    
    private String parquetSchemaChannel(String chan)
    {
    	// The trailing comma is needed because the label field is always appended after the last
    	// channel.
    	return "  {\"name\": \"" +getColumnName(chan) +"\", \"type\": [\"null\", \"double\"], \"default\": null},";
    }
    
    /**
     * The JSON lists timestamp first, then one nullable double per channel in the given order,
     * then a nullable string label. An empty channel array yields only timestamp and label. The
     * column names must be valid Avro field names, or parse throws.
     */
    private Schema createParquetSchema(String[] chans) {
        String schemaJson =
            "{" +
            "\"type\": \"record\"," +
            "\"name\": \"VUAMSData\"," +
            "\"fields\": [" +
            "  {\"name\": \"timestamp\", \"type\": \"long\"}," 
            ;
        // for each channel
        for (int i=0;i<chans.length; i++)
        {
        	schemaJson += parquetSchemaChannel(chans[i]);
        }
        // add label and line end
        schemaJson += "  {\"name\": \"label\", \"type\": [\"null\", \"string\"], \"default\": null}]}";
        return new Schema.Parser().parse(schemaJson);
    }
    
    private String getColumnName(String channelName) {
        // Map channel names to cleaner column names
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
            // Unmapped channels fall back to lowercase, for example "Foo" becomes "foo".
            default: return channelName.toLowerCase();
        }
    }
    
    /**
     * Interpolate pressure data from native 5Hz to 1000Hz using linear interpolation.
     * 
     * @param pressureData5Hz Pressure values at 5Hz
     * @param targetSamples Number of samples at 1000Hz
     * @return Array of interpolated pressure values at 1000Hz
     */
    private double[] interpolatePressureTo1000Hz(double[] pressureData5Hz, int targetSamples) {
        if (pressureData5Hz == null || pressureData5Hz.length == 0) {
            return new double[targetSamples];
        }
        
        double[] result = new double[targetSamples];
        // Each 5 Hz point spans 200 output rows. Output row i therefore sits at fractional input
        // position i / 200.
        double samplesPerPressurePoint = 200.0; // 1000Hz / 5Hz = 200
        
        for (int i = 0; i < targetSamples; i++) {
            // Find position in pressure data array
            double pressureIndex = i / samplesPerPressurePoint;
            
            int leftIndex = (int) Math.floor(pressureIndex);
            // At an exact multiple of 200, floor and ceil coincide and the value is copied. For
            // example, i = 300 gives position 1.5, so row 300 is the average of points 1 and 2.
            int rightIndex = (int) Math.ceil(pressureIndex);
            
            // Handle boundaries
            if (leftIndex >= pressureData5Hz.length) {
                leftIndex = pressureData5Hz.length - 1;
            }
            if (rightIndex >= pressureData5Hz.length) {
                // Positions past the last input point are clamped, so the tail of the chunk
                // repeats the final pressure value.
                rightIndex = pressureData5Hz.length - 1;
            }
            
            if (leftIndex == rightIndex) {
                // Exact match
                result[i] = pressureData5Hz[leftIndex];
            } else {
                // Linear interpolation
                double fraction = pressureIndex - leftIndex;
                // Weights the two neighbours by distance. A fraction of 0.25 gives 75% of the left
                // point and 25% of the right.
                result[i] = pressureData5Hz[leftIndex] * (1.0 - fraction) + 
                           pressureData5Hz[rightIndex] * fraction;
            }
        }
        
        return result;
    }
    
    /**
     * Scans labels in list order and uses inclusive bounds at both ends. The first label that
     * covers the time and has at least one attribute wins. Covering labels without attributes are
     * passed over, so a later overlapping label can still match. Returns null if none matches.
     */
    private String findLabelAtTime(Collection<AmsLabel> labels, double timeMs) {
        for (AmsLabel label : labels) {
            if (timeMs >= label.getLeftTime() && timeMs <= label.getRightTime()) {
                StringBuilder sb = new StringBuilder();
                if (label.getAttributes() != null && !label.getAttributes().isEmpty()) {
                    for (Map.Entry<String, String> entry : label.getAttributes().entrySet()) {
                        if (sb.length() > 0) sb.append("|");
                        // Attributes are joined as key=value separated by "|", for example
                        // "task=rest|phase=1", in the map's iteration order.
                        sb.append(entry.getKey()).append("=").append(entry.getValue());
                    }
                    return sb.toString();
                }
            }
        }
        return null;
    }
    
    // SwingWorker for background execution with progress
    public static class ExportWorker extends SwingWorker<Void, Void> {
        private final File outputFile;
        private final ProgressMonitor monitor;
        private Exception exception;
        /**
         * The default channel set. The second constructor replaces it with the caller's array.
         */
        private String[] CHANNEL_NAMES ={"MXR","MYR","MZR","GyroX","GyroY","GyroZ","ECG","Z0","DZ","DZDT","P_sc"};
        public ExportWorker(File outputFile) {
            this.outputFile = outputFile;
            // The monitor is created here, before the worker runs, so the export can report
            // progress to it from the background thread.
            this.monitor = new ProgressMonitor(
                MainFrame.getInstance().getMainFrame(),
                "Exporting to Parquet",
                "Initializing...",
                0,
                100
            );
        }
        
        public ExportWorker(File outputFile, String[] channels) {
            this.outputFile = outputFile;
            this.CHANNEL_NAMES = channels;
            this.monitor = new ProgressMonitor(
                MainFrame.getInstance().getMainFrame(),
                "Exporting to Parquet",
                "Initializing...",
                0,
                100
            );
        }
        
        @Override
        protected Void doInBackground() throws Exception {
            try {
                ParquetExporter exporter = new ParquetExporter();
                exporter.exportToParquet(outputFile, monitor,CHANNEL_NAMES);
                return null;
            } catch (Exception e) {
                // Stores the failure for getException and rethrows it, so SwingWorker.get also
                // reports it.
                exception = e;
                throw e;
            }
        }
        
        @Override
        protected void done() {
            // done runs on the event thread after doInBackground ends, whether it succeeded,
            // failed or was cancelled, so the progress dialog always closes.
            monitor.close();
        }
        
        public Exception getException() {
            return exception;
        }
    }
}
