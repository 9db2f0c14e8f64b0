package com.dorralin.common.v1_4_14;

import org.apache.commons.codec.digest.MurmurHash3;

import java.nio.charset.StandardCharsets;

public class MurmurHash {

    /** The 32-bit x86 MurmurHash3 of the UTF-8 bytes of data[offset, offset + len). */
    public static int murmurhash3_x86_32(CharSequence data, int offset, int len, int seed) {
        byte[] bytes = data.subSequence(offset, offset + len).toString().getBytes(StandardCharsets.UTF_8);
        return MurmurHash3.hash32x86(bytes, 0, bytes.length, seed);
    }
}
