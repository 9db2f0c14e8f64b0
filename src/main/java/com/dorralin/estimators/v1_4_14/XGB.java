package com.dorralin.estimators.v1_4_14;

import com.dorralin.common.v1_4_14.BaseDataStructure;
import com.dorralin.common.v1_4_14.BaseEstimator;
import com.dorralin.common.v1_4_14.DRDataInputStream;
import com.dorralin.common.v1_4_14.VertexHelper;
import com.dorralin.drmatrix.v1_4_14.DoubleArray;

public class XGB extends BaseEstimator {
	private static final long serialVersionUID = 1L;
	private XGB_Tree[] trees;
	private float[] base_scores;
	private int[] tree_info;
	private float missing_value;
	private short loss;

	@Override
	public void readParameters(DRDataInputStream dis)throws Exception{
		
		validatedSerialVersionUID(serialVersionUID, dis);
    
		if(fit_skipped){ return; }
		
		// The read order must match the stream layout: tree count, base score length, base scores,
		// missing value, loss, the trees, then tree_info.
		int numTrees = dis.readInt(); int len = dis.readInt();
		base_scores = VertexHelper.readFloatArray(dis, len);
		// The missing value is stored as raw int bits, so the exact float comes back, NaN
		// included.
		missing_value = Float.intBitsToFloat(dis.readInt());
		loss = dis.readShort();
		
		trees = new XGB_Tree[numTrees];
		for (int i=0; i<numTrees; i++){
			trees[i] = new XGB_Tree();
			trees[i].readParameters(dis);                      
		}
		len = dis.readInt();
		tree_info = VertexHelper.readIntArray(dis, len);	
	}
	
	private float[] score(DoubleArray in_d, int output_len) throws Exception{
		// Sized to at least output_len, so index 0 exists even with no base scores. Every
		// tree_info entry must be below this length.
		float[] scores = new float[Math.max(base_scores.length, output_len)];
		for(int i = 0; i<trees.length; i++){
			// tree_info[i] tells you which output the current tree makes a 
			// contribution on.
			scores[tree_info[i]] += trees[i].score(in_d, missing_value);
		}
		//now add the base scores
		for(int i = 0; i<base_scores.length; i++){
			scores[i] += base_scores[i];
		}
		
		return scores;
	}

	
	@Override
	public double predict_margin(BaseDataStructure in) throws Exception {
		
		// Only the first output is used; multi-output margins go through predict_multi.
		float[] scores = score(in.d, 1);
		
		return scores[0];
	}

	/**
	 * prediction depends on loss function
	 */
	@Override
	public double predict(BaseDataStructure in) throws Exception {		
		float score = (float) predict_margin(in);
		// The offset is added in float on the margin scale, before the loss transform.
		score += (float) in.offset;
		// Loss 1 maps through the logistic and 2 to 4 through exp; any other loss returns the
		// margin. A margin of 0 gives 0.5 or 1.0 respectively.
		switch(loss){
		case 1:
			return VertexHelper.logistic(score);
		case 2:
		case 3:
		case 4:
			return StrictMath.exp(score);
		default:
			return score;
		}
	}

	/**
	 * prediction depends on loss function
	 */
	@Override
	public double[] predict_multi(BaseDataStructure in) throws Exception {
		// this is also the entry point for binary predictions, as there
		// is no separate predict_binary. For binary the logistic is applied.
		float[] scores = score(in.d, num_fit_classes);
		// With num_fit_classes of 2, scores has two slots. Index 0 holds the margin before it is
		// overwritten. A margin of 0 gives [0.5, 0.5].
		if(num_fit_classes<=2){
			// binary: probability of the positive class and its complement
			scores[1] = VertexHelper.logistic(scores[0]);
			scores[0] = 1-scores[1];
		}
		else {
			// Only loss 6 is normalised. Other multiclass losses return raw margins.
			switch(loss){
				case 6:
					scores = VertexHelper.softmax(scores);
					break;
				default:
					break;
			}
		}
		
		double[] output = new double[scores.length];
		for(int i = 0; i<scores.length; i++){
			output[i] = scores[i];
		}
		return handle_missclass_output(missing_classes_idx,output);
	}
	
	
}
