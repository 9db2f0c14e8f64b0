/*
 * Centers and scales each element robustly. readParameters loads per-element median and mad arrays
 * into dense arrays, and transform writes (x - median) / mad elementwise into the output, working
 * in place when both sides share one array. readParameters must run before transform.
 */
package com.dorralin.transformers;

import com.dorralin.common.v1_4_14.BaseDataStructure;
import com.dorralin.common.v1_4_14.BaseTransformer;
import com.dorralin.common.v1_4_14.DRDataInputStream;
import com.dorralin.common.v1_4_14.VertexHelper;
import com.dorralin.drmatrix.v1_4_14.DenseDoubleArray;
import com.dorralin.drmatrix.v1_4_14.DoubleArray;

/**
 * Robust Standard Transformer
 */
public class RST extends BaseTransformer
{
	private static final long serialVersionUID = 1L;

	private DoubleArray median;
	private DoubleArray mad;

	@Override
	public void readParameters(DRDataInputStream dis) throws Exception
	{
		validatedSerialVersionUID(serialVersionUID, dis);

		double[] medianArray = VertexHelper.readDoubleArray(dis, -1);
		median = new DenseDoubleArray(medianArray.length);
		for (int i = 0; i < medianArray.length; ++i)
			median.set(i, medianArray[i]);

		double[] madArray = VertexHelper.readDoubleArray(dis, -1);
		mad = new DenseDoubleArray(madArray.length);
		for (int i = 0; i < madArray.length; ++i)
			mad.set(i, madArray[i]);
	}

	@Override
	public void transform(BaseDataStructure in, BaseDataStructure out)
	{
		// Actual output dataset may be completely distinct from input dataset
		// so just copy input dataset to provided output dataset.
		if (out.d != in.d)
			out.d.set(in.d);

		// Subtraction must come before division. For x = 7, median 5 and mad 2, the output element
		// is (7 - 5) / 2 = 1.
		out.d.subtract(median);
		out.d.divide(mad);
	}
}
