package nl.vu.psy.ams.suite.gui;

import javax.swing.JFrame;

/**
 * Holds the program's main window, the parent of its dialogs and progress monitors.
 */
public class MainFrame {

	private static MainFrame instance;

	private JFrame mainFrame;

	/**
	 * Synchronized, so threads cannot each build an instance.
	 */
	public static synchronized MainFrame getInstance() {
		if (instance == null) {
			instance = new MainFrame();
		}
		return instance;
	}

	private MainFrame() {
	}

	public synchronized JFrame getMainFrame() {
		if (mainFrame == null) {
			// Built on first use; closing the window exits the JVM.
			mainFrame = new JFrame();
			mainFrame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		}
		return mainFrame;
	}
}
