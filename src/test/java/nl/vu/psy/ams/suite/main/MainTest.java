/*
 * Runs the program's start on a fresh DeviceStandIn recording, then checks the decimated data and
 * tick files it writes under tmp and the per-channel graph rows that Main.channelGraphs builds.
 * MAXDISPLAYPOINTS is set before Main.open because it controls how far the data is decimated. Each
 * graph is painted zoomed out over the whole recording into a 400 by 100 image. It is then checked
 * by which rows its black pixels fall in, or compared pixel for pixel with graphs of drawers built
 * directly.
 */
package nl.vu.psy.ams.suite.main;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.stream.IntStream;

import javax.swing.JLabel;
import javax.swing.JPanel;

import org.junit.jupiter.api.Test;

import device.DeviceStandIn;
import nl.vu.psy.ams.suite.TestRecording;
import nl.vu.psy.ams.suite.data.CurrentOpenData;
import nl.vu.psy.ams.suite.gui.axes.XAxis;
import nl.vu.psy.ams.suite.gui.axes.YAxis;
import nl.vu.psy.ams.suite.gui.drawing.BinaryDataDrawer;
import nl.vu.psy.ams.suite.gui.drawing.DataDrawer;
import nl.vu.psy.ams.suite.gui.drawing.FormulaDrawer;
import nl.vu.psy.ams.suite.gui.graphs.Graph;

class MainTest {

	private static int[] image(Graph graph) {
		BufferedImage image = new BufferedImage(400, 100, BufferedImage.TYPE_INT_RGB);
		// The size must be set before paint, to match the 400 by 100 image.
		graph.setSize(400, 100);
		Graphics2D g = image.createGraphics();
		graph.paint(g);
		g.dispose();
		// With a scansize of 400 the pixels come back row by row, so (x, y) sits at y * 400 + x.
		return image.getRGB(0, 0, 400, 100, null, 0, 400);
	}

	private static Graph graphOf(DataDrawer drawer) {
		CurrentOpenData cod = CurrentOpenData.getInstance();
		Graph graph = new Graph(new XAxis(cod.getStartTimeInUS(), cod.getEndTimeInUS()));
		graph.addDrawer(drawer);
		return graph;
	}

	/** The rows of the column at x that the trace blackens. */
	private static int[] blackRows(int[] image, int x) {
		return IntStream.range(0, 100).filter(y -> image[y * 400 + x] == Color.BLACK.getRGB()).toArray();
	}

	@Test
	void theStartDecimatesChannelsAndTickFilesAndDrawsEachChannelZoomedOut() throws IOException {
		// few display points, so that the 150 pressure samples of 30 s are decimated too
		System.setProperty("MAXDISPLAYPOINTS", "50");
		File rec = Files.createTempDirectory("recording").toFile();
		DeviceStandIn.write(rec, 30);
		Main.open(rec);

		assertTrue(new File(rec, "tmp/P_sc.bin-4").exists());
		int[] ticks = TestRecording.ints(new File(rec, "TicksP.bin"));
		// (length + 3) / 4 rounds up: 150 ticks give 38 entries, at indices 0, 4, …, 148.
		int[] everyFourth = IntStream.range(0, (ticks.length + 3) / 4).map(i -> ticks[4 * i]).toArray();
		assertArrayEquals(everyFourth, TestRecording.ints(new File(rec, "tmp/TicksP.bin-4")));

		JPanel graphs = Main.channelGraphs();
		String[] ids = CurrentOpenData.getInstance().getChannels().stream().map(c -> c.getSzID()).toArray(String[]::new);
		// There is one row per channel, in getChannels order; each row holds a label (a space,
		// then the ID) and then the graph.
		assertEquals(ids.length, graphs.getComponentCount());
		for (int i = 0; i < ids.length; i++) {
			JPanel row = (JPanel) graphs.getComponent(i);
			assertEquals(" " + ids[i], ((JLabel) row.getComponent(0)).getText());
			Graph graph = (Graph) row.getComponent(1);
			int[] image = image(graph);
			if (ids[i].equals("MXR")) {
				// lying from 0.5 to 0.7 puts gravity on X: the trace is high there, low before
				assertTrue(blackRows(image, 240).length > 0 && blackRows(image, 240)[0] < 25, "lying");
				// Column 40 is at 0.1 of the recording, while upright, where the X trace should
				// lie in the lower half.
				int[] upright = blackRows(image, 40);
				assertTrue(upright.length > 0 && upright[0] > 50, "upright " + Arrays.toString(upright));
			} else if (ids[i].equals("MZR")) {
				// lying takes gravity off Z: its minimum must be painted, not clipped at the bottom edge
				assertTrue(blackRows(image, 240).length > 0, "lying");
			} else if (ids[i].equals("P_sc")) {
				// drawn through its formula, not as the bare pressure
				assertArrayEquals(image(graphOf(new FormulaDrawer("P_sc", new YAxis(1)))), image);
				// The bare pressure at slope 0.01 must paint a different image from the formula
				// trace.
				assertFalse(Arrays.equals(image(graphOf(new BinaryDataDrawer("P_sc", new YAxis(0.01)))), image));
			}
		}
	}
}
