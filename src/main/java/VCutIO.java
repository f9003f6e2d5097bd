import java.awt.Color;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.Vector;

/**
 * Every method works on fields inherited from Vars, such as wave, flux, errflux, sysShift and the
 * line tables, so those must be filled before any call. wave, flux and errflux are indexed in
 * parallel by bin. Each make method returns a PostScript document as one String built by
 * concatenation, while saveFits writes straight to the stream it is given.
 */
public class VCutIO extends Vars {
  
  /**
   * Speed of light in km/s. makeVCut multiplies it by a dimensionless ratio built from two
   * redshifts, which gives system velocities in km/s.
   */
  double c = 299792.458;

  // lines marked around the outflow system in the maximum plot
  String[] sysLabelsMaxOutflow={"S VI", "S VI", "H I", "N III", "N IIIm*", "H I", "O VI", "C II", "C IIm*", "O VI",
    "S IV", "S IVm*", "P V", "Fe III", "Fe IIIm*", "Fe IIIm*", "P V", "Fe IIIm*", "Fe IIIm*", "Fe IIIm*",
    "C IIIm*", "Si III", "H I", "N V", "N V", "Si II", "Si IIm*", "C I", "C Im*", "O I", "Si II", "Si IIm*",
    "C II", "C IIm*", "Si IV", "Si IV", "Si II", "Si IIm*", "C IV", "C IV", "C I", "C Im*", "Fe II", "C I",
    "C Im*", "Al II", "Al I", "Al Im*", "Si II", "Si IIm*", "Al III", "Al III", "Al I", "Al Im*", "Fe IIm*",
    "Fe IIm*", "Fe II", "Fe IIm*", "Fe IIm*", "Fe II", "Fe II", "Fe IIm*", "Fe IIm*", "Fe IIm*", "Fe IIm*",
    "Fe IIm*", "Fe IIm*", "Fe IIm*", "Fe IIm*", "Fe I", "Fe I", "Mn II", "Fe II", "Mn II", "Fe IIm*", "Fe II",
    "Mn II", "Fe IIm*", "Fe IIm*", "Fe IIm*", "Fe IIm*", "Fe IIm*", "Fe IIm*", "Mg II", "Mg II", "Mg I",
    "He Im*", "He Im*", "He Im*", "Ca II", "Ca II"};
  /**
   * Rest wavelengths in angstroms for the outflow-system markers, parallel to sysLabelsMaxOutflow.
   * makeMaxPlot loops over the labels' length and reads this array, sysLoggfMaxOutflow and
   * sysLabelsEnerMaxOutflow at the same index, so all of them must keep the same length and order.
   * Each value is multiplied by 1+sysShift to get its observed position.
   */
  double[] sysWaveMaxOutflow={933.378, 944.523, 972.537, 989.799, 991.577, 1025.72, 1031.91, 1036.34, 1037.02,
    1037.61, 1062.68, 1073.0, 1117.98, 1122.53, 1124.88, 1126.73, 1128.01, 1128.05, 1128.72, 1131.19, 1175.71,
    1206.5, 1215.67, 1238.82, 1242.8, 1260.42, 1264.74, 1277.24, 1277.55, 1302.17, 1304.37, 1309.28, 1334.53,
    1335.71, 1393.76, 1402.77, 1526.71, 1533.43, 1548.19, 1550.77, 1560.31, 1561.44, 1608.45, 1656.93, 1657.01,
    1670.79, 1765.63, 1766.38, 1808.01, 1816.93, 1854.72, 1862.79, 1932.27, 1936.46, 2333.49, 2338.7, 2344.19,
    2349.0, 2365.53, 2374.44, 2382.75, 2389.34, 2396.34, 2399.95, 2405.6, 2407.38, 2411.24, 2411.79, 2414.03,
    2484.01, 2523.6, 2576.87, 2586.64, 2594.49, 2599.14, 2600.17, 2606.46, 2607.86, 2612.65, 2614.6, 2626.45,
    2629.07, 2632.11, 2796.36, 2803.54, 2852.97, 2945.98, 3188.69, 3889.8, 3934.83, 3969.65};
  /**
   * log(gf) of each outflow line, at the same index as its wavelength. makeMaxPlot starts the
   * upper solid part of a marker at F*(1-loggf/18), F being the window's peak flux, so a value of
   * 1 lands on the gauge line labelled 1 and -2 lands on the one labelled -2.
   */
  double[] sysLoggfMaxOutflow={-0.04, -0.35, -1.237, -0.603, -0.35, -0.801, -0.58, -0.653, -0.353, -0.88, -1.089,
    -0.829, -0.01, -0.149, -0.439, -0.868, -0.32, -0.739, -0.646, -1.237, 0.021, 0.23, -0.08, -0.508, -0.808,
    0.294, 0.554, -1.047, -0.424, -0.62, -0.423, -0.123, -0.619, -0.359, 0.03, -0.28, -0.588, -0.288, -0.423,
    -0.723, -1.119, -0.496, -0.145, -0.873, -0.293, 0.32, 0.026, 0.46, -2.1, -1.84, 0.06, -0.24, 0.301, 0.602,
    -0.14, -0.46, 0.04, -0.21, -0.39, -0.55, 0.59, -0.15, 0.33, -0.15, 0.07, -0.25, -0.11, -0.38, -0.43, 0.7,
    0.4, 0.433, -0.19, 0.27, -0.1, 0.35, 0.14, -0.17, -0.05, -0.39, -0.46, -0.45, -0.3, 0.1, -0.21, 0.27,
    -1.945, -1.419, -0.974, 0.134, -0.166};
  /**
   * Text drawn beside each outflow marker in makeMaxPlot, one entry per wavelength in the same
   * order; it is shown as given, with no redshift appended.
   */
  String[] sysLabelsEnerMaxOutflow={"S VI 933 0.0", "S VI 945 0.0", "H I 973 0.0", "N III 990 0.0",
    "N IIIm* 992 0.2", "H I 1026 0.0", "O VI 1032 0.0", "C II 1036 0.0", "C IIm* 1037 0.06", "O VI 1038 0.0",
    "S IV 1063 0.0", "S IVm* 1073 1.0", "P V 1118 0.0", "Fe III 1123 0.0", "Fe IIIm* 1125 0.4",
    "Fe IIIm* 1127 0.7", "P V 1128 0.0", "Fe IIIm* 1128 0.4", "Fe IIIm* 1129 0.7", "Fe IIIm* 1131 0.9",
    "C IIIm* 1176 52.4", "Si III 1207 0.0", "H I 1216 0.0", "N V 1239 0.0", "N V 1243 0.0", "Si II 1260 0.0",
    "Si IIm* 1265 0.3", "C I 1277 0.0", "C Im* 1278 0.04", "O I 1302 0.0", "Si II 1304 0.0", "Si IIm* 1309 0.3",
    "C II 1335 0.0", "C IIm* 1336 0.06", "Si IV 1394 0.0", "Si IV 1403 0.0", "Si II 1527 0.0",
    "Si IIm* 1533 0.3", "C IV 1548 0.0", "C IV 1551 0.0", "C I 1560 0.0", "C Im* 1561 0.04", "Fe II 1608 0.0",
    "C I 1657 0.0", "C Im* 1657 0.04", "Al II 1671 0.0", "Al I 1766 0.0", "Al Im* 1766 0.1", "Si II 1808 0.0",
    "Si IIm* 1817 0.3", "Al III 1855 0.0", "Al III 1863 0.0", "Al I 1932 0.0", "Al Im* 1936 0.1",
    "Fe IIm* 2333 0.4", "Fe IIm* 2339 0.9", "Fe II 2344 0.0", "Fe IIm* 2349 0.7", "Fe IIm* 2366 0.4",
    "Fe II 2374 0.0", "Fe II 2383 0.0", "Fe IIm* 2389 0.4", "Fe IIm* 2396 0.4", "Fe IIm* 2400 0.7",
    "Fe IIm* 2406 0.7", "Fe IIm* 2407 0.9", "Fe IIm* 2411 0.9", "Fe IIm* 2412 1.0", "Fe IIm* 2414 1.0",
    "Fe I 2484 0.0", "Fe I 2524 0.0", "Mn II 2577 0.0", "Fe II 2587 0.0", "Mn II 2594 0.0", "Fe IIm* 2599 0.4",
    "Fe II 2600 0.0", "Mn II 2606 0.0", "Fe IIm* 2608 0.7", "Fe IIm* 2613 0.4", "Fe IIm* 2615 0.9",
    "Fe IIm* 2626 0.4", "Fe IIm* 2629 1.0", "Fe IIm* 2632 0.7", "Mg II 2796 0.0", "Mg II 2804 0.0",
    "Mg I 2853 0.0", "He Im* 2946 159.9", "He Im* 3189 159.9", "He Im* 3890 159.9", "Ca II 3935 0.0",
    "Ca II 3970 0.0"};
  String[] sysLabelsZMaxOutflow={"S VI 933", "S VI 945", "H I 973", "N III 990", "N IIIm* 992", "H I 1026",
    "O VI 1032", "C II 1036", "C IIm* 1037", "O VI 1038", "S IV 1063", "S IVm* 1073", "P V 1118", "Fe III 1123",
    "Fe IIIm* 1125", "Fe IIIm* 1127", "P V 1128", "Fe IIIm* 1128", "Fe IIIm* 1129", "Fe IIIm* 1131",
    "C IIIm* 1176", "Si III 1207", "H I 1216", "N V 1239", "N V 1243", "Si II 1260", "Si IIm* 1265", "C I 1277",
    "C Im* 1278", "O I 1302", "Si II 1304", "Si IIm* 1309", "C II 1335", "C IIm* 1336", "Si IV 1394",
    "Si IV 1403", "Si II 1527", "Si IIm* 1533", "C IV 1548", "C IV 1551", "C I 1560", "C Im* 1561",
    "Fe II 1608", "C I 1657", "C Im* 1657", "Al II 1671", "Al I 1766", "Al Im* 1766", "Si II 1808",
    "Si IIm* 1817", "Al III 1855", "Al III 1863", "Al I 1932", "Al Im* 1936", "Fe IIm* 2333", "Fe IIm* 2339",
    "Fe II 2344", "Fe IIm* 2349", "Fe IIm* 2366", "Fe II 2374", "Fe II 2383", "Fe IIm* 2389", "Fe IIm* 2396",
    "Fe IIm* 2400", "Fe IIm* 2406", "Fe IIm* 2407", "Fe IIm* 2411", "Fe IIm* 2412", "Fe IIm* 2414", "Fe I 2484",
    "Fe I 2524", "Mn II 2577", "Fe II 2587", "Mn II 2594", "Fe IIm* 2599", "Fe II 2600", "Mn II 2606",
    "Fe IIm* 2608", "Fe IIm* 2613", "Fe IIm* 2615", "Fe IIm* 2626", "Fe IIm* 2629", "Fe IIm* 2632",
    "Mg II 2796", "Mg II 2804", "Mg I 2853", "He Im* 2946", "He Im* 3189", "He Im* 3890", "Ca II 3935",
    "Ca II 3970"};
  // lines marked around the other (intervening) systems in the maximum plot
  String[] sysLabelsMaxIntervening={"N V", "N V", "Si IV", "Si IV", "C IV", "C IV", "Al III", "Al III", "Mg II",
    "Mg II", "Ca II", "Ca II", "H I", "Si II", "C II", "Si II", "Fe II", "Al II", "Fe II", "Fe II", "Fe II",
    "Fe II", "Fe II", "Mg I"};
  /**
   * Rest wavelengths for the markers of every system other than sysNum. makeMaxPlot reads this
   * array, sysLoggfMaxIntervening and sysLabelsZMaxIntervening at the same index while looping
   * over sysLabelsMaxIntervening.
   */
  double[] sysWaveMaxIntervening={1238.82, 1242.8, 1393.76, 1402.77, 1548.19, 1550.77, 1854.72, 1862.79, 2796.36,
    2803.54, 3934.83, 3969.65, 1215.67, 1260.42, 1334.53, 1526.71, 1608.45, 1670.79, 2344.19, 2374.44, 2382.75,
    2586.64, 2600.17, 2852.97};
  /**
   * log(gf) of each intervening line, used exactly like the outflow values to place the marker
   * against the gauge.
   */
  double[] sysLoggfMaxIntervening={-0.508, -0.808, 0.03, -0.28, -0.423, -0.723, 0.06, -0.24, 0.1, -0.21, 0.134,
    -0.166, -0.08, 0.294, -0.619, -0.588, -0.145, 0.32, 0.04, -0.55, 0.59, -0.19, 0.35, 0.27};
  String[] sysLabelsEnerMaxIntervening={"N V 1239 0.0", "N V 1243 0.0", "Si IV 1394 0.0", "Si IV 1403 0.0",
    "C IV 1548 0.0", "C IV 1551 0.0", "Al III 1855 0.0", "Al III 1863 0.0", "Mg II 2796 0.0", "Mg II 2804 0.0",
    "Ca II 3935 0.0", "Ca II 3970 0.0", "H I 1216 0.0", "Si II 1260 0.0", "C II 1335 0.0", "Si II 1527 0.0",
    "Fe II 1608 0.0", "Al II 1671 0.0", "Fe II 2344 0.0", "Fe II 2374 0.0", "Fe II 2383 0.0", "Fe II 2587 0.0",
    "Fe II 2600 0.0", "Mg I 2853 0.0"};
  /**
   * Labels for intervening markers. makeMaxPlot appends the system redshift to four decimals, for
   * example "C IV 1548 1.2345" for z=1.2345, which tells markers of different systems apart on the
   * page.
   */
  String[] sysLabelsZMaxIntervening={"N V 1239", "N V 1243", "Si IV 1394", "Si IV 1403", "C IV 1548", "C IV 1551",
    "Al III 1855", "Al III 1863", "Mg II 2796", "Mg II 2804", "Ca II 3935", "Ca II 3970", "H I 1216",
    "Si II 1260", "C II 1335", "Si II 1527", "Fe II 1608", "Al II 1671", "Fe II 2344", "Fe II 2374",
    "Fe II 2383", "Fe II 2587", "Fe II 2600", "Mg I 2853"};

  /**
   * Does no setup of its own; everything the methods need comes from the inherited Vars fields at
   * call time.
   */
  VCutIO() {}
  
  /**
   * Builds a landscape PostScript document. The first page shows the whole spectrum, followed by
   * windows 250 rest-frame angstroms wide that step forward by 215, so neighbouring windows share
   * 35. Every page gets a rest-wavelength axis on top, an observed-wavelength axis below, flux
   * ticks on both sides, and flux and error step curves. Window pages also carry a strength gauge
   * and labelled markers for the lines of each system in sysShift.
   */
  public String makeMaxPlot() {

    // The label searches below clamp bin indices to nBins-1. Setting nBins to nMax here makes
    // those bounds agree with the bin count that limits the windows.
    nBins=nMax;

    double tickLength=10; // length of the ticks in drawing units
    double minorTickLength=5; // length of the minor ticks in drawing units
    int objectNameXdraw=0; // x-position of the object name relative to the right edge in drawing units

    int xDimPage=792; // horizontal length of the page in drawing units
    int yDimPage=612; // vertical width of the page in drawing units
    int topBorder=55; // white space on the top of the page in drawing units
    int bottomBorder=55; // white space on the bottom of the page in drawing units
    int leftBorder=65; // white space on the left of the page in drawing units
    int rightBorder=30; // white space on the right of the page in drawing units
    int leftPadding=75; // extra white space in the left padding of each plot (for y-axis units and labels)
    int rightPadding=0; // extra white space in the right padding of each plot (for y-axis units and labels)
    int topPadding=130; // extra white space on the top of each plot (for system lines and labels)
    int bottomPadding=100; // extra white space on the bottom of each plot (for system lines and labels)

    int xDimPlot=xDimPage-leftBorder-rightPadding-leftPadding-rightBorder; // horizontal length of the main plot in drawing units
    int yDimPlot=yDimPage-topBorder-topPadding-bottomPadding-bottomBorder; // vertical length of the main plot in drawing units

    double xDimWindow=250; // horizontal width of the window in rest-frame angstroms
    double xOverlapWindow=35; // width of the overlap between consecutive windows in rest-frame angstroms
    // Number of window pages, not counting the overview: the rest-frame span minus one overlap,
    // divided by the step 250-35=215. For example, a spectrum from 3800 to 9200 angstroms at
    // qsoShift 2 spans 1800 rest angstroms; (1800-35)/215=8.2 rounds up to 9 pages, and the header
    // then announces 10.
    int nPages=(int)Math.ceil(((wave[wave.length-1]-wave[0])/(1+qsoShift)-xOverlapWindow)/(xDimWindow-xOverlapWindow)); // total number of pages
    int iXDimWindow=(int)Math.ceil(xDimWindow*(1+qsoShift)/lres); // horizontal width of the window in wavelength bins
    int iXOverlapWindow=(int)Math.ceil(xOverlapWindow*(1+qsoShift)/lres); // width of the overlap between consecutive windows in wavelength bins

    String psOutputString;
    // Header and prolog. The BoundingBox lists the page width and height followed by 0 0. The
    // prolog copies Helvetica-BoldOblique with Aring at code 1 and Delta at code 2 and registers
    // it as Helvetica-Esp. It also defines M and L as shorthand for moveto and lineto, which every
    // later path in this method uses.
    psOutputString="%!PS-Adobe-3.0\n"+
      "%%BoundingBox: "+xDimPage+" "+yDimPage+" 0 0\n"+
      "%%Pages: "+(nPages+1)+"\n"+
      "%%EndComments\n"+
    "/Helvetica-BoldOblique findfont dup length dict copy begin /Encoding Encoding 256 array copy def Encoding 1 /Aring put Encoding 2 /Delta put /Helvetica-Esp currentdict definefont pop end\n"+
      "/M {moveto} bind def /L {lineto} bind def\n";
    
    // page -1 shows the whole spectrum, the following pages show overlapping windows
    for(int m=-1; m<nPages; m++){

      // Finds the first bin at or beyond the window start by a linear scan. n stays -1 when every
      // wavelength is smaller, and that ends the page loop below.
      int n=-1;
      // Windows advance by 215 rest angstroms converted to observed ones. With qsoShift 2 and
      // wave[0]=3800, window m=0 starts at 3800 and m=1 at 4445; each is 750 observed angstroms
      // wide, so they overlap by 105 observed (35 rest) angstroms.
      double thisXMin=wave[0]+m*(xDimWindow-xOverlapWindow)*(1+qsoShift);
      for(int k=0; k<wave.length; k++){
        if(wave[k]>=thisXMin) {
          n=k;
          break;
        }
      }
      int xMinPixel=n;
      // Stops emitting pages once a window would start past the data, whatever nPages says; the
      // %%Pages count already written is left as it was.
      if(xMinPixel>=nMax || xMinPixel==-1) break; // spectrum has been completely drawn
      // Window end in observed angstroms: the start plus 250 rest angstroms times (1+qsoShift).
      double thisXMax=thisXMin+xDimWindow*(1+qsoShift);
      n=-1;
      for(int k=0; k<wave.length; k++){
        if(wave[k]>=thisXMax) {
          n=k;
          break;
        }
      }
      int xMaxPixel=n;
      // A window that runs past the data is cut at the last bin rather than dropped. The last page
      // may therefore cover less than 250 rest angstroms across the same drawing width, which
      // gives it a larger horizontal scale.
      if(xMaxPixel>=nMax || xMaxPixel==-1) xMaxPixel=nMax-1;
      // The overview page (m=-1) always spans every bin, replacing the search results above.
      if(m==-1){
        xMinPixel=0;
        xMaxPixel=nMax-1;
      }

      // Page labels start at 1, which goes to the overview page. The rotate and translate turn the
      // portrait page so that later coordinates address a 792 by 612 landscape area.
      psOutputString+="\n%%Page: "+(m+2)+" "+(m+2)+"\n"+
        "%%PageOrientation: Landscape\n"+
      "%%PageBoundingBox: 612 792 0 0\n90 rotate 0 -612 translate\n";

      // Observed width of the window. It later sizes the label spacing and the blueward search
      // region of each marker.
      double xWidth=wave[xMaxPixel]-wave[xMinPixel]; // width of the window in observed angstroms
      double yMaxPlot=0.0;
      // Peak flux over bins xMinPixel to xMaxPixel-1. It starts at 0, so if every flux in the
      // window is zero or negative, yMaxPlot stays 0 and the vertical scale factors below become
      // infinite.
      for(int i=xMinPixel; i<xMaxPixel; i++){
        if(flux[i]>yMaxPlot) yMaxPlot=flux[i];
      }
      // Adds 25% headroom. The spectrum peak sits at 0.8 of the plot height, and the band above
      // holds the strength gauge (17/18 to 20/18 of the peak) and the marker tops at 1.125 of the
      // peak.
      yMaxPlot=yMaxPlot*1.25;
      
      psOutputString+="\n%drawing top axis "+
      "\n/Helvetica-BoldOblique 12 selectfont 0.283 setlinewidth 0 0 0 setrgbcolor 10 setmiterlimit\n";
      // Maps rest wavelength onto the 697 drawing units between the left and right borders. The
      // spectrum fills the whole area inside the borders, not the padded plot size.
      double xScaleFactor=(xDimPage-leftBorder-rightBorder)/((wave[xMaxPixel]-wave[xMinPixel])/(qsoShift+1)); // horizontal scaling factor from rest wavelength to drawing coordinates
      double yScaleFactor=(yDimPage-topBorder-bottomBorder)/(yMaxPlot*1.0); // vertical scaling factor from physical flux units to drawing coordinates
      // The major tick spacing is the power of ten at or below half the rest span. A span of 250
      // rest angstroms gives log10(125)=2.1, floor 2, so major ticks every 100 and minor ticks
      // every 10.
      double xMajorTickSpacing=Math.pow(10,(Math.floor(Math.log10((wave[xMaxPixel]-wave[xMinPixel])/2.0/(qsoShift+1))))); // spacing of the major x-axis ticks in rest wavelength angstroms
      double xMinorTickSpacing=xMajorTickSpacing/10; // spacing of the minor x-axis ticks in rest wavelength angstroms
      // First major tick at or right of the window start, rounded up to a multiple of the spacing.
      // For example, a start of 1266.7 with spacing 100 gives 1300.
      double xMinTickNumber=Math.ceil(wave[xMinPixel]/(qsoShift+1)/xMajorTickSpacing)*xMajorTickSpacing; // label of the minimum x-axis tick
      double nXTicks=Math.floor((wave[xMaxPixel]/(qsoShift+1)-xMinTickNumber)/xMajorTickSpacing); // total number of major ticks
      
      psOutputString+=leftBorder+" "+(yDimPage-topBorder)+" M "+(xDimPage-rightBorder)+" "+(yDimPage-topBorder)+" L\n";
      // Starting at i=-1 draws the minor ticks between the window edge and the first major tick.
      // Every tick is clipped to the border range before it is emitted.
      for(int i=-1; i<nXTicks+1; i++){
        double xPixel=((xMinTickNumber+i*xMajorTickSpacing)-wave[xMinPixel]/(qsoShift+1))*xScaleFactor+leftBorder;
        double yPixel=yDimPage-topBorder;
        if(xPixel>=leftBorder*1.0 && xPixel<=(xDimPage-rightBorder)*1.0){
          psOutputString+=String.format("%1$.1f %2$.1f M %3$.1f %4$.1f L ", xPixel, yPixel, xPixel, yPixel-tickLength);
          // Labels sit 7.11 units above the axis and 15 units left of their tick. The cast to int
          // truncates, so a tick value below 1 or with a fraction prints rounded toward zero.
          psOutputString+=String.format("%1$.1f %2$.1f M (%3$d) show ", xPixel-15.0, yPixel+7.11, (int)(xMinTickNumber+i*xMajorTickSpacing));
        }
        for(int j=1; j<10; j++){
          double xPixelMinor=((xMinTickNumber+i*xMajorTickSpacing+j*xMinorTickSpacing)-wave[xMinPixel]/(qsoShift+1))*xScaleFactor+leftBorder;
          if(xPixelMinor>=leftBorder*1.0 && xPixelMinor<=(xDimPage-rightBorder)*1.0){
            psOutputString+=String.format("%1$.1f %2$.1f M %3$.1f %4$.1f L ", xPixelMinor, yPixel, xPixelMinor, yPixel-minorTickLength);
          }
        }
      }
      // Axis title. The literal parentheses are escaped for PostScript, and a small 7 pt "o" is
      // drawn above the A to form the angstrom sign.
      psOutputString+="/Helvetica-BoldOblique 12 selectfont\n"+
        (xDimPage/2-35)+" "+(yDimPage-topBorder-46)+" M (Rest Wavelength \\(A\\)) show stroke "+
        "/Helvetica-Bold 7 selectfont "+(xDimPage/2-35+108.5)+" "+(yDimPage-topBorder-37)+" M "+
        "(o) show stroke /Helvetica-BoldOblique 12 selectfont\n";
      
      psOutputString+="\n%drawing bottom axis "+
      "\n/Helvetica-BoldOblique 12 selectfont\n0.283 setlinewidth\n0 0 0 setrgbcolor\n";
      // The bottom axis repeats the top-axis scheme in observed wavelength, so both axes cover the
      // same horizontal range, with observed = rest times (1+qsoShift).
      double xScaleFactorCutout=(xDimPage-leftBorder-rightBorder)/(wave[xMaxPixel]-wave[xMinPixel]); // horizontal scaling factor from observed wavelength to drawing coordinates
      double yScaleFactorCutout=(yDimPage-topBorder-bottomBorder)/(yMaxPlot*1.0); // vertical scaling factor from physical flux units to drawing coordinates
      // For the 750 observed angstrom window of the example, log10(375)=2.57, floor 2, so observed
      // ticks also fall every 100 angstroms.
      double xMajorTickSpacingCutout=Math.pow(10,(Math.floor(Math.log10((wave[xMaxPixel]-wave[xMinPixel])/2.0)))); // spacing of the major x-axis ticks in observed wavelength angstroms
      double xMinorTickSpacingCutout=xMajorTickSpacingCutout/10; // spacing of the minor x-axis ticks in observed wavelength angstroms
      double xMinTickNumberCutout=Math.ceil(wave[xMinPixel]/xMajorTickSpacingCutout)*xMajorTickSpacingCutout; // label of the minimum x-axis tick
      double nXTicksCutout=Math.floor((wave[xMaxPixel]-xMinTickNumberCutout)/xMajorTickSpacingCutout); // total number of major ticks
      
      psOutputString+=leftBorder+" "+bottomBorder+" M "+(xDimPage-rightBorder)+" "+bottomBorder+" L\n";
      for(int i=-1; i<nXTicksCutout+1; i++){
        double xPixel=((xMinTickNumberCutout+i*xMajorTickSpacingCutout)-wave[xMinPixel])*xScaleFactorCutout+leftBorder;
        double yPixel=bottomBorder*1.0;
        if(xPixel>=leftBorder*1.0 && xPixel<=(xDimPage-rightBorder)*1.0){
          psOutputString+=String.format("%1$.1f %2$.1f M %3$.1f %4$.1f L ", xPixel, yPixel, xPixel, yPixel+tickLength);
          psOutputString+=String.format("%1$.1f %2$.1f M (%3$d) show ", xPixel-15.0, yPixel-23.7, (int)(xMinTickNumberCutout+i*xMajorTickSpacingCutout));
        }
        for(int j=1; j<10; j++){
          double xPixelMinor=((xMinTickNumberCutout+i*xMajorTickSpacingCutout+j*xMinorTickSpacingCutout)-wave[xMinPixel])*xScaleFactorCutout+leftBorder;
          if(xPixelMinor>=leftBorder*1.0 && xPixelMinor<=(xDimPage-rightBorder)*1.0){
            psOutputString+=String.format("%1$.1f %2$.1f M %3$.1f %4$.1f L ", xPixelMinor, yPixel, xPixelMinor, yPixel+minorTickLength);
          }
        }
      }

      psOutputString+="/Helvetica-BoldOblique 12 selectfont "+(xDimPage/2-65)+" "+(bottomBorder-48)+" M "+
        "(Observed Wavelength \\(A\\)) show "+
        "stroke /Helvetica-Bold 7 selectfont "+(xDimPage/2-65+137.5)+" "+(bottomBorder-38)+" M "+
        "(o) show stroke /Helvetica-BoldOblique 12 selectfont\n";

      // Flux ticks use the same power-of-ten rule on half the axis height. They are labelled with
      // the integer tick index, and the power itself goes into the axis title. For example,
      // yMaxPlot 3.2e-16 gives spacing 1e-16, labels 0 to 3 and exponent -16.
      double yMajorTickSpacing=Math.pow(10,(Math.floor(Math.log10(yMaxPlot/2.0)))); // spacing of the major y-axis ticks in physical flux units
      double yMinorTickSpacing=yMajorTickSpacing/10; // spacing of the minor y-axis ticks in physical flux units
      double yMinTickNumber=0.0; // label of the minimum y-axis tick
      double nYTicks=Math.floor(yMaxPlot/yMajorTickSpacing); // total number of major ticks
      
      psOutputString+="\n%drawing left and right axis\n"+
        leftBorder+" "+bottomBorder+" M "+leftBorder+" "+(yDimPage-topBorder)+" L\n"+
        (xDimPage-rightBorder)+" "+bottomBorder+" M "+(xDimPage-rightBorder)+" "+(yDimPage-topBorder)+" L\n";
      for(int i=0; i<nYTicks+1; i++){
        double xPixel=leftBorder*1.0;
        // yScaleFactorCutout holds the same value as yScaleFactor, so these ticks line up with the
        // spectrum drawn below. Each tick is repeated on the right axis.
        double yPixel=(yMinTickNumber+i*yMajorTickSpacing)*yScaleFactorCutout+bottomBorder;
        if(yPixel>=bottomBorder*1.0 && yPixel<=(yDimPage-topBorder)*1.0){
          psOutputString+=String.format("%1$.1f %2$.1f M %3$.1f %4$.1f L ", xPixel, yPixel, xPixel+tickLength, yPixel);
          psOutputString+=String.format("%1$.1f %2$.1f M (%3$d) show ", xPixel-22.0, yPixel-5.0, i);
          psOutputString+=String.format("%1$.1f %2$.1f M %3$.1f %4$.1f L ", (xDimPage-rightBorder)*1.0F, yPixel, xDimPage-rightBorder-tickLength, yPixel);
        }
        for(int j=1; j<10; j++){
          double yPixelMinor=(yMinTickNumber+i*yMajorTickSpacing+j*yMinorTickSpacing)*yScaleFactorCutout+bottomBorder;
          if(yPixelMinor>=bottomBorder*1.0 && yPixelMinor<=(yDimPage-topBorder)*1.0){
            psOutputString+=String.format("%1$.1f %2$.1f M %3$.1f %4$.1f L ", xPixel, yPixelMinor, xPixel+minorTickLength, yPixelMinor);
            psOutputString+=String.format("%1$.1f %2$.1f M %3$.1f %4$.1f L ", (xDimPage-rightBorder)*1.0F, yPixelMinor, xDimPage-rightBorder-minorTickLength, yPixelMinor);
          }
        }
      }

      // Flux title with blank gaps in it. The second, 7 pt string fills the gaps with the exponent
      // taken from the tick spacing and the powers -1, -2 and -1, and an "o" is placed over the A.
      // Everything is rotated 90 degrees to run up the left margin.
      psOutputString+="/Helvetica-BoldOblique 12 selectfont\n"+
        (leftBorder-40)+" "+(yDimPage/2-100)+" M 90 rotate (Flux \\(10    erg s   cm   A  \\)) show -90 rotate stroke\n"+
        "/Helvetica-BoldOblique 7 selectfont\n"+(leftBorder-46)+" "+(yDimPage/2-100+47)+" M "+
        "90 rotate ("+String.format("%1$d", (int)Math.rint(Math.log10(yMajorTickSpacing)))+
        "                -1           -2      -1) show -90 rotate stroke "+
        (leftBorder-49)+" "+(yDimPage/2-100+129)+" M 90 rotate (o) show -90 rotate stroke\n";
      
      psOutputString+="\n%drawing spectrum\n"+
        "0.425 setlinewidth\n"+
        "0 0 0 setrgbcolor\n";
      // Spectrum coordinates: observed wavelength measured from the window start, and flux
      // measured upward from zero at the bottom border.
      double xScaleFactorSpect=(xDimPage-leftBorder-rightBorder)/(wave[xMaxPixel]-wave[xMinPixel]);
      double yScaleFactorSpect=(yDimPage-topBorder-bottomBorder)/(yMaxPlot*1.0);
      double xCoord=(wave[xMinPixel]-wave[xMinPixel])*xScaleFactorSpect+leftBorder;
      double yCoord=flux[xMinPixel]*yScaleFactorSpect+bottomBorder;
      // Opens the path at the first bin, so the first step below starts from a real point.
      psOutputString+=String.format("%1$.1f %2$.1f M ", xCoord, yCoord);
      
      // draw the spectrum as steps
      for(int i=xMinPixel; i<xMaxPixel; i++){
        double previousXCoord=xCoord;
        double previousYCoord=yCoord;
        
        xCoord=(wave[i]-wave[xMinPixel])*xScaleFactorSpect+leftBorder;
        yCoord=flux[i]*yScaleFactorSpect+bottomBorder;
        // Each bin adds a vertical move at the previous x to the new flux, then a horizontal run
        // to this bin's x. This builds a histogram-like step curve as one continuous path, stroked
        // once. The bin at xMaxPixel is not drawn.
        psOutputString+=String.format("%1$.1f %2$.1f L %3$.1f %4$.1f L ", previousXCoord, yCoord, xCoord, yCoord);
      }
      psOutputString+="stroke\n";

      psOutputString+="%drawing spectrum errors\n"+
        "0.425 setlinewidth\n"+
        "0 0 0 setrgbcolor\n";
      xScaleFactorSpect=(xDimPage-leftBorder-rightBorder)/(wave[xMaxPixel]-wave[xMinPixel]);
      yScaleFactorSpect=(yDimPage-topBorder-bottomBorder)/(yMaxPlot*1.0);
      xCoord=(wave[xMinPixel]-wave[xMinPixel])*xScaleFactorSpect+leftBorder;
      // The error array is drawn with the same scale and step pattern, so errors read directly
      // against the flux axis.
      yCoord=errflux[xMinPixel]*yScaleFactorSpect+bottomBorder;
      psOutputString+=String.format("%1$.1f %2$.1f M ", xCoord, yCoord);
      
      for(int i=xMinPixel; i<xMaxPixel; i++){
        double previousXCoord=xCoord;
        double previousYCoord=yCoord;
        
        xCoord=(wave[i]-wave[xMinPixel])*xScaleFactorSpect+leftBorder;
        yCoord=errflux[i]*yScaleFactorSpect+bottomBorder;
        psOutputString+=String.format("%1$.1f %2$.1f L %3$.1f %4$.1f L ", previousXCoord, yCoord, xCoord, yCoord);
      }
      psOutputString+="stroke\n";

      // The overview page ends here, with a -90 rotate issued before showpage.
      if(m==-1){ // the overview page has no line markers
        psOutputString+="\n-90 rotate showpage\n";
      }
      
      else{ // draw the line strength gauge
        // gauge levels for log(gf) = 1, 0, -1, -2
        double[] gaugeLevels={17/18.0*yMaxPlot/1.25, yMaxPlot/1.25, 19/18.0*yMaxPlot/1.25, 20/18.0*yMaxPlot/1.25};
        int gaugeOffset=10,valueSpacing=15;
        double yOffset=2.704;
        // Draws four dashed red lines at 17/18, 18/18, 19/18 and 20/18 of the window's peak flux,
        // labelled 1, 0, -1 and -2, so one unit of log(gf) is 1/18 of the peak. With a peak of 2.0
        // they sit at 1.889, 2.0, 2.111 and 2.222 flux units.
        psOutputString+="%drawing line strength gauge\n"+
          "0.9 0.25 0.25 setrgbcolor /Helvetica-BoldOblique 9 selectfont [1.133 2.834] 0 setdash 0.283 setlinewidth\n";
        // The "% d" format adds a leading space to non-negative numbers, so 1 and 0 line up with
        // -1 and -2.
        for(int i=0; i<4; i++){
          psOutputString+=String.format("%1$.1f %2$.1f M %3$.1f %4$.1f L ", leftBorder*1.0F, (gaugeLevels[i]*yScaleFactorSpect+bottomBorder)*1.0, (xDimPage-rightBorder)*1.0F, (gaugeLevels[i]*yScaleFactorSpect+bottomBorder)*1.0)+
            String.format("%1$.1f %2$.1f M ", (xDimPage-rightBorder+4)*1.0F, (gaugeLevels[i]*yScaleFactorSpect+bottomBorder-3.0)*1.0)+
            "("+String.format("%1$ d", 1-i)+") show\n";
        }
        psOutputString+="stroke\n";

        // Ten parallel vectors describe each marked line. An entry is added to all of them at
        // once, and every later step must keep their indices aligned.
        Vector<String> lineLabels=new Vector<>();
        Vector<Double> lineWavelengths=new Vector<>(); // observed wavelengths of the marked lines
        Vector<Boolean> lineIsOutflow=new Vector<>();
        Vector<Double> labelHeights=new Vector<>(); // label positions in flux units
        Vector<Double> blueMinFlux=new Vector<>(); // minimum flux just blueward of the line
        Vector<Double> blueMaxFlux=new Vector<>(); // maximum flux just blueward of the line
        Vector<Double> lineMinFlux=new Vector<>(); // minimum flux around the line
        Vector<Double> lineMaxFlux=new Vector<>(); // maximum flux around the line
        Vector<Double> labelBaseHeights=new Vector<>(); // maximum error just blueward of the line
        Vector<Double> lineLoggf=new Vector<>();
        double labelStep=0.15; // vertical step between label levels as a fraction of the plot height
        double labelSpacing=0.0095; // minimum label separation as a fraction of the window width
        // Index of the next entry, so lineWavelengths.get(nLabels) below reads back the wavelength
        // just added.
        int nLabels=0;
        // The system at index sysNum uses the outflow tables and their labels; every other system
        // uses the shorter intervening table, with the redshift in the label. Only lines whose
        // observed position falls inside the plotted range become entries.
        for(int i=0; i<sysShift.length; i++){
          if(i==sysNum){
            for(int j=0; j<sysLabelsMaxOutflow.length; j++){
              double xLine=(sysWaveMaxOutflow[j]*(1+sysShift[i])-wave[xMinPixel])*xScaleFactorSpect+leftBorder;
              if(xLine>=leftBorder*1.0 && xLine<=(xDimPage-rightBorder)*1.0){
                lineLabels.add(sysLabelsEnerMaxOutflow[j]);
                lineWavelengths.add(sysWaveMaxOutflow[j]*(1+sysShift[i]));
                lineIsOutflow.add(true);
                int linePixel=0;
                double lineWavelength=lineWavelengths.get(nLabels);
                // First bin at or beyond the line; linePixel stays 0 if there is none.
                for(int k=0; k<wave.length; k++){
                  if(wave[k]>=lineWavelength){
                    linePixel=k;
                    break;
                  }
                }
                double minFlux=flux[linePixel];
                double maxFlux=flux[linePixel];
                // Half-width in bins of 1.5 angstroms at the line, treating lres as the step of a
                // log10 wavelength grid. At 4644.6 angstroms with lres 0.0001:
                // log10(1+1.5/4644.6)=0.00014, divided by 0.0001 gives 1.4, rounded up to 2 bins.
                int halfWidth=(int)Math.ceil(Math.log10(1.5/lineWavelength+1.0)/lres);
                // Scans bins linePixel-halfWidth up to linePixel+halfWidth-1, skipping indices
                // outside 0..nBins-1. The flux extremes it finds decide where the marker breaks
                // around the spectrum.
                for(int k=linePixel-halfWidth; k<linePixel+halfWidth; k++){
                  if(k>=0 && k<=nBins-1){
                    if(flux[k]<minFlux) minFlux=flux[k];
                    if(flux[k]>maxFlux) maxFlux=flux[k];
                  }
                }
                lineMinFlux.add(minFlux);
                lineMaxFlux.add(maxFlux);
                double blueMin=flux[linePixel];
                double blueMax=flux[linePixel];
                double maxError=errflux[linePixel];
                // The blueward region is 1.5*labelSpacing, or 1.425%, of xWidth, converted to bins
                // the same way. That is 10.7 angstroms for a 750 angstrom window, or 10 bins with
                // the values above. Its flux range decides whether a label would cross the
                // spectrum, and its largest error becomes the label's base height.
                for(int k=linePixel-(int)Math.ceil(Math.log10(1.5*labelSpacing*xWidth/lineWavelength+1.0)/lres); k<=linePixel; k++){
                  if(k>=0 && k<=nBins-1){
                    if(flux[k]<blueMin) blueMin=flux[k];
                    if(flux[k]>blueMax) blueMax=flux[k];
                    if(errflux[k]>maxError) maxError=errflux[k];
                  }
                }
                // Starts at the base height. The placement pass later sets it from the chosen
                // level, from the second entry on.
                labelHeights.add(maxError);
                blueMinFlux.add(blueMin);
                blueMaxFlux.add(blueMax);
                labelBaseHeights.add(maxError);
                lineLoggf.add(sysLoggfMaxOutflow[j]);
                nLabels++;
              }
            }
          }
          else{
            for(int j=0; j<sysLabelsMaxIntervening.length; j++){
              double xLine=(sysWaveMaxIntervening[j]*(1+sysShift[i])-wave[xMinPixel])*xScaleFactorSpect+leftBorder;
              if(xLine>=leftBorder*1.0 && xLine<=(xDimPage-rightBorder)*1.0){
                // Intervening entries carry the system redshift in the label. Their flux and error
                // searches below match the outflow branch step for step.
                lineLabels.add(sysLabelsZMaxIntervening[j]+String.format(" %1$.4f", sysShift[i]));
                lineWavelengths.add(sysWaveMaxIntervening[j]*(1+sysShift[i]));
                lineIsOutflow.add(false);
                int linePixel=0;
                double lineWavelength=lineWavelengths.get(nLabels);
                for(int k=0; k<wave.length; k++){
                  if(wave[k]>=lineWavelength){
                    linePixel=k;
                    break;
                  }
                }
                double minFlux=flux[linePixel];
                double maxFlux=flux[linePixel];
                int halfWidth=(int)Math.ceil(Math.log10(1.5/lineWavelength+1.0)/lres);
                for(int k=linePixel-halfWidth; k<linePixel+halfWidth; k++){
                  if(k>=0 && k<=nBins-1){
                    if(flux[k]<minFlux) minFlux=flux[k];
                    if(flux[k]>maxFlux) maxFlux=flux[k];
                  }
                }
                lineMinFlux.add(minFlux);
                lineMaxFlux.add(maxFlux);
                double blueMin=flux[linePixel];
                double blueMax=flux[linePixel];
                double maxError=errflux[linePixel];
                for(int k=linePixel-(int)Math.ceil(Math.log10(1.5*labelSpacing*xWidth/lineWavelength+1.0)/lres); k<=linePixel; k++){
                  if(k>=0 && k<=nBins-1){
                    if(flux[k]<blueMin) blueMin=flux[k];
                    if(flux[k]>blueMax) blueMax=flux[k];
                    if(errflux[k]>maxError) maxError=errflux[k];
                  }
                }
                labelHeights.add(maxError);
                blueMinFlux.add(blueMin);
                blueMaxFlux.add(blueMax);
                labelBaseHeights.add(maxError);
                lineLoggf.add(sysLoggfMaxIntervening[j]);
                nLabels++;
              }
            }
          }
        }

        // sort the marked lines in increasing wavelength order
        for(int i=0; i<lineLabels.size(); i++){
          // Bubble sort by observed wavelength. Every swap must move all ten vectors together, or
          // labels, heights and colours attach to the wrong line; a vector added later needs a
          // swap here too.
          for(int j=0; j<lineLabels.size()-1; j++){
            if(lineWavelengths.get(j+1)<lineWavelengths.get(j)){
              Collections.swap(lineLabels, j, j+1);
              Collections.swap(lineWavelengths, j, j+1);
              Collections.swap(lineIsOutflow, j, j+1);
              Collections.swap(labelHeights, j, j+1);
              Collections.swap(blueMinFlux, j, j+1);
              Collections.swap(blueMaxFlux, j, j+1);
              Collections.swap(lineMinFlux, j, j+1);
              Collections.swap(lineMaxFlux, j, j+1);
              Collections.swap(labelBaseHeights, j, j+1);
              Collections.swap(lineLoggf, j, j+1);
            }
          }
        }

        // raise labels that would overlap the spectrum or a close neighbouring label
        int[] labelLevel=new int[lineLabels.size()];
        // Gives each label a level; each level lifts it by labelStep, 15% of yMaxPlot, above its
        // base height. The first label always keeps level 0.
        for(int i=1; i<lineLabels.size(); i++){
          labelLevel[i]=0;
          int first;
          // Walks left while earlier lines lie within 1.5*labelSpacing*xWidth of this one; after
          // the increment, first is the leftmost close neighbour. Because the entries are sorted,
          // the close neighbours form one contiguous run.
          for(first=i-1; first>=0 && Math.abs(lineWavelengths.get(i)-lineWavelengths.get(first))<1.5*labelSpacing*xWidth; first--){}
          first++;
          for(int k=0; k<2; k++){
            // Raises the label while its band, from base+level*step to base+(level+1)*step,
            // overlaps the blueward flux range, that is, is neither wholly below blueMin nor
            // wholly above blueMax. The loop runs twice, so at most two raises happen here. With
            // step 0.6, base 0.2 and a blue range of 0.5 to 1.5, level 0 (0.2 to 0.8) and level 1
            // (0.8 to 1.4) both overlap, and the label stops at level 2.
            if(!(labelBaseHeights.get(i)+(labelLevel[i]+1)*labelStep*yMaxPlot<blueMinFlux.get(i)) && !(labelBaseHeights.get(i)+labelLevel[i]*labelStep*yMaxPlot>blueMaxFlux.get(i))){
              labelLevel[i]++;
            }
          }
          // Each close neighbour, taken left to right, that already sits on this label's level
          // pushes it up one more level. The same spectrum check then follows, with at most two
          // further raises.
          for(int j=first; j<i; j++){
            if(labelLevel[j]==labelLevel[i]){
              labelLevel[i]++;
              for(int k=0; k<2; k++){
                if(!(labelBaseHeights.get(i)+(labelLevel[i]+1)*labelStep*yMaxPlot<blueMinFlux.get(i)) && !(labelBaseHeights.get(i)+labelLevel[i]*labelStep*yMaxPlot>blueMaxFlux.get(i))){
                  labelLevel[i]++;
                }
              }
            }
          }
          // Final label height in flux units; it is converted to drawing units only when the label
          // is drawn.
          labelHeights.set(i, labelBaseHeights.get(i)+labelLevel[i]*labelStep*yMaxPlot);
        }

        // Each marker is blue for the sysNum system and green for the others, and is drawn in
        // three pieces around the spectrum.
        psOutputString+="%drawing outflow system lines\n"+
          "0.425 setlinewidth /Helvetica-BoldOblique 9 selectfont ";
        for(int i=0; i<lineLabels.size(); i++){
          if(lineIsOutflow.get(i)){
            psOutputString+="0.25 0.25 0.9 setrgbcolor ";
          }
          else{
            psOutputString+="0.15 0.8 0.15 setrgbcolor ";
          }
          double xLine=(lineWavelengths.get(i)-wave[xMinPixel])*xScaleFactorSpect+leftBorder;
          // Solid piece from the bottom border up to 3 units below the lowest flux near the line,
          // so it stops short of the spectrum.
          psOutputString+=String.format("[] 0 setdash %1$.1f %2$.1f M %3$.1f %4$.1f L stroke ", xLine, bottomBorder*1.0F, xLine, (lineMinFlux.get(i)*yScaleFactorSpect+bottomBorder-3.0)*1.0);
          // Dotted piece from 3 units above the highest nearby flux up to the gauge line labelled
          // 1.
          psOutputString+=String.format("[1.133 2.834] 0 setdash %1$.1f %2$.1f M %3$.1f %4$.1f L stroke ", xLine, (lineMaxFlux.get(i)*yScaleFactorSpect+bottomBorder+3.0)*1.0, xLine, (gaugeLevels[0]*yScaleFactorSpect+bottomBorder)*1.0);
          // Solid top piece from F*(1-loggf/18), F being the window's peak flux, up to 1.125*F, so
          // its lower end lands on the gauge value of the line's log(gf). For loggf -0.508 it
          // starts at 1.028*F, a little above the 0 line.
          psOutputString+=String.format("[] 0 setdash %1$.1f %2$.1f M %3$.1f %4$.1f L stroke ", xLine, (yMaxPlot/1.25-yMaxPlot/1.25/18.0*lineLoggf.get(i))*yScaleFactorSpect+bottomBorder, xLine, 1.125*yMaxPlot/1.25*yScaleFactorSpect+bottomBorder);
          // The label is rotated 90 degrees to read upward, 1 unit left of the marker, starting at
          // its chosen height.
          psOutputString+=String.format("%1$.1f %2$.1f M 90 rotate (%3$s) show -90 rotate stroke\n", xLine-1.0, (labelHeights.get(i)*yScaleFactorSpect+bottomBorder+1.0)*1.0, lineLabels.get(i));
        }

        // Draws a blue rule at 1.125 of the peak flux, where all marker tops end. Then come the
        // sysNum redshift in blue and qsoShift in black at set spots near the top right, and the
        // object name centred above the plot.
        psOutputString+="%drawing object labels\n0.25 0.25 0.9 setrgbcolor 0.425 setlinewidth [] 0 setdash "+
          String.format("%1$.1f %2$.1f M %3$.1f %4$.1f L ", leftBorder*1.0F, (yMaxPlot/1.25*1.125*yScaleFactorSpect+bottomBorder)*1.0, (xDimPage-rightBorder)*1.0F, (yMaxPlot/1.25*1.125*yScaleFactorSpect+bottomBorder)*1.0)+
          "stroke\n"+
          "0.25 0.25 0.9 setrgbcolor /Helvetica-BoldOblique 10 selectfont 657 510 M "+"(z="+String.format("%1$.4f", sysShift[sysNum])+") show\n"+
          "0 0 0 setrgbcolor /Helvetica-BoldOblique 12 selectfont 657 530 M "+"(z="+String.format("%1$.4f", qsoShift)+") show\n"+
          "0 0 0 setrgbcolor /Helvetica-BoldOblique 14 selectfont "+(xDimPage/2-40)+" "+(yDimPage-30)+" M "+"("+objectName+") show\n";

        psOutputString+="\nshowpage\n";
      }
    }
    
    // %%EOF closes the document after all pages.
    psOutputString+="\n%%EOF";

    return psOutputString;
  }
  
  /**
   * Builds a second landscape PostScript document: an overview page, then windows of 600 bins
   * each, extended by an overlap. The spectrum sits between a bottom band for line labels and a
   * top band for bracketed outflow groups. Window pages add a gauge, dashed markers for systems
   * with sysExcited 1, red strength ticks for systems with sysExcited 0, and one coloured bracket
   * per distinct line that joins its outflow components.
   */
  public String makeFluxPlot() {

    double tickLength=15; // length of the ticks in drawing units
    double minorTickLength=7.5; // length of the minor ticks in drawing units
    
    int xDimPage=792; // horizontal length of the page in drawing units
    int yDimPage=612; // vertical width of the page in drawing units
    int topBorder=50; // white space on the top of the page in drawing units
    int bottomBorder=50; // white space on the bottom of the page in drawing units
    int leftBorder=60; // white space on the left of the page in drawing units
    int rightBorder=28; // white space on the right of the page in drawing units
    int leftPadding=42; // extra white space in the left padding of each plot (for y-axis units and labels)
    int rightPadding=0; // extra white space in the right padding of each plot (for y-axis units and labels)
    int topPadding=74; // extra white space on the top of each plot (for system lines and labels)
    int bottomPadding=56; // extra white space on the bottom of each plot (for system lines and labels)
    
    int xDimPlot=xDimPage-leftBorder-rightPadding-leftPadding-rightBorder; // horizontal length of the main plot in drawing units
    int yDimPlot=yDimPage-topBorder-topPadding-bottomPadding-bottomBorder; // vertical length of the main plot in drawing units

    int pixelWindowWidth=600; // horizontal width of the window in wavelength bins
    // Counts pages in bins rather than wavelength: 4000 bins give ceil(6.67)=7 window pages plus
    // the overview.
    int nPages=(int)Math.ceil(nMax/(pixelWindowWidth*1.0)); // total number of pages
    // The overlap equals the left padding expressed in bins at the window's scale:
    // 600/704*42=35.8, rounded to 36, so each window covers 636 bins.
    int pixelWindowOverlap=(int)Math.rint(pixelWindowWidth/((xDimPage-leftBorder-rightBorder)*1.0F)*leftPadding); // width of the overlap between consecutive windows in wavelength bins

    // Unlike makeMaxPlot, this defines no M or L shorthand, so paths spell out moveto and lineto.
    String psOutputString="%!PS-Adobe-3.0\n"+
      "%%BoundingBox: "+xDimPage+" "+yDimPage+" 0 0\n"+
      "%%Pages: "+(nPages+1)+"\n"+
      "%%EndComments\n";
    
    for(int m=-1; m<nPages; m++){
      // Page labels start at 0 for the overview. The page setup line ends without a newline, which
      // the next string supplies.
      psOutputString+="\n%%Page: "+(m+1)+" "+(m+1)+"\n"+
        "%%PageOrientation: Landscape\n"+
      "%%PageBoundingBox: 612 792 0 0";
      
      // Windows start every 600 bins. For m=-1 the negative start is replaced by the full range
      // just below.
      int xMinPixel=m*pixelWindowWidth;
      int xMaxPixel=xMinPixel+pixelWindowWidth+pixelWindowOverlap;
      if(xMaxPixel>=nMax) xMaxPixel=nMax-1; // right-most window can have fewer bins than the others
      if(m==-1){
        xMinPixel=0;
        xMaxPixel=nMax-1;
      } 
      
      // Window peak flux plus 5%. As in makeMaxPlot, a window with no positive flux leaves it at
      // 0.
      double yMaxPlot=0.0;
      for(int i=xMinPixel; i<xMaxPixel; i++){
        if(flux[i]>yMaxPlot) yMaxPlot=flux[i];
      }
      yMaxPlot=yMaxPlot*1.05;

      // The landscape rotation is issued at the start of every page, inside that page's own
      // section.
      psOutputString+="\n90 rotate 0 -612 translate\n%drawing top axis "+
        "\n/Helvetica 24 selectfont\n1.4 setlinewidth\n0 0 0 setrgbcolor\n";
      double xScaleFactor=(xDimPage-leftBorder-rightBorder)/((wave[xMaxPixel]-wave[xMinPixel])/(qsoShift+1)); // horizontal scaling factor from rest wavelength to drawing coordinates
      // Flux maps onto the 382 units of the padded plot area, from 106 to 488, leaving 56 units
      // below and 74 above for labels and brackets.
      double yScaleFactor=yDimPlot/(yMaxPlot*1.0); // vertical scaling factor from physical flux units to drawing coordinates
      // The rest-axis spacing uses the whole rest span instead of half, giving sparser ticks than
      // makeMaxPlot: a 150 angstrom span gives 100, while 90 gives 10.
      double xMajorTickSpacing=Math.pow(10,(Math.floor(Math.log10((wave[xMaxPixel]-wave[xMinPixel])/1.0/(qsoShift+1))))); // spacing of the major x-axis ticks in rest wavelength angstroms
      double xMinorTickSpacing=xMajorTickSpacing/10; // spacing of the minor x-axis ticks in rest wavelength angstroms
      double xMinTickNumber=Math.ceil(wave[xMinPixel]/(qsoShift+1)/xMajorTickSpacing)*xMajorTickSpacing; // label of the minimum x-axis tick
      double nXTicks=Math.floor((wave[xMaxPixel]/(qsoShift+1)-xMinTickNumber)/xMajorTickSpacing); // total number of major ticks
      
      // Two rules at the top: the page border line and, 74 units lower, the top of the plot area.
      // The band between them holds the brackets.
      psOutputString+=leftBorder+" "+(yDimPage-topBorder)+" moveto "+(xDimPage-rightBorder)+" "+(yDimPage-topBorder)+" lineto\n";
      psOutputString+=leftBorder+" "+(yDimPage-topBorder-topPadding)+" moveto "+(xDimPage-rightBorder)+" "+(yDimPage-topBorder-topPadding)+" lineto\n";
      for(int i=-1; i<nXTicks+1; i++){
        double xPixel=((xMinTickNumber+i*xMajorTickSpacing)-wave[xMinPixel]/(qsoShift+1))*xScaleFactor+leftBorder;
        double yPixel=yDimPage-topBorder;
        if(xPixel>=leftBorder*1.0 && xPixel<=(xDimPage-rightBorder)*1.0){
          psOutputString+=String.format("%1$.1f %2$.1f moveto %3$.1f %4$.1f lineto ", xPixel, yPixel, xPixel, yPixel-tickLength);
          psOutputString+=String.format("%1$.1f %2$.1f moveto (%3$d) show ", xPixel-30.0, yPixel+5.0, (int)(xMinTickNumber+i*xMajorTickSpacing));
        }
        for(int j=1; j<10; j++){
          double xPixelMinor=((xMinTickNumber+i*xMajorTickSpacing+j*xMinorTickSpacing)-wave[xMinPixel]/(qsoShift+1))*xScaleFactor+leftBorder;
          if(xPixelMinor>=leftBorder*1.0 && xPixelMinor<=(xDimPage-rightBorder)*1.0){
            psOutputString+=String.format("%1$.1f %2$.1f moveto %3$.1f %4$.1f lineto ", xPixelMinor, yPixel, xPixelMinor, yPixel-minorTickLength);
          }
        }
      }
      psOutputString+="/Helvetica 24 selectfont\n"+
        (xDimPage/2-110)+" "+(yDimPage-topBorder+30)+" moveto (Rest Wavelength [Ang]) show\n"+
        "stroke\n";
      
      psOutputString+="\n%drawing bottom axis "+
      "\n/Helvetica 24 selectfont\n1.4 setlinewidth\n0 0 0 setrgbcolor\n";
      // Reused for the observed axis. From here on, xScaleFactor is the observed-wavelength scale
      // that every later x position on this page relies on.
      xScaleFactor=(xDimPage-leftBorder-rightBorder)/(wave[xMaxPixel]-wave[xMinPixel]); // horizontal scaling factor from observed wavelength to drawing coordinates
      yScaleFactor=yDimPlot/(yMaxPlot*1.0); // vertical scaling factor from physical flux units to drawing coordinates
      xMajorTickSpacing=Math.pow(10,(Math.floor(Math.log10((wave[xMaxPixel]-wave[xMinPixel])/2.0)))); // spacing of the major x-axis ticks in observed wavelength angstroms
      xMinorTickSpacing=xMajorTickSpacing/10; // spacing of the minor x-axis ticks in observed wavelength angstroms
      double xMinTickNumberF=Math.ceil(wave[xMinPixel]/xMajorTickSpacing)*xMajorTickSpacing; // label of the minimum x-axis tick
      nXTicks=Math.floor((wave[xMaxPixel]-xMinTickNumberF)/xMajorTickSpacing); // total number of major ticks
      
      psOutputString+=leftBorder+" "+bottomBorder+" moveto "+(xDimPage-rightBorder)+" "+bottomBorder+" lineto\n";
      // The matching pair at the bottom: the border line and the plot area floor at 106, with the
      // band between them for rotated line labels.
      psOutputString+=leftBorder+" "+(bottomBorder+bottomPadding)+" moveto "+(xDimPage-rightBorder)+" "+(bottomBorder+bottomPadding)+" lineto\n";
      for(int i=-1; i<nXTicks+1; i++){
        double xPixel=((xMinTickNumberF+i*xMajorTickSpacing)-wave[xMinPixel])*xScaleFactor+leftBorder;
        double yPixel=bottomBorder*1.0;
        if(xPixel>=leftBorder*1.0 && xPixel<=(xDimPage-rightBorder)*1.0){
          psOutputString+=String.format("%1$.1f %2$.1f moveto %3$.1f %4$.1f lineto ", xPixel, yPixel, xPixel, yPixel+tickLength);
          psOutputString+=String.format("%1$.1f %2$.1f moveto (%3$d) show ", xPixel-30.0, yPixel-23.0, (int)(xMinTickNumberF+i*xMajorTickSpacing));
        }
        for(int j=1; j<10; j++){
          double xPixelMinor=((xMinTickNumberF+i*xMajorTickSpacing+j*xMinorTickSpacing)-wave[xMinPixel])*xScaleFactor+leftBorder;
          if(xPixelMinor>=leftBorder*1.0 && xPixelMinor<=(xDimPage-rightBorder)*1.0){
            psOutputString+=String.format("%1$.1f %2$.1f moveto %3$.1f %4$.1f lineto ", xPixelMinor, yPixel, xPixelMinor, yPixel+minorTickLength);
          }
        }
      }          
      psOutputString+="/Helvetica 24 selectfont\n"+
        (xDimPage/2-130)+" "+(bottomBorder-48)+" moveto (Observed Wavelength [Ang]) show\n"+
        "stroke\n";

      psOutputString+="\n%drawing left and right axis "+
      "\n/Helvetica 24 selectfont\n1.4 setlinewidth\n0 0 0 setrgbcolor\n";
      xScaleFactor=(xDimPage-leftBorder-rightBorder)/(wave[xMaxPixel]-wave[xMinPixel]);
      yScaleFactor=yDimPlot/(yMaxPlot*1.0);
      double yMajorTickSpacing=Math.pow(10,(Math.floor(Math.log10(yMaxPlot/2.0)))); // spacing of the major y-axis ticks in physical flux units
      double yMinorTickSpacing=yMajorTickSpacing/10; // spacing of the minor y-axis ticks in physical flux units
      double yMinTickNumber=0.0; // label of the minimum y-axis tick
      double nYTicks=Math.floor(yMaxPlot/yMajorTickSpacing); // total number of major ticks
      
      psOutputString+=leftBorder+" "+bottomBorder+" moveto "+leftBorder+" "+(yDimPage-topBorder)+" lineto\n";
      psOutputString+=(xDimPage-rightBorder)+" "+bottomBorder+" moveto "+(xDimPage-rightBorder)+" "+(yDimPage-topBorder)+" lineto\n";
      for(int i=0; i<nYTicks+1; i++){
        double xPixel=leftBorder*1.0;
        // Ticks count up from the plot area floor, and only ticks inside the plot area are drawn.
        // As in makeMaxPlot, they are labelled with the tick index.
        double yPixel=(yMinTickNumber+i*yMajorTickSpacing)*yScaleFactor+bottomBorder+bottomPadding;
        if(yPixel>=(bottomBorder+bottomPadding)*1.0 && yPixel<=(yDimPage-topBorder-topPadding)*1.0){
          psOutputString+=String.format("%1$.1f %2$.1f moveto %3$.1f %4$.1f lineto ", xPixel, yPixel, xPixel+tickLength, yPixel);
          psOutputString+=String.format("%1$.1f %2$.1f moveto (%3$d) show ", xPixel-35.0, yPixel-10.0, i);
          psOutputString+=String.format("%1$.1f %2$.1f moveto %3$.1f %4$.1f lineto ", (xDimPage-rightBorder)*1.0F, yPixel, xDimPage-rightBorder-tickLength, yPixel);
        }
        for(int j=1; j<10; j++){
          double yPixelMinor=(yMinTickNumber+i*yMajorTickSpacing+j*yMinorTickSpacing)*yScaleFactor+bottomBorder+bottomPadding;
          if(yPixelMinor>=(bottomBorder+bottomPadding)*1.0 && yPixelMinor<=(yDimPage-topBorder-topPadding)*1.0){
            psOutputString+=String.format("%1$.1f %2$.1f moveto %3$.1f %4$.1f lineto ", xPixel, yPixelMinor, xPixel+minorTickLength, yPixelMinor);
            psOutputString+=String.format("%1$.1f %2$.1f moveto %3$.1f %4$.1f lineto ", (xDimPage-rightBorder)*1.0F, yPixelMinor, xDimPage-rightBorder-minorTickLength, yPixelMinor);
          }
        }
      }
      // The axis title carries the flux power as text, such as 1E-16.
      psOutputString+="/Helvetica 24 selectfont\n"+
        (leftBorder-40)+" "+(yDimPage/2-100)+" moveto 90 rotate (Flux [1E"+
        String.format("%1$d", (int)Math.rint(Math.log10(yMajorTickSpacing)))+" erg/s/cm2/A]) show -90 rotate\n"+
        "stroke\n";
      
      psOutputString+="%drawing spectrum\n"+
        "0.5 setlinewidth\n"+
        "0 0 0 setrgbcolor\n";
      xScaleFactor=(xDimPage-leftBorder-rightBorder)/(wave[xMaxPixel]-wave[xMinPixel]);
      yScaleFactor=yDimPlot/(yMaxPlot*1.0);
      // Path start at the first bin. Unlike makeMaxPlot, each step below is emitted as two
      // separate moveto/lineto segments.
      double previousXCoord=(wave[xMinPixel]-wave[xMinPixel])*xScaleFactor+leftBorder;
      double previousYCoord=flux[xMinPixel]*yScaleFactor+bottomBorder+bottomPadding;
      for(int i=xMinPixel; i<xMaxPixel; i++){
        double previousXCoord2=previousXCoord;
        double previousYCoord2=previousYCoord;
        previousXCoord=(wave[i]-wave[xMinPixel])*xScaleFactor+leftBorder;
        previousYCoord=flux[i]*yScaleFactor+bottomBorder+bottomPadding;
        // A vertical segment at the previous x from the previous flux to the new flux, then a
        // horizontal run to this bin. This gives the same step shape as makeMaxPlot.
        psOutputString+=String.format("%1$.1f %2$.1f moveto %3$.1f %4$.1f lineto ", previousXCoord2, previousYCoord2, previousXCoord2, previousYCoord);
        psOutputString+=String.format("%1$.1f %2$.1f moveto %3$.1f %4$.1f lineto ", previousXCoord2, previousYCoord, previousXCoord, previousYCoord);
      }
      psOutputString+="stroke\n";

      psOutputString+="%drawing spectrum errors\n"+
        "0.5 setlinewidth\n"+
        "0 0 0 setrgbcolor\n";
      xScaleFactor=(xDimPage-leftBorder-rightBorder)/(wave[xMaxPixel]-wave[xMinPixel]);
      yScaleFactor=yDimPlot/(yMaxPlot*1.0);
      previousXCoord=(wave[xMinPixel]-wave[xMinPixel])*xScaleFactor+leftBorder;
      // The error curve is drawn the same way on the same scale.
      previousYCoord=errflux[xMinPixel]*yScaleFactor+bottomBorder+bottomPadding;
      for(int i=xMinPixel; i<xMaxPixel; i++){
        double previousXCoord2=previousXCoord;
        double previousYCoord2=previousYCoord;
        previousXCoord=(wave[i]-wave[xMinPixel])*xScaleFactor+leftBorder;
        previousYCoord=errflux[i]*yScaleFactor+bottomBorder+bottomPadding;
        psOutputString+=String.format("%1$.1f %2$.1f moveto %3$.1f %4$.1f lineto ", previousXCoord2, previousYCoord2, previousXCoord2, previousYCoord);
        psOutputString+=String.format("%1$.1f %2$.1f moveto %3$.1f %4$.1f lineto ", previousXCoord2, previousYCoord, previousXCoord, previousYCoord);
      }
      psOutputString+="stroke\n";

      psOutputString+="%drawing object name\n"+
        "0 0 0 setrgbcolor 1.0 setlinewidth /Helvetica 24 selectfont\n";
      // Object name and qsoShift to five decimals, rotated to run down the right margin from (769,
      // 406).
      psOutputString+=(xDimPage-rightBorder+5)+" "+(yDimPage/2+100)+" moveto -90 rotate ("+objectName+String.format("     z=%1$.5f",qsoShift)+") show 90 rotate stroke\n";

      if(m==-1){ // the overview page has no line markers
        psOutputString+="\nshowpage\n";
      }
      else{
        // Gauge line i sits at 478-15*i, that is 478, 463, 448 and 433, labelled -2, -1, 0 and 1.
        // yOffset shifts log10(lineWave*lineOsc) so that a value equal to yOffset lands on the 0
        // line.
        int gaugeOffset=10,valueSpacing=15; // constants to set the line strength gauge position and scale
        double yOffset=2.704;
        psOutputString+="%drawing line strength gauge\n"+
          "0.9 0.25 0.25 setrgbcolor\n/Helvetica 12 selectfont\n[3 3] 0 setdash ";
        for(int i=0; i<4; i++){
          psOutputString+=String.format("%1$.1f %2$.1f moveto %3$.1f %4$.1f lineto ", leftBorder*1.0F, (yDimPage-topBorder-topPadding-gaugeOffset-valueSpacing*i)*1.0F, (xDimPage-rightBorder-leftPadding)*1.0F, (yDimPage-topBorder-topPadding-gaugeOffset-valueSpacing*i)*1.0F)+
            String.format("%1$.1f %2$.1f moveto ", (xDimPage-rightBorder-leftPadding+4)*1.0F, (yDimPage-topBorder-topPadding-gaugeOffset-valueSpacing*i-5)*1.0F)+
            "("+String.format("%1$ d", i-2)+") show\n";
        }
        // A solid black vertical at x=722, from the bottom to the top border, separates the gauge
        // labels from the plot.
        psOutputString+="stroke 0 0 0 setrgbcolor "+
          String.format("%1$.1f %2$.1f moveto %3$.1f %4$.1f lineto ", (xDimPage-rightBorder-leftPadding)*1.0F, bottomBorder*1.0F, (xDimPage-rightBorder-leftPadding)*1.0F, (yDimPage-topBorder)*1.0F)+
          "stroke [] 0 setdash\n";

        psOutputString+="%drawing intervening system lines\n"+
          "0 0 0 setrgbcolor 1.0 setlinewidth [6 6] 0 setdash ";
        // Systems with sysExcited 1 get dashed verticals across the plot area at each of their
        // lines' observed wavelengths inside the window.
        for(int i=0; i<numSystems; i++){
          if(sysExcited[i]==1){
            for(int j=0; j<totNumLines; j++){
              if(sysLine[i][j]){
                double xCoord=(lineWave[j]*(1+sysShift[i])-wave[xMinPixel])*xScaleFactor+leftBorder;
                if(xCoord>=leftBorder*1.0 && xCoord<=(xDimPage-rightBorder)*1.0){
                  psOutputString+=String.format("%1$.1f %2$.1f moveto %3$.1f %4$.1f lineto ", xCoord, (bottomBorder+bottomPadding)*1.0F, xCoord, (yDimPage-topBorder-topPadding)*1.0F);
                }
              }
            }
            psOutputString+="\n";
          }
        }
        psOutputString+="stroke 0.5 setlinewidth [] 0 setdash\n";

        psOutputString+="%drawing outflow system line strengths\n"+
          "0.9 0.25 0.25 setrgbcolor 2.0 setlinewidth ";
        for(int i=0; i<numSystems; i++){
          if(sysExcited[i]==0){
            for(int j=0; j<totNumLines; j++){
              if(sysLine[i][j]){
                double xCoord=(lineWave[j]*(1+sysShift[i])-wave[xMinPixel])*xScaleFactor+leftBorder;
                if(xCoord>=leftBorder*1.0 && xCoord<=(xDimPage-rightBorder)*1.0){
                  // Red tick from the plot top down to the gauge value of
                  // log10(lineWave*lineOsc)-yOffset. For example, lineWave*lineOsc = 500 gives
                  // log10 2.699; minus 2.704 that is -0.005, so the tick ends at 478-15*1.995 =
                  // 448.1, on the 0 line.
                  psOutputString+="0.9 0.25 0.25 setrgbcolor 1.4 setlinewidth "+String.format("%1$.1f %2$.1f moveto %3$.1f %4$.1f lineto ", xCoord, (yDimPage-topBorder-topPadding)*1.0F, xCoord, (yDimPage-topBorder-topPadding-gaugeOffset-valueSpacing*(Math.log10(lineWave[j]*lineOsc[j])-yOffset+2.0))*1.0);
                }
              }
            }
            psOutputString+="\n";
          }
        }
        psOutputString+="stroke 0.5 setlinewidth\n";
        
        psOutputString+="%drawing intervening system line labels\n"+
          "/Helvetica 9 selectfont\n";
        // Labels every line of systems whose sysExcited is not 0, just under the plot area floor,
        // rotated to read downward.
        for(int i=0; i<numSystems; i++){
          if(sysExcited[i]!=0){
            psOutputString+="0 0 0 setrgbcolor ";
            for(int j=0; j<totNumLines; j++){
              if(sysLine[i][j]){
                double xCoord=(lineWave[j]*(1+sysShift[i])-wave[xMinPixel])*xScaleFactor+leftBorder;
                // Label text: element name, the romanNumerals entry for the ion, a star when
                // lineEi is above zero, and the rest wavelength to three decimals.
                String lineLabel=elemName[lineElem[j]]+" "+romanNumerals[lineIon[j]]+(lineEi[j]>0.0F?"*":"")+String.format(" %1$.3f", lineWave[j]);
                if(xCoord>=leftBorder*1.0 && xCoord<=(xDimPage-rightBorder)*1.0){
                  psOutputString+=String.format("%1$.1f %2$.1f moveto -90 rotate (%3$s) show 90 rotate ", (xCoord-2.0)*1.0, (bottomBorder+bottomPadding-2)*1.0F, lineLabel);
                }
              }
            }
            psOutputString+="stroke\n";
          }
        }

        // label and connect the different outflow components of a given line with brackets
        int nOutflows=0;
        for(int i=0; i<numSystems; i++){
          if(sysExcited[i]==0){
            nOutflows++;
          }
        }
        boolean[] detectedToTheLeft=new boolean[totNumLines]; // an element is true if a line falls in the previous window, but not in this plot pane
        boolean[] detectedToTheRight=new boolean[totNumLines]; // an element is true if a line falls in the next window, but not in this plot pane

        Vector<Double> xPixelLine=new Vector<>(); // observed wavelengths of the outflow lines in this window
        Vector<Integer> lineLabels=new Vector<>(); // line indices
        Vector<Integer> lineSystem=new Vector<>(); // system indices
        double nearSysTolerance=0.01; // systems closer than this in redshift are components of one group
        
        String[] alphabet={"A","B","C","D","E","F","G","H","I","J","K","L","M","N","O","P","Q","R","S","T","U","V","W","X","Y","Z"};
        String[] compGrp=new String[numSystems];
        // Names the systems with sysExcited 0: a letter per group and a running number within it.
        // Outflow redshifts 2.000, 2.005 and 2.100, in index order, become A1, A2 and B1.
        int n=-1,primaryCpt=1;
        for(int i=0; i<numSystems; i++){
          if(sysExcited[i]==0){
            if(n==-1){
              primaryCpt=1;
              n++;
              compGrp[i]=alphabet[n]+primaryCpt;
            }
            else{
              // The comparison is always against index i-1, whatever that system's sysExcited
              // value. A non-outflow system lying between two outflow systems therefore decides
              // whether the second one joins the group.
              if(i>0 && Math.abs(sysShift[i-1]-sysShift[i])<=nearSysTolerance){
                primaryCpt++;
                compGrp[i]=alphabet[n]+primaryCpt;
              }
              else{
                primaryCpt=1;
                n++;
                compGrp[i]=alphabet[n]+primaryCpt;
              }
            }
          }
        }

        for(int i=0; i<numSystems; i++){
          if(sysExcited[i]==0){
            for(int j=0; j<totNumLines; j++){
              // Outflow lines inside this window's observed range are collected for brackets; the
              // others only set a flag for an arrow toward a neighbouring window.
              if(sysLine[i][j] && lineWave[j]*(1+sysShift[i])>=wave[xMinPixel] && lineWave[j]*(1+sysShift[i])<=wave[xMaxPixel]){
                xPixelLine.add(lineWave[j]*(1+sysShift[i]));
                lineLabels.add(j);
                lineSystem.add(i);
              }
              else if(sysLine[i][j] && m>0 && lineWave[j]*(1+sysShift[i])>=wave[xMinPixel-pixelWindowWidth] && lineWave[j]*(1+sysShift[i])<=wave[xMaxPixel-pixelWindowWidth]){
                detectedToTheLeft[j]=true;
              }
              else if(sysLine[i][j] && m<nPages && lineWave[j]*(1+sysShift[i])>=wave[(xMinPixel+pixelWindowWidth)>wave.length-1?wave.length-1:xMinPixel+pixelWindowWidth] && lineWave[j]*(1+sysShift[i])<=wave[(xMaxPixel+pixelWindowWidth-pixelWindowOverlap)>wave.length-1?wave.length-1:xMaxPixel+pixelWindowWidth-pixelWindowOverlap]){
                detectedToTheRight[j]=true;
              }
            }
          }
        }

        // now sort the system lines in increasing wavelength order
        for(int i=0; i<xPixelLine.size(); i++){
          // Bubble sort from the end, swapping the three parallel vectors together so each
          // wavelength keeps its line and its system.
          for(int j=xPixelLine.size()-1; j>i; j--){
            if(xPixelLine.get(j)<xPixelLine.get(j-1)){
              int temp=lineLabels.get(j);
              lineLabels.set(j, lineLabels.get(j-1));
              lineLabels.set(j-1, temp);
              temp=lineSystem.get(j);
              lineSystem.set(j, lineSystem.get(j-1));
              lineSystem.set(j-1, temp);
              double temp2=xPixelLine.get(j);
              xPixelLine.set(j, xPixelLine.get(j-1));
              xPixelLine.set(j-1, temp2);
            }
          }
        }

        // Copies the sorted vectors into arrays. matchID1 groups occurrences of the same line, and
        // matchID2 picks the component name.
        int numberOfLines=xPixelLine.size();
        int nline=0; // number of distinct lines, one bracket each
        int[] matchID1=new int[numberOfLines]; // line index
        int[] matchID2=new int[numberOfLines]; // system index
        double[] lineConnect=new double[numberOfLines];
        for(int i=0; i<numberOfLines; i++){
          matchID1[i]=lineLabels.get(i);
          matchID2[i]=lineSystem.get(i);
          lineConnect[i]=xPixelLine.get(i);
        }
        boolean[] lineCounted=new boolean[numberOfLines]; // flag that is set to true once a line has been drawn
        double[] yPixelLine=new double[numberOfLines]; // vertical position of the bracket of each line
        
        int nVer=6; // number of bracket levels
        int yStep=10; // vertical height of each bracket level
        int yMin=6; // height of the bracket ends
        // Bracket level of the current group. It advances before each new group and wraps back to
        // 0 after 5, so consecutive groups step through 1, 2, 3, 4, 5, 0, 1 and share a height
        // only when six apart.
        int nlevel=0;
        psOutputString+="%drawing outflow system line brackets\n"+
          "/Helvetica 9 selectfont 0 0 0 setrgbcolor 1.5 setlinewidth\n";
        // One bracket per distinct line: the first unvisited occurrence starts a group, and later
        // occurrences of the same line index join it. nline ends up as the number of groups and is
        // reused for colours.
        for(int i=0; i<numberOfLines; i++){
          if(!lineCounted[i]){
            double leftL=lineConnect[i];
            double rightL=leftL;
            nline++;
            boolean stackLevels=true;
            int curLine=i;
            if(stackLevels){
              if(++nlevel==nVer){
                nlevel=0;
              }
            }
            else{
              nlevel=0;
            }

            double xLeft=(lineConnect[i]-wave[xMinPixel])*xScaleFactor+leftBorder;
            // Bracket height above the plot top at 488. Level 1 gives 488+10+6=504; level 5 gives
            // 544, with its name 9 units higher at 553, inside the 74-unit band.
            double yLevel=(yDimPage-topBorder-topPadding+nlevel*yStep+yMin)*1.0;
            double xCoord=xLeft;
            // For each member, in increasing wavelength, draws an upward end tick, a bar back to
            // the first member and the component name below. The last member's x is left in xCoord
            // for the right arrow.
            for(int j=i; j<numberOfLines; j++){
              if(matchID1[j]==matchID1[curLine]){
                xCoord=(lineConnect[j]-wave[xMinPixel])*xScaleFactor+leftBorder;
                yPixelLine[j]=yLevel;
                psOutputString+=String.format("%1$.1f %2$.1f moveto %3$.1f %4$.1f lineto ", xCoord, yLevel, xCoord, yLevel+yMin);
                psOutputString+=String.format("%1$.1f %2$.1f moveto %3$.1f %4$.1f lineto ", xCoord, yLevel+yMin, xLeft, yLevel+yMin);
                psOutputString+=String.format("%1$.1f %2$.1f moveto (%3$s) show ", (xCoord+1.0)*1.0, yLevel-yMin-1.0, compGrp[matchID2[j]]);
                rightL=lineConnect[j];
                lineCounted[j]=true;
              }
            }

            // arrows for lines that continue in the neighbouring windows
            if(detectedToTheLeft[matchID1[i]]){
              // Left arrow: an 18-unit bar out of the first member plus a slanted stroke 12 units
              // high. It is drawn when an outflow component of this line falls in the previous
              // window's range.
              psOutputString+=String.format("%1$.1f %2$.1f moveto %3$.1f %4$.1f lineto ", xLeft, yLevel+yMin, xLeft-3*yMin, yLevel+yMin);
              psOutputString+=String.format("%1$.1f %2$.1f moveto %3$.1f %4$.1f lineto ", xLeft-4*yMin, yLevel, xLeft-2*yMin, yLevel+2*yMin);
            }
            
            if(detectedToTheRight[matchID1[i]]){
              // The right arrow mirrors it from the last member, for lines flagged in the next
              // window.
              psOutputString+=String.format("%1$.1f %2$.1f moveto %3$.1f %4$.1f lineto ", xCoord, yLevel+yMin, xCoord+3*yMin, yLevel+yMin);
              psOutputString+=String.format("%1$.1f %2$.1f moveto %3$.1f %4$.1f lineto ", xCoord+2*yMin, yLevel, xCoord+4*yMin, yLevel+2*yMin);
            }

            // Centres the line name over the bracket's wavelength midpoint, allowing 5 drawing
            // units per character. An 11-character name shifts left by 5*11/2, which integer
            // division makes 27.
            double xCenter=((leftL+rightL)/2.0-wave[xMinPixel])*xScaleFactor+leftBorder;
            String lineLabel=elemName[lineElem[matchID1[i]]]+" "+romanNumerals[lineIon[matchID1[i]]]+(lineEi[matchID1[i]]>0.0F?"*":"")+String.format(" %1$.1f", lineWave[matchID1[i]]);
            psOutputString+=String.format("%1$.1f %2$.1f moveto (%3$s) show stroke\n", xCenter-5*lineLabel.length()/2, yLevel+yMin+3.0, lineLabel);
          }
        }

        // Thin dotted connectors run from each member's bracket height down to the plot top;
        // yPixelLine was filled in the bracket loop.
        psOutputString+="0.5 setlinewidth [2 2] 0 setdash ";
        for(int i=0; i<numberOfLines; i++){
          double xCoord=(lineConnect[i]-wave[xMinPixel])*xScaleFactor+leftBorder;
          psOutputString+=String.format("%1$.1f %2$.1f moveto %3$.1f %4$.1f lineto ", xCoord, yPixelLine[i], xCoord, (yDimPage-topBorder-topPadding)*1.0F);
        }
        psOutputString+="stroke [] 0 setdash 0.5 setlinewidth\n";

        // draw the line strengths of each line in its own color
        int colorIndex=-1;
        psOutputString+="1.0 setlinewidth [6 6] 0 setdash ";
        // Clears the visited flags so the colour pass forms exactly the same groups as the bracket
        // pass.
        for(int i=0; i<numberOfLines; i++){
          lineCounted[i]=false;
        }
        for(int i=0; i<numberOfLines; i++){
          if(!lineCounted[i]){
            int curLine=i;
            colorIndex++;
            // A hue of colorIndex/nline spreads the groups evenly around the colour wheel; with 4
            // groups the hues are 0, 0.25, 0.5 and 0.75. With no lines this loop never runs, so
            // the zero divisor is never reached.
            Color color=Color.getHSBColor(colorIndex/(nline*1.0F),1.0F,0.85F);
            psOutputString+=String.format("%1$.2f %2$.2f %3$.2f setrgbcolor ",color.getRed()/255.0F,color.getGreen()/255.0F,color.getBlue()/255.0F);
            for(int j=i; j<numberOfLines; j++){
              if(matchID1[j]==matchID1[curLine]){
                double xCoord=(lineConnect[j]-wave[xMinPixel])*xScaleFactor+leftBorder;
                // Dashed line for each member, from its gauge value down to the plot floor at 106,
                // in its group's colour, so all components of one line share a colour.
                psOutputString+=String.format("%1$.1f %2$.1f moveto %3$.1f %4$.1f lineto ", xCoord, (yDimPage-topBorder-topPadding-gaugeOffset-valueSpacing*(Math.log10(lineWave[matchID1[j]]*lineOsc[matchID1[j]])-yOffset+2.0))*1.0, xCoord, (bottomBorder+bottomPadding)*1.0F);
                lineCounted[j]=true;
              }
            }
            psOutputString+="stroke\n";
          }
        }
        psOutputString+="[] 0 setdash 0.5 setlinewidth\n";
        psOutputString+="\nshowpage\n";
      }
    }

    return psOutputString;
  
  }

  /**
   * Maps a velocity to an x drawing coordinate for makeVCut's system markers as (v - Tx) * 687 /
   * Vx + 70, where 687 is the width between the 70 and 35 unit borders. For example, with Tx
   * -20000 and Vx 25000, v = -9826.6 lands at 349.6.
   */
  public double flatEPSVX(double v) {
    
    int xDimPage=792;
    int yDimPage=612;
    int topBorder=60, bottomBorder=65, leftBorder=70, rightBorder=35;
    int rightPadding=42, leftPadding=0, topPadding=74, bottomPadding=56;
    int xDimPlot=xDimPage-leftBorder-rightPadding-leftPadding-rightBorder;
    int yDimPlot=yDimPage-topBorder-topPadding-bottomPadding-bottomBorder;
    
    return (v-pnlVCutPlot.Tx)*(xDimPage-leftBorder-rightBorder)/(pnlVCutPlot.Vx)+leftBorder;
    
  }

  /**
   * Maps a flux value to y in makeVCut's plot area, which is 357 units tall and starts at 121, as
   * (v - Ty) * 357 / d + 121. d is 1 - Ty when Ty + Vy exceeds 1 and Vy otherwise, so in the first
   * case a value of 1 always lands on the area top at 478. For example, Ty 0.2 and Vy 0.5 map 0.2
   * to 121 and 0.7 to 478.
   */
  public double flatEPSVY(double v) {
    
    int xDimPage=792;
    int yDimPage=612;
    int topBorder=60, bottomBorder=65, leftBorder=70, rightBorder=35;
    int rightPadding=42, leftPadding=0, topPadding=74, bottomPadding=56;
    int xDimPlot=xDimPage-leftBorder-rightPadding-leftPadding-rightBorder;
    
    return (v-pnlVCutPlot.Ty)*(yDimPage-topBorder-topPadding-bottomPadding-bottomBorder)/((pnlVCutPlot.Ty+pnlVCutPlot.Vy)>1.0?(1.0-pnlVCutPlot.Ty):pnlVCutPlot.Vy)+bottomBorder+bottomPadding;
    
  }

  /**
   * Builds a one-page PostScript plot of pnlVCutPlot's curves against velocity. It draws velocity
   * axes top and bottom, relative-flux ticks, one coloured step curve per row of flx with its
   * label, and then a vertical marker for each system. Curves take x from vel over
   * waveNumMin..waveNumMax and y from flatEPSVY; markers use flatEPSVX and flatEPSVY.
   */
  public String makeVCut() {

    double tickLength=15; // length of the ticks in drawing units
    double minorTickLength=7.5; // length of the minor ticks in drawing units
      
    int xDimPage=792; // horizontal length of the page in drawing units
    int yDimPage=612; // vertical width of the page in drawing units
    int topBorder=60, bottomBorder=65, leftBorder=70, rightBorder=35; // top, bottom, left, right border
    int rightPadding=42, leftPadding=0, topPadding=74, bottomPadding=56;
    
    int xDimPlot=xDimPage-leftBorder-rightPadding-leftPadding-rightBorder; // horizontal length of the main plot in drawing units
    int yDimPlot=yDimPage-topBorder-topPadding-bottomPadding-bottomBorder; // vertical length of the main plot in drawing units
    
    String psOutputString="%!PS-Adobe-3.0\n"+
      "%%BoundingBox: "+xDimPage+" "+yDimPage+" 0 0\n"+
      "%%Pages: 1\n"+
      "%%EndComments\n"+
      "%%Page: 1 1\n"+
      "%%PageOrientation: Landscape\n"+
      "%%PageBoundingBox: "+xDimPage+" "+yDimPage+" 0 0\n";
  
    double yMaxPlot=1;
    // Index range into vel and into each row of flx. Both ends must be valid indices, since
    // vel[maxXPixel] is read directly.
    int minXPixel=pnlVCutPlot.waveNumMin, maxXPixel=pnlVCutPlot.waveNumMax;

    psOutputString+="\n90 rotate 0 -612 translate\n%drawing bottom axis "+
      "\n/Helvetica 20 selectfont\n1.4 setlinewidth\n0 0 0 setrgbcolor\n";
    // 687 drawing units span vel[minXPixel] to vel[maxXPixel]; equal end velocities make this
    // infinite.
    double xScaleFactor=(xDimPage-leftBorder-rightBorder)/(pnlVCutPlot.vel[maxXPixel]-pnlVCutPlot.vel[minXPixel]); // horizontal scaling factor from velocity to drawing coordinates
    // Uses the same denominator choice as flatEPSVY, so axis ticks placed with it match curves
    // placed by that method.
    double yScaleFactor=yDimPlot/(pnlVCutPlot.Vy*1.0); // vertical scaling factor from relative flux to drawing coordinates
    if((pnlVCutPlot.Ty+pnlVCutPlot.Vy)>1){
      yScaleFactor=yDimPlot/(1.0-pnlVCutPlot.Ty);
    }
    // The spacing uses the whole velocity span: 35000 km/s gives log10 4.54, floor 4, so major
    // ticks every 10000 and minor ticks every 1000.
    double xMajorTickSpacing=Math.pow(10,(Math.floor(Math.log10((pnlVCutPlot.vel[maxXPixel]-pnlVCutPlot.vel[minXPixel])/1.0)))); // spacing of the major x-axis ticks in km/s
    double xMinorTickSpacing=xMajorTickSpacing/10; // spacing of the minor x-axis ticks in km/s
    double xMinTickNumber=Math.ceil(pnlVCutPlot.vel[minXPixel]/xMajorTickSpacing)*xMajorTickSpacing; // label of the minimum x-axis tick
    double nXTicks=Math.floor((pnlVCutPlot.vel[maxXPixel]-xMinTickNumber)/xMajorTickSpacing); // total number of major ticks
    
    psOutputString+=leftBorder+" "+bottomBorder+" moveto "+(xDimPage-rightBorder)+" "+bottomBorder+" lineto\n";
    psOutputString+=leftBorder+" "+(bottomBorder+bottomPadding)+" moveto "+(xDimPage-rightBorder)+" "+(bottomBorder+bottomPadding)+" lineto\n";
    // A third rule at the top border. The same ticks are repeated there hanging downward, but only
    // the bottom axis is labelled.
    psOutputString+=leftBorder+" "+(yDimPage-topBorder)+" moveto "+(xDimPage-rightBorder)+" "+(yDimPage-topBorder)+" lineto\n";
    for(int i=-1; i<nXTicks+1; i++){
      double xPixel=((xMinTickNumber+i*xMajorTickSpacing)-pnlVCutPlot.vel[minXPixel])*xScaleFactor+leftBorder;
      double yPixel=bottomBorder*1.0;
      if(xPixel>=leftBorder*1.0 && xPixel<=(xDimPage-rightBorder)*1.0){
        psOutputString+=String.format("%1$.1f %2$.1f moveto %3$.1f %4$.1f lineto ", xPixel, yPixel, xPixel, yPixel+tickLength);
        psOutputString+=String.format("%1$.1f %2$.1f moveto (%3$d) show ", xPixel-30.0, yPixel-23.0, (int)(xMinTickNumber+i*xMajorTickSpacing));
        psOutputString+=String.format("%1$.1f %2$.1f moveto %3$.1f %4$.1f lineto ", xPixel, (yDimPage-topBorder)*1.0F, xPixel, (yDimPage-topBorder)*1.0F-tickLength);
      }
      for(int j=1; j<10; j++){
        double xPixelMinor=((xMinTickNumber+i*xMajorTickSpacing+j*xMinorTickSpacing)-pnlVCutPlot.vel[minXPixel])*xScaleFactor+leftBorder;
        if(xPixelMinor>=leftBorder*1.0 && xPixelMinor<=(xDimPage-rightBorder)*1.0){
          psOutputString+=String.format("%1$.1f %2$.1f moveto %3$.1f %4$.1f lineto ", xPixelMinor, yPixel, xPixelMinor, yPixel+minorTickLength);
        }
        if(xPixelMinor>=leftBorder*1.0 && xPixelMinor<=(xDimPage-rightBorder)*1.0){
          psOutputString+=String.format("%1$.1f %2$.1f moveto %3$.1f %4$.1f lineto ", xPixelMinor, (yDimPage-topBorder)*1.0F, xPixelMinor, (yDimPage-topBorder)*1.0F-minorTickLength);
        }
      }
    }
    // Horizontal rule at the top of the plot area, at 478.
    double yPixZero=(yDimPage-topBorder-topPadding)*1.0;
    psOutputString+=String.format("%1$.1f %2$.1f moveto %3$.1f %4$.1f lineto ", leftBorder*1.0F, yPixZero, (xDimPage-rightBorder)*1.0F, yPixZero);
    psOutputString+="/Helvetica 24 selectfont\n"+
      (xDimPage/2-100)+" "+(bottomBorder-48)+" moveto (Velocity [km/s]) show\n"+
      "stroke\n";
  
    psOutputString+="\n%drawing left and right axis "+
      "\n/Helvetica 20 selectfont\n1.4 setlinewidth\n0 0 0 setrgbcolor\n";
    // Relative flux ticks fall every 0.1 whatever the range.
    double yMajorTickSpacing=0.1; // spacing of the major y-axis ticks in relative flux
    double yMinorTickSpacing=yMajorTickSpacing/10; // spacing of the minor y-axis ticks in relative flux
    double yMinTickNumber=pnlVCutPlot.Ty; // lower edge of the y-axis
    double nYTicks=Math.ceil((pnlVCutPlot.Vy)/yMajorTickSpacing); // total number of major ticks
    
    psOutputString+=leftBorder+" "+bottomBorder+" moveto "+leftBorder+" "+(yDimPage-topBorder)+" lineto\n";
    psOutputString+=(xDimPage-rightBorder)+" "+bottomBorder+" moveto "+(xDimPage-rightBorder)+" "+(yDimPage-topBorder)+" lineto\n";
    // Major ticks run from one step below the first multiple of 0.1 at or above Ty up to 1.1, each
    // clipped to the plot area. Ty 0.25 starts at i=2, and the first major tick drawn is 0.3.
    for(int i=(int)Math.ceil(yMinTickNumber/yMajorTickSpacing)-1; i<=1/yMajorTickSpacing+1; i++){
      double xPixel=leftBorder*1.0;
      double yPixel=(i*yMajorTickSpacing-yMinTickNumber)*yScaleFactor+bottomBorder+bottomPadding;
      if(yPixel>=(bottomBorder+bottomPadding)*1.0 && yPixel<=(yDimPage-topBorder-topPadding)*1.0){
        psOutputString+=String.format("%1$.1f %2$.1f moveto %3$.1f %4$.1f lineto ", xPixel, yPixel, xPixel+tickLength, yPixel);
        // Labels show the flux value itself to one decimal, not a tick index.
        psOutputString+=String.format("%1$.1f %2$.1f moveto (%3$.1f) show ", xPixel-35.0, yPixel-10.0, i*yMajorTickSpacing);
        psOutputString+=String.format("%1$.1f %2$.1f moveto %3$.1f %4$.1f lineto ", (xDimPage-rightBorder)*1.0F, yPixel, xDimPage-rightBorder-tickLength, yPixel);
      }
      for(int j=1; j<10; j++){
        double yPixelMinor=(i*yMajorTickSpacing+j*yMinorTickSpacing-yMinTickNumber)*yScaleFactor+bottomBorder+bottomPadding;
        if(yPixelMinor>=(bottomBorder+bottomPadding)*1.0 && yPixelMinor<=(yDimPage-topBorder-topPadding)*1.0){
          psOutputString+=String.format("%1$.1f %2$.1f moveto %3$.1f %4$.1f lineto ", xPixel, yPixelMinor, xPixel+minorTickLength, yPixelMinor);
          psOutputString+=String.format("%1$.1f %2$.1f moveto %3$.1f %4$.1f lineto ", (xDimPage-rightBorder)*1.0F, yPixelMinor, xDimPage-rightBorder-minorTickLength, yPixelMinor);
        }
      }
    }
    psOutputString+="/Helvetica 24 selectfont\n"+
      (leftBorder-40)+" "+(yDimPage/2-100)+" moveto 90 rotate (Relative Flux) show -90 rotate\n"+
      "stroke\n";
  
    psOutputString+="%drawing spectrum\n"+
      "0.5 setlinewidth\n"+
      "/Helvetica 20 selectfont\n";
    xScaleFactor=(xDimPage-leftBorder-rightBorder)/(pnlVCutPlot.vel[maxXPixel]-pnlVCutPlot.vel[minXPixel]);
    yScaleFactor=yDimPlot/(yMaxPlot*1.0);
    // One pass per row of flx. j sets the label position, sortIndex[j] picks the line named in the
    // label, and sortVelIndex[j] picks both the plotted row and the hue.
    for(int j=0; j<pnlVCutPlot.flx.length; j++){
      String curve=elemName[lineElem[pnlVCutPlot.sortIndex[j]]]+" "+romanNumerals[lineIon[pnlVCutPlot.sortIndex[j]]]+(lineEi[pnlVCutPlot.sortIndex[j]]>0.0F?"*":"")+String.format(" %1$.3f", lineWave[pnlVCutPlot.sortIndex[j]]);
      Color color=Color.getHSBColor((pnlVCutPlot.sortVelIndex[j])/(pnlVCutPlot.flx.length*1.0F),1.0F,0.8F);
      psOutputString+=String.format("%1$.2f %2$.2f %3$.2f setrgbcolor\n",color.getRed()/255.0f,color.getGreen()/255.0f,color.getBlue()/255.0f);
      // Labels spread evenly across the 645-unit plot width at height 481; with 3 curves they sit
      // at x 231.25, 392.5 and 553.75.
      psOutputString+=String.format("%1$.1f %2$.1f moveto (",xDimPlot*((j+1)/((pnlVCutPlot.flx.length+1)*1.0F))+leftBorder+leftPadding,(yDimPage-topBorder-topPadding+3)*1.0F)+
        curve+") show\n";
      double previousXCoord=(pnlVCutPlot.vel[minXPixel]-pnlVCutPlot.vel[minXPixel])*xScaleFactor+leftBorder;
      // y values go through flatEPSVY, so only xScaleFactor from the pair set above applies to
      // these curves.
      double previousYCoord=flatEPSVY(pnlVCutPlot.flx[pnlVCutPlot.sortVelIndex[j]][minXPixel]);
      for(int i=minXPixel; i<maxXPixel; i++){
        double previousXCoord2=previousXCoord;
        double previousYCoord2=previousYCoord;
        previousXCoord=(pnlVCutPlot.vel[i]-pnlVCutPlot.vel[minXPixel])*xScaleFactor+leftBorder;
        previousYCoord=flatEPSVY(pnlVCutPlot.flx[pnlVCutPlot.sortVelIndex[j]][i]);
        // The same two-segment step pattern as makeFluxPlot.
        psOutputString+=String.format("%1$.1f %2$.1f moveto %3$.1f %4$.1f lineto ", previousXCoord2, previousYCoord2, previousXCoord2, previousYCoord);
        psOutputString+=String.format("%1$.1f %2$.1f moveto %3$.1f %4$.1f lineto ", previousXCoord2, previousYCoord, previousXCoord, previousYCoord);
      }
      psOutputString+="stroke\n";
      // This string begins with %, so PostScript reads everything up to the next newline as a
      // comment. The label and squared-flux path appended below contain no newline, so they stay
      // inside that comment until the newline emitted after the closing stroke.
      psOutputString+="%[6 6] 0 setdash "+
        String.format("%1$.2f %2$.2f %3$.2f setrgbcolor ",color.getRed()/255.0f,color.getGreen()/255.0f,color.getBlue()/255.0f)+
        String.format("%1$.1f %2$.1f moveto (",xDimPlot*((j+1)/((pnlVCutPlot.flx.length+1)*1.0F))+leftBorder+leftPadding,(yDimPage-topBorder-topPadding+23)*1.0F)+
        "I^2: "+curve+") show ";
      previousXCoord=(pnlVCutPlot.vel[minXPixel]-pnlVCutPlot.vel[minXPixel])*xScaleFactor+leftBorder;
      // Squared flux of the same row, mapped the same way.
      previousYCoord=flatEPSVY(pnlVCutPlot.flx[pnlVCutPlot.sortVelIndex[j]][minXPixel]*pnlVCutPlot.flx[pnlVCutPlot.sortVelIndex[j]][minXPixel]);
      for(int i=minXPixel; i<maxXPixel; i++){
        double previousXCoord2=previousXCoord;
        double previousYCoord2=previousYCoord;
        previousXCoord=(pnlVCutPlot.vel[i]-pnlVCutPlot.vel[minXPixel])*xScaleFactor+leftBorder;
        previousYCoord=flatEPSVY(pnlVCutPlot.flx[pnlVCutPlot.sortVelIndex[j]][i]*pnlVCutPlot.flx[pnlVCutPlot.sortVelIndex[j]][i]);
        psOutputString+=String.format("%1$.1f %2$.1f moveto %3$.1f %4$.1f lineto ", previousXCoord2, previousYCoord2, previousXCoord2, previousYCoord);
        psOutputString+=String.format("%1$.1f %2$.1f moveto %3$.1f %4$.1f lineto ", previousXCoord2, previousYCoord, previousXCoord, previousYCoord);
      }
      psOutputString+="stroke [] 0 setdash\n\n";
    }

    // mark each system at its relativistic velocity relative to the object
    for(int i=0; i<numSystems; i++){
      // Each system uses its own sysColor, independent of the curve colours.
      Color color=sysColor[i];
      psOutputString+=String.format("%1$.2f %2$.2f %3$.2f setrgbcolor\n",color.getRed()/255.0f,color.getGreen()/255.0f,color.getBlue()/255.0f);
      // Relativistic velocity of the system relative to the object: with
      // r=(1+sysShift)/(1+qsoShift), v = c(r^2-1)/(r^2+1). For sysShift 2.0 and qsoShift 2.1,
      // r=0.9677 and v is about -9827 km/s; a system at the object's own redshift gives 0.
      double xPix=(c*((((1+sysShift[i])/(qsoShift+1))*((1+sysShift[i])/(qsoShift+1))-1)/(((1+sysShift[i])/(qsoShift+1))*((1+sysShift[i])/(qsoShift+1))+1)));
      xPix=flatEPSVX(xPix);
      // The marker runs from relative flux 0 to 1.1, with its label rotated to read upward from
      // its foot.
      psOutputString+=String.format("%1$.1f %2$.1f moveto %3$.1f %4$.1f lineto ", xPix, flatEPSVY(0), xPix, flatEPSVY(1.1));
      psOutputString+="/Helvetica 18 selectfont\n"+
        xPix+" "+flatEPSVY(0)+" moveto 90 rotate ("+String.format("Z=%1$.5f ", sysShift[i])+sysLabel[i]+") show -90 rotate\n"+
        "stroke\n";
    }

    psOutputString+="%drawing object name\n"+
      "0 0 0 setrgbcolor 1.0 setlinewidth /Helvetica 24 selectfont\n";
    // Object name at (762, 515), rotated to run down the right margin.
    psOutputString+=(xDimPage-rightBorder+5)+" "+(yDimPage-topBorder-topPadding/2)+" moveto -90 rotate ("+objectName+String.format("     z=%1$.5f",qsoShift)+") show 90 rotate stroke\n";
    psOutputString+="\nshowpage\n";
  
    return psOutputString;
  
  }

  /**
   * Writes a FITS file: an empty primary header with object keywords, then binary tables for the
   * spectrum with its continuum normalisation, for the fit points of every continuum component,
   * and for the line identifications. Each header is built as 80-character cards in a String and
   * padded with blank cards to a multiple of 36 (2880 bytes). Each data block is padded with zero
   * bytes to 2880. IOException from the stream propagates, and the stream is not closed here.
   */
  public void saveFits(DataOutputStream file) throws IOException {
    
    Model cont;
    
    String fits="";
    int count=0;
    
    int nMod0=0,nMod1=0,nMod2=0,nMod3=0;
 
    // count the number of components in the continuum
    cont=continuum;
    // Counts components per modelNum along the nextModel chain. Types other than 0 to 3 are
    // neither counted nor written.
    while(cont!=null){
      if(cont.modelNum==0) nMod0++;
      if(cont.modelNum==1) nMod1++;
      if(cont.modelNum==2) nMod2++;
      if(cont.modelNum==3) nMod3++;
      cont=cont.nextModel;
    }

    // Primary header with NAXIS 0, so no primary data follows and the extensions carry everything.
    fits+="SIMPLE  =                    T / conforms to FITS standard                      ";
    fits+="BITPIX  =                    8 / array data type                                ";
    fits+="NAXIS   =                    0 / number of array dimensions                     ";
    fits+="EXTEND  =                    T / There may be standard extensions               ";
    fits+="NEXTEND =                    2 / number of extensions in file                   ";
    // String values are right-justified in set widths (%30s, %20s) to keep the cards aligned. A
    // longer value would lengthen its card and shift every card after it.
    fits+="TARGNAME= '"+String.format("%1$30s", objectName)+"' / target name                        ";
    fits+="RA      = '"+String.format("%1$20s", objRA)+"'                                                ";
    fits+="DEC     = '"+String.format("%1$20s", objDEC)+"'                                                ";
    // Numbers are right-justified in 20 columns after the 10-character keyword field, ending in
    // column 30 as the FITS fixed format places values.
    fits+="Z       = "+String.format("%1$20f", qsoShift)+" / redshift of the object                         ";
    fits+="OBSMJD  = "+String.format("%1$20f", obsMJD)+" / mjd of the observation                         ";
    fits+="END                                                                             ";
    
    // pad the header to a multiple of 36 cards
    count=(fits.length())/80;
    // Number of blank cards needed to reach a multiple of 36. The 11 primary cards need 25; a
    // header already at a multiple would get 36, which the next line turns into 0.
    count=36-(count%36);
    if(count==36) count=0;
    for(int i=0; i<count; i++){
      fits+="                                                                                ";
    }

    // The first extension's cards are appended to the same String, so both headers are written
    // together. The padding below counts both: 36 primary cards plus these 28 make 64, which needs
    // 8 blanks to reach 72.
    fits+="XTENSION= 'BINTABLE'           / binary table extension                         ";
    fits+="BITPIX  =                    8 / 8-bit bytes                                    ";
    fits+="NAXIS   =                    2 / 2-dimensional binary table                     ";
    // 48 bytes per row: six 8-byte doubles, matching the six writeDouble calls per bin below.
    fits+="NAXIS1  =                   48 / width of table in bytes                        ";
    // One row per wavelength bin.
    fits+="NAXIS2  = "+String.format("%1$20d", wave.length)+"                                                  ";
    fits+="PCOUNT  =                    0 / size of special data area                      ";
    fits+="GCOUNT  =                    1 / one data group (required keyword)              ";
    fits+="TFIELDS =                    6                                                  ";
    fits+="TTYPE1  = 'WAVELENGTH'         / label for field   1    NOTE:Observed Wavelength";
    fits+="TFORM1  = '1D      '           / data format of field: 8-byte DOUBLE            ";
    fits+="TUNIT1  = 'angstrom'           / physical unit of field                         ";
    fits+="TTYPE2  = 'FLUX      '         / label for field   2                            ";
    fits+="TFORM2  = '1D      '           / data format of field: 8-byte DOUBLE            ";
    fits+="TUNIT2  = 'erg /s /cm**2 /angstrom'           / physical unit of field          ";
    fits+="TTYPE3  = 'EFLUX     '         / label for field   3                            ";
    fits+="TFORM3  = '1D      '           / data format of field: 8-byte DOUBLE            ";
    fits+="TUNIT3  = 'erg /s /cm**2 /angstrom'           / physical unit of field          ";
    fits+="TTYPE4  = 'NORM_FLUX '         / label for field   4                            ";
    fits+="TFORM4  = '1D      '           / data format of field: 8-byte DOUBLE            ";
    fits+="TUNIT4  = '1       '           / physical unit of field                         ";
    fits+="TTYPE5  = 'NORM_EFLUX'         / label for field   5                            ";
    fits+="TFORM5  = '1D      '           / data format of field: 8-byte DOUBLE            ";
    fits+="TUNIT5  = '1       '           / physical unit of field                         ";
    fits+="TTYPE6  = 'EMISSION  '         / label for field   6                            ";
    fits+="TFORM6  = '1D      '           / data format of field: 8-byte DOUBLE            ";
    fits+="TUNIT6  = 'erg /s /cm**2 /angstrom'           / physical unit of field          ";
    fits+="INHERIT =                    T / inherit the primary header                     ";
    fits+="END                                                                             ";
    
    count=(fits.length())/80;
    count=36-(count%36);
    if(count==36) count=0;
    for(int i=0; i<count; i++){
      fits+="                                                                                ";
    }
    
    // Each char is cast to a byte, keeping its low 8 bits, so the header goes out as one byte per
    // character.
    char[] asciiChars=fits.toCharArray();
    byte[] asciiBytes = new byte[asciiChars.length];
    for(int i=0; i<asciiChars.length; i++) asciiBytes[i]=(byte)asciiChars[i];

    file.write(asciiBytes,0,asciiBytes.length); // print the header
    double[] continuumResult=new double[wave.length];
    // Writes the rows as big-endian doubles, which is how DataOutputStream writes them and what
    // FITS requires: wavelength, flux, error, flux and error divided by the continuum, and the
    // continuum itself. A zero continuum value yields infinite or NaN normalised values rather
    // than an exception.
    for(int i=0; i<wave.length; i++){
      continuumResult[i]=continuum.getFluxTotal(wave[i]);
      file.writeDouble(wave[i]);
      file.writeDouble(flux[i]);
      file.writeDouble(errflux[i]);
      file.writeDouble(flux[i]/continuumResult[i]);
      file.writeDouble(errflux[i]/continuumResult[i]);
      file.writeDouble(continuumResult[i]);
    }

    // size() counts the bytes written through this DataOutputStream, so this aligns the file only
    // if the stream started at the file's first byte. For example, 4000 bins give 192000 data
    // bytes after 5760 header bytes; 197760 mod 2880 is 1920, so 960 zero bytes are added.
    int fileend=file.size()%2880; // pad the data to a multiple of 2880 bytes
    if(fileend>0) fileend=2880-fileend;
    byte[] end=new byte[fileend];
    file.write(end,0,end.length);

    // Row count of the fit-point table: defaultNumSplinePoints per spline, 2 per power law, 3 per
    // Gaussian and 5 per logistic, matching the index ranges written below. The spline part agrees
    // only if each spline has defaultNumSplinePoints entries beyond index 10.
    int nxi=defaultNumSplinePoints*nMod3+2*nMod0+3*nMod1+5*nMod2;

    // The fit-point header starts a new String, since the earlier headers have already been
    // written.
    fits="XTENSION= 'BINTABLE'           / binary table extension                         ";
    fits+="BITPIX  =                    8 / 8-bit bytes                                    ";
    fits+="NAXIS   =                    2 / 2-dimensional binary table                     ";
    fits+="NAXIS1  =                   16 / width of table in bytes                        ";
    // The row count takes 5 characters and the run of spaces before it is shortened to match, so
    // the card stays 80 characters long.
    fits+="NAXIS2  =                "+String.format("%1$5d", nxi)+"                                                  ";
    fits+="PCOUNT  =                    0 / size of special data area                      ";
    fits+="GCOUNT  =                    1 / one data group (required keyword)              ";
    fits+="TFIELDS =                    2                                                  ";
    fits+="TTYPE1  = 'Xi      '           / label for field   1    NOTE:Observed Wavelength";
    fits+="TFORM1  = '1D      '           / data format of field: 8-byte DOUBLE            ";
    fits+="TUNIT1  = 'angstrom'           / physical unit of field                         ";
    fits+="TTYPE2  = 'Yi      '           / label for field   2    NOTE:Flux               ";
    fits+="TFORM2  = '1D      '           / data format of field: 8-byte DOUBLE            ";
    fits+="TUNIT2  = 'erg /s /cm**2 /angstrom'           / physical unit of field          ";
    // Counts go into 2-digit fields. NSPLPTS and the four NUM keywords let a reader split the
    // rows, which come in this order: splines, power laws, Gaussians, logistic.
    fits+="NSPLPTS =                   "+String.format("%1$2d", defaultNumSplinePoints)+" / number of spline points per spline             ";
    fits+="NUMSPL  =                   "+String.format("%1$2d", nMod3)+" / number of spline models                        ";
    fits+="NUMPOW  =                   "+String.format("%1$2d", nMod0)+" / number of power-law models                     ";
    fits+="NUMGAUS =                   "+String.format("%1$2d", nMod1)+" / number of Gaussain models                      ";
    fits+="NUMLOGI =                   "+String.format("%1$2d", nMod2)+" / number of logistic models                      ";
    fits+="INHERIT =                    T / inherit the primary header                     ";
    fits+="END                                                                             ";
    
    // These 21 cards need 15 blank cards.
    count=(fits.length())/80;
    count=36-(count%36);
    if(count==36) count=0;
    for(int i=0; i<count; i++){
      fits+="                                                                                ";
    }
    
    asciiChars=fits.toCharArray();
    asciiBytes = new byte[asciiChars.length];
    for(int i=0; i<asciiChars.length; i++) asciiBytes[i]=(byte)asciiChars[i];

    file.write(asciiBytes,0,asciiBytes.length); // print the header

    // Spline components store their points from index 10 on. Each pass walks the whole chain, so
    // rows come out grouped by type.
    cont=continuum;
    while(cont!=null){
      if(cont.modelNum==3){
        for(int j=10; j<cont.fitPointsX.length; j++){
          file.writeDouble(cont.fitPointsX[j]);
          file.writeDouble(cont.fitPointsY[j]);
        }
      }
      cont=cont.nextModel;
    }

    // Each power-law component contributes fitPointsX and fitPointsY entries 0 and 1.
    cont=continuum;
    while(cont!=null){
      if(cont.modelNum==0){
        for(int j=0; j<2; j++){
          file.writeDouble(cont.fitPointsX[j]);
          file.writeDouble(cont.fitPointsY[j]);
        }
      }
      cont=cont.nextModel;
    }

    // Each Gaussian component contributes entries 2 to 4.
    cont=continuum;
    while(cont!=null){
      if(cont.modelNum==1){
        for(int j=2; j<5; j++){
          file.writeDouble(cont.fitPointsX[j]);
          file.writeDouble(cont.fitPointsY[j]);
        }
      }
      cont=cont.nextModel;
    }

    // Each logistic component contributes entries 5 to 9.
    cont=continuum;
    while(cont!=null){
      if(cont.modelNum==2){
        for(int j=5; j<10; j++){
          file.writeDouble(cont.fitPointsX[j]);
          file.writeDouble(cont.fitPointsY[j]);
        }
      }
      cont=cont.nextModel;
    }

    // Pads from the expected row count nxi rather than file.size(). For example, 22 rows are 352
    // bytes, so 2528 zero bytes follow.
    fileend=nxi*16%2880; // pad the data to a multiple of 2880 bytes
    if(fileend>0) fileend=2880-fileend;
    end=new byte[fileend];
    file.write(end,0,end.length);

    // Counts every marked line of every system; with one extra row per system, this gives the line
    // table's row count.
    int nLines=0;
    for(int i=0; i<numSystems; i++){
      for(int j=0; j<totNumLines; j++){
        if(sysLine[i][j]) nLines++;
      }
    }
    
    fits="XTENSION= 'BINTABLE'           / binary table extension                         ";
    fits+="BITPIX  =                    8 / 8-bit bytes                                    ";
    fits+="NAXIS   =                    2 / 2-dimensional binary table                     ";
    // Each row is a 50-character ASCII field (TFORM 50A).
    fits+="NAXIS1  =                   50 / width of table in bytes                        ";
    fits+="NAXIS2  =                 "+String.format("%1$4d", nLines+numSystems)+"                                                  ";
    fits+="PCOUNT  =                    0 / size of special data area                      ";
    fits+="GCOUNT  =                    1 / one data group (required keyword)              ";
    fits+="TFIELDS =                    1                                                  ";
    fits+="TTYPE1  = 'LineID  '           / label for field   1                            ";
    fits+="TFORM1  = '50A     '           / data format of field: 50 characters            ";
    fits+="TUNIT1  = 'spec.not'           / physical unit of field: spectroscopic notation ";
    fits+="NUMSYS  =                   "+String.format("%1$2d", numSystems)+" / number of absorption systems                   ";
    fits+="INHERIT =                    T / inherit the primary header                     ";
    fits+="END                                                                             ";
    
    count=(fits.length())/80;
    count=36-(count%36);
    if(count==36) count=0;
    for(int i=0; i<count; i++){
      fits+="                                                                                ";
    }
    
    asciiChars=fits.toCharArray();
    asciiBytes = new byte[asciiChars.length];
    for(int i=0; i<asciiChars.length; i++) asciiBytes[i]=(byte)asciiChars[i];

    int ln=0;
    file.write(asciiBytes,0,asciiBytes.length); // print the header
    for(int i=0; i<numSystems; i++){
      // Each system's block starts with its own row: a 9-character kind, outflow for sysExcited 0
      // and interven otherwise, then the redshift as z= in 8 columns, then spaces.
      fits=sysExcited[i]==0?"outflow  ":"interven ";
      fits+=String.format("z=%1$8.5f",sysShift[i])+"                               ";
      for(int j=0; j<totNumLines; j++){
        if(sysLine[i][j]){
          // Line ID: element name left-justified in 2 characters, the ion number lineIon+1 in 2, a
          // space, then lineConfi and lineConff joined by a dash. For example, elemName "C" with
          // lineIon 3 starts "C  4 ".
          String writeLineID=String.format("%1$-2s%2$2d %3$s-%4$s",elemName[lineElem[j]],lineIon[j]+1,lineConfi[j],lineConff[j]);
          // IDs are padded with spaces to 50 characters. A longer ID is replaced by 50 blanks and
          // a warning is printed, so the row width stays 50.
          int spaceLineID=50-writeLineID.length();
          if(spaceLineID<0){
            writeLineID="                                                  ";
            System.out.println("Warning: LineID overflow");
          }
          else{
            for(int k=0; k<spaceLineID; k++){
              writeLineID+=" ";
            }
          }
          fits+=writeLineID;
        }
      }
      // Writes the system row and all its line rows in one call.
      asciiChars=fits.toCharArray();
      asciiBytes = new byte[asciiChars.length];
      for(int k=0; k<asciiChars.length; k++) asciiBytes[k]=(byte)asciiChars[k];
      file.write(asciiBytes,0,asciiBytes.length); // print the line IDs of this system
    }
    
    // Final padding from file.size(), aligning the end of the line table, and so the file, to 2880
    // bytes.
    fileend=file.size()%2880; // pad the data to a multiple of 2880 bytes
    if(fileend>0) fileend=2880-fileend;
    end=new byte[fileend];
    file.write(end,0,end.length);
    
  }

}
