/*
 * Shared harness for the GUI tests. start opens VCut on the event dispatch thread and sets up a
 * temporary directory. spectrum writes synthetic CSV spectra there, and importText loads one
 * through a chooser that answers without a dialog. click and mouse send synthetic events. start
 * must run first, because the other helpers use gui and dir.
 */
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;

import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

// Test helper: starts VCut as VCutGui.main does, answers its file dialogs, writes test spectra
public class VCutTestBase extends Vars {

	static VCutGui gui;
	static File dir;

	static void start() throws Exception {
		dir = Files.createTempDirectory("vcut").toFile();
		// vcutGui, a field inherited from Vars, is read only after main has run on the event
		// thread.
		onEdt(() -> VCutGui.main(new String[0]));
		// A fixed window size keeps plot widths, and so the pixel maths of the tests, the same.
		onEdt(() -> SwingUtilities.getWindowAncestor(vcutGui).setSize(1400, 900));
		gui = vcutGui;
	}

	static void onEdt(Runnable r) throws Exception {
		// invokeAndWait blocks until the Swing thread has run r; calling it from the event thread
		// itself throws an Error.
		SwingUtilities.invokeAndWait(r);
	}

	// the open dialog answers at once with this file
	static void choose(File file) {
		// showOpenDialog returns APPROVE_OPTION without showing anything, and getSelectedFile
		// returns the given file.
		gui.fcrLoadXY = new JFileChooser() {
			public int showOpenDialog(Component parent) {
				return APPROVE_OPTION;
			}

			public File getSelectedFile() {
				return file;
			}
		};
	}

	static void click(AbstractButton button, int modifiers) throws Exception {
		onEdt(() -> {
			// Listeners are called directly with the given modifiers.
			for (java.awt.event.ActionListener l : button.getActionListeners())
				l.actionPerformed(new ActionEvent(button, ActionEvent.ACTION_PERFORMED, button.getActionCommand(), modifiers));
		});
	}

	static void mouse(Component c, int id, double x, int y, int button, int modifiers) throws Exception {
		// x is truncated to int; the event has click count 1 and is not a popup trigger.
		onEdt(() -> c.dispatchEvent(new MouseEvent(c, id, System.currentTimeMillis(), modifiers, (int) x, y, 1, false, button)));
	}

	static double continuumAt(double w) {
		// 2·(w/4500)^-1.5, e.g. 2 at 4500 Å and about 1.708 at 5000 Å.
		return 2 * Math.pow(w / 4500, -1.5);
	}

	// power law, a C IV emission line at z=2 and Gaussian absorption lines (rest wavelength, optical depth) at z=2
	static File spectrum(String name, double[][] lines) throws IOException {
		File f = new File(dir, name);
		FileWriter w = new FileWriter(f);
		w.write("λ (Å), Flux, δFlux\n");
		for (int i = 0; i < 4000; i++) {
			// 4000 pixels 0.45 Å apart, covering 3600 to 5399.55 Å.
			double x = 3600 + i * 0.45, tau = 0;
			for (double[] l : lines) {
				// The velocity offset from the line's observed centre at z=2.
				double v = 299792.458 * (x / (l[0] * 3) - 1);
				tau += l[1] * Math.exp(-v * v / (2 * 40 * 40));
			}
			// Power law plus an emission Gaussian of height 1 at 4647.2 Å with sigma 30 Å,
			// absorbed by exp(-tau).
			double y = (continuumAt(x) + Math.exp(-Math.pow(x - 4647.2, 2) / (2 * 30 * 30))) * Math.exp(-tau);
			w.write(String.format("%.3f, %.6f, %.6f\n", x, y, 0.05));
		}
		w.close();
		return f;
	}

	// a new spectrum replaces the systems and the continuum of the last
	static void importText(File f, String z, String dv) throws Exception {
		// Clears the static state so the import does not keep systems or a continuum from the last
		// spectrum.
		continuum = null;
		numSystems = 0;
		sysNum = 0;
		integLine = -1;
		choose(f);
		onEdt(() -> {
			gui.txtObjName.setText("name=Q1");
			gui.txtQSOShift.setText("z=" + z);
			gui.txtVRes.setText("dv=" + dv);
			gui.mitImport.doClick();
			// validate lays out the panels created by the import, so that their widths are set
			// before the tests compute pixels.
			SwingUtilities.getWindowAncestor(gui).validate();
		});
	}

	static int line(String elem, int ion, double w) {
		for (int l = 0; l < totNumLines; l++)
			if (elemName[lineElem[l]].equals(elem) && lineIon[l] == ion - 1 && Math.abs(lineWave[l] - w) < 0.01) return l;
		throw new AssertionError(elem + ion + " " + w);
	}

	/**
	 * Down masks, for use as the modifiers of mouse events.
	 */
	static final int SHIFT = InputEvent.SHIFT_DOWN_MASK, CTRL = InputEvent.CTRL_DOWN_MASK;
}
