package nl.vu.psy.ams.suite.tools;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Measures the time between start() and stop() and logs it at debug level.
 */
public class Timer {
    private static final Logger logger = LogManager.getLogger(Timer.class);

    private long startNanos;

    public void start() {
        startNanos = System.nanoTime();
    }

    public void stop() {
        // Each stop() measures from the last start(), in fractional milliseconds.
        logger.debug("Elapsed: {} ms", (System.nanoTime() - startNanos) / 1e6);
    }
}
