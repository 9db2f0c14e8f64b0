/*
 * Turns selected input columns into model features. Each listed column is optionally mapped
 * through a uniform transform and the inverse normal CDF, or through log1p, asinh or a signed log,
 * then written with its square and cube when its degree asks. Raw copies of the columns in
 * mi_src_idx follow. readParameters must run first: it fills the parallel arrays col_idx, degree
 * and ttype, which transform walks by the same index, and reads a UNIF3 only when unif_transform
 * is set. transform writes out.d from slot 0 upward, so out.d needs room for every value and power
 * it emits.
 */
package com.dorralin.transformers.v1_4_14;

import com.dorralin.common.v1_4_14.BaseDataStructure;
import com.dorralin.common.v1_4_14.BaseTransformer;
import com.dorralin.common.v1_4_14.DRDataInputStream;
import com.dorralin.common.v1_4_14.VertexHelper;
import com.dorralin.drmatrix.v1_4_14.DenseDoubleArray;
import com.dorralin.drmatrix.v1_4_14.DoubleArray;

public class BTRANSF4 extends BaseTransformer{

	private static final long serialVersionUID = 1L;

	private boolean single_precision;

	private short dtype;
	private boolean unif_transform;
	private UNIF3 unif;

	private int[] col_idx;
	private double[] degree;
	private int[] mi_src_idx;
	private short[] ttype;

	@Override
	public void readParameters(DRDataInputStream dis) throws Exception {
		super.validatedSerialVersionUID(serialVersionUID, dis);
		this.single_precision = dis.readBoolean();
		this.dtype = dis.readShort();
		this.unif_transform = dis.readBoolean();
		this.col_idx = VertexHelper.readIntArray(dis, -1);
		this.degree = VertexHelper.readDoubleArray(dis, -1);
		this.mi_src_idx = VertexHelper.readIntArray(dis, -1);
		this.ttype = VertexHelper.readShortArray(dis, -1);

		if (this.unif_transform) {
			this.unif = new UNIF3();
			this.unif.readParameters(dis);
		} else {
			this.unif = null;
		}
	}

	@Override
	public void transform(BaseDataStructure in, BaseDataStructure out) {
		DoubleArray x_unif;
		boolean use_unif = false;
		if (this.unif_transform) {
			BaseDataStructure transformed = new BaseDataStructure();
			transformed.d = new DenseDoubleArray(in.d);
			this.unif.transform(in, transformed);
			x_unif = transformed.d;
			use_unif = true;
		} else {
			// Without the uniform step, ttype 1 passes the raw value and ttype 2 applies norm_ppf
			// to it directly, which gives an infinity for any value outside (0, 1).
			x_unif = in.d;
		}
		
		int out_idx =0;
		for (int i = 0; i < this.col_idx.length; i++) {
			double v;
			switch (this.ttype[i]) {
				case 1: // unif
					v = x_unif.get(this.col_idx[i]);
					break;	
				case 2: // normal
					v = norm_ppf(x_unif.get(this.col_idx[i]));
					break;
				case 3:
					// Negatives are floored at 0 before log1p, so -5 gives 0 and e-1 gives 1.
					v = Math.log1p( Math.max(in.d.get(this.col_idx[i]), 0.0 ));
					break;
				case 4: // asinh
					v = in.d.get(this.col_idx[i]);
					if(this.single_precision) {
						// Inverse hyperbolic sine, taken of |v| and given v's sign so that large
						// negative inputs do not cancel; in single precision only the root is
						// rounded to float.
						v = Math.signum(v) * Math.log(Math.abs(v) + (float)Math.sqrt(v*v + 1)); 
					} else {
						v = Math.signum(v) * Math.log(Math.abs(v) + Math.sqrt(v*v + 1)); 
					}
					break;
				case 5: // signed log1p
					// Takes the log of 1+|v| and keeps the sign of v: -(e-1) gives -1.
					v = in.d.get(this.col_idx[i]);
					if(this.single_precision) {							
						v = Math.log( (float)1.0 + (float)Math.max(Math.abs(v), 0.0))*((float) v)/Math.abs(v);
					} else {							
						v = Math.log( 1.0 + Math.max(Math.abs(v), 0.0))*v/Math.abs(v);
					}
					break;
				default:
					v = in.d.get(this.col_idx[i]);
					break;
			}
			if (this.single_precision) {
				out.d.set(out_idx++, (float) v);
			} else {
				out.d.set(out_idx++, v);
			}
			if (this.degree[i] >= 2) {
				// Powers are computed in float when single precision is on, or when the uniform
				// step ran and dtype is 0; otherwise Math.pow runs in double. Only the square and
				// cube exist, so any degree of 3 or more emits exactly three slots.
				if (this.single_precision || (use_unif && (this.dtype == 0))) {
					float v_2 = ((float) v)*((float) v);
					out.d.set(out_idx++, v_2);
					if (this.degree[i] >= 3) {
						out.d.set(out_idx++, v_2*((float) v));
					}
				} else {
					out.d.set(out_idx++, Math.pow(v, 2));
					if (this.degree[i] >= 3) {
						out.d.set(out_idx++, Math.pow(v, 3));
					}
				}
			}
		}
		// Columns in mi_src_idx are appended unchanged after all transformed features.
		for (int i = 0; i < this.mi_src_idx.length; i++) {
			out.d.set(out_idx++, in.d.get(this.mi_src_idx[i]));
		}		
	}
			
		
	/**
	 * Horner evaluation of coef[0]*x^N + ... + coef[N], so coef must hold N+1 entries; polevl(2,
	 * {1,2,3}, 2) gives (1*2+2)*2+3 = 11.
	 */
	public static double polevl( double x, double coef[], int N ) {
	    int i = N;
	    int j = 0;
	    double ans = coef[j++];
	    
	    while (--i >= 0) {
	        ans = ans * x + coef[j++];
	    }

	    return ans;
	}
	
	/**
	 * Same as polevl with an implied leading coefficient of 1, so coef holds only N entries:
	 * p1evl(2, {2,3}, 2) starts at 2+2 = 4 and gives 4*2+3 = 11, matching x^2+2x+3.
	 */
	public static double p1evl( double x, double coef[], int N )  {
	    int i = N-1;
	    int j = 0;
	    double ans = x + coef[j++];

	    while (--i >= 0) {
	        ans = ans * x + coef[j++];
	    }

	    return ans;
	}

	/**
	 * P0/Q0 serve the central region and P1/Q1 and P2/Q2 the two tail ranges in norm_ppf; each Q
	 * table goes through p1evl, so its leading 1 is not stored.
	 */
	static final double s2pi = 2.50662827463100050242E0;
	static final double [] P0 = new double[] {-5.99633501014107895267E1,9.80010754185999661536E1,-5.66762857469070293439E1,1.39312609387279679503E1,-1.23916583867381258016E0,};
	static final double [] Q0 = new double[] {1.95448858338141759834E0,4.67627912898881538453E0,8.63602421390890590575E1,-2.25462687854119370527E2,2.00260212380060660359E2,-8.20372256168333339912E1,1.59056225126211695515E1,-1.18331621121330003142E0,};
	static final double [] P1 = new double[] {4.05544892305962419923E0,3.15251094599893866154E1,5.71628192246421288162E1,4.40805073893200834700E1,1.46849561928858024014E1,2.18663306850790267539E0,-1.40256079171354495875E-1,-3.50424626827848203418E-2,-8.57456785154685413611E-4,};
	static final double [] Q1 = new double[] {1.57799883256466749731E1,4.53907635128879210584E1,4.13172038254672030440E1,1.50425385692907503408E1,2.50464946208309415979E0,-1.42182922854787788574E-1,-3.80806407691578277194E-2,-9.33259480895457427372E-4,};
	static final double  [] P2 = new double [] {3.23774891776946035970E0,6.91522889068984211695E0,3.93881025292474443415E0,1.33303460815807542389E0,2.01485389549179081538E-1,1.23716634817820021358E-2,3.01581553508235416007E-4,2.65806974686737550832E-6,6.23974539184983293730E-9,};
	static final double  [] Q2 = new double [] {6.02427039364742014255E0,3.67983563856160859403E0,1.37702099489081330271E0,2.16236993594496635890E-1,1.34204006088543189037E-2,3.28014464682127739104E-4,2.89247864745380683936E-6,6.79019408009981274425E-9,};
	
	public static double norm_ppf(double y0){
	    /*
	     * Inverse of Normal distribution function
	     *
	     * Returns the argument, x, for which the area under the
	     * Gaussian probability density function (integrated from
	     * minus infinity to x) is equal to y.
	     *
	     * For small arguments 0 < y < exp(-2), the program computes
	     * z = sqrt( -2.0 * log(y) );  then the approximation is
	     * x = z - log(z)/z  - (1/z) P(1/z) / Q(1/z).
	     * There are two rational functions P/Q, one for 0 < y < exp(-32)
	     * and the other for y up to exp(-2).  For larger arguments,
	     * w = y - 0.5, and  x/sqrt(2pi) = w + w**3 R(w**2)/S(w**2)).
	     *
	     * Returns negative infinity for y <= 0 and positive infinity for y >= 1.
	     */

	    double x, y, z, y2, x0, x1;
	    int code;

	    if (y0 <= 0) {
	        return  Double.NEGATIVE_INFINITY;
	    }
	    if (y0 >= 1.0) {
	        return  Double.POSITIVE_INFINITY;
	    }

	    code = 1;
	    y = y0;
	    //exp(-2.) = 0.135335283236612691893999494972484403
	    if ( y > (1.0 - 0.13533528323661269189) ) { /* 0.135... = exp(-2) */
	        y = 1.0 - y;
	        code = 0;
	    }

	    // exp(-2.) = 0.135335283236612691893999494972484403
	    if ( y > 0.13533528323661269189 ) {
	        // Central region: an input of 0.5 makes y zero, so the result is exactly 0.
	        y = y - 0.5;
	        y2 = y * y;
	        x = y + y * (y2 * polevl( y2, P0, 4)/p1evl(y2, Q0, 8));
	        x = x * s2pi;
	        return (x);
	    }

	    // Tail: for y = 0.1, x = sqrt(-2 ln 0.1) ≈ 2.146, below 8, so P1/Q1 is used; the result is
	    // negated unless the input was reflected, so 0.1 gives a negative value and 0.9 a positive
	    // one.
	    x = Math.sqrt( -2.0 * Math.log(y) );
	    x0 = x - Math.log(x)/x;

	    z = 1.0/x;
	    if ( x < 8.0 ) {                /* y > exp(-32) = 1.2664165549e-14 */
	        x1 = z * polevl( z, P1, 8 )/p1evl( z, Q1, 8 );
	    } else {        
	        x1 = z * polevl( z, P2, 8 )/p1evl( z, Q2, 8 );
	    }
	    x = x0 - x1;
	    if ( code != 0 ) {
	        x = -x;
	    }
	    return x;
	}


}
