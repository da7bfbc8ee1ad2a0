/*
 * Draws one recorded channel, stored as a binary file of 4-byte ints, onto a graph whose x axis is
 * time in microseconds. It can draw the raw trace, a block average, or both. Time is turned into a
 * sample offset either linearly or through an optional tick file that stores a clock value per
 * sample. Raw drawing, getBounds and the value getters share one cached window of samples (buffer,
 * lBuffer, rBuffer, curSkip, nValues), which refillBuffer fills from the base file or from a
 * decimated copy in a tmp folder. The tick file opened by the constructor stays open until close
 * is called.
 */
package nl.vu.psy.ams.suite.gui.drawing;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Arrays;

import nl.vu.psy.ams.suite.data.CurrentOpenData;
import nl.vu.psy.ams.suite.data.files.BinaryFile;
import nl.vu.psy.ams.suite.data.structures.file5fs.Ams5fsPacket;
import nl.vu.psy.ams.suite.data.structures.file7fs.Ams7fsChannelInfo;
import nl.vu.psy.ams.suite.gui.axes.YAxis;
import nl.vu.psy.ams.suite.gui.graphs.overlays.Overlay;
import nl.vu.psy.ams.suite.main.AppSettings;
import nl.vu.psy.ams.suite.tools.Utils;

public class BinaryDataDrawer extends DataDrawer implements AutoCloseable {
	
	/**
	 * Cached samples. Entry i holds file sample lBuffer + i*curSkip, and only the first nValues
	 * entries are valid.
	 */
	private int[] buffer;
	/**
	 * Tick values read in step with buffer from the matching tick file; they are read only while
	 * useTicks is true.
	 */
	private int[] ticks;
	private int bufferSize;
	private int maxDisplayPoints;
	/**
	 * File offsets, in samples, spanned by the cached window. A value of -1 marks the cache empty:
	 * any visible rOffset is then greater than rBuffer, which forces a refill.
	 */
	private long lBuffer;
	private long rBuffer;
	/**
	 * Header sample time multiplied by the channel divider, and for FILTDZ also by a further
	 * factor; all time-to-offset conversions divide by it.
	 */
	private long sampleTimeInUS;
	/**
	 * Clock tick in ms of the first start, converted to microseconds so it matches the x-axis
	 * times.
	 */
	private long startTime;
	/**
	 * Number of 4-byte samples in the base file; several methods recompute it from the file length
	 * before using it.
	 */
	private long totalNumberOfShorts;
	private File baseFile;
	/**
	 * Decimation factor of the cached window; -1 at first, so the first draw always refills.
	 */
	private int curSkip;
	/**
	 * True while the file for the needed decimation cannot be found; drawRaw then shows a
	 * placeholder and getBounds returns null.
	 */
	private boolean isCalculating = true;
	/**
	 * Block means filled by recalcAverage; entry i covers the samples from i*avLength to
	 * (i+1)*avLength microseconds after the file start.
	 */
	private double[] av;
	private boolean drawAv = false;
	private boolean drawRaw = true;
	Ams7fsChannelInfo chan;
	/**
	 * Visible window in sample offsets; drawRaw and getBounds both write these.
	 */
	private long lOffset;
	private long rOffset;
	/**
	 * Direct byte buffer sized for bufferSize ints, with buff as an int view over it. Because the
	 * default byte order is used, file values are read as big-endian ints.
	 */
	private ByteBuffer bb;
	private IntBuffer buff;
	private boolean clipAtZero = false;
	private Color avColor = new Color(0,128,0);
	/**
	 * Averaging block length in microseconds; 1e7 us is 10 seconds.
	 */
	private double avLength = 1e7;
	private boolean enabled = true;
	private String channelName = "";
	private String tickFile = "";
	private boolean useTicks = false;
	/**
	 * Count of valid entries in buffer; 0 after a failed refill.
	 */
	private int nValues = 0;
	private boolean invert = false;
	private ArrayList<Overlay> overlays = new ArrayList<Overlay>();
	private BinaryFile bf;
	/**
	 * Read-only handle to the tick file, or null when it does not exist; when it is set,
	 * getOffsetFromTime maps times through the ticks. fl is its length in bytes.
	 */
	private RandomAccessFile is = null;
	private long fl = 0;
	/**
	 * When true, drawRaw and getBounds subtract the mean of the visible cached points from each
	 * value.
	 */
	private boolean meanCenter = false;
	
	
	public BinaryDataDrawer(String name, YAxis yAxis) {
		this(name,yAxis,Color.BLACK,false);
	}
	
	public BinaryDataDrawer(String name, YAxis yAxis, Color color)
	{
		this(name,yAxis,color,false);
	}
	
	/**
	 * Reads the display and buffer sizes from AppSettings and derives timing from the open
	 * recording. If the channel lookup throws, the stack trace is printed, sampleTimeInUS keeps
	 * the header value and chan stays null.
	 */
	public BinaryDataDrawer(String name, YAxis yAxis, Color color, boolean meanCenter) {
		super(name,yAxis,color);
		this.meanCenter = meanCenter;
		maxDisplayPoints = AppSettings.getInstance().getIntProperty(AppSettings.Settings.MAXDISPLAYPOINTS);
		bufferSize = AppSettings.getInstance().getIntProperty(AppSettings.Settings.BINARYBUFFERSIZE);
		buffer = new int[bufferSize];
		ticks = new int[bufferSize];
		lBuffer = -1;
		rBuffer = -1;
		sampleTimeInUS = (int) CurrentOpenData.getInstance().getFileHeader().getDwSampleTime_us();
		
		try {
			chan = CurrentOpenData.getInstance().getChannelInfoFromID(name);
			sampleTimeInUS *= CurrentOpenData.getInstance().getChannelInfoFromID(name).getDwDivider(); 
			tickFile = chan.getTickFile();
		} catch (Exception e1) {
			e1.printStackTrace();
		} 
		channelName = name;
		// Assumes the recording has at least one start entry; get(0) fails otherwise.
		startTime = (long) 1000 * CurrentOpenData.getInstance().getStarts().get(0).getDwClockTick_ms();
		baseFile = new File(CurrentOpenData.getInstance().getFilePath(),name+".bin");
		// Each sample takes 4 bytes, so the byte length divided by 4 gives the sample count.
		totalNumberOfShorts = baseFile.length() / 4;
		curSkip = -1;
		bb = ByteBuffer.allocateDirect(bufferSize*4);
		buff = bb.asIntBuffer();
		bf = new BinaryFile(name);
		// This local File shadows the ticks field; it only decides whether the tick file is
		// opened.
		File ticks = new File(CurrentOpenData.getInstance().getFilePath(),tickFile+".bin");
		if (ticks.exists())
			try {
				is = new RandomAccessFile(ticks,"r");
				fl = is.length();
			} catch (IOException e) {			
				e.printStackTrace();
			} 
	}
	
	/**
	 * Variant where name selects the channel info and baseName selects the data file and the
	 * displayed channel. totalNumberOfShorts stays 0 here, and later methods recompute it when it
	 * is 0. meanCenter stays false.
	 */
	public BinaryDataDrawer(String name,String baseName, YAxis yAxis, Color color) {
		super(baseName,yAxis,color);
		maxDisplayPoints = AppSettings.getInstance().getIntProperty(AppSettings.Settings.MAXDISPLAYPOINTS);
		bufferSize = AppSettings.getInstance().getIntProperty(AppSettings.Settings.BINARYBUFFERSIZE);
		buffer = new int[bufferSize];
		ticks = new int[bufferSize];
		lBuffer = -1;
		rBuffer = -1;
		sampleTimeInUS = (int) CurrentOpenData.getInstance().getFileHeader().getDwSampleTime_us();
		// Is this a filtered or not filtered channel?
		try {
			chan = CurrentOpenData.getInstance().getChannelInfoFromID(name);
			sampleTimeInUS *= CurrentOpenData.getInstance().getChannelInfoFromID(name).getDwDivider();
			tickFile = chan.getTickFile();
			// For FILTDZ, the sample time grows by 100000 divided by the header sample time. For
			// example, a 1000 us header gives a factor of 100, so a divider of 1 makes each sample
			// span 100000 us. Ticks then come from TicksARed.
			if (baseName.equals("FILTDZ")) {
				int nSkipped = (int)(100000L / CurrentOpenData.getInstance().getFileHeader().getDwSampleTime_us());
				sampleTimeInUS *= nSkipped;
				tickFile = "TicksARed";
			}
		} catch (Exception e1) {
			e1.printStackTrace();
		} 
		channelName = baseName;
		startTime = (long) 1000 * CurrentOpenData.getInstance().getStarts().get(0).getDwClockTick_ms();
		baseFile = new File(CurrentOpenData.getInstance().getFilePath(),baseName+".bin");
		curSkip = -1;
		bb = ByteBuffer.allocateDirect(bufferSize*4);
		buff = bb.asIntBuffer();
		bf = new BinaryFile(baseName);
		File ticks = new File(CurrentOpenData.getInstance().getFilePath(),tickFile+".bin");
		if (ticks.exists()) {
			try {
				is = new RandomAccessFile(ticks,"r");
				fl = is.length();
			} catch (IOException e) {			
				e.printStackTrace();
			} 
		}
	}
	
	@Override
	public void close() throws Exception {
		// The ticks file is optional, so there may be nothing to close
		if (is != null)
			is.close();
	}
	
	public void connectOverlay(Overlay overlay) {
		overlays.add(overlay);
	}

	/**
	 * Draws the block means as a 2-pixel line in avColor. Points are built in (time, sample value)
	 * space and then mapped to pixels. The old stroke is restored afterwards.
	 */
	private void drawAv(Graphics2D g) {
		
		if (av == null) return;
		g.setColor(avColor);
		Stroke oldStroke = g.getStroke();
		g.setStroke(new BasicStroke(2));
		
		double leftTime = graph.getxAxis().getLeftTime();
		double rightTime = graph.getxAxis().getRightTime();
		int w = graph.getWidth();
		int h = graph.getHeight();
	
		// Maps (t, v) to x = (t - leftTime)*w/(rightTime - leftTime) and y = (top - v)*h/(top -
		// bottom), so the axis top lands at y = 0 and the bottom at y = h.
		AffineTransform at = new AffineTransform();
		at.scale(w / (rightTime - leftTime), -1 * h / (yAxis.getTopValue() - yAxis.getBottomValue()));
		at.translate(-leftTime, -yAxis.getTopValue());
		
		int nPointsInPath = 0;
		// Each mean is plotted at the middle of its block.
		double curTime = CurrentOpenData.getInstance().getStartTimeInUS() + avLength/2;
		int n = av.length;
		Path2D.Double path = new Path2D.Double(Path2D.WIND_EVEN_ODD, n);
		
		// Skips blocks that end before the view. For example, with start 0, leftTime 3.5e7 and
		// avLength 1e7, li is 3 and curTime starts at 3.5e7.
		int li = (int) ((leftTime - CurrentOpenData.getInstance().getStartTimeInUS()) / avLength);
		if (li < 0) li = 0;
		curTime += li * avLength;
		for (int i = li; i < n; i++, curTime += avLength) {
			
			// One extra block on each side is included so the line runs to the edges of the graph.
			if (curTime > rightTime + avLength) break;
			if (curTime > leftTime - avLength) {
				double val = av[i];
				// Clipping is tested in real units, and a negative value is replaced by the sample
				// value that corresponds to real 0.
				if (clipAtZero && yAxis.getRealValueFromSampleValue(val)<0)
					val = yAxis.getSampleValueFromRealValue(0);
				if (nPointsInPath == 0) 
					path.moveTo(curTime, val);
				else		
					path.lineTo(curTime, val);
				nPointsInPath++;
			}
		}
		if (nPointsInPath > 0) {
			path.transform(at);
			g.draw(path);
		}
		g.setStroke(oldStroke);
	}
	
	@Override
	public void drawData(Graphics2D g) {
		
		if (!enabled) return;
		
		if (drawRaw)
			drawRaw(g);
		if (drawAv)
			drawAv(g);
		
	}

	/**
	 * Draws the visible raw samples from the cached window at a decimation that keeps the point
	 * count near maxDisplayPoints. It refills the cache when needed, and uses tick spacing for x
	 * positions when ticks are loaded.
	 */
	private void drawRaw(Graphics2D g){
		double leftTime = graph.getxAxis().getLeftTime();
		double rightTime = graph.getxAxis().getRightTime();
		double leftOffset = getOffsetFromTime(leftTime);
		double rightOffset = getOffsetFromTime(rightTime); 
		
		lOffset = (long) Math.floor(leftOffset);
		// Ceil plus one keeps the sample just past the right edge, so the trace reaches the
		// border.
		rOffset = (long) Math.ceil(rightOffset) + 1;
		totalNumberOfShorts = baseFile.length() / 4;
		if (totalNumberOfShorts == 0) {
			totalNumberOfShorts = baseFile.length() / 4;
		}
		if (lOffset < 0) lOffset = 0;
		if (rOffset >= totalNumberOfShorts) rOffset = totalNumberOfShorts - 1;
		// An empty or inverted window, for example a view wholly before or after the file, draws
		// nothing.
		if (lOffset >= rOffset) {
			return;
		}
		
		int w = graph.getWidth();
		int h = graph.getHeight();
		
		Color oldColor = g.getColor();
		g.setColor(color);
		long nShorts = rOffset - lOffset;
		// Picks the decimation from the ratio of visible samples to maxDisplayPoints. A zero
		// result, as when fewer samples than maxDisplayPoints are visible, becomes 1, so the
		// divisions by curSkip below never divide by zero.
		int skipNeeded = Utils.GetNextPowerOfTwo((int) (nShorts / maxDisplayPoints));
		if (skipNeeded == 0) skipNeeded = 1;
		
		// Refills, centred on the window, when the view leaves the cached range or needs a
		// different decimation.
		if (lOffset < lBuffer || rOffset > rBuffer || skipNeeded != curSkip) 
			refillBuffer((rOffset+lOffset)/2,skipNeeded);
		
		// While the decimated file is missing, refillBuffer leaves lBuffer at -1, so every later
		// paint tries again until the file appears.
		if (isCalculating) {
			g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON); 
			String calcText = "Calculating...";
			g.setFont(new Font("Arial", Font.BOLD, 20));
			FontMetrics met = g.getFontMetrics();
			Rectangle2D bounds = met.getStringBounds(calcText, g);
			g.drawString(calcText, (float) (graph.getWidth()/2.0 - bounds.getWidth()/2.0),(float) (graph.getHeight()/2.0 + bounds.getHeight()/3.0));
			return;
		}
			
		//Count the number of points we will plot
		int curOffset = (int) ((lOffset-lBuffer)/curSkip);
		int nPoints = (int) (nShorts / curSkip);
		// If the window starts before the cache or needs more points than the buffer holds, the
		// cache is reloaded once with skipNeeded + 1.
		if (curOffset < 0 || nPoints > bufferSize) {
			skipNeeded = skipNeeded + 1;
			refillBuffer((rOffset+lOffset)/2,skipNeeded);
			curOffset = (int) ((lOffset-lBuffer)/curSkip);
			nPoints = (int) (nShorts / curSkip);
		}
		
		Path2D.Double path = new Path2D.Double(Path2D.WIND_EVEN_ODD, nPoints);
		long curFileOffset = lOffset;
		long prevTick = 0;
		
		if (useTicks) {
			// Tick values are in ms. They are multiplied by 1000, shifted by startTime and divided
			// by sampleTimeInUS, which gives a position in sample units.
			prevTick = (ticks[curOffset]*1000L - startTime) / sampleTimeInUS;
		}
		
		// Pixels per sample across the visible time span.
		double wScale = w / ((rightTime - leftTime)/sampleTimeInUS);
		
		double av = 0;
		if (meanCenter) {
			for (int i = 0; i < nPoints && i+curOffset < bufferSize; i++) {
				av = av + buffer[curOffset+i];
			}
			av = av/nPoints;
		}
		// Path x values are file offsets that start at lOffset, and y values are raw sample values
		// minus the optional mean.
		path.moveTo(curFileOffset, buffer[curOffset]-av);
		for (int i = 1; i < nPoints; i++) {
					
			curOffset++;
			// Stops at the end of valid cached data even if nPoints asks for more.
			if (curOffset >= nValues) break;
			if (useTicks) {
				long curTick = (ticks[curOffset]*1000L - startTime) / sampleTimeInUS;
				// With ticks, x advances by the real number of samples between consecutive cached
				// points instead of a fixed curSkip.
				curFileOffset += curTick - prevTick;
				prevTick = curTick;
			} else {
				curFileOffset += curSkip;
			}
			path.lineTo(curFileOffset, buffer[curOffset]-av); 
		}
		
		AffineTransform at = new AffineTransform();
		
		at.scale(wScale, -1 * h / (yAxis.getTopValue() - yAxis.getBottomValue()));
		// Uses the fractional leftOffset, so the first sample sits at its exact sub-pixel place on
		// the left edge.
		at.translate(-leftOffset, -yAxis.getTopValue());
	
		path.transform(at);
		g.draw(path);
		g.setColor(oldColor);
	}
	
	public Color getAvColor() {
		return avColor;
	}
	
	public double getAvLength() {
		return avLength;
	}
	
	@Override
	public double[] getBounds() {
		return getBounds(false);
	}
	/**
	 * Returns {min, max} in sample units for what is visible: raw samples when drawRaw is set,
	 * otherwise block means. It returns null when nothing can be measured. The raw path repeats
	 * drawRaw's window logic and may refill the shared cache.
	 */
	@Override
	public double[] getBounds(boolean forceDebugMinMax){

		if(drawRaw)
		{
			double minValue = 0; 
			double maxValue = 0; 
			double[] retArray = new double[2];
			double leftTime = graph.getxAxis().getLeftTime();
			double rightTime = graph.getxAxis().getRightTime();
			double leftOffset = getOffsetFromTime(leftTime);
			double rightOffset = getOffsetFromTime(rightTime); 
			
			lOffset = (long) Math.floor(leftOffset);
			rOffset = (long) Math.ceil(rightOffset) + 1;
			// Unlike drawRaw, the sample count is only re-read from the file when it is still 0.
			if (totalNumberOfShorts == 0) {
				totalNumberOfShorts = baseFile.length() / 4;
			}
			if (lOffset < 0) lOffset = 0;
			if (rOffset >= totalNumberOfShorts) rOffset = totalNumberOfShorts - 1;
			if (lOffset >= rOffset) {
				return null; 
			}
			long nShorts = rOffset - lOffset;
			int skipNeeded = Utils.GetNextPowerOfTwo((int) (nShorts / maxDisplayPoints));
			if (skipNeeded == 0) skipNeeded = 1;
			
			if (lOffset < lBuffer || rOffset > rBuffer || skipNeeded != curSkip) 
			{				
				refillBuffer((rOffset+lOffset)/2,skipNeeded);
				
			}
		
			if (isCalculating) {
				return null;
			}
				
			//Count the number of points we will plot
			int lBufferOffset = (int) ((lOffset-lBuffer)/curSkip);
			int nPoints = (int) (nShorts / curSkip);
			if (lBufferOffset < 0 || nPoints > bufferSize) {
				skipNeeded = skipNeeded + 1;
				refillBuffer((rOffset+lOffset)/2,skipNeeded);
				lBufferOffset = (int) ((lOffset-lBuffer)/curSkip);
				nPoints = (int) (nShorts / curSkip);
			}
			
			// Get the minimum and maximum values according to the outlier removal
			int curOffset = lBufferOffset;
			// If OUTLIERREMOVAL is none of 0, 1 or 2, these stay unchanged and the result is
			// {-inf, +inf}.
			double min=Double.NEGATIVE_INFINITY;
			double max=Double.POSITIVE_INFINITY;
			
			double av = 0;
			if (meanCenter) {
				for (int i = 0; i < nPoints; i++) {
					av = av + buffer[curOffset+i];
				}
				av = av/nPoints;
			}
			
			// Mode 1 returns mean plus or minus 3 standard deviations of the mean-centred values;
			// for example, a mean of 100 and an SD of 10 give {70, 130}.
			if (AppSettings.getInstance().getIntPropertyOrToBeSaved(AppSettings.Settings.OUTLIERREMOVAL) == 1){
				/* Remove outliers by removing points outside 3 standard deviations  */
				int length = 0;
				double sum = 0.0,mean = 0.0;
				double standardDeviation = 0.0;
			
				for(int i=0;i<nPoints && curOffset < bufferSize;i++,curOffset++ ) {     
			
					sum = sum + buffer[curOffset]-av;
					length++;					
				}
				curOffset = lBufferOffset;
				mean = sum/length;
			
				for(int i=0;i<nPoints && curOffset < bufferSize;i++,curOffset++ ) {        
					standardDeviation = standardDeviation + Math.pow(buffer[curOffset] -av - mean, 2);
				}
				standardDeviation = Math.sqrt(standardDeviation/length);
				curOffset = lBufferOffset;
				min = mean - 3*standardDeviation;
				max = mean + 3*standardDeviation;					
			}
		
			// Mode 2 keeps the arrSize largest and smallest values, where arrSize is 1% of the
			// points capped at 500. The result is the arrSize-th smallest and largest; for
			// example, 10000 points give the 100th from each end.
			if (AppSettings.getInstance().getIntPropertyOrToBeSaved(AppSettings.Settings.OUTLIERREMOVAL) == 2){
				/* Remove outliers by removing 1% at the top and bottom */
				int arrSize = nPoints/100;
				if(arrSize > 500)arrSize = 500;
		
				if (arrSize > 0){
		
					int[] highOnePercent = new int[arrSize];
					int[] lowOnePercent = new int[arrSize];
					for (int i=0;i<arrSize;i++){        	
						highOnePercent[i] = buffer[curOffset] - (int) av;
						lowOnePercent[i] = buffer[curOffset] - (int) av;
						curOffset++;
					}
					// Both arrays stay sorted ascending. highOnePercent[0] is the smallest of the
					// kept highs and is replaced by any larger value; lowOnePercent[arrSize-1] is
					// the largest of the kept lows and is replaced by any smaller value.
					Arrays.sort(lowOnePercent);
					Arrays.sort(highOnePercent);
		
					for (int i = arrSize; i<nPoints && curOffset < bufferSize; i++,curOffset++){
					
						int val = buffer[curOffset] - (int) av;
			
						if (val > highOnePercent[0]){
							highOnePercent[0] = val;
							Arrays.sort(highOnePercent);
						}
		
						if (val < lowOnePercent[arrSize-1]){
							lowOnePercent[arrSize-1] = val;
							Arrays.sort(lowOnePercent);
						}
					}
		
					curOffset = lBufferOffset;
		
					min = lowOnePercent[arrSize-1];
					max = highOnePercent[0];
				}
				/* 1% mark is before any points in our timeperiod*/
				else if (nPoints > 0){
					max = Double.NEGATIVE_INFINITY;
					min = Double.POSITIVE_INFINITY;		
				
					for(int i=0;i<nPoints && curOffset < bufferSize;curOffset++,i++) {        		
						double newValue = buffer[curOffset] - av;
		
						if(newValue<min){
							min = newValue;
						}
				
						if(newValue>max){
							max = newValue;
						}
				
					}			

				}
			}
		
			if (AppSettings.getInstance().getIntPropertyOrToBeSaved(AppSettings.Settings.OUTLIERREMOVAL) == 0){
				/* Just find min and max value without removing outliers */
				max = Double.NEGATIVE_INFINITY;
				min = Double.POSITIVE_INFINITY;

				for(int i=0;i<nPoints && curOffset < bufferSize;curOffset++,i++) {        		
					double newValue = buffer[curOffset] - av;
					if(newValue<min){
						min = newValue;
					}
				
					if(newValue>max){
						max = newValue;
					}		
				
				}			
			}
			
			retArray[0] = min;
			retArray[1] = max;
		
			// When a debug file exists and the caller asks for it, fixed per-channel ranges from
			// the debug settings replace the computed bounds, converted from real to sample units.
			if(CurrentOpenData.getInstance().isDebugFileexists() &&  forceDebugMinMax)
			{
				if(this.channelName.equals("ECG")){
						minValue = yAxis.getSampleValueFromRealValue(CurrentOpenData.getInstance().getDebugSettings().getECGMin());
						maxValue = yAxis.getSampleValueFromRealValue(CurrentOpenData.getInstance().getDebugSettings().getECGMax());
					
						retArray[0] = minValue;
						retArray[1] = maxValue;
				}
				if(this.channelName.equals("DZ")){

					minValue = yAxis.getSampleValueFromRealValue(CurrentOpenData.getInstance().getDebugSettings().getDZMin());
					maxValue = yAxis.getSampleValueFromRealValue(CurrentOpenData.getInstance().getDebugSettings().getDZMax());
					
					retArray[0] = minValue;
					retArray[1] = maxValue;
					
				}				
				if(this.channelName.equals("DZDT")){

					minValue = yAxis.getSampleValueFromRealValue(CurrentOpenData.getInstance().getDebugSettings().getDZDTMin());
					maxValue = yAxis.getSampleValueFromRealValue(CurrentOpenData.getInstance().getDebugSettings().getDZDTMax());
					
					retArray[0] = minValue;
					retArray[1] = maxValue;	
					
				}
				if(this.channelName.equals("Z0")){
					
					minValue = yAxis.getSampleValueFromRealValue(CurrentOpenData.getInstance().getDebugSettings().getZ0Min());
					maxValue = yAxis.getSampleValueFromRealValue(CurrentOpenData.getInstance().getDebugSettings().getZ0Max());
					
					retArray[0] = minValue;
					retArray[1] = maxValue;					
				}
				// All six motility axis channels share one range.
				if(this.channelName.equals("MXR")||this.channelName.equals("MYR")||this.channelName.equals("MZR")||this.channelName.equals("XMT")||this.channelName.equals("YMT")||this.channelName.equals("ZMT")){
					
					minValue = yAxis.getSampleValueFromRealValue(CurrentOpenData.getInstance().getDebugSettings().getMotilityXYZMin());
					maxValue = yAxis.getSampleValueFromRealValue(CurrentOpenData.getInstance().getDebugSettings().getMotilityXYZMax());
					
					retArray[0] = minValue;
					retArray[1] = maxValue;					
				}
				if(this.channelName.equals("MYA")){
					
					minValue = yAxis.getSampleValueFromRealValue(CurrentOpenData.getInstance().getDebugSettings().getMotilityRawMin());
					maxValue = yAxis.getSampleValueFromRealValue(CurrentOpenData.getInstance().getDebugSettings().getMotilityRawMax());
					
					retArray[0] = minValue;
					retArray[1] = maxValue;					
				}
				if(this.channelName.equals("BAT")){

					minValue = yAxis.getSampleValueFromRealValue(CurrentOpenData.getInstance().getDebugSettings().getBATMin());
					maxValue = yAxis.getSampleValueFromRealValue(CurrentOpenData.getInstance().getDebugSettings().getBATMax());
					
					retArray[0] = minValue;
					retArray[1] = maxValue;							
				}
				
				if(this.channelName.equals("SCL")){

  					minValue = yAxis.getSampleValueFromRealValue(CurrentOpenData.getInstance().getDebugSettings().getSCLMin());
 					maxValue = yAxis.getSampleValueFromRealValue(CurrentOpenData.getInstance().getDebugSettings().getSCLMax());
 					
					retArray[0] = minValue;
					retArray[1] = maxValue;							
				}
				if(this.channelName.equals("PCG")){

 					minValue = yAxis.getSampleValueFromRealValue(CurrentOpenData.getInstance().getDebugSettings().getPCGMin());
					maxValue = yAxis.getSampleValueFromRealValue(CurrentOpenData.getInstance().getDebugSettings().getPCGMax());
					
					retArray[0] = minValue;
					retArray[1] = maxValue;							
				}

			}
			
			return retArray;
		}
		else if (drawAv && this.av != null)
		{
			double[] retArray = new double[2];
			
			double leftTime = graph.getxAxis().getLeftTime();
			double rightTime = graph.getxAxis().getRightTime();
			double min=Double.NEGATIVE_INFINITY;
			double max=Double.POSITIVE_INFINITY;
			double curTime = CurrentOpenData.getInstance().getStartTimeInUS() + avLength/2;
			int n = this.av.length;
			if (AppSettings.getInstance().getIntPropertyOrToBeSaved(AppSettings.Settings.OUTLIERREMOVAL) == 1){
				/* Remove outliers by removing points outside 3 standard deviations  */
				int length = 0;
				double sum = 0.0,mean = 0.0;
				double standardDeviation = 0.0;
			
				for(int i=0;i<n;i++,curTime += avLength ) {      
					if (curTime > rightTime + avLength) break;
					if (curTime > leftTime - avLength) {
						sum = sum + av[i];
						length++;
						
					}					
				}
				curTime = CurrentOpenData.getInstance().getStartTimeInUS() + avLength/2;
				mean = sum/length;
			
				for(int i=0;i<n;i++,curTime += avLength ) {      
					if (curTime > rightTime + avLength) break;
					if (curTime > leftTime - avLength) {
						standardDeviation = standardDeviation + Math.pow(av[i] - mean, 2);
					}					
				}
				standardDeviation = Math.sqrt(standardDeviation/length);
				curTime = CurrentOpenData.getInstance().getStartTimeInUS() + avLength/2;
				min = mean - 3*standardDeviation;
				max = mean + 3*standardDeviation;					
			}
		
			if (AppSettings.getInstance().getIntPropertyOrToBeSaved(AppSettings.Settings.OUTLIERREMOVAL) == 2){
				/* Remove outliers by removing 1% at the top and bottom */
				double nPoints = ((rightTime - leftTime) / avLength);
				int arrSize = (int) nPoints/100;
				if(arrSize > 500)arrSize = 500;
		
				if (arrSize > 0){
		
					double[] highOnePercent = new double[arrSize];
					double[] lowOnePercent = new double[arrSize];
					// The sorted arrays are seeded with the first arrSize means, and curTime moves
					// past those blocks.
					for (int i=0;i<arrSize;i++){        	
						highOnePercent[i] = av[i];
						lowOnePercent[i] = av[i];
						curTime = curTime + avLength;
					}
					Arrays.sort(lowOnePercent);
					Arrays.sort(highOnePercent);
				
					for (int i = arrSize; i<n; i++,curTime=curTime + avLength){
						if (curTime > rightTime + avLength) break;
			
						double val = av[i];
			
						if (curTime > leftTime - avLength) {
				
							if (val > highOnePercent[0]){
								highOnePercent[0] = val;
								Arrays.sort(highOnePercent);
							}
		
							if (val < lowOnePercent[arrSize-1]){
								lowOnePercent[arrSize-1] = val;
								Arrays.sort(lowOnePercent);
							}
						}
					}
				
					curTime = CurrentOpenData.getInstance().getStartTimeInUS() + avLength/2;
					min = lowOnePercent[arrSize-1];
					max = highOnePercent[0];
				}
				/* 1% mark is before any points in our timeperiod*/
				else if (nPoints > 0){
					max = Double.NEGATIVE_INFINITY;
					min = Double.POSITIVE_INFINITY;		
				
					for(int i=0;i<n;i++,curTime += avLength ) {        
						if (curTime > rightTime + avLength) break;
				
						if (curTime > leftTime - avLength) {
							double newValue = av[i];
			
							if(newValue<min){
								min = newValue;
							}
					
							if(newValue>max){
								max = newValue;
							}
						}
					}			

				}
			}
		
			if (AppSettings.getInstance().getIntPropertyOrToBeSaved(AppSettings.Settings.OUTLIERREMOVAL) == 0){
				/* Just find min and max value without removing outliers */
				max = Double.NEGATIVE_INFINITY;
				min = Double.POSITIVE_INFINITY;

				for(int i=0;i<n;i++,curTime += avLength ) {        
					if (curTime > rightTime + avLength) break;
			
					if (curTime > leftTime - avLength) {					
					
						if(av[i]<min){
							min = av[i];
						}
				
						if(av[i]>max){
							max = av[i];
						}		
					}
				}	
			}
			
			retArray[0] = min;
			retArray[1] = max;
			
			return retArray;
		}
		else
			return null;
		
		
		
	}
	/**
	 * Turns a time in microseconds into a sample offset. Without a tick file this is linear and
	 * may be fractional; for example, startTime 5e6, a 1000 us sample time and time 6.5e6 give
	 * 1500. With ticks it returns a whole offset clamped to the tick file.
	 */
	private double getOffsetFromTime(double time) {
		if (is!=null) {
			long offset = (long) Math.floor((time - this.startTime) / sampleTimeInUS);
			// The sample time in ms may be a fraction, as for sample times under 1000 µs
			double sampleTimeinMS = sampleTimeInUS / 1000.0;
			long oldOffset = offset;
			
			// This local shadows the field and is in ms, which matches the raw tick values read
			// below.
			long startTime = CurrentOpenData.getInstance().getStarts().get(0).getDwClockTick_ms();
			
			try {
				long len = fl / 4;
				if (offset > len-1) offset = len-1;
				if (offset < 0) offset = 0;
				is.seek(offset*4);
				// Reads the tick at the linear guess and converts it to sample units; the gap
				// between that and the guess is the first correction.
				long tick = (long) ((is.readInt() - startTime) / sampleTimeinMS); 
				long diff = tick - offset;
				offset = offset - diff;
				long diff2 = tick - oldOffset;
				// A correction of 100000 samples or more switches to a binary search over the tick
				// file, which needs ticks in ascending order.
				if (Math.abs(diff)>= 100000) {
					// big correction using binary search
					long low = 0;
					long high = len-1;
					long mid = 0;
					while (low <= high)
			        {
			            mid = low + (high - low) / 2;
			            is.seek(mid*4);
			            tick = (long) ((is.readInt() - startTime) / sampleTimeinMS);
			            if (tick == oldOffset) {
			            	offset = mid;
			            	break;
			            }
			            if (tick < oldOffset)
			                low = mid + 1;
			            else
			                high = mid - 1;
			        }
					// Without an exact match, the neighbour closer to the target is chosen,
					// comparing low's overshoot with high's undershoot after both are clamped into
					// the file.
					if (tick != oldOffset) {
						if (low < 0) low = 0;
						if (low > len - 1) low = len-1;
						is.seek(low*4);
						long tick1 = (long) ((is.readInt() - startTime) / sampleTimeinMS);
						if (high <0) high = 0;
						if (high > len - 1) high = len -1;
						is.seek(high*4);
						long tick2 = (long) ((is.readInt() - startTime) / sampleTimeinMS);
						if (tick1 - oldOffset < oldOffset - tick2) {
							offset = low;
						} else {
							offset = high;
						}
					}
					
					System.out.println("binary search bdrawer: "+diff);
				} else {
					// For smaller gaps, it repeatedly reads the tick at the current offset and
					// shifts by its distance from the target. It stops within 1 sample, after 1000
					// steps, or when leaving the file.
					int loopCount = 0;
					while (Math.abs(diff2)>1 && loopCount<1000 && offset >= 0 && offset * 4 < fl) {
						is.seek(offset*4);
						tick = (long) ((is.readInt() - startTime) / sampleTimeinMS); 
						diff2 = tick - oldOffset;
						offset = offset - diff2;
						loopCount++;
					}
					if (loopCount>2) System.out.println("correct ticks bdrawer: "+loopCount+" "+diff);
				}
				
				if (offset<0) offset = 0;
				if (offset>=fl/4) offset = fl/4-1;
				
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			return offset;
		}
		return (time - this.startTime) / sampleTimeInUS;
	}
	
	/**
	 * Returns the cached sample nearest to time, refilling around it at the current decimation
	 * when it is outside the cache. Integer.MAX_VALUE means no value: outside the file, or no
	 * valid cached entry.
	 */
	@Override
	public double getValueAtTime(double time) {
		long offset = Math.round(getOffsetFromTime(time));
		if (offset < lBuffer || offset > rBuffer) {
			refillBuffer(offset,curSkip);
		}
		
		if (totalNumberOfShorts == 0) {
			totalNumberOfShorts = baseFile.length() / 4;

		}
		if (offset < 0 || offset >= totalNumberOfShorts) 
			return Integer.MAX_VALUE;
		// Maps the file offset to a cache index; for example, lBuffer 1000, curSkip 4 and offset
		// 1010 give index 2.
		int bufferOffset = (int) ((offset - lBuffer) / curSkip); 
		if (bufferOffset < 0 || bufferOffset >= nValues) 
			return Integer.MAX_VALUE;
		return buffer[bufferOffset];
	}
	
	/**
	 * Returns interleaved time/value pairs for the cached samples between two times, without
	 * refilling. It returns null if either end lies outside the file or the valid cache.
	 */
	public double[] getValuesBetweenTimes(double lTime, double rTime) {
		
		double lOff = getOffsetFromTime(lTime);
		double rOff = getOffsetFromTime(rTime);
		long loffset = (long) Math.ceil(lOff);
		long roffset = (long) Math.floor(rOff);
		
		if (totalNumberOfShorts == 0) {
			totalNumberOfShorts = baseFile.length() / 4;

		}
		if (loffset < 0 || loffset >= totalNumberOfShorts) return null;
		if (roffset < 0 || roffset >= totalNumberOfShorts) return null;
		int lbO = (int) ((loffset - lBuffer) / curSkip);
		int rbO = (int) ((roffset - lBuffer) / curSkip);
		if (lbO < 0 || lbO >= nValues) return null; 
		if (rbO < 0 || rbO >= nValues) return null; 
		
		int n = 2*(rbO - lbO + 1);
		if (n < 1) return null;
		double[] ret = new double[n];
		for (int i = lbO, ind = 0; i <= rbO; i++, ind++) {
			// The time of each cached point is lTime shifted by its offset distance from lOff,
			// times the sample time.
			ret[ind] = lTime + (((i * curSkip + lBuffer) - lOff) * sampleTimeInUS);
			ind++;
			ret[ind] = buffer[i];
		}
		return ret;
	}

	public boolean isEnabled() {
		return enabled;
	}

	/**
	 * Fills av with the means of consecutive blocks of avLength/sampleTimeInUS samples, read from
	 * the base file in 1,000,000-byte chunks. It returns early, keeping the old av, when a block
	 * would hold fewer than 10 samples.
	 */
	private void recalcAverage() {
	
		if (sampleTimeInUS > avLength/10) return;
		
		FileChannel fc = null;
		FileInputStream fis = null;
		int curIndex = 0;
		try {
			fis = new FileInputStream(baseFile);
			fc = fis.getChannel();
			ByteBuffer bb = ByteBuffer.allocate(1000000);
			IntBuffer sb = bb.asIntBuffer();
			long fs = baseFile.length();
			int nRead = 0;
			int[] buffer = new int[bb.limit()/4];
			double curSum = 0;
			int nInSum = 0;
			int nIn60Sec = (int) (avLength/sampleTimeInUS);		
			// fs counts bytes, 4 a sample
			av = new double[(int) Math.ceil((double) fs / (4 * nIn60Sec))];
			for (long i = 0; i < fs; i += nRead) {
				bb.clear();
				sb.clear();
				nRead = fc.read(bb);
				int nSRead = nRead / 4;
				if (nRead < 1) break;
				sb.get(buffer, 0, nSRead);
				
				for (int j = 0; j < nSRead; j++) {
					curSum += buffer[j];
					nInSum++;
					if (nInSum == nIn60Sec) {
						av[curIndex] = curSum / nInSum;
						curIndex++;
						curSum = 0;
						nInSum = 0;
					}
					
				}
			}

			// A final partial block is averaged over its own count, so in the example above the
			// third mean covers 5000 samples.
			if (nInSum > 0) {
				av[curIndex] = curSum / nInSum;
				curIndex++;
				curSum = 0;
				nInSum = 0;	
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try { 
				if(fc!=null)
					fc.close();
				if(fis!=null)
					fis.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		double curTime = CurrentOpenData.getInstance().getStartTimeInUS() + avLength/2;
		double[] xAr = new double[av.length];		
		for (int i = 0; i < av.length; i++) {
			xAr[i] = curTime + i* avLength;			
		}
		
	}
	
	/**
	 * Loads the cache with nValues samples at decimation skipNeeded, centred on midPoint and
	 * clamped to the file. For example, bufferSize 10000, skip 2 and midPoint 50000 give lPos
	 * 40000, rPos 60000 and nValues 10000. If the needed file is missing, the cache is marked
	 * empty and isCalculating is set instead.
	 */
	private void refillBuffer(long midPoint, int skipNeeded) {
		//Determine point in file (without the skipfactor)
		totalNumberOfShorts = baseFile.length() / 4;
		long lPos = (midPoint -  (skipNeeded * bufferSize / 2));
		if (lPos < 0) lPos = 0;
		long rPos = lPos + (bufferSize * skipNeeded);
		totalNumberOfShorts = baseFile.length() / 4;
		// Near the end of the file, the window is shifted left so it keeps its full width where
		// possible.
		if (rPos >= totalNumberOfShorts) {
			rPos = totalNumberOfShorts -1;
			lPos = rPos - (bufferSize*skipNeeded);
			if (lPos < 0) lPos = 0;
		}
		nValues = (int) ((rPos - lPos) / skipNeeded);
		
		File dataFile;
		File fileTicks;
		
		// Skip 1 reads the base file and its tick file. Other skips read copies in the tmp folder
		// whose name carries the skip, each holding every skip-th sample.
		if (skipNeeded == 1) {
			dataFile = baseFile;
			fileTicks = new File(CurrentOpenData.getInstance().getFilePath(),tickFile+".bin");
		}
		else {
			dataFile = new File(new File(baseFile.getParentFile(),"tmp"),name+".bin-"+skipNeeded);
			fileTicks = new File(new File(baseFile.getParentFile(),"tmp"),tickFile+".bin-"+skipNeeded);
		}

		if (dataFile.exists()) {
			// Is the requested data available?
			FileChannel fc = null;
			FileInputStream fis = null;
			try {
				fis = new FileInputStream(dataFile);
				fc = fis.getChannel();
				bb.clear();
				// The limit stops the read at exactly nValues ints.
				bb.limit(4*nValues);
				
				// A decimated file holds one entry per skip samples, so entry lPos/skip starts at
				// byte 4 times that; for example, lPos 40000 with skip 2 starts at byte 80000.
				fc.read(bb, (long) (4.0*Math.floor(lPos/skipNeeded)));
				// The int view keeps its own position; clearing it makes the copy start at the
				// first byte read.
				buff.clear();
				fc.close();fis.close();
				// Fill buffer
				buff.get(buffer,0,nValues);

				// Invert data by multiplying all datapoints with -1
				if (isInvert()) {
					for (int i = 0; i < nValues; i++)
						buffer[i] *= -1;
				}
				// Are there tick values for this channel?
				if (fileTicks.exists()) {
					fis = new FileInputStream(fileTicks);
					fc = fis.getChannel();
					bb.clear();
					bb.limit(4*nValues);						
					
					fc.read(bb, (long) (4.0*Math.floor(lPos/skipNeeded)));
					buff.clear();
					
					buff.get(ticks,0,nValues);
					useTicks = true;
					
				} else {
					useTicks = false;
				}

			} catch (IOException e) {
				
			} finally {
				try { 
					if(fc!=null)
						fc.close();
					if(fis!=null)
						fis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			// The cache bounds are updated only after a read attempt, so callers compute indices
			// against the new window.
			isCalculating = false;
			curSkip = skipNeeded;
			lBuffer = lPos;
			rBuffer = rPos;
			if (lPos < lBuffer || rPos > rBuffer)
				System.out.println("Problem refill buffer BinaryDataDrawer");
		} else {
			// Data file not available (yet)
			for (int i = 0; i < nValues; i++)
				buffer[i] = Integer.MIN_VALUE;
			isCalculating = true;
			curSkip = 1;
			lBuffer = -1;
			rBuffer = -1;
			nValues = 0;
		}
	}
	
	public void setAvColor(Color col) {
		avColor = col;
	}
	
	/**
	 * Recomputes the block means at once and repaints when the drawer is attached to a graph.
	 */
	public void setAvLength(double newLength) {
		
		avLength = newLength;
		recalcAverage();
		if (graph != null) {
			graph.repaint();
		}
	}

	public void setClipAtZero(boolean clip) {
		
		clipAtZero = clip;
	}
	
	/**
	 * Means are recomputed only when enabling; disabling keeps the old av array.
	 */
	public void setDrawAv(boolean drawAv) {
		
		this.drawAv = drawAv;
		if (drawAv)
			recalcAverage();
	}
	
	public void setDrawRaw(boolean drawRaw) {
		this.drawRaw = drawRaw;
	}
	
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
	
	public boolean isInvert() {
		return invert;
	}

	/**
	 * Applies only to samples loaded by later refills; the current cache keeps its sign.
	 */
	public void setInvert(boolean invert) {
		this.invert = invert;
	}

	/**
	 * Delegates to the BinaryFile opened on the same channel name; the shared cache is not used
	 * here.
	 */
	@Override
	public double getAverageBetweenTimes(double lTime, double rTime) {
		return bf.getAverageBetweenTimes(lTime, rTime);
	}
	@Override
	public double getStdDevBetweenTimes(double lTime, double rTime) {
		return bf.getStdDevBetweenTimes(lTime, rTime);
	}
	
}
