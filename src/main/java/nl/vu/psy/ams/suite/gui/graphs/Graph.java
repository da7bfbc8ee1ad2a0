package nl.vu.psy.ams.suite.gui.graphs;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.util.ArrayList;

import javax.swing.JPanel;

import nl.vu.psy.ams.suite.gui.axes.XAxis;
import nl.vu.psy.ams.suite.gui.drawing.DataDrawer;

/**
 * A panel that draws its drawers over a shared time axis, each scaled to its own bounds.
 */
public class Graph extends JPanel {
	private static final long serialVersionUID = 1L;

	private final XAxis xAxis;
	private final ArrayList<DataDrawer> drawers = new ArrayList<>();

	public Graph(XAxis xAxis) {
		this.xAxis = xAxis;
		setBackground(Color.WHITE);
	}

	public XAxis getxAxis() {
		return xAxis;
	}

	public void addDrawer(DataDrawer drawer) {
		drawers.add(drawer);
		// This gives the drawer its way back to this graph and so to the shared XAxis.
		drawer.setGraph(this);
	}

	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		for (DataDrawer drawer : drawers) {
			double[] bounds = drawer.getBounds();
			// Null or infinite bounds leave the axis range as it was, and the drawer still draws.
			if (bounds != null && Double.isFinite(bounds[0]) && Double.isFinite(bounds[1])) {
				// a margin keeps the minimum above the bottom edge; a flat trace gets a range around its value
				double pad = bounds[1] > bounds[0] ? (bounds[1] - bounds[0]) / 20 : 1;
				// For example, bounds 0 to 100 give -5 to 105, and a flat trace at 3 gives 2 to 4.
				drawer.getYAxis().setRange(bounds[0] - pad, bounds[1] + pad);
			}
			// Drawers paint in the order they were added, so later ones lie on top.
			drawer.drawData((Graphics2D) g);
		}
	}
}
