/*
 * Orders map entries by their String key in ascending natural order, ignoring the values.
 */
package at.melratec.pro

import java.util.Comparator

import kotlin.comparisons.compareValues

class MapEntryKeyComparator<T> : Comparator<Map.Entry<String, T>> {
    override fun compare(a: Map.Entry<String, T>, b: Map.Entry<String, T>) = compareValues(a.key, b.key)
}
