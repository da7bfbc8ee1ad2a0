/*
 * Models one run of consecutive beats flagged by their IBI suspicion and works out what kind of
 * rhythm disturbance it holds. Construction derives the start and end times and the
 * inter-beat-interval series, which every later step reads. classifyAnomaly slides seven four-IBI
 * template vectors over the normalized series by cosine similarity, keeps the best match and turns
 * its window position into the index of the affected beat. For early beats it then compares shape
 * features to choose between PVC and PAC. For NOSCAN runs a caller asks for the gap beats and a
 * beat count, hands back the beats it found through importFoundBeats, and calls
 * classifyMissingBeats to label them.
 */
package nl.vu.psy.ams.suite.data.qrs;

import java.util.ArrayList;
import java.util.Arrays;

import nl.vu.psy.ams.suite.data.structures.ECGBeat;

import org.apache.commons.math3.linear.ArrayRealVector;
import org.apache.commons.math3.linear.RealVector;

public class Anomaly
{
    private ArrayList<ECGBeat> beats;
    private ArrayList<ECGBeat> foundBeats = null; // SHALL contain the inserted beats
    /**
     * Beat indices of the left edge of each gap, rebuilt on every call to
     * findMultipleMissingBeatIndices.
     */
    private ArrayList<Integer> noscanIndices;
    /**
     * Interval i runs from beat i to beat i+1, so there is one fewer interval than beats; values
     * are R-peak time differences divided by 1000.
     */
    private double[] IBIs;
    private ECGBeat beatAnom;
    /**
     * Index into beats of the beat the classification points at; it is 0 until classifyAnomaly
     * picks another, and for NOSCAN it is the left beat of the gap.
     */
    private int idxAnom = 0;
    private String anomType = "UNKNOWN";
    public double startTime, endTime;
    /**
     * Highest IBI suspicion among all beats of the run, the first one included; classifyAnomaly
     * demotes NOSCAN to SLOWDOWN when it is below 1000.
     */
    public double anomSusp;
    public boolean hasFoundBeats = false;
    
    // THRESHOLDS
    double threshold_P2P = 0.4;
    double threshold_slope_1 = 1.0/4;
    double threshold_slope_2 = 0.6;
    /**
     * Below this similarity classifyEarlyBeat labels the early beat PVC instead of PAC.
     */
    double threshold_similarity = 0.5;
    double threshold_similarity_found = 0.4;
    /**
     * Fraction of the reference interval by which a found beat may come before its expected time
     * without being labelled PAC.
     */
    double threshold_beatPlacement = 0.1;
    /**
     * Multiplier on the neighbours' mean R-peak height; a taller early beat is labelled PVC at
     * once.
     */
    double threshold_peak = 1.25;
    /**
     * An interval longer than this multiple of the first interval marks a gap in a NOSCAN_MULTI
     * run.
     */
    double threshold_findMultBeats = 1.8;
    
    
    // WAVELET DEFINITIONS
    private RealVector wavelet_PAC_1 = new ArrayRealVector(new double[]{0,-1,1,0});
    private RealVector wavelet_PAC_2 = new ArrayRealVector(new double[]{0,0,-1,1});
    private RealVector wavelet_PVC_noscan_1 = new ArrayRealVector(new double[]{0,1,0,0});
    private RealVector wavelet_PVC_noscan_2 = new ArrayRealVector(new double[]{0,0,1,0});
    
    private RealVector wavelet_slowdown_1 = new ArrayRealVector(new double[]{0,1,0.7,0.7});
    private RealVector wavelet_slowdown_2 = new ArrayRealVector(new double[]{0,0,1,0.7});
    private RealVector wavelet_overscan = new ArrayRealVector(new double[]{0,-1,-0.5,0});
    
    
    
    
    /**
     * The list is kept, not copied, and must hold at least one beat; setup runs at once so times
     * and intervals are ready before any classification.
     */
    public Anomaly(ArrayList<ECGBeat> beats)
    {
        this.beats = beats;
        beatAnom = beats.get(0);
        setup();
    }
    
    /**
     * Recomputes bounds, intervals and anomSusp from the current beats list.
     */
    public void setup()
    {
        setBoundaryTimes();
        generateIBISeries();
    }
    
    public void generateIBISeries() // IBIs as time-differences
    {
        IBIs = new double[beats.size()-1];
        
        double t_now = beats.get(0).getRPeakTime();
        double susp_max = beats.get(0).getIBISuspicion();

        for(int i=1; i<beats.size(); i++)
        {
            ECGBeat curBeat = beats.get(i);
            
            IBIs[i-1] = (curBeat.getRPeakTime() - t_now) / 1000;
            t_now = curBeat.getRPeakTime();
            
            if(curBeat.getIBISuspicion() > susp_max) susp_max = curBeat.getIBISuspicion();
        }
        
        this.anomSusp = susp_max;
    }
    
    public void setBoundaryTimes()
    {
        startTime = beats.get(0).getRPeakTime();
        endTime = beats.get(beats.size()-1).getRPeakTime();
    }
    
    public double[] getBoundaryTimes()
    {
        return new double[]{startTime, endTime};
    }
    
    /**
     * Takes intervals idx_start to idx_start+3, subtracts the first so entry 0 is 0, and scales by
     * the largest magnitude among entries 1 to 3. Example: 0.8, 0.8, 1.6, 0.8 becomes 0, 0, 0.8, 0
     * and then 0, 0, 1, 0, which matches the second NOSCAN template. The caller must keep
     * idx_start+3 inside IBIs.
     */
    public RealVector generateNormalizedVector(int idx_start)
    {
        double[] vect = new double[4];
        
        for(int i=idx_start; i<(idx_start+4); ++i)
        {
            vect[i-idx_start] = IBIs[i] - IBIs[idx_start];
        }
        
        RealVector subset = new ArrayRealVector(vect);
        // getSubVector(1, 3) is the three entries from index 1; if all three equal the first
        // interval, max is 0 and the division yields NaN entries.
        double max = Math.max(Math.abs(subset.getSubVector(1, 3).getMaxValue()), 
                              Math.abs(subset.getSubVector(1, 3).getMinValue()));
        
        subset = subset.mapDivide(max);
        
        return subset;
    }
    
    
    
    // Quantify vector AND slope SIMILARITY
    public double vectorSimilarity(double[] a, double[] b)
    {
        // Averages min/max per element, so equal positive entries score 1 and the score drops as
        // they diverge; e.g. {2,4} against {1,4} gives (0.5 + 1)/2 = 0.75. b must be at least as
        // long as a.
        double sim = 0;
        
        for(int i=0; i<a.length; ++i)
            sim += Math.min(a[i],b[i]) / Math.max(a[i],b[i]); 
        
        sim /= a.length;
        
        return sim;
    }
    
    /**
     * Tries every window start from 0 to IBIs.length-4 and returns {best cosine, start index}. A
     * NaN cosine never beats the running best, so flat windows are passed over; with fewer than
     * four intervals no window exists and the result is {-Infinity, -1}.
     */
    public double[] applyVector(RealVector vector)
    {
        double score = Double.NEGATIVE_INFINITY;
        double s = 0.0;
        int idx = -1;
        
        for(int i=0; i<IBIs.length-3; ++i)
        {
            RealVector subset = generateNormalizedVector(i);
            s = vector.cosine(subset);
            
            if(s > score)
            {
                score = s;
                idx = i;
            }
        }
        
        double[] score_idx = {score, idx};
        return score_idx;
    }
    
    
    
    public void setAnomType(String anom)
    {
        this.anomType = anom;
    }
    
    public String getAnomType()
    {
        return this.anomType;
    }
    
    public ECGBeat getBeatAnom()
    {
        return this.beatAnom;
    }
    
    public ArrayList<ECGBeat> getAllBeats()
    {
        return this.beats;
    }
    
    public double getRefIBI()
    {
        return IBIs[0];
    }
    
    
    /**
     * Pairs each gap index with the next beat, giving the two beats that bound each gap.
     */
    public ArrayList<ECGBeat[]> getMultipleNoScanBeats()
    {
        assert anomType.equals("NOSCAN_MULTI") : "FUNCTION APPLIED ON WRONG ANOMALY TYPE";
        
        ArrayList<ECGBeat[]> ret = new ArrayList<>();
        ArrayList<Integer> beatIndices = findMultipleMissingBeatIndices();
        
        for(Integer i : beatIndices)
        {
            ECGBeat[] noScanBeats = new ECGBeat[]{beats.get(i), beats.get(i+1)};
            ret.add(noScanBeats);
        }
        
        return ret;
    }
    
    
    public ArrayList<ECGBeat> getNoScanBeats()
    {
        // NOTE: returns empty if anomaly was not classified as NOSCAN
        
        ArrayList<ECGBeat> ret = new ArrayList<>();
        
        if(!anomType.equals("NOSCAN"))
            return ret;
        
        ret.add(beats.get(idxAnom));
        ret.add(beats.get(idxAnom+1));
        
        return ret;
    }
    
    public double[] getSearchBounds()
    {
        // NOTE: returns [-1,-1] if anomaly is not classified as a NOSCAN
        // Returned bounds are correctly ordered according to time
        
        if(!anomType.equals("NOSCAN"))
            return new double[]{-1,-1};
        
        double[] bounds = new double[]{beats.get(idxAnom).getRPeakTime(),
                                       beats.get(idxAnom+1).getRPeakTime()};
        
        return bounds;
    }
    
    
    public void importFoundBeats(ArrayList<ECGBeat> foundBeats)
    {
        // A copy of the list is stored, so later changes to the caller's list do not reach
        // classifyMissingBeats.
        this.foundBeats = new ArrayList<>(foundBeats);
    }
    
    
    
    /**
     * Uses the gap interval minus the interval before it as the span to fill and the smaller of
     * the first and last intervals as the expected spacing, then picks the n from 1 to
     * ceil(span/spacing) whose span/n is closest to that spacing. Example: 0.8 before and 2.4 at
     * the gap give a span of 1.6, nMax 2 and n = 2 with error 0. A span of 0 or less leaves the
     * loop empty and returns 1; idxAnom must be at least 1.
     */
    public int getNBeatsToFind()
    {
        assert anomType.equals("NOSCAN") : "";
        
        double noScanDuration = IBIs[this.idxAnom] - IBIs[this.idxAnom-1];
        double IBImin = Math.min(IBIs[0], IBIs[IBIs.length-1]);
        
        int nMax = (int)Math.ceil(noScanDuration/IBImin);
        int nSave = 1;
        double minError = Double.POSITIVE_INFINITY;
        
        for(int n=1; n<=nMax; ++n)
        {
            double error = Math.abs(noScanDuration/n - IBImin);
            
            if(error < minError)
            {
                minError = error;
                nSave = n;
            }
        }
        
        return nSave;
    }
    
    
    
    /**
     * Closed intervals: anomalies that share only an endpoint time still overlap.
     */
    public boolean overlaps(Anomaly b)
    {
        return startTime <= b.endTime && endTime >= b.startTime;
    }
    
    /**
     * True when this anomaly ends strictly before b starts; DeviantClassifier uses it to stop
     * scanning a time-ordered list.
     */
    public boolean hasBeenPassed(Anomaly b)
    {
        return endTime < b.startTime;
    }
    
    
    
    /**
     * idxAnom is reset but anomType is not, so if no template scores (fewer than four intervals)
     * the type stays as it was and idxAnom stays 0.
     */
    public void classifyAnomaly()
    {
        double scoreMax = Double.NEGATIVE_INFINITY;
        
        int idxWavelet = -1;
        idxAnom = 0;
        
        
        // Runs of more than six beats skip template matching and keep idxAnom at 0.
        if(beats.size() > 6) // MULTIPLE NOSCANS
        {
            anomType = "NOSCAN_MULTI";
            beatAnom = beats.get(idxAnom);
            beatAnom.setAnomalyType(anomType);
            
            System.out.println("ANOMALY LENGTH: " + beats.size());
            return;
        }
        
        /* 
          Wavelet to anomaly type:
            - Wavelet_PAC_1/2        => EARLY
            - Wavelet_PVC_noscan_1/2 => NOSCAN
            - Wavelet_slowdown_1/2   => SLOWDOWN
            - Wavelet_overscan       => OVERSCAN
        */      
        
        ArrayList<double[]> results = new ArrayList<>(Arrays.asList(
            applyVector(wavelet_PAC_1), applyVector(wavelet_PAC_2),
            applyVector(wavelet_PVC_noscan_1), applyVector(wavelet_PVC_noscan_2),
            applyVector(wavelet_slowdown_1), applyVector(wavelet_slowdown_2),
            applyVector(wavelet_overscan))
        );
        
        // GET THE INDEX OF THE WAVELET WITH THE HIGHEST SCORE, AND (IBI)INDEX OF ITS ANOMALY
        for(int i=0; i<results.size(); ++i)
        {
            // Ties keep the earlier template because the comparison is strict.
            double[] result = results.get(i);
            
            double score = result[0];
            int idxScore = (int)result[1];
            
            if(score > scoreMax)
            {
                scoreMax = score; 
                idxWavelet = i;
                idxAnom = idxScore;
            }
        }
        
        // Each offset turns the window start into a beat index. Interval i lies between beats i
        // and i+1, so for PAC_1 the short interval at position 1 ends at beat idx+2, the early
        // beat. For the first NOSCAN template the long interval at position 1 starts at beat
        // idx+1, the left edge of the gap.
        switch(idxWavelet)
        {
            case 0:
                anomType = "EARLY";
                idxAnom += 2; 
                break;
            case 1:
                anomType = "EARLY"; 
                idxAnom += 3;
                break;
            case 2: 
                anomType = "NOSCAN";
                idxAnom += 1;
                break;
            case 3: 
                anomType = "NOSCAN"; 
                idxAnom += 2;
                break;
            case 4: 
            case 5: 
                anomType = "SLOWDOWN"; 
                idxAnom += 2;
                break;
            case 6: 
                anomType = "OVERSCAN"; 
                idxAnom += 2;
                break;
        }
        
        // IBI SUSPICION TOO LOW FOR A MISSED BEAT => POSSIBLE SLOWDOWN
        if(anomType.equals("NOSCAN") && anomSusp < 1000)
        {
            // Resetting idxAnom to 0 makes the run's first beat the marked one.
            anomType = "SLOWDOWN";
            idxAnom = 0;
        }
        
        // classifyEarlyBeat reads beatAnom and its two neighbours, so it must follow this
        // assignment.
        beatAnom = beats.get(idxAnom);
        beatAnom.setAnomalyType(anomType);
        
        if(anomType.equals("EARLY"))
            classifyEarlyBeat();
    }
    
    
    /**
     * Checks intervals 1 to length-2, skipping the first, which serves as reference, and the last;
     * e.g. with IBIs[0] = 0.8 any interval above 1.44 counts. The returned values are beat indices
     * of each gap's left beat.
     */
    public ArrayList<Integer> findMultipleMissingBeatIndices()
    {
        assert this.anomType.equals("NOSCAN_MULTI") : "INCORRECT ANOMALY TYPE PASSED";
        
        this.noscanIndices = new ArrayList<>();
        
        for(int i=1; i<IBIs.length-1;++i)
        {
            if(IBIs[i] > IBIs[0] * threshold_findMultBeats)
            {
                noscanIndices.add(i);
            }
        }
        
        return noscanIndices;
    }
    
    /**
     * Example: neighbours of height 1.0 and 1.2 average 1.1, so the checked beat must exceed
     * 1.375.
     */
    public boolean highAmplitude(ECGBeat beatCheck, ECGBeat beatLeft, ECGBeat beatRight)
    {
        double avgHeight = (beatLeft.getRPeakHeightF() + beatRight.getRPeakHeightF()) / 2;
        
        if(beatCheck.getRPeakHeightF() > threshold_peak*avgHeight)
            return true;
        else
            return false;
    }
    
    /**
     * A beat much taller than its neighbours is PVC at once; otherwise its height, up-slope and
     * negated down-slope are compared with the mean of the same features over all other beats, and
     * low similarity means PVC. Needs a beat on each side of idxAnom.
     */
    public void classifyEarlyBeat()
    {
        double[] mins = new double[]{Double.POSITIVE_INFINITY,Double.POSITIVE_INFINITY,Double.POSITIVE_INFINITY};
        double[] maxs = new double[]{Double.NEGATIVE_INFINITY,Double.NEGATIVE_INFINITY,Double.NEGATIVE_INFINITY};
        double[] ref = new double[3];
        
        double[] ect = {beatAnom.getRPeakHeightF(), beatAnom.getSlopeUp(), -beatAnom.getSlopeDown()};
        
        ECGBeat beatLeft = beats.get(idxAnom - 1);
        ECGBeat beatRight = beats.get(idxAnom + 1);
        
        if(highAmplitude(beatAnom, beatLeft, beatRight))
        {
            beatAnom.setEctopicType("PVC");
            return;
        }

        for(ECGBeat beat : beats)
        {
            // Identity comparison, so only the classified beat object itself is left out.
            if(beat == beatAnom) continue;
            
            double[] features = new double[]{beat.getRPeakHeightF(),  beat.getSlopeUp(), -beat.getSlopeDown()};
            
            for(int i=0; i<3; ++i)
            {
                ref[i] += features[i];
                
                if(features[i] < mins[i]) mins[i] = features[i];
                if(features[i] > maxs[i]) maxs[i] = features[i];  
            }
        }
        
        // Divides by size-1 because exactly one beat, beatAnom, was skipped.
        for(int i=0; i<3; ++i) ref[i] /= (beats.size()-1.0);
        
        double similarity = vectorSimilarity(ref, ect);
        beatAnom.setMisc(new double[]{similarity});
        
            if(similarity < threshold_similarity)
                    beatAnom.setEctopicType("PVC");
                else
                    beatAnom.setEctopicType("PAC");
    }
    
    /**
     * First labels found beats PVC when their slopes differ from those of the gap's edge beats,
     * then labels the rest PAC when they arrive too early; importFoundBeats must come first.
     */
    public void classifyMissingBeats()
    {
        if(!anomType.equals("NOSCAN")) 
            return;
        
        assert foundBeats != null : "FOUND BEATS ARRAY NOT INITIALIZED.";
        
        ECGBeat refLeft = beats.get(idxAnom);
        ECGBeat refRight = beats.get(idxAnom+1);
        
        // Slope-up and Slope-down of electrode
        double[] ref = new double[]{(refLeft.getSlopeUp()+refRight.getSlopeUp())/2,
                                    -(refLeft.getSlopeDown()+refRight.getSlopeDown())/2};
        
        // CLASSIFY PVC BASED ON SIMILARITY OF SLOPE
        for(ECGBeat beat : foundBeats)
        {
            // Slopes are doubled and then capped at the reference, so each ratio in
            // vectorSimilarity is found/ref and at most 1; a beat with at least half the reference
            // slopes scores 1.
            double[] slopes = new double[]{2*beat.getSlopeUp(), -2*beat.getSlopeDown()};
            
            for(int i=0; i<2; ++i)
                if(slopes[i] > ref[i]) slopes[i] = ref[i];
            
            double similarity = vectorSimilarity(ref, slopes);
            
            if(similarity < threshold_similarity_found)
            {
                beat.setEctopicType("PVC");
                beat.setMisc(new double[]{similarity});
            }
        }
        
        // Multiplying by 1000 undoes the division in generateIBISeries, putting the interval back
        // in R-peak time units.
        double refIBI = IBIs[idxAnom-1]*1000;
        ECGBeat prevBeat = refLeft;
        
        // CLASSIFY PAC BASED ON WHETHER BEAT IS EARLIER THAN EXPECTED-THRESHOLD
        for(int i=0; i<foundBeats.size(); ++i)
        {
            ECGBeat beat = foundBeats.get(i);
            
            // PVC beats are skipped but still advance i, so later expected times count them.
            if(!beat.getEctopicType().equals("PVC"))
            {
                double sigma = refIBI * threshold_beatPlacement;
                double foundTime = beat.getRPeakTime();
                // Example: refLeft at 0 and refIBI 800 give sigma 80, so a first beat at 700
                // (before 720) is PAC, while one at 790 is accepted and makes 790 the new refIBI.
                double expectedTime = refLeft.getRPeakTime() + (i+1) * refIBI;
                
                if(foundTime < (expectedTime - sigma))
                {
                    beat.setEctopicType("PAC");
                }
                else
                {
                    refIBI = foundTime - prevBeat.getRPeakTime();
                    prevBeat = beat;
                }
            }
        }
    }
    
    public int getIdxAnom()
    {
        return idxAnom;
    }
}
