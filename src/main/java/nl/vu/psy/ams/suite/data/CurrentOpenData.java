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

import nl.vu.psy.ams.suite.data.structures.AmsLabelSet;
import nl.vu.psy.ams.suite.data.structures.file5fs.Ams5fsPacket;
import nl.vu.psy.ams.suite.data.structures.file7fs.Ams7fsChannelInfo;
import nl.vu.psy.ams.suite.data.structures.file7fs.Ams7fsHeader;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The open recording: a folder holding recording.properties and one <ID>.bin per channel (see
 * the README for the layout), with what the program derives from it.
 */
public class CurrentOpenData {
    private static final Logger logger = LogManager.getLogger(CurrentOpenData.class);

    private static CurrentOpenData instance;

    private File filePath;
    private Ams7fsHeader fileHeader;
    private List<Ams5fsPacket> starts = new ArrayList<>();
    private Calendar startDate;
    private final Map<String, Ams7fsChannelInfo> channels = new LinkedHashMap<>();
    private final AmsLabelSet postureLabels = new AmsLabelSet();
    private final AmsLabelSet speechLabels = new AmsLabelSet();
    private DebugSettings debugSettings;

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
        Properties props = new Properties();
        try (Reader reader = Files.newBufferedReader(new File(folder, "recording.properties").toPath())) {
            props.load(reader);
        }
        filePath = null;
        channels.clear();
        postureLabels.clear();
        speechLabels.clear();
        fileHeader = new Ams7fsHeader(props);
        starts = new ArrayList<>();
        for (String tick : props.getProperty("starts").split(",")) {
            starts.add(new Ams5fsPacket(Long.parseLong(tick.trim())));
        }
        startDate = null;
        if (props.getProperty("startDate") != null) {
            startDate = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            startDate.setTimeInMillis(Instant.parse(props.getProperty("startDate").trim()).toEpochMilli());
        }
        for (String id : props.getProperty("channels").split(",")) {
            id = id.trim();
            String prefix = "channel." + id + ".";
            Map<String, Double> constants = new HashMap<>();
            String consts = props.getProperty(prefix + "constants", "").trim();
            if (!consts.isEmpty()) {
                for (String pair : consts.split(",")) {
                    String[] kv = pair.split("=");
                    constants.put(kv[0].trim(), Double.parseDouble(kv[1].trim()));
                }
            }
            channels.put(id, new Ams7fsChannelInfo(id,
                    Integer.parseInt(props.getProperty(prefix + "divider", "1").trim()),
                    Double.parseDouble(props.getProperty(prefix + "slope", "1").trim()),
                    props.getProperty(prefix + "tickFile", "").trim(),
                    props.getProperty(prefix + "formula"), constants));
        }
        debugSettings = null;
        File debugFile = new File(folder, "debug.properties");
        if (debugFile.exists()) {
            Properties debug = new Properties();
            try (Reader reader = Files.newBufferedReader(debugFile.toPath())) {
                debug.load(reader);
            }
            debugSettings = new DebugSettings(debug);
        }
        filePath = folder;
        logger.info("Opened recording {} with channels {}", folder, channels.keySet());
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
        return starts.get(0).getDwClockTick_ms() * 1000L;
    }

    /**
     * The start plus the first channel's number of samples times its sample time.
     */
    public long getEndTimeInUS() {
        Ams7fsChannelInfo first = channels.values().iterator().next();
        long samples = new File(filePath, first.getSzID() + ".bin").length() / 4;
        return getStartTimeInUS() + samples * fileHeader.getDwSampleTime_us() * first.getDwDivider();
    }

    /** The recording's start date, or null when the recording does not give one. */
    public Calendar getStartDate() {
        return startDate;
    }

    public Ams7fsChannelInfo getChannelInfoFromID(String id) throws Exception {
        Ams7fsChannelInfo info = channels.get(id);
        if (info == null) {
            throw new Exception("No channel " + id + " in the recording");
        }
        return info;
    }

    /** The recording's channels, in the order recording.properties lists them. */
    public Collection<Ams7fsChannelInfo> getChannels() {
        return channels.values();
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

    /** Every label of the recording. */
    public AmsLabelSet getLabels() {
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
