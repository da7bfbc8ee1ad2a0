package nl.vu.psy.ams.suite.data.posture;

import java.io.File;
import java.io.FileInputStream;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;
import java.util.SortedSet;

import javax.swing.JFrame;
import javax.swing.ProgressMonitor;

import nl.vu.psy.ams.suite.data.CurrentOpenData;
import nl.vu.psy.ams.suite.data.FilteredMotGeneratorFast;
import nl.vu.psy.ams.suite.data.SubsetFilesSingle;
import nl.vu.psy.ams.suite.data.motility.StepShapeDetector;
import nl.vu.psy.ams.suite.data.structures.Step;
import nl.vu.psy.ams.suite.gui.MainFrame;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Orchestrates all motion data analyses including:
 * - Physical activity classification (MET calculations)
 * - Posture classification
 * - Step detection
 * - Speech prediction
 */
public class MotionAnalysisOrchestrator extends Thread {
    
    private static final Logger logger = LogManager.getLogger(MotionAnalysisOrchestrator.class);
    
    private MotionDataRepository classification;
    
    public MotionAnalysisOrchestrator() {
        // Minimum priority keeps this background work from competing with the Swing event thread
        // for CPU.
        setPriority(Thread.MIN_PRIORITY);  // Lowest priority - background processing
    }
    
    @Override
    public void run() {
        try {
            logger.info("Starting unified motion analysis orchestration.");
            runAllAnalyses();
        } 
        catch (Exception e) {
            logger.error("Error during motion analysis orchestration: {}", e.getMessage(), e);
        }
    }
    
    /**
     * Runs all available motion data analyses.
     * Analyses are skipped if required data is missing or file exists.
     */
    public void runAllAnalyses() {
    	
    	// A fresh repository on every call, so speech data and posture labels from an earlier file
    	// are not carried over.
    	classification = new MotionDataRepository();
    	
        logger.info("Starting unified motion analysis orchestration.");
        CurrentOpenData cod = CurrentOpenData.getInstance();
        File tempDir = cod.getFilePath();
        JFrame frame = MainFrame.getInstance().getMainFrame();
        // The monitor's range is 0 to 5, and each finished stage below advances it by one.
        ProgressMonitor mon = new ProgressMonitor(frame, 
				"Motion data analysis...", 
				null, 0, 5);
        
        MotionDataLoader.MotionData rawData;
        try {
        	
            // Reset singletons to ensure clean state for new file
            logger.info("Resetting singleton state for new file...");
            // The posture singleton is reset before any check can return early, so state from a
            // previous file never leaks into this one.
            PostureClassifier.getInstance().reset();
            
            // Check for Accelerometer data availability
            logger.info("Checking for accelerometer channels...");

            // Every later stage depends on the three raw accelerometer channels, so without them
            // nothing runs at all.
            if (!MotionDataUtils.validateRequiredChannels("MXR", "MYR", "MZR")) {
                logger.warn("Accelerometer data not found. Skipping all motion analyses.");
                return;
            }
            logger.info("Accelerometer channels found.");
            
            // generate filtered data
            mon.setNote("Generating filtered accelerometer data...");
            logger.info("Generating filtered accelerometer data...");
            // This stage rethrows its exceptions, so a failure here reaches the outer catch and
            // skips every later analysis. The stages after it each catch their own errors.
            ensureFilteredAccelData(tempDir);
            mon.setProgress(1);
            
            // Run activity classification (uses filtered accel from ensureFilteredData)
            mon.setNote("Running physical activity classification (MET/magnitude)...");
            try {
            	runPhysicalActivityClassification(tempDir);
            }
            catch (Exception e) {
            	logger.error("Error in physical activity classification: {}", e.getMessage(), e);
            }
            // Progress still advances when classification fails, because its exception was caught
            // just above.
            mon.setProgress(2);
            
            // Load all motion data once
            MotionDataLoader loader = new MotionDataLoader();
            rawData = null;            

            // Raw data is loaded only when posture or speech still has to be computed. When both
            // come from saved labels, rawData stays null.
            if (!cod.postureFound() || !cod.speechFound()) {
	            mon.setNote("Loading raw motion data");
	            logger.info("Loading raw motion data (MXR, MYR, MZR, Gyro)...");
	            try {
	            	rawData = loader.loadData();
	            }
	            catch (Exception e) {
	                logger.error("Exception while loading motion data: {}", e.getMessage(), e);
	                mon.close();
	                return;
	            } 
                // A null result is handled like a load exception: every remaining analysis is
                // abandoned.
                if (rawData == null) {
                    logger.error("Failed to load motion data. Aborting all analyses.");
                    mon.close();
                    return;
                }
            	
                logger.info("Motion data loaded successfully. {} samples at {} \u03bcs/sample", 
                    rawData.mxr().length, rawData.sampleTimeMicros());
            } 
            
            // Run posture analysis
            try {
            	
                // Raw data is never loaded when posture and speech both come from saved labels:
                // then only the timeline is restored from the posture labels.
                if (rawData == null && cod.postureFound()) {
                	PostureClassifier.getInstance().getTimelineFromLabelSet(cod.getPostureLabels());
                	logger.info("Got postures from saved labels");
                }
                // Posture work is skipped when no gyroscope channel exists.
                else if (rawData == null || rawData.gyroX() == null || rawData.gyroY() == null || rawData.gyroZ() == null) {
                    logger.warn("Gyroscope data not available. Skipping posture classification.");
                }
                else {
                    logger.info("Running posture classification...");
                    
                    // Classification runs only when no saved posture labels exist. Otherwise the
                    // timeline is rebuilt from those labels.
                    if (!cod.postureFound()) {
	                    int postureCount = PostureClassifier.getInstance().classify(rawData, cod.getMADxyz());
	                    logger.info("Posture classification complete. {} posture periods detected.", postureCount);
	                    
	                    // Add posture labels to label set (script-accessible)
	                    PostureClassifier.getInstance().addPostureLabelsToLabelSet(cod.getPostureLabels());
	                    logger.info("Added {} posture labels to label set.", postureCount);
	                    
	                    // Mark CurrentOpenData as dirty to notify RestartObservers
	                    cod.setDirty(true);
                    }
                    else {
                    	// The timeline is restored from saved labels, but the preprocessor still
                    	// needs the raw accelerometer samples and the low-pass-filtered Z axis, so
                    	// they are set up here.
                    	PostureClassifier.getInstance().getTimelineFromLabelSet(cod.getPostureLabels());
                    	logger.info("Got postures from saved labels");
                    	
                        // Preprocess accel data
                    	PosturePreprocessor pre =  PosturePreprocessor.getInstance();
                    	pre.setAccelSamples(rawData.mxr(), rawData.myr(), rawData.mzr());                    	
                    	pre.lowPassFilterZaxis(rawData.sampleTimeMicros());
                    }
                }
                
                // populate posture labels also in classification dataset if it exists
                classification.populatePostureLabels();
                
            } catch (Exception e) {
                logger.error("Error in posture classification: {}", e.getMessage(), e);
            }
            mon.setProgress(3);
            
            // Run step detection
            mon.setNote("Running step detection...");
            try {
            	
                // Step detection reads the dynamic periods left in the posture singleton, so it
                // must run after the posture stage.
                runStepDetection();
            }
            catch (Exception e) {
            	logger.error("Error in step detection: {}", e.getMessage(), e);
            }
            mon.setProgress(4);
            
            // Run speech prediction
            mon.setNote("Running speech classification...");
            try {
            	
                // rawData may be null here; the speech stage then works only from saved labels.
                runSpeechClassification(rawData);
            }
            catch (Exception e) {
                logger.error("Error in speech classification: {}", e.getMessage(), e);
            }
            
            logger.info("All motion analyses completed.");
            // Dropping the reference lets the large sample arrays be collected before the monitor
            // closes.
            rawData = null;
            
            mon.close();
            
        } 
        catch (Exception e) {
            // The monitor is closed here too, so a fatal error does not leave the progress dialog
            // open.
            mon.close();
        	logger.error("Fatal error in runAllAnalyses: {}", e.getMessage(), e);
        }
    }
    
    /**
     * Ensures filtered accelerometer data files exist, generating them if needed.
     * Files are stored in the temp data directory.
     * Also generates step detection filters.
     */
    private void ensureFilteredAccelData(File tempDir) {
        
    	try {
	        File fAccelX = new File(tempDir, "FILTMXR.bin");
	        File fAccelY = new File(tempDir, "FILTMYR.bin");
	        File fAccelZ = new File(tempDir, "FILTMZR.bin");
	        
	        // Generation runs only if any of the three filtered files is missing. If all exist,
	        // they are reused as they are.
	        if (!fAccelX.exists() || !fAccelY.exists() || !fAccelZ.exists()) {
	            logger.info("Filtered accelerometer files not found. Generating...");
	            FilteredMotGeneratorFast fMot = new FilteredMotGeneratorFast();
	            
	            fMot.GenerateFilteredMot("MXR");
	            fMot.GenerateFilteredMot("MYR");
	            fMot.GenerateFilteredMot("MZR");
	            logger.info("Filtered accelerometer files generated.");
	        }
	        
	        // Generate step detection filters
	        logger.info("Generating step detection filters...");
	        StepDetectionFilterGenerator stepFilterGen = new StepDetectionFilterGenerator();	        
	        // Step detection filters are generated on every call, whether or not the filtered
	        // files already existed.
	        stepFilterGen.generateStepDetectionFilters();
	        
	        logger.info("Step detection filters ready.");
	        
        }
        catch (Exception e) {
        	logger.error("Error ensuring filtered accel data: {}", e.getMessage(), e);
        	// The exception is rethrown after logging so that the caller aborts.
        	throw e;
        }
    }
    
    /**
     * Runs physical activity classification (MET calculations, motility intensity).
     * Uses CurrentOpenData to get the file path, loads filtered data and calculates
     * activity metrics, magnitude, motility intensity and altitude.
     */
    private void runPhysicalActivityClassification(File tempDir) {
        
    	try {
	    	CurrentOpenData cod = CurrentOpenData.getInstance();
	        
	        // Check if filtered accel files exist
	        File fAccelX = new File(tempDir, "FILTMXR.bin");
	        File fAccelY = new File(tempDir, "FILTMYR.bin");
	        File fAccelZ = new File(tempDir, "FILTMZR.bin");
	        // This rechecks the files, because generating them in the earlier stage may have
	        // failed without leaving them behind.
	        if (!fAccelX.exists() || !fAccelY.exists() || !fAccelZ.exists()) {
	        	logger.warn("Filtered accelerometer files not found. Skipping activity classification.");
	        	return;
	        }
	        
	        // check if magnitude file exist
	        File magnitudeFile = new File(tempDir, "AccelVectorMag.bin");
	        File filteredMagnitudeFile = new File(tempDir, "FILTAccelVectorMag.bin");
	        File motilityIntensityFile = new File(tempDir, "MotilityIntensity.dbin");
            // Magnitude counts as present only when both files exist and the channel is
            // registered. One file alone triggers a full rewrite.
            boolean magnitudeExists = magnitudeFile.exists() && filteredMagnitudeFile.exists() && cod.channelExists("AccelVectorMag");
            boolean motilityExists = motilityIntensityFile.exists() &&
            		cod.channelExists("MotilityIntensity");
            
            // Metrics should exist
            if (motilityExists && magnitudeExists && 
            	cod.madxyzFound() && cod.madFound() && 
            	cod.metbnbFound() && cod.metbbFound() && cod.metfFound()) {
            	
            	// Even when every metric already exists, the subset task for the filtered
            	// magnitude file is still started before returning.
            	SubsetFilesSingle ssf = new SubsetFilesSingle(filteredMagnitudeFile);
	            ssf.start();

            	return;
            }
            
	        logger.info("Running physical activity classification (MET/magnitude)...");
	        
	        // MAD calculation window settings
            final int MAD_WINDOW_SIZE_SAMPLES = 6000; // 6 seconds at 1000Hz
	        logger.info("Calculating physical activity metrics (METs, MAD)...");
	        logger.info("MAD window size: {} seconds ({} samples)", 
	        	(int)(MAD_WINDOW_SIZE_SAMPLES / 1000F), MAD_WINDOW_SIZE_SAMPLES);
	
	        MotionDataLoader loader = new MotionDataLoader();
	        MotionDataLoader.MotionData filtData = null;

	        try {
	        	filtData = loader.loadFiltData();
	        }
	        catch (Exception e) {
	        	logger.error("Exception while loading motion data: {}", e.getMessage(), e);
	            return;
	        }
	        
	        List<Double> MADxyz = new ArrayList<Double>();
	        
	        // If any filtered axis is missing, no metrics are computed and MADxyz stays an empty
	        // list.
	        if (filtData.mxr() != null && filtData.myr() != null && filtData.mzr() != null) {
		        long startTime = cod.getStartTimeInUS();
		
		        // Create activity analyzer
		        PhysicalActivityCalculator calc = new PhysicalActivityCalculator();
		        calc.setAccelerometerDataForMAD(filtData.mxr(), filtData.myr(), filtData.mzr());
		
		        // MADxyz is computed whenever it is needed either for the motility file or for
		        // storage in CurrentOpenData. Both later uses depend on this condition.
		        if (!motilityExists || !cod.madxyzFound()) {
			        MADxyz = calc.calculateMADxyz();
		        }
            
		        // provide accelerometer data to activity analyzer
		        calc.setAccelerometerData(filtData.mxr(), filtData.myr(), filtData.mzr());
		        
		        if (!cod.metbbFound()) {
			        // The start time is read in microseconds and multiplied by 1000 before it is
			        // passed on. Each MET variant is computed only if it was not loaded.
			        List<Double> metsBB = calc.estimateMETs(startTime*1000L, PhysicalActivityCalculator.Method.BRAGE_BRANCHED,
			        	1, 44.0, 30.0, 60.0, 600.0);	
			        cod.setMETsBB(metsBB);
		        }
		        if (!cod.metbnbFound()) {  
			        List<Double> metsBNB = calc.estimateMETs(startTime*1000L, PhysicalActivityCalculator.Method.BRAGE_NONBRANCHED, 
			        	1, 44.0, 30.0, 60.0, 600.0);					        
			        cod.setMETsBNB(metsBNB);
		        }		        
		        if (!cod.metfFound()) {  
			        List<Double> metsF = calc.estimateMETs(startTime*1000L, PhysicalActivityCalculator.Method.FREEDSON, 
			        	1, 44.0, 30.0, 60.0, 600.0);
			        cod.setMETsF(metsF);
		        }
    
		        // calculate MAD
	            if (!cod.madFound()) {
			        List<Double> MAD = calc.calculateMAD();
			        cod.setMAD(MAD);
	            }
	            if (!cod.madxyzFound()) {
	            	cod.setMADxyz(MADxyz);	            	
	            }
		        // Calculator data is cleared only after every MET and MAD computation that uses it
		        // has run.
		        calc.clearData();
		        
		        // mark dirty as we modified data
		        cod.setDirty(true);
	        }
	        
	        // don't recalculate magnitude and motility intensity if they exist
 	        if (!magnitudeExists) {
			 	logger.info("Writing magnitude files...");
	
	        	// calculate magnitude 
	            AccelerometerDataReader reader = new AccelerometerDataReader();
	            int[] magnitude = reader.calculateMagnitudeFromDouble(filtData.mxr(), filtData.myr(), filtData.mzr());
	            
	    		// write to file
	    		MotionDataUtils.writeAndRegisterBinaryFile(magnitude, magnitudeFile);
	    		
	    		// filter
	            MotionDataUtils.removeGravity(magnitudeFile, filteredMagnitudeFile);
	    		
	    		SubsetFilesSingle ssf = new SubsetFilesSingle(filteredMagnitudeFile);
	            ssf.start();
 	        }
 	        else {
 	        	logger.info("Magnitude files already exist. Skipping file write.");
 	        }
	    		
	        if (!motilityExists) {
			 	logger.info("Writing motility intensity file...");

			 	// This branch can only be reached when MADxyz was computed above, because a
			 	// missing motility file makes the condition at the MADxyz step true.
			 	MotionDataUtils.writeAndRegisterBinaryFile(MADxyz, motilityIntensityFile);
	        }
			else {
				logger.info("Motility intensity file already exists. Skipping file write.");
			}
	        
	        filtData = null;
	        logger.info("Physical activity classification complete.");     
	        
	        // Check for air pressure data availability
	        boolean pressureAvailable = MotionDataUtils.validateRequiredChannels("P_sc");
	        
	        if (pressureAvailable) {
	            File pressureFile = new File(tempDir, "FILTP_sc.dbin");
	            File altitudeFile = new File(tempDir, "Altitude.dbin");
	            
	            // Altitude is derived only once: an existing altitude file is never overwritten.
	            if (pressureFile.exists() && !altitudeFile.exists()) {
			        logger.info("Calculating altitude from pressure data...");
			    
	            	try (FileInputStream fisPres = new FileInputStream(pressureFile);
		    	            FileChannel channelPres = fisPres.getChannel()) {
			    	            
	                    // The sample count is file length divided by 8 bytes per double. For
	                    // example, 8000 bytes gives 1000 samples, and any trailing partial value
	                    // is ignored.
	                    int pressureSamples = (int) (pressureFile.length() / Double.BYTES);
	                                		    	        					    	            
		                double[] allSampPres = MotionDataUtils.readDoublesFromBinaryChannel(channelPres, pressureSamples);
			            
		                // Calculate altitude from the pressure samples
		                double[] altitude = MotionDataUtils.getAltitudeFromPressure(allSampPres);
		                
		                // write to file	
		                MotionDataUtils.writeAndRegisterBinaryFile(altitude, altitudeFile);
	            	}
	            }
	        }
    	}
    	catch (Exception e) {
    		logger.error("Error during activity classification: {}", e.getMessage(), e);        		
    	}
    }
    
    /**
     * Runs step detection analysis.
     * Only detects steps within identified dynamic (walking) periods.
     * Uses dynamic periods from posture classification.
     * Adds detected steps to StepSet in CurrentOpenData.
     */
    private void runStepDetection() {
        
        try {
        	// Get singleton instance instead of creating new one
            CurrentOpenData cod = CurrentOpenData.getInstance();
        	
    	    // Steps loaded from file are kept as they are, and detection is not repeated.
    	    if (cod.stepsFound()) {
    	    	logger.info("Steps loaded from file. Skipping step detection");
    	    	return;
    	    }
    	    		        	
        	List<PostureClassifier.PosturePeriod> dynamicPeriods = 
        	    PostureClassifier.getInstance().getDynamicPeriods();
        	
        	// Step detection is limited to dynamic periods. With none, the step set stays
        	// unchanged.
        	if (dynamicPeriods.isEmpty()) {
        	    logger.info("No dynamic periods detected. Skipping step detection.");
        	    return;
        	}
        	logger.info("Running step detection...");

        	logger.info("Detecting steps in {} dynamic period(s)...", dynamicPeriods.size());
        	
        	int totalSteps = 0;
        	for (PostureClassifier.PosturePeriod period : dynamicPeriods) {
                // Period bounds are truncated to whole long values before they are passed to the
                // detector.
                long startTime = (long) period.startTime();
                long endTime = (long) period.endTime();
                
                // a new detector for each period
	        	StepShapeDetector detector = new StepShapeDetector();	        	
	            SortedSet<Step> periodSteps = detector.findSteps(startTime, endTime);
	            // Steps accumulate into the shared step set, whose contents are never cleared
	            // here.
	            cod.getStepSet().steps.addAll(periodSteps);

	            totalSteps += periodSteps.size();
	            logger.debug("Found {} steps in dynamic period {}-{}", 
	                periodSteps.size(), startTime, endTime);
        	}
        	
        	logger.info("Step detection complete. {} steps detected across {} dynamic period(s).",
        	    totalSteps, dynamicPeriods.size());
        	
        } catch (Exception e) {
            logger.error("Error during step detection: {}", e.getMessage(), e);
        }
    }

    /**
     * Runs speech prediction on Z-axis accelerometer data in 3-second epochs,
     * or reads the speech timeline from saved labels.
     * Stores speech data per minute for CSV export.
     */
    private void runSpeechClassification(MotionDataLoader.MotionData rawData) {
        
        try {
            
            // getting instance
            CurrentOpenData cod = CurrentOpenData.getInstance();
            
            List<SpeechPredictor.SpeechPeriod> speechPeriods = null;
            if (!cod.speechFound()) {
                // New prediction needs raw Z-axis data. Without it, the stage returns before any
                // minute data is stored.
                if (rawData == null) {
                    logger.warn("Z-axis data not available. Skipping speech prediction.");
                    return;
                }
	            double[] zAxisData = rawData.mzr();
	            
	            if (zAxisData == null || zAxisData.length == 0) {
	                logger.warn("Z-axis data not available. Skipping speech prediction.");
	                return;
	            }
	            logger.info("Running speech classification...");
	
	            logger.info("Starting speech prediction from Z-axis accelerometer data...");
	            logger.info("Data length: {} samples ({} seconds)", zAxisData.length, zAxisData.length / 1000.0);
	            
	            // Initialize feature calculator
	            SpeechFeatureCalculator calculator = new SpeechFeatureCalculator(zAxisData);
	            
	            int numEpochs = calculator.getNumEpochs();
	            // Zero epochs means less than one full 3-second window of samples.
	            if (numEpochs == 0) {
	                logger.warn("Insufficient data for speech prediction (need at least 3 seconds).");
	                return;
	            }
	            
	            logger.info("Processing {} epochs (3-second windows)...", numEpochs);
	            
	            // Calculate features for all epochs
	            List<double[]> allFeatures = calculator.calculateFeatures();
	            logger.info("Extracted features for {} epochs", allFeatures.size());
	            
	            // Predict and aggregate results
	            long startTimeMicros = cod.getStartTimeInUS();
	            
	            // The arguments are the 3.0-second epoch length, the recording start in
	            // microseconds and a 0.3 parameter for the predictor.
	            speechPeriods = SpeechPredictor.predict(allFeatures, 
	            	3.0, startTimeMicros, 0.3);
	            
	            // error occurred in prediction
	            if (speechPeriods == null)
	            	return;
	            
	            logger.info("Speech prediction complete. Detected {} speech periods", speechPeriods.size());
	            
	            // Add speech labels to label set (for Inspect tab manual editing)
	            cod.getSpeechLabels().clear();
	            SpeechPredictor.addSpeechLabelsToLabelSet(cod.getSpeechLabels(), speechPeriods);
	            logger.info("Added {} speech labels to AmsLabelSet for Inspect tab", speechPeriods.size());
	            
	            // Mark CurrentOpenData as dirty to notify RestartObservers
	            cod.setDirty(true);
            }
            else {
            	speechPeriods = SpeechPredictor.getTimelineFromLabelSet(cod.getSpeechLabels());
            	logger.info("Got speech from saved labels");
            }
            
            long totalSpeechTimeMicros = 0;
            for (SpeechPredictor.SpeechPeriod period : speechPeriods) {
                if (period.isSpeech()) {
                    totalSpeechTimeMicros += (long) (period.endTime() - period.startTime());
                }
            }
            // Whole seconds are truncated. For example, 90,500,000 µs is logged as 90.
            int totalSpeechSeconds = (int)(totalSpeechTimeMicros / 1E06);
            logger.info("Total speech time: {} seconds", totalSpeechSeconds);
            
            // Convert speech periods to 60-second chunks (1 if any speech in minute, 0 otherwise)
            List<Double> speechPerMinute = convertSpeechPeriodsToMinutes(speechPeriods);
            
            // Store speech data for CSV export and CurrentOpenData
            classification.addSpeechData(speechPerMinute);
            cod.setSpeech(speechPerMinute);
            
            logger.info("Stored ML speech data: {} minutes", speechPerMinute.size());
            
        } catch (Exception e) {
            logger.error("Error during speech prediction: {}", e.getMessage(), e);
        }
    }
    
    /**
     * Converts speech periods from 3-second epochs to 60-second (1-minute) chunks.
     * Each output value is 1.0 if any speech detected in that minute, 0.0 otherwise.
     */
    private List<Double> convertSpeechPeriodsToMinutes(List<SpeechPredictor.SpeechPeriod> speechPeriods) {
        // 20 epochs per minute (60 seconds / 3 seconds per epoch)
        int numMinutes = speechPeriods.size() / 20;
        List<Double> speechPerMinute = new ArrayList<>();
        
        for (int m = 0; m < numMinutes; m++) {
            // Minute windows are counted from the first period's start, on the recording clock,
            // in steps of 60,000,000 µs. Minute 1, for example, covers 60,000,000 up to
            // 120,000,000 µs after that start.
            long minuteStartMicros = (long) speechPeriods.get(0).startTime() + m * 60_000_000L;
            long minuteEndMicros = minuteStartMicros + 60_000_000L;
            
            boolean hasSpeech = false;
            
            // Check if any speech period overlaps with this minute
            for (SpeechPredictor.SpeechPeriod period : speechPeriods) {
                // The strict comparisons mean a speech period that only touches a minute boundary
                // does not mark the neighbouring minute.
                if (period.isSpeech() && 
                    period.startTime() < minuteEndMicros && 
                    period.endTime() > minuteStartMicros) {
                    hasSpeech = true;
                    break;
                }
            }
            
            speechPerMinute.add(hasSpeech ? 1.0 : 0.0);
        }
        
        return speechPerMinute;
    }
    
}
