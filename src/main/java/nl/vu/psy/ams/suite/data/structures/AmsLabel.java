package nl.vu.psy.ams.suite.data.structures;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A labelled stretch of the recording, from leftTime to rightTime (µs on the recording clock),
 * with its attributes as key-value pairs.
 */
public class AmsLabel {
    private final double leftTime;
    private final double rightTime;
    private final boolean selected;
    private final int type;
    private final String name;
    private final Map<String, String> attributes = new LinkedHashMap<>();

    public AmsLabel(double leftTime, double rightTime, boolean selected, int type, String name) {
        this.leftTime = leftTime;
        this.rightTime = rightTime;
        this.selected = selected;
        this.type = type;
        this.name = name;
    }

    public double getLeftTime() {
        return leftTime;
    }

    public double getRightTime() {
        return rightTime;
    }

    public Map<String, String> getAttributes() {
        return attributes;
    }
}
