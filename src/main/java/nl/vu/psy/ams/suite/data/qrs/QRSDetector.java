/*
 * Declares beat detection over a time range or over given samples with timestamps, with progress
 * reported to a Swing monitor.
 */
package nl.vu.psy.ams.suite.data.qrs;

import java.util.List;
import java.util.SortedSet;

import javax.swing.ProgressMonitor;

import nl.vu.psy.ams.suite.data.structures.ECGBeat;

public interface QRSDetector {
  
  public SortedSet<ECGBeat> findBeats(double start, double end);
  
  public List<Double> findBeats(double[] data, double[] timeStamps);
  
  public void setMonitor(ProgressMonitor pm);
  
}
