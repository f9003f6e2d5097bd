/*
 * Builds the Swing window for a loaded spectrum: menus to import spectra or a saved analysis,
 * export systems, tables and plots, and pick how many plot panels each row shows, plus a selector
 * of element, ion, level and line buttons. A load handler fills the spectrum, then initialize
 * builds the line tables, a default continuum and, optionally, two starting systems before
 * showPanels lays out the plots. Systems live in parallel arrays (sysLine, sysShift, sysExcited,
 * btnSys, sysColor) indexed by system, with sysNum marking the current one; addSystem, the remove
 * branch and checkColor keep them the same length and sorted by shift. The selector is driven by
 * the four-entry selectedIndex array given to updateSelection, where -1, -2 and -3 request
 * rebuilding a list, repaging lines or recolouring. Key events are redispatched to this panel so
 * the key handlers work whatever has focus.
 */
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.Random;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.Timer;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.filechooser.FileNameExtensionFilter;

public class VCutGui extends Vars implements ActionListener, ChangeListener, FocusListener, KeyListener, KeyEventDispatcher {

	/**
	 * Shared export window reused by the qso_identify export; the other text exports open a fresh
	 * frame each time.
	 */
	JFrame fmeExport;
	/**
	 * chkDoublets and chkUnexcited mirror the type of the selected system and are set when a
	 * system button is clicked.
	 */
	JRadioButtonMenuItem chkDoublets, chkUnexcited, chkExcited, chkMedEnergy;
	JLabel lblObjectName, lblQSOShift;
	JMenuBar mbrMain;
	/**
	 * box0 stacks the top bar and the six plot rows; box1 is the fixed-height top bar with system
	 * buttons and labels.
	 */
	Box box0, box1, box2, box3, box4, box5;
	JMenu mnuSystem, mnuLoad, mnuImport, mnuExport, mnuExport2, mnuView;
	JMenuItem mitRemoveSys, mitLoad, mitExportIDL, mitExportZ, mitLoad2, mitLoad3, mitLoad4, mitLoad5, mitExportIDL2, mitExportPlot, mitExportVCut, mitExportAnalysis;
	JPanel pnlView;
	JLabel[] lblViewRow;
	/**
	 * Indexed [row][button]; the index of the pressed button in a row is the number of plots that
	 * row shows (0 to 3).
	 */
	JToggleButton[][] chkViewPanel;
	JCheckBoxMenuItem chkViewConnected, chkViewAutoScale;
	JTextArea txtImport, txtExport, txtExport2;
	JTextField txtObjName, txtQSOShift, txtVRes, txtImportEmission, txtExportEmission;
	JScrollPane jspImport, jspSystems;
	JMenuItem mitImport, mitImportEmission;
	JLabel lblImportSpectrum;
	JButton btnAddSys;
	Box[] boxPanelRow;
	JSeparator[] sepRows;

	public static void main(String[] args) {
		new VCutGui();
	}

	int pad = 5, maxStrongLines = 10;
	JFileChooser fcrLoadXY;
	JSplitPane spl1, spl2;
	JSpinner sprScanInten;
	JLabel lblIntegLimit;
	JCheckBox chkGARun;
	JButton btnGAMimic;
	Timer tmrGA;
	Box boxVCuts;
	JScrollPane jspVCuts;
	JSlider sdrBinOffset;
	JRadioButton chkOutflow, chkIntervening;
	ButtonGroup btngrpElems, btngrpIons, btngrpLevels;
	Box pnlSelection;
	JPanel pnlElems, pnlIons, pnlLevels, pnlLines;
	JToggleButton[] chkElems, chkIons, chkLevels, chkLines;
	JButton btnLineStronger, btnLineWeaker;
	/**
	 * currentLineSelection is the index of the first line button shown; numLineSelections is how
	 * many line cells one page of pnlLines holds.
	 */
	int currentLineSelection = 0, numLineSelections = 6;
	/**
	 * elemsBtnIndex maps each of the 15 element buttons to an element index used with elemName and
	 * lineElem; ionsBtnIndex and linesBtnIndex are rebuilt by updateSelection and map ion buttons
	 * to ion numbers and line buttons to line indices.
	 */
	int[] elemsBtnIndex = new int[]{0, 1, 5, 6, 7, 9, 10, 11, 12, 13, 14, 15, 17, 19, 25}, ionsBtnIndex, linesBtnIndex;
	/**
	 * Lower-level energies of the level buttons, compared exactly against lineEi and shown in
	 * cm⁻¹.
	 */
	float[] levelsBtnIndex;
	/**
	 * One entry per element button, giving the ion button position that starts pressed when that
	 * element is chosen.
	 */
	int[] preSelectedIon = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}; // 0 = first ion available
	/**
	 * Entries are element button, ion button, level button, and line button or command; -1 in
	 * entries 1 to 3 asks updateSelection to rebuild that list, -2 in entry 3 repages the lines
	 * and -3 recolours all buttons.
	 */
	int[] selectedIndex = new int[]{2, -1, -1, -1}; // blank one to initiate
	/**
	 * For each visible button, whether any of its lines is enabled in the current system; rebuilt
	 * on each -3 pass and read by shift-click and ctrl-click toggles.
	 */
	boolean[] elemUsage, ionUsage, levelUsage, lineUsage;
	JSlider sdrUVal, sdrNVal, sdrZVal;
	JLabel lblUVal, lblNVal, lblZVal;
	String importString = "λ (Å), Flux, δFlux\n";
	String[] fitsFilename;
	JList listFiles;
	/**
	 * True while the A, S or D key is held; cleared in keyReleased.
	 */
	boolean elemKey, ionKey, levelKey;
	float[][][] Ndata;

	/**
	 * Registers itself as vcutGui, resets scan and integration state, builds menus and layout,
	 * creates the IO and GA helpers and shows a maximised frame; plots and selector panes are
	 * attached later by showPanels once a spectrum exists.
	 */
	VCutGui() {
	
		vcutGui = this;

		scanLine = -1;
		scanInten = -3;

		integLine = -1;
		linkLine = -1;
		integWaveMinInd = 0;
		integWaveMaxInd = 0;
		
		whatIsMode = false;
		
		specLoaded = false;

		UVal = 0;
		NVal = 17.5;
		ZVal = 1.;
		exFrac = 0.;

		mbrMain = new JMenuBar();

		// SYSTEM MENU

		mnuSystem = new JMenu("System");

		// Radio group so at most one of Outflow and ISM is checked in the System menu.
		ButtonGroup system = new ButtonGroup();

		mitRemoveSys = new JMenuItem("Remove System");
		mitRemoveSys.addActionListener(this);
		mnuSystem.add(mitRemoveSys);

		chkDoublets = new JRadioButtonMenuItem("Outflow", true);
		chkDoublets.addActionListener(this);
		system.add(chkDoublets);
		mnuSystem.add(chkDoublets);

		chkUnexcited = new JRadioButtonMenuItem("ISM", false);
		chkUnexcited.addActionListener(this);
		system.add(chkUnexcited);
		mnuSystem.add(chkUnexcited);

		chkExcited = new JRadioButtonMenuItem("Excited", false);

		chkMedEnergy = new JRadioButtonMenuItem("High Energy", false);

		mbrMain.add(mnuSystem);	

		// IMPORT MENU

		mnuImport = new JMenu("Import");

		txtImport = new JTextArea("z=\nΔv=\n" + importString, 15, 10);
		jspImport = new JScrollPane(txtImport, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);

		// The name, redshift and resolution fields keep their prefixes; handlers parse the text
		// after fixed offsets of 5, 2 and 3 characters, so the prefix must stay in place.
		txtObjName = new JTextField("name=", 7);
		mnuImport.add(txtObjName);

		txtQSOShift = new JTextField("z=", 10);
		mnuImport.add(txtQSOShift);

		txtVRes = new JTextField("dv=", 9);
		mnuImport.add(txtVRes);

		mitImport = new JMenuItem("Import .txt");
		mitImport.addActionListener(this);
		mnuImport.add(mitImport);

		mitLoad = new JMenuItem("Load SDSS .fits");
		mitLoad.addActionListener(this);
		mnuImport.add(mitLoad);

		mitLoad2 = new JMenuItem("Load esorex .fits");
		mitLoad2.addActionListener(this);
		mnuImport.add(mitLoad2);

		mitLoad3 = new JMenuItem("Load HST:COS .fits");
		mitLoad3.addActionListener(this);
		mnuImport.add(mitLoad3);

		mitLoad4 = new JMenuItem("Load CoAdd .fits");
		mitLoad4.addActionListener(this);
		mnuImport.add(mitLoad4);

		mitLoad5 = new JMenuItem("Load KODIAQ .fits");
		mitLoad5.addActionListener(this);
		mnuImport.add(mitLoad5);

		mnuImport.addSeparator();
		mitImportEmission = new JMenuItem("Import Analysis");
		mitImportEmission.addActionListener(this);
		mnuImport.add(mitImportEmission);

		mbrMain.add(mnuImport);

		//---------------------------------------------------------------------------------------------------------------------

		mnuExport = new JMenu("Export");

		mitExportZ = new JMenuItem("Export Systems");
		mitExportZ.addActionListener(this);
		mnuExport.add(mitExportZ);

		mitExportIDL = new JMenuItem("Export to IDL (qso_identify)");
		mitExportIDL.addActionListener(this);
		mnuExport.add(mitExportIDL);
		
		mitExportIDL2 = new JMenuItem("Export to IDL (col10)");
		mitExportIDL2.addActionListener(this);
		mnuExport.add(mitExportIDL2);

		mitExportPlot = new JMenuItem("Export Plot");
		mitExportPlot.addActionListener(this);
		mnuExport.add(mitExportPlot);
		
		mitExportVCut = new JMenuItem("Export VCut");
		mitExportVCut.addActionListener(this);
		mnuExport.add(mitExportVCut);
		
		mitExportAnalysis = new JMenuItem("Export Analysis");
		mitExportAnalysis.addActionListener(this);
		mnuExport.add(mitExportAnalysis);

		// Gaining focus fills this field with a one-line summary of the current analysis (see
		// focusGained).
		txtExportEmission = new JTextField(12);
		txtExportEmission.addFocusListener(this);
		mnuExport.add(txtExportEmission);

		mbrMain.add(mnuExport);
		
		//---------------------------------------------------------------------------------------------------------------------
		
		fmeExport = new JFrame("Export");
		// This only affects frames created after the call, so it applies to the main VCut frame
		// below but not to fmeExport created just above.
		JFrame.setDefaultLookAndFeelDecorated(true);
		txtExport = new JTextArea();		
		JScrollPane jspTxtExport = new JScrollPane(txtExport, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		fmeExport.add(jspTxtExport);
		
		//---------------------------------------------------------------------------------------------------------------------
		
		mnuView = new JMenu("View");
		
		pnlView = new JPanel();
		// Six rows of five cells: a row label followed by four toggles meaning 0 to 3 plots.
		pnlView.setLayout(new GridLayout(6, 5));
		lblViewRow = new JLabel[6];
		ButtonGroup[] bgPanelRow = new ButtonGroup[6];
		chkViewPanel = new JToggleButton[6][4];
		
		Box boxHead = new Box(BoxLayout.X_AXIS);
		boxHead.add(Box.createHorizontalStrut(3));
		boxHead.add(new JLabel("Row"));
		boxHead.add(Box.createHorizontalStrut(10));
		boxHead.add(new JLabel("Panels"));
		boxHead.add(Box.createHorizontalGlue());
		mnuView.add(boxHead);
		
		for (int i=0; i<6; i++) {
			lblViewRow[i] = new JLabel(" "+(i+1)+" ");
			pnlView.add(lblViewRow[i]);
			
			bgPanelRow[i] = new ButtonGroup();
			
			for (int j=0; j<4; j++) {
				// Rows 0 to 2 start with button 1 pressed and rows 3 to 5 with button 0, giving
				// three rows of one plot each, which is why numPlots starts at 3.
				chkViewPanel[i][j] = new JToggleButton(""+j,(i<3 && j==1 || i>2 && j==0) && j<2);
				chkViewPanel[i][j].setMargin(new Insets(0, 0, 0, 0));
				chkViewPanel[i][j].addActionListener(this);
				bgPanelRow[i].add(chkViewPanel[i][j]);
				pnlView.add(chkViewPanel[i][j]);
			}
		}
		
		// Matches the default toggle selection; updatePanels recomputes it from the toggles.
		numPlots = 3;
		
		mnuView.add(pnlView);
		
		mbrMain.add(mnuView);
		
		//---------------------------------------------------------------------------------------------------------------------

		setLayout(new BorderLayout());

		box0 = new Box(BoxLayout.Y_AXIS); // 0. master vertical Box

		box1 = new Box(BoxLayout.X_AXIS); // 1. top horizontal Box
		// Fixed maximum height keeps the top bar from growing when the window is resized.
		box1.setMaximumSize(new Dimension(10000, 46));

		// Holds one button per system followed by btnAddSys; addSystem and Remove System rebuild
		// it in that order.
		mbrSystem = new Box(BoxLayout.X_AXIS);

		btnAddSys = new JButton("Add System");
		btnAddSys.addActionListener(this);
		mbrSystem.add(btnAddSys);
		
		// Horizontal scroll bar is always shown so any number of system buttons fits in the
		// 46-pixel bar.
		jspSystems = new JScrollPane(mbrSystem, JScrollPane.VERTICAL_SCROLLBAR_NEVER, JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
		jspSystems.setMinimumSize(new Dimension(1, 46));
		jspSystems.setMaximumSize(new Dimension(10000, 46));
		
		box1.add(jspSystems);

		box1.add(Box.createHorizontalStrut(10));

		lblObjectName = new JLabel();
		box1.add(lblObjectName);

		box1.add(Box.createHorizontalStrut(10));

		lblQSOShift = new JLabel();
		box1.add(lblQSOShift);

		lblIntegLimit = new JLabel();
		box1.add(lblIntegLimit);

		chkGARun = new JCheckBox("GA", false);
		chkGARun.addActionListener(this);
		box1.add(chkGARun);

		btnGAMimic = new JButton("Mimic");
		btnGAMimic.addActionListener(this);

		// Fires every 100 ms into actionPerformed, where each tick runs one GA generation; it is
		// started and stopped by the GA checkbox.
		tmrGA = new Timer(100, this);

		box0.add(box1);

		boxPanelRow = new Box[6];
		sepRows = new JSeparator[6];
		
		// Each row gets a hidden separator and an empty horizontal box; updatePanels fills the
		// boxes and shows separators only for non-empty rows.
		for (int i=0; i<6; i++) {
			sepRows[i] = new JSeparator(JSeparator.HORIZONTAL);
			sepRows[i].setMaximumSize(new Dimension(10000, 5));
			sepRows[i].setVisible(false);
			box0.add(sepRows[i]);
	
			boxPanelRow[i] = new Box(BoxLayout.X_AXIS);

			box0.add(boxPanelRow[i]);
		}

		pnlSelection = new Box(BoxLayout.Y_AXIS);

		Box top = new Box(BoxLayout.X_AXIS);
		
		// Keeps Outflow and Intervening exclusive; they mirror chkDoublets and chkUnexcited for
		// the selected system.
		ButtonGroup bg2 = new ButtonGroup();
		
		chkOutflow = new JRadioButton("Outflow", true);
		chkOutflow.addActionListener(this);
		bg2.add(chkOutflow);
		top.add(chkOutflow);
		
		chkIntervening = new JRadioButton("Intervening", false);
		chkIntervening.addActionListener(this);
		bg2.add(chkIntervening);
		top.add(chkIntervening);
		
		top.setMaximumSize(new Dimension(1000,20));
		pnlSelection.add(top);

		pnlElems = new JPanel();
		chkElems = new JToggleButton[elemsBtnIndex.length];
		btngrpElems = new ButtonGroup();
		pnlElems.setLayout(new GridLayout(1, chkElems.length, 0, 0));
		// Element button labels come from elemName via elemsBtnIndex; the button at
		// selectedIndex[0] (position 2) starts pressed.
		for (int i=0; i<chkElems.length; i++) {
			chkElems[i] = new JToggleButton(elemName[elemsBtnIndex[i]], i==selectedIndex[0]);
			chkElems[i].setMargin(new Insets(0, 0, 0, 0));
			chkElems[i].addActionListener(this);
			btngrpElems.add(chkElems[i]);
			pnlElems.add(chkElems[i]);
		}
		pnlElems.setMaximumSize(new Dimension(1000, 20));
		pnlSelection.add(pnlElems);

		// Ion and level panels start empty and are filled by updateSelection once a spectrum is
		// loaded.
		pnlIons = new JPanel();
		pnlIons.setMaximumSize(new Dimension(1000, 20));
		pnlSelection.add(pnlIons);

		pnlLevels = new JPanel();
		pnlLevels.setMaximumSize(new Dimension(1000, 20));
		pnlSelection.add(pnlLevels);

		Box bottom = new Box(BoxLayout.X_AXIS);
		
		// Line buttons are sorted strongest first, so ◀ pages toward stronger lines and ▶ toward
		// weaker ones.
		btnLineStronger = new JButton("◀");
		btnLineStronger.addActionListener(this);
		btnLineStronger.setMargin(new Insets(0, 0, 0, 0));
		btnLineStronger.setMaximumSize(new Dimension(20, 40));
		bottom.add(btnLineStronger);
		
		pnlLines = new JPanel();
		pnlLines.setMaximumSize(new Dimension(960, 40));
		bottom.add(pnlLines);
		
		btnLineWeaker = new JButton("▶");
		btnLineWeaker.addActionListener(this);
		btnLineWeaker.setMargin(new Insets(0, 0, 0, 0));
		btnLineWeaker.setMaximumSize(new Dimension(20, 40));
		bottom.add(btnLineWeaker);
		
		pnlSelection.add(bottom);
		
		pnlSelection.setMaximumSize(new Dimension(1000, 120));

		// Range 0 to 1000 is scaled to a binOffset of 0 to 1 in stateChanged.
		sdrBinOffset = new JSlider(JSlider.HORIZONTAL, 0, 1000, 0);
		sdrBinOffset.addChangeListener(this);
		pnlSelection.add(sdrBinOffset);

		addKeyListener(this);
		// Global dispatcher lets this panel see key events even when another component has focus
		// (see dispatchKeyEvent).
		KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(this);

		ra = 0.;
		dec = 0.;
		qsoShift = 0.;
		vres = 0.;
		objectName = "";
		binOffset = 0.;

		vcutio = new VCutIO();
		vcutga = new VCutGA();

		fcrLoadXY = new JFileChooser();

		rndm = new Random();
		
		topModel = continuum;

		JFrame frame = new JFrame("VCut");
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.setContentPane(this);
		frame.setJMenuBar(mbrMain);
		frame.pack();
		frame.setExtendedState(JFrame.MAXIMIZED_BOTH);
		frame.setVisible(true);

	}

	/**
	 * Called after a spectrum is loaded; the three updateSelection calls build the ion list, then
	 * the level list for ion button 2, then the line list for level 0, each step reading the list
	 * built by the previous one.
	 */
	public void showPanels() {

		updateSelection(selectedIndex);
		selectedIndex[1] = 2;
		updateSelection(selectedIndex);
		selectedIndex[2] = 0;
		updateSelection(selectedIndex);

		panelFocus = 0;
		
    	pnlVCutPlot = new VCutPlot();
    	// The flux-versus-velocity plot is given a fifth of the panel height as its preferred
    	// size.
    	pnlVCutPlot.setPreferredSize(new Dimension(this.getWidth(),this.getHeight()/5));

		// spl1 puts the plot beside the selector; spl2 stacks the plot rows above both; each
		// divider starts at three quarters.
		spl1 = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT,true,pnlVCutPlot,pnlSelection);
		spl2 = new JSplitPane(JSplitPane.VERTICAL_SPLIT,true,box0,spl1);
		add(spl2,BorderLayout.CENTER);
		spl1.setDividerLocation(this.getWidth()*3/4);
		spl2.setDividerLocation(this.getHeight()*3/4);

		updatePanels();
	}

	/**
	 * Runs after every load; initWithSystem is false only for Import Analysis, which brings its
	 * own systems.
	 */
	public void initialize(boolean initWithSystem) {

		loadLines4();
		loadLineTemplate();
		// Fit reference wavelength is the midpoint of the spectrum, e.g. 3800 and 9200 Å give 6500
		// Å.
		powerLawFitLamb0 = (float) ((wave[wave.length - 1] + wave[0]) / 2.);

		// Both flag arrays are sized to the freshly loaded line list; every line starts alive
		// until the next -3 pass checks its range.
		lineCut = new boolean[totNumLines];
		lineAlive = new boolean[totNumLines];
		for (int l = 0; l < totNumLines; l++)
			lineAlive[l] = true;

		// A continuum is only created when none exists, so it persists across loads; its
		// parameters are the wavelength bounds, 0 and maxFlux.
		if (continuum == null) {
			continuum = new Model(null, (wave[wave.length - 1] + wave[0]) / 2.,
					new double[] { wave[0], wave[wave.length - 1], 0, maxFlux });
			continuum.isContinuum = true;
			continuum.modelNum = 0;
		}

		lblQSOShift.setText(String.format("Z=%1$.5f", qsoShift));
		lblObjectName.setText(objectName);
		// Creates system 0 at z=0 with the intervening template and type 1, then system 1 at the
		// QSO redshift; a line is kept only if its observed wavelength lands in the spectrum, e.g.
		// wave 3800 to 9200 at z=0 drops a 1215 Å line.
		if (initWithSystem) {
			addSystem(false);
			sysShift[0] = 0;
			btnSys[0].setText(String.format("Z=%1$.5f",sysShift[0]));
			for (int l = 0; l < totNumLines; l++) {
				if (lineWave[l] >= wave[0]/(1+sysShift[0]) && lineWave[l] <= wave[wave.length - 1]/(1+sysShift[0]))
					sysLine[0][l] = lineTemplate[1][l];
				else
					sysLine[0][l] = false;
			}
			sysExcited[0] = 1;
			// addSystem makes the new system current (sysNum=1) and gives it the current shift,
			// which the next line replaces with qsoShift.
			addSystem(false);
			sysShift[1] = qsoShift;
			btnSys[1].setText(String.format("Z=%1$.5f",sysShift[1]));
		}
		showPanels();
		// Runs after showPanels so the selector exists; the current system gets the outflow
		// template and type 0.
		if (initWithSystem) {
		for (int l = 0; l < totNumLines; l++) {
			if (lineWave[l] >= wave[0]/(1+sysShift[sysNum]) && lineWave[l] <= wave[wave.length - 1]/(1+sysShift[sysNum]))
				sysLine[sysNum][l] = lineTemplate[0][l];
			else
				sysLine[sysNum][l] = false;
		}
		sysExcited[sysNum] = 0;
		}
		// Recolours the selector buttons for the current system's enabled and in-range lines.
		selectedIndex[3] = -3;
		updateSelection(selectedIndex);
	}

	/**
	 * Dispatches on the event source; menu items and fixed buttons are handled first, while
	 * element, ion, level, line and system buttons are only looked up once specLoaded is true.
	 */
	@Override
	public void actionPerformed(ActionEvent ae) {

		int i, j;

		if (ae.getSource() == mitLoad) {

			FileNameExtensionFilter filter = new FileNameExtensionFilter("SDSS DR12 FITS files", "fits");
			fcrLoadXY.setFileFilter(filter);

			// Redshift and resolution fall back to defaults when a field is unparsable, e.g.
			// "z=2.345" gives 2.345 while a bare "z" throws StringIndexOutOfBoundsException and
			// leaves 0.
			qsoShift = 0;
			try {
				qsoShift = Double.parseDouble(txtQSOShift.getText().substring(2));
			} catch (NumberFormatException | StringIndexOutOfBoundsException nfe) {
			}
			vres = 0;
			try {
				vres = Double.parseDouble(txtVRes.getText().substring(3));
			} catch (NumberFormatException | StringIndexOutOfBoundsException nfe) {
			}

			if (fcrLoadXY.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) return;

			try {
				loadFits6(new FileInputStream(fcrLoadXY.getSelectedFile()));
			} catch (IOException ioe) {
				JOptionPane.showMessageDialog(this, ioe.toString());
				return;
			}

			specLoaded = true;
			initialize(true);

		} else if (ae.getSource() == mitLoad2) {

			FileNameExtensionFilter filter = new FileNameExtensionFilter("FITS files", "fit", "fits");
			fcrLoadXY.setFileFilter(filter);

			qsoShift = 0;
			try {
				qsoShift = Double.parseDouble(txtQSOShift.getText().substring(2));
			} catch (NumberFormatException | StringIndexOutOfBoundsException nfe) {
			}
			// This loader falls back to -100 for the resolution when dv= gives no number, unlike
			// the SDSS loader's 0.
			vres = -100;
			try {
				vres = Double.parseDouble(txtVRes.getText().substring(3));
			} catch (NumberFormatException | StringIndexOutOfBoundsException nfe) {
			}

			if (fcrLoadXY.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) return;

			try {
				loadFits4(new FileInputStream(fcrLoadXY.getSelectedFile()));
			} catch (IOException ioe) {
				JOptionPane.showMessageDialog(this, ioe.toString());
				return;
			}

			specLoaded = true;
			initialize(true);

		} else if (ae.getSource() == mitLoad3) {

			FileNameExtensionFilter filter = new FileNameExtensionFilter("FITS files", "fit", "fits");
			fcrLoadXY.setFileFilter(filter);

			qsoShift = 0;
			try {
				qsoShift = Double.parseDouble(txtQSOShift.getText().substring(2));
			} catch (NumberFormatException | StringIndexOutOfBoundsException nfe) {
			}

			vres = 0;
			try {
				vres = Double.parseDouble(txtVRes.getText().substring(3));
			} catch (NumberFormatException | StringIndexOutOfBoundsException nfe) {
			}

			if (fcrLoadXY.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) return;

			try {
				loadFits2(new FileInputStream(fcrLoadXY.getSelectedFile()));
			} catch (IOException ioe) {
				JOptionPane.showMessageDialog(this, ioe.toString());
				return;
			}

			specLoaded = true;
			initialize(true);

		} else if (ae.getSource() == mitLoad4) {

			FileNameExtensionFilter filter = new FileNameExtensionFilter("FITS files", "fit", "fits");
			fcrLoadXY.setFileFilter(filter);

			qsoShift = 0;
			try {
				qsoShift = Double.parseDouble(txtQSOShift.getText().substring(2));
			} catch (NumberFormatException | StringIndexOutOfBoundsException nfe) {
			}
			vres = 0;
			try {
				vres = Double.parseDouble(txtVRes.getText().substring(3));
			} catch (NumberFormatException | StringIndexOutOfBoundsException nfe) {
			}

			if (fcrLoadXY.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) return;

			try {
				loadFits5(new FileInputStream(fcrLoadXY.getSelectedFile()));
			} catch (IOException ioe) {
				JOptionPane.showMessageDialog(this, ioe.toString());
				return;
			}

			// Prefixes the object name with the file name up to its first dot, e.g. "spec.a.fits"
			// becomes "spec: " followed by the name the loader set.
			objectName = fcrLoadXY.getSelectedFile().getName().split("\\.",-1)[0] + ": " + objectName;
			specLoaded = true;
			initialize(true);

		} else if (ae.getSource() == mitLoad5) {

			FileNameExtensionFilter filter = new FileNameExtensionFilter("FITS files", "fits");
			fcrLoadXY.setFileFilter(filter);

			qsoShift = 0;
			try {
				qsoShift = Double.parseDouble(txtQSOShift.getText().substring(2));
			} catch (NumberFormatException | StringIndexOutOfBoundsException nfe) {
			}
			vres = 0;
			try {
				vres = Double.parseDouble(txtVRes.getText().substring(3));
			} catch (NumberFormatException | StringIndexOutOfBoundsException nfe) {
			}

			if (fcrLoadXY.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) return;

			try {
				loadFits7(new FileInputStream(fcrLoadXY.getSelectedFile()));
			} catch (IOException ioe) {
				JOptionPane.showMessageDialog(this, ioe.toString());
				return;
			}

			objectName = fcrLoadXY.getSelectedFile().getName().split("\\.",-1)[0] + ": " + objectName;
			specLoaded = true;
			initialize(true);

		} else if (ae.getSource() == mitImport) {

			FileNameExtensionFilter filter = new FileNameExtensionFilter("Text files (txt)", "txt");
			fcrLoadXY.setFileFilter(filter);

			if (fcrLoadXY.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) return;

			// Each line is trimmed and rejoined with newlines before importXY parses it; filepath
			// records the source for the analysis summary.
			String importText = "";
			String line;
			try {
				BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(fcrLoadXY.getSelectedFile())));
		  		filepath = fcrLoadXY.getSelectedFile().getPath();
				while ((line = br.readLine()) != null) {
					importText += line.trim() + "\n";
				}
				br.close();
			} catch (IOException ioe) {
				JOptionPane.showMessageDialog(this, ioe.toString());
				return;
			}

			vres = -100;
			// Unlike the FITS loaders, qsoShift is not reset first, so an unparsable z= keeps the
			// previous redshift.
			try {
				qsoShift = Double.parseDouble(txtQSOShift.getText().substring(2));
			} catch (NumberFormatException | StringIndexOutOfBoundsException nfe) {
			}
			try {
				vres = Double.parseDouble(txtVRes.getText().substring(3));
			} catch (NumberFormatException | StringIndexOutOfBoundsException nfe) {
			}
			// Text after "name="; Math.min keeps a short field from throwing, so "nam" gives an
			// empty name.
			objectName = txtObjName.getText().substring(Math.min(5, txtObjName.getText().length()));
			importXY(importText);

			specLoaded = true;
			initialize(true);

		} else if (ae.getSource() == mitImportEmission) {			
			
			// Flag is set before loading, and initialize(false) skips the default systems.
			importingEmission = true;

			FileNameExtensionFilter filter = new FileNameExtensionFilter("VCut Analysis FIT files", "fit");
			fcrLoadXY.setFileFilter(filter);

			qsoShift = 0;
			try {
				qsoShift = Double.parseDouble(txtQSOShift.getText().substring(2));
			} catch (NumberFormatException | StringIndexOutOfBoundsException nfe) {
			}
			vres = 0;
			try {
				vres = Double.parseDouble(txtVRes.getText().substring(3));
			} catch (NumberFormatException | StringIndexOutOfBoundsException nfe) {
			}

			if (fcrLoadXY.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) return;

			try {
				loadFits0(new FileInputStream(fcrLoadXY.getSelectedFile()));
			} catch (IOException ioe) {
				JOptionPane.showMessageDialog(this, ioe.toString());
				return;
			}

			specLoaded = true;
			initialize(false);

		} else if (ae.getSource() == btnAddSys) {

			// With shift held the new system copies the current system's lines and type; otherwise
			// it starts with no lines and outflow type.
			addSystem((ae.getModifiers() & ActionEvent.SHIFT_MASK)==ActionEvent.SHIFT_MASK); // shift held
			box1.validate();
			checkColor();
			repaint();

		} else if (ae.getSource() == mitRemoveSys) {

			// Only removes when at least two systems exist; each parallel array is rebuilt without
			// index sysNum, e.g. with three systems and sysNum 1, old systems 0 and 2 remain and
			// sysNum now points at old system 2.
			if (numSystems>1) {

				boolean[][] oldLines = new boolean[numSystems][totNumLines];
				for (i=0; i<numSystems; i++) for (j=0; j<totNumLines; j++) oldLines[i][j] = sysLine[i][j];
				sysLine = new boolean[numSystems-1][totNumLines];
				for (i=0; i<sysNum; i++) for (j=0; j<totNumLines; j++) sysLine[i][j] = oldLines[i][j];
				for (i=sysNum+1; i<numSystems; i++) for (j=0; j<totNumLines; j++) sysLine[i-1][j] = oldLines[i][j];
	
				double[] oldShift = new double[numSystems];
				for (i=0; i<numSystems; i++) oldShift[i] = sysShift[i];
				sysShift = new double[numSystems-1];
				for (i=0; i<sysNum; i++) sysShift[i] = oldShift[i];
				for (i=sysNum+1; i<numSystems; i++) sysShift[i-1] = oldShift[i];
	
				btnSys = new JButton[numSystems-1];
				sysColor = new Color[numSystems-1];
	
				for (i=0; i<numSystems-1; i++) {
					btnSys[i] = new JButton(String.format("Z=%1$.5f",sysShift[i]));
					// Provisional colours; checkColor below recomputes colours and labels for
					// every system.
					sysColor[i] = Color.getHSBColor(2f/3+(float)i/((numSystems-1>2?numSystems-1-1:1)*3),1.0f,0.75f);
					btnSys[i].setForeground(sysColor[i]);
					btnSys[i].addActionListener(this);
				}

				int[] oldExcited = new int[numSystems];
				for (i=0; i<numSystems; i++) oldExcited[i] = sysExcited[i];
				sysExcited = new int[numSystems-1];
				for (i=0; i<sysNum; i++) sysExcited[i] = oldExcited[i];
				for (i=sysNum+1; i<numSystems; i++) sysExcited[i-1] = oldExcited[i];

				numSystems--;
				// If the removed system was last, selection moves to the new last system;
				// otherwise the same index now names the next system.
				sysNum = sysNum==numSystems ? sysNum-1 : sysNum;
				sysColor[sysNum] = new Color(0xFF8800); // orange = selected
				btnSys[sysNum].setForeground(sysColor[sysNum]);

				// Buttons are rebuilt in system order with the Add System button last.
				mbrSystem.removeAll();
		
				for (i=0; i<numSystems; i++) mbrSystem.add(btnSys[i]);
		
				mbrSystem.add(btnAddSys);
	
				checkColor();
				mbrSystem.validate();
			}
			
			repaint();

		} else if (ae.getSource() == mitExportZ) {

			JFrame frame = new JFrame("Export Line Identification");

			JTextArea txtExport = new JTextArea();
			JScrollPane jspTxtExport = new JScrollPane(txtExport, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
			frame.add(jspTxtExport);

			String txtExportStr = "";
			for (i = 0; i < numSystems; i++) {
				// Each system header is "#o" for type 0 or "#i" otherwise, then label and shift to
				// six decimals; each enabled line follows with element, ionisation numeral, an
				// asterisk for excited lower levels and wavelength to three decimals.
				txtExportStr += (i>0?"\n":"")+"#" + (sysExcited[i]==0?"o":"i") + ' ' + sysLabel[i] + '\t' + String.format("%1$.6f\t0\t0",sysShift[i]);
				for (j = 0; j < totNumLines; j++)
					if (sysLine[i][j])
						txtExportStr += "\n" + elemName[lineElem[j]] + ' ' + romanNumerals[lineIon[j]] + (lineEi[j]>0?"*":"") + String.format("\t%1$.3f\t0\t0",lineWave[j]);
			}
			txtExport.setText(txtExportStr);

			frame.setSize(400, 800);
			frame.setVisible(true);

		} else if (ae.getSource() == mitExportIDL) {

			// Five doublets as rest-wavelength pairs; only the first member of each pair (index
			// j*2) is used to find the first doublet whose observed wavelength falls inside the
			// spectrum.
			String[] labels = {"NV 1239","NV 1243","SiIV 1394","SiIV 1403","CIV 1548","CIV 1551","AlIII 1855","AlIII 1863","MgII 2796","MgII 2803"};
			double[] lineRest = {1238.82,1242.8,1393.76,1402.77,1548.2,1550.77,1854.716,1862.789,2795.528,2802.704};
			int runs = sysShift.length;

			String txtExportStr = "";
			if (runs>0) {
				txtExportStr += "e\ny\nn\n";
				// treat sysNum separately as top run
				for (j=0; j<5; j++) {
					double firstLine = lineRest[j*2] * (1 + sysShift[sysNum]);
					if (firstLine > wave[0] && firstLine < wave[wave.length-1]) {
						txtExportStr += firstLine + "\ny\n" + (j+1) + "\ny\n";
						j = 5; // break
					}
				}
				// Remaining outflow systems follow from the highest index down; intervening
				// systems and the already written current system are skipped.
				for (i=runs-1; i>=0; i--) if (sysExcited[i]==0 && i!=sysNum) {
					txtExportStr += "e\ny\nn\n";
					for (j=0; j<5; j++) {
						double firstLine = lineRest[j*2] * (1 + sysShift[i]);
						if (firstLine > wave[0] && firstLine < wave[wave.length-1]) {
							txtExportStr += firstLine + "\ny\n" + (j+1) + "\ny\n";
							j = 5; // break
						}
					}
				}
				txtExportStr += "e\nn\n";
			}
			txtExport.setText(txtExportStr);

			fmeExport.setBounds(100, 100, 200, 400);
			fmeExport.setVisible(true);

		} else if (ae.getSource() == mitExportIDL2) {

			JFrame frame = new JFrame("Export Normalized Spectrum");

			JTextArea txtExport = new JTextArea();
			JScrollPane jspTxtExport = new JScrollPane(txtExport, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
			frame.add(jspTxtExport);

			String txtExportStr = "rest_wave\tflux\tnorm_flux\teflux\tnorm_eflux\temission_model\n";
			// Rest wavelength divides by 1+qsoShift; the normalised columns divide flux and error
			// by the continuum model's total flux at that wavelength.
			for (i = 0; i < wave.length; i++)
				txtExportStr += String.format("%1$.3f\t%2$.5G\t%3$.5G\t%4$.5G\t%5$.5G\t%6$.5G\n",wave[i]/(qsoShift+1),flux[i],flux[i]/continuum.getFluxTotal(wave[i]),errflux[i],errflux[i]/continuum.getFluxTotal(wave[i]),continuum.getFluxTotal(wave[i]));
			txtExport.setText(txtExportStr);

			frame.setSize(400, 800);
			frame.setVisible(true);			
		
		} else if (ae.getSource() == mitExportPlot) {

			// The string built by vcutio is written as-is to the chosen file; no extension is
			// added.
			String output = vcutio.makeMaxPlot();

			JFileChooser fcrSavePS = new JFileChooser();

			FileNameExtensionFilter psFilter = new FileNameExtensionFilter("PS files", "ps");
			fcrSavePS.setFileFilter(psFilter);

			if (fcrSavePS.showSaveDialog(this) != JFileChooser.APPROVE_OPTION) return;

			try {
				BufferedWriter buffer = new BufferedWriter(new OutputStreamWriter((new FileOutputStream(fcrSavePS.getSelectedFile()))));
				buffer.write(output, 0, output.length());
				buffer.close();
			} catch (IOException ioe) {
				JOptionPane.showMessageDialog(this, ioe.toString());
			}
			
		} else if (ae.getSource() == mitExportVCut) {

			String output = vcutio.makeVCut();

			JFileChooser fcrSavePS = new JFileChooser();

			FileNameExtensionFilter psFilter = new FileNameExtensionFilter("PS files", "ps");
			fcrSavePS.setFileFilter(psFilter);

			if (fcrSavePS.showSaveDialog(this) != JFileChooser.APPROVE_OPTION) return;

			try {
				BufferedWriter buffer = new BufferedWriter(new OutputStreamWriter((new FileOutputStream(fcrSavePS.getSelectedFile()))));
				buffer.write(output, 0, output.length());
				buffer.close();
			} catch (IOException ioe) {
				JOptionPane.showMessageDialog(this, ioe.toString());
			}
			
		} else if (ae.getSource() == mitExportAnalysis) {

			JFileChooser fcrSaveAnalysis = new JFileChooser();

			FileNameExtensionFilter analysisFilter = new FileNameExtensionFilter("VCut Analysis FIT files", "fit");
			fcrSaveAnalysis.setFileFilter(analysisFilter);

			if (fcrSaveAnalysis.showSaveDialog(this) != JFileChooser.APPROVE_OPTION) return;

			try {
				// Binary analysis output is written by saveFits under the same .fit filter that
				// Import Analysis opens.
				DataOutputStream dos = new DataOutputStream(new FileOutputStream(fcrSaveAnalysis.getSelectedFile()));
				vcutio.saveFits(dos);
				dos.close();
			} catch (IOException ioe) {
				JOptionPane.showMessageDialog(this, ioe.toString());
			}

		} else if (ae.getSource() == chkOutflow) {

			// Resets the current system to the outflow template for lines that land in the
			// spectrum at its shift, marks it type 0 and recolours the selector.
			for (i = 0; i < totNumLines; i++) {
				if (lineWave[i] >= wave[0]/(1+sysShift[sysNum]) && lineWave[i] <= wave[wave.length - 1]/(1+sysShift[sysNum]))
					sysLine[sysNum][i] = lineTemplate[0][i];
				else
					sysLine[sysNum][i] = false;
			}
			sysExcited[sysNum] = 0;
			selectedIndex[3] = -3;
			updateSelection(selectedIndex);

			repaint();

		} else if (ae.getSource() == chkIntervening) {

			// Same as Outflow but with template 1 and type 1.
			for (i = 0; i < totNumLines; i++) {
				if (lineWave[i] >= wave[0]/(1+sysShift[sysNum]) && lineWave[i] <= wave[wave.length - 1]/(1+sysShift[sysNum]))
					sysLine[sysNum][i] = lineTemplate[1][i];
				else
					sysLine[sysNum][i] = false;
			}
			sysExcited[sysNum] = 1;
			selectedIndex[3] = -3;
			updateSelection(selectedIndex);

			repaint();

		} else if (ae.getSource() == btnLineStronger) {

			// Moves the page by one button; the -2 pass clamps it into range and updates the
			// arrows.
			currentLineSelection--;
			selectedIndex[3] = -2;
			updateSelection(selectedIndex);
			
		} else if (ae.getSource() == btnLineWeaker) {

			currentLineSelection++;
			selectedIndex[3] = -2;
			updateSelection(selectedIndex);
			
		} else if (ae.getSource() == chkGARun) {

			if (chkGARun.isSelected()) {
				// A fresh generation is initialised each time the checkbox is turned on;
				// unchecking only stops the timer.
				vcutga.initGener();
				tmrGA.start();
			} else {
				tmrGA.stop();
			}

		} else if (ae.getSource() == btnGAMimic) {

		} else if (ae.getSource() == tmrGA) {

			// One generation per tick, then every plot is repainted to show it.
			vcutga.stepGener();
			for (i = 0; i < numPlots; i++)
				specPlot[i].repaint();

		} else if (specLoaded) { // the line and system buttons are made with the spectrum
			
			boolean actionPerformed = false, update = false;
			
			for (i=0; i<chkElems.length; i++) if (ae.getSource()==chkElems[i]) {
				
				// shift-click toggles line use, control-click toggles line cut
				boolean toggledParam = (ae.getModifiers() & ActionEvent.SHIFT_MASK)==ActionEvent.SHIFT_MASK;
				boolean toggledCutParam = (ae.getModifiers() & ActionEvent.CTRL_MASK)==ActionEvent.CTRL_MASK;
				
				if (toggledParam) for (j=0; j<totNumLines; j++) if (elemsBtnIndex[i]==lineElem[j] && lineWave[j]*(1+sysShift[sysNum]) >= wave[0] &&
						lineWave[j]*(1+sysShift[sysNum]) <= wave[nMax-1]) sysLine[sysNum][j] = !elemUsage[i];
				
				// Ctrl-click sets lineCut on the element's in-range lines to the element's usage
				// flag as it was before this click.
				if (toggledCutParam) for (j=0; j<totNumLines; j++) if (elemsBtnIndex[i]==lineElem[j] && lineWave[j]*(1+sysShift[sysNum]) >= wave[0] &&
						lineWave[j]*(1+sysShift[sysNum]) <= wave[nMax-1]) lineCut[j] = elemUsage[i];
				
				// Cascade of calls: rebuild ions, preselect the element's ion, rebuild levels,
				// pick level 0 (lowest energy after sorting), rebuild lines, then recolour; each
				// step needs the arrays filled by the one before.
				selectedIndex[0] = i;
				
				selectedIndex[1] = -1;
				selectedIndex[2] = -1;
				selectedIndex[3] = -1;
				updateSelection(selectedIndex);
				
				selectedIndex[1] = preSelectedIon[selectedIndex[0]]; // preselect ion
				selectedIndex[2] = -1;
				updateSelection(selectedIndex);
				
				selectedIndex[2] = 0; // preselect level - ground state
				selectedIndex[3] = -1;
				updateSelection(selectedIndex);
				
				selectedIndex[3] = -3;
				updateSelection(selectedIndex);
				
				update = true;
				break;
			}
	
			for (i=0; i<chkIons.length; i++) if (ae.getSource()==chkIons[i]) {
				
				boolean toggledParam = (ae.getModifiers() & ActionEvent.SHIFT_MASK)==ActionEvent.SHIFT_MASK;
				boolean toggledCutParam = (ae.getModifiers() & ActionEvent.CTRL_MASK)==ActionEvent.CTRL_MASK;
				
				// Same toggles as the element buttons, restricted to the chosen element and this
				// ion.
				if (toggledParam) for (j=0; j<totNumLines; j++) if (elemsBtnIndex[selectedIndex[0]]==lineElem[j] && ionsBtnIndex[i]==lineIon[j] &&
						lineWave[j]*(1+sysShift[sysNum]) >= wave[0] && lineWave[j]*(1+sysShift[sysNum]) <= wave[nMax-1])
						sysLine[sysNum][j] = !ionUsage[i];
				
				if (toggledCutParam) for (j=0; j<totNumLines; j++) if (elemsBtnIndex[selectedIndex[0]]==lineElem[j] && ionsBtnIndex[i]==lineIon[j] &&
						lineWave[j]*(1+sysShift[sysNum]) >= wave[0] && lineWave[j]*(1+sysShift[sysNum]) <= wave[nMax-1])
						lineCut[j] = ionUsage[i];
				
				selectedIndex[1] = i;
				
				selectedIndex[2] = -1;
				selectedIndex[3] = -1;
				updateSelection(selectedIndex);
				
				selectedIndex[2] = 0; // preselect level - ground state
				selectedIndex[3] = -1;
				updateSelection(selectedIndex);
				
				selectedIndex[3] = -3;
				updateSelection(selectedIndex);
				
				update = true;
				break;
			}
	
			for (i=0; i<chkLevels.length; i++) if (ae.getSource()==chkLevels[i]) {
				
				boolean toggledParam = (ae.getModifiers() & ActionEvent.SHIFT_MASK)==ActionEvent.SHIFT_MASK;
				boolean toggledCutParam = (ae.getModifiers() & ActionEvent.CTRL_MASK)==ActionEvent.CTRL_MASK;
				
				// Same toggles restricted to the chosen element, ion and this level energy.
				if (toggledParam) for (j=0; j<totNumLines; j++) if (elemsBtnIndex[selectedIndex[0]]==lineElem[j] && ionsBtnIndex[selectedIndex[1]]==lineIon[j] &&
						levelsBtnIndex[i]==lineEi[j] && lineWave[j]*(1+sysShift[sysNum]) >= wave[0] && lineWave[j]*(1+sysShift[sysNum]) <= wave[nMax-1])
						sysLine[sysNum][j] = !levelUsage[i];
				
				if (toggledCutParam) for (j=0; j<totNumLines; j++) if (elemsBtnIndex[selectedIndex[0]]==lineElem[j] && ionsBtnIndex[selectedIndex[1]]==lineIon[j] &&
						levelsBtnIndex[i]==lineEi[j] && lineWave[j]*(1+sysShift[sysNum]) >= wave[0] && lineWave[j]*(1+sysShift[sysNum]) <= wave[nMax-1])
						lineCut[j] = levelUsage[i];
				
				selectedIndex[2] = i;
				selectedIndex[3] = -1;
				updateSelection(selectedIndex);
				
				selectedIndex[3] = -3;
				updateSelection(selectedIndex);
				
				update = true;
				break;
			}
			
			for (i=0; i<chkLines.length; i++) if (ae.getSource()==chkLines[i]) {
				
				boolean toggledCutParam = (ae.getModifiers() & ActionEvent.CTRL_MASK)==ActionEvent.CTRL_MASK;
				
				// The toggle has already flipped but sysLine still holds the old state, so lineCut
				// becomes the button's new state; the update below then copies that state into
				// sysLine.
				if (toggledCutParam) lineCut[linesBtnIndex[i]] = !sysLine[sysNum][linesBtnIndex[i]];
				
				selectedIndex[3] = i;
				updateSelection(selectedIndex);
				
				update = true;
				break;
			}
			// Selecting a system syncs both radio pairs to its type; types other than 0 and 1
			// leave them as they were.
			for (i=0; i<btnSys.length; i++) {
				if (ae.getSource()==btnSys[i]) {
					actionPerformed = true;
					sysNum = i;
					if (sysExcited[sysNum]==0) { chkDoublets.setSelected(true); chkOutflow.setSelected(true); }
					else if (sysExcited[sysNum]==1) { chkUnexcited.setSelected(true); chkIntervening.setSelected(true); }
				}
			}
			if (actionPerformed) {
				for (i=0; i<numSystems; i++) {
					sysColor[i] = Color.getHSBColor(2f/3+(float)i/((numSystems>2?numSystems-1:1)*3),1.0f,0.75f);
					btnSys[i].setForeground(sysColor[i]);
				}
				sysColor[sysNum] = new Color(0xFF8800); // orange = selected
				btnSys[sysNum].setForeground(sysColor[sysNum]);
				checkColor();
				repaint();
			} else if (update) {
				repaint();
				pnlVCutPlot.sysShifted();
			} else { // !update
				updatePanels();
			}
		}
		
	}

	@Override
	public void stateChanged(ChangeEvent ce) {
		// Slider value 250 gives a bin offset of 0.25.
		binOffset = sdrBinOffset.getValue() / 1000.;
		pnlVCutPlot.sysShifted();
	}

	@Override
	public void focusGained(FocusEvent e) {
		
		int i, j;
		
		// Builds a tab-separated summary: description, name, z to 7 decimals, resolution and file
		// path; then "sys,type,shift" and each enabled line per system; then each emission model
		// after the continuum.
		if (continuum == null) return; // nothing loaded yet

		// write fit and var lines to txtExportEmission
		String txtExport = description + '\t' + objectName + String.format(",%1$.7f,%2$.3f,%3$s",qsoShift,vres,filepath);
		for (i=0; i<numSystems; i++) {
			txtExport += String.format("\tsys,%1$d,%2$.5f",sysExcited[i],sysShift[i]);
			for (j=0; j<totNumLines; j++) if (sysLine[i][j]) {
				txtExport += String.format("\t%1$-2s%2$2d %3$s-%4$s",elemName[lineElem[j]],lineIon[j]+1,lineConfi[j],lineConff[j]);
			}
		}
		txtExport += "\tEmission:";
		Model mdl = continuum;
		// The continuum itself is skipped because the loop advances before writing; parameters are
		// read from fixed slots per model type (p 0-1, g 2-4, l 5-9) and spline points from index
		// 10 on.
		while (mdl.nextModel != null) {
			mdl = mdl.nextModel;
			if (mdl.modelNum == 0) txtExport += String.format("\tp%1$.4G,%2$.4G",mdl.params[0],mdl.params[1]);
			else if (mdl.modelNum == 1) txtExport += String.format("\tg%1$.4G,%2$.8G,%3$.4G",mdl.params[2],mdl.params[3],mdl.params[4]);
			else if (mdl.modelNum == 2) txtExport += String.format("\tl%1$.4G,%2$.8G,%3$.8G,%4$.4G,%5$.4G",mdl.params[5],mdl.params[6],mdl.params[7],mdl.params[8],mdl.params[9]);
			else if (mdl.modelNum == 3) {
				txtExport += "\tc" + mdl.numSplinePoints;
				for (j=0; j<mdl.numSplinePoints; j++) txtExport += String.format(" %1$.8G,%2$.4G",mdl.fitPointsX[10+j],mdl.fitPointsY[10+j]);
			}
		}
		txtExportEmission.setText(txtExport);
		
	}

	@Override
	public void focusLost(FocusEvent e) {
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent e) {

		// Every key event is sent to this panel as well, and returning false lets normal dispatch
		// deliver it to the focused component too.
		KeyboardFocusManager.getCurrentKeyboardFocusManager().redispatchEvent(this, e);
		return false;
	}

	@Override
	public void keyPressed(KeyEvent e) {

		int i;

		// Q holds whatIsMode on only while the key is down.
		if (e.getKeyCode() == KeyEvent.VK_Q)
			whatIsMode = true;

		if (e.getKeyCode() == KeyEvent.VK_A)
			elemKey = true;
		if (e.getKeyCode() == KeyEvent.VK_S)
			ionKey = true;
		if (e.getKeyCode() == KeyEvent.VK_D)
			levelKey = true;

		if (e.getKeyCode() == KeyEvent.VK_Z) {
			// The loop keeps overwriting the index, so it ends at the highest-index (weakest)
			// enabled in-range line, e.g. with buttons 0, 1 and 2 enabled it disables button 2.
			int firstInd = -1;
			for (i=0; i<chkLines.length; i++) if (sysLine[sysNum][linesBtnIndex[i]] && lineWave[linesBtnIndex[i]]*(1+sysShift[sysNum]) >= wave[0] &&
				lineWave[linesBtnIndex[i]]*(1+sysShift[sysNum]) <= wave[nMax-1]) firstInd = i;
			if (firstInd > -1) {
				
				sysLine[sysNum][linesBtnIndex[firstInd]] = false;
				chkLines[firstInd].setSelected(false);
				
				selectedIndex[3] = firstInd;
				updateSelection(selectedIndex);
			}
		} else if (e.getKeyCode() == KeyEvent.VK_X) {
			boolean brk = false;
			// Finds the last enabled in-range line, then steps forward to the next in-range button
			// and enables it; with none enabled the search starts at button 0, and it stops after
			// one.
			int lastInd = -1;
			for (i=0; i<chkLines.length; i++) if (sysLine[sysNum][linesBtnIndex[i]] && lineWave[linesBtnIndex[i]]*(1+sysShift[sysNum]) >= wave[0] &&
				lineWave[linesBtnIndex[i]]*(1+sysShift[sysNum]) <= wave[nMax-1]) lastInd = i;
			for (i=lastInd; i<chkLines.length-1 && !brk;) {
				// Pre-increment moves to the candidate before the range test, so the starting
				// button itself is never rechecked.
				if (lineWave[linesBtnIndex[++i]]*(1+sysShift[sysNum]) >= wave[0] &&
					lineWave[linesBtnIndex[i]]*(1+sysShift[sysNum]) <= wave[nMax-1]) {
					
					brk = true;
					sysLine[sysNum][linesBtnIndex[i]] = true;
					chkLines[i].setSelected(true);
					
					selectedIndex[3] = i;
					updateSelection(selectedIndex);
				}
			}
		}
	}

	@Override
	public void keyReleased(KeyEvent e) {

		if (e.getKeyCode() == KeyEvent.VK_Q)
			whatIsMode = false;

		if (e.getKeyCode() == KeyEvent.VK_A) {
			elemKey = false;
		}
		if (e.getKeyCode() == KeyEvent.VK_S) {
			ionKey = false;
		}
		if (e.getKeyCode() == KeyEvent.VK_D) {
			levelKey = false;
		}
	}

	@Override
	public void keyTyped(KeyEvent e) {
	}

	/**
	 * The pressed toggle's index in each row is that row's plot count, e.g. rows pressing
	 * 1,1,1,0,0,0 give three plots numbered 0 to 2; every FluxPlot is recreated with its
	 * sequential index.
	 */
	void updatePanels() {
		
		int i,j;
		
		numPlots = 0;
		int[] numPlotsPerRow = new int[6];
		for (i=0; i<6; i++) {
			for (j=0; j<4; j++) {
				if (chkViewPanel[i][j].isSelected()) {
					numPlotsPerRow[i] = j;
				}
			}
			numPlots+=numPlotsPerRow[i];
		}
		
		specPlot = new FluxPlot[numPlots];
			
		int count = 0;
		for (i=0; i<6; i++) {
			
			boxPanelRow[i].removeAll();
			
			if (numPlotsPerRow[i]==0) {
				// Empty rows collapse to zero size and hide their separator so they take no space
				// in box0.
				boxPanelRow[i].setMaximumSize(new Dimension(0,0));
				sepRows[i].setVisible(false);
			} else {
				boxPanelRow[i].setMaximumSize(new Dimension(10000,1000));
				sepRows[i].setVisible(true);
			}
			
			for (j=0; j<numPlotsPerRow[i]; j++) {				
		
				JSeparator jspl = new JSeparator(JSeparator.VERTICAL);
				jspl.setMaximumSize(new Dimension(5,1000));
				// Vertical separators go only between plots, not before the first.
				if (j>0) boxPanelRow[i].add(jspl);
				
				specPlot[count] = new FluxPlot(count);
				boxPanelRow[i].add(specPlot[count]);
				
				count++;
			}
		}
		
		validate();
		
	}
	
	/**
	 * Acts on the first entry of selectedIndex that holds a command: -3 recolours, -1 in entries
	 * 1, 2 or 3 rebuilds ions, levels or lines, -2 repages lines, and a line index copies that
	 * button into sysLine.
	 */
	void updateSelection(int[] selectedIndex) {
		
		Vector<Integer> vecIns = new Vector<Integer>();
		Vector<Float> vecEis = new Vector<Float>();
		Vector<Integer> vecLines = new Vector<Integer>();
		
		Color lightGreen = new Color(0x009900), black = Color.BLACK, darkRed = new Color(0x990000);

		int i, j, cells;
		
		// Recomputes lineAlive for every line at the current shift and, per visible button,
		// whether any line under it is enabled or in range; dark red means none in range, green
		// means some enabled, black otherwise.
		if (selectedIndex[3]==-3) { // reinitialize

			elemUsage = new boolean[chkElems.length];
			boolean[] elemAlive = new boolean[chkElems.length];
			ionUsage = new boolean[chkIons.length];
			boolean[] ionAlive = new boolean[chkIons.length];
			levelUsage = new boolean[chkLevels.length];
			boolean[] levelAlive = new boolean[chkLevels.length];
			lineUsage = new boolean[chkLines.length];
			boolean[] lineAlive2 = new boolean[chkLines.length];

			for (i=0; i<totNumLines; i++) {
				
				if (lineWave[i]*(1+sysShift[sysNum]) >= wave[0] && lineWave[i]*(1+sysShift[sysNum]) <= wave[nMax-1]) lineAlive[i] = true;
				else lineAlive[i] = false;
				
				// Lines outside the spectrum are switched off here, so each recolour also prunes
				// the current system's line set.
				if (!lineAlive[i]) sysLine[sysNum][i] = false; // blocks line use
				
				for (j=0; j<chkElems.length; j++) if (elemsBtnIndex[j]==lineElem[i]) {
					if (sysLine[sysNum][i]) elemUsage[j] = true;
					if (lineAlive[i]) elemAlive[j] = true;
				}
				if (elemsBtnIndex[selectedIndex[0]]==lineElem[i]) for (j=0; j<chkIons.length; j++) if (ionsBtnIndex[j]==lineIon[i]) {
					if (sysLine[sysNum][i]) ionUsage[j] = true;
					if (lineAlive[i]) ionAlive[j] = true;
				}
				if (elemsBtnIndex[selectedIndex[0]]==lineElem[i] && ionsBtnIndex[selectedIndex[1]]==lineIon[i]) for (j=0; j<chkLevels.length; j++) if (levelsBtnIndex[j]==lineEi[i]) {
					if (sysLine[sysNum][i]) levelUsage[j] = true;
					if (lineAlive[i]) levelAlive[j] = true;
				}
				if (elemsBtnIndex[selectedIndex[0]]==lineElem[i] && ionsBtnIndex[selectedIndex[1]]==lineIon[i] &&
						levelsBtnIndex[selectedIndex[2]]==lineEi[i]) for (j=0; j<chkLines.length; j++) if (linesBtnIndex[j]==i) {
					if (sysLine[sysNum][i]) lineUsage[j] = true;
					if (lineAlive[i]) lineAlive2[j] = true;
				}
			}

			for (i=0; i<chkElems.length; i++) {
				if (!elemAlive[i]) chkElems[i].setForeground(darkRed);
				else if (elemUsage[i]) chkElems[i].setForeground(lightGreen);
				else chkElems[i].setForeground(black);
			}
			for (i=0; i<chkIons.length; i++) {
				if (!ionAlive[i]) chkIons[i].setForeground(darkRed);
				else if (ionUsage[i]) chkIons[i].setForeground(lightGreen);
				else chkIons[i].setForeground(black);
			}
			for (i=0; i<chkLevels.length; i++) {
				if (!levelAlive[i]) chkLevels[i].setForeground(darkRed);
				else if (levelUsage[i]) chkLevels[i].setForeground(lightGreen);
				else chkLevels[i].setForeground(black);
			}
			for (i=0; i<chkLines.length; i++) {
				if (!lineAlive2[i]) chkLines[i].setForeground(darkRed);
				else if (lineUsage[i]) chkLines[i].setForeground(lightGreen);
				else chkLines[i].setForeground(black);
			}

			pnlSelection.validate();
			pnlSelection.repaint();
			
			return;
		}

		if (selectedIndex[1]==-1) {

			int prevIon = -1;
			// Relies on the line list being ordered by element and, within an element, grouping
			// each ion's lines together; the loop stops at the first line of a later element.
			for (i=0; i<totNumLines; i++) {
				if (lineElem[i]==elemsBtnIndex[selectedIndex[0]]) {
					if (lineIon[i]!=prevIon) {
						prevIon = lineIon[i];
						vecIns.add(lineIon[i]);
					}
				} else if (lineElem[i] > elemsBtnIndex[selectedIndex[0]]) break;
			}

			pnlIons.removeAll();

			chkIons = new JToggleButton[vecIns.size()];
			ionsBtnIndex = new int[chkIons.length];
			pnlIons.setLayout(new GridLayout(1, chkIons.length, 0, 0));
			btngrpIons = new ButtonGroup();
			for (j=0; j<chkIons.length; j++) {
				ionsBtnIndex[j] = vecIns.get(j);
				chkIons[j] = new JToggleButton(romanNumerals[ionsBtnIndex[j]], j==preSelectedIon[selectedIndex[0]]);
				chkIons[j].setMargin(new Insets(0, 0, 0, 0));
				chkIons[j].addActionListener(this);
				btngrpIons.add(chkIons[j]);
				pnlIons.add(chkIons[j]);
			}
			
			cells = chkIons.length;
			// An element with no ions still gets one blank cell so the panel keeps its height.
			while (cells<1) { pnlIons.add(new Box(BoxLayout.X_AXIS)); cells++; }

			pnlIons.validate();
			pnlIons.repaint();

		} else if (selectedIndex[2]==-1) {

			// Collects distinct level energies for the chosen element and ion using exact float
			// equality.
			for (i = 0; i < totNumLines; i++) {
				if (lineElem[i] == elemsBtnIndex[selectedIndex[0]] && lineIon[i] == ionsBtnIndex[selectedIndex[1]]) {
					boolean existing = false;
					for (j = 0; j < vecEis.size(); j++) 
						if (lineEi[i] == vecEis.get(j)) {
							existing = true;
							break;
						}
					if (!existing)
						vecEis.add(lineEi[i]);
				} else if (lineElem[i] > elemsBtnIndex[selectedIndex[0]])
					break;
			}

			pnlLevels.removeAll();

			chkLevels = new JToggleButton[vecEis.size()];
			levelsBtnIndex = new float[chkLevels.length];
			pnlLevels.setLayout(new GridLayout(1, chkLevels.length, 0, 0));
			btngrpLevels = new ButtonGroup();
			// Ascending bubble sort, e.g. energies 120.5, 0, 43 become 0, 43, 120.5; labels
			// truncate to whole cm⁻¹ and the zero-energy level starts pressed.
			for (i = 0; i < chkLevels.length; i++) { // bubble sort from low to high
				for (j = chkLevels.length - 1; j > 0; j--) {
					if (vecEis.get(j) < vecEis.get(j - 1)) {
						float temp = vecEis.get(j);
						vecEis.set(j, vecEis.get(j - 1));
						vecEis.set(j - 1, temp);
					}
				}
			}
			for (i = 0; i < chkLevels.length; i++) {
				levelsBtnIndex[i] = vecEis.get(i);
				chkLevels[i] = new JToggleButton(String.format("%1$d cm⁻¹",(int)levelsBtnIndex[i]), levelsBtnIndex[i]==0);
				chkLevels[i].setMargin(new Insets(0, 0, 0, 0));
				chkLevels[i].addActionListener(this);
				btngrpLevels.add(chkLevels[i]);
				pnlLevels.add(chkLevels[i]);
			}
			
			cells = chkLevels.length;
			while (cells<1) { pnlLevels.add(new Box(BoxLayout.X_AXIS)); cells++; }

			pnlLevels.validate();
			pnlLevels.repaint();

		} else if (selectedIndex[3]==-1) {

			for (i=0; i<totNumLines; i++) {
				if (lineElem[i]==elemsBtnIndex[selectedIndex[0]] && lineIon[i]==ionsBtnIndex[selectedIndex[1]] &&
						lineEi[i]==levelsBtnIndex[selectedIndex[2]]) {
					vecLines.add(i);
				} else if (lineElem[i] > elemsBtnIndex[selectedIndex[0]]) break;
			}

			pnlLines.removeAll();

			chkLines = new JToggleButton[vecLines.size()];
			linesBtnIndex = new int[chkLines.length];
			pnlLines.setLayout(new GridLayout(1, numLineSelections, 0, 0));
			
			// Descending sort by wavelength times oscillator strength, e.g. 1000 Å with f=0.2
			// (200) stays ahead of 2000 Å with f=0.05 (100).
			for (i=0; i<chkLines.length; i++) { // bubble sort from strongest to weakest (by Wave*Osc)
				for (j = chkLines.length - 1; j > i; j--) {
					if (lineWave[vecLines.get(j)] * lineOsc[vecLines.get(j)] > lineWave[vecLines.get(j - 1)] * lineOsc[vecLines.get(j - 1)]) {
						int temp = vecLines.get(j);
						vecLines.set(j, vecLines.get(j - 1));
						vecLines.set(j - 1, temp);
					}
				}
			}
			for (i=0; i<chkLines.length; i++) {
				linesBtnIndex[i] = vecLines.get(i);
				// Label shows the wavelength to three decimals and f to three significant digits;
				// buttons have no group, so several lines can be on, and start pressed when
				// enabled in the current system.
				chkLines[i] = new JToggleButton(String.format("<HTML><P ALIGN=\"center\"><FONT SIZE=4>%1$.3f</FONT><BR><FONT SIZE=2>f=%2$.3G</FONT></P></HTML>",lineWave[linesBtnIndex[i]],lineOsc[linesBtnIndex[i]]), sysLine[sysNum][linesBtnIndex[i]]);
				chkLines[i].setMargin(new Insets(0, 0, 0, 0));
				chkLines[i].addActionListener(this);
			}
			
			// A new line list always starts on its first page; the -2 pass then lays it out.
			currentLineSelection = 0;
			
			selectedIndex[3] = -2;			
			updateSelection(selectedIndex);

		} else if (selectedIndex[3]==-2) {
			
			// With fewer lines than one page both arrows are off; otherwise the start is clamped,
			// e.g. 10 lines and a page of 6 allow starts 0 to 4, so 5 becomes 4 and ▶ is disabled.
			if (linesBtnIndex.length < numLineSelections) {
				
				btnLineStronger.setEnabled(false);
				btnLineWeaker.setEnabled(false);
			
			} else {
				
				btnLineStronger.setEnabled(true);
				btnLineWeaker.setEnabled(true);
			
				if (currentLineSelection <= 0) {
					currentLineSelection = 0;
					btnLineStronger.setEnabled(false);
				}
				
				if (currentLineSelection >= linesBtnIndex.length-numLineSelections) {
					currentLineSelection = linesBtnIndex.length-numLineSelections;
					btnLineWeaker.setEnabled(false);
				}
			}

			pnlLines.removeAll();
			cells = 0;

			for (j = 0; j < chkLines.length; j++)
				if (j >= currentLineSelection && j < currentLineSelection+numLineSelections) {
					pnlLines.add(chkLines[j]);
					cells++;
				}
			// Blank boxes pad the page to six cells so the buttons keep a constant width.
			while (cells<numLineSelections) { pnlLines.add(new Box(BoxLayout.X_AXIS)); cells++; }
			pnlLines.validate();
			pnlLines.repaint();

		} else {

			// A line index copies that toggle's state into the current system, then recolours.
			sysLine[sysNum][linesBtnIndex[selectedIndex[3]]] = chkLines[selectedIndex[3]].isSelected();
			selectedIndex[3] = -3; // reinitialize
			updateSelection(selectedIndex);
			repaint();
		}
		
	}
	
	/**
	 * Grows each parallel array by one; the new system goes last with the current system's shift,
	 * copying its lines and type when addExisting is set, else no lines and type 0; it becomes
	 * current and checkColor may then move it.
	 */
	void addSystem(boolean addExisting) {
		
		int i,j;
		
		boolean[][] oldLines = new boolean[numSystems][totNumLines];
		for (i=0; i<numSystems; i++) for (j=0; j<totNumLines; j++) oldLines[i][j] = sysLine[i][j];
		sysLine = new boolean[numSystems+1][totNumLines];
		for (i=0; i<numSystems; i++) for (j=0; j<totNumLines; j++) sysLine[i][j] = oldLines[i][j];
		if (addExisting) {
			for (i=0; i<totNumLines; i++) sysLine[numSystems][i] = sysLine[sysNum][i];
		}

		double[] oldShift = new double[numSystems];
		for (i=0; i<numSystems; i++) oldShift[i] = sysShift[i];
		sysShift = new double[numSystems+1];
		for (i=0; i<numSystems; i++) sysShift[i] = oldShift[i];
		sysShift[numSystems] = sysShift[sysNum];

		// All system buttons are recreated with listeners; the old ones are dropped when mbrSystem
		// is cleared.
		btnSys = new JButton[numSystems+1];
		sysColor = new Color[numSystems+1];

		for (i=0; i<numSystems+1; i++) {
			btnSys[i] = new JButton(String.format("Z=%1$.5f",sysShift[i]));
			sysColor[i] = Color.getHSBColor(2f/3+(float)i/((numSystems+1>2?numSystems+1-1:1)*3),1.0f,0.75f);
			btnSys[i].setForeground(sysColor[i]);
			btnSys[i].addActionListener(this);
		}

		int[] oldExcited = new int[numSystems];
		for (i=0; i<numSystems; i++) oldExcited[i] = sysExcited[i];
		sysExcited = new int[numSystems+1];
		for (i=0; i<numSystems; i++) sysExcited[i] = oldExcited[i];
		sysExcited[numSystems] = 0;
		if (addExisting) { sysExcited[numSystems] = sysExcited[sysNum]; }

		sysColor[numSystems] = new Color(0xFF8800); // orange = selected
		btnSys[numSystems].setForeground(sysColor[numSystems]);

		mbrSystem.removeAll();

		for (i=0; i<numSystems+1; i++) mbrSystem.add(btnSys[i]);

		mbrSystem.add(btnAddSys);

		// The new system's index equals the old count, so sysNum is set before numSystems is
		// incremented.
		sysNum = numSystems;
		numSystems++;
		
		checkColor();
		
	}

	/**
	 * Swap sort puts systems in ascending shift order, moving line sets and types with them and
	 * updating sysNum to follow the current system; buttons are not swapped but are relabelled by
	 * index afterwards.
	 */
	void checkColor() {
		
		int i,j,k;
		
		// reorder by shift, ascending

		int runs=0;
		for (i=0; i<numSystems; i++) {
			for (j=i+1; j<numSystems; j++) {
				if (sysShift[i] > sysShift[j]) {
					
					double sysShiftT = sysShift[i];
					sysShift[i] = sysShift[j];
					sysShift[j] = sysShiftT;
					for (k=0; k<totNumLines; k++) {
						boolean sysLineT = sysLine[i][k];
						sysLine[i][k] = sysLine[j][k];
						sysLine[j][k] = sysLineT;
					}
					int sysExcitedT = sysExcited[i];
					sysExcited[i] = sysExcited[j];
					sysExcited[j] = sysExcitedT;
					
					if (i==sysNum) sysNum=j;
					else if (j==sysNum) sysNum=i;
				}                                                           
			}
			if (sysExcited[i]==0) runs++; // counted once sorted into place
		}

		// Outflow systems get a letter and a count; one within 0.01 of the previous outflow
		// system's shift continues that letter, e.g. 2.000, 2.005, 2.100 give A1, A2, B1, while
		// intervening systems get i1, i2 in shift order.
		double tolerance = 0.01;
		String[] letters = {"A","B","C","D","E","F","G","H","I","J","K","L","M","N","O","P","Q","R","S","T","U","V","W","X","Y","Z"};
		sysLabel = new String[numSystems];
		int lastInd = -1, runInd = -1, intInd = 1, linkInd = 0;
		
		for (i=0; i<numSystems; i++) {

			if (sysExcited[i]==0) {
				
				if (runInd==-1) { // first run
					intInd = 1; runInd++;
					sysLabel[i] = letters[runInd] + intInd;
				} else if (lastInd>-1 && Math.abs(sysShift[lastInd] - sysShift[i]) <= tolerance) { // if continuing existing wave
					intInd++;
					sysLabel[i] = letters[runInd] + intInd;
				} else {
					intInd = 1; runInd++;
					sysLabel[i] = letters[runInd] + intInd;
				}
				
				lastInd = i;
				
			} else {
				linkInd++; sysLabel[i] = "i"+linkInd;
			}
		}
		
		// intervening systems are grey
		// selected system is orange
		
		j=0;
		for (i=0; i<numSystems; i++) {
			if (sysExcited[i]==0) {
				// Hue runs from 2/3 in steps of 1/((runs-1)*3), e.g. four outflow systems give
				// 2/3, 7/9, 8/9 and 1; with two or fewer the step is 1/3.
				sysColor[i] = Color.getHSBColor(2f/3+(float)j/((runs>2?runs-1:1)*3),1.0f,0.75f);
				j++;
			} else {
				sysColor[i] = new Color(0x888888);
			}
			btnSys[i].setForeground(sysColor[i]);
			// Button text is the label, two spaces, then the shift to five decimals.
			btnSys[i].setText(sysLabel[i] + "  " + String.format("Z=%1$.5f",sysShift[i]));
		}
		
		sysColor[sysNum] = new Color(0xFF8800); // orange = selected
		btnSys[sysNum].setForeground(sysColor[sysNum]);
		
		jspSystems.validate();
		
		repaint();
		
	}

}
