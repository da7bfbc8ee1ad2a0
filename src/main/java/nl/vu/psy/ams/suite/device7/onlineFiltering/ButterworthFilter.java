package nl.vu.psy.ams.suite.device7.onlineFiltering;

/**
 * Base class for butterworth filters
 *
 */
public class ButterworthFilter {

	/**
	 * Does nothing; subclasses keep their own state.
	 */
	public ButterworthFilter() {
		//Do nothing
	}

	public ButterworthFilter(int sampling_rate, int cutoff_frequency) {
        //Do nothing
	}

}
