/*
 * Drives the VCut GUI end to end through the helpers of VCutTestBase. Each test first calls load,
 * which imports a synthetic Si IV spectrum at z=2, fits a power-law continuum through two exact
 * points and puts Si IV into the velocity cut. The tests then read plot and model fields after
 * simulated mouse and button events. One test covers the velocity cut, column densities, panning,
 * zooming and system drags; one covers the model chain and its refits; one covers the text and
 * PostScript exports. All state is static and shared, so every test reloads the spectrum before it
 * checks anything.
 */
import static org.junit.Assert.*;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.MouseEvent;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import org.junit.BeforeClass;
import org.junit.Test;

public class VCutModelsExportTest extends VCutTestBase {

	/**
	 * Indices of the 1393.76 and 1402.77 Å lines in the line tables, set by each load.
	 */
	static int si4, si4b;

	@BeforeClass
	public static void setUp() throws Exception {
		// Runs once for the class, so all tests share one GUI window and one temporary directory.
		start();
	}

	// Si IV at z=2: 1393.76 Å with optical depth 0.5 at its centre, 1402.77 Å saturated; the true continuum as model
	static void load(String dv) throws Exception {
		importText(spectrum("q.txt", new double[][]{{1393.76, 0.5}, {1402.77, 10}}), "2", dv);
		si4 = line("Si", 4, 1393.76);
		si4b = line("Si", 4, 1402.77);
		// Both fit points take the exact model value, so the power-law fit must return the index
		// -1.5 that modelsFitTheirPointsAndChain checks.
		continuum.fitPointsX[0] = 3800;
		continuum.fitPointsY[0] = continuumAt(3800);
		continuum.fitPointsX[1] = 4400;
		continuum.fitPointsY[1] = continuumAt(4400);
		onEdt(() -> continuum.chkPowerLaw.doClick());
		// binarySearch needs elemsBtnIndex sorted; if 13 is absent the index is negative and the
		// array access throws.
		int si = java.util.Arrays.binarySearch(gui.elemsBtnIndex, 13);
		onEdt(() -> gui.chkElems[si].doClick());
		click(gui.chkIons[2], ActionEvent.CTRL_MASK); // cut Si IV
	}

	/**
	 * Parses the value before '±', e.g. "13.52±0.03" gives 13.52; without '±', substring(0, -1)
	 * throws.
	 */
	static double logN(String s) {
		return Double.parseDouble(s.substring(0, s.indexOf('±')));
	}

	/**
	 * Linear map from velocity to pixel column, with Tx as the velocity at the left edge and Vx as
	 * the span; e.g. Tx=-1000, Vx=2000 and width 800 put 400 km/s at column 560.
	 */
	static double pixel(double velocity) {
		return (velocity - pnlVCutPlot.Tx) / pnlVCutPlot.Vx * pnlVCutPlot.getWidth();
	}

	@Test
	public void velocityCutAndColumnDensities() throws Exception {
		load("10"); // bins finer than the 32 km/s pixels
		assertEquals(2, pnlVCutPlot.flx.length);
		assertEquals(si4, pnlVCutPlot.sortIndex[0]); // the stronger line first
		// sortVelIndex[0] picks the flux row of the first-ranked line.
		double[] f = pnlVCutPlot.flx[pnlVCutPlot.sortVelIndex[0]];
		double min = 2;
		for (int j = 0; j < f.length; j++) {
			double v = pnlVCutPlot.vel[j];
			if (Math.abs(v) > 300 && Math.abs(v) < 1000) assertEquals(1, f[j], 0.01); // Si IV 1402.77 is at +1930 km/s
			if (Math.abs(v) < 100) min = Math.min(min, f[j]);
		}
		// A central optical depth of 0.5 gives a minimum normalized flux of exp(-0.5) ≈ 0.607; the
		// 0.03 tolerance allows for binning.
		assertEquals(Math.exp(-0.5), min, 0.03);

		// middle-drag over the lines: log N = log(3.8e14 / (f lambda) * integral of tau dv)
		double expected = Math.log10(3.8E14 / (lineOsc[si4] * lineWave[si4]) * 0.5 * 40 * Math.sqrt(2 * Math.PI));
		VCutPlot p = pnlVCutPlot;
		mouse(p, MouseEvent.MOUSE_PRESSED, pixel(-400), 50, MouseEvent.BUTTON2, 0);
		// Drag events carry NOBUTTON, so the held middle button shows only in the
		// BUTTON2_DOWN_MASK modifier.
		mouse(p, MouseEvent.MOUSE_DRAGGED, pixel(400), 50, MouseEvent.NOBUTTON, InputEvent2.BUTTON2);
		assertEquals(expected, logN(p.lineColDen[0]), 0.02);
		assertFalse(p.lineColDen[0].endsWith("(LL)"));
		// The 1402.77 line has depth 10, and its value is flagged "(LL)".
		assertTrue(p.lineColDen[1].endsWith("(LL)"));
		// the pointer leaves the plot on both sides: the range stops at the ends of the grid
		mouse(p, MouseEvent.MOUSE_DRAGGED, p.getWidth() + 200, 50, MouseEvent.NOBUTTON, InputEvent2.BUTTON2);
		mouse(p, MouseEvent.MOUSE_DRAGGED, -200, 50, MouseEvent.NOBUTTON, InputEvent2.BUTTON2);
		mouse(p, MouseEvent.MOUSE_DRAGGED, pixel(400), 50, MouseEvent.NOBUTTON, InputEvent2.BUTTON2); // the system back
		// After the pointer leaves the plot on both sides, the indices are clamped to the first
		// and last grid points.
		assertEquals(0, p.integVelMinInd);
		assertEquals(p.vel.length - 1, p.integVelMaxInd);
		// Paints into an offscreen image with the clamped range; it passes if painting does not
		// throw.
		onEdt(() -> p.paint(new java.awt.image.BufferedImage(p.getWidth(), p.getHeight(), java.awt.image.BufferedImage.TYPE_INT_RGB).getGraphics()));

		// the same in a flux panel: middle-click the marked line and drag
		FluxPlot fp = specPlot[0];
		// At z=2 the observed wavelength is three times the rest wavelength.
		double x = fp.flatX(lineWave[si4] * 3);
		// The move comes before the press so the panel knows which line is under the pointer when
		// the press sets integLine.
		mouse(fp, MouseEvent.MOUSE_MOVED, x, 40, MouseEvent.NOBUTTON, 0);
		mouse(fp, MouseEvent.MOUSE_PRESSED, x, 40, MouseEvent.BUTTON2, 0);
		assertEquals(si4, integLine);
		// ±6 Å around 4181 Å is about ±430 km/s, wide enough to cover the 40 km/s line.
		mouse(fp, MouseEvent.MOUSE_DRAGGED, fp.flatX(lineWave[si4] * 3 - 6), 40, MouseEvent.NOBUTTON, InputEvent2.BUTTON2);
		mouse(fp, MouseEvent.MOUSE_DRAGGED, fp.flatX(lineWave[si4] * 3 + 6), 40, MouseEvent.NOBUTTON, InputEvent2.BUTTON2);
		String label = gui.lblIntegLimit.getText().trim();
		assertTrue(label, label.startsWith("log N(SiIV 1393.760)="));
		assertEquals(expected, logN(label.substring(label.indexOf('=') + 1)), 0.03);

		// ctrl-click on a label row removes that line from the cut
		mouse(p, MouseEvent.MOUSE_CLICKED, 10, p.getHeight() - 25, MouseEvent.BUTTON1, CTRL);
		assertFalse(lineCut[si4]);
		assertEquals(1, p.flx.length);

		// shift-drag pans, ctrl-drag zooms, a plain drag moves the system
		double tx = p.Tx, vx = p.Vx, z = sysShift[sysNum];
		// A ctrl-drag 100 pixels to the left shrinks the velocity span Vx.
		mouse(p, MouseEvent.MOUSE_DRAGGED, 200, 50, MouseEvent.NOBUTTON, CTRL);
		mouse(p, MouseEvent.MOUSE_DRAGGED, 100, 50, MouseEvent.NOBUTTON, CTRL);
		assertTrue(p.Vx < vx);
		double zoomed = p.Vx;
		mouse(p, MouseEvent.MOUSE_DRAGGED, 300, 50, MouseEvent.NOBUTTON, SHIFT);
		mouse(p, MouseEvent.MOUSE_DRAGGED, 350, 50, MouseEvent.NOBUTTON, SHIFT);
		assertEquals(zoomed, p.Vx, 0);
		assertNotEquals(tx, p.Tx);
		mouse(p, MouseEvent.MOUSE_MOVED, 300, 50, MouseEvent.NOBUTTON, 0);
		mouse(p, MouseEvent.MOUSE_DRAGGED, 300, 50, MouseEvent.NOBUTTON, 0);
		mouse(p, MouseEvent.MOUSE_DRAGGED, 320, 50, MouseEvent.NOBUTTON, 0);
		// A plain 20-pixel drag moves the system by 20·Vx/width km/s, which veloZ and redV turn
		// back into a redshift.
		assertEquals(p.redV(p.veloZ(z) + 20 * p.Vx / p.getWidth()), sysShift[sysNum], 1e-9);
	}

	/**
	 * Holds only the mask that marks a drag with the middle button down.
	 */
	static class InputEvent2 {
		static final int BUTTON2 = java.awt.event.InputEvent.BUTTON2_DOWN_MASK;
	}

	@Test
	public void modelsFitTheirPointsAndChain() throws Exception {
		load("");
		// power law: the continuum was fitted to two points of 2 (x/4500)^-1.5
		assertEquals(-1.5, continuum.params[1], 1e-9);
		assertEquals(continuumAt(5000), continuum.getFlux(5000), 1e-6);

		// right-click on the curve opens the model menu; Add Model appends a Gaussian
		FluxPlot fp = specPlot[0];
		// At 4500 Å the continuum is exactly 2, so this pixel lies on the curve.
		int x = fp.flatX(4500), y = fp.flatY(continuumAt(4500));
		mouse(fp, MouseEvent.MOUSE_MOVED, x, y, MouseEvent.NOBUTTON, 0);
		assertSame(continuum, hitModel);
		mouse(fp, MouseEvent.MOUSE_CLICKED, x, y, MouseEvent.BUTTON3, 0);
		assertTrue(continuum.popModel.isVisible());
		assertTrue(continuum.lblParam2.getText().startsWith("α=-1.5"));
		onEdt(() -> continuum.mitAddModel.doClick());
		Model g = continuum.nextModel;
		assertEquals(1, g.modelNum);
		assertSame(continuum, g.parentModel);
		assertFalse(continuum.mitRemove.isEnabled()); // the continuum stays
		java.util.List<java.awt.Component> items = java.util.Arrays.asList(g.popModel.getComponents());
		assertTrue(items.contains(g.chkLogistic) && items.contains(g.chkFitPoints));

		// Gaussian: three points of 1.2 exp(-(x-4647)^2 / (2 30^2))
		double[] gx = {4610, 4650, 4700};
		for (int i = 0; i < 3; i++) {
			g.fitPointsX[2 + i] = gx[i];
			g.fitPointsY[2 + i] = 1.2 * Math.exp(-Math.pow(gx[i] - 4647, 2) / (2 * 30 * 30));
		}
		g.fitModel();
		assertArrayEquals(new double[]{1.2, 4647, 30}, new double[]{g.params[2], g.params[3], g.params[4]}, 1e-9);
		// getFluxTotal adds the chained Gaussian to the continuum.
		assertEquals(continuumAt(4647) + 1.2, continuum.getFluxTotal(4647), 1e-6);

		// dragging a fit point refits the model
		x = fp.flatX(g.fitPointsX[3]);
		// Fit-point heights are stored relative to the model below, so the screen position adds
		// getFluxBase.
		y = fp.flatY(g.fitPointsY[3] + g.getFluxBase(g.fitPointsX[3]));
		mouse(fp, MouseEvent.MOUSE_MOVED, x, y, MouseEvent.NOBUTTON, 0);
		assertSame(g, hitModel);
		assertEquals(3, hitModelPoint);
		mouse(fp, MouseEvent.MOUSE_DRAGGED, x, y - 30, MouseEvent.NOBUTTON, 0);
		// The dragged screen y is converted back to flux, and the base is removed again.
		assertEquals(fp.fullY(y - 30) - g.getFluxBase(g.fitPointsX[3]), g.fitPointsY[3], 1e-9);
		assertTrue(g.params[2] > 1.2);

		// spline: from the power law, through its knots; a straight line is kept straight
		onEdt(() -> continuum.chkSpline.doClick());
		// The spline knots start at index 10 and are taken from the power law, so it reproduces
		// the power law at every knot.
		assertEquals(3, continuum.modelNum);
		for (int k = 10; k < continuum.fitPointsX.length; k++)
			assertEquals(continuumAt(continuum.fitPointsX[k]), continuum.getFlux(continuum.fitPointsX[k]), 1e-6);
		// Collinear knots must give an exactly straight spline; 4321 Å is checked as a point
		// between knots.
		for (int k = 10; k < continuum.fitPointsX.length; k++) continuum.fitPointsY[k] = 2 + 0.001 * continuum.fitPointsX[k];
		continuum.fitModel();
		assertEquals(2 + 0.001 * 4321, continuum.getFlux(4321), 1e-9);

		// logistic: a drag of its curve moves its fit points along, so a refit keeps the dragged curve
		onEdt(() -> g.chkLogistic.doClick());
		assertEquals(2, g.modelNum);
		onEdt(() -> g.chkFitPoints.doClick());
		assertTrue(g.fitPointMode);
		double mid = (g.fitPointsX[6] + g.fitPointsX[7]) / 2;
		x = fp.flatX(mid);
		y = fp.flatY(g.getFluxCum(mid));
		mouse(fp, MouseEvent.MOUSE_MOVED, x, y, MouseEvent.NOBUTTON, 0);
		assertSame(g, hitModel);
		// -1 means the curve was hit but no fit point was.
		assertEquals(-1, hitModelPoint);
		mouse(fp, MouseEvent.MOUSE_DRAGGED, x + 5, y - 20, MouseEvent.NOBUTTON, 0);
		double[] dragged = g.params.clone();
		g.fitModel();
		// Because the drag moved the fit points with the curve, refitting leaves parameters 5–9
		// within 0.01.
		assertArrayEquals(java.util.Arrays.copyOfRange(dragged, 5, 10), java.util.Arrays.copyOfRange(g.params, 5, 10), 0.01);

		onEdt(() -> g.mitRemove.doClick());
		assertNull(continuum.nextModel);
	}

	/**
	 * Returns the text of the visible frame with this title; it expects a JFrame whose first
	 * content component is a scroll pane over a JTextArea, and raises an AssertionError naming the
	 * title if none matches.
	 */
	static String text(String title) {
		for (Frame f : Frame.getFrames())
			if (f.getTitle().equals(title) && f.isVisible())
				return ((JTextArea) ((JScrollPane) ((JFrame) f).getContentPane().getComponent(0)).getViewport().getView()).getText();
		throw new AssertionError(title);
	}

	@Test
	public void exports() throws Exception {
		load("");
		onEdt(() -> gui.mitExportZ.doClick());
		String systems = text("Export Line Identification");
		assertTrue(systems.startsWith("#i i1\t0.000000\t0\t0\n"));
		assertTrue(systems.contains("\n#o A1\t2.000000\t0\t0\n"));
		assertTrue(systems.contains("\nSi IV\t1393.760\t0\t0"));

		onEdt(() -> gui.mitExportIDL.doClick());
		// The expected text uses Java's own formatting of 1238.82*3 in string concatenation.
		assertEquals("e\ny\nn\n" + 1238.82 * 3 + "\ny\n1\ny\ne\nn\n", text("Export"));

		onEdt(() -> gui.mitExportIDL2.doClick());
		String[] rows = text("Export Normalized Spectrum").split("\n");
		// One header row plus one row per pixel.
		assertEquals(nMax + 1, rows.length);
		assertTrue(rows[0].startsWith("rest_wave\tflux\tnorm_flux"));
		// rows[11] is pixel 10; its rest wavelength is the observed one divided by 1+z=3.
		assertEquals(wave[10] / 3, Double.parseDouble(rows[11].split("\t")[0]), 1e-3);
		assertEquals(flux[10] / continuumAt(wave[10]), Double.parseDouble(rows[11].split("\t")[2]), 1e-3);

		String plot = vcutio.makeMaxPlot();
		assertTrue(plot.startsWith("%!PS-Adobe-3.0\n"));
		assertTrue(plot.contains("%%Pages: 4\n"));
		// Counting pieces after a split on "%%Page: " counts page markers only, since "%%Pages:"
		// has an 's' before the colon.
		assertEquals(4, plot.split("%%Page: ").length - 1);
		assertTrue(plot.contains("(Si IV 1394 0.0) show"));
		assertTrue(plot.contains("(Ca II 3935 0.0000) show"));

		String vcut = vcutio.makeVCut();
		assertTrue(vcut.contains("%%Pages: 1\n"));
		assertTrue(vcut.contains("(Si IV 1393.760) show") && vcut.contains("(I^2: Si IV 1402.770) show"));
		assertTrue(vcut.contains("(Z=2.00000 A1) show"));
		assertTrue(vcut.endsWith("showpage\n"));

		// Calls the focus listeners directly, so the summary is built without real keyboard focus.
		onEdt(() -> {
			for (java.awt.event.FocusListener l : gui.txtExportEmission.getFocusListeners())
				l.focusGained(new FocusEvent(gui.txtExportEmission, FocusEvent.FOCUS_GAINED));
		});
		String summary = gui.txtExportEmission.getText();
		assertTrue(summary, summary.startsWith("\tQ1,2.0000000," + String.format("%1$.3f", vres) + ","));
		assertTrue(summary, summary.contains("\tsys,1,0.00000\t") && summary.contains("\tsys,0,2.00000\t"));
		assertTrue(summary.contains("\tSi 4 3s.2S1/2-3p.2P3/2"));
		assertTrue(summary.endsWith("\tEmission:"));
	}
}
