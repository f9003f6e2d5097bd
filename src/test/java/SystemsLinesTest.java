import static org.junit.Assert.*;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class SystemsLinesTest extends VCutTestBase {

	@BeforeClass
	public static void setUp() throws Exception {
		start();
	}

	@Before
	public void load() throws Exception {
		importText(spectrum("q.txt", new double[][]{{1548.19, 1}}), "2", "");
	}

	static void key(int code, boolean pressed) throws Exception {
		onEdt(() -> {
			KeyEvent e = new KeyEvent(gui, pressed ? KeyEvent.KEY_PRESSED : KeyEvent.KEY_RELEASED, 0, 0, code, KeyEvent.CHAR_UNDEFINED);
			if (pressed) gui.keyPressed(e);
			else gui.keyReleased(e);
		});
	}

	// point at line l of the current system in the first flux panel and click it
	static void clickLine(int l, int modifiers) throws Exception {
		// A line appears at its rest wavelength times 1 + z of the current system.
		double x = specPlot[0].flatX(lineWave[l] * (1 + sysShift[sysNum]));
		mouse(specPlot[0], MouseEvent.MOUSE_MOVED, x, 60, MouseEvent.NOBUTTON, 0);
		// The hover sets scanLine, and the click then acts on that line.
		assertEquals(l, scanLine);
		mouse(specPlot[0], MouseEvent.MOUSE_CLICKED, x, 60, MouseEvent.BUTTON1, modifiers);
	}

	@Test
	public void systemsAreAddedChosenLabelledAndRemoved() throws Exception {
		assertEquals(1, sysNum);
		click(gui.btnAddSys, 0);
		assertEquals(3, numSystems);
		assertEquals(2, sysShift[sysNum], 0);
		for (int l = 0; l < totNumLines; l++) assertFalse(sysLine[sysNum][l]);
		click(gui.btnSys[1], 0);
		assertEquals(1, sysNum);
		click(gui.btnAddSys, ActionEvent.SHIFT_MASK); // copies the lines of system 1
		assertEquals(4, numSystems);
		assertArrayEquals(sysLine[1], sysLine[sysNum]);

		// drag in a flux panel shifts the chosen system's redshift
		double x0 = specPlot[0].flatX(4500), x1 = specPlot[0].flatX(4400);
		mouse(specPlot[0], MouseEvent.MOUSE_MOVED, x0, 60, MouseEvent.NOBUTTON, 0);
		mouse(specPlot[0], MouseEvent.MOUSE_DRAGGED, x1, 60, MouseEvent.NOBUTTON, 0);
		// Dragging scales 1 + z by the wavelength ratio of the two pointer positions, starting
		// from z = 2.
		double z = 3 * specPlot[0].fullX((int) x1) / specPlot[0].fullX((int) x0) - 1;
		assertEquals(z, sysShift[sysNum], 1e-9);
		assertEquals("A1  Z=" + String.format("%1$.5f", z), gui.btnSys[sysNum].getText());

		// ordered by redshift; outflow systems within 0.01 of each other share a letter
		sysShift[2] = 2.005;
		sysShift[3] = 2.1;
		onEdt(() -> gui.checkColor());
		assertArrayEquals(new double[]{0, z, 2.005, 2.1}, sysShift, 1e-9);
		assertArrayEquals(new String[]{"i1", "A1", "B1", "C1"}, sysLabel);
		sysShift[1] = 1.997;
		onEdt(() -> gui.checkColor());
		assertArrayEquals(new String[]{"i1", "A1", "A2", "B1"}, sysLabel);

		click(gui.btnSys[0], 0);
		assertEquals(0, sysNum);
		assertTrue(gui.chkIntervening.isSelected());
		onEdt(() -> gui.mitRemoveSys.doClick());
		assertEquals(3, numSystems);
		assertArrayEquals(new String[]{"A1", "A2", "B1"}, sysLabel);
		assertEquals(3, gui.mbrSystem.getComponentCount() - 1);
	}

	@Test
	public void fluxPanelClicksAndKeysMarkLines() throws Exception {
		int si4 = line("Si", 4, 1393.76), si4b = line("Si", 4, 1402.77), si2 = line("Si", 2, 1526.71);
		int si2b = line("Si", 2, 1260.42), si2s = line("Si", 2, 1533.43), si3 = line("Si", 3, 1206.5);
		assertTrue(sysLine[1][si4]);
		clickLine(si4, 0);
		assertFalse(sysLine[1][si4]);
		clickLine(si4, CTRL); // unmarked: marks and cuts
		assertTrue(sysLine[1][si4] && lineCut[si4]);
		clickLine(si4, CTRL); // marked: only the cut
		assertTrue(sysLine[1][si4] && !lineCut[si4]);

		key(KeyEvent.VK_A, true); // the whole element
		clickLine(si4, 0);
		key(KeyEvent.VK_A, false);
		assertFalse(sysLine[1][si4] || sysLine[1][si4b] || sysLine[1][si2] || sysLine[1][si3] || sysLine[1][si2s]);
		key(KeyEvent.VK_S, true); // the ion
		clickLine(si4, 0);
		key(KeyEvent.VK_S, false);
		assertTrue(sysLine[1][si4] && sysLine[1][si4b] && !sysLine[1][si2]);
		clickLine(si2, SHIFT); // the level
		assertTrue(sysLine[1][si2] && sysLine[1][si2b] && !sysLine[1][si2s]);

		// the selection panel follows the clicked line: Si II ground lines by strength 1260, 1304, 1526, 1808
		assertEquals(si2b, gui.linesBtnIndex[0]);
		key(KeyEvent.VK_Z, true); // drops the last marked line
		assertFalse(sysLine[1][si2]);
		assertTrue(sysLine[1][si2b]);
		key(KeyEvent.VK_X, true); // adds the next one in the spectrum
		assertTrue(sysLine[1][si2]);
		key(KeyEvent.VK_X, true); // 1808 Å is outside the spectrum
		assertFalse(sysLine[1][line("Si", 2, 1808.01)]);

		// held Q marks every line at that wavelength in every system
		click(gui.btnAddSys, 0);
		// This z puts Si IV 1393.76 at 4644.57 Å, where C IV 1548.19 of the z = 2 system also lies
		// (1548.19 × 3).
		sysShift[sysNum] = 4644.57 / 1393.76 - 1;
		sysLine[1][line("C", 4, 1548.19)] = false;
		key(KeyEvent.VK_Q, true);
		mouse(specPlot[0], MouseEvent.MOUSE_CLICKED, specPlot[0].flatX(4644.57), 60, MouseEvent.BUTTON1, 0);
		key(KeyEvent.VK_Q, false);
		assertTrue(sysLine[sysNum][si4]);
		// The z = 2 system is index 1 unless the new system sorted before it.
		assertTrue(sysLine[sysNum == 1 ? 2 : 1][line("C", 4, 1548.19)]);
	}

	@Test
	public void templatesAndSelectionPanel() throws Exception {
		click(gui.chkIntervening, 0);
		assertEquals(1, sysExcited[1]);
		for (int l = 0; l < totNumLines; l++)
			assertEquals(lineTemplate[1][l] && lineAlive[l], sysLine[1][l]);
		click(gui.chkOutflow, 0);
		assertEquals(0, sysExcited[1]);
		assertTrue(!sysLine[1][line("O", 6, 1031.91)] && sysLine[1][line("Si", 3, 1206.5)]); // 1031.91 Å is outside the spectrum

		for (javax.swing.JToggleButton b : gui.chkElems) { // every element button has lines to show
			onEdt(() -> b.doClick());
			assertTrue(b.getText(), gui.chkLines.length > 0);
		}
		// binarySearch needs elemsBtnIndex ascending. Its values are atomic number − 1, so 11 is
		// Mg, 13 is Si and 25 is Fe.
		int mg = java.util.Arrays.binarySearch(gui.elemsBtnIndex, 11);
		onEdt(() -> gui.chkElems[mg].doClick());
		assertEquals(2, gui.chkIons.length); // Mg I, Mg II
		assertEquals(line("Mg", 1, 2852.97), gui.linesBtnIndex[0]);

		int si = java.util.Arrays.binarySearch(gui.elemsBtnIndex, 13);
		click(gui.chkElems[si], ActionEvent.SHIFT_MASK); // Si is in use: shift-click drops all its lines
		assertFalse(sysLine[1][line("Si", 4, 1393.76)] || sysLine[1][line("Si", 2, 1526.71)]);
		click(gui.chkElems[si], ActionEvent.SHIFT_MASK);
		assertTrue(sysLine[1][line("Si", 3, 1206.5)] && sysLine[1][line("Si", 2, 1533.43)]);
		assertFalse(sysLine[1][line("Si", 2, 1808.01)]); // outside the spectrum
		click(gui.chkIons[2], ActionEvent.CTRL_MASK); // Si IV in use: ctrl-click cuts it
		assertTrue(lineCut[line("Si", 4, 1393.76)] && lineCut[line("Si", 4, 1402.77)]);
		onEdt(() -> gui.chkIons[0].doClick()); // Si II
		click(gui.chkLevels[1], ActionEvent.SHIFT_MASK); // Si II* in use: drops its lines
		assertFalse(sysLine[1][line("Si", 2, 1533.43)] || sysLine[1][line("Si", 2, 1264.74)]);
		assertTrue(sysLine[1][line("Si", 2, 1526.71)]);
		onEdt(() -> gui.chkLevels[0].doClick());
		onEdt(() -> gui.chkLines[2].doClick()); // 1526.71
		assertFalse(sysLine[1][line("Si", 2, 1526.71)]);

		// Fe II at 384.79 cm^-1 has seven lines: the arrows page through them six at a time
		int fe = java.util.Arrays.binarySearch(gui.elemsBtnIndex, 25);
		onEdt(() -> gui.chkElems[fe].doClick());
		onEdt(() -> gui.chkIons[1].doClick());
		onEdt(() -> gui.chkLevels[1].doClick());
		assertEquals(7, gui.chkLines.length);
		assertSame(gui.chkLines[0], gui.pnlLines.getComponent(0));
		assertFalse(gui.btnLineStronger.isEnabled());
		onEdt(() -> gui.btnLineWeaker.doClick());
		assertSame(gui.chkLines[1], gui.pnlLines.getComponent(0));
		assertFalse(gui.btnLineWeaker.isEnabled());
		onEdt(() -> gui.btnLineStronger.doClick());
		assertSame(gui.chkLines[0], gui.pnlLines.getComponent(0));
	}

	@Test
	public void fluxPanelPansZoomsAndViewSetsPanels() throws Exception {
		FluxPlot p = specPlot[0];
		double tx = p.Tx, vx = p.Vx;
		mouse(p, MouseEvent.MOUSE_DRAGGED, 600, 60, MouseEvent.NOBUTTON, CTRL); // the first drag event anchors
		mouse(p, MouseEvent.MOUSE_DRAGGED, 300, 60, MouseEvent.NOBUTTON, CTRL); // zoom in about the middle
		assertTrue(p.Vx < vx);
		// Zooming keeps the centre of the view fixed.
		assertEquals(tx + vx / 2, p.Tx + p.Vx / 2, 1e-6);
		double zoomed = p.Vx, left = p.Tx;
		mouse(p, MouseEvent.MOUSE_DRAGGED, 200, 60, MouseEvent.NOBUTTON, SHIFT); // pan
		mouse(p, MouseEvent.MOUSE_DRAGGED, 100, 60, MouseEvent.NOBUTTON, SHIFT);
		// A 100-pixel pan moves Tx by 100·Vx/width.
		assertEquals(left + 100 * zoomed / p.getWidth(), p.Tx, 1e-6);
		double vy = p.Vy;
		mouse(p, MouseEvent.MOUSE_DRAGGED, 50, 40, MouseEvent.NOBUTTON, CTRL | SHIFT); // zoom both
		mouse(p, MouseEvent.MOUSE_DRAGGED, 80, 80, MouseEvent.NOBUTTON, CTRL | SHIFT);
		assertTrue(p.Vx < zoomed && p.Vy != vy);

		onEdt(() -> gui.chkViewPanel[0][3].doClick()); // three panels in the first row
		assertEquals(5, numPlots);
		assertEquals(5, specPlot.length);
		assertEquals(5, gui.boxPanelRow[0].getComponentCount()); // three panels, two separators
		onEdt(() -> gui.chkViewPanel[0][1].doClick());
	}
}
