/*
 * Runs a recursive filter over a stream of samples, one sample per call, using fixed coefficients.
 * The constructor accepts only a sampling rate of 1000 with a cutoff of 2, 60 or 22, or a rate of
 * 100 with a cutoff of 2; any other pair throws IllegalArgumentException. process keeps the last
 * four inputs and outputs between calls, so one instance should filter one continuous signal, in
 * sample order.
 */
package nl.vu.psy.ams.suite.device7.onlineFiltering;

/**
 * Butterworth filter with fixed coefficients for a few combinations of
 * sampling rate and cutoff frequency.
 */
public class ButterworthFilter3Order extends ButterworthFilter {

	private int samplingRate, cutoffFrequency;
	/**
	 * m_b weights the current input and the four past inputs, while m_a[1] to m_a[4] weight the
	 * four past outputs.
	 */
	private double[] m_a = new double[5];
	private double[] m_b = new double[5];
	/**
	 * Index 0 holds the newest sample; both histories start at zero, as if the signal had been
	 * zero before the first call.
	 */
	private double[] m_input_history = new double[4];
	private double[] m_output_history = new double[4];

	public ButterworthFilter3Order(int sampling_rate, int cutoff_frequency) {

		// The rate and cutoff are stored only after the pair is accepted, so setFilterCoefficients
		// always sees a pair it has coefficients for.
		if (sampling_rate == 1000) {
			if (cutoff_frequency == 2 || cutoff_frequency == 60
					|| cutoff_frequency == 22) {
				samplingRate = sampling_rate;
				cutoffFrequency = cutoff_frequency;
				setFilterCoefficients();
			} else {
				throw new IllegalArgumentException(
						"Incorrect butterworth filter arguments");
			}
		} else if (sampling_rate == 100) {
			if (cutoff_frequency == 2) {
				samplingRate = sampling_rate;
				cutoffFrequency = cutoff_frequency;
				setFilterCoefficients();
			} else {
				throw new IllegalArgumentException(
						"Incorrect butterworth filter arguments");
			}
		} else {
			throw new IllegalArgumentException(
					"Incorrect butterworth filter arguments");
		}
	}

	/**
	 * Initialises the filter coefficients for the configured sampling rate and
	 * cutoff frequency.
	 */
	private void setFilterCoefficients() {
		if (samplingRate == 1000 && cutoffFrequency == 2) {
            m_b[0] = 0.00355258014728165;
            m_b[1] = 0.0;
            m_b[2] = -0.00710516029456329;
            m_b[3] = 0.0;
            m_b[4] = 0.00355258014728165;
            m_a[4] = 0.838670728317484;
            m_a[3] = -3.50152501965464;
            m_a[2] = 5.48701236858124;
            m_a[1] = -3.82415805434902;
		}
        if (samplingRate == 100 && cutoffFrequency == 2) {
            m_b[0] = 0.495242276215051;
            m_b[1] = 0.0;
            m_b[2] = -0.990484552430102;
            m_b[3] = 0.0;
            m_b[4] = 0.495242276215051;
            m_a[4] = 0.263962452624325;
            m_a[3] = 0.179979158951598;
            m_a[2] = -0.221445269710263;
            m_a[1] = -1.221228740216154;
		}
		else if (samplingRate == 1000 && cutoffFrequency == 60) {
			m_b[0] = 0.000806359865037;
			m_b[1] = 0.003225439460149;
			m_b[2] = 0.004838159190223;
			m_b[3] = 0.003225439460149;
			m_b[4] = 0.000806359865037;
			m_a[4] = 0.370814215929455;
			m_a[3] = -1.84755094411858;
			m_a[2] = 3.507193724716208;
			m_a[1] = -3.01755523868649;
		}
		if (samplingRate == 1000 && cutoffFrequency == 22) {
            m_b[0] = 1.53324552060193e-09;
            m_b[1] = 6.13298208240774e-09;
            m_b[2] = 9.19947312361161e-09;
            m_b[3] = 6.13298208240774e-09;
            m_b[4] = 1.53324552060193e-09;
            m_a[4] = 0.967695543813137;
            m_a[3] = -3.90255878482324;
            m_a[2] = 5.90202586149088;
            m_a[1] = -3.967162595948849;
		}
	}

	public double process(double input) {
		double output = 0.0;
		// Each output combines the new input and past inputs, minus the weighted past outputs; for
		// example, the first call with input 1 returns m_b[0], since all histories are zero.
		output = m_b[0] * input + m_b[1] * m_input_history[0] + m_b[2]
				* m_input_history[1] + m_b[3] * m_input_history[2] + m_b[4]
				* m_input_history[3] - m_a[1] * m_output_history[0] - m_a[2]
				* m_output_history[1] - m_a[3] * m_output_history[2] - m_a[4]
				* m_output_history[3];
		// The shift runs after the output is computed and moves the oldest slot first, so no
		// stored sample is overwritten before it is copied.
		m_input_history[3] = m_input_history[2];
		m_input_history[2] = m_input_history[1];
		m_input_history[1] = m_input_history[0];
		m_input_history[0] = input;
		m_output_history[3] = m_output_history[2];
		m_output_history[2] = m_output_history[1];
		m_output_history[1] = m_output_history[0];
		m_output_history[0] = output;
		return output;
	}
}
