import java.awt.Color;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.util.Arrays;
import java.util.Random;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JRadioButtonMenuItem;

import nom.tam.fits.BasicHDU;
import nom.tam.fits.BinaryTableHDU;
import nom.tam.fits.Fits;
import nom.tam.fits.FitsException;
import nom.tam.fits.Header;
import nom.tam.util.ArrayFuncs;

// the state that all parts of VCut share, and the loaders that fill it
public class Vars extends JPanel {

	// spectrum, on a grid uniform in log wavelength: wave[i] = wave[0]*10^(i*lres), lres = log10(1+vres/c)
	static double[] wave, flux, errflux;
	static int nMax;
	static double lres, vres, maxFlux, qsoShift;
	static float powerLawFitLamb0;

	// line list
	static int totNumLines;
	static double[] lineWave, lineOsc, lineInten;
	static int[] lineElem, lineIon; // atomic number - 1, ion number - 1
	static float[] lineEi; // lower level energy in cm^-1
	static String[] lineConfi, lineConff; // lower and upper level designations
	static boolean[] lineExc, lineCut, lineAlive;
	static boolean[][] lineSet, lineTemplate; // lineTemplate[0] outflow, [1] intervening
	static int[] lineSetCount;
	static String[] elemName = {"H", "He", "Li", "Be", "B", "C", "N", "O", "F", "Ne", "Na", "Mg", "Al", "Si", "P", "S",
			"Cl", "Ar", "K", "Ca", "Sc", "Ti", "V", "Cr", "Mn", "Fe", "Co", "Ni", "Cu", "Zn"};
	static String[] romanNumerals = {"I", "II", "III", "IV", "V", "VI", "VII", "VIII", "IX", "X", "XI", "XII", "XIII",
			"XIV", "XV", "XVI", "XVII", "XVIII", "XIX", "XX", "XXI", "XXII", "XXIII", "XXIV", "XXV", "XXVI", "XXVII",
			"XXVIII", "XXIX", "XXX"};

	// systems
	static int numSystems, sysNum;
	static double[] sysShift;
	static boolean[][] sysLine;
	static int[] sysExcited; // 0 = outflow, 1 = intervening
	static JButton[] btnSys;
	static Color[] sysColor;
	static String[] sysLabel;
	static Box mbrSystem;
	static Vector<Sys> systems;

	// lines under the pointer, cut and integrated
	static int scanLine, scanLine2, scanLine3, numScanLines, numSelLines;
	static double scanInten;
	static int integLine, linkLine, integWaveMinInd, integWaveMaxInd;
	static int[] integWaveFlag; // 0: above continuum, 1: absorbed, 2: saturated, 3: below zero

	// continuum and emission models
	static Model continuum, topModel, hitModel;
	static int hitModelPoint;
	static int defaultNumSplinePoints = 8;

	// panels and parts
	static FluxPlot[] specPlot;
	static int numPlots, panelFocus;
	static VCutPlot pnlVCutPlot;
	static VCutGui vcutGui;
	static VCutIO vcutio;
	static VCutGA vcutga;
	static Random rndm;

	// object and state
	static boolean whatIsMode, specLoaded, importingEmission;
	static String objectName, objRA = "", objDEC = "", filepath, description = "";
	static double obsMJD, ra, dec;
	static double UVal, NVal, ZVal, exFrac, binOffset;
	static int nBins;

	// genetic fit of the emission: power law plus numGaussModels Gaussians at each broad line
	static double[][] genome;
	static double[] genomeChi, geneMean, geneStd, geneMin, geneMax;
	static int[] genomeRank;
	static int numGenes, gener, numGenomes = 40, numGaussModels = 2;
	static double[] belLineFitWave = {1240.14, 1397.61, 1549.06, 1908.73, 2798.75}; // N V, Si IV, C IV, C III], Mg II

	// used by the classes the program does not start
	static double[][] metalGrid, ioFracGrid;
	static int vCutUnitHeight, dragLine;
	static boolean dragOn;

	// reads the line list resource, sorted by element and ion
	void loadLines4() {
		Vector<String[]> rows = new Vector<String[]>();
		try (BufferedReader br = new BufferedReader(new InputStreamReader(Vars.class.getResourceAsStream("/lines.txt"), "UTF-8"))) {
			String line;
			// Lines starting with # and blank lines are skipped. The trim before the split keeps
			// leading blanks from producing an empty first field.
			while ((line = br.readLine()) != null)
				if (!line.startsWith("#") && line.trim().length() > 0) rows.add(line.trim().split("\\s+"));
		} catch (IOException ioe) {
			throw new UncheckedIOException(ioe); // no line list, no program
		}
		totNumLines = rows.size();
		lineElem = new int[totNumLines];
		lineIon = new int[totNumLines];
		lineWave = new double[totNumLines];
		lineEi = new float[totNumLines];
		lineOsc = new double[totNumLines];
		lineConfi = new String[totNumLines];
		lineConff = new String[totNumLines];
		// Each row holds atomic number, ion number, wavelength, lower-level energy, oscillator
		// strength and the two level designations. A row with fewer than seven fields throws.
		// Element and ion are stored one lower, so they index elemName and romanNumerals directly.
		for (int l = 0; l < totNumLines; l++) {
			String[] r = rows.get(l);
			lineElem[l] = Integer.parseInt(r[0]) - 1;
			lineIon[l] = Integer.parseInt(r[1]) - 1;
			lineWave[l] = Double.parseDouble(r[2]);
			lineEi[l] = Float.parseFloat(r[3]);
			lineOsc[l] = Double.parseDouble(r[4]);
			lineConfi[l] = r[5];
			lineConff[l] = r[6];
		}
	}

	// marks the lines of the outflow and the intervening lists of VCutIO
	void loadLineTemplate() {
		lineTemplate = new boolean[2][totNumLines];
		double[][] lists = {vcutio.sysWaveMaxOutflow, vcutio.sysWaveMaxIntervening};
		for (int t = 0; t < 2; t++)
			for (int l = 0; l < totNumLines; l++)
				for (double w : lists[t])
					if (Math.abs(lineWave[l] - w) < 0.005) lineTemplate[t][l] = true;
	}

	// rows of wavelength, flux and error, separated by commas or blanks; other lines are skipped
	void importXY(String text) {
		Vector<double[]> rows = new Vector<double[]>();
		// Splitting on \n alone still reads CRLF text, because trim drops the trailing \r.
		for (String line : text.split("\n")) {
			String[] s = line.trim().split("[,\\s]+");
			try {
				// Rows with fewer than three numbers, such as a header or a "z=" line, are dropped
				// by the length check or by the parse failure. Extra columns are ignored.
				if (s.length >= 3) rows.add(new double[]{Double.parseDouble(s[0]), Double.parseDouble(s[1]), Double.parseDouble(s[2])});
			} catch (NumberFormatException nfe) {
			}
		}
		double[] x = new double[rows.size()], y = new double[x.length], ey = new double[x.length];
		for (int i = 0; i < x.length; i++) {
			x[i] = rows.get(i)[0];
			y[i] = rows.get(i)[1];
			ey[i] = rows.get(i)[2];
		}
		setSpectrum(x, y, ey);
	}

	// every loader ends here: rebin onto the log-wavelength grid; vres, where not positive, is the median pixel width
	void setSpectrum(double[] x, double[] y, double[] ey) {
		int i, n = x.length;
		// Missing errors become zeros, so reBin can sum them unchanged.
		if (ey == null) ey = new double[n];
		Integer[] order = new Integer[n];
		for (i = 0; i < n; i++) order[i] = i;
		final double[] xs = x;
		// Sorting an index array keeps each flux and error paired with its wavelength. The object
		// sort is stable, so equal wavelengths keep their file order.
		Arrays.sort(order, (a, b) -> Double.compare(xs[a], xs[b]));
		double[] sx = new double[n], sy = new double[n], sey = new double[n];
		for (i = 0; i < n; i++) {
			sx[i] = x[order[i]];
			sy[i] = y[order[i]];
			sey[i] = ey[order[i]];
		}
		if (vres <= 0) {
			// This is the step between neighbours in km/s, c·(x[i+1]/x[i] − 1); for example, 1 Å
			// at 4500 Å gives 66.6 km/s. With an even count, the upper of the two middle values is
			// taken.
			double[] dv = new double[n - 1];
			for (i = 0; i < n - 1; i++) dv[i] = 299792.458 * (sx[i + 1] / sx[i] - 1);
			Arrays.sort(dv);
			vres = dv[dv.length / 2];
		}
		// The grid ratio per pixel is 1 + vres/c; vres = 30 gives lres ≈ 4.346e-5.
		lres = Math.log10(1 + vres / 299792.458);
		// The floor keeps the last grid point at or below the last wavelength, so every grid point
		// lies inside the data. For example, 4000–7998 Å at 30 km/s gives 6925 points.
		double[] grid = new double[(int) Math.floor(Math.log10(sx[n - 1] / sx[0]) / lres) + 1];
		for (i = 0; i < grid.length; i++) grid[i] = sx[0] * Math.pow(10, i * lres);
		// grid[0] equals the first wavelength, so no bin takes the 0 fill.
		double[][] re = reBin(sx, sy, sey, grid, 0);
		setFlux(re[0], re[1], re[2]);
	}

	// the spectrum on its grid
	void setFlux(double[] w, double[] f, double[] ef) {
		wave = w;
		flux = f;
		errflux = ef;
		nMax = wave.length;
		maxFlux = 0;
		// maxFlux never drops below 0, so an all-negative spectrum leaves it at 0.
		for (int i = 0; i < nMax; i++) if (flux[i] > maxFlux) maxFlux = flux[i];
	}

	// each bin takes the mean of the points inside it, the linear interpolation where none falls inside,
	// and fill outside the range of x (ascending); returns {grid, y, ey}
	double[][] reBin(double[] x, double[] y, double[] ey, double[] grid, double fill) {
		// j only moves forward, so x and grid must both ascend.
		int n = grid.length, j = 0;
		double[] ry = new double[n], rey = new double[n];
		for (int i = 0; i < n; i++) {
			if (grid[i] < x[0] || grid[i] > x[x.length - 1]) {
				ry[i] = fill;
				rey[i] = fill;
				continue;
			}
			// Bin edges are the midpoints between grid points. The end bins reach out by half of
			// the neighbouring step, and a one-point grid has a zero-width bin.
			double lo = i > 0 ? (grid[i - 1] + grid[i]) / 2 : n > 1 ? grid[0] - (grid[1] - grid[0]) / 2 : grid[0];
			double hi = i < n - 1 ? (grid[i] + grid[i + 1]) / 2 : n > 1 ? grid[i] + (grid[i] - grid[i - 1]) / 2 : grid[i];
			while (j < x.length && x[j] < lo) j++;
			int k = j;
			double sum = 0, sum2 = 0;
			// Bins are half-open [lo, hi), so a point on an edge goes to the upper bin.
			for (; k < x.length && x[k] < hi; k++) {
				sum += y[k];
				sum2 += ey[k] * ey[k];
			}
			if (k > j) {
				ry[i] = sum / (k - j);
				// This is the error of the mean, sqrt(Σ ey²)/N; errors 3, 4 and 0 give 5/3.
				rey[i] = Math.sqrt(sum2) / (k - j);
			} else {
				// The bin holds no point. The range check above guarantees x[j−1] below lo and
				// x[j] at or above hi, and the error is interpolated the same way as the flux.
				double t = (grid[i] - x[j - 1]) / (x[j] - x[j - 1]);
				ry[i] = y[j - 1] + t * (y[j] - y[j - 1]);
				rey[i] = ey[j - 1] + t * (ey[j] - ey[j - 1]);
			}
		}
		return new double[][]{grid, ry, rey};
	}

	double[] reBin2(double[] x, double[] y, double[] grid) {
		// Errors are zero and the fill is 0; only the rebinned flux is returned.
		return reBin(x, y, new double[x.length], grid, 0)[1];
	}

	// the first of the named header keywords present, or old
	String headerText(Header h, String old, String... keys) {
		// Keys are tried in the given order, and the value is trimmed.
		for (String key : keys) if (h.containsKey(key)) return h.findCard(key).getValue().trim();
		return old;
	}

	// the first of the named columns of a binary table, all rows in turn (one value or an array per row)
	double[] fitsColumn(BinaryTableHDU hdu, String... names) throws FitsException {
		for (String name : names)
			if (hdu.findColumn(name) >= 0) return fitsArray(hdu.getColumn(name));
		return null;
	}

	double[] fitsArray(Object data) {
		// Any numeric column type becomes double, float columns included.
		return (double[]) ArrayFuncs.convertArray(ArrayFuncs.flatten(data), double.class);
	}

	// a 1-D image on the axis CRVAL1, CDELT1 or CD1_1, CRPIX1 (log10 of the wavelength where log), in nm where CUNIT1 says so
	void loadFitsImage(BasicHDU<?> hdu, BasicHDU<?> err, boolean log) {
		Header h = hdu.getHeader();
		double[] y = fitsArray(hdu.getKernel()), x = new double[y.length];
		// CDELT1 wins over CD1_1, and either defaults to 1. CRPIX1 is 1-based, hence i + 1.
		double delt = h.getDoubleValue("CDELT1", h.getDoubleValue("CD1_1", 1)), val = h.getDoubleValue("CRVAL1", 0), pix = h.getDoubleValue("CRPIX1", 1);
		double unit = headerText(h, "", "CUNIT1").equals("nm") ? 10 : 1;
		for (int i = 0; i < x.length; i++) {
			x[i] = val + (i + 1 - pix) * delt;
			// The log is undone before the unit scale. CRVAL1 = 400, CDELT1 = 0.02, CUNIT1 = nm
			// puts pixel 10 at (400 + 0.18)·10 = 4001.8 Å; a log axis with CRVAL1 = 3.6 starts at
			// 3981 Å.
			x[i] = (log ? Math.pow(10, x[i]) : x[i]) * unit;
		}
		// Header values missing from this file leave the previous values in place.
		objectName = headerText(h, objectName, "TARGNAME", "OBJECT");
		objRA = headerText(h, objRA, "RA");
		objDEC = headerText(h, objDEC, "DEC");
		obsMJD = h.getDoubleValue("MJD-OBS", obsMJD);
		setSpectrum(x, y, err == null ? null : fitsArray(err.getKernel()));
	}

	// SDSS DR12 spec-PLATE-MJD-FIBER: loglam, flux, ivar
	void loadFits6(FileInputStream in) throws IOException {
		try {
			Fits fits = new Fits(in);
			Header h = fits.getHDU(0).getHeader();
			BinaryTableHDU t = (BinaryTableHDU) fits.getHDU(1);
			double[] x = fitsColumn(t, "loglam"), ey = fitsColumn(t, "ivar");
			for (int i = 0; i < x.length; i++) {
				x[i] = Math.pow(10, x[i]);
				// ivar is 1/σ², so ivar 4 gives σ = 0.5. A zero or negative ivar gives error 0.
				ey[i] = ey[i] > 0 ? 1 / Math.sqrt(ey[i]) : 0;
			}
			objRA = headerText(h, objRA, "PLUG_RA");
			objDEC = headerText(h, objDEC, "PLUG_DEC");
			obsMJD = h.getDoubleValue("MJD", obsMJD);
			setSpectrum(x, fitsColumn(t, "flux"), ey);
		} catch (FitsException fe) {
			throw new IOException(fe);
		}
	}

	// esorex 1-D product: flux image, errors in extension 1
	void loadFits4(FileInputStream in) throws IOException {
		try {
			BasicHDU<?>[] hdus = new Fits(in).read();
			// The error extension is optional; without it, the errors are zero.
			loadFitsImage(hdus[0], hdus.length > 1 ? hdus[1] : null, false);
		} catch (FitsException fe) {
			throw new IOException(fe);
		}
	}

	// HST:COS x1d (one row per segment) and CoAdd (one value per row or an array in one row)
	void loadFitsTable(FileInputStream in, String[] waveNames, String[] errNames) throws IOException {
		try {
			Fits fits = new Fits(in);
			Header h = fits.getHDU(0).getHeader();
			BinaryTableHDU t = (BinaryTableHDU) fits.getHDU(1);
			objectName = headerText(h, objectName, "TARGNAME", "OBJECT");
			objRA = headerText(h, objRA, "RA_TARG");
			objDEC = headerText(h, objDEC, "DEC_TARG");
			// Overlapping x1d segments arrive concatenated, and setSpectrum sorts them into one
			// ascending run.
			setSpectrum(fitsColumn(t, waveNames), fitsColumn(t, "FLUX"), fitsColumn(t, errNames));
		} catch (FitsException fe) {
			throw new IOException(fe);
		}
	}

	void loadFits2(FileInputStream in) throws IOException {
		loadFitsTable(in, new String[]{"WAVELENGTH"}, new String[]{"ERROR"});
	}

	void loadFits5(FileInputStream in) throws IOException {
		loadFitsTable(in, new String[]{"WAVE", "WAVELENGTH"}, new String[]{"ERROR", "ERR"});
	}

	// KODIAQ ..._f.fits, errors from ..._e.fits beside it
	void loadFits7(FileInputStream in) throws IOException {
		try {
			BasicHDU<?> hdu = new Fits(in).getHDU(0);
			// The error file name comes from the chooser's path, not from the stream: the last
			// "_f" becomes "_e", so J0001_f.fits gives J0001_e.fits.
			String path = vcutGui.fcrLoadXY.getSelectedFile().getPath();
			int k = path.lastIndexOf("_f");
			File errFile = new File(k < 0 ? "" : path.substring(0, k) + "_e" + path.substring(k + 2));
			// Without an error file the resource is null, and try-with-resources skips closing a
			// null resource.
			try (Fits err = errFile.isFile() ? new Fits(errFile) : null) {
				// DC-FLAG 1 marks a log10 axis.
				loadFitsImage(hdu, err == null ? null : err.getHDU(0), hdu.getHeader().getIntValue("DC-FLAG", 0) == 1);
			}
		} catch (FitsException fe) {
			throw new IOException(fe);
		}
	}

	// Import Analysis: reads what VCutIO.saveFits writes
	void loadFits0(FileInputStream in) throws IOException {
		try {
			Fits fits = new Fits(in);
			Header h = fits.getHDU(0).getHeader();
			objectName = headerText(h, objectName, "TARGNAME");
			objRA = headerText(h, objRA, "RA");
			objDEC = headerText(h, objDEC, "DEC");
			qsoShift = h.getDoubleValue("Z", qsoShift);
			obsMJD = h.getDoubleValue("OBSMJD", obsMJD);

			BinaryTableHDU spec = (BinaryTableHDU) fits.getHDU(1);
			setFlux(fitsColumn(spec, "WAVELENGTH"), fitsColumn(spec, "FLUX"), fitsColumn(spec, "EFLUX"));
			// The saved grid is taken as uniform in log, with lres taken from its ends so that
			// wave[0]·10^(lres·(nMax−1)) = wave[nMax−1].
			lres = Math.log10(wave[nMax - 1] / wave[0]) / (nMax - 1);
			// vres is derived from lres only when it is not already positive.
			if (vres <= 0) vres = 299792.458 * (Math.pow(10, lres) - 1);
			powerLawFitLamb0 = (float) ((wave[nMax - 1] + wave[0]) / 2.);
			// The line list is reread before the systems, so line indices match the IDs read
			// below.
			loadLines4();

			// spline points of each spline, then two points of each power law, three of each Gaussian, five of each logistic
			BinaryTableHDU pts = (BinaryTableHDU) fits.getHDU(2);
			Header ph = pts.getHeader();
			double[] xi = fitsColumn(pts, "Xi"), yi = fitsColumn(pts, "Yi");
			// Table rows come in this order: splines, power laws, Gaussians, logistics. kind gives
			// each section's modelNum. first gives the slot in fitPointsX/Y where its points
			// start: spline from 10, power law 0–1, Gaussian 2–4, logistic 5–9. p runs over all
			// rows, so Xi and Yi need Σ count·numPoints entries.
			int[] kind = {3, 0, 1, 2}, first = {10, 0, 2, 5}, count = {ph.getIntValue("NUMSPL"), ph.getIntValue("NUMPOW"), ph.getIntValue("NUMGAUS"), ph.getIntValue("NUMLOGI")};
			int[] numPoints = {ph.getIntValue("NSPLPTS"), 2, 3, 5};
			int p = 0;
			Model last = null;
			continuum = null;
			for (int k = 0; k < 4; k++)
				for (int m = 0; m < count[k]; m++) {
					// Each model is chained after the previous one. Its rest wavelength is the
					// spectrum midpoint divided by 1 + z, and its box spans the full wavelength
					// and flux range.
					Model mdl = new Model(last, (wave[nMax - 1] + wave[0]) / 2. / (1 + qsoShift), new double[]{wave[0], wave[nMax - 1], 0, maxFlux});
					if (last != null) last.nextModel = mdl;
					mdl.modelNum = kind[k];
					// The buttons are in the same order as k: spline, power law, Gaussian,
					// logistic.
					new JRadioButtonMenuItem[]{mdl.chkSpline, mdl.chkPowerLaw, mdl.chkGaussian, mdl.chkLogistic}[k].setSelected(true);
					for (int j = 0; j < numPoints[k]; j++, p++) {
						mdl.fitPointsX[first[k] + j] = xi[p];
						mdl.fitPointsY[first[k] + j] = yi[p];
					}
					// The model is fitted only once all of its points are set.
					mdl.fitModel();
					last = mdl;
				}

			// a row "outflow  z= ..." or "interven z= ..." for each system, then one row per line of it
			numSystems = 0;
			sysNum = 0;
			// Line rows attach to the system of the latest header row, and the redshift is
			// whatever follows "z=".
			for (Object row : (Object[]) ((BinaryTableHDU) fits.getHDU(3)).getColumn("LineID")) {
				String id = row.toString().trim();
				if (id.startsWith("outflow") || id.startsWith("interven")) {
					vcutGui.addSystem(false);
					sysShift[sysNum] = Double.parseDouble(id.substring(id.indexOf("z=") + 2).trim());
					sysExcited[sysNum] = id.startsWith("outflow") ? 0 : 1;
				} else {
					for (int l = 0; l < totNumLines; l++)
						if (id.equals(String.format("%1$-2s%2$2d %3$s-%4$s", elemName[lineElem[l]], lineIon[l] + 1, lineConfi[l], lineConff[l])))
							sysLine[sysNum][l] = true;
				}
			}
			// Colours and labels are set once, after all systems are in.
			vcutGui.checkColor();
		} catch (FitsException fe) {
			throw new IOException(fe);
		}
	}
}
