package nl.vu.psy.ams.suite.data.structures.file5fs;

/**
 * A start packet of the recording: the device clock tick at which recording (re)started.
 */
public class Ams5fsPacket {
    private final long dwClockTick_ms;

    /**
     * The tick is kept as given; nothing here turns it into recording time.
     */
    public Ams5fsPacket(long dwClockTick_ms) {
        this.dwClockTick_ms = dwClockTick_ms;
    }

    public long getDwClockTick_ms() {
        return dwClockTick_ms;
    }
}
