package nl.vu.psy.ams.suite.data.structures.file7fs;

import java.util.Map;

/**
 * One channel of the recording: its ID, its divider of the base sample time, the slope from raw
 * value to real value, and optionally a tick file and a formula (exp4j syntax) with constants.
 */
public class Ams7fsChannelInfo {
    private final String szID;
    private final int dwDivider;
    private final double realSlope;
    private final String tickFile;
    private final String formula;
    /**
     * The map is stored as passed, so later changes to it show through getConstants().
     */
    private final Map<String, Double> constants;

    public Ams7fsChannelInfo(String szID, int dwDivider, double realSlope, String tickFile,
            String formula, Map<String, Double> constants) {
        this.szID = szID;
        this.dwDivider = dwDivider;
        this.realSlope = realSlope;
        this.tickFile = tickFile;
        this.formula = formula;
        // The tick file comes in without ".bin"; Main adds it back and skips the name when it is
        // empty.
        this.constants = constants;
    }

    public String getSzID() {
        return szID;
    }

    public int getDwDivider() {
        return dwDivider;
    }

    public double getRealSlope() {
        return realSlope;
    }

    /** The tick file's name without ".bin", or "" when the channel has none. */
    public String getTickFile() {
        return tickFile;
    }

    /**
     * Main draws through FormulaDrawer when this is not null, else the raw samples scaled by
     * realSlope.
     */
    public String getFormula() {
        return formula;
    }

    public Map<String, Double> getConstants() {
        return constants;
    }
}
