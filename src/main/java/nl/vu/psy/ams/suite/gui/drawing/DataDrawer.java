package nl.vu.psy.ams.suite.gui.drawing;

import java.awt.Color;
import java.awt.Graphics2D;

import nl.vu.psy.ams.suite.gui.axes.YAxis;
import nl.vu.psy.ams.suite.gui.graphs.Graph;

/**
 * Draws one data source into a Graph, against the Graph's XAxis and its own YAxis.
 */
public abstract class DataDrawer {

	protected String name;
	protected Color color;
	/**
	 * Null until Graph.addDrawer sets it.
	 */
	protected Graph graph;
	protected YAxis yAxis;

	public DataDrawer(String name, YAxis yAxis) {
		// Draws in black unless a color is given.
		this(name, yAxis, Color.BLACK);
	}

	public DataDrawer(String name, YAxis yAxis, Color color) {
		this.name = name;
		this.yAxis = yAxis;
		this.color = color;
	}

	public abstract void drawData(Graphics2D g);

	/**
	 * The {minimum, maximum} of what is in view, in the units drawn, or null when nothing is.
	 */
	public abstract double[] getBounds();

	/**
	 * Like getBounds(); drawers with fixed debug limits use them when forceDebugMinMax is set.
	 */
	public double[] getBounds(boolean forceDebugMinMax) {
		// The default ignores the flag.
		return getBounds();
	}

	public abstract double getAverageBetweenTimes(double lTime, double rTime);

	public abstract double getStdDevBetweenTimes(double lTime, double rTime);

	/**
	 * The value drawn at the time, or NaN for a drawer that has no samples to look up.
	 */
	public double getValueAtTime(double time) {
		// Callers must handle NaN, since this default never looks anything up.
		return Double.NaN;
	}

	public YAxis getYAxis() {
		return yAxis;
	}

	public void setGraph(Graph graph) {
		// A drawer added to several graphs keeps only the last one.
		this.graph = graph;
	}
}
