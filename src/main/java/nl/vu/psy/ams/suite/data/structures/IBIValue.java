package nl.vu.psy.ams.suite.data.structures;

/**
 * An inter-beat interval (µs) at the R-peak time of its first beat; ordered by time, then value.
 */
public class IBIValue implements Comparable<IBIValue> {
    private final double time;
    private final double value;

    public IBIValue(double time, double value) {
        this.time = time;
        this.value = value;
    }

    public double getTime() {
        return time;
    }

    public double getValue() {
        return value;
    }

    @Override
    public int compareTo(IBIValue other) {
        // Time decides first and the value only breaks ties, so two IBIs at one time both stay in
        // a sorted set.
        int byTime = Double.compare(time, other.time);
        return byTime != 0 ? byTime : Double.compare(value, other.value);
    }
}
