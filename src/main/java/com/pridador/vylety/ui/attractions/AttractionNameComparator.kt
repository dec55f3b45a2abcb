/*
 * Orders attractions by their names lowercased under the Czech locale, then compared by plain
 * string order rather than locale collation.
 */
package com.pridador.vylety.ui.attractions

import com.pridador.vylety.data.model.AttractionItem

internal class AttractionNameComparator<T> : Comparator<AttractionItem> {
  override fun compare(a: AttractionItem, b: AttractionItem): Int {
    val la = a.name.lowercase(
      java.util.Locale.forLanguageTag("cs-CZ"),
    )
    val lb = b.name.lowercase(
      java.util.Locale.forLanguageTag("cs-CZ"),
    )
    return compareValues(la, lb)
  }
}
