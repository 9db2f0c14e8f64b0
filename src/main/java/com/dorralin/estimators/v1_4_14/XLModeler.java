package com.dorralin.estimators.v1_4_14;

import com.dorralin.common.v1_4_14.BaseDataStructure;
import com.dorralin.common.v1_4_14.DRDataInputStream;
import com.dorralin.common.v1_4_14.VertexHelper;
import com.dorralin.common.v1_4_14.iterable.IEnumerable;

import java.util.function.Supplier;

public class XLModeler extends BaseModeler {
	private static final long serialVersionUID = 1L;

	boolean empty_X;
	boolean has_predictions_to_boost;
	boolean link_transform;
	short link; 
	
	
	@Override
	public void readParameters( DRDataInputStream dis ) throws Exception {
		
		validatedSerialVersionUID(serialVersionUID, dis);
		
		// These flags come before the base parameters in the stream, unlike XLFModeler.
		empty_X = dis.readBoolean();
		has_predictions_to_boost = dis.readBoolean();
		link_transform = dis.readBoolean();
		link = dis.readShort();

		super.readParameters(dis);
		
		// Set only after the base parameters are read, and only when boosting with link 2.
		if (has_predictions_to_boost && link==2)
			clipOffset = true;
	}

	
	/**
	 * Returns val unchanged when link_transform is false or the link is neither 1 nor 2.
	 */
	public double transform_link( double val ) {
		if (link_transform) {
			switch(link){
			case 1:
				// Clamping keeps the logit finite; an input of 0 gives logit(1e-6), about -13.8.
				return VertexHelper.logit( Math.min( Math.max( val, 1e-6 ), 1.0-1e-6 ) );
			case 2:
				// Floors at 1e-3, so 0 or negatives give about -6.91 instead of negative infinity.
				return Math.log( Math.max( val, 1e-3 ) );
			}
		}
		return val;
	}

	public double inv_transform_link( double val) {
		// The inverse is applied only when link_transform is false; otherwise val is returned as
		// is.
		if (!link_transform) {
			switch(link){
			case 1:
				return VertexHelper.logistic( val );
			case 2:
				return StrictMath.exp( val );
			}
		}
		return val;
	}

	@Override
	public void initialize_input( BaseDataStructure in ) {
		if( has_predictions_to_boost ){
			// The offset is clipped before the transformed predictions are added. The base
			// initialization then runs on the updated offset.
			super.clip_offset( in );
			// initialize offset with transformed predictions_to_boost
			in.offset += transform_link( in.predictions_to_boost );
		}
		super.initialize_input( in );
	}

	@Override
	public void predict(BaseDataStructure in, BaseDataStructure out)
			throws Exception {
		// With no features there is no estimator call. The result comes from the offset or from
		// predictions_to_boost.
		if (empty_X) {
			in = prep_apply( in );
			initialize_input( in );
			if (!link_transform) {
				// set the inverse transformed link
				out.d.set(0, inv_transform_link(in.offset) );
			} else {
				out.d.set(0, in.predictions_to_boost);
			}
			// NaN means no bound. The upper cap is applied first, so leftCens wins if the bounds
			// cross.
			if (!Double.isNaN(rightCens)) {
				out.d.set(0, Math.min(rightCens, out.d.get(0)));
			}
			if (!Double.isNaN(leftCens)) {
				out.d.set(0, Math.max(leftCens, out.d.get(0)));
			}
		} else {
			super.predict(in, out);
		}
	}

	@Override
	public void predict_margin(BaseDataStructure in, BaseDataStructure out)
			throws Exception {
		in = prep_apply( in );
		// The boosted prediction and the estimator margin are summed on the link scale.
		double pred = 0.0;
		if( has_predictions_to_boost ){
			pred = transform_link( in.predictions_to_boost );
		}
		if( !empty_X ){
			pred += estimator.predict_margin( in );
		}
		// When passing predictions on, d is zeroed and the sum travels in predictions_to_boost.
		if (predictionsToBoost) {
			out.d.set(0, 0.0);
			out.predictions_to_boost = pred;
		} else {
			out.d.set(0, pred);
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
		return predict(in, instantiateOutput, "P");
	}

	/**
	 * Streaming version of predict_margin, which uses lambdas and where the BaseDataStructures are generated using
	 * the passed in instantiateOutput supplier function.
	 *
	 * @param in Stream of input values to predict.
	 * @param instantiateOutput Supplies a BaseDataStructure to write the prediction to.
	 * @return Stream of predictions
	 */
	@Override
	public IEnumerable<BaseDataStructure> predict_margin(IEnumerable<BaseDataStructure> in,
	                                                     Supplier<BaseDataStructure> instantiateOutput)
	{
		return predict(in, instantiateOutput, "PM");
	}

	/**
	 * Streaming version of transform, which uses lambdas and where the BaseDataStructures are generated using
	 * the passed in instantiateOutput supplier function.
	 *
	 * @param in Stream of input values to predict.
	 * @param instantiateOutput Supplies a BaseDataStructure to write the prediction to.
	 * @return Stream of predictions
	 */
	@Override
	public IEnumerable<BaseDataStructure> transform(IEnumerable<BaseDataStructure> in,
	                                                     Supplier<BaseDataStructure> instantiateOutput)
	{
		return predict(in, instantiateOutput, "T");
	}

	/**
	 * Streaming version of prediction, which uses lambdas and where the BaseDataStructures are generated using
	 * the passed in instantiateOutput supplier function.
	 *
	 * @param in Stream of input values to predict.
	 * @param instantiateOutput Supplies a BaseDataStructure to write the prediction to.
	 * @param predictMethod The method of prediction to call, allowed values are P, T, and PM.
	 * @return Stream of predictions
	 */
	public IEnumerable<BaseDataStructure> predict(IEnumerable<BaseDataStructure> in,
	                                              Supplier<BaseDataStructure> instantiateOutput,
	                                              String predictMethod)
	{
		return in.map(row -> {
			try {
				BaseDataStructure output = instantiateOutput.get();
				// An unrecognised method leaves the output as supplied, but the identifiers are
				// still copied.
				if ("P".equals(predictMethod))
					predict(row, output);
				else if ("PM".equals(predictMethod))
					predict_margin(row, output);
				else if ("T".equals(predictMethod))
					transform(row, output);
				// carry the row identifiers over to the output
				output.timestamp  = row.timestamp;
				output.forecast_distance = row.forecast_distance;
				output.seriesId = row.seriesId;
				return output;
			} catch (Exception e) {
				throw new RuntimeException("Scoring failed", e);
			}
		});
	}
}
