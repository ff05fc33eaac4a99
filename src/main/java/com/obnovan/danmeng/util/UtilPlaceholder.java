/*
 * Declares an empty public class with no fields or methods.
 */
package com.obnovan.danmeng.util;

public class UtilPlaceholder {
}
