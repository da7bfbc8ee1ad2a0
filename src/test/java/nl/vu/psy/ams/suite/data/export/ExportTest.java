/*
 * Tests both exporters on a 30-second, 1000 Hz test recording written to a temporary folder. The
 * recording is opened through the CurrentOpenData singleton, which these tests share. Exported
 * columns are checked against the raw .bin ints multiplied by their slope.
 */
package nl.vu.psy.ams.suite.data.export;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.ProgressMonitor;

import org.apache.avro.generic.GenericRecord;
import org.apache.parquet.avro.AvroParquetReader;
import org.apache.parquet.hadoop.ParquetReader;
import org.apache.parquet.io.LocalInputFile;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import io.jhdf.HdfFile;
import nl.vu.psy.ams.suite.TestRecording;
import nl.vu.psy.ams.suite.data.CurrentOpenData;
import nl.vu.psy.ams.suite.data.posture.MotionAnalysisOrchestrator;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ExportTest {

    /**
     * The list deliberately includes DZ, which this recording lacks, to check how each exporter
     * fills an absent channel.
     */
    private static final String[] CHANNELS = { "ECG", "P_sc", "DZ" };

    /** The real values of a channel: its raw ints times its slope. */
    private static double[] real(File rec, String id, double slope) throws IOException {
        // For example, a raw value of 1500 with slope 0.001 gives 1.5.
        return Arrays.stream(TestRecording.ints(new File(rec, id + ".bin"))).mapToDouble(v -> v * slope).toArray();
    }

    @Test
    @Order(1)
    void bothExportersRefuseWithoutAnOpenRecording() {
        ProgressMonitor monitor = new ProgressMonitor(null, "", "", 0, 100);
        File out = new File("never-written");
        // This relies on running first. Once another test opens a recording, these calls would no
        // longer throw.
        assertThrows(IllegalStateException.class,
                () -> new HDF5Exporter().exportToHDF5(out, monitor, CHANNELS));
        assertThrows(IllegalStateException.class,
                () -> new ParquetExporter().exportToParquet(out, monitor, CHANNELS));
    }

    @Test
    void hdf5ExportHoldsTheRecordingsSamplesAndMetadata() throws Exception {
        File rec = TestRecording.open(30);
        File out = new File(rec, "out.h5");
        HDF5Exporter.ExportWorker worker = new HDF5Exporter.ExportWorker(out, CHANNELS);
        worker.execute();
        // get() blocks until the background export is done and rethrows any failure as an
        // ExecutionException.
        worker.get();

        long start = CurrentOpenData.getInstance().getStartTimeInUS();
        double[] ecg = real(rec, "ECG", 0.001);
        try (HdfFile h5 = new HdfFile(out.toPath())) {
            double[] timestamps = (double[]) h5.getDatasetByPath("data/timestamp").getData();
            // 30 s at 1000 Hz gives 30000 rows, with timestamps in µs stepping 1000. Row 29999 is
            // therefore at start + 29,999,000.
            assertEquals(30000, timestamps.length);
            assertEquals(start, timestamps[0]);
            assertEquals(start + 29999 * 1000.0, timestamps[29999]);
            assertArrayEquals(ecg, (double[]) h5.getDatasetByPath("data/ecg").getData(), 1e-12);
            double[] pressure = (double[]) h5.getDatasetByPath("data/pressure").getData();
            assertEquals(1013.25, pressure[0], 0.05);
            // DZ is no channel of this recording: its column stays zero
            assertEquals(0.0, ((double[]) h5.getDatasetByPath("data/dz").getData())[100]);
            // The rate is stored as a one-element int dataset.
            assertArrayEquals(new int[] { 1000 }, (int[]) h5.getDatasetByPath("metadata/sampling_rate").getData());
            // String metadata is stored as UTF-8 bytes and must be decoded.
            assertEquals("S01", new String((byte[]) h5.getDatasetByPath("metadata/subject_id").getData(),
                    StandardCharsets.UTF_8));
            assertEquals("2026-01-15T08:00:00Z", new String(
                    (byte[]) h5.getDatasetByPath("metadata/start_date").getData(), StandardCharsets.UTF_8));
        }
    }

    @Test
    void parquetExportHoldsTheRecordingsSamplesAndPostureLabels() throws Exception {
        File rec = TestRecording.open(30);
        // Motion analysis must run before export, or the label column would have no posture to
        // hold.
        new MotionAnalysisOrchestrator().runAllAnalyses();
        File out = new File(rec, "out.parquet");
        ParquetExporter.ExportWorker worker = new ParquetExporter.ExportWorker(out, CHANNELS);
        worker.execute();
        worker.get();

        long start = CurrentOpenData.getInstance().getStartTimeInUS();
        double[] ecg = real(rec, "ECG", 0.001);
        List<GenericRecord> rows = new ArrayList<>();
        try (ParquetReader<GenericRecord> reader = AvroParquetReader
                .<GenericRecord>builder(new LocalInputFile(out.toPath())).build()) {
            // read() returns null at the end of the file.
            for (GenericRecord r = reader.read(); r != null; r = reader.read()) {
                rows.add(r);
            }
        }
        assertEquals(30000, rows.size());
        // Timestamps are long µs, so row 1 is one 1000 µs step after the start.
        assertEquals(start + 1000L, rows.get(1).get("timestamp"));
        assertEquals(ecg[1234], (Double) rows.get(1234).get("ecg"), 1e-12);
        assertEquals("posture=UPRIGHT", String.valueOf(rows.get(1234).get("label")));
        assertEquals(1013.25, (Double) rows.get(0).get("pressure"), 0.05);
        // DZ is no channel of this recording: its column is null
        assertNull(rows.get(5).get("dz"));
    }
}
