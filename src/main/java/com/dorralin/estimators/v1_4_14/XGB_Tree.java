package com.dorralin.estimators.v1_4_14;

import com.dorralin.common.v1_4_14.AbstractDRTask;
import com.dorralin.common.v1_4_14.DRDataInputStream;
import com.dorralin.common.v1_4_14.VertexHelper;
import com.dorralin.drmatrix.v1_4_14.DoubleArray;

public class XGB_Tree extends AbstractDRTask{
	private static final long serialVersionUID = 1L;
	private int[] f;
	private float[] t;
	private float[] v;
	private int[] l;
	private int[] r;
	private int[] m;

	@Override
	public void readParameters(DRDataInputStream dis)throws Exception{
		
		validatedSerialVersionUID(serialVersionUID, dis);
		
        // All six arrays share this length, one entry per node; node 0 is where scoring starts.
        final int len = dis.readInt();
     
        f = VertexHelper.readIntArray(dis, len);
        t = VertexHelper.readFloatArray(dis, len);
        v = VertexHelper.readFloatArray(dis, len);
        l = VertexHelper.readIntArray(dis, len);
        r = VertexHelper.readIntArray(dis, len);
		m = VertexHelper.readIntArray(dis, len);
        
	}

	public float score(DoubleArray x, float missing_value) throws Exception{
		// navigate the tree.  Initialize at the top and then follow the appropriate left or right branch down the tree.  If you end up
		// at a prediction, return that.  Note that this case is handled before the left, right, missing calculation.
		int c = 0;
		float value = 0f;
		// The step count is capped at the node count, so a cycle in the child indices ends in the
		// exception rather than looping forever.
		for(int i = 0; i<this.v.length; i++){
			// A node is a leaf only when both children are -1. This is checked before its feature
			// is read.
			if(l[c] == -1 && r[c] == -1){
				return this.v[c];
			}
			value = (float) x.get(f[c]);
			// The isNaN test is needed because NaN never equals itself, so a NaN missing_value
			// would not match otherwise.
			if(Float.isNaN(value) || value==missing_value){
				c = m[c];
			}
			else{
				// Strictly less goes left, so a value equal to the threshold goes right.
				if(value < t[c])
					c = l[c];
				else
					c = r[c];
			}
				
		}
		// if we get here something went wrong
		throw new Exception("No prediction made");
	}
}
