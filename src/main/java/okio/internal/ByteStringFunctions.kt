/*
 * Helpers for hex digits and for converting a count of code points in UTF-8 bytes into a count of
 * UTF-16 chars. codePointIndexToCharIndex decodes one sequence per pass. It checks continuation
 * bytes and rejects overlong forms, surrogates and values above 0x10FFFF. charIndexOf only
 * forwards to it, as hexDigitValue does to decodeHexDigit.
 */
package okio.internal

import okio.Buffer
import okio.ByteString

object ByteStringFunctions {
    @JvmField
    val HEX_DIGIT_CHARS = charArrayOf('0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f')

    @JvmStatic
    fun charIndexOf(bytes: ByteArray, codePointCount: Int): Int = codePointIndexToCharIndex(bytes, codePointCount)

    @JvmStatic
    fun writeSegment(segment: ByteString, sink: Buffer, pos: Int, count: Int) {
        // pos and count index into the segment's bytes, not the sink's.
        sink.write(segment.toByteArray(), pos, count)
    }

    @JvmStatic
    fun hexDigitValue(char: Char): Int = decodeHexDigit(char)

    @JvmStatic
    fun hexDigitChars(): CharArray = HEX_DIGIT_CHARS

    /**
     * Returns the number of UTF-16 chars taken by the first [target] code points of [bytes],
     * or -1 on invalid UTF-8 or a control character before that point.
     */
    @JvmStatic
    fun codePointIndexToCharIndex(bytes: ByteArray, target: Int): Int {
        var pos = 0
        val n = bytes.size
        var chars = 0
        var count = 0
        while (pos < n) {
            val byte = bytes[pos].toInt()
            val codepoint: Int
            val size: Int
            // Bytes are signed, so a non-negative value is a single ASCII byte.
            if (byte >= 0) {
                codepoint = byte
                size = 1
            } else if (byte shr 5 == -2) {
                // A truncated or malformed sequence ends the scan; it succeeds only if the target
                // count was already reached.
                if (n <= pos + 1) return if (count == target) chars else -1
                val cont1 = bytes[pos + 1].toInt()
                if (cont1 and 0xc0 != 0x80) return if (count == target) chars else -1
                // XOR with 0xf80 strips the lead marker bits and the continuation's 10 prefix; for
                // example, bytes C3 A9 give 0xE9.
                codepoint = cont1 xor 0xf80 xor (byte shl 6)
                if (codepoint < 0x80) return if (count == target) chars else -1 // overlong
                size = 2
            } else if (byte shr 4 == -2) {
                if (n <= pos + 2) return if (count == target) chars else -1
                val cont1 = bytes[pos + 1].toInt()
                if (cont1 and 0xc0 != 0x80) return if (count == target) chars else -1
                val cont2 = bytes[pos + 2].toInt()
                if (cont2 and 0xc0 != 0x80) return if (count == target) chars else -1
                // 0xfffe1f80 cancels the sign-extended lead bits and both continuation prefixes,
                // leaving the 16-bit value.
                codepoint = cont2 xor 0xfffe1f80.toInt() xor (cont1 shl 6) xor (byte shl 12)
                if (codepoint < 0x800) return if (count == target) chars else -1 // overlong
                if (codepoint in 0xd800..0xdfff) return if (count == target) chars else -1 // surrogates
                size = 3
            } else if (byte shr 3 == -2) {
                if (n <= pos + 3) return if (count == target) chars else -1
                val cont1 = bytes[pos + 1].toInt()
                if (cont1 and 0xc0 != 0x80) return if (count == target) chars else -1
                val cont2 = bytes[pos + 2].toInt()
                if (cont2 and 0xc0 != 0x80) return if (count == target) chars else -1
                val cont3 = bytes[pos + 3].toInt()
                if (cont3 and 0xc0 != 0x80) return if (count == target) chars else -1
                // 0x381f80 cancels the marker bits of all four bytes, leaving the 21-bit value.
                codepoint = cont3 xor 0x381f80 xor (cont2 shl 6) xor (cont1 shl 12) xor (byte shl 18)
                if (codepoint > 0x10ffff) return if (count == target) chars else -1
                if (codepoint in 0xd800..0xdfff) return if (count == target) chars else -1 // surrogates
                if (codepoint < 0x10000) return if (count == target) chars else -1 // overlong
                size = 4
            } else {
                return if (count == target) chars else -1
            }
            // count is compared before it is incremented, and before the character filter. The
            // code point at the target is therefore never checked; for "ab" with target 1, this
            // returns 1 on reaching 'b'.
            if (count++ == target) return chars
            // C0 controls and DEL..0x9F (except LF/CR), and the replacement char
            if (codepoint != 10 && codepoint != 13 && (codepoint in 0..31 || codepoint in 127..159) || codepoint == 0xfffd) {
                return -1
            }
            // Code points from U+10000 upward take a surrogate pair, so they add two chars.
            chars += if (codepoint < 0x10000) 1 else 2
            pos += size
        }
        // Running out of bytes before the target returns the total chars, not -1; for "ab" with
        // target 5, this gives 2.
        return chars
    }

    @JvmStatic
    fun decodeHexDigit(char: Char): Int = when (char) {
        in '0'..'9' -> char - '0'
        in 'a'..'f' -> char - 'a' + 10
        in 'A'..'F' -> char - 'A' + 10
        else -> throw IllegalArgumentException("Unexpected hex digit: $char")
    }
}
