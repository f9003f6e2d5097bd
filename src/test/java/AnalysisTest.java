/*
 * Builds an analysis on a text spectrum and writes it with VCutIO.saveFits. The analysis has an
 * added intervening system, a spline-Gaussian-logistic emission chain and a marked Si IV line. The
 * test then checks that output streams failing at several byte counts raise their IOException.
 * Finally it restarts the program, imports the file through the import-emission item, and compares
 * grid, flux, models and systems with copies taken before the write.
 */
import static org.junit.Assert.*;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Test;

public class AnalysisTest extends VCutTestBase {

	@BeforeClass
	public static void setUp() throws Exception {
		start();
	}

	@Test
	public void exportedAnalysisImportsBackInAFreshStart() throws Exception {
		importText(spectrum("q.txt", new double[][]{{1548.19, 1}}), "2", "");
		click(gui.btnAddSys, 0);
		sysShift[sysNum] = 2.1; // the last system written is intervening
		click(gui.chkIntervening, 0);
		sysLine[0][line("Si", 4, 1393.76)] = true;
		onEdt(() -> {
			continuum.popModel.setInvoker(specPlot[0]);
			specPlot[0].newModelRestWave = 1549;
			continuum.mitAddModel.doClick();
			continuum.mitAddModel.doClick();
			continuum.nextModel.nextModel.chkLogistic.doClick();
			continuum.chkSpline.doClick();
			gui.checkColor();
		});
		// modelNum follows loadFits0's kind table (3 spline, 1 Gaussian, 2 logistic), so the chain
		// runs spline, Gaussian, logistic.
		assertEquals(3, continuum.modelNum);
		assertEquals(1, continuum.nextModel.modelNum);
		assertEquals(2, continuum.nextModel.nextModel.modelNum);

		// Sampling the chain at four wavelengths lets the rebuilt chain be compared point by point
		// after the import.
		double[] w = {3700, 4400, 4647, 5300}, model = new double[4];
		for (int i = 0; i < 4; i++) model[i] = continuum.getFluxTotal(w[i]);
		double[] shifts = sysShift.clone(), spectrum = flux.clone(), grid = wave.clone();
		int[] types = sysExcited.clone();
		boolean[][] lines = sysLine.clone();

		File f = new File(dir, "analysis.fit");
		DataOutputStream dos = new DataOutputStream(new FileOutputStream(f));
		vcutio.saveFits(dos);
		dos.close();

		// a write that fails in any of the three tables is reported
		long[] at = {4000, 2880 * 2 + (nMax * 48 + 2879) / 2880 * 2880 + 2880 + 8, f.length() - 8};
		// Each stream throws once more than limit bytes are written; the last limit leaves only
		// the final eight bytes unwritten.
		for (long limit : at) {
			OutputStream full = new OutputStream() {
				long n;

				public void write(int b) throws IOException {
					if (++n > limit) throw new IOException("disk full");
				}
			};
			try {
				vcutio.saveFits(new DataOutputStream(full));
				fail("no error at byte " + limit);
			} catch (IOException e) {
				assertEquals("disk full", e.getMessage());
			}
		}

		// a fresh start of the program
		onEdt(() -> SwingUtilities.getWindowAncestor(gui).dispose());
		// Clearing the shared statics before start() makes the import rebuild the chain and
		// systems from the file alone.
		continuum = null;
		numSystems = 0;
		sysNum = 0;
		wave = flux = null;
		start();
		choose(f);
		onEdt(() -> gui.mitImportEmission.doClick());

		assertEquals("Q1", objectName);
		assertEquals(2, qsoShift, 0);
		assertArrayEquals(grid, wave, 1e-9);
		// An exact match holds because loadFits0 puts the stored flux column in place with
		// setFlux, without rebinning.
		assertArrayEquals(spectrum, flux, 0);
		assertEquals(Math.log10(grid[1] / grid[0]), lres, 1e-12);
		for (int i = 0; i < 4; i++) assertEquals(model[i], continuum.getFluxTotal(w[i]), 1e-9 * model[i]);
		assertTrue(continuum.chkSpline.isSelected() && continuum.nextModel.nextModel.chkLogistic.isSelected());
		assertArrayEquals(shifts, sysShift, 1e-5);
		assertArrayEquals(types, sysExcited);
		for (int i = 0; i < numSystems; i++) assertArrayEquals(lines[i], sysLine[i]);
		// After the import the systems are ordered by redshift: z=0 intervening, z=2 outflow,
		// z=2.1 intervening.
		assertArrayEquals(new int[]{1, 0, 1}, sysExcited);
	}
}
