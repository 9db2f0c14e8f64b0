/*
 * Base for per-feature blocks that map one raw value to several output columns, plus a factory
 * that picks a block subclass from a transform label. Parameters are added first. Each add reuses
 * the existing condition for a repeated parameter and records which condition each output slot
 * uses. value then fills the slots from those conditions.
 */
package com.dorralin.estimators.v1_4_14;

import com.dorralin.drmatrix.v1_4_14.DoubleArray;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

class TransparentBlock implements Serializable{

	/**
	 * Type codes that subclasses store in myType and that getType reports.
	 */
	static final short NONE = 0, BINNING = 1, SPLINES = 2, ONE_HOT =3,
	MISSING_FLAG = 4, IMPUTED=5, DUMMY=6, TEXT = 7, PASS = 8, TEXT_IDF = 9;
	protected String featureName;
	protected short myType = NONE;
	protected List<TransparentBlockCondition> conditions;
	protected List<String> conditionParameters;
	protected List<Integer> indices;

	TransparentBlock() {
		conditionParameters = new ArrayList();
		conditions = new ArrayList();
		indices = new ArrayList();
	}

	/**
	 * add(a), add(b), add(a) leaves two conditions and indices 0, 1, 0, so the third slot reuses
	 * the first condition.
	 */
	public void add(String value) throws Exception {
		int index = conditionParameters.indexOf(value);
		if (index < 0) {
			index = conditionParameters.size();
			conditionParameters.add(value);
			TransparentBlockCondition condition = new TransparentBlockCondition(value);
			conditions.add(condition);
		}
		indices.add(index);
	};
	public void value(String val, DoubleArray values) throws Exception
	{
		int j = 0;
		// The loop runs to values.size(), so the output array must have no more slots than there
		// were add calls.
		for(int i=0; i<values.size(); i++)
		{
			j = indices.get(i);
			values.set(i, conditions.get(j).value(val));
		}
	};
	public void value(double val, DoubleArray values) throws Exception
	{
		int j= 0;
		for(int i=0; i<values.size(); i++)
		{
			j = indices.get(i);
			values.set(i, conditions.get(j).value(val));
		}
	};

	public String getFeatureName() {
		return featureName;
	}
	public short getType() {
		return myType;
	}

	/**
	 * Hook that does nothing here; TextBlockUsingIDF overrides it to build its idf array.
	 */
	public void finalize(){};

	/**
	 * Several labels share a class. The occurrence and count text labels both yield TextBlock,
	 * whose binary flag is then set through setParams. An unknown label is printed to standard
	 * error and gives null, which callers must check.
	 */
	public TransparentBlock createTransparentBlock(String transform) {
		if (transform.equals("Missing flag"))
		{
			return new MissingFlagBlock();
		}
		else if (transform.equals("Binning"))
		{
			return new BinningBlock();
		}
		else if (transform.equals("One-hot"))
		{
			return new OneHotBlock();
		}
		else if (transform.equals("Dummy"))
		{
			return new DummyBlock();
		}
		else if (transform.equals("1-Dummy"))
		{
			return new DummyBlock();
		}
		else if (transform.equals(""))
		{
			return new PassBlock();
		}
		else if (transform.equals("nan"))
		{
			return new PassBlock();
		}
		else if (transform.equals("Constant splines"))
		{
			return new ConstantSplinesBlock();
		}
		else if (transform.equals("Matrix of word-grams occurrences"))
		{
			return new TextBlock();
		}
		else if (transform.equals("Matrix of word-grams counts"))
		{
			return new TextBlock();
		}
		else if (transform.equals("Matrix of word-grams occurrences using tfidf"))
		{
			return new TextBlockUsingIDF();
		}
		else if (transform.equals("Matrix of word-grams counts using tfidf"))
		{
			return new TextBlockUsingIDF();
		}
		else {
			System.err.println("unknown transparent block" + transform);
			return null;
		}
	}
}
