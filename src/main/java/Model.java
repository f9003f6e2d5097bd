/*
 * Keeps one spectral model in a chain whose fluxes stack: the continuum comes first, and each
 * later model is drawn on the summed flux of the models before it. Each model holds fit points for
 * four shapes (power law, Gaussian, two-sided logistic, cubic spline) in shared arrays. fitModel
 * turns the selected shape's points into params, and getFlux evaluates them. hitTest walks the
 * chain to set the shared hitModel, hitModelPoint and hitRegion, and setPoints moves points back
 * onto a curve. The popup menu switches shape and adds or unlinks models.
 */
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;

public class Model
extends Vars
implements ActionListener
{
	int modelNum = 1;		// Model: 0=power law, 1=Gaussian, 2=Logistic, 3=spline
	boolean isContinuum;	// Continuum flag
	boolean fitPointMode = false;
	int numSplinePoints;	// Number of spline model points
	/**
	 * Section of the curve matched by the last hitTest: 0 for the power law, 0 to 2 for Gaussian
	 * and logistic; a spline test leaves it unchanged.
	 */
	int hitRegion;
	double amp, mean, std;
	/**
	 * parentModel points one step toward the continuum and nextModel one step away; the getFlux
	 * sums walk these links, so both must stay consistent.
	 */
	Model parentModel, nextModel, linkModel;
	int doubLine;
	// Fit Points
	double[] fitPointsX, fitPointsY;
	// Parameters
	double[] params;	// Model parameters
	// Menu components
	JPopupMenu popModel = new JPopupMenu();
	JRadioButtonMenuItem chkPowerLaw, chkGaussian, chkLogistic, chkSpline;
	JCheckBoxMenuItem chkFitPoints;
	JLabel lblParam1, lblParam2, lblParam3;
	JMenuItem mitFitPoints, mitAddModel, mitRemove;
	
	/**
	 * exts is {xmin, xmax, ymin, ymax}, as actionPerformed builds it from the invoker's Tx, Vx,
	 * Ty, Vy. pm must already be built, since getFluxBase calls its getFlux here.
	 */
	public Model(Model pm, double rw, double[] exts)
	{
		ButtonGroup modelGroup = new ButtonGroup();
		chkPowerLaw = new JRadioButtonMenuItem("Power Law", true);
		chkPowerLaw.addActionListener(this);
		modelGroup.add(chkPowerLaw);
		popModel.add(chkPowerLaw);
		chkGaussian = new JRadioButtonMenuItem("Gaussian", true);
		chkGaussian.setSelected(true);
		chkGaussian.addActionListener(this);
		modelGroup.add(chkGaussian);
		popModel.add(chkGaussian);
		chkLogistic = new JRadioButtonMenuItem("Logistic", true);
		chkLogistic.addActionListener(this);
		modelGroup.add(chkLogistic);
		popModel.add(chkLogistic);
		chkSpline = new JRadioButtonMenuItem("Spline", true);
		chkSpline.addActionListener(this);
		modelGroup.add(chkSpline);
		popModel.add(chkSpline);
		chkFitPoints = new JCheckBoxMenuItem("Fit Points", false);
		chkFitPoints.addActionListener(this);
		popModel.add(chkFitPoints);
		lblParam1 = new JLabel("");
		popModel.add(lblParam1);
		lblParam2 = new JLabel("");
		popModel.add(lblParam2);
		lblParam3 = new JLabel("");
		popModel.add(lblParam3);
		popModel.addSeparator();
		mitAddModel = new JMenuItem("< Add Model >");
		mitAddModel.addActionListener(this);
		popModel.add(mitAddModel);
		mitRemove = new JMenuItem("< Remove >");
		mitRemove.addActionListener(this);
		popModel.add(mitRemove);
		
		if (continuum == null)
		{
			isContinuum = true;
			continuum = this;
			chkPowerLaw.setSelected(true);
			// The continuum has no parent, and removal writes through parentModel, so it is
			// switched off here.
			mitRemove.setEnabled(false);
		}
		else
		{
			chkGaussian.setSelected(true);
			parentModel = pm;
		}
		numSplinePoints = defaultNumSplinePoints;
		// Layout shared by fitPointsX, fitPointsY and params: 0-1 power law, 2-4 Gaussian, 5-9
		// logistic, 10 onward one slot per spline knot. Fit point heights are stored above
		// getFluxBase, not as absolute flux.
		fitPointsX = new double[10+numSplinePoints];
		fitPointsY = new double[10+numSplinePoints];
		params = new double[10+numSplinePoints];

		parentModel = pm;
		// Initialize bounds
		double areaWidth = (exts[1]-exts[0])/10;
		// Narrows the half width so the shifted centre plus or minus areaWidth stays inside the x
		// extent: with exts 4000 to 6000 it starts at 200, and a centre at 4100 cuts it to 100.
		if (rw*(1+qsoShift) - areaWidth < exts[0]) areaWidth = rw*(1+qsoShift) - exts[0];
		if (rw*(1+qsoShift) + areaWidth > exts[1]) areaWidth = exts[1] - rw*(1+qsoShift);
		
		// Power law
		fitPointsX[0] = (exts[1]-exts[0])/3 + exts[0];
		fitPointsX[1] = (exts[1]-exts[0])*2/3 + exts[0];
		fitPointsY[0] = (exts[3]-exts[2])/4 + exts[2];
		fitPointsY[1] = (exts[3]-exts[2])/2 + exts[2];
		
		// Gaussians
		for (int i=0; i<3; i++)
		{
			// Heights follow a Gaussian of sigma areaWidth/2 peaking at half the room above the
			// base, so the first fit recovers that centre and sigma.
			fitPointsX[2+i] = rw*(1+qsoShift) + (i-1)*areaWidth/2;
			fitPointsY[2+i] = (exts[3]-exts[2]-getFluxBase(rw*(1+qsoShift)))/2
				* Math.exp(-(fitPointsX[2+i]-rw*(1+qsoShift))*(fitPointsX[2+i]-rw*(1+qsoShift))
				/ (2*(areaWidth/2)*(areaWidth/2) ));
		}
		
		// Logistics
		for (int i=0; i<5; i++)
		{
			fitPointsX[5+i] = rw*(1+qsoShift) + (i-2)*areaWidth/4;
			fitPointsY[5+i] = (exts[3]-exts[2]-getFluxBase(rw*(1+qsoShift)))/2
				* Math.exp(-(fitPointsX[5+i]-rw*(1+qsoShift))*(fitPointsX[5+i]-rw*(1+qsoShift))
				/ (2*(areaWidth/2)*(areaWidth/2) ));
		}
		// For a positive peak this keeps the middle height (0.9) above the inner points
		// (exp(-1/8), about 0.88), so the logarithms in the logistic fit are defined on its first
		// pass.
		fitPointsY[7] *= 0.9;
		fitPointsY[5] *= 0.3;
		fitPointsY[9] *= 0.3;
		
		// Spline
		for (int i=0; i<numSplinePoints; i++)
		{
			// The -1.0 forces floating division; at least two knots are needed here, and four for
			// the spline solver.
			fitPointsX[10+i] = exts[0] + i * (exts[1]-exts[0]) / (numSplinePoints-1.0);
			fitPointsY[10+i] = (exts[3]-getFluxBase(fitPointsX[10+i])) / 2;
		}
		
		// Fits the three analytic shapes in turn so params 0 to 9 hold values for each; the spline
		// is fitted only when chosen from the menu.
		modelNum = 0;
		fitModel();
		modelNum = 1;
		fitModel();
		modelNum = 2;
		fitModel();
		
		modelNum = isContinuum ? 0 : 1;
	}
	
	public void hitTest(double posx, double posy, double hitBoxX, double hitBoxY)
	{
		// Only hitModelPoint is reset; the caller must clear hitModel before testing the
		// continuum, since a non-null hitModel stops the walk down the chain.
		hitModelPoint = -1;
		// Owner modelNum for each of the first ten points, so only the current shape's points can
		// be hit; among overlapping hits the highest index wins.
		int[] pointModel = {0, 0, 1, 1, 1, 2, 2, 2, 2, 2};
		for (int i=0; i<fitPointsX.length; i++)
		{
			if (Math.abs(posx-fitPointsX[i]) <= hitBoxX &&
				Math.abs(posy-(fitPointsY[i]+getFluxBase(fitPointsX[i]))) <= hitBoxY)
			{
				if (i < 10)
				{
					if (modelNum == pointModel[i])
					{
						hitModel = this;
						hitModelPoint = i;
					}
				}
				else
				{
					if (modelNum == 3)
					{
						hitModel = this;
						hitModelPoint = i;
					}
				}
			}
		}
		if (modelNum != 3)
		{
			hitRegion = 0;
			if (modelNum == 0)
			{
				double fitCurve = getFluxBase(posx)+getFlux(posx);
				if (posy <= fitCurve+hitBoxY && posy >= fitCurve-hitBoxY)
				{
					hitModel = this;
					hitRegion = 0;
				}
			}
			else if (modelNum == 1)
			{
				// Sections are [μ-3σ, μ-σ), [μ-σ, μ+σ), [μ+σ, μ+3σ): with μ 5000 and σ 10 the
				// bounds are 4970, 4990, 5010, 5030, so a click at 4995 near the curve gives
				// hitRegion 1.
				double[] regBnds = {params[3]-3*params[4], params[3]-params[4], params[3]+params[4], params[3]+3*params[4]};
				for (int i=0; i<3; i++)
				{
					if (posx >= regBnds[i] && posx < regBnds[i+1])
					{
						double fitCurve = getFluxBase(posx)+getFlux(posx);
						if (posy <= fitCurve+hitBoxY && posy >= fitCurve-hitBoxY)
						{
							hitModel = this;
							hitRegion = i;
						}
					}
				}
			}
			else if (modelNum == 2)
			{
				// Rising edge, plateau and falling edge, each edge spanning 2/slope either side of
				// its centre; a section can match only when its bounds rise, which for the edges
				// needs params[8] negative and params[9] positive.
				double[] regBnds = {params[6]+2/params[8], params[6]-2/params[8],
						params[7]-2/params[9], params[7]+2/params[9]};
				for (int i=0; i<3; i++)
				{
					if (posx >= regBnds[i] && posx < regBnds[i+1])
					{
						double fitCurve = getFluxBase(posx)+getFlux(posx);
						if (posy <= fitCurve+hitBoxY && posy >= fitCurve-hitBoxY)
						{
							hitModel = this;
							hitRegion = i;
						}
					}
				}
			}
		}
		// The first model from the continuum onward to set hitModel ends the walk.
		if (hitModel == null && nextModel != null) nextModel.hitTest(posx, posy, hitBoxX, hitBoxY);
	}
	
	public double getFlux(double x)
	{
		if (modelNum == 0)		// Power law
		{
			return params[0]*Math.pow(x/powerLawFitLamb0, params[1]);
		}
		else if (modelNum == 1)	// Gaussian
		{
			return params[2]*Math.exp( -(x-params[3])*(x-params[3]) / (2*params[4]*params[4]) );
		}
		else if (modelNum == 2)	// Logistic
		{
			// With params[8] negative the first factor rises around params[6], and with params[9]
			// positive the second falls around params[7], giving a plateau near params[5].
			return params[5] / (1+Math.exp(params[8]*(x-params[6]))) / (1+Math.exp(params[9]*(x-params[7])));
		}
		else if (modelNum == 3)	// Cubic Spline
		{
			// Evaluates the interval holding x from the knot heights and the second derivatives in
			// params[10+i]; x beyond the end knots falls through to 0.
			for (int i=0; i<fitPointsX.length-10-1; i++)
			{
				if (x >= fitPointsX[i+10] && x <= fitPointsX[i+10+1])
				{
					return ( params[i+10+1]*Math.pow(x-fitPointsX[i+10],3) -
						params[i+10]*Math.pow(x-fitPointsX[i+10+1],3) +
						(6*fitPointsY[i+10+1] - Math.pow(fitPointsX[i+10+1]-fitPointsX[i+10],2)*params[i+10+1])*(x-fitPointsX[i+10]) -
						(6*fitPointsY[i+10] - Math.pow(fitPointsX[i+10+1]-fitPointsX[i+10],2)*params[i+10])*(x-fitPointsX[i+10+1]) )
						/ (6*(fitPointsX[i+10+1]-fitPointsX[i+10]));
				}
			}
		}
		return 0;
	}
	
	// Sum up all of the previous models for the base of the current model
	public double getFluxBase(double x)
	{
		Model cm = this;
		double amt = 0;
		while (cm.parentModel != null)
		{
			cm = cm.parentModel;
			amt += cm.getFlux(x);
		}
		return amt;
	}
	
	// Sum up all of the previous models plus current model
	public double getFluxCum(double x)
	{
		Model cm = this;
		double amt = getFlux(x);
		while (cm.parentModel != null)
		{
			cm = cm.parentModel;
			amt += cm.getFlux(x);
		}
		return amt;
	}
	
	// Sum up all of the models from current model to the last model in the queue
	public double getFluxTotal(double x)
	{
		if (nextModel != null)
			return nextModel.getFluxTotal(x) + getFlux(x);
		else
			return getFlux(x);
	}
	
	public void fitModel()
	{
		if (modelNum == 0)
		{
			// Calculate power law model parameters based on the current points (by calculating slope of the line in a log-log plot)
			params[1] = Math.log(fitPointsY[1]/fitPointsY[0]) / Math.log(fitPointsX[1]/fitPointsX[0]);
			// The exponent is the log-log slope between the two points, so their x and y must be
			// positive: (4000, 2) and (8000, 4) give α = 1. A is y1 rescaled from x1 to the
			// midpoint of the first and last wave entries.
			params[0] = Math.pow((wave[wave.length-1]+wave[0])/2/fitPointsX[1], params[1])*fitPointsY[1];
			// Output parameters
			lblParam1.setText("A="+ String.format("%1$.3G", params[0]));
			lblParam2.setText("α="+String.format("%1$.3G", params[1]));
			lblParam3.setText("");
		}
		else if (modelNum == 1)
		{
			// Calculate Gaussian model parameters based on the peak point and one point on each side of it
			double ys = fitPointsY[2];
			double yo = fitPointsY[3];
			double ye = fitPointsY[4];
			// Since ln(y/A) = -(x-μ)²/2σ², v1 and v2 share a factor and their ratio isolates μ.
			// Points (-1, e^-0.5), (0, 1), (1, e^-0.5) give v1 = 0.5, v2 = -0.5, μ = 0, σ² = 1 and
			// A = 1.
			double v1 = Math.log(ys/yo)*(fitPointsX[3]-fitPointsX[4]);
			double v2 = Math.log(ye/yo)*(fitPointsX[3]-fitPointsX[2]);
			params[3] = (v1*(fitPointsX[3]+fitPointsX[4]) - v2*(fitPointsX[3]+fitPointsX[2])) / (2*(v1-v2));
			// Needs all three y of one sign, with the side points nearer zero than the middle;
			// otherwise σ is NaN, and equal heights give 0/0 for μ.
			params[4] = Math.sqrt( (fitPointsX[3]+fitPointsX[4]-2*params[3])*(fitPointsX[3]-fitPointsX[4]) / (2*Math.log(ye/yo)) );
			params[2] = yo * Math.exp( (fitPointsX[3]-params[3])*(fitPointsX[3]-params[3]) / (2*params[4]*params[4]) );
			// Output parameters
			lblParam1.setText("A="+String.format("%1$.3G", params[2]));
			lblParam2.setText("λ="+String.format("%1$.3G", params[3]));
			lblParam3.setText("σ="+String.format("%1$.3G", params[4]));
		}
		else if (modelNum == 2)
		{
			// Calculate Logistic model parameters based on the peak point and 2 lines to the left/right of the center
			for (int i=0; i<4; i++)
				for (int j=i+1; j<5; j++)
					if (fitPointsX[5+i] > fitPointsX[5+j])
					{
						// Exchange sort by x carrying y along; if the selected point moves,
						// hitModelPoint follows it.
						double tmpx = fitPointsX[5+i], tmpy = fitPointsY[5+i];
						fitPointsX[5+i] = fitPointsX[5+j];
						fitPointsY[5+i] = fitPointsY[5+j];
						fitPointsX[5+j] = tmpx;
						fitPointsY[5+j] = tmpy;
						if ((hitModelPoint == 5+i || hitModelPoint == 5+j) && hitModel == this)
						{
							hitModelPoint = hitModelPoint == 5+i ? 5+j : 5+i;
						}
					}
			if (fitPointsY[7] > 0)
				params[5] = fitPointsY[7];
			else
				params[5] = -fitPointsY[7];
			// t1 and t2 hold the other half's factor at the two points being solved, s1 and s2
			// each half's factor at the middle point; starting at 1 treats the other half as flat.
			double olda = 0, t1=1, t2=1, s1=1, s2=1;
			// Iterate the two logistic halves against each other until the amplitude settles
			for (int i=0; params[5] == params[5] && i<=10 && !(Math.abs(olda-params[5])/params[5] < 0.01); i++)
			{
				// At most eleven passes; stops when the amplitude moves under 1% or becomes NaN,
				// which fails params[5] == params[5].
				olda = params[5];
				// Each point satisfies params[5]·t/y - 1 = exp(k(x-c)), so the logs at points 5
				// and 6 give two linear equations, solved here for the rising edge's centre and
				// then its slope.
				params[6] = (fitPointsX[5] * Math.log(params[5]*t2/fitPointsY[6]-1) - fitPointsX[6] * Math.log(params[5]*t1/fitPointsY[5]-1)
						)/(Math.log(params[5]*t2/fitPointsY[6]-1)-Math.log(params[5]*t1/fitPointsY[5]-1));
				params[8] = Math.log(params[5]*t1/fitPointsY[5]-1)/(fitPointsX[5]-params[6]);
				s1 = 1/(1+Math.exp(params[8]*(fitPointsX[7]-params[6])));
				t1 = 1/(1+Math.exp(params[8]*(fitPointsX[8]-params[6])));
				t2 = 1/(1+Math.exp(params[8]*(fitPointsX[9]-params[6])));
				params[7] = (fitPointsX[8] * Math.log(params[5]*t2/fitPointsY[9]-1) - fitPointsX[9] * Math.log(params[5]*t1/fitPointsY[8]-1)
					)/(Math.log(params[5]*t2/fitPointsY[9]-1)-Math.log(params[5]*t1/fitPointsY[8]-1));
				params[9] = Math.log(params[5]*t2/fitPointsY[9]-1)/(fitPointsX[9]-params[7]);
				s2 = 1/(1+Math.exp(params[9]*(fitPointsX[7]-params[7])));
				t2 = 1/(1+Math.exp(params[9]*(fitPointsX[6]-params[7])));
				t1 = 1/(1+Math.exp(params[9]*(fitPointsX[5]-params[7])));
				// Rescales so the full curve passes through the middle point, whose flux is
				// params[5]·s1·s2.
				params[5] = fitPointsY[7]/(s1*s2);
			}
			// Output parameters
			lblParam1.setText("");
			lblParam2.setText("");
			lblParam3.setText("");
		}
		else if (modelNum == 3)
		{
			// Fit a cubic spline to numSplinePoints
			// First sort the spline points
			for (int i=0; i<numSplinePoints-1; i++)
				if (fitPointsX[10+i] > fitPointsX[10+i+1])
				{
					// One pass of adjacent swaps: a knot out of place to the right is carried to
					// its slot, one out of place to the left moves back one slot per call.
					double tmpx = fitPointsX[10+i+1], tmpy = fitPointsY[10+i+1];
					fitPointsX[10+i+1] = fitPointsX[10+i];
					fitPointsY[10+i+1] = fitPointsY[10+i];
					fitPointsX[10+i] = tmpx;
					fitPointsY[10+i] = tmpy;
					if (hitModelPoint == 10+i) hitModelPoint++;
					else if (hitModelPoint == 10+i+1) hitModelPoint--;
				}
			// nn counts the knot intervals.
			int nn = fitPointsX.length-10-1;
			double[] f = new double[nn+1], u = new double[nn-1],
				v = new double[nn-1], q = new double[nn-1], h=new double[nn], b=new double[nn];
			for (int i=0; i<nn; i++)
			{
				h[i] = fitPointsX[10+i+1] - fitPointsX[10+i];
				b[i] = fitPointsY[10+i+1] - fitPointsY[10+i];
			}
			for (int i=0; i<nn-1; i++)
			{
				// Row of the symmetric tridiagonal system for the interior second derivatives,
				// with both end values fixed at zero; q serves as both off-diagonals.
				u[i] = 2*(h[i+1]+h[i]);
				v[i] = 6*(b[i+1]/h[i+1] - b[i]/h[i]);
				q[i] = h[i+1];
			}
			// Solve the tridiagonal system for the second derivatives
			int n = v.length;
			double[] l = new double[n];
			double[] y = new double[n];
			double[] z = new double[n];
			double[] m = new double[n-1];
			double[] r = new double[n-1];
			// LU solve without pivoting: l is L's diagonal, m its lower band, r U's upper band.
			// Knots at 0..3 with heights 0, 1, 0, 1 give v = {-12, 12}, l = {4, 3.75}, y = {-3,
			// 4}, z = {-4, 4}.
			l[0] = u[0];
			m[0] = q[0]; 
			r[0] = q[0] / l[0];
			for(int i=1; i<n-1; i++)
			{
				l[i] = u[i]-m[i-1]*r[i-1];
				m[i] = q[i];
				r[i] = q[i]/l[i];
			}
			l[n-1] = u[n-1]-m[n-2]*r[n-2];
			y[0] = v[0]/l[0];
			for(int i=1; i<n; i++)
			{
				y[i] = (v[i]-m[i-1]*y[i-1])/l[i];
			}
			z[n-1] = y[n-1];
			for(int i=n-2; i>=0; i--)
			{
				z[i] = y[i]-r[i]*z[i+1];
			}
			// f[0] and f[nn] stay zero as natural ends, so the example gives 0, -4, 4, 0.
			for(int i=1; i<nn; i++)
				f[i] = z[i-1];
			for(int i=0; i<nn+1; i++)
				params[10+i] = f[i];
			// Output parameters
			lblParam1.setText("");
			lblParam2.setText("");
			lblParam3.setText("");
		}
	}
	
	public void setPoints()
	{
		// Place the fit points on the current model curve
		if (modelNum == 0)		// Power law
		{
			// Heights come from getFlux alone because fit points are stored above the base.
			fitPointsX[0] = specPlot[panelFocus].Vx/3+specPlot[panelFocus].Tx;
			fitPointsX[1] = specPlot[panelFocus].Vx*2/3+specPlot[panelFocus].Tx;
			for (int i=0; i<2; i++)
				fitPointsY[i] = getFlux(fitPointsX[i]);
		}
		else if (modelNum == 1)	// Gaussian
		{
			fitPointsX[2+0] = params[3] - params[4];
			fitPointsX[2+1] = params[3];
			fitPointsX[2+2] = params[3] + params[4];
			for (int i=0; i<3; i++)
				fitPointsY[2+i] = getFlux(fitPointsX[2+i]);
		}
		else if (modelNum == 2)	// Logistic
		{
			fitPointsX[5+0] = params[6] + 1/params[8];
			fitPointsX[5+1] = params[6] - 1/params[8];
			// Where both exponents are equal; the other points sit 1/slope either side of each
			// edge centre.
			fitPointsX[5+2] = (params[8]*params[6]-params[9]*params[7])/(params[8]-params[9]);
			fitPointsX[5+3] = params[7] - 1/params[9];
			fitPointsX[5+4] = params[7] + 1/params[9];
			for (int i=0; i<5; i++)
				fitPointsY[5+i] = getFlux(fitPointsX[5+i]);
		}
	}

	@Override
	public void actionPerformed(ActionEvent event)
	{
		if (event.getSource() == mitAddModel)
		{
			// Appends at the chain's end, taking the new model's extents from the plot that opened
			// the menu.
			Model cm = continuum;
			while (cm.nextModel != null)
			{
				cm = cm.nextModel;
			}
			topModel = cm;
			
			cm.nextModel = new Model(cm,
				((FluxPlot)popModel.getInvoker()).newModelRestWave,
				new double[]{((FluxPlot)popModel.getInvoker()).Tx,((FluxPlot)popModel.getInvoker()).Tx + ((FluxPlot)popModel.getInvoker()).Vx,
				((FluxPlot)popModel.getInvoker()).Ty, ((FluxPlot)popModel.getInvoker()).Ty + ((FluxPlot)popModel.getInvoker()).Vy});
			cm.nextModel.parentModel = cm;
			
			topModel = cm.nextModel;
			
			if (linkLine > -1) topModel.doubLine = linkLine;
		}
		else if (event.getSource() == mitRemove)
		{
			// Joins the neighbours around this model; its own links stay set.
			parentModel.nextModel = nextModel;
			if (nextModel != null) nextModel.parentModel = parentModel;
		}
		else if (event.getSource() == chkFitPoints)
		{
			fitPointMode = chkFitPoints.isSelected();
		}
		else if (event.getSource() == chkPowerLaw)
		{
			chkFitPoints.setEnabled(true);
			modelNum = 0;
			fitModel();
		}
		else if (event.getSource() == chkGaussian)
		{
			chkFitPoints.setEnabled(true);
			modelNum = 1;
			fitModel();
		}
		else if (event.getSource() == chkLogistic)
		{
			chkFitPoints.setEnabled(true);
			modelNum = 2;
			fitModel();
		}
		else if (event.getSource() == chkSpline)
		{
			chkFitPoints.setEnabled(false);
			// Leaving the power law, the knots are first placed on its curve so the spline starts
			// on that shape.
			if (modelNum == 0)
			{
				for (int i=0; i<numSplinePoints; i++)
					fitPointsY[10+i] = params[0]*Math.pow(fitPointsX[10+i]/powerLawFitLamb0, params[1]);
			}
			modelNum = 3;
			fitModel();
		}
	}
}
