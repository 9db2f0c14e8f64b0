/*
 * Turns rows of a coefficient table that share one feature name and one pair of transforms into a
 * single scoring term, then scores records with it. add is called once per CSV row: the first row
 * fixes the name, the two transforms, the two predictor sides and the two blocks, and later rows
 * are accepted only if they match. finalize must run after the last add, since it builds the
 * runtime coefficient array and configures any text blocks. transform then feeds each side's input
 * through its block, combines the two results and takes the dot product with the coefficients.
 */
package com.dorralin.estimators.v1_4_14;

import com.dorralin.common.v1_4_14.BaseDataStructure;
import com.dorralin.drmatrix.v1_4_14.DenseDoubleArray;
import com.dorralin.drmatrix.v1_4_14.DoubleArray;
import com.dorralin.drmatrix.v1_4_14.SparseDoubleArray;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.csv.CSVRecord;

class FeaturePair extends TransparentTransformer {
	private String featureName;
	private List<Double> coefficients;		// collected while reading, converted to coefs in finalize
    private DoubleArray coefs;		// coefficients in runtime form
	/**
	 * Slot 0 is the first side and slot 1 the second; each holds an index into in.d or in.s,
	 * chosen by the matching predictorType entry.
	 */
	private int[] featureIndex;
	/**
	 * 1 means the side is read from the real-valued in.d, and 2 means it is read from the string
	 * array in.s.
	 */
	private short[] predictorType;
	private TransparentBlock block1;
	private TransparentBlock block2;
	private String transform1;
	private String transform2;
	private boolean initialized = false;

	@Override
	public String getFeatureName() { return featureName; }

	@Override
	public String getTransform(int index) 
	{
		if (index == 1)
			return transform1;
		else if (index == 2)
			return transform2;
		else
			return "";
	}

	/**
	 * Returns false without changing state when the row's feature name or either transform differs
	 * from the first row's, so the caller can hand that row to another transformer.
	 */
	public boolean add(
			CSVRecord csvRecord,
			Map<String, Integer> headerMap,
			Map<String, Integer> doublePredictorsMap,
			Map<String, Integer> stringPredictorsMap
			) throws Exception
	{
		String fType = csvRecord.get("Type");
		String lineName = csvRecord.get("Feature Name");
		String transf1 = csvRecord.get("Transform1");
		String value1 = csvRecord.get("Value1");
		
		// The same normalization is applied to Transform2, so the stored transforms and the later
		// comparisons use the same spelling.
		if (transf1.equals("1-Dummy"))
			transf1 = "Dummy";
		
		// The length check keeps a lone quote from reaching substring(1, 0), which would throw;
		// for example 'abc' becomes abc.
		if (value1.length() >= 2
				&& value1.startsWith("\'")
				&& value1.endsWith("\'")) {
			value1 = value1.substring(1,value1.length()-1);
		}
		String transf2, value2;
		if(csvRecord.isMapped("Transform2")) {
			transf2 = csvRecord.get("Transform2");
			value2 = csvRecord.get("Value2");
			
			if (transf2.equals("1-Dummy"))
				transf2 = "Dummy";
			
			if (value2.length() >= 2
					&& value2.startsWith("\'")
					&& value2.endsWith("\'")) {
				value2 = value2.substring(1,value2.length()-1);
			}
		} else {
			// "nan" also goes into transform2, so later rows from a header without a Transform2
			// column still compare equal.
			transf2 = "nan";
			value2 = "nan";
		}
		
		double coef = Double.parseDouble(csvRecord.get("Coefficient"));
		
		if (!initialized) {
			coefficients = new ArrayList<Double>();
			
			transform1 = transf1;
			transform2 = transf2;
			featureName = lineName;
			
			String[] featureNames;
			
			if (fType.equals("2W-INT")) {
				featureNames = lineName.split(" & ");
				int f = featureNames.length - 1;
				
				if (featureNames[0].startsWith("( "))
					featureNames[0] = featureNames[0].substring(2);
				if (featureNames[f].endsWith(" )"))
					featureNames[f] = featureNames[f].substring(0, featureNames[f].length() - 2);
			
				// For "( a & b & c )", the parts are a, b and c, and f is 2. The loop first tests
				// "a" against "b & c", then "a & b" against "c", and keeps the first split where
				// both sides are known predictors.
				if (f > 1)
				{ // more than two parts: find the split where both sides are known predictors
					String first = "";
					for (int i = 0; i < f; ++i)
					{
						if (i == 0)
							first = featureNames[i];
						else
							first = first + " & " + featureNames[i];
						String second = "";
						for (int j = i + 1; j <= f; ++j)
						{
							if (j == i + 1)
								second = featureNames[j];
							else
								second = second + " & " + featureNames[j];
						}
						if ((doublePredictorsMap.containsKey(first) || stringPredictorsMap.containsKey(first))
								&& (doublePredictorsMap.containsKey(second) || stringPredictorsMap.containsKey(second))
								)
						// we found a split
						{
							featureNames[0] = first;
							featureNames[1] = second;
							break;
						}
					}
				}
									
			}
			else
			{ // both sides use the same feature
				featureNames = new String[2];
				featureNames[0] = featureName;
				featureNames[1] = featureName;
			}
			predictorType = new short[2];
			featureIndex = new int[2];
			for (int i = 0; i < 2; ++i)
			{
				// Any name that is not in the real-valued map is looked up in the string map
				// instead.
				if (doublePredictorsMap.containsKey(featureNames[i]))
				{
					predictorType[i] = 1; // real
					featureIndex[i] = doublePredictorsMap.get(featureNames[i]);
				}
				else
				{
					predictorType[i] = 2; // text
					featureIndex[i] = stringPredictorsMap.get(featureNames[i]);
				}
			}
			
			int maxIndex = 0;
			// Count the TransformN columns in the header
			while (headerMap.containsKey(String.format("Transform%d", maxIndex + 1)))
				maxIndex++;
			if (maxIndex > 2) {
				throw new Exception("FeaturePair needs exactly two transforms but got: " + maxIndex);
			}
			
			PassBlock gen = new PassBlock();

			// A missing or empty first transform gets an InitialPassBlock. Transform2 always goes
			// through the factory, even when it is "nan".
			if(transform1.equals("nan")||transform1.equals("")) {
				block1 = new InitialPassBlock();
			}
			else {
				block1 = gen.createTransparentBlock(transform1);
			}
			block2 = gen.createTransparentBlock(transform2);

			initialized = true;
		}
		else
		{
			if (!lineName.equals(featureName))
				return false;
			else
				if (!transf1.equals(transform1))
					return false;
				else
					if (!transf2.equals(transform2))
							return false;
		}
		// Each accepted row adds one value to each block and one coefficient, in the same order.
		block1.add(value1);
		block2.add(value2);
		coefficients.add(coef);
		return true;
	}

	@Override
	public double transform(BaseDataStructure in) throws Exception {
		DoubleArray values = new SparseDoubleArray(coefs.size());
		if (predictorType[0] == 1)
		{
			double v1 = in.d.get(featureIndex[0]);
			// Infinite inputs are passed to the block as NaN.
			if (v1 == Double.POSITIVE_INFINITY || v1 == Double.NEGATIVE_INFINITY)
				v1 = Double.NaN;
			block1.value(v1, values);
		}
		else
		{
			String v1 = in.s[featureIndex[0]];
			block1.value(v1, values);
		}
		// When block2 is a PassBlock, the second side is not read, and only block1's values are
		// dotted with coefs.
		if (!(block2 instanceof PassBlock))
		{
			DoubleArray values1 = new SparseDoubleArray(coefs.size());
			if (predictorType[1] == 1)
			{
				double v2 = in.d.get(featureIndex[1]);
				if (v2 == Double.POSITIVE_INFINITY || v2 == Double.NEGATIVE_INFINITY)
					v2 = Double.NaN;
				block2.value(v2, values1);
			}
			else
			{
				String v2 = in.s[featureIndex[1]];
				block2.value(v2, values1);
			}
			values.product(values1);
		}
		return values.dot(coefs);
	}

	@Override
	public boolean isTextResiduals() {return (block1.getType() == TransparentBlock.TEXT || block2.getType() == TransparentBlock.TEXT || block1.getType() == TransparentBlock.TEXT_IDF || block2.getType() == TransparentBlock.TEXT_IDF);}

	@Override
	public void finalize(Map<String, String> params) throws Exception
	{
		coefs = new DenseDoubleArray(coefficients.size());
		for(int i = 0; i < coefficients.size(); ++i)
			coefs.set(i, coefficients.get(i));
		
		block1.finalize();
		block2.finalize();
		
		// This returns early unless at least one block is TEXT or TEXT_IDF, so non-text pairs
		// ignore params.
		switch (block1.getType()) {
			case TransparentBlock.TEXT:
			case TransparentBlock.TEXT_IDF:
				break;
			default:
				switch (block2.getType()) {
					case TransparentBlock.TEXT:
					case TransparentBlock.TEXT_IDF:
						break;
					default:
						return;
				}
		}
		
		boolean binary = false;
		// Only the first key found with this suffix counts; the loop breaks after it whatever its
		// value, so the result depends on the map's iteration order. The same holds for the three
		// loops below.
		for (String k : params.keySet())
		{
			if (!k.endsWith(" binary"))
				continue;
			if (params.get(k).equalsIgnoreCase("TRUE"))
				binary = true;
			break;
		}
		boolean sublinear = false;
		for (String k : params.keySet())
		{
			if (!k.endsWith(" sublinear_tf"))
				continue;
			if (params.get(k).equalsIgnoreCase("TRUE"))
				sublinear = true;
			break;
		}
		// 0 means no normalization; it stays 0 unless the value is L1 (which gives 1) or L2 (which
		// gives 2).
		int norm = 0;
		for (String k : params.keySet())
		{
			if (!k.endsWith(" norm"))
				continue;
			if (params.get(k).equalsIgnoreCase("L1"))
				norm = 1;
			else if (params.get(k).equalsIgnoreCase("L2"))
				norm = 2;
			break;
		}
		boolean lowercase = true;
		for (String k : params.keySet())
		{
			if (!k.endsWith(" lowercase"))
				continue;
			if (params.get(k).equalsIgnoreCase("FALSE"))
				lowercase = false;
			break;
		}
		
		switch (block1.getType()) {
		case TransparentBlock.TEXT:
			((TextBlock) block1).setParams(binary, sublinear, norm, lowercase);
			break;
		case TransparentBlock.TEXT_IDF:
			((TextBlockUsingIDF) block1).setParams(binary, sublinear, norm, lowercase);
			break;
		}
		
		switch (block2.getType()) {
		case TransparentBlock.TEXT:
			((TextBlock) block2).setParams(binary, sublinear, norm, lowercase);
			break;
		case TransparentBlock.TEXT_IDF:
			((TextBlockUsingIDF) block2).setParams(binary, sublinear, norm, lowercase);
			break;
		}
	}
}
