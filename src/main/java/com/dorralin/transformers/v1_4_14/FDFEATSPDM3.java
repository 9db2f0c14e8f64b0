/*
 * Copies the input vector to out.d and, when enabled, adds a one-hot marker for the forecast
 * distance after the copied values. readParameters reads the two flags, then a list of distances
 * in which each distance's stream position becomes its slot.
 */
package com.dorralin.transformers.v1_4_14;

import com.dorralin.common.v1_4_14.BaseDataStructure;
import com.dorralin.common.v1_4_14.BaseTransformer;
import com.dorralin.common.v1_4_14.DRDataInputStream;

import java.util.HashMap;
import java.util.Map;

public class FDFEATSPDM3 extends BaseTransformer {
    private static final long serialVersionUID = 1L;

    private boolean single_precision;
    private boolean has_fd_;
    /**
     * Maps a distance to its position in the stream list; a repeated distance keeps the later
     * position.
     */
    private Map<Integer, Integer> fd_order = new HashMap<>();

    @Override
    public void readParameters(DRDataInputStream dis) throws Exception {
        validatedSerialVersionUID(serialVersionUID, dis);
        this.single_precision = dis.readBoolean();
        this.has_fd_ = dis.readBoolean();
        int fd_order_size = dis.readInt();
        for (int i = 0; i < fd_order_size; i++) {
            int fd = dis.readInt();
            this.fd_order.put(fd, i);
        }
    }

    @Override
    public void transform(BaseDataStructure in, BaseDataStructure out) {
        int input_size = in.d.size();
        if (this.single_precision) {
            for (int i = 0; i < input_size; i++) {
                float v = (float) in.d.get(i);
                out.d.set(i, v);
            }
        } else {
            for (int i = 0; i < input_size; i++) {
                out.d.set(i, in.d.get(i));
            }
        }
        if (this.has_fd_) {
            // The distance is truncated to int before lookup. Example: with list [1, 3, 7] and
            // input size 10, distance 3 sets index 11 to 1.0. A distance not in the list sets
            // nothing, leaving whatever out already held there.
            int fd = (int) in.forecast_distance;
            if (this.fd_order.containsKey(fd)) {
                out.d.set(input_size + this.fd_order.get(fd), 1.0);
            }
        }
    }
}
