/*
 * Fits a model spectrum to the observed flux with a genetic algorithm: a power law plus Gaussian
 * components in velocity around each line in belLineFitWave. initGener must run first to size the
 * arrays and seed random genomes. Each stepGener call then breeds, mutates, scores every genome by
 * clamped chi-squared, ranks them and refreshes the per-gene spread that scales the next call's
 * mutations.
 */
import static java.lang.Math.*;

public class VCutGA extends Vars
{
    VCutGA()
    {
    }
    
    public void initGener()
    {
        // Gene 0 scales the power law and gene 1 is its exponent; then three genes per Gaussian,
        // grouped by line, so 2 models and 3 lines give 2+18=20 genes.
        numGenes=2+3*numGaussModels*belLineFitWave.length;
        genome=new double[numGenomes][numGenes];
        genomeChi=new double[numGenomes];
        genomeRank=new int[numGenomes];
        geneMean=new double[numGenes];
        geneStd=new double[numGenes];        
        geneMin=new double[numGenes];
        geneMax=new double[numGenes];
        geneMin[0]=0.0; geneMax[0]=2.0*maxFlux;
        geneMin[1]=-3.0; geneMax[1]=3.0;
        for(int i=0; i<numGaussModels*belLineFitWave.length; i++) 
        {
            geneMin[2+3*i+0]=   0; geneMax[2+3*i+0]=maxFlux;
            geneMin[2+3*i+1]=-1500.0; geneMax[2+3*i+1]=500;
            // The third gene is a velocity variance, so these bounds allow widths from about 316
            // to 6000.
            geneMin[2+3*i+2]=100000.0; geneMax[2+3*i+2]=36000000;
        }
        
        for(int i=0; i<numGenomes; i++) 
        {
            for(int g=0; g<numGenes; g++)
                genome[i][g]=random()*
                             (geneMax[g]-geneMin[g])+geneMin[g];
            // The rank starts as identity, so the first step pairs genomes by array index, and
            // geneStd is still zero then.
            genomeRank[i]=i;
        }
        gener=0;    
    }
    
    public void stepGener()
    {
        int gene, tmp;
        double mutRate=0.0001, residual, velocity, fluxModel, delta, r;
        // crossover: the best half breeds into the worst half
        for(int i=0; i<numGenomes/2; i+=2) 
            for(int g2=0; g2<numGenes; g2++)
            {
                // The two children are mirror blends of the same pair of parents.
                r=random();
                genome[genomeRank[i+numGenomes/2  ]][g2]=   
                    r*genome[genomeRank[i  ]][g2]+
                   (1-r)*genome[genomeRank[i+1]][g2];
                genome[genomeRank[i+numGenomes/2+1]][g2]=   
                    r*genome[genomeRank[i+1]][g2]+
                   (1-r)*genome[genomeRank[i  ]][g2];
            }
        // Starting at rank 1 leaves the best genome unchanged.
        for(int i=1; i<numGenomes/2; i++)
        {
            for(int n2=0; n2<numGenes/8; n2++)
            {
                // Rounding maps the draw onto 0..numGenes-1.
                gene=(int)rint(random()*(numGenes-1));
                // With geneStd zero, the step is at most 0.0001 of the gene's range.
                delta=(4.0*geneStd[gene]+mutRate*(geneMax[gene]-geneMin[gene]))
                        *(2.0*random()-1.0);
                genome[genomeRank[i]][gene]+=delta;
                if(genome[genomeRank[i]][gene]<geneMin[gene]) 
                    genome[genomeRank[i]][gene]=geneMin[gene];
                if(genome[genomeRank[i]][gene]>geneMax[gene]) 
                    genome[genomeRank[i]][gene]=geneMax[gene];
            }
        }
        
        for(int i=0; i<numGenomes; i++)
        {
            genomeChi[i]=0;
            // Only every second pixel is scored, and only where the rest-frame wavelength exceeds
            // 1215.
            for(int p2=0; p2<wave.length; p2+=2)
            if(wave[p2]/(1+qsoShift)>1215.0)
            {
                fluxModel=genome[i][0]*pow(wave[p2]/powerLawFitLamb0,
                                                    genome[i][1]);
                // Generations 0 to 5 fit the power law alone.
                if(gener>5)
                {
                    for(int m2=0; m2<belLineFitWave.length; m2++)
                    {
                        // This is the relativistic Doppler velocity; a pixel exactly at the
                        // shifted line centre gives 0.
                        velocity=300000.0*
                                (pow(wave[p2]/(belLineFitWave[m2]*(1+qsoShift)),2)-1.0)/
                                (pow(wave[p2]/(belLineFitWave[m2]*(1+qsoShift)),2)+1.0); 
                        for(int c2=0; c2<numGaussModels; c2++)
                        fluxModel+=genome[i][2+3*numGaussModels*m2+3*c2+0]*
                          exp(-(velocity-genome[i][2+3*numGaussModels*m2+3*c2+1])*
                                (velocity-genome[i][2+3*numGaussModels*m2+3*c2+1])/
                            (2.0*genome[i][2+3*numGaussModels*m2+3*c2+2]));
                    } 
                }

                residual=(fluxModel-flux[p2])/errflux[p2];
                // Both signs clamp to +100, which squares the same.
                if(abs(residual)>100.0) residual=100.0;
                // skip NaN residuals
                if(residual==residual)
                genomeChi[i]+=residual*residual;
            }            
            
        }
                
        for(int i=0; i<numGenomes; i++) genomeRank[i]=i;
        // Bubble sort by ascending chi, so genomeRank[0] is the best fit.
        for(int i=0; i<numGenomes; i++)
            for(int j=numGenomes-1; j>i; j--)
                if(genomeChi[genomeRank[j]] <
                   genomeChi[genomeRank[j-1]])
                {
                    tmp=genomeRank[j];
                    genomeRank[j  ]=genomeRank[j-1];
                    genomeRank[j-1]=tmp;
                }
        // Mean and spread are taken over all genomes and set the mutation scale for the next step.
        for(int g2=0; g2<numGenes; g2++)
        {
            geneMean[g2]=0.0;
            geneStd[g2]=0.0;
            for(int i=0; i<numGenomes; i++) 
                geneMean[g2]+=genome[i][g2];
            geneMean[g2]=geneMean[g2]/numGenomes;
            for(int i=0; i<numGenomes; i++) 
                geneStd[g2]+=(genome[i][g2]-geneMean[g2])*(genome[i][g2]-geneMean[g2]);
            geneStd[g2]=sqrt(geneStd[g2]/numGenomes);
        }
        gener++; 
    }
}
