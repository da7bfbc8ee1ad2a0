/*
 * Holds the one open recording as a lazily created singleton that the rest of the program reads
 * through getInstance. open parses recording.properties into the header, the start packets, an
 * optional start date and an ordered channel map, and resets every derived result. Once filePath
 * is set, it filters the ECG leads, detects their beats and, when needed, writes the filtered
 * pressure file. Other code later fills in labels, steps, MAD, METs and speech through the getters
 * and setters, and the found methods report which of them exist. Start and end times come from the
 * first start packet and the size of the first listed channel's file.
 */
package nl.vu.psy.ams.suite.data;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;

import nl.vu.psy.ams.suite.data.files.BinaryFile;
import nl.vu.psy.ams.suite.data.posture.MotionDataUtils;
import nl.vu.psy.ams.suite.data.posture.ZeroPhaseFilter;
import nl.vu.psy.ams.suite.data.qrs.ThresholdQRSDetector;
import nl.vu.psy.ams.suite.data.structures.AmsLabelSet;
import nl.vu.psy.ams.suite.data.structures.ECGBeat;
import nl.vu.psy.ams.suite.data.structures.file5fs.Ams5fsPacket;
import nl.vu.psy.ams.suite.data.structures.file7fs.Ams7fsChannelInfo;
import nl.vu.psy.ams.suite.data.structures.file7fs.Ams7fsHeader;
import nl.vu.psy.ams.suite.data.structures.sets.ArtefactSet;
import nl.vu.psy.ams.suite.data.structures.sets.BeatSet;
import nl.vu.psy.ams.suite.data.structures.sets.StepSet;
import nl.vu.psy.ams.suite.device7.onlineFiltering.ButterworthFilter3Order;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The open recording: a folder holding recording.properties and one <ID>.bin per channel (see
 * the README for the layout), with what the program derives from it.
 */
public class CurrentOpenData {
    private static final Logger logger = LogManager.getLogger(CurrentOpenData.class);

    /**
     * Created on the first getInstance call and never replaced, so all callers share one recording
     * state.
     */
    private static CurrentOpenData instance;

    private File filePath;
    private Ams7fsHeader fileHeader;
    /**
     * One packet per entry of the starts property; only the first sets the recording's start time.
     */
    private List<Ams5fsPacket> starts = new ArrayList<>();
    private Calendar startDate;
    /**
     * Insertion-ordered so getChannels follows recording.properties and getEndTimeInUS can rely on
     * the first listed channel.
     */
    private final Map<String, Ams7fsChannelInfo> channels = new LinkedHashMap<>();
    private final AmsLabelSet postureLabels = new AmsLabelSet();
    private final AmsLabelSet speechLabels = new AmsLabelSet();
    private DebugSettings debugSettings;
    /** The ECG leads, in the order of their beat sets; ECG2 is the aVF lead. */
    private static final String[] ECG_LEADS = { "ECG", "ECG2", "V3ecg" };
    /**
     * Indexed like ECG_LEADS; detectBeats puts a fresh set in every slot on each open.
     */
    private final BeatSet[] beatSets = { new BeatSet(), new BeatSet(), new BeatSet() };
    private ArtefactSet ecgArtefacts;
    private final StepSet stepSet = new StepSet();
    /**
     * These derived series stay null until the analysis stores them; the matching found methods
     * test for null, and open sets them all back to null.
     */
    private List<Double> mad;
    private List<Double> madxyz;
    private List<Double> metsBB;
    private List<Double> metsBNB;
    private List<Double> metsF;
    private List<Double> speech;
    /** Set when derived data changed since the recording was opened. */
    private boolean dirty;

    /**
     * Synchronized so that two threads calling it first still create only one instance.
     */
    public static synchronized CurrentOpenData getInstance() {
        if (instance == null) {
            instance = new CurrentOpenData();
        }
        return instance;
    }

    private CurrentOpenData() {
    }

    /**
     * Opens the recording folder, replacing whatever was open.
     */
    public void open(File folder) throws IOException {
        // Loaded before anything is cleared, so a missing or unreadable file throws IOException
        // and leaves the previous recording fully in place.
        Properties props = loadProperties(new File(folder, "recording.properties"));
        // Cleared first so isOpen is false while the state is rebuilt; if a later parse step
        // throws, the recording stays closed rather than half open.
        filePath = null;
        channels.clear();
        postureLabels.clear();
        speechLabels.clear();
        stepSet.steps.clear();
        mad = madxyz = metsBB = metsBNB = metsF = speech = null;
        dirty = false;
        fileHeader = new Ams7fsHeader(props);
        starts = new ArrayList<>();
        // The starts key must be present; each comma-separated entry is parsed as a long clock
        // tick, so starts=1500,90000 gives two packets and a start time of 1,500,000 µs.
        for (String tick : props.getProperty("starts").split(",")) {
            starts.add(new Ams5fsPacket(Long.parseLong(tick.trim())));
        }
        startDate = null;
        // Optional; the value must be an ISO-8601 instant that Instant.parse accepts, and it is
        // held as a UTC calendar.
        if (props.getProperty("startDate") != null) {
            startDate = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            startDate.setTimeInMillis(Instant.parse(props.getProperty("startDate").trim()).toEpochMilli());
        }
        // Each trimmed id becomes a channel; an id listed twice keeps its first position but takes
        // the later definition.
        for (String id : props.getProperty("channels").split(",")) {
            id = id.trim();
            String prefix = "channel." + id + ".";
            Map<String, Double> constants = new HashMap<>();
            // Constants are comma-separated name=value pairs, so a=1.5, b=2 gives {a=1.5, b=2.0};
            // a pair without '=' makes kv[1] throw.
            String consts = props.getProperty(prefix + "constants", "").trim();
            if (!consts.isEmpty()) {
                for (String pair : consts.split(",")) {
                    String[] kv = pair.split("=");
                    constants.put(kv[0].trim(), Double.parseDouble(kv[1].trim()));
                }
            }
            // Missing keys default to divider 1, slope 1 and an empty tick file; the formula stays
            // null when absent.
            channels.put(id, new Ams7fsChannelInfo(id,
                    Integer.parseInt(props.getProperty(prefix + "divider", "1").trim()),
                    Double.parseDouble(props.getProperty(prefix + "slope", "1").trim()),
                    props.getProperty(prefix + "tickFile", "").trim(),
                    props.getProperty(prefix + "formula"), constants));
        }
        File debugFile = new File(folder, "debug.properties");
        // debug.properties is optional; without it debugSettings is null and isDebugFileexists
        // reports false.
        debugSettings = debugFile.exists() ? new DebugSettings(loadProperties(debugFile)) : null;
        // Set only after the channels are known, because detectBeats, writeFilteredPressure and
        // getEndTimeInUS all build file paths from it.
        filePath = folder;
        logger.info("Opened recording {} with channels {}", folder, channels.keySet());
        detectBeats();
        // The filtered pressure is written only once per folder; an existing FILTP_sc.dbin is
        // reused as it is.
        if (channelExists("P_sc") && !new File(folder, "FILTP_sc.dbin").exists()) {
            writeFilteredPressure();
        }
    }

    /**
     * Files.newBufferedReader decodes the file as UTF-8, and try-with-resources closes the reader
     * even when load throws.
     */
    private static Properties loadProperties(File file) throws IOException {
        Properties props = new Properties();
        try (Reader reader = Files.newBufferedReader(file.toPath())) {
            props.load(reader);
        }
        return props;
    }

    /**
     * Writes FILTP_sc.dbin: the pressure in real units (hPa), low-passed at 0.1 Hz.
     */
    private void writeFilteredPressure() {
        // BinaryFile returns P_sc already scaled by its slope, and the run covers the whole
        // recording from start to end time.
        BinaryFile bf = new BinaryFile("P_sc");
        double[] pressure = bf.getDataRun(getStartTimeInUS(), getEndTimeInUS() - getStartTimeInUS());
        // Sample rate in Hz from the sample time; for example, 40,000 µs gives 25.
        int fs = (int) Math.round(1e6 / bf.getSampleTimeInUS());
        // Closed before filtering, since only the array is needed from here on.
        bf.close();
        // Filters the array in place, so the same array is then written out.
        ZeroPhaseFilter.lowPass(pressure, fs, 2, 0.1);
        MotionDataUtils.writeDoubles(pressure, new File(filePath, "FILTP_sc.dbin"));
    }

    /**
     * Filters each ECG lead into FILT<lead>.bin (unless present) and finds its beats there.
     */
    private void detectBeats() throws IOException {
        for (int i = 0; i < ECG_LEADS.length; i++) {
            // Every slot gets a new set first, so a lead absent from this recording yields an
            // empty set instead of the previous recording's beats.
            beatSets[i] = new BeatSet();
            if (!channelExists(ECG_LEADS[i])) {
                continue;
            }
            File filtered = new File(filePath, "FILT" + ECG_LEADS[i] + ".bin");
            // An existing filtered file is reused; otherwise a new filter object per lead keeps
            // filter state from carrying over between leads.
            if (!filtered.exists()) {
                MotionDataUtils.filterBinaryFile(new File(filePath, ECG_LEADS[i] + ".bin"), filtered,
                        new ButterworthFilter3Order(1000, 60));
            }
            for (ECGBeat beat : new ThresholdQRSDetector("FILT" + ECG_LEADS[i]).findBeats(getStartTimeInUS(), getEndTimeInUS())) {
                beatSets[i].addBeat(beat);
            }
            // Run once after all beats are added, so each level is computed against the full beat
            // list.
            beatSets[i].recalculateAllSuspiciousLevels();
            logger.info("Found {} beats in {}", beatSets[i].getBeats().size(), ECG_LEADS[i]);
        }
        // Built on the first lead's filtered file whether or not that lead was present.
        ecgArtefacts = new ArtefactSet("FILT" + ECG_LEADS[0]);
    }

    public boolean isOpen() {
        return filePath != null;
    }

    public File getFilePath() {
        return filePath;
    }

    public Ams7fsHeader getFileHeader() {
        return fileHeader;
    }

    public List<Ams5fsPacket> getStarts() {
        return starts;
    }

    public long getStartTimeInUS() {
        // The first start packet's tick is in milliseconds, so a tick of 1500 gives 1,500,000 µs.
        return starts.get(0).getDwClockTick_ms() * 1000L;
    }

    /**
     * The start plus the first channel's number of samples times its sample time.
     */
    public long getEndTimeInUS() {
        // Uses the first channel in the map, so if registerChannel replaces the channel under that
        // id, the result changes.
        Ams7fsChannelInfo first = channels.values().iterator().next();
        // Samples are 4-byte ints, so the sample count is the file length over 4.
        long samples = new File(filePath, first.getSzID() + ".bin").length() / 4;
        // For example, 4,000,000 bytes give 1,000,000 samples; with a 1000 µs base sample time and
        // divider 2, the end lies 2,000,000,000 µs after the start.
        return getStartTimeInUS() + samples * fileHeader.getDwSampleTime_us() * first.getDwDivider();
    }

    /** The recording's start date, or null when the recording does not give one. */
    public Calendar getStartDate() {
        return startDate;
    }

    public Ams7fsChannelInfo getChannelInfoFromID(String id) throws Exception {
        Ams7fsChannelInfo info = channels.get(id);
        // An unknown id throws a checked plain Exception, which the callers in this code wrap into
        // their own exceptions.
        if (info == null) {
            throw new Exception("No channel " + id + " in the recording");
        }
        return info;
    }

    /** The recording's channels, in the order recording.properties lists them. */
    public Collection<Ams7fsChannelInfo> getChannels() {
        return channels.values();
    }

    /** Adds a channel that the program derived, such as AccelVectorMag. */
    public void registerChannel(Ams7fsChannelInfo channel) {
        // A new id goes to the end of the map; an existing id is replaced in place and keeps its
        // position.
        channels.put(channel.getSzID(), channel);
    }

    public boolean channelExists(String id) {
        return channels.containsKey(id);
    }

    public boolean isDebugFileexists() {
        return debugSettings != null;
    }

    /** The fixed display limits of debug.properties, or null when the recording has none. */
    public DebugSettings getDebugSettings() {
        return debugSettings;
    }

    /** The beats of the main lead, ECG. */
    public BeatSet getBeatSet() {
        return getBeatSet(0);
    }

    /** The beats of lead ECG (0), ECG2 (1, aVF) or V3ecg (2); empty where the lead is absent. */
    public BeatSet getBeatSet(int lead) {
        // Only 0, 1 and 2 are valid; any other index throws ArrayIndexOutOfBoundsException.
        return beatSets[lead];
    }

    public ArtefactSet getECGArtefacts() {
        return ecgArtefacts;
    }

    public StepSet getStepSet() {
        return stepSet;
    }

    public boolean postureFound() {
        // These three report found data by non-empty contents, unlike the null checks used for the
        // derived series below.
        return !postureLabels.getAllLabels().isEmpty();
    }

    public boolean speechFound() {
        return !speechLabels.getAllLabels().isEmpty();
    }

    public boolean stepsFound() {
        return !stepSet.steps.isEmpty();
    }

    public boolean madFound() {
        return mad != null;
    }

    public boolean madxyzFound() {
        return madxyz != null;
    }

    public boolean metbbFound() {
        return metsBB != null;
    }

    public boolean metbnbFound() {
        return metsBNB != null;
    }

    public boolean metfFound() {
        return metsF != null;
    }

    /** The MAD of the three axes summed, per 6-s window; null before the motion analysis. */
    public List<Double> getMADxyz() {
        return madxyz;
    }

    public void setMAD(List<Double> mad) {
        this.mad = mad;
    }

    public void setMADxyz(List<Double> madxyz) {
        this.madxyz = madxyz;
    }

    public void setMETsBB(List<Double> metsBB) {
        this.metsBB = metsBB;
    }

    public void setMETsBNB(List<Double> metsBNB) {
        this.metsBNB = metsBNB;
    }

    public void setMETsF(List<Double> metsF) {
        this.metsF = metsF;
    }

    /** Speech per minute: 1 where the minute holds speech. */
    public void setSpeech(List<Double> speech) {
        this.speech = speech;
    }

    public List<Double> getSpeech() {
        return speech;
    }

    public void setDirty(boolean dirty) {
        // Only stored here; open resets it to false.
        this.dirty = dirty;
    }

    /** Every label of the recording. */
    public AmsLabelSet getLabels() {
        // A new set holding the posture labels followed by the speech labels.
        AmsLabelSet all = new AmsLabelSet();
        all.getAllLabels().addAll(postureLabels.getAllLabels());
        all.getAllLabels().addAll(speechLabels.getAllLabels());
        return all;
    }

    public AmsLabelSet getPostureLabels() {
        return postureLabels;
    }

    public AmsLabelSet getSpeechLabels() {
        return speechLabels;
    }
}
