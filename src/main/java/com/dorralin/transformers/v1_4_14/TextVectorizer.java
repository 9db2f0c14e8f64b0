package com.dorralin.transformers.v1_4_14;

import com.dorralin.common.v1_4_14.BaseDataStructure;
import com.dorralin.common.v1_4_14.BaseTransformer;
import com.dorralin.common.v1_4_14.DRDataInputStream;
import com.dorralin.common.v1_4_14.VertexHelper;
import com.dorralin.drmatrix.v1_4_14.DenseDoubleArray;
import com.dorralin.drmatrix.v1_4_14.DoubleArray;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Word-gram vectorizer of one text column. Tokens are runs of two or more letters, digits or
 * underscores; every word-gram found in the vocabulary is counted (or flagged when binary), then
 * optionally damped to 1 + log(count), weighted by idf and scaled to unit L1 or L2 norm. The
 * block is written to out from its offset on, one column per vocabulary entry.
 */
public class TextVectorizer extends BaseTransformer {
    private static final long serialVersionUID = 1L;

    private static final Pattern TOKEN = Pattern.compile("[\\pL\\pN_]{2,}");

    private int column;
    private int offset;
    private boolean binary;
    private boolean sublinear;
    private boolean lowercase;
    private int norm;
    private Map<String, Integer> vocabulary;
    private double[] idf;
    private int ngram;

    /**
     * Stream: version, text column, output offset, binary, sublinear, lowercase, norm (0 none,
     * 1 L1, 2 L2), the vocabulary (word-gram to block column) and the idf weights (empty for none).
     */
    @Override
    public void readParameters(DRDataInputStream dis) throws Exception {
        validatedSerialVersionUID(serialVersionUID, dis);
        column = dis.readInt();
        offset = dis.readInt();
        binary = dis.readBoolean();
        sublinear = dis.readBoolean();
        lowercase = dis.readBoolean();
        norm = dis.readInt();
        vocabulary = dis.readStringIntMap();
        idf = VertexHelper.readDoubleArray(dis, -1);
        // The longest word-gram in the vocabulary bounds the grams looked up.
        ngram = 1;
        for (String term : vocabulary.keySet()) {
            ngram = Math.max(ngram, term.split(" ").length);
        }
    }

    @Override
    public void transform(BaseDataStructure in, BaseDataStructure out) {
        String text = in.s[column];
        // Missing text reads as "nan", as its string form in the fitted data.
        if (text == null || text.equals("")) {
            text = "nan";
        }
        if (lowercase) {
            text = text.toLowerCase(Locale.ROOT);
        }
        List<String> tokens = new ArrayList<>();
        Matcher m = TOKEN.matcher(text);
        while (m.find()) {
            tokens.add(m.group());
        }
        DoubleArray values = new DenseDoubleArray(vocabulary.size());
        for (int i = 0; i < tokens.size(); i++) {
            String gram = tokens.get(i);
            for (int j = 0; j < Math.min(ngram, tokens.size() - i); j++) {
                if (j > 0) {
                    gram = gram + " " + tokens.get(i + j);
                }
                Integer index = vocabulary.get(gram);
                if (index != null) {
                    values.set(index, binary ? 1.0 : values.get(index) + 1.0);
                }
            }
        }
        for (int i = 0; i < values.size(); i++) {
            double v = values.get(i);
            if (sublinear && v > 0) {
                v = 1.0 + Math.log(v);
            }
            values.set(i, idf.length > 0 ? v * idf[i] : v);
        }
        if (norm == 1 || norm == 2) {
            double length = values.norm(norm == 1 ? DoubleArray.Norm.L1 : DoubleArray.Norm.L2);
            // An empty block stays zero.
            if (length > 0) {
                values.scale(1.0 / length);
            }
        }
        for (int i = 0; i < values.size(); i++) {
            out.d.set(offset + i, values.get(i));
        }
    }
}
