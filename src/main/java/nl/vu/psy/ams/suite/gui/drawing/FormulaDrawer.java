/*
 * Plots a channel whose values come from a per-channel formula applied to raw 4-byte big-endian
 * integers in the recording's .bin file, and answers bounds, mean and standard deviation queries
 * over a time span. Every entry point converts axis times to sample offsets with getOffsetFromTime
 * and clamps them to the file. It then picks a power-of-two stride that keeps the point count near
 * maxDisplayPoints, and calls refillBuffer when the cached window or stride no longer fits.
 * refillBuffer reads raw, companion and tick samples for one window, and calcValues turns them
 * into the shared values array that all readers index. The tick RandomAccessFile is opened in the
 * constructor and is released by close.
 */
package nl.vu.psy.ams.suite.gui.drawing;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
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
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import net.objecthunter.exp4j.Expression;
import net.objecthunter.exp4j.ExpressionBuilder;

import nl.vu.psy.ams.suite.data.CurrentOpenData;
import nl.vu.psy.ams.suite.data.structures.file7fs.Ams7fsChannelInfo;
import nl.vu.psy.ams.suite.gui.axes.YAxis;
import nl.vu.psy.ams.suite.main.AppSettings;
import nl.vu.psy.ams.suite.tools.Utils;

public class FormulaDrawer extends DataDrawer implements AutoCloseable {

	/**
	 * Formula results for the cached window, indexed like buffer: element i holds the sample at
	 * file offset lBuffer + i * curSkip.
	 */
	double[] values;

	private int bufferSize;
	private int maxDisplayPoints;
	/**
	 * Sample-offset range covered by the cached window. -1 marks that nothing is loaded, so any
	 * view fails the containment test and triggers a refill.
	 */
	private long lBuffer;
	private long rBuffer;
	/**
	 * Microseconds per stored sample: the header sample time multiplied by the channel divider,
	 * e.g. 500 µs times a divider of 4 gives 2000.
	 */
	private long sampleTimeInUS;
	private int nValues;
	/**
	 * Clock tick of the first recording start, kept in microseconds so it can be subtracted from
	 * axis times directly.
	 */
	private long startTime;
	/**
	 * Count of 4-byte integers in the data file, so it counts samples. A value of 0 is re-read
	 * from the file length by each entry point.
	 */
	private long totalNumberOfShorts;
	private File baseFile;
	/**
	 * Stride of the cached window. -1 never equals a computed stride, so the first query always
	 * refills.
	 */
	private int curSkip;
	/**
	 * Stays true until a window is loaded from an existing file. While it is true, drawing shows a
	 * placeholder and queries return null or NaN.
	 */
	private boolean isCalculating = true;
	Ams7fsChannelInfo chan;
	private long lOffset;
	private long rOffset;
	private int[] buffer;
	/**
	 * Clock ticks in milliseconds for each cached sample, read from the channel's tick file; they
	 * take effect only once useTicks is set.
	 */
	private int[] ticks;
	private ByteBuffer bb;
	private IntBuffer buff;
	private YAxis yAxis;
	private boolean useTicks = false;
	private boolean isFiltered = false;
	private String tickFile;

	/**
	 * Open handle on the full-resolution tick file, with fl its length in bytes; getOffsetFromTime
	 * uses both to map times to sample offsets.
	 */
	private RandomAccessFile is = null;
	private long fl = 0;

	/**
	 * Reads the sample file named after the channel itself. Settings and channel metadata come
	 * from the AppSettings and CurrentOpenData singletons, so a recording must already be open.
	 */
	public FormulaDrawer(String name, YAxis yAxis) {
		super(name,yAxis);
		bufferSize = AppSettings.getInstance().getIntProperty(AppSettings.Settings.BINARYBUFFERSIZE);
		maxDisplayPoints = AppSettings.getInstance().getIntProperty(
				AppSettings.Settings.MAXDISPLAYPOINTS);
		buffer = new int[bufferSize];
		values = new double[bufferSize];
		ticks = new int[bufferSize];
		lBuffer = -1;
		rBuffer = -1;

		sampleTimeInUS = (int) CurrentOpenData.getInstance().getFileHeader().getDwSampleTime_us();
		try {
			chan = CurrentOpenData.getInstance().getChannelInfoFromID(name);
			sampleTimeInUS *= CurrentOpenData.getInstance().getChannelInfoFromID(name)
					.getDwDivider();
			tickFile = chan.getTickFile();
		} catch (Exception e1) {
			e1.printStackTrace();
		}

		// Milliseconds to microseconds, matching the units of axis times and sampleTimeInUS.
		startTime = 1000L * CurrentOpenData.getInstance().getStarts().get(0).getDwClockTick_ms();

		baseFile = new File(CurrentOpenData.getInstance().getFilePath(), name + ".bin");

		totalNumberOfShorts = baseFile.length() / 4;
		
		curSkip = -1;
		
		// Direct staging buffer of bufferSize ints. buff is an int view over the same memory, so
		// bytes read into bb are taken out through buff in the buffer's default big-endian order.
		bb = ByteBuffer.allocateDirect(bufferSize * 4);
		buff = bb.asIntBuffer();
		
		this.yAxis = yAxis;
		
		try {
			is = new RandomAccessFile(new File(CurrentOpenData.getInstance().getFilePath(), tickFile + ".bin"), "r");
			fl = is.length();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Variant for a filtered channel: values come from the file of baseName, while name still
	 * selects the channel metadata and tick file.
	 */
	public FormulaDrawer(String name, String baseName, YAxis yAxis, Color color) {
		super(name,yAxis,color);
		bufferSize = AppSettings.getInstance().getIntProperty(AppSettings.Settings.BINARYBUFFERSIZE);
		maxDisplayPoints = AppSettings.getInstance().getIntProperty(
				AppSettings.Settings.MAXDISPLAYPOINTS);
		buffer = new int[bufferSize];
		values = new double[bufferSize];
		ticks = new int[bufferSize];
		lBuffer = -1;
		rBuffer = -1;

		sampleTimeInUS = (int) CurrentOpenData.getInstance().getFileHeader().getDwSampleTime_us();
		try {
			chan = CurrentOpenData.getInstance().getChannelInfoFromID(name);
			sampleTimeInUS *= CurrentOpenData.getInstance().getChannelInfoFromID(name)
					.getDwDivider();
			tickFile = chan.getTickFile();
		} catch (Exception e1) {
			e1.printStackTrace();
		}

		startTime = 1000L * CurrentOpenData.getInstance().getStarts().get(0).getDwClockTick_ms();

		baseFile = new File(CurrentOpenData.getInstance().getFilePath(), baseName + ".bin");
		// Makes refillBuffer pair P_sc samples with FILTT_sc instead of T_sc.
		isFiltered = true;

		totalNumberOfShorts = baseFile.length() / 4;
		curSkip = -1;

		bb = ByteBuffer.allocateDirect(bufferSize * 4);
		buff = bb.asIntBuffer();
		
		this.yAxis = yAxis;
		
		try {
			is = new RandomAccessFile(new File(CurrentOpenData.getInstance().getFilePath(), tickFile + ".bin"), "r");
			fl = is.length();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void close() throws Exception {
		is.close();
	}

	@Override
	public void drawData(final Graphics2D g) {

		double leftTime = graph.getxAxis().getLeftTime();
		double rightTime = graph.getxAxis().getRightTime();

		// Without ticks these offsets stay fractional, so the transform below can place the view
		// edges between samples.
		double leftOffset = getOffsetFromTime(leftTime);
		double rightOffset = getOffsetFromTime(rightTime);

		lOffset = (long) (Math.floor(leftOffset));
		// Floor on the left and ceiling plus one on the right make the loaded span cover both
		// fractional edges.
		rOffset = 1 + (long) (Math.ceil(rightOffset));

		if (totalNumberOfShorts == 0L) {
			totalNumberOfShorts = baseFile.length() / 4;
		}

		if (lOffset < 0L)
			lOffset = 0L;
		// Clamping to the file may leave an empty or inverted span, e.g. a view lying entirely
		// past the end, and then nothing is drawn.
		if (rOffset >= totalNumberOfShorts)
			rOffset = totalNumberOfShorts - 1L;

		if (lOffset >= rOffset) {
			return;
		}

		int w = graph.getWidth();
		int h = graph.getHeight();

		// Maps (sample offset, value) to pixels. The translation applies first, so leftOffset
		// lands at x = 0 and the top axis value at y = 0, and the negative y scale puts the bottom
		// value at y = h.
		AffineTransform at = new AffineTransform();

		at.scale(w / (rightOffset - leftOffset),
				-h / (yAxis.getTopValue() - yAxis.getBottomValue()));
		at.translate(-leftOffset, -yAxis.getTopValue());

		Color oldColor = g.getColor();
		g.setColor(color);

		long nShorts = (rOffset - lOffset);

		// The stride grows with the span so that roughly maxDisplayPoints points are plotted. A
		// result of 0 is raised to 1 because curSkip later divides offsets.
		int skipNeeded = Utils.GetNextPowerOfTwo((int) (nShorts / maxDisplayPoints));

		if (skipNeeded == 0)
			skipNeeded = 1;

		// A refill centres a new window on the view's midpoint, so panning within the cached span
		// reuses the loaded values.
		if (lOffset < lBuffer || rOffset > rBuffer || skipNeeded != curSkip) {
			refillBuffer((rOffset + lOffset) / 2, skipNeeded);
		}

		// No file exists yet for the needed stride, so a centred notice replaces the plot.
		if (isCalculating) {
			g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
				        RenderingHints.VALUE_TEXT_ANTIALIAS_ON);

			String s = "Calculating...";
			Font font = new Font("Arial", Font.BOLD, 20);
			g.setFont(font);
			FontMetrics met = g.getFontMetrics();
			Rectangle2D bounds = met.getStringBounds(s, g);
			g.drawString(s,
					(float) ((graph.getWidth() / 2.0) - (bounds.getWidth() / 2.0)),
					(float) ((graph.getHeight() / 2.0 + bounds.getHeight() / 3.0)));
			return;
		}

		// Index of the view's left edge in the cached window, in stride units.
		int curOffset = (int) ((lOffset - lBuffer) / curSkip);

		int nPoints = (int) (nShorts / curSkip);

		Path2D.Double path = new Path2D.Double(Path2D.WIND_EVEN_ODD, nPoints);

		long curFileOffset = lOffset;

		long prevTick = 0;
		// With ticks, each point's x position follows its recorded clock tick converted to a
		// sample offset, so gaps in the recording show as longer segments instead of an even
		// stride.
		if (useTicks) {
			prevTick = (ticks[curOffset] * 1000L - startTime)
					/ sampleTimeInUS;
		}

		path.moveTo(curFileOffset, values[curOffset]);

		for (int i = 1; i < nPoints; i++) {
			curOffset++;
			// Near the file end the window can hold fewer values than the view asks for.
			if (curOffset >= nValues) {
				break;
			}

			if (useTicks) {
				long curTick = (ticks[curOffset] * 1000L - startTime)
						/ sampleTimeInUS;
				curFileOffset += (curTick - prevTick);
				prevTick = curTick;
			} else {
				curFileOffset += curSkip;
			}

			path.lineTo(curFileOffset, values[curOffset]);
		}

		path.transform(at);
		g.draw(path);

		g.setColor(oldColor);
	}

	@Override
	public double[] getBounds() {
		// Returns {min, max} for the visible span under the OUTLIERREMOVAL setting. It returns
		// null when the span is empty or no data file exists for the stride. It refills the shared
		// window exactly as drawData does. A setting other than 0, 1 or 2 leaves the infinite
		// defaults.
		double[] retArray = new double[2];

		double leftTime = graph.getxAxis().getLeftTime();
		double rightTime = graph.getxAxis().getRightTime();

		double leftOffset = getOffsetFromTime(leftTime);
		double rightOffset = getOffsetFromTime(rightTime);

		long lOffset = (long) (Math.floor(leftOffset));
		long rOffset = 1 + (long) (Math.ceil(rightOffset));

		if (totalNumberOfShorts == 0L) {
			totalNumberOfShorts = baseFile.length() / 4;
		}

		if (lOffset < 0L)
			lOffset = 0L;
		if (rOffset >= totalNumberOfShorts)
			rOffset = totalNumberOfShorts - 1L;

		if (lOffset >= rOffset) {
			return null;
		}

		long nShorts = (rOffset - lOffset);

		int skipNeeded = Utils.GetNextPowerOfTwo((int) (nShorts / maxDisplayPoints));

		if (skipNeeded == 0)
			skipNeeded = 1;

		if (lOffset < lBuffer || rOffset > rBuffer || skipNeeded != curSkip) {
			refillBuffer((rOffset + lOffset) / 2, skipNeeded);
		}

		if (isCalculating) {
			return null;
		}

		int lBufferOffset = (int) ((lOffset - lBuffer) / curSkip);
		int nPoints = (int) (nShorts / curSkip);

		int curOffset = lBufferOffset;

		double min = Double.NEGATIVE_INFINITY;
		double max = Double.POSITIVE_INFINITY;

		// Mode 1: bounds at mean +/- 3 standard deviations
		if (AppSettings.getInstance().getIntPropertyOrToBeSaved(AppSettings.Settings.OUTLIERREMOVAL) == 1) {

			int i = 0;

			int length = 0;
			double sum = 0;
			double standardDeviation = 0;

			for (i = 0; i < nPoints && curOffset < bufferSize; i++) {
				sum += values[curOffset];
				length++;
				curOffset++;
			}

			curOffset = lBufferOffset;

			// Population statistics: the squared deviations are divided by the count, not by the
			// count minus one. With no point inside the buffer the count is 0 and the mean is NaN.
			double mean = sum / length;

			for (i = 0; i < nPoints && curOffset < bufferSize; i++) {
				standardDeviation += Math.pow(values[curOffset] - mean, 2);
				curOffset++;
			}

			standardDeviation = Math.sqrt(standardDeviation / length);

			curOffset = lBufferOffset;

			min = mean - 3 * standardDeviation;
			max = mean + 3 * standardDeviation;
		}

		// Mode 2: ignore the highest and lowest percent of the values
		if (AppSettings.getInstance().getIntPropertyOrToBeSaved(AppSettings.Settings.OUTLIERREMOVAL) == 2) {

			// Tracks the arrSize largest and smallest values, where arrSize is one percent of the
			// points capped at 500. Under 100 points arrSize is 0, and the infinite defaults
			// remain.
			int arrSize = nPoints / 100;
			if (arrSize > 500)
				arrSize = 500;

			if (arrSize > 0) {
				double[] highOnePercent = new double[arrSize];
				double[] lowOnePercent = new double[arrSize];

				for (int i = 0; i < arrSize; i++) {
					highOnePercent[i] = values[curOffset];
					lowOnePercent[i] = values[curOffset];
					curOffset++;
				}

				Arrays.sort(lowOnePercent);
				Arrays.sort(highOnePercent);

				int i = arrSize;

				while (i < nPoints && curOffset < bufferSize) {

					double val = values[curOffset];

					// highOnePercent stays sorted ascending, so element 0 is the smallest of the
					// kept large values and is replaced when a larger value arrives. lowOnePercent
					// mirrors this at its last element.
					if (val > highOnePercent[0]) {
						highOnePercent[0] = val;
						Arrays.sort(highOnePercent);
					}
					if (val < lowOnePercent[arrSize - 1]) {
						lowOnePercent[arrSize - 1] = val;
						Arrays.sort(lowOnePercent);
					}
					i++;
					curOffset++;
				}

				curOffset = lBufferOffset;

				// E.g. 20000 points give arrSize 200: min is the 200th smallest value and max is
				// the 200th largest.
				min = lowOnePercent[arrSize - 1];
				max = highOnePercent[0];
			}
		}

		// Mode 0 takes the plain extremes over every visible point.
		if (AppSettings.getInstance().getIntPropertyOrToBeSaved(AppSettings.Settings.OUTLIERREMOVAL) == 0) {
			max = Double.NEGATIVE_INFINITY;
			min = Double.POSITIVE_INFINITY;

			curOffset = lBufferOffset;

			for (int i = 0; i < nPoints; i++) {
				double newValue = values[curOffset];
				if (newValue < min)
					min = newValue;
				if (newValue > max)
					max = newValue;

				curOffset++;
			}
		}

		retArray[0] = min;
		retArray[1] = max;

		return retArray;
	}

	/**
	 * Converts an axis time in µs to a sample offset. Without ticks it is the linear fractional
	 * value. With ticks it becomes a whole offset whose recorded tick matches the time, found by
	 * reading the tick file through is. The linear guess (time - startTime) / sampleTimeInUS is
	 * the starting point, e.g. 250 when time is 250000 µs after the start at 1000 µs per sample.
	 */
	private double getOffsetFromTime(double time) {
		if (useTicks) {
			long offset = (long) (Math
					.floor((time - startTime) / sampleTimeInUS));
			// In milliseconds, a fraction for a sample period under 1000 µs.
			double sampleTimeinMS = sampleTimeInUS / 1000.0;

			long oldOffset = offset;

			// This local shadows the field and is in milliseconds, the unit of the stored ticks.
			long startTime = CurrentOpenData.getInstance().getStarts().get(0).getDwClockTick_ms();
			try {
				long len = fl / 4;
				if (offset > len - 1)
					offset = len - 1;

				if (offset < 0)
					offset = 0;

				is.seek(4 * offset);

				// The tick at the guessed offset, expressed in sample periods from the start. diff
				// is how far that sample's real time lies from the guess: e.g. a tick of 260 at
				// offset 250 gives diff 10 and moves the guess to 240.
				long tick = (long) ((is.readInt() - startTime) / sampleTimeinMS);
				long diff = tick - offset;

				offset -= diff;
				long diff2 = tick - oldOffset;

				// Large deviations are resolved by a binary search over the tick file,
				// small ones by iterative correction
				if (Math.abs(diff) >= 100000) {
					long low = 0;
					long high = len - 1;

					long mid = 0;

					// Looks for the index whose converted tick equals the linear estimate
					// oldOffset. The search relies on ticks increasing along the file.
					while (low <= high) {
						mid = low + ((high - low) / 2);
						is.seek(4 * mid);

						tick = (long) ((is.readInt() - startTime) / sampleTimeinMS);

						if (tick == oldOffset) {
							offset = mid;
							break;
						} else if (tick < oldOffset) {
							low = mid + 1;
						} else {
							high = mid - 1;
						}
					}

					// Without an exact match, low and high bracket the estimate. Both are clamped
					// into the file, and the one whose tick lies nearer is taken.
					if (tick != oldOffset) {
						if (low < 0)
							low = 0;
						if (low > len - 1)
							low = len - 1;
						is.seek(4 * low);
						long tick1 = (long) ((is.readInt() - startTime) / sampleTimeinMS);
						if (high < 0)
							high = 0;
						if (high > len - 1)
							high = len - 1;
						is.seek(4 * high);
						long tick2 = (long) ((is.readInt() - startTime) / sampleTimeinMS);

						if ((tick1 - oldOffset) < (oldOffset - tick2)) {
							offset = low;
						} else {
							offset = high;
						}

					}

					System.out.println("binary search fdrawer: " + diff);
				} else {
					int loopCount = 0;

					// Each pass re-reads the tick at the current offset and shifts by its
					// remaining distance from the estimate. It stops within sampleTimeinMS, after
					// 1000 passes, or when the offset leaves the file.
					while (Math.abs(diff2) > sampleTimeinMS && loopCount < 1000
							&& offset >= 0 && 4 * offset < fl) {
						is.seek(4 * offset);
						tick = (long) ((is.readInt() - startTime) / sampleTimeinMS);

						diff2 = tick - oldOffset;
						offset -= diff2;

						loopCount++;
					}

					if (loopCount > 2) {
						System.out.println("correct ticks fdrawer: " + loopCount + " " + diff);
					}

				}

				// Corrections can overshoot either end, so the result is clamped to a valid tick
				// index.
				if (offset < 0)
					offset = 0;
				if (offset >= fl / 4) {
					offset = fl / 4 - 1;
				}
			} catch (IOException e) {
				e.printStackTrace();
			}

			return offset;
		}

		// Linear mapping, used until refillBuffer has loaded a tick file.
		return (time - startTime) / sampleTimeInUS;
	}

	/**
	 * Loads up to bufferSize samples at stride skipNeeded centred on midPoint, computes their
	 * formula values and records the window. It is the only method that sets lBuffer, rBuffer,
	 * curSkip and isCalculating, so every caller checks isCalculating after calling it.
	 */
	private void refillBuffer(long midPoint, int skipNeeded) {
		if (totalNumberOfShorts == 0L) {
			totalNumberOfShorts = baseFile.length() / 4;
		}

		// E.g. bufferSize 10000, stride 4 and midpoint 100000 give lPos 80000, rPos 120000 and
		// 10000 values.
		long lPos = midPoint - (skipNeeded * bufferSize) / 2;
		if (lPos < 0)
			lPos = 0;
		long rPos = lPos + skipNeeded * bufferSize;

		// Near the end of the file the window is shifted left to keep its full width, and clamped
		// at 0 if the file is shorter than a window.
		if (rPos >= totalNumberOfShorts) {
			rPos = totalNumberOfShorts - 1;
			lPos = rPos - bufferSize * skipNeeded;
			if (lPos < 0)
				lPos = 0;
		}

		nValues = (int) ((rPos - lPos) / skipNeeded);

		File dataFile;
		File fileTicks;
		File fileT;

		// Stride 1 reads the full-resolution files. Larger strides read downsampled copies in tmp
		// named with a -<stride> suffix, where entry j stands for sample j * stride.
		if (skipNeeded == 1) {
			dataFile = baseFile;
			fileTicks = new File(CurrentOpenData.getInstance().getFilePath(), tickFile + ".bin");
			if (isFiltered) {
				fileT = new File(CurrentOpenData.getInstance().getFilePath(), "FILTT_sc.bin");
			} else {
				fileT = new File(CurrentOpenData.getInstance().getFilePath(), "T_sc.bin");
			}
		} else {
			dataFile = new File(new File(baseFile.getParentFile(), "tmp"),
					this.name + ".bin-" + skipNeeded);

			fileTicks = new File(new File(baseFile.getParentFile(), "tmp"), tickFile
					+ ".bin-" + skipNeeded);

			if (isFiltered) {
				fileT = new File(new File(baseFile.getParentFile(), "tmp"),
						"FILTT_sc.bin-" + skipNeeded);
			} else {
				fileT = new File(new File(baseFile.getParentFile(), "tmp"),
						"T_sc.bin-" + skipNeeded);
			}
		}

		if (dataFile.exists()) {

			FileChannel fc = null;
			FileInputStream fis = null;

			try {
				fis = new FileInputStream(dataFile);
				fc = fis.getChannel();

				// The limit caps the read at nValues ints. The file position is the window start
				// divided by the stride, in bytes.
				bb.clear();
				bb.limit(4 * nValues);
				fc.read(bb, (long) (4 * Math.floor(lPos / skipNeeded)));

				// buff shares bb's memory but keeps its own position, so it is rewound before
				// copying out the ints just read.
				buff.clear();

				fc.close();
				fis.close();

				buff.get(buffer, 0, nValues);

				// For channels other than P_sc this array stays all zeros, and calcValues ignores
				// it.
				int[] bufferT = new int[bufferSize];

				if (chan.getSzID().equals("P_sc") && fileT.exists()) {
					fis = new FileInputStream(fileT);
					fc = fis.getChannel();

					bb.clear();
					bb.limit(4 * nValues);
					fc.read(bb, (long) (4 * Math.floor(lPos / skipNeeded)));

					buff.clear();
					buff.get(bufferT, 0, nValues);

					fc.close();
					fis.close();
				}

				calcValues(bufferT);

				// Finding a tick file switches drawing and time conversion to tick-based positions
				// from then on; useTicks is never cleared.
				if (fileTicks.exists()) {

					fis = new FileInputStream(fileTicks);
					fc = fis.getChannel();

					bb.clear();
					bb.limit(4 * nValues);
					fc.read(bb, (long) (4 * Math.floor(lPos / skipNeeded)));

					buff.clear();
					buff.get(ticks, 0, nValues);

					useTicks = true;

				}

			} catch (IOException e) {

			} finally {
				try {
					if (fc != null)
						fc.close();
					if (fis != null)
						fis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			// Recording the new span and stride lets later queries within it reuse this window.
			isCalculating = false;
			curSkip = skipNeeded;

			lBuffer = lPos;
			rBuffer = rPos;
		} else {
			// No file for this stride yet: the window is reset so the next query tries again, and
			// callers see isCalculating.
			for (int i = 0; i < nValues; i++) {
				buffer[i] = Integer.MIN_VALUE;
			}

			isCalculating = true;
			curSkip = 1;

			lBuffer = -1;
			rBuffer = -1;
		}
	}

	/**
	 * Evaluates the channel formula for every slot of buffer into values, over the full bufferSize
	 * even when fewer slots were read. The formula sees the channel constants plus one input named
	 * after the channel. P_sc samples are scaled by their slope and paired with slope-scaled T_sc
	 * samples from bufferT. SCL takes raw counts under the name ch4, and other channels take
	 * slope-scaled samples.
	 */
	public void calcValues(int[] bufferT) {
		Set<String> variables = new HashSet<String>(chan.getConstants().keySet());
		
		if (chan.getSzID().equals("SCL")) {
			variables.add("ch4");
		} else {
			variables.add(chan.getSzID());
		}

		if (chan.getSzID().equals("P_sc")) {
			variables.add("T_sc");
		}

		// Declaring every name before build lets exp4j accept them in the formula. The constants
		// are bound once, and only the inputs change per sample.
		Expression e = new ExpressionBuilder(chan.getFormula()).variables(variables).build()
				.setVariables(chan.getConstants());

		if (chan.getSzID().equals("P_sc")) {
			try {
				Ams7fsChannelInfo chanT = CurrentOpenData.getInstance().getChannelInfoFromID(
						"T_sc");
				for (int i = 0; i < bufferSize; i++) {
					double val = buffer[i] * chan.getRealSlope();
					double valT = bufferT[i] * chanT.getRealSlope();
					e.setVariable("P_sc", val);
					e.setVariable("T_sc", valT);
					values[i] = e.evaluate();
				}
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		} else if (chan.getSzID().equals("SCL")) {
			for (int i = 0; i < bufferSize; i++) {
				double val = buffer[i];
				e.setVariable("ch4", val);
				values[i] = e.evaluate();
			}
			
		} else {
			for (int i = 0; i < bufferSize; i++) {
				double val = buffer[i] * chan.getRealSlope();
				e.setVariable(chan.getSzID(), val);
				values[i] = e.evaluate();
			}
		}
	}

	/**
	 * Recomputes values for the whole data file at once, replacing bb, buff, buffer and values
	 * with arrays sized to the file. A missing file yields Integer.MIN_VALUE inputs. It leaves the
	 * window fields untouched, and P_sc always pairs with T_sc.bin.
	 */
	public void resetValues() {
		int nValues = (int) (baseFile.length() / 4);

		Set<String> variables = new HashSet<String>(chan.getConstants().keySet());
		// SCL formulas name their input ch4, as in calcValues
		variables.add(chan.getSzID().equals("SCL") ? "ch4" : chan.getSzID());

		if (chan.getSzID().equals("P_sc")) {
			variables.add("T_sc");
		}

		Expression e = new ExpressionBuilder(chan.getFormula()).variables(variables).build()
				.setVariables(chan.getConstants());

		bb = ByteBuffer.allocateDirect(nValues * 4);
		buff = bb.asIntBuffer();

		buffer = new int[nValues];
		values = new double[nValues];

		if (baseFile.exists()) {

			FileChannel fc = null;
			FileInputStream fis = null;

			try {
				fis = new FileInputStream(baseFile);
				fc = fis.getChannel();

				bb.clear();
				bb.limit(4 * nValues);
				fc.read(bb, 0);

				buff.clear();
				buff.get(buffer, 0, nValues);

			} catch (IOException e2) {

			} finally {
				try {
					if (fc != null)
						fc.close();
					if (fis != null)
						fis.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
		} else {
			for (int i = 0; i < nValues; i++) {
				buffer[i] = Integer.MIN_VALUE;
			}
		}

		if (chan.getSzID().equals("P_sc")) {
			File fileT = new File(CurrentOpenData.getInstance().getFilePath(), "T_sc.bin");
			bb.clear();
			int[] bufferT = new int[nValues];

			// values is allocated again here, and the P_sc results below fill the new array.
			values = new double[nValues];

			if (fileT.exists()) {
				FileChannel fc = null;
				FileInputStream fis = null;

				try {
					fis = new FileInputStream(fileT);
					fc = fis.getChannel();

					bb.clear();
					bb.limit(4 * nValues);
					fc.read(bb, 0);

					buff.clear();
					buff.get(bufferT, 0, nValues);

				} catch (IOException e2) {

				} finally {
					try {
						if (fc != null)
							fc.close();
						if (fis != null)
							fis.close();
					} catch (IOException f) {
						f.printStackTrace();
					}
				}

			} else {
				for (int i = 0; i < nValues; i++) {
					bufferT[i] = Integer.MIN_VALUE;
				}
			}

			try {
				Ams7fsChannelInfo chanT = CurrentOpenData.getInstance().getChannelInfoFromID(
						"T_sc");

				for (int i = 0; i < nValues; i++) {
					double val = buffer[i] * chan.getRealSlope();
					double valT = bufferT[i] * chanT.getRealSlope();
					e.setVariable("P_sc", val);
					e.setVariable("T_sc", valT);
					values[i] = e.evaluate();
				}
			} catch (Exception e1) {
				e1.printStackTrace();
			}

		} else if (chan.getSzID().equals("SCL")) {
			// the raw count, without the channel slope, as in calcValues
			for (int i = 0; i < nValues; i++) {
				double val = buffer[i];
				e.setVariable("ch4", val);
				values[i] = e.evaluate();
			}
		} else {
			for (int i = 0; i < nValues; i++) {
				double val = buffer[i] * chan.getRealSlope();
				e.setVariable(chan.getSzID(), val);
				values[i] = e.evaluate();
			}
		}
	}

	@Override
	public double getAverageBetweenTimes(double lTime, double rTime) {
		double leftOffset = getOffsetFromTime(lTime);
		double rightOffset = getOffsetFromTime(rTime);

		long lOffset = (long) (Math.floor(leftOffset));
		long rOffset = 1 + (long) (Math.ceil(rightOffset));

		if (totalNumberOfShorts == 0L) {
			totalNumberOfShorts = baseFile.length() / 4;
		}

		if (lOffset < 0L)
			lOffset = 0L;
		if (rOffset >= totalNumberOfShorts)
			rOffset = totalNumberOfShorts - 1L;

		if (lOffset >= rOffset) {
			return Double.NaN;
		}

		long nShorts = (rOffset - lOffset);

		int skipNeeded = Utils.GetNextPowerOfTwo((int) (nShorts / maxDisplayPoints));

		if (skipNeeded == 0)
			skipNeeded = 1;

		if (lOffset < lBuffer || rOffset > rBuffer || skipNeeded != curSkip) {
			refillBuffer((rOffset + lOffset) / 2, skipNeeded);
		}

		// Nothing is loaded while the downsampled file for this stride is absent.
		if (isCalculating) {
			return Double.NaN;
		}

		int lBufferOffset = (int) ((lOffset - lBuffer) / curSkip);
		int nPoints = (int) (nShorts / curSkip);

		int curOffset = lBufferOffset;

		double av = 0;
		long nvals = 0;

		for (int i = 0; i < nPoints; i++) {
			double val = values[curOffset];
			av += val;
			nvals++;
			curOffset++;
		}

		// With no points the division is 0/0 and gives NaN.
		return av / nvals;
	}

	@Override
	public double getStdDevBetweenTimes(double lTime, double rTime) {
		double leftOffset = getOffsetFromTime(lTime);
		double rightOffset = getOffsetFromTime(rTime);

		long lOffset = (long) (Math.floor(leftOffset));
		long rOffset = 1 + (long) (Math.ceil(rightOffset));

		if (totalNumberOfShorts == 0L) {
			totalNumberOfShorts = baseFile.length() / 4;
		}

		if (lOffset < 0L)
			lOffset = 0L;
		if (rOffset >= totalNumberOfShorts)
			rOffset = totalNumberOfShorts - 1L;

		if (lOffset >= rOffset) {
			return Double.NaN;
		}

		long nShorts = (rOffset - lOffset);

		int skipNeeded = Utils.GetNextPowerOfTwo((int) (nShorts / maxDisplayPoints));

		if (skipNeeded == 0)
			skipNeeded = 1;

		if (lOffset < lBuffer || rOffset > rBuffer || skipNeeded != curSkip) {
			refillBuffer((rOffset + lOffset) / 2, skipNeeded);
		}

		// Nothing is loaded while the downsampled file for this stride is absent.
		if (isCalculating) {
			return Double.NaN;
		}

		int lBufferOffset = (int) ((lOffset - lBuffer) / curSkip);
		int nPoints = (int) (nShorts / curSkip);

		int curOffset = lBufferOffset;

		// Running mean and variance (Welford)
		double m = 0.0;
		double s = 0.0;
		double tmpM = 0.0;
		// k runs one ahead of the count, so after n points it is n + 1 and k - 2 below equals n -
		// 1, which gives the sample standard deviation. E.g. values 2 and 4 give m = 3, s = 2 and
		// a result of sqrt(2).
		int k = 1;
		for (int i = 0; i < nPoints; i++) {
			double val = values[curOffset];
			
			double realVal = (double)val;
			tmpM = m;
			m += (realVal - tmpM) / k;
			s += (realVal - tmpM) * (realVal - m);
			k += 1;
			
			curOffset++;
		}

		// k stays 1 only when no point was visited, and -1 then signals no data. A single point
		// makes k - 2 zero.
		if (k < 2)
			return -1;

		return Math.sqrt((s / (k - 2)));
	}

}
