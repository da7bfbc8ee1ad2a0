/*
 * Starts the program in two stages. First it loads the recording named on the command line and
 * writes decimated copies of its binary files on the calling thread. Only then does it queue the
 * window build on the Swing event thread. The window has one graph per channel over a shared time
 * axis, an export menu that runs each exporter's SwingWorker on a chosen file, and a classify
 * action that runs on its own thread. All methods read the recording through the CurrentOpenData
 * singleton, so open must come before any of them.
 */
package nl.vu.psy.ams.suite.main;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

import nl.vu.psy.ams.suite.data.CurrentOpenData;
import nl.vu.psy.ams.suite.data.SubsetFilesSingle;
import nl.vu.psy.ams.suite.data.export.HDF5Exporter;
import nl.vu.psy.ams.suite.data.export.ParquetExporter;
import nl.vu.psy.ams.suite.data.posture.MotionAnalysisOrchestrator;
import nl.vu.psy.ams.suite.data.qrs.DeviantClassifier;
import nl.vu.psy.ams.suite.data.structures.ECGBeat;
import nl.vu.psy.ams.suite.data.structures.file7fs.Ams7fsChannelInfo;
import nl.vu.psy.ams.suite.gui.MainFrame;
import nl.vu.psy.ams.suite.gui.axes.XAxis;
import nl.vu.psy.ams.suite.gui.axes.YAxis;
import nl.vu.psy.ams.suite.gui.drawing.BinaryDataDrawer;
import nl.vu.psy.ams.suite.gui.drawing.FormulaDrawer;
import nl.vu.psy.ams.suite.gui.graphs.Graph;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The start: opens the recording folder given as the one argument and shows the main window.
 */
public class Main {
	private static final Logger logger = LogManager.getLogger(Main.class);

	public static void main(String[] args) throws Exception {
		// System.exit does not return, so args[0] below always exists.
		if (args.length != 1) {
			System.err.println("Usage: Main <recording folder>");
			System.exit(2);
		}
		File folder = new File(args[0]).getAbsoluteFile();
		// Opening finishes before the window is queued, so channelGraphs sees loaded channels. An
		// IOException ends main before any window appears.
		open(folder);
		SwingUtilities.invokeLater(() -> showMainWindow(folder));
	}

	/**
	 * Opens the recording and writes the decimated copies of its channels' files and of the tick
	 * files they name, each once.
	 */
	static void open(File folder) throws IOException {
		// This must come first, since the loop below reads the channel list it loads.
		CurrentOpenData.getInstance().open(folder);
		// The insertion-ordered set writes each file once. For example, channels ECG and ECG2 that
		// both name tick file R give ECG, R, ECG2.
		Set<String> files = new LinkedHashSet<>();
		for (Ams7fsChannelInfo chan : CurrentOpenData.getInstance().getChannels()) {
			files.add(chan.getSzID());
			// An empty name means the channel has no tick file.
			if (!chan.getTickFile().isEmpty())
				files.add(chan.getTickFile());
		}
		// The files are decimated one after another, on the calling thread.
		for (String name : files)
			new SubsetFilesSingle(new File(folder, name + ".bin")).run();
	}

	private static void showMainWindow(File folder) {
		JFrame frame = MainFrame.getInstance().getMainFrame();
		frame.setTitle(folder.getName());

		JMenu fileMenu = new JMenu("File");
		// Each constructor reference turns the chosen File into that exporter's worker.
		fileMenu.add(exportItem(frame, "Export to HDF5\u2026", HDF5Exporter.ExportWorker::new));
		fileMenu.add(exportItem(frame, "Export to Parquet\u2026", ParquetExporter.ExportWorker::new));

		JMenu analysisMenu = new JMenu("Analysis");
		JMenuItem classify = new JMenuItem("Classify beats");
		// Classification runs off the event thread, so the window stays responsive while it works.
		classify.addActionListener(e -> new Thread(Main::classifyBeats).start());
		analysisMenu.add(classify);

		JMenuBar menuBar = new JMenuBar();
		menuBar.add(fileMenu);
		menuBar.add(analysisMenu);
		frame.setJMenuBar(menuBar);
		frame.add(channelGraphs());
		frame.setSize(1200, 800);
		frame.setVisible(true);
		// Motion analysis starts only after the window is shown.
		new MotionAnalysisOrchestrator().start();
	}

	/**
	 * Classifies the deviant beats over the three ECG leads when the recording has them all, else
	 * over the main lead, and logs the beats it marked.
	 */
	static void classifyBeats() {
		CurrentOpenData cod = CurrentOpenData.getInstance();
		// The multi-lead run takes beat sets 0, 1 and 2 in that order. A missing lead falls back
		// to set 0 alone.
		if (cod.channelExists("ECG") && cod.channelExists("ECG2") && cod.channelExists("V3ecg"))
			new DeviantClassifier(List.of(cod.getBeatSet(0), cod.getBeatSet(1), cod.getBeatSet(2))).run_multiChannel();
		else
			new DeviantClassifier(cod.getBeatSet(0)).run_singleChannel();
		// Only set 0 is logged, and times are seconds from the recording start. For example, an R
		// peak 2,500,000 µs after the start logs 2.5 s.
		for (ECGBeat beat : cod.getBeatSet(0).getBeats())
			if (!beat.getAnomalyType().isEmpty())
				logger.info("{} at {} s {}", beat.getAnomalyType(),
						(beat.getRPeakTime() - cod.getStartTimeInUS()) / 1e6, beat.getEctopicType());
	}

	/**
	 * One graph per channel, stacked, each over the whole recording.
	 */
	static JPanel channelGraphs() {
		CurrentOpenData cod = CurrentOpenData.getInstance();
		// One XAxis is shared by every graph, spanning the whole recording.
		XAxis xAxis = new XAxis(cod.getStartTimeInUS(), cod.getEndTimeInUS());
		// The layout has one column, with a row per channel and equal heights.
		JPanel graphs = new JPanel(new GridLayout(0, 1));
		for (Ams7fsChannelInfo chan : cod.getChannels()) {
			Graph graph = new Graph(xAxis);
			// Formula channels get slope 1, so their sample and real values coincide; the others
			// use the channel's slope.
			if (chan.getFormula() != null)
				graph.addDrawer(new FormulaDrawer(chan.getSzID(), new YAxis(1)));
			else
				graph.addDrawer(new BinaryDataDrawer(chan.getSzID(), new YAxis(chan.getRealSlope())));
			JLabel label = new JLabel(" " + chan.getSzID());
			// The fixed 70-pixel width lines up the graphs; the height is left to the layout.
			label.setPreferredSize(new Dimension(70, 0));
			JPanel row = new JPanel(new BorderLayout());
			row.add(label, BorderLayout.WEST);
			row.add(graph, BorderLayout.CENTER);
			graphs.add(row);
		}
		return graphs;
	}

	/**
	 * A menu item that asks for a file and executes the exporter's worker on it.
	 */
	private static JMenuItem exportItem(JFrame frame, String title, Function<File, SwingWorker<?, ?>> worker) {
		JMenuItem item = new JMenuItem(title);
		item.addActionListener(e -> {
			JFileChooser chooser = new JFileChooser(CurrentOpenData.getInstance().getFilePath());
			// Cancelling the dialog creates no worker.
			if (chooser.showSaveDialog(frame) == JFileChooser.APPROVE_OPTION)
				worker.apply(chooser.getSelectedFile()).execute();
		});
		return item;
	}
}
