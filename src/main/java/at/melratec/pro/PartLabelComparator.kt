package at.melratec.pro

import at.melratec.rechenkern.WBPart

// Orders parts by label so a scene draws in the same order on every run,
// independent of hash-based iteration order.
internal class PartLabelComparator : Comparator<WBPart> {
        /**
         * Parts with equal labels compare as equal.
         */
        override fun compare(a: WBPart, b: WBPart): Int = compareValues(a.label, b.label)
    }
