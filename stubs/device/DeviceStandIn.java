package device;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Stand-in for the recording device: writes a recording folder (recording.properties and one
 * <ID>.bin per channel, see the README) from synthetic signals, so the program has something to
 * open. It is not the device's own file format.
 *
 * Timeline, as fractions of the length: upright and still, a walking bout (1.8 steps a second)
 * from 0.2 to 0.4, lying from 0.5 to 0.7, speech-like 150 Hz vibration on Z from 0.75 to 0.9; the
 * pressure falls by 0.3 hPa over the walking bout. The ECG leads beat at
 * about 75 bpm with an early beat (at 0.7 of the RR interval, with a compensatory pause) near 0.3
 * and a low beat in rhythm that a detector misses near 0.6.
 *
 * Usage: DeviceStandIn <folder> [seconds, default 240]
 */
public class DeviceStandIn {

	static final int FS = 1000;
	static final long START_TICK_MS = 1_000_000L;
	static final int PRESSURE_DIVIDER = 200;

	public static void main(String[] args) throws IOException {
		File folder = new File(args[0]);
		int seconds = args.length > 1 ? Integer.parseInt(args[1]) : 240;
		write(folder, seconds);
		System.out.println("Wrote a " + seconds + " s recording to " + folder.getAbsolutePath());
	}

	public static void write(File folder, int seconds) throws IOException {
		folder.mkdirs();
		int n = seconds * FS;
		Random random = new Random(42);

		List<double[]> beats = beatTimes(seconds);
		writeChannel(folder, "ECG", ecg(n, beats, 1.2, random), 0.001);
		writeChannel(folder, "ECG2", ecg(n, beats, 0.8, random), 0.001);
		writeChannel(folder, "V3ecg", ecg(n, beats, 1.5, random), 0.001);

		double[][] acc = new double[3][n];
		double[][] gyro = new double[3][n];
		double[] z0 = new double[n];
		for (int i = 0; i < n; i++) {
			double t = (double) i / FS;
			double f = t / seconds;
			boolean walking = f >= 0.2 && f < 0.4;
			// lies down over 2 s at 0.5 and gets up over 2 s at 0.7
			double lying = ramp(t, 0.5 * seconds) - ramp(t, 0.7 * seconds);
			boolean speaking = f >= 0.75 && f < 0.9;
			// Z runs along the trunk, X out of the chest: gravity is on Z upright, on X lying
			acc[0][i] = 0.05 + 0.95 * lying;
			acc[1][i] = 0.02;
			acc[2][i] = 1.0 - 0.95 * lying;
			if (walking) {
				double stepPhase = (t * 1.8) % 1.0;
				acc[2][i] += 0.25 * Math.sin(2 * Math.PI * 1.8 * t)
						+ 0.6 * Math.exp(-Math.pow((stepPhase - 0.1) / 0.03, 2));
				acc[1][i] += 0.1 * Math.sin(2 * Math.PI * 0.9 * t);
				acc[0][i] += 0.15 * Math.sin(2 * Math.PI * 1.8 * t + 1);
				gyro[1][i] = 30 * Math.sin(2 * Math.PI * 0.9 * t);
			}
			if (speaking) {
				acc[2][i] += 0.02 * Math.abs(Math.sin(2 * Math.PI * 2 * t)) * Math.sin(2 * Math.PI * 150 * t);
			}
			for (int a = 0; a < 3; a++) {
				acc[a][i] += 0.002 * random.nextGaussian();
				gyro[a][i] += 0.5 * random.nextGaussian();
			}
			z0[i] = 25 + 0.3 * Math.sin(2 * Math.PI * 0.25 * t) + 0.005 * random.nextGaussian();
		}
		writeChannel(folder, "MXR", acc[0], 0.001);
		writeChannel(folder, "MYR", acc[1], 0.001);
		writeChannel(folder, "MZR", acc[2], 0.001);
		writeChannel(folder, "GyroX", gyro[0], 0.01);
		writeChannel(folder, "GyroY", gyro[1], 0.01);
		writeChannel(folder, "GyroZ", gyro[2], 0.01);
		writeChannel(folder, "Z0", z0, 0.001);

		int nSlow = n / PRESSURE_DIVIDER;
		double[] pressure = new double[nSlow];
		double[] temperature = new double[nSlow];
		int[] ticks = new int[nSlow];
		for (int i = 0; i < nSlow; i++) {
			double f = (double) i / nSlow;
			// climbs about 2.5 m during the walking bout
			double climb = Math.min(Math.max((f - 0.2) / 0.2, 0), 1);
			pressure[i] = 1013.25 - 0.3 * climb + 0.01 * random.nextGaussian();
			temperature[i] = 32 + 0.5 * Math.sin(2 * Math.PI * f);
			ticks[i] = (int) (START_TICK_MS + (long) i * PRESSURE_DIVIDER * 1000 / FS);
		}
		writeChannel(folder, "P_sc", pressure, 0.01);
		writeChannel(folder, "T_sc", temperature, 0.01);
		try (DataOutputStream out = open(folder, "TicksP")) {
			for (int tick : ticks)
				out.writeInt(tick);
		}

		try (PrintWriter p = new PrintWriter(new File(folder, "recording.properties"), "UTF-8")) {
			p.println("sampleTime_us=" + (1_000_000 / FS));
			p.println("hardwareVersion=7");
			p.println("deviceId=STANDIN-1");
			p.println("serialNumber=SN0001");
			p.println("firmwareVersion=1.0");
			p.println("subjectId=S01");
			p.println("session=1");
			p.println("studyId=DEMO");
			p.println("comment=synthetic recording from the device stand-in");
			p.println("fileVersion=7");
			p.println("startDate=2026-01-15T08:00:00Z");
			p.println("starts=" + START_TICK_MS);
			p.println("channels=ECG,ECG2,V3ecg,MXR,MYR,MZR,GyroX,GyroY,GyroZ,Z0,P_sc,T_sc");
			for (String id : new String[] { "ECG", "ECG2", "V3ecg", "MXR", "MYR", "MZR", "Z0" }) {
				p.println("channel." + id + ".divider=1");
				p.println("channel." + id + ".slope=0.001");
			}
			for (String id : new String[] { "GyroX", "GyroY", "GyroZ" }) {
				p.println("channel." + id + ".divider=1");
				p.println("channel." + id + ".slope=0.01");
			}
			for (String id : new String[] { "P_sc", "T_sc" }) {
				p.println("channel." + id + ".divider=" + PRESSURE_DIVIDER);
				p.println("channel." + id + ".slope=0.01");
				p.println("channel." + id + ".tickFile=TicksP");
			}
			p.println("channel.P_sc.formula=P_sc + a * (T_sc - t0)");
			p.println("channel.P_sc.constants=a=0.01,t0=32");
		}
	}

	/** 0 before t0, 1 from two seconds after it on, a raised cosine between. */
	static double ramp(double t, double t0) {
		return t < t0 ? 0 : t > t0 + 2 ? 1 : 0.5 - 0.5 * Math.cos(Math.PI * (t - t0) / 2);
	}

	/** {time in s, relative amplitude} of each beat. */
	public static List<double[]> beatTimes(int seconds) {
		List<double[]> beats = new ArrayList<>();
		boolean earlyDone = false, missedDone = false;
		double t = 0.4;
		while (t < seconds - 0.4) {
			double rr = 0.8 + 0.02 * Math.sin(2 * Math.PI * t / 15);
			if (!earlyDone && t > 0.3 * seconds) {
				// an early beat followed by a full compensatory pause
				beats.add(new double[] { t + 0.7 * rr, 1 });
				t += 2 * rr;
				earlyDone = true;
			} else if (!missedDone && t > 0.6 * seconds) {
				// a low beat in rhythm that a detector misses
				beats.add(new double[] { t + rr, 0.3 });
				t += 2 * rr;
				missedDone = true;
			} else {
				t += rr;
			}
			beats.add(new double[] { t, 1 });
		}
		// a pause can carry the last beat past the end
		beats.removeIf(beat -> beat[0] > seconds - 0.4);
		return beats;
	}

	static double[] ecg(int n, List<double[]> beats, double amplitude, Random random) {
		double[] v = new double[n];
		for (int i = 0; i < n; i++)
			v[i] = 0.05 * Math.sin(2 * Math.PI * 0.3 * i / FS) + 0.005 * random.nextGaussian();
		for (double[] beat : beats) {
			int c = (int) Math.round(beat[0] * FS);
			double a = amplitude * beat[1];
			for (int i = Math.max(0, c - 300); i < Math.min(n, c + 450); i++) {
				double ms = i - c;
				v[i] += a * (Math.exp(-Math.pow(ms / 8, 2))
						- 0.15 * Math.exp(-Math.pow((ms + 20) / 6, 2))
						- 0.2 * Math.exp(-Math.pow((ms - 20) / 6, 2))
						+ 0.1 * Math.exp(-Math.pow((ms + 160) / 20, 2))
						+ 0.25 * Math.exp(-Math.pow((ms - 250) / 40, 2)));
			}
		}
		return v;
	}

	static void writeChannel(File folder, String id, double[] values, double slope) throws IOException {
		try (DataOutputStream out = open(folder, id)) {
			for (double v : values)
				out.writeInt((int) Math.round(v / slope));
		}
	}

	static DataOutputStream open(File folder, String name) throws IOException {
		return new DataOutputStream(new BufferedOutputStream(new FileOutputStream(new File(folder, name + ".bin"))));
	}
}
