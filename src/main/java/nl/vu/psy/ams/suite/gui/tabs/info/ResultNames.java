/*
 * Lists result measures, each with a display title, a group label (ID, ECG, ICG, HR, EDA,
 * Motility, RSA, Resp, Other or X), a value type name (String, Double or Integer) and a column
 * index. The constants carry columns 0 to 147 in declaration order, so each column equals its
 * constant's ordinal. The last constant, CAT, is the exception and has -1. Callers read the four
 * attributes through getters, and getByName turns a title back into its constant by exact text
 * match.
 */
package nl.vu.psy.ams.suite.gui.tabs.info;

import java.util.Arrays;
import java.util.Optional;

/**
 * The column numbers follow declaration order, so inserting a constant mid-list means renumbering
 * every later column to keep the run of columns without gaps.
 */
public enum ResultNames {
    /**
     * Six identifying fields, columns 0 to 5, all typed String, so dates and times stay text
     * rather than parsed values.
     */
    Subj("Subject ID", "ID", "String", 0),
    Label("Label ID", "ID", "String", 1),
    Date1("Start Date", "ID", "String", 2),
    Time1("Start Time", "ID", "String", 3),
    Date2("End Date", "ID", "String", 4),
    Time2("End Time", "ID", "String", 5),
    /**
     * ECG group, columns 6 to 38; the premature contraction counts at 27 and 28 are its only
     * Integer types.
     */
    TWave("T-Wave amplitude [mV]", "ECG", "Double", 6),
    QT("QT Interval [msec]", "ECG", "Double", 7), 
    ArtefECG("Artefact Free ECG [s]", "ECG", "Double", 8), 
    ArtefPerc("Artefact Free ECG [percent]", "ECG", "Double", 9), 
    POnsetPos("P-Onset point [msec]", "ECG", "Double", 10),
    POnsetVal("P-Onset-value [mV]", "ECG", "Double", 11),
    Ppos("P-Point [msec]", "ECG", "Double", 12),
    Pval("P-value [mV]", "ECG", "Double", 13),
    QOnsetPos("Q-Onset point [msec]", "ECG", "Double", 14),
    QOnsetVal("Q-Onset-value [mV]", "ECG", "Double", 15),
    Qpos("Q-Point [msec]", "ECG", "Double", 16),
    Qval("Q-value [mV]", "ECG", "Double", 17),
    Rval("R-Value [mV]", "ECG", "Double", 18),
    Spos("S-Point [msec]", "ECG", "Double", 19),
    Sval("S-Value [mV]", "ECG", "Double", 20),
    SOffsetPos("S-Offset point [msec]", "ECG", "Double", 21),
    SOffsetVal("S-Offset Val [mV]", "ECG", "Double", 22),
    Tpos("T-Point [msec]", "ECG", "Double", 23),
    Tval("T-Value [mV]", "ECG", "Double", 24),
    TOffsetPos("T-Offset point [msec]", "ECG", "Double", 25),
    TOffsetVal("T-Offset Val [mV]", "ECG", "Double", 26),
    PVC("No of Premature Ventricular Contractions", "ECG", "Integer", 27),
    PAC("No of Premature Atrial Contractions", "ECG", "Integer", 28),
    avECG("ECG Average [mV]", "ECG", "Double", 29),
    sdECG("ECG StdDev [mV]", "ECG", "Double", 30),
    minECG("Min ECG (mV)", "ECG", "Double", 31),
    maxECG("Max ECG (mV)", "ECG", "Double", 32),
    avECG2("ECG2 Average [mV]", "ECG", "Double", 33),
    sdECG2("ECG2 StdDev [mV]", "ECG", "Double", 34),
    minECG2("Min ECG2 (mV)", "ECG", "Double", 35),
    maxECG2("Max ECG2 (mV)", "ECG", "Double", 36),
    avRpeak("R peak height Average (mV)", "ECG", "Double", 37),
    sdRpeak("R peak height StdDev (mV)", "ECG", "Double", 38),
    PEP("PEP [msec]", "ICG", "Double", 39),
    LVET("LVET [msec]", "ICG", "Double", 40),
    Stroke1("Stroke Volume (Kubicek 1966) [cc]", "ICG", "Double", 41),
    Stroke2("Stroke Volume (Nederend 2017) [cc]", "ICG", "Double", 42),
    Minute1("Minute Volume (Kubicek 1966) [l/min]", "ICG", "Double", 43),
    Minute2("Minute Volume (Nederend 2017) [l/min]", "ICG", "Double", 44),
    Heather("Heather Index [\u2126/s*s]", "ICG", "Double", 45), 
    Bpos("B-Point position [msec]", "ICG", "Double", 46),
    Bval("B-Point value [\u2126/sec]", "ICG", "Double", 47),
    Cpos("dZ/dt min position [msec]", "ICG", "Double", 48),
    Cval("dZ/dt min value [\u2126/sec]", "ICG", "Double", 49),
    Xpos("X-Point position [msec]", "ICG", "Double", 50),
    Xval("X-Point value [\u2126/sec]", "ICG", "Double", 51),
    BeatsDisc("Beats Discarded ICG [percent]", "ICG", "Double", 52),
    IBI("Number of IBIs", "HR", "Integer", 53),
    avIBI("Average IBI [msec]", "HR", "Double", 54),
    sdIBI("SDNN [msec]", "HR", "Double", 55),
    minIBI("Min IBI [msec]", "HR", "Double", 56),
    maxIBI("Max IBI [msec]", "HR", "Double", 57),
    avHR("Average HR [bpm]", "HR", "Double", 58),
    sdHR("StdDev HR [bpm]", "HR", "Double", 59),
    minHR("Min HR [bpm]", "HR", "Double", 60),
    maxHR("Max HR [bpm]", "HR", "Double", 61),
    RMSSD("RMSSD [msec]", "HR", "Double", 62),
    LF("LF [ms\u00b2]", "HR", "Double", 63),
    HF("HF [ms\u00b2]", "HR", "Double", 64),
    LFHF("LF/HF", "HR", "Double", 65),
    avSCL("Average SCL [\u00b5S]", "EDA", "Double", 66),
    minSCL("Min SCL [\u00b5S]", "EDA", "Double", 67),
    maxSCL("Max SCL [\u00b5S]", "EDA", "Double", 68),
    nsSCR("nsSCR [count]", "EDA", "Integer", 69),
    nsSCRmin("nsSCRs per minute [ppm]", "EDA", "Double", 70),
    ArtefSCL("Artefact Free SCL [percent]", "EDA", "Double", 71),
    /**
     * Motility group, columns 72 to 86, all Double except the step count nStep.
     */
    MYA("Average Mot [mg]", "Motility", "Double", 72),
    avStep("Average step impact [g]", "Motility", "Double", 73),
    minStep("Min step impact [g]", "Motility", "Double", 74),
    maxStep("Max step impact [g]", "Motility", "Double", 75),
    nStep("steps [count]", "Motility", "Integer", 76),
    nStepMin("steps per minute [spm]", "Motility", "Double", 77),
    avMETBNB("MET BrageNB []", "Motility", "Double", 78),
    avMETBB("MET BrageB []", "Motility", "Double", 79),
    avMETF("MET Freedson []", "Motility", "Double", 80),
    avMADxyz("MAD xyz [millig]" , "Motility", "Double", 81),
    avMAD("MAD [millig]" , "Motility", "Double", 82),
    avX("Average X Motility [mg]", "Motility", "Double", 83),
    avY("Average Y Motility [mg]", "Motility", "Double", 84),
    avZ("Average Z Motility [mg]", "Motility", "Double", 85),
    avMot("Total Motility [mg]", "Motility", "Double", 86),
    /**
     * RSA group, columns 87 to 110, made of six quartets of average, StdDev, min and max; for
     * example, avRSA through maxRSA take 87 to 90.
     */
    avRSA("RSA [msec]", "RSA", "Double", 87),
    sdRSA("StdDev RSA [msec]", "RSA", "Double", 88),
    minRSA("Min RSA [msec]", "RSA", "Double", 89),
    maxRSA("Max RSA [msec]", "RSA", "Double", 90),
    avRSA0("RSA-0 [msec]", "RSA", "Double", 91),
    sdRSA0("StdDev RSA-0 [msec]", "RSA", "Double", 92),
    minRSA0("Min RSA-0 [msec]", "RSA", "Double", 93),
    maxRSA0("Max RSA-0 [msec]", "RSA", "Double", 94),
    avRSAA("RSA Added [msec]", "RSA", "Double", 95),
    sdRSAA("StdDev RSA Added [msec]", "RSA", "Double", 96),
    minRSAA("Min RSA Added [msec]", "RSA", "Double", 97),
    maxRSAA("Max RSA Added [msec]", "RSA", "Double", 98),
    avRSA0A("RSA-0 Added [msec]", "RSA", "Double", 99),
    sdRSA0A("StdDev RSA-0 Added [msec]", "RSA", "Double", 100),
    minRSA0A("Min RSA-0 Added [msec]", "RSA", "Double", 101),
    maxRSA0A("Max RSA-0 Added [msec]", "RSA", "Double", 102),
    avShortest("Shortest IBI (inspiration) [ms]", "RSA", "Double", 103), 
    sdShortest("StdDev Shortest IBI [ms]", "RSA", "Double", 104), 
    minShortest("Min Shortest IBI [ms]", "RSA", "Double", 105),
    maxShortest("Max Shortest IBI [ms]", "RSA", "Double", 106), 
    avLongest("Longest IBI (expiration) [ms]", "RSA", "Double", 107),
    sdLongest("StdDev Longest IBI [ms]", "RSA", "Double", 108), 
    minLongest("Min Longest IBI [ms]", "RSA", "Double", 109), 
    maxLongest("Max Longest IBI [ms]", "RSA", "Double", 110), 
    /**
     * Resp group, columns 111 to 136, all Double and mostly in av/sd/min/max quartets; ArtefResp
     * and RejectedResp at 123 and 124 are single percentages between them.
     */
    avRR("Respiration Rate [bpm]", "Resp", "Double", 111),
    sdRR("StdDev RR [bpm]", "Resp", "Double", 112),
    minRR("Min RR [bpm]", "Resp", "Double", 113),
    maxRR("Max RR [bpm]", "Resp", "Double", 114),
    avTidal("Tidal Volume [m\u2126]", "Resp", "Double", 115),
    sdTidal("StdDev Tidal [m\u2126]", "Resp", "Double", 116),
    minTidal("Min Tidal [m\u2126]", "Resp", "Double", 117),
    maxTidal("Max Tidal [m\u2126]", "Resp", "Double", 118),
    avTidalRaw("Tidal Volume Raw [m\u2126]", "Resp", "Double", 119),
    sdTidalRaw("StdDev Tidal Raw [m\u2126]", "Resp", "Double", 120),
    minTidalRaw("Min Tidal Raw [m\u2126]", "Resp", "Double", 121),
    maxTidalRaw("Max Tidal Raw [m\u2126]", "Resp", "Double", 122),
    ArtefResp("Artefact Free Respiration [percent]", "Resp", "Double", 123),
    RejectedResp("Rejected breaths [percent]", "Resp", "Double", 124),
    avInsp("Inspiration Duration [ms]", "Resp", "Double", 125),
    sdInsp("StdDev Inspiration [ms]", "Resp", "Double", 126),
    minInsp("Min Inspiration [ms]", "Resp", "Double", 127),
    maxInsp("Max Inspiration [ms]" ,"Resp", "Double", 128),
    avExp("Expiration Duration [ms]", "Resp", "Double", 129),
    sdExp("StdDev Expiration [ms]", "Resp", "Double", 130),
    minExp("Min Exppiration [ms]", "Resp", "Double", 131),
    maxExp("Max Exspiration [ms]", "Resp", "Double", 132),
    avInspExp("Insp/exp ratio", "Resp", "Double", 133),
    sdInspExp("StdDev Insp/exp", "Resp", "Double", 134),
    minInspExp("Min Insp/exp", "Resp", "Double", 135),
    maxInspExp("Max Insp/exp", "Resp", "Double", 136),
    /**
     * Other group, columns 137 to 147; avPosture is the one String here despite its av prefix.
     */
    avSpeech("Speech", "Other", "Double", 137),
    avPosture("Posture", "Other", "String", 138),
    Duration("Label Duration [s]", "Other", "Double", 139),
    avZ0("Z0 Average [\u2126]", "Other", "Double", 140),
    sdZ0("Z0 StdDev [\u2126]", "Other", "Double", 141),
    minZ0("Min Z0 (\u2126)", "Other", "Double", 142),
    maxZ0("Max Z0 (\u2126)", "Other", "Double", 143),
    Distance("Electrode distance [cm]", "Other", "Double", 144),
    Ext1("External Signal Average", "Other", "Double", 145),
    Ext2("External Signal Average_2", "Other", "Double", 146),
    Ext3("External Signal Average_3", "Other", "Double", 147),
    /**
     * CAT sits outside the numbered run with column -1 and category X, so code using getColumn as
     * an index must treat it apart. Keeping it last leaves the ordinals of all other constants
     * equal to their columns.
     */
    CAT("Label Categories", "X", "String", -1);
	

    /**
     * Only the constructor assigns these fields and no setters exist, so each constant's
     * attributes stay as declared.
     */
    private String title;
    private String cat;
    /**
     * Holds a type name as text, not a Class; the values used are String, Double and Integer.
     */
    private String type;
    /**
     * Column index from 0 to 147, or -1 for CAT.
     */
    private int col;
    
    ResultNames(String title, String cat, String type, int col) {
        this.title = title;
        this.cat = cat;
        this.type = type;
        this.col = col;
    }
    
    /**
     * Returns the display title, not the constant's name(): for QT it gives QT Interval [msec],
     * while QT.name() gives QT.
     */
    public String getName() {
        return this.title;
    }
    
    /**
     * Returns one of the group labels used in the declarations, such as ECG or Resp.
     */
    public String getCategory() {
        return this.cat;
    }
    
    public String getType() {
        return this.type;
    }
    
    /**
     * Returns -1 for CAT, so check the value before using it as an array or list index.
     */
    public int getColumn() {
        return this.col;
    }
    
    /**
     * Scans all constants in declaration order and returns the first whose title equals name
     * exactly, including case and unit suffix. getByName("QT Interval [msec]") yields QT, whose
     * column is 7, while "QT Interval" yields an empty Optional. A null name matches nothing,
     * since equals on a non-null title returns false, so it also gives empty. Because the match is
     * on title text, editing a title changes which strings resolve.
     */
    public static Optional<ResultNames> getByName(String name) {
        return Arrays.stream(ResultNames.values()).filter(e -> e.title.equals(name)).findFirst();
    }
}
