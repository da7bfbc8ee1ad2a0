package nl.vu.psy.ams.suite.data.freq;

import java.util.HashMap;

import nl.vu.psy.ams.suite.main.AppSettings;
import nl.vu.psy.ams.suite.tools.Timer;

import no.uib.cipr.matrix.BandLU;
import no.uib.cipr.matrix.BandMatrix;
import no.uib.cipr.matrix.Matrices;
import no.uib.cipr.matrix.Matrix;

public class SmoothnessPriorMatrices {

	private HashMap<Integer, Matrix> map = new HashMap<Integer, Matrix>();
	private static SmoothnessPriorMatrices instance;

	/**
	 * The first call builds every cached matrix, so the lambda setting must be readable by then.
	 */
	public static SmoothnessPriorMatrices getInstance()
	{
		if (instance == null)
		{
			instance = new SmoothnessPriorMatrices();
		}
		return instance;
		
	}
	
	private SmoothnessPriorMatrices()
	{

		reGenerate();
	}

	private void generate(int nMat) {
		// lambda is smoothness parameter

		double lambda = AppSettings.getInstance().getIntPropertyOrToBeSaved(AppSettings.Settings.FREQLAMBDA) / 100.0;
		Timer tim = new Timer();

		// we construct D and use to generate
		// transposeD*D

		// first generate tranposeD * D, which is a 5 banded matrix
		double l2 = lambda * lambda;
		tim.start();
		// banded matrixL
		BandMatrix bm = new BandMatrix(nMat, 2, 2);
		bm.zero();
		// The edge rows address indices up to 3, so nMat must be at least 4.
		for (int i = 2; i < nMat - 2; i++) {
			bm.set(i, i - 2, 1 * l2);
			bm.set(i, i - 1, -4 * l2);
			bm.set(i, i, +6 * l2 + 1);
			bm.set(i, i + 1, -4 * l2);
			bm.set(i, i + 2, 1 * l2);
		}
		// rows 1 and 2, note I offset the diagonal by adding 1

		// row edges
		bm.set(0, 0, 1 * l2 + 1);
		bm.set(0, 1, -2 * l2);
		bm.set(0, 2, 1 * l2);

		bm.set(1, 0, -2 * l2);
		bm.set(1, 1, 5l * l2 + 1);
		bm.set(1, 2, -4 * l2);
		bm.set(1, 3, 1 * l2);

		// last rows
		bm.set(nMat - 1, nMat - 1, 1 * l2 + 1);
		bm.set(nMat - 1, nMat - 1 - 1, -2 * l2);
		bm.set(nMat - 1, nMat - 1 - 2, 1 * l2);

		bm.set(nMat - 2, nMat - 1, -2 * l2);
		bm.set(nMat - 2, nMat - 2, 5l * l2 + 1);
		bm.set(nMat - 2, nMat - 2 - 1, -4 * l2);
		bm.set(nMat - 2, nMat - 2 - 2, 1 * l2);

		tim.stop();
		tim.start();

		// create band lu and then invert
		BandLU blu = BandLU.factorize(bm);
		// Solving against the identity gives a dense nMat×nMat inverse, so memory grows with the
		// square of the size.
		Matrix invT = blu.solve(Matrices.identity(nMat));
		tim.stop();

		// The cached result is I − (I + λ²DᵀD)⁻¹.
		invT = invT.scale(-1);

		for (int i = 0; i < nMat; i++) {
			invT.add(i, i, 1.0);
		}

		map.put(nMat, invT);
	}

	// get the matrix of a certain dimension
	public Matrix getSmoothnessPriorMatrix(int dim) {
		// This returns null for any size not built in reGenerate.
		return map.get(dim);
	}

	// rebuild all cached matrices with the current lambda
	public void reGenerate() {
		// The cached sizes are the powers of two from 4 to 1024, plus 720 and 230. The map is
		// overwritten in place when lambda changes.
		for (int i = 4; i <= 1024; i = i * 2) {
			generate(i);
		}
		
		generate(720);
		generate(230);
	}
}
