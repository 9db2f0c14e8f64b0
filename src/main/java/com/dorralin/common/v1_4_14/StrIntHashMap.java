/*
 * A named HashMap from strings to ints, read through VertexHelper.lookUpStrIntHashMap.
 */
package com.dorralin.common.v1_4_14;

import java.util.HashMap;

public class StrIntHashMap extends HashMap<String, Integer> {
    private static final long serialVersionUID = 1L;
}
