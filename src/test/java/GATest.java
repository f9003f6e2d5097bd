/*
 * Loads a text spectrum once and checks two things. The genetic emission fit, started from its
 * checkbox and stepped by hand through the timer's action, must lower the best chi-square and draw
 * the fit. The bin-offset slider must move the velocity-cut flux by whole bins.
 */
import static org.junit.Assert.*;

import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;

import org.junit.BeforeClass;
import org.junit.Test;

public class GATest extends VCutTestBase {

	@BeforeClass
	public static void setUp() throws Exception {
		start();
		importText(spectrum("q.txt", new double[][]{{1548.19, 2}}), "2", "");
	}

	@Test
	public void gaFitsTheEmissionAndDrawsIt() throws Exception {
		assertSame(gui.box1, gui.chkGARun.getParent());
		onEdt(() -> gui.chkGARun.doClick());
		assertTrue(gui.tmrGA.isRunning());
		onEdt(() -> gui.tmrGA.stop()); // the test steps the timer itself
		double first = 0, last = Double.MAX_VALUE;
		for (int g = 0; g < 40; g++) {
			// Each call runs one timer step, and genomeRank[0] picks the genome ranked first at
			// that step.
			onEdt(() -> gui.actionPerformed(new ActionEvent(gui.tmrGA, ActionEvent.ACTION_PERFORMED, null)));
			double chi = genomeChi[genomeRank[0]];
			if (gener == 7) first = chi; // the first generation fitted with the Gaussians
			if (gener > 7) assertTrue(chi <= last);
			last = chi;
		}
		assertTrue(last < first);

		BufferedImage image = new BufferedImage(specPlot[0].getWidth(), specPlot[0].getHeight(), BufferedImage.TYPE_INT_RGB);
		onEdt(() -> specPlot[0].paint(image.getGraphics()));
		int fitPixels = 0;
		for (int x = 0; x < image.getWidth(); x++)
			for (int y = 0; y < image.getHeight(); y++)
				if ((image.getRGB(x, y) & 0xFFFFFF) == 16746632) fitPixels++;
		assertTrue(fitPixels > image.getWidth());
	}

	@Test
	public void binOffsetShiftsTheVelocityCut() throws Exception {
		assertSame(gui.pnlSelection, gui.sdrBinOffset.getParent());
		lineCut[line("C", 4, 1548.19)] = true;
		onEdt(() -> pnlVCutPlot.sysShifted());
		double[] before = pnlVCutPlot.flx[0].clone();
		onEdt(() -> gui.sdrBinOffset.setValue(1000)); // a whole bin: each pixel moves one bin up
		assertEquals(1, binOffset, 0);
		// Only pixels within 300 km/s are compared, each against its neighbour one bin higher.
		for (int j = 0; j < before.length - 1; j++)
			if (Math.abs(pnlVCutPlot.vel[j]) < 300) assertEquals(before[j], pnlVCutPlot.flx[0][j + 1], 1e-12);
		int j = 0;
		while (pnlVCutPlot.vel[j] < 0) j++;
		assertTrue(before[j] < 0.5 && pnlVCutPlot.flx[0][j] != before[j]); // the line, not a flat stretch, moved
	}
}
