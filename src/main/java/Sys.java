/*
 * Holds one system at a fixed redshift, with a colored button whose popup menu holds a
 * LineChooser. predictIr interpolates the inherited metallicity and ionization-fraction grids at
 * predictZ and predictU, then turns column density into a transmission value for each requested
 * line. rankLines keeps the showLines that fall inside the spectrum's wavelength range and sorts
 * them by ion index into topLines. Clicking the button makes this system current and loads its U,
 * N and Z into the shared sliders and labels.
 */
import static java.lang.Math.*;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JPopupMenu;

public class Sys extends Vars implements ActionListener
{
    double redshift, predictU, predictN, predictZ;
    Color systemColor; JButton btnSystem; 
    int[] showLines, topLines; double[] lineIr;
    LineChooser lineChooser;

    public Sys(double redshift) 
    {
        this.redshift=redshift;
        lineChooser=new LineChooser(this);
        systemColor=new Color(0xff8800); 
        
        btnSystem=new JButton(String.format("Z=%1$.5f", redshift));
        btnSystem.setForeground(systemColor);
        
        btnSystem.setComponentPopupMenu(new JPopupMenu());
        btnSystem.getComponentPopupMenu().add(lineChooser);
        
        btnSystem.addActionListener(this);
        
        showLines=new int[0]; topLines=new int[0];
        
        // Predictions start from the inherited UVal, NVal and ZVal.
        predictU=UVal; predictN=NVal; predictZ=ZVal; 
    }

    public double[] predictIr(int[] lines)
    {
        double k;
        double[] metalAbund=new double[30];
        // Linear interpolation on the first bracketing row pair, where k is Z's fractional
        // position. For example, Z halfway between rows gives k=0.5 and the mean abundances.
        // Setting i=26 ends the loop, and if no pair brackets Z, every abundance stays 0.
        for(int i=0; i<26; i++)
        {
            if(predictZ>=metalGrid[i     ][0] && 
               predictZ<=metalGrid[i+1][0])
            {
                k=(predictZ-metalGrid[i][0])/
                  (metalGrid[i+1][0]-metalGrid[i][0]);
                for(int n=0; n<30; n++)
                    metalAbund[n]=k*
                    (metalGrid[i+1][n+1]-metalGrid[i][n+1])+
                     metalGrid[i][n+1];
                i=26;
            }
        }
        double[] ioFrac=new double[465];
        // Same bracketing interpolation over U, across 465 ion-fraction columns; setting i=560
        // stops the search.
        for(int i=0; i<560; i++)
        {
            if(predictU>=ioFracGrid[i     ][0] && 
               predictU<=ioFracGrid[i+1][0])
            {
                k=(predictU-ioFracGrid[i][0])/
                  (ioFracGrid[i+1][0]-ioFracGrid[i][0]);
                for(int n=0; n<465; n++)
                    ioFrac[n]   =k*
                    (ioFracGrid[i+1][n+1]-ioFracGrid[i][n+1])+
                     ioFracGrid[i][n+1];
                i=560;
            }
        }
        
        // transmission exp(-tau) of each line; ion index is elem*(elem+1)/2+ion
        double[] transmit=new double[lines.length];
        for(int i=0; i<lines.length; i++)
        {
            transmit[i]=exp(-(1/3.8e14*pow(10,predictN)*
              ioFrac[(lineElem[lines[i]]+1)*lineElem[lines[i]]/2 +
              lineIon[lines[i]]]*pow(10,metalAbund[lineElem[lines[i]]])*
              lineOsc[lines[i]]*lineWave[lines[i]]));
            // Lines with ion index below 2 on any element past index 0 are forced to full
            // transmission, so their optical depth is ignored.
            if(lineIon[lines[i]] <2 && lineElem[lines[i]]>0) transmit[i]=1.0;
        }
        return transmit;
    }
    
    public void rankLines()
    {
        Vector<Integer> vector=new Vector<Integer>();
        boolean genQue;
        // Keeps lines whose observed wavelength lineWave*(1+z) lies strictly between the first and
        // last wave entries. For example, rest 1000 at z=1 gives 2000.
        for(int i=0; i<showLines.length; i++)
        {
            genQue=true;
            // Global Line filters 
            if(lineWave[showLines[i]]*(1.0+redshift)>wave[0] &&
               lineWave[showLines[i]]*(1.0+redshift)<wave[wave.length-1] &&
               genQue) 
                vector.add(showLines[i]);
        }
        topLines=new int[vector.size()];
        for(int i=0; i<vector.size(); i++)
            topLines[i]=vector.get(i);

        int ion1, ion2;
        // Exchange sort into ascending ion index. ion1 briefly serves as the swap temporary and is
        // then reset to the new ion at position i.
        for(int i=0; i<topLines.length-1; i++)
        {
            ion1=(lineElem[topLines[i]]+1)*lineElem[topLines[i]]/2 +
                  lineIon[topLines[i]];
            for(int j=i+1; j<topLines.length; j++)
            {
                ion2=(lineElem[topLines[j]]+1)*lineElem[topLines[j]]/2 +
                      lineIon[topLines[j]];
                if(ion1>ion2)
                {
                    ion1=topLines[i];
                    topLines[i]=topLines[j];
                    topLines[j]=ion1;
                    ion1=ion2;
                }
            }
        }
    }
    
    public void actionPerformed(ActionEvent e) 
    {
        // indexOf gives -1 if this system is not in systems.
        sysNum=systems.indexOf(this);
        vcutGui.checkColor();
        // Maps log U from -7..7 onto 0..1000, so U=0 gives 500.
        vcutGui.sdrUVal.setValue((int)((predictU+7.0)/14.0*1000));
        vcutGui.lblUVal.setText("log U="+
                String.format("%1$.2f", predictU));
        // N is placed relative to U+14 over a span of 7.
        vcutGui.sdrNVal.setValue((int)((predictN-predictU-14.0)/7.0*1000));
        vcutGui.lblNVal.setText("log NH="+
                String.format("%1$.2f", predictN));
        // log10 Z from -3..1.5 maps to 0..1000, so Z=1 gives 666.
        vcutGui.sdrZVal.setValue((int)((log10(predictZ)+3.0)/4.5*1000));
        vcutGui.lblZVal.setText("Z/Zo="+
                String.format("%1$.3f", predictZ));
        for(int n=0; n<numPlots; n++) specPlot[n].repaint();
        pnlVCutPlot.sysChanged();
    }
}
