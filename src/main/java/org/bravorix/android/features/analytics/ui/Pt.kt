/*
 * Holds an immutable 2D point as a pair of Float coordinates, compared by value.
 */
package org.bravorix.android.features.analytics.ui

data class Pt(val x: Float, val y: Float)
