/*
 * Selects input columns and writes one value per column to out.d: a ridit-transformed or clipped
 * value from optional whole-row sub-transforms, a log floored at one shared eps and clamped to
 * [-30, 30], or the raw value. Raw copies of the mi_src_idx columns follow. readParameters reads
 * the RDT5 and Clipper parameters only when their flags are set. transform runs each enabled one
 * over the entire row before the column loop.
 */
package com.dorralin.transformers.v1_4_14;

import com.dorralin.common.v1_4_14.BaseDataStructure;
import com.dorralin.common.v1_4_14.BaseTransformer;
import com.dorralin.common.v1_4_14.DRDataInputStream;
import com.dorralin.common.v1_4_14.VertexHelper;
import com.dorralin.drmatrix.v1_4_14.DenseDoubleArray;
import com.dorralin.drmatrix.v1_4_14.DoubleArray;

public class BTRANSF_CLIP_NO_POLY extends BaseTransformer{

	private static final long serialVersionUID = 1L;

	private boolean single_precision;

	private boolean ridit_transform;
	private boolean clip_transform;
	
	private RDT5 ridit;
	private Clipper clip;
	
	private int[] col_idx;
	private int[] mi_src_idx;
	private short[] ttype;
	private double eps;
	
	private static final double LOG_MAX = 30.0;

	@Override
	public void readParameters(DRDataInputStream dis) throws Exception {
		super.validatedSerialVersionUID(serialVersionUID, dis);
		this.single_precision = dis.readBoolean();
		this.ridit_transform = dis.readBoolean();
		this.clip_transform = dis.readBoolean();
		
		this.col_idx = VertexHelper.readIntArray(dis, -1);
		this.mi_src_idx = VertexHelper.readIntArray(dis, -1);
		this.ttype = VertexHelper.readShortArray(dis, -1);
		// One eps is shared by all ttype 3 columns; it is read after the three arrays and before
		// any sub-transformer parameters.
		this.eps = dis.readDouble();

		if (this.ridit_transform) {
			this.ridit = new RDT5();
			this.ridit.readParameters(dis);
		} else {
			this.ridit = null;
		}
		
		if (this.clip_transform) {
			this.clip = new Clipper();
			this.clip.readParameters(dis);
		} else {
			this.clip = null;
		}

	}

	@Override
	public void transform(BaseDataStructure in, BaseDataStructure out) {
		DoubleArray x_ridit;
		if (this.ridit_transform) {
			BaseDataStructure transformed = new BaseDataStructure();
			transformed.d = new DenseDoubleArray(in.d);
			this.ridit.transform(in, transformed);
			x_ridit = transformed.d;
		} else {
			x_ridit = in.d;
		}
		
		// With clip_transform off, x_clip is in.d and ttype 2 returns the raw value; the same
		// holds for ridit and ttype 1.
		DoubleArray x_clip;
		if (this.clip_transform) {
			BaseDataStructure transformed = new BaseDataStructure();
			transformed.d = new DenseDoubleArray(in.d);
			this.clip.transform(in, transformed);
			x_clip = transformed.d;
		} else {
			x_clip = in.d;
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
					// Example: x = 0 with eps 1e-5 gives ln 1e-5 ≈ -11.51, inside the clamp; eps
					// 1e-20 would give -46.05, which is clamped to -30.
					v = Math.log(Math.max(in.d.get(this.col_idx[i]), this.eps ));
                    v = Math.max(-BTRANSF_CLIP_NO_POLY.LOG_MAX, v);
                    v = Math.min(BTRANSF_CLIP_NO_POLY.LOG_MAX, v);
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
		}
		// Appended after the col_idx features, so their slots start at col_idx.length.
		for (int i = 0; i < this.mi_src_idx.length; i++) {
			out.d.set(out_idx++, in.d.get(this.mi_src_idx[i]));
		}		
	}
}
