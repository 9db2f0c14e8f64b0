/*
 * Projects an input vector onto a set of rows read from the stream, writing one dot product per
 * row, and can then rescale the result to unit L2 norm. readParameters must run before transform,
 * because it sets the normalize flag and the row array that transform reads. When the stream gives
 * a zero row count, the array stays null and transform copies the input unchanged.
 */
package com.dorralin.transformers.v1_4_14;

import com.dorralin.common.v1_4_14.BaseTransformer;
import com.dorralin.common.v1_4_14.DRDataInputStream;
import com.dorralin.drmatrix.v1_4_14.DenseDoubleArray;
import com.dorralin.drmatrix.v1_4_14.DoubleArray;

/*
 * Apply principal component analysis.
 */
public class PPCA extends BaseTransformer {
	private static final long serialVersionUID = 1L;

	private boolean normalize;
    private DoubleArray[] vt = null;

    public void readParameters(DRDataInputStream dis) throws Exception {
        validatedSerialVersionUID(serialVersionUID, dis);
        normalize = dis.readBoolean();
        int vt_rows = dis.readInt();
        // With no rows, no column count follows in the stream, so reading stops here.
        if (vt_rows == 0) {
            return;
        }
        vt = new DoubleArray[vt_rows];
        int vt_cols = dis.readInt();
        for (int i = 0; i < vt_rows; i++) {
            vt[i] = new DenseDoubleArray(vt_cols);
            for (int j = 0; j < vt_cols; j++) {
                vt[i].set(j, dis.readDouble());
            }
        }
    }

    public void transform(com.dorralin.common.v1_4_14.BaseDataStructure in, com.dorralin.common.v1_4_14.BaseDataStructure out) {
        if (vt == null) {
            out.d = in.d.copy();
            return;
        }
        for (int i = 0; i < vt.length; i++) {
            // Output slot i gets the dot product of the input with row i, so out.d needs at least
            // vt.length slots.
            out.d.set(i, in.d.dot(vt[i]));
        }
        if (normalize) {
            out.d.normalize(DoubleArray.Norm.L2);
        }
    }
}
