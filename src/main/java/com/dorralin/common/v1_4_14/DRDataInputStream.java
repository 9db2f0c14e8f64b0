package com.dorralin.common.v1_4_14;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A task's parameter stream: big-endian values as DataOutputStream writes them, strings as an int
 * byte count followed by UTF-8 bytes.
 */
public class DRDataInputStream extends DataInputStream {

    public DRDataInputStream(InputStream in) {
        super(in);
    }

    public String readString() throws IOException {
        byte[] bytes = new byte[readInt()];
        readFully(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    /** An int count, then that many (string, int) pairs. */
    public Map<String, Integer> readStringIntMap() throws IOException {
        int n = readInt();
        Map<String, Integer> map = new LinkedHashMap<>();
        for (int i = 0; i < n; i++) {
            map.put(readString(), readInt());
        }
        return map;
    }
}
