package nl.vu.psy.ams.suite.data.structures;

/**
 * One heart beat, at its R peak (µs on the recording clock), with what detection and
 * classification find out about it. Beats order by R-peak time.
 */
public class ECGBeat implements Comparable<ECGBeat> {
    private double rPeakTime;
    private double ibiSuspicion;
    private String anomalyType = "";
    private String ectopicType = "";
    private double[] misc;
    private boolean replacement;
    private double slopeUp;
    private double slopeDown;
    private boolean found;
    private boolean needsNextOpt;
    private boolean firstInSeries;
    private double rPeakHeightF;

    public ECGBeat(double rPeakTime) {
        this.rPeakTime = rPeakTime;
    }

    @Override
    public int compareTo(ECGBeat other) {
        // Beats at the same time compare equal, so a sorted set keeps only one of them.
        return Double.compare(rPeakTime, other.rPeakTime);
    }

    public double getRPeakTime() {
        return rPeakTime;
    }

    /**
     * This is the ordering key: change it only while the beat is in no sorted set, or that set's
     * order breaks.
     */
    public void setRPeakTime(double rPeakTime) {
        this.rPeakTime = rPeakTime;
    }

    /** 2000 × the larger relative deviation of the beat's IBIs from the median around it. */
    public double getIBISuspicion() {
        return ibiSuspicion;
    }

    public void setIBISuspicion(double ibiSuspicion) {
        this.ibiSuspicion = ibiSuspicion;
    }

    public String getAnomalyType() {
        return anomalyType;
    }

    public void setAnomalyType(String anomalyType) {
        this.anomalyType = anomalyType;
    }

    /** "PAC", "PVC", or "" for a beat that is not ectopic. */
    public String getEctopicType() {
        return ectopicType;
    }

    public void setEctopicType(String ectopicType) {
        // A null becomes "", so the getter never returns null.
        this.ectopicType = ectopicType == null ? "" : ectopicType;
    }

    public double[] getMisc() {
        // The array itself, not a copy; null until set.
        return misc;
    }

    public void setMisc(double[] misc) {
        this.misc = misc;
    }

    public boolean isReplacement() {
        return replacement;
    }

    public void setReplacementStatus(boolean replacement) {
        this.replacement = replacement;
    }

    public double getSlopeUp() {
        return slopeUp;
    }

    public void setSlopeUp(double slopeUp) {
        this.slopeUp = slopeUp;
    }

    public double getSlopeDown() {
        return slopeDown;
    }

    public void setSlopeDown(double slopeDown) {
        this.slopeDown = slopeDown;
    }

    public void setFoundStatus(boolean found) {
        this.found = found;
    }

    public boolean needsNextOpt() {
        return needsNextOpt;
    }

    public void setNeedsNextOpt(boolean needsNextOpt) {
        this.needsNextOpt = needsNextOpt;
    }

    public boolean isFirstInSeries() {
        return firstInSeries;
    }

    public void setFirstInSeries(boolean firstInSeries) {
        this.firstInSeries = firstInSeries;
    }

    /** The height of the filtered lead at the R peak, in real units. */
    public double getRPeakHeightF() {
        return rPeakHeightF;
    }

    public void setRPeakHeightF(double rPeakHeightF) {
        this.rPeakHeightF = rPeakHeightF;
    }
}
