/*
 * Checks the cached smoothness-prior matrix against one computed independently with Commons Math.
 * The expected matrix is I − (I + λ²DᵀD)⁻¹, where D is the second-difference operator.
 */
package nl.vu.psy.ams.suite.data.freq;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.apache.commons.math3.linear.MatrixUtils;
import org.apache.commons.math3.linear.RealMatrix;
import org.junit.jupiter.api.Test;

import nl.vu.psy.ams.suite.main.AppSettings;
import no.uib.cipr.matrix.Matrix;

class SmoothnessPriorMatricesTest {

    @Test
    void cachedMatrixIsIdentityLessInverseOfIdentityPlusLambdaSquaredDtD() {
        int n = 8;
        // The setting holds lambda × 100, so the default 1000 gives λ = 10 and λ² = 100.
        double lambda = AppSettings.getInstance().getIntPropertyOrToBeSaved(AppSettings.Settings.FREQLAMBDA) / 100.0;
        // D is (n−2)×n, and each row i holds 1, −2, 1 at columns i, i+1, i+2. For n = 8 it has 6
        // rows.
        RealMatrix d = MatrixUtils.createRealMatrix(n - 2, n);
        for (int i = 0; i < n - 2; i++) {
            d.setEntry(i, i, 1);
            d.setEntry(i, i + 1, -2);
            d.setEntry(i, i + 2, 1);
        }
        RealMatrix identity = MatrixUtils.createRealIdentityMatrix(n);
        RealMatrix expected = identity.subtract(MatrixUtils.inverse(
                identity.add(d.transpose().multiply(d).scalarMultiply(lambda * lambda))));

        Matrix actual = SmoothnessPriorMatrices.getInstance().getSmoothnessPriorMatrix(n);
        for (int i = 0; i < n; i++) {
            for (int j = 0; j < n; j++) {
                // The entries must agree within 1e-9.
                assertEquals(expected.getEntry(i, j), actual.get(i, j), 1e-9);
            }
        }
        // The test also requires that a matrix of size 100 is not provided.
        assertNull(SmoothnessPriorMatrices.getInstance().getSmoothnessPriorMatrix(100));
    }
}
