/*
 * Text block whose dictionary entries each carry an idf weight, parsed from strings such as (term,
 * 1.5). Every add call has to come before finalize. finalize packs the weights into the idf array
 * that TextBlock.value multiplies in, then drops the list.
 */
package com.dorralin.estimators.v1_4_14;

import com.dorralin.drmatrix.v1_4_14.DenseDoubleArray;

import java.util.ArrayList;

class TextBlockUsingIDF extends TextBlock{
    private ArrayList<Double> idf_list;

    TextBlockUsingIDF()
    {
        myType = TEXT_IDF;
        idf_list = new ArrayList<Double>();
    }

    public void add(String value) throws Exception{
        if (dictionary.get(value) == null){
            // For (good day, 1.5) the split gives (good day and 1.5); cutting the first character
            // of the term and the last of the weight leaves good day and 1.5. Input without the
            // separator is skipped.
            String[] val = value.split(", ");
            if (val.length < 2)
                return;
            val[0] = val[0].substring(1);
            val[1] = val[1].substring(0, val[1].length()-1);
            int count = 0;
            for (int i=0; i<val[0].length(); i++)
            {
                if( Character.isWhitespace(val[0].charAt(i)) )
                    count += 1;
            }
            if (count + 1 > ngram)
                ngram = count + 1;
            // Dictionary index and idf_list position grow together, so weight i belongs to column
            // i.
            dictionary.put(val[0], dictionary.size());
            idf_list.add(Double.parseDouble(val[1]));
        }
    }

    public void finalize(){
        idf = new DenseDoubleArray(idf_list.size());
        for(int i=0; i<idf_list.size(); i++)
            idf.set(i, idf_list.get(i));
        idf_list = null;
    }

}
