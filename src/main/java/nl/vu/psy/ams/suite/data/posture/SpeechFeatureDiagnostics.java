package nl.vu.psy.ams.suite.data.posture;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Diagnostic helper for speech feature extraction
 * Logs detailed feature values for first few epochs
 */
public class SpeechFeatureDiagnostics {
    
    private static final Logger logger = LogManager.getLogger(SpeechFeatureDiagnostics.class);
    
    /**
     * Log detailed features for an epoch
     */
    public static void logFeatureDiagnostics(double[] zAxisData, double[] features, int epochIndex) {
        // Only log first few epochs to avoid spam
        if (epochIndex > 2) return;
        
        // Z-axis statistics
        double minZ = Double.MAX_VALUE;
        // Starting at ±MAX_VALUE makes the first sample set both bounds. For an empty array, mean
        // becomes NaN and the bounds stay at those sentinels.
        double maxZ = -Double.MAX_VALUE;
        double meanZ = 0.0;
        for (double v : zAxisData) {
            minZ = Math.min(minZ, v);
            maxZ = Math.max(maxZ, v);
            meanZ += v;
        }
        meanZ /= zAxisData.length;
        
        logger.info("=== EPOCH {} DIAGNOSTICS ===", epochIndex);
        logger.info("Raw Z-axis data: min={}, max={}, mean={}, range={}", 
                    String.format("%.6f", minZ), String.format("%.6f", maxZ), String.format("%.6f", meanZ), String.format("%.6f", (maxZ - minZ)));
        
        // Feature values in PSF order
        logger.info("Extracted features:");
        // Positions follow the calculator's nine-feature output order. The loop walks
        // features.length, so a longer array would index past this list.
        String[] featureNames = {"Spectral_Variance", "RMS", "Spectral_Skewness", "Spectral_Mean", 
                                  "Spectral_Flatness", "Spectral_Entropy", 
                                  "Spectral_Crest", "ZCR", "Spectral_Rolloff_50"};
        for (int i = 0; i < features.length; i++) {
            logger.info("  {}: {}", featureNames[i], String.format("%.6f", features[i]));
        }
    }
}
