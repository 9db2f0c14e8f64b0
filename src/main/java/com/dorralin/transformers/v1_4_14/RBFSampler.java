/*
 * Maps an input vector to random Fourier features. The input is multiplied by a weight matrix, and
 * each product value has its offset added, is passed through cosine and is multiplied by scale.
 * readParameters reads scale, then the matrix row by row, then the offsets, and must run before
 * transform.
 */
package com.dorralin.transformers.v1_4_14;

import com.dorralin.common.v1_4_14.BaseTransformer;
import com.dorralin.common.v1_4_14.DRDataInputStream;
import com.dorralin.drmatrix.v1_4_14.DenseDoubleArray;

/*
 * Approximates kernel feature map using random Fourier features.
 */
public class RBFSampler extends BaseTransformer {	
	private static final long serialVersionUID = 1L;
	
	private double scale;
    private DenseDoubleArray random_weights;
    private double[] random_offset;

    public void readParameters(DRDataInputStream dis) throws Exception {
        validatedSerialVersionUID(serialVersionUID, dis);
        
        this.scale = dis.readDouble();
        int numRows = dis.readInt();
        int numCols = dis.readInt();
        this.random_weights = new DenseDoubleArray(numRows, numCols);
        for (int i = 0; i < numRows; ++i) {
            for (int j = 0; j < numCols; ++j) {
                this.random_weights.set(i, j, dis.readDouble());
            }
        }
            
        int len = dis.readInt();
        this.random_offset = new double[len];
        for (int i = 0; i < len; ++i) {
            this.random_offset[i] = dis.readDouble();
        }
    }

    public void transform(com.dorralin.common.v1_4_14.BaseDataStructure in, com.dorralin.common.v1_4_14.BaseDataStructure out) {
        // mult writes the product into out.d, which the loop then overwrites in place;
        // random_offset needs an entry for every index below out.d.size().
        in.d.mult(this.random_weights, out.d);
        for(int i = 0; i < out.d.size(); i++) {
        	out.d.set(i, this.scale * Math.cos(out.d.get(i) + this.random_offset[i]));
    	}
    }       
}
