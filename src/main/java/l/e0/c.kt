package l.e0

import l.z

object c {
    @JvmStatic
    fun a(segments: IntArray, limit: Int, index: Int, i: Int): Int {
        var low = index
        var high = i - 1
        while (low <= high) {
            // ushr keeps the midpoint correct even if low + high overflows.
            val mid = (low + high) ushr 1
            val midValue = segments[mid]
            when {
                midValue < limit -> low = mid + 1
                midValue > limit -> high = mid - 1
                else -> return mid
            }
        }
        return low.inv()
    }

    /** Returns the Segment index containing [absoluteByteIndex]. */
    @JvmStatic
    fun b(segment: z, absoluteByteIndex: Int): Int {
        // Searching for index + 1 finds the first entry greater than absoluteByteIndex.
        val result = a(segment.E(), absoluteByteIndex + 1, 0, segment.F().size)
        return if (result >= 0) result else result.inv()
    }
}
