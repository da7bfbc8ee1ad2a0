package nl.vu.psy.ams.suite.gui.drawing;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.util.ArrayList;

import nl.vu.psy.ams.suite.gui.axes.YAxis;
import nl.vu.psy.ams.suite.tools.Utils;

public class SimpleDrawer extends DataDrawer {

	ArrayList<double[]> signals = null;
	ArrayList<double[][]> points = null;
	ArrayList<String> sigNames = null;
	String[] ptNames = null; // Sharing these for all signals for simplicity
	ArrayList<Color> sigCols = null;
	String noDataString = "NO DATA";
	boolean legend = false;
	
	// Setup for plotting one graph aside another horizontally or vertically
	boolean isRow = true;
	int nPlots = 1;
	
	public SimpleDrawer(String name, YAxis yAxis) {
		super(name, yAxis);
	}
	
	public SimpleDrawer(String name, YAxis yAxis, String noDataString,
			int nPlots) {
		super(name, yAxis);
		this.noDataString = noDataString;
		
		this.nPlots = nPlots;
	}

	@Override
	public void drawData(Graphics2D g) {
		// If no signals draw something like no data
		if (signals == null) {
			g.setColor(Color.GRAY);
			g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
					RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
			
			g.setFont(new Font("Arial", Font.BOLD, 16));
			FontMetrics met = g.getFontMetrics();
			int strWidth = met.stringWidth(noDataString);
			int strHeight = met.getMaxAscent();
			g.drawString(noDataString, graph.getWidth()/2 - strWidth/2,
					graph.getHeight()/2 + strHeight/2);
		}
		// Otherwise, plot signals
		// TODO: only plot signals within time frame
		else {
			double bVal = yAxis.getBottomValue();
			double tVal = yAxis.getTopValue();
			int w = graph.getWidth();
			int h = graph.getHeight();
			
			double lT = graph.getxAxis().getLeftTime();
			double rT = graph.getxAxis().getRightTime();
			
			// Width and height of one plot
			// Actual coordinates should be offset before drawing
			int plotW = isRow ? w/nPlots : w;
			int plotH = isRow ? h : h/nPlots;
			
			for (int i=0; i<signals.size(); i++) {
				double[] sig = signals.get(i);
				// Signals wrap round the plots by index: with nPlots = 2, signals 0 and 2 share
				// the first plot and signals 1 and 3 share the second.
				int plotIndex = i % nPlots;
				int offsetX = isRow ? plotIndex * plotW : 0;
				int offsetY = isRow ? 0 : plotIndex * plotH;
				
				if (sig == null) {
					// TODO: draw separate "no signal" message
					g.setColor(Color.GRAY);
					g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
							RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
					
					g.setFont(new Font("Arial", Font.BOLD, 16));
					FontMetrics met = g.getFontMetrics();
					int strWidth = met.stringWidth(noDataString);
					int strHeight = met.getMaxAscent();
					g.drawString(noDataString, offsetX + plotW/2 - strWidth/2,
							offsetY + plotH/2 + strHeight/2);
				}
				else {
					g.setColor(sigCols.get(i));
					
					// This should ideally be timestamp-based, not index-based
					double step = (rT - lT) / (sig.length-1);
					for (int j=1; j<sig.length; j++) {
						double time = lT + j*step;
						double ltime = lT + (j-1)*step;
						
						int lPos = Utils.getPixelCoordinate(ltime, lT, rT, plotW) + offsetX;
						int rPos = Utils.getPixelCoordinate(time, lT, rT, plotW) + offsetX;
						int lVal = Utils.getPixelCoordinate(sig[j-1], bVal, tVal, plotH);
						int rVal = Utils.getPixelCoordinate(sig[j], bVal, tVal, plotH);
						
						g.drawLine(lPos,
								offsetY + (plotH - lVal),
								rPos,
								offsetY + (plotH - rVal));
					}
					
					// Draw points for this signal if present
					if (points != null && i < points.size()) {
						// Points are matched to signals by list position, so they must be added in
						// the same order as the signals they belong to.
						drawPoints(g, points.get(i), offsetX, offsetY, plotW, plotH,
								lT, rT, bVal, tVal, step);
					}
				}
			}
			
			// Draw dividers between plots only if several exist
			drawDividers(g, w, h, plotW, plotH);
			
			// Draw signal legend if requested
			if (this.legend) {
				_drawLegend(g, h, w);
			}
		}
	}

	private void drawDividers(Graphics2D g, int w, int h, int plotW, int plotH) {
		// A single plot takes up the whole area and needs no divider.
		if (nPlots <= 1) {
			return;
		}
		
		g.setColor(Color.DARK_GRAY);
		for (int i=1; i<nPlots; i++) // Don't draw the first line at zero
		{
			if (isRow) {
				int x = i * plotW;
				g.drawLine(x, 0, x, h);
			}
			else {
				int y = i * plotH;
				g.drawLine(0, y, w, y);
			}
		}
	}
	
	private void drawPoints(Graphics2D g, double[][] pts, int offsetX,
			int offsetY, int plotW, int plotH, double lT, double rT,
			double bVal, double tVal, double step) {
		
		if (pts == null) {
			return;
		}
		
		g.setColor(Color.BLACK);
		g.setFont(new Font("Arial", Font.PLAIN, 12));
		FontMetrics met = g.getFontMetrics();
		int radius = 3;
		
		for (int k=0; k<pts.length; k++) {
			double[] pt = pts[k];
			if (pt != null) {
				double xIndex = pt[0];
				double y = pt[1];
				
				// The point's x value is a sample index, so it goes through the same step as its
				// signal and lines up with the drawn samples.
				double time = lT + xIndex*step;
				int px = Utils.getPixelCoordinate(time, lT, rT, plotW) + offsetX;
				int py = offsetY +
						(plotH - Utils.getPixelCoordinate(y, bVal, tVal, plotH));
				
				g.fillOval(px-radius, py-radius, 2*radius, 2*radius);
				
				// Draw point name if present
				if (ptNames != null && k < ptNames.length) {
					String name = ptNames[k];
					int strWidth = met.stringWidth(name);
					g.drawString(name, px-strWidth/2, py-radius-4);
				}
			}
		}
	}

	public void _drawLegend(Graphics2D g, int h, int w) {
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
        		RenderingHints.VALUE_TEXT_ANTIALIAS_ON);

        // Figure out the widest name label to be displayed
        FontMetrics fm = g.getFontMetrics();
        int txtWidth = 0;
        for (String name : sigNames) {
        	int curWidth = fm.stringWidth(name);
        	if (curWidth > txtWidth) {
        		txtWidth = curWidth;
        	}
        }
        int txtH = fm.getMaxAscent();
        
        // Proposed position of the legend
		int xLeft = w - txtWidth - 80;
		
		// At least 60 pixels tall, and 20 more for each row past the third
		int boxH = Math.max(60, 20 * signals.size());
		g.setColor(Color.WHITE);
		// The box sits 80 pixels in from the right edge and is 60 pixels wider than the longest
		// name, leaving room for a colour swatch beside each label.
		g.fillRect(xLeft, 20, txtWidth + 60, boxH);
		g.setColor(Color.BLACK);
		g.drawRect(xLeft, 20, txtWidth + 60, boxH);
		
		int dy = 0;
		// Every signal gets a legend row 20 pixels apart inside the box.
		for (int i=0; i<signals.size(); i++) {
			g.setColor(sigCols.get(i));
			g.setStroke(new BasicStroke(2.0f));
			g.drawLine(xLeft + 10, 30+dy, xLeft + 40, 30+dy);
			g.setColor(Color.BLACK);
			g.drawString(sigNames.get(i), xLeft + 50, 30 + dy + txtH/2);
			dy += 20;
		}
	}

	public void addPoints(double[][] points, double startTime,
			double sampleTime) {
		// Convert point time stamps to indexes in a signal
		if (points != null) {
			for (int i=0; i<points.length; i++) {
				// Rewrites the caller's array in place, turning each point's time into a
				// fractional sample index. With startTime 10, sampleTime 0.5 and a time of 12, the
				// index becomes 4.
				points[i][0] = (points[i][0] - startTime)/sampleTime;
			}
		}
		
		// Add points as usual
		addPoints(points);
	}
	
	public void addPoints(double[][] points) {
		if (this.points == null) {
			this.points = new ArrayList<double[][]>();
		}
		this.points.add(points);
	}
	
	public void addSignal(double[] signal) {
		// Unnamed signals are labelled "TEMP" in the legend.
		addSignal(signal, "TEMP", Color.GRAY);
	}
	
	public void addSignal(double[] signal, Color color) {
		addSignal(signal, "TEMP", color);
	}
	
	/**
	 * The three lists grow together, so index i refers to the same signal in each. Drawing and the
	 * legend both rely on this.
	 */
	public void addSignal(double[] signal, String name, Color color) {
		if (signals == null) {
			signals = new ArrayList<double[]>();
		}
		if (sigNames == null) {
			sigNames = new ArrayList<String>();
		}
		if (sigCols == null) {
			sigCols = new ArrayList<Color>();
		}
		signals.add(signal);
		sigNames.add(name);
		sigCols.add(color);
	}

	/**
	 * Points are cleared along with the signals because they are tied to signals by index.
	 */
	public void clearSignals() {
		signals = null;
		sigNames = null;
		sigCols = null;
		points = null;
	}
	
	public void setNoPlots(int nPlots) {
		this.nPlots = nPlots;
	}

	public void setPointNames(String[] ptNames) {
		this.ptNames = ptNames;
	}

	public void setHorizontal() {
		this.isRow = true;
		
	}

	public void setVertical() {
		this.isRow = false;
	}

	public void setNoDataString(String string) {
		noDataString = string;
	}

	/**
	 * True once any signal has been added, even if it is null.
	 */
	public boolean hasData() {
		if (signals != null) {
			return true;
		}
		return false;
	}

	public void setLegend(boolean show) {
		this.legend = show;
	}
	
	@Override
	public double[] getBounds() {
		// With no usable samples the bounds come back as +infinity to -infinity, so the minimum is
		// greater than the maximum.
		double[] minMax = new double[]
				{Double.POSITIVE_INFINITY, Double.NEGATIVE_INFINITY};
		
		if (signals == null) {
			return minMax;
		}
		
		// Find maximum and minimum values across *all* signals (right now)
		for (double[] sig : signals) {
			if (sig == null) {
				continue;
			}
			for (int i=0; i<sig.length; i++) {
				if (sig[i] < minMax[0]) {
					minMax[0] = sig[i];
				}
				if (sig[i] > minMax[1]) {
					minMax[1] = sig[i];
				}
			}
		}
		
		return minMax;
	}

	@Override
	public double getAverageBetweenTimes(double tLeft, double tRight) {
		// TODO: Expand to more examples?
		return 0;
	}

	@Override
	public double getStdDevBetweenTimes(double tLeft, double tRight) {
		// TODO: Expand to more examples?
		return 0;
	}
}
