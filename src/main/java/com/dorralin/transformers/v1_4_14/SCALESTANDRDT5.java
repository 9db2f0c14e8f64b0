/*
 * Splits an input vector into up to three index groups, scales each one separately and writes the
 * results back to back into one output. Target-derived features go through seriesScaling,
 * cross-series features through a second SeriesScaling, and other features through either an RST
 * or an RDT5, chosen by a flag in the stream. When the cross-series and other groups are both
 * empty, only seriesScaling's parameters are read, and it handles the whole input.
 */
package com.dorralin.transformers.v1_4_14;

import com.dorralin.common.v1_4_14.BaseDataStructure;
import com.dorralin.common.v1_4_14.BaseTransformer;
import com.dorralin.common.v1_4_14.DRDataInputStream;
import com.dorralin.common.v1_4_14.Transformer;
import com.dorralin.drmatrix.v1_4_14.DenseDoubleArray;
import com.dorralin.drmatrix.v1_4_14.DoubleArray;
import com.dorralin.drmatrix.v1_4_14.SparseDoubleArray;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SCALESTANDRDT5 extends BaseTransformer {
    private static final long serialVersionUID = 1L;

    private final SeriesScaling seriesScaling = new SeriesScaling();
    private final SeriesScaling crossSeriesTransformer = new SeriesScaling();
    private List<Integer> crossSeriesTargetDerivedIndices = Collections.emptyList();
    private List<Integer> otherIndices = Collections.emptyList();
    private List<Integer> targetDerivedIndices = Collections.emptyList();
    private Transformer standardizerTransformer;

    @Override
    public void readParameters(DRDataInputStream dis) throws Exception {
        validatedSerialVersionUID(serialVersionUID, dis);

        // This flag is read first but only used later, to pick RST (true) or RDT5 (false) for the
        // other features.
        final boolean isStandardizer = dis.readBoolean();


        final int crossSeriesTargetDerivedIndicesSize = dis.readInt();
        crossSeriesTargetDerivedIndices = new ArrayList<Integer>(crossSeriesTargetDerivedIndicesSize);
        for (int i = 0; i < crossSeriesTargetDerivedIndicesSize; i++) {
            crossSeriesTargetDerivedIndices.add(dis.readInt());
        }

        final int otherIndicesSize = dis.readInt();
        otherIndices = new ArrayList<Integer>(otherIndicesSize);
        for (int i = 0; i < otherIndicesSize; i++) {
            otherIndices.add(dis.readInt());
        }

        final int targetDerivedIndicesSize = dis.readInt();
        targetDerivedIndices = new ArrayList<Integer>(targetDerivedIndicesSize);
        for (int i = 0; i < targetDerivedIndicesSize; i++) {
            targetDerivedIndices.add(dis.readInt());
        }


        seriesScaling.readParameters(dis);
        // Nothing more is read for this transformer here, and standardizerTransformer stays null;
        // transform takes the same shortcut on the same condition.
        if (crossSeriesTargetDerivedIndices.isEmpty() && otherIndices.isEmpty()) {
            return;
        }

        if (isStandardizer) {
            final RST rst = new RST();
            rst.readParameters(dis);
            standardizerTransformer = rst;
        } else {
            final RDT5 rdt5 = new RDT5();
            rdt5.readParameters(dis);
            standardizerTransformer = rdt5;
        }

        // Cross-series parameters appear only when that group is non-empty, and they follow the
        // standardizer's parameters.
        if (!crossSeriesTargetDerivedIndices.isEmpty()) {
            crossSeriesTransformer.readParameters(dis);
        }
    }

    @Override
    public void transform(final com.dorralin.common.v1_4_14.BaseDataStructure in, final com.dorralin.common.v1_4_14.BaseDataStructure out) throws Exception {
        if (crossSeriesTargetDerivedIndices.isEmpty() && otherIndices.isEmpty()) {
            seriesScaling.transform(in, out);
            return;
        }

        // Target-derived values are gathered into a compact array with the input's scale carried
        // over, so seriesScaling sees them from position 0.
        final DoubleArray targetDerived = copyDataByIndices(in, targetDerivedIndices);
        final BaseDataStructure targetDerivedIn = new BaseDataStructure();
        targetDerivedIn.scale = in.scale;
        targetDerivedIn.d = targetDerived;
        seriesScaling.transform(targetDerivedIn, out);

        // Later groups start at the target-derived count; e.g. 3 target, 2 cross and 4 other
        // features send cross results to slots 3-4 and other results to 5-8.
        int currentIndex = targetDerivedIn.d.size();
        currentIndex = runSubTransformer(in, out, crossSeriesTargetDerivedIndices, crossSeriesTransformer, currentIndex);
        runSubTransformer(in, out, otherIndices, standardizerTransformer, currentIndex);
    }

    /**
     * Gathers the group's values, runs the transformer into a fresh sparse output of the same
     * length, copies indices.size() values into out starting at copyIndex, and returns the next
     * free slot. An empty group writes nothing and returns copyIndex unchanged.
     */
    private int runSubTransformer(final BaseDataStructure in, final BaseDataStructure out, final List<Integer> indices, final Transformer transformer, int copyIndex) throws Exception {
        if (!indices.isEmpty()) {
            final BaseDataStructure newIn = new BaseDataStructure();
            newIn.d = copyDataByIndices(in, indices);
            final BaseDataStructure newOut = new BaseDataStructure();
            newOut.d = new SparseDoubleArray(newIn.d.size());
            transformer.transform(newIn, newOut);
            for (int i = 0; i < indices.size(); i++) {
                out.d.set(copyIndex, newOut.d.get(i));
                copyIndex++;
            }
        }
        return copyIndex;
    }

    private DoubleArray copyDataByIndices(final BaseDataStructure in, final List<Integer> indices) {
        // The gathered array keeps the input's storage kind, sparse or dense.
        final DoubleArray doubleArray = (in.d instanceof SparseDoubleArray) ? new SparseDoubleArray(indices.size()) : new DenseDoubleArray(indices.size());
        for (int i = 0; i < indices.size(); i++) {
            doubleArray.set(i, in.d.get(indices.get(i)));
        }
        return doubleArray;
    }
}
