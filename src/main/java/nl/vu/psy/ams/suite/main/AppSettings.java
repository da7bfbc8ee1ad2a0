package nl.vu.psy.ams.suite.main;

/**
 * The program's settings. Each has a built-in default; a Java system property of the same name
 * (for example -DOUTLIERREMOVAL=1) takes its place. No settings file is read or written.
 */
public class AppSettings {

	public enum Settings {
		/** Smoothness prior lambda times 100. */
		FREQLAMBDA(1000),
		/** The number of points a drawer aims to draw across a graph. */
		MAXDISPLAYPOINTS(2000),
		/** The number of samples a drawer holds in memory. */
		BINARYBUFFERSIZE(10000),
		/** 0: plain minimum and maximum, 1: mean ± 3 SD, 2: without the top and bottom 1%. */
		OUTLIERREMOVAL(0);

		private final int defaultValue;

		Settings(int defaultValue) {
			this.defaultValue = defaultValue;
		}
	}

	private static AppSettings instance;

	public static AppSettings getInstance() {
		// Instances hold no state, so it makes no difference which one a caller gets.
		if (instance == null) {
			instance = new AppSettings();
		}
		return instance;
	}

	private AppSettings() {
	}

	public int getIntProperty(Settings setting) {
		// This reads the system property on every call; an unparsable value falls back to the
		// default, so -DOUTLIERREMOVAL=x gives 0.
		return Integer.getInteger(setting.name(), setting.defaultValue);
	}

	/**
	 * The value in force now; with no settings pane there is no unsaved value to prefer.
	 */
	public int getIntPropertyOrToBeSaved(Settings setting) {
		return getIntProperty(setting);
	}
}
