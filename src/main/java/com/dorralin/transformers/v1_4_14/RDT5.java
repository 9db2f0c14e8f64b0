/*
 * Maps each kept feature to a ridit score by linear interpolation in a per-feature histogram, and
 * leaves out features flagged as skipped. For feature k, edges[k] holds the lower edge, upper edge
 * and bin width, and hist[k] holds one value per bin. readParameters reads the flags, histograms,
 * edges, skip flags and medians in that order. transform writes kept features to consecutive
 * output slots, and getOutSize counts them so callers can size the output.
 */
package com.dorralin.transformers.v1_4_14;

import com.dorralin.common.v1_4_14.BaseTransformer;
import com.dorralin.common.v1_4_14.DRDataInputStream;
import com.dorralin.common.v1_4_14.VertexHelper;

/*
 * The ridit transformation applies empirical cumulative distribution function to the input features. In case of 
 * having extreme outliers in data, the ridit transformation smoothes input data
 */
public class RDT5 extends BaseTransformer {
    private static final long serialVersionUID = 1L;

    private boolean sparse;
    private boolean singlePrecision;
    private double[][] hist;
    private double[][] edges;
    private boolean[] skipped;
    private double[] medians;

    public void readParameters(DRDataInputStream dis) throws Exception {
        validatedSerialVersionUID(serialVersionUID, dis);
        sparse = dis.readBoolean();
        singlePrecision = dis.readBoolean();

        int size = dis.readInt();
        hist = new double[size][];
        for (int i = 0; i < size; i++) {
            hist[i] = VertexHelper.readDoubleArray(dis, -1);
        }

        size = dis.readInt();
        edges = new double[size][];
        for (int i = 0; i < size; i++) {
            edges[i] = VertexHelper.readDoubleArray(dis, -1);
        }

        size = dis.readInt();
        skipped = new boolean[size];
        for (int i = 0; i < size; i++) {
            skipped[i] = dis.readBoolean();
        }

        medians = VertexHelper.readDoubleArray(dis, -1);
    }

    private double applyRiditOne(double x, int k)
    {
    	double xv = 0.0;
        // Values at or beyond the edges saturate to -1 or 1 without consulting the histogram.
        if (x <= edges[k][0]) {
			return -1.0;
		}
        if (x >= edges[k][1]) {
			return 1.0;
		}
        // ind is the bin that holds x, clamped to the last bin; e.g. a lower edge of 0, a width of
        // 0.5 and x=1.2 give ind 2 and dx 0.4.
        int ind = (int)((x - edges[k][0])/edges[k][2]);
        if (ind > hist[k].length - 1) {
			ind = hist[k].length - 1;
		}
        xv = hist[k][ind];
        double dx = (x - edges[k][0] - ind*edges[k][2])/edges[k][2];
        // Bin 0 interpolates from 0 up to hist[k][0], and later bins interpolate between the
        // previous and current bin values.
        if (ind == 0) {
			xv *= dx;
		} else {
			xv = hist[k][ind-1] + (xv - hist[k][ind-1])*dx;
		}

        // This maps v to 2v-1, so 0.5 becomes 0.
        xv = xv + xv - 1;
        if (singlePrecision) {
			return (float)xv;
		} else {
			return xv;
		}
    }

    public void transform(com.dorralin.common.v1_4_14.BaseDataStructure in, com.dorralin.common.v1_4_14.BaseDataStructure out) {
        int j = 0;
        if (sparse) {
            for (int i = 0; i < in.d.size(); i++ ) {
                if (!skipped[i]){
                    // medians is indexed by output slot j, not by input position i.
                    out.d.set(j, applyRiditOne(in.d.get(i), i) - medians[j]);
                    j++;
                }
            }
        } else {
            for (int i = 0; i < in.d.size(); i++) {
                if (!skipped[i]) {
                    out.d.set(j++, applyRiditOne(in.d.get(i), i));
                }
            }
        }
    }

    public int getOutSize() {
        int size = 0;
        for (int i = 0; i < skipped.length; i++) {
            if (!skipped[i]) {
				size += 1;
			}
        }

        return size;
    }
}
