package nl.vu.psy.ams.suite.data.posture;

import java.util.Arrays;

import com.github.psambit9791.jdsp.transform.DiscreteFourier;

import org.apache.commons.math3.complex.Complex;
import org.apache.commons.math3.transform.DftNormalization;
import org.apache.commons.math3.transform.FastFourierTransformer;
import org.apache.commons.math3.transform.TransformType;
import org.jtransforms.fft.DoubleFFT_1D;

/**
 * Spectral feature calculations for accelerometer data
 * 
 * Frame-based features use centered frames with a given FFT length and hop;
 * spectral flatness additionally applies a Hann window.
 */
public class SpectralFeatures {
    
    /**
     * Calculate Zero-Crossing Rate
     * 
     * - Center padding with edge values (first/last sample replicated)
     * - 2048-sample frames with 512-sample hops
     * - Counts crossings in both directions per frame
     * 
     * @param signal Input signal
     * @return Average ZCR across all frames
     */
    public static double calculateZCR(double[] signal) {
        // Fewer than two samples cannot contain a crossing, so null and single-sample input give 0
        // rather than an empty frame loop.
        if (signal == null || signal.length < 2) {
            return 0.0;
        }
        
        // Frame and hop sizes are fixed here, unlike the other frame features, which take them as
        // parameters.
        int frameLen = 2048;
        int hopLen = 512;
        
        // Center padding: 1024 samples before and after
        int padLen = frameLen / 2;
        // A 3000-sample epoch becomes 3000 + 2 * 1024 = 5048 samples, giving frames at 0, 512,
        // ..., 2560: six frames in all.
        double[] padded = new double[signal.length + 2 * padLen];
        
        // Pad with edge values (replicate first/last sample)
        double leftEdge = signal[0];
        // Edge replication stops a false crossing at the pad boundary. Zero padding would add one
        // whenever the signal starts or ends negative.
        double rightEdge = signal[signal.length - 1];
        for (int i = 0; i < padLen; i++) {
            padded[i] = leftEdge;
            padded[padLen + signal.length + i] = rightEdge;
        }
        // Copy original signal in the middle
        System.arraycopy(signal, 0, padded, padLen, signal.length);
        
        // Calculate ZCR for each frame
        double zcrSum = 0.0;
        int numFrames = 0;
        
        // Frames must fit entirely in the padded array, so no frame is truncated or zero-filled.
        for (int i = 0; i + frameLen <= padded.length; i += hopLen) {
            int zcr = 0;
            // Check zero crossings within frame
            for (int j = i + 1; j < i + frameLen; j++) {
                // Counts crossings in BOTH directions (+ to - AND - to +), zero counts as non-negative
                if ((padded[j-1] >= 0 && padded[j] < 0) || (padded[j-1] < 0 && padded[j] >= 0)) {
                    zcr++;
                }
            }
            // Division by (frameLen - 1), not frameLen
            double frameZCR = (double) zcr / (frameLen - 1);
            zcrSum += frameZCR;
            numFrames++;
        }
        
        return (numFrames > 0) ? (zcrSum / numFrames) : 0.0;
    }
    
    /**
     * This method does not pad, so a frame starts only where a full fftLen fits in the signal.
     * With 3000 samples, fftLen 2048 and hop 512, the frames start at 0 and 512; an input shorter
     * than fftLen returns 0. Each frame's centroid is averaged with equal weight.
     */
    public static double calculateSpectralCentroid(double[] signal, int fs, int fftLen, int hopLen) {
        double centroidSum = 0.0;
        int numFrames = 0;
        
        for (int i = 0; i + fftLen <= signal.length; i += hopLen) {
            double[] frame = extractFrame(signal, i, fftLen);
            
            double[] mag = computeMagnitudeSpectrum(frame);
            
            double energy = 0.0;
            double weightedFreq = 0.0;
            
            for (int j = 0; j < mag.length; j++) {
                // Bin j lies at j * fs / fftLen Hz. At fs 1000 and fftLen 2048, bin 1 is about
                // 0.488 Hz and bin 1024 is 500 Hz. This matches the FFT bins only while fftLen is
                // a power of two, because the magnitude helper rounds the length up.
                double freq = (double) (j * fs) / fftLen;
                weightedFreq += freq * mag[j];
                energy += mag[j];
            }
            
            // A silent frame counts as centroid 0 and is still included in the average.
            double centroid = (energy > 0) ? (weightedFreq / energy) : 0.0;
            centroidSum += centroid;
            numFrames++;
        }
        
        return (numFrames > 0) ? (centroidSum / numFrames) : 0.0;
    }

    /**
     * Uses the same framing and bin frequencies as the centroid. The bandwidth is the
     * magnitude-weighted standard deviation of frequency around that frame's own centroid.
     */
    public static double calculateSpectralBandwidth(double[] signal, int fs, int fftLen, int hopLen) {
        double bandwidthSum = 0.0;
        int numFrames = 0;
        
        for (int i = 0; i + fftLen <= signal.length; i += hopLen) {
            double[] frame = extractFrame(signal, i, fftLen);
            
            double[] mag = computeMagnitudeSpectrum(frame);
            
            double energy = 0.0;
            double weightedFreq = 0.0;
            
            for (int j = 0; j < mag.length; j++) {
                double freq = (double) (j * fs) / fftLen;
                weightedFreq += freq * mag[j];
                energy += mag[j];
            }
            
            // The centroid must be complete before the second pass, because every deviation is
            // measured from it.
            double centroid = (energy > 0) ? (weightedFreq / energy) : 0.0;
            
            double weightedVar = 0.0;
            for (int j = 0; j < mag.length; j++) {
                double freq = (double) (j * fs) / fftLen;
                double deviation = freq - centroid;
                weightedVar += deviation * deviation * mag[j];
            }
            
            // Silent frames contribute 0 and still count toward numFrames.
            double bandwidth = (energy > 0) ? Math.sqrt(weightedVar / energy) : 0.0;
            bandwidthSum += bandwidth;
            numFrames++;
        }
        
        return (numFrames > 0) ? (bandwidthSum / numFrames) : 0.0;
    }
    
    /**
     * Calculate Spectral Flatness
     * 
     * - Center padding with zeros
     * - Hann windowing
     * - Spectral power (mag^2)
     * - Noise floor (amin) to avoid log(0)
     * 
     * @param signal Input signal
     * @param fftLen FFT length
     * @param hopLen Hop length
     * @return Average spectral flatness across all frames
     */
    public static double calculateSpectralFlatness(double[] signal, int fftLen, int hopLen) {
        // Center padding: fftLen / 2 zeros before and after
        int padLen = fftLen / 2;
        // Unlike ZCR, the padding is zeros. At 3000 samples and fftLen 2048, that gives 5048
        // samples and six frames.
        double[] padded = new double[signal.length + 2 * padLen];
        
        System.arraycopy(signal, 0, padded, padLen, signal.length);
        
        double flatnessSum = 0.0;
        int numFrames = 0;
        // Power is clamped to at least 1e-10 before the log, so all-zero bins add a finite amount
        // (about -23.03) to the log sum instead of negative infinity.
        double amin = 1e-10;  // Noise floor
        
        // Hann window
        double[] window = new double[fftLen];
        for (int i = 0; i < fftLen; i++) {
            // The denominator is fftLen, not fftLen - 1, so the window is periodic: window[0] is 0
            // and the peak of 1 sits at fftLen / 2.
            window[i] = 0.5 * (1 - Math.cos(2 * Math.PI * i / fftLen));
        }
        
        for (int i = 0; i + fftLen <= padded.length; i += hopLen) {
            // The frame is a fresh copy, so windowing it in place leaves padded untouched for
            // overlapping frames.
            double[] frame = extractFrame(padded, i, fftLen);
            
            // Apply Hann window
            for (int j = 0; j < fftLen; j++) {
                frame[j] *= window[j];
            }
            
            // Compute FFT magnitude spectrum
            double[] mag = computeMagnitudeSpectrum(frame);
            
            // Compute spectral flatness
            // 1. Convert to power
            // 2. Apply noise floor (amin)
            // 3. Geometric mean / Arithmetic mean
            double geometricMeanLog = 0.0;
            double arithmeticMeanSum = 0.0;
            int n = mag.length;
            
            for (double magnitude : mag) {
                double power = magnitude * magnitude;
                // Clamping feeds both means, so a fully silent frame has equal geometric and
                // arithmetic means and gives flatness 1, not 0.
                double adjustedPower = Math.max(amin, power);  // Apply noise floor
                geometricMeanLog += Math.log(adjustedPower);
                arithmeticMeanSum += adjustedPower;
            }
            
            // The geometric mean is computed as exp(mean of logs), which avoids underflow from
            // multiplying over 1000 small powers.
            double geometricMean = Math.exp(geometricMeanLog / n);
            double arithmeticMean = arithmeticMeanSum / n;
            
            // Spectral flatness = geometric mean / arithmetic mean
            double flatness = (arithmeticMean > 0) ? (geometricMean / arithmeticMean) : 0.0;
            flatnessSum += flatness;
            numFrames++;
        }
        
        return (numFrames > 0) ? (flatnessSum / numFrames) : 0.0;
    }
    
    /**
     * This method is unpadded, with the same frame rule as the centroid. The result is the lowest
     * bin frequency where cumulative power reaches rollPercent of the frame total. With
     * rollPercent 0.5 it is the median-power frequency.
     */
    public static double calculateSpectralRolloff(double[] signal, int fs, int fftLen, int hopLen, double rollPercent) {
        double rolloffSum = 0.0;
        int numFrames = 0;
        
        for (int i = 0; i + fftLen <= signal.length; i += hopLen) {
            double[] frame = extractFrame(signal, i, fftLen);
            
            double[] mag = computeMagnitudeSpectrum(frame);
            
            double totalEnergy = 0.0;
            for (double m : mag) {
                totalEnergy += m * m;
            }
            
            double cumulativeEnergy = 0.0;
            double rolloffFreq = 0.0;
            // For a silent frame the threshold is 0, so bin 0 already satisfies it and the frame
            // contributes 0 Hz.
            double threshold = totalEnergy * rollPercent;
            
            for (int j = 0; j < mag.length; j++) {
                cumulativeEnergy += mag[j] * mag[j];
                if (cumulativeEnergy >= threshold) {
                    rolloffFreq = (double) (j * fs) / fftLen;
                    break;
                }
            }
            
            rolloffSum += rolloffFreq;
            numFrames++;
        }
        
        return (numFrames > 0) ? (rolloffSum / numFrames) : 0.0;
    }
    
    public static double calculateRMS(double[] signal, int frameLen, int hopLen) {
        // Center padding
        int padLen = frameLen / 2;
        // The padding is zeros, so frames overlapping the edges see lower energy than interior
        // frames.
        double[] padded = new double[signal.length + 2 * padLen];
        System.arraycopy(signal, 0, padded, padLen, signal.length);
        
        double rmsSum = 0.0;
        int numFrames = 0;
        
        for (int i = 0; i + frameLen <= padded.length; i += hopLen) {
            double sumSquares = 0.0;
            for (int j = i; j < i + frameLen; j++) {
                sumSquares += padded[j] * padded[j];
            }
            // Dividing by frameLen counts the zero-padded samples in the mean.
            double rms = Math.sqrt(sumSquares / frameLen);
            rmsSum += rms;
            numFrames++;
        }
        
        return (numFrames > 0) ? (rmsSum / numFrames) : 0.0;
    }
    
    public static double calculateSpectralKurtosis(double[] signal) {
        // This uses the whole signal as one spectrum with no framing or windowing.
        double[] mag = computeMagnitudeSpectrumNoPad(signal);
        return calculateKurtosis(mag);
    }
    
    public static double calculateSpectralSkewness(double[] signal) {
        double[] mag = computeMagnitudeSpectrumNoPad(signal);
        return calculateSkewness(mag);
    }
    
    public static double calculateSpectralEntropy(double[] signal) {
        double[] mag = computeMagnitudeSpectrumNoPad(signal);
        
        double totalMag = 0.0;
        for (double m : mag) {
            totalMag += m;
        }
        
        // An all-zero spectrum would divide by zero below, so it returns 0.
        if (totalMag == 0) return 0.0;
        
        double entropy = 0.0;
        for (double m : mag) {
            // Zero bins are skipped, since p * log(p) tends to 0 and Math.log(0) would give NaN.
            if (m > 0) {
                double p = m / totalMag;
                // Dividing by log 2 gives entropy in bits.
                entropy -= p * (Math.log(p) / Math.log(2));
            }
        }
        
        return entropy;
    }
    
    public static double calculateSpectralVariance(double[] signal) {
        double[] mag = computeMagnitudeSpectrumNoPad(signal);
        
        double mean = 0.0;
        for (double m : mag) {
            mean += m;
        }
        mean /= mag.length;
        
        double variance = 0.0;
        for (double m : mag) {
            double diff = m - mean;
            variance += diff * diff;
        }
        // This is the population variance (divided by N) of the bin magnitudes across frequency,
        // not of the signal.
        variance /= mag.length;
        
        return variance;
    }
    
    public static double calculateSpectralMean(double[] signal) {
        double[] mag = computeMagnitudeSpectrumNoPad(signal);
        
        double mean = 0.0;
        for (double m : mag) {
            mean += m;
        }
        return mean / mag.length;
    }
    
    /**
     * Returns max over sum rather than max over mean, so the value lies in [0, 1] and shrinks as
     * the bin count grows.
     */
    public static double calculateSpectralCrest(double[] signal) {
        double[] mag = computeMagnitudeSpectrumNoPad(signal);
        
        double sum = 0.0;
        double max = 0.0;
        
        for (double m : mag) {
            sum += m;
            if (m > max) {
                max = m;
            }
        }
        
        return (sum > 0) ? (max / sum) : 0.0;
    }
    
    // ===== Helper methods =====
    
    /**
     * Compute magnitude spectrum using Apache Commons Mathematics FFT
     * Used by the frame-based spectral features
     */
    private static double[] computeMagnitudeSpectrum(double[] signal) {
        // Pad to power of 2 if needed
        int fftLen = nextPowerOfTwo(signal.length);
        // The input is zero-padded up to a power of two, so a non-power-of-two frame gets finer
        // bins than its own length implies.
        double[] paddedSignal = new double[fftLen];
        System.arraycopy(signal, 0, paddedSignal, 0, signal.length);
        
        FastFourierTransformer transformer = new FastFourierTransformer(DftNormalization.STANDARD);
        // STANDARD normalization leaves the forward transform unscaled, so magnitudes grow with
        // frame length.
        Complex[] spectrum = transformer.transform(paddedSignal, TransformType.FORWARD);
        
        // Extract magnitude spectrum (keep only positive frequencies)
        int spectrumSize = (fftLen / 2) + 1;
        double[] magnitude = new double[spectrumSize];
        
        for (int i = 0; i < spectrumSize; i++) {
            magnitude[i] = spectrum[i].abs();
        }
        
        return magnitude;
    }
    
    /**
     * Like computeMagnitudeSpectrum, but the signal is not padded: an n-point
     * transform, whose n/2+1 bins are based on the original signal length.
     * Used for statistical features (kurtosis, skewness, etc.)
     */
    private static double[] computeMagnitudeSpectrumNoPad(double[] signal) {
        int n = signal.length;
        
        // An n-point FFT of any length, so the n/2+1 bins kept span 0 up to fs/2
        double[] spectrum = Arrays.copyOf(signal, 2 * n);
        new DoubleFFT_1D(n).realForwardFull(spectrum);
        
        // Extract magnitude up to original signal length (no padding inflation)
        int outputSize = (n / 2) + 1;
        double[] magnitude = new double[outputSize];
        
        for (int i = 0; i < outputSize; i++) {
            magnitude[i] = Math.hypot(spectrum[2 * i], spectrum[2 * i + 1]);
        }
        
        return magnitude;
    }
    
    /**
     * Alternative: Use JDSP's DiscreteFourier (for reference/validation)
     */
    @SuppressWarnings("unused")
    private static double[] computeMagnitudeSpectrumDFT(double[] signal) {
        DiscreteFourier dft = new DiscreteFourier(signal);
        dft.transform();
        double[] fullMagnitude = dft.getMagnitude(true);
        // Keep at most the first N/2+1 bins
        int spectrumSize = (signal.length / 2) + 1;
        double[] magnitude = new double[spectrumSize];
        System.arraycopy(fullMagnitude, 0, magnitude, 0, Math.min(fullMagnitude.length, spectrumSize));
        return magnitude;
    }
    
    private static double[] extractFrame(double[] signal, int start, int frameLen) {
        double[] frame = new double[frameLen];
        // Near the end of the signal, only the available samples are copied and the rest of the
        // frame stays zero. start must not exceed signal.length.
        int actualRemaining = Math.min(frameLen, signal.length - start);
        System.arraycopy(signal, start, frame, 0, actualRemaining);
        return frame;
    }
    
    private static int nextPowerOfTwo(int n) {
        // This rounds up to a power of two through floating-point logs: 3000 gives 4096 and 2048
        // stays 2048.
        return (int) Math.pow(2, Math.ceil(Math.log(n) / Math.log(2)));
    }
    
    private static double calculateKurtosis(double[] data) {
        double mean = 0.0;
        for (double v : data) {
            mean += v;
        }
        mean /= data.length;
        
        double m2 = 0.0, m4 = 0.0;
        for (double v : data) {
            double diff = v - mean;
            double diff2 = diff * diff;
            m2 += diff2;
            m4 += diff2 * diff2;
        }
        
        m2 /= data.length;
        m4 /= data.length;
        
        // Returns excess kurtosis (normal distribution = 0) from population moments. A constant
        // input gives 0 instead of NaN.
        return (m2 == 0) ? 0.0 : (m4 / (m2 * m2)) - 3.0;
    }
    
    private static double calculateSkewness(double[] data) {
        double mean = 0.0;
        for (double v : data) {
            mean += v;
        }
        mean /= data.length;
        
        double m2 = 0.0, m3 = 0.0;
        for (double v : data) {
            double diff = v - mean;
            double diff2 = diff * diff;
            m2 += diff2;
            m3 += diff2 * diff;
        }
        
        m2 /= data.length;
        m3 /= data.length;
        
        // Uses population moments with no bias correction. Zero spread returns 0.
        return (m2 == 0) ? 0.0 : (m3 / Math.pow(m2, 1.5));
    }
}
