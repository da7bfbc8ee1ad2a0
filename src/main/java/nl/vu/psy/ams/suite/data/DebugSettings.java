/*
 * Wraps the properties of debug.properties and reads each display limit by key on every call,
 * parsing it anew. The getters come in Min/Max pairs, each key being the method name without its
 * get prefix.
 */
package nl.vu.psy.ams.suite.data;

import java.util.Properties;

/**
 * Fixed display limits (real units) per channel from the recording's debug.properties; a limit
 * the file does not give is NaN.
 */
public class DebugSettings {
    private final Properties props;

    public DebugSettings(Properties props) {
        this.props = props;
    }

    /**
     * A missing key gives NaN; the value is trimmed before parsing, so ' -2.5 ' gives -2.5, and a
     * non-numeric value throws NumberFormatException.
     */
    private double get(String key) {
        String value = props.getProperty(key);
        return value == null ? Double.NaN : Double.parseDouble(value.trim());
    }

    public double getECGMin() {
        return get("ECGMin");
    }

    public double getECGMax() {
        return get("ECGMax");
    }

    public double getDZMin() {
        return get("DZMin");
    }

    public double getDZMax() {
        return get("DZMax");
    }

    public double getDZDTMin() {
        return get("DZDTMin");
    }

    public double getDZDTMax() {
        return get("DZDTMax");
    }

    public double getZ0Min() {
        return get("Z0Min");
    }

    public double getZ0Max() {
        return get("Z0Max");
    }

    public double getMotilityXYZMin() {
        return get("MotilityXYZMin");
    }

    public double getMotilityXYZMax() {
        return get("MotilityXYZMax");
    }

    public double getMotilityRawMin() {
        return get("MotilityRawMin");
    }

    public double getMotilityRawMax() {
        return get("MotilityRawMax");
    }

    public double getBATMin() {
        return get("BATMin");
    }

    public double getBATMax() {
        return get("BATMax");
    }

    public double getSCLMin() {
        return get("SCLMin");
    }

    public double getSCLMax() {
        return get("SCLMax");
    }

    public double getPCGMin() {
        return get("PCGMin");
    }

    public double getPCGMax() {
        return get("PCGMax");
    }
}
