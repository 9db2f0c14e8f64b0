/*
 * Abstract contract for transformers that turn an input record into one double, with hooks for key
 * mapping, the feature name and per-index transform labels; DOUBLE and STRING are distinct bit
 * flags.
 */
package com.dorralin.estimators.v1_4_14;

import com.dorralin.common.v1_4_14.BaseDataStructure;

import java.io.Serializable;
import java.util.Map;

abstract class TransparentTransformer implements Serializable {
	static final short DOUBLE = 0x1, STRING = 0x2;
	public abstract double transform(BaseDataStructure in) throws Exception;
	public abstract void finalize(Map<String, String> transparentkeymap) throws Exception;
	public abstract String getFeatureName();
	public abstract String getTransform(int index);
	public abstract boolean isTextResiduals();
}
