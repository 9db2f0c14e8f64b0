/*
 * Restores per-feature histogram, edge, skip and median parameters from a stream, then maps each
 * non-skipped input value to a ridit-style score in [-1, 1] by linear interpolation in its
 * feature's histogram. readParameters must run before transform or getOutSize, because both read
 * the arrays it fills. Output positions are packed, so skipped features leave no gaps.
 */
package com.dorralin.transformers;

import com.dorralin.common.v1_4_14.BaseDataStructure;
import com.dorralin.common.v1_4_14.BaseTransformer;
import com.dorralin.common.v1_4_14.DRDataInputStream;
import com.dorralin.common.v1_4_14.VertexHelper;

/**
 * Ridit Transformer - Deserializer
 *
 */
public class RDT5 extends BaseTransformer
{
	private static final long serialVersionUID = 1L;

	/**
	 * When true, transform also subtracts the per-output median from each score.
	 */
	private boolean sparse;
	private boolean singlePrecision;
	private double[][] hist;
	/**
	 * Per feature: index 0 is the lower bound, index 1 the upper bound and index 2 the bin width.
	 */
	private double[][] edges;
	private boolean[] skipped;
	private double[] medians;

	@Override
	public void readParameters(DRDataInputStream dis) throws Exception
	{
		validatedSerialVersionUID(serialVersionUID, dis);

		// Load sparse and precision flags
		sparse = dis.readBoolean();
		singlePrecision = dis.readBoolean(); // true for single precision, false for double

		// Load hist
		int size = dis.readInt();
		hist = new double[size][];
		for (int i = 0; i < size; ++i)
			hist[i] = VertexHelper.readDoubleArray(dis, -1);

		// Load edges
		size = dis.readInt();
		edges = new double[size][];
		for (int i = 0; i < size; ++i)
			edges[i] = VertexHelper.readDoubleArray(dis, -1);

		// Load skipped
		size = dis.readInt();
		skipped = new boolean[size];
		for (int i = 0; i < size; ++i)
			skipped[i] = dis.readBoolean();

		// Load medians
		medians = VertexHelper.readDoubleArray(dis, -1);
	}

	private double applyRiditOne(double x, int k)
	{
		double xv = 0;

		if (x <= edges[k][0])
			return -1;

		if (x >= edges[k][1])
			return 1;

		int ind = (int)((x - edges[k][0]) / edges[k][2]);

		// clamp the bin index to the last histogram bin
		if (ind > hist[k].length - 1)
			ind = hist[k].length - 1;

		xv = hist[k][ind];

		// With edges {0, 10, 2} and x = 5, ind is 2 and dx is 0.5, so xv falls halfway between
		// hist[1] and hist[2]. The next steps then rescale it from [0, 1] to [-1, 1].
		double dx = (x - edges[k][0] - ind * edges[k][2]) / edges[k][2];
		if (ind == 0)
			xv *= dx;
		else
			xv = hist[k][ind - 1] + (xv - hist[k][ind - 1]) * dx;
		xv = xv + xv - 1;

		if (singlePrecision)
			return (float)xv;
		return xv;
	}

	@Override
	public void transform(BaseDataStructure in, BaseDataStructure out)
	{
		int j = 0;
		if (sparse)
			for (int i = 0; i < in.d.size(); ++i)
			{
				if (!skipped[i])
				{
					// medians is indexed by output position j, not by input position i, so it
					// holds one entry per non-skipped feature.
					out.d.set(j, applyRiditOne(in.d.get(i), i) - medians[j]);
					++j;
				}
			}

		else
			for (int i = 0; i < in.d.size(); ++i)
			{
				if (!skipped[i])
				{
					out.d.set(j, applyRiditOne(in.d.get(i), i));
					++j;
				}
			}
	}

	public int getOutSize()
	{
		int size = 0;
		for (int i = 0; i < skipped.length; ++i)
			if (!skipped[i])
				++size;
		return size;
	}
}
