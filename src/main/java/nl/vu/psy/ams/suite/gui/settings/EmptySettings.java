/*
 * Settings pane whose hooks all do nothing, leaving an empty scrollable panel.
 */
package nl.vu.psy.ams.suite.gui.settings;

public class EmptySettings extends SettingsPane {	
	private static final long serialVersionUID = 1L;

	@Override
	public void initializeSettings() {}

	@Override
	public void save() {}

	@Override
	public void setupPanel() {}
	
}
