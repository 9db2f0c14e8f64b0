/*
 * Combines a probability model and a severity model into ymin plus probability times non-negative
 * severity. readParameters must run first. It reads ymin, then for each model a name that
 * Constants maps to a class, builds that class reflectively and lets it read its own parameters
 * from the same stream, so the two models' sections must follow in that order.
 */
package com.dorralin.estimators.v1_4_14;

import com.dorralin.common.v1_4_14.AbstractDRTask;
import com.dorralin.common.v1_4_14.BaseDataStructure;
import com.dorralin.common.v1_4_14.BaseEstimator;
import com.dorralin.common.v1_4_14.Constants;
import com.dorralin.common.v1_4_14.DRDataInputStream;
import com.dorralin.common.v1_4_14.Estimator;

public class TWSL2 extends BaseEstimator {
	private static final long serialVersionUID = 1L;
	private double ymin;
	private Estimator prob_model;
	private Estimator sev_model;

	@Override
	public void readParameters(DRDataInputStream dis) throws Exception {
		validatedSerialVersionUID(serialVersionUID, dis);
		ymin = dis.readDouble();
		String probModelClassname = dis.readString();
		Class<?> cls = Class.forName(Constants.getEstimatorClass(probModelClassname));
		prob_model = (Estimator)cls.getDeclaredConstructor().newInstance();		
		((AbstractDRTask)prob_model).readParameters(dis);
		String sevModelClassname = dis.readString();
		cls = Class.forName(Constants.getEstimatorClass(sevModelClassname));
		sev_model = (Estimator)cls.getDeclaredConstructor().newInstance();			
		((AbstractDRTask)sev_model).readParameters(dis);
	}
	
	@Override
    public double predict_margin(BaseDataStructure in) throws Exception {
		double prob = prob_model.predict_margin(in);
		// Negative severity is clamped to 0. With prob 0.3, severity 100 gives ymin + 30, but
		// severity -5 gives exactly ymin. predict below applies the same formula to the plain
		// predictions.
		double sev = Math.max(sev_model.predict_margin(in), 0.);
		return ymin + prob * sev;
	}
    
	@Override
    public double predict(BaseDataStructure in) throws Exception {
		double prob = prob_model.predict(in);
		double sev = Math.max(sev_model.predict(in), 0.);
		return ymin + prob * sev;
	}
}
