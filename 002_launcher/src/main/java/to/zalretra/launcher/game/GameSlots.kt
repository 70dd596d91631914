/*
 * Parses a space-separated line of non-negative integers into a board width and height followed by
 * coordinate pairs, returning null instead of throwing on any malformed input. Equality and
 * hashing compare the corner array by content.
 */
package to.zalretra.launcher.game

/**
 * A board size and a list of corner coordinate pairs within it.
 */
class GameSlots(val width: Int, val height: Int, val corners: IntArray) {
    override fun equals(other: Any?) = other is GameSlots && other.width == width &&
        other.height == height && other.corners.contentEquals(corners)
    override fun hashCode() = width + height * 31 + corners.contentHashCode() * 961

    companion object {
        const val SLOT = 16; const val MOST = 400
        // Longest line that is parsed at all.
        const val MOST_BYTES = 8 * 1024

        fun from(line: String): GameSlots? {
            // Bound the size before splitting, then validate every token
            // explicitly so toInt() never throws.
            if (line.length > MOST_BYTES) return null
            val parts = line.trim().split(' ')
            // This requires a size pair plus at least one corner pair, an even count, and at most
            // MOST corner pairs; "10 8 3 4" passes and "10 8 3" does not.
            if (parts.size < 4 || parts.size % 2 != 0 || parts.size > 2 * (MOST + 1)) return null
            val nums = IntArray(parts.size)
            for (i in parts.indices) {
                val token = parts[i]
                // Six digits at most keeps toInt from overflowing; double spaces produce empty
                // tokens, which reject the line.
                if (token.isEmpty() || token.length > 6 || !token.all { it in '0'..'9' }) return null
                nums[i] = token.toInt()
            }
            val w = nums[0]; val h = nums[1]
            if (w < 1 || h < 1) return null
            // Coordinates may equal the width or height, so the bounds are inclusive.
            for (i in 2 until nums.size step 2) if (nums[i] > w || nums[i + 1] > h) return null
            return GameSlots(w, h, nums.copyOfRange(2, nums.size))
        }
    }
}
