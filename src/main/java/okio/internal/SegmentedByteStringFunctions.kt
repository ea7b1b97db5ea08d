/*
 * Finds which segment holds a byte offset by binary searching the cumulative end offsets in the
 * directory.
 */
package okio.internal

object SegmentedByteStringFunctions {
    @JvmStatic
    fun binarySearch(array: IntArray, value: Int, fromIndex: Int, toIndex: Int): Int {
        var low = fromIndex
        var high = toIndex - 1
        while (low <= high) {
            val mid = (low + high) ushr 1
            val midValue = array[mid]
            when {
                midValue < value -> low = mid + 1
                midValue > value -> high = mid - 1
                else -> return mid
            }
        }
        // A miss returns -(insertion point) - 1, which is always negative.
        return low.inv()
    }

    /** Returns the Segment index containing [absoluteByteIndex]. */
    @JvmStatic
    fun segment(bytes: SegmentedBytes, absoluteByteIndex: Int): Int {
        // Searching for index+1 makes a segment's own end offset count as past it. For directory
        // [3, 7], index 3 searches 4, misses at insertion point 1 and yields segment 1.
        val result = binarySearch(bytes.directory, absoluteByteIndex + 1, 0, bytes.segments.size)
        return if (result >= 0) result else result.inv()
    }
}
