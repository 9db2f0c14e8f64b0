package com.dorralin.estimators.v1_4_14;

import java.io.Serializable;

//Object containing the parameter values for a transparent block and 
//what sort of thing it is, ONE-HOT, BINNED etc
class TransparentBlockCondition implements Serializable {

	static final short NONE = 0, BINNING = 1, SPLINES = 2, ONE_HOT =3,
	MISSING_FLAG = 4, OTHER=5, DUMMY=6;
	protected String param;
	/**
	 * Stays NONE unless setType is called.
	 */
	protected short myType = NONE;

	TransparentBlockCondition() {
		param = null;
	};
	TransparentBlockCondition(String param) {
		this.param = param;
	};
	/**
	 * The base condition yields 0 for every input. Only subclasses produce real values.
	 */
	public double value(String s) throws Exception {
		return 0;
	};
	public double value(double d) throws Exception {
		return 0;
	}
	public short getType() {
		return myType;
	}
	public void setType(short mt){
		myType = mt;
	}
}
