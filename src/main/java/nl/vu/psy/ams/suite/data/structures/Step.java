package nl.vu.psy.ams.suite.data.structures;

/**
 * A step at its time (µs on the recording clock) with its impact (g); steps order by time.
 */
public record Step(double time, double impact) implements Comparable<Step> {

    @Override
    public int compareTo(Step other) {
        // Impact is ignored, so a sorted set keeps one step per time.
        return Double.compare(time, other.time);
    }
}
