package nl.vu.psy.ams.suite.data.posture;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Wrapper class for epoch-based feature calculation
 * Calculates all 9 features for each epoch
 */
public class SpeechFeatureCalculator {
    
    private static final Logger logger = LogManager.getLogger(SpeechFeatureCalculator.class);
    /**
     * Hz. Rolloff frequencies are computed with this rate, so it must match the recording.
     */
    private static final int SAMPLING_RATE = 1000;
    /**
     * 3 seconds per epoch at 1000 Hz. Trailing samples that do not fill a whole epoch are dropped.
     */
    private static final int EPOCH_SIZE = 3000;
    private static final int HIGHPASS_ORDER = 2;
    private static final double HIGHPASS_CUTOFF = 75.0;  // 75 Hz cutoff
    private static final int N_FFT = 2048;
    private static final int HOP_LENGTH = 512;
    private static final int FRAME_LENGTH = 2048;
    
    private final double[] zAxisData;
    private final List<double[]> features;
    private boolean filtered = false;
    
    /**
     * The array is kept by reference, and calculateFeatures filters it in place, once, and reads
     * its filtered values back from it.
     */
    public SpeechFeatureCalculator(double[] zAxisData) {
        this.zAxisData = zAxisData;
        this.features = new ArrayList<>();
    }
    
    /**
     * Calculate all 9 features for every epoch of the signal
     * 
     * PREPROCESSING ORDER:
     * 1. Apply 75Hz highpass to ENTIRE signal
     * 2. Slice into epochs
     * 3. Within each epoch: demean for ZCR, use raw filtered for spectral
     */
    public List<double[]> calculateFeatures() {
        // The same list is cleared and returned on each call, so a caller holding an earlier
        // result sees it replaced.
        features.clear();
        
        // Step 1: Apply 75Hz highpass to ENTIRE signal (not epoch-by-epoch), on the first call only
        if (!filtered) {
            ZeroPhaseFilter.highPass(zAxisData, SAMPLING_RATE, HIGHPASS_ORDER, HIGHPASS_CUTOFF);
            filtered = true;
            
            logger.info("Filtered entire signal with 75Hz highpass: length={} samples", 
                         zAxisData.length);
        }
        
        // Step 2: Slice into epochs
        int numEpochs = zAxisData.length / EPOCH_SIZE;
        
        for (int epochIndex = 0; epochIndex < numEpochs; epochIndex++) {
            double[] epochFeatures = calculateFeaturesForEpoch(epochIndex);
            features.add(epochFeatures);
        }
        
        return features;
    }
    
    /**
     * Calculate all 9 features for a single epoch (PSF order)
     * 
     * Takes already-filtered data (75Hz highpass applied to entire signal),
     * then applies epoch-specific preprocessing:
     * 1. Slice epoch from already-filtered data
     * 2. Demean for ZCR
     * 3. Use raw filtered Z axis for spectral features
     * 
     * PSF feature order:
     * 0. Spectral_Variance
     * 1. RMS
     * 2. Spectral_Skewness
     * 3. Spectral_Mean
     * 4. Spectral_Flatness
     * 5. Spectral_Entropy
     * 6. Spectral_Crest
     * 7. ZCR
     * 8. Spectral_Rolloff_50
     */
    private double[] calculateFeaturesForEpoch(int epochIndex) {
        // Epoch k covers samples [3000k, 3000k + 3000). numEpochs floors the length, so each slice
        // is always in range.
        int startIdx = epochIndex * EPOCH_SIZE;
        
        // Step 1: Slice epoch from already-filtered data (filtering done in calculateFeatures())
        double[] filtered = new double[EPOCH_SIZE];
        // The slice is a copy, so demeaning or framing it never alters zAxisData.
        System.arraycopy(zAxisData, startIdx, filtered, 0, EPOCH_SIZE);  // Already filtered 75Hz highpass
        
        // Diagnostic: Check filtered segment stats for first epoch
        if (startIdx == 0) {
            double filtMean = 0, filtVar = 0;
            for (double v : filtered) filtMean += v;
            filtMean /= filtered.length;
            for (double v : filtered) filtVar += (v - filtMean) * (v - filtMean);
            filtVar /= filtered.length;
            logger.info("Filtered segment: mean={}, variance={}, std={}", 
                        String.format("%.6f", filtMean), String.format("%.6f", filtVar), String.format("%.6f", Math.sqrt(filtVar)));
        }
        
        // Step 2: Demean (for ZCR)
        double[] demeaned = demean(filtered);
        
        // Index positions define the output layout consumers read. The order here must match the
        // diagnostics name list.
        double[] epochFeatures = new double[9];
        
        // Calculate features in PSF order using appropriate preprocessing step
        
        // [0] Spectral_Variance
        epochFeatures[0] = SpectralFeatures.calculateSpectralVariance(filtered);
        
        // [1] RMS (center padding)
        epochFeatures[1] = SpectralFeatures.calculateRMS(filtered, FRAME_LENGTH, HOP_LENGTH);
        
        // [2] Spectral_Skewness
        epochFeatures[2] = SpectralFeatures.calculateSpectralSkewness(filtered);
        
        // [3] Spectral_Mean
        epochFeatures[3] = SpectralFeatures.calculateSpectralMean(filtered);
        
        // [4] Spectral_Flatness (noise floor amin=1e-10)
        epochFeatures[4] = SpectralFeatures.calculateSpectralFlatness(filtered, FRAME_LENGTH, HOP_LENGTH);
        
        // [5] Spectral_Entropy
        epochFeatures[5] = SpectralFeatures.calculateSpectralEntropy(filtered);
        
        // [6] Spectral_Crest
        epochFeatures[6] = SpectralFeatures.calculateSpectralCrest(filtered);
        
        // [7] ZCR - USING DEMEANED
        epochFeatures[7] = SpectralFeatures.calculateZCR(demeaned);
        
        // [8] Spectral_Rolloff_50
        epochFeatures[8] = SpectralFeatures.calculateSpectralRolloff(filtered, SAMPLING_RATE, FRAME_LENGTH, HOP_LENGTH, 0.50);
        
        // Diagnostic logging for first few epochs
        SpeechFeatureDiagnostics.logFeatureDiagnostics(filtered, epochFeatures, startIdx / EPOCH_SIZE);
        
        // Log first 10 epochs with full precision at debug level
        if (epochIndex < 10) {
            logger.debug("=== EPOCH {} FEATURES (for Python comparison) ===", epochIndex);
            logger.debug("  [0] Spectral_Variance: {}", epochFeatures[0]);
            logger.debug("  [1] RMS: {}", epochFeatures[1]);
            logger.debug("  [2] Spectral_Skewness: {}", epochFeatures[2]);
            logger.debug("  [3] Spectral_Mean: {}", epochFeatures[3]);
            logger.debug("  [4] Spectral_Flatness: {}", epochFeatures[4]);
            logger.debug("  [5] Spectral_Entropy: {}", epochFeatures[5]);
            logger.debug("  [6] Spectral_Crest: {}", epochFeatures[6]);
            logger.debug("  [7] ZCR: {}", epochFeatures[7]);
            logger.debug("  [8] Spectral_Rolloff_50: {}", epochFeatures[8]);
            logger.debug("  RAW VALUES: {},{},{},{},{},{},{},{},{}", 
                epochFeatures[0], epochFeatures[1], epochFeatures[2], epochFeatures[3],
                epochFeatures[4], epochFeatures[5], epochFeatures[6], epochFeatures[7], epochFeatures[8]);
        }
        
        return epochFeatures;
    }
    
    /**
     * Demean signal (subtract mean)
     */
    private double[] demean(double[] signal) {
        double mean = 0.0;
        for (double v : signal) {
            mean += v;
        }
        mean /= signal.length;
        
        double[] demeaned = new double[signal.length];
        for (int i = 0; i < signal.length; i++) {
            demeaned[i] = signal[i] - mean;
        }
        return demeaned;
    }
    
    /**
     * This uses the same floor division as calculateFeatures, so it matches the number of rows
     * that method returns.
     */
    public int getNumEpochs() {
        return zAxisData.length / EPOCH_SIZE;
    }
    
    /**
     * Get feature names
     */
    public static String[] getFeatureNames() {
        return new String[] {
            "AccZ_Spectral_Variance",
            "AccZ_RMS",
            "AccZ_Spectral_Skewness",
            "AccZ_Spectral_Mean",
            "AccZ_Spectral_Flatness",
            "AccZ_Spectral_Entropy",
            "AccZ_Spectral_Crest",
            "AccZ_ZCR",
            "AccZ_Spectral_Rolloff_50"
        };
    }
}
