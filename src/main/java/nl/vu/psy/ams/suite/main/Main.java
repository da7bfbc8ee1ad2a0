package nl.vu.psy.ams.suite.main;

import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

import nl.vu.psy.ams.suite.data.CurrentOpenData;
import nl.vu.psy.ams.suite.data.export.HDF5Exporter;
import nl.vu.psy.ams.suite.data.export.ParquetExporter;
import nl.vu.psy.ams.suite.gui.MainFrame;

/**
 * The start: opens the recording folder given as the one argument and shows the main window.
 */
public class Main {

	public static void main(String[] args) throws Exception {
		if (args.length != 1) {
			System.err.println("Usage: Main <recording folder>");
			System.exit(2);
		}
		File folder = new File(args[0]).getAbsoluteFile();
		CurrentOpenData.getInstance().open(folder);
		SwingUtilities.invokeLater(() -> showMainWindow(folder));
	}

	private static void showMainWindow(File folder) {
		JFrame frame = MainFrame.getInstance().getMainFrame();
		frame.setTitle(folder.getName());

		JMenu fileMenu = new JMenu("File");
		JMenuItem hdf5 = new JMenuItem("Export to HDF5\u2026");
		hdf5.addActionListener(e -> {
			File out = chooseFile(frame);
			if (out != null)
				new HDF5Exporter.ExportWorker(out).execute();
		});
		fileMenu.add(hdf5);
		JMenuItem parquet = new JMenuItem("Export to Parquet\u2026");
		parquet.addActionListener(e -> {
			File out = chooseFile(frame);
			if (out != null)
				new ParquetExporter.ExportWorker(out).execute();
		});
		fileMenu.add(parquet);

		JMenuBar menuBar = new JMenuBar();
		menuBar.add(fileMenu);
		frame.setJMenuBar(menuBar);
		frame.setSize(1200, 800);
		frame.setVisible(true);
	}

	private static File chooseFile(JFrame frame) {
		JFileChooser chooser = new JFileChooser(CurrentOpenData.getInstance().getFilePath());
		if (chooser.showSaveDialog(frame) == JFileChooser.APPROVE_OPTION)
			return chooser.getSelectedFile();
		return null;
	}
}
