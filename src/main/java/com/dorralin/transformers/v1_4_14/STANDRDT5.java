/*
 * Combines robust standardization (RST) for target-derived features with ridit smoothing (RDT5)
 * for other features. The standardized block is written first and the smoothed block after it.
 * readParameters uses the index arrays and ridit_scope to decide whether RST, RDT5 or both are
 * needed, and reads only those parameters.
 */
package com.dorralin.transformers.v1_4_14;

import com.dorralin.common.v1_4_14.BaseDataStructure;
import com.dorralin.common.v1_4_14.BaseTransformer;
import com.dorralin.common.v1_4_14.DRDataInputStream;
import com.dorralin.common.v1_4_14.VertexHelper;
import com.dorralin.drmatrix.v1_4_14.DenseDoubleArray;

public class STANDRDT5 extends BaseTransformer {
	private static final long serialVersionUID = 1L;
	private int[] target_derived_indices;
    private int[] other_indices;
    private String ridit_scope;

    private RDT5 rdt;
    private RST st;
    private boolean stOnly;
    private boolean rdtOnly;

    public void readParameters(DRDataInputStream dis) throws Exception {
        validatedSerialVersionUID(serialVersionUID, dis);
        
        target_derived_indices = VertexHelper.readIntArray(dis, -1);
        other_indices = VertexHelper.readIntArray(dis, -1);
        ridit_scope = dis.readString();
        // If both index arrays are empty and the scope is "others_only", both flags are set and
        // both parameter sets are read, but transform checks stOnly first and uses RST.
        stOnly = other_indices.length == 0 && "others_only".equals(ridit_scope);
        rdtOnly = target_derived_indices.length == 0;
        boolean both = !rdtOnly && !stOnly;

        if (rdtOnly || both) {
            rdt = new RDT5();
            rdt.readParameters(dis);
        }

        if (stOnly || both) {
            st = new RST();
            st.readParameters(dis);
        }
    }

    public void transform(com.dorralin.common.v1_4_14.BaseDataStructure in, com.dorralin.common.v1_4_14.BaseDataStructure out) {
        if ( stOnly ) {
            st.transform(in, out);
            return;
        }

        if (rdtOnly) {
            rdt.transform(in, out);
            return;
        }

        final BaseDataStructure stOutput = standardize(in);
        final BaseDataStructure rdtOutput = smooth(in);

        // Slots below the standardized size take standardized values, and the rest take smoothed
        // values shifted down; e.g. 2 standardized values and an output of size 5 fill slots 2-4
        // from smoothed 0-2.
        for (int i = 0; i < out.d.size(); i++) {
            if (i < stOutput.d.size()) {
                out.d.set(i, stOutput.d.get(i));
            } else {
                out.d.set(i, rdtOutput.d.get(i - stOutput.d.size()));
            }
        }
    }

    private BaseDataStructure standardize(BaseDataStructure in) {
        BaseDataStructure stInput = in;
        // With no other features the whole input is standardized; otherwise only the
        // target-derived positions are gathered.
        if (other_indices.length > 0) {
            stInput = new BaseDataStructure();
            stInput.d = new DenseDoubleArray(target_derived_indices.length);
            for (int i = 0; i < target_derived_indices.length; i ++) {
                stInput.d.set(i, in.d.get(target_derived_indices[i]));
            }
        }

        final BaseDataStructure stOutput = new BaseDataStructure();
        stOutput.d = new DenseDoubleArray(stInput.d.size());

        st.transform(stInput, stOutput);
        return stOutput;
    }

    private BaseDataStructure smooth(BaseDataStructure in) {
        BaseDataStructure rdtInput = in;
        // Scope "all" smooths the full input, and any other scope smooths only the other features;
        // the output is sized by getOutSize, which excludes skipped features.
        if (!"all".equals(ridit_scope)) {
            rdtInput = new BaseDataStructure();
            rdtInput.d = new DenseDoubleArray(other_indices.length);
            for (int i = 0; i < other_indices.length; i++) {
                rdtInput.d.set(i, in.d.get(other_indices[i]));
            }
        }

        final BaseDataStructure rdtOutput = new BaseDataStructure();
        rdtOutput.d = new DenseDoubleArray(rdt.getOutSize());
        rdt.transform(rdtInput, rdtOutput);
        return rdtOutput;
    }
}
