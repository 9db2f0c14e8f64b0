/*
 * A named HashMap from strings to doubles, read through VertexHelper.lookUpStrDblHashMap.
 */
package com.dorralin.common.v1_4_14;

import java.util.HashMap;

public class StrDblHashMap extends HashMap<String, Double> {
    private static final long serialVersionUID = 1L;
}
