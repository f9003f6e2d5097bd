/*
 * Writes small FITS files in each supported layout, loads each through its menu item, and checks
 * the rebinned grid, flux, errors and header fields. The layouts are an SDSS table, esorex images
 * in nm or Å, a COS segment table, CoAdd rows, and a KODIAQ log-axis image with an error file
 * beside it. Flux is a straight line in wavelength, so bin means and interpolations on the new
 * grid can be compared with value() at the grid point.
 */
import static org.junit.Assert.*;

import java.io.File;

import javax.swing.JMenuItem;

import nom.tam.fits.BasicHDU;
import nom.tam.fits.BinaryTable;
import nom.tam.fits.BinaryTableHDU;
import nom.tam.fits.Fits;
import nom.tam.fits.NullDataHDU;

import org.junit.BeforeClass;
import org.junit.Test;

public class FitsLoadTest extends VCutTestBase {

	@BeforeClass
	public static void setUp() throws Exception {
		start();
	}

	/**
	 * The HDUs are written in the order given, the first becoming the primary HDU.
	 */
	static File write(String name, BasicHDU<?>... hdus) throws Exception {
		Fits fits = new Fits();
		for (BasicHDU<?> hdu : hdus) fits.addHDU(hdu);
		File f = new File(dir, name);
		fits.write(f);
		fits.close();
		return f;
	}

	/**
	 * Each argument is one column, and a two-dimensional argument gives an array per row.
	 */
	static BinaryTableHDU table(String[] names, Object... columns) throws Exception {
		BinaryTableHDU hdu = BinaryTable.fromColumnMajor(columns).toHDU();
		for (int i = 0; i < names.length; i++) hdu.setColumnName(i, names[i], null);
		return hdu;
	}

	/**
	 * Flux rises by 1 per 1000 Å, for example 5.0 at 4000 Å.
	 */
	static double value(double w) {
		return 1 + w / 1000;
	}

	static float[] values(double[] w) {
		float[] y = new float[w.length];
		for (int i = 0; i < w.length; i++) y[i] = (float) value(w[i]);
		return y;
	}

	static void load(JMenuItem item, File f) throws Exception {
		load(item, f, "");
	}

	/**
	 * Resets the chain and systems, sets z=2 and the given dv= text, then clicks the loader; each
	 * load must end with two systems and the first flux panel shown.
	 */
	static void load(JMenuItem item, File f, String dv) throws Exception {
		continuum = null;
		numSystems = 0;
		sysNum = 0;
		choose(f);
		onEdt(() -> {
			gui.txtQSOShift.setText("z=2");
			gui.txtVRes.setText("dv=" + dv);
			item.doClick();
		});
		assertEquals(2, numSystems);
		assertTrue(specPlot[0].isShowing());
	}

	// the grid starts at the first wavelength, steps by the median pixel width, ends within the input
	static void checkSpectrum(double[] w, double err) {
		double[] dv = new double[w.length - 1];
		for (int i = 0; i < dv.length; i++) dv[i] = 299792.458 * (w[i + 1] / w[i] - 1);
		java.util.Arrays.sort(dv);
		assertEquals(dv[dv.length / 2], vres, 1e-6);
		assertEquals(Math.log10(1 + vres / 299792.458), lres, 1e-12);
		assertEquals(w[0], wave[0], 1e-6);
		assertEquals(wave[0] * Math.pow(10, 100 * lres), wave[100], 1e-9);
		assertTrue(wave[nMax - 1] <= w[w.length - 1] && wave[nMax - 1] * Math.pow(10, lres) > w[w.length - 1] * (1 - 1e-9));
		assertEquals(value(wave[100]), flux[100], 2e-3);
		// With constant input errors, both a bin holding one point and an interpolated bin give
		// the input error back.
		assertEquals(err, errflux[100], 1e-6);
	}

	@Test
	public void sdss() throws Exception {
		double[] loglam = new double[500];
		float[] ivar = new float[500];
		for (int i = 0; i < 500; i++) {
			// A log10 step of 1e-4 gives a median dv of about 69.04 km/s, that is 299792.458 ×
			// (10^0.0001 − 1).
			loglam[i] = 3.58 + i * 1e-4;
			// loadFits6 turns ivar 4 into an error of 1/sqrt(4) = 0.5, and ivar 0 at pixel 101
			// into 0.
			ivar[i] = i == 101 ? 0 : 4;
		}
		double[] w = new double[500];
		for (int i = 0; i < 500; i++) w[i] = Math.pow(10, loglam[i]);
		NullDataHDU primary = new NullDataHDU();
		primary.getHeader().addValue("PLUG_RA", 150.5, "");
		primary.getHeader().addValue("PLUG_DEC", 2.25, "");
		primary.getHeader().addValue("MJD", 55000, "");
		load(gui.mitLoad, write("spec-1-55000-1.fits", primary, table(new String[]{"flux", "loglam", "ivar"}, values(w), loglam, ivar)));
		checkSpectrum(w, 0.5);
		assertEquals(0, errflux[101], 0); // ivar 0
		assertEquals("150.5", objRA);
		assertEquals("2.25", objDEC);
		assertEquals(55000, obsMJD, 0);
	}

	static BasicHDU<?> image(double crval, double cdelt, int n, String unit, boolean log) throws Exception {
		double[] w = new double[n];
		for (int i = 0; i < n; i++) {
			w[i] = crval + i * cdelt;
			if (log) w[i] = Math.pow(10, w[i]);
			if (unit != null) w[i] *= 10;
		}
		BasicHDU<?> hdu = Fits.makeHDU(values(w));
		hdu.getHeader().addValue("CRVAL1", crval, "");
		hdu.getHeader().addValue(unit == null ? "CD1_1" : "CDELT1", cdelt, "");
		hdu.getHeader().addValue("CRPIX1", 1, "");
		if (unit != null) hdu.getHeader().addValue("CUNIT1", unit, "");
		return hdu;
	}

	static BasicHDU<?> errors(int n, float e) throws Exception {
		float[] ey = new float[n];
		java.util.Arrays.fill(ey, e);
		return Fits.makeHDU(ey);
	}

	/**
	 * Pixel wavelengths from crval in steps of cdelt, raised to a power of ten when log, then
	 * multiplied by scale (10 turns nm into Å).
	 */
	static double[] axis(double crval, double cdelt, int n, double scale, boolean log) {
		double[] w = new double[n];
		for (int i = 0; i < n; i++) w[i] = (log ? Math.pow(10, crval + i * cdelt) : crval + i * cdelt) * scale;
		return w;
	}

	/**
	 * With CRPIX1 at 1, loadFitsImage's val + (i + 1 − pix) × delt equals crval + i × cdelt for
	 * pixel i.
	 */
	static BasicHDU<?> image(double[] w, double crval, double cdelt, String deltKey) throws Exception {
		BasicHDU<?> hdu = Fits.makeHDU(values(w));
		hdu.getHeader().addValue("CRVAL1", crval, "");
		hdu.getHeader().addValue(deltKey, cdelt, "");
		hdu.getHeader().addValue("CRPIX1", 1, "");
		return hdu;
	}

	static BasicHDU<?> errors(int n) throws Exception {
		float[] ey = new float[n];
		java.util.Arrays.fill(ey, 0.1f);
		return Fits.makeHDU(ey);
	}

	@Test
	public void esorexInNanometresWithErrors() throws Exception {
		// The axis is 400 nm in 0.02 nm steps, and the expected axis is already in Å (4000 Å, 0.2
		// Å steps), since CUNIT1 nm makes the loader scale by 10.
		double[] w = axis(400, 0.02, 1000, 10, false);
		BasicHDU<?> hdu = image(w, 400, 0.02, "CDELT1");
		hdu.getHeader().addValue("CUNIT1", "nm", "");
		hdu.getHeader().addValue("OBJECT", "QSO-E", "");
		hdu.getHeader().addValue("RA", 10.25, "");
		hdu.getHeader().addValue("DEC", -5.5, "");
		hdu.getHeader().addValue("MJD-OBS", 56000.5, "");
		load(gui.mitLoad2, write("xsh.fits", hdu, errors(1000)));
		checkSpectrum(w, 0.1);
		assertEquals("QSO-E", objectName);
		assertEquals("10.25", objRA);
		assertEquals("-5.5", objDEC);
		assertEquals(56000.5, obsMJD, 0);
	}

	@Test
	public void esorexInAngstromsWithoutErrors() throws Exception {
		double[] w = axis(5000, 0.25, 800, 1, false);
		// CD1_1 is read because CDELT1 is absent, and with no second HDU every error is 0.
		load(gui.mitLoad2, write("uves.fits", image(w, 5000, 0.25, "CD1_1")));
		checkSpectrum(w, 0);
	}

	@Test
	public void cosSegmentsMerged() throws Exception {
		// Two rows of 600 points, 1300–1305.99 Å and 1290–1295.99 Å, are flattened row after row;
		// setSpectrum sorts them, so the grid starts at 1290.
		double[][] w = {axis(1300, 0.01, 600, 1, false), axis(1290, 0.01, 600, 1, false)}, e = new double[2][600];
		for (double[] r : e) java.util.Arrays.fill(r, 0.1);
		NullDataHDU primary = new NullDataHDU();
		primary.getHeader().addValue("TARGNAME", "PG0000", "");
		primary.getHeader().addValue("RA_TARG", 1.5, "");
		primary.getHeader().addValue("DEC_TARG", 2.5, "");
		float[][] y = {values(w[0]), values(w[1])};
		File f = write("x1d.fits", primary, table(new String[]{"WAVELENGTH", "FLUX", "ERROR"}, w, y, e));
		load(gui.mitLoad3, f, "20");
		// A positive dv= is kept as vres, because setSpectrum takes the median step only when vres
		// is not positive.
		assertEquals(20, vres, 0);
		assertEquals(Math.log10(1 + 20 / 299792.458), lres, 1e-12); // the grid steps by dv=
		load(gui.mitLoad3, f);
		assertEquals(1290, wave[0], 1e-9);
		assertEquals(1305.99, wave[nMax - 1], 0.01);
		// Pixels in the gap between segments are interpolated, which on linear flux still matches
		// value().
		assertEquals(value(wave[nMax / 2]), flux[nMax / 2], 1e-4);
		assertEquals("PG0000", objectName);
		assertEquals("1.5", objRA);
	}

	@Test
	public void coaddRows() throws Exception {
		double[] w = axis(1150, 0.05, 2000, 1, false), e = new double[2000];
		java.util.Arrays.fill(e, 0.1);
		NullDataHDU primary = new NullDataHDU();
		primary.getHeader().addValue("OBJECT", "MRK1", "");
		// loadFits5 takes WAVE and ERR as the first present names of its lists; here each row
		// holds one value.
		load(gui.mitLoad4, write("coadd.fits", primary, table(new String[]{"WAVE", "FLUX", "ERR"}, w, values(w), e)));
		checkSpectrum(w, 0.1);
		// For this loader the expected name puts the file's base name before the header's OBJECT.
		assertEquals("coadd: MRK1", objectName);
	}

	@Test
	public void kodiaqLogAxis() throws Exception {
		// The axis is log10 wavelength from 3.6 in 1e-5 steps, and DC-FLAG 1 makes loadFits7 raise
		// 10 to each axis value.
		double[] w = axis(3.6, 1e-5, 3000, 1, true);
		BasicHDU<?> hdu = image(w, 3.6, 1e-5, "CDELT1");
		hdu.getHeader().addValue("DC-FLAG", 1, "");
		hdu.getHeader().addValue("TARGNAME", "J0001", "");
		// loadFits7 finds this file by replacing _f with _e in the chosen file's path.
		write("J0001_e.fits", errors(3000));
		load(gui.mitLoad5, write("J0001_f.fits", hdu));
		checkSpectrum(w, 0.1);
		assertEquals("J0001_f: J0001", objectName);
		load(gui.mitLoad5, write("J0002_f.fits", image(w, 3.6, 1e-5, "CDELT1"))); // no error file beside it
		assertEquals(0, errflux[100], 0);
	}
}
