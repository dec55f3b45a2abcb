/*
 * Orders pairs by their nullable Double second value; compareValues puts nulls first.
 */
package com.pridador.vylety.ui.attractions

internal class PairSecondComparator<T> : Comparator<Pair<T, Double?>> {
  override fun compare(o1: Pair<T, Double?>, o2: Pair<T, Double?>): Int =
    compareValues(o1.second, o2.second)
}
