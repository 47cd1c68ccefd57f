/*
 * Declares an empty public class with no fields or methods.
 */
package com.lanrolin.asig.other;

public class Newprotoc {
}
