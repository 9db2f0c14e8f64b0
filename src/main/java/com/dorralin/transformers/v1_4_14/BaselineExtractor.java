/*
 * Copies each incoming row to out.d and derives a boost target and extra features from the row's
 * naive_prediction map. Fields are looked up in naive_fields order, and naive_cols gives the
 * matching column name used to key medians, scales and the per-column RDT5 tasks. A non-finite
 * prediction is replaced by 0 or that column's median and written back into the row's map.
 * output_type chooses whether predictions_to_boost, appended features or both are set, and
 * standardize chooses standardized, ridit or raw features. readParameters must run first, filling
 * the maps and parallel name arrays from the stream.
 */
package com.dorralin.transformers.v1_4_14;

import com.dorralin.common.v1_4_14.BaseDataStructure;
import com.dorralin.common.v1_4_14.BaseTransformer;
import com.dorralin.common.v1_4_14.DRDataInputStream;
import com.dorralin.common.v1_4_14.Transformer;
import com.dorralin.drmatrix.v1_4_14.DenseDoubleArray;
import com.dorralin.drmatrix.v1_4_14.SparseDoubleArray;

import java.util.HashMap;
import java.util.Map;

/**
 * This transformer extracts baseline values from the naive predictions of the incoming row,
 * passing them on as the prediction to boost and/or as additional features.
 */
public class BaselineExtractor extends BaseTransformer{
	/**
	 * Compared against "both", "predictions_to_boost" and "feature"; any other value leaves the
	 * output as a plain copy of the row.
	 */
	private String output_type;
	/**
	 * Compared against "standardize", "ridit", "both" and "None"; "both" emits two features per
	 * field, and any unlisted value emits none.
	 */
	private String standardize;
    private boolean has_baseline;
	private String baseline_name;
	private Map<String, Double> medians;
	private Map<String, Transformer> ridit_tasks;
	private Map<String, Double> scales;
	private String[] naive_fields;
	private String[] naive_cols;
	private boolean is_single_precision;

	@Override
	public void readParameters(DRDataInputStream dis) throws Exception {
		super.validatedSerialVersionUID(1L, dis);
		this.is_single_precision = dis.readBoolean();
		this.output_type = dis.readString();
		this.standardize = dis.readString();
		this.has_baseline = dis.readBoolean();
		this.baseline_name = dis.readString();
		int size = dis.readInt();
		this.medians = new HashMap<>();
		for(int i=0; i<size; i++){
			medians.put(dis.readString(), dis.readDouble());
		}
		size = dis.readInt();
		this.ridit_tasks = new HashMap<>();
		for(int i=0; i<size; i++){
			String naiveColumn = dis.readString();
			RDT5 rdt = new RDT5();
			rdt.readParameters(dis);
			this.ridit_tasks.put(naiveColumn, rdt);
		}
		size = dis.readInt();
		this.scales = new HashMap<>();
		for(int i=0; i<size; i++){
			scales.put(dis.readString(), dis.readDouble());
		}
		size = dis.readInt();
		this.naive_fields = new String[size];
		for(int i=0; i<size; i++){
			this.naive_fields[i] = dis.readString();
		}
		size = dis.readInt();
		this.naive_cols = new String[size];
		for(int i=0; i<size; i++){
			this.naive_cols[i] = dis.readString();
		}
		  
	}

	@Override
	public void transform(BaseDataStructure in, BaseDataStructure out) throws Exception {

		// For sparse input only stored indices are written, so other out.d entries keep whatever
		// they held; dense input copies all inSize slots.
		int inSize = in.d.size();

		// pass back the original data array.
		if (in.d instanceof SparseDoubleArray) {
			SparseDoubleArray inAsSparse = (SparseDoubleArray)in.d;
			for (int colIndex : inAsSparse.getColIndices()) {
				out.d.set(colIndex, inAsSparse.get(colIndex));
			}
		} else {
			for(int index = 0; index < inSize; index++){
				out.d.set(index, in.d.get(index));
			}
		}

		if (this.naive_fields.length == 0){
			return;
		}
		// Only the first field, in naive_fields order, that is present in the map sets
		// predictions_to_boost, since the loop breaks there. Because the fallback is written back
		// into in.naive_prediction, the feature block below reads the replaced value.
		if ("both".equals(this.output_type) || "predictions_to_boost".equals(this.output_type)) {
			for(int fieldIndex = 0; fieldIndex < this.naive_fields.length; fieldIndex++) {
				String naive_field = this.naive_fields[fieldIndex];
				String naive_colname = this.naive_cols[fieldIndex];
				if (in.naive_prediction != null && in.naive_prediction.containsKey(naive_field) ) {
					double boost = in.naive_prediction.get(naive_field);
					if (Double.isFinite(boost)) {
						// we have a value we can use no need for fallback logic
					} else {
						if ("naive_predictions_avg_med_wo_inflated".equals(naive_field)) {
							boost = 0.0;
						} else{
							boost = this.medians.get(naive_colname);
						}
						in.naive_prediction.put(naive_field, boost);
					}
					out.predictions_to_boost = boost;
					break;
				}
			}
		}
		if ("both".equals(this.output_type) || "feature".equals(this.output_type)) {
			// Features are appended from slot inSize; a field absent from the map takes no slot,
			// so later fields shift down.
			int out_idx =inSize;
			for(int fieldIndex = 0; fieldIndex < this.naive_fields.length; fieldIndex++) {
				String naive_field = this.naive_fields[fieldIndex];
				String naive_colname = this.naive_cols[fieldIndex];
				if (in.naive_prediction != null && in.naive_prediction.containsKey(naive_field)){
					double naive_pred=in.naive_prediction.get(naive_field);
					if (Double.isFinite(naive_pred)) {
						// we have a value we can use no need for fallback logic
					} else {
						if ("naive_predictions_avg_med_wo_inflated".equals(naive_field)) {
							naive_pred = 0.0;
						} else{
							naive_pred = this.medians.get(naive_colname);
						}
						in.naive_prediction.put(naive_field, naive_pred);
					}
					int field_idx = out_idx;
					// Example: prediction 12, median 10, scale 4 gives (12 - 10) / 4 = 0.5; in
					// single precision the subtraction and division run in float.
					if(("standardize".equals(standardize)) || ("both".equals(standardize))){
						double st_naive_pred;
						if(is_single_precision){
							st_naive_pred = ((float)naive_pred - this.medians.get(naive_colname).floatValue()) / this.scales.get(naive_colname).floatValue();
						}
						else{
							st_naive_pred = (naive_pred - this.medians.get(naive_colname)) / this.scales.get(naive_colname);
						}
						out.d.set(out_idx++, st_naive_pred);
					}
					
					if(("ridit".equals(standardize)) || ("both".equals(standardize))){
						// The column's RDT5 runs on a one-element row holding just this
						// prediction, and slot 0 of its output becomes the feature.
						BaseDataStructure rdtInput = new BaseDataStructure();
						rdtInput.d = new DenseDoubleArray(1);
						rdtInput.d.set(0, naive_pred);
						BaseDataStructure rdtOutput = new BaseDataStructure();
						rdtOutput.d = new DenseDoubleArray(1);
						this.ridit_tasks.get(naive_colname).transform(rdtInput, rdtOutput);
						out.d.set(out_idx++, rdtOutput.d.get(0));
					}
					if("None".equals(standardize)){
						out.d.set(out_idx++, naive_pred);
					}
					// Set only when the field is present in the row, to the slot of its first
					// value; otherwise baseline_index is left unchanged.
					if (baseline_name.equals(naive_colname)) {
						out.baseline_index = field_idx;
					}
				}
			}
		}
	}
}
