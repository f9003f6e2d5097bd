/*
 * Draws a velocity-stack view. The continuum-normalized flux of each chosen absorption line is
 * rebinned onto one shared velocity grid measured from qsoShift, and all curves are drawn on the
 * same axes with their labels stacked at the lower left. sysChanged builds flx and eflx from the
 * lines flagged in lineCut and sorts them. scanChanged does the same for lines of the scanned ion.
 * Mouse drags pan or zoom the view (Tx, Ty, Vx, Vy), move the current system redshift, or, with
 * the middle button, widen a velocity range whose column densities are shown in the labels. The
 * drag handlers, the flatX/flatY conversions and paint all share these view fields.
 */
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

/**
 * The view maps velocity in km/s to x and relative flux to y. Fields ending in t hold the view as
 * it was when the current gesture started, and each drag event recomputes the view from that
 * snapshot, so changes do not pile up across events.
 */
class VCutPlot extends Vars implements MouseMotionListener, MouseListener {

	// Parameters defining plotting field
	// ...in velocity units
	double vMin = -500; 		// minimum value in km/sec
	/**
	 * These are only defaults. When a spectrum is loaded, the constructor replaces both with the
	 * velocities of zmin and zmax.
	 */
	double vMax = 500; 			// maximum value in km/sec

    // z for minimum Vz. Note that in the velocity plot, increasing Z corresponds to increasing lambda
	double zmin = -0.01;

	/**
	 * Set in the constructor to 1.05 times qsoShift.
	 */
	double zmax;        // z for maximum Vz

	/**
	 * Upper bound for Ty + Vy, enforced by the pan and zoom clamps in mouseDragged.
	 */
	double maxFluxRel = 1.1; 	// maximum relative flux

	double Tx;					// left edge of view field (km/sec)
	double Ty; 					// bottom edge of view field (relative flux)
	/**
	 * The t-suffixed fields are refreshed in mouseMoved and whenever mouseDragged switches to a
	 * different mode.
	 */
	double Txt;
	double Tyt;
	double Vx;					// width of view field (km/sec)
	double Vy; 					// height of view field (relative flux)
	double Vxt;
	double Vyt;
	/**
	 * Current system redshift at the start of a plain drag; that drag moves the redshift relative
	 * to this value.
	 */
	double Zt;

	/**
	 * Pointer position in pixels. preY is measured upward from the bottom edge (height minus event
	 * y), not from the top.
	 */
	double preX; 				// dragging start point
	double preY;

	/**
	 * 0 is a plain drag that moves the redshift, 1 is a shift pan, 2 is a ctrl symmetric
	 * horizontal zoom, and 3 is a ctrl+shift anchored zoom. Entering a different mode re-takes the
	 * snapshot.
	 */
	int mode;

	// Other
	double c = 299792.458;

	int numBins = 40;
	int numLines;

    public boolean scanPlot;
	public double[] vel;        // grid
	/**
	 * One row per selected line, in selection order, each row aligned with vel. Rows are never
	 * reordered; sortVelIndex gives the order instead.
	 */
	public double[][] flx;      // re-binned fluxes
	public double[][] eflx;     // should be synced with flx; velocity is synced with vel

	/**
	 * sortIndex[i] is the catalog index of the line shown at position i. sortVelIndex[i] is that
	 * line's row in flx. The sorts always swap both arrays together.
	 */
	public int[] sortIndex;                   // To be synced with flx parameters
	public int[] sortVelIndex;                // To be synced with sortIndex
	public double[] yOffset;
	public double totalOffset;
	public double yOffsetPad = 0.1;
    public int numSubPlots;

	public String[] lineColDen;

    /**
     * Inclusive index range of vel that paint draws, clamped to 0..vel.length-1.
     */
    int waveNumMin, waveNumMax;
    // Visible bin range; set up in the constructor and on mouse dragging

    int integVelMinInd, integVelMaxInd; // for velocity column density integration
    /**
     * One flag per display position. It is true when any bin in the integration range is saturated
     * or negative.
     */
    boolean[] integVelLLFlag;
    boolean integRegionChosen;

	/**
	 * When specLoaded is false nothing is built, so vel and flx stay null, and paint also draws
	 * nothing.
	 */
	VCutPlot() {

		if (specLoaded) {

			zmax = 1.05 * qsoShift;
			// Same formula as veloZ. With r = ((1+z)/(1+qsoShift))^2, v = c(r-1)/(r+1). For z =
			// qsoShift, r = 1 and v = 0. zmin = -0.01 lies below qsoShift, so vMin comes out
			// negative.
			vMin = c * ((zmin + 1) / (qsoShift + 1) * ((zmin + 1) / (qsoShift + 1)) - 1) / ((zmin + 1) / (qsoShift + 1) * ((zmin + 1) / (qsoShift + 1)) + 1);
			vMax = c * ((zmax + 1) / (qsoShift + 1) * ((zmax + 1) / (qsoShift + 1)) - 1) / ((zmax + 1) / (qsoShift + 1) * ((zmax + 1) / (qsoShift + 1)) + 1);

			// Grid of ceil((vMax-vMin)/vres) bins starting at vMin. For example, a span of 1000
			// km/s with vres = 3 gives 334 bins, and the last one sits at vMin + 999.
			vel = new double[(int) Math.ceil((vMax - vMin) / vres)];
			for (int i = 0; i < vel.length; i++)
				vel[i] = vMin + i*vres;

			// Zero rows, so paint draws no curves until sysChanged or scanChanged fills them.
			flx = new double[0][vel.length];
			eflx = new double[0][vel.length];

			addMouseMotionListener(this);
			addMouseListener(this);

            scanPlot = false;

			Tx = vMin;
			Txt = Tx;
			Vx = vMax - vMin;
			Vxt = Vx;
			Ty = 0;
			Tyt = Ty;
			Vy = maxFluxRel;
			Vyt = Vy;

			preX = 0;
			preY = 0;

			mode = 0;

			Zt = sysShift[sysNum];

			// Because Tx starts at vel[0], waveNumMin is 0. waveNumMax is (int)(Vx/vres), clamped
			// to the last bin; with the 1000/3 example that gives 333, which is exactly the last
			// index.
			waveNumMin = (int) ((Tx - vel[0]) / vres);
			if (waveNumMin < 0) waveNumMin = 0;
			waveNumMax = (int) ((Tx + Vx - vel[0]) / vres);
			if (waveNumMax >= vel.length) waveNumMax = vel.length - 1;

            integVelMinInd = 0;
            integVelMaxInd = 0;

			lineColDen = new String[0];
		}
	}

	// Conversions
	public double redV(double velocity) {		               // redshift for relative velocity
		// Inverse of veloZ. It gives the redshift whose velocity relative to qsoShift is the
		// argument, so v = 0 returns qsoShift.
		return (qsoShift + 1) * Math.sqrt((1 + velocity / c) / (1 - velocity / c)) - 1;
	}
	public double veloZ(double z) {
		// Velocity of redshift z relative to qsoShift, using the relativistic Doppler relation
		// with r = ((1+z)/(1+qsoShift))^2.
		return  c * ((z + 1) / (qsoShift + 1) * ((z + 1) / (qsoShift + 1)) - 1) / ((z + 1) / (qsoShift + 1) * ((z + 1) / (qsoShift + 1)) + 1);
	}

	public double veloX(double lambda,double z,double restLambda) {
		// Velocity of an observed wavelength lambda relative to restLambda redshifted by z. It
		// uses the same form, with the ratio lambda/(restLambda(1+z)) squared.
		return c * (Math.pow(lambda / (restLambda * (1 + z)), 2) - 1) / (Math.pow(lambda / (restLambda * (1 + z)), 2) + 1);
	}

	public double lambX(double velocity,double z,double restLambda) {
		// Inverse of veloX: the observed wavelength that has the given velocity for restLambda at
		// redshift z.
		return restLambda * (1 + z) * Math.sqrt((1 + velocity / c) / (1 - velocity / c));
	}

	public int flatX(double velocity) {
		// Velocity Tx maps to x = 0, and Tx + Vx maps to the panel width.
		return (int) ((velocity - Tx) / Vx * getWidth());
	}

	public int flatY(double flux) {
		// The bottom 15 pixels are kept for the axis. Flux Ty maps to height-15 and Ty+Vy maps to
		// 0. With height 415, Ty = 0 and Vy = 1.1, flux 1 gives 415 - (int)(400/1.1 + 15) = 37.
		return getHeight() - (int) ((flux - Ty) / Vy * (getHeight() - 15) + 15);
	}

    /**
     * Apparent optical depth estimate over the raw spectrum pixels
     * integWaveMinInd..integWaveMaxInd for line integLine. Each pixel adds -3.8e14 ln(y)/(f
     * lambda) times vres. The result is written as "logN±err", with " (LL)" appended if any pixel
     * was saturated or below zero.
     */
    public String integLineColDen () {

		double logN = 0, logNerr = 0, N = 0, Nerr = 0;
        boolean isLL = false;

		// One flag per pixel, inclusive of both ends. Flags: 0 means y >= 1, 1 means partial
		// absorption, 2 means saturated, 3 means negative flux.
		integWaveFlag = new int[integWaveMaxInd - integWaveMinInd + 1];
		for (int w = integWaveMinInd; w <= integWaveMaxInd; w++) {     // see flags in Vars
			double y = flux[w] / continuum.getFluxTotal(wave[w]);
			double ey = errflux[w] / continuum.getFluxTotal(wave[w]);
			if (y >= 1) {
				integWaveFlag[w - integWaveMinInd] = 0;
				// For y >= 1 the log is zero or positive, so these pixels lower N. As an example,
				// y = 0.5 in the next branch adds 0.693 times 3.8e14/(f lambda) times vres.
				N -= 3.8E14 * Math.log(y) / lineOsc[integLine] / lineWave[integLine] * vres;
				Nerr += Math.pow(3.8E14 * ey / y / lineOsc[integLine] / lineWave[integLine] * vres, 2);
            } else if (y < 1 && y >= 0.0183) {
				integWaveFlag[w - integWaveMinInd] = 1;
				N -= 3.8E14 * Math.log(y) / lineOsc[integLine] / lineWave[integLine] * vres;
				Nerr += Math.pow(3.8E14 * ey / y / lineOsc[integLine] / lineWave[integLine] * vres, 2);
            } else if (y < 0.0183 && y >= 0) {
				// saturated: optical depth capped at 4
				integWaveFlag[w - integWaveMinInd] = 2;
				// Below 0.0183, which is about e^-4, depth is fixed at 4, so 3.8e14 times 4 gives
				// 1.52e15.
				N += 1.52E15 / lineOsc[integLine] / lineWave[integLine] * vres;
				// The error for capped pixels uses e^-4 in place of y, so it stays finite when y
				// is 0 or negative.
				Nerr += Math.pow(3.8E14 * ey / Math.exp(-4) / lineOsc[integLine] / lineWave[integLine] * vres, 2);
                isLL = true;
            } else if (y < 0) {
				integWaveFlag[w - integWaveMinInd] = 3;
				N += 1.52E15 / lineOsc[integLine] / lineWave[integLine] * vres;
				Nerr += Math.pow(3.8E14 * ey / Math.exp(-4) / lineOsc[integLine] / lineWave[integLine] * vres, 2);
                isLL = true;
            }
		}

		// Errors are summed in quadrature. N and Nerr are floored to 1 so the logs are defined.
		// For N = 1e13 and Nerr = 1e12, the output is 13.00±0.04, since log10(1.1) ≈ 0.04.
		Nerr = Math.sqrt(Nerr);
		if (N <= 0) N = 1;
		if (Nerr <= 0) Nerr = 1;
		logNerr = Math.log10(1 + Nerr / N);
		logN = Math.log10(N);

		return String.format("%1$.2f\u00b1%2$.2f", logN, logNerr) + (isLL ? " (LL)" : "");
	}

    /**
     * Same estimator as integLineColDen, but applied to the rebinned rows in flx and eflx for
     * every selected line. The returned strings are indexed by display position: flux comes from
     * row sortVelIndex[i] and atomic data from sortIndex[i].
     */
    public String[] integLineColDenVel () {

		double logN = 0;
        String[] lineColDensityStrings = new String[numSelLines];
		double logNerr = 0, Nerr = 0;

        // Recreated on each call, so flags from an earlier range do not carry over.
        integVelLLFlag = new boolean[numSelLines];

		for (int i = 0; i < numSelLines; i++) {

            double N = 0;
            // Reset for each line, because Nerr is declared outside the loop.
            Nerr = 0;
            // The bin at integVelMinInd is skipped. With min 10 and max 13, bins 11 to 13 are
            // summed. A range that has just been started (max equal to min) sums nothing and
            // floors to "0.00±0.30".
            for (int v = integVelMinInd + 1; v < integVelMaxInd + 1; v++) {
                double y = flx[sortVelIndex[i]][v];
                double ey = eflx[sortVelIndex[i]][v];
                if (y >= 1) {
                    N -= 3.8E14 * Math.log(y) / lineOsc[sortIndex[i]] / lineWave[sortIndex[i]] * vres;
                    Nerr += Math.pow(3.8E14 * ey / y / lineOsc[sortIndex[i]] / lineWave[sortIndex[i]] * vres, 2);
                } else if (y < 1 && y >= 0.0183) {
                    N -= 3.8E14 * Math.log(y) / lineOsc[sortIndex[i]] / lineWave[sortIndex[i]] * vres;
                    Nerr += Math.pow(3.8E14 * ey / y / lineOsc[sortIndex[i]] / lineWave[sortIndex[i]] * vres, 2);
                } else if (y < 0.0183 && y >= 0) {
                    // saturated: optical depth capped at 4
                    N += 1.52E15 / lineOsc[sortIndex[i]] / lineWave[sortIndex[i]] * vres;
                    Nerr += Math.pow(3.8E14 * ey / Math.exp(-4) / lineOsc[sortIndex[i]] / lineWave[sortIndex[i]] * vres, 2);
                    integVelLLFlag[i] = true;
                } else if (y < 0) {
                    N += 1.52E15 / lineOsc[sortIndex[i]] / lineWave[sortIndex[i]] * vres;
                    Nerr += Math.pow(3.8E14 * ey / Math.exp(-4) / lineOsc[sortIndex[i]] / lineWave[sortIndex[i]] * vres, 2);
                    integVelLLFlag[i] = true;
                }
            }

            Nerr = Math.sqrt(Nerr);
            // Same floors as in integLineColDen, so a line with no absorption shows logN of 0.00.
            if (N <= 0)
                N = 1;
            if (Nerr <= 0)
                Nerr = 1;
            logNerr = Math.log10(1 + Nerr / N);
            logN = Math.log10(N);

			lineColDensityStrings[i] = String.format("%1$.2f\u00b1%2$.2f", logN, logNerr) + (integVelLLFlag[i] ? " (LL)" : "");

		}

		return lineColDensityStrings;

	}


	// Obtaining rebinned fluxes and updating whole view for new system number
	void sysShifted () {
		// Rebuilds the rows and sort order and repaints, by calling sysChanged.
		sysChanged();
	}

	// replotting for new filter
	void sysChanged() {

		// The first pass counts the flagged lines to size the arrays. numSelLines is then reset
		// and reused as the write cursor, so it ends at that same count.
		numSelLines = 0;
		for (int i = 0; i < totNumLines; i++) {
			if (lineCut[i] == true) numSelLines++;
		}

		flx = new double[numSelLines][vel.length];
		eflx = new double[numSelLines][vel.length];

		lineColDen = new String[numSelLines];

		sortIndex = new int[numSelLines];
		sortVelIndex = new int[numSelLines];
		yOffset = new double[numSelLines];

		numSelLines = 0;
		for (int i = 0; i < totNumLines; i++) {

			if (lineCut[i] == false) continue;

			// Select wavelength segment covering the velocity range
			double lamLeft = lambX (vMin + binOffset*vres,qsoShift,lineWave[i]);
			// Wavelength span of vMin..vMax, shifted by binOffset bins, for this line redshifted
			// by qsoShift. Both ends are then clamped to the spectrum's limits.
			double lamRight = lambX (vMax + binOffset*vres,qsoShift,lineWave[i]);

			if (lamLeft < wave[0])
				lamLeft = wave[0];
			if (lamRight < wave[0])
				lamRight = wave[0];
			if (lamLeft > wave[wave.length-1])
				lamLeft = wave[wave.length-1];
			if (lamRight > wave[wave.length-1])
				lamRight = wave[wave.length-1];

			// These indexes treat wave as evenly spaced in log10 with step lres. Floor on the left
			// and ceil on the right make the segment cover both ends.
			int ind1 = (int) Math.floor(Math.log10(lamLeft / wave[0]) / lres);
			int ind2 = (int) Math.ceil(Math.log10(lamRight / wave[0]) / lres);

			// lambdas, fluxes and errors:
			double[] l1 = new double[1 + ind2 - ind1];
			double[] f1 = new double[1 + ind2 - ind1];
			double[] ef1 = new double[1 + ind2 - ind1];

			for (int j=0; j<f1.length; j++) {
                int waveInd = ind1 + j;
				// Each pixel's velocity gets the same binOffset shift that was used to choose the
				// span, so the offset moves the data against the vel grid.
				l1[j] = veloX(wave[waveInd],qsoShift,lineWave[i]) + binOffset*vres;

				// Guards indexes that rounding pushes past either end. Such pixels count as zero
				// flux and zero error.
				if (waveInd >= 0 && waveInd < wave.length) {
					f1[j] = flux[waveInd] / continuum.getFluxTotal(wave[waveInd]);
					ef1[j] = errflux[waveInd] / continuum.getFluxTotal(wave[waveInd]);
				} else {
					f1[j] = 0;
					ef1[j] = 0;
				}
			}
			// Now rebin each line at the binning grid: flx[numSelLines][]
			if (l1.length > 1) {
                // Rows 1 and 2 of the rebin result become this line's flux and error on the vel
                // grid, replacing the preallocated rows.
                double[][] re = vcutGui.reBin(l1, f1, ef1, vel, 0);
				flx[numSelLines] = re[1];
				eflx[numSelLines] = re[2];
			} else {
				// If both clamped ends fall on the same pixel (the line lies outside the
				// spectrum), the row is all zeros.
				for (int j = 0; j < vel.length; j++) {
					flx[numSelLines][j] = 0;
					eflx[numSelLines][j] = 0;
				}
			}

			sortIndex[numSelLines] = i;
			// Row numbers start out as the identity mapping; the sort below permutes them together
			// with sortIndex.
			sortVelIndex[numSelLines] = numSelLines;
			numSelLines++;

		}

		// sort according first to element, then to ion, then to excitation, and then by decreasing oscillator strength times wavelength
		for (int i=0; i<numSelLines; i++)
			for (int j=numSelLines-1; j>i; j--) {
				// Bubble sort, sweeping from the end. The keys are element ascending, then ion
				// ascending, then excitation energy ascending, then oscillator strength times
				// wavelength descending. Each swap also swaps sortVelIndex, so display position i
				// keeps pointing at its own flux row.
				if (lineElem[sortIndex[j-1]] == lineElem[sortIndex[j]]) {
					if (lineIon[sortIndex[j-1]] == lineIon[sortIndex[j]]) {
						if (lineEi[sortIndex[j-1]] == lineEi[sortIndex[j]]) {
							if (lineOsc[sortIndex[j-1]] * lineWave[sortIndex[j-1]]
									< lineOsc[sortIndex[j]] * lineWave[sortIndex[j]]) {
								// switch
								int n = sortIndex[j-1];
								sortIndex[j-1] = sortIndex[j];
								sortIndex[j] = n;
                                n = sortVelIndex[j-1];
                                sortVelIndex[j-1] = sortVelIndex[j];
                                sortVelIndex[j] = n;
							}
						} else if (lineEi[sortIndex[j-1]] > lineEi[sortIndex[j]]) {
							// switch
							int n = sortIndex[j-1];
							sortIndex[j-1] = sortIndex[j];
							sortIndex[j] = n;
                            n = sortVelIndex[j-1];
                            sortVelIndex[j-1] = sortVelIndex[j];
                            sortVelIndex[j] = n;
                        }
					} else if (lineIon[sortIndex[j-1]] > lineIon[sortIndex[j]]) {
						// switch
						int n = sortIndex[j-1];
						sortIndex[j-1] = sortIndex[j];
						sortIndex[j] = n;
                        n = sortVelIndex[j-1];
                        sortVelIndex[j-1] = sortVelIndex[j];
                        sortVelIndex[j] = n;
                    }
				} else if (lineElem[sortIndex[j-1]] > lineElem[sortIndex[j]]) {
					// switch
					int n = sortIndex[j-1];
					sortIndex[j-1] = sortIndex[j];
					sortIndex[j] = n;
                    n = sortVelIndex[j-1];
                    sortVelIndex[j-1] = sortVelIndex[j];
                    sortVelIndex[j] = n;
                }
			}

		// Column densities are refreshed for the new line set only if a range has already been
		// picked with the middle button.
		if (integRegionChosen)
			lineColDen = integLineColDenVel();

		repaint();
	}

	// replotting for a given group of lines
	void scanChanged() {

		// list of lines
		// 1) find number of lines to be displayed
		numScanLines = 0;
		for (int i = 0; i < totNumLines; i++) {
			// Counts the lines with the same element, ion and excitation as scanLine whose
			// intensity exceeds scanInten and whose observed wavelength at the current system
			// redshift lies between 1273 and wave[nMax-1]. The second pass repeats this filter
			// exactly, and the two must match or the arrays get the wrong size.
			if (	lineElem[scanLine] == lineElem[i]
					&& lineIon[scanLine] == lineIon[i]
					&& lineEi[scanLine] == lineEi[i]
					&& lineInten[i] > scanInten * 1
					&& lineWave[i] * (1 + sysShift[sysNum]) >= 1273
					&& lineWave[i] * (1 + sysShift[sysNum]) <= wave[nMax - 1])
				numScanLines++;
		}


		// Only flx and the two index arrays are rebuilt here; this path computes no error rows.
		flx = new double[numScanLines][vel.length];

		sortIndex = new int[numScanLines];
        sortVelIndex = new int[numScanLines];

		// 2) Obtain rebinned flux arrays
		numScanLines = 0;
		for (int i = 0; i < totNumLines; i++) {

			if (!(lineElem[scanLine] == lineElem[i] && lineIon[scanLine] == lineIon[i] && lineEi[scanLine] == lineEi[i]))
				continue;
			if (lineInten[i] <= scanInten * 1) continue;        // take only lines stronger than user's selection
			if (lineWave[i] * (1 + sysShift[sysNum]) < 1273 || lineWave[i] * (1 + sysShift[sysNum]) > wave[nMax - 1])
				continue;

			// Select wavelength segment covering the velocity range
			double lamLeft = lambX (vMin * 1.1, sysShift[sysNum], lineWave[i]);
			double lamRight = lambX (vMax * 1.1, sysShift[sysNum], lineWave[i]);

			if (lamLeft < wave[0])
				lamLeft = wave[0];
			if (lamRight < wave[0])
				lamRight = wave[0];
			if (lamLeft > wave[wave.length-1])
				lamLeft = wave[wave.length-1];
			if (lamRight > wave[wave.length-1])
				lamRight = wave[wave.length-1];


			// velocities and fluxes:
			double f1[] = new double[(int) Math.ceil(Math.log10(lamRight / lamLeft) / lres)];
			double l1[] = new double[(int) Math.ceil(Math.log10(lamRight / lamLeft) / lres)];
			for (int j=0; j<f1.length; j++) {
				// Sample wavelengths are regenerated from lamLeft in lres steps. fluxInd truncates
				// the matching fractional pixel index.
				l1[j] = veloX(lamLeft * Math.pow(10, j*lres),sysShift[sysNum],lineWave[i]);
				int fluxInd = (int)(Math.log10(lamLeft / wave[0]) / lres + j);

				if (fluxInd >= 0 && fluxInd < wave.length) {
					f1[j] = flux[fluxInd] / continuum.getFluxTotal(lamLeft * Math.pow(10, j*lres));
				} else {
					f1[j] = 0;
				}
			}
			// Now rebin each line at the binning grid: flx[numScanLines][]
			if (l1.length > 1) {
                // reBin2 takes no errors and returns only the rebinned flux.
                double[] f = vcutGui.reBin2(l1, f1, vel);
				for (int j=0; j<vel.length; j++)
					flx[numScanLines][j] = f[j];
			} else {
				for (int j=0; j<vel.length; j++)
					flx[numScanLines][j] = 0;
			}

			sortIndex[numScanLines] = i;
            sortVelIndex[numScanLines] = numScanLines;
			numScanLines++;


		}

		// 3) sort lines by oscillator strength times wavelength
        for (int i=0; i<numScanLines-1; i++)
            for (int j=i; j<numScanLines; j++) {
                // Exchange sort by oscillator strength times wavelength, ascending. This is the
                // reverse of the final key in sysChanged. Both index arrays are swapped together.
                if ((lineOsc[sortIndex[i]]*lineWave[sortIndex[i]]) > (lineOsc[sortIndex[j]]*lineWave[sortIndex[j]])) {
                    int buf = sortIndex[i];
                    sortIndex[i] = sortIndex[j];
                    sortIndex[j] = buf;
                    buf = sortVelIndex[i];
                    sortVelIndex[i] = sortVelIndex[j];
                    sortVelIndex[j] = buf;
                }
            }

        // 4) Update # subplots
        numSubPlots = 1;


		repaint();


	}

	@Override
	public void mouseClicked(MouseEvent e) {
		// Labels have baselines at height-21-15i, so row i = (height - y - 21)/15. With height
		// 400, a click at y = 364 gives 15/15 = 1, the second label. Integer division truncates
		// toward zero, so clicks up to 14 pixels below the first baseline also give row 0.
		if (e.isControlDown()) {
			int i = (getHeight() - e.getY() - 21) / 15;
			if (i >= 0 && i < flx.length) {
                // Unchecks that line and rebuilds the view without it.
                lineCut[sortIndex[i]] = false;
				sysShifted();
			}
		}
	}

	@Override
	public void mouseEntered(MouseEvent e) {
	}

	@Override
	public void mouseExited(MouseEvent e) {
	}

	@Override
	public void mousePressed(MouseEvent e) {
		// A middle press starts a new integration range at the bin under the pointer. Pixel to
		// velocity uses the current view, and velocity to bin is measured from vMin.
		if (e.getButton() == MouseEvent.BUTTON2) {
            integRegionChosen = true;
            integVelMinInd = (int) Math.floor((e.getX() / (getWidth() * 1.0) * Vx + Tx - vMin) / vres);
            integVelMaxInd =  integVelMinInd;
        }
	}

	@Override
	public void mouseReleased(MouseEvent e) {
	}

	@Override
	public void mouseMoved(MouseEvent e) {
		// Re-taken on every move with no button held, so the next plain drag measures from here
		// and from the current system redshift.
		Vxt = Vx;
		Vyt = Vy;
		Txt = Tx;
		Tyt = Ty;
		Zt = sysShift[sysNum];
		preX = e.getX();
		preY = this.getHeight() - e.getY();
	}

	@Override
	public void mouseDragged(MouseEvent e) {
		if (e.isControlDown() && e.isShiftDown()) {
			// Ctrl+shift zooms. The snapshot is taken only on entering the mode, so later events
			// in the same drag scale from the starting view.
			if (mode != 3) {
				preX = e.getX();
				preY = this.getHeight() - e.getY();
				Txt = Tx;
				Tyt = Ty;
				Vxt = Vx;
				Vyt = Vy;
				mode = 3;				// zoom
			}
			// Requiring the pointer strictly inside the panel keeps the divisors e.getX(),
			// width-x, e.getY() and height-y nonzero.
			if (e.getX() > 0 && e.getX() < getWidth() && e.getY() > 0 && e.getY() < getHeight()) {
				// A drag that started on the left half keeps Tx fixed and scales the width by
				// preX/x. For example, Vxt = 1000, preX = 100 and x = 200 give Vx = 500, so
				// dragging right zooms in.
				if (preX < getWidth() / 2.0) {
					Vx = Vxt * preX / (e.getX() * 1.0);
					if (Tx + Vx > vel[vel.length - 1]) { 	// if running out of upper limit
						Vx = vel[vel.length - 1] - Tx;
					}
				} else {
					// A drag that started on the right half keeps the right edge Txt+Vxt fixed and
					// moves Tx to suit the new width.
					Vx = Vxt * (getWidth() - preX) / ((getWidth() - e.getX()) * 1.0);
					Tx = Txt + Vxt - Vx;
					if (Tx < vel[0]) {
						Tx = vel[0];
						Vx = Txt + Vxt - vel[0];
					}
				}
				// Vertical zoom works the same way using distances from the bottom edge: a start
				// in the bottom half keeps Ty fixed, and a start in the top half keeps Ty+Vy
				// fixed. The result is clamped to 0..maxFluxRel.
				if (preY < getHeight() / 2.0) {
					Vy = Vyt * preY / ((getHeight() - e.getY()) * 1.0);
					if (Ty + Vy > maxFluxRel) {
						Vy = maxFluxRel - Ty;
					}
				} else {
					Vy = Vyt * (getHeight() - preY) / (e.getY() * 1.0);
					Ty = Tyt + Vyt - Vy;
					if (Ty < 0) {
						Ty = 0;
						Vy = Tyt + Vyt;
					}
				}
			}
		} else if (e.isControlDown()) {
			if (mode != 2) {
				preX = e.getX();
				preY = this.getHeight() - e.getY();
				Txt = Tx;
				Tyt = Ty;
				Vxt = Vx;
				Vyt = Vy;
				mode = 2;
			}

			if (e.getX() > 0 && e.getX() < getWidth()) {
				// Zooms symmetrically about the centre Txt+Vxt/2, but only while the pointer stays
				// on the same side of the centre as the start point. This avoids a negative width
				// and division by zero at the centre. With width 800, preX = 600 and x = 700, Vx =
				// Vxt times 200/300.
				if ((e.getX() - getWidth() / 2.0) * (preX - getWidth() / 2.0) > 0) {
					Vx = Vxt * (preX - getWidth() / 2.0) / (e.getX() - getWidth() / 2.0);
					Tx = Txt + Vxt / 2 - Vx / 2;
				}
				// Clamping keeps the same centre and shrinks the width until the view fits inside
				// vel.
				if (Tx + Vx > vel[vel.length - 1]) {
					Vx = 2 * (vel[vel.length - 1] - (Txt + Vxt / 2));
					Tx = vel[vel.length - 1] - Vx;
				}
				if (Tx < vel[0]) {
					Tx = vel[0];
					Vx = 2 * (Txt + Vxt / 2 - vel[0]);
				}

			}
		} else if (e.isShiftDown()) {
			if (mode != 1) {
				preX = e.getX();
				preY = this.getHeight() - e.getY();
				Txt = Tx;
				Tyt = Ty;
				Vxt = Vx;
				Vyt = Vy;
				mode = 1;
			}
			// Pans opposite to the pointer by the pixel change times km/s per pixel. Vx is
			// unchanged in this mode, so it equals Vxt.
			Tx = Txt - (e.getX() - preX) * Vx / getWidth();
			if (Tx + Vx > vel[vel.length - 1])
				Tx = vel[vel.length - 1] - Vx;
			if (Tx < vel[0])
				Tx = vel[0];
			Ty = Tyt - ((getHeight() - e.getY()) - preY) * Vy / getHeight();
			if (Ty + Vy > maxFluxRel) {
				Ty = maxFluxRel - Vy;
			}
			if (Ty < 0) {
				Ty = 0;
			}

		} else if ((e.getModifiersEx() & MouseEvent.BUTTON2_DOWN_MASK) == MouseEvent.BUTTON2_DOWN_MASK) {

            // Middle drag only ever widens the range, and column densities are recomputed only
            // when it grows. Capping at vel.length-2 keeps bin+1 a valid index into vel.
            int bin = (int) Math.floor((((e.getX() / (getWidth() * 1.0)) * Vx + Tx) - vMin) / vres);
            bin = Math.max(0, Math.min(bin, vel.length - 2)); // the pointer may leave the plot
            if (bin < integVelMinInd) {
                integVelMinInd = bin;
                lineColDen = integLineColDenVel();
            }
            if (bin + 1 > integVelMaxInd) {
                integVelMaxInd = bin + 1;
                lineColDen = integLineColDenVel();
            }

            // Also moves the current system's redshift to the velocity under the pointer.
            sysShift[sysNum] = redV(e.getX() * Vx / getWidth() + Tx);
			vcutGui.checkColor();

		} else {
			if (mode != 0) {
				preX = e.getX();
				preY = this.getHeight() - e.getY();
				Txt = Tx;
				Tyt = Ty;
				Vxt = Vx;
				Vyt = Vy;
				mode = 0;
			}
            // Plain drag shifts the current system by the pointer's velocity change since the
            // press, relative to Zt. With Vx = 1000 over 500 pixels, a 50 pixel drag adds 100
            // km/s.
            sysShift[sysNum] = redV(veloZ(Zt) + (e.getX() - preX) * Vx / getWidth());
			vcutGui.checkColor();
		}

		// Visible bins are recomputed only when not in mode 0, with a one-bin margin on each side
		// so the steps at the edges are drawn.
		if (mode != 0) {
			waveNumMin = (int) ((Tx - vel[0]) / vres) - 1;
			if (waveNumMin < 0)
				waveNumMin = 0;
			waveNumMax = (int) ((Tx + Vx - vel[0]) / vres) + 1;
			if (waveNumMax >= vel.length)
				waveNumMax = vel.length - 1;
		}

		repaint();
	}

	@Override
	public void paint(Graphics g) {
		// Nothing is drawn until a spectrum is loaded, so the uninitialized grids are never
		// touched.
		if (specLoaded) {                 // checking if data has been loaded

			g.setColor(Color.BLACK);
			g.fillRect(0, 0, getWidth(), getHeight());

			// A copy rotated by -90 degrees, used to write each system's Z label vertically next
			// to its marker.
			Graphics2D g2 = (Graphics2D) g.create();
			g2.rotate(-Math.PI / 2);

            // mark the integration range
            if (integRegionChosen) {
                // Shading is drawn before the axes and curves so they stay visible on top of it.
                g.setColor(new Color(0x444444));
                int minX = (int) (((vel[integVelMinInd] - Tx) / Vx) * getWidth());
                int maxX = (int) (((vel[integVelMaxInd] - Tx) / Vx) * getWidth());
                g.fillRect(minX, 0, maxX - minX, getHeight() - 15);
            }

			g.setColor(new Color(0x888888));
			// draw x-axis
			g.drawLine(0, getHeight() - 15, getWidth(), getHeight() - 15);
			// Reference line at relative flux 1.
			g.drawLine(0, flatY(1), getWidth(), flatY(1));

			// draw x-axis tickings
			double tickX = Math.pow(10,Math.floor(Math.log10(Vx / 2)));
			double minorTickX = tickX / 10.0;
			double firstTick = Math.ceil(Tx / tickX) * tickX;
			double ticksNum = Math.floor((Tx + Vx - firstTick) / tickX);
			// Starting at -1 and running one step past the count draws the minor ticks of the
			// partial intervals at both edges.
			for (int i = -1; i< ticksNum + 1.0; i++) {
				g.drawLine((int) ((firstTick + i * tickX - Tx) / Vx * getWidth()), getHeight() - 20,
						(int) ((firstTick + i * tickX - Tx) / Vx * getWidth()), getHeight() - 5);
				g.drawString("" + ((int) (firstTick + i * tickX)),
						(int) ((firstTick + i * tickX - Tx) / Vx * getWidth()) + 2, getHeight() - 2);
				for (int j = 1; j < 10; j++) {
					g.drawLine((int) ((firstTick + i * tickX + j * minorTickX - Tx) / Vx * getWidth()), getHeight() - 20,
							(int) ((firstTick + i * tickX + j * minorTickX - Tx) / Vx * getWidth()), getHeight() - 15);
				}
			}

            // draw situation for each line; for velocity plot
			for (int i = 0; i < flx.length; i++) {
                g.setColor(Color.BLACK);
                int x = (int) ((vel[waveNumMin] - Tx) / Vx * getWidth());
				int y = flatY(flx[sortVelIndex[i]][waveNumMin]);
			/* note we're not drawing anything with out-of-range velocities,
			   so we don't set the range endpoints' values here*/
				g.setColor(Color.getHSBColor(sortVelIndex[i] / (flx.length * 1.0f), 0.5f, 1));
				for (int j = waveNumMin + 1; j <= waveNumMax; j++) {
					int x1 = x;
					int y1 = y;
					x = (int) ((vel[j] - Tx) / Vx * getWidth());
					y = flatY(flx[sortVelIndex[i]][j]);
					g.drawLine(x1, y1, x1, y);
					g.drawLine(x1, y, x, y);
				}
				// The label for display position i sits 15 pixels above the previous one, which
				// matches the row formula in mouseClicked. The logN text comes from lineColDen[i].
				g.drawString(elemName[lineElem[sortIndex[i]]] + " "
						+ romanNumerals[lineIon[sortIndex[i]]]
						+ (lineEi[sortIndex[i]] > 0 ? "*" : "")
						+ (String.format(" %1$.3f", lineWave[sortIndex[i]]))
						+ (integRegionChosen ? "  logN=" + lineColDen[i] : "")
						, 1, getHeight() - 21 - i * 15);
			}
			// System indicators
			for (int i = 0; i < numSystems; i++) {
				// Each channel is the average of the system colour and white, scaled to 0..1 by
				// dividing the sum by 510. Systems other than the current one use this lighter
				// colour.
				Color lighterColor = new Color((sysColor[i].getRed() + Color.WHITE.getRed()) / 510f,
						(sysColor[i].getGreen() + Color.WHITE.getGreen()) / 510f, (sysColor[i].getBlue() + Color.WHITE.getBlue()) / 510f);
				if (i == sysNum) {
					g.setColor(sysColor[i]);
					g2.setColor(sysColor[i]);
				} else {
					g.setColor(lighterColor);
					g2.setColor(lighterColor);
				}
				// Inline veloZ of the system redshift, mapped to x the same way as flatX.
				int x = (int) ((c * ((sysShift[i] + 1) / (qsoShift + 1) * ((sysShift[i] + 1) / (qsoShift + 1)) - 1)
						/ ((sysShift[i] + 1) / (qsoShift + 1) * ((sysShift[i] + 1) / (qsoShift + 1)) + 1) - Tx) / Vx
						* getWidth());
				g.drawLine(x, 0, x, getHeight() - 15);
				// In the rotated space the text starts 21 pixels above the bottom and runs up
				// along the marker at x-1.
				g2.drawString(String.format("Z=%1$.5f", sysShift[i]), -(getHeight() - 21), x - 1);
			}
			// The rotated copy is disposed; g itself is left as passed in.
			g2.dispose();
		}
	}
}
