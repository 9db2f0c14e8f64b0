/*
 * Runs a list of text vectorizers, each reading its own parameters from the stream in turn, and on
 * transform lets each one write into the same output.
 */
package com.dorralin.transformers.v1_4_14;

import com.dorralin.common.v1_4_14.BaseTransformer;
import com.dorralin.common.v1_4_14.DRDataInputStream;

public class PTM2 extends BaseTransformer {
	private static final long serialVersionUID = 1L;
	private TextVectorizer[] vectorizers;
	
	public void readParameters(DRDataInputStream dis) throws Exception {
        validatedSerialVersionUID(serialVersionUID, dis);
        int len = dis.readInt();

        vectorizers = new TextVectorizer[len];
        for (int i=0; i<len; i++) {
            vectorizers[i] = new TextVectorizer();    	
            vectorizers[i].readParameters(dis);
        }
    }

    public void transform(com.dorralin.common.v1_4_14.BaseDataStructure in, com.dorralin.common.v1_4_14.BaseDataStructure out) throws Exception {
        // The vectorizers share one output, and this clears values from a previous call out of
        // slots that none of them writes.
        out.d.zero();
        for (int i=0; i < vectorizers.length; i++ ) {
    	    vectorizers[i].transform(in, out); 
        }
    }
}
