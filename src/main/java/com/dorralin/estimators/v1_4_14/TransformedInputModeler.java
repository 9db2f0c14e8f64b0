/*
 * Feeds the model a transformed copy of each input instead of the input itself. readParameters
 * reads the parent's section, then the transformer's name, output layout and width. It then builds
 * the transformer reflectively and has it read the rest of the stream. prep_apply copies the
 * input, gives the copy an empty sparse or dense array of that width, and lets the transformer
 * fill it from the original.
 */
package com.dorralin.estimators.v1_4_14;

import com.dorralin.common.v1_4_14.AbstractDRTask;
import com.dorralin.common.v1_4_14.BaseDataStructure;
import com.dorralin.common.v1_4_14.Constants;
import com.dorralin.common.v1_4_14.DRDataInputStream;
import com.dorralin.common.v1_4_14.Transformer;
import com.dorralin.drmatrix.v1_4_14.DenseDoubleArray;
import com.dorralin.drmatrix.v1_4_14.SparseDoubleArray;

public class TransformedInputModeler extends BaseModeler {
	private static final long serialVersionUID = 1L;
	private Transformer transformer;
	private boolean sparse_transformed_output;
	private int transformer_output_numcols;
	
	@Override
	public void readParameters(DRDataInputStream dis) throws Exception {
		validatedSerialVersionUID(serialVersionUID, dis);
		super.readParameters(dis);
		String transformerClassname = dis.readString();
		sparse_transformed_output = dis.readBoolean();
		transformer_output_numcols = dis.readInt();
		Class<?> cls = Class.forName(Constants.getTransformerClass(transformerClassname));
		transformer = (Transformer)cls.getDeclaredConstructor().newInstance();
		((AbstractDRTask)transformer).readParameters(dis);
	}
	
    @Override
    public BaseDataStructure prep_apply(BaseDataStructure in) throws Exception {

    	BaseDataStructure transformed_in = new BaseDataStructure();
    	// The copy keeps the input's other fields and only its d is replaced; the transformer
    	// reads from in and writes into the copy.
    	transformed_in.copy(in);

    	if (sparse_transformed_output) {
    		transformed_in.d = new SparseDoubleArray(transformer_output_numcols);
    	} else {
    		transformed_in.d = new DenseDoubleArray(transformer_output_numcols);
    	}
    	transformer.transform(in, transformed_in);

    	return transformed_in;
    }
}
