package nl.vu.psy.ams.suite.gui.axes;

/**
 * The value range a drawer draws in, in sample (raw) units; the slope turns a sample value into
 * a real value.
 */
public class YAxis {

	private final double slope;
	private double bottomValue;
	/**
	 * The range is 0 to 1 until setRange is called.
	 */
	private double topValue = 1;

	public YAxis(double slope) {
		this.slope = slope;
	}

	public double getBottomValue() {
		return bottomValue;
	}

	public double getTopValue() {
		return topValue;
	}

	public void setRange(double bottomValue, double topValue) {
		this.bottomValue = bottomValue;
		this.topValue = topValue;
	}

	public double getRealValueFromSampleValue(double sampleValue) {
		// For example, a sample of 1500 with slope 0.001 gives 1.5.
		return sampleValue * slope;
	}

	public double getSampleValueFromRealValue(double realValue) {
		// A slope of 0 gives infinite or NaN sample values.
		return realValue / slope;
	}
}
