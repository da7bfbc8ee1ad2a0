package nl.vu.psy.ams.suite.data.qrs;

import java.util.ArrayList;
import java.util.List;

import nl.vu.psy.ams.suite.data.CurrentOpenData;
import nl.vu.psy.ams.suite.data.structures.ECGBeat;
import nl.vu.psy.ams.suite.data.structures.sets.ArtefactSet;
import nl.vu.psy.ams.suite.data.structures.sets.BeatSet;

// INPUT: ArrayList<ECGBeat>
// Iterate over all values and find anomalies => store in ArrayList<Anomaly>

// NOISY DATA => Find corresponding value from alternative ECG-leads
// UNKNOWN DATA => No alternative ECG-lead reference values

public class DeviantClassifier
{
    private BeatSet beatSetMain;
    private BeatSet beatSetAlt;
    private BeatSet beatSetAVF;
    
    /**
     * Anomalies per lead, appended in scan order and so in time order, which hasOverlap relies on.
     */
    private ArrayList<Anomaly> anomaliesMain = new ArrayList<>();
    private ArrayList<Anomaly> anomaliesAlt = new ArrayList<>();
    private ArrayList<Anomaly> anomaliesAVF = new ArrayList<>();
    
    double offset = 15000000; // MICROSECONDS (15 s)
    
    
    /**
     * Clears the check list so it holds only beats marked by this classifier; the avF and
     * alternative sets stay null, so only run_singleChannel can be used.
     */
    public DeviantClassifier(BeatSet beatSet)
    {
        beatSet.clearBeatsToCheck();
        this.beatSetMain = beatSet;
    }
    
    /**
     * The size check is an assert and only runs with assertions enabled; list order sets each
     * role: main, avF, then alternative.
     */
    public DeviantClassifier(List<BeatSet> beatSets)
    {
        assert beatSets.size() == 3 : "INCOMPATIBLE NO. OF BEATSETS SUPPLIED.";

        for(BeatSet b : beatSets)
            b.clearBeatsToCheck();
        
        this.beatSetMain = beatSets.get(0);
        this.beatSetAVF = beatSets.get(1);
        this.beatSetAlt = beatSets.get(2);
    }
    
    
    /**
     * Returns at the first overlap, and stops with false once the anomaly ends before a checked
     * one starts, since in a time-ordered list every later one starts later still.
     */
    private boolean hasOverlap(Anomaly anomaly, ArrayList<Anomaly> anomaliestoCheck)
    {
        for(Anomaly anomCheck : anomaliestoCheck)
        {
            if(anomaly.overlaps(anomCheck))
                return true;
            
            if(anomaly.hasBeenPassed(anomCheck))
                return false;
        }
        
        return false;
    }

    
    /**
     * A run starts at the beat before the first suspicious one and ends at the beat after the
     * last, so its outer intervals are normal. Example: suspicious beats 10 and 11 give beats 9 to
     * 12, which the three-interval rule widens to 9 to 13: five beats and thus four intervals, the
     * size a template needs. With classify false, the run's first beat is the one marked.
     */
    private void findAnomalies(BeatSet beatSet, ArrayList<Anomaly> anomalies, boolean classify)
    {
        int scanOffset = 5;
        
        ArrayList<ECGBeat> beats = new ArrayList<>(beatSet.getBeats());
        
        // The upper bound lets i reach size-5, and a suspicious run is followed no further than
        // the last scanned beats, so the run's end beats stay inside the list.
        for (int i=scanOffset; i<=beats.size()-scanOffset; ++i) // SKIP the first and last beats!!
        {
            ECGBeat curBeat = beats.get(i);
            
            if(curBeat.getIBISuspicion() > 500) // EARLY, LATE, GROUPED BEATS
            {
                int anomStart = i-1;
                
                while(i+1 < beats.size()-scanOffset && beats.get(i+1).getIBISuspicion() > 500) // ADD ALL BEATS UNTIL ANOMALY IS RESOLVED
                    ++i;
                
                int anomEnd = i+1; // IBI of beat which reached back to the baseline
                
                if(anomEnd-anomStart == 3) // CASE: 1 EXTRA BEAT => NOSCAN NOT PROPERLY DETECTED
                    ++anomEnd;

                ArrayList<ECGBeat> anomBeats = new ArrayList<>();
                
                for(int j=anomStart; j<=anomEnd; ++j)
                    anomBeats.add(beats.get(j));
                
                Anomaly anom = new Anomaly(anomBeats);
                anomalies.add(anom);
        
                if(classify) // WHETHER TO CLASSIFY
                    anom.classifyAnomaly();
                
                // Marks the beat chosen by classification, or the first beat when no template
                // scored or classification was skipped.
                beatSet.addToBeatsToCheck(anomBeats.get(anom.getIdxAnom()));
            }
        }
        
        beatSet.sortBeatsSortedByCheckIndex();
        beatSet.recalculateAllSuspiciousLevels();
    }
    
    
    /**
     * Same run detection as the one-lead version, but replacement beats never start a run, and a
     * lone suspicious beat (a three-beat run) is dropped without being stored or marked. Each run
     * is classified only if it overlaps an anomaly of the other lead; otherwise it is rebuilt from
     * the other lead's beats. ecgFile names the signal PeakFinder reads.
     */
    private void findAnomalies(BeatSet beatSetMain, BeatSet beatSetAlt, ArrayList<Anomaly> anomaliesMain, ArrayList<Anomaly> anomaliesAlt, String ecgFile)
    {
        int scanOffset = 5;
        
        ArrayList<ECGBeat> beats = new ArrayList<>(beatSetMain.getBeats());
        ArrayList<ECGBeat> toCheck = new ArrayList<>();
        PeakFinder pf = new PeakFinder(ecgFile);
        
        try
        {
            for (int i=scanOffset; i<beats.size()-scanOffset; ++i) // SKIP the first and last 5 beats!!
            {
                ECGBeat curBeat = beats.get(i);
            
                if((curBeat.getIBISuspicion() > 500) && (!curBeat.isReplacement())) // EARLY, LATE, GROUPED BEATS
                {
                    int anomStart = i-1;
                
                    while(i+1 < beats.size()-scanOffset && beats.get(i+1).getIBISuspicion() > 500) // ADD ALL BEATS UNTIL ANOMALY IS RESOLVED
                        ++i;
                
                    int anomEnd = i+1; // IBI of beat which reached back to the baseline
                
                    if(anomEnd-anomStart == 3) // CASE: 1 EXTRA BEAT => NOSCAN NOT PROPERLY DETECTED
                        ++anomEnd;
                
                    if(anomEnd-anomStart == 2) // CASE: DANGLING BEAT
                        continue;

                    ArrayList<ECGBeat> anomBeats = new ArrayList<>();
                
                    for(int j=anomStart; j<=anomEnd; ++j)
                        anomBeats.add(beats.get(j));
                
                    Anomaly anom = new Anomaly(anomBeats);
                    anomaliesMain.add(anom);
                
                    if(hasOverlap(anom, anomaliesAlt)) // ALSO AN ANOMALY IN THE ALTERNATIVE LEAD => CLASSIFY
                    {
                        toCheck.add(anomBeats.get(0));
                        anom.classifyAnomaly();
                    }
                    else // NOISY DATA => REPLACE BEATS USING THE ALTERNATIVE LEAD
                    {
                        NoisyData nd = new NoisyData(anomBeats);
                        nd.findAltBeats(beatSetAlt);
                    
                        double[] anomBounds = anom.getBoundaryTimes();
                    
                        ArrayList<ECGBeat> replacements = nd.generateReplacementBeats();
                    
                        // RECALCULATE PEAKS IN THE GIVEN SUBSET
                        for(int k=0; k<replacements.size(); ++k)
                        {
                            // Each replacement gets its peak refined; when PeakFinder reports that
                            // another peak may follow, it searches up to the next replacement,
                            // which the last one lacks.
                            ECGBeat repl = pf.findExactPeakLocation(replacements.get(k));
                        
                            if(repl.needsNextOpt() && !(k == replacements.size()-1)) // LOOK FOR ADDITIONAL PEAKS IN THIS BEAT
                            {
                                repl = pf.findMaxPeakBetweenBeats(repl, replacements.get(k+1), true);
                                replacements.set(k, repl);
                            }
                        }
                    
                        if(!replacements.isEmpty()) // REPLACEMENT BEATS FOUND
                        {
                            // Beats in the anomaly window are removed before the replacements are added
                            // so the set holds no duplicates; without replacements they stay.
                            beatSetMain.removeSubSet(anomBounds[0], anomBounds[1]);
                        
                            // anom was the last one added, so swapping it for newAnom keeps the
                            // list in time order.
                            anomaliesMain.remove(anom);
                            Anomaly newAnom = new Anomaly(replacements);
                            newAnom.setAnomType("CHANNELSWITCH");
                            anomaliesMain.add(newAnom);
                        
                            for(ECGBeat beat : replacements)
                                beatSetMain.addBeat(beat);
                        
                            anomBeats = replacements; // reference AFTER replacement!!
                            // anom was never classified, so getIdxAnom returns 0 and the first
                            // replacement beat is marked.
                            anomBeats.get(anom.getIdxAnom()).setAnomalyType("CHANNELSWITCH");
                        }
                    }
                    // Marks the classified beat, the first replacement, or, when no replacement
                    // was found, the first beat of the run.
                    beatSetMain.addToBeatsToCheck(anomBeats.get(anom.getIdxAnom()));
                }
            }
        
            beatSetMain.sortBeatsSortedByCheckIndex();
            beatSetMain.recalculateAllSuspiciousLevels();
        }
        finally
        {
            // Closing in finally releases the PeakFinder even when the scan throws.
            pf.close();
        }
    }
    
    
    /**
     * Only windows where the other lead lowers suspicion are swapped; the rest are handed back to
     * the artefact set as new artefacts. With no artefacts it returns before recalculating
     * suspicion levels.
     */
    private void findReplacementFromArtefacts(BeatSet beatSet1, BeatSet beatSet2)
    {
        ArtefactSet arts = CurrentOpenData.getInstance().getECGArtefacts();
        ArrayList<double[]> artefactBounds = arts.findArtefactTimeBounds();
        ArrayList<double[]> artefactsToCreate = new ArrayList<>();
        
        if(artefactBounds.size() == 0) return;
        
        for(double[] b : artefactBounds)
        {
            // Widens each artefact window by offset on both sides before borrowing beats from
            // the other lead.
            ArrayList<ECGBeat> artefactBeats = new ArrayList<>(beatSet1.getBeatBetweenTimes(b[0]-offset, b[1]+offset));
            
            NoisyData nd = new NoisyData(artefactBeats);
            nd.findAltBeats(beatSet2);
            
            if(nd.decreasedSuspicion())
            {
                beatSet1.removeSubSet(b[0]-offset,b[1]+offset);
                ArrayList<ECGBeat> replacementBeats = nd.generateReplacementBeats();
                
                for(ECGBeat beat : replacementBeats)
                    beatSet1.addBeat(beat);
            }
            else
            {
                artefactsToCreate.add(b);
            }
        }
        
        if(artefactsToCreate.size() > 0)
            arts.createArtefactsFromTimeBounds(artefactsToCreate);
        
        beatSet1.recalculateAllSuspiciousLevels();
    }
    
    
    
    
    
    /**
     * Replaces the whole check list with toCheck and sorts it.
     */
    public void setBeatsToShow(BeatSet beatSet, ArrayList<ECGBeat> toCheck)
    {
        beatSet.clearBeatsToCheck();
        beatSet.addToBeatsToCheck(toCheck);
        beatSet.sortBeatsSortedByCheckIndex();
    }
    

    
    /**
     * Tries n from 1 to nMax+2 for the closest match of duration/n to the reference interval, then
     * returns one less, because n intervals hold n-1 new beats, but never less than 1. Example:
     * 2400 between the beats with IBIref 800 gives nMax 3, best n 3 and two beats to find.
     */
    private int getNBeatsToFind(ECGBeat[] beats, double IBIref) // IBIs in ms
    {
        double minError = Double.POSITIVE_INFINITY;
        double noScanDuration = beats[1].getRPeakTime() - beats[0].getRPeakTime();

        int nMax = (int)Math.ceil(noScanDuration/IBIref);
        int nSave = 1;
        
        for(int n=1; n<nMax+3; ++n) // UNDER-ESTIMATE
        {
            double error = Math.abs(noScanDuration/n - IBIref);
            
            if(error < minError)
            {
                minError = error;
                nSave = n;
            }
        }
        
        return Math.max(1,nSave-1);
    }
    
    
    /**
     * NOSCAN anomalies have their found beats labelled by classifyMissingBeats before they are
     * added; NOSCAN_MULTI beats are added without labelling, and other types are left alone.
     */
    private void findMissingBeats(BeatSet beatSet, ArrayList<Anomaly> anomalies, String ecgFile)
    {
        PeakFinder pf = new PeakFinder(ecgFile);
        
        try
        {
            for(Anomaly anomaly : anomalies)
            {
                if(anomaly.getAnomType().equals("NOSCAN"))
                {
                    ArrayList<ECGBeat> missingBeats = pf.findPeaksBetweenBeats(anomaly.getNoScanBeats(), anomaly.getNBeatsToFind());
                    anomaly.importFoundBeats(missingBeats);
                    anomaly.classifyMissingBeats();
                
                    for(ECGBeat beat : missingBeats)
                        beatSet.addBeat(beat);
                }
                else if(anomaly.getAnomType().equals("NOSCAN_MULTI"))
                {
                    // getRefIBI is the first interval divided by 1000, so multiplying restores
                    // R-peak time units to match the beat times used in getNBeatsToFind.
                    double IBIref = anomaly.getRefIBI() * 1000;
                    ArrayList<ECGBeat[]> noScanBeats = anomaly.getMultipleNoScanBeats();
                
                    for(ECGBeat[] beats : noScanBeats)
                    {
                        int nBeatsToFind = getNBeatsToFind(beats, IBIref);
                        ArrayList<ECGBeat> missingBeats = pf.findPeaksBetweenBeats(beats, nBeatsToFind);
                    
                        for(ECGBeat beat : missingBeats)
                            beatSet.addBeat(beat);
                    }
                }
            }
        }
        finally
        {
            pf.close();
        }
    }
    
    
    /**
     * Any failure, including one from PeakFinder, is rethrown as IllegalStateException with the
     * cause kept.
     */
    public void run_singleChannel()
    {
        System.out.println("STARTING SINGLE-CHANNEL CLASSIFICATION");
        
        try
        {
            findAnomalies(beatSetMain, anomaliesMain, true);
            findMissingBeats(beatSetMain, anomaliesMain, "FILTECG");
            
            beatSetMain.fillEctopicBeatList();
        }
        catch(Exception e)
        {
            throw new IllegalStateException("Single-channel classification failed", e);
        }
    }
    
    
    public void run_multiChannel()
    {
        System.out.println("STARTING DUAL-CHANNEL CLASSIFICATION");
        
        try
        {
            System.out.println("LEAD avF:\n");
            // avF is scanned alone, so its anomalies are classified without a cross-check and
            // serve as the reference for lead I.
            findAnomalies(beatSetAVF, anomaliesAVF, true);
            
            System.out.println("LEAD I:\n");
            findAnomalies(beatSetAlt, beatSetAVF, anomaliesAlt, anomaliesAVF, "FILTV3ecg");
            findMissingBeats(beatSetAlt, anomaliesAlt, "FILTV3ecg");
            beatSetAlt.fillEctopicBeatList();
            findReplacementFromArtefacts(beatSetMain, beatSetAlt);   // borrow beats from the alternative lead

            System.out.println("LEAD II:\n");
            // Lead II is checked against lead I's anomalies, which are complete by this point.
            findAnomalies(beatSetMain, beatSetAlt, anomaliesMain, anomaliesAlt, "FILTECG");
            findMissingBeats(beatSetMain, anomaliesMain, "FILTECG");
            beatSetMain.fillEctopicBeatList();
        }
        catch(Exception e)
        {
            throw new IllegalStateException("Dual-channel classification failed", e);
        }
    }
}
