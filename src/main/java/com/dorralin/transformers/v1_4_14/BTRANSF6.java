/*
 * Builds a feature vector from chosen input columns. Each column is taken from one of five
 * optional whole-row sub-transforms (ridit, clip, inverse, square, cube) or computed inline as a
 * clamped log, log1p or asinh, then written in order to out.d, followed by raw copies of the
 * mi_src_idx columns. readParameters sets five flags and reads each enabled sub-transformer's
 * parameters after the arrays. transform runs every enabled one on the full row before the
 * per-column loop, whether or not any ttype uses it. col_idx, ttype and eps are parallel arrays
 * read by the same index.
 */
package com.dorralin.transformers.v1_4_14;

import com.dorralin.common.v1_4_14.BaseDataStructure;
import com.dorralin.common.v1_4_14.BaseTransformer;
import com.dorralin.common.v1_4_14.DRDataInputStream;
import com.dorralin.common.v1_4_14.VertexHelper;
import com.dorralin.drmatrix.v1_4_14.DenseDoubleArray;
import com.dorralin.drmatrix.v1_4_14.DoubleArray;

public class BTRANSF6 extends BaseTransformer{

	private static final long serialVersionUID = 1L;

	private boolean single_precision;

	private boolean ridit_transform;
	private boolean clip_transform;
	private boolean inv_transform;
	private boolean squ_transform;
	private boolean cube_transform;

	private RDT5 ridit;
	private Clipper2 clip;
	private InverseClipper inv;
	private SquareClipper squ;
	private CubeClipper cube;
	
	private int[] col_idx;
	private int[] mi_src_idx;
	private short[] ttype;
	private double[] eps;
	
	/**
	 * Bound applied to ttype 3 results, so they lie in [-30, 30].
	 */
	private static final double LOG_MAX = 30.0;

	@Override
	public void readParameters(DRDataInputStream dis) throws Exception {
		super.validatedSerialVersionUID(serialVersionUID, dis);
		this.single_precision = dis.readBoolean();
		this.ridit_transform = dis.readBoolean();
		this.clip_transform = dis.readBoolean();
		this.inv_transform = dis.readBoolean();
		this.squ_transform = dis.readBoolean();
		this.cube_transform = dis.readBoolean();		
		this.col_idx = VertexHelper.readIntArray(dis, -1);
		this.mi_src_idx = VertexHelper.readIntArray(dis, -1);
		this.ttype = VertexHelper.readShortArray(dis, -1);
		this.eps = VertexHelper.readDoubleArray(dis, -1);

		if (this.ridit_transform) {
			this.ridit = new RDT5();
			this.ridit.readParameters(dis);
		} else {
			this.ridit = null;
		}
		
		if (this.clip_transform) {
			this.clip = new Clipper2();
			this.clip.readParameters(dis);
		} else {
			this.clip = null;
		}

		if (this.inv_transform) {
			this.inv = new InverseClipper();
			this.inv.readParameters(dis);
		} else {
			this.inv = null;
		}

		if (this.squ_transform) {
			this.squ = new SquareClipper();
			this.squ.readParameters(dis);
		} else {
			this.squ = null;
		}

		if (this.cube_transform) {
			this.cube = new CubeClipper();
			this.cube.readParameters(dis);
		} else {
			this.cube = null;
		}

	}

	@Override
	public void transform(BaseDataStructure in, BaseDataStructure out) {
		// Each enabled sub-transform gets its own output structure; when a flag is off the
		// matching x_ variable is in.d, so a ttype that selects it passes the raw value.
		DoubleArray x_ridit;
		if (this.ridit_transform) {
			BaseDataStructure transformed = new BaseDataStructure();
			transformed.d = new DenseDoubleArray(in.d);
			this.ridit.transform(in, transformed);
			x_ridit = transformed.d;
		} else {
			x_ridit = in.d;
		}
		
		DoubleArray x_clip;
		if (this.clip_transform) {
			BaseDataStructure transformed = new BaseDataStructure();
			transformed.d = new DenseDoubleArray(in.d);
			this.clip.transform(in, transformed);
			x_clip = transformed.d;
		} else {
			x_clip = in.d;
		}
		DoubleArray x_inv;
		if (this.inv_transform) {
			BaseDataStructure transformed = new BaseDataStructure();
			transformed.d = new DenseDoubleArray(in.d);
			this.inv.transform(in, transformed);
			x_inv = transformed.d;
		} else {
			x_inv = in.d;
		}
		DoubleArray x_square;
		if (this.squ_transform) {
			BaseDataStructure transformed = new BaseDataStructure();
			transformed.d = new DenseDoubleArray(in.d);
			this.squ.transform(in, transformed);
			x_square = transformed.d;
		} else {
			x_square = in.d;
		}
		DoubleArray x_cube;
		if (this.cube_transform) {
			BaseDataStructure transformed = new BaseDataStructure();
			transformed.d = new DenseDoubleArray(in.d);
			this.cube.transform(in, transformed);
			x_cube = transformed.d;
		} else {
			x_cube = in.d;
		}

		int out_idx =0;
		for (int i = 0; i < this.col_idx.length; i++) {
			double v;
			switch (this.ttype[i]) {
				case 1: // ridit
					v = x_ridit.get(this.col_idx[i]);
					break;	
				case 2: // clip
					v = x_clip.get(this.col_idx[i]);
					break;
				case 3:
					// Values are floored at eps[i] before the log, then clamped: x = 0 with eps
					// 1e-20 gives ln 1e-20 ≈ -46.05, which is clamped to -30.
					v = Math.log(Math.max(in.d.get(this.col_idx[i]), this.eps[i] ));
                    v = Math.max(-BTRANSF6.LOG_MAX, v);
                    v = Math.min(BTRANSF6.LOG_MAX, v);
					break;
				case 4:
					// Negatives are floored at 0, so they map to 0.
					v = Math.log1p(Math.max(in.d.get(this.col_idx[i]), 0.0 ));
					break;
				case 5: // inv
					v = x_inv.get(this.col_idx[i]);
					break;
				case 6: // square
					v = x_square.get(this.col_idx[i]);
					break;
				case 7: // cube
					v = x_cube.get(this.col_idx[i]);
					break;
				case 8: // asinh
					// When x*x overflows, v becomes infinite and is replaced by the asymptotic
					// value plus or minus (ln 2 + ln|x|); for example 1e200 gives about 461.2.
					// It is taken of |x| and given x's sign, so large negative inputs do not cancel.
					v = Math.signum(in.d.get(this.col_idx[i]))*Math.log(Math.abs(in.d.get(this.col_idx[i]))+Math.sqrt(in.d.get(this.col_idx[i])*in.d.get(this.col_idx[i])+1));
					double u = Math.log(2) + Math.log(Math.abs(in.d.get(this.col_idx[i])));
					// Both tests are needed: near zero u is negative infinity, so |v| - u alone
					// would exceed 10.
					if( (Math.abs(v) - u>10.0) & (Math.abs(v) > 100) ) {
						// The sign is restored from the input because u is built from its absolute
						// value.
						if (in.d.get(this.col_idx[i]) < 0) {
							v = -u;
						} else {
							v = u;
						}
					}
					break;
				default:
					v = in.d.get(this.col_idx[i]);
					break;
			}
			// In single precision each value is rounded to float before storing; no powers are
			// produced here, so each col_idx entry fills exactly one slot.
			if (this.single_precision) {
				out.d.set(out_idx++, (float) v);
			} else {
				out.d.set(out_idx++, v);
			}
		}
		// Columns listed in mi_src_idx are appended unchanged after the col_idx features.
		for (int i = 0; i < this.mi_src_idx.length; i++) {
			out.d.set(out_idx++, in.d.get(this.mi_src_idx[i]));
		}		
	}
}
