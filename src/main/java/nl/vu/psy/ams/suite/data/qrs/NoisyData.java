/*
 * Swaps a stretch of main-channel beats for beats from a second channel. The constructor fixes the
 * stretch by its first and last main R-peak times. findAltBeats must run next: it stores the
 * nearest alternate beats and the shift dt between the channels. After that, decreasedSuspicion
 * compares average suspicion, or generateReplacementBeats moves each alternate beat by dt.
 */
package nl.vu.psy.ams.suite.data.qrs;

import java.util.ArrayList;

import nl.vu.psy.ams.suite.data.structures.ECGBeat;
import nl.vu.psy.ams.suite.data.structures.sets.BeatSet;

/**
 * Class to analyze noisy data and convert it to clean ECG signal.
 * Uses 2 channels to detect bad signals.
 * 
 */
public class NoisyData {
  
  private ArrayList<ECGBeat> beatsMain;
  private ArrayList<ECGBeat> beatsAlt;
  private double t_start;
  private double t_end;
  /**
   * First main R-peak time minus first alternate R-peak time; e.g. 1000 and 990 give 10, which is
   * added to every alternate time.
   */
  private double dt;
  
  /**
   * Constructor.
   * @param beatsMain
   */
  public NoisyData(ArrayList<ECGBeat> beatsMain) {
    this.beatsMain = beatsMain;
    this.t_start = beatsMain.get(0).getRPeakTime();
    this.t_end = beatsMain.get(beatsMain.size() - 1).getRPeakTime();
  }
  
  /**
   * Stops once the distance stops shrinking, so beats must be in time order; for times 10, 20, 30
   * and target 22 the errors run 12, 2, 8 and index 1 is returned.
   */
  private int index_smallestDT(ArrayList<ECGBeat> beats, double time) {
    double minError = Double.POSITIVE_INFINITY;
    int idx = -1;
    for (int i = 0; i < beats.size(); i++) {
      double error = Math.abs(beats.get(i).getRPeakTime() - time);
      if (error < minError) {
        minError = error;
        idx = i;
      } else {
        break;
      }
    }
    assert(idx > -1) : "ERROR IN MINIMIZING DT IN ALTERNATE CHANNEL.";
    return idx;
  }
  
  private double calcAverageSuspicion(ArrayList<ECGBeat> beats) {
    double cumSusp = 0;
    for (ECGBeat beat : beats) {
      cumSusp += beat.getIBISuspicion();
    }
    // An empty list gives 0/0, which is NaN, so decreasedSuspicion then returns false.
    return cumSusp / beats.size();
  }
  
  private ArrayList<ECGBeat> findExactAltBeats(ArrayList<ECGBeat> beats) {
    // First look for nearest beats in alternate channel.
    int idx_start = index_smallestDT(beats, this.t_start);
    int idx_end = index_smallestDT(beats, this.t_end);
    // Remove all beats that fall outside of the specified range.
    ArrayList<ECGBeat> store = new ArrayList<>();
    if (beats.isEmpty()) return store;
    for (int idx = idx_start; idx <= idx_end; idx++) {
      store.add(beats.get(idx));
    }
    assert(store.size() > 0) : "NO BEATS FOUND IN ALTERNATE CHANNEL.";
    return store;
  }
  
  public void findAltBeats(BeatSet beatSetAlt) {
    // Widens the fetch so that the alternate beats nearest t_start and t_end are found even when
    // they lie just outside the stretch.
    double offset = 1500000.0;
    ArrayList<ECGBeat> beatsAltTemp = new ArrayList<ECGBeat>(
            beatSetAlt.getBeatBetweenTimes(t_start - offset, t_end + offset));
    this.beatsAlt = findExactAltBeats(beatsAltTemp);
    if (!this.beatsAlt.isEmpty())
      this.dt = this.beatsMain.get(0).getRPeakTime() - 
              this.beatsAlt.get(0).getRPeakTime();
  }
  
  /**
   * Checks for decrease in suspicion score.
   * @return 
   */
  public boolean decreasedSuspicion() {
    double susp_avg = calcAverageSuspicion(this.beatsAlt);
    // True only if the alternate average is lower and below 500: main 700 with alternate 300 gives
    // true, with alternate 600 false.
    if (calcAverageSuspicion(this.beatsMain) > susp_avg && susp_avg < 500) {
      return true;
    }
    return false;
  }
  
  /**
   * Returns beats that can replace the indicated data.
   * @return 
   */
  public ArrayList<ECGBeat> generateReplacementBeats() {
    ArrayList<ECGBeat> replacements = new ArrayList<ECGBeat>();
    for (ECGBeat beat : beatsAlt) {
      ECGBeat replacement = new ECGBeat(beat.getRPeakTime() + this.dt);
      replacement.setAnomalyType(beat.getAnomalyType());
      replacement.setEctopicType(beat.getEctopicType());
      replacement.setMisc(beat.getMisc());
      replacement.setReplacementStatus(true);
      replacements.add(replacement);
    }
    if (!this.beatsAlt.isEmpty())
      this.beatsAlt.get(0).setAnomalyType("CHANNELSWITCH");
    return replacements;
  }
  
}
