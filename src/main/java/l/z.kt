package l

/**
 * A byte string held in segments: E() is the directory that l.e0.c.b searches, the running end
 * index of each segment, and F() the segments themselves.
 */
class z(private val segments: Array<ByteArray>, private val directory: IntArray) {
    fun E(): IntArray = directory

    fun F(): Array<ByteArray> = segments
}
