/*
 * Base for scrollable settings panels: subclasses fill the vertical box pan, and the constructor
 * pins it to the top of the viewport.
 */
package nl.vu.psy.ams.suite.gui.settings;

import java.awt.BorderLayout;

import javax.swing.BoxLayout;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public abstract class SettingsPane extends JScrollPane{
	private static final long serialVersionUID = 1L;
	
	private JPanel outerPanel;
	protected JPanel pan;
	
	public SettingsPane() {	
		outerPanel = new JPanel(new BorderLayout());
		pan = new JPanel();
		pan.setLayout(new BoxLayout(pan, BoxLayout.Y_AXIS));
		// These hooks run before subclass field initializers, so they cannot use subclass fields
		// yet.
		setupPanel();
		initializeSettings();
		outerPanel.add(pan, BorderLayout.NORTH);
		// The empty panel fills the leftover height, so pan keeps its preferred height instead of
		// stretching.
		outerPanel.add(new JPanel(), BorderLayout.CENTER);
		
		setViewportView(outerPanel);
		
		
	}
	
	public abstract void initializeSettings();
	public abstract void save();
	public abstract void setupPanel();

}
