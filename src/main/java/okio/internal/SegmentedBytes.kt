package okio.internal

/**
 * A byte string held in segments: directory is what SegmentedByteStringFunctions.segment searches,
 * the running end index of each segment, and segments the segments themselves.
 */
class SegmentedBytes(val segments: Array<ByteArray>, val directory: IntArray)
