/*
 * Applies the same column clipping as its parent, under another class name.
 */
package com.dorralin.transformers.v1_4_14;

public class Clipper2 extends Clipper {
}
