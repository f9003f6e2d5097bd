/*
 * Draws one spectrum panel and turns mouse input into edits of state shared with the other panels:
 * the view window, absorption-line selections, the integration range, the redshift of the current
 * system and the continuum models. A mouse move finds the line and model under the pointer and
 * records the view, redshift and model parameters. A later drag pans or zooms the window (Shift,
 * Ctrl, Ctrl+Shift), reshapes the hit model, or slides the redshift, always measured from that
 * record. The window is the origin Tx,Ty plus the span Vx,Vy; fullX/fullY and flatX/flatY convert
 * between pixels and data through it. Most changes repaint every panel in specPlot because they
 * all read the same state.
 */
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.Vector;

/**
 * Registers itself for its own mouse events, and reads and writes the spectrum, line, system and
 * model fields it inherits, so edits here appear in the other panels when they repaint.
 */
class FluxPlot extends Vars implements MouseMotionListener, MouseListener {

	/**
	 * Tx,Ty is the data value at the left and bottom of the view, and Vx,Vy is the visible span;
	 * the t-suffixed copies hold the window as it was at the anchor, Zt holds the redshift then,
	 * and preX/preY is the anchor pixel, with preY counted up from the bottom edge.
	 */
	double Tx, Ty, Txt, Tyt, Vx, Vy, Vxt, Vyt, Zt, preX, preY;
	/**
	 * Copies of the hit model taken in mouseMoved, so a drag scales from the original values
	 * instead of compounding each event; preSig holds fit points 2 to 4 as offsets from params[3]
	 * in units of params[4].
	 */
	double[] paramsT, pointsXT, pointsYT, preSig;
	/**
	 * The drag gesture the current anchor belongs to; switching modifiers mid-drag re-anchors
	 * before the new gesture applies.
	 */
	int mode;
	/**
	 * newModelRestWave is set on right-click to the pointer wavelength in the frame of qsoShift.
	 */
	double newModelRestWave, newModelAmp, newModelStd;
	/**
	 * Written to panelFocus on interaction and compared with it while painting, so hit
	 * highlighting shows only on the panel in use.
	 */
	int panelNum;
	/**
	 * Inclusive sample index bounds that paint draws; both are clamped to 0..nMax-1.
	 */
	int waveNumMin, waveNumMax;

	/**
	 * Starts with the whole wavelength range and fluxes from 0 to maxFlux in view, in the moving
	 * mode.
	 */
	FluxPlot(int number) {
		panelNum = number;
		addMouseMotionListener(this);
		addMouseListener(this);
		Vx = wave[nMax - 1] - wave[0];
		Vxt = Vx;
		Tx = wave[0];
		Txt = Tx;
		Vy = maxFlux;
		Vyt = Vy;
		Ty = 0;
		Tyt = Ty;
		preX = 0;
		preY = 0;

		// Converts a wavelength to a sample index as log10(λ/wave[0])/lres, which matches samples
		// spaced evenly in log10 by lres; e.g. lres 0.0001 and λ = 1.01·wave[0] give 43.2, floored
		// to 43. Here Tx equals wave[0], so the result is 0.
		waveNumMin = (int) Math.floor(Math.log10(Tx / wave[0]) / lres);
		if (waveNumMin < 0) {
			waveNumMin = 0;
		}
		// Rounded up so the last partly visible sample is included, then clamped to the last
		// index.
		waveNumMax = (int) Math.ceil(Math.log10((Tx + Vx) / wave[0]) / lres);
		if (waveNumMax >= nMax) {
			waveNumMax = nMax - 1;
		}

		mode = 0; //0:moving, 1:shifting, 2:zoom width, 3:zoom both
	}

	/**
	 * A right-click with a model under the pointer opens that model's popup; a left click either
	 * toggles the hovered line in the current system or, in whatIsMode, marks every line that
	 * could sit at the clicked wavelength.
	 */
	public void mouseClicked(MouseEvent event) {
		panelFocus = panelNum;
		if (event.getButton() == MouseEvent.BUTTON3) { // right click popupmenu
			if (hitModel != null) {
				// Pointer wavelength moved into the frame of qsoShift; e.g. 4860 with qsoShift 0.5
				// gives 3240.
				newModelRestWave = (fullX(event.getX()) / (1.0 + qsoShift));

				hitModel.popModel.show(this, event.getX(), event.getY());

				// Records the hovered line index, or -1 when no line is hovered, at the time the
				// popup opens.
				if (scanLine > -1) {
					linkLine = scanLine;
				} else {
					linkLine = -1;
				}
			}
		} else if (event.getButton() == MouseEvent.BUTTON1) {
			// Line editing happens only when a line is hovered and whatIsMode is off.
			if (scanLine > -1 && !whatIsMode) {
				// With Ctrl the cut flag is toggled; a line not yet in the system is also added,
				// so e.g. unselected and uncut becomes selected and cut.
				if (event.isControlDown()) {
					if (sysLine[sysNum][scanLine]) {
						lineCut[scanLine] = !lineCut[scanLine];
					} else {
						sysLine[sysNum][scanLine] = !sysLine[sysNum][scanLine];
						lineCut[scanLine] = !lineCut[scanLine];
					}
				} else {
					// A plain click toggles membership, and removing a line clears its cut flag so
					// no unselected line stays cut.
					sysLine[sysNum][scanLine] = !sysLine[sysNum][scanLine];
					if (!sysLine[sysNum][scanLine]) {
						lineCut[scanLine] = false;
					}
				}

				// If the integration line has just been removed from the system, the integration
				// and its label are cleared.
				if (scanLine == integLine && !sysLine[sysNum][scanLine]) {
					integLine = -1;
					vcutGui.lblIntegLimit.setText("");
				}

				// elemKey
				if (vcutGui.elemKey) {
					// With elemKey, every other line of the same element whose observed
					// wavelength, rest times 1+z, lies within the spectrum takes the new
					// membership, and with Ctrl the cut flag too; a removed integration line is
					// cleared as above.
					for (int m = 0; m < totNumLines; m++) {
						if (lineElem[scanLine] == lineElem[m] && m != scanLine) {
							if (lineWave[m] * (1.0 + sysShift[sysNum]) >= wave[0]
									&& lineWave[m]
											* (1.0 + sysShift[sysNum]) <= wave[nMax
													- 1]) {
								sysLine[sysNum][m] = sysLine[sysNum][scanLine];
								if (event.isControlDown()) {
									lineCut[m] = lineCut[scanLine];
								}

								if (m == integLine && !sysLine[sysNum][m]) {
									integLine = -1;
									vcutGui.lblIntegLimit.setText("");
								}
							}
						}
					}
				}
				// ionKey
				if (vcutGui.ionKey) {
					// Same propagation, narrowed to lines sharing both element and ion.
					for (int m = 0; m < totNumLines; m++) {
						if (lineElem[scanLine] == lineElem[m]
								&& lineIon[scanLine] == lineIon[m]
								&& m != scanLine) {
							if (lineWave[m] * (1.0 + sysShift[sysNum]) >= wave[0]
									&& lineWave[m]
											* (1.0 + sysShift[sysNum]) <= wave[nMax
													- 1]) {
								sysLine[sysNum][m] = sysLine[sysNum][scanLine];
								if (event.isControlDown()) {
									lineCut[m] = lineCut[scanLine];
								}

								if (m == integLine && !sysLine[sysNum][m]) {
									integLine = -1;
									vcutGui.lblIntegLimit.setText("");
								}
							}
						}
					}
				}
				// levelKey
				if (vcutGui.levelKey || event.isShiftDown()) {
					// Same again for lines sharing element, ion and lineEi, enabled by levelKey or
					// by holding Shift; when several keys are on, each loop copies from scanLine,
					// so the widest matching group ends up with the same state.
					for (int m = 0; m < totNumLines; m++) {
						if (lineElem[scanLine] == lineElem[m]
								&& lineIon[scanLine] == lineIon[m]
								&& lineEi[scanLine] == lineEi[m]
								&& m != scanLine) {
							if (lineWave[m] * (1.0 + sysShift[sysNum]) >= wave[0]
									&& lineWave[m]
											* (1.0 + sysShift[sysNum]) <= wave[nMax
													- 1]) {
								sysLine[sysNum][m] = sysLine[sysNum][scanLine];

								if (event.isControlDown()) {
									lineCut[m] = lineCut[scanLine];
								}

								if (m == integLine && !sysLine[sysNum][m]) {
									integLine = -1;
									vcutGui.lblIntegLimit.setText("");
								}
							}
						}
					}
				}
				// vcut panel button selection
				int[] selected = { -1, -1, -1, -1 };
				// Checks the element, ion and level buttons that match the hovered line, storing
				// their positions in selected; updateSelection runs after each match with the
				// array filled so far, and once more after the array is stored in selectedIndex.
				for (int m = 0; m < vcutGui.chkElems.length; m++) {
					if (vcutGui.elemsBtnIndex[m] == lineElem[scanLine]) {
						selected[0] = m;
						vcutGui.chkElems[m].setSelected(true);
						vcutGui.updateSelection(selected);
						break;
					}
				}
				for (int m = 0; m < vcutGui.chkIons.length; m++) {
					if (vcutGui.ionsBtnIndex[m] == lineIon[scanLine]) {
						selected[1] = m;
						vcutGui.chkIons[m].setSelected(true);
						vcutGui.updateSelection(selected);
						break;
					}
				}
				for (int m = 0; m < vcutGui.chkLevels.length; m++) {
					if (vcutGui.levelsBtnIndex[m] == lineEi[scanLine]) {
						selected[2] = m;
						vcutGui.chkLevels[m].setSelected(true);
						vcutGui.updateSelection(selected);
						break;
					}
				}
				selected[3] = -3;
				vcutGui.selectedIndex = selected;
				vcutGui.updateSelection(selected);
				// pnlVCutPlot is refreshed after membership changes, then every panel repaints.
				pnlVCutPlot.sysShifted();

				for (int k = 0; k < numPlots; k++) {
					specPlot[k].repaint();
				}
			} else if (whatIsMode) {
				// For each system the pointer is converted to that system's rest frame, and every
				// line within 3·lres in log10 of it is added; e.g. lres 0.0001 allows a ratio of
				// about 1.00069, roughly ±1.04 at 1500.
				for (int m = 0; m < numSystems; m++) {
					double waveAtMouse = fullX(event.getX())
							/ (1.0 + sysShift[m]);
					for (int j = 0; j < totNumLines; j++) {
						if (Math.abs(Math.log10(lineWave[j] / waveAtMouse)) <= 3 * lres) {
							sysLine[m][j] = true;
						}
					}
				}
				pnlVCutPlot.sysShifted();
				for (int k = 0; k < numPlots; k++) {
					specPlot[k].repaint();
				}
			}

		}
	}

	public void mouseEntered(MouseEvent event) {
	}

	public void mouseExited(MouseEvent event) {
	}

	/**
	 * The middle button always clears the integration line first; if it was pressed over a line
	 * selected in the current system, that line becomes the integration line.
	 */
	public void mousePressed(MouseEvent event) {
		if (event.getButton() == MouseEvent.BUTTON2) {
			integLine = -1;
		}

		if (event.getButton() == MouseEvent.BUTTON2 && scanLine > -1
				&& sysLine[sysNum][scanLine]) {
			integLine = scanLine;
			int minInd = 0;
			double waveAtPointer = fullX(event.getX());
			// The range starts as the single first sample at or above the pointer; if the pointer
			// lies past the last sample, index 0 is used.
			for (int i = 0; i < wave.length; i++) {
				if (wave[i] >= waveAtPointer) {
					minInd = i;
					break;
				}
			}
			integWaveMinInd = minInd;
			integWaveMaxInd = minInd;

			// The label shows the element, ion, a star when lineEi is above 0, the rest
			// wavelength, and the value from integLineColDen.
			vcutGui.lblIntegLimit.setText("   log N("
					+ elemName[lineElem[integLine]]
					+ romanNumerals[lineIon[integLine]]
					+ (lineEi[integLine] > 0 ? "*" : "")
					+ String.format(" %1$.3f", lineWave[integLine]) + ")="
					+ String.format("%1$s", pnlVCutPlot.integLineColDen())
					+ "   ");
		}
	}

	public void mouseReleased(MouseEvent event) {
	}

	/**
	 * Finds the hovered line, records the view and redshift as the anchor for a later drag,
	 * hit-tests the model chain, and copies the hit model's parameters.
	 */
	public void mouseMoved(MouseEvent event) {
		// find the absorption line under the pointer
		panelFocus = panelNum;
		scanLine = -1;
		scanLine2 = -1;
		scanLine3 = -1;
		// Tolerance of two pixels' worth of wavelength; e.g. Vx 1000 over 500 pixels gives 4. It
		// is compared with the pointer's rest-frame wavelength in the current system.
		double scanWidth = (fullX(1) - fullX(0)) * 2;
		double waveAtMouse = fullX(event.getX()) / (1.0 + sysShift[sysNum]);
		// Candidates are tried in list order, and the first one accepted below stops the search.
		for (int i = 0; i < totNumLines; i++) {
			if (Math.abs(lineWave[i] - waveAtMouse) <= scanWidth) {
				scanLine = i;

				Vector<Integer> multiLines = new Vector<Integer>();

				scanLine3 = -1;
				// Collects the members of the candidate's multiplet (same element, ion and lineEi)
				// that fall strictly inside the observed range; the early break relies on the line
				// list being grouped by ascending element.
				for (int l = 0; l < totNumLines; l++) {
					if (lineElem[l] == lineElem[scanLine]
							&& lineIon[l] == lineIon[scanLine]
							&& lineEi[l] == lineEi[scanLine]) {
						if (lineWave[l] * (1.0 + sysShift[sysNum]) > wave[0]
								&& lineWave[l]
										* (1.0 + sysShift[sysNum]) < wave[wave.length
												- 1]) {
							multiLines.add(l);
						}
					} else if (lineElem[l] > lineElem[scanLine]) {
						break;
					}
				}

				//sort by oscillator
				for (int i1 = 0; i1 < multiLines.size(); i1++) {
					for (int i2 = multiLines.size() - 1; i2 > 0; i2--) {
						if (lineWave[multiLines.get(i2)]*lineOsc[multiLines.get(i2)] > lineWave[multiLines.get(i2-1)]*lineOsc[multiLines.get(i2-1)]) {
							int temp=multiLines.get(i2);
							multiLines.set(i2,multiLines.get(i2 - 1));
							multiLines.set(i2-1,temp);		
						}				
					}
				}

				// scanLine3 becomes the rank of the candidate within its sorted multiplet.
				for (int m = 0; m < multiLines.size(); m++) {
					if (scanLine == multiLines.get(m)) {
						scanLine3 = m;
					}
				}

				// weak unselected multiplet members are skipped, search goes on
				if (scanLine3 > 4 && !sysLine[sysNum][scanLine]) {
					scanLine = -1;
					scanLine3 = -1;
					continue;
				}
				// First accepted line ends the search; scanLine2 stays -1.
				break;
			}
		}

		// The anchor is refreshed on every move, so a plain drag measures from the last position
		// before the button went down.
		Vxt = Vx;
		Vyt = Vy;
		Txt = Tx;
		Tyt = Ty;
		Zt = sysShift[sysNum];
		preX = event.getX();
		preY = getHeight() - event.getY();

		// hitModel is cleared so it stays null unless continuum.hitTest assigns it; the tolerance
		// passed is 7 pixels, converted to wavelength and to flux.
		Model hitModelOld = hitModel;
		int hitRegionOld = (hitModel != null ? hitModel.hitRegion : 0);
		hitModel = null;
		continuum.hitTest(fullX(event.getX()), fullY(event.getY()),
				fullX(7) - fullX(0), fullY(0) - fullY(7));
		int hitRegionNew = (hitModel != null ? hitModel.hitRegion : 0);

		// Repaints only when the hit model or its hit region changes, not on every move.
		if (hitModel != hitModelOld
				|| (hitModel == hitModelOld && hitRegionNew != hitRegionOld)) {
			for (int k = 0; k < numPlots; k++) {
				specPlot[k].repaint();
			}
		}

		// preserve input parameters of hit model
		if (hitModel != null) {
			// Fresh copies are taken on each move over a model, so the drag handler always scales
			// from the values seen before the button went down.
			paramsT = new double[hitModel.params.length];
			pointsXT = new double[hitModel.fitPointsX.length];
			pointsYT = new double[hitModel.fitPointsY.length];
			preSig = new double[3];
			for (int k = 0; k < paramsT.length; k++) {
				paramsT[k] = hitModel.params[k];
			}
			for (int k = 0; k < pointsXT.length; k++) {
				pointsXT[k] = hitModel.fitPointsX[k];
				pointsYT[k] = hitModel.fitPointsY[k];
			}
			// E.g. params[3] 5000, params[4] 10 and fitPointsX[2] 4990 give preSig[0] = -1. This
			// runs for every model type, so a hit model needs at least five params and fit points.
			for (int k = 0; k < 3; k++) {
				preSig[k] = (hitModel.fitPointsX[k + 2] - hitModel.params[3])
						/ hitModel.params[4];
			}
		}
	}

	/**
	 * The modifier keys choose the gesture; entering a different gesture re-anchors on the current
	 * pointer. Afterwards the drawn index range is recomputed when the view changed, and every
	 * panel repaints.
	 */
	public void mouseDragged(MouseEvent event) {
		panelFocus = panelNum;

		// Set mode when changed
		if (event.isControlDown() && event.isShiftDown()) {
			// Ctrl+Shift zooms both axes, keeping fixed the window edge on the anchor's side so
			// the grabbed data point follows the pointer; e.g. preX 100, x 200, Vxt 1000 gives Vx
			// 500, a twofold zoom-in.
			if (mode != 3) {
				preX = event.getX();
				preY = getHeight() - event.getY();
				Txt = Tx;
				Tyt = Ty;
				Vxt = Vx;
				Vyt = Vy;
				mode = 3;
			}
			// Applied only while the pointer is strictly inside the panel, which keeps every
			// divisor below non-zero.
			if (event.getX() > 0 && event.getX() < getWidth()
					&& event.getY() > 0 && event.getY() < getHeight()) {
				if (preX < getWidth() / 2.0) {
					Vx = Vxt * preX / (event.getX() * 1.0);
					// The left edge stays put, and the span is cut so the window does not pass the
					// last sample.
					if (Tx + Vx > wave[nMax - 1]) {
						Vx = (wave[nMax - 1] - Tx);
					}
				} else {
					// Anchor in the right half: the right edge Txt+Vxt stays fixed, and Tx is
					// moved to keep it there.
					Vx = Vxt * (getWidth() - preX)
							/ ((getWidth() - event.getX()) * 1.0);
					Tx = Txt + Vxt - Vx;
					// Stops at the first sample; the span then reaches from there to the original
					// right edge.
					if (Tx < wave[0]) {
						Tx = wave[0];
						Vx = (Txt + Vxt - wave[0]);
					}
				}
				// Same rule vertically, with preY and height minus y both counted up from the
				// bottom; flux stays within 0..maxFlux.
				if (preY < getHeight() / 2.0) {
					Vy = Vyt * preY / ((getHeight() - event.getY()) * 1.0);
					if (Ty + Vy > maxFlux) {
						Vy = maxFlux - Ty;
					}
				} else {
					Vy = Vyt * (getHeight() - preY) / (event.getY() * 1.0);
					Ty = Tyt + Vyt - Vy;
					if (Ty < 0) {
						Ty = 0;
						Vy = (Tyt + Vyt);
					}

				}
			}
		} else if (event.isControlDown()) {
			// Ctrl zooms horizontally about the panel centre, keeping the centre wavelength
			// Txt+Vxt/2 fixed.
			if (mode != 2) {
				preX = event.getX();
				preY = getHeight() - event.getY();
				Txt = Tx;
				Tyt = Ty;
				Vxt = Vx;
				Vyt = Vy;
				mode = 2;
			}
			if (event.getX() > 0 && event.getX() < getWidth()) {
				// Applied only when pointer and anchor lie on the same side of the centre; e.g.
				// width 600, preX 450, x 525 gives Vx = Vxt·150/225, two thirds of the span.
				if ((event.getX() - getWidth() / 2.0)
						* (preX - getWidth() / 2.0) > 0) {
					Vx = Vxt
							* (preX - getWidth() / 2.0)
							/ (event.getX() - getWidth() / 2.0);
					Tx = Txt + Vxt / 2 - Vx / 2;
				}
				// At either end of the data the span is shrunk to twice the distance from the
				// fixed centre to that end, so the centre is kept.
				if (Tx + Vx > wave[nMax - 1]) {
					Vx = 2 * (wave[nMax - 1] - (Txt + Vxt / 2));
					Tx = (wave[nMax - 1] - Vx);
				}
				if (Tx < wave[0]) {
					Tx = wave[0];
					Vx = 2 * (Txt + Vxt / 2 - wave[0]);
				}
			}
		} else if (event.isShiftDown()) {
			// Shift pans: the window moves against the drag by the pixel distance times the data
			// per pixel; e.g. 60 pixels right with Vx 1200 over 600 pixels lowers Tx by 120.
			if (mode != 1) {
				preX = event.getX();
				preY = getHeight() - event.getY();
				Txt = Tx;
				Tyt = Ty;
				Vxt = Vx;
				Vyt = Vy;

				mode = 1;
			}
			Tx = Txt - (event.getX() - preX) * Vx / getWidth();

			// Keeps the window inside the data; when Vx exceeds the whole range, the left clamp is
			// applied last and wins.
			if (Tx + Vx > wave[nMax - 1]) {
				Tx = wave[nMax - 1] - Vx;
			}
			if (Tx < wave[0]) {
				Tx = wave[0];
			}

			// Same for flux, using height minus y so upward drags lower Ty.
			Ty = Tyt - (getHeight() - event.getY() - preY) * Vy / getHeight();

			if (Ty + Vy > maxFlux) {
				Ty = maxFlux - Vy;
			}
			if (Ty < 0) {
				Ty = 0;
			}
		} else {
			// With no modifier, a drag reshapes the hit model or, when no model is hit, slides the
			// current system's redshift.
			if (mode != 0) {
				preX = event.getX();
				preY = getHeight() - event.getY();
				Txt = Tx;
				Tyt = Ty;
				Vxt = Vx;
				Vyt = Vy;
				mode = 0;
			}
			if (hitModel != null) {

				// A grabbed fit point follows the pointer; its y is stored above getFluxBase at
				// its x, matching how paint adds the base back, and the model is refitted.
				if (hitModelPoint > -1) {
					hitModel.fitPointsX[hitModelPoint] = fullX(event.getX());
					hitModel.fitPointsY[hitModelPoint] = fullY(event.getY())
							- hitModel
									.getFluxBase(hitModel.fitPointsX[hitModelPoint]);
					hitModel.fitModel();
				} else {
					// Power law: A is scaled by the ratio of pointer flux to anchor flux (e.g. 2
					// with 1.0 becoming 1.5 gives 3), and α by the log of the anchor wavelength
					// over the mid-spectrum wavelength, divided by the log of the pointer
					// wavelength over powerLawFitLamb0.
					if (hitModel.modelNum == 0) { // power law
						hitModel.params[1] = paramsT[1]
								* Math.log(fullX((int) preX)
										/ ((wave[nMax - 1] + wave[0]) / 2))
								/ Math.log(fullX(event.getX())
										/ powerLawFitLamb0);
						hitModel.params[0] = paramsT[0] * fullY(event.getY())
								/ fullY(getHeight() - (int) preY);
						// Fit points 0 and 1 are moved onto the new curve at their existing
						// wavelengths.
						hitModel.fitPointsY[0] = hitModel
								.getFlux(hitModel.fitPointsX[0]);
						hitModel.fitPointsY[1] = hitModel
								.getFlux(hitModel.fitPointsX[1]);
						hitModel.lblParam1.setText("A="
								+ String.format("%1$.3G", hitModel.params[0]));
						hitModel.lblParam2.setText("\u03B1="
								+ String.format("%1$.3G", hitModel.params[1]));
						hitModel.lblParam3.setText("");
					} else if (hitModel.modelNum == 1) { // symmetrical gaussian
						
						// Core region: the centre shifts by the dragged wavelength, the amplitude
						// scales with the height above base at the pointer, and points 2 to 4 keep
						// their sigma offsets around the new centre at the old sigma.
						if (hitModel.hitRegion == 1) {
							//center x
							hitModel.params[3] = paramsT[3]+fullX(event.getX())-fullX((int)preX);
							//amplitude y
							hitModel.params[2] = paramsT[2] * (fullY(event.getY())-hitModel.getFluxBase(fullX(event.getX()))) / (fullY(getHeight() - (int) preY)-hitModel.getFluxBase(fullX(event.getX())));
							
							for (int m=2;m<5;m++) {
								hitModel.fitPointsX[m]= hitModel.params[3]+paramsT[4]*preSig[m-2];
							}
							for (int m=2;m<5;m++) {
								hitModel.fitPointsY[m] = hitModel.getFlux(hitModel.fitPointsX[m]);
							}
							
						}
						else if (hitModel.hitRegion == 0 || hitModel.hitRegion == 2) {
						//stretch sigma
						hitModel.params[4] = paramsT[4]
								* Math.abs((fullX(event.getX()) - hitModel.params[3])
										/ (fullX((int) preX) - hitModel.params[3]));
						//amplitude y
						hitModel.params[2] = paramsT[2] * (fullY(event.getY())-hitModel.getFluxBase(fullX(event.getX()))) / (fullY(getHeight() - (int) preY)-hitModel.getFluxBase(fullX(event.getX())));
						
						for (int m=2;m<5;m++) {
							hitModel.fitPointsX[m]= paramsT[3]+hitModel.params[4]*preSig[m-2];							
						}
						for (int m=2;m<5;m++) {
							hitModel.fitPointsY[m] = hitModel.getFlux(hitModel.fitPointsX[m]);
						}
						}
						hitModel.lblParam1.setText("A="
								+ String.format("%1$.3G", hitModel.params[2]));
						hitModel.lblParam2.setText("\u03BB="
								+ String.format("%1$.3G", hitModel.params[3]));
						hitModel.lblParam3.setText("\u03C3="
								+ String.format("%1$.3G", hitModel.params[4]));

					} else if (hitModel.modelNum == 2) {
						// The slope formulas match solving h = A/(1+exp(k(x−c))) for k, with A
						// taken from the anchor height and the old slope: region 0 moves edge
						// params[6] and re-solves params[8], and region 2 does the same for
						// params[7] and params[9].
						if (hitModel.hitRegion == 0) {
							hitModel.params[6] = paramsT[6] + fullX(event.getX())
									- fullX((int) preX);
							hitModel.params[8] = Math
									.log((fullY(getHeight() - (int) preY)-hitModel.getFluxBase(fullX((int) preX)))
											/ (fullY(event.getY())-hitModel.getFluxBase(fullX(event.getX())))
											* (1 + Math.exp(paramsT[8]
													* (fullX((int) preX) - paramsT[6]))) - 1)
									/ (fullX(event.getX()) - hitModel.params[6]);
						} else if (hitModel.hitRegion == 1) {
							// Middle region: params[5] scales with the height above base, and both
							// edges shift by the dragged wavelength.
							hitModel.params[5] = paramsT[5] * (fullY(event.getY())-hitModel.getFluxBase(fullX(event.getX()))) / (fullY(getHeight() - (int) preY)-hitModel.getFluxBase(fullX(event.getX())));
							hitModel.params[6] = paramsT[6] + fullX(event.getX())- fullX((int) preX);
							hitModel.params[7] = paramsT[7] + fullX(event.getX())- fullX((int) preX);
						} else if (hitModel.hitRegion == 2) {
							hitModel.params[7] = paramsT[7] + fullX(event.getX())
									- fullX((int) preX);
							hitModel.params[9] = Math
									.log((fullY(getHeight() - (int) preY)-hitModel.getFluxBase(fullX((int) preX)))
											/ (fullY(event.getY())-hitModel.getFluxBase(fullX(event.getX())))
											* (1 + Math.exp(paramsT[9]
													* (fullX((int) preX) - paramsT[7]))) - 1)
									/ (fullX(event.getX()) - hitModel.params[7]);
						}
						hitModel.setPoints(); // the fit points follow the dragged curve
					}
				}

				// After any model edit pnlVCutPlot is refreshed, and the integration label is
				// recomputed if a line is set.
				pnlVCutPlot.sysShifted();
				if (integLine > -1) {
					vcutGui.lblIntegLimit.setText("   log N("
							+ elemName[lineElem[integLine]]
							+ romanNumerals[lineIon[integLine]]
							+ (lineEi[integLine] > 0 ? "*" : "")
							+ String.format(" %1$.3f", lineWave[integLine])
							+ ")="
							+ String.format("%1$s", pnlVCutPlot.integLineColDen())
							+ "   ");
				}
			} else {
				// Solves for the redshift that puts the anchored feature under the pointer: (1+z)
				// = (1+Zt)·λpointer/λanchor; e.g. Zt 1, anchor 3000, pointer 3030 gives z = 1.02.
				sysShift[sysNum] = (1 + Zt)
						* (event.getX() * Vx / getWidth() + Tx)
						/ (preX * Vx / getWidth() + Tx) - 1;
				btnSys[sysNum].setText(String.format("Z=%1$.5f",
						sysShift[sysNum]));

				// With the middle button also held, the integration range grows to include the
				// sample under the pointer; it only widens, and the label is rewritten when an end
				// moves.
				if ((event.getModifiersEx() & MouseEvent.BUTTON2_DOWN_MASK) == MouseEvent.BUTTON2_DOWN_MASK) {
					if (integLine > -1 && sysLine[sysNum][integLine]) {
						int minInd = 0;
						double waveAtPointer = fullX(event.getX());
						for (int i = 0; i < wave.length; i++) {
							if (wave[i] >= waveAtPointer) {
								minInd = i;
								break;
							}
						}
						if (minInd < integWaveMinInd) {
							integWaveMinInd = minInd;
							vcutGui.lblIntegLimit
									.setText("   log N("
											+ elemName[lineElem[integLine]]
											+ romanNumerals[lineIon[integLine]]
											+ (lineEi[integLine] > 0 ? "*" : "")
											+ String.format(" %1$.3f",
													lineWave[integLine]) + ")="
											+ String.format("%1$s",
													pnlVCutPlot.integLineColDen()) + "   ");
						}
						if (minInd > integWaveMaxInd) {
							integWaveMaxInd = minInd;
							vcutGui.lblIntegLimit
									.setText("   log N("
											+ elemName[lineElem[integLine]]
											+ romanNumerals[lineIon[integLine]]
											+ (lineEi[integLine] > 0 ? "*" : "")
											+ String.format(" %1$.3f",
													lineWave[integLine]) + ")="
											+ String.format("%1$s",
													pnlVCutPlot.integLineColDen()) + "   ");
						}
					}
				}

				// checkColor runs after each redshift change.
				vcutGui.checkColor();
			}
		}
		// Only gestures that move the view recompute the bounds, padded by one sample on each side
		// so partly visible steps are drawn.
		if (mode != 0) {
			waveNumMin = (int) Math.floor(Math.log10(Tx / wave[0]) / lres) - 1;
			if (waveNumMin < 0) {
				waveNumMin = 0;
			}
			waveNumMax = (int) Math.ceil(Math.log10((Tx + Vx) / wave[0]) / lres)
					+ 1;
			if (waveNumMax >= nMax) {
				waveNumMax = nMax - 1;
			}
		}

		for (int k = 0; k < numPlots; k++) {
			specPlot[k].repaint();
		}
	}

	/**
	 * Wavelength to pixel column, truncated toward zero; e.g. Tx 4000, Vx 1000, width 500 and λ
	 * 4500 give 250.
	 */
	public int flatX(double waveAtIndex) {
		return (int) ((waveAtIndex - Tx) / Vx * getWidth());
	}

	/**
	 * Flux to pixel row with 15-pixel margins: Ty maps to height−15 and Ty+Vy to 15; e.g. height
	 * 330 puts Ty+Vy/2 at 165.
	 */
	public int flatY(double fluxAtIndex) {
		return getHeight()
				- (int) ((fluxAtIndex - Ty) / Vy * (getHeight() - 15 - 15) + 15);
	}

	/**
	 * Inverse of flatX without the truncation.
	 */
	public double fullX(int pixPosX) {
		return pixPosX * Vx / getWidth() + Tx;
	}

	/**
	 * Inverse of flatY, using the same 15-pixel margins.
	 */
	public double fullY(int pixPosY) {
		return (getHeight() - pixPosY - 15) * Vy
				/ (getHeight() - 15 - 15) + Ty;
	}

	/**
	 * Paints in layers: background, three wavelength rulers, integration shading, spectrum, error,
	 * line marks, the best genome fit, and the model chain, so later layers cover earlier ones.
	 */
	public void paint(Graphics g) {
		g.setColor(getBackground());
		g.fillRect(0, 0, getWidth(), getHeight());
		g.setColor(new Color(0x888888));
		g.drawLine(0, getHeight() - 15, getWidth(), getHeight() - 15); // draw
																		// axis
		double marker = Math.pow(10,
				Math.floor(Math.log10((wave[waveNumMax] - wave[waveNumMin]) / 2
						))); // calculate
																		// wave
																		// ruler
		double minorMarker = marker / 10; // minor markers
		// The first major tick is the first multiple of the spacing at or above the left sample;
		// the loop starts at -1 to add one more tick to its left.
		double markerSpot = Math.ceil(wave[waveNumMin] / marker) * marker; // initial
																			// marker
																			// position
		double markerNum = Math
				.floor((wave[waveNumMax] - markerSpot) / marker);
		for (int i = -1; i < markerNum + 1; i++) // draw ruler and major and
													// minor markers
		{
			g.drawLine(
					(int) ((markerSpot + i * marker - Tx) / Vx * getWidth()),
					getHeight() - 20,
					(int) ((markerSpot + i * marker - Tx) / Vx * getWidth()),
					getHeight() - 5); // major markers
			g.drawString(
					"" + (int) (markerSpot + i * marker),
					(int) ((markerSpot + i * marker - Tx) / Vx * getWidth()) + 2,
					getHeight() - 2); // wave numbers
			for (int j = 1; j < 10; j++) // minor markers
			{
				g.drawLine(
						(int) ((markerSpot + i * marker + j * minorMarker - Tx) / Vx * getWidth()),
						getHeight() - 20,
						(int) ((markerSpot + i * marker + j * minorMarker - Tx) / Vx * getWidth()),
						getHeight() - 15);
			}

		}

		g.drawLine(0, 15, getWidth(), 15); // draw axis

		// Second ruler in the rest frame of qsoShift: wavelengths and the window are divided by
		// 1+qsoShift before the same spacing rule applies.
		marker = Math
				.pow(10,
						Math.floor(Math.log10((wave[waveNumMax] - wave[waveNumMin])
								/ 2 / (qsoShift + 1)))); // calculate
														// wave
														// ruler
		minorMarker = marker / 10; // minor markers
		markerSpot = Math.ceil(wave[waveNumMin] / (qsoShift + 1) / marker)
				* marker; // initial
		// marker
		// position
		markerNum = Math.floor((wave[waveNumMax] / (qsoShift + 1) - markerSpot)
				/ marker);
		for (int i = -1; i < markerNum + 1; i++) // draw ruler and major and
													// minor markers
		{
			g.drawLine(
					(int) ((markerSpot + i * marker - Tx / (qsoShift + 1))
							/ (Vx / (qsoShift + 1)) * getWidth()),
					5,
					(int) ((markerSpot + i * marker - Tx / (qsoShift + 1))
							/ (Vx / (qsoShift + 1)) * getWidth()), 20); // major
																		// markers
			g.drawString(
					"" + (int) (markerSpot + i * marker),
					(int) ((markerSpot + i * marker - Tx / (qsoShift + 1))
							/ (Vx / (qsoShift + 1)) * getWidth()) + 2, 13); // wave
																			// numbers
			for (int j = 1; j < 10; j++) // minor markers
			{
				g.drawLine(
						(int) ((markerSpot + i * marker + j * minorMarker - Tx
								/ (qsoShift + 1))
								/ (Vx / (qsoShift + 1)) * getWidth()),
						15,
						(int) ((markerSpot + i * marker + j * minorMarker - Tx
								/ (qsoShift + 1))
								/ (Vx / (qsoShift + 1)) * getWidth()), 20);
			}

		}

		g.drawLine(0, 35, getWidth(), 35); // draw axis

		// Third ruler, in the rest frame of the current system, drawn between rows 25 and 40.
		marker = Math
				.pow(10,
						Math.floor(Math.log10((wave[waveNumMax] - wave[waveNumMin])
								/ 2 / (sysShift[sysNum] + 1)))); // calculate
																	// wave
																	// ruler
		minorMarker = marker / 10; // minor markers
		markerSpot = Math.ceil(wave[waveNumMin] / (sysShift[sysNum] + 1)
				/ marker)
				* marker; // initial
		// marker
		// position
		markerNum = Math.floor((wave[waveNumMax] / (sysShift[sysNum] + 1) - markerSpot)
				/ marker);
		for (int i = -1; i < markerNum + 1; i++) // draw ruler and major and
													// minor markers
		{
			g.drawLine(
					(int) ((markerSpot + i * marker - Tx / (sysShift[sysNum] + 1))
							/ (Vx / (sysShift[sysNum] + 1)) * getWidth()),
					25,
					(int) ((markerSpot + i * marker - Tx / (sysShift[sysNum] + 1))
							/ (Vx / (sysShift[sysNum] + 1)) * getWidth()), 40); // major
																				// markers
			g.drawString(
					"" + (int) (markerSpot + i * marker),
					(int) ((markerSpot + i * marker - Tx / (sysShift[sysNum] + 1))
							/ (Vx / (sysShift[sysNum] + 1)) * getWidth()) + 2, 33); // wave
																					// numbers
			for (int j = 1; j < 10; j++) // minor markers
			{
				g.drawLine(
						(int) ((markerSpot + i * marker + j * minorMarker - Tx
								/ (sysShift[sysNum] + 1))
								/ (Vx / (sysShift[sysNum] + 1)) * getWidth()),
						35,
						(int) ((markerSpot + i * marker + j * minorMarker - Tx
								/ (sysShift[sysNum] + 1))
								/ (Vx / (sysShift[sysNum] + 1)) * getWidth()),
						40);
			}

		}

		// draw integLine polygon
		if (integLine > -1) {
			// Each sample in the range fills a bar from the previous sample's column to its own,
			// starting from the sample before the range; integWaveFlag is indexed from the range
			// start and needs an entry per sample.
			int flatX = flatX(integWaveMinInd == 0 ? wave[0]
					: wave[integWaveMinInd - 1]);
			int flatY = flatY(integWaveMinInd == 0 ? flux[0]
					: flux[integWaveMinInd - 1]);
			int prevFlatX = 0;
			int prevFlatY = 0;
			for (int i = integWaveMinInd; i <= integWaveMaxInd; i++) {
				prevFlatX = flatX;
				prevFlatY = flatY;

				flatX = flatX(wave[i]);
				flatY = flatY(flux[i]);

				if (integWaveFlag[i - integWaveMinInd] == 0) {
					g.setColor(new Color(0xEEEEB3));
				} else if (integWaveFlag[i - integWaveMinInd] == 1) {
					g.setColor(new Color(0xB3EEB3));
				} else if (integWaveFlag[i - integWaveMinInd] == 2) {
					g.setColor(new Color(0xEEB3B3));
				} else if (integWaveFlag[i - integWaveMinInd] == 3) {
					g.setColor(new Color(0xEEB3EE));
				}
				// Flag 3 fills between the zero-flux row and a flux below zero; the other flags
				// fill from the flux down to the zero row.
				if (integWaveFlag[i - integWaveMinInd] == 3) {
					g.fillRect(prevFlatX, flatY(0) + 1, flatX - prevFlatX,
							flatY - flatY(0) - 1);
				} else {
					g.fillRect(prevFlatX, flatY, flatX - prevFlatX, flatY(0)
							- 1 - flatY);
				}
			}

		}

		// draw spectra
		g.setColor(Color.BLACK);
		// Step plot: a vertical segment to the new level, then a horizontal run to the next
		// sample; the first step has zero length since both points start at waveNumMin.
		for (int i = waveNumMin, flatX = flatX(wave[i]), flatY = flatY(flux[i]), prevFlatX, prevFlatY; i <= waveNumMax; i++) {
			prevFlatX = flatX;
			prevFlatY = flatY;
			flatX = flatX(wave[i]);
			flatY = flatY(flux[i]);
			g.drawLine(prevFlatX, prevFlatY, prevFlatX, flatY);
			g.drawLine(prevFlatX, flatY, flatX, flatY);
		}

		// error plot
		g.setColor(new Color(0x888888));
		// Error spectrum drawn the same way in grey.
		for (int i = waveNumMin, flatX = flatX(wave[i]), flatY = flatY(errflux[i]), prevFlatX, prevFlatY; i <= waveNumMax; i++) {
			prevFlatX = flatX;
			prevFlatY = flatY;
			flatX = flatX(wave[i]);
			flatY = flatY(errflux[i]);
			g.drawLine(prevFlatX, prevFlatY, prevFlatX, flatY);
			g.drawLine(prevFlatX, flatY, flatX, flatY);
		}

		// draw line marks and labels
		Graphics2D g2d = (Graphics2D) g.create();
		g2d.rotate(-Math.PI / 2);
		// Each selected line of each system is marked at its observed wavelength, rest times 1+z
		// of that system, in the system's colour.
		for (int j = 0; j < numSystems; j++) {
			g.setColor(sysColor[j]);
			g2d.setColor(sysColor[j]);
			for (int i = 0; i < totNumLines; i++) {

				if (sysLine[j][i]) {
					int posX = (int) ((lineWave[i] * (1.0 + sysShift[j]) - Tx)
							/ Vx * getWidth());
					g.drawLine(posX, 35, posX, getHeight() - 15);
					g2d.drawString(
							elemName[lineElem[i]]
									+ " "
									+ romanNumerals[lineIon[i]]
									+ (lineEi[i] > 0 ? "*" : "")
									+ String.format(" %1$.3f", lineWave[i]),
							-3 * getHeight() / 5, posX - 1);
				}
			}
		}

		// The hovered line is drawn in amber from row 15; unselected members of its multiplet with
		// a larger lineWave·lineOsc are drawn in grey.
		if (scanLine > -1) {
			int posX = (int) ((lineWave[scanLine]
					* (1.0 + sysShift[sysNum]) - Tx)
					/ Vx * getWidth());
			g.setColor(new Color(0xFFCC00));
			g2d.setColor(new Color(0xFFCC00));
			g.drawLine(posX, 15, posX, getHeight() - 15);
			g2d.drawString(
					elemName[lineElem[scanLine]]
							+ " "
							+ romanNumerals[lineIon[scanLine]]
							+ (lineEi[scanLine] > 0 ? "*" : "")
							+ String.format(" %1$.3f", lineWave[scanLine]),
					-3 * getHeight() / 5, posX - 1);

			// Draw mutliplet lines
			g.setColor(new Color(0xCCCCCC));
			g2d.setColor(new Color(0xCCCCCC));
			for (int m = 0; m < totNumLines; m++) {
				if (lineElem[scanLine] == lineElem[m]
						&& lineIon[scanLine] == lineIon[m]
						&& lineEi[scanLine] == lineEi[m]
						&& lineWave[m] * lineOsc[m] > lineWave[scanLine]
								* lineOsc[scanLine]
						&& m != scanLine && !sysLine[sysNum][m]) {
					posX = (int) ((lineWave[m] * (1.0 + sysShift[sysNum]) - Tx)
							/ Vx * getWidth());
					g.drawLine(posX, 35, posX, getHeight() - 15);
					g2d.drawString(
							elemName[lineElem[m]]
									+ " "
									+ romanNumerals[lineIon[m]]
									+ (lineEi[m] > 0 ? "*" : "")
									+ String.format(" %1$.3f", lineWave[m]),
							-3 * getHeight() / 5, posX - 1);
				}
			}

		}
		// The integration line gets a green mark.
		if (integLine > -1) {
			int posX = (int) ((lineWave[integLine]
					* (1.0 + sysShift[sysNum]) - Tx)
					/ Vx * getWidth());
			g.setColor(new Color(0x00AA00));
			g2d.setColor(new Color(0x00AA00));
			g.drawLine(posX, 35, posX, getHeight() - 15);
			g2d.drawString(
					elemName[lineElem[integLine]]
							+ " "
							+ romanNumerals[lineIon[integLine]]
							+ (lineEi[integLine] > 0 ? "*" : "")
							+ String.format(" %1$.3f", lineWave[integLine]),
					-3 * getHeight() / 5, posX - 1);
		}
		g2d.rotate(Math.PI);
		g2d.dispose();

		// draw fit, this is with genome
		g.setColor(new Color(0xFF8888));
		// Draws the best-ranked genome: a power law from params 0 and 1, then triples of
		// amplitude, velocity centre and width for each Gaussian.
		int n = 1000;
		int flatX = 0;
		int flatY = 0;
		int prevFlatX = 0;
		int prevFlatY = 0;
		if (genome != null) {
			flatY = flatY(
					genome[genomeRank[0]][0]
							* Math.pow(Tx / powerLawFitLamb0, genome[genomeRank[0]][1]));
			// plot power law bit
			for (int i = 1; i < 101; i++) {
				prevFlatX = flatX;
				prevFlatY = flatY;

				flatX = (int) (i / 100.0 * getWidth());
				flatY = flatY(genome[genomeRank[0]][0]
						* Math.pow((Tx + i / 100.0 * Vx) / powerLawFitLamb0,
								genome[genomeRank[0]][1]));
				g.drawLine(prevFlatX, prevFlatY, flatX, flatY);
			}

			// add gaussian parts

			for (int j = 0; j < numGaussModels * belLineFitWave.length; j++) {
				for (int k = 0; k < n; k++) {
					double waveAtPixel = (wave[waveNumMax] - wave[waveNumMin])
							/ (n - 1) * k + wave[waveNumMin];

					double fluxAtPixel = genome[genomeRank[0]][0]
							* Math.pow(waveAtPixel / powerLawFitLamb0,
									genome[genomeRank[0]][1]);

					prevFlatX = flatX;
					prevFlatY = flatY;

					for (int i = 0; i <= j; i++) {
						// Velocity from the relativistic Doppler form c(r²−1)/(r²+1) with c
						// 300000, where r is the wavelength over line times 1+qsoShift; component
						// i uses line i/numGaussModels, giving numGaussModels components per line.
						double vel = 300000.0
								* (waveAtPixel
										/ (belLineFitWave[i / numGaussModels] * (1 + qsoShift)) * (waveAtPixel
										/ (belLineFitWave[i / numGaussModels] * (1 + qsoShift))) - 1)
								/ (waveAtPixel
										/ (belLineFitWave[i / numGaussModels] * (1 + qsoShift)) * (waveAtPixel
										/ (belLineFitWave[i / numGaussModels] * (1 + qsoShift))) + 1);
						// The width value divides the squared offset directly, so it acts as a
						// variance rather than a standard deviation.
						fluxAtPixel += genome[genomeRank[0]][2 + 3 * i + 0]
								* Math.exp(-(vel
										- genome[genomeRank[0]][2 + 3 * i + 1])
										* (vel - genome[genomeRank[0]][2 + 3 * i + 1]) / 2
										/ genome[genomeRank[0]][2 + 3 * i + 2]);
					}
					flatX = flatX(waveAtPixel);
					flatY = flatY(fluxAtPixel);

					 // The first sample of each curve is not joined to the end of the previous
					 // curve.
					 if (k > 0) {
					 g.drawLine(prevFlatX, prevFlatY, flatX, flatY);
					 }
				}
			}
		}

		// draw flat
		Model model = continuum;
		Color hitColor = new Color(0x00AA00);
		Color noHitColor = Color.BLUE;
		
		while (model != null) {

			// Power law: 100 segments across the panel, highlighted only when hit on this panel
			// outside fitPointMode; fit points 0 and 1 follow.
			if (model.modelNum == 0) {
				
				
				flatX = 0;
				flatY = flatY(model.getFluxCum(Tx));
				// plot power law bit
				if (!model.fitPointMode && model.equals(hitModel)
						&& panelFocus == panelNum) {
					g.setColor(hitColor);
				} else {
					g.setColor(noHitColor);
				}
				for (int i = 1; i < 101; i++) {
					prevFlatX = flatX;
					prevFlatY = flatY;

					flatX = (int) (i / 100.0 * getWidth());
					flatY = flatY(model.getFluxCum(Tx + i / 100.0 * Vx));
					g.drawLine(prevFlatX, prevFlatY, flatX, flatY);
				}
				for (int k = 0; k < 2; k++) {
					if (model.equals(hitModel) && k == hitModelPoint
							&& panelFocus == panelNum) {
						g.setColor(hitColor);
					} else {
						g.setColor(noHitColor);
					}
					g.fillOval(flatX(model.fitPointsX[k]) - 3,
							flatY(model.fitPointsY[k]+model.getFluxBase(model.fitPointsX[k])) - 3, 6, 6);
				}
			} else if (model.modelNum == 1) { //Gaussian Fit
				// Breaks at the centre ±1, 3 and 5 sigma give five regions of ten steps each;
				// region j is highlighted when hitRegion equals j−1, so hit regions 0, 1 and 2 are
				// the inner three.
				double[] pointsT = { model.params[3] - 5 * model.params[4],
						model.params[3] - 3 * model.params[4],
						model.params[3] - model.params[4],
						model.params[3] + model.params[4],
						model.params[3] + 3 * model.params[4],
						model.params[3] + 5 * model.params[4] };
				flatX = flatX(pointsT[0]);
				flatY = flatY(model.getFluxCum(pointsT[0]));

				// plot 5 regions
				for (int j = 0; j < 5; j++) {

					// color model
					if (model.hitRegion == j - 1 && !model.fitPointMode
							&& model.equals(hitModel) && panelFocus == panelNum) {
						g.setColor(hitColor);
					} else {
						g.setColor(noHitColor);
					}

					double step = (pointsT[j + 1] - pointsT[j]) / 10;
					for (int i = 0; i < 10; i++) {
						prevFlatX = flatX;
						prevFlatY = flatY;

						flatX = flatX(pointsT[j] + step * i);
						flatY = flatY(model.getFluxCum(pointsT[j] + step * i));
						g.drawLine(prevFlatX, prevFlatY, flatX, flatY);

					}
				}
				// draw model points
				for (int k = 2; k < 5; k++) {
					if (model.equals(hitModel) && k == hitModelPoint
							&& panelFocus == panelNum) {
						g.setColor(hitColor);
					} else {
						g.setColor(noHitColor);
					}
					g.fillOval(flatX(model.fitPointsX[k]) - 3,
							flatY(model.fitPointsY[k]+model.getFluxBase(model.fitPointsX[k])) - 3, 6, 6);
				}
			} else if (model.modelNum == 2) {

				// Breaks at edge params[6] offset by 6 and 2 over slope params[8], and params[7]
				// offset by 2 and 6 over params[9]; they are highlighted like the Gaussian's.
				double[] pointsT = { model.params[6] + 6 / model.params[8],
						model.params[6] + 2 / model.params[8],
						model.params[6] - 2 / model.params[8],
						model.params[7] - 2 / model.params[9],
						model.params[7] + 2 / model.params[9],
						model.params[7] + 6 / model.params[9] };
				flatX = flatX(pointsT[0]);
				flatY = flatY(model.getFluxCum(pointsT[0]));

				// plot 5 regions
				for (int j = 0; j < 5; j++) {

					// color model
					if (model.hitRegion == j - 1 && !model.fitPointMode
							&& model.equals(hitModel) && panelFocus == panelNum) {
						g.setColor(hitColor);
					} else {
						g.setColor(noHitColor);
					}

					double step = (pointsT[j + 1] - pointsT[j]) / 10;
					for (int i = 0; i < 10; i++) {
						prevFlatX = flatX;
						prevFlatY = flatY;

						flatX = flatX(pointsT[j] + step * i);
						flatY = flatY(model.getFluxCum(pointsT[j] + step * i));
						g.drawLine(prevFlatX, prevFlatY, flatX, flatY);

					}
				}
				// draw model points
				if (model.fitPointMode) {
					for (int k = 5; k < 10; k++) {
						if (model.equals(hitModel) && k == hitModelPoint
								&& panelFocus == panelNum) {
							g.setColor(hitColor);
						} else {
							g.setColor(noHitColor);
						}
						g.fillOval(flatX(model.fitPointsX[k]) - 3,
								flatY(model.fitPointsY[k]+model.getFluxBase(model.fitPointsX[k])) - 3, 6, 6);
					}
				}

			} else if (model.modelNum == 3) { // Spline
				// Spline knots start at fit point index 10; each interval between knots is sampled
				// at 101 points, ending on the next knot.
				g.setColor(noHitColor);

				double step = 0.0;
				flatX = flatX(model.fitPointsX[10]);
				flatY = flatY(model.getFluxCum(model.fitPointsX[10]));

				// plot regions
				for (int j = 0; j < model.fitPointsX.length - 10 - 1; j++) {

					step = (model.fitPointsX[10 + j + 1] - model.fitPointsX[10 + j]) / 100;
					for (int i = 0; i < 101; i++) {
						prevFlatX = flatX;
						prevFlatY = flatY;

						flatX = flatX(model.fitPointsX[10 + j] + step * i);
						flatY = flatY(model.getFluxCum(model.fitPointsX[10 + j]
								+ step * i));
						g.drawLine(prevFlatX, prevFlatY, flatX, flatY);
					}
				}
				// draw model points
				for (int k = 10; k < model.fitPointsX.length; k++) {
					if (model.equals(hitModel) && k == hitModelPoint
							&& panelFocus == panelNum) {
						g.setColor(hitColor);
					} else {
						g.setColor(noHitColor);
					}
					g.fillOval(flatX(model.fitPointsX[k]) - 3,
							flatY(model.fitPointsY[k]+model.getFluxBase(model.fitPointsX[k])) - 3, 6, 6);
				}

			}

			model = model.nextModel;
		}

	}

}
