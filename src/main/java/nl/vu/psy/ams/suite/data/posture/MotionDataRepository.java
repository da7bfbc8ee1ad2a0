/*
 * Collects the per-minute speech values a caller passes in and derives a posture per minute from
 * the open recording's posture labels.
 */
package nl.vu.psy.ams.suite.data.posture;

import java.util.ArrayList;
import java.util.List;

import nl.vu.psy.ams.suite.data.CurrentOpenData;
import nl.vu.psy.ams.suite.data.structures.AmsLabel;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The per-minute classification dataset of the motion analysis: speech and posture per minute.
 */
public class MotionDataRepository {
    private static final Logger logger = LogManager.getLogger(MotionDataRepository.class);

    private final List<Double> speechPerMinute = new ArrayList<>();
    private final List<String> posturePerMinute = new ArrayList<>();

    /**
     * Replaces any earlier speech values rather than appending to them.
     */
    public void addSpeechData(List<Double> speech) {
        speechPerMinute.clear();
        speechPerMinute.addAll(speech);
        logger.info("Speech per minute: {}", speechPerMinute);
    }

    /** The posture of each minute: that of the posture label over the minute's middle. */
    public void populatePostureLabels() {
        CurrentOpenData cod = CurrentOpenData.getInstance();
        posturePerMinute.clear();
        // Minute middles run from 30 s after the start in steps of 60 s while they lie before the
        // end, so a 150 s recording gives middles at 30 s and 90 s and the final half minute is
        // left out.
        for (double middle = cod.getStartTimeInUS() + 30e6; middle < cod.getEndTimeInUS(); middle += 60e6) {
            String posture = null;
            for (AmsLabel label : cod.getPostureLabels().getAllLabels()) {
                // The left edge is inclusive and the right exclusive; when labels overlap the last
                // matching one wins, and a minute that no label covers gets null.
                if (label.getLeftTime() <= middle && middle < label.getRightTime()) {
                    posture = label.getAttributes().get("posture");
                }
            }
            posturePerMinute.add(posture);
        }
        logger.info("Posture per minute: {}", posturePerMinute);
    }
}
