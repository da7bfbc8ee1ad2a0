package nl.vu.psy.ams.suite.data.qrs;

import java.util.ArrayList;

import nl.vu.psy.ams.suite.data.files.BinaryFile;
import nl.vu.psy.ams.suite.data.structures.ECGBeat;
import nl.vu.psy.ams.suite.tools.RingBuffer;

/** 
 * Class to find peaks in a cleaned ECG data signal. 
 * 
 */
public class PeakFinder {
  
  private BinaryFile bf;
  /**
   * Samples on each side used for slopes; the search also skips this many samples at each end of a
   * run.
   */
  private int windowSize = 15;
  private double sampleTimeInUS;
  private double w1; // Default weight for baseline height of local optimum.
  private double w2; // Default weight for slope of local optimum.
  private double w3; // Default weight for distance of local optimum from predicted R-peak location.
  
  private class LocalECGOptimum {
    public double score = -1;
    public double distToCenter = -1;
    public double time;
    public double peakHeight;
    public double slopeUp;
    public double slopeDown;

    protected LocalECGOptimum(double time, 
            double peakHeight, double slopeUp, double slopeDown) {
      this.time = time;
      this.peakHeight = peakHeight;
      this.slopeUp = slopeUp;
      this.slopeDown = slopeDown;
    }
  }
  
  /**
   * Constructor
   * @param fileName 
   */
  public PeakFinder(String fileName) {
    this.bf = new BinaryFile(fileName);
    this.sampleTimeInUS = this.bf.getSampleTimeInUS();
    // Default weights sum to 1, so a score lies in [0, 1] when each part does.
    w1 = 0.33;
    w2 = 0.33;
    w3 = 0.34;
  }
  
  /**
   * Overloaded constructor.
   * @param fileName
   * @param w1: Weight for baseline height of local optimum
   * @param w2: Weight for slope of local optimum
   * @param w3: Weight for distance of local optimum from predicted R-peak
   *            location.
   */
  public PeakFinder(String fileName, double w1, double w2, double w3) {
    this.bf = new BinaryFile(fileName);
    this.sampleTimeInUS = this.bf.getSampleTimeInUS();
    this.w1 = w1;
    this.w2 = w2;
    this.w3 = w3;
  }
  
  public void close() {
    try {
      this.bf.close();
    } catch (Exception e) {
      System.out.println(e);
    }
  }
  
  /**
   * Returns a list of local optima.
   * @param data
   * @return 
   */
  private ArrayList<LocalECGOptimum> findOptima(
          double[] data, double startTime) {
    return findOptima(data, startTime, false);
  }
  
  /**
   * Returns a list of local optima.
   * @param data
   * @param sort
   * @return 
   */
  private ArrayList<LocalECGOptimum> findOptima(
          double[] data, double startTime, boolean sort) {

    ArrayList<LocalECGOptimum> opts = new ArrayList<>();
    RingBuffer frontBuffer = new RingBuffer(this.windowSize);
    RingBuffer rearBuffer = new RingBuffer(this.windowSize);
    double[] fData = new double[this.windowSize];
    double[] rData = new double[this.windowSize];
    
    // Iterate over the dataset and find local optima.
    for (int i = this.windowSize; i < data.length - this.windowSize; i++) {
      // Ties count, so a flat top of several equal samples gives one optimum per sample.
      if (data[i] >= data[i-1] && data[i] >= data[i+1]) {
        
        // Fills the front buffer with samples i..i+14 and the rear buffer with i-15..i-1.
        for (int j = 0; j < this.windowSize; j++) {
          int idxFront = i + j;
          int idxRear = idxFront - this.windowSize;
          fData[j] = data[idxFront];
          rData[j] = data[idxRear];
          frontBuffer.data = fData;
          rearBuffer.data = rData;
        }
        
        // Time is the run start plus i samples; with a 500 us sample time, i = 20 gives startTime
        // + 10000.
        opts.add(new LocalECGOptimum(startTime + (i * this.sampleTimeInUS), 
                data[i], 
                rearBuffer.getSlope(), 
                frontBuffer.getSlope()));
      }
    }
    if (sort) {
      // Descending by height, so index 0 is the highest optimum.
      opts.sort((opt1, opt2) -> Double.compare(opt2.peakHeight, opt1.peakHeight));
    }
    return opts;
  }
  
  /**
   * Scores optima based on their height, slope and distance from tPred.
   * @param opts
   * @param tPred
   * @return 
   */
  private ECGBeat scoreOptima(ArrayList<LocalECGOptimum> opts, double tPred) {
    
    double maxPeak = Double.NEGATIVE_INFINITY;
    double minPeak = Double.POSITIVE_INFINITY;
    double maxSlope = Double.NEGATIVE_INFINITY;
    double maxDist = Double.NEGATIVE_INFINITY;
    double minDist = Double.POSITIVE_INFINITY;
    
    // Calculate some initial statistics.
    for (LocalECGOptimum opt : opts) {
      if (opt.peakHeight > maxPeak) maxPeak = opt.peakHeight;
      if (opt.peakHeight < minPeak) minPeak = opt.peakHeight;
      // slopeDown is negative on a falling edge, so negating it lets the steeper side count.
      double curMaxSlope = Math.max(opt.slopeUp, -opt.slopeDown);
      if (curMaxSlope > maxSlope) maxSlope = curMaxSlope;
      double distToCenter = Math.abs(opt.time - tPred);
      opt.distToCenter = distToCenter;
      if (distToCenter < minDist) minDist = distToCenter;
      if (distToCenter > maxDist) maxDist = distToCenter;
    }
    
    // Now score the optima.
    for (LocalECGOptimum opt : opts) {
      // All heights equal (a single optimum too) give every optimum 1, where 0/0 would give NaN.
      double s1 = maxPeak == minPeak ? 1 : (opt.peakHeight - minPeak) / (maxPeak - minPeak);
      double s2 = Math.max(opt.slopeUp, -opt.slopeDown) / maxSlope;
      // Nearest optimum scores 1; one at twice the minimum distance scores 0.5. An optimum exactly
      // at tPred is the nearest and scores 1, where 0/0 would give NaN and sort above every score.
      double s3 = opt.distToCenter == 0 ? 1 : minDist / opt.distToCenter;
      opt.score = s1 * this.w1 + s2 * this.w2 + s3 * this.w3;
    }
    
    // Sort highest to lowest and return the top hit as a beat.
    opts.sort((opt1, opt2) -> Double.compare(opt2.score, opt1.score));
    // Needs a non-empty list; findPeaksFromOptima returns early before calling with none.
    LocalECGOptimum opt = opts.get(0);
    ECGBeat newBeat = new ECGBeat(opt.time);
    newBeat.setSlopeUp(opt.slopeUp);
    newBeat.setSlopeDown(opt.slopeDown);
    newBeat.setFoundStatus(true);
    return newBeat;
  }
  
  /**
   * Returns a list of peaks found based on a list of optima.
   * @param allOpts
   * @param tLeft
   * @param tRight
   * @param nBeatsToFind
   * @return 
   */
  private ArrayList<ECGBeat> findPeaksFromOptima(
          ArrayList<LocalECGOptimum> allOpts, double tLeft, double tRight, 
          int nBeatsToFind) {

    ArrayList<LocalECGOptimum> opts = new ArrayList<>();
    ArrayList<ECGBeat> peaks = new ArrayList<>();
    
    // Spreads the missing beats evenly; a 3000 ms gap with 2 beats to find gives predIBI 1000 and
    // tPred at 1000.
    double predIBI = (tRight - tLeft) / (nBeatsToFind + 1);
    double tPred = tLeft + predIBI;
    
    while (nBeatsToFind > 0) {
      
      opts.clear();
      
      // Generate a list of optima between the given time frame,
      // roughly 2 times the current predicted IBI.
      for (LocalECGOptimum opt : allOpts) {
        // Relies on allOpts being in time order, which holds for unsorted findOptima output.
        if (opt.time > tLeft) {
          // The window is 1.9 predicted intervals past tLeft, so it reaches just short of the
          // second beat after the prediction.
          if (opt.time < tLeft + 1.9 * predIBI) {
            opts.add(opt);
          } else {
            // No need to go through the rest of the list
            // as they are sorted by time.
            break;
          }
        }
      }
      
      // If list is empty, return all peaks found so far.
      if (opts.isEmpty()) return peaks;
      
      // Score the optima and generate an R-peak for the top hit.
      ECGBeat newBeat = scoreOptima(opts, tPred);
      newBeat.setFoundStatus(true);
      
      // Update control parameters.
      tLeft = newBeat.getRPeakTime();
      nBeatsToFind--;
      // Re-predicts from the found beat, so an early or late hit moves the rest of the
      // predictions.
      predIBI = (tRight - tLeft) / (nBeatsToFind + 1);
      tPred = tLeft + predIBI;
      
      // Add to array.
      peaks.add(newBeat);
    }
    
    return peaks;
    
  }
  
  /**
   * Searches for R-peaks between given set of beats, assuming a fixed number
   * of missing beats in-between.
   * @param beats
   * @param nBeatsToFind
   * @return 
   */
  public ArrayList<ECGBeat> findPeaksBetweenBeats(
          ECGBeat[] beats, int nBeatsToFind) {
    ArrayList<ECGBeat> beatsArray = new ArrayList<>();
    // Only the first two beats are used, as left and right references.
    beatsArray.add(beats[0]);
    beatsArray.add(beats[1]);
    return findPeaksBetweenBeats(beatsArray, nBeatsToFind);
  }
  
  /**
   * Searches for R-peaks between given set of beats, assuming a fixed number
   * of missing beats in-between.
   * @param beats
   * @param nBeatsToFind
   * @return 
   */
  public ArrayList<ECGBeat> findPeaksBetweenBeats(
          ArrayList<ECGBeat> beats, int nBeatsToFind) {
    
    ECGBeat refLeft = beats.get(0);
    ECGBeat refRight = beats.get(1);
    
    double t_start = refLeft.getRPeakTime();
    double duration = refRight.getRPeakTime() - refLeft.getRPeakTime();
    
    double[] data = this.bf.getDataRun(t_start, duration);
    ArrayList<LocalECGOptimum> opts = findOptima(data, t_start);
    
    ArrayList<ECGBeat> peaks = findPeaksFromOptima(opts, 
            refLeft.getRPeakTime(), refRight.getRPeakTime(), nBeatsToFind);
    
    return peaks;
    
  }
  
  /**
   * Finds the highest peak between two given beats.
   * @param beatLeft
   * @param beatRight
   * @return 
   */
  public ECGBeat findMaxPeakBetweenBeats(ECGBeat beatLeft, ECGBeat beatRight, 
          boolean isPVC) {
    double[] data = this.bf.getDataRun(
            beatLeft.getRPeakTime(), 
            beatRight.getRPeakTime() - beatLeft.getRPeakTime());
    // Takes the highest optimum; throws if the run is too short to give any optimum.
    LocalECGOptimum opt = findOptima(data, beatLeft.getRPeakTime(), true).get(0);
    ECGBeat newBeat = new ECGBeat(opt.time);
    if (isPVC) {
      newBeat.setEctopicType("PVC");
    }
    return newBeat;
  }
  
  /**
   * Finds the highest peak between two given times.
   * @param tLeft
   * @param tRight
   * @return 
   */
  public ECGBeat findMaxPeakBetweenTimes(double tLeft, double tRight, 
          boolean isPVC) {
    double[] data = this.bf.getDataRun(tLeft, tRight - tLeft);
    ECGBeat newBeat = new ECGBeat(
            findOptima(data, tLeft, true).get(0).time);
    if (isPVC) newBeat.setEctopicType("PVC");
    return newBeat;
  }
  
  /**
   * Finds the exact sample time at which the peak occurs.
   * If the surrounding data shows a local minimum instead, the beat is
   * flagged for further optimization.
   * @param beat
   * @return 
   */
  public ECGBeat findExactPeakLocation(ECGBeat beat) {
    // Reads two windows on each side of the beat, 60 samples, with the beat at index 30.
    double[] data = this.bf.getDataRun(beat.getRPeakTime() - 
                    2 * this.windowSize * this.sampleTimeInUS, 
                    4 * this.windowSize * this.sampleTimeInUS);
    double curPeak = beat.getRPeakTime();
    if (hasMinimum(data)) {
      beat.setNeedsNextOpt(true);
      return beat;
    } else {
      // Takes the first rising-then-level-or-falling sample from the left, not the highest one.
      for (int i = 1; i < 4 * this.windowSize - 1; i++) {
        if (data[i-1] < data[i] && data[i+1] <= data[i]) {
          // Index 30 maps back to the original time; index 25 moves the peak 5 samples earlier.
          beat.setRPeakTime(curPeak + 
                  (-2 * this.windowSize + i) * this.sampleTimeInUS);
          break;
        }
      }
    }
    return beat;
  }
  
  /**
   * Checks if the sample given as timepoint has a local maximum.
   * @param beat
   * @return true if beat has a local maximum, false otherwise.
   */
  public boolean hasMaximum(ECGBeat beat) {
    double[] data = this.bf.getDataRun(
            beat.getRPeakTime() - this.windowSize * this.sampleTimeInUS, 
            this.windowSize * 2 * this.sampleTimeInUS);
    // Compares the centre only with the two end samples, not with every sample in between.
    if (data[this.windowSize] > data[0] 
            && data[this.windowSize] >= data[data.length - 1]
            && beat != null) return true;
    return false;
  }
  
  /**
   * Checks if the given data has a local minimum.
   * @param data
   * @return true if data has a local minimum, false otherwise.
   */
  public boolean hasMinimum(double[] data) {
    // Compares the middle sample only with the two end samples.
    if (data[0] > data[data.length / 2] 
            && data[data.length - 1] > data[data.length / 2]) return true;
    return false;
  }
  
  /**
   * Checks if the sample given as timepoint has a local minimum.
   * @param beat
   * @return true if beat has a local minimum, false otherwise.
   */
  public boolean hasMinimum(ECGBeat beat) {
    double[] data = this.bf.getDataRun(
            beat.getRPeakTime() - this.windowSize * this.sampleTimeInUS, 
            this.windowSize * 2 * this.sampleTimeInUS);
    // Ties with either end count as a minimum.
    if (data[this.windowSize] <= data[0] 
            && data[this.windowSize] <= data[data.length - 1]
            && beat != null) return true;
    return false;
  }
  
  /**
   * Checks if the sample given as timepoint has a local minimum.
   * @param t
   * @return 
   */
  public boolean hasMinimum(double t) {
    double[] data = this.bf.getDataRun(
            t - this.windowSize * this.sampleTimeInUS, 
            this.windowSize * 2 * this.sampleTimeInUS);
    if (data[this.windowSize] <= data[0] 
            && data[this.windowSize] <= data[data.length - 1]) return true;
    return false;
  }
  
}
