package nl.vu.psy.ams.suite.gui.axes;

/**
 * The time span that a Graph shows, in µs on the recording clock.
 */
public class XAxis {

	/**
	 * Fixed once built, so a new span needs a new XAxis.
	 */
	private final double leftTime;
	private final double rightTime;

	public XAxis(double leftTime, double rightTime) {
		this.leftTime = leftTime;
		this.rightTime = rightTime;
	}

	public double getLeftTime() {
		return leftTime;
	}

	public double getRightTime() {
		return rightTime;
	}
}
