/*
 * Turns text into a vector of word-gram weights over a fixed dictionary, with optional counting,
 * sublinear, idf and normalising steps. add builds the dictionary and widens the gram length to
 * fit the longest entry. value then tokenises the text, looks up every gram up to that length and
 * writes into the caller's array at the dictionary positions. setParams changes the weighting
 * switches after construction.
 */
package com.dorralin.estimators.v1_4_14;

import com.dorralin.drmatrix.v1_4_14.DenseDoubleArray;
import com.dorralin.drmatrix.v1_4_14.DoubleArray;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class TextBlock extends TransparentBlock {
	protected Pattern myPattern;
	protected int tokenType;
	protected int ngram;
	protected int norm;
	protected boolean binary;
	protected boolean sublinear;
	protected boolean useLowerCase;
	/**
	 * Replaced pairwise before lowercasing, so these two characters always end up in the forms
	 * listed in special_cases_to.
	 */
	final String[] special_cases_from = {new String(Character.toChars(0x130)), new String(Character.toChars(0x3a3))};
	final String[] special_cases_to = {"i", new String(Character.toChars(0x3c3))};
	protected Map<String, Integer> dictionary;
	protected DenseDoubleArray idf;

	TextBlock() {
		myType = TEXT;
		dictionary = new HashMap<String, Integer>();
		tokenType = 2;
		ngram = 1; //as small as possible
		norm = 2;
		binary = true;
		useLowerCase = true;
		idf = null;
		// Tokens are runs of two or more letters, digits or underscores; single characters are
		// dropped.
		myPattern = Pattern.compile("[\\pL\\pN\\_]{2,}");
	}

	public void add(String value) throws Exception{
		// Each new entry takes the next index as its column, and a duplicate is ignored. An entry
		// containing two whitespace characters counts as three words and raises ngram to 3 if it
		// was lower.
		if (dictionary.get(value) == null){
			int count = 0;
			for (int i=0; i<value.length(); i++)
			{
				if( Character.isWhitespace(value.charAt(i)) )
					count += 1;
			}
			if (count + 1 > ngram)
				ngram = count+1;
			dictionary.put(value, dictionary.size());
		}
	};
	
	public void value(String val, DoubleArray values) throws Exception{
		// Missing or empty text becomes the token nan, which matches the pattern and so can hit a
		// dictionary entry of that name.
		if ((val == null) || (val.equals(""))){
			val = "nan";
		}
		for (int i = 0; i < special_cases_from.length; i++)
		{
			val = val.replace(special_cases_from[i], special_cases_to[i]);
		}
		if (useLowerCase)
			val = val.toLowerCase();
		Matcher m = myPattern.matcher(val);
		List<String> tokens = new ArrayList();
		while (m.find()){
			tokens.add(m.group());
		}
		// From each start token, grams grow one word at a time up to ngram words. With ngram 2 and
		// tokens good, day, sir, the candidates are good, good day, day, day sir and sir.
		for (int i=0; i<tokens.size(); i++){
			String token = tokens.get(i);
			for (int j=0; j<Math.min(ngram, tokens.size() - i); j++){
				if (j > 0)
					token = token + " " + tokens.get(i + j);
				if (dictionary.containsKey(token)){
					// Binary mode marks presence, while count mode accumulates repeats. The array
					// is not cleared here, so entries already in it carry over.
					if (binary)
						values.set(dictionary.get(token), 1.0);
					else
						values.add(dictionary.get(token), 1.0);
				}
			}
		}
		// Each positive count v becomes 1 + ln v, so 3 becomes about 2.10, while zeros stay zero.
		if (sublinear){
			for(int i=0; i< values.size(); i++){
				double v = values.get(i);
				if(v > 0)
					values.set(i, 1.0 + Math.log(v));
			}
		}
		// idf is null from the constructor; TextBlockUsingIDF.finalize fills it, and the weights
		// are then applied element-wise.
		if (idf != null) {
			values.product(idf);
		}
		double sum=0;
		// A norm of 1 scales to unit L1, 2 scales to unit L2, and any other value leaves the
		// values unscaled; values that are all zero stay zero.
		if (norm == 1) {
			for (int i = 0; i < values.size(); i++){
				sum += Math.abs(values.get(i));
			}
		} else if (norm == 2) {
			for (int i = 0; i < values.size(); i++) {
				sum += Math.pow(values.get(i), 2);
			}
			sum = Math.sqrt(sum);
		} else {
			sum = 1.;
		}
		if (sum != 0)
			values.scale(1./sum);
	}
	
	public void value(double val, DoubleArray values) throws Exception {
		// Numbers are tokenised from their Double.toString form, so 12.5 yields only the token 12,
		// because the fraction digit is too short to match.
		value(Double.toString(val), values);
	}
	
	public void setParams(boolean binary, boolean sublinear, int norm, boolean useLowerCase)
	{
		this.binary = binary;
		this.sublinear = sublinear;
		this.norm = norm;
		this.useLowerCase = useLowerCase;
	}
}
