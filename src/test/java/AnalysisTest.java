import static org.junit.Assert.*;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;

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
			continuum.chkSpline.doClick();
			gui.checkColor();
		});
		assertEquals(3, continuum.modelNum);
		assertEquals(1, continuum.nextModel.modelNum);

		double[] w = {3700, 4400, 4647, 5300}, model = new double[4];
		for (int i = 0; i < 4; i++) model[i] = continuum.getFluxTotal(w[i]);
		double[] shifts = sysShift.clone(), spectrum = flux.clone(), grid = wave.clone();
		int[] types = sysExcited.clone();
		boolean[][] lines = sysLine.clone();

		File f = new File(dir, "analysis.fit");
		DataOutputStream dos = new DataOutputStream(new FileOutputStream(f));
		vcutio.saveFits(dos);
		dos.close();

		// a fresh start of the program
		onEdt(() -> SwingUtilities.getWindowAncestor(gui).dispose());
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
		assertArrayEquals(spectrum, flux, 0);
		assertEquals(Math.log10(grid[1] / grid[0]), lres, 1e-12);
		for (int i = 0; i < 4; i++) assertEquals(model[i], continuum.getFluxTotal(w[i]), 1e-9 * model[i]);
		assertArrayEquals(shifts, sysShift, 1e-5);
		assertArrayEquals(types, sysExcited);
		for (int i = 0; i < numSystems; i++) assertArrayEquals(lines[i], sysLine[i]);
		assertArrayEquals(new int[]{1, 0, 1}, sysExcited);
	}
}
