/*
 * Checks the text import against the shared state: window and menus, three flux panels and two
 * default systems. It also checks the reBin rules on a hand-made grid, how vres comes from the
 * field or the median pixel step, and the line counts of the two templates.
 */
import static org.junit.Assert.*;

import java.awt.Frame;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Test;

public class ImportTextTest extends VCutTestBase {

	@BeforeClass
	public static void setUp() throws Exception {
		start();
		importText(spectrum("q.txt", new double[][]{{1548.19, 1}}), "2", "");
	}

	@Test
	public void startsAndImportsText() throws Exception {
		JFrame frame = (JFrame) SwingUtilities.getWindowAncestor(gui);
		assertEquals("VCut", frame.getTitle());
		assertEquals(4, gui.mbrMain.getMenuCount());
		assertEquals("Import", gui.mbrMain.getMenu(1).getText());

		// A second import over a loaded spectrum must leave the same panels and systems.
		importText(spectrum("q.txt", new double[][]{{1548.19, 1}}), "2", "");

		assertTrue(specLoaded);
		assertEquals("Q1", objectName);
		assertEquals(3, numPlots);
		assertEquals(3, specPlot.length);
		assertTrue(specPlot[0].isShowing());
		assertTrue(pnlVCutPlot.isShowing());
		assertTrue(gui.pnlSelection.isShowing());
		assertEquals(2, numSystems);
		assertEquals(0, sysShift[0], 0);
		assertEquals(1, sysExcited[0]);
		assertEquals(2, sysShift[1], 0);
		assertEquals(0, sysExcited[1]);
		int civ = line("C", 4, 1548.19);
		assertTrue(sysLine[1][civ]);
		assertFalse(sysLine[0][civ]); // 1548 Å at z=0 is outside the spectrum
	}

	@Test
	public void reBinTakesMeansInterpolatesAndFills() {
		double[] x = {1, 1.2, 1.4, 3, 5}, y = {1, 2, 3, 4, 6}, ey = {3, 4, 0, 1, 1};
		double[][] re = gui.reBin(x, y, ey, new double[]{0, 1, 2, 3, 4, 5, 6}, -1);
		// Bin edges are grid midpoints, so bin 2 (1.5 to 2.5) holds no point and gets 3 + 0.375 ×
		// (4 − 3). Bins 0 and 6 lie outside 1..5 and take the fill.
		assertArrayEquals(new double[]{-1, 2, 3.375, 4, 5, 6, -1}, re[1], 1e-12); // mean of 1, 1.2 and 1.4 in bin 1
		assertEquals(5 / 3., re[2][1], 1e-12); // sqrt(3*3 + 4*4 + 0) / 3
		assertEquals(-1, re[2][0], 0);
		assertEquals(0.375, re[2][2], 1e-12); // interpolated between 1.4 and 3
	}

	@Test
	public void velocityBinFromFieldOrMedianPixel() throws Exception {
		java.io.File f = new java.io.File(dir, "steps.txt");
		java.io.FileWriter w = new java.io.FileWriter(f);
		w.write("z=\n");
		// Rows up to i = 2000 run from 4000 to 6000 Å, and the rest from 6002 to 7998 Å.
		for (int i = 0; i < 3000; i++) w.write((4000 + i + (i > 2000 ? i - 2000 : 0)) + " 1 0.1\n"); // 1 Å steps, then 2 Å
		w.close();
		importText(f, "0.1", "");
		// The 2000 one-angstrom steps give the smallest dv values, c/5999 up to c/4000, so the
		// median (sorted index 1499 of 2999) is c/4500.
		assertEquals(299792.458 / 4500, vres, 1e-6); // the median step, 1 Å at 4500 Å
		assertEquals(Math.log10(1 + vres / 299792.458), lres, 1e-15);
		assertEquals(4000, wave[0], 0);
		assertEquals(4000 * Math.pow(10, 1234 * lres), wave[1234], 1e-9);
		assertEquals(1, flux[nMax - 1], 1e-12);
		importText(f, "0.1", "30");
		assertEquals(30, vres, 0);
		// The grid length is floor(log10(7998/4000)/lres) + 1, from the first and last input
		// wavelengths.
		assertEquals((int) (Math.log10(7998 / 4000.) / lres) + 1, nMax);
	}

	@Test
	public void templatesMarkTheOutflowAndInterveningLists() {
		int outflow = 0, intervening = 0;
		for (int l = 0; l < totNumLines; l++) {
			if (lineTemplate[0][l]) outflow++;
			if (lineTemplate[1][l]) intervening++;
		}
		// A line counts for a template when its wavelength lies within 0.005 Å of a list entry.
		assertEquals(91, outflow);
		assertEquals(24, intervening);
		assertTrue(lineTemplate[1][line("Mg", 2, 2796.36)]);
		assertFalse(lineTemplate[1][line("Fe", 2, 2333.49)]);
		assertTrue(lineTemplate[0][line("Fe", 2, 2333.49)]);
		assertFalse(lineTemplate[0][line("Ar", 1, 1048.22)]);
	}
}
