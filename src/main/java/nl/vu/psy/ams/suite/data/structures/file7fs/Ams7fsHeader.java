/*
 * Wraps the Properties loaded from the recording's header and reads each field by its key whenever
 * it is asked for. The two numeric fields are parsed as longs on every call, and the rest are
 * returned as stored.
 */
package nl.vu.psy.ams.suite.data.structures.file7fs;

import java.util.Properties;

/**
 * The recording's header, read from recording.properties.
 */
public class Ams7fsHeader {
    private final Properties props;

    public Ams7fsHeader(Properties props) {
        this.props = props;
    }

    /**
     * This key has no default, so a missing key makes trim() throw a NullPointerException. A value
     * that is not a whole number throws NumberFormatException.
     */
    public long getDwSampleTime_us() {
        return Long.parseLong(props.getProperty("sampleTime_us").trim());
    }

    /**
     * An absent key falls back to "0", so this returns 0 rather than failing.
     */
    public long getDwHardwareVersion() {
        return Long.parseLong(props.getProperty("hardwareVersion", "0").trim());
    }

    /**
     * This and the following string getters return null when their key is absent, as
     * Properties.getProperty does.
     */
    public String getDeviceId() {
        return props.getProperty("deviceId");
    }

    public String getDwSerialNumber() {
        return props.getProperty("serialNumber");
    }

    public String getFirmwareVersion() {
        return props.getProperty("firmwareVersion");
    }

    public String getSzSubjectID() {
        return props.getProperty("subjectId");
    }

    public String getDwSession() {
        return props.getProperty("session");
    }

    public String getStudyId() {
        return props.getProperty("studyId");
    }

    public String getComment() {
        return props.getProperty("comment");
    }

    public String getAmsDataFileVersion() {
        return props.getProperty("fileVersion");
    }
}
