package com.dorralin.estimators.v1_4_14;

import com.dorralin.common.v1_4_14.BaseDataStructure;
import com.dorralin.common.v1_4_14.DRDataInputStream;
import com.dorralin.common.v1_4_14.iterable.IEnumerable;

import java.util.function.Supplier;

public class XLFModeler extends BaseModeler {
	private static final long serialVersionUID = 1L;

	boolean empty_X;

	@Override
	public void readParameters( DRDataInputStream dis ) throws Exception {
		super.readParameters(dis);
		// Read after the base parameters; the stream must hold this flag in that position.
		empty_X = dis.readBoolean();
	}

	@Override
	public void predict(BaseDataStructure in, BaseDataStructure out)
			throws Exception {
		// With no features, the output is zeroed and the base prediction is never called.
		if (empty_X) {
			out.d.zero();
		} else {
			super.predict(in, out);
		}
	}

	@Override
	public void predict_margin(BaseDataStructure in, BaseDataStructure out)
			throws Exception {
		if (empty_X) {
			out.d.zero();
		} else {
			super.predict_margin(in, out);
		}
	}

	/**
	 * Streaming version of predict, which uses lambdas and where the BaseDataStructures are generated using
	 * the passed in instantiateOutput supplier function.
	 *
	 * @param in Stream of input values to predict.
	 * @param instantiateOutput Supplies a BaseDataStructure to write the prediction to.
	 * @return Stream of predictions
	 */
	@Override
	public IEnumerable<BaseDataStructure> predict(IEnumerable<BaseDataStructure> in,
	                                              Supplier<BaseDataStructure> instantiateOutput)
	{
		// Mapping is lazy; each row gets a fresh output from the supplier. Checked exceptions are
		// wrapped, since the lambda cannot throw them, and surface when the result is iterated.
		return in.map(row -> {
			try {
				BaseDataStructure output = instantiateOutput.get();
				// Calls this class's predict, so the empty_X rule applies per row.
				predict(row, output);
				return output;
			} catch (Exception e) {
				throw new RuntimeException("Scoring failed", e);
			}
		});
	}
}
