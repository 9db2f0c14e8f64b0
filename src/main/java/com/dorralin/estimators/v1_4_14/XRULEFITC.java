/*
 * Scores one input row with a deserialized rule-ensemble classifier. readParameters fills every
 * field from a stream in a fixed order, including a nested GBM and a Linear model, and must run
 * before predict. predict splits the row into pass-through columns and tree columns. It encodes
 * the tree columns as decision-path indicators over the ensemble's trees, puts the pass-through
 * values first, then the indicators, into one sparse row, and returns the Linear model's
 * predict_proba. Branches for xgboost, main effects, the complete embedding and non-log losses
 * throw UnsupportedOperationException.
 */
package com.dorralin.estimators.v1_4_14;

import com.dorralin.common.v1_4_14.BaseDataStructure;
import com.dorralin.common.v1_4_14.BaseEstimator;
import com.dorralin.common.v1_4_14.DRDataInputStream;
import com.dorralin.common.v1_4_14.VertexHelper;
import com.dorralin.drmatrix.v1_4_14.DenseDoubleArray;
import com.dorralin.drmatrix.v1_4_14.DoubleArray;
import com.dorralin.drmatrix.v1_4_14.SparseDoubleArray;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.math3.util.OpenIntToDoubleHashMap;

public class XRULEFITC extends BaseEstimator {

	private static final long serialVersionUID = 1L;
	private String SP_FORMAT;
	private String[] SUPPORTED_LOSS;
	private String alpha;
	private int[] classes;
	private double colsample_bytree;
	private boolean debug;
	private boolean early_stopping;
	/**
	 * Tree ensemble whose trees supply the indicator columns of the transformed row.
	 */
	private GBM ensemble_;
	private boolean fit_alpha_scaler;
	private boolean fit_ensemble;
	private boolean fit_intercept;
	private boolean gbm_logy;
	private String gbm_type;
	private String input_type;
	private double learning_rate;
	private String loss;
	private boolean main_effects;
	private int max_depth;
	private double max_child_weight;
	private double min_child_weight;
	private int min_rules;
	private int min_samples_leaf;
	private double min_split_loss;
	private int n_estimators;
	private int n_features_;
	private int n_jobs;
	private int n_main_effects_;
	private int n_rules_;
	private boolean normalize;
	private boolean overcomplete;
	/**
	 * Input column indices copied unchanged into the leading columns of the transformed row; the
	 * remaining columns feed the trees.
	 */
	private int[] passthrough_columns;
	private boolean passthrough_columns_flag;
	private int random_state;
	private boolean remove_redundant_rules;
	/**
	 * Linear model that turns the transformed sparse row into a probability.
	 */
	private Linear _rlm;
	private float[] rule_conf_;
	private float[] rule_importance_;
	private int[] rule_indices_;
	private float[] rule_std_;
	private float[] rule_support_;
	private String[] rules_;
	private double subsample;
	private int verbose;
	private boolean warm_start;
	private boolean winsorize;
	
	/**
	 * Set built from passthrough_columns in readParameters, used for membership tests while
	 * splitting columns.
	 */
	private Set<Integer> passThroughColumns;
	
	@Override
	public String toString() {
		// The derived passThroughColumns set is left out because it is built from
		// passthrough_columns.
		return "XRULEFITC{" +
			"SP_FORMAT='" + SP_FORMAT + '\'' +
			", SUPPORTED_LOSS=" + Arrays.toString(SUPPORTED_LOSS) +
			", alpha='" + alpha + '\'' +
			", classes=" + Arrays.toString(classes) +
			", colsample_bytree=" + colsample_bytree +
			", debug=" + debug +
			", early_stopping=" + early_stopping +
			", ensemble_=" + ensemble_ +
			", fit_alpha_scaler=" + fit_alpha_scaler +
			", fit_ensemble=" + fit_ensemble +
			", fit_intercept=" + fit_intercept +
			", gbm_logy=" + gbm_logy +
			", gbm_type='" + gbm_type + '\'' +
			", input_type='" + input_type + '\'' +
			", learning_rate=" + learning_rate +
			", loss='" + loss + '\'' +
			", main_effects=" + main_effects +
			", max_depth=" + max_depth +
			", max_child_weight=" + max_child_weight +
			", min_child_weight=" + min_child_weight +
			", min_rules=" + min_rules +
			", min_samples_leaf=" + min_samples_leaf +
			", min_split_loss=" + min_split_loss +
			", n_estimators=" + n_estimators +
			", n_features_=" + n_features_ +
			", n_jobs=" + n_jobs +
			", n_main_effects_=" + n_main_effects_ +
			", n_rules_=" + n_rules_ +
			", normalize=" + normalize +
			", overcomplete=" + overcomplete +
			", passthrough_columns=" + Arrays.toString(passthrough_columns) +
			", passthrough_columns_flag=" + passthrough_columns_flag +
			", random_state=" + random_state +
			", remove_redundant_rules=" + remove_redundant_rules +
			", _rlm=" + _rlm +
			", rule_conf_=" + Arrays.toString(rule_conf_) +
			", rule_importance_=" + Arrays.toString(rule_importance_) +
			", rule_indices_=" + Arrays.toString(rule_indices_) +
			", rule_std_=" + Arrays.toString(rule_std_) +
			", rule_support_=" + Arrays.toString(rule_support_) +
			", rules_=" + Arrays.toString(rules_) +
			", subsample=" + subsample +
			", verbose=" + verbose +
			", warm_start=" + warm_start +
			", winsorize=" + winsorize +
		'}';
	}

	@Override
	public void readParameters(DRDataInputStream dis) throws Exception {
		// Every read consumes the next value, so this order must match the stream exactly; moving
		// one read shifts all fields after it.
		validatedSerialVersionUID(serialVersionUID, dis);
		SP_FORMAT = dis.readString();
		// String arrays are stored as an int count followed by that many strings.
		SUPPORTED_LOSS = new String[dis.readInt()];
		for (int i = 0; i < SUPPORTED_LOSS.length; i++) {
			SUPPORTED_LOSS[i] = dis.readString();
		}
		alpha = dis.readString();
		classes = VertexHelper.readIntArray(dis, dis.readInt());
		colsample_bytree = dis.readDouble();
		debug = dis.readBoolean();
		early_stopping = dis.readBoolean();

		// The GBM reads its own block inline, so its parameters sit between early_stopping and
		// fit_alpha_scaler in the stream.
		ensemble_ = new GBM();
		ensemble_.readParameters(dis);

		fit_alpha_scaler = dis.readBoolean();
		fit_ensemble = dis.readBoolean();
		fit_intercept = dis.readBoolean();
		gbm_logy = dis.readBoolean();
		gbm_type = dis.readString();
		input_type = dis.readString();
		learning_rate = dis.readDouble();
		loss = dis.readString();
		main_effects = dis.readBoolean();
		max_depth = dis.readInt();
		max_child_weight = dis.readDouble();
		min_rules = dis.readInt();
		min_samples_leaf = dis.readInt();
		min_split_loss = dis.readDouble();
		n_estimators = dis.readInt();
		n_features_ = dis.readInt();
		n_jobs = dis.readInt();
		n_main_effects_ = dis.readInt();
		n_rules_ = dis.readInt();
		normalize = dis.readBoolean();
		overcomplete = dis.readBoolean();
		passthrough_columns = VertexHelper.readIntArray(dis, dis.readInt());
		// Built right after the array so gbm_X and transform can test membership in constant time.
		passThroughColumns = Arrays.stream(passthrough_columns).boxed().collect(Collectors.toSet());
		
		passthrough_columns_flag = dis.readBoolean();
		random_state = dis.readInt();
		remove_redundant_rules = dis.readBoolean();
		// The Linear model likewise reads its own block at this point in the stream.
		_rlm = new Linear();
		_rlm.readParameters(dis);
		
		rule_conf_ = VertexHelper.readFloatArray(dis, dis.readInt());
		rule_importance_ = VertexHelper.readFloatArray(dis, dis.readInt());
		rule_indices_ = VertexHelper.readIntArray(dis, dis.readInt());
		rule_std_ = VertexHelper.readFloatArray(dis, dis.readInt());
		rule_support_ = VertexHelper.readFloatArray(dis, dis.readInt());
		
		rules_ = new String[dis.readInt()];
		for (int i = 0; i < rules_.length; i++) {
			rules_[i] = dis.readString();
		}

		subsample = dis.readDouble();
		verbose = dis.readInt();
		warm_start = dis.readBoolean();
		winsorize = dis.readBoolean();

	}
	
	@Override
	public double predict(BaseDataStructure X) throws Exception {
		// One probability per row, taken from the linear model on the transformed features.
		return tesla_ensemble_rulefit_RuleFitClassifier__predict_proba(X);
	}
	
	@Override
	public double[] predict_fit_skipped(BaseDataStructure in) {
    	// Returns a fixed 0.5 without looking at the input.
    	return new double[] {0.5};
    }
	
	
	/**
	 * Any gbm_type other than "xgboost" goes to the tree-walking transform; "xgboost" throws.
	 */
	BaseDataStructure ModelingMachine_engine_tasks2_rulefit_RulefitSparseMixin__transform(BaseDataStructure X) {
		if (!gbm_type.equals("xgboost")) {
			return tesla_ensemble_rulefit_BaseRuleFit__transform(X);
		} else {
			throw new UnsupportedOperationException("Code generation not implemented for \"gbm_type == 'xgboost'\" in XRULEFIT");
		}
	}
	
	/**
	 * Keeps the non-pass-through columns in their original order, packed densely. Example: 5
	 * columns with pass-through {1,3} yields columns 0,2,4 at positions 0,1,2. The row is read as
	 * a 1-D vector indexed by column.
	 */
	BaseDataStructure ModelingMachine_engine_tasks2_rulefit_RulefitSparseMixin__gbm_X(BaseDataStructure X) {
		int n_features = X.d.numCols();
		
		// An empty result makes transform skip the embedding through its numCols() > 0 check.
		if (n_features == passthrough_columns.length) {
			// All columns are passed through; the input itself must stay intact for them
			BaseDataStructure empty = new BaseDataStructure();
			empty.d = new DenseDoubleArray();
			return empty;
		}
		
		int size = X.d.numCols() - passthrough_columns.length;
		BaseDataStructure out = new BaseDataStructure();
		out.d = new DenseDoubleArray(size);
		int index = 0;
		for (int i = 0 ; i < X.d.numCols() ; i++) {
			if (!passThroughColumns.contains(i)){
				out.d.set(index++,  X.d.get(i));
			}
		}
		return out;
	}

	/**
	 * Only the "log" and "ll-log" losses are handled; any other loss throws before scoring.
	 */
	double tesla_ensemble_rulefit_RuleFitClassifier__predict_proba(BaseDataStructure X) throws Exception {
		BaseDataStructure X_ = ModelingMachine_engine_tasks2_rulefit_RulefitSparseMixin__transform(X);
		double proba = 0;
		if (loss.equals("log") || loss.equals("ll-log")) {
			proba = _rlm.predict_proba(X_);
		} else{
	      throw new UnsupportedOperationException("Code generation not implemented for  \"for hinge and squared hinge we simply use a sigmoid transformation\" in XRULEFIT");
		}
		return proba;
	}

	BaseDataStructure tesla_ensemble_rulefit_BaseRuleFit__transform(BaseDataStructure X) {
		
		BaseDataStructure X_gbm = ModelingMachine_engine_tasks2_rulefit_RulefitSparseMixin__gbm_X(X);
		
		LinkedList<BaseDataStructure> out = new LinkedList<>();
		int size = 0;
		
		// With no tree columns the embedding is skipped, leaving only the pass-through block.
		if (X_gbm.d.numCols() > 0) {
			BaseDataStructure embedding = tesla_ensemble_rulefit_sparse_embedding(ensemble_, X_gbm, overcomplete);
			// The embedding is added only when its size() is positive, so an empty embedding adds
			// no columns.
			if (embedding.d.size() > 0) {
				out.add(embedding);
				size += embedding.d.numCols();
			}
		}
		if (main_effects) {
			throw new UnsupportedOperationException("Code generation not implemented for main_effects handling in XRULEFIT");
		}
		
		if (!passThroughColumns.isEmpty()) {
			BaseDataStructure X_masked = new BaseDataStructure();
			X_masked.d = new SparseDoubleArray(passthrough_columns.length);
			// Values are copied in passthrough_columns order, not sorted index order.
			for (int i = 0; i < passthrough_columns.length; i++) {
				X_masked.d.set(i, X.d.get(passthrough_columns[i]));
			}

			// addFirst puts the pass-through block at columns 0..k-1, ahead of the indicators.
			out.addFirst(X_masked);
			size += X_masked.d.numCols();
		}
		BaseDataStructure X_transformed = new BaseDataStructure();

		// A single part is copied whole, with no index shifting.
		if (out.size() == 1) {
			X_transformed.d =  new SparseDoubleArray(out.get(0).d.numCols());
			X_transformed.d.set(out.get(0).d);
		} else {
			// Each part's non-zero entries are shifted by the total width of the parts before it.
			// Example: pass-through width 2 and an embedding entry at 4 lands at column 6. With no
			// parts, size is 0 and the result is empty.
			X_transformed.d = new SparseDoubleArray(size);
			int shift = 0;
			// Concatenate the parts column-wise, copying only the non-zero entries
			for (BaseDataStructure e : out) {
				// The cast holds because both parts added above are SparseDoubleArray.
				OpenIntToDoubleHashMap.Iterator nnzIterator = ((SparseDoubleArray) e.d).iterator();
				while (nnzIterator.hasNext()) {
					nnzIterator.advance();
					int index  = nnzIterator.key();
					double  value = nnzIterator.value();
					X_transformed.d.set(shift + index, value);
				}
				shift += e.d.numCols();
			}
		}
		// Explicitly stored zeros, such as a pass-through value of 0, are dropped from the final
		// row.
		eliminateZeros(X_transformed);
		return X_transformed;
	}

	BaseDataStructure tesla_ensemble_rulefit_sparse_embedding(GBM ensemble, BaseDataStructure X, boolean overcomplete) {
		// The length of the outer tree array is checked, so an empty ensemble fails here before
		// any tree is walked.
		if (ensemble.trees.length == 0) {
			throw new RuntimeException("Ensemble is not fitted.");
		}
		if (overcomplete) {
			return tesla_ensemble_rulefit__overcomplete_embedding(ensemble, X);
		} else {
			throw new UnsupportedOperationException("Code generation not implemented for \"_complete_embedding\" in XRULEFIT");
		}
	}

	/**
	 * Each tree of depth at least 1 gets node_count - 1 columns, one per non-root node. Example:
	 * trees with 7 and 3 nodes give 6 + 2 = 8 columns, and the second tree's block starts at 6.
	 */
	BaseDataStructure tesla_ensemble_rulefit__overcomplete_embedding(GBM ensemble, BaseDataStructure X) {
		List<Integer> node_counts = new ArrayList<>();
		List<CART> carts = tesla_ensemble_base__filter_trees(ensemble.trees, 1);
		
		for (final CART cart : carts) {
			node_counts.add(cart.node_count - 1);
		}
		
		int embedding_size = node_counts.stream().reduce(Integer::sum).orElse(0);
		
		SparseDoubleArray data = new SparseDoubleArray(embedding_size);
		
		// The same filter on the same array gives the same trees in the same order, so the offsets
		// here match the widths summed above.
		List<CART> trees = tesla_ensemble_base__filter_trees(ensemble.trees, 1);
		
		int col_offset = 0;
		for (int i = 0 ; i < trees.size() ; i++) {
			CART tree = trees.get(i);
			tesla_ensemble_rulefit__apply_overcomplete(tree, X, data,  col_offset);
			// The offset advances by the same width counted for this tree in embedding_size.
			col_offset += (tree.node_count - 1);
		}
		
		BaseDataStructure wrapper = new BaseDataStructure();
		wrapper.d =  data;
		
		return wrapper;
	}

	// Marks every node on the decision path (except the root) with 1.0 in the tree's column block
	void tesla_ensemble_rulefit__apply_overcomplete(CART tree, BaseDataStructure X, DoubleArray data, int col_offset) {
		// children_left holds -1 at leaves, which ends the walk.
		final int _TREE_LEAF = -1;
		int node_idx = 0;
		
		while (tree.children_left[node_idx] != _TREE_LEAF){
			int node_feature = tree.feature[node_idx];
		     double node_threshold = tree.threshold[node_idx];
		     int node_left_child = tree.children_left[node_idx];
		     int node_right_child = tree.children_right[node_idx];
		     // Both sides are narrowed to float before comparing, so ties are decided at single
		     // precision; equal values go left.
		     if ((float)X.d.get(node_feature) <= (float)node_threshold) {
		         node_idx = node_left_child;
		     } else {
		         node_idx = node_right_child;
		        }
		     // The root (node 0) has no column, so node k maps to col_offset + k - 1. Example:
		     // path 0 -> 1 -> 3 sets col_offset and col_offset + 2.
		     int index = col_offset + node_idx - 1;
		     data.set(index, 1.0);
		}	
	}
	
	/**
	 * Flattens the 2-D tree array row by row, keeping trees whose max_depth is at least min_depth
	 * in order. With min_depth 1, root-only trees add no columns.
	 */
	List<CART> tesla_ensemble_base__filter_trees(CART[][] estimators, int min_depth) {
		return Arrays.stream(estimators).flatMap(Arrays::stream).filter(cart -> cart.max_depth >= min_depth).collect(Collectors.toList());
	}

	/**
	 * Rebuilds the sparse array at the same size, copying only stored indices whose value is
	 * non-zero, and replaces input.d. input.d must be a SparseDoubleArray or the cast throws.
	 */
	static void eliminateZeros(final BaseDataStructure input) {

		SparseDoubleArray beforeZerosRemoval = (SparseDoubleArray) input.d;

		final int[] colIndices = beforeZerosRemoval.getColIndices();
		
		final SparseDoubleArray afterZeroesRemoval = new SparseDoubleArray(beforeZerosRemoval.size());
		for (int index : colIndices) {
			if (beforeZerosRemoval.get(index) != 0.0) {
				afterZeroesRemoval.set(index, beforeZerosRemoval.get(index));
			}
		}
		input.d = afterZeroesRemoval;
	}
}
