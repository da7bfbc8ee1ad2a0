/*
 * Tests the channel drawers and the plain signal drawer against a 30-second test recording that is
 * opened once for the whole class through the CurrentOpenData singleton. Before opening it, the
 * setup adds debug limits for ECG and an extra SCL channel, so all tests share that recording and
 * its start time. Each test builds a 400 by 100 graph over a window given in seconds. It then
 * checks the drawer's bounds or values against figures worked out directly from the raw .bin
 * samples, and some tests count the pixels of one colour in the painted graph. One test opens
 * another recording and reopens the shared one afterwards, because the rest depend on it.
 */
package nl.vu.psy.ams.suite.gui.drawing;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import device.DeviceStandIn;
import nl.vu.psy.ams.suite.TestRecording;
import nl.vu.psy.ams.suite.data.CurrentOpenData;
import nl.vu.psy.ams.suite.gui.axes.XAxis;
import nl.vu.psy.ams.suite.gui.axes.YAxis;
import nl.vu.psy.ams.suite.gui.graphs.Graph;

class DrawerTest {

	/**
	 * The shared recording folder; a test that opens another recording must reopen this one before
	 * it ends.
	 */
	private static File rec;
	/**
	 * Recording start in microseconds; windows in seconds are added to it as seconds * 1e6.
	 */
	private static long start;

	@BeforeAll
	static void openRecording() throws IOException {
		rec = TestRecording.open(30);
		// ECG limits of -1 and 2; with the ECG slope of 0.001 these become the -1000 and 2000 that
		// getBounds(true) returns.
		try (FileWriter debug = new FileWriter(new File(rec, "debug.properties"))) {
			debug.write("ECGMin=-1\nECGMax=2\n");
		}
		// an SCL channel, whose formula names its input ch4: the temperature's samples
		Files.copy(new File(rec, "T_sc.bin").toPath(), new File(rec, "SCL.bin").toPath());
		// SCL is put first in the channel list and gets the temperature's divider of 200, so the
		// copied samples line up in time; the SCL test expects halved raw counts.
		Path props = new File(rec, "recording.properties").toPath();
		Files.writeString(props, Files.readString(props).replace("channels=", "channels=SCL,")
				+ "channel.SCL.divider=200\nchannel.SCL.slope=0.01\nchannel.SCL.formula=ch4 / 2\n");
		// Opening has to come last, after every file and property it reads is written.
		CurrentOpenData.getInstance().open(rec);
		start = CurrentOpenData.getInstance().getStartTimeInUS();
	}

	private static int[] raw(String name) throws IOException {
		return TestRecording.ints(new File(rec, name + ".bin"));
	}

	/**
	 * Example: graph(10, 11, d) spans start + 10e6 to start + 11e6 µs; tests that only read bounds
	 * still build it, because the window they expect follows from this x range.
	 */
	private static Graph graph(double fromS, double toS, DataDrawer drawer) {
		Graph graph = new Graph(new XAxis(start + fromS * 1e6, start + toS * 1e6));
		graph.addDrawer(drawer);
		graph.setSize(400, 100);
		return graph;
	}

	/** The number of pixels of the colour in the painted graph. */
	private static int pixels(Graph graph, Color color) {
		// TYPE_INT_RGB has no alpha, so getRGB returns an opaque value, just as Color.getRGB does,
		// and the two compare equal.
		BufferedImage image = new BufferedImage(400, 100, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		graph.paint(g);
		g.dispose();
		int n = 0;
		for (int x = 0; x < 400; x++)
			for (int y = 0; y < 100; y++)
				if (image.getRGB(x, y) == color.getRGB())
					n++;
		return n;
	}

	@Test
	void binaryDrawerDrawsTheSamplesInViewAndBoundsThem() throws IOException {
		BinaryDataDrawer drawer = new BinaryDataDrawer("ECG", new YAxis(0.001));
		Graph graph = graph(10, 11, drawer);
		// samples 10000 up to and including 11000 are in view
		int[] inView = Arrays.copyOfRange(raw("ECG"), 10000, 11001);
		double[] bounds = drawer.getBounds();
		// Bounds are in raw counts, so they match the integer min and max without any slope.
		assertEquals(Arrays.stream(inView).min().getAsInt(), bounds[0]);
		assertEquals(Arrays.stream(inView).max().getAsInt(), bounds[1]);
		// More than 400 black pixels means more than one per column on average.
		assertTrue(pixels(graph, Color.BLACK) > 400);
		// the debug limits take the place of the samples' range only when asked for
		assertArrayEquals(new double[] { -1000, 2000 }, drawer.getBounds(true), 1e-9);
		assertEquals(bounds[1], drawer.getBounds(false)[1]);
	}

	@Test
	void theRightEndOfTheLoadedSamplesIsOutsideTheBuffer() throws IOException {
		BinaryDataDrawer drawer = new BinaryDataDrawer("ECG", new YAxis(0.001));
		graph(10, 11, drawer);
		// the bounds load the 10000 samples from 5500 up to 15500
		drawer.getBounds();
		// 15.499 s is index 15499, the last loaded sample; one step further, getValueAtTime gives
		// Integer.MAX_VALUE and the range query gives null.
		assertEquals(raw("ECG")[15499], drawer.getValueAtTime(start + 15499e3));
		assertEquals(Integer.MAX_VALUE, drawer.getValueAtTime(start + 15500e3));
		assertNull(drawer.getValuesBetweenTimes(start + 15000e3, start + 15500e3));
	}

	@Test
	void averagesPerTenSecondsEndWithTheRecording() throws IOException {
		BinaryDataDrawer drawer = new BinaryDataDrawer("T_sc", new YAxis(0.01));
		graph(0, 30, drawer);
		// With raw drawing off and averages on, the bounds come from the means alone.
		drawer.setDrawRaw(false);
		drawer.setDrawAv(true);
		// three means of 50 samples at 5 Hz, and none past the end of the recording
		int[] t = raw("T_sc");
		double min = Double.POSITIVE_INFINITY;
		// T_sc runs at 5 Hz, so 10 s holds 50 samples, and 30 s gives windows 0–49, 50–99 and
		// 100–149.
		for (int k = 0; k < 3; k++)
			min = Math.min(min, Arrays.stream(t, 50 * k, 50 * k + 50).average().getAsDouble());
		assertEquals(min, drawer.getBounds()[0], 1e-9);
	}

	@Test
	void outlierRemovalModesNarrowTheBounds() throws IOException {
		// From 5 to 6.5 s: indices 5000 to 6500, which is 1501 samples.
		int[] inView = Arrays.copyOfRange(raw("ECG"), 5000, 6501);
		double mean = Arrays.stream(inView).average().getAsDouble();
		// Population standard deviation: the sum of squares is divided by n, not n - 1.
		double sd = Math.sqrt(Arrays.stream(inView).mapToDouble(v -> (v - mean) * (v - mean)).sum() / inView.length);
		try {
			System.setProperty("OUTLIERREMOVAL", "1");
			BinaryDataDrawer drawer = new BinaryDataDrawer("ECG", new YAxis(0.001));
			graph(5, 6.5, drawer);
			assertArrayEquals(new double[] { mean - 3 * sd, mean + 3 * sd }, drawer.getBounds(), 1e-6);

			// The same drawer is asked again, so the mode is read on each getBounds call.
			System.setProperty("OUTLIERREMOVAL", "2");
			double[] trimmed = drawer.getBounds();
			int[] sorted = inView.clone();
			Arrays.sort(sorted);
			// the 15 lowest and 15 highest of the 1501 samples set the bounds
			assertEquals(sorted[14], trimmed[0]);
			assertEquals(sorted[sorted.length - 15], trimmed[1]);
		} finally {
			// Cleared in finally so that no later test sees the mode.
			System.clearProperty("OUTLIERREMOVAL");
		}
	}

	@Test
	void formulaDrawerEvaluatesThePressureFormulaWithTemperature() throws IOException {
		FormulaDrawer drawer = new FormulaDrawer("P_sc", new YAxis(1));
		Graph graph = graph(0, 30, drawer);
		int[] p = raw("P_sc");
		int[] t = raw("T_sc");
		double min = Double.POSITIVE_INFINITY, max = Double.NEGATIVE_INFINITY;
		// formula P_sc + a * (T_sc - t0) with a = 0.01, t0 = 32; samples 0 to 148 in view
		for (int i = 0; i < 149; i++) {
			// Both channels are scaled by their slope of 0.01 before the formula is applied.
			double v = p[i] * 0.01 + 0.01 * (t[i] * 0.01 - 32);
			min = Math.min(min, v);
			max = Math.max(max, v);
		}
		assertArrayEquals(new double[] { min, max }, drawer.getBounds(), 1e-9);
		// More than 100 black pixels show that the formula trace is drawn across the graph.
		assertTrue(pixels(graph, Color.BLACK) > 100);
	}

	@Test
	void formulaDrawerOverAFilteredFileAndWithoutItsDecimatedFile() throws Exception {
		// the pressure file taken as the filtered one, with no filtered temperature beside it
		try (FormulaDrawer filtered = new FormulaDrawer("P_sc", "P_sc", new YAxis(1), Color.BLACK)) {
			// With no filtered temperature, T_sc counts as 0, so 0.01 * (0 - 32) = -0.32 is added
			// to the smallest pressure.
			double min = Arrays.stream(raw("P_sc"), 0, 149).min().getAsInt() * 0.01 + 0.01 * (0 - 32);
			graph(0, 30, filtered);
			filtered.getBounds();
			// the second time through the tick file that the first load found
			assertEquals(min, filtered.getBounds()[0], 1e-9);
		}
		try {
			// 50 display points take every 4th of the 150 samples, from a file not written yet
			System.setProperty("MAXDISPLAYPOINTS", "50");
			FormulaDrawer drawer = new FormulaDrawer("P_sc", new YAxis(1));
			// Without the decimated file on disk, the mean and standard deviation over the whole
			// 30 s both come out NaN.
			assertTrue(Double.isNaN(drawer.getAverageBetweenTimes(start, start + 30e6)));
			assertTrue(Double.isNaN(drawer.getStdDevBetweenTimes(start, start + 30e6)));
		} finally {
			System.clearProperty("MAXDISPLAYPOINTS");
		}
	}

	@Test
	void sclFormulaTakesTheRawCountWindowedOrWhole() throws IOException {
		FormulaDrawer drawer = new FormulaDrawer("SCL", new YAxis(1));
		graph(0, 30, drawer);
		int[] raw = raw("SCL");
		double min = Arrays.stream(raw, 0, 149).min().getAsInt() / 2.0;
		assertEquals(min, drawer.getBounds()[0], 1e-9);
		// After the reset, values is indexed from the recording's first sample, so index 10 holds
		// raw sample 10 halved.
		drawer.resetValues();
		assertEquals(raw[10] / 2.0, drawer.values[10], 1e-9);
	}

	@Test
	void tickFilesServeSampleTimesUnderAMillisecond() throws IOException {
		// the stand-in's samples at 2 kHz, with a tick file of whole milliseconds, two samples a tick
		File fast = Files.createTempDirectory("recording").toFile();
		DeviceStandIn.write(fast, 30);
		Path props = new File(fast, "recording.properties").toPath();
		// A sampleTime_us of 500 reads the same samples at 2 kHz, so 30000 samples last 15 s.
		Files.writeString(props, Files.readString(props).replace("sampleTime_us=1000", "sampleTime_us=500")
				+ "channel.ECG.tickFile=TicksE\nchannel.ECG.formula=ECG * 2\n");
		try (DataOutputStream ticks = new DataOutputStream(
				Files.newOutputStream(new File(fast, "TicksE.bin").toPath()))) {
			// The integer division i / 2 gives each pair of samples the same whole-millisecond
			// tick.
			for (int i = 0; i < 30000; i++)
				ticks.writeInt(1_000_000 + i / 2);
		}
		try {
			CurrentOpenData.getInstance().open(fast);
			// 5 to 5.5 s: samples 10000 up to and including 11000
			int[] inView = Arrays.copyOfRange(TestRecording.ints(new File(fast, "ECG.bin")), 10000, 11001);
			BinaryDataDrawer binary = new BinaryDataDrawer("ECG", new YAxis(0.001));
			graph(5, 5.5, binary);
			assertEquals(Arrays.stream(inView).min().getAsInt(), binary.getBounds()[0]);
			FormulaDrawer formula = new FormulaDrawer("ECG", new YAxis(1));
			graph(5, 5.5, formula);
			formula.getBounds();
			// The formula value is the raw maximum times the slope 0.001, then doubled by ECG * 2.
			assertEquals(Arrays.stream(inView).max().getAsInt() * 0.001 * 2, formula.getBounds()[1], 1e-9);
		} finally {
			CurrentOpenData.getInstance().open(rec);
		}
	}

	@Test
	void simpleDrawerDrawsSignalsPointsAndLegendOrNoData() {
		SimpleDrawer drawer = new SimpleDrawer("simple", new YAxis(1));
		Graph graph = graph(0, 1, drawer);
		assertTrue(pixels(graph, Color.GRAY) > 20, "NO DATA text");

		drawer.addSignal(new double[] { 0, 1, 0, 1, 0 }, "wave", Color.RED);
		drawer.addPoints(new double[][] { { 2, 0 } });
		drawer.setLegend(true);
		assertArrayEquals(new double[] { 0, 1 }, drawer.getBounds(), 0);
		int red = pixels(graph, Color.RED);
		assertTrue(red > 300, "signal drawn");
		assertTrue(pixels(graph, Color.BLACK) > 10, "point and legend");
		// Once there is data, the gray NO DATA text is no longer painted.
		assertEquals(0, pixels(graph, Color.GRAY));
	}
}
