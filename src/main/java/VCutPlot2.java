/*
 * Plots velocity cuts of a loaded spectrum. For each chosen absorption line, flux divided by the
 * continuum near the line's redshifted wavelength is resampled onto one shared velocity grid and
 * drawn as stacked step curves. sysChanged takes every line flagged for the current system and
 * groups them into subplots by element, ion and level. scanChanged takes lines matching the scan
 * line's element, ion and level. Both rebuild flx, sortIndex and sortVelIndex, which paint and
 * mouseMoved read together, so the three arrays must be rebuilt as a set before the next repaint.
 * integLineColDen separately sums a column density over a wavelength index range.
 */
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

class VCutPlot2 extends Vars implements MouseMotionListener, MouseListener
{
  /**
   * c is the speed of light in km/s, matching the km/s units of vel. vMin and vMax keep these
   * defaults unless a spectrum is loaded when the object is built.
   */
  double vMin = -500.0, vMax = 500.0, c = 299792.458;
  int numBins = 40, numLines;
  public boolean scanPlot;
  public double[] vel; // [km/s]
  public double[][] flx; // [normalized]
  public int[] sortIndex, sortVelIndex;
  public int numSubPlots;
  
  VCutPlot2()
  {
    if (specLoaded)
    {
      // numBins/2 is integer division, so the window is ±20*vres for the default of 40 bins.
      vMin = -vres*(numBins/2);
      vMax = vres*(numBins/2);
      
      // Mid-spectrum wavelength times (vMax-vMin)/c gives the window's width in wavelength;
      // dividing by lres gives a pixel count, and one is subtracted. Example: wave ends 4000 and
      // 6000, window ±500, lres 0.5 gives 10000*1000/(2*0.5*299792.458) ≈ 33.36, truncated to 33,
      // so 32 points.
      vel = new double [(int)((wave[0]+wave[wave.length-1])*(vMax-vMin)/(2*lres*c))-1];
      for (int i=0; i<vel.length; i++)
        vel[i] = vMin+i*(vMax-vMin)/((vel.length-1)*1.0);
      // Zero rows, so the loops in paint and mouseMoved do nothing until sysChanged or scanChanged
      // fills flx.
      flx = new double [0][vel.length];
      addMouseMotionListener(this);
      addMouseListener(this);
    }
  }
  
  // Velocity of the observed wavelength relative to the redshifted rest wavelength:
  
  public double veloX(double obsWav, double zshift, double restWav)
  {
    // With r = obsWav/(restWav*(1+zshift)), this returns c*(r²-1)/(r²+1), the relativistic Doppler
    // velocity and the inverse of lambX. r=1 gives 0.
    return c*(((obsWav/(restWav*(1.0+zshift))) * (obsWav/(restWav*(1.0+zshift))) - 1.0) /
           ((obsWav/(restWav*(1.0+zshift))) * (obsWav/(restWav*(1.0+zshift))) + 1.0));
  }
  
  public double lambX(double vel, double zshift, double restWav)
  {
    // Inverse of veloX: vel=0 returns restWav*(1+zshift), and positive vel returns longer
    // wavelengths.
    return restWav*(1+zshift)*Math.sqrt((1.0+vel/c)/(1.0-vel/c));
  }
  
  public double integLineColDen()
  {
    double colDensLine=0;
    // Reallocated on every call, with one flag for each pixel in the inclusive index range.
    integWaveFlag = new int [integWaveMaxInd-integWaveMinInd+1]; // 0=Not used;  1=Partially saturated;  2=Saturated;  3=Negative flux
    
    for (int wInd=integWaveMinInd; wInd<=integWaveMaxInd; wInd++)
    {
      // Each pixel adds optical depth times that pixel's velocity width, c*lres/wave[wInd], scaled
      // by 1/(oscillator strength × rest wavelength).
      double fluxRatio = flux[wInd]/continuum.getFluxTotal(wave[wInd]);

      if ( (fluxRatio >= 1.0) )
    	  integWaveFlag[wInd-integWaveMinInd] = 0;
      else if ( (fluxRatio < 1.0) && (fluxRatio >= 0.0183) )  // If partially saturated, estimate the optical depth from the flux ratio
      {
    	integWaveFlag[wInd-integWaveMinInd] = 1;
        // Optical depth is -ln(fluxRatio). For example, a ratio of 0.5 adds tau ≈ 0.693. 0.0183 is
        // about e^-4, and 1.52e15 is 3.8e14 × 4, so the saturated branches below add tau = 4,
        // matching this branch at the threshold.
        colDensLine -= 3.8*1e14*Math.log(fluxRatio) / lineOsc[integLine] / lineWave[integLine] * c * lres / wave[wInd];
      }
      else if ( (fluxRatio < 0.0183) && (fluxRatio >= 0.0) )  // If flux<0.0183 then assume total absorption
      {
        integWaveFlag[wInd-integWaveMinInd] = 2;
    	colDensLine += 1.52*1e15 / lineOsc[integLine] / lineWave[integLine] * c * lres / wave[wInd];
      }
      else if (fluxRatio < 0.0)  // Assume total absorption if fluxRatio < 0.0
      {
        integWaveFlag[wInd-integWaveMinInd] = 3;
        colDensLine += 1.52*1e15 / lineOsc[integLine] / lineWave[integLine] * c * lres / wave[wInd];
      }
    }
    // If no pixel lies below the continuum, the sum is 0 and log10 returns negative infinity.
    return Math.log10(colDensLine);
  }
    
  void sysShifted()
  {sysChanged();}
  
  void sysChanged()
  {
    // Two passes: the first counts the selected lines so the arrays can be sized, and the second
    // fills them.
    numSelLines = 0;
    for (int i=0; i<totNumLines; i++)
      if (sysLine[sysNum][i])
        numSelLines++;
    flx = new double [numSelLines][vel.length];
    sortIndex = new int [numSelLines];
    sortVelIndex = new int [numSelLines];
    
    numSelLines = 0;
    for (int i=0; i<totNumLines; i++)
     if (sysLine[sysNum][i])
    {
      // The window is 10% wider than vMin..vMax so the rebinning covers the grid edges. It is then
      // clamped to the spectrum, so a line wholly outside the spectrum gets a window of zero
      // length.
      double minLamb = lambX(vMin*1.1, sysShift[sysNum], lineWave[i]);
      double maxLamb = lambX(vMax*1.1, sysShift[sysNum], lineWave[i]);
      if (minLamb < wave[0]) minLamb=wave[0];
      if (maxLamb < wave[0]) maxLamb=wave[0];
      if (minLamb > wave[wave.length-1]) minLamb=wave[wave.length-1];
      if (maxLamb > wave[wave.length-1]) maxLamb=wave[wave.length-1];
      
      // Pixels of width lres in the window, rounded up.
      double[] tempFlx = new double [(int)(Math.ceil((maxLamb-minLamb)/lres))];
      double[] tempVel = new double [(int)(Math.ceil((maxLamb-minLamb)/lres))];
      
      for (int j=0; j<tempFlx.length; j++)
      {
        tempVel[j] = veloX(minLamb+j*lres, sysShift[sysNum], lineWave[i]);
        // Assumes the wavelength grid starts at wave[0] with a constant step of lres.
        int waveInd = (int)((minLamb+j*lres - wave[0])/lres);
        if ( (waveInd>=0) && (waveInd<wave.length) )
          tempFlx[j] = flux[waveInd]/(continuum.getFluxTotal(minLamb+j*lres));
        else
          tempFlx[j] = 0.0;
      }
      
      // With fewer than two samples the row is filled with zeros instead of being rebinned.
      if (tempVel.length > 1)
      {
        double[] binFlx = vcutGui.reBin2(tempVel, tempFlx, vel);
        for (int j=0; j<vel.length; j++)
          flx[numSelLines][j] = binFlx[j];
      }
      else
        for (int j=0; j<vel.length; j++)
          flx[numSelLines][j] = 0.0;
          
      // sortIndex maps a sorted position to a line index, and sortVelIndex maps it to its flx row.
      // Only these two arrays are reordered; flx rows stay in fill order.
      sortIndex[numSelLines] = i;
      sortVelIndex[numSelLines] = numSelLines;
      numSelLines++;
    }
    // Sort by element, ion and level, then by oscillator strength times wavelength:
    for (int a=0; a<numSelLines-1; a++)
      for (int b=a; b<numSelLines; b++)
      if (lineElem[sortIndex[a]] == lineElem[sortIndex[b]])
      {
        if (lineIon[sortIndex[a]] == lineIon[sortIndex[b]])
        {
          if (lineEi[sortIndex[a]] == lineEi[sortIndex[b]])
          {if (lineOsc[sortIndex[a]]*lineWave[sortIndex[a]] > lineOsc[sortIndex[b]]*lineWave[sortIndex[b]])
          {int tempI=sortIndex[a];
           sortIndex[a]=sortIndex[b];
           sortIndex[b]=tempI;
           tempI=sortVelIndex[a];
           sortVelIndex[a]=sortVelIndex[b];
           sortVelIndex[b]=tempI;}}
          else if (lineEi[sortIndex[a]] > lineEi[sortIndex[b]])
          {int tempI=sortIndex[a];
           sortIndex[a]=sortIndex[b];
           sortIndex[b]=tempI;
           tempI=sortVelIndex[a];
           sortVelIndex[a]=sortVelIndex[b];
           sortVelIndex[b]=tempI;}
        }
        else if (lineIon[sortIndex[a]] > lineIon[sortIndex[b]])
        {int tempI=sortIndex[a];
         sortIndex[a]=sortIndex[b];
         sortIndex[b]=tempI;
         tempI=sortVelIndex[a];
         sortVelIndex[a]=sortVelIndex[b];
         sortVelIndex[b]=tempI;}
      }
      else if (lineElem[sortIndex[a]] > lineElem[sortIndex[b]])
      {int tempI=sortIndex[a];
       sortIndex[a]=sortIndex[b];
       sortIndex[b]=tempI;
       tempI=sortVelIndex[a];
       sortVelIndex[a]=sortVelIndex[b];
       sortVelIndex[b]=tempI;}
    
    // Sorting makes each group contiguous, so each change between neighbours starts a new subplot.
    // With no lines the count stays 1.
    numSubPlots = 1;
    for (int a=1; a<numSelLines; a++)
    if ( (lineElem[sortIndex[a]] != lineElem[sortIndex[a-1]]) || (lineIon[sortIndex[a]] != lineIon[sortIndex[a-1]]) || (lineEi[sortIndex[a]] != lineEi[sortIndex[a-1]]) )
      numSubPlots++;
    // Height grows by vCutUnitHeight per subplot, and the scroll pane is revalidated so the new
    // size takes effect.
    setPreferredSize(new Dimension(getWidth(), vCutUnitHeight*numSubPlots));
    setMinimumSize(new Dimension(1, vCutUnitHeight*numSubPlots));
    setMaximumSize(new Dimension(10000, vCutUnitHeight*numSubPlots));
    vcutGui.jspVCuts.validate();
    repaint();
  }
  
  void scanChanged()
  {
    // Selection needs scanLine to be a valid index. A line is kept only if it matches the scan
    // line's element, ion and level, exceeds scanInten, and its observed wavelength lies between
    // 1273 and wave[nMax-1].
    numScanLines = 0;
    for (int i=0; i<totNumLines; i++)
      if ( (lineElem[scanLine] == lineElem[i]) && (lineIon[scanLine] == lineIon[i]) && (lineEi[scanLine] == lineEi[i]) && (lineInten[i] > scanInten*1.0) &&
           (lineWave[i]*(1.0+sysShift[sysNum]) >= 1273.0) && (lineWave[i]*(1.0+sysShift[sysNum]) <= wave[nMax-1]) )
          numScanLines++;
    flx = new double [numScanLines][vel.length];
    sortIndex = new int [numScanLines];
    sortVelIndex = new int [numScanLines];
    
    numScanLines = 0;
    for (int i=0; i<totNumLines; i++)
      if ( (lineElem[scanLine] == lineElem[i]) && (lineIon[scanLine] == lineIon[i]) && (lineEi[scanLine] == lineEi[i]) && (lineInten[i] > scanInten*1.0) &&
           (lineWave[i]*(1.0+sysShift[sysNum]) >= 1273.0) && (lineWave[i]*(1.0+sysShift[sysNum]) <= wave[nMax-1]) )
    {
      double minLamb = lambX(vMin*1.1, sysShift[sysNum], lineWave[i]);
      double maxLamb = lambX(vMax*1.1, sysShift[sysNum], lineWave[i]);
      if (minLamb < wave[0]) minLamb=wave[0];
      if (maxLamb < wave[0]) maxLamb=wave[0];
      if (minLamb > wave[wave.length-1]) minLamb=wave[wave.length-1];
      if (maxLamb > wave[wave.length-1]) maxLamb=wave[wave.length-1];
      
      double[] tempFlx = new double [(int)(Math.ceil((maxLamb-minLamb)/lres))];
      double[] tempVel = new double [(int)(Math.ceil((maxLamb-minLamb)/lres))];
      
      for (int j=0; j<tempFlx.length; j++)
      {
        tempVel[j] = veloX( minLamb+j*lres , sysShift[sysNum] , lineWave[i] );
        int waveInd = (int)( (minLamb + j*lres - wave[0])/lres );
        if ( (waveInd>=0) && (waveInd<wave.length) )
          tempFlx[j] = flux[waveInd]/(continuum.getFluxTotal(minLamb+j*lres));
        else
          tempFlx[j] = 0.0;
      }
      
      if (tempVel.length > 1)
      {
        double[] binFlx = vcutGui.reBin2(tempVel, tempFlx, vel);
        for (int j=0; j<vel.length; j++)
          flx[numScanLines][j] = binFlx[j];
      }
      else
        for (int j=0; j<vel.length; j++)
          flx[numScanLines][j] = 0.0;
          
      sortIndex[numScanLines] = i;
      sortVelIndex[numScanLines] = numScanLines;
      numScanLines++;
    }
    // Sort by oscillator strength times wavelength:
    for (int a=0; a<numScanLines-1; a++)
      for (int b=a; b<numScanLines; b++)
        if (lineOsc[sortIndex[a]]*lineWave[sortIndex[a]] > lineOsc[sortIndex[b]]*lineWave[sortIndex[b]])
        {int tempI=sortIndex[a];
         sortIndex[a]=sortIndex[b];
         sortIndex[b]=tempI;
         tempI=sortVelIndex[a];
         sortVelIndex[a]=sortVelIndex[b];
         sortVelIndex[b]=tempI;}
    
    // Every scan line shares one element, ion and level, so all of them go into a single subplot
    // and no resize is needed.
    numSubPlots = 1;
    
    repaint();
  }
  
  public void mouseClicked(MouseEvent event) {}
  public void mouseEntered(MouseEvent event) {}
  public void mouseExited(MouseEvent event) {}
  public void mousePressed(MouseEvent event)
  {dragOn = true;}
  public void mouseReleased(MouseEvent event)
  {dragOn = false;}
  
  public void mouseMoved(MouseEvent event)
  { dragOn = false;
    // The cursor's fraction of the width becomes an index into vel.
    int pos = (int) ((event.getX() / (1.0*getWidth()))*vel.length);
    int curDragLine = dragLine;
    dragLine = -1;
    int cur=0;
    // cur counts subplots the same way paint does, so the hit test uses the same vertical bands.
    for (int k=0; k<flx.length; k++)
    {
      if (k>0)
        if ( (lineElem[sortIndex[k]] != lineElem[sortIndex[k-1]]) || (lineIon[sortIndex[k]] != lineIon[sortIndex[k-1]]) || (lineEi[sortIndex[k]] != lineEi[sortIndex[k-1]]) )
          cur++;
      // Only the last three lines of each subplot are drawn, so only those can be highlighted
      int later=0;
      for (int k0=k+1; k0<flx.length; k0++)
        if ( (lineElem[sortIndex[k]] == lineElem[sortIndex[k0]]) && (lineIon[sortIndex[k]] == lineIon[sortIndex[k0]]) && (lineEi[sortIndex[k]] == lineEi[sortIndex[k0]]) )
          later++;
      // Highlight the line whose plotted flux lies within 3 pixels of the cursor
      if (later < 3 && Math.abs( ((int)((flx[sortVelIndex[k]][pos]+cur)/(numSubPlots*1.0)*(getHeight()-15)))  - (getHeight()-event.getY()) ) <= 3 )
      {
        dragLine = sortIndex[k];
        // Forces the loop to end, so the first matching line wins.
        k = flx.length;
      }
    }
    // Repaints only when the highlighted line changes.
    if (dragLine != curDragLine)
      repaint();
  }
  public void mouseDragged(MouseEvent event) {}
  public void paint(Graphics g)
  {
    if (specLoaded)
    {
      g.setColor(mbrSystem.getBackground());
      g.fillRect(0, 0, getWidth(), getHeight());
      
      g.setColor(new Color(0x888888));
      g.drawLine(getWidth()/2,0,getWidth()/2,getHeight());
      
      g.drawLine(0,getHeight()-15,getWidth(),getHeight()-15);
      // Eleven ticks at each tenth of the width, along an axis 15 pixels above the bottom.
      for (int i=0; i<11; i++)
        g.drawLine((int)(i*getWidth()/10.0), getHeight()-15, (int)(i*getWidth()/10.0), getHeight()-5);
      g.drawString(""+(int)vMin, 0, getHeight()-2);
      g.drawString(""+(int)vMax, getWidth()-30, getHeight()-2);
      g.drawString("0", getWidth()/2+1, getHeight()-2);
      
      // cur is the subplot index, sameCount is the line's position within its group, and minCount
      // is the group's size.
      int cur=0, sameCount=0, minCount=0;
      // In scan mode nothing is drawn until a scan line is selected
      if ( !scanPlot || (scanLine > -1) )
        for (int k=0; k<flx.length; k++)
      {
        if (k>0)
        {
          if ( (lineElem[sortIndex[k]] == lineElem[sortIndex[k-1]]) && (lineIon[sortIndex[k]] == lineIon[sortIndex[k-1]]) && (lineEi[sortIndex[k]] == lineEi[sortIndex[k-1]]) )
           sameCount++;
        
          else
          {cur++;
          sameCount=0;}
        }
        if (sameCount == 0) // First line of a new subplot: count its lines
        {
          minCount = 0;
          // Scans all rows; the match count is the group's size because the sort made groups
          // contiguous.
          for (int k0=0; k0<flx.length; k0++)
            if ( (lineElem[sortIndex[k]] == lineElem[sortIndex[k0]]) && (lineIon[sortIndex[k]] == lineIon[sortIndex[k0]]) && (lineEi[sortIndex[k]] == lineEi[sortIndex[k0]]) )
              minCount++;
        }
        // Only the last three lines of each subplot are drawn
        if (sameCount >= minCount-3)
        {
          g.setColor(new Color(0x888888));
          // Separator at the top of this subplot's band.
          g.drawLine(0,getHeight()-(int)((cur+1)/(numSubPlots*1.0)*(getHeight()-15)),getWidth(),getHeight()-(int)((cur+1)/(numSubPlots*1.0)*(getHeight()-15)));
          
          g.setColor(Color.BLACK);
          
          int x=(int)((vel[0]-vMin)/(vMax-vMin)*getWidth()), y=getHeight()-(int)((flx[sortVelIndex[k]][0]+cur)/(numSubPlots*1.0)*(getHeight()-15));
          // Brightness (sameCount-minCount+3)/2 gives 0, 0.5 and 1 for a group's last three lines,
          // so the last is brightest. A single-line group gets 1.
          g.setColor(Color.getHSBColor(0.0f, 0.75f, 1.0f*(sameCount-minCount+3)/2));
          if (dragLine == sortIndex[k])
            g.setColor(Color.YELLOW);
          // Label text is the element, the ion numeral, an asterisk when the level is above 0, and
          // the wavelength to three decimals. The 0.08 term shifts each drawn line's label by its
          // rank so labels do not overlap.
          g.drawString(elemName[lineElem[sortIndex[k]]] + " " + romanNumerals[lineIon[sortIndex[k]]] + (lineEi[sortIndex[k]]>0 ? "*" : "") + String.format(" %1$.3f", lineWave[sortIndex[k]]), x+1, getHeight() - (int) ((cur+0.75-0.08*(sameCount-minCount+3)) / (numSubPlots*1.0)*(getHeight()-15)) + 15);
          
          for (int j=0; j<vel.length; j++)
          {
            int lastX = x;
            int lastY = y;
            x=(int)((vel[j]-vMin)/(vMax-vMin)*getWidth());
            y=getHeight()-(int)((flx[sortVelIndex[k]][j]+cur)/(numSubPlots*1.0)*(getHeight()-15));
            // Step curve: a vertical move to the new flux, then a horizontal move to the new
            // velocity.
            g.drawLine(lastX, lastY, lastX, y);
            g.drawLine(lastX, y, x, y);
          }
        }
      }
    }
  }
}
